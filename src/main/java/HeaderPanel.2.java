import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * Title bar background. The 1 px top line is brightest in the middle and pulses with
 * ServerBrowser.glowPhase.
 */
final class HeaderPanel extends JPanel {
    private ServerBrowser owner;
    HeaderPanel(ServerBrowser owner, LayoutManager lm) { super(lm); this.owner=owner; }
    @Override
    protected final void paintComponent(Graphics g) { Graphics2D g2=(Graphics2D)g.create(); int w=getWidth(),h=getHeight(); g2.setPaint(new GradientPaint(0,0,new Color(18,14,14),0,h,new Color(10,8,8))); g2.fillRect(0,0,w,h); float gA=0.5f+ServerBrowser.glowPhase*0.5f; g2.setPaint(new GradientPaint(0,0,new Color(195,165,85,0),w/2f,0,new Color(195,165,85,(int)(gA*150)))); g2.fillRect(0,0,w/2,1); g2.setPaint(new GradientPaint(w/2f,0,new Color(195,165,85,(int)(gA*150)),w,0,new Color(195,165,85,0))); g2.fillRect(w/2,0,w/2,1); g2.dispose(); }
}
