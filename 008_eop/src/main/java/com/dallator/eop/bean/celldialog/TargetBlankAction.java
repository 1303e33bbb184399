/*
 * Target-menu action that writes the fixed frame name "_blank" into the hyperlink dialog's target
 * field when its item is chosen.
 */
package com.dallator.eop.bean.celldialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TargetBlankAction implements ActionListener {
	private final HyperlinkEditor.HyperlinkDialog dialog;
	
	TargetBlankAction(HyperlinkEditor.HyperlinkDialog dlg) {
		dialog = dlg;
	}
	
    public void actionPerformed(ActionEvent ev) {
        this.dialog.targetField.setText("_blank");
    }
}
