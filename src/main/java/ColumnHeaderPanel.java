/*
 * Paints the column header row as a near-transparent white rounded fill with a faint gold line
 * along its bottom edge. The panel has no layout manager, so its labels sit only where explicit
 * bounds put them.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

final class ColumnHeaderPanel extends JPanel {
    private ServerBrowser owner;
    ColumnHeaderPanel(ServerBrowser owner) { super(null); this.owner=owner; }
    @Override
    protected final void paintComponent(Graphics g) { Graphics2D g2=(Graphics2D)g.create(); g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON); g2.setColor(new Color(255,255,255,6)); g2.fillRoundRect(0,0,getWidth(),getHeight(),4,4); g2.setColor(new Color(195,165,85,25)); g2.setStroke(new BasicStroke(0.6f)); g2.drawLine(0,getHeight()-1,getWidth(),getHeight()-1); g2.dispose(); }
}
