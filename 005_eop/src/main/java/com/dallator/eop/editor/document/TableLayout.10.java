/*
 * Models a table as rows of cells, each row wrapping one HTML element and keeping its cells in a
 * Vector in row order. The vector includes covered cells as well as visible ones. A row's document
 * extent runs from the start offset of its first visible cell to the end offset of its last
 * visible cell. Offset lookups, range queries and paragraph retrieval all build on that extent,
 * and paragraph retrieval goes through the enclosing table's content manager. Rows can also merge
 * attributes across their cells, and they cache a vertical-alignment code that attribute setters
 * invalidate. GridPosition gives points a column-major ordering.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.util.ColorUtil;

import java.awt.Color;
import java.awt.Point;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Holds the paragraph manager and table-level state shared by its rows; RowElement is an inner
 * class, so every row is bound to one TableLayout and reads that table's content.
 */
public class TableLayout implements Cloneable {

    public static final String[] CELL_TAGS = {"th", "td"};

    static final String fullWidth = "100%";
    static final String DEFAULT_PADDING = "20";
    public static final int DEFAULT_COLSPAN = 1;
    public static final int defaultSpan = 1;
    /**
     * Cell state codes: the row methods below compare getState() with the literals 0 and 1, which
     * match these two values.
     */
    public static int DEFAULT_ROWSPAN = 1;
    public static int STATE_VISIBLE = 0;
    public static int STATE_COVERED = 1;

    /**
     * Analog verticalAlign: code for a value of baseline, top
     */
    public static int ALIGN_NONE = 0;

    /**
     * Code getVAlign returns for middle, a missing valign or any unrecognised value; it is also
     * each row's starting verticalAlign.
     */
    public static int ALIGN_DEFAULT = 1;

    /**
     * Analog verticalAlign: code for a value of bottom.
     */
    public static int UNIT_PERCENT = 2;

    Element2 element = null;
    ParagraphManager content;

    DocumentListener2 context = null;
    private boolean modified = false;
    com.dallator.eop.editor.document.html.HtmlElement attributes = null;
    private int columnWidths[] = null;
    private int count = 0;

    public class RowElement {
        com.dallator.eop.editor.document.html.HtmlElement document = null;
        /**
         * Cached result of getVAlign, valid only while alignDirty is false.
         */
        private int verticalAlign = ALIGN_DEFAULT;
        /**
         * Starts true so the first getVAlign call parses the valign attribute; invalidate sets it
         * back to true.
         */
        private boolean alignDirty = true;
        /**
         * Raw Vector of Cell objects in row order, covered cells included.
         */
        Vector elements = null;
        private boolean cacheValid = true;

        public RowElement(com.dallator.eop.editor.document.html.HtmlElement element) {
            elements = new Vector();
            this.document = element;
        }

        protected void addElement(Cell e) {
            elements.addElement(e);
        }

        protected void insertElementAt(Cell cell, int index) {
            elements.insertElementAt(cell, index);
        }

        protected void transferElements(int iPos, RowElement source, int nCells) {

        }

        /**
         * For another table, builds a new row there on the same HTML element and moves the cells
         * over one by one as copyTo copies, so this row ends up empty; for its own table it
         * returns this row untouched.
         */
        RowElement cloneInto(TableLayout table) {
            RowElement result = null;

            if (table != TableLayout.this) {
                result = table.new RowElement(getDocument());
                while (!elements.isEmpty()) {
                    // Taking index 0 each turn keeps the cells in their original order in the
                    // result.
                    Cell e = (Cell) elements.remove(0);
                    result.addElement(e.copyTo(table));
                }
            } else {
                result = this;
            }
            return result;
        }

        /**
         * Walks the cells from last to first and checks only visible ones; each must have
         * needsSort set, succeed in collectContents on the list, and have an element owned by this
         * row's element. The walk stops at the first failure, so earlier cells are never
         * collected; an empty row returns true.
         */
        public boolean isSatisfied(List documentBoxes) {
            for (int i = elements.size() - 1; 0 <= i; i--) {
                Cell c = (Cell) elements.get(i);
                if (0 == c.getState()) {
                    if (!c.needsSort || !c.collectContents(documentBoxes) || c.getElement().getOwner() != document) {
                        return false;
                    }
                }
            }
            return true;
        }

        public void removeAt(int n) throws ArrayIndexOutOfBoundsException {
            elements.removeElementAt(n);
        }

        /**
         * Places every cell end to end, covered ones included: each placeContents call gets lo
         * plus the sizes returned so far. Example: lo=10 and cells returning 3 and 5 are placed at
         * 10 and 13, and the result is 8.
         */
        int layoutSize(int lo) {
            Enumeration each = elements.elements();
            Cell e = null;
            int result = 0;
            while (each.hasMoreElements()) {
                e = (Cell) each.nextElement();
                result += e.placeContents(lo + result);
            }

            return result;
        }

