// Stand-in for Tridium's Niagara crypto library: the manager of the key store files.
package com.tridium.crypto.core.io;

import com.tridium.nre.security.ISecurityInfoProvider;

import java.io.File;

/**
 * Opens the key store files of the security folder; each getter loads its file afresh.
 */
public class CoreCryptoManager
{
  private CoreCryptoManager(ISecurityInfoProvider provider)
  {
    this.provider = provider;
  }

  public static CoreCryptoManager get(ISecurityInfoProvider provider)
  {
    return new CoreCryptoManager(provider);
  }

  public ICoreTrustStore getUserTrustStore()
  {
    return open("userTrustStore.jceks");
  }

  public ICoreKeyStore getTrustStore()
  {
    return open("cacerts.jceks");
  }

  public ICoreExemptionStore getExemptionStore()
  {
    return open("exemptions.jceks");
  }

  private KeyStoreFile open(String name)
  {
    return new KeyStoreFile(new File(provider.getSecurityDir(), name));
  }

  private final ISecurityInfoProvider provider;
}
