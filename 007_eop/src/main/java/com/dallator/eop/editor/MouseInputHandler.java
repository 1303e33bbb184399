/*
 * Single-method hook that receives raw AWT mouse events; EditorOptions stores one.
 */
package com.dallator.eop.editor;

import java.awt.event.MouseEvent;

public interface MouseInputHandler {
	public void handleMouse (MouseEvent e);
}
