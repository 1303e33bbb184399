/*
 * Keeps an HTML document as two parallel structures: a CharBuffer of Token objects, one per
 * document position, and a ParagraphManager of Segments, each tied to a DOM element taken from the
 * DomDocument held in caret. Every insertion path ends in insertTokens. insertCharacter filters
 * and routes typed keys, picks a DOM parent and calls insertCharsInParagraph; the string paths
 * (insertText, insertTextWithUndo, insertPlainText, insertStringInParagraph) reach the same
 * method. insertTokens places each token, then extends or splits paragraphs and creates new p
 * elements, and returns a Selection for the renderer. The dirty flag lets a caller that has
 * already run prepareEdit skip it in the nested calls. exitBlockAt and outdentListItem move the
 * caret's paragraph out of a nested table or out of a list.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.html.Element2;
import com.dallator.eop.editor.document.dom.HtmlElement;
import com.dallator.eop.editor.document.dom.Node2;
import com.dallator.eop.editor.util.ElementList;
import java.awt.Point;
import java.util.Stack;
import java.util.Vector;

public class HtmlDocument implements DocumentModel {

    /**
     * Set to true when a return outdents a single list item and when a split happens at document
     * position 0; this code never sets it back to false.
     */
    public boolean modified = false;

    /**
     * When set, insertions skip the prepareEdit() check.
     */
    protected boolean dirty = false;

    protected com.dallator.eop.editor.EditorContext editor;

    public static final int DEFAULT_MODE = 0;

    /**
     * Supplies the body element, and the tag and name indexes passed to bind() on every element
     * this class creates.
     */
    protected com.dallator.eop.editor.document.dom.DomDocument caret;

    /**
     *  Character array buffer
     */
    protected CharBuffer characters;

    /**
     *  Paragraph manager
     */
    protected ParagraphManager elements;

    protected Segment currentElement;

    public static Integer COLOR_SELECT = new Integer(0);

    public static Integer FONT_FACE_KEY = new Integer(2);

    public static Integer FIVE_VALUE = new Integer(5);

    public static Integer FONT_SUPERSCRIPT = new Integer(7);

    public static Integer EIGHT_VALUE = new Integer(8);

    /**
     * When true, outdentListItem hands the work to wrapInParagraph; the hand-written DOM surgery
     * in that method runs only when this is false.
     */
    boolean useNativeListEditing = true;

    public Vector spans = null;

    private ChangeTracker context;

    protected String currentUrl;


    /**
     * Decides, in restricted mode, whether a typed character is dropped: true means ignore. It
     * checks the token at dot and, when dot is not at its paragraph start, the token just before
     * it. List-related tags inside a list are accepted before any block check runs.
     */
    boolean shouldIgnoreInput(Token ch, int dot, char newChar) {
        Element2 body = (Element2) caret.getBody();
        // A newline is refused outright at a position the lock manager reports as locked, before
        // any token inspection.
        if (newChar == '\n' && editor.getLockManager().isLocked(dot)) {
            return true;
        }
        TagToken thisTk = ch instanceof TagToken ? (TagToken) ch : null;
        TagToken parentTk = null;
        Element2 yetAnother = (Element2) ch.getParent();
        Element2 prev = null;
        // away from the paragraph start the previous token is examined as well
        if (dot != segmentAt(dot).getStart()) {
            // dot is past the paragraph start here, so dot - 1 lies inside the same paragraph;
            // parentTk stays null when that token is not a tag.
            Token prevTk = charAt(dot - 1);
            parentTk = (prevTk instanceof TagToken ? (TagToken) prevTk : null);
            prev = parentTk != null ? (Element2) prevTk.getParent() : null;
        }
        // Case one: the caret sits on a start tag.
        if (thisTk != null && thisTk.isStartTag()) {
            // When the grandparent of the tag's element has a non-null ancestorUnder(body), input
            // is accepted at once and the block and list checks below are skipped.
            boolean isListItem = (null != ((Element2) yetAnother.parentNode()).ancestorUnder(body));
            if (isListItem) {
                return false;
            }

            // Typing on the start of any other block tag is refused.
            if (thisTk.isBlockTag()) {
                return true;
            }
            // A newline on a list item tag is refused; any character on a list tag that is not an
            // item tag is refused.
            if (newChar == '\n' && thisTk instanceof ListToken && ((ListToken) thisTk).isItemTag()) {
                return true;
            } else {
                if (thisTk instanceof ListToken && !((ListToken) thisTk).isItemTag()) {
                    return true;
                }
            }

        } else if (parentTk != null && !parentTk.isStartTag()) {
            // Case two: the previous token is an end tag. prev is non-null here because parentTk
            // is non-null. The same list rules as case one apply.
            boolean isListItem = (null != ((Element2) prev.parentNode()).ancestorUnder(body));
            if (isListItem) {
                return false;
            }
            if (newChar == '\n' && parentTk instanceof ListToken && ((ListToken) parentTk).isItemTag()) {
                return true;
            } else {
                if (parentTk instanceof ListToken && !((ListToken) parentTk).isItemTag()) {
                    return true;
                }
            }
        } else if (parentTk != null && parentTk.isBlockTag()) {
            // Case three runs only when the previous token is a start block tag, because the
            // branch above already took every end tag; input is refused when its element's
            // grandparent has no ancestor under the body.
            boolean hasBlock = (null == ((Element2) prev.parentNode()).ancestorUnder(body));
            if (hasBlock) {
                return true;
            }
        }

        return false;
    }


    /**
     * Checks list item boundaries depending on the previous and the current character.
     *
     * @param dot the insertion position
     * @param ch  the current character at position dot
     */
    private boolean isListItemBoundary(int dot, final Token ch) {
        Element2 body = (Element2) caret.getBody();
        // A start item tag marks a boundary when the item's parent element is not itself a list
        // item, i.e. the item is not nested in another item.
        if (ch instanceof ListToken && ((ListToken) ch).isItemTag() && ((ListToken) ch).isStartTag()) {
            boolean notListItem = !(((Element2) ch.getParent().parentNode()).isListItem());
            return notListItem;
        }
        // At position 0 there is no previous token, so a return at the very start of the document
        // always counts as a boundary.
        Token lastChar = dot <= 0 ? null : charAt(dot - 1);
        if (lastChar == null) {
            return true;
        }
        if (lastChar instanceof ListToken
                && ((ListToken) lastChar).isItemTag() && !((ListToken) lastChar).isStartTag()) {
            // An end item tag just before dot is a boundary under the same nesting rule as the
            // start-tag case.
            boolean notListItem = !(((Element2) lastChar.getParent().parentNode()).isListItem());
            return notListItem;
        }
        return false;
    }

    /**
     *  Inserts a character at doc position dot.
     *
     *@param  dot          The index where the character will be inserted.
     *@param  ch           The character to insert
     */
    public Selection insertCharacter(final int dot, final char ch, Segment currentElement) {
        // The single key is wrapped as a one-element array so it can use the array-based insertion
        // path.
        char[] chs = new char[]{ch};
        Node2 child = null;
        // startingElement is the segment at dot before anything changes; the parent node chosen
        // below is derived from it and from the tokens at dot and dot - 1.
        Segment startingElement = segmentAt(dot);
        Token thisCh = charAt(dot);

        // In restricted mode a rejected key returns null before any state changes, so dirty stays
        // false.
        if (editor.isRestrictedMode()) {
            if (shouldIgnoreInput(thisCh, dot, ch)) {
                return null;
            }
        }
        // A return on a list item boundary skips prepareEdit. Every other key must pass
        // prepareEdit(dot, 1, false) or nothing is inserted. In both cases dirty is then set, so
        // insertCharsInParagraph and insertTokens do not call prepareEdit a second time.
        if (ch == '\n' && isListItemBoundary(dot, thisCh)) {
            dirty = true;
        } else {
            if (!prepareEdit(dot, 1, false)) {
                return null;
            }
            this.dirty = true;
        }
        if (ch == '\n') {
            // For a newline the new token's parent is simply the current paragraph's element; the
            // DOM work happens when insertTokens splits the paragraph.
            child = startingElement.getParent();
            // a return in a single list item leaves the list
            if (isSingleListItem(dot)) {
                // Pressing return in an item that isSingleListItem accepts is handled as an
                // outdent instead of an insertion; dirty must be cleared on this early return
                // because the normal clearing at the end is skipped.
                modified = true;
                Selection outdented = outdentListItem(dot);
                dirty = false;
                return outdented;
            }
        } else {
            // Inserting at the paragraph's first position. The inner else branches run only when
            // dot is the document's first index or a paragraph start, and the token there is a
            // start ListToken whose element is a list item.
            if (startingElement.getStart() == dot) {
                if ((dot != firstIndex() && dot != elements.findParagraphAt(dot).getStart())
                        || !(thisCh instanceof ListToken)
                        || !((Element2) thisCh.getParent()).isListItem()
                        || !((ListToken) thisCh).isStartTag()) {
                    // Otherwise the parent comes from the token at dot: an item tag gives the
                    // paragraph element; another list tag or a non-inline ReadOnlySpan gives the
                    // grandparent of its element; anything else gives its own element.
                    if (thisCh instanceof ListToken) {
                        if (((ListToken) thisCh).isItemTag()) {
                            child = startingElement.getParent();
                        } else {
                            child = charAt(dot).getParent().parentNode();
                        }
                    } else if (thisCh instanceof ReadOnlySpan
                            && !((ReadOnlySpan) thisCh).isInlineSpan()) {
                        child = thisCh.getParent().parentNode();
                    } else {
                        child = thisCh.getParent();
                    }
                } else if (!((ListToken) thisCh).isItemTag()) {
                    // A non-item list start tag hands the text to the paragraph's parent element;
                    // an item start tag hands it one level higher still.
                    child = elements.findParagraphAt(dot).getParent();
                } else {
                    child = elements.findParagraphAt(dot).getParent().parentNode();
                }
            } else {
                // Inside a paragraph the previous token decides. After an end list tag, an item
                // tag gives that item's element and other list tags give the element at dot. After
                // a non-inline ReadOnlySpan the element at dot is used; otherwise the previous
                // token's own element.
                if (charAt(dot - 1) instanceof ListToken
                        && !((ListToken) charAt(dot - 1)).isStartTag()) {
                    if (((ListToken) charAt(dot - 1)).isItemTag()) {
                        child = charAt(dot - 1).getParent();
                    } else {
                        child = thisCh.getParent();
                    }
                } else if (charAt(dot - 1) instanceof ReadOnlySpan
                        && !((ReadOnlySpan) charAt(dot - 1)).isInlineSpan()) {
                    child = thisCh.getParent();
                } else {
                    child = charAt(dot - 1).getParent();
                }
                // Text never becomes a direct child of a list item here: after an item tag it goes
                // to the paragraph's parent element, otherwise to the paragraph's own element.
                if (((Element2) child).isListItem()) {
                    if (charAt(dot - 1) instanceof ListToken && ((ListToken) charAt(dot - 1)).isItemTag()) {
                        child = startingElement.getParent().parentNode();
                    } else {
                        child = startingElement.getParent();
                    }
                }
            }

            // An inline parent, or a text node just before dot (or at dot when dot is 0), moves
            // the parent up one level so the new token sits beside the inline element, not inside
            // it; hr elements are left as they are.
            if ((((Element2) child).isInline()
                    || 0 < dot && charAt(dot - 1) instanceof TextNode
                    || dot == 0 && charAt(dot) instanceof TextNode)
                    && !((Element2) child).getTagName().equals("hr")) {
                child = child.parentNode();
            }

            // text typed inside a link may have to go next to it
            Node2 aNode = null;
            // Inside a link the target depends on position. At the paragraph start the paragraph
            // element is used. At the last position before the segment end (for a segment 10..20,
            // dot 19) the link's parent is used, so the text lands after the link. Elsewhere the
            // link's parent is used only when the element at dot is outside the link.
            if ((aNode = ((Element2) child).findEnclosing("a")) != null) {
                if (dot == startingElement.getStart()) {
                    child = startingElement.getParent();
                } else {
                    Node2 parent = null;
                    if (dot == startingElement.getEnd() - 1) {
                        child = aNode.parentNode();
                    } else {
                        parent = thisCh.getParent();
                        if (parent != child
                                && parent != aNode
                                && !parent.isDescendantOf(aNode)) {
                            child = aNode.parentNode();
                        }
                    }
                }
            }

            // a carriage return becomes a BR tag
            if (ch == '\r' && !((Element2) child).getTagName().equals("hr")) {
                // A carriage return creates a self-closing br element that then becomes the parent
                // of the inserted token.
                Element2 myBr = new Element2("br");
                myBr.setSelfClosing(true);

                // After an existing br the new one is placed directly after it, so consecutive
                // breaks stay in order.
                if (dot != startingElement.getStart() &&
                        ((Element2) charAt(dot - 1).getParent()).getTagName().
                                equals("br")) {

                    child.insertBefore(myBr, charAt(dot - 1).getParent().nextSibling());
                    child = myBr;
                } else {
                    // A non-leaf parent receives the br as its last child; a leaf is split and
                    // wrapped by DocumentOps.insertAndWrap at dot.
                    if (!child.isLeaf()) {
                        child = child.appendChild(myBr);
                    } else {
                        child = DocumentOps.insertAndWrap(this, startingElement, child, myBr, dot);
                    }
                }
                // Bound only after it is attached to the tree, so it receives the document's tag
                // and name indexes.
                myBr.bind(caret.getTagIndex(), caret.getNameIndex(), editor);
            }
        }
        // dirty is still true here, so the nested call skips prepareEdit; it is cleared right
        // after so later edits check again.
        Selection inserted = insertCharsInParagraph(dot, chs, child, currentElement);
        dirty = false;
        return inserted;
    }


    public Selection insertText(final int offs, final String str) {
        // A null parent selects the plain-text path, and the change is recorded for undo.
        return insertStyledText(offs, str, null);
    }


    /**
     *  Inserts text into the document and marks the change
     *
     *@param  dot          Where to insert the first char
     *@param  str          The string to insert
     *@param  parent       The parent to make all the characters children of
     */
    public Selection insertStyledText(int dot,
                                      String str, Node2 parent) {
        return insertTextWithUndo(dot, str, parent, true);
    }

    /**
     *  Inserts text into the document and marks the change
     *
     *@param  dot          Where to insert the first char
     *@param  str          The string to insert
     *@param  tempNode     The parent of the inserted text
     *@param  tryUndo      Whether an undoable edit is recorded
     */
    public Selection insertTextWithUndo(int dot,
                                        String str, Node2 tempNode, boolean tryUndo) {
        UndoableEdit2 insEdit = null;

        if (tryUndo) {
            // The undo record is built from dot, the length and the text before the document
            // changes, so it describes the state before insertion.
            insEdit = ElementFactory.
                    createElement(2, 2, editor,
                            dot,
                            str.length(), str);
        }
        Selection result = null;

        // A null or empty string inserts nothing and returns null, and then no undo record is
        // added.
        if (null != str && 0 < str.length()) {
            if (tempNode == null) {
                result = insertPlainText(dot, str);
            } else {
                result = insertStyledTextAt(dot, str, tempNode);
            }
        }
        if (null != result && null != insEdit) {
            // The record is added only when the insertion returned a selection; pending undo state
            // is flushed first so this edit is kept as a separate step.
            insEdit.setOwner(null);
            editor.getUndoManager().flush();
            editor.getUndoManager().addEdit(insEdit);
        }
        return result;
    }


    /**
     *  Inserts text into the document without a parent node
     *
     * @param  dot          Where to insert the first char
     * @param  str          The string to insert
     */
    public Selection insertPlainText(int dot,
                                     String str) {
        // Same as insertStyledTextAt with no parent; insertTokens then takes each token's parent
        // from its neighbours.
        return insertStyledTextAt(dot, str, null);
    }

    public Selection insertStyledTextAt(final int dot,
                                        final String str, Node2 parent) {
        // The paragraph is looked up at dot and passed down; its copy sets which tmp indexes
        // insertTokens walks.
        Segment curSeg = elements.findParagraphAt(dot);
        return insertStringInParagraph(dot, str, parent, curSeg);
    }


    /**
     *  Inserts a character array into the document
     *
     *@param  dot          Where to insert the first char
     *@param  ch           The character array to insert
     *@param  parentNode   The parent for the chars inserted
     */
    public Selection insertChars(
            final int dot, final char[] ch, Node2 parentNode) {

        // Array variant of insertStyledTextAt: the paragraph at dot is looked up here.
        Segment curSeg = elements.findParagraphAt(dot);
        return insertCharsInParagraph(dot, ch, parentNode, curSeg);
    }


    public Selection insertStringInParagraph(int dot,
                                             String str, Node2 parent,
                                             Segment currentElement) {
        // Converts to a char array and forwards without any extra check.
        char[] ch = str.toCharArray();
        return insertCharsInParagraph(dot, ch, parent, currentElement);
    }


    /**
     *  Inserts a character array into the document.
     *
     *@param  dot          Where to insert the first char
     *@param  ch           The character array to insert
     */
    public Selection insertCharsInParagraph(
            final int dot, final char[] ch,
            Node2 parentNode, Segment currentElement) {

        // One token per character; newline tokens later cause paragraph splits inside
        // insertTokens.
        Token[] tmp = new Token[ch.length];
        // dirty means the caller has already run prepareEdit; otherwise a failed check returns
        // null with nothing inserted.
        if (dirty || this.prepareEdit(dot, 1, false)) {
            // Between two link-text characters, each non-newline character becomes an ElementNode
            // chained to its neighbours. Inserting "ab" between x and y gives a with before x and
            // after y, then b with before a and after y.
            if (dot != firstIndex() &&
                    getElementType(dot) == NodeKind.LINK_TEXT &&
                    getElementType(dot - 1) == NodeKind.LINK_TEXT) {
                ElementNode lastToken = null;
                ElementNode before = (ElementNode) charAt(dot - 1);
                ElementNode after = (ElementNode) charAt(dot);
                for (int i = 0; i < ch.length; i++) {
                    if (ch[i] == '\n') {
                        tmp[i] = new Token(ch[i], parentNode);
                    } else {
                        lastToken = new ElementNode(ch[i], parentNode, null, null, before, after);
                        tmp[i] = lastToken;
                        before = lastToken;
                    }
                }
            } else {
                // Outside link text every character becomes a plain Token with the given parent,
                // which may be null.
                for (int i = 0; i < ch.length; i++) {
                    tmp[i] = new Token(ch[i], parentNode);
                }
            }
            Segment[] seg = new Segment[1];
            // A single segment spanning 0..ch.length is passed along; insertTokens reads its start
            // and end as indexes into tmp, while document positions are dot + index.
            seg[0] = ParagraphManager.copyWithRange(currentElement, 0, ch.length);
            return insertTokens(dot, tmp, seg);
        } else {
            return null;
        }
    }


    public Selection insertTokens(int dot, Token[] tmp,
                                  Segment[] paragraphs) {
        // Same prepareEdit bypass as in insertCharsInParagraph.
        if (dirty || this.prepareEdit(dot, 1, false)) {

            // tmpChar keeps the last processed character after the loop; a final newline widens
            // the returned paragraph range by one.
            char tmpChar = '\0';
            // elementsLength starts as the token count and grows by one for each newline the edge
            // case below adds.
            int elementsLength = tmp.length;
            Token currentCh = charAt(dot);
            // carriageCount keeps the inline-token offset found for the latest newline, used
            // afterwards to correct dot and the selection length.
            int carriageCount = 0;
            boolean inTable = false;
            int indentAddendum = 0;
            // Any exception from the table-cell check is swallowed and leaves inTable false.
            try {
                if (DocumentOps.isFlaggedCell(charAt(dot))) {
                    inTable = true;
                }
            } catch (Exception ex) {
            }
            boolean addCarriage = false;

            for (int k = 0; k < paragraphs.length; k++) {
                Element2 parent = null;
                int relativeDepth = Integer.MIN_VALUE;
                Segment par = paragraphs[k];
                int lineNo = 0;
                // i indexes tmp and the document position is dot + i, so tokens go in one after
                // another.
                for (int i = par.getStart(); i < par.getEnd(); i++) {
                    tmpChar = tmp[i].getChar();
                    // nextSeg is the paragraph at the target position, looked up again for each
                    // token because earlier newlines may have split paragraphs.
                    Segment nextSeg = elements.findParagraphAt(dot + i);

                    // shouldBreakLine only sets addCarriage here; its effect is a larger selection
                    // and an extra renderer update at the end.
                    if (shouldBreakLine(dot + i, nextSeg, tmpChar)) {
                        addCarriage = true;
                    }
                    if (tmpChar != '\n') {
                        Token currentToken = tmp[i];
                        // Normal case: the position at dot is not a SpaceToken and not in a
                        // flagged table cell, so the token is placed directly. The check uses
                        // charAt(dot), not dot + i, so every token in the call takes the same
                        // branch until dot itself moves.
                        if (!(charAt(dot) instanceof SpaceToken) && !inTable) {
                            characters.put(dot + i, tmp[i]);
                            // tokens without a parent take the one of their neighbours
                            if (tmp[i].getParent() == null) {
                                Element2 tmpEl = null;
                                // tmpEl, the left neighbour's element, is only taken when dot is
                                // past the paragraph start.
                                if (dot > nextSeg.getStart()) {
                                    tmpEl = (Element2) charAt(dot + i - 1).getParent();
                                }
                                // The parent is recomputed only for the first token or when the
                                // left neighbour's element differs from the last result, so a run
                                // of typed characters reuses one parent.
                                if (null == parent || tmpEl != parent) {
                                    // Starts from the element of the token just after the one
                                    // placed at dot + i.
                                    parent = (Element2) charAt(dot + i + 1).getParent();
                                    if (null != tmpEl) {
                                        if (tmpEl != parent) {
                                            // With different elements on each side, their common
                                            // ancestor is the candidate; no common ancestor is an
                                            // error.
                                            parent = (Element2) tmpEl.commonAncestor(parent);
                                            if (null == parent) {
                                                throw new IllegalStateException("commonNode doesn't exist");
                                            }
                                        }
                                        Element2 climb;
                                        // The left element climbs out of inline elements, then out
                                        // of wrapper elements, stopping at the common ancestor;
                                        // the result later becomes the parent.
                                        for (climb = tmpEl; climb != parent && climb.isInline(); climb = (Element2) climb.getParent()) {}
                                        for (; climb != parent && climb.isWrapper(); climb = (Element2) climb.getParent()) {}
                                        tmpEl = climb;
                                        relativeDepth = Integer.MIN_VALUE;
                                    } else if (Integer.MIN_VALUE == relativeDepth) {
                                        // With no left neighbour, on the first pass the right
                                        // element climbs out of inline and then wrapper elements,
                                        // stopping at an HtmlElement.
                                        for (; parent.isInline() && !(parent instanceof HtmlElement); parent = (Element2) parent.getParent()) {}
                                        for (; parent.isWrapper() && !(parent instanceof HtmlElement); parent = (Element2) parent.getParent()) {}
                                    } else if (0 == relativeDepth) {
                                        // A stored depth of 0 means the token belongs directly to
                                        // the paragraph's element.
                                        parent = (Element2) nextSeg.getParent();
                                    } else if (0 == relativeDepth) {
                                        parent = (Element2) nextSeg.getParent();
                                    } else {
                                        // Otherwise the chain from parent up to the paragraph
                                        // element is pushed onto a stack, and the entry
                                        // relativeDepth levels below the paragraph element is
                                        // taken. For paragraph > div > span > b with parent b the
                                        // stack is [b, span, div]; relativeDepth 2 pops div and
                                        // picks span.
                                        Stack<Node2> commonNodes = new Stack<>();
                                        Node2 top = nextSeg.getParent();
                                        for (Node2 node = parent; node != top; node = node.parentNode()) {
                                            commonNodes.add(node);
                                        }
                                        for (int depth = relativeDepth; depth > 1; depth--) {
                                            commonNodes.pop();
                                        }
                                        parent = (Element2) commonNodes.pop();
                                    }
                                    // remember the depth below the paragraph node
                                    if (relativeDepth == Integer.MIN_VALUE) {
                                        // relativeDepth counts levels from parent up to the
                                        // paragraph element, reset to 0 at each wrapper, so it is
                                        // the depth below the nearest wrapper. A left-neighbour
                                        // element, if found, still wins as the parent.
                                        relativeDepth = 0;
                                        Node2 top = nextSeg.getParent();
                                        for (Node2 node = parent; node != top; node = node.parentNode()) {
                                            relativeDepth++;
                                            if (((Element2) node).isWrapper()) {
                                                relativeDepth = 0;
                                            }
                                        }
                                        if (null != tmpEl) {
                                            parent = tmpEl;
                                        }
                                    }
                                }
                                tmp[i].setParent(parent);
                            }
                            // Each placed token grows its paragraph by one.
                            elements.extendParagraphAt(dot + i, 1);
                        } else if (isAtEdge(nextSeg)) {
                            // Edge case: before a SpaceToken or in a table cell, at a paragraph
                            // edge. The token and a following newline are placed, the paragraph is
                            // split after them, and nextSeg gets a new p element inserted before
                            // the old parent of the token at dot.
                            Node2 nextParent = charAt(dot).getParent();
                            characters.put(dot + i - indentAddendum, tmp[i]);
                            elements.extendParagraphAt(dot + i - indentAddendum, 1);
                            Token bp = new Token('\n', currentToken.getParent());
                            characters.put(dot + i + 1 - indentAddendum, bp);
                            elements.extendParagraphAt(dot + i + 1 - indentAddendum, 1);
                            elements.splitParagraph(dot + i + 2 - indentAddendum, nextSeg, this, false, false);
                            Element2 tag = new HtmlElement("p");
                            nextSeg.setParent(tag);
                            nextSeg.setKind((byte) 15);
                            // The list type follows the enclosing lists: with both ul and ol
                            // ancestors the paragraph is a bullet list when the ul lies inside the
                            // ol, otherwise numbered.
                            if (((Element2) nextParent).hasAncestor("ul") && ((Element2) nextParent).hasAncestor("ol")) {
                                if (((Element2) nextParent).findAncestor("ul").isDescendantOf((Node2) ((Element2) nextParent).findAncestor("ol"))) {
                                    nextSeg.setAlignment(ParagraphManager.ListType.BULLET_LIST);
                                } else {
                                    nextSeg.setAlignment(ParagraphManager.ListType.NUMBERED_LIST);
                                }
                            } else if (((Element2) nextParent).hasAncestor("ul")) {
                                nextSeg.setAlignment(ParagraphManager.ListType.BULLET_LIST);
                            } else if (((Element2) nextParent).hasAncestor("ol")) {
                                nextSeg.setAlignment(ParagraphManager.ListType.NUMBERED_LIST);
                            } else {
                                nextSeg.setAlignment(ParagraphManager.ListType.NORMAL);
                            }
                            nextParent.parentNode().insertBefore(tag, nextParent);
                            // An image token keeps its own element, which is moved under the new
                            // paragraph below, instead of being reparented to the p.
                            if (!(currentToken instanceof ImageElement)) {
                                currentToken.setParent(tag);
                            }
                            bp.setParent(tag);
                            tag.bind(caret.getTagIndex(), caret.getNameIndex(), editor);
                            if (tmpChar == '\r') {
                                // A carriage return here also gets a br appended to the new
                                // paragraph, and the placed token is reparented to it.
                                Element2 myBr = new Element2("br");
                                myBr.setSelfClosing(true);
                                nextSeg.getParent().appendChild(myBr);
                                myBr.bind(caret.getTagIndex(),
                                        caret.getNameIndex(), editor);
                                charAt(dot + i - indentAddendum).setParent(myBr);
                            }
                            if (currentToken instanceof ImageElement) {
                                Element2 img = (Element2) currentToken.getParent();
                                if (img.parentNode() != null) {
                                    img.parentNode().removeChild(img, false);
                                }
                                nextSeg.getParent().appendChild(img);
                                img.bind(caret.getTagIndex(),
                                        caret.getNameIndex(), editor);
                            }
                            // In a table, the cell at the new position is told about the segment
                            // before nextSeg.
                            if (null != getTableOf(dot) && null != siblingBefore(nextSeg)) {
                                getTableOf(dot + i + 1).getCell(dot + i + 1).
                                        findInsertIndex(siblingBefore(nextSeg));
                            }
                            // Counts the extra newline token added in this branch.
                            elementsLength++;
                        } else {
                            // Otherwise the token is appended at the end of the next sibling
                            // paragraph. Its parent becomes that paragraph's element unless it
                            // belongs to a br, and an img element is moved there. dot and the
                            // caret then jump to that paragraph's last index, which shifts the
                            // positions of any later tokens.
                            Segment target = siblingAfter(nextSeg);
                            if (!((Element2) currentToken.getParent()).getTagName().equals("br")) {
                                if (((Element2) currentToken.getParent()).getTagName().equals("img")) {
                                    Node2 img = currentToken.getParent();
                                    if (img.parentNode() != null) {
                                        img.parentNode().removeChild(img, false);
                                    }
                                    target.getParent().appendChild(img);
                                } else {
                                    currentToken.setParent(target.getParent());
                                }
                            }
                            int lastIndex = target.getEnd() - 1;
                            characters.put(lastIndex + i, tmp[i]);
                            elements.extendParagraphAt(lastIndex + i, 1);
                            dot = lastIndex;
                            editor.getCaret().setDot(lastIndex);
                        }
                    } else {
                        // A newline is placed after any inline tokens counted by countInline, so
                        // dot moves forward by that count before the token goes in.
                        carriageCount = countInline(dot + i);
                        dot += carriageCount;
                        characters.put(dot + i, tmp[i]);
                        elements.extendParagraphAt(dot + i, 1);

                        // A parentless newline belongs to the paragraph it ends.
                        if (null == tmp[i].getParent()) {
                            tmp[i].setParent(nextSeg.getParent());
                        }

                        boolean isParagraphCorner = false;
                        Segment segry;
                        TableLayout table;
                        // A newline at the table's start index is a paragraph corner: the
                        // paragraph is split right after it, and nextSeg is moved out of the cell
                        // below.
                        if ((table = getTableOf(dot + i)) != null
                                && (isParagraphCorner = table.getStartIndex() == dot + i)) {
                            segry = elements.splitParagraph(dot + i + 1, nextSeg, this, false, false);
                        } else if (dot != documentLength() - 1
                                && (charAt(dot + 1) instanceof SpaceToken || DocumentOps.isFlaggedCell(charAt(dot + 1)))) {
                            // Before a SpaceToken or flagged cell, the split gives nextSeg a new p
                            // element placed before the next token's element. Its list type comes
                            // from the nearest list ancestor: ol gives numbered, any other list
                            // tag bullet. The caret goes to 0 at the document start, else to one
                            // before nextSeg's start.
                            segry = elements.splitParagraph(dot + i + 1, nextSeg, this, false, false);
                            Element2 tag = new HtmlElement("p");
                            nextSeg.setParent(tag);
                            nextSeg.setKind((byte) 15);
                            nextSeg.setAlignment(ParagraphManager.ListType.NORMAL);
                            Node2 nextParent = charAt(dot + 1).getParent();
                            nextParent.parentNode().insertBefore(tag, nextParent);
                            charAt(dot).setParent(tag);
                            tag.bind(caret.getTagIndex(), caret.getNameIndex(), editor);
                            Element2 listParent = tag.lookupAncestor(null, Segment.LIST_TAGS, false, null);
                            if (null != listParent) {
                                nextSeg.setAlignment("ol".equals(listParent.getTagName()) ? ParagraphManager.ListType.NUMBERED_LIST : ParagraphManager.ListType.BULLET_LIST);
                            } else {
                                nextSeg.setAlignment(ParagraphManager.ListType.NORMAL);
                            }
                            if (dot == 0) {
                                editor.getCaret().setDot(0);
                                modified = true;
                            } else {
                                editor.getCaret().setDot(nextSeg.getStart() - 1);
                            }
                        } else {
                            int start = dot;
                            // A plain split after the newline; with inline tokens counted the
                            // split point also moves past them and the last argument becomes true.
                            if (carriageCount != 0) {
                                segry = elements.splitParagraph(start + carriageCount + i + 1, nextSeg, this, true, true);
                            } else {
                                segry = elements.splitParagraph(start + i + 1, nextSeg, this, true, false);
                            }
                        }
                        // In a table the new segment is registered with its cell. At a corner
                        // nextSeg leaves the cell, moving to the inner cell when one exists, and
                        // gets a new p placed before the table's writer node. Outside lists its
                        // indent is reset to 0.
                        if (null != table) {
                            TableLayout.Cell cell = table.getCell(dot + i);
                            cell.findInsertIndex(segry);
                            if (isParagraphCorner) {
                                if (null != table.getInnerTable()) {
                                    TableLayout.Cell containerCell = table.getInnerCell();
                                    cell.removeParagraph(nextSeg);
                                    containerCell.findInsertIndex(nextSeg);
                                } else {
                                    cell.removeParagraph(nextSeg);
                                }
                                HtmlElement tag = new HtmlElement("p");
                                nextSeg.setParent(tag);
                                nextSeg.setKind((byte) 15);
                                nextSeg.setAlignment(ParagraphManager.ListType.NORMAL);
                                Node2 nextParent = table.getWriter();
                                nextParent.parentNode().insertBefore(tag, nextParent);
                                tag.bind(caret.getTagIndex(), caret.getNameIndex(), editor);
                                if (!((Element2) nextParent).hasAncestor("ul") &&
                                        !((Element2) nextParent).hasAncestor("ol")) {
                                    nextSeg.setIndent(0);
                                }
                                charAt(dot).setParent(tag);
                            }
                        }
                        if (tmp[i].getParent() == null) {
                            tmp[i].setParent(nextSeg.getParent());
                        }
                    }
                    lineNo++;
                }
            }

            // Boundary sync runs once, at the last inserted position.
            syncBoundary(dot + tmp.length - 1);
            // The unadjusted token count is kept for the selection length; elementsLength may grow
            // below.
            int howManyParas = elementsLength;
            if (addCarriage) {
                // A line break widens the range by the depth of the paragraph after dot plus one.
                elementsLength = elementsLength + segmentAt(dot + 1).getDepth() + 1;
            }
            // The paragraph range is one wider when the last token was a newline or the insert
            // went before a SpaceToken or into a table. Plain "ab" gives spanNum 2; "a\n" gives 3.
            int spanNum = tmpChar != '\n' && !(currentCh instanceof SpaceToken) && !inTable ?
                    elementsLength : elementsLength + 1;
            Segment[] paras = elements.getParagraphsInRange(dot, spanNum);
            int selectionLength = howManyParas;
            // The inline-token offset added for a newline is undone on dot and counted twice in
            // the length.
            if (carriageCount != 0) {
                selectionLength += carriageCount * 2;
                dot -= carriageCount;
            }
            if (dot == 0) {
                indentAddendum = 0;
            }

            // After a line break the page selection is rendered at once, and an ITEM selection of
            // depth + 3 characters is returned instead. Depth 1 gives length 4 over 5 paragraphs.
            if (addCarriage) {
                Selection sel = new Selection(dot - indentAddendum, selectionLength, paras,
                        Selection.PAGE);
                editor.getRenderer().update(sel, true, true, false);
                int count = segmentAt(dot + 1).getDepth() + 3;
                Segment[] range = elements.getParagraphsInRange(dot, count + 1);
                return new Selection(dot, count, range, Selection.ITEM);
            }
            return new Selection(dot - indentAddendum, selectionLength, paras, Selection.PAGE);
        }
        return null;
    }

    public Selection exitBlockAt(int dot) {
        // Acts only with no selection, at a position inside a table that has an inner table;
        // anything else returns null.
        if (!hasTableAt(dot) || editor.getCaret().hasSelection()) {
            return null;
        }
        TableLayout thisTable = getTableOf(dot);
        TableLayout nested = thisTable.getInnerTable();
        if (null == nested) {
            return null;
        }
        // only acts at the end of the last cell
        int r = thisTable.getRowCount();
        thisTable.getColumnCount();
        // Uses the last cell of the last row. A cell in state 1 is replaced by the cell at the
        // location it reports.
        TableLayout.Cell lastCell = thisTable.getRow(r - 1).lastCell();
        if (lastCell.getState() == 1) {
            Point spanLocation = lastCell.getLocation();
            lastCell = thisTable.getRow(spanLocation.y).cellAt(spanLocation.x);
        }
        // The caret must be on the cell's last position, e.g. a cell ending at 40 needs dot 39.
        if (lastCell.endOffset() - 1 != dot) {
            return null;
        }
        // The undo record is added before the document changes.
        UndoableEdit2 insEdit = ElementFactory.
                createElement(2, 4, editor, dot, 1, null);
        editor.getUndoManager().addEdit(insEdit);

        HtmlElement currentParent = new HtmlElement("p");
        TableLayout.Cell nestedCell = null;
        if (nested != null) {
            nestedCell = nested.getCell(dot);
        }
        // The new p goes into the inner table's cell node when one is found at dot, otherwise into
        // the table writer node's parent, right after the writer node.
        Node2 container = nestedCell != null ? nestedCell.getNode() : thisTable.getWriter().parentNode();
        container.insertBefore(currentParent, thisTable.getWriter().nextSibling());
        ((Element2) currentParent).bind(caret.getTagIndex(), caret.getNameIndex(), editor);
        Segment currentSegment = segmentAt(dot);
        // A newline owned by the new p is placed at dot + 1, the paragraph grows by one, then
        // splits at dot + 1 so the new segment holds that newline and belongs to the p.
        characters.put(dot + 1, new Token('\n',
                currentParent));
        elements.extendParagraphAt(dot, 1);
        Segment newParagraph = elements.splitParagraph(dot + 1, currentSegment, this, false);
        newParagraph.setParent(currentParent);
        newParagraph.setKind((byte) 15);
        newParagraph.setAlignment(ParagraphManager.ListType.NORMAL);
        if (nestedCell != null) {
            nestedCell.findInsertIndex(newParagraph);
        }
        // The selection covers the old paragraph and the new one after the table.
        return new Selection(dot + 1, 1, new Segment[]{currentSegment, newParagraph}, Selection.PAGE);
    }

    public boolean isSingleListItem(int dot) {
        Segment curSeg = segmentAt(dot);
        // Only a depth-1 paragraph in a list qualifies. Its element must be an li, or sit in an li
        // as that li's only child.
        if (curSeg.getDepth() == 1 && curSeg.isInList()) {
            Element2 anchor = (Element2) curSeg.getParent();
            Element2 tagContainer = (Element2) curSeg.getParent().parentNode();
            boolean isSingle = anchor.getTagName().equals("li");
            if (null == tagContainer) {
                // A paragraph in a list is expected to have a parent element; a missing one is an
                // error rather than false.
                throw new IllegalArgumentException("Node can't be null");
            }
            if (isSingle || tagContainer.getTagName().equals("li")) {
                if (!isSingle) {
                    if (tagContainer.getChildCount() > 1) {
                        return false;
                    }
                }
                // a nested block element inside the item means it is not single
                ElementList it = anchor.getChildren();
                // Any HtmlElement child of the paragraph element means it holds nested block
                // content, so it is not single.
                if (null != it) {
                    for (int i = 0, sz = it.size(); i < sz; i++) {
                        if (it.get(i) instanceof HtmlElement) {
                            return false;
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    public Selection outdentListItem(int dot) {
        if (useNativeListEditing) {
            // Called by insertCharacter when return is pressed in a single list item.
            return this.wrapInParagraph(dot);
        } else {
            Segment cur = this.segmentAt(dot);
            if (cur.isInList()) {
                Element2 anchor = (Element2) cur.getParent();
                Element2 preAnchor = null;
                // If the paragraph element is not an li it must sit directly in one; preAnchor is
                // then the item after that li, or otherwise the item after the paragraph's own li.
                if (!anchor.getTagName().equals("li")) {
                    if (((Element2) anchor.parentNode()).getTagName().equals("li")) {
                        preAnchor = (Element2) anchor.parentNode().nextSibling();
                    } else {
                        throw new RuntimeException("Operation can't be performed");
                    }
                } else {
                    preAnchor = (Element2) anchor.nextSibling();
                }
                Element2 originalParent = anchor;
                // Walks up to the enclosing ol or ul, removing each node from its parent along the
                // way. For p in li in ul, p is removed from the li, then the li from the ul.
                while (!originalParent.getTagName().equals("ol") && !originalParent.getTagName().equals("ul")) {
                    originalParent = (Element2) originalParent.parentNode();
                    originalParent.removeChild(anchor, true);
                    anchor = originalParent;
                }
                Element2 currentParent = new HtmlElement("p");
                // With no following items the p goes right after the list, and a list left empty
                // is removed.
                if (preAnchor == null) {
                    originalParent.parentNode().insertBefore(currentParent, originalParent.nextSibling());
                    // remove the list once it is empty
                    if (originalParent.getChildCount() == 0) {
                        originalParent.parentNode().removeChild(originalParent, true);
                    }
                } else {
                    // Move all the remaining list entries
                    // to the cloned list
                    Element2 newNestedList = (Element2) originalParent.clone();
                    Element2 next = null;
                    while (preAnchor != null) {
                        next = (Element2) preAnchor.nextSibling();
                        originalParent.removeChild(preAnchor, false);
                        newNestedList.appendChild((Node2) preAnchor);
                        preAnchor = next;
                    }
                    originalParent.parentNode().insertBefore(newNestedList, originalParent.nextSibling());
                    originalParent.parentNode().insertBefore(currentParent, newNestedList);
                    DocumentOps.applyEditorStyle(newNestedList, caret.getTagIndex(), caret.getNameIndex(), editor);
                }
                cur.setParent(currentParent);
                cur.setKind((byte) 15);
                // The paragraph keeps its list type only when the list itself sits inside an li,
                // i.e. it was a nested list.
                if (originalParent.parentNode() == null
                        || !((Element2) originalParent.parentNode()).getTagName().equals("li")) {
                    cur.setAlignment(ParagraphManager.ListType.NORMAL);
                }
                currentParent.bind(caret.getTagIndex(), caret.getNameIndex(), editor);
                charAt(dot).setParent(currentParent);
                Segment[] target = null;
                // The returned selection includes the paragraph after this one, except at the
                // document's first index.
                if (dot == firstIndex()) {
                    target = new Segment[]{cur};
                } else {
                    target = new Segment[]{this.siblingAfter(cur), cur};
                }
                return new Selection(cur.getStart(), 1, target, Selection.ITEM);
            } else {
                throw new IllegalArgumentException("Paragraph must be list");
            }
        }
    }
}
