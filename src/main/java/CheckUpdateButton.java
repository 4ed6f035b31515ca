/*
 * Custom-painted check-for-update button that repaints about 30 times a second so its shine band
 * can move. Its look depends on the hovered flag, which CheckUpdateHoverListener sets, and on the
 * owner's updateAvailable flag. While an update is available the button is drawn at 38% opacity,
 * ignores hover and shows no shine. Each paint draws on a copy of the Graphics and disposes of it
 * at the end.
 */
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;
import javax.swing.Timer;

final class CheckUpdateButton extends JPanel {

	private LauncherWindow owner;

	/**
	 * Written by CheckUpdateHoverListener; it affects the drawing only while no update is
	 * available.
	 */
	boolean hovered = false;

	CheckUpdateButton(LauncherWindow owner) {
		super();
		this.owner = owner;
		this.setOpaque(false);
		this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		this.addMouseListener(new CheckUpdateHoverListener(this));
		// The 33 ms repaint timer drives the shine, because paint reads the clock rather than
		// storing an animation frame.
		new Timer(33, e -> this.repaint()).start();
	}

	protected final void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int w = this.getWidth(), h = this.getHeight();
		boolean idle = !owner.updateAvailable, isHover = hovered && idle;
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, idle ? 1f : 0.38f));
		g2.setColor(new Color(15, 12, 22, isHover ? 185 : 135));
		g2.fillRoundRect(0, 0, w, h, 6, 6);
		g2.setColor(new Color(195, 165, 85, isHover ? 140 : 80));
		g2.setStroke(new BasicStroke(isHover ? 1.1f : 0.9f));
		g2.drawRoundRect(0, 0, w - 1, h - 1, 6, 6);
		g2.setPaint(new GradientPaint(0, 0, new Color(195, 165, 85, isHover ? 22 : 12), 0, h / 2f, new Color(195, 165, 85, 0)));
		g2.fillRoundRect(1, 1, w - 2, h / 2, 5, 5);
		if (idle) {
			// a shine band sweeps across the button
			float shineProg = (float) ((System.currentTimeMillis() % 1800) / 1800.0);
			// The band is a third of the width and travels from fully left of the button to fully
			// right over 1800 ms. For w 150, sw is 50; at progress 0.5, sx is 100 - 50 = 50, so
			// the band spans 50 to 100.
			int sw = w / 3, sx = (int) (shineProg * (w + sw)) - sw;
			// Clamping to 0..w keeps the gradients inside the button while the band enters or
			// leaves; when the band is wholly outside, nothing is drawn.
			int clipL = Math.max(0, sx), clipR = Math.min(w, sx + sw);
			if (clipR > clipL) {
				// Clips to the inner area so the band stays off the border. The clip and paint are
				// reset afterwards so the icon and text draw without them.
				g2.setClip(1, 1, w - 2, h - 2);
				g2.setPaint(new GradientPaint(clipL, 0, new Color(255, 255, 255, 0), (clipL + clipR) / 2f, 0, new Color(255, 255, 255, 70)));
				g2.fillRect(clipL, 0, (clipL + clipR) / 2 - clipL, h);
				g2.setPaint(new GradientPaint((clipL + clipR) / 2f, 0, new Color(255, 255, 255, 70), clipR, 0, new Color(255, 255, 255, 0)));
				g2.fillRect((clipL + clipR) / 2, 0, clipR - (clipL + clipR) / 2, h);
				g2.setClip(null);
				g2.setPaint(null);
			}
		}
		int ix = 11;
		int cy = h / 2;
		g2.setColor(new Color(195, 165, 85, isHover ? 230 : 180));
		g2.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		// A down arrow drawn as a stem, two head strokes meeting at cy + 3, and a base line below.
		g2.drawLine(ix + 4, cy - 4, ix + 4, cy + 2);
		g2.drawLine(ix + 1, cy, ix + 4, cy + 3);
		g2.drawLine(ix + 7, cy, ix + 4, cy + 3);
		g2.drawLine(ix, cy + 4, ix + 8, cy + 4);
		g2.setColor(new Color(195, 165, 85, isHover ? 245 : 200));
		g2.setFont(new Font("Segoe UI", Font.BOLD, 11));
		FontMetrics fm = g2.getFontMetrics();
		String btxt = "Check for Update";
		int tx = 24, ta = w - tx;
		// The text is centred in the width to the right of the 24 px icon column.
		g2.drawString(btxt, tx + (ta - fm.stringWidth(btxt)) / 2, (h + fm.getAscent() - fm.getDescent()) / 2);
		g2.dispose();
	}
}
