import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.cookie.Cookie;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.time.Timestamp;

import java.awt.Component;
import java.awt.Container;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The JxBrowser view: its cookies are Java's too, pages of other hosts are refused, and
 * Workbench can be left for the page before it.
 */
class JxBrowserViewTest
{
  @Test
  void viewSharesTheStationsSessionWithJavaAndRefusesOtherHosts()
    throws Exception
  {
    try (StationFixture station = new StationFixture("n4", temp))
    {
      // The useJxBrowser argument selects JxView, whose constructor installs the cookie store
      // checked below.
      WbWebStartApp.main(new String[] { "host=" + station.url, "useJxBrowser" });
      WbWebStartContentView view = new WbWebStartContentView();
      view.load(station.url);
      CookieStore cookies = ((CookieManager)CookieHandler.getDefault()).getCookieStore();
      assertTrue(cookies instanceof JxBrowserCookieStore);
      // The session cookie that the browser received must be visible through Java's cookie API.
      waitFor(() -> names(cookies.get(URI.create(station.url.toString()))).contains("JSESSIONID"));
      HttpURLConnection conn = (HttpURLConnection)new URL(station.url, "/wb/webstartlex").openConnection();
      // Redirects are not followed, so a redirect shows as its own status instead of as the page
      // it leads to.
      conn.setInstanceFollowRedirects(false);
      assertEquals(200, conn.getResponseCode());

      // A host under .invalid is refused by intercept, which answers with a 403 page.
      view.load(new URL("http://outside.invalid/"));
      JEditorPane page = find(view);
      waitFor(() -> page.getText().contains("403"));

      // the start page shows an address that is not one as it was typed
      view.load(new URL(JxBrowserUtil.WORKBENCH_HOST + "connect?host=station+%3Cmain%3E"));
      // + decodes to a space and %3C and %3E to < and >. The address is not a URL, so the start
      // page shows it escaped.
      waitFor(() -> page.getText().contains("Not a station address: station &lt;main&gt;"));
    }
  }

  @Test
  void leavingWorkbenchForThePageBeforeKeepsTheNreForASecondAxPage()
    throws Exception
  {
    try (StationFixture station = new StationFixture("ax", temp))
    {
      WbWebStartApp.main(new String[] { "host=" + station.url, "useJxBrowser" });
      WbWebStartContentView view = new WbWebStartContentView();
      view.load(station.url);
      // The first page must have loaded, so that back() has a page to return to.
      waitFor(() -> find(view) != null && find(view).getText().contains("second page"));
      view.load(new URL(station.url, "axworkbench.html"));
      waitFor(() -> shellLabel(view, 3).equals("started"));
      // The runtime registered under wb(<station url>) is kept to compare after the second page.
      Object nre = System.getProperties().get("wb(" + station.url + ")");

      view.back();
      waitFor(() -> find(view) != null && find(view).getText().contains("second page"));
      view.load(new URL(station.url, "axworkbench2.html"));
      waitFor(() -> shellLabel(view, 3).equals("started"));
      // The same object proves that back() did not dispose the boot environment.
      assertSame(nre, System.getProperties().get("wb(" + station.url + ")"));
      assertEquals("boot env: wb(" + station.url + ")", shellLabel(view, 2));
    }
  }

  @Test
  void cookieStoreDropsSessionCookiesAndCorrectsTheOldSuperSessionCookie()
  {
    // OFF_SCREEN rendering needs no display.
    Engine engine = Engine.newInstance(EngineOptions.newBuilder(RenderingMode.OFF_SCREEN).build());
    Browser browser = engine.newBrowser();
    // A cookie without an expiration time is a session cookie, which the store leaves out.
    engine.cookieStore().put("http://127.0.0.1/", Cookie.newBuilder().name("session").value("1").build());
    engine.cookieStore().put("http://127.0.0.1/", Cookie.newBuilder().name("kept").value("2")
      .expirationTime(Timestamp.fromMillis(System.currentTimeMillis() + 60000)).build());
    JxBrowserCookieStore store = new JxBrowserCookieStore(browser);
    assertEquals(List.of("kept"), names(store.getCookies()));

    HttpCookie old = new HttpCookie("super_session_id", "s");
    old.setPath("/bajaux/webwidget/");
    store.add(URI.create("http://localhost:8080/bajaux/webwidget/"), old);
    // The old cookie's path is /bajaux/webwidget/, yet it comes back for /ord, so the store widens
    // its path.
    assertEquals(List.of("super_session_id"), names(store.get(URI.create("http://localhost:8080/ord"))));
  }

  private static List<String> names(List<HttpCookie> cookies)
  {
    return cookies.stream().map(HttpCookie::getName).collect(Collectors.toList());
  }

  private static JEditorPane find(Container container)
  {
    for (Component c : container.getComponents())
    {
      // Depth-first: the first pane found is returned.
      JEditorPane pane = c instanceof JEditorPane ? (JEditorPane)c : c instanceof Container ? find((Container)c) : null;
      if (pane != null) return pane;
    }
    return null;
  }

  /**
   * The text of a label of the Workbench shell that the view shows, if it shows one.
   */
  private static String shellLabel(Container view, int index)
  {
    Component[] applet = view.getComponents();
    // Empty while the view shows the browser rather than the applet.
    if (applet.length == 0 || !(applet[0] instanceof WbWebStartContentView.AppletInstance)) return "";
    Component[] peer = ((Container)applet[0]).getComponents();
    return peer.length > 0 && peer[0] instanceof JPanel ? ((JLabel)((JPanel)peer[0]).getComponent(index)).getText() : "";
  }

  private static void waitFor(BooleanSupplier condition)
    throws InterruptedException
  {
    // 20 seconds at most; the final assert reports the condition if it never came true.
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
    {
      Thread.sleep(100);
    }
    assertTrue(condition.getAsBoolean());
  }

  @TempDir
  Path temp;
}
