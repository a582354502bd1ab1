import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import station.StationServer;

/**
 * A station stand-in serving a copy of a sample station folder, for one test; the
 * Niagara user home in a temporary folder.
 */
class StationFixture
  implements AutoCloseable
{
  StationFixture(String station, Path temp)
    throws IOException
  {
    folder = temp.resolve(station);
    Path source = Path.of("stubs/stations", station);
    try (Stream<Path> files = Files.walk(source))
    {
      for (Path p : (Iterable<Path>)files::iterator)
      {
        // Files.walk visits a directory before its contents, so each directory is copied, empty,
        // before the files inside it.
        Files.copy(p, folder.resolve(source.relativize(p).toString()));
      }
    }
    // The launcher's home, as home() builds it, lies under this test's temporary folder.
    System.setProperty("user.home", temp.resolve("home").toString());
    // A fresh cookie manager drops the cookies of earlier tests.
    CookieHandler.setDefault(new CookieManager());
    // Port 0 takes a free port; url is then read from the bound address.
    server = StationServer.start(0, folder.toFile());
    url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
  }

  /**
   * Make the launcher's services for the station, and open a session with it.
   */
  WbWebStartApp startSession()
    throws IOException
  {
    WbWebStartApp.updateServiceManager(url);
    // Reading the root page opens the session through the default cookie handler.
    read("");
    return WbWebStartApp.instance();
  }

  String read(String path)
    throws IOException
  {
    try (InputStream in = new URL(url, path).openStream())
    {
      return new String(in.readAllBytes());
    }
  }

  WbWebStartContentView.AppletInstance applet(String page)
    throws IOException
  {
    // url ends with "/", so url + page is the page's address.
    return WbWebStartContentView.findApplet(url + page, read(page));
  }

  File home()
  {
    return new File(System.getProperty("user.home"), "niagara/webLauncher/userHome");
  }

  @Override
  public void close()
  {
    server.stop(0);
  }

  final Path folder;
  final HttpServer server;
  final URL url;
}
