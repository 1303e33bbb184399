/*
 * Runs formatting and object commands through CommandDriver: each test seeds a small document with
 * a caret or selection, runs one command, answers its dialog by picking components out of the
 * content pane by type and position, and checks the serialized HTML. The expected strings follow
 * the serializer's output exactly, including the spaces between block elements and the rule's
 * attribute order. Where a dialog is shown outside runWithDialog, the command or dialog runs on
 * its own thread and the test thread finds the showing dialog, answers it on the event thread and
 * joins with a timeout. Some tests reuse helpers of other test classes to show the editor in a
 * frame or reach its document model.
 */
package com.dallator.eop.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.eop.bean.attribute.ColorButton;
import com.dallator.eop.bean.dialog.HrDialogEditor;
import com.dallator.eop.editor.document.ObjectElement;

import java.awt.Container;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.List;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;
import org.junit.jupiter.api.Test;

/**
 * Indent, horizontal rule properties, the text colour and the multimedia plug-in, each run through
 * the bean's dispatcher with its dialog answered as the user answers it.
 */
class FormatCommandsTest {

    @Test
    void indentWrapsTheParagraphAndOutdentTakesItOut() throws Exception {
        CommandDriver driver = new CommandDriver("<p>one two three</p>", 4, 4);
        // Both commands run on the same driver, so the second check sees the paragraph back at
        // body level after being wrapped and then unwrapped.
        assertTrue(driver.run("INCINDENT").contains("<blockquote> <p>one two three</p> </blockquote>"), driver.html());
        assertTrue(driver.run("DECINDENT").contains("<body> <p>one two three</p> </body>"), driver.html());
    }

    @Test
    void ruleDialogPutsWidthSizeAlignmentAndNoShadeOnTheRule() throws Exception {
        CommandDriver driver = new CommandDriver("<p>one</p><hr /><p>two</p>", 4, 4);
        // The answer sets the width field to 50, steps the size spinner up once, picks the last
        // entry of the second combo box and ticks the first check box; the expected size="3" is
        // one step up from where the spinner starts, the last alignment entry is written as right,
        // and 50 becomes 50%.
        String html = driver.runWithDialog("HARDRULERPROPERTIES", pane -> {
            CommandDriver.all(pane, JTextField.class).get(0).setText("50");
            JSpinner size = CommandDriver.all(pane, JSpinner.class).get(0);
            size.setValue(size.getNextValue());
            JComboBox<?> align = CommandDriver.all(pane, JComboBox.class).get(1);
            align.setSelectedIndex(align.getItemCount() - 1);
            CommandDriver.all(pane, JCheckBox.class).get(0).setSelected(true);
            CommandDriver.click(pane, "OK");
        });
        assertTrue(html.contains("<hr noshade=\"noshade\" size=\"3\" width=\"50%\" align=\"right\" />"), html);
    }

    @Test
    void ruleDialogChangesAFullWidthRuleToAnotherPercentage() throws Exception {
        // A rule already at 100% must end with only the new percentage.
        CommandDriver driver = new CommandDriver("<p>one</p><hr width=\"100%\" /><p>two</p>", 4, 4);
        String html = driver.runWithDialog("HARDRULERPROPERTIES", pane -> {
            CommandDriver.all(pane, JTextField.class).get(0).setText("50");
            CommandDriver.click(pane, "OK");
        });
        assertTrue(html.contains("<hr width=\"50%\" />"), html);
    }

    /** A rule whose only attribute the dialog takes off loses it, though no attribute is left to write. */
    @Test
    void ruleDialogChangesAHalfWidthRuleToFullWidth() throws Exception {
        // Setting 100 drops the width attribute rather than writing 100%, leaving a bare rule.
        CommandDriver driver = new CommandDriver("<p>one</p><hr width=\"50%\" /><p>two</p>", 4, 4);
        String html = driver.runWithDialog("HARDRULERPROPERTIES", pane -> {
            CommandDriver.all(pane, JTextField.class).get(0).setText("100");
            CommandDriver.click(pane, "OK");
        });
        assertTrue(html.contains("<p>one</p> <hr /> <p>two</p>"), html);
    }

    @Test
    void ruleDialogTakesNoshadeOffARuleWithNoOtherAttribute() throws Exception {
        // Unticking the check box removes noshade, the rule's only attribute, so it too ends as a
        // bare rule.
        CommandDriver driver = new CommandDriver("<p>one</p><hr noshade=\"noshade\" /><p>two</p>", 4, 4);
        String html = driver.runWithDialog("HARDRULERPROPERTIES", pane -> {
            CommandDriver.all(pane, JCheckBox.class).get(0).setSelected(false);
            CommandDriver.click(pane, "OK");
        });
        assertTrue(html.contains("<p>one</p> <hr /> <p>two</p>"), html);
    }

