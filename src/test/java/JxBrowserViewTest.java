import static org.junit.jupiter.api.Assertions.assertEquals;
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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The JxBrowser view: its cookies are Java's too, and pages of other hosts are refused.
 */
class JxBrowserViewTest
{
  @Test
  void viewSharesTheStationsSessionWithJavaAndRefusesOtherHosts()
    throws Exception
  {
    try (StationFixture station = new StationFixture("n4", temp))
    {
      WbWebStartApp.main(new String[] { "host=" + station.url, "useJxBrowser" });
      WbWebStartContentView view = new WbWebStartContentView();
      view.load(station.url);
      CookieStore cookies = ((CookieManager)CookieHandler.getDefault()).getCookieStore();
      assertTrue(cookies instanceof JxBrowserCookieStore);
      waitFor(() -> names(cookies.get(URI.create(station.url.toString()))).contains("JSESSIONID"));
      HttpURLConnection conn = (HttpURLConnection)new URL(station.url, "/wb/webstartlex").openConnection();
      conn.setInstanceFollowRedirects(false);
      assertEquals(200, conn.getResponseCode());

      view.load(new URL("http://outside.invalid/"));
      JEditorPane page = find(view);
      waitFor(() -> page.getText().contains("403"));
    }
  }

  @Test
  void cookieStoreDropsSessionCookiesAndCorrectsTheOldSuperSessionCookie()
  {
    Engine engine = Engine.newInstance(EngineOptions.newBuilder(RenderingMode.OFF_SCREEN).build());
    Browser browser = engine.newBrowser();
    engine.cookieStore().put("http://127.0.0.1/", Cookie.newBuilder().name("session").value("1").build());
    engine.cookieStore().put("http://127.0.0.1/", Cookie.newBuilder().name("kept").value("2")
      .expirationTime(Timestamp.fromMillis(System.currentTimeMillis() + 60000)).build());
    JxBrowserCookieStore store = new JxBrowserCookieStore(browser);
    assertEquals(List.of("kept"), names(store.getCookies()));

    HttpCookie old = new HttpCookie("super_session_id", "s");
    old.setPath("/bajaux/webwidget/");
    store.add(URI.create("http://localhost:8080/bajaux/webwidget/"), old);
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
      JEditorPane pane = c instanceof JEditorPane ? (JEditorPane)c : c instanceof Container ? find((Container)c) : null;
      if (pane != null) return pane;
    }
    return null;
  }

  private static void waitFor(BooleanSupplier condition)
    throws InterruptedException
  {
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
