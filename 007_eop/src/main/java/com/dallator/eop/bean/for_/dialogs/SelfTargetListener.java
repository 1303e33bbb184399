/*
 * Menu action for the hyperlink dialog's target popup that writes the fixed value "_self" into the
 * target field, replacing its text.
 */
package com.dallator.eop.bean.for_.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SelfTargetListener implements ActionListener {

    private final HyperlinkDialog.HyperlinkEditorDialog dialog;

    SelfTargetListener(HyperlinkDialog.HyperlinkEditorDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        dialog.targetField.setText("_self");
    }

}
