/*
 * Builds undoable document edits and widens character ranges so those edits fall on element and
 * block boundaries. createCommand maps a kind number to one of the nested LinkedNode classes. Many
 * of these classes pass their range through a chain of the static helpers: normalizeRange to table
 * blocks, adjustForAnchor, adjustToBlockBoundary, then expandSelection with its inline-split
 * check. Each helper updates the Point in place and returns null when nothing moved. A typical
 * command snapshots the widened range into context when built; its first getEndRange snapshots
 * what the range then holds into value before replacing it with context, and getStartRange puts
 * value back. Commands that track a size change store their length minus the document size at
 * construction and add the size once in setData, so redo deletes the recorded length plus the
 * growth in between.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.actions.Undoable;
import com.dallator.eop.editor.document.attributes.Rule;
import com.dallator.eop.editor.document.diff.DiffEntry;
import com.dallator.eop.editor.document.nodes.HtmlElement;
import com.dallator.eop.editor.document.nodes.HtmlDocument;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.html.CssHandler;
import com.dallator.eop.editor.html.HtmlTokenizer;
import com.dallator.eop.editor.util.ColorParser;
import com.dallator.eop.editor.util.ImageLoader;
import com.dallator.eop.editor.util.ImageUtil;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

/**
 * Holds only static helpers, the factory and nested static command classes; no instance state
 * exists, so every command works through the editor and DocumentContext it is given.
 */
public class EditOps
{
  /**
   * Shared instance of a class whose shown members are all static, so it carries no state of its
   * own.
   */
  public static final EditOps INSTANCE = new EditOps() ;

  /**
   * Creates the edit for the given kind, or null for an unknown kind.
   */

  public static Selectable createCommand(int kind, int method, EditorSettings editor, int offset, int length,
      Object data)
  {
    // Stays null for any kind without a case, such as 0, 15 or 22, so callers must be ready for a
    // null result.
    LinkedNode tempCommand = null ;
    // Every branch hands the same five arguments to its constructor. Most constructors keep method
    // as their mode, but StyleCommand ignores it and reads only offset and data.
    switch (kind)
    {
    case 1:
      tempCommand = new FormatCommand(method, editor, offset, length, data) ;
      break ;
    case 2:
      tempCommand = new TypingCommand(method, editor, offset, length, data) ;
      break ;
    case 3:
      tempCommand = new RowCommand(method, editor, offset, length, data) ;
      break ;
    case 4:
      tempCommand = new DivCommand(method, editor, offset, length, data) ;
      break ;
    case 5:
      tempCommand = new ListCommand(method, editor, offset, length, data) ;
      break ;
    case 6:
      tempCommand = new RangeMoveCommand(method, editor, offset, length, data) ;
      break ;
    case 7:
      tempCommand = new RangeDeleteCommand(method, editor, offset, length, data) ;
      break ;
    case 8:
      tempCommand = new TableCellCommand(method, editor, offset, length, data) ;
      break ;
    case 9:
      tempCommand = new ImageCommand(method, editor, offset, length, data) ;
      break ;
    case 10:
      tempCommand = new TableEditCommand(method, editor, offset, length, data) ;
      break ;
    case 11:
      tempCommand = new RangeSelectCommand(method, editor, offset, length, data) ;
      break ;
    case 12:
      tempCommand = new LinkCommand(method, editor, offset, length, data) ;
      break ;
    case 13:
      tempCommand = new EmphasisCommand(method, editor, offset, length, data) ;
      break ;
    case 14:
      tempCommand = new DeferredInsertCommand(method, editor, offset, length, data) ;
      break ;
    case 16:
      tempCommand = new StyleCommand(method, editor, offset, length, data) ;
      break ;
    case 17:
      tempCommand = new CharRangeCommand(method, editor, offset, length, data) ;
      break ;
    case 18:
      tempCommand = new SizeAttrCommand(method, editor, offset, length, data) ;
      break ;
    case 19:
      tempCommand = new DiffElementEdit(method, editor, offset, length, data) ;
      break ;
    case 20:
      tempCommand = new ImageRefCommand(method, editor, offset, length, data) ;
      break ;
    case 21:
      tempCommand = new FrameCommand(method, editor, offset, length, data) ;
      break ;
    default:
      break ;
    }
    return tempCommand ;
  }

  /**
   * Moves the start past a newline that directly follows a table.
   * The point holds the start in X and the length in Y.
   */

  private static Point adjustForNewline(Point adjust, DocumentContext document)
  {
    // The Point holds start and length, so the end is x plus y. Each end is looked up separately
    // for an enclosing table range.
    int start = adjust.x ;
    int end = adjust.x + adjust.y ;
    TableGrid left = document.lookupRange(start) ;
    TableGrid right = document.lookupRange(end) ;
    // The start shifts only when the end lies in a table range and the start does not, both ends
    // are newlines, the table's bottom offset is exactly one past the end, and more characters
    // follow. Example: start 10 and length 5 give end 15; in a table whose bottom is 16, in a
    // document of size 20, the start becomes 11.
    if (null != right && null == left && '\n' == document.charAt(start) &&
        '\n' == document.charAt(end) && right.getBottomOffset() == 1 + end &&
        document.getSize() > 1 + end)
    {
      // Only x changes and the length stays the same, so the whole range slides forward one
      // position.
      adjust.x++ ;
    }
    return adjust ;
  }

  /**
   * Widens a range to whole spans.
   *
   * @param input the range as a Point, start in X, end in Y
   * @return the adjusted Point, or null if no change
   */

  protected static Point adjustStart(Point input, boolean sliding,
    DocumentContext document)
  {
    int start = input.x ;
    int range = input.y ;
    // Records whether the end position has kind HARD_RULER. When it does, the end is never moved
    // and only the start can widen.
    boolean at_table = NodeKind.HARD_RULER == document.getKind(range) ;
    Span start_span = document.getCellAt(start) ;
    // Nothing changes when the start already opens its span and the end is HARD_RULER.
    if (start != start_span.getStart() || !at_table)
    {
      Span end_span = document.getCellAt(range) ;
      // Widening requires the end to be the last position of its span, that is, end plus 1 equals
      // the span end. It also requires either a start inside its span or sliding set. Example:
      // start 7 in span 5..9 and end 19 in a span ending at 20 give start 5 and end 20.
      if (range + 1 == end_span.getEnd() &&
          (start != start_span.getStart() || sliding))
      {
        start = start_span.getStart() ;
        if (!at_table)
        {
          range = end_span.getEnd() ;
        }
      }
    }
    // A null result tells callers that nothing moved; otherwise the input Point itself is updated
    // and returned.
    if (input.x == start && input.y == range)
    {
      return null ;
    }
    input.x = start ;
    input.y = range ;
    return input ;
  }

  /**
   * Adjust the end of a range to not break up an anchor.
   *
   * @param input the range as a Point, start in X, end in Y
   * @return the adjusted Point, or null if no change
   */

  protected static Point adjustForAnchor(Point input,
    boolean expanding, DocumentContext document)
  {
    int end = input.y ;
    Point p = null ;
    int last = document.getSize() ;
    HtmlElement anchor = null ;
    TreeNode2 span_node ;
    // Only an end that lies strictly inside the document, does not open its span, and has a parent
    // element is considered.
    if (0 < end && end < last && end > document.getCellAt(end).getStart() &&
        null != (span_node = document.getChar(end).getParent()))
    {
      HtmlElement parent_node ;
      // Climbs from the common ancestor of the elements at end and end minus 1 until a
      // StyledElement is reached, testing every non-StyledElement on the way. Later matches
      // overwrite earlier ones, so the outermost element with an id, or an a element with a name,
      // becomes the anchor.
      for (HtmlElement node = (HtmlElement)span_node.commonAncestor(document.getChar(end - 1).getParent()) ;
           !(node instanceof StyledElement) ; node = parent_node)
      {
        parent_node = (HtmlElement)node.getParent() ;
        // Reaching a node with no parent before any StyledElement discards whatever anchor was
        // found.
        if (null == parent_node)
        {
          anchor = null ;
          break ;
        }
        AttributeSet attrs = node.getAttributes() ;
        if (null != attrs.getProperty("id") ||
            "a".equals(node.getTagName()) && null != attrs.getProperty("name"))
        {
          anchor = node ;
        }
      }
      int start ;
      // Without expanding, any anchor found is used. When expanding, the start must be above zero,
      // and the element holding the character before the start must contain the anchor.
      if (null != anchor && (!expanding || 0 < (start = input.x) &&
          document.getChar(start - 1).getParent().contains(anchor)))
      {
        // The end can only move forward, to the offset that findNextOffset gives for the anchor. A
        // result at or before the current end leaves the range alone, and null is returned.
        int next = DocumentUtils.findNextOffset(anchor, end, document) ;
        if (input.y < next)
        {
          input.y = next ;
          return input ;
        }
      }
      return p ;
    }
    return p ;
  }

  /**
   * Normalize a range to not be inconsistently contained by blocks.
   *
   * @param input the range as a Point, start in X, end in Y
   * @return the adjusted Point, or null if no change
   */

  protected static Point normalizeRange(Point input, DocumentContext document)
  {
    int start = input.x ;
    int range = input.y ;
    // Empty and reversed ranges are returned unchanged as null.
    if (start >= range)
    {
      return null ;
    }
    try
    {
      // Each list comes from collectNodes for the element holding that end. The end list is
      // skipped (null) when the end is at or past the document size. A null list means that end
      // needs no widening.
      ArrayList left_node = document.collectNodes(document.getChar(start).getParent(), null,
          new ArrayList()) ;
      ArrayList right_node = range >= document.getSize() ? null : document
        .collectNodes(document.getChar(range).getParent(), null, new ArrayList()) ;
      if (null == left_node && null == right_node)
      {
        return null ;
      }
      // Only the start has a list. The start moves to the top offset of the TableGrid that
      // findRangeForNode returns for the list's last entry. The end stays.
      if (null == right_node)
      {
        TableGrid block = document.findRangeForNode((TreeNode2)left_node.get(left_node.size() - 1)) ;
        left_node.clear() ;
        start = block.getTopOffset() ;
      }
      else if (null != left_node)
      {
        // Lists sharing their first entry mean both ends sit in the same innermost structure, so
        // nothing changes.
        if (left_node.get(0) == right_node.get(0))
        {
          return null ;
        }
        int ll = left_node.size() ;
        int rl = right_node.size() ;
        // Strips the shared tail of the two lists, walking both from the back while entries match;
        // ll and rl end as the counts of leading entries that differ. Example: lists [a,b,X,Y] and
        // [c,X,Y] leave ll 2 and rl 1.
        while (0 < ll && 0 < rl)
        {
          ll-- ;
          Object n = left_node.get(ll) ;
          rl-- ;
          if (n != right_node.get(rl))
          {
            ll++ ;
            rl++ ;
            break ;
          }
        }
        if (0 < ll)
        {
          // Keeps only the last differing entry plus the shared tail, by removing indexes ll minus
          // 2 down to 0. With ll 2, index 0 goes, so [b,X,Y] is handed to resolveTableRange.
          for (int i = ll - 2 ; i >= 0 ; i--)
          {
            left_node.remove(i) ;
          }
          TableGrid block = document.resolveTableRange(left_node, null) ;
          left_node.clear() ;
          start = block.getTopOffset() ;
        }
        if (0 < rl)
        {
          // The same trimming on the end's list; its block can only push the end outward.
          for (int i = rl - 2 ; i >= 0 ; i--)
          {
            right_node.remove(i) ;
          }
          TableGrid block = document.resolveTableRange(right_node, null) ;
          right_node.clear() ;
          // The end moves to the block's bottom only when it lies after the block's top; an end at
          // or before the top stays where it is.
          if (range > block.getTopOffset())
          {
            range = block.getBottomOffset() ;
          }
        }
      }
      else
      {
        // Only the end has a list. The end moves to the bottom of the block found for its last
        // entry, again only when it lies past the block's top.
        TableGrid block = document.findRangeForNode((TreeNode2)right_node.get(right_node.size() - 1)) ;
        right_node.clear() ;
        if (range > block.getTopOffset())
        {
          range = block.getBottomOffset() ;
        }
      }
      if (input.x == start && input.y == range)
      {
        return null ;
      }
      input.x = start ;
      input.y = range ;
      // Repeats on the widened range until a pass changes nothing. The recursive return value can
      // be ignored because every pass writes into the same Point.
      normalizeRange(input, document) ;
      return input ;
    }
    catch (Exception x)
    {
      // Any failure during the lookups is printed and reported as no change.
      x.printStackTrace() ;
      return null ;
    }
  }

  /**
   * Adjust a range to include block boundary nodes.
   *
   * @param selection the range as a Point, start in X, end in Y
   * @return the adjusted Point, or null if no change
   */

  protected static Point adjustToBlockBoundary(Point selection,
    boolean sliding, DocumentContext document)
  {
    Span start_span = document.getCellAt(selection.x) ;
    Span prev_span = null ;
    // prev_span is left null when the start span is the first one, so later steps that need the
    // previous span are skipped.
    if (document.getFirstIndex() < start_span.getStart())
    {
      prev_span = document.getCellAt(start_span.getStart() - 1) ;
    }
    boolean on_start = start_span.getStart() == selection.x ;
    // Gives up when the start opens its span and sliding is off, the start lies before the first
    // index, the end is at or past the size, or the range is empty or reversed.
    if (on_start && !sliding || document.getFirstIndex() > selection.x ||
        document.getSize() <= selection.y || selection.x >= selection.y)
    {
      return null ;
    }
    TreeNode2 start_node = start_span.getParent() ;
    int start = selection.x ;
    int range = selection.y ;
    Span end_span = document.getCellAt(range) ;
    boolean on_end = end_span.getStart() == range ;
    TreeNode2 end_node = end_span.getParent() ;
    Span next_span = null ;
    if (document.getSize() > end_span.getEnd())
    {
      next_span = document.getCellAt(end_span.getEnd()) ;
    }
    // An end that opens the span of a block StyledElement moves one past it, but only when the
    // character there is an ElementItem that is not an empty tag.
    if (on_end && (!on_start || sliding) && end_node instanceof StyledElement &&
        ((HtmlElement)end_node).isBlockElement())
    {
      CharacterNode chnd = document.getChar(range) ;
      if (chnd instanceof ElementItem && !((ElementItem)chnd).isEmptyTag())
      {
        range++ ;
      }
    }
    // If the end has not moved, the start lies inside its span, and the span after the end belongs
    // to the common ancestor of the start and end elements, the end is pulled toward that span. It
    // goes to one before the span's start when the child toward the start element is a block, or
    // to the span's start when that parent is the start element.
    if (range == selection.y && !on_start && null != next_span &&
        start_node.commonAncestor(end_node) == next_span.getParent())
    {
      TreeNode2 node ;
      if (next_span.getParent() != start_node &&
          (node = TreeNode2.childTowards(next_span.getParent(), start_node)) instanceof HtmlElement &&
          ((HtmlElement)node).isBlockElement())
      {
        range = next_span.getStart() - 1 ;
      }
      if (next_span.getParent() == start_node)
      {
        range = next_span.getStart() ;
      }
    }
    // A start on the last position of a block element's span moves the end to the last position of
    // the end span.
    if (range == selection.y && start_span.getEnd() == start + 1 &&
        start_node instanceof HtmlElement && ((HtmlElement)start_node).isBlockElement())
    {
      range = end_span.getEnd() - 1 ;
    }
    // If the span before the start belongs to the end element, the start steps back one position
    // into it.
    if (null != prev_span && prev_span.getParent() == end_node)
    {
      start = start_span.getStart() - 1 ;
    }
    // Applies only when nothing has moved yet, the end element is self-closing, and the start
    // opens its span. The start then jumps back to the beginning of the previous span when that
    // span is neither self-closing nor a block. Inside a table, that previous span must also share
    // a cell with the end.
    if (start == selection.x && range == selection.y && null != prev_span &&
        (on_start || start == range) && ((HtmlElement)end_node).isSelfClosing())
    {
      // t is the last position of the previous span and serves as the probe for the table and cell
      // lookups.
      int t = prev_span.getEnd() - 1 ;
      TableGrid table = document.lookupRange(t) ;
      boolean mod_ok = null == table ;
      if (null != table)
      {
        TableGrid.Cell cell = table.getCellAt(t) ;
        mod_ok = null != cell && cell.containsPosition(range) ;
      }
      HtmlElement prev_element = (HtmlElement)prev_span.getParent() ;
      if (mod_ok && !prev_element.isSelfClosing() && !prev_element.isBlockElement())
      {
        start = prev_span.getStart() ;
      }
    }
    if (start == selection.x && range == selection.y)
    {
      return null ;
    }
    selection.x = start ;
    selection.y = range ;
    return selection ;
  }

  /**
   * Expand a selection to include the boundary of non-inline elements.
   *
   * @param input the range as a Point, start in X, end in Y
   * @return the adjusted Point, or null if no change
   */

  public static Point expandSelection(Point input, boolean sliding,
    DocumentContext document)
  {
    // A reversed range collapses onto its start before any checks.
    if (input.x > input.y)
    {
      input.y = input.x ;
    }
    // Skips the block walk and applies only the inline-split check in these cases: an empty range
    // without sliding, a start before the first index, an end at or past the size or at or before
    // the first index, or a start at the last or next-to-last position.
    if (input.x == input.y && !sliding || document.getFirstIndex() > input.x ||
        document.getSize() <= input.y || document.getFirstIndex() >= input.y ||
        document.getSize() - 2 < input.x)
    {
      return adjustForInlineSplit(input, document) ;
    }
    int start = input.x ;
    int range = input.y ;
    TreeNode2 start_node = document.getChar(start).getParent() ;
    // Self-closing elements are skipped upward, so the walk begins at a container. The cast
    // assumes every ancestor up to there is an HtmlElement.
    while (((HtmlElement)start_node).isSelfClosing())
    {
      start_node = start_node.getParent() ;
    }
    TreeNode2 prev_node = null ;
    if (document.getFirstIndex() < start)
    {
      prev_node = document.getChar(start - 1).getParent() ;
    }
    // At the very first position, no previous character exists, so a block element under the head
    // uses its own parent as the neighbour instead.
    if (null == prev_node && start_node.isDescendant(document.getDocumentTree().getHead()) &&
        start_node instanceof HtmlElement && ((HtmlElement)start_node).isBlockElement())
    {
      prev_node = start_node.getParent() ;
    }
    // When the element before the start does not contain the start element, the start climbs to
    // their common ancestor, so the range cannot begin in the middle of a sibling pair.
    if (null != prev_node && !prev_node.contains(start_node))
    {
      start_node = prev_node.commonAncestor(start_node) ;
    }
    TreeNode2 end_node = document.getChar(range).getParent() ;
    TreeNode2 before_end = null ;
    if (document.getFirstIndex() < range)
    {
      before_end = document.getChar(range - 1).getParent() ;
    }
    while (((HtmlElement)end_node).isSelfClosing())
    {
      end_node = end_node.getParent() ;
    }
    // The same rule at the end, using the element just before the end position.
    if (null != before_end && !before_end.contains(end_node))
    {
      end_node = before_end.commonAncestor(end_node) ;
    }
    TreeNode2 common_node = start_node.commonAncestor(end_node) ;
    TreeNode2 next_node = null ;
    if (document.getSize() > range + 1)
    {
      next_node = document.getChar(range + 1).getParent() ;
    }
    if (null == next_node && end_node.isDescendant(document.getDocumentTree().getHead()) &&
        end_node instanceof HtmlElement && ((HtmlElement)end_node).isBlockElement())
    {
      next_node = end_node.getParent() ;
    }
    // The element after the end widens the common ancestor only when the end element is a block
    // StyledElement that this next element does not contain.
    if (null != next_node && !next_node.contains(end_node) && end_node instanceof StyledElement &&
        ((HtmlElement)end_node).isBlockElement())
    {
      common_node = next_node.commonAncestor(common_node) ;
    }
    // With sliding, the common node rises to the nearest StyledElement, and one level more if that
    // is a block, so whole blocks are taken.
    if (sliding)
    {
      while (!(common_node instanceof StyledElement))
      {
        common_node = common_node.getParent() ;
      }
      if (((StyledElement)common_node).isBlockElement())
      {
        common_node = common_node.getParent() ;
      }
    }
    // A range touching the first index or the last positions treats the common node as the edge
    // node, which makes that side's walk do nothing.
    if (document.getFirstIndex() >= start)
    {
      start_node = common_node ;
    }
    if (document.getSize() - 2 < range)
    {
      end_node = common_node ;
    }
    if (common_node != start_node || common_node != end_node)
    {
      Stack stack = new Stack() ;
      TreeNode2 node = null ;
      // Walk outward from the start (-1) and from the end (+1)
      for (int direction = -1 ; direction < 2 ; direction += 2)
      {
        if (-1 == direction)
        {
          node = start_node ;
        }
        else if (1 == direction)
        {
          node = end_node ;
        }
        // The stack holds the chain from the edge node up to, but not including, the common node;
        // popping therefore yields the outermost node first.
        stack.removeAllElements() ;
        for ( ; common_node != node ; node = node.getParent())
        {
          stack.push(node) ;
        }
        node = null ;
        // Picks the outermost block element on the chain. Failing that, it takes the last node
        // popped (the edge node) when it is a StyledElement that passes isDescendant against the
        // start span's parent and has a block parent. If neither holds, node ends null and that
        // side is left alone.
        while (!stack.isEmpty())
        {
          node = (TreeNode2)stack.pop() ;
          if (((HtmlElement)node).isBlockElement() ||
              stack.isEmpty() && node instanceof StyledElement &&
              node.isDescendant(document.getCellAt(start).getParent()) &&
              ((HtmlElement)node.getParent()).isBlockElement())
          {
            break ;
          }
          node = null ;
        }
        if (null != node)
        {
          // Scan limits: going back, down to the first index; going forward, up to size minus 1.
          // The guards pull a limit onto i when i is already past it, so the scan cannot run away.
          int i = start ;
          int limit = document.getFirstIndex() ;
          if (-1 == direction)
          {
            if (limit > i)
            {
              limit = i ;
            }
          }
          else if (1 == direction)
          {
            i = range ;
            limit = document.getSize() - 1 ;
            if (limit < i)
            {
              limit = i ;
            }
          }
          TreeNode2 font_node = node ;
          // Steps one position at a time while each character's parent is font_node, or an element
          // containing the chosen node, which then becomes font_node. The first character outside
          // sets font_node to null and ends the scan.
          while (null != font_node && limit != i)
          {
            i += direction ;
            CharacterNode chnd = document.getChar(i) ;
            if (chnd.getParent() == font_node)
            {
              continue ;
            }
            if (chnd.getParent().contains(node))
            {
              font_node = chnd.getParent() ;
              continue ;
            }
            font_node = null ;
          }
          // When the scan stopped on a foreign character, i sits one past the boundary. It steps
          // back always when going backward, and going forward only for a block StyledElement when
          // the character before i is not an ElementItem. Example: going back from 12 with 10 to
          // 12 inside the node and 9 outside, i stops at 9 and returns to 10.
          if (null == font_node && (-1 == direction ||
              1 == direction && node instanceof StyledElement &&
              ((StyledElement)node).isBlockElement() &&
              !(document.getChar(i - direction) instanceof ElementItem)))
          {
            i -= direction ;
          }
          if (-1 == direction)
          {
            start = i ;
          }
          else if (1 == direction)
          {
            range = i ;
          }
        }
      }
    }
    // When the end grew and the position before it lies in a table cell that holds the start but
    // not the new end, the end backs off one position so the range stays inside that cell.
    if (start < range && input.y < range)
    {
      TableGrid grid = document.lookupRange(range - 1) ;
      if (null != grid)
      {
        TableGrid.Cell cell = grid.getCellAt(range - 1) ;
        if (cell.containsPosition(start) && !cell.containsPosition(range))
        {
          range-- ;
        }
      }
    }
    // Clamps the end to the last valid position.
    if (document.getSize() <= range)
    {
      range = document.getSize() - 1 ;
    }
    // The inline-split check gets the final say; when it changes anything, its result replaces the
    // walk's result in the input.
    Point s = adjustForInlineSplit(new Point(start, range), document) ;
    if (null != s)
    {
      input.x = s.x ;
      input.y = s.y ;
      return input ;
    }
    if (start == input.x && range == input.y)
    {
      return null ;
    }
    input.x = start ;
    input.y = range ;
    return input ;
  }

  /**
   * Widens a range by one position at either end where it would split an
   * inline format node off a block boundary.
   *
   * @param input the range as a Point, start in X, end in Y
   * @return the adjusted Point, or null if no change
   */

