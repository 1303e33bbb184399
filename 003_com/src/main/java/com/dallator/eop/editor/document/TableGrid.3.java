package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.nodes.Element2;
import com.dallator.eop.editor.document.nodes.StyledElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedMap;
import java.util.Vector;

/** A TableGrid is used to describe and edit an HTML table. 
 * <p>Many of the methods below take a list of selected cells.</p>
 * <p>The declaration of the list is:
 * {@code ArrayList<Point> cellsSelected}
 * <p>where each {@code Point} has two values:</p>
 * <ul>
 * <li>{@code Point.x} - the index of the cell within its row</li>
 * <li>{@code Point.y} - the index of the row in which that cell belongs.</li>
 * </ul>
 */
public class TableGrid implements Cloneable
{
    static final String FULL_WIDTH = "100%";

    static final String DEFAULT_SPACING = "20";

    static final String DEFAULT_HEIGHT = "100%";

    public static final int ALIGN_LEFT = 1;

    public static final int ALIGN_CENTER = 1;

    public static final int ALIGN_NONE = 0;

    public static final int ALIGN_TOP = 1;

    public static final int ALIGN_RIGHT = 2;

    public static final String VALIGN_TOP = "top";

    public static final int SPAN_ROWS = 1;

    public static final int SPAN_BOTH = 2;

    public static final int SPAN_NONE = 0;

    private Map attributes;
    
    DocumentContext model = null;

    BlockList renderer;

    ElementInfo owner = null;

    /** Collection of all the rows. */
    private Vector rows = null;

    private boolean dirty = false;
    
    /** The table element node. */
    StyledElement tableNode = null;

    private String align = null;
    
    private String cachedText = null;

    private Map styles;

    private SortedMap sortedIndex;
    
    /** Column widths. */
    private int columnWidths[] = null; 
    
    private int rowCount = 0;
    
    private boolean enabled = true;

