package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.nodes.Element2;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.formatting.FormatModel;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Grid of rows and cells over a table in the document text. The operations here merge, move and
 * remove cells and return an ItemGroup that describes the text ranges they touched.
 */
public class TableGrid implements Cloneable {

    static final String FULL_WIDTH = "100%";
    static final String DEFAULT_SPACING = "20";

    public static final int MODE_NONE = 0;

    public static final int ALIGN_LEFT = 1;

    /**
     * This has the same value as ALIGN_LEFT, so the two cannot be told apart.
     */
    public static final int ALIGN_BOTTOM = ALIGN_LEFT;

    public static final int ALIGN_NONE2 = 0;

    public static final int ALIGN_CENTER = 1;

    public static final int ALIGN_END = 2;

    public static final String VALIGN_TOP = "top";

    public static final int VALIGN_MIDDLE = 1;

    public static final int SPAN_DOUBLE = 2;

    /**
     * This has the same value as SPAN_DOUBLE.
     */
    public static final int SPAN_BOTH = SPAN_DOUBLE;

    public static final int SPAN_NONE2 = 0;

    class SortedElementList extends Vector {

        void insertSorted(final Span value) {
            // Null is ignored, so callers can pass lookups that found nothing.
            if (value == null) {
                return;
            }
            if (this.isEmpty()) {
                this.add(value);
            } else {
                // Zero-length spans go to the front without any position comparison.
                if (value.getLength() == 0) {
                    this.add(0, value);
                } else {
                    final int event = value.getStart();
                    final int end = value.getEnd();
                    int count = 0;
                    Span oldValue = null;
                    int trailEnd = 0;
                    boolean done = false;

                    final Enumeration enumer = this.elements();
                    while (enumer.hasMoreElements()) {
                        oldValue = (Span) enumer.nextElement();
                        final int offset = oldValue.getStart();
                        trailEnd = oldValue.getEnd();
                        // The new span goes before the first span that starts at or after its end.
                        // Overlap with the span before it is not checked.
                        if (end <= offset) {
                            this.add(count, value);
                            done = true;
                            break;
                        }
                        count++;
                    }
                    // Reached only when no span starts at or after the new span's end. The span is
                    // appended only if it begins at or after the last span's end; otherwise it is
                    // not added. For example, with [0,10) held, offering [5,8) adds nothing.
                    if (!done && trailEnd <= event) {
                        this.add(value);
                    }
                }
            }
        }
    }

    private Collection items;

    private Map attributes;

    DocumentContext model = null;

    BlockList renderer;

    ElementInfo headerRowGroup = null;

    /**
     * a list of rows of cells
     */
    private Vector rows = null;

    private boolean dirty = false;

    private String cachedText = null;

    private Map styles;

    private int[] columnWidths = null;

    private int rowCount = 0;

    private int columnCount = 0;

    private FormatModel.TextAlign currentRow = null;

    private boolean enabled = true;

