/*
 * Turns navigation and delete keys into caret moves, selection changes and undoable edits for a
 * document shown in a Swing component. The inner SelectionController keeps two positions,
 * anchorCell and activeCell, plus a remembered column anchorX. moveCaretByKey asks the layout for
 * a target, moves it off tokens that cannot hold the caret, then updates the caret, selection and
 * scroll window, repaints, and fires a display change. Highlights are drawn in XOR mode into the
 * editor's offscreen image, so painting the same range twice removes it again. Selections that
 * cross table-cell boundaries are drawn through a shared TableSelection overlay, caretRun.
 */
package com.dallator.eop.editor;

import com.dallator.eop.editor.document.AtomicPrimitiveContent;
import com.dallator.eop.editor.document.ContentBuilder;
import com.dallator.eop.editor.document.DocumentModel;
import com.dallator.eop.editor.document.ElementFactory;
import com.dallator.eop.editor.document.ImageContent;
import com.dallator.eop.editor.document.NodeKind;
import com.dallator.eop.editor.document.TableLayout;
import com.dallator.eop.editor.document.Token;
import com.dallator.eop.editor.document.table.TableElement;
import com.dallator.eop.editor.util.SelectionUtil;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.Popup;

/**
 * Swing component that hosts the document, caret, canvas and layout; the nested
 * SelectionController reads and repaints all of these through its editor alias.
 */
public class DocumentEditor extends JComponent implements Accessible, EditorView, MouseWheelListener {



  //! View configuration
  // ** Editor operation mode ** //

  public final boolean editable = false;

  /**
   * Maximum allowed length of the document.
   */
  private final int maxLength = 2500;


  private final String fontName = "SansSerif";

  private final int defaultFontSize = 32;

  /**
   * When true, the selection painters stop the animator and copy the saved buffer back into the
   * offscreen image before drawing; paintSelection skips this when called with recalculate 1.
   */
  boolean animationEnabled = false;
  protected final int cursorStyle = 1;


  protected boolean active = false;

  private Vector cachedRegions;

  protected DocumentCanvas canvas = null;

  //! Document (content) managed by the editor

  protected DocumentModel document = null;

  //! Our caret
  protected Caret caret = null;

  /**
   * Copied onto the offscreen image by the selection painters when bufferSaved is set; they then
   * clear the flag, so each saved buffer is restored once.
   */
  private Image buffer = null;
  /**
   * Scroll window in layout coordinates; moveCaretByKey copies it first and repaints the whole old
   * region if a move shifted it, e.g. when Home or End changes its x.
   */
  protected Rectangle visibleRect = new Rectangle(0, 0, 0, 0);

  protected int editMode = 102;
  private ResizeListener resizeListener = null;


  /**
   * Keeps the selection as an anchor and an active position, turns keys into moves of both, and
   * paints the highlight between them.
   */
  protected class SelectionController implements CaretState, MouseListener, MouseMotionListener, KeyListener, EventHandler {

    /**
     * Explicit alias of the enclosing editor, so the nested action class can reach it as
     * owner.editor.
     */
    private final DocumentEditor editor = DocumentEditor.this;

    //! Document position

    protected int anchorCell;
    /**
     * Start of every key move: moveCaretByKey reads it as the current position and compares the
     * computed target with it to decide whether anything moved.
     */
    protected int activeCell;
    /**
     * InputListener objects called by firePositionChanged; while it is null, firing does nothing.
     */
    protected Vector listeners;
    /**
     * Pixel column kept across vertical paging: Page Up and Page Down probe at this x, and it is
     * reset from the probe point or the End target after a move.
     */
    protected int anchorX;
    boolean dragging;
    boolean showHighlights;
    Popup popup;

    // overlay to draw the selection
    TableSelection caretRun;

    /**
     * Read only by isTypingMode (values 0 or 2) and isBlockMode (values 3 or 4); any other value
     * satisfies neither.
     */
    int caretMode;
    /**
     * When set, each selection painter first sets the document background colour on its Graphics
     * before switching to XOR drawing.
     */
    boolean caretVisible;

    /**
     * insert toggle action
     *
     */
    class InsertModeToggleAction extends AbstractAction {

      private final SelectionController owner;

      InsertModeToggleAction(SelectionController owner, String name) {
        super(name);
        this.owner = owner;
      }

      /**
       * Flips the editor's clickCount flag and reports the new value: state 1 when it became
       * false, state 2 when it became true.
       */
      public void actionPerformed(ActionEvent e) {
        owner.editor.clickCount = !owner.editor.clickCount;
        if (!owner.editor.clickCount) {
          owner.editor.fireStateChanged(1);
        } else {
          owner.editor.fireStateChanged(2);
        }
      }
    }



