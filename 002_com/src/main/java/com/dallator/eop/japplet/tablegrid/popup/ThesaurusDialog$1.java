/*
 * Window listener that disposes the thesaurus dialog when the user closes its window.
 */
package com.dallator.eop.japplet.tablegrid.popup;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ThesaurusDialog$1 extends WindowAdapter {

private final ThesaurusDialog dialog;

	ThesaurusDialog$1(ThesaurusDialog dialog) {
	this.dialog = dialog;
}



public void windowClosing(WindowEvent e) {
    dialog.dispose();
  }


}
