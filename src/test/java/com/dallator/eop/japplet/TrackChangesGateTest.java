package com.dallator.eop.japplet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;

import browser.AppletHost;

import com.dallator.eop.japplet.actions.ActionDescriptor;

/**
 * Compare and track changes without a licence: the licence's version tracking is off, so the
 * editor reports compare as unavailable the way its code does (the page's isVersioTrackEnabled,
 * DIFF and TRACKCHANGES greyed out in the menus and toolbars), and a compare asked for all the
 * same, by the toolbar command or by the page, leaves the document as it was, out of diff mode
 * and without a message. Runs under Xvfb.
 */
class TrackChangesGateTest {

    @Test
    void withoutALicenceCompareIsUnavailableAndLeavesTheDocument() throws Exception {
        SwingEditorApplet applet = (SwingEditorApplet) new AppletHost(new File("example/editor.html")).start();
        String html = "";
        for (int i = 0; i < 600 && !html.contains("Example document"); i++) {
            Thread.sleep(100);
            html = String.valueOf(applet.getHTMLData());
        }
        assertFalse(applet.isVersioTrackEnabled());
        JMenuItem trackChanges = null;
        for (int m = 0; m < applet.getJMenuBar().getMenuCount(); m++) {
            for (Component item : applet.getJMenuBar().getMenu(m).getMenuComponents()) {
                if (item instanceof ActionDescriptor && "TRACKCHANGES".equals(((ActionDescriptor) item).getDisplayName())) {
                    trackChanges = (JMenuItem) item;
                }
            }
        }
        // The menus take the actions' states once the loaded document has been laid out.
        for (int i = 0; i < 100 && trackChanges.isEnabled(); i++) {
            Thread.sleep(100);
        }
        assertFalse(trackChanges.isEnabled(), "Tools / Track Changes is greyed out");

        // The page calls the applet from its own thread; a comparison that got past the licence
        // would end in the bean's modal message, so the calls run apart and the test looks for a
        // dialog beside the start's licence notice.
        List<Window> before = Arrays.asList(Window.getWindows());
        Thread page = new Thread(() -> {
            applet.invokeAction("DIFF");
            applet.compareDocumentContents("<html><body><p>one</p></body></html>",
                    "<html><body><p>two</p></body></html>");
        });
        page.start();
        page.join(10000);
        boolean dialog = false;
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing() && !before.contains(w)) {
                dialog = true;
                w.dispose();
            }
        }
        assertFalse(dialog, "no comparison ran");
        assertFalse(page.isAlive());
        assertFalse(applet.isDiffMode());
        assertEquals(html, String.valueOf(applet.getHTMLData()));
    }
}
