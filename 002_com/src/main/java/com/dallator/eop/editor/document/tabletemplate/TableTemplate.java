/*
 * Holds one named table style template as a map from each table region to that region's attribute
 * map, plus four flags that switch the first and last row and column regions on or off. Attributes
 * are filled through setAttribute while a template is parsed. applyTo then walks every cell
 * position of an editor table, picks one region's attributes for each qualifying cell by its
 * position in getCellAttributes, and writes them onto the cell; after that it writes whole-table
 * attributes and a class name onto the table itself. getCellStyle applies the same position rules
 * to report a cell's style without changing anything.
 */
package com.dallator.eop.editor.document.tabletemplate;

import com.dallator.eop.editor.document.EditorContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TableTemplate {
	/**
	 * Left null by the no-argument constructor, in which case toString reports "unknown".
	 */
	String name;
    /**
     * Keyed by TableRegion constant, each value a mutable HashMap from attribute name to string
     * value. Both constructors create an entry for every region, so a lookup by any constant finds
     * a map.
     */
    Map styles = new HashMap();
    /**
     * These four flags gate the corner and edge regions in getCellAttributes. All start true, so
     * every positional region is considered until a setter turns one off.
     */
    private boolean lastColumn = true;
    private boolean lastRow = true;
    private boolean firstColumn = true;
    private boolean firstRow = true;
    /**
     * These attributes are reset to null on a cell before new ones are applied; an attribute
     * outside this list keeps whatever value the cell already had.
     */
    String[] attributeNames;

   TableTemplate() {
   		styles.put(TableRegion.WHOLE_TABLE, new HashMap());
	    styles.put(TableRegion.FIRST_ROW, new HashMap());
	    styles.put(TableRegion.LAST_ROW, new HashMap());
	    styles.put(TableRegion.LEFT_COLUMN, new HashMap());
	    styles.put(TableRegion.RIGHT_COLUMN, new HashMap());
	    styles.put(TableRegion.ODD_COLUMN_STRIPES, new HashMap());
	    styles.put(TableRegion.ODD_ROW_STRIPES, new HashMap());
	    styles.put(TableRegion.EVEN_COLUMN_STRIPES, new HashMap());
	    styles.put(TableRegion.EVEN_ROW_STRIPES, new HashMap());
	    styles.put(TableRegion.TOP_LEFT_CELL, new HashMap());
	    styles.put(TableRegion.TOP_RIGHT_CELL, new HashMap());
	    styles.put(TableRegion.BOTTOM_LEFT_CELL, new HashMap());
	    styles.put(TableRegion.BOTTOM_RIGHT_CELL, new HashMap());
	    attributeNames = new String[]{"style", "bgcolor", "class"};
   }


    /**
     * @param name String
     */
    TableTemplate(String name) {
        styles.put(TableRegion.WHOLE_TABLE, new HashMap());
        styles.put(TableRegion.FIRST_ROW, new HashMap());
        styles.put(TableRegion.LAST_ROW, new HashMap());
        styles.put(TableRegion.LEFT_COLUMN, new HashMap());
        styles.put(TableRegion.RIGHT_COLUMN, new HashMap());
        styles.put(TableRegion.ODD_COLUMN_STRIPES, new HashMap());
        styles.put(TableRegion.ODD_ROW_STRIPES, new HashMap());
        styles.put(TableRegion.EVEN_COLUMN_STRIPES, new HashMap());
        styles.put(TableRegion.EVEN_ROW_STRIPES, new HashMap());
        styles.put(TableRegion.TOP_LEFT_CELL, new HashMap());
        styles.put(TableRegion.TOP_RIGHT_CELL, new HashMap());
        styles.put(TableRegion.BOTTOM_LEFT_CELL, new HashMap());
        styles.put(TableRegion.BOTTOM_RIGHT_CELL, new HashMap());
        attributeNames = new String[]{"style", "bgcolor", "class"};
        this.name = name;
    }

    /**
     *
     * @return String
     */
    public String getName() {
        return name;
    }

    /**
     *
     * @param where TableRegion
     * @param name String
     * @param value String
     */
    public void setAttribute(TableRegion where, String name, String value) {
        // Writes into the live region map, so a view obtained earlier from getRegionAttributes
        // sees the new value, and a repeated name overwrites the previous value.
        if (where == null) {
            throw new RuntimeException("field is empty");
        } else {
            Map map = (Map) styles.get(where);

            if (map == null) {
                throw new RuntimeException("cannot found map for :" +
                                           where);
            } else {
                map.put(name, value);
            }
        }
    }

    public void setFirstRow(boolean fr) {
        this.firstRow = fr;
    }

    public void setFirstColumn(boolean fc) {
        this.firstColumn = fc;
    }

    public void setLastRow(boolean lr) {
        this.lastRow = lr;
    }

    public void setLastColumn(boolean lc) {
        this.lastColumn = lc;
    }

    /**
     * Returns an unmodifiable view of the attributes of a region.
     * @param where TableRegion
     * @return Map
     */
    public Map getRegionAttributes(TableRegion where) {
        // Wraps the live inner map rather than a snapshot. A region with no map, such as null,
        // makes Collections.unmodifiableMap throw NullPointerException.
        return Collections.unmodifiableMap((Map) styles.get(where));
    }

    /**
     *
     * @param row EditorContext
     * @param map Map
     * @return boolean
     */
    boolean applyTo(EditorContext row, Map map) {
        // colCount holds the row count and cellCount the column count; the nested loop visits each
        // (row, column) position once, row by row.
        int colCount = row.getRowCount();
        int cellCount = row.getColumnCount();

        for (int i = 0; i < colCount; i++) {
            for (int j = 0; j < cellCount; j++) {
                applyCell(i, j, colCount, cellCount, row);
            }
        }

        // Cells are styled first, then whole-table attributes are copied onto the table, and last
        // the class is set from the template name unless the whole-table region defines its own
        // class.
        applyRegion(row, TableRegion.WHOLE_TABLE);

        if (hasAttribute("class", TableRegion.WHOLE_TABLE) == false) {
            // A name that trims to exactly "(none)" sets the table class to null; any other name
            // is trimmed and used, so " classic1 " becomes "classic1".
            if (this.name.trim().equals("(none)") == false) {
                row.setAttribute(
                    "class", this.name.trim());
            } else {
                row.setAttribute(
                    "class", null);
            }
        }

        return true;
    }

    public String getStyleClass() {
        // An explicit class attribute in the whole-table region overrides the template name.
        if (hasAttribute("class", TableRegion.WHOLE_TABLE)) {
            return (String) getRegionAttributes(TableRegion.WHOLE_TABLE).
                get("class");
        } else {
            return this.getName();
        }
    }

    public boolean usesNameAsClass() {
        return getStyleClass().equalsIgnoreCase(getName());
    }

    /**
     * Reports only whether the key is present, whatever its value; a null name gives false.
     */
    private boolean hasAttribute(String name, TableRegion where) {
        if (name == null) {
            return false;
        }
        Map attributes = getRegionAttributes(where);
        if (attributes == null) {
            return false;
        }
        if (attributes.size() == 0) {
            return false;
        }
        return attributes.containsKey(name);

    }

    /**
     *
     * @param colNum int
     * @param cellNum int
     * @param colCount int
     * @param cellCount int
     * @param row EditorContext
     */
    private void applyCell(int colNum, int cellNum, int colCount, int cellCount,
                           EditorContext row) {
        // colNum is the row index and cellNum the column index, matching the loop in applyTo; a
        // missing row leaves nothing to do.
        EditorContext.Row r = row.getRow(colNum);

        Map styleMap = null;
        if (r != null) {
            EditorContext.Cell cell = r.getCell(cellNum);

            // Only a cell that exists and has a span other than 1 is restyled; a null cell or a
            // span of 1 returns here with the cell untouched.
            if ( (cell == null) || (cell.getSpan() == 1)) {
                return;
            } else {
                // Clearing first keeps stale style, bgcolor or class values on the cell from
                // showing through when the chosen region does not set them.
                this.clearCellAttributes(cell);
                Map map = this.getCellAttributes(
                    colNum, cellNum, colCount, cellCount);
                applyAttributes(cell, map);

                // Runs after the region attributes are applied, so a non-blank whole-table style
                // replaces any style the region set on the cell; a blank or missing one leaves the
                // region style in place.
                Map wholeMap = getRegionAttributes(
                    TableRegion.WHOLE_TABLE);

                if (wholeMap != null) {
                    String style = (String) wholeMap.get("style");
                    if ( (style != null) && (style.trim().length() != 0)) {
                        cell.setAttribute("style", style.trim());
                    }
                }
            }
        }
    }

    public String getCellStyle(int row, int cell, int maxRows, int maxCells) {
        // Uses the same selection as applyCell. The fallback in getCellAttributes always yields a
        // map, so the result is the chosen region's style entry, or null when that map has none.
        Map m = this.getCellAttributes(
            row, cell, maxRows, maxCells);
        if (m == null) {
            return null;
        }
        if (m.size() == 0) {
            return null;
        }
        return (String) m.get("style");
    }

    /**
     *
     * @param row int
     * @param cell int
     * @param rowCount int
     * @param cellCount int
     * @return Map
     */
    Map getCellAttributes(int row, int cell, int rowCount, int cellCount) {
       /*
            when no region matches, the style of the WHOLE_TABLE
            region is returned
       */
	    Map ret = null;

        // picking the attributes by the position of the cell
        FIND : {

            // Corners come first. At most one of these four branches is entered, and each needs
            // both adjoining flags on. An empty corner map falls through to the edge checks below;
            // in a one-row table, cell (0,0) tests the top-left corner because that test comes
            // first.
            if ( (row == 0) && (cell == 0) && (firstColumn == true) &&
                (firstRow == true)) {
                ret = getNonEmptyAttributes(TableRegion.TOP_LEFT_CELL);

                if (ret != null) {
                    break FIND;
                }
            } else if ( (row == 0) && (cell == (cellCount - 1)) &&
                       (firstRow == true) &&
                       (lastColumn == true)) {
                ret = getNonEmptyAttributes(TableRegion.TOP_RIGHT_CELL);

                if (ret != null) {
                    break FIND;
                }
            } else if ( (row == (rowCount - 1)) && (cell == 0) &&
                       (lastRow == true) &&
                       (firstColumn == true)) {
                ret = getNonEmptyAttributes(TableRegion.BOTTOM_LEFT_CELL);

                if (ret != null) {
                    break FIND;
                }
            } else if ( (row == (rowCount - 1)) &&
                       (cell == (cellCount - 1)) && (lastRow == true) &&
                       (lastColumn == true)) {
                ret = getNonEmptyAttributes(TableRegion.BOTTOM_RIGHT_CELL);

                if (ret != null) {
                    break FIND;
                }

            }

            // Edges come next, in fixed priority: first row, last row, left column, right column.
            // Once a branch is entered, an empty map skips the remaining edge branches and goes on
            // to stripes. In a 3x3 table, cell (0,1) takes FIRST_ROW and cell (1,0) takes
            // LEFT_COLUMN.
            if ( (row == 0) && (firstRow == true)) {
                ret = getNonEmptyAttributes(TableRegion.FIRST_ROW);

                if (ret != null) {
                    break FIND;
                }
            } else if ( (row == (rowCount - 1)) && (lastRow == true)) {
                ret = getNonEmptyAttributes(TableRegion.LAST_ROW);

                if (ret != null) {
                    break FIND;
                }
            } else if ( (cell == 0) && (firstColumn == true)) {
                ret = getNonEmptyAttributes(TableRegion.LEFT_COLUMN);

                if (ret != null) {
                    break FIND;
                }
            } else if ( (cell == (cellCount - 1)) && (lastColumn == true)) {
                ret = getNonEmptyAttributes(TableRegion.RIGHT_COLUMN);

                if (ret != null) {
                    break FIND;
                }
            }
            // Column stripes are always tried before row stripes, using zero-based parity, so
            // index 1 is odd and index 0 is even. For cell (2,1), ODD_COLUMN_STRIPES is tried
            // first, then EVEN_ROW_STRIPES if that map is empty.
            boolean oddColumn = ( (cell % 2) == 1);
            boolean oddRow = ( (row % 2) == 1);

            if (oddColumn) {
                ret = getNonEmptyAttributes(TableRegion.ODD_COLUMN_STRIPES);

                if (ret != null) {
                    break FIND;
                }
            } else {
                ret = getNonEmptyAttributes(TableRegion.EVEN_COLUMN_STRIPES);

                if (ret != null) {
                    break FIND;
                }
            }

            if (oddRow) {
                ret = getNonEmptyAttributes(TableRegion.ODD_ROW_STRIPES);

                if (ret != null) {
                    break FIND;
                }
            } else {
                ret = getNonEmptyAttributes(TableRegion.EVEN_ROW_STRIPES);

                if (ret != null) {
                    break FIND;
                }
            }

            // When no region matched, returns a fresh one-entry map holding only the whole-table
            // style, which may be null; other whole-table attributes such as bgcolor are not
            // passed to cells.
            Map style = getRegionAttributes(TableRegion.WHOLE_TABLE);
            if (style != null) {
                String z = (String) style.get("style");
                style = new HashMap();
                style.put("style", z);
                return style;
            }
        }
        return ret;
    }

    /**
     *
     * @param c EditorContext.Cell
     */
    private void clearCellAttributes(EditorContext.Cell c) {
        for(int n = 0; n < attributeNames.length; n++) {
            c.setAttribute(attributeNames[n], null);
        }
    }

    /**
     *
     * @param c EditorContext.Cell
     * @param atts Map
     */
    private boolean applyAttributes(EditorContext.Cell c, Map atts) {

        if (atts == null) {
            return false;
        }
        if (atts.size() == 0) {
            return false;
        }
        Iterator it = null;
        String name = null;
        String value = null;

        it = atts.keySet().iterator();

        while (it.hasNext()) {
            name = (String) it.next();
            value = (String) atts.get(name);
            c.setAttribute(name, value);
        }

        return true;
    }

    /**
     *
     * @param where TableRegion
     * @return Map
     */
    private Map getNonEmptyAttributes(TableRegion where) {
        // Turns an empty region into null so the FIND chain moves on to the next candidate region.
        Map map = getRegionAttributes(where);
        if (map == null) {
            return null;
        }
        if (map.size() == 0) {
            return null;
        }
        return map;
    }

    /**
     *
     * @param row EditorContext
     * @param field TableRegion
     * @return boolean
     */
    private boolean applyRegion(EditorContext row, TableRegion field) {
        // Same copy loop as applyAttributes, but it writes onto the table context itself.
        Map map = getRegionAttributes(field);
        if (map == null) {
            return false;
        }
        if (map.size() == 0) {
            return false;
        }
        Iterator it = null;
        String name = null;
        String value = null;

        it = map.keySet().iterator();

        while (it.hasNext()) {
            name = (String) it.next();
            value = (String) map.get(name);
            row.setAttribute(name, value);
        }

        return true;
    }

    public String toString() {
        return name == null ? "unknown" : name;
    }
	/**
	 * Returns the firstColumn.
	 * @return boolean
	 */
	public boolean isFirstColumn() {
		return firstColumn;
	}

	/**
	 * Returns the firstRow.
	 * @return boolean
	 */
	public boolean isFirstRow() {
		return firstRow;
	}

	/**
	 * Returns the lastColumn.
	 * @return boolean
	 */
	public boolean isLastColumn() {
		return lastColumn;
	}

	/**
	 * Returns the lastRow.
	 * @return boolean
	 */
	public boolean isLastRow() {
		return lastRow;
	}

}
