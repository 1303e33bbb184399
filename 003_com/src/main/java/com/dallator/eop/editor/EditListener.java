/*
 * Listener interface told of selection changes through a ModeChangeEvent.
 */
package com.dallator.eop.editor;

import java.util.EventListener;

public interface EditListener extends EventListener {

    public void selectionChanged (ModeChangeEvent event);

}
