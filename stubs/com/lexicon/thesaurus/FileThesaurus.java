// Stand-in for the thesaurus engine's main thesaurus (obfuscated com.b.c.b), which no registry serves.
package com.lexicon.thesaurus;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The main thesaurus, read from a plain thesaurus file (see ThesaurusSource for the format).
 */
public class FileThesaurus extends ThesaurusSource {

    public FileThesaurus(InputStream in) throws IOException {
        read(in);
    }

    public FileThesaurus(String fileName) throws IOException {
        read(new FileInputStream(fileName));
    }
}
