/*
 * Runnable that ToolButtonActionListener posts when the toolbar defers events. When it runs, it
 * repeats the listener's direct dispatch: list buttons go to showListMenu, and all others go to
 * handleActionEvent.
 */
package com.dallator.eop.japplet.actions;

import java.awt.event.ActionEvent;

class DeferredToolButtonAction implements Runnable
{

private final ToolButtonActionListener outer;
private final ActionEvent event;

DeferredToolButtonAction(ToolButtonActionListener outer, ActionEvent event)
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
