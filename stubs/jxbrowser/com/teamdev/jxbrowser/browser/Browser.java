// Stand-in for JxBrowser 7.17 (TeamDev): a browser.
package com.teamdev.jxbrowser.browser;

import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.Navigation;
import java.util.Optional;
import java.util.function.BiConsumer;
import javax.swing.SwingUtilities;

/**
 * A browser of an engine: its navigation, its view and the page shown.
 */
public final class Browser
{
  public Browser(Engine engine)
  {
    this.engine = engine;
  }

  public Engine engine()
  {
    return engine;
  }

  public Navigation navigation()
  {
    return navigation;
  }

  public Optional<Frame> mainFrame()
  {
    return Optional.ofNullable(frame);
  }

  public String url()
  {
    return url;
  }

  public void close()
  {
    // This stub only sets a flag, unlike JxBrowser, which releases the browser.
    closed = true;
  }

  /**
   * Stand-in plumbing: the view's display of (URL, HTML), run on the EDT.
   */
  public void view(BiConsumer<String, String> display)
  {
    view = display;
  }

  /**
   * Stand-in plumbing: shows a loaded page and records it; false once closed.
   */
  public boolean show(String url, String html) throws Exception
  {
    if (closed)
    {
      return false;
    }
    if (view != null)
    {
      SwingUtilities.invokeAndWait(() -> view.accept(url, html));
    }
    this.url = url;
    frame = new Frame(html);
    return true;
  }

  private final Engine engine;
  private final Navigation navigation = new Navigation(this);
  private volatile BiConsumer<String, String> view;
  private volatile Frame frame;
  private volatile String url = "";
  private volatile boolean closed;
}