    /**
     * Builds a delete edit for Backspace or Delete and runs it. A cell selection is handed whole
     * to createDeleteAction. With no selection, Backspace removes one unit before the start and
     * Delete removes one unit at the start. With a selection, the whole selected length is
     * removed. Each edit is recorded in the edit history before it is performed.
     */
    protected void handleDeleteKey(int key) {
      ElementFactory.Node node = null;
      if (editor.selection.isCellSelection()) {
        // Cell selections bypass canDelete and return right after, so the text branches below
        // never run for them.
        ElementFactory.Node cellNode = editor.createDeleteAction(key);

        if (cellNode != null) {
          editor.context.getEditHistory().beginEdit();
          editor.context.getEditHistory().addEdit(cellNode);
          cellNode.perform((Object) null);
        }

        return;
      }
      // Boundary guards: Backspace at element index 0 and Delete at the last element build
      // nothing. With 5 elements, for example, Delete only acts while the index is below 4.
      if (!editor.selection.hasSelection()) {
        if (key == KeyEvent.VK_BACK_SPACE) {
          if (editor.selection.getElementIndex() > 0) {
            // Offset start - 1 with length 1 targets the unit left of the caret; a start of 10
            // removes position 9.
            node = (ElementFactory.Node) ElementFactory.createElement(4, 1, editor.context, editor.selection.getStart() - 1, 1, null);
          }
        } else if (editor.selection.getElementIndex() < editor.context.getModel().getElementCount() - 1) {
          node = (ElementFactory.Node) ElementFactory.createElement(4, 2, editor.context, editor.selection.getStart(), 1, null);
        }
      } else {
        node = (ElementFactory.Node) ElementFactory.createElement(4, 2, editor.context, editor.selection.getStart(), editor.selection.getLength(), null);
      }
      // canDelete is consulted only here, after the edit is built; a refusal drops the edit
      // without touching the history.
      if ((null != node) && editor.canDelete(key)) {
        editor.context.getEditHistory().beginEdit();
        editor.context.getEditHistory().addEdit(node);
        node.perform((Object) null);
      }
    }


