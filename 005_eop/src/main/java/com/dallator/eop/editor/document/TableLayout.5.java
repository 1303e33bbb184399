/*
 * Deletes a column and merges cells in an HTML-backed table inside an editor document, keeping
 * three views in step: the Row/Cell grid with its span placeholders, the td/th element tree, and
 * the document's token list and paragraph segments. Each edit returns a TableChange holding a
 * start offset, a length, the touched paragraphs and the (start, length) ranges that content left.
 * mergeCells runs two passes through merge, rows first and then columns, and mergeCell resolves
 * one neighbour before calling merge. merge either re-owns content that already follows the target
 * or copies the source tokens behind the target and moves its paragraphs. Bulk callers pass
 * update=false and call rebuildGrid and updateCells once at the end.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.html.Element2;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.Node;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Manages a table: its rows, its cells and the paragraphs of the document
 * that the cells hold.
 */
public class TableLayout implements Cloneable {
    /**
     * Tag names that mark a table cell element.
     */
    public static final String[] CELL_TAGS = {"th", "td"};
    public static final String[] SECTION_TAGS = {"tfoot", "thead", "tbody", "table"};
    static final String DEFAULT_TABLE_WIDTH = "100%";
    static final String DEFAULT_CELL_SIZE = "20";
    static final String DEFAULT_ROW_WIDTH = "100%";
    /**
     * Values a Cell reports through getState; the methods below test the literals 0 and 1. State 1
     * is a placeholder whose origin points at the cell that spans over it, and only state 0 cells
     * own an element and content.
     */
    public static final int CELL_NORMAL = 0;
    public static final int CELL_SPANNED = 1;
    public static final int DEFAULT_SPAN = 1;
    public static int insertBefore = 1;
    public static int insertAfter = 2;
    public static int selectNone = 0;
    public static int selectRow = 1;
    public static int selectColumn = 2;
    public static int absoluteWidth = 0;
    public static int relativeWidth = 1;
    /**
     * Cast to EditorDocument in wrapInParagraph and merge, so those edits need that subclass.
     */
    Document document = null;
    /**
     * Paragraph store queried with getParagraphs(start, length) and rewritten through shift,
     * insertParagraph and setParagraph when merge moves content.
     */
    ParagraphManager content;
    DocumentView view = null;
    /**
     * Rows of the grid in order; deleteColumn removes a row from here once its last cell is gone.
     */
    private Vector rows = null;
    private boolean changed = false;
    Element2 tableElement = null;
    private int mode = TableLayout.defaultMode;
    private int[] columnWidths = null;
    private int columnCount = 0;
    private boolean locked = false;

