// Stand-in for the Wintertree SSCE spelling engine (com.wintertree.ssce.SuggestionSet), which no registry serves.
package com.wintertree.ssce;

import java.util.Vector;

/**
 * The best suggestions for a word, nearest first, at most the given number.
 */
public class SuggestionSet {
    private int maxSuggestions;
    private Vector words = new Vector();
    private Vector scores = new Vector();

    public SuggestionSet(int maxSuggestions) {
        this.maxSuggestions = maxSuggestions;
    }

    /** Adds a word with its distance, keeping the set ordered and within its size. */
    void add(String word, int score) {
        if (words.contains(word))
            return;
        int i = 0;
        while (i < scores.size() && ((Integer) scores.elementAt(i)).intValue() <= score)
            i++;
        if (i >= maxSuggestions)
            return;
        words.insertElementAt(word, i);
        scores.insertElementAt(Integer.valueOf(score), i);
        if (words.size() > maxSuggestions) {
            words.setSize(maxSuggestions);
            scores.setSize(maxSuggestions);
        }
    }

    public int size() {
        return words.size();
    }

    public String wordAt(int index) {
        return (String) words.elementAt(index);
    }
}
