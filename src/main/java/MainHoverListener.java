/*
 * Sets a MainButton's hovered flag and repaints it. On entry it also picks the cursor: plain while
 * the owner's updateState is 1 or 2, and a hand otherwise.
 */
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MainHoverListener extends MouseAdapter {

	private MainButton owner;

	MainHoverListener(MainButton _owner) {
		super();
		this.owner = _owner;
	}

	public void mouseEntered(MouseEvent e) {
		owner.hovered = true;
		owner.setCursor(Cursor.getPredefinedCursor(owner.owner.updateState == 1 || owner.owner.updateState == 2 ? Cursor.DEFAULT_CURSOR : Cursor.HAND_CURSOR));
		owner.repaint();
	}

	public void mouseExited(MouseEvent e) {
		owner.hovered = false;
		owner.repaint();
	}
}
