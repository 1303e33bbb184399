/*
 * Drives the example page's applet through its host, waits for the example document to load, makes
 * three insertions at the document start, checks the undo and redo toolbar buttons, then opens the
 * ADVANCEDUNDO history list and presses its second entry. The helpers find and collect walk the
 * applet's window and the windows it owns, depth first, gathering showing components of a type,
 * narrowed to one toolbar action when an action id is given.
 */
package com.dallator.eop.japplet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import browser.AppletHost;

import com.dallator.eop.japplet.actions.ActionDescriptor;
import com.dallator.eop.japplet.webdav.HistoryMenu;

/**
 * Multi-step undo from the example page's toolbar: after three edits the undo buttons are lit and
 * redo is not; ADVANCEDUNDO lists the steps, and picking the second one takes the last two edits
 * back. Runs under Xvfb.
 */
class UndoHistoryTest {

    @Test
    void theHistoryListTakesBackTheStepsUpToThePickedOne() throws Exception {
        SwingEditorApplet applet = (SwingEditorApplet) new AppletHost(new File("example/editor.html")).start();
        String html = "";
        // Polls up to 600 times at 100 ms, about 60 s, until the loaded HTML holds the example
        // text; the loop ends either way, and html keeps the last snapshot.
        for (int i = 0; i < 600 && !html.contains("Example document"); i++) {
            Thread.sleep(100);
            html = String.valueOf(applet.getHTMLData());
        }
        // The caret goes to the start so the three insertions land in a known place, each as its
        // own undo step, which is why three history entries are expected below.
        applet.setCaretAtDocumentStart();
        applet.insertHTMLData("<b>x</b>");
        applet.insertHTMLData("<i>y</i>");
        applet.insertHTMLData("<u>z</u>");
        AbstractButton undo = find(applet, AbstractButton.class, "UNDO").get(0);
        // Toolbar states follow the edits after a delay, so this polls up to 5 s before asserting.
        for (int i = 0; i < 50 && !undo.isEnabled(); i++) {
            Thread.sleep(100);
        }
        assertTrue(undo.isEnabled());
        assertFalse(find(applet, AbstractButton.class, "REDO").get(0).isEnabled());

        AbstractButton history = find(applet, AbstractButton.class, "ADVANCEDUNDO").get(0);
        SwingUtilities.invokeAndWait(history::doClick);
        // The entries are looked up only after the click, because collect keeps showing components
        // only and the list shows once opened.
        List<HistoryMenu.HistoryItem> steps = find(applet, HistoryMenu.HistoryItem.class, null);
        assertEquals(3, steps.size());
        HistoryMenu.HistoryItem second = steps.get(1);
        // The entry is picked by a synthetic mouse press at (1, 1) with a click count of 1,
        // dispatched on the event thread, rather than by doClick.
        SwingUtilities.invokeAndWait(() -> second.dispatchEvent(
                new MouseEvent(second, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false)));

        html = String.valueOf(applet.getHTMLData());
        // Bold is looked for as strong, italic as em and underline inside a span; x must stay
        // while y and z are gone, so steps two and three were taken back.
        assertTrue(html.contains("<strong>x</strong>") && !html.contains("<em>y</em>") && !html.contains("z</span>"), html);
    }

    /** The showing components of a type in the applet's window; with an action id, the toolbar's button for it. */
    private static <T> List<T> find(SwingEditorApplet applet, Class<T> type, String actionId) {
        List<T> found = new ArrayList<>();
        Window window = SwingUtilities.getWindowAncestor(applet);
        collect(window, type, actionId, found);
        // Owned windows are searched too, so components shown in separate windows owned by the
        // frame, such as heavyweight popups, are found.
        for (Window owned : window.getOwnedWindows()) {
            collect(owned, type, actionId, found);
        }
        return found;
    }

    private static <T> void collect(Container c, Class<T> type, String actionId, List<T> found) {
        for (Component k : c.getComponents()) {
            // With a null action id any showing instance of the type matches; otherwise it must
            // also be an ActionDescriptor with that display name, since && binds tighter than ||.
            if (type.isInstance(k) && k.isShowing() && (actionId == null
                    || k instanceof ActionDescriptor && actionId.equals(((ActionDescriptor) k).getDisplayName()))) {
                found.add(type.cast(k));
            }
            // The walk goes on into matched components as well, so get(0) is the first match in
            // depth-first component order.
            if (k instanceof Container) {
                collect((Container) k, type, actionId, found);
            }
        }
    }
}
