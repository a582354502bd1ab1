// Stand-in for JxBrowser 7.17 (TeamDev): an HTTP header.
package com.teamdev.jxbrowser.net;

/**
 * An HTTP header.
 */
public record HttpHeader(String name, String value)
{
  public static HttpHeader of(String name, String value)
  {
    return new HttpHeader(name, value);
  }
}
