/*
 * Event carrying a height before and after a change, so that a DocumentHeightListener can compare
 * the two.
 */
package com.dallator.eop.bean;

import java.util.EventObject;

public class DocumentHeightEvent extends EventObject
{

  protected int oldHeight, height;

  /**
   * Constructs a DocumentHeightEvent object.
   */
  public DocumentHeightEvent(Object source, int oldHeight, int height)
  {
    super(source);
    this.oldHeight = oldHeight;
    this.height = height;
  }

  public int getHeight()
  {
    return height;
  }

  public int getOldHeight()
  {
    return oldHeight;
  }
}
