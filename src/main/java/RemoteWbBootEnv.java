/*
 * Boots a runtime inside a host (applet or web-start launcher) by pulling its modules, policy
 * files and defaults from the server behind the host's code base, then builds a shell on a panel.
 * createShellSync holds a class-wide lock while it runs boot(), which fills the module list and
 * support files and hands this object to Nre.boot as its BootEnv. It then may carry TLS exemptions
 * over for the web and fox ports, replaces the user trust store with the default socket factory's
 * trusted certificates, and builds the shell unless boot flagged a failure. Module jars are
 * resolved lazily through fileForSpec, which reuses a cached jar whose timestamp matches the list
 * entry and otherwise downloads it through a temp file. Every server request goes through fetch,
 * which prefixes "/wb", attaches a JSESSIONID cookie and turns login redirects into IOExceptions.
 * The message and progress counters feed the splash component through the ProgressManager getters.
 */
import com.tridium.crypto.core.cert.NHostExemption;
import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.ICoreExemptionStore;
import com.tridium.crypto.core.io.ICoreTrustStore;
import com.tridium.crypto.core.io.TrustManagerBuilder;
import com.tridium.nre.platform.OperatingSystemEnum;
import com.tridium.nre.security.SecurityInitializer;
import com.tridium.sys.BootEnv;
import com.tridium.sys.Nre;
import com.tridium.webstart.util.WbAppletUtil;

import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.baja.nre.util.FileUtil;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Version;
import javax.crypto.Cipher;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.text.html.HTMLDocument;

public class RemoteWbBootEnv implements BootEnv, ProgressIndicator.ProgressManager
{
  /**
   * Title and option labels for the policy-file dialog; showDialog returns the index of the chosen
   * label in its options array, or JOptionPane.CLOSED_OPTION (-1) if the dialog is closed.
   */
  static final String UNLIMITED_STRENGTH_TITLE = "Unlimited Strength Policy Files Required";
  static final String UNLIMITED_STRENGTH_INSTALL_OPTION = "Install";
  static final String UNLIMITED_STRENGTH_CANCEL_OPTION = "Cancel";
  static final String UNLIMITED_STRENGTH_RELOAD_OPTION = "Reload";

  /**
   * The id wraps the code base URL in "wb(...)", so envs built for different code bases get
   * different ids.
   */
  public RemoteWbBootEnv(RemoteWbBootHost host)
  {
    this.host = host;
    this.envId = "wb(" + host.getCodeBase() + ")";
  }

  /**
   * Leaves host and envId null, so any method that reaches host fails until they are set.
   */
  protected RemoteWbBootEnv()
  {
  }
  
  public String getBootEnvId()
  {
    return envId;
  }
    
  public boolean isLoaded()
  {
    return loaded;
  }

  RemoteWbBootHost getHost()
  {
    return host;
  }

  /**
   * Only a valid JRE gets its images loaded. The MediaTracker wait blocks until the bundled image
   * is fully loaded, so the splash can paint it at once; an interrupt simply ends the wait. The
   * optional "logo" parameter is resolved against the document base by toUrl, which throws a
   * RuntimeException if the URL is malformed.
   */
  public void init()
  {
    validJRE = host.checkValidJRE();
    if (validJRE)
    {
      poweredBy = host.getImage(this.getClass().getResource("poweredByNiagara.png"));
      try
      {
        MediaTracker tracker = new MediaTracker(host.getRootComponent());
        tracker.addImage(poweredBy, 0);
        tracker.waitForID(0);
      }
      catch(InterruptedException e) {}

      String logoUrl = host.getParameter("logo");
      if (logoUrl != null) logo = host.getImage(toUrl(logoUrl));
    }
  }

  /**
   * The lock is a static object, so boots of different env instances never overlap while they
   * change process-wide state such as system properties and the security manager. The order is
   * boot, then the TLS fix-up, then the trust-store copy, and the shell is created only if boot
   * did not set loadFailed. Any throwable is logged rather than rethrown. For an
   * InvocationTargetException the wrapped cause is logged, and splash is cleared only on the
   * normal path.
   */
  public void createShellSync(ShellPanel panel, String shellType)
  {
    try
    {
      synchronized(SYNC_OBJ)
      {
        splash = panel.getProgressComponent();

        if (!WbWebStartApp.isWbLite()) System.setSecurityManager(null);
        boot();
        if (shouldFixTls()) {
          fixTls();
        }
        copyTrustStore();
        if (!isLoadFailed()) WbShellUtil.createShellSync(panel, shellType, host::log);

        splash = null;
      }
    }
    catch (InvocationTargetException ite)
    {
      log("Cannot start", ite.getTargetException());
    }
    catch(Throwable e)
    {
      log("Cannot start", e);
    }
  }

  /**
   * Returns true only when the running version lies strictly inside one of four open ranges.
   * Because both comparisons are strict, the bounds themselves return false: "4.7" and "4.7.111"
   * give false, while a version between them, such as 4.7.50, gives true.
   */
  private static boolean shouldFixTls() {
    Version version = Sys.getBajaVersion();
    if (version.compareTo(new Version("4.6")) > 0 && version.compareTo(new Version("4.7")) < 0) {
      return true;
    }
    if (version.compareTo(new Version("4.7")) > 0 && version.compareTo(new Version("4.7.111")) < 0) {
      return true;
    }
    if (version.compareTo(new Version("4.8")) > 0 && version.compareTo(new Version("4.8.1")) < 0) {
      return true;
    }
    if (version.compareTo(new Version("4.9")) > 0 && version.compareTo(new Version("4.9.1")) < 0) {
      return true;
    }
    return false;
  }

