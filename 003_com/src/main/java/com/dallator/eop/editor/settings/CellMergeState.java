package com.dallator.eop.editor.settings;

/**
 * The directions in which a table cell can be merged with its neighbour, as the controller's
 * getCellBorders works them out. Set only in the constructor.
 */
public class CellMergeState {

  private boolean left;
  private boolean up;
  private boolean right;
  private boolean down;

  public CellMergeState(boolean left, boolean up, boolean right, boolean down) {
    this.left = left;
    this.up = up;
    this.right = right;
    this.down = down;
  }

  public boolean canMergeLeft() {
    return left;
  }

  public boolean canMergeAbove() {
    return up;
  }

  public boolean canMergeRight() {
    return right;
  }

  public boolean canMergeBelow() {
    return down;
  }
}
