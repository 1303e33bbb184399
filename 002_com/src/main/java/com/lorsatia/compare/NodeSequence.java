package com.lorsatia.compare;

/**
 * A run of the children of an element, as the sequences of two elements are aligned.
 */
public interface NodeSequence {

  public int getStart();

  public int getLength();

  public int getEnd();

  public Content nodeAt(int localIdx);

  /** True if a node of the run carries the marker attribute, so it can be matched exactly. */
  public boolean hasMarkedNode();
}