  /**
   * Runs only for an https document base. It first does the web port and then the fox port. For
   * each port it opens a TLS socket with the default factory, records the last certificate of the
   * peer chain as preferred for "host:port", then asks the factory by name for an approved
   * exemption certificate and saves it into the exemption store. Each step has its own catch, so
   * one failure is logged and the later steps still run.
   */
  private void fixTls() {
    // add exemption of preferred cert for web host
    URL docBase = host.getDocumentBase();
    if (!"https".equalsIgnoreCase(docBase.getProtocol())) {
      // exemptions only need to be transferred for https
      return;
    }

    // From here on the local `host` is the host name string, which shadows the RemoteWbBootHost
    // field of the same name.
    String host = docBase.getHost();
    int webPort = docBase.getPort();
    // URL.getPort returns -1 when the URL has no explicit port, so 443 is used; for example, a
    // document base with no port yields the key "name:443".
    webPort = webPort > 0 ? webPort : 443;
    final String webHost = host + ":" + webPort;

    SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    CoreCryptoManager manager =
      CoreCryptoManager.get(
        SecurityInitializer.getInstance().getSecurityInfoProvider());
    ICoreExemptionStore exemptionStore = manager.getExemptionStore();

    // make the last certificate of the peer chain the preferred one for this host
    try (SSLSocket webSocket = (SSLSocket) defaultFactory.createSocket(host, webPort))
    {
      Certificate[] chain = webSocket.getSession().getPeerCertificates();
      // Taking the last element means an empty chain throws ArrayIndexOutOfBoundsException, which
      // the catch below logs.
      X509Certificate lastInChain = (X509Certificate) chain[chain.length - 1];

      updatePreferredCertificate(webHost, lastInChain);
    }
    catch (Exception e)
    {
      log("failed to update preferred certificate for web port", e);
    }

    try
    {
      // The method is called by name through ReflectUtil, so the factory only needs a
      // getApprovedExemptionCert(String) method at run time. A failure is logged, and a null
      // result saves nothing.
      X509Certificate cert = (X509Certificate) ReflectUtil.invoke(defaultFactory, "getApprovedExemptionCert", new Class<?>[]{String.class}, new Object[]{webHost});
      if (cert != null)
      {
        NHostExemption exemption = NHostExemption.make(NX509Certificate.make(cert), webHost, true);
        exemptionStore.setExemption(exemption);
        exemptionStore.save();
        log("exemption transferred for web port");
      }
    }
    catch (Exception e)
    {
      log("failed to transfer exemption for web port", e);
    }

    // add exemption of preferred cert for fox host
    int foxPort = getFoxsPort();
    final String foxHost = host + ":" + foxPort;
    // A negative port is how getFoxsPort reports useFoxs=false; foxHost has already been built but
    // is not used on this path.
    if (foxPort < 0)
    {
      // foxs is disabled
      log("warning: using https with foxs disabled");

      return;
    }

    // make the last certificate of the peer chain the preferred one for this host
    try (SSLSocket foxSocket = (SSLSocket) defaultFactory.createSocket(host, foxPort))
    {
      Certificate[] chain = foxSocket.getSession().getPeerCertificates();
      X509Certificate lastInChain = (X509Certificate) chain[chain.length - 1];

      updatePreferredCertificate(foxHost, lastInChain);
    }
    catch (Exception e)
    {
      log("failed to update preferred certificate for fox port", e);
    }

    try
    {
      X509Certificate cert = (X509Certificate) ReflectUtil.invoke(defaultFactory, "getApprovedExemptionCert", new Class<?>[]{String.class}, new Object[]{foxHost});
      if (cert != null)
      {
        NHostExemption exemption = NHostExemption.make(NX509Certificate.make(cert), foxHost, true);
        exemptionStore.setExemption(exemption);
        exemptionStore.save();
        log("exemption transferred for fox port");
      }
    }
    catch (Exception e)
    {
      log("failed to transfer exemption for fox port", e);
    }
  }

  /**
   * The target is a declared static method of TrustManagerBuilder, so setAccessible is needed to
   * call it and the receiver passed to invoke is null. A missing method or an exception inside it
   * reaches the caller as the declared reflective exceptions.
   */
  private static void updatePreferredCertificate(String hostKey, X509Certificate certificate) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException
  {
    Method m = TrustManagerBuilder.class.getDeclaredMethod("updatePreferredCertificate", String.class, X509Certificate.class);
    m.setAccessible(true);
    m.invoke(null, hostKey, certificate);
  }

  /**
   * Reads the server's /wb/logon response, resolved against the document base, as a properties
   * file. foxPort defaults to 4911 and useFoxs to true. For example, "foxPort=5011" with
   * "useFoxs=false" gives -1. Any failure, including a non-numeric port, returns 4911. This
   * request uses openStream directly, so it carries no session cookie and gets no redirect check.
   */
  private int getFoxsPort()
  {
    try
    {
      URL docBase = host.getDocumentBase();
      URL url = new URL(docBase, "/wb/logon");
      try(InputStream in = url.openStream())
      {
        Properties props = new Properties();
        props.load(in);
        int foxPort = Integer.parseInt( props.getProperty("foxPort", "4911") );
        boolean useFoxs = Boolean.parseBoolean( props.getProperty("useFoxs", "true") );
        return useFoxs ? foxPort : -1;
      }
    }
    catch (Exception e)
    {
      log("failed to determine foxs port, defaulting to 4911");
      return 4911;
    }
  }

  /**
   * Replaces the whole user trust store. If getTrustedCerts fails, nothing is deleted; otherwise
   * every existing alias is removed, then each alias/cert pair is written and the store is saved.
   * Any throwable is logged and swallowed so shell creation goes on, and a failure after
   * deleteEntries skips save.
   */
  private void copyTrustStore()
  {
    // copy the trusted certificates into the user trust store
    SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    try
    {
      //noinspection unchecked
      Map<String, X509Certificate> trustedCerts = (Map<String, X509Certificate>) ReflectUtil.invoke(defaultFactory, "getTrustedCerts");

      CoreCryptoManager manager =
        CoreCryptoManager.get(
          SecurityInitializer.getInstance().getSecurityInfoProvider());
      ICoreTrustStore trustStore = manager.getUserTrustStore();

      //remove aliases
      Enumeration<String> aliasEnum = trustStore.aliases();
      List<String> aliasList = new ArrayList<>();
      while (aliasEnum.hasMoreElements()) aliasList.add(aliasEnum.nextElement());
      trustStore.deleteEntries(aliasList.toArray(new String[]{}));

      // store trusted certificates into the user trust store
      for (Map.Entry<String, X509Certificate> entry : trustedCerts.entrySet())
      {
        trustStore.setCertificateEntry(entry.getKey(), entry.getValue());
      }

      // save the changes
      trustStore.save();
    }
    catch (Throwable e)
    {
      log("failed to copy trust store", e);
    }
  }

