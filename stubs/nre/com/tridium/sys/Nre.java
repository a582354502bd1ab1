// Stand-in for Tridium's Niagara runtime (NRE): the runtime's entry point.
package com.tridium.sys;

import com.tridium.nre.security.ISecurityInfoProvider;
import com.tridium.nre.security.SecurityInitializer;

/**
 * Keeps the boot environment and the default locale.
 */
public final class Nre
{
  public static void boot(BootEnv env)
  {
    bootEnv = env;
    System.out.println("nre booted: " + env.getBootEnvId());
  }

  public static BootEnv getBootEnv()
  {
    return bootEnv;
  }

  public static void setDefaultLocale(String locale)
  {
    defaultLocale = locale;
  }

  public static String getDefaultLocale()
  {
    return defaultLocale;
  }

  public static ISecurityInfoProvider getSecurityInfoProvider()
  {
    return SecurityInitializer.getInstance().getSecurityInfoProvider();
  }

  private static volatile BootEnv bootEnv;
  private static volatile String defaultLocale;
}
