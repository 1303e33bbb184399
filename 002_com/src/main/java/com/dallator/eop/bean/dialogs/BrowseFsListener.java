/*
 * Forwards a button action to the page properties dialog's file-system browse handler, which fills
 * the background image field from a file chooser.
 */
package com.dallator.eop.bean.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BrowseFsListener implements ActionListener {
    private final PagePropertiesEditor.PagePropertiesDialog dialog;
	
	BrowseFsListener(PagePropertiesEditor.PagePropertiesDialog dialog) {
    	this.dialog = dialog;
    }

	public void actionPerformed(ActionEvent evt) {
    	dialog.onBrowseFs(evt);
    }
}
