/*
 * Turns a position in the edited document into a horizontal ruler insertion, keeping three
 * structures in step: the HTML element tree, the character sequence in document.characters and the
 * paragraph spans in document.blocks. blockAt is the only public method; it picks a strategy from
 * where the index falls in its span (start, last character, middle, or a container boundary) and
 * delegates to the private builders. Each builder adds an hr element to the tree, inserts a ruler
 * character and splits or adds spans, then sets the new span's parent, kind and list mode. The
 * result is an ItemGroup with the start index, the changed length and the affected spans, or null
 * when the index may not be edited.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.nodes.HtmlElement;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;

/**
 * Inserts horizontal rulers into the document blocks.
 */
public class HtmlBlockBuilder {
    /**
     * Editor whose tree, characters and blocks every builder reads and changes; it is set once by
     * the package-private constructor.
     */
    private final DocumentEditor document;

    HtmlBlockBuilder(DocumentEditor doc) {
        super();

        document = doc;
    }

    public ItemGroup blockAt(int index, TreeNode2 tree) {
        ItemGroup group = null;
        Span source = document.getCellAt(index);

        // A ruler may only go where the one character at index could be removed; otherwise nothing
        // changes and null is returned.
        if (!document.canRemove(index, 1, false)) {
            return null;
        } else {
            // Container boundaries are checked first, so a start or end that isBoundary accepts
            // inside a container never takes the plain start or end branches below.
            if (((HtmlElement) source.getParent()).isContainer() && isBoundary(index, source)) {
                group = boundaryBlock(index, source);
            } else if (source.getStart() == index || index == 0) {
                group = rulerBlock(index, true);
            } else if (source.getEnd() - 1 == index) {
                // A following block that is not a boundary paragraph lets the ruler go straight
                // after this span; otherwise the list-item path adds its own line break or list
                // handling.
                if (document.blocks.getNext(source) != null && !DocumentUtils.isBoundaryParagraph(document, source, 2)) {
                    group = rulerBlock(index, false);
                } else {
                    group = listItemBlock(index, true);
                }
            } else {
                group = listItemBlock(index, false);
            }
        }

        return group;
    }

    /**
     * Breaks the block at the given index and inserts a ruler after the break.
     */
    private ItemGroup listItemBlock(int index, boolean end) {
        Span source = document.getCellAt(index);

        // At a span end inside a ul or ol, horizontalRuleBlock adds both a ruler span and a fresh
        // paragraph span instead of breaking this span.
        if (end && (((HtmlElement) source.getParent()).findAncestor("ul") != null || ((HtmlElement) source.getParent()).findAncestor("ol") != null)) {
            return horizontalRuleBlock(index);
        } else {
            int offset = 0;

            // A non-zero result from countAndMoveMarkers sends the work to nestedListBlock, which
            // uses it as the offset of the ruler.
            if ((offset = document.countAndMoveMarkers(index, true)) != 0) {
                // this is a nested list
                return nestedListBlock(index, offset, source);
            } else {
                // Breaks the span by inserting a newline owned by the same parent, together with a
                // one-character span copied from source, so the ruler can start the second half.
                CharacterNode nodes[] = new CharacterNode[] {
                    new CharacterNode('\n', source.getParent()) };
                Span spans[] = new Span[] {
                    BlockList.copyWithRange(source, 0, 1) };

                document.insertNodes(index, nodes, spans);

                // index + 1 is the first character after the new newline, where the ruler begins
                // its block; the group it returns is not used, and a new one is built below.
                rulerBlock(index + 1, true);

                Span result[] = document.blocks.getParagraphsInRange(index, 3);

                // The group covers two inserted characters, the newline and the ruler, starting at
                // index.
                return new ItemGroup(index, 2, result, ItemGroup.PRIMARY);
            }
        }
    }

