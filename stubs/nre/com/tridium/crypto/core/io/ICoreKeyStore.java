// Stand-in for Tridium's Niagara crypto library: a key store.
package com.tridium.crypto.core.io;

import java.security.cert.X509Certificate;

/**
 * A key store that takes trusted certificates and is saved to its file.
 */
public interface ICoreKeyStore
{
  void setCertificateEntry(String alias, X509Certificate cert) throws Exception;

  void save() throws Exception;
}
