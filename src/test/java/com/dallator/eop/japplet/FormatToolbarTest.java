/*
 * Drives the formatting widgets as a user would and checks the HTML they leave behind. start
 * launches the example page once, from a copy whose uiconfig adds the table wizard button and the
 * style sheet choice after SPELLCHECK. All tests share the one applet and its EditorBean, so each
 * first puts back a known paragraph with load, or its own page, and then selects. Widgets are
 * found by action id through item and all, worked on the event thread, and the result is polled
 * with waitFor. Selection offsets count from the paragraph's first letter, so 4 to 7 covers "two".
 */
package com.dallator.eop.japplet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import browser.AppletHost;
import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.EditorBean2;
import com.dallator.eop.bean.attribute.ColorButton;
import com.dallator.eop.editor.EditorView2;
import com.dallator.eop.japplet.actions.ActionDescriptor;
import com.dallator.eop.japplet.actions.EditorToolBar;
import com.dallator.eop.japplet.webdav.TablePicker;

/**
 * The applet's formatting pickers and popups as the user works them: the font combos, the colour
 * buttons and their chooser, the table grid picker and the context menu. Started through the example
 * host (the page's toolbar gets the grid picker's button); runs under Xvfb.
 */
class FormatToolbarTest {

    static SwingEditorApplet applet;
    static EditorBean bean;

    @BeforeAll
    static void start() throws Exception {
        Path dir = Files.createTempDirectory("format");
        for (String f : new String[] {"editor.html", "config.xml", "document.html"}) {
            Files.copy(Path.of("example", f), dir.resolve(f));
        }
        Files.writeString(dir.resolve("uiconfig.xml"), Files.readString(Path.of("example/uiconfig.xml"))
                .replace("<button actionid=\"SPELLCHECK\"/>", "<button actionid=\"SPELLCHECK\"/><button actionid=\"INSERTTABLEWIZARD\"/><choice actionid=\"STYLESHEET\"/>"));
        applet = (SwingEditorApplet) new AppletHost(dir.resolve("editor.html").toFile()).start();
        for (int i = 0; i < 600 && !String.valueOf(applet.getHTMLData()).contains("Example document"); i++) {
            Thread.sleep(100);
        }
        // The first EditorBean met in a depth-first walk of the content pane; every test edits
        // through this bean.
        bean = all(applet.getContentPane(), EditorBean.class).get(0);
    }

    /** Loads the paragraph and selects from start to end. */
    static void load(int start, int end) throws Exception {
        // setHTMLData does nothing while the start's load still runs.
        for (int i = 0; i < 100 && !applet.getHTMLData().replaceAll("\\s+", " ").contains("<body> <p>one two three</p> </body>"); i++) {
            // Repeated until the normalized HTML shows the paragraph, because a call made while
            // the startup load is running is lost; at most 100 tries.
            applet.setHTMLData("<html><head><title>t</title></head><body><p>one two three</p></body></html>");
            Thread.sleep(100);
        }
        // Selecting goes through the event thread, since the bean is a Swing component.
        SwingUtilities.invokeAndWait(() -> bean.select(start, end, false));
    }

    /** C12: the font combos put the picked face and size on the selection when their popup closes. */
    @Test
    void fontCombosPutFaceAndSizeOnTheSelection() throws Exception {
        load(4, 7);
        String html = "";
        // Each row gives the combo's action id, the value to pick, and the style property to wait
        // for. Both picks land on the same selection, so the final span carries both properties.
        for (String[] pick : new String[][] {{"FONTTYPE", "Arial", "font-family"}, {"FONTSIZE", "12", "font-size"}}) {
            EditorToolBar.ToolComboBox combo = (EditorToolBar.ToolComboBox) item(pick[0]);
            SwingUtilities.invokeAndWait(() -> {
                combo.setSelectedItem(pick[1]);
                // Closing the popup is what applies the pick, so setting the item alone would
                // change nothing.
                combo.firePopupMenuWillBecomeInvisible();
            });
            // Waits for the first property before the second pick, so the two edits do not
            // overlap.
            html = waitFor(pick[2]);
        }
        assertTrue(html.contains("<p>one <span style=\"font-family: Arial; font-size: 12px\">two</span> three</p>"), html);
    }

