/*
 * A Selection spread over table cells. To the inherited start, end, items and parent it adds the
 * covered cells and the owning TableLayout, and the second constructor also sets points. It also
 * holds ten shared Selection constants.
 */
package com.dallator.eop.editor.document;

import java.awt.Point;

/**
 * Represents a selection within one or more table cells.
 */
public class SpecialRegion extends Selection {


	TableLayout.Cell[] regions;
	TableLayout parent2;

	/**
	 * The constructors set the inherited fields directly after the no-argument super call; this
	 * one leaves points as the superclass sets it.
	 */
	public SpecialRegion(int start, int end, TableLayout.Cell[] regions, Segment[] items,
	        TableLayout parent2, Selection parent) {
		super();
		this.start = start;
		this.end = end;
		this.regions = regions;
		this.items = items;
		this.parent = parent;
        this.parent2 =parent2;
	}

    public SpecialRegion(int start, int end, TableLayout.Cell[] regions, Segment[] items,
	        Point[] points, TableLayout parent2, Selection parent) {
		super();
		this.start = start;
		this.end = end;
		this.regions = regions;
		this.items = items;
		this.parent = parent;
        this.points = points;
        this.parent2 =parent2;
	}

	/**
	 * Returns the regions covered by this selection.
	 */
	public TableLayout.Cell[] getRegions() {
		return regions;
	}

    public TableLayout getParent2(){
        return parent2;
    }

    /**
     * Each constant is its own new Selection with no other state, so they can be told apart only
     * by identity.
     */
    public static final Selection NONE2 = new Selection();
    public static final Selection LIST_ITEM = new Selection();
	public static final Selection LEFT = new Selection();
	public static final Selection RIGHT = new Selection();
	public static final Selection TOP = new Selection();
	public static final Selection BOTTOM = new Selection();
	public static final Selection CENTER = new Selection();
	public static final Selection MIDDLE = new Selection();
	public static final Selection START = new Selection();
	public static final Selection END = new Selection();

}
