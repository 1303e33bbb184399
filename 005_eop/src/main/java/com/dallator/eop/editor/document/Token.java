package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.html.Element2;
import com.dallator.eop.editor.document.html.Node;

/**
 * One character of the document together with the node that owns it.
 */
public class Token implements Node2, Cloneable {

  public Token() {
    // A default token has char 0 and no parent; getValue needs a parent that is an Element2.
    this((char)0, null);
  }

  public Token(char ch, Node owner) {
    this.ch=ch;
    this.parent=owner;
    length=1;
  }

  public Object clone() {
    try {
      // Token implements Cloneable, so the catch is not reached; the copy shares the parent node.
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

  public Object getValue() {
    return ((Element2)parent).getContent();
  }



  public void reset() {}

  public void setParent(Node parent) {
    this.parent=parent;
  }

  public Node getParent() {
    return parent;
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

  protected char ch;
  protected boolean selected;
  private int length;
  protected Node parent;
  
}
