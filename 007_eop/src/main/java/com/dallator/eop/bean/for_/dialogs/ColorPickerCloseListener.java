/*
 * Disposes the given dialog window when the user closes it, ending its modal display without
 * setting confirmed.
 */
package com.dallator.eop.bean.for_.dialogs;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ColorPickerCloseListener extends WindowAdapter {

	private final Model.ColorPickerWindow window;

	ColorPickerCloseListener(Model.ColorPickerWindow window) {
		this.window = window;
	}

	public void windowClosing(WindowEvent we) {
		window.dispose();
	}
}
