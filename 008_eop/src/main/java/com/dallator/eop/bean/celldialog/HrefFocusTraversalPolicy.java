/*
 * Focus policy for the hyperlink dialog that keeps layout-based traversal order but always makes
 * the href field the default focus component.
 */
package com.dallator.eop.bean.celldialog;

import java.awt.Component;
import java.awt.Container;

import javax.swing.LayoutFocusTraversalPolicy;

class HrefFocusTraversalPolicy extends LayoutFocusTraversalPolicy {
	private final HyperlinkEditor.HyperlinkDialog dialog;
	
	HrefFocusTraversalPolicy(HyperlinkEditor.HyperlinkDialog dlg) {
		dialog = dlg;
	}
	
    public Component getDefaultComponent(Container aContainer) {
      return this.dialog.hrefField;
    }
    

}
