/*
 * Paints the vote button and repaints every 33 ms so its shine and icon bob animate from the
 * clock. While the owner's cooldown is above zero, the button is drawn at 45% opacity, labelled
 * "Voted", and ignores hover. Otherwise it reads "Vote Now", and while the owner's voteAnimating
 * flag is set the thumb icon hops up to 3 px. VoteHoverListener maintains the hovered flag.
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
import java.awt.geom.Path2D;

import javax.swing.JPanel;
import javax.swing.Timer;

final class VoteButton extends JPanel {

	private LauncherWindow owner;

	boolean hovered = false;

	VoteButton(LauncherWindow owner) {
		super();
		this.owner = owner;
		this.setOpaque(false);
		this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		this.addMouseListener(new VoteHoverListener(this));
		new Timer(33, e -> this.repaint()).start();
	}

	protected final void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int w = this.getWidth(), h = this.getHeight();
		// Any positive cooldown counts as disabled; zero or a negative value brings back the
		// enabled look.
		boolean disabled = owner.cooldown > 0, isHover = hovered && !disabled;
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, disabled ? 0.45f : 1f));
		g2.setColor(new Color(15, 12, 22, isHover ? 185 : 135));
		g2.fillRoundRect(0, 0, w, h, 6, 6);
		g2.setColor(new Color(195, 165, 85, isHover ? 140 : 80));
		g2.setStroke(new BasicStroke(isHover ? 1.1f : 0.9f));
		g2.drawRoundRect(0, 0, w - 1, h - 1, 6, 6);
		g2.setPaint(new GradientPaint(0, 0, new Color(195, 165, 85, isHover ? 22 : 12), 0, h / 2f, new Color(195, 165, 85, 0)));
		g2.fillRoundRect(1, 1, w - 2, h / 2, 5, 5);
		// a shine band sweeps across the button
		float shineProg = (float) ((System.currentTimeMillis() % 2600) / 2600.0);
		int sw = w / 3, sx = (int) (shineProg * (w + sw)) - sw;
		int clipL = Math.max(0, sx), clipR = Math.min(w, sx + sw);
		if (clipR > clipL) {
			g2.setClip(1, 1, w - 2, h - 2);
			g2.setPaint(new GradientPaint(clipL, 0, new Color(255, 245, 200, 0), (clipL + clipR) / 2f, 0, new Color(255, 245, 200, 18)));
			g2.fillRect(clipL, 0, (clipL + clipR) / 2 - clipL, h);
			g2.setPaint(new GradientPaint((clipL + clipR) / 2f, 0, new Color(255, 245, 200, 18), clipR, 0, new Color(255, 245, 200, 0)));
			g2.fillRect((clipL + clipR) / 2, 0, clipR - (clipL + clipR) / 2, h);
			g2.setClip(null);
			g2.setPaint(null);
		}
		int iconBob = 0;
		if (!disabled) {
			if (owner.voteAnimating) {
				double bt = (System.currentTimeMillis() % 700) / 700.0;
				// Using |sin| over one 700 ms period gives two hops. At 175 ms, bt is 0.25 and the
				// icon rises 3 px; at 350 ms it is back at 0.
				iconBob = (int) (-Math.abs(Math.sin(bt * 2 * Math.PI)) * 3);
			}
		}
		g2.setColor(new Color(195, 165, 85, isHover ? 230 : 180));
		int iconBase = h / 2 + iconBob;
		g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		// The icon is a 3 by 5 bar at x 11 plus a rounded path from x 14 to 21, all shifted
		// vertically by the bob.
		g2.fillRect(11, iconBase - 1, 3, 5);
		Path2D thumb = new Path2D.Float();
		thumb.moveTo(14, iconBase + 4);
		thumb.lineTo(14, iconBase - 2);
		thumb.curveTo(14, iconBase - 5, 18, iconBase - 5, 18, iconBase - 2);
		thumb.lineTo(18, iconBase);
		thumb.lineTo(20, iconBase);
		thumb.curveTo(21, iconBase, 21, iconBase + 4, 20, iconBase + 4);
		thumb.closePath();
		g2.fill(thumb);
		String lbl = disabled ? "Voted" : "Vote Now";
		g2.setColor(new Color(195, 165, 85, isHover ? 245 : 200));
		g2.setFont(new Font("Segoe UI", Font.BOLD, 11));
		FontMetrics lfm = g2.getFontMetrics();
		// The label is centred in the width to the right of the 24 px icon column.
		g2.drawString(lbl, 24 + (w - 24 - lfm.stringWidth(lbl)) / 2, (h + lfm.getAscent() - lfm.getDescent()) / 2);
		g2.dispose();
	}
}
