package com.dallator.eop.japplet.actions;

import java.awt.event.ActionEvent;

class DeferredMenuItemAction implements Runnable
{

private final Toolbar$5 outer;
private final ActionEvent event;

DeferredMenuItemAction(Toolbar$5 outer, ActionEvent event)
{
	this.outer = outer;
	this.event = event;
}


/**
 * Deferred run of a menu item action posted by Toolbar$5.
 */
public void run()
{
  outer.menuItem.toolbar.actionController.handleActionEvent(event);
}


}
