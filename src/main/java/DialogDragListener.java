/*
 * Moves a dialog as the mouse drags so the grab point stays under the cursor. The shared offset
 * array must already hold the press position in component coordinates, with x at index 0 and y at
 * index 1.
 */
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JDialog;

final class DialogDragListener extends MouseMotionAdapter {

	private JDialog dialog;

	private int[] offset;

	DialogDragListener(JDialog _dialog, int[] _offset) {
		super();
		this.dialog = _dialog;
		this.offset = _offset;
	}

	public final void mouseDragged(MouseEvent e) {
		Point loc = this.dialog.getLocation();
		this.dialog.setLocation(loc.x + e.getX() - this.offset[0], loc.y + e.getY() - this.offset[1]);
	}
}
