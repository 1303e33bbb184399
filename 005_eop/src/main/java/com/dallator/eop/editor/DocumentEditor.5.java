/*
 * Provides a Swing component that displays a document model and routes user input to editing and
 * navigation actions. The nested SelectionController receives mouse-motion and key events for the
 * editor. It sets the pointer shape from the table border under the mouse and drives an overlay
 * through start, repaint-with-tooltip and finish steps, painting into an offscreen image and
 * repainting only the changed rectangles. Key events are resolved first to a command id and then
 * to an Action, both through the editor's context, and registerKeyBindings fills those two tables.
 * Typed characters with no binding fall back to a handler picked by the editor's insert-mode
 * index.
 */
package com.dallator.eop.editor;

import com.dallator.eop.editor.document.DocumentModel;
import com.dallator.eop.editor.document.DocumentOps;
import com.dallator.eop.editor.document.HtmlDocument;
import com.dallator.eop.editor.document.Selection;
import com.dallator.eop.editor.document.TableLayout;
import com.dallator.eop.editor.layout.PageListener;
import com.dallator.eop.editor.layout.SizeEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;

/**
 * The component owns the canvas, document, caret and layout that the nested controller reads
 * through its editor reference. Document offsets are turned into rectangles by the layout, and
 * those rectangles are shifted by visibleRect before painting or moving the caret.
 */
public class DocumentEditor extends JComponent implements Accessible, EditorView, MouseWheelListener {

  private final int maxLength = 2500;

  /**
   * Font name
   */
  private final String fontName = "SansSerif";

  /**
   * Highlight color
   */
  private final Color highlightColor = new Color(0xff, 0xc8, 0xc8);

  /**
   * cursorStyle
   */
  protected final int cursorStyle = 1;

  /**
   * Whether the current key event has been handled
   */
  protected boolean active = false;

  private Vector pendingEvents2;

  /**
   * Canvas the document is painted on
   */
  protected EditorCanvas canvas = null;

  /**
   * Displayed document
   */
  protected DocumentModel document = null;

  /**
   * Caret
   */
  protected Caret caret = null;

  private Image cachedImage = null;

  /**
   * Wraps a rectangle so that scrollRectToVisible can be run as a Runnable instead of being called
   * directly. The rectangle is taken in this component's coordinates, which is what
   * scrollRectToVisible expects.
   */
  class ScrollToRectTask implements Runnable {
    Rectangle rect;

    ScrollToRectTask(Rectangle r) {
      rect = r;
    }

    public void run() {
      scrollRectToVisible(rect);
    }
  }

  class CaretMoveListener implements InputListener {
    public void positionChanged(PositionChangeEvent e) {
      int offset = e.getOffset();
      // The layout turns the new document offset into the caret's rectangle, and that rectangle is
      // what gets scrolled into view. A position change therefore always ends with the caret
      // visible.
      Rectangle rect = layout.getCaretBounds(offset, document);
      scrollToVisible(rect);
    }
  }


  /**
   * SizeListener
   */
  protected class SizeListener implements com.dallator.eop.editor.layout.SizeListener {


    /**
     * Document size
     */
    public Dimension size = null;

    /**
     * Constructor
     */
    public SizeListener() {
    }

    /**
     * onSizeChanged
     *
     * @param source SizeEvent
     */
    public void onSizeChanged(SizeEvent source) {
      // Only the latest size is kept; the field stays null until the first size event arrives.
      size = source.getSize();
    }
  }

  /**
   * Accessibility support
   */
  @SuppressWarnings("serial")
  static class AccessibleDocumentEditor
      extends AccessibleJComponent {


    /**
     * Parent
     */
    private final DocumentEditor editor;

    /**
     * Constructor
     */
    AccessibleDocumentEditor(DocumentEditor editor) {
      // AccessibleJComponent is an inner class of JComponent, so it needs an enclosing JComponent
      // instance. The qualified editor.super() call supplies the given editor as that instance.
      editor.super();
      this.editor = editor;
    }

  }


  /**
   * Selection controller inner class
   */
  protected static class SelectionController implements CaretState, MouseListener, MouseMotionListener, KeyListener, EventHandler {


    /**
     * Selection anchor cell
     */
    protected int anchorCell;

    /**
     * Selection active cell
     */
    protected int activeCell;

    /**
     * Whether a key press still waits for its typed event
     */
    boolean dragging;
    boolean dragging2;

    /**
     * Whether focus has been requested for a navigation key
     */
    boolean caretVisible;

    /**
     * tooltip
     */
    JToolTip tooltip;

    /**
     * popup
     */
    Popup popup;

    /**
     * Caret run
     */
    TableSelection caretRun;

    /**
     * Border region under the mouse, -1 for none
     */
    int caretMode;
    // Reference to DocumentEditor
    private final DocumentEditor editor;

    /**
     * Constructor
     */
    SelectionController(DocumentEditor editor) {
      this.editor = editor;
    }

