package com.tridium.webstart.service;

/**
 * Makes the services of the launcher.
 */
public interface ServiceManager
{
  BasicService getBasicService();

  DownloadService getDownloadService();

  ProcessService getProcessService();
}
