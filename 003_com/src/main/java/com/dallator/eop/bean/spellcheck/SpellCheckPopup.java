/*
 * Handles the editor's text context menu. As a mouse listener it detects the popup trigger on
 * either press or release and shows the menu at the click point, and as an action listener it
 * sends the chosen menu command to the editor's filter commands. Just before the menu is shown,
 * its contents are refreshed from the caret flags and the document editor. The constructor
 * registers two spell-check actions with the document editor, and reset drops the references taken
 * from the settings object.
 */
package com.dallator.eop.bean.spellcheck;

import com.dallator.eop.bean.action.MenuBuilder;
import com.dallator.eop.bean.attribute.TextContextMenu;
import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.CaretState;
import com.dallator.eop.editor.DocumentEditor;
import com.dallator.eop.editor.InputHandler;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

public class SpellCheckPopup implements ActionListener, InputHandler, MouseListener {

  /**
   * Settings object from the bean's settings package. It is a different class from the imported
   * EditorSettings, which supplies the action id constants; the full name keeps the two apart.
   */
  com.dallator.eop.bean.settings.EditorSettings editor;

  /** The caret whose position the popup actions refer to. */
  CaretState caret;

  /** Provides access to document editing actions. */
  DocumentEditor actions;

  /** The context menu. */
  TextContextMenu popupMenu;

  /** Whether the last mouse press was a popup trigger. */
  boolean pressedPopupTrigger = false;

  /**
   * popupMenu is built before caret and actions are set. registerActions must come after the
   * actions assignment because it registers through that field.
   */
  public SpellCheckPopup(com.dallator.eop.bean.settings.EditorSettings parent) {
    editor = parent;

    popupMenu = new TextContextMenu(parent, this);
	caret = parent.getDisplay();
    actions = parent.getCore();
    registerActions();
  }

  /**
   * Each constant serves both as the registry key and as the id that its SpellCheckAction
   * dispatches on.
   */
  public void registerActions() {
    DocumentEditor registry = actions;
    registry.registerAction(EditorSettings.ACTION_ADD_WORD,
        new SpellCheckAction("add word context", EditorSettings.ACTION_ADD_WORD));
    registry.registerAction(EditorSettings.ACTION_IGNORE_ALL,
        new SpellCheckAction("ignore all context", EditorSettings.ACTION_IGNORE_ALL));

  }

  /**
   * Hands mItem to the menu as its root node.
   */
  public void addItem(MenuBuilder.MenuNode mItem) {
    popupMenu.setRootNode(mItem);
  }

  //////////////////////////////////////////////////////////
  // MouseListener implementation
  //////////////////////////////////////////////////////////

  public void mousePressed(MouseEvent e) {
    // Remembered so that a trigger seen on the press still opens the menu when handleMouse runs on
    // the release.
    pressedPopupTrigger = e.isPopupTrigger();
  }

  public void mouseClicked(MouseEvent e) {
  }

  public void mouseReleased(MouseEvent e) {
    handleMouse(e);
  }

  public void mouseEntered(MouseEvent e) {
  }

  public void mouseExited(MouseEvent e) {
  }

  public void handleMouse(MouseEvent me) {
    // the popup trigger may come with the press or with the release event
    if (me.isPopupTrigger() || pressedPopupTrigger) {
      // The menu opens only while isViewReady reports false. The event is consumed so that other
      // listeners do not act on the same click.
      if (!editor.isViewReady()) {
        showPopup(me.getComponent(), me.getX(), me.getY());
        me.consume();
      }
    }
  }

  /**
   * Show actual popup menu
   */

  public void showPopup(Component cmp, int x, int y) {
    // The caret flags drive both the editability check and the menu refresh. The menu is shown
    // only if refresh returns true and leaves at least one item, with beginSelection and
    // endSelection called around show.
    int flags = caret.getFlags();
    boolean isEditable = actions.isEditableAt(flags);
    if (popupMenu.refresh(actions, flags, isEditable)) {
      if (popupMenu.getComponentCount() > 0) {
        editor.getCore().beginSelection();
        popupMenu.show(cmp, x, y);
        editor.getCore().endSelection();
      }
    }
  }

  /** Maps a localized paragraph style name to its internal style name. */
  String toStyleName(String _style) {
    // Compares the text with each localized name in turn and returns the internal name of the
    // first match; for example, text equal to the localized PH2 string returns H2. Text that
    // matches none is returned unchanged, and a null _style throws NullPointerException.
    String style = _style;
    if (style.equals(editor.getLanguage().getString("PH1"))) {
      style = "H1";
    } else if (style.equals(editor.getLanguage().getString("PH2"))) {
      style = "H2";
    } else if (style.equals(editor.getLanguage().getString("PH3"))) {
      style = "H3";
    } else if (style.equals(editor.getLanguage().getString("PH4"))) {
      style = "H4";
    } else if (style.equals(editor.getLanguage().getString("PH5"))) {
      style = "H5";
    } else if (style.equals(editor.getLanguage().getString("PH6"))) {
      style = "H6";
    } else if (style.equals(editor.getLanguage().getString("PSD"))) {
      style = "STANDARD";
    } else if (style.equals(editor.getLanguage().getString("PRE"))) {
      style = "PRE";
    } else if (style.equals(editor.getLanguage().getString("DIV"))) {
      style = "DIV";
    }
    return style;
  }

