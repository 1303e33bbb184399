/*
 * Keeps a table's grid of rows and cells in step with the owning document's element tree and text
 * while rows and columns are inserted or removed. Rows are held in a Vector of Row objects; a cell
 * with state 1 is covered by a spanning cell, and its location() Point gives that cell's column
 * (x) and row (y). Each public edit changes three things together: the tr/td HtmlElement nodes,
 * the document text and paragraphs (one line break per real new cell), and the row and column
 * spans. It then calls removeHiddenCells and fillSpans to settle the grid, and returns a
 * SpecialRegion describing the offset, length, cells and paragraphs touched.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorContext;
import com.dallator.eop.editor.document.html.DocumentElement;
import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.document.html.HtmlElement;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Table structure of a document: its rows of cells and the edits on them.
 */
public class TableLayout implements Cloneable {

    public static final int defaultSpan = 1;
    public static int defaultBorder = 1;
    /**
     * Compared with Cell.getSpan() in the width helpers: a value equal to ACTION_SHRINK marks a
     * pixel width there, while a value equal to defaultBorder marks a percent width.
     */
    public static int ACTION_SHRINK = 2;
    public static int KIND_NONE = 0;
    public static int ALIGN_START = 1;
    public static int ALIGN_END = 2;
    public static int ALIGN_DEFAULT = 1;
    public static final String[] CELL_TAGS = {"th", "td"};
    static final String DEFAULT_SIZE = "20";

    /**
     * Owning document; every edit casts it to HtmlDocument to reach the caret, the editor context
     * and the character tokens, so the owner must be an HtmlDocument.
     */
    DocumentModel owner = null;
    ParagraphManager content;
    DocumentListener2 context = null;
    /**
     * Index in this Vector is the row index used by getRow and by the y of covered cells'
     * locations.
     */
    private Vector rows = null;        // rows of the table
    private boolean modified = false;
    HtmlElement attributes = null;
    private String cellId = null;
    private int baseIndex = TableLayout.defaultBaseIndex;
    private StringBuffer buffer = null;
    private int[] columnWidths = null;
    private int count = 0;

