/*
 * Listener notified through eventFinished when an editor event finishes.
 */
package com.dallator.eop.editor;

import java.util.EventListener;

public interface TaskListener extends EventListener {

    void eventFinished (EditorEvent ev);

}