  private static Point adjustForInlineSplit(Point input,
    DocumentContext document)
  {
    // Works only on a non-empty range that lies wholly inside the document; anything else returns
    // null.
    if (input.x < input.y && document.getFirstIndex() <= input.x &&
        document.getSize() > input.y)
    {
      Span start_span = document.getCellAt(input.x) ;
      // Flags for whether the start is the first or the last position of its span; the end gets
      // the same pair below.
      boolean just_at_front = start_span.getStart() == input.x ;
      boolean just_at_back = start_span.getEnd() == input.x + 1 ;
      TreeNode2 start_node = start_span.getParent() ;
      TreeNode2 aligned_node = start_node ;
      // A start that opens its span is compared against the previous span's element, which is null
      // at the very first span. Any other start is compared against its own element.
      if (just_at_front)
      {
        aligned_node = null ;
        Span before_span = document.getPreviousCell(start_span) ;
        if (null != before_span)
        {
          aligned_node = before_span.getParent() ;
        }
      }
      Span end_span = document.getCellAt(input.y) ;
      boolean just_at_front_2 = end_span.getStart() == input.y ;
      boolean just_at_back_2 = end_span.getEnd() == input.y + 1 ;
      TreeNode2 end_node = end_span.getParent() ;
      TreeNode2 aligned_node_2 = end_node ;
      if (just_at_front_2)
      {
        aligned_node_2 = null ;
        Span before_span = document.getPreviousCell(end_span) ;
        if (null != before_span)
        {
          aligned_node_2 = before_span.getParent() ;
        }
      }
      boolean start_is_inline = false ;
      // The start widens back one position when it opens its span past the first index and one of
      // two things holds. Either the previous span's element is the end element, or the start
      // element (or the end-aligned one) is a block StyledElement whose parent is that previous
      // element.
      if (just_at_front && document.getFirstIndex() < input.x)
      {
        if (aligned_node == end_node)
        {
          start_is_inline = true ;
        }
        else if (start_node.getParent() == aligned_node && start_node instanceof StyledElement &&
            ((StyledElement)start_node).isBlockElement())
        {
          start_is_inline = true ;
        }
        else if (aligned_node_2.getParent() == aligned_node && aligned_node_2 instanceof StyledElement &&
            ((StyledElement)aligned_node_2).isBlockElement())
        {
          start_is_inline = true ;
        }
      }
      // shift_both makes the range slide instead of grow. It holds when the start widens, the end
      // opens its span, and the end element differs from the element just before the start.
      boolean shift_both = start_is_inline && just_at_front_2 &&
        end_node != document.getCellAt(input.x - 1).getParent() ;
      boolean end_is_inline = false ;
      // The end widens forward one position when it is the last position of its span, more
      // characters follow, and the start is not on its span's last position. In addition, the end
      // element or the start element must be a block StyledElement whose parent owns the span
      // after the end.
      if (just_at_back_2 && document.getSize() > input.y + 1)
      {
        if (end_node.getParent() == document.getCellAt(input.y + 1).getParent() &&
            end_node instanceof StyledElement && ((StyledElement)end_node).isBlockElement() &&
            !just_at_back)
        {
          end_is_inline = true ;
        }
        else if (start_node.getParent() == document.getCellAt(input.y + 1).getParent() &&
            start_node instanceof StyledElement && ((StyledElement)start_node).isBlockElement() &&
            !just_at_back)
        {
          end_is_inline = true ;
        }
      }
      if (!shift_both)
      {
        shift_both = end_is_inline && just_at_back &&
          start_node != document.getCellAt(input.y + 1).getParent() ;
      }
      // Works on a copy so the input is untouched when neither side widens. Example: a widening
      // start with shift_both turns 10..20 into 9..19; a widening end with shift_both turns it
      // into 11..21.
      Point p = new Point(input) ;
      if (start_is_inline)
      {
        p.x-- ;
        if (shift_both && !end_is_inline)
        {
          p.y-- ;
        }
      }
      if (end_is_inline)
      {
        p.y++ ;
        if (shift_both && !start_is_inline)
        {
          p.x++ ;
        }
      }
      if (!start_is_inline && !end_is_inline)
      {
        return null ;
      }
      input.x = p.x ;
      input.y = p.y ;
      return input ;
    }
    return null ;
  }

  /**
   * Find the range that isolates adjacent inline format nodes.
   *
   * @param offset start index
   * @param end end index
   * @return the adjusted range, or null if no change
   */

  public static Point findSplitPoint(int offset, int end,
    DocumentContext document)
  {
    // The non-sliding form of the split search; RowCommand calls the inner form directly with
    // sliding on.
    return findSplitPointInner(offset, end, false, document) ;
  }

  private static Point findSplitPointInner(int offset, int end,
    boolean sliding, DocumentContext document)
  {
    // Needs a non-empty range whose end lies inside the document.
    if (offset < end && document.getSize() > end)
    {
      CharacterNode prev_chnd = null ;
      TreeNode2 prev_node = null ;
      if (document.getFirstIndex() < offset)
      {
        prev_chnd = document.getChar(offset - 1) ;
        // Each such loop climbs from a character's parent to the nearest StyledElement; the loop
        // header does all the work. The five probes are: before the start, at the start, at the
        // end, before the end, and after the end.
        for (prev_node = prev_chnd.getParent() ; !(prev_node instanceof StyledElement) ;
             prev_node = prev_node.getParent())
        {
        }
      }
      CharacterNode start_chnd = document.getChar(offset) ;
      TreeNode2 start_node ;
      for (start_node = start_chnd.getParent() ; !(start_node instanceof StyledElement) ;
           start_node = start_node.getParent())
      {
      }
      CharacterNode end_chnd = document.getChar(end) ;
      TreeNode2 end_node ;
      for (end_node = end_chnd.getParent() ; !(end_node instanceof StyledElement) ;
           end_node = end_node.getParent())
      {
      }
      CharacterNode prev_chnd_2 = null ;
      TreeNode2 prev_node_2 = null ;
      if (document.getFirstIndex() < end)
      {
        prev_chnd_2 = document.getChar(end - 1) ;
        for (prev_node_2 = prev_chnd_2.getParent() ; !(prev_node_2 instanceof StyledElement) ;
             prev_node_2 = prev_node_2.getParent())
        {
        }
      }
      TreeNode2 first_node_after = null ;
      if (document.getSize() - 1 > end)
      {
        for (first_node_after = document.getChar(end + 1).getParent() ;
             !(first_node_after instanceof StyledElement) ;
             first_node_after = first_node_after.getParent())
        {
        }
      }
      // The common parent takes in the neighbours before the start and after the end when they
      // exist.
      TreeNode2 common_parent = start_node.commonAncestor(end_node) ;
      if (null != prev_node)
      {
        common_parent = prev_node.commonAncestor(common_parent) ;
      }
      if (null != first_node_after)
      {
        common_parent = first_node_after.commonAncestor(common_parent) ;
      }
      // With no common ancestor, a marker is printed and no split is proposed.
      if (null == common_parent)
      {
        System.out.println("ro-10026") ;
        return null ;
      }
      // No split is needed when the common parent is a block, or when the start and end both sit
      // directly in it.
      if (common_parent instanceof StyledElement && ((StyledElement)common_parent).isBlockElement() ||
          start_node == common_parent && end_node == common_parent)
      {
        return null ;
      }
      // Both edges widen by one, for example 10..20 becomes 9..21. This needs the start and end
      // elements to be distinct children of the common parent, a newline before the start and at
      // the end, neighbours before and after belonging directly to the common parent, and a block
      // end element.
      if (null != prev_chnd && prev_chnd.getChar() == '\n' && start_node != common_parent &&
          start_node.getParent() == common_parent && null != first_node_after &&
          end_chnd.getChar() == '\n' && end_node != common_parent &&
          end_node.getParent() == common_parent && prev_node == common_parent &&
          first_node_after == common_parent && ((HtmlElement)end_node).isBlockElement())
      {
        return new Point(offset - 1, end + 1) ;
      }
      // Only the end widens, giving 10..21 for 10..20, when a newline at the end closes a child of
      // the common parent and the next element is the common parent. The start must sit in the
      // common parent itself, or in a block element that does not start with a newline.
      if (null != first_node_after && end_chnd.getChar() == '\n' &&
          end_node != common_parent && end_node.getParent() == common_parent &&
          first_node_after == common_parent &&
          (start_node == common_parent || start_chnd.getChar() != '\n' &&
          ((HtmlElement)start_node).isBlockElement()))
      {
        return new Point(offset, 1 + end) ;
      }
      // Only the start widens, giving 9..20, when a newline before the start opens a child of the
      // common parent. The end must sit in the common parent, or be a newline in a block.
      if (null != prev_chnd && prev_chnd.getChar() == '\n' && start_node != common_parent &&
          start_node.getParent() == common_parent && prev_node == common_parent &&
          (end_node == common_parent || end_chnd.getChar() == '\n' &&
          ((HtmlElement)end_node).isBlockElement()))
      {
        return new Point(offset - 1, end) ;
      }
      // With sliding, a range framed by newlines before the start and before the end slides back
      // one position, giving 9..19.
      if (null != prev_chnd && prev_chnd.getChar() == '\n' && start_node != common_parent &&
          start_node.getParent() == common_parent && prev_node == common_parent &&
          end_node != common_parent && prev_chnd_2.getChar() == '\n' && sliding)
      {
        return new Point(offset - 1, end - 1) ;
      }
      // The end pulls back one, giving 10..19, when the element before the end is a block child of
      // the common parent that ends in a newline, and the start sits in the common parent.
      if (null != first_node_after && prev_chnd_2.getChar() == '\n' &&
          prev_node_2 != common_parent && prev_node_2.getParent() == common_parent &&
          ((HtmlElement)prev_node_2).isBlockElement() && start_node == common_parent &&
          end_node != common_parent)
      {
        return new Point(offset, end - 1) ;
      }
      return null ;
    }
    return null ;
  }

  /**
   * Swaps the given number of line markers with those in front of them.
   */

  private static ItemGroup swapLineRows(int offset, int count,
    DocumentContext document)
  {
    // The context must be a DocumentEditor, because the character and block lists are edited
    // directly below.
    DocumentEditor builder = (DocumentEditor)document ;
    try
    {
      // prepareSwap rearranges the tree nodes first. A false result aborts with null, while an
      // exception is only printed and the swap continues.
      if (!prepareSwap(offset, count, builder))
      {
        return null ;
      }
    }
    catch (Exception x)
    {
      x.printStackTrace() ;
    }
    // Each pass handles the markers at offset and offset minus 1. Their twins are unlinked from
    // them and linked to each other, both markers leave the character and block lists, and offset
    // steps back one. Example: count 2 at offset 10 removes 10 and 9, then 9 and 8, ending at
    // offset 8.
    for (int i = 0 ; i < count ; i++)
    {
      CharacterNode chnd1 = document.getChar(offset) ;
      CharacterNode chnd2 = document.getChar(offset - 1) ;
      if (chnd1 instanceof ElementItem)
      {
        ElementItem twin1 = ((ElementItem)chnd1).getParentItem() ;
        ElementItem twin2 = ((ElementItem)chnd2).getParentItem() ;
        ((ElementItem)chnd2).setValue((Object)null) ;
        ((ElementItem)chnd1).setValue((Object)null) ;
        twin2.setValue(twin1) ;
        twin1.setValue(twin2) ;
      }
      else
      {
        ElementNode twin1 = ((ElementNode)chnd1).getMatch() ;
        ElementNode twin2 = ((ElementNode)chnd2).getMatch() ;
        ((ElementNode)chnd2).setValue((Object)null) ;
        ((ElementNode)chnd1).setValue((Object)null) ;
        twin2.setValue(twin1) ;
        twin1.setValue(twin2) ;
      }
      builder.characters.removeAt(offset) ;
      builder.characters.removeAt(offset - 1) ;
      builder.blocks.deleteText(offset, 1) ;
      builder.blocks.deleteText(offset - 1, 1) ;
      offset-- ;
    }
    // The result covers the span at the final offset, with length twice the count, which equals
    // the number of markers removed.
    Span[] nodes = document.getCellRange(offset, 1) ;
    return new ItemGroup(offset, 2 * count, nodes, ItemGroup.FINAL) ;
  }

  private static boolean prepareSwap(int offset, int count,
    DocumentEditor builder)
  {
    // Pairs each of the count markers from offset onward with its mirror before offset: marker
    // offset plus i pairs with offset minus i minus 1. Both elements are recorded before anything
    // moves.
    Vector targetV = new Vector() ;
    Vector exteriorV = new Vector() ;
    for (int i = 0 ; i < count ; i++)
    {
      TreeNode2 target = builder.getChar(offset + i).getParent() ;
      TreeNode2 exterior = builder.getChar(offset - (i + 1)).getParent() ;
      targetV.addElement(target) ;
      exteriorV.addElement(exterior) ;
    }
    if (targetV.size() != exteriorV.size())
    {
      return false ;
    }
    int last_position = -1 ;
    // Goes from the last marker back. dest_position is the index of the marker's twin, found
    // through the parent item or the match.
    for (int i = count - 1 ; i >= 0 ; i--)
    {
      CharacterNode br = builder.getChar(offset + i) ;
      int dest_position ;
      if (br instanceof ElementItem)
      {
        dest_position = builder.indexOfElement(((ElementItem)br).getParentItem()) ;
      }
      else
      {
        dest_position = builder.indexOfElement(((ElementNode)br).getMatch()) ;
      }
      TreeNode2 target = (TreeNode2)targetV.elementAt(i) ;
      TreeNode2 exterior = (TreeNode2)exteriorV.elementAt(i) ;
      // After moveNodesAppend from target to exterior, characters after the last handled position
      // up to the twin that still name target as parent are moved to exterior. The emptied target
      // is then removed.
      DocumentUtils.moveNodesAppend(target, exterior, builder) ;
      if (last_position == -1)
      {
        last_position = offset + i ;
      }
      for (int j = last_position + 1 ; j <= dest_position ; j++)
      {
        if (builder.getChar(j).getParent() == target)
        {
          builder.getChar(j).setParent(exterior) ;
        }
      }
      target.getParent().removeNode(target, true) ;
      last_position = dest_position ;
    }
    return true ;
  }

  /**
   * Replaces a range with loaded content.
   */

  public static class FrameCommand extends LinkedNode
  {
    /**
     * rangeStart and endOffset are the start and length given at construction. They are set only
     * for a non-zero mode and stay 0 otherwise.
     */
    int rangeStart ;
    int endOffset ;
    /**
     * Holds the length minus the document size at construction until setData adds the size at its
     * call, giving the length plus the growth. Example: length 4 with size 100 then 103 gives 7.
     */
    int pendingOffset = 0 ;
    boolean flushed = false ;

    FrameCommand(int method, EditorSettings editor, int offset, int length,
        Object data)
    {
      super(editor) ;
      this.mode = method ;
      this.offset = offset ;
      this.length = length ;
      payload = data ;
      owner = editor.getContext() ;
      // Mode 0 takes no snapshot, so redo only reloads whatever context holds and undo falls back
      // to deleting length characters at offset.
      if (0 != this.mode)
      {
        rangeStart = this.offset ;
        endOffset = this.length ;
        // Snapshot of the range as it is when the command is built; redo loads it back at
        // rangeStart.
        context = owner.getSelectionInfo(new Point(offset, length)) ;
        pendingOffset = endOffset - owner.getSize() ;
      }
    }

    @Override
    public void setData(Object input)
    {
      // The flag limits the size adjustment to the first call, so repeated setData calls cannot
      // add the size twice.
      if (0 != mode && !flushed)
      {
        pendingOffset += owner.getSize() ;
        flushed = true ;
      }
    }

    public ItemGroup getEndRange()
    {
      ItemGroup sa = null ;
      try
      {
        // Before reloading, the range at its grown length is snapshotted once into value and then
        // deleted.
        if (0 != mode && 0 < pendingOffset)
        {
          if (null == value)
          {
            value = owner.getSelectionInfo(new Point(rangeStart, pendingOffset)) ;
          }
          sa = owner.deleteRange(rangeStart, pendingOffset, true) ;
          editor.getEditorView().setDocumentFull(sa, true, true, false) ;
        }
        // Reloads the constructor's snapshot. When the load yields several spans, the view is
        // refreshed and the result is narrowed to the last span alone.
        sa = owner.loadFromParent(rangeStart, (ActionInfo)context) ;
        Span[] spa = sa.getNodes() ;
        if (spa.length > 1)
        {
          editor.getEditorView().setDocumentFull(sa, true, true, false) ;
          Span s = spa[spa.length - 1] ;
          sa = new ItemGroup(s.getStart(), s.getDepth(), new Span[] { s }, ItemGroup.INTERMEDIATE) ;
        }
        // The element around the character at offset is refreshed after either path.
        editor.getEditor().setElementName((HtmlElement)owner.getChar(offset).getParent(), (String)null) ;
      }
      catch (Exception x)
      {
        x.printStackTrace() ;
      }
      return sa ;
    }

    public ItemGroup getStartRange()
    {
      ItemGroup sa = null ;
      try
      {
        // Undo deletes the range at its original length, because after redo the range again holds
        // the constructor's snapshot. It then loads the snapshot taken on the first redo. Without
        // that snapshot, undo only deletes length characters at offset.
        if (0 != pendingOffset && null != value)
        {
          sa = owner.deleteRange(rangeStart, endOffset, true) ;
          editor.getEditorView().setDocumentFull(sa, true, true, false) ;
          sa = owner.loadFromParent(rangeStart, (ActionInfo)value) ;
          Span[] spa = sa.getNodes() ;
          if (spa.length > 1)
          {
            editor.getEditorView().setDocumentFull(sa, true, true, false) ;
            Span s = spa[spa.length - 1] ;
            sa = new ItemGroup(s.getStart(), s.getDepth(), new Span[] { s }, ItemGroup.INTERMEDIATE) ;
          }
        }
        else
        {
          // Without a first-redo snapshot, undo only removes length characters at offset.
          sa = owner.deleteRange(offset, length, true) ;
        }
        editor.getEditor().setElementName((HtmlElement)owner.getChar(offset).getParent(), (String)null) ;
      }
      catch (Exception x)
      {
      }
      return sa ;
    }
  }

  /**
   * Delegates redo and undo to a wrapped Undoable.
   */

  public static class ImageRefCommand extends LinkedNode
  {
    public static final int NEW_LINE_TYPE = 1 ;
    Undoable imageRef ;

    ImageRefCommand(int method, EditorSettings editor, int offset, int length,
        Object data)
    {
      super(editor) ;
      this.mode = method ;
      this.offset = offset ;
      this.length = length ;
      // data must be an Undoable, or the cast fails while the command is being built.
      imageRef = (Undoable)data ;
    }

    public ItemGroup getEndRange()
    {
      return imageRef.redo() ;
    }

    public ItemGroup getStartRange()
    {
      return imageRef.undo() ;
    }
  }

  /**
   * Changes the width and height attributes of an object.
   */

  public static class SizeAttrCommand extends LinkedNode
  {
    public static final int MODE_SIZE = 1 ;

    SizeAttrCommand(int method, EditorSettings editor, int offset, int length,
        Object data)
    {
      super(editor) ;
      this.mode = method ;
      this.offset = offset ;
      this.length = length ;
      this.payload = data ;
      owner = editor.getContext() ;
    }

    public ItemGroup getEndRange()
    {
      ItemGroup sa = null ;
      // The node at offset must be an ObjectElement.
      ObjectElement object_el = (ObjectElement)owner.getChar(offset) ;
      switch (mode)
      {
      case MODE_SIZE:
        // On the first redo, the current width and height are stored in value so undo can restore
        // them. A missing attribute is stored as an empty string, because applySize treats an
        // empty string as removal.
        if (value == null)
        {
          List resolvedSizes = new ArrayList() ;
          String width_string = object_el.getAttribute("width") ;
          String height_string = object_el.getAttribute("height") ;
          if (width_string == null)
          {
            resolvedSizes.add("") ;
          }
          else
          {
            resolvedSizes.add(width_string) ;
          }
          if (height_string == null)
          {
            resolvedSizes.add("") ;
          }
          else
          {
            resolvedSizes.add(height_string) ;
          }
          value = resolvedSizes ;
        }
        // payload must be a List holding the width string and then the height string.
        sa = applySize(object_el, (List)payload) ;
        break ;
      default:
        break ;
      }
      return sa ;
    }

    public ItemGroup getStartRange()
    {
      ItemGroup sa = null ;
      switch (mode)
      {
      case MODE_SIZE:
        // Undo looks the element up again at offset and applies the sizes saved on the first redo.
        sa = applySize((ObjectElement)owner.getChar(offset), (List)value) ;
        break ;
      default:
        break ;
      }
      return sa ;
    }

    private ItemGroup applySize(ObjectElement object_el,
        List resolvedSizes)
    {
      // The item's bounds are read before any attribute changes and set as the result's tag, so
      // the area it covered before the resize travels with the result.
      Rectangle box = editor.getView().getItemBounds(offset) ;
      String width_string = (String)resolvedSizes.get(0) ;
      // An empty string removes the attribute by setting it to null; any other string is written
      // as given.
      if (width_string.equals(""))
      {
        object_el.setAttribute("width", null) ;
      }
      else
      {
        object_el.setAttribute("width", width_string) ;
      }
      String height_string = (String)resolvedSizes.get(1) ;
      if (height_string.equals(""))
      {
        object_el.setAttribute("height", null) ;
      }
      else
      {
        object_el.setAttribute("height", height_string) ;
      }
      Span[] spa = owner.getCellRange(offset, 1) ;
      ItemGroup sa = new ItemGroup(offset, 1, spa, ItemGroup.BASE) ;
      sa.setTag(box) ;
      return sa ;
    }
  }

  /**
   * Replaces the characters of a range, keeping the old ones for undo.
   */

  public static class CharRangeCommand extends LinkedNode
  {
    public CharRangeCommand(int method, EditorSettings editor, int offset,
        int length, Object data)
    {
      super(editor) ;
      this.mode = method ;
      payload = data ;
      owner = editor.getContext() ;
      this.offset = offset ;
      this.length = length ;
      // Copies length characters starting at offset, as they are now. Redo writes these
      // back.
      char[] oldcs = new char[this.length] ;
      for (int ca = 0, b = this.offset ; ca < this.length ; ++ca, ++b)
      {
        oldcs[ca] = owner.charAt(b) ;
      }
      context = oldcs ;
    }

    public ItemGroup getEndRange()
    {
      ItemGroup sa = null ;
      try
      {
        // On the first redo, the characters then in place are kept in value for undo before the
        // constructor's copy overwrites them.
        if (value == null)
        {
          char[] newcs = new char[length] ;
          for (int i = 0, j = offset ; i < length ; ++i, ++j)
          {
            newcs[i] = owner.charAt(j) ;
          }
          value = newcs ;
        }
        for (int i = 0, j = offset ; i < length ; ++i, ++j)
        {
          owner.getChar(j).setChar(((char[])context)[i]) ;
        }
        // Returns the whole range as an INTERMEDIATE group; any failure is swallowed and yields
        // null.
        sa = new ItemGroup(offset, length, owner.getCellRange(offset, length), ItemGroup.INTERMEDIATE) ;
      }
      catch (Exception x)
      {
      }
      return sa ;
    }

    public ItemGroup getStartRange()
    {
      ItemGroup sa = null ;
      try
      {
        // Undo writes back the characters saved on the first redo. If redo never ran, value is
        // null and the failure is swallowed.
        for (int i = 0, j = offset ; i < length ; ++i, ++j)
        {
          owner.getChar(j).setChar(((char[])value)[i]) ;
        }
        sa = new ItemGroup(offset, length, owner.getCellRange(offset, length), ItemGroup.INTERMEDIATE) ;
      }
      catch (Exception x)
      {
      }
      return sa ;
    }
  }

  /**
   * Applies tracked changes (diff entries) to an element.
   */

  public static class DiffElementEdit extends LinkedNode
  {
    /**
     * Only the low four bits of mode select the kind. KIND_SIZE lies outside the mask, so
     * it can be added as a flag without changing the kind. Example: KIND_SIZE | KIND_EDIT is 18,
     * and 18 & 15 gives 2.
     */
    private static final int MASK = 15 ;
    public static final int KIND_STYLE = 1 ;
    public static final int KIND_EDIT = 2 ;
    public static final int KIND_ADD = 3 ;
    public static final int KIND_REMOVE = 4 ;
    public static final int KIND_FORMAT = 5 ;
    public static final int KIND_SIZE = 16 ;

    /**
     * Tag of the target element. Before every redo and undo it is compared with the element found
     * at the path, so a changed tree is left alone.
     */
    private String tagName ;
    /**
     * Child index path from the scope root (head or body) to the target, resolved again on every
     * run through nodeAtPath.
     */
    private int[] pathIndexes ;
    /**
     * Set when infoValues.contains(head) is false; the path is then measured from the body, and
     * both redo and undo use the same root.
     */
    private boolean inRootScope ;
    private boolean wasCreated ;
    /**
     * For KIND_ADD and KIND_REMOVE, picks the map: 0 class, 1 name, 2 style, 3 the table's
     * cell-text map.
     */
    private int modeIndex ;
    private int changeType ;
    private Comparable idKey ;
    private String styleSnapshot ;
    private String undoStyleSnapshot ;

