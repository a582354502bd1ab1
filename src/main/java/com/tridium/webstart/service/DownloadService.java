package com.tridium.webstart.service;

import java.io.IOException;
import java.net.URL;

/**
 * The download service of the launcher, as Java Web Start's: downloads a jar of the station
 * into the local cache and puts it on the class path.
 */
public interface DownloadService
{
  /**
   * Progress goes to the listener; a failed download throws IOException.
   */
  void loadResource(URL url, String version, DownloadServiceListener listener)
    throws IOException;
}
