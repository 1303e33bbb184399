/*
 * Provides the spell-check context menu for the editor and turns its menu clicks into editor
 * commands. The constructor takes the caret and document editor from the application once and
 * registers two dictionary actions under integer keys. Mouse events decide when the popup opens,
 * and the popup is built for the caret position. Menu items report back through actionPerformed,
 * which deactivates the editor controller, forwards the command with any item text to the action
 * handler, then reactivates and refocuses the editor. dispose drops the references, and no other
 * method may be called afterwards.
 */
package com.dallator.eop.bean.spellcheck;

import com.dallator.eop.bean.dtd.attribute.SuggestionPopupMenu;
import com.dallator.eop.bean.suggest.MenuParser;
import com.dallator.eop.bean.core.EditorApplication;
import com.dallator.eop.editor.Caret;
import com.dallator.eop.editor.ContextMenuListener;
import com.dallator.eop.editor.DocumentEditor2;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;

/**
 * Serves as the mouse listener that opens the menu and as the ActionListener that receives the
 * menu's item events, since the popup is created with this object as its listener.
 */
public class SpellCheckContextMenu implements ActionListener,
    ContextMenuListener, MouseListener {
  EditorApplication app;
  DocumentEditor2 editorActions;
  SuggestionPopupMenu popupMenu;

  Caret caret;

  /**
   * Set on every press and read on the next release, so a popup trigger reported only on press
   * still opens the menu when the button is released.
   */
  boolean popupPressed = false;

  /**
   * The caret and document editor are read once here, so replacing them in the application later
   * is not seen by this menu.
   */
  public SpellCheckContextMenu(EditorApplication app) {
    this.app = app;
    popupMenu = new SuggestionPopupMenu(app, this);
    caret = app.getCaret();
    editorActions = app.getDocumentEditor();

    addItems();
  }

  public void addItems() {

    // The keys 40 and 41 must match the case labels in SuggestionAction.actionPerformed; any other
    // key would register an action that does nothing.
    editorActions.putAction(new Integer(40),
        new SuggestionAction(this, "add word context",
            new Integer(40)));

    editorActions.putAction(
        new Integer(41),
        new SuggestionAction(this, "ignore all context",
            new Integer(41)));

  }

  public void addSuggestion(MenuParser.MenuNode node) {
    popupMenu.addSuggestion(node);
  }

  // Remembers whether the press was a popup trigger
  public void mousePressed(MouseEvent e) {
    popupPressed = e.isPopupTrigger();
  }

  public void mouseClicked(MouseEvent e) {
  }

  public void mouseReleased(MouseEvent e) {
    maybeShowPopup(e);
  }

  public void mouseEntered(MouseEvent e) {
  }

  public void mouseExited(MouseEvent e) {
  }

  // Shows the context menu if the release or the preceding press was a popup trigger
  public void maybeShowPopup(MouseEvent e) {
    // A popup trigger may be reported on press or on release, and remembering the press covers
    // both cases. Both paths check the lock, so no menu is shown while locked.
    if ((e.isPopupTrigger() || popupPressed) && !app.isLocked()) {
      showPopup(e.getComponent(), e.getX(), e.getY());
      e.consume();
    }
  }

  /**
   * The selection must be editable, otherwise the user is notified and no menu appears. The menu
   * opens only when build succeeds and yields at least one component, and its display is bracketed
   * by beginUpdate and endUpdate.
   */
  public void showPopup(Component c, int x, int y) {
    int currentPosition = caret.getPosition();

    if (!app.getDocumentEditor().canEditRange(caret.getSelectionStart(), caret
        .getSelectionEnd())) {
      app.getDocumentEditor().notifyNotEditable();
      return;
    }

    boolean isSpace = editorActions.isSpaceAt(currentPosition);

    if (popupMenu.build(editorActions,
        currentPosition, isSpace)
        && popupMenu.getComponentCount() > 0) {

      app.getDocumentEditor().beginUpdate();
      
      popupMenu.show(c, x, y);

      app.getDocumentEditor().endUpdate();
    }
  }

  /**
   * Maps localized paragraph-style labels from the resources to fixed names, and the first match
   * wins. For example, text equal to the PH2 resource becomes "H2", text equal to PSD becomes
   * "STANDARD", and unmatched text is returned unchanged. styleName must not be null.
   */
  String normalizeStyleName(String styleName) {
    if (styleName.equals(app.getResources().getString("PH1")))
      styleName = "H1";
    else if (styleName.equals(app.getResources().getString("PH2")))
      styleName = "H2";
    else if (styleName.equals(app.getResources().getString("PH3")))
      styleName = "H3";
    else if (styleName.equals(app.getResources().getString("PH4")))
      styleName = "H4";
    else if (styleName.equals(app.getResources().getString("PH5")))
      styleName = "H5";
    else if (styleName.equals(app.getResources().getString("PH6")))
      styleName = "H6";
    else if (styleName.equals(app.getResources()
        .getString("PSD")))
      styleName = "STANDARD";
    else if (styleName.equals(app.getResources()
        .getString("PRE")))
      styleName = "PRE";
    else if (styleName.equals(app.getResources()
        .getString("DIV")))
      styleName = "DIV";

    return styleName;
  }

  /**
   * Does nothing while the application is locked. The catch block swallows handler and cast
   * failures, so the editor is always reactivated afterwards.
   */
  public void actionPerformed(ActionEvent e) {
    if (app.isLocked())
      return;

    setEditorActive(false);

    app.getResources();

    try {
      String cmd = e.getActionCommand();
      if (cmd.equals(
          "FONTSIZE") || cmd.equals(
          "FONTTYPE")) {
        String attValue = ( (JCheckBoxMenuItem) e.getSource()).
          getText();
        app.getActionHandler().doAction(cmd, attValue,
            null);
      }
      else if (cmd.equals("STYLESHEET")) {
        String attValue = ( (JCheckBoxMenuItem) e.getSource()).
          getText();

        // A style item whose text equals the NFZ resource is sent as null.
        if (attValue != null && attValue.equals(
            app.getResources().
            getString("NFZ")))
          attValue = null;

        app.getActionHandler().doAction(cmd, attValue,
            null);
      }
      else if (cmd.equals(
          "ADVANCEDSTYLESHEET")) {
        String styleSheetName = ( (JCheckBoxMenuItem) e.getSource()).
            getText();

        // Normalizes before the NFZ comparison, so NFZ is compared against the mapped name, not
        // the raw label.
        if (styleSheetName != null)
          styleSheetName = normalizeStyleName(styleSheetName);

        if (styleSheetName != null && styleSheetName.equals(
            app.getResources().
            getString("NFZ")))
          styleSheetName = null;

        app.getActionHandler().doAction(cmd, styleSheetName,
            null);
      }
      else if (cmd.equals(
          "PARAGRAPHSTYLE")) {
        String attValue = ( (JCheckBoxMenuItem) e.getSource()).
            getText();

        attValue = normalizeStyleName(attValue);

        app.getActionHandler().doAction(cmd, attValue,
            null);
      }
      else if (cmd.equals(
          "AUTOSPELLCHECKSUGGESTION")) {
        String attValue = ( (JMenuItem) e.getSource()).
            getText();
        app.getActionHandler().doAction(cmd, attValue,
            null);
      }
      else {
        // All other commands go through the two-argument doAction with no item text.
        app.getActionHandler().doAction(cmd, null);
      }

    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    app.getEditorView().getEditorComponent().requestFocus();
    setEditorActive(true);
  }

  /**
   * Any exception is ignored so that activation problems never interrupt actionPerformed;
   * activating also requests focus.
   */
  public void setEditorActive(boolean val) {
    try {
      if (val) {
        app.getEditorController().setActive(true);
        app.getEditorView().getEditorComponent().requestFocus();
      }
      else
        app.getEditorController().setActive(false);
    }
    catch (Exception ex) {
    }
  }

  /**
   * After this, every method that reaches app, caret or popupMenu throws NullPointerException. On
   * failure only app and editorActions are cleared.
   */
  public void dispose() {
    try {
      if (app != null)
        app = null;
      if (editorActions != null)
        editorActions = null;
      popupMenu.removeAll();
      popupMenu.release();
      popupMenu = null;
      caret = null;
    }
    catch (Exception ex) {
      ex.printStackTrace();
      app = null;
      editorActions = null;
    }

  }

  /**
   * Looks the action up through app rather than the cached editorActions.
   */
  public Action getAction(String key) {
    return app.getDocumentEditor().getAction(key);
  }

  /**
   * Registered under integer keys by addItems, and actionPerformed dispatches on the stored id.
   */
  static class SuggestionAction extends AbstractAction {
    int actionId;
    SpellCheckContextMenu contextMenu;

    SuggestionAction(SpellCheckContextMenu contextMenu, String name,
                     Integer actionId) {
      super(name);
      this.contextMenu = contextMenu;
      this.actionId = actionId.intValue();
    }

    public void actionPerformed(ActionEvent e) {
      switch (actionId) {
        case 40:

          // Uses the caret position when the action runs, not where the menu was opened.
          contextMenu.app.getDocumentEditor().updateAttributes(
              contextMenu.caret.getPosition(),
              contextMenu.app.getUserDictionary());
          break;
        case 41:
          contextMenu.app.getDocumentEditor().addToDictionary(
              contextMenu.caret.getPosition());
          break;
      }

    }

  }

}
