package com.dallator.eop.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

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
}
