package com.dallator.eop.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

/**
 * The bean embedded without the applet, as an application does it: it hands the bean its
 * document, shows the bean in a window and waits for the startup event; the document comes back
 * out through the bean API once the view has laid it out (until then getDocumentContent serves
 * ""), and so does the next document it opens in the shown bean. Runs under Xvfb.
 */
class EmbeddedContentTest {

    @Test
    void documentSetThroughTheBeanComesBackOut() throws Exception {
        EditorBean bean = new EditorBean();
        CountDownLatch started = new CountDownLatch(1);
        bean.addStartupListener(event -> started.countDown());
        bean.setDocumentContent("<html><head><title>t</title></head><body><h1>Title</h1><p>Some text</p></body></html>");
        JFrame frame = new JFrame();
        SwingUtilities.invokeAndWait(() -> {
            frame.getContentPane().add(bean);
            frame.setSize(800, 600);
            frame.setVisible(true);
        });
        try {
            assertTrue(started.await(30, TimeUnit.SECONDS), "the shown bean never started");
            String html = "";
            for (int i = 0; i < 100 && html.isEmpty(); i++) {
                Thread.sleep(100);
                String[] out = new String[1];
                SwingUtilities.invokeAndWait(() -> out[0] = bean.getDocumentContent());
                html = out[0];
            }
            assertTrue(html.contains("<h1>Title</h1>") && html.contains("<p>Some text</p>"), html);

            // the application opens another document in the shown bean
            String[] next = new String[1];
            SwingUtilities.invokeAndWait(() -> {
                bean.setDocumentContent("<html><head><title>t</title></head><body><h2>Next</h2></body></html>");
                next[0] = bean.getDocumentContent();
            });
            assertTrue(next[0].contains("<h2>Next</h2>") && !next[0].contains("Title"), next[0]);
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    /** The application's UI configuration names the action that a drop on the editor runs. */
    @Test
    void theUiConfigurationNamesTheDropAction() throws Exception {
        EditorBean bean = new EditorBean();
        bean.setConfigFile("<?xml version=\"1.0\"?><config></config>");
        bean.setUiConfigFile("<?xml version=\"1.0\"?><actions><dragndropaction actionid=\"DRAGNDROPPLAINTEXT\"/></actions>");
        assertEquals("DRAGNDROPPLAINTEXT", bean.settings.getCore().getDragAndDropAction());
    }
}
