/*
 * Focus policy for the horizontal-rule dialog's advanced layout. It sends both the default focus
 * and the first focus to the editor's width field, whatever container asks.
 */
package com.dallator.eop.bean.dialogs;

import java.awt.Component;
import java.awt.Container;
import java.awt.DefaultFocusTraversalPolicy;

class DialogFocusPolicy extends DefaultFocusTraversalPolicy {
    private final HorizontalRuleEditor.HorizontalRuleDialog dialog;

    DialogFocusPolicy(HorizontalRuleEditor.HorizontalRuleDialog hrDialog) {
        dialog = hrDialog;
    }

    public Component getDefaultComponent(Container container) {
        return dialog.editor.widthField;
    }

    public Component getFirstComponent(Container container) {
        return dialog.editor.widthField;
    }
}
