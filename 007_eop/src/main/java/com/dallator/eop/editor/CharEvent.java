package com.dallator.eop.editor;

/**
 * Event whose source is a Caret. The key code is stored in the field named modifiers.
 */
public class CharEvent extends java.util.EventObject {

	private int modifiers = 0;
	private boolean consumed = false;

	public CharEvent(Caret source, int keyCode, boolean consumed) {
		super(source);
		this.consumed = consumed;
		modifiers = keyCode;
	}

	/**
	 * Returns the key code.
	 */
	public int getKeyCode() {
		return modifiers;
	}

	/**
	 * Returns whether the key was consumed.
	 */
	public boolean isConsumed() {
		return consumed;
	}
}
