package com.dallator.eop.japplet;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import browser.AppletHost;

/**
 * Content caching (CONTENTCACHING=true): a state stored in the applet context under the page's key, in the
 * envelope the applet stores on exit, is offered when the page sets the key, and restored on OK. Runs under Xvfb.
 */
class ContentCacheTest {

    @Test
    void aStoredStateIsOfferedAndRestoredUnderThePageKey() throws Exception {
        Path dir = Files.createTempDirectory("cache");
        for (String f : new String[] {"config.xml", "uiconfig.xml"}) {
            Files.copy(Path.of("example", f), dir.resolve(f));
        }
        Files.writeString(dir.resolve("editor.html"), Files.readString(Path.of("example/editor.html"))
                .replace("</applet>", "<param name=\"CONTENTCACHING\" value=\"true\"></applet>"));
        AppletHost host = new AppletHost(dir.resolve("editor.html").toFile());
        host.setStream("page1", new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rootnode>"
                + "<encodingflag>&#60;</encodingflag><htmlcontent>&#60;html>&#60;body>&#60;p>kept text&#60;/p>"
                + "&#60;/body>&#60;/html></htmlcontent></rootnode>").getBytes("UTF-8")));
        SwingEditorApplet applet = (SwingEditorApplet) host.start();
        for (int i = 0; i < 600 && !String.valueOf(applet.getHTMLData()).contains("<body"); i++) {
            Thread.sleep(100);
        }

        // The page sets the key from its script; the question is modal, OK is pressed on the event thread.
        Thread page = new Thread(() -> applet.setAppletContextKey("page1"));
        page.start();
        JDialog question = null;
        for (int i = 0; i < 100 && question == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && "Restore Document".equals(((JDialog) w).getTitle())) {
                    question = (JDialog) w;
                }
            }
        }
        Thread.sleep(50); // a JOptionPane clears its answer on its shown event: OK comes after it
        SwingUtilities.invokeAndWait(() -> { });
        Container pane = question.getContentPane();
        SwingUtilities.invokeAndWait(() -> ok(pane).doClick());
        page.join(10000);
        assertTrue(applet.getHTMLData().contains("<p>kept text</p>"), applet.getHTMLData());
        assertNull(host.getStream("page1"), "the stored state is taken out of the context");
    }

    private static JButton ok(Container c) {
        for (Component k : c.getComponents()) {
            if (k instanceof JButton && "OK".equals(((JButton) k).getText())) {
                return (JButton) k;
            }
            if (k instanceof Container && ok((Container) k) != null) {
                return ok((Container) k);
            }
        }
        return null;
    }
}
