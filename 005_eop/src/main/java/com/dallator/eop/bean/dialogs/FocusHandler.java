package com.dallator.eop.bean.dialogs;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JToggleButton;

/**
 * Handle focus changes, showing button highlight immediately.
 * Called for all button components of both tabs.
 */
class FocusHandler extends FocusAdapter {
  private final ListPropertyBean.ListDialog dialog;

  FocusHandler(ListPropertyBean.ListDialog owner) {
    this.dialog = owner;
  }

  public void focusGained(FocusEvent e) {
    Object source = e.getSource();
    JToggleButton button;
    // Selecting on focus fires itemStateChanged, so arrow keys and tabbing change the list type
    // and highlight just like a click.
    if (source instanceof JToggleButton && !(button = (JToggleButton) source).isSelected()) {
      button.setSelected(true);  // Throws item event.
    }
  }
}
