package com.dallator.eop.editor.document;

import java.awt.Point;

/**
 * A range of the document with the styles found in it and a parent. The
 * static instances serve as shared parents.
 */
public class CellRenderer {

    /**
     * The shared instances differ only by identity. Each has start 0, end 0 and a null parent.
     */
    public static final CellRenderer WHOLE = new CellRenderer();
    public static final CellRenderer PAGE = new CellRenderer();
    public static final CellRenderer ITEM = new CellRenderer();
    public static final CellRenderer FIRST = new CellRenderer();
    public static final CellRenderer NONE = new CellRenderer();
    public static final CellRenderer GROUP = new CellRenderer();
    public static final CellRenderer LAST = new CellRenderer();
    public static final CellRenderer CONTENT = new CellRenderer();
    public static final CellRenderer ROOT = new CellRenderer();


    protected int start;
    protected int end;
    protected CellRenderer parent;
    protected CellStyle[] items;
    protected Point[] points;

    protected Object data;

    public CellRenderer() {
        this(0, 0, null);
    }

    public CellRenderer(CellRenderer parent) {
        this(0, 0, parent);
    }


    /**
     * Creates a renderer whose parent is NONE.
     */
    public CellRenderer(int start, Point[] points, CellStyle[] items) {
        this.start = start;
        this.points = points;
        this.items = items;
        this.parent = NONE;
    }



    /**
     * @param start   -- the starting index
     * @param points  -- one Point per style, holding its start and depth
     * @param items   -- the CellStyles found in the range
     * @param aParent -- the renderer's parent
     */
    public CellRenderer(int start, Point[] points, CellStyle[] items, CellRenderer aParent) {
        this.start = start;
        this.points = points;
        this.items = items;
        this.parent = aParent;
    }

    /**
     * @param start   -- the starting index
     * @param end     -- the ending index
     * @param aParent -- the renderer's parent
     */
    public CellRenderer(int start, int end, CellRenderer aParent) {
        this(start, end, null, aParent);
    }

    /**
     * @param start   -- the starting index
     * @param end     -- the ending index
     * @param items   -- the CellStyles found in the range
     * @param aParent -- the renderer's parent
     */
    public CellRenderer(int start, int end,
                        CellStyle[] items, CellRenderer aParent) {
        // points stays null with this constructor.
        this.start = start;
        this.end = end;
        this.items = items;
        this.parent = aParent;
    }

    /**
     * Get the starting position of the range.
     *
     * @return the starting position
     */
    public int getStart() {
        return start;
    }

    /**
     * Set the starting position of the range.
     */
    public void setStart(int start) {
        this.start = start;
    }

    public CellStyle[] getItems() {
        // This returns the stored array itself, not a copy.
        return items;
    }


    public void setItems(CellStyle[] items) {
        this.items = items;
    }

    public Point[] getPoints() {
        return points;
    }

    /**
     * Get the ending position of the range.
     *
     * @return the ending position
     */
    public int getEnd() {
        return end;
    }

    /**
     * Set the ending position of the range.
     */
    public void setEnd(int end) {
        this.end = end;
    }

    /**
     * Get the renderer's parent.
     */
    public CellRenderer getParent() {
        return parent;
    }

    /**
     * Set the renderer's parent.
     *
     * @param p the parent
     */
    public void setParent(CellRenderer p) {
        parent = p;
    }

    public void setData(Object o) {
        this.data = o;
    }

    public Object getData() {
        return data;
    }

}
