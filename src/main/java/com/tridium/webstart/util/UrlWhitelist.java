package com.tridium.webstart.util;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Utility for checking whether a URL is allowed by a configured whitelist.
 */
public class UrlWhitelist implements Predicate<String>
{
  /**
   * Null and empty entries are dropped, and the rest are trimmed. An entry that does not fit
   * URL_PATTERN makes this constructor throw IllegalArgumentException.
   */
  public UrlWhitelist(final String... urls)
  {
    urlMatchers = Arrays.stream(urls)
      .filter(s -> s != null && !s.isEmpty())
      .map(s -> makeUrlMatcher(s.trim()))
      .collect(Collectors.toList());
  }

  public boolean isEnabled()
  {
    // With no entries, test() always returns false; this lets callers tell "no whitelist" apart
    // from "not whitelisted".
    return !urlMatchers.isEmpty();
  }

  @Override
  public boolean test(String url)
  {
    if (url == null)
    {
      return false;
    }

    for (Predicate<String> matcher : urlMatchers)
    {
      if (matcher.test(url))
      {
        return true;
      }
    }

    return false;
  }

  @Override
  public String toString()
  {
    return urlMatchers.toString();
  }

  public static UrlWhitelist getDefaultInstance(String... urls)
  {
    // The configured list is split on commas, and the extra URLs are appended. The default
    // property value gives four entries plus the arguments.
    return new UrlWhitelist(Stream.of(getConfiguredWhitelist().split(","), urls).flatMap(Stream::of).toArray(String[]::new));
  }

  public static String getConfiguredWhitelist()
  {
    return AccessController.doPrivileged((PrivilegedAction<String>) () -> System.getProperty(PROP_URL_WHITELIST, DEFAULT_URL_WHITELIST));
  }

  /**
   * Create a predicate for checking URLs against the given whitelist string.
   *
   * @param str Whitelist string. Can be a standard URL, or a regex using the {@value REGEX_PREFIX} prefix.
   */
  private static Predicate<String> makeUrlMatcher(String str)
  {
    if (str.startsWith(REGEX_PREFIX))
    {
      return new RegexMatcher(str.substring(REGEX_PREFIX.length()));
    }
    else
    {
      return new UrlMatcher(str);
    }
  }

  /**
   * Predicate which tests a URL against a regular expression.
   */
  public static class RegexMatcher implements Predicate<String>
  {
    private RegexMatcher(String pattern)
    {
      this.pattern = Pattern.compile(".*" + pattern + ".*");
    }

    @Override
    public boolean test(String url)
    {
      return pattern.matcher(url).matches();
    }

    @Override
    public String toString()
    {
      return pattern.toString();
    }

    private final Pattern pattern;
  }

  /**
   * Predicate which tests a URL against a URL pattern. Currently, this just means it checks for the prefix of the URL.
   */
  public static class UrlMatcher implements Predicate<String>
  {
    private UrlMatcher(String pattern)
    {
      this.pattern = pattern;

      Matcher m = URL_PATTERN.matcher(pattern);
      if (!m.matches())
      {
        throw new IllegalArgumentException("Invalid URL " + pattern);
      }

      String protocol = m.group(2);
      String hostname = m.group(4);
      String port = m.group(6);
      String path = m.group(7);

      originMatcher = new OriginMatcher(protocol, hostname, port);

      this.path = path;
    }

    @Override
    public boolean test(String url)
    {
      // The target is parsed with the same pattern. A URL that does not fit it throws
      // IllegalArgumentException out of test() rather than returning false.
      UrlMatcher matcher = new UrlMatcher(url);

      if (!originMatcher.matches(matcher.originMatcher))
      {
        return false;
      }

      // The path check for this is basically that the whitelisted URL is a prefix of the so-called URL.
      if (path != null && matcher.path != null)
      {
        // The prefix is compared on the raw string, so "/app" also allows "/application" and
        // "/app?x".
        return matcher.path.startsWith(path);
      }
      else
      {
        // Path is only used to provide additional info if provided
        return true;
      }
    }

    @Override
    public String toString()
    {
      return pattern;
    }

    private final String pattern;
    private final OriginMatcher originMatcher;
    private final String path;

    private static final Pattern URL_PATTERN = Pattern.compile("((\\w+)(://))?(?:[^/?#]*@)?([\\w-.]+)?(:(\\d+))?(.*)?");
  }

  private static class OriginMatcher
  {
    private OriginMatcher(String protocol, String host, String port)
    {
      this.protocol = protocol;
      this.host = host;
      this.port = port == null ? null : Integer.valueOf(port);
    }

    /**
     * Check whether this matches a target origin. Nulls in configured values are treated as wildcards. This allows
     * constructing patterns that still match many real-world URLs, e.g. `domain.example/path` will match requests
     * to `http://domain.example:80/path`, `https://www.domain.example:443/path/foo`, etc.
     */
    private boolean matches(OriginMatcher origin)
    {
      // A target without a protocol fails a configured protocol, since equalsIgnoreCase(null) is
      // false.
      if (protocol != null && !protocol.equalsIgnoreCase(origin.protocol))
      {
        return false;
      }

      if (host != null && (origin.host == null || !hostsMatch(origin.host, host)))
      {
        return false;
      }

      Integer portToCheck = origin.port == null ? defaultPortForProtocol(origin.protocol) : origin.port;

      if (port != null && !port.equals(portToCheck))
      {
        return false;
      }

      return true;
    }

    private static Integer defaultPortForProtocol(String protocol)
    {
      // String.valueOf turns a null protocol into "null", which reaches the default case.
      switch (String.valueOf(protocol).toLowerCase())
      {
        case "http":
          return 80;
        case "https":
          return 443;
        default:
          return null;
      }
    }

    /**
     * Check whether a target URL's host matches a whitelisted host. The target host is allowed to have additional
     * parts at the beginning. For example, if "vendor.example" is whitelisted, then "www.vendor.example" will match.
     */
    private static boolean hostsMatch(String toCheck, String toCheckAgainst)
    {
      String[] partsToCheck = toCheck.split("\\.");
      String[] partsToCheckAgainst = toCheckAgainst.split("\\.");

      if (partsToCheck.length < partsToCheckAgainst.length)
      {
        return false;
      }

      for (int i = 0; i < partsToCheckAgainst.length; ++i)
      {
        if (!partsToCheckAgainst[partsToCheckAgainst.length - 1 - i].equalsIgnoreCase(partsToCheck[partsToCheck.length - 1 - i]))
        {
          return false;
        }
      }

      return true;
    }

    private final String protocol;
    private final String host;
    private final Integer port;
  }

  private final Collection<Predicate<String>> urlMatchers;

  private static final String REGEX_PREFIX = "regex:";

  private static final String PROP_URL_WHITELIST = "niagara.webbrowser.urlWhitelist";
  private static final String DEFAULT_URL_WHITELIST = "vendor.example,community.example,cloud.example,modules.example";

  /**
   * This becomes the regex ".*.*.*", which matches any URL without line breaks.
   */
  public static final UrlWhitelist ALLOW_ALL = new UrlWhitelist(REGEX_PREFIX + ".*");
}
