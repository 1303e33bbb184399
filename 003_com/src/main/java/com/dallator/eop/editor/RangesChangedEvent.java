/*
 * Carries the changed spans; the array is stored and returned as is, not copied.
 */
package com.dallator.eop.editor;

import com.dallator.eop.editor.document.Span;

import java.util.EventObject;

public class RangesChangedEvent extends EventObject {

    private Span[] ranges;

    /**
     * SpellCheckThread.editPerformed queues only spans whose depth exceeds 1.
     */
    public RangesChangedEvent(Object source, Span[] ranges) {
        super(source);
        this.ranges = ranges;
    }

    public Span[] getRanges() {
        return ranges;
    }
}
