/*
 * Starts a desktop client that shows a server's web UI in a maximized Swing frame. main first
 * finds the host, either from command-line key=value arguments or from a .nwl properties file. It
 * then builds the service managers and reads a launcher cookie that may hold an initial path. run
 * reads the flag arguments and fetches startup parameters from the server over HTTP. It then
 * builds the frame on the event thread. The services, singleton and debug/lite flags live in
 * static fields that other classes read through package-level accessors, and
 * ensureDependenciesDownloaded fetches extra jars on a background thread guarded by a one-permit
 * semaphore.
 */
import com.tridium.webstart.service.BasicService;
import com.tridium.webstart.service.DownloadService;
import com.tridium.webstart.service.ProcessService;
import com.tridium.webstart.service.ServiceManager;
import com.tridium.webstart.service.commandline.CommandLineDownloadService;
import com.tridium.webstart.service.commandline.CommandLineServiceManager;
import com.tridium.webstart.service.logging.LoggingServiceManager;
import com.tridium.webstart.util.WbAppletUtil;

import java.awt.Frame;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import javafx.application.Platform;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * 
 * <p>This class is the main entry point into the Niagara Web Start application.</p>
 * 
 * <p>
 * The services are provided by a CommandLineServiceManager, wrapped in a
 * LoggingServiceManager. The host is taken from the command line arguments,
 * or from a ".nwl" settings file passed as an argument.
 *
 * @see com.tridium.webstart.service.commandline.CommandLineServiceManager
 */
public class WbWebStartApp
{
  /**
   * Each construction replaces the static instance singleton, so instance() returns the most
   * recently built app. The semaphore has one permit, so only one dependency download runs at a
   * time per app.
   */
  private WbWebStartApp()
  {
    instance = this;
    props = new Properties();
    dependencyDownloadSemaphore = new Semaphore(1);
  }

  /**
   * Order matters: the host must be known before the service managers exist, and run needs
   * basicService for the code base. Any exception is printed here and the process simply returns
   * from main.
   */
  public static void main(String args[]) 
  {
    try
    {
      WbWebStartApp app = new WbWebStartApp();

      // create service managers
      app.initServiceManager(app.getHostFromArgs(args).orElse(null));
      app.run(args);
    }
    catch (Exception e) 
    { 
      System.err.println("ERROR: services not available.");
      e.printStackTrace(); 
    }
  }
  
  /**
   * Look for a host-url argument.
   */
  private Optional<URL> getHostFromArgs(String[] args)
  {
    // If a .nwl file is among the arguments, its properties replace the command-line pairs as the
    // source of the host.
    Map<String, String> argsMap = toArgsMap(args);
    return BasicService.getHostFromCommandLine(argsMap);
  }
  
  /**
   * Create the service manager, and the main singleton services.
   */
  private void initServiceManager(URL host)
  {
    // host may be null when no host argument was found; the command-line manager receives it as
    // given. It is wrapped in a logging manager, and the three services are stored in statics
    // shared by every instance.
    ServiceManager manager = new CommandLineServiceManager(host);

    try
    {
      serviceManager  = new LoggingServiceManager(manager);
      basicService    = serviceManager.getBasicService();
      downloadService = serviceManager.getDownloadService();
      processService  = serviceManager.getProcessService();
    }
    catch (Exception ex)
    {
      log("Error: Initializing service managers.", ex);
      // Rethrown after logging so that main or updateServiceManager prints the failure and stops.
      throw ex;
    }

    // Must follow the service setup, because checkCookies reads the code base through
    // basicService.
    checkCookies();
  }

  /**
   * Recreate the static service singletons for the given host.
   */
  protected static void updateServiceManager(URL host)
  {
    try
    {
      // A fresh app replaces the singleton and the static services, but run is not called on it,
      // so no new frame is built; only its cookie check runs.
      WbWebStartApp app = new WbWebStartApp();
      app.initServiceManager(host);
    }
    catch (Exception e) 
    { 
      System.err.println("ERROR: services not available.");
      e.printStackTrace(); 
    }
  }