    /**
     * Inserts a new row before or after the row at the given index.
     */
    public Selection insertRow(int idx, boolean after) throws Exception {

        // check whether to insert before or after the given row
        int index = (after) ? idx + 1 : idx;

        Vector v = new Vector();
        int rows = getRowCount();
        // index may equal the row count (append after the last row) but not exceed it; a negative
        // idx or a larger index ends in the plain Exception at the end of the method.
        if ((rows >= index) && (idx >= 0)) {
            int offsetAfter = 0;
            HtmlElement tr = null, td = null;
            Segment lastSegment = null;
            Cell inserted = null;
            Cell temp = null;
            // Caret styles are applied to the new tr and td elements so typed text in the new row
            // matches the current formatting.
            Hashtable _props = ((HtmlDocument) owner).caret.getProperties();

            Hashtable _underlined = ((HtmlDocument) owner).caret.getUnderlineProperties();
            EditorContext context = ((HtmlDocument) owner).editor;
            Row otherRow = null;
            tr = new HtmlElement("tr");
            // When appending, the new row's text starts at the bottom offset of the last row; if
            // an enclosing table owns that offset, its cell there is kept in temp so its paragraph
            // can be relinked after insertion.
            if (rows == index) { // appending after the last row
                otherRow = getRow(index - 1);
                offsetAfter = otherRow.getBottom();
                TableLayout table2 = owner.getTableAt(offsetAfter);
                if (table2 != null)
                    temp = table2.getSpannedCell(offsetAfter);
            } else { // simple insert
                otherRow = getRow(index);
                offsetAfter = otherRow.getTop();
            }

            // The tr element is placed in the tree before the grid is touched, so the Row built
            // below already wraps an attached element.
            isTopOrBottomEdge(idx, after, tr);


            // Must run before the new row is added to the grid, so the rowspans of cells from rows
            // above grow by one and cover the new row.
            boundaryCheck(index, otherRow);

            tr.applyStyles(_props, _underlined, context);

            Segment segment = owner.getParagraphAt(offsetAfter);
            Row row = new Row(tr);
            int numberOfCells = otherRow.elements.size();

            // a height on any cell of the given row is carried over to the new cells
            boolean newRowNeedsHeightSet = false;
            // Heights are read from row idx, the row the caller pointed at, and not from otherRow,
            // which differs when appending after it.
            Cell[] existingCells = getRow(idx).toArray();
            for (int x = 0; x < existingCells.length; x++) {
                if (existingCells[x].getElement() != null) {
                    if (existingCells[x].getElement().getAttributes().getValue("height") != null) {
                        newRowNeedsHeightSet = true;
                        break;
                    }
                }
            }
            String height = null;
            if (newRowNeedsHeightSet) {
                height = getRow(idx).setContent(context.getPreferences().getLineHeight());
            }

            Cell newCell = null;
            int numberIncSpancells = 0;
            for (int k = 0; k < numberOfCells; k++) {
                // Only real cells add a line break, so each covered cell pulls later offsets back
                // by one; with offsetAfter 40 and cells real, covered, real, the breaks go at 40
                // and 41.
                int tempOffset = offsetAfter + k - numberIncSpancells;

                newCell = new Cell(otherRow.elementAt(k).getAttribute("width"), height, 0, null);


                // Covered columns get a covered placeholder; when the spanning cell sits in the
                // same row (loc.y equals that row's index), the new row's cell at loc.x grows one
                // column wider to mirror the horizontal span.
                if ((otherRow.elementAt(k)).getState() == 1) {

                    Point loc = (otherRow.elementAt(k)).location();
                    if (loc == null)
                        newCell.setState(1);
                    else if (loc.y != indexOfRow(otherRow))
                        newCell.setState(1);
                    else {
                        newCell.setState(1);
                        Cell rc = row.elementAt(loc.x);
                        rc.setColSpan(rc.colSpan() + 1);
                    }
                    // Counts covered columns both for the offset shift above and for the cell
                    // count reported in the result.
                    numberIncSpancells += 1;

                } else {
                    td = new HtmlElement("td");
                    newCell.setElement(td);
                    tr.appendChild((DocumentNode) td);
                    td.applyStyles(_props, _underlined, context);
                    inserted = newCell;
                    // Each real cell owns one line break in the document text; the returned
                    // paragraph is collected for the result.
                    lastSegment = inserted.insertLineBreak(tempOffset);
                    v.addElement(lastSegment);
                    // The new cell takes its column number from the cell it sits under.
                    newCell.setColumn((otherRow.elementAt(k)).column());
                }
                row.addElement(newCell);

            }

            insertRow(row, index);
            // The paragraph after the last inserted break is the one that now follows the new row.
            Segment lastSeg = owner.nextParagraph(lastSegment);
            v.addElement(lastSeg);
            // If the paragraph that started at offsetAfter is no longer the one after the new row,
            // the cell that held it is relinked: the next row's first cell when inserting before a
            // row, or the enclosing table's cell when appending.
            if (segment != lastSeg) {
                if (rows > index) {
                    Cell firstCell = otherRow.getFirstAt(0);
                    Cell nextNode = firstCell.cellAtOffset(firstCell.startOffset());
                    nextNode.removeParagraph(segment);
                    nextNode.findInsertIndex(lastSeg);
                } else if (rows == index && temp != null) {
                    temp.removeParagraph(segment);
                    temp.findInsertIndex(lastSeg);
                }
            }
            removeHiddenCells();
            fillSpans();
            Row currentRow = getRow(index);
            // The paragraph at the table's end index is added once, so the region also covers the
            // table's closing paragraph.
            Segment last2 = owner.getParagraphAt(getEndIndex());
            if (!(v.contains(last2)))
                v.addElement(last2);
            Segment[] segs = new Segment[v.size()];
            v.copyInto(segs);
            // Length is the number of real cells, which equals the number of line breaks inserted.
            return new SpecialRegion(
                    offsetAfter,
                    numberOfCells - numberIncSpancells,
                    currentRow.toArray(),
                    segs, this, SpecialRegion.NONE2
            );
        } else
            throw new Exception();
    }

    /**
     * Places the new row element before or after the element of the row at the given index.
     */
    void isTopOrBottomEdge(int index, boolean after, DocumentElement tr) {

        // The count is read but not used here.
        getRowCount();

        // The reference row's tr element and its parent decide where the new tr goes: appended to
        // that parent, after the reference tr, or before it.
        DocumentElement table2 = getRow(index).document;
        DocumentElement table1 = (DocumentElement) table2.getParent();

        if (!table1.getTagName().equalsIgnoreCase("table")
                && (table1.getTagName().equalsIgnoreCase("table") || table1.getFirstChild().equals(table2))
                && after) {
            table1.appendChild((DocumentNode) tr);
        } else if (after) {
            table2.getParent().insertBefore(tr, table2.getNextSibling());
        } else {
            table2.getParent().insertBefore(tr, table2);
        }
    }

