package com.dallator.eop.japplet.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

/**
 * Routes toolbar button actions to the toolbar's action controller. The event source must
 * implement ActionDescriptor.
 */
class ToolButtonActionListener implements ActionListener
{

private final EditorToolBar toolbar;
final EditorToolBar.ToolButton button;

ToolButtonActionListener(EditorToolBar.ToolButton button, EditorToolBar toolbar)
{
	this.button = button;
	this.toolbar = toolbar;
}



public void actionPerformed(ActionEvent e)
{
  if (!((ActionDescriptor) e.getSource()).getDisplayName().equals("INSERTTABLEWIZARD"))
    {
      // run the action later on the event thread when events are to be deferred
      if (!button.toolbar.deferEvents)
        {
          // List buttons pass their command to showListMenu; all others go to handleActionEvent.
          if (button.listAction)
            {
              button.toolbar.actionController.showListMenu(e, ((ActionDescriptor) e.getSource()).getDisplayName());
            }
          else
            {
              button.toolbar.actionController.handleActionEvent(e);
            }
        }
      else
        {
          SwingUtilities.invokeLater(new DeferredToolButtonAction(this, e));
        }
    }
  else
    {
      // INSERTTABLEWIZARD is always posted through invokeLater, even when deferEvents is false.
      SwingUtilities.invokeLater(new DeferredTableWizardAction(this, e));
    }
}


}
