// Stand-in for JxBrowser 7.17 (TeamDev): a point in time.
package com.teamdev.jxbrowser.time;

/**
 * A point in time, in milliseconds since the epoch; NONE is 0.
 */
public record Timestamp(long toMillis)
{
  public static Timestamp fromMillis(long millis)
  {
    return new Timestamp(millis);
  }

  public long toSeconds()
  {
    return toMillis / 1000;
  }

  public static final Timestamp NONE = new Timestamp(0);
}
