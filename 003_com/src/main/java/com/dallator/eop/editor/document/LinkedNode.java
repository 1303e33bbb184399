package com.dallator.eop.editor.document;

import com.dallator.eop.editor.EditorSettings;

/**
 * Base class for nodes that are linked to a parent node and a next node.
 */
abstract class LinkedNode implements Selectable {
  int mode = 0, offset = 0;
  int length = 0;
  
  Object value = null;
  Object context = null;
  EditorSettings editor = null;
  DocumentContext owner = null;
  Object payload = null;
  private final boolean savedMode;
  String label;

  public LinkedNode(EditorSettings editor) {
    this.editor = editor;
    // The change-tracking mode at construction is kept so getRange always computes in that mode.
    savedMode = editor.isChangeTracking();
  }
  
  public ItemGroup getRange(boolean start) {
    boolean entrySavedMode = editor.isChangeTracking();
    try {
      if(entrySavedMode!=savedMode) {
        // switch the mode as it was when this node
        // was created 
        editor.setChangeTracking(savedMode);
      }
      return start?getStartRange():getEndRange();
    } finally {
      // Runs even on an exception, so the caller's mode is always restored.
      if(entrySavedMode!=savedMode) {
        // restore saved mode
        editor.setChangeTracking(entrySavedMode);
      }
    }
  }
  
  public void setOwner(Object value) {
    this.value = value;
  }
  
  public Object getOwner() {
    return this.value;
  }
  
  private Selectable parent = null, next = null;
  
  /**
   * Returns the offset field.
   */
  public int getOffset() {
    return offset;
  }
  
  public String getLabel() {
    return label;
  }
  
  public void setLabel(String label) {
    this.label = label; 
  }

  /**
   * The first call links target as parent and registers this as its next, returning 0. Later calls
   * return 1 plus the parent's result, so a node two links below the head gives 2.
   */
  public int linkAfter(Selectable target) {

    if(null == parent) {
      parent=target;
      if(null != parent) {
        parent.setNext(this);
      }
      return 0;
    }
    return 1+parent.linkAfter(target);
  }

  public void setNext(Selectable target) {

    // Next is set only once, and only by a node whose parent is this.
    if(null == next && target.getParent()==this) {
      next = target;
    }
  }

  public void setData(Object o) {

  }

  public Selectable getParent() {

    return parent;
  }

  public Selectable getNext() {

    return next;
  }

  /**
   * Each link is nulled before recursing, so the neighbour's clear finds no link back and the
   * recursion ends.
   */
  public void clear() {
    if (null != parent) {
      Selectable test=parent;
      parent=null;
      if(null!=test.getNext()) {
        test.clear();
      }
    }
    if (null != next) {
      Selectable test=next;
      next=null;
      if(null!=test.getParent()) {
        test.clear();
      }
    }
    value = null;
    context = null;
    editor = null;
    owner = null;
    payload = null;
  }

  public int getLength() {
    return length;
  }

  public int getMode() {

    return mode;
  }
}