    /** Moves the rows with the given indices into the given table section
     * ("thead", "tfoot", "tbody" or "table"). The range is widened over row spans
     * and neighbouring rows of the same section; a new section element is created
     * when needed and source sections left empty are removed.
     * Returns whether rows were moved.
     */
    public boolean moveRowsToSection(List srcRows, Object targetSectionName)
    {
        Element2 dstContainer = null;
        int minRow;
        // minRow starts at the row count and maxRow at -1, so the first selected index sets both.
        // maxRow is exclusive, one past the last row. A "thead" target pins minRow to 0 and a
        // "tfoot" target pins maxRow to the row count, which keeps those sections at the table's
        // edges.
        int rowTotal = minRow = getRowCount();
        int maxRow = -1;
        Object sectionName;
        // sectionName is only ever null or one of the string literals below, so later tests
        // compare it with == against the same literals.
        if (null == targetSectionName)
            sectionName = null;
        else if ("thead".equals(targetSectionName))
        {
            minRow = 0;
            sectionName = "thead";
            dstContainer = getTableNode().findChild("thead");
        }
        else if ("tfoot".equals(targetSectionName))
        {
            maxRow = rowTotal;
            sectionName = "tfoot";
            dstContainer = getTableNode().findChild("tfoot");
        }
        else if ("table".equals(targetSectionName))
        {
            sectionName = "table";
            dstContainer = getTableNode();
        }
        else if ("tbody".equals(targetSectionName))
            sectionName = "tbody";
        else
            sectionName = null;
        // find the range of rows covered by the selection.
        for (int idx = srcRows.size() - 1; 0 <= idx; --idx)
        {
            int rowIdx = (Integer) srcRows.get(idx);
            if (minRow > rowIdx)
                minRow = rowIdx;
            if (maxRow <= rowIdx)
                maxRow = 1 + rowIdx;
        }
        // make sure that the range includes all merged cells reaching into it.
        if (0 < minRow)
        {
            // checkedRow starts at 0 while minRow is positive, so the loop runs at least once. It
            // repeats after each move of minRow, because the new top row may itself hold cells
            // spanned from further up. Reaching row 0 sets both to 0 and ends the loop.
            int checkedRow = 0;
            while (checkedRow != minRow)
            {
                checkedRow = minRow;
                Vector cells = getRow(minRow).cells;
                int idx = cells.size();
                while (0 < idx--)
                {
                    Cell cell = (Cell) cells.get(idx);
                    // A cell with rowCount 1 whose origin row lies above minRow is covered by a
                    // span that starts outside the range, so the range is widened up to that
                    // origin row.
                    if (null != cell && cell.rowCount == 1 && null != cell.origin && minRow > cell.origin.y)
                    {
                        if (0 >= (minRow = cell.origin.y))
                        {
                            minRow = 0;
                            checkedRow = 0;
                        }
                        break;
                    }
                }
            }
        }
        if (maxRow < rowTotal)
        {
            // This is the same widening at the bottom. Row maxRow is the first row outside the
            // range. A cell there whose spanning origin ends past maxRow moves maxRow to that end.
            // Example: an origin in row 2 with row span 3 gives spanEnd 5, so a maxRow of 4
            // becomes 5. The end is capped at the row count.
            int checkedRow = 0;
            while (checkedRow != maxRow)
            {
                checkedRow = maxRow;
                Vector cells = getRow(maxRow).cells;
                int idx = cells.size();
                while (0 < idx--)
                {
                    Cell cell = (Cell) cells.get(idx);
                    // Any failure while looking up the origin cell skips that cell; getRow returns
                    // null for a bad index.
                    try
                    {
                        int spanEnd;
                        if (null != cell && cell.rowCount == 1 && null != cell.origin
                                && maxRow < (spanEnd = cell.origin.y + ((Cell) getRow(cell.origin.y).cells.get(cell.origin.x)).getRowSpan()))
                        {
                            maxRow = spanEnd;
                            if (rowTotal <= spanEnd)
                            {
                                maxRow = rowTotal;
                                checkedRow = rowTotal;
                            }
                            break;
                        }
                    }
                    catch (Exception exc) {}
                }
            }
        }
        // now ensure that the rows can be moved inside the desired section and still
        // maintain a valid table structure.
        if ("thead" == sectionName)
        {
            // A head must leave at least one row after it, and that row must not sit in a tfoot.
            if (maxRow >= rowTotal
                    || "tfoot".equals(((Element2) getRow(maxRow).getOwner().getParent()).getTagName()))
                return false;
        }
        else if ("tfoot" == sectionName)
        {
            // A foot must leave at least one row before it, and that row must not sit in a thead.
            if (0 >= minRow
                    || "thead".equals(((Element2) getRow(minRow - 1).getOwner().getParent()).getTagName()))
                return false;
        }
        else
        {
            String tagName;
            // For other targets the range grows upward over rows that sit directly in the table or
            // in a tfoot. A "table" target also takes in preceding tbody rows. The growth always
            // stops at a thead.
            while (0 < minRow
                    && !"thead".equals(tagName = ((Element2) getRow(minRow - 1).getOwner().getParent()).getTagName())
                    && ("table" == sectionName || !"tbody".equals(tagName)))
                --minRow;
            TreeNode2 maxSection = null;
            // For a null target, the section of the row just above the range is remembered so the
            // downward widening can run through it. If that row has no parent, the move is
            // refused.
            if (null == sectionName
                    && 0 < minRow)
            {
                maxSection = getRow(minRow - 1).getOwner().getParent();
                if (null == maxSection)
                    return false;
            }
            TreeNode2 curSection;
            String curTagName;
            // The range grows downward until it meets a tfoot row. Non-"table" targets also stop
            // at any tbody other than the remembered one.
            while (maxRow < rowTotal
                    && !"tfoot".equals(curTagName = ((Element2) (curSection = getRow(maxRow).getOwner().getParent())).getTagName())
                    && ("table" == sectionName
                        || !"tbody".equals(curTagName)
                        || curSection == maxSection))
                ++maxRow;
        }
        // Nothing is moved when the widened range is empty, for example when no indices were
        // given.
        if (minRow >= maxRow)
            return false;
        String targetName = null;
        TreeNode2 followingSection = null;
        if (null == dstContainer)
        {
            if (null == sectionName)
                targetName = "tbody";
            else if ("thead" == sectionName)
            {
                targetName = "thead";
                // A new thead goes before the table's first child so that it leads the table.
                followingSection = getTableNode().getFirstChild();
            }
            else if ("tfoot" == sectionName)
                targetName = "tfoot";
            else if ("tbody" == sectionName)
            {
                // first go through existing rows to see if you get a match.
                for (int idx = minRow; idx < maxRow; ++idx)
                {
                    dstContainer = (Element2) getRow(idx).getOwner().getParent();
                    if ("tbody".equals(dstContainer.getTagName()))
                        break;
                    dstContainer = null;
                }
                if (null == dstContainer)
                    targetName = "tbody";
            }
        }
        boolean bodysNeeded = false;
        if (null != targetName)
        {
            // moving to a new section.
            if (null == followingSection
                    && maxRow < rowTotal
                    && "tbody" == targetName)
            {
                // A new tbody goes before the section holding the row after the range. This is
                // refused if that row sits directly in the table, in a section not directly under
                // the table, or in the same section as the row just above the range, since
                // inserting there would split that section.
                followingSection = getRow(maxRow).getOwner().getParent();
                if (getTableNode() == followingSection
                        || followingSection.getParent() != getTableNode()
                        || 0 < minRow
                        && getRow(minRow - 1).getOwner().isDescendant(followingSection))
                    return false;
            }
            dstContainer = new StyledElement(targetName);
            getTableNode().insertBefore(dstContainer, followingSection);
            // bodysNeeded true means the moved rows are appended to the end of dstContainer.
            // Otherwise they are inserted before nextDstRow.
            bodysNeeded = true;
        }
        TreeNode2 nextDstRow = null;
        if (!bodysNeeded)
        {
            // With an existing container, rows above the range that already belong to it must run
            // without a gap down to minRow, so appending keeps document order. A container row
            // followed by an outside row refuses the move.
            for (int idx = 0; idx < minRow; ++idx)
                if (getRow(idx).getOwner().getParent() == dstContainer)
                    bodysNeeded = true;
                else if (bodysNeeded)
                    return false;
            if (!bodysNeeded)
            {
                // Otherwise the rows go in front of the first row in the range that is already
                // inside the container.
                for (int idx = minRow; idx < maxRow; ++idx)
                {
                    nextDstRow = getRow(idx).getOwner();
                    if (nextDstRow.getParent() == dstContainer)
                        break;
                    nextDstRow = null;
                }
                if (null == nextDstRow)
                {
                    // If no such row exists, the rows are appended when the container is the table
                    // and the range reaches the end. Otherwise the row after the range must
                    // already be in the container. For the table itself, that row may instead sit
                    // in a tfoot directly under the table, and the rows then go before that tfoot.
                    if (maxRow >= rowTotal
                            && getTableNode() == dstContainer)
                        bodysNeeded = true;
                    else if (maxRow >= rowTotal
                            || (nextDstRow = getRow(maxRow).getOwner()).getParent() != dstContainer
                            && (getTableNode() != dstContainer
                                || (nextDstRow = nextDstRow.getParent()).getParent() != dstContainer
                                || !"tfoot".equals(((Element2) nextDstRow).getTagName())))
                        return false;
                }
            }
        }
        // now go through and do the necessary moves.
        HashSet oldOwners = null;
        // Rows move in table order. Each moved row's old parent is recorded unless it is the table
        // node, so the table itself is never removed below.
        for (int rowIdx = minRow; rowIdx < maxRow; ++rowIdx)
        {
            TreeNode2 srcNode = getRow(rowIdx).getOwner();
            TreeNode2 srcParent = srcNode.getParent();
            if (srcParent != dstContainer)
            {
                if (null == oldOwners)
                    oldOwners = new HashSet();
                if (getTableNode() != srcParent)
                    oldOwners.add(srcParent);
                srcParent.removeNode(srcNode, false);
                if (bodysNeeded)
                    dstContainer.appendChild(srcNode);
                else if (null != nextDstRow)
                    dstContainer.insertBefore(srcNode, nextDstRow);
            }
            else
            {
                // Once a row already in the container is met, the following rows are appended and
                // nextDstRow is no longer used.
                bodysNeeded = true;
                nextDstRow = null;
            }
        }
        // oldOwners stays null only when every row in the range was already in the container;
        // nothing moved, so false is returned.
        if (null == oldOwners)
            return false;
        if (!oldOwners.isEmpty())
        {
            // remove the source sections that have been left empty.
            for (Object oldOwner : oldOwners)
            {
                TreeNode2 section;
                if (null != oldOwner
                        && !(section = (TreeNode2) oldOwner).hasChildren())
                    section.getParent().removeNode(section, false);
            }
            oldOwners.clear();
        }
        return true;
    }

