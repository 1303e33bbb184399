/*
 * Enables the vertical-alignment combo while its check box is selected and disables it when the
 * box is cleared. Every toggle turns the label black, which is the signal edit() checks before
 * writing the valign entry back on accept.
 */
package com.dallator.eop.bean.dialogs;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ValignItemListener implements ItemListener {
    private final CellPropertiesEditor.CellEditorDialog dialog;

    ValignItemListener(CellPropertiesEditor.CellEditorDialog dialog) {
        this.dialog = dialog;
    }

    public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
            dialog.cellPropertiesEditor.valignCheck.setForeground(Color.black);
            dialog.cellPropertiesEditor.valignCombo.setEnabled(true);
        } else {
            dialog.cellPropertiesEditor.valignCheck.setForeground(Color.black);
            dialog.cellPropertiesEditor.valignCombo.setEnabled(false);
        }
    }
}
