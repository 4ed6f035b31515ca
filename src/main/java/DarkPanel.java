/*
 * Panel that fills its whole area with a near-black colour in place of the usual background
 * painting, and keeps the layout given at construction.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.LayoutManager;

import javax.swing.JPanel;

final class DarkPanel extends JPanel {

	private LauncherWindow owner;

	DarkPanel(LauncherWindow owner, LayoutManager layout) {
		super(layout);
		this.owner = owner;
	}

	protected final void paintComponent(Graphics g) {
		g.setColor(new Color(6, 4, 8));
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
	}

}
