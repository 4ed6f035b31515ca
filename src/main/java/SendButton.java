/*
 * Paints a small rounded button with a right-pointing arrow centred in it, brighter while the
 * button model reports rollover. The button's own text is not drawn.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JButton;

final class SendButton extends JButton {

	private LauncherWindow owner;

	SendButton(LauncherWindow owner, String title) {
		super(title);
		this.owner = owner;
	}

	protected final void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		boolean hover = this.getModel().isRollover();
		g2.setColor(new Color(195, 165, 85, hover ? 25 : 10));
		g2.fillRoundRect(0, 0, this.getWidth(), this.getHeight(), 4, 4);
		g2.setColor(new Color(195, 165, 85, hover ? 100 : 50));
		g2.setStroke(new BasicStroke(0.7f));
		g2.drawRoundRect(0, 0, this.getWidth() - 1, this.getHeight() - 1, 4, 4);
		int cx = this.getWidth() / 2, cy = this.getHeight() / 2;
		g2.setColor(new Color(195, 165, 85, hover ? 220 : 170));
		g2.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		// The arrow is an 8 px shaft through the centre, with two head strokes meeting at its
		// right end, cx + 4.
		g2.drawLine(cx - 4, cy, cx + 4, cy);
		g2.drawLine(cx + 1, cy - 3, cx + 4, cy);
		g2.drawLine(cx + 1, cy + 3, cx + 4, cy);
		g2.dispose();
	}

}
