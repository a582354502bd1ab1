// Stand-in for Tridium's Niagara crypto library: an X.509 certificate.
package com.tridium.crypto.core.cert;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HexFormat;

/**
 * Wraps an X.509 certificate.
 */
public class NX509Certificate
{
  private NX509Certificate(X509Certificate cert)
  {
    this.cert = cert;
  }

  public static NX509Certificate make(X509Certificate cert)
  {
    return new NX509Certificate(cert);
  }

  public X509Certificate getX509Certificate()
  {
    return cert;
  }

  public String getSubjectDN()
  {
    return cert.getSubjectX500Principal().toString();
  }

  public String getIssuerDN()
  {
    return cert.getIssuerX500Principal().toString();
  }

  public Date getNotAfter()
  {
    return cert.getNotAfter();
  }

  /**
   * The SHA-1 digest of the encoded certificate: upper-case hex bytes joined by ':'.
   */
  public String getSHA1Fingerprint()
  {
    try
    {
      return HexFormat.ofDelimiter(":").withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()));
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e);
    }
  }

  private final X509Certificate cert;
}
