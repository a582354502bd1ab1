package com.tridium.webstart.service.commandline;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * The system class loader of the launcher, named with -Djava.system.class.loader: it loads
 * the class path itself, so that the jars that addURL adds are seen by all the classes.
 */
public class WebStartClassLoader
  extends URLClassLoader
{
  public WebStartClassLoader(ClassLoader parent)
    throws MalformedURLException
  {
    super(classPath(), parent.getParent());
  }

  @Override
  public void addURL(URL url)
  {
    super.addURL(url);
  }

  private static URL[] classPath()
    throws MalformedURLException
  {
    String[] paths = System.getProperty("java.class.path").split(File.pathSeparator);
    URL[] urls = new URL[paths.length];
    for (int i = 0; i < paths.length; i++)
    {
      urls[i] = new File(paths[i]).toURI().toURL();
    }
    return urls;
  }
}
