/*
 * Shows the bean in a real frame, reaches the private renderer of its first EditorView2 by
 * reflection, and compares the caret bounds it gives for the last model position with those for
 * the position one past it, the document end.
 */
package com.dallator.eop.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dallator.eop.editor.EditorView2;
import com.dallator.eop.editor.view.DocumentRenderer;
import java.awt.Rectangle;
import java.lang.reflect.Field;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

/**
 * The caret bounds the shown view's renderer gives for a document position. Runs under Xvfb.
 */
class CaretBoundsTest {

    /** At the document end, which no line holds, the bounds are those of the last item's box. */
    @Test
    void theDocumentEndTakesTheLastItemsBox() throws Exception {
        CommandDriver driver = new CommandDriver("<p>aa bb</p><p>cc</p>", 0, 0);
        JFrame frame = new JFrame();
        // The frame is built and shown on the event thread, so the editor lays itself out as it
        // would on screen.
        SwingUtilities.invokeAndWait(() -> {
            frame.getContentPane().add(driver.bean);
            frame.setSize(600, 300);
            frame.setVisible(true);
        });
        try {
            EditorView2 view = CommandDriver.all(driver.bean, EditorView2.class).get(0);
            // The renderer is a private field of the view, read by reflection. Renaming that field
            // makes this test fail with NoSuchFieldException.
            Field field = EditorView2.class.getDeclaredField("renderer");
            field.setAccessible(true);
            DocumentRenderer renderer = (DocumentRenderer) field.get(view);
            // The model size is taken once, before the polling, so both bounds below refer to the
            // same document.
            int size = TableInsertTest.model(driver).getSize();
            Rectangle[] r = new Rectangle[2];
            // Layout follows the frame being shown, so the last position is polled every 100 ms,
            // up to 50 times (about five seconds). Polling stops once its bounds exist with a y
            // above zero.
            for (int i = 0; i < 50 && (null == r[0] || r[0].y <= 0); i++) {
                Thread.sleep(100);
                SwingUtilities.invokeAndWait(() -> r[0] = renderer.getCellBounds(size - 1));
            }
            // The end position is asked for only after the polling, so both rectangles come from
            // the same finished layout.
            SwingUtilities.invokeAndWait(() -> r[1] = renderer.getCellBounds(size));
            assertEquals(r[0], r[1]);
        } finally {
            // Disposing the frame in the finally block removes it even when the assertion fails.
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        }
    }
}
