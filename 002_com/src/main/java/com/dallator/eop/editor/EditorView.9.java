package com.dallator.eop.editor;

import com.dallator.eop.editor.document.BlockElement;
import com.dallator.eop.editor.document.DocumentOperations;
import com.dallator.eop.editor.document.EditableTextModel;
import com.dallator.eop.editor.document.Element2;
import com.dallator.eop.editor.document.ObjectElement;
import com.dallator.eop.editor.document.TableModel;
import com.dallator.eop.editor.document.TextDocument;
import com.dallator.eop.editor.document.TextNode;
import com.dallator.eop.editor.document.node.DocumentNode;
import com.dallator.eop.editor.layout.CharacterLocator;
import com.dallator.eop.editor.layout.LayoutEngine;
import com.dallator.eop.editor.layout.LineBox;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.Popup;

/**
 * Editor component that displays a document and paints selections on its off-screen image.
 */
public class EditorView extends JComponent implements Accessible, EditorObserver, MouseWheelListener {

  private final String fontName = "SansSerif";
  private final int defaultSize = 32;
  private final Color highlightColor = new Color(0xff, 0xC8, 0xC8);
  private boolean selectionChanged = false;
  private int lastX;
  private int anchorOffset = Integer.MAX_VALUE;
  CursorTool activeDrag = null;
  int selectedIndex = -1;
  LayoutEngine layout = null;
  boolean animated = false;
  protected final int scrollStep = 1;
  protected boolean modified = false;
  InputHandler selection = null;
  private Vector errorRanges;
  protected EditorContext controller = null;
  protected DocumentCanvas canvas = null;
  protected CharacterLocator layout2 = null;
  protected TextDocument document = null;

  /**
   * offscreenImage2 is used as the drawing area; selections are painted on top of it.
   */
  protected Image offscreenImage2 = null;
  /**
   * Backup image that is restored before painting in animated mode.
   */
  private Image offscreenImage = null;

  BackgroundThread repaintThread;
  private boolean backupStale = false;
  private boolean ready = false;
  protected Rectangle visibleRect = new Rectangle(0, 0, 0, 0);
  protected KeyInputHandler accessHelper = new KeyInputHandler();
  protected int defaultHeight = 102;
  private ResizeHandler resizeListener = null;
  private long lastEventTime = 0;

  static class AccessibleEditorView extends JComponent.AccessibleJComponent {

    private final EditorView view;

    AccessibleEditorView(EditorView editor) {
      // AccessibleJComponent is an inner class of JComponent, so its constructor needs an
      // enclosing JComponent instance; the qualified super call supplies the editor.
      editor.super();
      view = editor;
    }
  }

