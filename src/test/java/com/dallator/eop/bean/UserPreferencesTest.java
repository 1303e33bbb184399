package com.dallator.eop.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.nio.file.Files;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

/**
 * RESETUSERPREFS through the bean's dispatcher: a view setting the user changed (show all
 * characters) is kept as a preference; after the warning is confirmed the preferences start over
 * and the view is back to its default.
 */
class UserPreferencesTest {

    @Test
    void confirmedResetPutsTheViewSettingsBack() throws Exception {
        EditorBean bean = new EditorBean();
        bean.setConfigFile("<?xml version=\"1.0\"?><config></config>");
        bean.setDocumentContent("<html><head><title>t</title></head><body><p>one</p></body></html>");
        run(bean, "SHOWNALLCHAR");
        assertEquals("true", bean.settings.getPreferences().getProperty("shownallchar"));
        assertTrue(bean.settings.getCore().isAllCharsShown());

        // The warning is modal: the command runs on its own thread, OK is pressed on the event thread.
        Thread command = new Thread(() -> run(bean, "RESETUSERPREFS"));
        command.start();
        JDialog warning = null;
        for (int i = 0; i < 100 && warning == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    warning = (JDialog) w;
                }
            }
        }
        Container pane = warning.getContentPane();
        SwingUtilities.invokeAndWait(() -> ok(pane).doClick());
        command.join(5000);
        assertFalse(bean.settings.getCore().isAllCharsShown());
        assertEquals("false", bean.settings.getPreferences().getProperty("shownallchar"));
    }

    /**
     * The preferences go to the user's file when a command saves them, and the next editor reads them at its
     * start (initDocument, then initComponents applies the display options, as the applet's start calls them).
     */
    @Test
    void savedPreferencesAreReadAtTheNextStart() throws Exception {
        String home = System.getProperty("user.home");
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        try {
            EditorBean first = new EditorBean();
            first.setConfigFile("<?xml version=\"1.0\"?><config></config>");
            first.setDocumentContent("<html><head><title>t</title></head><body><p>one</p></body></html>");
            run(first, "SHOWNALLCHAR");
            first.settings.applyCurrentPreferences(); // as a command that keeps a preference saves them

            EditorBean next = new EditorBean();
            next.setConfigFile("<?xml version=\"1.0\"?><config></config>");
            next.initDocument();
            next.initComponents();
            assertEquals("true", next.settings.getPreferences().getProperty("shownallchar"));
            assertTrue(next.settings.getCore().isAllCharsShown());
        } finally {
            System.setProperty("user.home", home);
        }
    }

    private static void run(EditorBean bean, String command) {
        try {
            bean.settings.getFilters().executeCommand(command,
                    new ActionEvent(bean, ActionEvent.ACTION_PERFORMED, command));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static JButton ok(Container c) {
        for (Component k : c.getComponents()) {
            if (k instanceof JButton && "OK".equals(((JButton) k).getText())) {
                return (JButton) k;
            }
            if (k instanceof Container && ok((Container) k) != null) {
                return ok((Container) k);
            }
        }
        return null;
    }
}
