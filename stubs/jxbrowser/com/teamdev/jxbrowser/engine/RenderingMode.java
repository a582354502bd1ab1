// Stand-in for JxBrowser 7.17 (TeamDev): how the browser draws.
package com.teamdev.jxbrowser.engine;

/**
 * Rendering mode; the Swing stand-in draws the same either way.
 */
public enum RenderingMode
{
  HARDWARE_ACCELERATED, OFF_SCREEN
}
