/*
 * Drives the editor bean's insert and edit commands against a small paragraph and checks the HTML
 * they leave. Most tests build a CommandDriver from an HTML fragment and a caret range, then run a
 * named command through runWithDialog. Its callback answers the dialog by filling fields by their
 * position in the pane and clicking a button by its label. Tests that need layout, such as the
 * image ones, first show the bean in a frame through show, which keeps the chosen caret range. The
 * language and tag dialogs are also driven directly: one dialog instance runs twice on a
 * background thread while the test answers it on the Swing event thread, so the two runs' results
 * can be compared.
 */
package com.dallator.eop.bean;

import static com.dallator.eop.bean.CommandDriver.all;
import static com.dallator.eop.bean.CommandDriver.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.eop.bean.dialog.TagAttributesEditor;
import com.dallator.eop.bean.dialogs.LangAttributeDialog;
import com.dallator.eop.editor.CaretState;
import com.dallator.eop.editor.EditorView2;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Commands that insert or edit elements on the paragraph "one two three" ("two" at offsets 4 to
 * 7), run through the bean's dispatcher, their dialogs answered as a user does.
 */
class InsertElementCommandsTest {

    /**
     * Its text is "one two three": "one" at 0 to 3, "two" at 4 to 7 and "three" from 8, the
     * offsets the caret ranges below use.
     */
    private static final String TEXT = "<p>one two three</p>";

    @TempDir
    File folder;

    @Test
    void imageDialogInsertsAnImageAndItsPropertiesDialogEditsIt() throws Exception {
        // The GIF is 300 pixels tall, so a view that has laid out the loaded image must report
        // more than 300 in the height check below.
        File gif = new File(folder, "pic.gif");
        ImageIO.write(new BufferedImage(20, 300, BufferedImage.TYPE_INT_RGB), "gif", gif);
        // The file URI is both what the dialog is given and what the expected src attribute must
        // hold verbatim.
        String src = gif.toURI().toString();
        // late in the document: "one two |three" in the second paragraph
        CommandDriver editor = new CommandDriver("<p>zero</p>" + TEXT, 13, 13);
        JFrame frame = show(editor);
        String html = editor.runWithDialog("IMAGE", pane -> {
            List<JTextField> fields = all(pane, JTextField.class);
            fields.get(0).setText(src);
            fields.get(1).setText("a picture");
            // Field indexes follow the dialog's layout: the assertion below shows index 1 becomes
            // alt and index 3 becomes width.
            fields.get(3).setText("40");
            click(pane, "OK");
        });
        // The second paragraph's text starts at 5 ("zero" is 0 to 3, then a break at 4), so "one "
        // is 5 to 8, "two " is 9 to 12 and offset 13 falls before "three", where the img lands.
        assertTrue(html.contains("<p>one two <img src=\"" + src + "\" alt=\"a picture\" width=\"40\" />three</p>"), html);
        // the caret stands after the image
        assertEquals(14, editor.bean.settings.getDisplay().getOffset());
        Thread.sleep(1000); // the image loads, and its line grows to its height
        // getZoomLevel of the first EditorView2 found in the frame is the value the assertion
        // calls the document height.
        int height = all(frame.getContentPane(), EditorView2.class).get(0).getZoomLevel();
        assertTrue(height > 300, "document height " + height);

        // Offset 13 now holds the image's single character, so the properties command finds the
        // image inserted above.
        editor.bean.settings.getDisplay().setOffset(13);
        html = editor.runWithDialog("IMAGEPROPERTIES", pane -> {
            all(pane, JTextField.class).get(1).setText("the picture");
            click(pane, "OK");
        });
        assertTrue(html.contains("<img src=\"" + src + "\" alt=\"the picture\" width=\"40\""), html);
        // the bean's own insert (the page's insertImage) at the end of the document
        editor.bean.settings.getDisplay().setOffset(19);
        editor.bean.settings.getDisplay().setAnchor(19);
        editor.bean.insertImage(src, "end", "10", "10", "0");
        // The frame is disposed before the check; editor.html() serialises the bean's document,
        // not the window.
        frame.dispose();
        assertTrue(editor.html().contains("three<img src=\"" + src + "\" alt=\"end\""), editor.html());
    }

