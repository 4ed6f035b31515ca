/*
 * Paints a button whose fill, border and label all become more opaque while hovered. Every paint
 * draws on a disposable copy of the Graphics.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JButton;

/**
 * Rounded dark button with a centred bold gold label. Its hover flag is set by GoldHoverListener.
 */
final class GoldButton extends JButton {

	private LauncherWindow owner;

	/**
	 * Written by GoldHoverListener and read only when painting.
	 */
	boolean hovered = false;

	GoldButton(LauncherWindow owner, String title) {
		super(title);
		this.owner = owner;
		this.addMouseListener(new GoldHoverListener(this));
	}

	protected final void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int w = this.getWidth(), h = this.getHeight();
		g2.setColor(new Color(20, 16, 10, hovered ? 200 : 130));
		g2.fillRoundRect(0, 0, w, h, 6, 6);
		g2.setColor(new Color(195, 165, 85, hovered ? 150 : 60));
		g2.setStroke(new BasicStroke(0.8f));
		g2.drawRoundRect(0, 0, w - 1, h - 1, 6, 6);
		g2.setFont(new Font("Segoe UI", Font.BOLD, 16));
		FontMetrics fm = g2.getFontMetrics();
		String txt = this.getText();
		g2.setColor(new Color(195, 165, 85, hovered ? 255 : 160));
		// The label is centred both ways and then lifted 1 px. When the text is wider than the
		// button, the x offset goes negative and the label is clipped on both sides.
		g2.drawString(txt, (w - fm.stringWidth(txt)) / 2, (h + fm.getAscent() - fm.getDescent()) / 2 - 1);
		g2.dispose();
	}
}
