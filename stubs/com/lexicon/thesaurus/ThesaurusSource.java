// Stand-in for the thesaurus engine's word source (obfuscated com.b.c.k), which no registry serves.
package com.lexicon.thesaurus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Thesaurus entries read from a plain text file: one entry a line, the headword and its related
 * words separated by '|'; a related word written "~word" is an antonym. Lines starting with '#'
 * are comments. Example: "big|large|huge|great|~small".
 */
public abstract class ThesaurusSource {
    /** headword -> Vector of related words ("~" marks an antonym) */
    protected Hashtable entries = new Hashtable();

    protected void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#"))
                continue;
            String[] words = line.split("\\|");
            Vector related = (Vector) entries.get(words[0].trim());
            if (related == null)
                entries.put(words[0].trim(), related = new Vector());
            for (int i = 1; i < words.length; i++)
                if (words[i].trim().length() > 0)
                    related.addElement(words[i].trim());
        }
        reader.close();
    }

    Enumeration headwords() {
        return entries.keys();
    }

    Vector related(String headword) {
        return (Vector) entries.get(headword);
    }
}
