// Stand-in for Tridium's Niagara runtime (NRE): the security policy.
package com.tridium.nre.security.policy;

import java.net.URL;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.ProtectionDomain;

/**
 * Grants JDK code everything, and code from files the permissions of the groups granted
 * to its canonical code source (see {@link NiagaraPolicyUtil}); else asks the policy that
 * was in force at {@link #bootstrap()}. Checks made while the policy itself works (its
 * file look-ups) are granted, lest they recurse.
 */
@SuppressWarnings("removal")
public class NiagaraPolicy extends Policy
{
  public enum PolicyType
  {
    WORKBENCH, STATION
  }

  public void bootstrap()
  {
    fallback = Policy.getPolicy();
  }

  @Override
  public boolean implies(ProtectionDomain domain, Permission permission)
  {
    CodeSource source = domain.getCodeSource();
    URL location = source == null ? null : source.getLocation();
    if (location == null || !"file".equals(location.getProtocol()) || WORKING.get() != null)
      return true;
    WORKING.set(Boolean.TRUE);
    try
    {
      String key = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(location.toURI()));
      for (NiagaraPermissionGroup group : NiagaraPolicyUtil.getPermissionGroups(key))
        for (Permission p : group.getImpliedPermissions())
          if (p.implies(permission))
            return true;
      return fallback != null && fallback.implies(domain, permission);
    }
    catch (Exception e)
    {
      return false;
    }
    finally
    {
      WORKING.remove();
    }
  }

  @Override
  public PermissionCollection getPermissions(CodeSource source)
  {
    return new Permissions();
  }

  private volatile Policy fallback;

  private static final ThreadLocal<Boolean> WORKING = new ThreadLocal<>();
}