    public ItemGroup collectColumn(final int column) throws ArrayIndexOutOfBoundsException {
        int length = 0;
        final Vector pieces = new Vector();
        final Vector others = new Vector(); // check for spanning cells

        for (int i = 0; i < this.getRowCount(); i++) {
            final Row row = this.getRow(i);
            // Rows shorter than the column are skipped.
            if (row.cells.size() > column) {
                final Cell cell = (Cell) row.cells.elementAt(column);
                // Copy cells are skipped so that each spanning cell's content is counted once.
                if (cell.getSpanType() != 1) { // not a copy of a spanning cell
                    for (int j = 0; j < cell.size(); j++) {
                        final Object item = cell.childAt(j);
                        if (item instanceof Span) {
                            // Each frame holds (start offset, length) in a Point, not a
                            // coordinate.
                            others.addElement(new Point(((Span) item).getStart(), ((Span) item).getLength()));
                        } else { // nested TableGrid
                            others.addElement(new Point(((TableGrid) item).getTopOffset(), ((TableGrid) item).getTableHeight()));
                        }
                    }
                }
            }
        }
        final Vector cells = new Vector();
        Point lastSpan = null;
        int correction = 1;
        for (int i = 0; i < this.getRowCount(); i++) {
            final Row row = this.getRow(i);
            if (row.cells.size() > column) {
                final Cell cell = (Cell) row.cells.elementAt(column);

                if (cell.getSpanType() == 0) { // origin of a cell
                    // The cell's element is removed from its owner before the characters are
                    // extracted.
                    row.getOwner().removeNode(cell.getParentElement(), true); // weed out unwanted blocks.
                    final int offset = cell.getEndPosition();
                    length += cell.getSpanLength(); // number of characters
                    cells.addElement(cell);
                    this.extractCharacters(cell.getStartPosition(), cell.getSpanLength(), pieces);
                    // here we have to handle the spans!
                    final int cSpan = cell.getColSpan();
                    final int rSpan = cell.getRowSpan();
                    if ((rSpan > 1) || (cSpan > 1)) {
                        final Point topLeft = new Point(column, i);
                        final int rSum = i + rSpan;

                        for (int c = i; c < rSum; c++) {
                            final Row currentRow = this.getRow(c);
                            final int size = currentRow.cells.size();
                            for (int j = column + cSpan - 1; (j >= column) && (j < size); j--) { // from right to left
                                final Cell subCell = currentRow.cellAt(j);
                                if ((subCell.getSpanType() == 1) && topLeft.equals(subCell.getPosition())) {
                                    currentRow.setStartColumn(j);
                                }
                            }
                        }
                        if (rSpan > 1) {
                            // Rows covered by this row span are skipped; their slots are copies of
                            // this cell.
                            i += rSpan - 1; // if the cell is spanning over several rows, adjust the cursor
                        }
                    }
                } else {
                    if (cell.getPosition() != null) {
                        final Point p = cell.getPosition();
                        Cell originCell = null;
                        try {
                            // If the origin cannot be looked up, originCell stays null and this
                            // copy is ignored.
                            originCell = this.getRow(p.y).cellAt(p.x);
                        } catch (final Exception e) {
                        }
                        // The origin's first span is added only once, when the column starts with
                        // a copy cell.
                        if ((i == 0) && (originCell != null)) { // add the stuff for the first time
                            pieces.addElement(originCell.getFirstSpan());
                        }

                        // Consecutive copies of the same origin reduce its column span only once.
                        if (!p.equals(lastSpan) && (originCell != null)) {
                            final int cSpan = originCell.getColSpan();
                            if (cSpan > 1) {
                                originCell.setColSpan(cSpan - 1);
                            }
                        }
                        lastSpan = p;
                    }
                }
                row.setStartColumn(column);
                // A row left with no cells is dropped from the grid.
                if (row.cells.isEmpty()) {
                    this.rows.removeElement(row); // get rid of the row
                }
            }
        }
        this.mergeSpannedCells();
        this.removeEmptyRows();

        // create all the stuff
        final Cell[] cellSet = new Cell[cells.size()];
        cells.copyInto(cellSet);

        int start = 0;
        // With no origin cells, the section starts at 0.
        if (cellSet.length > 0) {
            start = cellSet[0].getStartPosition();
        }

        // The table's outer frame is always the last span.
        pieces.add(this.getFirstRowBounds()); // the outer frame
        final Span[] segs = new Span[pieces.size()];
        pieces.copyInto(segs);
        final Point[] frames = new Point[others.size()];
        others.copyInto(frames);

        return new StyledSection(start, length, cellSet, segs, frames, this, StyledSection.KIND_QUOTE);
    }

    void mergeCell(final Cell firstCell, final Cell secondCell) {
        // The first cell's last span is joined with the second cell's first span.
        this.mergeRuns(firstCell.getSpan(), secondCell.getFirstSpan(), firstCell.getParentElement(), secondCell.getParentElement());
    }

    void mergeRuns(final Span span, final Span secondSpan, final TreeNode2 parentNode, final TreeNode2 secondNode) {
        // join runs if necessary
        final DocumentEditor doc = (DocumentEditor) this.model;
        final Hashtable styles = this.model.getDocumentTree().getStyleTable();
        final Hashtable attribs = this.model.getDocumentTree().getFontTable();
        // Runs are joined only when both spans are kind 6, belong directly to their cell's element
        // and are longer than one character. In every other case nothing changes.
        if ((secondSpan.getKind() == 6) && (secondSpan.getNode() == secondNode) && (secondSpan.getLength() > 1) && (span.getKind() == 6) && (span.getNode() == parentNode) && (span.getLength() > 1)) {

            // shift child out!
            secondSpan.setKind((byte) 15);
            final StyledElement paragraph = new StyledElement("p");
            secondNode.insertBefore(paragraph, secondNode.firstChild());
            paragraph.applyStyles(styles, attribs, doc.editor);

            final int end = secondSpan.getEnd();
            final TreeNode2 oldNode = secondSpan.getNode(); // characters used to point to here
            for (int i = secondSpan.getStart(); i < end; i++) {
                final CharacterNode ci = doc.getChar(i);
                Element2 parent = (Element2) ci.getDefaultFont();
                if (parent == oldNode) { // this character will be contained by paragraph, so we have to switch the
                    // reference
                    ci.setNode(paragraph);
                } else {
                    // A character inside a deeper element moves that element's topmost ancestor
                    // below oldNode into the paragraph. The contains check keeps an ancestor from
                    // being moved twice.
                    if (parent.isDescendant(oldNode) && !parent.contains(paragraph)) {
                        while (parent.getParent() != oldNode) { // shift up
                            parent = (Element2) parent.getParent();
                        }
                        oldNode.removeNode(parent, false);
                        paragraph.appendChild(parent);
                        DocumentUtils.applyStyleRecursive(parent, styles, attribs, doc.editor);
                    }
                }
            }
            // This is done after the loop. The loop compares characters against oldNode, which was
            // taken from this span's node before it changed.
            secondSpan.setNode(paragraph); // the characters have to be shifted out first
        }
    }

