package com.dallator.eop.bean;

import static com.dallator.eop.bean.CommandDriver.all;
import static com.dallator.eop.bean.CommandDriver.click;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JTextField;
import org.junit.jupiter.api.Test;

/**
 * Commands that insert or edit elements on the paragraph "one two three" ("two" at offsets 4 to
 * 7), run through the bean's dispatcher, their dialogs answered as a user does.
 */
class InsertElementCommandsTest {

    private static final String TEXT = "<p>one two three</p>";

    @Test
    void imageDialogInsertsAnImageAtTheCaret() throws Exception {
        String html = new CommandDriver(TEXT, 4, 4).runWithDialog("IMAGE", pane -> {
            java.util.List<JTextField> fields = all(pane, JTextField.class);
            fields.get(0).setText("pic.gif");
            fields.get(1).setText("a picture");
            fields.get(3).setText("40");
            click(pane, "OK");
        });
        System.out.println("IMG " + html);
        assertTrue(html.contains("<img src=\"pic.gif\""), html);
    }
}
