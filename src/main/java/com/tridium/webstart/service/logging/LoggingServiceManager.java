package com.tridium.webstart.service.logging;

import com.tridium.webstart.service.BasicService;
import com.tridium.webstart.service.DownloadService;
import com.tridium.webstart.service.ProcessService;
import com.tridium.webstart.service.ServiceManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.logging.Logger;

/**
 * Wraps a service manager: each call on its services is logged, then handed on.
 */
public class LoggingServiceManager
  implements ServiceManager
{
  public LoggingServiceManager(ServiceManager manager)
  {
    basicService = logging(BasicService.class, manager.getBasicService());
    downloadService = logging(DownloadService.class, manager.getDownloadService());
    processService = logging(ProcessService.class, manager.getProcessService());
  }

  public BasicService getBasicService() { return basicService; }

  public DownloadService getDownloadService() { return downloadService; }

  public ProcessService getProcessService() { return processService; }

  private static <T> T logging(Class<T> type, T service)
  {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) ->
    {
      log.fine(() -> type.getSimpleName() + "." + method.getName() + (args == null ? "()" : Arrays.toString(args)));
      try
      {
        return method.invoke(service, args);
      }
      catch (InvocationTargetException e)
      {
        throw e.getTargetException();
      }
    }));
  }

  private final BasicService basicService;
  private final DownloadService downloadService;
  private final ProcessService processService;

  private static final Logger log = Logger.getLogger("webstart.service");
}
