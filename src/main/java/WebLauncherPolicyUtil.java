import com.tridium.nre.security.policy.AbstractPermissionGroupStore;
import com.tridium.nre.security.policy.NiagaraPermissionGroup;
import com.tridium.nre.security.policy.NiagaraPolicy;
import com.tridium.nre.security.policy.NiagaraPolicyUtil;
import com.tridium.security.BasePermissionGroup;
import com.tridium.security.GrantAllPermissionGroupStore;
import com.tridium.sys.module.ManagedModuleFile;
import com.tridium.util.jar.ModuleEntry;
import com.tridium.util.jar.ModuleFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.AllPermission;
import java.security.Permission;
import java.security.Policy;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.SecurityPermission;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.util.Version;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * Class for initializing the webLauncher's standard java security policy.
 */
class WebLauncherPolicyUtil {
  /**
   * Initialize the standard java policy file.
   */
  static void initPolicy() {
    // If the security manager is already set return, don't bother initializing.
    if (System.getSecurityManager() != null) {
      return;
    }

    try {
      // Try to load the key rings.
      // If there is an error move on.
      try {
        Class<?> bootstrapClass = Class.forName("com.tridium.nre.bootstrap.Bootstrap");
        Method loadKeyRingsMethod = bootstrapClass.getDeclaredMethod("loadKeyRings",
          String.class,
          String.class,
          boolean.class);

        loadKeyRingsMethod.setAccessible(true);

        String secDir = System.getProperty("niagara.user.home") + "/security";
        loadKeyRingsMethod.invoke(bootstrapClass, secDir, ".km", false);
      } catch (Exception e) {
        //ignore
      }

      // Create a new niagara policy.
      NiagaraPolicy niagaraPolicy = new NiagaraPolicy();
      niagaraPolicy.bootstrap();
      Policy.setPolicy(niagaraPolicy);

      // Call NiagaraPolicyUtil init with the given permission group store.
      // Attempt to call init with 2 params; if that fails use the legacy init method with 3 params.
      try {
        NiagaraPolicyUtil.init(new GrantAllPermissionGroupStore(), NiagaraPolicy.PolicyType.WORKBENCH);
        grantBinExtPermissions();
      } catch (Throwable e) {
        // The 2 parameter init failed,
        // call the init method with 3 parameters instead.
        e.printStackTrace();
        legacy = true;
        Class<?> delegateClass = Class.forName("com.tridium.nre.security.policy.IPolicyDelegate");
        Object delegateArray = Array.newInstance(delegateClass, 0);
        Method initMethod = NiagaraPolicyUtil.class.getMethod("init",
          AbstractPermissionGroupStore.class,
          NiagaraPolicy.PolicyType.class,
          delegateArray.getClass());
        initMethod.invoke(NiagaraPolicyUtil.class, store, NiagaraPolicy.PolicyType.WORKBENCH, delegateArray);

        grantBinExtPermissionsLegacy(store);

        // If we have any queued module files attempt to parse their permissions and to add them to the Permission Group Store.
        for (File moduleFile : moduleFiles) {
          grantModulePermissions(moduleFile);
        }
      }

      // Set the security manager.
      System.setSecurityManager(new SecurityManager());
    } catch (Exception e) {
      log.log(Level.WARNING, "Could not initialize Security Manager.", e);
      throw new SecurityException("Could not initialize Security Manager");
    }
  }

  /**
   * Initialize the permissions of a module file into the niagaraPolicy system.
   * Note that before the niagaraPolicy is set up this method only queues up modules (the granting does not specifically occur until the init method is called).
   *
   * @param moduleFile module file to grant permissions.
   */
  static void loadModulePermissions(File moduleFile) {
    // Check if the security manager is null or not.
    SecurityManager sm = System.getSecurityManager();
    if (sm == null) {
      // Security manager is null so
      // queue up this module's permissions group to be added in the init method.
      moduleFiles.add(moduleFile);
    } else if (legacy) {
      // Security manager is set
      // This is the legacy policy so go ahead and just grant the permissions by calling grantModulePermissions.
      try {
        AccessController.doPrivileged((PrivilegedExceptionAction<Void>)() -> {
          grantModulePermissions(moduleFile);
          return null;
        });
      } catch (PrivilegedActionException e) {
        log.log(Level.SEVERE, String.format("Could not parse permissions for <%s>", moduleFile.getName()), e.getException());
      }
    }
  }

  /**
   * Permission group that grants all permissions.
   */
  private static class AllPermissionGroup extends BasePermissionGroup {
    AllPermissionGroup() {
      super(NiagaraPermissionGroup.RiskLevel.SEVERE, EnumSet.noneOf(NiagaraPermissionGroup.Flags.class),
        "Grants the module all permissions.");
    }

