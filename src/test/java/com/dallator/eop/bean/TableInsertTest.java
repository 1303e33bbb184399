package com.dallator.eop.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.eop.bean.attribute.AttributeEditor;
import com.dallator.eop.bean.attribute.ColorButton;
import com.dallator.eop.bean.dialog.TableDialog;
import com.dallator.eop.editor.DocumentEditor;
import com.dallator.eop.editor.EditorView2;
import com.dallator.eop.editor.document.TableGrid;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.List;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;
import org.junit.jupiter.api.Test;

/**
 * The table menu's "insert table" (INSERTTABLE) as the bean runs it: the dispatcher takes the
 * rows and columns of the configuration's default table settings and the controller's insertTable
 * puts such a table into the document model at the caret.
 */
class TableInsertTest {

    @Test
    void insertsTheConfiguredRowsAndColumnsAtTheCaret() throws Exception {
        CommandDriver driver = new CommandDriver("<config><defaulttablesettings><table_numrows>3</table_numrows>"
                + "<table_numcols>4</table_numcols></defaulttablesettings></config>", "<p>x</p>", 0, 0);
        driver.run("INSERTTABLE");
        com.dallator.eop.editor.document.DocumentEditor document = model(driver);
        TableGrid table = null;
        for (int i = 0; i < document.getSize() && null == table; i++) {
            table = document.lookupRange(i);
        }
        assertNotNull(table, document.editText(false, null, 0L, false, null, null, null));
        assertEquals(3, table.getRowCount());
        assertEquals(4, table.getColumnCount());
    }

    /** The configuration's text is read whole, though the parser hands it on in pieces around an entity. */
    @Test
    void theConfiguredCaptionKeepsTheTextAroundAnEntity() throws Exception {
        CommandDriver driver = new CommandDriver("<config><defaulttablesettings><table_caption>Fish &amp; Chips"
                + "</table_caption></defaulttablesettings></config>", "<p>x</p>", 0, 0);
        assertEquals("Fish & Chips", driver.bean.settings.getTableCaption());
    }

    /**
     * With the caret at the start of a cell's text, or at the end of the last cell's text, the new
     * table goes into that cell (before or after its text), not between the cells of the row.
     */
    @Test
    void insertsTheTableIntoTheCellAtItsStartOrEnd() throws Exception {
        String inner = "<table[^>]*> <tr> <td></td> <td></td> </tr> <tr> <td></td> <td></td> </tr> </table>";
        CommandDriver start = new CommandDriver("<table border=\"1\"><tr><td>ab</td><td>cd</td></tr></table><p>x</p>", 0, 0);
        String atStart = start.run("INSERTTABLE");
        assertTrue(atStart.matches(".*<tr> <td> " + inner + " ab </td> <td>cd</td> </tr>.*"), atStart);
        // the outer table still starts with its first cell, which now begins with the new table
        assertEquals(0, model(start).getRangeAt(0).getTopOffset());
        String atEnd = new CommandDriver("<table border=\"1\"><tr><td>ab</td><td>cd</td></tr></table><p>x</p>", 5, 5)
                .run("INSERTTABLE");
        assertTrue(atEnd.matches(".*<td>ab</td> <td> cd " + inner + " </td> </tr>.*"), atEnd);
    }

    /**
     * A loaded table nested in a cell is kept as tags inside the outer cell: every position in it
     * belongs to the outer table, as the view's hit test and layout look it up.
     */
    @Test
    void positionsInALoadedNestedTableBelongToTheOuterTable() throws Exception {
        CommandDriver driver = new CommandDriver("<table border=\"1\"><tr><td><table border=\"2\"><tr><td>in</td></tr>"
                + "</table></td><td>out</td></tr></table><p>x</p>", 0, 0);
        com.dallator.eop.editor.document.DocumentEditor document = model(driver);
        TableGrid outer = document.lookupRange(0);
        assertNotNull(outer);
        for (int i = 0; i < outer.getBottomOffset(); i++) {
            assertSame(outer, document.lookupRange(i), "position " + i);
        }
    }

