package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.nodes.HtmlElement;
import com.dallator.eop.editor.document.nodes.HtmlDocument;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.html.StyleMerger;
import com.dallator.eop.editor.util.LinkedObjectList;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

/**
 * This class provides static editing utility functions.
 */
public final class DocumentUtils {

    /**
     * Snaps a given selection point (range) <var>in</var> into a valid selection
     * point <var>out</var>.
     *
     * @param context The document context for the snap operation.
     * @param range   The selection point to be snapped.
     * @param expand  If <code>true</code>, an empty range is enlarged, otherwise
     *                it remains an insertion point.
     * @return The (possibly) modified selection point.
     */
    public static Point snapSelectionPoint(DocumentContext context, Point range, boolean expand) {
        // A reversed range is collapsed onto its start: (7, 3) becomes (7, 7). This changes the
        // caller's Point, which is also the object the early return hands back.
        if (range.x > range.y)
            range.y = range.x;

        // An insertion point is only snapped when expanding; ranges at the
        // document edges are returned unchanged.
        if ((range.x == range.y && !expand)
                || context.getFirstIndex() >= range.y
                || context.getSize() - 2 < range.x) {
            return range;
        }

        // Find the last inner-most block node common to
        // the range start and end points.
        int startPoint = range.x, endPoint = range.y;
        TreeNode2 startNode, endNode;
        {
            startNode = context.getChar(startPoint).getParent();
            while (((HtmlElement) startNode).isSkippable())
                startNode = startNode.getParent();
            {
                // Compare with the character before the start. At the first index there is none,
                // so inside the body the start node's parent is used instead, widening the start
                // by one level.
                TreeNode2 check = context.getFirstIndex() >= startPoint ?
                                  null : context.getChar(startPoint - 1).getParent();
                if (null == check && startNode.isDescendant(context.getDocumentTree().getBody()))
                    check = startNode.getParent();

                // If the start sits on a node boundary, the common ancestor is used so the start
                // node covers both sides.
                if (null != check && !check.contains(startNode))
                    startNode = check.commonAncestor(startNode);
            }

            endNode = context.getChar(endPoint).getParent();
            {
                TreeNode2 check = context.getFirstIndex() >= endPoint ?
                                  null : context.getChar(endPoint - 1).getParent();

                while (((HtmlElement) endNode).isSkippable())
                    endNode = endNode.getParent();
                if (null != check && !check.contains(endNode))
                    endNode = check.commonAncestor(endNode);
            }

            TreeNode2 node = startNode.commonAncestor(endNode);
            {
                // Compare with the character after the end. Past getNodeCount() - 2 there is none,
                // so inside the body the parent is used.
                TreeNode2 check = context.getSize() - 2 < endPoint ?
                                  null : context.getChar(endPoint + 1).getParent();

                if (null == check && endNode.isDescendant(context.getDocumentTree().getBody()))
                    check = endNode.getParent();
                // The common node only widens at the end when the end node is a styled block that
                // the following character lies outside.
                if (null != check && !check.contains(endNode)
                        && (endNode instanceof StyledElement)
                        && ((HtmlElement) endNode).isReadOnly())
                    node = check.commonAncestor(node);
            }
            // When expanding, climb to the nearest styled element. If that is a block, go one
            // level higher so the whole block is selected.
            if (expand) {
                while (!(node instanceof StyledElement))
                    node = node.getParent();
                if (((StyledElement) node).isReadOnly())
                    node = node.getParent();
            }

            // At the document edges that side is pinned to the common node, so the unwrap loop
            // below leaves it alone.
            if (context.getFirstIndex() >= startPoint)
                startNode = node;
            if (context.getSize() - 2 < endPoint)
                endNode = node;

            if (!(node == startNode && node == endNode)) {
                Stack stack = new Stack();
                TreeNode2 unwrap = null;
                // i is -1 for the start side and 1 for the end side. It is also the scan step, so
                // the start moves backwards and the end forwards.
                for (int i = -1; i < 2; i += 2) {
                    if (-1 == i)
                        unwrap = startNode;
                    else if (1 == i)
                        unwrap = endNode;

                    stack.removeAllElements();
                    // The stack holds the chain from the side node up to, but not including, the
                    // common node. Popping visits it outermost first.
                    for (; node != unwrap; unwrap = unwrap.getParent())
                        stack.push(unwrap);
                    unwrap = null;
                    while (!stack.isEmpty()) {
                        unwrap = (TreeNode2) stack.pop();
                        // The first block on that chain is the node to extend over. The innermost
                        // node also qualifies if it is a styled element in the start cell whose
                        // parent is a block.
                        if (((HtmlElement) unwrap).isReadOnly()
                                || (stack.isEmpty()
                                && unwrap instanceof StyledElement
                                && unwrap.isDescendant(context.getCellAt(startPoint).getParent())
                                && ((HtmlElement) unwrap.getParent()).isReadOnly()))
                            break;
                        unwrap = null;
                    }

                    if (null != unwrap) {
                        // Scan limits: the start side may go back to getFirstIndex(), the end side
                        // forward to getNodeCount() - 1. A limit already passed is replaced by the
                        // start, so no scan happens.
                        int start = startPoint, end = startPoint;
                        if (-1 == i) {
                            end = context.getFirstIndex();
                            if (end > start)
                                end = start;
                        } else if (1 == i) {
                            start = endPoint;
                            end = context.getSize() - 1;
                            if (end < start)
                                end = start;
                        }
                        TreeNode2 check = unwrap;
                        // Moves one character at a time while the characters stay on the same node
                        // or on a node containing unwrap, and stops at the first one outside.
                        while (null != check && end != start) {
                            start += i;
                            CharacterNode c = context.getChar(start);
                            if (c.getParent() == check)
                                continue;
                            else if (c.getParent().contains(unwrap))
                                check = c.getParent();
                            else
                                check = null;
                        }
                        // On the start side the scan overshoots by one character, so step back to
                        // the first character still inside. On the end side the first character
                        // outside becomes the end.
                        if (null == check && -1 == i)
                            start -= i;

                        if (-1 == i)
                            startPoint = start;
                        else if (1 == i)
                            endPoint = start;
                    }
                }
            }

            // If the end was extended and the character before it lies in a table cell that holds
            // the start but not the new end, the end is pulled back by one so the selection stays
            // inside the cell.
            if (startPoint < endPoint && range.y < endPoint) {
                TableGrid table = context.lookupRange(endPoint - 1);
                if (null != table) {
                    TableGrid.Cell cell = table.getCellAt(endPoint - 1);
                    if (cell.containsPosition(startPoint)
                            && !cell.containsPosition(endPoint))
                        endPoint--;
                }
            }
            // The end never reaches getSize(); it is capped at the last character.
            if (context.getSize() <= endPoint)
                endPoint = context.getSize() - 1;
        }

        return (new Point(startPoint, endPoint));
    }

    /**
     * Applies a given CSS rule to all Elements in a tree that match
     * the selector.
     *
     * @param parent parent Element to which the CSS rule has to be applied
     * @param name   name of the CSS selector
     * @param props  Hashtable holding the properties of the CSS declaration to be applied
     * @param names  Hashtable holding the document's element/name map
     */
    public static void applyRuleToMatching(HtmlElement parent,
                                           String name,
                                           Hashtable props,
                                           Hashtable names, EditorSettings editorSettings) {
        String className = null;
        String tagName = name;

        // Selector parsing: ".x" gives class x and an empty tag, "p.x" gives tag p with no class,
        // and "a[href]" gives tag a.
        if (name.indexOf(".") != -1) {
            if (name.startsWith(".")) {
                className = name.substring(name.indexOf(".") + 1, name.length());
            }
            tagName = name.substring(0, name.indexOf("."));
        }
        if (name.indexOf("[") != -1) {
            tagName = name.substring(0, name.indexOf("["));
        }

        // Once an element matches, the rule goes to it and its whole subtree, and the search does
        // not descend any further.
        if (parent.getTagName().equals(tagName)) {
            applyStyleRecursive(parent, props, names, editorSettings);
        } else {
            if (className != null && className.equals(parent.getAttributes().getProperty("class"))) {
                applyStyleRecursive(parent, props, names, editorSettings);
            } else {
                // The universal selector styles parent and everything below it.
                if (name.equals("*")) {
                    applyStyleRecursive(parent, props, names, editorSettings);
                } else if (parent.hasChildren()) {
                    Enumeration elements = parent.getChildren().elements();
                    while (elements.hasMoreElements()) {
                        applyRuleToMatching((HtmlElement) elements.nextElement(), name, props, names, editorSettings);
                    }
                }
            }
        }
    }

