package com.tridium.wblite;

import com.tridium.crypto.core.cert.NHostExemption;
import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.crypto.core.io.ICoreExemptionStore;

import java.net.URI;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.swing.JOptionPane;

/**
 * Decides whether a server's certificate is trusted: by the JDK, by the user trust store,
 * by an approved exemption for the host, or, asked, by the user, whose approval is kept;
 * a certificate the user refused for a host is refused again in this run without a question.
 */
public final class VerifyCertificateCallbackUtil
{
  private VerifyCertificateCallbackUtil()
  {
  }

  public static boolean checkApproval(X509Certificate[] certs, URI uri, String mainFrameUrl, boolean showDialog)
  {
    try
    {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null KeyStore makes the factory use the JDK's default trust store.
      factory.init((KeyStore)null);
      ((X509TrustManager)factory.getTrustManagers()[0]).checkServerTrusted(certs, "UNKNOWN");
      return true;
    }
    catch (Exception notTrustedByJdk)
    {
      // ask the user trust store and the exemptions
    }
    try
    {
      String host = uri.getHost() + ":" + (uri.getPort() > 0 ? uri.getPort() : 443);
      // Only the leaf certificate is compared.
      if (HttpsInitializer.trustedCerts().containsValue(certs[0]) || certs[0].equals(HttpsInitializer.approvedExemptionCert(host)))
      {
        return true;
      }
      // A refusal holds only for that exact certificate and only until the process exits; another
      // certificate for the host asks again. Without a dialog, anything not yet trusted is
      // refused.
      if (!showDialog || certs[0].equals(refused.get(host))) return false;
      String msg = "The certificate of " + host + " is not trusted.\n\nSubject: " + certs[0].getSubjectX500Principal() +
        "\nIssuer: " + certs[0].getIssuerX500Principal() + "\nSHA-1: " + NX509Certificate.make(certs[0]).getSHA1Fingerprint() +
        (mainFrameUrl != null && !mainFrameUrl.isEmpty() ? "\nPage: " + mainFrameUrl : "") + "\n\nAccept it for this host?";
      // Any answer but Yes, closing the dialog included, counts as a refusal.
      if (JOptionPane.showConfirmDialog(null, msg, "Certificate", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
      {
        refused.put(host, certs[0]);
        return false;
      }
      ICoreExemptionStore exemptions = HttpsInitializer.manager().getExemptionStore();
      // The approval is saved to the exemption store, so it outlasts this run.
      exemptions.setExemption(NHostExemption.make(NX509Certificate.make(certs[0]), host, true));
      exemptions.save();
      return true;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return false;
    }
  }

  private static final Map<String, X509Certificate> refused = new ConcurrentHashMap<>();
}
