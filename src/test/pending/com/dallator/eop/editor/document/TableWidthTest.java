package com.dallator.eop.editor.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dallator.eop.editor.EditorSettings;
import org.junit.jupiter.api.Test;

/**
 * The "convert table width to relative" command (controller convertTableWidthToRelative): a
 * parsed table's pixel width becomes its share of the width the table was laid out in.
 */
class TableWidthTest {

    private static final String PAGE = "<html><head><title>t</title></head><body>"
            + "<table width=\"300\"><tr><td>x</td></tr></table></body></html>";

    @Test
    void pixelWidthBecomesShareOfTheLaidOutWidth() throws Exception {
        DocumentEditor model = new DocumentEditor(new EditorSettings());
        model.loadSource(PAGE);
        int cell = -1;
        for (int i = model.getFirstIndex(); i < model.getSize() && cell < 0; i++) {
            if (model.charAt(i) == 'x') {
                cell = i;
            }
        }
        TableGrid table = model.lookupRange(cell);
        assertNotNull(table);
        assertEquals("300", table.getWidth());
        // what TableRenderer records when it places the table in 600 pixels
        table.setLaidOutWidths(600, 300);
        table.formatColumnWidths(true);
        assertEquals("50%", table.getWidth());
    }
}