    /**
     * Computes a target for a navigation key from the layout and moves it off non-editable tokens,
     * then updates the caret, selection and highlight. extendSel grows the selection instead of
     * collapsing it. home_end_pressed turns Left and Right into word jumps and Home and End into
     * jumps to the document start and end. Unknown keys return at once without any change.
     */
    protected void moveCaretByKey(int key, final boolean extendSel, boolean home_end_pressed) {

      Token node;
      int idx, pos = activeCell;

      // Copy of the scroll window; comparing against it later shows whether the move scrolled, in
      // which case the old region is repainted.
      Rectangle current_visible = new Rectangle(editor.visibleRect);
      // compute new position
      Point newpos = null;



      switch (key) {

        // Handling of navigation keys

        case KeyEvent.VK_PAGE_DOWN:
          // Probes one visible height below the caret at column anchorX; a caret at y 200 in a
          // 600-high view probes y 800.
          newpos = editor.toScreenPoint(editor.caret.getLocation());

          newpos.x = anchorX;
          newpos.y = newpos.y + editor.canvas.getVisibleRect().height;
          pos = editor.layout.getIndexAt(newpos, editor.document);

          // Position did not change: retry from the top of its line
          if (pos == activeCell) {

            // Re-probes from the top of the current line and takes the line below; -1 (nothing
            // below) keeps the caret where it is.
            newpos.y = editor.layout.getBounds(pos).y;
            newpos.x = anchorX;
            pos = editor.layout.getIndexBelow(newpos);

            if (pos == -1) {
              pos = activeCell;
            }
          }
          // Unless the layout allows non-editable content, the target backs off to the nearest
          // editable token. If that reaches the document start, the search runs forward from there
          // instead.
          if (!editor.layout.allowsNonEditable()) {

            pos = skipNonEditable(pos, false);
            if (pos == editor.document.getStartIndex()) {

              pos = skipNonEditable(pos, true);
            }
          }

          break;

        case KeyEvent.VK_PAGE_UP:
          // Half-open range [0], [1] of the caret's line, used to detect that the upward probe
          // landed back on the same line.
          int[] line_loc = editor.layout.getLineBounds(activeCell);
          newpos = editor.toScreenPoint(editor.caret.getLocation());
          newpos.x = anchorX;

          newpos.y = newpos.y - editor.canvas.getVisibleRect().height;
          pos = editor.layout.getIndexAt(newpos, editor.document);
          // A hit inside that range means the page-high jump did not leave the line, so step one
          // line up from the line top; -1 keeps the caret.
          if (pos >= line_loc[0] && pos < line_loc[1]) {
            newpos.y = editor.layout.getBounds(pos).y;
            newpos.x = anchorX;
            pos = editor.layout.getIndexAbove(newpos);

            if (pos == -1) {
              pos = activeCell;
            }
          }
          if (!editor.layout.allowsNonEditable()) {

            pos = skipNonEditable(pos, false);
            if (pos == editor.document.getStartIndex()) {

              pos = skipNonEditable(pos, true);
            }
          }

          break;

        case KeyEvent.VK_UP:
          // When hasChanged() is true and the selection is not being extended, the caret collapses
          // to the smaller of anchor and active without probing. Anchor 12 and active 30, for
          // example, give 12.
          if (hasChanged() && !extendSel) {
            pos = (activeCell < anchorCell) ? activeCell : anchorCell;
            break;
          }
          newpos = editor.toScreenPoint(editor.caret.getLocation());
          pos = editor.layout.getIndexAbove(newpos);
          // -1 means there is no line above; returning leaves the caret and selection untouched.
          if (pos == -1) {
            return;
          }

          // The end index is not used as a target here, so a hit on it is pulled back one
          // position.
          if (pos == editor.document.getEndIndex()) {
            pos--;
          }




          if (!editor.layout.allowsNonEditable()) {
            // idx keeps the raw layout hit for the paragraph-end check below.
            idx = pos;
            pos = skipNonEditable(pos, false);
            // A custom tag that neither accepts the caret nor is selectable is treated like the
            // document start and forces a forward search.
            if (pos == editor.document.getStartIndex()
                    || (editor.document.getToken(pos).getNodeKind() == NodeKind.CUSTOM_TAG
                    && !((AtomicPrimitiveContent) editor.document.getToken(pos)).acceptsCaret() && !((AtomicPrimitiveContent) editor.document.getToken(pos)).isSelectable())) {

              pos = skipNonEditable(pos, true);
            }

            // If the hit was the last position of its paragraph and skipping moved backwards, step
            // forward one. For example, a hit at 20 with paragraph end 21 that skipped back to 18
            // becomes 19.
            if ((editor.document.getParagraph(idx).getEnd() - 1 == idx)
                    && pos < idx) {

              pos++;
            }
          }
          break;

        case KeyEvent.VK_DOWN:
          if (hasChanged() && !extendSel) {
            pos = (activeCell > anchorCell) ? activeCell : anchorCell;
            break;
          }

          // Caret position before the move; landing back on it while skipping also triggers the
          // forward search below.
          int start_pos = pos;
          newpos = editor.toScreenPoint(editor.caret.getLocation());

          pos = editor.layout.getIndexBelow(newpos);

          // A probe that returns the same position is retried from the top of that line.
          if (pos == activeCell) {
            newpos.y = editor.layout.getBounds(pos).y;
            pos = editor.layout.getIndexBelow(newpos);
          }

          if (pos == -1) {
            return;
          }

          if (pos == editor.document.getEndIndex()) {
            pos--;
          }

          if (!editor.layout.allowsNonEditable()) {
            idx = pos;
            pos = skipNonEditable(pos, false);

            if (pos == editor.document.getStartIndex()
                    || (pos == start_pos) || (editor.document.getToken(pos).getNodeKind() == NodeKind.CUSTOM_TAG
                    && !((AtomicPrimitiveContent) editor.document.getToken(pos)).acceptsCaret() && !((AtomicPrimitiveContent) editor.document.getToken(pos)).isSelectable())) {

              pos = skipNonEditable(pos, true);
            }

            if ((editor.document.getParagraph(idx).getEnd() - 1 == idx)
                    && pos < idx) {

              pos++;
            }
          }
          break;

        case KeyEvent.VK_LEFT:
          if (hasChanged() && !extendSel) {
            // With a table-cell selection the collapse leaves pos at activeCell; otherwise it goes
            // to the left end of the selection.
            if (!editor.selection2.isCellSelection()) {
              pos = (activeCell < anchorCell) ? activeCell : anchorCell;
            }
            break;
          }
          if (home_end_pressed) {
            // Word jump to the start of the word bounds around pos; otherwise one step left. Both
            // results are then clamped to the document start.
            pos = (SelectionUtil.getWordBounds(editor.context, pos, false))[0];
          } else {
            pos--;
          }

          if (pos <= editor.document.getStartIndex()) {
            pos = editor.document.getStartIndex();
          }
          if (!editor.layout.allowsNonEditable()) {
            pos = skipNonEditable(pos, false);
            if (pos == editor.document.getStartIndex()) {
              pos = skipNonEditable(pos, true);
            }
          }
          break;
        case KeyEvent.VK_RIGHT:
          if (hasChanged() && !extendSel) {
            if (!editor.selection2.isCellSelection()) {
              pos = (activeCell > anchorCell) ? activeCell : anchorCell;
            }
            break;
          }
          // A caret on an unsupported tag, a non-editable custom tag or a hidden image first jumps
          // forward to the next editable token before the right step is applied.
          if (!editor.layout.allowsNonEditable()) {
            node = editor.document.getToken(pos);
            NodeKind nodekind = node.getNodeKind();
            if (nodekind == NodeKind.UNSUPPORTED_TAG
                    || (nodekind == NodeKind.CUSTOM_TAG
                    && !((ContentBuilder) node).isEditable())
                    || node instanceof ImageContent && ((ImageContent) node).isHidden()) {

              pos = skipNonEditable(pos, true);
            }
          }

          if (home_end_pressed) {

            // Word jump to the end of the word bounds. If that end reaches the document end, the
            // last index is used instead, then backed off any non-editable token there.
            int[] start_end_line = SelectionUtil.getWordBounds(editor.context, pos, true);
            if (start_end_line[1] < editor.document.getEndIndex()) {
              pos = start_end_line[1];
            } else {
              pos = --start_end_line[1];
            }
            node = editor.document.getToken(pos);
            NodeKind nodekind = node.getNodeKind();
            if (nodekind == NodeKind.UNSUPPORTED_TAG
                    || (nodekind == NodeKind.CUSTOM_TAG
                    && !((ContentBuilder) node).isEditable())
                    || node instanceof ImageContent && ((ImageContent) node).isHidden()) {

              pos = skipNonEditable(pos, false);
            }
          } else {
            pos++;
          }

          // Clamps to the last index. Unless the document has exactly one element, the result is
          // then moved back off non-editable content when the layout requires it.
          if (pos >= editor.document.getEndIndex() - 1) {
            pos = editor.document.getEndIndex() - 1;
            if (editor.document.getElementCount() != 1) {
              if(!editor.layout.allowsNonEditable()) pos = skipNonEditable(pos, false);
            }
          }

          break;
        case KeyEvent.VK_HOME:
          // Home goes to the start of the caret's visual line, or to the document start when
          // home_end_pressed is set.
          if (!home_end_pressed) {
            pos = editor.layout.getLineBoundsAt(editor.toScreenPoint(editor.caret.getLocation()))[0];
          } else {
            pos = editor.document.getStartIndex();
          }

          if (!editor.layout.allowsNonEditable()) {
            pos = skipNonEditable(pos, false);
            if (pos == editor.document.getStartIndex()) {
              pos = skipNonEditable(pos, true);
            }

          }

          // Update visible location
          Rectangle showHome = new Rectangle(editor.layout.getBounds(pos));
          // Scrolls left only: when the target lies left of the window, the window's left edge
          // moves to the target's x.
          if (showHome.x < editor.visibleRect.x) {
            editor.visibleRect.x = showHome.x;
          }

          break;
        case KeyEvent.VK_END:
          // End on the current line is finished entirely inside this branch (caret, selection,
          // scroll and paint) and returns. The shared tail below therefore runs only for the
          // document-end variant.
          if (!home_end_pressed) {
            newpos = editor.toScreenPoint(editor.caret.getLocation());
            idx = editor.layout.getLineBoundsAt(newpos)[1];

            if (!editor.layout.allowsNonEditable()) {

              idx = skipNonEditable(idx, false);
              if (idx == editor.document.getStartIndex()) {
                idx = skipNonEditable(idx, true);
              }

            }
            // if the line ends with linebreak, show the caret at the end of the
            // line, before the break
            Rectangle item = null;

            // Three placements: before a trailing line break (idx moves onto the break), on a
            // DUMMY token's own box, or a zero-width box just right of the last character. For
            // example, a last box at x 100 with width 12 becomes x 112 with width 0.
            if ((editor.document.charAt(idx -  1) == '\n') || (editor.document.charAt(idx - 1) == '\r')) {
              item = new Rectangle(editor.layout.getBounds(idx - 1));
              idx--;
            } else if (editor.document.getKindAt(idx) == NodeKind.DUMMY) {
              item = new Rectangle(editor.layout.getBounds(idx));
            } else {
              // otherwise behind last character
              item = new Rectangle(editor.layout.getBounds(idx - 1));
              item.translate(item.width, 0);
              item.width = 0;
            }

            int end_index = idx;
            anchorX = item.x;


            // Scrolls right just enough to bring the target's right edge to the window's right
            // edge, with x never below 0. A right edge of 900 in a window 600 wide gives x 300.
            if ((item.x + item.width) > (editor.visibleRect.x + editor.visibleRect.width)) {
              int x1 = (item.x + item.width) - editor.visibleRect.width;
              if (x1 < 0) {
                editor.visibleRect.x = 0;
              } else {
                editor.visibleRect.x = x1;
              }
            }


            // Painting is XOR, so selectRange over a range that is already shown erases it. With
            // extendSel, the span from the old active position to the target is toggled and the
            // active end moves. Otherwise any existing selection is toggled off before both ends
            // collapse to the target.
            if (end_index != activeCell) {
              editor.caret.hide();
              editor.caret.moveTo(editor.toModelRect(item), false, false);
              // clear old selection
              if (extendSel) {
                selectRange(activeCell, end_index);
                editor.canvas.paint(editor.canvas.getGraphics());
                activeCell = end_index;
              } else {
                if (editor.selection2.hasSelection()) {
                  selectRange(getSelectionStart(), getSelectionEnd());
                  editor.canvas.paint(editor.canvas.getGraphics());
                }
                activeCell = end_index;
                anchorCell = end_index;
              }
              editor.caret.show();
            } else {
              // Target already at the caret but a selection is shown: erase it by toggling
              // anchor..active, then collapse both ends.
              if (editor.selection2.hasSelection() && !extendSel) {
                selectRange(anchorCell, activeCell);
                editor.canvas.paint(editor.canvas.getGraphics());
                activeCell = end_index;
                anchorCell = end_index;
              }
            }
            if (!current_visible.equals(editor.visibleRect)) {
              editor.paintRegion(current_visible, null, false, true, true);
            }
            return;
          }
          // Document-end End takes the last index and continues to the shared tail.
          pos = editor.document.getEndIndex() - 1;
          break;

        default:
          return;
      }

      // Shared tail, run only when the key produced a different position.
      if (pos != activeCell) {
        editor.caret.hide();


        final Rectangle saved_visible = current_visible;

        if (extendSel) {
          int extend_left, extend_right;
          // Extension into a different table cell is refused (caret restored, nothing moved) when
          // either end lies outside any table layout, or when the new cell differs and its table
          // contains neither the active cell's nor the anchor cell's table.
          if (isCrossingBoundary(editor.selection2.start, Math.max(pos, editor.selection2.end))) {
            TableLayout cell;
            TableLayout anchor = editor.document.getTableLayout(activeCell);
            TableLayout new_anchor_cell = editor.document.getTableLayout(pos);
            if (anchor == null || new_anchor_cell == null) {
              editor.caret.show();
              return;
            }

            if ((anchor != new_anchor_cell) && !new_anchor_cell.getTable().contains((TableElement) anchor.getTable())) {
              cell = editor.document.getTableLayout(anchorCell);
              if (!new_anchor_cell.getTable().contains((TableElement) cell.getTable()) && (new_anchor_cell != cell)) {
                // boundary crossing not allowed into other table
                editor.caret.show();
                return;
              }
            }
          }
          // The names are swapped: current_anchor saves activeCell and current_active saves
          // anchorCell, both taken before selectIndexAndScroll runs.
          int current_anchor = activeCell;
          int current_active = anchorCell;
          // Ascending span between the old active position and the target, which is the part to
          // highlight; active 40 and target 35 give 35..40.
          extend_left = (activeCell < pos) ? activeCell : pos;
          extend_right = (activeCell < pos) ? pos : activeCell;
          // When anchor and active were equal before the move, the anchor is restored from the
          // saved value after selectIndexAndScroll, so the selection grows from it.
          if (anchorCell == activeCell) {
            selectIndexAndScroll(pos, false);
            anchorCell = current_active;
          } else {
            selectIndexAndScroll(pos, false);
          }

          // If the move scrolled, the whole old window is repainted with activeCell briefly set
          // back to its old value, and then activeCell is set to the target.
          if (!current_visible.equals(editor.visibleRect)) {
            // visible rect change - have to repaint everything
            activeCell = current_anchor;
            editor.paintRegion(current_visible, null, false, true, false);
            activeCell = pos;
          }
          // When anchor and active share one table cell while the overlay spans several, the
          // overlay is XOR-erased and reset. The highlight is then recomputed as the full
          // anchor..active span rather than just the increment.
          TableLayout tb_layout = editor.document.getTableLayout(anchorCell);
          if ((tb_layout != null) && tb_layout.getCell(anchorCell) == tb_layout.getCell(activeCell)
                  && (caretRun.selectionSize() > 1)) {

            // horizontal extension. only need to paint incremental change
            // remove old extension
            Graphics g = editor.offscreenImage.getGraphics();

            g.setXORMode(Color.white);
            g.setColor(Color.black);
            caretRun.paintSelection(g, current_active, current_anchor);

            // remove any intermediate selection

            caretRun.reset();
            g.dispose();

            extend_left = (activeCell < anchorCell) ? activeCell : anchorCell;

            extend_right = (activeCell < anchorCell) ? anchorCell : activeCell;

          }
          // A pos3 other than -1 makes paintRangeHighlight test the boundary up to the larger of
          // pos1 and the selection end.
          paintRangeHighlight(extend_left, extend_right, current_anchor);
          editor.canvas.paint(editor.canvas.getGraphics());
        } else {

          // Plain move with nothing selected: place and scroll, then repaint the old window if it
          // moved.
          if (!editor.selection2.hasSelection()) {
            selectIndexAndScroll(pos, false);
            if (!saved_visible.equals(editor.visibleRect)) {
              editor.paintRegion(saved_visible, null, false, true, true);
            }
          }
        }

        // Publish new location to listeners
        editor.fireDisplayChanged();
      }

      // A selection left after a non-extending move is erased. The positions are saved around
      // selectIndexAndScroll, the range and the overlay are XOR-painted again, and only then do
      // both ends collapse to the target.
      if (editor.selection2.hasSelection() && !extendSel) {
        int saved_anchor = anchorCell;
        int saved_active = activeCell;

        selectIndexAndScroll(pos, false);

        anchorCell = saved_anchor;
        activeCell = saved_active;
        if (!current_visible.equals(editor.visibleRect)) {
          editor.paintRegion(current_visible, null, false, true, true);
        }

        selectRange((saved_anchor < saved_active) ? saved_anchor : saved_active, (saved_anchor < saved_active) ? saved_active : saved_anchor);
        Graphics g = editor.canvas.getGraphics();

        g.setXORMode(Color.white);
        g.setColor(Color.black);
        caretRun.paintSelection(g, saved_anchor, saved_active);
        caretRun.reset();
        g.dispose();
        editor.canvas.paint(editor.canvas.getGraphics());
        activeCell = pos;
        anchorCell = pos;
        editor.fireDisplayChanged();
      }
      // Remembers the probe column so the next Page Up or Page Down keeps it.
      if (newpos != null) {
        anchorX = newpos.x;
      }
      // To show new location
      editor.caret.show();
    }

