/*
 * Command-line tool that lists certificates in the Niagara user trust store, imports a certificate
 * into it or deletes one from it. main first sets the niagara.home and niagara.user.home system
 * properties, then picks an operation from the first argument. Each operation gets the user trust
 * store from CoreCryptoManager, using the security info provider. Import and delete save the store
 * after they change it. Every failure is printed with its stack trace, and nothing is rethrown.
 */
package com.tridium.webstart.app;

import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.crypto.core.cert.NX509CertificateEntry;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.ICoreTrustStore;
import com.tridium.crypto.core.util.FriendlyPemReader;
import com.tridium.nre.security.SecurityInitializer;
import com.tridium.webstart.util.WbAppletUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMParser;

public class WebLauncherCertManager
{
  public static void main(String[] args)
  {
    // With no arguments at all, usage is shown before any environment setup is attempted.
    if (args.length < 1)
    {
      usage();
      return;
    }

    try
    {
      // Initialization needed by the trust store classes

      String niagaraHome = System.getProperty("user.dir");
      URL localURL = new URL("http://weblauncher.example");  // Dummy URL to get the cert store for

      // niagara.home is the process working directory. niagara.user.home is whatever folder
      // WbAppletUtil derives for the fixed URL above.
      System.setProperty("niagara.home", niagaraHome);
      System.setProperty("niagara.user.home", WbAppletUtil.getNiagaraUserHome(localURL).getAbsolutePath());
    }
    catch (Exception ex)
    {
      System.out.println("Error initializing Niagara environment for certificate utility.");
      ex.printStackTrace();
      return;
    }

    // Each command checks only its minimum argument count, so extra arguments are silently
    // ignored. For example, "-delete a b" deletes alias a.
    switch (args[0])
    {
      case "-list":
        listCerts();
        break;

      case "-importcert":
        if (args.length < 3)
        {
          usage();
          return;
        }

        importCert(args[1], args[2]);
        break;

      case "-delete":
        if (args.length < 2)
        {
          usage();
          return;
        }

        deleteCert(args[1]);
        break;

      // An unknown command, including any spelling not exactly matching these case strings, prints
      // usage and changes nothing.
      default:
        usage();
    }
  }

  private static void usage()
  {
    System.out.println("\ncertManager <command>\n");
    System.out.println("Commands:\n");
    System.out.println("-list");
    System.out.println("    List the certificates in the trust store.");
    System.out.println("-importcert <PEM file> <alias>");
    System.out.println("    Import a certificate from PEM file into the trust store with the specified alias.");
    System.out.println("-delete <alias>");
    System.out.println("    Delete the specified alias from the trust store.");
  }

  private static void listCerts()
  {
    try
    {
      CoreCryptoManager mgr = CoreCryptoManager.get(SecurityInitializer.getInstance().getSecurityInfoProvider());
      ICoreTrustStore tStore = mgr.getUserTrustStore();

      System.out.println("Trust store contains " + tStore.size() + " entries.\n");

      Enumeration<NX509CertificateEntry> certs = tStore.getCertificates();

      while (certs.hasMoreElements())
      {
        NX509CertificateEntry certEntry = certs.nextElement();
        String alias = certEntry.getAlias();
        // Only the certificate at index 0 of each entry is printed, so any further certificates in
        // an entry are not shown.
        NX509Certificate cert = certEntry.getCertificate(0);

        System.out.println(alias + ":");
        System.out.println("Subject: " + cert.getSubjectDN());
        System.out.println("Issuer: " + cert.getIssuerDN());
        System.out.println("Expiration: " + cert.getNotAfter());
        System.out.println("Fingerprint (SHA1): " + cert.getSHA1Fingerprint());
        System.out.println();
      }
    }
    catch (Exception ex)
    {
      System.out.println("Error listing certificates.");
      ex.printStackTrace();
    }
  }

  private static void importCert(String pemFile, String alias)
  {
    try
    {
      CoreCryptoManager mgr = CoreCryptoManager.get(SecurityInitializer.getInstance().getSecurityInfoProvider());
      ICoreTrustStore tStore = mgr.getUserTrustStore();

      // Checking the alias first means an import never replaces an existing entry. The user must
      // delete the old alias before reusing it.
      if (tStore.containsAlias(alias))
      {
        System.out.println("Alias " + alias + " already present in trust store. Delete existing alias or chose a new one.");
        return;
      }

      File f = new File(pemFile);

      // Try-with-resources closes the parser and its reader chain even when the method returns
      // early for an unsupported object.
      try (FileInputStream fin = new FileInputStream(f);
           InputStreamReader isr = new InputStreamReader(fin);
           FriendlyPemReader fpr = new FriendlyPemReader(isr);
           PEMParser pr = new PEMParser(fpr))
      {
        // Only the first PEM object in the file is read. Any further certificates in the same file
        // are ignored.
        Object obj = pr.readObject();
        X509Certificate cert = null;

        // A parser may return either a JCA certificate or a Bouncy Castle holder. The holder is
        // converted so the store always receives a java.security X509Certificate.
        if (obj instanceof X509Certificate)
        {
          cert = (X509Certificate)obj;
        }
        else if (obj instanceof X509CertificateHolder)
        {
          cert = new JcaX509CertificateConverter().getCertificate((X509CertificateHolder)obj);
        }
        else
        {
          System.out.println("Unsupported object type: " + obj.getClass().getName());
          return;
        }

        // The entry is added, and then the whole store is saved. The success message prints only
        // if both calls return without throwing.
        tStore.setCertificateEntry(alias, cert);
        tStore.save();
        System.out.println("Certificate imported successfully.");
      }
    }
    catch (Exception ex)
    {
      System.out.println("Error importing certificate.");
      ex.printStackTrace();
    }
  }

  private static void deleteCert(String alias)
  {
    try
    {
      CoreCryptoManager mgr = CoreCryptoManager.get(SecurityInitializer.getInstance().getSecurityInfoProvider());
      ICoreTrustStore tStore = mgr.getUserTrustStore();

      // A missing alias is reported and the method returns before save, so the store is left
      // untouched.
      if (!tStore.containsAlias(alias))
      {
        System.out.println("Alias " + alias + " not present in trust store.");
        return;
      }

      tStore.deleteEntry(alias);
      tStore.save();
      System.out.println("Certificate deleted successfully.");
    }
    catch (Exception ex)
    {
      System.out.println("Error deleting certificate.");
      ex.printStackTrace();
    }
  }
}
