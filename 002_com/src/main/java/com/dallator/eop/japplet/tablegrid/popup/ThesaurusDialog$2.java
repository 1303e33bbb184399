/*
 * Action that createRootPane binds to the Escape key under the name "dispose", so pressing Escape
 * anywhere in the dialog disposes it.
 */
package com.dallator.eop.japplet.tablegrid.popup;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ThesaurusDialog$2 extends AbstractAction {


private final ThesaurusDialog dialog;

	ThesaurusDialog$2(ThesaurusDialog dialog) {
		this.dialog = dialog;
	}


    public void actionPerformed(ActionEvent actionevent) {
      dialog.dispose();
    }


}