    /**
     * Inserts a horizontal ruler at the given index; start tells whether the index begins its block.
     */
    private ItemGroup rulerBlock(int index, boolean start) {
        Span source = document.getCellAt(index);
        Span next = null;
		// main keeps the caller's index for the returned group, since only spans and characters,
		// not index, change below.
		int main = index;

        // The hr element is self-closing, and the ruler character points to it, tying the
        // character sequence to the tree.
        StyledElement style = new StyledElement("hr");
        style.setSelfClosing(true);

        HorizontalRuleElement ruler = new HorizontalRuleElement(' ', style);
        StyledElement paragraph = null;
        TreeNode2 original = source.getParent();

        // Without start, the ruler goes after the character at index, into a new span split off
        // behind source.
        if (!start) {
            // Kind 6 spans put the hr after their insertion node when findInsertionNode finds one,
            // otherwise by the tag of the owning element.
            if (source.getKind() == 6) {
                HtmlElement ancestor = document.findInsertionNode((HtmlElement) source.getParent(), source);

                if (ancestor != null) {
                    ancestor.getParent().insertBefore(style, ancestor.nextSibling());
                } else {
                    if (((HtmlElement) original).getTagName().equals("body")) {
                        // In body, a last block appends the hr; otherwise the climb stops at the
                        // direct child of body that holds the previous cell, and the hr goes
                        // before it. The climb relies on the previous cell lying under body.
                        if (source == document.blocks.getLast()) {
                            original.appendChild(style);
                        } else {
                            TreeNode2 branch = document.getPreviousCell(source).getParent();

                            while (branch.getParent() != original) {
                                branch = branch.getParent();
                            }

                            original.insertBefore(style, branch);
                        }
                    } else if (((HtmlElement) original).getTagName().equals("td")) {
                        // Same rule for a table cell, where the last span of the TableGrid cell at
                        // index decides whether to append.
                        if (source == document.lookupRange(index).getCellAt(index).lastElement()) {
                            original.appendChild(style);
                        } else {
                            TreeNode2 branch = document.getPreviousCell(source).getParent();

                            while (branch.getParent() != original) {
                                branch = branch.getParent();
                            }

                            original.insertBefore(style, branch);
                        }
                    } else if (((HtmlElement) original).getTagName().equals("li")) {
                        // In a list item the hr goes before the node findListAncestor picks for
                        // index.
                        original.insertBefore(style, findListAncestor(index));
                    } else {
                        // Any other owner gets the hr as its first child.
                        original.insertBefore(style, source.getParent().firstChild());
                    }
                }
            } else if (source.getKind() == 8) {
                // Kind 8 spans put the hr before the div child that holds the text from index on.
                original.insertBefore(style, (HtmlElement) findDivAncestor(index));
            } else {
                // Other kinds place the hr as the next sibling of the span's owning element.
                source.getParent().getParent().insertBefore(style, source.getParent().nextSibling());
            }

            // Styles are applied once the hr has its place in the tree, using the context's id and
            // name tables.
            style.applyStyles(document.context.getIds(), document.context.getNames(), document.editor);

            // insert the ruler character after the index
            document.characters.insert(index + 1, ruler);

            // this is the new cell that follows the horizontal ruler
            document.blocks.extendParagraph(source, 1);
            // source first grows by one to cover the ruler; the split at index + 1 then moves the
            // ruler and everything after it into next, which belongs to the hr with kind 6.
            next = document.blocks.splitParagraph(index + 1, source, document, false, false);
            next.setParent(style);
            next.setKind((byte) 6);

            // correct list ID
            if (style.hasAncestor("ul") && style.hasAncestor("ol")) {
                // With both list types above the hr, a ul inside the ol is the nearer list, so
                // bullets apply; otherwise the ol is nearer and numbering applies.
                if (style.findAncestor("ul").isDescendant((TreeNode2) style.findAncestor("ol"))) {
                    next.setMode(BlockList.ListType.BULLET_LIST);
                } else {
                    next.setMode(BlockList.ListType.NUMBERED_LIST);
                }
            } else if (style.hasAncestor("ul")) {
                next.setMode(BlockList.ListType.BULLET_LIST);
            } else if (style.hasAncestor("ol")) {
                next.setMode(BlockList.ListType.NUMBERED_LIST);
            } else {
                next.setMode(BlockList.ListType.NORMAL);
            }
        } else {
            // The hr goes to a place chosen from the tree unless the owner is itself an hr, an
            // empty container, or a container whose span is a boundary paragraph; those cases put
            // the hr directly before the owning element.
            if (!((HtmlElement) original).getTagName().equals("hr") && !(((HtmlElement) source.getParent()).isContainer() && !((HtmlElement) source.getParent()).hasChildren()) && !(((HtmlElement) source.getParent()).isContainer() && DocumentUtils.isBoundaryParagraph(document, source, 1))) {
                if (source.getKind() == 8) {
                    original.insertBefore(style, (HtmlElement) findDivAncestor(index));
                } else {
                    HtmlElement ancestor = document.findInsertionNode((HtmlElement) source.getParent(), source);

                    if (ancestor != null) {
                        ancestor.getParent().insertBefore(style, ancestor.nextSibling());
                    } else if (source.getKind() != 6) {
                        // Outside kind 6 the hr becomes the first child of the owner's parent;
                        // kind 6 makes it the owner's own first child.
                        HtmlElement parent = (HtmlElement) original.getParent();

                        parent.insertBefore(style, parent.firstChild());
                    } else {
                        HtmlElement parent = (HtmlElement) original;

                        parent.insertBefore(style, parent.firstChild());
                    }
                }
            } else {
                original.getParent().insertBefore(style, source.getParent());
            }

            style.applyStyles(document.context.getIds(), document.context.getNames(), document.editor);

            // Here the ruler is inserted at index itself, before the existing text, and the split
            // at index + 1 hands the text after the ruler to next.
            document.insertChar(index, ruler);
            next = document.blocks.splitParagraph(index + 1, source, document, false, false);

            // correct list ID
            source.setKind((byte) 6);

            // In the start path source, not next, becomes the ruler span, so it takes kind 6, the
            // list mode chosen here and the hr as parent.
            if (style.hasAncestor("ul") && style.hasAncestor("ol")) {
                if (style.findAncestor("ul").isDescendant((TreeNode2) style.findAncestor("ol"))) {
                    source.setMode(BlockList.ListType.BULLET_LIST);
                } else {
                    source.setMode(BlockList.ListType.NUMBERED_LIST);
                }
            } else if (style.hasAncestor("ul")) {
                source.setMode(BlockList.ListType.BULLET_LIST);
            } else if (style.hasAncestor("ol")) {
                source.setMode(BlockList.ListType.NUMBERED_LIST);
            } else {
                source.setMode(BlockList.ListType.NORMAL);
            }

            source.setParent(style);
        }

        // insert the new paragraph if needed
        TableGrid table = document.lookupRange(index);
        int length = 1;
        // By default the group reports one changed character, the ruler, and the spans from main.
        Span spans[] = document.blocks.getParagraphsInRange(main, 2);

        if (table != null) {
            TableGrid.Cell store = table.getCellAt(index);

            // When a ruler placed after index ends the table cell, a p is appended to the cell's
            // parent element with its own newline at index + 2, and a kind 15 span is split off
            // for it. With index 20 and a cell ending at 21, the ruler sits at 21 and the newline
            // at 22; the group then covers two characters and its spans start at main + 1.
            if (!start && store.getEndPosition() <= index + 1) {
                store.insertChild(next);

                paragraph = new StyledElement("p");
                store.getParentElement().appendChild((TreeNode2) paragraph);
                paragraph.applyStyles(document.context.getIds(), document.context.getNames(), document.editor);

                document.characters.insert(index + 2, new CharacterNode('\n', paragraph));
                document.blocks.extendParagraph(next, 1);
                next = document.blocks.splitParagraph(index + 2, next, document, false, false);
                next.setParent(paragraph);
                next.setKind((byte) 15);
                next.setMode(BlockList.ListType.NORMAL);

                length = 2;
                spans = document.blocks.getParagraphsInRange(main + 1, 2);
            }

            // Whichever span next holds at this point is added to the cell.
            store.insertChild(next);
        }

        return new ItemGroup(main, length, spans, ItemGroup.PRIMARY);
    }

