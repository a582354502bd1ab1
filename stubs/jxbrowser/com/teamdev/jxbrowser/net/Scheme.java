// Stand-in for JxBrowser 7.17 (TeamDev): a URL scheme.
package com.teamdev.jxbrowser.net;

/**
 * A URL scheme, equal by its lower case name.
 */
public record Scheme(String name)
{
  public Scheme
  {
    name = name.toLowerCase();
  }

  public static Scheme of(String name)
  {
    return new Scheme(name);
  }

  public static final Scheme HTTP = of("http");
  public static final Scheme HTTPS = of("https");
}
