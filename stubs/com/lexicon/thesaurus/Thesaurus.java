// Stand-in for the thesaurus engine (obfuscated com.b.c.g, renamed com.lexicon.thesaurus.Thesaurus),
// which no registry serves.
package com.lexicon.thesaurus;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Looks words up in its sources (the main and the user thesaurus) and answers their related words.
 */
public class Thesaurus {
    private ThesaurusSource[] sources = new ThesaurusSource[0];

    public void setSources(ThesaurusSource[] sources) {
        this.sources = sources;
    }

    /**
     * The headwords for the word: those equal to it (case ignored), else those that list it as a
     * related word.
     */
    public Enumeration findEntries(String word) {
        Vector found = new Vector();
        Vector listing = new Vector();
        for (int i = 0; i < sources.length; i++) {
            if (sources[i] == null)
                continue;
            for (Enumeration e = sources[i].headwords(); e.hasMoreElements();) {
                String headword = (String) e.nextElement();
                if (headword.equalsIgnoreCase(word) && !found.contains(headword))
                    found.addElement(headword);
                else if (sources[i].related(headword).contains(word) && !listing.contains(headword))
                    listing.addElement(headword);
            }
        }
        return (found.isEmpty() ? listing : found).elements();
    }

    /** The related words of a headword, antonyms left out. */
    public Enumeration getRelated(String headword) {
        Vector related = new Vector();
        for (Enumeration e = allRelated(headword).elements(); e.hasMoreElements();) {
            String word = (String) e.nextElement();
            if (!word.startsWith("~") && !related.contains(word))
                related.addElement(word);
        }
        return related.elements();
    }

    /** The first antonym of a headword, or null. */
    public String getAntonym(String headword) {
        for (Enumeration e = allRelated(headword).elements(); e.hasMoreElements();) {
            String word = (String) e.nextElement();
            if (word.startsWith("~"))
                return word.substring(1);
        }
        return null;
    }

    private Vector allRelated(String headword) {
        Vector all = new Vector();
        for (int i = 0; i < sources.length; i++)
            if (sources[i] != null && sources[i].related(headword) != null)
                all.addAll(sources[i].related(headword));
        return all;
    }
}
