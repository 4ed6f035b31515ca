/*
 * Stops the dialog's particle animation timer once the window is closed, so no repaints fire after
 * dispose.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class WindowCloseListener extends WindowAdapter
{
   private StreamPlatformDialog outer;

   WindowCloseListener(StreamPlatformDialog dialog)
   {
      this.outer = dialog;
   }

   @Override
   public final void windowClosed(WindowEvent e)
   {
      this.outer.animationTimer.stop();
   }
}
