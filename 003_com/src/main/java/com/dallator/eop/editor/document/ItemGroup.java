/*
 * Bundles an array of spans and matching points with a start index, a count, a parent group and an
 * optional tag. ImageLoader builds groups with DETAIL as the parent state and hands them to the
 * view. The static constants are empty groups used as parent-state values.
 */
package com.dallator.eop.editor.document;

import java.awt.Point;

/**
 * Groups a set of spans with their points, a start index, a count and a
 * parent state. An arbitrary tag object may be attached.
 */
public class ItemGroup {

  /**
   * Each constant comes from the no-argument constructor, so it has index 0, count 0, no spans and
   * a null parent.
   */
  public static final ItemGroup
  NONE = new ItemGroup(),
  PRIMARY = new ItemGroup(),
  INTERMEDIATE = new ItemGroup(),
  FINAL = new ItemGroup(),
  DEFAULT = new ItemGroup(),
  GROUP  = new ItemGroup(),
  KEY  = new ItemGroup(),
  DETAIL = new ItemGroup(),
  BASE = new ItemGroup();

  protected int index, count;

  protected ItemGroup parentState;
  protected Span[] nodes;
  protected Point[] points;
  protected Object tag;

  public ItemGroup() {
    this(0, 0, null);
  }

  public ItemGroup(ItemGroup parent) {
    this(0, 0, parent);
  }

  /**
   * Count stays 0 and the parent state is DEFAULT.
   */
  public ItemGroup(int index, Point[] points, Span[] nodes) {
    this.index = index;
    this.points = points;
    this.nodes = nodes;
    this.parentState = ItemGroup.DEFAULT;
  }

  public ItemGroup(int index, Point[] points, Span[] nodes, ItemGroup parentState) {
    this.index = index;
    this.points = points;
    this.nodes = nodes;
    this.parentState = parentState;
  }

  /**
   * No spans; points stay null.
   */
  public ItemGroup(int index, int count, ItemGroup parentState) {
    this(index,count, null, parentState);
  }

  /**
   * Points stay null.
   */
  public ItemGroup(int index, int count, Span[] nodes, ItemGroup parentState) {
    this.index=index;
    this.count=count;
    this.nodes=nodes;
    this.parentState=parentState;
  }


  public int getIndex() {
    return index;
  }

  public void setIndex(int newIndex) {
    index = newIndex;
  }

  public Span[] getNodes() {
    return nodes;
  }

  public void setNodes(Span[] nodes) {
    this.nodes = nodes;
  }

  public Point[] getPoints() {
    return points;
  }

  public int getCount() {
    return count;
  }

  public void setCount(int newValue) {
    count = newValue;
  }

  public ItemGroup getParentState() {
    return parentState;
  }

  public void setParentState(ItemGroup newValue) {
    parentState = newValue;
  }

  public void setTag(Object obj) {
    tag = obj;
  }
  
  public Object getTag() {
    return tag;
  }
}
