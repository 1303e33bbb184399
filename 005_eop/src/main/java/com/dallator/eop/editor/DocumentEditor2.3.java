/*
 * Carries out editing operations on a DocumentModel and keeps the EditorView and caret in step
 * with each change. Edit operations such as deleteRange2, insertElement, setElementAttributes and
 * pasteHtml first check that the target range may be edited. They then record an UndoableEdit2
 * with the context's undo manager, change the document, and refresh the view over the returned
 * DocumentRange while repaint is off and the edit caret is suspended. Clipboard pastes run
 * pasteClipboard, then pasteClipboardContent, then pasteHtml or pasteText, using wrapHtml and
 * filterText to prepare the content. The context flags resetAfterPaste and wrappedPaste are shared
 * between the clipboard path and pasteHtml, and they are cleared when the paste ends.
 */
package com.dallator.eop.editor;

import com.dallator.eop.editor.css.ContentLoader;
import com.dallator.eop.editor.css.Parser;
import com.dallator.eop.editor.document.DocumentModel;
import com.dallator.eop.editor.document.DocumentRange;
import com.dallator.eop.editor.document.ElementFactory;
import com.dallator.eop.editor.document.HtmlDocument;
import com.dallator.eop.editor.document.ImageElement;
import com.dallator.eop.editor.document.JwDocumentSelection;
import com.dallator.eop.editor.document.TableLayout;
import com.dallator.eop.editor.document.TagElement;
import com.dallator.eop.editor.document.UndoableEdit2;
import com.dallator.eop.editor.document.ValidityState;
import com.dallator.eop.editor.document.html.Element2;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.Node;
import com.dallator.eop.editor.document.style.HtmlStyleSheet;
import com.dallator.eop.editor.util.ClipboardUtil;
import com.dallator.eop.editor.util.Resources;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class DocumentEditor2 {

    /**
     * Supplies the caret state, undo manager, editor view, clipboard handler and paste flags;
     * several methods read the caret through context.getCaretState() rather than the caret field.
     */
    EditorContext context;
    /**
     * Receives the refresh and showRange calls after each change and provides the edit caret that
     * is suspended, hidden and resumed around them.
     */
    EditorView view;
    /**
     * Moved, collapsed and updated once the document has changed.
     */
    CaretState caret;
    DocumentModel document;

    /**
     * Calls replayEdits once per step and passes true only on the final call: steps 3 gives false,
     * false, true. A steps value of 1 or less makes a single call with true.
     */
    public void undoSteps(int steps) {
        if (steps == 1) {
            this.replayEdits(true);
        } else {
            for (int i = 0; i < steps - 1; i++) {
                this.replayEdits(false);
            }
            this.replayEdits(true);
        }
    }

    /**
     * Repositions the caret and refreshes the view for every edit in the chain reachable from the
     * undo manager's current edit, and does nothing when canUndo is false. Repaint stays off for
     * the whole walk.
     */
    private void undoNodes(boolean select) {
        CaretState caret = this.context.getCaretState();
        if (this.context.getUndoManager().canUndo()) {
            this.context.setRepaintEnabled(false);
            // A live selection is collapsed to its start before the walk begins.
            if (caret.hasSelection()) {
                caret.select(caret.getSelectionStart(), caret.getSelectionEnd(), false);
                caret.collapseTo(caret.getSelectionStart());
            }
            // Follows getNext to the final edit of the chain, then the loop below walks back with
            // getPrevious to the first one.
            UndoableEdit2 edit = this.context.getUndoManager().getCurrentEdit();
            UndoableEdit2 last = null;
            while (null != edit) {
                last = edit;
                edit = edit.getNext();
            }
            UndoableEdit2 prevEdit;
            for (edit = last; null != edit; edit = prevEdit) {
                prevEdit = edit.getPrevious();
                // Only the edit with no predecessor, which is visited last, gets the selection
                // refresh, and only when select is true.
                boolean setSelection = (select && (null == prevEdit));
                DocumentRange selection = edit.getRange();
                if (selection != null) {
                    this.context.getEditorView().refresh(selection, true, true, false);
                    // For these three edit kinds the caret goes straight to the edit's offset.
                    if ((edit instanceof ElementFactory.StructuralEdit)
                            || (edit instanceof ElementFactory.BulletStyle)
                            || (edit instanceof ElementFactory.LayoutEdit)) {
                        caret.setPosition(edit.getOffset());
                    } else {
                        // Property and node edits keep delta 0, so the caret lands on their
                        // offset; other edits put it after their length.
                        int delta = 0;
                        if ((edit instanceof ElementFactory.PropertyEdit)
                                || (edit instanceof ElementFactory.NodeEdit)) {
                        } else {
                            delta = edit.getLength();
                        }
                        int effectiveLength = delta;
                        // Keeps the caret inside the document. With length 10, offset 7 and delta
                        // 5, 12 >= 10, so effectiveLength becomes 2 and the caret sits at 9, the
                        // last index.
                        if ((edit.getOffset() + effectiveLength) >= this.document
                                .getLength()) {
                            effectiveLength = this.document.getLength() - edit.getOffset() - 1;
                        }
                        caret.setPosition(edit.getOffset() + effectiveLength);
                    }
                    caret.update();
                    if (setSelection) {
                        // The edit caret is suspended while the view refreshes the selection and
                        // is resumed afterwards.
                        Caret currentCaret = this.view.getEditCaret();
                        if (currentCaret != null) {
                            currentCaret.setSuspended(true);
                        }
                        this.view.refresh(selection, false, true, true);
                        if (currentCaret != null) {
                            currentCaret.resume();
                        }
                    }
                } else {
                    // Edits without a range refresh the whole view with a null range.
                    this.context.getEditorView().refresh((DocumentRange) null, false, true, true);
                    // Same clamp as above, applied to getLength() - 1 directly: offset 8 and
                    // length 4 in a 10-long document give 9.
                    int suggestedCaretPos = edit.getOffset() + edit.getLength();
                    if (suggestedCaretPos >= this.document.getLength()) {
                        suggestedCaretPos = this.document.getLength() - 1;
                    }
                    // A structural edit of kind 1 puts the caret one position before the clamped
                    // position.
                    if ((edit instanceof ElementFactory.StructuralEdit)
                            && (1 == edit.getKind())) {
                        caret.setPosition(suggestedCaretPos - 1);
                    } else {
                        caret.setPosition(suggestedCaretPos);
                    }
                    caret.update();
                    if (setSelection) {
                        // In this branch the caret is hidden rather than suspended, and the
                        // refresh receives the null range of this branch.
                        Caret currentCaret = this.view.getEditCaret();
                        if (currentCaret != null) {
                            currentCaret.hide();
                        }
                        this.view.refresh(selection, false, true, true);
                        if (currentCaret != null) {
                            currentCaret.resume();
                        }
                    }
                }
            }
            // Repaint is restored only inside the canUndo branch, which is also the only place it
            // was turned off.
            this.context.setRepaintEnabled(true);
        }
    }

    /**
     * Same pattern as undoSteps, applied to undoNodes: length - 1 calls with false, then one with
     * true. A length of 0 or less still makes the single final call.
     */
    public void deleteNodes(int length) {
        if (length == 1) {
            this.undoNodes(true);
        } else {
            for (int i = 0; i < length - 1; i++) {
                this.undoNodes(false);
            }
            this.undoNodes(true);
        }
    }

    /**
     * Replaces length characters at pos with text and passes the changed range to applyEdit with
     * -1 and null.
     */
    public void insertText(int pos, int length, String text) {
        this.applyEdit(this.document.replaceText(pos, length, text), -1, null);
    }

    /**
     * Records an undo edit, removes the selected range if there is one, and then refreshes and
     * shows the position left behind. The edit is added before the document changes, and it is
     * added even when there is no selection and nothing is removed.
     */
    public void deleteRange2(int begin, int length) {
        // With a selection, a range that is not editable end to end cancels the operation before
        // any undo edit exists.
        if (this.context.getCaretState().hasSelection()
                && !this.document.isEditable(begin, begin + length)) {
            return;
        }
        DocumentRange selection = null;
        UndoableEdit2 edit = ElementFactory
                .createElement(13, 1, this.context, begin,
                        length, null);
        this.context.getUndoManager().addEdit(edit);
        if (this.context.getCaretState().hasSelection()) {
            selection = this.document.removeRange(begin, length);
            this.caret.collapseTo(begin);
            this.view.refresh(selection, true, false, false);
            this.view.showRange(selection, false);
        }
        // removeRange may report in its data, as an Integer, how far the start moved. Subtracting
        // it from begin gives the new start: begin 20 with data 3 gives 17. Without a selection,
        // startPos stays equal to begin.
        int startPos = 0;
        if ((selection != null) && (null != selection.getData())) {
            startPos = ((Integer) selection.getData()).intValue();
        }
        startPos = begin - startPos;
        DocumentRange startSelection = this.document.rangeAt(startPos);
        // The edit's data is cleared once the removal is done.
        edit.setData((Object) null);
        this.view.refresh(startSelection, true, false, false);
        Caret currentCaret = this.view.getEditCaret();
        if (currentCaret != null) {
            currentCaret.setSuspended(true);
        }
        this.view.showRange(startSelection, false);
        if (currentCaret != null) {
            currentCaret.resume();
        }
    }

    /**
     * Inserts an image at index, first removing a selected range if there is one. The parameter
     * named type is used only as the selection length, both for the editability check and for
     * removeRange.
     */
    public void insertElement(int index, int type, String url, int width,
            int height, String altText, int border,
            Hashtable attrs) {
        if (this.context.getCaretState().hasSelection()
                && !this.document.isEditable(index, index + type)) {
            return;
        }
        UndoableEdit2 edit = null;
        edit = ElementFactory.createElement(9, 1,
                this.context, index, type, null);
        this.context.getUndoManager().addEdit(edit);
        if (this.context.getCaretState().hasSelection()) {
            DocumentRange selection = this.document
                    .removeRange(index, type);
            this.caret.collapseTo(index);
            this.view.refresh(selection, true, false, false);
        }
        // align is null when attrs is null, has no align key, or maps it to an empty string;
        // otherwise its string value is passed to insertImage.
        String align = (attrs == null || attrs.get("align") == null
                || attrs.get("align").equals("") ? null
                : (String) attrs.get("align"));
        // Repaint is off from here to the end of the method.
        this.context.setRepaintEnabled(false);
        DocumentRange newSelection = this.document.insertImage(index, url, width, height,
                altText, border, align);
        ImageElement img = null;
        // When insertImage reports an ImageElement as data, its index from indexOf is stored as
        // the edit's data.
        if (newSelection.getData() != null) // img created
        {
            img = (ImageElement) newSelection.getData();
            edit.setData(new Integer(this.document.indexOf(img)));
        }
        if ((img != null) && (attrs != null)) {
            // Copies each attribute the document allows on img elements and skips empty values;
            // disallowed keys are only reported on standard output. Every value is cast to String,
            // so a non-String value throws ClassCastException.
            for (Enumeration e = attrs.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                if (this.document.getAllowedAttributes("img").contains(key)) {
                    if (((String) attrs.get(key)).length() != 0) {
                        img.setAttribute(key, (String) attrs.get(key));
                    }
                } else {
                    System.out.println(""
                            + key
                            + " attribute is not allowed for img element");
                }
            }
        }
        this.view.refresh(newSelection, true, false, false);
        Caret currentCaret = null;
        // The edit caret is suspended only when the view reports it as shown.
        if (this.view.isCaretShown()) {
            currentCaret = this.view.getEditCaret();
        }
        if (currentCaret != null) {
            currentCaret.setSuspended(true);
        }
        // The caret moves to index + 1, the position right after the inserted element.
        this.caret.moveTo(index + 1, true);
        this.view.showRange(newSelection, false);
        if (currentCaret != null) {
            currentCaret.resume();
        }
        this.context.setRepaintEnabled(true);
    }

    /**
     * Replaces the attributes of the element at startIndex and records an undo edit that holds a
     * snapshot of the previous ones. A null attrs does nothing, and the element there must be a
     * TagElement or the cast throws.
     */
    public void setElementAttributes(int startIndex, Hashtable attrs) {
        if (attrs == null) {
            return;
        }
        TagElement el = (TagElement) this.document
                .getElementAt(startIndex);
        Enumeration e = el.getAttributeNames();
        // The snapshot is taken before setAttributes runs, so the recorded edit holds the values
        // from before the change.
        Hashtable oldAttrs = new Hashtable();
        String name;
        while (e.hasMoreElements()) {
            name = (String) e.nextElement();
            oldAttrs.put(name, el.getAttribute(name));
        }
        this.context.getUndoManager().addEdit(
                ElementFactory.createElement(9, 2,
                        this.context, startIndex, 0, oldAttrs));
        DocumentRange startSelection = this.document.setAttributes(startIndex, attrs);
        Caret currentCaret = this.view.getEditCaret();
        if (currentCaret != null) {
            currentCaret.setSuspended(true);
        }
        this.view.refresh(startSelection, true, true, true);
        this.caret.update();
        if (currentCaret != null) {
            currentCaret.resume();
        }
    }

    /**
     * A full load, with headOnly and useProxySource both false.
     */
    public void loadPage(String url, String charset) throws Exception {
        this.loadPageWithFlags(url, charset, false, false);
    }

    /**
     * Loads a page in two phases with painting and repaint off. A failure in prepareLoad or
     * document.load turns both back on and rethrows a new Exception that carries only the message.
     * Failures in the later view update are printed and swallowed, and painting, repaint and an
     * edit event follow in every case.
     */
    public void loadPageWithFlags(String url, String charset, boolean headOnly,
            boolean useProxySource) throws Exception {
        this.view.setLoading(true);
        DocumentRange selection = null;
        this.view.setPaintingEnabled(false);
        Caret currentCaret = this.view.getEditCaret();
        if (currentCaret != null) {
            currentCaret.hide();
        }
        try {
            this.prepareLoad(headOnly);
            this.context.setRepaintEnabled(false);
            selection = this.document.load(url, charset,
                    useProxySource);
        } catch (Exception e) {
            this.view.setPaintingEnabled(true);
            this.context.setRepaintEnabled(true);
            throw new Exception(e.getMessage());
        }
        try {
            // With headOnly the layout refreshes are skipped, and only the background and caret
            // are updated.
            if (!headOnly) {
                this.view.refresh(selection, true, false, false);
            }
            if (currentCaret != null) {
                currentCaret.setSuspended(true);
            }
            // The view background takes the color that the loaded document reports.
            this.view.setBackground(this.document.getBackgroundColor());

            if (!headOnly) {
                this.view.refresh(selection, false, true, true);
            }
            this.caret.update();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.view.setPaintingEnabled(true);
        this.context.setRepaintEnabled(true);
        this.fireEditEvent();
    }

    /**
     * Same sequence as loadPageWithFlags, but through HtmlDocument.loadVariant. The cast sits
     * inside the first try, so a document of another type surfaces as the rethrown Exception
     * carrying the ClassCastException message.
     */
    public void loadPageVariant(String url, String charset,
            boolean headOnly, boolean useProxySource) throws Exception {
        this.view.setLoading(true);
        DocumentRange selection = null;
        this.view.setPaintingEnabled(false);
        Caret currentCaret = this.view.getEditCaret();
        if (currentCaret != null) {
            currentCaret.hide();
        }
        try {
            this.prepareLoad(headOnly);
            this.context.setRepaintEnabled(false);
            selection = ((HtmlDocument) this.document).loadVariant(url,
                    charset, useProxySource);
        } catch (Exception e) {
            this.view.setPaintingEnabled(true);
            this.context.setRepaintEnabled(true);
            throw new Exception(e.getMessage());
        }
        try {
            if (!headOnly) {
                this.view.refresh(selection, true, false, false);
            }
            if (currentCaret != null) {
                currentCaret.setSuspended(true);
            }
            this.view.setBackground(this.document.getBackgroundColor());

            if (!headOnly) {
                this.view.refresh(selection, false, true, true);
            }
            this.caret.update();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.view.setPaintingEnabled(true);
        this.context.setRepaintEnabled(true);
        this.fireEditEvent();
    }

    /**
     * Replaces the document content by parsing t: it resets the view, optionally reloads the style
     * sheet, empties and reinitialises the document, then parses with repaint off. Other failures
     * re-enable repaint and are rethrown as a plain Exception with the message. On success it
     * fires an edit event and returns the parsed range.
     */
    private DocumentRange buildDocument(String t,
            EditorContext aContext, DocumentModel avDocument)
            throws Exception {
        DocumentRange selection = null;
        try {
            this.resetView();
            // The current style sheet is cleared before hasStyleSheet is consulted.
            aContext.setStyleSheet((HtmlStyleSheet) null);
            if (aContext.hasStyleSheet())
            // Failures while reading the style sheet are only logged.
            {
                try {
                    new ContentLoader(aContext,
                            aContext.getStyleBase())
                            .load(Resources
                                    .open(aContext,
                                            aContext
                                                    .getStyleSheetLocation()),
                                    (byte) 2);
                    aContext.getStatusPanel().refresh();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // The document is reset to a one-position range at the root marked valid, and its
            // modified flag is cleared before parsing; the cast requires an HtmlDocument.
            avDocument.clear();
            avDocument.reset();
            avDocument.setRange(avDocument.getRoot(), 0, 1);
            avDocument.setValidity(0, 1, null, new ValidityState(
                    "valid", 1, true, true, true, Color.white));
            ((HtmlDocument) avDocument).modified = false;
            aContext.setRepaintEnabled(false);
            selection = avDocument.parse(t);
        } catch (Exception e) {
            aContext.setRepaintEnabled(true);
            throw new Exception(e.getMessage());
        }
        aContext.setRepaintEnabled(true);
        this.fireEditEvent();
        return selection;
    }

    /**
     * Returns i when editing may start there, normalized when length is 0, or -1 to reject it.
     */
    public int adjustIndex(int i, int length) {
        if (0 == length) // Empty selection
        {
            // A caret position is rejected outside the body range from getBodyStart() inclusive to
            // getBodyEnd() exclusive, or on a locked HTML element. With bodyStart 5 and bodyEnd
            // 50, a normalized index of 50 returns -1.
            i = this.document.normalizeIndex(i);
            Node n2 = this.document.getElementAt(i)
                    .getNode();
            if ((i < this.document.getBodyStart())
                    || (i >= this.document.getBodyEnd())
                    || ((n2 instanceof HtmlElement) && ((Element2) n2)
                            .isLocked())) {
                return -1;
            }
        } else // Extended selection
        {
            // A range is rejected only when both of its ends sit exactly on position indices and
            // the parent at its end is a locked HTML element; otherwise the unnormalized i is
            // returned.
            Node parent = this.document.getPosition(i + length)
                    .getParent();
            if ((this.document.getPosition(i).getIndex() == i)
                    && (this.document.getPosition(i + length).getIndex() == (i + length))
                    && (parent instanceof HtmlElement)
                    && (((Element2) parent).isLocked())) {
                return -1;
            }
        }
        return i;
    }

    /**
     * Inserts an HTML fragment at i, replacing a selected range of length characters, and records
     * an undo edit. The guards run in order: editability of a selection, canEdit, writability,
     * null html, and then adjustIndex, which beeps when it rejects the position.
     */
    public void pasteHtml(int i, int length, String html, boolean calledFromClipboard)
            throws Exception {
        ElementFactory.BulletStyle aHrefAttribute = null;
        if (this.context.getCaretState().hasSelection()
                && (!this.document.canInsert(i, length) || !this.document
                        .isEditable(i, i + length))) {
            return;
        }
        if (!this.canEdit(i, length)) {
            this.view.refresh((DocumentRange) null, false, true, true);
            return;
        }
        if (!this.document.isWritable()) {
            return;
        }
        if (null == html) {
            return;
        }
        int index;
        if (0 > (index = this.adjustIndex(i, length))) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }
        // The wrapped form is used only for the content check when the call comes from the
        // clipboard, and any exception from check propagates to the caller. insertHtml below
        // receives html unwrapped.
        String bodyContent = this.wrapHtml(html);
        if (calledFromClipboard) {
            try {
                this.getContentChecker().check(bodyContent,
                        this.context.getBaseUrl(),
                        this.context.getCharset(), true);
            } catch (Exception e) {
                throw e;
            }
        }
        DocumentRange selection = null;
        // insertingIntoTable holds whether the caret has a selection, and it decides which undo
        // edit is used.
        boolean insertingIntoTable = this.caret.hasSelection();
        ElementFactory.BulletStyle originalList = null;
        // With a selection, the undo edit is created before removeRange, so it is built from the
        // range as it stands before removal.
        if (insertingIntoTable && (aHrefAttribute == null)) {
            originalList = (ElementFactory.BulletStyle) ElementFactory
                    .createElement(3, 1,
                            this.context, index, length, null);
        }
        if (null != aHrefAttribute) {
            originalList = aHrefAttribute;
        }
        if (this.caret.hasSelection()) {
            selection = this.document.removeRange(index, length);
            Object o = null;
            int startIndex = 0;
            // As in deleteRange2, an Integer in the removal range's data is subtracted from index.
            if ((null != selection) && (null != (o = selection.getData()))
                    && (o instanceof Integer)) {
                startIndex = ((Integer) o).intValue();
            }
            index -= startIndex;
            this.caret.collapseTo(index);
            this.view.refresh(selection, true, false, false);
            // If removal leaves the position in an empty unlocked block, the normalized index is
            // used instead, but only when it lies inside the body.
            Node parent = this.document.getPosition(index).getParent();
            if (parent instanceof HtmlElement) {
                HtmlElement p = (HtmlElement) parent;
                if (p.isEmptyBlock() && (!p.isLocked())) {
                    int headIndex = this.document.normalizeIndex(index);
                    if ((headIndex >= this.document.getBodyStart())
                            && (headIndex < this.document.getBodyEnd())) {
                        index = headIndex;
                    }
                }
            }
        }
        try {
            UndoableEdit2 edit = null;
            // Without a selection, a separate edit carrying the html is created instead.
            if (!(insertingIntoTable || (aHrefAttribute != null))) {
                edit = ElementFactory.createElement(2, 2,
                        this.context, index, -1, html);
            }
            this.context.setRepaintEnabled(false);
            selection = this.document.insertHtml(html, index);
            // Undo recording happens only with a selection or when something was inserted. A
            // selection adds originalList together with the inserted length; otherwise the plain
            // edit is added.
            if ((null != originalList) || ((null != selection) && (0 < selection
                    .getLength()))) {
                this.context.getUndoManager().prepareEdit();
                if (null != originalList) {
                    originalList.setData((Object) null);
                } else if ((null != selection) && !insertingIntoTable
                        && (null != edit)) {
                    this.context.getUndoManager().addEdit(edit);
                    edit.setData((Object) null);
                }
                if (insertingIntoTable || (aHrefAttribute != null)) {
                    originalList
                            .setInsertedLength(new Integer(selection.getLength()));
                    this.context.getUndoManager().addEdit(originalList);
                }
            }
            this.view.refresh(selection, true, false, false);
            // Tables the context marks as changed are laid out again and refreshed over their full
            // extent, and the list is cleared afterwards.
            List vtl = this.context.getChangedTables();
            if (null != vtl) {
                for (Object aVtl : vtl) {
                    TableLayout tl = (TableLayout) aVtl;
                    tl.relayout();
                    tl.setChanged(true);
                    DocumentRange tableRange = new DocumentRange(
                            tl.getStart(), tl.getSize(),
                            tl.getEnd(),
                            DocumentRange.LAYOUT);
                    this.view.refresh(tableRange, true, false, false);
                }
                vtl.clear();
            }
            Caret currentCaret = null;
            if (this.view.isCaretShown()) {
                currentCaret = this.view.getEditCaret();
            }
            if (currentCaret != null) {
                currentCaret.setSuspended(true);
            }
            // The caret ends just after the inserted content: index 12 plus an inserted length of
            // 30 gives 42.
            this.caret.setPosition(index + selection.getLength());
            this.caret.update();
            this.view.refresh(selection, false, true, true);
            if (currentCaret != null) {
                currentCaret.resume();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (selection != null) {
                this.view.refresh(selection, true, false, false);
            }
        }
        this.context.setRepaintEnabled(true);
        // resetAfterPaste is set by pasteClipboardContent; when it is true, the view's active
        // range is cleared.
        if (this.context.resetAfterPaste) {
            this.view.setActiveRange((DocumentRange) null);
        }
    }

    /**
     * Returns html unchanged when it parses as a document with an html element. Otherwise it
     * prepends the context's doctype and a skeleton with an empty title and puts html in the body.
     * The check looks for the lowercase text <html, so <HTML input is wrapped without parsing, and
     * a parse exception counts as no document.
     */
    public String wrapHtml(String html) {
        boolean doc = false;
        String begin = ("<html>\n    <head>\n        <title></title>\n    </head>\n    <body>\n");
        String end = ("</body>\n</html>");

        if (-1 != html.indexOf("<html")) {
            Parser parser = new Parser(this.context,
                    "http://", html, 0,
                    this.document, -1);
            try {
                doc = parser.parse()
                        && parser.hasElement("html");
            } catch (Exception e) {
            }
            parser.dispose();
        }
        if (doc) {
            return html;
        } else {
            return this.context.getDocType() + begin + html + end;
        }
    }

    /**
     * Returns html unchanged only if it parses with a head element; otherwise it becomes the
     * content of head in a minimal document, so <title>x</title> gives
     * <html><head><title>x</title></head><body></body></html>.
     */
    public String ensureHead(String html) {
        boolean head = false;

        if (-1 != html.indexOf("<head")) {
            Parser parser = new Parser(this.context, "http://", html, 0, this.document,
                    -1);
            try {
                head = parser.parse()
                        && parser.hasElement("head");
            } catch (Exception e) {
            }
            parser.dispose();
            if (head) {
                return html;
            }
        }
        return "<html><head>" + html + "</head><body></body></html>";
    }

    /**
     * Returns the text between the last <body> and the first </body>, or html unchanged when
     * either tag is missing; null throws IllegalArgumentException. Only the exact tag <body>, with
     * no attributes, is found.
     */
    public String extractBody(String html) {
        if (html == null) {
            throw new IllegalArgumentException();
        }
        if (-1 != html.indexOf("<body>")) {
            String body = "";
            int begin = html.lastIndexOf("<body>");
            int end = html.indexOf("</body>");
            if ((begin == -1) || (end == -1)) {
                return html;
            }

            // Skips the six characters of <body> and then one LF or CRLF line break.
            begin += 6;
            if ('\n' == html.charAt(begin)) {
                begin++;
            } else if (('\r' == html.charAt(begin))
                    && ('\n' == html.charAt(begin + 1))) {
                begin += 2;
            }
            body = html.substring(begin, end);
            // The trimmed text is used only to detect an all-whitespace body, which becomes the
            // empty string; other bodies are returned untrimmed. For <body>\r\n<p>a</p>\n</body>
            // the result is <p>a</p> followed by a newline.
            String tmpbody = body.trim();
            if (0 == tmpbody.length()) {
                body = tmpbody;
            }

            return body;
        } else {
            return html;
        }
    }

    /**
     * Delegates with textOnly false and pasteAsUnformattedText false; plain is passed as headOnly
     * and flavourHtml as useProxySource.
     */
    public boolean pasteClipboard(int i, int length, boolean plain, boolean flavourHtml)
            throws Exception {
        return this.pasteClipboardContent(i, length, false, plain,
                flavourHtml, false);
    }

    /**
     * Reads the clipboard and pastes according to what comes back. A String goes through pasteHtml
     * or pasteText, a JwDocumentSelection through pasteHtml, and Boolean.TRUE only sets the
     * result, which is true in that case alone. endPos is used as a length, as in startPos +
     * endPos.
     */
    public boolean pasteClipboardContent(int startPos, int endPos,
            boolean textOnly, boolean headOnly, boolean useProxySource,
            boolean pasteAsUnformattedText) throws Exception {
        boolean result = false;

        if (this.context.getCaretState().hasSelection()
                && !this.document.isEditable(startPos, startPos
                        + endPos)) {
            return result;
        }
        if (!this.canEdit(startPos, endPos)) {
            this.view.refresh((DocumentRange) null, false, true, true);
            return result;
        }
        // A JwDocumentSelection is constructed whenever the static instance is null, before the
        // clipboard is read.
        if (null == JwDocumentSelection.instance) {
            new JwDocumentSelection(
                    null, null, null, null);
        }
        this.context.getEditorView().setLoading(true);
        Object content = this.context.getClipboardHandler().read(
                pasteAsUnformattedText, useProxySource);
        if (content instanceof String) {
            String htmlContent = ClipboardUtil.normalize((String) content);
            if (htmlContent != null) {
                try {
                    // headOnly jumps straight to the catch block, so only the plain-text fallback
                    // runs and no stack trace is printed.
                    if (headOnly) {
                        throw new Exception();
                    }
                    DataFlavor htmlFlavor = new DataFlavor(
                            "text/html; class=java.lang.String; charset=Unicode",
                            "text/html");
                    Clipboard clipboard = this.context.getClipboardHandler()
                            .getClipboard();
                    // HTML is pasted when the clipboard is internal or the system clipboard offers
                    // a text/html flavor; otherwise the text is pasted through filterText.
                    if (this.context.getClipboardHandler().isInternal()
                            || ((clipboard != null) && clipboard.getContents(
                                    this.context.getClipboardHandler())
                                    .isDataFlavorSupported(htmlFlavor))) {
                        this.context.resetAfterPaste = textOnly;
                        // Internal content is wrapped here, and both paste flags are set to true,
                        // overriding the textOnly value assigned above.
                        if (this.context.getClipboardHandler().isInternal()) {
                            htmlContent = this
                                    .wrapHtml(htmlContent);
                            this.context.wrappedPaste = true;
                            this.context.resetAfterPaste = true;
                        }
                        this.pasteHtml(startPos, endPos, htmlContent, true);
                    } else {
                        this.pasteText(startPos, endPos, this
                                .filterText(startPos, htmlContent));
                    }
                } catch (Exception e) {
                    if (!headOnly) {
                        e.printStackTrace();
                    }
                    // Fallback: the plain string flavor is taken from the clipboard, filtered and
                    // pasted as text, and any failure here is ignored.
                    try {
                        htmlContent = (String) this
                                .context
                                .getClipboardHandler()
                                .getClipboard()
                                .getContents(
                                        this.context.getClipboardHandler())
                                .getTransferData(
                                        DataFlavor.stringFlavor);
                        htmlContent = this.filterText(
                                startPos, htmlContent);
                        this.pasteText(startPos, endPos, htmlContent);
                    } catch (Exception ex) {
                    }
                }
            }
        } else if (content instanceof JwDocumentSelection) {
            JwDocumentSelection jwDs = (JwDocumentSelection) content;
            try {
                String s = jwDs.getHTMLContent();
                s = this.wrapHtml(s);
                this.context.resetAfterPaste = textOnly;
                this.pasteHtml(startPos, endPos, s, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ((content instanceof Boolean)
                && ((Boolean) content == Boolean.TRUE)) {
            result = true;
        }
        // Both paste flags are reset and painting is re-enabled on every path that reaches the
        // clipboard read.
        this.context.wrappedPaste = false;
        this.context.resetAfterPaste = false;
        this.view.setPaintingEnabled(true);
        return result;
    }

    /**
     * Replaces each run of CR and LF characters with one space, so a\r\n\r\nb becomes a b.
     */
    String collapseNewlines(String s) {
        return s.replaceAll("[\r\n]+", " ");
    }

    /**
     * Newlines are collapsed only when the field context has single-line fields and the field at
     * startPos is single-line; otherwise s is returned as it is.
     */
    public String filterText(int startPos, String s) {
        if (this.context.getFieldContext().hasSingleLineFields()
                && this.context.getFieldContext().isSingleLineAt(startPos)) {
            s = this.collapseNewlines(s);
        }
        return s;
    }

    /**
     * Selects the range and deletes it. When a table is selected and the given range equals the
     * caret's selection start and length, the whole table is deleted instead, or failing that the
     * current cell.
     */
    public void handleEdit(int startPos, int endPos) {
        if (null == JwDocumentSelection.instance) {
            new JwDocumentSelection(
                    null, null, null, null);
        }
        CaretState caret;
        TableLayout tl = null;
        TableLayout.Cell cl = null;
        if ((null != (caret = this.context.getCaretState()))
                && caret.isTableSelected()) {
            // endPos is compared with the selection length, so it is a length here, and
            // getTable(true) takes precedence over the cell.
            if ((startPos == caret.getSelectionStart())
                    && (endPos == caret.getSelectionLength())) {
                if (null != (tl = caret.getTable(true))) {
                    startPos = tl.getStart();
                    endPos = tl.getSize();
                } else if (null != (cl = caret.getCell())) {
                    startPos = cl.getStart();
                    endPos = cl.getSize();
                }
            }
        }
        // The widened range is selected before the deletion runs.
        this.selectRange(startPos, endPos);
        if (null != tl) {
            this.deleteTable(tl, true);
        } else if (null != cl) {
            this.deleteCell(caret.getTable(false), cl, true);
        } else {
            this.deleteRange(startPos, endPos);
        }
    } // handleEdit()

}

/* end of DocumentEditor2 */
