/*
 * Enables the row group combo while its checkbox is selected and disables it otherwise; either way
 * the checkbox turns black, which makes showDialog write the chosen group back on confirm instead
 * of skipping it as a gray, untouched entry.
 */
package com.dallator.eop.bean.dialogs;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class RowGroupToggleListener implements ItemListener {
        private final TableCellDialog.CellDialog cellDialog;

        RowGroupToggleListener(TableCellDialog.CellDialog cellDialog)
        {
            this.cellDialog = cellDialog;
        }

        public void itemStateChanged(ItemEvent e) {
          if (e.getStateChange() == ItemEvent.SELECTED) {
            cellDialog.tableDialog.rowGroupCheckBox.setForeground(Color.black);
            cellDialog.tableDialog.rowGroupCombo.setEnabled(true);
          } else {
            cellDialog.tableDialog.rowGroupCheckBox.setForeground(Color.black);
            cellDialog.tableDialog.rowGroupCombo.setEnabled(false);
          }
        }
      }
