/*
 * Drives editing commands, dialogs and keystrokes through a CommandDriver and checks the HTML the
 * document editor serializes afterwards, mostly with runs of whitespace collapsed to one space.
 * Every test starts by calling load, which replaces driver, bean and core with a newly built bean,
 * so these fields always refer to the latest document. select, run and key then act on that bean.
 * Dialog commands go through runWithDialog, whose callback fills text fields by their index in
 * layout order and presses buttons by their label. config is read by each load, so changing it
 * affects only the documents loaded after the change.
 */
package com.dallator.eop.bean;

import static com.dallator.eop.bean.CommandDriver.all;
import static com.dallator.eop.bean.CommandDriver.click;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.eop.editor.CaretState;
import com.dallator.eop.editor.DocumentEditor;
import com.dallator.eop.editor.util.Finder;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

/**
 * Toolbar and menu commands as the bean runs them: each goes through the bean's dispatcher
 * (EditorActionHandler) to the controller and the model, on the paragraph "one two three", and its
 * result shows in the HTML the controller writes for the bean.
 */
class EditorCommandsTest {

    /**
     * These three are reassigned together by load and always belong to the same bean.
     */
    private CommandDriver driver;
    private EditorBean bean;
    private DocumentEditor core;
    /**
     * Under JUnit's default lifecycle each test gets a new instance, so every test starts from
     * this empty configuration until it assigns another.
     */
    private String config = "<config></config>";

    /** Loads the page with the caret at start, selecting up to end as a mouse drag leaves it. */
    private void load(int start, int end) throws Exception {
        load("<p>one two three</p>", start, end);
    }

    private void load(String body, int start, int end) throws Exception {
        // A new driver builds a new bean, so styles, undo history and caret state from an earlier
        // load do not carry over.
        driver = new CommandDriver(config, body, start, end);
        bean = driver.bean;
        core = driver.core;
    }

    /**
     * Like the driver's constructor, the caret is set to start and the anchor to end, leaving the
     * selection a drag from start to end would leave.
     */
    private void select(int start, int end) {
        CaretState caret = bean.settings.getDisplay();
        caret.setOffset(start);
        caret.setAnchor(end);
    }

    private String run(String command) throws Exception {
        return driver.run(command);
    }

    @Test
    void boldOnBoldTextTakesItOffTheSelectionOnlyAndUndoPutsItBack() throws Exception {
        // Offsets 0 to 13 select all of "one two three".
        load(0, 13);
        String html = run("BOLD");
        assertTrue(html.contains("<p><strong>one two three</strong></p>"), html);
        select(4, 7);
        html = run("BOLD");
        // Bolding "two" inside text that is already bold takes the bold off those three characters
        // and splits the strong around them.
        assertTrue(html.contains("<p><strong>one </strong>two<strong> three</strong></p>"), html);
        html = run("UNDO");
        // Undo puts the bold back on "two", but the strong stays split where the selection ended
        // (offset 7), giving two adjacent strong elements.
        assertTrue(html.contains("<p><strong>one two</strong><strong> three</strong></p>"), html);
    }

    @Test
    void boldOverTwoParagraphsIsTakenBackByUndo() throws Exception {
        // one paragraph already bold, before or after the plain one; the selection ends inside the second
        String[][] cases = {
            {"<p><strong>one two three</strong></p><p>four five</p>", "<p><strong>one two three</strong></p> <p><strong>four</strong> five</p>"},
            {"<p>one two three</p><p><strong>four five</strong></p>", "<p>on<strong>e two three</strong></p> <p><strong>four five</strong></p>"}};
        // In the model the second paragraph starts at offset 14, one past the end of the
        // 13-character first one. Offset 18 therefore falls right after "four", and offset 2 falls
        // after "on".
        for (String[] c : cases) {
            load(c[0], 2, 18);
            // The HTML before the edit, with whitespace collapsed the same way run collapses it,
            // so the two can be compared for equality after undo.
            String before = core.getSerializedHtml(false, null, null).replaceAll("\\s+", " ");
            String html = run("BOLD");
            assertTrue(html.contains(c[1]), html);
            // the reloaded part keeps its own element: the strong stands split at the selection's end
            html = run("UNDO");
            // Joining adjacent strong elements removes the split that undo leaves, so what remains
            // must equal the HTML from before BOLD.
            assertTrue(html.replace("</strong><strong>", "").equals(before), html);
        }
    }