    /**
     * Extends the row span of the cells above that reach into the new row.
     */
    void boundaryCheck(int index, Row row) {

        // Row 0 has no rows above it, so no span can reach into a row inserted there.
        if (index == 0)
            return;

        int numberOfCells = row.size();
        Cell cell = null;

        for (int k = 0; k < numberOfCells; k++) {
            cell = row.elementAt(k);
            if (cell.getState() != 1)
                continue;
            Point point = cell.location();
            if (point == null) {
                continue;
            }

            // Only spanning cells from rows above index are extended; the others get their own
            // placeholders in insertRow.
            if (point.y < index) {
                cell = getRow(point.y).elementAt(point.x);

                int rowSpan = cell.rowSpan();
                int colSpan = cell.colSpan();

                cell.setRowSpan(rowSpan + 1);

                // Skips the rest of the spanning cell's columns so its rowspan grows once; for a
                // cell at x 1 with colspan 3 met at k 1, k moves to 3 and the loop step to 4.
                k += (colSpan - (k - point.x) - 1);
            }
        }
    }

    /**
     * Inserts a new cell into every row, before or after the column at the given index, and returns a
     * <code>Selection</code> holding the new cells.
     */
    public Selection mergeCells(int fIndex, boolean second, boolean toRight) throws Exception {

        // sIndex is where the new cell is inserted in each row: after column fIndex when second is
        // set, else at fIndex itself.
        int sIndex = second ? fIndex + 1 : fIndex;
        Vector segmentVec = new Vector();
        Vector newCells = new Vector();
        int rows = getRowCount();
        // An empty table or a negative column index ends in the plain Exception at the end.
        if ((rows != 0) && (fIndex >= 0)) {

            int numberOfCells;
            Row row = null;
            Cell cell = null, nextNode = null;
            int offset;
            Segment segment = null;
            Segment lastSegment = null;
            Hashtable _props = ((HtmlDocument) owner).caret.getProperties();
            Hashtable _underlined = ((HtmlDocument) owner).caret.getUnderlineProperties();

            Point point = null;
            Cell temp = null;
            HtmlDocument document = (HtmlDocument) owner;
            // Computed once, before any row changes, so every row splits the same column width.
            String widths[] = splitWidths(fIndex, second);


            for (int k = 0; k < rows; k++) {

                row = getRow(k);
                numberOfCells = row.size();
                // Rows too short to reach column fIndex get no new cell.
                if (numberOfCells > fIndex) {


                    cell = row.elementAt(fIndex);
                    nextNode = (numberOfCells <= sIndex) ? null : row.elementAt(sIndex);
                    Cell nCell = null;

                    // Span case: either the cell at fIndex is covered, or the next cell is covered
                    // by the fIndex cell itself in this same row (nCell is then that spanning
                    // cell).
                    if ((cell.getState() == 1) || (null != nextNode && 1 == nextNode.getState() &&
                            null != (point = nextNode.location()) && k == point.y &&
                            cell == (nCell = row.elementAt(point.x)))) {


                        // A covered cell whose spanning cell lies in another row, at or right of
                        // fIndex, or outside this row's tr element is skipped; the spanning cell's
                        // own row handles that column.
                        if (null == nCell
                                && (null == (point = cell.location()) || k != point.y ||
                                fIndex <= point.x || !(nCell = row.elementAt(point.x)).getElement().isChildOf
                                ((DocumentNode) row.getDocument()))) {

                            continue;
                        }


                        // When inserting before the column, or when the new column falls inside
                        // the same span, the spanning cell grows one column instead of getting a
                        // neighbour, and the rows it covers are skipped.
                        if (!second || (cell == nCell) || (null != nextNode &&
                                1 == nextNode.getState() && point.equals(nextNode.location()))) {

                            nCell.setColSpan(nCell.colSpan() + 1);
                            nCell.getElement().applyStyles(_props, _underlined, document.editor);
                            k += cell.rowSpan() - 1;
                            continue;

                        }

                        // A next cell covered by a different spanning cell that meets these tests
                        // is left alone; otherwise the new cell is added after the spanning cell
                        // nCell.
                        if (null != nextNode && 1 == nextNode.getState() &&
                                null != (point = nextNode.location()) && !point.equals(cell.location()) &&
                                (point.y >= k || point.x < sIndex ||
                                        getRow(point.y).elementAt(point.x).getElement().isChildOf
                                                ((DocumentNode) row.getDocument()))) {

                            continue;
                        } else {
                            cell = nCell;
                        }

                    }


                    // Only real cells get a neighbour; covered cells reaching here were already
                    // handled or skipped above.
                    if (cell.getState() != 1) {
                        HtmlElement td = new HtmlElement("td");
                        // The new cell's line break goes at the end of the cell when inserting
                        // after it, else at its start.
                        offset = (second) ? cell.endOffset() : cell.startOffset();

                        // The td goes at the end of the tr when no cell follows, otherwise before
                        // the next real cell or right after the current cell's element.
                        if (null == nextNode)
                            row.getDocument().appendChild((DocumentNode) td);
                        else
                            row.getDocument().insertBefore(td,
                                    (nextNode.getState() != 1) ? nextNode.getElement() : cell.getElement().getNextSibling());


                        td.applyStyles(_props, _underlined, document.editor);

                        segment = owner.getParagraphAt(offset);

                        temp = getSpannedCell(offset);


                        TableLayout table1 = null;

                        // In the last row, when the new cell is the row's last, the offset can
                        // fall in an enclosing table, whose cell there must be relinked.
                        if (temp == null && k == rows - 1 && numberOfCells == sIndex &&
                                (table1 = owner.getTableAt(offset)) != null)
                            temp = table1.getSpannedCell(offset);

                        String widthStr = null;
                        // Inserting to the left copies the width of column fIndex; inserting to
                        // the right gives the two halves from splitWidths to the old and new
                        // cells.
                        if (!toRight) {
                            if (fIndex < numberOfCells)
                                widthStr = row.elementAt(fIndex).getAttribute("width");
                        } else {
                            if (widths != null) {
                                widthStr = widths[1];
                                cell.setAttribute("width", widths[0]);
                            }
                        }
                        Cell newCell = new Cell(widthStr, row.getProperties().getAttribute("height"), 0, td);
                        lastSegment = newCell.insertLineBreak(offset);
                        newCell.setColumn(cell.column());

                        segmentVec.addElement(lastSegment);

                        // The cell that held the paragraph at offset is switched to the paragraph
                        // after the new break, so its paragraph list stays contiguous.
                        if (temp != null) {

                            temp.removeParagraph(segment);


                            temp.findInsertIndex(owner.nextParagraph(lastSegment));
                        }

                        int rowSpan = cell.rowSpan();

                        // A new cell beside a cell spanning several rows takes the same rowspan,
                        // and the rows it covers get no cell of their own.
                        if (rowSpan > 1) {
                            newCell.setRowSpan(rowSpan);

                            k += rowSpan - 1;
                        }

                        row.insertElementAt(newCell, sIndex);
                        newCells.addElement(newCell);

                    }

                }

            }

            removeHiddenCells();
            fillSpans();

            Segment[] segs = new Segment[segmentVec.size()];
            segmentVec.copyInto(segs);
            Cell[] cells = new Cell[newCells.size()];
            newCells.copyInto(cells);
            // With no new cell the region starts at the top of row 0 and has zero length.
            return new SpecialRegion(
                    cells.length > 0 ? cells[0].startOffset() : getRow(0).getTop(),
                    cells.length,
                    cells,
                    segs,
                    this,
                    SpecialRegion.LIST_ITEM);
        } else
            throw new Exception();
    }

