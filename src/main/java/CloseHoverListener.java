/*
 * Sets or clears the close button UI's hovered flag as the pointer enters or leaves, and repaints
 * the button each time.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class CloseHoverListener extends MouseAdapter {
    private CloseButtonUI buttonUI;
    CloseHoverListener(CloseButtonUI u) { buttonUI = u; }
    public void mouseEntered(MouseEvent e) { buttonUI.hovered=true; buttonUI.button.repaint(); }
    public void mouseExited(MouseEvent e) { buttonUI.hovered=false; buttonUI.button.repaint(); }
}
