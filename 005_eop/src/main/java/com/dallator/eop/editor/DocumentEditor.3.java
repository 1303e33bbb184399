/*
 * A Swing component that shows a DocumentModel through a Renderer and turns mouse input into caret
 * and selection changes. EditorAccessibleContext maps click points to document indices with the
 * layout, moves them past tokens that cannot be edited while tags are hidden, then moves the caret
 * and forwards the event. TableSelection keeps a rectangular cell selection of a TableLayout as
 * column/row points and paints only the cells that changed. DragDropAction is a background thread
 * that waits for the editor to be idle, then paints centred, word-wrapped notice text into an
 * overlay image and asks for a repaint. The nested classes read and write the editor's fields
 * (layout, document, selection2, caret, canvas, visibleRect) directly, so those fields are shared
 * state across all of them.
 */
package com.dallator.eop.editor;
import com.dallator.eop.editor.document.DocumentModel;
import com.dallator.eop.editor.document.ContentBuilder;
import com.dallator.eop.editor.document.ImageContent;
import com.dallator.eop.editor.document.NodeKind;
import com.dallator.eop.editor.document.TableLayout;
import com.dallator.eop.editor.document.Token;
import com.dallator.eop.editor.h.Renderer;
import com.dallator.eop.editor.h.SizeEvent;
import com.dallator.eop.editor.util.SelectionUtil;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.Popup;

/**
 * The nested classes use these protected and package fields directly instead of going through
 * accessors; the mouse handlers dereference layout, document, selection2 and canvas without null
 * checks, so these must be set before input arrives.
 */
