/*
 * Deletes a range of tokens from an HtmlDocument while keeping three parallel structures in step:
 * the token list in document.characters, the segment list in document.elements, and the Node2 tree
 * that tokens and segments name as parents. editRange is the entry point. It widens and checks the
 * range, notes partner tags whose other half lies outside it, and removes whole tables inside it.
 * It then removes the token at startOffset again and again; before each removal, normalizeAt
 * handles text and tag tokens, while collapseAt or resolveTableDeletion handle line breaks, space
 * tokens and empty block tags, so the tree and segments are rewired before the token goes.
 * Afterwards it drops stray partner tags, tidies container paragraphs, joins segments left sharing
 * one parent and returns a Selection; per-call state lives in fields that editRange resets and the
 * helpers read and update during that call.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.Node2;
import com.dallator.eop.editor.document.html.Element2;
import com.dallator.eop.editor.util.ElementList;

import java.awt.Point;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

class CellResolver
{
  /**
   * Index of the first protected tag that normalizeAt kept in place, or -1 while none was met;
   * when set, editRange reports its result from this index instead of the final startOffset.
   */
  private int stopIndex;
  private HtmlDocument document;
  /**
   * True for an unconditional delete: the permission checks, canMerge, findSplitLevel and
   * protected-tag handling are skipped, the last-cell special case is not taken, and editRange
   * finishes with liftListItem.
   */
  private boolean inclusive;
  /**
   * Index of the token currently being removed. Removing a token shifts later ones left, so inside
   * the loop this only advances when a token must be kept.
   */
  private int startOffset;
  /**
   * Number of tokens meant to go after normalizeRange widening; collapseAt uses it to cap how many
   * following space tokens it swallows, and normalizeAt rewrites it before normalizing body.
   */
  private int length;
  /**
   * Running count of tokens actually removed in this call, including table tokens and extra
   * spaces; it becomes the length of the returned Selection.
   */
  private int mergeCount;
  /**
   * Count of tokens removed or moved by the cleanup steps (removeAtPointsWith, moveMarker,
   * applyResultWithCount); when nonzero it is attached to the result as Integer data.
   */
  private int removedCount = 0;
  /**
   * Segments touched by the range, with the segment after the starting one put in front unless a
   * table starts there; editRange passes them to wrapDivisions and into the returned Selection.
   */
  private Segment[] pendingNodes;
  /**
   * Selection built by buildResult, non-null only when the range holds protected tags or tags
   * whose partner lies outside it; when present it drives partner cleanup and is the base of the
   * result.
   */
  private Selection pendingResult;
  /**
   * Number of protected tags buildResult found; removeAtPointsWith subtracts it from the shift
   * applied to points lying after the range.
   */
  private int emptyRangeCount;
  private Point[] pendingPoints;
  private int lastIndex;
  private int savedDepth;
  /**
   * Set by normalizeAt when it keeps a protected tag and by collapseAt when it removed extra space
   * tokens; editRange reads and clears it right after the helper returns.
   */
  private boolean modified = false;
  private int offsetShift = 0;
  /**
   * Extra space tokens that collapseAt removed beyond the one the loop is handling; editRange adds
   * them to its loop counter.
   */
  private int skipCount = 0;
  /**
   * Set by collapseAt when an empty block tag sits inside a preformatted parent; editRange then
   * steps past that token instead of removing it.
   */
  private boolean needsRetry = false;

  CellResolver(HtmlDocument doc)
  {
    document = doc;
  }

  /**
   * Merges the nodes of the segment at nextIndex into the given segment.
   */
  private void mergeNodes(int index, int nextIndex, Segment segment)
  {
    // next is the segment at nextIndex; its Node2 parent (source) is emptied into the parent of
    // segment (target). The branch is chosen by segment depth, by whether source is a container,
    // and by whether each side is div-like.
    Segment next = document.segmentAt(nextIndex);
    Node2 target = segment.getParent();
    Node2 source = next.getParent();
    Node2 precedingNode = null;
    boolean blockChild = false;
    boolean reparented = false;
    // precedingNode is the parent of the segment just before next, captured before anything moves
    // and only when next does not end the document; it is the insertion reference for target at
    // the end.
    if (document.length() > next.getEnd() && document.previousSegment(next) != null)
      precedingNode = document.previousSegment(next).getParent();
    // Kinds 6 and 8 are grouped together as div-like; the two flags select the same-kind and
    // mixed-kind branches below.
    boolean sourceDivLike = next.getKind() == 6 || next.getKind() == 8;
    boolean targetDivLike = segment.getKind() == 6 || segment.getKind() == 8;
    // For a depth-1 segment, the record of next is copied into segment and segment is re-owned by
    // source. This is skipped when target is an li that still has text, next is also depth 1, and
    // source is not inside target. In every depth-1 case, source.addChildBefore is then called
    // with target and the previous segment's parent, and the method returns without touching
    // tokens.
    if (segment.getDepth() == 1)
    {
      // an empty <li> with a text child keeps its own record
      if (!((Element2) target).tagName().equals("li") || next.getDepth() != 1 || source.isWithin(target) || !DocumentOps.hasTextChild(segment))
      {
        segment.setAlignment(next.getAlignment());
        segment.setPriority(next.getPriority());
        segment.setIndent(next.getIndent());
        segment.setLevel(next.getLevel());
        segment.setLength(next.getLength());
        segment.setOrder(next.getOrder());
        segment.setKind(next.getKind());
        segment.setMode(next.getMode());
        segment.setParent(source);
      }
      Node2 before = null;
      if (0 < index) before = document.segmentAt(index - 1).getParent();
      source.addChildBefore(target, before);
      return;
    }

    // A container source is handed to mergeSiblings, which chooses between moveInto, moveBack and
    // a plain re-owning of tokens.
    if (((Element2) source).isContainer())
      mergeSiblings(index, segment, next);
    else if (targetDivLike && sourceDivLike)
    {
      // When both segments already share one node there is nothing to move.
      if (source != target)
      {
        int endIndex = next.getEnd();
        boolean inList = segment.isInList();
        // Walking back from next, each previous segment inside the last node or owned by source is
        // re-owned by target, and endIndex becomes the end of the last segment visited; that
        // bounds the token loop below.
        if (inList)
        {
          // in a list, include all descendants of the last element
          Node2 last = next.getParent();
          Segment seg = next;
          int listEnd = endIndex;
          if (((Element2) last).hasChildElements())
          {
            while (true)
            {
              seg = document.previousSegment(seg);
              if (seg == null || !seg.getParent().isWithin(last) && seg.getParent() != source)
                break;
              listEnd = seg.getEnd();
              if (seg.getParent() == source) seg.setParent(target);
            }
            endIndex = listEnd;
          }
        }
        // Tokens owned directly by source switch to target. For a deeper token, the loop climbs to
        // its ancestor whose parent is an HtmlElement, and the subtree moves only if that ancestor
        // is a direct child of source. A token with no parent or grandparent ends the whole merge
        // early.
        for (int h = next.getStart(); h < endIndex; h++)
        {
          Token t = document.charAt(h);
          Node2 node = t.getParent();
          if (node == source)
            t.setParent(target);
          else
          {
            if (node == null || node.getParent() == null)
              return;
            while (!(node.getParent() instanceof HtmlElement))
            {
              node = node.getParent();
              if (node == null || node.getParent() == null)
                return;
            }
            if (node.getParent() == source)
            {
              if (targetDivLike && !inList)
              {
                Node2 before;
                // Under body, td or th, the insertion point comes from findBlockStart; otherwise
                // it is the sibling after the wrapper block found for segment, or null (append)
                // when segment is owned by target itself.
                if (!((Element2) target).tagName().equals("body") && !((Element2) target).tagName().equals("td") && !((Element2) target).tagName().equals("th"))
                {
                  before = segment.getParent().equals(target) ? null : document.findWrapperBlock((Element2) target, segment);
                  if (before != null) before = before.getNextSibling();
                }
                else
                  before = findBlockStart(index, segment);
                // A failed insert is printed and the loop goes on with the next token.
                try
                {
                  target.insertChild(source.takeChild(node, false), before);
                } catch (Exception ex)
                {
                  ex.printStackTrace();
                }
              }
              else
                target.addChild(source.takeChild(node, false));
            }
            else if (!node.isWithin(target) && inList)
            {
              while (node != null && node.getParent() != null && node.getParent() != source)
                node = node.getParent();
              target.addChild(source.takeChild(node, false));
            }
          }
        }
      }
    }
    else if (!targetDivLike && !sourceDivLike)
    {
      // both are paragraphs
      if (!(document.charAt(next.getStart()) instanceof SpaceToken) && !target.contains(source))
        DocumentOps.appendChildrenTo(source, target, document);

      // Children were appended above unless next starts with a space token or target already
      // contains source; then every token owned by source over next's whole span is re-owned by
      // target.
      int endIndex = next.getEnd();
      for (int h = next.getStart(); h < endIndex; h++)
      {
        Token t = document.charAt(h);
        if (t.getParent() == source)
          t.setParent(target);
      }
    }
    else
    {
      // Mixed case, with one side div-like and the other not. following is the token right after
      // index; if it has no parent, nothing is merged.
      Token following = document.charAt(index + 1);
      if (following.getParent() == null) return;
      Node2 partnerSibling = null;
      Node2 parent = target.getParent();
      int mergeEnd;
      // When following opens a block tag, mergeEnd becomes the end of the segment holding its
      // partner, and blockChild records whether the tag's element has any HtmlElement child.
      // Source's children are then moved into target's parent (appended, or inserted when the
      // partner's node has a next sibling), and source itself is removed.
      if (following instanceof ContentBuilder && ((ContentBuilder) following).isBlockTag() && ((ContentBuilder) following).isStartTag())
      {
        ContentBuilder partner = ((ContentBuilder) following).getPartner();
        int partnerIndex = document.tokenIndex(partner);
        mergeEnd = document.segmentAt(partnerIndex).getEnd();
        partnerSibling = document.segmentAt(partnerIndex).getParent().getNextSibling();
        // see if there are any block-level children
        ElementList children = ((Element2) following.getParent()).getChildList();
        if (children != null)
        {
          for (Enumeration enumeration = children.elements(); enumeration.hasMoreElements();)
          {
            if (enumeration.nextElement() instanceof HtmlElement)
            {
              blockChild = true;
              break;
            }
          }
        }
        reparented = true;
        if (partnerSibling == null)
          DocumentOps.appendChildrenTo(source, parent, document.editor.getModel());
        else
          DocumentOps.insertChildrenBefore(source, parent, document.editor.getModel());
        parent.takeChild(source, false);
        // Tokens still owned by source are re-homed: line breaks go to the parent, block start
        // tags owned by source are detached together with their partners, and everything else goes
        // to target. reparented keeps the generic loop below from running.
        for (int y = index + 1; y < mergeEnd; y++)
        {
          if (document.charAt(y).getParent() == source)
          {
            if (document.charAt(y).getChar() == '\n')
              document.charAt(y).setParent(parent);
            else if (document.charAt(y) instanceof ContentBuilder && ((ContentBuilder) document.charAt(y)).isBlockTag() && ((ContentBuilder) document.charAt(y)).isStartTag())
            {
              document.charAt(y).setParent(null);
              ((ContentBuilder) document.charAt(y)).getPartner().setParent((Node2) null);
            }
            else
              document.charAt(y).setParent(target);
          }
        }
        // The last token of the merged span goes to the parent when it is a CharacterNode.
        if (document.charAt(mergeEnd - 1) instanceof CharacterNode)
          document.charAt(mergeEnd - 1).setParent(parent);
      }
      else
        mergeEnd = next.getEnd();
      // mergeEnd is kept below the model length, so the document's final token is not re-owned by
      // the loop.
      if (mergeEnd == document.editor.getModel().length()) mergeEnd--;

      // find the node before which moved children are inserted
      Node2 before = null;
      // before is where subtrees moved into a div-like target are inserted: outside lists it comes
      // from findBlockStart or the wrapper's next sibling; inside a list item that has text it is
      // a new wrapper from Element2.createWrapper; otherwise it stays null, which means append.
      if (targetDivLike && !segment.isInList() && !((Element2) target).isContainer())
      {
        if (!((Element2) target).tagName().equals("body") && !((Element2) target).tagName().equals("td") && !((Element2) target).tagName().equals("th"))
        {
          before = document.findWrapperBlock((Element2) target, segment);
          if (before != null) before = before.getNextSibling();
        }
        else
          before = findBlockStart(index, segment);
      }
      else if (targetDivLike && segment.isInList() && DocumentOps.hasTextChild(segment))
        before = Element2.createWrapper(target, source);
      for (int h = next.getStart(); h < mergeEnd; h++)
      {
        if (!reparented)
        {
          Token t = document.charAt(h);
          Node2 node = t.getParent();
          // Block tags owned by source are skipped here. Plain tokens owned by source, other than
          // space tokens, simply change owner.
          if (!(t instanceof ContentBuilder) || !((ContentBuilder) t).isBlockTag() || node != source)
          {
            if (node == source && !(t instanceof SpaceToken))
              t.setParent(target);
            else if (node != null || !(t instanceof ContentBuilder) || !((ContentBuilder) t).isBlockTag())
            {
              // A deeper token is traced up to the ancestor whose parent is an HtmlElement, or
              // which is body. If that ancestor is a direct child of source, the whole subtree
              // moves to target and insertSiblingsBefore is run on it.
              if (node.getParent() != source)
              {
                // walk up the tree to the child of the source
                while (!(node.getParent() instanceof HtmlElement) && !((Element2) node).tagName().equals("body"))
                {
                  node = node.getParent();
                  if (node == null) break;
                }
                if (node != null && node.getParent() == source)
                {
                  if (targetDivLike)
                    target.insertChild(source.takeChild(node, false), before);
                  else
                    target.addChild(source.takeChild(node, false));
                  DocumentOps.insertSiblingsBefore((Element2) node, document.caret.getContainer(), document.caret.getRootContainer(), document.editor);
                }
                continue;
              }
              // For a direct child of source: div-like targets insert it at before; a space token
              // removes target from its own parent instead; with block children the node goes
              // before the partner's sibling in target's parent; otherwise it is appended to
              // target.
              if (targetDivLike)
                target.insertChild(source.takeChild(node, false), before);
              else if (t instanceof SpaceToken)
                target.getParent().takeChild(target, true);
              else if (blockChild)
                parent.insertChild(source.takeChild(node, false), partnerSibling);
              else
                target.addChild(source.takeChild(node, false));
              DocumentOps.insertSiblingsBefore((Element2) node, document.caret.getContainer(), document.caret.getRootContainer(), document.editor);
            }
          }
        }
      }
    }

    // precedingNode is dropped as the reference when it encloses source, block children were
    // found, and source is not td, body or th. Then, unless the block-tag path already removed
    // source, target is placed into source before precedingNode (null means append).
    String tag = ((Element2) source).tagName();
    if (!tag.equals("td") && !tag.equals("body") && !tag.equals("th") && precedingNode != null && blockChild && precedingNode.contains(source))
      precedingNode = null;
    if (!reparented) source.addChildBefore(target, precedingNode);
  }

  private Selection resolveTableDeletion(Token node, int count, int index2)
  {
    // Handles a line break, space token or empty block tag at index2 when the caller has no table.
    // collapseAt returns null on every path, so only the table path below yields a Selection;
    // otherwise editRange keeps looping.
    Selection result = null;
    Segment current = document.elements.segmentAt(index2);
    TableLayout table;

    // When the token after index2 is in a table and the current segment is depth 1, the two
    // segments are merged, and the second is removed from the cell and from the segment list.
    if ((table = document.getTableOf(index2 + 1)) != null)
    {
      if (current.getDepth() == 1)
      {
        // merge the paragraphs
        TableLayout.Cell cell = table.getCell(index2 + 1);
        Segment[] mg = document.elements.segmentsAt(index2, 2);
        document.elements.mergeSegments(mg[0], mg[1]);
        cell.removeParagraph(mg[1]);
        document.elements.removeSegment(mg[1]);
        Node2 first = mg[0].getParent();
        Node2 previous = (index2 > 0) ? document.charAt(index2 - 1).getParent() : document.caret.getStartNode();
        Node2 second = mg[1].getParent();
        // common is the nearest shared ancestor of the first paragraph's node and the node before
        // index2 (the caret's start node at index 0); without one the delete aborts with an
        // exception.
        Node2 common = first.findCommonAncestor(previous);
        if (common == null) throw new IllegalArgumentException("Fatal Error in delete document");
        // remove down to the common ancestor
        Node2 parent;
        // Climbs from the first paragraph's node, deleting each node, until it reaches common or a
        // node that the second paragraph's node contains.
        for (; first != common && !second.contains(first); first = parent)
        {
          parent = first.getParent();
          parent.takeChild(first, true);
        }
        // The first segment takes the second's parent and is moved into its place, findInsertIndex
        // is called on the cell for it, and the break token at index2 and its element entry are
        // removed, counting one merge.
        mg[0].setParent(mg[1].getParent());
        document.elements.moveSegment(mg[1], mg[0]);
        cell.findInsertIndex(mg[0]);
        document.characters.get(index2);
        document.characters.removeAt(index2);
        document.elements.removeElements(index2, 1);
        mergeCount++;
      }
      // With a pending result, stray partner tags are removed now and that result is returned;
      // otherwise a FIRST selection over the pending segments, with mergeCount as length, ends the
      // delete.
      if (pendingResult != null)
      {
        removeAtPoints(index2, mergeCount, pendingResult.getPoints());
        return pendingResult;
      }
      return new Selection(index2, mergeCount, pendingNodes, Selection.FIRST);
    }
    // Outside tables, collapseAt runs when index2 ends its segment or the next segment starts
    // right after it, and also for an empty block tag.
    if (index2 == current.getEnd() || index2 + 1 == document.segmentAt(index2 + 1).getStart())
    {
      result = collapseAt(index2, false);
    }
    else if (isEmptyImage(node))
    {
      result = collapseAt(index2, false);
    }
    if (result == null)
      return null;
    return result;
  }

  private Selection collapseAt(int index2, boolean inList)
  {
    // Joins the segment at index2 with the one after it, in both the segment list and the node
    // tree. spaceLike covers space tokens and empty block tags; other tokens go through mergeNodes
    // first.
    Token last = document.charAt(index2);
    boolean spaceLike = last instanceof SpaceToken || isEmptyImage(last);
    boolean checkHead = false;
    Segment str = document.elements.segmentAt(index2);
    Segment[] mg = null;
    boolean emptyImage = isEmptyImage(last);
    // table is the table at index2 before anything moves; below, it decides which cell loses a
    // paragraph.
    TableLayout table = document.getTableOf(index2);

    if (!spaceLike)
    {
      // If the next token is neither a space nor an empty block tag, the nodes are merged
      // directly, unless the token at index2 is itself a TagToken.
      if (!(document.charAt(index2 + 1) instanceof SpaceToken) && !isEmptyImage(document.charAt(index2 + 1)))
      {
        if (!(document.charAt(index2) instanceof TagToken))
          mergeNodes(index2, index2 + 1, str);
      }
      else if (index2 != document.segmentAt(index2).getStart())
      {
        // remove the following spaces before merging
        while (mergeCount <= length)
        {
          // Each pass removes one following space token: its parent node is detached from the
          // grandparent, the token is reset and dropped from both lists, and skipCount, mergeCount
          // and modified record the extra removal. The loop stops at the first non-space token or
          // once mergeCount exceeds length.
          Node2 parent = document.charAt(index2).getParent();
          // Inside a table, the following paragraph is taken out of its cell first, so the cell
          // does not keep a removed segment.
          if (inList)
          {
            Segment following = document.segmentAt(index2 + 1);
            document.getTableOf(index2 + 1).getCell(index2 + 1).removeParagraph(following);
          }
          Token space = document.characters.get(index2 + 1);
          space.getParent().getParent().takeChild(space.getParent(), false);
          space.reset();
          document.characters.removeAt(index2 + 1);
          document.elements.removeElements(index2 + 1, 1);
          skipCount++;
          mergeCount++;
          if (emptyImage)
            document.charAt(index2 + 1).setParent(parent);
          modified = true;
          if (!(document.charAt(index2 + 1) instanceof SpaceToken))
            break;
        }
        mergeNodes(index2, index2 + 1, str);
      }
      else
      {
        // At the very start of a segment, checkHead makes the merged segment adopt the following
        // segment's parent afterwards.
        checkHead = true;
        mergeNodes(index2, index2 + 1, str);
      }
    }
    else
    {
      Node2 parent = document.charAt(index2).getParent();
      Segment next = document.elements.segmentAt(index2 + 1);
      if (inList)
      {
        table = document.getTableOf(index2);
      }

      // An empty block tag in a preformatted parent is left in place; needsRetry tells editRange
      // to step over it.
      if (emptyImage && !inclusive)
      {
        if (((Element2) parent).isPreformatted())
        {
          needsRetry = true;
          return null;
        }
        // Otherwise the tag's node is removed and the segment is re-owned by the grandparent. Its
        // kind is set from that element's tag (8 for div, 7 for pre, 6 otherwise), and every token
        // of the segment follows.
        Element2 newParent = (Element2) parent.getParent();
        parent.getParent().takeChild(parent, false);
        str.setParent(newParent);
        if (newParent.tagName().equals("div"))
        {
          str.setKind((byte) 8);
        }
        else if (newParent.tagName().equals("pre"))
        {
          str.setKind((byte) 7);
        }
        else
        {
          str.setKind((byte) 6);
        }
        for (int h = str.getStart(); h < str.getEnd(); h++)
        {
          document.charAt(h).setParent(newParent);
        }
      }
      else
      {
        // For a space token, or an empty block tag in an inclusive delete, the token's node is
        // detached and the segment copies the following segment's parent and full record.
        if (parent.getParent() != null) parent.getParent().takeChild(parent, false);
        // copy the record of the following segment
        str.setParent(next.getParent());
        str.setKind(next.getKind());
        str.setMode(next.getMode());
        str.setAlignment(next.getAlignment());
        str.setPriority(next.getPriority());
        str.setIndent(next.getIndent());
        str.setLevel(next.getLevel());
        str.setLength(next.getLength());
        str.setOrder(next.getOrder());
      }
    }
    int m = index2;
    if (offsetShift != 0) m -= offsetShift;
    // Except for the empty block tag case, the segment at index2 and its successor are merged in
    // the segment list, and the successor is removed at the end. lastCell falls back to false if
    // the table lookup throws.
    if (!emptyImage)
    {
      mg = document.elements.segmentsAt(m, 2);
      boolean lastCell;
      try
      {
        lastCell = mg.length >= 2 && document.getTableOf(mg[1].getStart()) != null;
      } catch (Exception ex)
      {
        lastCell = false;
      }
      document.elements.mergeSegments(mg[0], mg[1]);

      // When index2 is in a table and the successor lives in a different cell, the merged segment
      // leaves its old cell and findInsertIndex is called on the successor's cell; in the same
      // cell, only the successor is removed.
      if (table != null)
      {
        TableLayout.Cell lastRowCell = null;
        TableLayout.Cell rowCell = null;
        try
        {
          lastRowCell = document.getTableOf(mg[1].getStart()).getCell(mg[1].getStart());
          rowCell = table.getCell(index2);
        } catch (Exception e)
        {
        }
        if (lastRowCell != null && !lastRowCell.equals(rowCell))
        {
          rowCell.removeParagraph(mg[0]);
          lastRowCell.removeParagraph(mg[1]);
          lastRowCell.findInsertIndex(mg[0]);
        }
        else
        {
          table.getCell(index2).removeParagraph(mg[1]);
        }
      }
      else if (lastCell)
      {
        TableLayout.Cell cell = document.getTableOf(mg[1].getStart()).getCell(mg[1].getStart());
        cell.removeParagraph(mg[1]);
        cell.findInsertIndex(mg[0]);
      }
      document.elements.removeSegment(mg[1]);
    }
    // The merged segment takes the following segment's parent, whose style is then refreshed
    // against the caret containers.
    if (checkHead)
    {
      // the merged paragraph takes the parent of the following one
      Node2 parent = mg[1].getParent();
      mg[0].setParent(parent);
      ((Element2) parent).refreshStyle(document.caret.getContainer(), document.caret.getRootContainer(), document.editor);
    }

    // Results are reported only through fields such as modified, needsRetry, skipCount and
    // mergeCount; the returned value is always null.
    return null;
  }

  private boolean normalizeAt(Token n, int i, int index2)
  {
    // Decides which tree nodes disappear along with the text or tag token n at index2, before
    // editRange drops the token. It returns true to let the caller remove n and go on. It returns
    // false, after normalizing body, when n is a CharacterNode or index2 is past the token list; i
    // is the caller's loop counter.
    Node2 parent = n.getParent();
    Node2 rightNode = null;
    Node2 topNode = null;

    if (!(n instanceof CharacterNode) && index2 < document.characters.size())
    {
      Segment m = document.segmentAt(index2);
      // rightNode is the node owning the token right of index2, unless index2+1 is the last token.
      // Mid-segment, or when the next token is a detached tag, detached tags up to the segment end
      // are skipped; rightNode stays null if the next segment does not end where this one does.
      if (index2 + 1 != document.length() - 1)
      {
        int nextEnd = document.segmentAt(index2 + 1).getEnd();
        if (index2 != 0 && index2 != m.getStart() || document.charAt(index2 + 1) instanceof TagToken && document.charAt(index2 + 1).getParent() == null)
        {
          if (nextEnd == m.getEnd())
          {
            // skip detached tags at the end of the segment
            int end = index2 + 1;
            int segmentEnd = m.getEnd();
            for (; end <= segmentEnd; end++)
            {
              Token t = document.charAt(end);
              if (!(t instanceof TagToken) || t.getParent() != null) break;
            }
            rightNode = document.charAt(end).getParent();
          }
          else
            rightNode = null;
        }
        else
          rightNode = document.charAt(index2 + 1).getParent();
      }
      // Only a token whose node has a grandparent can cause a removal; otherwise nothing in the
      // tree changes.
      if (parent != null && parent.getParent() != null)
      {
        if (!(n instanceof TagToken))
        {
          Node2 leftNode;
          // Mid-segment, leftNode is the owner of the previous token. A detached previous tag
          // makes it look one further back (falling back to the segment's parent), and a protected
          // tag inside parent counts as parent itself. topNode then comes from
          // DocumentOps.findLastSibling.
          if (index2 != 0 && index2 != m.getStart())
          {
            Token t = document.charAt(index2 - 1);
            if (t instanceof TagToken)
            {
              if (t.getParent() != null)
              {
                if (t instanceof ContentBuilder && ((ContentBuilder) t).isProtected() && t.getParent().isWithin(parent))
                  leftNode = parent;
                else
                  leftNode = document.charAt(index2 - 1).getParent();
              }
              else if (index2 != document.firstIndex() && index2 != m.getStart())
              {
                try
                {
                  leftNode = document.charAt(index2 - 2).getParent();
                } catch (ArrayIndexOutOfBoundsException aex)
                {
                  leftNode = m.getParent();
                }
              }
              else
                leftNode = m.getParent();
            }
            else
              leftNode = document.charAt(index2 - 1).getParent();
            topNode = DocumentOps.findLastSibling(leftNode, parent, false);
          }
          else if (!(parent instanceof HtmlElement))
          {
            // climb up until the parent is a block element
            Node2 ref = parent;
            topNode = ref;
            while (ref != null && !(ref.getParent() instanceof HtmlElement))
            {
              topNode = ref;
              ref = ref.getParent();
              if (rightNode != null && (rightNode.isWithin(topNode) || topNode.isWithin(rightNode))) break;
            }
            if (m.getKind() == 6 && topNode == null) topNode = parent;
            leftNode = m.getParent();
            if (rightNode == null)
            {
              Token t = document.charAt(index2 + 1);
              if (t != null && t instanceof TagToken && (t instanceof ContentBuilder && !((ContentBuilder) t).isBlockTag() || t instanceof ReadOnlySpan))
                rightNode = null;
              else if (t instanceof CharacterNode && t.getParent() != parent)
                rightNode = null;
              else
                rightNode = ref;
            }
            // The document's last token is re-owned by the last segment's parent.
            document.charAt(document.length() - 1).setParent(document.segmentAt(document.length() - 1).getParent());
          }
          else
          {
            // A token directly in an HtmlElement gets that block as both neighbours, so the
            // containment tests below keep the block.
            leftNode = parent;
            rightNode = parent;
          }
          // The owner of the deleted token is removed only when neither neighbour's node contains
          // it. When parent has no siblings and is not topNode, removal reaches topNode, cut back
          // to the first ancestor whose parent rightNode contains when rightNode contains topNode.
          // Otherwise parent alone goes. An AnchorChar removes the a child of parent instead, or
          // parent when a neighbour holds that a.
          if (rightNode != null)
          {
            if (!rightNode.contains(parent) && !leftNode.contains(parent))
            {
              if (parent != topNode && (leftNode == m.getParent() || !parent.isWithin(leftNode)) && parent.getNextSibling() == null && parent.getPreviousSibling() == null)
              {
                if (topNode != null && rightNode.contains(topNode))
                {
                  Node2 limit = topNode;
                  for (topNode = parent; topNode != limit && !rightNode.contains(topNode.getParent()); topNode = topNode.getParent())
                  {
                  }
                }
                if (n instanceof AnchorChar)
                {
                  Node2 anchor = ((Element2) parent).findChildByTag("a");
                  if (!rightNode.contains(anchor) && !leftNode.contains(anchor))
                    anchor.getParent().takeChild(anchor, true);
                  else
                    parent.getParent().takeChild(parent, true);
                }
                else
                  topNode.getParent().takeChild(topNode, true);
              }
              else if (n instanceof AnchorChar)
              {
                Node2 anchor = ((Element2) parent).findChildByTag("a");
                if (!rightNode.contains(anchor) && !leftNode.contains(anchor))
                  anchor.getParent().takeChild(anchor, true);
                else
                  parent.getParent().takeChild(parent, true);
              }
              else
                parent.getParent().takeChild(parent, true);
            }
          }
          else if (!leftNode.contains(parent))
          {
            if (parent == topNode)
              parent.getParent().takeChild(parent, true);
            else
              topNode.getParent().takeChild(topNode, true);
          }
        }
        else if (n instanceof TagToken)
        {
          Node2 outer = null;
          Node2 tagParent = n.getParent();
          TagToken unb = (TagToken) n;
          boolean leftNewline = false;
          boolean rightNewline = false;
          boolean atStart = false;
          boolean atEnd = false;
          Node2 partnerParent = null;
          // A protected tag in a non-inclusive delete is kept: its index goes into stopIndex if
          // none was set, and modified tells editRange to step past it.
          if (n instanceof ContentBuilder && ((ContentBuilder) n).isProtected() && !inclusive)
          {
            if (stopIndex == -1) stopIndex = index2;
            modified = true;
            return true;
          }
          // A wrapper read-only span unwraps its ancestors one level at a time while neither
          // neighbour lies inside them, stopping after reaching an HtmlElement.
          if (n instanceof ReadOnlySpan && ((ReadOnlySpan) n).isWrapper())
          {
            Node2 before;
            if (index2 == document.segmentAt(index2).getStart())
              before = document.segmentAt(index2).getParent();
            else
              before = document.charAt(index2 - 1).getParent();
            Node2 after;
            if (index2 == document.segmentAt(index2).getEnd() - 1)
              after = document.segmentAt(index2).getParent();
            else
              after = document.charAt(index2 + 1).getParent();
            if (tagParent != null && after != null && before != null)
            {
              // unwrap the tag's parents until both neighbours lie inside
              Node2 nn = tagParent.getParent();
              while (after != tagParent && !after.isWithin(tagParent) && before != tagParent && !before.isWithin(tagParent))
              {
                nn.takeChild(tagParent, false);
                if (nn instanceof HtmlElement) break;
                tagParent = nn;
                if (tagParent instanceof HtmlElement) break;
                nn = nn.getParent();
              }
              return true;
            }
            return true;
          }
          // A detached tag, or one directly under the root, changes nothing in the tree.
          if (n.getParent() == null || n.getParent().getParent() == null) return true;
          if (tagParent != null) outer = tagParent.getParent();

          // Empty tags are handled by moveChildren.
          if (((TagToken) n).isEmptyTag())
          {
            return moveChildren(index2, n);
          }

          // leftParent is the owner of the token to the left: one further back past a detached
          // tag, or the segment's node at its start, or that node's parent for a block tag at the
          // very first index. rightParent is the owner of the next token, or the tag's own node
          // when index2+1 is the last index.
          Node2 leftParent;
          if (index2 == document.firstIndex() && index2 == m.getStart())
          {
            if (document.charAt(index2) instanceof ContentBuilder && ((ContentBuilder) document.charAt(index2)).isBlockTag())
              leftParent = m.getParent().getParent();
            else
              leftParent = m.getParent();
            atStart = true;
          }
          else
          {
            Token previous = document.charAt(index2 - 1);
            if (previous instanceof TagToken)
            {
              if (previous.getParent() != null)
                leftParent = previous.getParent();
              else if (index2 != document.firstIndex() && index2 != m.getStart())
              {
                if (index2 - 2 < 0)
                {
                  leftParent = document.charAt(index2 - 1).getParent();
                  if (leftParent == null) return true;
                }
                else
                  leftParent = document.charAt(index2 - 2).getParent();
              }
              else
                leftParent = m.getParent();
            }
            else
              leftParent = previous.getParent();
          }
          Node2 rightParent;
          if (index2 + 1 != document.length() - 1)
            rightParent = document.charAt(index2 + 1).getParent();
          else
          {
            rightParent = tagParent;
            atEnd = true;
          }
          // rightNewline marks a start tag followed by a line break, and leftNewline an end tag
          // preceded by one. blockBreak marks a block start tag followed by a line break, which
          // forces the right-hand branch below.
          boolean startTag = unb.isStartTag();
          boolean blockBreak = false;
          if (!atEnd && startTag && document.charAt(index2 + 1).getChar() == '\n')
            rightNewline = true;
          else if (!atStart && !startTag && document.charAt(index2 - 1).getChar() == '\n')
            leftNewline = true;
          if (document.charAt(index2) instanceof ContentBuilder && startTag && ((ContentBuilder) unb).isBlockTag() && document.charAt(index2 + 1).getChar() == '\n')
            blockBreak = true;

          // A block start tag whose node owns both neighbours only detaches its partner. When the
          // final token shares this tag's segment, that token goes to the tag's node.
          if (tagParent == leftParent && tagParent == rightParent && unb instanceof ContentBuilder && ((ContentBuilder) unb).isBlockTag() && ((ContentBuilder) unb).isStartTag())
          {
            ((ContentBuilder) unb).getPartner().setParent((Node2) null);
            int idx = document.characters.size() - 1;
            if (document.segmentAt(idx) == document.segmentAt(index2))
            {
              document.charAt(idx).setParent(tagParent);
            }
            return true;
          }
          // partnerParent is the node the final climb must keep: null when the partner is more
          // than one token away and the tag's node is not block-like; otherwise the owner of the
          // token after the partner (or its segment's node) for a start tag, or rightParent for an
          // end tag.
          if (!(n instanceof ReadOnlySpan) && ((ContentBuilder) n).getPartner() != null && (((Element2) tagParent).isBlockLike() || !(tagParent instanceof HtmlElement)))
          {
            ContentBuilder partner = ((ContentBuilder) n).getPartner();
            int partnerIndex = document.tokenIndex(partner);
            if (Math.abs(partnerIndex - index2) > 1 && !((Element2) tagParent).isBlockLike())
            {
              partnerParent = null;
            }
            else if (unb.isStartTag())
            {
              int idx = document.tokenIndex(partner);
              if (idx + 1 != document.length() - 1)
                partnerParent = document.charAt(idx + 1).getParent();
              if (idx + 1 == document.segmentAt(idx).getEnd() - 1)
                partnerParent = document.segmentAt(idx).getParent();
            }
            else
            {
              partnerParent = rightParent;
            }
          }

          // When the left neighbour's node contains the tag's node, or an end tag follows a line
          // break, and no block break applies, tokens owned by the tag's node move to outer while
          // walking back. Carriage returns are skipped. The walk stops at a tag meeting the detach
          // test (which is detached), at an owner that does not contain the tag's node, or at
          // index 0.
          if ((leftParent.contains(tagParent) || tagParent != null && leftNewline) && !blockBreak)
          {
            // hand the tokens on the left over to the outer node
            int h = index2 - 1;
            if (document.charAt(h).getChar() == '\n')
            {
              if (document.charAt(h).getParent() == tagParent)
                document.charAt(h).setParent(outer);
              h--;
            }
            Node2 current = document.charAt(h).getParent();
            while (current == null || current.contains(tagParent))
            {
              Token t = document.charAt(h);
              if (t.getChar() == '\r')
              {
                h--;
                continue;
              }
              if (t.getParent() == tagParent)
              {
                if (t instanceof TagToken && !t.getParent().isWithin(tagParent) && (!(t instanceof ReadOnlySpan) || !((ReadOnlySpan) t).isWrapper()))
                {
                  t.setParent(null);
                  break;
                }
                t.setParent(outer);
              }
              h--;
              current = document.charAt(h).getParent();
              if (h == 0) break;
            }
          }
          else if (rightParent.contains(tagParent) || tagParent != null && rightNewline || blockBreak)
          {
            // hand the tokens up to the closing tag over to the outer node
            int h = index2 + 1;
            if (document.charAt(h).getChar() == '\n')
            {
              if (document.charAt(h).getParent() == tagParent)
              {
                document.charAt(h).setParent(outer);
              }
              h++;
            }
            Token tn;
            if (n instanceof ContentBuilder)
              tn = ((ContentBuilder) n).getPartner();
            else
              tn = ((ReadOnlySpan) n).getPartner();
            int endTag = document.findClosingIndex(tn, index2, true);
            if (n instanceof ContentBuilder && ((ContentBuilder) n).isBlockTag())
              endTag = document.segmentAt(endTag).getEnd();
            while (h <= endTag)
            {
              Token t = document.charAt(h);
              if (t.getChar() == '\r')
              {
                h++;
                continue;
              }
              if (t.getParent() == tagParent)
              {
                if (t instanceof TagToken && !t.getParent().isWithin(tagParent) && (!(t instanceof ReadOnlySpan) || !((ReadOnlySpan) t).isWrapper()))
                {
                  t.setParent(null);
                  if (!(unb instanceof ContentBuilder)) break;
                  if (!((ContentBuilder) unb).isBlockTag()) break;
                }
                else if (t.getChar() == '\n' && t.getParent() == tagParent)
                  t.setParent(outer);
                else if (n instanceof ContentBuilder && ((ContentBuilder) n).isBlockTag() && document.segmentAt(h).getParent() != tagParent)
                  t.setParent(document.segmentAt(h).getParent());
                else
                  t.setParent(outer);
              }
              h++;
              if (h == document.characters.size() - 1) break;
            }
            if (tn.getParent() != null) tn.setParent(null);
          }

          // For block tags, segments between the tag and its partner that belonged to the tag's
          // node move to outer. So do the document's last token and the line break ending the
          // tag's segment, when the tag's node owns them.
          if (unb instanceof ContentBuilder && ((ContentBuilder) unb).isBlockTag())
          {
            int lastChar = document.characters.size() - 1;
            int tagIndex = document.tokenIndex((ContentBuilder) unb);
            int partnerIndex = document.tokenIndex(((ContentBuilder) unb).getPartner());
            Segment[] mg;
            if (tagIndex <= partnerIndex)
              mg = document.segmentsBetween(tagIndex, partnerIndex + 1);
            else
              mg = document.segmentsBetween(partnerIndex, tagIndex + 1);
            for (int h = 0; h < mg.length; h++)
            {
              if (mg[h].getParent() == tagParent)
                mg[h].setParent(outer);
            }
            int lineEnd = document.segmentAt(tagIndex).getEnd() - 1;
            if (document.charAt(lastChar).getParent() == ((ContentBuilder) unb).getParent())
              document.charAt(lastChar).setParent(outer);
            if (document.charAt(lineEnd).getChar() == '\n' && document.charAt(lineEnd).getParent() == ((ContentBuilder) unb).getParent())
              document.charAt(lineEnd).setParent(outer);
          }

          // The tag's node is emptied into outer and removed. With a partnerParent, the climb goes
          // on removing each enclosing node that holds neither partnerParent nor leftParent, up to
          // the first HtmlElement.
          if (tagParent != null)
          {
            if (tagParent.getNextSibling() == null)
              DocumentOps.appendChildrenTo(tagParent, outer, document.editor.getModel());
            else
              DocumentOps.insertChildrenBefore(tagParent, outer, document.editor.getModel());
            if (partnerParent == null)
            {
              outer.takeChild(tagParent, false);
              return true;
            }
            while (partnerParent != tagParent && !partnerParent.isWithin(tagParent) && leftParent != tagParent && !leftParent.isWithin(tagParent))
            {
              outer.takeChild(tagParent, false);
              tagParent = outer;
              if (tagParent instanceof HtmlElement) return true;
              outer = outer.getParent();
            }
            return true;
          }
        }
        return true;
      }
      return true;
    }
    // length is rewritten to index2 + length - i. After body is normalized, it becomes the number
    // of tokens between index2 and the last token.
    length = index2 + length - i;
    Element2 root = (Element2) document.elements.firstSegment().getParent();
    Element2 body = root.findChildByTag("body");
    if (body != null)
    {
      DocumentOps.normalizeElement(body, true, true);
      length = document.characters.size() - 1 - index2;
      body.addChild(root);
    }
    return false;
  }

  private boolean moveChildren(int index2, Token n)
  {
    // before and after are the owners of the neighbouring tokens; the segment's node is used at
    // its start, and when index2 is two before the segment end. Starting at the empty tag's node,
    // each node is deleted from its parent until the climb reaches before or after, so at least
    // one node is always removed.
    Segment segment = document.segmentAt(index2);
    int start = segment.getStart();
    int end = segment.getEnd() - 1;
    Node2 before;
    Node2 after;
    if (start == index2)
      before = segment.getParent();
    else
      before = document.charAt(index2 - 1).getParent();

    if (end - 1 == index2)
      after = segment.getParent();
    else
      after = document.charAt(index2 + 1).getParent();

    Node2 node = n.getParent();
    Node2 parent = node.getParent();
    do
    {
      parent.takeChild(node, true);
      node = parent;
      parent = node.getParent();
    }
    while (node != before && node != after);
    return true;
  }

  Selection resolveCellRange(TableLayout table, TableLayout.Cell c)
  {
    // Deletes exactly the span of cell c, non-inclusive, passing the table so editRange does not
    // look it up again.
    return editRange(c.startOffset(), c.length2(), false, table);
  }

  @SuppressWarnings("unchecked")
  public Selection editRange(int offset, int length, boolean inclusive, TableLayout table)
  {
    // A non-inclusive delete asks the document first and returns null when refused, before any
    // state changes.
    if (!inclusive && !document.canEditRange(offset, length, false, true)) return null;
    startOffset = offset;

    // -1 is accepted as an empty range.
    if (length == -1) length = 0;

    removedCount = 0;

    // With history enabled, the starting offset is recorded before anything is removed.
    if (document.editor.getHistory().isEnabled())
    {
      document.editor.getHistory().record(offset);
    }

    // Per-call fields are reset here; the helpers read them throughout this call.
    this.length = length;
    mergeCount = 0;
    this.inclusive = inclusive;
    pendingResult = null;
    pendingNodes = null;
    lastIndex = -1;
    savedDepth = 0;
    stopIndex = -1;
    pendingResult = null;
    // str is the segment at the caller's offset; it is later used to find the following segment
    // and by tidyList.
    Segment str = document.segmentAt(offset);

    // normalizeRange widens the range over whole block tags; y of -1 means a lone empty block tag
    // was hit, and the delete is cancelled.
    Point p = normalizeRange(offset, length);

    if (p != null)
    {
      if (p.y == -1) return null;
      startOffset = p.x;
      length = p.y;
      this.length = length;
    }

    Token t;
    boolean emptyImage = false;

    // t is the last token of the range, or the token at startOffset for an empty inclusive range
    // at 0.
    if (startOffset + length == 0 && inclusive)
      t = document.charAt(startOffset);
    else
      t = document.charAt(startOffset + length - 1);
    // A line break, space or empty block tag at the end adds one to the span read for
    // pendingNodes, so the segment after it is included; deleting 3 tokens that end in a line
    // break reads segments over 4 tokens.
    if (isEmptyImage(t))
      emptyImage = true;

    // include the line break at the end of the range
    pendingNodes = document.elements.segmentsAt(startOffset, (t.getChar() != '\n' && !(t instanceof SpaceToken) && !emptyImage) ? length : (length + 1));

    // findSplitLevel refuses with -1, and 0 shifts the start one token right. offset follows
    // startOffset from here on.
    if (!inclusive)
    {
      int split = findSplitLevel(pendingNodes, length);
      if (split == -1) return null;
      if (split == 0)
      {
        startOffset++;
      }
      offset = startOffset;
    }
    // The segment after str is put in front of pendingNodes unless a table starts there.
    Segment following = document.nextSegment(str);
    if (following != null && !document.hasTableAt(following.getStart()))
    {
      Segment[] x = new Segment[pendingNodes.length + 1];
      x[0] = following;
      System.arraycopy(pendingNodes, 0, x, 1, pendingNodes.length);
      pendingNodes = x;
    }
    // canMerge refuses joins that would bring an empty block tag or a space next to ordinary
    // content.
    if (!inclusive && !canMerge(offset, length))
    {
      return null;
    }

    if (table == null)
    {
      table = document.getTableOf(startOffset);
    }

    // In the last cell of a table, a trailing space token goes through insertBreakAfterRule, which
    // re-enters this method. Otherwise joinWithPrevious may finish the delete; if not, the loop
    // removes one token fewer.
    if (table != null && table.isLastCell(offset + length - 1) && !inclusive)
    {
      if (document.charAt(offset + length - 1) instanceof SpaceToken)
      {
        return insertBreakAfterRule(offset, offset + length - 1, length);
      }
      Selection sel = joinWithPrevious(offset, length);
      if (sel != null) return sel;
      length--;
    }
    // blockStart is kept for the relative offset passed to collectBlockRange on the pending-result
    // path.
    int blockStart = document.blockStart(offset, true);

    // A one-token delete in mid-segment followed by a space token widens pendingNodes by two and
    // counts one merge in advance.
    if (offset != document.segmentAt(offset).getStart() && offset + 2 < document.length() && document.charAt(offset + 1) instanceof SpaceToken && length == 1)
    {
      pendingNodes = document.elements.segmentsAt(offset, length + 2);
      mergeCount++;
    }
    else
    {
      // When the last touched segment needs a separator and begins at or after the range end,
      // pendingNodes may be stretched. This happens when the segment after it ends exactly at the
      // range end, and the start is in mid-segment and not at depth 1. pendingNodes then stretch
      // to the partner of the tag opening the last segment, and length grows by one.
      Segment lastSegment = pendingNodes[pendingNodes.length - 1];
      if (DocumentOps.needsSeparator(document, lastSegment, 1) && offset + length <= lastSegment.getStart())
      {
        Segment next = document.nextSegment(lastSegment);
        if (next != null && document.segmentAt(offset).getDepth() != 1 && next.getEnd() == offset + length && document.segmentAt(offset).getStart() != offset)
        {
          // extend the range up to the partner of the tag
          ContentBuilder partner = ((ContentBuilder) document.charAt(lastSegment.getStart())).getPartner();
          int partnerIndex = document.characters.indexOf(partner);
          pendingNodes = document.elements.segmentsAt(startOffset, partnerIndex - startOffset + 1);
          length++;
        }
      }
      else if (document.previousSegment(str) != null && ((Element2) document.previousSegment(str).getParent()).isContainer() && ((Element2) str.getParent()).isContainer() && str.getParent().isWithin(document.previousSegment(str).getParent()) && offset == str.getEnd() - 1 && length == 1)
      {
        // Deleting the last token of a container paragraph nested in the previous segment's
        // container moves the start back one and grows length by one. When the last segment opens
        // with a tag, pendingNodes reach that tag's partner.
        if (document.charAt(lastSegment.getStart()) instanceof ContentBuilder)
        {
          ContentBuilder partner = ((ContentBuilder) document.charAt(lastSegment.getStart())).getPartner();
          int partnerIndex = document.characters.indexOf(partner);
          pendingNodes = document.elements.segmentsAt(startOffset, partnerIndex - startOffset + 1);
          length++;
          startOffset--;
        }
        else
        {
          startOffset--;
          pendingNodes = document.elements.segmentsAt(startOffset, length + 1);
          length++;
        }
      }
    }
    try
    {
      // buildResult returns null unless the range holds protected tags or tags whose partner lies
      // outside it.
      pendingResult = buildResult(startOffset, length);
    } catch (Exception ex)
    {
      // no pending result is kept
    }
    // Whole tables inside the range are removed first. A negative count means removal was refused;
    // otherwise their tokens count as merges and shorten the loop.
    int deleted = removeMarkedCells(inclusive);
    if (deleted < 0) return null;
    mergeCount += deleted;

    // Each pass handles the token at startOffset; since removal shifts the rest left, startOffset
    // only moves when a token is kept (a protected tag or a retry).
    for (int i = 0; i < length - deleted; i++)
    {
      String oldStyle;
      // The style name is taken before normalizeAt may detach the node, so content can be restored
      // below if the token's node is left without a grandparent.
      if (document.characters.get(startOffset) instanceof ElementNode && ((ElementNode) document.characters.get(startOffset)).getStyleName() != null)
      {
        oldStyle = ((ElementNode) document.characters.get(startOffset)).getStyleName();
      }
      else
        oldStyle = null;

      t = document.charAt(startOffset);

      // A CharacterNode ends the deletion loop.
      if (t instanceof CharacterNode) break;

      // Text and tag tokens go through normalizeAt; line breaks, space tokens and empty block tags
      // go through collapseAt inside a table, or resolveTableDeletion elsewhere.
      if (t.getChar() != '\n' && !(t instanceof SpaceToken) && !isEmptyImage(t))
      {
        if (!normalizeAt(t, i, startOffset))
        {
          break;
        }
        if (modified)
        {
          startOffset++;
          modified = false;
          continue;
        }
      }
      else
      {
        Selection result;
        if (table != null) result = collapseAt(startOffset, true);
        else
          result = resolveTableDeletion(t, i, startOffset);

        if (needsRetry)
        {
          startOffset++;
          needsRetry = false;
          continue;
        }
        // Extra spaces that collapseAt removed are added to i, so the loop treats them as handled.
        if (modified)
        {
          i = i + skipCount;
          skipCount = 0;
          modified = false;
        }
        else if (!modified && skipCount != 0)
        {
          length--;
          skipCount = 0;
        }

        if (offsetShift != 0)
        {
          startOffset -= offsetShift;
          offsetShift = 0;
        }
        // A non-null result can only come from the table path of resolveTableDeletion, and it ends
        // the delete there.
        if (result != null) return result;
      }
      Token current;
      // When the current token is an ElementNode whose node has lost its grandparent, the change
      // tracker restores content under the saved style name.
      if (oldStyle != null && (current = document.characters.get(startOffset)) instanceof ElementNode && ((ElementNode) current).getParent().getParent() == null)
      {
        document.getChangeTracker().restoreContent(oldStyle, false, false);
      }
      // The token and its element entry are removed together, so both lists keep the same indexes.
      document.characters.removeAt(startOffset);
      document.elements.removeElements(startOffset, 1);
      mergeCount++;
    }
    // turn lone div blocks into paragraphs
    wrapDivisions(pendingNodes);
    // If nothing was removed, an ITEM selection over the touched segments is returned.
    if (length == 0 && mergeCount == 0)
    {
      return new Selection(offset, 0, pendingNodes, Selection.ITEM);
    }
    // document.syncBoundary is called for the token before the deletion point, and a kept
    // protected tag moves the reported start back to stopIndex.
    if (offset != 0) document.syncBoundary(startOffset - 1);
    if (stopIndex != -1) startOffset = stopIndex;
    // With a pending result, tags whose partner was deleted are removed at their shifted
    // positions, the block range is recollected (errors ignored), container markers are tidied and
    // same-parent segments joined; the removed count rides along as data.
    if (pendingResult != null)
    {
      removeAtPointsWith(startOffset, mergeCount, pendingResult.getPoints(), pendingResult);
      try
      {
        DocumentOps.collectBlockRange(startOffset - blockStart, document.segmentAt(startOffset).getStart(), document);
      } catch (Exception e)
      {
      }
      tidyList(str);
      Selection result = applyResult(pendingResult);

      pendingResult = null;
      pendingNodes = null;
      pendingPoints = null;
      if (removedCount != 0) result.setData(new Integer(removedCount));
      return result;
    }
    // Without a pending result, the same tidy and join steps run, plus liftListItem for inclusive
    // deletes.
    tidyList(str);
    DocumentOps.collectBlockRange(startOffset, document.segmentAt(startOffset).getStart(), document);

    if (this.inclusive) liftListItem(startOffset);

    Selection result = applyResult(new Selection(startOffset, mergeCount, pendingNodes, Selection.FIRST));

    pendingResult = null;
    pendingNodes = null;
    pendingPoints = null;
    if (removedCount != 0) result.setData(new Integer(removedCount));
    return result;
  }

  private void liftListItem(int startOffset)
  {
    // lift an emptied list item out of its list into a paragraph
    Element2 node = (Element2) document.charAt(startOffset).getParent();
    if (document.charAt(startOffset) instanceof CharacterNode) return;
    // Acts only when the owner of the token at startOffset has an li child and that token forms a
    // one-token segment.
    if (null != node.findChildByTag("li"))
    {
      boolean found = false;
      // The segment's node is the li or its child; the li is removed only when it is unlocked and
      // is its parent's only child.
      if (startOffset == document.segmentAt(startOffset).getStart() && startOffset + 1 == document.segmentAt(startOffset).getEnd())
      {
        Segment s = document.segmentAt(startOffset);
        Element2 li = (Element2) s.getParent();
        boolean hasList = false;
        if (!li.tagName().equals("li"))
        {
          li = (Element2) li.getParent();
        }
        ElementList list = li.getParent().getChildList();
        if (list != null && list.size() > 1)
        {
          hasList = true;
        }
        if (!li.isLocked() && !hasList)
        {
          ElementList listElements = li.getParent().getChildList();
          Node2 parent = li.getParent();
          parent.takeChild(li, false);
          Element2 parentElement = (Element2) parent;
          Enumeration elements = listElements.elements();
          while (elements.hasMoreElements())
          {
            if (((Element2) elements.nextElement()).tagName().equals("li"))
            {
              found = true;
              break;
            }
          }
          // If no li is found among the list's children, the enclosing ol or ul is replaced by a
          // new p placed after it. The list's children are appended to the p, and the segment's
          // tokens and record move to it (NORMAL alignment, kind 15, indent 0) before its style is
          // refreshed.
          if (!found)
          {
            for (; !parentElement.tagName().equals("ol") && !parentElement.tagName().equals("ul"); parentElement = (Element2) parentElement.getParent())
            {
            }
            Element2 p = new HtmlElement("p");
            Node2 nextNode;
            if ((nextNode = parentElement.getNextSibling()) != null)
            {
              parentElement.getParent().insertChild(p, nextNode);
            }
            else
            {
              parentElement.getParent().addChild(p);
            }
            DocumentOps.appendChildrenTo(parentElement, p, document);
            for (int h = s.getStart(); h < s.getEnd(); h++)
              document.charAt(h).setParent(p);
            parentElement.getParent().takeChild(parentElement, false);
            s.setParent(p);
            s.setAlignment(ParagraphManager.ListType.NORMAL);
            s.setKind((byte) 15);
            s.setIndent(0);
            p.refreshStyle(document.caret.getContainer(), document.caret.getRootContainer(), document.editor);
          }
          return;
        }
      }
    }
  }

  private void removeAtPoints(int offset, int length, Point[] p)
  {
    // Same as removeAtPointsWith with no selection.
    removeAtPointsWith(offset, length, p, null);
  }

  private void removeAtPointsWith(int offset, int length, Point[] p, Selection sb)
  {
    try
    {
      // Points are walked from last to first, so removals do not shift indexes still to be
      // visited. r starts as the protected-tag count and drops to 0 once a point before the range
      // is seen.
      int r = emptyRangeCount;
      for (int h = p.length - 1; h >= 0; h--)
      {
        // A zero-length point in a one-token delete marks a lone protected tag and stops all
        // cleanup.
        if (length == 1 && p[h].y == 0)
          return;
        // Points inside the deleted span are skipped. A point after it maps to x - (length - r):
        // with offset 10, length 3 and r 1, a point at 15 maps to 13. A point before it keeps x.
        if (p[h].x >= offset + length || p[h].x < offset)
        {
          // shift the position by the removed range
          int delta = (p[h].x >= offset + length) ? length : 0;
          if (delta == 0) r = 0;
          int pos = p[h].x - (delta - r);
          if (pos >= 0 && pos < document.length())
          {
            Token t = document.charAt(pos);
            boolean isProtected;
            try
            {
              isProtected = t instanceof ContentBuilder && ((ContentBuilder) t).isProtected();
            } catch (Exception ex)
            {
              isProtected = false;
            }
            // Only unprotected tags are removed; one before the offset is counted in removedCount.
            if (t instanceof TagToken && !isProtected)
            {
              document.characters.removeAt(pos);
              document.elements.removeElements(pos, 1);
              if (pos < offset) removedCount++;
            }
          }
        }
      }
    } catch (Exception aobe)
    {
      // Any failure is printed, and the remaining points are skipped.
      aobe.printStackTrace();
    }
  }

  private Selection buildResult(int offset, int numChars)
  {
    // unmatched holds partner tags in the range whose other half has not been seen inside it. When
    // both halves are inside, their partner links are cleared and they leave the list.
    Vector unmatched = new Vector();
    int index = 0;
    Vector protectedTags = new Vector();

    for (int i = 0; i < numChars; i++)
    {
      Token t = document.characters.get(offset + i);
      if (t.getNodeKind() == NodeKind.CUSTOM_TAG)
      {
        ContentBuilder partner = ((ContentBuilder) t).getPartner();
        // In a non-inclusive delete, protected tags are collected separately and never paired.
        if (((ContentBuilder) t).isProtected() && !inclusive)
        {
          protectedTags.addElement(t);
        }
        else if (partner != null && (index = unmatched.indexOf(partner)) != -1)
        {
          ((ContentBuilder) unmatched.elementAt(index)).setPartner((Object) null);
          unmatched.removeElementAt(index);
          ((ContentBuilder) t).setPartner((Object) null);
        }
        else if (partner != null)
        {
          unmatched.addElement(t);
        }
      }
      else if (t.getNodeKind() == NodeKind.UNSUPPORTED_TAG)
      {
        ReadOnlySpan partner = ((ReadOnlySpan) t).getPartner();
        if (partner != null && (index = unmatched.indexOf(partner)) != -1)
        {
          ((ReadOnlySpan) unmatched.elementAt(index)).setPartner((Object) null);
          unmatched.removeElementAt(index);
          ((ReadOnlySpan) t).setPartner((Object) null);
        }
        else if (partner != null)
        {
          unmatched.addElement(t);
        }
      }
    }

    // With no protected and no unmatched tags there is nothing to clean up, and null is returned.
    emptyRangeCount = protectedTags.size();
    if (unmatched.size() == 0 && protectedTags.size() == 0) return null;

    Vector range = new Vector();
    if (protectedTags.size() == 0)
      range.addElement(new Point(offset, numChars));
    else
    {
      // split the range around the protected tags
      int s = offset;
      // The range is split into points (start, length) around each protected tag: offset 10, six
      // tokens and a protected tag at 13 give (10,3) and (14,2). A one-token delete of a lone
      // protected tag gives one zero-length point.
      for (int i = 0; i < protectedTags.size(); i++)
      {
        Token tag = (Token) protectedTags.elementAt(i);
        int tagIndex = document.tokenIndex(tag);
        int diff = tagIndex - s;
        Point st;
        if (numChars == 1 && emptyRangeCount == 1 && unmatched.size() == 0)
          st = new Point(s, 0);
        else
          st = new Point(s, diff);
        range.addElement(st);
        s = tagIndex + 1;
      }
      if (offset + numChars != s)
      {
        range.addElement(new Point(s, offset + numChars - s));
      }
    }
    // For each unmatched tag, its partner is searched for outside the range: forward from the end
    // for start tags, backward from the offset for end tags. Both links are cleared, and a
    // one-token point at the partner is inserted in x order.
    for (int i = 0; i < unmatched.size(); i++)
    {
      Object tag = unmatched.elementAt(i);
      if (tag instanceof ContentBuilder)
      {
        ContentBuilder jb = (ContentBuilder) tag;
        try
        {
          index = jb.isStartTag() ? document.findClosingIndex(jb.getPartner(), offset + numChars, true) : document.findClosingIndex(jb.getPartner(), offset, false);
          jb.setPartner((Object) null);
          ((ContentBuilder) document.characters.get(index)).setPartner((Object) null);
        } catch (Exception ex)
        {
        }
      }
      else if (tag instanceof ReadOnlySpan)
      {
        ReadOnlySpan span = (ReadOnlySpan) tag;
        try
        {
          index = span.isStartTag() ? document.findClosingIndex(span.getPartner(), offset + numChars, true) : document.findClosingIndex(span.getPartner(), offset, false);
          span.setPartner((Object) null);
          ((ReadOnlySpan) document.characters.get(index)).setPartner((Object) null);
        } catch (Exception ex)
        {
        }
      }
      Point st = new Point(index, 1);
      int size = range.size();
      for (int k = 0; k < size; k++)
      {
        if (((Point) range.elementAt(k)).x > st.x)
        {
          range.insertElementAt(st, k);
          break;
        }
        if (k == size - 1)
        {
          range.addElement(st);
          break;
        }
      }
    }
    Point[] p = new Point[range.size()];
    range.copyInto(p);
    int end = range.size();
    Vector combo = new Vector();

    // Segments covered by every point are gathered without duplicates. A zero-length point counts
    // as one token, and a trailing line break adds the next segment.
    for (int i = 0; i < end; i++)
    {
      Point point = (Point) range.elementAt(i);
      int len = point.y;
      if (len == 0) len = 1;
      Segment[] segments = document.elements.segmentsAt(point.x, document.getCharAt(point.x + len - 1) == '\n' ? len + 1 : len);
      if (segments != null)
      {
        for (int h = 0; h < segments.length; h++)
        {
          if (!combo.contains(segments[h])) combo.addElement(segments[h]);
        }
      }
    }

    Segment[] keep = new Segment[combo.size()];
    combo.copyInto(keep);

    return new Selection(offset, p, keep);
  }

  /**
   * Removes the tables lying completely inside the range to delete.
   */
  @SuppressWarnings("unchecked")
  public int removeMarkedCells(boolean inline)
  {
    // Scans the range, narrowing each enclosing table to an inner one-row, one-column table lying
    // wholly in it. A table wholly inside is collected and the scan jumps past it; for
    // non-inclusive calls a removal check runs first, and refusal returns -1. With range 20..50
    // and a table at 25..40, the table is collected and the scan resumes at 40.
    int start = startOffset;
    int j = start;
    int end = startOffset + length;
    ArrayList v = new ArrayList();
    while (j < end)
    {
      TableLayout table = document.getTableOf(j);
      while (table != null)
      {
        if (table.getInnerTable() != null && table.getInnerTable().getRowCount() == 1 && table.getInnerTable().getColumnCount() == 1 && table.getInnerTable().getStartIndex() >= start && table.getInnerTable().getEndIndex() <= end)
          table = table.getInnerTable();
        else
          break;
      }

      if (table == null)
      {
        j++;
        continue;
      }

      int tableStart = table.getStartIndex();
      int tableEnd = table.getEndIndex();
      if (tableStart >= start && tableEnd <= end)
      {
        if (!inline && !document.canRemoveRange(tableStart, tableEnd - tableStart)) return -1;
        v.add(table);
        j = tableEnd;
        continue;
      }
      j++;
    }

    int removed = 0;

    // Collected tables are removed in scan order, and their removed token counts are summed.
    for (int p = 0, size = v.size(); p < size; p++)
    {
      removed += removeCell((TableLayout) v.get(p));
    }
    return removed;
  }

  public void detachCellValue(TableLayout table)
  {
    // Removes the table from the children of the cell enclosing it; with no enclosing cell,
    // IllegalArgumentException is raised.
    TableLayout.Cell cell = table.getInnerCell();
    if (cell == null)
      throw new IllegalArgumentException("cell Element is null");
    cell.removeChildAt(cell.indexOfChild(table));
  }

  int removeCell(TableLayout table)
  {
    // innerTable is captured before the table is detached. A nested table leaves its cell and a
    // top-level one leaves document.blocks; then the node tree is unlinked and the segments and
    // tokens are cleaned, returning how many tokens went.
    TableLayout.Cell cell = table.getInnerCell();
    TableLayout innerTable = table.getInnerTable();
    if (cell != null)
    {
      detachCellValue(table);
    }
    else
    {
      document.blocks.remove(table);
    }
    table.setSelected(true);
    relinkCell(table);
    return finishCellRemoval(table, cell, innerTable);
  }

  private void relinkCell(TableLayout table)
  {
    // Climbing from the table's writer node, this stops at the first ancestor that a neighbouring
    // token's node contains or that is a container, or else at body, td or th, and removes the
    // child there. Segments beside the table whose parent held the removed node are re-owned by
    // that ancestor.
    int start = table.getStartIndex();
    int end = table.getEndIndex();
    Node2 node = table.getWriter();
    boolean atStart = false;
    boolean atEnd = false;
    Segment following = document.nextSegment(document.segmentAt(start));
    Segment preceding = document.previousSegment(document.segmentAt(end - 1));
    // Neighbour nodes are only read when the table is not at the first or last index.
    if (start == document.firstIndex()) atStart = true;
    if (end - 1 == document.length() - 1) atEnd = true;
    Node2 before = null;
    if (!atStart) before = document.charAt(start - 1).getParent();
    Node2 after = null;
    if (!atEnd) after = document.charAt(end).getParent();
    Node2 parent = node;
    do
    {
      if (!atStart && before.contains(parent) || !atEnd && after.contains(parent) || ((Element2) parent).isContainer())
      {
        parent.takeChild(node, true);
        if (following != null && following.getParent().contains(node)) following.setParent(parent);
        if (preceding != null && preceding.getParent().contains(node)) preceding.setParent(parent);
        return;
      }
      node = parent;
      parent = node.getParent();
    }
    while (!((Element2) parent).tagName().equals("body") && !((Element2) parent).tagName().equals("td") && !((Element2) parent).tagName().equals("th"));
    parent.takeChild(node, true);
    if (following != null && following.getParent().contains(node)) following.setParent(parent);
    if (preceding != null && preceding.getParent().contains(node)) preceding.setParent(parent);
  }

  private int finishCellRemoval(TableLayout table, TableLayout.Cell c, TableLayout innerTable)
  {
    // The first segment of the table's span is kept, and the rest are removed from the segment
    // list.
    int m = table.getStartIndex();
    int span = table.getSpanSize();
    Segment[] mg = document.elements.segmentsAt(m, span);
    Segment first = null;
    for (int s = 0; s < mg.length; s++)
    {
      if (first == null)
      {
        first = mg[0];
      }
      else
      {
        document.elements.removeSegment(mg[s]);
      }
    }
    // For a top-level table, the kept segment absorbs the following segment's end, parent and
    // record. If a table starts there, the kept segment replaces the first paragraph of that
    // table's first cell.
    if (c == null)
    {
      Segment next = document.elements.segmentAt(m + span);
      first.setEnd(next.getEnd());
      first.setParent(next.getParent());
      first.setKind(next.getKind());
      first.setMode(next.getMode());
      first.setAlignment(next.getAlignment());
      first.setPriority(next.getPriority());
      first.setIndent(next.getIndent());
      first.setLevel(next.getLevel());
      first.setLength(next.getLength());
      first.setOrder(next.getOrder());

      TableLayout t = document.getTableOf(m + span);
      if (t != null)
      {
        TableLayout.Cell cc = t.getRow(0).cellAt(0);
        cc.removeParagraph(cc.firstParagraph());
        cc.findInsertIndex(first);
      }
      document.elements.removeSegment(next);
    }
    else
    {
      // For a nested table, the kept segment copies the following segment's parent and record; a
      // failed cell lookup for the following segment counts as no cell.
      Segment next = document.elements.segmentAt(m + span);
      first.setParent(next.getParent());
      first.setKind(next.getKind());
      first.setMode(next.getMode());
      first.setAlignment(next.getAlignment());
      first.setPriority(next.getPriority());
      first.setIndent(next.getIndent());
      first.setLevel(next.getLevel());
      first.setLength(next.getLength());
      first.setOrder(next.getOrder());

      TableLayout nextTable = document.getTableOf(m + span);
      TableLayout.Cell rowCell;
      try
      {
        rowCell = nextTable.getInnerCell();
        if (rowCell == null)
        {
          rowCell = nextTable.getCell(m + span);
        }
      } catch (Exception e)
      {
        rowCell = null;
      }
      // In the same cell, the kept segment absorbs the following one, and findInsertIndex is
      // called for it on the next table's first cell (a different table) or on c.
      if (rowCell == c)
      {
        first.setEnd(next.getEnd());
        if (nextTable != innerTable)
        {
          TableLayout.Cell nextCell = nextTable.getRow(0).cellAt(0);
          nextCell.removeParagraph(nextCell.firstParagraph());
          nextCell.findInsertIndex(first);
        }
        else
        {
          c.removeParagraph(next);
          c.findInsertIndex(first);
        }
        document.elements.removeSegment(next);
      }
      else
      {
        // In a different cell, the kept segment ends where the next begins and joins c. The
        // table's first token is replaced by a line break so c keeps one empty paragraph, and that
        // token is excluded from removal.
        first.setEnd(next.getStart());
        c.findInsertIndex(first);
        first.setParent(c.getNode());
        // keep a line break in place of the table
        Token t = new Token('\n', first.getParent());
        document.replaceCharacterAt(m, t);
        m++;
        span--;
      }
    }
    int removed = 0;
    // Removes the remaining span tokens at m. A 5-token table at 30 in the different-cell case
    // keeps a break at 30, removes 31..34 and returns 4.
    for (int j = 0; j < span; j++)
    {
      document.characters.removeAt(m);
      document.elements.removeElements(m, 1);
      removed++;
    }
    return removed;
  }

  /**
   * Moves the first tag marker of a container paragraph to its end.
   */
  private void tidyList(Segment str)
  {
    // Only container paragraphs are tidied. strEnd is the token before the segment's last, or one
    // earlier still if it would run past the document.
    if (((Element2) str.getParent()).isContainer())
    {
      int start = str.getStart();
      int strEnd = str.getEnd() - 2;
      if (strEnd >= document.length()) strEnd--;
      Token check = document.charAt(strEnd);
      // Nothing to do when that token is a closing block tag whose node contains the paragraph's
      // node.
      if (check instanceof ContentBuilder && !((ContentBuilder) check).isStartTag() && !((ContentBuilder) check).isEmptyTag() && ((ContentBuilder) check).isBlockTag() && check.getParent().contains(str.getParent()))
      {
        return;
      }

      int tagIndex;
      // tagIndex is the start when the segment opens with a ContentBuilder and strEnd is not one.
      // Otherwise it is the first ContentBuilder found scanning forward; a failed scan is printed
      // and ends the method.
      if (!(document.charAt(start) instanceof ContentBuilder) || document.charAt(strEnd) instanceof ContentBuilder)
      {
        int h = start;
        while (true)
        {
          try
          {
            if (document.charAt(h) instanceof ContentBuilder)
            {
              tagIndex = h;
              break;
            }
          } catch (Exception ex)
          {
            ex.printStackTrace();
            return;
          }
          h++;
        }
      }
      else
        tagIndex = start;

      // No move when the tag is already at strEnd, lies past it, or is at the start with no
      // separator needed.
      if (strEnd == tagIndex || tagIndex == start && !DocumentOps.needsSeparator(document, str, 2)) return;

      if (strEnd < tagIndex)
      {
        return;
      }

      if (tagIndex != -1)
      {
        ContentBuilder tag = (ContentBuilder) document.charAt(tagIndex);
        int index;
        // For a start tag in a container paragraph, its partner is moved instead.
        if (((Element2) str.getParent()).isContainer() && tag.isStartTag())
          index = document.tokenIndex(tag.getPartner());
        else
          index = document.tokenIndex(tag);

        moveMarker(str, index);
      }
    }
  }

  /**
   * Moves the marker at the given index before the end of the segment.
   */
  private void moveMarker(Segment str, int a)
  {
    // Each move counts in removedCount.
    removedCount++;
    // end is taken before the removal. Once the token at a leaves, inserting at end - 1 puts it
    // just before the segment's last token: in a segment ending at 20 with a at 12, it lands at 18
    // and the former last token sits at 19.
    int end = str.getEnd() - 1;
    ContentBuilder t = (ContentBuilder) document.charAt(a);
    document.characters.removeAt(a);
    document.elements.removeElements(a, 1);
    document.characters.insertAt(end - 1, t);
    document.elements.insertElements(end - 1, 1);
  }

  private void replaceParent(Token t, Node2 c, Node2 p)
  {
    // Re-owns t from c to p; ContentBuilder tags keep their owner.
    if (t.getParent() == c)
    {
      if (t instanceof ContentBuilder) return;
      t.setParent(p);
    }
  }

  /**
   * Joins the paragraph with the following one in another table cell.
   */
  private Selection joinWithPrevious(int a, int b)
  {
    // Only one-token deletes, or deletes starting at a table, are considered.
    if (b > 1 && !document.hasTableAt(a)) return null;
    Segment str = document.segmentAt(a);
    Segment next = document.nextSegment(str);
    if (next == null) return null;
    int nextEnd = next.getEnd() - 1;
    TableLayout nextTable = document.getTableOf(nextEnd);
    TableLayout table = document.getTableOf(a);
    // Acts when the next segment ends in a different table whose enclosing cell is this segment's
    // cell. The two segments are merged, the current one leaves the cell, and its node is removed
    // if it is not the cell's own node; then the segment and its first token go. Other cases
    // return null, and the caller continues.
    if (nextTable != null && !nextTable.equals(table))
    {
      TableLayout.Cell cell = table.getCell(a);
      if (!cell.equals(nextTable.getInnerCell()))
      {
        return null;
      }
      Node2 parent = str.getParent();
      nextTable.getCell(nextEnd);
      document.elements.mergeSegments(next, str);
      cell.removeParagraph(str);
      if (!parent.equals(cell.getNode()))
      {
        cell.getNode().takeChild(parent, true);
      }
      document.elements.removeSegment(str);
      document.characters.removeAt(a);
      document.elements.removeElements(a, 1);
      return new Selection(a, 1, new Segment[]{next, str}, Selection.FIRST);
    }
    return null;
  }

  private boolean containsParagraph(Segment s)
  {
    // True when the segment's parent is a container with at least one HtmlElement child; a child
    // list that cannot be read counts as false.
    Element2 parent = (Element2) s.getParent();
    if (!parent.isContainer()) return false;
    Enumeration en;
    try
    {
      en = parent.getChildList().elements();
    } catch (Exception ex)
    {
      return false;
    }
    while (en.hasMoreElements())
    {
      if (en.nextElement() instanceof HtmlElement)
      {
        return true;
      }
    }
    return false;
  }

  private int findSplitLevel(Segment[] mg, int length)
  {
    // Checks each adjacent pair of segments, returning -1 to refuse, 0 to start the delete one
    // token later, or 1 to proceed.
    int count = mg.length;
    boolean handledP = false;
    for (int a = 0; a < count - 1; a++)
    {
      Element2 current = (Element2) mg[a].getParent();
      Element2 next = (Element2) mg[a + 1].getParent();
      Segment toNext = mg[a + 1];

      // A container list paragraph may only lose a single token, and it makes the final answer -1
      // unless an earlier return fires.
      if (current.isContainer() && current.isListTag())
      {
        if (length != 1) return -1;
        handledP = true;
      }
      if (toNext != null)
      {
        Element2 nextParent = (Element2) toNext.getParent();
        // A following list or pre paragraph that opens with a fixed or protected tag allows only
        // one-token deletes, returning 1 at depth 1 and 0 deeper. A following list paragraph with
        // no opening tag refuses.
        if (nextParent.isListTag() || nextParent.isPreformatted())
        {
          if (document.charAt(toNext.getStart()) instanceof ContentBuilder)
          {
            ContentBuilder tag = (ContentBuilder) document.charAt(toNext.getStart());
            if (tag.isFixed() || tag.isProtected())
            {
              if (length != 1) return -1;
              if (mg[a].getDepth() == 1) return 1;
              return 0;
            }
          }
          else if (nextParent.isListTag())
          {
            return -1;
          }
        }
      }
    }
    return handledP ? -1 : 1;
  }

  boolean canMerge(int offset, int length)
  {
    // A range starting at a segment start, at the first index or at the last index always merges.
    if (offset == document.segmentAt(offset).getStart()) return true;
    if (offset != document.firstIndex() && offset != document.length() - 1)
    {
      Token before;
      Token after;
      try
      {
        before = document.charAt(offset - 1);
        after = document.charAt(offset + length);
      } catch (Exception aobe)
      {
        return true;
      }
      // Otherwise the tokens on both sides decide: a space or empty block tag after the range
      // refuses. Failing that, only an empty block tag before it refuses. An out-of-range read
      // allows the merge.
      if (!isEmptyImage(after) && !(after instanceof SpaceToken))
      {
        if (isEmptyImage(before))
          return false;
        return true;
      }
      return false;
    }
    return true;
  }

  private void wrapDivisions(Segment[] a)
  {
    // Turns an unlocked div owning one depth-1 segment that is not shared with either neighbour
    // into a p.
    int count = a.length;
    outer: for (int i = 0; i < count; i++)
    {
      Segment str = a[i];
      int start = str.getStart();
      int end = str.getEnd();
      Node2 left = (i == 0) ? null : a[i - 1].getParent();
      Node2 right = (i == count - 1) ? null : a[i + 1].getParent();

      // When the next segment has the same parent, both are treated as one span and the next is
      // skipped.
      if (i < count - 1 && a[i + 1].getParent().equals(str.getParent()))
      {
        i++;
        end = a[i].getEnd();
      }
      try
      {
        // A new p is inserted before the div and the div is deleted. The segment and its tokens
        // move to the p with kind 15 and NORMAL alignment, and styles are refreshed.
        if (!(start == end && start == 0))
        {
          if (((Element2) str.getParent()).tagName().equals("div") && !str.getParent().isLocked() && str.getDepth() == 1
              && !str.getParent().equals(left) && !str.getParent().equals(right))
          {
            Element2 div = new HtmlElement("p");
            str.setKind((byte) 15);
            str.setAlignment(ParagraphManager.ListType.NORMAL);
            str.getParent().getParent().insertChild(div, str.getParent());
            str.getParent().getParent().takeChild(str.getParent(), true);
            str.setParent(div);
            for (int z = start; z < end; z++)
            {
              document.charAt(z).setParent(div);
            }
            DocumentOps.insertSiblingsBefore(div, document.caret.getContainer(), document.caret.getRootContainer(), document.editor);
          }
        }
      } catch (Exception aobe)
      {
        // Any failure ends the pass.
        break outer;
      }
    }
  }

  private void mergeSiblings(int a, Segment str, Segment sb)
  {
    // A source that contains paragraphs goes to moveInto when separator level 2 is needed, or to
    // moveBack for level 1.
    if (containsParagraph(sb) && DocumentOps.needsSeparator(document, sb, 2))
    {
      moveInto(a, str, sb);
      return;
    }
    if (containsParagraph(sb) && DocumentOps.needsSeparator(document, sb, 1))
    {
      moveBack(a, str, sb);
      return;
    }
    // With no separator needed, target pulls in its following siblings up to the first
    // HtmlElement, and source's tokens in sb (except its last) change owner to target.
    if (!DocumentOps.needsSeparator(document, sb, 0))
    {
      int start = sb.getStart();
      int end = sb.getEnd() - 1;
      Node2 source = sb.getParent();
      Node2 target = str.getParent();
      while (target.getNextSibling() != null && !(target.getNextSibling() instanceof HtmlElement))
      {
        Node2 sibling = target.getNextSibling();
        sibling.getParent().takeChild(sibling, false);
        target.addChild(sibling);
        DocumentOps.insertSiblingsBefore((Element2) sibling, document.caret.getContainer(), document.caret.getRootContainer(), document.getEditor());
      }
      for (int h = start; h < end; h++)
      {
        Token t = document.charAt(h);
        if (t.getParent() == source) t.setParent(target);
      }
      return;
    }
    // Nothing happens when str shares its node with the previous segment, or when sb's node is the
    // root.
    if (document.previousSegment(str).getParent() == str.getParent()) return;
    int start = sb.getStart();
    if (((Element2) sb.getParent()).isRoot()) return;
    // The span runs from sb's first token, taken as a ContentBuilder, to one past its partner.
    ContentBuilder partner = ((ContentBuilder) document.charAt(start)).getPartner();
    int end = document.tokenIndex(partner) + 1;
    boolean alternate = containsParagraph(sb);
    Element2 query = (Element2) str.getParent();
    Element2 r = (Element2) sb.getParent();

    // Without inner paragraphs, all children of r go to query. With them, the leading
    // non-HtmlElement children go to query and the rest to query's parent (or to query itself when
    // it is body).
    if (!alternate)
    {
      DocumentOps.appendChildrenTo(r, query, document.editor.getModel());
    }
    else
    {
      while (!(r.getFirstChild() instanceof HtmlElement))
      {
        query.addChild(r.takeChild(r.getFirstChild(), false));
      }
      Node2 to;
      if (!query.tagName().equals("body"))
      {
        to = query.getParent();
      }
      else
      {
        to = query;
      }

      if (r.getNextSibling() == null)
      {
        DocumentOps.appendChildrenTo(r, to, document.editor.getModel());
      }
      else
      {
        DocumentOps.insertChildrenBefore(r, to, document.editor.getModel());
      }
    }

    // Tokens owned by r switch to query until the first line break; after it, with inner
    // paragraphs, they switch to r's parent. Segments owned by r move to r's parent.
    boolean detect = false;
    for (int h = start; h <= end; h++)
    {
      Token t = document.charAt(h);
      if (alternate && detect) replaceParent(t, r, r.getParent());
      else
        replaceParent(t, r, query);
      if (t.getChar() == '\n') detect = true;
    }
    Segment[] x = document.segmentsBetween(start, end - start);
    for (int a1 = x.length - 1; a1 >= 0; a1--)
    {
      if (x[a1].getParent() == r)
      {
        x[a1].setParent(r.getParent());
      }
    }
  }

  private void moveInto(int a, Segment str, Segment sb)
  {
    // Moves the contents of str's node r into sb's node k.
    Node2 r = str.getParent();
    Node2 k = sb.getParent();
    int start = str.getStart();
    int end = str.getEnd();
    // A heading directly under k is emptied into k and removed, ignoring removal errors.
    if (r.getParent() == k && HtmlElement.isHeadingTagName(((Element2) r).tagName()))
    {
      DocumentOps.appendChildrenTo(r, k, document);
      try
      {
        k.takeChild(r, false);
      } catch (Exception ex)
      {
      }
    }
    else if (!((Element2) r).isContainer())
    {
      // A non-container r is emptied into k; then r and its ancestors are removed up to the common
      // ancestor with the next segment's node.
      Node2 next = document.nextSegment(str).getParent();
      Node2 node = r;
      Node2 common = next.findCommonAncestor(r);
      DocumentOps.appendChildrenTo(r, k, document);
      // remove the emptied nodes up to the common ancestor
      Node2 parent;
      for (; node != common; node = parent)
      {
        parent = node.getParent();
        parent.takeChild(node, false);
      }
    }
    // Tokens of str owned by r, and str itself, are re-owned by k, and the segment record is reset
    // (NORMAL alignment, kind 6, indent 0).
    for (int h = start; h < end; h++)
    {
      Token t = document.charAt(h);
      if (t.getParent() == r)
      {
        t.setParent(k);
      }
    }
    str.setParent(k);
    str.setAlignment(ParagraphManager.ListType.NORMAL);
    str.setKind((byte) 6);
    str.setIndent(0);
  }

  private void moveBack(int a, Segment str, Segment sb)
  {
    Node2 r = str.getParent();
    Node2 k = sb.getParent();
    // Acts only when k is a direct child of r and is a heading or container: k's children are
    // inserted into r, and k is removed.
    if (k.getParent() == r && (HtmlElement.isHeadingTagName(((Element2) k).tagName()) || ((Element2) k).isContainer()))
    {
      DocumentOps.insertChildrenBefore(k, r, document);
      try
      {
        r.takeChild(k, false);
      } catch (Exception ex)
      {
        ex.printStackTrace();
      }
      // The span runs from sb's start to one past its opening tag's partner, plus one more unless
      // that end is both the document's last index and str's end. In it, tags owned by k are
      // detached, and other tokens and segments move to r. A missing first token or a failed
      // partner lookup ends the method.
      int abs = sb.getStart();
      if (document.charAt(abs) == null) return;
      int end;
      try
      {
        end = document.tokenIndex(((ContentBuilder) document.charAt(abs)).getPartner()) + 1;
      } catch (Exception ex)
      {
        return;
      }

      if (end == document.length() - 1 && end == str.getEnd()) ;
      else
        end++;
      for (int h = abs; h < end; h++)
      {
        Token t = document.charAt(h);
        if (t.getParent() == k)
        {
          if (t instanceof TagToken) t.setParent(null);
          else
            t.setParent(r);
        }
      }
      Segment[] x = document.segmentsBetween(abs, end - abs);
      for (int a1 = x.length - 1; a1 >= 0; a1--)
      {
        if (x[a1].getParent() == k)
        {
          x[a1].setParent(r);
        }
      }
    }
  }

  private boolean isEmptyImage(Token t)
  {
    // True only for a ContentBuilder that is both an empty tag and a block tag.
    if (t instanceof ContentBuilder)
    {
      ContentBuilder tag = (ContentBuilder) t;
      if (tag.isEmptyTag() && tag.isBlockTag()) return true;
    }
    return false;
  }

  private Selection applyResult(Selection sb)
  {
    // Joins without counting.
    return applyResultWithCount(sb, null);
  }

  public Selection applyResultWithCount(Selection sb, int[] numJoins)
  {
    // Each non-empty segment in the selection is joined with a neighbour that has the same parent
    // node, with undo recorded first. A previous segment that is the next array item is not joined
    // here.
    Segment[] mg = sb.getItems();

    for (int i = 0; i < mg.length; i++)
    {
      Segment str = mg[i];
      if (!str.isEmpty())
      {
        Segment sprev = document.previousSegment(str);
        Segment snext = document.nextSegment(str);
        Node2 pString = str.getParent();
        Node2 pPrev = null;
        Node2 pNext = null;
        if (sprev != null)
        {
          if ((i + 1) < mg.length && sprev == mg[i + 1])
          {
            pPrev = null;
          }
          else
          {
            pPrev = sprev.getParent();
          }
        }

        if (snext != null) pNext = snext.getParent();
        // Joining with the previous segment removes the token at str's end, which must be a line
        // break or the selection is returned unchanged. Joins before startOffset count in
        // removedCount, and numJoins[0] counts each join.
        if (pString == pPrev)
        {
          try
          {
            document.editor.getUndoRecorder().record(sb, true, true, false);
          } catch (Exception ex)
          {
            ex.printStackTrace();
          }

          int index = str.getEnd() - 1;
          if (document.charAt(index).getChar() != '\n') return sb;
          if (startOffset > index) removedCount++;
          Segment[] joined = document.elements.segmentsAt(index, 2);

          removeLink(index, str, sprev);
          if (numJoins != null) numJoins[0]++;
          sb = new Selection(index, 1, joined, Selection.FIRST);
        }
        // Joining with the next segment removes the line break ending snext and drops str from the
        // segment list.
        if (pNext == pString)
        {
          try
          {
            document.editor.getUndoRecorder().record(sb, true, true, false);
          } catch (Exception ex)
          {
            ex.printStackTrace();
          }

          int index = snext.getEnd() - 1;
          if (document.charAt(index).getChar() != '\n') return sb;
          if (startOffset > index) removedCount++;
          Segment[] joined = new Segment[]{snext, str};

          removeLink(index, snext, str);
          if (numJoins != null) numJoins[0]++;
          sb = new Selection(index, 1, joined, Selection.FIRST);
        }
      }
    }
    return sb;
  }

  public void removeLink(int index, Segment s1, Segment s2)
  {
    // Inside a table, s2 leaves its cell first. Then s1 and s2 are merged in the segment list, s2
    // is removed, and the token at index goes along with its element entry.
    if (document.getTableOf(index) != null)
    {
      document.getTableOf(index).getCell(index).removeParagraph(s2);
    }
    document.elements.mergeSegments(s1, s2);
    document.elements.removeSegment(s2);
    document.characters.removeAt(index);
    document.elements.removeElements(index, 1);
  }

  /**
   * Finds the node following the top-level block that precedes the index.
   */
  private Node2 findBlockStart(int i, Segment str)
  {
    // Walks back from i to the first index for a token whose node lies under the caret's start
    // node and is not body, td or th; null if none.
    int start = document.firstIndex();
    Node2 block = null;
    for (int index2 = i; index2 >= start; index2--)
    {
      Node2 parent = document.charAt(index2).getParent();
      if (document.caret.getStartNode().contains(parent) && !((Element2) parent).tagName().equals("body") && !((Element2) parent).tagName().equals("td") && !((Element2) parent).tagName().equals("th"))
      {
        block = parent;
        break;
      }
    }
    if (block == null) return null;
    // That node is climbed to the child of body, td or th, and its next sibling becomes the
    // insertion point.
    for (; !((Element2) block.getParent()).tagName().equals("body") && !((Element2) block.getParent()).tagName().equals("td") && !((Element2) block.getParent()).tagName().equals("th"); block = block.getParent())
    {
    }
    return block.getNextSibling();
  }

  Point normalizeRange(int start, int length)
  {
    // Widens a range so tag pairs at its ends stay whole; null when neither end token's node is
    // block-like.
    Token left = document.charAt(start);
    int endIndex = start + length - 1;
    // The end index is clamped to the last token.
    if (start + length - 1 >= document.length())
      endIndex = document.length() - 1;
    Token right = document.charAt(endIndex);
    Element2 leftNode = (Element2) left.getParent();
    Element2 rightNode = (Element2) right.getParent();
    boolean leftBlock = leftNode.isBlockLike();
    boolean rightBlock = rightNode.isBlockLike();
    if (!leftNode.isBlockLike() && !rightNode.isBlockLike())
    {
      return null;
    }
    // A lone empty block tag is not deleted: the toolkit beeps, and y = -1 tells editRange to
    // stop.
    if (leftBlock && length == 1 && ((TagToken) left).isEmptyTag())
    {
      Toolkit.getDefaultToolkit().beep();
      return new Point(start, -1);
    }
    // At the left end, an empty tag adds the token before it and an end tag adds two. At the right
    // end, an empty tag adds one and a start tag two. Start 10, length 3, with an end tag at 10
    // and a start tag at 12, gives (8, 7).
    if (leftBlock)
    {
      TagToken tag = (TagToken) left;
      if (tag.isEmptyTag())
      {
        start -= 1;
        length += 1;
      }
      else if (!tag.isStartTag())
      {
        start -= 2;
        length += 2;
      }
    }
    if (rightBlock)
    {
      TagToken tag = (TagToken) right;
      if (tag.isEmptyTag()) length += 1;
      else if (tag.isStartTag()) length += 2;
    }
    return new Point(start, length);
  }

  private Selection insertBreakAfterRule(int offset, int start, int length)
  {
    Node2 rule = document.charAt(start).getParent();

    // Only a token owned by an hr element is handled; anything else returns null, and the caller
    // goes on.
    if (!((Element2) rule).tagName().equals("hr"))
    {
      return null;
    }

    // A new p is placed after the rule, and a line break token for it is inserted at start + 1. A
    // one-token segment of kind 15 is created, and findInsertIndex is called for it on the rule's
    // cell.
    Element2 text = new HtmlElement("p");

    rule.getParent().insertChild(text, rule.getNextSibling());
    text.refreshStyle(document.caret.getContainer(), document.caret.getRootContainer(), document.editor);
    document.characters.insertAt(start + 1, new Token('\n', text));
    document.elements.insertElements(start + 1, 1);
    Segment str = document.elements.createSegment(start + 1, document.segmentAt(start), document, false, false);
    str.setParent(text);
    str.setKind((byte) 15);
    str.setEnd(((ParagraphManager.Range) str).getStart() + 1);
    document.previousSegment(str).setStart(((ParagraphManager.Range) str).getEnd());
    document.getTableOf(start).getCell(start).findInsertIndex(str);

    Segment[] mg = document.segmentsBetween(start + 1, 1);
    // The insertion is recorded for undo as a PAGE selection. The delete then reruns one token
    // longer, with no table given.
    Selection sb = new Selection(start + 1, 1, mg, Selection.PAGE);

    document.editor.getUndoRecorder().record(sb, true, true, false);

    return editRange(offset, length + 1, false, null);
  }

  public void release()
  {
    // Drops the document, so any later call on this resolver dereferences null.
    document = null;
  }
}
