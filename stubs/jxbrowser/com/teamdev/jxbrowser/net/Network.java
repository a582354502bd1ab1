// Stand-in for JxBrowser 7.17 (TeamDev): the engine's network callbacks.
package com.teamdev.jxbrowser.net;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The network callbacks of an engine, one per callback type.
 */
public final class Network
{
  public <T> void set(Class<T> callbackType, T callback)
  {
    callbacks.put(callbackType, callback);
  }

  /**
   * The callback set for a type, or null (stand-in plumbing for the engine).
   */
  public <T> T get(Class<T> callbackType)
  {
    return callbackType.cast(callbacks.get(callbackType));
  }

  private final Map<Class<?>, Object> callbacks = new ConcurrentHashMap<>();
}
