/*
 * Edits block-level structure in an HTML document model. The model is a buffer of character
 * tokens, divided into segments that each point at a parent element node. The main operations,
 * alignBlocks and setBlockType, follow one sequence: reject a non-editable range, widen the
 * requested range with expandSelectionBounds so whole blocks, lists and tables are covered, and
 * record an undo edit for that range. They then run applySegmentChanges to split or rewrap
 * segments, apply the change, recompute the bounds and patch the edit's range, because the split
 * may have inserted characters. The editor context supplies the undo manager, view and table
 * selection, and the caret style context supplies the indices used when styles are re-applied.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorContext;
import com.dallator.eop.editor.css.TextUtils;
import com.dallator.eop.editor.document.html.Element;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.Node;
import com.dallator.eop.editor.document.html.StyleContext;
import com.dallator.eop.editor.format.Attributes.Alignment;
import com.dallator.eop.editor.format.Attributes.AttributeName;
import java.awt.Point;
import java.util.List;
import java.util.Vector;

public class HtmlDocument implements DocumentModel {

  protected boolean dirty = false;

  protected EditorContext editor;
  /**
   * Source of the tag and name indices passed to applyStyles and DocumentOps.updateStyles whenever
   * an element is renamed or created.
   */
  protected StyleContext caret;
  /**
   * Token buffer addressed by document position; comparing its length before and after
   * applySegmentChanges gives the number of inserted characters.
   */
  protected CharBuffer characters;
  /**
   * Paragraph bookkeeping that is extended and split in step with each newline token inserted into
   * characters.
   */
  protected ParagraphManager elements;
  /**
   * Created lazily by setBlockType on first use.
   */
  protected CellResolver cellResolver;
  protected BlockInserter selection;
  /**
   * Created lazily by insertListBlock on first use and reused afterwards.
   */
  protected ListFormatter objectInserter;

  /**
   * With an active table selection, the undo edit spans the whole table and the class is applied
   * cell by cell. Each cell origin gives a start in x and an end in y, so the length is y minus x,
   * and this branch returns null. Otherwise one edit covers start to end, and the selection from
   * applyCssClass is returned.
   */
  public Selection applyStyleToRange(int start, int end, String className) {
    Selection sel = null;
    if (editor.getTableSelection().isActive()){
      TableLayout tl = editor.getTableSelection().getTable(false);
      editor.getUndoManager().addEdit(ElementFactory.createElement(12, 1, editor, tl.getStartIndex(), tl.getSpanSize(), tl));
      List<Point> origins=editor.getTableSelection().getSelectedCells();
      Object parent = null;
      for (int i=0;i<origins.size();i++){
        Point bounds = tl.getCellOrigin(origins.get(i));
        applyCssClass(className, bounds.x, bounds.y-bounds.x);
      }
    }else{
      editor.getUndoManager().addEdit(ElementFactory.createElement(12, 0, editor, start, end - start, className));
      sel=applyCssClass(className, start, end - start);
    }
    return sel;
  }

  /**
   * Runs applySegmentChanges with wrapping enabled, so inline segments of kind 6 or 8 get a new p
   * element.
   */
  Vector processSegments(Segment[] childList, int start) {
    return applySegmentChanges(childList, start, false);
  }

  // Returns the number of inserted characters and the adjusted start position.
  Vector applySegmentChanges(Segment[] childList, int start, boolean noDivWrap) {
    // selStart follows the caller's start as newline tokens are inserted. baseSize is read before
    // the loop, so the first result value counts the tokens inserted for all segments together.
    // Example: start 10 and one split at position 5 give selStart 11, the buffer grows by 1, and
    // the result is [1, 11].
    int selStart = start;
    int baseSize = characters.length();
    for (int i = 0; i < childList.length; i++) {
      // Segments whose parent is protected are left untouched.
      if (((Element) childList[i].getParent()).isProtected()) {
        continue;
      }
      // Segments whose parent carries markers are split by inserting a newline token owned by that
      // parent. Three cases are tried in order, and at most one split happens per segment: a left
      // separator is needed, a right separator is needed, or the first token and the token at end
      // minus 2 form a matched ContentBuilder pair. Only the first two cases also require a depth
      // above 2.
      if (((Element)childList[i].getParent()).hasMarkers()) {
        editor.getTableSelection().setAnchor(start);
        boolean leftTest = DocumentOps.needsSeparator(this, childList[i], 1);
        boolean rightTest = DocumentOps.needsSeparator(this, childList[i], 2);
        if (leftTest && childList[i].getDepth() > 2) {
          // The newline goes one position after the segment start, and a split at or before
          // selStart shifts it right by one, e.g. splitPoint 5 with selStart 10 gives 11. The
          // paragraph is extended by the new token before being split at splitPoint + 1, just past
          // it, and the refresh covers this segment and the next one.
          int splitPoint = childList[i].getStart() + 1;
          characters.insert(splitPoint, new Token('\n', childList[i].getParent()));
          elements.extendParagraphAt(splitPoint, 1);
          if (splitPoint <= selStart) {
            selStart++;
          }
          elements.splitParagraph(splitPoint + 1, childList[i], this, true, false);
          syncBoundary(splitPoint);
          editor.getView().refresh(new Selection(splitPoint, 1, new Segment[] {childList[i], getNextSegment(childList[i])}, Selection.PAGE), true, false, false);
        }
        else {
          if (rightTest && childList[i].getDepth() > 2) {
            // Here the newline goes at end minus 2, with the same shift of selStart and the same
            // extend, split and refresh sequence.
            int splitPoint = childList[i].getEnd() - 2;
            characters.insert(splitPoint, new Token('\n', childList[i].getParent()));
            elements.extendParagraphAt(splitPoint, 1);
            if (splitPoint <= selStart) {
              selStart++;
            }
            elements.splitParagraph(splitPoint + 1, childList[i], this, true, false);
            syncBoundary(splitPoint);
            editor.getView().refresh(new Selection(splitPoint, 1, new Segment[] {childList[i], getNextSegment(childList[i])}, Selection.PAGE), true, false, false);
          }
          else {
            // A split happens here only when the start token's matching partner is exactly the
            // token at end minus 2; any other combination leaves the segment unchanged.
            Token startToken = charAt(childList[i].getStart());
            Token endToken = charAt(childList[i].getEnd() - 2);
            if (startToken instanceof ContentBuilder
                && endToken instanceof ContentBuilder) {
              if (((ContentBuilder) startToken).getMatching().equals(endToken)) {
                int splitPoint = childList[i].getStart() + 1;
                characters.insert(splitPoint, new Token('\n', childList[i].getParent()));
                elements.extendParagraphAt(splitPoint, 1);
                if (splitPoint <= selStart) {
                  selStart++;
                }
                elements.splitParagraph(splitPoint + 1, childList[i], this, true, false);
                syncBoundary(splitPoint);
                editor.getView().refresh(new Selection(splitPoint, 1, new Segment[] {childList[i], getNextSegment(childList[i])}, Selection.PAGE), true, false, false);
              }
            }
          }
        }
      }
      else {
        // Segments of kind 6 or 8 whose parent is not a block tag are wrapped in a new p element
        // under that parent, unless noDivWrap asks for them to be skipped.
        if ((childList[i].getKind() == 6 || childList[i].getKind() == 8)
            && !((TextUtils.isBlockTag(((Element)childList[i].getParent()).getTagName())))) {
          if (noDivWrap) {
            continue;
          }
          Element p = (Element) childList[i].getParent();
          Vector children = new Vector();
          Element e = new HtmlElement("p");
          // The new p goes before the child of p that holds the next segment's parent, keeping
          // document order. If the next segment is outside p, or there is none, it is appended at
          // the end of p.
          if (getNextSegment(childList[i]) != null) {
            Node parent = getNextSegment(childList[i]).getParent();
            if (parent != null && parent.isDescendantOf(p)) {
              if (parent.getParent() == p) {
                p.insertBefore(e, parent);
              }
              else {
                p.insertBefore(e, Node.getChildContaining(p, parent));
              }
            }
            else {
              p.appendChild((Node) e);
            }
          }
          else {
            p.appendChild((Node) e);
          }
          // Tokens owned directly by an HtmlElement are re-parented to the new p, except those
          // owned by hr. Tokens owned by other nodes under p instead mark the direct child of p
          // that contains them, recorded once each, so those children can be moved as whole
          // subtrees below.
          for (int j = childList[i].getStart(); j < childList[i].getEnd(); j++) {
            Token content = charAt(j);
            Element chunkParent = (Element) content.getParent();
            if (chunkParent instanceof HtmlElement) {
              if (!((Element) content.getParent()).getTagName().equals("hr")) {
                content.setParent(e);
              }
            }
            else {
              if (chunkParent.isDescendantOf((Node) p) && !children.contains(Node.getChildContaining(p, chunkParent))) {
                children.addElement(Node.getChildContaining(p, chunkParent));
              }
            }
          }
          // Collected children are detached from p and appended to e in the order they were first
          // met in the buffer.
          for (int j = 0; j < children.size(); j++) {
            p.removeChild((Node) children.elementAt(j), false);
            e.appendChild((Node) children.elementAt(j));
          }
          // The segment now belongs to the new p and takes kind 15. Styles are applied to the new
          // element and updated on the old parent before the view refresh.
          childList[i].setParent(e);
          childList[i].setKind((byte) 15);
          e.applyStyles(caret.getTagIndex(), caret.getNameIndex(), editor);
          DocumentOps.updateStyles(p, caret.getTagIndex(), caret.getNameIndex(), editor);
          editor.getView().refresh(new Selection(childList[i].getStart(), childList[i].getDepth(),  new Segment[] {childList[i]}, Selection.ITEM), true, false, false);
        }
      }
    }
    Vector result = new Vector();
    result.addElement(new Integer(characters.length() - baseSize));
    result.addElement(new Integer(selStart));
    return result;
  }

  /**
   * Scans the positions of the first segment inside the block, searched across the whole document,
   * for a ContentBuilder whose name equals the block's tag name. Returns null when the block is
   * null, has no markers, or that segment holds no such token.
   */
  private ContentBuilder findElementByName(Node block) {
    if (block != null && ((Element)block).hasMarkers()) {
      Segment firstSegment = (Segment) getNodesMatching(block, 0, getLength(), true).firstElement();
      String name = ((Element) block).getTagName();
      if (firstSegment != null) {
        for (int i = firstSegment.getStart(); i < firstSegment.getEnd(); i++) {
          if (charAt(i) instanceof ContentBuilder
              && ((ContentBuilder) charAt(i)).getName().equals(name)) {
            return ((ContentBuilder)charAt(i));
          }
        }
      }
    } else{
      return null;
    }
    return null;
  }

  /**
   * Walks upward from child and keeps the last ancestor with markers, which is the outermost one.
   * The topmost node, whose parent is null, is never checked, and with no marked ancestor the
   * argument itself is returned.
   */
  private Node outermostBlock(Node child) {
    Node current = child;
    while (current.getParent() != null) {
      if (((Element)current).hasMarkers()) {
        child = current;
      }
      current = current.getParent();
    }
    return child;
  }

  /**
   * Slot 0 gets the opening ContentBuilder of the outermost marked block around first, and slot 1
   * the closing one of the block around last; a found token is swapped for its match when it faces
   * the wrong way. When last lies inside first's block, that block serves both ends. A slot stays
   * null when its block has no markers.
   */
  public ContentBuilder[] getBoundaryElements(Segment first, Segment last) {
    Node a = first.getParent();
    Node b = last.getParent();
    ContentBuilder[] result = new ContentBuilder[2];
    Node aParent = outermostBlock(a);
    Node bParent;
    if (aParent != null) {
      if (!b.isDescendantOf(aParent)) {
        bParent = outermostBlock(b);
      } else {
        bParent = aParent;
      }
    } else {
      bParent = outermostBlock(b);
    }
    if (aParent != null && ((Element)aParent).hasMarkers()) {
      ContentBuilder aName = findElementByName(aParent);
      if (!aName.isOpening()) {
        aName = aName.getMatching();
      }
      result[0] = aName;
    }
    if (bParent != null && ((Element)bParent).hasMarkers()) {
      ContentBuilder bName = findElementByName(bParent);
      if (bName.isOpening()) {
        bName = bName.getMatching();
      }
      result[1] = bName;
    }
    return result;
  }

  /**
   * Collects segments in the range whose parent is n or, when deep, lies within n. After a match,
   * the first later segment outside n ends the scan, so only the first contiguous run is returned;
   * an empty Vector means nothing matched.
   */
  public Vector getNodesMatching(Node n, int pos, int len, boolean deep) {
    Segment[] segs = getSegments(pos, len);
    Vector result = new Vector();
    boolean active = false;
    for (int i = 0; i < segs.length; i++) {
      Node segParent = segs[i].getParent();
      if ((deep && segParent.isWithin(n)) || segParent == n) {
        result.addElement(segs[i]);
        active = true;
      }
      else {
        if (active && !segParent.isWithin(n)) {
          return result;
        }
      }
    }
    return result;
  }

  /**
   * Delegates with ignoreFlat false, so ol, ul and body ancestors also widen the range.
   */
  Point computeSelectionBounds(int left, int right, Segment leftSegment, Segment rightSegment) {
    return expandSelectionBounds(left, right, leftSegment, rightSegment, false);
  }

  /**
   * Widens left and right, returned as x and y of a Point, so that whole structures are selected.
   * Until the calls into ElementFactory, each step only lowers left or raises right. For example,
   * left 20 with a boundary element whose segment starts at 15 becomes 15.
   */
  Point expandSelectionBounds(int left, int right, Segment leftSegment, Segment rightSegment, boolean ignoreFlat) {
    ContentBuilder location[] = getBoundaryElements(leftSegment, rightSegment);
    ContentBuilder first = location[0];
    ContentBuilder last = location[1];
    if (first != null) {
      if (!first.isOpening()) {
        first = first.getMatching();
      }
      // The boundary element's own segment sets the outer edge: the start of the opening element's
      // segment and the end of the closing one's.
      int firstStart = getSegmentAt(indexOf(first)).getStart();
      if (firstStart < left) {
        left = firstStart;
      }
    }
    if (last != null) {
      if (last.isOpening()) {
        last = last.getMatching();
      }
      int lastStart = getSegmentAt(indexOf(last)).getEnd();
      if (lastStart > right) {
        right = lastStart;
      }
    }
    // When one end's parent contains the other's, the range grows to cover every segment of the
    // containing node. With ignoreFlat set, ol, ul and body containers are not used for this.
    Node a = leftSegment.getParent();
    Node b = rightSegment.getParent();
    if (a != b) {
      if (b.isDescendantOf(a)) {
        if (!ignoreFlat || (!((Element)a).getTagName().equals("ol")
            && !((Element)a).getTagName().equals("ul")
            && !((Element)a).getTagName().equals("body"))) {
          Vector rangeSegs = getNodesMatching(a, 0, getLength(), true);
          if (((Segment) rangeSegs.firstElement()).getStart() < left) {
            left = ((Segment) rangeSegs.firstElement()).getStart();
          }
          if (((Segment) rangeSegs.lastElement()).getEnd() > right) {
            right = ((Segment) rangeSegs.lastElement()).getEnd();
          }
        }
      }
      else {
        if (a.isDescendantOf(b)) {
          if (!ignoreFlat || (!((Element)b).getTagName().equals("ol")
              && !((Element)b).getTagName().equals("ul")
              && !((Element)b).getTagName().equals("body"))) {
            Vector rangeSegs = getNodesMatching(b, 0, getLength(), true);
            if (((Segment) rangeSegs.firstElement()).getStart() < left) {
              left = ((Segment) rangeSegs.firstElement()).getStart();
            }
            if (((Segment) rangeSegs.lastElement()).getEnd() > right) {
              right = ((Segment) rangeSegs.lastElement()).getEnd();
            }
          }
        }
        else {
          // For unrelated parents, each end grows only to the child of their common ancestor that
          // holds it: left to the first segment of a's branch, right to the last segment of b's
          // branch.
          Node sharedParent = a.getCommonAncestor(b);
          Node aChild = Node.getChildContaining(sharedParent, a);
          if (!ignoreFlat || (!((Element)sharedParent).getTagName().equals("ol")
              && !((Element)sharedParent).getTagName().equals("ul")
              && !((Element)sharedParent).getTagName().equals("body"))) {
            Vector aChildSegs = getNodesMatching(aChild, 0, getLength(), true);
            if (((Segment) aChildSegs.firstElement()).getStart() < left) {
              left = ((Segment) aChildSegs.elementAt(0)).getStart();
            }
          }
          Node bChild = Node.getChildContaining(sharedParent, b);
          if (!ignoreFlat || (!((Element)sharedParent).getTagName().equals("ol")
              && !((Element)sharedParent).getTagName().equals("ul")
              && !((Element)sharedParent).getTagName().equals("body"))) {
            Vector bChildSegs = getNodesMatching(bChild, 0, getLength(), true);
            if (((Segment) bChildSegs.lastElement()).getEnd() > right) {
              right = ((Segment) bChildSegs.lastElement()).getEnd();
            }
          }
        }
      }
    }
    // Each end is then widened to the list containing it, found by findAncestorIn with the nearest
    // table ancestor passed as a further argument. Only left uses the start of a's list, and only
    // right uses the end of b's list.
    Element parentList = ((Element)a).findAncestorIn(null, Segment.LIST_TAGS, true, ((Element)a).findAncestor("table", null, true, null));
    if (parentList != null) {
      Vector edges = getNodesMatching(parentList, 0, getLength(), true);
      if (edges.size() > 0) {
        int listStart = ((Segment)edges.firstElement()).getStart();
        if (listStart < left) {
          left = listStart;
        }
      }
    }
    parentList = ((Element)b).findAncestorIn(null, Segment.LIST_TAGS, true, ((Element)b).findAncestor("table", null, true, null));
    if (parentList != null) {
      Vector edges = getNodesMatching(parentList, 0, getLength(), true);
      if (edges.size() > 0) {
        int listEnd = ((Segment)edges.lastElement()).getEnd();
        if (listEnd > right) {
          right = listEnd;
        }
      }
    }
    Point p = new Point(left, right);
    Point spreadResult = null;
    // findRangeBounds and then normalizeRange refine the point. If either throws or returns null,
    // the point from the previous step is kept.
    try {
      spreadResult = ElementFactory.findRangeBounds(left, right, this);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    Point spreadP = (spreadResult != null) ? spreadResult : p;
    Point normalResult = null;
    try {
      normalResult = ElementFactory.normalizeRange(spreadP, false, this);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    Point normalP = (normalResult != null) ? normalResult : spreadP;
    // If the first or last segment of the result starts inside a table, that end is extended to
    // the table's start or end index.
    Segment firstCheck[] = getSegments(normalP.x, normalP.y - normalP.x);
    if (firstCheck.length > 0) {
      if (hasTableAt(firstCheck[0].getStart())) {
        int tableStart = getTableOf(firstCheck[0].getStart()).getStartIndex();
        normalP.x = (tableStart < normalP.x) ? tableStart : normalP.x;
      }
      if (hasTableAt(firstCheck[firstCheck.length - 1].getStart())) {
        int tableEnd = getTableOf(firstCheck[firstCheck.length - 1].getStart()).getEndIndex();
        normalP.y = (tableEnd > normalP.y) ? tableEnd : normalP.y;
      }
    }
    return normalP;
  }

  /**
   * Returns null when the range is not editable or when applySegmentChanges inserted characters. A
   * single depth-2 segment that starts with a ContentBuilder is returned unchanged as a
   * one-position selection.
   */
  public Selection alignBlocks(int start, int len, Alignment alignment, boolean recordEdit) {
    if (!isEditable(start, len, false)) {
      return null;
    }
    Segment rangeSegments[] = (len == 0) ? getSegments(start, 1) : getSegments(start, len);
    if (rangeSegments.length == 1 && rangeSegments[0].getDepth() == 2 && charAt(rangeSegments[0].getStart()) instanceof ContentBuilder) {
      return new Selection(rangeSegments[0].getStart(), 1, rangeSegments, Selection.ITEM);
    }

    Point attrPoint = computeSelectionBounds(rangeSegments[0].getStart(),
        rangeSegments[rangeSegments.length - 1].getEnd(), rangeSegments[0],
        rangeSegments[rangeSegments.length - 1]);
    int rangeStart = attrPoint.x;
    int rangeEnd = attrPoint.y;

    UndoableEdit2 edit = null;
    if (recordEdit) {
      // Each alignment maps to its own edit variant, 1 to 5, and the recorded length is never
      // below 1.
      if (alignment.equals(Alignment.JUSTIFY)) {
        edit = ElementFactory.createElement(11, 4, editor,
            rangeStart, (rangeEnd - rangeStart > 0) ? rangeEnd - rangeStart : 1, null);
      }
      if (alignment.equals(Alignment.LEFT)) {
        edit = ElementFactory.createElement(11, 1, editor,
            rangeStart, (rangeEnd - rangeStart > 0) ? rangeEnd - rangeStart : 1, null);
      }
      if (alignment.equals(Alignment.RIGHT)) {
        edit = ElementFactory.createElement(11, 2, editor,
            rangeStart, (rangeEnd - rangeStart > 0) ? rangeEnd - rangeStart : 1, null);
      }
      if (alignment.equals(Alignment.CENTER)) {
        edit = ElementFactory.createElement(11, 3, editor,
            rangeStart, (rangeEnd - rangeStart > 0) ? rangeEnd - rangeStart : 1, null);
      }
      if (alignment.equals(Alignment.NONE)) {
        edit = ElementFactory
            .createElement(11, 5, editor, rangeStart,
                (rangeEnd - rangeStart > 0) ? rangeEnd - rangeStart : 1, null);
      }
      editor.getUndoManager().addEdit(edit);
    }

    // page copies the current segment's attributes with kind 15 and the new alignment, and is
    // later handed to resolveListRange.
    Segment curSegment = getSegmentAt(start);
    Segment page = ParagraphManager.createParagraph(curSegment.getMode(), (byte) 15,
        alignment, curSegment.getIndent(), curSegment.getPriority(), curSegment.getLength(),
        curSegment.getLevel(), curSegment.getOrder(), curSegment.getStart(), curSegment.getEnd());

    // Inserted newlines shift start and len. With start 10 and len 5, one newline inserted before
    // start gives inserted 1 and selStart 11, so len becomes 5 + 1 - 1 = 5 and start becomes 11.
    Vector transChanges = processSegments(rangeSegments, start);
    boolean altered = (((Integer) transChanges.elementAt(0)).intValue() > 0);
    len = len + ((Integer) transChanges.elementAt(0)).intValue()
        - (((Integer) transChanges.elementAt(1)).intValue() - start);
    start = ((Integer) transChanges.elementAt(1)).intValue();
    setAlignment(alignment, start, len);
    // page takes the kind of the segment now at start, except that kind 6 is stored as 15.
    page.setKind(getSegmentAt(start).getKind());
    if (page.getKind() == 6) {
      page.setKind((byte) 15);
    }
    Segment anodes[] = (len == 0) ? getSegments(start, 1) : getSegments(start, len);

    // Bounds are recomputed over the old range joined with the changed segments, and the undo edit
    // is moved to that range so it covers any inserted characters.
    Point attrPoint2 = computeSelectionBounds((rangeStart < anodes[0].getStart()) ? rangeStart
        : anodes[0].getStart(),
        rangeEnd > anodes[anodes.length - 1].getEnd() ? rangeEnd
            : anodes[anodes.length - 1].getEnd(), anodes[0], anodes[anodes.length - 1]);
    rangeStart = attrPoint2.x;
    rangeEnd = attrPoint2.y;
    if (edit != null) {
      ((ElementFactory.SelectionElement)edit).setSelectionStart(rangeStart);
      ((ElementFactory.SelectionElement)edit).setSelectionLength((rangeEnd - rangeStart > 0) ? rangeEnd
          - rangeStart : 1);
    }
    resolveListRange(page, start, len, false, true, false, false);
    if (altered) {
      return null;
    }
    return new Selection(rangeStart, (rangeEnd - rangeStart) > 0 ? rangeEnd - rangeStart : 1,
        getSegments(rangeStart, (rangeEnd - rangeStart) > 0 ? rangeEnd - rangeStart : 1),
        Selection.ITEM);
  }

  /**
   * The ListFormatter is created on the first call and reused afterwards.
   */
  public Selection insertListBlock(int start, int end, AttributeName listType, String startValue, boolean append) {
    if (objectInserter == null) {
      objectInserter = new ListFormatter(this);
    }
    return objectInserter.buildList(start, end, listType, startValue, append);
  }

  public static Integer COLOR_SELECT = new Integer(0);
  public static Integer FONT_FACE_KEY = new Integer(2);
  public static Integer EIGHT_VALUE = new Integer(8);
  public Vector spans = null;
  public boolean busy = false;

  /**
   * Returns null when the range is not editable, when the segment at start already has the
   * requested type, or when characters were inserted. As in alignBlocks, a lone depth-2
   * ContentBuilder segment is returned unchanged as a one-position selection.
   */
  public Selection setBlockType(int start, int len, byte type, boolean recordEdit) {
    if (!isEditable(start, len, false)) {
      return null;
    }
    Selection r = null;
    Segment curSegment = getSegmentAt(start);
    Segment page = ParagraphManager.createParagraph(curSegment.getMode(), (byte) 15,
        curSegment.getAlignment(), curSegment.getIndent(), curSegment.getPriority(),
        curSegment.getLength(), curSegment.getLevel(), curSegment.getOrder(),
        curSegment.getStart(), curSegment.getEnd());
    page.setKind(type);
    curSegment = getSegmentAt(start);
    if (curSegment.getKind() == type) {
      return r;
    }
    Segment rangeSegments[] = (len == 0) ? getSegments(start, 1) : getSegments(start, len);
    if (rangeSegments.length == 1 && rangeSegments[0].getDepth() == 2 && charAt(rangeSegments[0].getStart()) instanceof ContentBuilder) {
      return new Selection(rangeSegments[0].getStart(), 1, rangeSegments, Selection.ITEM);
    }

    Point attrPoint = computeSelectionBounds(rangeSegments[0].getStart(),
        rangeSegments[rangeSegments.length - 1].getEnd(), rangeSegments[0],
        rangeSegments[rangeSegments.length - 1]);
    int rangeStart = attrPoint.x;
    int rangeEnd = attrPoint.y;

    UndoableEdit2 edit = null;
    if (recordEdit) {
      edit = ElementFactory.createElement(6, 0, editor,
          rangeStart, (rangeEnd - rangeStart > 0) ? rangeEnd - rangeStart : 1, null);
      editor.getUndoManager().addEdit(edit);
    }

    // A div holding just one segment is renamed before the split, so it becomes the heading or
    // paragraph itself rather than being wrapped in a new one.
    for (int i = 0; i < rangeSegments.length; i++) {
      Segment currSegment = rangeSegments[i];
      if (isDivWrappable(currSegment, type)) {
        applyHeadingLevel(currSegment, type);
      }
    }

    Vector transChanges = processSegments(rangeSegments, start);
    boolean altered = (((Integer) transChanges.elementAt(0)).intValue() > 0);
    len = len + ((Integer) transChanges.elementAt(0)).intValue()
        - (((Integer) transChanges.elementAt(1)).intValue() - start);
    start = ((Integer) transChanges.elementAt(1)).intValue();
    applyBlockType(type, start, len);
    // oldSegment is the segment fetched at the original start before any change. It takes the new
    // type unless its parent has markers or it is a single position owned by hr, and a marked
    // parent accepts only type 6.
    Segment oldSegment = curSegment;
    if (!((Element)oldSegment.getParent()).hasMarkers()
        && !(oldSegment.getDepth() == 1 && ((Element) charAt(oldSegment.getStart()).getParent()).getTagName().equals("hr"))) {
      oldSegment.setKind(type);
    }
    if (((Element)oldSegment.getParent()).hasMarkers() && type == 6) {
      oldSegment.setKind(type);
    }
    // A resulting kind 6 is copied to page as well.
    if (oldSegment.getKind() == 6) {
      page.setKind((byte) 6);
    }
    Segment anodes[] = (len == 0) ? getSegments(start, 1) : getSegments(start, len);

    Point attrPoint2 = computeSelectionBounds((rangeStart < anodes[0].getStart()) ? rangeStart
        : anodes[0].getStart(),
        rangeEnd > anodes[anodes.length - 1].getEnd() ? rangeEnd
            : anodes[anodes.length - 1].getEnd(), anodes[0], anodes[anodes.length - 1]);
    rangeStart = attrPoint2.x;
    rangeEnd = attrPoint2.y;
    if (edit != null) {
      ((ElementFactory.MarkerElement)edit).setStart(rangeStart);
      ((ElementFactory.MarkerElement)edit).setLength((rangeEnd - rangeStart > 0) ? rangeEnd
          - rangeStart : 1);
    }
    setLayoutType(start, len, type);

    r = new Selection(rangeStart, (rangeEnd - rangeStart) > 0 ? rangeEnd - rangeStart : 1,
        getSegments(rangeStart,
            (rangeEnd - rangeStart) > 0 ? rangeEnd - rangeStart : 1),
        Selection.ITEM);

    if (cellResolver == null) {
      cellResolver = new CellResolver(this);
    }
    // applyResultWithCount reports a count through tag[0]; a non-zero count shortens the recorded
    // edit length by that amount, keeping it at least 1.
    int tag[] = new int[] {0, 0};
    r = cellResolver.applyResultWithCount(r, tag);
    if (tag[0] != 0) {
      if (edit != null) {
        int adjustedRangeEnd = rangeEnd - tag[0];
        ((ElementFactory.MarkerElement)edit).setLength(adjustedRangeEnd - rangeStart > 0
            ? adjustedRangeEnd - rangeStart : 1);
      }
    }

    if (altered) {
      return null;
    }
    return r;
  }

  /**
   * Returns true only when the type is 0 to 5 or 15, the parent is a div (case ignored), and
   * neither neighbouring segment's parent lies within that div, so the segment is alone in it.
   */
  boolean isDivWrappable(Segment s, byte newType) {
    if (newType == 0 || newType == 1
        || newType == 2 || newType == 3
        || newType == 4 || newType == 5
        || newType == 15) {
    } else {
      return false;
    }
    Element parent = (Element)s.getParent();
    if (!parent.getTagName().equalsIgnoreCase("div")) {
      return false;
    }
    Segment previous = getPreviousSegment(s);
    Segment next = getNextSegment(s);
    Element previousParent = (previous != null) ? (Element)previous.getParent() : null;
    Element nextParent = (next != null) ? (Element)next.getParent() : null;
    if (previousParent != null && previousParent.isWithin((Node) parent)) {
    } else if (nextParent != null && nextParent.isWithin((Node) parent)) {
    } else {
      return true;
    }
    return false;
  }

  /**
   * Renames the div in place: 15 becomes p, and 0 to 5 become h1 to h6. Any other type, or a
   * parent that is not a div, throws IllegalArgumentException. Styles are re-applied after the
   * rename.
   */
  void applyHeadingLevel(Segment s, byte newType) {
    Element parent = (Element)s.getParent();
    if (!parent.getTagName().equalsIgnoreCase("div")) {
      throw new IllegalArgumentException("wrong usage of this method");
    }
    String level = null;
    String inlineTag = null;
    if (newType == 15) {
      level = "p";
    } else
      if (newType == 0) {
      level = "h1";
    } else if (newType == 1) {
      level = "h2";
    } else if (newType == 2) {
      level = "h3";
    } else if (newType == 3) {
      level = "h4";
    } else if (newType == 4) {
      level = "h5";
    } else if (newType == 5) {
      level = "h6";
    } else {
      throw new IllegalArgumentException("wrong usage of this method");
    }
    parent.setTagName(level);
    s.setKind(newType);
    parent.applyStyles(caret.getTagIndex(), caret.getNameIndex(), editor);
  }

  /**
   * Indent and outdent both call adjustListLevel, passing 40 and -40 respectively.
   */
  public Selection[] indentRange(int start, int len, boolean selChange) {
    return adjustListLevel(start, len, 40, selChange);
  }

  public Selection[] outdentRange(int start, int len, boolean selChange) {
    return adjustListLevel(start, len, -40, selChange);
  }

}