    /**
     * Reached from listItemBlock at a span end inside a list. It links a ruler span for index + 1
     * to index + 2 and a paragraph span for index + 2 to index + 3 after oldCell, puts an hr in
     * the tree and a p at the end of the body, then inserts a newline at index and the ruler
     * character at index + 1. For index 40 the new spans cover 41 to 42 and 42 to 43.
     */
    private ItemGroup horizontalRuleBlock(int index) {
        StyledElement horizontalRule = new StyledElement("hr"),
        paragraph = new StyledElement("p");
        Span oldCell = document.getCellAt(index);
        Span newHrCell = BlockList.copyWithRange(oldCell, index + 1, index + 2);
        newHrCell.setKind((byte) 6);

        document.blocks.insertAfter((BlockList.DefaultParagraph) oldCell, (BlockList.DefaultParagraph) newHrCell);

        // The paragraph span copies its settings from document.rootCell, not from the list span
        // oldCell.
        Span pCell = BlockList.copyWithRange(document.rootCell, index + 2, index + 3);

        document.blocks.insertAfter((BlockList.DefaultParagraph) newHrCell, (BlockList.DefaultParagraph) pCell);
        // Offsets are recomputed from oldCell on, after both new spans are linked in.
        document.blocks.updateOffsets((BlockList.DefaultParagraph) oldCell);

        horizontalRule.setSelfClosing(true);

        // Add HR to the enclosing list item, if there is one:
        if (oldCell.getKind() == 6) {
            // The hr stays inside the list item: the direct owner of the character at index if
            // that is an li, else its li ancestor.
            TreeNode2 node = document.getChar(index).getParent();
            if (!((HtmlElement) node).getTagName().equals("li")) {
                node = ((HtmlElement) document.getChar(index).getParent()).findAncestor("li");
            }
            if (node != null) {
				node.insertBefore(horizontalRule, findListAncestor(index));
            } else {
                // Without an li, the same fallback as rulerBlock applies: after the insertion
                // node, or as first child of the owner.
                HtmlElement parent = document.findInsertionNode((HtmlElement) oldCell.getParent(), oldCell);

                if (parent != null) {
                    parent.getParent().insertBefore(horizontalRule, parent.nextSibling());
                } else {
					oldCell.getParent().insertBefore(horizontalRule, oldCell.getParent().firstChild());
                }
            }
        } else {
            // Add HR after paragraph:
            oldCell.getParent().getParent().insertBefore(horizontalRule, oldCell.getParent().nextSibling());
        }

        horizontalRule.applyStyles(document.context.getIds(), document.context.getNames(), document.editor);

        // Add new paragraph:
        document.context.getBody().appendChild(paragraph);
        paragraph.applyStyles(document.context.getIds(), document.context.getNames(), document.editor);

        // Update cells:
        if (horizontalRule.hasAncestor("ul") && horizontalRule.hasAncestor("ol")) {
            if (horizontalRule.findAncestor("ul").isDescendant((TreeNode2) horizontalRule.findAncestor("ol"))) {
                newHrCell.setMode(BlockList.ListType.BULLET_LIST);
            } else {
                newHrCell.setMode(BlockList.ListType.NUMBERED_LIST);
            }
        } else if (horizontalRule.hasAncestor("ul")) {
            newHrCell.setMode(BlockList.ListType.BULLET_LIST);
        } else if (horizontalRule.hasAncestor("ol")) {
            newHrCell.setMode(BlockList.ListType.NUMBERED_LIST);
        } else {
            newHrCell.setMode(BlockList.ListType.NORMAL);
        }
        newHrCell.setParent(horizontalRule);
        pCell.setParent(paragraph);

        // Characters are inserted after the spans exist: the newline at index keeps the old owner,
        // the ruler at index + 1 points to the hr, and the document's last character is handed to
        // the new p.
        document.characters.insert(index, new CharacterNode('\n', oldCell.getParent()));
        document.characters.insert(index + 1, new HorizontalRuleElement(' ', horizontalRule));
		document.characters.last().setParent(paragraph);

        Span result[] = document.blocks.getParagraphsInRange(index, 3);

        // Two inserted characters, starting at index.
        return new ItemGroup(index, 2, result, ItemGroup.PRIMARY);
    }

