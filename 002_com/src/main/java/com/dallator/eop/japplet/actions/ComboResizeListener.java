/*
 * Listens for resizes of one toolbar combo, but its resize handler is empty, so attaching it
 * changes nothing about the combo.
 */
package com.dallator.eop.japplet.actions;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ComboResizeListener extends ComponentAdapter
{

private final EditorToolBar.DropdownCombo combo;

ComboResizeListener(EditorToolBar.DropdownCombo combo)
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
