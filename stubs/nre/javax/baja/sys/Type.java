// Stand-in for Tridium's Niagara framework (baja): a type.
package javax.baja.sys;

import com.tridium.workbench.WbShell;

/**
 * A type spec; its class is the stand-in Workbench shell.
 */
public class Type
{
  Type(String spec)
  {
    this.spec = spec;
  }

  public Class<?> getTypeClass()
  {
    return WbShell.class;
  }

  @Override
  public String toString()
  {
    return spec;
  }

  private final String spec;
}
