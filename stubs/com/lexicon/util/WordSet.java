// Stand-in for the thesaurus engine's word list (com.lexicon.util.WordSet), which no registry serves.
package com.lexicon.util;

import java.util.Vector;

/**
 * A list of words, each at most once.
 */
public class WordSet extends Vector {

    public synchronized boolean add(Object word) {
        return !contains(word) && super.add(word);
    }
}
