/*
 * Toggles a chronicle chip's hovered flag as the pointer enters or leaves, and repaints the chip
 * each time.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class TabHoverListener extends MouseAdapter {
    private FilterButton button;
    TabHoverListener(FilterButton b) { button = b; }
    public void mouseEntered(MouseEvent e) { button.hovered=true; button.repaint(); }
    public void mouseExited(MouseEvent e) { button.hovered=false; button.repaint(); }
}
