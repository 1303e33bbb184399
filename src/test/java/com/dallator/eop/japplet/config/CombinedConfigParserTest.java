package com.dallator.eop.japplet.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXParseException;

class CombinedConfigParserTest {

    /** The applet splits its combined configuration into the editor and the user interface configuration. */
    @Test
    void aCombinedConfigIsSplitIntoConfigAndUiConfig() throws Exception {
        String config = "<config><locale value=\"de_DE\"/><sourceview enabled=\"true\" wordwrap=\"false\"/></config>";
        String ui = "<uiconfig iconstyle=\"modern\"><toolbar><button actionid=\"BOLD\"/><separator/></toolbar></uiconfig>";
        String[] parts = new CombinedConfigParser(
                "<?xml version=\"1.0\"?>\n<combinedconfig>" + config + ui + "</combinedconfig>").parse();
        assertArrayEquals(new String[] {config, ui}, parts);
    }

    /** A combined configuration that names its DTD itself is split the same way. */
    @Test
    void aCombinedConfigWithItsOwnDoctypeIsSplit() throws Exception {
        String config = "<config><locale value=\"de_DE\"/></config>";
        String ui = "<uiconfig><toolbar><button actionid=\"BOLD\"/></toolbar></uiconfig>";
        String[] parts = new CombinedConfigParser("<?xml version=\"1.0\"?>\n<!DOCTYPE combinedconfig SYSTEM \"configcombined.dtd\">"
                + "<combinedconfig>" + config + ui + "</combinedconfig>").parse();
        assertArrayEquals(new String[] {config, ui}, parts);
    }

    /** The text is checked against the bundled DTDs, so a setting they do not declare is refused. */
    @Test
    void anUndeclaredSettingIsRefused() {
        assertThrows(SAXParseException.class, () -> new CombinedConfigParser(
                "<combinedconfig><config><nosuchsetting/></config><uiconfig/></combinedconfig>").parse());
    }
}
