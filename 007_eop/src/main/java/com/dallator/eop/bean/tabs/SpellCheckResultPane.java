/*
 * Shows a document's text in an editable JTextArea inside a scroll pane and tracks whether the
 * user has changed it. When isEditorModified() is true, loadSuggestions and loadWordWithContext
 * split the text before the body start and after the body end into prefix and originalText, so
 * only the body is edited. getHtmlText and saveToFile join those parts, or a default HTML header
 * and footer, back around the area's text. Key events and the currentText baseline drive the
 * finished and modified flags.
 */
package com.dallator.eop.bean.tabs;

import com.dallator.eop.bean.state.EditorState;
import com.dallator.eop.editor.util.LineEndings;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class SpellCheckResultPane extends JScrollPane implements KeyListener {

    EditorState application = null;

    String prefix = new String();

    /**
     * Holds the text after the body end, which getHtmlText appends after the area's text. It does
     * not hold the original document.
     */
    String originalText = new String();

    /**
     * Baseline for isModified. clearModified and reset set it to null, after which isModified
     * reports true.
     */
    String currentText = new String();

    String suffix = new String();

    String currentWord = new String();

    /**
     * Snapshot taken on key press and compared on key release.
     */
    String lastText = new String();

    int caretOffset = 0;

    String headerHtml = "<html>\n" + "    <head>\n" + "        <title></title>\n" + "    </head>\n" + "    <body>\n";

    String footerHtml = "    </body>\n" + "</html>";

    JTextArea textArea = null;

    boolean wrapText = false;

    boolean finished = false;

    boolean modified = false;

    String lineSeparator = null;

    public SpellCheckResultPane(EditorState application, int pos) {
        super();

        textArea = new JTextArea();
        textArea.setLineWrap(application.isHidden());
        setViewportView(textArea);

        this.application = application;
        // Read once here; setDisplayedText chooses its line-ending conversion from it.
        this.lineSeparator = System.getProperty("line.separator");
        textArea.addKeyListener(this);
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Any keystroke that changes the text between press and release sets finished to true. This
     * listener never sets it back to false.
     */
    public void keyReleased(KeyEvent e) {
        if (!textArea.getText().equals(lastText)) {
            setFinished(true);
        }
    }

    public void keyPressed(KeyEvent e) {
        lastText = textArea.getText();
    }

    public void keyTyped(KeyEvent e) {
    }

    public void selectAllText() {
        textArea.selectAll();
    }

    /**
     * Loads the current document's text, keeping the HTML head and tail apart
     * from the editable body.
     */
    protected void loadSuggestions() {
        if (!application.getEditorCore().isDocumentLoaded()) {
            return;
        }
        prefix = "";
        originalText = "";
        currentWord = application.getEditorCore().getDocumentName();
        this.modified = false;
        currentText = application.getEditorCore().getDocumentText(currentWord, false, false, null, application.getCaption());
        if (application.isEditorModified()) {
            // A found body range (end > start) is cut into three parts, with end inclusive. For
            // example, start 6 and end 11 in a 20-character text give prefix = characters 0–5,
            // body = 6–11 and originalText = 12–19. start == end + 1 marks an empty body and
            // clears the text shown.
            int start = LineEndings.findBodyStart(currentText);
            int end = LineEndings.findBodyEnd(currentText);
            if (end > start) {
                prefix = currentText.substring(0, start);
                originalText = currentText.substring(end + 1);
                currentText = currentText.substring(start, end + 1);
            } else if (start == end + 1) {
                currentText = "";
            }
        }

        setDisplayedText(currentText);
        // Reread from the area so the baseline includes the line-ending conversion made by
        // setDisplayedText. Without this, isModified would report a change right after loading.
        this.currentText = textArea.getText();
    }

    public void loadWord(String word) throws Exception {
        String context = application.getEditorCore().readDocument(word, application.getCaption());
        loadWordWithContext(word, context);
    }

    public void loadWordWithContext(String word, String context) {

        //Ensuring that the prefix and suffix variables are empty
        prefix = "";
        originalText = "";
        if (application.isEditorModified()) {
            int start = LineEndings.findBodyStart(context);
            int end = LineEndings.findBodyEnd(context);
            // Unlike loadSuggestions, a body starting at offset 0 is not split, and an empty body
            // leaves the context as it is.
            if (end > start && start > 0) {
                prefix = context.substring(0, start);
                originalText = context.substring(end + 1);
                context = context.substring(start, end + 1);
            }
        }

        setDisplayedText(context);
        // currentText is not updated here, so isModified keeps comparing against the last baseline
        // set.
        this.currentWord = word;
    }

    public void loadTextWithName(String name, String text) {
        setDisplayedText(text);
        this.currentWord = name;
    }

    public void setDisplayedText(String text) {
        String stringResult;

        // Adapt line endings to the platform's line separator
        if (lineSeparator.equals("\r")) {
            stringResult = LineEndings.insertCarriageReturns(text);
        } else {
            stringResult = LineEndings.normalizeToLineFeeds(text);
        }
        textArea.setText(stringResult);
    }

    /**
     * Adds header to the html file before saving
     */
    public String getHtmlText() {
        Object JEditorPaneContent = null;
        String tmpStr;
        // An empty head or tail is replaced by the default HTML header or footer, and the
        // replacement stays in the field for later calls.
        if (application.isEditorModified()) {
            if (prefix.length() == 0) {
                prefix = headerHtml;
            }
            if (originalText.length() == 0) {
                originalText = footerHtml;
            }
            tmpStr = new String(prefix + textArea.getText() + originalText);
        } else
            tmpStr = new String(textArea.getText());
        // Both branches pass through normalizeToCrLf before returning.
        return LineEndings.normalizeToCrLf(tmpStr);
    }

    /**
     * Writes the text with its HTML header to the given file
     */
    public void saveToFile(String filename) throws IOException {
        // FileWriter uses the platform's default charset; a failure to write reaches the caller.
        String htmlContents = getHtmlText();
        try (FileWriter fW = new FileWriter(filename)) {
            fW.write(htmlContents);
        }
    }

    public String getDisplayedText() {
        return textArea.getText();
    }

    public String getCurrentWord() {
        return currentWord;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean isModified() {
        return modified || !textArea.getText().equals(currentText);
    }

    public void clearSelection() {
    }

    /**
     * When the style handler reports mode 1, gaining focus reloads the loaded document. This
     * replaces edits in the area and resets the modified baseline.
     */
    public void requestFocus() {
        textArea.requestFocus();
        if (application.getStyleHandler().getMode() == 1)
            loadSuggestions();
    }

    /**
     * Nulls the text fields. A load call must run before getHtmlText, which reads prefix.length()
     * when the editor is modified.
     */
    public void reset() {
        prefix = null;
        originalText = null;
        modified = false;
        currentText = null;
        suffix = null;
        currentWord = null;
        textArea.setText("");
    }

    public void clearModified() {
        this.modified = false;
        this.currentText = null;
    }

    /**
     * After this the application is null, so the pane must not be loaded or focused again.
     */
    public void dispose() {
        reset();
        application = null;
    }

}
