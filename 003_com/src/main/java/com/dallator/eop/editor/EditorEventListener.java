/*
 * Listener contract with a single no-argument callback, so it receives no EditorEvent.
 */
package com.dallator.eop.editor;

import java.util.EventListener;

public interface EditorEventListener extends EventListener {

    public void onEvent();
}