    /** C13: the colour buttons open the chooser; the swatch picked colours the text and its background. */
    @Test
    void colorButtonsColorTheSelectionWithTheChosenSwatch() throws Exception {
        load(4, 7);
        for (String id : new String[] {"COLOR", "HIGHLIGHTTEXT"}) {
            AbstractButton button = (AbstractButton) item(id);
            // invokeLater leaves the test thread free to poll for the chooser window while the
            // click is handled.
            SwingUtilities.invokeLater(button::doClick);
            Component swatch = null;
            for (int i = 0; i < 100 && swatch == null; i++) {
                Thread.sleep(50);
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && !all(w, ColorButton.class).isEmpty()) {
                        // Takes the second swatch of the showing chooser; the expected HTML names
                        // that colour Red for both the text and the highlight.
                        swatch = all(w, ColorButton.class).get(1);
                    }
                }
            }
            Component red = swatch;
            // A single-click release is the event the swatch reacts to; no press is sent.
            SwingUtilities.invokeAndWait(() -> red.dispatchEvent(new MouseEvent(red, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false)));
        }
        // Waits for background-color, the second of the two edits, so both are in the HTML.
        String html = waitFor("background-color");
        assertTrue(html.contains("<p>one <span style=\"color: Red; background-color: Red\">two</span> three</p>"), html);
    }

    /** Backspace in the colour chooser's hex field takes off one digit. */
    @Test
    void colorChooserBackspaceTakesOneHexDigit() throws Exception {
        load(4, 7);
        AbstractButton button = (AbstractButton) item("COLOR");
        SwingUtilities.invokeLater(button::doClick);
        JTextField hex = null;
        for (int i = 0; i < 100 && hex == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && !all(w, ColorButton.class).isEmpty()) {
                    // The chooser's first text field is the hex field.
                    hex = all(w, JTextField.class).get(0);
                }
            }
        }
        JTextField field = hex;
        String[] typed = new String[1];
        SwingUtilities.invokeAndWait(() -> {
            field.setText("ff0000");
            field.setCaretPosition(6);
            field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_BACK_SPACE, '\b'));
            typed[0] = field.getText();
            // Six digits with the caret at the end, so one backspace leaves "ff000". The text is
            // read before Escape closes the chooser.
            field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
        });
        assertEquals("ff000", typed[0]);
    }

    /** Enter in the chooser's hex field before any digit is typed picks no colour: the chooser stays open. */
    @Test
    void colorChooserEnterInAnEmptyHexFieldPicksNoColor() throws Exception {
        load(4, 7);
        AbstractButton button = (AbstractButton) item("COLOR");
        SwingUtilities.invokeLater(button::doClick);
        JTextField hex = null;
        for (int i = 0; i < 100 && hex == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && !all(w, ColorButton.class).isEmpty()) {
                    hex = all(w, JTextField.class).get(0);
                }
            }
        }
        JTextField field = hex;
        boolean[] open = new boolean[1];
        SwingUtilities.invokeAndWait(() -> {
            field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
            // Read in the same event-thread task, right after Enter, so it shows whether that
            // Enter closed the chooser.
            open[0] = field.isShowing();
            field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
        });
        assertTrue(open[0]);
    }

    /** A highlight chooser closed with Escape is a cancel: the selection gets no highlight edit. */
    @Test
    void cancelledHighlightChooserMakesNoEdit() throws Exception {
        load(4, 7);
        // Undo stack size before the chooser opens; a cancel must leave it unchanged.
        int steps = ((EditorBean2) bean).getUndoItems().size();
        AbstractButton button = (AbstractButton) item("HIGHLIGHTTEXT");
        SwingUtilities.invokeLater(button::doClick);
        JTextField hex = null;
        for (int i = 0; i < 100 && hex == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && !all(w, ColorButton.class).isEmpty()) {
                    hex = all(w, JTextField.class).get(0);
                }
            }
        }
        JTextField field = hex;
        SwingUtilities.invokeAndWait(() -> field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED)));
        int[] after = new int[1];
        // Read on the event thread, after the Escape event has been handled.
        SwingUtilities.invokeAndWait(() -> after[0] = ((EditorBean2) bean).getUndoItems().size());
        assertEquals(steps, after[0]);
    }

    /** The Style combo offers the classes of the document's style sheet that fit the paragraph at the caret. */
    @Test
    void styleComboOffersTheStyleSheetClassesAtTheCaret() throws Exception {
        String page = "<html><head><title>t</title><style type=\"text/css\">p.note { color: red; }</style></head><body><p>one two three</p></body></html>";
        // Resets the page until its style sheet appears, for the same reason load repeats.
        for (int i = 0; i < 100 && !applet.getHTMLData().contains("p.note"); i++) {
            applet.setHTMLData(page);
            Thread.sleep(100);
        }
        SwingUtilities.invokeAndWait(() -> bean.select(4, 4, false));
        JComboBox<?> combo = (JComboBox<?>) item("STYLESHEET");
        List<Object> offered = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < combo.getItemCount(); i++) {
                offered.add(combo.getItemAt(i));
            }
        });
        assertTrue(offered.contains("p.note"), offered.toString());
    }

    /** C21: the grid picker below its toggle button inserts a table of the rows and columns picked. */
    @Test
    void tableGridPickerInsertsTheTablePicked() throws Exception {
        load(4, 4);
        pickGridCell(2, 3);
        String html = waitFor("<table");
        // One row of three empty cells. Picking row 2, column 3 gives two such rows, and with the
        // caret at 4 the paragraph splits into "one " and "two three" around the table.
        String row = "<tr> <td>&nbsp;</td> <td>&nbsp;</td> <td>&nbsp;</td> </tr>";
        assertTrue(html.contains("<p>one </p> <table border=\"1\" cellspacing=\"2\" cellpadding=\"1\" width=\"100%\"> "
                + row + " " + row + " </table> <p>two three</p>"), html);
    }

    /** The table background colour setting colours the picked table when its width is an attribute. */
    @Test
    void tableGridPickerColorsTheTableWithTheBackgroundSetting() throws Exception {
        load(4, 4);
        ((EditorBean2) bean).getHashtable().put("table_bgcolor", "#FF0000");
        try {
            pickGridCell(1, 1);
        } finally {
            ((EditorBean2) bean).getHashtable().remove("table_bgcolor");
        }
        String html = waitFor("<table");
        // The background style is expected right after the width attribute.
        assertTrue(html.contains("width=\"100%\" style=\"background-color:#FF0000;\">"), html);
    }

    /** Opens the grid picker below its toggle button and picks the cell at the given row and column. */
    private static void pickGridCell(int row, int column) throws Exception {
        AbstractButton button = (AbstractButton) item("INSERTTABLEWIZARD");
        SwingUtilities.invokeAndWait(button::doClick);
        List<TablePicker.GridLabel> cells = new ArrayList<>();
        for (Window w : Window.getWindows()) {
            // Cells are gathered from every window, because the picker opens in its own popup.
            cells.addAll(all(w, TablePicker.GridLabel.class));
        }
        // Only showing cells count, in case labels from an earlier popup are still around; get()
        // throws if no showing cell has that row and column.
        TablePicker.GridLabel cell = cells.stream().filter(c -> c.isShowing() && c.row == row && c.column == column).findFirst().get();
        SwingUtilities.invokeAndWait(() -> {
            // Entering the cell comes before the release, as when the pointer moves onto it, and
            // the release then makes the pick.
            cell.dispatchEvent(new MouseEvent(cell, MouseEvent.MOUSE_ENTERED, 0, 0, 1, 1, 0, false));
            cell.dispatchEvent(new MouseEvent(cell, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false));
        });
    }

    /** C41: a right click on the selection opens the uiconfig's context menu; its Cut cuts. */
    @Test
    void contextMenuOpensOnRightClickAndRunsThePick() throws Exception {
        load(0, 13);
        Component canvas = all(applet.getContentPane(), EditorView2.class).get(0).getComponent(0);
        SwingUtilities.invokeAndWait(() -> {
            // A right-button press and release at (20,10), both flagged as popup triggers, inside
            // the selected text.
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, 20, 10, 1, true, MouseEvent.BUTTON3));
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, 0, 0, 20, 10, 1, true, MouseEvent.BUTTON3));
        });
        SwingUtilities.invokeAndWait(() -> {
            // Element 0 of the selected path is the popup that just opened; the Cut item is found
            // by its action command.
            for (MenuElement e : MenuSelectionManager.defaultManager().getSelectedPath()[0].getSubElements()) {
                if ("CUT".equals(((AbstractButton) e).getActionCommand())) {
                    ((AbstractButton) e).doClick(0);
                }
            }
        });
        // load(0, 13) selected all of "one two three", so cutting leaves an empty paragraph.
        String html = waitFor("<p></p>");
        assertTrue(html.contains("<body> <p></p> </body>"), html);
    }

    private static Component item(String actionId) {
        // Searches the whole content pane, not only the toolbars, and returns the first component
        // whose display name equals the id.
        for (Component c : all(applet.getContentPane(), Component.class)) {
            if (c instanceof ActionDescriptor && actionId.equals(((ActionDescriptor) c).getDisplayName())) {
                return c;
            }
        }
        throw new AssertionError("no toolbar item " + actionId);
    }

    private static String waitFor(String part) throws InterruptedException {
        String html = "";
        // At most 100 tries of 50 ms. Whitespace runs are collapsed to single spaces so the
        // expected strings ignore line breaks. The last HTML is returned even when the part never
        // appeared, so the caller's assertion message shows it.
        for (int i = 0; i < 100 && !html.contains(part); i++) {
            Thread.sleep(50);
            html = applet.getHTMLData().replaceAll("\\s+", " ");
        }
        return html;
    }

    /**
     * Depth-first in component order, so the get(0) and get(1) calls elsewhere depend on that
     * order.
     */
    private static <T extends Component> List<T> all(Container pane, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component k : pane.getComponents()) {
            if (type.isInstance(k)) {
                found.add(type.cast(k));
            }
            if (k instanceof Container) {
                found.addAll(all((Container) k, type));
            }
        }
        return found;
    }
}
