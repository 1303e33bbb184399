package com.dallator.eop.bean.for_.dialogs;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Enables or disables the alignment combo box when the alignment check box is toggled.
 */
class AlignToggleListener implements ItemListener {

	private final Model.ColorPickerWindow window;

	AlignToggleListener(Model.ColorPickerWindow window) {
		this.window = window;
	}

	public void itemStateChanged(ItemEvent ie) {
		if (ie.getStateChange() == ItemEvent.SELECTED) {
			window.model.alignCombo.setEnabled(true);
		} else {
			// Black on deselect makes doDialog clear the alignment on confirm; a gray box would be
			// left unchanged.
			window.model.alignCheckBox.setForeground(Color.black);
			window.model.alignCombo.setEnabled(false);
		}
	}
}
