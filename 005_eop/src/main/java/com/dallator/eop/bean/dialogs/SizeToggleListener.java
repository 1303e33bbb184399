/*
 * Enables the size field and unit combo together while the size checkbox is selected and disables
 * both otherwise; the checkbox turns black either way, so on confirm showDialog writes or clears
 * the height or width entry instead of skipping it as gray.
 */
package com.dallator.eop.bean.dialogs;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class SizeToggleListener implements ItemListener {
    private final TableCellDialog.CellDialog cellDialog;

    SizeToggleListener(TableCellDialog.CellDialog cellDialog)
    {
        this.cellDialog = cellDialog;
    }

    public void itemStateChanged(ItemEvent e) {
      if (e.getStateChange() == ItemEvent.SELECTED) {
        cellDialog.tableDialog.sizeCheckBox.setForeground(Color.black);
        cellDialog.tableDialog.sizeField.setEnabled(true);
        cellDialog.tableDialog.sizeUnitCombo.setEnabled(true);
      } else {
        cellDialog.tableDialog.sizeCheckBox.setForeground(Color.black);
        cellDialog.tableDialog.sizeField.setEnabled(false);
        cellDialog.tableDialog.sizeUnitCombo.setEnabled(false);
      }
    }
  }
