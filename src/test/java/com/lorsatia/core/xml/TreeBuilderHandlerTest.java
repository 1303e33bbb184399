package com.lorsatia.core.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import com.lorsatia.api.CategorizedException;
import com.lorsatia.compare.ComparisonContext;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

import org.junit.jupiter.api.Test;

class TreeBuilderHandlerTest {

    /**
     * With the engine's verbose flag on, a nested element keeps its attribute in the store, and
     * the depth is back at 0 once the document has ended.
     */
    @Test
    void verboseParsingKeepsTheAttributesAndTheDepth() throws Exception {
        ComparisonContext context = new ComparisonContext();
        XmlSourceLoader store = new XmlSourceLoader(context);
        TreeBuilderHandler handler = new TreeBuilderHandler(context, store);
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        AbstractNode.verbose = true;
        try {
            reader.parse(new InputSource(new StringReader("<r xmlns:a=\"urn:a\"><c a:x=\"1\"/></r>")));
        } finally {
            AbstractNode.verbose = false;
        }
        store.flush();
        // r: start 0, name 1; c: start 2, name 3, its attribute 4-5, end 6; r's end 7
        assertEquals(1, store.getAttributeMap(2).size());
        assertEquals(0, handler.getDepth());
    }

    /**
     * The loader's source and parser checks take a load with no listener; a malformed document
     * loaded so ends in a CategorizedException too. The source's reader takes any feature, as
     * the loader's feature names are emptied literals that a parser refuses.
     */
    @Test
    void malformedXmlWithNoListenerEndsInACategorizedException() throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = new XMLFilterImpl(factory.newSAXParser().getXMLReader()) {
            public void setFeature(String name, boolean value) {
            }
        };
        XmlSourceLoader loader = new XmlSourceLoader(new ComparisonContext());
        assertThrows(CategorizedException.class, () -> loader.load(
                new SAXSource(reader, new InputSource(new StringReader("<r><c></r>"))), null, new HashMap()));
    }
}