    /**
     * Deletes the given column and returns the change that describes it.
     */
    public Change deleteColumn(int column) throws ArrayIndexOutOfBoundsException {
        // changedParagraphs collects paragraphs to redraw, and removedRanges holds Points used as
        // (start, length) pairs for each piece of removed content.
        Vector changedParagraphs = new Vector<>();
        Vector removedRanges = new Vector<>();
        int removedLength = 0;
        // First pass only reads, so positions still match the document before anything is removed.
        // Placeholders are skipped because their content belongs to another cell, and a nested
        // table contributes its start index paired with its paragraph count rather than a token
        // length.
        for (int rowIndex = 0; rowIndex < getRowCount(); rowIndex++) {
            Row row = getRow(rowIndex);
            // Rows with fewer cells than the column index are left alone instead of throwing.
            if (row.cells.size() > column) {
                Cell cell = (Cell) row.cells.elementAt(column);
                if (cell.getState() != 1) {
                    for (int childIndex = 0; childIndex < cell.getChildCount(); childIndex++) {
                        Object child = cell.getChild(childIndex);
                        if (child instanceof Segment) {
                            removedRanges.addElement(new Point(((Segment) child).getStart(), ((Segment) child).getLength()));
                        } else {
                            removedRanges.addElement(new Point(((TableLayout) child).getStartIndex(), ((TableLayout) child).getParagraphCount()));
                        }
                    }
                }
            }
        }
        Vector removedCells = new Vector<>();
        Point lastOrigin = null;
        // Second pass edits the grid; getRowCount is re-read each time because empty rows are
        // removed inside the loop.
        for (int rowIndex = 0; rowIndex < getRowCount(); rowIndex++) {
            Row row = getRow(rowIndex);
            if (row.cells.size() > column) {
                Cell cell = (Cell) row.cells.elementAt(column);
                if (cell.getState() == 0) {
                    // The cell's element leaves its row element before the cell leaves the grid.
                    row.getElement().removeChild(cell.getElement(), true);
                    cell.getEndIndex();
                    removedLength += cell.getLength();
                    removedCells.addElement(cell);
                    collectParagraphs(cell.getStartIndex(), cell.getLength(), changedParagraphs);
                    int colSpan = cell.getColSpan();
                    int rowSpan = cell.getRowSpan();
                    if (rowSpan > 1 || colSpan > 1) {
                        // drop the placeholders that point back to this cell
                        Point origin = new Point(column, rowIndex);
                        int lastRow = rowIndex + rowSpan;
                        for (int spanRow = rowIndex; spanRow < lastRow; spanRow++) {
                            Row spannedRow = getRow(spanRow);
                            int size = spannedRow.cells.size();
                            // Walks from the right edge of the span down to the column so
                            // removeCell does not shift cells still to be checked. In the cell's
                            // own row the slot at column holds the owner (state 0), so only
                            // placeholders go; in lower rows the slot at column is removed here
                            // too.
                            for (int x = column + colSpan - 1; x >= column && x < size; x--) {
                                Cell spanned = spannedRow.getCell(x);
                                if (spanned.getState() == 1 && origin.equals(spanned.getOrigin())) {
                                    spannedRow.removeCell(x);
                                }
                            }
                        }
                        // The covered rows lost their slot at column above, so visiting them would
                        // remove the next column's cell. Example: rowSpan 3 at row 2 sets rowIndex
                        // to 4 and the loop resumes at row 5.
                        if (rowSpan > 1) {
                            rowIndex += rowSpan - 1;
                        }
                    }
                } else if (cell.getOrigin() != null) {
                    Point origin = cell.getOrigin();
                    Cell originCell = null;
                    // A failed lookup leaves originCell null, and then the slot is only removed.
                    try {
                        originCell = getRow(origin.y).getCell(origin.x);
                    } catch (Exception e) {}
                    // Only for the first row is the owner's first paragraph marked changed.
                    if (rowIndex == 0 && originCell != null) {
                        changedParagraphs.addElement(originCell.getFirstParagraph());
                    }
                    // A cell spanning several rows has a placeholder in each of them, met one
                    // after another. Comparing with the previous origin shrinks colSpan once.
                    // Example: owner at (1,0) with colSpan 3 and rowSpan 2, deleting column 2: row
                    // 0 cuts it to 2, row 1 sees the same origin and skips.
                    if (!origin.equals(lastOrigin) && originCell != null) {
                        int colSpan = originCell.getColSpan();
                        if (colSpan > 1) {
                            originCell.setColSpan(colSpan - 1);
                        }
                    }
                    lastOrigin = origin;
                }
                // The slot is removed from every row long enough to have it, whatever its state.
                row.removeCell(column);
                // A row left without cells goes, and rowIndex steps back so the row sliding into
                // that index is still visited.
                if (row.cells.isEmpty()) {
                    rows.removeElement(row);
                    rowIndex--;
                }
            }
        }
        // Grid layout is rebuilt only after every row has been edited.
        compact();
        rebuildGrid();
        Cell[] cells = new Cell[removedCells.size()];
        removedCells.copyInto(cells);
        // Reported start is the first removed cell's start index, or 0 when no cell with content
        // was removed.
        int start = 0;
        if (cells.length > 0) {
            start = cells[0].getStartIndex();
        }
        // The table's end paragraph is appended to the changed set in every case.
        changedParagraphs.add(getEndParagraph());
        Segment[] paragraphs = new Segment[changedParagraphs.size()];
        changedParagraphs.copyInto(paragraphs);
        Point[] ranges = new Point[removedRanges.size()];
        removedRanges.copyInto(ranges);
        return new TableChange(start, removedLength, cells, paragraphs, ranges, this, TableChange.DELETE_COLUMN);
    }

    /**
     * Runs first in merge, while the source cell's element still owns its paragraph, because
     * wrapInParagraph requires that ownership; it passes the target's last and the source's first
     * paragraph.
     */
    void prepareMerge(Cell target, Cell source) {
        wrapInParagraph(target.getLastParagraph(), source.getFirstParagraph(), target.getElement(), source.getElement());
    }

