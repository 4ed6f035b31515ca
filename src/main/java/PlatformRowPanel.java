/*
 * Paints one platform row: a 3-pixel accent bar on the left that fades to translucent, then a
 * rounded card starting 5 pixels in. The card's fill and border follow the linked hidden
 * JCheckBox: accent-tinted when selected, neutral otherwise. The row therefore has to repaint when
 * the box changes, and bindRowClicks sets that up with a change listener.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.RenderingHints;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

final class PlatformRowPanel extends JPanel
{
   private Color edgeColor;
   private JCheckBox checkBox;
   private StreamPlatformDialog outer;

   PlatformRowPanel(StreamPlatformDialog dialog, LayoutManager layout, Color edgeColor, JCheckBox checkBox)
   {
      super(layout);
      this.outer = dialog;
      this.edgeColor = edgeColor;
      this.checkBox = checkBox;
   }

   @Override
   protected final void paintComponent(Graphics g)
   {
      Graphics2D g2 = (Graphics2D)g.create();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      final Color edgeColor = this.edgeColor;
      
      g2.setPaint(new GradientPaint(
         0, 0, edgeColor, 
         0, this.getHeight(), new Color(edgeColor.getRed(), edgeColor.getGreen(), edgeColor.getBlue(), 80)
      ));
      // The bar starts 2 pixels below the top and ends 2 above the bottom; e.g. a 60-pixel row
      // gives a bar from y 2 to 58.
      g2.fillRoundRect(0, 2, 3, this.getHeight() - 4, 3, 3);
      
      boolean selected = this.checkBox.isSelected();
      g2.setColor(selected 
         ? new Color(edgeColor.getRed(), edgeColor.getGreen(), edgeColor.getBlue(), 14) 
         : StreamPlatformDialog.ROW_FILL);
      g2.fillRoundRect(5, 0, this.getWidth() - 5, this.getHeight(), 8, 8);
      
      g2.setColor(selected 
         ? new Color(edgeColor.getRed(), edgeColor.getGreen(), edgeColor.getBlue(), 90) 
         : StreamPlatformDialog.BORDER_COLOR);
      g2.setStroke(new BasicStroke(0.8f));
      g2.drawRoundRect(5, 0, this.getWidth() - 6, this.getHeight() - 1, 8, 8);
      g2.dispose();
   }
}
