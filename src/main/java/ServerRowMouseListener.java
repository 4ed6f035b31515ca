/*
 * Makes a row react like a link. Hover sets the row's flag and hand cursor. A click stores the
 * server on the browser, then either calls selectionListener and leaves the dialog open, or
 * disposes the dialog.
 */
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ServerRowMouseListener extends MouseAdapter {
    private ServerRow row;
    ServerRowMouseListener(ServerRow r) { row = r; }
    public void mouseEntered(MouseEvent e) { row.hovered=true; row.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)); row.repaint(); }
    public void mouseExited(MouseEvent e) { row.hovered=false; row.setCursor(Cursor.getDefaultCursor()); row.repaint(); }
    public void mouseClicked(MouseEvent e) {
        ServerBrowser d = row.owner; StreamInfo s = row.info; d.selectedServer = s; d.hasSelection = true;
        if (d.selectionListener != null) { d.selectionListener.onServerSelected(s); return; }
        d.dispose();
    }
}
