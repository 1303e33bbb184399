/*
 * Listener that receives TrackedChangeEvent objects through trackedChangeOccurred.
 */
package com.dallator.eop.editor.document.diff;

import java.util.EventListener;

public interface TrackedChangeListener extends EventListener {
        public void trackedChangeOccurred(TrackedChangeEvent tce);
}
