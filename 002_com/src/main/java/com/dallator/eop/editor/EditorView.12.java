package com.dallator.eop.editor;

import com.dallator.eop.editor.document.JwDocumentSelection;
import com.dallator.eop.editor.document.EditActions;
import com.dallator.eop.editor.document.TextDocument;
import com.dallator.eop.editor.layout.CharacterLocator;
import com.dallator.eop.editor.layout.LineBox;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelListener;
import java.util.Hashtable;

import javax.accessibility.Accessible;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.Timer;

public class EditorView extends JComponent implements Accessible, EditorObserver, MouseWheelListener {


    private String evalMarker = "*";

    private final int defaultSize = 32;

    private final Color highlightColor = new Color(255, 200, 200);

    private int anchorOffset = Integer.MAX_VALUE;

    CursorTool activeDrag = null;

    int selectedIndex = -1;

    boolean autoScroll = true;

    boolean readOnly = false;

    boolean animated = false;

    protected final int scrollStep = 1;

    protected boolean modified = false;


    InputHandler selection = null;

    protected EditorContext controller = null;

    protected boolean dirty = false;

    protected CharacterLocator layout2 = null;

    protected TextDocument document = null;

    protected CaretAnimator activeTool = null;

    private Image offscreenImage = null;

    private boolean closing = false;

    private boolean ready = false;

    protected Rectangle visibleRect = new Rectangle(0, 0, 0, 0);

    protected JScrollBar scrollBar = null;


    abstract class KeyHandler {
        public abstract void handleKey(KeyEvent e);
    }

    /**
     * Component with drag gesture and drop handling.
     */
    protected static class DocumentCanvas extends JComponent implements Accessible, FocusListener {


        boolean dragAllowed;


        private final EditorView view;

        private DragGestureListener dragGestureHandler;
        private DragSourceListener dragSourceHandler;
        private int dragActions;
        private int dragEndIndex;
        private DropTarget dropTarget;
        private DropTargetListener dropTargetHandler;
        private boolean dragEnabled;
        boolean dragInProgress;

        private InputMethodHandler inputMethodHandler;

        private Dimension lastSize;

        class DropHandler implements DropTargetListener, ActionListener {

            int hoverIndex = -1;
            /**
             * Swing timers repeat by default, so while it runs, autoScroll is called again every
             * 500 ms with lastPoint.
             */
            Timer autoScrollTimer = new Timer(500, this);

            Point lastPoint = null;

            public void actionPerformed(ActionEvent e) {
                if (lastPoint != null) {
                    autoScroll(lastPoint);
                }
            }

            public void dragEnter(DropTargetDragEvent dtde) {
                autoScrollTimer.stop();
            }

            public void dragOver(DropTargetDragEvent evt) {
                autoScroll(evt.getLocation());
            }

            /**
             * lineAt takes a character index, so the character just before this line's start lies
             * on the previous line. A line starting at 0 has no previous line and gives null.
             */
            private LineBox previousItem(LineBox item) {
                if (item == null) {
                    return null;
                }
                int lineIndex = item.getStartIndex();
                return lineIndex > 0 ? view.layout2.lineAt(lineIndex - 1) : null;
            }

