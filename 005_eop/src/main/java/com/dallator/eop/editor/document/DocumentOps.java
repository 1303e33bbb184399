/*
 * Static helpers for an editor document built from a token sequence: each token points to a parent
 * node in an HTML node tree, and each paragraph segment points to a block node. The selection code
 * maps offsets to tokens, climbs their parent chains and widens a range until both ends sit on
 * block boundaries below a common ancestor. The sibling and child move helpers detach nodes,
 * attach them under a new parent and then run applyStyleRecursive with the caret's deleted and
 * applied style tables, so every moved subtree is styled again. collectBlockRangeWith pairs moved
 * nodes with their new containers in two parallel lists and, for a real range, passes the
 * following tokens to relocateNodes one by one until it returns null. The other methods apply
 * style rules, answer questions about segments, lists, tables and links, or print token, paragraph
 * and table structures to the console.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorContext;
import com.dallator.eop.editor.document.html.Element2;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.Node2;
import com.dallator.eop.editor.util.ElementList;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * A collection of static operations that restructure the node tree of a document, plus debug dumps of it.
 */
public final class DocumentOps {
    /**
     * Adjusts a selection in the given DocumentModel <tt>document</tt> so that it covers whole
     * block elements where the selected text spans several of them.
     *
     * @param document the document to adjust the selection for
     * @param selection the selection to adjust
     * @param isSelection whether the selection is widened up to the enclosing HTML element
     * @return the adjusted start and end offsets of the selection
     */
    public static Point adjustSelectionPoint(DocumentModel document, Point selection, boolean isSelection) {
        // The Point passed in is changed here. A reversed pair such as (10, 4) becomes (10, 10), a
        // collapsed caret at 10. The early exit below returns this same object, while the normal
        // path returns a new Point.
        if (selection.x > selection.y) {
            selection.y = selection.x;
        }

        // nothing to adjust for a collapsed caret or a selection outside of the content
        if ((selection.x == selection.y && !isSelection) || (document.getContentStart() >= selection.y) ||
                (document.getContentEnd() - 2 < selection.x)) {
            return selection;
        }

        // docStart and docEnd are working copies that the block scan below moves outward;
        // selection keeps the normalised values for the table-cell check near the end.
        int docStart = selection.x;
        int docEnd = selection.y;

        // Each array has two slots, used the same way on both sides. Slot tokenStart holds the
        // node that side is anchored on. Slot tokenEnd holds the parent of the neighbouring token
        // outside the selection (before the start, then before or after the end), or null when
        // there is none.
        Node2[] startNodes = new Node2[2];
        Node2[] endNodes = new Node2[2];
        int tokenStart = 0;
        int tokenEnd = 1;

        // start with the element the selection is in and move up past inline elements
        startNodes[tokenStart] = document.getToken(docStart).getParent();
        // Every parent on the way is cast to Element2, so the climb needs a non-inline element
        // above the token before the chain ends.
        while (((Element2) startNodes[tokenStart]).isInline()) {
            startNodes[tokenStart] = startNodes[tokenStart].getParent();
        }

        // grab the parent of the previous token, if there is one
        if (document.getContentStart() < docStart) {
            startNodes[tokenEnd] = document.getToken(docStart - 1).getParent();
        } else {
            startNodes[tokenEnd] = null;
        }

        // At the first content offset there is no preceding token. If the anchor lies in the body,
        // its own parent stands in as the neighbour, which lets the next step lift the start one
        // level.
        if ((null == startNodes[tokenEnd]) &&
                (startNodes[tokenStart].isDescendantOf(document.getDocumentRoot().getBody()))) {
            startNodes[tokenEnd] = startNodes[tokenStart].getParent();
        }

        if ((null != startNodes[tokenEnd]) && !startNodes[tokenEnd].isWithin(startNodes[tokenStart])) {
            // When the neighbour is not inside the anchor, the anchor becomes their common
            // ancestor. A start that falls inside a nested structure is thus pulled up to a node
            // that also holds the text just before it.
            startNodes[tokenStart] = startNodes[tokenEnd].getCommonAncestor(startNodes[tokenStart]);
        }

        // end ------------------------------------------------------------------
        endNodes[tokenStart] = document.getToken(docEnd).getParent();

        if (document.getContentStart() < docEnd) {
            endNodes[tokenEnd] = document.getToken(docEnd - 1).getParent();
        } else {
            endNodes[tokenEnd] = null;
        }

        while (((Element2) endNodes[tokenStart]).isInline()) {
            endNodes[tokenStart] = endNodes[tokenStart].getParent();
        }

        if ((null != endNodes[tokenEnd]) && !endNodes[tokenEnd].isWithin(endNodes[tokenStart])) {
            endNodes[tokenStart] = endNodes[tokenEnd].getCommonAncestor(endNodes[tokenStart]);
        }

        // curElement is the lowest node holding both anchors; every later step either raises it or
        // widens the offsets to blocks that lie directly below it.
        Node2 curElement = startNodes[tokenStart].getCommonAncestor(endNodes[tokenStart]);

        // the parent of the token after the selection end
        if (docEnd <= document.getContentEnd() - 2) {
            endNodes[tokenEnd] = document.getToken(docEnd + 1).getParent();
        }
        else {
            endNodes[tokenEnd] = null;
        }

        // With no following token, an end anchor inside the body again borrows its own parent as
        // the neighbour.
        if ((null == endNodes[tokenEnd]) && endNodes[tokenStart].isDescendantOf(document.getDocumentRoot().getBody())) {
            endNodes[tokenEnd] = endNodes[tokenStart].getParent();
        }

        // Only a block HtmlElement at the end can pull curElement higher. If the text after it
        // lies outside that block, curElement rises to include that text's parent as well.
        if ((null != endNodes[tokenEnd]) && !endNodes[tokenEnd].isWithin(endNodes[tokenStart]) &&
          (endNodes[tokenStart] instanceof HtmlElement) && ((Element2) endNodes[tokenStart]).isBlock()) {
            curElement = endNodes[tokenEnd].getCommonAncestor(curElement);
        }

        // For a real selection, curElement moves to the nearest HtmlElement and, if that is a
        // block, on to its parent. The block itself then becomes a child that the scan below can
        // select whole.
        if (isSelection) {
            while (!(curElement instanceof HtmlElement)) {
                curElement = curElement.getParent();
            }

            if (((HtmlElement) curElement).isBlock()) {
                curElement = curElement.getParent();
            }
        }

        // When the start is already at the content start, its anchor becomes curElement, which
        // makes the loop below leave that side unchanged; the end check mirrors this for an end
        // beyond contentEnd - 2.
        if (document.getContentStart() >= docStart) {
            startNodes[tokenStart] = curElement;
        }

        if (document.getContentEnd() - 2 < docEnd) {
            endNodes[tokenStart] = curElement;
        }

        // Widening is needed only when at least one anchor is still below curElement.
        if (curElement != startNodes[tokenStart] || curElement != endNodes[tokenStart]) {
            Stack elementStack = new Stack();
            Node2 tryElem = null;

            // dir takes the values -1 and then 1, so the body runs twice: first for the start side
            // stepping backwards, then for the end side stepping forwards.
            for (int dir = -1; dir < 2; dir += 2) {
                if (-1 == dir) {
                    tryElem = startNodes[tokenStart];
                }
                else if (1 == dir) {
                    tryElem = endNodes[tokenStart];
                }

                elementStack.removeAllElements();

                // Push the path from the anchor up to, but not including, curElement, so the stack
                // top ends as the child of curElement. This needs curElement to be an ancestor of
                // the anchor, which holds because it was built as their common ancestor or raised
                // above it.
                while (curElement != tryElem) {
                    elementStack.push(tryElem);
                    tryElem = tryElem.getParent();
                }

                tryElem = null;

                // find the outermost block below the common ancestor
                while (!elementStack.isEmpty()) {
                    tryElem = (Node2) elementStack.pop();
                    // The first block popped wins. A non-block is accepted only when it is the
                    // last entry, that is the anchor itself, is an HtmlElement inside the block of
                    // the segment at docStart, and has a block parent.
                    if (((Element2) tryElem).isBlock()) {
                        break;
                    } else {
                        if (elementStack.isEmpty() && (tryElem instanceof HtmlElement) &&
                            tryElem.isDescendantOf(document.getSegmentAt(docStart).getBlock()) &&
                            ((Element2) tryElem.getParent()).isBlock()) {
                            break;
                        }
                    }

                    // Clearing tryElem here means that if the stack empties with no node accepted,
                    // this side stays unchanged.
                    tryElem = null;
                }

                if (null != tryElem) {
                    // On the start side the scan runs down towards the content start; if the start
                    // already lies before it, the limit equals the offset and no step is taken. On
                    // the end side the scan runs up to contentEnd - 1, or stays put when the end
                    // is already beyond that.
                    int curOffset = docStart;
                    int limit = document.getContentStart();

                    if (-1 == dir) {
                        if (limit > curOffset) {
                            limit = curOffset;
                        }
                    }
                    else if (1 == dir) {
                        curOffset = docEnd;
                        limit = document.getContentEnd() - 1;
                        if (limit < curOffset) {
                            limit = curOffset;
                        }
                    }

                    Node2 scanElement = tryElem;

                    // extend the offset as long as the tokens stay inside the block
                    while ((null != scanElement) && (limit != curOffset)) {
                        // Each step moves one token. A token whose parent is scanElement keeps the
                        // scan going, a token nested elsewhere inside tryElem becomes the new
                        // scanElement, and any other token stops the scan. Example: start 10,
                        // tokens 9 and 8 inside the block, token 7 outside: the scan reaches 7
                        // with scanElement null, and the start side then steps back to 8.
                        curOffset += dir;

                        Token t;
                        t = document.getToken(curOffset);
                        if (t.getParent() == scanElement) {
                            continue;
                        } else if (t.getParent().isWithin(tryElem)) {
                            scanElement = t.getParent();
                        } else {
                            scanElement = null;
                        }
                    }

                    // Only the start side steps back onto the block. The end side keeps the offset
                    // of the first token outside it, or the limit if the scan ran out first.
                    if ((null == scanElement) && (-1 == dir)) {
                        curOffset -= dir;
                    }

                    if (-1 == dir) {
                        docStart = curOffset;
                    }
                    else if (1 == dir) {
                        docEnd = curOffset;
                    }
                }
            }
        }

        // do not cut off the end of a table cell that contains the start
        if (docStart < docEnd && selection.y < docEnd) {
            // This runs only when the scan moved the end past the original end. If the token
            // before the new end lies in a cell that holds the start, while the new end itself
            // lies outside that cell, the end is pulled back by one.
            TableLayout table = document.findTableAt(docEnd - 1);
            if (table != null) {
                TableLayout.Cell cell = table.getCell(docEnd - 1);
                if (cell.containsOffset(docStart) && !cell.containsOffset(docEnd)) {
                    docEnd--;
                }
            }
        }

        // if the end is beyond the document, reset it
        if (document.getTokenCount() <= docEnd) {
            docEnd = document.getTokenCount() - 1;
        }

        return new Point(docStart, docEnd);
    }