    /**
     * In the shown editor a table inserted at a cell's start is laid out inside the outer table:
     * a click on its first cell puts the caret there.
     */
    @Test
    void aTableInsertedInACellIsLaidOutInTheShownView() throws Exception {
        CommandDriver driver = new CommandDriver("<p>top</p><table border=\"1\"><tr><td>ab</td><td>cd</td></tr></table>", 4, 4);
        JFrame frame = show(driver);
        try {
            EditorView2 view = CommandDriver.all(driver.bean, EditorView2.class).get(0);
            laidOut(view, 4);
            driver.run("INSERTTABLE");
            Rectangle r = laidOut(view, 5);
            SwingUtilities.invokeAndWait(() -> {
                Component canvas = view.getComponent(0);
                Point at = SwingUtilities.convertPoint(view, r.x + 1, r.y + r.height / 2, canvas);
                canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0L, InputEvent.BUTTON1_DOWN_MASK,
                        at.x, at.y, 1, false, MouseEvent.BUTTON1));
                canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, 0L, 0, at.x, at.y, 1, false,
                        MouseEvent.BUTTON1));
            });
            assertEquals(5, driver.core.getCaretPosition());
        } finally {
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        }
    }

    /**
     * A table inserted in a cell makes the outer table taller: the table below it moves down, to
     * below the outer table's last line.
     */
    @Test
    void theTableBelowMovesDownWhenATableIsInsertedInACell() throws Exception {
        CommandDriver driver = new CommandDriver("<p>top</p><table border=\"1\"><tr><td>ab</td></tr></table>"
                + "<table border=\"1\"><tr><td>xy</td></tr></table>", 4, 4);
        JFrame frame = show(driver);
        try {
            EditorView2 view = CommandDriver.all(driver.bean, EditorView2.class).get(0);
            laidOut(view, 7);
            driver.run("INSERTTABLE");
            Rectangle xy = laidOut(view, 11);
            Rectangle ab = laidOut(view, 8);
            assertTrue(xy.y >= ab.y + ab.height, "ab " + ab + ", xy " + xy);
        } finally {
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        }
    }

    /** A border colour cleared in the table dialog is not offered again on its next opening. */
    @Test
    void aClearedBorderColourStaysClearedForTheNextTable() throws Exception {
        CommandDriver driver = new CommandDriver("<p>x</p>", 1, 1);
        driver.runWithDialog("INSERTTABLEDIALOG", pane -> {
            CommandDriver.all(pane, ColorButton.class).get(1).setColor(Color.red);
            CommandDriver.click(pane, "OK");
        });
        driver.runWithDialog("INSERTTABLEDIALOG", pane -> {
            CommandDriver.all(pane, ColorButton.class).get(1).setColor(null);
            CommandDriver.click(pane, "OK");
        });
        String html = driver.runWithDialog("INSERTTABLEDIALOG", pane -> CommandDriver.click(pane, "OK"));
        assertEquals(1, html.split("border-color").length - 1, html);
    }

    /** A border cleared in the table dialog is not offered again on its next opening. */
    @Test
    void aClearedBorderStaysClearedForTheNextTable() throws Exception {
        CommandDriver driver = new CommandDriver("<p>x</p>", 1, 1);
        driver.runWithDialog("INSERTTABLEDIALOG", pane -> {
            CommandDriver.all(pane, JSpinner.class).get(2).setValue("");
            CommandDriver.click(pane, "OK");
        });
        String html = driver.runWithDialog("INSERTTABLEDIALOG", pane -> CommandDriver.click(pane, "OK"));
        assertEquals(2, html.split("<table").length - 1, html);
        assertFalse(html.contains("border="), html);
    }

    /** A row count typed into the dialog's rows field and confirmed with Enter gives the table that many rows. */
    @Test
    void theTableDialogTakesTheTypedRowCountOnEnter() throws Exception {
        String html = new CommandDriver("<p>x</p>", 1, 1).runWithDialog("INSERTTABLEDIALOG", pane -> {
            JFormattedTextField rows = ((JSpinner.DefaultEditor) CommandDriver.all(pane, JSpinner.class).get(0).getEditor())
                    .getTextField();
            rows.setText("4");
            KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(rows,
                    new KeyEvent(rows, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
        });
        assertEquals(4, html.split("<tr>").length - 1, html);
    }

    /** The table dialog run a second time edits that run's table attributes on its advanced tab. */
    @Test
    void theTableDialogRunAgainEditsItsOwnAttributesOnTheAdvancedTab() throws Exception {
        CommandDriver editor = new CommandDriver("<p>x</p>", 1, 1);
        TableDialog dialog = new TableDialog();
        dialog.setTable(new Hashtable());
        dialog.setProperty("bean", editor.bean);
        dialog.setProperty("application", editor.bean.settings);
        dialog.setProperty("langbase", editor.bean.settings.getLanguage());
        Hashtable<String, String> first = new Hashtable<>();
        Hashtable<String, String> second = new Hashtable<>();
        for (Hashtable<String, String> attributes : List.of(first, second)) {
            dialog.setProperty("tableattributes", attributes);
            dialog.setProperty("cellattributes", new Hashtable());
            CommandDriver.closeDialogs();
            Thread thread = new Thread(dialog::showDialog);
            thread.start();
            Container pane = CommandDriver.showingDialog().getContentPane();
            SwingUtilities.invokeAndWait(() -> {
                if (attributes == second) {
                    CommandDriver.all(pane, JTabbedPane.class).get(0).setSelectedIndex(2);
                    AttributeEditor advanced = CommandDriver.all(pane, AttributeEditor.class).get(0);
                    TableModel table = CommandDriver.all(advanced, JTable.class).get(0).getModel();
                    for (int row = 0; row < table.getRowCount(); row++) {
                        if ("title".equals(table.getValueAt(row, 0))) {
                            table.setValueAt("note", row, 1);
                        }
                    }
                }
                CommandDriver.click(pane, "OK");
            });
            thread.join(5000);
        }
        assertNull(first.get("title"));
        assertEquals("note", second.get("title"));
    }

    /** A header cell's text is laid out bold: its W is wider than a paragraph's W in the same font. */
    @Test
    void aHeaderCellIsLaidOutBold() throws Exception {
        CommandDriver driver = new CommandDriver("<p>W</p><table border=\"1\"><tr><th>W</th></tr></table>", 0, 0);
        JFrame frame = show(driver);
        try {
            EditorView2 view = CommandDriver.all(driver.bean, EditorView2.class).get(0);
            assertTrue(laidOut(view, 2).width > laidOut(view, 0).width);
        } finally {
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        }
    }

    private static JFrame show(CommandDriver driver) throws Exception {
        JFrame frame = new JFrame();
        SwingUtilities.invokeAndWait(() -> {
            frame.getContentPane().add(driver.bean);
            frame.setSize(600, 300);
            frame.setVisible(true);
        });
        return frame;
    }

    /** The bounds of the position once the shown view has laid it out below the first line. */
    private static Rectangle laidOut(EditorView2 view, int pos) throws Exception {
        Rectangle[] r = new Rectangle[1];
        for (int i = 0; i < 50 && (null == r[0] || r[0].y <= 0); i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> {
                try {
                    r[0] = view.getLineBounds(pos);
                } catch (RuntimeException notYet) {
                    r[0] = null;
                }
            });
        }
        return r[0];
    }

    static com.dallator.eop.editor.document.DocumentEditor model(CommandDriver driver) throws Exception {
        Field model = DocumentEditor.class.getDeclaredField("model");
        model.setAccessible(true);
        return (com.dallator.eop.editor.document.DocumentEditor) model.get(driver.core);
    }
}
