import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.net.HttpStatus;
import com.teamdev.jxbrowser.net.Scheme;
import com.teamdev.jxbrowser.net.callback.InterceptUrlRequestCallback;
import com.teamdev.jxbrowser.net.callback.VerifyCertificateCallback;
import com.teamdev.jxbrowser.view.swing.BrowserView;
import com.tridium.webstart.app.WbLiteApp;
import com.tridium.webstart.util.UrlWhitelist;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Image;
import java.awt.Toolkit;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * The content of the main window: the station's pages in an embedded browser (JavaFX's
 * WebView, or the JxBrowser view), and in place of a page that embeds the Workbench
 * applet, Workbench itself.
 */
class WbWebStartContentView
  extends JPanel
{
  WbWebStartContentView()
  {
    super(new BorderLayout());
    // The view is chosen once, when the panel is built. Both kinds implement View, so the rest of
    // the class never branches on which one it is.
    browser = WbWebStartApp.instance().useJxBrowser() ? new JxView() : new FxView();
    add(browser.component(), BorderLayout.CENTER);
    // WHEN_IN_FOCUSED_WINDOW lets Alt+Left reach back() even while the browser or the shell's peer
    // holds the focus.
    registerKeyboardAction(e -> back(), KeyStroke.getKeyStroke("alt LEFT"), WHEN_IN_FOCUSED_WINDOW);
  }

  /**
   * Open the page (none: the start page).
   */
  void load(URL url)
  {
    // A null url opens the start page, whose address JxView answers itself in startPage().
    browser.load(url != null ? url.toString() : JxBrowserUtil.WORKBENCH_HOST);
  }

  /**
   * Stop Workbench, if it runs, and close the browser.
   */
  void close()
  {
    // The boot environment is disposed only here, when the window closes; back() keeps it.
    if (applet != null) applet.stop(true);
    browser.close();
  }

  /**
   * Leave Workbench for the page before its own (Alt+Left, a browser's Back): as a browser
   * leaving an applet's page, the shell stops, and a page with the applet starts it again.
   */
  void back()
  {
    // The volatile field is read once, so the null check, the stop and the removal all act on the
    // same instance while pageLoaded may set it from another thread.
    AppletInstance instance = applet;
    // With no page before the applet there is nowhere to return to, so Alt+Left does nothing.
    if (instance == null || page == null) return;
    // Cleared before the page reloads, so pageLoaded accepts the next applet page as a new
    // instance.
    applet = null;
    instance.stop(false);
    remove(instance);
    add(browser.component(), BorderLayout.CENTER);
    revalidate();
    repaint();
    browser.load(page);
  }

  /**
   * Pages of the station (the code base) and of the whitelisted hosts may load;
   * so may an empty location.
   */
  static boolean isAllowed(String location)
  {
    // Checked before any URL is parsed, so an empty location is allowed even where new URL would
    // reject it.
    if (JxBrowserUtil.isEmptyLocation(location)) return true;
    WbWebStartApp app = WbWebStartApp.instance();
    try
    {
      if (app.getCodeBase() != null && app.matchesCodeBaseURL(new URL(location))) return true;
    }
    catch (MalformedURLException e)
    {
      // A location that Java cannot parse is refused without asking the whitelist.
      return false;
    }
    return UrlWhitelist.getDefaultInstance().test(location);
  }

  /**
   * A page has loaded: if it embeds the Workbench applet, Workbench takes its place.
   */
  void pageLoaded(String location, String html)
  {
    AppletInstance instance = findApplet(location, html);
    // Only pages without an applet are remembered, so back() returns to the page from which the
    // applet page was opened.
    if (instance == null) page = location;
    // While an applet is shown, another applet page does not replace it; it has to be left with
    // back() first.
    if (instance == null || applet != null) return;
    // Set on the loading thread before the queued swap, so a second load event that arrives before
    // the swap runs is already turned away.
    applet = instance;
    // Components may only change on the event dispatch thread, and the load listeners run on the
    // browser's or JavaFX's thread.
    SwingUtilities.invokeLater(() ->
    {
      remove(browser.component());
      add(instance, BorderLayout.CENTER);
      revalidate();
      instance.start();
    });
  }

  /**
   * Return the applet that the page embeds, with its attributes and params, or null.
   */
  static AppletInstance findApplet(String location, String html)
  {
    Matcher applet = APPLET.matcher(html);
    // Only the first applet element counts.
    if (JxBrowserUtil.isEmptyLocation(location) || !applet.find()) return null;
    Map<String, String> params = new HashMap<>();
    // group(2) is the body between the tags, so only params inside the applet element are read.
    Matcher param = PARAM.matcher(applet.group(2));
    while (param.find())
    {
      Map<String, String> attributes = attributes(param.group(1));
      // A param without a name is stored under the null key; for a repeated name the last value
      // wins.
      params.put(attributes.get("name"), attributes.get("value"));
    }
    try
    {
      // A location that is not a URL yields no applet.
      return new AppletInstance(new URL(location), attributes(applet.group(1)), params);
    }
    catch (MalformedURLException e)
    {
      return null;
    }
  }

  private static Map<String, String> attributes(String tag)
  {
    Map<String, String> attributes = new HashMap<>();
    Matcher m = ATTRIBUTE.matcher(tag);
    while (m.find())
    {
      // For example, <param NAME="shellType" value=n4> gives {name=shellType, value=n4}. Names are
      // lower-cased and values keep their case. A single-quoted value does not match, so that
      // attribute is left out.
      attributes.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3));
    }
    return attributes;
  }

  static WbWebStartApp app()
  {
    return WbWebStartApp.instance();
  }

