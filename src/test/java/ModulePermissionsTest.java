import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.nre.security.policy.NiagaraPermissionGroup;
import com.tridium.sys.module.ManagedModuleFile;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.net.SocketPermission;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.PropertyPermission;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The permissions that a module's module.xml asks for, as WbLite's legacy policy grants them.
 */
class ModulePermissionsTest
{
  @Test
  void moduleXmlGivesTheModulesOwnPermissionsAndItsNiagaraGroups(@TempDir Path temp)
    throws Exception
  {
    File jar = temp.resolve("workbench-wb.jar").toFile();
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)))
    {
      out.putNextEntry(new JarEntry("META-INF/module.xml"));
      // Only module.xml is packed, copied from the stub station's module folder.
      out.write(Files.readAllBytes(Path.of("stubs/stations/n4/wb/module/workbench-wb.jar/META-INF/module.xml")));
    }

    WebLauncherModulePermissionGroup own = new WebLauncherModulePermissionGroup(jar);
    own.parsePermissions();
    // The module's own permissions are exactly read access to the niagara.* properties.
    assertEquals(Set.of(new PropertyPermission("niagara.*", "read")), own.getImpliedPermissions());

    // The nested class is reached by reflection with setAccessible, so its binary name must match
    // exactly.
    Constructor<?> c = Class.forName("WebLauncherPolicyUtil$WebLauncherManagedModuleFile").getDeclaredConstructor(File.class);
    c.setAccessible(true);
    Set<NiagaraPermissionGroup> groups = WebLauncherXmlPolicyParser.parseNiagaraPermissionGroups((ManagedModuleFile)c.newInstance(jar));
    NiagaraPermissionGroup group = groups.iterator().next();
    assertEquals(1, groups.size());
    assertEquals("NETWORK_COMMUNICATION", group.getType());
    // The network group's first permission must at least imply connecting to the local station
    // port.
    assertTrue(group.getImpliedPermissions().iterator().next().implies(new SocketPermission("127.0.0.1:8080", "connect")));
  }
}
