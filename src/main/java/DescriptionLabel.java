import java.awt.Font;

import javax.swing.JLabel;

/**
 * Small muted hint line shown above the footer buttons.
 */
final class DescriptionLabel extends JLabel
{
   private StreamDialog2 outer;

   DescriptionLabel(StreamDialog2 dialog, String line)
   {
      super(line);
      this.outer = dialog;
      this.setFont(new Font("Segoe UI", Font.PLAIN, 10));
      this.setForeground(StreamDialog2.TEXT_MUTED);
   }
}
