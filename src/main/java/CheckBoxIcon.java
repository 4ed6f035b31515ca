/*
 * Draws a 16-pixel rounded check box that shows the selected state of a hidden JCheckBox and holds
 * no state of its own. When the target is selected, the box gets a translucent accent fill (alpha
 * 150), an accent outline and a white tick. Otherwise it uses the dialog's neutral fill and
 * border. Clicks reach it through CheckBoxToggleListener, and it repaints on the target's change
 * events.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

final class CheckBoxIcon extends JPanel
{
   private JCheckBox target;
   private Color accentColor;
   private StreamPlatformDialog outer;

   CheckBoxIcon(StreamPlatformDialog dialog, JCheckBox target, Color accentColor)
   {
      this.outer = dialog;
      this.target = target;
      this.accentColor = accentColor;
   }

   @Override
   protected final void paintComponent(Graphics g)
   {
      Graphics2D g2 = (Graphics2D)g.create();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      boolean checked = this.target.isSelected();
      
      g2.setColor(checked 
         ? new Color(this.accentColor.getRed(), this.accentColor.getGreen(), this.accentColor.getBlue(), 150) 
         : StreamPlatformDialog.BOX_FILL);
      g2.fillRoundRect(0, 0, 16, 16, 4, 4);
      
      g2.setColor(checked ? this.accentColor : StreamPlatformDialog.BORDER_COLOR);
      g2.setStroke(new BasicStroke(1f));
      g2.drawRoundRect(0, 0, 15, 15, 4, 4);
      if (checked)
      {
         g2.setColor(Color.WHITE);
         // Round caps and joins smooth the tick mark.
         g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
         g2.drawLine(3, 8, 6, 12);
         g2.drawLine(6, 12, 13, 4);
      }
      g2.dispose();
   }

   @Override
   public final Dimension getPreferredSize()
   {
      // Leaves 2 pixels of room around the 16-pixel box drawn in paintComponent.
      return new Dimension(18, 18);
   }
}
