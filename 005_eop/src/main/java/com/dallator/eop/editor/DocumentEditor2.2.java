package com.dallator.eop.editor;

import com.dallator.eop.editor.document.DocumentModel;
import com.dallator.eop.editor.document.ElementFactory;
import com.dallator.eop.editor.document.ElementNode;
import com.dallator.eop.editor.document.HtmlDocument;
import com.dallator.eop.editor.document.Segment;
import com.dallator.eop.editor.document.Selection;
import com.dallator.eop.editor.document.TableLayout;
import com.dallator.eop.editor.document.UndoableEdit2;
import com.dallator.eop.editor.document.html.Element2;
import com.dallator.eop.editor.document.node.HtmlElement;
import com.dallator.eop.editor.document.html.Node2;
import java.awt.Point;
import java.awt.Toolkit;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Editing operations on the document: caret moves, insertions, deletions,
 * attribute changes and the replay of recorded edits.
 */
public class DocumentEditor2 {
    EditorContext context;           // Provides the document editor with some needed context.
    EditorView view;                 // Mediates between the model and view structures.
    CaretState caret;                // Keeps track of the caret as document edits are made.
    DocumentModel document;

    /**
     * Returns the caret position, moved back by one when it lies past the start
     * of its segment.
     *
     * @return caret index
     */
    private int caretIndex() {
        // A caret past its segment's start is stepped back by one, so the index names the element
        // before the caret. With a segment starting at 10, caret 14 gives 13 and caret 10 stays
        // 10.
        int dl = caret.getPosition();
        int el = document.getSegment(dl).getStart();
        int ex = dl <= el ? dl : dl - 1;
        return ex;
    }

    /**
     * Returns the HTML text of the range around the caret.
     *
     * @param mode passed on to the HTML export
     * @return HTML text
     */
    public String textAtCaret(String mode) {
        int cx = caretIndex();
        Point tRange = new Point(expandRange(cx));
        // exportContext is set only for the duration of toHtml and cleared afterwards.
        context.exportContext = document.getElementAt(cx).getParent();
        String text = document.toHtml(true, tRange, false, false, null, null, mode);
        context.exportContext = null;
        return text;
    }

    /**
     * Returns the given content wrapped in the start and end tags of the elements
     * that enclose the caret but not the whole range around it.
     *
     * @param content the text to be wrapped
     * @return the wrapped content, or null when the range is empty or may not be edited
     * */
    public String wrapInTags(String content) {
        if (null == content){
            content = "";
        }
        int entryIndex = caret.getPosition();
        int ex = entryIndex;
        // This is the same step back as caretIndex, while entryIndex keeps the position as read.
        if (ex > document.getSegment(ex).getStart()) {
            ex--;
        }
        Point tRange = new Point(expandRange(ex));
        // The text range is indexed by x with length y; y of -1 means there is no range.
        if (-1 == tRange.y){
            return null;
        }
        // Abort the transaction if editing is not valid or permitted.
        if (!canEdit(tRange.x, tRange.y)){
            // The caret is set back to the position read on entry and the view refreshed before
            // returning null.
            caret.setPosition(entryIndex);
            view.update(null, false, true, true);
            return null;
        }
        // Find common ancestors.
        Element2 sea = (Element2) document.getRootNode().getFirstChild();
        Element2 ena = (Element2) document.getElementAt(tRange.x + tRange.y).getParent();
        if (tRange.x > 0){
            sea = (Element2) document.getElementAt(tRange.x - 1).getParent();
        }
        StringBuffer pre = new StringBuffer();
        StringBuffer post = new StringBuffer();
        // Build collection of ancestors.
        Vector parents = new Vector();
        // Walks outward from the element at ex and collects each ancestor. It stops at the first
        // one that both sea and ena contain, or at an HtmlElement that either of them contains.
        // parents therefore holds the innermost element first.
        for (Element2 currentElement = (Element2) document.getElementAt(ex).getParent();
                (!(currentElement instanceof HtmlElement) || (!sea.contains(currentElement) && !ena.contains(currentElement))) &&
                (!sea.contains(currentElement) || !ena.contains(currentElement));
                currentElement = (Element2) currentElement.getParent()) {
            parents.addElement(currentElement);
        }
        int i;
        // Opening tags go outermost first and closing tags innermost first, so the nesting
        // balances. For parents [em, p] the result is "<p ...><em ...>" + content + "</em></p>".
        for (i = parents.size() - 1; i >= 0; i--){
            String sc = ((Element2)parents.elementAt(i)).getAttributes().toString();
            pre.append("<" + ((Element2)parents.elementAt(i)).getTagName() + " " + sc + ">");
        }
        for (i = 0; i < parents.size(); i++){
            post.append("</" + ((Element2)parents.elementAt(i)).getTagName() + ">");
        }
        return pre.toString() + content + post.toString();
    }

