package com.tridium.webstart.service.commandline;

import com.tridium.webstart.service.DownloadService;
import com.tridium.webstart.service.DownloadServiceListener;
import com.tridium.webstart.util.WbAppletUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads the station's jars into the cache under the Niagara user home's bin/ext,
 * once, and adds them to the class path.
 */
public class CommandLineDownloadService
  implements DownloadService
{
  public CommandLineDownloadService(URL codeBase)
  {
    this.codeBase = codeBase;
  }

  public void loadResource(URL url, String version, DownloadServiceListener listener)
    throws IOException
  {
    String path = url.getPath();
    File cache = new File(WbAppletUtil.getNiagaraUserHome(codeBase), "bin" + File.separator + "ext");
    File file = new File(cache, path.substring(path.lastIndexOf('/') + 1));
    if (!file.exists())
    {
      cache.mkdirs();
      URLConnection conn = url.openConnection();
      long total = conn.getContentLengthLong();
      long read = 0;
      byte[] buf = new byte[8192];
      try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file))
      {
        for (int n; (n = in.read(buf)) > 0; read += n)
        {
          out.write(buf, 0, n);
          if (listener != null) listener.progress(url, read + n, total);
        }
      }
      catch (IOException e)
      {
        file.delete();
        throw e;
      }
    }
    try
    {
      addUrlToClassPath(file.toURI().toURL());
    }
    catch (Exception e)
    {
      throw new IOException("Cannot add " + file + " to the class path", e);
    }
  }

  /**
   * Add the URL to the class path, through the addURL of the system class loader
   * (the launcher's WebStartClassLoader, named by -Djava.system.class.loader).
   */
  public static void addUrlToClassPath(URL url)
    throws Exception
  {
    ClassLoader loader = ClassLoader.getSystemClassLoader();
    loader.getClass().getMethod("addURL", URL.class).invoke(loader, url);
  }

  private final URL codeBase;
}
