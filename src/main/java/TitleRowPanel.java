/*
 * Transparent panel that holds the title label on the left side of the header, using the layout
 * passed in.
 */
import java.awt.LayoutManager;

import javax.swing.JPanel;

final class TitleRowPanel extends JPanel
{
   private StreamPlatformDialog outer;

   TitleRowPanel(StreamPlatformDialog dialog, LayoutManager layout)
   {
      super(layout);
      this.outer = dialog;
      this.setOpaque(false);
   }
}
