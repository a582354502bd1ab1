package com.tridium.webstart.service;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Optional;

/**
 * The basic service of the launcher, as Java Web Start's: the code base of the application,
 * which is the station's address.
 */
public interface BasicService
{
  /**
   * Return the station's address that the application was started for, or null.
   */
  URL getCodeBase();

  /**
   * Return the station's address given as host=URL on the command line, or in a .nwl file.
   */
  static Optional<URL> getHostFromCommandLine(Map<String, String> args)
  {
    String host = args.get(HOST_ARG);
    try
    {
      return host == null ? Optional.empty() : Optional.of(new URL(host.endsWith("/") ? host : host + "/"));
    }
    catch (MalformedURLException e)
    {
      System.err.println("ERROR: invalid host " + host);
      return Optional.empty();
    }
  }

  String HOST_ARG = "host";
}
