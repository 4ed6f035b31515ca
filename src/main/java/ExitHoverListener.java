/*
 * Sets an ExitButton's hovered flag on mouse enter and clears it on exit, repainting each time so
 * the red fill follows.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ExitHoverListener extends MouseAdapter {

	private ExitButton owner;

	ExitHoverListener(ExitButton _owner) {
		super();
		this.owner = _owner;
	}

	public void mouseEntered(MouseEvent e) {
		owner.hovered = true;
		owner.repaint();
	}

	public void mouseExited(MouseEvent e) {
		owner.hovered = false;
		owner.repaint();
	}
}
