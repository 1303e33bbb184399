/*
 * Forwards a button action to the page properties dialog's image-repository browse handler;
 * buildUi attaches it to the background tab's second browse button.
 */
package com.dallator.eop.bean.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BackgroundBrowseImageListener implements ActionListener {
    private final PagePropertiesEditor.PagePropertiesDialog dialog;
	
	BackgroundBrowseImageListener(PagePropertiesEditor.PagePropertiesDialog dialog) {
    	this.dialog = dialog;
    }

	public void actionPerformed(ActionEvent evt) {
    	dialog.onBrowseImage(evt);
    }
}
