// Stand-in for the Wintertree utility classes (com.wintertree.util.UniCharacter), which no registry serves.
package com.wintertree.util;

/**
 * Character classes that word parsing needs.
 */
public class UniCharacter {

    /** True for the apostrophes that join the parts of a word: ' and the typographic ones. */
    public static boolean isApostrophe(char ch) {
        return ch == '\'' || ch == '\u2019' || ch == '\u02bc';
    }
}
