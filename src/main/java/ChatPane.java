/*
 * Chat text pane that always tracks the viewport width, so its lines wrap instead of scrolling
 * sideways.
 */
import javax.swing.JTextPane;

final class ChatPane extends JTextPane {

	private LauncherWindow owner;

	ChatPane(LauncherWindow owner) {
		super();
		this.owner = owner;
	}

	public final boolean getScrollableTracksViewportWidth() {
		return true;
	}

}