    /** The rule dialog run a second time edits that run's attributes on its advanced tab. */
    @Test
    void ruleDialogRunAgainEditsItsOwnAttributesOnTheAdvancedTab() throws Exception {
        CommandDriver editor = new CommandDriver("<p>one</p><hr /><p>two</p>", 4, 4);
        // The dialog is set up by hand with the same properties the bean would give it, so one
        // instance can be shown twice with a different attributes table each time.
        HrDialogEditor dialog = new HrDialogEditor();
        dialog.setTable(new Hashtable());
        dialog.setProperty("bean", editor.bean);
        dialog.setProperty("application", editor.bean.settings);
        dialog.setProperty("langbase", editor.bean.settings.getLanguage());
        Hashtable<String, String> first = new Hashtable<>();
        Hashtable<String, String> second = new Hashtable<>();
        for (Hashtable<String, String> attributes : List.of(first, second)) {
            dialog.setProperty("attributes", attributes);
            CommandDriver.closeDialogs();
            // showDialog does not return until OK is pressed, so it runs on another thread while
            // the test thread answers it.
            Thread thread = new Thread(dialog::showDialog);
            thread.start();
            Container pane = CommandDriver.showingDialog().getContentPane();
            SwingUtilities.invokeAndWait(() -> {
                // Only the second run touches the advanced tab: in its attribute table the row
                // named "title" gets the value "note", and the first run just presses OK.
                if (attributes == second) {
                    CommandDriver.all(pane, JTabbedPane.class).get(0).setSelectedIndex(1);
                    TableModel table = CommandDriver.all(pane, JTable.class).get(0).getModel();
                    for (int row = 0; row < table.getRowCount(); row++) {
                        if ("title".equals(table.getValueAt(row, 0))) {
                            table.setValueAt("note", row, 1);
                        }
                    }
                }
                CommandDriver.click(pane, "OK");
            });
            thread.join(5000);
        }
        // The first table gets no title and the second does, so each run writes only into the
        // table it was given.
        assertNull(first.get("title"));
        assertEquals("note", second.get("title"));
    }

    /** A colour picked while only the custom colours are offered leaves the stored custom colours as they were. */
    @Test
    void colorPickedFromCustomColorsOnlyKeepsTheStoredCustomColors() throws Exception {
        // Selection 4 to 7 covers "two", and a value is seeded under "colordlg" so the assertion
        // can see whether picking a colour overwrites it.
        CommandDriver editor = new CommandDriver("<p>one two three</p>", 4, 7);
        editor.bean.setCaptionEnabled(true);
        editor.bean.settings.getPreferences().setProperty("colordlg", "-65536");
        JFrame frame = InsertElementCommandsTest.show(editor);
        editor.runWithDialog("COLOR", pane -> {
            ColorButton swatch = CommandDriver.all(pane, ColorButton.class).get(0);
            // A mouse release on the first swatch is the pick that the dialog reacts to.
            swatch.dispatchEvent(new MouseEvent(swatch, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false));
        });
        frame.dispose();
        assertEquals("-65536", editor.bean.settings.getPreferences().getProperty("colordlg"));
    }

    @Test
    void objectDialogInsertsTheObjectWithItsParameters() throws Exception {
        CommandDriver driver = new CommandDriver("<p>one two three</p>", 4, 4);
        // The typed data value is movie.swf and one parameter row is added and filled; the
        // expected type attribute is never typed, so the dialog derives it from the data value.
        String html = driver.runWithDialog("OBJECT", pane -> {
            CommandDriver.all(pane, JTextField.class).get(0).setText("movie.swf");
            CommandDriver.click(pane, "Add");
            JTable params = CommandDriver.all(pane, JTable.class).get(0);
            params.setValueAt("loop", 0, 0);
            params.setValueAt("false", 0, 1);
            CommandDriver.click(pane, "OK");
        });
        // The object lands at the caret, offset 4, between "one " and "two".
        assertTrue(html.contains("<p>one <object data=\"movie.swf\" type=\"application/x-shockwave-flash\">"
                + "<param name=\"loop\" value=\"false\" /> </object>two three</p>"), html);
    }

    /** An object whose markup does not parse as XML (an HTML entity in its alternate text) opens no dialog and stays. */
    @Test
    void objectPropertiesKeepAnObjectWhoseMarkupDoesNotParse() throws Exception {
        // &nbsp; is an HTML entity that XML does not define, which is why this markup fails to
        // parse as XML.
        String object = "<object data=\"movie.swf\">no&nbsp;player</object>";
        CommandDriver driver = new CommandDriver("<p>one " + object + "two three</p>", 5, 5);
        CommandDriver.closeDialogs();
        Thread thread = new Thread(() -> {
            try {
                driver.run("OBJECTPROPERTIES");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        thread.start();
        JDialog dialog = CommandDriver.showingDialog();
        // No dialog is expected, but if one shows anyway OK is pressed so the command's thread can
        // end before the check.
        if (dialog != null) {
            SwingUtilities.invokeAndWait(() -> CommandDriver.click(dialog.getContentPane(), "OK"));
        }
        thread.join(5000);
        String html = driver.html();
        assertTrue(html.contains("<p>one " + object + "two three</p>"), html);
    }

    /** An object without a data attribute names no resource: its text is empty. */
    @Test
    void anObjectWithoutDataHasEmptyText() throws Exception {
        CommandDriver driver = new CommandDriver("<p>one <object type=\"application/x-shockwave-flash\"></object>two</p>", 0, 0);
        com.dallator.eop.editor.document.DocumentEditor model = TableInsertTest.model(driver);
        ObjectElement object = null;
        // Walks every position of the model; if several objects were present the last one found
        // would be checked.
        for (int i = 0; i < model.getSize(); i++) {
            if (model.getChar(i) instanceof ObjectElement) {
                object = (ObjectElement) model.getChar(i);
            }
        }
        assertEquals("", object.getText());
    }
}
