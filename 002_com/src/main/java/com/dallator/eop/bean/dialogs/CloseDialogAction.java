/*
 * Swing action bound to Escape in the page properties dialog's root pane; it disposes the dialog
 * and leaves edits unsaved.
 */
package com.dallator.eop.bean.dialogs;

import javax.swing.AbstractAction;

class CloseDialogAction extends AbstractAction {
	
	private final PagePropertiesEditor.PagePropertiesDialog dialog;
	
	CloseDialogAction(PagePropertiesEditor.PagePropertiesDialog dialog) {
		this.dialog = dialog;
	}
	
	public void actionPerformed(java.awt.event.ActionEvent evt) {
		dialog.dispose();
	}
}
