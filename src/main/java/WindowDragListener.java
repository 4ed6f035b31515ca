/*
 * Moves the undecorated dialog with the mouse. Each drag event shifts the window by the distance
 * from the press point stored by DragStartListener to the pointer, and nothing happens until a
 * press has been recorded.
 */
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

final class WindowDragListener extends MouseMotionAdapter
{
   private Point[] dragOrigin;
   private StreamPlatformDialog outer;

   WindowDragListener(StreamPlatformDialog dialog, Point[] dragOrigin)
   {
      this.outer = dialog;
      this.dragOrigin = dragOrigin;
   }

   @Override
   public final void mouseDragged(MouseEvent e)
   {
      if (this.dragOrigin[0] != null)
      {
         Point loc = this.outer.getLocation();
         this.outer.setLocation(loc.x + e.getX() - this.dragOrigin[0].x, loc.y + e.getY() - this.dragOrigin[0].y);
      }
   }
}
