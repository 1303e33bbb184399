package com.dallator.eop.editor.document.styles;

import com.dallator.eop.editor.document.TableGrid;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Placeholder for css-based styles to apply to element of TableGrid-objects
 *
 * @see TableGrid
 */
public class TableTemplate {

    /**
     * Template name
     */
    String name;

    /**
     * Styles to apply in different table regions
     * Key is TemplateRegion-object
     * Value is HashMap with styles belonging to this region within the template
     *
     * @see TemplateRegion
     */
    Map regionStyles = new HashMap();

    /**
     * Flag to signal last column template usage
     */
    private boolean hasLastColumn = true;

    /**
     * Flag to signal last row template usage
     */
    private boolean hasLastRow = true;

    /**
     * Flag to signal first column template usage
     */
    private boolean hasFirstColumn = true;

    /**
     * Flag to signal first row template usage
     */
    private boolean hasFirstRow = true;

    /**
     * Attributes to clear when applying a template
     */
    String[] clearedAttributes = null;

    /**
     * Construct an empty table template
     */
    TableTemplate() {
        // Every region gets its own map here, so setStyle and getRegionStyles find one for each of
        // the thirteen regions. For any other region getRegionStyles throws NullPointerException,
        // since Collections.unmodifiableMap rejects null.
        regionStyles.put(TemplateRegion.WHOLE_TABLE, new HashMap());
        regionStyles.put(TemplateRegion.FIRST_ROW, new HashMap());
        regionStyles.put(TemplateRegion.LAST_ROW, new HashMap());
        regionStyles.put(TemplateRegion.LEFT_COLUMN, new HashMap());
        regionStyles.put(TemplateRegion.RIGHT_COLUMN, new HashMap());
        regionStyles.put(TemplateRegion.ODD_COLUMN_STRIPES, new HashMap());
        regionStyles.put(TemplateRegion.ODD_ROW_STRIPES, new HashMap());
        regionStyles.put(TemplateRegion.EVEN_COLUMN_STRIPES, new HashMap());
        regionStyles.put(TemplateRegion.EVEN_ROW_STRIPES, new HashMap());
        regionStyles.put(TemplateRegion.TOP_LEFT_CELL, new HashMap());
        regionStyles.put(TemplateRegion.TOP_RIGHT_CELL, new HashMap());
        regionStyles.put(TemplateRegion.BOTTOM_LEFT_CELL, new HashMap());
        regionStyles.put(TemplateRegion.BOTTOM_RIGHT_CELL, new HashMap());
        // These are cleared from a restyled cell before the template's cell styles are set, so old
        // values do not mix with new ones.
        clearedAttributes = new String[] {"style", "bgcolor", "class"};
    }

    /**
     * Construct a new template object with a given name
     *
     * @param pName template name
     */
    TableTemplate(final String pName) {
        this();
        name = pName;
    }

    public String getName() {
        return name;
    }

    /**
     * Add a new style to a given TemplateRegion
     * Will overwrite styles if attribute-key exists!
     *
     * @param region          region to append style to
     * @param applyAttribute  attributename
     * @param applyAttributeV value of attribute
     */
    public void setStyle(TemplateRegion region, String applyAttribute, String applyAttributeV) {
        if (null == region) {
            throw new RuntimeException("field is empty");
        }
        Map styles = (Map) regionStyles.get(region);
        if (null == styles) {
            throw new RuntimeException("cannot found map for :" + region);
        }
        styles.put(applyAttribute, applyAttributeV);
    }

    public void setHasFirstRow(boolean pFlag) {
        hasFirstRow = pFlag;
    }

    public void setHasFirstColumn(boolean pFlag) {
        hasFirstColumn = pFlag;
    }

    public void setHasLastRow(boolean pFlag) {
        hasLastRow = pFlag;
    }

    public void setHasLastColumn(boolean pFlag) {
        hasLastColumn = pFlag;
    }

    /**
     * Return region styles
     *
     * @param pRegion region to get stylemap from
     */
    public Map getRegionStyles(TemplateRegion pRegion) {
        // Read-only view of the live map; later setStyle calls show through it.
        return Collections.unmodifiableMap((Map) regionStyles.get(pRegion));
    }

