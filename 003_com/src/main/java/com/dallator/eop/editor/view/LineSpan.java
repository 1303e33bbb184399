package com.dallator.eop.editor.view;

import java.awt.Rectangle;

/**
 * One laid-out line of the document view: its character range and its place on the page.
 */
public interface LineSpan {

  public int getStart();

  public int getEnd();

  public int getBottom();

  public int getRight();

  public Rectangle getBounds();

  public boolean contains(int offset);
}
