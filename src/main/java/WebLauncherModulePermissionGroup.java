import com.tridium.nre.security.policy.NiagaraPermissionGroup;
import com.tridium.security.BasePermissionGroup;
import com.tridium.util.jar.ModuleEntry;
import com.tridium.util.jar.ModuleFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.security.Permission;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * The permissions that a module jar asks for in its META-INF/module.xml
 * (&lt;permissions&gt;&lt;java-permission class= name= actions=/&gt;), or a named group of them.
 */
class WebLauncherModulePermissionGroup
  extends BasePermissionGroup
{
  WebLauncherModulePermissionGroup(File moduleFile)
  {
    this("MODULE", new HashSet<>());
    this.moduleFile = moduleFile;
  }

  WebLauncherModulePermissionGroup(String type, Set<Permission> permissions)
  {
    super(NiagaraPermissionGroup.RiskLevel.MEDIUM, EnumSet.noneOf(NiagaraPermissionGroup.Flags.class), type);
    this.type = type;
    this.permissions = permissions;
  }

  /**
   * Read the module's own permissions from its module.xml.
   */
  void parsePermissions()
    throws Exception
  {
    try (ModuleFile jar = new ModuleFile(moduleFile))
    {
      ModuleEntry entry = jar.getJarEntry("META-INF/module.xml");
      XElem permissionsElem = XParser.make(new BufferedInputStream(entry.getInputStream())).parse().elem("permissions");
      if (permissionsElem != null) permissions.addAll(parse(permissionsElem));
    }
  }

  /**
   * Make the permissions of the java-permission elements under the element.
   */
  static Set<Permission> parse(XElem elem)
    throws Exception
  {
    Set<Permission> result = new HashSet<>();
    for (XElem p : elem.elems("java-permission"))
    {
      Class<?> cls = Class.forName(p.get("class"));
      String name = p.get("name");
      String actions = p.get("actions");
      Constructor<?> c = actions != null ? cls.getConstructor(String.class, String.class) :
        name != null ? cls.getConstructor(String.class) : cls.getConstructor();
      result.add((Permission)(actions != null ? c.newInstance(name, actions) : name != null ? c.newInstance(name) : c.newInstance()));
    }
    return result;
  }

  @Override
  public List<ParameterInfo> getParameterInfo()
  {
    return null;
  }

  @Override
  public String getType()
  {
    return type;
  }

  @Override
  protected NiagaraPermissionGroup copy()
  {
    return new WebLauncherModulePermissionGroup(type, new HashSet<>(permissions));
  }

  @Override
  public Set<Permission> getImpliedPermissions()
  {
    return permissions;
  }

  private final String type;
  private final Set<Permission> permissions;
  private File moduleFile;
}
