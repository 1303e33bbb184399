/*
 * Disposes the tag selection dialog on window close; confirmed stays false there, since only OK or
 * Enter set it true.
 */
package com.dallator.eop.bean.dialogs;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class TagSelectionWindowListener extends WindowAdapter {
	private final InsertCustomTagAction.TagSelectionDialog dialog;

	TagSelectionWindowListener(
		InsertCustomTagAction.TagSelectionDialog dialog) {
		super();
		this.dialog = dialog;
	}

	public void windowClosing(WindowEvent _evt) {
		dialog.dispose();
	}
}
