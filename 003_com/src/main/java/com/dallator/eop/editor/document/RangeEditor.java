/*
 * Applies an inline element over runs of character offsets in an editable HTML document tree, or
 * splits such an element at those offsets. The element is given either as a prototype element or
 * only as a tag name. RangeEditor collects each run through createNode and prepareRemoval;
 * prepareInsertion then hands the finished run to splitRange. splitRange splits enclosing blocks
 * and matching nodes at the run's edges, then wraps or maps the run's characters using RangeHelper
 * and RangeMapper. RangeMapper reparents each character under a target, moving non-matching
 * wrappers into it and dropping matching ones that no longer hold text, while OffsetCollector
 * records element edges so list items can be split there. Changed nodes go to the shared
 * EditBuffer as pending and are flushed once per run, and the union of covered offsets builds up
 * in the selection field.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.nodes.HtmlElement;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;

import java.awt.Point;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A run is open only between createNode and prepareInsertion: span, startOffset and endIndex hold
 * it, and prepareInsertion always clears span again.
 */
public class RangeEditor
extends EditAction
{

  /**
   * A non-null apTag makes the matcher element-based (tag plus equivalence); otherwise only
   * asTagname is matched and the edit counts as a block range. One EditBuffer is shared with the
   * RangeMapper, so both record pending nodes into the same undo step.
   */
  public RangeEditor(DocumentEditor apEditor, HtmlElement apTag, String asTagname)
  {
    super(apEditor);
    this.matcher = new TagMatcher(apTag, asTagname);
    this.attributes = apEditor.getDocumentTree().getIds();
    this.styles = apEditor.getDocumentTree().getNames();
    this.undoBuffer = new CaretNavigator.EditBuffer(apEditor);
    this.rangeMapper = new RangeMapper(this.undoBuffer, apEditor);
  }

  @Override
  public void prepareRemoval(int anCaret)
  {
    // The cell at the caret gives the run's end, and the start is raised to the caret when the
    // cell begins earlier. Example: a cell spanning 10..40 with the caret at 15 gives startOffset
    // 15 and endIndex 40.
    this.span = this.editor.getCellAt(anCaret);
    this.endIndex = this.span.getEnd();
    this.startOffset = this.span.getStart();
    if (this.startOffset < anCaret) {
      this.startOffset = anCaret;
    }
  }

  @Override
  public HtmlElement createNode(int anCaret, CharacterNode apToken)
  {
    // The first token opens a run. A token at or past the run end first processes the old run up
    // to its end, then opens a new run at this caret. Tokens inside the current run leave the
    // state unchanged and only return their parent.
    if (null == this.span) {
      this.prepareRemoval(anCaret);
    } else if (this.endIndex <= anCaret) {
      this.prepareInsertion(this.endIndex);
      this.prepareRemoval(anCaret);
    }
    return (HtmlElement)apToken.getParent();
  }

  @Override
  public void prepareInsertion(int anPos)
  {
    // Without an open run nothing happens; with one, the run is closed whether or not it was
    // processed.
    if (null != this.span) {
      HtmlElement lpNode;
      // Only a non-empty part, startOffset < anPos <= endIndex, whose cell parent is not void is
      // processed.
      if (this.startOffset < anPos
        && anPos <= this.endIndex
        && !(lpNode = (HtmlElement)this.span.getParent()).isVoid())
      {
        Point lpSelection = new Point(this.startOffset, anPos);
        // A null result from adjustPoint still proceeds with the point as it stands, while a
        // non-null result that leaves the point empty skips the split.
        if ((null == RangeHelper.adjustPoint(lpSelection, this.span, this.editor))
          || (lpSelection.x < lpSelection.y))
        {
          // The cell parent becomes the undo target before splitting, and flushPending afterwards
          // commits every node added as pending during splitRange in one step.
          this.undoBuffer.setCurrent(lpNode);
          lpSelection = this.splitRange(lpSelection, this.span);
          this.undoBuffer.flushPending();
          if (null != lpSelection && lpSelection.x < lpSelection.y) {
            // Results of successive runs are merged into one growing range. Example: (5,9)
            // followed by (12,20) gives (5,20).
            this.selection = RangeHelper.extendPoint(lpSelection.x, lpSelection.y, this.selection, true);
          }
        }
      }
      this.span = null;
    }
  }

  final TagMatcher matcher;

  private final CaretNavigator.EditBuffer undoBuffer;
  private final RangeMapper rangeMapper;

  /**
   * Start of the open run; never below the caret passed to prepareRemoval.
   */
  private int startOffset;
  /**
   * Union of the ranges covered by all processed runs; null until one is covered.
   */
  private Point selection;

  /**
   * Returns the live field, not a copy, or null if no run covered anything.
   */
  Point getSelection()
  {
    return this.selection;
  }

  /**
   * For an element-based matcher, handles each edge where an equivalent element straddles the
   * selection boundary. The adjacent selected characters are pulled into that element (splitAt,
   * then mapRange with a matcher on that element), and the selection edge moves past them. Returns
   * the union of the offsets absorbed this way, or null. If apSelection ends up with x >= y,
   * nothing is left to do.
   */
  private Point splitLeft(Point apSelection, Span apInner)
  {
    HtmlElement lpRange = (HtmlElement)apInner.getParent();
    int lnRangeStart = apInner.getStart();
    int lnRangeEnd = apInner.getEnd();
    Point lpReturn = null;
    int lnSelStart = apSelection.x;
    int lnSelEnd = apSelection.y;

    // Only valid for an element-based matcher on a non-empty selection; otherwise check raises an
    // Error.
    RangeHelper.check(!this.matcher.isBlockRange() && lnSelStart < lnSelEnd, "invalid usage");

    // If an equivalent element already encloses both ends of the selection below lpRange, the
    // whole selection is covered, so it is collapsed and null is returned.
    TreeNode2 lpAncestor0 = this.editor.getChar(lnSelEnd - 1).getParent().commonAncestor(
      this.editor.getChar(lnSelStart).getParent());
    HtmlElement lpAncestor = this.matcher.findMatch((HtmlElement)lpAncestor0, lpRange, false);
    if (null != lpAncestor) {
      RangeHelper.collapseToY(apSelection);
      return null;
    }
    // selection lies inside the range: stop if an enclosing match surrounds it
    if ((lnRangeStart < lnSelStart
      && lnSelEnd < lnRangeEnd)
      && (null
        != (lpAncestor = this.matcher.findMatch((HtmlElement)this.editor.getChar(lnSelStart - 1).getParent().commonAncestor(
        this.editor.getChar(lnSelEnd).getParent()),
        lpRange, true))))
    {
      return null;
    }

    // Two passes. The first (lnRetry 1, lbRightSide true) treats the start edge, using the
    // character before lnSelStart. The second treats the end edge, using the character at
    // lnSelEnd. An edge lying on the range boundary is skipped by continue, which in a do-while
    // still tests the loop condition.
    int lnRetry = 2;
    do
    {
      lnRetry--;

      // Once the edges meet, splitListItemsAt is applied at the meeting offset and the accumulated
      // union is returned.
      if (lnSelStart >= lnSelEnd) {
        DocumentUtils.splitListItemsAt(lnSelStart, lnRangeStart, this.editor);
        return lpReturn;
      }

      lpAncestor = null;
      boolean lbRightSide = 0 != lnRetry;
      TreeNode2 lpAncestor1;
      if (!lbRightSide) {
        if (lnRangeEnd <= lnSelEnd) {
          continue;
        }
        lpAncestor0 = this.editor.getChar(lnSelEnd - 1).getParent().commonAncestor(
          lpAncestor1 = this.editor.getChar(lnSelEnd).getParent());
      } else {
        if (lnRangeStart >= lnSelStart) {
          continue;
        }
        lpAncestor0 = this.editor.getChar(lnSelStart).getParent().commonAncestor(
          lpAncestor1 = this.editor.getChar(lnSelStart - 1).getParent());
      }

      // walk down towards the outer neighbour until a matching element is found
      for (; (null != lpAncestor0) && (null == lpAncestor);
        lpAncestor0 = lpAncestor1 = TreeNode2.childTowards(lpAncestor0, lpAncestor1))
      {
        // A matching node may start a chain of matching ancestors. The topmost of the chain is
        // taken, unless a further match above it but below lpRange exists, which is then used
        // instead.
        if (this.matcher.matches((HtmlElement)lpAncestor0, true)) {
          TreeNode2 lpTop = lpAncestor0;
          HtmlElement lpParent;
          while (this.matcher.matches(lpParent = (HtmlElement)lpTop.getParent(), true)) {
            lpTop = lpParent;
          }
          lpAncestor = this.matcher.findMatch((HtmlElement)lpTop.getParent(), lpRange, true);
          if (null == lpAncestor) {
            lpAncestor = (HtmlElement)lpTop;
          }
        } else {
          lpAncestor = this.matcher.findMatch((HtmlElement)lpAncestor0, lpRange, true);
        }
      }

      // validate matched ancestor node
      if ((null != lpAncestor)
        && (this.matcher.matches(lpAncestor, false))
        && null == this.matcher.findMatch((HtmlElement)lpAncestor.getParent(), lpRange, true))
      {
        // Only an element that can hold text is extended; a void or formatted match is skipped
        // over below instead.
        if (!lpAncestor.isVoid() && !lpAncestor.isFormatted()) {
          // splitting requested element (and text)
          int lnEndLine2;
          // End edge: splitAt runs backwards here because its end argument lnSelStart is below its
          // start. It returns the new start of what was moved, or its start argument if nothing
          // moved. Characters from there to apSelection.y are mapped into lpAncestor and added to
          // the result.
          if (!lbRightSide) {
            lnEndLine2 = RangeHelper.splitAt(lpAncestor,
              DocumentUtils.findPreviousOffset(lpAncestor, lnSelEnd, this.editor), lnSelStart, this.editor);
            if (apSelection.y > lnEndLine2) {
              this.undoBuffer.addPending(lpAncestor);
              this.rangeMapper.mapRange(
                lnEndLine2, apSelection.y, new TagMatcher(lpAncestor, null)).markOffsets(lnRangeStart);
              DocumentUtils.splitListItemsAt(apSelection.y, lnRangeStart, this.editor);
              lpReturn = RangeHelper.extendPoint(lnEndLine2, apSelection.y, lpReturn, true);
            }

            // The new edge is trimmed with skipBackward before the selection end moves to it, so
            // the next pass sees the shrunk selection.
            if (lnSelStart < lnEndLine2) {
              lnEndLine2 = RangeHelper.skipBackward(20, null, lnEndLine2, lnSelStart, this.editor);
            }
            apSelection.y = lnSelEnd = lnEndLine2;
            continue;
          }

          // Start edge, mirrored: splitAt runs forwards toward lnSelEnd and returns the new end of
          // what moved. apSelection.x up to that offset is mapped and counted, then the start
          // moves there.
          lnEndLine2 = RangeHelper.splitAt(lpAncestor,
            DocumentUtils.findNextOffset(lpAncestor, lnSelStart, this.editor), lnSelEnd, this.editor);
          if (apSelection.x < lnEndLine2) {
            this.undoBuffer.addPending(lpAncestor);
            this.rangeMapper.mapRange(
              apSelection.x, lnEndLine2, new TagMatcher(lpAncestor, null)).markOffsets(lnRangeStart);
            DocumentUtils.splitListItemsAt(apSelection.x, lnRangeStart, this.editor);
            lpReturn = RangeHelper.extendPoint(apSelection.x, lnEndLine2, lpReturn, true);
          }

          if (lnSelStart < lnEndLine2) {
            lnEndLine2 = RangeHelper.skipBackward(24, null, lnSelStart, lnEndLine2, this.editor);
          }
          apSelection.x = lnSelStart = lnEndLine2;
          continue;
        }

        // cannot split: skip over the matched node
        if (!lbRightSide) {
          apSelection.y
          = lnSelEnd
          = DocumentUtils.findPreviousOffset(lpAncestor, lnSelEnd, this.editor);
          continue;
        }
        apSelection.x
        = lnSelStart
        = DocumentUtils.findNextOffset(lpAncestor, lnSelStart, this.editor);
      }
    } while (0 < lnRetry);

    return lpReturn;
  }

  /**
   * Splits the nodes that cross the selection's edges, then wraps what remains of apSelection in
   * the matcher's element; a tag-name-only matcher maps it instead. Sub-ranges lying inside block
   * elements are handled by recursion. apSelection narrows as parts are handled, and the return
   * value is the union of all offsets that ended up covered, or null.
   */
  private Point splitRange(Point apSelection, Span apInner)
  {
    HtmlElement lpRange = (HtmlElement)apInner.getParent();
    int lnRangeStart = apInner.getStart();
    int lnRangeEnd = apInner.getEnd();
    Point lpReturn = null;
    int lnSelStart = apSelection.x;
    int lnSelEnd = apSelection.y;

    // An empty selection raises an Error.
    RangeHelper.check(lnSelStart < lnSelEnd, "invalidParam");

    // An element-based matcher first absorbs edges into adjacent equivalent elements; if that
    // consumes everything, nothing is left to split.
    if (!this.matcher.isBlockRange()) {
      lpReturn = this.splitLeft(apSelection, apInner);
      lnSelStart = apSelection.x;
      lnSelEnd = apSelection.y;
      if (lnSelStart >= lnSelEnd) {
        return lpReturn;
      }
    }

    // Counts splits made at either edge; a non-zero count triggers another splitLeft on the
    // reshaped tree.
    int lnCount = 0;
    // Same pass order as splitLeft: the start edge first (lpToken is the first selected char,
    // lpTokenLast the one before it), then the end edge.
    int lnRetry = 2;
    do
    {
      lnRetry--;
      boolean lbRightSide = 0 != lnRetry;
      int lnPos;
      CharacterNode lpTokenLast;
      CharacterNode lpToken;
      if (!lbRightSide) {
        if (lnRangeEnd <= lnSelEnd) {
          continue;
        }
        lnPos = lnSelEnd;
        lpTokenLast = this.editor.getChar(lnSelEnd);
        lpToken = this.editor.getChar(lnPos - 1);
      } else {
        if (lnRangeStart >= lnSelStart) {
          continue;
        }
        lnPos = lnSelStart;
        lpToken = this.editor.getChar(lnSelStart);
        lpTokenLast = this.editor.getChar(lnPos - 1);
      }

      ArrayList lxAncestors = new ArrayList();

      TreeNode2 lpCommonAncestor0 = null;
      TreeNode2 lpPending = null;
      // Climbs from the edge's common ancestor in groups. Each group is the ancestor chain up to
      // lpLimit, which starts as lpRange. After a split the climb restarts with the split block as
      // the new limit, and the common ancestor is recomputed because splitting changed the tree.
      HtmlElement lpLimit = lpRange;
      while (null != lpLimit) {
        lpCommonAncestor0 = lpToken.getParent().commonAncestor(lpTokenLast.getParent());
        RangeHelper.check(lpCommonAncestor0.contains(lpLimit), "invalid doc-model");
        lxAncestors.clear();
        RangeHelper.collectNodes(lpCommonAncestor0, lpLimit, lxAncestors);
        lpLimit = null;
        if (lxAncestors.isEmpty()) {
          break;
        }

        int lnCount2 = lxAncestors.size();
        // Scans the collected chain from its last entry back. The first matching node seen becomes
        // lpPending, and the first non-inline node met after it is the block that must be split
        // around the matching chain.
        while (0 < lnCount2--) {
          HtmlElement lpAncestor = (HtmlElement)lxAncestors.get(lnCount2);
          if (this.matcher.matches(lpAncestor, true)) {
            if (null == lpPending) {
              lpPending = lpAncestor;
            }
            continue;
          }

          if (null != lpPending
            && !RangeHelper.isInline(lpAncestor))
          {
            // splitNodes splits the matching chain around the block and lets splitContainer move
            // the matching wrappers inside the block. Both the chain part now holding the block
            // and the split node are registered as pending.
            if (!lpAncestor.isPlaceholder() && !lpAncestor.isVoid()) {
              TreeNode2 lpParent = lpPending.getParent();
              TreeNode2 lpSplit = RangeHelper.splitNodes(lpAncestor, lpParent, lnSelStart,
                lnSelEnd, this.matcher, this.editor);
              this.undoBuffer.addPending(TreeNode2.childTowards(lpParent, lpAncestor));
              this.undoBuffer.addPending(lpSplit);
              lpPending = null;
              lpLimit = lpAncestor;
              lnCount++;
              break; //process next group of ancestors
            }
            RangeHelper.check(false, "invalid doc-model: node shouln't have more than one char");
            RangeHelper.collapseToY(apSelection);
            return null;
          }
        }
      }

      // process last group of ancestors up the tree
      if (null != lpPending) {
        // Matching nodes with no block between them are split at the edge offset with cloneChain
        // on the side given by lbRightSide, and the pass ends.
        TreeNode2 lpSplit = RangeHelper.cloneChain(lnPos, lpCommonAncestor0,
          lpPending.getParent(), lbRightSide, this.editor);
        this.undoBuffer.addPending(lpSplit);
        lnCount++;
        continue;
      }

      // With no match at this edge, a formatted parent shared by both boundary characters can
      // widen the selection to that element's offsets around lnPos. This happens when
      // skipBackward(15, ...) from the element's start reaches its end. Example: an element
      // spanning 20..35 with the selection starting at 25 widens the selection to start at 20.
      if (((HtmlElement)lpCommonAncestor0).isFormatted()
        && lpToken.getParent() == lpTokenLast.getParent())
      {
        int lnStartLine2 = DocumentUtils.findPreviousOffset(lpCommonAncestor0, lnPos, this.editor);
        int lnEndLine2 = DocumentUtils.findNextOffset(lpCommonAncestor0, lnPos, this.editor);
        if (lnEndLine2 <= RangeHelper.skipBackward(15, lpCommonAncestor0, lnStartLine2, lnEndLine2, this.editor)) {
          RangeHelper.extendPoint(lnStartLine2, lnEndLine2, apSelection, true);
          lnSelStart = apSelection.x;
          lnSelEnd = apSelection.y;
        }
      }
    } while (0 < lnRetry);

    // A tag-name-only matcher builds no new element: RangeMapper reparents the remaining selection
    // in place and splitListItemsAt is applied at the offsets it collected. apSelection is then
    // collapsed because all of it is handled.
    if (this.matcher.isBlockRange()) {
      this.rangeMapper.mapRange(lnSelStart, lnSelEnd, this.matcher).markOffsets(lnRangeStart);
      Point lpResult = RangeHelper.extendPoint(lnSelStart, lnSelEnd, lpReturn, true);
      RangeHelper.collapseToY(apSelection);
      return lpResult;
    }

    // After any split, the remaining selection is added to the result and splitLeft runs again on
    // the reshaped tree.
    if (0 < lnCount) {
      lpReturn = RangeHelper.extendPoint(lnSelStart, lnSelEnd, lpReturn, true);
      Point lpRetVal2 = this.splitLeft(apSelection, apInner);
      if (null != lpRetVal2) {
        lpReturn = RangeHelper.extendPoint(lpRetVal2.x, lpRetVal2.y, lpReturn, true);
      }
      lnSelStart = apSelection.x;
      lnSelEnd = apSelection.y;
      if (lnSelStart >= lnSelEnd) {
        return lpReturn;
      }
    }

    // Reused by both edge loops; extendPoint with abExtend false overwrites it each time.
    Point lpSubRange = null;
    TreeNode2 lpEndNode = this.editor.getChar(lnSelEnd - 1).getParent();
    TreeNode2 lpStartNode = this.editor.getChar(lnSelStart).getParent();
    TreeNode2 lpCommonAncestor = lpEndNode.commonAncestor(lpStartNode);

    // check block previous of selected range
    if (lnRangeStart < lnSelStart) {
      // Repeats while a block crossing the start edge was handled: lnAutoSplitCount is incremented
      // before break, so the do-while runs again with the new start.
      int lnAutoSplitCount = 1;
      do {
        lnAutoSplitCount--;
        if (lnSelStart >= lnSelEnd) break;

        // When the start node is itself the common ancestor, a formatted one is replaced by its
        // parent so the check looks one level higher. This does not happen when the character
        // after the selection also lies in it.
        if (lpStartNode == lpCommonAncestor) {
          TreeNode2 lpParent;
          if (!((HtmlElement)lpCommonAncestor).isFormatted()
            || null == (lpParent = lpCommonAncestor.getParent())
            || lnRangeEnd > lnSelEnd
            && this.editor.getChar(lnSelEnd).getParent().contains(lpCommonAncestor))
          {
            continue;
          }
          lpCommonAncestor = lpParent;
        }

        // lpOuter is the node shared by the first selected char and the one before it; the walk up
        // from it toward lpCommonAncestor looks for the lowest non-matching, non-inline element
        // straddling the start edge.
        TreeNode2 lpOuter = lpStartNode.commonAncestor(this.editor.getChar(lnSelStart - 1).getParent());
        if (!lpCommonAncestor.contains(lpOuter)) {
          for (TreeNode2 lpNode = lpOuter; lpNode != lpCommonAncestor; lpNode = lpNode.getParent()) {
            if (!this.matcher.matches((HtmlElement)lpNode, true)
              && !RangeHelper.isInline((HtmlElement)lpNode))
            {
              // The part of the selection inside that block, trimmed by skipBackward, goes through
              // a recursive splitRange call. The start then moves to the sub-range's end if it is
              // still non-empty, else to the block's next offset. Example: selection 10..50 with
              // the block ending at 30 and trimmed to 28 processes (10,28) first.
              int lnNext = DocumentUtils.findNextOffset(lpNode, lnSelStart, this.editor);
              int lnEndLine2 = RangeHelper.skipBackward(14, lpNode, lnNext, lnSelStart, this.editor);
              if (lnSelStart < lnEndLine2) {
                lpSubRange = RangeHelper.extendPoint(lnSelStart, lnEndLine2, lpSubRange, false);
                Point lpRetVal2 = this.splitRange(lpSubRange, apInner);
                if (null != lpRetVal2) {
                  lpReturn = RangeHelper.extendPoint(lpRetVal2.x, lpRetVal2.y, lpReturn, true);
                }
                lnSelStart = lpSubRange.y > lpSubRange.x ? lpSubRange.y : lnNext;
              } else {
                lnSelStart = lnNext;
              }
              lpCommonAncestor = lpEndNode.commonAncestor(
                lpStartNode = this.editor.getChar(lnSelStart).getParent());
              apSelection.x = lnSelStart;
              //loop again
              lnAutoSplitCount++;
              break;
            }
          }
        }
      } while (0 < lnAutoSplitCount);
    }

    // check selection following selected range
    if (lnRangeEnd > lnSelEnd) {
      // Mirror of the start-edge loop for a block straddling the end edge. The sub-range runs from
      // the block's trimmed start to lnSelEnd, and the end moves back afterwards.
      int lnAutoSplitCount = 1;
      do {
        lnAutoSplitCount--;
        if (lnSelStart >= lnSelEnd) break;

        if (lpEndNode == lpCommonAncestor) {
          TreeNode2 lpParent;
          if (!((HtmlElement)lpCommonAncestor).isFormatted()
            || null == (lpParent = lpCommonAncestor.getParent())
            || lnRangeStart < lnSelStart
            && this.editor.getChar(lnSelStart - 1).getParent().contains(lpCommonAncestor))
          {
            continue;
          }
          lpCommonAncestor = lpParent;
        }

        TreeNode2 lpOuter = lpEndNode.commonAncestor(this.editor.getChar(lnSelEnd).getParent());
        if (!lpCommonAncestor.contains(lpOuter)) {
          for (TreeNode2 lpNode = lpOuter; lpNode != lpCommonAncestor; lpNode = lpNode.getParent()) {
            if (!this.matcher.matches((HtmlElement)lpNode, true)
              && !RangeHelper.isInline((HtmlElement)lpNode))
            {
              int lnPrevious = DocumentUtils.findPreviousOffset(lpNode, lnSelEnd, this.editor);
              int lnEndLine2 = RangeHelper.skipBackward(14, lpNode, lnPrevious, lnSelEnd, this.editor);
              if (lnSelEnd > lnEndLine2) {
                lpSubRange = RangeHelper.extendPoint(lnEndLine2, lnSelEnd, lpSubRange, false);
                Point lpRetVal2 = this.splitRange(lpSubRange, apInner);
                if (null != lpRetVal2) {
                  lpReturn = RangeHelper.extendPoint(lpRetVal2.x, lpRetVal2.y, lpReturn, true);
                }
                lnSelEnd = lpSubRange.x < lpSubRange.y ? lpSubRange.x : lnPrevious;
              } else {
                lnSelEnd = lnPrevious;
              }
              lpCommonAncestor = lpStartNode.commonAncestor(
                lpEndNode = this.editor.getChar(lnSelEnd - 1).getParent());
              apSelection.y = lnSelEnd;
              //loop again
              lnAutoSplitCount++;
              break;
            }
          }
        }
      } while (0 < lnAutoSplitCount);
    }

    // Wraps what remains, one piece per iteration. Each pass either splits an edge with
    // cloneChain, lets splitLeft move an edge, or inserts a new element and advances the start.
    // Nodes set to null are recomputed at the bottom of the loop.
    while (lnSelStart < lnSelEnd) {
      RangeHelper.check(null != lpCommonAncestor, "null == containerNode");
      CharacterNode lpChar = this.editor.getChar(lnSelStart);
      // For a block image inside a link, the container is lifted to the anchor's parent, or to the
      // anchor if it has none, so the new element goes around the link.
      if (lpChar instanceof LinkedImageElement) {
        LinkedImageElement lpImgElement = (LinkedImageElement)lpChar;
        TreeNode2 lpAnchor;
        if (lpImgElement.isBlockElement() && null != (lpAnchor = lpImgElement.getAnchorElement())) {
          lpCommonAncestor = lpAnchor;
          TreeNode2 lpParent;
          if (null != (lpParent = lpAnchor.getParent())) {
            lpCommonAncestor = lpParent;
          }
        }
      }
      // move above any matching container
      HtmlElement lpMatch;
      // Climbing above each match up to lpRange keeps the new element from nesting inside an
      // element with the same tag.
      while (null != (lpMatch = this.matcher.findMatch((HtmlElement)lpCommonAncestor, lpRange, true))) {
        lpCommonAncestor = lpMatch.getParent();
      }
      // check if lpCommonAncestor is no leaf
      while (((HtmlElement)lpCommonAncestor).isVoid()) {
        lpCommonAncestor = lpCommonAncestor.getParent();
      }

      TreeNode2 lpOuter;
      TreeNode2 lpSplit;
      // An element straddling either edge below the container is split there with cloneChain
      // first. The start edge is tried before the end edge, and only a non-null split counts.
      if (lnRangeStart < lnSelStart
        && !lpCommonAncestor.contains(lpOuter = lpStartNode.commonAncestor(
          this.editor.getChar(lnSelStart - 1).getParent()))
        && null != (lpSplit = RangeHelper.cloneChain(lnSelStart, lpOuter, lpCommonAncestor, true, this.editor))
        || lnRangeEnd > lnSelEnd
        && !lpCommonAncestor.contains(lpOuter = lpEndNode.commonAncestor(
          this.editor.getChar(lnSelEnd).getParent()))
        && null != (lpSplit = RangeHelper.cloneChain(lnSelEnd, lpOuter, lpCommonAncestor, false, this.editor)))
      {
        this.undoBuffer.addPending(lpSplit);
        lpEndNode = null;
        lpStartNode = null;
      } else {
        // With both edges clean, splitLeft gets one more chance to extend neighbouring equivalent
        // elements; if it moved an edge, the loop runs again with the new bounds.
        Point lpRetVal2 = this.splitLeft(apSelection, apInner);
        if (null != lpRetVal2) {
          lpReturn = RangeHelper.extendPoint(lpRetVal2.x, lpRetVal2.y, lpReturn, true);
        }
        if (apSelection.x >= apSelection.y) {
          return lpReturn;
        }
        if (lnSelStart != apSelection.x || lnSelEnd != apSelection.y) {
          if (lnSelStart != apSelection.x) {
            lnSelStart = apSelection.x;
            lpStartNode = null;
          }
          if (lnSelEnd != apSelection.y) {
            lnSelEnd = apSelection.y;
            lpEndNode = null;
          }
        } else if (null == lpRetVal2) {
          // no inner split done: insert a new element into the container
          HtmlElement lpSpan = this.matcher.cloneElement().getElement();
          // scanRun picks the offset whose child of the container the new element is inserted
          // before; an offset below lnRangeStart passes null as the reference node.
          int lnPos = RangeHelper.scanRun(lpCommonAncestor,
            lnSelStart, this.editor.getSize(), this.editor);
          lpCommonAncestor.insertBefore(lpSpan, lnPos < lnRangeStart
            ? null
            : TreeNode2.childTowards(lpCommonAncestor, this.editor.getChar(lnPos).getParent()));
          this.undoBuffer.addPending(lpSpan);
          // splitAt moves the selected characters into the new element and returns the offset it
          // reached. The check requires that to equal lnSelEnd, so the whole remainder went in;
          // otherwise an Error is raised.
          lnSelStart = RangeHelper.splitAt(lpSpan, lnSelStart, lnSelEnd, this.editor);
          this.rangeMapper.mapRange(apSelection.x, lnSelStart, this.matcher).markOffsets(lnRangeStart);
          lpReturn = RangeHelper.extendPoint(apSelection.x, lnSelStart, lpReturn, true);
          apSelection.x = lnSelStart;
          RangeHelper.check(lnSelStart == lnSelEnd, "selStart != selEnd");
          if (apSelection.x >= apSelection.y) {
            return lpReturn;
          }
          lpStartNode = null;
        }
      }

      // Boundary nodes cleared above are recomputed, and the container is rederived whenever
      // either of them changed.
      if (null == lpStartNode) {
        lpStartNode = this.editor.getChar(lnSelStart).getParent();
        lpCommonAncestor = null;
      }
      if (null == lpEndNode) {
        lpEndNode = this.editor.getChar(lnSelEnd - 1).getParent();
        lpCommonAncestor = null;
      }
      if (null == lpCommonAncestor) {
        lpCommonAncestor = lpStartNode.commonAncestor(lpEndNode);
      }
    }

    return lpReturn;
  }

  /**
   * Widens apSelection in place to the offsets of blocks and matching elements that cross its
   * boundaries, start edge first. Returns apSelection, or null for an empty selection.
   */
  public Point expandSelection(Point apSelection)
  {
    if (apSelection.x >= apSelection.y) return null;

    int lnEnd = this.editor.getSize();

    ArrayList lxAncestors = new ArrayList();

    int lnRetry = 2;
    do
    {
      lnRetry--;
      boolean lbRightSide = 0 < lnRetry;
      int lnSelStart = apSelection.x;
      int lnSelEnd = apSelection.y;
      TreeNode2 lpCommonAncestor;
      TreeNode2 lpCommonAncestor1;
      if (lbRightSide) {
        // Start edge: nothing to widen at offset 0. lpCommonAncestor1 is the last selected char's
        // parent and tells whether an ancestor also holds the other end of the selection.
        if (0 >= lnSelStart) continue;
        lpCommonAncestor = this.editor.getChar(
          lnSelStart).getParent().commonAncestor(this.editor.getChar(
          lnSelStart - 1).getParent());
        lpCommonAncestor1 = this.editor.getChar(lnSelEnd - 1).getParent();
      } else {
        // End edge: nothing to widen at the document end; here lpCommonAncestor1 is the first
        // selected char's parent.
        if (lnEnd <= lnSelEnd) continue;
        lpCommonAncestor1 = this.editor.getChar(lnSelStart).getParent();
        lpCommonAncestor = this.editor.getChar(lnSelEnd).getParent().commonAncestor(
          this.editor.getChar(lnSelEnd - 1).getParent());
      }

      lxAncestors.clear();
      // A null limit makes collectNodes gather the chain up to the root; it is scanned from its
      // last entry back.
      RangeHelper.collectNodes(lpCommonAncestor, null, lxAncestors);
      HtmlElement lpRange = null;
      int lnCount = lxAncestors.size();
      while (0 < lnCount--) {
        HtmlElement lpAncestor = (HtmlElement)lxAncestors.get(lnCount);
        if (this.matcher.matches(lpAncestor, true)) {
          if (null == lpRange) {
            lpRange = lpAncestor;
          }
          continue;
        }

        // The new edge comes from the first block seen after a match, or from a block that does
        // not hold the other end of the selection. It is the block's previous offset from
        // lnSelStart, or its next offset from lnSelEnd. extendPoint with equal ends only widens.
        // Example: selection (12,30) in a block whose previous offset at 12 is 8 becomes (8,30).
        if (!RangeHelper.isInline(lpAncestor)
          && (null != lpRange || !lpCommonAncestor1.contains(lpAncestor)))
        {
          int lnOffset = lbRightSide
            ? DocumentUtils.findPreviousOffset(lpAncestor, lnSelStart, this.editor)
            : DocumentUtils.findNextOffset(lpAncestor, lnSelEnd, this.editor);
          RangeHelper.extendPoint(lnOffset, lnOffset, apSelection, true);
          break;
        }
      }

      // check upper right side
      if (lbRightSide && (null != lpRange)
        && lnEnd > lnSelEnd
        && lpCommonAncestor1.contains(lpRange))
      {
        int lnOffset = DocumentUtils.findNextOffset(lpRange, lnSelEnd, this.editor);
        RangeHelper.extendPoint(lnOffset, lnOffset, apSelection, true);
        return apSelection;
      }
    } while (0 < lnRetry);
    return apSelection;
  }

  /**
   * Wraps linked images found at the given offsets into a span element.
   */
  public void wrapInSpans(ArrayList lxImgNodeOffsets, DocumentContext apContext)
  {
    // Works from the last offset back; each entry is a boxed Integer naming a character whose
    // block image link is looked up. A span is added only where that link's own parent is also an
    // a element. The link moves into the new span, which applyStyleRecursive then styles with the
    // tree's ids and names.
    int lnCount = lxImgNodeOffsets.size();
    while (0 < lnCount--) {
      HtmlElement lpLink = RangeMapper.findImageLink(apContext.getChar(
        ((Integer)lxImgNodeOffsets.get(lnCount)).intValue()), apContext);
      HtmlElement lpParent;
      if (null != lpLink
        && null != (lpParent = (HtmlElement)lpLink.getParent())
        && "a".equals(lpParent.getTagName()))
      {
        HtmlElement lpSpan = new HtmlElement("span");
        lpParent.insertBefore(lpSpan, lpLink);
        lpParent.removeNode(lpLink, false);
        lpSpan.appendChild(lpLink);
        DocumentUtils.applyStyleRecursive(lpSpan, this.attributes, this.styles, apContext.getSettings());
      }
    }
  }

  /**
   * Static helpers for splitting elements and relinking character ranges between them, built on
   * CaretNavigator.SpanOps.
   */
  static class RangeHelper extends CaretNavigator.SpanOps
  {
    /**
     * Constant true, so check always enforces its condition.
     */
    static final boolean enabled = true;

    /**
     * Throws java.lang.Error carrying asDetail, which may be null, whenever abCondition is false.
     */
    static final void check(boolean abCondition, String asDetail)
    {
      if (!enabled) return;
      if (abCondition) return;
      throw new Error(asDetail);
    }

    /**
     * Treats a Point as an offset range with x as start and y as end. Null yields a new Point,
     * abExtend false overwrites both ends, and abExtend true takes the union. Example: (5,9)
     * extended with (3,7) becomes (3,9); the passed Point is changed and returned.
     */
    static final Point extendPoint(int anStart, int anEnd, Point apRange, boolean abExtend)
    {
      if (null == apRange) {
        apRange = new Point(anStart, anEnd);
      } else {
        if (!abExtend) {
          apRange.y = anEnd;
          apRange.x = anStart;
        } else {
          if (apRange.x > anStart) {
            apRange.x = anStart;
          }
          if (apRange.y < anEnd) {
            apRange.y = anEnd;
          }
        }
      }
      return apRange;
    }

    /**
     * Moves characters next to apRange inside its parent into apRange and returns the offset
     * reached, or anStart if nothing moved. With anEnd above anStart it runs forward and relinks
     * without a reference node. With anEnd below anStart it runs backward and relinks before
     * apRange's first child. Example: forward from 10 toward 30 with the bound at 25 relinks
     * 10..25 and returns 25.
     */
    static int splitAt(TreeNode2 apRange, int anStart, int anEnd, DocumentContext apContext) throws NullPointerException
    {
      int lnCaret = anStart;
      if (anEnd > anStart) {
        // try one level up, going to right
        int lnStartOld = anStart;
        TreeNode2 lpParent = apRange.getParent();
        int lnBound = DocumentUtils.findNextOffset(lpParent, anStart, apContext);
        TreeNode2 lpAncestor = lpParent.getParent();
        if (lpParent instanceof StyledElement) {
          // skip trailing line breaks and char nodes of the block
          CharacterNode lpChar;
          // In a StyledElement parent, trailing newline characters and CharNode characters placed
          // directly in a StyledElement are dropped from the bound, one at a time from its end.
          for (;
            lnStartOld < lnBound
            && ('\n' == (lpChar = apContext.getChar(lnBound - 1)).getChar()
            || lpChar instanceof CharNode)
            && lpChar.getParent() instanceof StyledElement;
            lnBound--)
          {
          }
        }

        if (((HtmlElement)lpParent).isFormatted()) {
          lnBound = RangeHelper.skipBackward(14, lpParent, lnBound, lnStartOld, apContext);
        }

        // Only a non-empty span is relinked. When anEnd lies before the bound, the end stops at
        // the offset findPreviousOffset gives for the parent's child holding anEnd.
        if (lnStartOld < lnBound) {
          int lnEndNew;
          if (anEnd >= lnBound) {
            lnEndNew = lnBound;
          } else {
            TreeNode2 lpChild = TreeNode2.childTowards(lpParent, apContext.getChar(anEnd).getParent());
            lnEndNew = null == lpChild
              ? anEnd
              : DocumentUtils.findPreviousOffset(lpChild, anEnd, apContext);
          }

          if (lnStartOld < lnEndNew) {
            relinkRange(lnStartOld, lnEndNew, lpParent, apRange, null, apContext);
            lnCaret = lnEndNew;
          }
        }
      } else if (anEnd < anStart) {
        // inverse direction
        int lnStartOld = anStart;
        TreeNode2 lpParent = apRange.getParent();
        int lnBound = DocumentUtils.findPreviousOffset(lpParent, anStart, apContext);
        TreeNode2 lpAncestor = lpParent.getParent();
        if (((HtmlElement)lpParent).isFormatted()) {
          lnBound = RangeHelper.skipBackward(14, lpParent, lnBound, lnStartOld, apContext);
        }

        if (lnStartOld > lnBound) {
          int lnStartNew;
          if (anEnd <= lnBound) {
            lnStartNew = lnBound;
          } else {
            TreeNode2 lpChild = TreeNode2.childTowards(lpParent, apContext.getChar(anEnd - 1).getParent());
            lnStartNew = null == lpChild
              ? anEnd
              : DocumentUtils.findNextOffset(lpChild, anEnd, apContext);
          }

          if (lnStartNew < lnStartOld) {
            relinkRange(lnStartNew, lnStartOld, lpParent, apRange,
              apRange.firstChild(), apContext);
            lnCaret = lnStartNew;
          }
        }
      }
      return lnCaret;
    }

    /**
     * Negation of isBoundary; the block tests in this class use it as not inline.
     */
    static boolean isInline(HtmlElement apElement)
    {
      return !isBoundary(apElement);
    }

    /**
     * Splits the chain between apContainer and apNode at apNode's own start and end offsets with
     * cloneChain, then lets splitContainer move matching wrappers inside apNode. Returns the first
     * split node made, or null when apNode spans no characters or no split applied.
     */
    static TreeNode2 splitNodes(HtmlElement apNode, TreeNode2 apContainer, int anStart, int anEnd,
      TagMatcher apMatcher, DocumentContext apContext)
    {
      TreeNode2 lpReturn = null;
      TreeNode2 lpParam = TreeNode2.childTowards(apContainer, apNode.getParent());
      RangeHelper.check(null != lpParam, "nothing to split around");

      int rangeStart = apContext.getFirstIndex();
      int endIndex = apContext.getSize();

      CharacterNode lpLeadingToken
        = rangeStart >= anStart
        ? null : apContext.getChar(anStart - 1);

      int lnEndLine2 = DocumentUtils.findNextOffset(apNode, anEnd, apContext);
      int lnStartLine2 = DocumentUtils.findPreviousOffset(apNode, anStart, apContext);
      if (lnStartLine2 < lnEndLine2) {
        // isLevelLeft holds when the char before anStart lies within the same child of apContainer
        // as apNode. In that case the leading side is split first, otherwise the trailing side is.
        // Trace for false: pass one skips the left test (false != true) and splits right, and pass
        // two splits left and breaks.
        boolean isLevelLeft
          = null != lpLeadingToken && lpLeadingToken.getParent().contains(lpParam);
        // split in front of and behind the node; the leading side goes last unless it is on the same level
        for (boolean lbFirstPass = true; !isLevelLeft || lbFirstPass; lbFirstPass = false) {
          TreeNode2 lpAncestor;
          if (isLevelLeft == lbFirstPass
            && rangeStart < lnStartLine2
            && null != (lpAncestor = apContext.getChar(lnStartLine2 - 1).getParent().commonAncestor(apNode))
            && null != TreeNode2.childTowards(apContainer, lpAncestor))
          {
            TreeNode2 lpSplit = RangeHelper.cloneChain(lnStartLine2, lpAncestor, apContainer, true, apContext);
            if (null == lpReturn) {
              lpReturn = lpSplit;
            }
          }

          if (!lbFirstPass) {
            break;
          }

          if (endIndex > lnEndLine2
            && null != (lpAncestor = apContext.getChar(lnEndLine2).getParent().commonAncestor(apNode))
            && null != TreeNode2.childTowards(apContainer, lpAncestor))
          {
            TreeNode2 lpSplit = RangeHelper.cloneChain(lnEndLine2, lpAncestor, apContainer, false, apContext);
            if (null == lpReturn) {
              lpReturn = lpSplit;
            }
          }
        }

        if (!apNode.isPlaceholder() && !apNode.isVoid()) {
          RangeHelper.splitContainer(apNode, apContainer, lnStartLine2, lnEndLine2, apMatcher, apContext);
        }
        return lpReturn;
      }
      return lpReturn;
    }

    /**
     * Moves matching elements that sit between apContainer and apAncestor to below apContainer,
     * keeping their nesting order, and relinks apContainer's characters into the innermost one.
     * Example: apAncestor > b > div becomes apAncestor > div > b, with div's text now inside b.
     */
    static void splitContainer(HtmlElement apContainer, TreeNode2 apAncestor,
      int anStart, int anEnd, TagMatcher apMatcher, DocumentContext apContext)
    {
      // anStart and anEnd must already be apContainer's own edges; otherwise an Error with a null
      // detail is raised.
      RangeHelper.check((anStart == DocumentUtils.findPreviousOffset(apContainer, anStart, apContext)
        && anEnd == DocumentUtils.findNextOffset(apContainer, anEnd, apContext)), null);

      // In a formatted container both ends are trimmed with skipBackward first. Nothing moves if
      // the trimmed range is empty or skipBackward(15, ...) reaches its end.
      if (apContainer.isFormatted()) {
        anStart = RangeHelper.skipBackward(14, apContainer, anStart, anEnd, apContext);
        anEnd = RangeHelper.skipBackward(14, apContainer, anEnd, anStart, apContext);
      }

      if (anStart < anEnd
        && anEnd > RangeHelper.skipBackward(15, apContainer, anStart, anEnd, apContext))
      {
        // move matching ancestors below apContainer
        TreeNode2 lpMoved = null;
        TreeNode2 lpKept = apContainer;
        TreeNode2 lpAffectedParent;
        // Walks up from the container's parent. A non-matching node stays in place and becomes the
        // child to lift next, while a matching node is taken out of the chain and reinserted as
        // apContainer's first child.
        for (TreeNode2 lpParent0 = apContainer.getParent(); apAncestor != lpParent0; lpParent0 = lpAffectedParent) {
          lpAffectedParent = lpParent0.getParent();
          if (!apMatcher.matches((HtmlElement)lpParent0, true)) {
            lpKept = lpParent0;
          } else {
            lpParent0.removeNode(lpKept, false);
            lpAffectedParent.insertBefore(lpKept, lpParent0);
            lpAffectedParent.removeNode(lpParent0, false);
            apContainer.insertBefore(lpParent0, apContainer.firstChild());
            // The first matching node moved receives the container's characters, and each later
            // one wraps the node moved before it, so the outermost match stays outermost below the
            // container.
            if (null != lpMoved) {
              apContainer.removeNode(lpMoved, false);
              lpParent0.appendChild(lpMoved);
            } else {
              RangeHelper.relinkRange(anStart, anEnd, apContainer, lpParent0, null, apContext);
            }
            lpMoved = lpParent0;
          }
        }
      }
    }
  }

  /**
   * Reparents every character of a range under a target element, moving non-matching wrappers into
   * the target and removing matching ones no longer needed. nodeMap and parentTracker are reset by
   * each mapRange call.
   */
  static class RangeMapper
  {
    final ParentTracker parentTracker = new ParentTracker();
    /**
     * Identity map from an original node to the node its content goes to; a node mapped to itself
     * stays where it is.
     */
    final IdentityHashMap nodeMap = new IdentityHashMap<>();
    final OffsetCollector offsets = new OffsetCollector();
    final CaretNavigator.EditBuffer undoBuffer;
    final DocumentEditor editor;
    /**
     * Set by each mapRange call and read by isMovable.
     */
    RangeEditor.TagMatcher matcher;

    RangeMapper(CaretNavigator.EditBuffer apUndoBuffer, DocumentEditor apEditor)
    {
      this.editor = apEditor;
      this.undoBuffer = apUndoBuffer;
    }

    /**
     * Returns the collector so callers can chain markOffsets. With no matcher element, the target
     * is the parent of the topmost matching ancestor above the range's common ancestor, or that
     * common ancestor's parent when none matches.
     */
    OffsetCollector mapRange(int anStart, int anEnd, RangeEditor.TagMatcher apMatcher)
    {
      this.matcher = apMatcher;
      TreeNode2 lpTarget = apMatcher.getElement();
      if (null == lpTarget) {
        TreeNode2 lpNode;
        TreeNode2 lpMatch;
        for (lpNode = this.editor.getChar(anStart).getParent().commonAncestor(
          this.editor.getChar(anEnd - 1).getParent());
          null != (lpMatch = apMatcher.findMatch((HtmlElement)lpNode.getParent(), null, true));
          lpNode = lpMatch)
        {
        }
        lpTarget = lpNode.getParent();
      }
      HtmlElement lpOuterMatch;
      // Unless the range touches a document edge, a match enclosing both boundaries must be the
      // target itself, else an Error is raised.
      RangeHelper.check(this.editor.getFirstIndex() >= anStart || this.editor.getSize() <= anEnd
        || null == (lpOuterMatch = apMatcher.findMatch((HtmlElement)this.editor.getChar(anEnd).getParent().commonAncestor(
          this.editor.getChar(anStart - 1).getParent()), null, true))
        || lpOuterMatch == lpTarget, null);
      this.nodeMap.clear();
      this.nodeMap.put(lpTarget, lpTarget);
      this.parentTracker.init(anStart, lpTarget, this.editor);
      this.offsets.init(anStart, anEnd, this.editor);
      // A character is reparented only when resolveTarget returns a node other than its current
      // parent.
      for (int lnPos = anStart; anEnd > lnPos; lnPos++) {
        TreeNode2 lpNode = this.resolveTarget(lnPos, this.offsets);
        if (null != lpNode) {
          this.editor.getChar(lnPos).setParent(lpNode);
        }
      }
      if (!this.nodeMap.isEmpty()) {
        // drop nodes that stayed in place
        Iterator iterator = this.nodeMap.entrySet().iterator();
        while (iterator.hasNext()) {
          Map.Entry entry = (Map.Entry)iterator.next();
          if (entry.getKey() == entry.getValue()) {
            iterator.remove();
          }
        }
        if (!this.nodeMap.isEmpty()) {
          // keep nodes still shared with the text around the range
          int lnRetry = 2;
          // The first pass checks the start edge (lnRetry 1) and the second the end edge. When the
          // shared ancestor lies under the target, nodes on the outer side's chain below it still
          // hold text outside the range and are kept.
          do {
            lnRetry--;
            TreeNode2 lpOuter;
            TreeNode2 lpCommon;
            if (0 == lnRetry) {
              if (this.editor.getSize() <= anEnd) {
                continue;
              }
              CharacterNode lpChar = this.editor.getChar(anEnd);
              lpCommon = this.editor.getChar(anEnd - 1).getParent().commonAncestor(
                lpOuter = lpChar.getParent());
            } else {
              if (this.editor.getFirstIndex() >= anStart) {
                continue;
              }
              CharacterNode lpChar = this.editor.getChar(anStart - 1);
              lpCommon = this.editor.getChar(anStart).getParent().commonAncestor(
                lpOuter = lpChar.getParent());
            }
            if (null != TreeNode2.childTowards(lpTarget, lpCommon)) {
              for (; lpCommon != lpOuter; lpOuter = lpOuter.getParent()) {
                this.nodeMap.remove(lpOuter);
              }
            }
          } while (0 < lnRetry);
          if (!this.nodeMap.isEmpty()) {
            // remove the now obsolete nodes
            for (TreeNode2 lpNode : (Set<TreeNode2>)this.nodeMap.keySet()) {
              TreeNode2 lpParent = lpNode.getParent();
              if (null != lpParent) {
                lpParent.removeNode(lpNode, true);
              }
            }
            this.nodeMap.clear();
          }
        }
      }
      return this.offsets;
    }

    /**
     * Returns the new parent for the character at anPos, or null when it stays put. Walking up
     * from its parent collapses matching (movable) nodes: each node passed is mapped to the
     * destination, which is the first unmovable or already mapped ancestor. An unmovable ancestor
     * met on the way is itself moved into that destination via parentTracker, and the walk goes on
     * above it. Example: with target T > b > i > x and tag b, x keeps i, b maps to T and i moves
     * into T.
     */
    private TreeNode2 resolveTarget(int anPos, OffsetCollector apOffsets) throws NullPointerException
    {
      TreeNode2 lpTarget = null;
      CharacterNode lpChar = this.editor.getChar(anPos);
      TreeNode2 lpNode = lpChar.getParent();
      Object lpMapped = this.nodeMap.get(lpNode);
      // A parent that is already mapped resolves at once, so later characters in the same node
      // cost one lookup.
      if (null != lpMapped) {
        lpTarget = (TreeNode2)lpMapped;
      } else {
        TreeNode2 lpCurrent = lpNode;
        boolean lbFirstLoop = true;
        while (null != lpCurrent) {
          step: {
            if (!lbFirstLoop) {
              RangeHelper.check(null != lpTarget, "dstNode should've been resolved during bFirstLoop");
              this.nodeMap.put(lpCurrent, lpCurrent);
            } else {
              // An unmovable direct parent is the answer for this character. Breaking out of step
              // keeps lpCurrent on that parent, so the next iteration maps it to itself and moves
              // it.
              if (!this.isMovable((HtmlElement)lpCurrent, lpChar)) {
                lpTarget = lpCurrent;
                break step;
              }
              apOffsets.collect(anPos, lpCurrent);
            }
            TreeNode2 lpChild = lpCurrent;
            lpCurrent = null;
            TreeNode2 lpAncestor = lpChild;
            TreeNode2 lpStop;
            TreeNode2 lpDest;
            while (true) {
              lpAncestor = lpAncestor.getParent();
              if (null == lpAncestor) {
                // Reaching the root means no mapped ancestor was found; mapRange seeds the target
                // in nodeMap, so a walk that passes through the target stops there.
                throw new NullPointerException();
              }
              Object lpKnown;
              if (null != (lpKnown = this.nodeMap.get(lpAncestor))) {
                lpStop = lpAncestor;
                lpDest = (TreeNode2)lpKnown;
                break;
              }
              if (!this.isMovable((HtmlElement)lpAncestor, lpChar)) {
                lpDest = lpAncestor;
                lpStop = lpAncestor;
                lpCurrent = lpAncestor;
                break;
              }
              apOffsets.collect(anPos, lpAncestor);
            }
            TreeNode2 lpMapFrom;
            if (lbFirstLoop) {
              lpTarget = lpDest;
              lpMapFrom = lpChild;
            } else {
              lpMapFrom = lpChild.getParent();
              if (this.parentTracker.moveInto(lpChild, lpDest)) {
                this.undoBuffer.addPending(lpChild);
              }
            }
            for (; lpStop != lpMapFrom; lpMapFrom = lpMapFrom.getParent()) {
              this.nodeMap.put(lpMapFrom, lpDest);
            }
          }
          lbFirstLoop = false;
        }
      }
      // An unchanged parent is reported as null so mapRange skips setParent.
      if (lpTarget == lpNode) {
        lpTarget = null;
      }
      return lpTarget;
    }

    /**
     * A node is collapsed only if it matches in split mode, is not void, and is not the link
     * around this character's block image.
     */
    private boolean isMovable(HtmlElement apElement, CharacterNode apChar)
    {
      return this.matcher.matches(apElement, true) && !apElement.isVoid()
        && apElement != findImageLink(apChar, this.editor);
    }

    /**
     * Returns the link element around a block image, or null.
     */
    static HtmlElement findImageLink(CharacterNode apChar, DocumentContext apContext)
    {
      HtmlElement lpLink = null;
      HtmlElement lpImage;
      HtmlElement lpParent;
      if (apChar instanceof LinkedImageElement && ((LinkedImageElement)apChar).isBlockElement()
        && null != (lpImage = (HtmlElement)apChar.getParent()) && "img".equals(lpImage.getTagName())
        && null != (lpParent = (HtmlElement)lpImage.getParent()) && "a".equals(lpParent.getTagName()))
      {
        lpLink = lpParent;
      }
      return lpLink;
    }

    /**
     * Remembers, per parent, where the next node moved into it is inserted, so moved nodes keep
     * document order. The stored value is the sibling to insert before, or the parent itself to
     * mean no reference node.
     */
    private static class ParentTracker
    {
      final IdentityHashMap nextSiblings = new IdentityHashMap<>();

      void init(int anPos, TreeNode2 apTarget, DocumentContext apContext)
      {
        this.nextSiblings.clear();
        int lnStart = apContext.getFirstIndex();
        TreeNode2 lpNode;
        // Insertion points are seeded only when the range does not start the document and the
        // preceding character's parent lies within apTarget; otherwise moveInto starts at first
        // children.
        if (anPos > lnStart && (lpNode = apContext.getChar(anPos - 1).getParent()).contains(apTarget)) {
          scan: {
            TreeNode2 lpCommon;
            // lpNode is narrowed to the child of the shared ancestor on the preceding side. Inside
            // an embedded tag spanning both sides, the scan goes back to the first earlier char
            // with a different parent and takes lpNode's child towards it.
            if (lpNode != (lpCommon = apContext.getChar(anPos).getParent().commonAncestor(lpNode))) {
              lpNode = TreeNode2.childTowards(lpCommon, lpNode);
            } else if (((HtmlElement) lpNode).isEmbeddedTag()) {
              int lnPos = anPos - 1;
              TreeNode2 lpPrevious;
              do {
                if (lnPos-- <= lnStart) {
                  break scan;
                }
                lpPrevious = apContext.getChar(lnPos).getParent();
              } while (lpNode == lpPrevious);
              TreeNode2 lpChild;
              if (null != (lpChild = TreeNode2.childTowards(lpNode, lpPrevious))) {
                lpNode = lpChild;
              }
            }
          }
          TreeNode2 lpParent;
          // For each level up to apTarget, the sibling after the preceding content is remembered,
          // so nodes moved in later land right after that content.
          for (TreeNode2 lpChild = lpNode; apTarget != lpChild; lpChild = lpParent) {
            lpParent = lpChild.getParent();
            this.remember(lpParent, lpChild.nextSibling());
          }
          return;
        }
      }

      private void remember(TreeNode2 apParent, TreeNode2 apNext)
      {
        this.nextSiblings.put(apParent, null != apNext ? apNext : apParent);
      }

      /**
       * Inserts apNode into apTarget at the remembered point and returns whether it actually
       * moved. An unknown target starts before its current first child. If apNode is the
       * remembered sibling, it is already in place and the point just advances past it. A node
       * already in apTarget is left alone.
       */
      public boolean moveInto(TreeNode2 apNode, TreeNode2 apTarget)
      {
        boolean lbMoved = false;
        Object lpKnown = this.nextSiblings.get(apTarget);
        TreeNode2 lpBefore;
        if (null == lpKnown) {
          lpBefore = apTarget.firstChild();
          this.remember(apTarget, lpBefore);
        } else {
          if (apNode == lpKnown) {
            this.remember(apTarget, apNode.nextSibling());
            return lbMoved;
          }
          if (apTarget == lpKnown) {
            lpBefore = null;
          } else {
            lpBefore = (TreeNode2)lpKnown;
          }
        }
        TreeNode2 lpParent = apNode.getParent();
        if (null != lpParent) {
          if (lpParent == apTarget) {
            return lbMoved;
          }
          lpParent.removeNode(apNode, false);
        }
        apTarget.insertBefore(apNode, lpBefore);
        lbMoved = true;
        return lbMoved;
      }
    }

    /**
     * Collects edge offsets of nodes crossed while mapping in a sorted set without duplicates,
     * then applies splitListItemsAt at each of them.
     */
    private static class OffsetCollector
    {
      private TreeNode2 startNode;
      private TreeNode2 endNode;
      private DocumentEditor editor;
      private TreeSet offsets;

      /**
       * Stores the parents of the range's first and last chars; the offset set is cleared by
       * markOffsets, not here.
       */
      void init(int anStart, int anEnd, DocumentEditor apEditor)
      {
        RangeHelper.check(anStart < anEnd, null);
        this.editor = apEditor;
        this.endNode = apEditor.getChar(anEnd - 1).getParent();
        this.startNode = apEditor.getChar(anStart).getParent();
      }

      /**
       * Offsets are applied in ascending order and the set is emptied afterwards; nothing happens
       * if none was collected.
       */
      void markOffsets(int anRangeStart)
      {
        if (null != this.offsets) {
          for (Integer integer : (TreeSet<Integer>)this.offsets) {
            DocumentUtils.splitListItemsAt(integer.intValue(), anRangeStart, this.editor);
          }
          this.offsets.clear();
        }
      }

      public TreeSet getOffsets()
      {
        if (null == this.offsets) {
          this.offsets = new TreeSet<>();
        }
        return this.offsets;
      }

      /**
       * A node's previous or next offset is recorded only when startNode or endNode, respectively,
       * does not lie within that node, and only when the value is non-negative.
       */
      void collect(int anPos, TreeNode2 apNode)
      {
        int lnStart;
        if (!this.startNode.contains(apNode)
          && 0 <= (lnStart = DocumentUtils.findPreviousOffset(apNode, anPos, this.editor)))
        {
          this.getOffsets().add(new Integer(lnStart));
        }
        int lnEnd;
        if (!this.endNode.contains(apNode)
          && 0 <= (lnEnd = DocumentUtils.findNextOffset(apNode, anPos, this.editor)))
        {
          this.getOffsets().add(new Integer(lnEnd));
        }
      }
    }
  }

  /**
   * Decides which elements count as the edited tag: the same tag name, plus equivalence to the
   * prototype element when not in split mode.
   */
  static class TagMatcher
  {
    /**
     * A prototype must not be a StyledElement, and a name-only matcher needs a non-blank name
     * after trimming; either failure raises an Error.
     */
    TagMatcher(HtmlElement apElement, String asTagName)
    {
      if (null != apElement) {
        RangeHelper.check(!(apElement instanceof StyledElement), "not for block element");
        this.element = apElement;
        this.tagName = apElement.getTagName();
      } else {
        this.tagName = asTagName.trim();
        RangeHelper.check(0 < this.tagName.length(), "not for block element");
      }
    }

    boolean isBlockRange()
    {
      return null == this.element;
    }

    HtmlElement getElement()
    {
      return this.element;
    }

    /**
     * An element that already has a parent is recorded in pending and replaced by its clone, so
     * every insertion receives a new node; an unattached element is returned unchanged.
     */
    TagMatcher cloneElement()
    {
      if (null != this.element && this.hasParent()) {
        this.addPending(this.element);
        this.element = (HtmlElement)this.element.clone();
      }
      return this;
    }

    boolean hasParent() throws NullPointerException
    {
      return null != this.element.getParent();
    }

    void addPending(TreeNode2 apElement)
    {
      if (null == this.pending) {
        this.pending = new ArrayList<>();
      }

      this.pending.add(apElement);
    }

    /**
     * Walks from apAncestor towards the root, stopping before apEnd, and returns the first match;
     * a null apEnd searches up to the root, and apEnd itself is never tested.
     */
    HtmlElement findMatch(HtmlElement apAncestor, TreeNode2 apEnd, boolean abSplit) throws NullPointerException
    {
      while (apAncestor != apEnd) {
        if (this.matches(apAncestor, abSplit)) {
          return apAncestor;
        }
        apAncestor = (HtmlElement)apAncestor.getParent();
      }
      return null;
    }

    /**
     * abSplit true accepts any element with the tag name; false also requires isEquivalentTo the
     * prototype, so it needs an element-based matcher. A match that is a placeholder, formatted or
     * a StyledElement raises an Error.
     */
    boolean matches(HtmlElement apAncestor, boolean abSplit) throws NullPointerException
    {
      boolean lbInner = apAncestor.getTagName().equals(this.tagName)
        && (abSplit || this.element.isEquivalentTo(apAncestor));

      RangeHelper.check(!lbInner
        || !apAncestor.isPlaceholder()
        && !apAncestor.isFormatted()
        && !(apAncestor instanceof StyledElement),
        "not for block element");
      return lbInner;
    }

    final private String tagName;
    private HtmlElement element;
    /**
     * Attached elements that cloneElement replaced with clones.
     */
    private ArrayList pending;
  }
}
