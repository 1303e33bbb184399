/*
 * Holds the layout hints for one table cell: minimum and maximum width (both 10 by default), a
 * width percentage, alignment, column and row span, and a no-wrap flag. A value of -1 marks
 * percentage, alignment and the spans as not set.
 */
package com.dallator.eop.editor.view;

class CellSpec {
	protected int minWidth = 10, maxWidth = 10;
	protected int unused;
	protected int percentage = -1, align = -1, colspan = -1, rowspan = -1;
	protected boolean noWrap = false;

	public CellSpec() {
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

	/**
	 * Values above 100 are clamped, so 150 becomes 100. Values below 0, including the -1 unset
	 * marker, pass through unchanged.
	 */
	public void setPercentage(int percent) {
		if (percent > 100)
			percent = 100;
		percentage = percent;
	}

	public int getAlign() {
		return align;
	}

	public void setAlign(int align) {
		this.align = align;
	}

	/**
	 * Lists only min width, max width, percentage and colspan, one per line.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("Min Width   : " + minWidth + "\n");
		buf.append("Max Width   : " + maxWidth + "\n");
		buf.append("Percentage  : " + percentage + "\n");
		buf.append("Colspan     : " + colspan + "\n");
		return buf.toString();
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

	/**
	 * If true word wraping is disable in cell
	 */
	public boolean isNoWrap() {
		return noWrap;
	}

	/**
	 * Set to true if you wish to disable word wrapping
	 */
	public void setNoWrap(boolean noWrap) {
		this.noWrap = noWrap;
	}

	public void reset() {
	}

}
