package com.dallator.eop.bean;

import static com.dallator.eop.bean.CommandDriver.all;
import static com.dallator.eop.bean.CommandDriver.click;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import org.junit.jupiter.api.Test;

/**
 * The table menu's commands on a 2x2 table (cells a b / c d, a at offset 2, b at 4, c at 6, d at
 * 8), run through the bean's dispatcher, their dialogs answered as a user does.
 */
class TableEditCommandsTest {

    private static final String TABLE = "<p>x</p><table border=\"1\"><tr><td>a</td><td>b</td></tr>"
            + "<tr><td>c</td><td>d</td></tr></table><p>y</p>";

    @Test
    void insertDialogAddsRowsAboveAndColumnsRightOfTheCaret() throws Exception {
        String html = new CommandDriver(TABLE, 2, 2).runWithDialog("INSERTROW", pane -> {
            all(pane, JSpinner.class).get(0).setValue(2);
            click(pane, "Insert Rows");
        });
        assertTrue(html.contains("<table border=\"1\"> <tr> <td></td> <td></td> </tr> <tr> <td></td> <td></td> </tr>"
                + " <tr> <td>a</td>"), html);
        html = new CommandDriver(TABLE, 4, 4).runWithDialog("INSERTCOLUMN", pane -> {
            all(pane, JRadioButton.class).get(1).doClick();
            click(pane, "Insert Columns");
        });
        assertTrue(html.contains("<tr> <td>a</td> <td>b</td> <td></td> </tr> <tr> <td>c</td> <td>d</td> <td></td> </tr>"), html);
    }

    @Test
    void deleteCommandsTakeOutTheRowTheColumnAndTheTable() throws Exception {
        CommandDriver editor = new CommandDriver(TABLE, 4, 4);
        String html = editor.run("DELETEROW");
        assertTrue(html.contains("<table border=\"1\"> <tr> <td>c</td> <td>d</td> </tr> </table>"), html);
        html = new CommandDriver(TABLE, 4, 4).run("DELETECOLUMN");
        assertTrue(html.contains("<tr> <td>a</td> </tr> <tr> <td>c</td> </tr>"), html);
        html = new CommandDriver(TABLE, 4, 4).run("DELETETABLE");
        assertTrue(html.contains("<body> <p>x</p> <p>y</p> </body>"), html);
    }

    @Test
    void aHeaderCellIsACellOfItsColumn() throws Exception {
        String html = new CommandDriver(TABLE.replace("<td>a</td>", "<th>a</th>"), 2, 2).run("DELETECOLUMN");
        assertTrue(html.contains("<tr> <td>b</td> </tr> <tr> <td>d</td> </tr>"), html);
    }

    @Test
    void mergeJoinsTheNeighbourCellAcrossAndDown() throws Exception {
        String html = new CommandDriver(TABLE, 6, 6).run("MERGECELLRIGHT");
        assertTrue(html.contains("<tr> <td colspan=\"2\"> c <p>d</p> </td> </tr>"), html);
        html = new CommandDriver(TABLE, 2, 2).run("MERGECELLBELOW");
        assertTrue(html.contains("<tr> <td rowspan=\"2\"> a <p>c</p> </td> <td>b</td> </tr> <tr> <td>d</td> </tr>"
                + " </table> <p>y</p>"), html);
    }

    @Test
    void splitDialogSplitsTheCellIntoColumnsOrRows() throws Exception {
        String html = new CommandDriver(TABLE, 2, 2).runWithDialog("SPLITCELL", pane -> click(pane, "OK"));
        assertTrue(html.contains("<tr> <td>a</td> <td></td> <td>b</td> </tr> <tr> <td colspan=\"2\">c</td>"), html);
        html = new CommandDriver(TABLE, 2, 2).runWithDialog("SPLITCELL", pane -> {
            all(pane, JRadioButton.class).get(1).doClick();
            click(pane, "OK");
        });
        assertTrue(html.contains("<tr> <td>a</td> <td rowspan=\"2\">b</td> </tr> <tr> <td></td> </tr>"
                + " <tr> <td>c</td> <td>d</td> </tr>"), html);
    }

    @Test
    void tablePropertiesDialogAlignsTheTableAndKeepsItsBorder() throws Exception {
        String html = new CommandDriver(TABLE, 2, 2).runWithDialog("TABLEPROPERTIES", pane -> {
            all(pane, JComboBox.class).get(1).setSelectedItem("Center");
            click(pane, "OK");
        });
        assertTrue(html.contains("<table border=\"1\" align=\"center\">"), html);
    }

    @Test
    void cellPropertiesDialogMakesTheCellAHeaderCell() throws Exception {
        String html = new CommandDriver(TABLE, 4, 4).runWithDialog("CELLPROPERTIES", pane -> {
            all(pane, JComboBox.class).get(4).setSelectedItem("On");
            click(pane, "OK");
        });
        assertTrue(html.contains("<tr> <td>a</td> <th>b</th> </tr>"), html);
    }
}