        /**
         * Chains visible cells across [lo, lo+length): a visible cell holding the current lo is
         * taken and lo jumps to its end, while a visible cell not holding lo is skipped. Once the
         * first cell is taken, every covered cell met afterwards is included. Example: A[0,4),
         * covered B, C[4,9) with lo=2 and length=5 gives A, B, C, and the loop stops when lo
         * reaches 9.
         */
        public Cell[] getElementsInRange(int lo, int length) {
            Vector vTemp = new Vector();
            int hi = lo + length;
            int nHasSpans = 0;

            for (int i = 0; i < elements.size() && lo < hi; i++) {
                Cell e = (Cell) elements.elementAt(i);
                if (e.getState() == 0) {
                    // take only a visible cell that covers the current start
                    if ((e.startOffset() <= lo) && (lo < e.endOffset())) {
                        vTemp.addElement(e);
                        lo = e.endOffset();
                        nHasSpans = 1; // have started
                    }
                } else {
                    if (nHasSpans != 0) {
                        vTemp.addElement(e);
                    }
                }
            }

            Cell[] pot = new Cell[vTemp.size()];
            vTemp.copyInto(pot);

            return pot;
        }

        public Cell[] toArray() {
            Cell[] pot = new Cell[elements.size()];
            elements.copyInto(pot);
            return pot;
        }

        /**
         * For a row with no visible cell this asks for top -1 and span 0.
         */
        public Segment[] getBoxes() {
            return content.getParagraphsInRange(getTop(), getSpan());
        }

        public int indexOf2(Cell e) {
            return elements.indexOf(e);
        }

        // skips the first index elements, then returns the next visible cell
        public Cell getFirstAt(int index) {
            Enumeration elts = elements.elements();
            while (elts.hasMoreElements()) {
                Cell e = (Cell) elts.nextElement();
                // index counts covered cells too. Example: with cells visible, covered, covered,
                // visible and index 2, the first two are skipped, the third is covered, and the
                // fourth is returned.
                if (0 < index) {
                    --index;
                } else if (e.getState() == 0) {
                    return e;
                }
            }
            return null;
        }

        /**
         * Returns the first visible cell whose rowSpan is exactly 1, or null.
         */
        public Cell findUnspanned() {
            Enumeration elts = elements.elements();
            while (elts.hasMoreElements()) {
                Cell cell = (Cell) elts.nextElement();
                if (cell.getState() == 0) {
                    if (cell.rowSpan() == 1) {
                        return cell;
                    }
                }
            }
            return null;
        }

        public boolean hasUnspanned() {
            return findUnspanned() != null;
        }

        public boolean hasSpanning() {
            Enumeration elts = elements.elements();
            boolean result = false;
            while (elts.hasMoreElements()) {
                Cell cell = (Cell) elts.nextElement();
                // && binds tighter than ||, so this is true for a visible cell spanning several
                // rows or for any covered cell.
                if ((cell.getState() == 0) //
                        && (1 < cell.rowSpan())//
                        || (cell.getState() == 1)) {
                    result = true;
                    break;
                }
            }
            return result;
        }

        public Cell firstElement() throws NoSuchElementException {
            return (Cell) elements.firstElement();
        }

        public Cell lastElement() throws NoSuchElementException {
            return (Cell) elements.lastElement();
        }

        public Cell lastVisibleElement() {
            for (int i = elements.size() - 1; i >= 0; i--) {
                Cell cell = (Cell) elements.elementAt(i);
                if (cell.getState() == 0) {
                    return cell;
                }
            }
            return null;
        }

        public Cell elementAt(int index) throws ArrayIndexOutOfBoundsException {
            return (Cell) elements.elementAt(index);
        }

        public int getTop() {
            // -1 marks a row without a visible cell; contains2 relies on that.
            Cell top = getFirstAt(0);
            return null != top ? top.startOffset() : -1;
        }

        public int getBottom() {
            Cell bottom = lastVisibleElement();
            return null != bottom ? bottom.endOffset() : -1;
        }

        /**
         * Example: first visible start 10 and last visible end 25 give 15. last cannot be null
         * here because a visible first cell exists.
         */
        public int getSpan() {
            Cell first = getFirstAt(0);
            if (null == first) {
                return 0;
            }
            Cell last = lastVisibleElement();
            return last.endOffset() - first.startOffset();
        }

        /**
         * Writes to every cell, covered ones included.
         */
        public void setHeight(String value) {
            Enumeration each = elements.elements();
            while (each.hasMoreElements()) {
                Cell cell = (Cell) each.nextElement();
                cell.setAttribute("height", value);
            }
        }

