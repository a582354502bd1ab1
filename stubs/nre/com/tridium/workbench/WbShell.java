// Stand-in for Tridium's Niagara Workbench: the Workbench shell.
package com.tridium.workbench;

import com.tridium.sys.Nre;

import java.awt.Font;
import java.awt.GridLayout;
import javax.baja.sys.Sys;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Shows, in large text, the type spec it was made for, the boot env and a status line.
 */
public class WbShell
{
  public Object widgetSupport(Object ignored)
  {
    JPanel panel = new JPanel(new GridLayout(0, 1));
    panel.add(big(new JLabel("Workbench")));
    panel.add(big(new JLabel(spec)));
    panel.add(big(new JLabel("boot env: " + Nre.getBootEnv().getBootEnvId())));
    panel.add(big(status));
    return panel;
  }

  public void appletStart()
  {
    System.out.println("appletStart " + spec);
    status.setText("started");
  }

  public void appletStop()
  {
    System.out.println("appletStop " + spec);
    status.setText("stopped");
  }

  private static JLabel big(JLabel label)
  {
    label.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 28));
    label.setHorizontalAlignment(SwingConstants.CENTER);
    return label;
  }

  private final String spec = Sys.getLastTypeSpec();
  private final JLabel status = new JLabel("loaded");
}
