/*
 * Header panel that fills itself with a dark colour and draws a faint gold divider along its
 * bottom pixel row, keeping the layout passed in at construction.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;

import javax.swing.JPanel;

final class WindowHeaderPanel extends JPanel {

	private LauncherWindow owner;

	WindowHeaderPanel(LauncherWindow owner, LayoutManager layout) {
		super(layout);
		this.owner = owner;
	}

	protected final void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setColor(new Color(12, 9, 18));
		g2.fillRect(0, 0, this.getWidth(), this.getHeight());
		g2.setColor(new Color(195, 165, 85, 25));
		g2.drawLine(0, this.getHeight() - 1, this.getWidth(), this.getHeight() - 1);
		g2.dispose();
	}

}
