/*
 * Stores the point where the mouse went down in the shared one-slot array, which
 * WindowDragListener reads while dragging.
 */
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DragStartListener extends MouseAdapter
{
   private Point[] dragOrigin;

   DragStartListener(Point[] dragOrigin)
   {
      this.dragOrigin = dragOrigin;
   }

   @Override
   public void mousePressed(MouseEvent e)
   {
      dragOrigin[0] = e.getPoint();
   }
}
