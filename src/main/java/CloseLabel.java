import java.awt.Cursor;
import java.awt.Font;

import javax.swing.JLabel;

/**
 * Text label used as the close button. Click and hover handling is attached by StreamPlatformDialog.
 */
final class CloseLabel extends JLabel
{
   private StreamPlatformDialog outer;

   CloseLabel(StreamPlatformDialog dialog, String line)
   {
      super(line);
      this.outer = dialog;
      this.setFont(new Font("Segoe UI", Font.BOLD, 13));
      this.setForeground(StreamPlatformDialog.TEXT_MUTED);
      this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
   }
}
