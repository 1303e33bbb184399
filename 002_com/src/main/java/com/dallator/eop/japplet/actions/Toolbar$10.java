package com.dallator.eop.japplet.actions;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class Toolbar$10 extends ComponentAdapter
{

private final EditorToolBar.DropdownCombo combo;

Toolbar$10(EditorToolBar.DropdownCombo combo)
{
	this.combo = combo;
}



/**
 * Resizing the combo triggers no action.
 */
public void componentResized(ComponentEvent e)
{
}


}
