package com.tridium.webstart.util;

import java.util.Arrays;

/**
 * A dotted version number, such as 4.14.0.1, ordered part by part.
 */
public class Version
  implements Comparable<Version>
{
  /**
   * @throws IllegalArgumentException when the version is missing or not dotted numbers.
   */
  public Version(String version)
  {
    if (version == null || !version.trim().matches("\\d+(\\.\\d+)*"))
    {
      throw new IllegalArgumentException("Invalid version: " + version);
    }
    parts = Arrays.stream(version.trim().split("\\.")).mapToInt(Integer::parseInt).toArray();
  }

  @Override
  public int compareTo(Version other)
  {
    for (int i = 0; i < Math.max(parts.length, other.parts.length); i++)
    {
      int c = Integer.compare(i < parts.length ? parts[i] : 0, i < other.parts.length ? other.parts[i] : 0);
      if (c != 0) return c;
    }
    return 0;
  }

  @Override
  public String toString()
  {
    return String.join(".", Arrays.stream(parts).mapToObj(String::valueOf).toArray(String[]::new));
  }

  private final int[] parts;
}
