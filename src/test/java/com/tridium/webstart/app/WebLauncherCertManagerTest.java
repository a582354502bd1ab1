package com.tridium.webstart.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The cert manager's commands on the trust store under the Niagara user home.
 */
class WebLauncherCertManagerTest
{
  @Test
  void importsListsAndDeletesACertificate(@TempDir Path home)
    throws Exception
  {
    System.setProperty("user.home", home.toString());
    // trim drops the newline that follows the message.
    assertEquals("Certificate imported successfully.", run("-importcert", PEM, "station").trim());
    assertTrue(new File(home.toFile(), "niagara/webLauncher/userHome/security").list().length > 0);

    String list = run("-list");
    assertTrue(list.contains("Trust store contains 1 entries."), list);
    // Each entry is printed as its alias, Subject and Issuer on separate lines.
    assertTrue(list.contains("station:\nSubject: CN=station.example\nIssuer: CN=station.example\n"), list);
    // The fingerprint is the SHA-1 of the DER encoding in upper-case hex pairs joined by colons.
    assertTrue(list.contains("Fingerprint (SHA1): " + sha1()), list);

    // An existing alias is refused rather than overwritten, and deleting a missing alias is
    // reported.
    assertTrue(run("-importcert", PEM, "station").startsWith("Alias station already present"));
    assertEquals("Certificate deleted successfully.", run("-delete", "station").trim());
    assertTrue(run("-delete", "station").startsWith("Alias station not present"));
    assertTrue(run("-list").contains("Trust store contains 0 entries."));
  }

  @Test
  void printsTheUsageForAnythingElse()
  {
    // No command, an unknown command and commands short of arguments all print the usage.
    String[][] wrong = { {}, { "-export" }, { "-importcert", PEM }, { "-delete" } };
    for (String[] args : wrong)
    {
      assertTrue(run(args).contains("certManager <command>"));
    }
  }

  private static String sha1()
    throws Exception
  {
    X509Certificate cert;
    try (FileInputStream in = new FileInputStream(PEM))
    {
      cert = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(in);
    }
    StringBuilder sb = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()))
    {
      // A colon goes before every pair but the first.
      sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));
    }
    return sb.toString();
  }

  /**
   * System.out is restored in finally, so a throwing main does not leave later output captured.
   */
  static String run(String... args)
  {
    PrintStream out = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes, true));
    try
    {
      WebLauncherCertManager.main(args);
    }
    finally
    {
      System.setOut(out);
    }
    return bytes.toString();
  }

  static final String PEM = "src/test/resources/station.pem";
}