    /** Sets the attribute on every unmerged cell of the given row. */
    public void setRowAttribute(int rowValue, String type, String value)
    {
        Row row = this.getRow(rowValue);
        int count = row.size();
        for (int j = 0; j < count; j++)
        {
            Cell cell = row.getCell(j);
            // Cells with any non-zero merge state are skipped, so covered cells keep their own
            // attributes.
            if (cell.getMergeState() != 0)
                continue;
            cell.setAttribute(type, value);
        }
    }
    
    /**
     * Sets the attribute on the cell at this index in each row and skips rows with fewer cells.
     * The index is a position within the row, and merge state is not checked.
     */
    public void setColumnAttribute(int columnValue, String type, String value)
    {
        Enumeration rowEnum = rows.elements();
        Row row = null;
        while (rowEnum.hasMoreElements())
        {
            row = (Row)(rowEnum.nextElement());
            if (row.size() > columnValue) {
                ((Cell)(row.cells.elementAt(columnValue))).setAttribute(type, value);
            }
        }
    }

   /** Returns a vector describing the table section of the rows of the given cells
    * (or of the row at {@code startCell} when no cells are given).
    * <p>The vector contains two elements:</p>
    * <ol>
    * <li> Position 0 is the tag name of the section element of the first row.</li>
    * <li> Position 1 is a {@code Boolean} that shows whether all rows belong to that
    *        same section.</li>
    * </ol>
    */
    public Vector describeSection(List cells, int startCell)
    {
        Vector vector = new Vector(3);
        TreeNode2 firstOwner = null;
        int count = null == cells ? 0 : cells.size();
        int i = -1;
        // i starts at -1 and runs one past the last list index. That extra cells.get throws, count
        // drops to 0, and the row at startCell is compared as well. With no cells, the loop runs
        // once on the startCell row alone. So startCell must lie inside a table row; otherwise
        // findRowAt returns null and the owner lookup throws.
        while (i < count)
        {
            i++;
            Row row = null;
            try
            {
                if (null != cells)
                    row = getRow(((Point) cells.get(i)).y);
            }
            catch (Exception ex)
            {
                count = 0;
            }
            if (0 == count || null == row)
                row = findRowAt(startCell);
            TreeNode2 section = row.getOwner().getParent();
            if (null == firstOwner)
            {
                firstOwner = section;
                continue;
            }
            if (firstOwner != section)
            {
                vector.add(((Element2) firstOwner).getTagName());
                vector.add(Boolean.FALSE);
                return vector;
            }
        }
        if (null != firstOwner)
        {
            vector.add(((Element2) firstOwner).getTagName());
            vector.add(Boolean.TRUE);
        }
        else
        {
            vector.add(((Element2) findRowAt(startCell).getOwner().getParent()).getTagName());
            vector.add(Boolean.FALSE);
        }
        return vector;
    }
    