    /**
     * Finds the nearest position whose token is editable: not an unsupported tag, not a custom tag
     * unless its ContentBuilder is editable, and not a hidden image. Forward tests the token at
     * pos and returns the end index if none is found. Backward tests the token before pos and
     * stops at the start index. With 5 and 6 non-editable and 4 and 7 editable, forward from 5
     * gives 7 and backward from 7 gives 5.
     */
    public int skipNonEditable(int pos, boolean forward) {

      Token atom;
      NodeKind atom_kind;
      if (forward) // go forward
      {

        for (; pos < editor.document.getEndIndex(); pos++) {
          atom = editor.document.getToken(pos);
          atom_kind = atom.getNodeKind();
          if ((atom_kind != NodeKind.UNSUPPORTED_TAG)
                  && ((atom_kind != NodeKind.CUSTOM_TAG) || (atom_kind == NodeKind.CUSTOM_TAG && ((ContentBuilder) atom).isEditable()))
                  && (!(atom instanceof ImageContent) || !((ImageContent) atom).isHidden())) {
            return pos;
          }
        }
        return pos;
      }
      // go backward
      for (; pos > editor.document.getStartIndex(); pos--) {
        atom = editor.document.getToken(pos - 1);
        atom_kind = atom.getNodeKind();
        if ((atom_kind != NodeKind.UNSUPPORTED_TAG)
                && ((atom_kind != NodeKind.CUSTOM_TAG) || (atom_kind == NodeKind.CUSTOM_TAG && ((ContentBuilder) atom).isEditable()))
                && (!(atom instanceof ImageContent) || !((ImageContent) atom).isHidden())) {
          break;
        }
      }
      return pos;
    }

