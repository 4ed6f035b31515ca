/*
 * Transparent panel that holds the footer's action buttons, using the layout the dialog passes in.
 */
import java.awt.LayoutManager;

import javax.swing.JPanel;

final class ButtonBarPanel extends JPanel
{
   private StreamPlatformDialog outer;

   ButtonBarPanel(StreamPlatformDialog dialog, LayoutManager layout)
   {
      super(layout);
      this.outer = dialog;
      this.setOpaque(false);
   }
}
