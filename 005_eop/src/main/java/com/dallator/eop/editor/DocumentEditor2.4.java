package com.dallator.eop.editor;

import com.dallator.eop.editor.css.TextUtils;
import com.dallator.eop.editor.document.ContentBuilder;
import com.dallator.eop.editor.document.DocumentModel;
import com.dallator.eop.editor.document.DocumentOps;
import com.dallator.eop.editor.document.ElementFactory;
import com.dallator.eop.editor.document.ElementSpec;
import com.dallator.eop.editor.document.HtmlDocumentModel;
import com.dallator.eop.editor.document.JwDocumentSelection;
import com.dallator.eop.editor.document.NodeKind;
import com.dallator.eop.editor.document.ParagraphManager;
import com.dallator.eop.editor.document.Segment;
import com.dallator.eop.editor.document.Selection;
import com.dallator.eop.editor.document.SpaceToken;
import com.dallator.eop.editor.document.TableLayout;
import com.dallator.eop.editor.document.TextToken;
import com.dallator.eop.editor.document.Token;
import com.dallator.eop.editor.document.UndoableEdit2;
import com.dallator.eop.editor.document.html.Element2;
import com.dallator.eop.editor.document.html.HtmlDocument;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.Node2;
import com.dallator.eop.editor.style.StyleDef;
import java.awt.Point;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Document editing controller.
 */
public class DocumentEditor2 {


  // Editor state and view

  EditorContext context;
  EditorView view;
  CaretState caret;
  DocumentModel document;

  private boolean busy;