    /**
     * Moves the content of the source paragraph into a new "p" element when
     * both paragraphs belong directly to their cells.
     */
    void wrapInParagraph(Segment targetParagraph, Segment sourceParagraph, Node targetElement, Node sourceElement) {
        EditorDocument editorDocument = (EditorDocument) document;
        Hashtable tagStyles = document.getStyleSheet().getTagStyles();
        Hashtable classStyles = document.getStyleSheet().getClassStyles();
        // Acts only when both paragraphs have type 6, are owned directly by their cell element and
        // are longer than one token; otherwise nothing changes. The source text then gets its own
        // "p" child.
        if (sourceParagraph.getType() == 6 && sourceParagraph.getElement() == sourceElement && sourceParagraph.getLength() > 1 && targetParagraph.getType() == 6 && targetParagraph.getElement() == targetElement && targetParagraph.getLength() > 1) {
            // Type 15 replaces type 6 for the source paragraph; the numbers are used as they
            // stand.
            sourceParagraph.setType((byte) 15);
            Element2 paragraph = new Element2("p");
            // The new "p" becomes the source cell element's last child and is styled from the
            // sheet's tag and class tables.
            sourceElement.insertChild(paragraph, sourceElement.getChildCount());
            paragraph.applyStyles(tagStyles, classStyles, editorDocument.styleContext);
            int end = sourceParagraph.getEnd();
            Node parent = sourceParagraph.getElement();
            // Visits each token of the source paragraph; end is read once before any element
            // moves.
            for (int index = sourceParagraph.getStart(); index < end; index++) {
                Token token = editorDocument.getToken(index);
                HtmlElement element = (HtmlElement) token.getElement();
                // Tokens owned directly by the cell element are handed to the new "p".
                if (element == parent) {
                    token.setElement(paragraph);
                } else if (element.isDescendantOf(parent) && !element.isContainedIn((Node) paragraph)) {
                    for (; element.getParent() != parent; element = (HtmlElement) element.getParent()) {}
                    parent.removeChild(element, false);
                    paragraph.appendChild((Node) element);
                    // Styles are reapplied because the moved subtree has a new ancestry.
                    ElementUtils.applyStyles(element, tagStyles, classStyles, editorDocument.styleContext);
                }
            }
            // The paragraph is now owned by the "p" element instead of the cell element.
            sourceParagraph.setElement(paragraph);
        }
    }

