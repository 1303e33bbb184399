package com.dallator.eop.bean;

import java.util.EventListener;

/**
 * <p><b>
 * Listener for changes of the editor's state.
 * </b></p>
 */
 public interface EditorStateListener extends EventListener
 {
/**
 * Called when the state of the editor changes.
 *
 * @param event The StateEvent containing the source of the change.
 *
 */
public void onStateChanged(StateEvent event);
}