    @Test
    void imageDialogWithAnAlignmentFloatsTheImageBesideTheText() throws Exception {
        File gif = new File(folder, "pic.gif");
        ImageIO.write(new BufferedImage(20, 300, BufferedImage.TYPE_INT_RGB), "gif", gif);
        CommandDriver editor = new CommandDriver(TEXT, 4, 4);
        JFrame frame = show(editor);
        String html = editor.runWithDialog("IMAGE", pane -> {
            all(pane, JTextField.class).get(0).setText(gif.toURI().toString());
            // Every combo box gets "right" offered; the regex below only requires align="right"
            // somewhere inside the img tag placed at offset 4.
            all(pane, JComboBox.class).forEach(box -> box.setSelectedItem("right"));
            click(pane, "OK");
        });
        assertTrue(html.matches(".*<p>one <img [^>]*align=\"right\"[^>]*>two three</p>.*"), html);
        Thread.sleep(1000); // the image loads, and the float beside the text takes its height
        int height = all(frame.getContentPane(), EditorView2.class).get(0).getZoomLevel();
        frame.dispose();
        assertTrue(height > 300, "document height " + height);
    }

    @Test
    void languageDialogMarksTheSelectionWithALang() throws Exception {
        String html = new CommandDriver(TEXT, 4, 7).runWithDialog("INSERTLANG", pane -> {
            all(pane, JTextField.class).get(0).setText("de");
            click(pane, "OK");
        });
        assertTrue(html.contains("<p>one <span lang=\"de\">two</span> three</p>"), html);
        // across two paragraphs each one is marked, also one that starts nine before the end
        html = new CommandDriver("<p>one</p><p>abc defg</p>", 0, 12).runWithDialog("INSERTLANG", pane -> {
            all(pane, JTextField.class).get(0).setText("de");
            click(pane, "OK");
        });
        assertTrue(html.contains("<p><span lang=\"de\">one</span></p> <p><span lang=\"de\">abc defg</span></p>"), html);
    }

    /** The language dialog run a second time stores the confirmed lang in that run's attributes. */
    @Test
    void languageDialogRunAgainStoresTheLangInItsOwnAttributes() throws Exception {
        CommandDriver editor = new CommandDriver(TEXT, 4, 7);
        // One dialog object is reused for both runs; only its "attributes" property changes
        // between them.
        LangAttributeDialog dialog = new LangAttributeDialog();
        dialog.setTable(new Hashtable());
        dialog.setProperty("bean", editor.bean);
        dialog.setProperty("application", editor.bean.settings);
        dialog.setProperty("langbase", editor.bean.settings.getLanguage());
        Hashtable<String, String> first = new Hashtable<>();
        Hashtable<String, String> second = new Hashtable<>();
        for (Hashtable<String, String> attributes : List.of(first, second)) {
            dialog.setProperty("attributes", attributes);
            // Earlier dialogs are closed first so that showingDialog returns the one this run
            // opens.
            CommandDriver.closeDialogs();
            // doDialog runs on its own thread, so the test thread stays free to find the dialog
            // and answer it.
            Thread thread = new Thread(dialog::doDialog);
            thread.start();
            Container pane = CommandDriver.showingDialog().getContentPane();
            // The answer runs on the event thread because it reads and changes Swing components.
            SwingUtilities.invokeAndWait(() -> {
                all(pane, JTextField.class).get(0).setText(attributes == first ? "de" : "fr");
                click(pane, "OK");
            });
            // The join is bounded at five seconds, so a dialog that never closes lets the test
            // reach its assertions instead of hanging.
            thread.join(5000);
        }
        assertEquals("de", first.get("lang"));
        assertEquals("fr", second.get("lang"));
    }