    /**
     * Applies the given styles to every element in the subtree of <tt>root</tt> that matches the selector
     * <tt>styleName</tt> (tag name, class selector or <tt>*</tt>).
     */
    public static void applyRuleToMatches(Element2 root, String styleName, Hashtable attrs, Hashtable styles,
                                          EditorContext editor) {
        // The selector is split by hand. "p.note" keeps tagName "p" and leaves className null,
        // ".note" gives className "note" and an empty tagName, and "td[align]" gives tagName "td"
        // with the bracketed part dropped.
        String className = null;
        String tagName = styleName;

        if (styleName.indexOf(".") != -1) {
            if (styleName.startsWith(".")) {
                className = styleName.substring(styleName.indexOf(".") + 1, styleName.length());
            }
            tagName = styleName.substring(0, styleName.indexOf("."));
        }

        if (styleName.indexOf("[") != -1) {
            tagName = styleName.substring(0, styleName.indexOf("["));
        }

        // A matching root has its whole subtree styled and is not searched further. Only a root
        // that does not match passes the selector on to each child, so a match nested under
        // another match is styled once, through its ancestor.
        if (root.getTagName().equals(tagName)) {
            applyStyleRecursive(root, attrs, styles, editor);
        } else if (className != null && className.equals(root.getAttributes().get("class"))) {
            applyStyleRecursive(root, attrs, styles, editor);
        } else if (styleName.equals("*")) {
            applyStyleRecursive(root, attrs, styles, editor);
        } else if (root.hasChildren()) {
            Enumeration childList = root.getChildren().elements();
            while (childList.hasMoreElements()) {
                applyRuleToMatches((Element2) childList.nextElement(), styleName, attrs, styles, editor);
            }
        }
    }

    /**
     * Tells whether a block element lies between the two offsets' nodes and their common ancestor.
     * Each side climbs from its nodeAtOffset result towards that ancestor, which is not tested
     * itself, and the first block found ends both loops.
     */
    public static boolean hasBlockBetween(int index1, int index2, DocumentModel doc) {
        boolean retVal = false;
        // walk up from the node at each offset to their common ancestor
        Node2[] nodeSet = { nodeAtOffset(index1, true, doc), nodeAtOffset(index2, true, doc) };
        Node2 topLevel = nodeSet[0].getCommonAncestor(nodeSet[1]);

        for (int i = 0; i < 2 && !retVal; i++) {
            while (nodeSet[i] != topLevel) {
                // stop at the first block element on the way
                if (((Element2) nodeSet[i]).isBlock()) {
                    retVal = true;
                    break;
                }
                nodeSet[i] = nodeSet[i].getParent();
            }
        }

        return retVal;
    }

    /**
     * Returns the lowest node holding both the token at index and the token before it, or the body
     * at the content start. With inBlock set and an ancestor that is a non-heading HtmlElement,
     * the result is instead the nearest HtmlElement at or above the token's own parent, with the
     * climb stopping at the ancestor.
     */
    public static Node2 nodeAtOffset(int index, boolean inBlock, DocumentModel doc) {
        Node2 element = doc.getToken(index).getParent();
        Node2 ancestor = (doc.getContentStart() < index)
                ? element.getCommonAncestor(doc.getToken(index - 1).getParent())
                : doc.getDocumentRoot().getBody();

        // If the token's parent is itself an HtmlElement, it is returned at once, even when it
        // lies deep below the ancestor.
        if (inBlock && (ancestor instanceof HtmlElement) && (!((HtmlElement) ancestor).isHeading())) {
            while (((element != ancestor) && !(element instanceof HtmlElement))) {
                element = element.getParent();
            }

            ancestor = element;
        }

        return ancestor;
    }

