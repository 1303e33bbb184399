/*
 * Declares the caret contract: a position given either as line and column or as a flat offset,
 * plus an anchor, with variants of the move methods that take an extend flag.
 */
package com.dallator.eop.editor;

public interface Caret {
	public boolean isBlank ();
	public int getLine ();
	public int getColumn ();
	public void setLine (int yline);
	public void setColumn (int xcolumn);
	public void setOffset (int i);
	public void moveTo (int yline, int xcolumn);
	public void moveToExtend (int yline, int xcolumn, boolean extend);
	public int getOffset ();
	public int getAnchor ();
	public void setAnchor (int i);
	public void setOffsetExtend (int i, boolean extend);
	public void deselect ();
	public void setVisible (boolean b);
	public int findLineEnd (int i, boolean reverse);
	public int getLineLength ();	
	public void update2 ();	
}
