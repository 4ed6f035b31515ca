/*
 * Runs the owning window's vote action on a mouse click, unless the window's cooldown counter is
 * positive or no action is set.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class VoteClickListener extends MouseAdapter {

	private LauncherWindow owner;

	VoteClickListener(LauncherWindow _owner) {
		super();
		this.owner = _owner;
	}

	/**
	 * Clicks do nothing while cooldown is above zero.
	 */
	public void mouseClicked(MouseEvent e) {
		if (owner.cooldown > 0) {
			return;
		}
		if (owner.voteAction != null) {
			owner.voteAction.run();
		}
	}
}