    /**
     * Inserts a paragraph below the inner table
     */
    static class DeleteAction extends AbstractAction {

      // Reference to SelectionController
      private final SelectionController controller;

      /**
       * Constructor
       *
       * @param name String
       */
      DeleteAction(SelectionController controller, String name) {
        super(name);
        this.controller = controller;
      }

      /**
       * Acts on the lowest index of the editor's selection, so the paragraph goes in at the same
       * place whichever direction the selection was made in.
       */
      public void actionPerformed(ActionEvent e) {
        controller.editor.context.getEditingModel().insertParagraphBelowTable(controller.editor.selection.getMinIndex());
      }
    }

    /**
     * InsertSoftHyphenAction
     */
    static class InsertSoftHyphenAction extends AbstractAction {

      // Reference to SelectionController
      private final SelectionController controller;

      /**
       * Constructor
       *
       * @param string String
       */
      InsertSoftHyphenAction(SelectionController controller, String string) {
        super(string);
        this.controller = controller;
      }

      /**
       * actionPerformed
       *
       * @param e ActionEvent
       */
      public void actionPerformed(ActionEvent e) {
        // Inserts U+00AD, the soft hyphen, at the start index of the current selection through the
        // editing model.
        controller.editor.context.getEditingModel().insertCharacter(controller.editor.selection.getStartIndex(), 1,
                                       '\u00ad');
      }

    }

    /**
     * InsertNbspAction
     */
    static class InsertNbspAction extends AbstractAction {

      // Reference to SelectionController
      private final SelectionController controller;

      /**
       * Constructor
       *
       * @param string String
       */
      InsertNbspAction(SelectionController controller, String string) {
        super(string);
        this.controller = controller;
      }

      /**
       * actionPerformed
       *
       * @param e ActionEvent
       */
      public void actionPerformed(ActionEvent e) {
        // Inserts U+00A0, the no-break space, at the start index of the current selection, the
        // same way the soft-hyphen action does.
        controller.editor.context.getEditingModel().insertCharacter(controller.editor.selection.getStartIndex(), 1,
                                       '\u00a0');
      }

    }

    /**
     * Edit command action registered for key binding
     */
    static class EditCommandAction extends AbstractAction {

      // Command id
      int commandId;
      // Reference to SelectionController
      private final SelectionController controller;

      /**
       * Constructor
       *
       * @param name String
       */
      EditCommandAction(SelectionController controller, String name, int id) {
        super(name);
        this.controller = controller;
        commandId = id;
      }

      public void actionPerformed(ActionEvent e) {
        switch (commandId) {
          // Ids 1 to 5 match the bindings made in registerKeyBindings; any other id does nothing.
          // Id 1 casts the context's document to HtmlDocument, so it throws ClassCastException for
          // any other document type. Ids 4 and 5 both pass the current selection position and
          // differ only in the final flag, which the bindings label as the current table versus
          // all tables.
          case 1:
            ((HtmlDocument) controller.editor.context.getDocument()).printDom();
            break;
          case 2:
            DocumentOps.printDomAndParagraph(controller.editor.context.getDocument());
            break;
          case 3:
            DocumentOps.printDomAndCharacter(controller.editor.context.getDocument());
            break;
          case 4:
            DocumentOps.printDomAndTables(controller.editor.context.getDocument(),
                                 controller.editor.context.getSelectionState().getPosition(), false);
            break;
          case 5:
            DocumentOps.printDomAndTables(controller.editor.context.getDocument(),
                                 controller.editor.context.getSelectionState().getPosition(), true);
            break;
          default:
            break;
        }
      }
    }

    /**
     * The default binding of typed key stroke (codes)
     */
    static class InsertTypedCharAction extends AbstractAction {

      /**
       * Kept from construction because the ActionEvent passed to actionPerformed carries no
       * character. The original key event is what gets handed to the key handler.
       */
      KeyEvent keyEvent;
      // Reference to SelectionController
      private final SelectionController controller;

      /**
       * Constructor
       *
       * @param name     String
       * @param keyEvent KeyEvent
       */
      InsertTypedCharAction(SelectionController controller, String name, KeyEvent keyEvent) {
        super(name);
        this.controller = controller;
        this.keyEvent = keyEvent;
      }

      /**
       * actionPerformed
       *
       * @param e ActionEvent
       */
      public void actionPerformed(ActionEvent e) {
        long beg = 0, end = 0;
        // The editor's clickCount selects the handler from its handlers array.
        // InsertModeToggleAction keeps that index at 0 or 1, so typed text goes to one of two
        // handlers depending on insert mode.
        controller.editor.handlers[controller.editor.clickCount].handleKey(keyEvent);
      }
    }

    /**
     * The binding of insert key stroke (codes)
     */
    static class InsertModeToggleAction extends AbstractAction {

      // Reference to SelectionController
      private final SelectionController controller;

      /**
       * Constructor
       *
       * @param name String
       */
      InsertModeToggleAction(SelectionController controller, String name) {
        super(name);
        this.controller = controller;
      }


