package com.lorsatia.compare;

import com.lorsatia.core.xml.ElementNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The child elements of an element, each known by its key (its name and its attributes),
 * as a sequence to align with another element's children. Two children match when their
 * keys are equal.
 */
class ChildIndex implements NodeSequence, NodeEquivalence {

  private final List nodes;
  private final int start;
  private final int length;

  ChildIndex(ElementNode parent, boolean ignoreAttributeOrder, boolean ignoreElementOrder) {
    this.nodes = parent.getChildren();
    this.start = 0;
    this.length = nodes.size();
  }

  /** The run of length children of the parent index from start on. */
  ChildIndex(int start, int length, ChildIndex parent) {
    this.nodes = parent.nodes;
    this.start = start;
    this.length = length;
  }

  private static List keyOf(Content node) {
    ElementNode e = (ElementNode) node;
    return Arrays.asList(new Object[] {e.getName(), e.getNodeSet()});
  }

  public boolean matches(Content c1, Content c2) {
    return keyOf(c1).equals(keyOf(c2));
  }

  public int getStart() {
    return start;
  }

  public int getLength() {
    return length;
  }

  public int getEnd() {
    return Math.min(start + length, nodes.size());
  }

  public Content nodeAt(int index) {
    return (Content) nodes.get(index);
  }

  /** True if a child of the run carries its key attribute. */
  public boolean hasMarkedNode() {
    for (int i = start; i < getEnd(); i++) {
      if (((ElementNode) nodes.get(i)).getPrimaryNode() != null) {
        return true;
      }
    }
    return false;
  }

  /** The keys of the run, for tracing. */
  public String describe() {
    List keys = new ArrayList();
    for (int i = start; i < getEnd(); i++) {
      keys.add(keyOf(nodeAt(i)));
    }
    return keys.toString();
  }

  /** A short form of the keys of the run, for tracing. */
  public String signature() {
    return Integer.toHexString(describe().hashCode());
  }
}
