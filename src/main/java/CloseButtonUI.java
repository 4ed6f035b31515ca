/*
 * Paints the dialog's close button as an X whose two strokes span 10 pixels each way around the
 * centre. While the pointer is over it, a translucent red backdrop appears and the stroke turns
 * light red.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

final class CloseButtonUI extends BasicButtonUI {
    boolean hovered = false;
    final JButton button;
    /**
     * Installing this UI also adds the listener that flips hovered, so each paint shows the
     * current pointer state.
     */
    CloseButtonUI(JButton b) { button=b; b.addMouseListener(new CloseHoverListener(this)); }
    @Override
    public final void paint(Graphics g, JComponent c) { Graphics2D g2=(Graphics2D)g.create(); g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON); int w=c.getWidth(),h=c.getHeight();
        if(hovered) { g2.setColor(new Color(200,30,40,60)); g2.fillRoundRect(0,0,w,h,4,4); }
        g2.setColor(hovered?new Color(255,100,100): ServerBrowser.MUTED_TEXT); g2.setStroke(new BasicStroke(1.8f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));
        g2.draw(new Line2D.Float(w/2f-5,h/2f-5,w/2f+5,h/2f+5)); g2.draw(new Line2D.Float(w/2f+5,h/2f-5,w/2f-5,h/2f+5)); g2.dispose(); }
}
