package com.dallator.diff.strategy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import com.lorsatia.transform.ProcessingException;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.XMLFilter;
import org.xml.sax.ext.DefaultHandler2;

import org.junit.jupiter.api.Test;

class LorsaTiaStrategyTest {

    /**
     * The editor's compare (the controller's showDiff) runs the strategy like this. The engine's
     * feature names are emptied literals (ComparisonEngine:256-258), so it refuses the strategy's
     * first feature as unrecognised, before its licence check (LicenceManagerTest covers that check),
     * and the strategy throws instead of returning a marked-up document.
     */
    @Test
    void theEngineRefusesTheStrategysFeatureAsUnrecognised() {
        LorsaTiaStrategy diff = new LorsaTiaStrategy();
        diff.setConfig("codebase", null);
        ProcessingException refused = assertThrows(ProcessingException.class, () -> diff.diff(
                "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>one</p></body></html>",
                "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>two</p></body></html>"));
        assertInstanceOf(SAXNotRecognizedException.class, refused.getCause());
    }

    /**
     * The strategy's input stage wraps a processing instruction as a rodiff:pi element, which
     * the output stage turns back into the instruction; the instruction itself goes no further.
     */
    @Test
    void theInputFilterPassesAProcessingInstructionOnlyAsItsWrapper() throws Exception {
        assertEquals(List.of("<html>", "<rodiff:pi>", "xml-stylesheet href='a.css'"),
                filter(new EOPUnrenderableFilterInput(), "<html><?xml-stylesheet href='a.css'?></html>"));
    }

    /**
     * The output stage turns a rodiff:comment back into comments: the text before and after a
     * change inside it stays in comments of its own, labelled unchanged.
     */
    @Test
    void theOutputFilterKeepsTheTextAroundAChangeInAComment() throws Exception {
        assertEquals(List.of("<html>", "<!--unchanged one -->", "<!--insert two-->", "<!--unchanged  three-->"),
                filter(new EOPUnrenderableFilterOutput(), "<html xmlns:rodiff=\"http://www.dallator.com/ns/diff/rodiff\">"
                        + "<rodiff:comment>one <ins>two</ins> three</rodiff:comment></html>"));
    }

    /** Runs a filter of the strategy over the markup and lists what it hands on. */
    private static List<String> filter(XMLFilter filter, String markup) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        filter.setParent(factory.newSAXParser().getXMLReader());
        List<String> events = new ArrayList<>();
        filter.setContentHandler(new DefaultHandler2() {
            public void startElement(String uri, String localName, String qName, Attributes atts) {
                events.add("<" + qName + ">");
            }
            public void characters(char[] chars, int start, int length) {
                events.add(new String(chars, start, length));
            }
            public void processingInstruction(String target, String data) {
                events.add("<?" + target + " " + data + "?>");
            }
            public void comment(char[] chars, int start, int length) {
                events.add("<!--" + new String(chars, start, length) + "-->");
            }
        });
        filter.parse(new InputSource(new StringReader(markup)));
        return events;
    }
}