    @Test
    void boldOverAPreservedTagIsTakenBackByUndo() throws Exception {
        // the parser keeps code as a tag, with a marker character before and after its text
        load("<p>one <code>two</code> three</p>", 2, 12);
        String before = core.getSerializedHtml(false, null, null).replaceAll("\\s+", " ");
        String html = run("BOLD");
        // With the marker characters at offsets 4 and 8 around "two", " three" starts at 9, so
        // offset 12 falls after "th" and the bold ends there.
        assertTrue(html.contains("<p>on<strong>e <code>two</code> th</strong>ree</p>"), html);
        html = run("UNDO");
        // Here no strong split is expected, so the HTML after undo must equal the earlier HTML
        // exactly.
        assertTrue(html.equals(before), html);
    }

    @Test
    void removeLinkKeepsTheTextAndUndoBringsTheLinkBack() throws Exception {
        // Offsets 4 to 7 select exactly the link text "two".
        load("<p>one <a href=\"x.html\">two</a> three</p>", 4, 7);
        String html = run("REMOVELINK");
        assertTrue(html.contains("<p>one two three</p>"), html);
        html = run("UNDO");
        assertTrue(html.contains("<p>one <a href=\"x.html\">two</a> three</p>"), html);
        // Redo takes the link off again, so undo and redo both act on the same removal.
        html = run("REDO");
        assertTrue(html.contains("<p>one two three</p>"), html);
    }

    @Test
    void beanSelectFromTheCaretSelectsTheRangeTheNextCommandTakes() throws Exception {
        load(0, 0);
        // bean.select runs on the event thread. BOLD then acts on the range it set, not on the
        // empty selection load left at offset 0.
        SwingUtilities.invokeAndWait(() -> bean.select(4, 7, false));
        String html = run("BOLD");
        assertTrue(html.contains("<p>one <strong>two</strong> three</p>"), html);
    }

    @Test
    void undoTakesAnEditBackAndRedoDoesItAgain() throws Exception {
        // With an empty selection at offset 4, the alignment goes on the paragraph that holds the
        // caret.
        load(4, 4);
        String html = run("ALIGNCENTER");
        assertTrue(html.contains("<p align=\"center\">one two three</p>"), html);
        html = run("UNDO");
        assertTrue(html.contains("<p>one two three</p>"), html);
        html = run("REDO");
        assertTrue(html.contains("<p align=\"center\">one two three</p>"), html);
    }

    @Test
    void linkDialogPutsALinkOnTheSelection() throws Exception {
        load(4, 7);
        String html = driver.runWithDialog("LINK", pane -> {
            // The first text field in layout order receives the link target, and OK applies it to
            // "two".
            all(pane, JTextField.class).get(0).setText("x.html");
            click(pane, "OK");
        });
        assertTrue(html.contains("<p>one <a href=\"x.html\">two</a> three</p>"), html);
    }

    @Test
    void pagePropertiesDialogSetsTheTitleAndUndoTakesItBack() throws Exception {
        load(0, 0);
        // In this dialog the first text field holds the page title.
        String html = driver.runWithDialog("PAGEPROPERTIES", pane -> {
            all(pane, JTextField.class).get(0).setText("new");
            click(pane, "OK");
        });
        assertTrue(html.contains("<title>new</title>"), html);
        // The title change is recorded on the undo stack like an edit to the text.
        html = run("UNDO");
        assertTrue(html.contains("<title>t</title>"), html);
        html = run("REDO");
        assertTrue(html.contains("<title>new</title>"), html);
    }

    @Test
    void findReplaceDialogReplacesTheSelectedWord() throws Exception {
        load(4, 7);
        // The dialog opens with the selected word to find; the user types the replacement.
        String html = driver.runWithDialog("FIND", pane -> {
            // Text fields are taken in layout order, so index 1 is the second field in the dialog.
            all(pane, JTextField.class).get(1).setText("2");
            // Replace All is pressed before Cancel, so the replacement is done before the dialog
            // closes and the command thread ends.
            click(pane, "Replace All");
            click(pane, "Cancel");
        });
        assertTrue(html.contains("<p>one 2 three</p>"), html);
    }

