package com.tridium.webstart.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.awt.HeadlessException;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import station.StationServer;

/**
 * The update check against the update server stand-in: query, download and checksum.
 */
class WbLiteUpdaterTest
{
  @Test
  void offersTheLinuxUpdateAndDownloadsItCheckingItsChecksum(@TempDir Path home)
    throws Exception
  {
    System.setProperty("user.home", home.toString());
    HttpServer server = StationServer.start(0, UPDATE.toFile());
    try
    {
      System.setProperty("wbLite.updateUrl", "http://127.0.0.1:" + server.getAddress().getPort());
      UpdateInfo info = WbLiteUpdater.queryServer();
      assertEquals("4.15.0.0", info.getAvailableVersion());
      assertEquals("SHA-256", info.getChecksumAlg());

      File file = WbLiteUpdater.downloadUpdate(info);
      // The installer is saved to Downloads under user.home and named from the offered version.
      assertEquals(home.resolve("Downloads/webLauncher-4.15.0.0.msi").toFile(), file);
      assertArrayEquals(Files.readAllBytes(UPDATE.resolve(info.getInstallFileName())), Files.readAllBytes(file.toPath()));

      // a wrong checksum ends in the crcCheckFailed dialog, which cannot open headless
      info.setChecksum(new byte[32]);
      assertThrows(HeadlessException.class, () -> WbLiteUpdater.downloadUpdate(info));
    }
    finally
    {
      server.stop(0);
    }
    // Once the server is stopped, the query fails with this message.
    Exception e = assertThrows(Exception.class, WbLiteUpdater::queryServer);
    assertEquals("Unable to query the latest version", e.getMessage());
  }

  private static final Path UPDATE = Path.of("stubs/stations/update");
}