    /**
     * Splits the width of the given column into two halves, or returns null if the column has no width.
     */
    private String[] splitWidths(int index, boolean right) {

        // Returns the original cell's share first and the new cell's share second, or null when
        // the chosen width is zero.
        String[] widths = null;
        int val = 0;

        int[] vals = columnSpanSizes(index);
        // For an unset or percent table width the pixel value (vals[0]) is preferred and the
        // percent one used only when it is zero; a fixed table width prefers the percent value.
        if (!hasWidth() || getWidth().indexOf("%") != -1) { // table width unset or given in percent

            val = vals[0] == 0 ? vals[1] : vals[0];
            if (val != 0) {
                // An odd value gives the larger half to the first entry: 45 splits into 23 and 22.
                int left = val / 2;
                if (vals[0] != 0) {
                    widths = new String[]{formatSizeValue(false, val - left), formatSizeValue(false, left)};
                } else {
                    widths = new String[]{formatSizeValue(true, val - left), formatSizeValue(true, left)};
                }
            }
        } else {
            // table width given as a fixed value
            val = vals[1] == 0 ? vals[0] : vals[1];
            if (val != 0) {
                int left = val / 2;
                if (vals[1] != 0) {
                    widths = new String[]{formatSizeValue(true, val - left), formatSizeValue(true, left)};
                } else {
                    widths = new String[]{formatSizeValue(false, val - left), formatSizeValue(false, left)};
                }
            }
        }
        return widths;
    }