    /**
     * transforms the given list of points into a selection of cells
     *
     * @param points the cell coordinates to join
     * @return the item group necessary for consolidation
     */
    public ItemGroup selectPoints(final ArrayList points) {
        // Points must not be empty. With no points the corners stay at -1 and the row lookup below
        // gets -1.
        final Point minCorner = new Point(-1, -1);
        final Point maxCorner = new Point(-1, -1);
        int prevY = -1;
        Row prevRow = null;
        Point p = null;
        int spanVert = 0;
        int spanHor = 0;

        for (int i = 0; i < points.size(); i++) {
            p = (Point) points.get(i);
            // Set by the first point. Replaced later only by a point that is further left and not
            // lower.
            if ((minCorner.x == -1) || ((minCorner.x > p.x) && (minCorner.y >= p.y))) { // search for the uppermost
                // left corner
                minCorner.x = p.x;
                minCorner.y = p.y;
            }
            // The row lookup is reused while consecutive points share a row.
            if ((prevRow == null) || (prevY != p.y)) {
                prevRow = this.getRow(p.y);
                prevY = p.y;
            }
            final Cell cell = prevRow.cellAt(p.x);
            // Only origin cells widen the selection, and they extend it by their own spans. For
            // example, an origin at (2,1) with colSpan 3 reaches column 4.
            if (cell.getSpanType() == 0) {
                spanHor = (cell.getColSpan() > 1) ? cell.getColSpan() - 1 : 0;
                spanVert = (cell.getRowSpan() > 1) ? cell.getRowSpan() - 1 : 0;
                if ((maxCorner.x == -1) || ((maxCorner.x <= p.x + spanHor) && (maxCorner.y <= p.y + spanVert))) { // search
                    // for lowest right corner
                    maxCorner.x = p.x + spanHor;
                    maxCorner.y = p.y + spanVert;
                }
            }
        }
        int firstIndex = this.getRow(minCorner.y).cellAt(minCorner.x).getEndPosition();
        // second move: copy selected cells in an unsorted list; their characters are in an unsorted list of runs

        int length = 0; // number of selected characters plus character count for vertical spans
        final Vector cells = new Vector();
        final Vector others = new Vector(); // origins of the cells
        final Vector srcNodes = new Vector(); // used for copying operations: this will be the replacement for the runs
        final Vector srcPoints = new Vector(); // the frames
        Cell cell = null; // the cell carrying all the elements of a row
        Point present = null;
        Point origin = new Point(); // only used for checking the origin, so we don't need to create one in every loop
        // First pass: in each row, the first origin cell in range receives the row's other origin
        // cells horizontally.
        for (int i = minCorner.y; i <= maxCorner.y; i++) {
            final Row row = this.getRow(i);
            final int colCount = row.cells.size();
            cell = null;
            for (int j = minCorner.x; (j <= maxCorner.x) && (j < colCount); j++) {
                final Cell ci = row.cellAt(j);
                if ((cell == null) && (ci.getSpanType() == 0)) {
                    cell = ci;
                    cells.add(cell);
                    present = new Point(j, i);
                    others.add(present); // add origin
                    // The top-left cell's characters are not counted. They form the base of the
                    // result.
                    if ((present.x != minCorner.x) || (present.y != minCorner.y)) {
                        length += ci.getSpanLength();
                    }
                } else {

                    if ((cell != null) && (ci.getSpanType() == 0)) {
                        // greedy: collect ItemGroup
                        origin.x = j;
                        origin.y = i;
                        length += ci.getSpanLength();
                        final ItemGroup newStuff = this.transferCell(cell, present, ci, origin, StyledSection.KIND_TABLE, false); // pump
                        // in one stage, handle span later
                        if (newStuff.nodes != null) { // keep an eye on overlaps
                            for (int k = 0; k < newStuff.nodes.length; k++) {
                                if (!srcNodes.contains(newStuff.nodes[k])) {
                                    srcNodes.add(newStuff.nodes[k]);
                                }
                            }
                        }
                        if (newStuff.points != null) {
                            for (int k = 0; k < newStuff.points.length; k++) {
                                if (!srcPoints.contains(newStuff.points[k])) {
                                    srcPoints.add(newStuff.points[k]);
                                }
                            }
                        }
                    }
                }
            }
        }
        final int cellCount = cells.size();
        // Needs at least one origin cell in the rectangle; otherwise get(0) throws.
        final Cell base = (Cell) cells.get(0);
        final int last = base.getEndPosition(); // the last cursor plus its length
        // everything at the same level: append the remaining cells to the base cell
        final Point basePoint = (Point) others.get(0);
        // Second pass: each row's receiver is appended below the base cell.
        for (int i = 1; i < cellCount; i++) {

            final ItemGroup newStuff = this.transferCell(base, basePoint, (Cell) cells.get(i), (Point) others.get(i), StyledSection.KIND_IMAGE, false);
            if (newStuff.nodes != null) { // keep an eye on overlaps
                for (int k = 0; k < newStuff.nodes.length; k++) {
                    if (!srcNodes.contains(newStuff.nodes[k])) {
                        srcNodes.add(newStuff.nodes[k]);
                    }
                }
            }
            if (newStuff.points != null) {
                for (int k = 0; k < newStuff.points.length; k++) {
                    if (!srcPoints.contains(newStuff.points[k])) {
                        srcPoints.add(newStuff.points[k]);
                    }
                }
            }
        }
        Span[] srcSpans = null;
        if (srcNodes.size() > 0) {
            final Enumeration enumer = srcNodes.elements();
            // Spans from all transfers are de-duplicated above and put in position order here.
            final SortedElementList elements = new SortedElementList();
            while (enumer.hasMoreElements()) { // change order
                elements.insertSorted((Span) enumer.nextElement());
            }

            srcSpans = new Span[elements.size()];
            elements.copyInto(srcSpans);
        }
        Point[] srcAreas = null;
        if (srcPoints.size() > 0) {
            srcAreas = new Point[srcPoints.size()];
            srcPoints.copyInto(srcAreas);
        }
        // Spans are set only when they exceed one. For example, columns 1 to 3 give colSpan 3.
        if (maxCorner.x - minCorner.x > 0) {
            base.setColSpan((maxCorner.x - minCorner.x) + 1);
        }
        if (maxCorner.y - minCorner.y > 0) {
            base.setRowSpan((maxCorner.y - minCorner.y) + 1);
        }

        this.removeEmptyRows();
        this.removeEmptyColumns(); // the table might have changed quite a bit
        // When frames exist, the result starts at the base cell's end after merging, and the
        // length drops by the distance moved.
        if (srcAreas != null) {
            if (length > 0) {
                length -= last - firstIndex;
            }
            firstIndex = last;
        }
        return new StyledSection(firstIndex, length, null, srcSpans, srcAreas, this, StyledSection.KIND_IMAGE);
    }

