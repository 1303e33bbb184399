/*
 * Closes the comment dialog from the window's close box without confirming it, printing each event
 * it receives to standard output.
 */
package com.dallator.eop.bean.dialogs;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class CommentWindowAdapter extends WindowAdapter {


	private final CommentBean.CommentDialog dialog;


	/**
	 * Creates CommentWindowAdapter.
	 * @param dialog
	 */
	CommentWindowAdapter(CommentBean.CommentDialog dialog) {
		this.dialog = dialog;
	} // CommentWindowAdapter()


	public void windowClosing(WindowEvent evt) {
		System.out.println(evt);
		// Disposing ends the modal wait in run, which then sees confirmed still false.
		dialog.dispose();
	} // windowClosing


	public void windowStateChanged(WindowEvent evt) {
		System.out.println(evt);
	} // windowStateChanged


}
