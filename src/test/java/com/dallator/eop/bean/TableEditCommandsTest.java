/*
 * Checks each table-menu command by building a CommandDriver on a small document, running the
 * command through the bean's dispatcher and searching the serialized HTML it returns. The driver's
 * two numbers are the selection's ends: equal numbers place a caret, and different numbers select
 * a range. Commands that open a dialog run through runWithDialog, whose callback finds controls by
 * type and position and presses buttons by their label. Two tests build a dialog bean directly and
 * show it twice on a worker thread. dragOverTheCells shows the bean in a frame, selects cells with
 * synthetic mouse events and then runs commands on the event thread.
 */
package com.dallator.eop.bean;

import static com.dallator.eop.bean.CommandDriver.all;
import static com.dallator.eop.bean.CommandDriver.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.eop.bean.attribute.AttributeEditor;
import com.dallator.eop.bean.dialog.TablePropertiesBean;
import com.dallator.eop.editor.EditorView2;
import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;
import org.junit.jupiter.api.Test;

/**
 * The table menu's commands on a 2x2 table (cells a b / c d, a at offset 2, b at 4, c at 6, d at
 * 8), run through the bean's dispatcher, their dialogs answered as a user does.
 */
class TableEditCommandsTest {

    /**
     * The paragraphs before and after the table let the delete-table test check that only the
     * table goes.
     */
    private static final String TABLE = "<p>x</p><table border=\"1\"><tr><td>a</td><td>b</td></tr>"
            + "<tr><td>c</td><td>d</td></tr></table><p>y</p>";

    @Test
    void insertDialogAddsRowsAboveAndColumnsRightOfTheCaret() throws Exception {
        String html = new CommandDriver(TABLE, 2, 2).runWithDialog("INSERTROW", pane -> {
            // The first spinner holds the row count, so two empty rows go in above row a b.
            all(pane, JSpinner.class).get(0).setValue(2);
            click(pane, "Insert Rows");
        });
        assertTrue(html.contains("<table border=\"1\"> <tr> <td></td> <td></td> </tr> <tr> <td></td> <td></td> </tr>"
                + " <tr> <td>a</td>"), html);
        html = new CommandDriver(TABLE, 4, 4).runWithDialog("INSERTCOLUMN", pane -> {
            // The second radio button inserts to the right; with the caret in cell b, the new
            // column lands after b and d.
            all(pane, JRadioButton.class).get(1).doClick();
            click(pane, "Insert Columns");
        });
        assertTrue(html.contains("<tr> <td>a</td> <td>b</td> <td></td> </tr> <tr> <td>c</td> <td>d</td> <td></td> </tr>"), html);
    }

    @Test
    void deleteCommandsTakeOutTheRowTheColumnAndTheTable() throws Exception {
        // Offset 4 is in cell b, so each delete below acts on the first row or the second column.
        CommandDriver editor = new CommandDriver(TABLE, 4, 4);
        String html = editor.run("DELETEROW");
        assertTrue(html.contains("<table border=\"1\"> <tr> <td>c</td> <td>d</td> </tr> </table>"), html);
        // Each command gets a fresh driver, so every result is measured against the unchanged
        // table.
        html = new CommandDriver(TABLE, 4, 4).run("DELETECOLUMN");
        assertTrue(html.contains("<tr> <td>a</td> </tr> <tr> <td>c</td> </tr>"), html);
        html = new CommandDriver(TABLE, 4, 4).run("DELETETABLE");
        assertTrue(html.contains("<body> <p>x</p> <p>y</p> </body>"), html);
    }

    @Test
    void aHeaderCellIsACellOfItsColumn() throws Exception {
        // With a made a header cell and the caret in it, deleting its column must still take a out
        // of the first row.
        String html = new CommandDriver(TABLE.replace("<td>a</td>", "<th>a</th>"), 2, 2).run("DELETECOLUMN");
        assertTrue(html.contains("<tr> <td>b</td> </tr> <tr> <td>d</td> </tr>"), html);
    }

