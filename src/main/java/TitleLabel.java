/*
 * Title label that paints a small gold triangle and then a fixed heading string in bold 14-point,
 * instead of the label's own text, at a fixed preferred size of 260 by 18. Changing the text
 * passed to the constructor does not change what is drawn.
 */
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JLabel;

final class TitleLabel extends JLabel
{
   private StreamPlatformDialog outer;

   TitleLabel(StreamPlatformDialog dialog, String line)
   {
      super(line);
      this.outer = dialog;
   }

   @Override
   protected final void paintComponent(Graphics g)
   {
      Graphics2D g2 = (Graphics2D)g.create();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setColor(StreamPlatformDialog.GOLD);
      g2.fillPolygon(new int[]{2, 9, 2}, new int[]{3, 8, 13}, 3);
      g2.setFont(new Font("Segoe UI", Font.BOLD, 14));
      g2.setColor(StreamPlatformDialog.TEXT_LIGHT);
      g2.drawString("  Select Streaming Platform", 10, 14);
      g2.dispose();
   }

   @Override
   public final Dimension getPreferredSize()
   {
      return new Dimension(260, 18);
   }
}
