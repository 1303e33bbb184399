// Stand-in for the XMLmind spell-check engine (com.xmlmind.spellcheck.engine.SpellChecker), which no registry serves.
// It checks against the same kind of plain word lists as the Wintertree stand-in (stubs/com/wintertree/ssce),
// whose lexicons and comparator it uses.
package com.xmlmind.spellcheck.engine;

import com.wintertree.ssce.FileTextLexicon;
import com.wintertree.ssce.Lexicon;
import com.wintertree.ssce.MemTextLexicon;
import com.wintertree.ssce.PropSpellingSession;
import com.wintertree.ssce.SuggestionSet;

import java.io.IOException;
import java.util.Properties;

/**
 * Checks the words of its input one at a time. checkNext() answers 0 for a correct word (or no word
 * left), 1 for a word with a learnt replacement and 2 for an unknown word. Options from loadOptions: "ignoreCase", "ignoreDuplicates" (true/false).
 */
public class SpellChecker {
    private DictionaryManager manager;
    private String language;
    private FileTextLexicon dictionary;
    private FileTextLexicon personal;
    private MemTextLexicon temporary = new MemTextLexicon();
    private PropSpellingSession session = new PropSpellingSession(new Properties());
    private boolean ignoreCase;
    private boolean ignoreDuplicates;
    private int suggestionLimit = 10;
    private String[] input = new String[0];
    private int next;
    private String current;

    public SpellChecker(String dictionaryPath) {
        this(new DictionaryManager(dictionaryPath));
    }

    public SpellChecker(DictionaryManager manager) {
        this.manager = manager;
    }

    public void setPersonalDictionaryPath(String path) {
        personal = path == null ? null : new FileTextLexicon(path);
        useLexicons();
    }

    public void selectDictionary(String language) throws SpellException {
        dictionary = new FileTextLexicon(manager.find(language).getPath());
        this.language = language;
        useLexicons();
    }

    private void useLexicons() {
        session.setLexicons(new Lexicon[] {temporary, personal, dictionary});
    }

    public void loadOptions(Properties options) {
        ignoreCase = Boolean.valueOf(options.getProperty("ignoreCase", "false")).booleanValue();
        ignoreDuplicates = Boolean.valueOf(options.getProperty("ignoreDuplicates", "false")).booleanValue();
    }

    public boolean getIgnoreCase() {
        return ignoreCase;
    }

    public boolean getIgnoreDuplicates() {
        return ignoreDuplicates;
    }

    public String getSelectedLanguageInfo() throws IOException {
        if (language == null)
            throw new IOException("No dictionary selected");
        return language;
    }

    public void setSuggestionLimit(int limit) {
        suggestionLimit = limit;
    }

    /** Learns a word into "<personal>" (kept in the personal dictionary file) or "<temporary>". */
    public void learnWord(String word, String dictionaryName) throws SpellException {
        if ("<personal>".equals(dictionaryName)) {
            if (personal == null)
                throw new SpellException("No personal dictionary");
            personal.addWord(word);
        } else {
            temporary.addWord(word);
        }
    }

    /** Added words are written to the personal dictionary file as they are learnt. */
    public void savePersonalDictionaries() {
    }

    public void learnAutoReplacement(String word, String replacement, String dictionaryName) {
        temporary.addWord(word, Lexicon.AUTO_CHANGE_ACTION, replacement);
    }

    public void setInput(String text) {
        input = text == null ? new String[0] : text.trim().split("\\s+");
        next = 0;
        current = null;
    }

    public int checkNext() throws SpellException {
        if (dictionary == null)
            throw new SpellException("No dictionary selected");
        if (next >= input.length || input[next].length() == 0)
            return 0;
        current = input[next++];
        int result = session.check(current);
        if (result == PropSpellingSession.AUTO_CHANGE_WORD_RSLT)
            return 1;
        return result == 0 ? 0 : 2;
    }

    /** Suggestions for the word last checked. */
    public Suggestions getSuggestions() throws SpellException {
        if (current == null)
            throw new SpellException("No word checked");
        return getSuggestions(current);
    }

    public Suggestions getSuggestions(String word) throws SpellException {
        if (dictionary == null)
            throw new SpellException("No dictionary selected");
        SuggestionSet set = new SuggestionSet(suggestionLimit);
        session.suggest(word, 50, null, set);
        String[] words = new String[set.size()];
        for (int i = 0; i < words.length; i++)
            words[i] = set.wordAt(i);
        return new Suggestions(words);
    }
}