    /**
     * Inserts a line break at the given index and a ruler behind the nested list markers.
     */
    private ItemGroup nestedListBlock(int index, int offset, Span source) {
        // Same line break as listItemBlock, but the ruler is placed offset characters further on,
        // behind the list markers.
        CharacterNode nodes[] = new CharacterNode[] {
            new CharacterNode('\n', source.getParent()) };
        Span spans[] = new Span[] {
            BlockList.copyWithRange(source, 0, 1) };

        document.insertNodes(index, nodes, spans);

        rulerBlock(index + offset + 1, true);

        // Each marker counts twice in the group length: offset 1 gives 2 + 2 = 4, offset 2 gives
        // 6.
        int length = 2 + 2 * offset;
        Span result[] = document.blocks.getParagraphsInRange(index + offset, 3);

        return new ItemGroup(index, length, result, ItemGroup.PRIMARY);
    }

    /**
     * From blockAt only the two positions that isBoundary accepts reach this method, so the final
     * null is not returned on that path.
     */
    private ItemGroup boundaryBlock(int index, Span source) {
        if (index == source.getStart()) {
            return rulerBlock(index, true);
        } else if (index == source.getEnd() - 1) {
            // At the end, a ruler starts the following block at index + 1 when a previous cell
            // and a following block exist. Otherwise the list-item path is used.
            if (document.getPreviousCell(source) != null && document.blocks.getNext(source) != null) {
                return rulerBlock(index + 1, true);
            } else {
                return listItemBlock(index, true);
            }
        }

        return null;
    }

