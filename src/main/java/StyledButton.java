/*
 * Button painted entirely by hand: a rounded fill that brightens on rollover, a thin border and
 * centred text in a fixed colour. createButton turns off the default content area and border
 * painting, so this method draws the whole face.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JButton;

final class StyledButton extends JButton
{
   private Color bgColor;
   private Color borderColor;
   private Color textColor;
   private StreamPlatformDialog outer;

   StyledButton(StreamPlatformDialog dialog, String text, Color bgColor, Color borderColor, Color textColor)
   {
      super(text);
      this.outer = dialog;
      this.bgColor = bgColor;
      this.borderColor = borderColor;
      this.textColor = textColor;
   }

   @Override
   protected final void paintComponent(Graphics g)
   {
      Graphics2D g2 = (Graphics2D)g.create();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      
      g2.setColor(this.getModel().isRollover() ? this.bgColor.brighter() : this.bgColor);
      g2.fillRoundRect(0, 0, this.getWidth(), this.getHeight(), 8, 8);
      
      g2.setColor(this.borderColor);
      g2.setStroke(new BasicStroke(0.8f));
      g2.drawRoundRect(0, 0, this.getWidth() - 1, this.getHeight() - 1, 8, 8);
      
      g2.setFont(this.getFont());
      g2.setColor(this.textColor);
      FontMetrics fm = g2.getFontMetrics();
      // Centres the text: x splits the leftover width, and y places the baseline so the
      // ascent-minus-descent box is centred. E.g. height 30, ascent 13 and descent 3 give a
      // baseline of 20.
      g2.drawString(this.getText(), (this.getWidth() - fm.stringWidth(this.getText())) / 2, 
         (this.getHeight() + fm.getAscent() - fm.getDescent()) / 2);
      g2.dispose();
   }
}
