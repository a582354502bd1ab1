// Stand-in for JxBrowser 7.17 (TeamDev): a browser cookie.
package com.teamdev.jxbrowser.cookie;

import com.teamdev.jxbrowser.time.Timestamp;

/**
 * A cookie; without an expiration time it is a session cookie (Timestamp.NONE).
 */
public record Cookie(String name, String value, String domain, String path, Timestamp expirationTime,
  Timestamp creationTime, boolean isSecure, boolean isHttpOnly)
{
  public static Builder newBuilder()
  {
    return new Builder();
  }

  /**
   * A copy with the given domain and path (null: empty), created now.
   */
  Cookie copy(String domain, String path)
  {
    return new Cookie(name, value, domain == null ? "" : domain, path == null ? "" : path, expirationTime,
      Timestamp.fromMillis(System.currentTimeMillis()), isSecure, isHttpOnly);
  }

  /**
   * Builds a Cookie.
   */
  public static final class Builder
  {
    public Builder name(String name)
    {
      this.name = name;
      return this;
    }

    public Builder value(String value)
    {
      this.value = value;
      return this;
    }

    public Builder domain(String domain)
    {
      this.domain = domain;
      return this;
    }

    public Builder path(String path)
    {
      this.path = path;
      return this;
    }

    public Builder expirationTime(Timestamp time)
    {
      expirationTime = time;
      return this;
    }

    public Builder secure(boolean secure)
    {
      this.secure = secure;
      return this;
    }

    public Builder httpOnly(boolean httpOnly)
    {
      this.httpOnly = httpOnly;
      return this;
    }

    public Cookie build()
    {
      return new Cookie(name, value, "", "", expirationTime, Timestamp.NONE, secure, httpOnly).copy(domain, path);
    }

    private String name = "";
    private String value = "";
    private String domain = "";
    private String path = "";
    private Timestamp expirationTime = Timestamp.NONE;
    private boolean secure;
    private boolean httpOnly;
  }
}
