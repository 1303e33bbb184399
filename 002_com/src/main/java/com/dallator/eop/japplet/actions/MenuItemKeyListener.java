package com.dallator.eop.japplet.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

class MenuItemKeyListener implements KeyListener
{

private final EditorToolBar toolbar;
private final EditorToolBar.MenuItem menuItem;

MenuItemKeyListener(EditorToolBar.MenuItem menuItem, EditorToolBar toolbar)
{
	this.menuItem = menuItem;
	this.toolbar = toolbar;
}


public void keyPressed(KeyEvent e)
{
  // Enter on a focused menu item sends its command directly to handleActionEvent and is never deferred.
  if (e.getKeyCode() == KeyEvent.VK_ENTER)
    {
      menuItem.toolbar.actionController.handleActionEvent(
              new ActionEvent(e.getSource(), e.getID(), menuItem.command));
    }
}


public void keyReleased(KeyEvent e)
{
}


public void keyTyped(KeyEvent e)
{
}


}
