package com.dallator.eop.editor.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.document.DocumentEditor;
import com.dallator.eop.editor.document.nodes.Element2;
import org.junit.jupiter.api.Test;

/**
 * A document read into the model by HtmlParser (loadSource) and written back by HtmlWriter
 * (editText), as the editor's load and save do.
 */
class HtmlRoundTripTest {

    private static final String PAGE = "<html><head><title>t</title></head>"
            + "<body><p>Hello <b>world</b></p></body></html>";

    private DocumentEditor load() throws Exception {
        DocumentEditor model = new DocumentEditor(new EditorSettings());
        model.loadSource(PAGE);
        return model;
    }

    @Test
    void parserPutsTextAndElementsIntoTheModel() throws Exception {
        DocumentEditor model = load();
        StringBuilder text = new StringBuilder();
        for (int i = model.getFirstIndex(); i < model.getSize(); i++) {
            text.append(model.charAt(i));
        }
        assertTrue(text.toString().contains("Hello world"), text.toString());
        Element2 root = (Element2) model.getDocumentTree().getRoot();
        assertEquals(1, root.selectDescendants("b").getSize());
    }

    @Test
    void writerWritesTheParsedDocumentBack() throws Exception {
        String html = load().editText(false, null, 0L, false, null, null, null);
        assertTrue(html.contains("<b>world</b>"), html);
        assertTrue(html.contains("Hello"), html);
    }
}
