package com.tridium.webstart.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import station.StationServer;

/**
 * WbLite started from the install folder (target/webLauncher): the config file is made on
 * the first run and read after, and the bin/ext cache is cleared.
 */
class WbLiteAppIT
{
  @Test
  void configIsMadeOnTheFirstRunAndReadAfterAndTheCacheCleared(@TempDir Path temp)
    throws Exception
  {
    // user.dir is pointed at the built install folder, which the launcher takes as its install
    // location.
    System.setProperty("user.dir", new File("target/webLauncher").getAbsolutePath());
    System.setProperty("user.home", temp.toString());
    File home = new File(temp.toFile(), "niagara/webLauncher/userHome");
    File cached = new File(home, "bin/ext/old.jar");
    cached.getParentFile().mkdirs();
    // This is a stale jar in bin/ext that the start must remove.
    cached.createNewFile();
    Path update = Files.createDirectory(temp.resolve("update"));
    Files.writeString(update.resolve("webLauncherVersion-lnx-x64.properties"), "version=0.0.0.1\nfile=old.msi\ncrc=00\ncrcAlg=SHA-256\n");
    // Port 0 takes any free port, and the real one goes into wbLite.updateUrl.
    HttpServer server = StationServer.start(0, update.toFile());
    System.setProperty("wbLite.updateUrl", "http://127.0.0.1:" + server.getAddress().getPort());
    WbLiteApp.main(new String[0]);
    server.stop(0);

    File config = new File(home.getParentFile(), "WebLauncherConfig.properties");
    assertEquals("false", load(config).getProperty("disableFutureVersionChecks"));
    assertFalse(cached.exists());

    // read, not made again: a failed update check shows no dialog (headless, one would throw)
    Files.writeString(config.toPath(), "disableFutureVersionChecks=true\n");
    // Nothing answers on port 9 here, so the update check fails.
    System.setProperty("wbLite.updateUrl", "http://127.0.0.1:9/");
    WbLiteApp.main(new String[0]);
    assertTrue(Boolean.parseBoolean(load(config).getProperty("disableFutureVersionChecks")));
  }

  private static Properties load(File file)
    throws Exception
  {
    Properties props = new Properties();
    try (java.io.FileInputStream in = new java.io.FileInputStream(file))
    {
      props.load(in);
    }
    return props;
  }
}
