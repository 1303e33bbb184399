/*
 * Listener told of edits that change ranges and of switches of the active mode.
 */
package com.dallator.eop.editor;

import java.util.EventListener;

public interface StateListener extends EventListener {

    public void editPerformed (RangesChangedEvent event);
    
    public void modeChanged (boolean active);

}