    /**
     * Apply this template to a table
     *
     * @param pGrid         to work on
     * @param pDefaultStyle not used
     */
    boolean apply(TableGrid pGrid, Map pDefaultStyle) {
        int rows = pGrid.getRowCount();
        int cols = pGrid.getColumnCount();
        for (int r = 0; r < rows; ++r) {
            for (int c = 0; c < cols; ++c) {
                applyToCell(r, c, rows, cols, pGrid);
            }
        }
        // Cells are styled first; only then do the whole-table styles go onto the table element
        // itself.
        applyRegion(pGrid, TemplateRegion.WHOLE_TABLE);
        // A declared whole-table class was already set by applyRegion. Otherwise the trimmed name
        // becomes the class, e.g. " Color1 " gives "Color1". The name "(none)" removes the class
        // instead.
        if (!hasRegionAttribute("class", TemplateRegion.WHOLE_TABLE)) {
            if (!this.name.trim().equals("(none)")) {
                pGrid.setTableAttribute("class", name.trim());
            } else {
                pGrid.setTableAttribute("class", null);
            }
        }
        return true;
    }

    /**
     * Fetch class name without affecting the template name
     */
    public String getClassName() {
        // A whole-table "class" style takes precedence over the name, so the class and the
        // template name can differ.
        if (hasRegionAttribute("class", TemplateRegion.WHOLE_TABLE)) {
            return (String) getRegionStyles(TemplateRegion.WHOLE_TABLE).get("class");
        } else {
            return getName();
        }
    }

    /**
     * Checks if the className equals the declared templatename, ignoring case
     *
     * @return boolean
     */
    public boolean usesNameAsClass() {
        // This is also true when no class is declared, since the name is then used as the class.
        return getClassName().equalsIgnoreCase(getName());
    }

    /**
     * Flag to tell if given region has the attribute with given name
     *
     * @param pName    of attribute
     * @param pTempReg from this region
     */
    private boolean hasRegionAttribute(String pName, TemplateRegion pTempReg) {
        if (null == pName) {
            return false;
        }
        Map tempMap = getRegionStyles(pTempReg);
        if (null == tempMap) {
            return false;
        }
        if (tempMap.size() == 0) {
            return false;
        }
        return tempMap.containsKey(pName);
    }

    /**
     * A missing row or missing cell is skipped without notice.
     */
    private void applyToCell(int r, int c, int rs, int cs, TableGrid pTable) {
        TableGrid.Row last = pTable.getRow(r);
        TableGrid.Cell cell = null;
        if (null != last) {
            cell = last.cellAt(c);
            if (null == cell) {
                return;
            }
            if (cell.getColumnSpan() != 1) {
                clearCellAttributes(cell);
                applyStyles(cell, findCellStyles(r, c, rs, cs));
                // This runs after applyStyles, so a non-blank whole-table style, trimmed, replaces
                // whatever style the cell's region set.
                Map map = getRegionStyles(TemplateRegion.WHOLE_TABLE);
                if (null != map) {
                    String style = (String) map.get("style");
                    if (null != style) {
                        if (style.trim().length() != 0) {
                            cell.setAttribute("style", style.trim());
                        }
                    }
                }
            }
        } else {
            return;
        }
    }

    /**
     * get style attribute-value from given coordinate
     *
     * @param r
     * @param c
     * @param rs
     * @param cs
     * @return string
     */
    public String getCellStyle(int r, int c, int rs, int cs) {
        Map map = findCellStyles(r, c, rs, cs);
        if (null == map) {
            return null;
        }
        // Also null when the chosen region has no "style" entry.
        if (map.size() == 0) {
            return null;
        }
        return (String) map.get("style");
    }

