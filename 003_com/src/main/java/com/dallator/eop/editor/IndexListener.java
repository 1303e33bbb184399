package com.dallator.eop.editor;

import java.util.EventListener;

/**
 * The IndexListener interface defines a single method: indexChanged, which notifies
 * the registered Listener with an int-parameter.
 */
public interface IndexListener extends EventListener {
    
    /**
     * Interface constants are implicitly public static final, so implementors such as EditorPanel
     * inherit them.
     */
    public static final int EVENT_ONE = 102;
    public static final int EVENT_TWO = 103;
    
    /**
     * @param index the new index
     */
    public void indexChanged (int index);
}
