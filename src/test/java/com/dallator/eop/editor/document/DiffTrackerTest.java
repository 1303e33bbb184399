package com.dallator.eop.editor.document;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * DiffTracker parses marked-up documents with a builder of its own making.
 */
class DiffTrackerTest {

    /**
     * The builder reads no DTD that the markup names: a document carrying the compare's default
     * XHTML doctype, whose DTD is not at hand, still parses.
     */
    @Test
    void theBuilderReadsNoDtdThatTheMarkupNames() throws Exception {
        Document document = DiffTracker.parseXml("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\""
                + " \"xhtml1-transitional.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>one</p></body></html>",
                null, DiffTracker.createBuilder(null));
        assertEquals("one", document.getDocumentElement().getTextContent());
    }
}
