/*
 * Defines one unit of document content, such as a CharacterNode: its kind, a value (for
 * CharacterNode, its element's font), its owning element, its length and its selection flag.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.nodes.TreeNode2;

public interface Node {

  public final static int TYPE_TEXT=1;
  public final static int TYPE_ELEMENT=2;
  public final static int TYPE_ENTITY=3;
  public final static int TYPE_BREAK=4;

  public NodeKind getNodeKind();

  public Object getValue();

  public void setValue(Object value);

  public Object clone();

  public TreeNode2 getParent();

  public int getLength();

  public void setLength(int length);

  public boolean isSelected();
}
