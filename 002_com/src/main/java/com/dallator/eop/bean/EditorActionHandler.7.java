package com.dallator.eop.bean;

import com.dallator.eop.bean.core.EditorApplication;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.ui.PaneSwitcher;
import com.dallator.eop.bean.textpane.TextEditorPane;
import com.dallator.eop.bean.ui.dialogs.AcceptRejectAllDialog;
import com.dallator.eop.bean.attribute.editor.DiffDialog;
import com.dallator.eop.bean.dialogs.ReviewDialog;
import com.dallator.eop.editor.ActionHandler;
import com.dallator.eop.editor.CaretPosition;
import com.dallator.eop.editor.DialogListener;
import com.dallator.eop.editor.DocumentEditor;
import com.dallator.eop.editor.EditorCallback;
import com.dallator.eop.editor.PropertyProvider;
import com.dallator.eop.editor.StyleAttributes;
import com.dallator.eop.editor.document.diff.ChangeRecord;
import com.dallator.eop.editor.html.Html;
import com.dallator.eop.editor.util.ColorUtil;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import javax.swing.Action;
import javax.swing.JOptionPane;

/**
 * Implementation of the interface ActionHandler.
 */
public class EditorActionHandler
        implements ActionHandler,
        MouseListener, MouseMotionListener, KeyListener,
        PropertyProvider, DialogListener,
        EditorCallback {

    EditorApplication app;
    Dialog dialog = null;
    Frame frame = null;
    boolean dialogOpen, hasSelection, active;
    /**
     * The caret position that every command below reads. It must be set before any command runs.
     */
    private CaretPosition selection;
    Vector actionQueue = new Vector();
    private boolean dirty = false;

    String activeFile = null;

    private List editingCommands = new ArrayList();

    /**
     * Switches to the source pane and passes the given values to it.
     */
    private void storeProperty(String key, String value) {
        try {
            // Switches the app to pane mode 1 as a side effect. Any exception is swallowed, so a
            // failure leaves no trace.
            if (app.isSourceViewEnabled()) {
                app.getPaneSwitcher().setPaneMode(1);
                TextEditorPane pane = (TextEditorPane) app.getPaneSwitcher().getCurrentPane();
                pane.setSourceWithName(key, value);
            }
        } catch (Exception ex) {
            /* noop */
        }
    }


    private void insertImage(ActionEvent e) throws Exception {
        app.setDialogShowing(true);

        try {
            Hashtable data = new Hashtable();
            data.put("allowedAttributes", getAttributeNames("img"));
            data.put("attributes", new Hashtable());
            Action image = app.getDocumentEditor().getAction("IMAGE");
            image.putValue("EOPDATA", data);
            image.actionPerformed(e);
            // The flag is cleared right after the dialog action returns, so the early returns
            // below leave it false.
            app.setDialogShowing(false);
            // The action may hand back its own table or null in EOPDATA. Null is treated as an
            // abort.
            data = (Hashtable) image.getValue("EOPDATA");
            if (data == null) {
                return;
            }
            if (image.getValue("cancelaction") != null
                    && image.getValue("cancelaction").equals(Boolean.TRUE)) return;
            try {
                data.remove("allowedAttributes");
            } catch (Exception e2) {
            }

            if (data.get("attributes") == null) {
                return;
            }

            Hashtable attributes = (Hashtable) data.get("attributes");

            String widthS = (String) attributes.get(Html.Attribute.WIDTH);
            int width = -1;
            if (widthS != null && widthS.length() != 0) {
                // Width, height and border stay -1 when absent or empty. A non-numeric value makes
                // parseInt throw NumberFormatException, which is printed and rethrown below.
                width = Integer.parseInt(widthS);
            }
            String heightS = (String) attributes.get(Html.Attribute.HEIGHT);
            int height = -1;
            if (heightS != null && heightS.length() != 0) {
                height = Integer.parseInt(heightS);
            }
            String borderS = (String) attributes.get(Html.Attribute.BORDER);
            int border = -1;
            if (borderS != null && borderS.length() != 0) {
                border = Integer.parseInt(borderS);
            }
            String location = (String) attributes.get(Html.Attribute.LOCATION);

            String url = (String) attributes.get(Html.Attribute.URL);

            if (url == null || location == null) {
                // A missing url or location only prints a stack trace. The method then returns
                // normally without inserting anything and without throwing.
                new NullPointerException("Custom dialog required attribute is not set").
                        printStackTrace();
            } else if (location.length() != 0) {
                app.getDocumentEditor().insertImage(selection.getStartOffset(), selection.getEndOffset(),
                        location, width, height, url, border, attributes);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            throw e2;
        }
        app.setDialogShowing(false);
    }


    /**
     * Command to bold the currently selected text
     */
    private void toggleBold(ActionEvent evt) {
        // The action itself runs first and may flag cancelaction, in which case nothing else
        // happens.
        Action bold = app.getDocumentEditor().getAction("BOLD");
        bold.actionPerformed(evt);
        if (bold.getValue("cancelaction") != null
                && bold.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        // The style is read before the editing-disabled check, but it is only changed after that
        // check passes.
        StyleAttributes sas = app.getDocumentEditor().getStyleAt(selection.getPosition());
        if (app.isEditingDisabled()) {
            return;
        }
        //whatever the caret's style is, we know that we want just the opposite of bold
        boolean checked = isActionChecked("BOLD");
        sas.setBold(!checked);
        app.getDocumentEditor().fireStyleCommand("CmdFontBold", !checked, sas);
    }

    /**
     * Command to italicize the currently selected text
     */
    private void toggleItalic(ActionEvent evt) {
        //perform the action
        Action italic = app.getDocumentEditor().getAction("ITALIC");
        italic.actionPerformed(evt);
        /* check to see if the action was cancelled.  If so, there
         * is no action required.  Just go home!
         */
        if (italic.getValue("cancelaction") != null
                && italic.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        StyleAttributes sas = app.getDocumentEditor().getStyleAt(selection.getPosition());
        if (app.isEditingDisabled()) {
            return;
        }
        //whatever the caret's style is, we know that we want just the opposite of italic
        boolean checked = isActionChecked("ITALIC");
        sas.setItalic(!checked);
        app.getDocumentEditor().fireStyleCommand("CmdFontItalic", !checked, sas);
    }

    /**
     * Command to underline the currently selected text
     */
    private void toggleUnderline(ActionEvent evt) {
        //perform the action
        Action under = app.getDocumentEditor().getAction("UNDERLINE");
        under.actionPerformed(evt);
        /* check to see if the action was cancelled.  If so, there
         * is no action required.  Just go home!
         */
        if (under.getValue("cancelaction") != null
                && under.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        StyleAttributes sas = app.getDocumentEditor().getStyleAt(selection.getPosition());
        if (app.isEditingDisabled()) {
            return;
        }
        //whatever the caret's style is, we know that we want just the opposite of underline
        boolean checked = isActionChecked("UNDERLINE");
        sas.setUnderline(!checked);
        app.getDocumentEditor().fireStyleCommand("CmdFontUnderline", !checked, sas);
    }

    /**
     * Command to strikethrough the currently selected text
     */
    private void toggleStrikethrough(ActionEvent evt) {
        //perform the action
        Action through = app.getDocumentEditor().getAction("STRIKETHROUGH");
        through.actionPerformed(evt);
        /* check to see if the action was cancelled.  If so, there
         * is no action required.  Just go home!
         */
        if (through.getValue("cancelaction") != null
                && through.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        StyleAttributes sas = app.getDocumentEditor().getStyleAt(selection.getPosition());
        if (app.isEditingDisabled()) {
            return;
        }
        //whatever the caret's style is, we know that we want just the opposite of strikethrough
        sas.setStrikeThrough(!isActionChecked("STRIKETHROUGH"));
        // isActionChecked is called twice here, once for the style and once for the command flag.
        // Both calls must return the same value, or the style and the fired command will disagree.
        app.getDocumentEditor().fireStyleCommand("CmdFontStrikeThrough", !isActionChecked("STRIKETHROUGH"), sas);
    }

    /**
     * Command to subscript the currently selected text
     */
    private void toggleSubscript(ActionEvent evt) {
        //perform the action
        Action sub = app.getDocumentEditor().getAction("SUBSCRIPT");
        sub.actionPerformed(evt);
        /* check to see if the action was cancelled.  If so, there
         * is no action required.  Just go home!
         */
        if (sub.getValue("cancelaction") != null
                && sub.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        StyleAttributes sas = app.getDocumentEditor().getStyleAt(selection.getPosition());
        if (app.isEditingDisabled()) {
            return;
        }
        //whatever the caret's style is, we know that we want just the opposite of subscript
        if (isActionChecked("SUBSCRIPT")) {
            // Subscript and superscript share one vertical-align value: 0 clears it, 1 sets
            // subscript. Turning subscript on therefore replaces any superscript.
            sas.setVerticalAlign(0);
        } else {
            sas.setVerticalAlign(1);
        }
        app.getDocumentEditor().fireStyleCommand("CmdFontSubScript",
                !isActionChecked("SUBSCRIPT"), sas);
    }

    //Command to superscript the currently selected text
    private void toggleSuperscript(ActionEvent evt) {
        //perform the action
        Action sub = app.getDocumentEditor().getAction("SUPERSCRIPT");
        sub.actionPerformed(evt);
        /* check to see if the action was cancelled.  If so, there
         * is no action required.  Just go home!
         */
        if (sub.getValue("cancelaction") != null
                && sub.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        StyleAttributes sas = app.getDocumentEditor().getStyleAt(selection.getPosition());
        if (app.isEditingDisabled()) {
            return;
        }
        //whatever the caret's style is, we know that we want just the opposite of superscript
        if (isActionChecked("SUPERSCRIPT")) {
            // 0 clears the vertical alignment and 2 sets superscript, which replaces any
            // subscript.
            sas.setVerticalAlign(0);
        } else {
            sas.setVerticalAlign(2);
        }
        app.getDocumentEditor().fireStyleCommand("CmdFontSuperScript",
                !isActionChecked("SUPERSCRIPT"), sas);
    }

    //Command to propagate forward through the bookmarks
    private void gotoNextBookmark(ActionEvent evt) {
        //perform the action
        Action next = app.getDocumentEditor().getAction("GOTONEXTBOOKMARK");
        next.actionPerformed(evt);
        /* check to see if the action was cancelled.  If so, there
         * is no action required.  Just go home!
         */
        if (next.getValue("cancelaction") != null
                && next.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        if (app.isEditingDisabled()) {
            return;
        }

        boolean wrapAround = app.isWrapNextBookmark();
        // The second argument is false for forward and true for backward. Failure with wrap-around
        // means no bookmark is reached at all; without wrap-around it means the end was hit.
        if (!app.getDocumentEditor().gotoBookmark(wrapAround, false)) {
            if (wrapAround) {
                JOptionPane.showMessageDialog(app.getOwnerFrame(), app.getResources().
                        getString("NEXTBOOKMARKNOTEXIST"),
                        app.getResources().getString("NEXTBOOKMARKNOTEXIST_TTL"),
                        JOptionPane.INFORMATION_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(app.getOwnerFrame(),
                        app.getResources().
                                getString("NEXTBOOKMARKREACHEND"),
                        app.getResources().getString(
                                "NEXTBOOKMARKREACHEND_TTL"),
                        JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    //Command to propagate backward through the bookmarks
    private void gotoPreviousBookmark(ActionEvent evt) {
        //perform the action
        Action previous = app.getDocumentEditor().getAction("GOTOPREVIOUSBOOKMARK");
        previous.actionPerformed(evt);
        /* check to see if the action was cancelled.  If so, there
         * is no action required.  Just go home!
         */
        if (previous.getValue("cancelaction") != null
                && previous.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        if (app.isEditingDisabled()) {
            return;
        }

        boolean wrapAround = app.isWrapPreviousBookmark();
        // The second argument is true for backward. The message depends on whether wrap-around was
        // allowed.
        if (!app.getDocumentEditor().gotoBookmark(wrapAround, true)) {
            if (wrapAround) {
                JOptionPane.showMessageDialog(app.getOwnerFrame(), app.getResources().
                        getString("PREVIOUSBOOKMARKNOTEXIST"),
                        app.getResources().getString("PREVIOUSBOOKMARKNOTEXIST_TTL"),
                        JOptionPane.INFORMATION_MESSAGE);
            } else {
                JOptionPane.showMessageDialog(app.getOwnerFrame(),
                        app.getResources().
                                getString("PREVIOUSBOOKMARKREACHEDGE"),
                        app.getResources().getString(
                                "PREVIOUSBOOKMARKREACHEDGE_TTL"),
                        JOptionPane.INFORMATION_MESSAGE);
            }
        }
    }

    //command to present the dialog for finding a specific bookmark
    private void findBookmark(ActionEvent evt) {
        app.setDialogShowing(true);
        DocumentEditor doc = app.getDocumentEditor();

        Hashtable data = new Hashtable();
        data.put("bookmarks", doc.getBookmarks(true));

        Action initialAction = doc.getAction("FINDBOOKMARK");
        initialAction.putValue("EOPDATA", data);
        initialAction.actionPerformed(evt);
        app.setDialogShowing(false);
        // Boolean.TRUE.equals also treats a missing cancel flag as not cancelled.
        if (!Boolean.TRUE.equals(initialAction.getValue("cancelaction"))) {
            if (null != (data = (Hashtable) initialAction.getValue("EOPDATA"))) {
                // The dialog returns the chosen bookmark name under "bookmark".
                doc.gotoBookmark((String) data.get("bookmark"), 0);
            }
        }
    }

    //command to create a new, empty document
    private void newDocument(ActionEvent e) {
        Action news = app.getDocumentEditor().getAction("NEW");
        news.actionPerformed(e);
        if (news.getValue("cancelaction") != null
                && news.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        if (app.isEditingDisabled()) {
            return;
        }
        app.setDialogShowing(true);
        PaneSwitcher pane = app.getPaneSwitcher();
        TextEditorPane textpane = app.getTextEditorPane();
        // Pane mode 0 goes through saveDocument, which confirms the discard and loads an empty
        // document. Pane mode 1 clears the source text instead. Any other mode only toggles the
        // dialog flag.
        if (pane.getPaneMode() == 0) {
            saveDocument(false, true);
        } else if (pane.getPaneMode() == 1) {
            CustomBean jinsert = app.getCustomization().getCustomBean();
            boolean proceed = true;
            if (app.isModified()) {
                proceed = jinsert.confirmDiscard();
            }
            if (proceed) {
                String s = "";
                textpane.setSourceText(s, app.getDocumentEditor().getBaseUrl());
                // Both changed flags are reset so the blank document does not count as modified.
                textpane.setChanged(false);
                app.getDocumentEditor().setChanged(false);
            }

        }
        app.setDialogShowing(false);
    }

    /**
     * Tell whether we can proceed on discarding all changes made
     */
    boolean canProceed(boolean fireevent) {
        // Same as saveDocument without save-as, so proceeding reloads the current document.
        return saveDocument(fireevent, false);
    }

    /**
     * Give user opportunity to save unsaved document.
     */
    boolean saveDocument(boolean fireevent, boolean dosaveas) {
        CustomBean jinsert = app.getCustomization().getCustomBean();
        boolean proceed = true;

        // When fireevent is true, no confirmation is asked and the method always proceeds.
        if (!fireevent && app.isModified()) {
            proceed = jinsert.confirmDiscard();
        }
        if (proceed) {
            // The lock is lifted for the load or reload and restored afterwards, even when the
            // load throws, because the exception is caught.
            boolean lockon = app.isLocked();
            if (lockon) {
                app.setLocked(false);
            }

            try {
                boolean ign = app.getDocumentEditor().isChangeEventsIgnored();
                // Change events are forced on during the load. The previous setting is put back
                // afterwards.
                app.getDocumentEditor().setChangeEventsIgnored(false);

                // With dosaveas set, a null document is loaded against the current base URL.
                // Otherwise the current document is reloaded.
                if (dosaveas) {
                    app.getDocumentEditor().loadDocument(null, app.getDocumentEditor().getBaseUrl());
                } else {
                    app.getDocumentEditor().reloadDocument();
                }
                if (app.getTextEditorPane() != null)
                    app.getTextEditorPane().setChanged(false);

                app.getDocumentEditor().setChangeEventsIgnored(ign);

            } catch (Exception exc) {
                exc.printStackTrace();
            }
            if (lockon) {
                app.setLocked(true);
            }
            // The state change event fires only when the user agreed to proceed.
            this.fireStateChanged(new StateChangedEvent(this));
        }
        return proceed;
    }

    private boolean chooseColor(ActionEvent evt, Action action, Object sel) {

        app.setDialogShowing(true);

        Hashtable h = new Hashtable();
        Point point = new Point();

        // Centres the chooser on the editor view in screen coordinates. For example, a view at
        // x=100 with width 600 gives x=400.
        point.x = app.getEditorView().getLocationOnScreen().x +
                app.getEditorView().getSize().width / 2;
        point.y = app.getEditorView().getLocationOnScreen().y +
                app.getEditorView().getSize().height / 2;
        // A String selection is replaced by the document's default colour before it is passed to
        // the dialog.
        if (sel instanceof String) {
            sel = app.getDocumentEditor().getDefaultColor();
        }
        h.put("location", point);
        h.put("standardcolors", app.getStandardColors());
        h.put("customcolors", app.getCustomColors());
        h.put("automaticcolorenabled", Boolean.TRUE);
        h.put("customcolorsonly", app.isCustomColorsOnly());
        if (sel != null) {
            // Hashtable rejects null values, so the current colour is only put in when known.
            // Without it, the dialog starts with no preselected colour.
            h.put("color", sel);
        }
        action.putValue("EOPDATA", h);

        enableEditing(false);
        action.actionPerformed(evt);
        app.setDialogShowing(false);

        h = (Hashtable) action.getValue("EOPDATA");
        if (action.getValue("cancelaction") != null
                && action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return false;
        }
        if (h != null) {
            sel = h.get("color");
            // The returned custom colours are stored back only in custom-colours-only mode.
            if (app.isCustomColorsOnly()) {
                app.setCustomColors((Vector) h.get("customcolors"));
            }
        }
        enableEditing(true);
        if (h == null) {
            return false;
        } else {
            // The chosen colour, which may be null, is handed back to the caller through SELECTED.
            // The caller treats null as "Automatic".
            action.putValue("SELECTED", sel);
            return true;
        }
    }


    private void applyColor(java.awt.event.ActionEvent evt) {
        Action action = app.getDocumentEditor().getAction("COLOR");
        Color color = null;

        Object sel = action.getValue("SELECTED");

        // SELECTED is cleared before use so a preset value applies to one command only and is not
        // reused on the next call.
        action.putValue("SELECTED", null);

        // A preset colour string that parses is applied directly. Otherwise the chooser opens with
        // the current foreground colour.
        if ((null != sel) && (null != (color = ColorUtil.parseColor((String) sel)))) {
            //selected color ok
        } else {
            if (!chooseColor(evt, action,
                    app.getDocumentEditor().getStyleAt(selection.getPosition()).getForeground())) {
                return;
            }
            color = (Color) action.getValue("SELECTED");
            action.putValue("SELECTED", null);
        }
        StyleAttributes sas = app.getDocumentEditor().getStyleAt(selection.getPosition());
        sas.setForeground(color);
        app.getDocumentEditor().fireStyleCommand("CmdColorSelect",
                (null == color) ? "Automatic" : ColorUtil.toColorString(color), sas, color);
    }

    private void applyHighlight(ActionEvent evt) {
        Action action = app.getDocumentEditor().getAction("HIGHLIGHTTEXT");
        Color color = null;

        Object sel = action.getValue("SELECTED");

        action.putValue("SELECTED", null);

        // A preset colour string that parses is applied directly. Otherwise the chooser opens with
        // the current background colour.
        if ((null != sel) && (null != (color = ColorUtil.parseColor((String) sel)))) {
            //selected color ok
        } else {
            if (!chooseColor(evt, action,
                    app.getDocumentEditor().getStyleAt(selection.getPosition()).getBackground())) {
                return;
            }
            color = (Color) action.getValue("SELECTED");
            action.putValue("SELECTED", null);
        }
        StyleAttributes sas = app.getDocumentEditor().getStyleAt(selection.getPosition());
        sas.setBackground(color);
        app.getDocumentEditor().fireStyleCommand("CmdBackgroundColor",
                (null == color) ? "Automatic" : ColorUtil.toColorString(color), sas, color);
    }

    private void deleteRow(ActionEvent evt) {
        Action action = app.getDocumentEditor().getAction("DELETEROW");
        action.actionPerformed(evt);

		/* check to see if the action was cancelled.
		 * If so, there is no action required.
		 *  Just go home!
		 */
        if (action.getValue("cancelaction") != null
                && action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        try {
            app.getDocumentEditor().deleteRow(selection.getPosition());
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    private void deleteColumn(ActionEvent evt) {
        Action action = app.getDocumentEditor().getAction("DELETECOLUMN");
        action.actionPerformed(evt);
		/* check to see if the action was cancelled.
		 * If so, there is no action required.
		 *  Just go home!
		 */
        if (action.getValue("cancelaction") != null
                && action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }
        try {
            app.getDocumentEditor().deleteColumn(selection.getPosition());
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    private void convertTableWidth(ActionEvent evt) {
        Action action = app.getDocumentEditor().getAction("CONVERTTABLEWIDTHTORELATIVE");
        action.actionPerformed(evt);
         /* check to see if the action was cancelled.
		  * If so, there is no action required.
		  * Just go home!
		  */
        if (action.getValue("cancelaction") != null
                && action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }

        try {
            app.getDocumentEditor().convertTableWidthToRelative(selection.getPosition());
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    private void deleteTable(ActionEvent evt) {
        Action action = app.getDocumentEditor().getAction("DELETETABLE");
        action.actionPerformed(evt);
		/* check to see if the action was cancelled.  If so, there is no
		 * action required.  Just go home!
		 */
        if (action.getValue("cancelaction") != null
                && action.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }

        try {
            if (app.isDiffMode()) {
                // In diff mode the table is only marked deleted, so the deletion shows up as a
                // change.
                app.getDocumentEditor().markTableDeleted(selection.getPosition());
            } else {
                app.getDocumentEditor().deleteTable(selection.getPosition());
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    private boolean compareDocuments(ActionEvent e) {
        // The action is looked up by activeFile, which must be set before this runs. A null
        // activeFile throws at the equals call below.
        Action diff = app.getDocumentEditor().getAction(activeFile);
        String source, target;
        diff.actionPerformed(e);
		/* check to see if the action was cancelled.  If so, there is no
		 * action required.  Just go home!
		 */
        if (diff.getValue("cancelaction") != null
                && diff.getValue("cancelaction").equals(Boolean.TRUE)) {
            return false;
        }
        if (app.isEditingDisabled()) {
            return false;
        }

        Hashtable h = (Hashtable) diff.getValue("EOPDATA");
        if (h == null) {
            // Only TRACKCHANGES may go on without dialog data. It then compares with
            // comparecurrentdocument false and no source or target.
            if (!activeFile.equals("TRACKCHANGES")) {
                return false;
            } else {
                h = new Hashtable();
                h.put("comparecurrentdocument", new Boolean(false));
            }
        }

        // The data must contain comparecurrentdocument. A missing key makes this cast and unboxing
        // throw.
        boolean doCurrent = ((Boolean) h.get("comparecurrentdocument")).booleanValue();
        source = (String) h.get("source");
        // When comparing the current document, any target from the dialog is ignored.
        target = (doCurrent) ? null : (String) h.get("target");

        // An empty source string counts as no source.
        if (null != source && 0 >= source.length()) {
            source = null;
        }

        return app.getEditorView().compare(source, target, true, false);
    }

    private boolean resolveAllChanges() {
        boolean all = false;
        boolean acceptAll = false;
        boolean interrupted = false;

        // In view-only diff mode, changes are never accepted or rejected here. The user only
        // confirms leaving diff mode.
        if (app.getDocumentEditor().isDiffViewOnly()) {
            int n = JOptionPane.showConfirmDialog(app.getOwnerFrame(),
                    app.getResources().getString("EXITDIFFMODE"), app.getResources().
                            getString("EXITDIFF"),
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
            if (n == JOptionPane.OK_OPTION) {
                all = true;
            }
        } else {
            AcceptRejectAllDialog dialog = new AcceptRejectAllDialog(app.getResources().getString("ARALL"),
                    app.getOwnerFrame(), app.getResources());

            dialog.setVisible(true);
            if (dialog.isConfirmed()) {

                if (dialog.isAcceptSelected()) {
                    // The false argument is followed by an explicit finish call. The finished
                    // event is fired only after the dialog branch is complete.
                    app.getDocumentEditor().acceptAll(false);
                    app.getDocumentEditor().finishAcceptAll();
                    acceptAll = true;
                } else {
                    app.getDocumentEditor().rejectAll(false);
                    app.getDocumentEditor().finishRejectAll();
                }
                all = true;
                interrupted = true;
            }
        }

        // Only the dialog path sets interrupted. The view-only confirmation fires no accept or
        // reject event.
        if (interrupted) {
            if (acceptAll) {
                app.getDocumentEditor().fireEvent("ONACCEPTALLFINISHED");
            } else {
                app.getDocumentEditor().fireEvent("ONREJECTALLFINISHED");
            }
        }

        // Leaving diff mode hides the pane, resets both app flags and exits the editor's diff
        // mode. True tells the caller to fire ONDIFFFINISHED.
        if (all) {
            app.getEditorView().setDiffPaneVisible(false);
            app.setDiffPaneShown(false);
            app.getDocumentEditor().exitDiffMode();
            app.setDiffMode(false);
            return true;
        } else {
            return false;
        }
    }

    private void showDiffList(ActionEvent evt) {
        Hashtable attributes = new Hashtable();
        app.setDialogShowing(true);

        Action diffListAction = app.getDocumentEditor().getAction("DIFFLIST");
        diffListAction.putValue("EOPDATA", attributes);
        diffListAction.actionPerformed(evt);
        // The dialog flag is cleared before the cancel check, so it is reset on cancel as well.
        app.setDialogShowing(false);
        if (diffListAction.getValue("cancelaction") != null
                && diffListAction.getValue("cancelaction").
                equals(Boolean.TRUE)) {
            return;
        }

        java.util.List changeRecords = app.getDocumentEditor().getChangeRecords();
        // The flag is set again around the DiffDialog.
        app.setDialogShowing(true);
        new DiffDialog(app, changeRecords).show();
        app.setDialogShowing(false);
    }

    private void showDiffPane(ActionEvent evt) {
        Hashtable attributes = new Hashtable();
        Action diffPaneAction = app.getDocumentEditor().getAction("DIFFPANE");
        diffPaneAction.putValue("EOPDATA", attributes);
        diffPaneAction.actionPerformed(evt);
        app.setDialogShowing(false);
        if (diffPaneAction.getValue("cancelaction") != null
                && diffPaneAction.getValue("cancelaction").
                equals(Boolean.TRUE)) {
            return;
        }
        // Toggles the pane. It can only be opened when change records exist; otherwise the shown
        // flag stays unchanged.
        if (app.isDiffPaneShown()) {
            app.getEditorView().setDiffPaneVisible(false);
        } else if (app.getDocumentEditor().getChangeRecords() != null) {
            app.getEditorView().setDiffPaneVisible(true);
        } else {
            return;
        }

        // Reached only when visibility actually changed, so the flag mirrors the pane.
        app.setDiffPaneShown(!app.isDiffPaneShown());
    }

    private void showUnrenderedDiffList(ActionEvent evt) {
        Hashtable attributes = new Hashtable();
        app.setDialogShowing(true);

        Action unrenderedDiffListAction = app.getDocumentEditor().getAction(
                "UNRENDEREDDIFFLIST");
        unrenderedDiffListAction.putValue("EOPDATA", attributes);
        unrenderedDiffListAction.actionPerformed(evt);
        app.setDialogShowing(false);
        if (unrenderedDiffListAction.getValue("cancelaction") != null
                && unrenderedDiffListAction.getValue("cancelaction").
                equals(Boolean.TRUE)) {
            return;
        }

        java.util.TreeMap diffMap = app.getDocumentEditor().getUnrenderedChanges(true);

        app.setDialogShowing(true);
        new ReviewDialog(app, diffMap).setVisible(true);
        app.setDialogShowing(false);
    }

    private void handleReviewCommand(String actionname, ActionEvent evt) {
        // While the editor view is busy, every review command is ignored.
        if (app.getEditorView().isBusy()) {
            return;
        }
        if (actionname.equals("DIFF") ||
                actionname.equals("TRACKCHANGES")) {
            // DIFF and TRACKCHANGES act as a toggle: in diff mode they resolve all changes,
            // otherwise they start a comparison.
            if (app.isDiffEnabled()) {
                if (app.isDiffMode()) {
                    if (resolveAllChanges()) {
                        app.getDocumentEditor().fireEvent("ONDIFFFINISHED");
                    }
                } else {
                    compareDocuments(evt);
                }
            }

        } else if (actionname.equals("ACCEPTALL")) {
            // Unlike the dialog path in resolveAllChanges, this passes true and calls no finish
            // method.
            app.getDocumentEditor().acceptAll(true);

            app.getDocumentEditor().fireEvent("ONACCEPTALLFINISHED");
        } else if (actionname.equals("REJECTALL")) {
            app.getDocumentEditor().rejectAll(true);

            app.getDocumentEditor().fireEvent("ONREJECTALLFINISHED");
        } else if
                (actionname.equals("ACCEPTSELECTEDCHANGES")) {

            app.getDocumentEditor().resolveSelectedChanges(true);
        } else if
                (actionname.equals("REJECTSELECTEDCHANGES")) {

            app.getDocumentEditor().resolveSelectedChanges(false);
        } else if
                (actionname.equals("ACCEPTINSERTION") ||
                actionname.equals("ACCEPTDELETION") ||
                actionname.equals("ACCEPTFORMAT")) {
            // Insertion, deletion and format all resolve the change at the caret the same way.
            app.getDocumentEditor().acceptChange(selection.getPosition());

        } else if
                (actionname.equals("REJECTINSERTION") ||
                actionname.equals("REJECTDELETION") ||
                actionname.equals("REJECTFORMAT")) {
            app.getDocumentEditor().rejectChange(selection.getPosition());
        } else if
                (actionname.equals("NEXTDIFF")) {
            app.getDocumentEditor().gotoNextChange();

            // The diff panel selection follows the current change only when the panel exists, is
            // active, and the current change is a ChangeRecord.
            if (app.getEditorView().getDiffPanel() != null &&
                    app.getEditorView().getDiffPanel().isActive()) {
                if (app.getDocumentEditor().getCurrentChange() instanceof ChangeRecord) {
                    app.getEditorView().getDiffPanel().select(
                            (ChangeRecord) app.getDocumentEditor().getCurrentChange());
                }
            }
        } else if
                (actionname.equals("PREVDIFF")) {
            app.getDocumentEditor().gotoPreviousChange();

            if (app.getEditorView().getDiffPanel() != null &&
                    app.getEditorView().getDiffPanel().isActive()) {
                if (app.getDocumentEditor().getCurrentChange() instanceof ChangeRecord) {
                    app.getEditorView().getDiffPanel().select(
                            (ChangeRecord) app.getDocumentEditor().getCurrentChange());
                }
            }
        } else if
                (actionname.equals("DIFFLIST")) {
            showDiffList(evt);
        } else if
                (actionname.equals("UNRENDEREDDIFFLIST")) {
            showUnrenderedDiffList(evt);
        } else if
                (actionname.equals("BALLOONHIDE")
                || actionname.equals("BALLOONINSERT")
                || actionname.equals("BALLOONDELETE")
                || actionname.equals("BALLOONFORMAT")) {
            // The balloon mode receives the action name itself.
            app.getDocumentEditor().setBalloonMode(actionname);
        } else if
                (actionname.equals("DIFFPANE")) {
            showDiffPane(evt);
        }


    }

}