  /**
   * Handles the mouse and key input of the view and paints the selection.
   */
  protected static class InputHandler implements SelectionHandler, MouseListener, MouseMotionListener, KeyListener,
      CaretPosition {

    Collection entries;
    private boolean pressed;
    protected int anchorIndex;
    protected int anchor;
    protected Vector handlers;
    protected int lastPosition;
    boolean dragging;
    boolean extending;
    boolean clicked;
    boolean moved;
    JToolTip toolTip;
    Popup popup;
    EditorView.DragActionItem actionHandler;
    int mode;
    boolean busy;
    private final EditorView view;

    private boolean isHidden(int pos, boolean actionLevel) {
      Element2 elem = view.document.elementAt(pos);
      boolean retval;
      // The TextNode hidden flag wins. Otherwise text and block elements follow their DocumentNode
      // visibility, object elements count only when actionLevel is set, and any other element is
      // never hidden.
      if (!(retval = elem instanceof TextNode && ((TextNode) elem).isHidden())) {
        if (elem instanceof TextNode || elem instanceof BlockElement) {
          retval = !(((DocumentNode) elem.getNode()).isVisible());
        } else {
          retval = actionLevel && elem instanceof ObjectElement && ((ObjectElement) elem).isHidden();
        }
      }

      return retval;
    }

    private boolean canBreakAt(int index) {
      // Any exception, including a failed cast or an index outside the document, makes the
      // position count as not breakable.
      try {
        if (view.controller.isPlainText()) {
          return ((EditableTextModel) view.document).canBreak(index, 1, false);
        }
        // In rich text a break is allowed at or before the document start, or where
        // findEnclosing(true, controller) on the common ancestor of the two neighbouring elements
        // returns null.
        return view.document.getStartOffset() >= index
            || null == ((DocumentNode) view.document.elementAt(index - 1).getNode()
                .commonAncestor(view.document.elementAt(index).getNode())).findEnclosing(true, view.controller);
      } catch (Exception ex) {
        return false;
      }
    }

    /**
     * Moves from the given position over hidden elements in the given direction.
     * If checkbreak is set, returns the first position where a break is allowed,
     * or Integer.MIN_VALUE if there is none.
     */
    int findPosition(int offs, boolean forward, boolean checkbreak) {
      int ret;
      if (forward) {
        int max = view.document.getEndOffset() - 1;
        // When the document has no positions (end - 1 below start), the clamp yields start and the
        // loop is skipped.
        offs = Math.max(Math.min(offs, max), view.document.getStartOffset());
        // after checking the last character we have to stop at max
        if (max >= offs) {
          do {
            if (checkbreak && canBreakAt(offs)) {
              return offs;
            }
            // don't allow to go beyond the end of the view
          } while (max > offs++ && isHidden(offs - 1, true));
          ret = offs - 1;
        } else {
          ret = offs;
        }
      } else {
        int min = view.document.getStartOffset();
        offs = Math.min(Math.max(offs, min), view.document.getEndOffset() - 1);
        if (min <= offs) {
          do {
            if (checkbreak && canBreakAt(offs)) {
              return offs;
            }

            // don't allow to go below the start of the document
          } while (min < offs-- && isHidden(offs, true));
          ret = offs + 1;
        } else {
          ret = offs;
        }
      }

      // With checkbreak set, reaching here means no breakable position was met, so a real offset
      // is never returned in that case.
      return checkbreak ? Integer.MIN_VALUE : ret;
    }

    /**
     * Returns the last position in the given direction up to which breaks are allowed,
     * moving on only over hidden elements, or Integer.MIN_VALUE if there is none.
     */
    int findBoundary(int offs, boolean forward, boolean checkbreak) {
      int ret = Integer.MIN_VALUE;
      if (forward) {
        int max = view.document.getEndOffset() - 1;
        offs = Math.max(Math.min(offs, max), view.document.getStartOffset());
        if (max >= offs) {
          do {
            if (!canBreakAt(offs)) {
              return ret;
            }
            ret = offs;
            // don't allow to go beyond the end of the view
          } while (max > offs && isHidden(offs++, checkbreak));
          return ret;
        }
      } else {
        int min = view.document.getStartOffset();
        offs = Math.min(Math.max(offs, min), view.document.getEndOffset() - 1);
        if (min <= offs) {
          do {
            if (!canBreakAt(offs)) {
              return ret;
            }
            ret = offs;
            if (min >= offs) {
              return ret;
            }
            // The element at the new position is tested, so the walk stops on the first visible
            // element and returns the last breakable offset before it.
            offs--;
          } while (isHidden(offs, checkbreak));
        }
      }

      return ret;
    }

    protected void fireEvent(SelectionEvent evt) {
      if (handlers != null) {
        Vector v = handlers;
        // The size is read once, so handlers added during dispatch are not notified in this round.
        // Every element must be an ActionHandler.
        int nhandlers = v.size();
        for (int i = 0; i < nhandlers; i++) {
          ActionHandler target = (ActionHandler) v.elementAt(i);
          target.selectionChanged(evt);
        }
      }
    }

    protected SelectionEvent newSelection(int pos) {
      return new SelectionEvent(this, pos, view.document.getRevision());
    }

    protected SelectionEvent newSelectionWithFlag(int pos, boolean selectionEnabled) {
      return new SelectionEvent(this, pos, view.document.getRevision(), selectionEnabled);
    }

    /**
     * Selects the given range, optionally storing it as the anchor.
     */
    public void setSelection(int start, int end, boolean keepAnchor) {
      if (keepAnchor) {
        anchorIndex = start;
        anchor = end;
      }
      selectRange(start, end);
    }

    public void selectRange(int start, int end) {
      paintDragSelection(start, end, 0);
    }

    void paintRange(int start, int end) {
      paintSelection(start, end, -1);
    }

    void paintSelection(int start, int end, int context) {
      int paintMode = 0;
      if (view.offscreenImage2 != null) {
        // check if the call is coming from the animation thread (eval thread)
        if (!Thread.currentThread().getName().equalsIgnoreCase("evalThread") || paintMode == 1) {
          Graphics offscreenGraphic2 = view.offscreenImage2.getGraphics();
          if (busy) {
            offscreenGraphic2.setColor(view.document.getBackgroundColor());
            offscreenGraphic2.drawRect(0, 0, 0, 0);
          }
          // in the animated mode switch back to the backup image first
          if (view.animated && paintMode != 1) {
            if (view.repaintThread != null) {
              view.repaintThread.reset();
            }
            if (view.backupStale) {
              offscreenGraphic2.drawImage(view.offscreenImage, 0, 0, null);
              view.backupStale = false;
            }
          }
          // XOR with white means painting the same rectangle twice restores the pixels. Painting a
          // range again removes its highlight, so every highlight must be painted exactly once
          // more to clear it.
          offscreenGraphic2.setXORMode(Color.white);
          offscreenGraphic2.setColor(Color.black);
          boolean spanned;
          // A context of -1 (from paintRange) tests the span from the anchor to start. Any other
          // context tests up to the larger of start and the anchor.
          if (context == -1 ? (spanned = crossesBoundary(view.anchorSelection.anchorIndex, start))
              : crossesBoundary(view.anchorSelection.anchorIndex, Math.max(start, view.anchorSelection.anchor))) {
            if (actionHandler == null) {
              actionHandler = view.new DragActionItem();
            }

            // The plain anchor-to-end highlight is drawn only while the drag item holds no cells.
            if (actionHandler.size2() <= 0) {
              int spanStart = view.anchorSelection.anchorIndex;
              // For any context other than -1, the context value serves as the span end. The two
              // ends are ordered because paintHighlight expects start below end.
              int spanEnd = context == -1 ? end : context;
              if (spanStart < spanEnd) {
                paintHighlight(offscreenGraphic2, spanStart, spanEnd);
              } else {
                paintHighlight(offscreenGraphic2, spanEnd, spanStart);
              }
            }

            // draw multiple selected inner elements
            actionHandler.extendSelection(offscreenGraphic2, view.anchorSelection.anchorIndex,
                view.anchorSelection.anchor);
          } else {
            if (actionHandler != null && actionHandler.size2() == 1) {
              actionHandler.paint2(offscreenGraphic2, start, end);
              actionHandler.reset();
              if (view.anchorSelection.anchorIndex < start) {
                paintHighlight(offscreenGraphic2, view.anchorSelection.anchorIndex, start);
              } else {
                paintHighlight(offscreenGraphic2, start, view.anchorSelection.anchorIndex);
              }
            } else {
              // draw a single selection
              if (start > end) {
                paintHighlight(offscreenGraphic2, end, start);
              } else {
                paintHighlight(offscreenGraphic2, start, end);
              }
            }
          }

          offscreenGraphic2.dispose();
        }
      }
    }

    /**
     * Only this method is synchronized, so it does not exclude the other paint methods.
     */
    synchronized void paintCaret(int pos, int newX, boolean extend) {
      int paintMode = 0;
      if (view.offscreenImage2 != null) {
        // check if the call is coming from the animation thread (eval thread)
        if (!Thread.currentThread().getName().equalsIgnoreCase("evalThread") || paintMode == 1) {
          Graphics offscreenGraphic2 = view.offscreenImage2.getGraphics();
          if (busy) {
            offscreenGraphic2.setColor(view.document.getBackgroundColor());
            offscreenGraphic2.drawRect(0, 0, 0, 0);
          }
          // in the animated mode switch back to the backup image first
          if (view.animated && paintMode != 1) {
            if (view.repaintThread != null) {
              view.repaintThread.reset();
            }
            if (view.backupStale) {
              offscreenGraphic2.drawImage(view.offscreenImage, 0, 0, null);
              view.backupStale = false;
            }
          }
          offscreenGraphic2.setXORMode(Color.white);
          offscreenGraphic2.setColor(Color.black);
          if (actionHandler == null) {
            actionHandler = view.new DragActionItem();
          }
          if (extend) {
            actionHandler.selectRange(offscreenGraphic2, pos, newX);
          } else {
            actionHandler.extendSelection(offscreenGraphic2, pos, newX);
          }
          offscreenGraphic2.dispose();
        }
      }
    }

    /**
     * Returns true if the selection crosses range boundaries and
     * has to be divided into different ranges.
     */
    boolean crossesBoundary(int startIndx, int endIndx) {
      // More than one recorded cell always counts as crossing. A start outside any table never
      // does, even when the end is inside one. Cells are compared only when start lies in a cell
      // of its table.
      if (actionHandler != null && actionHandler.size2() > 1) {
        return true;
      } else {
        TableModel doc = view.document.getTableAt(startIndx);
        TableModel doc2 = view.document.getTableAt(endIndx);
        if (doc != null && doc2 == null) {
          return true;
        } else if (doc == null) {
          return false;
        } else if (doc.containsCellAt(startIndx)) {
          return !doc.getCellAt(startIndx).equals(doc.getCellAt(endIndx));
        }
      }

      return false;
    }

    boolean isMovingBack() {
      // Modes 0 and 2 move back, 3 and 4 forward; mode 1 is neither.
      return mode == 2 || mode == 0;
    }

    boolean isMovingForward() {
      return mode == 4 || mode == 3;
    }

    public void paintDragSelection(int startIndx, int endIndx, int context) {
      if (view.offscreenImage2 != null) {
        // check if the call is coming from the animation thread (eval thread)
        if (!Thread.currentThread().getName().equalsIgnoreCase("evalThread") || context == 1) {
          Graphics offscreenGraphic2 = view.offscreenImage2.getGraphics();
          if (busy) {
            offscreenGraphic2.setColor(view.document.getBackgroundColor());
            offscreenGraphic2.drawRect(0, 0, 0, 0);
          }
          // in the animated mode switch back to the backup image first
          if (view.animated && context != 1) {
            if (view.repaintThread != null) {
              view.repaintThread.reset();
            }
            if (view.backupStale) {
              offscreenGraphic2.drawImage(view.offscreenImage, 0, 0, null);
              view.backupStale = false;
            }
          }
          offscreenGraphic2.setXORMode(Color.white);
          offscreenGraphic2.setColor(Color.black);
          if (actionHandler == null) {
            actionHandler = view.new DragActionItem();
          }
          if (actionHandler.size2() != 0) {
            // draw multiple selected inner elements
            actionHandler.paint2(offscreenGraphic2, startIndx, endIndx);
          } else {
            // in case a component was selected remove the selection path
            if (isComponentSelected()) {
              view.removeOverlay();
            } else {
              paintHighlight(offscreenGraphic2, startIndx, endIndx);
            }
          }
          offscreenGraphic2.dispose();
        }
      }
    }

    public ArrayList getSelectionPoints() {
      return actionHandler != null ? actionHandler.selectedPoints : null;
    }

    public boolean hasSelection() {
      return this.getSelectionPoints() != null && this.getSelectionPoints().size() > 0;
    }

    /**
     * @param completeTable if false the table of the current selection is returned, else
     *        only a table whose cells are all selected
     */
    public TableModel getSelectionSpan(boolean completeTable) {
      TableModel result = null;
      if (this.hasSelection()) {
        if (!completeTable) {
          result = actionHandler.table;
        } else {
          ArrayList all = this.getSelectionPoints();
          Point pStart, pEnd;
          if (null != all && null != (pStart = ((Point) all.get(0)))) {
            TableModel.Cell firstCell;
            // A whole table is reported only when the first point is (0, 0), its cell starts at
            // the table start, and the cell of the last point ends at the table end. This relies
            // on the points being ordered.
            if (0 == pStart.x && 0 == pStart.y && null != (firstCell = actionHandler.cellAt(pStart))
                && null != (result = actionHandler.table)) {
              if (firstCell.getStart() != result.getStart()) {
                result = null;
              } else { // now check the last point
                if (null == (pEnd = (Point) all.get(all.size() - 1)) || null == (firstCell = actionHandler.cellAt(pEnd))
                    || (firstCell.getEnd() != result.getEnd())) {
                  result = null;
                }
              }
            }
          }
        }
      }
      return result;
    }

    public TableModel.Cell getCaretRange() {
      TableModel.Cell caretCell = null;
      ArrayList all = this.getSelectionPoints();
      // A caret cell exists only when exactly one point is selected.
      if (null != all && 1 == all.size()) {
        caretCell = actionHandler.cellAt((Point) all.get(0));
      }
      return caretCell;
    }

    public boolean isComponentSelected() {
      return view.activeDrag != null && view.activeDrag instanceof Element2;
    }

    /**
     * Drops the drag item and all registered handlers.
     */
    void clearSelection() {
      actionHandler = null;
      // handlers must be non-null here, so a second call throws. Afterwards fireEvent does nothing
      // until handlers is set again.
      handlers.removeAllElements();
      handlers = null;
    }

    /**
     * Fills the selection rectangles between the two positions, line by line.
     */
    void paintHighlight(Graphics graphics, int start, int end) {
      // ONSELECTIONCHANGE fires only for a non-empty range, and once per set selectionChanged
      // flag.
      if (start != end && view.selectionChanged) {
        view.controller.getEditor().fireEvent("ONSELECTIONCHANGE");
        view.selectionChanged = false;
      }
      // Line bounds are in document coordinates; adding top moves them into the visible image.
      int top = -view.visibleRect.y;
      int bottom = view.visibleRect.y + view.visibleRect.height;
      int pos = start;
      int length = view.document.getEndOffset();
      // An end equal to the document end offset is pulled back by one, like a line end equal to it
      // below.
      if (end >= length) {
        end--;
      }
      // A range that is empty after the clamp paints nothing.
      if (end > pos) {
        LineBox line = view.layout2.getLine(pos);
        int[] range = new int[2];
        range[0] = line.getStart();
        range[1] = line.getEnd();
        if (range[1] == length) {
          range[1]--;
        }
        // Whole lines are filled from pos to their last character; lines outside visibleRect are
        // skipped but still advance pos.
        while (end >= range[1]) {
          Rectangle lineBounds = line.getBounds();
          if (lineBounds.y <= bottom && lineBounds.y + lineBounds.height >= view.visibleRect.y) {
            Rectangle from = view.toViewRect(view.layout2.getCharBounds(pos, view.document));
            Rectangle to = view.toViewRect(view.layout2.getCharBounds(range[1] - 1, view.document));
            graphics.fillRect(from.x, top + lineBounds.y,
                to.x + to.width - from.x, lineBounds.height);
          }
          pos = range[1];
          line = view.layout2.getNextLine(line);
          if (line == null) {
            break;
          }
          range[0] = line.getStart();
          range[1] = line.getEnd();
          int lineEnd;
          if (range[1] == length) {
            range[1] = (lineEnd = range[1]) - 1;
          } else {
            lineEnd = range[1];
          }
          range[1] = lineEnd;
          if (pos == end || end < range[1]) {
            break;
          }
        }
        // The last, partial line is filled only up to the caret x of end.
        if (pos < end && line != null) {
          Rectangle lineBounds = line.getBounds();
          Rectangle from = view.toViewRect(view.layout2.getCaretBounds(pos));
          Rectangle to = view.toViewRect(view.layout2.getCaretBounds(end));
          graphics.fillRect(from.x, top + lineBounds.y, to.x - from.x, lineBounds.height);
        }
        return;
      }
    }

    /**
     * Selects the whole document and moves the caret to its start.
     */
    public void selectAll() {
      String part = "selectAll";
      // part names the step that was running, so the log says which object was null. The exception
      // is still rethrown.
      try {
        int oldAnchor = anchor;
        if (hasSelectionRange()) {
          // Painting the previous range again erases it under XOR before the whole document is
          // highlighted.
          selectRange(minRow(), maxRow());
          anchor = oldAnchor;
          anchorIndex = oldAnchor;
        }
        part = "document";
        selectRange(view.document.getStartOffset(), view.document.getEndOffset() - 1);
        part = "caret";
        view.caret.suspend();
        moveCaret(view.document.getStartOffset(), false, false, false);
        part = "canvas";
        view.canvas.paint(view.canvas.getGraphics());
        view.caret.resume();
        // The anchor is left on the last offset while the caret sits at the start, so the
        // selection spans the document.
        anchor = view.document.getEndOffset() - 1;
        return;
      } catch (NullPointerException ex) {
        view.controller.getLog().error(new StringBuffer().append("Invalid ").append(part).toString());
        throw ex;
      }
    }

    static class InsertSoftHyphenAction extends AbstractAction {

      private final InputHandler handler;

      InsertSoftHyphenAction(InputHandler handler, String name) {
        super(name);
        this.handler = handler;
      }

      public void actionPerformed(ActionEvent evt) {
        handler.view.controller.getEditor().insert(handler.view.selection.getCursor(), 1, '\u00AD');
        if (handler.view.controller.isAutoFormat()) {
          // The single character before the cursor is reformatted, which is the inserted one if
          // the cursor moved past it.
          handler.view.controller.getEditor().reformat(handler.view.selection.getCursor() - 1, 1);
        }
      }
    }

    static class InsertNbspAction extends AbstractAction {

      private final InputHandler handler;

      InsertNbspAction(InputHandler handler, String name) {
        super(name);
        this.handler = handler;
      }

      public void actionPerformed(ActionEvent evt) {
        // (char) 160 is U+00A0, the no-break space.
        handler.view.controller.getEditor().insert(handler.view.selection.getCursor(), 1, (char) 160);
        if (handler.view.controller.isAutoFormat()) {
          handler.view.controller.getEditor().reformat(handler.view.selection.getCursor() - 1, 1);
        }
      }
    }

    static class FormattingAction extends AbstractAction {

      int actionId;
      private final InputHandler handler;

      FormattingAction(InputHandler handler, String name, int actionId) {
        super(name);
        this.handler = handler;
        this.actionId = actionId;
      }

      public void actionPerformed(ActionEvent evt) {
        // Unknown ids do nothing. Ids 4 and 5 differ only in the flag passed with the current
        // style, and id 1 requires an EditableTextModel document.
        switch (actionId) {
          case 1:
            ((EditableTextModel) handler.view.controller.getDocument()).normalize();
            break;
          case 2:
            DocumentOperations.removeFormat(handler.view.controller.getDocument());
            break;
          case 3:
            DocumentOperations.applyFormat(handler.view.controller.getDocument());
            break;
          case 4:
            DocumentOperations.applyFormat(handler.view.controller.getDocument(),
                handler.view.controller.getStyles().getCurrent(), false);
            break;
          case 5:
            DocumentOperations.applyFormat(handler.view.controller.getDocument(),
                handler.view.controller.getStyles().getCurrent(), true);
            break;
          default:
            break;
        }
      }
    }

    static class InsertParagraphBelowTableAction extends AbstractAction {

      private final InputHandler handler;

      InsertParagraphBelowTableAction(InputHandler handler, String name) {
        super(name);
        this.handler = handler;
      }

      public void actionPerformed(ActionEvent evt) {
        handler.view.controller.getEditor().insertParagraphBelowTable(handler.view.selection.minRow());
      }
    }

  }

}
