/*
 * Key listener that passes each Enter press to the text item's enterText, with the event source
 * cast to a TextItem. All other keys are ignored.
 */
package com.dallator.eop.japplet.actions;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

class TextItemKeyListener implements KeyListener
{

private final EditorToolBar.TextItem text;

TextItemKeyListener(EditorToolBar.TextItem text)
{
	this.text = text;
}



public void keyPressed(KeyEvent e)
{
  if (e.getKeyCode() == KeyEvent.VK_ENTER)
    {
      EditorToolBar.TextItem cc = (EditorToolBar.TextItem) e.getSource();
      text.enterText(cc);
    }
}


public void keyReleased(KeyEvent e)
{
}


public void keyTyped(KeyEvent e)
{
}


}
