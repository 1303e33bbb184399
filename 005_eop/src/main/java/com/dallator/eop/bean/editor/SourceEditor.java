package com.dallator.eop.bean.editor;

import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.bean.attribute.ErrorDialog;
import com.dallator.eop.bean.editor.ui.text.AutoCloseKeyListener;
import com.dallator.eop.bean.editor.ui.text.DefaultStyles;
import com.dallator.eop.bean.editor.ui.text.EditorTextView;
import com.dallator.eop.bean.editor.ui.text.SyntaxHighlighter;
import com.dallator.eop.bean.editor.ui.text.ViewSettings;
import com.dallator.eop.editor.util.StringUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

/**
 * SourceEditor <br>
 * 
 * Shows the document source in a plain text area or in a syntax text view
 * and tracks its modifications.
 * 
 */

@SuppressWarnings({"all"})
public class SourceEditor extends JScrollPane implements KeyListener
{ 
    // Chooses one of two views for the editor's lifetime: the syntax view when host events are
    // unmuted, else a plain JTextArea. The other view field stays null, so every method branches
    // on usePlainArea before touching a view.
    public SourceEditor(com.dallator.eop.bean.app.EditorSettings host)
    {
    	this.host = host;    	
        usePlainArea = ! host.isEventsUnmuted();
        undoManager = new UndoHistory(this);
        undoManager.setLimit(host.getStore().getUndoLimit());
        // The store's "UNDO" and "REDO" entries are removed; undo and redo in this editor go
        // through undoManager.
        host.getStore().removeAction((Object) "UNDO");
        host.getStore().removeAction((Object) "REDO");
        if(!usePlainArea)
        {
        	// viewLock is static, so view creation is serialized across all SourceEditor
        	// instances.
        	synchronized(viewLock){
        		richView = new EditorTextView(createSettings());
        	}
            // Both scroll bars are turned off for the syntax view.
            setHorizontalScrollBarPolicy(
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            setVerticalScrollBarPolicy(
                ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
            setViewportView(richView);                        
            richView.addKeyListener(this);            
            // Every document edit is recorded in undoManager through UndoListener, including the
            // replacement done by setText, which is why setText discards the history afterwards.
            richView.getDocument()
                .addUndoableEditListener(
                        new SourceEditor.UndoListener());
            richView.setEditable(!host.isEditable());
            richView.addMouseListener(new MouseReleaseHandler(this));            
        }
        else
        {
        	synchronized(viewLock){
        		plainView = new JTextArea();
        	}            
            setViewportView(plainView);
            plainView.setDragEnabled(host.isAutoIndent());
            plainView.setLineWrap(host.isConfirmOnExit());
            plainView.addKeyListener(this);
            
            if(!host.isToolbarVisible())
            {
            	plainView.addKeyListener(new TextFieldKeyFilter());
            }
            
            plainView.getDocument()
                .addUndoableEditListener(
                        new SourceEditor.UndoListener());
            plainView.setEditable(!host.isEditable());
            plainView.addMouseListener(new MouseReleaseHandler(this));            
        }
        // Read once here; setText uses it to choose the line-ending conversion.
        lineSeparator = System.getProperty("line.separator");
    }
    
    // Notifies the host after every mouse release, passing null instead of the event. It holds an
    // explicit editor reference because the class is static.
    static class MouseReleaseHandler extends MouseAdapter{
		private final SourceEditor editor;

		MouseReleaseHandler(SourceEditor editor)
		{
			this.editor = editor;
		}
		
		/**
		 * Notifies the hosting application.
		 * 
		 * @param event a mouse event
		 */
		public void mouseReleased(MouseEvent event)
        {
			editor.host.getUiProxy().mouseClicked(null);        
        }        
	};
	
    /**
     * Mark the file as dirty.
     * 
     * @param isModified boolean true or false
     */
    public void setModified(boolean isModified)
    {
        modified = isModified;
    }

    /**
     * Call this function to check if the file is dirty or has been modified.
     * 
     * @return boolean true if marked dirty, false otherwise
     */
    public boolean isModified()
    {
        return modified;
    }

    /**
     * Called as the key is lift after the short press. The order of key events is
     * 
     * <code>keyPressed</code>,
     * <code>keyTyped</code>,
     * <code>keyReleased</code>.
     * 
     * keyTyped() is not called for every key stroke, for instance the left/ right
     * arrows etc.
     * 
     * This function checks the last backup text against the current text and 
     * marks the editor dirty if the content has changed. 
     * 
     * @param event the KeyEvent
     */
    public void keyReleased(KeyEvent event)
    {
        // check the previous key stroke against the current text
        if (!usePlainArea)
        {
            // Only ever sets the flag to true; nothing in this method clears it.
            if (! richView.getText().equals(lastKeyText))
            {
                setModified(true);
            }                   
        }
        else
        {
            if (! plainView.getText().equals(lastKeyText))
            {
                setModified(true);
            }
        }
    }

    /**
     * Stores the text as it was before the current key stroke.
     * 
     * @param event KeyEvent
     */
    public void keyPressed(KeyEvent event)
    {
        if (! usePlainArea)
        {
            // Snapshot taken before the key takes effect, so keyReleased can tell whether the key
            // changed the text.
            lastKeyText = richView.getText();
        }
        else
        {
            lastKeyText = plainView.getText();
        }
    }

    /**
     * 
     * @see java.awt.event.KeyListener
     * @param event KeyEvent
     */
    public void keyTyped(KeyEvent event)
    {
        //   nop 
    }

    /**
     * Cuts the content to the clipboard.
     */
    public void cutText()
    {
        if (! usePlainArea)
        {
            richView.cut();
        }
        else
        {
            plainView.cut();
        }
        // The event argument is not used, so null is passed. The text is compared with the
        // snapshot from the last key press.
        keyReleased(null);
    }

    /**
     *  Pastes the content from the clipboard.
     */
    public void pasteText()
    {
        if (! usePlainArea)
        {
            richView.paste();
        }
        else
        {
            plainView.paste();
        }
        keyReleased(null);
    }

    /**
     *  Copies the selected content to the clipboard.
     */
    public void copyText()
    {
        if (! usePlainArea)
        {
            richView.copy();
        }
        else
        {
            plainView.copy();
        }
    }

    /**
     * Returns whether the editor has some text selected.
     * 
     * @return boolean true when some text is selected, false otherwise 
     */
    public boolean hasSelection()
    {
        if (! usePlainArea)
        {
            if (richView.getSelectedText() != null)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            if (plainView.getSelectedText() != null)
                return true;
            else
                return false;
        }

    }

    /**
     * Changes whether the editor view accepts edits.
     * 
     * @param readonly passed on as the view's editable flag
     */
    public void setReadOnly(final boolean readonly)
    {
        
        // Queued on the event thread, so the change applies only after pending events have run.
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                if (usePlainArea)
                {
                    plainView.setEditable(readonly);    
                }
                else
                {
                    richView.setEditable(readonly);
                }
            }
        });
    }

    /**
     * Selects all text in the viewer.
     * 
     */
    public void selectAll()
    {
        if (! usePlainArea)
        {
            richView.selectAll();
        }
        else
        {
            plainView.selectAll();
        }
    }

    public void setUndoLimit(int limit)
    {
        undoManager.setLimit(limit);
    }

    public void undoOnce()
    {
        undoSteps(1);
    }

    public void redoOnce()
    {
        redoSteps(1);
    }

    // If steps is zero or negative, nothing is undone, but the host is still notified and the
    // modified check still runs. A CannotUndoException ends the loop and skips the remaining
    // steps.
    public void undoSteps(int steps)
    {
        try
        {
            for (int i = 0; i < steps; i++)
            {
                if (undoManager.canUndo())
                    undoManager.undo();
            }
        }
        catch (CannotUndoException ex)
        {
            ex.printStackTrace();
        }
        host.getUiProxy().mouseClicked(null);
        keyReleased(null);
    }

    public void redoSteps(int steps)
    {
        try
        {
            for (int i = 0; i < steps; i++)
            {
                if (undoManager.canRedo())
                    undoManager.redo();
            }
        }
        catch (CannotUndoException ex)
        {
            ex.printStackTrace();
        }
        host.getUiProxy().mouseClicked(null);
        keyReleased(null);
    }

    public boolean canUndo()
    {
        return undoManager.canUndo();
    }

    public boolean canRedo()
    {
        return undoManager.canRedo();
    }

    /**
     * @return Vector of strings that represent the undo menu items
     */
    public Vector undoNames()
    {
        return undoManager.undoNames();
    }

    /**
     * @return Vector of strings that represent the redo menu items
     */
    public Vector redoNames()
    {
        return undoManager.redoNames();
    }

    // Reloads the view from the store. A marker comment is placed at the caret offset so the caret
    // survives filtering, body trimming and line-ending conversion. It is then located in the
    // displayed text, removed, and the caret is set there.
    protected void loadContent()
    {
        // No document: the view and all fields keep their previous state.
        if (!host.getStore().hasDocument()) return;
        prefix = ""; suffix = "";
        filePath = host.getStore().getFilePath();
        rawText = host.getStore().getContent(false, null, host.getTitle());
        // A non-negative change index makes isDirty report true regardless of the text.
        forceModified = host.getStore().changeIndex >= 0 ? true : false;
        
        // mark the insertion point with a meaningless  sequence
        int pos = host.getStore().getCaretOffset(rawText);
        StringBuffer txt = new StringBuffer(rawText);
        String seq = "<!-- #993$ -->";
        // A negative offset inserts no marker, and the caret is left where setText puts it.
        if (pos >= 0) {
          StringBuffer n = new StringBuffer();  
          // If the text already contains the marker, random digits are appended to n and the
          // marker is rebuilt until it is unique. n grows on each pass, so every retry yields a
          // longer marker.
          while (rawText.indexOf(seq) != -1) {
            n.append((int)(Math.random() * Integer.MAX_VALUE));
            seq = "<!-- #" + n + "$ -->";
          }
          txt.insert(pos, seq);
        }
         
        rawText = txt.toString();
        rawText = runFilter(txt.toString());
        if (host.isStoreReady()) {
            int i = StringUtil.indexOfBodyStart(rawText);
            int j = StringUtil.indexOfBodyEnd(rawText);
            // Keeps the body range i..j inclusive and saves the text around it for getFullText.
            // When i == j + 1 the body is empty.
            if (j > i) {
                prefix = rawText.substring(0, i);
                suffix = rawText.substring(j + 1);
                rawText = rawText.substring(i, j + 1);
                pos -= i;
            }    
            else if (i == j + 1) {
              rawText ="";
            }
        } 
        setText(rawText);
        try {    
          // Searches the text read back from the view because setText converted its line endings;
          // offsets in the stored text would no longer match.
          String tmp = usePlainArea ? plainView.getText() : richView.getText();
          txt.setLength(0);
          txt.append(tmp);
          int seqPos = txt.indexOf(seq);
         
          if (seqPos != -1) {
            txt.delete(seqPos, seqPos+seq.length());
            if (!usePlainArea)  {
              // A second setText, so the undo history is discarded again.
              setText(txt.toString());
              richView.setCaretPosition(seqPos);
            }  
            else {
              setText(txt.toString());
              plainView.setCaretPosition(seqPos);
            }  
          }
        }
        catch(Exception e) { e.printStackTrace();}
        // Becomes the baseline for isDirty: the text as displayed, without the marker.
        rawText = txt.toString();
    }
    
    /**
     * Loads and displays the file.
     * 
     * @param path the source file path
     * @throws Exception
     */
    public void loadFile(String path) throws Exception
    {
        setPathAndSource(path, host.getStore().readFile(path, host.getTitle()));
    }

    public void setPathAndSource(String path, String source)
    {
        // Cleared first, so an earlier file's wrapper is never reused.
        prefix = ""; suffix = "";
        if (host.isStoreReady())
        {
            int i = StringUtil.indexOfBodyStart(source);
            int j = StringUtil.indexOfBodyEnd(source);

            // Unlike loadContent, the text is trimmed only when the body does not start at offset
            // 0.
            if (j > i && i > 0)
            {
                prefix = source.substring(0, i);
                suffix = source.substring(j + 1);
                source = source.substring(i, j + 1);
            }    
            
        } 
        setText(source);
        filePath = path;        
    }

    public void setPathAndBody(String path, String body)
    {
        if (host.isStoreReady())
        {
            int i = StringUtil.indexOfBodyStart(body);
            int j = StringUtil.indexOfBodyEnd(body);

            // Only the body range is shown; prefix and suffix keep whatever values they had.
            if (j > i)                          
                body = body.substring(i, j + 1);
            else
                if (i == j + 1) body ="";
        }        
        setText(body);
        filePath = path;
    }

    /**
     * Displays the given String and discards the undo history.
     * 
     * @param sourceCode the source code displayed in the editor
     */
    public void setText(String sourceCode)
    {
      // The replacement below is itself recorded as an edit by UndoListener, so resetUndo discards
      // the history again afterwards.
      undoManager.discardAllEdits();
      String converted;
      // Only a bare "\r" separator selects carriage returns. "\r\n" and "\n" both get line feeds.
      if (lineSeparator.equals("\r"))
       converted = StringUtil.toCarriageReturns(sourceCode);
      else 
       converted = StringUtil.toLineFeeds(sourceCode); 
      if (!usePlainArea) richView.setText(converted);
      else               plainView.setText(converted); 
      resetUndo();
    }

    /**
     *    
     * @param lines true when the text should be wrapped into the plainView lines, 
     * 			   false for non-wrapped text.
     */
    public void setWrapping(boolean lines)
    {
        if (usePlainArea)
        {
            plainView.setLineWrap(lines);
        }
    }
    
    /**
     * 
     * Constructs and returns the String representation of the source view area 
     * content or its fragment.
     * 
     * @return String, the source view content or its fragment
     */
    public String getFullText()
    {    
        String source = null;

        if (host.isStoreReady()) {            
            
            // An empty prefix or suffix is replaced by the default HTML header or footer and keeps
            // that value for later calls.
            if (prefix == null || prefix.length() == 0) prefix = htmlHeader;
            if (suffix == null || suffix.length() == 0) suffix = htmlFooter;
            
            source = new String(prefix +
                                (usePlainArea ?  plainView.getText()
                                : richView.getText()) + suffix);
        }
        else {
            source = new String(usePlainArea ? plainView.getText()
                                : richView.getText());
        }
        return StringUtil.normalizeOutput(source);
    }

    /**
     * Saves the content to the file.
     * 
     * @param fileName String, the target file name
     */
    public void saveToFile(String fileName) throws IOException
    {
            String buffer = getFullText();

            FileWriter f = new FileWriter(fileName);
            try
            {
                f.write(buffer);
            }
            finally
            {
                f.close();
            }
    }

    /**
     * Returns the editor's content.
     * 
     * @return String, the content of the editor pane
     */
    public String getText()
    {
    
      return usePlainArea ? plainView.getText()
                          : richView.getText();
      
      
    }

    /**
     * Builds and returns the complete document text, adding the default
     * prefix and suffix where needed.
     * 
     * @return String, the HTML content
     */
    private String buildHtml()
    {
        String source = null;

        // Wraps the text only when the store is not ready and the text has no "<html"; null prefix
        // or suffix stay null.
        if (! host.isStoreReady() &&
            getText().indexOf("<html") < 0)
        {
            if (prefix != null && prefix.length() == 0) prefix = htmlHeader;
            if (suffix != null && suffix.length() == 0) suffix = htmlFooter;
        
            source = new String(prefix
                                + (usePlainArea ?  plainView.getText()
                                        : richView.getText()) + suffix);
        }
        else
        {
            source = new String(usePlainArea ? plainView.getText()
                                : richView.getText());
        }
        return StringUtil.normalizeOutput(source);
    }

    /**
     * Refreshes the sourceText.
     * 
     * Builds the document text for the bean and assigns the text to the editor.
     */
    public void refresh()
    {
        String source = buildHtml();

        if (host.isStoreReady())
        {
        	// When the store is ready, the wrapper is re-split from the current view text, so
        	// prefix and suffix follow the user's edits. The text built above is replaced.
        	source = getText();
            int i = StringUtil.indexOfBodyStart(source);
            int j = StringUtil.indexOfBodyEnd(source);

            if (j > i)
            {
                prefix = source.substring(0, i);
                suffix = source.substring(j + 1);
                source = source.substring(i, j + 1);
            }
            else if (i == j + 1) {
                source ="";
              }
        }
        // setText also clears the undo history, so undo cannot step back over a refresh.
        setText(source);
    }

    public String getFilePath()
    {
        return filePath;
    }

    /**
     * Set true to make document dirty.
     * 
     * @param forceModified boolean
     */
    public void setForceModified(boolean forceModified)
    {
        this.forceModified = forceModified;
    }

    /**
     * Returns true if the content differs from the loaded text or is marked modified.
     * 
     * @return boolean true when dirty, false otherwise
     */
    public boolean isDirty()
    {
        // Dirty when forced, or when the view text differs from rawText. Once rawText is null
        // after clear or resetFlags, equals always fails, so the editor reports dirty until
        // content is loaded again.
        boolean match = false;
        if (usePlainArea && plainView.getText().equals(rawText)) match = true;        
        else if (!usePlainArea && richView.getText().equals(rawText))  match = true; 
        return (forceModified || ! match);
    }

    public void onHook()
    {
        //  nop 
    }

    /**
     * Puts focus on the editor.
     */
    public void requestFocus()
    {
        if (!usePlainArea) 
          richView.requestFocus();
        else               
          plainView.requestFocus();
        // In view mode 1 with resetOnFocus set, every focus reloads the content from the store,
        // replacing the view text and discarding the undo history.
        if(host.getRenderer().getViewMode() == 1 && resetOnFocus) 
        {
            loadContent();
            undoManager.discardAllEdits();
            host.getUiProxy().mouseClicked(null);
        }   
    }

    /**
     * Set true to enable drag and drop feature.
     * 
     * Only applies to the plain text area.
     * 
     * @param drag boolean
     */
    public void setDragEnabled(boolean drag)
    {
        if (usePlainArea)
        {
            plainView.setDragEnabled(drag);
        }
    }

    /**
     * Clears the content of the source view.
     */
    public void clear()
    {
        // Fields become null rather than empty; getFullText and buildHtml read prefix and suffix
        // afterwards.
        prefix = null; suffix = null; forceModified = false;
        rawText = null; lastText = null; filePath = null;        
        
        if (!usePlainArea){
           if (richView != null)
            richView.setText("");
        }
        else
            if (plainView != null) plainView.setText("");
    }

    public void resetFlags()
    {          
        forceModified = false;
        rawText = null;
    }
    
    /**
     * Runs the source text through the cleaner when the cleaner mode or a
     * failed check calls for it.
     * 
     * @param txt the source document text 
     * @return String the possibly cleaned text
     */    
    private String runFilter(String txt)
    {
        String source = null;

        try
        {
            source = txt;
            // Mode "always" jumps straight to the cleaner by throwing. While pasting, checkSource
            // is run, and an exception from it also routes the text to the cleaner.
            if (host.getStyleSheet() != null &&
                host.getStyleSheet().getMode().equals("always")) throw new Exception();
            if (host.isPasting())
            	host.getStore().checkSource(txt, host.isPasting());
        }
        catch(Exception nonvalidhtml)
        {
            try
            {
                // Cleans the text using the failure message and checks it again. If the cleaned
                // body differs from the original body, ignoring case and surrounding whitespace,
                // the editor is forced dirty.
                if (host.getStyleSheet() != null && !
                    host.getStyleSheet().getMode().equals("off"))
                {
                    txt = host.getStyleSheet().cleanUp(txt, nonvalidhtml.getMessage());
                    if (host.isPasting())
                    	host.getStore().checkSource(txt, host.isPasting());
                    // stripWrapper also overwrites prefix and suffix; the second call, on the
                    // original text, sets their final values.
                    String a = stripWrapper(txt);
                    String s =  stripWrapper(source);
                    if (! s.trim().equalsIgnoreCase(a.trim())) forceModified = true;
                } else {                	
                	// No style sheet, or mode "off": the text is kept unchanged and an error
                	// dialog is queued.
                	final String errorText = nonvalidhtml.getMessage();
                	Runnable task = new Runnable(){;
                	public void run(){
                		new ErrorDialog(host, "Error clean up", errorText, 0).show();
                		errorShown = false;
                	}
                	};
                	
                	// errorShown allows only one queued dialog at a time. The task clears the flag
                	// after show() returns.
                	if(!errorShown){
                		SwingUtilities.invokeLater(task);
                		errorShown = true;
                	}
                }
            }
            catch(Exception clean_up_ex)
            {
               final String message = clean_up_ex.getMessage();               
               Runnable task = new Runnable(){
            	   public void run()
            	   {            		   
            		   host.getSession().setActive(false);
            		   new ErrorDialog(host, "Error clean up", message, 0).show();
            		   errorShown = false;
            	   }
               };
               
               if(!errorShown){
            	   SwingUtilities.invokeLater(task);
            	   errorShown = true;
               }               
            }
            
        }
        // Runs on every path, including after a failed cleanup. The returned text is the cleaned
        // text if cleanUp succeeded, otherwise the input.
        host.getSession().setActive(false);
        return txt;
    }
    
    /**
     * Strips the prefix and suffix tags from the source and sets the source into the
     * designated areas.
     * 
     * @param txt the whole HTML text 
     * @return String the source text, without wrappers
     */
    private String stripWrapper(String txt)
    {
        int sP, eP;
        sP = StringUtil.indexOfBodyStart(txt);
        eP = StringUtil.indexOfBodyEnd(txt);
        
        if (eP > sP && sP > 0) {
            prefix  = txt.substring(0, sP);
            suffix = txt.substring(eP + 1);
            txt = txt.substring(sP, eP + 1);
        }    
        return txt;
    }

    /**
     * Prepares the editor for removal.
     */
    public void dispose()
    {
    	clear();
    	if (richView != null)
         richView.dispose();
        host = null;
    }

    void resetUndo()
    {
        undoManager.discardAllEdits();
        // hasSnapshot starts true and is set false on every text replacement.
        hasSnapshot = false;
    }

    ///////////////////////////////////////////////////////////////
    // Shortcut Keys
    ///////////////////////////////////////////////////////////////
    /**
     * Binds the configured key strokes to their actions in the source view.
     */
    public void bindKeys()
    {
        // Uses the same condition as the constructor, so bindings go to whichever view exists.
        // Only String-valued key map entries that the host enables for the source view are bound.
        if (! host.isEventsUnmuted())
        {
            if (plainView != null)
            {
                InputMap map = host.getStore().getKeyMap();
                KeyStroke[] keys = map.keys();

                for (int j = 0; j < keys.length; j++)
                {
                    if (map.get(keys[j]) instanceof String) {                        
                        String action = (String)map.get(keys[j]);                        
                        if (this.host.getUiProxy().isEnabledinSourceView(action))
                        {
                            // The plain area binds by action name through its action and input
                            // maps; the syntax view takes the stroke directly.
                            plainView.getActionMap().put(
                                action, new ActionBinding(this, action));
                            plainView.getInputMap().put(keys[j], action);                          
                        }
                    }	
                }
            }
        }
        else
        {
            if (richView != null)
            {
                InputMap map = host.getStore().getKeyMap();
                KeyStroke[] keys = map.keys();
                for (int j = 0; j < keys.length; j++)
                {
                    if (map.get(keys[j]) instanceof String) {                        
                        String action = (String)map.get(keys[j]);                        
                        if (this.host.getUiProxy().isEnabledinSourceView(action))
                        {
                            richView.getKeyBindings().addBinding(keys[j], new ActionBinding(this, action));       
                        }
                    }     
                }
            }
        }
    }
    
    // Forwards the bound action name to the host. Exceptions are printed so they do not escape the
    // key dispatch.
    static class ActionBinding extends AbstractAction
    {
		private final SourceEditor editor;
    	String actionName = null;
        public ActionBinding(SourceEditor editor, String name)
        {
        	this.editor = editor;
            actionName = name;    
        }

        public void actionPerformed(ActionEvent e)
        {
            try
            {        
                editor.host.getUiProxy().doAction(actionName, e);
            }
            catch(Exception _ex)
            {
                _ex.printStackTrace();
            }
        }
    }

	static class UndoHistory extends UndoManager{
		private final SourceEditor editor;

		UndoHistory(SourceEditor editor)
		{
			this.editor = editor;
		}
		
        /**
         * Labels run from the oldest edit up to and including the next undoable one. When nothing
         * can be undone, editToBeUndone gives null, indexOf returns -1, and the list is empty.
         */
        public Vector undoNames()
        {
            Vector labels = new Vector();
            UndoableEdit edit = editToBeUndone();
            
            int limit = edits.indexOf(edit);            
            for (int m = 0; m <= limit; m++)
            {
                labels.add(edits.elementAt(m).getUndoPresentationName());
            }
            return labels;
        }

        public Vector redoNames()
        {
            Vector labels = new Vector();
            UndoableEdit edit = editToBeRedone();
            
            // Labels run from the next redoable edit up to the newest one.
            int limit = edits.indexOf(edit);            
            if (limit < 0) return labels;
            for (int m = limit; m < edits.size(); m++)
            {
                labels.add(edits.elementAt(m).getRedoPresentationName());
            }
            return labels;
        }
    }

	// Non-static so it can reach undoManager and host; every edit also notifies the host.
	class UndoListener implements UndoableEditListener
	{
		public void undoableEditHappened(UndoableEditEvent event)
		{
            undoManager.addEdit(event.getEdit());
            host.getUiProxy().mouseClicked(null);
        }
    }
    
    // Settings for the syntax view only. The font comes from the host's font name and size.
    ViewSettings createSettings()
    {
    	ViewSettings settings 
    	  = new ViewSettings();
		
    	settings.defaultStyles = new DefaultStyles();
    	settings.defaultStyles.loadDefaults();
    	settings.keyListener = new AutoCloseKeyListener();
    	
		settings.editable  = true; 
		settings.blockCaret   = false;
		settings.caretVisible       = true;
		settings.caretBlinks       = true;
		settings.electricScroll   = 0;
		settings.columns      = 80;
		settings.rows           = 25;
		settings.highlighter      = SyntaxHighlighter.createDefault();
		settings.caretColor      = Color.BLACK;
		settings.selectionColor = new Color(0xCCCCFF);
		settings.lineHighlightColor       = new Color(0xe0e0e0);
		settings.lineHighlight        = true;
		settings.bracketHighlightColor        = Color.BLACK;
		settings.bracketHighlight     = true;
		settings.eolMarkerColor   =  new Color(0x009999);
		settings.eolMarkers               = false;
		settings.paintInvalid       = false;
		settings.font     = new Font(
				host.getFontName(), Font.PLAIN, 
				host.getFontSize());
		
		return settings;		
    }
    
    EditorSettings host;
    
    // Text before and after the body. getFullText puts them back around the view text when the
    // store is ready.
    String prefix = new String();
    String suffix = new String();
    // Baseline for isDirty, set by loadContent.
    String rawText = new String();
    String lastText = new String();
    String filePath = new String();
    String lastKeyText = new String();

    int mark = 0;
    
    String htmlHeader = "<html>\n" + "    <head>\n" + "        <title></title>\n" + "    </head>\n" + "    <body>\n";
    String htmlFooter = "    </body>\n" + "</html>";

    boolean locked = false, modified = false, forceModified = false;
    String lineSeparator;
    
    EditorTextView richView = null;
    JTextArea plainView = null;
    public boolean resetOnFocus = true;
    boolean usePlainArea = true;

    UndoHistory undoManager = null;
    // Shared by every instance.
    private static Object viewLock = new Object();
    private boolean errorShown= false;

    boolean hasSnapshot = true;
}
