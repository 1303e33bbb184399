package com.dallator.eop.editor.view;

import java.awt.Rectangle;

/**
 * The laid-out box of one document item, as DocumentRenderer keeps it in its ElementList: the
 * item's rectangle, its descent below the baseline, how it sits on the line, and the float it
 * places, if any.
 */
public class BoxMetrics extends Rectangle {

	public static final int PLAIN = 0;
	public static final int BASELINE = 1;
	public static final int SUBSCRIPT = 2;
	public static final int SUPERSCRIPT = 3;

	public int kind = PLAIN;
	public int descent = 0;
	public DocumentRenderer.FloatBox floatBox = null;

	public BoxMetrics() {
		super();
	}

	/**
	 * The y of the baseline: the bottom of the box less its descent.
	 */
	public int getBaseline() {
		return y + height - descent;
	}
}
