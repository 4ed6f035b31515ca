/*
 * Handles the Logout link that KickSaveListener creates after a username is saved. A click logs
 * out and swaps the link for a new Connect link, so save and logout can alternate any number of
 * times on the same row. It reaches createConnectButton through the saving listener's outer dialog
 * reference.
 */
import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;

class KickLogoutListener extends MouseAdapter
{
    private JLabel[] kickStatusLabel;
    private JPanel buttonPanel;
    private JPanel kickRow;
    private LinkLabel disconnectBtn;
    private KickSaveListener listener;

    KickLogoutListener(KickSaveListener outer, JLabel[] kickStatusLabel, JPanel buttonPanel, JPanel kickRow, LinkLabel disconnectBtn)
    {
        this.listener = outer;
        this.kickStatusLabel = kickStatusLabel;
        this.buttonPanel = buttonPanel;
        this.kickRow = kickRow;
        this.disconnectBtn = disconnectBtn;
    }

    @Override
    public void mouseClicked(MouseEvent e)
    {
        KickAccount.logout();
        // The label holder may be null; in that case the text is left alone, but the button is
        // still swapped.
        if (this.kickStatusLabel != null)
        {
            this.kickStatusLabel[0].setText("- Not connected");
            this.kickStatusLabel[0].setForeground(StreamPlatformDialog.TEXT_MUTED);
        }
        this.buttonPanel.removeAll();
        this.buttonPanel.add(this.listener.outer.createConnectButton(this.kickStatusLabel, this.buttonPanel, this.kickRow));
        this.buttonPanel.revalidate();
        this.buttonPanel.repaint();
        this.kickRow.repaint();
    }

    @Override
    public void mouseEntered(MouseEvent e)
    {
        this.disconnectBtn.setForeground(Color.WHITE);
    }

    @Override
    public void mouseExited(MouseEvent e)
    {
        this.disconnectBtn.setForeground(StreamPlatformDialog.LOGOUT_RED);
    }
}
