// Stand-in for Tridium's Niagara framework (baja): the runtime profiles.
package javax.baja.nre.platform;

/**
 * The runtime profiles a module part targets.
 */
public enum RuntimeProfile
{
  rt, ux, wb, se, doc
}
