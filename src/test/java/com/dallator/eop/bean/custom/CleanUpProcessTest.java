/*
 * Checks that CleanUpProcess, given a parsed DTD and both drop options, strips markup the DTD
 * leaves undeclared while the enclosed text stays in place.
 */
package com.dallator.eop.bean.custom;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wutka.dtd.DTDParser;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

class CleanUpProcessTest {

    /** With the drop options on, tags and attributes that the DTD doesn't declare are dropped, their text kept. */
    @Test
    void illegalTagsAndAttributesAreDroppedAgainstTheDtd() throws Exception {
        CleanUpProcess cleaner = new CleanUpProcess(null);
        // The DTD declares p with a class attribute only and has no blink element, so the foo
        // attribute and the blink tags are the undeclared parts.
        cleaner.setDTD(new DTDParser(new StringReader("<!ELEMENT html (head,body)><!ELEMENT head (title)>"
                + "<!ELEMENT title (#PCDATA)><!ELEMENT body ANY><!ELEMENT p ANY><!ATTLIST p class CDATA #IMPLIED>")).parse());
        cleaner.setDropIllegalTags(true);
        cleaner.setDropIllegalAttributes(true);
        String page = cleaner.cleanUpOnLoad("<html><head><title>t</title></head><body><p class=\"a\" foo=\"1\">a<blink>b</blink></p></body></html>");
        // Expected result: class is kept and foo is gone, and blink's tags are removed so that its
        // text b joins a as ab.
        assertTrue(page.contains("<p class=\"a\">ab</p>"), page);
    }
}
