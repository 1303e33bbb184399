/*
 * Contract for document elements: a kind, data, attributes, a nesting level, a dirty flag and
 * cloning.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.dom.TreeNode2;

public interface Element {
  
  /**
   * KIND_1 is the level every BaseElement starts with.
   */
  public final static int KIND_1 = 1;
  public final static int KIND_2 = 2;
  public final static int KIND_3 = 3;
  public final static int KIND_4 = 4;
  public CharType getKind();
  public Object getData();
  public void setData(Object data);
  public Object clone();
  public TreeNode2 getAttributes();
  public int getLevel();
  public void setLevel(int level);
  public boolean isDirty();
}