    DiffElementEdit(int method, EditorSettings editor,
       int offset, int length, Object data)
    {
      super(editor) ;
      mode = method ;
      this.offset = offset ;
      this.length = length ;
      owner = editor.getContext() ;
      DiffEntry diffEntry = null ;
      // data may be a DiffEntry, whose target is used, or the target itself. A TableGrid target is
      // replaced by its table node for the path and tag.
      Object target = data instanceof DiffEntry
        ? (diffEntry = (DiffEntry)data).getTarget() : data ;
      HtmlElement infoValues = target instanceof TableGrid
        ? ((TableGrid)target).getTableNode() : (HtmlElement)target ;
      TreeNode2 scope = editor.getContext().getDocumentTree().getHead() ;
      if (inRootScope = !infoValues.contains(scope))
      {
        scope = editor.getContext().getDocumentTree().getBody() ;
      }
      pathIndexes = infoValues.pathTo(scope, (List)null) ;
      tagName = infoValues.getTagName() ;
      // The kind decides what is recorded. KIND_EDIT keeps a clone and a snapshot, KIND_ADD and
      // KIND_REMOVE keep one map value, and every other kind keeps a copy of all attributes.
      switch (mode & MASK)
      {
      case KIND_EDIT:
        payload = infoValues.clone() ;
        // KIND_EDIT needs a DiffEntry, since its sort key is read here.
        idKey = diffEntry.getSortKey() ;
        context = infoValues.createSnapshot(false, false) ;
        break ;
      case KIND_ADD:
      case KIND_REMOVE:
        {
          Map attributes = null ;
          // The field length is cleared, while the parameter length, still unchanged, is what
          // selects the map and is kept in modeIndex.
          this.length = 0 ;
          changeType = diffEntry.getType() ;
          Comparable sortKey = diffEntry.getSortKey() ;
          Comparable ao_key = null ;
          payload = sortKey ;
          modeIndex = length ;
          switch (length)
          {
          case 0:
            attributes = infoValues.getClassMap(false) ;
            break ;
          case 1:
            attributes = infoValues.getNameMap(false) ;
            break ;
          case 2:
            attributes = infoValues.getStyleMap(false) ;
            break ;
          case 3:
            // Map 3 needs a TableGrid target and a key from lookupComparable; without such a key
            // the map is dropped and nothing is recorded.
            attributes = ((TableGrid)target).getCellTextMap() ;
            if (null != attributes && null == (ao_key = ((TableGrid)target).lookupComparable(sortKey)))
            {
              attributes = null ;
            }
            break ;
          default:
            break ;
          }
          // context keeps the old value stored under the key: the TableGrid key when there is one,
          // otherwise the key that lookupById gives for the sort key.
          if (null != attributes && (null != ao_key ||
              null != (ao_key = infoValues.lookupById((Object)sortKey))))
          {
            context = (String)attributes.get(ao_key) ;
          }
          break ;
        }
      default:
        if (null != diffEntry)
        {
          idKey = diffEntry.getSortKey() ;
          changeType = diffEntry.getType() ;
          // The style sheet text at construction, which redo re-applies for style elements.
          styleSnapshot = editor.getStylesheet().toString() ;
        }
        context = new Hashtable(infoValues.getAttributes().getMap()) ;
        break ;
      }
    }

    public ItemGroup getEndRange()
    {
      ItemGroup sa = null ;
      // Chooses the same root as the constructor, so the stored path resolves to the same element.
      TreeNode2 to_node = inRootScope
        ? editor.getContext().getDocumentTree().getBody()
        : editor.getContext().getDocumentTree().getHead() ;
      switch (mode & MASK)
      {
      case KIND_EDIT:
        try
        {
          int modifier = 5 ;
          // A fresh clone is inserted each time, so the stored element never enters the tree
          // itself and a later redo can clone it again.
          HtmlElement newElement = (HtmlElement)to_node.replaceAtPath(pathIndexes,
            (TreeNode2)((TreeNode2)payload).clone()) ;
          if (newElement.getTagName().equalsIgnoreCase("style"))
          {
            String assembly = context.toString() ;
            try
            {
              // If stripping the marker fails, the text is used as it is.
              assembly = DiffEntry.ElementDiff.stripUnchangedMarker(assembly) ;
            }
            catch (Exception x)
            {
            }
            // Style rules are applied only for a style element marked as inserted by
            // rodiff:insert.
            if (newElement.getAttributes().getProperty("rodiff:insert") != null)
            {
              editor.getEditor().applyStyleFragment(assembly) ;
            }
            modifier = 4 ;
          }
          // The change key is rodiff:group when set, else rodiff:index, parsed as a Long.
          String index = newElement.getAttributes().getProperty("rodiff:group") ;
          if (null == index)
          {
            index = newElement.getAttributes().getProperty("rodiff:index") ;
          }
          Long key = new Long(index) ;
          newElement.setText(key, context.toString()) ;
          editor.getContext().getDiffTracker().addChangeAt(key, newElement, modifier, 1, editor.getLangBase()) ;
          break ;
        }
        catch (CloneNotSupportedException x)
        {
          break ;
        }
      case KIND_ADD:
      case KIND_REMOVE:
        try
        {
          // A null path means the scope root itself is the target.
          HtmlElement infoValues = (HtmlElement)(null == pathIndexes ? to_node : to_node.nodeAtPath(pathIndexes)) ;
          if (tagName.equals(infoValues.getTagName()))
          {
            Map attributes = null ;
            Comparable ao_key = null ;
            Long key = (Long)payload ;
            Object holder = infoValues ;
            switch (modeIndex)
            {
            case 0:
              attributes = infoValues.getClassMap(true) ;
              break ;
            case 1:
              attributes = infoValues.getNameMap(true) ;
              break ;
            case 2:
              attributes = infoValues.getStyleMap(true) ;
              break ;
            case 3:
              holder = editor.getContext().resolveRangeOwner(infoValues, null, null, null) ;
              attributes = ((TableGrid)holder).getCellTextMap() ;
              if (null != attributes && null == (ao_key = ((TableGrid)holder).lookupComparable(key)))
              {
                attributes = null ;
              }
              break ;
            default:
              break ;
            }
            if (null != attributes && (null != ao_key ||
                null != (ao_key = infoValues.lookupById((Object)key))))
            {
              // Writes the recorded old value back under the key and reports the change with the
              // saved type and map index.
              attributes.put(ao_key, (CharSequence)context) ;
              editor.getContext().getDiffTracker().addChangeAt(key, holder, changeType, modeIndex, editor.getLangBase()) ;
            }
          }
          break ;
        }
        catch (Exception x)
        {
          break ;
        }
      case KIND_FORMAT:
        {
          HtmlElement infoValues ;
          // On the first redo the element's current attributes go to value; the constructor's copy
          // is then applied. On a tag mismatch context is cleared, so later redo runs do nothing.
          if (null != context && tagName.equals((infoValues = (HtmlElement)(null == pathIndexes
              ? to_node : to_node.nodeAtPath(pathIndexes))).getTagName()))
          {
            if (null == value)
            {
              value = new Hashtable(infoValues.getAttributes().getMap()) ;
            }
            applyAttributes(infoValues, (Hashtable)context) ;
            editor.getContext().getDiffTracker().addChange((Long)idKey, infoValues, 6, editor.getLangBase()) ;
            break ;
          }
          context = null ;
          break ;
        }
      default:
        {
          int[] ra = null ;
          HtmlElement infoValues ;
          if (null != context && tagName.equals((infoValues = (HtmlElement)(null == pathIndexes
              ? to_node : to_node.nodeAtPath(pathIndexes))).getTagName()))
          {
            if (null == value)
            {
              value = new Hashtable(infoValues.getAttributes().getMap()) ;
              // wasCreated decides whether applyAttributes also marks the element modified: always
              // for img while change tracking is on, otherwise only when the current attributes
              // differ from those being applied.
              if (editor.isChangeTracking() && infoValues.getTagName().equals("img"))
              {
                wasCreated = true ;
              }
              else
              {
                wasCreated = infoValues.attributesDiffer((Hashtable)context) ;
              }
            }
            // For style elements, the current sheet text is kept in undoStyleSnapshot before the
            // sheet is restored from the constructor's copy. Undo restores undoStyleSnapshot.
            if (infoValues.getTagName().equalsIgnoreCase("style"))
            {
              undoStyleSnapshot = editor.getStylesheet().toString() ;
              editor.getEditor().applyStyleSheet(styleSnapshot) ;
            }
            // The affected bounds are read before the attributes change, so they describe the
            // element as it was.
            ra = editor.getEditor().getSelectionBounds(infoValues, offset) ;
            applyAttributes(infoValues, (Hashtable)context) ;
            // A change is reported only with an id key, change tracking on, and a rodiff:index in
            // the applied attributes; rodiff:group is preferred as the key.
            if (null != idKey && editor.isChangeTracking() &&
                null != ((Hashtable)context).get("rodiff:index"))
            {
              Object group = ((Hashtable)context).get("rodiff:group") ;
              if (null == group)
              {
                group = ((Hashtable)context).get("rodiff:index") ;
              }
              Long key = new Long(group.toString()) ;
              editor.getContext().getDiffTracker().addChangeAt(key, infoValues, changeType, 1, editor.getLangBase()) ;
            }
          }
          else
          {
            context = null ;
          }
          // A positive length returns that range. Otherwise the range from getSelectionBounds is
          // used, if it is not empty.
          if (0 < length)
          {
            Span[] spa = owner.getCellRange(offset, length) ;
            sa = new ItemGroup(offset, length, spa, ItemGroup.INTERMEDIATE) ;
            break ;
          }
          // ra holds the offset and length of the affected range
          if (null != ra && 0 < ra[1])
          {
            Span[] spa = owner.getCellRange(ra[0], ra[1]) ;
            sa = new ItemGroup(ra[0], ra[1], spa, ItemGroup.INTERMEDIATE) ;
          }
          break ;
        }
      }
      return sa ;
    }

    public ItemGroup getStartRange()
    {
      ItemGroup sa = null ;
      TreeNode2 to_node = inRootScope
        ? editor.getContext().getDocumentTree().getBody()
        : editor.getContext().getDocumentTree().getHead() ;
      switch (mode & MASK)
      {
      case KIND_EDIT:
        {
          HtmlElement infoValues = (HtmlElement)(null == pathIndexes ? to_node : to_node.nodeAtPath(pathIndexes)) ;
          if (tagName.equals(infoValues.getTagName()))
          {
            // Undoing an edit removes the element at the path and drops its pending history entry.
            // For an inserted style element, its rules leave the sheet again.
            infoValues.getParent().removeNode(infoValues, true) ;
            editor.getContext().getDiffTracker().getDiffMap(true).remove(idKey) ;
            if (tagName.equalsIgnoreCase("style") &&
                infoValues.getAttributes().getProperty("rodiff:insert") != null)
            {
              removeStyle(context.toString()) ;
            }
          }
          break ;
        }
      case KIND_ADD:
        // Undoing an add and undoing a remove both drop the tracked change by sort key; they
        // differ only in the two flags passed to removeChange.
        editor.getContext().getDiffTracker().removeChange((Comparable)payload, true, false) ;
        break ;
      case KIND_REMOVE:
        editor.getContext().getDiffTracker().removeChange((Comparable)payload, false, true) ;
        break ;
      case KIND_FORMAT:
        {
          HtmlElement infoValues ;
          // Mirrors redo with value and context swapped. If a mismatch had cleared context, it is
          // refilled from the element, then value is applied and the diff entry dropped.
          if (null != value && tagName.equals((infoValues = (HtmlElement)(null == pathIndexes
              ? to_node : to_node.nodeAtPath(pathIndexes))).getTagName()))
          {
            if (null == context)
            {
              context = new Hashtable(infoValues.getAttributes().getMap()) ;
            }
            applyAttributes(infoValues, (Hashtable)value) ;
            editor.getContext().getDiffTracker().getDiffMap(true).remove(idKey) ;
            break ;
          }
          context = null ;
          break ;
        }
      default:
        {
          int[] ra = null ;
          HtmlElement infoValues ;
          if (null != value && tagName.equals((infoValues = (HtmlElement)(null == pathIndexes
              ? to_node : to_node.nodeAtPath(pathIndexes))).getTagName()))
          {
            // When context was cleared, it is refilled from the element, so a later redo again has
            // attributes to apply.
            if (null == context)
            {
              context = new Hashtable(infoValues.getAttributes().getMap()) ;
              if (editor.isChangeTracking() && infoValues.getTagName().equals("img"))
              {
                wasCreated = true ;
              }
              else
              {
                wasCreated = infoValues.attributesDiffer((Hashtable)value) ;
              }
            }
            ra = editor.getEditor().getSelectionBounds(infoValues, offset) ;
            applyAttributes(infoValues, (Hashtable)value) ;
            // Only an edit carrying an id key drops its diff entry, and for a style element it
            // restores the sheet text saved by redo.
            if (idKey != null)
            {
              editor.getContext().getDiffTracker().getDiffMap(true).remove(idKey) ;
              if (tagName.equalsIgnoreCase("style"))
              {
                editor.getEditor().applyStyleSheet(undoStyleSnapshot) ;
              }
            }
          }
          else
          {
            value = null ;
          }
          if (0 < length)
          {
            Span[] spa = owner.getCellRange(offset, length) ;
            sa = new ItemGroup(offset, length, spa, ItemGroup.INTERMEDIATE) ;
            break ;
          }
          if (null != ra && 0 < ra[1])
          {
            Span[] spa = owner.getCellRange(ra[0], ra[1]) ;
            sa = new ItemGroup(ra[0], ra[1], spa, ItemGroup.INTERMEDIATE) ;
          }
          break ;
        }
      }
      return sa ;
    }

    private void applyAttributes(HtmlElement infoValues, Hashtable attributes)
    {
      // Replaces the element's properties with the given table, then renames and refreshes so the
      // view picks up the change.
      infoValues.getAttributes().setProperties(attributes) ;
      if (wasCreated)
      {
        infoValues.setAttributesModified(true) ;
      }
      editor.getEditor().setElementName(infoValues, (String)null) ;
      editor.getEditor().refreshView() ;
    }

    /*
     * Removes the rules of the given style text from the style sheet.
     */

    private void removeStyle(String text)
    {
      // The text has the marker stripped, is parsed into rules, and each rule is removed from the
      // editor's sheet.
      for (Rule rule : (List<Rule>)new CssHandler()
          .parseValueList(DiffEntry.ElementDiff.stripUnchangedMarker(text)))
      {
        editor.getStylesheet().removeStyle(rule) ;
      }
      // The sheet change is committed and the page reloaded, so the view shows the sheet without
      // the rules removed above.
      editor.getContext().commitChanges() ;
      editor.getView().refresh() ;
      editor.getEditor().refreshView() ;
    }
  }

  /**
   * Replaces a range normalized to block boundaries.
   */

  public static class DeferredInsertCommand extends LinkedNode
  {
    private int rangeStart ;
    private int endOffset ;

    public DeferredInsertCommand(int method, EditorSettings editor, int offset, int length,
        Object data)
    {
      super(editor) ;
      this.mode = method ;
      this.payload = data ;
      owner = editor.getContext() ;
      this.offset = offset ;
      this.length = length ;
      // A Point in data supplies the start in x and the end in y, and it is changed in place.
      // Otherwise offset to offset plus length is used.
      Point input = null != data && data instanceof Point
        ? (Point)data : new Point(this.offset, this.offset + this.length) ;
      // The order matters, since each step starts from the previous one's result: table blocks
      // first, then block edges, then inline elements. The return values are not needed because
      // each step writes into input.
      EditOps.normalizeRange(input, owner) ;
      EditOps.adjustToBlockBoundary(input, false, owner) ;
      EditOps.expandSelection(input, false, owner) ;
      // Converts the end into a length, so input now holds start and length.
      input.y -= input.x ;
      rangeStart = input.x ;
      endOffset = input.y ;
      context = owner.getSelectionInfo(input) ;
    }

    public ItemGroup getEndRange()
    {
      ItemGroup sa = null ;
      try
      {
        // Redo snapshots the range content once, then swaps in the constructor's snapshot. Undo
        // does the reverse with value. Both delete endOffset characters, the length measured at
        // construction.
        if (value == null)
        {
          value = owner.getSelectionInfo(new Point(rangeStart, endOffset)) ;
        }
        sa = owner.deleteRange(rangeStart, endOffset, true) ;
        editor.getEditorView().setDocumentFull(sa, true, true, false) ;
        sa = owner.loadFromParent(rangeStart, (ActionInfo)context) ;
      }
      catch (Exception x)
      {
      }
      return sa ;
    }

    public ItemGroup getStartRange()
    {
      ItemGroup sa = null ;
      try
      {
        sa = owner.deleteRange(rangeStart, endOffset, true) ;
        editor.getEditorView().setDocumentFull(sa, true, true, false) ;
        sa = owner.loadFromParent(rangeStart, (ActionInfo)value) ;
      }
      catch (Exception x)
      {
      }
      return sa ;
    }
  }

  /**
   * Edits an image: range replacement, attributes or size.
   */

  public static class ImageCommand extends LinkedNode
  {
    public static final int MODE_APPLY = 1 ;
    public static final int MODE_ATTRIBUTES = 2 ;
    public static final int MODE_IMAGE_SIZE = 3 ;
    /**
     * Bounds of the list-item pair found in the range, ordered and possibly widened by
     * expandSelection.
     */
    int firstOffset ;
    int lastOffset ;
    /**
     * selLength minus the size at construction; adding the size at redo gives selLength plus any
     * growth since then.
     */
    int lengthDelta ;
    int selLength ;
    int selStart ;
    boolean endsAfter ;
    boolean startsAtSelection ;
    boolean endsAtSelection ;
    boolean endsWithNewline ;
    boolean crossesSelection ;
    ElementItem[] lineNodes = null ;
    Hashtable cachedAttrs = null ;

    ImageCommand(int method, EditorSettings editor, int offset, int length, Object data)
    {
      super(editor) ;
      this.mode = method ;
      this.offset = offset ;
      this.length = length ;
      this.payload = data ;
      owner = editor.getContext() ;
      // MODE_IMAGE_SIZE needs no range work. Other modes with a positive length look for the first
      // ElementItem in the range.
      if (method != MODE_IMAGE_SIZE)
      {
        if (this.length > 0)
        {
          lineNodes = new ElementItem[2] ;
          endsWithNewline = false ;
          startsAtSelection = false ;
          endsAtSelection = false ;
          endsAfter = false ;
          crossesSelection = false ;
          for (int i = this.offset ; i < this.offset + this.length ; i++)
          {
            // The newline test runs before the ElementItem test, but the loop stops at the first
            // ElementItem. endsWithNewline is therefore only set when no ElementItem appears
            // before the last position.
            if (i == this.offset + this.length - 1 && owner.charAt(i) == '\n')
            {
              endsWithNewline = true ;
            }
            if (!(owner.getChar(i) instanceof ElementItem))
            {
              continue ;
            }
            // The first ElementItem and its parent item form a pair. Their positions, ordered,
            // give firstOffset and lastOffset, which expandSelection may then widen.
            lineNodes[0] = (ElementItem)owner.getChar(i) ;
            lineNodes[1] = lineNodes[0].getParentItem() ;
            firstOffset = Math.min(owner.indexOf(lineNodes[0]), owner.indexOf(lineNodes[1])) ;
            lastOffset = Math.max(owner.indexOf(lineNodes[0]), owner.indexOf(lineNodes[1])) ;
            Point s = EditOps.expandSelection(new Point(firstOffset, lastOffset), false, owner) ;
            if (s != null)
            {
              firstOffset = s.x ;
              lastOffset = s.y ;
            }
            // The region crosses the selection when either bound lies outside offset to offset +
            // length.
            crossesSelection = lastOffset > this.offset + this.length || lastOffset < this.offset ||
              firstOffset > this.offset + this.length || firstOffset < this.offset ;
            // endsAfter: the pair ends after the item's position. The other two flags record
            // whether the item sits at the first or the last position of the range.
            endsAfter = i < lastOffset ;
            startsAtSelection = i == this.offset ;
            endsAtSelection = i == this.offset + this.length - 1 ;
            break ;
          }
          // With no crossing, including when no ElementItem was found, the bounds come from
          // getListsBetween over the range's edge spans. If that fails, endsWithNewline is cleared
          // and the plain range is used.
          if (!crossesSelection)
          {
            try
            {
              Span sp1 = owner.getCellAt(this.offset) ;
              Span sp2 = owner.getCellAt(this.offset + this.length) ;
              ElementItem[] mi = owner.getListsBetween(sp1, sp2) ;
              firstOffset = owner.indexOf(mi[0]) ;
              lastOffset = owner.indexOf(mi[0].getParentItem()) ;
            }
            catch (Exception x)
            {
              endsWithNewline = false ;
            }
            selStart = 0 ;
            selLength = 0 ;
            // Example: a pair at 10 and 18 with a trailing newline gives selStart 10 and selLength
            // 9; without the newline, the given offset and length are kept.
            if (endsWithNewline)
            {
              selStart = firstOffset ;
              selLength = lastOffset - firstOffset + 1 ;
            }
            else
            {
              selStart = this.offset ;
              selLength = this.length ;
            }
            context = owner.getSelectionInfo(new Point(selStart, selLength)) ;
            lengthDelta = selLength - owner.getSize() ;
            return ;
          }
          if (lineNodes[0] == null && lineNodes[1] == null)
          {
            return ;
          }
          selStart = 0 ;
          selLength = 0 ;
          // For a crossing range: if the pair starts inside the range, the span runs from offset
          // through the pair's end. If the pair starts before it and ends at or after offset, it
          // runs from the pair's start to the range end. Otherwise, and always for length 1, the
          // pair is taken without its last position. Example: offset 10, length 5, pair 12..20
          // gives 10 with length 11.
          if (firstOffset >= this.offset && this.length != 1)
          {
            selStart = this.offset ;
            selLength = lastOffset - this.offset + 1 ;
          }
          else if (lastOffset >= this.offset && this.length != 1)
          {
            selStart = firstOffset ;
            selLength = this.offset + this.length - firstOffset ;
          }
          else
          {
            selStart = firstOffset ;
            selLength = lastOffset - firstOffset + 0 ;
          }
          context = owner.getSelectionInfo(new Point(selStart, selLength)) ;
          lengthDelta = selLength - owner.getSize() ;
          return ;
        }
        // A zero-length range records no snapshot; lengthDelta is then just the negative size.
        lineNodes = new ElementItem[2] ;
        lengthDelta = selLength - owner.getSize() ;
      }
    }

    @Override
    public void setData(Object input)
    {
      // Here setData takes a new offset, an Integer, instead of adjusting sizes.
      offset = (Integer)input ;
    }

    public ItemGroup getEndRange()
    {
      ItemGroup sa = null ;
      // A plain image is an ImageElement, a linked one a LinkedImageElement: both are PageSettings.
      PageSettings n = (PageSettings)owner.getChar(offset) ;
      // On the first redo outside size mode, every attribute named in the node's style-sheet map
      // is copied with its current value, for undo to rebuild the image.
      if (mode != MODE_IMAGE_SIZE && cachedAttrs == null)
      {
        cachedAttrs = new Hashtable() ;
        for (String key : (Set<String>)n.getStyleSheet().getMap().keySet())
        {
          cachedAttrs.put(key, n.getProperty(key)) ;
        }
      }
      try
      {
        switch (mode)
        {
        case MODE_APPLY:
          // Crossing with a pair that ends after the item: for length 1, selLength plus growth is
          // deleted from the pair start. Otherwise the count is the pair's part beyond the range
          // end plus one, taken from the pair start when the item opens the range, or from offset
          // otherwise.
          if (crossesSelection)
          {
            if (endsAfter)
            {
              if (length == 1)
              {
                sa = owner.deleteChars(firstOffset, lengthDelta + owner.getSize()) ;
              }
              else if (startsAtSelection)
              {
                sa = owner.deleteChars(firstOffset, lastOffset - (offset + length) + 1) ;
              }
              else if (endsAtSelection)
              {
                firstOffset = offset ;
                sa = owner.deleteChars(offset, lastOffset - (offset + length) + 1) ;
              }
              else
              {
                firstOffset = offset ;
                sa = owner.deleteChars(offset, lastOffset - offset - length + 1) ;
              }
            }
            else if (!endsAfter)
            {
              // A pair ending at or before the item: for length 1, the pair's inside is deleted.
              // Otherwise length is rewritten as the distance to offset minus 2, and that count is
              // deleted from the pair start.
              if (length == 1)
              {
                sa = owner.deleteChars(firstOffset, lastOffset - firstOffset - 1) ;
              }
              else
              {
                // This rewrites length, so the later length > 0 test and undo both use the new
                // count.
                length = offset - firstOffset - 2 ;
                sa = owner.deleteChars(firstOffset, length) ;
              }
            }
          }
          else if (endsWithNewline)
          {
            // A range ending in a newline deletes the pair span minus the original length.
            sa = owner.deleteChars(firstOffset, lastOffset - firstOffset - length + 1) ;
          }
          else
          {
            // The plain case deletes selLength plus the growth from offset, and the reload then
            // happens at offset.
            firstOffset = offset ;
            sa = owner.deleteChars(offset, lengthDelta + owner.getSize()) ;
          }
          // Only a positive length reloads the snapshot at firstOffset; length here may be the
          // value rewritten above.
          if (length > 0)
          {
            editor.getEditorView().setDocumentFull(sa, true, true, false) ;
            sa = owner.loadFromParent(firstOffset, (ActionInfo)context) ;
          }
          break ;
        case MODE_ATTRIBUTES:
          sa = owner.updateImage(offset, (Hashtable)payload) ;
          break ;
        case MODE_IMAGE_SIZE:
          // On the first redo, value gets four entries: the width and height strings (empty when
          // absent) and the image's intrinsic width and height. The node must be a Picture.
          if (value == null)
          {
            Vector resolvedSizes = new Vector() ;
            String width_string = n.getProperty("width") ;
            String height_string = n.getProperty("height") ;
            if (width_string == null)
            {
              resolvedSizes.addElement("") ;
            }
            else
            {
              resolvedSizes.addElement(width_string) ;
            }
            if (height_string == null)
            {
              resolvedSizes.addElement("") ;
            }
            else
            {
              resolvedSizes.addElement(height_string) ;
            }
            resolvedSizes.addElement(new Integer(((Picture)n).getImage().getWidth(null))) ;
            resolvedSizes.addElement(new Integer(((Picture)n).getImage().getHeight(null))) ;
            value = resolvedSizes ;
          }
          // payload uses the same layout as value, and its entries 2 and 3 are read only when a
          // size string is empty.
          sa = applyImageSize(n, (Vector)payload) ;
          break ;
        default:
          break ;
        }
      }
      catch (Exception x)
      {
      }
      return sa ;
    }

