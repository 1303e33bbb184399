/*
 * Event that carries an index and an enabled flag, with a CaretModel as its source; both values
 * are fixed when the event is built.
 */
package com.dallator.eop.editor;

import java.util.EventObject;

public class EditorEvent extends EventObject {
	private int index = 0;
	private boolean enabled = false;

	public EditorEvent(CaretModel source, int index, boolean enabled) {
		super(source);
		
		this.enabled = enabled;
		this.index = index;
	}
	
	public int getIndex() {
		return index;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
}
