package com.lorsatia.compare;

/**
 * A match of two aligned sequences: a run of matchCount nodes that starts at firstStart in
 * the first sequence and at secondStart in the second.
 */
public class Tree {

  private final int count;
  private final int first;
  private final int second;
  private final int level;

  public Tree(int count, int first, int second, int level) {
    this.count = count;
    this.first = first;
    this.second = second;
    this.level = level;
  }

  public int matchCount() {
    return count;
  }

  public int firstStart() {
    return first;
  }

  public int firstEnd() {
    return first + count;
  }

  public int secondStart() {
    return second;
  }

  public int secondEnd() {
    return second + count;
  }
}
