/*
 * Mouse handler for the Cancel link in the Kick connect dialog. A click disposes that dialog
 * without saving anything. Hovering switches the link between TEXT_LIGHT and TEXT_MUTED.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;

             class DialogCancelListener extends MouseAdapter
             {
                private JDialog dlg;
                private LinkLabel cancelBtn;

                DialogCancelListener(JDialog dlg, LinkLabel cancelBtn)
                {
                   this.dlg = dlg;
                   this.cancelBtn = cancelBtn;
                }

                @Override
                public void mouseClicked(MouseEvent e)
                {
                   // Disposing the modal dialog ends its setVisible call in showKickConnectDialog
                   // and returns control to the main dialog, leaving the Kick row as it was.
                   this.dlg.dispose();
                }

                @Override
                public void mouseEntered(MouseEvent e)
                {
                   this.cancelBtn.setForeground(StreamPlatformDialog.TEXT_LIGHT);
                }

                @Override
                public void mouseExited(MouseEvent e)
                {
                   this.cancelBtn.setForeground(StreamPlatformDialog.TEXT_MUTED);
                }
             }
