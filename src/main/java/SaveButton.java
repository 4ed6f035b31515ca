/*
 * Opaque label that serves as the Kick dialog's Save button, padded by an empty border. It sets
 * its own bounds, 78 by 26 at 222,145, because its parent panel has a null layout.
 * KickSaveListener changes its background on hover.
 */
import java.awt.Cursor;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

     final class SaveButton extends JLabel
     {
        private StreamPlatformDialog outer;

        SaveButton(StreamPlatformDialog dialog, String line)
        {
           super(line);
           this.outer = dialog;
           this.setFont(new Font("Segoe UI", Font.BOLD, 11));
           this.setForeground(StreamPlatformDialog.BG_DARK);
           this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
           this.setOpaque(true);
           this.setBackground(StreamPlatformDialog.KICK_GREEN);
           this.setBorder(BorderFactory.createEmptyBorder(3, 8, 3, 8));
           this.setBounds(222, 145, 78, 26);
        }
     }