    // gets all the attributes of the given cells, or of the cell at the
    // specified start cell when no cells are given.
    // returns a Hashtable of (String[key] = [element attribute info] Vector)
    public Hashtable collectCellAttributes(ArrayList cells, int startCell)
    {
        // For each attribute name, the value comes from the first unmerged cell that carries it,
        // and later cells do not overwrite it. Cells with merge state 1 are skipped, and a start
        // cell with merge state 1 yields an empty table.
        Hashtable ht = new Hashtable();
        Cell cell = null;
        Row row = null;
        if (cells == null) {
            cell = getCellAt(startCell);
            if (cell.getMergeState() == 1)
                return ht;
            Map atts = cell.getAttributesSet().getMap();
            Vector info;
            for (String key : (Set<String>) atts.keySet()) {
                if (ht.containsKey(key))
                    continue;
                info = new Vector();
                info.addElement(cell.getAttribute(key));
                info.addElement(this.moveRowsToSection(cells, key));
                ht.put(key, info);
            }
        }
        else
        {
            Point cellPoint = null;
            for (int i = 0; i < cells.size(); i++) {
                cellPoint = (Point)cells.get(i);
                row = getRow(cellPoint.y);
                cell = row.getCell(cellPoint.x);
                
                if (cell.getMergeState() == 1)
                    continue;
                Map atts = cell.getAttributesSet().getMap();
                Vector info;
                for (String key : (Set<String>) atts.keySet()) {
                    if (ht.containsKey(key))
                        continue;
                    info = new Vector();
                    info.addElement(cell.getAttribute(key));
                    info.addElement(this.moveRowsToSection(cells, key));
                    ht.put(key, info);
                }
            }
        }
        return ht;
    }

    // sets the column widths
    public void setColumnWidths(int[] widths)
    {
        // The array needs one entry per cell of the longest row, or IllegalArgumentException is
        // thrown. It is copied, so later changes to the caller's array have no effect here.
        int count = widths.length;
        if (count != this.getColumnCount())
            throw new IllegalArgumentException();
        columnWidths = new int[count];
        System.arraycopy(widths, 0, columnWidths, 0, count);
    }

    // gets the column widths
    public int[] getColumnWidths()
    {
        // Returns the internal array itself, or null if no widths have been set.
        return columnWidths;
    }

