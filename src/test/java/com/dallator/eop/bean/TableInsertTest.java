package com.dallator.eop.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.eop.editor.DocumentEditor;
import com.dallator.eop.editor.document.TableGrid;
import java.awt.event.ActionEvent;
import java.lang.reflect.Field;
import org.junit.jupiter.api.Test;

/**
 * The table menu's "insert table" (INSERTTABLE) as the bean runs it: the dispatcher takes the
 * rows and columns of the configuration's default table settings and the controller's insertTable
 * puts such a table into the document model at the caret.
 */
class TableInsertTest {

    @Test
    void insertsTheConfiguredRowsAndColumnsAtTheCaret() throws Exception {
        EditorBean bean = new EditorBean();
        bean.setConfigFile("<?xml version=\"1.0\"?><config><defaulttablesettings>"
                + "<table_numrows>3</table_numrows><table_numcols>4</table_numcols>"
                + "</defaulttablesettings></config>");
        bean.setDocumentContent("<html><head><title>t</title></head><body><p>x</p></body></html>");
        DocumentEditor core = bean.settings.getCore();
        core.setCaretPosition(0);

        bean.settings.getFilters().executeCommand("INSERTTABLE",
                new ActionEvent(bean, ActionEvent.ACTION_PERFORMED, "INSERTTABLE"));

        // the controller's table model
        Field model = DocumentEditor.class.getDeclaredField("model");
        model.setAccessible(true);
        com.dallator.eop.editor.document.DocumentEditor document =
                (com.dallator.eop.editor.document.DocumentEditor) model.get(core);
        TableGrid table = null;
        for (int i = 0; i < document.getSize() && null == table; i++) {
            table = document.lookupRange(i);
        }
        assertNotNull(table, document.editText(false, null, 0L, false, null, null, null));
        assertEquals(3, table.getRowCount());
        assertEquals(4, table.getColumnCount());
    }

    /**
     * With the caret at the start of a cell's text, or at the end of the last cell's text, the new
     * table goes into that cell (before or after its text), not between the cells of the row.
     */
    @Test
    void insertsTheTableIntoTheCellAtItsStartOrEnd() throws Exception {
        String inner = "<table[^>]*> <tr> <td></td> <td></td> </tr> <tr> <td></td> <td></td> </tr> </table>";
        String atStart = new CommandDriver("<table border=\"1\"><tr><td>ab</td><td>cd</td></tr></table><p>x</p>", 0, 0)
                .run("INSERTTABLE");
        assertTrue(atStart.matches(".*<tr> <td> " + inner + " ab </td> <td>cd</td> </tr>.*"), atStart);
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
        Field model = DocumentEditor.class.getDeclaredField("model");
        model.setAccessible(true);
        com.dallator.eop.editor.document.DocumentEditor document =
                (com.dallator.eop.editor.document.DocumentEditor) model.get(driver.core);
        TableGrid outer = document.lookupRange(0);
        assertNotNull(outer);
        for (int i = 0; i < outer.getBottomOffset(); i++) {
            assertSame(outer, document.lookupRange(i), "position " + i);
        }
    }
}
