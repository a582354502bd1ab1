// Stand-in for Tridium's Niagara crypto library: a key store file.
package com.tridium.crypto.core.io;

import com.tridium.crypto.core.cert.NHostExemption;
import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.crypto.core.cert.NX509CertificateEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * A JCEKS key store file of trusted certificates. As an exemption store it keeps one
 * entry per host, the alias being the host.
 */
class KeyStoreFile implements ICoreTrustStore, ICoreExemptionStore
{
  KeyStoreFile(File file)
  {
    this.file = file;
    try (InputStream in = file.exists() ? new FileInputStream(file) : null)
    {
      store = KeyStore.getInstance("JCEKS");
      store.load(in, PASSWORD);
    }
    catch (Exception e)
    {
      throw new IllegalStateException("cannot load " + file, e);
    }
  }

  public void setCertificateEntry(String alias, X509Certificate cert) throws Exception
  {
    store.setCertificateEntry(alias, cert);
  }

  public void save() throws Exception
  {
    file.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file))
    {
      store.store(out, PASSWORD);
    }
  }

  public int size() throws Exception
  {
    return store.size();
  }

  public Enumeration<NX509CertificateEntry> getCertificates() throws Exception
  {
    List<NX509CertificateEntry> list = new ArrayList<>();
    for (String alias : Collections.list(store.aliases()))
      list.add(new NX509CertificateEntry(alias, NX509Certificate.make((X509Certificate)store.getCertificate(alias))));
    return Collections.enumeration(list);
  }

  public boolean containsAlias(String alias) throws Exception
  {
    return store.containsAlias(alias);
  }

  public void deleteEntry(String alias) throws Exception
  {
    store.deleteEntry(alias);
  }

  public Enumeration<String> aliases() throws Exception
  {
    return store.aliases();
  }

  public void deleteEntries(String[] aliases) throws Exception
  {
    for (String alias : aliases)
      store.deleteEntry(alias);
  }

  public void setExemption(NHostExemption exemption) throws Exception
  {
    if (exemption.isApproved())
      store.setCertificateEntry(exemption.getHost(), exemption.getCertificate().getX509Certificate());
    else
      store.deleteEntry(exemption.getHost());
  }

  public NHostExemption getExemption(String host) throws Exception
  {
    X509Certificate cert = (X509Certificate)store.getCertificate(host);
    return cert == null ? null : NHostExemption.make(NX509Certificate.make(cert), host, true);
  }

  private final File file;
  private final KeyStore store;

  private static final char[] PASSWORD = "niagara-stand-in".toCharArray();
}
