package com.dallator.eop.bean.dialogs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CommentEscapeAction extends AbstractAction {


	private final CommentBean.CommentDialog dialog;


	/**
	 * Creates CommentEscapeAction.
	 * @param dialog
	 */
	CommentEscapeAction(CommentBean.CommentDialog dialog) {
		this.dialog = dialog;
	} // CommentEscapeAction()


	/**
	 * Invoked when an action occurs.
	 *
	 * @param evt  the source ActionEvent
	 */
	public void actionPerformed (ActionEvent evt) {
		// Escape closes the dialog without setting confirmed, so it counts as cancel and no
		// comment is stored.
		dialog.dispose();
	} // actionPerformed 
} // CommentEscapeAction (class)
