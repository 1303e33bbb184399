/*
 * Focus on the attribute list selects its first entry, or passes focus onward when the list is
 * empty; the source is cast to JList, so register it only on lists.
 */
package com.dallator.eop.bean.dialogs;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JList;

class AttributeListFocusListener extends FocusAdapter {
	private final InsertCustomTagAction.TagSelectionDialog dialog;

	AttributeListFocusListener(
		InsertCustomTagAction.TagSelectionDialog dialog) {
		this.dialog = dialog;
	}

	public void focusGained(FocusEvent _fEvent) {

		if (((JList) _fEvent.getComponent()).getModel().getSize() > 0)
			((JList) _fEvent.getComponent()).setSelectedIndex(0);
		else
			((JList) _fEvent.getComponent()).transferFocus();
	}
}
