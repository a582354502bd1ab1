// Stand-in for Tridium's Niagara runtime (NRE): a policy delegate.
package com.tridium.nre.security.policy;

/**
 * A delegate of the legacy policy set-up (none are used).
 */
public interface IPolicyDelegate
{
}
