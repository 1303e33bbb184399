/*
 * Reacts to toggles of the cell dialog's background-color check box. Selecting it enables the
 * color button and clearing it disables the button; both cases turn the label black and repaint
 * the button. A black label makes edit() write bgcolor back on accept, while a gray one leaves it
 * untouched.
 */
package com.dallator.eop.bean.dialogs;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class BgColorItemListener implements ItemListener {
    private final CellPropertiesEditor.CellEditorDialog dialog;

    BgColorItemListener(CellPropertiesEditor.CellEditorDialog dialog) {
        this.dialog = dialog;
    }

    public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
            dialog.cellPropertiesEditor.bgColorCheck.setForeground(Color.black);
            dialog.cellPropertiesEditor.colorButton.setEnabled(true);
        } else {
            dialog.cellPropertiesEditor.bgColorCheck.setForeground(Color.black);
            dialog.cellPropertiesEditor.colorButton.setEnabled(false);
        }

        dialog.cellPropertiesEditor.colorButton.repaint();
    }
}