    public ItemGroup getStartRange()
    {
      ItemGroup sa = null ;
      PageSettings imagenode = null ;
      try
      {
        switch (mode)
        {
        case MODE_APPLY:
          {
            // Undo first deletes length characters at offset, which is what redo inserted, then
            // rebuilds the image from cachedAttrs.
            if (length > 0)
            {
              sa = owner.deleteChars(offset, length) ;
              editor.getEditorView().setDocumentFull(sa, true, true, false) ;
            }
            // Width and height default to -1 when absent or blank, border to 0 and alt to the
            // empty string. A non-numeric size throws, and the catch prints it.
            int w_new = -1 ;
            int h_new = -1 ;
            int borderSizeValue = 0 ;
            String altAttributeValue = "" ;
            String width_string ;
            if (null != (width_string = (String)cachedAttrs.get("width")) && 0 < width_string.trim().length())
            {
              w_new = Integer.parseInt(width_string) ;
            }
            String height_string ;
            if (null != (height_string = (String)cachedAttrs.get("height")) && 0 < height_string.trim().length())
            {
              h_new = Integer.parseInt(height_string) ;
            }
            String borderSizeString ;
            if (null != (borderSizeString = (String)cachedAttrs.get("border")) &&
                0 < borderSizeString.trim().length())
            {
              borderSizeValue = Integer.parseInt(borderSizeString) ;
            }
            String alt_text ;
            if (null != (alt_text = (String)cachedAttrs.get("alt")) && 0 < alt_text.trim().length())
            {
              altAttributeValue = alt_text ;
            }
            if (imagenode != null && imagenode.getProperty("src").equals(cachedAttrs.get("src")))
            {
              sa = owner.insertImage(offset, imagenode.getBackgroundImage(), (String)cachedAttrs.get("src"),
                w_new, h_new, altAttributeValue, borderSizeValue) ;
            }
            else
            {
              sa = owner.insertImage(offset, null, (String)cachedAttrs.get("src"),
                w_new, h_new, altAttributeValue, borderSizeValue) ;
            }
            // A failed insert leaves the result null and skips restoring attributes.
            if (null == sa)
            {
              break ;
            }
            // Every cached attribute is put on the inserted node. With change tracking on and a
            // rodiff:index present, styles are reapplied on the nearest img element, the parent or
            // an ancestor found by findAncestor.
            PageSettings inserted = (PageSettings)owner.getChar(offset) ;
            inserted.setAttributes(cachedAttrs) ;
            HtmlElement link ;
            if (editor.isChangeTracking() && null != cachedAttrs.get("rodiff:index") &&
                null != (link = (HtmlElement)inserted.getParent()) &&
                ("img".equals(link.getTagName()) || null != (link = link.findAncestor("img", null, false, null))))
            {
              HtmlDocument hdoc = owner.getDocumentTree() ;
              link.applyStyles(hdoc.getIds(), hdoc.getNames(), editor) ;
            }
            break ;
          }
        case MODE_ATTRIBUTES:
          sa = owner.updateImage(offset, cachedAttrs) ;
          break ;
        case MODE_IMAGE_SIZE:
          sa = applyImageSize((PageSettings)owner.getChar(offset), (Vector)value) ;
          break ;
        default:
          break ;
        }
      }
      catch (Exception x)
      {
        x.printStackTrace() ;
      }
      return sa ;
    }

    @Override
    public void clear()
    {
      // Releases the cached attributes and the payload along with the base state.
      super.clear() ;
      cachedAttrs = null ;
      payload = null ;
    }

    private ItemGroup applyImageSize(PageSettings n, Vector resolvedSizes)
    {
      // The bounds before resizing become the result's tag.
      Rectangle box = editor.getView().getItemBounds(offset) ;
      String width_string = (String)resolvedSizes.elementAt(0) ;
      int w_new ;
      // An empty width clears the attribute, and the drawing size falls back to the intrinsic
      // width at index 2. The height does the same with index 3.
      if (width_string.equals(""))
      {
        n.setProperty("width", null) ;
        w_new = (Integer)resolvedSizes.elementAt(2) ;
      }
      else
      {
        n.setProperty("width", width_string) ;
        w_new = Integer.parseInt(width_string) ;
      }
      String height_string = (String)resolvedSizes.elementAt(1) ;
      int h_new ;
      if (height_string.equals(""))
      {
        n.setProperty("height", null) ;
        h_new = (Integer)resolvedSizes.elementAt(3) ;
      }
      else
      {
        n.setProperty("height", height_string) ;
        h_new = Integer.parseInt(height_string) ;
      }
      // Without a background image, the unescaped src is resolved against the base URL and a sized
      // image is fetched. The list supplies the image at 0, the buffer at 1 and the page width at
      // 2. A result with no positive width or height gets an image from createButtonImage with the
      // alt text instead.
      Image image = n.getBackgroundImage() ;
      if (image == null)
      {
        try
        {
          URL source_url = new URL(editor.getBaseUrl(), HtmlTokenizer.unescape(n.getProperty("src"))) ;
          List li = ImageLoader.fetchSizedImageUrl(editor, source_url, editor.getEditorView().getComponent(),
            w_new, h_new) ;
          image = (Image)li.get(0) ;
          if (image != null && image.getWidth(null) > 0 && image.getHeight(null) > 0)
          {
            n.setBackgroundImage(image) ;
            image = (Image)li.get(1) ;
            n.setPageWidth(((Integer)li.get(2)).intValue()) ;
          }
          else
          {
            n.setBackgroundImage(null) ;
            n.setPageWidth(0) ;
            image = ImageUtil.createButtonImage(editor.getEditorView().getComponent(), w_new, h_new, n.getAlt()) ;
          }
        }
        catch (MalformedURLException x)
        {
          x.printStackTrace() ;
        }
      }
      else
      {
        // An existing image is scaled, and waitForAll blocks until MediaTracker reports it loaded;
        // an interruption is ignored.
        MediaTracker tracker = new MediaTracker(editor.getEditorView().getComponent()) ;
        image = image.getScaledInstance(w_new, h_new, Image.SCALE_DEFAULT) ;
        tracker.addImage(image, 0) ;
        try
        {
          tracker.waitForAll() ;
        }
        catch (Exception x)
        {
        }
      }
      // Whichever image was produced becomes the node's buffer, even if loading failed and it is
      // null.
      n.setBuffer(image) ;
      Span[] spa = owner.getCellRange(offset, 1) ;
      ItemGroup sa = new ItemGroup(offset, 1, spa, ItemGroup.BASE) ;
      sa.setTag(box) ;
      return sa ;
    }
  }

  /**
   * Replaces a range (TYPE_INSERT) or changes the attributes of a
   * horizontal rule (TYPE_DELETE).
   */

  public static class EmphasisCommand extends LinkedNode
  {
    public static final int TYPE_INSERT = 1 ;
    public static final int TYPE_DELETE = 2 ;
    Span span = null ;
    boolean spanChanged = false ;
    private int[] startPath ;
    private int[] endPath ;
    Hashtable savedStyles = null ;
    /**
     * Starts as the negative size at construction; setData adds the size once, leaving the growth.
     */
    private int offsetDelta ;
    private int rangeStart ;
    private int rangeEnd ;
    private boolean sizeApplied = false ;

    EmphasisCommand(int method, EditorSettings editor, int offset, int length,
        Object data)
    {
      super(editor) ;
      this.mode = method ;
      this.offset = offset ;
      this.length = length ;
      this.payload = data ;
      owner = editor.getContext() ;
      span = owner.getCellAt(offset) ;
      switch (this.mode)
      {
      case TYPE_INSERT:
        {
          offsetDelta = -owner.getSize() ;
          Point start_point = new Point(offset, offset + length) ;
          // Widening order: whole spans first, then table blocks, the anchor, block edges, and
          // finally expandSelection with sliding on.
          EditOps.adjustStart(start_point, false, owner) ;
          EditOps.normalizeRange(start_point, owner) ;
          EditOps.adjustForAnchor(start_point, true, owner) ;
          EditOps.adjustToBlockBoundary(start_point, false, owner) ;
          EditOps.expandSelection(start_point, true, owner) ;
          start_point.y -= start_point.x ;
          rangeStart = start_point.x ;
          rangeEnd = start_point.y ;
          // An empty adjusted range takes no snapshot, so redo reloads nothing.
          if (0 < rangeEnd)
          {
            context = owner.getSelectionInfo(start_point) ;
          }
          break ;
        }
      default:
        break ;
      }
    }

    public ItemGroup getEndRange()
    {
      ItemGroup sa = null ;
      CharacterNode n = owner.getChar(offset) ;
      HorizontalRuleElement ba = null ;
      try
      {
        switch (mode)
        {
        case TYPE_INSERT:
          {
            int start = rangeStart ;
            int range = rangeEnd ;
            // rangeEnd is the length recorded at construction; adding the growth gives the length
            // now. Example: length 6 and growth 2 delete 8 characters.
            if (range + offsetDelta > 0)
            {
              if (value == null)
              {
                value = owner.getSelectionInfo(new Point(start, range + offsetDelta)) ;
              }
              sa = owner.deleteRange(start, range + offsetDelta, true) ;
            }
            // Reloading needs a snapshot. The view is refreshed only when something was actually
            // deleted.
            if (null != context)
            {
              if (null != sa)
              {
                editor.getEditorView().setDocumentFull(sa, true, true, false) ;
              }
              sa = owner.loadFromParent(rangeStart, (ActionInfo)context) ;
            }
            break ;
          }
        case TYPE_DELETE:
          // The rule is looked for at offset, then at offset + 1, then past the markers counted
          // from an EditSurface at offset. If none matches, ba stays null and the catch ends redo.
          if (n instanceof HorizontalRuleElement)
          {
            ba = (HorizontalRuleElement)n ;
          }
          else
          {
            CharacterNode m = owner.getChar(offset + 1) ;
            if (m instanceof HorizontalRuleElement)
            {
              ba = (HorizontalRuleElement)m ;
            }
            else if (n instanceof EditSurface)
            {
              int down_count = ((DocumentEditor)owner).countAndMoveMarkers(offset, true) ;
              ba = (HorizontalRuleElement)owner.getChar(offset + down_count + 1) ;
            }
          }
          // The rule's original styles are saved only on the first redo, so repeated redo runs
          // keep the first state for undo.
          if (savedStyles == null)
          {
            savedStyles = new Hashtable() ;
            for (String key : (Set<String>)ba.getStyleSheet().getMap().keySet())
            {
              savedStyles.put(key, ba.getProperty(key)) ;
            }
          }
          // Clears the rule attributes, applies payload (a Hashtable), and restyles from the
          // rule's parent down so the change reaches every descendant.
          AttributeSet.clear(ba.getRuleAttributes()) ;
          ba.setAttributes((Hashtable)payload) ;
          DocumentUtils.applyStyleRecursive((HtmlElement)ba.getParent(), owner.getDocumentTree().getIds(),
            owner.getDocumentTree().getNames(), editor) ;
          sa = new ItemGroup(offset, length, owner.getCellRange(offset, length), ItemGroup.INTERMEDIATE) ;
          break ;
        default:
          break ;
        }
      }
      catch (Exception x)
      {
        x.printStackTrace() ;
      }
      return sa ;
    }

    public ItemGroup getStartRange()
    {
      ItemGroup sa = null ;
      try
      {
        switch (mode)
        {
        case TYPE_INSERT:
          // Undo deletes rangeEnd characters, the length at construction, before reloading the
          // first-redo snapshot.
          if (0 < rangeEnd)
          {
            sa = owner.deleteRange(rangeStart, rangeEnd, true) ;
          }
          if (value != null)
          {
            if (null != sa)
            {
              editor.getEditorView().setDocumentFull(sa, true, true, false) ;
            }
            sa = owner.loadFromParent(rangeStart, (ActionInfo)value) ;
          }
          break ;
        case TYPE_DELETE:
          {
            // Undo expects the rule exactly at offset; the later positions probed by redo are not
            // tried.
            HorizontalRuleElement ba = (HorizontalRuleElement)owner.getChar(offset) ;
            AttributeSet.clear(ba.getRuleAttributes()) ;
            ba.setAttributes(savedStyles) ;
            DocumentUtils.applyStyleRecursive((HtmlElement)ba.getParent(), owner.getDocumentTree().getIds(),
              owner.getDocumentTree().getNames(), editor) ;
            sa = new ItemGroup(offset, length, owner.getCellRange(offset, length), ItemGroup.INTERMEDIATE) ;
            break ;
          }
        default:
          break ;
        }
      }
      catch (Exception x)
      {
        x.printStackTrace() ;
      }
      return sa ;
    }

    @Override
    public void setData(Object input)
    {
      // The flag limits the size adjustment to the first call.
      if (!sizeApplied)
      {
        offsetDelta += owner.getSize() ;
        sizeApplied = true ;
      }
    }
  }

  /**
   * Applies a class (MODE_CLASS) or replaces a table's range (MODE_TABLE).
   */

  public static class LinkCommand extends LinkedNode
  {
    public static final int MODE_CLASS = 0 ;
    public static final int MODE_TABLE = 1 ;
    /**
     * The table range used in MODE_TABLE. Without a TableGrid in data it starts as 0 and 0.
     */
    private int anchorStart = 0 ;
    private int anchorLength = 0 ;

    LinkCommand(int method, EditorSettings editor, int offset, int length,
        Object data)
    {
      super(editor) ;
      this.mode = method ;
      this.offset = offset ;
      this.length = length ;
      this.payload = data ;
      owner = editor.getContext() ;
      // MODE_CLASS records the current class as tag.class, for instance p.note, or p. when there is
      // none. Redo selects by that string and undo selects by payload.
      if (this.mode == MODE_CLASS)
      {
        HtmlElement common_parent = (HtmlElement)owner.getChar(offset).getParent() ;
        String text ;
        int dot ;
        String prefix ;
        HtmlElement prefix_node ;
        // A class string with a tag prefix before its dot, other than *, retargets to the element
        // that findAncestor finds for that tag. For example, li.x picks the enclosing li.
        if (null != data && 0 < (dot = (text = (String)data).indexOf('.')) &&
            !"*".equals(prefix = text.substring(0, dot)) &&
            null != (prefix_node = common_parent.findAncestor(prefix, null, true, null)))
        {
          common_parent = prefix_node ;
        }
        if (null != (context = common_parent.getAttributes().getProperty("class")))
        {
          context = common_parent.getTagName() + '.' + context ;
        }
        else
        {
          context = common_parent.getTagName() + '.' ;
        }
      }
      else if (this.mode == MODE_TABLE)
      {
        if (data != null && data instanceof TableGrid)
        {
          anchorStart = ((TableGrid)data).getTopOffset() ;
          anchorLength = ((TableGrid)data).getTableHeight() ;
        }
        Point input = new Point(anchorStart, anchorStart + anchorLength) ;
        // Widened in two steps, table blocks and then expandSelection with sliding; each step is
        // applied only when it changes something.
        if (null != EditOps.normalizeRange(input, owner))
        {
          anchorStart = input.x ;
          anchorLength = input.y - input.x ;
        }
        if (null != EditOps.expandSelection(input, true, owner))
        {
          anchorStart = input.x ;
          anchorLength = input.y - input.x ;
        }
        context = owner.getSelectionInfo(new Point(anchorStart, anchorLength)) ;
      }
    }

    public ItemGroup getEndRange()
    {
      ItemGroup sa = null ;
      try
      {
        if (mode == MODE_CLASS)
        {
          // Redo selects by the string recorded at construction, undo by the payload string.
          sa = owner.selectByClass((String)context, offset, length) ;
        }
        else if (mode == MODE_TABLE)
        {
          int start = anchorStart ;
          int range = anchorLength ;
          if (range > 0)
          {
            if (value == null)
            {
              value = owner.getSelectionInfo(new Point(start, range)) ;
            }
            sa = owner.deleteRange(start, range, true) ;
          }
          if (null != context)
          {
            if (null != sa)
            {
              editor.getEditorView().setDocumentFull(sa, true, true, false) ;
            }
            sa = owner.loadFromParent(anchorStart, (ActionInfo)context) ;
          }
        }
      }
      catch (Exception x)
      {
      }
      return sa ;
    }

    public ItemGroup getStartRange()
    {
      ItemGroup sa = null ;
      try
      {
        if (mode == MODE_CLASS)
        {
          sa = owner.selectByClass((String)payload, offset, length) ;
        }
        else if (mode == MODE_TABLE)
        {
          if (0 < anchorLength)
          {
            sa = owner.deleteRange(anchorStart, anchorLength, true) ;
          }
          if (value != null)
          {
            if (null != sa)
            {
              editor.getEditorView().setDocumentFull(sa, true, true, false) ;
            }
            sa = owner.loadFromParent(anchorStart, (ActionInfo)value) ;
          }
        }
      }
      catch (Exception x)
      {
      }
      return sa ;
    }
  }

  /**
   * Restores recorded attribute sets of elements found by their child paths.
   */

  public static class StyleCommand extends LinkedNode
  {
    /**
     * Element-keyed attribute sets. getEndRange restores the ones in undoMap, getStartRange the
     * ones in redoMap, and pathMap gives each element's child index path.
     */
    Hashtable undoMap ;
    Hashtable redoMap ;
    Hashtable pathMap ;
    HtmlElement rootNode ;

    StyleCommand(int method, EditorSettings editor, int offset, int length, Object data)
    {
      super(editor) ;
      this.offset = offset ;
      // data must be an array of three Hashtables, in the order undo, redo, path.
      Hashtable[] tables = (Hashtable[])data ;
      undoMap = tables[0] ;
      redoMap = tables[1] ;
      pathMap = tables[2] ;
      // Paths are resolved from this root, taken at construction.
      rootNode = (HtmlElement)editor.getContext().getDocumentTree().getRoot() ;
    }

    @Override
    public void setData(Object input)
    {
      // Maps every element in the tree to a copy of its attributes. Entries equal to those in
      // context are then dropped from both tables, and the rest becomes value. context must
      // already hold a Hashtable keyed the same way.
      Hashtable map = new Hashtable() ;
      collect(map, editor.getContext().getDocumentTree().getRoot()) ;
      Hashtable offsets = (Hashtable)context ;
      Enumeration e = map.keys() ;
      while (e.hasMoreElements())
      {
        Object k = e.nextElement() ;
        if (offsets.containsKey(k) && sameAttributes(map.get(k), offsets.get(k)))
        {
          offsets.remove(k) ;
          map.remove(k) ;
        }
      }
      value = map ;
    }

    private final void collect(Hashtable map, TreeNode2 p)
    {
      // Depth-first over first child and next sibling, so the siblings of the starting node are
      // walked too; recursion goes one level deeper per child and per sibling.
      map.put(p, new Hashtable(((HtmlElement)p).getAttributes().getMap())) ;
      TreeNode2 child = p.firstChild() ;
      if (null != child)
      {
        collect(map, child) ;
      }
      TreeNode2 sibling ;
      if (null != (sibling = p.nextSibling()))
      {
        collect(map, sibling) ;
      }
    }

    private final boolean sameAttributes(Object x, Object y)
    {
      // Two tables are equal with the same size and the same value per key, where a null value
      // matches only null. Two null arguments are equal; one null is not.
      if (null != x && null != y)
      {
        Hashtable hash_table = (Hashtable)x ;
        Hashtable w = (Hashtable)y ;
        if (hash_table.size() != w.size())
        {
          return false ;
        }
        Enumeration e = hash_table.keys() ;
        while (e.hasMoreElements())
        {
          Object k = e.nextElement() ;
          Object v = hash_table.get(k) ;
          Object u = w.get(k) ;
          if (v != u && (null == v || !v.equals(u)))
          {
            return false ;
          }
        }
        return true ;
      }
      return x == y ;
    }

    public ItemGroup getEndRange()
    {
      Enumeration e = undoMap.keys() ;
      while (e.hasMoreElements())
      {
        restoreNode((HtmlElement)e.nextElement(), true) ;
      }
      editor.getEditor().refreshView() ;
      editor.getModel().clearSelection() ;
      return null ;
    }

    public ItemGroup getStartRange()
    {
      Enumeration e = redoMap.keys() ;
      while (e.hasMoreElements())
      {
        restoreNode((HtmlElement)e.nextElement(), false) ;
      }
      editor.getEditor().refreshView() ;
      editor.getModel().clearSelection() ;
      return null ;
    }

    HtmlElement findNode(ArrayList path)
    {
      // A null path throws before any lookup.
      if (path == null)
      {
        throw new IllegalArgumentException() ;
      }
      int n = path.size() ;
      HtmlElement node = this.rootNode ;
      for (int i = 0 ; i < n ; i++)
      {
        // Follows child indexes from the root; an index out of range fails in getChildAt.
        node = (HtmlElement)node.getChildAt((Integer)path.get(i)) ;
      }
      return node ;
    }

    void restoreNode(HtmlElement node, boolean beforeRecord)
    {
      HtmlElement testnode = findNode((ArrayList)pathMap.get(node)) ;
      // The element at the path must have the same tag, compared without case, or the restore
      // throws.
      if (!node.getTagName().equalsIgnoreCase(testnode.getTagName()))
      {
        throw new IllegalArgumentException("Error in Undo/Redo") ;
      }
      if (beforeRecord)
      {
        AttributeSet redoAttr = (AttributeSet)undoMap.get(node) ;
        AttributeSet.copyAttributes(testnode.getAttributes(), redoAttr) ;
        editor.getEditor().setElementName(testnode, (String)null) ;
      }
      else
      {
        AttributeSet redoAttr = (AttributeSet)redoMap.get(node) ;
        AttributeSet.copyAttributes(testnode.getAttributes(), redoAttr) ;
        editor.getEditor().setElementName(testnode, (String)null) ;
      }
    }
  }

  /**
   * Creates, changes or removes links.
   */

  public static class TableCellCommand extends LinkedNode
  {
    /**
     * The number constants are the mode values; the ones named MODE_3, MODE_6 and MODE_9 have no
     * case in redo or undo and do nothing.
     */
    public static final int INSERT_LINK = 1 ;
    public static final int INSERT_BOOKMARK = 2 ;
    public static final int MODE_3 = 3 ;
    public static final int EDIT_LINK = 4 ;
    public static final int EDIT_BOOKMARK = 5 ;
    public static final int MODE_6 = 6 ;
    public static final int REMOVE_LINK = 7 ;
    public static final int REMOVE_BOOKMARK = 8 ;
    public static final int MODE_9 = 9 ;
    /**
     * Non-null attributes of the anchor at offset, saved on the first redo; undo rebuilds or
     * restores the link from them.
     */
    Hashtable savedAttributes = null ;
    private int selStart ;
    private int selLength ;

