/*
 * Finds which clickable region of the owner window lies under the mouse and stores it in the
 * owner's hoveredLink. Fixed links are tested first, each only when it has been laid out or its
 * visibility flags are set. The general owner.links list is searched only when no fixed link
 * matched. The cursor becomes a hand over any link, and the window repaints only when the hovered
 * link changes, so motion within one link causes no repaint.
 */
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

final class LinkHoverListener extends MouseMotionAdapter {

	private LauncherWindow owner;

	LinkHoverListener(LauncherWindow owner) {
		super();
		this.owner = owner;
	}

	/**
	 * Recomputes the hovered link on every move. The Accounts and alternate Twitch links count only
	 * while accountCount is above zero.
	 */
	public final void mouseMoved(MouseEvent e) {
		// Kept so the repaint at the end happens only when the target changes.
		LauncherWindow.Link prev = owner.hoveredLink;
		owner.hoveredLink = null;
		// fixed links are checked in order, the first one under the mouse wins
		if (owner.playVisible && owner.playLink.width > 0 && owner.playLink.contains(e.getX(), e.getY())) {
			owner.hoveredLink = owner.playLink;
		}
		if (owner.hoveredLink == null && owner.serverLink.width > 0 && owner.serverLink.contains(e.getX(), e.getY())) {
			owner.hoveredLink = owner.serverLink;
		}
		// Vote and update are gated on both the owner-level visible flag and the link's own
		// visible flag.
		if (owner.hoveredLink == null && owner.voteVisible && owner.voteLink.visible && owner.voteLink.contains(e.getX(), e.getY())) {
			owner.hoveredLink = owner.voteLink;
		}
		if (owner.hoveredLink == null && owner.updateVisible && owner.updateLink.visible && owner.updateLink.contains(e.getX(), e.getY())) {
			owner.hoveredLink = owner.updateLink;
		}
		if (owner.hoveredLink == null && owner.goLiveLink.width > 0 && owner.goLiveLink.contains(e.getX(), e.getY())) {
			owner.hoveredLink = owner.goLiveLink;
		}
		if (owner.hoveredLink == null && owner.accountsLink.width > 0 && owner.accountCount > 0 && owner.accountsLink.contains(e.getX(), e.getY())) {
			owner.hoveredLink = owner.accountsLink;
		}
		if (owner.hoveredLink == null && owner.browserLink.width > 0 && owner.browserLink.contains(e.getX(), e.getY())) {
			owner.hoveredLink = owner.browserLink;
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
		// Links from owner.links are tried in list order, and the first one containing the point
		// wins.
		if (owner.hoveredLink == null) {
			for (LauncherWindow.Link c : owner.links) {
				if (c.contains(e.getX(), e.getY())) {
					owner.hoveredLink = c;
					break;
				}
			}
		}
		owner.setCursor(owner.hoveredLink != null ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor());
		// Compares by reference, so moving from one link to another repaints but moving within the
		// same link does not.
		if (owner.hoveredLink != prev) {
			owner.repaint();
		}
	}
}
