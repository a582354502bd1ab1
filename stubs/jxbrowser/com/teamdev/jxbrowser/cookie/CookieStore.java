// Stand-in for JxBrowser 7.17 (TeamDev): the engine's cookie store.
package com.teamdev.jxbrowser.cookie;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Cookies kept in memory (persist() has nothing to do), answered by URL.
 */
public final class CookieStore
{
  public synchronized List<Cookie> cookies()
  {
    return new ArrayList<>(cookies);
  }

  /**
   * Cookies whose domain is the URL's host or a dot-bounded suffix of it,
   * whose path prefixes the URL's path, and secure ones only for https.
   */
  public synchronized List<Cookie> cookies(String url)
  {
    URI u = URI.create(url);
    String host = u.getHost();
    String path = u.getPath().isEmpty() ? "/" : u.getPath();
    return cookies.stream().filter(c ->
    {
      String d = c.domain().startsWith(".") ? c.domain().substring(1) : c.domain();
      return (host.equals(d) || host.endsWith("." + d)) && path.startsWith(c.path())
        && (!c.isSecure() || "https".equals(u.getScheme()));
    }).collect(Collectors.toList());
  }

  /**
   * Stores the cookie for the URL (empty domain, or the "host.local" that Java's CookieManager
   * gives a dotless host's cookie naming none: its host; empty path: "/"), replacing
   * the one of the same name, domain and path; an expired cookie only deletes it.
   */
  public synchronized boolean put(String url, Cookie cookie)
  {
    String host = URI.create(url).getHost();
    String domain = cookie.domain();
    Cookie c = cookie.copy(domain.isEmpty() || domain.equalsIgnoreCase(host + ".local") ? host : domain,
      cookie.path().isEmpty() ? "/" : cookie.path());
    delete(c);
    long expires = c.expirationTime().toMillis();
    return (expires == 0 || expires > System.currentTimeMillis()) && cookies.add(c);
  }

  public synchronized boolean delete(Cookie cookie)
  {
    return cookies.removeIf(c -> c.name().equals(cookie.name()) && c.domain().equals(cookie.domain())
      && c.path().equals(cookie.path()));
  }

  public synchronized int deleteAll()
  {
    int n = cookies.size();
    cookies.clear();
    return n;
  }

  /**
   * This does nothing here, whereas JxBrowser writes the store's changes to disk.
   */
  public void persist()
  {
  }

  private final List<Cookie> cookies = new ArrayList<>();
}
