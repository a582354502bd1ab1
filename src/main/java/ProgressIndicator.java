import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JComponent;

/**
 * Shows the progress of a Workbench boot: its logo, message and progress bar.
 */
class ProgressIndicator
  extends JComponent
{
  /**
   * What the indicator shows.
   */
  interface ProgressManager
  {
    Image getLogo();

    Image getPoweredBy();

    boolean isValidJre();

    boolean isLoadFailed();

    String getMessage();

    int getLoadingTotal();

    int getLoadingProgress();
  }

  ProgressIndicator(ProgressManager manager)
  {
    this.manager = manager;
  }

  @Override
  protected void paintComponent(Graphics g)
  {
    int w = getWidth();
    int y = getHeight() / 2;
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, w, getHeight());
    if (manager.getLogo() != null) g.drawImage(manager.getLogo(), (w - manager.getLogo().getWidth(this)) / 2, y - 120, this);
    if (manager.getPoweredBy() != null) g.drawImage(manager.getPoweredBy(), w - manager.getPoweredBy().getWidth(this) - 10, getHeight() - 60, this);
    g.setColor(manager.isLoadFailed() ? Color.RED : Color.BLACK);
    if (manager.getMessage() != null) g.drawString(manager.getMessage(), w / 2 - 150, y - 10);
    int total = Math.max(manager.getLoadingTotal(), 1);
    g.drawRect(w / 2 - 150, y, 300, 12);
    g.setColor(new Color(0, 102, 204));
    g.fillRect(w / 2 - 149, y + 1, 299 * Math.min(manager.getLoadingProgress(), total) / total, 11);
  }

  private final ProgressManager manager;
}