    /* Returns true if a block node lies between the boundary node of either offset and their common ancestor. */
    public static boolean hasTextBetween(int from, int to, DocumentContext context) {
        TreeNode2[] path = new TreeNode2[]{findBoundaryNode(from, true, context),
                                           findBoundaryNode(to, true, context)};
        TreeNode2 ancestor = path[0].commonAncestor(path[1]);
        for (int i = 0; i < 2; i++) {
            while (path[i] != ancestor) {
                if (((HtmlElement) path[i]).isReadOnly())
                    return (true);
                path[i] = path[i].getParent();
            }
        }
        return (false);
    }

    /* Return the inner-most node which encloses the insertion point 'at'. */
    public static TreeNode2 findBoundaryNode(int at, boolean forceCritical, DocumentContext context) {
        TreeNode2 node = context.getChar(at).getParent(), edge;
        // Inside the text, the edge is the common ancestor of the nodes on both sides of the
        // insertion point. At the first index it is the body.
        if (context.getFirstIndex() < at)
            edge = node.commonAncestor(context.getChar(at - 1).getParent());
        else
            edge = context.getDocumentTree().getBody();

        // With forceCritical, an edge that is a styled element other than a paragraph is narrowed
        // to the nearest styled element above the character's node. If none lies between them, the
        // edge itself is used.
        if (forceCritical && edge instanceof StyledElement && !((StyledElement) edge).isParagraphElement()) {
            while (node != edge && !(node instanceof StyledElement))
                node = node.getParent();
            edge = node;
        }

        return (edge);
    }

    /**
     * Finds the text offset closest to a given tree node <code>node</code>
     * at a given offset <code>offset</code>, scanning towards the start of
     * the text. If the node is already selected by the text at the given
     * offset, that offset is returned.
     *
     * @param node     The tree node to find an offset for.
     * @param offset   The starting offset where to start the
     *                 search.
     * @param context  The document context for the search.
     * @return The closest text offset, or -1 if either
     * the given offset is not valid or the
     * node is not found.
     */
    public static int findPreviousOffset(TreeNode2 node, int offset, DocumentContext context) {
        boolean end, ancestor;
        TreeNode2 before, after;
        int count = context.getSize();
        // Offsets at or past the last character are clamped to getNodeCount() - 1. end then makes
        // a miss at that offset final (-1) instead of scanning.
        end = (offset >= count - 1);
        if (end)
            offset = count - 1;
        // Offset 0 has no preceding character, so only the character at the offset is tested.
        if (0 >= offset) {
            offset = 0;
            before = null;
        } else
            before = context.getChar(offset - 1).getParent();
        after = context.getChar(offset).getParent();
        // If the preceding character's node contains the node, the scan starts one position
        // earlier and runs backwards over the covered text. Passing offset as both start and stop
        // makes it unbounded.
        if (null != before && before.contains(node)) {
            offset--;
            ancestor = true;
        } else if ((ancestor = after.contains(node)))
            return (offset);
        else if (end)
            return (-1);

        // With ancestor true the scan runs backwards to where the node's text begins. With
        // ancestor false neither neighbour contains the node, so the scan runs forwards, held to
        // the common ancestor.
        return (scanForOffset(ancestor, node, offset, offset, context));
    }

    /**
     * Finds the text offset closest to a given tree node <code>node</code>
     * at a given offset <code>offset</code>, scanning to the end of the text.
     * If the node is already selected by the text at the given offset,
     * that offset is returned.
     *
     * @param node     The tree node to find an offset for.
     * @param offset   The starting offset where to start the
     *                 search.
     * @param context  The document context for the search.
     * @return The closest text offset, or -1 if either
     * the given offset is not valid or the
     * node is not found.
     */
    public static int findNextOffset(TreeNode2 node, int offset, DocumentContext context) {
        boolean end, ancestor;
        TreeNode2 before, after;
        int count = context.getSize();
        // Offsets of 1 or less are clamped to 1, so a preceding character always exists. end then
        // makes a miss final (-1).
        end = (1 >= offset);
        if (end)
            offset = 1;
        // At or beyond getNodeCount() there is no following character, and only the preceding one
        // is tested.
        if (offset >= count) {
            offset = count;
            after = null;
        } else
            after = context.getChar(offset).getParent();
        before = context.getChar(offset - 1).getParent();
        if (null != after && after.contains(node))
            ancestor = true;
        else {
            if ((ancestor = before.contains(node)))
                return (offset);
            if (end)
                return (-1);
            // Neither side contains the node, so the scan starts from the preceding character.
            offset--;
        }

        // With ancestor true the scan runs forwards, otherwise backwards. stop -1 becomes the edge
        // in either direction, and since it never equals offset no common-ancestor limit applies.
        return (scanForOffset(!ancestor, node, offset, -1, context));
    }

    /* Scans from an offset for the edge offset of the text covered by a node */
    public static int scanForOffset(boolean after, TreeNode2 node, int offset, int stop, DocumentContext context) {
        boolean base = offset == stop, contained, found;
        // after picks the direction: true scans towards the start of the text, false towards the
        // end.
        int increment = after ? -1 : 1;
        TreeNode2 before, ancestor;
        // An out-of-range start is clamped to the end the scan begins from: the last offset for
        // backward scans, 0 for forward ones.
        if (0 > offset || offset >= context.getSize())
            offset = 0 > increment ? context.getSize() - 1 : 0;
        // A stop equal to the start, out of range, or on the wrong side of the start is replaced
        // by the far edge: -1 for backward scans, getNodeCount() for forward ones. Passing stop ==
        // offset therefore means an unbounded scan that also applies the ancestor limit below.
        if (base || 0 > stop || stop > context.getSize()
                || (0 > increment ? stop > offset : offset > stop))
            stop = 0 > increment ? -1 : context.getSize();
        before = context.getChar(offset).getParent();
        contained = before.contains(node);
        // In an unbounded scan that starts outside the node, the scan is also held to the common
        // ancestor of the node and the start character's node. It ends at the first character
        // whose node does not contain that ancestor.
        if (!contained && base)
            ancestor = node.commonAncestor(before);
        else
            ancestor = null;

        int repeat = 0;
        // found becomes false when the step lands on stop, and is also cleared below when the scan
        // leaves the common ancestor. Characters whose node is null are counted in repeat and
        // leave before unchanged.
        while (found = stop != (offset += increment)) {
            TreeNode2 current;
            if (null != (current = context.getChar(offset).getParent())) {
                if (current != before) {
                    before = current;
                    if (contained != current.contains(node)
                            || (null != ancestor && !(found = before.contains(ancestor))))
                        break;
                }
                repeat = 0;
                continue;
            }
            repeat++;
        }

        // Backward scans report the offset just after the character where they stopped: stopping
        // at 4 yields 5, and running off the start (stop -1) yields 0. If the start was inside the
        // node, a trailing run of characters without a node (counted in repeat) is kept out of the
        // node's text: it is added back for backward scans and subtracted for forward ones. The
        // result is -1 only when the start was outside the node and the scan either reached stop
        // or left the common ancestor.
        return (!found && !contained ? -1
                : (offset + ((0 > increment) ? 1 + (contained ? repeat : 0)
                        : (contained ? -repeat : 0))));
    }

    /* Scans from an offset for the next offset at which the node changes */
    public static int findEdgeOffset(boolean after, int offset, DocumentContext context) {
        boolean found;
        int increment = after ? -1 : 1;
        int stop = 0 > increment ? -1 : context.getSize();

        if (0 > offset || offset >= context.getSize())
            offset = 0 > increment ? context.getSize() - 1 : 0;

        TreeNode2 end, before = context.getChar(offset).getParent();
        // Scans to the first character whose node is non-null and differs from the start node. It
        // counts as an edge only if that node contains the start node. Otherwise, or at the end of
        // the text, -1 is returned.
        while (found = !((offset += increment) == stop)) {
            if (null != (end = context.getChar(offset).getParent())
                    && end != before) {
                found = end.contains(before);
                break;
            }
        }

        // Backward scans return the offset after the differing character, which is the first
        // offset of the start node's run.
        return (found ? (offset + (0 > increment ? 1 : 0)) : -1);
    }

