/*
 * Disposes the bookmark edit dialog it was given when the user closes that dialog's window.
 */
package com.dallator.eop.bean.dialogs;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloser extends WindowAdapter {

	private final BookmarkEditor.EditDialog dialog;

	WindowCloser(
			BookmarkEditor.EditDialog selectionDialog) {
		super();
		dialog = selectionDialog;
	}

	public void windowClosing(WindowEvent event) {
		dialog.dispose();
	}
}
