/*
 * A singly linked chain of segments, each carrying an int kind, a length, an optional array of
 * node properties, an optional array of points and an arbitrary data object, linked through next.
 * The static NODE_ constants are all built by the no-argument constructor, so each has kind 0,
 * length 0 and a null next, and they differ from one another only by identity.
 */
package com.dallator.eop.editor.document;

import java.awt.Point;

public class Segment {

  public final static Segment NODE_FONT = new Segment();
  public final static Segment NODE_NORMAL = new Segment();
  public final static Segment NODE_GROUP = new Segment();
  public final static Segment NODE_DEFAULT = new Segment();
  public final static Segment NODE_ROOT = new Segment();
  public final static Segment NODE_EMPTY = new Segment();
  public final static Segment NODE_ITALIC = new Segment();
  public final static Segment NODE_BREAK = new Segment();

  //==========================================================================
  // Data-Members
  //==========================================================================

  protected int kind;
  protected int length;
  protected Segment next;
  protected NodeProperties attributes[];
  protected Point points[];
  protected Object data;

  public Segment() {
    this(0,0,(Segment)null);
  }

  public Segment(Segment next) {
    this(0,0,next);
  }

  /**
   * With no explicit next, this form links to the shared NODE_ROOT instance rather than null, and
   * length stays 0.
   */
  public Segment(int kind, Point points[], NodeProperties[] dd) {
    this.kind = kind;
    this.points = points;
    this.attributes = dd;
    this.next = Segment.NODE_ROOT;
  }

  public Segment(int kind, Point points[], NodeProperties[] dd, Segment next) {
    this.kind = kind;
    this.points = points;
    this.attributes = dd;
    this.next = next;
  }

  /**
   * The length-based forms leave points null, while the point-based forms above leave length 0.
   */
  public Segment(int kind, int length, Segment next) {
    this(kind,length,null,next);
  }
  
  public Segment(int kind, int length, NodeProperties[] dd, Segment next) {
    this.kind = kind;
    this.length = length;
    this.attributes = dd;
    this.next = next;
  }
    
  public int getKind(){ return this.kind; }
  public void setKind(int i) { this.kind = i; }
  public NodeProperties[] getAttributes() { return this.attributes; }
  public void setAttributes(NodeProperties[] dd) { this.attributes = dd; }
  public Point[] getPoints() { return this.points; }
  public int getLength() { return this.length; }
  public void setLength(int i) { this.length = i; }
  public Segment getNext() { return this.next; }
  public void setNext(Segment next) { this.next = next; }
  public void setData(Object data) { this.data = data; }
  public Object getData() { return this.data;  }
}
