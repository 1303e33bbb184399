/*
 * Each test loads one page with the load helper and checks substrings of getSerializedHtml(false,
 * null, null). Only the fragments named must appear in the output, not the whole of it.
 */
package com.dallator.eop.editor.html;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.eop.editor.DocumentEditor;
import com.dallator.eop.editor.EditorPanel;
import org.junit.jupiter.api.Test;

/**
 * A document read into the model by HtmlParser and written back by HtmlWriter, through the editor
 * panel the bean builds and the controller's load (replaceHtml) and save (getSerializedHtml).
 */
class HtmlRoundTripTest {

    private static final String PAGE = "<html><head><title>t</title></head>"
            + "<body><p>Hello <b>world</b>&nbsp;<a href=\"x.html\">link</a></p>"
            + "<table><tbody><tr><td>c1</td></tr></tbody></table><hr />"
            + "<table><tr><td>c2</td></tr></table></body></html>";

    /**
     * A new EditorPanel on each call keeps each test's document apart from the others.
     */
    private DocumentEditor load(String page) throws Exception {
        DocumentEditor core = new EditorPanel().getEditorToolkit();
        core.replaceHtml(null, page, false, false);
        return core;
    }

    @Test
    void writerWritesTheParsedDocumentBack() throws Exception {
        String html = load(PAGE).getSerializedHtml(false, null, null);
        assertTrue(html.contains("<title>t</title>"), html);
        // b comes back as strong, and &nbsp; stays an entity rather than a plain space.
        assertTrue(html.contains("<p>Hello <strong>world</strong>&nbsp;<a href=\"x.html\">link</a></p>"), html);
        // Whitespace is removed before matching, so the writer's indentation and line breaks don't
        // matter. The explicit tbody is kept, hr is written as an empty element, and the second
        // table, which had no tbody, gets none.
        assertTrue(html.replaceAll("\\s+", "").contains("<tbody><tr><td>c1</td></tr></tbody></table><hr/><table><tr><td>c2</td>"), html);
    }

    @Test
    void aTableNestedInACellIsWrittenBackInsideTheCell() throws Exception {
        String html = load("<html><head><title>t</title></head><body><table><tr><td>a"
                + "<table><tr><td>in</td></tr></table></td><td>b</td></tr></table></body></html>")
                .getSerializedHtml(false, null, null).replaceAll("\\s+", "");
        // The inner table must close before the cell holding a closes, and before the cell b
        // starts.
        assertTrue(html.contains("<td>a<table><tr><td>in</td></tr></table></td><td>b</td>"), html);
    }

    @Test
    void styleRulesAfterAFontFaceBlockAreWrittenBack() throws Exception {
        String html = load("<html><head><title>t</title><style type=\"text/css\">p { color: red; }"
                + " @font-face { font-family: x; } h1 { color: blue; }</style></head><body><h1>x</h1></body></html>")
                .getSerializedHtml(false, null, null);
        // The h1 rule after the @font-face block must survive. The check stops at its first
        // declaration.
        assertTrue(html.contains("h1 { color: blue;"), html);
    }

    @Test
    void aFontSizeWithAPlusSignCountsFromThree() throws Exception {
        String html = load("<html><head><title>t</title></head><body><p><font size=\"+1\">x</font></p></body></html>")
                .getSerializedHtml(false, null, null);
        // size +1 counts from the base size 3 up to 4, which the writer puts out as an 18px CSS
        // font size.
        assertTrue(html.contains("font-size:18px"), html);
    }
}