    private String formatSizeValue(boolean addPx, int val) {
        // A true flag returns the bare number; false appends a percent sign, so 25 gives "25%".
        return addPx ? (val + "") : (val + "%");
    }

    /**
     * Accepts a trailing percent sign, a two-letter px or pt unit, or a bare number; any other
     * text makes Integer.valueOf throw NumberFormatException.
     */
    private int parseLength(String s) {
        s = s.trim();
        int val = 0;
        if (s.lastIndexOf('%') == (s.length() - 1)) {
            val = Integer.valueOf(s.substring(0, s.length() - 1));
        } else if (s.endsWith("px") || s.endsWith("pt")) {
            val = Integer.valueOf(s.substring(0, s.length() - 2));
        } else {
            val = Integer.valueOf(s);
        }

        return val;
    }

    /**
     * @return the largest widths of the unspanned single-column cells of the given column, one per width kind
     */
    private int[] columnSpanSizes(int col) {

        // Covered cells and cells spanning several columns are skipped so only widths that belong
        // to this one column count.
        int rows = getRowCount();
        Row row = null;
        int pixels = 0;
        int percent = 0;
        for (int k = 0; k < rows; k++) {
            row = getRow(k);
            if (row.size() > col) {
                Cell cell = row.elementAt(col);
                if (cell.getState() == 1)
                    continue;

                if (cell.colSpan() > 1)
                    continue;
                if (cell.getSpan() == defaultBorder) {
                    percent = Math.max(percent, cell.getHeight());
                } else if (cell.getSpan() == ACTION_SHRINK)
                    pixels = Math.max(pixels, cell.getHeight());
            }
        }

        // The order is pixels then percent; a zero means no single-column cell in that column has
        // a width of that kind.
        return new int[]{pixels, percent};
    }

    /**
     * True only when the table width is exactly 100%, every real cell's span kind equals
     * ACTION_SHRINK, single-column cells in each column agree on one value, the column values add
     * up to 100 and each wider cell equals the sum of the columns it spans.
     */
    public boolean isFullPercentWidth() {
        if (!getWidth().toLowerCase().trim().equalsIgnoreCase("100%")) {
            return false;
        } else {
            int rows = getRowCount();
            int columns = getColumnCount();
            int cumulativeWidth = 0;
            List spanningCells = new ArrayList();
            Row row = null;
            int[] columnWidths = new int[columns];
            for (int k = 0; k < columns; k++) {
                // Stays -1 for a column without a single-column cell, and that -1 is added to the
                // total, which moves it off 100.
                int width = -1;
                // stops at the first row that does not reach this column
                for (int m = 0; m < rows && getRow(m).size() > k; m++) {
                    row = getRow(m);
                    Cell cell = row.elementAt(k);
                    if (cell.getState() == 1)
                        continue;

                    if (cell.getSpan() != ACTION_SHRINK) {
                        return false;
                    }
                    // Wider cells are checked after all column values are known.
                    if (cell.colSpan() > 1) {
                        spanningCells.add(new Point(k, m));
                    } else if (width == -1) {
                        width = cell.getHeight();
                    } else if (width != cell.getHeight()) {
                        return false;
                    }
                }
                columnWidths[k] = width;
                cumulativeWidth += width;
            }
            // For columns of 30 and 70 the total is 100; a cell spanning both must then hold 100.
            if (cumulativeWidth != 100)
                return false;
            for (int k = 0; k < spanningCells.size(); k++) {
                Point pt = (Point) spanningCells.get(k);
                Cell c = getRow(pt.y).elementAt(pt.x);
                int width = 0;
                for (int m = 0; m < c.colSpan(); m++) {
                    width += columnWidths[pt.x + m];
                }
                if (width != c.getHeight())
                    return false;

            }
        }
        return true;
    }

