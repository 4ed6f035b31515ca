/*
 * Text field that paints its own rounded translucent box, then lets the standard text painting
 * draw on top. The box has a double gold glow while focused and a thin border otherwise.
 * MessageFocusListener keeps the focused flag in step with keyboard focus. While the field is
 * empty and unfocused, placeholder text is drawn over it.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JTextField;

final class MessageField extends JTextField {

	private LauncherWindow owner;

	boolean focused = false;

	MessageField(LauncherWindow owner) {
		super();
		this.owner = owner;
		this.addFocusListener(new MessageFocusListener(this));
	}

	protected final void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int w = this.getWidth(), h = this.getHeight();
		g2.setColor(new Color(20, 16, 28, focused ? 200 : 160));
		g2.fillRoundRect(0, 0, w, h, 6, 6);
		if (focused) {
			g2.setColor(new Color(195, 165, 85, 80));
			g2.setStroke(new BasicStroke(1.5f));
			g2.drawRoundRect(1, 1, w - 2, h - 2, 5, 5);
			g2.setColor(new Color(195, 165, 85, 30));
			// A wider, fainter stroke over the same path forms a soft halo around the 1.5 px line.
			g2.setStroke(new BasicStroke(3.0f));
			g2.drawRoundRect(1, 1, w - 2, h - 2, 5, 5);
		} else {
			g2.setColor(new Color(195, 165, 85, 35));
			g2.setStroke(new BasicStroke(0.8f));
			g2.drawRoundRect(0, 0, w - 1, h - 1, 6, 6);
		}
		g2.dispose();
		// Making the field non-opaque before the superclass paints stops the default painting from
		// filling over the custom box.
		this.setOpaque(false);
		super.paintComponent(g);
		// placeholder text while empty and unfocused
		if (this.getText().isEmpty() && !focused) {
			Graphics2D tp = (Graphics2D) g.create();
			tp.setFont(this.getFont());
			tp.setColor(new Color(120, 110, 140, 100));
			tp.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
			FontMetrics fm = tp.getFontMetrics();
			// The placeholder starts at the left inset so it lines up with where typed text
			// begins.
			tp.drawString("Type a message...", this.getInsets().left, (h + fm.getAscent() - fm.getDescent()) / 2);
			tp.dispose();
		}
	}

}
