/*
 * Gives the cell dialog's width field as both the default and the first component for focus
 * traversal. The rest of the order follows DefaultFocusTraversalPolicy. The dialog's advanced
 * layout installs it.
 */
package com.dallator.eop.bean.dialogs;

import java.awt.Component;
import java.awt.Container;
import java.awt.DefaultFocusTraversalPolicy;

class DialogFocusPolicy extends DefaultFocusTraversalPolicy {

    private final CellPropertiesEditor.CellEditorDialog dialog;

    DialogFocusPolicy(CellPropertiesEditor.CellEditorDialog dialog) {
        this.dialog = dialog;
    }

    public Component getDefaultComponent(Container aContainer) {
        return dialog.cellPropertiesEditor.widthField;
    }

    public Component getFirstComponent(Container aContainer) {
        return dialog.cellPropertiesEditor.widthField;
    }

}
