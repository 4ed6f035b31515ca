/*
 * Paints a compact chat-mode toggle: a soft highlight box when its mode is active, one of two line
 * icons chosen by iconType, and a label that is shrunk or cut to fit. Whether it counts as active
 * comes from the owner's globalMode flag and the first word of the label. The button keeps no
 * selection state of its own, so a change to globalMode shows only after the next repaint.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JButton;

final class ChatModeButton extends JButton {

	/**
	 * A value of 0 draws the ring-and-line icon; any other value draws the rectangle icon.
	 */
	private int iconType;

	private LauncherWindow owner;

	ChatModeButton(LauncherWindow _owner, String title, int _iconType) {
		super(title);
		this.owner = _owner;
		this.iconType = _iconType;
	}

	protected final void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Selected when the label starts with "Global" and globalMode is true, or starts with
		// "Server" and it is false. A label that starts with neither word is never selected.
		boolean selected = (owner.globalMode && getText().startsWith("Global")) || (!owner.globalMode && getText().startsWith("Server")), hover = getModel().isRollover();
		int w = getWidth(), h = getHeight();
		if (selected) {
			g2.setColor(new Color(195, 165, 85, 20));
			g2.fillRoundRect(0, 0, w, h, 4, 4);
			g2.setColor(new Color(195, 165, 85, 60));
			g2.setStroke(new BasicStroke(0.6f));
			g2.drawRoundRect(0, 0, w - 1, h - 1, 4, 4);
		}
		int ix = 5, cy = h / 2;
		g2.setColor(selected ? new Color(195, 165, 85, 220) : new Color(150, 150, 155, hover ? 180 : 110));
		g2.setStroke(new BasicStroke(1.1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		if (iconType == 0) {
			g2.drawOval(ix, cy - 5, 10, 10);
			g2.drawLine(ix, cy, ix + 10, cy);
			g2.drawArc(ix + 2, cy - 5, 6, 10, 0, 360);
		} else {
			g2.drawRect(ix, cy - 5, 10, 7);
			g2.drawLine(ix + 3, cy + 3, ix + 7, cy + 3);
			g2.drawLine(ix + 5, cy + 2, ix + 5, cy + 3);
		}
		// Text starts 19 px in, after the 10 px icon at x 5. ta is the room left after a 3 px
		// right margin, and below 20 px no label is drawn.
		int tx = 19, ta = w - tx - 3;
		if (ta >= 20) {
			int f = 12;
			g2.setFont(new Font("Segoe UI", Font.PLAIN, f));
			FontMetrics fm = g2.getFontMetrics();
			// Steps down from 12 pt one point at a time and stops at 8 pt, even if the text still
			// does not fit.
			while (fm.stringWidth(getText()) > ta && f > 8) {
				g2.setFont(new Font("Segoe UI", Font.PLAIN, --f));
				fm = g2.getFontMetrics();
			}
			String txt = getText();
			if (fm.stringWidth(txt) > ta) {
				// Drops trailing characters until the text plus ".." fits or one character is
				// left. If the cutting stops at "Server ", the trim makes the result "Server..".
				while (txt.length() > 1 && fm.stringWidth(txt + "..") > ta) {
					txt = txt.substring(0, txt.length() - 1);
				}
				txt = txt.trim() + "..";
			}
			g2.setColor(selected ? new Color(195, 165, 85, 220) : new Color(150, 150, 155, hover ? 180 : 110));
			g2.drawString(txt, tx, (h + fm.getAscent() - fm.getDescent()) / 2);
		}
		g2.dispose();
	}
}