  /**
   * The `host` parameter here is the ShellPanel, not the field. WbShellUtil runs createShellSync
   * in the given thread group, so the work is done under the same static lock.
   */
  public void createShellAsync(final ShellPanel host, final String shellType, ThreadGroup threadGroup)
  {
    WbShellUtil.createShellAsync(() -> createShellSync(host, shellType), threadGroup);
  }

  /**
   * Does nothing when init found the JRE invalid.
   */
  public void stopShell(final Object shell)
  {
    if (!validJRE) return;
    WbShellUtil.stopShell(shell, host::log);
  }

  /**
   * Clears only message, envId and timeZones; a later findTimeZoneDatabase call would fetch the
   * version again.
   */
  public void dispose()
  {
    log("destroying old boot env...");
    message = null;
    envId = null;
    timeZones = null;
  }

//////////////////////////////////////////////////////////////////////////
// Boot
//////////////////////////////////////////////////////////////////////////

  void boot() throws Exception
  {
    // touch the server to clear token cache
    touch("/killntokens");

    // init
    log("booting...");
    // Each message call updates the splash text and repaints it. The "/killntokens" touch before
    // it must succeed, since any exception from it ends boot before anything is written locally.
    message("Initializing");
    // niagaraHome comes from the code base, so each server gets its own local directory; a failure
    // to create its modules folder sets loadFailed, which stops createShellSync from building a
    // shell.
    niagaraHome = WbAppletUtil.getNiagaraUserHome(host.getCodeBase());
    log("niagaraHome=" + niagaraHome);
    moduleCache = new File(niagaraHome, "modules");
    if (!moduleCache.exists() && !moduleCache.mkdirs())
    {
      message("Boot failed: Could not make modules directory");
      loadFailed = true;
      return;
    }

    try(InputStream in = fetch("/modulecachinginfo"))
    {
      Properties moduleCachingInfo = new Properties();
      moduleCachingInfo.load(in);

      String moduleCacheType = moduleCachingInfo.getProperty("moduleCachingType");
      // Only the value "user" enables a second cache named .sharedModuleCache, beside niagaraHome,
      // which fileForSpec checks before the per-host one. Any other value leaves sharedModuleCache
      // null.
      if("user".equals(moduleCacheType))
      {
        sharedModuleCache = new File(niagaraHome.getParentFile(), ".sharedModuleCache");
        if(!sharedModuleCache.exists() && !sharedModuleCache.mkdirs())
        {
          message("Boot failed: Could not make modules directory");
          loadFailed = true;
          return;
        }
      }
    }

    // download module list
    message("Loading module list");
    Properties moduleListProps = new Properties();
    try (InputStream moduleListIn = fetch("/modulelist"))
    {
      moduleListProps.load(moduleListIn);
    }
    // The keys are module part names, and the TreeMap keeps them sorted. Entries whose value is
    // not exactly five ';'-separated fields are stored with a null spec. A non-numeric time or CRC
    // throws NumberFormatException out of boot.
    moduleList = new TreeMap<>();
    moduleListProps.entrySet().forEach(entry -> {
      moduleList.put((String)entry.getKey(), makeModuleSpec((String)entry.getKey(), (String)entry.getValue()));
    });
    log("module list loaded ("+moduleList.size()+")");
    // The progress bar's total starts at the module count and grows by the lexicon count, while
    // fileForSpec adds one to loadingProgress for each file it resolves.
    loadingTotal = moduleList.size();

    // download policy files
    downloadPolicy();

    message("Booting");

    // default locale
    String locale = host.getParameter("locale");
    // Only when the host passes a locale does boot fetch that locale's lexicon module list. It
    // then calls findModuleFiles for each key, which downloads or reuses every matching module
    // part before Nre.boot runs.
    if (locale != null)
    {
      Nre.setDefaultLocale(locale);
      log("default locale = " + locale);

      // lexicon list
      message("Loading lexicon list");
      Properties lexiconList = new Properties();
      try(InputStream lexiconIn = fetch("/lexiconmodulelist?locale=" + locale))
      {
        lexiconList.load(lexiconIn);
      }
      log("lexicon list loaded ("+lexiconList.size()+")");
      loadingTotal = loadingTotal + lexiconList.size();

      for(Object o : lexiconList.keySet())
        findModuleFiles(o.toString());
    }

    // download system.properties and the unit files into defaults
    downloadSystemProperties();

    // Add our local lib to java.library.path
    String libPath = getSysProp("java.library.path");
    // Appends the local "bin" directory, for example "/usr/lib" becomes "/usr/lib" + pathSeparator
    // + niagaraHome + "/bin".
    libPath+=File.pathSeparator + niagaraHome + File.separator + "bin";
    System.setProperty("java.library.path", libPath);

    try
    {
      // ClassLoader caches the library search path in the private static field sys_paths; nulling
      // it makes the next native library load read java.library.path again. On runtimes without
      // that field the exception is logged and boot continues.
      Field fieldSysPath = ClassLoader.class.getDeclaredField( "sys_paths" );
      fieldSysPath.setAccessible( true );
      fieldSysPath.set( null, null );
    }
    catch (Exception e)
    {
      log("Failed to set sys_paths (java.library.path)", e);
    }

    // These properties are set before Nre.boot(this) runs. niagara.home and niagara.user.home both
    // get the same path, since both getters return niagaraHome.
    System.setProperty("niagara.platform.provider", "com.tridium.nre.platform.NJavaPlatformProvider");
    System.setProperty("niagara.home", getNiagaraHome().getAbsolutePath());
    System.setProperty("niagara.user.home", getNiagaraUserHome().getAbsolutePath());

    Nre.boot(this);

    // In the lite launcher the extra properties and the policy are applied only after Nre.boot has
    // returned.
    if(WbWebStartApp.isWbLite())
    {
      overrideSystemProperties();
      WebLauncherPolicyUtil.initPolicy();
    }

    log("booted");
  }

