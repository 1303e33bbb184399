/*
 * Keeps the width text field and its unit combo enabled only while the width check box is
 * selected. Each toggle also turns the label black, so edit() writes the width entry back on
 * accept rather than leaving it untouched as it does for a gray label.
 */
package com.dallator.eop.bean.dialogs;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class WidthItemListener implements ItemListener {
    private final CellPropertiesEditor.CellEditorDialog dialog;

    WidthItemListener(CellPropertiesEditor.CellEditorDialog dialog) {
        this.dialog = dialog;
    }

    public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
            dialog.cellPropertiesEditor.widthCheck.setForeground(Color.black);
            dialog.cellPropertiesEditor.widthField.setEnabled(true);
            dialog.cellPropertiesEditor.widthUnitCombo.setEnabled(true);
        } else {
            dialog.cellPropertiesEditor.widthCheck.setForeground(Color.black);
            dialog.cellPropertiesEditor.widthField.setEnabled(false);
            dialog.cellPropertiesEditor.widthUnitCombo.setEnabled(false);
        }
    }
}
