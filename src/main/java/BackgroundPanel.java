/*
 * Paints the main dialog's backdrop: a translucent shadow, a rounded dark gradient body, the
 * drifting particles, a gold highlight line along the top and a thin border. It reads particles
 * from StreamPlatformDialog.particles and does not change that list. The dialog's timer moves the
 * particles and then repaints this panel.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.RenderingHints;

import javax.swing.JPanel;

final class BackgroundPanel extends JPanel
{
   private StreamPlatformDialog outer;

   BackgroundPanel(StreamPlatformDialog dialog, LayoutManager layout)
   {
      super(layout);
      this.outer = dialog;
   }

   @Override
   protected final void paintComponent(Graphics g)
   {
      // Draws on a copy of the Graphics so the hint, paint and stroke set here stay out of child
      // painting; the copy is disposed at the end.
      Graphics2D g2 = (Graphics2D)g.create();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      final int panelWidth = this.getWidth();
      final int panelHeight = this.getHeight();
      
      g2.setColor(new Color(0, 0, 0, 90));
      // The shadow is shifted 5 pixels right and down from the body drawn next at 0, so it shows
      // as a dark strip along the right and bottom edges.
      g2.fillRoundRect(5, 5, panelWidth - 4, panelHeight - 4, 16, 16);
      
      g2.setPaint(new GradientPaint(
         0, 0, new Color(10, 8, 14), 
         0, panelHeight, StreamPlatformDialog.BG_DARK
      ));
      g2.fillRoundRect(0, 0, panelWidth - 4, panelHeight - 4, 16, 16);
      
      for (float[] p : StreamPlatformDialog.particles)
      {
         // Fade factor is remaining life over starting life; e.g. 45 of 90 ticks left gives 0.5,
         // so green is 0.425 and alpha 0.275.
         float alpha = p[4] / p[5];
         g2.setColor(new Color(1f, 0.35f + 0.15f * alpha, 0f, alpha * 0.55f));
         // Index 2 is the size and is used for both width and height, so each particle is a
         // circle.
         g2.fillOval((int)p[0], (int)p[1], (int)p[2], (int)p[2]);
      }
      
      g2.setPaint(new GradientPaint(
         20, 0, new Color(195, 165, 85, 180), 
         panelWidth / 2, 0, new Color(195, 165, 85, 40)
      ));
      g2.setStroke(new BasicStroke(1f));
      g2.drawLine(20, 0, panelWidth - 24, 0);
      
      g2.setColor(new Color(60, 50, 80, 200));
      g2.setStroke(new BasicStroke(1f));
      g2.drawRoundRect(0, 0, panelWidth - 5, panelHeight - 5, 16, 16);
      g2.dispose();
   }
}
