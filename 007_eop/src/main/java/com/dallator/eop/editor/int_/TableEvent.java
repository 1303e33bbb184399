/*
 * Carries a table's size before and after a resize to TableListener callbacks.
 */
package com.dallator.eop.editor.int_;

import java.awt.Dimension;
import java.util.EventObject;

public class TableEvent extends EventObject {
    protected Dimension oldSize;
    protected Dimension newSize;

    public TableEvent(Object source, Dimension oldSize, Dimension newSize) {
        super(source);
        // Copies both sizes, so later changes to the caller's Dimension objects leave the event
        // unchanged; a null size throws NullPointerException.
        this.oldSize = new Dimension(oldSize);
        this.newSize = new Dimension(newSize);
    }

    public Dimension getNewSize() {
        return newSize;
    }

    public Dimension getOldSize() {
        return oldSize;
    }
}
