// Stand-in for Tridium's Niagara framework (baja): the type registry.
package javax.baja.sys;

import javax.baja.util.Version;

/**
 * Looks up types; every type is the stand-in Workbench shell.
 */
public final class Sys
{
  public static Type getType(String typeSpec)
  {
    lastTypeSpec = typeSpec;
    return new Type(typeSpec);
  }

  public static Version getBajaVersion()
  {
    return new Version("4.14");
  }

  /**
   * The spec of the latest {@link #getType} call (shown by the stand-in shell).
   */
  public static String getLastTypeSpec()
  {
    return lastTypeSpec;
  }

  private static volatile String lastTypeSpec;
}