    /**
     * Find the template styles that apply to the cell at the given coordinate
     *
     * @param r wrt rows
     * @param c wrt cell
     * @param rs sum of rows
     * @param cs sum of cols
     * @return Map of styles to apply
     */
    Map findCellStyles(int r, int c, int rs, int cs) {
        // Precedence is corner cell, then first or last row, then left or right column, then
        // column stripes, then row stripes, then the whole-table style. The first non-empty region
        // is returned whole; regions are never merged. Each group follows only one branch. For
        // example, in a one-row table r == 0 takes the first-row branch, so last-row styles are
        // never reached.
        Map map = null;
        // corner cells
        if (r == 0 && c == 0 && hasFirstColumn && hasFirstRow) {
            if (null != (map = getNonEmptyStyles(TemplateRegion.TOP_LEFT_CELL))) {
                return map;
            }
        } else if (r == 0 && c == cs - 1 && hasFirstRow && hasLastColumn) {
            if (null != (map = getNonEmptyStyles(TemplateRegion.TOP_RIGHT_CELL))) {
                return map;
            }
        } else if (r == rs - 1 && c == 0 && hasLastRow && hasFirstColumn) {
            if (null != (map = getNonEmptyStyles(TemplateRegion.BOTTOM_LEFT_CELL))) {
                return map;
            }
        } else if (r == rs - 1 && c == cs - 1 && hasLastRow && hasLastColumn) {
            if (null != (map = getNonEmptyStyles(TemplateRegion.BOTTOM_RIGHT_CELL))) {
                return map;
            }
        }
        if (r == 0 && hasFirstRow) {
            if (null != (map = getNonEmptyStyles(TemplateRegion.FIRST_ROW))) {
                return map;
            }
        } else if (r == rs - 1 && hasLastRow) {
            if (null != (map = getNonEmptyStyles(TemplateRegion.LAST_ROW))) {
                return map;
            }
        } else if (c == 0 && hasFirstColumn) {
            if (null != (map = getNonEmptyStyles(TemplateRegion.LEFT_COLUMN))) {
                return map;
            }
        } else if (c == cs - 1 && hasLastColumn) {
            if (null != (map = getNonEmptyStyles(TemplateRegion.RIGHT_COLUMN))) {
                return map;
            }
        }
        // Parity is zero-based, so column 0 is even and column 1 is odd. Row stripes are reached
        // only when the cell's column-stripe region is empty.
        final boolean columnOdd = c % 2 == 1;
        final boolean rowOdd = r % 2 == 1;
        if (columnOdd) {
            if (null != (map = getNonEmptyStyles(TemplateRegion.ODD_COLUMN_STRIPES))) {
                return map;
            }
        } else {
            if (null != (map = getNonEmptyStyles(TemplateRegion.EVEN_COLUMN_STRIPES))) {
                return map;
            }
        }
        if (rowOdd) {
            if (null != (map = getNonEmptyStyles(TemplateRegion.ODD_ROW_STRIPES))) {
                return map;
            }
        } else {
            if (null != (map = getNonEmptyStyles(TemplateRegion.EVEN_ROW_STRIPES))) {
                return map;
            }
        }
        // return wholeTableStyles
        map = getRegionStyles(TemplateRegion.WHOLE_TABLE);
        if (null != map) {
            String style = (String) map.get("style");
            map = new HashMap();
            map.put("style", style);
            return map;
        }
        return map;
    }

    /**
     * Clear the cell attributes that a template sets
     */
    private void clearCellAttributes(TableGrid.Cell pCell) {
        for (int i = 0; i < clearedAttributes.length; i++) {
            pCell.setAttribute(clearedAttributes[i], null);
        }
    }

    /**
     * Apply values within the template map to the given cell
     */
    private boolean applyStyles(TableGrid.Cell pCell, Map pDefaultStyle) {
        if (null == pDefaultStyle) {
            return false;
        }
        if (pDefaultStyle.size() == 0) {
            return false;
        }
        Iterator iter = null;
        String key = null;
        for (iter = pDefaultStyle.keySet().iterator(); iter.hasNext();) {
            key = (String) iter.next();
            // Attributes are set as stored; a null value is passed on unchanged.
            pCell.setAttribute(key, (String) pDefaultStyle.get(key));
        }
        return true;
    }

    /**
     * Fetches non-empty map of style-attributes from given region
     *
     * @param pRegion
     * @return Map
     */
    private Map getNonEmptyStyles(TemplateRegion pRegion) {
        Map map = getRegionStyles(pRegion);
        if (null == map) {
            return null;
        }
        if (map.size() == 0) {
            return null;
        }
        return map;
    }

    /**
     * Set the styles of the given template region as attributes of the whole table
     *
     * @param table        to modify
     * @param templeRegion template region to apply to table
     * @return flag to tell if the table did receive new values
     */
    private boolean applyRegion(TableGrid table, TemplateRegion templeRegion) {
        Map map = getRegionStyles(templeRegion);
        if (null == map) {
            return false;
        }
        if (map.size() == 0) {
            return false;
        }
        Iterator iter = null;
        String obj = null;
        for (iter = map.keySet().iterator(); iter.hasNext();) {
            obj = (String) iter.next();
            table.setTableAttribute(obj, (String) map.get(obj));
        }
        return true;
    }

    @Override
    public String toString() {
        return name == null ? "unknown" : name;
    }

    public boolean getHasFirstColumn() {
        return hasFirstColumn;
    }

    public boolean getHasFirstRow() {
        return hasFirstRow;
    }


    public boolean getHasLastColumn() {
        return hasLastColumn;
    }


    public boolean getHasLastRow() {
        return hasLastRow;
    }

}
