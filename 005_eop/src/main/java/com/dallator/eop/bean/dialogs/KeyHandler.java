package com.dallator.eop.bean.dialogs;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JToggleButton;

/**
 * Handle key events for the list properties dialog.
 */
class KeyHandler extends KeyAdapter {
  private final ListPropertyBean.ListDialog dialog;

  KeyHandler(ListPropertyBean.ListDialog owner) {
    this.dialog = owner;
  }

  public void keyPressed(KeyEvent e) {
    // Enter confirms (unless on the cancel button), escape closes the dialog.
    int code = e.getKeyCode();
    if (code == KeyEvent.VK_ENTER) {
      // Enter on the cancel button closes without confirming; on any other component it confirms.
      dialog.confirmed = !e.getSource().equals(dialog.cancelButton);
      e.consume();
      dialog.dispose();
    } else if (code == KeyEvent.VK_ESCAPE) {
      dialog.dispose();
    }
    Object source = e.getSource();
    if (source instanceof JToggleButton) {
      int dest = 0;
      int step = 3;
      switch (e.getKeyCode()) {
        // Left/right move by one button, up/down by one row of three.
        case KeyEvent.VK_LEFT: step = 1;
        case KeyEvent.VK_UP: dest = -step;
        break;
        case KeyEvent.VK_RIGHT: step = 1;
        case KeyEvent.VK_DOWN: dest = step;
        break;
        default:
        break;
      }
      if (0 != dest) {
        // Get the proper range of buttons for moving focus, depending on current tab.
        JToggleButton[] buttons = ((0 == this.dialog.tabbedPane.getSelectedIndex())
            ? this.dialog.bulletButtons
            : this.dialog.numberButtons);
        // Get corresponding index of currently focused button.
        int index = buttons.length;
        // Only the current tab's buttons are searched; a source not found there is ignored.
        while (0 <= --index && buttons[index] != source) {
          // Try to find button.
        }
        if (0 > index) {
          return; // Button might be in a different panel ...
        }
        // Calculate the destination index, but avoid buttons beyond group limits.
        index += dest;
        // Moves stop at the first and last button instead of wrapping; the focus change then
        // selects the target button.
        if (0 <= index && index < buttons.length) {
          buttons[index].requestFocusInWindow(); // Throws focus event.
        }
      }
    }
  }
}
