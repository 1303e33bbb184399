package com.dallator.eop.bean.dialogs;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Mouse event handler.
 */
class MouseHandler extends MouseAdapter {
  private final ListPropertyBean.ListDialog dialog;

  MouseHandler(ListPropertyBean.ListDialog owner) {
    this.dialog = owner;
  }

  /**
   * Handles implicit invocation of ok-button when the list button was double-clicked.
   */
  public void mouseClicked(MouseEvent e) {
    // The first click already selects the button, so a double click confirms that choice and
    // closes the dialog.
    if (1 < e.getClickCount()) {
      this.dialog.confirmed = true;
      e.consume();
      this.dialog.dispose();
    }
  }
}
