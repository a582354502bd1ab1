package com.tridium.webstart.service.commandline;

import com.tridium.webstart.service.BasicService;
import com.tridium.webstart.service.DownloadService;
import com.tridium.webstart.service.ProcessService;
import com.tridium.webstart.service.ServiceManager;

import java.net.URL;

/**
 * The services of a launcher started from the command line, for the given station host.
 */
public class CommandLineServiceManager
  implements ServiceManager
{
  public CommandLineServiceManager(URL host)
  {
    basicService = () -> host;
    downloadService = new CommandLineDownloadService(host);
    processService = new ProcessService() {};
  }

  public BasicService getBasicService() { return basicService; }

  public DownloadService getDownloadService() { return downloadService; }

  public ProcessService getProcessService() { return processService; }

  private final BasicService basicService;
  private final DownloadService downloadService;
  private final ProcessService processService;
}
