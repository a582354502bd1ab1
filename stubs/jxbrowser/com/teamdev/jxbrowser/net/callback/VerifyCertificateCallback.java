// Stand-in for JxBrowser 7.17 (TeamDev): server certificate check.
package com.teamdev.jxbrowser.net.callback;

import com.teamdev.jxbrowser.net.tls.Certificate;

/**
 * Decides on a server certificate that the JDK's default trust rejected.
 */
public interface VerifyCertificateCallback
{
  Response on(Params params);

  /**
   * The host (with its port, if the URL names one) and its certificate.
   */
  interface Params
  {
    String host();

    Certificate certificate();
  }

  /**
   * Valid or invalid.
   */
  record Response(boolean isValid)
  {
    public static Response valid()
    {
      return new Response(true);
    }

    public static Response invalid()
    {
      return new Response(false);
    }
  }
}