    /**
     * Merges the cells at the given positions into the top left one.
     */
    public Change mergeCells(ArrayList list) {
        // -1 marks a corner not yet set.
        Point topLeft = new Point(-1, -1);
        Point bottomRight = new Point(-1, -1);
        int currentRowIndex = -1;
        Row currentRow = null;
        for (int index = 0; index < list.size(); index++) {
            Point position = (Point) list.get(index);
            // A point replaces topLeft when it lies further left and not lower. Example: points
            // (1,0), (0,0), (0,1) give (1,0), then (0,0), and (0,1) is rejected because 0 > 0 is
            // false.
            if (topLeft.x == -1 || topLeft.x > position.x && topLeft.y >= position.y) {
                topLeft.x = position.x;
                topLeft.y = position.y;
            }
            // The row is fetched again only when the y coordinate changes.
            if (currentRow == null || currentRowIndex != position.y) {
                currentRow = getRow(position.y);
                currentRowIndex = position.y;
            }
            Cell cell = currentRow.getCell(position.x);
            // Only cells owning content move bottomRight, extended by their spans. Example: (0,0)
            // with colSpan 2 gives (1,0); then (1,1) passes 1 <= 1 and 0 <= 1, giving (1,1).
            if (cell.getState() == 0) {
                int extraColumns = cell.getColSpan() > 1 ? cell.getColSpan() - 1 : 0;
                int extraRows = cell.getRowSpan() > 1 ? cell.getRowSpan() - 1 : 0;
                if (bottomRight.x == -1 || bottomRight.x <= position.x + extraColumns && bottomRight.y <= position.y + extraRows) {
                    bottomRight.x = position.x + extraColumns;
                    bottomRight.y = position.y + extraRows;
                }
            }
        }
        // End index of the top-left cell before any merge; reported as start when no content is
        // moved.
        int start = getRow(topLeft.y).getCell(topLeft.x).getEndIndex();
        int length = 0;
        Vector rowStarts = new Vector<>();
        Vector rowStartPositions = new Vector<>();
        Vector paragraphs = new Vector<>();
        Vector ranges = new Vector<>();
        Point rowStartPosition = null;
        // One Point is reused for every horizontal merge; merge reads sourcePosition only during
        // the call and does not keep it.
        Point position = new Point();
        // first merge each row into its first cell
        for (int y = topLeft.y; y <= bottomRight.y; y++) {
            Row row = getRow(y);
            int size = row.cells.size();
            Cell rowStart = null;
            // x is also bounded by the row's size, so short rows do not throw.
            for (int x = topLeft.x; x <= bottomRight.x && x < size; x++) {
                Cell cell = row.getCell(x);
                // The first cell owning content in a row becomes that row's start; its length
                // counts unless it is the top-left cell, whose content stays in place.
                if (rowStart == null && cell.getState() == 0) {
                    rowStart = cell;
                    rowStarts.add(rowStart);
                    rowStartPosition = new Point(x, y);
                    rowStartPositions.add(rowStartPosition);
                    if (rowStartPosition.x != topLeft.x || rowStartPosition.y != topLeft.y) {
                        length += cell.getLength();
                    }
                } else if (rowStart != null && cell.getState() == 0) {
                    position.x = x;
                    position.y = y;
                    length += cell.getLength();
                    // update=false defers rebuildGrid to the end. Paragraphs and ranges are
                    // gathered without duplicates, and Point.equals compares coordinates.
                    Change change = merge(rowStart, rowStartPosition, cell, position, TableChange.MERGE_RIGHT, false);
                    if (change.paragraphs != null) {
                        for (int index = 0; index < change.paragraphs.length; index++) {
                            if (!paragraphs.contains(change.paragraphs[index])) {
                                paragraphs.add(change.paragraphs[index]);
                            }
                        }
                    }
                    if (change.ranges != null) {
                        for (int index = 0; index < change.ranges.length; index++) {
                            if (!ranges.contains(change.ranges[index])) {
                                ranges.add(change.ranges[index]);
                            }
                        }
                    }
                }
            }
        }
        // then merge the rows into the first one
        int size = rowStarts.size();
        Cell first = (Cell) rowStarts.get(0);
        // end is read after the row merges and before the vertical ones, so it includes content
        // joined into the first row.
        int end = first.getEndIndex();
        Point firstPosition = (Point) rowStartPositions.get(0);
        // Index 0 is the target itself; each later row start is merged down into it.
        for (int index = 1; index < size; index++) {
            Change change = merge(first, firstPosition, (Cell) rowStarts.get(index), (Point) rowStartPositions.get(index), TableChange.MERGE_DOWN, false);
            if (change.paragraphs != null) {
                for (int paragraphIndex = 0; paragraphIndex < change.paragraphs.length; paragraphIndex++) {
                    if (!paragraphs.contains(change.paragraphs[paragraphIndex])) {
                        paragraphs.add(change.paragraphs[paragraphIndex]);
                    }
                }
            }
            if (change.ranges != null) {
                for (int rangeIndex = 0; rangeIndex < change.ranges.length; rangeIndex++) {
                    if (!ranges.contains(change.ranges[rangeIndex])) {
                        ranges.add(change.ranges[rangeIndex]);
                    }
                }
            }
        }
        Segment[] segments = null;
        // ParagraphSet.insertSorted orders the paragraphs; segments stays null when there are
        // none.
        if (paragraphs.size() > 0) {
            Enumeration enumeration = paragraphs.elements();
            ParagraphSet paragraphSet = new ParagraphSet(this);
            while (enumeration.hasMoreElements()) {
                paragraphSet.insertSorted((Segment) enumeration.nextElement());
            }
            segments = new Segment[paragraphSet.size()];
            paragraphSet.copyInto(segments);
        }
        Point[] points = null;
        if (ranges.size() > 0) {
            points = new Point[ranges.size()];
            ranges.copyInto(points);
        }
        // Spans are set to the whole rectangle, replacing the sums merge added. Example: corners
        // (0,0) and (2,1) give colSpan 3 and rowSpan 2; a single cell leaves both spans alone.
        if (bottomRight.x - topLeft.x > 0) {
            first.setColSpan(bottomRight.x - topLeft.x + 1);
        }
        if (bottomRight.y - topLeft.y > 0) {
            first.setRowSpan(bottomRight.y - topLeft.y + 1);
        }
        rebuildGrid();
        updateCells();
        // Ranges come only from merge's moving branch, so points being set means content was moved
        // behind the first cell. length drops by end - start, the growth from row merges, and
        // start moves to end. Example: start 10, end 15 and length 13 give length 8 from offset
        // 15.
        if (points != null) {
            if (length > 0) {
                length -= end - start;
            }
            start = end;
        }
        // No cells are reported, and the kind of change is MERGE_DOWN.
        return new TableChange(start, length, null, segments, points, this, TableChange.MERGE_DOWN);
    }