  public void actionPerformed(ActionEvent event) {
    // Does nothing while isViewReady reports true, the same gate that handleMouse uses.
    if (editor.isViewReady()) {
      return;
    }

    // The handler is switched off while the command runs and switched back on afterwards. Command
    // failures are caught below, so the handler is switched back on even when a command throws.
    setProcessing(false);
    editor.getLanguage();
    try {
      String cmd = event.getActionCommand();
      // The casts assume the source is a JCheckBoxMenuItem, or a JMenuItem for the suggestion
      // commands. Any other source type throws ClassCastException, which the catch prints.
      if (cmd.equals("FONTSIZE") || cmd.equals("FONTTYPE")) {
        editor.getFilters().runCommand(cmd,
            ((JCheckBoxMenuItem) event.getSource()).getText(), event);
      } else if (cmd.equals("STYLESHEET")) {
        String value = ((JCheckBoxMenuItem) event.getSource()).getText();
        // Choosing the localized NFZ entry sends null as the value to the filter command.
        if(value!=null && value.equals(editor.getLanguage().getString("NFZ"))) value = null;
        editor.getFilters().runCommand(cmd, value, event);
      } else if (cmd.equals("ADVANCEDSTYLESHEET")) {
        String value = ((JCheckBoxMenuItem) event.getSource()).getText();
        // The else belongs to the inner if. A non-null value equal to the localized NFZA entry
        // becomes null, any other non-null value is mapped through toStyleName, and a null value
        // is passed through unchanged.
        if(null != value)
          if (value.equals(editor.getLanguage().getString("NFZA"))) value = null;
        else
          value = toStyleName(value);
        editor.getFilters().runCommand(cmd, value, event);
      } else if (cmd.equals("PARAGRAPHSTYLE") ) {
        editor.getFilters().runCommand(cmd,
            toStyleName(((JCheckBoxMenuItem) event.getSource()).getText()),
            event);
      } else if (cmd.equals("AUTOSPELLCHECKSUGGESTION")
          || cmd.equals("THESAURUSSUGGESTION")) {
        editor.getFilters().runCommand(cmd,
            ((JMenuItem) event.getSource()).getText(), event);
      } else {
        // Any command not matched above is sent through executeCommand, without a text value.
        editor.getFilters().executeCommand(cmd, event);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    setProcessing(true);
  }

  /**
   * Every exception is swallowed here, including the one raised when editor is null after reset.
   */
  public void setProcessing(boolean processing) {
    try {
      if (processing) {
        editor.getHandler().setActive(true);
      } else {
        editor.getHandler().setActive(false);
      }
    } catch (Exception ex) {
    }
  }

  /** Clears the popup menu and removes references to the underlying editor core */
  public void reset() {
    // If removeAll or release throws, the catch still clears editor and actions but leaves
    // popupMenu and caret set. A second reset finds popupMenu null, which throws and lands in the
    // catch.
    try {
      if (editor != null) {
        editor = null;
      }
      if (actions != null) {
        actions = null;
      }

      popupMenu.removeAll();
      popupMenu.release();
      popupMenu = null;

      caret = null;

    } catch (Exception ex) {
      ex.printStackTrace();
      editor = null;
      actions = null;
    }
  }

  /**
   * Action for the spell check entries of the context menu, working on the
   * current caret position.
   */
  class SpellCheckAction extends AbstractAction {
    int actionId;

    /**
     * The action ids (EditorSettings.ACTION_ADD_WORD, ACTION_IGNORE_ALL) are Integer objects, so the id is unboxed once and compared as an
     * int.
     */
    SpellCheckAction(String name, Integer id) {
      super(name);
      actionId = id.intValue();
    }

    public void actionPerformed(ActionEvent e) {
      // Dispatches on the id stored at construction and passes the current caret flags to the
      // core. An id that matches neither constant makes the action do nothing.
      if (actionId == EditorSettings.ACTION_ADD_WORD.intValue()) {
        editor.getCore().lookupOnlineDefinition(caret.getFlags(),
            editor.getAppTitle());
      } else if (actionId == EditorSettings.ACTION_IGNORE_ALL.intValue()) {
        editor.getCore().addToDictionary(caret.getFlags());
      }
    }
  }

  /**
   * Retrieves the named action from the editor core.
   * 
   * @param name
   *          name of the action.
   * @return the action instance.
   */
  public Action getAction(String name) {
    // Looks the action up through editor rather than the actions field.
    return editor.getCore().getActionOrFail(name);
  }
}
