import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class CheckUpdateClickListener extends MouseAdapter {

	private LauncherWindow owner;

	CheckUpdateClickListener(LauncherWindow _owner) {
		super();
		this.owner = _owner;
	}

	/**
	 * Does nothing while an update is available. It prefers the check-for-update action and falls
	 * back to the update action.
	 */
	public void mouseClicked(MouseEvent e) {
		if (owner.updateAvailable) {
			return;
		}
		if (owner.checkUpdateAction != null) {
			owner.checkUpdateAction.run();
		} else if (owner.updateAction != null) {
			owner.updateAction.run();
		}
	}
}
