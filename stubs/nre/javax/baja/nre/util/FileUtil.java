// Stand-in for Tridium's Niagara framework (baja): file utilities.
package javax.baja.nre.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

/**
 * File checksums and stream copying.
 */
public final class FileUtil
{
  /**
   * The CRC32 of the file's bytes.
   */
  public static long getCrc(File file)
  {
    try (CheckedInputStream in = new CheckedInputStream(new FileInputStream(file), new CRC32()))
    {
      in.transferTo(OutputStream.nullOutputStream());
      return in.getChecksum().getValue();
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Copy the input to the output; neither is closed.
   */
  public static void pipe(InputStream in, OutputStream out) throws IOException
  {
    in.transferTo(out);
  }
}
