package com.dallator.eop.japplet;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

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
        AppletHost host = new AppletHost(cachingPage().toFile());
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

    /**
     * On destroy, a document of 8 KiB or more with a pasted image (a temporary resource) is stored whole, in a
     * context that keeps the stream it is given, as the browser's plug-in does.
     */
    @Test
    void aLargeDocumentWithAPastedImageIsStoredWholeOnDestroy() throws Exception {
        Map<String, InputStream> kept = new HashMap<>();
        AppletHost host = new AppletHost(cachingPage().toFile()) {
            @Override
            public void setStream(String key, InputStream stream) {
                kept.put(key, stream);
            }

            @Override
            public InputStream getStream(String key) {
                return kept.get(key);
            }
        };
        SwingEditorApplet applet = (SwingEditorApplet) host.start();
        for (int i = 0; i < 600 && !String.valueOf(applet.getHTMLData()).contains("<body"); i++) {
            Thread.sleep(100);
        }
        applet.setAppletContextKey("page2");
        applet.setHTMLData("<html><head><title>t</title></head><body><p>" + "long text ".repeat(1000) + "</p></body></html>");
        BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {DataFlavor.imageFlavor};
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.imageFlavor.equals(flavor);
            }

            public Object getTransferData(DataFlavor flavor) {
                return image;
            }
        }, null);
        applet.setCaretLocation(1);
        applet.invokeAction("PASTE");
        assertTrue(applet.getHTMLData().contains("<img"), applet.getHTMLData());
        applet.destroy();
        String stored = new String(kept.get("page2").readAllBytes(), "UTF-8");
        // the envelope as built, not the image file's bytes (a JPEG, JFIF) over its start
        assertTrue(stored.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rootnode>") && !stored.contains("JFIF"),
                stored.substring(0, 200));
    }

    /** A copy of the example page with CONTENTCACHING=true. */
    private static Path cachingPage() throws Exception {
        Path dir = Files.createTempDirectory("cache");
        for (String f : new String[] {"config.xml", "uiconfig.xml"}) {
            Files.copy(Path.of("example", f), dir.resolve(f));
        }
        Files.writeString(dir.resolve("editor.html"), Files.readString(Path.of("example/editor.html"))
                .replace("</applet>", "<param name=\"CONTENTCACHING\" value=\"true\"></applet>"));
        return dir.resolve("editor.html");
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
