/*
 * Enables the header combo while the header-cell check box is selected and disables it otherwise.
 * Either way the label turns black, which makes edit() write the headercell value back on accept
 * instead of skipping it as it does for gray.
 */
package com.dallator.eop.bean.dialogs;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class HeaderItemListener implements ItemListener {
    private final CellPropertiesEditor.CellEditorDialog dialog;

    HeaderItemListener(CellPropertiesEditor.CellEditorDialog dialog) {
        this.dialog = dialog;
    }

    public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
            dialog.cellPropertiesEditor.headerCheck.setForeground(Color.black);
            dialog.cellPropertiesEditor.headerCombo.setEnabled(true);
        } else {
            dialog.cellPropertiesEditor.headerCheck.setForeground(Color.black);
            dialog.cellPropertiesEditor.headerCombo.setEnabled(false);
        }
    }
}
