/*
 * Enables the background color button while its checkbox is selected and disables it otherwise,
 * turning the checkbox black either way so that TableCellDialog.showDialog no longer treats the
 * color row as untouched and gray.
 */
package com.dallator.eop.bean.dialogs;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class BgColorToggleListener implements ItemListener {

    private final TableCellDialog.CellDialog cellDialog;

   BgColorToggleListener(TableCellDialog.CellDialog cellDialog)
    {
        this.cellDialog = cellDialog;
    }

    public void itemStateChanged(ItemEvent e) {
      if (e.getStateChange() == ItemEvent.SELECTED) {
        cellDialog.tableDialog.bgColorCheckBox.setForeground(Color.black);
        cellDialog.tableDialog.bgColorButton.setEnabled(true);
      } else {
        cellDialog.tableDialog.bgColorCheckBox.setForeground(Color.black);
        cellDialog.tableDialog.bgColorButton.setEnabled(false);
      }
      // The repaint shows the button's new enabled look at once.
      cellDialog.tableDialog.bgColorButton.repaint();
    }
  }
