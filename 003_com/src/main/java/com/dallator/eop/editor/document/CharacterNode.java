package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.nodes.HtmlElement;
import com.dallator.eop.editor.document.nodes.TreeNode2;

/**
 * One character of the document together with the node that owns it.
 */
public class CharacterNode implements Node, Cloneable {

  public CharacterNode() {
    // A default token has char 0 and no parent; getValue needs a parent that is an HtmlElement.
    this((char)0, null);
  }

  public CharacterNode(char ch, TreeNode2 owner) {
    this.ch=ch;
    this.node=owner;
    length=1;
  }

  public Object clone() {
    try {
      // CharacterNode implements Cloneable, so the catch is not reached; the copy shares the parent node.
      return super.clone();
    } catch(CloneNotSupportedException e) {}
    return null;
  }

  public NodeKind getNodeKind() {
    return NodeKind.TEXT;
  }

  public char getChar() {
    return ch;
  }

  public void setChar(char ch) {
    this.ch=ch;
  }

  public void setValue(Object value) {}

  /** The character's text attributes: its element's resolved font (the key of the font tables). */
  public Object getValue() {
    return ((HtmlElement)node).getFont();
  }



  public void reset() {}

  public void setParent(TreeNode2 parent) {
    this.node=parent;
  }

  public TreeNode2 getParent() {
    return node;
  }
  
  public void setLength(int length) {
    this.length=length;
  }

  public int getLength() {
    return length;
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  protected char ch;
  protected boolean selected;
  private int length;
  protected TreeNode2 node;
  
}
