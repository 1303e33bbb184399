package com.dallator.eop.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Spell check as the editor runs it: the configuration's default spelling checker names its
 * properties, whose word list the checker reads.
 */
class SpellCheckCommandTest {

    @TempDir
    Path dir;

    private CommandDriver driver(String body) throws Exception {
        Files.writeString(dir.resolve("words.tlx"), "#LID 30840\nthe\nquick\nbrown\nfox\n");
        Files.writeString(dir.resolve("spell.properties"), "MainLexicon1=" + dir.resolve("words.tlx") + "\n");
        return new CommandDriver("<config><spellingcheckers><spellingchecker name=\"wintertree\" properties=\""
                + dir.resolve("spell.properties").toUri() + "\" default=\"true\"/></spellingcheckers></config>",
                "<p>" + body + "</p>", 0, 0);
    }

    private static void run(CommandDriver driver, String command) {
        try {
            driver.run(command);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static JDialog showing(String type) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && w.getClass().getSimpleName().equals(type)) {
                    return (JDialog) w;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * SPELLCHECK offers the misspelt word with the dictionary's near word; "Change" puts it in. Run
     * again on new text, it checks that text.
     */
    @Test
    void theSpellCheckDialogChangesAMisspeltWord() throws Exception {
        CommandDriver driver = driver("the qiuck fox");
        Thread command = new Thread(() -> run(driver, "SPELLCHECK"));
        command.start();
        JDialog dialog = showing("SpellCheckDialog");
        assertNotNull(dialog, "spell check dialog");
        String[] offered = new String[2];
        SwingUtilities.invokeAndWait(() -> {
            offered[0] = CommandDriver.all(dialog.getContentPane(), JTextField.class).get(0).getText();
            offered[1] = CommandDriver.all(dialog.getContentPane(), JTextField.class).get(1).getText();
            CommandDriver.click(dialog.getContentPane(), "Change");
        });
        assertEquals("qiuck", offered[0]);
        assertEquals("quick", offered[1]);
        JDialog complete = showing("MessageDialog");
        SwingUtilities.invokeAndWait(() -> complete.dispose());
        command.join(5000);
        assertTrue(driver.html().contains("<p>the quick fox</p>"), driver.html());
        // a second check, on new text, offers its misspelt word again
        driver.bean.setDocumentContent("<html><head><title>t</title></head><body><p>the brwn fox</p></body></html>");
        Thread again = new Thread(() -> run(driver, "SPELLCHECK"));
        again.start();
        JDialog second = showing("SpellCheckDialog");
        assertNotNull(second, "spell check dialog on new text");
        SwingUtilities.invokeAndWait(() -> CommandDriver.click(second.getContentPane(), "Cancel"));
        again.join(5000);
    }

    /** A bookmark standing before a space does not end the check: the misspelt word after it is offered. */
    @Test
    void theCheckGoesOnPastABookmark() throws Exception {
        CommandDriver driver = driver("the <a name=\"mark\"></a> qiuck fox");
        Thread command = new Thread(() -> run(driver, "SPELLCHECK"));
        command.start();
        JDialog dialog = showing("SpellCheckDialog");
        assertNotNull(dialog, "spell check dialog");
        String[] offered = new String[1];
        SwingUtilities.invokeAndWait(() -> {
            offered[0] = CommandDriver.all(dialog.getContentPane(), JTextField.class).get(0).getText();
            CommandDriver.click(dialog.getContentPane(), "Cancel");
        });
        command.join(5000);
        assertEquals("qiuck", offered[0]);
    }

    /**
     * AUTOSPELLCHECK marks the misspelt words of the shown document; the context menu's
     * suggestion replaces one, ADDWORD and IGNOREALL make the checker accept the word at the caret.
     */
    @Test
    void autoSpellCheckMarksWordsForTheContextMenuCommands() throws Exception {
        CommandDriver driver = driver("the qiuck brwn foxx");
        JFrame frame = new JFrame();
        SwingUtilities.invokeAndWait(() -> {
            frame.getContentPane().add(driver.bean);
            frame.setSize(600, 300);
            frame.setVisible(true);
        });
        try {
            run(driver, "AUTOSPELLCHECK");
            // qiuck 4-8, brwn 10-13, foxx 15-18
            assertTrue(marked(driver.core, 11), "brwn marked");
            assertTrue(null == driver.core.getWordBounds(1), "the not marked");
            for (String[] c : new String[][] {{"ADDWORD", "11", "brwn"}, {"IGNOREALL", "16", "foxx"}}) {
                assertTrue(marked(driver.core, Integer.parseInt(c[1])), c[2] + " marked");
                driver.core.setCaretPosition(Integer.parseInt(c[1]));
                run(driver, c[0]);
                assertEquals(0, driver.core.getSpellChecker(null).findIndex(c[2]), c[0]);
            }
            assertTrue(marked(driver.core, 5), "qiuck marked");
            driver.core.setCaretPosition(5);
            driver.bean.settings.getFilters().runCommand("AUTOSPELLCHECKSUGGESTION", "quick",
                    new ActionEvent(driver.bean, ActionEvent.ACTION_PERFORMED, "AUTOSPELLCHECKSUGGESTION"));
            assertTrue(driver.html().contains("<p>the quick brwn foxx</p>"), driver.html());
        } finally {
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        }
    }

    /** The suggestion for a misspelt word right after a bookmark at the start replaces the word alone. */
    @Test
    void aSuggestionKeepsTheBookmarkBeforeTheWord() throws Exception {
        CommandDriver driver = driver("<a name=\"mark\"></a>qiuck fox");
        JFrame frame = new JFrame();
        SwingUtilities.invokeAndWait(() -> {
            frame.getContentPane().add(driver.bean);
            frame.setSize(600, 300);
            frame.setVisible(true);
        });
        try {
            run(driver, "AUTOSPELLCHECK");
            // the bookmark at 0, qiuck 1-5
            assertTrue(marked(driver.core, 3), "qiuck marked");
            driver.core.setCaretPosition(3);
            driver.bean.settings.getFilters().runCommand("AUTOSPELLCHECKSUGGESTION", "quick",
                    new ActionEvent(driver.bean, ActionEvent.ACTION_PERFORMED, "AUTOSPELLCHECKSUGGESTION"));
            assertTrue(driver.html().contains("<p><a name=\"mark\"></a>quick fox</p>"), driver.html());
        } finally {
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        }
    }

    /** The background check has marked the word at pos as misspelt (the context menu's word). */
    private static boolean marked(com.dallator.eop.editor.DocumentEditor core, int pos) throws InterruptedException {
        for (int i = 0; i < 50 && null == core.getWordBounds(pos); i++) {
            Thread.sleep(100);
        }
        return null != core.getWordBounds(pos);
    }
}
