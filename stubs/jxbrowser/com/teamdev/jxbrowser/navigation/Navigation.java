// Stand-in for JxBrowser 7.17 (TeamDev): a browser's navigation.
package com.teamdev.jxbrowser.navigation;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loads URLs into a browser on a background thread and tells the LoadFinished observers.
 */
public final class Navigation
{
  public Navigation(Browser browser)
  {
    this.browser = browser;
  }

  public void loadUrl(String url)
  {
    Thread t = new Thread(() ->
    {
      try
      {
        String html = browser.engine().load(url);
        if (html != null && browser.show(url, html))
        {
          observers.forEach(o -> o.on(new LoadFinished(this)));
        }
      }
      catch (Exception e)
      {
        throw new IllegalStateException(e);
      }
    });
    t.setDaemon(true);
    t.start();
  }

  /**
   * Observes LoadFinished, the only event there is.
   */
  @SuppressWarnings("unchecked")
  public <E> void on(Class<E> eventType, Observer<E> observer)
  {
    // Observers of other event types are silently dropped here, unlike JxBrowser, which fires many
    // navigation events.
    if (eventType == LoadFinished.class)
    {
      observers.add((Observer<LoadFinished>) observer);
    }
  }

  private final Browser browser;
  private final List<Observer<LoadFinished>> observers = new CopyOnWriteArrayList<>();
}
