/*
 * Boots a runtime from a remote station into this JVM and then starts a shell inside it. boot()
 * first checks that the JVM allows AES keys longer than 128 bits. If not, it extracts policy jars
 * from the host jar and prepares a copier: an exe run after user consent on Windows, or a shell
 * script shown to the user elsewhere. It then sets loadFailed and stops. Otherwise it fetches
 * module and ext lists from the station's /wb path, caches jars per host, and either reuses a
 * class loader that an earlier env with the same modules left in System properties or builds a new
 * one and invokes Nre.boot. createShellSync runs boot, copies trusted certificates, then loads,
 * mounts and starts the shell, all under one static lock, while the progress fields feed the
 * splash component.
 */
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.nre.security.ISecurityInfoProvider;
import com.tridium.sys.BootEnv;
import com.tridium.sys.Nre;
import com.tridium.webstart.util.WbAppletUtil;

import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.NoSuchAlgorithmException;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.PrivilegedAction;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.baja.nre.util.Base64;
import javax.crypto.Cipher;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.text.html.HTMLDocument;

/**
 * RemoteWbBootEnvAx is a RemoteWbBootEnv implementation which
 * is used to start the nre from a remote station.
 *
 */
public class RemoteWbBootEnvAx
    extends RemoteWbBootEnv
{
  /**
   * envId is "wb(" plus the code base. It is the key under which boot publishes the class loader
   * and the module string in System properties, so two envs with the same code base share one
   * loader.
   */
  public RemoteWbBootEnvAx(RemoteWbBootHost host)
  {
    this.host = host;
    this.envId = "wb(" + host.getCodeBase() + ")";
    // Sets a JVM-wide system property before any boot work, so it is visible to everything loaded
    // later in the same JVM.
    System.setProperty("javawebstart.version", "javaws-11.191.2.12.999");
  }


  public String getBootEnvId()
  {
    return envId;
  }

  public boolean isLoaded()  { return loaded; }

  RemoteWbBootHost getHost()  { return host; }

  /**
   * Both home accessors return bajaHome, which stays null until boot assigns it.
   */
  public File getNiagaraHome()  { return bajaHome; }

  public File getNiagaraUserHome()  { return bajaHome; }

  /**
   * Per-file module lookups are not supported by this env and throw IllegalStateException; modules
   * are resolved through findModule instead.
   */
  public File findModuleFile(String moduleName, String part)  { throw new IllegalStateException(); }

  public File[] findModuleFiles(String moduleName)
  {
    throw new IllegalStateException();
  }  

  public File findDependency(String modulePartName)
  {
    throw new IllegalStateException();
  }  

  /**
   * Reports the JRE as valid without checking it.
   */
  public boolean isValidJre()  { return true; }

////////////////////////////////////////////////////////////////
// Boot Methods
////////////////////////////////////////////////////////////////

  public void init()
  {
    // Timeouts come from host parameters in milliseconds and default to 60000, which is 60 s. They
    // are set as JVM-wide sun.net properties, so every URLConnection opened later by fetch uses
    // them.
    String httpConnectTimeout = host.getParameter("httpConnectTimeout");
    if(httpConnectTimeout == null) httpConnectTimeout = "60000";
    String defaultReadTimeout = host.getParameter("defaultReadTimeout");
    if(defaultReadTimeout == null) defaultReadTimeout = "60000";
    System.setProperty("sun.net.client.defaultConnectTimeout", httpConnectTimeout);
    System.setProperty("sun.net.client.defaultReadTimeout", defaultReadTimeout);

    // Waits until the image is fully loaded so it is ready when the splash first paints; an
    // interruption is ignored and the image may then be partial.
    poweredBy = host.getImage(getClass().getResource("poweredByNiagara.png"));
    try
    {
      MediaTracker tracker = new MediaTracker(host.getRootComponent());
      tracker.addImage(poweredBy, 0);
      tracker.waitForID(0);
    }
    catch (InterruptedException e) {}

    // The logo URL is resolved against the document base by toUrl, which adds the tunnel prefix
    // when the URL starts with "/".
    String logoUrl = host.getParameter("logo");
    if (logoUrl != null)
      logo = host.getImage( toUrl(logoUrl) );
  }

  public void createShellSync(ShellPanel host, String shellType)
  {
    try
    {
      // SYNC_OBJ is static, so boots of every instance in this JVM run one at a time and the
      // read-then-append of envId.list in boot cannot interleave.
      synchronized(SYNC_OBJ)
      {
        // The splash is captured first so message and progress updates repaint it during boot; it
        // is cleared at the end so later messages do not repaint it.
        splash = host.getProgressComponent();
        boot();
        // Runs after boot so the runtime and security classes it reaches by reflection are in
        // place; any failure inside it is only logged.
        copyTrustStore();
        if (!isLoadFailed())
        {
          Object shell = loadShell(shellType, host);
          // appletStart is invoked only when the panel is active, but the shell is mounted and
          // reported as started either way.
          if (host.isActive())
            invoke(shell, "appletStart");
          log("shell started");
          host.shellStarted();
        }
        splash = null;
      }
    }
    catch (InvocationTargetException e)
    {
      // Unwraps the reflective wrapper so the log shows the exception thrown by the invoked method
      // itself.
      log("Cannot start", e.getTargetException());
    }
    catch (Throwable e)
    {
      log("Cannot start", e);
    }
  }

  private void copyTrustStore()
  {
    // Reads the alias-to-certificate map from the JVM's default SSL socket factory through a
    // reflective getTrustedCerts call, which is not part of the public SSLSocketFactory API.
    SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    try
    {
      Map<String, X509Certificate> trustedCerts = (Map<String, X509Certificate>)ReflectUtil.invoke(defaultFactory, "getTrustedCerts");

      ISecurityInfoProvider secProvider = (ISecurityInfoProvider)ReflectUtil.invokeStatic(Nre.class, "getSecurityInfoProvider");
      File trustStoreFile = new File(secProvider.getSecurityDir(), "cacerts.jceks");
      // The cacerts.jceks file in the security directory is deleted before the crypto manager's
      // trust store is fetched and refilled from the copy loop below.
      trustStoreFile.delete();
      CoreCryptoManager manager = CoreCryptoManager.get(secProvider);
      ICoreKeyStore trustStore = (ICoreKeyStore)ReflectUtil.invoke(manager, "getTrustStore");
      // Each alias is written under its own name, so an alias already in the store is overwritten
      // by the JVM's certificate.
      for (Map.Entry<String, X509Certificate> entry : trustedCerts.entrySet())
        trustStore.setCertificateEntry(entry.getKey(), entry.getValue());
      trustStore.save();
    }
    catch (Throwable e)
    {
      log("failed to copy trust store", e);
    }
  }

  /**
   * Runs the whole boot on a new thread named WbAppletBoot in the given group, so the caller
   * returns at once; the outcome is reported only through host.shellStarted and the log.
   */
  public void createShellAsync(final ShellPanel host, final String shellType, ThreadGroup threadGroup)
  {
    Runnable bootAction = new Runnable() { public void run() { createShellSync(host, shellType); } };
    new Thread(threadGroup, bootAction, "WbAppletBoot").start();
  }

  /**
   * A null shell is skipped, and failures from appletStop are logged rather than thrown.
   */
  public void stopShell(Object shell)
  {
    try
    {
      log("bootenv stopping shell");
      if (shell != null) invoke(shell, "appletStop");
    }
    catch (InvocationTargetException e)
    {
      log("Cannot stop shell", e.getTargetException());
    }
    catch (Exception e)
    {
      log("Cannot stop shell", e);
    }
  }

  /**
   * Drops this env's references, but the class loader stays reachable from System properties under
   * the old envId, where other envs can still find and reuse it.
   */
  public void dispose()
  {
    log("destroying old boot env...");
    this.message    = null;
    this.envId      = null;
    this.timeZones  = null;
    this.bajaLoader = null;

  }

////////////////////////////////////////////////////////////////
// Loading/Progress
////////////////////////////////////////////////////////////////

  public Image getLogo()    { return logo; }

  public Image getPoweredBy()  { return poweredBy; }

  public boolean isLoadFailed()  { return loadFailed; }

  public String getMessage()  { return message; }

  public int getLoadingTotal()  { return loadingTotal; }

  public int getLoadingProgress()  { return loadingProgress; }

////////////////////////////////////////////////////////////////
// Boot
////////////////////////////////////////////////////////////////

  void boot()
    throws Exception
  {
    InputStream ntokensIn = null;
    try
    {
      // Only the request matters here; the stream is closed unread. A FileNotFoundException is
      // logged and ignored, while any other IOException propagates out of boot.
      ntokensIn = fetch("/killntokens");
    }
    catch(FileNotFoundException e)
    {
      log("3.8U2- station detected, '/wb/killntokens' is not required or available.");
    }
    finally
    {
      if (ntokensIn != null) ntokensIn.close();
    }


    
    log("booting...");
    message("Initializing");

    // A loader already stored under this envId means an earlier boot for the same code base
    // completed in this JVM, so it is reused with no downloads and no policy check.
    bajaLoader = (ClassLoader)System.getProperties().get(envId);
    if (bajaLoader != null)
    {
      log("nre already booted - returning...");
      // nre already instantiated
      return;
    }

    // With limited-strength policy, this branch prepares the policy files and always ends with
    // loadFailed set, so the shell is never loaded on this pass.
    if (!hasUnrestrictedPolicyFiles())
    {
      /******************  Unlimited Strength policy files are not installed correctly */

      String userHome = System.getProperty("user.home");
      String javaHome = System.getProperty("java.home");
      //Prefer LOCALAPPDATA over user.home when it is set
      if (System.getenv("LOCALAPPDATA") != null) // then write to LOCALAPPDATA folder
      {
        userHome = System.getenv("LOCALAPPDATA");
      }

      // Make sure the wbapplet systems get their own directory
      bajaHome = new File(userHome +  File.separator + "niagara" + File.separator + "wbapplet" + File.separator + getHostNameKey());
      log("bajaHome="+bajaHome);

      //create the Cache folder
      bajaHome.mkdirs();
      
      // JCE files to extract from the host jar
	    ArrayList<PolicyFiles> filesToDownload = getPolicyFiles();		  
	    ArrayList<String> props = new ArrayList<String>();

      // Extract to the user home directory
      String javaSecurityFolder = javaHome +  File.separator + "lib" + File.separator + "security"  + File.separator;
      String bajaJCEsFolder = bajaHome +  File.separator + "JCEs"  + File.separator;

      /*  Create the JCEs folder if it doesn't exist */
      File bajaJCEsDir = new File(bajaJCEsFolder);
      bajaJCEsDir.mkdirs();
      bajaJCEsDir = null;

      /* Copy the JCE files */
      for(int i = 0; i < filesToDownload.size() ; i++)
      {
        // Each policy jar is copied from the classpath into the JCEs folder, and its full path is
        // kept in props for the Unix copy script.
        extract(filesToDownload.get(i).source, new File(bajaJCEsFolder, filesToDownload.get(i).destination),  filesToDownload.get(i).message + "...");
        props.add(bajaJCEsFolder + filesToDownload.get(i).destination);
      }

      //*************************************************** Windows file copy and dialogs
      if(isWindows())
      {
        /* Create config file with source and destination folder */
        String path = bajaHome + File.separator + "jce.properties";
        try
        {
          PrintWriter writer = new PrintWriter(path);
          writer.println("#" + new Date().toString());
          writer.println("src=" + bajaJCEsFolder);
          writer.println("dest=" + javaSecurityFolder);
          writer.close();
        }
        catch(Exception e)
        {
          e.printStackTrace();
          message("Unlimited strength policy files are not installed. To install, reload browser and click install.");
          loadFailed = true;
          return;
        }

        /* Extract the exe file */
        ArrayList<PolicyFiles> testFilesToDownload = getTestPolicyFiles();    
        for(int i = 0; i < testFilesToDownload.size() ; i++)
        {  
          extract(testFilesToDownload.get(i).source, new File(bajaHome, testFilesToDownload.get(i).destination),  testFilesToDownload.get(i).message + "...");
        }

        Object[] options = {UNLIMITED_STRENGTH_INSTALL_OPTION, UNLIMITED_STRENGTH_CANCEL_OPTION};
        int result = showDialog(UNLIMITED_STRENGTH_TITLE, getPromptForJceFileInstall(javaSecurityFolder), options);
        // showDialog returns the chosen option index; 0 is Install, and closing the dialog returns
        // -1, which takes the cancel path.
        if(result == 0)
        {

          /* Run the JCE file copier */
          AccessController.doPrivileged(new PrivilegedAction<Boolean>()
          {                          
            public Boolean run()
            {
              try
              {        			  
                File ff = new File(RemoteWbBootEnvAx.this.bajaHome, "jceFileCopier.exe");
                Process p = Runtime.getRuntime().exec("cmd /C \"" + ff.getCanonicalPath() + "\"" , null, RemoteWbBootEnvAx.this.bajaHome);

                p.waitFor();
              }
              catch(Exception e)
              {
                e.printStackTrace();                        
              }
              return true;   
            }
          }
          );
          // The host is notified after the copier exits, whatever its exit status.
          host.onJceFilesConfigured();
        }
        else 
        {
          message(getCancelledJceFileInstallPrompt());
        }
      }
      else //*************************************************** Unix type systems
      {
        //For Mac, use the .command file extension
        String extn = ".sh";
        if(isMac())
        {
          extn = ".command";
        }

        /* Create copy file */
        File policyBatchFile = new File(bajaHome, "PolicyCopier" + extn);            
        // createNewFile does nothing when the file already exists; the PrintWriter then truncates
        // it, so the script holds only this run's lines.
        policyBatchFile.createNewFile();
        PrintWriter writer = new PrintWriter(policyBatchFile);

        /* Line looks like: cp -f "<JCEs folder>/local_policy.jar" "<java.home>/lib/security/"  */
        String command = "cp -f \"";
        if(isMac())
        {
          command = "cp -f \"";
        }

        for(int i = 0; i < props.size(); i++)
        {
          // Writes one cp -f line per extracted jar, with both paths quoted so spaces in folder
          // names survive.
          writer.println(command + props.get(i) + "\" \"" + javaSecurityFolder + "\"" );
        }                
        writer.close();

        Object[] options = {UNLIMITED_STRENGTH_RELOAD_OPTION, UNLIMITED_STRENGTH_CANCEL_OPTION};
        int result = showDialog(UNLIMITED_STRENGTH_TITLE, getPromptForJceFileCopy(javaSecurityFolder, policyBatchFile.getCanonicalPath()), options);


        // Index 0 is the Reload option here; any other result, including closing the dialog, shows
        // the cancelled message.
        if(result == 0)
        {
          // User clicked reload
          host.onJceFilesConfigured();
        }
        else 
        {
          message(getCancelledJceFileInstallPrompt());
        }
      } //******************************************************** END of UNIX
      loadFailed = true;
      return;
    }
    /******************  Unlimited Strength policy files are installed correctly */
    
    // Make sure the wbapplet systems get their own directory
    String userHome = System.getProperty("user.home");
    // Policy check passed: the cache root always uses user.home, with modules stored under its
    // modules folder.
    bajaHome = new File(userHome +  File.separator + "niagara" + File.separator + "wbapplet" + File.separator + getHostNameKey());
    log("bajaHome="+bajaHome);
    moduleCache = new File(bajaHome, "modules");
    moduleCache.mkdirs();



    InputStream cacheIn = null;
    try
    {
      // The caching-info fetch is not caught, so a failure here ends boot with an exception. Type
      // "user" adds a .sharedModuleCache folder in the parent directory, which is shared by every
      // host key.
      cacheIn = fetch("/modulecachinginfo");
      Properties moduleCachingInfo = new Properties();
      moduleCachingInfo.load(cacheIn);
      String moduleCacheType = moduleCachingInfo.getProperty("moduleCachingType");
      if( "user".equals(moduleCacheType)) //$NON-NLS-1$
      {
        sharedModuleCache = new File(bajaHome.getParentFile(), "." + "sharedModuleCache"); // in the parent folder so the cache is shared across hosts
        if( (!sharedModuleCache.exists()) && (!sharedModuleCache.mkdirs()) )
        {
          message("Boot failed: Could not make modules directory"); //$NON-NLS-1$
          loadFailed = true;
          return;
        }
      }
    }
    finally
    {
      if (cacheIn != null) cacheIn.close();
    }
    
    libCache = new File(bajaHome, "lib");
    libCache.mkdirs();

    message("Loading module list");
    // Each module list entry maps a module name to "version;buildTime"; findModule parses the same
    // values.
    InputStream in = fetch("/modulelist");
    this.moduleList = new Properties();
    try
    {
      moduleList.load(in);
    }
    finally
    {
      in.close();
    }
    log("module list loaded (" + moduleList.size() + ")");
    // Progress total starts at the module count, and the ext and lexicon counts are added to it
    // later.
    loadingTotal = moduleList.size();

    // look for previous jvm appletviewer that has the same module list
    // if we find one, then just start playing games with that one
    log("Comparing module list to loaded NREs...");  
    String envIdList = System.getProperty("envId.list");
    StringBuffer sb = null;
    // Builds "name;version" tokens joined by "|", for example baja=4.1;123 becomes "baja;4.1". The
    // order follows Properties hashing, which is why findMatchingModuleList compares the tokens as
    // a set.
    for(Enumeration<?> e=moduleList.propertyNames(); e.hasMoreElements();)
    {
      String moduleName = (String)e.nextElement();
      if (moduleName == null)  continue;

      // parse version
      String info = (String)moduleList.get(moduleName);
      String version = "null";
      if (info != null)
      {
        // Each value must contain ';'; without it, indexOf returns -1 and substring throws, ending
        // boot.
        int semi = info.indexOf(';');  
        version = info.substring(0, semi);
      }
      if(sb == null)
      {
        sb = new StringBuffer();
        sb.append(moduleName + ";" + version);
      }
      else sb.append("|" + moduleName + ";" + version);
    }
    String myModules = sb != null ? sb.toString() : "null";

    // The first env in this JVM only registers its module string; later envs first look for an
    // earlier env whose modules cover theirs.
    if (envIdList == null)
    {
      System.getProperties().put(envId + ".modules", myModules);
      System.getProperties().put("envId.list", envId);
    }  
    else
    {
      String matchingEnvId = findMatchingModuleList(envIdList, myModules);

      // This env is registered whether or not a match is found, so later envs can match against it
      // too.
      System.getProperties().put(envId + ".modules", myModules);
      System.getProperties().setProperty("envId.list", envIdList + "|" + envId);
      if (matchingEnvId != null)
      {
        // A matching env may have registered modules but no loader if its boot stopped before the
        // loader was created; then this env boots its own.
        ClassLoader matchingBajaLoader = (ClassLoader)System.getProperties().get(matchingEnvId);
        if (matchingBajaLoader != null)
        {
          this.bajaLoader = matchingBajaLoader;
          System.getProperties().put(envId, bajaLoader);
          log("    Found match.  Using previously loaded NRE for " + matchingEnvId + ".");
          return;
        }
      }
    }
    log("    No match found.  Continuing boot process...");

    ArrayList<URL> list = new ArrayList<URL>();

    // Ext jars are optional: any failure, including a null from findExtJar for an unknown name, is
    // printed and boot continues with the jars collected so far.
    try
    {
      message("Loading ext list.");
      in = fetch("/extlist");
      this.extList = new Properties();
      extList.load(in);
      in.close();
      log("ext list loaded (" + extList.size() + ")");
      loadingTotal += extList.size();

      //load all the ext jar files
      for( Enumeration<Object> exts = extList.keys(); exts.hasMoreElements();)
      {
        String name = (String)exts.nextElement();
        URL url = findExtJar(name).toURI().toURL();
        list.add(url);
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();//failure to load, fall through
    }

    list.add(findModule("baja").toURI().toURL());
    // The baja module comes last in the URL list. The loader is published under envId before Nre
    // boots, so later envs can reuse it even while this boot is still running.
    bajaLoader = new BajaClassLoader(list.toArray(new URL[]{}));
    System.getProperties().put(envId, bajaLoader);

    message("Booting");
    Class<?> cls = bajaLoader.loadClass("com.tridium.sys.Nre");
    
    // When a locale is given, it is set before boot, and every lexicon module is fetched through
    // findModule only to fill the disk cache and advance progress; the returned files are not used
    // here.
    String locale = this.host.getParameter("locale");
    if(locale != null)
    {
      Method m = cls.getMethod("setDefaultLocale", new Class[] { String.class } );
      m.invoke(null, new Object[]{ locale } );
      log("default locale = "+locale);
    
      //lookup all the lexicon modules while displaying progress
      message("Loading lexicon list");
      InputStream lexIn = fetch("/lexiconmodulelist?locale=" + locale);
      Properties lexiconList = new Properties();
      lexiconList.load(lexIn);
      lexIn.close();
      log("lexicon list loaded (" + lexiconList.size() + ")");
      loadingTotal += lexiconList.size();

      //find modules for all the lexicons
      for( Enumeration<Object> keys = lexiconList.keys(); keys.hasMoreElements();)
      {
        findModule(keys.nextElement().toString());
      }
    }

    // Nre.boot takes this env as its BootEnv; BajaClassLoader maps BootEnv to this loader's own
    // class, so the parameter type matches.
    Method m = cls.getMethod("boot", new Class[] { BootEnv.class } );
    m.invoke(null, new Object[] { this } );
    log("booted");
  }

  /**
   * Joins the intro, the install text, the security folder and a closing text that depends on
   * applet versus launched application; EXE2 ends with an open quote that the closing text closes.
   */
  private String getPromptForJceFileInstall(String javaSecurityFolder)
  {
    return UNLIMITED_STRENGTH_MESSAGE_EXE1 +
        UNLIMITED_STRENGTH_MESSAGE_EXE2 +
        javaSecurityFolder +
        (host.isApplet()?UNLIMITED_STRENGTH_MESSAGE_EXE3_APPLET:UNLIMITED_STRENGTH_MESSAGE_EXE3_WEBSTART);
  }

  /**
   * Same layout as the install prompt, but the script path is placed between MESSAGE1 and
   * MESSAGE2.
   */
  private String getPromptForJceFileCopy(String javaSecurityFolder, String policyBatchFile)
  {
    return UNLIMITED_STRENGTH_MESSAGE1 +
        policyBatchFile + 
        UNLIMITED_STRENGTH_MESSAGE2 +
        javaSecurityFolder +
        (host.isApplet()?UNLIMITED_STRENGTH_MESSAGE3_APPLET:UNLIMITED_STRENGTH_MESSAGE3_WEBSTART);
  }

  /**
   * Chooses one of four texts, by applet versus application and Windows versus other systems.
   */
  private String getCancelledJceFileInstallPrompt() 
  {
    if(host.isApplet())
    {
      if(isWindows())
      {
        return "Unlimited strength policy files are not installed. To install, reload browser and click install.";
      }
      else
      {
        return "Unlimited strength policy files are not installed. To install, refresh browser and follow instructions.";
      }
    }
    else
    {
      if(isWindows())
      {
        return "Unlimited strength policy files are not installed. To install, restart the application and click install.";
      }
      else
      {
        return "Unlimited strength policy files are not installed. To install, restart the application and follow instructions.";
      }
    }
  }

  /**
   * The HTML body is shown in a JEditorPane whose background comes from a fresh JOptionPane. A
   * style rule copies the pane's default font family and size, so the HTML uses the system UI
   * font.
   */
  int showDialog(String title, String message, Object[] options)
  {
    JEditorPane editorPane = new JEditorPane();
    editorPane.setContentType("text/html");
    editorPane.setText(message);
    editorPane.setBackground(new javax.swing.JOptionPane().getBackground());  // Set the background to a standard gray color 
    Font font = editorPane.getFont(); // Returns the font used on the current system
    String bodyRule = "body { font-family: " + font.getFamily() + "; " + "font-size: " + font.getSize() + "pt; }";
    ((HTMLDocument)editorPane.getDocument()).getStyleSheet().addRule(bodyRule);

    /* Open a popup to user, explaining all this */
    return JOptionPane.showOptionDialog(host.getRootComponent(),
        editorPane,
        title,
        JOptionPane.YES_NO_OPTION,
        JOptionPane.ERROR_MESSAGE, 
        null, options, options[0]); 
  }

  /**
   * Returns the first URL on this class's loader containing "wbapplet" and ending in ".jar", or
   * null. The cast requires a URLClassLoader, otherwise it throws ClassCastException.
   */
  public URL getHostJarURL()
  {
    URL[] uris = ((URLClassLoader)getClass().getClassLoader()).getURLs();
    URL wbapplet = null;
    for(int i = 0; i < uris.length; i++)
    {
      if(uris[i].toString().contains("wbapplet") && uris[i].toString().endsWith(".jar"))//$NON-NLS-1$ //$NON-NLS-2$
      {
        wbapplet = uris[i];
        break;
      }
    }
    return wbapplet;
  }

  private ArrayList<PolicyFiles> getPolicyFiles() throws IOException
  {
    String version = System.getProperty("java.version").split("\\.")[1];	  
    ArrayList<PolicyFiles> filesToDownload = new ArrayList<PolicyFiles>(3); /* Make the default size 3 */

    String searchTerm = "jce/JCE" + version;

    final URL hostJarUrl = getHostJarURL();
    if (hostJarUrl != null)
    {
      InputStream inp = null;
      try
      {
        log("read("+hostJarUrl+")");
        URLConnection conn = hostJarUrl.openConnection();
        // The host's niagara_session parameter is sent as a cookie when the host jar is requested.
        conn.setRequestProperty("Cookie", "niagara_session="+host.getParameter("niagara_session"));
        inp = conn.getInputStream();
        ZipInputStream zip = new ZipInputStream(inp);
        ZipEntry entry = null;
        // Streams the whole jar; each matching entry becomes a PolicyFiles whose destination is
        // the last path segment, for example jce/JCE8/local_policy.jar gives local_policy.jar.
        while ((entry = zip.getNextEntry()) != null)
        {	        
          if (entry.getName().startsWith(searchTerm))//$NON-NLS-1$          
          {
            System.out.println(entry.getName());
            String[] splitArray = entry.getName().split("/");
            String fileName = splitArray[splitArray.length-1];

            PolicyFiles policy = new PolicyFiles();
            policy.source = entry.getName();
            policy.destination = fileName;
            policy.message = fileName;

            filesToDownload.add(policy);
          }	        	        	       	        
        }
      }
      catch (Exception e) { throw e; }
      finally
      {
        if (inp != null) try { inp.close(); } catch (IOException e) {}
      }
    }

    return filesToDownload;
  }

  /**
   * Same jar scan as getPolicyFiles, but it keeps only entries starting with
   * jce/jceFileCopier.exe.
   */
  private ArrayList<PolicyFiles> getTestPolicyFiles() throws IOException
  {		 	  
    ArrayList<PolicyFiles> filesToDownload = new ArrayList<PolicyFiles>(3); /* Make the default size 3 */

    final URL hostJarUrl = getHostJarURL();
    if (hostJarUrl != null)
    {
      InputStream inp = null;
      try
      {
        log("read("+hostJarUrl+")");
        URLConnection conn = hostJarUrl.openConnection();
        conn.setRequestProperty("Cookie", "niagara_session="+host.getParameter("niagara_session"));
        inp = conn.getInputStream();
        ZipInputStream zip = new ZipInputStream(inp);
        ZipEntry entry = null;
        while ((entry = zip.getNextEntry()) != null)
        {	        
          if (entry.getName().startsWith("jce/jceFileCopier.exe"))//$NON-NLS-1$          
          {
            System.out.println(entry.getName());
            String[] splitArray = entry.getName().split("/");
            String fileName = splitArray[splitArray.length-1];

            PolicyFiles policy = new PolicyFiles();
            policy.source = entry.getName();
            policy.destination = fileName;
            policy.message = fileName;

            filesToDownload.add(policy);
          }

        }
      }
      catch (Exception e) { throw e; }
      finally
      {
        if (inp != null) try { inp.close(); } catch (IOException e) {}
      }
    }

    return filesToDownload;
  }

  /**
   * Returns the first env in envIdList whose stored module string contains every token of
   * myModules, or null. Extra modules in the other env do not block a match: "a;1|b;2" matches
   * "b;2|a;1|c;3" but not "a;1|b;3".
   */
  private String findMatchingModuleList(String envIdList, String myModules)
  {
    StringTokenizer myToken = new StringTokenizer(myModules, "|");
    String[] myModulesArray = new String[myToken.countTokens()];
    for(int i = 0; i < myModulesArray.length; i++)  myModulesArray[i] = myToken.nextToken();

    StringTokenizer envToken = new StringTokenizer(envIdList, "|");
    nextEnv: while(envToken.hasMoreTokens())
    {
      String currentEnvId = envToken.nextToken();
      if(currentEnvId == null) continue;

      String currentModules = System.getProperty(currentEnvId + ".modules");
      if(currentModules == null) continue;

      StringTokenizer cToken = new StringTokenizer(currentModules, "|");
      String currentModulesArray[] = new String[cToken.countTokens()];
      for(int i = 0; i < currentModulesArray.length; i++)  currentModulesArray[i] = cToken.nextToken();

      for(int i = 0; i < myModulesArray.length; i++)
      {
        if( myModulesArray[i] == null )	continue;

        boolean foundMatch = false;
        for(int j = 0; j < currentModulesArray.length; j++)
        {
          if(currentModulesArray[j] == null ) continue;
          if(myModulesArray[i].equals(currentModulesArray[j]))
          {
            foundMatch = true;
            break;
          }
        }
        // The first token of ours missing from this env skips to the next env id in the list.
        if(!foundMatch) continue nextEnv;    		  
      }
      return currentEnvId;
    }
    return null;
  }

  // Unlimited strength policy files allow AES keys longer than 128 bits
  private boolean hasUnrestrictedPolicyFiles()
  {
    try
    {
      // Under the limited policy this is 128, and under the unlimited policy it is larger; a
      // missing AES algorithm is treated as limited.
      final int maxKeyLen = Cipher.getMaxAllowedKeyLength("AES");

      if (maxKeyLen > 128)
      {
        return true;
      }
      else
      {
        return false;
      }
    } catch (NoSuchAlgorithmException e)
    {
      System.err.println("ERROR: Unable to assess unrestricted policy files");
      return false;
    }
  }

  /**
   * Holds one file to copy: source is the classpath resource name, destination the file name to
   * write, and message the progress label.
   */
  class PolicyFiles
  {
    public String source = "";
    public String destination = "";
    public String message = "";
  }

  // OS checks
  private static String OS = System.getProperty("os.name").toLowerCase(); 
  /* Dialog text */
  static final String UNLIMITED_STRENGTH_TITLE = "Unlimited Strength Policy Files Required";
  static final String UNLIMITED_STRENGTH_INSTALL_OPTION = "Install";
  static final String UNLIMITED_STRENGTH_CANCEL_OPTION = "Cancel";
  static final String UNLIMITED_STRENGTH_RELOAD_OPTION = "Reload";

  public static boolean isWindows()
  {
    return (OS.indexOf("win") >= 0);
  }

  public static boolean isMac()
  {
    return (OS.indexOf("mac") >= 0);
  }

  public static boolean isUnix()
  {
    return (OS.indexOf("nix") >= 0 || OS.indexOf("nux") >= 0 || OS.indexOf("aix") >= 0 );
  }

  public static boolean isSolaris()
  {
    return (OS.indexOf("sunos") >= 0);
  }

  /**
   * The loader grants AllPermission to every code source it defines. findClass runs only after the
   * parent loader fails, and it returns this loader's own BootEnv and Base64, so those types are
   * shared with the runtime.
   */
  class BajaClassLoader
    extends URLClassLoader
  {
    Permissions permissions = new Permissions();

    BajaClassLoader(URL[] bajaUrl)
    {
      super(bajaUrl);
      permissions.add(new AllPermission());
    }
    
    BajaClassLoader(URL bajaUrl)
    {
      super(new URL[] {bajaUrl});
      permissions.add(new AllPermission());
    }

    protected Class<?> findClass(String name) throws ClassNotFoundException
    {
      if (name.equals("com.tridium.sys.BootEnv")) return BootEnv.class;
      else if (name.equals("javax.baja.nre.util.Base64"))  return Base64.class;
      else return super.findClass(name);
    }

    protected PermissionCollection getPermissions(CodeSource codeSource)
    {
      return permissions;
    }
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public File getBajaHome()  { return bajaHome; }

  /**
   * The ext list maps a jar name to "targetDir;buildTime", and the jar is cached under
   * lib/targetDir/name. It returns null for an unknown name, and a missing ';' makes substring
   * throw.
   */
  public File findExtJar(String name)
    throws Exception
  {
    String info = (String)extList.get(name);
    if (info == null) return null;
    int semi = info.indexOf(';');
    String targetDir = info.substring(0, semi);
    long buildTime = Long.parseLong(info.substring(semi+1));
    // mask off bottom 16
    final long MASK = 0xffffffffffff0000L;

    File libExtCache = new File(libCache +  "/" + targetDir);
    libExtCache.mkdirs();

    // if in cache already
    File file = new File(libExtCache + "/" + name);
    // A cached jar is valid when its mtime and buildTime agree once the low 16 bits are masked
    // off, for example 0x10000 and 0x1FFFF compare equal, which tolerates file systems that round
    // mtimes.
    if (file.exists() && (file.lastModified() & MASK) == (buildTime & MASK))
    {
      log("cached ["+ file.getName() +"]");
      loadingProgress++;  // count a cache hit as progress
      repaintProgressComponent();
      return file;
    }

    // download it
    log("DOWNLOAD ["+ file.getName() +"]");
    download("/ext/" + name, file, "Downloading jar \"" + name + "\"");
    // The downloaded jar is stamped with buildTime so the check above matches it on the next boot.
    file.setLastModified(buildTime);
    loadingProgress++;
    repaintProgressComponent();
    return file;

  }

  /**
   * Find module.
   */
  public File findModule(String name)
    throws Exception
  {
    // The module file is name-version.jar, for example baja and 4.1 give baja-4.1.jar. A current
    // shared copy is used first, a stale shared copy switches to the host cache, and a copy
    // missing from the shared cache is downloaded into the shared cache.
    String info = (String)moduleList.get(name);
    if (info == null) return null;
    int semi = info.indexOf(';');
    String version = info.substring(0, semi);
    long buildTime = Long.parseLong(info.substring(semi+1));
    
    // mask off bottom 16
    final long MASK = 0xffffffffffff0000L;

    // if in cache already
    String moduleCacheType = "host"; //$NON-NLS-1$
    File file;
    if (sharedModuleCache != null)  // then try the shared File cache first
    {
      file = new File(sharedModuleCache, name + "-" + version + ".jar");
      if( (file.exists()) && ((file.lastModified() & MASK) == (buildTime & MASK)) ) // shared File cache is acceptable
      {
        moduleCacheType = "user"; //$NON-NLS-1$
      }
      else if( (file.exists()) && ((file.lastModified() & MASK) != (buildTime & MASK))) // the shared cache module is out of date, use host cache
      {
        log("user cache entry for [" + file.getName() + "] doesn't match. Trying host cache.");   //$NON-NLS-1$
        file = new File(moduleCache, name + "-" + version + ".jar"); //$NON-NLS-1$
      }
    }
    else  // no shared cache, use the host cache
    {
      file = new File(moduleCache, name + "-" + version + ".jar"); //$NON-NLS-1$
    }

    // A cache hit counts as progress but does not repaint the splash.
    if( (file.exists()) && ((file.lastModified() & MASK) == (buildTime & MASK)) ) // acceptable cache module
    {
      log("cached (" + moduleCacheType + ") [" + file.getName() + "]");
      loadingProgress++;  // count a cache hit as progress
      return file;
    }

    // download it            
    log("DOWNLOAD ["+ file.getName() +"]");
    download("/module?name=" + name, file, "Downloading module \"" + name + "\"");
    file.setLastModified(buildTime);
    if( moduleCacheType.equals("user")) // protect the shared cache files //$NON-NLS-1$
    {
      file.setReadOnly();
    }
    loadingProgress++;
    repaintProgressComponent();
    return file;
  }

  /**
   * Return the timezones diff loadable jar file.
   */
  public synchronized File findTimeZoneDatabase()
    throws Exception
  {
    // Synchronized and computed once per env. The first line of /tzVersion names the jar; an
    // existing timezones-version.jar is reused without any time check, and dispose clears the
    // stored file.
    if (timeZones == null)
    {
      // load the version
      InputStream in = fetch("/tzVersion");
      BufferedReader reader = new BufferedReader(new InputStreamReader(in));
      String version = reader.readLine();
      reader.close();
      in.close();
      
      // if matches cached version, reuse
      File file = new File(libCache, "timezones-" + version + ".jar");
      if (file.exists())
      {
        log("cached ["+ file.getName() +"]");
      }
      else
      {
        download("/tz", file, "Downloading time zones database");
      }
      
      timeZones = file;
    }
    return timeZones;
  }

  public boolean isRemote()  { return true; }

  public InputStream read(String path)
    throws Exception
  {
    // Only absolute paths are accepted; the resource is fetched from /wb/readzip plus the path and
    // decompressed as gzip.
    if (!path.startsWith("/")) throw new IllegalArgumentException();
    return new GZIPInputStream(fetch("/readzip" + path));
  }

////////////////////////////////////////////////////////////////
// Shell
////////////////////////////////////////////////////////////////

  private Object loadShell(String shellType, ShellPanel panel)
    throws Exception
  {
    // Resolves the shell type name through Sys in the runtime loader. The panel instantiates that
    // class, and widgetSupport(null) returns the AWT component that is mounted with it.
    Class<?> sysClass = bajaLoader.loadClass("javax.baja.sys.Sys");
    Method getType = sysClass.getMethod("getType", new Class[] {String.class});
    Object type = getType.invoke(null, new Object[] {shellType});

    Class<?>  cls   = (Class)invoke(type, "getTypeClass");
    Object shell = panel.createShell(cls);
    Component peer = (Component)invoke(shell, "widgetSupport", new Class[] { Object.class}, new Object[] {null});
    panel.mountShellPeer(shell, peer);

    // mark progress complete
    loadingProgress = loadingTotal;
    repaintProgressComponent();

    // flag as loaded
    loaded = true;
    log("loaded shell");
    return shell;  
  }

  public void message(String msg)
  {
    // The splash reads the message through getMessage, so it is stored before the repaint.
    this.message = msg;
    repaintProgressComponent();
  }

////////////////////////////////////////////////////////////////
// Reflection Utils
////////////////////////////////////////////////////////////////

  /**
   * Call a method via reflection with no arguments.
   */
  public Object invoke(Object target, String method)
    throws Exception
  {
    return invoke(target, method, new Class[0], new Object[0]);
  }

  /**
   * Call a method via reflection.
   */
  public Object invoke(Object target, String method, Class<?>[] params, Object[] args)
    throws Exception
  {
    // getMethod finds only public methods, inherited ones included, and needs the exact parameter
    // types.
    return target.getClass().getMethod(method, params).invoke(target, args);

  }  

////////////////////////////////////////////////////////////////
// Network
////////////////////////////////////////////////////////////////

  InputStream fetch(String name)
    throws IOException
  {
    URL codeBase = host.getCodeBase();
    // Builds the URL from the code base plus the tunnel prefix plus "/wb" plus name, so
    // "/modulelist" resolves to tunnelPrefix/wb/modulelist.
    URL url = new URL(codeBase, AxWebLauncherUtil.parseTunnelPath(codeBase) + "/wb" + name);
    log("read("+url+")");
    URLConnection conn = url.openConnection();
    try
    {
      return conn.getInputStream(); 
    }
    catch (IOException e)
    {
      // The connection's error stream is handed to readErrorStream before the original exception
      // is rethrown.
      readErrorStream(conn);
      throw e;
    }
  }

  /**
   * Reads from this class's own classpath, not from the station; message and status show the
   * opening and completion steps.
   */
  void extract(String name, File dest, String msg)
    throws Exception
  {
    message(msg + " (opening)");
    showStatus(msg+ " (opening)");
    WbAppletUtil.download(getStreamByName(name), name, dest, msg);
    message(msg + " (complete)");
    showStatus("");
  }

  private InputStream getStreamByName(String name)
  {
    // The resource is looked up by plain name and then with a leading "/"; the result is null when
    // neither name exists.
    InputStream in = this.getClass().getClassLoader().getResourceAsStream(name);
    if(in == null)
    {
      in = this.getClass().getClassLoader().getResourceAsStream("/" + name);
    }
    return in;
  }
  
  /**
   * Same flow as extract, but the source is a station fetch, so HTTP errors surface as
   * IOException.
   */
  void download(String name, File dest, String msg)
    throws Exception
  {
    message(msg + " (opening)");
    showStatus(msg + " (opening)");
    WbAppletUtil.download(fetch(name), name, dest, msg);
    message(msg + " (complete)");
    showStatus("");
  }

  public void showStatus(String m)
  {
    this.host.showStatus(m);
  }

  URL toUrl(String url)
  {
    try
    {
      URL docBase = host.getDocumentBase();
      // Only paths starting with "/" get the tunnel prefix of the document base; relative and
      // absolute URLs resolve unchanged, and any failure becomes an unchecked RuntimeException.
      url = url.startsWith("/") ? AxWebLauncherUtil.parseTunnelPath(docBase) + url : url;
      return new URL(docBase, url); 
    }
    catch (Exception e) { throw new RuntimeException(e.toString()); }
  }

////////////////////////////////////////////////////////////////
// Logging
////////////////////////////////////////////////////////////////

  public void log(String msg) { host.log(msg, null); }

  public void log(String msg, Throwable e)
  {
    host.log(msg, e);
  }

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  //Key could be the Hostname or IP address   exa. station.example or 203.0.113.78
  private String getHostNameKey()
  {
    return calcHostNameKey( host.getCodeBase()  );
  }
  
  static final String calcHostNameKey( URL codebase )
  {
    String host = codebase.getHost();
    // The port is appended only when the URL states one, so an implicit default port leaves just
    // the host.
    if( codebase.getPort() != -1 )  // put the port in for AX
    {
      host += "_" + codebase.getPort(); //$NON-NLS-1$
    }
    // Each run of characters outside letters, digits, dot, underscore and hyphen becomes one "_",
    // for example host station.example with port 8443 gives station.example_8443.
    return host.replaceAll("[^A-Za-z0-9._-]+", "_");  // sanitize the host name
  }


  private void repaintProgressComponent()
  {
    // Repaints happen only while createShellSync holds a splash, so progress updates outside a
    // boot are silent.
    if (splash != null) splash.repaint();  
  }
  
  /**
   * The install prompt pieces are joined by getPromptForJceFileInstall; EXE1 and EXE2 open the
   * html and font tags, and the EXE3 texts close them.
   */
  final String UNLIMITED_STRENGTH_MESSAGE_EXE1 = "<html><body><font>"
      +"For better security, Contoso uses higher strength encryption. It appears that you do not have the unlimited strength policy files installed<br>"
      +"in your Java VM. <span style=\"text-decoration: underline; font-weight: bold;\">This will prevent the software from loading correctly</span>.<br><br>"
      +"To enable this feature, click Install.";

  final String UNLIMITED_STRENGTH_MESSAGE_EXE2 = "<br><br>This will install Oracle's Java Cryptography Extension (JCE) Unlimited Strength Jurisdiction Policy Files in your Java Runtime Environment at:<br> \"file://";
  final String UNLIMITED_STRENGTH_MESSAGE_EXE3_APPLET = "\"<br><br>Once the file is run and policy files are installed, please <u>restart</u> the browser for the changes to take effect.<br></font></body></html>";
  final String UNLIMITED_STRENGTH_MESSAGE_EXE3_WEBSTART = "\"<br><br>Once the file is run and policy files are installed, you will be prompted to restart the application.<br></font></body></html>";


  /**
   * The script prompt pieces are joined by getPromptForJceFileCopy, which puts the script path
   * inside MESSAGE1's open quote.
   */
  final String UNLIMITED_STRENGTH_MESSAGE1 = "<html><body><font>"
      +"For better security, Contoso uses higher strength encryption. It appears that you do not have the unlimited strength policy files installed<br>"
      +"in your Java VM. <span style=\"text-decoration: underline; font-weight: bold;\">This will prevent the software from loading correctly</span>.<br><br>"
      +"To enable this feature, run the file at location: \"";

  final String UNLIMITED_STRENGTH_MESSAGE2 = "\"<br><br>This will install Oracle's Java Cryptography Extension (JCE) Unlimited Strength Jurisdiction Policy Files in your Java Runtime Environment at:<br> \"file://";
  final String UNLIMITED_STRENGTH_MESSAGE3_APPLET = "\"<br><br>Once the file is run and policy files are installed, click Reload.<br></font></body></html>";
  final String UNLIMITED_STRENGTH_MESSAGE3_WEBSTART = "\"<br><br>Once the file is run and policy files are installed, you will be prompted to restart the application.<br></font></body></html>";

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  static final Object SYNC_OBJ = new Object(); // for sync; across remote user envs

  RemoteWbBootHost host;
  Image logo;
  Image poweredBy;
  /**
   * Set only by the policy and shared-cache failure paths, and checked by createShellSync before
   * loading the shell.
   */
  boolean loadFailed = false;
  String message;
  String envId;
  File bajaHome;
  File timeZones = null;
  File moduleCache;
  File sharedModuleCache = null;
  File libCache;
  File securityCache;
  /**
   * Either a new BajaClassLoader or one reused from System properties; the same object stays
   * published under envId.
   */
  ClassLoader bajaLoader;
  Properties moduleList;
  Properties extList;
  Component splash;
  boolean loaded;
  /**
   * Progress counters: the total is the number of modules, ext jars and lexicons, and the progress
   * count grows by one per cache hit or download.
   */
  int loadingTotal = 0;
  int loadingProgress = 0;
  
  
}