    /** The language dialog run a second time edits that run's attributes on its advanced tab. */
    @Test
    void languageDialogRunAgainEditsItsOwnAttributesOnTheAdvancedTab() throws Exception {
        CommandDriver editor = new CommandDriver(TEXT, 4, 7);
        LangAttributeDialog dialog = new LangAttributeDialog();
        dialog.setTable(new Hashtable());
        dialog.setProperty("bean", editor.bean);
        dialog.setProperty("application", editor.bean.settings);
        dialog.setProperty("langbase", editor.bean.settings.getLanguage());
        Hashtable<String, String> first = new Hashtable<>();
        Hashtable<String, String> second = new Hashtable<>();
        for (Hashtable<String, String> attributes : List.of(first, second)) {
            dialog.setProperty("attributes", attributes);
            CommandDriver.closeDialogs();
            Thread thread = new Thread(dialog::doDialog);
            thread.start();
            Container pane = CommandDriver.showingDialog().getContentPane();
            SwingUtilities.invokeAndWait(() -> {
                all(pane, JTextField.class).get(0).setText(attributes == first ? "de" : "fr");
                if (attributes == second) {
                    // Tab index 1 is taken as the advanced tab, whose table lists attribute names
                    // in column 0 and values in column 1.
                    all(pane, JTabbedPane.class).get(0).setSelectedIndex(1);
                    TableModel table = all(pane, JTable.class).get(0).getModel();
                    for (int row = 0; row < table.getRowCount(); row++) {
                        if ("title".equals(table.getValueAt(row, 0))) {
                            table.setValueAt("note", row, 1);
                        }
                    }
                }
                click(pane, "OK");
            });
            thread.join(5000);
        }
        // Exact map equality also proves that the title set in the second run did not leak into
        // the first run's table.
        assertEquals(Map.of("lang", "de"), first);
        assertEquals(Map.of("lang", "fr", "title", "note"), second);
    }

    /** The tag properties dialog closed by its window button after an earlier OK is not taken as accepted. */
    @Test
    void tagPropertiesDialogClosedAfterAnEarlierOkIsNotAccepted() throws Exception {
        CommandDriver editor = new CommandDriver(TEXT, 4, 7);
        TagAttributesEditor dialog = new TagAttributesEditor();
        dialog.setTable(new Hashtable());
        dialog.setProperty("bean", editor.bean);
        dialog.setProperty("application", editor.bean.settings);
        dialog.setProperty("langbase", editor.bean.settings.getLanguage());
        dialog.setProperty("name", "span");
        // A lambda can only capture effectively final locals, so results go into an array slot and
        // the loop index is copied to r.
        boolean[] accepted = new boolean[2];
        for (int run = 0; run < 2; run++) {
            int r = run;
            dialog.setProperty("attributes", new Hashtable<>(Map.of("title", "t" + run)));
            CommandDriver.closeDialogs();
            Thread thread = new Thread(() -> accepted[r] = dialog.execute());
            thread.start();
            JDialog shown = CommandDriver.showingDialog();
            SwingUtilities.invokeAndWait(() -> {
                if (r == 0) {
                    click(shown.getContentPane(), "OK");
                } else {
                    // WINDOW_CLOSING imitates the window's close button rather than any of the
                    // dialog's own buttons.
                    shown.dispatchEvent(new WindowEvent(shown, WindowEvent.WINDOW_CLOSING));
                }
            });
            thread.join(5000);
        }
        assertTrue(accepted[0]);
        // The first run's OK must not carry over: the same dialog instance closed by the window
        // button reports false.
        assertFalse(accepted[1]);
    }

    @Test
    void acronymDialogMarksTheSelection() throws Exception {
        String html = new CommandDriver(TEXT, 4, 7).runWithDialog("ACRONYM", pane -> {
            all(pane, JTextField.class).get(0).setText("twice");
            click(pane, "OK");
        });
        assertTrue(html.contains("<p>one <acronym title=\"twice\">two</acronym> three</p>"), html);
    }

    @Test
    void commentDialogInsertsACommentAtTheCaret() throws Exception {
        String html = new CommandDriver(TEXT, 4, 4).runWithDialog("COMMENT", pane -> {
            all(pane, JTextArea.class).get(0).setText("note");
            click(pane, "OK");
        });
        assertTrue(html.contains("<p>one <!--note-->two three</p>"), html);
    }