      public void actionPerformed(ActionEvent e) {
        // Flips the index between 0 and 1. For example, a first press takes 0 to 1 and fires state
        // 2, and a second press takes it back to 0 and fires state 1, so listeners learn which
        // mode is now active.
        controller.editor.clickCount = controller.editor.clickCount == 0 ? 1 : 0;
        if (controller.editor.clickCount == 0) {
          controller.editor.fireStateChanged(1);
        } else {
          controller.editor.fireStateChanged(2);
        }
      }
    }

    /**
     * The binding of delete and back space key strokes (codes)
     */
    static class DeleteAction2 extends AbstractAction {

      // Key code of the deleting key
      int level;
      // Reference to SelectionController
      private final SelectionController controller;

      /**
       * Constructor
       *
       * @param name String
       */
      DeleteAction2(SelectionController controller, String name, int key) {
        super(name);
        this.controller = controller;
        level = key;
      }

      public void actionPerformed(ActionEvent e) {
        // The level holds the key code, VK_DELETE or VK_BACK_SPACE, so one handler serves both
        // keys and can tell them apart.
        controller.handleDeleteKey(level);
      }
    }

    /**
     * The binding of caret stroke (codes)
     */
    static class MoveCaretAction extends AbstractAction {

      // Key code of the movement
      int rowIndex;
      // If extended selection?
      boolean extendSel;
      // Move by word or to the document boundary?
      boolean wrapAround;
      // Reference to SelectionController
      private final SelectionController controller;

      /**
       * Constructor
       *
       * @param name String
       * @param key  int
       */
      MoveCaretAction(SelectionController controller, String name, int key,
                      boolean extendSel, boolean wrapAround) {
        super(name);
        this.controller = controller;
        rowIndex = key;
        this.extendSel = extendSel;
        this.wrapAround = wrapAround;
      }

      public void actionPerformed(ActionEvent e) {
        // rowIndex holds the arrow, page, Home or End key code. extendSel is set for the Shift
        // variants, and wrapAround for the variants that use the shortcut mask.
        controller.moveCaretByKey(rowIndex, extendSel, wrapAround);
      }
    }

    /**
     * Bound to Shift plus the shortcut mask plus R; it asks the editor state to refresh.
     */
    static class CommitAction extends AbstractAction {

      // Reference to SelectionController
      private final SelectionController controller;

      CommitAction(SelectionController controller, String name) {
        super(name);
        this.controller = controller;
      }

      public void actionPerformed(ActionEvent e) {
        controller.editor.context.getEditorState().refresh();
      }
    }

    /**
     * Called when the mouse has been moved onto a component.
     *
     * @param e MouseEvent
     */
    public void mouseMoved(MouseEvent e) {

      // Nothing changes the cursor or reaches listeners until the editor is ready, and nothing
      // happens at all in demo mode.
      if (!editor.isReady() || editor.demoMode) {
        return;
      }

      // While an overlay is being dragged, its own hit test decides the pointer shape. Table
      // borders are checked only when no overlay is active.
      if (editor.overlay != null) {
        int index = editor.overlay.hitTest(e.getPoint());
        int cursor = editor.overlay.getCursorType(index);
        editor.canvas.setCursor(Cursor.getPredefinedCursor(cursor));
      } else {
        updateCursor(e.getPoint());
      }

      // Listeners are notified after the cursor is updated, so they see the cursor that matches
      // the point.
      editor.fireMouseMoved(e);
    }

    /**
     * updateCursor
     */
    void updateCursor(Point pos) {
      // Mouse points are relative to the viewport, while the layout works in document coordinates.
      // Adding the visible rectangle's origin converts between them, and this changes the passed
      // Point in place.
      pos.translate(editor.visibleRect.x, editor.visibleRect.y);
      int i = editor.layout.getBorderAt(pos);

      // The border index is kept so that later mouse handling knows which border, if any, sits
      // under the pointer; -1 means plain text.
      caretMode = i;

      // The check compares by reference, which works because getPredefinedCursor returns a shared
      // instance per type. It skips resetting the cursor when the text cursor is already set,
      // which can happen on each mouse move.
      if (i == -1) {
        Cursor cursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
        if (editor.canvas.getCursor() != cursor) {
          editor.canvas.setCursor(cursor);
        }
        return;
      }

      // Border kinds 0 and 2 use the context's custom row and column resize cursors. Kind 1 uses
      // the south-resize cursor and kinds 3 and 4 the west-resize cursor. Any other value falls
      // back to the text cursor.
      switch (i) {
        case 0:
          editor.canvas.setCursor(editor.context.getCursors().getRowResizeCursor());
          break;
        case 1:
          editor.canvas.setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
          break;
        case 2:
          editor.canvas.setCursor(editor.context.getCursors().getColumnResizeCursor());
          break;
        case 3:
          editor.canvas.setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
          break;
        case 4:
          editor.canvas.setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
          break;
        default:
          editor.canvas.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
          break;
      }
    }

