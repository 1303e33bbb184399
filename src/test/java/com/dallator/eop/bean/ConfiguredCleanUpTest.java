package com.dallator.eop.bean;

import static org.junit.jupiter.api.Assertions.assertThrows;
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
     * The configuration names the clean-up plug-in NpsCleanup (001_part). The template's
     * DTD declares npsobj and lists it in the entity eopcustominline, so the clean-up lets the tag
     * through as a custom inline tag; the plug-in loaded by name lower-cases NPS tags of any case
     * on load and on save. Tidy lower-cases element names itself, but not the text of a comment:
     * the comment shows that the configured plug-in ran. The template is handed to the bean or
     * named by the configuration.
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
        Files.writeString(dtd, Files.readString(dtd) + "\n<!ENTITY % eopcustominline \"npsobj\">"
                + "\n<!ELEMENT npsobj ANY>\n<!ATTLIST npsobj name CDATA #IMPLIED>\n");
        Path template = dir.resolve("template.html");
        Files.writeString(template, "<!DOCTYPE html SYSTEM \"" + dtd.toUri() + "\">"
                + "<html><head><title>t</title></head><body><p>x</p></body></html>");

        // as the applet builds it: the template URL in the constructor (the page's TEMPLATEURL), or
        // named by the configuration's templateurl, then the configuration
        for (String named : new String[] {"", "<templateurl url=\"template.html\"/>"}) {
            EditorBean bean = named.isEmpty() ? new EditorBean(null, "en_US", null, template.toUri().toString(), null)
                    : new EditorBean(dir.toUri().toString(), "en_US", null, null, null);
            bean.setConfigFile("<?xml version=\"1.0\"?><config>" + named
                    + "<cleanupprocess class=\"NpsCleanup\" cleanuponload=\"auto\" cleanuponsave=\"auto\"/>"
                    + "</config>");
            String page = "<html><body><!-- <NPSPM> --><p><NPSOBJ name=\"Title\">text</NpsObj></p></body></html>";

            String loaded = bean.settings.getSpellSettings().translate(page, null);
            assertTrue(loaded.contains("<npsobj name=\"Title\">text</npsobj>") && loaded.contains("<!-- <npspm> -->"), named + loaded);

            String saved = bean.settings.getSpellSettings().resolve(page, null);
            assertTrue(saved.contains("<npsobj name=\"Title\">text</npsobj>") && saved.contains("<!-- <npspm> -->"), named + saved);
        }
    }

    /** A plug-in that the configuration names and that isn't there ends the clean-up with an error naming it. */
    @Test
    void aMissingPlugInIsReportedByName() throws Exception {
        EditorBean bean = new EditorBean(null, "en_US", null, null, null);
        bean.setConfigFile("<?xml version=\"1.0\"?><config><cleanupprocess class=\"NoSuchCleanup\" cleanuponload=\"auto\"/></config>");
        Exception e = assertThrows(Exception.class, () -> bean.settings.getSpellSettings().translate("<p>x</p>", null));
        assertTrue(String.valueOf(e.getMessage()).contains("NoSuchCleanup"), e.toString());
    }
}
