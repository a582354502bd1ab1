package com.tridium.webstart.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.URL;

/**
 * Utilities shared by the Web Start launcher and the boot environments.
 */
public final class WbAppletUtil
{
  private WbAppletUtil()
  {
  }

  /**
   * The Niagara user home of the launcher, made if missing: one folder for every station,
   * so the trust store, the bin/ext cache and the config file beside it are shared.
   */
  public static File getNiagaraUserHome(URL codeBase)
  {
    File home = new File(System.getProperty("user.home"), "niagara" + File.separator + "webLauncher" + File.separator + "userHome");
    home.mkdirs();
    return home;
  }

  /**
   * Format a Set-Cookie header value that deletes the given cookie.
   */
  public static String formatDeleteCookieString(HttpCookie cookie)
  {
    String path = cookie.getPath() != null ? cookie.getPath() : "/";
    String domain = cookie.getDomain() != null ? "; Domain=" + cookie.getDomain() : "";
    return cookie.getName() + "=; Max-Age=0; Path=" + path + domain;
  }

  /**
   * Copy the stream into the destination file, creating its folder, and close the stream.
   */
  public static void download(InputStream in, String name, File dest, String msg)
    throws IOException
  {
    if (in == null) throw new IOException("Cannot read " + name);
    dest.getParentFile().mkdirs();
    try (InputStream input = in; OutputStream out = new FileOutputStream(dest))
    {
      input.transferTo(out);
    }
  }
}
