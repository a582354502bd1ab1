// Stand-in for Tridium's Niagara framework (baja): the Base64 codec (referenced only as a class).
package javax.baja.nre.util;

/**
 * Empty: only its class literal is used.
 */
public final class Base64
{
}