  /// Sets the web launcher system properties, once per process
  private void overrideSystemProperties()
  {
    // The flag is static, so only the first env in the process sets these properties; boot calls
    // this while holding SYNC_OBJ. The jxbrowser enable pair is written only when
    // niagara.jxbrowser.disable is not already "true"; for example, a launch with it set to true
    // leaves the webLauncher enable flag unset.
    if(!checkedSystemProperties)
    {
      checkedSystemProperties = true;
      if(!Boolean.getBoolean("niagara.jxbrowser.disable"))
      {
        System.setProperty("niagara.jxbrowser.disable", "true");
        System.setProperty("niagara.webLauncher.jxbrowser.enable", "true");
      }

      System.setProperty("niagara.jxbrowser.chromium.version", "91.0.4472.114");
      System.setProperty("niagara.jxbrowser.version", "7.17");
      System.setProperty("niagara.bc.version", "1.68");
      System.setProperty("niagara.jetty.version", "9.4.40.v20210413");

      System.setProperty("niagara.webLauncher", "true");
      System.setProperty("niagara.webLauncher.host", host.getCodeBase().getHost());
    }
  }

  /**
   * The message is HTML shown in a JEditorPane. Its background is copied from a fresh JOptionPane,
   * and a CSS body rule copies the pane's own font family and size, so the text matches the
   * dialog. options[0] is the default choice, so an empty options array throws.
   */
  int showDialog(String title, String message, Object[] options)
  {
    JEditorPane editorPane = new JEditorPane();
    editorPane.setContentType("text/html");
    editorPane.setText(message);
    editorPane.setBackground((new JOptionPane()).getBackground());
    Font font = editorPane.getFont();
    String bodyRule = "body { font-family: " + font.getFamily() + "; " + "font-size: " + font.getSize() + "pt; }";
    ((HTMLDocument) editorPane.getDocument()).getStyleSheet().addRule(bodyRule);
    return JOptionPane.showOptionDialog(host.getRootComponent(), editorPane, title, JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]);
  }

  /**
   * Takes the second dot-separated part of java.version: "1.8.0_292" gives "8" and the search term
   * "jce/JCE8", while "11.0.2" gives "0". A version with no dot, such as "17", throws
   * ArrayIndexOutOfBoundsException before the try. Each non-directory jar entry under that prefix
   * becomes a PolicyFiles; for example, "jce/JCE8/local_policy.jar" gets destination and message
   * "local_policy.jar". Read errors are printed, and whatever was collected so far is returned.
   */
  private ArrayList<PolicyFiles> getPolicyFiles()
  {
    String version = getSysProp("java.version").split("\\.")[1];
    ArrayList<PolicyFiles> filesToDownload = new ArrayList<>(3);
    String searchTerm = "jce/JCE" + version;

    URL wbapplet = getHostJarURL();
    if (wbapplet==null) return filesToDownload;

    log("read("+wbapplet+")");
    try
    {
      URLConnection conn = wbapplet.openConnection();
      conn.setRequestProperty("Cookie", "niagara_session=" + host.getParameter("niagara_session"));
      try (InputStream inp = wbapplet.openStream()) {
        ZipInputStream zip = new ZipInputStream(inp);
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
          if (entry.getName().startsWith(searchTerm) && !entry.isDirectory()) {
            String[] splitArray = entry.getName().split("/");
            String fileName = splitArray[splitArray.length - 1];
            PolicyFiles policy = new PolicyFiles();
            policy.source = entry.getName();
            policy.destination = fileName;
            policy.message = fileName;
            filesToDownload.add(policy);
          }
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return filesToDownload;
  }

  /// Get the <code>wbapplet.jar</code> located in the hosting applet
  private URL getHostJarURL()
  {
    URL[] uris = ((URLClassLoader) this.getClass().getClassLoader()).getURLs();
    URL wbapplet = null;
    for (int i = 0; i < uris.length; i++)
    {
      if (uris[i].toString().contains("wbapplet") && uris[i].toString().endsWith(".jar"))
      {
        wbapplet = uris[i];
        break;
      }
    }
    return wbapplet;
  }

  /**
   * Restricted policy caps AES at 128 bits, so any larger maximum counts as unrestricted; if AES
   * is missing, an error is printed and false is returned.
   */
  private boolean hasUnrestrictedPolicyFiles()
  {
    try
    {
      return (Cipher.getMaxAllowedKeyLength("AES") > 128);
    }
    catch (NoSuchAlgorithmException e)
    {
      System.err.println("ERROR: Unable to assess unrestricted policy files");
    }
    return false;
  }

  /**
   * Holder for one policy jar entry: source is the full entry path inside the jar, and destination
   * and message hold its last path segment. All three fields default to empty strings.
   */
  class PolicyFiles
  {
    public String source = "";
    public String destination = "";
    public String message = "";
  }

  private String getPromptForJceFileInstall(String javaSecurityFolder)
  {
    return "<html><body><font>"
      + "For better security, Examplesoft uses higher strength encryption. It appears that you do not have the unlimited strength policy files installed<br>in your Java VM. <span style=\"text-decoration: underline; font-weight: bold;\">This will prevent the software from loading correctly</span>.<br><br>"
      + "To enable this feature, click Install.<br><br>"
      + "This will install Oracle's Java Cryptography Extension (JCE) Unlimited Strength Jurisdiction Policy Files in your Java Runtime Environment at:<br>"
      + " \"file://"
      + javaSecurityFolder
      + (
      host.isApplet()
        ?
        "\"<br><br>Once the file is run and policy files are installed, please <u>restart</u> the browser for the changes to take effect.<br>"
        :
        "\"<br><br>Once the file is run and policy files are installed, you will be prompted to restart the application.<br>"
    )
      + "</font></body></html>";

  }

  /**
   * Same layout as the install prompt, but the user is pointed at the batch file path, and applets
   * are told to click Reload instead of restarting.
   */
  private String getPromptForJceFileCopy(String javaSecurityFolder, String policyBatchFile)
  {
    return "<html><body><font>"
      + "For better security, Examplesoft uses higher strength encryption. It appears that you do not have the unlimited strength policy files installed<br>in your Java VM. <span style=\"text-decoration: underline; font-weight: bold;\">This will prevent the software from loading correctly</span>.<br><br>"
      + "To enable this feature, run the file at location: \""
      + policyBatchFile
      + "\"<br><br>"
      + "This will install Oracle's Java Cryptography Extension (JCE) Unlimited Strength Jurisdiction Policy Files in your Java Runtime Environment at:<br>"
      + " \"file://"
      + javaSecurityFolder
      + (
      host.isApplet()
        ?
        "\"<br><br>Once the file is run and policy files are installed, click Reload.<br>"
        :
        "\"<br><br>Once the file is run and policy files are installed, you will be prompted to restart the application.<br>"
    )
      + "</font></body></html>";
  }

  /**
   * Picks one of four texts from two checks: applet or not, and Windows or not. The Windows texts
   * say to click install; the others say to follow the instructions.
   */
  private String getCancelledJceFileInstallPrompt()
  {
    if (host.isApplet())
    {
      if (OperatingSystemEnum.isOS(OperatingSystemEnum.windows))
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
      if (OperatingSystemEnum.isOS(OperatingSystemEnum.windows))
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
   * Both homes return niagaraHome, so the defaults and security/policy files that boot writes sit
   * beside the module cache.
   */
  public File getNiagaraHome() { return niagaraHome; }

  public File getNiagaraUserHome() { return niagaraHome; }

  /**
   * Scans every spec, across all profiles, for the module name and resolves each one through
   * fileForSpec, which may download. The order follows the TreeMap's part-name order, and no match
   * yields an empty array.
   */
  public File[] findModuleFiles(String moduleName){

    List<ModuleSpec> specs = moduleList.values().stream().filter(spec -> spec.moduleName.equals(moduleName)).collect(Collectors.toList());
    File[] result = new File[specs.size()];
    for(int i=0; i<specs.size(); i++){
      result[i] = fileForSpec(specs.get(i));
    }
    return result;

  }

  /**
   * findAny returns an arbitrary match if several specs share the module and profile. No match
   * returns null without any download.
   */
  public File findModuleFile(String moduleName, String profileName)
  {
    Optional<ModuleSpec> maybeSpec =  moduleList.values().stream().filter(spec -> spec.moduleName.equals(moduleName) && spec.profile.equals(profileName)).findAny();
    return maybeSpec.isPresent() ? fileForSpec(maybeSpec.get()) : null;
  }

  /**
   * One module-list entry: the key becomes modulePartName, and the value
   * "moduleName;profile;version;buildTime;crc" fills the rest.
   */
  private static class ModuleSpec {
    String modulePartName;
    String moduleName;
    String profile;
    String version;
    long   buildTime;
    long   crc;
  }

  /**
   * For example, key "foo-rt" with value "foo;rt;1.0;1000;42" gives moduleName foo, profile rt,
   * version 1.0, buildTime 1000 and crc 42. A null value or a field count other than five returns
   * null.
   */
  private ModuleSpec makeModuleSpec(String modulePartName, String info)
  {
    if (info == null) return null;
    String[] infoParts = info.split(";");
    if (infoParts.length != 5) return null;

    ModuleSpec result = new ModuleSpec();
    result.modulePartName = modulePartName;
    result.moduleName     = infoParts[0];
    result.profile        = infoParts[1];
    result.version        = infoParts[2];
    result.buildTime      = Long.parseLong(infoParts[3]);
    result.crc            = Long.parseLong(infoParts[4]);

    return result;
  }

  /**
   * An unknown part name, or an entry that makeModuleSpec rejected, gives a null spec, which
   * fileForSpec turns into null.
   */
  public File findDependency(String modulePartName)
  {
    return fileForSpec(moduleList.get(modulePartName));
  }

  /**
   * Runs privileged so file and network access do not depend on the caller's permissions. MASK
   * clears the low 16 bits of both times, so timestamps differing by less than that count as
   * equal; 0x10000 and 0x1FFFF match. A file already in the shared cache is used only if its CRC
   * also matches. If it exists but does not match, the host cache path is tried instead. If it is
   * absent, the download goes into the shared directory.
   */
  public File fileForSpec(ModuleSpec spec)
  {
    return AccessController.doPrivileged((PrivilegedAction<File>)() -> {
      // ignore missing modules
      if (spec == null) return null;

      // check cache
      final long MASK = 0xffff_ffff_ffff_0000l;
      String moduleCacheType = "host";
      File file;
      if(sharedModuleCache != null)
      {
        file = new File(sharedModuleCache, spec.modulePartName + "-" + spec.version + ".jar");
        if (file.exists() && (file.lastModified() & MASK) == (spec.buildTime & MASK) && getCRC(file) == spec.crc){
          moduleCacheType = "user";
        }

        //Make sure we're not about to use CRC stale cache
        else if(file.exists())
        {
          log("user cache entry for ["+file.getName()+"] doesn't match. Trying host cache.");
          file = new File(moduleCache, spec.modulePartName + "-" + spec.version + ".jar");
        }
      }
      else
      {
        file = new File(moduleCache, spec.modulePartName + "-" + spec.version + ".jar");
      }
      // A host-cache hit is judged by timestamp alone, with no CRC check. Hits add to
      // loadingProgress but do not repaint, unlike downloads.
      if (file.exists() && (file.lastModified() & MASK) == (spec.buildTime & MASK))
      {
        log("cached ("+moduleCacheType+") ["+file.getName() + "]");
        loadingProgress++;

        if (WbWebStartApp.isWbLite())
        {
          WebLauncherPolicyUtil.loadModulePermissions(file);
        }
        return file;
      }

      // download
      try
      {
        log("DOWNLOAD [" +  file.getName()+ "]");
        download("/module?name=" + spec.modulePartName, file, "Downloading module \"" + spec.modulePartName + "\"");
        // Stamping the jar with the spec's build time lets the timestamp check above treat it as
        // cached on the next run.
        file.setLastModified(spec.buildTime);
        if("user".equals(moduleCacheType)) file.setReadOnly();
        loadingProgress++;
        repaintProgressComponent();
        if (WbWebStartApp.isWbLite())
        {
          WebLauncherPolicyUtil.loadModulePermissions(file);
        }
        return file;
      }
      catch(RuntimeException re)
      {
        // rethrow runtime exceptions unchanged
        throw re;
      }
      catch(Exception e){
        // PrivilegedAction cannot throw checked exceptions, so they leave wrapped in a
        // RuntimeException, while runtime exceptions pass through unchanged.
        throw new RuntimeException(e);
      }
    });
  }

  /**
   * CRCs are memoized by file name in a static map shared by all envs, so each name, such as
   * "foo-rt-1.0.jar", is read at most once per process.
   */
  private long getCRC(File file)
  {
    Long crc = crcs.get(file.getName());
    if(crc == null)
    {
      crc = FileUtil.getCrc(file);
      crcs.put(file.getName(), crc);
    }
    return crc;
  }

  /**
   * Synchronized so concurrent callers fetch once. The first line of /tzVersion names the jar
   * "timezones-<version>.jar", and an existing file is reused without any timestamp or CRC check.
   * An empty response makes the version null, giving "timezones-null.jar". The result is kept
   * until dispose clears it.
   */
  public synchronized File findTimeZoneDatabase()
    throws Exception
  {
    if (timeZones == null)
    {
      String version;
      try (InputStream in = fetch("/tzVersion"))
      {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in)))
        {
          version = r.readLine();
        }
      }

      File file = new File(libCache, "timezones-" + version + ".jar");
      if (file.exists())
      {
        log("cached [" + file.getName() + "]");
      }
      else
      {
        download("/tz", file, "Downloading time zones database");
      }
      timeZones = file;
    }
    return timeZones;
  }

  public boolean isRemote() { return true; }

  /**
   * The path must start with "/", otherwise IllegalArgumentException is thrown. For example,
   * read("/a/b.txt") requests "/wb/readzip/a/b.txt" and gunzips the response.
   */
  public InputStream read(String file)
    throws Exception
  {
    if (!file.startsWith("/")) throw new IllegalArgumentException();
    return new GZIPInputStream(fetch("/readzip"+file));
  }

  public Thread getAppletThread() { return appletThread; }

//////////////////////////////////////////////////////////////////////////
// Shell Loading
//////////////////////////////////////////////////////////////////////////

  private Object loadShell(String shellType, ShellPanel panel)
    throws Exception
  {
    // The panel creates the shell instance, and widgetSupport(null) is called on it by name to get
    // the AWT component to mount. After mounting, progress is forced to the total and loaded is
    // set.
    Type type = Sys.getType(shellType);

    Class<?> cls = type.getTypeClass();
    Object shell = panel.createShell(cls);

    Component peer = (Component)ReflectUtil.invoke(shell, "widgetSupport", new Class[]{Object.class}, new Object[]{null});
    panel.mountShellPeer(shell, peer);
    loadingProgress = loadingTotal;
    repaintProgressComponent();
    loaded = true;
    log("loaded shell");
    return shell;
  }

//////////////////////////////////////////////////////////////////////////
// Message
//////////////////////////////////////////////////////////////////////////

  public void message(String msg)
  {
    // Stores the text read by getMessage and repaints the splash, if there is one.
    message = msg;
    repaintProgressComponent();
  }

//////////////////////////////////////////////////////////////////////////
// HTTP
//////////////////////////////////////////////////////////////////////////

  InputStream fetch(String name) throws IOException
  {
    URL codeBase = host.getCodeBase();
    // The path is absolute, so it replaces any path in the code base: a code base ending in
    // /app/x/ plus "/modulelist" requests "/wb/modulelist" at that server's root.
    final URL url = new URL(codeBase, "/wb" + name);
    log("read("+url+")");
    URLConnection conn;
    try
    {
      conn = AccessController.doPrivileged((PrivilegedExceptionAction<URLConnection>) () -> {
        URLConnection connection = url.openConnection();
        return checkForLoginRedirect(connection);
      });

    }
    catch(PrivilegedActionException e)
    {
      // Only IOException can leave the privileged block here, so the cast unwraps the original
      // exception.
      throw (IOException)e.getException();
    }

    try
    {
      try
      {
        return AccessController.doPrivileged((PrivilegedExceptionAction<InputStream>)conn::getInputStream);
      }
      catch(PrivilegedActionException e)
      {
        throw (IOException) e.getException();
      }
    }
    catch(IOException e)
    {
      // On a failed read the error body is drained before the exception is rethrown, which lets
      // the HTTP connection be reused.
      readErrorStream(conn);
      throw e;
    }
  }

  /**
   * Non-HTTP connections pass through untouched. Redirects are turned off and the cookie is added
   * before getHeaderField and getResponseCode send the request. A 3xx whose location ends in
   * "/login" becomes an "Authentication Failure" IOException. Any other 3xx with a location opens
   * a new connection to the original URL, not to the location, with the cookie added. Otherwise
   * the connection that was already sent is returned.
   */
  private URLConnection checkForLoginRedirect(URLConnection connection) throws IOException
  {
    if(!(connection instanceof HttpURLConnection)) return connection;

    HttpURLConnection conn = (HttpURLConnection)connection;

    final URL url = conn.getURL();
    conn.setInstanceFollowRedirects(false);
    addAuthenticationCookie(conn);
    String location = conn.getHeaderField("location");
    int code = conn.getResponseCode();
    boolean isRedirectCode = code >= 300 && code < 400;
    if (isRedirectCode && location != null && location.endsWith("/login"))
    {
      throw new IOException("Authentication Failure for "+url);
    }
    else if (isRedirectCode && location != null)
    {
      log("read redirect to ("+location+")");
      connection = url.openConnection();
      addAuthenticationCookie(connection);
    }
    return connection;
  }

  /**
   * Once a session cookie is found it is kept for the life of this env and never looked up again.
   * Each header value from the default CookieHandler is split on ';' and each piece parsed on its
   * own; unparseable pieces are skipped, and the first cookie whose name starts with JSESSIONID
   * wins.
   */
  private void checkForAuthenticationCookie(URL url) throws Exception
  {
    if (niagaraJSession != null) return;
    CookieHandler handler = CookieHandler.getDefault();
    URI codebase = url.toURI();
    for (Map.Entry<String, List<String>> entry : handler.get(codebase, new HashMap<>()).entrySet())
    {
      for (String cookieValue : entry.getValue())
      {
        StringTokenizer tokens = new StringTokenizer(cookieValue, ";");
        while (tokens.hasMoreTokens())
        {
          String cookieString = tokens.nextToken().trim();
          List<HttpCookie> parsedCookies;
          try
          {
            parsedCookies = HttpCookie.parse(cookieString);
          }
          catch (Exception ignore)
          {
            continue;
          }
          for (HttpCookie cookie : parsedCookies)
          {
            if (cookie.getName().startsWith("JSESSIONID"))
            {
              niagaraJSession = cookie;
              log("Authentication Cookie found for " + envId);
              return;
            }
          }
        }
      }
    }
  }

  /**
   * Sends a header such as "JSESSIONID=abc;" and overwrites any Cookie request property already
   * set. Errors are printed rather than thrown, so the request still goes out without the cookie.
   */
  private void addAuthenticationCookie(URLConnection connection)
  {
    try
    {
      URL url = connection.getURL();
      checkForAuthenticationCookie(url);

      if (niagaraJSession != null)
      {
        StringBuilder b = new StringBuilder();
        b.append(niagaraJSession.getName())
          .append("=")
          .append(niagaraJSession.getValue())
          .append(";");
        connection.setRequestProperty("Cookie", b.toString());
      }
    }
    catch (Exception e)
    {
      System.err.println("ERROR: Problem adding cookies");
      e.printStackTrace();
    }
  }

  /**
   * Gives otherwise empty statements a body; it does nothing with its argument.
   */
  private static void noop(Object ignore)
  {

  }

  /**
   * Opens and closes a server resource without reading it, so only the request's side effect
   * matters; IO errors propagate.
   */
  private void touch(String name)
    throws IOException
  {
    try(InputStream in = fetch(name))
    {
      noop(in);
    }
  }

  /**
   * Reads and discards the error body in 1 KB chunks and closes it. A null error stream skips the
   * loop, and IO errors are ignored.
   */
  static void readErrorStream(URLConnection conn)
  {
    if (conn instanceof HttpURLConnection)
    {
      try
      {
        try(InputStream err = ((HttpURLConnection)conn).getErrorStream())
        {
          byte[] buf = new byte[1024];
          while(err != null && err.read(buf) > 0)
            noop(buf);
        }
      }
      catch (IOException ignore) {}
    }
  }

//////////////////////////////////////////////////////////////////////////
// File
//////////////////////////////////////////////////////////////////////////
  void extract(String name, File dest, String msg)
    throws Exception
  {
    // Unlike download, the source is a resource on this class's loader, found by getStreamByName,
    // not a server request.
    message(msg + " (opening)");
    showStatus(msg + " (opening)");
    WbAppletUtil.download(getStreamByName(name), name, dest, msg);
    message(msg + " (complete)");
    showStatus("");
  }

  /**
   * Tries the name as given and then with a leading "/", returning null if neither is found.
   */
  private InputStream getStreamByName(String name)
  {
    InputStream in = this.getClass().getClassLoader().getResourceAsStream(name);
    if (in == null)
    {
      in = this.getClass().getClassLoader().getResourceAsStream("/" + name);
    }
    return in;
  }

  /**
   * Streams the server response into a temp file in dest's directory, so dest needs a parent
   * directory, then swaps it in for dest. On any exception the temp file is deleted and the
   * exception rethrown. A failed delete or rename only shows a message and returns normally
   * without "(complete)", leaving dest as it was before.
   */
  void download(String name, File dest, final String msg)
    throws Exception
  {
    message(msg + " (opening)");
    showStatus(msg + " (opening)");

    File tempFile = null;
    boolean success = false;
    try
    {
      try(InputStream in = fetch(name))
      {
        final File temp = File.createTempFile("temp", ".jar", new File(dest.getParent()));
        tempFile = temp;
        try
        {
          AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
            try
            {
              try(OutputStream out = new BufferedOutputStream(new FileOutputStream(temp)))
              {
                int len = 4096;
                byte[] buf = new byte[len];
                int n;
                int total = 0;
                long lastMessage = System.currentTimeMillis();
                // Progress text changes at most every 250 ms and shows whole kilobytes: 5,000,000
                // bytes read so far shows "(4882 kb)".
                while((n = in.read(buf, 0, len)) >= 0)
                {
                  out.write(buf, 0, n);
                  total += n;
                  if (System.currentTimeMillis()-lastMessage > 250)
                  {
                    String m = msg + " (" + (total/1024) + " kb)";
                    message(m);
                    showStatus(m);
                    lastMessage = System.currentTimeMillis();
                  }
                }

              }
            }
            catch(Exception ex)
            {
              System.err.println("ERROR: problem downloading " + name);
              ex.printStackTrace();
              if(temp.exists()) temp.delete();
              throw ex;
            }
            return null;
          });
        }
        catch(PrivilegedActionException e)
        {
          throw e.getException();
        }

        // rename temp file
        if(dest.exists())
        {
          if(dest.delete())
          {
            if(tempFile.renameTo(dest)) success=true;
            else message(msg+ " failed, could not rename temp file");
          }
          else message(msg+ " failed, could not delete temp file");
        }
        else if(tempFile.renameTo(dest)) success=true;
        else message(msg+ " failed, could not rename temp file");
      }
    }
    catch(Exception e)
    {
      System.err.println("ERROR: problem downloading " + name);
      e.printStackTrace();

      if (tempFile!=null && tempFile.exists()) tempFile.delete();
      throw e;
    }

    if (success) message(msg + " (complete)");
    showStatus("");
  }

  /**
   * Each of the four files is fetched from /sysprops and overwrites its copy in defaults. If the
   * directory can neither be found nor created, the step is skipped without error, while fetch or
   * write errors propagate out of boot.
   */
  private void downloadSystemProperties()
    throws Exception
  {
    File defaults = new File(niagaraHome, "defaults");
    if (defaults.exists() || defaults.mkdir())
    {
      String[] fileNames = {"system.properties", "units.xml", "unitConversion.xml", "unitDifferentialConversion.xml"};
      for (String fileName : fileNames)
      {
        try (InputStream in = fetch("/sysprops?file=" + fileName))
        {
          try (FileOutputStream out = new FileOutputStream(new File(defaults, fileName)))
          {
            FileUtil.pipe(in, out);
          }
        }
      }
    }
  }

  /**
   * The mkdirs result is ignored, so a missing directory shows up only as a FileNotFoundException
   * when a file is written.
   */
  private void downloadPolicy()
    throws Exception
  {
    File policy = new File(niagaraHome, "security/policy");
    policy.mkdirs();
    String[] fileNames = {"java.security", "java.policy"};
    for (String fileName : fileNames)
    {
      try (InputStream in = fetch("/policy?file=" + fileName))
      {
        try (FileOutputStream out = new FileOutputStream(new File(policy, fileName)))
        {
          FileUtil.pipe(in, out);
        }
      }
    }
  }
  
  private String getSysProp(final String propKey)
  {
    // Read privileged so the lookup does not depend on the caller's permissions.
    return AccessController.doPrivileged((PrivilegedAction<String>) () -> System.getProperty(propKey));
  }

