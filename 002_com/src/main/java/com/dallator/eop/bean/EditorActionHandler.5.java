package com.dallator.eop.bean;

import com.dallator.eop.bean.core.EditorApplication;
import com.dallator.eop.editor.CaretPosition;
import com.dallator.eop.editor.document.ElementType;
import com.dallator.eop.editor.document.TableElement;
import com.dallator.eop.editor.extension.EditorListener;
import com.dallator.eop.editor.util.HttpFetcher;
import com.dallator.eop.editor.util.ImageUtils;
import com.dallator.eop.editor.util.UrlUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.MouseListener;
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import javax.swing.Action;
import javax.swing.ImageIcon;

/**
 * This class handles all the actions that the editor supports.
 */
public class EditorActionHandler implements com.dallator.eop.editor.ActionHandler, MouseListener,
        java.awt.event.MouseMotionListener, java.awt.event.KeyListener,
        com.dallator.eop.editor.PropertyProvider,
        com.dallator.eop.editor.DialogListener, com.dallator.eop.editor.EditorCallback {

    Vector clipboardItems = new Vector();

    /**
     * Editor context.
     */
    EditorApplication context;

    private int insertMode;

    /**
     * Selection info.
     */
    private CaretPosition selection;

    public HtmlFileFilter cFilter = new HtmlFileFilter(this);

    public HtmlOnlyFileFilter dropHandler = new HtmlOnlyFileFilter(this);

    public XhtmlFileFilter focusHandler = new XhtmlFileFilter(this);

    /**
     * The UNDO or REDO listener always runs first and may veto by setting "cancelaction" to TRUE.
     * After that, structure mode (mode 1) is handed to the structure view. Otherwise the caret is
     * moved one position back after an undo, or one position forward after a redo, when the editor
     * reports the need.
     */
    private void performUndoRedo(boolean doUndo, java.awt.event.ActionEvent evt) {
        Object cListener = null;
        javax.swing.Action actionListener = null;
        // get the listener to inform if some state changes
        if (doUndo) {
            actionListener = context.getEditor().getAction("UNDO");
        } else {
            actionListener = context.getEditor().getAction("REDO");
        }
        // tell listener that we're about to change something
        // if it doesn't approve, cancel changes
        actionListener.actionPerformed(evt);
        if (actionListener.getValue("cancelaction") != null
                && actionListener.getValue("cancelaction").equals(Boolean.TRUE)) {
            // don't apply changes if listener returns true
            return;
        }

        // if we're in structural mode, let the structure view handle it
        if (context.getDocumentView().getMode() == 1) {
            if (doUndo) {
                context.getStructureView().undo();
            } else {
                context.getStructureView().redo();
            }
            return;
        }

        // Make sure caret is in valid position
        if (doUndo) {
            if (context.getEditor().needsUndoCaretFix()) {
                context.getEditor().moveCaretBack(1);
            }
        } else if (context.getEditor().needsRedoCaretFix()) {
            context.getEditor().moveCaretForward(1);
        }
    }

    // inserts a span around the selected text
    // will run a custom dialog if the user defined one
    private void insertSpan(java.awt.event.ActionEvent evt) {
        if (context.isEditingLocked()) {
            return;
        }

        // When INSERTSPAN is checked, no dialog is shown and the span is inserted with an empty
        // attribute string.
        boolean defaultProcess = !isActionChecked("INSERTSPAN");
        // stop editing
        context.setBusy(true);
        enableEditing(false);

        String attrib = "";
        if (defaultProcess) {
            // not custom process defined so fire
            // dialog to get input from user
            Hashtable h = new Hashtable();
            // get the currently defined classes
            h.put("classes", context.getEditor().getStyleClasses(false, false));

            // pass it to the listener
            Action actionListener = context.getEditor().getAction(
                    "INSERTSPAN");
            actionListener.putValue("EOPDATA", h);
            actionListener.actionPerformed(evt);

            // get back the user input
            h = (Hashtable) actionListener.getValue("EOPDATA");
            // check if dialog was canceled
            if (h == null) {
                // exit method
                enableEditing(true);
                // Every early exit restores editing and clears busy, so the editor is not left
                // locked after a cancel.
                context.setBusy(false);
                return;
            }

            // If listener returns true in actionPerformed() (meaning it's canceling the action)
            // then we want to return without inserting the span
            if (actionListener.getValue("cancelaction") != null
                    && actionListener.getValue("cancelaction").equals(Boolean.TRUE)) {
                enableEditing(true);
                context.setBusy(false);
                return;
            }

            // grab class
            String classname = (String) h.get("class");
            // The listener must leave a String under "class". An empty class gives no attribute at
            // all, and "main" gives class="main".
            if (classname.length() > 0) {
                attrib = "class=\"" + (String) h.get("class") + "\"";
            } else {
                attrib = "";
            }
        }

        // insert the span
        context.getEditor().insertSpan(selection.getOffset(), selection.getLength(), attrib, defaultProcess);

        enableEditing(true);
        context.setBusy(false);
    }

    // inserts date time
    private void insertDateTime(java.awt.event.ActionEvent evt) {
        context.setBusy(true);

        // get the data
        Hashtable h = new Hashtable();
        Action actionListener;
        StringBuffer text;

        actionListener = context.getEditor().getAction("INSERTDATETIME");
        actionListener.putValue("EOPDATA", h);
        actionListener.actionPerformed(evt);

        // Busy is cleared as soon as the listener returns, before the result is checked, so every
        // path below leaves it off.
        context.setBusy(false);

        h = (Hashtable) actionListener.getValue("EOPDATA");
        if ((null == h) || Boolean.TRUE.equals(actionListener.getValue("cancelaction"))) {
            // dialog was canceled
            enableEditing(true);
            return;
        }
        text = new StringBuffer();
        String date = (String) h.get("insertedDate");
        // Date and time are trimmed and joined by one space, so " A " and "B" give "A B". Blank or
        // missing parts are dropped, and if both are blank nothing is inserted.
        if ((null != date) && (0 < (date = date.trim()).length())) {
            text.append(date);
        }
        String time = (String) h.get("insertedTime");
        if ((null != time) && (0 < (time = time.trim()).length())) {
            if (0 < text.length()) {
                text.append(' ');
            }
            text.append(time);
        }
        if (0 >= text.length()) {
            enableEditing(true);
            return;
        }
        // In structure mode the text goes to the structure view. Otherwise it replaces the current
        // caret selection.
        if (1 == context.getDocumentView().getMode()) {
            context.getStructureView().insertText(text.toString());
        } else {
            try {
                CaretPosition pos = context.getCaretPosition();
                context.getEditor().insertText(pos
                        .getOffset(), pos.getLength(), text.toString(), false);
            } catch (Exception e) {
                enableEditing(true);
            }
        }
    }

    private void insertCustomTag(java.awt.event.ActionEvent evt) {
        context.setBusy(true);
        Vector v = new Vector();
        Hashtable h = new Hashtable();
        // Collects the custom tag names and maps each one to its allowed attribute names, for the
        // listener's dialog.
        if (context.getCustomTags() != null && !context.getCustomTags().isEmpty()) {
            // get names from customTag member
            Enumeration en = (Enumeration) context.getCustomTags().elements();
            if (en != null) {
                while (en.hasMoreElements()) {
                    v.addElement(en.nextElement());
                }
            }
        }
        Hashtable attribs = new Hashtable();
        // get allowed attributes of custom tags
        for (int i = 0; i < v.size(); i++) {
            List l = getAttributeNames((String) v.elementAt(i));
            attribs.put(v.elementAt(i), l);
        }
            
        h.put("customtags", v);
        h.put("allowedAttributes", attribs);
        h.put("attributes", new Hashtable());
        Action actionListener = context.getEditor().getAction("INSERTCUSTOMTAG");
        actionListener.putValue("EOPDATA", h);
        actionListener.actionPerformed(evt);
        context.setBusy(false);

        h = (Hashtable) actionListener.getValue("EOPDATA");
        // check if dialog was canceled
        if (h == null) {
            // exit method
            enableEditing(true);
            context.setBusy(false);
            return;
        }

        // If listener returns true in actionPerformed() (meaning it's canceling the action)
        // then we want to return without actually inserting the tag
        if (actionListener.getValue("cancelaction") != null
                && actionListener.getValue("cancelaction").equals(Boolean.TRUE)) {
            enableEditing(true);
            context.setBusy(false);
            return;
        }
        // remove the allowedAttributes from Hashtable h
        try {
            // The lookup table is taken out of the returned data before the chosen attributes are
            // read, so the listener's result holds only the choice.
            h.remove("allowedAttributes");
        } catch (Exception e) {
        }

        String tag = (String) h.get("tagName");
        if (null == tag) {
            new NullPointerException("Custom tag name is not set")
                    .printStackTrace();
            enableEditing(true);
            context.setBusy(false);
            return;
        }
        EditorListener cl = (EditorListener) context.getCustomTagDefinitions().get(tag);
        // check if the selected tag is hidden
        String hidden = "false";
        // A tag is inserted as hidden only when its definition exists and reports isHidden(). The
        // flag is passed on as the string "true" or "false".
        if (null != cl && ((EditorListener) cl).isHidden()) {
            hidden = "true";
        }
        String attStr = "";
        String attName;
        Enumeration keys;
        Hashtable atts = (Hashtable) h.get("attributes");
        List authorisedAttributes = getAttributeNames(tag);
        // Cycle through list of attribs
        if ((keys = atts.keys()) != null) {
            while (keys.hasMoreElements()) {
                attName = (String) keys.nextElement();
                String parameter = attName + "=" + atts.get(attName);
                // Build pairs like: "attName=attValue"
                if (authorisedAttributes.contains(attName))
                    attStr = attStr + quoteAttribute(parameter) + " ";
                else
                    System.out.println(attName + " attribute is not allowed for " + tag + " element");
            }
        }
        // Insert tag
        context.getEditor().insertCustomTag(context.getCaretPosition().getOffset(),
                context.getCaretPosition().getLength(), tag, hidden, attStr);
    }

    /**
     * This code returns non-quoted attributes as quoted
     */
    private String quoteAttribute(String attPair) {
        // Quotes the value after the first '='. "a=b" becomes a="b", a="b" is returned unchanged,
        // "a=" becomes a="", and a pair with no '=' is returned as given.
        int indexOfEquals = attPair.indexOf("=");
        int length = attPair.length();
        StringBuffer newString = new StringBuffer();
        if (indexOfEquals ==  -1) {
            return attPair;
        }

        try {
            // rebuild the attribute/value
            newString.append(attPair.substring(0, indexOfEquals + 1));
            // check for quote after equals
            if ((indexOfEquals == length - 1) || attPair.charAt(indexOfEquals + 1) != '\"') {
                // no quote, add 1
                newString.append('\"');
            }
            // now re-append the value
            newString.append(attPair.substring(indexOfEquals + 1, length));

            // append a quote to end if necessary
            if (attPair.charAt(length - 1) != '\"') {
                // no quote, add 1
                newString.append('\"');
            }

        } catch (Exception e) {
            // Any failure while rebuilding falls back to the unmodified pair, so callers always
            // get a string back.
            return attPair;
        }
        return newString.toString();
    }

    // opens the find dialog, prefilled with the selected text
    private void findText(java.awt.event.ActionEvent evt) {
        Action actionListener = context.getEditor().getAction("FIND");
        actionListener.actionPerformed(evt);
        if (actionListener.getValue("cancelaction") != null
                && actionListener.getValue("cancelaction").equals(Boolean.TRUE)) {
            // don't apply changes if listener returns true
            return;
        }

        String defValue = null;
        if (context.isEditingLocked()) {
            return;
        }

        context.setBusy(true);
        // stop editing
        enableEditing(false);

        // if there's something selected, use it for the default text
        if (context.getCaretPosition().hasSelection()) {
            int[] range = new int[2];
            // skip a leading space
            char c = context.getEditor().getCharAt(
                    selection.getOffset());

            // A selection starting with a space or non-breaking space has its line bounds looked
            // up one character further on.
            if (c == ' ' || c == '\u00A0') {
                range = context.getEditor().getLineBounds(
                        selection.getOffset() + 1, true);
            } else {
                range = context.getEditor().getLineBounds(
                        selection.getOffset(), true);
            }

            // do not go past the end of the selection
            if (range[1] > (selection.getOffset() + selection.getLength())) {
                range[1] = (selection.getOffset() + selection.getLength());
            }
            // walk through the selected text and start the
            // search text after the last image found
            for (int x = range[0]; x < range[1]; x++) {
                // we need to get both text and element
                c = context.getEditor().getCharAt(x);
                ElementType e = context.getEditor().getElementTypeAt(x);

                // Moves the start of the search text past every image character in the range, so
                // only the text after the last image is used as the default.
                if ((c == 'b' && e == ElementType.LINK_IMAGE) ||
                        (c == ' ' && (e == ElementType.LINK_IMAGE || e == ElementType.IMAGE))) {
                    range[0] = x + 1;
                }
            }

            // After the clip above, range[1] is at most the selection end, so this holds only when
            // the line bounds reach the selection end. If the line stops short of it, no default
            // text is offered.
            if (range[1] >= (selection.getOffset() + selection.getLength())) {
                defValue = context.getEditor().getText(range[0], (range[1] - range[0]));
            }

        }

        Component dialog = null;
        Frame frame = context.getFrame();
        // The dialog needs a frame to be centred on, so a bare one is created when the application
        // has none.
        if (frame == null) {
            frame = new Frame();
        }

        // default dialog handling
        dialog = context.getDialogFactory().createFindDialog(defValue, context);
        dialog.setVisible(false);
        com.dallator.eop.bean.custom.CustomDialogUtil.centerOnComponent(frame, dialog);
        dialog.setVisible(true);

        // check if dialog was canceled
        if (dialog == null) {
            return;
        }

        // disable removing popup menu
        if (dialog instanceof com.dallator.eop.bean.dialogs.ElementOptions) {
            // Popup removal is switched off only while editing is re-enabled for an ElementOptions
            // dialog, and is switched on again right after.
            context.getStructureView().popupRemovalEnabled = false;
        }
        setEditing(true, false);
        // re-enable popup menu removing
        if (dialog instanceof com.dallator.eop.bean.dialogs.ElementOptions) {
            context.getStructureView().popupRemovalEnabled = true;
        }

        // Make sure listeners know editing can continue
        context.setBusy(false);
    }

    /**
     * The listener runs before the lock check, so it is notified even while editing is locked.
     */
    private void applyBlockFormat(com.dallator.eop.editor.format.FormatSplitter.SplitDirection direction, String style, java.awt.event.ActionEvent evt) {
        Action actionListener = context.getEditor().getAction(style);
        actionListener.actionPerformed(evt);
        if (actionListener.getValue("cancelaction") != null
                && actionListener.getValue("cancelaction").equals(Boolean.TRUE)) {
            // don't apply changes if listener returns true
            return;
        }
        if (context.isEditingLocked()) {
            return;
        }

        com.dallator.eop.editor.format.FormatSplitter.SplitKind splitKind = com.dallator.eop.editor.format.FormatSplitter.SplitKind.BLOCK;

        // check if toggle button is set
        if (isActionChecked(style)) {
            splitKind = com.dallator.eop.editor.format.FormatSplitter.SplitKind.NORMAL;
            direction = com.dallator.eop.editor.format.FormatSplitter.SplitDirection.DEFAULT;
        }

        // do it
        context.getEditor().applySplit(selection.getOffset(),
                selection.getLength(), splitKind, direction);
    }

    private void applyInlineFormat(com.dallator.eop.editor.format.FormatSplitter.SplitDirection direction, String style, java.awt.event.ActionEvent evt) {

        Action actionListener = context.getEditor().getAction(style);
        actionListener.actionPerformed(evt);
        if (actionListener.getValue("cancelaction") != null
                && actionListener.getValue("cancelaction").equals(Boolean.TRUE)) {
            // don't apply changes if listener returns true
            return;
        }

        if (context.isEditingLocked()) {
            return;
        }

        com.dallator.eop.editor.format.FormatSplitter.SplitKind splitKind = com.dallator.eop.editor.format.FormatSplitter.SplitKind.INLINE;
        // check if toggle button is set
        if (isActionChecked(style)) {
            splitKind = com.dallator.eop.editor.format.FormatSplitter.SplitKind.NORMAL;
            direction = com.dallator.eop.editor.format.FormatSplitter.SplitDirection.DEFAULT;
        }

        // do it
        context.getEditor().applySplit(selection.getOffset(),
                selection.getLength(), splitKind, direction);
    }

    private void increaseIndent(java.awt.event.ActionEvent evt) {

        Action actionListener = context.getEditor().getAction("INCINDENT");
        actionListener.actionPerformed(evt);

        if (actionListener.getValue("cancelaction") != null
                && actionListener.getValue("cancelaction").equals(Boolean.TRUE)) {
            // don't apply changes if listener returns true
            return;
        }

        // The core decides whether the element's indent may change. This check comes before the
        // lock check, so either one can stop the call.
        boolean coreShouldHandle = context.getEditor().canChangeIndent(selection.getElement(), true);
        if (!coreShouldHandle) {
            return;
        }

        if (context.isEditingLocked()) {
            return;
        }

        // apply default increase indent mechanism
        context.getEditor().increaseIndent(selection.getOffset(),
                selection.getLength(), (Map) null);
    }

    private void decreaseIndent(java.awt.event.ActionEvent evt) {

        Action actionListener = context.getEditor().getAction("DECINDENT");
        actionListener.actionPerformed(evt);

        if (actionListener.getValue("cancelaction") != null
                && actionListener.getValue("cancelaction").equals(Boolean.TRUE)) {
            // don't apply changes if listener returns true
            return;
        }

        boolean coreShouldHandle = context.getEditor().canChangeIndent(selection.getElement(), false);
        if (!coreShouldHandle) {
            return;
        }

        if (context.isEditingLocked()) {
            return;
        }

        // do it
        context.getEditor().decreaseIndent(selection.getOffset(),
                selection.getLength());
    }

    private void increaseBlockquote(java.awt.event.ActionEvent evt) {
        Action actionListener = context.getEditor().getAction("INCINDENTBLOCKQUOTE");
        actionListener.actionPerformed(evt);

        if (actionListener.getValue("cancelaction") != null
                && actionListener.getValue("cancelaction").equals(Boolean.TRUE)) {
            // don't apply changes if listener returns true
            return;
        }

        if (context.isEditingLocked()) {
            return;
        }

        // apply default mechanism
        context.getEditor().increaseIndent(selection.getOffset(),
                selection.getLength(), (Map) null);

    }

    private void decreaseBlockquote(java.awt.event.ActionEvent evt) {

        Action actionListener =
                (Action) context.getEditor().getAction("DECINDENTBLOCKQUOTE");
        actionListener.actionPerformed(evt);

        if (actionListener.getValue("cancelaction") != null
                && actionListener.getValue("cancelaction").equals(Boolean.TRUE)) {
            // don't apply changes if listener returns true
            return;
        }

        if (context.isEditingLocked()) {
            return;
        }

        // do it
        context.getEditor().decreaseIndent(selection.getOffset(),
                selection.getLength());

    }

    private void toggleSpellcheck(java.awt.event.ActionEvent evt) {

        Action actionListener = context.getEditor().getAction("AUTOSPELLCHECK");
        actionListener.actionPerformed(evt);

        if (actionListener.getValue("cancelaction") != null
                && actionListener.getValue("cancelaction").equals(Boolean.TRUE)) {
            // don't apply changes if listener returns true
            return;
        }

        if (context.isEditingLocked()) {
            return;
        }

        // The new state is the inverse of the toggle's current checked state. It is stored as
        // "true" or "false", read back from the pane.
        context.getEditorPane().setAutoSpellCheck(!isActionChecked("AUTOSPELLCHECK"));
        context.getProperties().setProperty("autospellcheck", Boolean.valueOf(context.getEditorPane()
                .isAutoSpellCheck()).toString());
        context.refresh();
    }

    // sets the edit state and, when enabling,
    // makes sure the editor has focus
    private void enableEditing(boolean enabled) {
        setEditing(enabled, true);
    }

    /**
     * Focus is requested only when enabling with requestFocus set. Any exception is swallowed, so
     * a missing controller or view leaves the state unchanged without an error.
     */
    private void setEditing(boolean enabled, boolean requestFocus) {
        try {
            if (enabled) {
                context.getEditingController().setEditable(true);
                if (requestFocus) {
                    context.getDocumentView().getComponent().requestFocus();
                }
            } else {
                context.getEditingController().setEditable(false);
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Checks that the value is an integer, or a percentage of at most 100,
     * and throws otherwise.
     */
    private String validateDimension(String dimension) throws Exception {
        String validatedDimension = new String(dimension);
        boolean isPercent = false;
        int value = 0;
        // A trailing percent sign is stripped only for parsing. The string returned keeps it:
        // "50%" passes and comes back as "50%", "150%" throws, "abc" throws from parseInt, and a
        // plain number such as "120" passes with no upper limit.
        if (dimension.endsWith("%")) {
            validatedDimension = new String(dimension.substring(0, dimension
                    .lastIndexOf("%")));
            isPercent = true;
        }

        value = Integer.parseInt(validatedDimension);
        if (isPercent && value > 100) {
            throw new Exception();
        }

        return dimension;
    }

    /**
     * Loads the image first as a resource from the root of the class path ("/" + imgPath). If that
     * yields nothing, it falls back to a URL on the resource base. The call blocks until the image
     * has loaded.
     */
    public Image loadImage(String imgPath) {
        InputStream urlStream = null;
        BufferedInputStream bis = null;
        Image img = null;
        try {
            urlStream = ImageUtils.openStream(UrlUtil.getResource(getClass(),
                    "/" + imgPath, null), true);
            if (urlStream != null) {
                bis = new BufferedInputStream(urlStream);
                img = Toolkit.getDefaultToolkit().createImage(
                        HttpFetcher.readAll(bis));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Either stream can still be null here, so closing is best effort and any error is
            // ignored.
            try {
                // close streams
                urlStream.close();
                bis.close();
            } catch (Exception e) {
            }
        }

        // if no image, try the URL
        if (img == null) {
            try {
                // Without a base URL the path is appended to the resource base as text. With one,
                // it is resolved relative to the resource base, so "../x.gif" can leave the base
                // directory.
                URL url = (context.getBaseUrl() == null) ?
                        new URL(context.getResourceBase() + imgPath) : new URL(new URL(
                        context.getResourceBase()), imgPath);
                URL useURL =
                        UrlUtil.resolve(url);
                urlStream = useURL.openStream();
                img = new ImageIcon(useURL).getImage();
            } catch (Exception e) {
            }
        }

        // make sure it's loaded!
        MediaTracker tracker = new MediaTracker(context.getEditorPane());
        // Waiting on ID 1 makes the returned image fully loaded, not still decoding in the
        // background.
        tracker.addImage(img, 1);
        try {
            tracker.waitForID(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return img;
    }

    /**
     * Returns three tables in a fixed order: [0] table attributes, [1] cell attributes, [2]
     * parameters. Callers index them by position.
     */
    private Hashtable[] buildTableAttributes() {
        Hashtable[] result = new Hashtable[3];
        Hashtable tableAttributes = new Hashtable();
        Hashtable cellAttributes = new Hashtable();
        Hashtable parameters = new Hashtable();
        // get the table's current properties
        Hashtable htList = context.getTableProperties();
        boolean tableProps = (htList != null);

        // Defaults are a border of 1, cell padding 1, cell spacing 2, full width and a 2 by 2
        // grid. Properties from the context override them only when present and non-empty.
        tableAttributes.put("border", "1");
        tableAttributes.put("cellpadding", "1");
        tableAttributes.put("cellspacing", "2");
        tableAttributes.put("align", "");

        if (context.useCssStyles()) {
            tableAttributes.put("style", "width:100%;");
        } else {
            tableAttributes.put("width", "100%");
        }

        parameters.put("colcount", "2");
        parameters.put("rowcount", "2");

        // handle existing properties
        if (tableProps) {
            StringBuffer style = new StringBuffer();
            String tableParameter;
            String tableAttribute;

            tableParameter = "table_align";
            tableAttribute = (String) htList.get(tableParameter);
            if ((tableAttribute != null) && (0 != tableAttribute.length())) {
                tableAttributes.put("align", tableAttribute);
            }

            tableParameter = "table_cellVAlign";
            tableAttribute = (String) htList.get(tableParameter);
            if ((tableAttribute != null) && (0 != tableAttribute.length())) {
                cellAttributes.put("valign", tableAttribute);
            }

            String[] params = {
                    "table_captionAlign",
                    "table_caption"
            };
            String[] attrs = {
                    "captionalign", "caption"
            };
            // Each index maps params[i] to attrs[i] on its own, so running the loop backwards does
            // not change the result.
            for (int i = params.length - 1; 0 <= i; i--) {
                tableAttribute = (String) htList.get(params[i]);
                if ((tableAttribute != null) && (0 != tableAttribute.length())) {
                    parameters.put(attrs[i], tableAttribute);
                }
            }

            params = new String[]{
                    "table_numrows", "table_numcols"
            };
            attrs = new String[]{
                    "rowcount", "colcount"
            };
            for (int i = params.length - 1; 0 <= i; i--) {
                tableAttribute = (String) htList.get(params[i]);
                if ((tableAttribute != null) && (0 != tableAttribute.length())) {
                    try {
                        // Row and column counts are kept only if they parse as integers, so the
                        // default "2" stays for bad input and parsing later succeeds.
                        Integer.parseInt(tableAttribute);
                        parameters.put(attrs[i], tableAttribute);
                    } catch (Exception e) {
                    }
                }
            }
            tableAttribute = (String) htList.get("table_bgcolor");
            if ((tableAttribute != null) && (0 != tableAttribute.length())) {
                try {
                    // The colour is kept only if Color.decode accepts it, for example "#FF0000".
                    // Invalid values leave no bgcolor.
                    Color.decode(tableAttribute);
                    tableAttributes.put("bgcolor", tableAttribute);
                } catch (Exception exc) {
                }
            }

            params = new String[]{
                    "table_borderwidth", "table_cellPadding",
                    "table_cellSpacing"
            };
            attrs = new String[]{
                    "border", "cellpadding", "cellspacing"
            };
            for (int i = params.length - 1; 0 <= i; i--) {
                tableAttribute = (String) htList.get(params[i]);
                if ((tableAttribute != null) && (0 != tableAttribute.length())) {
                    try {
                        Integer.parseInt(tableAttribute);
                        tableAttributes.put(attrs[i], tableAttribute);
                    } catch (Exception e) {
                    }
                }
            }

            params = new String[]{
                    "table_rowheight", "table_colwidth"
            };
            attrs = new String[]{
                    "height", "width"
            };
            for (int i = params.length - 1; 0 <= i; i--) {
                tableAttribute = (String) htList.get(params[i]);
                if ((tableAttribute != null) && (0 != tableAttribute.length())) {
                    try {
                        // Cell height and width go through validateDimension. Values such as
                        // "150%" or "abc" are silently left out.
                        cellAttributes.put(attrs[i],
                                validateDimension(tableAttribute));
                    } catch (Exception e) {
                    }
                }
            }

            // With existing properties and CSS on, the default "width:100%;" style is replaced by
            // the built one. For example, an overall width of "80%" gives "width:80%;", and no
            // overall width gives "width:100%" without a semicolon.
            tableParameter = "table_overallwidth";
            tableAttribute = (String) htList.get(tableParameter);
            if ((tableAttribute != null) && (0 != tableAttribute.length())) {
                if (context.useCssStyles()) {
                    try {
                        style.append("width:" + tableAttribute);
                        style.append(";");
                    } catch (Exception e) {
                    }
                } else {
                    tableAttributes.put("width", tableAttribute);
                }
            } else {
                if (context.useCssStyles()) {
                    style.append("width:100%");
                } else {
                    tableAttributes.put("width", "100%");
                }
            }

            if (0 != style.length()) {
                tableAttributes.put("style", style.toString());
            }
        } // if preset table properties

        // add the results
        result[0] = tableAttributes;
        result[1] = cellAttributes;
        result[2] = parameters;
        return result;
    }

    /**
     * Will run the custom dialog if the user has defined one.
     */
    private void insertTable(java.awt.event.ActionEvent evt) {
        context.setBusy(true);
        Action actionListener = context.getEditor().getAction("INSERTTABLE");
        actionListener.actionPerformed(evt);

        // Busy is cleared before the cancel check, so a cancelled insert does not leave the editor
        // busy.
        context.setBusy(false);

        // If listener returns true in actionPerformed() (meaning it's canceling the action)
        // then we want to return without inserting the table
        if (actionListener.getValue("cancelaction") != null && actionListener.getValue("cancelaction").equals(Boolean.TRUE)) {
            return;
        }

        // Get the current properties if any
        try {
            Hashtable[] attArray = buildTableAttributes();
            Hashtable htTable = attArray[0];
            Hashtable htCell = attArray[1];
            Hashtable htParameters = attArray[2];

            // Get the parameters
            int iNewCols = Integer.parseInt((String) htParameters
                    .get("colcount"));
            int iNewRows = Integer.parseInt((String) htParameters
                    .get("rowcount"));
            String sNewCaption = (String) htParameters.get("caption");
            String sNewCaptionAlign = (String) htParameters.get("captionalign");

            context.getEditor().insertTable(selection.getOffset(), selection.getLength(), htTable, htCell,
                    iNewRows, iNewCols, sNewCaption, sNewCaptionAlign);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void insertTableDialog(java.awt.event.ActionEvent evt) {
        context.setBusy(true);
        try {
            Hashtable[] attArray = buildTableAttributes();
            // The parameter table itself is sent to the dialog, carrying the table and cell
            // attributes and the allowed names for table, td and th.
            Hashtable h = attArray[2];  // parameters
            Hashtable tableAttributes = attArray[0];
            Hashtable cellAttributes = attArray[1];
            h.put("tableattributes", tableAttributes);
            h.put("tableAllowedAttributes", getAttributeNames("table"));
            h.put("cellattributes", cellAttributes);
            Hashtable attribs = new Hashtable();
            attribs.put("td", getAttributeNames("td"));
            attribs.put("th", getAttributeNames("th"));
            h.put("cellAllowedAttributes", attribs);

            // check the default template setting and pass to listener
            String template = context.getEditor().getSelectedTemplate();
            if (template != null) {
                h.put("SELECTEDTEMPLATE", template);
            }

            // fire the listener for the insert table dialog
            Action actionListener = context.getEditor().getAction("INSERTTABLEDIALOG");
            actionListener.putValue("EOPDATA", h);
            actionListener.actionPerformed(evt);
            context.setBusy(false);

            // get back the table attributes
            h = (Hashtable) actionListener.getValue("EOPDATA");
            // dialog was canceled
            if (h == null) {
                return;
            }

            // If listener returns true in actionPerformed() (meaning it's canceling the action)
            // then we want to return without inserting the table
            if (actionListener.getValue("cancelaction") != null
                    && actionListener.getValue("cancelaction").equals(Boolean.TRUE)) {
                return;
            }

            // parse out attributes from hashtable h
            tableAttributes = (Hashtable) h.get("tableattributes");
            cellAttributes = (Hashtable) h.get("cellattributes");
            String sNewCaption = (String) h.get("caption");
            String sNewCaptionAlign = (String) h.get("captionalign");
            // The dialog must return colcount and rowcount as numeric strings. If either is
            // missing or not a number, the exception goes to the outer catch and no table is
            // inserted.
            int iNewCols = Integer.parseInt((String) h.get("colcount"));
            int iNewRows = Integer.parseInt((String) h.get("rowcount"));
            if (h.get("colcount") == null || h.get("rowcount") == null) {
                new NullPointerException("Custom dialog required attribute is not set").printStackTrace();
                return;
            }

            try {
                iNewCols = Integer.parseInt((String) h.get("colcount"));
                iNewRows = Integer.parseInt((String) h.get("rowcount"));
            } catch (Exception e) {
            }

            // The template is read back under "template", not the "SELECTEDTEMPLATE" key sent to
            // the dialog. A null template uses the insert call without a template.
            template = (String) h.get("template");
            TableElement mode;
            if (template == null) {
                // get attributes and pass to core
                mode = context.getEditor().insertTable(
                        selection.getOffset(),
                        selection.getLength(), tableAttributes, cellAttributes,
                        iNewRows, iNewCols, sNewCaption, sNewCaptionAlign);
            } else {
                mode = context.getEditor().insertTable(
                        selection.getOffset(),
                        selection.getLength(), tableAttributes, cellAttributes,
                        iNewRows, iNewCols, sNewCaption, sNewCaptionAlign,
                        template);
            }

            // check for 508 compliant table hashtable and set attributes
            Hashtable tableHash = (Hashtable) h.get("section508table");
            // When present, the accessibility table must hold Integer values under "rowheader" and
            // "colheader" and String[][] ID arrays. The attributes are applied to the table just
            // inserted.
            if (tableHash != null) {
                String[][] rowIDs = (String[][]) tableHash.get("508rowid");
                String[][] colIDs = (String[][]) tableHash.get("508colid");
                int rowType = ((Integer) tableHash.get("rowheader")).intValue();
                int colType = ((Integer) tableHash.get("colheader")).intValue();

                // now call to core
                context.getEditor().setSection508Attributes(mode,
                        selection.getOffset(), rowType, colType, rowIDs, colIDs,
                        (String) tableHash.get("summary"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Busy is cleared here too, since an exception before the listener returns would skip
            // the earlier reset.
            context.setBusy(false);
        }
    }

}