        /**
         * Returns the original string of the largest plain-integer height among visible cells with
         * rowSpan at most 1, or null. Percentages and unparsable values are ignored, and because
         * newValue starts at 0, "0" or negative heights never win. Example: "30", "50%", "45"
         * gives "45"; on a tie the first cell stays, since the test is strict.
         */
        public String findMaxHeight(int reference) {
            String newHeight = null;
            String candidate;
            int newValue = 0;
            int oldValue = 0;

            if (null != newHeight) {
                if (newHeight.indexOf("%") == -1) {
                    try {
                        newValue = Integer.parseInt(newHeight);
                    } catch (NumberFormatException notInt) {
                    }
                } else {
                    if (reference == -1) {
                        newHeight = null;
                    }
                }
            }

            Enumeration each = elements.elements();
            while (each.hasMoreElements()) {
                Cell cell = (Cell) each.nextElement();
                if (cell.getState() == 0) {
                    candidate = cell.heightAttr();

                    // only unspanned cells with an absolute height count
                    if (cell.rowSpan() <= 1 //
                            && null != candidate //
                            && candidate.indexOf("%") == -1) {
                        try {
                            oldValue = Integer.parseInt(candidate);
                            if (newValue < oldValue) {
                                newValue = oldValue;
                                newHeight = candidate;
                            }
                        } catch (Exception inappropriate) {
                        }
                    }
                }
            }
            return newHeight;
        }

        public String getHeight() {
            String h = getAttribute("height");
            // Reads the row element's own attribute rather than its cells'.
            return null != h ? h : DEFAULT_PADDING;
        }

        public int size() {
            return elements.size();
        }

