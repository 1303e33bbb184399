/*
 * Callback that receives a ResizeEvent whenever a view changes size.
 */
package com.dallator.eop.editor.view;

public interface ViewListener extends java.util.EventListener {

	void resized(ResizeEvent e);

}
