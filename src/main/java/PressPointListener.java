/*
 * Records each mouse press position in a shared two-element array, x at index 0 and y at index 1,
 * for a drag listener to read.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PressPointListener extends MouseAdapter {

	private int[] pressPoint;

	PressPointListener(int[] _pressPoint) {
		super();
		this.pressPoint = _pressPoint;
	}

	public void mousePressed(MouseEvent e) {
		pressPoint[0] = e.getX();
		pressPoint[1] = e.getY();
	}
}
