/*
 * Forwards the Cancel button's action to the page properties dialog, which closes without setting
 * its confirmed flag or saving any attributes.
 */
package com.dallator.eop.bean.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CancelButtonListener implements ActionListener {
    private final PagePropertiesEditor.PagePropertiesDialog dialog;
	
	CancelButtonListener(PagePropertiesEditor.PagePropertiesDialog dialog) {
    	this.dialog = dialog;
    }

	public void actionPerformed(ActionEvent evt) {
    	dialog.onCancel(evt);
    }
}
