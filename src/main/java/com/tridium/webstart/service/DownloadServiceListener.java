package com.tridium.webstart.service;

import java.net.URL;

/**
 * Told of the progress of a download by the DownloadService.
 */
public interface DownloadServiceListener
{
  void progress(URL url, long readSoFar, long total);
}