    @Override
    public List<ParameterInfo> getParameterInfo() {
      return null;
    }

    @Override
    public String getType() {
      return "ALL";
    }

    @Override
    protected NiagaraPermissionGroup copy() {
      return new AllPermissionGroup();
    }

    @Override
    public Set<Permission> getImpliedPermissions() {
      return permissionSet;
    }

    private static final Set<Permission> permissionSet;
    static {
      permissionSet = new HashSet<>();
      permissionSet.add(new AllPermission());
      permissionSet.add(new SecurityPermission("putProviderProperty.BCJSSE"));
    }
  }

  /**
   * Minimal ManagedModuleFile backed by a module jar, used to parse the module's permission groups.
   */
  private static class WebLauncherManagedModuleFile implements ManagedModuleFile {
    public WebLauncherManagedModuleFile(File moduleFile) {
      this.moduleFile = moduleFile;
    }

    @Override
    public boolean describesFile(File aFile) {
      return false;
    }

    @Override
    public RuntimeProfile getRuntimeProfile() {
      return null;
    }

    @Override
    public String getModulePartName() {
      return moduleFile.getName();
    }

    @Override
    public Version getBajaVersion() {
      return null;
    }

    @Override
    public String getVendor() {
      return null;
    }

    @Override
    public Version getVendorVersion() {
      return null;
    }

    @Override
    public String getDescription() {
      return null;
    }

    @Override
    public long getBuildTime() {
      return 0;
    }

    @Override
    public boolean isAutoloadModule() {
      return false;
    }

    @Override
    public boolean isReloadableModule() {
      return false;
    }

    @Override
    public XElem getManifest() {
      try (ModuleFile jar = new ModuleFile(moduleFile)) {
        ModuleEntry entry = jar.getJarEntry("META-INF/module.xml");
        return XParser.make(new BufferedInputStream(entry.getInputStream())).parse();
      } catch (Exception e) {
        throw new SecurityException("Could not get module manifest");
      }
    }

    @Override
    public boolean hasJavaPermissions() {
      return false;
    }

    @Override
    public boolean hasNiagaraPermissions() {
      return false;
    }

    @Override
    public String getFileName() {
      return null;
    }

    @Override
    public long getFileLength() {
      return 0;
    }

    @Override
    public long getFileLastModified() {
      return 0;
    }

    @Override
    public File getFile() {
      return null;
    }

    @Override
    public String getModuleName() {
      return moduleFile.getName();
    }

    @Override
    public String getParentPath() {
      return null;
    }

    File moduleFile;
  }

