// Stand-in for the Wintertree SSCE spelling engine (com.wintertree.ssce.Lexicon), which no registry serves.
package com.wintertree.ssce;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A word list. Each entry is a word with an action: IGNORE_ACTION ('i', the word is correct),
 * AUTO_CHANGE_ACTION ('a') or AUTO_CHANGE_PRESERVE_CASE_ACTION ('A', the word is changed to its
 * other word), CONDITIONAL_CHANGE_ACTION ('c', the other word is offered) or EXCLUDE_ACTION ('e',
 * the word is flagged). In a text file an entry is one line, "word" or "word TAB action TAB other";
 * lines starting with '#' (such as "#LID 30840") are headers.
 */
public abstract class Lexicon {
    public static final int AUTO_CHANGE_PRESERVE_CASE_ACTION = 'A';
    public static final int AUTO_CHANGE_ACTION = 'a';
    public static final int CONDITIONAL_CHANGE_ACTION = 'c';
    public static final int EXCLUDE_ACTION = 'e';
    public static final int IGNORE_ACTION = 'i';

    /** word -> String[] {action, other} */
    protected Hashtable entries = new Hashtable();

    protected void putEntry(String word, int action, String other) {
        entries.put(word, new String[] {String.valueOf((char) action), other == null ? "" : other});
    }

    /** Returns {action, other} for the word as written, else for its lower-case form, or null. */
    String[] findEntry(String word) {
        String[] entry = (String[]) entries.get(word);
        return entry != null ? entry : (String[]) entries.get(word.toLowerCase());
    }

    Enumeration words() {
        return entries.keys();
    }

    protected void readEntries(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#"))
                continue;
            String[] parts = line.split("\t");
            int action = parts.length > 1 && parts[1].length() > 0 ? parts[1].charAt(0) : IGNORE_ACTION;
            putEntry(parts[0], action, parts.length > 2 ? parts[2] : "");
        }
        reader.close();
    }
}
