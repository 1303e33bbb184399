/*
 * Enables the size field and unit combo when the size check box is selected. Clearing the box
 * disables both and turns its label black, so doDialog's write-back treats the cleared setting as
 * changed.
 */
package com.dallator.eop.bean.for_.dialogs;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class SizeToggleListener implements ItemListener {

	private final Model.ColorPickerWindow window;

	SizeToggleListener(Model.ColorPickerWindow window) {
		this.window = window;
	}

	public void itemStateChanged(ItemEvent ie) {
		if (ie.getStateChange() == ItemEvent.SELECTED) {
			window.model.sizeField.setEnabled(true);
			window.model.unitCombo.setEnabled(true);
		} else {
			window.model.sizeCheckBox.setForeground(Color.black);
			window.model.sizeField.setEnabled(false);
			window.model.unitCombo.setEnabled(false);
		}
	}
}
