/*
 * Draws a label as a small pill: a faint fill and a thin outline, both tinted from the current
 * foreground colour, with the normal label text painted on top. Because the tint follows
 * getForeground, hover listeners that change the foreground recolour the whole pill, not just the
 * text.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JLabel;

final class LinkLabel extends JLabel
{
   private StreamPlatformDialog outer;

   LinkLabel(StreamPlatformDialog dialog, String text)
   {
      super(text);
      this.outer = dialog;
   }

   @Override
   protected final void paintComponent(Graphics g)
   {
      Graphics2D g2 = (Graphics2D)g.create();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      
      g2.setColor(new Color(this.getForeground().getRed(), this.getForeground().getGreen(), this.getForeground().getBlue(), 20));
      g2.fillRoundRect(0, 0, this.getWidth(), this.getHeight(), 6, 6);
      
      g2.setColor(new Color(this.getForeground().getRed(), this.getForeground().getGreen(), this.getForeground().getBlue(), 120));
      g2.setStroke(new BasicStroke(0.8f));
      g2.drawRoundRect(0, 0, this.getWidth() - 1, this.getHeight() - 1, 6, 6);
      
      super.paintComponent(g);
      g2.dispose();
   }
}
