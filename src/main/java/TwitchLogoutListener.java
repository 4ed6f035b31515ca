/*
 * Handles the Logout link on the Twitch row. A click logs out through TwitchStreamer, resets the
 * status label and hides the link rather than replacing it, since the Twitch row has no Connect
 * link here; revalidate lets the row reflow without it. Hovering switches the link between white
 * and LOGOUT_RED.
 */
import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

class TwitchLogoutListener extends MouseAdapter
{
   private JLabel[] twitchStatusLabel;
   private LinkLabel twitchLogoutBtn;
   private PlatformRowPanel twitchRow;

   TwitchLogoutListener(JLabel[] twitchStatusLabel, LinkLabel twitchLogoutBtn, PlatformRowPanel twitchRow)
   {
      this.twitchStatusLabel = twitchStatusLabel;
      this.twitchLogoutBtn = twitchLogoutBtn;
      this.twitchRow = twitchRow;
   }

   @Override
   public void mouseClicked(MouseEvent e)
   {
      TwitchStreamer.logout();
      this.twitchStatusLabel[0].setText("- Not logged in");
      this.twitchStatusLabel[0].setForeground(StreamPlatformDialog.TEXT_MUTED);
      this.twitchLogoutBtn.setVisible(false);
      this.twitchRow.revalidate();
      this.twitchRow.repaint();
   }

   @Override
   public void mouseEntered(MouseEvent e)
   {
      this.twitchLogoutBtn.setForeground(Color.WHITE);
   }

   @Override
   public void mouseExited(MouseEvent e)
   {
      this.twitchLogoutBtn.setForeground(StreamPlatformDialog.LOGOUT_RED);
   }
}
