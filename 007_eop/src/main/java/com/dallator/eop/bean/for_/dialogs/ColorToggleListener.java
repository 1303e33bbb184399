package com.dallator.eop.bean.for_.dialogs;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Enables or disables the color swatch when the background color check box is toggled.
 */
class ColorToggleListener implements ItemListener {

	private final Model.ColorPickerWindow window;

	ColorToggleListener(Model.ColorPickerWindow window) {
		this.window = window;
	}

	public void itemStateChanged(ItemEvent ie) {
		if (ie.getStateChange() == ItemEvent.SELECTED) {
			window.model.colorSwatch.setEnabled(true);
		} else {
			// Black on deselect makes doDialog clear the background color on confirm instead of
			// leaving it unchanged.
			window.model.bgColorCheckBox.setForeground(Color.black);
			window.model.colorSwatch.setEnabled(false);
		}

		window.model.colorSwatch.repaint();
	}
}
