package com.dallator.eop.japplet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import browser.AppletHost;
import com.dallator.eop.editor.EditorView2;

/**
 * Table editing in the shown editor, as its user works it: tables loaded by the page's setHTMLData,
 * the caret moved into a cell by keys, the Table menu's items and their dialogs. Started through
 * the example host with a Table menu that names the merge directions; runs under Xvfb.
 */
class TableEditingTest {

    static final String T = "<p>xx</p><table border=\"1\"><tr><td>a1</td><td>b1</td><td>c1</td></tr>"
            + "<tr><td>a2</td><td>b2</td><td>c2</td></tr><tr><td>a3</td><td>b3</td><td>c3</td></tr></table><p>yy</p>";

    SwingEditorApplet applet;

    /** C22, C23: rows and columns inserted with counts, deleted, cells merged and split, the table deleted; none prints an exception, and each leaves a document the page can replace. */
    @Test
    void tableMenuCommandsEditTheShownTable() throws Exception {
        Path dir = Files.createTempDirectory("tables");
        for (String f : new String[] {"editor.html", "config.xml", "document.html"}) {
            Files.copy(Path.of("example", f), dir.resolve(f));
        }
        Files.writeString(dir.resolve("uiconfig.xml"), Files.readString(Path.of("example/uiconfig.xml")).replace("<menuitem actionid=\"MERGECELL\"/>",
                "<menuitem actionid=\"MERGECELLRIGHT\"/><menuitem actionid=\"MERGECELLBELOW\"/>"));
        applet = (SwingEditorApplet) new AppletHost(dir.resolve("editor.html").toFile()).start();
        for (int i = 0; i < 600 && !applet.getPlainText().contains("Example document"); i++) {
            Thread.sleep(100);
        }
        String row = "<tr><td></td><td></td><td></td></tr>";
        load(T, "a2");
        PrintStream out = System.err;
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        System.setErr(new PrintStream(errors, true));
        try {
            String table = edit("Insert row", "Insert Rows", d -> ((JSpinner) find(d, JSpinner.class)).setValue(2));
            assertTrue(table.contains("c1</td></tr>" + row + row + "<tr><td>a2"), table);
            caret("b1");
            table = edit("Insert column", "Insert Columns", d -> {
                ((JSpinner) find(d, JSpinner.class)).setValue(2);
                ((AbstractButton) all(d, JRadioButton.class).get(1)).doClick();
            });
            assertTrue(table.contains("<td>b1</td><td></td><td></td><td>c1</td>") && table.contains("<td>b3</td><td></td><td></td><td>c3</td>"), table);
            load(T, "b2");
            edit("Delete row", null, null);
            caret("b1");
            table = edit("Delete column", null, null);
            assertEquals("<table border=\"1\"><tr><td>a1</td><td>c1</td></tr><tr><td>a3</td><td>c3</td></tr></table>", table);
            load(T, "a1");
            table = edit("Merge cell right", null, null);
            assertTrue(table.startsWith("<table border=\"1\"><tr><td colspan=\"2\">a1<p>b1</p></td><td>c1</td></tr>"), table);
            // the keys move the caret from the merged cell to c2, and the Table menu follows it
            caret("c2");
            table = edit("Merge cell below", null, null);
            assertTrue(table.endsWith("<td rowspan=\"2\">c2<p>c3</p></td></tr><tr><td>a3</td><td>b3</td></tr></table>"), table);
            load(T, "b2");
            table = edit("Split cell", "Split Cell", d -> ((JSpinner) find(d, JSpinner.class)).setValue(3));
            assertTrue(table.contains("<td>a2</td><td>b2</td><td></td><td></td><td>c2</td>") && table.contains("<td colspan=\"3\">b3</td>"), table);
            load(T, "b2");
            table = edit("Split cell", "Split Cell", d -> ((AbstractButton) all(d, JRadioButton.class).get(1)).doClick());
            assertTrue(table.contains("<td rowspan=\"2\">a2</td><td>b2</td><td rowspan=\"2\">c2</td></tr><tr><td></td></tr>"), table);
            load("<table><tr><th>h1</th><th>h2</th></tr><tr><td>p1</td><td>q1</td></tr></table><p>zz</p>", "h1");
            table = edit("Delete row", null, null);
            assertEquals("<table><tr><td>p1</td><td>q1</td></tr></table>", table);
            load(T, "b2");
            assertEquals("<p>xx</p><p>yy</p>", edit("Delete table", null, null));
            load(T, "a1");
        } finally {
            System.setErr(out);
        }
        assertFalse(errors.toString().contains("Exception"), errors.toString());
    }

    /** Loads the body through the page's API and puts the caret into the cell. */
    void load(String body, String cell) throws Exception {
        applet.setHTMLData("<html><head><title>t</title></head><body>" + body + "</body></html>");
        assertEquals(body, body());
        caret(cell);
    }

    /** The caret is put at the text by the API, then moved by keys as a user moves it, so the menus follow it. */
    void caret(String text) throws Exception {
        applet.setCaretLocation(applet.getPlainText().replace("\r\n", "\n").indexOf(text));
        Component canvas = ((EditorView2) AppletViewTest.find(applet, EditorView2.class)).getComponent(0);
        for (int code : new int[] {KeyEvent.VK_RIGHT, KeyEvent.VK_LEFT}) {
            SwingUtilities.invokeAndWait(() -> canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED)));
        }
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** Clicks the enabled Table menu item, answers its dialog and confirms it; returns the table then. */
    String edit(String item, String dialog, Consumer<JDialog> answer) throws Exception {
        JMenuItem menuItem = (JMenuItem) find(applet.getJMenuBar(), JMenuItem.class, item);
        assertTrue(menuItem.isEnabled(), item);
        String before = body();
        SwingUtilities.invokeLater(menuItem::doClick);
        if (dialog != null) {
            JDialog d = AppletViewTest.showing(JDialog.class, dialog);
            SwingUtilities.invokeAndWait(() -> {
                answer.accept(d);
                all(d, AbstractButton.class).stream().filter(b -> b.getText().trim().equals(dialog.startsWith("Insert") ? dialog : "OK")).findFirst().get().doClick();
            });
        }
        for (int i = 0; i < 50 && body().equals(before); i++) {
            Thread.sleep(100);
        }
        SwingUtilities.invokeAndWait(() -> { });
        String body = body();
        return body.contains("<table") ? body.substring(body.indexOf("<table"), body.indexOf("</table>") + 8) : body;
    }

    String body() {
        String html = applet.getHTMLData().replaceAll("\\s*(<[^>]*>)\\s*", "$1");
        // Read while the event thread edits, the writer may give nothing; the caller reads again.
        return html.contains("</body>") ? html.substring(html.indexOf("<body>") + 6, html.indexOf("</body>")) : html;
    }

    static Component find(Container parent, Class<? extends Component> type, String... text) {
        for (Component c : all(parent, type)) {
            if (text.length == 0 || text[0].equals(((AbstractButton) c).getText())) {
                return c;
            }
        }
        return null;
    }

    static <T extends Component> List<T> all(Container parent, Class<T> type) {
        List<T> found = new ArrayList<>();
        Component[] children = parent instanceof javax.swing.JMenu ? ((javax.swing.JMenu) parent).getMenuComponents() : parent.getComponents();
        for (Component c : children) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(all((Container) c, type));
            }
        }
        return found;
    }
}
