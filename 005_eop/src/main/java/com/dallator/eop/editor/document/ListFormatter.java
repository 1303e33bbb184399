/*
 * Turns a range of document characters into a list (ul, ol, or ol of type A), or takes list
 * formatting off it, all through buildList. The HtmlDocument it holds supplies the segments, their
 * parent elements and their enclosing lists. buildList widens the range to take in bordering list
 * items and whole enclosing lists, and records an undoable edit when asked. It then has the
 * document apply the segment changes, set the list type run by run and restyle each affected
 * element and list. It returns a Selection over the result or null. clear drops the document
 * reference, after which buildList cannot be called.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.attributes.Attributes2;
import com.dallator.eop.editor.attributes.Attributes2.AttributeName;
import com.dallator.eop.editor.css.TextUtils;
import com.dallator.eop.editor.document.html.Element2;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.Node2;

import java.awt.Point;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class contains the logic for formatting list elements (ordered and unordered lists).
 * It takes care of correctly updating all structures for creating or changing lists within
 * a JwDocument.
 */
class ListFormatter {

    /**
     * Document that every step reads and changes; it is set by the constructor and nulled by
     * clear.
     */
    private HtmlDocument model;

    ListFormatter(HtmlDocument doc) {
        model = doc;
    }

    /**
     * Applies tag (NONE, UL or OL) to length characters from start; for OL, atr picks the
     * numbering. Returns null for an invalid range, after a beep when a table cuts across two
     * differing lists, or when the segment change reports a positive count. Otherwise it returns
     * an ITEM selection over the affected span. With undoable set, the edit is added to the
     * editor's undo manager before the document is changed.
     */
    Selection buildList(int start, int length, AttributeName tag, String atr, boolean undoable) {
        if (!model.isValidRange(start, length, false)) {
            return null;
        }
        // An empty range is remembered and then treated as one character, so the segment lookups
        // below always get a span; for example start 10 with length 0 reads the segments over
        // 10..11.
        boolean isEmptyList = length == 0;
        length = length == 0 ? 1 : length;
        boolean hasList = false;
        int wordStart = 0;
        int wordEnd = 0;
        ParagraphManager.ListType listType = null;
        if (tag.equals(AttributeName.NONE)) {
            listType = ParagraphManager.ListType.NONE;
        } else if (tag.equals(AttributeName.UL)) {
            listType = ParagraphManager.ListType.UNORDERED;
        } else if (tag.equals(AttributeName.OL)) {
            // The alpha test runs first, so "A" or "a" gives ORDERED_ALPHA, while null, "1", "i"
            // or "I" give ORDERED.
            if (atr != null && atr.equalsIgnoreCase("A")) {
                listType = ParagraphManager.ListType.ORDERED_ALPHA;
            } else if (atr == null || atr.equals("1") || atr.equalsIgnoreCase("i")) {
                listType = ParagraphManager.ListType.ORDERED;
            }
        }

        // That's the container for the result settings
        Segment listModel = model.getSegment(start);
        // para holds the target list mode together with the alignment, indent, priority, length,
        // level, order and span of the segment at start; it is adjusted for blockquotes below and
        // then passed to selectElements.
        Segment para = ParagraphManager.createParagraph(listType, (byte) 15, listModel.getAlignment(),
        		listModel.getIndent(), listModel.getPriority(), listModel
        				.getLength(), listModel.getLevel(),listModel.getOrder(), listModel.getStart(), listModel.getEnd());

        // Only when removing lists: hasList becomes true if the li under the parent of the first
        // segment, or of the segment just past the range, has any HtmlElement child, which means
        // list items border the range.
        if (tag.equals(AttributeName.NONE)) {
            // check for adjacent list <li> items to allow continuation
            Node2 li1 = ((Element2) listModel.getParent()).findChild("li");
            if (li1 != null && li1.hasChildren()) {
                for (Enumeration childList = li1.getChildren().elements(); childList.hasMoreElements();) {
                    Node2 child = (Node2) childList.nextElement();
                    if (child instanceof HtmlElement) {
                        hasList = true;
                        break;
                    }
                }
            }
            // start+length is the segment right after the requested range.
            Node2 li2 = ((Element2) model.getSegment(start+length).getParent()).findChild("li");
            if (li2 != null && li2.hasChildren()) {
                for (Enumeration childList = li2.getChildren().elements(); childList.hasMoreElements();) {
                    Node2 child = (Node2) childList.nextElement();
                    if (child instanceof HtmlElement) {
                        hasList = true;
                        break;
                    }
                }
            }
        }

        // The range is widened to the segments lying within the two bordering li elements; when
        // one li contains the other, both ends use the contained one.
        if (hasList) { // adjacent to other list elements
            boolean overlappingTable = false;
            Element2 parentList1 = ((Element2) listModel.getParent()).findChild("li");
            Element2 foundList2 = (Element2) model.getSegment(start+length).getParent();
            // For an empty range whose start lies under an hr, the second li is taken from the
            // start segment itself rather than from the one after it.
            if (((Element2) model.getSegment(start).getParent()).getTagName().equals("hr") && isEmptyList) {
                foundList2 = (Element2) model.getSegment(start).getParent();
            }
            Element2 parentList2 = foundList2.findChild("li");
            if (parentList2 != null && parentList1 != null) {
                if (parentList2.contains((Node2) parentList1)) {
                    parentList2 = parentList1;
                } else if (parentList1.contains((Node2) parentList2)) {
                    parentList1 = parentList2;
                }
            }
            // The backward walk sets htmlStart to one before each matching segment's start, and
            // the increment undoes the last step. For example, with segments starting at 20 and 14
            // inside the li and the one ending at 13 outside it, htmlStart goes 19, then 13, stops
            // and becomes 14; running past 0 leaves it at 0.
            int htmlStart = listModel.getStart();
            Segment tmpModel = model.getSegment(htmlStart);
            if (htmlStart > 0) {
                while (tmpModel != null && tmpModel.getParent().isWithin(parentList1)) {
                    htmlStart = tmpModel.getStart() - 1;
                    if (htmlStart < 0) {
                        break;
                    }
                    tmpModel = model.getSegment(htmlStart);
                }
                htmlStart++;
            }
            // The forward walk starts at the same segment and takes the end of each following
            // segment within parentList2, stopping past the segment count or when no next segment
            // exists.
            int htmlEnd = listModel.getStart();
            if (htmlEnd < model.getSegmentCount()) {
                tmpModel = model.getSegment(htmlEnd);
                while (tmpModel != null && tmpModel.getParent().isWithin(parentList2)) {
                    htmlEnd = tmpModel.getEnd();
                    if (htmlEnd > model.getSegmentCount()) {
                        break;
                    }
                    tmpModel = model.getNextSegment(tmpModel);
                }
            }

            // check for table inside selection
            Segment[] segments = model.getSegments(htmlStart, htmlEnd-htmlStart);
            for (int i = 0; i < segments.length; i++) {
                if (model.hasTableAt(segments[i].getStart())) {
                    Node2 table = ((Element2) segments[i].getParent()).findFirst("table", null, true, null);
                    Element2 parent = model.getParentList(segments[i].getParent());
                    if (table != null && parent != null && table.contains((Node2) parent)) {
                        overlappingTable = true;
                        break;
                    }
                }
            }

            // A crossing table is refused only when the two bordering li differ; when they are the
            // same element the edit goes ahead.
            if (overlappingTable && parentList1 != parentList2) {
                java.awt.Toolkit.getDefaultToolkit().beep();
                return null;
            } else {
                // wordStart and wordEnd become the union of the widened span and the requested
                // range; when removing, start and length also grow to cover it.
                wordStart = htmlStart;
                wordEnd = htmlEnd;
                // extend the selection to include to be overwritten/updated list entries
                if (start < wordStart) {
                    wordStart = start;
                }
                if (start+length > wordEnd) {
                    wordEnd = start+length;
                }
                if (tag.equals(AttributeName.NONE)) {
                    if (wordStart < start) {
                        start = wordStart;
                    }
                    if (wordEnd > start + length) {
                        length = wordEnd - wordStart;
                    }
                }
            }
        }

        // start adjusting the selection to include opening and closing list tags within our modifications
        boolean expanded = false;
        // When a list is being set and the first or last segment already has a list mode, the
        // range stretches to the enclosing lists. The start moves back to one before the end of
        // the first matched segment of the first list. The end moves to the end of the last
        // matched segment of the last list, one less when that segment's depth exceeds 1.
        Segment[] segments = model.getSegments(start, length);
        if (!segments[0].getMode().equals(ParagraphManager.ListType.NONE) && !tag.equals(AttributeName.NONE)
        		|| !segments[segments.length-1].getMode().equals(ParagraphManager.ListType.NONE) && !tag.equals(AttributeName.NONE)) {

            int startList = start;
            Element2 list = model.getParentList(segments[0].getParent());
            if (list != null) {
                startList = ((Segment) model.getNodesMatching(list, 0, model.getDocumentLength(), true)
                		.firstElement()).getEnd() - 1;
            }
            if (startList < start) {
                start = startList;
            }
            int endList = start + length;
            list = model.getParentList(segments[segments.length-1].getParent());
            if (list != null) {
                int listDepth = ((Segment) model.getNodesMatching(list, 0, model.getDocumentLength(), true)
                		.lastElement()).getDepth();
                endList = ((Segment) model.getNodesMatching(list, 0, model.getDocumentLength(), true)
                		.lastElement()).getEnd();
                if (listDepth > 1) {
                    --endList;
                }
            }
            if (endList > start + length) {
                length = endList - start;
            }

            // expanded tells applySegmentChanges and selectElements that the range was stretched
            // to whole lists.
            expanded = true;
        }

        Segment selected[];
        if (length == 0) {
            selected = model.getSegments(start, 1);
        } else {
            selected = model.getSegments(start, length);
        }

        // A single depth-2 segment whose first character is a ContentBuilder returns at once as a
        // one-character item, without any change.
        if (selected.length == 1 && selected[0].getDepth() == 2 && model.charAt(selected[0].getStart()) instanceof ContentBuilder) {
            return new Selection(selected[0].getStart(), 1, selected, Selection.ITEM);
        }

        // computeSelectionBounds yields the start in x and the end in y; with bordering lists the
        // bounds are widened to wordStart and wordEnd.
        int selectionStart = selected[0].getStart();
        int selectionEnd = selected[selected.length - 1].getEnd();
        Point selectionPoint = model.computeSelectionBounds(selectionStart, selectionEnd, selected[0], selected[selected.length - 1]);
        int selectionStartIndex = selectionPoint.x;
        int selectionEndIndex = selectionPoint.y;
        if (hasList) {
            selectionStartIndex = wordStart < selectionStartIndex ? wordStart : selectionStartIndex;
            selectionEndIndex = wordEnd > selectionEndIndex ? wordEnd : selectionEndIndex;
        }


        // element is a probe of the target list kind that is only used to test nesting in the
        // neighbouring elements; for NONE it stays null, so both neighbour checks are skipped.
        Element2 element = null;
        if (listType.equals(ParagraphManager.ListType.UNORDERED)) {
            element = new HtmlElement("ul");
        } else if (listType.equals(ParagraphManager.ListType.ORDERED)) {
            element = new HtmlElement("ol");
        } else if (listType.equals(ParagraphManager.ListType.ORDERED_ALPHA)) {
            element = new HtmlElement("ol");
            element.getAttributes().setAttribute("type", "A");
        }
        // If the probe nests in the element before the first selected segment, the selection start
        // moves back to that element's first segment; the block for the next element does the same
        // at the end.
        Element2 previous = (Element2) selected[0].getParent().getPrevious();
        if (previous != null && element != null) {
            element.getAttributes().setAttribute("type", atr);
            if (element.isNestedIn(previous)) {
                wordStart = ((Segment) model.getNodesMatching(previous, 0, model.getDocumentLength(), true)
                		.firstElement()).getStart();
                selectionStartIndex = wordStart < selectionStartIndex ? wordStart : selectionStartIndex;
            }
        }
        Element2 next = (Element2) selected[selected.length - 1].getParent().getNext();
        if (next != null && element != null) {
            element.getAttributes().setAttribute("type", atr);
            if (element.isNestedIn(next)) {
                wordEnd = ((Segment) model.getNodesMatching(next, 0, model.getDocumentLength(), true)
                		.lastElement()).getEnd();
                selectionEndIndex = wordEnd > selectionEndIndex ? wordEnd : selectionEndIndex;
            }
        }

        // prepare undoing of list creation
        Vector undoData = new Vector();
        undoData.addElement(para.getMode());
        undoData.addElement(atr);
        UndoableEdit2 listEdit = null;
        if (undoable) {
            listEdit = ElementFactory.createElement(5, 0,
    	            model.editor,
    	            selectionStartIndex,
    	            (selectionEndIndex-selectionStartIndex > 0)? selectionEndIndex-selectionStartIndex : 1, undoData);
            model.editor.getUndoManager().addEdit(listEdit);
        }

        // mark segments with correct list states using real HTML representation (including
        // <ul> or <ol> tags in the appropriate places)
        Vector retVector = model.applySegmentChanges(selected, start, expanded);

        // applySegmentChanges returns two Integers. Element 0 is a count, and a positive count
        // makes the method return null at the end. Element 1 is the new start. Length grows by
        // element 0 and by how far the start moved back; for example start 10, length 5 and a
        // result of (0, 8) give start 8 and length 7.
        boolean wasZero = ((Integer) retVector.elementAt(0)).intValue() > 0 ? true : false;
        length = length + ((Integer) retVector.elementAt(0)).intValue() - (((Integer) retVector.elementAt(1)).intValue() - start);// adjust new length
        start = ((Integer) retVector.elementAt(1)).intValue();// adjust new start
        Segment[] jwSegments;
        if (length == 0) {
            jwSegments = model.getSegments(start, 1);
        } else {
            jwSegments = model.getSegments(start, length);
        }
        Vector v = new Vector();
        Node2 startModel = null;
        // When removing lists, startModel becomes the innermost list found among the list-styled
        // segments, replaced whenever the current one contains the next. Segments whose parent
        // contains it but whose own list differs are moved from v to tv, so they are only restyled
        // below and not retyped.
        for (int i = 0; i < jwSegments.length; i++) {
            if (tag.equals(AttributeName.NONE)) {
                if (ParagraphManager.matchesStyle(jwSegments[i], "list")) {
                    Element2 ltop = model.getParentList(jwSegments[i].getParent());
                    if (startModel == null) {
                        startModel = ltop;
                    } else {
                        if (startModel.contains((Node2) ltop)) {
                            startModel = ltop;
                        }
                    }
                }
            }
            v.addElement(jwSegments[i]);
        }
        Vector tv = new Vector();
        if (startModel != null) {
            for (Enumeration e = v.elements(); e.hasMoreElements();) {
                Segment mod = (Segment) e.nextElement();
                if (mod.getParent().contains(startModel) && model.getParentList(mod.getParent()) != startModel) {
                    tv.addElement(mod);
                }
            }
            for (Enumeration e = tv.elements(); e.hasMoreElements();) {
                v.remove(e.nextElement());
            }
        }
        Segment[] segments2 = new Segment[v.size()];
        for (int i = 0; i < v.size(); i++) {
            segments2[i] = (Segment) v.elementAt(i);
        }
        // Consecutive non-table segments are retyped by one setListType call per run. The inner
        // loop advances i while the next segment is not a table, neither parent is inline, and no
        // known non-heading, non-inline block tag differs between the pair. i therefore ends on
        // the run's last segment, and the outer loop steps past it.
        for (int i = 0; i < segments2.length; i++) {
            if (!model.hasTableAt(segments2[i].getStart())) {
                Segment from = segments2[i];
                Segment to = null;
                // collect following segments until a table, an inline element or a differing block tag
                for ( ; i < segments2.length - 1 && !(model.hasTableAt(segments2[i + 1].getStart()) ||
                        ((Element2) segments2[i].getParent()).isInlineElement() || ((Element2) segments2[i + 1].getParent()).isInlineElement());) {
                    boolean handled = false;
                    for (int j = 0; j < HtmlElement.BLOCK_TAGS.length; j++) {
                        if (TextUtils.isKnownTag(HtmlElement.BLOCK_TAGS[j]) && !HtmlElement.isHeadingTagName(HtmlElement.BLOCK_TAGS[j])) {
                            if (TextUtils.isInlineTag(HtmlElement.BLOCK_TAGS[j])) {
                                continue;
                            }
                            handled = handled ? handled : hasTagDifference(segments2[i], segments2[i + 1], HtmlElement.BLOCK_TAGS[j]);
                            if (handled) break;
                        }
                    }
                    if (handled) break;
                    ++i;
                }
                to = segments2[i];
                boolean boolValue = true;
                // A run whose first segment isAdjacentTo its last, at depth 2 or less and under an
                // inline element, is not retyped.
                if (from.isAdjacentTo(to) && from.getDepth() <= 2 && ((Element2) from.getParent()).isInlineElement()) {
                    boolValue = false;
                }
                if (boolValue) {
                    model.setListType(para.getMode(), from.getStart(), to.getEnd() - from.getStart(),
    	            false, atr);
                }
            } else {
                // A table segment is retyped alone, with the same inline skip.
                boolean boolValue = true;
                if (segments2[i].getDepth() <= 2 && ((Element2) segments2[i].getParent()).isInlineElement()) {
                    boolValue = false;
                }
                if (boolValue) {
                    model.setListType(para.getMode(), segments2[i].getStart(),
    		            segments2[i].getEnd() - segments2[i].getStart(),
                        false, atr);
                }
            }
            // Each segment reached here, retyped or not, has its parent restyled against the caret
            // offset and anchor, followed by its enclosing list when it has one.
            Element2 root = (Element2) segments2[i].getParent();
            root.applyStyle(model.caret.getOffset(), model.caret.getAnchor(), model.editor);
            Element2 list = model.getParentList(segments2[i].getParent());
            if (list != null) {
                StyleUpdater.updateStyle(list, model.caret.getOffset(), model.caret.getAnchor(), model.editor);
            }
        }
        // The segments set aside in tv get the same restyling without any change of list type.
        for (int i = 0; i < tv.size(); i++) {
            Segment mod = (Segment) tv.elementAt(i);
            Element2 root = (Element2) mod.getParent();
            root.applyStyle(model.caret.getOffset(), model.caret.getAnchor(), model.editor);
            Element2 list = model.getParentList(mod.getParent());
            if(list != null)
            	StyleUpdater.updateStyle(list, model.caret.getOffset(), model.caret.getAnchor(), model.editor);
        }


        // adjust alignment in lists with blockquote elements
        Node2 elem = model.getSegment(start).getParent();
        // indent counts the blockquote levels found by calling findNested repeatedly from the
        // start segment's parent. Left or right alignment adds 40 per level to para's indent, and
        // justify adds 40 per level to its length; for example two levels under LEFT add 80.
        int indent = 0;
        while (elem != null && null != (elem = ((Element2) elem).findNested("blockquote"))) {
            indent++;
        }

    	if ((model.getSegment(start).getAlignment().equals(Attributes2.Alignment.LEFT)
    		|| model.getSegment(start).getAlignment().equals(Attributes2.Alignment.RIGHT))
    		&& indent > 0) {
    		para.setIndent(para.getIndent() + (40 * indent));
    	}
		if (model.getSegment(start).getAlignment().equals(Attributes2.Alignment.JUSTIFY)) {
			para.setLength(para.getLength() + (40 * indent));
		}

        // The segments are read again after the change, the earlier bounds are widened to cover
        // them and recomputed, and the undo edit takes the final position and size.
        if (length == 0) {
    		jwSegments = model.getSegments(start, 1);
        } else {
            jwSegments = model.getSegments(start, length);
        }
        selectionStart = selectionStartIndex < jwSegments[0].getStart() ? selectionStartIndex : jwSegments[0].getStart();
        selectionEnd = selectionEndIndex > jwSegments[jwSegments.length - 1].getEnd() ? selectionEndIndex : jwSegments[jwSegments.length - 1].getEnd();

        selectionPoint = model.computeSelectionBounds(
            selectionStart,
            selectionEnd,
        jwSegments[0],
        jwSegments[jwSegments.length - 1]);
        selectionStartIndex = selectionPoint.x;
        selectionEndIndex = selectionPoint.y;

        if (listEdit != null) {
            ((ElementFactory.ListElement) listEdit).setPosition(selectionStartIndex);
            ((ElementFactory.ListElement) listEdit).setSize((selectionEndIndex-selectionStartIndex > 0)?
    		selectionEndIndex-selectionStartIndex : 1);
        }

        elem = null;

        // With bordering lists, selectElements covers the word span; otherwise it covers the
        // adjusted start and length.
        if (hasList) { // adjacent to other list elements
            model.selectElements(para, wordStart, wordEnd - wordStart, false, expanded);
        } else {
            model.selectElements(para, start, length, false, expanded);
        }

        start = 0;
        length = 0;
        selectionStart = 0;
        selectionEnd = 0;

        // The result length is at least 1; for example bounds of 30..30 give a selection at 30 of
        // length 1.
        Selection result = new Selection(selectionStartIndex,
                                         (selectionEndIndex - selectionStartIndex > 0) ?
                                         (selectionEndIndex - selectionStartIndex) : 1,
                                         model.getSegments(selectionStartIndex, (selectionEndIndex - selectionStartIndex > 0) ? (selectionEndIndex - selectionStartIndex) : 1),
                                         Selection.ITEM);
        // The null return comes only after every change has been applied and selected.
        if (wasZero) {
            return null;
        } else
            return result;
    }

    /**
     * True when the two parents give different children for tag: one finds it and the other does
     * not, or both find it but as different objects, compared by identity. Two misses count as no
     * difference.
     */
    private boolean hasTagDifference(Segment seg1, Segment seg2,
		    	                     String tag) {
        Element2 tag1 = ((Element2) seg1.getParent()).findChild(tag);
        Element2 tag2 = ((Element2) seg2.getParent()).findChild(tag);
        if (tag1 == null && tag2 == null) {
            return false;
        } else if (tag1 != null && tag2 != null && tag1 == tag2) {
            return false;
        }
        return true;
    }

    /**
     * After this, model is null, so buildList would throw on its first document call.
     */
    void clear() {
        model = null;
    }

}
