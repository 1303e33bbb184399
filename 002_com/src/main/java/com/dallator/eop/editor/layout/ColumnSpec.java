/*
 * Holds the sizing and spanning settings of one layout column: minimum and maximum width, a
 * percentage, an index, column and row spans and a wrap flag. Each value is read and written
 * through plain accessors. By default both widths are 10, while percentage, index and both spans
 * start at -1.
 */
package com.dallator.eop.editor.layout;

class ColumnSpec {

    protected int minWidth = 10;

    protected int maxWidth = 10;

    protected int reserved;

    protected int percentage = -1;

    protected int index = -1;

    protected int colspan = -1;

    protected int rowspan = -1;

    protected boolean wrap = false;

    public ColumnSpec() {

    }

    public int getMinWidth() {
        return minWidth;
    }

    public void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public int getPercentage() {
        return percentage;
    }

    public void setPercentage(int percentage) {

        // Values above 100 are clamped, so 150 is stored as 100. Negative values, including -1,
        // are stored unchanged.
        if (percentage > 100) {
            percentage = 100;
        }
        this.percentage = percentage;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void reset() {

    }

    /**
     * Writes one labelled line each for minimum width, maximum width, percentage and colspan.
     * Index, rowspan and wrap are left out.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Min Width   : " + minWidth + "\n");
        sb.append("Max Width   : " + maxWidth + "\n");
        sb.append("Percentage  : " + percentage + "\n");
        sb.append("Colspan     : " + colspan + "\n");

        return sb.toString();
    }

    public int getColspan() {
        return colspan;
    }

    public void setColspan(int colspan) {
        this.colspan = colspan;
    }

    public int getRowspan() {
        return rowspan;
    }

    public void setRowspan(int rowspan) {
        this.rowspan = rowspan;
    }

    public boolean isWrap() {
        return wrap;
    }

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }
}
