package com.tridium.webstart.app;

/**
 * What the update server offers: the available version of WbLite, its installer and checksum.
 */
public class UpdateInfo
{
  public String getAvailableVersion() { return availableVersion; }

  public void setAvailableVersion(String availableVersion) { this.availableVersion = availableVersion; }

  public String getInstallFileName() { return installFileName; }

  public void setInstallFileName(String installFileName) { this.installFileName = installFileName; }

  public byte[] getChecksum() { return checksum; }

  public void setChecksum(byte[] checksum) { this.checksum = checksum; }

  public String getChecksumAlg() { return checksumAlg; }

  public void setChecksumAlg(String checksumAlg) { this.checksumAlg = checksumAlg; }

  private String availableVersion;
  private String installFileName;
  private byte[] checksum;
  private String checksumAlg;
}