    /**
     * Mode 1 of isBoundaryParagraph is checked at the span start and mode 2 at its last character;
     * in a one-character span both indexes coincide, so both checks are tried.
     */
    private boolean isBoundary(int index, Span source) {
        if (index == source.getStart() && DocumentUtils.isBoundaryParagraph(document, source, 1)) {
            return true;
        }

        if (index == source.getEnd() - 1 && DocumentUtils.isBoundaryParagraph(document, source, 2)) {
            return true;
        }

        return false;
    }

    /**
     * Returns the direct child of the enclosing div that holds the text from the given index on.
     */
    private TreeNode2 findDivAncestor(int index) {
		HtmlElement parent = (HtmlElement) document.getChar(index).getParent();
		HtmlElement div = parent.findAncestor("div");

		if (div == null) {
            // No div in parents
            return null;
        } else {
            int last = document.getItemCount() - 1;
            TreeNode2 position = null, xpatent;

            // Walks forward from index: characters owned by the div itself are skipped, the first
            // character in a nested element yields that element's branch just below the div, and a
            // character outside the div ends the search with null. If every remaining character
            // belongs directly to the div, null is returned.
            for (int i = index; i <= last; i++) {
                xpatent = document.getChar(i).getParent();

                if (xpatent != div) {
                    if (!xpatent.isDescendant(div)) {
                        return null;
                    } else {
                        if (xpatent.isDescendant(div)) {
                            // Climb to the direct child of the div:
                            while (xpatent.getParent() != div) {
                                xpatent = xpatent.getParent();
                            }
                            return xpatent;
                        }
                    }
                }
            }

            return position;
        }
    }

    /**
     * Returns the node of the enclosing list item before which a ruler is inserted.
     */
    private TreeNode2 findListAncestor(int index) {
		HtmlElement parent = (HtmlElement) document.getChar(index).getParent();
		HtmlElement list = parent.findAncestor("li");

		if (list == null) {
            // Not in list parents.
            return null;
        } else {
            TreeNode2 position = null, xpatent;

            // Walks backwards from index: characters owned by the li itself are skipped; the first
            // one in a nested element fixes its branch, and that branch's next sibling is returned
            // so the hr lands right after it. A character outside the li, or reaching index 0 with
            // only direct li characters, yields the li's first child.
            for (int i = index; i >= 0; i--) {
                xpatent = document.getChar(i).getParent();

                if (xpatent != list) {
                    if (!xpatent.isDescendant(list)) {
                        return list.firstChild();
                    } else if (xpatent.isDescendant(list)) {
                        // Climb to the direct child of the list item:
                        while (xpatent.getParent() != list) {
                            xpatent = xpatent.getParent();
                        }
                        position = xpatent;
                        break;
                    }
                }
            }

            return position == null ? list.firstChild() : position.nextSibling();
        }
    }

}
