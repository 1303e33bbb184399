/*
 * Event that carries a view's size before and after a resize.
 */
package com.dallator.eop.editor.view;

import java.awt.Dimension;

public class ResizeEvent extends java.util.EventObject {

	protected Dimension oldSize;
	protected Dimension newSize;

	public ResizeEvent(Object source, Dimension oldSize, Dimension newSize) {
		super(source);
		// Both sizes are copied, so later changes to the caller's objects do not alter the event;
		// a null size throws NullPointerException here.
		this.oldSize = new Dimension(oldSize);
		this.newSize = new Dimension(newSize);
	}

	/**
	 * Returns the stored copy itself, so a caller that changes it changes the event.
	 */
	public Dimension getNewSize() {
		return newSize;
	}

	public Dimension getOldSize() {
		return oldSize;
	}

}
