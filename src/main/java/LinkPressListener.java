import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Dispatches presses on the window's drawn links. Checks run in order and the first match returns,
 * so an overlapping area goes to the earlier link.
 */
class LinkPressListener extends MouseAdapter {

	private LauncherWindow owner;

	LinkPressListener(LauncherWindow _owner) {
		super();
		this.owner = _owner;
	}

	public void mousePressed(MouseEvent e) {
		int mx = e.getX(), my = e.getY();
		// A fixed link with zero width is treated as absent.
		if (owner.topVisible && owner.topLink.width > 0 && owner.topLink.contains(mx, my)) {
			if (owner.playAction != null) {
				owner.playAction.run();
			}
			return;
		}
		if (owner.secondLink.width > 0 && owner.secondLink.contains(mx, my)) {
			if (owner.serverAction != null) {
				owner.serverAction.run();
			}
			return;
		}
		if (owner.fourthVisible && owner.fourthLink.visible && owner.fourthLink.width > 0 && owner.fourthLink.contains(mx, my)) {
			if (owner.updateAction != null) {
				owner.updateAction.run();
			}
			return;
		}
		if (owner.thirdVisible && owner.thirdLink.visible && owner.thirdLink.width > 0 && owner.thirdLink.contains(mx, my)) {
			if (owner.checkAction != null) {
				owner.checkAction.run();
			}
			return;
		}
		if (owner.fifthLink.width > 0 && owner.fifthLink.contains(mx, my)) {
			if (owner.kickAction != null) {
				owner.kickAction.run();
			}
			return;
		}
		// The sixth and alternate Twitch links respond only while accountCount is above zero,
		// matching the hover check.
		if (owner.sixthLink.width > 0 && owner.accountCount > 0 && owner.sixthLink.contains(mx, my)) {
			if (owner.tokenAction != null) {
				owner.tokenAction.run();
			}
			return;
		}
		if (owner.seventhLink.width > 0 && owner.seventhLink.contains(mx, my)) {
			if (owner.extraAction != null) {
				owner.extraAction.run();
			}
			return;
		}
		if (owner.twitchLink.width > 0 && owner.twitchLink.contains(mx, my)) {
			// Opens the channel page only when a user name is known. A failure to open the browser
			// is ignored.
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
		// Only the first matching list link is reported, and nothing happens when no listener is
		// set.
		for (LauncherWindow.Link link : owner.links) {
			if (link.contains(mx, my) && owner.linkListener != null) {
				owner.linkListener.onLinkClicked(link.url);
				return;
			}
		}
	}

	/**
	 * Clears the hover when the pointer leaves, because no move event arrives outside the window
	 * to clear it.
	 */
	public void mouseExited(MouseEvent e) {
		if (owner.hoveredLink != null) {
			owner.hoveredLink = null;
			owner.setCursor(Cursor.getDefaultCursor());
			owner.repaint();
		}
	}
}