    /** Returns a vector holding "true" if the start cell's column span is 1
     * ("false" otherwise), followed by the result of {@code allCellsAligned} for the given cells. */
    public Vector describeCellSpan(int startCell, ArrayList list)
    {
        // The flags are the strings "true" and "false", not Boolean values.
        Vector toReturn = new Vector();
        if (getCellAt(startCell).getColumnSpan() == 1)
            toReturn.addElement("true");
        else
            toReturn.addElement("false");
        toReturn.addElement(allCellsAligned(list));
        return toReturn;
    }
    
    // gets a list of all the attributes in a column represented by the
    // specified column value.
    // returns a Hashtable of (String[key] = [element attribute info] Vector)
    public Hashtable collectColumnAttributes(int column)
    {
        // The column is the cell index within each row, and rows too short are skipped. The first
        // unmerged cell holding an attribute supplies its value.
        Enumeration rowEnum = rows.elements();
        Hashtable ht = new Hashtable();
        Row row = null;
        while (rowEnum.hasMoreElements()) {
            row = (Row)rowEnum.nextElement();
            if (row.size() > column) {
                Cell cell = (Cell)row.cells.elementAt(column);
                if (cell.getMergeState() == 1)
                    continue;
                Vector info;
                for (String key : (Set<String>) cell.getAttributesSet().getMap().keySet()) {
                    if (ht.containsKey(key))
                        continue;
                    info = new Vector();
                    info.addElement(cell.getAttribute(key));
                    info.addElement(this.columnHasAttribute(column, key));
                    ht.put(key, info);
                }
            }
        }
        return ht;
    }

    /** Collects the attributes of all unmerged table cells into 
     * <code>Vector</code>s in the returned <code>Hashtable</code>, keyed by attribute name. 
     * <p>Each vector holds:</p>
     * <ul>
     * <li>The value of the attribute</li>
     * <li>Whether all cells carry the attribute</li>
     * </ul>
     */
    public Hashtable collectAllAttributes()
    {
        Hashtable ht = new Hashtable();
        Row row = null;
        Cell cell = null;
        Enumeration rowEnum = rows.elements();
        while (rowEnum.hasMoreElements()) {
            row = (Row)rowEnum.nextElement();
            for (int i = 0; i < row.size(); i++) {
                cell = (Cell)row.cells.elementAt(i);
                if (cell.getMergeState() == 1)
                    continue;
                Vector info;
                for (String key : (Set<String>) cell.getAttributesSet().getMap().keySet()) {
                    if (ht.containsKey(key))
                        continue;
                    info = new Vector();
                    info.addElement(cell.getAttribute(key));
                    info.addElement(this.allRowsHaveAttribute(key));
                    ht.put(key, info);
                }
            }
        }
        return ht;
    }

    /** Returns the unmerged cells of the column ({@code direction} 0) or of the row
     * (any other value) that contains the given cell, or {@code null} if there are none. */
    public ArrayList getCellsInLine(int startCell, int direction)
    {
        ArrayList list = null;
        int rowIdx;
        int cellIdx;
        if (0 <= (rowIdx = getRowIndexAt(startCell)) && 0 <= (cellIdx = getCellIndexAt(startCell)))
        {
            Row row;
            int end;
            // Direction 0 walks the start cell's index down every row from row 0. Any other value
            // walks every cell of the start row.
            switch (direction)
            {
                case 0:
                    rowIdx = 0;
                    row = getRow(rowIdx);
                    end = getRowCount();
                    break;
                default:
                    cellIdx = 0;
                    row = getRow(rowIdx);
                    end = row.size();
                    break;
            }
            boolean more = true;
            while (more)
            {
                Cell cell = row.getCell(cellIdx);
                if (cell.getMergeState() == 0)
                {
                    // The list is created only when needed, so null is returned when no cell is
                    // unmerged or startCell lies outside the table.
                    if (null == list)
                        list = new ArrayList(end);
                    list.add(cell);
                }
                switch (direction)
                {
                    case 0:
                        more = end > ++rowIdx;
                        if (more)
                            row = getRow(rowIdx);
                        continue;
                    default:
                        more = end > ++cellIdx;
                        continue;
                }
            }
        }
        return list;
    }

    // sets the specified column to the specified color
    public void setColumnColor(int columnValue, Color color)
    {
        Enumeration rowEnum = rows.elements();
        Row row = null;
        while (rowEnum.hasMoreElements())
        {
            row = (Row)(rowEnum.nextElement());
            if (row.size() > columnValue) {
                ((Cell)(row.cells.elementAt(columnValue))).setBackgroundColor(color);
            }
        }
    }
    