    /**
     * Fires the position change to all registered InputListeners
     * @param event PositionChangeEvent
     */
    protected void firePositionChanged(PositionChangeEvent event) {
      // The size is read once before the loop, so a listener added during dispatch is not called
      // in this round.
      if (listeners != null) {
        Vector targets = listeners;
        int cnt = targets.size();
        for (int i = 0; i < cnt; i++) {
          ((InputListener) targets.elementAt(i)).positionChanged(event);
        }
      }
    }

    /**
     * Returns new PositionChangeEvent for current cursor position, namely
     * currentPos.
     *@param currentPos subject of PositionChangeEvent
     * @return PositionChangeEvent
     */
    protected PositionChangeEvent newPosition(int currentPos) {
      // Pairs the position with the current document length.
      return new PositionChangeEvent(this, currentPos, editor.document.getLength());
    }

    /**
     * Returns new PositionChangeEvent for current cursor position, namely
     * currentPos, with the given sticky flag.
     *@param currentPos subject of PositionChangeEvent
     * @return StickyPositionChangeEvent
     */
    protected PositionChangeEvent newStickyPosition(int currentPos, boolean stickyEnd) {
      return new PositionChangeEvent(this, currentPos, editor.document.getLength(), stickyEnd);
    }

    /**
     * Selects range of text. First position specifies the anchor,
     * second one the active cell.
     * @param cell1 the first cell
     * @param cell2 the second cell
     * @param updateCells true to store the cells as anchor and active cell
     */
    public void setSelection(int cell1, int cell2, boolean updateCells) {
      // With updateCells false, only the highlight is painted and the anchor and active positions
      // stay as they were.
      if (updateCells) {
        anchorCell = cell1;
        activeCell = cell2;
      }
      selectRange(cell1, cell2);
    }