    /**
     * Prunes a set of elements in place. Elements that still directly hold a token are dropped
     * from the set, and each remaining element whose listed descendants are all in the set as well
     * is detached from the tree.
     */
    public static void refreshNodeSet(Vector elementSet, DocumentModel doc) {
        Node2 lastAdd = null;
        Node2 nextAdd = null;

        // elements that still hold tokens are taken out of the set
        for (int i = 0; i < doc.getTokenCount(); i++) {
            Token curToken = doc.getToken(i);
            nextAdd = curToken.getParent();

            // lastAdd skips runs of tokens that share a parent, so each run costs one contains and
            // remove instead of one per token.
            if (lastAdd != nextAdd) {
                if (elementSet.contains(nextAdd)) {
                    elementSet.removeElement(nextAdd);
                }
                lastAdd = nextAdd;
            }
        }

        // Detached elements stay in the vector, so indices do not shift during this loop, and a
        // detached element still counts as present when an ancestor of it is checked.
        for (int index = 0; index < elementSet.size(); index++) {
            boolean delete = true;
            Element2 curElement = (Element2) elementSet.elementAt(index);

            // An element with no children is always detached. An element with children is kept as
            // soon as any element returned by getElementsByTagName("*", false) is missing from the
            // set.
            if (curElement.hasChildren()) {
                ElementList childList = curElement.getElementsByTagName("*", false);

                for (int childIndex = 0; childIndex < childList.size(); childIndex++) {
                    if (!elementSet.contains(childList.elementAt(childIndex))) {
                        delete = false;
                        break;
                    }
                }
            }

            if (delete) {
                // remove the element from its parent
                try {
                    // Any exception from detaching, such as a NullPointerException when
                    // getParent() returns null, is ignored, and the loop goes on with the next
                    // element.
                    curElement.getParent().removeChild(curElement, true);
                } catch (Exception e) {
                }
            }
        }
    }

    public static void applyStyleRecursive(Element2 curNode, Hashtable deletedStyles, Hashtable setStyles,
                                           EditorContext editor) {
        // Styles the node before its children, depth first, passing both tables and the editor on
        // unchanged; every node in the subtree is cast to Element2.
        curNode.applyStyles(deletedStyles, setStyles, editor);
        if (curNode.hasChildren()) {
            Enumeration childList = curNode.getChildren().elements();
            while (childList.hasMoreElements()) {
                applyStyleRecursive((Element2) childList.nextElement(), deletedStyles, setStyles, editor);
            }
        }
    }

    /**
     * Walks up from <tt>child</tt> and returns the last node visited before reaching <tt>parent</tt>.
     *
     * @param parent the node at which the walk stops
     * @param child the node to start from
     * @param parentCheck if false, the walk also stops at an ancestor of <tt>parent</tt>
     * @return the last node visited (<tt>child</tt> itself if the walk stops at once)
     */
    public static Node2 findLastSibling(Node2 parent, Node2 child, boolean parentCheck) {
        Node2 currentNode = child;
        Node2 lastSibling = child;

        // The loop ends at parent or, when parentCheck is false, at the first node on the way that
        // contains parent. With parentCheck true, child must lie below parent, since nothing else
        // stops the walk. Example: child is a span in a p in the body and parent is the body: the
        // p is returned, the child of parent on the path.
        while ((currentNode != parent) && (parentCheck || !parent.isDescendantOf(currentNode))) {
            lastSibling = currentNode;
            currentNode = (Element2) currentNode.getParent();
        }

        return lastSibling;
    }

    /**
     * Moves the node holding the given token, or its ancestor below one of the old nodes, into the
     * matching new parent. Returns the node that now holds the token, or null if nothing more can be moved.
     */
    public static Node2 relocateNodes(ElementList oldNodes, ElementList newParents, Token cToken, Node2 heldDownNode,
                                      HtmlDocument document) {
        // oldNodes and newParents are parallel, so the node at index i moves under the new parent
        // at the same index. The pairs are scanned from last to first. heldDownNode carries the
        // node moved for an earlier token, so later tokens under that same node are left alone.
        int numElems = oldNodes.size();
        Node2 cParent = cToken.getParent();

        for (int index = numElems - 1; index >= 0; index--) {
            Node2 curNode = (Node2) oldNodes.elementAt(index);

            // A token directly under an old node is only reparented, and the old node is
            // remembered so that the following tokens can be matched against it.
            if (cParent == curNode) {
                cToken.setParent((Node2) newParents.elementAt(index));
                heldDownNode = cParent;
                break;
            }
            else if (heldDownNode != cParent) {
                // The parent is a direct child of the old node, so the whole parent moves in one
                // piece and is returned as the new heldDownNode.
                if (cParent.getParent() == curNode) {
                    ((Node2) newParents.elementAt(index)).appendChild(curNode.removeChild(cParent, false));
                    // moved nodes get their styles applied again
                    applyStyleRecursive((Element2) cParent, document.caret.getDeletedStyles(),
                            document.caret.getAppliedStyles(), document.editor);
                    heldDownNode = cParent;
                    return heldDownNode;
                }
                else if (cParent.isDescendantOf(curNode)) {
                    // The parent sits deeper inside the old node. Unless the last new parent is a
                    // td or body element, a parent that already lies inside it needs no move and
                    // is only recorded.
                    Node2 candidate = null;
                    Element2 insertInto = (Element2) newParents.lastElement();
                    String newParentName = insertInto.getTagName();

                    if (!newParentName.equals("td") &&
                      !newParentName.equals("body") &&
                      cParent.isDescendantOf(insertInto)) {
                        heldDownNode = cParent;
                        return heldDownNode;
                    }

                    // Climb to the child of the old node on the token's path. This overwrites
                    // cParent, which is why the return below reads the token's parent again.
                    while (cParent != curNode) {
                        candidate = cParent;
                        cParent = cParent.getParent();
                    }

                    ((Node2) newParents.elementAt(index)).appendChild(curNode.removeChild(candidate, false));
                    // moved nodes get their styles applied again
                    applyStyleRecursive((Element2) candidate, document.caret.getDeletedStyles(),
                            document.caret.getAppliedStyles(), document.editor);
                    heldDownNode = cToken.getParent();
                    return heldDownNode;
                }
                else {
                    // No pair matched. At index 0, the last pass, the result becomes the token's
                    // parent if that already lies in the last new parent, otherwise null, which
                    // ends the caller's loop.
                    if (index == 0) {
                        if (cParent.isDescendantOf((Node2) newParents.lastElement())) {
                            heldDownNode = cParent;
                        }
                        else {
                            heldDownNode = null;
                        }
                    }
                }
            }
        }
        return heldDownNode;
    }

    /**
     * Moves <tt>moveFromElement</tt> and all of its following siblings to the end of <tt>keepElement</tt>,
     * applying the styles again to each moved node.
     */
    public static void moveSiblingsInto(Node2 moveFromElement, Node2 keepElement, DocumentModel doc) {
        Node2 oldParent = moveFromElement.getParent();
        HtmlDocument hDoc = (HtmlDocument) doc;
        Hashtable styles = hDoc.caret.getDeletedStyles();
        Hashtable styleObj = hDoc.caret.getAppliedStyles();
        Node2 newPos;

        // The next sibling is read before the move, so the walk follows the old parent's children
        // rather than the node's new place. The do-while needs a non-null start and moves it even
        // when it has no siblings. Order is kept: from siblings A, B, C starting at B, keepElement
        // gains B and then C at its end.
        do {
            newPos = moveFromElement.getNextSibling();
            keepElement.appendChild(oldParent.removeChild(moveFromElement, false));
            applyStyleRecursive((Element2) moveFromElement, styles, styleObj, hDoc.editor);
            moveFromElement = newPos;
        }
        while (null != moveFromElement);
    }

    /**
     * Moves <tt>insertStart</tt> and all of its preceding siblings into <tt>newParent</tt>, each one inserted
     * before <tt>before</tt>, applying the styles again to each moved node.
     */
    public static void insertSiblingsBefore(Node2 insertStart, Node2 newParent, Node2 before, DocumentModel doc) {
        Node2 oldParent = insertStart.getParent();
        HtmlDocument hDoc = (HtmlDocument) doc;
        Hashtable styles = hDoc.caret.getDeletedStyles();
        Hashtable styleObj = hDoc.caret.getAppliedStyles();
        Node2 newPos;

        // The previous sibling is read before each move, so the walk continues backwards through
        // the old parent. Each node is inserted right before the node passed as before, and the
        // loop ends after the old parent's first child.
        do {
            newPos = insertStart.getPreviousSibling();
            newParent.insertBefore(oldParent.removeChild(insertStart, false), before);
            applyStyleRecursive((Element2) insertStart, styles, styleObj, hDoc.editor);
            insertStart = newPos;
        }
        while (null != insertStart);
    }

