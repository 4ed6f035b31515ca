/*
 * Mirrors keyboard focus into a MessageField's focused flag and repaints it, so the glow and
 * placeholder switch at once.
 */
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class MessageFocusListener extends FocusAdapter {

	private MessageField textField;

	MessageFocusListener(MessageField textField) {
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
