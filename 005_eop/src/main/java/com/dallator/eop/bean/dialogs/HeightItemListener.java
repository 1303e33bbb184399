/*
 * Keeps the height text field and its unit combo enabled only while the height check box is
 * selected. Each toggle also paints the label black. edit() treats a black label as a changed
 * field and writes the height entry back on accept, while a gray label leaves it as it was.
 */
package com.dallator.eop.bean.dialogs;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class HeightItemListener implements ItemListener {
    private final CellPropertiesEditor.CellEditorDialog dialog;

    HeightItemListener(CellPropertiesEditor.CellEditorDialog dialog) {
        this.dialog = dialog;
    }

    public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
            dialog.cellPropertiesEditor.heightCheck.setForeground(Color.black);
            dialog.cellPropertiesEditor.heightField.setEnabled(true);
            dialog.cellPropertiesEditor.heightUnitCombo.setEnabled(true);
        } else {
            dialog.cellPropertiesEditor.heightCheck.setForeground(Color.black);
            dialog.cellPropertiesEditor.heightField.setEnabled(false);
            dialog.cellPropertiesEditor.heightUnitCombo.setEnabled(false);
        }
    }
}
