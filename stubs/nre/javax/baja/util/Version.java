// Stand-in for Tridium's Niagara framework (baja): a version number.
package javax.baja.util;

import java.util.Arrays;

/**
 * A dot-separated version; missing parts count as 0.
 */
public class Version implements Comparable<Version>
{
  public Version(String s)
  {
    this.string = s;
    this.parts = Arrays.stream(s.split("\\.")).mapToInt(Integer::parseInt).toArray();
  }

  @Override
  public int compareTo(Version o)
  {
    for (int i = 0; i < Math.max(parts.length, o.parts.length); i++)
    {
      int c = Integer.compare(part(i), o.part(i));
      if (c != 0)
        return c;
    }
    return 0;
  }

  @Override
  public String toString()
  {
    return string;
  }

  private int part(int i)
  {
    return i < parts.length ? parts[i] : 0;
  }

  private final String string;
  private final int[] parts;
}
