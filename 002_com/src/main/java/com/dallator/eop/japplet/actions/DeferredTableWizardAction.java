/*
 * Runnable that ToolButtonActionListener posts for the INSERTTABLEWIZARD command, so the action
 * runs later on the event thread. List buttons go to showListMenu with the source's display name,
 * and all others go to handleActionEvent.
 */
package com.dallator.eop.japplet.actions;

import java.awt.event.ActionEvent;

class DeferredTableWizardAction implements Runnable
{

private final ToolButtonActionListener outer;
private final ActionEvent event;

DeferredTableWizardAction(ToolButtonActionListener outer, ActionEvent event)
{
	this.outer = outer;
	this.event = event;
}


public void run()
{
  if (outer.button.listAction)
    {
      outer.button.toolbar.actionController.showListMenu(event, ((ActionDescriptor) event.getSource()).getDisplayName());
    }
  else
    {
      outer.button.toolbar.actionController.handleActionEvent(event);
    }
}


}
