/*
 * Declares a text cursor's state: an offset with a selection anchor, its line and column, line
 * length and visibility.
 */
package com.dallator.eop.editor;

public interface CursorModel {

	public boolean isBlank();

	public int getLine();

	public int getColumn();

	public void setOffset(int offset);

	public int getOffset();

	public int getAnchor();

	public void setAnchor(int anchor);

	public void setOffsetExtend(int offset, boolean b);

	public void deselect();

	public void setVisible(boolean b);

	public int getLineLength();

}
