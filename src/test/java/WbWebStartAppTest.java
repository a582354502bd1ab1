import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.webstart.service.BasicService;

import java.awt.HeadlessException;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Niagara Web Start's start against the station stand-in: parameters, first page, refusal,
 * settings file, navigation and the download of the station's jars.
 */
class WbWebStartAppTest
{
  @Test
  void startReadsTheStationsParametersAndOpensItsCodeBase()
    throws Exception
  {
    try (StationFixture station = new StationFixture("n4", temp))
    {
      // The title is passed with its value in a single argument.
      WbWebStartApp.main(new String[] { "host=" + station.url, "-title " + "U3RhdGlvbg==" });
      WbWebStartApp app = WbWebStartApp.instance();
      // The stub station turns JxBrowser off; the useJxBrowser argument overrides it below.
      assertEquals("false", app.getParameter("jxbrowserEnabled"));
      assertFalse(app.useJxBrowser());
      assertEquals(station.url, initialUrl(app));
      assertEquals("Loading Workbench...", app.getLexString("loading", "default"));
      // An unknown key gives the default.
      assertEquals("default", app.getLexString("noSuchKey", "default"));

      WbWebStartApp.main(new String[] { "host=" + station.url, "useJxBrowser" });
      assertTrue(WbWebStartApp.instance().useJxBrowser());
    }
  }

  @Test
  void initialPathCookieGivesTheFirstPageAndIsDeleted()
    throws Exception
  {
    try (StationFixture station = new StationFixture("n4", temp))
    {
      // The path cookie is set as the station would set it.
      CookieHandler.getDefault().put(station.url.toURI(), Map.of("Set-Cookie", List.of("niagara_webstart_path=/about.html; Path=/")));
      WbWebStartApp.updateServiceManager(station.url);
      assertEquals(new URL(station.url, "/about.html"), initialUrl(WbWebStartApp.instance()));
      // An empty Cookie list shows that the path cookie was deleted once read.
      assertEquals(Map.of("Cookie", List.of()), CookieHandler.getDefault().get(station.url.toURI(), Map.of()));
    }
  }

  @Test
  void refusedOrUnreachableStationEndsInTheMessageDialog()
    throws Exception
  {
    try (StationFixture station = new StationFixture("refused", temp))
    {
      WbWebStartApp.updateServiceManager(station.url);
      WbWebStartApp app = WbWebStartApp.instance();
      HttpURLConnection conn = (HttpURLConnection)app.toUrl("/webstart/webstartparams").openConnection();
      assertEquals(403, conn.getResponseCode());
      // The body of the 403 response is the station's message.
      assertEquals("Web Start is disabled on this station.", app.tryReadMessageFromErrorStream(conn));
      // headless, the dialog that shows the station's message cannot open
      Exception e = assertThrows(InvocationTargetException.class, app::getInitialParameters);
      // Tests run headless, so the dialog fails with HeadlessException, wrapped by the reflective
      // call.
      assertInstanceOf(HeadlessException.class, e.getCause());
    }
    // A station that cannot be reached ends the same way.
    WbWebStartApp.updateServiceManager(new URL("http://127.0.0.1:9/"));
    assertInstanceOf(HeadlessException.class, assertThrows(InvocationTargetException.class,
      WbWebStartApp.instance()::getInitialParameters).getCause());
  }

  @Test
  void settingsFileGivesTheHost()
    throws Exception
  {
    File nwl = temp.resolve("station.nwl").toFile();
    Files.writeString(nwl.toPath(), "host=http://127.0.0.1:8080/\n");
    // The settings file comes first; the -icon flag does not hide its host.
    Map<String, String> args = WbWebStartApp.toArgsMap(new String[] { nwl.getPath(), "-icon" });
    assertEquals(Optional.of(new URL("http://127.0.0.1:8080/")), BasicService.getHostFromCommandLine(args));
    args = WbWebStartApp.toArgsMap(new String[] { nwl.getPath() });
    assertEquals(Optional.of(new URL("http://127.0.0.1:8080/")), BasicService.getHostFromCommandLine(args));
    args = WbWebStartApp.toArgsMap(new String[] { "-host=http://127.0.0.1:8080", "useJxBrowser", "http://127.0.0.1:8080/" });
    // However the host is given, the result carries the trailing slash.
    assertEquals(Optional.of(new URL("http://127.0.0.1:8080/")), BasicService.getHostFromCommandLine(args));
  }

  @Test
  void navigationAllowsTheStationAndWhitelistedHostsOnly()
    throws Exception
  {
    WbWebStartApp.updateServiceManager(new URL("http://127.0.0.1:8080/"));
    assertTrue(WbWebStartContentView.isAllowed("http://127.0.0.1:8080/ord?station:|slot:/"));
    assertTrue(WbWebStartContentView.isAllowed("https://www.vendor.example/docs"));
    assertTrue(WbWebStartContentView.isAllowed("about:blank"));
    assertFalse(WbWebStartContentView.isAllowed("http://127.0.0.1:8081/"));
    // Same host and port as the code base, but a different scheme.
    assertFalse(WbWebStartContentView.isAllowed("https://127.0.0.1:8080/"));
    assertFalse(WbWebStartContentView.isAllowed("http://outside.invalid/"));
  }

  @Test
  void stationsExtJarsAreDownloadedOntoTheClassPath()
    throws Exception
  {
    try (StationFixture station = new StationFixture("n4", temp))
    {
      WbWebStartApp app = station.startSession();
      AtomicLong read = new AtomicLong();
      DownloadListener listener = new DownloadListener()
      {
        public void reset() { }

        public void progress(URL url, long readSoFar, long total) { read.set(readSoFar); }
      };
      // a jar that fails to download: Workbench is not started, and the next start tries again
      Path list = station.folder.resolve("wb/webstartextjars");
      String jars = Files.readString(list);
      // The list now names a single jar that the station lacks.
      Files.writeString(list, "/webstart/ext/missing.jar\n");
      CountDownLatch failed = new CountDownLatch(1);
      app.ensureDependenciesDownloaded(listener, failed::countDown, station.applet("workbench.html"));
      // The callback is not called within 2 seconds; the await returns false.
      assertFalse(failed.await(2, TimeUnit.SECONDS));
      Files.writeString(list, jars);
      CountDownLatch done = new CountDownLatch(1);
      app.ensureDependenciesDownloaded(listener, done::countDown, station.applet("workbench.html"));
      assertTrue(done.await(20, TimeUnit.SECONDS));
      // The jar is stored under the launcher's bin/ext.
      assertTrue(new File(station.home(), "bin/ext/wbext.jar").isFile());
      assertTrue(read.get() > 0);
      // The jar's content is reachable from the system class loader.
      assertNotNull(ClassLoader.getSystemClassLoader().getResource("wbext/readme.txt"));
    }
  }

  static URL initialUrl(WbWebStartApp app)
    throws Exception
  {
    // getInitialURL is not accessible, so it is called by reflection.
    Method m = WbWebStartApp.class.getDeclaredMethod("getInitialURL");
    m.setAccessible(true);
    return (URL)m.invoke(app);
  }

  @TempDir
  Path temp;
}
