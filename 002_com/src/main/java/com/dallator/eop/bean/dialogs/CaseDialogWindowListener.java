/*
 * Disposes the case dialog when its window is closed, ending its modal show without setting
 * confirmed.
 */
package com.dallator.eop.bean.dialogs;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class CaseDialogWindowListener extends WindowAdapter {
	private final ChangeCaseAction.CaseDialog dialog;

	CaseDialogWindowListener(ChangeCaseAction.CaseDialog dialog) {
		this.dialog = dialog;
	}

	public void windowClosing(WindowEvent evt) {
		dialog.dispose();
	}
}
