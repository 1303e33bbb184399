/*
 * Drives one SwingEditorApplet, started from the example page, through view switches, dialogs, key
 * input, table queries, painting and undo, and starts extra hosts for the init error and licence
 * cases. Swing work runs through invokeAndWait, and sleep loops poll until a condition holds or a
 * retry count runs out. Painting checks render the editor view's first child into an off-screen
 * image and count the pixels of one exact colour. The static helpers showing, button and find
 * locate open dialogs and components by type and, optionally, by title or button text.
 */
package com.dallator.eop.japplet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import browser.AppletHost;

import com.sun.net.httpserver.HttpServer;

import com.dallator.eop.bean.EditorBean2;
import com.dallator.eop.bean.tabs.TabbedEditorPane;
import com.dallator.eop.editor.EditorView2;

/**
 * The applet's view modes, its about and system information dialogs, the bean's hidden about key,
 * the table cell attribute calls and the init error screen, started through the example host
 * (unlicensed mode). Runs under Xvfb; one start for all but the init error.
 */
class AppletViewTest {

    /**
     * Shared by all tests but the two that start hosts of their own. Tests that depend on content
     * load their own page first.
     */
    static SwingEditorApplet applet;

    @BeforeAll
    static void start() throws Exception {
        applet = (SwingEditorApplet) new AppletHost(new File("example/editor.html")).start();
        // Polls up to 600 times at 100 ms, about a minute, for the example document's text. The
        // loop ends without an error, so a load that never finishes shows up only in later
        // assertions.
        for (int i = 0; i < 600 && !applet.getPlainText().contains("Example document"); i++) {
            Thread.sleep(100);
        }
    }

    /** B12: WYSIWYG only hides menu and toolbar; stand-alone mode moves the editor into its own window and back. */
    @Test
    void viewModes() throws Exception {
        // find returns the first bean in depth-first order below the content pane.
        EditorBean2 bean = (EditorBean2) find(applet.getContentPane(), EditorBean2.class);
        Container editorPanel = bean.getParent();
        // The toolbar is taken as the panel's second child, and that same object is checked again
        // after the mode is turned off.
        Component toolBar = editorPanel.getComponent(1);
        // The switch runs on the event thread and completes before the checks that follow it.
        SwingUtilities.invokeAndWait(() -> applet.showWYSIWYGAreaOnly(Boolean.TRUE));
        assertNull(applet.getJMenuBar());
        // Hiding detaches the toolbar: its parent becomes null rather than the toolbar just being
        // made invisible.
        assertNull(toolBar.getParent());
        SwingUtilities.invokeAndWait(() -> applet.showWYSIWYGAreaOnly(Boolean.FALSE));
        assertNotNull(applet.getJMenuBar());
        assertSame(editorPanel, toolBar.getParent());

        // The string true turns the mode on. The editor's window ancestor is then a showing frame
        // other than the applet's own window.
        SwingUtilities.invokeAndWait(() -> applet.setStandAloneMode("true"));
        JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(bean);
        assertTrue(applet.getStandAloneMode() && frame.isShowing() && frame != SwingUtilities.getWindowAncestor(applet));
        // While the editor is away, the first button in the applet's content pane is expected to
        // be the leave button.
        AbstractButton leave = (AbstractButton) find(applet.getContentPane(), AbstractButton.class);
        assertEquals("Leave Stand-alone Mode", leave.getText());
        SwingUtilities.invokeAndWait(leave::doClick);
        assertFalse(applet.getStandAloneMode() || frame.isShowing());
        // After leaving, the editor panel sits directly in the applet's content pane again.
        assertSame(applet.getContentPane(), editorPanel.getParent());

        // A one-element array carries the look and feel name out of the event-thread task.
        String[] lookAndFeel = new String[1];
        SwingUtilities.invokeAndWait(() -> {
            // The current look and feel's class name is saved so the same task can restore it.
            String metal = UIManager.getLookAndFeel().getClass().getName();
            applet.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
            lookAndFeel[0] = UIManager.getLookAndFeel().getClass().getName();
            applet.setLookAndFeel(metal);
        });
        assertEquals("javax.swing.plaf.nimbus.NimbusLookAndFeel", lookAndFeel[0]);
    }

