/*
 * Small muted caption in a plain 10-point font, placed above the dialog's footer buttons.
 */
import java.awt.Font;

import javax.swing.JLabel;

final class DescriptionLabel extends JLabel
{
   private StreamPlatformDialog outer;

   DescriptionLabel(StreamPlatformDialog dialog, String line)
   {
      super(line);
      this.outer = dialog;
      this.setFont(new Font("Segoe UI", Font.PLAIN, 10));
      this.setForeground(StreamPlatformDialog.TEXT_MUTED);
   }
}
