/*
 * Hosts an HTML source editor: a JEditorPane with a SyntaxEditorKit inside this scroll pane, wired
 * to an EditorSettings host for fonts, flags, commands and the document core. Text enters through
 * reload (serialized HTML from the core, passed through cleanUp, with the caret placed by a
 * temporary marker), load, setContent or stripWrapper, and leaves through getFormattedText or
 * saveToFile. With auto spellcheck on only the body is shown, and prefix and suffix hold the text
 * cut off around it so output can rebuild the page. Every document edit flows into a
 * GroupingUndoManager whose history setText clears; popup items and installed key bindings run
 * their commands through the host's filters.
 */
package com.dallator.eop.bean.tabs;

import com.dallator.eop.bean.attribute.MessageDialog;
import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.bean.syntax.SyntaxEditorKit;
import com.dallator.eop.editor.util.LineEndings;

import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

public class HtmlEditorScrollPane 
extends JScrollPane 
implements KeyListener {
    /**
     * Source of the core, filters, language and flags; dispose sets it to null, after which
     * methods that use it must not be called.
     */
    EditorSettings host;

    /**
     * Text before and after the body cut off in auto-spellcheck mode; getFormattedText puts them
     * back around the editor text.
     */
    String prefix = new String();
    String suffix = new String();
    /**
     * Editor text as left by reload; isDirty compares the current text against it.
     */
    String content = new String("");
    String snapshot = new String("");
    String mode = new String("");
    /**
     * Snapshot taken in keyPressed so keyReleased can tell whether the key changed anything.
     */
    String previousText = new String("");
    int offset = 0;

    /**
     * Default header and footer used around the body when no prefix or suffix was kept.
     */
    String htmlHeader = 
          "<html>\n"
        + "    <head>\n"
        + "        <title></title>\n"
        + "    </head>\n"
        + "    <body>\n";

    String htmlFooter = "    </body>\n"
                      + "</html>";

    boolean updating = false;
    boolean modified = false;
    /**
     * Set when the core reports a non-negative anchor on reload or when cleanUp's translation
     * changed the body; isDirty reports true while it is set.
     */
    boolean cleaned = false;
    String lineSeparator;
    JEditorPane editor = null;
    /**
     * When true, requestFocus reloads from the core while the tabs are on page index 1.
     */
    public boolean reloadOnFocus = true;
    boolean autoWrap = true;
    
    HtmlEditorScrollPane.GroupingUndoManager undoManager = null;
    /**
     * Static, so editor creation and editor-kit installation are serialized across all instances.
     */
    private static Object lock = new Object();
    
    private boolean syntaxEnabled = true;
    private boolean lineWrapEnabled = true;
    private SyntaxEditorKit editorKit = null;
    
    private MouseListener popupListener = null;
    /**
     * Keeps cleanUp from queuing another error dialog until the queued one has run.
     */
    private boolean errorShown = false;
    
    boolean pristine = true;
    
    /**
     * Action names, in menu order, from which the popup menu is built on first use.
     */
    private final List menuActions = new ArrayList();

    public static final String EMPTY = "";
    public static final String LINES_WRAP_CHANGE = "lines-wrap-change";


    public HtmlEditorScrollPane(EditorSettings settings) {
        menuActions.add("UNDO");
        menuActions.add("REDO");
        menuActions.add("");
        menuActions.add("COPY");
        menuActions.add("PASTE");
        
        host = settings;
        autoWrap = !settings.isReady();
        undoManager = new GroupingUndoManager();
        // Undo depth comes from the core; setUndoLimit can change it later.
        undoManager.setLimit(settings
                .getCore()
                .getUndoLimit());
        settings.getFilters().registerAction("UNDO");
        settings.getFilters().registerAction("REDO");

        JTextArea textarea = new JTextArea();
        synchronized(lock)
        {
            // When the toolbar is hidden the editor is sized to the viewport width instead of its
            // content, so no horizontal scrolling is needed.
            editor = new JEditorPane() {
                @Override
                public boolean getScrollableTracksViewportWidth() {
                    if (settings.isHideToolbar()) {
                        return true;
                    }
                    return super.getScrollableTracksViewportWidth();
                }
            };
            editor.setFont(new Font(settings.getFontName(), Font.PLAIN, settings.getFontSize()));
            editor.setMargin(new Insets(2,10,2,20));
            installEditorKit();
            
        }
        this.setViewportView(editor);
        editor.setDragEnabled(settings.isSmoothScroll());
        editor.addKeyListener(this);
        // Every document change, including those made by setText, reaches the undo manager;
        // setText discards them again afterwards.
        editor.getDocument().addUndoableEditListener(new UndoEditListener());
        editor.setEditable(!settings.isReadOnly());
        editor.addMouseListener(new ClickReleaseListener());
        // Decides the line-ending conversion done in setText.
        lineSeparator = System.getProperty("line.separator");
    }
    
    public boolean isSyntaxEnabled()
    {
        return this.syntaxEnabled;
    }

    public void setSyntaxEnabled(boolean syntaxEnabled)
    {
        this.syntaxEnabled = syntaxEnabled;
        // installEditorKit registers the kit as a property listener on this pane, so it receives
        // this change; refreshUI then rebuilds the editor UI later on the event thread.
        firePropertyChange("syntax-change", !syntaxEnabled, syntaxEnabled);
        refreshUI();
    }
    
    private void installEditorKit() 
    {
        // The kit reads the host's ready and hide-toolbar flags once, here.
        editorKit = new SyntaxEditorKit(
                host.isReady(), 
                host.isHideToolbar());
        editor.setEditorKit(editorKit);
        addPropertyChangeListener(editorKit);
        
        popupListener = new PopupMenuHandler();
        editor.addMouseListener(popupListener);
    }
    
    public void setModified(boolean status) {
        modified = status;
    }

    public boolean isModified() {
        return modified;
    }

    public void keyReleased(KeyEvent ke) {
        // Marks the pane modified only when the text differs from the keyPressed snapshot; the
        // event is unused, so cut, paste, undo and redo call this with null.
        if (!editor.getText().equals(previousText))
        {
            setModified(true);
        }
    }

    public void keyPressed(KeyEvent ke) {
        previousText = editor.getText();

        // Manual clipboard handling runs only when the host does not use the system look and the
        // OS name contains "mac".
        if (host.isSystemLook()) {
            return;
        }
        boolean macOS = (System.getProperty("os.name")
                        .toLowerCase().indexOf("mac") != -1);
        if (macOS == false) {
            return;
        }

        // The modifiers must equal CTRL_DOWN_MASK exactly, so Ctrl with Shift does not match; the
        // source is the editor, the only component this listener is added to.
        if (ke.getKeyCode() == KeyEvent.VK_C && ke.getModifiersEx() == InputEvent.CTRL_DOWN_MASK) {
            ((JTextComponent)ke.getSource()).copy();
        } else if (ke.getKeyCode() == KeyEvent.VK_X && ke.getModifiersEx() == InputEvent.CTRL_DOWN_MASK) {
            ((JTextComponent)ke.getSource()).cut();
        } else if (ke.getKeyCode() == KeyEvent.VK_V && ke.getModifiersEx() == InputEvent.CTRL_DOWN_MASK) {
            ((JTextComponent)ke.getSource()).paste();
        }
    }

    public void keyTyped(KeyEvent ke) {
    }

    public void cut() {
        editor.cut();
        keyReleased(null);
    }

    public void paste() {
        editor.paste();
        keyReleased(null);
    }

    public void copy() {
        editor.copy();
    }

    public void replaceSelection(String text) {
        // Records whether a caller already turned grouping on, so finally ends only grouping
        // started here.
        boolean composite = undoManager.isGrouping();
        try {
            int newTextEnd = text.length();
            // selectionEnd receives the selection start and selectionStart the end, so length is
            // the selected character count and removal and insertion both happen at the start.
            int selectionEnd = editor.getSelectionStart();
            int selectionStart = editor.getSelectionEnd();
            int length = selectionStart - selectionEnd;

            // delete selected text if any and allow undo of add
            if (0 != length) {
                // With both a selection and new text, grouping makes removal and insertion one
                // undo step. Example: replacing selected "abc" at offset 5 with "xy" removes 3
                // characters at 5, inserts "xy" at 5, and one undo restores "abc".
                if ((0 < newTextEnd) && (false == composite)) {
                    undoManager.setGrouping(true);
                }
                editor.setSelectionEnd(selectionEnd);
                editor.getDocument().remove(selectionEnd, length);
            }
            // add new text if any and allow undo of remove
            if (0 < newTextEnd) {
                editor.getDocument().insertString(
                        selectionEnd, text, null);
            }
        } 
        catch (BadLocationException ex) { }
        finally {
            // Turning grouping off ends the open group, so the next edit starts a new undo entry;
            // a caller's own grouping stays on.
            if (false == composite) {
                undoManager.setGrouping(false);
            }
        }        
    }
    

    public void insertAtCaret(String text) {
        try {
            editor.getDocument().insertString(
                    editor.getCaretPosition(), text, null);
        } 
        catch (BadLocationException ex) { }
    }

    public boolean hasSelection() {
        return (editor.getSelectedText() != null);
    }

    /**
     * Applies the flag later on the event dispatch thread, so callers on other threads can use it.
     */
    public void setEditableLater(final boolean flag) {
        Runnable runner = new Runnable() {
            public void run() {
                editor.setEditable(flag);
            }
        };
        SwingUtilities.invokeLater(runner);
    }

    public void selectAll() {
        editor.selectAll();
    }

    public void setUndoLimit(int limit) {
        undoManager.setLimit(limit);
    }

    public void undo() {
        undoTimes(1);
    }

    public void redo() {
        redoTimes(1);
    }

    /**
     * Skips steps once nothing is left, so a count larger than the history is harmless; afterwards
     * keyReleased marks the pane modified if the text no longer matches the keyPressed snapshot.
     */
    public void undoTimes(int count) {
        try {
            for (int i=0; i<count; i++) {
                if (undoManager.canUndo()) {
                    undoManager.undo();
                }
            }
        } 
        catch (CannotUndoException ex) {
            ex.printStackTrace();
        }
        host.getFilters().mouseClicked(null);
        keyReleased(null);
    }

    public void redoTimes(int count) {
        try {
            for (int i=0; i<count; i++) {
                if (undoManager.canRedo()) {
                    undoManager.redo();
                }
            }
        }
        catch (CannotUndoException ex) {
            ex.printStackTrace();
        }
        host.getFilters().mouseClicked(null);
        keyReleased(null);
    }

    public boolean canUndo() {
        return undoManager.canUndo();
    }

    public boolean canRedo() {
        return undoManager.canRedo();
    }

    public Vector undoDescriptions() {
        return undoManager.getUndoPresentationNames();
    }

    public Vector redoDescriptions() {
        return undoManager.getRedoPresentationNames();
    }

    /**
     * Does nothing unless the core's document is ready.
     */
    protected void reload() {
        if (!host.getCore().isDocumentReady()) {
            return;
        }
        prefix = EMPTY;
        suffix = EMPTY;
        mode = host.getCore().getCurrentUrl();
        StringBuffer source = new StringBuffer(host.getCore()
                .getSerializedHtml(
                    false,
                    null,
                    host.getAppTitle())
                    );
        content=source.toString();
        
        if (host.getCore().anchor >= 0)
            cleaned = true;
        else
            cleaned = false;
        
        // check for cursor position in source document
        int bookmark = host.getCore().indexAfterMarker(source.toString());
        // add random placeholder to position cursor
        String placeholder = EMPTY;
        if (0 <= bookmark)
        {
            // Appends random numbers until the candidate, ending in "$ -->", occurs nowhere in the
            // source, so the later search can only find the inserted copy.
            StringBuffer trash = new StringBuffer();
            while (-1 != source.toString().indexOf(placeholder))
            {
                trash.append((int)(Math.random() * Integer.MAX_VALUE));
                placeholder = "" + trash + "$ -->";
            }
            source = source.insert(bookmark, placeholder);
        }
        content=source.toString();
        // cleanUp may translate the text, and through extractBody it may overwrite prefix and
        // suffix.
        content=cleanUp(source.toString());
        if (host.isAutoSpellcheck()) 
        {
            // store original top and bottom div tags
            int opendiv = LineEndings.findBodyStart(content);
            int closediv = LineEndings.findBodyEnd(content);
            // The body bounds are used as an inclusive range, hence the +1; opendiv equal to
            // closediv + 1 marks an empty body, shown as empty text.
            if (closediv > opendiv)
            {
                prefix = content.substring(0, opendiv);
                suffix = content.substring(closediv + 1);
                content = content.substring(opendiv, closediv + 1);
                // get bookmark position in body div
                bookmark -= opendiv;
            } else if (opendiv == closediv + 1) {
                content = "";
            }
        }
            // Converted to CRLF first; setText then converts again to the platform's line endings.
            content=LineEndings.normalizeToCrLf(content);
            setText(content);

            int loc;
        // set cursor to placeholder position
            try 
            {
                String buffer = editor.getText();
                source = new StringBuffer(buffer);
                // find placeholder
                loc = source.indexOf(placeholder);
                if (-1 != loc) 
                {
                    int end = loc + placeholder.length();
                    int bPos = source.substring(0, loc).lastIndexOf("\n");
                    int ePos = source.indexOf("\n", loc);
                    int bdPos = source.substring(0, loc).lastIndexOf("");
                    int edPos = source.substring(0, loc).lastIndexOf("");
                    // When the marker stands alone on its line, the whole line and its newline are
                    // removed. Example: in "a\n12345$ -->\nb", bPos is 1, loc 2 and ePos 12, so
                    // loc stays 2 and end becomes 13, the text becomes "a\nb" and the caret lands
                    // at 2, the start of "b".
                    if (  bPos != -1
                       && ePos != -1
                       && ePos > bPos
                       && ((bdPos == -1) || bdPos < edPos)
                       && source.substring(bPos+1, ePos).trim().equals(placeholder))
                    {
                        loc = bPos + 1;
                        end = ePos + 1;
                    }
                    // remove and save trimmed text
                    source.delete(loc,end);
                    // setText clears the undo history again, so removing the marker is not an undo
                    // step.
                    setText(source.toString());
                    // reposition cursor
                    editor.setCaretPosition(loc);
                }
            } 
            catch (Exception ex) {
                ex.printStackTrace();
            }
            // content ends as the editor text without the marker, or the unchanged editor text
            // when no marker was found.
            content = source.toString();
    }

    /**
     * Reads the raw source through the core, then shows it through setContent with the URL as
     * mode.
     */
    public void load(String url) throws Exception  {
        String v = host.getCore()
                        .readSource(url, host.getAppTitle());
        setContent(url, v);
    }

    /**
     * Prefix and suffix are cleared first; extractBody refills them only when it finds a body
     * starting after offset 0.
     */
    public void setContent(String mode, String content) {
        prefix = EMPTY;
        suffix = EMPTY;
        
        if (host.isAutoSpellcheck()) {
            content = extractBody(content);
        } 
        setText(content);
        this.mode = mode;
    }

    /**
     * Unlike setContent, leaves prefix and suffix as they were, so getFormattedText wraps the body
     * with the kept text or the defaults.
     */
    public void setBodyContent(String mode, String content) {
        if (host.isAutoSpellcheck()) {
            int opendiv = LineEndings.findBodyStart(content);
            int closediv = LineEndings.findBodyEnd(content);
            if (closediv > opendiv) {
                content = content.substring(opendiv, closediv+1);
            } else if (opendiv == closediv + 1) {
                content = EMPTY;
            }
        } 
        setText(content);
        this.mode = mode;
    }
    
    /**
     * Undo history is discarded before and, through clearPristine, after the replacement, so
     * neither the old text nor the load itself can be undone.
     */
    public void setText(String text) 
    {
        undoManager.discardAllEdits();
        String ret;
        // A platform separator of "\r" gets carriage returns inserted; any other platform gets
        // line feeds.
        if (lineSeparator.equals("\r")) {
            ret = LineEndings.insertCarriageReturns(text);
        } else {
            ret = LineEndings.normalizeToLineFeeds(text);
        }
        editor.setText(ret);
        clearPristine();
    }
    
    public void setLineWrap(boolean enabled) {
        this.lineWrapEnabled = enabled;
        firePropertyChange(LINES_WRAP_CHANGE, !enabled, enabled);
        refreshUI();
    }
    
    /**
     * Deferred to the event dispatch thread, so callers elsewhere never touch the editor UI
     * directly.
     */
    private void refreshUI() {
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                editor.updateUI();
            }
        });
    }

    /**
     * In auto-spellcheck mode the editor holds only the body, so the kept prefix and suffix, or
     * the defaults when null or empty, go around it; the defaults are stored in the fields and
     * reused. Output always has CRLF line endings.
     */
    public String getFormattedText() {
        Object tmp = null;
        String ret;

        if (host.isAutoSpellcheck()) {
            if ((prefix == null) || (prefix.length() == 0)) {
                prefix = htmlHeader;
            }
            if ((suffix == null) || (suffix.length() == 0)) {
                suffix = htmlFooter;
            }
            ret = new String(prefix + editor.getText() + suffix);
        } else {
            ret = new String(editor.getText());
        }
        return LineEndings.normalizeToCrLf(ret);
    }
    
    /**
     * FileWriter writes in the platform's default encoding; the writer is closed even when writing
     * fails.
     */
    public void saveToFile(String filePath) throws IOException {
        String text = getFormattedText();
        FileWriter fOut = new FileWriter(filePath);
        try {
            fOut.write(text);
        } finally {
            fOut.close();
        }
    }
    
    public String getRawText() {
        return editor.getText();
    }

    /**
     * Wraps the editor text only when auto spellcheck is off and the text contains no "<html"; an
     * empty prefix or suffix becomes the default header or footer.
     */
    private String buildOutput() {
        Object tmp = null;
        String ret;

        if (!host.isAutoSpellcheck()
        && (getRawText().indexOf("<html") < 0)) {
            if ((prefix != null) && (prefix.length() == 0)) {
                prefix = htmlHeader;
            }
            if ((suffix != null) && (suffix.length() == 0)) {
                suffix = htmlFooter;
            }
            ret = new String(prefix + editor.getText() + suffix);
        } else {
            ret = new String(editor.getText());
        }
        return LineEndings.normalizeToCrLf(ret);
        
    }

    /**
     * With auto spellcheck on, splits the raw text again into prefix, body and suffix and shows
     * only the body; otherwise shows buildOutput's full page. Either way setText resets the undo
     * history.
     */
    public void stripWrapper() {
        String result = buildOutput();
        if (host.isAutoSpellcheck()) {
            result = getRawText();
            // store original top and bottom div tags
            int opendiv = LineEndings.findBodyStart(result);
            int closediv = LineEndings.findBodyEnd(result);
            if (closediv > opendiv) {
                prefix = result.substring(0, opendiv);
                suffix = result.substring(closediv+1);
                result = result.substring(opendiv, closediv+1);
            } else if (opendiv == closediv + 1) {
                result = "";
            }
        }
        
        setText(result);
    }

    public String getMode() {
        return mode;
    }

    public void setCleaned(boolean status) {
        cleaned = status;
    }

    /**
     * Returns true when cleaned is set or the editor text differs from content; the local flag is
     * true when they are equal.
     */
    public boolean isDirty() {
        boolean modified = false;
        if (editor.getText().equals(content)) {
            modified = true;
        }
        return (cleaned || !modified); 
    }

    public void onDeactivate() {
    }

    @Override
    public void requestFocus() {
        editor.requestFocus();
        // Only at page index 1 with reloadOnFocus set: reloads from the core, drops the undo
        // history and notifies the filters.
        if ((host.getTabs().getCurrentPageIndex() == 1)
        && (reloadOnFocus)) {
            reload();
            undoManager.discardAllEdits();
            host.getFilters().mouseClicked(null);
        }
    }
    
    public void setDragEnabled(boolean enable) {
        editor.setDragEnabled(enable);
    }

    /**
     * Empties the editor directly, bypassing setText with its line-ending conversion and undo
     * reset.
     */
    public void reset() {
        prefix = null;
        suffix = null;
        cleaned = false;
        content = null;
        snapshot = null;
        mode = null;
        if (editor != null) {
            editor.setText(EMPTY);
        }
    }

    public void clearState() {
        cleaned = false;
        content = null;
    }
    
    /**
     * Runs the core's command on the text when validation is enabled. A spell-settings mode of
     * "always" jumps straight to the recovery path, where no spell settings or mode "off" shows
     * the error in a dialog; otherwise the text is translated with the error message, run again
     * and flagged cleaned when its body changed. Core updates are unsuspended before the possibly
     * translated text is returned.
     */
    private String cleanUp(String text)
    {       
        String saveText = null;
        try 
        {
            saveText = text;
            if ( host.getSpellSettings() != null
            && host.getSpellSettings().getMode().equals("always") ) 
            {
                // force the clean-up path for every document
                throw new Exception();
            }
            if (host.isValidationEnabled())
            {
                host.getCore().executeCommand(text,host.isValidationEnabled());
            }
        } 
        catch (Exception cue) 
        {
            try 
            {
                if ( host.getSpellSettings() == null 
                  || host.getSpellSettings().getMode().equals("off") ) 
                {
                    // The dialog is queued on the event thread, and errorShown holds back further
                    // dialogs until it has run.
                    final String cueText = cue.getMessage();
                    Runnable runner = new Runnable() {                      
                            public void run() {
                                new MessageDialog (host
                                                  ,"Error clean up"
                                                  ,cueText
                                                  ,0).show();
                                errorShown = false;
                            }                        
                        };
                    if (!errorShown) {
                        javax.swing.SwingUtilities.invokeLater(runner);
                        errorShown = true;
                    }
                } 
                else 
                {
                    text = host.getSpellSettings()
                            .translate(text, cue.getMessage());
                    if (host.isValidationEnabled())
                    {
                        host.getCore().executeCommand(text,host.isValidationEnabled());
                    }
                    final String finalText = extractBody(text);
                    // Compares ignoring case and surrounding whitespace; both extractBody calls
                    // also overwrite prefix and suffix when they find a body.
                    if (!extractBody(saveText).trim().equalsIgnoreCase(finalText.trim())) 
                    {
                        cleaned = true;
                    }
                }
            }
            catch (Exception ex) 
            {
                final String ManyError=ex.getMessage();
                final String cueText = ManyError;              

                Runnable runner = new Runnable() {
                    public void run() {
                        // On this path updates are also unsuspended inside the dialog runnable,
                        // besides the final call below.
                        host.getCore().setUpdatesSuspended(false);
                        new MessageDialog(host,
                                          "Error clean up",
                                          cueText,
                                          0).show();

                       errorShown = false;
                    }
                };

                if (!errorShown) 
                {
                    javax.swing.SwingUtilities.invokeLater(runner);
                    errorShown = true;
                }
            }
        }
        host.getCore().setUpdatesSuspended(false);
        return text;
    }

    /**
     * Needs a body start above 0 and an end after it, otherwise returns the text unchanged and
     * leaves prefix and suffix alone. Example: start 40 and end 120 give prefix text[0,40), body
     * text[40,121) and suffix from 121.
     */
    private String extractBody(String text) {
        int pre = 0;
        int post = 0;

        pre = LineEndings.findBodyStart(text);
        post = LineEndings.findBodyEnd(text);
        if ( (post > pre) && (pre > 0) ) {
            prefix = text.substring(0, pre);
            suffix = text.substring(post + 1);
            text = text.substring(pre, post + 1);
        }
        return text;
    }


    /**
     * Empties the popup menu and unregisters the editor kit, then resets state and drops host; the
     * pane is not usable afterwards.
     */
    public void dispose() {
        if (popupListener != null) {
            ((PopupMenuHandler)popupListener).clearMenu();
            this.removeMouseListener(popupListener);
        }
        if (editorKit != null) {
            removePropertyChangeListener(editorKit);
        }
        reset();
        host = null;
    }
    
    /**
     * setText calls this after the new text is in, so the load is not an undo step.
     */
    void clearPristine() {
        undoManager.discardAllEdits();
        pristine = false;
    }
    
    /**
     * For each key in the core's input map bound to an action name the filters know, binds the
     * same key in the editor to an ActionRunner for that name; non-String bindings and unknown
     * names are skipped.
     */
    public void installKeyBindings() {
        if (editor != null) {
            InputMap inputs = host.getCore().getInputMap();
            KeyStroke[] keys = inputs.keys();            
            for (int i = 0; i < keys.length; i++) {
                if (inputs.get(keys[i]) instanceof String) {
                    String action = (String)inputs.get(keys[i]);
                    if (!host.getFilters().hasAction(action)) {
                        continue;
                    } else {
                        ActionRunner runner = new ActionRunner(action);
                        editor.getActionMap().put(action, runner);
                        editor.getInputMap().put(keys[i], action);                    
                    }
                }
            }
        }
    }
    
    public JEditorPane getEditor() {
        return editor;
    }
    
    /**
     * Sends a bound key's action to the host's filters under its name, printing any exception.
     */
    class ActionRunner extends AbstractAction {
        String actionName = null;
        
        public ActionRunner(String action) {
            super();
            actionName = action;
        }
        
        public void actionPerformed(ActionEvent ae) {
            try {
                host.getFilters().executeCommand(actionName, ae);
            } catch (Exception e) {
                e.printStackTrace();
            }        
        }
    }
    
    /**
     * Merges edits into one undo step: while grouping is on, edits collect in a nested UndoManager
     * that is added to this manager as a single edit, so one undo or redo reverts them all.
     */
    class GroupingUndoManager extends UndoManager {
        private boolean grouping;
        private UndoManager group;
        
        @Override
        public synchronized boolean addEdit(UndoableEdit addEdit) {
            boolean result = false;
            if (false == isGrouping()) {
                result = super.addEdit(addEdit);
            } else {
                // Continues the open group; when there is none or it has ended, starts a new one
                // and adds it here once.
                if ((null != group)
                && (group.isInProgress())) {
                    result = group.addEdit(addEdit);
                } else {
                    group = new UndoManager();
                    group.addEdit(addEdit);
                    result = super.addEdit(group);
                }
            }
            return result;
        }

        @Override
        public synchronized void undo()
        throws CannotUndoException {
            // Ends any open group first, so the undo takes back the group as a whole.
            setGrouping(false);
            super.undo();
        }

        /**
         * Returns the previous state; a change of state ends the current group, so the next
         * grouped edit opens a new entry.
         */
        boolean setGrouping(boolean flag) {
            boolean result = isGrouping();
            grouping = flag;
            if ((result != flag)
            && (null != group)) {
                group.end();
                group = null;
            }
            return result;
        }

        final boolean isGrouping() {
            return grouping;
        }
        
        /**
         * Oldest first, from the first stored edit through the next one to undo; with nothing to
         * undo editToBeUndone is null, indexOf gives -1 and the list is empty.
         */
        public Vector getUndoPresentationNames() {
            Vector retval = new Vector();
            UndoableEdit edit = super.editToBeUndone();
            int last = edits.indexOf(edit);
            for (int i=0; i<=last; i++) {
                retval.add(edits.elementAt(i)
                        .getUndoPresentationName());
            }
            return retval;
        }
        
        /**
         * From the next edit to redo through the newest; empty when nothing can be redone.
         */
        public Vector getRedoPresentationNames() {
            Vector retval = new Vector();
            UndoableEdit edit = super.editToBeRedone();
            int last = edits.indexOf(edit);
            if (last < 0) {
                return retval;
            }
            for (int i=last; i<edits.size(); i++) {
                retval.add(edits.elementAt(i)
                        .getRedoPresentationName());
            }
            return retval;
        }
    }
    
    class UndoEditListener implements UndoableEditListener {
        /**
         * Every document edit is stored for undo and reported to the filters through
         * mouseClicked(null).
         */
        public void undoableEditHappened(UndoableEditEvent evt) {
            undoManager.addEdit(evt.getEdit());
            host.getFilters().mouseClicked(null);
        }
    }
    
    /**
     * Context menu for the editor, built once on the first popup trigger from menuActions and
     * refreshed each time it opens with the filters' enabled state; item commands go to the
     * filters.
     */
    class PopupMenuHandler extends MouseAdapter 
    implements ActionListener {
        boolean menuBuilt = false;
        JPopupMenu menu = null;

        public void actionPerformed(ActionEvent actionevent) {
            String command = actionevent.getActionCommand();
            try {
                  host.getFilters().executeCommand(command, actionevent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        public PopupMenuHandler() {
            menu = new JPopupMenu();
        }
        
        /**
         * Starts from a new empty menu; each item gets its label from the host language, the core
         * action's small icon if present, and the action name as command.
         */
        private void buildMenu() {
            if (menu != null)
                menu = new JPopupMenu();

            JMenuItem menuItem = null;
            for (int i = 0; i < menuActions.size(); i++) {
                String action = (String)menuActions.get(i);
                Action a = host.getCore().getActionByName(action);
                menuItem  = new JMenuItem(
                        host.getLanguage().getString(action));
                menuItem.setActionCommand(action);
                if (a.getValue(Action.SMALL_ICON) != null) {
                    menuItem.setIcon((Icon)a.getValue(Action.SMALL_ICON));
                }
                menuItem.addActionListener(this);
                menuItem.setEnabled(host.getFilters().isActionEnabled(action));
                menu.add(menuItem);
            }
        }

        @Override
        public void mousePressed(MouseEvent mouseevent) {
            handlePopup(mouseevent);
        }

        @Override
        public void mouseReleased(MouseEvent mouseevent) {
            handlePopup(mouseevent);
        }

        /**
         * Called on both press and release because the popup trigger arrives on press on some
         * platforms and on release on others.
         */
        void handlePopup(MouseEvent mouseevent) {
            if (mouseevent.isPopupTrigger()) {
                try {                    
                    int cPos = editor.viewToModel(
                                     new Point(mouseevent.getX()
                                              ,mouseevent.getY()));
                    // A click outside the selection moves the caret there, one inside keeps the
                    // selection; position errors are ignored and the menu still opens.
                    if (cPos < editor.getSelectionStart()
                    || cPos > editor.getSelectionEnd()) {
                        editor.setCaretPosition(cPos);
                    }
                } catch (Exception ex) { }
                if (false == menuBuilt) {
                    buildMenu();
                    menuBuilt = true;
                } 
                updateMenuState(mouseevent);
                mouseevent.consume();
            }
        }
        
        void clearMenu() {
            menu.removeAll();
        }
        
        void updateMenuState(MouseEvent e) {
            MenuElement[] menuElements = menu.getSubElements();
            for (int i = 0; i < menuElements.length; i++) {
                // The cast holds because buildMenu adds only JMenuItems.
                JMenuItem item = (JMenuItem) menuElements[i];
                item.setEnabled(host.getFilters().isActionEnabled(item.getActionCommand()));
            }
            menu.show(e.getComponent(), e.getX(), e.getY());
        }
    }
    
    class PropertyLogger implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent ev) {
            System.out.println("event : " + ev.getPropertyName());
        }
    };
    
    /**
     * Any mouse release in the editor is reported to the filters through mouseClicked(null).
     */
    class ClickReleaseListener extends MouseAdapter {
        @Override
        public void mouseReleased(MouseEvent mouseevent) {
            host.getFilters().mouseClicked(null);
        }
    }
    
}
