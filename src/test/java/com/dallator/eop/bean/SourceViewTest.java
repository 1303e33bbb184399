package com.dallator.eop.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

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

    /** The demo period's end marks the unlicensed editor restricted, as its timer does. */
    @Test
    void aRestrictedUnlicensedEditorStaysInWysiwyg() throws Exception {
        load().settings.getSpellChecker().setModified(true);
        assertEquals(0, run("SHOWSOURCEVIEW"));
    }
}
