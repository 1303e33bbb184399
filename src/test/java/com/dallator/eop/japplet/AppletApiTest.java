package com.dallator.eop.japplet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import browser.AppletHost;

import com.dallator.eop.bean.EditorBean2;

/**
 * The page's JavaScript API, called on the applet as the example host starts it (unlicensed mode).
 * Runs under Xvfb; one start for all.
 */
class AppletApiTest {

    static AppletHost host;
    static SwingEditorApplet applet;

    static final String DOC = "<html><head><title>t</title></head><body>"
            + "<p>Hello <b>bold</b> world</p><p>second line</p></body></html>";

    @BeforeAll
    static void start() throws Exception {
        host = new AppletHost(new File("example/editor.html"));
        applet = (SwingEditorApplet) host.start();
        for (int i = 0; i < 600 && !String.valueOf(applet.getHTMLData()).contains("Example document"); i++) {
            Thread.sleep(100);
        }
        // setHTMLData does nothing while the start's load still runs (operationBusy).
        for (int i = 0; i < 100 && !applet.getPlainText().startsWith("Hello"); i++) {
            applet.setHTMLData(DOC);
            Thread.sleep(100);
        }
    }

    /** B1, B2, B5: whole document in and out, insert at the caret, element queries and attributes. */
    @Test
    void documentCaretAndElementCalls() {
        applet.setHTMLData(DOC);
        assertTrue(applet.getPlainText().startsWith("Hello bold world"), applet.getPlainText());
        applet.setCaretLocation(3); // after "Hel"
        assertEquals(3, applet.getCaretLocation());
        applet.insertHTMLData("<em>INS</em>");
        assertTrue(applet.hasContentChanged());
        assertTrue(applet.getHTMLData().contains("Hel<em>INS</em>lo <strong>bold</strong> world"), applet.getHTMLData());
        assertEquals("Hel<em>INS</em>lo <strong>bold</strong> world", applet.getCurrentElementContent());
        Hashtable<String, String> attributes = new Hashtable<>();
        attributes.put("title", "T1");
        applet.setElementAttributes(attributes);
        assertEquals("T1", applet.getElementAttributes().get("title"));
    }

    /** B7: a style sheet set (replacing the one set before), then added to, is read back and written into the head; one named by URL offers its classes to the style menus. */
    @Test
    void styleSheets() throws Exception {
        applet.setHTMLData(DOC);
        applet.setStyleSheet("p.old { color: green; }");
        applet.setStyleSheet("p.note { color: red; }");
        applet.addStyleSheet("h1 { color: blue; }");
        String sheet = applet.getStyleSheet();
        assertTrue(!sheet.contains("p.old") && sheet.contains("p.note") && sheet.contains("h1") && applet.getHTMLData().matches("(?s).*<style[^>]*>.*h1 \\{ color: blue;.*</style>.*"), sheet);
        Path css = Files.createTempFile("sheet", ".css");
        Files.writeString(css, "p.url { color: green; }");
        applet.setStyleSheetURL(css.toUri().toString());
        applet.setCaretLocation(2);
        EditorBean2 bean = (EditorBean2) AppletViewTest.find(applet.getContentPane(), EditorBean2.class);
        List<Object> advanced = new ArrayList<>();
        for (Object entry : bean.getAvailableStyles(true)) {
            advanced.add(((Object[]) entry)[0]);
        }
        assertTrue(bean.getStylesAtCaret().contains("p.url") && advanced.contains("p.url"), bean.getStylesAtCaret() + " " + advanced);
    }

    /** B8 (and B5's selection): named anchors listed in document order; a jump selects the anchor. */
    @Test
    void bookmarks() {
        applet.setHTMLData("<html><head><title>t</title></head><body><p>ab<a name=\"mid\"></a>cd</p>"
                + "<p>tail words <a name=\"end\"></a>z</p></body></html>");
        assertArrayEquals(new String[] {"mid", "end"}, applet.getBookmarks(true));
        applet.jumpToBookmark("end", 0);
        assertEquals("<a name=\"end\"></a>", applet.getSelectedHTMLData());
        applet.jumpToBookmark("mid", 0);
        assertEquals("<a name=\"mid\"></a>", applet.getSelectedHTMLData());
    }

    /** B9: the statistics count the document's words, paragraphs and images. */
    @Test
    void statistics() {
        applet.setHTMLData("<html><head><title>t</title></head><body><p>one two three</p><p>four <img src=\"x.png\" alt=\"\" /></p></body></html>");
        assertEquals(List.of("4", "2", "1"), List.of(applet.getWordsStatistic(), applet.getParagraphsStatistic(), applet.getImagesStatistic()));
    }