        public int countVisible() {
            Enumeration each = elements.elements();
            int count = 0;
            while (each.hasMoreElements()) {
                Cell cell = (Cell) each.nextElement();
                if (cell.getState() == 0) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Half-open range [top, bottom). A row without visible cells has top and bottom both -1,
         * so it contains no offset.
         */
        public boolean contains2(int offset) {
            return getTop() <= offset && getBottom() > offset;
        }

        public Cell findCellOf(com.dallator.eop.editor.document.html.Node2 element) {
            if (null != element) {
                Enumeration each = elements.elements();
                while (each.hasMoreElements()) {
                    Cell cell = (Cell) each.nextElement();

                    if (cell.getElement() == element) {
                        return cell;
                    }
                }
            }
            return null;
        }

        /**
         * Returns null outside the row's extent; otherwise returns the first visible cell whose
         * containsOffset accepts the offset. result is never assigned, so the fall-through is
         * null.
         */
        public Cell findCellAt(int offset) {
            if (!contains2(offset)) {
                return null;
            }

            Enumeration each = elements.elements();
            Cell result = null;
            Cell candidate = null;
            while (each.hasMoreElements()) {
                candidate = (Cell) each.nextElement();
                if (candidate.getState() == 0) {
                    if (candidate.containsOffset(offset)) {
                        return candidate;
                    }
                }
            }
            return result;
        }

        /**
         * Uses the same search as findCellAt but returns what the matching cell's cellAtOffset
         * gives for the offset.
         */
        public Cell findCellContent(int offset) {
            if (!contains2(offset)) {
                return null;
            }

            Enumeration each = elements.elements();
            Cell candidate = null;
            while (each.hasMoreElements()) {
                candidate = (Cell) each.nextElement();
                if (candidate.getState() == 0) {
                    if (candidate.containsOffset(offset)) {
                        return candidate.cellAtOffset(offset);
                    }
                }
            }
            return null;
        }

        /**
         * The index counts covered cells, so it can be used directly with elementAt and removeAt.
         */
        public int indexOfCellAt(int offset) {
            Cell e = findCellAt(offset);
            if (e == null) {
                return -1;
            }
            return elements.indexOf(e);
        }

        public Cell addCell(String type, String align, com.dallator.eop.editor.document.html.HtmlElement element) {
            // The new cell is appended after all existing cells, covered ones included.
            Cell cell = new Cell(align, type, 0, element);
            addElement(cell);
            return cell;
        }

        public void setBackground(Color c) {
            Enumeration each = elements.elements();
            while (each.hasMoreElements()) {
                Cell cell = (Cell) each.nextElement();
                cell.setBackground(c);
            }
        }

        /**
         * Lookup order is the background-color style, then the background style, then the bgcolor
         * attribute. Any exception, including a failed parse, leaves the result null.
         */
        public Color getBackground() {
            Color result = null;
            String hex = null;

            try {
                hex = getDocument().getStyle().get("background-color");
                if (hex == null) {
                    hex = getDocument().getStyle().get("background");
                    if (hex == null) {
                        hex = getDocument().getAttributes().get("bgcolor");
                    }
                }
                result = ColorUtil.parseColor(hex);
            } catch (Exception ex) {
            }

            return result;
        }

        /**
         * Maps each attribute name found on a visible cell to a two-element Vector: the value from
         * the first visible cell that has the name, then isUniform for that name. Later cells
         * never overwrite an entry.
         */
        public Hashtable getAttributes() {
            Cell cell = null;
            String att = null;
            Hashtable result = new Hashtable();

            for (Enumeration eachCell = elements.elements(); eachCell.hasMoreElements(); ) {
                cell = (Cell) eachCell.nextElement();
                if (cell.getState() == 1) {
                    continue;
                }
                for (Enumeration eachAtt = cell.attributeNames(); eachAtt.hasMoreElements(); ) {
                    att = (String) eachAtt.nextElement();
                    if (!result.containsKey(att)) {
                        Vector v = new Vector();
                        v.addElement(cell.getAttribute(att));
                        v.addElement(isUniform(att));

                        result.put(att, v);
                    }
                }
            }

            return result;
        }

        /**
         * Compares each visible cell's value with the previous visible cell's value, treating two
         * nulls as equal. A single differing pair gives FALSE; rows with zero or one visible cells
         * give TRUE. Example: "left" then a missing value gives FALSE.
         */
        public Boolean isUniform(String name) {
            Cell cell = null;
            String result = null;
            String other = null;

            boolean first = true;

            for (Enumeration eachCell = elements.elements(); eachCell.hasMoreElements(); ) {
                cell = (Cell) eachCell.nextElement();
                if (cell.getState() == 1) {
                    continue;
                }

                other = cell.getAttribute(name);
                if (!first) {
                    if (result != null && !result.equals(other) //
                            || other != null && !other.equals(result) //
                            || (result != null && other == null) //
                            || (result == null && other != null)) {
                        return Boolean.FALSE;
                    }
                }

                result = other;
                first = false;
            }

            return Boolean.TRUE;
        }

        public int getVAlign() {
            // Returns the cached code until invalidate runs; edits made directly on the element's
            // attribute map do not reset the cache.
            if (!alignDirty) {
                return verticalAlign;
            }
            String value = getAttribute("valign");
            if (value != null //
                    && !value.equals("middle")) {
                if (value.equals("bottom")) {
                    // bottom maps to the value 2, top or baseline to 0, and anything else to 1.
                    verticalAlign = UNIT_PERCENT;
                } else if (value.equals("top")//
                        || value.equals("baseline")) {
                    verticalAlign = ALIGN_NONE;
                } else {
                    verticalAlign = ALIGN_DEFAULT;
                }
            } else {
                verticalAlign = ALIGN_DEFAULT;
            }
            alignDirty = false;
            return verticalAlign;
        }

        public void setDocument(com.dallator.eop.editor.document.html.HtmlElement e) {
            document = e;
        }

        public com.dallator.eop.editor.document.html.HtmlElement getDocument() {
            return document;
        }

        /**
         * Writes to the row element, not its cells, and marks the alignment cache stale.
         */
        public void setAttribute(String n, String v) {
            document.getAttributes().put(n, v);
            invalidate();
        }

        public String getAttribute(String n) {
            return document.getAttributes().get(n);
        }

        public Enumeration getAttributeNames() {
            return document.getAttributes().keys();
        }

        public void clearAttributes() {
            AttributeList.clear(document.getAttributes());
            invalidate();
        }

        public void setAttributes(Hashtable atts) {
            document.getAttributes().setAll(atts);
            invalidate();
        }


        public void invalidate() {
            alignDirty = true;
        }

        public String toString() {
            return new StringBuffer() //
                    .append("RowElement@").append(hashCode()) //
                    .append(" : ") //
                    .append(getTop())//
                    .append(" - ")//
                    .append(getBottom())//
                    .append(" : ")//
                    .append(getDocument())//
                    .toString();
        }
    }

    // ordered by x first, then by y
    private static class GridPosition extends Point implements Comparable {
        /**
         * Stored at construction; compareTo uses only x and y.
         */
        private final TableLayout table;

        GridPosition(TableLayout table, int x, int y) {
            super(x, y);
            this.table = table;
        }

        /**
         * Column-major order: x decides first, then y. Example: (1,5) sorts before (2,0). A
         * non-GridPosition argument compares as equal.
         */
        public int compareTo(Object o) {
            if (!(o instanceof GridPosition)) {
                return 0;
            }
            if (x < ((GridPosition) o).x) {
                return -1;
            }
            if (x > ((GridPosition) o).x) {
                return 1;
            }
            if (y < ((GridPosition) o).y) {
                return -1;
            }
            if (y > ((GridPosition) o).y) {
                return 1;
            }
            return 0;
        }
    }
}
