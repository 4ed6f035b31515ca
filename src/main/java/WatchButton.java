/*
 * Paints an entry's watch button as a rounded pill. While the entry is live it is purple with a
 * white play triangle and white text; otherwise it is grey with grey text and no triangle. Hover
 * lightens only the live fill, and WatchHoverListener sets the flag.
 */
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JButton;

final class WatchButton extends JButton {

	private LauncherWindow owner;

	private LauncherWindow.Entry item;

	boolean hovered = false;

	WatchButton(LauncherWindow owner, String title, LauncherWindow.Entry item) {
		super(title);
		this.owner = owner;
		this.item = item;
		this.addMouseListener(new WatchHoverListener(this));
	}

	protected final void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if (item.live) {
			g2.setColor(hovered ? new Color(160, 90, 255) : new Color(145, 70, 255));
		} else {
			g2.setColor(new Color(50, 48, 55));
		}
		g2.fillRoundRect(0, 0, this.getWidth(), this.getHeight(), 12, 12);
		int px = 14, py = this.getHeight() / 2;
		if (item.live) {
			int[] tx = { px, px, px + 9 };
			int[] ty = { py - 7, py + 7, py };
			g2.setColor(Color.WHITE);
			g2.fillPolygon(tx, ty, 3);
		}
		g2.setFont(this.getFont());
		FontMetrics fm = g2.getFontMetrics();
		String txt = this.getText();
		g2.setColor(item.live ? Color.WHITE : new Color(120, 120, 125));
		// Text uses the button's own font and starts 16 px right of the triangle's x, so the same
		// gap is kept when the triangle is not drawn.
		g2.drawString(txt, px + 16, (this.getHeight() + fm.getAscent() - fm.getDescent()) / 2);
		g2.dispose();
	}
}
