import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.cookie.Cookie;
import com.teamdev.jxbrowser.time.Timestamp;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * CookieStore implementation backed by the cookie store of the browser's engine.
 */
public class JxBrowserCookieStore implements CookieStore
{
  /**
   * Deletes every cookie with no expiration time when the store is created, so session cookies
   * from an earlier run do not survive. The count is logged only at FINE level.
   */
  JxBrowserCookieStore(Browser browser)
  {
    storage = browser.engine().cookieStore();
    int count = 0;
    // drop leftover session cookies (no expiration time)
    for (Cookie cookie : storage.cookies())
    {
      if (cookie.expirationTime().equals(Timestamp.NONE))
      {
        storage.delete(cookie);
        count++;
      }
    }
    if ((log.isLoggable(Level.FINE)) && (count > 0))
    {
      log.fine("Session Cookies cleaned up:" + count);
    }
  }

  @Override
  public void add(URI uri, HttpCookie cookie)
  {
    final String uriStr = uri.toASCIIString();

    // need to correct the cookie for Niagara 4.10- stations
    if ("super_session_id".equalsIgnoreCase(cookie.getName()) && "/bajaux/webwidget/".equals(cookie.getPath()))
    {
      cookie.setPath("/");
      // For localhost the domain is left empty; for any other host, the request host becomes the
      // cookie domain.
      cookie.setDomain("localhost".equals(uri.getHost()) ? "" : uri.getHost());
      cookie.setSecure(false);
      cookie.setHttpOnly(true);
      if (log.isLoggable(Level.FINE))
      {
        log.fine("Correct cookie for Niagara 4.10- station");
      }
    }

    try
    {
      // A max age of -1 marks a session cookie. It is stored without an expiration time, so the
      // constructor deletes it on the next start.
      if (cookie.getMaxAge() == -1)
      {
        //session cookie
        storage.put(
          uriStr,
          Cookie.newBuilder()
            .name(cookie.getName())
            .value(cookie.getValue())
            .domain(cookie.getDomain())
            .path(cookie.getPath())
            .secure(cookie.getSecure())
            .httpOnly(cookie.isHttpOnly())
            .build()
        );

      }
      else
      {
        storage.put(
          uriStr,
          Cookie.newBuilder()
            .name(cookie.getName())
            .value(cookie.getValue())
            .domain(cookie.getDomain())
            .path(cookie.getPath())
            .expirationTime(getJxExpiryTimeFromMaxAge(cookie.getMaxAge()))
            .secure(cookie.getSecure())
            .httpOnly(cookie.isHttpOnly())
            .build()
        );
      }

      // Persists after every put so that each added cookie is written out right away.
      storage.persist();

    }
    catch (IllegalStateException e)
    {
      // The engine state error is logged only at FINE level and otherwise ignored, so the cookie
      // is not stored.
      handleIllegalState(e);
    }
  }

  @Override
  public List<HttpCookie> get(URI uri)
  {

    if (storage != null)
    {
      try
      {
        return storage.cookies(uri.toString())
          .stream()
          .map(JxBrowserCookieStore::jxCookieToJavaCookie)
          .collect(Collectors.toList());
      }
      catch (IllegalStateException e)
      {
        handleIllegalState(e);
      }
    }

    return Collections.emptyList();
  }

  @Override
  public List<HttpCookie> getCookies()
  {

    List<HttpCookie> result = null;
    if (storage != null)
    {
      try
      {
        result =  storage.cookies()
          .stream()
          .map(JxBrowserCookieStore::jxCookieToJavaCookie)
          .collect(Collectors.toList());
      }
      catch (IllegalStateException e)
      {
        handleIllegalState(e);
      }
    }

    if (result == null)
    {
      result = Collections.emptyList();
    }

    // Callers always get an unmodifiable list, which is empty when the store is missing or the
    // engine failed.
    return Collections.unmodifiableList(result);

  }

  @Override
  public List<URI> getURIs()
  {

    List<URI> result = null;
    if (storage != null)
    {
      try
      {
        // Cookies whose domain and path do not form a valid URI are dropped, and cookies sharing a
        // URI are listed once.
        result = storage.cookies()
          .stream()
          .map(JxBrowserCookieStore::uriFromCookie)
          .filter(x -> x != null)
          .distinct()
          .collect(Collectors.toList());
      }
      catch (IllegalStateException e)
      {
        handleIllegalState(e);
      }
    }

    if (result == null)
    {
      result = Collections.emptyList();
    }

    return Collections.unmodifiableList(result);
  }

  @Override
  public boolean remove(URI uri, HttpCookie httpCookie)
  {

    boolean deleted = false;
    try
    {
      for (Cookie cookie : storage.cookies(uri.toString()))
      {
        // Domain, name and path must match exactly. A null domain or path on httpCookie never
        // matches.
        if (cookie.domain().equals(httpCookie.getDomain())
          && cookie.name().equals(httpCookie.getName())
          && cookie.path().equals(httpCookie.getPath()))
        {
          boolean deleteResult = storage.delete(cookie);
          if (deleteResult)
          {
            deleted = true;
          }
        }
      }
      if (deleted)
      {
        // Persists only when at least one cookie was actually deleted.
        storage.persist();
      }
    }
    catch (IllegalStateException e)
    {
      handleIllegalState(e);
    }
    return deleted;
  }

  @Override
  public boolean removeAll()
  {

    try
    {
      storage.deleteAll();
      storage.persist();
    }
    catch (IllegalStateException e)
    {
      handleIllegalState(e);
    }
    // Always reports true, even when the engine threw.
    return true;
  }

  private static HttpCookie jxCookieToJavaCookie(Cookie cookie)
  {

    HttpCookie converted = new HttpCookie(cookie.name(), cookie.value());
    converted.setDomain(cookie.domain());
    converted.setPath(cookie.path());
    converted.setHttpOnly(cookie.isHttpOnly());
    converted.setSecure(cookie.isSecure());
    if (cookie.expirationTime().toSeconds() == 0)
    {
      //a session cookie
      converted.setMaxAge(-1);
    }
    else
    {
      // Converts to the remaining lifetime, clamped at zero. For example, an expiry at now+90s
      // gives 90, and an expiry in the past gives 0.
      long maxAge = Math.max(0, cookie.expirationTime().toSeconds()
        - System.currentTimeMillis() / 1000);
      converted.setMaxAge(maxAge);
    }
    converted.setVersion(0);
    return converted;
  }

  private static URI uriFromCookie(Cookie cookie)
  {
    try
    {
      return new URI(
        (cookie.isSecure() ? "https://" : "http://") + cookie.domain() + cookie.path());
    }
    catch (URISyntaxException e)
    {
      return null;
    }
  }

  private static Timestamp getJxExpiryTimeFromMaxAge(long maxAgeSeconds)
  {

    // Converts a relative lifetime in seconds into an absolute time in milliseconds. For example,
    // 3600 gives now + 3,600,000 ms.
    return Timestamp.fromMillis(
      System.currentTimeMillis() + (maxAgeSeconds * 1000L));

  }

  private static void handleIllegalState(IllegalStateException e)
  {
    if (log.isLoggable(Level.FINE))
    {
      log.log(Level.FINE, "Problem with IllegalStateException", e);
    }
  }

  private final com.teamdev.jxbrowser.cookie.CookieStore storage;
  static final Logger log = Logger.getLogger("webBrowser");

}
