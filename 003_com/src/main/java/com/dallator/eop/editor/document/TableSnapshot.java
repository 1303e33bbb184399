package com.dallator.eop.editor.document;

import java.util.Vector;

/**
 * The offsets of a table at one moment: its top and bottom, each row's end and start column, and
 * the start and end of every real cell, in the order TableGrid.createSnapshot records them.
 */
public class TableSnapshot {

  private int topOffset;
  private int bottomOffset;
  private Vector rowEndOffsets = new Vector();
  private Vector rowOffsets = new Vector();
  private Vector cellStartOffsets = new Vector();
  private Vector cellEndOffsets = new Vector();

  public void setTopOffset(int offset) {
    topOffset = offset;
  }

  public void setBottomOffset(int offset) {
    bottomOffset = offset;
  }

  public void addRowEndOffset(int offset) {
    rowEndOffsets.addElement(new Integer(offset));
  }

  public void addRowOffset(int offset) {
    rowOffsets.addElement(new Integer(offset));
  }

  public void addCellStartOffset(int offset) {
    cellStartOffsets.addElement(new Integer(offset));
  }

  public void addCellEndOffset(int offset) {
    cellEndOffsets.addElement(new Integer(offset));
  }
}
