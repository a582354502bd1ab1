package com.tridium.wblite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.crypto.core.cert.NHostExemption;
import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.crypto.core.io.ICoreExemptionStore;
import com.tridium.webstart.app.WebLauncherCertManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * WbLite's trust decision: the user trust store and approved exemptions pass, others do not;
 * the default socket factory offers both to the Workbench boot.
 */
class HttpsTrustTest
{
  @Test
  void trustStoreAndApprovedExemptionsDecide(@TempDir Path home)
    throws Exception
  {
    // The trust store and exemptions live under user.home, so it is moved to the temp folder
    // before anything reads them.
    System.setProperty("user.home", home.toString());
    WebLauncherCertManager.main(new String[] { "-importcert", "src/test/resources/station.pem", "station" });
    X509Certificate station = cert("station.pem");
    X509Certificate other = cert("other.pem");
    URI uri = URI.create("https://127.0.0.1:8443/");
    // Only the imported certificate passes. The other is neither in the store nor exempted.
    assertTrue(VerifyCertificateCallbackUtil.checkApproval(new X509Certificate[] { station }, uri, null, false));
    assertFalse(VerifyCertificateCallbackUtil.checkApproval(new X509Certificate[] { other }, uri, null, false));

    ICoreExemptionStore exemptions = HttpsInitializer.manager().getExemptionStore();
    // The exemption is bound to host and port, so the same certificate on 9443 is refused.
    exemptions.setExemption(NHostExemption.make(NX509Certificate.make(other), "127.0.0.1:8443", true));
    exemptions.save();
    assertTrue(VerifyCertificateCallbackUtil.checkApproval(new X509Certificate[] { other }, uri, null, false));
    assertFalse(VerifyCertificateCallbackUtil.checkApproval(new X509Certificate[] { other }, URI.create("https://127.0.0.1:9443/"), null, false));

    HttpsInitializer.init();
    SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
    // The factory's methods are reached by reflection, as its type is not named here.
    assertEquals(Map.of("station", station), factory.getClass().getMethod("getTrustedCerts").invoke(factory));
    assertEquals(other, factory.getClass().getMethod("getApprovedExemptionCert", String.class).invoke(factory, "127.0.0.1:8443"));
  }

  @Test
  void certificateTheJdkTrustsPassesWhateverItsKeyUsage(@TempDir Path dir)
    throws Exception
  {
    // an EC station certificate, for signatures only, issued by a CA of the JDK's trust store
    X509Certificate[] chain;
    try (FileInputStream in = new FileInputStream("src/test/resources/ec-station.pem"))
    {
      chain = CertificateFactory.getInstance("X.509").generateCertificates(in).toArray(new X509Certificate[0]);
    }
    // A one-entry PKCS12 store holds only the issuer, chain[1], and the JDK is pointed at it, so
    // only the JDK trust path can accept chain[0].
    KeyStore cacerts = KeyStore.getInstance("PKCS12");
    cacerts.load(null, null);
    cacerts.setCertificateEntry("ca", chain[1]);
    File file = dir.resolve("cacerts.p12").toFile();
    try (FileOutputStream out = new FileOutputStream(file))
    {
      cacerts.store(out, "changeit".toCharArray());
    }
    System.setProperty("javax.net.ssl.trustStore", file.getPath());
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    // An empty user home means no user trust store or exemption can be what passes.
    System.setProperty("user.home", dir.toString());
    assertTrue(VerifyCertificateCallbackUtil.checkApproval(new X509Certificate[] { chain[0] }, URI.create("https://127.0.0.1:8443/"), null, false));
    // System properties outlive the test in this JVM, so both are cleared.
    System.clearProperty("javax.net.ssl.trustStore");
    System.clearProperty("javax.net.ssl.trustStorePassword");
  }

  private static X509Certificate cert(String name)
    throws Exception
  {
    try (FileInputStream in = new FileInputStream("src/test/resources/" + name))
    {
      return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(in);
    }
  }
}
