// Stand-in for the XMLmind spell-check engine's suggestion list, which no registry serves.
package com.xmlmind.spellcheck.engine;

/**
 * The suggestions for a word, nearest first.
 */
public class Suggestions {
    private String[] words;

    Suggestions(String[] words) {
        this.words = words;
    }

    public String[] toArray() {
        return words;
    }
}