            /**
             * Scrolls the view when the pointer nears an edge during a drag, and moves the drop
             * marker. Each step scrolls by at most one line or one character, and the timer
             * repeats the step while the pointer stays still.
             */
            private void autoScroll(Point point) {
                if (!view.controller.isInputAllowed()) {
                    return;
                }

                autoScrollTimer.stop();
                // The snapshot is used to undo negative offsets and to see whether the view moved
                // and needs a repaint.
                Rectangle previous = new Rectangle(view.visibleRect);

                // downward
                Point sourcePoint = view.toViewPoint(point);
                LineBox item = view.layout2.lineAtPoint(sourcePoint);
                // Any point in the lower half of the view scrolls down by the height of the next
                // line. On the last line the timer stops.
                if (point.y > view.layout2.getViewSize().height / 2) {
                    LineBox next = view.layout2.nextLine(item);
                    if (next != null) {
                        if (!view.visibleRect.contains(next.getBounds())) {
                            view.visibleRect.y += next.getBounds().height;
                            autoScrollTimer.start();
                        }
                    } else {
                        autoScrollTimer.stop();
                    }
                }

                // upward
                else if (point.y < 50) {
                    LineBox next = previousItem(item);
                    if (next != null && !view.visibleRect.contains(next.getBounds())) {
                        // If the line above is the first line, snap to the top. Otherwise leave a
                        // 20 px margin above it.
                        view.visibleRect.y = previousItem(next) == null ? 0 : next.getBounds().y - 20;
                        autoScrollTimer.start();
                    } else {
                        autoScrollTimer.stop();
                    }
                }

                if (view.visibleRect.y < 0) {
                    view.visibleRect.y = previous.y;
                }

                // left to right
                int charIndex = view.layout2.charIndexAt(sourcePoint, view.document);
                LineBox lineBox = view.layout2.lineAt(charIndex);
                // Only scrolls right within 40 px of the right edge, and only while characters
                // remain after the hovered one on its line.
                if (point.x > view.layout2.getViewSize().width - 40 && lineBox.getEndIndex() > charIndex) {
                    int nextIndex = charIndex > view.document.getLength() - 1 ? charIndex + 1 : charIndex;
                    Rectangle charRect = view.layout2.charBounds(nextIndex);
                    if (!view.visibleRect.contains(charRect)) {
                        view.visibleRect.x += charRect.width + 10;
                        autoScrollTimer.start();
                    } else {
                        autoScrollTimer.stop();
                    }
                }

                // right to left
                else if (point.x < 20) {
                    int nextIndex = charIndex > 0 ? charIndex - 1 : charIndex;
                    Rectangle charRect = view.layout2.charBounds(nextIndex);
                    if (!view.visibleRect.contains(charRect)) {
                        // If the character to the left starts the line, snap to x = 0. Otherwise
                        // leave a 10 px margin before it.
                        view.visibleRect.x = item.getStartIndex() == nextIndex ? 0 : charRect.x - 10;
                        autoScrollTimer.start();
                    } else {
                        autoScrollTimer.stop();
                    }
                }

                // The pointer is past the end of its line. Scroll so the point is at the right
                // edge, but never past the content width. For example, with content width 800,
                // visible width 300 and x = 900, x becomes min(500, 600) = 500.
                if (lineBox.getRight() < point.x) {
                    view.visibleRect.x = Math.min(view.layout2.getContentSize().width - view.visibleRect.width,
                            sourcePoint.x - view.visibleRect.width);
                }

                if (view.visibleRect.x < 0) {
                    view.visibleRect.x = previous.x;
                }
                
                // Redraw the previous marker before repainting, the same call dragExit uses to
                // remove it.
                if (hoverIndex != -1) {
                    view.drawCaret(hoverIndex);
                }

                if (!previous.equals(view.visibleRect)) {
                    view.activeTool.restart();
                    view.paintSegment(previous, null, false, true, true);
                }
                int hoverChar = view.layout2.charIndexAt(view.toViewPoint(point), view.document);

                int minRow = view.selection.minRow();
                int maxRow = view.selection.maxRow();

                // don't mark on selection
                if (hoverChar > minRow && hoverChar < maxRow) {
                    hoverIndex = -1;
                    return;
                }

                // mark the new drop position
                if (hoverChar != -1) {
                    view.drawCaret(hoverChar);
                }
                
                hoverIndex = hoverChar;

                lastPoint = new Point(point);

            }

            public void dropActionChanged(DropTargetDragEvent dtde) {
            }

            public void dragExit(DropTargetEvent dte) {
                if (hoverIndex != -1) {
                    view.drawCaret(hoverIndex);
                }
                hoverIndex = -1;
                autoScrollTimer.stop();
            }

            public void drop(DropTargetDropEvent evt) {
                // The drop is neither accepted nor completed here. The selection collapses to the
                // cursor and the editing view repaints.
                if (!view.controller.isInputAllowed()) {
                    view.selection.reset(view.selection.getCursor());
                    view.controller.getEditing().paintRange(null, false, true, true);
                    return;
                }

                autoScrollTimer.stop();

                int targetIndex = view.layout2.charIndexAt(view.toViewPoint(evt.getLocation()), view.document);
                int dropAction = evt.getDropAction();
                evt.acceptDrop(dropAction);
                int sourceStart = view.selection.minRow();
                int sourceEnd = view.selection.maxRow();
                // Dropping strictly inside the dragged range is accepted and reported as complete,
                // but nothing changes.
                if (targetIndex > sourceStart && targetIndex < sourceEnd) {
                    evt.dropComplete(true);
                    return;
                }

                String actionName = view.controller.getActionName();
                Action action = view.controller.getAction((Object) actionName);
                if (action != null) {
                    // The transferable, the drop action, the source range and the target index are
                    // handed to the action under the "EOPDATA" key.
                    Hashtable hashtable = new Hashtable();
                    hashtable.put("transferable", evt.getTransferable());
                    hashtable.put("action", new Integer(dropAction));
                    hashtable.put("sourceStart", new Integer(sourceStart));
                    hashtable.put("sourceEnd", new Integer(sourceEnd));
                    hashtable.put("targetLocation", new Integer(targetIndex));
                    
                    action.putValue("EOPDATA", hashtable);
                    try {
                        // the action is run while flagged as a drop
                        view.controller.dropping = true;
                        view.controller.getActionHandler().performAction(view.controller.getActionName(), new ActionEvent(evt.getSource(), -1, actionName));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Reset outside the try, so a failing action cannot leave the drop flag set.
                    // Even then the drop is still reported as complete.
                    view.controller.dropping = false;
                }

                hoverIndex = -1;
                dragInProgress = false;

                evt.dropComplete(true);

            }
        }