    /**
     * Merges the cell at the given position with its neighbour in the given direction.
     */
    public Change mergeCell(Point point, Change direction) {
        Cell target = null;
        Cell source = null;
        Point sourcePosition = null;
        Point targetPosition = null;
        // For UP and LEFT the neighbour may be a placeholder, so target is resolved to the cell
        // that owns the span. Example: the cell above at (2,3) is a placeholder with origin (1,2),
        // so target becomes the cell at (1,2).
        if (direction == TableChange.MERGE_UP) {
            target = getRow(point.y - 1).getCell(point.x);
            if (target.getState() == 1) {
                targetPosition = new Point(target.getOrigin());
                target = getRow(targetPosition.y).getCell(targetPosition.x);
            } else {
                targetPosition = new Point(point.x, point.y - 1);
            }
            source = getRow(point.y).getCell(point.x);
            sourcePosition = new Point(point);
        } else if (direction == TableChange.MERGE_LEFT) {
            target = getRow(point.y).getCell(point.x - 1);
            if (target.getState() == 1) {
                targetPosition = new Point(target.getOrigin());
                target = getRow(targetPosition.y).getCell(targetPosition.x);
            } else {
                targetPosition = new Point(point.x - 1, point.y);
            }
            source = getRow(point.y).getCell(point.x);
            sourcePosition = new Point(point);
        } else if (direction == TableChange.MERGE_RIGHT) {
            target = getRow(point.y).getCell(point.x);
            targetPosition = new Point(point);
            // RIGHT takes the first column past the target's span. Example: target at (1,0) with
            // colSpan 2 gives source (3,0).
            source = getRow(point.y).getCell(point.x + target.getColSpan());
            sourcePosition = new Point(point.x + target.getColSpan(), point.y);
        } else if (direction == TableChange.MERGE_DOWN) {
            target = getRow(point.y).getCell(point.x);
            targetPosition = new Point(point);
            // DOWN takes the first row below the target's span.
            source = getRow(point.y + target.getRowSpan()).getCell(point.x);
            sourcePosition = new Point(point.x, point.y + target.getRowSpan());
        }
        // update=true, so merge rebuilds the grid itself.
        return merge(target, targetPosition, source, sourcePosition, direction, true);
    }

