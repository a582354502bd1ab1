// Stand-in for Tridium's Niagara runtime (NRE): a module file the runtime manages.
package com.tridium.sys.module;

import java.io.File;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.util.Version;
import javax.baja.xml.XElem;

/**
 * A module part's jar file and its manifest facts.
 */
public interface ManagedModuleFile
{
  boolean describesFile(File aFile);

  RuntimeProfile getRuntimeProfile();

  String getModulePartName();

  Version getBajaVersion();

  String getVendor();

  Version getVendorVersion();

  String getDescription();

  long getBuildTime();

  boolean isAutoloadModule();

  boolean isReloadableModule();

  XElem getManifest();

  boolean hasJavaPermissions();

  boolean hasNiagaraPermissions();

  String getFileName();

  long getFileLength();

  long getFileLastModified();

  File getFile();

  String getModuleName();

  String getParentPath();
}
