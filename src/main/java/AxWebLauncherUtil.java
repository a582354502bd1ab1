import com.tridium.webstart.util.WbAppletUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

/**
 * Downloads the ext jars and modules of an AX station into the caches that
 * RemoteWbBootEnvAx uses, before it boots.
 */
final class AxWebLauncherUtil
{
  private AxWebLauncherUtil()
  {
  }

  /**
   * Return the ext jar of the ext list (name=targetDir;buildTime), downloaded unless cached.
   */
  static File findExtJar(URL codeBase, Properties extList, String name)
    throws IOException
  {
    String[] info = extList.getProperty(name).split(";");
    File file = new File(getBajaHome(codeBase), "lib" + File.separator + info[0] + File.separator + name);
    return find(codeBase, "/ext/" + name, file, Long.parseLong(info[1]));
  }

  /**
   * Return the module of the module list (name=version;buildTime), downloaded unless cached.
   */
  static File findModule(URL codeBase, Properties moduleList, String name)
    throws IOException
  {
    String[] info = moduleList.getProperty(name).split(";");
    File file = new File(getBajaHome(codeBase), "modules" + File.separator + name + "-" + info[0] + ".jar");
    return find(codeBase, "/module?name=" + name, file, Long.parseLong(info[1]));
  }

  /**
   * Return the path of the tunnel through which the station is reached
   * ("/tunnel/name" of http://host/tunnel/name/...), or "" for a station reached directly.
   */
  static String parseTunnelPath(URL codeBase)
  {
    String[] parts = codeBase.getPath().split("/");
    return parts.length > 2 && parts[1].equals("tunnel") ? "/tunnel/" + parts[2] : "";
  }

  private static File find(URL codeBase, String name, File file, long buildTime)
    throws IOException
  {
    if (!file.exists() || (file.lastModified() & MASK) != (buildTime & MASK))
    {
      URL url = new URL(codeBase, parseTunnelPath(codeBase) + "/wb" + name);
      WbAppletUtil.download(url.openStream(), name, file, name);
      file.setLastModified(buildTime);
    }
    return file;
  }

  /**
   * The AX boot's own home, as RemoteWbBootEnvAx makes it.
   */
  private static File getBajaHome(URL codeBase)
  {
    return new File(System.getProperty("user.home"), "niagara" + File.separator + "wbapplet" + File.separator + RemoteWbBootEnvAx.calcHostNameKey(codeBase));
  }

  private static final long MASK = 0xffffffffffff0000L;
}
