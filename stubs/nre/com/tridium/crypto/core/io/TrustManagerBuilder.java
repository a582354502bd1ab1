// Stand-in for Tridium's Niagara crypto library: the builder of the trust managers.
package com.tridium.crypto.core.io;

import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the preferred certificate of each host (set by reflection by the launcher).
 */
public class TrustManagerBuilder
{
  private static void updatePreferredCertificate(String hostKey, X509Certificate cert)
  {
    PREFERRED.put(hostKey, cert);
  }

  private static final Map<String, X509Certificate> PREFERRED = new ConcurrentHashMap<>();
}
