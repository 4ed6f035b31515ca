/*
 * Draws a chronicle label on a rounded pill tinted with its own color: a fill at alpha 30 and a
 * thin outline at alpha 90, with the label text on top.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JLabel;

final class ChronicleBadge extends JLabel {
    private Color c; private ServerBrowser owner;
    ChronicleBadge(ServerBrowser owner, String text, Color col) { super(text); this.owner=owner; c=col; }
    /**
     * The pill is drawn on a copy of the graphics, which is disposed before super.paintComponent
     * draws the text with the original context.
     */
    @Override
    protected final void paintComponent(Graphics g) { Graphics2D g2=(Graphics2D)g.create(); g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON); g2.setColor(new Color(c.getRed(),c.getGreen(),c.getBlue(),30)); g2.fillRoundRect(0,0,getWidth(),getHeight(),8,8); g2.setColor(new Color(c.getRed(),c.getGreen(),c.getBlue(),90)); g2.setStroke(new BasicStroke(0.8f)); g2.drawRoundRect(0,0,getWidth()-1,getHeight()-1,8,8); g2.dispose(); super.paintComponent(g); }
}
