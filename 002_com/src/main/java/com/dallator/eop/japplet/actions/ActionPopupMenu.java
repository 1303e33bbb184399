/*
 * Builds a popup menu of checkbox items, one per menu entry, each tied to the editor action with
 * the same id. Clicks on any item go to the listener passed in at construction. When the popup
 * opens, a nested listener turns editor tracking off and overwrite on. When it closes, the
 * listener reverses both and tells the editor the popup has closed.
 */
package com.dallator.eop.japplet.actions;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.japplet.menu.MenuEntry;

import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class ActionPopupMenu extends JPopupMenu {
  ActionListener listener;
  EditorBean editor;

  public ActionPopupMenu(EditorBean editor, ActionListener listener) {
    this.editor = editor;
    this.listener = listener;
    addPopupMenuListener(new VisibilityListener());
    if (this.editor.isColorChanged()) {
      setBackground(this.editor.getBackgroundColor());
    }
  }

  /**
   * Each element must be a MenuEntry. A label key missing from the editor's resources is shown as
   * written, so an unknown key becomes its own caption.
   */
  public void addItems(Vector actions) {
    MenuEntry entry = null;
    int count = actions.size();
    String text = null;
    for (int i = 0; i < count; i++) {
      entry = (MenuEntry) actions.get(i);
      text = entry.getLabelKey();
      addCheckItem(editor.getResources().contains(text) ? editor.getResources().getString(text) : text, entry.getActionId());
    }
  }

  void addCheckItem(String caption, String actionId) {
    JCheckBoxMenuItem item = new JCheckBoxMenuItem(caption);
    // getAction must return an action for every id passed here, because its small icon is read
    // straight from it.
    item.setIcon((Icon) editor.getAction(actionId).getValue("SmallIcon"));
    item.setActionCommand(actionId);
    item.addActionListener(listener);
    item.setToolTipText(caption);
    add(item);
    // Enabled and selected states are read once, at the time the item is added.
    item.setEnabled(editor.getActionManager().isActionEnabled(actionId));
    item.setSelected(editor.getActionManager().isActionSelected(actionId));
    if (editor.isColorChanged()) {
      item.setBackground(editor.getBackgroundColor());
    }
  }

  public void clear() {
    super.removeAll();
  }

  /**
   * Tracking and overwrite are changed only around showing and hiding. A cancelled popup does
   * nothing extra here.
   */
  class VisibilityListener implements PopupMenuListener {
    public void popupMenuCanceled(PopupMenuEvent e) {}


    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
      editor.setTracking(true);
      editor.setOverwrite(false);
      editor.popupClosed();
    }


    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
      editor.setTracking(false);
      editor.setOverwrite(true);
    }
  }
}
