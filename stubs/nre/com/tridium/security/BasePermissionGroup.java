// Stand-in for Tridium's Niagara runtime (NRE): the base of the permission groups.
package com.tridium.security;

import com.tridium.nre.security.policy.NiagaraPermissionGroup;

import java.util.EnumSet;

/**
 * A permission group with a risk level and a description.
 */
public abstract class BasePermissionGroup extends NiagaraPermissionGroup
{
  protected BasePermissionGroup(NiagaraPermissionGroup.RiskLevel riskLevel, EnumSet<NiagaraPermissionGroup.Flags> flags, String description)
  {
    this.riskLevel = riskLevel;
    this.description = description;
  }

  public NiagaraPermissionGroup.RiskLevel getRiskLevel()
  {
    return riskLevel;
  }

  public String getDescription()
  {
    return description;
  }

  private final NiagaraPermissionGroup.RiskLevel riskLevel;
  private final String description;
}
