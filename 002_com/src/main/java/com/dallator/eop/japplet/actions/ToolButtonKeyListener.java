package com.dallator.eop.japplet.actions;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

class ToolButtonKeyListener implements KeyListener
{

private final EditorToolBar toolbar;
private final EditorToolBar.ToolButton button;

ToolButtonKeyListener(EditorToolBar.ToolButton button, EditorToolBar toolbar)
{
	this.button = button;
	this.toolbar = toolbar;
}


public void keyPressed(KeyEvent e)
{
  // Enter on a focused button sends the button's command straight to handleActionEvent. It is never
  // deferred or list-dispatched.
  if (e.getKeyCode() == KeyEvent.VK_ENTER)
    {
      button.toolbar.actionController.handleActionEvent(
              new ActionEvent(e.getSource(), e.getID(), (button).command));
    }
}


public void keyReleased(KeyEvent e)
{
}


public void keyTyped(KeyEvent e)
{
}


}
