import java.awt.Component;
import java.awt.Image;
import java.net.URL;

/**
 * The host of a remote Workbench boot: what an applet offered its boot environment.
 */
interface RemoteWbBootHost
{
  URL getCodeBase();

  URL getDocumentBase();

  String getParameter(String name);

  Image getImage(URL url);

  Component getRootComponent();

  boolean checkValidJRE();

  void log(String msg, Throwable e);

  void showStatus(String msg);

  boolean isApplet();

  void onJceFilesConfigured();
}
