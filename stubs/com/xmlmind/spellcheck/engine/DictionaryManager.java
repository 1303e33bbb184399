// Stand-in for the XMLmind spell-check engine (com.xmlmind.spellcheck.engine.DictionaryManager), which no registry
// serves.
package com.xmlmind.spellcheck.engine;

import java.io.File;

/**
 * Finds the dictionaries: plain word lists, one word a line, in a folder, each named after its
 * language (for example "en" or "en.txt"). Without a folder the current folder is used.
 */
public class DictionaryManager {
    File folder;

    public DictionaryManager() {
        this(".");
    }

    DictionaryManager(String folder) {
        this.folder = new File(folder);
    }

    File find(String language) throws SpellException {
        File file = new File(folder, language);
        if (!file.isFile())
            file = new File(folder, language + ".txt");
        if (!file.isFile())
            throw new SpellException("No dictionary for " + language + " in " + folder);
        return file;
    }
}