    /**
     * Replaces the range around the caret with the given HTML content, or deletes
     * the range when the content is empty.
     *
     * @param content content to be added as HTML text
     * @throws Exception when inserting the content failed
     * */
    public void insertText(String content) throws Exception {
        // Keep the current caret position so it can be restored if this call fails.
        int entryCaretIndex = caret.getPosition();
        // caretIndex may step back by one from entryCaretIndex. The entry value is kept so it can
        // be restored.
        int dl = caretIndex();
        // The text range is indexed by x with length y.
        Point tRange = new Point(expandRange(dl));
        // Select the range if it is not empty.
        if (0 != tRange.y){
            caret.setSelectionStart(tRange.x);
            caret.setSelectionEnd(tRange.x + tRange.y);
        }
        // content must not be null. An empty string deletes the range instead of replacing it.
        if (0 == content.length()){
            deleteRange(tRange.x, tRange.y);
        }
        else{
            try {
                replaceWithHtml(tRange.x, tRange.y, content, true);
            }
            catch (Exception e) {
                // On failure the caret returns to its entry position and the view caret, if any,
                // is resumed before the exception is rethrown.
                caret.moveTo(entryCaretIndex, true);
                Caret viewCaret = null;
                if (view.hasCaret()) {
                    viewCaret = view.getCaret();
                }
                if (viewCaret != null) {
                    viewCaret.resume();
                }
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Moves the caret to the start or the end of the document.
     *
     * @param toEnd true for the end, false for the start
     */
    public void moveToEnd(boolean toEnd) {
        // The end is getLength() - 1, the last index.
        setCaretIndex(toEnd ? getLength() - 1 : 0);
    }

    /**
     * Sets a new position for the caret, if the view is editable.
     *
     * @param dl index of the new caret position
     */
    public void setCaretIndex(int dl) {
        // On a non-editable view caret moves are ignored.
        if (!view.isEditable()){
            return;
        }
        moveToIndex(dl);
        caret.refresh(true);
    }

    /**
     * Moves the caret forward to the next named anchor.
     *
     * @param wrap continue from the other end of the document when the end is reached
     *
     * @return if a named anchor was found
     * */
    public boolean seekNextElement(boolean wrap){
        return seekElement(wrap, false);
    }

    /**
     * Moves the caret to the next or previous named anchor.
     *
     * @param wrap continue from the other end of the document when the end is reached
     * @param backward search backward instead of forward
     *
     * @return if a named anchor was found
     * */
    public boolean seekElement(boolean wrap, boolean backward){
        if (!view.isEditable()){
            return false;
        }
        int r = getSelectionModel().getIndex();
        int p = r;
        // Backward scanning starts one element before the selection index. Wrapping is only
        // allowed when the scan does not already start at the end it would wrap from: backward not
        // from the last element, forward not from 0.
        if (backward) {
            p -= 1;
            wrap = wrap & r < document.getElementCount() - 1;
        }
        else{
            wrap = wrap & 0 < r;
        }
        int i = p;
        Node2 n0 = null;
        Node2 a0A = null;
        boolean n0A = false;
        boolean par = false;
        do {
            if (backward) {
                // The bounds sit one short of the ends because i is stepped before element i is
                // read. Backward stops at 0, forward at the last index.
                if (0 >= i) {
                    if (wrap) {
                        wrap = false;
                        i = document.getElementCount() - 1;
                        // n0 is cleared so the anchor state is recomputed at the wrapped index.
                        // The jump across the document is then not taken as leaving or entering an
                        // anchor.
                        n0 = null;
                    }
                    else{
                        break;
                    }
                }
            }
            else if (document.getElementCount() - 1 <= i){
                if (wrap) {
                    wrap = false;
                    i = 0;
                    n0 = null;
                }
                else {
                    break;
                }
            }
            // n0 and a0A describe the element last visited. They are filled on the first pass and
            // again after a wrap.
            if (null == n0) {
                n0 = document.getElementAt(i).getParent();
                a0A = findAnchorAncestor(n0);
                n0A = (null != a0A);
            }
            i = backward ? i - 1 : i + 1;
            Node2 n1 = document.getElementAt(i).getParent();
            // Anchor state is only compared when the parent node changes, so a run of elements
            // under one parent costs one lookup.
            if (n0 != n1) {
                n0 = n1;
                n1 = findAnchorAncestor(n1);
                // Backward, a match is a step from an element outside any named anchor onto one
                // inside a named anchor, which is that anchor's last element.
                if (backward) {
                    if (!n0A && a0A != n1 && (null == a0A || n1.isDescendantOf(a0A))) {
                        par = true;
                        break;
                    }
                }
                else {
                    // Forward, a match is a step out of a named anchor onto an element outside it
                    // or inside an anchor that encloses it.
                    if (n0A && a0A != n1 && (null == n1 || a0A.isDescendantOf(n1))) {
                        par = true;
                        break;
                    }
                }
                a0A = n1;
                n0A = (null != n1);
            }
        } while (i != p);
        if (par) {
            if (backward) {
                // A backward match sits on the anchor's last element. One step forward puts the
                // caret just after the anchor, where forward matches also land.
                i++;
            }
            setCaretIndex(i);
        }
        return par;
    }

    /**
     * Checks whether the element is an anchor a with a non-empty name or id value.
     *
     * @param e element to be checked as named anchor a
     * @return if the element describes a named anchor a
     * */
    private static boolean isNamedAnchor(Element2 e){
        if (e.getTagName().equals("a")){
            // The loop runs from the end of v, so name is tested before id. An attribute with an
            // empty value does not count.
            String[] v = new String[]{ "id", "name" };
            for (int i = v.length - 1; i >= 0; i--){
                if (e.getAttributes().has(v[i])){
                    String n = e.getAttributes().get(v[i]);
                    if (null != n && 0 < n.length()){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Finds the nearest named anchor a among the node and its ascendants below the root.
     *
     * @param n node that may be nested in an anchor a ascendant
     *
     * @return anchor a ascendant node; otherwise null
     * */
    private Node2 findAnchorAncestor(Node2 n){
        Element2 r = getRootElement();
        boolean c = false;
        // Every node on the walk below the root is cast to Element2. Reaching the root returns
        // null, and so does running out of parents.
        while (null != n && !(c = (r == n)) && !isNamedAnchor((Element2) n)){
            n = n.getParent();
        }
        if (c){
            return null;
        }
        return n;
    }

    /**
     * Inserts an element into the document model.
     *
     * @param tex start position
     * @param ken range size
     * @param attributes attributes
     */
    public void insertElementWithAttributes(int tex, int ken, Hashtable attributes) {

        // Insert the element.
        Selection s = document.insertElement(tex, ken, attributes);

        // Render the formatting changes.
        view.update(s, true, false, false);
        Caret viewCaret = view.getCaret();
        if (viewCaret != null) {
            viewCaret.suspend(true);
        }
        // The caret lands at tex plus the offset the insertion reports.
        caret.moveTo(tex + s.getCaretOffset(), true);
        view.update(s, false, true, true);
        if (viewCaret != null) {
            viewCaret.resume();
        }
    }

    /**
     * Applies attributes to a range within the document model.
     *
     * @param tex start position
     * @param ken range size
     * @param attributes attributes
     */
    public void applyRangeAttributes(int tex, int ken, Hashtable attributes) {

        // Updating is off while the attributes go in, and is turned back on at the end on both
        // branches.
        context.setUpdating(false);

        // Apply the attributes.
        Selection s[] = document.applyAttributes(tex, ken, attributes);
        // A null result skips rendering, and only the caret view is refreshed.
        if (s != null) {
            view.update(s[0], true, false, false);
            if (s.length == 2) {
                view.update(s[1], true, false, false);
            }
            Caret viewCaret = view.getCaret();
            if (viewCaret != null) {
                viewCaret.suspend(true);
            }
            caret.moveTo(tex + s[s.length - 1].getCaretOffset(), true);
            view.update(s[s.length - 1], false, true, true);
            if (viewCaret != null) {
                viewCaret.resume();
            }
        }
        else {
            view.update(null, false, true, true);
        }

        context.setUpdating(true);
    }

    /**
     * Asks the context whether editing is in progress.
     *
     * @return editing in progress
     */
    public boolean isEditing() {
        return context.isEditing();
    }

    /**
     * Returns the text of the document as provided by the context.
     *
     * @return document text
     */
    public String getDocumentText2() {
        return context.getText();
    }

    /**
     * Sets the text of the document through the context.
     *
     * @param content content
     */
    public void setDocumentText(String content) {
        context.setText(content);
    }

    /**
     * Inserts text at a position inside an existing paragraph.
     *
     * @param tex start position
     * @param ken text to be inserted
     */
    public void insertAt(int tex, String ken) {
        insertTextAt(tex, ken, true);
    }

    /**
     * Inserts text at a position.
     *
     * @param tex start position
     * @param ken text to be inserted
     * @param f check that the position lies in an editable paragraph
     */
    public void insertTextAt(int tex, String ken, boolean f) {

        // Check for no action.
        if (ken != null && 0 != ken.length()) {

            // Check that we are inserting into an existing paragraph.
            if (f) {
                // The index is normalized and checked only when f is set. With f false the text
                // goes in at tex as given.
                tex = document.normalizeIndex(tex);
                Node2 eno = document.getElementAt(tex).getParent();
                // Positions before the body, at or past the element count, or inside a read-only
                // HtmlElement are refused with a beep.
                if (tex < document.getBodyStart() || tex >= document.getElementCount() ||
                        (eno instanceof HtmlElement && ((Element2)eno).isReadOnly())) {
                    Toolkit.getDefaultToolkit().beep();
                    return;
                }
            }

            // Insert the new text.
            Selection s = document.insertCharacters(tex, ken);

            // Render the formatting changes.
            view.update(s, true, false, false);
            Caret viewCaret = view.getCaret();
            if (viewCaret != null) {
                viewCaret.suspend(true);
            }
            if (s != null) {
                // The caret advances by the inserted length from its own position, not from tex,
                // and only when the document returned a selection.
                caret.moveTo(caret.getPosition() + ken.length(), true);
            }
            view.update(s, false, true, true);
            if (viewCaret != null) {
                viewCaret.resume();
            }
        }
    }

    /**
     * Inserts a text with the attribute <em>strAttr</em>:<em>strAttrValue</em>.
     *
     * @param dx dx position
     * @param strText text
     * @param strAttr attribute
     * @param strAttrValue attribute value
     */
    public void insertTextWithAttrs(int dx, String strText, String strAttr, String strAttrValue){

        // Setup and add undo ops.
        if (strText != null) {
            UndoableEdit2 eos = ElementFactory.createElement(2, 2, context, dx, strText.length(), strText);
            context.getUndoManager().addEdit(eos);

            // Insert the new text.
            Selection s = document.insertAttributedText(strText, strAttr, strAttrValue, dx);
            eos.setData((Object) null);

            // Render the formatting changes.
            view.update(s, true, false, false);
            Caret viewCaret = view.getCaret();
            if (viewCaret != null) {
                viewCaret.suspend(true);
            }
            caret.moveTo(dx + strText.length(), true);
            view.update(s, false, true, true);
            if (viewCaret != null) {
                viewCaret.resume();
            }
        }
    }

    /**
     * Removes a range and records the removal.
     *
     * @param tex index of the first deletion character
     * @param ken range length
     * @return range start
     */
    public int deleteRange(int tex, int ken) {
        return removeRange(tex, ken, true);
    }

    /**
     * Removes a range.
     *
     * @param tex index of the first selected character
     * @param ken range length
     * @param s record edits
     * @return range start
     */
    private int removeRange(int tex, int ken, boolean s) {

        // Check that the range may be removed.
        if (context.getCaretState().hasSelection()) {
            // The canRemove check only runs while a selection exists. Without one the range goes
            // straight to tryMove.
            if (!document.canRemove(tex, tex + ken)) {
                return tex;
            }
        }

        // Move to a valid location.
        if (!tryMove(tex, ken, true)) {
            // When tryMove fails, nothing is removed or recorded and tex comes back unchanged.
            return tex;
        }

        // Record the change.
        Object x = null;
        ElementFactory.BlockquoteElement op = null;
        if (s) {
            // The undo edit is registered before the document changes, and its data is cleared
            // once the removal is done.
            op = (ElementFactory.BlockquoteElement) ElementFactory.createElement(4, 2, context, tex, ken, null);
            context.getUndoManager().addEdit(op);
        }

        // Remove the range.
        Selection sl = document.remove(tex, ken, false);
        // t is the shift reported by document.remove, and the method returns tex - t. For example,
        // tex 20 with a result of 3 gives 17. A missing or non-Integer result counts as 0.
        int t = 0;
        if (null != sl && null != (x = sl.getResult()) && x instanceof Integer){
            t = ((Integer)x).intValue();
        }
        if (context.getCaretState().hasSelection()) {
            context.getCaretState().collapseTo(tex - t);
        }
        if (null != op){
            op.setData((Object) null);
        }

        // Render the changes.
        context.getView().update(sl, true, false, false);
        Caret viewCaret = view.getCaret();
        if (viewCaret != null) {
            viewCaret.suspend(true);
        }
        view.update(sl, false, true, true);
        if (sl != null && sl.getSegments().length > 1) {

            // Repaint the first segment on its own when the change has several segments.
            Segment ph[] = new Segment[]{ sl.getSegments()[0] };
            Selection s1 = new Selection(ph[0].getStart(), ph[0].getEnd() - ph[0].getStart(), ph, Selection.ITEM);
            context.getView().update(s1, true, false, false);
            context.getView().update(s1, false, true, true);
        }
        context.getCaretState().fireChanged();
        ((DocumentEditor)context.getView()).requestFocus();

        return tex - t;
    }

    /**
     * Removes a table element from the document.
     *
     * @param el element item to be deleted
     * @param s  record edits
     * @return new caret index, or -1 when the removal failed
     */
    private int removeElement(TableLayout el, boolean s) {

        // Move to a valid location.
        int tex = el.getStartIndex();
        int ken = el.getSpanSize();
        // If tryMove fails, the start index is returned, not -1.
        if (!tryMove(tex, ken, true)) {
            return tex;
        }

        // Record the change.
        Object x = null;
        ElementFactory.BlockquoteElement op = null;
        if (s) {
            // Unlike removeRange, the edit joins the edit list only after removeTable succeeds. On
            // an exception -1 is returned and nothing is recorded.
            op = (ElementFactory.BlockquoteElement)ElementFactory.createElement(4, 2, context, tex, ken, null);
        }

        // Remove the element(s).
        Selection sl = null;
        try {
            sl = document.removeTable(el);
        }
        catch (Exception x2) {
            System.out.println(x2);
            return -1;
        }
        if (null != op){
            op.setData((Object) null);
            context.getUndoManager().getEditList().addEdit(op);
        }
        int t = 0;
        if (null != sl && null != (x = sl.getResult()) && x instanceof Integer){
            t = ((Integer)x).intValue();
        }
        if (context.getCaretState().hasSelection()) {
            context.getCaretState().collapseTo(tex - t);
        }

        // Render the removal.
        context.getView().update(sl, true, false, false);
        Caret viewCaret = view.getCaret();
        if (viewCaret != null) {
            viewCaret.suspend(true);
        }
        view.update(sl, false, true, true);
        if (sl != null && sl.getSegments().length > 1) {

            // Repaint the first segment on its own when the change has several segments.
            Segment ph[] = new Segment[]{sl.getSegments()[0]};
            Selection s1 = new Selection(ph[0].getStart(), ph[0].getEnd() - ph[0].getStart(), ph, Selection.ITEM);
            context.getView().update(s1, true, false, false);
            context.getView().update(s1, false, true, true);
        }
        context.getCaretState().fireChanged();
        ((DocumentEditor)context.getView()).requestFocus();

        return tex - t;
    }

    /**
     * Removes a table cell from the document.
     *
     * @param el element
     * @param range cell item to be deleted
     * @param s  record edits
     * @return new caret index, or -1 when the removal failed
     */
    private int removeElementRange(TableLayout el, TableLayout.Cell range, boolean s) {

        // Move to a valid location.
        int tex = range.getCellStart();
        if (!tryMove(tex, range.getCellLength(), true)) {
            return tex;
        }

        // Record the change.
        Object x = null;
        ElementFactory.BlockquoteElement op = null;
        if (s) {
            // The recorded edit spans the whole table given by el, not just the removed cell.
            op = (ElementFactory.BlockquoteElement)ElementFactory.createElement(4, 2, context, el.getStartIndex(), el.getSpanSize(), null);
        }

        // Remove the element(s).
        Selection sl = null;
        try {
            sl = document.removeCell(el, range);
        }
        catch (Exception x2) {
            System.out.println(x2);
            return -1;
        }
        if (null != op){
            op.setData((Object) null);
            context.getUndoManager().getEditList().addEdit(op);
        }
        int t = 0;
        if (null != sl && null != (x = sl.getResult()) && x instanceof Integer){
            t = ((Integer)x).intValue();
        }
        if (context.getCaretState().hasSelection()) {
            context.getCaretState().collapseTo(tex - t);
        }

        // Render the removal.
        context.getView().update(sl, true, false, false);
        Caret viewCaret = view.getCaret();
        if (viewCaret != null) {
            viewCaret.suspend(true);
        }
        view.update(sl, false, true, true);
        if (sl != null && sl.getSegments().length > 1) {

            // Repaint the first segment on its own when the change has several segments.
            Segment ph[] = new Segment[]{sl.getSegments()[0]};
            Selection s1 = new Selection(ph[0].getStart(), ph[0].getEnd() - ph[0].getStart(), ph, Selection.ITEM);
            context.getView().update(s1, true, false, false);
            context.getView().update(s1, false, true, true);
        }
        context.getCaretState().fireChanged();
        ((DocumentEditor)context.getView()).requestFocus();

        return tex - t;
    }

    /**
     * Inserts content at one position and then removes the given range,
     * as one grouped edit.
     *
     * @param tex start of the range to remove
     * @param ken length of the range to remove
     * @param insertIndex position of the insertion
     * @param content the new content
     * @param removeHTML inserts the content as plain text when set, else as HTML
     */
    public void pasteHtml(int tex, int ken, int insertIndex, String content, boolean removeHTML) throws Exception {

        // Move the caret.
        if (context.getCaretState().hasSelection()) {
            context.getCaretState().collapseTo(tex);
        }

        // Group the following edits.
        context.getUndoManager().setGrouping(true);
        // nd is the element count before the insertion, so the growth can be measured afterwards.
        int nd = document.getElementCount();
        try {
            if (removeHTML) insertAt(insertIndex, content);
            else replaceWithHtml(insertIndex, 0, content, true);
        }
        catch (Exception e) {
            context.getUndoManager().setGrouping(false);
            throw e;
        }

        // Shift the start index by the growth of the document.
        if (tex > insertIndex) {
            // Only a range after the insertion point moves. Inserting 12 elements at 5 turns tex
            // 30 into 42 and leaves tex 2 as it is.
            tex += document.getElementCount() - nd;
        }

        // Wait while the context is busy.
        while (context.isBusy()) {
            try {
                // The context is polled every 50 ms. An interrupt is printed and polling
                // continues.
                Thread.sleep(50);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Delete the old text.
        removeRange(tex, ken, true);
        // Grouping ends only after the removal, so the insertion and the removal fall in one
        // group.
        context.getUndoManager().setGrouping(false);
    }

    /**
     * Replaces a range with new text.
     *
     * @param tex start of the range
     * @param ken length of the range
     * @param content new content
     */
    public void replaceRange(int tex, int ken, String content) {

        // Preserve caret info.
        int nd = tex;

        // Setup and add undo ops.
        UndoableEdit2 eos;
        // A non-empty range is recorded as a replacement. An empty one is recorded as an insertion
        // of content.length() characters.
        if (ken > 0) {
            eos = ElementFactory.createElement(3, 1, context, tex, ken, content);
        }
        else {
            eos = ElementFactory.createElement(2, 2, context, tex, content == null ? 0 : content.length(), content);
        }
        // removeRange is called with recording off, so this single edit covers both the removal
        // and the insertion.
        context.getUndoManager().addEdit(eos);

        // Remove the old text.
        tex = removeRange(tex, ken, false);

        // Insert the new text.
        if (content != null && 0 != content.length()) {

            // Insert the new text.
            Selection s = document.insertString(tex, content, null, false);
            if (null != eos) eos.setData((Object) null);

            // Render the formatting changes.
            view.update(s, true, false, false);

            // Mark the character insertions.
            for (int i = nd; i < nd + content.length() - 1; i++) {
                // Marking starts at nd, the start as passed in, even when removeRange has shifted
                // tex.
                document.getElementAt(i).setState(1);
            }
            Caret viewCaret = view.getCaret();
            if (viewCaret != null) {
                viewCaret.suspend(true);
            }
            if (s != null) {
                caret.moveTo(caret.getPosition() + content.length(), true);
            }
            view.update(s, false, true, true);
            if (viewCaret != null) {
                viewCaret.resume();
            }
        }
    }

    /**
     * Overwrites a range of editor content.
     *
     * @param tex start of the editing range
     * @param ken length of the editing range
     * @param content the new content
     */
    public void overwriteText(int tex, int ken, String content) {

        // Preserve caret info.
        int nd = tex;

        // Setup ops.
        context.getUndoManager().addEdit(ElementFactory.createElement(3, 0, context, tex, ken, content));

        // Check the length of new content.
        Selection s = null;
        // off is the overlap of old and new text. With ken 3, "abcde" overwrites 3 characters and
        // inserts 2, while "a" overwrites 1 and removes 2.
        int off = content.length() > ken ? ken : content.length();

        // Move the caret.
        if (context.getCaretState().hasSelection()) {
            context.getCaretState().collapseTo(tex);
        }

        // Replace the characters that overlap the old content.
        for (int i = 0; i < off; i++) {
            s = document.replaceChar(tex + i, content.charAt(i), false);

            // Render the formatting change.
            view.update(s, true, false, false);
        }

        // Add additional content.
        if (content.length() > ken) {
            for (int i = ken; i < content.length(); i++) {
                Segment seg = document.getSegment(tex + i);
                // Each extra character takes the segment found at its own index.
                s = document.insertChar(tex + i, content.charAt(i), seg);

                // Render the formatting change.
                view.update(s, true, false, false);
            }
        }

        // Remove the remaining old text.
        if (content.length() < ken) {
            // removeRange runs with recording off, so the replacement edit added above covers it.
            // Its result becomes the caret position.
            tex = removeRange(tex + content.length(), ken - content.length(), false);
        }

        // Render the formatting changes.
        Caret viewCaret = view.getCaret();
        if (viewCaret != null) {
            viewCaret.suspend(true);
        }
        view.update(s, false, true, true);

        // Mark the character insertions.
        for (int i = nd; i < nd + content.length() - 1; i++) {
            document.getElementAt(i).setState(1);
        }
        // The caret ends at the start of the range, or at the value removeRange returned when old
        // text was removed.
        context.getCaretState().setPosition(tex);
        if (viewCaret != null) {
            viewCaret.resume();
        }
        context.getCaretState().fireChanged();
    }

    /**
     * Replaces a range with text carrying the given attribute.
     *
     * @param tex start position to be replaced
     * @param ken range size
     * @param strText new text
     * @param strAttr attribute
     * @param strAttrValue attribute value
     */
    public void replaceRangeWithAttrs(int tex, int ken, String strText, String strAttr, String strAttrValue) {

        // Record the edit.
        context.getUndoManager().addEdit(ElementFactory.createElement(3, 0, context, tex, ken, strText));

        // Insert the new text.
        Selection s = document.replaceAttributedText(tex, ken, strText, strAttr, strAttrValue);

        // Render the formatting changes.
        if (context.getCaretState().hasSelection()) {
            context.getCaretState().collapseTo(tex);
        }
        context.getView().update(s, true, false, false);

        // Mark the character insertions.
        for (int i = tex; i < tex + strText.length() - 1; i++) {
            document.getElementAt(i).setState(1);
        }
        Caret viewCaret = view.getCaret();
        if (viewCaret != null) {
            viewCaret.suspend(true);
        }
        view.update(s, false, true, true);
        // The caret is placed at the start of the replaced range, not after the new text.
        context.getCaretState().setPosition(tex);
        if (viewCaret != null) {
            viewCaret.resume();
        }
        context.getCaretState().fireChanged();
    }

    /**
     * Replaces the text between two indexes when they cover exactly one element,
     * keeping the values held by the element at the end index.
     *
     * @param exBegin start index
     * @param exEnd end index
     * @param strTagName new text
     */
    public void changeElementTag(int exBegin, int exEnd, String strTagName) {

        // Get end element.
        ElementNode elNode = (ElementNode)document.getElementAt(exEnd);

        // Only act when the bounds match those of one element.
        if (document.getElementAt(exBegin).getParent() == document.getElementAt(exEnd).getParent()
                && (exEnd == document.getEndIndex() || exEnd < document.getEndIndex()
                && document.getElementAt(exEnd + 1) != null
                && document.getElementAt(exEnd + 1).getParent() != document.getElementAt(exEnd).getParent())
                && (exBegin == 0 || exBegin > 0 && document.getElementAt(exBegin - 1) != null
                && document.getElementAt(exBegin - 1).getParent() != document.getElementAt(exBegin).getParent())) {
            // This is reached only when exBegin and exEnd share a parent. exEnd must be the
            // document end or followed by an element with another parent, and exBegin must be 0 or
            // preceded by one. The span is then exactly one element's.
            String strTagEnd = elNode.getTagEnd();
            String strTagStart = elNode.getTagStart();

            // Execute tag change.
            context.getEditor().replaceRangeWithAttrs(exBegin, exEnd - exBegin, strTagName, strTagEnd, strTagStart);
        }
    }

    /**
     * Applies style attributes at a position.
     *
     * @param pageId     position
     * @param styleDefs  style attributes
     */
    public void applyAttributesOrClear(int pageId, Hashtable styleDefs){
        Selection s = document.applyStyle(pageId, styleDefs);
        if (s != null) {
            refreshView(s, -1, null);
        }
        else {
            // When applyStyle gives no selection, the caret view is refreshed only if the element
            // at pageId has no tag end.
            ElementNode pos = (ElementNode)document.getElementAt(pageId);
            if (pos.getTagEnd() == null) {
                context.getView().update(null, false, true, true);
            }
        }
    }

    /**
     * Applies style attributes at a position.
     *
     * @param pageId  position
     * @param styleDefs style attributes
     */
    public void applyAttributesAt(int pageId, Hashtable styleDefs){

        Selection s = document.applyInlineStyle(pageId, styleDefs);
        if (s != null) {
            refreshView(s, -1, null);
        }
    }

    /**
     * Returns the page model of the document.
     *
     * @return page model
     */
    public HtmlDocument.PageHelper getFormatModel() {
        return this.document.getPageModel();
    }

    /**
     * Replays the recorded edits, from the first to the last, and renders them.
     *
     * @param replay let the last replayed edit update the view fully
     */
    private void replayEdits(boolean replay) {
        CaretState cs = context.getCaretState();
        if (context.getUndoManager().hasEdits()) {

            // Updating is off for the whole replay and restored after the last edit. This happens
            // only when edits exist.
            context.setUpdating(false);

            // Move the caret.
            if (cs.hasSelection()) {
                // The selection is set again with false and collapsed to its start before the
                // replay.
                cs.select(cs.getSelectionStart(), cs.getSelectionEnd(), false);
                cs.collapseTo(cs.getSelectionStart());
            }

            // Cycle to first undoable op.
            UndoableEdit2 op = context.getUndoManager().getCurrentEdit();
            UndoableEdit2 handheld = null;
            // Walks back to the oldest edit, then replays forward through getNext.
            while (null != op) {
                handheld = op;
                op = op.getPrevious();
            }
            op = handheld;
            while (null != op) {
                handheld = op.getNext();
                // eh is true only for the last edit, and only when replay is set.
                boolean eh = replay && (null == handheld);

                // Render the change.
                Selection s = op.getSelection();
                if (s != null) {
                    context.getView().update(s, true, false, false);

                    // Move the caret.
                    if (op instanceof ElementFactory.BlockquoteElement && op.getType() == 1) {
                        // A BlockquoteElement of type 1 puts the caret one past its offset.
                        cs.setPosition(op.getOffset() + 1);
                    }
                    else {
                        cs.setPosition(op.getOffset());
                    }

                    Caret viewCaret = view.getCaret();
                    if (viewCaret != null) {
                        viewCaret.suspend(true);
                    }
                    context.getView().update(s, false, true, eh);
                    if (viewCaret != null) {
                        viewCaret.resume();
                    }
                    cs.fireChanged();
                }
                else {

                    // Index of the last affected element.
                    int dl = op.getOffset() + op.getLength();
                    // dl is clamped to the last index. Offset 95 with length 10 and end index 100
                    // gives 99.
                    if (dl >= document.getEndIndex()) {
                        dl = document.getEndIndex() - 1;
                    }

                    // Move the caret.
                    if (op instanceof ElementFactory.BlockquoteElement && op.getType() == 1) {
                        // A BlockquoteElement of type 1 puts the caret one before dl.
                        cs.setPosition(dl - 1);
                    }
                    else {
                        cs.setPosition(dl);
                    }
                    Caret viewCaret = view.getCaret();
                    if (viewCaret != null) {
                        viewCaret.suspend(true);
                    }
                    context.getView().update(s, false, true, eh);
                    if (viewCaret != null) {
                        viewCaret.resume();
                    }
                    cs.fireChanged();
                    // Without a selection, a further full update follows the caret update.
                    context.getView().update(null, false, true, true);
                }
                op = handheld;
            }

            context.setUpdating(true);
        }
    }
}
