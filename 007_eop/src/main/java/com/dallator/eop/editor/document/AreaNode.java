/*
 * Holds one linked document segment that carries an array of table cells, an optional polygon
 * point array and a table model, in addition to the kind, length, attributes and next link
 * inherited from Segment. The two constructors differ only in whether the point array is set, so
 * getPoints2 returns null for nodes built with the first one.
 */
package com.dallator.eop.editor.document;

import java.awt.Point;

public class AreaNode extends Segment {
	TableModel.TableCell [] 	regions;
	Point []						points2;
	TableModel				shape;
	public static final Segment SENTINEL_1 = new Segment();  
	public static final Segment SENTINEL_2 = new Segment();  
	public static final Segment SENTINEL_3 = new Segment();  
	public static final Segment SENTINEL_4 = new Segment();  
	public static final Segment SENTINEL_5 = new Segment();  
	public static final Segment SENTINEL_6 = new Segment();
	public static final Segment SENTINEL_7 = new Segment();
	public static final Segment SENTINEL_8 = new Segment();
	public static final Segment SENTINEL_9 = new Segment();
	public static final Segment SENTINEL_10 = new Segment();
	
	/**
	 * The int parameter named shape goes into kind and coords into length, while the TableModel
	 * parameter style fills the shape field; href becomes regions and target becomes the next
	 * link.
	 */
	public AreaNode(int shape, int coords, TableModel.TableCell [] href, NodeProperties[] props, TableModel style, Segment target) {
		kind = shape;
		length = coords;
		regions = href;
		attributes = props;
		next = target;
		this.shape = style;
	}
	
	public AreaNode(int shape, int coords, TableModel.TableCell [] href, NodeProperties[] props, Point [] polygon, TableModel style, Segment target) {
		kind = shape;
		length = coords;
		regions = href;
		attributes = props;
		next = target;
		points2 = polygon;
		this.shape = style;
	}
    public TableModel.TableCell [] getRegions() {
    	return regions;
    }
    
    public Point [] getPoints2() {
    	return points2;	
    }
    
    public TableModel getShape() {
    	return shape;
    }
}
