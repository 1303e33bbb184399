// Stand-in for the Wintertree SSCE spelling engine (com.wintertree.ssce.PropSpellingSession), which no registry serves.
package com.wintertree.ssce;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * A spelling session set up from properties. The lexicons are the files the properties name,
 * "MainLexicon1", "MainLexicon2" ... and "UserLexicon1", "UserLexicon2" ..., each value a file name
 * (resolved against the code base) followed by an optional comma and more fields; user lexicons
 * keep the words the user adds. "Options" is the option bits (HYPHEN_DELIMITER_OPT = 4096,
 * CASE_SENSITIVE_OPT = 1). A memory lexicon keeps the words ignored or changed during the session.
 */
public class PropSpellingSession {
    public static final int AUTO_CHANGE_WORD_RSLT = 0x1;
    public static final int CONDITIONALLY_CHANGE_WORD_RSLT = 0x2;
    public static final int DOUBLED_WORD_RSLT = 0x4;
    public static final int END_OF_TEXT_RSLT = 0x8;
    public static final int MISSPELLED_WORD_RSLT = 0x10;
    public static final int CASE_SENSITIVE_OPT = 1;

    public WordComparator comparator = new TypographicalComparator();

    private Properties properties;
    private int options;
    private MemTextLexicon memLexicon = new MemTextLexicon();
    private Lexicon[] lexicons;

    public PropSpellingSession(Properties properties) {
        this(properties, null);
    }

    /** Lexicons that can't be read are left out (and reported on the console). */
    public PropSpellingSession(Properties properties, URL codeBase) {
        this.properties = properties;
        options = Integer.parseInt(properties.getProperty("Options", "0").trim());
        Vector all = new Vector();
        all.addElement(memLexicon);
        for (int i = 1; properties.getProperty("MainLexicon" + i) != null; i++)
            addLexicon(fileName("MainLexicon" + i), codeBase, all);
        for (int i = 1; properties.getProperty("UserLexicon" + i) != null; i++)
            addLexicon(fileName("UserLexicon" + i), codeBase, all);
        lexicons = (Lexicon[]) all.toArray(new Lexicon[all.size()]);
    }

    private String fileName(String key) {
        String value = properties.getProperty(key).trim();
        return value.indexOf(',') >= 0 ? value.substring(0, value.indexOf(',')).trim() : value;
    }

    private void addLexicon(String name, URL codeBase, Vector all) {
        try {
            FileTextLexicon lexicon;
            URL url = codeBase == null ? null : new URL(codeBase, name);
            if (url == null || "file".equals(url.getProtocol())) {
                lexicon = new FileTextLexicon(url == null ? name : new File(url.toURI()).getPath());
            } else {
                InputStream in = url.openStream();
                lexicon = new FileTextLexicon(name, in);
            }
            all.addElement(lexicon);
        } catch (Exception ex) {
            System.out.println("Can't read the lexicon " + name + ": " + ex);
        }
    }

    /** The engine's version: this is the stand-in in stubs/, not the Wintertree engine. */
    public static String version() {
        return "stand-in (word lists, edit distance)";
    }

    public Properties getProperties() {
        return properties;
    }

    public boolean getOption(int option) {
        return (options & option) != 0;
    }

    public Lexicon[] getLexicons() {
        return lexicons;
    }

    public void setLexicons(Lexicon[] lexicons) {
        this.lexicons = lexicons;
    }

    /** The session's memory lexicon (words ignored or changed while checking). */
    public MemTextLexicon getMemLexicon() {
        return memLexicon;
    }

    /** Checks one word: 0 when a lexicon holds it, else the result bits. */
    public int check(String word) {
        return check(word, new StringBuffer());
    }

    /**
     * Checks the words from the parser's current word on and stops at the first one that is not
     * correct, leaving the parser on it; the replacement (if any) goes into otherWord. Returns the
     * result bits, END_OF_TEXT_RSLT when no word is left.
     */
    public int check(WordParser parser, StringBuffer otherWord) {
        while (parser.hasMoreElements()) {
            int result = check(parser.getWord(), otherWord);
            if (result == 0 && parser.isDoubledWord(getOption(CASE_SENSITIVE_OPT)))
                result = DOUBLED_WORD_RSLT;
            if (result != 0)
                return result;
            parser.nextWord();
        }
        return END_OF_TEXT_RSLT;
    }

    private int check(String word, StringBuffer otherWord) {
        otherWord.setLength(0);
        if (word == null || word.length() == 0 || !hasLetter(word))
            return 0;
        String[] entry = findEntry(word);
        if (entry == null && (word.endsWith("'s") || word.endsWith("\u2019s")))
            entry = findEntry(word.substring(0, word.length() - 2));
        if (entry == null)
            return MISSPELLED_WORD_RSLT;
        switch (entry[0].charAt(0)) {
            case Lexicon.AUTO_CHANGE_ACTION:
            case Lexicon.AUTO_CHANGE_PRESERVE_CASE_ACTION:
                otherWord.append(entry[1]);
                return AUTO_CHANGE_WORD_RSLT;
            case Lexicon.CONDITIONAL_CHANGE_ACTION:
                otherWord.append(entry[1]);
                return CONDITIONALLY_CHANGE_WORD_RSLT;
            case Lexicon.EXCLUDE_ACTION:
                return MISSPELLED_WORD_RSLT;
            default:
                return 0;
        }
    }

    private static boolean hasLetter(String word) {
        for (int i = 0; i < word.length(); i++)
            if (Character.isLetter(word.charAt(i)))
                return true;
        return false;
    }

    private String[] findEntry(String word) {
        if (lexicons == null)
            return null;
        for (int i = 0; i < lexicons.length; i++) {
            String[] entry = lexicons[i] == null ? null : lexicons[i].findEntry(word);
            if (entry != null)
                return entry;
        }
        return null;
    }

    /**
     * Puts the correct words nearest to the word into the set. The depth (10 to 100) sets how far
     * to look: up to depth / 25 slips, at least one.
     */
    public void suggest(String word, int depth, WordComparator wordComparator, SuggestionSet suggestions) {
        if (wordComparator == null)
            wordComparator = comparator;
        int maxDistance = Math.max(1, depth / 25);
        boolean capital = word.length() > 0 && Character.isUpperCase(word.charAt(0));
        for (int i = 0; lexicons != null && i < lexicons.length; i++) {
            for (Enumeration e = lexicons[i] == null ? new Vector().elements() : lexicons[i].words(); e.hasMoreElements();) {
                String candidate = (String) e.nextElement();
                char action = lexicons[i].findEntry(candidate)[0].charAt(0);
                if (action == Lexicon.EXCLUDE_ACTION || candidate.equals(word))
                    continue;
                if (action != Lexicon.IGNORE_ACTION)
                    candidate = lexicons[i].findEntry(candidate)[1];
                int distance = wordComparator.compare(word, candidate);
                if (distance <= maxDistance) {
                    if (capital)
                        candidate = Character.toUpperCase(candidate.charAt(0)) + candidate.substring(1);
                    suggestions.add(candidate, distance);
                }
            }
        }
    }
}
