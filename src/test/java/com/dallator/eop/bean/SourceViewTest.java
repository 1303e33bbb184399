package com.dallator.eop.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import javax.swing.SwingUtilities;
import javax.swing.text.Segment;
import org.junit.jupiter.api.Test;

import com.dallator.eop.bean.syntax.SyntaxDocument;
import com.dallator.eop.bean.ui.editor.syntax.token.LineTokenMarker;

/**
 * The source view (SHOWSOURCEVIEW / SHOWWYSIWYGVIEW through the bean's dispatcher, with the source
 * view switched on as setSourceView does): its tab shows the document's HTML, and an edit made there
 * comes back to the WYSIWYG view. No licence ships: the view is allowed while the unlicensed editor
 * is unrestricted, and refused once it is restricted.
 */
class SourceViewTest {

    private EditorBean bean;

    private EditorBean load() throws Exception {
        bean = new EditorBean();
        bean.setConfigFile("<?xml version=\"1.0\"?><config></config>");
        bean.setDocumentContent("<html><head><title>t</title></head><body><p>one two three</p></body></html>");
        bean.setSourceViewEnabled(true);
        return bean;
    }

    private int run(String command) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            try {
                bean.settings.getFilters().executeCommand(command,
                        new ActionEvent(bean, ActionEvent.ACTION_PERFORMED, command));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return bean.settings.getTabs().getCurrentPageIndex();
    }

    @Test
    void theSourceTabShowsTheHtmlAndAnEditThereComesBack() throws Exception {
        load();
        assertEquals(1, run("SHOWSOURCEVIEW"));
        String source = bean.settings.getTextModel().getRawText();
        assertTrue(source.contains("<p>one two three</p>"), source);
        SwingUtilities.invokeAndWait(() -> bean.settings.getTextModel().getEditor().setText(source.replace("two", "2")));
        assertEquals(0, run("SHOWWYSIWYGVIEW"));
        String html = bean.settings.getCore().getSerializedHtml(false, null, null);
        assertTrue(html.contains("<p>one 2 three</p>"), html);
    }

    /**
     * The source text's tokenizer: a tag closed by the last character of its line ends there, also
     * when the line spans the text's gap (an edit inside it) and so comes as a copy that ends at
     * the '>'; the next line then starts as plain text.
     */
    @Test
    void aTagClosedAtTheEndOfTheTextEndsOnItsLine() throws Exception {
        SyntaxDocument doc = new SyntaxDocument();
        doc.insertString(0, "<b>\ntext", null);
        doc.insertString(1, "i", null);
        LineTokenMarker marker = new LineTokenMarker();
        marker.insertLines(0, 2);
        Segment line = new Segment();
        doc.getText(0, 4, line);
        marker.markTokens(line, 0);
        doc.getText(5, 4, line);
        assertEquals(0, marker.markTokens(line, 1).id);
    }

    /** The demo period's end marks the unlicensed editor restricted, as its timer does. */
    @Test
    void aRestrictedUnlicensedEditorStaysInWysiwyg() throws Exception {
        load().settings.getSpellChecker().setModified(true);
        assertEquals(0, run("SHOWSOURCEVIEW"));
    }
}