    @Test
    void deleteColumnDropsEachRowItEmpties() throws Exception {
        // Cells a and b are the only cells of their rows, so removing column one empties both rows
        // and the table keeps just the row with d.
        String html = new CommandDriver("<p>x</p><table border=\"1\"><tr><td>a</td></tr><tr><td>b</td></tr>"
                + "<tr><td>c</td><td>d</td></tr></table><p>y</p>", 2, 2).run("DELETECOLUMN");
        assertTrue(html.contains("<table border=\"1\"> <tr> <td>d</td> </tr> </table>"), html);
    }

    @Test
    void mergeJoinsTheNeighbourCellAcrossAndDown() throws Exception {
        // Offset 6 is cell c; d's text joins it as a paragraph and the cell spans both columns.
        String html = new CommandDriver(TABLE, 6, 6).run("MERGECELLRIGHT");
        assertTrue(html.contains("<tr> <td colspan=\"2\"> c <p>d</p> </td> </tr>"), html);
        // From cell a, merging down gives it rowspan 2 and leaves the second row with only d.
        html = new CommandDriver(TABLE, 2, 2).run("MERGECELLBELOW");
        assertTrue(html.contains("<tr> <td rowspan=\"2\"> a <p>c</p> </td> <td>b</td> </tr> <tr> <td>d</td> </tr>"
                + " </table> <p>y</p>"), html);
    }

    @Test
    void splitDialogSplitsTheCellIntoColumnsOrRows() throws Exception {
        // The default choice splits into columns: a gets an empty neighbour, and c gets colspan 2
        // so the second row still covers the same width.
        String html = new CommandDriver(TABLE, 2, 2).runWithDialog("SPLITCELL", pane -> click(pane, "OK"));
        assertTrue(html.contains("<tr> <td>a</td> <td></td> <td>b</td> </tr> <tr> <td colspan=\"2\">c</td>"), html);
        html = new CommandDriver(TABLE, 2, 2).runWithDialog("SPLITCELL", pane -> {
            // The second radio button splits into rows: a new row holds the empty cell, and b
            // spans both rows to fill the gap.
            all(pane, JRadioButton.class).get(1).doClick();
            click(pane, "OK");
        });
        assertTrue(html.contains("<tr> <td>a</td> <td rowspan=\"2\">b</td> </tr> <tr> <td></td> </tr>"
                + " <tr> <td>c</td> <td>d</td> </tr>"), html);
    }

