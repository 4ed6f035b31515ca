/*
 * Transparent panel that holds the description caption and the button bar at the bottom of the
 * dialog.
 */
import java.awt.LayoutManager;

import javax.swing.JPanel;

final class FooterPanel extends JPanel
{
   private StreamPlatformDialog outer;

   FooterPanel(StreamPlatformDialog dialog, LayoutManager layout)
   {
      super(layout);
      this.outer = dialog;
      this.setOpaque(false);
   }
}
