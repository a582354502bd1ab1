// Stand-in for JxBrowser 7.17 (TeamDev): a TLS certificate.
package com.teamdev.jxbrowser.net.tls;

import java.security.cert.X509Certificate;

/**
 * A server's X.509 certificate.
 */
public record Certificate(X509Certificate toX509Certificate)
{
}
