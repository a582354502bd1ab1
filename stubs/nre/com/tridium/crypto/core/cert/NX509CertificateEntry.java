// Stand-in for Tridium's Niagara crypto library: a key store entry.
package com.tridium.crypto.core.cert;

/**
 * A key store alias with its certificate chain (index 0 the certificate).
 */
public class NX509CertificateEntry
{
  public NX509CertificateEntry(String alias, NX509Certificate... chain)
  {
    this.alias = alias;
    this.chain = chain;
  }

  public String getAlias()
  {
    return alias;
  }

  public NX509Certificate getCertificate(int index)
  {
    return chain[index];
  }

  private final String alias;
  private final NX509Certificate[] chain;
}
