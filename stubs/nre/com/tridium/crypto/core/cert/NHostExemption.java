// Stand-in for Tridium's Niagara crypto library: a host's certificate exemption.
package com.tridium.crypto.core.cert;

/**
 * A certificate a user accepted (or not) for a host.
 */
public class NHostExemption
{
  private NHostExemption(NX509Certificate cert, String host, boolean approved)
  {
    this.cert = cert;
    this.host = host;
    this.approved = approved;
  }

  public static NHostExemption make(NX509Certificate cert, String host, boolean approved)
  {
    return new NHostExemption(cert, host, approved);
  }

  public NX509Certificate getCertificate()
  {
    return cert;
  }

  public String getHost()
  {
    return host;
  }

  public boolean isApproved()
  {
    return approved;
  }

  private final NX509Certificate cert;
  private final String host;
  private final boolean approved;
}
