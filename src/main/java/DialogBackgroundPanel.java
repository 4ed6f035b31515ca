/*
 * Paints the Kick connect dialog's backdrop: a translucent shadow, a rounded dark gradient body
 * and a 1-pixel border. The panel has a null layout, so each child needs explicit bounds, which
 * showKickConnectDialog and SaveButton set with setBounds.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

         final class DialogBackgroundPanel extends JPanel
         {
            private StreamPlatformDialog outer;

            DialogBackgroundPanel(StreamPlatformDialog dialog)
            {
               super(null);
               this.outer = dialog;
            }

            @Override
            protected final void paintComponent(Graphics g)
            {
               Graphics2D g2 = (Graphics2D)g.create();
               g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
               
               g2.setColor(new Color(0, 0, 0, 80));
               // The shadow is shifted 4 pixels right and down from the body drawn next, so it
               // shows only along the right and bottom edges.
               g2.fillRoundRect(4, 4, this.getWidth() - 4, this.getHeight() - 4, 14, 14);
               
               g2.setPaint(new GradientPaint(
                  0, 0, new Color(12, 10, 16), 
                  0, this.getHeight(), new Color(8, 7, 11)
               ));
               g2.fillRoundRect(0, 0, this.getWidth() - 4, this.getHeight() - 4, 14, 14);
               
               g2.setColor(new Color(60, 50, 80, 200));
               g2.setStroke(new BasicStroke(1f));
               g2.drawRoundRect(0, 0, this.getWidth() - 5, this.getHeight() - 5, 14, 14);
               g2.dispose();
            }
         }
