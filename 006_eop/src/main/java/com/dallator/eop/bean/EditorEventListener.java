package com.dallator.eop.bean;

import java.util.EventListener;

/**
* Listener for editor events.
*/
public interface EditorEventListener extends EventListener
{
/**
 * This is the only method, so implementations can be lambdas or method references.
 */
public void onEditorEvent(EditorEvent e);
}