    @Test
    void findReplaceDialogReplaceChangesTheFoundWordOnly() throws Exception {
        // "two" occurs at offsets 4 and 14. Only the selected one at 4 may change.
        load("<p>one two three two</p>", 4, 7);
        String html = driver.runWithDialog("FIND", pane -> {
            all(pane, JTextField.class).get(1).setText("2");
            click(pane, "Replace");
            click(pane, "Cancel");
        });
        assertTrue(html.contains("<p>one 2 three two</p>"), html);
    }

    /** After Find Next the user selects another match by hand: Replace changes the selected one. */
    @Test
    void findReplaceDialogReplaceChangesTheWordSelectedByHand() throws Exception {
        load("<p>one two three two four two</p>", 4, 7);
        String html = driver.runWithDialog("FIND", pane -> {
            // Find Next moves the selection on to the next "two". select then puts it back on
            // offsets 4 to 7 from inside the callback, and Replace must act on that selection.
            click(pane, "Find Next");
            select(4, 7);
            all(pane, JTextField.class).get(1).setText("2");
            click(pane, "Replace");
            click(pane, "Cancel");
        });
        assertTrue(html.contains("<p>one 2 three two four two</p>"), html);
    }

    /** From the caret at the end of the text, a search over all the text goes on at its start. */
    @Test
    void findOverAllTheTextFromItsEndFindsTheWordAtItsStart() throws Exception {
        load(13, 13);
        // The Finder is taken from the core so the search runs on the same model and caret the
        // bean uses.
        Finder finder = core.getEditorMode(true, true);
        boolean[] found = new boolean[1];
        // findNext runs on the event thread. A caret at offset 0 afterwards shows the search went
        // past the end at 13 and resumed at the start.
        SwingUtilities.invokeAndWait(() -> found[0] = finder.findNext("one", true, false, true));
        assertTrue(found[0] && bean.settings.getDisplay().getOffset() == 0);
    }

    @Test
    void unorderedListTurnsTheParagraphIntoAListItem() throws Exception {
        load(4, 4);
        // The caret alone is enough: the whole paragraph holding it becomes one list item.
        String html = run("UNORDEREDLIST");
        assertTrue(html.contains("<ul> <li>one two three</li> </ul>"), html);
    }

    @Test
    void horizontalRuleSplitsTheParagraphAtTheCaretAndUndoJoinsIt() throws Exception {
        load(4, 4);
        // At offset 4 the rule goes between "one " and "two three", and the paragraph splits into
        // two around it.
        String html = run("HR");
        assertTrue(html.contains("<p>one </p> <hr /> <p>two three</p>"), html);
        html = run("UNDO");
        // After undo the body holds just the one paragraph again, with no empty paragraph left
        // behind.
        assertTrue(html.contains("<body> <p>one two three</p> </body>"), html);
    }

    @Test
    void blockquoteWrapsTheParagraphAndOutdentTakesItOut() throws Exception {
        load(4, 7);
        // the cite typed in the dialog goes on the new block quote
        String html = driver.runWithDialog("BLOCKQUOTE", pane -> {
            // The first text field of the block quote dialog sets the cite attribute.
            all(pane, JTextField.class).get(0).setText("http://example.org/src");
            click(pane, "OK");
        });
        assertTrue(html.contains("<blockquote cite=\"http://example.org/src\"> <p>one two three</p> </blockquote>"), html);
        // Outdenting removes the block quote and leaves the paragraph directly in the body.
        html = run("DECINDENTBLOCKQUOTE");
        assertTrue(html.contains("<body> <p>one two three</p> </body>"), html);
    }

    @Test
    void paragraphStyleFromTheToolbarComboMakesAHeading() throws Exception {
        load(4, 4);
        // runCommand passes the value a toolbar combo would pass, here H1 for the paragraph style.
        bean.settings.getFilters().runCommand("PARAGRAPHSTYLE", "H1",
                new ActionEvent(bean, ActionEvent.ACTION_PERFORMED, "PARAGRAPHSTYLE"));
        String html = core.getSerializedHtml(false, null, null);
        assertTrue(html.contains("<h1>one two three</h1>"), html);
    }

