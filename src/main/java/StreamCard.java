/*
 * Paints an entry's thumbnail as a cover-scaled background under a black veil at alpha 175, or a
 * dark fill when no image is returned. The default panel painting then runs on top.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.JPanel;

final class StreamCard extends JPanel {

	private LauncherWindow.Entry item;

	private LauncherWindow owner;

	StreamCard(LauncherWindow owner, LauncherWindow.Entry item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	protected final void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int w = this.getWidth(), h = this.getHeight();
		Image bg = LauncherWindow.loadImage(item.thumbnail, this);
		if (bg != null) {
			int iw = bg.getWidth(null), ih = bg.getHeight(null);
			// A width or height that is not above zero, as AWT reports while the size is unknown,
			// skips the image and leaves only the veil.
			if (iw > 0 && ih > 0) {
				// scale to cover the panel, keeping the aspect ratio
				int dw = w, dh = w * ih / iw;
				if (dh < h) {
					dh = h;
					dw = h * iw / ih;
				}
				int dx = (w - dw) / 2, dy = (h - dh) / 2;
				g2.drawImage(bg, dx, dy, dw, dh, null);
			}
		} else {
			g2.setColor(new Color(10, 8, 14));
			g2.fillRect(0, 0, w, h);
		}
		g2.setColor(new Color(0, 0, 0, 175));
		g2.fillRect(0, 0, w, h);
		g2.dispose();
		super.paintComponent(g);
	}
}
