/*
 * Enables the valign combo while its checkbox is selected and disables it otherwise; the checkbox
 * turns black in both cases, so on confirm showDialog writes or clears valign instead of skipping
 * the row as gray and untouched.
 */
package com.dallator.eop.bean.dialogs;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ValignToggleListener implements ItemListener {
        private final TableCellDialog.CellDialog cellDialog;

        ValignToggleListener(TableCellDialog.CellDialog cellDialog)
        {
            this.cellDialog = cellDialog;
        }

        public void itemStateChanged(ItemEvent e) {
          if (e.getStateChange() == ItemEvent.SELECTED) {
            cellDialog.tableDialog.valignCheckBox.setForeground(Color.black);
            cellDialog.tableDialog.valignCombo.setEnabled(true);
          } else {
            cellDialog.tableDialog.valignCheckBox.setForeground(Color.black);
            cellDialog.tableDialog.valignCombo.setEnabled(false);
          }
        }
      }
