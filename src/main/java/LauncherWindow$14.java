import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Keeps the field's focused flag in step with keyboard focus and repaints so the border follows.
 */
final class LauncherWindow$14 extends FocusAdapter {

	private LauncherWindow$13 textField;

	LauncherWindow$14(LauncherWindow$13 textField) {
		super();
		this.textField = textField;
	}

	public final void focusGained(FocusEvent e) {
		textField.focused = true;
		textField.repaint();
	}

	public final void focusLost(FocusEvent e) {
		textField.focused = false;
		textField.repaint();
	}

}
