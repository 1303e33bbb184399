package com.dallator.eop.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import org.junit.jupiter.api.Test;

/**
 * RESETUSERPREFS through the bean's dispatcher: a view setting the user changed (show all
 * characters) is kept as a preference; after the warning is confirmed the preferences start over
 * and the view is back to its default.
 */
class UserPreferencesTest {

    @Test
    void confirmedResetPutsTheViewSettingsBack() throws Exception {
        CommandDriver driver = new CommandDriver("<p>one</p>", 0, 0);
        driver.run("SHOWNALLCHAR");
        assertEquals("true", driver.bean.settings.getPreferences().getProperty("shownallchar"));
        assertTrue(driver.core.isAllCharsShown());

        driver.runWithDialog("RESETUSERPREFS", pane -> CommandDriver.click(pane, "OK"));
        assertFalse(driver.core.isAllCharsShown());
        assertEquals("false", driver.bean.settings.getPreferences().getProperty("shownallchar"));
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
            CommandDriver first = new CommandDriver("<p>one</p>", 0, 0);
            first.run("SHOWNALLCHAR");
            first.bean.settings.applyCurrentPreferences(); // as a command that keeps a preference saves them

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
}
