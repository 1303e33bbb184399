package com.lorsatia.compare;

/**
 * Nodes match when they can be paired: elements of the same name, or two texts. Their
 * differences are compared afterwards.
 */
public class RelaxedEquivalence implements NodeEquivalence {

  public boolean matches(Content c1, Content c2) {
    return c1.hasSameName(c2);
  }
}
