// Stand-in for Tridium's Niagara runtime (NRE): the operating systems.
package com.tridium.nre.platform;

/**
 * The operating systems the runtime knows.
 */
public enum OperatingSystemEnum
{
  windows, linux, macos, other;

  /**
   * Whether this JVM's os.name is the given system.
   */
  public static boolean isOS(OperatingSystemEnum os)
  {
    String name = System.getProperty("os.name").toLowerCase();
    return os == (name.startsWith("win") ? windows : name.contains("linux") ? linux : name.startsWith("mac") ? macos : other);
  }
}
