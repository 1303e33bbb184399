package com.dallator.eop.editor;

import com.dallator.eop.editor.document.DocumentPrinter;
import com.dallator.eop.editor.document.EditableTextModel;
import com.dallator.eop.editor.document.ScrollTarget;
import com.dallator.eop.editor.layout.LayoutState;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.util.Collection;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;

public class EditorView
   extends JComponent
   implements Accessible, EditorObserver, MouseWheelListener
{

   public final boolean allowsDrop = false;

   private final Color highlightColor = new Color(255, 200, 200);
   private boolean selectionChanged = false;

   private int lastX;
   boolean autoScroll = true;
   boolean editable = true;

   protected boolean keyConsumed = false;

   private Vector mouseListeners;

   protected EditorContext controller = null;

   protected Insets margins = null;

   protected Image leftGutterBuffer = null;
   private Image offscreenImage = null;

   private boolean ready = false;

   protected Rectangle visibleRect = new Rectangle(0, 0, 0, 0);

   protected JScrollBar scrollBar = null;
   protected int defaultHeight = 102;

   boolean active2 = false;


   /**
    * Defers scrolling so it can be posted to run later. The rectangle is held by reference, so any
    * change made to it before run() is what gets scrolled into view.
    */
   class ScrollRunnable implements Runnable {
      Rectangle bounds;

      ScrollRunnable(Rectangle caretBounds) {
         this.bounds = caretBounds;
      }

      public void run() {
         scrollRectToVisible(bounds);
      }
   }

   /**
    * Turns mouse and key events into cursor changes, tool drags, caret moves and bound actions.
    * The nested action classes reach the view only through handler.view, so they act on whichever
    * view owns this handler.
    */
   protected static class InputHandler implements TipSource, MouseListener, MouseMotionListener, KeyListener, ActionCallback {

      Collection tipSources;
      protected int hoverIndex;
      boolean shiftDown;
      boolean focusedFlag;
      JToolTip tooltip;
      Popup popup;

      DragActionItem printAction;

      int hoverPart;

      private final EditorView view;

      InputHandler(EditorView view) {
         this.view = view;
      }

      static class InsertParagraphBelowTableAction extends AbstractAction {

         private final InputHandler handler;

         InsertParagraphBelowTableAction(InputHandler handler, String s) {
            super(s);
            this.handler = handler;
         }

         public void actionPerformed(ActionEvent e) {
            handler.view.controller.getDocumentEditor().insertParagraphBelowTable(handler.view.selection.getStart());
         }
      }

      static class InsertSoftHyphenAction extends AbstractAction {

         private final InputHandler handler;

         InsertSoftHyphenAction(InputHandler handler, String s) {
            super(s);
            this.handler = handler;
         }

         public void actionPerformed(ActionEvent e) {
            // Inserts U+00AD, the soft hyphen. It is marked as inserted only while change tracking
            // is on.
            handler.view.controller.getDocumentEditor().insertCharacter(handler.view.selection.getCaretPosition(), 1, (char) 173);
            if (handler.view.controller.isChangeTrackingEnabled()) {
               // The mark starts one before the caret. It covers the character just inserted only
               // if insertCharacter has moved the caret past it.
               handler.view.controller.getDocumentEditor().markInserted(handler.view.selection.getCaretPosition() - 1, 1);
            }
         }
      }

      static class InsertNbspAction extends AbstractAction {

         private final InputHandler handler;

         InsertNbspAction(InputHandler handler, String s) {
            super(s);
            this.handler = handler;
         }

         public void actionPerformed(ActionEvent e) {
            // Inserts U+00A0, the non-breaking space. It follows the same change-tracking rule as
            // the soft hyphen.
            handler.view.controller.getDocumentEditor().insertCharacter(handler.view.selection.getCaretPosition(), 1, '\u00a0');
            if (handler.view.controller.isChangeTrackingEnabled()) {
               handler.view.controller.getDocumentEditor().markInserted(handler.view.selection.getCaretPosition() - 1, 1);
            }
         }
      }

      static class FormattingAction extends AbstractAction {

         int printMode;

         private final InputHandler handler;

         FormattingAction(InputHandler handler, String s, int printMode) {
            super(s);
            this.handler = handler;
            this.printMode = printMode;
         }

         public void actionPerformed(ActionEvent e) {
            // Modes 1 to 5 match the print bindings in bindKeymap. Any other mode does nothing.
            switch (printMode) {
               case 1: {
                  ((EditableTextModel) handler.view.controller.getDocument()).printDom();
                  break;
               }
               case 2: {
                  DocumentPrinter.printParagraphs(handler.view.controller.getDocument());
                  break;
               }
               case 3: {
                  DocumentPrinter.printCharacters(handler.view.controller.getDocument());
                  break;
               }
               case 4: {
                  DocumentPrinter.printTableStructure(handler.view.controller.getDocument(), handler.view.controller.getCaretModel().getPosition(), false);
                  break;
               }
               case 5: {
                  DocumentPrinter.printTableStructure(handler.view.controller.getDocument(), handler.view.controller.getCaretModel().getPosition(), true);
                  break;
               }
            }
         }
      }

      static class InsertModeAction extends AbstractAction {

         private final InputHandler handler;

         InsertModeAction(InputHandler handler, String s) {
            super(s);
            this.handler = handler;
         }

         public void actionPerformed(ActionEvent e) {
            // toggles between insert (0) and overtype (1); overtype is refused while changes are tracked
            handler.view.activeMode = (handler.view.activeMode == 0) ? 1 : 0;
            if (handler.view.activeMode == 0) {
               // Listeners get 1 when insert mode becomes active and 2 for overtype.
               handler.view.fireWheelEvent(1);
            } else {
               if (handler.view.controller.isChangeTrackingEnabled()) {
                  // Overtype is switched back to insert silently, and no event is fired, so
                  // listeners never see a mode that was refused.
                  handler.view.activeMode = 0;
               } else {
                  handler.view.fireWheelEvent(2);
               }
            }
         }
      }


      static class DeleteWordAction extends AbstractAction {

         int actionFlag;
         boolean forward;

         private final InputHandler handler;

         DeleteWordAction(InputHandler handler, String s, boolean forward) {
            this.handler = handler;
            this.forward = forward;
         }

         public void actionPerformed(ActionEvent e) {
            handler.deleteText(e.getID(), forward);
         }
      }

      static class DeleteCharAction extends AbstractAction {

         int keyCode;

         private final InputHandler handler;

         DeleteCharAction(InputHandler handler, String s, int keyCode) {
            super(s);
            this.handler = handler;
            this.keyCode = keyCode;
         }

         public void actionPerformed(ActionEvent e) {
            handler.deleteCharacter(keyCode);
         }
      }

      static class ActionKeyHandler extends AbstractAction {

         int keyCode;
         boolean extendSelection;
         boolean wordWise;

         private final InputHandler handler;

         ActionKeyHandler(InputHandler handler, String s, int keyCode, boolean extendSelection, boolean wordWise) {
            super(s);
            this.handler = handler;
            this.keyCode = keyCode;
            this.extendSelection = extendSelection;
            this.wordWise = wordWise;
         }

         public void actionPerformed(ActionEvent e) {
            handler.moveCaret(keyCode, extendSelection, wordWise);
            // Flags the selection as changed after every caret move, whether or not the selection
            // was extended.
            handler.view.selectionChanged = true;
         }
      }

      static class RefreshAction extends AbstractAction {

         private final InputHandler handler;

         RefreshAction(InputHandler handler, String s) {
            super(s);
            this.handler = handler;
         }

         public void actionPerformed(ActionEvent e) {
            handler.view.controller.getPane().refresh();
         }
      }

      public void mouseMoved(MouseEvent e) {
         // An inactive or closing view always shows the text cursor and does not notify mouse
         // listeners.
         if (!view.isActive() || view.closing) {
            view.canvas.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
            return;
         }
         // While a tool is being dragged, the tool chooses the cursor for the part under the
         // pointer, and layout parts are ignored.
         if (view.activeDrag != null) {
            int part = view.activeDrag.hitPart(e.getPoint());
            int cursorType = view.activeDrag.getCursorType(part);
            view.canvas.setCursor(Cursor.getPredefinedCursor(cursorType));
         } else {
            updateCursor(e.getPoint());
         }
         view.fireMouseMoved(e);
      }

      void updateCursor(Point where) {
         where.translate(view.visibleRect.x, view.visibleRect.y);
         hoverPart = view.layout2.getPartAt(where);
         // -1 means no layout part is under the pointer. The cursor is only set when it differs,
         // to avoid redundant cursor updates on every move.
         if (hoverPart == -1) {
            Cursor cursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
            if (view.canvas.getCursor() != cursor)
               view.canvas.setCursor(cursor);
            return;
         }

         // Parts 0 and 2 use cursors from the controller's factory. Part 1 gets the vertical
         // resize cursor, and parts 3 and 4 the horizontal one.
         switch (hoverPart) {
            case 0: {
               view.canvas.setCursor(view.controller.getCursorFactory().getHeaderCursor());
               break;
            }
            case 1: {
               view.canvas.setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
               break;
            }
            case 2: {
               view.canvas.setCursor(view.controller.getCursorFactory().getFooterCursor());
               break;
            }
            case 3: {
               view.canvas.setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
               break;
            }
            case 4: {
               view.canvas.setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
               break;
            }
            default: {
               view.canvas.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
            }
         }
      }

      /**
       * Moves the caret into the anchor cell of the current cell selection.
       *
       * @return true if the caret was moved
       */
      boolean moveCaretTo(Rectangle bounds, MouseEvent e) {
         // Does nothing unless cells are selected and bounds is non-null. bounds is only tested,
         // never used for placement.
         if (printAction.getCellCount() > 0 && bounds != null) {
            Point nb = printAction.anchorCell;
            com.dallator.eop.editor.document.CellGrid.Cell cell = printAction.grid.getRow(nb.y).getCell(nb.x);
            // a spanned cell refers to the cell it originates from
            if (cell.getKind() == 1) {
               nb = cell.getOrigin();
               // If the origin lookup fails, the error is logged and the spanned cell itself is
               // used for the caret.
               try {
                  cell = printAction.grid.getRow(nb.y).getCell(nb.x);
               } catch (Exception e1) {
                  System.out.println("point :" + nb);
                  e1.printStackTrace();
               }
            }
            // The caret goes to the cell's offset minus one. The same value is stored in
            // selection2.caretOffset so the caret and the selection agree.
            Rectangle rect = new Rectangle(view.layout2.getCaretBounds(cell.getOffset() - 1, view.rootView));
            rect.translate(view.visibleRect.x, -(view.visibleRect.y));
            view.selection2.caretOffset = cell.getOffset() - 1;
            view.caret.moveTo(rect, false);
            view.caret.update();
            view.fireMouseReleased(e);
            return true;
         }
         return false;
      }

      public void keyPressed(KeyEvent e) {
         // A non-editable pane swallows every key, including navigation keys, and listeners are
         // not notified.
         if (!view.controller.getPane().isEditable())
            return;
         // Blinking restarts on a key press only when animation is on, no repaint thread is
         // running and the controller is idle.
         if (view.animated &&
             view.repaintThread == null &&
             !view.controller.isBusy()) {
            view.startBlink();
         }
         int code = e.getKeyCode();
         // With an accessible context, the first navigation key requests focus. Any other key
         // clears focusedFlag, so the next navigation key requests focus again.
         if (view.accessibleContext != null) {
            if (code == KeyEvent.VK_LEFT || code == KeyEvent.VK_RIGHT || code == KeyEvent.VK_UP
                || code == KeyEvent.VK_DOWN || code == KeyEvent.VK_KP_DOWN || code == KeyEvent.VK_KP_UP
                || code == KeyEvent.VK_KP_LEFT || code == KeyEvent.VK_KP_RIGHT || code == KeyEvent.VK_HOME
                || code == KeyEvent.VK_END) {
               if (!focusedFlag) {
                  view.requestFocus();
                  focusedFlag = true;
               }
            } else {
               if (focusedFlag) {
                  focusedFlag = false;
               }
            }
         }
         view.fireKeyPressed(e);
      }

      public void keyReleased(KeyEvent e) {
         view.fireKeyReleased(e);
      }

      public void keyTyped(KeyEvent e) {
         if (!view.controller.getPane().isEditable())
            return;
         if (view.lineNumbersVisible) {
            return;
         }
         view.fireKeyTyped(e);
      }

      public void setActiveHandler(CursorTool type, int index) {
         // Graphics for the offscreen buffer: the tool paints into it first, and the buffer
         // graphics are disposed before the screen repaint is requested.
         Graphics a = view.offscreenImage2.getGraphics();
         view.activeDrag = type;
         // Starting a tool clears any selected index.
         view.selectedIndex = -1;
         // The layout state is created lazily and shared with every tool that begins.
         if (view.layout == null) {
            view.layout = new LayoutState();
         }
         view.activeDrag.begin(view.margins.left, index, view.visibleRect, view.layout, view.controller);
         view.activeDrag.paint(a);
         a.dispose();
         a = null;

         Rectangle rect = view.activeDrag.getBounds();
         if (rect != null) {
            // Bounds are shifted by the left margin and the scroll offset. The extra pixel in
            // width and height includes an outline drawn up to x+width and y+height.
            rect.translate(view.margins.left - view.visibleRect.x, -(view.visibleRect.y));
            view.repaint(rect.x,
                       rect.y,
                       rect.width + 1,
                       rect.height + 1);
            rect = null;
         }
      }

      /**
       * Drags the active tool to the given point and shows its tool tip.
       */
      private void updateHover(final Point c) {
         Graphics a = view.offscreenImage2.getGraphics();
         // The old drawing is erased and its area repainted before dragTo, so the tool leaves no
         // trail behind the pointer.
         view.activeDrag.erase(a);
         Rectangle rect = view.activeDrag.getDragBounds();
         if (rect != null) {
            rect.translate(-(view.visibleRect.x), -(view.visibleRect.y));
            view.repaint(rect.x,
                       rect.y,
                       rect.width + 1,
                       rect.height + 1);
            rect = null;
         }
         // The previous tool tip popup is hidden on every move, and a new one is created below if
         // the tool still has text.
         if (popup != null) {
            popup.hide();
            popup = null;
         }
         view.activeDrag.dragTo(a, c);
         a.dispose();
         a = null;

         rect = view.activeDrag.getDragBounds();
         if (rect != null) {
            rect.translate(-(view.visibleRect.x), -(view.visibleRect.y));
            view.repaint(rect.x,
                       rect.y,
                       rect.width + 1,
                       rect.height + 1);
            rect = null;
         }

         String itemName = view.activeDrag.getToolTipText();
         if (itemName != null) {
            tooltip.setTipText(itemName);
            // This converts c in place, so the caller's Point holds screen coordinates afterwards.
            // The tip appears 10 pixels right of and below the pointer.
            SwingUtilities.convertPointToScreen(c, view.canvas);
            popup = PopupFactory.getSharedInstance().getPopup(view.canvas,
                    tooltip,
                    c.x + 10,
                    c.y + 10);
            popup.show();
         }
      }

      /**
       * Drops the active tool at the given point and applies its result.
       */
      private void finishDrag(final Point c) {
         Graphics a = view.offscreenImage2.getGraphics();
         // Drop applies the tool's result to the document and returns where the view should
         // scroll.
         ScrollTarget target = view.activeDrag.drop(a, c, view.canvas, view.controller);
         view.canvas.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
         hoverPart = -1;

         // Must be read before activeDrag is cleared below.
         boolean hadActiveDrag = view.activeDrag.staysActive();

         view.activeDrag = null;

         view.caret.reset();
         // The caret is reset before segment parts are updated for the drop target, so the update
         // starts from a reset caret.
         view.updateSegmentParts(target, true, true, true);

         // A tool that stays active is re-armed on the handler at the selection anchor. This runs
         // after activeDrag was cleared, so setActiveHandler starts from a clean state.
         if (hadActiveDrag) {
            setActiveHandler((CursorTool) view.rootView.getHandlerAt(view.selection.anchorIndex),
                             view.selection.anchorIndex);
         }

         view.selection.ensureCaretVisible();
         a.dispose();
         a = null;
         view.repaint();

      }

      /**
       * Looks up the action bound to the key stroke and runs it; printable
       * characters without a binding are inserted.
       */
      private void dispatchKeyAction(final KeyStroke ks, KeyEvent e) {
         // shiftDown records that a KEY_PRESSED came before the next KEY_TYPED. Despite its name,
         // the Shift key does not affect it.
         if (e.getID() == KeyEvent.KEY_PRESSED) {
            shiftDown = true;
            view.keyConsumed = false;
         }
         if (e.getID() == KeyEvent.KEY_TYPED) {
            if (!shiftDown) {
               view.keyConsumed = false;
            }
            shiftDown = false;
         }

         int keyCode = e.getKeyCode();
         // Navigation keys may reach their bound action even when an earlier listener consumed the
         // event.
         boolean skipAll = keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_RIGHT
                 || keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_DOWN
                 || keyCode == KeyEvent.VK_HOME || keyCode == KeyEvent.VK_END
                 || keyCode == KeyEvent.VK_PAGE_DOWN || keyCode == KeyEvent.VK_PAGE_UP;

         // An Escape character ends dispatch here and counts as consumed, unless the key code is a
         // navigation key.
         view.keyConsumed = e.getKeyChar() == KeyEvent.VK_ESCAPE && !skipAll;
         if (view.keyConsumed) {
            return;
         }

         Action a = null;
         Object actionID = view.controller.getActionKey(ks);

         // A bound action is only looked up for events not yet consumed, with navigation keys
         // exempt.
         if (actionID != null && (!e.isConsumed() || skipAll)) {
            a = view.controller.getAction(actionID);
         }

         // Typed characters with no binding are inserted. Ctrl and Meta always block this, and Alt
         // blocks it except on macOS, where Alt (Option) produces typed characters. Tab, Delete
         // and Backspace are excluded because they have their own bindings.
         if (a == null && e.getID() == KeyEvent.KEY_TYPED && !e.isControlDown() && !e.isMetaDown() && (!e.isAltDown() || (e.isAltDown() && System.getProperty("os.name").toLowerCase().indexOf("mac") != -1)) && (e.getKeyChar() != '\t' && e.getKeyChar() != KeyEvent.VK_DELETE && e.getKeyChar() != KeyEvent.VK_BACK_SPACE)) {
            a = new AutoLinkAction(this, "insert", e);
         }

         if (a != null) {
            try {
               // Actions carrying an ACTIONID that are not disabled go through the dispatcher,
               // with the ACTIONID as command. A missing "enabled" value counts as enabled.
               // Actions without an ACTIONID are called directly with "internal command".
               if (null != a.getValue("ACTIONID") && (a.getValue("enabled") == null
                                                      || (a.getValue("enabled") != null
                                                          && ((Boolean) a.getValue("enabled")).booleanValue()))) {
                  view.controller.getActionDispatcher().dispatch((String) a.getValue("ACTIONID"),
                                                                        new ActionEvent(e.getSource(),
                              e.getID(),
                              (String) a.getValue("ACTIONID"),
                              e.getWhen(),
                              e.getModifiers()));
               } else {
                  a.actionPerformed(new ActionEvent(e.getSource(),
                                                    e.getID(),
                                                    "internal command",
                                                    e.getWhen(),
                                                    e.getModifiers()));
               }
            } catch (Exception e1) {
               // Any exception from the action is only printed, and the key below still counts as
               // handled.
               e1.printStackTrace();
            }

            // Once an action ran, the key is marked consumed on the view and on the event, so
            // listeners checking isConsumed skip it.
            view.keyConsumed = true;
            e.consume();
         }
      }


      /**
       * Registers the editor's default key bindings and their actions.
       */
      void bindKeymap(boolean isMacOS) {
         int iControl;

         // On macOS the word and document moves use Ctrl. Elsewhere they use the platform menu
         // shortcut key. Every Ctrl-style binding below uses iControl.
         if (isMacOS) {
            iControl = KeyEvent.CTRL_MASK;
         } else {
            iControl = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
         }

         // Each bindKey maps a stroke to an id, and bindAction maps that id to its action. No
         // modifier moves the caret, iControl moves by word or to the document edge, and Shift
         // extends the selection.
         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_R,
                 KeyEvent.SHIFT_MASK | iControl),
                                                EditorContext.REFRESH, true);
         view.controller.bindAction(EditorContext.REFRESH, new RefreshAction(this, "refresh"));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0),
                                                EditorContext.CARET_LEFT, true);
         view.controller.bindAction(EditorContext.CARET_LEFT, new ActionKeyHandler(this, "left", KeyEvent.VK_LEFT, false, false));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, iControl),
                                                EditorContext.WORD_LEFT, true);
         view.controller.bindAction(EditorContext.WORD_LEFT, new ActionKeyHandler(this, "left word", KeyEvent.VK_LEFT, false, true));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.SHIFT_MASK),
                                                EditorContext.SELECT_LEFT, true);
         view.controller.bindAction(EditorContext.SELECT_LEFT, new ActionKeyHandler(this, "left select", KeyEvent.VK_LEFT, true, false));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.SHIFT_MASK | iControl),
                                                EditorContext.SELECT_WORD_LEFT, true);
         view.controller.bindAction(EditorContext.SELECT_WORD_LEFT, new ActionKeyHandler(this, "left word select", KeyEvent.VK_LEFT, true, true));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0),
                                                EditorContext.CARET_RIGHT, true);
         view.controller.bindAction(EditorContext.CARET_RIGHT, new ActionKeyHandler(this, "right", KeyEvent.VK_RIGHT, false, false));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, iControl),
                                                EditorContext.WORD_RIGHT, true);
         view.controller.bindAction(EditorContext.WORD_RIGHT, new ActionKeyHandler(this, "right word", KeyEvent.VK_RIGHT, false, true));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.SHIFT_MASK),
                                                EditorContext.SELECT_RIGHT, true);
         view.controller.bindAction(EditorContext.SELECT_RIGHT, new ActionKeyHandler(this, "right select", KeyEvent.VK_RIGHT, true, false));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.SHIFT_MASK | iControl),
                                                EditorContext.SELECT_WORD_RIGHT, true);
         view.controller.bindAction(EditorContext.SELECT_WORD_RIGHT, new ActionKeyHandler(this, "right word select", KeyEvent.VK_RIGHT, true, true));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0),
                                                EditorContext.CARET_UP, true);
         view.controller.bindAction(EditorContext.CARET_UP, new ActionKeyHandler(this, "up", KeyEvent.VK_UP, false, false));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.SHIFT_MASK),
                                                EditorContext.SELECT_UP, true);
         view.controller.bindAction(EditorContext.SELECT_UP, new ActionKeyHandler(this, "up select", KeyEvent.VK_UP, true, false));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0),
                                                EditorContext.CARET_DOWN, true);
         view.controller.bindAction(EditorContext.CARET_DOWN, new ActionKeyHandler(this, "down", KeyEvent.VK_DOWN, false, false));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.SHIFT_MASK),
                                                EditorContext.SELECT_DOWN, true);
         view.controller.bindAction(EditorContext.SELECT_DOWN, new ActionKeyHandler(this, "down select", KeyEvent.VK_DOWN, true, false));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0),
                                                EditorContext.PAGE_UP, true);
         view.controller.bindAction(EditorContext.PAGE_UP, new ActionKeyHandler(this, "page up", KeyEvent.VK_PAGE_UP, false, false));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, KeyEvent.SHIFT_MASK),
                                                EditorContext.SELECT_PAGE_UP, true);
         view.controller.bindAction(EditorContext.SELECT_PAGE_UP, new ActionKeyHandler(this, "page up select", KeyEvent.VK_PAGE_UP, true, false));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0),
                                                EditorContext.PAGE_DOWN, true);
         view.controller.bindAction(EditorContext.PAGE_DOWN, new ActionKeyHandler(this, "page down", KeyEvent.VK_PAGE_DOWN, false, false));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, KeyEvent.SHIFT_MASK),
                                                EditorContext.SELECT_PAGE_DOWN, true);
         view.controller.bindAction(EditorContext.SELECT_PAGE_DOWN, new ActionKeyHandler(this, "page down select", KeyEvent.VK_PAGE_DOWN, true, false));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0),
                                                EditorContext.LINE_START, true);
         view.controller.bindAction(EditorContext.LINE_START, new ActionKeyHandler(this, "home", KeyEvent.VK_HOME, false, false));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, iControl),
                                                EditorContext.DOCUMENT_START, true);
         view.controller.bindAction(EditorContext.DOCUMENT_START, new ActionKeyHandler(this, "home top", KeyEvent.VK_HOME, false, true));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, KeyEvent.SHIFT_MASK),
                                                EditorContext.SELECT_LINE_START, true);
         view.controller.bindAction(EditorContext.SELECT_LINE_START, new ActionKeyHandler(this, "home select", KeyEvent.VK_HOME, true, false));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, KeyEvent.SHIFT_MASK | iControl),
                                                EditorContext.SELECT_DOCUMENT_START, true);
         view.controller.bindAction(EditorContext.SELECT_DOCUMENT_START, new ActionKeyHandler(this, "home top select", KeyEvent.VK_HOME, true, true));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0),
                                                EditorContext.LINE_END, true);
         view.controller.bindAction(EditorContext.LINE_END, new ActionKeyHandler(this, "end", KeyEvent.VK_END, false, false));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_END, iControl),
                                                EditorContext.DOCUMENT_END, true);
         view.controller.bindAction(EditorContext.DOCUMENT_END, new ActionKeyHandler(this, "end bottom", KeyEvent.VK_END, false, true));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_END, KeyEvent.SHIFT_MASK),
                                                EditorContext.SELECT_LINE_END, true);
         view.controller.bindAction(EditorContext.SELECT_LINE_END, new ActionKeyHandler(this, "end select", KeyEvent.VK_END, true, false));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_END, KeyEvent.SHIFT_MASK | iControl),
                                                EditorContext.SELECT_DOCUMENT_END, true);
         view.controller.bindAction(EditorContext.SELECT_DOCUMENT_END, new ActionKeyHandler(this, "end bottom select", KeyEvent.VK_END, true, true));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0),
                                                EditorContext.DELETE_NEXT, true);
         view.controller.bindAction(EditorContext.DELETE_NEXT, new DeleteCharAction(this, "delete", KeyEvent.VK_DELETE));
         // Backspace with and without Shift share one id, so both run the single action bound
         // below.
         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0),
                                                EditorContext.DELETE_PREVIOUS, true);
         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, KeyEvent.SHIFT_MASK),
                                                EditorContext.DELETE_PREVIOUS, true);
         view.controller.bindAction(EditorContext.DELETE_PREVIOUS, new DeleteCharAction(this, "back space", KeyEvent.VK_BACK_SPACE));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0),
                                                EditorContext.TOGGLE_INSERT_MODE, true);
         view.controller.bindAction(EditorContext.TOGGLE_INSERT_MODE, new InsertModeAction(this, "insert mode"));

         // Plain Tab and Shift+Tab get separate IndentAction instances. The boolean passed is true
         // only for Shift+Tab.
         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0),
                                                EditorContext.TAB, true);
         view.controller.bindAction(EditorContext.TAB, new IndentAction(this, "tab", false));
         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK),
                                                EditorContext.SHIFT_TAB, true);
         view.controller.bindAction(EditorContext.SHIFT_TAB, new IndentAction(this, "shift tab", true));
         // The P and T chords with Alt print document structure through FormattingAction modes 1
         // to 5. The paragraph print uses Shift+Alt without iControl.
         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_P, iControl | KeyEvent.ALT_MASK),
                                                EditorContext.PRINT_DOM, true);
         view.controller.bindAction(EditorContext.PRINT_DOM, new FormattingAction(this, "print dom only", 1));
         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.SHIFT_MASK
                 | KeyEvent.ALT_MASK),
                                                EditorContext.PRINT_DOM_PARAGRAPHS, true);
         view.controller.bindAction(EditorContext.PRINT_DOM_PARAGRAPHS, new FormattingAction(this, "print dom and paragraph", 2));
         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.SHIFT_MASK | iControl | KeyEvent.ALT_MASK),
                                                EditorContext.PRINT_DOM_CHARACTERS, true);
         view.controller.bindAction(EditorContext.PRINT_DOM_CHARACTERS, new FormattingAction(this, "print dom and character", 3));
         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_T, iControl | KeyEvent.ALT_MASK),
                                                EditorContext.PRINT_CURRENT_TABLE, true);
         view.controller.bindAction(EditorContext.PRINT_CURRENT_TABLE, new FormattingAction(this, "print dom and current table structure", 4));
         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_T, KeyEvent.SHIFT_MASK
                 | iControl
                 | KeyEvent.ALT_MASK),
                                                EditorContext.PRINT_ALL_TABLES, true);
         view.controller.bindAction(EditorContext.PRINT_ALL_TABLES, new FormattingAction(this, "print dom and all table structures", 5));

         // Shift plus iControl plus Space inserts a non-breaking space. Plain Space has no binding
         // and reaches the typed-character fallback.
         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, iControl | KeyEvent.SHIFT_MASK),
                                                EditorContext.INSERT_NBSP, true);
         view.controller.bindAction(EditorContext.INSERT_NBSP, new InsertNbspAction(this, "insert nbsp"));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, iControl),
                                                EditorContext.INSERT_SOFT_HYPHEN, true);
         view.controller.bindAction(EditorContext.INSERT_SOFT_HYPHEN, new InsertSoftHyphenAction(this, "insert shy"));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, iControl),
                                                EditorContext.INSERT_PARAGRAPH_BELOW_TABLE, true);
         view.controller.bindAction(EditorContext.INSERT_PARAGRAPH_BELOW_TABLE, new InsertParagraphBelowTableAction(this, "insert paragraph below inner table"));

         // The word-delete bindings pair iControl with Delete (forward) and Backspace (backward).
         // The boolean passed is true for forward.
         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, iControl),
                                                EditorContext.DELETE_NEXT_WORD, true);
         view.controller.bindAction(EditorContext.DELETE_NEXT_WORD, new DeleteWordAction(this, "delete Forward word action", true));

         view.controller.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, iControl),
                                                EditorContext.DELETE_PREVIOUS_WORD, true);
         view.controller.bindAction(EditorContext.DELETE_PREVIOUS_WORD, new DeleteWordAction(this, "delete backward word action", false));

      }

   }


}