//////////////////////////////////////////////////////////////////////////
// Utils
//////////////////////////////////////////////////////////////////////////

  public void showStatus(String m)
  {
    // Status text is only informational, so host errors are printed and not propagated.
    try { host.showStatus(m); } catch(Exception e) { System.out.println("ERROR showStatus("+m+")"); }
  }

  URL toUrl(String url)
  {
    try
    {
      URL docBase = host.getDocumentBase();
      // Relative URLs resolve against the document base. A failure becomes a RuntimeException that
      // carries only the original's toString, not the exception itself.
      return new URL(docBase, url);
    }
    catch(Exception e) { throw new RuntimeException(e.toString()); }
  }

  /**
   * Both overloads delegate to the host's logger, and the one-argument form passes no throwable.
   */
  public void log(String msg) { host.log(msg, null); }
  public void log(String msg, Throwable e) { host.log(msg, e); }

//////////////////////////////////////////////////////////////////////////
// ProgressManager
//////////////////////////////////////////////////////////////////////////

  public Image getLogo() { return logo; }
  /**
   * These getters are what the progress component reads when repaintProgressComponent asks it to
   * repaint.
   */
  public Image getPoweredBy() { return poweredBy; }
  public boolean isValidJre() { return validJRE; }
  public boolean isLoadFailed(){ return loadFailed; }
  public String getMessage() { return message; }
  public int getLoadingTotal() { return loadingTotal; }
  public int getLoadingProgress() { return loadingProgress; }

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////
  
  private void repaintProgressComponent()
  {
    // Does nothing outside createShellSync, since splash is set only for the duration of that
    // call.
    if (splash != null)
      splash.repaint();
  }

  /*
  * Dialog Box messages
  */
  final String UNLIMITED_STRENGTH_MESSAGE_EXE1 = "<html><body><font>"
      + "For better security, Examplesoft uses higher strength encryption. It appears that you do not have the unlimited strength policy files installed<br>in your Java VM. <span style=\"text-decoration: underline; font-weight: bold;\">This will prevent the software from loading correctly</span>.<br><br>"
      + "To enable this feature, click Install.";
  /**
   * EXE1 + EXE2 + security folder + an EXE3 tail concatenate to the same HTML that
   * getPromptForJceFileInstall builds.
   */
  final String UNLIMITED_STRENGTH_MESSAGE_EXE2 = "<br><br>"
      + "This will install Oracle's Java Cryptography Extension (JCE) Unlimited Strength Jurisdiction Policy Files in your Java Runtime Environment at:<br>"
      + " \"file://";
  final String UNLIMITED_STRENGTH_MESSAGE_EXE3_APPLET = "\"<br><br>Once the file is run and policy files are installed, please <u>restart</u> the browser for the changes to take effect.<br>" + "</font></body></html>";
  final String UNLIMITED_STRENGTH_MESSAGE_EXE3_WEBSTART = "\"<br><br>Once the file is run and policy files are installed, you will be prompted to restart the application.<br>" + "</font></body></html>";
  /**
   * MESSAGE1 + batch file path + MESSAGE2 + security folder + a MESSAGE3 tail concatenate to the
   * same HTML that getPromptForJceFileCopy builds.
   */
  final String UNLIMITED_STRENGTH_MESSAGE1 = "<html><body><font>"
      + "For better security, Examplesoft uses higher strength encryption. It appears that you do not have the unlimited strength policy files installed<br>in your Java VM. <span style=\"text-decoration: underline; font-weight: bold;\">This will prevent the software from loading correctly</span>.<br><br>"
      + "To enable this feature, run the file at location: \"";
  final String UNLIMITED_STRENGTH_MESSAGE2 = "\"<br><br>"
      + "This will install Oracle's Java Cryptography Extension (JCE) Unlimited Strength Jurisdiction Policy Files in your Java Runtime Environment at:<br>"
      + " \"file://";
  final String UNLIMITED_STRENGTH_MESSAGE3_APPLET = "\"<br><br>Once the file is run and policy files are installed, click Reload.<br></font></body></html>";
  final String UNLIMITED_STRENGTH_MESSAGE3_WEBSTART = "\"<br><br>Once the file is run and policy files are installed, you will be prompted to restart the application.<br>" + "</font></body></html>";

  /**
   * Static, so every env instance in the process shares this one boot lock.
   */
  static final Object SYNC_OBJ = new Object();

  RemoteWbBootHost host;
  Image logo;
  Image poweredBy;
  /**
   * Set by boot when a module cache directory cannot be created; createShellSync then skips
   * building the shell.
   */
  boolean loadFailed = false;
  String message;
  String envId;
  File niagaraHome;
  File niagaraUserHome;
  File timeZones = null;
  File moduleCache;
  File sharedModuleCache = null;
  /**
   * Keyed by file name only and shared by every instance.
   */
  private static HashMap<String,Long> crcs = new HashMap<>();
  File libCache;
  File securityCache;
  /**
   * Null until boot fills it, so the module lookups need boot to have run first.
   */
  Map<String, ModuleSpec> moduleList;
  /**
   * Set once by checkForAuthenticationCookie and then attached to every fetch request.
   */
  private HttpCookie niagaraJSession;
  Component splash;
  boolean loaded;
  /**
   * loadingTotal is the module count plus the lexicon count; loadingProgress counts resolved
   * module files and is forced to the total when the shell loads.
   */
  int loadingTotal = 0;
  int loadingProgress = 0;
  boolean validJRE;
  Thread appletThread;

  /**
   * Static, so the property overrides happen once per process, not once per env.
   */
  private static boolean checkedSystemProperties = false;

  private final static boolean SECURITY_MANAGER_DISABLE = false;
}