        class DragStarter implements DragGestureListener {

            /**
             * Starts a drag of the current selection, unless a component is selected, input is
             * blocked, the view is read-only, or a block caret has no range.
             */
            public void dragGestureRecognized(DragGestureEvent trigger) {
                if (view.selection.isComponentSelected()) {
                    return;
                }

                if (!view.controller.isInputAllowed() || view.readOnly) {
                    return;
                }

                if (!view.controller.getEditState().getSelectionState().isRangeSelected() &&
                        view.controller.getEditState().getSelectionState().isBlock()) {
                    return;
                }

                /*
                 * If there is another drag operation in progress and it is not allowed
                 * to continue, don't start a new one
                 */
                if (view.activeDrag != null && !view.autoScroll) {
                    return;
                }
                int minRow = view.selection.minRow();
                int maxRow = view.selection.maxRow();

                Point origin = view.toViewPoint(trigger.getDragOrigin());

                int index;
                try {
                    index = view.layout2.charIndexAt(origin, view.document);
                } catch (Exception outside) {
                    return;
                }

                // If drag is not on track, check user input selection
                if (view.activeDrag == null) {
                    if (index < minRow || index > maxRow) {
                        return;
                    }
                    /*
                     * Reject drag if dragging is not in progress
                     */
                    if (!view.selection.dragging) {
                        return;
                    }
                }

                Point dropPoint = EditActions.findSelectionPoint(new Point(view.selection.minRow(), view.selection.maxRow()), false, view.document);
                if (dropPoint == null) {
                    // An active drag falls back to the single character at the selection start.
                    // Otherwise the whole selection is used.
                    if (view.activeDrag != null) {
                        dropPoint = new Point(view.selection.minRow(), view.selection.minRow() + 1);
                    } else {
                        dropPoint = new Point(view.selection.minRow(), view.selection.maxRow());
                    }
                }

                // dropPoint holds (start, end), but createSelection takes a start and a length.
                // For example, (5, 12) gives start 5 and length 7.
                JwDocumentSelection dragSelection = view.document.createSelection(dropPoint.x, dropPoint.y - dropPoint.x);

                dragInProgress = true;

                try {

                    // select the cursor matching the drag action
                    Cursor cursor = DragSource.DefaultMoveNoDrop;

                    int dragAction = trigger.getDragAction();
                    if (dragAction == DnDConstants.ACTION_COPY) {
                        cursor = DragSource.DefaultCopyDrop;
                    } else if (dragAction == DnDConstants.ACTION_MOVE) {
                        cursor = DragSource.DefaultMoveDrop;
                    }

                    trigger.startDrag(cursor, dragSelection, dragSourceHandler);
                } catch (InvalidDnDOperationException idoe) {
                    idoe.printStackTrace();
                }
            }

        }

        class DragSourceHandler implements DragSourceListener {

            public void dragDropEnd(DragSourceDropEvent evt) {
            }

            public void dragEnter(DragSourceDragEvent evt) {
            }

            public void dragOver(DragSourceDragEvent evt) {
            }

            public void dragExit(DragSourceEvent evt) {
            }

            /**
             * Updates the cursor when the user changes the action, for example by pressing a
             * modifier key. Any other action keeps the current cursor.
             */
            public void dropActionChanged(DragSourceDragEvent evt) {
                DragSourceContext context = evt.getDragSourceContext();
                int userAction = evt.getUserAction();

                if (userAction == DnDConstants.ACTION_COPY) {
                    context.setCursor(DragSource.DefaultCopyDrop);
                } else if (userAction == DnDConstants.ACTION_MOVE) {
                    context.setCursor(DragSource.DefaultMoveDrop);
                } else if (userAction == DnDConstants.ACTION_LINK) {
                    context.setCursor(DragSource.DefaultLinkDrop);
                }
            }
        }



    }
}
