import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JButton;

/**
 * Button drawn as a centred "x" on a rounded fill that turns red while hovered. The hover flag is
 * set by ExitHoverListener.
 */
final class ExitButton extends JButton {

	private LauncherWindow owner;

	boolean hovered = false;

	ExitButton(LauncherWindow owner, String title) {
		super(title);
		this.owner = owner;
		this.addMouseListener(new ExitHoverListener(this));
	}

	protected final void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(hovered ? new Color(200, 60, 60) : new Color(60, 55, 55));
		g2.fillRoundRect(0, 0, this.getWidth(), this.getHeight(), 6, 6);
		g2.setFont(new Font("Segoe UI", Font.BOLD, 13));
		FontMetrics fm = g2.getFontMetrics();
		g2.setColor(Color.WHITE);
		// Centred by the glyph's width and by ascent minus descent, rather than by full line
		// height.
		g2.drawString("x", (this.getWidth() - fm.stringWidth("x")) / 2, (this.getHeight() + fm.getAscent() - fm.getDescent()) / 2);
		g2.dispose();
	}
}
