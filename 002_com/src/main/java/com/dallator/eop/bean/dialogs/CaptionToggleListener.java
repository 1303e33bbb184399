/*
 * Keeps the caption text field, its alignment label and its alignment box enabled exactly while
 * the caption check box is selected; the window's constructor registers it on that box.
 */
package com.dallator.eop.bean.dialogs;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class CaptionToggleListener implements ItemListener {
  private final TableDialog.TableDialogWindow window;

	CaptionToggleListener(TableDialog.TableDialogWindow window) {
      this.window = window;
    }

 public void itemStateChanged(ItemEvent ie) {
        // The widgets are read through the window when the event arrives, so a widget field
        // replaced after registration is still reached.
        if (ie.getStateChange() == ItemEvent.SELECTED) {
          window.table.captionField.setEnabled(true);
          window.table.captionAlignLabel.setEnabled(true);
          window.table.captionAlignBox.setEnabled(true);
        }
        else { 
          window.table.captionAlignLabel.setEnabled(false);
          window.table.captionField.setEnabled(false);
          window.table.captionAlignBox.setEnabled(false);
        }
    }
	}
