package com.dallator.eop.japplet.webdav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import browser.AppletHost;
import com.dallator.eop.bean.EditorBean2;
import com.dallator.eop.japplet.SwingEditorApplet;
import com.dallator.eop.japplet.constants.EditorController;

/**
 * The thesaurus job: the applet's controller loads the thesaurus that a properties file beside the
 * page names (MainThesaurusFile, UserThesaurusFile), and the word at the caret gives its headword and
 * synonyms (antonyms left out), as the context menu's THESAURUSSUGGESTION lists them and the
 * thesaurus dialog looks them up.
 */
class ThesaurusTest {

    @TempDir
    Path dir;

    @Test
    void theWordAtTheCaretGivesItsSynonyms() throws Exception {
        Files.writeString(dir.resolve("main.txt"), "big|large|huge|~small\n");
        Files.writeString(dir.resolve("thesaurus.properties"), "MainThesaurusFile=" + dir.resolve("main.txt")
                + "\nUserThesaurusFile=" + dir.resolve("user.txt") + "\n");
        EditorBean2 bean = new EditorBean2();
        bean.setBaseUrl(dir.toUri().toString());
        bean.setDocumentContent("<html><head><title>t</title></head><body><p>a big house</p></body></html>");
        bean.setCaretPosition(4, false);
        EditorController controller = new EditorController(bean, null);
        controller.getThesaurus("thesaurus.properties", false);

        assertEquals(new Vector(Arrays.asList(new Vector(Arrays.asList("big", "large", "huge")))), controller.getSynonymLists());
        ThesaurusDialog dialog = new ThesaurusDialog(bean, null, controller, bean.getCaretPair());
        assertEquals(Arrays.asList("big"), dialog.wordValues);

        // Insert, while the controller holds the editor read-only for the open dialog, replaces the word.
        bean.select(2, 5, false);
        dialog = new ThesaurusDialog(bean, null, controller, bean.getCaretPair());
        for (Component list : lists(dialog.getContentPane())) {
            ((JList) list).setSelectedValue("large", false);
        }
        bean.setReadOnly(true);
        dialog.onInsert(null);
        bean.setReadOnly(false);
        assertEquals("a large house", bean.getTextRange(0, 13));
    }

    /**
     * Through the applet as the example host starts it: the configuration names the thesaurus properties beside the
     * page, Tools > Thesaurus lists the synonyms of the word at the caret and Insert puts the chosen one in its place.
     */
    @Test
    void theConfiguredThesaurusServesTheDialog() throws Exception {
        Files.writeString(dir.resolve("main.txt"), "big|large|huge|~small\n");
        Files.writeString(dir.resolve("thesaurus.properties"), "MainThesaurusFile=" + dir.resolve("main.txt")
                + "\nUserThesaurusFile=" + dir.resolve("user.txt") + "\n");
        for (String file : new String[] {"editor.html", "config.xml", "uiconfig.xml", "document.html"}) {
            Files.copy(Path.of("example", file), dir.resolve(file));
        }
        Files.writeString(dir.resolve("config.xml"), Files.readString(dir.resolve("config.xml"))
                .replace("</config>", "<thesaurus properties=\"thesaurus.properties\"/></config>"));
        SwingEditorApplet applet = (SwingEditorApplet) new AppletHost(dir.resolve("editor.html").toFile()).start();
        for (int i = 0; i < 600 && !String.valueOf(applet.getHTMLData()).contains("Example document"); i++) {
            Thread.sleep(100);
        }
        for (int i = 0; i < 100 && !String.valueOf(applet.getPlainText()).startsWith("a big house"); i++) {
            Thread.sleep(100);
            applet.setHTMLData("<html><head><title>t</title></head><body><p>a big house</p></body></html>");
        }
        applet.setCaretLocation(4);
        new Thread(() -> applet.invokeAction("THESAURUS")).start();
        ThesaurusDialog dialog = null;
        for (int i = 0; i < 200 && dialog == null; i++) {
            Thread.sleep(50);
            for (Window window : Window.getWindows()) {
                dialog = window instanceof ThesaurusDialog && window.isShowing() ? (ThesaurusDialog) window : dialog;
            }
        }
        ThesaurusDialog shown = dialog;
        SwingUtilities.invokeAndWait(() -> {
            for (Component list : lists(shown.getContentPane())) {
                ((JList) list).setSelectedValue("large", false);
            }
            shown.onInsert(null);
            shown.dispose();
        });
        for (int i = 0; i < 100 && !String.valueOf(applet.getHTMLData()).contains("a large house"); i++) {
            Thread.sleep(50);
        }
        assertEquals(Arrays.asList("big"), shown.wordValues);
        assertTrue(applet.getHTMLData().contains("<p>a large house</p>"), applet.getHTMLData());
    }

    private static java.util.List<Component> lists(Container c) {
        java.util.List<Component> found = new java.util.ArrayList<>();
        for (Component child : c.getComponents()) {
            if (child instanceof JList) found.add(child);
            if (child instanceof Container) found.addAll(lists((Container) child));
        }
        return found;
    }

    /** A synonym picked from the context menu replaces the word at the caret in the word's case. */
    @Test
    void aPickedSynonymReplacesTheWordInItsCase() throws Exception {
        EditorBean2 bean = new EditorBean2();
        bean.setDocumentContent("<html><head><title>t</title></head><body><p>a BIG house</p></body></html>");
        bean.setCaretPosition(4, false);
        new EditorController(bean, new SwingEditorApplet()).registerActions("classic");
        bean.getController().executeCommand("THESAURUSSUGGESTION", "large", null, false);
        assertEquals("a LARGE house", bean.getTextRange(0, 13));
    }
}
