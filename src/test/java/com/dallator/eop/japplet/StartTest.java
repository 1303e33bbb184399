package com.dallator.eop.japplet;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import browser.AppletHost;
import com.dallator.eop.editor.EditorView2;

/**
 * The start: the example host reads example/editor.html, starts the applet with its parameters, and the
 * document that the page's SETHTMLDATAURL names ends up in the editor and is painted. Runs under Xvfb.
 */
class StartTest {

    @Test
    void theExamplePageStartsTheEditorWithItsDocument() throws Exception {
        AppletHost host = new AppletHost(new File("example/editor.html"));
        SwingEditorApplet applet = (SwingEditorApplet) host.start();
        String html = "";
        for (int i = 0; i < 600 && !html.contains("Example document"); i++) {
            Thread.sleep(100);
            html = String.valueOf(applet.getHTMLData());
        }
        assertTrue(html.contains("<h1>Example document</h1>") && html.contains("<td>cell 2</td>"), html);
        assertTrue(applet.getJMenuBar() != null && applet.getJMenuBar().getMenuCount() > 1, "menu bar built from example/uiconfig.xml");

        // The view's text buffer shows the document: heading, paragraph, two list items and the table row
        // each give a band of dark pixels, and the paragraph's line runs past the middle of the view.
        int[] ink = new int[2];
        for (int i = 0; i < 100 && (ink[0] < 5 || ink[1] < 400); i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> {
                BufferedImage buffer = (BufferedImage) ((EditorView2) AppletViewTest.find(applet, EditorView2.class)).getBufferImage();
                ink[0] = 0;
                ink[1] = 0;
                boolean inBand = false;
                for (int y = 0; buffer != null && y < buffer.getHeight(); y++) {
                    boolean dark = false;
                    for (int x = 0; x < buffer.getWidth(); x++) {
                        if ((buffer.getRGB(x, y) & 0xff) < 128) {
                            dark = true;
                            ink[1] = Math.max(ink[1], x);
                        }
                    }
                    ink[0] += dark && !inBand ? 1 : 0;
                    inBand = dark;
                }
            });
        }
        assertTrue(ink[0] >= 5 && ink[1] >= 400, "bands of text " + ink[0] + ", rightmost text pixel " + ink[1]);
    }

    /**
     * WYSIWYG typing: a key typed into the view goes into the document at the caret (its start) and the view
     * repaints it at once, firing the page's ONCHANGE handler.
     */
    @Test
    void aKeyTypedIntoTheViewEditsTheDocumentAndFiresOnChange() throws Exception {
        AppletHost host = new AppletHost(new File("example/editor.html"));
        SwingEditorApplet applet = (SwingEditorApplet) host.start();
        for (int i = 0; i < 600 && !String.valueOf(applet.getHTMLData()).contains("Example document"); i++) {
            Thread.sleep(100);
        }
        applet.setEventHandler("ONCHANGE", "onChange");
        SwingUtilities.invokeAndWait(() -> {
            Component canvas = ((EditorView2) AppletViewTest.find(applet, EditorView2.class)).getComponent(0);
            canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, 'Q'));
        });
        String calls = "";
        for (int i = 0; i < 50 && !calls.contains("onChange"); i++) {
            Thread.sleep(100);
            synchronized (host.window) {
                calls = host.window.calls.toString();
            }
        }
        assertTrue(String.valueOf(applet.getHTMLData()).contains("<h1>QExample document</h1>"), applet.getHTMLData());
        assertTrue(calls.contains("EOP_callEventHandler[editor, onChange, null, false]"), calls);
    }
}
