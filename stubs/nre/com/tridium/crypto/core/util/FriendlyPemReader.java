// Stand-in for Tridium's Niagara crypto library: a forgiving PEM reader.
package com.tridium.crypto.core.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads PEM text forgivingly: lines come trimmed, and text before a "-----BEGIN" line and
 * between blocks is skipped. {@link #read(char[], int, int)} serves the same filtered text,
 * since Bouncy Castle's PEMParser reads its source that way.
 */
public class FriendlyPemReader extends BufferedReader
{
  public FriendlyPemReader(Reader in)
  {
    super(in);
  }

  @Override
  public String readLine() throws IOException
  {
    for (String line = super.readLine(); line != null; line = super.readLine())
    {
      line = line.trim();
      if (line.startsWith("-----BEGIN"))
        inBlock = true;
      if (inBlock)
      {
        inBlock = !line.startsWith("-----END");
        return line;
      }
    }
    return null;
  }

  @Override
  public int read(char[] buf, int off, int len) throws IOException
  {
    while (pending.length() == 0)
    {
      String line = readLine();
      if (line == null)
        return -1;
      pending.append(line).append('\n');
    }
    int n = Math.min(len, pending.length());
    pending.getChars(0, n, buf, off);
    pending.delete(0, n);
    return n;
  }

  private boolean inBlock;
  private final StringBuilder pending = new StringBuilder();
}
