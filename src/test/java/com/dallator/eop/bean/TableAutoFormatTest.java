package com.dallator.eop.bean;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JList;
import org.junit.jupiter.api.Test;

/**
 * TABLEAUTOFORMAT through the bean's dispatcher: the dialog lists the default table templates, the
 * chosen one restyles the table at the caret, and undo puts the table back.
 */
class TableAutoFormatTest {

    @Test
    void chosenTemplateRestylesTheTableAndUndoTakesItBack() throws Exception {
        CommandDriver d = new CommandDriver(
                "<table border=\"1\"><tr><td>a</td><td>b</td></tr><tr><td>c</td><td>d</td></tr></table>", 1, 1);
        String html = d.runWithDialog("TABLEAUTOFORMAT", pane -> {
            JList templates = CommandDriver.all(pane, JList.class).get(0);
            templates.setSelectedValue(d.core.getStyle("classic1"), true);
            CommandDriver.click(pane, "Apply");
        });
        assertTrue(html.contains("<table border=\"2\" cellpadding=\"4\" class=\"classic1\">"), html);
        html = d.run("UNDO");
        assertTrue(html.contains("<table border=\"1\"> <tr>"), html);
    }
}
