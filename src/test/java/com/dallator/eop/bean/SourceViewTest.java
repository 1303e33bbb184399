package com.dallator.eop.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Segment;
import javax.swing.text.View;
import javax.swing.text.WrappedPlainView;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dallator.eop.bean.syntax.SyntaxDocument;
import com.dallator.eop.bean.ui.editor.syntax.token.LineTokenMarker;
import com.dallator.eop.editor.util.Finder;

/**
 * The source view (SHOWSOURCEVIEW / SHOWWYSIWYGVIEW through the bean's dispatcher, with the source
 * view switched on as setSourceView does): its tab shows the document's HTML, and an edit made there
 * comes back to the WYSIWYG view. No licence ships: the view is allowed while the unlicensed editor
 * is unrestricted, and refused once it is restricted.
 */
class SourceViewTest {

    private EditorBean bean;

    private EditorBean load() throws Exception {
        bean = new EditorBean();
        bean.setConfigFile("<?xml version=\"1.0\"?><config></config>");
        bean.setDocumentContent("<html><head><title>t</title></head><body><p>one two three</p></body></html>");
        bean.setSourceViewEnabled(true);
        return bean;
    }

    private int run(String command) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            try {
                bean.settings.getFilters().executeCommand(command,
                        new ActionEvent(bean, ActionEvent.ACTION_PERFORMED, command));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return bean.settings.getTabs().getCurrentPageIndex();
    }

    @Test
    void theSourceTabShowsTheHtmlAndAnEditThereComesBack() throws Exception {
        load();
        assertEquals(1, run("SHOWSOURCEVIEW"));
        String source = bean.settings.getTextModel().getRawText();
        assertTrue(source.contains("<p>one two three</p>"), source);
        SwingUtilities.invokeAndWait(() -> bean.settings.getTextModel().getEditor().setText(source.replace("two", "2")));
        assertEquals(0, run("SHOWWYSIWYGVIEW"));
        String html = bean.settings.getCore().getSerializedHtml(false, null, null);
        assertTrue(html.contains("<p>one 2 three</p>"), html);
    }

    /**
     * The source text's tokenizer: a tag closed by the last character of its line ends there, also
     * when the line spans the text's gap (an edit inside it) and so comes as a copy that ends at
     * the '>'; the next line then starts as plain text.
     */
    @Test
    void aTagClosedAtTheEndOfTheTextEndsOnItsLine() throws Exception {
        SyntaxDocument doc = new SyntaxDocument();
        doc.insertString(0, "<b>\ntext", null);
        doc.insertString(1, "i", null);
        LineTokenMarker marker = new LineTokenMarker();
        marker.insertLines(0, 2);
        Segment line = new Segment();
        doc.getText(0, 4, line);
        marker.markTokens(line, 0);
        doc.getText(5, 4, line);
        assertEquals(0, marker.markTokens(line, 1).id);
    }

    /**
     * Source text that neither loads nor cleans up turns the switch to WYSIWYG back to the source
     * view; once the text is mended, the next switch turns automatic spell checking on again.
     */
    @Test
    void autoSpellCheckingComesBackAfterASwitchTurnedBackByAFailedCleanUp() throws Exception {
        load();
        bean.settings.setAutoSpell(true);
        assertEquals(1, run("SHOWSOURCEVIEW"));
        SwingUtilities.invokeAndWait(() -> bean.settings.getTextModel().getEditor()
                .setText("<html><body><p>&#xZZ;</p><script>if(a<b){</body>"));
        assertEquals(1, run("SHOWWYSIWYGVIEW"));
        SwingUtilities.invokeAndWait(() -> bean.settings.getTextModel().getEditor().setText("<p>ok</p>"));
        assertEquals(0, run("SHOWWYSIWYGVIEW"));
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog) {
                    w.dispose();
                }
            }
        });
        assertTrue(bean.settings.isAutoSpell());
    }

    /**
     * Replace All upwards in the source view, through the finder its find dialog drives, with a
     * replacement that holds the word found: each match is replaced once and the pass ends.
     */
    @Test
    void replaceAllUpwardsInTheSourceViewReplacesEachMatchOnce() throws Exception {
        load();
        assertEquals(1, run("SHOWSOURCEVIEW"));
        Finder finder = bean.settings.getCore().getEditorMode(true, false);
        int[] count = new int[1];
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> SwingUtilities.invokeAndWait(
                () -> count[0] = finder.replaceAll("two", "two2", true, false, false)));
        assertEquals(1, count[0]);
        String source = bean.settings.getTextModel().getEditor().getText();
        assertTrue(source.contains("<p>one two2 three</p>"), source);
    }

    /** The source view's redo list, as the advanced redo asks for it, is empty while nothing is undone. */
    @Test
    void theSourceViewsRedoListIsEmptyWhileNothingIsUndone() throws Exception {
        bean = new EditorBean2();
        bean.setConfigFile("<?xml version=\"1.0\"?><config></config>");
        bean.setDocumentContent("<html><head><title>t</title></head><body><p>one two three</p></body></html>");
        bean.setSourceViewEnabled(true);
        assertEquals(1, run("SHOWSOURCEVIEW"));
        SwingUtilities.invokeAndWait(() -> assertEquals(0, ((EditorBean2) bean).getRedoItems().size()));
    }

    /** Source line wrap switched on and then off again: the source text no longer wraps its lines. */
    @Test
    void sourceLineWrapSwitchedOffAgainStopsWrapping() throws Exception {
        load();
        bean.setSourceLineWrap(true);
        bean.setSourceLineWrap(false);
        SwingUtilities.invokeAndWait(() -> { });
        JEditorPane editor = bean.settings.getTextModel().getEditor();
        View lines = editor.getUI().getRootView(editor).getView(0);
        assertFalse(lines instanceof WrappedPlainView, lines.getClass().getName());
    }

    /** With spell checking on, a page with an empty body gives the source view an empty text, not the whole page. */
    @Test
    void aPageWithAnEmptyBodyShowsNoSourceTextWithSpellCheckingOn() throws Exception {
        load();
        bean.setSpellcheckEnabled(true);
        SwingUtilities.invokeAndWait(() -> bean.settings.getTextModel()
                .setBodyContent("page.html", "<html><head><title>t</title></head><body></body></html>"));
        assertEquals("", bean.settings.getTextModel().getEditor().getText());
    }

    /** The demo period's end marks the unlicensed editor restricted, as its timer does. */
    @Test
    void aRestrictedUnlicensedEditorStaysInWysiwyg() throws Exception {
        load().settings.getSpellChecker().setModified(true);
        assertEquals(0, run("SHOWSOURCEVIEW"));
    }

    /** The source text saved to a file that cannot be created: the failure reaches the caller. */
    @Test
    void savingTheSourceToAFileThatCannotBeCreatedFails(@TempDir Path dir) throws Exception {
        load();
        String target = dir.resolve("missing").resolve("page.html").toString();
        assertThrows(IOException.class, () -> bean.settings.getTextModel().saveToFile(target));
    }

    /** The source view switched off takes its tab away: a language change then retitles the tab left. */
    @Test
    void aLanguageChangeAfterTheSourceViewIsSwitchedOffRetitlesTheTabLeft() throws Exception {
        load();
        bean.setSourceViewEnabled(false);
        bean.setLocaleCode("de_DE");
        assertEquals(1, bean.settings.getTabs().getTabCount());
    }
}
