/*
 * Paints the main action button, whose label, colours and icon follow the owner's updateState and
 * updateAvailable fields. State 1 shows an animated "Updating" on orange and state 2 an animated
 * "Starting" on green; both fade the whole button and swap the icon for a spinner. State 3 shows
 * "Start Dual Box"; any other state shows "Update Now" or "Play Now" depending on updateAvailable.
 * A 33 ms timer repaints continually, and every animation is derived from the clock during paint,
 * so no frame counter is kept. MainHoverListener sets hovered, which lightens the gradient and the
 * text.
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

final class MainButton extends JPanel {

	final LauncherWindow owner;

	boolean hovered = false;

	MainButton(LauncherWindow owner) {
		super();
		this.owner = owner;
		this.setOpaque(false);
		this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		this.addMouseListener(new MainHoverListener(this));
		new Timer(33, e -> this.repaint()).start();
	}

	protected final void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int w = this.getWidth(), h = this.getHeight();
		// Busy covers the updating and starting states. MainClickListener and MainHoverListener
		// use the same test to ignore clicks and to drop the hand cursor.
		boolean busy = owner.updateState == 1 || owner.updateState == 2;
		if (busy) {
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.78f));
		}
		Color c1, c2;
		String btxt;
		if (owner.updateState == 1) {
			// The dot count cycles from 0 to 3 every 500 ms, so the label repeats every 2 s. For
			// example, at 1250 ms a is 2 and the label reads "Updating..".
			int a = (int) ((System.currentTimeMillis() / 500) % 4);
			btxt = "Updating" + (a == 0 ? "" : a == 1 ? "." : a == 2 ? ".." : "...");
			c1 = hovered ? new Color(215, 130, 30) : new Color(195, 110, 15);
			c2 = hovered ? new Color(185, 100, 15) : new Color(165, 80, 10);
		} else if (owner.updateState == 2) {
			int a = (int) ((System.currentTimeMillis() / 500) % 4);
			btxt = "Starting" + (a == 0 ? "" : a == 1 ? "." : a == 2 ? ".." : "...");
			c1 = hovered ? new Color(60, 210, 90) : new Color(40, 185, 70);
			c2 = hovered ? new Color(30, 175, 60) : new Color(20, 155, 50);
		} else if (owner.updateState == 3) {
			btxt = "Start Dual Box";
			c1 = hovered ? new Color(60, 210, 90) : new Color(40, 185, 70);
			c2 = hovered ? new Color(30, 175, 60) : new Color(20, 155, 50);
		} else if (owner.updateAvailable) {
			btxt = "Update Now";
			c1 = hovered ? new Color(245, 135, 30) : new Color(225, 115, 18);
			c2 = hovered ? new Color(215, 105, 15) : new Color(195, 85, 10);
		} else {
			btxt = "Play Now";
			c1 = hovered ? new Color(60, 210, 90) : new Color(40, 185, 70);
			c2 = hovered ? new Color(30, 175, 60) : new Color(20, 155, 50);
		}
		g2.setPaint(new GradientPaint(0, 0, c1, 0, h, c2));
		g2.fillRoundRect(0, 0, w, h, 6, 6);
		// A white gloss that fades out over the upper half of the gradient fill.
		g2.setPaint(new GradientPaint(0, 0, new Color(255, 255, 255, 40), 0, h / 2f, new Color(255, 255, 255, 0)));
		g2.fillRoundRect(1, 1, w - 2, h / 2, 5, 5);
		// a shine band sweeps across the button
		float shineProg = (float) ((System.currentTimeMillis() % 1800) / 1800.0);
		// The shine band is a third of the width and crosses in 1800 ms. For w 120 at 900 ms, sw
		// is 40 and sx is 0.5 * 160 - 40 = 40, so the band covers 40 to 80.
		int sw = w / 3, sx = (int) (shineProg * (w + sw)) - sw;
		int clipL = Math.max(0, sx), clipR = Math.min(w, sx + sw);
		if (clipR > clipL) {
			g2.setClip(1, 1, w - 2, h - 2);
			g2.setPaint(new GradientPaint(clipL, 0, new Color(255, 255, 255, 0), (clipL + clipR) / 2f, 0, new Color(255, 255, 255, 70)));
			g2.fillRect(clipL, 0, (clipL + clipR) / 2 - clipL, h);
			g2.setPaint(new GradientPaint((clipL + clipR) / 2f, 0, new Color(255, 255, 255, 70), clipR, 0, new Color(255, 255, 255, 0)));
			g2.fillRect((clipL + clipR) / 2, 0, clipR - (clipL + clipR) / 2, h);
			g2.setClip(null);
			g2.setPaint(null);
		}
		int ix = 11;
		int cy = h / 2;
		g2.setColor(new Color(255, 255, 255, hovered ? 230 : 190));
		g2.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		if (busy) {
			// spinning arc while busy
			int ang = (int) ((System.currentTimeMillis() / 6) % 360);
			g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g2.drawArc(ix, cy - 4, 8, 8, ang, 270);
		} else {
			// The idle icon is a down arrow over a bar when an update is available, and otherwise
			// a filled triangle pointing right.
			if (owner.updateAvailable) {
				g2.drawLine(ix + 4, cy - 4, ix + 4, cy + 2);
				g2.drawLine(ix + 1, cy, ix + 4, cy + 3);
				g2.drawLine(ix + 7, cy, ix + 4, cy + 3);
				g2.drawLine(ix, cy + 4, ix + 8, cy + 4);
			} else {
				int[] tx = { ix, ix, ix + 8 };
				int[] ty = { cy - 5, cy + 5, cy };
				g2.fillPolygon(tx, ty, 3);
			}
		}
		g2.setColor(new Color(255, 255, 255, hovered ? 255 : 220));
		g2.setFont(new Font("Segoe UI", Font.BOLD, 11));
		FontMetrics fm = g2.getFontMetrics();
		// The label is centred in the width to the right of the 24 px icon column.
		int tx = 24, ta = w - tx;
		g2.drawString(btxt, tx + (ta - fm.stringWidth(btxt)) / 2, (h + fm.getAscent() - fm.getDescent()) / 2);
		g2.dispose();
	}
}