    /**
     * Moves all of the children of <tt>moveElement</tt> to the end of <tt>keepElement</tt>, applying the
     * styles again to each moved node.
     */
    public static void appendChildrenTo(Node2 moveElement, Node2 keepElement, DocumentModel doc) {
        Node2 newParent = keepElement;
        Node2 curElement = null;
        HtmlDocument hDoc = (HtmlDocument) doc;
        Hashtable styles = hDoc.caret.getDeletedStyles();
        Hashtable styleObj = hDoc.caret.getAppliedStyles();

        // Always taking the first child keeps the original order at the end of keepElement; the
        // loop relies on removeChild taking that child off moveElement in order to end.
        while (moveElement.hasChildren()) {
            curElement = moveElement.getFirstChild();
            newParent.appendChild(moveElement.removeChild(curElement, false));
            applyStyleRecursive((Element2) curElement, styles, styleObj, hDoc.editor);
        }
    }

    /**
     * Moves all of the children of <tt>moveElement</tt> into <tt>keepElement</tt>, inserted before the next
     * sibling of <tt>moveElement</tt> while that one is a descendant of <tt>keepElement</tt>, else appended.
     */
    public static void insertChildrenBefore(Node2 moveElement, Node2 keepElement, DocumentModel doc) {

        Node2 newParent = keepElement;
        Node2 curElement = null;
        HtmlDocument hDoc = (HtmlDocument) doc;
        Hashtable styles = hDoc.caret.getDeletedStyles();
        Hashtable styleObj = hDoc.caret.getAppliedStyles();

        // The anchor is moveElement's next sibling. Example: while anchor S is kept, children A
        // and then B are each inserted right before S, so they end up as A, B, S in their original
        // order.
        Node2 before = moveElement.getNextSibling();

        while (moveElement.hasChildren()) {
            curElement = moveElement.getFirstChild();
            // The anchor is dropped once it is not inside newParent, and from then on every
            // remaining child is appended.
            if (before != null) {
                if (!before.isDescendantOf(newParent)) {
                    before = null;
                }
            }
            newParent.insertBefore(moveElement.removeChild(curElement, false), before);
            applyStyleRecursive((Element2) curElement, styles, styleObj, hDoc.editor);
        }
    }

    /**
     * Clones the children of an element into <tt>parentElement</tt>, in the same order, and recurses
     * into each clone.
     */
    public static void cloneChildrenInto(Node2 cloneElement, Node2 parentElement) {
        Node2 child;
        Enumeration childList = cloneElement.getChildren().elements();

        // Each child is cloned and attached first; its own children are then read from the
        // original, not from the clone, and copied into the clone. A child whose clone() throws
        // CloneNotSupportedException is skipped together with its subtree.
        while (childList.hasMoreElements()) {
            try {
                Node2 original = (Node2) childList.nextElement();
                child = (Node2) original.clone();
                parentElement.appendChild(child);
                cloneChildrenInto(original, child);
            }
            catch (java.lang.CloneNotSupportedException cnse) {
            }
        }
    }

    /**
     * Collects the block elements around the given offsets and reparents them. Returns the element list of
     * the new parents.
     */
    public static ElementList collectBlockRange(int startPos, int endPos, HtmlDocument hDoc) {
        // Uses the plain mode: setNoClose false and no tag filter.
        return collectBlockRangeWith(startPos, endPos, hDoc, false, null);
    }

