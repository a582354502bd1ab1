// Stand-in for Tridium's Niagara crypto library: the store of host certificate exemptions.
package com.tridium.crypto.core.io;

import com.tridium.crypto.core.cert.NHostExemption;

/**
 * Keeps the approved certificate exemption of each host.
 */
public interface ICoreExemptionStore
{
  void setExemption(NHostExemption exemption) throws Exception;

  /**
   * The approved exemption of the host, or null when none.
   */
  NHostExemption getExemption(String host) throws Exception;

  void save() throws Exception;
}
