package com.dallator.eop.bean;

import static com.dallator.eop.bean.CommandDriver.all;
import static com.dallator.eop.bean.CommandDriver.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import javax.swing.JList;
import org.junit.jupiter.api.Test;

/**
 * Clipboard commands on the paragraph "one two three" ("two" at offsets 4 to 7), run through the
 * bean's dispatcher with the system clipboard (Xvfb's).
 */
class ClipboardCommandsTest {

    private static final String TEXT = "<p>one two three</p>";

    private final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

    @Test
    void copyPutsTheSelectionOnTheClipboardAndCutTakesItOut() throws Exception {
        new CommandDriver(TEXT, 4, 7).run("COPY");
        assertEquals("two", clipboard.getData(DataFlavor.stringFlavor));
        clipboard.setContents(new StringSelection(""), null);
        String html = new CommandDriver(TEXT, 8, 13).run("CUT");
        assertEquals("three", clipboard.getData(DataFlavor.stringFlavor));
        assertTrue(html.contains("<p>one two </p>"), html);
    }

    @Test
    void pasteInsertsTheCopiedWordWithItsFormattingAndPasteSpecialAsPlainText() throws Exception {
        CommandDriver editor = new CommandDriver("<p>one <strong>two</strong> three</p>", 4, 7);
        editor.run("COPY");
        editor.bean.settings.getDisplay().setOffset(13);
        String html = editor.run("PASTE");
        assertTrue(html.contains("<p>one <strong>two</strong> three<strong>two</strong></p>"), html);

        editor.bean.settings.getDisplay().setOffset(0);
        html = editor.runWithDialog("PASTESPECIAL", pane -> {
            all(pane, JList.class).get(0).setSelectedIndex(0); // plain text
            click(pane, "OK");
        });
        assertTrue(html.contains("<p>twoone <strong>two</strong>"), html);
    }
}