    TableCellCommand(int method, EditorSettings editor, int offset, int length,
        Object data)
    {
      super(editor) ;
      this.mode = method ;
      this.offset = offset ;
      this.length = length ;
      owner = editor.getContext() ;
      this.payload = data ;
      if (data != null)
      {
        if (data instanceof Hashtable)
        {
          Hashtable table = (Hashtable)data ;
          Object wholeTag ;
          // A linkattribute entry replaces the payload. Otherwise a linkselection Point, start and
          // end, is widened in place and snapshotted, which turns redo and undo into whole-range
          // replacement.
          if (null != (wholeTag = table.get("linkattribute")))
          {
            payload = wholeTag ;
          }
          else
          {
            Object selection ;
            if (null != (selection = table.get("linkselection")))
            {
              Point position = (Point)selection ;
              EditOps.normalizeRange(position, owner) ;
              EditOps.adjustForAnchor(position, true, owner) ;
              EditOps.adjustToBlockBoundary(position, false, owner) ;
              EditOps.expandSelection(position, false, owner) ;
              // Converts the end into a length. An empty result leaves context null, so the link
              // paths below run instead.
              if (0 < (position.y -= position.x))
              {
                selStart = position.x ;
                selLength = position.y ;
                context = owner.getSelectionInfo(position) ;
              }
            }
          }
        }
        else
        {
          payload = data ;
        }
      }
    }

    public ItemGroup getEndRange()
    {
      ItemGroup sa = null ;
      // A snapshot makes redo a range replacement that bypasses the mode switch entirely.
      if (null != context)
      {
        try
        {
          if (value == null)
          {
            value = owner.getSelectionInfo(new Point(selStart, selLength)) ;
          }
          sa = owner.deleteRange(selStart, selLength, true) ;
          editor.getEditorView().setDocumentFull(sa, true, true, false) ;
          sa = owner.loadFromParent(selStart, (ActionInfo)context) ;
        }
        catch (Exception x)
        {
          x.printStackTrace() ;
        }
        return sa ;
      }
      int startX = 0 ;
      int endY = 0 ;
      AnchorNode n = null ;
      // For an AnchorNode at offset, findLinkPoint gives the link's bounds. Null values are
      // skipped when saving attributes because a Hashtable rejects them.
      if (owner.getChar(offset) instanceof AnchorNode)
      {
        Point location = DocumentUtils.findLinkPoint(offset, owner) ;
        startX = location.x ;
        endY = location.y ;
        n = (AnchorNode)owner.getChar(offset) ;
        if (savedAttributes == null)
        {
          savedAttributes = new Hashtable() ;
          for (Map.Entry entry : (Set<Map.Entry>)n.getAttributes().getMap().entrySet())
          {
            Object vv = entry.getValue() ;
            if (null != vv)
            {
              savedAttributes.put(entry.getKey(), vv) ;
            }
          }
        }
      }
      try
      {
        String[] temp = new String[2] ;
        switch (mode)
        {
        case INSERT_LINK:
          // With zero length the whole link is deleted, from startX to endY inclusive, which is
          // endY minus startX plus 1 characters. Otherwise the given range is deleted.
          if (length == 0)
          {
            sa = owner.deleteChars(startX, endY - startX + 1) ;
            break ;
          }
          sa = owner.deleteChars(offset, length) ;
          break ;
        case INSERT_BOOKMARK:
          {
            HtmlElement pn ;
            AttributeSet attrs ;
            // The anchor's name and id are captured before any change and later passed to
            // lookupElement.
            if (null != n && null != (pn = n.getAnchorElement()) && null != (attrs = pn.getAttributes()))
            {
              temp[0] = attrs.getProperty("name") ;
              temp[1] = attrs.getProperty("id") ;
            }
            if (length == 0)
            {
              sa = owner.deleteChars(offset, 1) ;
            }
            else if (n.getHref() != null && !n.getHref().trim().equals(""))
            {
              n.getAttributes().setProperties((Hashtable)payload) ;
            }
            else
            {
              sa = owner.deleteChars(offset, length) ;
            }
            for (int i = temp.length ; --i >= 0 ; )
            {
              ((DocumentEditor)owner).getUndoManager().lookupElement(temp[i], false, false) ;
            }
            break ;
          }
        case EDIT_LINK:
        case EDIT_BOOKMARK:
          {
            HtmlElement pn = n.getAnchorElement() ;
            AttributeSet as = pn.getAttributes() ;
            temp[0] = as.getProperty("name") ;
            temp[1] = as.getProperty("id") ;
            // The anchor element's attributes are replaced, the old name and id are passed to
            // lookupElement in reverse order, and styles are reapplied before the pending change
            // is committed.
            as.setProperties((Hashtable)payload) ;
            for (int i = temp.length ; --i >= 0 ; )
            {
              ((DocumentEditor)owner).getUndoManager().lookupElement(temp[i], false, false) ;
            }
            DocumentUtils.applyStyleRecursive(pn, owner.getDocumentTree().getIds(),
              owner.getDocumentTree().getNames(), editor) ;
            ((DocumentEditor)owner).getUndoManager().commitPending(true) ;
            break ;
          }
        case REMOVE_LINK:
          {
            // Wraps the range in a link with no href or name, then restores the attributes carried
            // by payload on the new anchor element.
            sa = owner.wrapInLink(offset, length, (String)null, (String)null) ;
            HtmlElement pn = ((AnchorNode)owner.getChar(offset)).getAnchorElement() ;
            pn.getAttributes().setAttributes((Hashtable)payload) ;
            DocumentUtils.applyStyleRecursive(pn, owner.getDocumentTree().getIds(),
              owner.getDocumentTree().getNames(), editor) ;
            break ;
          }
        case REMOVE_BOOKMARK:
          {
            // setLink returns two groups. The first is used when the range is empty and the
            // character at offset is a LINK_IMAGE holding 'b', otherwise the second.
            ItemGroup[] pa = owner.setLink(offset, length, (Hashtable)payload, true) ;
            if (null == pa)
            {
              break ;
            }
            if (length == 0 && owner.getKind(offset) == NodeKind.LINK_IMAGE &&
                owner.getChar(offset).getChar() == 'b')
            {
              sa = pa[0] ;
              break ;
            }
            sa = pa[1] ;
            break ;
          }
        default:
          break ;
        }
      }
      catch (Exception x)
      {
      }
      return sa ;
    }

    public ItemGroup getStartRange()
    {
      ItemGroup sa = null ;
      // With a snapshot, undo is the range replacement in reverse.
      if (null != value)
      {
        try
        {
          sa = owner.deleteRange(selStart, selLength, true) ;
          editor.getEditorView().setDocumentFull(sa, true, true, false) ;
          sa = owner.loadFromParent(selStart, (ActionInfo)value) ;
        }
        catch (Exception x)
        {
          x.printStackTrace() ;
        }
        return sa ;
      }
      int startX = 0 ;
      int endY = 0 ;
      AnchorNode n = null ;
      if (owner.getChar(offset) instanceof AnchorNode)
      {
        Point location = DocumentUtils.findLinkPoint(offset, owner) ;
        startX = location.x ;
        endY = location.y ;
        n = (AnchorNode)owner.getChar(offset) ;
      }
      try
      {
        switch (mode)
        {
        case INSERT_LINK:
          // Undo rebuilds the link or bookmark from the attributes saved on the first redo.
          sa = owner.insertLink(offset, length, savedAttributes, true) ;
          break ;
        case INSERT_BOOKMARK:
          {
            ItemGroup[] pa = owner.setLink(offset, length, savedAttributes, true) ;
            if (null == pa)
            {
              break ;
            }
            if (length == 0 && owner.getKind(offset) == NodeKind.LINK_IMAGE &&
                owner.getChar(offset).getChar() == 'b')
            {
              sa = pa[0] ;
              break ;
            }
            sa = pa[1] ;
            break ;
          }
        case EDIT_LINK:
        case EDIT_BOOKMARK:
          {
            HtmlElement pn = n.getAnchorElement() ;
            AttributeSet merge = pn.getAttributes() ;
            String[] temp = new String[2] ;
            temp[0] = merge.getProperty("name") ;
            temp[1] = merge.getProperty("id") ;
            merge.setProperties(savedAttributes) ;
            for (int i = temp.length ; --i >= 0 ; )
            {
              ((DocumentEditor)owner).getUndoManager().lookupElement(temp[i], false, false) ;
            }
            DocumentUtils.applyStyleRecursive(pn, owner.getDocumentTree().getIds(),
              owner.getDocumentTree().getNames(), editor) ;
            break ;
          }
        case REMOVE_LINK:
          // Undoing a link removal clones the link span from startX through endY.
          sa = ((DocumentEditor)owner).cloneRange(startX, endY - startX + 1) ;
          break ;
        case REMOVE_BOOKMARK:
          sa = ((DocumentEditor)owner).removeBookmark(startX, true) ;
          break ;
        default:
          break ;
        }
      }
      catch (Exception x)
      {
      }
      ((DocumentEditor)owner).getUndoManager().commitPending(true) ;
      return sa ;
    }

    @Override
    public void clear()
    {
      super.clear() ;
      savedAttributes = null ;
    }
  }

  /**
   * Replaces a normalized range with its snapshot.
   */

  public static class RangeDeleteCommand extends LinkedNode
  {
    int rangeStart = 0 ;
    int rangeLength = 0 ;

    RangeDeleteCommand(int method, EditorSettings editor, int offset, int length,
        Object data)
    {
      super(editor) ;
      this.mode = method ;
      this.payload = data ;
      owner = editor.getContext() ;
      // The range is normalized once here. offset and length stay as the undo range, while
      // rangeStart and rangeLength form the redo range that setStart and setLength may move.
      Point p = EditOps.normalizeRange(new Point(offset, offset + length), owner) ;
      if (null != p)
      {
        offset = p.x ;
        length = p.y - p.x ;
      }
      this.offset = offset ;
      this.length = length ;
      rangeStart = offset ;
      rangeLength = length ;
      context = owner.getSelectionInfo(new Point(offset, length)) ;
    }

    public void setStart(int input)
    {
      rangeStart = input ;
    }

    public void setLength(int input)
    {
      rangeLength = input ;
    }

    public ItemGroup getEndRange()
    {
      // Redo normalizes again, since the setters may have moved the range after construction.
      Point adjust = EditOps.normalizeRange(new Point(rangeStart, rangeStart + rangeLength), owner) ;
      if (null != adjust)
      {
        rangeStart = adjust.x ;
        rangeLength = adjust.y - adjust.x ;
      }
      ItemGroup sa = null ;
      try
      {
        if (value == null)
        {
          value = owner.getSelectionInfo(new Point(rangeStart, rangeLength)) ;
        }
        // A range reaching the document size deletes one character fewer. Example: start 90 and
        // length 10 in size 100 deletes 9 characters.
        if (rangeStart + rangeLength < owner.getSize())
        {
          sa = owner.deleteRange(rangeStart, rangeLength, true) ;
        }
        else
        {
          sa = owner.deleteRange(rangeStart, rangeLength - 1, true) ;
        }
        editor.getEditorView().setDocumentFull(sa, true, true, false) ;
        // The snapshot loads at offset, the constructor's start, not at rangeStart.
        sa = owner.loadFromParent(offset, (ActionInfo)context) ;
      }
      catch (Exception x)
      {
        x.printStackTrace() ;
      }
      return sa ;
    }

    public ItemGroup getStartRange()
    {
      try
      {
        ItemGroup sa ;
        // Undo uses the constructor's range with the same one-short rule at the document end, and
        // refreshes the view after both the delete and the load.
        if (offset + length < owner.getSize())
        {
          sa = owner.deleteRange(offset, length, true) ;
        }
        else
        {
          sa = owner.deleteRange(offset, length - 1, true) ;
        }
        editor.getEditorView().setDocumentFull(sa, true, true, false) ;
        if (value != null)
        {
          ItemGroup sa2 = owner.loadFromParent(offset, (ActionInfo)value) ;
          editor.getEditorView().setDocumentFull(sa2, true, true, false) ;
        }
      }
      catch (Exception x)
      {
        x.printStackTrace() ;
      }
      // The result is always null; the view was already refreshed directly.
      return null ;
    }
  }

  /**
   * Replaces a normalized range with its snapshot and marks the document
   * changed on undo.
   */

  public static class RangeSelectCommand extends LinkedNode
  {
    /**
     * The alignment constants only name mode values; the redo and undo below do not branch on the
     * mode.
     */
    public static final int ALIGN_LEFT = 1 ;
    public static final int ALIGN_CENTER = 2 ;
    public static final int ALIGN_RIGHT = 3 ;
    public static final int ALIGN_NONE = 4 ;
    public static final int ALIGN_JUSTIFY = 5 ;
    int rangeStart = 0 ;
    int rangeLength = 0 ;

    RangeSelectCommand(int method, EditorSettings editor, int offset, int length,
        Object data)
    {
      super(editor) ;
      this.mode = method ;
      this.payload = data ;
      owner = editor.getContext() ;
      // Normalized once, like the other range replacements. offset and length become the undo
      // range, rangeStart and rangeLength the adjustable redo range.
      Point p = EditOps.normalizeRange(new Point(offset, offset + length), owner) ;
      if (null != p)
      {
        offset = p.x ;
        length = p.y - p.x ;
      }
      this.offset = offset ;
      this.length = length ;
      rangeStart = offset ;
      rangeLength = length ;
      context = owner.getSelectionInfo(new Point(offset, length)) ;
    }

    public void setStart(int input)
    {
      rangeStart = input ;
    }

    public void setLength(int input)
    {
      rangeLength = input ;
    }

    public ItemGroup getEndRange()
    {
      Point adjust = EditOps.normalizeRange(new Point(rangeStart, rangeStart + rangeLength), owner) ;
      if (null != adjust)
      {
        rangeStart = adjust.x ;
        rangeLength = adjust.y - adjust.x ;
      }
      ItemGroup sa = null ;
      try
      {
        if (value == null)
        {
          value = owner.getSelectionInfo(new Point(rangeStart, rangeLength)) ;
        }
        // The last position is never deleted. A range that reaches the size loses one character
        // from the delete.
        if (rangeStart + rangeLength < owner.getSize())
        {
          sa = owner.deleteRange(rangeStart, rangeLength, true) ;
        }
        else
        {
          sa = owner.deleteRange(rangeStart, rangeLength - 1, true) ;
        }
        editor.getEditorView().setDocumentFull(sa, true, true, false) ;
        sa = owner.loadFromParent(offset, (ActionInfo)context) ;
      }
      catch (Exception x)
      {
        x.printStackTrace() ;
      }
      return sa ;
    }

    public ItemGroup getStartRange()
    {
      ItemGroup sa = null ;
      try
      {
        if (offset + length < owner.getSize())
        {
          sa = owner.deleteRange(offset, length, true) ;
        }
        else
        {
          sa = owner.deleteRange(offset, length - 1, true) ;
        }
        editor.getEditorView().setDocumentFull(sa, true, true, false) ;
        if (value != null)
        {
          sa = owner.loadFromParent(offset, (ActionInfo)value) ;
        }
        else
        {
          // Without a first-redo snapshot, undo returns null after only deleting.
          sa = null ;
        }
      }
      catch (Exception x)
      {
        x.printStackTrace() ;
      }
      ((DocumentEditor)owner).changed = true ;
      return sa ;
    }
  }

  /**
   * Replaces a normalized range with its snapshot.
   */

  public static class RangeMoveCommand extends LinkedNode
  {
    int rangeStart = 0 ;
    int rangeLength = 0 ;

    RangeMoveCommand(int method, EditorSettings editor, int offset, int length,
        Object data)
    {
      super(editor) ;
      this.mode = method ;
      this.payload = data ;
      owner = editor.getContext() ;
      // Same scheme as the other range replacements: normalized once, with the constructor's range
      // kept for undo.
      Point p = EditOps.normalizeRange(new Point(offset, offset + length), owner) ;
      if (null != p)
      {
        offset = p.x ;
        length = p.y - p.x ;
      }
      this.offset = offset ;
      this.length = length ;
      rangeStart = offset ;
      rangeLength = length ;
      context = owner.getSelectionInfo(new Point(offset, length)) ;
    }

    public void setStart(int input)
    {
      rangeStart = input ;
    }

    public void setLength(int input)
    {
      rangeLength = input ;
    }

    public ItemGroup getEndRange()
    {
      // Redo re-normalizes the adjustable range before snapshotting and deleting it.
      Point adjust = EditOps.normalizeRange(new Point(rangeStart, rangeStart + rangeLength), owner) ;
      if (null != adjust)
      {
        rangeStart = adjust.x ;
        rangeLength = adjust.y - adjust.x ;
      }
      ItemGroup sa = null ;
      try
      {
        if (value == null)
        {
          value = owner.getSelectionInfo(new Point(rangeStart, rangeLength)) ;
        }
        if (rangeStart + rangeLength < owner.getSize())
        {
          sa = owner.deleteRange(rangeStart, rangeLength, true) ;
        }
        else
        {
          sa = owner.deleteRange(rangeStart, rangeLength - 1, true) ;
        }
        editor.getEditorView().setDocumentFull(sa, true, true, false) ;
        sa = owner.loadFromParent(offset, (ActionInfo)context) ;
      }
      catch (Exception x)
      {
        x.printStackTrace() ;
      }
      return sa ;
    }

    public ItemGroup getStartRange()
    {
      ItemGroup sa = null ;
      try
      {
        // Undo deletes with the constructor's range and reloads value when present; the result
        // stays null if redo never ran.
        if (offset + length < owner.getSize())
        {
          sa = owner.deleteRange(offset, length, true) ;
        }
        else
        {
          sa = owner.deleteRange(offset, length - 1, true) ;
        }
        editor.getEditorView().setDocumentFull(sa, true, true, false) ;
        if (value != null)
        {
          sa = owner.loadFromParent(offset, (ActionInfo)value) ;
        }
        else
        {
          sa = null ;
        }
      }
      catch (Exception x)
      {
        x.printStackTrace() ;
      }
      return sa ;
    }
  }

  /**
   * Creates or changes lists; inside a table the whole table range is
   * replaced.
   */

  public static class ListCommand extends LinkedNode
  {
    int rangeStart = 0 ;
    int rangeLength = 0 ;
    int tableStart = 0 ;
    int tableLength = 0 ;
    boolean listNeeded = false ;
    boolean tableMode = false ;

    ListCommand(int method, EditorSettings editor, int offset,
        int length, Object data)
    {
      super(editor) ;
      this.mode = method ;
      this.offset = offset ;
      this.length = length ;
      tableStart = offset ;
      tableLength = length ;
      // data must be a Vector holding the list type as payload, a marker type name, and optionally
      // a Boolean for table mode.
      payload = ((Vector)data).elementAt(0) ;
      String tag_name = (String)((Vector)data).elementAt(1) ;
      if (((Vector)data).size() > 2)
      {
        tableMode = (Boolean)((Vector)data).elementAt(2) ;
      }
      owner = editor.getContext() ;
      TableGrid block = owner.lookupRange(offset) ;
      // Inside a table element the whole table range is recorded and table mode is forced.
      if (block != null && block.getTableNode().getTagName().equals("table"))
      {
        tableStart = block.getTopOffset() ;
        tableLength = block.getTableHeight() ;
        tableMode = true ;
      }
      rangeStart = offset ;
      rangeLength = length ;
      int org_offset = this.offset ;
      // A start inside a table range moves to that range's top when the top is earlier.
      if (owner.hasRange(this.offset))
      {
        this.offset = owner.lookupRange(this.offset).getTopOffset() < this.offset
          ? owner.lookupRange(this.offset).getTopOffset() : this.offset ;
      }
      // The end moves out to the range's end offset when that lies further, and length is
      // measured from the new start.
      if (owner.hasRange(org_offset + this.length))
      {
        int allowed_range = org_offset + this.length ;
        this.length = (owner.lookupRange(org_offset + this.length).getBottomOffset() > allowed_range
          ? owner.lookupRange(org_offset + this.length).getBottomOffset() : allowed_range) - this.offset ;
      }
      // 1 when the existing list already uses the requested marker type
      int delta = 0 ;
      // List type of the span at the start, used to pick which list's type attribute to compare.
      BlockList.ListType nt = owner.getCellAt(this.offset).getMode() ;
      // For a bullet list the nearest ul's type is compared, for numbered or alphabet lists the
      // nearest ol's. A match sets delta to 1.
      if (!nt.equals(BlockList.ListType.NUMBERED_LIST) && !nt.equals(BlockList.ListType.ALPHABET_LIST))
      {
        if (nt.equals(BlockList.ListType.BULLET_LIST) && tag_name != null && tag_name.equals(
            ((HtmlElement)owner.getCellAt(this.offset).getParent()).findAncestor("ul").getAttributes()
              .getProperty("type")))
        {
          delta = 1 ;
        }
      }
      else if (tag_name != null && tag_name.equals(((HtmlElement)owner.getCellAt(this.offset).getParent())
          .findAncestor("ol").getAttributes().getProperty("type")))
      {
        delta = 1 ;
      }
      // listNeeded holds when payload is not NORMAL, the start's list type differs from payload or
      // the marker type differs, and both the start and end spans are in a list. Only then is the
      // range widened to the whole list.
      if (!((BlockList.ListType)payload).equals(BlockList.ListType.NORMAL) &&
          !((BlockList.ListType)payload).equals(BlockList.ListType.NORMAL) &&
          (!owner.getCellAt(this.offset).getMode().equals((BlockList.ListType)payload) || delta == 0) &&
          !owner.getCellAt(this.offset).getMode().equals(BlockList.ListType.NORMAL) &&
          !owner.getCellAt(this.offset).getMode().equals(BlockList.ListType.NORMAL) &&
          !owner.getCellAt(this.offset + this.length).getMode().equals(BlockList.ListType.NORMAL) &&
          !owner.getCellAt(this.offset + this.length).getMode().equals(BlockList.ListType.NORMAL))
      {
        listNeeded = true ;
        Span[] spa = owner.getCellRange(this.offset, this.length) ;
        int low_index = spa[0].getStart() ;
        TreeNode2 n2 = ((HtmlElement)spa[0].getParent()).findAncestor("ol") ;
        TreeNode2 n3 = ((HtmlElement)spa[0].getParent()).findAncestor("ul") ;
        HtmlElement list = null ;
        // When both an ol and a ul enclose the first span, the one that isDescendant of the other
        // is taken; otherwise whichever exists.
        if (n2 != null && n3 != null && n2.isDescendant(n3))
        {
          list = (HtmlElement)n2 ;
        }
        else if (n2 != null && n3 != null && n3.isDescendant(n2))
        {
          list = (HtmlElement)n3 ;
        }
        else if (n2 != null)
        {
          list = (HtmlElement)n2 ;
        }
        else if (n3 != null)
        {
          list = (HtmlElement)n3 ;
        }
        Vector v = new Vector() ;
        v.addElement(spa[0]) ;
        if (low_index > 0 && list != null)
        {
          // Walks spans backward from the first span while their element stays inside the list,
          // moving low_index to each span's start.
          for ( ; low_index > 0 && owner.getCellAt(low_index - 1).getParent().isDescendant(list) ;
                low_index = owner.getCellAt(low_index - 1).getStart())
          {
            if (owner.getCellAt(low_index - 1).getParent() == ((Span)v.elementAt(0)).getParent() &&
                !v.contains(owner.getCellAt(low_index - 1)))
            {
              v.insertElementAt(owner.getCellAt(low_index - 1), 0) ;
            }
          }
        }
        int high_index = spa[spa.length - 1].getEnd() ;
        if (high_index < owner.getSize() && list != null)
        {
          // Walks spans forward from the last span in the same way, moving high_index to each
          // span's end.
          for ( ; high_index < owner.getSize() && owner.getCellAt(high_index + 1).getParent().isDescendant(list) ;
                high_index = owner.getCellAt(high_index + 1).getEnd())
          {
            if (owner.getCellAt(high_index + 1).getParent() == ((Span)v.elementAt(0)).getParent() &&
                !v.contains(owner.getCellAt(high_index + 1)))
            {
              v.insertElementAt(owner.getCellAt(high_index + 1), 0) ;
            }
          }
        }
        // The new range runs from the earlier start to the later end. Example: range 40 with
        // length 10 inside a list spanning 30..70 becomes 30 with length 40.
        org_offset = this.offset + this.length ;
        this.offset = low_index < this.offset ? low_index : this.offset ;
        this.length = (high_index > org_offset ? high_index : org_offset) - this.offset ;
      }
      // Table mode snapshots the normalized table range, not the list range.
      if (tableMode)
      {
        Point p = EditOps.normalizeRange(new Point(tableStart, tableStart + tableLength), owner) ;
        if (null != p)
        {
          tableStart = p.x ;
          tableLength = p.y - p.x ;
        }
        context = owner.getSelectionInfo(new Point(tableStart, tableLength)) ;
      }
      else
      {
        context = owner.getSelectionInfo(new Point(this.offset, this.length)) ;
      }
    }

    public void setStartOffset(int input)
    {
      rangeStart = input ;
    }

    public void setLength(int input)
    {
      rangeLength = input ;
    }

