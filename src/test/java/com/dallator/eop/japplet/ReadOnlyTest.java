package com.dallator.eop.japplet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import browser.AppletHost;

import com.dallator.eop.bean.EditorBean2;
import com.dallator.eop.editor.EditorView2;

/**
 * B12 read-only mode and B1 clear(), on the applet as the example host starts it (unlicensed mode).
 * Runs under Xvfb; one start for both.
 */
class ReadOnlyTest {

    static SwingEditorApplet applet;
    static EditorBean2 bean;

    static final String DOC = "<html><head><title>t</title></head><body><p>Hello world</p></body></html>";

    @BeforeAll
    static void start() throws Exception {
        applet = (SwingEditorApplet) new AppletHost(new File("example/editor.html")).start();
        for (int i = 0; i < 600 && !String.valueOf(applet.getHTMLData()).contains("Example document"); i++) {
            Thread.sleep(100);
        }
        for (int i = 0; i < 100 && !applet.getPlainText().startsWith("Hello"); i++) {
            applet.setHTMLData(DOC);
            Thread.sleep(100);
        }
        bean = (EditorBean2) AppletViewTest.find(applet.getContentPane(), EditorBean2.class);
    }

    /** Read-only refuses typing, the dispatcher's editing commands and (enforced) API writes; off, all of them edit again. */
    @Test
    void readOnlyRefusesEditsUntilSwitchedOff() throws Exception {
        applet.setHTMLData(DOC);
        applet.setReadOnly(Boolean.TRUE);
        try {
            assertTrue(applet.getReadOnly());
            edit('Q', "<em>API</em>");
            assertTrue(applet.getHTMLData().contains("<p>Hello world</p>"), applet.getHTMLData());
        } finally {
            applet.setReadOnly(Boolean.FALSE);
        }
        assertFalse(applet.getReadOnly());
        edit('Q', "<em>API</em>");
        assertTrue(applet.getHTMLData().contains("<p><em>API</em><strong>QHello world</strong></p>"), applet.getHTMLData());
    }

    /** Types a key at the start, makes the whole text bold through the dispatcher, inserts through the API at the start. */
    private static void edit(char key, String html) throws Exception {
        applet.setCaretLocation(0);
        SwingUtilities.invokeAndWait(() -> {
            Component canvas = view(applet).getComponent(0);
            canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, key));
        });
        SwingUtilities.invokeAndWait(() -> { }); // the state event the key queued would drop SELECTALL
        bean.getController().executeCommand("SELECTALL", new ActionEvent(bean, ActionEvent.ACTION_PERFORMED, "SELECTALL"));
        // the dispatcher drops a command while its state event (queued by the last one) runs on the event thread
        SwingUtilities.invokeAndWait(() -> { });
        bean.getController().executeCommand("BOLD", new ActionEvent(bean, ActionEvent.ACTION_PERFORMED, "BOLD"));
        applet.setCaretLocation(0);
        applet.insertHTMLData(html);
    }

    /** clear() loads an empty document against the base URL, with nothing to undo; the view takes typing at once. */
    @Test
    void clearLeavesAnEmptyDocumentThatTakesTyping() throws Exception {
        applet.setHTMLData(DOC);
        applet.clear();
        assertEquals("", applet.getPlainText().trim());
        assertFalse(bean.isUndoable());
        applet.setCaretLocation(0);
        SwingUtilities.invokeAndWait(() -> {
            Component canvas = view(applet).getComponent(0);
            canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, 'N'));
        });
        assertTrue(applet.getHTMLData().contains("<p>N</p>"), applet.getHTMLData());
    }

    private static EditorView2 view(Component c) {
        return (EditorView2) AppletViewTest.find(applet.getContentPane(), EditorView2.class);
    }
}
