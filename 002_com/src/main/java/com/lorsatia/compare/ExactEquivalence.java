package com.lorsatia.compare;

/**
 * Nodes match when they are equal in all they hold.
 */
public class ExactEquivalence implements NodeEquivalence {

  public boolean matches(Content c1, Content c2) {
    return ModelValidator.nodesEqual(false, false, false, c1, c2);
  }
}