    /**
     * Merges the block holding the token at docStart into a matching container before it. docEnd
     * == -1 selects a mode that also switches segment blocks and may remove blocks named tagName.
     * A docEnd below docStart moves nodes only and then calls relocateNodes for the following
     * tokens. Any other docEnd, or docStart 0, returns null without changes. The result is the
     * list of containers that took nodes, or null.
     */
    public static ElementList collectBlockRangeWith(int docStart, int docEnd, HtmlDocument document,
                                                    boolean setNoClose, String tagName) {
        ElementList reshuffleNodes = null;
        ElementList heldDownNodes = null;

        Token curToken = null;
        Node2 curParent = null;

        try {
            // An offset outside the token range makes getToken throw, which is reported as null.
            curToken = document.getToken(docStart);
        } catch (Exception e) {
            return null;
        }

        curParent = curToken.getParent();

        // Tokens inside a hidden element are never merged.
        if (((Element2) curParent).isHidden()) {
            return null;
        }

        if (docStart > 0 && (docStart > docEnd || docEnd == -1)) {
            Token prevToken = document.getToken(docStart - 1);
            Node2 prevTokenParent = prevToken.getParent();
            // A token that shares its parent with the previous token is not at a block boundary,
            // so there is nothing to merge.
            if (curParent == prevTokenParent) {
                return heldDownNodes;
            }
            Node2 child = curParent;
            Node2 prevChild = curParent;

            // walk up to the ancestor of the current token that contains the previous token
            try {
                while (!prevTokenParent.isDescendantOf(child)) {
                    // prevChild ends as the node just below the shared ancestor on the current
                    // token's side. With a real range the climb instead stops at the first
                    // HtmlElement, which then becomes prevChild. Any exception during the climb
                    // yields null.
                    prevChild = child;

                    if (child instanceof HtmlElement && docEnd != -1) {
                        break;
                    }
                    child = child.getParent();
                }
            } catch (Exception e) {
                return null;
            }
            // With a tag filter, only a block of that tag is merged.
            if ((tagName != null) && !((Element2) prevChild).getTagName().equals(tagName)) {
                return null;
            }

            // A merge needs a previous sibling to merge into. In the -1 mode, an HtmlElement
            // prevChild is not merged.
            if ((!(prevChild instanceof HtmlElement) || docEnd != -1) &&
                prevChild.getPreviousSibling() != null) {

                // curParentOfParent is the candidate container before prevChild, and
                // newCurParentOfParent is the container that matched on the previous pass. Each
                // pass pairs one level of prevChild with one candidate further back.
                Element2 curParentOfParent = (Element2) prevChild.getPreviousSibling();
                Element2 newCurParentOfParent = null;
                ElementList movedChildren = null;

                while (prevChild != null) {
                    // A candidate qualifies when it is neither inline, hidden nor block, matches
                    // prevChild and holds the previous token's parent. The pair is recorded at the
                    // same index in heldDownNodes and reshuffleNodes, the layout that
                    // relocateNodes expects.
                    if (curParentOfParent != null && !curParentOfParent.isInline() &&
                      !curParentOfParent.isHidden() && !curParentOfParent.isBlock() &&
                      ((Element2) prevChild).matches(curParentOfParent) &&
                      prevTokenParent.isWithin(curParentOfParent)) {

                        if (heldDownNodes == null) {
                            heldDownNodes = new ElementList();
                        }
                        heldDownNodes.addElement(curParentOfParent);

                        if (reshuffleNodes == null) {
                            reshuffleNodes = new ElementList();
                        }
                        reshuffleNodes.addElement(prevChild);

                        if (newCurParentOfParent == null) {
                            // Only on the first match is prevChild taken out of its parent; later
                            // passes work on its descendants.
                            prevChild.getParent().removeChild(prevChild, false);

                            if (docEnd == -1) {
                                // tokens and segments of the removed block move to its previous sibling
                                for (Segment currentTokenSeg = document.getSegmentAt(docStart);
                                  currentTokenSeg != null && currentTokenSeg.getBlock().isWithin(prevChild);
                                  currentTokenSeg = document.getNextSegment(currentTokenSeg)) {
                                    // Only segments with paragraph style 6 whose block is not an
                                    // li and holds no li are touched, and hr blocks are left as
                                    // they are.
                                    if (currentTokenSeg.getParagraphStyle() == 6 &&
                                      !((Element2) currentTokenSeg.getBlock()).getTagName().equals("li") &&
                                      !((Element2) currentTokenSeg.getBlock()).containsTag("li")) {
                                        for (int i = currentTokenSeg.getStart(); i < currentTokenSeg.getEnd(); i++) {
                                            Token listToken = document.getToken(i);
                                            Element2 listParent = (Element2) listToken.getParent();

                                            if (listParent instanceof HtmlElement &&
                                              listParent == prevChild && docEnd == -1 &&
                                              !((Element2) currentTokenSeg.getBlock()).getTagName().equals("hr") &&
                                              !setNoClose) {
                                                listToken.setParent(curParentOfParent);
                                            }
                                        }

                                        if (currentTokenSeg.getBlock() == prevChild &&
                                          !((Element2) currentTokenSeg.getBlock()).getTagName().equals("hr") &&
                                          docEnd == -1) {
                                            currentTokenSeg.setBlock(curParentOfParent);
                                        }
                                    }
                                }
                            }
                        }

                        // Children queued on the previous pass go to that pass's container.
                        // childParent is read before the move because afterwards the child's
                        // parent is the container, and the token loop must match tokens that still
                        // point at the old parent.
                        if (movedChildren != null) {
                            int numElems = movedChildren.size();

                            // move the entries of the list one at a time, always taking the first one
                            for (int i = 0; i < numElems; i++) {
                                Node2 childParent = ((Node2) movedChildren.elementAt(0)).getParent();

                                newCurParentOfParent.appendChild(((Node2) movedChildren.elementAt(0)).getParent()
                                        .removeChild((Node2) movedChildren.elementAt(0), false));

                                for (Segment currentTokenSeg = document.getSegmentAt(docStart);
                                  currentTokenSeg != null && currentTokenSeg.getBlock().isWithin(prevChild);
                                  currentTokenSeg = document.getNextSegment(currentTokenSeg)) {
                                    // Here the filter is the absence of an li ancestor, and a
                                    // segment's block is switched only when its paragraph type is
                                    // NORMAL_LIST_TYPE.
                                    if (currentTokenSeg.getParagraphStyle() == 6 &&
                                      null == (((Element2) currentTokenSeg.getBlock()).findAncestor("li"))) {
                                        for (int i2 = currentTokenSeg.getStart(); i2 < currentTokenSeg.getEnd(); i2++) {
                                            Token listToken = document.getToken(i2);
                                            Element2 listParent = (Element2) listToken.getParent();

                                            if (listParent instanceof HtmlElement &&
                                              listParent == childParent && docEnd == -1 &&
                                              !((Element2) currentTokenSeg.getBlock()).getTagName().equals("hr") &&
                                              !setNoClose) {
                                                listToken.setParent(newCurParentOfParent);
                                            }
                                        }

                                        if (currentTokenSeg.getBlock() == childParent &&
                                          currentTokenSeg.getParagraphType().equals(
                                                  ParagraphManager.ParagraphType.NORMAL_LIST_TYPE) &&
                                          docEnd == -1 &&
                                          !((Element2) currentTokenSeg.getBlock()).getTagName().equals("hr")) {
                                            currentTokenSeg.setBlock(newCurParentOfParent);
                                        }
                                    }
                                }
                            }
                        }

                        // Advance: the matched container is remembered, and the next candidate is
                        // the element returned by getPreviousElement().
                        newCurParentOfParent = curParentOfParent;
                        curParentOfParent = (Element2) curParentOfParent.getPreviousElement();

                        // With a real range the walk descends into prevChild's first child, but
                        // only while that child is or holds the current token's parent, so it
                        // follows the path down towards the token.
                        if (docEnd != -1) {
                            prevChild = prevChild.getFirstChild();
                            if (curParent != prevChild && !curParent.isDescendantOf(prevChild)) {
                                prevChild = null;
                            }
                        }
                        else {
                            // In the -1 mode, a container named tagName queues prevChild's
                            // children for the next pass. prevChild itself is removed when it
                            // still has a parent and is named tagName, after the segment at
                            // docStart has been moved to that parent.
                            if (newCurParentOfParent.getTagName().equals(tagName)) {
                                movedChildren = prevChild.getChildren();
                            }
                            Node2 next = prevChild.getFirstChild();

                            if ((prevChild.getParent() != null) && (tagName != null) &&
                              ((Element2) prevChild).getTagName().equals(tagName)) {
                                // the segment at the caret must not keep the removed block
                                if (document.getSegmentAt(docStart).getBlock() == prevChild) {
                                    document.getSegmentAt(docStart).setBlock(prevChild.getParent());
                                }
                                prevChild.getParent().removeChild(prevChild, false);
                            }
                            prevChild = next;
                        }
                    }
                    else {
                        // No further candidate matches: children still queued are flushed into the
                        // last matched container, and the walk stops.
                        if (newCurParentOfParent != null && movedChildren != null) {

                            int numElems = movedChildren.size();

                            for (int i = 0; i < numElems; i++) {
                                Node2 childParent = ((Node2) movedChildren.elementAt(0)).getParent();
                                newCurParentOfParent.appendChild(((Node2) movedChildren.elementAt(0)).getParent()
                                        .removeChild((Node2) movedChildren.elementAt(0), false));

                                for (Segment currentTokenSeg = document.getSegmentAt(docStart);
                                  currentTokenSeg != null && currentTokenSeg.getBlock().isWithin(prevChild);
                                  currentTokenSeg = document.getNextSegment(currentTokenSeg)) {
                                    if (currentTokenSeg.getParagraphStyle() == 6 &&
                                      null == ((Element2) currentTokenSeg.getBlock()).findAncestor("li")) {
                                        for (int i2 = currentTokenSeg.getStart(); i2 < currentTokenSeg.getEnd(); i2++) {
                                            Token listToken = document.getToken(i2);
                                            Element2 listParent = (Element2) listToken.getParent();

                                            if (listParent instanceof HtmlElement &&
                                              listParent == childParent && docEnd == -1 &&
                                              !((Element2) currentTokenSeg.getBlock()).getTagName().equals("hr") &&
                                              !setNoClose) {
                                                listToken.setParent(newCurParentOfParent);
                                            }
                                        }
                                        if (currentTokenSeg.getBlock() == childParent &&
                                          currentTokenSeg.getParagraphType().equals(
                                                  ParagraphManager.ParagraphType.NORMAL_LIST_TYPE) &&
                                          docEnd == -1 &&
                                          !((Element2) currentTokenSeg.getBlock()).getTagName().equals("hr")) {
                                            currentTokenSeg.setBlock(newCurParentOfParent);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
            }
        }

        // For a real range, every token from docStart up to contentEnd - 2 goes through
        // relocateNodes, which carries heldDownNode from token to token; a null result ends the
        // pass early.
        if (docEnd != -1 && heldDownNodes != null && heldDownNodes.size() > 0) {

            Node2 heldDownNode = null;
            int length = document.getContentEnd() - 1;

            for (int i = docStart; i < length; i++) {
                heldDownNode = relocateNodes(reshuffleNodes, heldDownNodes, document.getToken(i), heldDownNode,
                        document);

                if (heldDownNode == null) {
                    break;
                }
            }

            reshuffleNodes.compact();
            heldDownNodes.compact();

            return heldDownNodes;
        }

        return heldDownNodes;
    }

    /**
     * This tests whether two nodes are span equal... what this means is that if the two elements are SPANS, then each
     * key of the left element's style properties must also be present in the right one. This is only done if both
     * have the same number of properties.
     */
    public static boolean haveSameSpanAttributes(Element2 lelement, Element2 relement) {
        // Only keys are compared, not values: {color: red} against {color: blue} gives true. With
        // equal sizes and every left key found on the right, the two key sets are equal. Any pair
        // that is not two spans gives false.
        boolean retVal = false;

        if (relement.getTagName().equals("span") && lelement.getTagName().equals("span")) {
            Hashtable leftAttrs = lelement.getStyleInfo().properties;
            Hashtable rightAttrs = relement.getStyleInfo().properties;
            retVal = true;

            if (leftAttrs.size() != rightAttrs.size()) {
                retVal = false;
            }
            else {
                Enumeration leftEnum = leftAttrs.keys();

                while (leftEnum.hasMoreElements()) {
                    Object tmpKey = leftEnum.nextElement();

                    if (rightAttrs.get(tmpKey) == null) {
                        retVal = false;
                        break;
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Prints each token with the chain of its ancestors up to the body.
     */
    public static void dumpDocument(DocumentModel docModel) {
        // Prints the root, then one line per token in the form "offset = tag:hash tag:hash ...
        // type : t", naming each ancestor from the token's parent up to and including the body.
        DocumentModel model = docModel;
        System.out.println(model.getDocumentRoot().toString());
        Token curToken;
        Element2 parentElem;
        int maxTokens = model.getTokenCount();

        for (int i = 0; i < maxTokens; i++) {
            curToken = model.getToken(i);
            parentElem = (Element2) curToken.getParent();

            StringBuffer dumpString = new StringBuffer();
            System.out.print("" + curToken.getOffset() + " = ");

            while (null != parentElem) {
                String curName = parentElem.getTagName();
                dumpString.append(curName + ":" + parentElem.hashCode()).append(" ");

                if (curName.equals("body")) {
                    break;
                }
                parentElem = (Element2) parentElem.getParent();
            }

            // parentElem is non-null only when the climb stopped at a body element, so "-- null"
            // marks a token whose chain ends without one.
            if (null == parentElem) {
                dumpString.append("-- null ");
            }

            dumpString.append("type : " + curToken.getType());

            System.out.println(dumpString.toString());
        }

    }

    /**
     * Copies a dump of the tokens and their ancestors to the system clipboard; switched off.
     */
    public static void copyDebugToClipboard(DocumentModel docModel, EditorContext editor) {
        final boolean debug = false;
        if (debug) {
            DocumentModel model = docModel;
            StringBuffer dumpBuffer = new StringBuffer(model.getDocumentRoot().toString());
            dumpBuffer.append('\n');
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
              new StringSelection(dumpBuffer.toString()), editor.getClipboardOwner());

            Token curToken;
            Element2 parentElem;
            int maxTokens = model.getTokenCount();

            for (int i = 0; i < maxTokens; i++) {
                curToken = model.getToken(i);
                parentElem = (Element2) curToken.getParent();

                dumpBuffer.append("" + curToken.getOffset() + " = ");

                while (null != parentElem) {
                    String curName = parentElem.getTagName();
                    dumpBuffer.append(curName + ":" + parentElem.hashCode()).append(" ");

                    if (curName.equals("body")) {
                        break;
                    }
                    parentElem = (Element2) parentElem.getParent();
                }

                if (null == parentElem) {
                    dumpBuffer.append("-- null ");
                }

                dumpBuffer.append('\n');
            }

            if (debug) {
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                  new StringSelection(dumpBuffer.toString()), editor.getClipboardOwner());
            }
        }
    }

    /**
     * Prints each paragraph segment with its range, its enclosing table, row or cell and
     * the chain of its block's ancestors up to the body.
     */
    public static void dumpParagraphs(DocumentModel model) {
        System.out.println(model.getDocumentRoot().toString());
        // Segments are numbered from 1 in enumeration order. The number advances for every
        // segment, including those without a block, which print no node details.
        int cnt = 1;
        Element2 parentElem;
        for (Enumeration e = model.getSegments(); e.hasMoreElements();) {
            Segment seg = (Segment) e.nextElement();
            System.out.print(cnt + " Start : " + seg.getStart() + ", End : " + seg.getEnd());
            // Only the most specific container found is printed: the cell if the row has one at
            // the segment start, otherwise the row, otherwise the table.
            TableLayout table = model.findTableAt(seg.getStart());
            if (null != table) {
                TableLayout.Row row = table.findRowAt(seg.getStart());
                if (null != row) {
                    TableLayout.Cell cell = row.findCellAt(seg.getStart());
                    if (null != cell) {
                        System.out.print(", Cell : " + cell.getElement().getTagName() +
                          ":" + cell.getElement().hashCode() + " ");
                    } else {
                        System.out.print(", Row : " + row.getDocument().getTagName() + ":" +
                          row.getDocument().hashCode() + " ");
                    }
                } else {
                    System.out.print(", Table : " + table.getWriter().getTagName() + ":" +
                      table.getWriter().hashCode() + " ");
                }
            }
            parentElem = (Element2) seg.getBlock();
            if (null != parentElem) {
                System.out.print(", Node : ");
                StringBuffer dumpString = new StringBuffer();
                String curName = parentElem.getTagName();

                dumpString.append(curName + ":" + parentElem.hashCode()).append(" ");

                // The climb has no null check, so it needs the block to have a body ancestor; a
                // block that is itself the body prints only its own name.
                if (!curName.equals("body")) {
                    parentElem = (Element2) parentElem.getParent();
                    while (!parentElem.getTagName().equals("body")) {
                        curName = parentElem.getTagName();
                        dumpString.append(curName + ":" + parentElem.hashCode()).append(" ");
                        parentElem = (Element2) parentElem.getParent();
                    }
                }
                System.out.println(dumpString.toString());

                System.out.println("  Paragraph style : " + seg.getParagraphStyle() +
                  ", paragraph type : " + seg.getParagraphType().getLabel() +
                  ", left margin : " + seg.getLeftMargin() + ", right margin : " + seg.getRightMargin());
            }
            cnt++;
        }
    }

    /**
     * @param n the number of spaces
     * @return a string of <tt>n</tt> spaces
     */
    private static String indent(int n) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < n; i++) {
            buffer.append(" ");
        }
        return buffer.toString();
    }

    private static void dumpTable(TableLayout table, int indentcnt) {
        // Recursive printer: the TABLE line starts at indentcnt, each ROW at +4, each CELL at +8
        // and each paragraph at +12. A table nested in a cell is printed by a new call with base
        // +12, so its rows land at +16.
        int indentStep = 4;

        int start = table.getStartIndex();
        int end = table.getEndIndex();

        System.out.print(indent(indentcnt) + "TABLE: Start : " + start + ", End : " + end);
        StringBuffer dumpString = new StringBuffer();
        Element2 parentElem = table.getWriter();
        if (null != parentElem) {
            System.out.print(", Node : ");
            String curName = parentElem.getTagName();
            dumpString.append(curName + ":" + parentElem.hashCode()).append(" ");

            if (!curName.equals("body")) {
                parentElem = (Element2) parentElem.getParent();
                while (!parentElem.getTagName().equals("body")) {
                    curName = parentElem.getTagName();
                    dumpString.append(curName + ":" + parentElem.hashCode()).append(" ");
                    parentElem = (Element2) parentElem.getParent();
                }
            }
        }
        System.out.println(dumpString.toString());

        // Rows are fetched by start and length, end - start, which covers the table's whole offset
        // range.
        TableLayout.Row[] rows = table.getRowsInRange(start, end - start);
        for (int row = 0; row < rows.length; row++) {
            System.out.print(indent(indentcnt + indentStep) + "ROW: Start : " + rows[row].getTop() + ", End : " +
                    rows[row].getBottom());
            Element2 rowElem = rows[row].getDocument();
            // One buffer serves every line and is emptied before each row, cell and paragraph.
            // println runs even when there is no node, so each header line is always ended.
            dumpString.setLength(0);
            if (null != rowElem) {
                System.out.print(", Node : ");
                String curName = rowElem.getTagName();
                dumpString.append(curName + ":" + rowElem.hashCode()).append(" ");

                if (!curName.equals("body")) {
                    rowElem = (Element2) rowElem.getParent();
                    while (!rowElem.getTagName().equals("body")) {
                        curName = rowElem.getTagName();
                        dumpString.append(curName + ":" + rowElem.hashCode()).append(" ");
                        rowElem = (Element2) rowElem.getParent();
                    }
                }
            }
            System.out.println(dumpString.toString());

            Vector cells = rows[row].elements;
            for (int cell = 0; cell < cells.size(); cell++) {
                TableLayout.Cell c = (TableLayout.Cell) cells.elementAt(cell);
                // A cell whose getState() returns 1 is printed under the INVALIDCELL label with
                // its location, or "null", instead of its offsets and children.
                if (c.getState() == 1) {
                    System.out.print(indent(indentcnt + indentStep * 2) + "INVALIDCELL: " + "Owner : ");
                    if (null == c.getLocation()) {
                        System.out.println("null");
                    } else {
                        System.out.println("[x=" + c.getLocation().x +
                          ",y=" + c.getLocation().y + "]");
                    }
                } else {
                    System.out.print(indent(indentcnt + indentStep * 2) + "CELL: Start : " + c.getStartOffset() +
                            ", End : " + c.getEndOffset());
                    Element2 cellElem = c.getElement();
                    dumpString.setLength(0);
                    if (null != cellElem) {
                        System.out.print(", Node : ");
                        String curName = cellElem.getTagName();
                        dumpString.append(curName + ":" + cellElem.hashCode()).append(" ");

                        if (!curName.equals("body")) {
                            cellElem = (Element2) cellElem.getParent();
                            while (!cellElem.getTagName().equals("body")) {
                                curName = cellElem.getTagName();
                                dumpString.append(curName + ":" + cellElem.hashCode()).append(" ");
                                cellElem = (Element2) cellElem.getParent();
                            }
                        }
                    }
                    System.out.println(dumpString.toString());

                    Vector cellChildren = c.children;
                    // Cell children are printed in order: a Segment gives a PARA line, a
                    // TableLayout gives a nested dump, and anything else is passed over.
                    for (int child = 0; child < cellChildren.size(); child++) {
                        if (cellChildren.elementAt(child) instanceof Segment) {
                            Segment seg = (Segment) cellChildren.elementAt(child);
                            System.out.print(indent(indentcnt + indentStep * 3) + "PARA: Start : " + seg.getStart() +
                                    ", End : " + seg.getEnd());
                            Element2 segElem = (Element2) seg.getBlock();
                            dumpString.setLength(0);
                            if (null != segElem) {
                                System.out.print(", Node : ");
                                String curName = segElem.getTagName();
                                dumpString.append(curName + ":" + segElem.hashCode()).append(" ");

                                if (!curName.equals("body")) {
                                    segElem = (Element2) segElem.getParent();
                                    while (!segElem.getTagName().equals("body")) {
                                        curName = segElem.getTagName();
                                        dumpString.append(curName + ":" + segElem.hashCode()).append(" ");
                                        segElem = (Element2) segElem.getParent();
                                    }
                                }
                            }
                            System.out.println(dumpString.toString());
                        } else if (cellChildren.elementAt(child) instanceof TableLayout) {
                            dumpTable((TableLayout) cellChildren.elementAt(child), indentcnt + (indentStep * 3));
                        }
                    }

                }
            }
        }
    }

    /**
     * @param model the document to dump
     * @param pos the offset of the table to dump
     * @param all whether all tables of the document are dumped
     */
    public static void dumpTables(DocumentModel model, int pos, boolean all) {
        System.out.println(model.getDocumentRoot().toString());
        // With all set, pos is not used; cnt only decides whether the no-table message goes to
        // standard error.
        if (all) {
            int cnt = 0;
            for (Enumeration e = model.getTables(); e.hasMoreElements();) {
                TableLayout table = (TableLayout) e.nextElement();
                dumpTable(table, 0);
                cnt++;
            }
            if (cnt == 0) {
                System.err.println("No table in document");
            }
        } else {
            if (model.hasTableAt(pos)) {
                dumpTable(model.getTableAt(pos), 0);
            } else {
                System.err.println("No table in current position");
            }
        }
    }


    /**
     * Checks whether <tt>lelement</tt> matches <tt>relement</tt>, either directly or through the element
     * it finds by the tag name of <tt>relement</tt>.
     *
     * @param lelement the element to compare
     * @param relement the element to compare against
     * @return true if one of the two matches
     */
    public static boolean isNestedIn(Element2 lelement, Element2 relement) {
        Element2 parent = null;
        boolean retVal = false;

        // The direct match is tried first. Otherwise findByTagName, given relement's tag, supplies
        // a second element to match, and a null result leaves the answer false.
        if (lelement.matches(relement)) {
            retVal = true;
        } else if ((parent = lelement.findByTagName(relement.getTagName())) != null &&
          parent.matches(relement)) {
            retVal = true;
        }

        return retVal;
    }

    /**
     * Removes the children of <tt>root</tt>. Hidden block children are kept unless <tt>hiddenTokens</tt> is set.
     */
    public static void applyToChildren(Node2 root, boolean hiddenTokens, boolean recurse) {
        // A null root is ignored; recurse is passed straight to removeChild for each removed
        // child.
        if (root == null) {
            return;
        }
        ElementList nodes = root.getChildren();
        if (null != nodes) {
            int i = 0;
            // The index advances only past a kept child. After a removal the same index is read
            // again, so the loop relies on removeChild shortening the list returned by
            // getChildren(). With hiddenTokens set, every child is removed.
            while (i < nodes.size()) {
                Element2 child = (Element2) nodes.elementAt(i);

                if (!hiddenTokens && child.isBlock() && child.isHidden()) {
                    i++;
                    continue;
                }
                root.removeChild(child, recurse);
            }
        }
    }

    /**
     * Checks to see if the current token is a flagged cell
     */
    public static boolean isFlaggedCell(Token t) {
        // Only a ContentBuilder token can qualify, and it needs both isFlagged() and isCell() to
        // be true.
        if (t instanceof ContentBuilder) {
            ContentBuilder cb = (ContentBuilder) t;
            if (cb.isFlagged() && cb.isCell()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inserts <tt>newParent</tt> into <tt>parent</tt>, before the child of <tt>parent</tt> that holds the tokens
     * of the segment from <tt>stop</tt> on, or appended at the end.
     */
    public static Node2 moveParagraphOut(HtmlDocument document,
                                         Segment segment,
                                         Node2 parent,
                                         Node2 newParent,
                                         int stop) {
        // Tokens from stop up to the segment end are scanned, and the first token not parented
        // directly by parent decides where newParent goes; every path returns newParent itself.
        int tokenEnd = segment.getEnd();
        int index;
        Token currentToken = null;
        for (index = stop; index < tokenEnd; index++) {
            currentToken = document.getToken(index);
            // A token whose parent contains parent lies outside it, so newParent goes to the end
            // of parent.
            if (parent.isDescendantOf(currentToken.getParent())) {
                parent.appendChild(newParent);
                return newParent;
            } else if (currentToken.getParent().isDescendantOf(parent)) {
                // insert before the child of parent that holds the token
                Node2 traverseNode = currentToken.getParent();
                // Climb to the child of parent on the token's path. If the step inside the try
                // throws, the trace is printed and the token's own parent is used as the insertion
                // point instead.
                while (traverseNode.getParent() != parent) {
                    try {
                        traverseNode = traverseNode.getParent();
                    } catch (Exception e) {
                        e.printStackTrace();
                        traverseNode = currentToken.getParent();
                        break;
                    }
                }
                parent.insertBefore(newParent, traverseNode);
                return newParent;
            } else if (currentToken.getParent() != parent) {
                parent.appendChild(newParent);
                return newParent;
            }
        }
        // all remaining tokens belong to parent itself
        if (hasTextChild(segment)) {
            // newParent is placed mid-way only when the block has an HtmlElement child, is parent
            // itself, and the next segment's block lies under parent. It then goes before the
            // child of parent that holds the first token of the next segment not directly in
            // parent; all other cases append.
            Segment nextSegment = document.getNextSegment(segment);
            if (parent == segment.getBlock() && nextSegment != null) {
                if (((Element2) nextSegment.getBlock()).isDescendantOf(parent)) {
                    Token currentTokenOfP = null;
                    Node2 adjacentParent = null;
                    // If every token of the next segment belongs directly to parent,
                    // adjacentParent stays null and is passed to insertBefore as it is.
                    int start = nextSegment.getStart();
                    int end = nextSegment.getEnd();
                    for (int idx = start; idx < end; idx++) {
                        currentTokenOfP = document.getToken(idx);
                        if (currentTokenOfP.getParent().equals(parent)) {
                            continue;
                        }
                        adjacentParent = currentTokenOfP.getParent();
                        if (adjacentParent.isDescendantOf(parent)) {
                            while (!adjacentParent.getParent().equals(parent)) {
                                adjacentParent = adjacentParent.getParent();
                            }
                        }
                        break;
                    }
                    parent.insertBefore(newParent, adjacentParent);
                    return newParent;
                } else {
                    parent.appendChild(newParent);
                }
            } else {
                parent.appendChild(newParent);
            }
        } else {
            parent.appendChild(newParent);
        }
        return newParent;
    }

    /**
     * Returns true if the block of the segment has an HtmlElement child
     */
    public static boolean hasTextChild(Segment segment) {
        // Any exception while reading the block's children gives false. Otherwise the answer is
        // true as soon as one child is an HtmlElement, and each child is cast to Element2 along
        // the way.
        Element2 segParent = (Element2) segment.getBlock();
        Enumeration children;
        try {
            children = segParent.getChildren().elements();
        } catch (Exception e) {
            return false;
        }

        while (children.hasMoreElements()) {
            Element2 child = (Element2) children.nextElement();

            if (child instanceof HtmlElement) {
                return true;
            }
        }

        return false;
    }


    /**
     * Checks whether the segment is the first (type 1), the last (type 2) or either (type 0) of a run of
     * segments whose blocks lie within the segment's block.
     */
    public static boolean needsSeparator(HtmlDocument document, Segment startSegment, int type) {
        if (startSegment == null) {
            return false;
        }

        Node2 startSegmentParent = startSegment.getBlock();
        Segment prevSegment = document.getPreviousSegment(startSegment);
        Segment nextSegment = document.getNextSegment(startSegment);
        boolean prevDiffParent = false;
        boolean nextDiffParent = false;

        // Only block segments can open or close a run.
        if (!((Element2) startSegmentParent).isBlock()) {
            return false;
        }

        // prevDiffParent means the segment opens its run: there is no previous segment, or the
        // previous one lies outside the block.
        if ((prevSegment == null) || !prevSegment.getBlock().isWithin(startSegmentParent)) {
            prevDiffParent = true;
        }
        // nextDiffParent means the segment closes its run: there is no next segment, or the next
        // one is outside while the previous one is inside or absent. The following check also sets
        // both flags when both neighbours are outside.
        if ((nextSegment == null) || (!nextSegment.getBlock().isWithin(startSegmentParent) &&
          ((prevSegment == null) || prevSegment.getBlock().isWithin(startSegmentParent)))) {
            nextDiffParent = true;
        }
        if ((prevSegment != null) && !prevSegment.getBlock().isWithin(startSegmentParent) && (nextSegment != null) &&
          !nextSegment.getBlock().isWithin(startSegmentParent)) {
            nextDiffParent = prevDiffParent = true;
        }

        // Type 0 asks for either flag, type 1 for the opening flag and type 2 for the closing
        // flag; any other type gives false. Example: previous segment outside and next inside
        // gives true for types 0 and 1 and false for type 2.
        if (((type == 0) && (prevDiffParent || nextDiffParent)) || ((type == 1) && prevDiffParent) ||
          ((type == 2) && nextDiffParent) ||
          ((type == 2) && nextDiffParent && prevDiffParent)) {
            return true;
        }

        return false;
    }

    /**
     * Return number of siblings
     */
    public static int countListSiblings(HtmlDocument document, Segment startSegment) {
        // The segment itself is never counted. Example: three consecutive segments whose blocks
        // lie within the list, asked from the first: if needsSeparator reports it as opening its
        // run, the other two are counted and 2 is returned. Otherwise the segments before it are
        // counted instead.
        int count = 0;
        Node2 startSegmentParent = startSegment.getBlock();
        // Non-list blocks and lists without children count as 0.
        if (!((Element2) startSegmentParent).isList()) {
            return 0;
        }

        if (!startSegmentParent.hasChildren()) {
            return 0;
        }

        if (needsSeparator(document, startSegment, 1)) { // following siblings
            Segment nextSegment = document.getNextSegment(startSegment);
            while (nextSegment != null) {
                if (!nextSegment.getBlock().isWithin(startSegmentParent)) {
                    break;
                }
                count++;
                nextSegment = document.getNextSegment(nextSegment);
            }
        } else {
            Segment prevSegment = document.getPreviousSegment(startSegment);
            while (prevSegment != null) {
                if (!prevSegment.getBlock().isWithin(startSegmentParent)) {
                    break;
                }
                count++;
                prevSegment = document.getPreviousSegment(prevSegment);
            }
        }

        return count;
    }

    /**
     * Counts number of tables found from the element of the given table on.
     *
     * @param tableLayout a <code>tableLayout</code> type
     * @return an <code>int</code> number of nested tables
     */
    public static int countNestedTables(TableLayout tableLayout) {
        int count = 0;
        Element2 element = tableLayout.getWriter();

        // Each search starts from the element found last, so the loop counts how many times
        // findNext for "table" returns an element before it returns null; the table's own element
        // is only the starting point.
        while (null != (element = element.findNext("table", null, false, null))) {
            count++;
        }

        return count;
    }

    /**
     * Returns the range of offsets covered by the link at the given offset, or null if there is no link.
     */
    public static Point findLinkRange(int offset, DocumentModel doc) {
        // The link is the nearest a ancestor of the token's parent; neighbouring tokens belong to
        // the range while their own a ancestor matches() it.
        Element2 link = ((Element2) doc.getToken(offset).getParent()).findAncestor("a");
        if (link == null) {
            return null;
        }
        Point range = new Point();
        int start = offset;
        // Walk back one token at a time. Example: offset 10 in a link covering tokens 7 to 12:
        // token 6 is the first to fail, seen when start has dropped to 5, so start += 2 gives 7.
        // If the token at the content start still matches, start falls one below it and start++
        // brings it back.
        while (true) {
            int current = start;
            start = current - 1;
            Element2 element = ((Element2) doc.getToken(current).getParent()).findAncestor("a");
            if (element == null || !element.matches(link)) {
                start += 2;
                break;
            }
            if (start < doc.getContentStart()) {
                start++;
                break;
            }
        }
        range.x = start;
        int end = offset;
        Element2 element;
        // Walk forward until a token fails or end passes contentEnd, then step back one. With the
        // same link, end stops at 13 and range.y becomes 12, the link's last token, so both ends
        // of the range are inclusive.
        do {
            end++;
            element = ((Element2) doc.getToken(end).getParent()).findAncestor("a");
        } while (end <= doc.getContentEnd() && element != null && element.matches(link));
        end--;
        range.y = end;
        return range;
    }

    /**
     * Calls clear on the element and on all of its descendants.
     */
    public static void clearChildrenRecursive(Element2 rootNode) {
        // The node is cleared before its children are counted, so the recursion covers the
        // children still present after clear() returns, in index order.
        rootNode.clear();
        int childCount = rootNode.getChildCount();
        for (int i = 0; i < childCount; i++) {
            clearChildrenRecursive((Element2) rootNode.getChildAt(i));
        }
    }
}
