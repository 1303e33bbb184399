package com.dallator.eop.editor;

import java.util.EventListener;

/**
 * The UpdateListener interface defines one method, refresh, which notifies 
 * the registered Listener.
 */
public interface UpdateListener extends EventListener {
    
    /**
     * No arguments, so implementors fetch whatever state they need themselves.
     */
    public void refresh ();
}
