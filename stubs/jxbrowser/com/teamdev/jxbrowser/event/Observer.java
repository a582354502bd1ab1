// Stand-in for JxBrowser 7.17 (TeamDev): an event observer.
package com.teamdev.jxbrowser.event;

/**
 * Receives events of one type.
 */
public interface Observer<E>
{
  void on(E event);
}
