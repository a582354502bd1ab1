package com.tridium.webstart.app;

import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The debug window of WbLite: shows what the program prints, keeping the last characters.
 */
public class OutputDialog
  extends JDialog
{
  public OutputDialog(String title, int bufferSize)
  {
    setTitle(title);
    text.setEditable(false);
    add(new JScrollPane(text));
    setSize(800, 400);
    System.setOut(tee(System.out, bufferSize));
    System.setErr(tee(System.err, bufferSize));
  }

  /**
   * A stream that prints to the given one and to the dialog.
   */
  private PrintStream tee(PrintStream original, int bufferSize)
  {
    return new PrintStream(new OutputStream()
    {
      public void write(int b)
      {
        write(new byte[] { (byte)b }, 0, 1);
      }

      public void write(byte[] b, int off, int len)
      {
        original.write(b, off, len);
        String s = new String(b, off, len);
        SwingUtilities.invokeLater(() ->
        {
          text.append(s);
          int excess = text.getDocument().getLength() - bufferSize;
          if (excess > 0) text.replaceRange("", 0, excess);
        });
      }
    }, true);
  }

  private final JTextArea text = new JTextArea();
}
