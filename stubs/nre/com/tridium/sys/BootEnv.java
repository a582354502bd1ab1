// Stand-in for Tridium's Niagara runtime (NRE): the environment the runtime boots in.
package com.tridium.sys;

/**
 * The environment the runtime was booted from.
 */
public interface BootEnv
{
  String getBootEnvId();
}
