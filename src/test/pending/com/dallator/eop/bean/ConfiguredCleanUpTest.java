package com.dallator.eop.bean;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ConfiguredCleanUpTest {

    /**
     * Issue 12: the configuration names the clean-up plug-in NpsCleanup (001_part); the bean parses it
     * with ConfigParser and its HtmlCleaner loads the class by name, so NPS tags of any case come back
     * in lower case on load and on save.
     */
    @Test
    void theConfiguredPlugInLowerCasesNpsTags() throws Exception {
        EditorBean bean = new EditorBean();
        bean.setConfigFile("<?xml version=\"1.0\"?><config>"
                + "<cleanupprocess class=\"NpsCleanup\" cleanuponload=\"auto\" cleanuponsave=\"auto\"/>"
                + "<customtagsentities inlinetags=\"npsobj\"/>"
                + "</config>");
        String page = "<html><body><p><NPSOBJ name=\"Title\">text</NpsObj></p></body></html>";

        String loaded = bean.settings.getSpellSettings().translate(page, null);
        assertTrue(loaded.contains("<npsobj name=\"Title\">text</npsobj>"), loaded);

        String saved = bean.settings.getSpellSettings().resolve(page, null);
        assertTrue(saved.contains("<npsobj name=\"Title\">text</npsobj>"), saved);
    }
}
