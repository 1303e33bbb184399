/*
 * Checks edit and insert commands on TEXT: each test seeds a new CommandDriver with a caret or
 * selection, runs one command and matches the resulting HTML, and dialogs are answered through the
 * statically imported all and click, which find components by type and buttons by label. The
 * bookmark test instead chains three commands on one driver, moving the selection through the
 * display between them.
 */
package com.dallator.eop.bean;

import static com.dallator.eop.bean.CommandDriver.all;
import static com.dallator.eop.bean.CommandDriver.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import org.junit.jupiter.api.Test;

/**
 * Edit and insert commands on the paragraph "one two three" ("two" at offsets 4 to 7), run
 * through the bean's dispatcher, their dialogs answered as a user does.
 */
class InsertCommandsTest {

    /**
     * Offsets count characters: "one " is 0 to 4, "two" 4 to 7, "three" 8 to 13.
     */
    private static final String TEXT = "<p>one two three</p>";

    @Test
    void changeCaseRewritesTheSelection() throws Exception {
        // 4 to 7 selects "two" for upper case; 0 to 13 selects the whole text for title case.
        String html = new CommandDriver(TEXT, 4, 7).run("CHANGEUPPERCASE");
        assertTrue(html.contains("<p>one TWO three</p>"), html);
        html = new CommandDriver(TEXT, 0, 13).run("CHANGETITLECASE");
        assertTrue(html.contains("<p>One Two Three</p>"), html);
    }

    @Test
    void lineBreakAndParagraphSplitAtTheCaret() throws Exception {
        // The caret at 4 sits just before "two", so the break and the split both fall between "one
        // " and "two".
        String html = new CommandDriver(TEXT, 4, 4).run("BR");
        assertTrue(html.contains("<p>one <br />two three</p>"), html);
        html = new CommandDriver(TEXT, 4, 4).run("SPLITPARAGRAPH");
        assertTrue(html.contains("<p>one </p> <p>two three</p>"), html);
    }

    @Test
    void bookmarkDialogNamesTheSelectionTheLinkDialogOffersItAndRemoveTakesTheNameOff() throws Exception {
        CommandDriver editor = new CommandDriver(TEXT, 4, 7);
        String html = editor.runWithDialog("BOOKMARK", pane -> {
            all(pane, JTextField.class).get(0).setText("mark");
            click(pane, "OK");
        });
        assertTrue(html.contains("<p>one <a id=\"mark\">two</a> three</p>"), html);
        // the new bookmark is offered by the link dialog, and a link to it is written
        editor.bean.settings.getDisplay().setOffset(8);
        editor.bean.settings.getDisplay().setAnchor(13);
        html = editor.runWithDialog("LINK", pane -> {
            all(pane, JComboBox.class).get(0).setSelectedItem("mark");
            click(pane, "OK");
        });
        assertTrue(html.contains("<p>one <a id=\"mark\">two</a> <a href=\"#mark\">three</a></p>"), html);
        // The caret at 5 is inside "two", within the bookmark; removing it unwraps "two" while the
        // link to "mark" stays.
        editor.bean.settings.getDisplay().setOffset(5);
        editor.bean.settings.getDisplay().setAnchor(5);
        html = editor.run("REMOVEBOOKMARK");
        assertTrue(html.contains("<p>one two <a href=\"#mark\">three</a></p>"), html);
    }

    @Test
    void specialCharacterDialogInsertsThePickedCharacter() throws Exception {
        String html = new CommandDriver(TEXT, 4, 4).runWithDialog("SPECIALCHARACTER", pane -> {
            // A press on the cell showing the section sign selects it; Insert writes it at the
            // caret and Close ends the dialog, serialized as &sect;.
            for (JLabel cell : all(pane, JLabel.class)) {
                if ("\u00a7".equals(cell.getText())) {
                    cell.dispatchEvent(new MouseEvent(cell, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false));
                }
            }
            click(pane, "Insert");
            click(pane, "Close");
        });
        assertTrue(html.contains("<p>one &sect;two three</p>"), html);
    }

    @Test
    void specialCharacterDialogOpensWithTheFavoritesFlagAndNoFavorites() throws Exception {
        CommandDriver editor = new CommandDriver(TEXT, 4, 4);
        // Same steps as the test above with the flag set, checking the dialog still opens and
        // inserts.
        editor.bean.setClipboardFlag(true);
        String html = editor.runWithDialog("SPECIALCHARACTER", pane -> {
            for (JLabel cell : all(pane, JLabel.class)) {
                if ("\u00a7".equals(cell.getText())) {
                    cell.dispatchEvent(new MouseEvent(cell, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false));
                }
            }
            click(pane, "Insert");
            click(pane, "Close");
        });
        assertTrue(html.contains("<p>one &sect;two three</p>"), html);
    }

    @Test
    void dateTimeDialogInsertsTheChosenFormats() throws Exception {
        String html = new CommandDriver(TEXT, 4, 4).runWithDialog("INSERTDATETIME", pane -> {
            all(pane, JList.class).forEach(list -> list.setSelectedIndex(0));
            click(pane, "OK");
        });
        // The first format in every list is chosen; the pattern needs a non-space right after "one
        // " and the current year before "two three".
        assertTrue(html.matches(".*<p>one \\S.*" + Year.now() + ".*two three</p>.*"), html);
    }

    @Test
    void statisticsDialogCountsTheDocument() throws Exception {
        List<String> counts = new ArrayList<>();
        new CommandDriver(TEXT + "<p>four</p>", 4, 4).runWithDialog("DOCSTAT", pane -> {
            // Only labels whose whole text is digits are kept, in the order the dialog holds them.
            for (JLabel label : all(pane, JLabel.class)) {
                if (label.getText().matches("\\d+")) {
                    counts.add(label.getText());
                }
            }
            click(pane, "OK");
        });
        // words, characters without and with spaces, paragraphs, images
        assertEquals(List.of("4", "15", "17", "2", "0"), counts);
    }
}
