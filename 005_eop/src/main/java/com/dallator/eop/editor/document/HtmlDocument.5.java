/*
 * Keeps an HTML document's paragraph index and its element tree in step while list structure
 * changes. Paragraph segments come from the ParagraphManager held in elements, and segments and
 * text tokens each point at a parent node in the tree, so restructuring steps move nodes and
 * repoint those parents together. adjustListLevel widens a range over enclosing blockquote, div
 * and li wrappers, records an undo edit, hands the unwrapping to a lazily created
 * BlockquoteEditor, refreshes each segment's mode through updateListType and then shifts indents.
 * setListType wraps a range into ul or ol lists, or strips them, then merges neighbouring lists
 * through DocumentOps and normalizes the tree around the caret's dot and mark.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorContext;
import com.dallator.eop.editor.document.html.Element2;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.HtmlRoot;
import com.dallator.eop.editor.document.html.Node2;
import com.dallator.eop.editor.style.Attributes2;
import java.awt.Point;
import java.util.Enumeration;
import java.util.Vector;

public class HtmlDocument
        implements DocumentModel {

  //===========================================================================
  // Constants Section
  //===========================================================================

  public static Integer COLOR_SELECT = new Integer(0);
  public static Integer FONT_FACE_KEY = new Integer(2);
  public static Integer FONT_SUPERSCRIPT = new Integer(7);
  public static Integer EIGHT_VALUE = new Integer(8);

  //===========================================================================
  // Variables Section
  //===========================================================================

  protected boolean dirty = false;
  protected EditorContext editor;
  /**
   * Supplies the body that bounds the ancestor search in updateListType and the dot and mark
   * passed to every normalizeTree call in setListType.
   */
  protected HtmlRoot caret;
  /**
   * Paragraph index; setListType reads its range from it, and adjustListLevel falls back to its
   * first or last segment when a walk out of an li runs off either end of the document.
   */
  protected ParagraphManager elements;
  /**
   * Created on first use inside adjustListLevel and reused by later calls.
   */
  protected BlockquoteEditor mutator;

  //===========================================================================
  // Properties Section
  //===========================================================================

  public Vector spans = null;
  /**
   * adjustListLevel sets this to true when the list mode at the range start differs after the
   * change; the code here only ever sets it to true.
   */
  public boolean busy = false;

  //===========================================================================
  // Methods Section
  //===========================================================================

  /**
   * Changes the list or indentation level of the paragraphs in range.
   *
   * @param start the beginning offset of the range.
   * @param length the extent of the range.
   * @param level the level change; negative values unwrap.
   * @param undo whether an undoable edit is recorded.
   */
  private Selection[] adjustListLevel(int start, int length, int level, boolean undo) {
    // The mode at the original start is captured before anything changes, so that it can be
    // compared with the mode at the updated start at the end.
    ParagraphManager.ListMode align = getSegment(start).getMode();

    // An invalid range yields a one-element array holding null, not null itself.
    if (!isRangeValid(start, length, false)) {
      return new Selection[]{null};
    }

    // Widen the range over the block wrappers around the selection.
    Segment[] segments = length == 0 ? getSegments(start, 1) : getSegments(start, length);
    // For each segment, a wrapper is chosen: when unwrapping, a paragraph inside a blockquote
    // whose nearest div lies within that blockquote uses the div; a kind 8 segment uses its
    // closest div. The matching nodes inside the wrapper can only widen start and length, never
    // shrink them.
    for (int i = 0; i < segments.length; i++) {
      Node2 parent = segments[i].getParent();
      boolean isBq = false;
      if (level < 0) {
        Element2 pParent = (Element2) segments[i].getParent();
        Element2 tpQuote = pParent.closest("blockquote");
        if (tpQuote != null) {
          if (pParent.closest("div") != null) {
            if (pParent.findAncestor("div") != null && pParent.findAncestor("div").isDescendantOf(
                    (Node2) pParent.findAncestor("blockquote"))) {
              isBq = true;
              parent = pParent.findAncestor("div");
            }
          }
        }
      }
      if ((segments[i].getKind() == 8) || isBq) {
        if ((segments[i].getKind() == 8)
                && !((Element2) parent).getTagName().equals("div")) {
          parent = ((Element2) parent).closest("div");
        }
        Vector v = getNodesMatching(parent, segments[0].getStart(),
                segments[segments.length - 1].getEnd(), true);
        // With no matches the range keeps its own bounds, so start2 equals start and end2 equals
        // start plus length.
        int start2 = v.isEmpty() ? start
                : ((Segment) v.firstElement()).getStart();
        int end2 = v.isEmpty() ? start + length
                : ((Segment) v.lastElement()).getEnd();
        int end = start + length;
        start = start2 < start ? start2 : start;
        // The end is taken before the start moves. Example: start 10, length 5, start2 4, end2 20
        // gives start 4 and length 20 - 4 = 16.
        length = (end2 > end ? end2 : end) - start;
      }
    }

    // The segments are read again over the widened range; a zero length still reads the one
    // segment at start.
    segments = length == 0 ? getSegments(start, 1) : getSegments(start, length);
    // A single depth-2 segment whose first token is a ContentBuilder is returned as a
    // one-character item selection without changing the document.
    if (segments.length == 1 && segments[0].getDepth() == 2
            && charAt(segments[0].getStart()) instanceof ContentBuilder) {
      return new Selection[]{new Selection(segments[0].getStart(), 1,
              segments, Selection.ITEM)};
    }
    int beforeListStart = segments[0].getStart();
    int beforeListEnd = segments[segments.length - 1].getEnd();
    int unitStart = beforeListStart;
    int unitEnd = beforeListEnd;

    boolean unWrap = level < 0;
    // expandSelectionBounds returns the adjusted start in x and the adjusted end in y.
    Point pAdjusted = expandSelectionBounds(unitStart, unitEnd, segments[0],
            segments[segments.length - 1], unWrap);
    unitStart = pAdjusted.x;
    unitEnd = pAdjusted.y;

    // itemStart and itemEnd hold the widest extent seen so far; they size the undo edit below.
    int itemStart = unitStart;
    int itemEnd = unitEnd;
    int trueStart = start;
    int trueEnd = start + length;
    Segment startP = null;
    Segment endP = null;
    boolean nestLi = false;

    // Once nestLi is set by one segment it stays true for all later segments, because nothing
    // resets it inside the loop.
    for (int i = 0; i < segments.length; i++) {

      Element2 segParentLi = ((Element2) segments[i].getParent()).closest("li");
      if (segParentLi != null && segParentLi.hasChildNodes()) {
        // The li counts as nesting when it has an HtmlElement child and the segment is not inside
        // a blockquote that itself sits within the li.
        for (Enumeration nPars = segParentLi.getChildNodes().elements();
             nPars.hasMoreElements();) {
          if (!((Element2) nPars.nextElement() instanceof HtmlElement)) {
            continue;
          }
          Element2 segElement = (Element2) segments[i].getParent();
          boolean inNestedQuote = (segElement.getTagName().equals("blockquote")
                  || segElement.hasAncestor("blockquote"))
                  && segElement.closest("blockquote").isDescendantOf((Node2) segParentLi);
          if (!inNestedQuote) {
            nestLi = true;
            break;
          }
        }

        // When unwrapping inside a nesting li, the bounds are grown to cover every segment within
        // that li. If the start and end fall in the same li, the bounds are first reset to the
        // exact range and then grown again by the walks below.
        if (unWrap && nestLi) {

          Element2 parElement = (Element2) getSegment(start).getParent();
          Element2 parElementLi = parElement.findAncestor("li");
          Element2 parElementEnd = (Element2) getSegment(start
                  + length).getParent();
          Element2 parElementEndLi = parElementEnd.findAncestor("li");
          boolean irreducible = parElementLi != null && parElementEndLi != null
                  && parElementLi == parElementEndLi;

          if (irreducible) {
            unitStart = start;
            trueStart = start;
            unitEnd = start + length;
            trueEnd = start + length;
          }

          // Walks backward until a segment lies outside the li; the segment after it is the li's
          // first. Example: an li spanning 20 to 60 with a selection of 30 to 40 moves unitStart
          // and trueStart to 20.
          startP = previousSegment(segments[i]);
          while (startP != null
                  && startP.getParent().isWithin(
                  segParentLi) == true) {
            startP = previousSegment(startP);
          }

          if (startP != null) {
            endP = nextSegment(startP);
          } else {
            // With no earlier segment outside the li, the document's first segment starts the li.
            endP = elements.getFirst();
          }
          if (endP != null && endP.getStart() < unitStart) {
            unitStart = endP.getStart();
            trueStart = endP.getStart();
          }

          // The mirror walk forward finds the li's last segment; in the example above unitEnd and
          // trueEnd become 60.
          startP = nextSegment(segments[i]);
          while (startP != null
                  && startP.getParent().isWithin(
                  segParentLi) == true) {
            startP = nextSegment(startP);
          }

          if (startP != null) {
            endP = previousSegment(startP);
          } else {
            endP = elements.getLast();
          }
          if (endP != null && endP.getEnd() > unitEnd) {
            unitEnd = endP.getEnd();
            trueEnd = endP.getEnd();
          }
        }
      }
    }
    // Taking the smaller start and larger end keeps the irreducible reset from shrinking the range
    // recorded for undo.
    itemStart = unitStart < itemStart ? unitStart : itemStart;
    itemEnd = unitEnd > itemEnd ? unitEnd : itemEnd;

    PageUndoableEdit PageUndoableEdit = null;
    if (undo) {
      // The undo edit is registered before the tree changes, with a length of at least 1; its
      // bounds are corrected after restructuring further down.
      PageUndoableEdit = ElementFactory.createElement(7, 0, editor,
              itemStart, (itemEnd - itemStart) > 0 ? (itemEnd - itemStart) : 1,
              null);

      editor.getUndoManager().addEdit(PageUndoableEdit);
    }
    // The li bounds only ever widen start and length here; a trueStart or trueEnd inside the
    // current range leaves it unchanged.
    if (unWrap && nestLi) {
      if (trueStart < start) {
        start = trueStart;
      }
      if (trueEnd > start + length) {
        length = trueEnd - trueStart;
      }
    }

    // Element 0 of the result is a size change and element 1 the new start of the range.
    Vector sizeChange = applySegmentChanges(segments, start, true);
    boolean changed = ((Integer) sizeChange.elementAt(0)).intValue() > 0;

    // The length grows by the size change and loses the distance the start moved. Example: length
    // 16, size change 3, start 4 and new start 6 give 16 + 3 - 2 = 17.
    int updatedLength = length
            + ((Integer) sizeChange.elementAt(0)).intValue()
            - (((Integer) sizeChange.elementAt(1)).intValue() - start);
    int updatedStart = ((Integer) sizeChange.elementAt(1)).intValue();

    segments = getSegments(updatedStart,
            updatedLength == 0 ? 1 : updatedLength);

    Element2 newList = null;
    Element2 oldList = null;

    if (mutator == null) {
      mutator = new BlockquoteEditor(this);
    }

    boolean adjusted;
    // A negative level goes through unwrapRange and any other level through unwrapRangeAt; both
    // set adjusted.
    if (level < 0) {
      adjusted = true;
      mutator.unwrapRange(updatedStart, updatedLength);
    } else {
      adjusted = true;
      mutator.unwrapRangeAt(updatedStart, updatedLength);
    }

    Segment[] specialSegs = getSegments(updatedStart,
            updatedLength == 0 ? 1 : updatedLength);

    // List modes are read again from the restructured tree before indents are adjusted, so the
    // mode checks below see the new nesting.
    for (int e = 0; e < specialSegs.length; e++) {
      updateListType(specialSegs[e]);
    }

    // Reset the segments
    segments = updatedLength == 0 ? getSegments(updatedStart, 1)
            : getSegments(updatedStart, updatedLength);

    // The final bounds are the union of the item range and the new segment bounds, expanded again
    // so the undo edit covers everything the change touched.
    int actualStart = itemStart < segments[0].getStart() ? itemStart
            : segments[0].getStart();
    int actualEnd = itemEnd > segments[segments.length - 1].getEnd() ? itemEnd
            : segments[segments.length - 1].getEnd();

    pAdjusted = expandSelectionBounds(actualStart, actualEnd,
            segments[0], segments[segments.length - 1], unWrap);
    actualStart = pAdjusted.x;
    actualEnd = pAdjusted.y;

    if (PageUndoableEdit != null) {
      ((ElementFactory.RangeElement) PageUndoableEdit).setStartOffset(actualStart);
      ((ElementFactory.RangeElement) PageUndoableEdit).setLength((actualEnd - actualStart) > 0 ? (actualEnd
              - actualStart) : 1);
    }

    // One entry per segment; entries stay null for skipped segments and for segments whose indent
    // would turn negative.
    Selection[] updateSelections = new Selection[specialSegs.length];

    for (int eh = 0; eh < specialSegs.length; eh++) {

      Segment segItem = specialSegs[eh];

      boolean doIt = true;
      // A placeholder paragraph that DocumentOps says needs a separator is left untouched.
      if (((Element2) segItem.getParent()).isPlaceholder()
              && DocumentOps.needsSeparator(this, segItem, 0)) {
        doIt = false;
      }

      if (doIt) {
        Segment segParagraph = segItem;
        // Changes go to a copy with the same range; the original segment keeps its values and
        // supplies the range passed to selectElements.
        Segment segment = ParagraphManager.copyWithRange(segParagraph, segParagraph.getStart(),
                segParagraph.getEnd());

        // The shift applies only when the result stays non-negative: the indent for left,
        // justified or list-styled paragraphs, the length for right-aligned ones. Example: indent
        // 1 with level -2 would give -1 and is skipped; level -1 gives 0 and is applied.
        if ((((((segParagraph.getAlignment().equals(Attributes2.Alignment.LEFT)) || (segParagraph.getAlignment().equals(Attributes2.Alignment.JUSTIFY)))) && (segParagraph.getIndent() + level >= 0)) || ((segParagraph.getAlignment().equals(Attributes2.Alignment.RIGHT)) && (segParagraph.getLength() + level >= 0))) || (ParagraphManager.matchesStyle(segParagraph, "list") && (segParagraph.getIndent() + level >= 0))) {
          // A NORMAL paragraph shifts both indent and length by the level.
          if (segParagraph.getMode() == ParagraphManager.ListMode.NORMAL) {
            segment.setIndent(segParagraph.getIndent() + level);
            segment.setLength(segParagraph.getLength() + level);

          } else {

            segment.setIndent(segParagraph.getIndent() + level);

            // In list modes the length shifts only for a right-aligned paragraph that is not
            // list-styled.
            if (!(ParagraphManager.matchesStyle(segParagraph, "list"))
                    && segParagraph.getAlignment().equals(Attributes2.Alignment.RIGHT)) {
              segment.setLength(segParagraph.getLength() + level);
            }

            // A paragraph no longer under any list tag returns to NORMAL mode, except CODE
            // paragraphs, and to the editor's default order.
            if (null == ((Element2) segParagraph.getParent()).findAncestorMatching(null,
                    Segment.LIST_TAGS,
                    false, null)) {
              if (!segment.getMode().equals(ParagraphManager.ListMode.CODE)) {
                segment.setMode(ParagraphManager.ListMode.NORMAL);
              }
              segment.setOrder(editor.getDefaultOrder());
            }
          }

          // A paragraph outside any li takes the editor's default order even if its mode stays a
          // list mode.
          if (null == ((Element2) segParagraph.getParent()).closest("li")) {
            segment.setOrder(editor.getDefaultOrder());
          }

          updateSelections[eh] = selectElements(segment,
                  segParagraph.getStart(),
                  segParagraph.getEnd() - segParagraph.getStart(), true);

        }
      }
    }

    if (!align.equals(getSegment(updatedStart).getMode())) {
      busy = true;
    }

    if (adjusted) {
      return null;
    }
    return updateSelections;

  }

  /**
   * Finds the nearest list enclosing the node.
   *
   * @param n the current position in the tree.
   * @return a reference to the parent list, or null if none is found.
   */
  public final Element2 getParentList(Node2 n) {
    // The cast requires n to be an Element2; any other node throws a ClassCastException.
    return ((Element2) n).findAncestorMatching(null, Segment.LIST_TAGS, false,
            null);
  }

  /**
   * Sets the list mode of the segment from its nearest enclosing list.
   */
  public void updateListType(Segment s) {
    // The search also matches table cells and is bounded by the body, so a cell that lies nearer
    // than any list falls through to the final branch and gives no list mode.
    Element2 pEl = ((Element2) s.getParent()).findAncestorMatching(
            null, Segment.LIST_AND_CELL_TAGS, true, caret.getBody());

    // With no list or cell above, only a list-styled segment is reset to NORMAL; other segments
    // keep their mode.
    if (pEl == null) {
      if (ParagraphManager.matchesStyle(s, "list")) {
        s.setMode(ParagraphManager.ListMode.NORMAL);
      }
      return;
    }

    if (pEl.getTagName().equals("ul")) {
      s.setMode(ParagraphManager.ListMode.BULLET_LIST);
    }

    else if (pEl.getTagName().equals("ol")) {
      // The comparison ignores case, so an ol with type "A" is read as an alphabet list.
      if (pEl.getAttributes().get("type") != null
              && String.valueOf(pEl.getAttributes().get("type")).equalsIgnoreCase("a")) {
        s.setMode(ParagraphManager.ListMode.ALPHABET_LIST);
      }

      else {
        s.setMode(ParagraphManager.ListMode.NUMBERED_LIST);
      }

    } else if (ParagraphManager.matchesStyle(s, "list")) {
      s.setMode(ParagraphManager.ListMode.NORMAL);
    }

  }

  /**
   * This method alters list characteristics of a range of document text.
   *
   * @param type the list mode to apply; NORMAL removes the lists.
   * @param offset the beginning offset of the range.
   * @param length the extent of the range.
   * @param itemize wraps every segment into a new item and nests the list in the current item.
   * @param inputSymbol the value of the type attribute of the new list.
   */
  public void setListType(ParagraphManager.ListMode type, int offset, int length, boolean itemize,
                          java.lang.String inputSymbol) {

    // A zero length still addresses the block element at the offset.
    if (length == 0) {
      length = 1;
    }

    // Get the segments in range for modification.
    Segment[] rangeSegments = elements.getParagraphsInRange(offset, length);

    // Tags that do not receive a nested list themselves.
    String tcp = "_h1_h2_h3_h4_h5_h6_p_span_pre_";

    // The current ancestor element;
    Element2 parent = (Element2) rangeSegments[0].getParent();
    // The new list to create. It can actually be modified to another list type (see below).
    Element2 listData = null;

    //List for outer-most blockquote wrappers
    Vector bqElements = new Vector();

    //Variable holding the starting blockquote
    Element2 startBq = parent.findAncestor("blockquote");

    //Loop through the selection to find the outer-most blockquotes
    for (int t = 1; t < rangeSegments.length; t++) {
      // The loop starts at 1 because the first segment's blockquote is startBq itself. Each later
      // blockquote climbs until its parent is startBq, or up to the outermost blockquote when
      // startBq is null, and each wrapper is collected once.
      Element2 bqPar = (Element2) rangeSegments[t].getParent();

      Element2 tempBQ = bqPar.closest("blockquote");

      if (null != tempBQ) {

        // A segment sitting directly in the starting blockquote adds no wrapper.
        if (tempBQ == startBq) {

          tempBQ = null;
        }

        while (tempBQ != null && tempBQ.getParentNode() != startBq) {
          if (null != tempBQ.findAncestor("blockquote")) {

            tempBQ = tempBQ.findAncestor("blockquote");

          } else {
            break;
          }
        }

        if (tempBQ != null) {
          if (!bqElements.contains(tempBQ)) {
            bqElements.addElement(tempBQ);
          }
        }

      }

    }

    //If this is making a list: Create the new list: either ordered or unordered.
    if (!type.equals(ParagraphManager.ListMode.NORMAL)) {
      if (type.equals(ParagraphManager.ListMode.BULLET_LIST)) {
        listData = new HtmlElement("ul");
      } else if (type.equals(ParagraphManager.ListMode.NUMBERED_LIST)) {
        listData = new HtmlElement("ol");
      } else if (type.equals(ParagraphManager.ListMode.ALPHABET_LIST)) {
        listData = new HtmlElement("ol");
        listData.getAttributes().put("type", "A");
      }
      // Every new list receives inputSymbol as its type attribute, set after the element is
      // created, including the alphabet case above.
      listData.getAttributes().put("type", inputSymbol);

      // 1. If the current list type is not NORMAL, change to the new list type.
      if (!rangeSegments[0].getMode().equals(ParagraphManager.ListMode.NORMAL)
              && !itemize) {
        // A NORMAL segment stops the swap; lists already replaced stay replaced, and processing
        // falls through to the append loop with the list around the first segment.
        boolean needsFlatten = false;

        Vector flatListCollection = new Vector();
        for (int i = 0; i < rangeSegments.length; i++) {

          if (rangeSegments[i].getMode().equals(ParagraphManager.ListMode.NORMAL)) {
            needsFlatten = true;
            break;
          }

          // Each list-item segment gets its own clone, which replaces the whole old list around
          // it.
          Node2 listClone = (Node2) listData.clone();

          parent = (Element2) rangeSegments[i].getParent();
          Node2 oldElement = getParentList((Node2) parent);

          // Traverse the list
          Segment newBoundStart = rangeSegments[i];
          Segment makeDirty = null;

          // The backward and forward walks find the first and last segments inside the old list,
          // so every token and segment that points at it is repointed to the clone before the
          // clone takes its place in the tree.
          while (previousSegment(newBoundStart) != null
                  && previousSegment(newBoundStart).getParent().isWithin(
                  oldElement) == true) {
            newBoundStart = previousSegment(newBoundStart);
          }

          int replaceStart = newBoundStart.getStart();

          makeDirty = rangeSegments[i];
          while (nextSegment(makeDirty) != null
                  && nextSegment(makeDirty).getParent().isWithin(
                  oldElement) == true) {
            makeDirty = nextSegment(makeDirty);
          }

          int replaceEnd = makeDirty.getEnd();

          //Update the characters that lead to the old list tree
          for (int j = replaceStart; j < replaceEnd; j++) {

            if (charAt(j).getParent() == oldElement) {
              charAt(j).setParent(listClone);

            }
            if (getSegment(j).getParent() == oldElement) {
              getSegment(j).setParent(listClone);
            }
          }

          oldElement.getParentNode().replaceChild(listClone, oldElement);
          // Between two ol lists, the old list's attributes other than type carry over to the
          // clone, so the new type survives.
          if (((Element2) listClone).getTagName().equals("ol")
                  && ((Element2) oldElement).getTagName().equals("ol")) {
            ((Element2) oldElement).getAttributes().remove("type");
            ((Element2) listClone).getAttributes().addAll(
                    ((Element2) oldElement).getAttributes().getAll());
          }

          flatListCollection.addElement(listClone);

          // Normalizing runs only when the clone is attached, since the replacement needs a parent
          // to normalize.
          if (listClone.getParentNode() != null) {
            DocumentOps.normalizeTree((Element2) listClone.getParentNode(),
                    caret.getDot(), caret.getMark(), editor);
          }
        }

        // Every segment was a list item, so the lists have been swapped in place and nothing is
        // left to append.
        if (!needsFlatten) {
          // All segments were list items, their lists are replaced in place.
          return;
        }

        // Continue with the list around the first segment.
        listData = ((Element2) rangeSegments[0].getParent()).findAncestor("ul");
        // The first segment's enclosing ul is preferred, then its ol; this becomes the list the
        // append loop below fills.
        if (listData == null) {
          listData = ((Element2) rangeSegments[0].getParent()).findAncestor("ol");
        }

      }

      // 2. The list goes inside the element itself.
      else if (tcp.indexOf("_" + parent.getTagName() + "_") == -1 && !itemize) {

        // The new list goes after the enclosing block mark when one exists, before the hr for an
        // hr parent, or as the first child otherwise; each insertion is skipped if the list is
        // already inside parent.
        Node2 listMark = findEnclosingBlock(parent, rangeSegments[0]);

        if (listMark != null) {
          if (!listData.isDescendantOf((Node2) parent)) {
            if (listMark != null && listMark.getNextSibling() != null
                    && !listMark.getNextSibling().equals(parent)) {
              parent.insertBefore(listData, listMark.getNextSibling());
            } else {
              parent.appendChild((Node2) listData);
            }
          }
        } else if (parent.getTagName().equals("hr")) {
          parent.getParentNode().insertBefore(listData, parent);
        } else if (!listData.isDescendantOf((Node2) parent)) {
          parent.insertBefore(listData, parent.getFirstChild());
        }

      } else if (rangeSegments[0].getKind() == 6 && !parent.getTagName().equals("hr")) {

        // Kind 6 is the kind this method gives to segments it moves into an li. Itemizing nests
        // the list in the li's last child; otherwise the list goes in front of the li in its own
        // list.
        Element2 tLi = parent.closest("li");
        if (itemize) {
          tLi.getLastChild().appendChild(listData);
        } else {
          tLi.getParentNode().insertBefore(listData, tLi);
        }

      } else {
        // 3. If the parent is a list, we need to modify the existing structure.
        Node2 tempList = getParentList((Node2) parent);

        // Itemize enters this branch even at a table, but only when an enclosing list was found.
        if (tempList != null && (!hasTableAt(rangeSegments[0].getStart())
                || itemize)) {
          // listStart is the node right after the mark, or the list's first child; the new list is
          // inserted there and then takes that one node from the old list.
          Node2 listMark = null;
          Node2 listStart = null;
          listMark = findEnclosingBlock((Element2) tempList, rangeSegments[0]);
          if (listMark != null) {
            listStart = listMark.getNextSibling();

            if (itemize) {
              parent.closest("li").getLastChild().appendChild(listData);
            } else {
              tempList.insertBefore(listData, listMark.getNextSibling());
            }

          } else {
            listStart = tempList.getFirstChild();

            if (itemize) {
              parent.closest("li").getLastChild().appendChild(listData);
            } else {
              tempList.insertBefore(listData, tempList.getFirstChild());
            }
          }

          if (listStart != null) {
            listData.appendChild(tempList.removeChild(listStart, false));
          }

          // Itemizing ends here: the new list is merged with lists of the segment's own kind
          // before and after it, then normalized, and the append loop below does not run.
          if (itemize) {
            if (rangeSegments[0].getStart() > 0
                    && (rangeSegments[0].getMode().equals(
                    ParagraphManager.ListMode.ALPHABET_LIST)
                    || rangeSegments[0].getMode().equals(
                    ParagraphManager.ListMode.NUMBERED_LIST))) {
              DocumentOps.collectBlockRangeWith(rangeSegments[0].getStart(),
                      -1, this, false, "ol");
            }
            if (rangeSegments[0].getMode().equals(ParagraphManager.ListMode.BULLET_LIST)) {
              DocumentOps.collectBlockRangeWith(rangeSegments[0].getStart(),
                      -1, this, false, "ul");
            }
            // The guard keeps the lookup of the segment after the range inside the document.
            if (rangeSegments[0].getEnd() < getTotalLength()) {
              if (rangeSegments[0].getMode().equals(
                      ParagraphManager.ListMode.ALPHABET_LIST)
                      || rangeSegments[0].getMode().equals(
                      ParagraphManager.ListMode.NUMBERED_LIST)) {
                DocumentOps.collectBlockRangeWith(getSegment(
                        rangeSegments[0].getEnd() + 1).getStart(), -1, this, false, "ol");
              }
              if (rangeSegments[0].getMode().equals(ParagraphManager.ListMode.BULLET_LIST)) {
                DocumentOps.collectBlockRangeWith(getSegment(
                        rangeSegments[0].getEnd() + 1).getStart(), -1, this, false, "ul");
              }
            }
            DocumentOps.normalizeTree(listData, caret.getDot(),
                    caret.getMark(), editor);
            return;
          }
        } else {
          // Without an enclosing list, or at a table when not itemizing, the new list goes in
          // front of the parent.
          parent.getParentNode().insertBefore(listData, parent);
        }
      }

      // Include all segments in this range into the list.
      for (int i = 0; i < rangeSegments.length; i++) {

        // Retrieve next item to append to list.
        parent = (Element2) rangeSegments[i].getParent();

        // Kinds other than 6 and 8 are moved only when they are NORMAL or itemizing; list
        // paragraphs of those kinds stay where they are.
        if (rangeSegments[i].getKind() != 6 && rangeSegments[i].getKind() != 8) {

          if (rangeSegments[i].getMode().equals(ParagraphManager.ListMode.NORMAL)
                  || itemize) {

            // Move it into a new item.
            if (0 == parent.getAttributes().toString().trim().length() && parent.getTagName().equals("p")) {

              // A p with no attributes becomes the li itself rather than being wrapped, and its
              // segment is marked kind 6.
              parent.setTagName("li");

              rangeSegments[i].setKind((byte) 6);
              listData.appendChild(parent.getParentNode().removeChild(parent, false));

            } else {
              Element2 listEl = new HtmlElement("li");
              listData.appendChild((Node2) listEl);

              listEl.appendChild(parent.getParentNode().removeChild(parent, false));

            }

          }
        } else {
          // A table inside a list is treated as invalid only when not itemizing; an invalid table
          // always gets a fresh li below.
          Element2 table = parent.findAncestor("table");
          boolean invalidTable = null != table
                  && null != table.findAncestorMatching(null, Segment.LIST_TAGS, false,
                  null) && !itemize;
          if (!invalidTable && (null != parent.closest("li")
                  && null != parent.findAncestorMatching(null, Segment.LIST_TAGS, false,
                  null))) {
            // The existing li moves into the new list, and its old list is removed once it is left
            // empty.
            Node2 movableEntity = parent.closest("li");
            Node2 movableParent = movableEntity.getParentNode();
            listData.appendChild(movableEntity.getParentNode().removeChild(movableEntity, false));

            if (!movableParent.hasChildNodes()) {
              movableParent.getParentNode().removeChild(movableParent, false);
            }

          } else {
            Node2 listEl = new HtmlElement("li");
            Vector movables = new Vector();

            // Tokens directly under an HtmlElement other than hr are repointed to the new li; any
            // other token under parent contributes the child of parent on its path, once each, and
            // those children are then moved into the li.
            for (int t = rangeSegments[i].getStart(); t < rangeSegments[i].getEnd(); t++) {
              Token toMove = charAt(t);
              Element2 toMoveP = (Element2) toMove.getParent();
              if (toMoveP instanceof HtmlElement
                      && !toMoveP.getTagName().equals("hr")) {
                toMove.setParent(listEl);
              } else if (toMoveP.isDescendantOf((Node2) parent)
                      && !(movables.contains(Node2.getChildToward(parent, toMoveP)))) {
                movables.addElement(Node2.getChildToward(parent, toMoveP));
              }

            }
            for (int u = 0; u < movables.size(); u++) {
              parent.removeChild((Node2) movables.elementAt(u), false);
              listEl.appendChild((Node2) movables.elementAt(u));
            }

            // An hr parent is moved into the li as a whole; otherwise the segment is repointed to
            // the li.
            if (((Element2) rangeSegments[i].getParent()).getTagName().equals("hr")) {
              listEl.appendChild(rangeSegments[i].getParent().getParentNode().removeChild(
                      rangeSegments[i].getParent(), false));
            } else {
              rangeSegments[i].setParent(listEl);
            }
            rangeSegments[i].setKind((byte) 6);
            listData.appendChild(listEl);
          }
        }

        // Itemizing merges each segment with neighbouring lists that match the segment's own mode,
        // checked on both sides within the document bounds.
        if (itemize) {
          if (rangeSegments[i].getStart() > 0) {
            if (rangeSegments[i].getMode().equals(
                    ParagraphManager.ListMode.ALPHABET_LIST)
                    || rangeSegments[i].getMode().equals(
                    ParagraphManager.ListMode.NUMBERED_LIST)) {
              DocumentOps.collectBlockRangeWith(rangeSegments[i].getStart(),
                      -1, this, false, "ol");
            }
            if (rangeSegments[i].getMode().equals(ParagraphManager.ListMode.BULLET_LIST)) {
              DocumentOps.collectBlockRangeWith(rangeSegments[i].getStart(),
                      -1, this, false, "ul");
            }
          }
          if (rangeSegments[i].getEnd() < getTotalLength()) {
            if (rangeSegments[i].getMode().equals(
                    ParagraphManager.ListMode.ALPHABET_LIST)
                    || rangeSegments[i].getMode().equals(
                    ParagraphManager.ListMode.NUMBERED_LIST)) {
              DocumentOps.collectBlockRangeWith(getSegment(
                      rangeSegments[i].getEnd() + 1).getStart(), -1, this, false,
                      "ol");
            }
            if (rangeSegments[i].getMode().equals(ParagraphManager.ListMode.BULLET_LIST)) {
              DocumentOps.collectBlockRangeWith(getSegment(
                      rangeSegments[i].getEnd() + 1).getStart(), -1, this, false,
                      "ul");
            }
          }
        }
      }

      // The finished list is merged with adjacent lists of the requested kind at both edges of the
      // range.
      if (rangeSegments[0].getStart() > 0) {
        if (type.equals(ParagraphManager.ListMode.ALPHABET_LIST)
                || type.equals(ParagraphManager.ListMode.NUMBERED_LIST)) {
          DocumentOps.collectBlockRangeWith(rangeSegments[0].getStart(),
                  -1, this, false, "ol");
        }
        if (type.equals(ParagraphManager.ListMode.BULLET_LIST)) {
          DocumentOps.collectBlockRangeWith(rangeSegments[0].getStart(),
                  -1, this, false, "ul");
        }
      }

      int pos = rangeSegments.length - 1;
      if (rangeSegments[pos].getEnd() < getTotalLength()) {
        if (type.equals(ParagraphManager.ListMode.ALPHABET_LIST)
                || type.equals(ParagraphManager.ListMode.NUMBERED_LIST)) {
          DocumentOps.collectBlockRangeWith(getSegment(
                  rangeSegments[pos].getEnd() + 1).getStart(), -1, this, false,
                  "ol");
        }
        if (type.equals(ParagraphManager.ListMode.BULLET_LIST)) {
          DocumentOps.collectBlockRangeWith(getSegment(
                  rangeSegments[pos].getEnd() + 1).getStart(), -1, this, false,
                  "ul");
        }
      }

      Element2 crossCheck = null; //prefer an enclosing list of the same kind
      // parent now holds the last segment's parent from the loop, so the search runs from the end
      // of the range.
      if ((type.equals(ParagraphManager.ListMode.ALPHABET_LIST) || type.equals(ParagraphManager.ListMode.NUMBERED_LIST))) {
        crossCheck = parent.findAncestor("ol");
      }

      if (type.equals(ParagraphManager.ListMode.BULLET_LIST)) {
        crossCheck = parent.findAncestor("ul");
      }

      if (crossCheck != null) {
        DocumentOps.normalizeTree((Element2) crossCheck, caret.getDot(),
                caret.getMark(), editor);
      } else {
        DocumentOps.normalizeTree(listData, caret.getDot(),
                caret.getMark(), editor);
      }

      // The parent is normalized as well so that wrappers emptied by the moves are dealt with.
      if (parent != null) {
        DocumentOps.normalizeTree(parent, caret.getDot(),
                caret.getMark(), editor);

      }

    } else {
      // The NORMAL mode removes list structure from the range instead of building it.
      normalizeLists(rangeSegments);
    }

    //Detach the outer-most blockquote wrappers unless the following text still lies inside them.
    for (int b = 0; b < bqElements.size(); b++) {
      // When text follows the range, a wrapper is detached only if the token after the last
      // segment's end is outside it; when the range reaches the document end, every collected
      // wrapper is detached.
      if (rangeSegments[rangeSegments.length - 1].getEnd() < getTotalLength() - 1) {

        if (!charAt(rangeSegments[rangeSegments.length - 1].getEnd() + 1).getParent().isDescendantOf(
                (Node2) bqElements.elementAt(b))) {

          ((Node2) bqElements.elementAt(b)).getParentNode().removeChild(
                  (Node2) bqElements.elementAt(b),
                  false);
        }
      }

      else {

        ((Node2) bqElements.elementAt(b)).getParentNode().removeChild(
                (Node2) bqElements.elementAt(b),
                false);
      }
    }

  }
}