    public ItemGroup getEndRange()
    {
      ItemGroup sa = null ;
      if (tableMode)
      {
        // In table mode, redo replaces the table range with the same one-short rule at the
        // document end.
        if (value == null)
        {
          value = owner.getSelectionInfo(new Point(tableStart, tableLength)) ;
        }
        ItemGroup sa2 ;
        if (tableStart + tableLength < owner.getSize())
        {
          sa2 = owner.deleteRange(tableStart, tableLength, true) ;
        }
        else
        {
          sa2 = owner.deleteRange(tableStart, tableLength - 1, true) ;
        }
        editor.getEditorView().setDocumentFull(sa2, true, true, false) ;
        try
        {
          sa2 = owner.loadFromParent(tableStart, (ActionInfo)context) ;
        }
        catch (Exception x)
        {
          x.printStackTrace() ;
        }
        return sa2 ;
      }
      try
      {
        // Redo repeats the constructor's widening on rangeStart and rangeLength, which
        // setStartOffset and setLength may have changed.
        int start = rangeStart ;
        if (owner.hasRange(rangeStart))
        {
          rangeStart = owner.lookupRange(rangeStart).getTopOffset() < rangeStart
            ? owner.lookupRange(rangeStart).getTopOffset() : rangeStart ;
        }
        if (owner.hasRange(start + rangeLength))
        {
          int allowed_range = start + rangeLength ;
          rangeLength = (owner.lookupRange(start + rangeLength).getBottomOffset() > allowed_range
            ? owner.lookupRange(start + rangeLength).getBottomOffset() : allowed_range) - rangeStart ;
        }
        // With listNeeded set, redo widens to the whole list again using the spans present now.
        if (listNeeded)
        {
          Span[] spa = owner.getCellRange(rangeStart, rangeLength) ;
          int low_index = spa[0].getStart() ;
          TreeNode2 n2 = ((HtmlElement)spa[0].getParent()).findAncestor("ol") ;
          TreeNode2 n3 = ((HtmlElement)spa[0].getParent()).findAncestor("ul") ;
          HtmlElement list = null ;
          if (n2 != null && n3 != null && n2.isDescendant(n3))
          {
            list = (HtmlElement)n2 ;
          }
          else if (n2 != null && n3 != null && n3.isDescendant(n2))
          {
            list = (HtmlElement)n3 ;
          }
          else if (n2 != null)
          {
            list = (HtmlElement)n2 ;
          }
          else if (n3 != null)
          {
            list = (HtmlElement)n3 ;
          }
          Vector v = new Vector() ;
          v.addElement(spa[0]) ;
          if (low_index > 0 && list != null)
          {
            for ( ; low_index > 0 && owner.getCellAt(low_index - 1).getParent().isDescendant(list) ;
                  low_index = owner.getCellAt(low_index - 1).getStart())
            {
              if (owner.getCellAt(low_index - 1).getParent() == ((Span)v.elementAt(0)).getParent() &&
                  !v.contains(owner.getCellAt(low_index - 1)))
              {
                v.insertElementAt(owner.getCellAt(low_index - 1), 0) ;
              }
            }
          }
          int high_index = spa[spa.length - 1].getEnd() ;
          if (high_index < owner.getSize() && list != null)
          {
            for ( ; high_index < owner.getSize() &&
                  owner.getCellAt(high_index + 1).getParent().isDescendant(list) ;
                  high_index = owner.getCellAt(high_index + 1).getEnd())
            {
              if (owner.getCellAt(high_index + 1).getParent() == ((Span)v.elementAt(0)).getParent() &&
                  !v.contains(owner.getCellAt(high_index + 1)))
              {
                v.insertElementAt(owner.getCellAt(high_index + 1), 0) ;
              }
            }
          }
          int org_offset = rangeStart + rangeLength ;
          rangeStart = low_index < rangeStart ? low_index : rangeStart ;
          rangeLength = (high_index > org_offset ? high_index : org_offset) - rangeStart ;
        }
        if (value == null)
        {
          value = owner.getSelectionInfo(new Point(rangeStart, rangeLength)) ;
        }
        // As in RangeMoveCommand, a range reaching the document length is deleted one character short.
        if (rangeStart + rangeLength < owner.getSize())
        {
          sa = owner.deleteRange(rangeStart, rangeLength, true) ;
        }
        else
        {
          sa = owner.deleteRange(rangeStart, rangeLength - 1, true) ;
        }
        editor.getEditorView().setDocumentFull(sa, true, true, false) ;
        // The snapshot is reloaded at the constructor's adjusted offset.
        sa = owner.loadFromParent(offset, (ActionInfo)context) ;
      }
      catch (Exception x)
      {
        x.printStackTrace() ;
      }
      return sa ;
    }

    public ItemGroup getStartRange()
    {
      // In table mode, undo replaces the table range with value and returns null after refreshing
      // the view itself.
      if (tableMode)
      {
        try
        {
          ItemGroup sa ;
          if (tableStart + tableLength < owner.getSize())
          {
            sa = owner.deleteRange(tableStart, tableLength, true) ;
          }
          else
          {
            sa = owner.deleteRange(tableStart, tableLength - 1, true) ;
          }
          editor.getEditorView().setDocumentFull(sa, true, true, false) ;
          if (value != null)
          {
            ItemGroup sa2 = owner.loadFromParent(tableStart, (ActionInfo)value) ;
            editor.getEditorView().setDocumentFull(sa2, true, true, false) ;
          }
        }
        catch (Exception x)
        {
          x.printStackTrace() ;
        }
        return null ;
      }
      try
      {
        ItemGroup sa ;
        // Undo deletes the constructor's adjusted range and reloads value; the result is always
        // null.
        if (offset + length < owner.getSize())
        {
          sa = owner.deleteRange(offset, length, true) ;
        }
        else
        {
          sa = owner.deleteRange(offset, length - 1, true) ;
        }
        editor.getEditorView().setDocumentFull(sa, true, true, false) ;
        if (value != null)
        {
          ItemGroup sa2 = owner.loadFromParent(offset, (ActionInfo)value) ;
          editor.getEditorView().setDocumentFull(sa2, true, true, false) ;
        }
      }
      catch (Exception x)
      {
        x.printStackTrace() ;
      }
      return null ;
    }
  }

  /**
   * Deletes backward (DELETE_BACKWARD), forward or a whole span, replacing a normalized range.
   */

  public static class DivCommand extends LinkedNode
  {
    public static final int DELETE_BACKWARD = 1 ;
    public static final int DELETE_FORWARD = 2 ;
    public static final int DELETE_SPAN = 3 ;
    boolean pending = false ;

    /**
     * Key of a Boolean in a Map payload telling whether orphaned block
     * elements are kept.
     */

    public static final String PRESERVE_DIV_KEY = "preserve_div" ;
    boolean collectDivs = false ;
    int insertedLength = 0 ;
    int oldLength ;
    int divStart ;
    int divLength ;
    int extraStart = 0 ;
    Vector collectedDivs = new Vector() ;
    int rangeStart ;
    int rangeLength ;
    int pendingDelta = 0 ;
    boolean flushed = false ;
    /**
     * Defaults to true. A Map payload with a Boolean under preserve_div overrides it, and undo
     * passes it to deleteRangeNotifying.
     */
    boolean preserveDiv = true ;

    DivCommand(int method, EditorSettings editor, int offset, int length,
        Object data)
    {
      super(editor) ;
      this.mode = method ;
      this.offset = offset ;
      this.length = length ;
      this.payload = data ;
      if (payload != null && payload instanceof Map)
      {
        Object flag = ((Map)payload).get("preserve_div") ;
        if (flag != null && flag instanceof Boolean)
        {
          preserveDiv = (Boolean)flag ;
        }
      }
      owner = editor.getContext() ;
      if (0 != mode)
      {
        rangeStart = this.offset ;
        rangeLength = this.length ;
        if (DELETE_SPAN == mode)
        {
          // DELETE_SPAN on a range that reaches the end of the document shifts one position back and
          // grows by one, so the end stays fixed. Example: start 95 with 5 characters in a length
          // of 100 becomes start 94 with 6. Any other range is treated as DELETE_FORWARD.
          if (0 < rangeStart && owner.getSize() <= rangeStart + rangeLength)
          {
            rangeLength++ ;
            rangeStart-- ;
          }
          else
          {
            mode = DELETE_FORWARD ;
          }
        }
        // Each widening step is applied only when it returns a change, and each starts from the
        // range produced so far.
        Point p = EditOps.normalizeRange(new Point(rangeStart, rangeStart + rangeLength), owner) ;
        if (null != p)
        {
          rangeStart = p.x ;
          rangeLength = p.y - p.x ;
        }
        Point p1 = EditOps.adjustToBlockBoundary(new Point(rangeStart, rangeStart + rangeLength), false, owner) ;
        if (null != p1)
        {
          rangeStart = p1.x ;
          rangeLength = p1.y - p1.x ;
        }
        Point p2 = EditOps.expandSelection(new Point(rangeStart, rangeStart + rangeLength), false, owner) ;
        if (null != p2)
        {
          rangeStart = p2.x ;
          rangeLength = p2.y - p2.x ;
        }
        context = owner.getSelectionInfo(new Point(rangeStart, rangeLength)) ;
        // Becomes the length plus the growth once setData adds the size.
        pendingDelta = rangeLength - owner.getSize() ;
      }
    }

    @Override
    public void setData(Object input)
    {
      if (0 != mode && !flushed)
      {
        pendingDelta += owner.getSize() ;
        flushed = true ;
      }
    }

    @Override
    public String getLabel()
    {
      // The label is fixed on the first call: backward delete gets one key, every other mode the
      // other.
      if (null == label)
      {
        switch (mode)
        {
        case DELETE_BACKWARD:
          label = "URRTB" ;
          break ;
        default:
          label = "URRTD" ;
          break ;
        }
      }
      return label ;
    }

    public ItemGroup getEndRange()
    {
      ItemGroup sa = null ;
      try
      {
        if (0 != mode)
        {
          // On redo, the grown range is snapshotted once into value and deleted before the reload.
          if (0 < pendingDelta)
          {
            if (null == value)
            {
              value = owner.getSelectionInfo(new Point(rangeStart, pendingDelta)) ;
            }
            sa = owner.deleteRange(rangeStart, pendingDelta, true) ;
            editor.getEditorView().setDocumentFull(sa, true, true, false) ;
          }
          pending = false ;
        }
        if (pending)
        {
          if (collectDivs)
          {
            for (int i = 0 ; i < collectedDivs.size() ; ++i)
            {
              sa = owner.deleteRange(owner.indexOfElement((CharacterNode)collectedDivs.elementAt(i)), 1, true) ;
              editor.getEditorView().setDocumentFull(sa, true, true, false) ;
            }
            collectedDivs.removeAllElements() ;
          }
          if (insertedLength + extraStart - oldLength > 0 && owner.getSize() != 1)
          {
            sa = owner.deleteChars(divStart, insertedLength + extraStart - oldLength) ;
            editor.getEditorView().setDocumentFull(sa, true, true, false) ;
          }
          sa = owner.loadFromParent(divStart, (ActionInfo)context) ;
        }
        else
        {
          // The usual redo reloads context at rangeStart, narrowing a multi-span result to its
          // last span after refreshing the view.
          sa = owner.loadFromParent(rangeStart, (ActionInfo)context) ;
          Span[] spa = sa.getNodes() ;
          if (spa.length > 1)
          {
            editor.getEditorView().setDocumentFull(sa, true, true, false) ;
            Span s = spa[spa.length - 1] ;
            sa = new ItemGroup(s.getStart(), s.getDepth(), new Span[] { s }, ItemGroup.INTERMEDIATE) ;
          }
        }
      }
      catch (Exception x)
      {
        x.printStackTrace() ;
      }
      return sa ;
    }

    public ItemGroup getStartRange()
    {
      ItemGroup sa = null ;
      try
      {
        // A recorded grown range makes undo skip the ElementItem collection.
        if (0 != mode && 0 < pendingDelta)
        {
          collectDivs = false ;
        }
        if (collectDivs)
        {
          // Collects each non-empty, allowed ElementItem in the range whose parent item has not
          // already been listed.
          for (int i = offset ; i < offset + length ; ++i)
          {
            if (owner.getChar(i) instanceof ElementItem)
            {
              ElementItem li = (ElementItem)owner.getChar(i) ;
              if (!li.isEmptyTag() && li.isAllowed() && !collectedDivs.contains(li.getParentItem()))
              {
                collectedDivs.addElement(owner.getChar(i)) ;
              }
            }
          }
        }
        Span sp ;
        // DELETE_SPAN undo first tries to select a span that covers exactly offset and length. The
        // range paths run only if that yields nothing.
        if (DELETE_SPAN == mode && owner.getSize() > offset && null != (sp = owner.getCellAt(offset)) &&
            offset == sp.getStart() && length == sp.getDepth())
        {
          sa = owner.applySpan(sp) ;
        }
        if (sa == null)
        {
          // With a first-redo snapshot, undo deletes the constructor's range and reloads it;
          // otherwise it only deletes length characters at offset.
          if (0 != pendingDelta && null != value)
          {
            sa = owner.deleteRangeNotifying(rangeStart, rangeLength, true, preserveDiv) ;
            editor.getEditorView().setDocumentFull(sa, true, true, false) ;
            sa = owner.loadFromParent(rangeStart, (ActionInfo)value) ;
            Span[] spa = sa.getNodes() ;
            if (spa.length > 1)
            {
              editor.getEditorView().setDocumentFull(sa, true, true, false) ;
              Span s = spa[spa.length - 1] ;
              sa = new ItemGroup(s.getStart(), s.getDepth(), new Span[] { s }, ItemGroup.INTERMEDIATE) ;
            }
          }
          else
          {
            sa = owner.deleteRangeNotifying(offset, length, true, preserveDiv) ;
          }
        }
      }
      catch (Exception x)
      {
      }
      return sa ;
    }
  }

  /**
   * Inserts text; with a non-zero method the insertion replaces a
   * normalized range.
   */

  public static class RowCommand extends LinkedNode
  {
    /**
     * Set from Vector data. A value of 1 makes undo set action 15 on the snapshot before reloading
     * it.
     */
    Integer columnIndex = null ;
    int rowStart ;
    int rowLength = 0 ;
    int remaining = 0 ;
    int originalStart = 0 ;
    /**
     * Starts true, and the non-zero mode clears it so that setData adjusts the size once.
     */
    boolean finished = true ;

    RowCommand(int method, EditorSettings editor, int offset, int length,
        Object data)
    {
      super(editor) ;
      this.mode = method ;
      this.offset = offset ;
      this.length = length ;
      owner = editor.getContext() ;
      originalStart = this.offset ;
      // A non-zero mode runs the full widening with sliding on both block edges and inline
      // elements, snapshots the result, and returns early.
      if (0 != mode)
      {
        finished = false ;
        rowStart = this.offset ;
        rowLength = this.length ;
        Point start_point = new Point(rowStart, rowStart + rowLength) ;
        EditOps.normalizeRange(start_point, owner) ;
        EditOps.adjustForAnchor(start_point, true, owner) ;
        EditOps.adjustToBlockBoundary(start_point, true, owner) ;
        EditOps.expandSelection(start_point, true, owner) ;
        start_point.y -= start_point.x ;
        rowStart = start_point.x ;
        rowLength = start_point.y ;
        context = owner.getSelectionInfo(start_point) ;
        remaining = rowLength - owner.getSize() ;
        return ;
      }
      // In mode 0, the sliding split search may move the range first; originalStart follows the
      // start by the same shift.
      Point split_point = EditOps.findSplitPointInner(this.offset, this.offset + this.length, true, owner) ;
      if (null != split_point)
      {
        originalStart += split_point.x - this.offset ;
        this.offset = split_point.x ;
        this.length = split_point.y - split_point.x ;
      }
      if (0 != mode)
      {
        Point input = DocumentUtils.snapSelectionPoint(owner,
          new Point(this.offset, this.offset + this.length), true) ;
        this.offset = input.x ;
        this.length = input.y - input.x ;
        Point split_point2 = EditOps.findSplitPointInner(this.offset, this.offset + this.length, true, owner) ;
        if (null != split_point2)
        {
          this.offset = split_point2.x ;
          this.length = split_point2.y - split_point2.x ;
        }
      }
      // Vector data carries an Integer payload and a column index; any other data is the payload
      // itself.
      if (data instanceof Vector)
      {
        this.payload = (Integer)((Vector)data).elementAt(0) ;
        columnIndex = (Integer)((Vector)data).elementAt(1) ;
      }
      else
      {
        this.payload = data ;
      }
      context = owner.getSelectionInfo(new Point(this.offset, this.length)) ;
      // Mode 0 never reaches setData's adjustment, so remaining stays the length minus the size.
      remaining = this.length - owner.getSize() ;
    }

    @Override
    public void setData(Object input)
    {
      if (0 != mode && !finished)
      {
        remaining += owner.getSize() ;
        finished = true ;
      }
    }

    public ItemGroup getEndRange()
    {
      ItemGroup sa = null ;
      try
      {
        int pay_length = 0 ;
        // The redo length comes from the payload: a String's length or an Integer's value,
        // otherwise 0.
        if (payload instanceof String)
        {
          pay_length = ((String)payload).length() ;
        }
        else if (payload instanceof Integer)
        {
          pay_length = (Integer)payload ;
        }
        // Non-zero mode: the grown range is snapshotted once, replaced by context, and narrowed to
        // the last span.
        if (0 != mode && 0 < remaining && 0 < rowLength)
        {
          if (null == value)
          {
            value = owner.getSelectionInfo(new Point(rowStart, remaining)) ;
          }
          sa = owner.deleteRange(rowStart, remaining, true) ;
          editor.getEditorView().setDocumentFull(sa, true, true, false) ;
          sa = owner.loadFromParent(rowStart, (ActionInfo)context) ;
          Span[] spa = sa.getNodes() ;
          if (spa.length > 1)
          {
            editor.getEditorView().setDocumentFull(sa, true, true, false) ;
            Span s = spa[spa.length - 1] ;
            sa = new ItemGroup(s.getStart(), s.getDepth(), new Span[] { s }, ItemGroup.INTERMEDIATE) ;
          }
          return sa ;
        }
        // Otherwise redo snapshots and deletes pay_length characters at offset before reloading
        // context.
        if (value == null && pay_length > 0)
        {
          value = owner.getSelectionInfo(new Point(offset, pay_length)) ;
        }
        if (pay_length > 0)
        {
          sa = owner.deleteRange(offset, pay_length, true) ;
          editor.getEditorView().setDocumentFull(sa, true, true, false) ;
        }
        sa = owner.loadFromParent(offset, (ActionInfo)context) ;
      }
      catch (Exception x)
      {
      }
      return sa ;
    }

    public ItemGroup getStartRange()
    {
      ItemGroup sa = null ;
      try
      {
        // Undo for a non-zero mode deletes rowLength characters, the length at construction, and
        // reloads the first-redo snapshot.
        if (0 != mode && 0 < remaining && 0 < rowLength)
        {
          sa = owner.deleteRange(rowStart, rowLength, true) ;
          if (value != null)
          {
            editor.getEditorView().setDocumentFull(sa, true, true, false) ;
            sa = owner.loadFromParent(rowStart, (ActionInfo)value) ;
            Span[] spa = sa.getNodes() ;
            if (spa.length > 1)
            {
              editor.getEditorView().setDocumentFull(sa, true, true, false) ;
              Span s = spa[spa.length - 1] ;
              return new ItemGroup(s.getStart(), s.getDepth(), new Span[] { s }, ItemGroup.INTERMEDIATE) ;
            }
          }
          return sa ;
        }
        sa = owner.deleteRange(offset, length, true) ;
        editor.getEditorView().setDocumentFull(sa, true, true, false) ;
        // Column index 1 marks the snapshot with action 15 before it is reloaded.
        if (columnIndex != null && columnIndex.intValue() == 1)
        {
          ((ActionInfo)value).setAction(15, 0) ;
        }
        if (value != null)
        {
          sa = owner.loadFromParent(offset, (ActionInfo)value) ;
        }
        else
        {
          sa = null ;
        }
      }
      catch (Exception x)
      {
      }
      return sa ;
    }

    public void setPayload(Object data)
    {
      payload = data ;
    }
  }

  /**
   * Deletes text (backspace/delete), including splitting or leaving list
   * items when a newline is removed from a single list item.
   */

  public static class TypingCommand extends LinkedNode
  {
    public static final int MODE_1 = 1 ;
    public static final int MODE_2 = 2 ;
    public static final int MODE_3 = 3 ;
    public static final int PARAGRAPH_AFTER_TABLE = 4 ;
    private int lineStart ;
    private int lineLength ;
    private int pendingLength = 0 ;
    /**
     * Starts true and is cleared only at the end of the general constructor path, so setData does
     * nothing for the early-return modes.
     */
    private boolean started = true ;
    private boolean listMode = false ;
    private TreeNode2 listNode = null ;
    private BlockList.ListType listType = null ;
    private byte listFlags = 0 ;
    private boolean wasNested = false ;
    private int listRangeStart = 0 ;
    private int listRangeEnd = 0 ;
    private TreeNode2 listRoot = null ;
    private TreeNode2 listBoundary = null ;

    TypingCommand(int method, EditorSettings editor, int offset, int length,
        Object data)
    {
      super(editor) ;
      this.mode = method ;
      this.offset = offset ;
      this.length = length ;
      this.payload = data ;
      owner = editor.getContext() ;
      // MODE_3 and PARAGRAPH_AFTER_TABLE need nothing prepared. PARAGRAPH_AFTER_TABLE undo deletes
      // the character after offset, and its redo inserts the paragraph after the table again.
      if (MODE_3 == this.mode)
      {
        return ;
      }
      if (this.mode == PARAGRAPH_AFTER_TABLE)
      {
        return ;
      }
      // A lone newline in a single list item switches to list mode. With the editor's enabled
      // flag, the list child is snapshotted for replacement; otherwise the item is prepared for
      // splitting.
      if (data instanceof String && ((String)data).equalsIgnoreCase("\n") && owner.isSingleListItem(offset))
      {
        if (((DocumentEditor)owner).enabled)
        {
          prepareListToggle() ;
        }
        else
        {
          prepareListSplit() ;
        }
        return ;
      }
      CharacterNode chnd = owner.getChar(this.offset) ;
      boolean use_string = true ;
      // use_string stays true unless data is a String without a newline and length is not -1.
      if (null != data && data instanceof String && -1 != this.length)
      {
        use_string = ((String)data).indexOf("\n") != -1 ;
      }
      if (chnd.getParent() instanceof StyledElement && !use_string)
      {
        // Inside an empty-tag element, the start moves to the character before its span. If that
        // falls before the first index, length becomes -1 and the start is the first index.
        if (((HtmlElement)chnd.getParent()).isSelfClosing())
        {
          this.offset = owner.getCellAt(this.offset).getStart() - 1 ;
          if (this.offset < owner.getFirstIndex())
          {
            this.length = -1 ;
            this.offset = owner.getFirstIndex() ;
          }
          else
          {
            TreeNode2 node = owner.getCellAt(this.offset).getParent() ;
            if (node instanceof StyledElement)
            {
              TableGrid table = owner.lookupRange(this.offset) ;
              TableGrid.Cell cell = null ;
              if (null != table)
              {
                cell = table.getCellAt(this.offset) ;
              }
              HtmlElement elem = (HtmlElement)node ;
              if (elem.isSelfClosing() || elem.isBlockElement() ||
                  null != cell && !cell.containsPosition(this.offset + 1))
              {
                this.length = -1 ;
                this.offset++ ;
              }
            }
          }
        }
        else if (owner.getSize() - 2 > this.offset && chnd instanceof ElementItem &&
            ((ElementItem)chnd).isOpeningTag())
        {
          this.offset++ ;
        }
        else
        {
          // A closing ElementItem just before offset in the same element pulls the start back one.
          CharacterNode prev_chnd ;
          if (this.offset > owner.getFirstIndex() &&
              (prev_chnd = owner.getChar(this.offset - 1)) instanceof ElementItem &&
              !((ElementItem)prev_chnd).isOpeningTag() && prev_chnd.getParent() == chnd.getParent())
          {
            this.offset-- ;
          }
        }
      }
      lineStart = this.offset ;
      lineLength = 0 ;
      Point p ;
      // With a newline involved and the start on a boundary, one character is taken and widened to
      // table blocks and block edges.
      if (use_string && isBoundary(this.offset))
      {
        lineLength++ ;
        p = new Point(lineStart, lineStart + lineLength) ;
        if (null != normalizeRange(p, owner))
        {
          lineStart = p.x ;
          lineLength = p.y - p.x ;
        }
        if (null != adjustToBlockBoundary(p, true, owner))
        {
          lineStart = p.x ;
          lineLength = p.y - p.x ;
        }
      }
      else
      {
        p = new Point(lineStart, lineStart + lineLength) ;
        // Otherwise the range is empty, and with a newline involved only the anchor rule can widen
        // it.
        if (use_string && null != adjustForAnchor(p, true, owner))
        {
          lineStart = p.x ;
          lineLength = p.y - p.x ;
        }
      }
      // expandSelection runs in both cases, sliding only when a newline is involved.
      if (null != expandSelection(p, use_string, owner))
      {
        lineStart = p.x ;
        lineLength = p.y - p.x ;
      }
      else if (length == 1 && use_string)
      {
        try
        {
          Span start_span = owner.getCellAt(offset) ;
          if (start_span.isInList())
          {
            HtmlElement list_item = ((HtmlElement)start_span.getParent()).findAncestor("li", null, true, null) ;
            if (list_item != null)
            {
              lineLength = ((Span)((DocumentEditor)owner).collectNodes(list_item, 0, owner.getSize(), true)
                .lastElement()).getEnd() - 1 - offset ;
            }
          }
        }
        catch (Exception x)
        {
          lineLength = 0 ;
        }
      }
      // A snapshot is taken only for a positive length; otherwise redo works without context.
      if (0 < lineLength)
      {
        context = owner.getSelectionInfo(new Point(lineStart, lineLength)) ;
      }
      pendingLength = lineLength - owner.getSize() ;
      started = false ;
      // length -1 marks that setData still has to work out the size change.
      this.length = -1 ;
    }

