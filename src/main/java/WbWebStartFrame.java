import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

/**
 * The main window of Niagara Web Start: the content view showing the station.
 */
class WbWebStartFrame
  extends JFrame
{
  WbWebStartFrame(String title, ImageIcon icon)
  {
    super(title);
    if (icon != null) setIconImage(icon.getImage());
    setSize(1024, 768);
  }

  /**
   * Show the content view, opening the given page (none: the start page).
   */
  void init(URL url)
  {
    view = new WbWebStartContentView();
    setContentPane(view);
    view.load(url);
  }

  /**
   * Close the content view, stopping Workbench and the browser, then the frame.
   */
  void closeViewAndFrame()
  {
    if (view != null) view.close();
    setVisible(false);
    dispose();
  }

  private WbWebStartContentView view;
}
