package com.lorsatia.compare;

/**
 * Aligns two node sequences: finds the longest run of nodes that match one by one.
 */
public class SequenceAligner {

  /**
   * Finds the longest run of matching nodes from start1 on in the first sequence and from
   * start2 on in the second. Nodes match by the equivalence; without one, by the first
   * sequence's own equivalence (ChildIndex). Returns match when nothing matches.
   */
  public static Tree align(NodeSequence ch1, int start1, NodeSequence ch2, int start2,
      NodeEquivalence eq, Tree match) {
    if (eq == null) {
      eq = (NodeEquivalence) ch1;
    }
    final int end1 = ch1.getEnd();
    final int end2 = ch2.getEnd();
    if (end1 <= start1 || end2 <= start2) {
      return match;
    }
    // runs[j] is the length of the matching run that ends at i - 1 and j - 1
    int[] runs = new int[end2 - start2 + 1];
    int best = 0;
    int bestFirst = start1;
    int bestSecond = start2;
    for (int i = start1; i < end1; i++) {
      Content c1 = ch1.nodeAt(i);
      for (int j = end2 - 1; j >= start2; j--) {
        int k = j - start2 + 1;
        if (eq.matches(c1, ch2.nodeAt(j))) {
          runs[k] = runs[k - 1] + 1;
          if (runs[k] > best) {
            best = runs[k];
            bestFirst = i - best + 1;
            bestSecond = j - best + 1;
          }
        } else {
          runs[k] = 0;
        }
      }
    }
    return best == 0 ? match : new Tree(best, bestFirst, bestSecond, 0);
  }
}
