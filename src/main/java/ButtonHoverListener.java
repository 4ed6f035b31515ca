/*
 * Tracks the pointer over a category button: entering or leaving sets the hovered flag on its
 * FilterButtonUI and repaints the button.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ButtonHoverListener extends MouseAdapter {
    private FilterButtonUI buttonUI;
    ButtonHoverListener(FilterButtonUI u) { buttonUI = u; }
    public void mouseEntered(MouseEvent e) { buttonUI.hovered=true; buttonUI.button.repaint(); }
    public void mouseExited(MouseEvent e) { buttonUI.hovered=false; buttonUI.button.repaint(); }
}
