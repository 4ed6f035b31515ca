/*
 * A chronicle filter chip that paints itself and reads owner.selectedChronicle on every paint, so
 * it shows as selected without holding that state itself. The selected chip gets a vertical
 * gradient in its chronicle color. An unselected chip gets a dark fill and a faint outline, both
 * tinted more strongly while TabHoverListener has set hovered.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JButton;

final class FilterButton extends JButton {
    boolean hovered = false;
    private String key; private ServerBrowser owner;
    FilterButton(ServerBrowser owner, String text, String key) { super(text); this.owner=owner; this.key=key; addMouseListener(new TabHoverListener(this)); }
    @Override
    protected final void paintComponent(Graphics g) { Graphics2D g2=(Graphics2D)g.create(); g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON); int w=getWidth(),h=getHeight(); boolean sel=key.equals(owner.selectedChronicle); Color cc=("All".equals(key))? new Color(230,120,20) : ServerBrowser.chronicleColor(key);
        if(sel) { g2.setPaint(new GradientPaint(0,0,cc.brighter(),0,h,cc)); g2.fillRoundRect(0,0,w,h,12,12); }
        else { g2.setColor(hovered?new Color(cc.getRed(),cc.getGreen(),cc.getBlue(),50) : new Color(22,18,14,100)); g2.fillRoundRect(0,0,w,h,12,12); g2.setColor(hovered?new Color(cc.getRed(),cc.getGreen(),cc.getBlue(),120) : new Color(cc.getRed(),cc.getGreen(),cc.getBlue(),60)); g2.setStroke(new BasicStroke(0.7f)); g2.drawRoundRect(0,0,w-1,h-1,12,12); }
        // Text is centred horizontally; the baseline (h + ascent − descent) / 2 − 1 puts the
        // glyphs at mid-height, raised by one pixel.
        g2.setFont(getFont()); FontMetrics fm=g2.getFontMetrics(); g2.setColor(sel?Color.WHITE: hovered?new Color(215,190,140) : new Color(155,145,125)); g2.drawString(getText(),(w-fm.stringWidth(getText()))/2,(h+fm.getAscent()-fm.getDescent())/2-1); g2.dispose(); }
}
