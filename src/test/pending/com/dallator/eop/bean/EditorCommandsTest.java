package com.dallator.eop.bean;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.eop.editor.CaretState;
import com.dallator.eop.editor.DocumentEditor;
import java.awt.event.ActionEvent;
import org.junit.jupiter.api.Test;

/**
 * Toolbar and menu commands as the bean runs them: the command goes through the bean's dispatcher
 * (EditorActionHandler.executeCommand) to the controller, and its result shows in the HTML the
 * controller writes.
 */
class EditorCommandsTest {

    private EditorBean bean;

    private DocumentEditor load(String body) throws Exception {
        bean = new EditorBean();
        bean.setConfigFile("<?xml version=\"1.0\"?><config></config>");
        bean.setDocumentContent("<html><head><title>t</title></head><body>" + body + "</body></html>");
        return bean.settings.getCore();
    }

    /** Selects [start, end) as a mouse drag leaves it: the caret at start, the anchor at end. */
    private void select(int start, int end) {
        CaretState caret = bean.settings.getDisplay();
        caret.setOffset(start);
        caret.setAnchor(end);
    }

    private void run(String command) throws Exception {
        bean.settings.getFilters().executeCommand(command,
                new ActionEvent(bean, ActionEvent.ACTION_PERFORMED, command));
    }

    private static String html(DocumentEditor core) {
        return core.getSerializedHtml(false, null, null).replaceAll("\\s+", " ");
    }

    @Test
    void boldWrapsTheSelection() throws Exception {
        DocumentEditor core = load("<p>one two three</p>");
        select(4, 7);
        run("BOLD");
        String html = html(core);
        assertTrue(html.contains("<p>one <strong>two</strong> three</p>"), html);
    }
}