    /**
     * this method extracts the next neighbour cell in the given direction and adds it to the specified target cell it
     * should be reattached to the location specified The method can be used for joining and for transfer - the point of
     * origin will be set as appropriate but does not have to exist yet
     *
     * @param location the origin to append the given cell to
     * @param dir the direction in which the cell is expected to be found
     * @return the characters from the old cell
     */
    public ItemGroup neighbourCell(final Point location, final ItemGroup dir) {
        Row row = null;
        Cell srcCell = null;
        Cell targetCell = null;
        Point srcPoint = null; // the point where the target is expected at
        Point targetPoint = null; // the point where the cell should be moved to

        // For upward and leftward moves, the neighbour is the source (resolved to its origin if it
        // is a copy) and the cell at location receives it.
        if (dir == StyledSection.KIND_LIST) { // upper cell
            row = this.getRow(location.y - 1);
            srcCell = row.cellAt(location.x);
            if (srcCell.getSpanType() == 1) {
                srcPoint = new Point(srcCell.getPosition());
                row = this.getRow(srcPoint.y);
                srcCell = row.cellAt(srcPoint.x);
            } else {
                srcPoint = new Point(location.x, location.y - 1);
            }

            row = this.getRow(location.y);
            targetCell = row.cellAt(location.x);
            targetPoint = new Point(location);
        } else if (dir == StyledSection.KIND_CODE) { // back
            row = this.getRow(location.y);
            srcCell = row.cellAt(location.x - 1);
            if (srcCell.getSpanType() == 1) {
                srcPoint = new Point(srcCell.getPosition());
                row = this.getRow(srcPoint.y);
                srcCell = row.cellAt(srcPoint.x);
            } else {
                srcPoint = new Point(location.x - 1, location.y);
            }

            row = this.getRow(location.y);
            targetCell = row.cellAt(location.x);
            targetPoint = new Point(location);
        } else if (dir == StyledSection.KIND_TABLE) { // right cell => shift cell to the right
            row = this.getRow(location.y);
            srcCell = row.cellAt(location.x);
            srcPoint = new Point(location); // the "anchor" for this selection
            row = this.getRow(location.y);
            targetCell = row.cellAt(location.x + srcCell.getColSpan()); // this is if we are LTR - number of columns!
            targetPoint = new Point(location.x + srcCell.getColSpan(), location.y);
        } else if (dir == StyledSection.KIND_IMAGE) {
            // cell below => shift cell up
            row = this.getRow(location.y);
            srcCell = row.cellAt(location.x);
            srcPoint = new Point(location); // the "anchor" for this selection
            row = this.getRow(location.y + srcCell.getRowSpan());
            targetCell = row.cellAt(location.x);
            targetPoint = new Point(location.x, location.y + srcCell.getRowSpan());
        }

        // Any other direction reaches transferCell with null cells.
        return this.transferCell(srcCell, srcPoint, targetCell, targetPoint, dir, true);
    }

