/*
 * Null-layout panel that paints a titled stats block: a faint left rule, a header, and the total
 * vote count in large white digits with an orange underline and a "TOTAL VOTES" caption. The count
 * text comes from the owner's totalVotesLabel when one is present, and from totalVotes otherwise.
 * The size and position of the number are derived from the panel height, leaving the bottom 104 px
 * out of the block.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

final class StatsPanel extends JPanel {

	private LauncherWindow owner;

	StatsPanel(LauncherWindow owner) {
		super(null);
		this.owner = owner;
	}

	protected final void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int pw = this.getWidth(), ph = this.getHeight();
		g2.setColor(new Color(195, 165, 85, 28));
		g2.setStroke(new BasicStroke(0.7f));
		g2.drawLine(0, 8, 0, ph - 8);
		g2.setFont(new Font("Segoe UI", Font.BOLD, 9));
		g2.setColor(new Color(130, 130, 135));
		g2.drawString("SERVER STATS", 12, 16);
		g2.setColor(new Color(195, 165, 85, 15));
		g2.setStroke(new BasicStroke(0.5f));
		g2.drawLine(10, 20, pw - 10, 20);
		// The stats area runs from y 20 to ph - 104. For example, ph 200 gives statsTop 96 and
		// statsH 76; clamped to 14..34, that makes a 34 pt value.
		int statsTop = ph - 104, statsH = Math.max(0, statsTop - 20);
		int numH = 34, valSize = Math.min(numH, Math.max(14, statsH - 8));
		String votesText = owner.totalVotesLabel != null ? owner.totalVotesLabel.getText() : String.valueOf(owner.totalVotes);
		g2.setFont(new Font("Segoe UI", Font.BOLD, valSize));
		FontMetrics fm = g2.getFontMetrics();
		int valW = fm.stringWidth(votesText);
		// Centres the number plus 14 px of caption room in the area. The baseline is then clamped
		// to no lower than statsTop - 4 and no higher than just under the divider.
		int valY = 22 + Math.max(0, (statsH - (fm.getHeight() + 14)) / 2) + fm.getAscent();
		int maxValY = statsTop - 4;
		if (valY > maxValY) {
			valY = maxValY;
		}
		if (valY < 22 + fm.getAscent()) {
			valY = 22 + fm.getAscent();
		}
		g2.setColor(Color.WHITE);
		g2.drawString(votesText, 12, valY);
		// The caption size is a third of the value size, kept within 8..11: a 34 pt value gives 11
		// and a 24 pt value gives 8.
		int labelSize = Math.min(11, Math.max(8, valSize / 3));
		g2.setFont(new Font("Segoe UI", Font.BOLD, labelSize));
		FontMetrics lfm = g2.getFontMetrics();
		// the label goes beside the number if it fits, else below it
		int labelX = 12 + valW + 8, labelRight = pw - 6;
		if (labelX + lfm.stringWidth("TOTAL VOTES") < labelRight) {
			// Places the caption so it sits roughly at the vertical middle of the digits.
			int labelBaseline = valY - fm.getDescent() - (fm.getAscent() - fm.getDescent()) / 2 + lfm.getAscent() / 2;
			g2.setColor(new Color(195, 165, 85, 230));
			g2.drawString("TOTAL VOTES", labelX, labelBaseline);
		} else {
			int labelY = valY + 3 + lfm.getAscent();
			// The stacked caption is left out when its baseline would reach 14 px or more below
			// the lowest allowed value baseline.
			if (labelY < maxValY + 14) {
				g2.setColor(new Color(195, 165, 85, 200));
				g2.drawString("TOTAL VOTES", 12, labelY);
			}
		}
		g2.setColor(new Color(230, 120, 20));
		g2.setStroke(new BasicStroke(2.0f));
		g2.drawLine(12, valY + 4, 12 + valW, valY + 4);
		g2.dispose();
	}

}