    /**
     * Moves the caret to the cell at the end of the table selection.
     *
     * @param caretRectRest Rectangle
     */
    boolean selectAtPoint(Rectangle caretRectRest, MouseEvent e) {
      // Returns false without doing anything when the run holds no cells or no rectangle was
      // given. The caller can then treat the click as ordinary caret placement.
      if (caretRun.selectionSize() > 0 && caretRectRest != null) {

        // The end point stores the column in x and the row in y, matching the getRow(y).getCell(x)
        // lookup on the table layout.
        Point p1 = caretRun.endPoint;
        TableLayout.Cell cell = caretRun.table.getRow(p1.y).getCell(p1.x);
        // A cell with span kind 1 is redirected to the cell at its origin, so the caret lands in
        // the cell that owns the span. If that lookup throws, the error is printed and the
        // original cell is kept.
        if(cell.getSpanKind()==1) {
          Point p = cell.getOrigin();
          try{
          cell = caretRun.table.getRow(p.y).getCell(p.x);
          }
          catch(Exception ex){
            System.out.println("point :"+p);
            ex.printStackTrace();
          }
        }

        // Uses the offset one before the cell's own offset. The resulting rectangle is in document
        // coordinates, so the next line shifts it into the viewport as the caret expects.
        Rectangle r1 = editor.layout.getCaretBounds(cell.getOffset() - 1, editor.document);
        r1.translate(-editor.visibleRect.x, -editor.visibleRect.y);

        // The same offset is stored as selection2's active cell, which keeps the selection end in
        // step with where the caret is drawn.
        editor.selection2.activeCell = cell.getOffset() - 1;
        editor.caret.moveTo(r1, false);
        editor.caret.update();

        // Listeners get the release only after the caret has moved and updated, so they observe
        // the final selection state.
        editor.fireMouseReleased(e);

        return true;
      } else {
        return false;
      }
    }

    /**
     * Called when a key has been pressed.
     *
     * @param e KeyEvent
     */
    public void keyPressed(KeyEvent e) {

      // Ignore key handling while input is disabled
      if (!(editor.context.getEditorState().isInputEnabled())) {
        return;
      }

      // Starts the animator lazily on the first key press when animation is enabled, none is
      // running yet and the context is not suspended.
      if (editor.animationEnabled && editor.animator == null
          && !editor.context.isSuspended()) {
        editor.startAnimation();
      }

      int code = e.getKeyCode();
      // When an accessible context exists, the first navigation key requests focus once and sets
      // the flag. Any other key clears it, so the next navigation key asks for focus again.
      if (editor.accessibleContext != null) {
        if (
            (code == KeyEvent.VK_LEFT) || (code == KeyEvent.VK_RIGHT) || //left or right arrow
            (code == KeyEvent.VK_UP) || (code == KeyEvent.VK_DOWN) || //up or down arrows
            (code == KeyEvent.VK_KP_LEFT) || (code == KeyEvent.VK_KP_RIGHT)
            || //keypad left or right
            (code == KeyEvent.VK_KP_UP) || (code == KeyEvent.VK_KP_DOWN) ||
            (code == KeyEvent.VK_HOME) ||
            (code == KeyEvent.VK_END)) {
          if (!caretVisible) {
            editor.requestFocus();
            caretVisible = true;
          }
        } else {
          if (caretVisible) {
            caretVisible = false;
          }
        }
      }
      // Key presses are forwarded to listeners whether or not focus handling ran; only disabled
      // input stops them earlier.
      editor.fireKeyPressed(e);
    }

    /**
     * Called when a key has been released.
     *
     * @param e KeyEvent
     */
    public void keyReleased(KeyEvent e) {
      editor.fireKeyReleased(e);
    }

    /**
     * Called when a char is inputted.
     *
     * @param e KeyEvent
     */
    public void keyTyped(KeyEvent e) {

      // Ignore key handling while input is disabled
      if (!(editor.context.getEditorState().isInputEnabled())) {
        return;
      }

      editor.fireKeyTyped(e);
    }

    /**
     * Starts dragging the given overlay.
     *
     * @param part Overlay
     * @param cellIdx int
     */
    public void startDrag(Overlay part, int cellIdx) {

      // Overlay painting goes into the offscreen image. The component is then repainted only in
      // the changed rectangles.
      Graphics gfx = editor.offscreenImage.getGraphics();
      editor.overlay = part;
      // A new drag starts with no drop target; -1 stands for none.
      editor.dropIndex = -1;

      // The page listener is created on the first drag and reused for every later one.
      if (editor.pageListener == null) {
        editor.pageListener = new PageListener();
      }

      // The overlay is started with the left margin, the cell index, the visible rectangle, the
      // page listener and the context before its first paint. Its start bounds are only meaningful
      // after this call.
      editor.overlay.start(editor.margins.left, cellIdx, editor.visibleRect, editor.pageListener,
                       editor.context);
      editor.overlay.paint(gfx);
      // The Graphics from getGraphics must be disposed once painting is done to release its
      // resources.
      gfx.dispose();

      Rectangle rect1 = null;

      // Start bounds exclude the left margin, so they are shifted right by it and back by the
      // scroll offset. The repaint area is one pixel wider and taller than the rectangle so that
      // its right and bottom edges are included.
      rect1 = editor.overlay.getStartBounds();
      if (rect1 != null) {
        rect1.translate(editor.margins.left - editor.visibleRect.x, -editor.visibleRect.y);
        editor.repaint(rect1.x, rect1.y, rect1.width + 1, rect1.height + 1);
      }
    }

