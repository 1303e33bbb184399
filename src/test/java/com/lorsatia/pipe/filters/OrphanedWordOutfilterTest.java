/*
 * Runs a paragraph of four namespaced word elements through OrphanedWordOutfilter and records each
 * start tag's delta and text, checking that a word without delta keeps none.
 */
package com.lorsatia.pipe.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

class OrphanedWordOutfilterTest {

    /**
     * A word without a delta attribute is unchanged, even right after an added word: it ends the
     * changes collected after the held word and is written as it came.
     */
    @Test
    void aWordWithoutDeltaAfterAnAddedWordIsUnchanged() throws Exception {
        // Shared opening of each word, declaring the prefix l; each use appends its delta
        // attribute or just the closing bracket.
        String l = "<l:word xmlns:l=\"http://www.lorsatia.com/ns/well-formed-delta-v1\" ";
        String markup = "<p>" + l + "l:delta=\"add\">a</l:word>" + l + "l:delta=\"unchanged\">b</l:word>"
                + l + "l:delta=\"add\">c</l:word>" + l + ">d</l:word></p>";
        OrphanedWordOutfilter filter = new OrphanedWordOutfilter();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        // The namespace-aware parser feeds the filter, so localName and the namespaced delta
        // lookup below resolve.
        filter.setParent(factory.newSAXParser().getXMLReader());
        StringBuilder out = new StringBuilder();
        filter.setContentHandler(new DefaultHandler() {
            public void startElement(String uri, String localName, String qName, Attributes atts) {
                // getValue gives null when delta is absent, which is why p and the last word print
                // null.
                out.append('<').append(localName).append(' ').append(atts.getValue(uri, "delta")).append('>');
            }
            public void characters(char[] chars, int start, int length) {
                out.append(chars, start, length);
            }
        });
        filter.parse(new InputSource(new StringReader(markup)));
        // All four words arrive in order with their own deltas, none dropped or relabelled.
        assertEquals("<p null><word add>a<word unchanged>b<word add>c<word null>d", out.toString());
    }
}