    // lowest-level

    ItemGroup transferCell(final Cell oldCell, final Point oldLocation, final Cell newCell, final Point newLocation, ItemGroup dir, final boolean cleanup) {

        ItemGroup elements = null;
        this.mergeCell(oldCell, newCell); // fix runs if necessary

        // The new cell's element is detached, and its children are moved under the receiving
        // cell's element.
        this.getRow(newLocation.y).getOwner().removeNode(newCell.getParentElement(), false); // remove the original
        // node, its contents will be reattached to the paragraph

        DocumentUtils.appendChildrenOf(newCell.getParentElement(), oldCell.getParentElement(), this.model);
        final int last = oldCell.getEndPosition(); // the last cursor plus its length
        int count = newCell.getSpanLength(); // number of characters to be shifted
        final Vector srcPoints = new Vector(); // the full frame
        Span oldSpan = null;
        final int rowSpan = newCell.getRowSpan();
        final int colSpan = newCell.getColSpan();
        final Row oldRow = this.getRow(newLocation.y);
        Span[] segs = null; // these spans are going to be shifted or removed

        // Joining in place is taken for horizontal moves, or for vertical moves whose text already
        // runs on directly (old end equals new start). Otherwise the characters must be copied to
        // the end of the old cell.
        if (((dir != StyledSection.KIND_IMAGE) && (dir != StyledSection.KIND_LIST)) || (oldCell.getEndPosition() == newCell.getStartPosition())) { // join
            // running spans
            final DocumentEditor doc = (DocumentEditor) this.model;
            final StyledElement oldNode = oldCell.getParentElement(); // characters used to point to here

            for (int k = 0; k < newCell.size(); k++) {
                final Object item = newCell.childAt(k);
                if (item instanceof Span) {
                    final Span span = (Span) item;
                    final Element2 parent = (Element2) span.getNode();
                    // Only runs that hang directly on the removed td are repointed to the
                    // receiving element.
                    if (parent.getTagName().equals("td")) {
                        final int end = span.getEnd();
                        for (int i = span.getStart(); i < end; i++) {
                            final CharacterNode ci = doc.getChar(i);
                            if (ci.getDefaultFont() == parent) { // shift it back up
                                ci.setNode(oldNode);
                            }
                        }
                        span.setNode(oldNode);
                    }
                } else { // nested tableGrid
                    // A nested table whose reference node was the removed cell gets that cell's
                    // attributes applied.
                    if (((TableGrid) item).getTableNode() == newCell.getParentElement()) { // reference node has been copied
                        ((TableGrid) item).applyTableAttributes(newCell.getParentElement());
                    }
                }
                oldCell.addChild(item); // reassemble
            }

            oldRow.setStartColumn(newLocation.x);
            // The vacated slot is filled with a copy cell (span type 1) that points at the
            // receiving cell's origin.
            Cell filler = new Cell(null, null, 0, null);
            filler.setSpanType(1); // copy of the spanning cell
            filler.setPosition(oldLocation.x, oldLocation.y);
            oldRow.insertCell(filler, newLocation.x);

            // Copy cells that pointed at the removed cell's origin are redirected to the receiver,
            // so the span stays consistent.
            if ((rowSpan > 1) || (colSpan > 1)) {

                final int rSum = newLocation.y + rowSpan;
                for (int i = newLocation.y; i < rSum; i++) {
                    final Row row = this.getRow(i);

                    final int size = row.cells.size();
                    for (int j = newLocation.x; (j < newLocation.x + colSpan) && (j < size); j++) {
                        final Cell cell = row.cellAt(j);
                        if ((cell.getSpanType() == 1) && newLocation.equals(cell.getPosition())) {
                            cell.setPosition(oldLocation.x, oldLocation.y); // redirect span
                        }
                    }
                }
            }
            // Horizontal moves add the column span and sum the widths. Vertical moves add the row
            // span and sum the heights.
            if ((dir == StyledSection.KIND_CODE) || (dir == StyledSection.KIND_TABLE)) {
                oldCell.setColSpan(oldCell.getColSpan() + colSpan);
                oldCell.setAttribute("width", this.sumSizes(oldCell.getAttribute("width"), newCell.getAttribute("width")));
            } else if ((dir == StyledSection.KIND_IMAGE) || (dir == StyledSection.KIND_LIST)) { // no change to the columns and insertion/ removal of rows
                oldCell.setRowSpan(oldCell.getRowSpan() + rowSpan);
                oldCell.setAttribute("height", this.sumSizes(oldCell.getAttribute("height"), newCell.getAttribute("height")));
                // Vertical joins are reported to the caller as KIND_TABLE.
                dir = StyledSection.KIND_TABLE;
            }

            segs = StyledElement.collectSpans(oldCell.getStartPosition(), oldCell.getSpanLength());

            if (cleanup) {
                this.removeEmptyRows();
                this.removeEmptyColumns();
            }

        } else { // runs are appended in the base document at the trailing border
            int removeTrailing = 0;
            // A cell ending exactly at the table's bottom offset also reports the node found there
            // after the move.
            if (newCell.getEndPosition() == this.getBottomOffset()) {
                removeTrailing = 1;
            }
            final Vector outSpans = new Vector();

            segs = StyledElement.collectSpans(oldCell.getStartPosition(), oldCell.getSpanLength());
            for (int i = 0; i < segs.length; i++) {
                outSpans.addElement(segs[i]);
            }
            segs = null;

            // copy the characters into a buffer and fix the elements at a later stage
            final Vector copyBuffer = new Vector();
            final int currentStart = newCell.getStartPosition();
            final StyledElement oldNode = newCell.getParentElement(); // characters used to point to here
            final StyledElement parentNode = oldCell.getParentElement(); // and this
            final Hashtable remap = new Hashtable(); // keep a map of all custom items: we have to parse lists as well!
            for (int i = 0; i < count; i++) {
                final CharacterNode ci = this.model.getChar(currentStart + i);
                final CharacterNode newChar = (CharacterNode) ci.clone();
                final Element2 parent = (Element2) ci.getDefaultFont();

                // Block items are collected so that list references between them can be pointed at
                // the copies below.
                if (ci instanceof EditSurface) { // keep track of all blocks, they might be used in the list stuff
                    remap.put(ci, newChar);
                }

                if (parent == oldNode) {
                    newChar.setNode(parentNode); // only set the new paragraph, if we don't have smaller elements: copy formatting otherwise
                } else {
                    newChar.setNode(parent); // recycle formatting
                }
                copyBuffer.addElement(newChar);
            }
            // Each copied block that referenced another copied block is repointed to that block's
            // copy. References to blocks outside the moved range are left as they are.
            final Enumeration enumer = remap.elements();
            while (enumer.hasMoreElements()) // refactor list containment to new blocks
            {
                final EditSurface si = (EditSurface) enumer.nextElement(); // here we have a new element
                CharacterNode key = null;
                if (si instanceof ElementItem) {
                    key = ((ElementItem) si).getParentItem(); // get old stuff
                } else if (si instanceof ElementNode) {
                    key = ((ElementNode) si).getOwnerItem();
                }

                if (key != null) {
                    final Object dest = remap.get(key); // copy of the referenced item, if any
                    if (dest != null) {
                        si.setValue(dest);
                    }
                }
            }

            // find the neighbour cell, also in an enclosing table
            final int nextIndex = oldCell.getEndPosition();
            Cell oldCursor = null;
            oldCursor = this.getCellAtOrigin(nextIndex);
            if (oldCursor == null) {
                final TableGrid outerTable = this.model.findTableAt(nextIndex);
                if (outerTable != null) {
                    oldCursor = outerTable.getCellAtOrigin(nextIndex);
                }
            }

            if (oldCursor != null) {
                oldSpan = oldCursor.getFirstSpan();
            }

            segs = StyledElement.collectSpans(newCell.getStartPosition(), newCell.getSpanLength());
            for (int i = 0; i < segs.length; i++) {
                srcPoints.addElement(new Point(segs[i].getStart(), segs[i].getLength()));
            }

            // copy everything and reattach
            int add = 0; // offset
            Span span = null;
            Span newSpan = null; // the last addition
            final Span firstSpan = newCell.getFirstSpan();

            final int oldStartIndex = newCell.getStartPosition();
            // Captured before any text is moved, because newCell's positions change once the old
            // range is removed.
            final int oldEndIndex = newCell.getEndPosition(); // we need these values later, but we don't know when newCell gets modified
            Span oldCursor2 = null;
            // Fallback source for the split's attributes when no cell starts at the old end, in
            // this table or in an enclosing one.
            oldCursor2 = StyledElement.createSpan(oldEndIndex);
            Cell oldCell2 = null;
            oldCell2 = this.getCellAtOrigin(oldEndIndex);
            if (oldCell2 == null) {
                final TableGrid outerTable = this.model.findTableAt(oldEndIndex);
                if (outerTable != null) {
                    oldCell2 = outerTable.getCellAtOrigin(oldEndIndex);
                }
            }
            for (int i = 0; i < newCell.size(); i++) {
                final Object item = newCell.childAt(i);
                if (item instanceof Span) {
                    span = (Span) item;

                    // Each moved span gets a new span at the old cell's end plus the characters
                    // placed so far. The slots are reserved before the closing span is placed.
                    newSpan = StyledElement.createSpan(nextIndex + add); // here we start
                    StyledElement.reserveSlots(nextIndex + add, span.getLength());
                    StyledElement.placeSpan(nextIndex + add + span.getLength(), newSpan, this.model, false);
                    if (span.getNode() == oldNode) {
                        newSpan.setNode(parentNode);
                    } else {
                        newSpan.setNode(span.getNode()); // for all other elements link to the original style, the new node will be removed anyway
                    }

                    newSpan.setKind(span.getKind());
                    StyledElement.placeSpan(nextIndex + add, span);
                    oldCell.addChild(newSpan);
                    outSpans.addElement(newSpan);
                    add += span.getLength();
                } else { // containing TableGrid
                    // A nested table advances the offset by its whole character count, so the
                    // following spans land after it.
                    add += ((TableGrid) item).totalSpan(nextIndex + add);
                    oldCell.addChild(item);
                    if (((TableGrid) item).getTableNode() == newCell.getParentElement()) { // reference node has been copied
                        ((TableGrid) item).applyTableAttributes(newCell.getParentElement());
                    }
                    final Span[] rowBounds = ((TableGrid) item).getRowBounds();
                    for (int j = 0; j < rowBounds.length; j++) {
                        // add the spans as simple marks
                        newSpan = rowBounds[j];
                        outSpans.addElement(newSpan);
                    }
                }
            }
            outSpans.addElement(this.model.getNodeAfter(newSpan));

            // place copy buffer
            final DocumentEditor doc = (DocumentEditor) this.model;
            // The copied characters overwrite the reserved slots only after all spans are placed.
            for (int i = 0; i < count; i++) {
                doc.text2.setChar(nextIndex + i, (CharacterNode) copyBuffer.elementAt(i));
            }

            if (oldCursor != null) {
                oldCursor.setFirstSpan(oldSpan);
                oldCursor.addParagraph(this.model.getNodeAfter(oldCell.getSpan()));
            }

            Span split; // the first span of the moved cell

            if (oldCell2 != null) {
                oldCursor2 = oldCell2.getFirstSpan();
                split = firstSpan;
                oldCell2.setFirstSpan(oldCursor2);
                oldCell2.insertSpanAt(0, split); // have to reinsert it at row start
            } else {
                split = firstSpan;
            }
            // The source range is removed only after its copy is in place.
            this.removeCharacters(oldEndIndex, oldEndIndex - oldStartIndex, outSpans);
            // The moved cell's first span takes every attribute of the span that now follows the
            // old position.
            split.setNode(oldCursor2.getNode());
            split.setKind(oldCursor2.getKind());
            split.setStyle(oldCursor2.getStyle());
            split.setOwner(oldCursor2.getOwner());
            split.setOffset(oldCursor2.getOffset());
            split.setExtent(oldCursor2.getExtent());
            split.setFlag(oldCursor2.getFlag());
            split.setMarker(oldCursor2.getMarker());

            oldRow.setStartColumn(newLocation.x);
            final Cell filler = new Cell(null, null, 0, null);
            filler.setSpanType(1); // move cell
            filler.setPosition(oldLocation.x, oldLocation.y);
            oldRow.insertCell(filler, newLocation.x);

            if ((rowSpan > 1) || (colSpan > 1)) {

                final int rSum = newLocation.y + rowSpan;
                for (int i = newLocation.y; i < rSum; i++) {
                    final Row row = this.getRow(i);

                    final int size = row.cells.size();
                    for (int j = newLocation.x; (j < newLocation.x + colSpan) && (j < size); j++) {
                        final Cell cell = row.cellAt(j);
                        if ((cell.getSpanType() == 1) && newLocation.equals(cell.getPosition())) {
                            cell.setPosition(oldLocation.x, oldLocation.y); // redirect span
                        }
                    }
                }
            }

            // the rest is common stuff
            oldCell.setRowSpan(oldCell.getRowSpan() + rowSpan);
            oldCell.setAttribute("height", this.sumSizes(oldCell.getAttribute("height"), newCell.getAttribute("height")));

            if (cleanup) {
                this.removeEmptyRows();
                this.removeEmptyColumns();
            }
            if (removeTrailing == 1) {
                outSpans.addElement(this.model.getNodeAt(this.getBottomOffset()));
            }
            segs = new Span[outSpans.size()];
            outSpans.copyInto(segs);
        }

        Point[] frames = null;
        if (srcPoints.size() > 0) {
            frames = new Point[srcPoints.size()];
            srcPoints.copyInto(frames);
        }

        // The result starts at the old cell's end as it was before the move and covers the moved
        // cell's character count.
        elements = new StyledSection(last, count, null, segs, frames, this, dir);
        return elements;
    }

