/*
 * Focus policy installed on the table dialog window that names the table width field as the
 * default component, so that field gets focus when the window opens, while all other traversal
 * follows LayoutFocusTraversalPolicy.
 */
package com.dallator.eop.bean.dialogs;

import java.awt.Component;
import java.awt.Container;

import javax.swing.LayoutFocusTraversalPolicy;

class InitialFocusPolicy extends LayoutFocusTraversalPolicy {
  private final TableDialog.TableDialogWindow window;

  InitialFocusPolicy(TableDialog.TableDialogWindow window) {
    this.window = window;
  }

  public Component getDefaultComponent(Container c) {
		return window.table.widthField;
	}
}
