package com.dallator.eop.editor.document.styles;

/**
 * Regions of a table to realize in a styleattribute-map per region
 * The styleattributes are selfdefined and depend on the actual template content
 */
public class TemplateRegion {
    /**
     * The label is the element name that selects this region in a template document.
     */
    private String label = null;

    /**
     * Apply these styles to the whole table
     * These attributes will overwrite attributes already set
     */
    public static final TemplateRegion WHOLE_TABLE = new TemplateRegion("wholetable");
    /**
     * Apply these styles to the row with index 0
     */
    public static final TemplateRegion FIRST_ROW = new TemplateRegion("firstrow");
    /**
     * Apply these styles to the last row of the table
     */
    public static final TemplateRegion LAST_ROW = new TemplateRegion("lastrow");
    /**
     * Apply these styles to the first column
     */
    public static final TemplateRegion LEFT_COLUMN = new TemplateRegion("leftcolumn");
    /**
     * Apply these styles to the last column of the table
     */
    public static final TemplateRegion RIGHT_COLUMN = new TemplateRegion("rightcolumn");
    /**
     * Apply these styles to cells in odd-numbered rows
     */
    public static final TemplateRegion ODD_ROW_STRIPES = new TemplateRegion("oddrowstripes");
    /**
     * Apply these styles to cells in even-numbered rows
     */
    public static final TemplateRegion EVEN_ROW_STRIPES = new TemplateRegion("evenrowstripes");
    /**
     * Apply these styles to cells in odd-numbered columns
     * Odd and even are attributed to the coordinates of a cell (0,0) is even !
     */
    public static final TemplateRegion ODD_COLUMN_STRIPES = new TemplateRegion("oddcolumnstripes");
    /**
     * Apply these styles to cells in even-numbered columns
     */
    public static final TemplateRegion EVEN_COLUMN_STRIPES = new TemplateRegion("evencolumnstripes");
    /**
     * Apply these styles to first row && first column
     */
    public static final TemplateRegion TOP_LEFT_CELL = new TemplateRegion("topleftcell");
    /**
     * Apply these styles to first row && last column
     */
    public static final TemplateRegion TOP_RIGHT_CELL = new TemplateRegion("toprightcell");
    /**
     * Apply these styles to last row && first column
     */
    public static final TemplateRegion BOTTOM_LEFT_CELL = new TemplateRegion("bottomleftcell");
    /**
     * Apply these styles to last row && last column
     */
    public static final TemplateRegion BOTTOM_RIGHT_CELL = new TemplateRegion("bottomrightcell");

    /**
     * Private, so the thirteen constants stay the only instances. equals and hashCode are not
     * overridden, so the maps keyed by region rely on identity.
     */
    private TemplateRegion(String pLabel) {
        label = pLabel;
    }

    /**
     * Used in TableTemplate's error messages, so a region with no style map shows there as its
     * label.
     */
    @Override
    public String toString() {
        return label;
    }

    /**
     * Similar to an enum behaviour we can switch by a token name
     * label istoString value
     *
     * @param pLabel
     * @return TemplateRegion
     */
    public static TemplateRegion forLabel(String pLabel) {
        // Exact, case-sensitive match: "firstrow" gives FIRST_ROW, while "FirstRow" gives null.
        // Unknown labels give null, and TemplateParser then skips their attributes. A null label
        // throws NullPointerException.
        if (pLabel.equals(WHOLE_TABLE.label)) {
            return WHOLE_TABLE;
        }
        if (pLabel.equals(FIRST_ROW.label)) {
            return FIRST_ROW;
        }
        if (pLabel.equals(LAST_ROW.label)) {
            return LAST_ROW;
        }
        if (pLabel.equals(LEFT_COLUMN.label)) {
            return LEFT_COLUMN;
        }
        if (pLabel.equals(RIGHT_COLUMN.label)) {
            return RIGHT_COLUMN;
        }
        if (pLabel.equals(ODD_ROW_STRIPES.label)) {
            return ODD_ROW_STRIPES;
        }
        if (pLabel.equals(EVEN_ROW_STRIPES.label)) {
            return EVEN_ROW_STRIPES;
        }
        if (pLabel.equals(ODD_COLUMN_STRIPES.label)) {
            return ODD_COLUMN_STRIPES;
        }
        if (pLabel.equals(EVEN_COLUMN_STRIPES.label)) {
            return EVEN_COLUMN_STRIPES;
        }
        if (pLabel.equals(TOP_LEFT_CELL.label)) {
            return TOP_LEFT_CELL;
        }
        if (pLabel.equals(TOP_RIGHT_CELL.label)) {
            return TOP_RIGHT_CELL;
        }
        if (pLabel.equals(BOTTOM_LEFT_CELL.label)) {
            return BOTTOM_LEFT_CELL;
        }
        if (pLabel.equals(BOTTOM_RIGHT_CELL.label)) {
            return BOTTOM_RIGHT_CELL;
        }
        return null;
    }
}
