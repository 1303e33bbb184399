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

    private EditorBean bean(String body) throws Exception {
        Files.writeString(dir.resolve("words.tlx"), "#LID 30840\nthe\nquick\nbrown\nfox\n");
        Files.writeString(dir.resolve("spell.properties"), "MainLexicon1=" + dir.resolve("words.tlx") + "\n");
        EditorBean bean = new EditorBean();
        bean.setConfigFile("<?xml version=\"1.0\"?><config><spellingcheckers><spellingchecker name=\"wintertree\""
                + " properties=\"" + dir.resolve("spell.properties").toUri() + "\" default=\"true\"/>"
                + "</spellingcheckers></config>");
        bean.setDocumentContent("<html><head><title>t</title></head><body><p>" + body + "</p></body></html>");
        return bean;
    }

    private static void run(EditorBean bean, String command) {
        try {
            bean.settings.getFilters().executeCommand(command,
                    new ActionEvent(bean, ActionEvent.ACTION_PERFORMED, command));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String html(EditorBean bean) throws Exception {
        return bean.settings.getCore().getSerializedHtml(false, null, null).replaceAll("\\s+", " ");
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

    /** SPELLCHECK offers the misspelt word with the dictionary's near word; "Change" puts it in. */
    @Test
    void theSpellCheckDialogChangesAMisspeltWord() throws Exception {
        EditorBean bean = bean("the qiuck fox");
        Thread command = new Thread(() -> run(bean, "SPELLCHECK"));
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
        assertTrue(html(bean).contains("<p>the quick fox</p>"), html(bean));
    }

    /**
     * AUTOSPELLCHECK marks the misspelt words of the shown document; the context menu's
     * suggestion replaces one, ADDWORD and IGNOREALL make the checker accept the word at the caret.
     */
    @Test
    void autoSpellCheckMarksWordsForTheContextMenuCommands() throws Exception {
        EditorBean bean = bean("the qiuck brwn foxx");
        JFrame frame = new JFrame();
        SwingUtilities.invokeAndWait(() -> {
            frame.getContentPane().add(bean);
            frame.setSize(600, 300);
            frame.setVisible(true);
        });
        try {
            run(bean, "AUTOSPELLCHECK");
            // qiuck 4-8, brwn 10-13, foxx 15-18
            assertTrue(marked(bean, 11), "brwn marked");
            assertTrue(null == bean.settings.getCore().getWordBounds(1), "the not marked");
            for (String[] c : new String[][] {{"ADDWORD", "11", "brwn"}, {"IGNOREALL", "16", "foxx"}}) {
                assertTrue(marked(bean, Integer.parseInt(c[1])), c[2] + " marked");
                bean.settings.getCore().setCaretPosition(Integer.parseInt(c[1]));
                run(bean, c[0]);
                assertEquals(0, bean.settings.getCore().getSpellChecker(null).findIndex(c[2]), c[0]);
            }
            assertTrue(marked(bean, 5), "qiuck marked");
            bean.settings.getCore().setCaretPosition(5);
            bean.settings.getFilters().runCommand("AUTOSPELLCHECKSUGGESTION", "quick",
                    new ActionEvent(bean, ActionEvent.ACTION_PERFORMED, "AUTOSPELLCHECKSUGGESTION"));
            assertTrue(html(bean).contains("<p>the quick brwn foxx</p>"), html(bean));
        } finally {
            SwingUtilities.invokeAndWait(() -> frame.dispose());
        }
    }

    /** The background check has marked the word at pos as misspelt (the context menu's word). */
    private static boolean marked(EditorBean bean, int pos) throws InterruptedException {
        for (int i = 0; i < 50 && null == bean.settings.getCore().getWordBounds(pos); i++) {
            Thread.sleep(100);
        }
        return null != bean.settings.getCore().getWordBounds(pos);
    }
}
