/*
 * Base document element holding one character, an attribute node and a level. It reports itself as
 * a plain character, and its setData and reset methods do nothing, so subclasses can override
 * them.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.dom.HtmlElement;
import com.dallator.eop.editor.document.dom.TreeNode2;

public class BaseElement
    implements Element, Cloneable {

  protected char symbol;
  protected boolean dirty;
  protected TreeNode2 attributes;
  private int level;

  public BaseElement() {
    this('\0', null);
  }

  public BaseElement(char c, TreeNode2 attr) {
    symbol = c;
    attributes = attr;
    level = KIND_1;
  }

  public Object clone() {
    try {
      // Object.clone copies fields shallowly, so the clone shares the attribute node. The catch
      // branch cannot run because the class implements Cloneable.
      return super.clone();
    }
    catch(CloneNotSupportedException e) {
      return null;
    }
  }

  public CharType getKind() {
    return CharType.CHARACTER;
  }

  public char getSymbol() {
    return symbol;
  }

  public void setSymbol(char c) {
    symbol = c;
  }

  public void setData(Object value) {
  }

  public Object getData() {
    // Requires attributes to be an HtmlElement, and the data returned is that element's font.
    return ((HtmlElement) attributes).getFont();
  }

  public void reset() {
  }

  public void setAttributes(TreeNode2 attr) {
    attributes = attr;
  }

  public TreeNode2 getAttributes() {
    return attributes;
  }

  public void setLevel(int level) {
    this.level = level;
  }

  public int getLevel() {
    return level;
  }

  public boolean isDirty() {
    return dirty;
  }
}
