import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Keeps FilterButton.hovered in step with the pointer, then repaints.
 */
class TabHoverListener extends MouseAdapter {
    private FilterButton button2;
    TabHoverListener(FilterButton b) { button2 = b; }
    public void mouseEntered(MouseEvent e) { button2.hovered=true; button2.repaint(); }
    public void mouseExited(MouseEvent e) { button2.hovered=false; button2.repaint(); }
}