  /**
   * This method takes the command line String[] args, and 
   * transforms it into a Map, which can be used to by the
   * BasicService.
   */
  protected static Map<String, String> toArgsMap(String[] args)
  {
    // a settings file argument must end in nwl
    if(args.length > 0) 
    {
      // Picks the first argument that has no '=' and ends in ".nwl", e.g. "site.nwl", as a
      // settings file.
      Optional<String> fileArg = 
        Arrays.asList(args).stream().
        filter(arg -> !arg.contains("=") && arg.endsWith(".nwl")).
        findFirst();

      if(fileArg.isPresent())
      {
        File file = new File(fileArg.get());
        try(FileInputStream in = new FileInputStream(file))
        {
          Properties properties = new Properties();
          properties.load(in);
          Map<String, String> map = new HashMap<>();
          // Every property in the file becomes a map entry, and the other command-line pairs are
          // then not consulted.
          for (String name : properties.stringPropertyNames())
          {
            map.put(name, properties.getProperty(name));
          }
          return map;
        }
        catch (Exception e)
        {
          // On any failure to read the file, the method falls through and parses the arguments as
          // pairs instead.
          System.out.println("Cannot process file as argument:" + args[0]);
          e.printStackTrace();
        }
      }
    }

    // Only arguments with both ':' and '=' count, and one leading '-' is stripped. The key is the
    // text before the first '=' and the value is the piece after it, so "-a:b=x" gives a:b → x. On
    // duplicate keys the first one is kept.
    return
      Arrays.asList(args).stream().
      filter(arg -> arg.contains(":") && arg.contains("=")).
      map(arg -> arg.charAt(0) == '-' ? arg.substring(1, arg.length()) : arg).
      collect(
        Collectors.toMap(
          arg -> arg.split("=")[0], 
          arg -> arg.split("=")[1], 
          (first, second) -> first));
  }