    // gets the specified column's color
    public Color getCellColor(int cellValue)
    {
        // Only the first row is read. Any failure, such as an empty table, yields null.
        try {
            return this.getFirstRow().getCell(cellValue).getBackgroundColor();
        } catch (Exception e) {return null;}
        
    }
    
    // gets the table's cell padding
    public int getCellPadding2()
    {
        try {
            // Any failure to parse the attribute as an integer yields 1.
            return Integer.parseInt(getTableAttribute("cellpadding"));
        } catch (Exception e) {return 1;}
    }
    
    // sets the cell padding of the table
    public void setCellPadding(String padding)
    {
        tableNode.getAttributes().setAttribute("cellpadding", padding);
    }
    
    // gets the table's cell spacing
    public int getCellSpacing2()
    {
        try {
            // Any failure to parse the attribute as an integer yields 1.
            return Integer.parseInt(getTableAttribute("cellspacing"));
        } catch (Exception e) {return 1;}
    }

    public int getPageWidth()
    {
        return tableNode.getPageWidth();
    }

    public int getPageHeight()
    {
        return tableNode.getPageHeight();
    }

    // sets the cell spacing for the table
    public void setCellSpacing(String spacing)
    {
        tableNode.getAttributes().setAttribute("cellspacing", spacing);
    }
    
    /** Returns the row count. */
    public int getRowCount() {
        return rows.size();
    }
    
    /** Returns the max column count. */
    public int getColumnCount()
    {
        // This is recomputed on each call by scanning every row, and is 0 for an empty table.
        int count = 0;
        int max = 0;
        Enumeration rowEnum = rows.elements();
        while (rowEnum.hasMoreElements())
        {
            if ((count = ((Row)rowEnum.nextElement()).size()) > max)
                max = count;
        }
        return max;
    }
    
    /** Returns the first row of cells in the table.
     * @exception NoSuchElementException If this vector has no components. */
    public Row getFirstRow() throws NoSuchElementException {
        return (Row)rows.firstElement();
    }

    /** Returns the last row of cells in the table.
     * <p><b>Throws:</b></p>
     * <code>NoSuchElementException</code>  if this vector has no components. */
    public Row getLastRow() throws NoSuchElementException {
        return (Row)rows.lastElement();
    }
    
    /** Returns the specified row of cells in the table, or <code>null</code> if there is no such row. */
    public Row getRow(int rowIdx) throws ArrayIndexOutOfBoundsException {
        Row row = null;
        // Despite the throws clause, an out-of-range index is caught and yields null.
        try {row = (Row)rows.elementAt(rowIdx);} catch (Exception e) {}
        return row;
    }
    
    /** Returns the value of the top offset. */
    public int getTopOffset() {
        // Throws NoSuchElementException on an empty table.
        return this.getFirstRow().getStartColumn();
    }

    /** Returns the value of the bottom offset. */
    public int getBottomOffset() {
        int bottom = -1;
        // Scans upward to the last row whose end is known, and returns -1 when no row has one.
        for (int i = getRowCount() - 1; i >= 0; i--) {
            Row row = this.getRow(i);
            bottom = row.getEndColumn();
            if (bottom != -1) break;
        }
        return bottom;
    }
    
    /** Returns the position of the given cell in the table matrix, or <code>null</code>
     * if the cell is covered by a merge.
     * @param cellPosition The cell index (x) and row index (y) of the cell. */
    public Point getCellOrigin(Point cellPosition) {
        Point retVal = null;
        // cellPosition.y must be a valid row index, since getRow returns null otherwise.
        Cell cell = getRow(cellPosition.y).getCell(cellPosition.x);
        if (cell != null && cell.getMergeState() != 1) { // not a merge marker
            retVal = new Point(cell.getStartPosition(), cell.getEndPosition());
        }
        return retVal;
    }

    /** Returns the bounds of the row at the top of the table.
     *  @see Span
     */
    public Span getFirstRowBounds() {
        return this.getFirstRow().firstCell().getTopBounds();
    }
    
    /** Returns the bounds of the row at the bottom of the table. 
     *  @see Span
     */
    public Span getLastRowBounds() {
        return this.getLastRow().lastCell().getBottomBounds();
    }
    
    /** Returns the table's height in shapes. */
    public int getTableHeight() {
        // Example: a top offset of 10 and a bottom offset of 40 give a height of 30.
        return this.getBottomOffset() - this.getTopOffset();
    }
    