    @Override
    public void setData(Object input)
    {
      // On the first call, pendingLength becomes the range length plus the growth and length
      // becomes the growth alone. Example: lineLength 3, size 100 at construction and 98 now gives
      // pendingLength 1 and length -2.
      if ((null != context || -1 == length) && !started && !listMode)
      {
        pendingLength += owner.getSize() ;
        started = true ;
        length = pendingLength - lineLength ;
      }
      // In list mode every setData call may push the end of the list range further.
      if (listMode)
      {
        extendListRange() ;
      }
    }

    public ItemGroup getEndRange()
    {
      ItemGroup sa = null ;
      try
      {
        // This mode's redo deletes the single character after offset.
        if (mode == PARAGRAPH_AFTER_TABLE)
        {
          return owner.deleteChars(offset + 1, 1) ;
        }
        if (listMode)
        {
          if (((DocumentEditor)owner).enabled)
          {
            return deleteListRange() ;
          }
          return applyListChange() ;
        }
        if (null != context || 0 < pendingLength)
        {
          // Without a snapshot, the start may first step past a newline that directly follows a
          // table.
          if (null == context)
          {
            lineStart = adjustForNewline(new Point(lineStart, pendingLength), owner).x ;
          }
          if (null == value && 0 < pendingLength)
          {
            value = owner.getSelectionInfo(new Point(lineStart, pendingLength)) ;
          }
          if (0 < pendingLength)
          {
            sa = owner.deleteRange(lineStart, pendingLength, true) ;
          }
          if (null != context)
          {
            if (null != sa)
            {
              editor.getEditorView().setDocumentFull(sa, true, true, false) ;
            }
            sa = owner.loadFromParent(lineStart, (ActionInfo)context) ;
          }
          return sa ;
        }
        // Without a grown range, redo snapshots length characters at offset; after setData, length
        // holds the size change.
        if (value == null)
        {
          value = owner.getSelectionInfo(new Point(offset, length)) ;
        }
        // A lone newline payload on an EditSurface counts and moves the markers, deletes the
        // newline after them, and swaps the line markers back. Any other newline is deleted with
        // the false flag.
        if (((String)payload).length() == 1 && ((String)payload).charAt(0) == '\n')
        {
          if (owner.getChar(offset) instanceof EditSurface)
          {
            int down_count = ((DocumentEditor)owner).countAndMoveMarkers(offset, true) ;
            sa = owner.deleteChars(offset + down_count, 1) ;
            editor.getEditorView().setDocumentFull(sa, true, true, false) ;
            sa = swapLineRows(offset + down_count, down_count, owner) ;
          }
          else
          {
            sa = owner.deleteRange(offset, length, false) ;
          }
        }
        else if (offset - 1 > 0 && offset + 1 < owner.getSize() &&
            owner.getChar(offset + 1) instanceof HorizontalRuleElement)
        {
          value = owner.getSelectionInfo(new Point(offset - 1, length)) ;
          sa = owner.deleteRange(offset - 1, length, true) ;
        }
        else
        {
          sa = owner.deleteRange(offset, length, true) ;
        }
      }
      catch (Exception x)
      {
        x.printStackTrace() ;
      }
      return sa ;
    }

    public ItemGroup getStartRange()
    {
      ItemGroup sa = null ;
      try
      {
        if (listMode)
        {
          return ((DocumentEditor) editor.getContext()).outdentItem(offset) ;
        }
        if (mode == PARAGRAPH_AFTER_TABLE)
        {
          return ((DocumentEditor) editor.getContext()).breakParagraph(offset) ;
        }
        // Undo of a grown range deletes lineLength characters, the length at construction, and
        // reloads value, narrowing to the last span.
        if (0 < lineLength || 0 < pendingLength)
        {
          if (0 < lineLength)
          {
            sa = owner.deleteRange(lineStart, lineLength, true) ;
          }
          if (null != value)
          {
            if (null != sa)
            {
              editor.getEditorView().setDocumentFull(sa, true, true, false) ;
            }
            sa = owner.loadFromParent(lineStart, (ActionInfo)value) ;
            Span[] spa = sa.getNodes() ;
            if (spa.length > 1)
            {
              editor.getEditorView().setDocumentFull(sa, true, true, false) ;
              Span s = spa[spa.length - 1] ;
              return new ItemGroup(s.getStart(), s.getDepth(), new Span[] { s }, ItemGroup.INTERMEDIATE) ;
            }
          }
          return sa ;
        }
        // When a horizontal rule sits at offset, the snapshot reloads one position earlier,
        // matching the shifted redo.
        if (offset - 1 > 0 && owner.getChar(offset) instanceof HorizontalRuleElement)
        {
          sa = owner.loadFromParent(offset - 1, (ActionInfo)value) ;
        }
        else
        {
          sa = owner.loadFromParent(offset, (ActionInfo)value) ;
        }
      }
      catch (Exception x)
      {
      }
      return sa ;
    }

    /**
     * Moves the recorded list item back into a list, creating one if needed.
     */

    ItemGroup applyListChange()
    {
      Span sp = editor.getContext().getCellAt(offset) ;
      HtmlElement li = (HtmlElement)sp.getParent() ;
      HtmlElement list = (HtmlElement)li.getParent() ;
      String tag_name = list != null ? list.getTagName() : null ;
      // If the item's parent is a ul or ol, the saved clone is appended to it. When the item had
      // following siblings, the element after it is merged into that list and then removed.
      if (tag_name != null && (tag_name.equalsIgnoreCase("ul") || tag_name.equalsIgnoreCase("ol")))
      {
        appendListItem(listNode, list) ;
        if (wasNested)
        {
          HtmlElement child = (HtmlElement)li.nextSibling() ;
          DocumentUtils.moveNodesAppend(child, list, editor.getContext()) ;
          child.getParent().removeNode(child, true) ;
        }
      }
      else
      {
        // Otherwise a new list of the saved type is inserted before the item, styled, and given
        // the clone.
        HtmlElement surrogate = null ;
        if (listType == BlockList.ListType.NUMBERED_LIST)
        {
          surrogate = new StyledElement("ol") ;
        }
        else if (listType == BlockList.ListType.BULLET_LIST)
        {
          surrogate = new StyledElement("ul") ;
        }
        else if (listType == BlockList.ListType.ALPHABET_LIST)
        {
          surrogate = new StyledElement("ol") ;
        }
        li.getParent().insertBefore(surrogate, li) ;
        surrogate.applyStyles(editor.getContext().getDocumentTree().getIds(),
          editor.getContext().getDocumentTree().getNames(), editor) ;
        appendListItem(listNode, surrogate) ;
      }
      // The span takes back its saved kind, mode and parent, the character at offset is
      // reparented, and the replaced element is removed.
      sp.setKind(listFlags) ;
      sp.setMode(listType) ;
      sp.setParent(listNode) ;
      editor.getContext().getChar(offset).setParent(listNode) ;
      li.getParent().removeNode(li, true) ;
      // The result covers one position from the span start, with the previous span included unless
      // offset is the first index.
      return new ItemGroup(sp.getStart(), 1, offset == editor.getContext().getFirstIndex()
          ? new Span[] { sp }
          : new Span[] { editor.getContext().getPreviousCell(sp), sp }, ItemGroup.INTERMEDIATE) ;
    }

    /**
     * Appends a node to a list, wrapping it in an LI as needed.
     */

    void appendListItem(TreeNode2 clone, HtmlElement target)
    {
      // An li clone is appended directly; anything else is wrapped in a new li. Styles are applied
      // recursively either way.
      if (((HtmlElement)clone).getTagName().equalsIgnoreCase("li"))
      {
        target.appendChild(clone) ;
        DocumentUtils.applyStyleRecursive((HtmlElement)clone,
          editor.getContext().getDocumentTree().getIds(),
          editor.getContext().getDocumentTree().getNames(), editor) ;
      }
      else
      {
        HtmlElement sub_item = new StyledElement("li") ;
        sub_item.appendChild(clone) ;
        target.appendChild((TreeNode2)sub_item) ;
        DocumentUtils.applyStyleRecursive(sub_item,
          editor.getContext().getDocumentTree().getIds(),
          editor.getContext().getDocumentTree().getNames(), editor) ;
      }
    }

    void prepareListSplit()
    {
      listMode = true ;
      Span sp = editor.getContext().getCellAt(offset) ;
      HtmlElement li = (HtmlElement)sp.getParent() ;
      // Clones the element of the span at offset and saves its list type and kind for
      // applyListChange.
      listNode = (HtmlElement)((HtmlElement)sp.getParent()).clone() ;
      listType = sp.getMode() ;
      listFlags = sp.getKind() ;
      // The element must be an li or sit directly inside one; anything else throws. wasNested
      // records whether a sibling follows that li.
      if (!li.getTagName().equalsIgnoreCase("li"))
      {
        if (!((HtmlElement)li.getParent()).getTagName().equalsIgnoreCase("li"))
        {
          throw new RuntimeException("Operation can't be performed") ;
        }
        wasNested = li.getParent().nextSibling() != null ;
      }
      else
      {
        wasNested = li.nextSibling() != null ;
      }
    }

    /**
     * Records the range of the list child that holds the caret.
     */

    void prepareListToggle()
    {
      listMode = true ;
      Span sp = editor.getContext().getCellAt(offset) ;
      HtmlElement li = (HtmlElement)sp.getParent() ;
      HtmlElement list = ((DocumentEditor)owner).getListContainer(li) ;
      TreeNode2 node = li ;
      // Climbs from the span's element to the direct child of the list container.
      while (!node.getParent().equals(list))
      {
        node = node.getParent() ;
      }
      Span first = sp ;
      // Walks spans backward and then forward while contains(node) holds for the span's element.
      // The range runs from the start of the first span outside before, or the first index, to the
      // end of the first span outside after, or the size.
      while (null != first && ((HtmlElement)first.getParent()).contains(node))
      {
        first = owner.getPreviousCell(first) ;
      }
      int start = null == first ? owner.getFirstIndex() : first.getStart() ;
      Span next = sp ;
      while (null != next && ((HtmlElement)next.getParent()).contains(node))
      {
        next = owner.getNextCell(next) ;
      }
      int end = null == next ? owner.getSize() : next.getEnd() ;
      int length2 = end - start ;
      Point p ;
      // The range then goes through the usual widening steps before being snapshotted.
      if (null != (p = normalizeRange(new Point(start, start + length2), owner)))
      {
        start = p.x ;
        length2 = p.y - p.x ;
      }
      if (null != (p = adjustToBlockBoundary(new Point(start, start + length2), false, owner)))
      {
        start = p.x ;
        length2 = p.y - p.x ;
      }
      if (null != (p = expandSelection(new Point(start, start + length2), false, owner)))
      {
        start = p.x ;
        length2 = p.y - p.x ;
      }
      context = owner.getSelectionInfo(new Point(start, length2)) ;
      listRangeStart = start ;
      listRangeEnd = start + length2 ;
      // The sibling after the list child is kept as the limit for later extension.
      listBoundary = node.nextSibling() ;
      listRoot = node ;
    }

    void extendListRange()
    {
      Span sp = owner.getCellAt(offset) ;
      HtmlElement li = (HtmlElement)sp.getParent() ;
      // Nothing changes when the element at offset has no next sibling or that sibling is the
      // recorded boundary.
      if (li.nextSibling() == null)
      {
        return ;
      }
      if (li.nextSibling().equals(listBoundary))
      {
        return ;
      }
      HtmlElement node = (HtmlElement)li.nextSibling() ;
      Span next_span = owner.getNextCell(sp) ;
      while (null != next_span && ((HtmlElement)next_span.getParent()).contains(node))
      {
        next_span = owner.getNextCell(next_span) ;
      }
      // Otherwise the end moves to the end of the first span past that sibling, or to the size.
      listRangeEnd = null == next_span ? owner.getSize() : next_span.getEnd() ;
    }

    ItemGroup deleteListRange()
    {
      ItemGroup sa = null ;
      try
      {
        // The end is clamped to the last position before the range is replaced.
        if (listRangeEnd >= owner.getSize())
        {
          listRangeEnd = owner.getSize() - 1 ;
        }
        sa = owner.deleteRange(listRangeStart, listRangeEnd - listRangeStart, true) ;
        editor.getEditorView().setDocumentFull(sa, true, true, false) ;
        sa = owner.loadFromParent(listRangeStart, (ActionInfo)context) ;
      }
      catch (Exception x)
      {
        x.printStackTrace() ;
      }
      return sa ;
    }

    private boolean isBoundary(int offset)
    {
      boolean isBoundary = false ;
      Span sp ;
      HtmlElement n ;
      // A boundary is an offset at the start of its span, with characters after it, in an element
      // that is neither self-closing nor a paragraph tag.
      if (0 <= offset && owner.getSize() > offset + 1 && offset <= (sp = owner.getCellAt(offset)).getStart() &&
          !(n = (HtmlElement)sp.getParent()).isSelfClosing() && !StyledElement.isParagraphTag(n.getTagName()))
      {
        TreeNode2 parent = 0 >= offset ? null : owner.getChar(offset - 1).getParent().commonAncestor(n) ;
        // The offset also must not be inside a table that findAncestor finds below the common
        // ancestor with the preceding character.
        if (null == (n == parent ? null : n.findAncestor("table", null, false, parent)))
        {
          isBoundary = true ;
        }
      }
      return isBoundary ;
    }
  }

  /**
   * Changes tables, rows and cells, or replaces a normalized range.
   */

  public static class TableEditCommand extends LinkedNode
  {
    public static final int INSERT_TABLE = 1 ;
    public static final int INSERT_ROW = 2 ;
    public static final int INSERT_COLUMN = 3 ;
    public static final int DELETE_TABLE = 4 ;
    public static final int DELETE_ROW = 5 ;
    public static final int DELETE_COLUMN = 6 ;
    public static final int TABLE_PROPERTIES = 7 ;
    public static final int ROW_PROPERTIES = 8 ;
    public static final int COLUMN_PROPERTIES = 9 ;
    public static final int CELL_PROPERTIES = 10 ;
    public static final int MERGE_CELLS = 11 ;
    public static final int SPLIT_CELL = 12 ;
    public static final int MODE_13 = 13 ;
    /**
     * Attributes captured at construction: the table node's for TABLE_PROPERTIES, the cell's for
     * CELL_PROPERTIES. Redo applies them.
     */
    private AttributeSet rowTemplate = null ;
    /**
     * Attributes present just before each redo; undo applies them.
     */
    private AttributeSet rowSnapshot = null ;
    /**
     * Per-slot cell attributes and spans at construction, indexed by row times column count plus
     * cell index. The New arrays hold the same after redo, captured once.
     */
    private AttributeSet[] cellSnapshots ;
    private AttributeSet[] cellSnapshotsNew = null ;
    private int[] originalSpans ;
    private int[] newSpans ;
    private int targetSpan ;
    private int currentSpan ;
    /**
     * Change group, decided on the first redo. A negative value skips reporting.
     */
    private Long groupId ;
    private Map rodiffAttrs ;
    private Map originalAttributes ;
    private Map pendingRodiff ;
    private Map pendingAttributes ;
    private String originalId ;
    private String originalText ;
    private String pendingId ;
    private String pendingText ;
    boolean wholeTable = false ;
    boolean rangeBased = false ;
    int anchorOffset = 0 ;
    int anchorLength = 0 ;
    int lengthDelta ;
    Rule tableRule = null ;
    Rule cellRule = null ;
    private boolean lengthAdjusted = false ;

    TableEditCommand(int method, EditorSettings editor, int offset, int length,
       Object data)
    {
      super(editor) ;
      mode = method ;
      this.offset = offset ;
      this.length = length ;
      owner = editor.getContext() ;
      payload = data ;
      // Range-based modes replace a normalised range with a snapshot. TABLE_PROPERTIES to
      // CELL_PROPERTIES otherwise edit table, row or cell attributes in place.
      switch (mode)
      {
      case INSERT_TABLE:
      case INSERT_ROW:
      case INSERT_COLUMN:
      case DELETE_TABLE:
      case DELETE_ROW:
      case DELETE_COLUMN:
      case MERGE_CELLS:
      case SPLIT_CELL:
      case MODE_13:
        rangeBased = true ;
        break ;
      case TABLE_PROPERTIES:
        {
          // data must be a List holding the TableGrid at 0, the nesting depth as an Integer at 1,
          // and, for row and column edits, cell Points at 2.
          TableGrid grid = (TableGrid)((List)data).get(0) ;
          AttributeSet.copyAttributes(rowTemplate = new AttributeSet(), grid.getTableNode().getAttributes()) ;
          originalText = grid.getText(true) ;
          Map map ;
          originalAttributes = null != (map = grid.getAttributes(false)) && !map.isEmpty()
            ? new LinkedHashMap(map) : Collections.EMPTY_MAP ;
          if (editor.isChangeTracking())
          {
            originalId = grid.getId() ;
            Map rmap ;
            rodiffAttrs = null != (rmap = grid.getAttributes(true)) && !rmap.isEmpty()
              ? new LinkedHashMap(rmap) : Collections.EMPTY_MAP ;
          }
          int row_span = grid.getColumnCount() ;
          int row_count = grid.getRowCount() ;
          tableRule = grid.getTableNode().getStyleRule() ;
          originalSpans = new int[row_count * row_span] ;
          cellSnapshots = new AttributeSet[row_count * row_span] ;
          // Slot index is row times column count plus cell index, so cell 2 of row 1 in a
          // four-column grid is slot 6.
          for (int j = 0 ; j < row_count ; j++)
          {
            TableGrid.Row row = grid.getRow(j) ;
            int index = j * row_span ;
            int cell_count = row.size() ;
            for (int i = 0 ; i < cell_count ; i++)
            {
              TableGrid.Cell cell = row.cellAt(i) ;
              // Only cells whose getRowCount is not 1 get a snapshot; the others stay null and are
              // skipped on restore.
              if (cell.getRowCount() != 1)
              {
                AttributeSet.copyAttributes(cellSnapshots[index] = new AttributeSet(),
                  cell.getParentElement().getAttributes()) ;
                originalSpans[index] = cell.getColumnSpan() ;
              }
              index++ ;
            }
          }
          break ;
        }
      case ROW_PROPERTIES:
      case COLUMN_PROPERTIES:
        {
          // Without a List, ROW_PROPERTIES and COLUMN_PROPERTIES fall back to range replacement.
          if (rangeBased = data == null || data instanceof TableGrid)
          {
            break ;
          }
          TableGrid grid = (TableGrid)((List)data).get(0) ;
          List apart = (List)((List)data).get(2) ;
          cellSnapshots = new AttributeSet[apart.size()] ;
          // Each Point names a cell by index x in row y.
          for (int j = apart.size() - 1 ; 0 <= j ; j--)
          {
            Point cursor = (Point)apart.get(j) ;
            TableGrid.Cell cell = grid.getRow(cursor.y).cellAt(cursor.x) ;
            if (cell.getRowCount() != 1)
            {
              AttributeSet.copyAttributes(cellSnapshots[j] = new AttributeSet(),
                cell.getParentElement().getAttributes()) ;
            }
          }
          break ;
        }
      case CELL_PROPERTIES:
        {
          // CELL_PROPERTIES without data replaces the whole table range.
          if (wholeTable = data == null)
          {
            rangeBased = true ;
            break ;
          }
          TableGrid.Cell cell = (TableGrid.Cell)((ArrayList)data).get(0) ;
          rowTemplate = new AttributeSet() ;
          AttributeSet.copyAttributes(rowTemplate, cell.getParentElement().getAttributes()) ;
          // The cell's column span at construction, which redo restores.
          targetSpan = cell.getColumnSpan() ;
          break ;
        }
      default:
        break ;
      }
      if (rangeBased)
      {
        // Starts as the negative size; setData adds the size once, giving the growth.
        lengthDelta = -owner.getSize() ;
        anchorOffset = offset ;
        anchorLength = length ;
        if (data != null)
        {
          // A TableGrid supplies the table's range. A Point supplies start and length directly,
          // with y being the length, not the end.
          if (data instanceof TableGrid)
          {
            anchorOffset = ((TableGrid)data).getTopOffset() ;
            anchorLength = ((TableGrid)data).getTableHeight() ;
          }
          if (data instanceof Point)
          {
            anchorOffset = ((Point)data).x ;
            anchorLength = ((Point)data).y ;
          }
        }
        Point input = new Point(anchorOffset, anchorOffset + anchorLength) ;
        // Only INSERT_TABLE first widens the start to whole spans, with sliding on.
        if (INSERT_TABLE == this.mode)
        {
          EditOps.adjustStart(input, true, owner) ;
        }
        EditOps.normalizeRange(input, owner) ;
        EditOps.adjustForAnchor(input, true, owner) ;
        EditOps.adjustToBlockBoundary(input, false, owner) ;
        EditOps.expandSelection(input, true, owner) ;
        // Converts the end to a length. An empty result takes no snapshot.
        input.y -= input.x ;
        anchorOffset = input.x ;
        anchorLength = input.y ;
        if (0 < anchorLength)
        {
          context = owner.getSelectionInfo(input) ;
        }
      }
    }

    @Override
    public void setData(Object input)
    {
      if (!lengthAdjusted)
      {
        lengthDelta += owner.getSize() ;
        lengthAdjusted = true ;
      }
    }

    /**
     * Returns the table at the given nesting depth of the grid's table, or the
     * grid itself.
     */

    private TableGrid resolveTable(TableGrid grid, int row_length)
    {
      // collectNodes on the table's parent yields a list. When it holds more than 3 times
      // row_length entries, it is trimmed to its last 3 times row_length plus 1 entries before
      // resolveTableRange picks a table. Example: 8 entries with row_length 2 drop index 0,
      // leaving 7.
      HtmlElement table_node = grid.getTableNode() ;
      ArrayList block_list = null ;
      ArrayList blocks ;
      try
      {
        blocks = owner.collectNodes(table_node.getParent(), null, block_list) ;
      }
      catch (Exception x)
      {
        // Any lookup failure falls back to the given grid.
        return grid ;
      }
      if (blocks != null && blocks.size() != 0)
      {
        int difference = blocks.size() - 3 * row_length ;
        if (difference <= 0)
        {
          return grid ;
        }
        for (int i = difference - 2 ; 0 <= i ; i--)
        {
          blocks.remove(i) ;
        }
        TableGrid grid2 ;
        try
        {
          grid2 = owner.resolveTableRange(blocks, null) ;
        }
        catch (Exception x)
        {
          grid2 = grid ;
        }
        if (null != blocks)
        {
          blocks.clear() ;
        }
        return grid2 ;
      }
      return grid ;
    }

