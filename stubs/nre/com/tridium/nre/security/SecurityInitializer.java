// Stand-in for Tridium's Niagara runtime (NRE): the security set-up singleton.
package com.tridium.nre.security;

import java.io.File;

/**
 * Gives the security info provider: the security folder is
 * {@code <niagara.user.home>/security}, read at each call.
 */
public class SecurityInitializer
{
  public static SecurityInitializer getInstance()
  {
    return INSTANCE;
  }

  public ISecurityInfoProvider getSecurityInfoProvider()
  {
    return provider;
  }

  private final ISecurityInfoProvider provider = () -> new File(System.getProperty("niagara.user.home"), "security");

  private static final SecurityInitializer INSTANCE = new SecurityInitializer();
}
