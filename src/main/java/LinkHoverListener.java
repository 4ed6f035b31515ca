import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

/**
 * Tracks which link is under the mouse so the window can show a hand cursor and highlight that
 * link.
 */
final class LinkHoverListener extends MouseMotionAdapter {

	private LauncherWindow owner;

	LinkHoverListener(LauncherWindow owner) {
		super();
		this.owner = owner;
	}

	/**
	 * Recomputes the hovered link on every move. The sixth and alternate Twitch links count only
	 * while accountCount is above zero.
	 */
	public final void mouseMoved(MouseEvent e) {
		LauncherWindow.Link prev = owner.hoveredLink;
		owner.hoveredLink = null;
		// fixed links are checked in order, the first one under the mouse wins
		if (owner.topVisible && owner.topLink.width > 0 && owner.topLink.contains(e.getX(), e.getY())) {
			owner.hoveredLink = owner.topLink;
		}
		if (owner.hoveredLink == null && owner.secondLink.width > 0 && owner.secondLink.contains(e.getX(), e.getY())) {
			owner.hoveredLink = owner.secondLink;
		}
		if (owner.hoveredLink == null && owner.thirdVisible && owner.thirdLink.visible && owner.thirdLink.contains(e.getX(), e.getY())) {
			owner.hoveredLink = owner.thirdLink;
		}
		if (owner.hoveredLink == null && owner.fourthVisible && owner.fourthLink.visible && owner.fourthLink.contains(e.getX(), e.getY())) {
			owner.hoveredLink = owner.fourthLink;
		}
		if (owner.hoveredLink == null && owner.fifthLink.width > 0 && owner.fifthLink.contains(e.getX(), e.getY())) {
			owner.hoveredLink = owner.fifthLink;
		}
		if (owner.hoveredLink == null && owner.sixthLink.width > 0 && owner.accountCount > 0 && owner.sixthLink.contains(e.getX(), e.getY())) {
			owner.hoveredLink = owner.sixthLink;
		}
		if (owner.hoveredLink == null && owner.seventhLink.width > 0 && owner.seventhLink.contains(e.getX(), e.getY())) {
			owner.hoveredLink = owner.seventhLink;
		}
		if (owner.hoveredLink == null && owner.twitchLink.width > 0 && owner.twitchLink.contains(e.getX(), e.getY())) {
			owner.hoveredLink = owner.twitchLink;
		}
		if (owner.hoveredLink == null && owner.kickLink.width > 0 && owner.kickLink.contains(e.getX(), e.getY())) {
			owner.hoveredLink = owner.kickLink;
		}
		if (owner.hoveredLink == null && owner.twitchAltLink.width > 0 && owner.accountCount > 0 && owner.twitchAltLink.contains(e.getX(), e.getY())) {
			owner.hoveredLink = owner.twitchAltLink;
		}
		// The general link list is checked only when no fixed link matched, and the first hit in
		// the list wins.
		if (owner.hoveredLink == null) {
			for (LauncherWindow.Link c : owner.links) {
				if (c.contains(e.getX(), e.getY())) {
					owner.hoveredLink = c;
					break;
				}
			}
		}
		owner.setCursor(owner.hoveredLink != null ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor());
		// Repaints only when the hovered link changes, so moving within one link does not redraw
		// the window.
		if (owner.hoveredLink != prev) {
			owner.repaint();
		}
	}
}
