/*
 * Forwards a button action to the page properties dialog's image-repository browse handler; used
 * when file-system browsing is disabled and an image repository exists.
 */
package com.dallator.eop.bean.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BrowseImageListener implements ActionListener {
    private final PagePropertiesEditor.PagePropertiesDialog dialog;
	
	BrowseImageListener(PagePropertiesEditor.PagePropertiesDialog dialog) {
    	this.dialog = dialog;
    }

	public void actionPerformed(ActionEvent evt) {
    	dialog.onBrowseImage(evt);
    }
}