    public ItemGroup getEndRange()
    {
      ItemGroup sa = null ;
      try
      {
        if (rangeBased)
        {
          int start = anchorOffset ;
          int range = anchorLength ;
          // Redo replaces the grown range, the recorded length plus growth, and reloads the
          // snapshot only when one was taken.
          if (range + lengthDelta > 0)
          {
            if (value == null)
            {
              value = owner.getSelectionInfo(new Point(start, range + lengthDelta)) ;
            }
            sa = owner.deleteRange(start, range + lengthDelta, true) ;
          }
          if (null != context)
          {
            if (null != sa)
            {
              editor.getEditorView().setDocumentFull(sa, true, true, false) ;
            }
            sa = owner.loadFromParent(anchorOffset, (ActionInfo)context) ;
          }
        }
        else
        {
          TableGrid table = owner.lookupRange(offset) ;
          switch (mode)
          {
          case TABLE_PROPERTIES:
            {
              // Saves the table's current attributes into rowSnapshot, resets its style, and
              // applies the construction-time template.
              TableGrid grid = resolveTable(table, ((Integer)((ArrayList)payload).get(1)).intValue()) ;
              rowSnapshot = new AttributeSet() ;
              AttributeSet.copyAttributes(rowSnapshot, grid.getTableNode().getAttributes()) ;
              grid.resetStyle() ;
              grid.applyAttributeSet(rowTemplate) ;
              // On the first redo, the current text and attributes, plus the tracked ones with
              // change tracking, are kept for undo.
              if (null == pendingAttributes)
              {
                pendingText = grid.getText(true) ;
                Map map ;
                pendingAttributes = null != (map = grid.getAttributes(false)) && !map.isEmpty()
                  ? new LinkedHashMap(map) : Collections.EMPTY_MAP ;
                if (editor.isChangeTracking())
                {
                  pendingId = grid.getId() ;
                  Map rmap ;
                  pendingRodiff = null != (rmap = grid.getAttributes(true)) && !rmap.isEmpty()
                    ? new LinkedHashMap(rmap) : Collections.EMPTY_MAP ;
                }
              }
              grid.setAttributes(originalAttributes) ;
              grid.setText(originalText, (EditorSettings)null) ;
              if (editor.isChangeTracking())
              {
                // Decided once. It takes the tracked rodiff:index when only the original had an
                // id, else the plain rodiff:index when the pending attributes lack one, else -1,
                // which disables reporting.
                if (null == groupId)
                {
                  if (null != originalId && null == pendingId)
                  {
                    groupId = new Long((String)rodiffAttrs.get("rodiff:index")) ;
                  }
                  else
                  {
                    String text ;
                    if (null != (text = (String)originalAttributes.get("rodiff:index")) &&
                        null == pendingAttributes.get("rodiff:index"))
                    {
                      groupId = new Long(text) ;
                    }
                    else
                    {
                      groupId = new Long(-1L) ;
                    }
                  }
                }
                // The tracked attributes and id are written between two swapTexts calls.
                if (null != originalId || null != pendingId)
                {
                  grid.swapTexts() ;
                  grid.setAttributes(rodiffAttrs) ;
                  grid.setText(originalId, (EditorSettings)null) ;
                  grid.swapTexts() ;
                }
                if (0L <= groupId)
                {
                  editor.getContext().getDiffTracker().addChange(groupId, grid, 3, editor.getLangBase()) ;
                }
              }
              int row_span = grid.getColumnCount() ;
              int row_count = grid.getRowCount() ;
              // The after-redo arrays are allocated when absent or sized differently from the
              // originals.
              if (null == newSpans || newSpans.length != originalSpans.length)
              {
                newSpans = new int[row_count * row_span] ;
                cellSnapshotsNew = new AttributeSet[row_count * row_span] ;
              }
              for (int j = 0 ; j < row_count ; j++)
              {
                int index = j * row_span ;
                TableGrid.Row row = grid.getRow(j) ;
                for (int i = 0 ; i < row.size() ; i++)
                {
                  TableGrid.Cell cell = row.cellAt(i) ;
                  if (cell.getRowCount() != 1)
                  {
                    // The first redo captures each slot's current span and attributes before
                    // restoring the originals.
                    if (null == cellSnapshotsNew[index])
                    {
                      newSpans[index] = cell.getColumnSpan() ;
                      AttributeSet.copyAttributes(cellSnapshotsNew[index] = new AttributeSet(),
                        cell.getParentElement().getAttributes()) ;
                    }
                    AttributeSet old = cellSnapshots[index] ;
                    if (null != old)
                    {
                      cell.reset() ;
                      cell.copyAttributes(old) ;
                      // When the spans differ, the original span is restored and the tag follows
                      // it: a span of 1 gives th, any other td.
                      if (newSpans[index] != originalSpans[index])
                      {
                        cell.setColumnSpan(originalSpans[index]) ;
                        if (1 == originalSpans[index])
                        {
                          cell.getParentElement().setTagName("th") ;
                        }
                        else
                        {
                          cell.getParentElement().setTagName("td") ;
                        }
                      }
                    }
                  }
                  index++ ;
                }
              }
              DocumentUtils.applyStyleRecursive(grid.getTableNode(), owner.getDocumentTree().getIds(),
                owner.getDocumentTree().getNames(), editor) ;
              sa = new ItemGroup(grid.getTopOffset(), grid.getTableHeight(), grid.getRowBounds(), ItemGroup.GROUP) ;
              break ;
            }
          case ROW_PROPERTIES:
          case COLUMN_PROPERTIES:
            {
              TableGrid grid = resolveTable(table, ((Integer)((ArrayList)payload).get(1)).intValue()) ;
              List apart2 = (List)((List)payload).get(2) ;
              // Current cell attributes are captured once, or again when the array size no longer
              // matches.
              boolean refresh = null == cellSnapshotsNew || cellSnapshotsNew.length != cellSnapshots.length ;
              if (refresh)
              {
                cellSnapshotsNew = new AttributeSet[apart2.size()] ;
              }
              for (int j = apart2.size() - 1 ; 0 <= j ; j--)
              {
                Point cursor = (Point)apart2.get(j) ;
                TableGrid.Cell cell = grid.getRow(cursor.y).cellAt(cursor.x) ;
                if (cell.getRowCount() != 1)
                {
                  if (refresh)
                  {
                    AttributeSet.copyAttributes(cellSnapshotsNew[j] = new AttributeSet(),
                      cell.getParentElement().getAttributes()) ;
                  }
                  cell.reset() ;
                  // Each listed cell is reset and gets its construction-time attributes.
                  AttributeSet.copyAttributes(cell.getParentElement().getAttributes(), cellSnapshots[j]) ;
                }
              }
              DocumentUtils.applyStyleRecursive(grid.getTableNode(), owner.getDocumentTree().getIds(),
                owner.getDocumentTree().getNames(), editor) ;
              sa = new ItemGroup(grid.getTopOffset(), grid.getTableHeight(), grid.getRowBounds(), ItemGroup.GROUP) ;
              break ;
            }
          case CELL_PROPERTIES:
            {
              // With no data, the cell edit is a whole-table range replacement.
              if (wholeTable)
              {
                if (0 < anchorLength)
                {
                  if (value == null)
                  {
                    value = owner.getSelectionInfo(new Point(anchorOffset, anchorLength)) ;
                  }
                  sa = owner.deleteRange(anchorOffset, anchorLength, true) ;
                }
                if (null != context)
                {
                  if (null != sa)
                  {
                    editor.getEditorView().setDocumentFull(sa, true, true, false) ;
                  }
                  sa = owner.loadFromParent(anchorOffset, (ActionInfo)context) ;
                }
                break ;
              }
              TableGrid.Cell cell = resolveTable(table, ((Integer)((ArrayList)payload).get(1)).intValue())
                .getCellAt(offset) ;
              // The cell's attributes before redo go to rowSnapshot and its span to currentSpan
              // before the template is applied.
              rowSnapshot = new AttributeSet() ;
              AttributeSet.copyAttributes(rowSnapshot, cell.getParentElement().getAttributes()) ;
              currentSpan = cell.getColumnSpan() ;
              cell.reset() ;
              AttributeSet.copyAttributes(cell.getParentElement().getAttributes(), rowTemplate) ;
              DocumentUtils.applyStyleRecursive(cell.getParentElement(), owner.getDocumentTree().getIds(),
                owner.getDocumentTree().getNames(), editor) ;
              // When the spans differ, the target span is set: span 0 makes the cell td, any other
              // th.
              if (currentSpan != targetSpan)
              {
                cell.setColumnSpan(targetSpan) ;
                if (targetSpan == 0)
                {
                  cell.getParentElement().setTagName("td") ;
                }
                else
                {
                  cell.getParentElement().setTagName("th") ;
                }
              }
              // The result covers the cell from its start to its end position.
              int i2 = cell.getStartPosition() ;
              int i3 = cell.getEndPosition() ;
              sa = new ItemGroup(i2, i3 - i2, owner.getCellRange(i2, i3 - i2), ItemGroup.GROUP) ;
              break ;
            }
          default:
            break ;
          }
        }
      }
      catch (Exception x)
      {
        x.printStackTrace() ;
      }
      return sa ;
    }

    public ItemGroup getStartRange()
    {
      ItemGroup sa = null ;
      try
      {
        // Undo deletes anchorLength characters, the length at construction, and reloads value when
        // redo took one.
        if (rangeBased)
        {
          if (0 < anchorLength)
          {
            sa = owner.deleteRange(anchorOffset, anchorLength, true) ;
          }
          if (value != null)
          {
            if (null != sa)
            {
              editor.getEditorView().setDocumentFull(sa, true, true, false) ;
            }
            sa = owner.loadFromParent(anchorOffset, (ActionInfo)value) ;
          }
        }
        else
        {
          TableGrid table = owner.lookupRange(offset) ;
          switch (mode)
          {
          case TABLE_PROPERTIES:
            {
              TableGrid grid = resolveTable(table, ((Integer)((ArrayList)payload).get(1)).intValue()) ;
              // Undo reapplies rowSnapshot and the pending text and attributes saved by redo, then
              // reports under the same group.
              grid.resetStyle() ;
              grid.applyAttributeSet(rowSnapshot) ;
              grid.setAttributes(pendingAttributes) ;
              grid.setText(pendingText, (EditorSettings)null) ;
              if (editor.isChangeTracking())
              {
                if (null != originalId || null != pendingId)
                {
                  grid.swapTexts() ;
                  grid.setAttributes(pendingRodiff) ;
                  grid.setText(pendingId, (EditorSettings)null) ;
                  grid.swapTexts() ;
                }
                if (0L <= groupId)
                {
                  editor.getContext().getDiffTracker().addChange(groupId, grid, 3, editor.getLangBase()) ;
                }
              }
              int row_span = grid.getColumnCount() ;
              int row_count = grid.getRowCount() ;
              for (int j = 0 ; j < row_count ; j++)
              {
                int index = j * row_span ;
                TableGrid.Row row = grid.getRow(j) ;
                for (int i = 0 ; i < row.size() ; i++)
                {
                  TableGrid.Cell cell = row.cellAt(i) ;
                  if (cell.getRowCount() != 1)
                  {
                    // A slot with no original snapshot captures one now, so later redo runs can
                    // restore it.
                    if (null == cellSnapshots[index])
                    {
                      originalSpans[index] = cell.getColumnSpan() ;
                      AttributeSet.copyAttributes(cellSnapshots[index] = new AttributeSet(),
                        cell.getParentElement().getAttributes()) ;
                    }
                    AttributeSet old = cellSnapshotsNew[index] ;
                    if (null != old)
                    {
                      cell.reset() ;
                      cell.copyAttributes(old) ;
                      // When the spans differ, the after-redo span is reinstated, with 1 giving th
                      // and any other td.
                      if (originalSpans[index] != newSpans[index])
                      {
                        cell.setColumnSpan(newSpans[index]) ;
                        if (1 == newSpans[index])
                        {
                          cell.getParentElement().setTagName("th") ;
                        }
                        else
                        {
                          cell.getParentElement().setTagName("td") ;
                        }
                      }
                    }
                  }
                  index++ ;
                }
              }
              DocumentUtils.applyStyleRecursive(grid.getTableNode(), owner.getDocumentTree().getIds(),
                owner.getDocumentTree().getNames(), editor) ;
              sa = new ItemGroup(grid.getTopOffset(), grid.getTableHeight(), grid.getRowBounds(), ItemGroup.GROUP) ;
              break ;
            }
          case ROW_PROPERTIES:
          case COLUMN_PROPERTIES:
            {
              TableGrid grid = resolveTable(table, ((Integer)((ArrayList)payload).get(1)).intValue()) ;
              List apart2 = (List)((List)payload).get(2) ;
              for (int j = apart2.size() - 1 ; 0 <= j ; j--)
              {
                Point cursor = (Point)apart2.get(j) ;
                TableGrid.Cell cell = grid.getRow(cursor.y).cellAt(cursor.x) ;
                if (cell.getRowCount() != 1)
                {
                  // Each listed cell is reset and gets the attributes captured on redo.
                  cell.reset() ;
                  AttributeSet.copyAttributes(cell.getParentElement().getAttributes(), cellSnapshotsNew[j]) ;
                }
              }
              DocumentUtils.applyStyleRecursive(grid.getTableNode(), owner.getDocumentTree().getIds(),
                owner.getDocumentTree().getNames(), editor) ;
              sa = new ItemGroup(grid.getTopOffset(), grid.getTableHeight(), grid.getRowBounds(), ItemGroup.GROUP) ;
              break ;
            }
          case CELL_PROPERTIES:
            {
              if (wholeTable)
              {
                if (0 < anchorLength)
                {
                  sa = owner.deleteRange(anchorOffset, anchorLength, true) ;
                }
                if (value != null)
                {
                  if (null != sa)
                  {
                    editor.getEditorView().setDocumentFull(sa, true, true, false) ;
                  }
                  sa = owner.loadFromParent(anchorOffset, (ActionInfo)value) ;
                }
                break ;
              }
              TableGrid.Cell cell = resolveTable(table, ((Integer)((ArrayList)payload).get(1)).intValue())
                .getCellAt(offset) ;
              cell.reset() ;
              AttributeSet.copyAttributes(cell.getParentElement().getAttributes(), rowSnapshot) ;
              DocumentUtils.applyStyleRecursive(cell.getParentElement(), owner.getDocumentTree().getIds(),
                owner.getDocumentTree().getNames(), editor) ;
              if (currentSpan != targetSpan)
              {
                // Undo restores currentSpan with the same tag rule as redo.
                cell.setColumnSpan(currentSpan) ;
                if (currentSpan == 0)
                {
                  cell.getParentElement().setTagName("td") ;
                }
                else
                {
                  cell.getParentElement().setTagName("th") ;
                }
              }
              int i2 = cell.getStartPosition() ;
              int i3 = cell.getEndPosition() ;
              sa = new ItemGroup(i2, i3 - i2, owner.getCellRange(i2, i3 - i2), ItemGroup.GROUP) ;
              break ;
            }
          default:
            break ;
          }
        }
      }
      catch (Exception x)
      {
      }
      return sa ;
    }
  }

  /**
   * Applies character formatting (bold, italic, colors, fonts and so on).
   */

  public static class FormatCommand extends LinkedNode
  {
    public static final int TYPE_BOLD = 1 ;
    public static final int TYPE_ITALIC = 2 ;
    public static final int TYPE_UNDERLINE = 3 ;
    public static final int TYPE_COLOR = 4 ;
    public static final int TYPE_FONT = 5 ;
    public static final int TYPE_FONT_SIZE = 6 ;
    public static final int TYPE_SUB = 7 ;
    public static final int TYPE_SUP = 8 ;
    public static final int TYPE_CLASS = 9 ;
    public static final int TYPE_STRIKE = 10 ;
    public static final int TYPE_BACKGROUND = 11 ;
    public static final int TYPE_CELLS = 12 ;
    public static final int TYPE_DIFF = 13 ;
    /**
     * Class attribute of the element at offset, read on every redo and used to rewrap in
     * TYPE_CLASS undo.
     */
    private String classAttr = null ;
    private int rangeStart ;
    private int rangeLength ;
    private boolean rangeChanged = false ;

    FormatCommand(int method, EditorSettings editor, int offset, int length,
        Object data)
    {
      super(editor) ;
      this.mode = method ;
      this.rangeStart = offset ;
      this.offset = offset ;
      this.rangeLength = length ;
      this.length = length ;
      owner = editor.getContext() ;
      this.payload = data ;
      // The range is widened through table blocks, the anchor, block edges, and inline elements,
      // in that order.
      Point input = new Point(this.rangeStart, this.rangeStart + this.rangeLength) ;
      EditOps.normalizeRange(input, owner) ;
      EditOps.adjustForAnchor(input, true, owner) ;
      EditOps.adjustToBlockBoundary(input, false, owner) ;
      EditOps.expandSelection(input, false, owner) ;
      input.y -= input.x ;
      this.rangeStart = input.x ;
      this.rangeLength = input.y ;
      context = owner.getSelectionInfo(input) ;
      // rangeChanged records whether the adjustment moved the range. A moved range, or TYPE_CELLS or
      // TYPE_DIFF, makes redo and undo work on snapshots.
      rangeChanged = this.offset != this.rangeStart || this.length != this.rangeLength ;
    }

    @Override
    public int getOffset()
    {
      // getOffset reports the adjusted start.
      return rangeStart ;
    }

    public ItemGroup getEndRange()
    {
      ItemGroup sa = null ;
      try
      {
        // TYPE_CLASS reads the class at offset before the range is replaced.
        if (mode == TYPE_CLASS)
        {
          classAttr = ((HtmlElement)editor.getContext().getChar(offset).getParent())
            .getAttributes().getProperty("class") ;
        }
        // Redo snapshots the range only when undo will replace it, that is when the range moved or
        // the mode is TYPE_CELLS or TYPE_DIFF.
        if (value == null && (offset != rangeStart || rangeChanged || length != rangeLength ||
            mode == TYPE_CELLS || mode == TYPE_DIFF))
        {
          value = owner.getSelectionInfo(new Point(rangeStart, rangeLength)) ;
        }
        // Redo always swaps in the constructor's snapshot, whatever the mode.
        sa = owner.deleteRange(rangeStart, rangeLength, true) ;
        editor.getEditorView().setDocumentFull(sa, true, true, false) ;
        sa = owner.loadFromParent(rangeStart, (ActionInfo)context) ;
      }
      catch (Exception x)
      {
        x.printStackTrace() ;
      }
      return sa ;
    }

    public ItemGroup getStartRange()
    {
      ItemGroup sa = null ;
      if (this.value != null && (offset != rangeStart || rangeChanged || length != rangeLength ||
          mode == TYPE_CELLS || mode == TYPE_DIFF))
      {
        try
        {
          sa = owner.deleteRange(rangeStart, rangeLength, true) ;
          editor.getEditorView().setDocumentFull(sa, true, true, false) ;
          sa = owner.loadFromParent(rangeStart, (ActionInfo)this.value) ;
        }
        catch (Exception x)
        {
        }
        return sa ;
      }
      // Otherwise undo rewraps offset and length with a new inline element; the apply flag comes
      // from the payload's TextAttributes.
      switch (mode)
      {
      case TYPE_BOLD:
        {
          HtmlElement n ;
          // Physical styles use b, i, u and strike. Otherwise strong, em and styled spans are used.
          if (editor.usesPhysicalStyles())
          {
            n = new HtmlElement("b") ;
          }
          else
          {
            n = new HtmlElement("strong") ;
          }
          // Bold applies when isBold or isSuperscript holds.
          boolean apply = ((TextAttributes)payload).isBold() || ((TextAttributes)payload).isSuperscript() ;
          sa = editor.getContext().wrapInline(offset, length, n, apply) ;
          break ;
        }
      case TYPE_ITALIC:
        {
          HtmlElement n ;
          if (editor.usesPhysicalStyles())
          {
            n = new HtmlElement("i") ;
          }
          else
          {
            n = new HtmlElement("em") ;
          }
          // Italic applies when isItalic or isStrike holds.
          boolean apply = ((TextAttributes)payload).isItalic() || ((TextAttributes)payload).isStrike() ;
          sa = editor.getContext().wrapInline(offset, length, n, apply) ;
          break ;
        }
      case TYPE_UNDERLINE:
        {
          HtmlElement n ;
          if (editor.usesPhysicalStyles())
          {
            n = new HtmlElement("u") ;
          }
          else
          {
            n = new HtmlElement("span") ;
            n.getAttributes().setProperty("style", "text-decoration:underline") ;
            Rule rule = editor.getStylesheet().newRootStyle() ;
            rule.setProperty("text-decoration", "underline") ;
            n.setRule(rule) ;
          }
          boolean apply = ((TextAttributes)payload).isUnderline() ;
          sa = editor.getContext().wrapInline(offset, length, n, apply) ;
          break ;
        }
      case TYPE_COLOR:
        {
          HtmlElement n = new HtmlElement("span") ;
          String zz ;
          // Without a foreground color the value Automatic is written, and apply becomes false.
          if (((TextAttributes)payload).getForeground() != null)
          {
            zz = ColorParser.toHexString(((TextAttributes)payload).getForeground()) ;
          }
          else
          {
            zz = "Automatic" ;
          }
          n.getAttributes().setProperty("style", "color:" + zz) ;
          Rule rule = editor.getStylesheet().newRootStyle() ;
          rule.setProperty("color", zz) ;
          n.setRule(rule) ;
          boolean apply ;
          if (zz.equalsIgnoreCase("Automatic"))
          {
            apply = false ;
          }
          else
          {
            apply = true ;
          }
          sa = editor.getContext().wrapInline(offset, length, n, apply) ;
          break ;
        }
      case TYPE_FONT:
        {
          HtmlElement n = new HtmlElement("span") ;
          String str = ((TextAttributes)payload).getFontName() ;
          n.getAttributes().setProperty("style", "font-family:" + str) ;
          Rule rule = editor.getStylesheet().newRootStyle() ;
          rule.setProperty("font-family", str) ;
          n.setRule(rule) ;
          boolean apply = true ;
          // A font name equal to the LangBase string for DF makes apply false.
          if (str.equalsIgnoreCase(editor.getLangBase().getString("DF")))
          {
            apply = false ;
          }
          sa = editor.getContext().wrapInline(offset, length, n, apply) ;
          break ;
        }
      case TYPE_FONT_SIZE:
        {
          HtmlElement n = new HtmlElement("span") ;
          String str = new Integer(((TextAttributes)payload).getFontSize()).toString() ;
          String unit = "" ;
          // The font size unit works as follows. An empty first name takes the unit from
          // getCssUnit, indigit takes the second name as the unit, and any other first name
          // uses the second name as the whole value. Example: size 12 with indigit and pt gives
          // font-size:12pt.
          if (((TextAttributes)payload).getFontNames()[0].length() < 1)
          {
            unit = editor.getEditor().getCssUnit() ;
          }
          else if (((TextAttributes)payload).getFontNames()[0].equals("indigit"))
          {
            unit = ((TextAttributes)payload).getFontNames()[1] ;
          }
          else
          {
            str = ((TextAttributes)payload).getFontNames()[1] ;
          }
          boolean apply = true ;
          // A size string equal to the LangBase string for NFZ makes apply false.
          if (str.equalsIgnoreCase(editor.getLangBase().getString("NFZ")))
          {
            apply = false ;
          }
          n.getAttributes().setProperty("style", "font-size:" + str + unit) ;
          Rule rule = editor.getStylesheet().newRootStyle() ;
          rule.setProperty("font-size", str + unit) ;
          n.setRule(rule) ;
          sa = editor.getContext().wrapInline(offset, length, n, apply) ;
          break ;
        }
      case TYPE_SUB:
        {
          HtmlElement n = new HtmlElement("sub") ;
          // Subscript applies when getSequence is 1, superscript when it is 2.
          boolean apply = ((TextAttributes)payload).getSequence() == 1 ;
          sa = editor.getContext().wrapInline(offset, length, n, apply) ;
          break ;
        }
      case TYPE_SUP:
        {
          HtmlElement n = new HtmlElement("sup") ;
          boolean apply = ((TextAttributes)payload).getSequence() == 2 ;
          sa = editor.getContext().wrapInline(offset, length, n, apply) ;
          break ;
        }
      case TYPE_CLASS:
        {
          HtmlElement n = new HtmlElement("span") ;
          n.getAttributes().setProperty("class", classAttr) ;
          // The class wrapper always applies, using the class read on redo.
          sa = editor.getContext().wrapInline(offset, length, n, true) ;
          break ;
        }
      case TYPE_STRIKE:
        {
          HtmlElement n ;
          if (editor.usesPhysicalStyles())
          {
            n = new HtmlElement("strike") ;
          }
          else
          {
            n = new HtmlElement("span") ;
            n.getAttributes().setProperty("style", "text-decoration:line-through") ;
            Rule rule = editor.getStylesheet().newRootStyle() ;
            rule.setProperty("text-decoration", "line-through") ;
            n.setRule(rule) ;
          }
          // Strike applies when isSubscript holds.
          boolean apply = ((TextAttributes)payload).isSubscript() ;
          sa = editor.getContext().wrapInline(offset, length, n, apply) ;
          break ;
        }
      case TYPE_BACKGROUND:
        {
          HtmlElement n = new HtmlElement("span") ;
          String swtColor ;
          if (((TextAttributes)payload).getBackground() != null)
          {
            swtColor = ColorParser.toHexString(((TextAttributes)payload).getBackground()) ;
          }
          else
          {
            // Without a background color the value Automatic is written, and apply becomes false.
            swtColor = "Automatic" ;
          }
          n.getAttributes().setProperty("style", "background-color:" + swtColor) ;
          Rule rule = editor.getStylesheet().newRootStyle() ;
          rule.setProperty("background-color", swtColor) ;
          n.setRule(rule) ;
          boolean apply ;
          if (swtColor.equalsIgnoreCase("Automatic"))
          {
            apply = false ;
          }
          else
          {
            apply = true ;
          }
          sa = editor.getContext().wrapInline(offset, length, n, apply) ;
          break ;
        }
      default:
        break ;
      }
      return sa ;
    }
  }
}