    /** B10: an action runs by its id, and it can be switched off. */
    @Test
    void actions() throws Exception {
        applet.setHTMLData("<html><head><title>t</title></head><body><p>plain words</p></body></html>");
        applet.invokeAction("SELECTALL");
        // the dispatcher drops an action while its state event (queued by the last one) runs on the event thread
        SwingUtilities.invokeAndWait(() -> { });
        applet.invokeAction("BOLD");
        assertTrue(applet.getHTMLData().contains("<strong>plain words</strong>"), applet.getHTMLData());
        applet.setActionEnabled("BOLD", Boolean.FALSE);
        try {
            assertFalse(applet.isActionEnabled("BOLD"));
        } finally {
            applet.setActionEnabled("BOLD", Boolean.TRUE);
        }
    }

    /** The demo period's end marks the unlicensed editor restricted, as its timer does: setActionEnabled is refused. */
    @Test
    void aRestrictedUnlicensedEditorRefusesSetActionEnabled() throws Exception {
        EditorBean2 bean = (EditorBean2) AppletViewTest.find(applet.getContentPane(), EditorBean2.class);
        bean.getSelectionModel().setModified(true);
        try {
            applet.setActionEnabled("BOLD", Boolean.FALSE);
            assertTrue(applet.isActionEnabled("BOLD"));
        } finally {
            bean.getSelectionModel().setModified(false);
        }
    }

    /** B14 and an XAsync twin: entities round trip; the async call answers the page's callback. */
    @Test
    void encodeDecodeAndAsyncCall() throws Exception {
        assertEquals("a<b>&\"c\" é", applet.decode(applet.encode("a<b>&\"c\" é")));
        synchronized (host.window) {
            host.window.calls.clear();
        }
        applet.setHTMLDataAsync(DOC.replace("Hello", "Async"), "onSet");
        List<String> calls = new ArrayList<>();
        for (int i = 0; i < 100 && calls.isEmpty(); i++) {
            Thread.sleep(50);
            synchronized (host.window) {
                calls.addAll(host.window.calls);
            }
        }
        assertEquals(List.of("EOP_callEventHandler[editor, onSet, null, false]"), calls);
        assertTrue(applet.getPlainText().startsWith("Async"));
    }

    /** B4: a URL that cannot be read leaves the document shown, and readable, as it was. */
    @Test
    void aMissingUrlLeavesTheDocumentReadable() {
        applet.setHTMLData(DOC);
        applet.setHTMLDataFromURL(new File("example/no-such-page.html").toURI().toString());
        assertTrue(applet.getHTMLData().contains("<p>second line</p>"), applet.getHTMLData());
    }

    /** B3: a custom tag (name, attributes, content) and an image's alignment go in at the caret. */
    @Test
    void customTagAndImageAlignment() {
        applet.setHTMLData(DOC);
        applet.setCaretLocation(3); // after "Hel"
        applet.insertCustomTag("span", "class=\"k\"", "NEW");
        applet.insertImage("x.png", "pic", "10", "12", "right");
        String html = applet.getHTMLData();
        assertTrue(html.contains("<span class=\"k\">NEW</span>lo") && html.matches("(?s).*<img [^>]*align=\"right\".*"), html);
    }

    /** B5: the element at the caret and a named parent answer their names; the named parent's content is replaced. */
    @Test
    void elementNamesAndParentContent() {
        applet.setHTMLData(DOC);
        applet.setCaretLocation(8); // in "bold"
        assertEquals(List.of("strong", "p"), List.of(applet.getCurrentElement(), applet.getParentElementByName("p")));
        applet.setParentElementByNameContent("p", "New <em>text</em>");
        assertTrue(applet.getHTMLData().matches("(?s).*<p>New <em>text</em></p>\\s*<p>second line</p>.*"), applet.getHTMLData());
    }

    /** B10: internal accelerators switched off and on from the page read back as set. */
    @Test
    void internalAcceleratorsReadBack() {
        applet.setInternalAcceleratorsEnabled(Boolean.FALSE);
        assertFalse(applet.getInternalAcceleratorsEnabled());
        applet.setInternalAcceleratorsEnabled(Boolean.TRUE);
        assertTrue(applet.getInternalAcceleratorsEnabled());
    }
}