    /**
     *  @see #setSelection(int, int, boolean)
     * @param pos1
     * @param pos2
     */
    public void selectRange(final int pos1, final int pos2) {
      // recalculate 0 means nothing is painted on the evalThread, and the animation buffer restore
      // may run.
      paintSelection(pos1, pos2, 0);
    }

    void paintRange(final int cell1, final int cell2) {
      // pos3 of -1 makes the boundary test run from the selection start to pos1 only.
      paintRangeHighlight(cell1, cell2, -1);
    }

    void paintRangeHighlight(final int pos1, final int pos2, int pos3) {
      // highlight all cells as appropriate

      if (editor.offscreenImage == null || Thread.currentThread().getName().equalsIgnoreCase("evalThread") && false != true) {
        return;
      }

      Graphics g = editor.offscreenImage.getGraphics();


      if (caretVisible) {
        g.setColor(editor.document.getBackgroundColor());
        g.drawRect(0, 0, 0, 0);

      }
      if (editor.animationEnabled && false != true) {
        if (editor.animator != null) {
          editor.animator.stop();
        }

        if (editor.bufferSaved) {
          g.drawImage(editor.buffer, 0, 0, null);
          editor.bufferSaved = false;
        }
      }



      g.setXORMode(Color.white); // toggles on calls
      g.setColor(Color.black);
      boolean boundarycross;
      // pos3 of -1 tests start..pos1; any other value tests start up to the larger of pos1 and the
      // selection end.
      if (pos3 == -1) { // no cell string supplied
        boundarycross = isCrossingBoundary(editor.selection2.start, pos1);
      } else {
        boundarycross = isCrossingBoundary(editor.selection2.start, Math.max(pos1, editor.selection2.end));
      }

      if (!boundarycross) {
        // we are either within the same layout or both out of table area
        if ((caretRun != null) && (caretRun.selectionSize() == 1)) {

          caretRun.paintSelection(g, pos1, pos2);
          caretRun.reset();

          if (editor.selection2.start < pos1) {
            paintSelection(g, editor.selection2.start, pos1);
          } else {
            paintSelection(g, pos1, editor.selection2.start);
          }



          g.dispose();
          return;
        }

        // crossing layouts during selection not permitted
        // so single paint will work
        if (pos1 > pos2) {
          // pos1 50 and pos2 30 paint 30..50; the range is always passed in ascending order.
          paintSelection(g, pos2, pos1);
        } else {
          paintSelection(g, pos1, pos2);
        }


        g.dispose();
        return;
      }
      // if it gets here then this may be a boundary crossing selection

      if (caretRun == null) {
        // Created on first need and kept until reset, so later calls see its earlier entries.
        caretRun = editor.new TableSelection();
      }

      // An empty overlay first gets the plain range from the selection start to pos3 (pos2 when
      // pos3 is -1), in ascending order. The overlay then selects and paints the start..end span.
      if (caretRun.selectionSize() <= 0) {

        int idx = editor.selection2.start;
        if (pos3 == -1) {
          pos3 = pos2;
        }
        if (idx < pos3) {
          paintSelection(g, idx, pos3);
        } else {
          paintSelection(g, pos3, idx);
        }
      }

      caretRun.selectAndPaint(g, editor.selection2.start, editor.selection2.end);



      // dispose
      g.dispose();

    }

