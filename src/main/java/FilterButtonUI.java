/*
 * Button UI that replaces the default painting of the four category buttons. On every paint it
 * compares its key with owner.selectedCategory, so only the matching button shows the orange
 * gradient and white text. The others get a dark translucent fill and a gold outline, both
 * stronger while ButtonHoverListener has set hovered.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

final class FilterButtonUI extends BasicButtonUI {
    boolean hovered = false;
    final JButton button;
    private String key, text; private ServerBrowser owner;
    /**
     * t becomes the key compared with selectedCategory and l becomes the text that is drawn; the
     * constructor also registers the hover listener on the button.
     */
    FilterButtonUI(ServerBrowser owner, JButton b, String t, String l) { this.owner=owner; button=b; key=t; text=l; b.addMouseListener(new ButtonHoverListener(this)); }
    @Override
    public final void paint(Graphics g, JComponent c) { Graphics2D g2=(Graphics2D)g.create(); g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON); int w=c.getWidth(),h=c.getHeight(); boolean sel=key.equals(owner.selectedCategory);
        if(sel) { g2.setPaint(new GradientPaint(0,0,new Color(230,120,20),0,h,new Color(200,90,10))); g2.fillRoundRect(0,0,w,h,14,14); g2.setColor(new Color(255,160,60,50)); g2.setStroke(new BasicStroke(1f)); g2.drawRoundRect(0,0,w-1,h-1,14,14); }
        else { g2.setColor(hovered? new Color(50,40,30,120) : new Color(30,25,20,80)); g2.fillRoundRect(0,0,w,h,14,14); g2.setColor(hovered? new Color(195,165,85,80) : new Color(195,165,85,35)); g2.setStroke(new BasicStroke(0.8f)); g2.drawRoundRect(0,0,w-1,h-1,14,14); }
        // The label comes from the stored text, not the button's own text. It is centred
        // horizontally, with its baseline placed so the glyphs sit at mid-height.
        g2.setFont(button.getFont()); FontMetrics fm=g2.getFontMetrics(); int tx=(w-fm.stringWidth(text))/2; int ty=(h+fm.getAscent()-fm.getDescent())/2-1; g2.setColor(sel?Color.WHITE: hovered?new Color(215,190,140) : new Color(155,145,125)); g2.drawString(text,tx,ty); g2.dispose(); }
}
