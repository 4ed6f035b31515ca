/*
 * Dispatches mouse presses on the owner window's clickable regions. It tests the same fixed links
 * as the hover logic, each gated on being laid out and on its visibility or account flags. The
 * first match runs its action and returns, even when that action is null. The Twitch, Kick and
 * alternate Twitch regions open a channel page in the desktop browser instead of calling an owner
 * action. Anything else falls through to the owner's links list, which is reported to linkListener
 * by URL, and a mouse exit clears the hover state.
 */
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class LinkPressListener extends MouseAdapter {

	private LauncherWindow owner;

	LinkPressListener(LauncherWindow _owner) {
		super();
		this.owner = _owner;
	}

	/**
	 * Reacts on press rather than on click, so the action fires even if the mouse is released
	 * elsewhere.
	 */
	public void mousePressed(MouseEvent e) {
		int mx = e.getX(), my = e.getY();
		if (owner.playVisible && owner.playLink.width > 0 && owner.playLink.contains(mx, my)) {
			if (owner.playAction != null) {
				owner.playAction.run();
			}
			// Returning even when the action is null stops a press on one region from reaching
			// regions tested later.
			return;
		}
		if (owner.serverLink.width > 0 && owner.serverLink.contains(mx, my)) {
			if (owner.serverAction != null) {
				owner.serverAction.run();
			}
			return;
		}
		if (owner.updateVisible && owner.updateLink.visible && owner.updateLink.width > 0 && owner.updateLink.contains(mx, my)) {
			if (owner.updateAction != null) {
				owner.updateAction.run();
			}
			return;
		}
		if (owner.voteVisible && owner.voteLink.visible && owner.voteLink.width > 0 && owner.voteLink.contains(mx, my)) {
			if (owner.voteAction != null) {
				owner.voteAction.run();
			}
			return;
		}
		if (owner.goLiveLink.width > 0 && owner.goLiveLink.contains(mx, my)) {
			if (owner.goLiveAction != null) {
				owner.goLiveAction.run();
			}
			return;
		}
		// The Accounts and alternate Twitch links respond only while accountCount is above zero,
		// matching the hover check.
		if (owner.accountsLink.width > 0 && owner.accountCount > 0 && owner.accountsLink.contains(mx, my)) {
			if (owner.accountsAction != null) {
				owner.accountsAction.run();
			}
			return;
		}
		if (owner.browserLink.width > 0 && owner.browserLink.contains(mx, my)) {
			if (owner.browserAction != null) {
				owner.browserAction.run();
			}
			return;
		}
		if (owner.twitchLink.width > 0 && owner.twitchLink.contains(mx, my)) {
			// With no user name nothing opens. Any exception, including one from building the URI
			// out of the name, is caught and ignored, so the press simply does nothing.
			String twitchName = TwitchStreamer.getUserName();
			if (twitchName != null) {
				try {
					Desktop.getDesktop().browse(new java.net.URI("https://twitch.tv/" + twitchName));
				} catch (Exception ex) {
				}
			}
			return;
		}
		if (owner.kickLink.width > 0 && owner.kickLink.contains(mx, my)) {
			String kickName = KickAccount.getUsername();
			if (kickName != null) {
				try {
					Desktop.getDesktop().browse(new java.net.URI("https://kick.com/" + kickName));
				} catch (Exception ex) {
				}
			}
			return;
		}
		if (owner.twitchAltLink.width > 0 && owner.accountCount > 0 && owner.twitchAltLink.contains(mx, my)) {
			String twitchName = TwitchStreamer.getUserName();
			if (twitchName != null) {
				try {
					Desktop.getDesktop().browse(new java.net.URI("https://twitch.tv/" + twitchName));
				} catch (Exception ex) {
				}
			}
			return;
		}
		for (LauncherWindow.Link link : owner.links) {
			// Only the first link under the mouse is reported; with no linkListener, a press here
			// has no effect.
			if (link.contains(mx, my) && owner.linkListener != null) {
				owner.linkListener.onLinkClicked(link.url);
				return;
			}
		}
	}

	/**
	 * mouseMoved gets no events once the pointer has left, so the hover state and hand cursor are
	 * cleared here, repainting only if a link was hovered.
	 */
	public void mouseExited(MouseEvent e) {
		if (owner.hoveredLink != null) {
			owner.hoveredLink = null;
			owner.setCursor(Cursor.getDefaultCursor());
			owner.repaint();
		}
	}
}
