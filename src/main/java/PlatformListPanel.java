/*
 * Transparent vertical BoxLayout column that stacks the platform rows and the gap between them.
 */
import javax.swing.BoxLayout;
import javax.swing.JPanel;

final class PlatformListPanel extends JPanel
{
   private StreamPlatformDialog outer;

   PlatformListPanel(StreamPlatformDialog dialog)
   {
      this.outer = dialog;
      this.setOpaque(false);
      this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
   }
}