    /**
     * Finds the first offset within a range whose node leads to an element
     * named <code>tagName</code>. Consecutive offsets of the same node are tested
     * only once.
     *
     * @param tagName The element name to search for.
     * @param offset  The starting offset where to start searching.
     * @param len     The length of the range to search.
     * @param context The document context for the search.
     * @return The first matching offset, or Integer.MIN_VALUE if the
     * given offset is not valid or the element is not found.
     */
    public static int findTextOffset(String tagName, int offset, int len, DocumentContext context) {
        // A non-positive len searches one character. Example: nodeCount 10, offset 12, len 3 gives
        // edge 10 and len -2, so only offset 9 is searched.
        int edge = offset + (0 >= len ? (len = 1) : len);
        if (edge > context.getSize()) {
            len = (edge = context.getSize()) - offset;
            if (0 >= len) {
                len = 1;
                offset = edge - 1;
            }
        }
        // The range is then raised to start at getFirstIndex(); edge stays fixed.
        if (offset < context.getFirstIndex()) {
            offset = context.getFirstIndex();
            len = edge - offset;
        }

        if (0 < len) {
            TreeNode2 before = null;
            // Only the first character of each run of the same node is tested, and null characters
            // or nodes are skipped. A miss is Integer.MIN_VALUE, not -1.
            for (int i = offset; edge > i; i++) {
                CharacterNode c;
                TreeNode2 node;
                if (null == (c = context.getChar(i))
                        || null == (node = c.getParent())
                        || before == node)
                    continue;
                before = node;

                if (null != ((HtmlElement) node).findAncestor(tagName, null, true, null))
                    return (i);
            }
        }

        return (Integer.MIN_VALUE);
    }

    /**
     * Removes from the list every node still referenced by a character of
     * the document, then detaches each listed element whose child elements
     * are all listed as well.
     */
    public static void pruneNodeList(Vector nodes, DocumentContext context) {
        TreeNode2 before = null, node;

        // First pass: a node that a character still points to must stay in the tree, so it is
        // dropped from the list. Each run of the same node is checked once.
        for (int c = 0; c < context.getSize(); c++) {
            node = context.getChar(c).getParent();
            if (before != node) {
                if (nodes.contains(node))
                    nodes.removeElement(node);
                before = node;
            }
        }

        for (int i = 0; i < nodes.size(); i++) {
            boolean prune = true;

            HtmlElement e = (HtmlElement) nodes.elementAt(i);
            // Second pass: an element is detached only if every child element it has is itself
            // listed. Elements without children are always detached. Detached elements remain in
            // the vector.
            if (e.hasChildren()) {
                LinkedObjectList list = e.selectMatching("*", false);

                for (int l = 0; l < list.getSize(); l++) {
                    if (!nodes.contains(list.elementAt(l))) {
                        prune = false;
                        break;
                    }
                }
            }
            if (prune) {
                // Failures while detaching, such as an element without a parent, are ignored, and
                // the next element is tried.
                try {
                    e.getParent().removeNode(e, true);
                } catch (Exception ignore) {
                }
            }
        }
    }

    /* Apply the given CSS property table to a given document node,
    * and recursively to all of its children.
    */
    public static void applyStyleRecursive(HtmlElement node,
                                           Hashtable nameTable, Hashtable nameMap, EditorSettings editorSettings) {
        // Styles are applied top-down, so each element is styled before its children.
        node.applyStyles(nameTable, nameMap, editorSettings);
        if (node.hasChildren()) {
            Enumeration children = node.getChildren().elements();
            while (children.hasMoreElements()) {
                HtmlElement e = (HtmlElement) children.nextElement();
                applyStyleRecursive(e, nameTable, nameMap, editorSettings);
            }
        }
    }

    /**
     * Returns the outermost node on the chain from <code>child</code>
     * towards <code>parent</code>.
     *
     * @param parent    The ancestor node to form the chain.
     * @param child     The child node to find a sub-child for.
     * @param recursive If <code>true</code>, walk up to <code>parent</code>,
     *                  otherwise stop at the first node containing <code>parent</code>.
     */
    public static TreeNode2 findOutermostSibling(TreeNode2 parent, TreeNode2 child, boolean recursive) {
        TreeNode2 ranker, ancestor;
        // Climbs from child and returns the node just below where the climb stopped, or child
        // itself if child is parent. Without recursive, the climb stops at the first node that
        // parent lies under.
        for (ranker = ancestor = child;
             ancestor != parent && (recursive || !parent.isDescendant(ancestor));
             ranker = ancestor, ancestor = (HtmlElement) ancestor.getParent()) { }

        return (ranker);
    }

    /**
     * Re-arranges the structure of the document at a given character
     * by following a given node-chain. Mainly used
     * for paragraph formatting operations.
     *
     * @param ancestors The node chain to follow.
     * @param offsets   The nodes receiving the moved nodes, parallel to the chain.
     * @param rover     The character at which to follow the chain.
     * @param last      The last node below which the document needs
     *                  processing.
     * @param editor    The current document editor instance.
     * @return The new last node, or <code>null</code> if processing
     * should stop.
     */
    public static TreeNode2 adjustNodeChain(LinkedObjectList ancestors,
                                            LinkedObjectList offsets,
                                            CharacterNode rover,
                                            TreeNode2 last,
                                            DocumentEditor editor) {
        TreeNode2 ancestor, node = rover.getParent();
        int length = ancestors.getSize();

        // Walks the chain from its last entry to its first. ancestors and offsets are parallel, so
        // one index gives a chain node and the node that receives its content.
        while (true) {
            if (0 >= length--)
                return (last);
            ancestor = (TreeNode2) ancestors.elementAt(length);
            // The character sits directly on a chain node, so it is pointed at the matching
            // receiver instead, and the chain node is returned.
            if (node == ancestor) {
                rover.setParent((TreeNode2) offsets.elementAt(length));
                return (node);
            } else if (last == node)
                continue;

            // A node equal to last is not moved again at this level. A direct child of the chain
            // node is moved into the matching receiver and restyled there.
            if (node.getParent() == ancestor) {
                ((TreeNode2) offsets.elementAt(length)).appendChild(ancestor.removeNode(node, false));

                applyStyleRecursive((HtmlElement) node, editor.context.getIds(),
                        editor.context.getNames(),
                        editor.editor);
                return (node);
            } else if (node.isDescendant(ancestor)) {
                break;
            } else if (0 == length) {
                if (node.isDescendant((TreeNode2) offsets.getLast())) {
                    last = node;
                    continue;
                }
                last = null;
            }
        }

        TreeNode2 child = null;
        HtmlElement innermost = (HtmlElement) offsets.getLast();
        String name = innermost.getTagName();
        // Inside an innermost receiver other than td or body, a node already placed there needs no
        // move. Otherwise the whole subtree under the chain node is moved, and last becomes the
        // character's node so later characters in it are skipped.
        if (!name.equals("td") && !name.equals("body") && node.isDescendant(innermost)) {
            last = node;
        } else {
            for (; node != ancestor; node = node.getParent())
                child = node;
            ((TreeNode2) offsets.elementAt(length)).appendChild(ancestor.removeNode(child, false));
            applyStyleRecursive((HtmlElement) child, editor.context.getIds(),
                    editor.context.getNames(),
                    editor.editor);
            last = rover.getParent();
        }
        return (last);
    }

    /**
     * Moves a node and all of its following siblings to the end of a given
     * parent node, in document order.
     *
     * @param children The first child node to be moved.
     * @param parent   The node which will receive the node list, appended
     *                 in document order.
     * @param context  The current document context, required for
     *                 style formatting update.
     */
    public static void moveNodesAppend(TreeNode2 children, TreeNode2 parent, DocumentContext context) {
        TreeNode2 owner = children.getParent();
        TreeNode2 sibling;
        // context must be a DocumentEditor; the cast fails otherwise.
        DocumentEditor editor = (DocumentEditor) context;
        Hashtable ss = editor.context.getIds();
        Hashtable dp = editor.context.getNames();

        do {
            // The next sibling is read before the move, while the node is still among owner's
            // children.
            sibling = children.nextSibling();
            parent.appendChild(owner.removeNode(children, false));
            // Moved subtrees are restyled for their new place.
            applyStyleRecursive((HtmlElement) children, ss, dp, editor.editor);
            children = sibling;
        } while (null != sibling);
    }

