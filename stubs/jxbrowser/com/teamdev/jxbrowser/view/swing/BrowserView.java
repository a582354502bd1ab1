// Stand-in for JxBrowser 7.17 (TeamDev): the Swing browser view.
package com.teamdev.jxbrowser.view.swing;

import com.teamdev.jxbrowser.browser.Browser;
import java.awt.BorderLayout;
import java.net.MalformedURLException;
import java.net.URL;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.html.FormSubmitEvent;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Shows a browser's pages in a JEditorPane; links and forms (as GET) navigate.
 */
public final class BrowserView extends JPanel
{
  private BrowserView(Browser browser)
  {
    super(new BorderLayout());
    pane.setEditable(false);
    pane.setContentType("text/html");
    ((HTMLEditorKit) pane.getEditorKit()).setAutoFormSubmission(false);
    pane.addHyperlinkListener(e ->
    {
      if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null)
      {
        // a GET form's URL has its data already; a POST form's data is sent as GET too
        browser.navigation().loadUrl(e.getURL() + (e instanceof FormSubmitEvent f
          && f.getMethod() == FormSubmitEvent.MethodType.POST ? "?" + f.getData() : ""));
      }
    });
    add(new JScrollPane(pane));
    browser.view(this::show);
  }

  public static BrowserView newInstance(Browser browser)
  {
    return new BrowserView(browser);
  }

  private void show(String url, String html)
  {
    HTMLDocument doc = (HTMLDocument) pane.getEditorKit().createDefaultDocument();
    doc.putProperty("IgnoreCharsetDirective", true);
    try
    {
      doc.setBase(new URL(url));
    }
    catch (MalformedURLException e)
    {
      // no base: relative links stay unresolved
    }
    pane.setDocument(doc);
    pane.setText(html);
  }

  private final JEditorPane pane = new JEditorPane();
}