  /**
   * Run the app.
   */
  private void run(String[] args) throws Exception
  {
    // processArguments must run first so that title, icon, debug and lite flags are set. The look
    // and feel is set before any Swing component exists, and props must be loaded before
    // useJxBrowser reads its parameter.
    processArguments(args);
    configureSwing();
    props = getInitialParameters();
    if(!useJxBrowser())
    {
      // JavaFX is configured only when the useJxBrowser path is not taken.
      configureFx();
    }

    // Resolved on the calling thread before the event-thread task, using the initialPath found by
    // checkCookies, if any.
    final URL url = getInitialURL();

    SwingUtilities.invokeLater(() ->
    {
      try
      {
        // The server icon is tried only when an -icon argument was given.
        ImageIcon icon = fetchBrandIcon ?
          getBrandedFrameIcon(getDefaultIcon()) :
          getDefaultIcon();

        mainFrame = new WbWebStartFrame(title, icon);
        mainFrame.setExtendedState(JFrame.MAXIMIZED_BOTH);
        // Closing is handled only by the listener below, which tears down the view before exiting
        // with status 0.
        mainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        mainFrame.addWindowListener(new WindowAdapter() 
        {
          public void windowClosing(WindowEvent e) 
          {
            mainFrame.closeViewAndFrame();
            System.exit(0);
          }
        });

        mainFrame.init(url);
        mainFrame.setVisible(true);
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    });
  }

  /**
   * If an initial path was provided, use this. Otherwise, 
   * default to the basic service.
   */
  private URL getInitialURL()
  {
    // initialPath is resolved against the code base by toUrl, so a path starting with '/' keeps
    // the code base's protocol, host and port.
    return initialPath != null ? toUrl(initialPath) : basicService.getCodeBase();
  }

  /**
   * Try to get an icon off the host, and return it. Otherwise,
   * just return the input defaultIcon.
   */
  private ImageIcon getBrandedFrameIcon(ImageIcon defaultIcon)
  {
    try 
    {
      log("getting brand icon");
      ImageIcon icon = new ImageIcon(toUrl("/webstart/app-icon"));
      // The ImageIcon constructor loads the image synchronously. Only a COMPLETE status is
      // accepted; an errored or aborted load falls back to the default icon.
      if (icon.getImageLoadStatus() == MediaTracker.COMPLETE) return icon;
    } 
    catch (Exception e) 
    {
      log("failed to get brand icon: " + e.getMessage());
    }
    return defaultIcon;
  }

  /**
   * Use system look and feel for Swing.
   */
  private void configureSwing()
  {
    // Each of the four failures is ignored, leaving Swing's default look and feel.
    try
    {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch (ClassNotFoundException e) {}
    catch (InstantiationException e) {}
    catch (IllegalAccessException e) {}
    catch (UnsupportedLookAndFeelException e) {}
  }

  /**
   * Use the special argument, or else the feature flag.
   */
  boolean useJxBrowser()
  {
    // special arg
    if(useJxBrowser) return true;

    // feature flag
    return Boolean.valueOf(getParameter("jxbrowserEnabled"));
  }

  /**
   * Check if this is Workbench Lite.
   */
  static boolean isWbLite()
  {
    return isWbLite;
  }

  /**
   * Check if it is debug.
   */
  static boolean isDebug()
  {
    return debug;
  }

  private void configureFx()
  {
    // allow the Platform to be shutdown without quitting the process
    Platform.setImplicitExit(false);
  }

  /**
   * Pre-process the command line args: title, icon, browser, lite and debug flags.
   */
  private void processArguments(String[] args)
  {
    // Later arguments override earlier ones. The title and debug prefixes end in a space, so the
    // value must be inside the same argument, e.g. "-debug true". The title value is Base64 text
    // decoded as UTF-8. "-icon" is matched as a prefix, while useJxBrowser and wbLite must match
    // exactly.
    for(int i = 0; i < args.length; i++)
    {
      String arg = args[i];

      if(arg.startsWith(TITLE_ARG))
      {
        try
        {
          byte[] bs = Base64.getDecoder().decode(arg.substring(TITLE_ARG.length()));
          title = new String(bs, "UTF-8");
        }
        catch(Exception e)
        {
          // A title that fails to decode becomes null and is then replaced by the default below.
          title = null;
        }
      }
      else if(arg.startsWith(ICON_ARG))
      {
        fetchBrandIcon = true;
      }
      else if(arg.equals(JXBROWSER_ARG))
      {
        useJxBrowser = true;
      }
      else if(arg.equals(WBLITE_ARG))
      {
        isWbLite = true;
      }
      else if(arg.startsWith(DEBUG_ARG))
      {
        // Any value other than "true", ignoring case, turns debug off.
        boolean isDebug = Boolean.valueOf(arg.substring(DEBUG_ARG.length()));
        setDebug(isDebug);
      }
    }

    if(title == null || title.length() == 0)
    {
      title = DEFAULT_TITLE;
    }
  }

  /**
   * Load properties as follows:<NL>
   *
   *      1. get the code base URL<NL>
   *      2. append path to get URL for webstart params page<NL>
   *      3. contact page and load as Properties<NL>
   *
   * If there is a problem, display a <B>message dialog</B>; on a forbidden response, exit.
   * Returns null if there is no code base.
   */
  protected Properties getInitialParameters() throws Exception
  {
    // A new local Properties is returned, and run assigns it to the field.
    Properties props = new Properties();

    try
    {
      URL codeBase = getCodeBase();
      if (codeBase == null) return null;
      URL url = toUrl("/webstart/webstartparams");
      HttpURLConnection conn = (HttpURLConnection)url.openConnection();
      // Redirects are not followed, so a 3xx reply falls into the general-error branch below.
      conn.setInstanceFollowRedirects(false);
      int responseCode = conn.getResponseCode();
      if (responseCode == HttpURLConnection.HTTP_FORBIDDEN)
      {
        // On 403, the response's error body text, if any, becomes the dialog message.
        // invokeAndWait blocks until the dialog is dismissed, and exit(1) follows.
        String txt = tryReadMessageFromErrorStream(conn);
        SwingUtilities.invokeAndWait(() -> 
        {
          String msg = (txt != null) ? txt : WbWebStartContentView.CANNOT_START_MSG;
          showMessageDialog(msg);
        });
        // whether the message dialog is displayed or not, still exit now
        System.exit(1);
      }
      else if (responseCode == HttpURLConnection.HTTP_OK)
      {
        // Loaded on the event thread and waited for; a read failure is only printed and leaves
        // props empty.
        SwingUtilities.invokeAndWait(() ->
        {
          try(InputStream in = conn.getInputStream())
          {
            props.load(in);
          }
          catch(IOException e){e.printStackTrace();}
        });
      }
      else
      {
        // Any status other than 200 or 403 shows the general message with the code base appended,
        // and empty props are returned.
        SwingUtilities.invokeAndWait(() ->
        {
          if (debug)
            System.out.println(">>>>>>>>> Error response: " + tryReadMessageFromErrorStream(conn));
          String msg = WbWebStartContentView.CANNOT_START_MSG_GENERAL+" -> "+codeBase;
          showMessageDialog(msg);
        });
      }
    }
    catch (Exception e)
    {
      // Any exception, including a failure to connect, shows the general message, and empty props
      // are returned.
      SwingUtilities.invokeAndWait(() ->
      {
        e.printStackTrace();
        showMessageDialog(WbWebStartContentView.CANNOT_START_MSG_GENERAL);
      });
    }

    return props;
  }

  private void showMessageDialog(String msg)
  {
    // The first frame from getFrames that is a WbWebStartFrame supplies the dialog title. That
    // title also overwrites the title field.
    Optional<Frame> wsFrame = Arrays.asList(WbWebStartFrame.getFrames()).stream().
      filter(f -> f instanceof WbWebStartFrame).
      findFirst();

    // if launcher had a custom name use it
    if(wsFrame.isPresent())
    {
      title = wsFrame.get().getTitle();
    }

    JOptionPane.showMessageDialog(null, msg, title != null ? title : DEFAULT_TITLE, JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Check for an initial path set by the launcher.  If yes, then set it.
   */
  private void checkCookies()
  {
    try
    {
      // Installs a CookieManager as the process-wide default when none exists, so that URL
      // connections and the lookup below have a cookie store.
      CookieHandler handler = CookieHandler.getDefault();
      if (handler == null)
      {
        handler = new CookieManager();
        CookieHandler.setDefault(handler);
      }

      // With no code base there is nothing to look up, and initialPath stays null.
      if (getCodeBase() == null) return;

      URI codebase = getCodeBase().toURI();
      HttpCookie initialPathCookie = null;

      // handler.get returns request headers for the code base URI. Each header value may hold
      // several cookies separated by ';', so each is split and parsed one token at a time.
      Map<String, List<String>> cookieHeaders = handler.get(codebase, new HashMap<>());
      Iterator<List<String>> iter = cookieHeaders.values().iterator();

      while (iter.hasNext())
      {
        List<String> values = iter.next();

        for (String cookieValue : values)
        {
          // Split multiple cookies
          StringTokenizer tokens = new StringTokenizer(cookieValue, ";");

          while (tokens.hasMoreTokens())
          {
            String token = tokens.nextToken().trim();

            // Parse token
            List<HttpCookie> parsedCookies = HttpCookie.parse(token);

            for (HttpCookie cookie : parsedCookies)
            {
              String name = cookie.getName();
              // Matched by name prefix; if several cookies match, the last one parsed wins.
              if(name.startsWith(INITIAL_PATH_COOKIE))
              {
                initialPathCookie = cookie;
              }
            }
          }
        }
      }

      if(initialPathCookie != null)
      {
        Map<String, List<String>> responseHeaders = new HashMap<>();
        List<String> values = new ArrayList<>();
        // Puts a Set-Cookie header built from the matching cookie back into the handler for the
        // code base, then keeps that cookie's value as initialPath.
        values.add(WbAppletUtil.formatDeleteCookieString(initialPathCookie));
        responseHeaders.put("Set-Cookie", values);
        handler.put(codebase, responseHeaders);
        initialPath = initialPathCookie.getValue();
      }
    }
    catch (Exception e)
    {
      // On failure initialPath stays null, and getInitialURL falls back to the code base.
      log("ERROR: failed to get initial cookies", e);
    }
  }

  String tryReadMessageFromErrorStream(HttpURLConnection conn)
  {
    // Returns the error body with its lines joined by "\n". It returns null when there is no error
    // stream, the body is empty or reading fails. Bytes are decoded with the platform default
    // charset.
    try(InputStream errStream = conn.getErrorStream())
    {
      if(errStream == null) return null;
      StringBuilder sb = new StringBuilder();

      BufferedReader reader = new BufferedReader(new InputStreamReader(errStream));
      String s = null;
      while ((s = reader.readLine()) != null)
      {
        if(sb.length() > 0)
          sb.append("\n");
        sb.append(s);
      }
      return (sb.length() > 0) ? sb.toString() : null;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Return the parameter with given name.
   */
  String getParameter(String param) { return props.getProperty(param); }

  /**
   * Return the parameter with given name.
   */
  String getParameter(String param, String def)
  {
    // Returns def when the parameter is absent from the loaded startup properties.
    String val = props.getProperty(param);
    if (val == null) val = def;
    return val;
  }

  /**
   * Return the lexicon string with given name, loading the lexicon on first use.
   */
  synchronized String getLexString(String param, String def)
  {
    // Loaded lazily once; synchronized so concurrent first calls fetch it only once. If loading
    // fails, lex stays an empty, non-null set, so it is not retried and every lookup returns def.
    if (lex == null)
    {
      lex = new Properties();
      try(InputStream in = toUrl("/wb/webstartlex").openConnection().getInputStream())
      {
        lex.load(in);
      }
      catch (IOException e)
      {
        System.err.println("ERROR: Failed to get lexicon strings.");
        e.printStackTrace();
      }
    }
    String val = lex.getProperty(param);
    if (val == null) val = def;
    return val;
  }

  /**
   * Return the default icon.
   */
  ImageIcon getDefaultIcon()
  {
    ClassLoader cl = getClass().getClassLoader();
    // Lite mode uses a 32-pixel image and the default a 16-pixel one, both from this class's class
    // loader.
    if(isWbLite)
    {
      return new ImageIcon(Toolkit.getDefaultToolkit().createImage(cl.getResource("rc/x32/webLauncher.png")));
    }

    return new ImageIcon(Toolkit.getDefaultToolkit().createImage(cl.getResource("rc/x16/workbench.png")));
  }

  /**
   * Ensure the dependencies are downloaded before calling onComplete. This could be a long-running
   * operation, so it runs on a separate thread.
   */
  void ensureDependenciesDownloaded(DownloadListener listener, Runnable onComplete, WbWebStartContentView.AppletInstance applet)
  {
    // Runs on a new thread per call. The semaphore serializes runs, and once a run succeeds later
    // calls skip the download and go straight to onComplete.
    Runnable doDownload = () -> 
    {
      try 
      {
        dependencyDownloadSemaphore.acquire();

        if(!dependenciesDownloaded)
        {
          DownloadService downloadService = getDownloadService();
          URL codebase = getCodeBase();

          // In the non-AX case the server returns a plain list with one jar path per line. Each
          // path is resolved against the code base and loaded through the download service, with
          // the listener reset before each file.
          if(!applet.isAx)
          {
            log("downloading dependencies for N4");

            URL jars = new URL(codebase, "/wb/webstartextjars");
            try(BufferedReader reader = new BufferedReader(new InputStreamReader(jars.openStream())))
            {
              reader.lines().forEach(file ->
              {
                try
                {
                  listener.reset();
                  downloadService.loadResource(new URL(codebase, file), null, listener);
                }
                catch(Exception e)
                {
                  // The lambda cannot throw checked exceptions, so failures are wrapped. The outer
                  // catch then stops the remaining files and leaves the flag false.
                  throw new RuntimeException(e);
                }
              });
            }
          }
          else
          {
            log("downloading dependencies for AX");

            // download all exts
            URL jars = new URL(codebase, "/wb/extlist");
            URLConnection conn = jars.openConnection();
            Properties extList = new Properties();
            try(InputStream in = conn.getInputStream())
            {
              extList.load(in);
            }

            log("ext list loaded (" + extList.size() + ")");
            Enumeration<Object> exts = extList.keys();
            while(exts.hasMoreElements())
            {
              String name = (String)exts.nextElement();
              URL url = AxWebLauncherUtil.findExtJar(codebase, extList, name).toURI().toURL();
              CommandLineDownloadService.addUrlToClassPath(url);
            }

            // add the baja module
            URL moduleJars = new URL(codebase, "/wb/moduleList");
            URLConnection moduleConn = moduleJars.openConnection();
            Properties moduleList = new Properties();
            try(InputStream in = moduleConn.getInputStream())
            {
              moduleList.load(in);
            }

            log("module list loaded (" + moduleList.size() + ")");
            Enumeration<Object> modules = moduleList.keys();
            while(modules.hasMoreElements())
            {
              String name = (String)modules.nextElement();
              // Of the module list, only the entry named "baja" is added to the class path.
              if(name.equals("baja"))
              {
                URL url = AxWebLauncherUtil.findModule(codebase, moduleList, name).toURI().toURL();
                CommandLineDownloadService.addUrlToClassPath(url);
              }
            }
          }
          
          // Set only after every step succeeded; any exception skips it, so onComplete does not
          // run and a later call tries again.
          dependenciesDownloaded = true;

          // print classpath
          if(debug)
          {
            System.out.println("*** Classpath: ***");
            // Debug output lists every URL of the system class loader.
            URLClassLoader urlClassLoader = (URLClassLoader)ClassLoader.getSystemClassLoader();
            for (URL url: urlClassLoader.getURLs())
            {
              System.out.println("    " + url);
            }
          }
        }
      }
      catch(InterruptedException e)
      {
        // On interruption the method returns, but the finally block still runs.
        return;
      }
      catch(Exception e)
      {
        e.printStackTrace();
        return;
      }
      finally
      {
        // onComplete runs on this download thread, not the event thread, while the permit is still
        // held. A concurrent caller therefore waits until it returns.
        if(onComplete != null && dependenciesDownloaded)
        {
          onComplete.run();
        }
        dependencyDownloadSemaphore.release();
      }
    };

    new Thread(doDownload).start();
  }

  // this app's singleton
  static WbWebStartApp instance() { return instance; }

  // service manager singletons
  static BasicService getBasicService() { return basicService; }
  static DownloadService getDownloadService() { return downloadService; }
  static ProcessService getProcessService() { return processService; }

  // utility
  void log(String msg) { log(msg, null); }

  /**
   * The message goes to standard output and the stack trace, if any, to standard error.
   */
  public void log(String msg, Throwable e)
  {
    System.out.println(msg);
    if(e != null)
    {
      e.printStackTrace();
    }
  }

  /**
   * Delegates to basicService, so it needs initServiceManager to have run first.
   */
  URL getCodeBase() { return basicService.getCodeBase(); }

  URL toUrl(String path) { 
    try
    {
      URL base = getCodeBase();
      return new URL(base, path); 
    }
    catch(MalformedURLException x)
    {
      throw new RuntimeException(x);
    }
  }

  boolean matchesCodeBaseURL(URL url)
  {
    URL cb = getCodeBase();
    if (url == null) return false;
    if (!url.getProtocol().equals(cb.getProtocol())) return false;
    if (!url.getHost().equals(cb.getHost()))         return false;

    int p1 = url.getPort();
    int p2 = cb.getPort();

    if (p1 == -1) p1 = url.getDefaultPort();
    if (p2 == -1) p2 = cb.getDefaultPort();
    return p1 == p2;
  }

  void onJceFilesConfigured()
  {
    // Shows the notice, then hides and disposes the main frame and ends the process, all on the
    // event thread.
    SwingUtilities.invokeLater(() ->
    {
      JOptionPane.showMessageDialog(mainFrame, UNLIMITED_STRENGTH_MSG, UNLIMITED_STRENGTH_TITLE, JOptionPane.INFORMATION_MESSAGE);
      mainFrame.setVisible(false);
      mainFrame.dispose();
      // always exit
      System.exit(0);
    });
  }

  /**
   * Shared across instances and set from the -debug argument; it turns on extra console output in
   * parameter and dependency loading.
   */
  protected static boolean debug = false;
  static void setDebug(boolean b) { debug = b; }
  
  /**
   * Also overwritten by showMessageDialog with the title of an open frame.
   */
  private String title = DEFAULT_TITLE;
  private WbWebStartFrame mainFrame;
  private Properties props, lex;
  private boolean fetchBrandIcon;
  private String initialPath;
  private boolean useJxBrowser = false;
  /**
   * Volatile because it is written on the download thread and read in later runs on other threads.
   */
  private volatile boolean dependenciesDownloaded;
  
  private Semaphore dependencyDownloadSemaphore;
  private static WbWebStartApp instance;
  private static ServiceManager serviceManager;
  private static BasicService basicService;
  private static DownloadService downloadService;
  private static ProcessService processService;
  private static boolean isWbLite = false;
  
  /**
   * Cookies are matched by this prefix, not by exact name.
   */
  private static final String INITIAL_PATH_COOKIE = "niagara_webstart_path";

  private static final String DEFAULT_TITLE = "Niagara Web Start";
  private static final String JXBROWSER_ARG = "useJxBrowser";
  private static final String WBLITE_ARG = "wbLite";
  /**
   * The trailing space means the flag value follows within the same argument.
   */
  private static final String DEBUG_ARG = "-debug ";
  private static final String TITLE_ARG = "-title ";
  private static final String ICON_ARG = "-icon";
  
  private static final String UNLIMITED_STRENGTH_TITLE = "Unlimited Strength Policy Files Configured";
  private static final String UNLIMITED_STRENGTH_MSG = 
      "The policy files are configured and this application will now close.\n" +
      "Please restart the application for the changes to take effect.";
}