////////////////////////////////////////////////////////////////
// Browser views
////////////////////////////////////////////////////////////////

  /**
   * An embedded browser.
   */
  interface View
  {
    Component component();

    void load(String url);

    void close();
  }

  /**
   * The station's pages in JavaFX's WebView; a page that may not load is stopped.
   */
  class FxView
    implements View
  {
    FxView()
    {
      // WebView and its engine may only be made on the JavaFX thread. Until this task runs, engine
      // is null.
      Platform.runLater(() ->
      {
        WebView view = new WebView();
        engine = view.getEngine();
        engine.locationProperty().addListener((o, old, location) ->
        {
          if (!isAllowed(location))
          {
            Platform.runLater(() -> engine.getLoadWorker().cancel());
            // The dialog is a Swing call, so it is queued to the event dispatch thread, with the
            // panel as its parent.
            SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(panel,
              app().getLexString("urlNotAllowed", "This address is not allowed:") + "\n" + location));
          }
        });
        engine.getLoadWorker().stateProperty().addListener((o, old, state) ->
        {
          if (state == Worker.State.SUCCEEDED)
          {
            // The HTML is the live DOM serialised after the load, not the bytes the server sent.
            pageLoaded(engine.getLocation(), (String)engine.executeScript("document.documentElement.outerHTML"));
          }
        });
        panel.setScene(new Scene(view));
      });
    }

    public Component component() { return panel; }

    public void load(String url)
    {
      // runLater tasks run in the order they were queued, so this one runs after the constructor's
      // task has set engine.
      Platform.runLater(() -> engine.load(url));
    }

    public void close()
    {
      // Platform.exit ends the JavaFX runtime of the whole JVM; it cannot be started again in this
      // process.
      Platform.exit();
    }

    private final JFXPanel panel = new JFXPanel();
    private WebEngine engine;
  }

  /**
   * The station's pages in the JxBrowser view, whose cookies are Java's too. A page that may
   * not load is answered 403; the start page (https://workbench/) asks for the station.
   */
  class JxView
    implements View
  {
    JxView()
    {
      InterceptUrlRequestCallback intercept = this::intercept;
      // Every HTTP and HTTPS request of the engine goes through intercept, so each one is checked.
      engine = Engine.newInstance(EngineOptions.newBuilder(RenderingMode.HARDWARE_ACCELERATED)
        .addScheme(Scheme.HTTP, intercept).addScheme(Scheme.HTTPS, intercept).build());
      // Only under WbLite are certificates referred to WbLiteApp; otherwise the engine's own
      // verification stands.
      if (WbWebStartApp.isWbLite()) engine.network().set(VerifyCertificateCallback.class, this::verify);
      jxBrowser = engine.newBrowser();
      // This replaces Java's default cookie handler for the whole process. URL connections of the
      // JVM then share the browser's cookies, as the station session needs.
      CookieHandler.setDefault(new CookieManager(new JxBrowserCookieStore(jxBrowser), CookiePolicy.ACCEPT_ALL));
      jxBrowser.navigation().on(LoadFinished.class, event ->
      {
        // Read and cleared together, so the station address set by startPage loads once, after the
        // "Connecting" page finishes. Only later loads reach pageLoaded.
        String station = pendingStation;
        pendingStation = null;
        if (station != null) jxBrowser.navigation().loadUrl(station);
        else jxBrowser.mainFrame().ifPresent(frame -> pageLoaded(jxBrowser.url(), frame.html()));
      });
      view = BrowserView.newInstance(jxBrowser);
    }

    private InterceptUrlRequestCallback.Response intercept(InterceptUrlRequestCallback.Params params)
    {
      String url = params.urlRequest().url();
      // The start host is answered locally, before the allow check.
      if (url.startsWith(JxBrowserUtil.WORKBENCH_HOST)) return startPage(url, params);
      return isAllowed(url) ? InterceptUrlRequestCallback.Response.proceed() : JxBrowserUtil.sendStatus(HttpStatus.FORBIDDEN, params);
    }

    /**
     * Ask for the station's address; once given, make the services for it and open it.
     */
    private InterceptUrlRequestCallback.Response startPage(String url, InterceptUrlRequestCallback.Params params)
    {
      int query = url.indexOf("?host=");
      if (query < 0) return JxBrowserUtil.sendHtml(START_PAGE, params);
      String host = URLDecoder.decode(url.substring(query + 6), StandardCharsets.UTF_8).trim();
      try
      {
        // The trailing slash makes the station address a directory, as a code base is.
        URL station = new URL(host.endsWith("/") ? host : host + "/");
        // Services are made before the station loads, so its pages already count as the code base
        // in isAllowed.
        WbWebStartApp.updateServiceManager(station);
        pendingStation = station.toString();
        // The address is typed by the user and echoed into HTML, so it is escaped.
        return JxBrowserUtil.sendHtml("<html><body><p>Connecting to " + escape(station.toString()) + "</p></body></html>", params);
      }
      catch (MalformedURLException e)
      {
        return JxBrowserUtil.sendHtml(START_PAGE.replace("<form", "<p>Not a station address: " + escape(host) + "</p><form"), params);
      }
    }

    /**
     * The text with the characters that mark up HTML escaped.
     */
    private String escape(String text)
    {
      // & is replaced first; otherwise the & of the entities added after it would be escaped
      // again.
      return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * WbLite decides on a certificate that the browser does not trust.
     */
    private VerifyCertificateCallback.Response verify(VerifyCertificateCallback.Params params)
    {
      try
      {
        // Only the leaf certificate is passed on.
        X509Certificate[] certs = { params.certificate().toX509Certificate() };
        // The URI carries only the host, so when params.host() has no port, checkApproval keys the
        // host as host:443.
        return WbLiteApp.checkCert(certs, new URI("https://" + params.host()), jxBrowser.url(), true) ?
          VerifyCertificateCallback.Response.valid() : VerifyCertificateCallback.Response.invalid();
      }
      catch (Exception e)
      {
        // Any failure, a host that does not form a URI included, refuses the certificate.
        app().log("certificate check failed", e);
        return VerifyCertificateCallback.Response.invalid();
      }
    }

    public Component component() { return view; }

    public void load(String url)
    {
      jxBrowser.navigation().loadUrl(url);
    }

    public void close()
    {
      jxBrowser.close();
      engine.close();
    }

    private final Engine engine;
    private final Browser jxBrowser;
    private final BrowserView view;
    private volatile String pendingStation;
  }

////////////////////////////////////////////////////////////////
// Applet
////////////////////////////////////////////////////////////////

  /**
   * The Workbench applet of a station page, hosted in the window: it downloads the
   * station's jars, boots Workbench from the station (N4, or AX when its archive is
   * wbapplet.jar), shows the boot's progress, then the shell.
   */
  static class AppletInstance
    extends JPanel
    implements RemoteWbBootHost, ShellPanel, DownloadListener
  {
    AppletInstance(URL documentBase, Map<String, String> attributes, Map<String, String> params)
    {
      super(new BorderLayout());
      this.documentBase = documentBase;
      this.params = params;
      // An archive attribute containing wbapplet.jar selects the AX boot; a missing archive gives
      // the N4 boot.
      isAx = attributes.getOrDefault("archive", "").contains("wbapplet.jar");
    }

    /**
     * Download the station's jars, then boot Workbench and mount its shell.
     */
    void start()
    {
      // The boot environment is made here, not in the constructor, so findApplet can build an
      // instance without booting anything.
      bootEnv = isAx ? new RemoteWbBootEnvAx(this) : new RemoteWbBootEnv(this);
      bootEnv.init();
      bootEnv.message(app().getLexString("loading", "Loading Workbench..."));
      progress = new ProgressIndicator(bootEnv);
      add(progress, BorderLayout.CENTER);
      // The shell is created only when the download succeeds; after a failed download a later
      // start tries again. The thread group is that of the thread on which the callback runs.
      app().ensureDependenciesDownloaded(this,
        () -> bootEnv.createShellAsync(this, getParameter("shellType"), Thread.currentThread().getThreadGroup()), this);
    }

    /**
     * Stop the shell and, when the window closes, dispose of the boot environment; a page
     * that is left keeps it, as the runtime it booted stays for the next page.
     */
    void stop(boolean dispose)
    {
      // Set before the null check, so isActive reports false even if start never ran.
      stopped = true;
      if (bootEnv == null) return;
      // shell is null until mountShellPeer has run.
      bootEnv.stopShell(shell);
      // Keeping the environment when a page is left lets the next AX page reuse the same runtime.
      if (dispose) bootEnv.dispose();
    }

    public URL getCodeBase() { return app().getCodeBase(); }

    public URL getDocumentBase() { return documentBase; }

    public String getParameter(String name) { return params.get(name); }

    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }

    public Component getRootComponent() { return this; }

    public boolean checkValidJRE() { return true; }

    public void log(String msg, Throwable e) { app().log(msg, e); }

    public void showStatus(String msg)
    {
      // the progress indicator shows the boot's messages
    }

    /**
     * The shell is hosted in this window, not run as an applet inside a browser.
     */
    public boolean isApplet() { return false; }

    public void onJceFilesConfigured() { app().onJceFilesConfigured(); }

    public Component getProgressComponent() { return progress; }

    public Object createShell(Class<?> shellClass)
      throws Exception
    {
      // The shell class needs a public no-argument constructor; any failure goes to the caller.
      return shellClass.getConstructor().newInstance();
    }

    public void mountShellPeer(Object shell, Component peer)
    {
      // Stored at once, so stop() can reach the shell before its peer is shown.
      this.shell = shell;
      SwingUtilities.invokeLater(() ->
      {
        // removeAll drops the progress indicator along with anything else the panel holds.
        removeAll();
        add(peer, BorderLayout.CENTER);
        revalidate();
        repaint();
      });
    }

    public boolean isActive() { return !stopped; }

    public void shellStarted()
    {
      log("Workbench started for " + documentBase, null);
    }

    public void reset()
    {
      bootEnv.message(app().getLexString("loading", "Loading Workbench..."));
      progress.repaint();
    }

    public void progress(URL url, long readSoFar, long total)
    {
      // Integer division: 2560 bytes read shows "(2 kb)". total is not shown.
      bootEnv.message("Downloading " + url.getPath() + " (" + readSoFar / 1024 + " kb)");
      progress.repaint();
    }

    final boolean isAx;
    private final URL documentBase;
    private final Map<String, String> params;
    private RemoteWbBootEnv bootEnv;
    private ProgressIndicator progress;
    private volatile Object shell;
    private volatile boolean stopped;
  }

  private final View browser;
  /**
   * Written in pageLoaded on the browser's threads and read in back and close, hence volatile.
   */
  private volatile AppletInstance applet;
  private volatile String page;

  static final String CANNOT_START_MSG = "The station does not allow Web Start.";
  static final String CANNOT_START_MSG_GENERAL = "Cannot start Niagara Web Start: the station cannot be reached.";

  /**
   * The reluctant .*? with DOTALL ends the body at the first </applet>, even across lines.
   */
  private static final Pattern APPLET = Pattern.compile("<applet([^>]*)>(.*?)</applet>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern PARAM = Pattern.compile("<param([^>]*)>", Pattern.CASE_INSENSITIVE);
  private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^\\s\"'>]+))");
  private static final String START_PAGE = "<html><body><h2>Niagara Web Launcher</h2>" +
    "<form action=\"" + JxBrowserUtil.WORKBENCH_HOST + "connect\"><p>Station address: " +
    "<input type=\"text\" name=\"host\" size=\"40\" value=\"https://\"></p>" +
    "<input type=\"submit\" value=\"Open\"></form></body></html>";
}
