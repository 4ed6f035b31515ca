/*
 * Mouse handler for the painted check box. A click flips the hidden JCheckBox, repaints the icon,
 * then sends an ACTION_PERFORMED event to each action listener on the box, because setSelected
 * alone fires no action events.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;

class CheckBoxToggleListener extends MouseAdapter
{
   private JCheckBox target;
   private CheckBoxIcon iconPanel;

   CheckBoxToggleListener(JCheckBox target, CheckBoxIcon iconPanel)
   {
      this.target = target;
      this.iconPanel = iconPanel;
   }

   @Override
   public void mouseClicked(MouseEvent e)
   {
      this.target.setSelected(!this.target.isSelected());
      this.iconPanel.repaint();
      for (ActionListener al : this.target.getActionListeners())
      {
         al.actionPerformed(new ActionEvent(this.target, ActionEvent.ACTION_PERFORMED, ""));
      }
   }
}
