// Stand-in for a Niagara station's web server: serves a sample station folder over HTTP.
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A small station web server: the request path (plus a query's value) names a file under the
 * folder; folders named *.jar are served zipped, /wb/readzip/ bodies gzipped, a *.403 file
 * answers 403, and /wb/ requests without a JSESSIONID cookie are redirected to /login.
 */
public class StationServer
{
  public static void main(String[] args) throws IOException
  {
    HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
    System.out.println("station " + args[1] + " at http://127.0.0.1:" + server.getAddress().getPort() + "/");
  }

  /** Starts a server for the folder on 127.0.0.1 (port 0: any free port). */
  public static HttpServer start(int port, File folder) throws IOException
  {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", h -> handle(h, folder));
    server.start();
    return server;
  }

  private static void handle(HttpExchange h, File folder) throws IOException
  {
    String path = h.getRequestURI().getPath();
    String cookie = h.getRequestHeaders().getFirst("Cookie");
    if (cookie == null || !cookie.contains("JSESSIONID="))
    {
      if (path.startsWith("/wb/"))
      {
        h.getResponseHeaders().set("Location", "/login");
        send(h, 302, null);
        return;
      }
      h.getResponseHeaders().set("Set-Cookie", "JSESSIONID=" + Long.toHexString(RANDOM.nextLong()) + "; Path=/");
    }
    String query = h.getRequestURI().getRawQuery();
    if (query != null)
    {
      path += "/" + URLDecoder.decode(query.replaceAll("&.*", "").replaceAll("^[^=]*=", ""), StandardCharsets.UTF_8);
    }
    File f = new File(folder, path.equals("/login") ? "login.html" : path);
    if (f.isDirectory() && !f.getName().endsWith(".jar"))
    {
      f = new File(f, "index.html");
    }
    File refusal = new File(f.getPath() + ".403");
    if (!f.exists())
    {
      f = new File(f.getPath() + ".jar");
    }
    byte[] body;
    if (path.contains("..") || !f.exists())
    {
      body = refusal.isFile() ? Files.readAllBytes(refusal.toPath()) : null;
      send(h, body == null ? 404 : 403, body);
      return;
    }
    body = f.isDirectory() ? zip(f.toPath()) : Files.readAllBytes(f.toPath());
    if (path.startsWith("/wb/readzip/"))
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try (GZIPOutputStream gz = new GZIPOutputStream(out))
      {
        gz.write(body);
      }
      body = out.toByteArray();
    }
    String name = f.getName();
    h.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html"
      : name.endsWith(".png") ? "image/png"
      : name.endsWith(".properties") || !name.contains(".") ? "text/plain" : "application/octet-stream");
    send(h, 200, body);
  }

  private static void send(HttpExchange h, int code, byte[] body) throws IOException
  {
    boolean empty = body == null || body.length == 0 || h.getRequestMethod().equals("HEAD");
    if (body != null)
    {
      h.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
    }
    h.sendResponseHeaders(code, empty ? -1 : body.length);
    try (OutputStream out = h.getResponseBody())
    {
      if (!empty)
      {
        out.write(body);
      }
    }
  }

  /** Zips the folder's files, sorted by path with fixed times, so the bytes never change. */
  private static byte[] zip(Path dir) throws IOException
  {
    List<Path> files;
    try (var walk = Files.walk(dir))
    {
      files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(out))
    {
      for (Path p : files)
      {
        ZipEntry e = new ZipEntry(dir.relativize(p).toString().replace(File.separatorChar, '/'));
        e.setTime(0);
        zip.putNextEntry(e);
        zip.write(Files.readAllBytes(p));
        zip.closeEntry();
      }
    }
    return out.toByteArray();
  }

  private static final SecureRandom RANDOM = new SecureRandom();
}