    /** Returns whether the table contains the row. */
    public boolean containsRow(int startCell) {
        // The range is half-open: the top offset belongs to the table, the bottom offset does not.
        return (this.getTopOffset() <= startCell && this.getBottomOffset() > startCell);
    }

    /** Returns an array of <code>Span</code> objects representing the rows. */
    public Span[] getRowBounds() {
        return renderer.getSpans(this.getTopOffset(), this.getTableHeight());
    }
    
    /** Returns the row whose node is the given {@code TreeNode2} instance, or <code>null</code>. */
    public Row findRowByBody(TreeNode2 candidate)
    {
        if (null == candidate)
            return null;
        else
        {
            Row row = null;
            Enumeration rowEnum = rows.elements();
            while (rowEnum.hasMoreElements())
            {
                row = (Row)rowEnum.nextElement();
                if (row.getOwner() == candidate)
                    return row;
            }
            return null;
        }
    }

    /** Returns the row of cells from the table that contains the cell at startCell.
     *  @param startCell The shape position of the cell. 
     */
    public Row findRowAt(int startCell)
    {
        if (!containsRow(startCell))
            return null;
        else
        {
            Row row = null;
            Enumeration rowEnum = rows.elements();
            while (rowEnum.hasMoreElements())
            {
                row = (Row)rowEnum.nextElement();
                if (row.containsPosition(startCell))
                    return row;
            }
            return null;
        }
    }
    
    /** Returns the Row instance containing the cell. */
    public Row findRowContaining(Cell cell)
    {
        Row row = null;
        Enumeration rowEnum = rows.elements();
        while (rowEnum.hasMoreElements())
        {
            row = (Row)rowEnum.nextElement();
            if (row.indexOf(cell) != -1)
                return row;
        }
        return null;
    }

    /**
     *  Gets the row index in the table for the specified shape position.
     * @param startCell The shape position of the cell. 
     */
    public int getRowIndexAt(int startCell) 
    {
        Row row = findRowAt(startCell);
        if (row == null) { return -1; }
        return rows.indexOf(row);
    }

    ////////////////////////////////////////////////////////////////////
    // Cell lookup
    ////////////////////////////////////////////////////////////////////
    
    /**
     *  Gets the cell containing the specified shape position.
     * @param startCell The shape position of the cell. 
     */
    public Cell getCellAt(int startCell)
    {
        Row row = null;
        if ((row = findRowAt(startCell)) == null) { return null; }
        return row.getCellAt(startCell);
    }
        
    /**
     *  Gets the cell for the specified shape position from its row.
     * @param startCell The shape position of the cell. 
     */
    public Cell getCellAtOrigin(int startCell)
    {
        Row row = null;
        if ((row = findRowAt(startCell)) == null) { return null; }
        return row.getCellAtOrigin(startCell);
    }

    /**
     *  Gets the cell index in its row for the specified shape position.
     * @param startCell The shape position of the cell. 
     */
    public int getCellIndexAt(int startCell)
    {
        Row row = null;
        if ((row = findRowAt(startCell)) == null) { return -1; }
        return row.getCellIndexAt(startCell);
    }

    /** Adds a row to the end of the list. */
    protected void appendRow(Row row)
    {
        rows.addElement(row);
    }//appendRow

    /** Inserts a new row to the list at the specified position. When appending,
     * the trailing text of the previous last row is moved to the new row. */
    protected void insertRow(Row row, int rowIdx)
    {
        // This applies only when appending to a non-empty list, so rowIdx - 1 is valid. The text
        // is copied into the new row before the old row's copy is cleared.
        if (rowIdx == rows.size()
            && rows.size() > 0
            && ((Row)rows.elementAt(rowIdx - 1)).trailer.getTrailingText() != null)
        {
            row.trailer.setTrailingText(new StringBuffer(((Row)rows.elementAt(rowIdx - 1)).trailer.getTrailingText()));
            ((Row)rows.elementAt(rowIdx - 1)).trailer.clearTrailingText();
        }//if
        rows.insertElementAt(row, rowIdx);
    }
    
