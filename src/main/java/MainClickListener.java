/*
 * Runs the owner's update action when an update is available and its play action otherwise. Clicks
 * during updateState 1 or 2 are ignored, and a null action does nothing.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MainClickListener extends MouseAdapter {

	private LauncherWindow owner;

	MainClickListener(LauncherWindow _owner) {
		super();
		this.owner = _owner;
	}

	public void mouseClicked(MouseEvent e) {
		if (owner.updateState == 1 || owner.updateState == 2) {
			return;
		}
		if (owner.updateAvailable) {
			if (owner.updateAction != null) {
				owner.updateAction.run();
			}
		} else if (owner.playAction != null) {
			owner.playAction.run();
		}
	}
}
