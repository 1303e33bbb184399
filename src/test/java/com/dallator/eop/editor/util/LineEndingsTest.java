package com.dallator.eop.editor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LineEndingsTest {

    /** The source view cuts a page into head, body content and tail the way HtmlEditorScrollPane does. */
    @Test
    void bodyContentIsCutOutOfAPage() {
        String page = "<html><head><title>t</title></head><body bgcolor=\"white\">\r\n<p>Hi</p></body></html>";
        int start = LineEndings.findBodyStart(page);
        int end = LineEndings.findBodyEnd(page);
        assertEquals("<p>Hi</p>", page.substring(start, end + 1));
        assertEquals("</body></html>", page.substring(end + 1));
    }

    @Test
    void aPageWithoutBodyHasNoBodyBounds() {
        assertEquals(-1, LineEndings.findBodyStart("<p>Hi</p>"));
        assertEquals(-1, LineEndings.findBodyEnd("<p>Hi</p>"));
    }

    /** The source view saves its text with CR+LF line endings (HtmlEditorScrollPane.getFormattedText). */
    @Test
    void mixedLineEndingsBecomeOneCrLfEach() {
        assertEquals("a\r\nb\r\nc\r\nd", LineEndings.normalizeToCrLf("a\rb\r\nc\nd"));
    }

    /** A line break at the end of the text, or a text of line breaks only, keeps its breaks. */
    @Test
    void trailingAndLoneLineBreaksBecomeCrLf() {
        assertEquals("a\r\nb\r\n", LineEndings.normalizeToCrLf("a\rb\r"));
        assertEquals("\r\n\r\n", LineEndings.normalizeToCrLf("\n\n"));
    }
}