    /** D INFO: the About dialog (no seat button without a licence) opens the system information, which copies its report. */
    @Test
    void aboutDialogCopiesTheSystemInformation() throws Exception {
        // If the dialog is modal, showing it blocks the showing task until it closes. So the
        // action is queued with invokeLater, and the dialog is found by polling.
        SwingUtilities.invokeLater(() -> applet.invokeAction("INFO"));
        JDialog about = showing(com.dallator.eop.japplet.webdav.AboutDialog.class);
        try {
            // button returns null when no button has that text.
            assertNull(button(about, "Free Seat"));
            AbstractButton systemInfo = button(about, "System Info");
            SwingUtilities.invokeLater(systemInfo::doClick);
            JDialog info = showing(com.dallator.eop.japplet.webdav.SystemInfoDialog.class);
            // The report is copied, and the dialog is closed, before the clipboard is read.
            SwingUtilities.invokeAndWait(() -> button(info, "Copy to Clipboard").doClick());
            SwingUtilities.invokeAndWait(info::dispose);
            String report = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            // The report must carry the running JVM's java.version.
            assertTrue(report.contains("Java Version : " + System.getProperty("java.version")), report);
        } finally {
            // The about dialog is closed even when an assertion fails, so later polls don't find
            // it still showing.
            SwingUtilities.invokeAndWait(about::dispose);
        }
    }

    /** C42: Ctrl+Alt+I in the editor opens the bean's about dialog. */
    @Test
    void theHiddenKeyOpensTheBeansAboutDialog() throws Exception {
        EditorView2 view = (EditorView2) find(applet.getContentPane(), EditorView2.class);
        // The key press goes to the view's first child. The only check is that the dialog appears,
        // since showing throws when it never does.
        SwingUtilities.invokeLater(() -> view.getComponent(0).dispatchEvent(new KeyEvent(view.getComponent(0),
                KeyEvent.KEY_PRESSED, System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK,
                KeyEvent.VK_I, 'I')));
        JDialog about = showing(com.dallator.eop.bean.gui.dialog.about.AboutDialog.class);
        SwingUtilities.invokeAndWait(about::dispose);
    }

    /** B6: the attributes of each cell in the caret's row and in its column. */
    @Test
    void tableRowAndColumnCellAttributes() {
        applet.setHTMLData("<html><head><title>t</title></head><body><table border=\"1\">"
                + "<tr><td align=\"left\">a</td><td valign=\"top\">b</td></tr>"
                + "<tr><td align=\"right\">c</td><td>d</td></tr></table></body></html>");
        // Caret offset 1 lies in the first cell, the one holding a.
        applet.setCaretLocation(1);
        // The row gives the attribute maps of cells a and b in order. Each map holds only the
        // attributes the markup sets, and the returned array is spread into a list for comparison.
        assertEquals(List.of(Map.of("align", "left"), Map.of("valign", "top")), List.of(applet.getCurrentTableRowCellAttributes()));
        // The column gives the maps of cells a and c, top to bottom.
        assertEquals(List.of(Map.of("align", "left"), Map.of("align", "right")), List.of(applet.getCurrentTableColumnCellAttributes()));
    }

    /** View > Show table grid draws the guide lines of a table without borders, and again hides them. */
    @Test
    void showTableGridTogglesTheLinesOfABorderlessTable() throws Exception {
        applet.setHTMLData("<html><head><title>t</title></head><body><table border=\"0\"><tr><td>g1</td><td>g2</td></tr></table></body></html>");
        // The view's first child is the component that paints the document.
        Component canvas = ((EditorView2) find(applet, EditorView2.class)).getComponent(0);
        // Black pixel counts for three paints: with no toggle, after one toggle and after two.
        int[] black = new int[3];
        for (int i = 0; i < 3; i++) {
            // The first pass paints the starting state without toggling.
            if (i > 0) {
                applet.invokeAction("SHOWTABLEGRID");
            }
            BufferedImage shown = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
            // Painting on the event thread into an image of the component's current size gives the
            // same picture the screen would show.
            SwingUtilities.invokeAndWait(() -> canvas.paint(shown.getGraphics()));
            for (int x = 0; x < shown.getWidth(); x++) {
                for (int y = 0; y < shown.getHeight(); y++) {
                    black[i] += shown.getRGB(x, y) == Color.BLACK.getRGB() ? 1 : 0;
                }
            }
        }
        // One toggle must change the count, and a second toggle must restore it exactly. Only that
        // the count changes is checked, not in which direction.
        assertTrue(black[1] != black[0] && black[2] == black[0], java.util.Arrays.toString(black));
    }

