/*
 * Forwards the OK button's action to the page properties dialog, which marks itself confirmed,
 * saves the edited attributes and closes.
 */
package com.dallator.eop.bean.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class OkButtonListener implements ActionListener {
    private final PagePropertiesEditor.PagePropertiesDialog dialog;
	
	OkButtonListener(PagePropertiesEditor.PagePropertiesDialog dialog) {
    	this.dialog = dialog;
    }

	public void actionPerformed(ActionEvent evt) {
    	dialog.onOk(evt);
    }
}
