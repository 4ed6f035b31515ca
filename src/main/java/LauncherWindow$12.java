import javax.swing.JTextPane;

final class LauncherWindow$12 extends JTextPane {

	private LauncherWindow owner;

	LauncherWindow$12(LauncherWindow owner) {
		super();
		this.owner = owner;
	}

	/**
	 * Always matching the viewport width makes text wrap instead of scrolling sideways.
	 */
	public final boolean getScrollableTracksViewportWidth() {
		return true;
	}

}
