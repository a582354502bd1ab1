import java.awt.Component;

/**
 * The panel in which a boot environment shows its progress, then mounts the Workbench shell.
 */
interface ShellPanel
{
  Component getProgressComponent();

  Object createShell(Class<?> shellClass)
    throws Exception;

  void mountShellPeer(Object shell, Component peer);

  boolean isActive();

  void shellStarted();
}
