package com.tridium.webstart.app;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * @description|en A utility that checks for new versions of the WbLite installer and then
 * uses a native process to launch the MSI installer if it exists.
 *
 */
public class WbLiteUpdater
{

  /**
   * Queries the update server to obtain the available version of WbLite.
   *
   * @return UpdateInfo object consisting of the latest release version.
   * @throws Exception An error occurred when querying the available version
   */
  public static UpdateInfo queryServer() throws Exception
  {
    Properties versionProps = new Properties();
    try (InputStream is = getUpdateURL().openStream())
    {
      versionProps.load(is);
    }
    catch (Exception e)
    {
      throw new Exception(LEX.getString("log.UnableQueryLatestVersion"), e);
    }

    final UpdateInfo updateInfo = new UpdateInfo();
    updateInfo.setAvailableVersion(versionProps.getProperty("version"));
    updateInfo.setInstallFileName(versionProps.getProperty("file"));
    updateInfo.setChecksum(hexStringToBytes(versionProps.getProperty("crc")));
    updateInfo.setChecksumAlg(versionProps.getProperty("crcAlg"));
    return updateInfo;
  }

  /**
   * Download the MSI installer and verify its checksum.
   *
   * @param info instance of the UpdateInfo object
   * @return the downloaded installer file
   * @throws Exception An error occurred when downloading or verifying the update.
   */
  public static File downloadUpdate(UpdateInfo info) throws Exception
  {
    String userHome = System.getProperty("user.home");
    File downloadFile = new File(userHome + File.separator + "Downloads" + File.separator + info.getInstallFileName());
    byte[] calculatedChecksum;
    downloadFile.getParentFile().mkdirs();
    try
    {
      try (BufferedInputStream is = new BufferedInputStream(getDownloadURL(info).openStream());
           BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(downloadFile)))
      {
        byte buf[] = new byte[4096];
        int len;
        MessageDigest digest = MessageDigest.getInstance(info.getChecksumAlg());
        while ((len = is.read(buf)) > -1)
        {
          os.write(buf, 0, len);
          digest.update(buf, 0, len);
        }
        os.flush();
        calculatedChecksum = digest.digest();
      }
    }
    catch (Exception e)
    {
      throw new Exception(LEX.getString("log.FailedToDownloadUpdate"), e);
    }
    if ( !Arrays.equals(calculatedChecksum, info.getChecksum()) )
    {
      JOptionPane.showMessageDialog(new JFrame(), LEX.getString("crcCheckFailed"),
        LEX.getString("crcCheckFailed.title"), JOptionPane.ERROR_MESSAGE);
      downloadFile.delete();
      throw new Exception("Checksum " + bytesToHex(calculatedChecksum) +
                          " does not matched expected " + bytesToHex(info.getChecksum()));
    }
    return downloadFile;
  }

  /**
  * Install the downloaded update msi installer.
  *
  * @param file An instance of the File reference to the installer to be executed.
  * @throws Exception An error occurred when installing the update.
  */
  public static void installUpdate(File file) throws Exception
  {
    if (file != null)
    {
      Process p = Runtime.getRuntime().exec("msiexec /i \"" + file.toString() + "\"");
      if (p.isAlive())
      {
        System.exit(0);
      }
    }
    throw new Exception(LEX.getString("log.FailedToLaunchInstaller"));
  }

  //// Internal ////

  private static String bytesToHex(byte[] bytes)
  {
    char[] hexChars = new char[bytes.length * 2];
    for (int j = 0; j < bytes.length; j++)
    {
      int v = bytes[j] & 0xFF;
      hexChars[j * 2] = hexArray[v >>> 4];
      hexChars[j * 2 + 1] = hexArray[v & 0x0F];
    }
    return new String(hexChars);
  }

  private static byte[] hexStringToBytes(String hex)
  {
    byte[] b = new byte[hex.length() / 2];
    for (int i = 0; i < b.length; i++)
    {
      b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
    return b;
  }

  private static String getOperatingSystem()
  {
    return System.getProperty("os.name");
  }

  private static String getOsArch()
  {
    return System.getProperty("sun.arch.data.model");
  }

  private static String getOsPrefix()
  {
    String os = getOperatingSystem().toLowerCase();
    if (os.startsWith("win"))
    {
      return "win";
    }
    else if (os.contains("nux"))
    {
      return "lnx";
    }
    return "unsupported";
  }

  private static URL getUpdateURL() throws Exception
  {
    String updateUrl = System.getProperty("wbLite.updateUrl");
    if (updateUrl == null)
    {
      updateUrl = DEFAULT_UPDATE_URL;
    }
    if (!updateUrl.endsWith("/"))
    {
      updateUrl += "/";
    }
    updateUrl += "webLauncherVersion-" + getOsPrefix() + "-x" + getOsArch() + ".properties";
    return new URL(updateUrl);
  }

  private static URL getDownloadURL(UpdateInfo info) throws Exception
  {
    String updateUrl = System.getProperty("wbLite.updateUrl");
    if (updateUrl == null)
    {
      updateUrl = DEFAULT_UPDATE_URL;
    }
    if (!updateUrl.endsWith("/"))
    {
      updateUrl += "/";
    }
    updateUrl += info.getInstallFileName();
    return new URL(updateUrl);
  }

  private static ResourceBundle LEX = ResourceBundle.getBundle("WebLauncherApp", Locale.getDefault());
  private static Logger LOG = Logger.getLogger("WbLiteUpdater");
  private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
  private static String DEFAULT_UPDATE_URL = "https://weblauncher.vendor.example";
}
