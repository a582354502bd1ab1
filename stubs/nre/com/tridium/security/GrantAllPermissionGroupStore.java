// Stand-in for Tridium's Niagara runtime (NRE): a permission group store.
package com.tridium.security;

import com.tridium.nre.security.policy.AbstractPermissionGroupStore;
import com.tridium.nre.security.policy.NiagaraPermissionGroup;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Answers from its map of code source to groups (filled by the launcher by reflection).
 */
public class GrantAllPermissionGroupStore extends AbstractPermissionGroupStore
{
  @Override
  public Set<NiagaraPermissionGroup> getPermissionGroups(String codeSource)
  {
    return permissionMap.getOrDefault(codeSource, Set.of());
  }

  private final Map<String, Set<NiagaraPermissionGroup>> permissionMap = new HashMap<>();
}