    @Test
    void splitDialogTakesTheTypedCountOnEnter() throws Exception {
        String html = new CommandDriver(TABLE, 2, 2).runWithDialog("SPLITCELL", pane -> {
            // The count is typed into the spinner's text field and confirmed with Enter instead of
            // OK, so a value of 3 must survive the uncommitted edit and produce two new cells.
            JFormattedTextField field = ((JSpinner.DefaultEditor) all(pane, JSpinner.class).get(0).getEditor()).getTextField();
            field.setText("3");
            KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(field,
                    new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
        });
        assertTrue(html.contains("<tr> <td>a</td> <td></td> <td></td> <td>b</td> </tr>"), html);
    }

    @Test
    void tablePropertiesDialogAlignsTheTableAndKeepsItsBorder() throws Exception {
        String html = new CommandDriver(TABLE, 2, 2).runWithDialog("TABLEPROPERTIES", pane -> {
            // The second combo box holds the table alignment; choosing Center must add align while
            // border="1" stays.
            all(pane, JComboBox.class).get(1).setSelectedItem("Center");
            click(pane, "OK");
        });
        assertTrue(html.contains("<table border=\"1\" align=\"center\">"), html);
    }

    /** The table properties dialog run again for another table shows that table's 508 summary and edits its attributes. */
    @Test
    void tablePropertiesDialogRunAgainTakesTheOtherTablesSummaryAndAttributes() throws Exception {
        CommandDriver editor = new CommandDriver(TABLE, 2, 2);
        // Only this document's table carries a summary, so the dialog must read it from the second
        // run's table info.
        CommandDriver other = new CommandDriver(TABLE.replace("<table border=\"1\">", "<table border=\"1\" summary=\"second\">"), 2, 2);
        TablePropertiesBean dialog = new TablePropertiesBean();
        // One dialog bean serves both runs, so per-run properties are set again inside the loop.
        dialog.setTable(new Hashtable());
        dialog.setProperty("bean", editor.bean);
        dialog.setProperty("application", editor.bean.settings);
        dialog.setProperty("langbase", editor.bean.settings.getLanguage());
        Hashtable<String, String> first = new Hashtable<>();
        Hashtable<String, String> second = new Hashtable<>();
        for (Hashtable<String, String> attributes : List.of(first, second)) {
            dialog.setProperty("tableAttributes", attributes);
            dialog.setProperty("cellAttributes", new Hashtable());
            dialog.setProperty("section508info", (attributes == first ? editor : other).core.getTableInfo());
            // Closing earlier dialogs lets showingDialog return the window opened by this run.
            CommandDriver.closeDialogs();
            // showDialog runs on its own thread so this thread can find and answer the dialog, and
            // join then waits up to five seconds for it to return.
            Thread thread = new Thread(dialog::showDialog);
            thread.start();
            Container pane = CommandDriver.showingDialog().getContentPane();
            SwingUtilities.invokeAndWait(() -> {
                if (attributes == second) {
                    // Tab index 2 is the advanced tab; setting title there must write into the
                    // second run's attribute table only.
                    all(pane, JTabbedPane.class).get(0).setSelectedIndex(2);
                    AttributeEditor advanced = all(pane, AttributeEditor.class).get(0);
                    TableModel table = all(advanced, JTable.class).get(0).getModel();
                    for (int row = 0; row < table.getRowCount(); row++) {
                        if ("title".equals(table.getValueAt(row, 0))) {
                            table.setValueAt("note", row, 1);
                        }
                    }
                }
                click(pane, "OK");
            });
            thread.join(5000);
        }
        // The first two checks prove the second run used its own 508 info and attributes, not
        // those kept from the first run.
        assertEquals("second", ((Hashtable) dialog.getProperty("section508table")).get("summary"));
        assertNull(first.get("title"));
        assertEquals("note", second.get("title"));
    }

    @Test
    void cellPropertiesDialogMakesTheCellAHeaderCell() throws Exception {
        String html = new CommandDriver(TABLE, 4, 4).runWithDialog("CELLPROPERTIES", pane -> {
            // The fifth combo box is the header-cell setting; turning it on rewrites cell b as th.
            all(pane, JComboBox.class).get(4).setSelectedItem("On");
            click(pane, "OK");
        });
        assertTrue(html.contains("<tr> <td>a</td> <th>b</th> </tr>"), html);
    }

    @Test
    void boldOnCellsSelectedByADragIsTakenBackByUndo() throws Exception {
        // undo reloads the whole table, breaking the line before the strong paragraph after it
        CommandDriver editor = new CommandDriver(TABLE.replace("<p>y</p>", "<p><strong>y</strong></p>"), 2, 2);
        // Element 0 holds the text before the drag, element 1 the text after BOLD, and element 2
        // the text after UNDO.
        String[] html = dragOverTheCells(editor, "BOLD", "UNDO");
        assertTrue(html[1].contains("<td><strong>c</strong></td> <td><strong>d</strong></td>"), html[1]);
        // Undo must give back exactly the starting text, spacing included.
        assertTrue(html[2].equals(html[0]), html[2]);
    }

    @Test
    void boldFromTheParagraphBeforeATableToTheOneAfterIsTakenBackByUndo() throws Exception {
        // The selection runs from offset 0 in paragraph x across the whole table to offset 11 in
        // paragraph y.
        CommandDriver editor = new CommandDriver(TABLE, 0, 11);
        String before = editor.html();
        editor.run("BOLD");
        String html = editor.run("UNDO");
        assertTrue(html.equals(before), html);
    }

    @Test
    void alignAndCleanWorkOnCellsSelectedFromTheFirstCell() throws Exception {
        // the view leaves the caret before the anchor cell, outside the table for its first cell
        String body = TABLE.replace("<td>a</td>", "<td><em>a</em></td>");
        // Centering wraps the cell's emphasised content in an aligned paragraph rather than
        // dropping it.
        String html = dragOverTheCells(new CommandDriver(body, 2, 2), "ALIGNCENTER")[1];
        assertTrue(html.contains("<td> <p align=\"center\"><em>a</em></p> </td>"), html);
        // Cleaning must strip the em tag from cell a even though the selection starts at the first
        // cell.
        html = dragOverTheCells(new CommandDriver(body, 2, 2), "CLEAN")[1];
        assertTrue(html.contains("<td>a</td>"), html);
    }

    /**
     * Shows the bean, selects the four cells as the mouse does (pressed on cell a, dragged to cell
     * d) and runs the commands: the document before them, then after each.
     */
    private static String[] dragOverTheCells(CommandDriver editor, String... commands) throws Exception {
        // The startup listener releases the latch, so the mouse events wait until the bean has
        // started.
        CountDownLatch started = new CountDownLatch(1);
        editor.bean.addStartupListener(event -> started.countDown());
        JFrame frame = new JFrame();
        SwingUtilities.invokeAndWait(() -> {
            frame.getContentPane().add(editor.bean);
            frame.setSize(800, 600);
            frame.setVisible(true);
        });
        try {
            assertTrue(started.await(30, TimeUnit.SECONDS));
            // The array has one slot for the starting text plus one per command.
            String[] html = new String[commands.length + 1];
            html[0] = editor.html();
            SwingUtilities.invokeAndWait(() -> {
                try {
                    EditorView2 view = all(frame.getContentPane(), EditorView2.class).get(0);
                    // The canvas is found by its simple class name because the mouse events must
                    // reach the component that handles them.
                    Component canvas = all(view, JComponent.class).stream()
                            .filter(c -> c.getClass().getSimpleName().equals("DocumentCanvas")).findFirst().get();
                    // Offsets 2 and 8 are in cells a and d; the mouse goes to the middle of each
                    // line's bounds.
                    Rectangle a = view.getLineBounds(2);
                    Rectangle d = view.getLineBounds(8);
                    int[][] steps = {{MouseEvent.MOUSE_PRESSED, a.x + a.width / 2, a.y + a.height / 2},
                        {MouseEvent.MOUSE_DRAGGED, d.x + d.width / 2, d.y + d.height / 2},
                        {MouseEvent.MOUSE_RELEASED, d.x + d.width / 2, d.y + d.height / 2}};
                    for (int[] s : steps) {
                        // Every event carries the left button down mask, so the drag is seen as a
                        // press-and-drag selection.
                        canvas.dispatchEvent(new MouseEvent(canvas, s[0], System.currentTimeMillis(),
                                InputEvent.BUTTON1_DOWN_MASK, s[1], s[2], 1, false, MouseEvent.BUTTON1));
                    }
                    // The commands run inside the same event-thread task as the drag, so nothing
                    // can move the selection before they start.
                    for (int i = 0; i < commands.length; i++) {
                        html[i + 1] = editor.run(commands[i]);
                    }
                } catch (Exception e) {
                    // Runnable cannot throw checked exceptions, so they are wrapped and rethrown
                    // through invokeAndWait.
                    throw new RuntimeException(e);
                }
            });
            return html;
        } finally {
            // The frame is disposed even when an assertion fails, so no window stays open for
            // later tests.
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }
}