    @Test
    void treeViewGoesToTheElementChosenInTheTree() throws Exception {
        CommandDriver editor = new CommandDriver("<p>one two three</p><p>four</p>", 4, 4);
        editor.runWithDialog("TREEVIEW", pane -> {
            JTree tree = all(pane, JTree.class).get(0);
            // The rows run html, head, body, p, p, so the last row is the second paragraph.
            tree.setSelectionRow(tree.getRowCount() - 1); // html, head, body, p, p
            AbstractButton go = all(pane, AbstractButton.class).stream()
                    .filter(b -> "Go To".equals(b.getText())).findFirst().get();
            go.dispatchEvent(new MouseEvent(go, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
        });
        // "one two three" fills 0 to 12 and its break is 13, so the second paragraph, "four",
        // starts at 14.
        assertEquals(14, editor.bean.settings.getDisplay().getOffset());
    }

    @Test
    void listPropertiesDialogSetsTheNumberingOfTheList() throws Exception {
        CommandDriver editor = new CommandDriver("<ol><li>one two three</li><li>four</li></ol>", 4, 4);
        JFrame frame = show(editor);
        try {
            String html = editor.runWithDialog("LISTPROPERTIES", pane -> {
                // Only showing toggle buttons are kept, so hidden ones elsewhere in the dialog do
                // not shift the indexes.
                List<JToggleButton> styles = all(pane, JToggleButton.class).stream().filter(Component::isShowing).collect(java.util.stream.Collectors.toList());
                // Index 3 in that order is "I", which the assertion expects as type="I".
                styles.get(3).doClick(); // "", 1, i, I, a, A
                ((JTextField) all(pane, JTextField.class).stream().filter(Component::isShowing).findFirst().get()).setText("III");
                click(pane, "OK");
            });
            // The start field took the roman numeral "III", which appears in the HTML as
            // start="3".
            assertTrue(html.contains("<ol type=\"I\" start=\"3\">"), html);
        } finally {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    @Test
    void styleSheetDialogAddsAStyleToTheDocument() throws Exception {
        // The class name is typed, "New" adds it, and the first checkbox sets bold; the resulting
        // rule lands in a style element in the head.
        String html = new CommandDriver(TEXT, 4, 4).runWithDialog("STYLESHEETPROPERTIES", pane -> {
            all(pane, JTextField.class).get(0).setText("note");
            click(pane, "New");
            all(pane, JCheckBox.class).get(0).doClick(); // Bold
            click(pane, "OK");
        });
        assertTrue(html.contains("<style type=\"text/css\"> <!-- *.note { font-weight: bold; } --> </style>"), html);
    }

    @Test
    void spanDialogPutsAClassOfTheStyleSheetOnTheSelection() throws Exception {
        CommandDriver editor = new CommandDriver(TEXT, 4, 7);
        // The stylesheet's span.note rule is what makes "note" a choice in the span dialog's class
        // box.
        editor.bean.addStyleSheet("span.note { color: red }");
        String html = editor.runWithDialog("INSERTSPAN", pane -> {
            all(pane, JComboBox.class).get(0).setSelectedItem("note");
            click(pane, "OK");
        });
        assertTrue(html.contains("<p>one <span class=\"note\">two</span> three</p>"), html);
    }

    /** Shows the bean in a window, as the applet does; the caret stays where it was. */
    static JFrame show(CommandDriver editor) throws Exception {
        // Offset and anchor are read before the bean is shown, because showing and laying it out
        // happens between the read and the restore.
        CaretState caret = editor.bean.settings.getDisplay();
        int start = caret.getOffset(), end = caret.getAnchor();
        JFrame frame = new JFrame();
        SwingUtilities.invokeAndWait(() -> {
            frame.getContentPane().add(editor.bean);
            frame.setSize(800, 600);
            frame.setVisible(true);
        });
        // The two-second pause gives the frame time to lay out the bean before the caret is set
        // again.
        Thread.sleep(2000);
        SwingUtilities.invokeAndWait(() -> {
            // Offset and anchor are put back on the event thread, so the range each test passed to
            // its CommandDriver still holds when its command runs.
            caret.setOffset(start);
            caret.setAnchor(end);
        });
        return frame;
    }
}
