// Stand-in for the Wintertree SSCE spelling engine (com.wintertree.ssce.WordComparator), which no registry serves.
package com.wintertree.ssce;

/**
 * Measures how far a suggested word is from a misspelt one: 0 is the same word, larger is farther.
 */
public interface WordComparator {
    int compare(String word, String otherWord);
}
