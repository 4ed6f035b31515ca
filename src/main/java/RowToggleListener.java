/*
 * Mouse handler shared by a row's name and description labels. A click flips the hidden check box,
 * fires ACTION_PERFORMED to each of its action listeners as a real click would, then repaints the
 * row so its selected tint updates.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;

class RowToggleListener extends MouseAdapter
{
   private JCheckBox target;
   private PlatformRowPanel row;

   RowToggleListener(JCheckBox target, PlatformRowPanel row)
   {
      this.target = target;
      this.row = row;
   }

   @Override
   public void mouseClicked(MouseEvent e)
   {
      this.target.setSelected(!this.target.isSelected());
      for (ActionListener al : this.target.getActionListeners())
      {
         al.actionPerformed(new ActionEvent(this.target, ActionEvent.ACTION_PERFORMED, ""));
      }
      this.row.repaint();
   }
}
