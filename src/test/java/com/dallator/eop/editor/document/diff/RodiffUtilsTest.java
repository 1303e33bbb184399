package com.dallator.eop.editor.document.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The table processors of a compare accept or reject the change marks of rows and cells with
 * RodiffUtils, counting the change indexes on the way.
 */
class RodiffUtilsTest {

    /**
     * A comment of the page that is no change mark stays as it is, whether the row is accepted
     * with its indexes counted or rejected.
     */
    @Test
    void anOrdinaryCommentIsNoChangeMark() throws Exception {
        Element row = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader("<tr><td><!--see note-->x</td></tr>"))).getDocumentElement();
        RodiffUtils.applyChangeElement(row, true, new long[] {-1L, -1L});
        RodiffUtils.applyChangeElement(row, false, null);
        assertEquals("see note", row.getFirstChild().getFirstChild().getNodeValue());
    }
}