    @Test
    void cleanTakesTheInlineFormattingOffTheSelectionOnlyAndUndoPutsItBack() throws Exception {
        load("<p>one <b>two <i>three</i></b> <span style=\"color:red\">four</span></p>", 2, 17);
        String html = run("CLEAN");
        assertTrue(html.contains("<p>one two three fou<span style=\"color:red\">r</span></p>"), html);
        html = run("UNDO");
        assertTrue(html.contains("<p>one <strong>two <em>three</em></strong> <span"), html);
    }

    @Test
    void styleClassFromTheToolbarComboGoesOnTheParagraphAtTheCaretOrOnTheSelection() throws Exception {
        // Caret at offset 4 with no selection, so the first class is applied at the caret.
        load(4, 4);
        // Each class named in the combo commands below is one of the rules added here.
        bean.addStyleSheet("p.note { color: red } *.big { color: blue }");
        // With only a caret, p.note is set as the class of the paragraph.
        bean.settings.getFilters().runCommand("STYLESHEET", "p.note",
                new ActionEvent(bean, ActionEvent.ACTION_PERFORMED, "STYLESHEET"));
        select(4, 7);
        // With "two" selected, *.big goes on a span around the selection, not on the paragraph.
        bean.settings.getFilters().runCommand("STYLESHEET", "*.big",
                new ActionEvent(bean, ActionEvent.ACTION_PERFORMED, "STYLESHEET"));
        String html = core.getSerializedHtml(false, null, null).replaceAll("\\s+", " ");
        assertTrue(html.contains("<p class=\"note\">one <span class=\"big\">two</span> three</p>"), html);
    }

    @Test
    void aStyleDeletedAndAddedAgainInTheStyleDialogTakesItsNewPropertiesOnly() throws Exception {
        load(4, 4);
        bean.addStyleSheet("p.note { color: red }");
        // Deleting p.note and then creating p.note again with only Bold must not bring back its
        // old color.
        driver.runWithDialog("STYLESHEETPROPERTIES", pane -> {
            all(pane, JList.class).get(0).setSelectedValue("p.note", false);
            click(pane, "Delete");
            all(pane, JTextField.class).get(0).setText("p.note");
            click(pane, "New");
            click(pane, "Bold");
            click(pane, "OK");
        });
        String html = driver.html();
        // The stylesheet written into the HTML holds p.note with the bold rule only.
        assertTrue(html.contains("p.note { font-weight: bold; }"), html);
    }

    /** Renaming a style to a list that names a listed style copies it to the new names only. */
    @Test
    void aStyleRenamedToAListKeepsTheListedStyleItNames() throws Exception {
        load(4, 4);
        bean.addStyleSheet("p.note { color: red } p.big { font-weight: bold }");
        driver.runWithDialog("STYLESHEETPROPERTIES", pane -> {
            all(pane, JList.class).get(0).setSelectedValue("p.note", false);
            // p.big already exists, so it keeps its own rule. Only p.wide gets the note's rule,
            // and p.note itself disappears.
            all(pane, JTextField.class).get(0).setText("p.big, p.wide");
            click(pane, "Rename");
            click(pane, "OK");
        });
        String html = driver.html();
        assertTrue(html.contains("p.big { font-weight: bold; }") && html.contains("p.wide { color: red; }")
                && !html.contains("p.note"), html);
    }

