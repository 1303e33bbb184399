package com.dallator.eop.bean;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.eop.editor.CaretState;
import com.dallator.eop.editor.DocumentEditor;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

/**
 * Toolbar and menu commands as the bean runs them: each goes through the bean's dispatcher
 * (EditorActionHandler) to the controller and the model, on the paragraph "one two three", and its
 * result shows in the HTML the controller writes for the bean.
 */
class EditorCommandsTest {

    private EditorBean bean;
    private DocumentEditor core;

    /** Loads the page with the caret at start, selecting up to end as a mouse drag leaves it. */
    private void load(int start, int end) throws Exception {
        bean = new EditorBean();
        bean.setConfigFile("<?xml version=\"1.0\"?><config></config>");
        bean.setDocumentContent("<html><head><title>t</title></head><body><p>one two three</p></body></html>");
        core = bean.settings.getCore();
        CaretState caret = bean.settings.getDisplay();
        caret.setOffset(start);
        caret.setAnchor(end);
    }

    private String run(String command) throws Exception {
        bean.settings.getFilters().executeCommand(command,
                new ActionEvent(bean, ActionEvent.ACTION_PERFORMED, command));
        return core.getSerializedHtml(false, null, null).replaceAll("\\s+", " ");
    }

    @Test
    void boldWrapsTheSelectedWord() throws Exception {
        load(4, 7);
        String html = run("BOLD");
        assertTrue(html.contains("<p>one <strong>two</strong> three</p>"), html);
    }

    @Test
    void undoTakesAnEditBackAndRedoDoesItAgain() throws Exception {
        load(4, 4);
        String html = run("ALIGNCENTER");
        assertTrue(html.contains("<p align=\"center\">one two three</p>"), html);
        html = run("UNDO");
        assertTrue(html.contains("<p>one two three</p>"), html);
        html = run("REDO");
        assertTrue(html.contains("<p align=\"center\">one two three</p>"), html);
    }

    @Test
    void linkDialogPutsALinkOnTheSelection() throws Exception {
        load(4, 7);
        // The hyperlink dialog is modal: the command runs on its own thread while the user types
        // the address and presses OK on the event thread.
        Thread command = new Thread(() -> {
            try {
                run("LINK");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        command.start();
        JDialog dialog = null;
        for (int i = 0; i < 100 && null == dialog; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    dialog = (JDialog) w;
                }
            }
        }
        Container pane = dialog.getContentPane();
        SwingUtilities.invokeAndWait(() -> {
            find(pane, JTextField.class, null).setText("x.html");
            find(pane, AbstractButton.class, "OK").doClick();
        });
        command.join(5000);
        String html = core.getSerializedHtml(false, null, null);
        assertTrue(html.contains("<p>one <a href=\"x.html\">two</a> three</p>"), html);
    }

    private static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k) && k.isShowing()
                    && (null == text || text.equals(((AbstractButton) k).getText()))) {
                return type.cast(k);
            }
            T found = k instanceof Container ? find((Container) k, type, text) : null;
            if (null != found) {
                return found;
            }
        }
        return null;
    }

    @Test
    void unorderedListTurnsTheParagraphIntoAListItem() throws Exception {
        load(4, 4);
        String html = run("UNORDEREDLIST");
        assertTrue(html.contains("<ul> <li>one two three</li> </ul>"), html);
    }

    @Test
    void horizontalRuleSplitsTheParagraphAtTheCaret() throws Exception {
        load(4, 4);
        String html = run("HR");
        assertTrue(html.contains("<p>one</p> <hr /> <p>two three</p>"), html);
    }

    @Test
    void paragraphStyleFromTheToolbarComboMakesAHeading() throws Exception {
        load(4, 4);
        bean.settings.getFilters().runCommand("PARAGRAPHSTYLE", "H1",
                new ActionEvent(bean, ActionEvent.ACTION_PERFORMED, "PARAGRAPHSTYLE"));
        String html = core.getSerializedHtml(false, null, null);
        assertTrue(html.contains("<h1>one two three</h1>"), html);
    }
}