    /**
     * Moves a node and all of its preceding siblings into a given parent
     * node, each inserted before a given sibling node.
     *
     * @param children The first child node to be moved.
     * @param parent   The node which will receive the node list.
     * @param sibling  The node before which the moved nodes are inserted.
     * @param context  The current document context, required for
     *                 style formatting update.
     */
    public static void moveNodesBefore(TreeNode2 children, TreeNode2 parent, TreeNode2 sibling, DocumentContext context) {
        TreeNode2 owner = children.getParent();
        TreeNode2 before;
        DocumentEditor editor = (DocumentEditor) context;
        Hashtable ss = editor.context.getIds();
        Hashtable dp = editor.context.getNames();

        do {
            // The previous sibling is read before the move, while the node is still among owner's
            // children.
            before = children.previousSibling();
            parent.insertBefore(owner.removeNode(children, false), sibling);
            applyStyleRecursive((HtmlElement) children, ss, dp, editor.editor);
            children = before;
        } while (null != before);
    }

    /**
     * Appends all children of a given tree node <code>children</code> to a given
     * parent node <code>parent</code> in document order.
     *
     * @param children the node whose children are moved
     * @param parent   the new parent node
     * @param context  the document context
     */
    public static void appendChildrenOf(TreeNode2 children, TreeNode2 parent, DocumentContext context) {
        TreeNode2 node;
        DocumentEditor editor = (DocumentEditor) context;
        Hashtable ss = editor.context.getIds();
        Hashtable dp = editor.context.getNames();

        // Always taking the first remaining child keeps document order and ends when the source is
        // empty.
        while (children.hasChildren()) {
            node = children.firstChild();
            parent.appendChild(children.removeNode(node, false));
            applyStyleRecursive((HtmlElement) node, ss, dp, editor.editor);
        }
    }

    /**
     * Moves the children of <code>children</code> into <code>parent</code>,
     * in document order, before the next sibling of <code>children</code>
     * if that sibling lies within <code>parent</code>, otherwise at its end.
     *
     * @param children the node whose children are moved
     * @param parent   the new parent node
     * @param context  the document context
     */
    public static void insertChildrenAfter(TreeNode2 children, TreeNode2 parent, DocumentContext context) {
        // The insertion point is fixed before any move, and each child goes before it, so document
        // order is kept.
        TreeNode2 node, sibling = children.nextSibling();
        DocumentEditor editor = (DocumentEditor) context;
        Hashtable ss = editor.context.getIds();
        Hashtable dp = editor.context.getNames();

        while (children.hasChildren()) {
            node = children.firstChild();

            // If that sibling is not under parent, the children are appended to parent's end
            // instead.
            sibling = sibling != null && sibling.isDescendant(parent) ? sibling : null;
            parent.insertBefore(children.removeNode(node, false),
                    sibling);
            applyStyleRecursive((HtmlElement) node, ss, dp, editor.editor);
        }
    }

    /**
     * Clones the children of a node <code>source</code> and appends the
     * clones to a given parent node.
     *
     * @param source the node whose children are cloned
     * @param parent the node receiving the clones
     */
    public static void cloneChildren(TreeNode2 source, TreeNode2 parent) {
        Enumeration children = source.getChildren().elements();
        TreeNode2 n;
        // A child that cannot be cloned is skipped.
        while (children.hasMoreElements())
            try {
                TreeNode2 child = (TreeNode2) children.nextElement();
                n = (TreeNode2) child.clone();
                parent.appendChild(n);
                cloneChildren(child, n);
            } catch (CloneNotSupportedException ignore) {
            }
    }

    public static LinkedObjectList splitListItemsAt(int offset1, int offset2, DocumentEditor editor) {
        return splitListItemsWithTag(offset1, offset2, editor, false, null);
    }

    /**
     * Moves the nodes starting at <code>offset1</code> into matching preceding
     * sibling elements and returns the list of those siblings, or
     * <code>null</code> if nothing was moved.
     */
    public static LinkedObjectList splitListItemsWithTag(int offset1, int offset2, DocumentEditor editor, boolean keepCharacterNodes, String filter) {
        CharacterNode item;
        TreeNode2 node, first, previous, bridge;
        LinkedObjectList relocate = null, nest = null;
        try {
            item = editor.getChar(offset1);
        } catch (Exception fail) {
            return null;
        }
        first = item.getParent();

        if (((HtmlElement) first).isVoid())
            return null;

        // Runs only when offset1 is past the start and offset2 is either -1 or before offset1.
        // offset2 == -1 selects the mode that merges bridge into its preceding sibling and rebinds
        // characters and spans. Other values only collect the chain for adjustNodeChain.
        if ((0 < offset1) && (offset1 > offset2 || -1 == offset2)) {
            previous = editor.getChar(offset1 - 1).getParent();
            // Both characters share a node, so there is no boundary to split, and null is
            // returned.
            if (first == previous)
                return (nest);
            node = first;
            bridge = first;

            try {
                // Climbs from the start node until reaching a node that the previous character's
                // node lies under. bridge ends as the last node below it. When offset2 is set, the
                // climb stops at the first styled element.
                for (; !previous.isDescendant(node); node = node.getParent()) {
                    bridge = node;
                    if (node instanceof StyledElement && offset2 != -1)
                        break;
                }
            } catch (Exception fail) {
                return null;
            }
            if (filter != null && !((HtmlElement) bridge).getTagName().equals(filter))
                return null;

            // A styled bridge is only merged when offset2 is -1, and there must be a preceding
            // sibling to merge into.
            if ((!(bridge instanceof StyledElement) || offset2 == -1) && bridge.previousSibling() != null) {
                HtmlElement ancestor = (HtmlElement) bridge.previousSibling();
                HtmlElement grubAncestor = null;
                LinkedObjectList movedChildren = null;
                while (bridge != null) {
                    // At each level bridge is merged into the preceding sibling (ancestor) only if
                    // that sibling is inline, non-void and non-skippable, matches bridge, and is
                    // contained by previous.
                    if (ancestor != null && !ancestor.isSkippable() && !ancestor.isVoid() && !ancestor.isReadOnly()
                            && ((HtmlElement) bridge).isEquivalentTo(ancestor) && previous.contains(ancestor)) {
                        if (nest == null)
                            nest = new LinkedObjectList();
                        nest.append(ancestor);

                        if (relocate == null)
                            relocate = new LinkedObjectList();
                        relocate.append(bridge);
                        if (grubAncestor == null) {
                            // The top-level bridge is detached first. In offset2 == -1 mode, spans
                            // of kind 6 outside list items that lie in bridge are rebound to
                            // ancestor, and so are their characters on bridge, so the text refers
                            // to an attached node. hr spans are not rebound, and characters are
                            // not rebound when keepCharacterNodes is set.
                            bridge.getParent().removeNode(bridge, false);
                            if (offset2 == -1) {
                                for (Span span = editor.getCellAt(offset1);
                                     span != null && span.getParent().contains(bridge);
                                     span = editor.getNextCell(span)) {
                                    if (span.getKind() == 6
                                            && !((HtmlElement) span.getParent()).getTagName().equals("li")
                                            && null == ((HtmlElement) span.getParent()).findAncestor("li")) {
                                        for (int position = span.getStart(); position < span.getEnd(); position++) {
                                            CharacterNode cn = editor.getChar(position);
                                            HtmlElement c3 = (HtmlElement) cn.getParent();
                                            if (c3 instanceof StyledElement && c3 == bridge && offset2 == -1
                                                    && !((HtmlElement) span.getParent()).getTagName().equals("hr")
                                                    && !keepCharacterNodes)
                                                cn.setParent(ancestor);
                                        }
                                        if (span.getParent() == bridge
                                                && !((HtmlElement) span.getParent()).getTagName().equals("hr")
                                                && offset2 == -1)
                                            span.setParent(ancestor);
                                    }
                                }
                            }
                        }

                        if (movedChildren != null) {
                            int count = movedChildren.getSize();
                            for (int i = 0; i < count; i++) {
                                // Each pass moves the current head of movedChildren, reading index
                                // 0 count times, with count taken before any move.
                                TreeNode2 oldParent = ((TreeNode2) movedChildren.elementAt(0)).getParent();
                                grubAncestor.appendChild(((TreeNode2) movedChildren.elementAt(0)).getParent()
                                        .removeNode((TreeNode2) movedChildren.elementAt(0), false));

                                for (Span span = editor.getCellAt(offset1);
                                     span != null && span.getParent().contains(bridge);
                                     span = editor.getNextCell(span)) {
                                    if (span.getKind() == 6
                                            && null == ((HtmlElement) span.getParent()).findAncestor("li")) {
                                        for (int position = span.getStart(); position < span.getEnd(); position++) {
                                            CharacterNode cn = editor.getChar(position);
                                            HtmlElement c3 = (HtmlElement) cn.getParent();
                                            if (c3 instanceof StyledElement && c3 == oldParent && offset2 == -1
                                                    && !((HtmlElement) span.getParent()).getTagName().equals("hr")
                                                    && !keepCharacterNodes)
                                                cn.setParent(grubAncestor);
                                        }
                                        if (span.getParent() == oldParent
                                                && span.getMode().equals(BlockList.ListType.NORMAL)
                                                && offset2 == -1
                                                && !((HtmlElement) span.getParent()).getTagName().equals("hr"))
                                            span.setParent(grubAncestor);
                                    }
                                }
                            }
                        }

                        // Descend one level: the next receiver is the last child of the current
                        // one, and the next bridge is a child of the current bridge.
                        grubAncestor = ancestor;
                        ancestor = (HtmlElement) ancestor.lastChild();

                        // In chain-collecting mode only the path towards the start node is
                        // followed. It ends when the first child is neither the start node nor one
                        // of its ancestors.
                        if (offset2 != -1) {
                            bridge = bridge.firstChild();
                            if (first != bridge && !first.isDescendant(bridge))
                                bridge = null;
                            continue;
                        }

                        // When the receiver has the filter tag, the bridge's children are queued
                        // and moved into it on the next level.
                        if (grubAncestor.getTagName().equals(filter)) {
                            movedChildren = bridge.getChildren();
                        }
                        TreeNode2 next = bridge.firstChild();
                        // A bridge with the filter tag is unwrapped: its first child is saved,
                        // then the bridge is removed. A paragraph span pointing to it moves to the
                        // bridge's parent.
                        if (bridge.getParent() != null && filter != null
                                && ((HtmlElement) bridge).getTagName().equals(filter)) {
                            if (editor.getCellAt(offset1).getParent() == bridge)
                                editor.getCellAt(offset1).setParent(bridge.getParent());

                            bridge.getParent().removeNode(bridge, false);
                        }
                        bridge = next;
                        continue;
                    }

                    // On leaving the loop, children still queued from the last matching level are
                    // moved into the last receiver.
                    if (grubAncestor != null && movedChildren != null) {
                        int count = movedChildren.getSize();
                        for (int i = 0; i < count; i++) {
                            TreeNode2 oldParent = ((TreeNode2) movedChildren.elementAt(0)).getParent();
                            grubAncestor.appendChild(((TreeNode2) movedChildren.elementAt(0)).getParent()
                                    .removeNode((TreeNode2) movedChildren.elementAt(0), false));

                            for (Span span = editor.getCellAt(offset1);
                                 span != null && span.getParent().contains(bridge);
                                 span = editor.getNextCell(span)) {
                                if (span.getKind() == 6
                                        && null == ((HtmlElement) span.getParent()).findAncestor("li")) {
                                    for (int position = span.getStart(); position < span.getEnd(); position++) {
                                        CharacterNode cn = editor.getChar(position);
                                        HtmlElement c3 = (HtmlElement) cn.getParent();
                                        if (c3 instanceof StyledElement && c3 == oldParent && offset2 == -1
                                                && !((HtmlElement) span.getParent()).getTagName().equals("hr")
                                                && !keepCharacterNodes)
                                            cn.setParent(grubAncestor);
                                    }
                                    if (span.getParent() == oldParent
                                            && span.getMode().equals(BlockList.ListType.NORMAL)
                                            && offset2 == -1
                                            && !((HtmlElement) span.getParent()).getTagName().equals("hr"))
                                        span.setParent(grubAncestor);
                                }
                            }
                        }
                    }
                    break;
                }
            }

            // Chain-collecting mode: each character from offset1 up to the second-to-last is
            // passed to adjustNodeChain until it returns null. The lists are then cleared, so the
            // caller gets an empty, non-null list.
            if (offset2 != -1 && nest != null && nest.getSize() > 0) {
                int range = editor.getSize() - 1;
                TreeNode2 last = null;
                for (int adjust = offset1; adjust < range; adjust++) {
                    last = adjustNodeChain(relocate, nest, editor.getChar(adjust), last, editor);
                    if (last == null)
                        break;
                }
                relocate.clear();
                nest.clear();
                return nest;
            }
            return nest;
        }
        return nest;
    }