    /** Synchronized,
     * paints a selection segment into the offscreen image.
     *
     * @param pos1 first cell
     * @param pos2 last cell
     * @param recalculate true to paint it as a new selection
     */
    synchronized void paintSegment(final int pos1, final int pos2, final boolean recalculate) {

      // Unlike paintSelection it has no text-document path; recalculate chooses paintNewSelection
      // instead of selectAndPaint on the overlay. Nothing is drawn on the evalThread.
      if (editor.offscreenImage == null) {
        return;
      }
      if (!Thread.currentThread().getName().equalsIgnoreCase("evalThread") || false == true) {
        Graphics g = editor.offscreenImage.getGraphics();




        if (caretVisible) {
          g.setColor(editor.document.getBackgroundColor());
          g.drawRect(0, 0, 0, 0);

        }

        if (editor.animationEnabled && false != true) {
          if (editor.animator != null) {
            editor.animator.stop();
          }

          if (editor.bufferSaved) {
            g.drawImage(editor.buffer, 0, 0, null);
            editor.bufferSaved = false;
          }
        }


        g.setXORMode(Color.white); // toggles on calls
        g.setColor(Color.black);

        if (caretRun == null) {
          caretRun = editor.new TableSelection();
        }
        if (recalculate) {
          caretRun.paintNewSelection(g, pos1, pos2);
        } else {
          caretRun.selectAndPaint(g, pos1, pos2);
        }

        g.dispose();
      }
    }

