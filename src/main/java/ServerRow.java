/*
 * A server row that paints its own rounded background, brighter while hovered, and places its
 * children by hand. It reaches them through one-element arrays shared with
 * ServerBrowser.createServerRow, so doLayout can skip any that were never created.
 * ServerRowMouseListener, added in the constructor, toggles hovered and handles clicks through
 * owner and info.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JLabel;
import javax.swing.JPanel;

final class ServerRow extends JPanel {
    boolean hovered = false;
    final StreamInfo info;
    private JPanel[] rankBadge, iconPanel, infoPanel, ratesPanel, votesPanel; private JLabel[] chronicleLabel; final ServerBrowser owner;
    ServerRow(ServerBrowser owner, StreamInfo info, JPanel rb[], JLabel cl[], JPanel ip[], JPanel nc[], JPanel rp[], JPanel vp[])
    { super(); this.owner=owner; this.info=info; rankBadge=rb; chronicleLabel=cl; iconPanel=ip; infoPanel=nc; ratesPanel=rp; votesPanel=vp; addMouseListener(new ServerRowMouseListener(this)); }

    @Override
    protected final void paintComponent(Graphics g) { super.paintComponent(g); Graphics2D g2=(Graphics2D)g.create(); g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON); int w=getWidth(),h=getHeight(); if(hovered) { g2.setColor(new Color(35,26,14,200)); g2.fillRoundRect(0,0,w,h,6,6); g2.setColor(new Color(195,165,85,55)); g2.setStroke(new BasicStroke(1f)); g2.drawRoundRect(0,0,w-1,h-1,6,6); } else { g2.setColor(new Color(8,6,4,185)); g2.fillRoundRect(0,0,w,h,6,6); g2.setColor(new Color(195,165,85,22)); g2.setStroke(new BasicStroke(0.7f)); g2.drawRoundRect(0,0,w-1,h-1,6,6); } g2.setColor(new Color(195,165,85,12)); g2.setStroke(new BasicStroke(0.5f)); g2.drawLine(8,h-1,w-8,h-1); g2.dispose(); }

    /**
     * Take w = 900 with a rank badge and an 80-pixel chronicle badge: nameX = 92 and chronicleX =
     * max(300, 468) = 468. ratesX = 568 leaves 240 pixels, so rates span 568 to 812. The info
     * panel is 368 wide, and votes start at 816 with a width of 82.
     */
    public final void doLayout() {
        int w=getWidth(),h=getHeight(); if(w<=0) return; int midY=h/2;
        int rbW=rankBadge[0]!=null?52:0; int iconX=8; if(rankBadge[0]!=null) iconX=rbW+4;
        int iconSize=32; int gap=8; int nameX=iconX+iconSize+4; int rightEdge=w-76-8;
        int minChronicleX=300; int chronicleX=Math.max(minChronicleX,(int)(w*0.52));
        int chronicleW=chronicleLabel[0]!=null?chronicleLabel[0].getPreferredSize().width:100;
        int ratesX=chronicleX+chronicleW+20;
        int ratesEnd=rightEdge; int available=ratesEnd-ratesX-gap;
        // When fewer than 100 pixels remain after the chronicle badge, rates instead start 108
        // pixels left of the votes column.
        if(available<100) ratesX=rightEdge-108;
        int nameW=chronicleX-nameX-gap;
        int nameH=h;
        if(rankBadge[0]!=null) rankBadge[0].setBounds(8,midY-22,44,44);
        if(iconPanel[0]!=null) iconPanel[0].setBounds(iconX,midY-16,iconSize,iconSize);
        // The info panel keeps at least 80 pixels even when chronicleX leaves less room.
        if(infoPanel[0]!=null) infoPanel[0].setBounds(nameX,0,Math.max(80,nameW),nameH);
        if(chronicleLabel[0]!=null) { int cw=chronicleLabel[0].getPreferredSize().width; chronicleLabel[0].setBounds(chronicleX,midY-11,cw,22); }
        if(ratesPanel[0]!=null) ratesPanel[0].setBounds(ratesX,0,ratesEnd-ratesX-4,h);
        int votesW=w-rightEdge-2;
        if(votesPanel[0]!=null) votesPanel[0].setBounds(rightEdge,0,votesW,h);
    }
}
