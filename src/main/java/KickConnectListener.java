/*
 * Mouse handler for the Kick row's Connect link. A click opens the modal Kick connect dialog and
 * passes along the status label holder, button panel and row, so a successful save can swap this
 * link for Logout. Hovering switches the link between white and its green resting colour, the same
 * colour createConnectButton gives it.
 */
import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;

class KickConnectListener extends MouseAdapter
{
   private StreamPlatformDialog outer;
   private JLabel[] kickStatusLabel;
   private JPanel buttonPanel;
   private JPanel kickRow;
   private LinkLabel connectBtn;

   KickConnectListener(StreamPlatformDialog dialog, JLabel[] kickStatusLabel, JPanel buttonPanel, JPanel kickRow, LinkLabel connectBtn)
   {
      this.outer = dialog;
      this.kickStatusLabel = kickStatusLabel;
      this.buttonPanel = buttonPanel;
      this.kickRow = kickRow;
      this.connectBtn = connectBtn;
   }

   @Override
   public void mouseClicked(MouseEvent e)
   {
      this.outer.showKickConnectDialog(this.kickStatusLabel, this.buttonPanel, this.kickRow);
   }

   @Override
   public void mouseEntered(MouseEvent e)
   {
      this.connectBtn.setForeground(Color.WHITE);
   }

   @Override
   public void mouseExited(MouseEvent e)
   {
      this.connectBtn.setForeground(new Color(83, 200, 24));
   }
}
