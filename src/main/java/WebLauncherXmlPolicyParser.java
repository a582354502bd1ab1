import com.tridium.nre.security.policy.NiagaraPermissionGroup;
import com.tridium.sys.module.ManagedModuleFile;

import java.util.HashSet;
import java.util.Set;

import javax.baja.xml.XElem;

/**
 * Reads the Niagara permission groups that a module asks the application to grant
 * (&lt;niagara-permission-groups&gt;&lt;req-permission&gt;&lt;name&gt;) from its module.xml.
 */
final class WebLauncherXmlPolicyParser
{
  private WebLauncherXmlPolicyParser()
  {
  }

  static Set<NiagaraPermissionGroup> parseNiagaraPermissionGroups(ManagedModuleFile moduleFile)
    throws Exception
  {
    Set<NiagaraPermissionGroup> groups = new HashSet<>();
    XElem permissions = moduleFile.getManifest().elem("permissions");
    if (permissions == null) return groups;
    for (XElem groupsElem : permissions.elems("niagara-permission-groups"))
    {
      for (XElem req : groupsElem.elems("req-permission"))
      {
        groups.add(new WebLauncherModulePermissionGroup(req.elem("name").text(), WebLauncherModulePermissionGroup.parse(req)));
      }
    }
    return groups;
  }
}