    /** A table with a pixel-wide cell beside a cell without a width lays out its columns and paints its text. */
    @Test
    void aTableWithAPixelWideCellBesideACellWithoutWidthIsPainted() throws Exception {
        applet.setHTMLData("<html><head><title>t</title></head><body><table border=\"0\"><tr><td width=\"100\">wide</td><td>free</td></tr></table></body></html>");
        Component canvas = ((EditorView2) find(applet, EditorView2.class)).getComponent(0);
        BufferedImage shown = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
        SwingUtilities.invokeAndWait(() -> canvas.paint(shown.getGraphics()));
        int black = 0;
        for (int x = 0; x < shown.getWidth(); x++) {
            for (int y = 0; y < shown.getHeight(); y++) {
                black += shown.getRGB(x, y) == Color.BLACK.getRGB() ? 1 : 0;
            }
        }
        // Black pixels show that the text was painted, and the plain text shows that the free
        // cell's content is present.
        assertTrue(black > 0 && applet.getPlainText().contains("free"), black + " " + applet.getPlainText());
    }

    /** Keyboard editing: Right and End without Shift collapse a selection to its end (End to the line's end), Left and Home to its start. */
    @Test
    void keysWithoutShiftCollapseTheSelection() throws Exception {
        applet.setHTMLData("<html><head><title>t</title></head><body><p>alpha beta gamma</p></body></html>");
        Component canvas = ((EditorView2) find(applet, EditorView2.class)).getComponent(0);
        // Each pair is a key and the caret expected after it. From caret 2, two Shift+Right
        // presses select offsets 2 to 4. Right then goes to 4, End to 16 (the length of alpha beta
        // gamma), Left to 2 and Home to 0.
        for (int[] key : new int[][] {{KeyEvent.VK_RIGHT, 4}, {KeyEvent.VK_END, 16}, {KeyEvent.VK_LEFT, 2}, {KeyEvent.VK_HOME, 0}}) {
            // Each round starts again from caret 2.
            applet.setCaretLocation(2);
            for (int[] press : new int[][] {{KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK}, {KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK}, key}) {
                // The third press, matched by reference to key, is sent without modifiers, and the
                // first two carry Shift.
                SwingUtilities.invokeAndWait(() -> canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0,
                        press == key ? 0 : press[1], press[0], KeyEvent.CHAR_UNDEFINED)));
            }
            // Tags and whitespace are stripped from the selected markup, so an empty string means
            // nothing is left selected.
            assertEquals(List.of(key[1], ""), List.of(applet.getCaretLocation(), applet.getSelectedHTMLData().replaceAll("<[^>]*>|\\s", "")));
        }
    }

    /** The Insert key switches to overwrite mode and back; typed keys replace, then insert; the tab row's mode label follows. */
    @Test
    void theInsertKeyOverwritesAndTheModeLabelFollows() throws Exception {
        applet.setHTMLData("<html><head><title>t</title></head><body><p>alpha beta gamma</p></body></html>");
        Component canvas = ((EditorView2) find(applet, EditorView2.class)).getComponent(0);
        // Reflection opens two private fields: the tab pane's progressPanel meter and that meter's
        // label, which holds the mode text.
        java.lang.reflect.Field meter = TabbedEditorPane.class.getDeclaredField("progressPanel");
        java.lang.reflect.Field label = com.dallator.eop.bean.attribute.ActivityMeter.class.getDeclaredField("label");
        meter.setAccessible(true);
        label.setAccessible(true);
        List<Object> labels = new java.util.ArrayList<>();
        // Offset 6 is just before beta.
        applet.setCaretLocation(6);
        for (char c : "\uE000XY\uE000Z".toCharArray()) {
            SwingUtilities.invokeAndWait(() -> canvas.dispatchEvent(c == '\uE000'
                    ? new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_INSERT, KeyEvent.CHAR_UNDEFINED)
                    : new KeyEvent(canvas, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c)));
            if (c == '\uE000') {
                // The label is read right after each Insert press, so labels holds the mode after
                // the first press and after the second.
                labels.add(label.get(meter.get(find(applet, TabbedEditorPane.class))));
            }
        }
        // In overwrite mode, X and Y replace b and e. After the second Insert, Z is inserted
        // before t, which gives alpha XYZta gamma.
        assertEquals(List.of("alpha XYZta gamma", "Overwrite", "Insert"), List.of(applet.getPlainText().trim(), labels.get(0), labels.get(1)));
    }

    /** A long activity sweeps the tab row's busy bar across and ends it: the mode label comes back. */
    @Test
    void theBusyBarEndsAfterALongActivity() throws Exception {
        EditorView2 view = (EditorView2) find(applet, EditorView2.class);
        java.lang.reflect.Field panel = TabbedEditorPane.class.getDeclaredField("progressPanel");
        // running is the meter's private flag for a sweep in progress.
        java.lang.reflect.Field running = com.dallator.eop.bean.attribute.ActivityMeter.class.getDeclaredField("running");
        panel.setAccessible(true);
        running.setAccessible(true);
        Object meter = panel.get(find(applet, TabbedEditorPane.class));
        // Turning the border on and then off starts and ends the activity that the meter tracks.
        view.setBorderVisible(true);
        Thread.sleep(500); // the sweep enters the bar after three frames of 40 ms
        view.setBorderVisible(false);
        // Polls the flag up to 50 times at 100 ms, about five seconds.
        for (int i = 0; i < 50 && (boolean) running.get(meter); i++) {
            Thread.sleep(100);
        }
        assertFalse((boolean) running.get(meter));
    }

    /** Undo takes an inserted image back and leaves the paragraph as it was; Redo puts it back. */
    @Test
    void undoTakesAnInsertedImageBack() throws Exception {
        applet.setHTMLData("<html><head><title>t</title></head><body><p>alpha beta gamma</p></body></html>");
        applet.setCaretLocation(5);
        // The image's src is x.png resolved beside the example page. The alt text is what later
        // shows whether the image is in the markup.
        applet.insertImage(new File("example/editor.html").toURI().resolve("x.png").toString(), "undo me", "20", "15", "");
        String inserted = applet.getHTMLData();
        applet.invokeAction("UNDO");
        // Each state is captured as markup right after its action.
        String undone = applet.getHTMLData();
        // UNDO leaves its state event to the event thread, and a command given while it runs is dropped: let it run first
        SwingUtilities.invokeAndWait(() -> { });
        applet.invokeAction("REDO");
        // The assertion message shows the undone markup, the state most likely to differ.
        assertTrue(inserted.contains("alt=\"undo me\"") && !undone.contains("undo me") && undone.contains("<p>alpha beta gamma</p>")
                && applet.getHTMLData().contains("alt=\"undo me\""), undone);
    }

    /** A document holding a comment lays out, the comment a marker shown while formatting marks are shown; the next document loads after it. */
    @Test
    void aDocumentWithACommentLaysOut() throws Exception {
        EditorView2 view = (EditorView2) find(applet, EditorView2.class);
        // The comment holds tag-like text.
        applet.setHTMLData("<html><head><title>t</title></head><body><p>a</p><!-- <NPSPM name=\"Head\"> --><p>b</p></body></html>");
        // The zoom level read here must be greater than the one read after the next page loads.
        int height = view.getZoomLevel();
        int[] blue = new int[2];
        // SHOWNALLCHAR is toggled on each pass. The first paint is made with formatting marks
        // shown and the second with them hidden again, and each counts exact blue pixels.
        for (int i = 0; i < 2; i++) {
            applet.invokeAction("SHOWNALLCHAR");
            BufferedImage shown = new BufferedImage(view.getComponent(0).getWidth(), view.getComponent(0).getHeight(), BufferedImage.TYPE_INT_RGB);
            SwingUtilities.invokeAndWait(() -> view.getComponent(0).paint(shown.getGraphics()));
            for (int x = 0; x < shown.getWidth(); x++) {
                for (int y = 0; y < shown.getHeight(); y++) {
                    blue[i] += shown.getRGB(x, y) == Color.BLUE.getRGB() ? 1 : 0;
                }
            }
        }
        // Loading a plain page after the comment page shows that the editor still takes a new
        // document.
        applet.setHTMLData("<html><head><title>t</title></head><body><p>next</p></body></html>");
        assertTrue(height > view.getZoomLevel() && applet.getPlainText().trim().equals("next") && blue[0] > 0 && blue[1] == 0,
                height + " " + java.util.Arrays.toString(blue) + " " + applet.getPlainText());
    }

    /** C26, K4: an image whose src is an http URL is painted once it has loaded (served here on localhost). */
    @Test
    void anImageFromAnHttpUrlIsPainted() throws Exception {
        // A solid red 40 x 30 image, so each pixel it paints is exactly Color.RED.
        BufferedImage red = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics pen = red.getGraphics();
        pen.setColor(Color.RED);
        pen.fillRect(0, 0, 40, 30);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(red, "png", png);
        // Port 0 lets the system choose a free port, and a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Each request for /red.png gets the whole PNG, with its exact length sent first.
        server.createContext("/red.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            applet.setHTMLData("<html><head><title>t</title></head><body><p>first</p><p>pic <img src=\"http://localhost:"
                    + server.getAddress().getPort() + "/red.png\" /></p></body></html>");
            Component canvas = ((EditorView2) find(applet, EditorView2.class)).getComponent(0);
            BufferedImage shown = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
            int redPixels = 0;
            // The image loads in the background, so the test repaints up to 50 times, 100 ms
            // apart. The count is reset on each pass, so only the latest paint counts.
            for (int i = 0; i < 50 && redPixels < 40 * 30; i++) {
                Thread.sleep(100);
                SwingUtilities.invokeAndWait(() -> canvas.paint(shown.getGraphics()));
                redPixels = 0;
                for (int x = 0; x < shown.getWidth(); x++) {
                    for (int y = 0; y < shown.getHeight(); y++) {
                        redPixels += shown.getRGB(x, y) == Color.RED.getRGB() ? 1 : 0;
                    }
                }
            }
            // Exactly 1200 red pixels: the image is painted whole, at its own size, and nothing
            // else on the page is red.
            assertEquals(40 * 30, redPixels);
        } finally {
            // The server is stopped even when the assertion fails.
            server.stop(0);
        }
    }

    /** An image given only a width keeps its aspect ratio: a 40 x 30 image at width 80 is painted 80 x 60. */
    @Test
    void anImageWithOnlyAWidthKeepsItsAspectRatio() throws Exception {
        BufferedImage red = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics pen = red.getGraphics();
        pen.setColor(Color.RED);
        pen.fillRect(0, 0, 40, 30);
        File png = File.createTempFile("red", ".png");
        png.deleteOnExit();
        ImageIO.write(red, "png", png);
        // Only the width is given. The height must follow the 4:3 ratio: 80 × 30 / 40 = 60.
        applet.setHTMLData("<html><head><title>t</title></head><body><p>pic <img src=\"" + png.toURI() + "\" width=\"80\" /></p></body></html>");
        Component canvas = ((EditorView2) find(applet, EditorView2.class)).getComponent(0);
        BufferedImage shown = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
        int redPixels = 0;
        for (int i = 0; i < 50 && redPixels < 80 * 60; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> canvas.paint(shown.getGraphics()));
            redPixels = 0;
            for (int x = 0; x < shown.getWidth(); x++) {
                for (int y = 0; y < shown.getHeight(); y++) {
                    redPixels += shown.getRGB(x, y) == Color.RED.getRGB() ? 1 : 0;
                }
            }
        }
        // 80 × 60 = 4800 red pixels, and no other red on the page.
        assertEquals(80 * 60, redPixels);
    }

    /** A3: a page whose configuration is missing shows the init error in its dialog. */
    @Test
    void aMissingConfigurationShowsTheInitError() throws Exception {
        Path dir = Files.createTempDirectory("initerror");
        // A copy of the example page has config.xml replaced, as plain text, by the name of a file
        // that doesn't exist.
        Files.writeString(dir.resolve("editor.html"), Files.readString(Path.of("example/editor.html"))
                .replace("config.xml", "missing.xml"));
        // The new host's applet is not kept. The test only waits for its dialog.
        new AppletHost(dir.resolve("editor.html").toFile()).start();
        JDialog error = showing(com.dallator.eop.bean.attribute.MessageDialog.class, "Initialization Error");
        String text = ((JTextComponent) find(error.getContentPane(), JTextComponent.class)).getText();
        SwingUtilities.invokeAndWait(error::dispose);
        // The message must open with its first line and name the missing file.
        assertTrue(text.startsWith("Configuration file not found.\n") && text.contains("missing.xml"), text);
    }

    /** An unsigned licence key with <nolabel> keeps the unlicensed label: only a valid licence drops it. */
    @Test
    void anUnsignedKeyWithNoLabelKeepsTheUnlicensedLabel() throws Exception {
        Path dir = Files.createTempDirectory("nolabel");
        // The example's configuration and document files are copied, so the copied page finds them
        // beside it.
        for (String f : new String[] {"config.xml", "uiconfig.xml", "document.html"}) {
            Files.copy(Path.of("example", f), dir.resolve(f));
        }
        // A site key with nolabel whose signature is the short value 00.
        Files.writeString(dir.resolve("key.xml"), "<?xml version=\"1.0\"?><license><product>editor</product><licensee>Nobody</licensee>"
                + "<licensetype>site</licensetype><nolabel/><signatureinformation><signature>00</signature></signatureinformation></license>");
        // The LICENSEKEY parameter is inserted just before the applet tag closes.
        Files.writeString(dir.resolve("editor.html"), Files.readString(Path.of("example/editor.html"))
                .replace("</applet>", "<param name=\"LICENSEKEY\" value=\"key.xml\"></applet>"));
        SwingEditorApplet keyed = (SwingEditorApplet) new AppletHost(dir.resolve("editor.html").toFile()).start();
        for (int i = 0; i < 600 && !keyed.getPlainText().contains("Example document"); i++) {
            Thread.sleep(100);
        }
        TabbedEditorPane tabs = (TabbedEditorPane) find(keyed.getContentPane(), TabbedEditorPane.class);
        // the pane paints no label, and sets no status, until the document it shows is ready
        for (int i = 0; i < 100 && tabs.licenseStatus == null; i++) {
            // The first try runs with no wait. Each pass paints the pane off-screen so that it can
            // set licenseStatus, with up to 100 tries.
            Thread.sleep(i == 0 ? 0 : 100);
            SwingUtilities.invokeAndWait(() -> tabs.paint(new BufferedImage(tabs.getWidth(), tabs.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics()));
        }
        // The status is the key's licence type, site.
        assertEquals("site", tabs.licenseStatus);
    }

    /**
     * Polls every open window up to 300 times at 50 ms, about 15 seconds. It looks for a showing
     * window of the given type and, when a title is given, with that exact title. The title check
     * and the result are cast to JDialog, so only dialog types may be passed. Throws
     * AssertionError when none appears.
     */
    static JDialog showing(Class<?> type, String... title) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing() && (title.length == 0 || title[0].equals(((JDialog) w).getTitle()))) {
                    return (JDialog) w;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName() + " showing");
    }

    /**
     * Returns the first AbstractButton in the dialog's content whose text equals this text
     * exactly, or null.
     */
    static AbstractButton button(JDialog dialog, String text) {
        return (AbstractButton) find(dialog.getContentPane(), AbstractButton.class, text);
    }

    /**
     * Depth-first search in which each child is tested before its own children, so the first match
     * in that order wins. When text is given, a component of the type is cast to AbstractButton to
     * read its text, so only button types may be searched by text. Returns null when nothing
     * matches.
     */
    static Component find(Container parent, Class<?> type, String... text) {
        for (Component c : parent.getComponents()) {
            if (type.isInstance(c) && (text.length == 0 || text[0].equals(((AbstractButton) c).getText()))) {
                return c;
            }
            Component found = c instanceof Container ? find((Container) c, type, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
