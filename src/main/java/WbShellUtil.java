import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.util.function.BiConsumer;

import javax.baja.sys.Sys;

/**
 * Creates, starts and stops the Workbench shell of a boot environment.
 */
final class WbShellUtil
{
  private WbShellUtil()
  {
  }

  /**
   * Create the shell of the given type, mount its peer in the panel and start it.
   */
  static void createShellSync(ShellPanel panel, String shellType, BiConsumer<String, Throwable> log)
    throws Exception
  {
    Object shell = panel.createShell(Sys.getType(shellType).getTypeClass());
    Component peer = (Component)ReflectUtil.invoke(shell, "widgetSupport", new Class<?>[] { Object.class }, new Object[] { null });
    panel.mountShellPeer(shell, peer);
    log.accept("loaded shell", null);
    if (panel.isActive()) ReflectUtil.invoke(shell, "appletStart");
    log.accept("shell started", null);
    panel.shellStarted();
  }

  static void createShellAsync(Runnable boot, ThreadGroup threadGroup)
  {
    new Thread(threadGroup, boot, "WbAppletBoot").start();
  }

  static void stopShell(Object shell, BiConsumer<String, Throwable> log)
  {
    try
    {
      log.accept("bootenv stopping shell", null);
      if (shell != null) ReflectUtil.invoke(shell, "appletStop");
    }
    catch (InvocationTargetException e)
    {
      log.accept("Cannot stop shell", e.getTargetException());
    }
    catch (Exception e)
    {
      log.accept("Cannot stop shell", e);
    }
  }
}