    @Test
    void advancedStyleSheetSpanClassWrapsTheSelectedWordAndNotTheParagraphAtACaret() throws Exception {
        load(4, 7);
        // The style must be added before the command that names it.
        bean.addStyleSheet("span.x { color: red }");
        // With "two" selected, the span class wraps just that word.
        bean.settings.getFilters().runCommand("ADVANCEDSTYLESHEET", "span.x",
                new ActionEvent(bean, ActionEvent.ACTION_PERFORMED, "ADVANCEDSTYLESHEET"));
        String html = core.getSerializedHtml(false, null, null).replaceAll("\\s+", " ");
        assertTrue(html.contains("<p>one <span class=\"x\">two</span> three</p>"), html);
        // load builds a new bean, so the stylesheet is added to it again on the next line.
        load(4, 4);
        bean.addStyleSheet("span.x { color: red }");
        bean.settings.getFilters().runCommand("ADVANCEDSTYLESHEET", "span.x",
                new ActionEvent(bean, ActionEvent.ACTION_PERFORMED, "ADVANCEDSTYLESHEET"));
        html = driver.html();
        // At a caret with no selection, a span class leaves the paragraph unchanged.
        assertTrue(html.contains("<p>one two three</p>"), html);
    }

    @Test
    void aKeyTypedIntoADivGoesIntoTheDiv() throws Exception {
        // Offset 1 is right after "a", so the typed Z lands between "a" and "bc" inside the div.
        load("<div>abc</div>", 1, 1);
        String html = key(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, 'Z');
        assertTrue(html.contains("<body> <div>aZbc</div> </body>"), html);
    }

    @Test
    void enterSplitsTheParagraphAndTheConfigsAlternateEnterKeyActionMakesItALineBreak() throws Exception {
        load("<p>abcd</p>", 2, 2);
        // A typed newline at offset 2 splits "abcd" into two paragraphs.
        String html = key(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, '\n');
        assertTrue(html.contains("<p>ab</p> <p>cd</p>"), html);
        // The new configuration takes effect only through the load that follows.
        config = "<config><alternateenterkeyaction enabled=\"true\"/></config>";
        load("<p>abcd</p>", 2, 2);
        html = key(KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, '\n');
        // With the alternate Enter key action turned on, the same keystroke inserts a br inside
        // the paragraph instead of splitting it.
        assertTrue(html.contains("<p>ab<br />cd</p>"), html);
    }

    @Test
    void unorderedListInADivPutsTheListInTheDiv() throws Exception {
        load("<div>one two</div>", 2, 2);
        // The list is created inside the div that holds the caret, not beside it.
        String html = run("UNORDEREDLIST");
        assertTrue(html.contains("<div> <ul> <li>one two</li> </ul> </div>"), html);
    }

    @Test
    void backspaceDeletesTheCharacterBeforeTheCaret() throws Exception {
        load(1, 1);
        // Backspace is sent as a key press. At offset 1 it removes the "o".
        String html = key(KeyEvent.KEY_PRESSED, KeyEvent.VK_BACK_SPACE, '\b');
        assertTrue(html.contains("<p>ne two three</p>"), html);
    }

    @Test
    void deletingATableInADivKeepsTheDivAndItsTextAndUndoBringsTheTableBack() throws Exception {
        // The selection from offset 3, the end of "one", covers the table, so deleting it joins
        // "one" and "two" in the div.
        load("<div>one<table><tr><td>x</td></tr></table>two</div>", 3, 6);
        String before = core.getSerializedHtml(false, null, null).replaceAll("\\s+", " ");
        // The delete key is sent as a key press with character 127.
        String html = key(KeyEvent.KEY_PRESSED, KeyEvent.VK_DELETE, (char) 127).replaceAll("\\s+", " ");
        assertTrue(html.contains("<body> <div>onetwo</div> </body>"), html);
        html = run("UNDO").replaceAll("\\s+", " ");
        // Undo must give back exactly the HTML from before the deletion, table included.
        assertTrue(html.equals(before), html);
    }

    /** A key on the editing area; it is not shown and has no focus, so the key goes to it as focus would hand it on. */
    private String key(int id, int code, char c) throws Exception {
        // The key is built and dispatched on the event thread. The first child of the first
        // EditorView2 is the component that takes keys.
        SwingUtilities.invokeAndWait(() -> {
            Component canvas = all(bean, com.dallator.eop.editor.EditorView2.class).get(0).getComponent(0);
            // redispatchEvent hands the key straight to that component, so it arrives even though
            // the component is not shown and has no focus.
            KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(canvas,
                    new KeyEvent(canvas, id, System.currentTimeMillis(), 0, code, c));
        });
        // The HTML is read after invokeAndWait returns, so the key has already been handled.
        return driver.html();
    }
}
