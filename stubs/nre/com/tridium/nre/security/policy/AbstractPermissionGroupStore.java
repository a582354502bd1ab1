// Stand-in for Tridium's Niagara runtime (NRE): a store of permission groups.
package com.tridium.nre.security.policy;

import java.util.Set;

/**
 * Answers the permission groups granted to a code source.
 */
public abstract class AbstractPermissionGroupStore
{
  public abstract Set<NiagaraPermissionGroup> getPermissionGroups(String codeSource);
}
