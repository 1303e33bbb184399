/*
 * Models an HTML table being edited: an ordered list of Row objects plus an HtmlElement whose
 * properties (colours, border, spacing, padding, font, width, source markup) most getters return
 * directly. Most queries read cells by Point, with x the index within a row and y the row index.
 * They report whether an attribute, a column or a span layout is uniform across a selection, a row
 * or a column. isSpanConsistent checks the selection's spans row by row and then, after
 * sortByPosition, column by column. insertNode places a new DOM node next to a segment, using
 * owner and content to find the segment's neighbours, and then applies the caret's formatting to
 * it.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorContext;
import com.dallator.eop.editor.document.html.Element2;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.Node2;
import com.dallator.eop.editor.css.StyleMerger;
import com.dallator.eop.editor.util.ColorUtil;
import com.dallator.eop.editor.util.ImageFactory;

import java.awt.Color;
import java.awt.Image;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TableLayout implements Cloneable {

    static final String DEFAULT_PADDING = "20";
    /**
     * Fallback returned by getWidth when neither the element's width value nor a width attribute
     * is set.
     */
    static final String fullWidth = "100%";
    
    public static final String[] CELL_TAGS = { "th", "td" };
    public static final String[] SECTION_TAGS = { "tfoot", "thead", "tbody", "table" };

    public static final int SCOPE_NONE = 0;
    public static final int MODE_NONE = 0;
    
    public static final int DEFAULT_SPAN = 1;
    public static final int MODE_SPAN = 1;
    public static int defaultBorder = 1;

    public static int KIND_NONE = 0;
    public static int ALIGN_START = 1;
    public static int ALIGN_END = 2;

    /**
     * Document used to parse source markup, build tables, look up tokens and adjacent segments,
     * and read the selection and editor.
     */
    DocumentModel owner = null;
    /**
     * Paragraph list that insertNode searches to see whether a paragraph follows the segment.
     */
    ParagraphManager content;
    DocumentContext context = null;
    /**
     * Row objects in index order; hasUniformColumnAttribute, getRowsInRange, indexOfRow and
     * getRowContent read this vector directly rather than through getRow.
     */
    private Vector rows = null;
    private boolean modified = false;
    /**
     * Element whose values most getters below return as they are, so it must be set before any of
     * them is called.
     */
    HtmlElement attributes = null;
    
    private int[] columnWidths = null;
    private int count = 0;
    private boolean locked = false;
    
    /**
     * Point ordered column-major, first by x and then by y, so that sorting cells groups them by
     * column.
     */
    private static class SortablePoint extends Point implements Comparable {
        private final TableLayout table;
        SortablePoint(TableLayout context, int x, int y) {
            super(x, y);
            table = context;
        }

        /**
         * An object that is not a SortablePoint compares as equal; otherwise (1,5) sorts before
         * (2,0) because x decides first, and (1,2) before (1,3).
         */
        public int compareTo(Object o) {
            if(!(o instanceof SortablePoint)) {
                return 0;
            }
            if(x < ((SortablePoint)o).x) {
                return -1;
            }
            if(x > ((SortablePoint)o).x) {
                return 1;
            } else {
                if(y < ((SortablePoint)o).y) {
                    return -1;
                } else {
                    if(y > ((SortablePoint)o).y) {
                        return 1;
                    }
                }
            }
            return 0;
        }
    }
        
    /**
     * Converts absolute widths to whole percentages that add up to exactly 100, or returns null if
     * any entry is null or already contains a percent sign.
     */
    private String[] normalizePercentWidths(String[] widths) {
        int total = 0;
        int[] values = new int[widths.length];
        for(int i = 0; i < widths.length; i++) {
            if(widths[i] == null || widths[i].indexOf("%") != -1) {
                return null;
            }
            int next = parseLength(widths[i]);
            total += next;
            values[i] = next;
        }
        
        String[] percents = new String[widths.length];
        int total2 = 0;
        int[] rels = new int[widths.length];
        for(int i = 0; i < widths.length; i++) {
            // Each share is rounded separately: widths 50 and 150 (total 200) give 25 and 75,
            // while three widths of 100 give 33 each, totalling 99.
            int next = (int)Math.round(values[i] * 1.0 / total * 100.0);
            total2 += next;
            rels[i] = next;
        }
        
        // Rounding drift is corrected here; for 33,33,33 the remainder is -1, so the last entry
        // becomes 34.
        if(total2 != 100) {
            distributeRemainder(rels, total2 - 100);
        }
        for(int i = 0; i < widths.length; i++) {
            percents[i] = formatSizeValue(false, rels[i]);
        }
        return percents;
    }
    
    // Spreads the rounding remainder over the entries, one unit each, starting at the end.
    void distributeRemainder(int[] fill, int remainder) {
        int sign;
        int inc;
        // The sign is opposite to the remainder: an excess is taken away and a shortfall is added,
        // so a remainder of -2 over three entries adds 1 to the last two.
        sign = remainder > 0 ? -1 : 1;
        remainder = Math.abs(remainder);
        inc = fill.length -1;
        
        while(remainder > 0) {
            fill[inc] += sign;
            if(inc == 0) {
                inc = fill.length -1;
            }
            remainder --;
            inc --;
        }
    }
    
    /**
     * Chooses a parent (temp) and a reference child (next) for node according to the segment's
     * surroundings, inserts node, and returns removeSeg, which some branches set to true. The
     * wrapped-node and list-item branches return before the caret formatting at the end is
     * applied.
     */
    private boolean insertNode(Segment create, Segment wrappedNode, Node2 node, HtmlDocument writer, int paraIndex, boolean removeSeg, boolean cursorInRemovedNode) {
        Element2 p = (Element2)create.getParent();
        Node2 next = null;
        Node2 temp = null;
        Element2 li =null;
        if(p.getTagName().equals("li")) {
            li = p.findContainer("li");
        }
        int footStart = paraIndex;
        if(wrappedNode != null) {
            // When the cursor is not in the removed node, node goes just before the wrapped node's
            // parent; a list-item parent is cloned so that node gets its own li ahead of the
            // original one.
            if (!cursorInRemovedNode) {
                Element2 wrap2 = (Element2) wrappedNode.getParent();
                if(wrap2.getTagName().equalsIgnoreCase("li")) { //$NON-NLS-1$
                    Element2 newli = (Element2)wrap2.clone();
                    newli.refresh(writer.getSelection().getStart(), writer.getSelection().getItems(), writer.getEditor());
                    newli.appendChild(node);
                    
                    wrap2.getParent().insertBefore(newli, wrap2);
                    newli.refresh(writer.getSelection().getStart(), writer.getSelection().getItems(), writer.getEditor());
                }
                else {
                    wrap2.getParent().insertBefore(node, wrap2);
                }
            }
            else {
                // Otherwise node is placed right after the parent of the segment that encloses the
                // wrapped node.
                Node2 tc = writer.getEnclosingSegment(wrappedNode).getParent();
                tc.getParent().insertBefore(node, tc.getNextSibling());
            }
            return removeSeg;
        }
        else if(li != null) {
            if(wrappedNode == null) {
                // A nested segment whose start is not at paraIndex is flagged for removal.
                if(create.getDepth() > 1 && create.getStart() != paraIndex) {
                    removeSeg = true;
                }
            }
            // Outside kinds 6 and 8, node goes after p when paraIndex is past the segment start,
            // and before p when it is at the start.
            if(create.getKind() != 6 && create.getKind() != 8){
                if(create.getStart() != paraIndex) {
                    li.insertBefore(node, p.getNextSibling());
                }
                else {
                    li.insertBefore(node, p);
                }
            }
            else {
                int tempIndex = content.indexOf(create); 
                tempIndex++;
                boolean skip = false;
                // The loop breaks on its first pass, so it only tests whether a paragraph directly
                // follows the segment. If one does, node goes before the child found by
                // findPreviousNode; if not, it is appended to the list item.
                while(content.getParagraph(tempIndex++) != null){
                    skip = true;
                    break;
                }
                if(skip) {
                    li.insertBefore(node, findPreviousNode(create, paraIndex));
                }                    
                else {
                    li.appendChild(node);
                }
            }
            return removeSeg;
        }            
        //The selected segment is a cell
        else if(p.isTableCell()) {
            // The two needsSeparator results, for modes 1 and 2, decide where inside the cell node
            // is placed.
            boolean addBefore = DocumentOps.needsSeparator(writer, create, 1);
            
            boolean addAfter = DocumentOps.needsSeparator(writer, create, 2);
            if(footStart == create.getStart() && addBefore) {
                next = create.getParent();
                temp = next.getParent();
            }
            else if(addAfter && addBefore || addAfter) {
                // When paraIndex is not the segment's last token, node goes after the enclosing
                // segment's parent inside p; when it is, node goes after p itself.
                if(footStart != create.getEnd()-1) {
                    next = writer.getEnclosingSegment(create).getParent().getNextSibling();
                    temp = p;
                }
                else {
                    next = p.getNextSibling();
                    temp = p.getParent();
                }
            }
            else if(addBefore) {
                Segment prev = writer.getAdjacentSegment(create);
                // Climbs from the adjacent segment's parent to the ancestor that is a direct child
                // of p; if there is no adjacent segment, next stays null and node is appended to
                // p.
                if(prev != null) {
                    Node2 temp2 = prev.getParent();
                    while(temp2 != null && temp2.getParent() != p) {
                        temp2 = temp2.getParent();
                    }
                    next = temp2;
                }
                temp = p;
            }
            else {
                Segment prev = writer.getAdjacentSegment(create);
                if(prev != null) {
                    Node2 temp2 = prev.getParent();
                    while(temp2.getParent() != p) {
                        temp2 = temp2.getParent();
                    }
                    next = temp2; 
                }
                temp = p;
            }
        }
        else if(create.getKind() == 6 || create.getKind() == 8){
            // An inline parent gets node inserted before it in its own parent; a block parent
            // receives node before the child found by findPreviousNode.
            if(p.isInline()) {
                next = p;
                temp = p.getParent();
            }
            else {
                temp = p;
                next = findPreviousNode(create, paraIndex);
            }
        }
        else {            
            // When paraIndex is the segment's last token, an adjacent segment exists and the depth
            // is not 1, the segment is flagged for removal and next is taken from the adjacent
            // segment's ancestry.
            if(footStart == create.getEnd()-1 && writer.getAdjacentSegment(create) != null && create.getDepth() != 1){
                removeSeg = true;
                Segment prev = writer.getAdjacentSegment(create);
                if(prev != null) {
                    Node2 temp2 = prev.getParent();
                    if(p.isDescendantOf(temp2)) {
                        while(p.getParent() != temp2) {
                            p = (Element2)p.getParent();
                        }
                        next = p.getNextSibling();
                        temp = temp2;
                    }
                    else {                  
                        Node2 kid = temp2; 
                        // Climbs from the adjacent segment's parent until it reaches a sibling of
                        // p, or null.
                        while(kid != null && kid.getParent() != p.getParent()) {
                            kid = kid.getParent();
                        }
                        next = kid;
                    }
                }
            }
            else {
                next = create.getParent();
            }
            temp = create.getParent().getParent();
        }
        // A reference node outside temp is ignored and node is appended, so any branch that leaves
        // next unrelated to temp falls back to appending.
        if(next != null && next.isDescendantOf(temp)) {
            temp.insertBefore(node, next);
        }
        else {
            temp.insertBefore(node, (Node2)null);
        }
        // The new node takes the caret's current attributes and styles; the cast requires node to
        // be an Element2.
        Hashtable attsCopy = writer.caret.getAttributes();
        Hashtable styleCopy = writer.caret.getStyles();
        ((Element2)node).applyStyles(attsCopy, styleCopy, writer.editor);

        return removeSeg;
    }
    
    // Returns the child of the segment's parent that holds the first token at or after paraIndex.
    private Node2  findPreviousNode(Segment create, int paraIndex) {
        Node2 parent = create.getParent();
        if(parent != null && parent.getParent() != null) {
            int start = create.getStart();
            int end = owner.getAdjacentSegment(create) != null ? owner.getAdjacentSegment(create).getEnd() : create.getEnd();
            
            if(paraIndex < start || paraIndex > end) {
                throw new RuntimeException();
            }
            
            Node2 temp = null;
            
            // Tokens owned directly by parent are skipped. The first token owned by another node
            // is climbed up to parent's direct child, and the scan stops there.
            while(paraIndex <end) {
                Token t = owner.getToken(paraIndex);
                if(t.getNode().equals(parent)) {
                    paraIndex ++;
                    continue;
                }
                else {
                    temp = t.getNode();
                    if(temp.isDescendantOf(parent)) {
                        while(!temp.getParent().equals(parent)) {
                            temp = temp.getParent();
                        }
                    }                
                    break;
                }
            }
            if(temp != null && temp.isDescendantOf(parent)) {
                return temp;
            }
        }
        else {
            throw new RuntimeException();
        }
        return null;
    }
    
    /**
     * For each cell index, counts the rows where that cell has state 0 or a location whose row is
     * r. Assumes no row holds more entries than getColumnCount.
     */
    int[] columnCellCounts() {
        // for each cell, add 1
        int[] counts = new int[getColumnCount()];
        for(int r = 0; r < getRowCount(); r++) {
            Row row = (Row)getRow(r);
            for(int i = 0; i < row.size(); i++) {
                Cell cell = (Cell)row.elementAt(i);
                if(cell.getState() == 0 || cell.location() != null && cell.location().y == r) {
                    counts[i] ++;
                }
            }
        }
        return counts;
    }
    
    /**
     * True when the row has a state-0 cell in a column with the highest count. A state-1 cell in
     * such a column forces false and stops the scan: counts [3,3,2] with states [0,1,0] give true
     * at index 0, then false at index 1.
     */
    public boolean isLongestColumn(int rowIndex) {
        
        int[] counts = columnCellCounts();
        
        int max = 0;
        for(int i = 0; i < counts.length; i++) {
            if(counts[i] > max) {
                max = counts[i];
            }
        }
        
        Row row = (Row)getRow(rowIndex);  
        boolean isLongest = false;
        for(int i = 0; i < row.size(); i++) {
            Cell cell = (Cell)row.elementAt(i);
            if(cell.getState() == 0 && counts[i] == max) {
                isLongest = true;
            }
            else if(cell.getState() == 1 && counts[i] == max) {
                 isLongest = false;
                 break; 
            }            
        }
        
        return isLongest;
    }
    
    /**
     * Applies the same attribute to each row in turn through setRowAttribute.
     */
    public void setAllRowAttributes(String name, String value) {
        int rows = getRowCount();
        for(int i = 0; i < rows; i++) {
            setRowAttribute(i, name, value);
        }
    }
    
    /**
     * This method checks to see if an attribute is uniform across all rows
     * @param name of attribute to check
     * @return Boolean of whether attributes are uniform or not
     */
    public Boolean hasUniformValue(String name) {
        int rows = getRowCount();
        // Row 0's first cell seeds the comparison, so in the first pass row 0 is compared with
        // itself and only its isUniform check can fail.
        String val = getRow(0).firstElement().getAttribute(name);
        for(int i = 0; i < rows; i++) {
            if(val == null ? getRow(i).firstElement().getAttribute(name) != null : !val.equals(getRow(i).firstElement().getAttribute(name))) {
                return Boolean.FALSE;
            }
            else {
                val = getRow(i).firstElement().getAttribute(name);
                if(!getRow(i).isUniform(name)) {
                    return Boolean.FALSE;
                }
            }
        }
        return Boolean.TRUE;
    }
    
    /**
     * Checks the given cell points rather than whole rows: every cell not in state 1 must report
     * the same column(). A null or empty list gives TRUE.
     */
    public Boolean isUniformRows(ArrayList rows) {
        if(rows == null) {
            return Boolean.TRUE;
        }
        int val = 0;
        boolean isFirst = true;
        for(int i = 0; i < rows.size(); i++) {
            Point point = (Point)rows.get(i);
            Cell cell = ((Row)getRow(point.y)).elementAt(point.x);
            if(cell.getState() == 1) {
                continue;
            }
            int cur_val = cell.column();
            if(!isFirst && val != cur_val) {
                return Boolean.FALSE;
            }
            isFirst = false;
            val = cur_val;
        }
        return Boolean.TRUE;
    }
    
    /**
     * Every non-state-1 cell at the given points must hold the same attribute value. A null list
     * or an empty list gives TRUE.
     */
    public Boolean hasUniformAttribute(ArrayList cells, String attribute) {
        if(cells == null) {
            return Boolean.TRUE;
        }
        String val = null;
        boolean isFirst = true;
        for(int i = 0; i < cells.size(); i++) {
            Point point = (Point)cells.get(i);
            Cell cell = getRow(point.y).elementAt(point.x);
            if(cell.getState() == 1) {
                continue;
            }
            String cur_val = cell.getAttribute(attribute);
            if(!isFirst) {
                // This is true exactly when the two values differ, with two nulls counting as
                // equal; "a" against null fails.
                if(val != null && !val.equals(cur_val) || cur_val != null && !cur_val.equals(val) || val != null && cur_val == null || val == null && cur_val != null) {
                    return Boolean.FALSE;
                }
            }
            isFirst = false;
            val = cur_val;
        }
        return Boolean.TRUE;
    }
    /**
     * This method checks to see if a single row is uniform
     */
    public Boolean getRowAttribute(int row, String name) {
        return getRow(row).isUniform(name);
    }
    
    /**
     * This method determines if a column has uniform values for an attribute
     */
    public Boolean hasUniformColumnAttribute(int col, String name) {
        Enumeration e = rows.elements();
        String val = null;
        boolean isFirst = true;
        while(e.hasMoreElements()) {
            Row r = (Row)e.nextElement();
            if(r.size() > col) {
                Cell c = (Cell)r.elements.elementAt(col);
                if(c.getState() == 1) {
                    continue;
                }
                String cur_val = c.getAttribute(name);
                if(!isFirst) {
                    if(val != null && !val.equals(cur_val) || cur_val != null && !cur_val.equals(val) || val != null && cur_val == null || val == null && cur_val != null) {
                        return Boolean.FALSE;
                    }
                }
                isFirst = false;
                val = cur_val;
            }
        }
        return Boolean.TRUE;
    }
    
    /**
     * Walks rows in index order once. Each row whose top to bottom span contains the moving start
     * is collected, and start jumps to that row's bottom.
     */
    public Row[] getRowsInRange(int start, int length) {

        Vector contained = new Vector();
        int end = start + length;
        for(int i = 0; i < rows.size() && start < end; i++) {
            Row row = (Row)rows.elementAt(i);
            // With rows 0-10, 10-20 and 20-30, start 5 and length 10 (end 15): row 0 matches and
            // start becomes 10, row 1 matches and start becomes 20, and the loop stops because
            // start is no longer below end.
            if(row.getTop() <= start && start < row.getBottom()) {
                contained.addElement(row);
                start = row.getBottom();               
            }
        }
        
        Row[] rowArray = new Row[contained.size()];
        contained.copyInto(rowArray);
        return rowArray;
    }
    
    public int indexOfRow(Row row) {
        return rows.indexOf(row);
    }
    
    public String getFontFace() {
        return attributes.getFontFace();
    }
    
    public Image renderImage(EditorContext context) {
        return attributes.getImage(context);
    }
    
    /**
     * A CSS background-color wins over the bgcolor attribute. Any exception while reading or
     * parsing gives null, as does the case where neither value yields a colour.
     */
    public Color getBackgroundColor() {
        try {
            String val = getWriter().getStyle("background-color"); //$NON-NLS-1$
            if(val == null) {
                val = getWriter().getAttributes().get("bgcolor"); //$NON-NLS-1$
            }
            return ColorUtil.parseColor(val);
        }
        catch(Exception ex) {
        }
        return null;
    }
    
    public Color getBorderColor() {
        return attributes.getBorderColor();
    }
    
    public Color getHighlightColor() {
        return attributes.getHighlightColor();
    }
    
    public Color getShadowColor() {
        return attributes.getShadowColor();
    }
    
    public Color getTextColor() {
        return attributes.getTextColor();
    }
    
    public int getBorderWidth() {
        return attributes.getBorderWidth();
    }
    
    public int getSpacing() {
        return attributes.getSpacing();
    }
    
    public int getPadding() {
        return attributes.getPadding();
    } 
    
    /**
     * Parses the element's source through owner and builds a table from the parsed list. It
     * returns the list's first entry as a Cell and clears the list. A null parse gives null, and
     * any exception becomes IllegalArgumentException after the list is cleared.
     */
    public Cell getInnerCell() {
        ArrayList parsed = null;
        try {
       	    parsed = owner.parse(attributes.getSource(), null, null);
            if(null == parsed) return null;
            owner.buildTable(parsed, null);
            Cell cell = (Cell)parsed.get(0);
            parsed.clear();
            return cell;
        }
        catch(Exception ex) {
            if(null != parsed) parsed.clear();
            ex.printStackTrace();
            throw new IllegalArgumentException("Inner table must be a child Of TD"); //$NON-NLS-1$
        }
    }
    
    public TableLayout getInnerTable() {
        ArrayList parsed = null;
        try {
            parsed = owner.parse(attributes.getSource(), null, null);
            if(null == parsed) return null;
            // The first two parsed entries are dropped before building. Fewer than two entries
            // make remove throw, and that is reported as IllegalArgumentException.
            parsed.remove(0);
            parsed.remove(0);
            TableLayout table = owner.buildTable(parsed, null);
            parsed.clear();
            return table;
        }
        catch(Exception ex) {
            if(null != parsed) parsed.clear();
            ex.printStackTrace();
            throw new IllegalArgumentException("Inner table must be a child Of TD"); //$NON-NLS-1$
        }
    }
    
    public int getCellSpacing2() {
        return attributes.getCellSpacing();
    }
    
    /**
     * Tries the element's width value first, then the width attribute, and finally "100%".
     */
    public String getWidth() {
        String width = attributes.getWidthValue();
        if(width == null){
            width = getAttribute("width"); //$NON-NLS-1$
        }
        if(width == null) {
            width = fullWidth;
        }
    
        return width;
    }
    
    /**
     * Same lookup as getWidth but with no default, so null means no width was given; hasWidth
     * relies on this.
     */
    public String getSpecifiedWidth() {
        String width = attributes.getWidthValue();
        if(width == null){
            width = getAttribute("width"); //$NON-NLS-1$
        }
    
        return width; 
    }
    
    /**
     * Returns -1 when there is no height style, when a percentage is given but relativeToWidth is
     * -1, or when the text is not a bare integer: "120" gives 120, but "120px" gives -1.
     */
    public int getHeight(int relativeToWidth) {
        String height = getWriter().getStyle("height"); //$NON-NLS-1$
        if(height == null) {
            return -1;
        }
        int i = -1;
        if (height.indexOf("%") != -1) { //$NON-NLS-1$
          if(relativeToWidth != -1) {
            i = ImageFactory.resolveLength(height, relativeToWidth);
          }
        } 
        else {
          try {
            i = Integer.parseInt(height);
          }
          catch (NumberFormatException nfe) {
            // bad number for height so just ignore it
          }
        }
        return i;       
    }
    
    public boolean hasWidth() {
        if(getSpecifiedWidth() != null) {
            return true;
        }
        return false;
    }

    
    /**
     * Checks that the selected cells form a rectangle. In row order, each row's colSpan total,
     * plus the columns still covered by row spans from above, must match the previous row. The
     * same check then runs by column on a sorted copy. cells must be non-empty and, for the first
     * pass, grouped by row.
     */
    public boolean isSpanConsistent(ArrayList cells) {
        int lastRow = ((Point)cells.get(0)).y;
        int total = 0;
        int previousRow = -1;
        ArrayList rowSpans = new ArrayList();
        int minRowSpan = Integer.MAX_VALUE;
        
        for(int i = 0; i < cells.size(); i++) {
            Point point = (Point)cells.get(i);
            if(lastRow == point.y) {
                Cell cell = getRow(point.y).elementAt(point.x);
                total += cell.colSpan();
                if(cell.rowSpan() < minRowSpan) {
                    minRowSpan = cell.rowSpan();
                }
                // record each rowSpan.
                if(cell.rowSpan() > 1) {
                    for(int j = 0; j < cell.colSpan(); j++) {
                        // For each column a row-spanning cell covers, records the last row it
                        // reaches.
                        rowSpans.add(new Integer((cell.rowSpan()-1) + point.y));
                    }
                }
                
            }
            else {
                // Make sure that we are not skipping over a rowSpan in a column
                int y_delta = lastRow - point.y;
                // The next row may lie at most minRowSpan rows below the last one; going from row
                // 0 (spans of 1) straight to row 2 fails.
                if(y_delta < (-minRowSpan)) {
                    return false;
                }
                if(previousRow != -1 && previousRow != total) {
                    return false;
                }
                // clean up used row spans for rowSpans dynamic collection
                for(int j = 0; j < rowSpans.size(); j ++) {
                    if(point.y > ((Integer)rowSpans.get(j)).intValue()) {
                        rowSpans.remove(j);
                        j--;
                    }
                }
                // With cells (0,0) rowspan 2, (1,0) and (1,1): row 0 totals 2 and records end row
                // 1. At row 1 that span is kept, so total starts at 1, and the retried cell brings
                // it to 2, matching row 0.
                previousRow = total;
                lastRow = point.y;
                minRowSpan = Integer.MAX_VALUE;
                total = rowSpans.size();
                // retry this point (only happens once)
                i--;
            }
        }
        
        if(previousRow != -1 && total != previousRow) {
            return false;
        }
        
        // The second pass reuses previousRow to hold the previous column's total of rowSpan
        // values.
        ArrayList sorted = sortByPosition((ArrayList)cells.clone());
        int lastCol = ((Point)sorted.get(0)).x;
        total = 0;
        previousRow = -1;
        int minColSpan = Integer.MAX_VALUE;
        ArrayList colSpans = new ArrayList();
        for(int i = 0; i < sorted.size(); i++) {
            Point point = (Point)sorted.get(i);
            if(lastCol == point.x) {
                Cell cell = getRow(point.y).elementAt(point.x);
                total += cell.rowSpan();
                if(cell.colSpan() < minColSpan) {
                    minColSpan = cell.colSpan();
                }
                // record each colSpan.
                if(cell.colSpan() > 1) {
                    for(int j = 0; j < cell.rowSpan(); j++) {
                        colSpans.add(new Integer((cell.colSpan()-1) + point.x));
                    }
                }
                
            }
            else {
                // Make sure that we are not skipping over a colSpan in a row
                int x_delta = lastCol - point.x;
                if(x_delta < (-minColSpan)) {
                    return false;
                }
                if(previousRow != -1 && previousRow != total) {
                    return false;
                }
                // clean up used column spans for colSpans dynamic collection
                for(int j = 0; j < colSpans.size(); j ++) {
                    if(point.x > ((Integer)colSpans.get(j)).intValue()) {
                        colSpans.remove(j);
                        j--;
                    }
                }
                previousRow = total;
                lastCol = point.x;
                minColSpan = Integer.MAX_VALUE;
                total = colSpans.size();
                // retry this point
                i--;
            }
        }
        if(previousRow != -1 && total != previousRow) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Maps col to a cell index via the row returned by findRowAt. Every row that has a cell at
     * that index must hold a cell not in state 1 with the same colSpan; shorter rows are skipped.
     */
    public boolean isColumnSpanUniform(int col) {
        Row row = findRowAt(col);
        int cellIndex = row.indexOf2(row.getCellAt(col));
        int rows = getRowCount();
        int uniformSpan = -1;
        for(int i = 0; i < rows; i++) {
            Row curRow = getRow(i);
            if(curRow.size() > cellIndex) {
                Cell cell = curRow.elementAt(cellIndex);
                if(cell.getState() == 1) {
                    return false;
                }
                if(uniformSpan == -1) {
                    uniformSpan = cell.colSpan();
                }
                else if(uniformSpan != cell.colSpan()) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Returns a new list of SortablePoint copies in column-major order; the input list is not
     * reordered.
     */
    private ArrayList sortByPosition(ArrayList cells) {
        ArrayList sorted = new ArrayList();
        SortablePoint[] sortables = new SortablePoint[cells.size()];
        for(int i = 0; i < cells.size(); i++) {
            Point point = (Point)cells.get(i);
            sortables[i] = new SortablePoint(this, point.x, point.y);
        }
        Arrays.sort(sortables);
        for(int i = 0; i < sortables.length; i++){
            sorted.add(sortables[i]);
        }
        return sorted;
    }

    public void setWidth(String width) {
        // With a style attribute and no width attribute, the width is merged into the style and
        // the element is refreshed from the current selection. Otherwise the plain width attribute
        // is set or replaced.
        if(getAttribute("style") != null &&  //$NON-NLS-1$
           getAttribute("width") == null) { //$NON-NLS-1$
            StyleMerger style = new StyleMerger();
            setAttribute("style",  //$NON-NLS-1$
                         style.mergeStyle(getAttribute("style"),  //$NON-NLS-1$
                                          "width :"+width)); //$NON-NLS-1$
            attributes.getAttributes().remove("width"); //$NON-NLS-1$
            attributes.refresh(owner.getSelection().getStart(), owner.getSelection().getItems(), owner.getEditor());
        }
        else {
            setAttribute("width", width); //$NON-NLS-1$
        }
    }
    
    /**
     * Passes text to the row's setHeight.
     */
    public void setRowText(int row, String text) {
        getRow(row).setHeight(text);
    }
    
    public String getRowContent(int i) {
        // owner must be an HtmlDocument here, and the row reads its text using the editor's
        // current settings value.
        return ((Row)rows.elementAt(i)).getContentText(((HtmlDocument)owner).editor.getSettings().getValue());
    }
  
}
