// Stand-in for the Wintertree SSCE spelling engine (com.wintertree.ssce.WordParser), which no registry serves.
package com.wintertree.ssce;

import java.util.Enumeration;

/**
 * The text being checked, word by word, as the caller's document hands it to the engine.
 */
public interface WordParser extends Enumeration {
    int deleteWord(StringBuffer deletedText);

    int getCursor();

    int getNumReplacements();

    int getNumWords();

    String getWord();

    void highlightWord();

    boolean isDoubledWord(boolean matchCase);

    String nextWord();

    void replaceWord(String replacement);
}
