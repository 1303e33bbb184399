// Stand-in for the Wintertree SSCE spelling engine (com.wintertree.ssce.MemTextLexicon), which no registry serves.
package com.wintertree.ssce;

/**
 * A lexicon kept in memory for the session: Ignore All and Change All words.
 */
public class MemTextLexicon extends Lexicon {

    public void addWord(String word) {
        putEntry(word, IGNORE_ACTION, "");
    }

    public void addWord(String word, int action, String otherWord) {
        putEntry(word, action, otherWord);
    }
}