    /** Inserts a new {@code Row} instance before the row that starts where it ends,
     * or appends it if the last row ends where it starts.
     * Returns {@code true} if the row was inserted. */
    protected boolean insertRowSorted(Row row)
    {
        boolean rowInserted = false;
        if (rows.isEmpty())
        {
            rows.addElement(row);
            rowInserted = true;
        }
        else
        {
            // Rows must stay contiguous. Example: with rows spanning 10–20 and 20–30, a row
            // spanning 0–10 goes to index 0 and a row spanning 30–40 is appended. A row spanning
            // 40–50 matches neither and is not added.
            int start = row.getStartColumn();
            int end = row.getEndColumn();
            
            Enumeration iter = rows.elements();
            int i = 0;
            int last = 0;
            Row test = null;
            while (iter.hasMoreElements())
            {
                test = (Row)iter.nextElement();
                int try1 = test.getStartColumn();
                last = test.getEndColumn();
                if (end == try1)
                {
                    rows.insertElementAt(row, i);
                    rowInserted = true;
                    break;
                }
                i++;
            }
            // After a full scan, last holds the end of the final row.
            if (!rowInserted && last == start) {
                rows.addElement(row);
                rowInserted = true;
            }
        }
        return rowInserted;
    }

    ////////////////////////////////////////////////////////////////////
    // Cell / Span merging
    ////////////////////////////////////////////////////////////////////
    /** Marks every cell covered by a row or column span with the position of the
     *  spanning cell. Row spans reaching beyond the last row are clipped.
     */
    void mergeSpannedCells()
    {
        int rowCount = rows.size();
        this.getColumnCount();
        int xPos, yPos, xSpan, ySpan;
        Row row = null;
        Row spanRow = null;
        Cell cell = null;
        Cell spanCell = null;
        for (yPos = 0; yPos < rowCount; yPos++) // loop through whole array
        {
            row = getRow(yPos);
            int cellCount = row.size();
            for (xPos = 0; xPos < cellCount; xPos++) 
            {    // loop through cells in current row.
                cell = row.getCell(xPos);
                // Cells with merge state 1 are already covered, so only origin cells spread their
                // spans.
                if (cell.getMergeState() == 1) continue;
                xSpan = cell.getColSpan();
                ySpan = cell.getRowSpan();
                if (ySpan <= 1 && xSpan <= 1) 
                    continue; // no spans present
                    
                if (ySpan > 1 || xSpan > 1)
                {
                    if (ySpan > 1 || xSpan > 1)
                    {
                        // Row spans past the last row are clipped on the cell itself. Example:
                        // with 5 rows, a cell in row 3 with row span 4 gives 3 + 4 - 1 = 6 ≥ 5, so
                        // its span becomes 2.
                        if (rowCount <= yPos + ySpan - 1) { // check for maximum allowable row span
                            cell.setRowSpan(rowCount - yPos);
                            ySpan = rowCount - yPos;
                        }
                        for (int rowToFill = yPos; rowToFill < yPos + ySpan && rowToFill < rowCount; rowToFill++)
                        {
                            try {spanRow = getRow(rowToFill);} catch (Exception e) {continue;}
                            // Column spans are not clipped on the cell; covering stops at the end
                            // of each row.
                            for (int cellToFill = xPos; cellToFill < xPos + xSpan && cellToFill < spanRow.size(); cellToFill++)
                            {
                                if (rowToFill == yPos && cellToFill == xPos) continue; // this is the cell itself.
                                spanCell = spanRow.getCell(cellToFill);
                                // Each covered cell records the spanning cell's position, with x
                                // as the cell index and y as the row index.
                                spanCell.setPosition(xPos, yPos);
                            }
                        }
                    }
                }
            }//for
        }//for
    }

    ////////////////////////////////////////////////////////////////////
    // Misc
    ////////////////////////////////////////////////////////////////////

    private final TreeNode2 findContainerBody(TableGrid table, boolean byProxy)
    {
        return null;
    }

    public boolean containsTable(TableGrid table, boolean byProxy)
    {
        return false;
    }

    public TableGrid getNestedTable(int idx)
    {
        return null;
    }

    private Element2 getCellOwner(int cellIdx)
    {
        return null;
    }

    ////////////////////////////////////////////////////////////////////
    // Cloning
    ////////////////////////////////////////////////////////////////////
    
    @Override
    public Object clone()
    {
        return null;
    }

    /** Returns whether every row is enabled, owned by the specified list of nodes and
     * placed directly in the table node or in one of its sections.
     */
    public boolean allRowsOwnedBy(List owners)
    {
        Row row;
        TreeNode2 rowOwner;

        // Rows are checked from last to first. The first failing row returns false, and an empty
        // table returns true.
        for (int idx = rows.size() - 1; 0 <= idx; --idx)
        {
            row = (Row) rows.get(idx);
            if (!row.enabled)
                return false;
            if (!row.isOwnedBy(owners))
                return false;
            // this is to check that the owners are correct!
            if (tableNode != (rowOwner = row.getOwner().getParent()) && tableNode != rowOwner.getParent())
                return false;
        }
        return true;
    }

}
