// Stand-in for Tridium's Niagara runtime (NRE): the policy's set-up and grants.
package com.tridium.nre.security.policy;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the permission group store and the groups granted to code sources, keyed by
 * canonical file URI.
 */
public final class NiagaraPolicyUtil
{
  public static void init(AbstractPermissionGroupStore store, NiagaraPolicy.PolicyType type)
  {
    NiagaraPolicyUtil.store = store;
    policyType = type;
  }

  /**
   * The legacy form: the delegates are ignored.
   */
  public static void init(AbstractPermissionGroupStore store, NiagaraPolicy.PolicyType type, IPolicyDelegate[] delegates)
  {
    init(store, type);
  }

  public static String canonicalizeCodeSource(Path path) throws IOException
  {
    return path.toFile().getCanonicalFile().toURI().toString();
  }

  public static String canonicalizeCodeSource(String path) throws IOException
  {
    return canonicalizeCodeSource(Paths.get(path));
  }

  public static void grantPermissionGroup(String codeSource, NiagaraPermissionGroup group)
  {
    GRANTS.computeIfAbsent(codeSource, k -> ConcurrentHashMap.newKeySet()).add(group);
  }

  /**
   * The groups granted to the code source here and by the store.
   */
  public static Set<NiagaraPermissionGroup> getPermissionGroups(String codeSource)
  {
    Set<NiagaraPermissionGroup> groups = new HashSet<>(GRANTS.getOrDefault(codeSource, Set.of()));
    if (store != null)
      groups.addAll(store.getPermissionGroups(codeSource));
    return groups;
  }

  private static volatile AbstractPermissionGroupStore store;
  private static volatile NiagaraPolicy.PolicyType policyType;

  private static final Map<String, Set<NiagaraPermissionGroup>> GRANTS = new ConcurrentHashMap<>();
}
