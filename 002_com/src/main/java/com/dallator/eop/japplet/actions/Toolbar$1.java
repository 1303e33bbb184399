package com.dallator.eop.japplet.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

/**
 * Routes toolbar button actions to the toolbar's action controller. The event source must
 * implement CommandSource.
 */
class Toolbar$1 implements ActionListener
{

private final Toolbar toolbar;
final Toolbar.ButtonItem button;

Toolbar$1(Toolbar.ButtonItem button, Toolbar toolbar)
{
	this.button = button;
	this.toolbar = toolbar;
}



public void actionPerformed(ActionEvent e)
{
  if (!((CommandSource) e.getSource()).getCommand().equals("INSERTTABLEWIZARD"))
    {
      // run the action later on the event thread when events are to be deferred
      if (!((Toolbar.ButtonItem) button).toolbar.deferEvents)
        {
          // List buttons pass their command to dispatchListAction; all others go to handleEvent.
          if (button.listAction)
            {
              ((Toolbar.ButtonItem) button).toolbar.actionController.dispatchListAction(e, ((CommandSource) e.getSource()).getCommand());
            }
          else
            {
              ((Toolbar.ButtonItem) button).toolbar.actionController.handleEvent(e);
            }
        }
      else
        {
          SwingUtilities.invokeLater(new Toolbar$2(this, e));
        }
    }
  else
    {
      // INSERTTABLEWIZARD is always posted through invokeLater, even when deferEvents is false.
      SwingUtilities.invokeLater(new Toolbar$3(this, e));
    }
}


}
