/*
 * Repositions the chronicle, rates and votes header labels whenever the header panel is resized.
 * The chronicle column uses the same rule as ServerRow.doLayout: 52% of the width, but never less
 * than 300 pixels.
 */
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JLabel;

final class ColumnLayoutListener extends ComponentAdapter {
    private ColumnHeaderPanel panel; private JLabel chronicleLabel, ratesLabel, votesLabel;
    ColumnLayoutListener(ColumnHeaderPanel panel, JLabel chronicleLabel, JLabel ratesLabel, JLabel votesLabel) { this.panel=panel; this.chronicleLabel=chronicleLabel; this.ratesLabel=ratesLabel; this.votesLabel=votesLabel; }
    /**
     * For a 900-pixel panel: v = 816 and chronicleX = max(300, 468) = 468. Then minRatesX = 588
     * and availableGap = 220, so ratesX stays 588. remaining = 180 puts the rates label at 678 and
     * the votes label at 824.
     */
    public final void componentResized(ComponentEvent e) { int w=panel.getWidth(); if(w<=0) return; int v=w-76-8; int minChronicle=300; int chronicleX=Math.max(minChronicle,(int)(w*0.52)); int chronicleW=100; int ratesW=100; int gap=20; int minRatesX=chronicleX+chronicleW+gap; int availableGap=v-minRatesX-8; int ratesX; if(availableGap>=ratesW) ratesX=minRatesX; else ratesX=v-ratesW-8; int remaining=v-ratesX-8-40; int votesX=ratesX+remaining/2; chronicleLabel.setBounds(chronicleX,4,chronicleW,16); ratesLabel.setBounds(votesX,4,40,16); votesLabel.setBounds(v+8,4,60,16); panel.repaint(); }
}