  /**
   * Grant the permissions for the following bin/ext jars.
   */
  private static void grantBinExtPermissions() throws IOException {
    String home = System.getProperty("user.dir");
    String source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext", "jxbrowser",
      "jxbrowser-7.17.jar"));
    NiagaraPolicyUtil.grantPermissionGroup(source, new AllPermissionGroup());

    // jxbrowser-swing-7.17.jar
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext", "jxbrowser",
      "jxbrowser-swing-7.17.jar"));
    NiagaraPolicyUtil.grantPermissionGroup(source, new AllPermissionGroup());

    // bcprov-jdk15on-1.68.jar
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext", "bcstd", "bcprov-jdk15on-1.68.jar"));
    NiagaraPolicyUtil.grantPermissionGroup(source, new AllPermissionGroup());

    // bctls-jdk15on-1.68.jar
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext", "bcstd", "bctls-jdk15on-1.68.jar"));
    NiagaraPolicyUtil.grantPermissionGroup(source, new AllPermissionGroup());

    // jetty-all-compact3-9.4.40.v20210413.jar
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext", "jetty-all-compact3-9.4.40.v20210413.jar"));
    NiagaraPolicyUtil.grantPermissionGroup(source, new AllPermissionGroup());

    // nre.jar
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext", "nre.jar"));
    NiagaraPolicyUtil.grantPermissionGroup(source, new AllPermissionGroup());

    // wblite.jar
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext", "wblite.jar"));
    NiagaraPolicyUtil.grantPermissionGroup(source, new AllPermissionGroup());

    // webLauncher.exe
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "webLauncher.exe"));
    NiagaraPolicyUtil.grantPermissionGroup(source, new AllPermissionGroup());

    // webLauncher_debug.exe
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "webLauncher_debug.exe"));
    NiagaraPolicyUtil.grantPermissionGroup(source, new AllPermissionGroup());
  }

  /**
   * Grant the permissions for the following bin/ext jars to the provided permissionGroupStore.
   */
  private static void grantBinExtPermissionsLegacy(GrantAllPermissionGroupStore permissionGroupStore) throws Exception {
    String home = System.getProperty("user.dir");
    Field permissionsMapField = GrantAllPermissionGroupStore.class.getDeclaredField("permissionMap");
    permissionsMapField.setAccessible(true);

    // Retrieve the permission group maps.
    //noinspection unchecked
    Map<String, Set<NiagaraPermissionGroup>> permissionMap = (Map<String, Set<NiagaraPermissionGroup>>) permissionsMapField.get(permissionGroupStore);

    // jxbrowser-7.17.jar
    String source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext", "jxbrowser",
      "jxbrowser-7.17.jar"));
    permissionMap.computeIfAbsent(source, k -> new HashSet<>()).add(new AllPermissionGroup());

    // jxbrowser-swing-7.17.jar
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext", "jxbrowser",
      "jxbrowser-swing-7.17.jar"));
    permissionMap.computeIfAbsent(source, k -> new HashSet<>()).add(new AllPermissionGroup());

    // bcprov-jdk15on-1.68.jar
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext", "bcstd", "bcprov-jdk15on-1.68.jar"));
    permissionMap.computeIfAbsent(source, k -> new HashSet<>()).add(new AllPermissionGroup());

    // bctls-jdk15on-1.68.jar
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext", "bcstd", "bctls-jdk15on-1.68.jar"));
    permissionMap.computeIfAbsent(source, k -> new HashSet<>()).add(new AllPermissionGroup());

    // jetty-all-compact3-9.4.40.v20210413.jar
    source = NiagaraPolicyUtil.canonicalizeCodeSource(
      Paths.get(home, "ext", "jetty-all-compact3-9.4.40.v20210413.jar"));
    permissionMap.computeIfAbsent(source, k -> new HashSet<>()).add(new AllPermissionGroup());

    // nre.jar
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext", "nre.jar"));
    permissionMap.computeIfAbsent(source, k -> new HashSet<>()).add(new AllPermissionGroup());

    // wblite.jar
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "ext", "wblite.jar"));
    permissionMap.computeIfAbsent(source, k -> new HashSet<>()).add(new AllPermissionGroup());

    // webLauncher.exe
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "webLauncher.exe"));
    permissionMap.computeIfAbsent(source, k -> new HashSet<>()).add(new AllPermissionGroup());

    // webLauncher_debug.exe
    source = NiagaraPolicyUtil.canonicalizeCodeSource(Paths.get(home, "webLauncher_debug.exe"));
    permissionMap.computeIfAbsent(source, k -> new HashSet<>()).add(new AllPermissionGroup());
  }

  /**
   * Legacy method that manually grants the module permission group and the
   * application groups to the grant all permission group store.
   * Note this uses reflection to reach the store's permission map.
   *
   * @param moduleFile module file to retrieve permissions from
   */
  private static void grantModulePermissions(File moduleFile) throws Exception {
    // Retrieve the reflection fields.
    Field permissionsMapField = GrantAllPermissionGroupStore.class.getDeclaredField("permissionMap");
    permissionsMapField.setAccessible(true);

    // Retrieve the permission group maps.
    //noinspection unchecked
    Map<String, Set<NiagaraPermissionGroup>> permissionMap = (Map<String, Set<NiagaraPermissionGroup>>) permissionsMapField.get(store);

    // Canonicalize the jar file's code source.
    String codeSource = NiagaraPolicyUtil.canonicalizeCodeSource(moduleFile.getCanonicalPath());

    // Attempt to add the legacy permission group.
    WebLauncherModulePermissionGroup permissionGroup = new WebLauncherModulePermissionGroup(moduleFile);
    permissionGroup.parsePermissions();
    permissionMap.computeIfAbsent(codeSource, k -> new HashSet<>()).add(permissionGroup);

    // Attempt to add the application granted permission groups.
    Set<NiagaraPermissionGroup> niagaraPermissionGroups =
      WebLauncherXmlPolicyParser.parseNiagaraPermissionGroups(new WebLauncherManagedModuleFile(moduleFile));
    if (log.isLoggable(Level.FINER)) {
      for (NiagaraPermissionGroup group : niagaraPermissionGroups) {
        log.finer("Found group " + group.getType() + " for module " + moduleFile.getName());
      }
      if (niagaraPermissionGroups.isEmpty()) {
        log.finer("Did not find permission group for module " + moduleFile.getName());
      }
    }
    permissionMap.computeIfAbsent(codeSource, k -> new HashSet<>()).addAll(niagaraPermissionGroups);
  }

  private static final Logger log = Logger.getLogger("security.niagaraPolicy");
  private static GrantAllPermissionGroupStore store = new GrantAllPermissionGroupStore();
  private static Set<File> moduleFiles = new HashSet<>();
  private static boolean legacy = false;
}