    /**
     * showTooltip
     * @param start Point
     */
    private void showTooltip(Point start) {
      Graphics gfx = editor.offscreenImage.getGraphics();
      // The overlay is erased from the offscreen image and its old area repainted before it is
      // drawn at the new point. Without this, every step of the drag would leave a copy behind.
      editor.overlay.erase(gfx);

      // Unlike the start bounds, these bounds are only shifted by the scroll offset, not by the
      // left margin.
      Rectangle rect2 = editor.overlay.getBounds();
      if (rect2 != null) {
        rect2.setLocation(rect2.x - editor.visibleRect.x,
                          rect2.y - editor.visibleRect.y);
        editor.repaint(rect2.x, rect2.y, rect2.width + 1, rect2.height + 1);
      }

      // Hides any tooltip left from the previous call, so at most one popup is shown at a time.
      if (popup != null) {
        popup.hide();
        popup = null;
      }

      // Painting uses the point in canvas coordinates. It must run before convertPointToScreen
      // below, which changes start in place.
      editor.overlay.paintAt(gfx, start);
      gfx.dispose();

      Rectangle rect1 = null;

      rect1 = editor.overlay.getBounds();
      if (rect1 != null) {
        rect1.translate(-editor.visibleRect.x,
                        -editor.visibleRect.y);
        editor.repaint(rect1.x, rect1.y, rect1.width + 1, rect1.height + 1);
      }

      // A popup is shown only when the overlay returns tooltip text, and it is placed 10 pixels
      // right of and below the pointer in screen coordinates. The tooltip field must already exist
      // when text is present.
      String tip = editor.overlay.getToolTipText();
      if (tip != null) {
        tooltip.setTipText(tip);
        SwingUtilities.convertPointToScreen(start, editor.canvas);
        popup = PopupFactory.getSharedInstance().getPopup(editor.canvas,
            tooltip,
            (int) start.x + 10,
            (int) start.y + 10);
        popup.show();
      }
    }

    /**
     * finishDrag
     *
     * @param moveTo Point
     */
    private void finishDrag(Point moveTo) {
      Graphics gfx = editor.offscreenImage.getGraphics();
      // The overlay applies the drop and returns the selection it affected, which decides the
      // region repainted below.
      Selection sel = editor.overlay.finish(gfx, moveTo, editor.canvas, editor.context);
      editor.canvas.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
      caretMode = -1;
      // Whether to drag again is read before the overlay reference is cleared, because the overlay
      // is needed to answer.
      boolean autoScroll = editor.overlay.restartsDrag();
      editor.overlay = null;

      // The caret is reset and the affected region fully repainted before any new drag starts, so
      // the new overlay paints over current content.
      editor.caret.reset();
      editor.repaintRegionFull(sel, true, true, true);

      // When the finished overlay asks to restart, a new drag begins on the element at the
      // selection's anchor cell. That element must be an Overlay, or the cast throws.
      if (autoScroll) {
        startDrag((Overlay) editor.document.getElementAt(editor.selection.anchorCell),
                  editor.selection.anchorCell);
      }

      // The selection is refreshed and the whole component repainted last, so the screen matches
      // the state after the drag.
      editor.selection.refreshSelection();
      gfx.dispose();
      gfx = null;
      editor.repaint();
    }

