/*
 * Save handler for the Kick connect dialog. A click trims the typed username and rejects an empty
 * one at once. Otherwise it checks the name with isKickUserValid on a background thread named
 * Kick-Validate, so the HTTP call does not block the event thread. Back on the event thread, a
 * valid name is saved, the row's status and button switch to connected with a Logout link, and the
 * dialog closes; an invalid name keeps the dialog open with an error. Hovering brightens the save
 * button.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

     class KickSaveListener extends MouseAdapter
     {
        private JTextField userField;
        private JLabel statusLbl;
        private JLabel[] kickStatusLabel;
        private JPanel buttonPanel;
        private JPanel kickRow;
        private JDialog dlg;
        private SaveButton saveBtn;
        /**
         * Package-visible so KickLogoutListener can reach the dialog's createConnectButton through
         * this listener.
         */
        final StreamPlatformDialog outer;

        KickSaveListener(StreamPlatformDialog dialog, JTextField userField, JLabel statusLbl, JLabel[] kickStatusLabel, JPanel buttonPanel, JPanel kickRow, JDialog dlg, SaveButton saveBtn)
        {
           this.outer = dialog;
           this.userField = userField;
           this.statusLbl = statusLbl;
           this.kickStatusLabel = kickStatusLabel;
           this.buttonPanel = buttonPanel;
           this.kickRow = kickRow;
           this.dlg = dlg;
           this.saveBtn = saveBtn;
        }

        @Override
        public void mouseClicked(MouseEvent e)
        {
           // Trimmed, so input made only of spaces counts as empty; the trimmed text is what gets
           // validated and saved.
           final String typed = this.userField.getText().trim();
           if (typed.isEmpty())
           {
              this.statusLbl.setText("Please enter a username.");
              this.statusLbl.setForeground(StreamPlatformDialog.LOGOUT_RED);
              return;
           }
           this.statusLbl.setText("Validating...");
           this.statusLbl.setForeground(StreamPlatformDialog.GOLD);
           new Thread(() ->
           {
              boolean valid = StreamPlatformDialog.isKickUserValid(typed);
              // Swing components must be changed on the event thread, so the result is applied
              // there rather than on the worker.
              SwingUtilities.invokeLater(() ->
              {
                  if (!valid)
                  {
                      this.statusLbl.setText("Username not found on Kick.");
                      this.statusLbl.setForeground(StreamPlatformDialog.LOGOUT_RED);
                      return;
                  }
                  KickAccount.saveUsername(typed);
                  if (this.kickStatusLabel != null)
                  {
                      this.kickStatusLabel[0].setText("+ " + typed);
                      this.kickStatusLabel[0].setForeground(StreamPlatformDialog.CONNECTED_GREEN);
                  }
                  this.buttonPanel.removeAll();
                  LinkLabel disconnectBtn = this.outer.createLinkLabel("Logout", StreamPlatformDialog.LOGOUT_RED);
                  disconnectBtn.addMouseListener(new KickLogoutListener(this, this.kickStatusLabel, this.buttonPanel, this.kickRow, disconnectBtn));
                  this.buttonPanel.add(disconnectBtn);
                  this.buttonPanel.revalidate();
                  this.buttonPanel.repaint();
                  this.kickRow.repaint();
                  // Disposal comes last, after the main dialog's row has been updated, and it ends
                  // the modal setVisible call in showKickConnectDialog.
                  this.dlg.dispose();
              });
           }, "Kick-Validate").start();
        }

        @Override
        public void mouseEntered(MouseEvent e)
        {
           this.saveBtn.setBackground(StreamPlatformDialog.KICK_GREEN.brighter());
        }

        @Override
        public void mouseExited(MouseEvent e)
        {
           this.saveBtn.setBackground(StreamPlatformDialog.KICK_GREEN);
        }
     }