  /**
   * Select the given range in this document, unless the selection indicates
   * this is a table or a cell, in which case select that.
   *
   * @param offset the starting range
   * @param length the length of the range
   */
  public void selectRange(int offset, int length) {
    CaretState caretState = context.getCaretState();
    // With no selection and an empty range nothing is selected.
    if (caretState.hasSelection() || 0 < length) {

      // Check for table or table cell ...
      TableLayout table = null;
      TableLayout.Cell cell = null;
      if (caretState.isInTable()) {
        // A request equal to the current selection widens to the whole table or cell.
        boolean originalRange = offset == caretState.getSelectionStart() && length == caretState.getSelectionLength();
        if (null != (table = caretState.getSelectedTable(true))) {
          int tsel = table.getStartOffset();
          int teel = table.getLength();
          if (originalRange) {
            offset = tsel;
            length = teel;
          } else if (offset != tsel || length != teel) {
            table = null;
          }
        } else if (null != (cell = caretState.getSelectedCell())) {
          int csel = cell.getStartOffset();
          int ceel = cell.getLength();
          if (originalRange) {
            offset = csel;
            length = ceel;
          } else if (offset != csel && length != ceel) {
            cell = null;
          }
        }
      }

      // Beep unless a table, a cell or a valid range is selected ...
      if (null == table
          && null == cell
          && !document.isValidRange(offset, offset + length)) {
        Toolkit.getDefaultToolkit().beep();
      } else {
        try {
          // Construct the selection and inform document
          // and editor state about the change ...
          JwDocumentSelection selection = context.getSelectionBuilder().createSelection(offset, length);
          context.getSelectionModel().setSelection(selection);
        } catch (NullPointerException ex) {
          ex.printStackTrace();
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }

    }
    ((DocumentEditor) view).requestFocus();
  }


  /**
   * Reformat the given range in the document.
   *
   * @param offset the starting range
   * @param length the length of the range
   */
  public void applyFormat(int offset, int length) {
    refreshView(document.reformat(offset, length), -1, null);
  }


  /**
   * Apply the provided class to the given range in the
   * document, by creating a SPAN element with the style
   * class as attribute.
   *
   * @param offset the starting offset to apply the tag from
   * @param length the length for the tag
   * @param clazz style class to set
   * @param force nothing is applied unless this is set
   */
  public void applySpan2(int offset, int length, String clazz, boolean force) {
    // Without force the call does nothing.
    if (!force) {
      return;
    }
    // clazz becomes the attribute text of the start tag as given, so class="x" yields <span
    // class="x">.
    toggleTag(offset, length, "span", "false", clazz);
  }


  /**
   * Just toggle the style class.
   *
   * @param offset the starting offset to apply the tag from
   * @param length the length for the tag
   * @param tag the tag ot insert
   * @param enable de or activate the tag?
   * @param attributes list to attach to element
   */
  public boolean toggleTag(int offset, int length, String tag, String enable, String attributes) {
    boolean result = true;

    boolean beep = false;
    // Cleared by insertTag when it completes, and read back below as the result.
    busy = true;

    // Check for editing protection ...
    if (!canEdit(offset, length)) {
      Toolkit.getDefaultToolkit().beep();
      return false;
    }

    // see if it is a supported tag
    StyleDef style = (StyleDef) context.getStyleDefinitions().get(tag);
    boolean isEnable = false;
    boolean tmpIsEmptyTag = true;
    if (enable != null && enable.equalsIgnoreCase("true")) {
      isEnable = true;
    }

    Segment segs[] = document.getSegments(offset, length);
    // More than one segment means the range crosses blocks. isSet stays true only for plain inline
    // tags that have no style definition.
    boolean isSet = 1 < segs.length;

    // Check for special kinds of tags ...
    if (isSet) {


      if (TextUtils.isSpecialTag(tag)) {
        isEnable = TextUtils.isEmptyElement(tag);
        // tmpIsEmptyTag holds whether the tag is a block tag, not whether it is empty.
        tmpIsEmptyTag = HtmlElement.isBlockTag(tag, (Vector) null);
      } else if (null != style) {
        isEnable = style.isEmptyElement();
        tmpIsEmptyTag = style.isBlock();
      }
      isSet = null == style && !isEnable && !tmpIsEmptyTag;
    }

    // check if need toggle style need to be set for per segment
    boolean isNested = false;
    if (null == style && !isEnable && length > 0 && !tmpIsEmptyTag && segs.length == 1) {
      isNested = DocumentOps.containsCustomTags(offset, offset + length, document);
    }
    // One insertTag call covers the whole range when it stays in one segment, or when the tag is a
    // block, has a style definition or the range holds no custom tags. Otherwise the range is
    // split per segment below.
    if (!isSet && (tmpIsEmptyTag || null != style || !isNested)) {
      insertTag(offset, length, tag, isEnable ? "true" : "false", attributes, false);
      // busy is cleared only at the end of a completed insertTag, so every early return there
      // makes this false.
      result = !busy;

    } else {
      // split the range if it is across multiple blocks

      int[] tmpStartSegs = new int[segs.length];
      int[] tmpLengthSegs = new int[segs.length];

      // Sentinel offset marking a segment, or a run start, to skip. It is only compared by value
      // and is never used as a position.
      int tmpNewOffset = -1;
      int n = 0;
      for (n = 0; n < segs.length; n++) {

        Node2 segOwner = segs[n].getElement();

        // skip empty block and the line contains special special tag like <img>, object, ...
        if (((Element2) segOwner).isEmpty()
            || (segs[n].getEndOffset() - segs[n].getStartOffset()) < 2
            || ((Element2) segOwner).isEmbedded()) {
          // Empty or embedded blocks and segments shorter than two positions get no tag.
          tmpStartSegs[n] = tmpNewOffset;
          continue;
        }

        // check start boundary
        int theSegmentOffset = segs[n].getStartOffset();
        if (theSegmentOffset < offset) {
          theSegmentOffset = offset;
        }

        Token tok = document.getToken(theSegmentOffset);
        if (NodeKind.CUSTOM_TAG == tok.getKind()) {
          if (((ContentBuilder) tok).isStartTag()
              && ((ContentBuilder) tok).isEmbedded()) {
            // An embedded custom start tag at the start is stepped over, so the new tag opens
            // after it.
            theSegmentOffset++;
          }
        }
        tmpStartSegs[n] = theSegmentOffset;


        // The segment's last position is excluded and the end is clamped to the range. For
        // example, segment 10..20 with offset 12 and length 20 gives start 12, end 19 and length
        // 7, before stepping around embedded custom tags.
        theSegmentOffset = segs[n].getEndOffset() - 1;
        if (theSegmentOffset > (offset + length)) {
          theSegmentOffset = offset + length;
        }

        tok = document.getToken(theSegmentOffset - 1);
        if (NodeKind.CUSTOM_TAG == tok.getKind()) {
          if (!((ContentBuilder) tok).isStartTag()
              && ((ContentBuilder) tok).isEmbedded()) {
            // Likewise, an embedded custom end tag just before the end is left outside.
            theSegmentOffset--;
          }
        }
        tmpLengthSegs[n] = theSegmentOffset - tmpStartSegs[n];
        // A non-positive length turns the segment into a skipped one.
        if (!(0 < tmpLengthSegs[n])) {
          tmpStartSegs[n] = tmpNewOffset;
        }
      }

      boolean isAppliedToAll = true;
      // One compound edit covers all per-segment insertions. insertTag is called with
      // applyToMulti, so it registers no edit of its own.
      UndoableEdit2 undoable = ElementFactory.createEdit(3, 1,
              context, offset, length, null);
      for (int j = 0; j < segs.length; j++) {
        if (tmpStartSegs[j] != tmpNewOffset) {

          boolean isSetNested = DocumentOps.containsCustomTags(tmpStartSegs[j], tmpStartSegs[j] + tmpLengthSegs[j], document);
          if (!isSetNested) {
            insertTag(tmpStartSegs[j], tmpLengthSegs[j], tag, enable, attributes, true);
            isAppliedToAll = false;
            continue;
          }

          // Check and see there's any custom tag embedded in the selection ...
          int len = tmpStartSegs[j] + tmpLengthSegs[j];
          int start = tmpNewOffset;  // start offset of the segment
          boolean emptyBlock = true;  // empty block flag
          // The bound is inclusive, so position len closes the last run. Each custom or
          // unsupported tag token ends a run [start, m) that gets its own tag, so no new tag spans
          // a custom tag. Runs in empty blocks are dropped.
          for (int m = tmpStartSegs[j]; m <= len; m++) {
            if (start == tmpNewOffset) {
              start = m;
              emptyBlock = ((Element2) document.getToken(start).getElement()).isEmpty();
            }

            NodeKind nk = document.getToken(m).getKind();
            if ((NodeKind.CUSTOM_TAG == nk || NodeKind.UNSUPPORTED_TAG == nk) || m == len) {
              if (!emptyBlock && start < m) {
                insertTag(start, m - start, tag, enable, attributes, true);
                isAppliedToAll = false;
              }
              start = tmpNewOffset;
            }
          }
        }
      }

      // The edit is recorded only when at least one segment got the tag, after closing any open
      // edit.
      if (!isAppliedToAll && null != undoable) {
        undoable.finish((Object) null);
        context.getUndoManager().closeCurrentEdit();
        context.getUndoManager().addEdit(undoable);
      }

      // True when at least one segment was tagged.
      result = !isAppliedToAll;
    }

    return result;
  }


  /**
   * Insert a tag entry for the provided range ...
   *
   * @param offset the starting offset to insert the tag
   * @param length the length for the tag
   * @param tag    the tag ot insert
   * @param value de or activate the tag?
   * @param attributes list to attach to element
   * @param applyToMulti perform tag toggling over multiple range?
   */
  private void insertTag(int offset, int length, String tag, String value, String attributes, boolean applyToMulti) {
    UndoableEdit2 undoEdit = null;

    if (tag == null || 0 == tag.length()) {
      Toolkit.getDefaultToolkit().beep();
      return;
    }

    // Don't allow to insert the special tags, they are fixed.
    if (HtmlDocument.isFixedTag(tag)) {
      Toolkit.getDefaultToolkit().beep();
      return;
    }

    // see if it is a supported tag
    StyleDef style = (StyleDef) context.getStyleDefinitions().get(tag);
    boolean isEnable = false;
    if (value != null && value.equalsIgnoreCase("true")) {
      isEnable = true;
    }
    // A style definition overrides value, and a special tag overrides both.
    if (null != style) {
      if (style.isEmptyElement()) {
        isEnable = true;
      } else {
        isEnable = false;
      }
    }
    if (TextUtils.isSpecialTag(tag)) {
      if (TextUtils.isEmptyElement(tag)) {
        isEnable = true;
      } else {
        isEnable = false;
      }
    }
    if (isEnable) {
      // Empty elements have no range. The caret moves to offset before the protection check, so
      // only the insertion point is checked.
      length = 0;

      // Empty elements are inserted at the caret position.
      caret.setPosition(offset);
      view.update(null, false, true, true);
    }

    // Check for editing protection ...
    if (!canEdit(offset, length)) {
      Toolkit.getDefaultToolkit().beep();
      return;
    }

    // Special non-empty tags that are not block tags need a range ...
    if (!isEnable
        && length == 0
        && TextUtils.isSpecialTag(tag)
        && !HtmlElement.isBlockTag(tag, (Vector) null)) {
      Toolkit.getDefaultToolkit().beep();
      return;
    }

    // Disable style-tags in middle of an embedded list tag ...
    if (ParagraphManager.isInside(document.getSegment(offset), "list")
        && null != style
        && style.isBlock()) {
      Toolkit.getDefaultToolkit().beep();
      return;
    }

    // Disable empty element-mark insertion in multiple segments ...
    Segment[] segments = document.getSegments(offset, length + 1);
    if (segments.length > 1
        && (null == style
        || !style.isBlock()
        || !document.isValidRange(offset, offset + length))) {
      Toolkit.getDefaultToolkit().beep();
      return;
    }

    Token bot = document.getToken(offset);
    Node2 beginElement = bot.getElement();

    // A start tag token belongs to the element it opens, so use its parent ...
    if( bot instanceof TextToken
        && ((TextToken) bot).isStartTag()) {
      beginElement = beginElement.getParent();
    }
    Node2 endElement = beginElement;

    if (0 < length) {
      Token eot = document.getToken(offset + length - 1);
      endElement = eot.getElement();
      if (eot instanceof TextToken
          && (!((TextToken) eot).isStartTag()
          || ((TextToken) eot).isEmptyTag())) {
        // An end tag or empty tag at the last position belongs to the element it closes, so its
        // parent is used, as for start tags.
        endElement = endElement.getParent();
      }
    }
    Node2 tmpArea = null;
    // Block tags are confined to the block around the start, and inline tags to the nearest
    // element holding both ends.
    if (HtmlElement.isBlockTag(tag, context.getBlockTags())) {
      tmpArea = document.getTree().findBlock((Element2) beginElement);
    } else {
      tmpArea = beginElement.getCommonAncestor(endElement);
    }

    // An end outside that area, or a protected element between either end and the area, blocks the
    // insertion.
    boolean tmpDisable = !endElement.isDescendantOf(tmpArea);

    // Check hierarchy for 'true' embedded tags ...
    if (!tmpDisable
        && beginElement != tmpArea) {
      while (beginElement != tmpArea) {
        if (((Element2) beginElement).isProtected()) {
          tmpDisable = true;
          break;
        }
        beginElement = beginElement.getParent();
      }
    }
    if (!tmpDisable
        && endElement != tmpArea) {
      while (endElement != tmpArea) {
        if (((Element2) endElement).isProtected()) {
          tmpDisable = true;
          break;
        }
        endElement = endElement.getParent();
      }
    }
    // Disable tag toggling for any custom tag changes ...
    if (tmpDisable) {
      Toolkit.getDefaultToolkit().beep();
      return;
    }

    int start = offset;
    int end = start + length;

    if (!HtmlElement.isBlockTag(tag, context.getBlockTags())) {

      // Disable span-style tag toggle for embedded tags ...
      if (((Element2) document.getSegment(start).getElement()).isEmbedded()) {
        Toolkit.getDefaultToolkit().beep();
        return;
      }

      // Disable style-tags at end of an embedded tag ...
      TextToken tt = null;
      // tt ends up as either a non-empty start tag right at the end or an end tag just before the
      // start. An embedded one of those blocks inline tags.
      Token tk = document.getToken(end);
      if (tk instanceof TextToken) {
        tt = (TextToken) tk;
        if (!tt.isStartTag() || tt.isEmptyTag()) {
          tt = null;
        }
      }
      // Check for the end of an embedded tag,
      // using the previous token ...
      else if (start > 0) {
        tk = document.getToken(start - 1);
        if (tk instanceof TextToken) {
          tt = (TextToken) tk;
          if (tt.isStartTag()) {
            tt = null;
          }
        }
      }
      // Disable span-style tag insertion at end of embedded tag ...
      if (null != tt
          && tt instanceof ContentBuilder
          && ((ContentBuilder) tt).isEmbedded()) {
        Toolkit.getDefaultToolkit().beep();
        return;
      }
    }

    // Disable style-tags to work across element-boundaries ...
    if (null != style && style.isBlock() == true) {
      // first, check the ancestors at the start
      Node2 element = document.getToken(start).getElement();
      // Any protected ancestor of either end, up to the root, blocks a block style.
      while (element != document.getTree().getRoot()) {
        if (element instanceof HtmlElement
            && ((HtmlElement) element).isProtected()) {
          Toolkit.getDefaultToolkit().beep();
          return;
        }
        element = element.getParent();
      }

      // second, check the ancestors at the end
      element = document.getToken(end).getElement();
      while (element != document.getTree().getRoot()) {
        if (element instanceof HtmlElement
            && ((HtmlElement) element).isProtected()) {
          Toolkit.getDefaultToolkit().beep();
          return;
        }
        element = element.getParent();
      }

      if (6 != document.getSegment(start).getType()
          && start != end
          && 6 == document.getSegment(end).getType()) {
      }
    }

    // A range that starts on a line break inside a segment starts one position later. The length
    // check keeps start+1 inside the document.
    if (start < end
        && (document.length() - 1) > start
        && '\n' == document.charAt(start)
        && document.getSegment(start).getStartOffset() != start) {
      start += 1;
    }

    // Catch the cross-paragraph by one special case ...
    if (0 < start
        && document.getSegment(start).getStartOffset() == start
        && document.getSegment(start - 1).getElement() == document.getSegment(end).getElement()) {
      start -= 1;
    }

    // Keeps the caret selection in step with the adjusted range.
    if (length != end - start) {
      length = end - start;
      caret.select(start, end, true);
    }

    // Tag "b" with attributes "class=x" gives "<b class=x>" and "</b>". An empty element "br"
    // gives "<br />" and no end tag.
    String startTag = "<" + tag;
    if (attributes != null
        && attributes.length() != 0) {
      startTag += " " + attributes;
    }
    String endTag = "</" + tag + ">";
    if (isEnable) {
      endTag = "";
      startTag = startTag + " />";
    } else {
      startTag += ">";
    }

    // Calculate the number of write-operations on the document ...
    int atomCountDocument = 0;
    if (isEnable) {
      atomCountDocument = 1;
    } else if (!TextUtils.isSpecialTag(tag)) {
      atomCountDocument = 2;
    }
    if (HtmlElement.isBlockTag(tag, context.getBlockTags())) {
      if (start != document.getSegment(start).getStartOffset()) {
        atomCountDocument++;
      }
      if ((end != document.getSegment(end).getStartOffset()
          || 0 == length)
          && !tag.equals("hr")) {
        atomCountDocument++;
      }
    }

    ArrayList saveAtomsList = null;
    Selection saveSelection = null;
    String elemText;
    Point area = new Point(start, length);
    ArrayList atomsList = null;
    elemText = document.buildElementText(true, area, true, false, startTag, endTag, null);
    // These are read right after buildElementText; keep them next to that call.
    int listDepth = ((HtmlDocumentModel) document).lastDepth;
    Element2 parent = ((HtmlDocumentModel) document).lastParent;

    // Check to see if we need to update the length of the text chunk to insert ...
    boolean differentLengths = (end != area.x + area.y);
    if (length != area.y
        || start != area.x) {
      length = area.y;
      start = area.x;
      end = area.x + area.y;
      caret.select(start, end, true);
      // Each split adds two operations, so splitCount 3 adds 6.
      atomCountDocument += ((HtmlDocumentModel) document).splitCount << 1;
    }

    if (!TextUtils.isSpecialTag(tag)
        && !isEnable
        && HtmlElement.isBlockTag(tag, context.getBlockTags())
        && (0 != length
        || !((Element2) document.getSegment(start).getElement()).isEmbedded())) {
      Node2 iterRoot = ((HtmlDocumentModel) document).lastRoot;

      Node2 leftLeaf = (document.getSegment(start)).getElement();
      Node2 rightLeaf = (document.getSegment(start == end ? start : end - 1)).getElement();
      // Each end on a boundary of lastRoot adds one more operation.
      if (leftLeaf.isBoundaryOf(iterRoot)) {
        atomCountDocument++;
      }
      if (rightLeaf.isBoundaryOf(iterRoot)) {
        atomCountDocument++;
      }
    }
    int z = listDepth;
    if (null == parent) {
      parent = (Element2) document.getToken(start).getElement();
    }

    // For a non-empty range the parent is the nearest enclosing tr, or the root when there is
    // none.
    if (start < end) {
      parent = parent.findAncestor("tr", null, false, null);
      if (null == parent) {
        parent = (Element2) document.getTree().getRoot();
      }
    }

    // Taken from the possibly widened area before the range is removed.
    int offSet = ((HtmlDocumentModel) document).getBlockOffset(area.x + area.y);
    if (start < end
        && document.isValidRange(start, end)
        && isEnable == false) {

      // When a range is replaced, count is the removed length (or 1 for atomic tags) plus the tag
      // operations. With applyToMulti, the caller's compound edit records it instead.
      if (!applyToMulti) {
        int count = !Element2.isAtomicTag(tag)
            ? length : 1;
        undoEdit
            = ElementFactory.createEdit(
            3,
            1,
            context,
            start,
            length,
            new Integer(count + atomCountDocument));
        context.getUndoManager().addEdit(undoEdit);
      }

      Selection tmpSelectiton = document.removeRange(start, length, true);
      caret.setPosition(start);

      view.update(tmpSelectiton, true, false, false);

    } else if (!applyToMulti) {
      undoEdit
          = ElementFactory.createEdit(
          2,
          2,
          context,
          start,
          atomCountDocument,
          elemText);
      context.getUndoManager().addEdit(undoEdit);
    }

    try {
      // Events stay off while the document changes and are turned back on after the view updates.
      context.setEventsEnabled(false);
      boolean canOmitStart = document.getSegment(start) != null
          && document.getSegment(start).getStartOffset() == start;
      boolean canOmitEnd = false, tmpIsEnable = false;
      if (HtmlElement.isBlockTag(tag, context.getBlockTags())) {
        if ('\n' == document.charAt(start)) {
        }
        if (!differentLengths) {
          canOmitEnd = true;
        }
      }
      tmpIsEnable = canOmitEnd;

      boolean endsWithEOT = document.getToken(start) instanceof SpaceToken;
      boolean isEOB = ((Element2) document.getToken(start).getElement()).isEmbedded();
      // Must match the count given to the undo edit above.
      int actionCount = Element2.isAtomicTag(tag)
          ? 1 : length;
      actionCount += atomCountDocument;

      ElementSpec spec
          = new ElementSpec(
          elemText,
          null, canOmitStart, tmpIsEnable, offSet,
          parent, z, endsWithEOT, isEOB, actionCount);

      Selection tmpSelectiton = document.insertElement(start, spec);

      if (null != undoEdit) {
        undoEdit.setSpec(spec);
        undoEdit.finish((Object) null);
      }

      // Two updates: layout first, then, after the caret moves past the inserted text, the caret
      // view with the view caret locked.
      if (0 != tmpSelectiton.getLength()) {
        view.update(tmpSelectiton, true, false, false);

        caret.moveTo(tmpSelectiton.getOffset() + tmpSelectiton.getLength());

        Caret syntCaret = view.getCaret();
        if (null != syntCaret) {
          syntCaret.setLocked(true);
        }

        view.update(tmpSelectiton, false, true, true);

        if (null != syntCaret) {
          syntCaret.unlock();
        }
      }

      context.setEventsEnabled(true);
      busy = false;

    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }


  /**
   * Insert a table at with give extents at the given position.
   *
   * @param offset position to insert the table
   * @param length the length for the tag
   * @param attrs the initial attribute set
   * @param elems the attribute set for new paragraphs
   * @param rows the number of rows for the table
   * @param cols the number of cols in the table
   * @param tableRatio the table width ratio
   * @param cellRatio the width ratio for the cells
   */
  public TableLayout insertTable(
          int offset,
          int length,
          Hashtable attrs,
          Hashtable elems,
          int rows,
          int cols,
          String tableRatio,
          String cellRatio) throws Exception {
    TableLayout layout = null;
    if (context.getCaretState().hasSelection()) {
      if (!document.isValidRange(offset, offset + length)) {
        return null;
      }
    }

    // Check for editing protection ...
    if (!canEdit(offset, length)) {
      return null;
    }

    // Zero rows or columns insert nothing and return null.
    if (rows == 0 || cols == 0) {
      new Exception("Must be greater than 0 for Row count or Column count");
      return null;
    }
    int realLength = length;
    int realOffset = offset;
    Selection save = null;

    ArrayList tableElements = document.getCellsAt(offset);
    TableLayout.Cell cell = null;

    if (null != tableElements) {
      cell = (TableLayout.Cell) tableElements.get(0);
      tableElements.clear();
    }

    UndoableEdit2 e = null;

    // Cover the whole paragraph when inserting into a table cell ...
    if (0 == realLength
        && null != cell
        && ( 1 == document.getSegment(offset).getLength()
        || offset + 1 == document.getSegment(offset).getEndOffset())) {
      // An empty insertion into a cell whose paragraph is a single position, or at its last
      // position, covers that paragraph. The offset moves to the paragraph start only when the
      // paragraph is longer than one.
      realLength = document.getSegment(offset).getLength();
      if (1 != realLength) {
        realOffset = document.getSegment(offset).getStartOffset();
      }
    }

    // Construct the undoable edit for the insertion and register it ...
    e = ElementFactory.createEdit(10, 1, context, realOffset, realLength, null);
    context.getUndoManager().addEdit(e);

    if (caret.hasSelection()) {
      save = document.deleteRange(offset, length);
      caret.setPosition(offset);
      view.update(save, true, true, false);
    }

    int elementOffset = 0;
    if (null != save
        && null != save.getUserObject()) {
      // The deletion may report an Integer shift, and the table then goes in that much earlier.
      elementOffset = (Integer) save.getUserObject();
      offset = offset - elementOffset;
    }

    Selection s = document.insertTable(offset, length, attrs, elems, rows, cols, tableRatio, cellRatio);


    e.finish((Object) null);

    layout = (TableLayout) s.getUserObject();

    view.update(s, true, false, false);

    Caret tmpCaret = view.getCaret();
    if (null != tmpCaret) {
      tmpCaret.setLocked(true);
    }
    // The caret moves past the table only when the deletion caused no shift.
    if (null != s
        && 0 == elementOffset) {
      caret.movePosition(context.getCaretState().getPosition() + s.getLength(), true);
    }

    view.update(s, false, true, true);

    if (null != tmpCaret) {
      tmpCaret.unlock();
    }

    return layout;
  }


  /**
   * Delete the table row at the given position.
   */
  public void deleteRow(int row, boolean widthLess, boolean heightLess) throws Exception {
    Selection s = document.deleteRow(row, widthLess, heightLess);
    if (null != s) {
      refreshView(s, row, null);
    }
  }


  /**
   * Delete the table column at the given position.
   */
  public void deleteColumn(int col, boolean right) throws Exception {
    Selection s = document.deleteColumn(col, right);
    int row = document.getTableAt(col).getCellAt(col).getStartOffset();
    if (null != s) {
      refreshView(s, row, null);
    }
  }


  /**
   * Insert a character at the given offset and length in the document.
   *
   * @param offset the starting offset to insert the character
   * @param length the length for the char
   * @param c the char to insert.
   */
  public void insertChar(int offset, int length, char c) {
    // With a selection, an invalid range is ignored without a beep.
    if (context.getCaretState().hasSelection() && !document.isValidRange(offset, offset + length)) {
      return;
    }

    Selection saveSel = null;
    char[] newText = {c};
    ArrayList newAtomsList = null;

    UndoableEdit2 undoEdit = null;

    // Replacing a selection is recorded over the selected range, and typing is recorded over one
    // character.
    if (caret.hasSelection()) {
      undoEdit = ElementFactory.createEdit(3, 1, context,
              offset, length, new String(newText));
    } else {
      undoEdit = ElementFactory.createEdit(2, 2, context,
              offset, 1, new String(newText));
    }
    context.getUndoManager().addEdit(undoEdit);

    if (caret.hasSelection()) {
      Selection tmpSel = document.deleteRange(offset, length);
      saveSel = null;

      int elementOffset = 0;
      Object afterSaveSelectionElemOffset = null;
      if (null != tmpSel
          && null != (afterSaveSelectionElemOffset = tmpSel.getUserObject())
          && afterSaveSelectionElemOffset instanceof Integer) {
        // The deletion may report an Integer shift that moves the insertion point back.
        elementOffset = (Integer) afterSaveSelectionElemOffset;
      }

      offset = offset - elementOffset;
      caret.setPosition(offset);
      view.update(tmpSel, true, false, false);
    }

    Selection s = document.insertChar(offset, c, document.getSegment(offset));

    if (null != undoEdit) {
      undoEdit.finish((Object) null);
    }

    // Refresh the view after the insertion ...
    view.update(s, true, false, false);
    Caret tmpCaret = null;
    if (view.hasCaret()) {
      tmpCaret = view.getCaret();
    }
    if (null != tmpCaret) {
      tmpCaret.setLocked(true);
    }
    // The caret advances by one past the new character.
    caret.movePosition(context.getCaretState().getPosition() + 1, true);
    view.update(s, false, true, true);
    if (null != tmpCaret) {
      tmpCaret.unlock();
    }
  }


  /**
   * Delete one character at the given offset.
   *
   * @param offset the offset of the character to delete
   */
  public void deleteChar(int offset) {
    Selection s = document.deleteChar(offset);

    if (null != s) {
      view.update(s, true, false, false);

      Caret tmpCaret = null;
      if (view.hasCaret()) {
        tmpCaret = view.getCaret();
      }
      if (null != tmpCaret) {
        tmpCaret.setLocked(true);
      }
      caret.movePosition(context.getCaretState().getPosition() + 1, true);
      view.update(s, false, true, true);
      if (null != tmpCaret) {
        tmpCaret.unlock();
      }
    } else {
      // Nothing was deleted, so there is only a beep and the view is left untouched.
      Toolkit.getDefaultToolkit().beep();
    }
  }


}
