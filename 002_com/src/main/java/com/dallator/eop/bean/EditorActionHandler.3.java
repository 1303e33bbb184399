package com.dallator.eop.bean;

import com.dallator.eop.bean.core.EditorApplication;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.editor.document.EditableTextModel;
import com.dallator.eop.editor.document.ElementType;
import com.dallator.eop.editor.DialogListener;
import com.dallator.eop.editor.PropertyProvider;
import com.dallator.eop.editor.CaretPosition;
import com.dallator.eop.editor.ActionHandler;
import com.dallator.eop.editor.EditorCallback;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import javax.swing.Action;
import javax.swing.SwingUtilities;

// Maps editor actions to commands: block and inline formatting, dialogs and view toggles.
public class EditorActionHandler
extends Object
implements ActionHandler,
MouseListener,
MouseMotionListener,
KeyListener, PropertyProvider,DialogListener, EditorCallback {
	
	EditorApplication application;   
	Vector actionQueue = new Vector();
	private boolean dirty = false;
    boolean active;
    private CaretPosition selection;
    String lastCommand = null;
    String lastValue = null;
    String activeFile = null;
    /**
     * The special-character dialog, created on first use and reused afterwards.
     */
    Dialog dialog = null;
	Frame frame = null;
    boolean dialogOpen;
    public MultimediaFileFilter fileFilter = new MultimediaFileFilter(this);
    
    private void insertBlockquote(ActionEvent ev) {
        Hashtable v = new Hashtable();
        // Read-only documents get neither a dialog nor a blockquote.
        if (application.isReadOnly()) return;
        v.put("allowedAttributes", getAttributeNames("blockquote"));
        if (v.get("attributes") == null) {
            v.put("attributes", new Hashtable());
        } else {
            v.put("edit", "true");
        }
        Action act = application.getEditor().getAction("BLOCKQUOTE");
        act.putValue("EOPDATA", v);
        String text = "";
        Hashtable chooserData = null;
        // With dialogs disabled, chooserData stays null and the blockquote is inserted with null
        // attributes.
        if (application.isDialogEnabled()) {
            // The flag is reset in finally so an exception from the dialog does not leave it set.
            application.setDialogActive(true);
            try {
                act.actionPerformed(ev);
            } finally {
                application.setDialogActive(false);
            }
            // A cancel, or an action that clears EOPDATA, abandons the insertion.
            if (Boolean.TRUE.equals(act.getValue("cancelaction")) ||
                null == (v = (Hashtable) act.getValue("EOPDATA"))
               )
               return;
            chooserData =  (Hashtable) v.get("attributes");
        }
        application.getEditor().insertBlockquote(selection.getStart(), selection.getEnd(), (Map)chooserData);
    }
    private void applyLanguage(ActionEvent e, boolean insertNew) {
        Hashtable h;
        boolean newLang = false;
        // No language data for the selection means there is nothing to edit.
        if (application.isReadOnly() || null == (h = application.getEditor().getLanguageData(
                                       selection.getStart(),
                                       selection.getEnd()))) {
    	    return;
        }
        // Existing attributes with lang open the properties dialog in edit mode. Attributes
        // without lang force an insert.
        if (null != h.get("attributes")) {
            if (((Map) h.get("attributes")).get("lang") !=
                    null) {
                h.put("edit", "true");
            } else {
                insertNew = true;
            }
        } else {
            // Without any attributes, only an explicit insert request goes on, starting from an
            // empty table.
            if (!insertNew) {
                return;
            }
            h.put("attributes", new Hashtable());
            newLang = true;
        }
        h.put("allowedAttributes", getAttributeNames("span"));
        Action act =
            application.getEditor().getAction(insertNew ? "INSERTLANG" : "LANGPROPERTIES");
        act.putValue("EOPDATA", h);
        // Exceptions from the dialog are swallowed, and the dialog flag is cleared in every case.
        try {
            act.actionPerformed(e);
        } catch (Exception ex) {
            ;
        } finally {
            application.setDialogActive(false);
        }
        // The action may replace or clear EOPDATA; null means there is nothing to apply.
        h = (Hashtable) act.getValue("EOPDATA");
        if (h == null) {
    	    return;
        }
        if (act.getValue("cancelaction") != null &&
            act.getValue("cancelaction").equals(Boolean.TRUE)) {
    	    return;
        }
        try {
            // The allowed-attribute list is removed so it is not applied as an attribute.
            h.remove("allowedAttributes");
        } catch (Exception ex) {
            ;
        }
        if (h.get("attributes") == null) {
            return;
        }
        // A new language is written as key="value" pairs, each followed by a space, e.g. lang="de"
        // and a space. Pair order follows Hashtable enumeration and is unspecified.
        if (newLang) {
            Hashtable attr = (Hashtable) h.get("attributes");
            Enumeration keys = attr.keys();
            StringBuffer sb = new StringBuffer();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                sb.append(key);
                sb.append("=\"");
                sb.append(attr.get(key));
                sb.append("\" ");
            }
            application.getEditor().setSpanAttributes(
                         selection.getStart(),
                         selection.getEnd(),
                         sb.toString(),
                         true);
        } else {
            application.getEditor().applyAttributes(h);
        }
    }
    private void applyPendingChanges(boolean rollBack) {
	    if (application.isTrackingDisabled()) {
            return;
        }
	    EditableTextModel.ChangeTracker ct = application.getEditor().getChangeTracker();
	    // A rollback discards the tracked changes and skips the reset below.
	    if (rollBack) {
            ct.finish(false);
            return;
        }
	    if (0 < ct.countChanges(false)) {
            application.setDialogActive(true);
            CustomBean cb = null;
            // A cancel is answered with an undo only if the editor can undo and activeFile is not
            // "UNDO".
            boolean useUndo = application.getEditor().canUndo()
                              && !"UNDO".equals(activeFile);
            // The review dialog repeats until cb is non-null. A cancel with undo available undoes
            // one step and ends the loop; a cancel without undo clears cb, so the review is shown
            // again until it is accepted.
            while (null == cb) {
                cb = application.getDialogFactory().showChangeReview();
                if (cb.isCompleted()) {
                    if (null != cb.getValue("cancelaction")) {
	                    if (useUndo) {
                            application.getEditor().undo(1);
                        } else {
                            cb = null;
                        }
                        continue;
                    }
                    ct.collect();
                    // Changes are applied only when finishing reports at least one.
                    if (0 < ct.finish(true)) {
		                HashMap res = ct.getChanges();
		                if (null != res && !res.isEmpty()) {
                            application.getEditor().applyAttributes(res);
		                }
                    }
                }
            }
            application.setDialogActive(false);
	    }
	    // This runs on every non-rollback path, also when no changes were counted, so the tracker
	    // is reset afterwards.
	    ct.finish(true);
	    ct.reset();
    }
    public void insertMarkup(Action action) {
        // Whenever markupString is set, elementname must be set too, because it is compared below.
        String eMarkupString = (String) action.getValue("markupString");
        if (eMarkupString != null) {    
            // math markup is only inserted when the equation editor is installed
            if (!((String)action.getValue("elementname")).equals("math") ||
            	application.getPluginManager().isInstalled("Equation Editor")) {
                application.getEditor().insertMarkup(
                    selection.getStart(), 
                    selection.getEnd(),
                    eMarkupString,
                    (String) action.getValue("elementname"));
            }
            // The markup is consumed here so the same action does not insert it a second time.
            action.putValue("markupString", null);
        }
        // This runs on the event thread after the current event. Inside it, this is the Runnable,
        // so it becomes the event source. Focus returns to the editor only outside view mode 1 and
        // when activeFile is set and is not "CONTEXTMENU".
        Runnable runnable = new Runnable() {
            public void run() {
                fireStateChanged(new StateChangedEvent(this));
                if ((application.getViewManager().getMode() != 1) &&
                	!(activeFile==null) &&	
                    !activeFile.equals("CONTEXTMENU"))
                {
                	application.getEditorView().requestEditorFocus();                  
                }

            }
        };
        SwingUtilities.invokeLater(runnable);

    }
    
    public void runCommand(String actionCommand,
                           String tag, ActionEvent e) {
        // This entry point always asks for editor focus afterwards.
        executeCommand(actionCommand, tag, e, true);
    }
    public void executeCommand(final String actionCommand,
                               String tag, ActionEvent e, final boolean takeFocus) {
        // Commands are ignored while the handler is inactive or the command state is locked. A
        // null command does nothing.
        if (!active || application.getCommandState().isLocked()) {
    	    return;
        }
        if (actionCommand != null) {

            application.setDialogActive(true);
            Action act =
                application.getEditor().getAction(actionCommand);
            act.putValue("SELECTED", tag);
            // These two commands go to the two-argument overload. Any error is printed, and no
            // lastCommand or state event is recorded.
            if (actionCommand.equals("HIGHLIGHTTEXT") ||
                    actionCommand.equals("COLOR")) {
                try {
                    executeCommand(actionCommand, e);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                act.putValue("SELECTED", null);
                application.setDialogActive(false);
                return;
            }
            // apiobject, frame and defaultaction are filled only when absent, so values already on
            // the action are kept.
            if (act.getValue("apiobject") == null) {
                act.putValue("apiobject", application.getApiObject());
            }
            if (act.getValue("frame") == null) {
                act.putValue("frame", application.getFrame());
            }
            if (act.getValue("defaultaction") == null) {
                try {
                    // A failed default-action lookup is ignored and leaves the key unset.
                    act.putValue("defaultaction", application.getEditor().getDefaultAction(actionCommand));
                } catch (Exception ex) {
                    ;
                }
            }
            act.actionPerformed(e);
            // The dialog flag is cleared before the cancel check. A cancelled command records
            // nothing and fires no state event.
            application.setDialogActive(false);
            if (act.getValue("cancelaction") != null &&
                act.getValue("cancelaction").equals(Boolean.TRUE)) {
    	        return;
            }
            if (actionCommand.equals("PARAGRAPHSTYLE") ||
                    actionCommand.equals("FONTTYPE") ||
                    actionCommand.equals("FONTSIZE") ||
                    actionCommand.equals("STYLESHEET")) {
    	        // SELECTED is read back after the action ran, because the action may have changed
    	        // it.
    	        applyFormat(actionCommand,
                               (String) act.getValue("SELECTED"),
                               e);
            } else if (actionCommand.equals("ADVANCEDSTYLESHEET")) {     
            	applyStyle((String) act.getValue("SELECTED"), e);
            } else if (actionCommand.equals("AUTOSPELLCHECKSUGGESTION")) {
                // pos.x is the word start and pos.y its length, as both replace calls below use
                // them.
                Point pos = application.getEditor().getWordBounds(selection.getOffset());
                if (pos != null && application.isAutoSpellCheckEnabled()) {
                    // The caret goes to the end of the new word, but only when that offset lies
                    // inside the text.
                    int curPos = pos.x+tag.length();
                    if (curPos < application.getTextView().getLength()) {
                        application.getEditor().setCaretPosition(curPos);
            	    }
                    // The element type at the word end decides whether link text or plain text is
                    // replaced.
                    if (application.getEditor().getElementTypeAt(pos.x+pos.y).equals(ElementType.LINK_TEXT)) {
                        application.getEditor().replaceLinkText(pos.x, pos.x+pos.y, tag);
                    } else {
                        application.getEditor().replaceText(pos.x, pos.y, tag);
                    }
                }
            } else if (actionCommand.equals("THESAURUSSUGGESTION")) {
                // sel holds start and end offsets, so the selected length is their difference.
                int[] sel = application.getEditor().getSelectionRange();
                String origTag =  application.getEditor().getText(sel[0], sel[1]-sel[0]);
                // The replacement takes the case of the original: "HOUSE" turns "home" into
                // "HOME", and "House" turns it into "Home". An empty or letterless original equals
                // its uppercase form and takes the first branch.
                String capName = origTag.toUpperCase();
                if (capName.equals(origTag)) {
                    tag = tag.toUpperCase();
                } else if (capName.substring(0, 1).equals(origTag.substring(0, 1))) {
                    // Here tag must hold at least one character.
                    String capTag = tag.substring(0, 1).toUpperCase();
                    StringBuffer sb = new StringBuffer(tag);
                    sb.replace(0, 1, capTag);
                    tag = sb.toString();
                    
                }
                if (sel[0]+tag.length() < application.getTextView().getLength()) {
                    application.getEditor().setCaretPosition(sel[0]+tag.length());
	            }
                if (application.getEditor().getElementTypeAt(sel[1]).equals(ElementType.LINK_TEXT)) {
                    application.getEditor().replaceLinkText(sel[0], sel[1], tag);
                } else {
                    application.getEditor().replaceText(sel[0], sel[1]-sel[0], tag);
                }
            }
            // Only commands that got past the cancel check are recorded.
            this.lastValue = tag;
            this.lastCommand = actionCommand;
            // The state event and the focus request run on the event thread. Focus is taken only
            // when the caller asked for it and view mode is not 1.
            Runnable runnable = new Runnable() {
                public void run() {
                    fireStateChanged(new StateChangedEvent(this));
                    if ((application.getViewManager().getMode() != 1) && takeFocus) {
                    	application.getEditorView().requestEditorFocus();
                    }
                }
            };
            SwingUtilities.invokeLater(runnable);
        }
    }
    void applyStyle(final String f,
                            ActionEvent e) {
                                
        if (f == null) {
        	applyFormat("STYLESHEET",
                    f, e);
        } else if (f.startsWith("span.")) {
            if (selection.isCollapsed()) {
                application.getEditor().setSpanAttributes(
                                    selection.getStart(),
                                    selection.getEnd(),
                                    new StringBuffer().append("class=\"").append(
                                            f.substring(
                                                    f.indexOf(".")+1)).append("\"").toString(),
                                        true);
            } else {
                // A non-collapsed selection goes through the stylesheet command only when the
                // editor reports a selection.
                if (application.getEditor().hasSelection()) {
                    applyFormat("STYLESHEET",
                            f, e);
                } else {
                    application.getEditor().setSpanAttributes(
                                        selection.getStart(),
                                        selection.getEnd(),
                                        new StringBuffer().append("class=\"").append(
                                                f.substring(
                                                        f.indexOf(".")+1)).append("\"").toString(),
                                            true);                    
                }    
            }
        } else if (f.startsWith("*.")) {
            // With a collapsed selection a "*." rule sets the default style instead.
            if (selection.isCollapsed()) {
                application.getEditor().applyDefaultStyle(f);
            } else {
                applyFormat("STYLESHEET",
                        f, e);
            }
        } else {
            // A selector such as "h1.title" is applied as a paragraph style when it has no dot, or
            // when the selection already contains an h1 element. Otherwise it goes through the
            // stylesheet command.
            int dI = f.indexOf(".");
            if (0 > dI) { // no dot -> single rule
            } else if (application.getEditor().containsElement(f.substring(0, dI), selection.getStart(), selection.getEnd())) {
                dI = -1;
            }
            if (0 > dI) {
                applyFormat("PARAGRAPHSTYLE",
                        f, e);
            } else {
                applyFormat("STYLESHEET",
                        f, e);
            }
        }
    }
    
    
    void insertHorizontalRule(ActionEvent e) {
        Action anAction = application.getEditor().getAction("HR");
        anAction.actionPerformed(e);  
        if (anAction.getValue("cancelaction") != null &&
            anAction.getValue("cancelaction").equals(Boolean.TRUE)) {
        return;
        }
        // The HR action runs even in read-only mode; only the insertion is skipped.
        if (application.isReadOnly()) return;
        application.getEditor().insertHorizontalRule(selection.getStart(), selection.getEnd());
    }
    private void insertBreak(ActionEvent e, boolean lineBreak) {
        Action act =
            application.getEditor().getAction(lineBreak ? "BR" : "SPLITPARAGRAPH");
        act.actionPerformed(e);
	    // The break action runs first; read-only mode or a cancel skips only the insertion.
	    if (application.isReadOnly() || Boolean.TRUE.equals(act.getValue("cancelaction"))) return;
        application.getEditor().insertBreak(lineBreak);
    }
    private void insertSpecialCharacter(ActionEvent e) {
        application.setDialogActive(true);
        Action act =
            application.getEditor().getAction("SPECIALCHARACTER");
        act.actionPerformed(e);
        application.setDialogActive(false);
        if (act.getValue("cancelaction") != null &&
            act.getValue("cancelaction").equals(Boolean.TRUE)) {
        return;
        }
        // The dialog is created once and reused. Without an application frame, a new Frame is used
        // only for centering.
        if (dialog == null) {
            frame = application.getFrame();
            if (frame==null) frame = new Frame();
            dialog = application.getDialogFactory().createSpecialCharacterDialog(application);
        }
        // Hiding the dialog first lets pack and centering take effect before it is shown again.
        if (dialog.isVisible()) {
            dialog.setVisible(false);
        }
        dialog.pack();
        CustomDialogUtil.centerOnComponent(frame, dialog);
        dialog.setVisible(true);
    }
    private void toggleShowAllChars(ActionEvent e) {
        Action act =
            application.getEditor().getAction("SHOWNALLCHAR");
        act.actionPerformed(e);
        if (act.getValue("cancelaction") != null &&
            act.getValue("cancelaction").equals(Boolean.TRUE)) {
        return;
        }
        
        // The new state is the inverse of the checked state read after the action ran. The stored
        // setting is read back from the editor as "true" or "false".
        boolean before = isActionChecked("SHOWNALLCHAR");
        application.getEditor().setShowAllCharacters(!before);
        application.getSettings().setProperty("shownallchar", Boolean.valueOf(application.getEditor().isShowAllCharacters()).toString());
        application.refreshView();
    }
    private void toggleTableGrid(ActionEvent e) {
        Action act =
                application.getEditor().getAction("SHOWTABLEGRID");
        act.actionPerformed(e);
        if (act.getValue("cancelaction") != null &&
                act.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        
        // The same toggle rule applies here, stored under "showtablegrid".
        boolean before = isActionChecked("SHOWTABLEGRID");
        application.getEditor().setShowTableGrid(!before);
        application.getSettings().setProperty("showtablegrid", Boolean.valueOf(application.getEditor().isShowTableGrid()).toString());    
        application.refreshView();
    }
    
    private void toggleWysiwygAreaOnly(ActionEvent e) {
        Action act =
                application.getEditor().getAction("SHOWWYSIWYGAREAONLY");
        act.actionPerformed(e);
        if (act.getValue("cancelaction") != null &&
                act.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        
        // Unlike the other toggles, this view state is not written to the settings.
        boolean before = isActionChecked("SHOWWYSIWYGAREAONLY");
        application.getEditorView().setWysiwygAreaOnly(!before);
    } 
    private void editStylesheetProperties(ActionEvent e) {
        if (application.isReadOnly()) return;
        application.setDialogActive(true);
        enableEditing(false);
        Hashtable ssheetData = new Hashtable();
        ssheetData.put("style", application.getEditor().getStyleSheet());
        Action act =
                application.getEditor().getAction("STYLESHEETPROPERTIES");
        act.putValue("EOPDATA", ssheetData);
        act.actionPerformed(e);
        ssheetData = (Hashtable) act.getValue("EOPDATA");
        // Every exit re-enables editing and clears the dialog flag, including a missing result and
        // a cancel.
        if (ssheetData == null) {
	        enableEditing(true);
            application.setDialogActive(false);
            return;
        }
        if (act.getValue("cancelaction") != null &&
                act.getValue("cancelaction").equals(Boolean.TRUE)) {
	        enableEditing(true);
            application.setDialogActive(false);
            return;
        }
        // The result must contain styleTable. An empty table leaves the stylesheet unchanged.
        if (((Hashtable) ssheetData.get("styleTable")).size() != 0) {
            application.getEditor().setStyleTable((Hashtable)
                                           ssheetData.get("styleTable"));
        }
        enableEditing(true);
        application.setDialogActive(false);
    }
    private void runSpellCheck(ActionEvent e) {
        application.setDialogActive(true);
        Action act =
            application.getEditor().getAction("SPELLCHECK");
        act.actionPerformed(e);
        application.setDialogActive(false);
        if (act.getValue("cancelaction") != null &&
            act.getValue("cancelaction").equals(Boolean.TRUE)) {
        return;
        }
        // A failing spell-check dialog is only printed, and editing is re-enabled regardless.
        try {
            application.getDialogFactory().showSpellCheckDialog(application);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        enableEditing(true);
        application.setDialogActive(false);
    }
    private void showDocumentStatistics(ActionEvent e) {
        if (application.isReadOnly()) return;
        application.setDialogActive(true);
        enableEditing(false);
        Hashtable docStats = new Hashtable();
        docStats.put("statistics", application.getEditor().getStatistics());
        Action act =
            application.getEditor().getAction("DOCSTAT");
        act.putValue("EOPDATA", docStats);
        // The returned EOPDATA is not read, so this only displays the statistics.
        act.actionPerformed(e);
        enableEditing(true);
        application.setDialogActive(false);
    }

    protected void cleanMarkup(ActionEvent e) {
        Action act = application.getEditor().getAction("CLEAN");
        act.actionPerformed(e);
        if (act.getValue("cancelaction") != null &&
            act.getValue("cancelaction").equals(Boolean.TRUE)) {
    	    return;
        }  
        application.getEditor().cleanMarkup(selection.getStart(),
                                       selection.getEnd());   
                        
    }
    private void clearStyles(ActionEvent e) {
        // This uses the same CLEAN action as cleanMarkup for its cancel check, but clears styles
        // without passing a range.
        Action act = application.getEditor().getAction("CLEAN");
        act.actionPerformed(e);
        if (act.getValue("cancelaction") != null &&
            act.getValue("cancelaction").equals(Boolean.TRUE)) {
    	    return;
        }  
        application.getEditor().clearStyles();
    }
}
