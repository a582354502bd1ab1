// Stand-in for Tridium's Niagara runtime (NRE): a permission group.
package com.tridium.nre.security.policy;

import java.security.Permission;
import java.util.List;
import java.util.Set;

/**
 * A named group of Java permissions that can be granted to a code source.
 */
public abstract class NiagaraPermissionGroup
{
  public enum RiskLevel
  {
    LOW, MEDIUM, HIGH, SEVERE
  }

  public enum Flags
  {
    REQUIRED, HIDDEN
  }

  /**
   * Describes a parameter of a group.
   */
  public static class ParameterInfo
  {
  }

  public abstract List<ParameterInfo> getParameterInfo();

  public abstract String getType();

  protected abstract NiagaraPermissionGroup copy();

  public abstract Set<Permission> getImpliedPermissions();
}