    /**
     * Checks if a selection from cell1 to cell2 crosses a table cell boundary
     * @param cell1
     * @param cell2
     * @return if the selection crosses a boundary
     */
    boolean isCrossingBoundary(int cell1, int cell2) {
      TableLayout tb1, tb2;

      // An overlay with more than one cell already counts as crossing. Otherwise, cell1 in a table
      // with cell2 outside counts as crossing, and cell1 outside any table does not, even if cell2
      // is in one. When both are inside, different cells count as crossing, but only if cell1's
      // layout reports containing cell1.
      if ((caretRun != null) && (caretRun.selectionSize() > 1)) {
        return true;
      }
      tb1 = editor.document.getTableLayout(cell1);
      tb2 = editor.document.getTableLayout(cell2);
      if (tb1 != null && tb2 == null) {
        return true; // outside table
      }

      if (tb1 == null) {
        return false;
      }
      if (tb1.contains(cell1)) {
        return !tb1.getCell(cell1).equals(tb1.getCell(cell2));
      } else {
        return false;
      }

    }

    /**
     * Returns true if allowed caret modi are writing modi
     * @return true if allowed caret modi are writing modi otherwise false.
     */
    boolean isTypingMode() {
      return ((caretMode == 2) || (caretMode == 0));
    }

    boolean isBlockMode() {
      return ((caretMode == 4) || (caretMode == 3));
    }

    /**
     * paints selection between cell numbers
     * @param pos1 start number
     * @param pos2 end number
     * @param recalculate 1 to paint also on the evaluation thread and keep the animation buffer
     */
    public void paintSelection(final int pos1, final int pos2, final int recalculate) {

      if (editor.offscreenImage == null) {
        return;
      }

      // Runs off the evalThread, or on it when recalculate is 1; recalculate 1 also skips stopping
      // the animator and restoring the buffer.
      if (!Thread.currentThread().getName().equalsIgnoreCase("evalThread") || recalculate == 1) {
        Graphics g = editor.offscreenImage.getGraphics();
        if (caretVisible) {
          g.setColor(editor.document.getBackgroundColor());
          g.drawRect(0, 0, 0, 0);

        }
        if (editor.animationEnabled && recalculate != 1) {
          if (editor.animator != null) {
            editor.animator.stop();
          }
          if (editor.bufferSaved) {
            g.drawImage(editor.buffer, 0, 0, null);
            editor.bufferSaved = false;
          }
        }
        g.setXORMode(Color.white); // toggles on calls
        g.setColor(Color.black);


        if (caretRun == null) {
          caretRun = editor.new TableSelection();
        }

        // A non-empty overlay paints the range itself, and the plain and text-document paths are
        // skipped.
        if (caretRun.selectionSize() != 0) {
          caretRun.paintSelection(g, pos1, pos2);
          g.dispose();
          return;
        }

        // Non-text documents paint the range into the offscreen image at once; text documents hand
        // it to scheduleOverlayPaint instead.
        if (!isTextDocument()) {
          paintSelection(g, pos1, pos2);
        } else {
          editor.scheduleOverlayPaint();
        }

        g.dispose();
      }
    }

    /**
     * Returns the overlay's own selectedPoints list, or null while no overlay has been created.
     */
    public ArrayList getHighlights() {
      if (caretRun != null) {
        return caretRun.selectedPoints;
      }
      return null;
    }
  } // SelectionController

}
