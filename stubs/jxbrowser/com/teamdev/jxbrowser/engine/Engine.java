// Stand-in for JxBrowser 7.17 (TeamDev): the browser engine.
package com.teamdev.jxbrowser.engine;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.cookie.CookieStore;
import com.teamdev.jxbrowser.net.Network;
import com.teamdev.jxbrowser.net.Scheme;
import com.teamdev.jxbrowser.net.UrlRequest;
import com.teamdev.jxbrowser.net.UrlRequestJob;
import com.teamdev.jxbrowser.net.callback.InterceptUrlRequestCallback;
import com.teamdev.jxbrowser.net.callback.VerifyCertificateCallback;
import com.teamdev.jxbrowser.net.tls.Certificate;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The engine: makes browsers and loads pages through the scheme callbacks or URLConnection.
 */
public final class Engine
{
  private Engine(EngineOptions options)
  {
    this.options = options;
  }

  public static Engine newInstance(EngineOptions options)
  {
    return new Engine(options);
  }

  public Browser newBrowser()
  {
    return new Browser(this);
  }

  public CookieStore cookieStore()
  {
    return cookieStore;
  }

  public Network network()
  {
    return network;
  }

  public void close()
  {
    closed = true;
  }

  /**
   * Stand-in plumbing: the HTML of the intercepted or fetched page (an error's
   * body, else the exception); null once closed.
   */
  public String load(String url)
  {
    if (closed)
    {
      return null;
    }
    try
    {
      InterceptUrlRequestCallback callback = options.schemes.get(Scheme.of(url.split(":")[0]));
      UrlRequestJob job = callback == null ? null : callback.on(new Request(new UrlRequest(url))).job();
      if (job != null)
      {
        return job.html();
      }
      URLConnection c = new URL(url).openConnection();
      if (c instanceof HttpsURLConnection s)
      {
        s.setSSLSocketFactory(trusting(c.getURL().getAuthority()).getSocketFactory());
      }
      try (InputStream in = c instanceof HttpURLConnection h && h.getResponseCode() >= 400
        ? h.getErrorStream() : c.getInputStream())
      {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
    }
    catch (Exception e)
    {
      return "<html><body><h2>" + e + "</h2></body></html>";
    }
  }

  /**
   * TLS trusting what the JDK trusts, else what the VerifyCertificateCallback calls valid.
   */
  private SSLContext trusting(String host) throws Exception
  {
    TrustManagerFactory f = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    f.init((KeyStore) null);
    X509TrustManager jdk = (X509TrustManager) f.getTrustManagers()[0];
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(null, new TrustManager[] { new X509TrustManager()
    {
      public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException
      {
        jdk.checkClientTrusted(chain, type);
      }

      public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException
      {
        try
        {
          jdk.checkServerTrusted(chain, type);
        }
        catch (CertificateException e)
        {
          VerifyCertificateCallback callback = network.get(VerifyCertificateCallback.class);
          if (callback == null || !callback.on(new Peer(host, new Certificate(chain[0]))).isValid())
          {
            throw e;
          }
        }
      }

      public X509Certificate[] getAcceptedIssuers()
      {
        return jdk.getAcceptedIssuers();
      }
    } }, null);
    return ctx;
  }

  /**
   * The parameters of an intercepted request.
   */
  private record Request(UrlRequest urlRequest) implements InterceptUrlRequestCallback.Params
  {
    public UrlRequestJob newUrlRequestJob(UrlRequestJob.Options options)
    {
      return new UrlRequestJob(options);
    }
  }

  /**
   * The parameters of a certificate check.
   */
  private record Peer(String host, Certificate certificate) implements VerifyCertificateCallback.Params
  {
  }

  private final EngineOptions options;
  private final CookieStore cookieStore = new CookieStore();
  private final Network network = new Network();
  private volatile boolean closed;
}
