/*
 * Declares read-only text formatting state: bold and italic, an int foreground, font size,
 * alignment, width, margins, indent, list type with depth, and heading style.
 */
package com.dallator.eop.editor;

import com.dallator.eop.editor.for_.EditorConstants;

public interface ViewState {

	public boolean isBold();

	public boolean isItalic();

	public int getForeground();

	public int getFontSize();

	public EditorConstants.Alignment getAlignment();

	public int getWidth();

	public int getDepth();

	public EditorConstants.ListType getListType();

	public int getLeftMargin();

	public int getRightMargin();

	public int getTopMargin();

	public int getIndent();

	public EditorConstants.HeadingStyle getHeadingStyle();
}
