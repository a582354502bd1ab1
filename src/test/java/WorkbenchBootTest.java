import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.sys.Nre;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Workbench boots from the N4 and AX sample stations: modules, caches, session, shell.
 */
class WorkbenchBootTest
{
  /**
   * The cache follows the modulelist's build time, not the file contents. A changed file with the
   * same time is kept, and a new time forces a download.
   */
  @Test
  void n4BootDownloadsModulesThenTakesThemFromTheCacheUntilTheirBuildTimeChanges()
    throws Exception
  {
    try (StationFixture station = new StationFixture("n4", temp))
    {
      station.startSession();
      WbWebStartContentView.AppletInstance host = station.applet("workbench.html");
      new RemoteWbBootEnv(host).boot();
      File baja = new File(station.home(), "modules/baja-rt-4.14.0.1.jar");
      // A downloaded module's modification time is set to its build time from the modulelist.
      assertEquals(BUILD_TIME, baja.lastModified());
      long length = baja.length();

      // One byte is appended and the old time restored, so only the contents differ and the boot
      // must keep the file.
      Files.write(baja.toPath(), new byte[1], StandardOpenOption.APPEND);
      baja.setLastModified(BUILD_TIME);
      new RemoteWbBootEnv(host).boot();
      assertEquals(length + 1, baja.length());

      Path list = station.folder.resolve("wb/modulelist");
      // The build time is moved 900000 ms (15 minutes) later.
      Files.writeString(list, Files.readString(list).replace("baja;rt;4.14.0.1;" + BUILD_TIME, "baja;rt;4.14.0.1;" + (BUILD_TIME + 900000)));
      new RemoteWbBootEnv(host).boot();
      // The file is downloaded again: the appended byte is gone and the new time is stamped on it.
      assertEquals(length, baja.length());
      assertEquals(BUILD_TIME + 900000, baja.lastModified());
    }
  }

  @Test
  void failedModuleDownloadFailsAndKeepsTheCachedFile()
    throws Exception
  {
    try (StationFixture station = new StationFixture("n4", temp))
    {
      station.startSession();
      WbWebStartContentView.AppletInstance host = station.applet("workbench.html");
      RemoteWbBootEnv env = new RemoteWbBootEnv(host);
      env.boot();
      // Both the station's copy and the cached copy are removed, so gx can be found nowhere.
      delete(station.folder.resolve("wb/module/gx-rt.jar").toFile());
      File gx = new File(station.home(), "modules/gx-rt-4.14.0.1.jar");
      gx.delete();
      assertThrows(RuntimeException.class, () -> env.findModuleFiles("gx"));
      assertFalse(gx.exists());

      // the download breaks off: the file already there stays
      File baja = new File(station.home(), "modules/baja-rt-4.14.0.1.jar");
      byte[] cached = Files.readAllBytes(baja.toPath());
      // This fetch gives 10 bytes and then a connection reset, so the download fails partway.
      RemoteWbBootEnv broken = new RemoteWbBootEnv(host)
      {
        InputStream fetch(String name)
        {
          return new SequenceInputStream(new ByteArrayInputStream(new byte[10]), new InputStream()
          {
            public int read() throws IOException { throw new IOException("connection reset"); }
          });
        }
      };
      assertThrows(IOException.class, () -> broken.download("/module?name=baja-rt", baja, "Downloading"));
      // A failed download must leave the target byte for byte, so it cannot truncate or overwrite
      // the file before it completes.
      assertArrayEquals(cached, Files.readAllBytes(baja.toPath()));
    }
  }

  @Test
  void sharedModuleCacheIsUsedOnlyWhenItsCrcMatches()
    throws Exception
  {
    try (StationFixture station = new StationFixture("n4", temp))
    {
      // With this caching type the boot fills .sharedModuleCache beside the home folder.
      Files.writeString(station.folder.resolve("wb/modulecachinginfo"), "moduleCachingType=user\n");
      station.startSession();
      WbWebStartContentView.AppletInstance host = station.applet("workbench.html");
      new RemoteWbBootEnv(host).boot();
      File shared = new File(station.home().getParentFile(), ".sharedModuleCache");
      File gx = new File(shared, "gx-rt-4.14.0.1.jar");
      // The shared gx is changed but keeps its time. Its CRC no longer matches, so gx comes from
      // the private cache while baja still comes from the shared one.
      Files.write(gx.toPath(), new byte[1], StandardOpenOption.APPEND);
      gx.setLastModified(BUILD_TIME);

      RemoteWbBootEnv env = new RemoteWbBootEnv(host);
      env.boot();
      assertEquals(new File(station.home(), "modules/gx-rt-4.14.0.1.jar"), env.findModuleFiles("gx")[0]);
      assertEquals(new File(shared, "baja-rt-4.14.0.1.jar"), env.findModuleFiles("baja")[0]);
    }
  }

