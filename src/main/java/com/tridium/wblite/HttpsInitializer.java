package com.tridium.wblite;

import com.tridium.crypto.core.cert.NHostExemption;
import com.tridium.crypto.core.cert.NX509CertificateEntry;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.nre.security.SecurityInitializer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * HTTPS of WbLite: the default SSL socket factory trusts what the JDK or the user trust
 * store trusts, and asks about any other certificate, keeping the approved ones as exemptions.
 */
public final class HttpsInitializer
{
  private HttpsInitializer()
  {
  }

  public static void init()
    throws Exception
  {
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(null, new TrustManager[] { new ApprovingTrustManager() }, null);
    HttpsURLConnection.setDefaultSSLSocketFactory(new WbLiteSocketFactory(context.getSocketFactory()));
  }

  /**
   * The default SSL socket factory of WbLite, which offers its trusted certificates and
   * approved exemptions to the Workbench boot.
   */
  public static class WbLiteSocketFactory
    extends SSLSocketFactory
  {
    WbLiteSocketFactory(SSLSocketFactory factory)
    {
      this.factory = factory;
    }

    public Map<String, X509Certificate> getTrustedCerts()
      throws Exception
    {
      return trustedCerts();
    }

    public X509Certificate getApprovedExemptionCert(String host)
      throws Exception
    {
      return approvedExemptionCert(host);
    }

    public String[] getDefaultCipherSuites() { return factory.getDefaultCipherSuites(); }

    public String[] getSupportedCipherSuites() { return factory.getSupportedCipherSuites(); }

    public Socket createSocket() throws IOException { return factory.createSocket(); }

    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException { return factory.createSocket(s, host, port, autoClose); }

    public Socket createSocket(String host, int port) throws IOException { return factory.createSocket(host, port); }

    public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException { return factory.createSocket(host, port, local, localPort); }

    public Socket createSocket(InetAddress host, int port) throws IOException { return factory.createSocket(host, port); }

    public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException { return factory.createSocket(host, port, local, localPort); }

    private final SSLSocketFactory factory;
  }

  /**
   * The certificates of the user trust store, by alias.
   */
  static Map<String, X509Certificate> trustedCerts()
    throws Exception
  {
    Map<String, X509Certificate> certs = new HashMap<>();
    Enumeration<NX509CertificateEntry> entries = manager().getUserTrustStore().getCertificates();
    while (entries.hasMoreElements())
    {
      NX509CertificateEntry entry = entries.nextElement();
      certs.put(entry.getAlias(), entry.getCertificate(0).getX509Certificate());
    }
    return certs;
  }

  /**
   * The certificate approved for host:port, or null.
   */
  static X509Certificate approvedExemptionCert(String host)
    throws Exception
  {
    NHostExemption exemption = manager().getExemptionStore().getExemption(host);
    return exemption != null && exemption.isApproved() ? exemption.getCertificate().getX509Certificate() : null;
  }

  static CoreCryptoManager manager()
  {
    return CoreCryptoManager.get(SecurityInitializer.getInstance().getSecurityInfoProvider());
  }

  /**
   * Leaves the decision on a server's certificate to VerifyCertificateCallbackUtil.
   */
  private static class ApprovingTrustManager
    extends X509ExtendedTrustManager
  {
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
      throws CertificateException
    {
      SSLSocket ssl = (SSLSocket)socket;
      check(chain, ssl.getHandshakeSession().getPeerHost(), ssl.getHandshakeSession().getPeerPort());
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
      throws CertificateException
    {
      check(chain, engine.getPeerHost(), engine.getPeerPort());
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType)
      throws CertificateException
    {
      check(chain, null, -1);
    }

    private void check(X509Certificate[] chain, String host, int port)
      throws CertificateException
    {
      if (!VerifyCertificateCallbackUtil.checkApproval(chain, URI.create("https://" + host + ":" + port), null, true))
      {
        throw new CertificateException("Certificate of " + host + " not trusted");
      }
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException { throw new CertificateException(); }

    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException { throw new CertificateException(); }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException { throw new CertificateException(); }

    public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
  }
}
