// Stand-in for the thesaurus engine's user thesaurus (obfuscated com.b.c.i), which no registry serves.
package com.lexicon.thesaurus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The user's own thesaurus entries: empty, or read from the user's thesaurus file if it exists.
 */
public class UserThesaurus extends ThesaurusSource {

    public UserThesaurus() {
    }

    public UserThesaurus(String fileName) throws IOException {
        if (fileName != null && new File(fileName).exists())
            read(new FileInputStream(fileName));
    }
}
