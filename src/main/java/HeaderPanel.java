/*
 * Transparent panel that holds the title row and the close label at the top of the dialog.
 */
import java.awt.LayoutManager;

import javax.swing.JPanel;

final class HeaderPanel extends JPanel
{
   private StreamPlatformDialog outer;

   HeaderPanel(StreamPlatformDialog dialog, LayoutManager layout)
   {
      super(layout);
      this.outer = dialog;
      this.setOpaque(false);
   }
}
