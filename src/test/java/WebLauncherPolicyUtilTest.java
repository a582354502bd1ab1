import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;

import org.junit.jupiter.api.Test;

/**
 * WbLite's security policy: the launcher's own jars are granted, others are not.
 * (src/test/resources/test.policy grants the test's own code, which runs on under it.)
 */
class WebLauncherPolicyUtilTest
{
  /**
   * initPolicy sets both the JVM-wide policy and the security manager, which the next lines read
   * back.
   */
  @Test
  void policyGrantsTheInstallFoldersJarsAndTheSecurityManagerIsSet()
    throws Exception
  {
    WebLauncherPolicyUtil.initPolicy();
    assertNotNull(System.getSecurityManager());
    Policy policy = Policy.getPolicy();
    assertTrue(policy.implies(domain("ext/nre.jar"), new AllPermission()));
    assertTrue(policy.implies(domain("ext/jxbrowser/jxbrowser-7.17.jar"), new AllPermission()));
    // A jar outside the granted ones is refused even this narrow permission, not only
    // AllPermission.
    assertFalse(policy.implies(domain("ext/other.jar"), new RuntimePermission("exitVM.1")));
  }

  private static ProtectionDomain domain(String path)
    throws Exception
  {
    // Paths resolve against user.dir. policy.implies is asked directly, so the domain's own null
    // permissions play no part.
    File file = new File(System.getProperty("user.dir"), path);
    return new ProtectionDomain(new CodeSource(file.toURI().toURL(), (Certificate[])null), null);
  }
}