    /**
     * Folds the source cell into the target: its element, content and span. Horizontal or adjacent
     * vertical merges re-own content in place, while other vertical merges copy tokens and move
     * paragraphs behind the target. The source slot becomes a placeholder pointing at
     * targetPosition.
     */
    Change merge(Cell target, Point targetPosition, Cell source, Point sourcePosition, Change direction, boolean update) {
        prepareMerge(target, source);
        // The source element is detached from its row element, and mergeElements then folds it
        // into the target element.
        getRow(sourcePosition.y).getElement().removeChild(source.getElement(), false);
        ElementUtils.mergeElements(source.getElement(), target.getElement(), document);
        // start is the target's end before anything moves, and length is the source's size in
        // tokens.
        int start = target.getEndIndex();
        int length = source.getLength();
        Vector ranges = new Vector<>();
        Segment followingFirstParagraph = null;
        // The source spans are read before its slot is replaced.
        int rowSpan = source.getRowSpan();
        int colSpan = source.getColSpan();
        Row sourceRow = getRow(sourcePosition.y);
        Segment[] paragraphs;
        // Horizontal merges, and vertical ones where the source content begins right where the
        // target ends, need no token moves.
        if (direction != TableChange.MERGE_DOWN && direction != TableChange.MERGE_UP || target.getEndIndex() == source.getStartIndex()) {
            // the content is already in place, only the cells change
            EditorDocument editorDocument = (EditorDocument) document;
            Element2 targetElement = target.getElement();
            for (int index = 0; index < source.getChildCount(); index++) {
                Object child = source.getChild(index);
                if (child instanceof Segment) {
                    Segment paragraph = (Segment) child;
                    HtmlElement element = (HtmlElement) paragraph.getElement();
                    // Only paragraphs owned directly by a "td" or "th" element change owner, together
                    // with the tokens that element owns directly.
                    if (element.getTagName().equals("td") || element.getTagName().equals("th")) {
                        int end = paragraph.getEnd();
                        for (int tokenIndex = paragraph.getStart(); tokenIndex < end; tokenIndex++) {
                            Token token = editorDocument.getToken(tokenIndex);
                            if (token.getElement() == element) {
                                token.setElement(targetElement);
                            }
                        }
                        paragraph.setElement(targetElement);
                    }
                } else if (((TableLayout) child).getElement() == source.getElement()) {
                    ((TableLayout) child).setParentElement(source.getElement());
                }
                // Every child, paragraph or nested table, joins the target in order.
                target.addChild(child);
            }
            // The source slot becomes a placeholder so the row keeps its width and lookups there
            // lead to the target.
            sourceRow.removeCell(sourcePosition.x);
            Cell placeholder = new Cell(null, null, 0, null);
            placeholder.setState(1);
            placeholder.setOrigin(targetPosition.x, targetPosition.y);
            sourceRow.insertCell(placeholder, sourcePosition.x);
            // Placeholders of the source's own span are re-pointed to the target so that area
            // stays covered.
            if (rowSpan > 1 || colSpan > 1) {
                int lastRow = sourcePosition.y + rowSpan;
                for (int y = sourcePosition.y; y < lastRow; y++) {
                    Row row = getRow(y);
                    int size = row.cells.size();
                    for (int x = sourcePosition.x; x < sourcePosition.x + colSpan && x < size; x++) {
                        Cell spanned = row.getCell(x);
                        if (spanned.getState() == 1 && sourcePosition.equals(spanned.getOrigin())) {
                            spanned.setOrigin(targetPosition.x, targetPosition.y);
                        }
                    }
                }
            }
            // For an adjacent vertical merge rowSpan grows by the source's, for example 1 plus 2
            // gives 3, heights are combined, and the change is reported as MERGE_RIGHT since no
            // content moved.
            if (direction != TableChange.MERGE_LEFT && direction != TableChange.MERGE_RIGHT) {
                if (direction == TableChange.MERGE_DOWN || direction == TableChange.MERGE_UP) {
                    target.setRowSpan(target.getRowSpan() + rowSpan);
                    target.setAttribute("height", combineSizes(target.getAttribute("height"), source.getAttribute("height")));
                    direction = TableChange.MERGE_RIGHT;
                }
            } else {
                target.setColSpan(target.getColSpan() + colSpan);
                target.setAttribute("width", combineSizes(target.getAttribute("width"), source.getAttribute("width")));
            }
            // Every paragraph of the enlarged target counts as changed.
            paragraphs = content.getParagraphs(target.getStartIndex(), target.getLength());
            if (update) {
                rebuildGrid();
                updateCells();
            }
        } else {
            // the source content has to be moved behind the target content
            boolean atTableEnd = false;
            // Checked before positions shift; when set, the table's end paragraph is added to the
            // changes at the end.
            if (source.getEndIndex() == getEndIndex()) {
                atTableEnd = true;
            }
            Vector changedParagraphs = new Vector<>();
            // The changed set starts with all of the target's paragraphs.
            Segment[] targetParagraphs = content.getParagraphs(target.getStartIndex(), target.getLength());
            for (int index = 0; index < targetParagraphs.length; index++) {
                changedParagraphs.addElement(targetParagraphs[index]);
            }
            Vector copiedTokens = new Vector<>();
            int sourceStart = source.getStartIndex();
            Element2 sourceElement = source.getElement();
            Element2 targetElement = target.getElement();
            Hashtable pairedTokens = new Hashtable<>();
            // Clones each source token. Tokens owned by the source cell element are given to the
            // target element, and the rest keep their owner. The copies are inserted only after
            // the paragraph bookkeeping below.
            for (int index = 0; index < length; index++) {
                Token token = document.getToken(sourceStart + index);
                Token copy = (Token) token.clone();
                HtmlElement element = (HtmlElement) token.getElement();
                if (token instanceof PairedToken) {
                    pairedTokens.put(token, copy);
                }
                if (element == sourceElement) {
                    copy.setElement(targetElement);
                } else {
                    copy.setElement(element);
                }
                copiedTokens.addElement(copy);
            }
            // link the copied tokens with the copies of their partners
            Enumeration enumeration = pairedTokens.elements();
            while (enumeration.hasMoreElements()) {
                PairedToken pairedToken = (PairedToken) enumeration.nextElement();
                Token partner = null;
                // The map is keyed by original tokens. A copy is relinked only when its partner is
                // found in the map, meaning the partner lay inside the copied range.
                if (pairedToken instanceof OpenToken) {
                    partner = ((OpenToken) pairedToken).getCloseToken();
                } else if (pairedToken instanceof CloseToken) {
                    partner = ((CloseToken) pairedToken).getOpenToken();
                }
                if (partner != null) {
                    Object partnerCopy = pairedTokens.get(partner);
                    if (partnerCopy != null) {
                        pairedToken.setPartner(partnerCopy);
                    }
                }
            }
            // targetEnd is the insertion point. The cell starting there, in this table or in the
            // enclosing one from getTableAt, has its first paragraph remembered so it can be
            // swapped once content lands in front of it.
            int targetEnd = target.getEndIndex();
            Cell followingCell = getCellAt(targetEnd);
            TableLayout outerTable;
            if (followingCell == null && (outerTable = document.getTableAt(targetEnd)) != null) {
                followingCell = outerTable.getCellAt(targetEnd);
            }
            if (followingCell != null) {
                followingFirstParagraph = followingCell.getFirstParagraph();
            }
            // Ranges record where the source paragraphs were before the move.
            Segment[] sourceParagraphs = content.getParagraphs(source.getStartIndex(), source.getLength());
            for (int index = 0; index < sourceParagraphs.length; index++) {
                ranges.addElement(new Point(sourceParagraphs[index].getStart(), sourceParagraphs[index].getLength()));
            }
            int offset = 0;
            Segment moved = null;
            Segment sourceFirstParagraph = source.getFirstParagraph();
            // Source positions and the paragraph at its end are captured before anything shifts.
            int oldSourceStart = source.getStartIndex();
            int sourceEnd = source.getEndIndex();
            Segment sourceEndParagraph = content.getParagraph(sourceEnd);
            // Cell starting where the source ends, searched in this table and then in the
            // enclosing table.
            Cell cellAfterSource = getCellAt(sourceEnd);
            TableLayout sourceOuterTable;
            if (cellAfterSource == null && (sourceOuterTable = document.getTableAt(sourceEnd)) != null) {
                cellAfterSource = sourceOuterTable.getCellAt(sourceEnd);
            }
            // offset accumulates the inserted length so each child lands after the one before.
            for (int index = 0; index < source.getChildCount(); index++) {
                Object child = source.getChild(index);
                if (child instanceof Segment) {
                    Segment paragraph = (Segment) child;
                    // Paragraph objects are swapped. The one at the insertion point is shifted
                    // past a gap of the source paragraph's length and takes its owner and type,
                    // then joins the target. The source paragraph object is set at the insertion
                    // point.
                    moved = content.getParagraph(targetEnd + offset);
                    content.shift(targetEnd + offset, paragraph.getLength());
                    content.insertParagraph(targetEnd + offset + paragraph.getLength(), moved, document, false);
                    if (paragraph.getElement() == sourceElement) {
                        moved.setElement(targetElement);
                    } else {
                        moved.setElement(paragraph.getElement());
                    }
                    moved.setType(paragraph.getType());
                    content.setParagraph(targetEnd + offset, paragraph);
                    target.addChild(moved);
                    changedParagraphs.addElement(moved);
                    offset += paragraph.getLength();
                } else {
                    // A nested table is relocated to the insertion point, and relocate's return
                    // value advances offset. Its paragraphs are marked changed, and moved ends as
                    // its last one.
                    offset += ((TableLayout) child).relocate(targetEnd + offset);
                    target.addChild(child);
                    if (((TableLayout) child).getElement() == source.getElement()) {
                        ((TableLayout) child).setParentElement(source.getElement());
                    }
                    Segment[] tableParagraphs = ((TableLayout) child).getParagraphs();
                    for (int paragraphIndex = 0; paragraphIndex < tableParagraphs.length; paragraphIndex++) {
                        moved = tableParagraphs[paragraphIndex];
                        changedParagraphs.addElement(moved);
                    }
                }
            }
            // The paragraph after the last moved one is marked changed as well.
            changedParagraphs.addElement(document.getNextParagraph(moved));
            // Copies go in at targetEnd, targetEnd + 1 and so on, keeping their order.
            for (int index = 0; index < length; index++) {
                ((EditorDocument) document).tokenList.insertToken(targetEnd + index, (Token) copiedTokens.elementAt(index));
            }
            // The following cell's old first paragraph is replaced by the one now after the
            // target's last paragraph.
            if (followingCell != null) {
                followingCell.removeParagraph(followingFirstParagraph);
                followingCell.addParagraph(document.getNextParagraph(target.getLastParagraph()));
            }
            Segment replacement;
            // The source's first paragraph object is reused for the old source position; if a cell
            // starts there, it becomes that cell's first paragraph.
            if (cellAfterSource != null) {
                sourceEndParagraph = cellAfterSource.getFirstParagraph();
                replacement = sourceFirstParagraph;
                cellAfterSource.removeParagraph(sourceEndParagraph);
                cellAfterSource.insertParagraph(0, replacement);
            } else {
                replacement = sourceFirstParagraph;
            }
            // The replacement copies every attribute of the paragraph that was at the source end,
            // so it stands in for it.
            moveParagraphs(sourceEnd, sourceEnd - oldSourceStart, changedParagraphs);
            replacement.setElement(sourceEndParagraph.getElement());
            replacement.setType(sourceEndParagraph.getType());
            replacement.setIndent(sourceEndParagraph.getIndent());
            replacement.setAlignment(sourceEndParagraph.getAlignment());
            replacement.setDirection(sourceEndParagraph.getDirection());
            replacement.setStyle(sourceEndParagraph.getStyle());
            replacement.setLevel(sourceEndParagraph.getLevel());
            replacement.setFlags(sourceEndParagraph.getFlags());
            // The source slot becomes a placeholder for the target, the same as in the adjacent
            // branch.
            sourceRow.removeCell(sourcePosition.x);
            Cell placeholder = new Cell(null, null, 0, null);
            placeholder.setState(1);
            placeholder.setOrigin(targetPosition.x, targetPosition.y);
            sourceRow.insertCell(placeholder, sourcePosition.x);
            if (rowSpan > 1 || colSpan > 1) {
                int lastRow = sourcePosition.y + rowSpan;
                for (int y = sourcePosition.y; y < lastRow; y++) {
                    Row row = getRow(y);
                    int size = row.cells.size();
                    for (int x = sourcePosition.x; x < sourcePosition.x + colSpan && x < size; x++) {
                        Cell spanned = row.getCell(x);
                        if (spanned.getState() == 1 && sourcePosition.equals(spanned.getOrigin())) {
                            spanned.setOrigin(targetPosition.x, targetPosition.y);
                        }
                    }
                }
            }
            // This branch is reached only for UP and DOWN, so rowSpan and height grow without a
            // direction test.
            target.setRowSpan(target.getRowSpan() + rowSpan);
            target.setAttribute("height", combineSizes(target.getAttribute("height"), source.getAttribute("height")));
            if (update) {
                rebuildGrid();
                updateCells();
            }
            if (atTableEnd) {
                changedParagraphs.addElement(document.getParagraph(getEndIndex()));
            }
            paragraphs = new Segment[changedParagraphs.size()];
            changedParagraphs.copyInto(paragraphs);
        }
        // The adjacent branch leaves ranges empty, so points stays null there.
        Point[] points = null;
        if (ranges.size() > 0) {
            points = new Point[ranges.size()];
            ranges.copyInto(points);
        }
        // direction may have been changed to MERGE_RIGHT above.
        return new TableChange(start, length, null, paragraphs, points, this, direction);
    }
}