    /**
     * Returns true if two <i>span</i> elements carry the same set of
     * style keys.
     */
    public static boolean hasSameSpanStyle(HtmlElement one, HtmlElement two) {
        if (two.getTagName().equals("span") && one.getTagName().equals("span")) {
            Map styleOne = one.getStyle().getMap();
            Map styleTwo = two.getStyle().getMap();
            if (styleOne.size() != styleTwo.size())
                return false;

            // Values are not compared, so color:red and color:blue count as the same style. A key
            // mapped to null in the second map counts as missing.
            for (Object key : styleOne.keySet()) {
                if (styleTwo.get(key) == null)
                    return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Dumps a document to the console. The document tree is printed,
     * followed by every character with the chain of its ancestor nodes.
     *
     * @param context the document to print
     */
    public static void dumpDocument(DocumentContext context) {
        System.out.println(context.getDocumentTree().toString());
        StringBuffer buffer;
        CharacterNode t;
        HtmlElement e;
        int size = context.getSize();
        for (int c = 0; c < size; c++) {
            t = context.getChar(c);
            e = (HtmlElement)t.getParent();

            System.out.print(t.getChar() + " = ");
            buffer = new StringBuffer();
            // The chain stops at body. If it runs out first, "-- null" marks a node outside the
            // body.
            while (null != e) {
                buffer.append(e.getTagName() + ":" + e.hashCode()).append(" ");
                if (e.getTagName().equals("body"))
                    break;
                else
                    e = (HtmlElement)e.getParent();
            }
            if (null == e)
                buffer.append("-- null ");
            buffer.append("type : " + t.getNodeKind());
            System.out.println(buffer.toString());
        }
    }

    /**
     * Helper method; dumps the document to the clipboard, if debugging is enabled.
     */
    public static void copyDocumentToClipboard(DocumentContext context, EditorSettings editorSettings) {
        boolean debug = false;

        StringBuffer buffer;
        if (debug) {
            buffer = new StringBuffer(context.getDocumentTree().toString());
            buffer.append('\n');
            Toolkit.getDefaultToolkit()
                    .getSystemClipboard()
                    .setContents(new StringSelection(buffer.toString()),
                            editorSettings.getClipboardHandler());

            CharacterNode t;
            HtmlElement e;
            int size = context.getSize();
            for (int c = 0; c < size; c++) {
                t = context.getChar(c);
                e = (HtmlElement)t.getParent();

                buffer.append(t.getChar() + " = ");
                while (null != e) {
                    buffer.append(e.getTagName() + ":" + e.hashCode()).append(" ");
                    if (e.getTagName().equals("body"))
                        break;
                    else
                        e = (HtmlElement)e.getParent();
                }
                if (null == e)
                    buffer.append("-- null ");
                buffer.append('\n');
            }
            if (debug)
                Toolkit.getDefaultToolkit()
                        .getSystemClipboard()
                        .setContents(new StringSelection(buffer.toString()),
                                editorSettings.getClipboardHandler());
        }
    }

    /**
     * Prints a list of paragraph/cell structures to the console. For each
     * structure, the begin/end text offsets are printed to both the
     * node and table structure to which each Span belongs.
     *
     * @param context the document to print
     */
    public static void dumpParagraphs(DocumentContext context) {
        System.out.println(context.getDocumentTree().toString());

        Enumeration e = context.getCells();

        Span t;
        HtmlElement element;
        int count = 1;
        while (e.hasMoreElements()) {
            t = (Span) e.nextElement();
            System.out.print(count + " Start : " + t.getStart()
                    + ", End : " + t.getEnd());

            TableGrid table = context.lookupRange(t.getStart());
            // Prints the innermost table structure holding the start: the cell, else the row, else
            // the table.
            if (null != table) {
                TableGrid.Row	row = table.findRowAt(t.getStart());
                if (null != row) {
                    TableGrid.Cell	cell = row.findCellContaining(t.getStart());
                    if (null != cell) {
                        System.out.print(", Cell : " + cell.getParentElement().getTagName()
                                + ":" + cell.getParentElement().hashCode() + " ");
                    }
                    else {
                        System.out.print(", Row : " + row.getOwner().getTagName()
                                + ":" + row.getOwner().hashCode() + " ");
                    }
                }
                else {
                    System.out.print(", Table : " + table.getTableNode().getTagName()
                            + ":" + table.getTableNode().hashCode() + " ");
                }
            }

            element = (HtmlElement) t.getParent();
            if (null != element) {
                System.out.print(", Node : ");

                StringBuffer buffer = new StringBuffer();
                buffer.append(element.getTagName() + ":" + element.hashCode())
                        .append(" ");
                if (! element.getTagName().equals("body")) {
                    element = (HtmlElement) element.getParent();
                    while (! element.getTagName().equals("body"))	{
                        buffer.append(element.getTagName() + ":" + element.hashCode())
                                .append(" ");
                        element = (HtmlElement) element.getParent();
                    }
                }
                System.out.println(buffer.toString());
                System.out.println("  Paragraph style : " + t.getKind() + ", paragraph type : " + t.getMode().getLabel() + ", left margin : " + t.getIndent() + ", right margin : " + t.getLength());
            }
            count++;
        }
    }

    private static String spaces(int n) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < n; i++)
            buffer.append(" ");
        return buffer.toString();
    }

    /**
     * Helper method dumps a table to the console.
     */
    private static void dumpTable(TableGrid table, int indent) {
        int inc = 4;
        int start = table.getTopOffset();
        int end = table.getBottomOffset();
        System.out.print(spaces(indent) + "TABLE: Start : " + start
                + ", End : " + end);

        StringBuffer buffer = new StringBuffer();
        HtmlElement element = table.getTableNode();
        if (null != element) {
            System.out.print(", Node : ");

            buffer.append(element.getTagName() + ":" + element.hashCode())
                    .append(" ");
            if (! element.getTagName().equals("body")) {
                element = (HtmlElement) element.getParent();
                while (! element.getTagName().equals("body")) {
                    buffer.append(element.getTagName() + ":" + element.hashCode())
                            .append(" ");
                    element = (HtmlElement) element.getParent();
                }
            }
        }
        System.out.println(buffer.toString());

        TableGrid.Row[] rows = table.getRowsInRange(start, end - start);
        Vector cells;
        for (int i = 0; i < rows.length; i++) {
            System.out.print(spaces(indent + inc) + "ROW: Start : " + rows[i].getStartColumn()
                    + ", End : " + rows[i].getEndColumn());
            element = rows[i].getOwner();
            buffer.setLength(0);
            if (null != element) {
                System.out.print(", Node : ");
                buffer.append(element.getTagName() + ":" + element.hashCode())
                        .append(" ");
                if (! element.getTagName().equals("body")) {
                    element = (HtmlElement) element.getParent();
                    while (! element.getTagName().equals("body"))	{
                        buffer.append(element.getTagName() + ":" + element.hashCode())
                                .append(" ");
                        element = (HtmlElement) element.getParent();
                    }
                }
            }
            System.out.println(buffer.toString());
            cells = rows[i].cells;

            for (int j = 0; j < cells.size(); j++) {
                TableGrid.Cell cell = (TableGrid.Cell) cells.elementAt(j);
                // Cells in state 1 are printed as invalid, with only their owner position.
                if (cell.getRowCount() == 1) {
                    System.out.print(spaces(indent + inc * 2)
                            + "INVALIDCELL: "
                            + "Owner : ");

                    if (null == cell.getPosition())
                        System.out.println("null");
                    else
                        System.out.println("[x=" + cell.getPosition().x
                                + ",y=" + cell.getPosition().y + "]");
                    continue;
                }

                System.out.print(spaces(indent + inc * 2)
                        + "CELL: Start : " + cell.getStartPosition()
                        + ", End : " + cell.getEndPosition());
                element = cell.getParentElement();
                buffer.setLength(0);

                if (null != element) {
                    System.out.print(", Node : ");
                    buffer.append(element.getTagName() + ":" + element.hashCode())
                            .append(" ");
                    if (! element.getTagName().equals("body")) {
                        element = (HtmlElement) element.getParent();
                        while (! element.getTagName().equals("body"))	{
                            buffer.append(element.getTagName() + ":" + element.hashCode())
                                    .append(" ");
                            element = (HtmlElement) element.getParent();
                        }
                    }
                }
                System.out.println(buffer.toString());

                Vector paras = cell.paragraphs;
                for (int k = 0; k < paras.size(); k++) {
                    if (paras.elementAt(k) instanceof Span) {
                        Span t = (Span) paras.elementAt(k);
                        System.out.print(spaces(indent + inc * 3)
                                + "PARA: Start : " + t.getStart()
                                + ", End : " + t.getEnd());

                        element = (HtmlElement) t.getParent();
                        buffer.setLength(0);
                        if (null != element) {
                            System.out.print(", Node : ");
                            buffer.append(element.getTagName() + ":" + element.hashCode())
                                    .append(" ");
                            if (! element.getTagName().equals("body")) {
                                element = (HtmlElement) element.getParent();
                                while (! element.getTagName().equals("body"))	{
                                    buffer.append(element.getTagName() + ":" + element.hashCode())
                                            .append(" ");
                                    element = (HtmlElement) element.getParent();
                                }
                            }
                        }
                        System.out.println(buffer.toString());
                    }
                    else if (paras.elementAt(k) instanceof TableGrid) {
                        TableGrid ntable = (TableGrid) paras.elementAt(k);
                        dumpTable(ntable, indent + inc * 3);
                    }
                }
            }
        }
    }

    /**
     * Prints the contents of all tables of a document context, or of the
     * table at a given offset, to the console.
     *
     * @param context the document to print
     */
    public static void dumpTables(DocumentContext context, int offset, boolean all) {
        System.out.println(context.getDocumentTree().toString());

        int count = 0;
        if (all) {
            Enumeration nt = context.getEntries();
            TableGrid table;
            while (nt.hasMoreElements()) {
                table = (TableGrid) nt.nextElement();
                dumpTable(table, 0);
                count++;
            }

            if (0 == count)
                System.err.println("No table in document");
        }
        else {
            if (null == context.lookupRange(offset))
                System.err.println("No table in current position");
            else
                dumpTable(context.lookupRange(offset), 0);
        }
    }

    /** Returns true if newLine matches te, or has a child of te's tag that does */
    public static boolean hasChildOrAttribute(HtmlElement newLine, HtmlElement te) {
        HtmlElement nt = null;
        if (newLine.isEquivalentTo(te)
                || null != ((nt = newLine.getChildByName(te.getTagName())))
                && nt.isEquivalentTo(te))
            return (true);

        return (false);
    }

    /**
     * Removes the children of a node; unless <code>force</code> is set,
     * children that are both block and void are kept.
     */
    public static void updateChildNodes(TreeNode2 parent, boolean force, boolean copy) {
        if (parent == null) return;
        LinkedObjectList list = parent.getChildren();
        int c = 0;
        HtmlElement e;
        if (null != list) {
            // The index only advances past kept children; after a removal the same index is read
            // again.
            while (c < list.getSize()) {
                e = ((HtmlElement) list.elementAt(c));
                if (force || !(e.isReadOnly() && e.isVoid()))
                    parent.removeNode((TreeNode2)e, copy);
                else
                    c++;
            }
        }
    }

    /**
     * Returns whether a given text item forms an element which has a focus.
     */
    public static boolean isLineBreakCandidate(CharacterNode item) {
        if (item instanceof ElementItem) {
            ElementItem ei = (ElementItem) item;
            if (ei.isEmptyTag() && ei.isActive())
                return (true);
        }
        return (false);
    }

    /**
     * Inserts <code>cursor</code> into <code>node</code> at the position
     * given by the text of a paragraph from <code>offset1</code> on, and
     * returns <code>cursor</code>.
     */
    public static TreeNode2 placeNodeInParagraph(DocumentEditor editor, Span para, TreeNode2 node, TreeNode2 cursor, int offset1) {
        int offset2 = para.getEnd();
        CharacterNode c = null;

        for (int position = offset1; position < offset2; position++) {
            c = editor.getChar(position);

            // The character's node is an ancestor of node, so the text here lies outside node, and
            // cursor goes at node's end.
            if (node.isDescendant(c.getParent())) {
                node.appendChild(cursor);
                return cursor;

            }
            // The text is inside node. The child of node that holds it is found, and cursor is
            // inserted before it so cursor precedes that text.
            if ((c.getParent()).isDescendant(node)) {
                TreeNode2 nodeAhead = c.getParent();

                while (nodeAhead.getParent() != node) {
                    try {
                        nodeAhead = nodeAhead.getParent();
                        continue;
                    }
                    catch(Exception ex){
                        // If climbing fails, the character's own node is used.
                        ex.printStackTrace();
                        nodeAhead = c.getParent();
                    }
                    break;
                }
                node.insertBefore(cursor, nodeAhead);
                return cursor;

            }

            // A character on an unrelated node ends the search. Characters directly on node are
            // passed over.
            if (c.getParent() != node) {
                node.appendChild(cursor);
                return cursor;
            }
        }
        // The paragraph had no text that fixes a place. If node is the paragraph's node and the
        // next paragraph lies under it, cursor goes before the child of node holding that
        // paragraph's first character not directly on node.
        if (hasTextChild(para)){
            Span next = editor.getNextCell(para);
            if(node==para.getParent() && next!=null){
                if(((HtmlElement)next.getParent()).isDescendant(node)){
                    TreeNode2 nodeAhead = null;
                    int startOffsetNextNode = next.getStart();
                    int endIndexOfNextNode = next.getEnd();
                    int coordinates = startOffsetNextNode;
                    while (coordinates < endIndexOfNextNode) {
                        c = editor.getChar(coordinates);
                        if (c.getParent().equals(node)) {
                            coordinates++;
                            continue;
                        }
                        nodeAhead = c.getParent();
                        if (nodeAhead.isDescendant(node)) {
                            while (!nodeAhead.getParent().equals(node))
                                nodeAhead = nodeAhead.getParent();
                        }
                        break;
                    }
                    node.insertBefore(cursor, nodeAhead);
                    return cursor;
                }
                node.appendChild(cursor);
            }else{
                node.appendChild(cursor);
            }

        }else{
            node.appendChild(cursor);
        }
        return cursor;
    }

    /**
    * Checks whether the node of the Span para has a styled element child.
    */
    public static boolean hasTextChild(Span para){
        HtmlElement c = (HtmlElement) para.getParent();
        Enumeration nodes = null;
        try{
            nodes = c.getChildren().elements();
        } catch(Exception e){
            return false;
        }
        TreeNode2 cur;
        while(nodes.hasMoreElements()){
            cur = (HtmlElement) nodes.nextElement();
            if(cur instanceof StyledElement)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Determines wether a Span represents a boundary paragraph, i.e. wether it
     * is the first or a last paragraph of a block node.
     */
    public static boolean isBoundaryParagraph(DocumentEditor editor, Span para, int which){
        if(para == null){
            return false;
        }

        TreeNode2 n = para.getParent();
        Span prevNode = editor.getPreviousCell(para);
        Span nextNode = editor.getNextCell(para);
        boolean isFirstObject = false;
        boolean isLastObject = false;

        // Only block nodes can be boundary paragraphs.
        if(!((HtmlElement) n).isReadOnly())
            return false;

        // First: the previous paragraph's node does not contain this one.
        if((prevNode == null) || (!prevNode.getParent().contains(n))){
            isFirstObject = true;
        }
        if((nextNode == null) || ((!nextNode.getParent().contains(n))&&(prevNode==null||prevNode.getParent().contains(n)))){
            isLastObject = true;
        }
        if(((prevNode !=null)&&(!prevNode.getParent().contains(n)))&&((nextNode!=null)&&(!nextNode.getParent().contains(n)))){
            isFirstObject = isLastObject = true;
        }

        // which is 0 for first or last, 1 for first, 2 for last.
        if((which == 0) && ((isFirstObject == true) || (isLastObject == true))){
            return true;
        } else if((which ==1) && (isFirstObject==true)){
            return true;
        } else if((which==2) && (isLastObject==true)){
            return true;
        } else if((which == 2) && (isLastObject == true) && (isFirstObject == true)){
            return true;
        } else
            return false;
    }

    /**
     * Counts the paragraphs following (for a first paragraph) or preceding
     * the given one whose node contains the node of the given paragraph.
     */
    public static int countAdjacentParagraphs(DocumentEditor editor, Span para){
        TreeNode2 n = para.getParent();
        int count = 0;

        if(!((HtmlElement) n).isRemovable())
            return 0;

        if(! n.hasChildren())
            return 0;

        // A first paragraph counts forwards and any other counts backwards, stopping at the first
        // paragraph whose node does not contain n.
        if(isBoundaryParagraph(editor, para, 1)){
            para = editor.getNextCell(para);
            while((para != null)&&(para.getParent().contains(n))){
                count++;
                para = editor.getNextCell(para);
            }
        } else {
            para = editor.getPreviousCell(para);
            while((para != null)&&(para.getParent().contains(n))){
                count++;
                para = editor.getPreviousCell(para);
            }
        }
        return count;
    }

    public static int countNestedTables(TableGrid tabl) {
        int count = 0;
        HtmlElement startNode = tabl.getTableNode();
        // Each match becomes the next search root, so only tables nested inside the previously
        // found one are counted.
        while ((startNode = startNode.findAncestor("table", null, false, null))
                != null)
            count++;

        return(count);
    }

    /**
     * Returns a Point indicating the start and end offset of a link
     * beginning from offset <code>from</code> of context <code>context</code>.
     *
     * @param from    the offset within the link
     * @param context the document context
     * @return start and end offset of link, or null if there is no link
     */
    public static Point findLinkPoint(int from, DocumentContext context) {
        HtmlElement node = ((HtmlElement) context.getChar(from).getParent()).findAncestor("a", null, true, null);
        if (node == null)
            return null;

        // findNextOffset returns the position after the link, so one is subtracted to get its last
        // character.
        return new Point(findPreviousOffset(node, from, context), findNextOffset(node, from, context) - 1);
    }

    /**
     * Resets the cached computed values of the given node and, recursively, of each of its children.
     */
    public static void removeAllChildren(HtmlElement node) {
        node.reset();
        int n = node.getChildCount();
        for (int i = 0; i < n; i++)
            removeAllChildren((HtmlElement)node.getChildAt(i));
    }

    /**
     * Replaces the tag of the given <code>node</code> and sets the attributes specified
     * by the Map <code>attributes</code>.
     *
     * @param node       the node to change
     * @param tagName    the new tag name
     * @param attributes the attributes to set
     */
    public static void replaceNodeWithStyle(HtmlElement node, String tagName, Map attributes, DocumentContext context, EditorSettings editorSettings) {
        node.setTagName(tagName);
        node.getAttributes().setProperties(attributes);

        DocumentUtils.applyStyleRecursive(node, context.getDocumentTree().getIds(), context.getDocumentTree().getNames(), editorSettings);
    }

    /**
     * Moves the children of <code>node</code> that hold the text of the given
     * range in front of <code>node</code>, then removes <code>node</code>
     * from its parent.
     *
     * @param node   the node to dissolve
     * @param offset the start position of the range
     * @param length the length of the range
     * @param context the document context
     */
    public static void wrapRangeInNode(HtmlElement node, int offset, int length, DocumentContext context, EditorSettings editorSettings) {
        int	offset2 = offset + length;
        CharacterNode	cn;
        TreeNode2	owner = node.getParent();
        TreeNode2 	brother, moved, child = null;
        for (int i = offset; i < offset2; i++) {
            cn = context.getChar(i);
            brother = cn.getParent();
            // Characters directly on node move to its parent, because node is removed at the end.
            if (brother == node)
                cn.setParent(owner);
            else if (child != brother) {
                if (null != (moved = TreeNode2.childTowards(node, brother))) {
                    owner.insertBefore(node.removeNode(moved, false), node);
                    DocumentUtils.applyStyleRecursive((HtmlElement) moved,
                            context.getDocumentTree().getIds(), context.getDocumentTree().getNames(), editorSettings);
                    child = brother;
                }
            }
        }
        owner.removeNode(node, false);
    }

    /**
     * Copies the attributes of the Element <code>source</code> to
     * the Element <code>target</code>. The id of <code>source</code>
     * is not copied.
     *
     * @param source the source node
     * @param target the target node
     */
    public static void copyElementAttributes(HtmlElement source, HtmlElement target, EditorSettings editorSettings) {
        AttributeSet target_attr = target.getAttributes();
        AttributeSet source_attr = source.getAttributes();
        // If the attribute map changes during iteration, copying stops silently and the stylesheet
        // pass is skipped.
        try {
            for (Map.Entry entry : (Set<Map.Entry>) source_attr.getMap().entrySet()) {
                Object key = entry.getKey();
                // id is never copied, so the target's id stays as it was.
                if (! "id".equals(key)) {
                    String value = (String) entry.getValue();
                    target_attr.setProperty((String) key, value);
                    // A style attribute is also parsed and applied as inline style.
                    if ("style".equals(key)) {
                        target.setRule(editorSettings.getStylesheet().parseDeclarations(value));
                    }
                }
            }
            // After copying, the stylesheet is applied again for the new attributes.
            HtmlDocument hp = editorSettings.getContext().getDocumentTree();
            target.applyStyles(hp.getIds(), hp.getNames(), editorSettings);
        } catch (ConcurrentModificationException e) {
        }
    }

    static public Map collectInlineStyles(HtmlElement node) {
        // A styled element yields an empty map; this test comes before the null check.
        if (node instanceof StyledElement) {
            return new HashMap();
        }
        if (node == null)
            return null;

        Map styles = new HashMap();

        StringBuffer inlineCSS = new StringBuffer();
        // Walks up to, but not including, the nearest styled element. The style attributes of span
        // elements are joined with ";", innermost first.
        for (TreeNode2 now = node; now != null && !(now instanceof StyledElement); now = now.getParent()) {
            String nodeTag = ((HtmlElement) now).getTagName();
            if (nodeTag.equals("strong") ||
                    nodeTag.equals("b"))
                styles.put(DocumentEditor.BOLD, Boolean.TRUE);
            else if (nodeTag.equals("i") ||
                    nodeTag.equals("em"))
                styles.put(DocumentEditor.FIVE, Boolean.TRUE);
            else if (nodeTag.equals("u"))
                styles.put(DocumentEditor.CODE_FOUR, Boolean.TRUE);
            else if (nodeTag.equals("sub"))
                styles.put(DocumentEditor.CODE_SIX, Boolean.TRUE);
            else if (nodeTag.equals("sup"))
                styles.put(DocumentEditor.SEVEN, Boolean.TRUE);
            else if (nodeTag.equals("span")) {
                String style = ((HtmlElement) now).getAttributes().getProperty("style");
                if (style != null) {
                    inlineCSS.append(style);
                    inlineCSS.append(";");
                }
            }
        }

        if (inlineCSS.length() != 0) {
            Map properties = (new StyleMerger()).parseMap(inlineCSS.toString());
            String value;

            for (String key : (Set<String>) properties.keySet()) {
                value = ((String) properties.get(key)).trim();
                if (key.equalsIgnoreCase("font-family")) {
                    styles.put(DocumentEditor.CODE_TWO, value);
                } else if (key.equalsIgnoreCase("font-size")) {
                    styles.put(DocumentEditor.ONE, value);
                } else if (key.equalsIgnoreCase("color")) {
                    styles.put(DocumentEditor.ZERO, value);
                } else if (key.equalsIgnoreCase("background-color")) {
                    styles.put(DocumentEditor.BACKGROUND_COLOR, value);
                } else if (key.equalsIgnoreCase("text-decoration") && value.equalsIgnoreCase("underline")) {
                    styles.put(DocumentEditor.CODE_FOUR, Boolean.TRUE);
                } else if (key.equalsIgnoreCase("text-decoration") && value.equalsIgnoreCase("line-through")) {
                    styles.put(DocumentEditor.CODE_NINE, Boolean.TRUE);
                }
            }
        }

        return styles;
    }

    /**
     * Finds selection ranges bounded by formatting-only elements.
     */
    public static class SelectionRange
    {

     /**
      * Find the range below the caret which is bounded by matching
      * formatting-only elements; returns <code>null</code> if there is none.
      */
     public static int[] findSelectionRange
       (int offset, int limit, final DocumentContext context) {
       int[] bounds = null;
       // Any exception yields null.
       try {
         HtmlElement host = (HtmlElement)
           context.getChar(offset).getParent();
         if(0 >= limit)
           {
             // A zero-length selection uses the node common to both
             // sides of the caret.
             host = offset <= context.getFirstIndex() ? null
               : (HtmlElement) host.commonAncestor(context.getChar(offset-1).getParent());
           }
         boolean valid = false;
         boolean enlarge = false;
         int start = offset, end = limit + offset;
         // A negative limit gives no range. So does a zero-length selection at the document start,
         // where host is null.
         if(null != host && 0 <= limit)
           {
             // Selections longer than one character are widened by a backwards walk. One or zero
             // characters use the host's formatting element directly.
             if(1 < limit)
               {
                 HtmlElement prevHost = null;
                 start = end;
                 HtmlElement targetHost = (HtmlElement) context.getChar(end-1).getParent();
                 // Walk backwards through the range, widening it to each
                 // formatting-only element found.
                 while(offset < start)
                   {
                     start--;
                     HtmlElement now;
                     if(prevHost == (now = (HtmlElement) context.getChar(start).getParent()))
                       continue;
                     prevHost = now;
                     HtmlElement candidate;
                     // Each new node's nearest matching element must itself carry
                     // ro-formattingonly="true" and must not match the filter; otherwise there is
                     // no range.
                     if(null == (candidate = now.findMatching(false, context.getFilter())))
                       continue;
                     if(candidate.matchesFilter(context.getFilter())
                        || candidate != candidate.findByAttribute("ro-formattingonly", "true", false))
                       {
                         valid = false;
                         break;
                       }
                     int prevES = start + 1;
                     // When the target host contains the candidate, the end moves to the end of
                     // the candidate's text. enlarge is set once a styled element is seen.
                     if(targetHost.contains((TreeNode2) candidate))
                       {
                         if(!enlarge)
                           enlarge = candidate instanceof StyledElement;
                         targetHost = candidate;
                         end = prevES = DocumentUtils.findNextOffset(candidate, end, context);
                       }
                     // start moves to where the candidate's text begins. The range must stay
                     // non-empty, inside the document, and free of filtered element items.
                     start = DocumentUtils.findPreviousOffset(candidate, start, context);
                     valid = end > start && start >= context.getFirstIndex()
                       && hasPrecedingLineBreak(start, prevES, context);
                     if(!valid)
                       break;
                   }
                 if(valid)
                   {
                     HtmlElement startHost;
                     // An expandable node at an unchanged bound extends that bound to its node's
                     // edge.
                     if(start == offset
                        && (startHost = (HtmlElement) context.getChar(start).getParent()).isExpandable())
                       start = DocumentUtils.findPreviousOffset(startHost, start, context);
                     HtmlElement endHost;
                     if(end == offset + limit
                        && (endHost = (HtmlElement) context.getChar(end-1).getParent()).isExpandable())
                       end = DocumentUtils.findNextOffset(endHost, end, context);
                     // The result must still enclose the original selection [offset, offset +
                     // limit).
                     valid = context.getFirstIndex() <= start && start <= offset
                       && end >= offset + limit;
                   }
               }
             else
               {
                 HtmlElement candidate;
                 if(null != (candidate = host.findMatching(false, context.getFilter()))
                    && candidate == candidate.findByAttribute("ro-formattingonly", "true", false)
                    && !candidate.matchesFilter(context.getFilter()))
                   {
                     if(enlarge = candidate instanceof StyledElement)
                       {
                         // For a styled candidate the range first grows to the paragraph: end
                         // moves to the cell end when it lies past the cell start, and start moves
                         // to the cell start.
                         Span span = context.getCellAt(end);
                         if(end > span.getStart())
                           end = span.getEnd();
                         start = context.getCellAt(start).getStart();
                       }
                     start = DocumentUtils.findPreviousOffset(candidate, start, context);
                     end = DocumentUtils.findNextOffset(candidate, end, context);
                     valid = end > start && start >= context.getFirstIndex()
                       && hasPrecedingLineBreak(start, end, context);
                   }
               }
           }
         if(valid)
           {
             // For styled results the last character is dropped unless it is an element item.
             if(enlarge)
               {
                 end--;
                 if(context.getChar(end) instanceof ElementItem)
                   end++;
               }
             bounds = new int[]{start, end};
           }
       } catch(Exception fail){ }
       return(bounds);
     }

      /* Returns true if no element item in [start, limit) matches the context's filter. */
      static boolean hasPrecedingLineBreak(int start, int limit, DocumentContext context)
      {
         CharacterNode cn;
     try {
       // Walks limit down from limit - 1 to start and stops at the first element item whose node
       // matches the filter. An empty range (start == limit) gives true. An exception leaves limit
       // at or above start, so it gives false.
       while
         (start < limit--
          && (!((cn=context.getChar(limit))
            instanceof ElementItem)
          || !(((HtmlElement) cn.getParent()).matchesFilter
               (context.getFilter()))));
     }
     catch(Exception fail) { }

     return(limit < start);
      }
    }
}