    /**
     * Lists a Point for each real cell in the column that spans more than one column.
     */
    private List spanningCellsInColumn(int col) {
        int rows = getRowCount();
        List results = new ArrayList();
        Row row = null;
        for (int k = 0; k < rows; k++) {
            row = getRow(k);
            if (row.size() > col) {
                Cell cell = row.elementAt(col);
                if (cell.getState() == 1)
                    continue;

                if (cell.colSpan() > 1)
                    results.add(new Point(k, col));

            }
        }
        return results;
    }

    /**
     * Removes Characters at an index position
     */
    protected void removeCharacters(int index, int numberOfChars,
                                    Vector removed) {
        // idx never advances: each deletion shifts the rest of the text left, so the next
        // character is always at the same offset.
        int idx = index;
        Token tkn = null;
        Segment segs[] = null;
        HtmlDocument document = (HtmlDocument) owner;
        for (int i = 0; i < numberOfChars; i++) {
            tkn = document.characters.getToken(idx);
            // A line break or space token ends a paragraph, so the paragraph after it is merged
            // into the one before, recorded in removed and dropped from the content.
            if ((owner.charAt(idx) == '\n') || (tkn instanceof SpaceToken)) {
                segs = content.getParagraphRange(idx, 2);
                content.joinParagraphs(segs[0], segs[1]);
                removed.addElement(segs[1]);
                content.removeParagraph(segs[1]);
            }

            // The token is reset and removed before the character so the token list and text stay
            // the same length.
            tkn.reset();
            document.characters.removeToken(idx);
            content.deleteText(idx, 1);
        }
    }

    /**
     * Extracts Characters at an index position
     */
    protected void extractCharacters(int index, int numberOfChars,
                                     Vector removed) {
        int idx = index;
        Token tkn = null;
        HtmlDocument document = (HtmlDocument) owner;

        for (int i = 0; i < numberOfChars; i++) {
            tkn = document.characters.getToken(idx);

            // Unlike removeCharacters, paragraphs ending here are only recorded and not joined.
            if ((owner.charAt(idx) == '\n') || (tkn instanceof SpaceToken)) {
                removed.addElement(content.getParagraphAt(idx));
                content.deleteText(idx, 1);
            } else {

                content.deleteText(idx, 1);
            }

            tkn.reset();
            document.characters.removeToken(idx);
        }
    }

