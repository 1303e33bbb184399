package com.dallator.eop.japplet.actions;

import java.awt.event.ActionEvent;

class DeferredMenuItemAction implements Runnable
{

private final MenuItemActionListener outer;
private final ActionEvent event;

DeferredMenuItemAction(MenuItemActionListener outer, ActionEvent event)
{
	this.outer = outer;
	this.event = event;
}


/**
 * Deferred run of a menu item action posted by MenuItemActionListener.
 */
public void run()
{
  outer.menuItem.toolbar.actionController.handleActionEvent(event);
}


}
