/*
 * Declares mouse handling, action lookup by key, and a reset for an input handler.
 */
package com.dallator.eop.editor;

import java.awt.event.MouseEvent;

import javax.swing.Action;

public interface InputHandler {
    
    public void handleMouse (MouseEvent ev);
    
    public Action getAction (String key);

    public void reset ();

}
