// Stand-in for Tridium's Niagara crypto library: a trust store.
package com.tridium.crypto.core.io;

import com.tridium.crypto.core.cert.NX509CertificateEntry;

import java.util.Enumeration;

/**
 * A key store of trusted certificates, listed and edited by alias.
 */
public interface ICoreTrustStore extends ICoreKeyStore
{
  int size() throws Exception;

  Enumeration<NX509CertificateEntry> getCertificates() throws Exception;

  boolean containsAlias(String alias) throws Exception;

  void deleteEntry(String alias) throws Exception;

  Enumeration<String> aliases() throws Exception;

  void deleteEntries(String[] aliases) throws Exception;
}
