package com.dallator.eop.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.eop.editor.DocumentEditor;
import com.dallator.eop.editor.document.TableGrid;
import org.junit.jupiter.api.Test;

/**
 * The table menu's "convert table width to relative" (CONVERTTABLEWIDTHTORELATIVE) as the bean
 * runs it: the dispatcher's command, the controller's convertTableWidthToRelative and the table
 * model. A parsed table's pixel width becomes its share of the width the table was laid out in.
 */
class TableWidthTest {

    @Test
    void pixelWidthBecomesShareOfTheLaidOutWidth() throws Exception {
        CommandDriver driver = new CommandDriver("<table width=\"300\"><tr><td>x</td></tr></table>", 0, 0);
        DocumentEditor core = driver.core;
        int cell = -1;
        for (int i = 0; i < core.getCharCount() && cell < 0; i++) {
            if (core.getCharAt(i) == 'x') {
                cell = i;
            }
        }
        core.setCaretPosition(cell);
        // the controller's table model, which the view reads when it lays the table out
        com.dallator.eop.editor.document.DocumentEditor document = TableInsertTest.model(driver);
        TableGrid table = document.lookupRange(cell);
        assertEquals("300", table.getWidth());
        // what TableRenderer records when it places the table in 600 pixels
        table.setLaidOutWidths(600, 300);

        driver.run("CONVERTTABLEWIDTHTORELATIVE");

        assertEquals("50%", table.getWidth());
        String html = document.editText(false, null, 0L, false, null, null, null);
        assertTrue(html.contains("<table width=\"50%\">"), html);
    }
}
