/*
 * Launches the WbLite client. It can open a debug output window, then builds an isolated class
 * loader over the bundled jars under ext and uses it to run an HTTPS initializer by reflection.
 * Fixed launch arguments are appended to the command-line ones. It then clears the cached ext
 * directory, loads or creates the launcher properties file, and compares the wblite.jar manifest
 * version with the server's version to offer an update. Finally it calls WbWebStartApp's main with
 * the combined arguments. The isolated loader is cached in a static field and shared with
 * checkCert, which swaps the thread context loader around its reflective call.
 */
package com.tridium.webstart.app;

import com.tridium.webstart.util.Version;
import com.tridium.webstart.util.WbAppletUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * @description|en  Entry point class for WbLite.  Initializes HTTPS support,
 * loads the launcher configuration, checks for updates and then starts
 * WbWebStartApp with the WbLite arguments.
 *
 */
public class WbLiteApp
{
  /**
   * Any Throwable from the whole sequence reaches the outer catch and ends the process. The
   * properties and update steps have their own catches, so their failures are logged and the
   * launch continues.
   */
  public static void main(String[] args)
  {
    try
    {
      String root = System.getProperty("user.dir");
      // DEBUG comes from the wbLite.debug system property. The window and logging setup are queued
      // on the Swing event thread, so main does not wait for them.
      if (DEBUG)
      {
        // always start debug window
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            // An empty title is the fallback when the bundle lacks the key, so a missing resource
            // never stops the debug window from opening.
            String title = "";
            try
            {
              title = LEX.getString("debugDialog.title");
            }
            catch (MissingResourceException mre)
            {
              // ignore
            }

            OutputDialog dialog = new OutputDialog(title, DEBUG_BUFFER_SIZE);
            dialog.setVisible(true);

            // turn on logging
            File localLogConfig = new File(root + File.separator + "jre" + File.separator + "lib" +
              File.separator + "logging.properties");
            // If jre/lib/logging.properties under the working directory is missing or unreadable,
            // the error is printed and default logging stays in effect.
            try (FileInputStream in = new FileInputStream(localLogConfig))
            {
              LogManager.getLogManager().readConfiguration(in);
            }
            catch (Exception e)
            {
              System.out.println("Cannot setup Logging for " + localLogConfig);
              e.printStackTrace();
            }
          }
        });
      }

      // The caller's context loader is kept both to restore it after the HTTPS init and to find
      // the default properties resource later.
      final ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
      URL localUrl = null;
      try
      {
        // This fixed URL is only passed to WbAppletUtil.getNiagaraUserHome. If it failed to parse,
        // localUrl would stay null and the HTTPS init below would be skipped.
        localUrl = new URL("http://weblauncher.vendor.example");
      }
      catch (MalformedURLException ex)
      {
        LOG.severe(() -> LEX.getString("log.UnableToSetNiagaraHome"));
        LOG.log(Level.FINE, LEX.getString("log.CausedBy"), ex);
      }

      //invoke the https init method
      if (localUrl != null)
      {
        // The context loader is switched to the isolated loader while init runs, so code that
        // looks classes up through the thread context resolves them from the listed jars.
        URLClassLoader nreClassLoader = getNreClassLoader();
        Thread.currentThread().setContextClassLoader(nreClassLoader);
        // Both niagara properties are set before init is invoked, so they are already in place
        // while it runs.
        System.setProperty("niagara.home", root);
        LOG.info("niagara.home=" + root);
        System.setProperty("niagara.user.home", WbAppletUtil.getNiagaraUserHome(localUrl).getAbsolutePath());
        LOG.info("niagara.user.home=" + WbAppletUtil.getNiagaraUserHome(localUrl).getAbsolutePath());
        Class<?> httpsInitClass = nreClassLoader.loadClass("com.tridium.wblite.HttpsInitializer");
        Method initializeMethod = httpsInitClass.getMethod("init");
        initializeMethod.invoke(null);
        Thread.currentThread().setContextClassLoader(originalClassLoader);
      }

      // add arguments that would always be used.
      String[] wbLiteArgs = new String[6];
      // Six fixed arguments follow the user's. For example, two command-line arguments give an
      // eight-element array with the fixed ones at indices 2 to 7.
      wbLiteArgs[0] = "useJxBrowser";
      wbLiteArgs[1] = "wbLite";
      wbLiteArgs[2] = CLEARCACHE_ARG;
      // The title travels as one argument string: the flag followed by Base64 of the localized
      // title's UTF-8 bytes.
      wbLiteArgs[3] = "-title " + Base64.getEncoder()
                                        .encodeToString(LEX.getString("wbLiteApp.title").getBytes("UTF-8"));
      wbLiteArgs[4] = "-icon";
      wbLiteArgs[5] = "-debug " + DEBUG;

      String[] webStartAppArgs = new String[args.length + wbLiteArgs.length];
      System.arraycopy(args, 0, webStartAppArgs, 0, args.length);
      System.arraycopy(wbLiteArgs, 0, webStartAppArgs, args.length, wbLiteArgs.length);

      // CLEARCACHE_ARG is always among the appended arguments, so this loop always finds it and
      // clears the cache. The break limits it to one clear even if the user also passed it.
      for (String arg : webStartAppArgs)
      {
        if (CLEARCACHE_ARG.equalsIgnoreCase(arg))
        {
          clearCache(localUrl);
          break;
        }
      }

      // Create config properties if this is the first time running WbLite,
      // if it exists then load the existing properties.
      InputStream input = null;
      try
      {
    	// configProp is created first in the try, so the update-failure path below can read it
    	// even if loading fails.
    	configProp = new Properties();
        File f = new File(WbAppletUtil.getNiagaraUserHome(localUrl).getAbsolutePath());
        // The properties file lives in the parent of the Niagara user home directory.
        f = f.getParentFile();
      	
      	propFilePath = f.getAbsolutePath() + File.separator + propFileName;
      	f = new File(propFilePath);
      	
      	// A directory holding the file's name is renamed aside with a ~backup suffix so a regular
      	// file can take its place. The renameTo result is not checked.
      	if (f.exists() && f.isDirectory())
      	{
          f.renameTo(new File(f.getAbsoluteFile() + "~backup"));
          f = new File(propFilePath);
      	}
      	
      	if (f.exists())
      	{
          input = new FileInputStream(f);
      		configProp.load(input);
            input.close();
      	}
      	else
      	{
      	  // First run: the bundled default is copied over the new empty file, reloaded from disk
      	  // and stored back. The second stream is assigned to input so the finally block closes
      	  // it.
      	  f.createNewFile();
          input = originalClassLoader.getResourceAsStream(propFileName);
          Files.copy(input, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
          input.close();
          configProp.load(input = new FileInputStream(propFilePath));
          saveProperties();
      	}
      }
      catch (IOException io)
      {
        LOG.log(Level.SEVERE, LEX.getString("log.IOFileCopyError"), io);
      }
      catch (Exception e)
      {
        LOG.log(Level.SEVERE, LEX.getString("properties.FailedToLoad"), e);
      }
      finally
      {
        if (input != null)
        {
          input.close();
        }
      }

      // perform update check of wbLite.jar
      FileInputStream fis = null;
      JarInputStream jarStream = null;
      Version availVersion;
      try
      {
        // The installed version is read from the Implementation-Version attribute of
        // ext/wblite.jar's manifest.
        File file = new File(root + File.separator + "ext" + File.separator + "wblite.jar");
        fis = new FileInputStream(file);
        jarStream = new JarInputStream(fis);
        Manifest mf = jarStream.getManifest();
        Attributes attributes = mf.getMainAttributes();

        // If the server query fails, control jumps to the catch below before any version
        // comparison.
        UpdateInfo updateInfo = WbLiteUpdater.queryServer();
        Version currVer;
        try
        {
          currVer = new Version(attributes.getValue("Implementation-Version"));
        }
        catch (IllegalArgumentException iae)
        {
          LOG.severe(LEX.getString("log.MissingImplementationVersion"));
          currVer = new Version("0.0.0.0");
        }
        availVersion = new Version(updateInfo.getAvailableVersion());

        // Only a strictly newer server version prompts the user.
        if (currVer.compareTo(availVersion) < 0)
        {
          int choice = JOptionPane.showConfirmDialog(new JFrame(), LEX.getString("newVersionAvailable") +
                                       availVersion.toString(), LEX.getString("newVersionAvailable.title"), JOptionPane.YES_NO_OPTION);
          if (choice == JOptionPane.YES_OPTION)
          {
            // There is no break after success because installUpdate either exits the JVM or
            // throws. Trace: attempts 0 and 1 fail and ask to retry; attempt 2 fails, shows the
            // max-retries error and stops.
            for (int retryDownload = 0; retryDownload < MAX_RETRY_ATTEMPTS; retryDownload++)
            {
              try
              {
                File updateFile = WbLiteUpdater.downloadUpdate(updateInfo);
                WbLiteUpdater.installUpdate(updateFile);
              }
              catch (Exception e)
              {
                if (retryDownload == (MAX_RETRY_ATTEMPTS - 1))
                {
                  JOptionPane.showMessageDialog(new JFrame(), LEX.getString("maxRetryAttempts.title"),
                    LEX.getString("maxRetryAttempts"), JOptionPane.ERROR_MESSAGE);
                  break;
                }
                else
                {
                  int retry = JOptionPane.showConfirmDialog(new JFrame(), LEX.getString("retryDownload.title"),
                    LEX.getString("downloadFailed"),JOptionPane.YES_NO_OPTION);
                  // Only an explicit No stops retrying. Closing the dialog returns a different
                  // value, so the loop continues.
                  if (retry == JOptionPane.NO_OPTION)
                  {
                    break;
                  }
                }
              }
            }
          }
        }
      }
      catch (Exception e)
      {
        // Failures reading the jar, querying the server or parsing the available version all land
        // here.
        LOG.log(Level.SEVERE, LEX.getString("log.UpdateQueryFailed"), e);

        // if the check fails, show a dialog that can disable future failure dialogs
        String disableFutureChecks = configProp.getProperty("disableFutureVersionChecks");
        // The dialog appears only when the property is exactly "false". An absent key yields null
        // and shows nothing.
        if ("false".equals(disableFutureChecks))
        {
          JCheckBox checkbox = new JCheckBox(LEX.getString("doNotShowDialogAgain"));
          Object[] contents = {new JLabel(LEX.getString("updateCheckFailed")), checkbox};
          JOptionPane.showMessageDialog(new JFrame(), contents, LEX.getString("updateCheckFailed.title"),
                                              JOptionPane.ERROR_MESSAGE);
          if (checkbox.isSelected())
          {
            // Ticking the checkbox persists the flag, so later failures are only logged.
            configProp.setProperty("disableFutureVersionChecks", "true");
            saveProperties();
          }
        }
      }
      finally
      {
        // Both streams are closed here, whether or not the update check failed.
        if (fis != null)
          fis.close();
        if (jarStream != null)
          jarStream.close();
      }

      // Call the main method of WbWebStartApp
      Class.forName("WbWebStartApp").getMethod("main", String[].class).invoke(null, (Object) webStartAppArgs);
    }
    catch (Throwable e)
    {
      // Catching Throwable means errors from reflection, Swing or the launched main are all
      // reported through the same dialog.
      LOG.log(Level.SEVERE, LEX.getString("log.FailedToStartWebapp"), e);

      String title = "";
      try
      {
        title = LEX.getString("error");
      }
      catch (MissingResourceException mre)
      {
        // ignore
      }
      // The process exits with status 1 after the dialog, so a failed launch never continues
      // silently.
      JOptionPane.showMessageDialog(new JFrame(), e.getMessage(), title, JOptionPane.ERROR_MESSAGE);
      System.exit(1);
    }
  }
  
  /**
   * Builds the isolated loader once and returns the cached one afterwards. Jar paths combine
   * user.dir with the BC_VERSION and JETTY_VERSION suffixes.
   */
  private static URLClassLoader getNreClassLoader() throws Exception
  {
    if (nreClassLoader != null)
    {
      return nreClassLoader;
    }
    String root = System.getProperty("user.dir");
    URL[] urls = new URL[]
    {
      new URL("file:" + root + "/ext/nre.jar"),
      new URL("file:" + root + "/ext/wblite.jar"),
      new URL("file:" + root + "/ext/bcstd/bcpkix-jdk15on-" + BC_VERSION + ".jar"),
      new URL("file:" + root + "/ext/bcstd/bcprov-jdk15on-" + BC_VERSION + ".jar"),
      new URL("file:" + root + "/ext/bcstd/bctls-jdk15on-" + BC_VERSION + ".jar"),
      new URL("file:" + root + "/ext/jetty-all-compact3-" + JETTY_VERSION + ".jar")
    };
    // With a null parent, lookups do not delegate to the application class path, only to bootstrap
    // classes and the listed jars.
    nreClassLoader = new URLClassLoader(urls, null);
    return nreClassLoader;
  }

  /**
   * Runs VerifyCertificateCallbackUtil.checkApproval inside the isolated loader. The method is
   * matched by exact parameter types, including the certificate array class. The finally block
   * restores the context loader even when the call throws.
   */
  public static boolean checkCert(X509Certificate[] certs, URI uri, String mainFrameUrl, boolean showDialog) throws Exception
  {
    final ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
    ClassLoader nreClassLoader = getNreClassLoader();
    Thread.currentThread().setContextClassLoader(nreClassLoader);
    try
    {
      Class<?> verifyCertificateClass = nreClassLoader.loadClass("com.tridium.wblite.VerifyCertificateCallbackUtil");
      Method checkApprovalMethod = verifyCertificateClass.getMethod("checkApproval", certs.getClass(), URI.class, String.class, boolean.class);
      return (Boolean) checkApprovalMethod.invoke(null, certs, uri, mainFrameUrl, showDialog);
    }
    finally
    {
      Thread.currentThread().setContextClassLoader(originalClassLoader);
    }
  }

  /**
   * Overwrites propFilePath with configProp. Both must already be set by main's loading step.
   */
  private static void saveProperties() throws Exception
  {
    //save any property changes that were made
    try (OutputStream propStream = new FileOutputStream(propFilePath))
    {
      configProp.store(propStream, null);
    }
  }

  /**
   * Deletes depth-first, removing children before their parent because File.delete fails on a
   * non-empty directory. A missing file is a no-op. The first failure throws and leaves the
   * remaining entries in place.
   */
  public static void delete(File file) throws IOException
  {
    if (!file.exists())
    {
      return;
    }
    if (file.isDirectory())
    {
      File[] kids = file.listFiles();
      // listFiles returns null on an I/O error. The directory's own delete then fails and throws.
      if (kids != null)
      {
        for (File kid : kids)
        {
          delete(kid);
        }
      }
    }
    if (!file.delete())
    {
      throw new IOException("Cannot delete: " + file);
    }
  }

  /**
   * Removes bin/ext under the Niagara user home for the given host. A failure is logged as a
   * warning and the launch continues.
   */
  private static void clearCache(URL host)
  {
    String cacheDirStr = WbAppletUtil.getNiagaraUserHome(host).getAbsolutePath();
    File cacheDirectory = new File(cacheDirStr + File.separator + "bin" + File.separator + "ext");

    try
    {
      delete(cacheDirectory);
    }
    catch (IOException ioe)
    {
      LOG.log(Level.WARNING, "Failed to clear cache directory", ioe);
    }
  }

  /**
   * Shared bundle for every localized title, message and log text in this class.
   */
  private static ResourceBundle LEX = ResourceBundle.getBundle("WebLauncherApp", Locale.getDefault());
  private static Properties configProp;
  /**
   * Boolean.getBoolean is true only when the property equals "true", ignoring case.
   */
  private static boolean DEBUG = Boolean.getBoolean("wbLite.debug");
  private static int DEBUG_BUFFER_SIZE = Integer.getInteger("wbLite.debug.bufferSize", 4096);
  private static Logger LOG = Logger.getLogger("WbLiteApp");
  /**
   * Used both as the file name on disk and as the name of the bundled default resource.
   */
  private static String propFileName = "WebLauncherConfig.properties";
  private static String propFilePath;
  private static final String CLEARCACHE_ARG = "clearCache";
  private static final int MAX_RETRY_ATTEMPTS = 3;
  /**
   * Cached by getNreClassLoader and shared by main and checkCert.
   */
  private static URLClassLoader nreClassLoader;

  // version suffix of the bundled Bouncy Castle jars
  public static final String BC_VERSION = "1.68";
  // version suffix of the bundled Jetty jar
  public static final String JETTY_VERSION = "9.4.40.v20210413";
}
