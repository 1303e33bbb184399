package com.lorsatia.compare;

/**
 * Decides whether two nodes of the compared sequences count as the same when the sequences
 * are aligned.
 */
public interface NodeEquivalence {

  public boolean matches(Content c1, Content c2);
}
