/*
 * Handles the Logout link on the Kick row when the dialog opens with Kick already connected. A
 * click logs out through KickAccount and resets the status label to not connected. It then
 * replaces the link with a fresh Connect link from createConnectButton, so the row can be
 * reconnected without reopening the dialog.
 */
import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;

class KickDisconnectListener extends MouseAdapter
{
   private StreamPlatformDialog outer;
   private JLabel[] kickStatusLabel;
   private JPanel buttonPanel;
   private PlatformRowPanel kickRow;
   private LinkLabel kickDisconnectBtn;

   KickDisconnectListener(StreamPlatformDialog dialog, JLabel[] kickStatusLabel, JPanel buttonPanel, PlatformRowPanel kickRow, LinkLabel kickDisconnectBtn)
   {
      this.outer = dialog;
      this.kickStatusLabel = kickStatusLabel;
      this.buttonPanel = buttonPanel;
      this.kickRow = kickRow;
      this.kickDisconnectBtn = kickDisconnectBtn;
   }

   @Override
   public void mouseClicked(MouseEvent e)
   {
      KickAccount.logout();
      this.kickStatusLabel[0].setText("- Not connected");
      this.kickStatusLabel[0].setForeground(StreamPlatformDialog.TEXT_MUTED);
      this.buttonPanel.removeAll();
      this.buttonPanel.add(this.outer.createConnectButton(this.kickStatusLabel, this.buttonPanel, this.kickRow));
      // revalidate after removeAll and add makes the panel lay out its new child, and repaint
      // clears the old link's pixels.
      this.buttonPanel.revalidate();
      this.buttonPanel.repaint();
      this.kickRow.repaint();
   }

   @Override
   public void mouseEntered(MouseEvent e)
   {
      this.kickDisconnectBtn.setForeground(Color.WHITE);
   }

   @Override
   public void mouseExited(MouseEvent e)
   {
      this.kickDisconnectBtn.setForeground(StreamPlatformDialog.LOGOUT_RED);
   }
}
