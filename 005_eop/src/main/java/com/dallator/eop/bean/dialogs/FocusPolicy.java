/*
 * Decides keyboard focus order in the list dialog, so that each tab's selected list button sits
 * between the tab strip and the buttons or fields below it. Moving forward from the tabbed pane
 * lands on the selected button of the visible tab. Components in focusOrder follow the default
 * layout order. Any other component, such as a list button, goes forward to okButton on the bullet
 * tab (index 0) or to startField otherwise, and back to the tabbed pane. The dialog's fields must
 * exist before construction.
 */
package com.dallator.eop.bean.dialogs;

import java.awt.Component;
import java.awt.Container;

import javax.swing.ButtonGroup;
import javax.swing.JToggleButton;
import javax.swing.LayoutFocusTraversalPolicy;

/**
 * Focus order for the list properties dialog, moving between the tabs and the selected list button.
 */
class FocusPolicy extends LayoutFocusTraversalPolicy {
  final Component[] focusOrder;
  private final ListPropertyBean.ListDialog dialog;

  FocusPolicy(ListPropertyBean.ListDialog owner) {
    this.dialog = owner;
    this.focusOrder = new Component[] { this.dialog.tabbedPane,
                                        this.dialog.cancelButton,
                                        this.dialog.okButton,
                                        this.dialog.valueField,
                                        this.dialog.startField };
  }

  public Component getComponentAfter(Container aContainer, Component aComponent) {
    if (aComponent == this.dialog.tabbedPane) {
      return findButton(true);
    }
    for (int c = this.focusOrder.length; 0 <= --c; ) {
      if (aComponent == this.focusOrder[c]) {
        return super.getComponentAfter(aContainer, aComponent);
      }
    }
    // On the bullet tab, Tab from a bullet button skips the fields, which sit only on the number
    // tab.
    return (0 == this.dialog.tabbedPane.getSelectedIndex())
        ? this.dialog.okButton
        : this.dialog.startField;
  }

  public Component getComponentBefore(Container aContainer, Component aComponent) {
    if (aComponent == this.dialog.startField || (0 == this.dialog.tabbedPane.getSelectedIndex() && aComponent == this.dialog.okButton)) {
      return findButton(false);
    }
    for (int c = this.focusOrder.length; 0 <= --c; ) {
      if (aComponent == this.focusOrder[c]) {
        return super.getComponentBefore(aContainer, aComponent);
      }
    }
    return this.dialog.tabbedPane;
  }

  /**
   * Scans from the last button. With no selection, forward focus takes the first button and
   * backward focus the last.
   */
  private Component findButton(boolean atBegin) {
    JToggleButton[] buttons = this.dialog.numberButtons;
    ButtonGroup group = this.dialog.numberGroup;
    if (0 == this.dialog.tabbedPane.getSelectedIndex()) {
      buttons = this.dialog.bulletButtons;
      group = this.dialog.bulletGroup;
    }
    int b = buttons.length;
    while (0 <= --b) {
      if (group.isSelected(buttons[b].getModel())) {
        return buttons[b];
      }
    }
    return atBegin ? buttons[0] : buttons[buttons.length - 1];
  }
}