public class DocumentEditor extends JComponent implements Accessible,
        EditorView, MouseWheelListener {

    public final boolean editable = false;

    /**
     * In the notice painter, a word equal to this marker ends the current line and is never drawn
     * itself.
     */
    private String evaluationMarker = "*";

    /**
     * The marker stands as a separate word here, so splitting on whitespace yields it as its own
     * token and the text breaks into two parts around it.
     */
    private String evaluationMessage = "Evaluation Version "
            + evaluationMarker + " NOT FOR PRODUCTIVE USE!";

    private final int maxLength = 2500;

    private final String fontName = "SansSerif";

    /**
     * Starting size for the shrinking loop in paintWatermark; each pass lowers it by one, and the
     * smallest font actually tried is 6.
     */
    private final int defaultFontSize = 32;

    /**
     * Colour used to draw the notice text over the background in the overlay image.
     */
    private final java.awt.Color highlightColor = new java.awt.Color(255, 200,
            200);

    int dropIndex = -1;

    boolean animationEnabled = false;

    protected final int cursorStyle = Font.BOLD;

    protected boolean active = false;

    protected int clickCount = 0;

    private Vector cachedRegions;

    private Vector pendingEvents2;

    /**
     * The notice thread reads isBusy and isSuspended here; when it is null, the idle counter is
     * never reset by those checks.
     */
    protected EditorContext context = null;

    /**
     * Supplies the Graphics used for painting on mouse press, the dragActive flag, createImage for
     * the overlay buffers and createToolTip for the SelectionController constructor.
     */
    protected DragDropInput canvas = null;

    protected final int defaultLayer = 1;

    /**
     * Converts in both directions between points and document indices (indexAt, boundsAt,
     * caretBoundsAt, regionAt) and paints table selections.
     */
    protected Renderer layout = null;

    protected DocumentModel document = null;

    protected SelectionController selection2 = null;

    /**
     * mousePressed only moves the caret and selection when this is non-null.
     */
    protected Caret caret = null;

    /**
     * The notice thread waits until this exists and copies its width and height for the two lazily
     * created buffers.
     */
    protected Image offscreenImage = null;

    private Image buffer = null;

    /**
     * Filled by paintWatermark with the background and notice text; it is created once, so it
     * keeps the size offscreenImage had at that moment.
     */
    private Image overlayBuffer = null;

    DragDropAction animator;

    private boolean demoMode = false;

    /**
     * mousePressed compares a copy of this with its value after getSelectionRange to tell whether
     * a repaint is needed; paintWatermark translates by its origin so the background image matches
     * the scrolled view.
     */
    protected Rectangle visibleRect = new Rectangle(0, 0, 0, 0);

    /**
     * Wraps a scrollRectToVisible call in a Runnable so it can be run later.
     */
    class ScrollToRectTask implements Runnable {

        Rectangle rect;

        ScrollToRectTask( Rectangle rect ) {
            this.rect = rect;
        }

        public void run() {
            scrollRectToVisible(rect);
        }
    }

    /**
     * On each position change, gets the bounds of the new index from the layout and scrolls those
     * bounds into view.
     */
    class CaretMoveListener implements InputListener {

        public void positionChanged( PositionChangeEvent evt ) {
            int index = evt.getPosition();
            Rectangle bounds = layout.boundsAt(index, document);
            scrollToVisible(bounds);
        }
    }

    /**
     * Mouse handler that turns clicks into caret moves and selections, working only through the
     * fields of the editor passed to it.
     */
    static class EditorAccessibleContext extends
            java.awt.event.MouseAdapter
    {

        private final DocumentEditor editor;

        EditorAccessibleContext( DocumentEditor editor ) {
            this.editor = editor;
        }

        /**
         * Does nothing before isReady reports true; a double click selects the word around the
         * selection start, and every click handled after the ready check is forwarded through
         * fireMouseClicked.
         */
        public void mouseClicked( MouseEvent evt ) {
            if (!editor.isReady()) {
                return;
            }
            if (evt.getClickCount() == 2) {
                int activeCell = editor.selection2.getStartIndex();
                // With tags hidden, a word cannot start on an unsupported tag, a custom tag that
                // is not editable, or a locked image, so the index is moved with skipNonEditable
                // first. Every CUSTOM_TAG token must be a ContentBuilder, or the cast throws.
                if (!editor.layout.isTagsVisible()) {
                    Token token = editor.document.tokenAt(activeCell);
                    NodeKind kind = token.getNodeKind();
                    if ((kind == NodeKind.UNSUPPORTED_TAG) ||
                            ((kind == NodeKind.CUSTOM_TAG) &&
                                    (!((ContentBuilder) token).isEditable()))
                            || ((token instanceof ImageContent) && ((ImageContent) token)
                            .isLocked()))
                    {
                        activeCell = editor.selection2.skipNonEditable(
                                activeCell, true);
                    }
                }
                // wordBounds yields start and end indices. The active index goes to the end first,
                // then the range is set; for a word spanning 10..15 this is selectIndex(15) and
                // then setSelection(10, 15, true).
                int[] wordsCell = SelectionUtil.wordBounds(editor.document, activeCell);
                editor.selection2.selectIndex(wordsCell[1]);
                editor.selection2.setSelection(wordsCell[0], wordsCell[1],
                        true);

                editor.repaintRegionFull(null, false, true, true);
            }
            editor.fireMouseClicked(evt);
        }

        /**
         * A shift-press only extends the selection through mouseDragged and returns at once, so
         * neither the caret nor the fireMousePressed listeners are touched.
         */
        public void mousePressed( MouseEvent evt ) {
            if (evt.isShiftDown()) {
                editor.selection2.mouseDragged(evt);
                return;
            }

            if (editor.caret != null) {
                // This Graphics is disposed on both exit paths below, the empty-click return and
                // after the repaint check.
                Graphics g = editor.canvas.getGraphics();

                // The caret is hidden before its position changes so the old caret is not left
                // painted.
                editor.caret.hide();
                Point clickPoint = editor.toScreenPoint(evt.getPoint());
                int clickIndex = editor.layout
                        .indexAt(clickPoint, editor.document);

                // A changed selection is selected again over its current min..max range and the
                // canvas is painted before the click takes effect.
                if (editor.selection2.hasChanged()) {
                    editor.selection2.selectRange(
                            editor.selection2.getMinIndex(),
                            editor.selection2.getMaxIndex());

                    editor.canvas.paint(g);
                }
                // An index of -1 means the click hit no document position: the anchor collapses
                // onto the active index, clickedEmpty is set, and the caret stays where it is.
                if (clickIndex == -1) {
                    g.dispose();
                    editor.selection2.anchorCell = editor.selection2.activeCell;
                    editor.selection2.clickedEmpty = true;
                    editor.fireMousePressed(evt);
                    return;
                } else {
                    editor.selection2.clickedEmpty = false;
                }

                if (!editor.layout.isTagsVisible()) {
                    // Index 0 has no token before it to check; otherwise the token to the left of
                    // the click decides whether the caret must skip.
                    if (clickIndex != 0) {
                        Token token = editor.document
                                .tokenAt(clickIndex - 1);
                        NodeKind kind = token.getNodeKind();
                        if ((kind == NodeKind.UNSUPPORTED_TAG)
                                ||
                                ((kind == NodeKind.CUSTOM_TAG) &&
                                (!((ContentBuilder) token).isEditable()))
                                || ((token instanceof ImageContent) && ((ImageContent) token)
                                .isLocked()))
                        {
                            clickIndex = editor.selection2
                                    .skipNonEditable(clickIndex - 1, true);
                            // The click point is moved to the left edge and vertical middle of the
                            // new index's bounds so caretBoundsAt below lands on the skipped-to
                            // index; for bounds (40, 100, w, 20) the point becomes (40, 110).
                            clickPoint.setLocation(editor.layout.boundsAt(
                                    clickIndex, editor.document).x,
                                    editor.layout.boundsAt(clickIndex,
                                            editor.document).y
                                            + editor.layout.boundsAt(
                                            clickIndex, editor.document)
                                            .height / 2);
                        }
                    }
                }

                // Setting both ends to the same index collapses any selection to the clicked
                // point.
                editor.selection2.activeCell = editor.selection2.anchorCell = clickIndex;

                // Copied before getSelectionRange because that call can change visibleRect; a
                // difference afterwards, or a changed range, triggers a repaint of the old visible
                // area.
                Rectangle oldVis = new Rectangle(editor.visibleRect);
                boolean rangeChanged = editor.selection2
                        .getSelectionRange(editor.layout.regionAt(editor.selection2.anchorCell));
                if (!oldVis.equals(editor.visibleRect) || rangeChanged) {
                    editor.paintRegion(oldVis, null, false, true, true);
                }
                g.dispose();

                // toModelRect can return null, and then the caret and anchorX keep their old
                // values.
                Rectangle bounds = editor.layout.caretBoundsAt(clickPoint,
                        editor.document);

                Rectangle xbounds = editor.toModelRect(bounds);
                if (xbounds != null) {
                    editor.caret.moveTo(xbounds, false);
                    // Records the x position where the caret was placed by this click.
                    editor.selection2.anchorX = xbounds.x;
                }
            }
            // Reached after a normal press and when caret is null; the empty-click branch fires on
            // its own and the shift branch does not fire at all.
            editor.fireMousePressed(evt);
        }

        /**
         * The release first goes to mouseDragged so the selection reflects the final mouse
         * position; any exception from releaseIndexAt ends the handler without firing
         * fireMouseReleased.
         */
        public void mouseReleased( MouseEvent evt ) {
            editor.selection2.mouseDragged(evt);
            Point clickPoint = editor.toScreenPoint(evt.getPoint());
            int clickIndex = -1;
            try {
                clickIndex = editor.layout.releaseIndexAt(clickPoint,
                        editor.document, evt.isPopupTrigger());
            } catch (Exception e) {
                return;
            }

            if (clickIndex == -1) {
                return;
            }

            // Only unsupported tags are skipped here, unlike the press handler. The search from
            // the token before the index runs with false first; if that ends at 0, it is repeated
            // from 0 with true.
            if (!editor.layout.isTagsVisible() && (clickIndex != 0)
                    && (editor.document.kindAt(clickIndex - 1) == NodeKind.UNSUPPORTED_TAG)) {
                clickIndex = editor.selection2.skipNonEditable(
                        clickIndex - 1, false);

                if (clickIndex == 0) {
                    clickIndex = editor.selection2
                            .skipNonEditable(clickIndex, true);
                }
                clickPoint.setLocation(editor.layout.boundsAt(clickIndex,
                        editor.document).x, editor.layout.boundsAt(clickIndex,
                        editor.document).y
                        + editor.layout.boundsAt(clickIndex, editor.document).height
                        / 2);

            }

            Rectangle bounds = editor.layout.caretBoundsAt(clickPoint,
                    editor.document);

            Rectangle xbounds = editor.toModelRect(bounds);
            if (xbounds != null) {
                editor.caret.moveTo(xbounds, false);
            }

            editor.fireMouseReleased(evt);
        }

    }

    /**
     * Tracks a rectangular cell selection as Points with x as column and y as row. The anchor
     * point is fixed by the first selection call after reset, the table is looked up lazily from
     * the document, and selectedPoints holds the cells currently selected.
     */
    private class TableSelection implements InputListener {

        /**
         * Null until the first selection call; selectionSize reports 0 and both map getters return
         * null while it is null.
         */
        ArrayList selectedPoints = null;

        Point anchorPoint = null;

        Point endPoint = null;

        TableLayout table;

        int anchorRow = -1;

        /**
         * Holds the SelectionController caretMode in effect when the anchor was set or the
         * selection was last stretched.
         */
        int anchorDirection = -1;

        /**
         * One-shot flag: when set, the next positionChanged call clears it and does not reset the
         * selection.
         */
        boolean ignoreNextMove = false;

        /**
         * Caches built by getColumnMap and getRowMap; they are cleared after each paint because
         * the selected cells may have changed.
         */
        private Map rowMap = null;

        private Map columnMap = null;

        public TableSelection() {
            removeScrollListener(this);
        }

        /**
         * Turns two document indices into column/row points. anchorPoint, selectedPoints and
         * anchorDirection are created only when anchorPoint is null, so later calls keep the first
         * anchor.
         */
        private Point[] selectionPoints( int startIndex, int endIndex ) {
            if (table == null) {
                table = document.tableAt(startIndex);
            }

            // This local shadows the anchorRow field, which is not updated here.
            int anchorRow = table.rowIndexOf(startIndex);
            int anchorColumn = table.columnIndexOf(startIndex);
            Point anchor = new Point(anchorColumn, anchorRow);

            if (anchorPoint == null) {
                anchorPoint = new Point(anchor.x, anchor.y);
                selectedPoints = new ArrayList();
                anchorDirection = selection2.caretMode;
            }

            int activeRow = table.rowIndexOf(endIndex);
            int activeColumn = table.columnIndexOf(endIndex);

            // An end index outside the table (row and column both -1) with no earlier end point
            // falls back to the table's last index, getEndIndex() - 1; with an earlier end point,
            // that point is reused.
            if ((endPoint == null) && (activeRow == -1)
                    && (activeColumn == -1)) {
                activeRow = table.getEndIndex() - 1;
                activeRow = table.rowIndexOf(activeRow);
                activeColumn = table.getEndIndex() - 1;
                activeColumn = table.columnIndexOf(activeColumn);
            }

            Point activePoint = ((activeRow != -1) && (activeColumn != -1)) ? new Point(
                    activeColumn, activeRow) : new Point(endPoint.x,
                    endPoint.y);
            return new Point[]{anchor, activePoint};
        }

        /**
         * Walks the rectangle from getSelectionBounds, inclusive on both ends, and returns the
         * cells whose state changed: newly covered cells plus previously selected cells that are
         * no longer covered. For an old selection {(0,0),(1,0)} and a new rectangle over (0,0)
         * only, it returns [(1,0)] and selectedPoints becomes [(0,0)].
         */
        private ArrayList collectSelectedPoints( Point anchor, Point active ) {
            // Uses the anchorPoint field rather than the anchor argument, so the rectangle always
            // grows from the first recorded anchor.
            Rectangle bounds = getSelectionBounds(anchorPoint, active);
            Point point = null;
            ArrayList newSelection = new ArrayList();
            ArrayList extraSelected = new ArrayList();

            int startColumn = bounds.x;
            int endColumn = bounds.width + bounds.x;
            int startRow = bounds.y;
            int endRow = bounds.height + bounds.y;

            TableLayout.Row row = null;
            for (int i = startRow; i <= endRow; i++) {
                row = table.getRow(i);
                for (int j = startColumn; j <= endColumn; j++) {
                    // cells in state 1 are covered by a spanning cell
                    if ((j < row.size())
                            && (row.elementAt(j).getState() != 1)) {
                        point = new Point(j, i);
                        if (selectedPoints.contains(point)) {
                            selectedPoints.remove(point);
                        } else {
                            extraSelected.add(point);
                        }
                        newSelection.add(point);
                    }
                }
            }

            // What is left in selectedPoints at this point are the cells that dropped out of the
            // rectangle.
            extraSelected.addAll(selectedPoints);

            selectedPoints.clear();
            selectedPoints.addAll(newSelection);

            return extraSelected;
        }

        /**
         * Stretches the end point to the table edge according to caretMode: mode 2 moves it to the
         * last column, mode 0 to the last row, and other modes leave it unchanged. With 4 columns
         * in mode 2, (1,2) becomes (3,2). The passed Point is changed in place, and the callers
         * store that same Point as endPoint.
         */
        private ArrayList extendToRowEnd( Point anchorPoint, Point endPoint ) {
            int totalRows = table.getRowCount();
            int totalColumns = table.getColumnCount();

            if (selection2.caretMode == 2) {
                endPoint.x = totalColumns - 1;
            } else if (selection2.caretMode == 0) {
                endPoint.y = totalRows - 1;
            }

            anchorDirection = selection2.caretMode;

            return collectSelectedPoints(anchorPoint, endPoint);
        }

        /**
         * Repaints the whole current selection without changing it.
         */
        public synchronized void paintSelection( Graphics g,
                                                 int oldIndex, int newIndex ) {
            layout.paintTableSelection(g, table, selectedPoints);
        }

        /**
         * Paints only the changed cells returned by collectSelectedPoints, then remembers the new
         * end point.
         */
        public synchronized void selectAndPaint( Graphics g,
                                                 int oldIndex, int newIndex ) {
            Point[] points = selectionPoints(oldIndex, newIndex);
            ArrayList newCells = collectSelectedPoints(points[0],
                    points[1]);

            if (table == null) {
                throw new RuntimeException("Exception in table selection");
            }
            layout.paintTableSelection(g, table, newCells);

            endPoint = points[1];
            clearMaps();
        }

        /**
         * Like selectAndPaint, but first stretches the end point to the row or column end given by
         * caretMode.
         */
        public synchronized void paintNewSelection( Graphics g, int startIndex,
                                                    int endIndex ) {
            Point[] points = selectionPoints(startIndex, endIndex);
            ArrayList massSelectedPoints = extendToRowEnd(points[0],
                    points[1]);

            if (table == null) {
                throw new RuntimeException("exception in table selection");
            }
            if (massSelectedPoints != null) {
                layout.paintTableSelection(g, table, massSelectedPoints);
                endPoint = points[1];
            }
            clearMaps();
        }

        /**
         * Returns to the state before any selection, so the next selection call records a new
         * anchor and looks the table up again.
         */
        public void reset() {
            anchorPoint = null;
            endPoint = null;
            selectedPoints = null;
            table = null;
            anchorRow = -1;
            anchorDirection = -1;
            clearMaps();
        }

        void printSelection( ArrayList selection ) {
            for (int i = 0; i < selection.size(); i++) {
                System.out.println("isi dari array ke : " + i + " = "
                        + selection.get(i));
            }
        }

        /**
         * A move reported while a table selection exists drops it, unless ignoreNextMove asked for
         * one event to be let through.
         */
        public void positionChanged( PositionChangeEvent evt ) {
            if (ignoreNextMove) {
                ignoreNextMove = false;
                return;
            }

            if ((table != null) && evt.isMoved()) {
                reset();
            }
        }

        public int selectionSize() {
            if (selectedPoints == null) {
                return 0;
            }
            return selectedPoints.size();
        }

        /**
         * Returns a rectangle whose width and height are the distance from the first to the last
         * column or row, not counts; the far edges are extended by the colSpan and rowSpan of the
         * cells at both corners. With anchor (1,0) spanning 2 columns and active (0,2) with no
         * spans, this gives x 0, y 0, width 2, height 2, covering columns 0..2 and rows 0..2.
         */
        Rectangle getSelectionBounds( Point point1, Point point2 ) {
            TableLayout.Cell cell1 = getCellAt(point1);
            TableLayout.Cell cell2 = getCellAt(point2);
            int active = 0, anchor = 0, activeMove = 0, anchorMove = 0;
            active = (cell2 != null) ? cell2.colSpan() - 1 : 0;
            anchor = (cell1 != null) ? cell1.colSpan() - 1 : 0;
            activeMove = (cell2 != null) ? cell2.rowSpan() - 1 : 0;
            anchorMove = (cell1 != null) ? cell1.rowSpan() - 1 : 0;
            int anchorBoundX = point1.x + anchor;
            int activeBoundX = point2.x + active;
            int anchorBoundY = point1.y + anchorMove;
            int activeBoundY = point2.y + activeMove;
            int left = (point1.x <= point2.x) ? point1.x : point2.x;
            int top = (point1.y <= point2.y) ? point1.y : point2.y;
            int width = Math.max(anchorBoundX, activeBoundX) - left;
            int height = Math.max(anchorBoundY, activeBoundY) - top;

            return new Rectangle(left, top, width, height);
        }

        /**
         * Returns null when the column lies past the end of that row; the row index must be valid
         * for getRow.
         */
        TableLayout.Cell getCellAt( Point p ) {
            TableLayout.Cell cell = null;
            int column = p.x;
            int row = p.y;
            TableLayout.Row r = table.getRow(row);
            cell = (r.size() > column) ? r.elementAt(column) : null;
            return cell;
        }

        /**
         * Builds a map with the table under "tablereference" and the fully selected row indices
         * under "row", caching it in columnMap. The first build returns an unmodifiable view,
         * while a cached hit returns a new HashMap copy. It returns null when collectIndices finds
         * no complete row.
         */
        Map getRowMap() {
            if (selectedPoints == null) {
                return null;
            }

            ArrayList rows = null;
            if ((columnMap == null) || (selectedPoints == null)) {
                rows = collectIndices(true);
                if (rows != null) {
                    if (columnMap == null) {
                        columnMap = new HashMap();
                    }
                    columnMap.put("tablereference", table);
                    columnMap.put("row", Collections
                            .unmodifiableList(rows));
                    return Collections.unmodifiableMap(columnMap);
                } else {
                    return null;
                }
            } else {
                return new HashMap(columnMap);
            }
        }

        /**
         * Same as getRowMap for columns under the key "col", cached in rowMap; both the first
         * build and a cached hit return an unmodifiable view.
         */
        Map getColumnMap() {
            if (selectedPoints == null) {
                return null;
            }

            ArrayList columns = null;
            if ((rowMap == null) || (selectedPoints == null)) {
                columns = collectIndices(false);
                if (columns != null) {
                    if (rowMap == null) {
                        rowMap = new HashMap();
                    }
                    rowMap.put("tablereference", table);
                    rowMap.put("col", Collections
                            .unmodifiableList(columns));
                    return Collections.unmodifiableMap(rowMap);
                } else {
                    return null;
                }
            } else {
                return Collections.unmodifiableMap(rowMap);
            }
        }

        private void clearMaps() {
            rowMap = null;
            columnMap = null;
        }

        // Returns the rows (or columns) that are selected from the first to the last cell
        private ArrayList collectIndices( boolean seekRows ) {
            // A row or column whose first cell is not selected is skipped. One whose first cell is
            // selected must also have its last cell selected, or the whole result is null. When
            // that last cell is covered by a span (state 1), the spanning cell's location is
            // checked instead. With 3 columns, row 1 counts when both (0,1) and (2,1) are
            // selected.
            int rows = table.getRowCount();
            int columns = table.getColumnCount();
            Point point = new Point();
            ArrayList indices = new ArrayList();
            TableLayout.Cell cell = null;
            int counter = (seekRows == true) ? rows : columns;
            for (int i = 0; i < counter; i++) {
                if (seekRows == true) {
                    point.x = 0;
                    point.y = i;
                } else {
                    point.x = i;
                    point.y = 0;
                }
                if (!selectedPoints.contains(point)) {
                    continue;
                }
                if (seekRows == true) {
                    point.x = columns - 1;
                    point.y = i;
                } else {
                    point.x = i;
                    point.y = rows - 1;
                }
                cell = (seekRows == true) ? table.getRow(i).elementAt(
                        columns - 1) : table.getRow(rows - 1).elementAt(i);
                if (cell.getState() == 1) {
                    point.x = cell.location().x;
                    point.y = cell.location().y;
                }
                if (selectedPoints.contains(point) == true) {
                    indices.add(new Integer(i));
                } else {
                    return null;
                }
            }

            return (indices.size() > 0) ? indices : null;
        }
    }

    /**
     * Thread that paints the notice overlay. It waits for the editor to stay idle across two
     * 2.5-second checks, paints, then holds in 200 ms steps until the tick count drops or the
     * thread stops.
     */
    private static class DragDropAction extends Thread {

        int tickCount;

        Color color;

        private boolean stopped;

        private final DocumentEditor editor;

        DragDropAction( DocumentEditor editor ) {
            super("evalThread");
            this.editor = editor;
            tickCount = 0;
            stopped = false;
        }

        void resetTicks() {
            tickCount = 0;
        }

        /**
         * Fills the overlay with the document background colour (white when none is set). It draws
         * the background image shifted by visibleRect so it lines up with the scrolled view, then
         * draws the notice text wrapped and centred.
         */
        private void paintWatermark() {
            if ((editor.document == null) || (editor.overlayBuffer == null)) {
                return;
            }

            Color bg = editor.document.getBackgroundColor();
            if (bg == null) {
                bg = Color.white;
            }

            Graphics g = editor.overlayBuffer.getGraphics();

            g.setColor(bg);

            int width = editor.overlayBuffer.getWidth(null);
            int height = editor.overlayBuffer.getHeight(null);

            g.fillRect(0, 0, width, height);

            Image watermark = editor.document.getBackgroundImage();

            if (watermark != null) {
                g.translate(-editor.visibleRect.x,
                        -editor.visibleRect.y);
                String references = editor.document.getBackgroundRepeat();
                String subst = editor.document.getBackgroundPosition();
                editor.layout.paintBackgroundImage(g, watermark, editor.visibleRect,
                        editor.visibleRect, null, references, subst);
                g.translate(editor.visibleRect.x, editor.visibleRect.y);
            }

            g.setColor(editor.highlightColor);

            int fontSize = editor.defaultFontSize;
            Font font;

            FontMetrics fontMetrics;
            // Split on whitespace, so the marker becomes its own word.
            String[] eval = splitWords(editor.evaluationMessage);
            int index = -1;
            // shrink the font until the widest word fits
            do {
                font = new Font(editor.fontName, Font.BOLD, fontSize);
                fontMetrics = Toolkit.getDefaultToolkit()
                        .getFontMetrics(font);

                if (index == -1) {
                    // The widest word is chosen once at the starting size, and that same word is
                    // measured at each smaller size.
                    index = indexOfWidest(eval, fontMetrics);
                }
                fontSize--;
            } while ((fontMetrics.stringWidth(eval[index]) > width)
                    && (fontSize >= 6));

            g.setFont(font);

            int tw = 0;
            int widthTemp = 0;
            int y = 0;
            // Line spacing is the full font height, leading included.
            int spaceLength = fontMetrics.getHeight();

            // first pass: count the wrapped lines to centre the text vertically
            for (int i = 0; i < eval.length; i++) {
                if (eval[i].equals(editor.evaluationMarker)) {
                    i++;
                }

                tw = fontMetrics.stringWidth(eval[i]);

                for (; tw < width; tw += widthTemp) {
                    if (i >= eval.length - 1) {
                        break;
                    }
                    i++;
                    if (eval[i].equals(editor.evaluationMarker)) {
                        break;
                    }
                    widthTemp = fontMetrics.stringWidth(" " + eval[i]);
                    if (widthTemp + tw > width) {
                        i--;
                        break;
                    }
                }
                y += spaceLength;
            }

            // Centres the block vertically and clamps at the top, then adds the ascent because
            // drawString takes a baseline. For a height of 300 and two lines of 40, the first
            // baseline is 110 plus the ascent.
            y = (height - y) / 2;
            if (y < 0) {
                y = 0;
            }
            y += fontMetrics.getAscent();

            // second pass: draw each wrapped line centred horizontally
            for (int i = 0; i < eval.length; i++) {
                if (eval[i].equals(editor.evaluationMarker)) {
                    i++;
                }

                StringBuffer buffer = new StringBuffer();

                tw = fontMetrics.stringWidth(eval[i]);
                buffer.append(eval[i]);

                for (; tw < width; tw += widthTemp) {
                    if (i >= eval.length - 1) {
                        break;
                    }
                    i++;
                    if (eval[i].equals(editor.evaluationMarker)) {
                        break;
                    }
                    widthTemp = fontMetrics.stringWidth(" " + eval[i]);
                    if (widthTemp + tw > width) {
                        i--;
                        break;
                    }
                    buffer.append(" " + eval[i]);
                }

                tw = fontMetrics.stringWidth(buffer.toString());
                g.drawString(buffer.toString(), (width - tw) / 2, y);

                y += spaceLength;

            }
            g.dispose();
        }

        /**
         * StringTokenizer with its default delimiters, so runs of spaces, tabs and line breaks all
         * separate words and no empty words appear.
         */
        private String[] splitWords( String line ) {
            Vector vwords = new Vector();
            StringTokenizer st = new StringTokenizer(line);
            while (st.hasMoreTokens()) {
                vwords.addElement(st.nextToken());
            }
            String[] w = new String[vwords.size()];
            vwords.copyInto(w);
            return w;
        }

        /**
         * On ties the first widest word wins; an empty array gives index 0.
         */
        private int indexOfWidest( String[] eval, FontMetrics fm ) {
            int widthTemp = 0;
            int widest = 0;
            int index = 0;
            for (int i = 0; i < eval.length; i++) {
                widthTemp = fm.stringWidth(eval[i]);
                if (widest < widthTemp) {
                    widest = widthTemp;
                    index = i;
                }
            }
            return index;
        }

        // Shows the evaluation notice once the editor has been idle for two ticks
        public void run() {
            try {
                while (!stopped) {

                    if (isInterrupted()) {
                        stopped = true;
                        return;
                    }

                    // Each idle 2.5-second check adds a tick; busy, suspended, column mode, an
                    // active drag or an overlay resets the count to 0, so two idle checks in a row
                    // (at least 5 seconds) are needed. An interrupt during sleep sets the
                    // interrupted flag again, and the outer loop sees it on its next pass.
                    while (tickCount < 2) {
                        try {
                            sleep(2500);
                        } catch (InterruptedException ex) {
                            interrupt();
                        }

                        if ((editor.context != null)
                                && (editor.context.isBusy()
                                || editor.context.isSuspended()
                                || editor.selection2.columnMode
                                || editor.canvas.dragActive || editor
                                .hasOverlay())) {
                            resetTicks();
                        } else {
                            tickCount++;
                        }

                        if (stopped) {
                            return;
                        }
                    }

                    // If the editor is not ready or visible, or any of these objects is missing,
                    // the tick count is reset and the wait starts over.
                    if ((editor.context != null) && (editor.document != null)
                            && (editor.canvas != null)
                            && (editor.offscreenImage != null)
                            && editor.isReady()
                            && (editor.canvas.isVisible())) {
                        if (editor.context.isSuspended()) {
                            tickCount = 0;
                            continue;
                        }

                        // Both buffers are created only once, with offscreenImage's size at that
                        // moment.
                        if (editor.buffer == null) {
                            editor.buffer = editor.canvas.createImage(
                                    editor.offscreenImage.getWidth(null),
                                    editor.offscreenImage.getHeight(null));
                        }

                        if (editor.overlayBuffer == null) {
                            editor.overlayBuffer = editor.canvas.createImage(
                                    editor.offscreenImage.getWidth(null),
                                    editor.offscreenImage.getHeight(null));
                        }

                        paintWatermark();

                        // The idle state is checked again after painting, so no repaint is
                        // requested if the editor became busy meanwhile.
                        if (!editor.context.isBusy() && !stopped
                                && !editor.selection2.columnMode
                                && !editor.canvas.dragActive && !editor.hasOverlay()) {
                            editor.repaintRegionFull(null, false, true, false);
                            editor.repaint();
                        }
                    } else {
                        tickCount = 0;
                        continue;
                    }

                    // Holds here until another thread lowers tickCount (for example through
                    // resetTicks) or the thread is stopped; an interrupt during this sleep stops
                    // the thread.
                    while (tickCount >= 2 && !stopped) {
                        try {
                            sleep(200);
                        } catch (InterruptedException ex) {
                            stopped = true;
                            interrupt();
                        }
                    }
                }
            } catch (Exception e) {
                return;
            }
        }

        /**
         * Only sets a flag that the loop checks, so stopping can take up to one sleep period (2.5
         * s or 200 ms).
         */
        void stopThread() {
            stopped = true;
        }

    }

    /**
     * Keeps the most recently reported size; size stays null until the first event.
     */
    protected class SizeListener implements
            com.dallator.eop.editor.h.SizeListener {

        public Dimension size = null;

        public SizeListener() {
        }

        public void onSizeChanged( SizeEvent evt ) {
            size = evt.getSize();
        }
    }

    /**
     * Holds the anchor and active document indices, the flags read by the mouse handlers and the
     * notice thread, and the TableSelection in use.
     */
    protected static class SelectionController implements CaretState,
            MouseListener, MouseMotionListener, KeyListener, EventHandler {

        private final DocumentEditor editor;

        /**
         * Toggles editor.clickCount between 0 and 1 and reports the new state: state 1 when it
         * becomes 0, state 2 when it becomes 1.
         */
        static class InsertModeToggleAction extends AbstractAction {

            private final SelectionController selection;

            InsertModeToggleAction( SelectionController selection, String name ) {
                super(name);
                this.selection = selection;
            }

            public void actionPerformed( ActionEvent evt ) {
                selection.editor.clickCount = (selection.editor.clickCount == 0) ? 1 : 0;
                if (selection.editor.clickCount == 0) {
                    selection.editor.fireStateChanged(1);
                } else {
                    selection.editor.fireStateChanged(2);
                }
            }
        }

        private boolean initialized = false;

        /**
         * mousePressed sets this and activeCell to the same index to collapse the selection; the
         * empty-click path copies activeCell into it.
         */
        protected int anchorCell = 0;

        protected int activeCell = 0;

        protected Vector listeners;

        protected int anchorX;

        boolean dragging = false;

        boolean dragging2 = false;

        boolean clickedEmpty = false;

        boolean caretVisible = false;

        JToolTip tooltip = null;

        Popup popup = null;

        TableSelection caretRun = null;

        /**
         * While set, the notice thread treats the editor as busy and does not advance or repaint.
         */
        boolean columnMode = false;

        /**
         * extendToRowEnd reads values 0 and 2 from this; -1 is the starting value.
         */
        int caretMode = -1;

        boolean focusable = false;


        public SelectionController(DocumentEditor editor) {
            this(editor, 0);
        }

        /**
         * editor.canvas must already be set, because createToolTip is called on it here. Both cell
         * indices start at the given position, and focusable becomes true only when os.name starts
         * with "mac" in any letter case.
         */
        public SelectionController(DocumentEditor editor,
                                   int editable_component_start) {
            this.editor = editor;
            initialized = false;
            dragging = false;
            dragging2 = false;
            clickedEmpty = false;
            caretVisible = false;
            tooltip = null;
            popup = null;
            columnMode = false;
            caretMode = -1;
            focusable = false;
            activeCell = editable_component_start;
            anchorCell = editable_component_start;
            tooltip = editor.canvas.createToolTip();

            if (System.getProperty("os.name")
                    .toLowerCase().startsWith("mac")) {
                focusable = true;
            } else {
                focusable = false;
            }
        }

    }

}