    /**
     * Dispatches a key event to the action bound to its key stroke.
     */
    private void dispatchKeyBinding(KeyStroke keyStroke, KeyEvent e) {
      // Marks that a key press is waiting for its typed event. A typed event clears the mark, so a
      // typed event that arrives without a press before it can be told apart.
      if (e.getID() == KeyEvent.KEY_PRESSED) {
        dragging = true;
        editor.active = false;
      }

      if (e.getID() == KeyEvent.KEY_TYPED) {
        if (!dragging) {
          editor.active = false;
        }
        dragging = false;
      }

      // Key-typed events report VK_UNDEFINED as their key code, so k is true only for pressed or
      // released navigation keys.
      int key = e.getKeyCode();
      boolean k = (key == KeyEvent.VK_LEFT || key == KeyEvent.VK_RIGHT ||
                   key == KeyEvent.VK_UP || key == KeyEvent.VK_DOWN ||
                   key == KeyEvent.VK_HOME || key == KeyEvent.VK_END ||
                   key == KeyEvent.VK_PAGE_DOWN || key == KeyEvent.VK_PAGE_UP
                   );

      // Compares the typed character with VK_ESCAPE, whose value is the escape character. Escape
      // without a navigation key marks the event as handled and dispatches nothing.
      editor.active = e.getKeyChar() == KeyEvent.VK_ESCAPE && !k;

      // Escape without a navigation key is not dispatched
      if (editor.active) {
        return;
      }

      Action handler = null;

      Object command = editor.context.getCommand(keyStroke);
      // A consumed event is still dispatched when it is a navigation key. Other consumed events
      // get no bound action.
      if (command != null && (e.isConsumed() == false || k)) {
        handler = editor.context.getAction(command);
      }

      // An unbound typed character becomes text only when Ctrl and Meta are up, Alt is up or a
      // real character was produced (0xffff is CHAR_UNDEFINED), and the character is not tab,
      // delete (0x7f) or backspace. Those three keys have bindings of their own.
      if (handler == null && e.getID() == KeyEvent.KEY_TYPED &&
          (!e.isControlDown() && !e.isMetaDown()) &&
          (!e.isAltDown() ||
           (e.isAltDown() && e.getKeyChar() != 0xffff)) &&
          e.getKeyChar() != '\t' &&
          e.getKeyChar() != 0x7f &&
          e.getKeyChar() != '\b') {
        handler = new InsertTypedCharAction(this, "insert", e);
      }

      if (handler != null) {
        try {
          // An action that carries an ACTIONID, with enabled unset or TRUE, goes through the
          // context's action handler under that id. Otherwise the action is invoked directly with
          // the command "internal command". The enabled value must be a Boolean when present, or
          // the cast throws.
          if (handler.getValue("ACTIONID") != null &&
              (handler.getValue("enabled") == null
               || (handler.getValue("enabled") != null &&
                   ((Boolean) handler.getValue("enabled")).booleanValue()))) {
            editor.context.getActionHandler().doAction((String) handler.getValue("ACTIONID"),
                new ActionEvent(e.getSource(), e.getID(),
                                (String) handler.getValue("ACTIONID"),
                                e.getWhen(), e.getModifiers()));
          } else {
            handler.actionPerformed(new ActionEvent(e.getSource(), e.getID(),
                "internal command", e.getWhen(), e.getModifiers()));
          }
        } catch (Exception ex) {
          // Exceptions from an action are printed, not propagated, and the event is still marked
          // handled afterwards. A failing action therefore does not stop later key handling.
          ex.printStackTrace();
        }
        editor.active = true;
      }
    }

    void registerKeyBindings(boolean forceOwn) {
      // With forceOwn the modifier is always Ctrl; otherwise it is the platform's menu shortcut
      // mask. Every binding below that uses mask follows this choice.
      int mask = forceOwn ? InputEvent.CTRL_MASK :
                 Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
      // Global key bindings:
      // Refresh
      editor.context.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_R,
          InputEvent.SHIFT_MASK |
          mask), EditorContext.REFRESH, true);
      // Each key stroke is mapped to a command id and then the id to an action, because
      // dispatchKeyBinding resolves in two steps through getCommand and getAction. Both halves are
      // needed for a key to work.
      editor.context.bindAction(EditorContext.REFRESH, new CommitAction(this, "refresh"));

