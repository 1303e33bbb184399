/*
 * Event object for a tracked change, carrying only its source.
 */
package com.dallator.eop.editor.document.diff;

import java.util.EventObject;

public class TrackedChangeEvent extends EventObject {
        public TrackedChangeEvent(Object source) {
                super(source);
        }
}