  @Test
  void bootWithoutTheStationsSessionIsAnAuthenticationFailure()
    throws Exception
  {
    try (StationFixture station = new StationFixture("n4", temp))
    {
      // The station is known but no session was started, so the boot is refused.
      WbWebStartApp.updateServiceManager(station.url);
      String page = Files.readString(station.folder.resolve("workbench.html"));
      RemoteWbBootEnv env = new RemoteWbBootEnv(WbWebStartContentView.findApplet(station.url + "workbench.html", page));
      assertTrue(assertThrows(IOException.class, env::boot).getMessage().startsWith("Authentication Failure"));
    }
  }

  @Test
  void appletArchiveTellsAxFromN4()
    throws Exception
  {
    Path stations = Path.of("stubs/stations");
    String url = "http://127.0.0.1:8080/";
    assertFalse(WbWebStartContentView.findApplet(url, Files.readString(stations.resolve("n4/workbench.html"))).isAx);
    assertTrue(WbWebStartContentView.findApplet(url, Files.readString(stations.resolve("ax/axworkbench.html"))).isAx);
    // A page with no applet gives null.
    assertNull(WbWebStartContentView.findApplet(url, Files.readString(stations.resolve("n4/index.html"))));
  }

  @Test
  void axBootUsesTheDownloadedExtJarsAndBaja()
    throws Exception
  {
    try (StationFixture station = new StationFixture("ax", temp))
    {
      WbWebStartApp app = station.startSession();
      WbWebStartContentView.AppletInstance host = station.applet("axworkbench.html");
      CountDownLatch done = new CountDownLatch(1);
      app.ensureDependenciesDownloaded(host, done::countDown, host);
      assertTrue(done.await(20, TimeUnit.SECONDS));
      // from here on the boot can only take them from the caches
      delete(station.folder.resolve("wb/ext").toFile());
      delete(station.folder.resolve("wb/module").toFile());

      RemoteWbBootEnvAx first = new RemoteWbBootEnvAx(host);
      first.boot();
      assertSame(first, Nre.getBootEnv());
      URL[] urls = ((URLClassLoader)first.bajaLoader).getURLs();
      // The names are sorted so the comparison does not depend on the loader's order.
      assertEquals("[axext.jar, baja-3.8.41.jar]", Arrays.toString(Arrays.stream(urls).map(u -> new File(u.getPath()).getName()).sorted().toArray()));

      // another station with the same modules takes the NRE booted, though an NRE of other modules is listed before it
      String envId = "wb(" + station.url + ")";
      // The booted environment is re-registered under another id, and an NRE of other modules is
      // listed first. The lookup must therefore match on modules rather than take the first entry.
      System.getProperties().put("wb(same)", System.getProperties().remove(envId));
      System.setProperty("wb(same).modules", System.getProperty(envId + ".modules"));
      System.setProperty("wb(other).modules", "other;1.0");
      System.setProperty("envId.list", "wb(other)|wb(same)");
      RemoteWbBootEnvAx second = new RemoteWbBootEnvAx(host);
      second.boot();
      // The same loader means the NRE was reused, not booted a second time.
      assertSame(first.bajaLoader, second.bajaLoader);
    }
  }

  @Test
  void shellIsMountedInTheAppletAndStoppedWithIt()
    throws Exception
  {
    try (StationFixture station = new StationFixture("n4", temp))
    {
      station.startSession();
      WbWebStartContentView.AppletInstance applet = station.applet("workbench.html");
      applet.start();
      // This waits up to 20 s for the shell to replace the ProgressIndicator.
      long end = System.currentTimeMillis() + 20000;
      while (applet.getComponent(0) instanceof ProgressIndicator && System.currentTimeMillis() < end)
      {
        Thread.sleep(100);
      }
      JPanel peer = (JPanel)applet.getComponent(0);
      // The peer's last component is its status label.
      JLabel status = (JLabel)peer.getComponent(peer.getComponentCount() - 1);
      assertEquals("started", status.getText());
      applet.stop(true);
      assertEquals("stopped", status.getText());
    }
  }

  /**
   * Deletes recursively. listFiles gives null for a plain or missing file, which ends the
   * recursion.
   */
  private static void delete(File file)
  {
    File[] kids = file.listFiles();
    if (kids != null) Arrays.stream(kids).forEach(WorkbenchBootTest::delete);
    file.delete();
  }

  @TempDir
  Path temp;

  /**
   * The fixed build time in ms that the sample stations' modulelist records.
   */
  private static final long BUILD_TIME = 1700000000000L;
}