      // Global key bindings:
      // Caret and selection
      // Move caret left
      editor.context.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), EditorContext.LEFT,
                     true);
      // Plain arrows move the caret. Adding the mask moves by word, and adding Shift extends the
      // selection, the same pattern used for the right arrow.
      editor.context.bindAction(EditorContext.LEFT,
                     (Action) new MoveCaretAction(this, "left", KeyEvent.VK_LEFT, false, false));

      // Move caret left by word
      editor.context.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, mask), EditorContext.LEFT_WORD,
                     true);
      // The mask variant sets wrapAround, which the field comments describe as moving by word
      // here.
      editor.context.bindAction(EditorContext.LEFT_WORD,
                     (Action) new MoveCaretAction(this, "left word", KeyEvent.VK_LEFT, false, true));

      // Extending selection to left
      editor.context.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.SHIFT_MASK),
                     EditorContext.LEFT_SELECT, true);
      // Shift variants set extendSel and keep the selection anchor, so the selection grows rather
      // than the caret simply moving.
      editor.context.bindAction(EditorContext.LEFT_SELECT,
                     new MoveCaretAction(this, "left select", KeyEvent.VK_LEFT, true, false));

      // Extending selection to left by word
      editor.context.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,
          InputEvent.SHIFT_MASK | mask), EditorContext.LEFT_WORD_SELECT, true);
      editor.context.bindAction(EditorContext.LEFT_WORD_SELECT, new MoveCaretAction(this, "left word select",
                     KeyEvent.VK_LEFT, true, true));

      // Move caret right
      editor.context.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), EditorContext.RIGHT,
                     true);
      editor.context.bindAction(EditorContext.RIGHT,
                     (Action) new MoveCaretAction(this, "right", KeyEvent.VK_RIGHT, false, false));

      // Move caret right by word
      editor.context.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, mask),
                     EditorContext.RIGHT_WORD, true);
      editor.context.bindAction(EditorContext.RIGHT_WORD,
                     (Action) new MoveCaretAction(this, "right word", KeyEvent.VK_RIGHT, false, true));

      // Extending selection to right
      editor.context.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.SHIFT_MASK),
                     EditorContext.RIGHT_SELECT, true);
      editor.context.bindAction(EditorContext.RIGHT_SELECT,
                     new MoveCaretAction(this, "right select", KeyEvent.VK_RIGHT, true, false));

      // Extending selection to right by word
      editor.context.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,
          InputEvent.SHIFT_MASK | mask), EditorContext.RIGHT_WORD_SELECT, true);
      editor.context.bindAction(EditorContext.RIGHT_WORD_SELECT, new MoveCaretAction(this, "right word select",
                     KeyEvent.VK_RIGHT, true, true));

      // Move caret up
      editor.context.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), EditorContext.UP, true);
      // Up and Down have only plain and Shift bindings, with no mask variant.
      editor.context.bindAction(EditorContext.UP,
                     new MoveCaretAction(this, "up", KeyEvent.VK_UP, false, false));

      // Extending selection to upper line
      editor.context.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.SHIFT_MASK),
                     EditorContext.UP_SELECT, true);
      editor.context.bindAction(EditorContext.UP_SELECT,
                     new MoveCaretAction(this, "up select", KeyEvent.VK_UP, true, false));

      // Move caret down
      editor.context.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), EditorContext.DOWN, true);
      editor.context.bindAction(EditorContext.DOWN,
                     new MoveCaretAction(this, "down", KeyEvent.VK_DOWN, false, false));

      // Extending selection to lower line
      editor.context.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.SHIFT_MASK),
                     EditorContext.DOWN_SELECT, true);
      editor.context.bindAction(EditorContext.DOWN_SELECT,
                     new MoveCaretAction(this, "down select", KeyEvent.VK_DOWN, true, false));

      // Move caret a page up
      editor.context.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), EditorContext.PAGE_UP, true);
      // Page Up and Page Down likewise have only plain and Shift bindings.
      editor.context.bindAction(EditorContext.PAGE_UP,
                     new MoveCaretAction(this, "page up", KeyEvent.VK_PAGE_UP, false, false));

      // Extending selection a page up
      editor.context.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, InputEvent.SHIFT_MASK),
                     EditorContext.PAGE_UP_SELECT, true);
      editor.context.bindAction(EditorContext.PAGE_UP_SELECT,
                     new MoveCaretAction(this, "page up select", KeyEvent.VK_PAGE_UP, true, false));

      // Move caret a page down
      editor.context.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0),
                     EditorContext.PAGE_DOWN, true);
      editor.context.bindAction(EditorContext.PAGE_DOWN,
                     new MoveCaretAction(this, "page down", KeyEvent.VK_PAGE_DOWN, false, false));

      // Extending selection a page down
      editor.context.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, InputEvent.SHIFT_MASK),
                     EditorContext.PAGE_DOWN_SELECT, true);
      editor.context.bindAction(EditorContext.PAGE_DOWN_SELECT,
                     new MoveCaretAction(this, "page down select", KeyEvent.VK_PAGE_DOWN, true,
          false));

      // Move caret to home
      editor.context.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), EditorContext.HOME, true);
      // Home and End use wrapAround for the mask variant, which the comments describe as going to
      // the top or bottom of the document rather than the line.
      editor.context.bindAction(EditorContext.HOME,
                     new MoveCaretAction(this, "home", KeyEvent.VK_HOME, false, false));

      // Move caret to top
      editor.context.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, mask), EditorContext.HOME_TOP,
                     true);
      editor.context.bindAction(EditorContext.HOME_TOP,
                     new MoveCaretAction(this, "home top", KeyEvent.VK_HOME, false, true));

      // Extending selection to home position
      editor.context.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, InputEvent.SHIFT_MASK),
                     EditorContext.HOME_SELECT, true);
      editor.context.bindAction(EditorContext.HOME_SELECT,
                     new MoveCaretAction(this, "home select", KeyEvent.VK_HOME, true, false));

      // Extending selection to top position
      editor.context.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_HOME,
          InputEvent.SHIFT_MASK | mask), EditorContext.HOME_TOP_SELECT, true);
      editor.context.bindAction(EditorContext.HOME_TOP_SELECT,
                     new MoveCaretAction(this, "home top select", KeyEvent.VK_HOME, true, true));

      // Move caret to end
      editor.context.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), EditorContext.END, true);
      editor.context.bindAction(EditorContext.END,
                     new MoveCaretAction(this, "end", KeyEvent.VK_END, false, false));

      // Move caret to bottom
      editor.context.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_END, mask), EditorContext.END_BOTTOM, true);
      editor.context.bindAction(EditorContext.END_BOTTOM,
                     new MoveCaretAction(this, "end bottom", KeyEvent.VK_END, false, true));

      // Extending selection to end position
      editor.context.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_END, InputEvent.SHIFT_MASK),
                     EditorContext.END_SELECT, true);
      editor.context.bindAction(EditorContext.END_SELECT,
                     new MoveCaretAction(this, "end select", KeyEvent.VK_END, true, false));

      // Extending selection to bottom position
      editor.context.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_END, InputEvent.SHIFT_MASK | mask),
                     EditorContext.END_BOTTOM_SELECT, true);
      editor.context.bindAction(EditorContext.END_BOTTOM_SELECT,
                     new MoveCaretAction(this, "end bottom select", KeyEvent.VK_END, true, true));

      // Delete to text
      editor.context.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), EditorContext.DELETE, true);
      // Delete and Backspace share DeleteAction2, which is told apart by the key code it stores.
      editor.context.bindAction(EditorContext.DELETE, (Action) new DeleteAction2(this, "delete",
                     KeyEvent.VK_DELETE));

      // Delete to text
      editor.context.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0),
                     EditorContext.BACK_SPACE, true);
      // Shift plus Backspace is mapped to the same command as plain Backspace, so both behave the
      // same.
      editor.context.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, InputEvent.SHIFT_MASK),
                     EditorContext.BACK_SPACE, true);
      editor.context.bindAction(EditorContext.BACK_SPACE, (Action) new DeleteAction2(this, "back space",
                     KeyEvent.VK_BACK_SPACE));

      // Insert toggles the editor's insert-mode index between 0 and 1.
      editor.context.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0), EditorContext.INSERT_MODE,
                     true);
      editor.context.bindAction(EditorContext.INSERT_MODE,
                     (Action) new InsertModeToggleAction(this, "insert mode"));

      editor.context.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), EditorContext.TAB, true);
      // Tab and Shift plus Tab share IndentAction; the last argument is true only for the Shift
      // variant.
      editor.context.bindAction(EditorContext.TAB, (Action) new IndentAction(this, "tab", false));
      editor.context.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK),
                     EditorContext.SHIFT_TAB, true);
      editor.context.bindAction(EditorContext.SHIFT_TAB,
                     (Action) new IndentAction(this, "shift tab", true));

      editor.context.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_P,
          InputEvent.ALT_MASK | mask),
                     EditorContext.PRINT_DOM, true);
      // The print bindings all use Alt. Id 1 uses Alt plus mask, id 2 uses Alt plus Shift without
      // the mask, and id 3 uses all three.
      editor.context.bindAction(EditorContext.PRINT_DOM,
                     new EditCommandAction(this, "print dom only", 1));
      editor.context.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_P,
          InputEvent.ALT_MASK | InputEvent.SHIFT_MASK),
                     EditorContext.PRINT_DOM_PARAGRAPH, true);
      editor.context.bindAction(EditorContext.PRINT_DOM_PARAGRAPH,
                     new EditCommandAction(this, "print dom and paragraph", 2));
      editor.context.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_P,
          InputEvent.SHIFT_MASK | mask | InputEvent.ALT_MASK),
                     EditorContext.PRINT_DOM_CHARACTER, true);
      editor.context.bindAction(EditorContext.PRINT_DOM_CHARACTER,
                     new EditCommandAction(this, "print dom and character", 3));

      editor.context.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_T,
          InputEvent.ALT_MASK | mask),
                     EditorContext.PRINT_DOM_TABLE, true);
      editor.context.bindAction(EditorContext.PRINT_DOM_TABLE,
                     new EditCommandAction(this, "print dom and current table structure", 4));
      editor.context.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_T,
          InputEvent.SHIFT_MASK | mask | InputEvent.ALT_MASK),
                     EditorContext.PRINT_DOM_ALL_TABLES, true);
      editor.context.bindAction(EditorContext.PRINT_DOM_ALL_TABLES,
                     new EditCommandAction(this, "print dom and all table structures", 5));

      // Shift plus mask plus Space inserts a no-break space, and mask plus minus inserts a soft
      // hyphen.
      editor.context.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE,
          mask | InputEvent.SHIFT_MASK),
                     EditorContext.INSERT_NBSP, true);
      editor.context.bindAction(EditorContext.INSERT_NBSP, (Action) new InsertNbspAction(this, "insert nbsp"));
      editor.context.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS,
          mask),
                     EditorContext.INSERT_SHY, true);
      editor.context.bindAction(EditorContext.INSERT_SHY, (Action) new InsertSoftHyphenAction(this,
        "insert shy"));

      editor.context.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,
          mask),
                     EditorContext.INSERT_PARAGRAPH_BELOW_TABLE, true);
      // Mask plus Enter is bound to DeleteAction, whose handler inserts a paragraph below the
      // table at the selection's lowest index.
      editor.context.bindAction(EditorContext.INSERT_PARAGRAPH_BELOW_TABLE,
                     (Action) new DeleteAction(this, "insert paragraph below inner table"));
    }
  }

}
