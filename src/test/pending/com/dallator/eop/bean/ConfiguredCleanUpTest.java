package com.dallator.eop.bean;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfiguredCleanUpTest {

    @TempDir
    Path dir;

    /**
     * Issue 12: the configuration names the clean-up plug-in NpsCleanup (001_part) and, with
     * customtagsentities inlinetags, the DTD entity that lists the custom inline tags. The document's
     * DTD declares npsobj and lists it in that entity, so the clean-up keeps the tag; the plug-in loaded
     * by name lower-cases NPS tags of any case on load and on save.
     */
    @Test
    void theConfiguredPlugInLowerCasesNpsTags() throws Exception {
        String base = "/com/dallator/eop/editor/html/";
        for (String name : new String[] {"xhtml1-transitional.dtd", "xhtml-lat1.ent", "xhtml-special.ent", "xhtml-symbol.ent"}) {
            try (InputStream in = EditorBean.class.getResourceAsStream(base + name)) {
                Files.copy(in, dir.resolve(name));
            }
        }
        Path dtd = dir.resolve("xhtml1-transitional.dtd");
        Files.writeString(dtd, Files.readString(dtd) + "\n<!ENTITY % npsinline \"npsobj\">"
                + "\n<!ELEMENT npsobj (#PCDATA)>\n<!ATTLIST npsobj name CDATA #IMPLIED>\n");

        EditorBean bean = new EditorBean();
        bean.setConfigFile("<?xml version=\"1.0\"?><config>"
                + "<cleanupprocess class=\"NpsCleanup\" cleanuponload=\"auto\" cleanuponsave=\"auto\"/>"
                + "<customtagsentities inlinetags=\"npsinline\"/>"
                + "</config>");
        bean.setDocumentContent("<!DOCTYPE html SYSTEM \"" + dtd.toUri() + "\">"
                + "<html><head><title>t</title></head><body><p>x</p></body></html>");
        String page = "<html><body><p><NPSOBJ name=\"Title\">text</NpsObj></p></body></html>";

        String loaded = bean.settings.getSpellSettings().translate(page, null);
        assertTrue(loaded.contains("<npsobj name=\"Title\">text</npsobj>"), loaded);

        String saved = bean.settings.getSpellSettings().resolve(page, null);
        assertTrue(saved.contains("<npsobj name=\"Title\">text</npsobj>"), saved);
    }
}
