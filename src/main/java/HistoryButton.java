/*
 * Paints a blue-tinted history button with a clock-and-arrow icon, brighter while the button model
 * reports rollover. Below 48 px wide it becomes icon-only with the icon centred. When wider, it
 * draws the fixed label "View History" beside the icon, shrunk and then cut to fit the space.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JButton;

final class HistoryButton extends JButton {

	private LauncherWindow owner;

	HistoryButton(LauncherWindow owner, String title) {
		super(title);
		this.owner = owner;
	}

	protected final void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		boolean hover = this.getModel().isRollover();
		int w = this.getWidth(), h = this.getHeight();
		g2.setColor(new Color(88, 101, 242, hover ? 35 : 15));
		g2.fillRoundRect(0, 0, w, h, 4, 4);
		g2.setColor(new Color(88, 101, 242, hover ? 90 : 45));
		g2.setStroke(new BasicStroke(0.6f));
		g2.drawRoundRect(0, 0, w - 1, h - 1, 4, 4);
		// narrow buttons show the icon centered and no text
		boolean ic = w < 48;
		// Icon-only mode centres the 10 px dial; for example, w 40 gives ix 15.
		int ix = ic ? (w - 10) / 2 : 5, cy = h / 2;
		g2.setColor(new Color(88, 101, 242, hover ? 230 : 160));
		g2.setStroke(new BasicStroke(1.3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.drawOval(ix, cy - 5, 10, 10);
		g2.drawLine(ix + 5, cy - 3, ix + 5, cy);
		g2.drawLine(ix + 5, cy, ix + 7, cy + 2);
		// A 270° arc running from the top round the left side, plus two short strokes meeting at
		// its left edge, forms a circular arrow around the dial.
		g2.drawArc(ix - 1, cy - 6, 12, 12, 90, 270);
		g2.drawLine(ix - 1, cy - 1, ix + 2, cy - 4);
		g2.drawLine(ix - 1, cy - 1, ix + 2, cy + 2);
		if (!ic) {
			// The label area starts 19 px in and keeps a 3 px right margin; with less than 16 px
			// of room the label is left out.
			int ax = 19, ta = w - ax - 3;
			if (ta >= 16) {
				int f = 10;
				g2.setFont(new Font("Segoe UI", Font.PLAIN, f));
				FontMetrics fm = g2.getFontMetrics();
				// Steps down from 10 pt to a floor of 7 pt.
				while (fm.stringWidth("View History") > ta && f > 7) {
					g2.setFont(new Font("Segoe UI", Font.PLAIN, --f));
					fm = g2.getFontMetrics();
				}
				String txt = "View History";
				if (fm.stringWidth(txt) > ta) {
					// If the text is still too wide at 7 pt, characters are cut from the end until
					// it fits with "..". A trailing space is trimmed before the dots are added.
					while (txt.length() > 1 && fm.stringWidth(txt + "..") > ta) {
						txt = txt.substring(0, txt.length() - 1);
					}
					txt = txt.trim() + "..";
				}
				g2.setColor(new Color(88, 101, 242, hover ? 240 : 170));
				g2.drawString(txt, ax, (h + fm.getAscent() - fm.getDescent()) / 2);
			}
		}
		g2.dispose();
	}
}
