// Stand-in for JxBrowser 7.17 (TeamDev): engine settings.
package com.teamdev.jxbrowser.engine;

import com.teamdev.jxbrowser.net.Scheme;
import com.teamdev.jxbrowser.net.callback.InterceptUrlRequestCallback;
import java.util.HashMap;
import java.util.Map;

/**
 * Engine options: request interception callbacks by scheme (the rendering mode is ignored).
 */
public final class EngineOptions
{
  private EngineOptions(Map<Scheme, InterceptUrlRequestCallback> schemes)
  {
    this.schemes = schemes;
  }

  public static Builder newBuilder(RenderingMode mode)
  {
    return new Builder();
  }

  /**
   * Builds EngineOptions.
   */
  public static final class Builder
  {
    public Builder addScheme(Scheme scheme, InterceptUrlRequestCallback callback)
    {
      schemes.put(scheme, callback);
      return this;
    }

    public EngineOptions build()
    {
      return new EngineOptions(new HashMap<>(schemes));
    }

    private final Map<Scheme, InterceptUrlRequestCallback> schemes = new HashMap<>();
  }

  final Map<Scheme, InterceptUrlRequestCallback> schemes;
}
