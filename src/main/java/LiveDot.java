/*
 * Draws a 10 px status dot for one entry, red while its live flag is set and grey otherwise.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

final class LiveDot extends JPanel {

	private LauncherWindow.Entry item;

	private LauncherWindow owner;

	LiveDot(LauncherWindow owner, LauncherWindow.Entry item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	protected final void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if (item.live) {
			g2.setColor(new Color(220, 40, 40));
			g2.fillOval(0, 0, 10, 10);
		} else {
			g2.setColor(new Color(80, 80, 85));
			g2.fillOval(0, 0, 10, 10);
		}
		g2.dispose();
	}

	/**
	 * The fixed 10 by 10 size matches the dot, which is always drawn at the origin whatever size
	 * the panel is given.
	 */
	public final Dimension getPreferredSize() {
		return new Dimension(10, 10);
	}
}
