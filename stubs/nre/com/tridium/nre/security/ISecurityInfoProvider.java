// Stand-in for Tridium's Niagara runtime (NRE): where the security files live.
package com.tridium.nre.security;

import java.io.File;

/**
 * Names the folder of the Niagara security files (key stores).
 */
public interface ISecurityInfoProvider
{
  File getSecurityDir();
}
