package com.dallator.eop.editor.spellcheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WinterTreeSpellCheckerTest {

    @TempDir
    Path dir;

    /** The lexicons are the word lists that the spell-check properties name, beside them. */
    @Test
    void aMisspeltWordIsFoundAndANearWordSuggested() throws Exception {
        Files.writeString(dir.resolve("words.tlx"), "#LID 30840\nthe\nquick\nbrown\nfox\n");
        Files.writeString(dir.resolve("spell.properties"), "MainLexicon1=words.tlx\n");
        HashMap options = new HashMap();
        options.put("propertiesurl", dir.resolve("spell.properties").toUri().toURL());
        options.put("codebaseurl", dir.toUri().toURL());
        WinterTreeSpellChecker checker = new WinterTreeSpellChecker(options);
        assertEquals(0, checker.lookupId("quick"));
        assertNotEquals(0, checker.lookupId("qiuck"));
        Vector suggestions = new Vector();
        checker.insertValue("qiuck", 50, null, suggestions);
        assertEquals("quick", suggestions.get(0));
    }
}
