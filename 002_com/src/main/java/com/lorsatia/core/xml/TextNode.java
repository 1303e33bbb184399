package com.lorsatia.core.xml;

import com.lorsatia.compare.Content;

/**
 * A text of an element of a compared document.
 */
public class TextNode extends AbstractNode implements Content {

  /**
   * @param container refers to the Loader
   * @param i index of the text's position
   */
  public TextNode(AbstractSerializer container, int i) {
    this.container = container;
    this.index = i;
  }

  public boolean isContainer() {
    return false;
  }

  public boolean isLeaf() {
    return true;
  }

  /** A text pairs with any other text. */
  public boolean hasSameName(Content node) {
    return node instanceof TextNode;
  }

  /** The text itself. */
  public String getText() {
    return this.container.textAt(this.index);
  }

  /** Two texts are equal when they hold the same text. */
  public boolean equals(Object obj) {
    return obj instanceof TextNode && getText().equals(((TextNode) obj).getText());
  }

  public int hashCode() {
    return getText().hashCode();
  }
}