    /**
     * Removes the row element from this table at the given index and returns a <code>Selection</code> containing
     * all cells of the removed row.
     */
    public Selection removeRow(int index) throws ArrayIndexOutOfBoundsException {

        // An index outside the Vector throws ArrayIndexOutOfBoundsException before anything is
        // changed.
        Row rowToRemove = (Row) rows.elementAt(index);
        Cell cells[] = rowToRemove.toArray();
        int offset = rowToRemove.getTop();
        int length = rowToRemove.getHeight();
        // Paragraphs are captured before deletion, one position past the row's text, so the region
        // lists everything the row held.
        Segment segments[] = owner.getParagraphs(offset,
                length + 1);
        Vector segVec = new Vector();
        Cell _temp = null;
        HtmlDocument document = (HtmlDocument) owner;
        Segment segment = null;
        Segment firstSegment = null;
        int offset2 = rowToRemove.getBottom();
        _temp = getSpannedCell(offset2);
        TableLayout table = null;
        // If no cell of this table starts at the row's bottom, an enclosing table's cell is used
        // only when it starts exactly there.
        if (_temp == null && (table = owner.getTableAt(offset2)) != null) {

            _temp = table.getSpannedCell(offset2);
            if (_temp != null && _temp.startOffset() != offset2)
                _temp = null;

        }
        // The cell after the row gets the removed row's first paragraph in place of its own, so
        // that paragraph object outlives the deletion.
        if (_temp != null) {
            segment = _temp.getFirstParagraph();
            firstSegment = rowToRemove.getFirstAt(0).getFirstParagraph();
            _temp.removeParagraph(segment);
            _temp.insertParagraph(0, firstSegment);
        } else if (offset2 != -1) {

            segment = document.getParagraphAt(offset2);

            firstSegment = rowToRemove.getFirstAt(0).getFirstParagraph();
            table = owner.getTableAt(offset2);

            if (table != null) {
                Cell next = table.getCellAtOffset(offset2);
                next.insertParagraph(next.indexOf((Object) segment), firstSegment);
                next.removeParagraph(segment);
            }
        }

        // Deletes the row's text, one character per line break and character, joining paragraphs
        // as it goes.
        removeCharacters(offset, length, segVec);


        // The kept paragraph takes the formatting of the paragraph it replaced, so the text after
        // the table looks unchanged.
        if (segment != null) {

            firstSegment.setAlignment(segment.getAlignment());
            firstSegment.setIndent(segment.getIndent());
            firstSegment.setListType(segment.getListType());
            firstSegment.setLeftMargin(segment.getLeftMargin());
            firstSegment.setRightMargin(segment.getRightMargin());
            firstSegment.setSpaceBefore(segment.getSpaceBefore());
            firstSegment.setSpaceAfter(segment.getSpaceAfter());
            firstSegment.setLineSpacing(segment.getLineSpacing());
        }
        // Trailing content of the removed tr moves to the previous row, or, for the first row, to
        // the table element's content buffer or the extra text.
        if (1 < rows.size() && null != rowToRemove.document.getTrailingContent()) {
            if (0 < index) {

                ((Row) rows.elementAt(index - 1)).document.setTrailingContent(new StringBuffer(rowToRemove.document.getTrailingContent()));
            } else {
                if (null == buffer && null == cellId) {

                    attributes.setContentBuffer(new StringBuffer(rowToRemove.document.getTrailingContent()));

                } else {
                    appendExtra(rowToRemove.document.getTrailingContent());
                }
            }
            rowToRemove.document.clearTrailingContent();
        }
        // Removes the tr element, and emptied wrappers above it up to the table element.
        detachChild(
                (DocumentElement) rowToRemove.getDocument().getParent(),
                rowToRemove.getDocument());
        Point p;
        Point p2 = null;
        Cell c = null;

        // Walks cells from the last column back so removals inside a row do not shift the columns
        // still to visit.
        for (int k = rowToRemove.elements.size() - 1; k >= 0; k--) {
            c = rowToRemove.elementAt(k);
            int rowSpan = c.rowSpan();
            int colSpan = c.colSpan();

            if ((c.getState() == 1) && c.location() != null) {
                p = c.location();

                // Consecutive covered cells of one wide spanning cell share a location, so p2
                // makes that cell's rowspan shrink once per row.
                if (!p.equals(p2)) {
                    Cell c2 = getRow(p.y).elementAt(p.x);
                    int rSpan = c2.rowSpan();
                    if (rSpan > 1) {
                        c2.setRowSpan(rSpan - 1);

                    }
                }
                p2 = p;
                continue;
            }
            // A spanning cell in the removed row takes its covered placeholders with it, in every
            // row it spans.
            if (rowSpan > 1 || colSpan > 1) {

                p = new Point(k, index);
                int end = index + rowSpan;
                for (int m = index; m < end; m++) {

                    Row r = getRow(m);
                    int numberOfCells = r.elements.size();
                    for (int n = k + colSpan - 1; n >= k && n < numberOfCells;
                         n--) {
                        c = r.elementAt(n);
                        if ((c.getState() != 1) || !p.equals(c.location()))
                            continue;
                        r.removeAt(n);

                    }
                }
            }

        }

        // The row leaves the grid only after span fixes, which still read it through
        // getRow(index).
        rows.removeElementAt(index);

        removeHiddenCells();

        fillSpans();

        return new SpecialRegion(
                offset,
                length,
                cells,
                segments,
                this,
                SpecialRegion.START);

    }

    void detachChild(DocumentElement parent, DocumentElement child) {

        if (parent == null || child == null)
            throw new IllegalArgumentException("can't remove node " + child);
        else if (!child.isChildOf((DocumentNode) parent))
            throw new IllegalArgumentException();


        parent.removeChild(child, true);

        // the parent is dropped as well once it has no children left
        DocumentElement table1 = parent;
        // Climbs from the tr's parent to the table element; an emptied wrapper such as a tbody is
        // removed and its parent checked next, and the walk stops at the first non-empty one.
        while (!table1.getTagName().equalsIgnoreCase("table")) {
            table1 = (DocumentElement) parent.getParent();

            if (parent.getChildCount() == 0) {
                table1.removeChild(parent, true);
                parent = table1;
            } else
                break;
        }
    }

}
