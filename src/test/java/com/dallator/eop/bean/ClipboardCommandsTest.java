/*
 * Runs the clipboard commands through CommandDriver against the system clipboard, then checks both
 * what lands on the clipboard and the HTML the editor serializes afterwards. COPY, CUT, PASTE and
 * PASTESPECIAL read from or write to the one clipboard held in a field. Each test therefore puts
 * its own content there, or overwrites it, before it checks a result.
 */
package com.dallator.eop.bean;

import static com.dallator.eop.bean.CommandDriver.all;
import static com.dallator.eop.bean.CommandDriver.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.swing.JList;
import org.junit.jupiter.api.Test;

/**
 * Clipboard commands on the paragraph "one two three" ("two" at offsets 4 to 7), run through the
 * bean's dispatcher with the system clipboard (Xvfb's).
 */
class ClipboardCommandsTest {

    private static final String TEXT = "<p>one two three</p>";

    /**
     * This is the process-wide system clipboard, not a private one, so its contents stay in place
     * from one command to the next and from one test to the next.
     */
    private final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

    @Test
    void copyPutsTheSelectionOnTheClipboardAndCutTakesItOut() throws Exception {
        new CommandDriver(TEXT, 4, 7).run("COPY");
        assertEquals("two", clipboard.getData(DataFlavor.stringFlavor));
        // Clearing the clipboard between the two commands means the value read after CUT can only
        // have come from CUT.
        clipboard.setContents(new StringSelection(""), null);
        // Offsets 8 to 13 cover "three". The space before it stays behind, which is why the
        // paragraph ends in "two ".
        String html = new CommandDriver(TEXT, 8, 13).run("CUT");
        assertEquals("three", clipboard.getData(DataFlavor.stringFlavor));
        assertTrue(html.contains("<p>one two </p>"), html);
    }

    @Test
    void pasteInsertsTheCopiedWordWithItsFormattingAndPasteSpecialAsPlainText() throws Exception {
        CommandDriver editor = new CommandDriver("<p>one <strong>two</strong> three</p>", 4, 7);
        editor.run("COPY");
        // The caret moves to offset 13, right after "three", so the copied word is appended at the
        // end of the paragraph.
        editor.bean.settings.getDisplay().setOffset(13);
        // The paste keeps the strong element that the copied word had in the source, as the
        // expected HTML shows.
        String html = editor.run("PASTE");
        assertTrue(html.contains("<p>one <strong>two</strong> three<strong>two</strong></p>"), html);

        editor.bean.settings.getDisplay().setOffset(0);
        // PASTESPECIAL opens a modal dialog, so runWithDialog runs the command on another thread.
        // The callback then picks the first list entry and presses OK on the event thread.
        html = editor.runWithDialog("PASTESPECIAL", pane -> {
            all(pane, JList.class).get(0).setSelectedIndex(0); // plain text
            click(pane, "OK");
        });
        // Pasted as plain text at offset 0, "two" arrives with no strong element around it, in
        // front of "one".
        assertTrue(html.contains("<p>twoone <strong>two</strong>"), html);
    }

    /** A pasted image with an alpha channel, as screenshots come, is written to the file its img tag names. */
    @Test
    void pasteOfAnImageWithAlphaInsertsAnImgTagWhoseFileHoldsTheImage() throws Exception {
        // An 8 by 6 image with an alpha channel. Its width of 8 is what identifies it when the
        // written file is read back.
        BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_ARGB);
        // The transferable offers only the image flavor, so PASTE has no text form of the content
        // to choose instead.
        clipboard.setContents(new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {DataFlavor.imageFlavor};
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.imageFlavor.equals(flavor);
            }

            public Object getTransferData(DataFlavor flavor) {
                return image;
            }
        }, null);
        // Offsets 3 to 3 give an empty selection right after "one", so nothing is replaced.
        String html = new CommandDriver(TEXT, 3, 3).run("PASTE");
        // Captures the value of the img tag's src attribute, taken up to the next double quote.
        Matcher src = Pattern.compile("<img[^>]* src=\"([^\"]+)\"").matcher(html);
        assertTrue(src.find(), html);
        // The src is turned into a URI and then a File. This works only for a file URI; any other
        // scheme makes the File constructor throw.
        BufferedImage written = ImageIO.read(new File(new URI(src.group(1))));
        assertEquals(8, written.getWidth(), html);
    }
}