    /**
     * Sums two size attributes of the same unit. Percentages are capped at 100, e.g. "60%" + "50%"
     * gives "100%". Plain numbers are added, e.g. "30" + "45" gives "75".
     */
    String sumSizes(String size1, final String size2) {
        try {
            if ((size1 != null) && (size2 != null)) {
                if (size1.endsWith("%") && size2.endsWith("%")) {
                    int s1 = Integer.valueOf(size1.substring(0, size1.length() - 1)).intValue();
                    final int s2 = Integer.valueOf(size2.substring(0, size2.length() - 1)).intValue();
                    s1 += s2;
                    if (s1 > 100) {
                        s1 = 100;
                    }
                    size1 = "" + s1 + "%";
                } else if (!size1.endsWith("%") && !size2.endsWith("%")) {
                    size1 = "" + (Integer.valueOf(size1).intValue() + Integer.valueOf(size2).intValue());
                } // else keep size1
            }
        } catch (final Exception ex) {
        }
        // size1 comes back unchanged when either value is null, the units differ, or a value does
        // not parse as an integer.
        return size1;
    }

    /**
     * calculates the total number of characters for all spans in this table including all spans
     *
     * @param baseline the starting offset of the table
     * @return the value a child table has to add to its root/parent position
     */
    public int totalSpan(final int baseline) {
        int add = 0;
        final Enumeration enumer = this.rows.elements();
        while (enumer.hasMoreElements()) {
            // Each row is measured from the baseline plus the characters counted so far, so the
            // rows are laid end to end.
            add += ((Row) enumer.nextElement()).rowSpanFrom(baseline + add);
        }
        return add;
    }

    /**
     * Scans upward from the row above `row` in one raster column.
     */
    private int findFreeRow(final int[][][] raster, int row, final int col, final int rowSpan, final int colSpan, final int rowLimit, final int colLimit, final int colShift) {
        int result = row - 1;

        for (; result >= 0; result--) {
            int peek = 0;
            // When row and result lie on different sides of the band from rowSpan to rowSpan +
            // rowLimit - 1, the column read is shifted. For example, with colShift 3 and colLimit
            // 1, a row inside the band reads two columns to the right in rows above the band.
            if (col >= colSpan) { // here we have or had cells above this point
                if ((row >= rowSpan) && (row < rowSpan + rowLimit) && (result < rowSpan)) {
                    peek = colShift - colLimit;
                } else if ((row >= rowSpan + rowLimit) && (result >= rowSpan) && (result < rowSpan + rowLimit)) {
                    peek = colLimit - colShift;
                }
            }
            // -1 marks a free slot in the raster
            if (raster[result][col + peek][0] != -1) {
                // The scan stops at the first occupied slot. The result is the nearest occupied
                // row above `row`, or -1 if every slot above is free.
                break;
            }
        }

        return result;
    }
}
