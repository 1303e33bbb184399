package com.dallator.eop.japplet.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

/**
 * Routes menu item actions to the toolbar's action controller. The event source must implement
 * ActionDescriptor.
 */
class MenuItemActionListener implements ActionListener
{

private final EditorToolBar toolbar;
final EditorToolBar.MenuItem menuItem;

MenuItemActionListener(EditorToolBar.MenuItem menuItem, EditorToolBar toolbar)
{
	this.menuItem = menuItem;
	this.toolbar = toolbar;
}


public void actionPerformed(ActionEvent e)
{
  // The INSERTTABLEWIZARD command triggers nothing from a menu item.
  if (!((ActionDescriptor) e.getSource()).getDisplayName().equals("INSERTTABLEWIZARD"))
    {
      // run the action later on the event thread when events are to be deferred
      if (!menuItem.toolbar.deferEvents)
        {
          menuItem.toolbar.actionController.handleActionEvent(e);
        }
      else
        {
          SwingUtilities.invokeLater(new DeferredMenuItemAction(this, e));
        }
    }
}


}
