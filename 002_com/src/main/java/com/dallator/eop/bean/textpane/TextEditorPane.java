package com.dallator.eop.bean.textpane;

import com.dallator.eop.bean.app.EditorApplication;
import com.dallator.eop.bean.attribute.editor.ErrorDialog;
import com.dallator.eop.bean.textpane.attribute.editor.SyntaxEditorKit;
import com.dallator.eop.editor.util.FontUtil;

import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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

/**
 *		Scrollable source text editor pane for sources loaded
 *		through {@link EditorApplication}
 */
public class TextEditorPane
    extends JScrollPane
	implements KeyListener
{
	EditorApplication application;
	String prefix = new String();
	String suffix = new String();
	String processedText = new String();
	String pendingText = new String();
	String sourceName = new String();
	String lastText = new String();
	
	int wrapWidth = 0;
	
	String htmlHeader =
		  "<html>\n"
		+ "    <head>\n"
		+ "        <title></title>\n"
		+ "    </head>\n"
		+ "    <body>\n";

	String htmlFooter =
		  "    </body>\n"
		+ "</html>";

	boolean modified = false;
	boolean changed = false;
    boolean dirty = false;
    String lineSeparator;
    JEditorPane editorPane = null;
	public boolean focusOnRequest = true;
	boolean readOnly = true;


	GroupingUndoManager undoManager = null;
	private static Object lock = new Object();
	private boolean syntaxEnabled = true;
	private boolean lineWrap = true;
	private SyntaxEditorKit editorKit = null;
	private MouseListener popupListener = null;
	private boolean errorShown = false;
	
	boolean pristine = true;
	
    private final List popupActions = new ArrayList();
    
    public final static String EMPTY = "";
    
    
	/**
	 *	Property constant to indicate when edit lines should be wrapped.
	 */
	public static final String LINES_WRAP_PROPERTY = "lines-wrap-change";


	//---------------------------------------------------------------------------------------------
	

	public TextEditorPane(final EditorApplication app)
	{
		popupActions.add("UNDO");
		popupActions.add("REDO");
        popupActions.add(EMPTY);
		popupActions.add("COPY");
		popupActions.add("PASTE");
		
		application = app;
		readOnly = !app.isWritable();
		undoManager = new GroupingUndoManager(this);
		undoManager.setLimit(application.getSourceManager().getUndoLimit());

        application.getSourceManager().registerAction((Object) "UNDO");
        application.getSourceManager().registerAction((Object) "REDO");

		JTextArea jta = new JTextArea();

		synchronized (lock)
		{

			editorPane = new JEditorPane()
			{
				@Override
				public boolean getScrollableTracksViewportWidth()
				{
					if (app.isLineWrap())
					{
						return true;
					}
					else
					{
						return super.getScrollableTracksViewportWidth();
					}
				}

			};

			editorPane.setFont(new Font(app.getFontName(), Font.PLAIN, app.getFontSize()));
			editorPane.setMargin(new Insets(2, 10, 2, 20));
			installEditorKit();
		}

		setViewportView(editorPane);
		editorPane.setDragEnabled(application.isDragEnabled());
        editorPane.addKeyListener(this);
		editorPane.getDocument().addUndoableEditListener(new UndoTracker());
		editorPane.setEditable(!application.isReadOnly());
		editorPane.addMouseListener(new ReleaseClickHandler(this));
        lineSeparator = System.getProperty("line.separator");
	}

	public boolean isSyntaxEnabled()
	{
		return syntaxEnabled;
	}

	public void setSyntaxEnabled(boolean syntaxEnabled)
	{
		boolean oldValue = !syntaxEnabled;
		this.syntaxEnabled = syntaxEnabled;
		firePropertyChange("syntax-change", oldValue, this.syntaxEnabled);
		refreshUi();
	}

	private void installEditorKit()
	{
		editorKit = new SyntaxEditorKit(application.isWritable(), application.isLineWrap());
		editorPane.setEditorKit(editorKit);
		addPropertyChangeListener(editorKit);
		popupListener = new PopupHandler(this);
		editorPane.addMouseListener(popupListener);
	}


	public void setChanged(boolean changed)
	{
		this.changed = changed;
	}
	public boolean isChanged()
	{
		return changed;
	}

    public void keyReleased(KeyEvent e)
    {
		if(!editorPane.getText().equals(this.lastText))
		{
			setChanged(true);
		}
	}
	
    public void keyPressed(KeyEvent e)
    {
		lastText = editorPane.getText();

		if(!application.hasKeyBindings())
		{
			String operatingSystem = System.getProperty("os.name");
			if(operatingSystem.toLowerCase().indexOf("mac") !=-1)
			{
				if(e.getKeyCode() == KeyEvent.VK_C && e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK)
				{
					((JTextComponent)e.getSource()).copy();
				}
				else if(e.getKeyCode() == KeyEvent.VK_X && e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK)
				{
					((JTextComponent)e.getSource()).cut();
				}
				else if(e.getKeyCode() == KeyEvent.VK_V && e.getModifiersEx() == KeyEvent.CTRL_DOWN_MASK)
				{
					((JTextComponent)e.getSource()).paste();
				}
			}
		}
	}
	
    public void keyTyped(KeyEvent e)
    {
	}
	
    public void cut2()
    {
		editorPane.cut();
		keyReleased(null);
	}

    public void paste2()
    {
		editorPane.paste();
		keyReleased(null);
	}
	
    public void copy2()
    {
		editorPane.copy();
	}
	
	/**
	 *	Replace the currently selected text with the provided text. If there
	 *	is no current selection (a cursor position) then the text is inserted
	 *	at the current cursor position.
	 *
	 *	Removal of the selection and insertion of the new text are grouped
	 *	into a single undo step.
	 * 
	 *	@input text
	 */
	public void replaceSelection(String text)
	{		
		boolean wasGrouping = undoManager.isGrouping();
		
		try
		{
			int len = text.length();
			final int pos = editorPane.getSelectionStart();
			final int sel = editorPane.getSelectionEnd() - pos;
			
			if ( 0 != sel)
			{
				if ( 0 < len && !wasGrouping)
				{
					undoManager.setGrouping(true);
				}
				
				editorPane.setSelectionEnd(pos);
				editorPane.getDocument().remove(pos, sel);
			}
			
			if ( 0 < len )
			{
				editorPane.getDocument().insertString(pos, text, null);
			}
		}
		catch (BadLocationException e) { }
		finally
		{
			if ( !wasGrouping)
			{
				undoManager.setGrouping(false);
			}
		}
	}
	
	public void insertText(String str)
	{
		try
		{
            editorPane.getDocument().insertString(editorPane.getCaretPosition(), str, null);
		}
		catch(BadLocationException e){}
	}
	
	public boolean hasSelection()
	{
		return editorPane.getSelectedText()!=null;
	}
	
	public void setEditableLater(final boolean readOnlyValue)
	{
		javax.swing.SwingUtilities.invokeLater(
			new Runnable()
			{
				public void run()
				{
					editorPane.setEditable(readOnlyValue);
				}
			});
	}
	
	/**
	 *	Select the entire text in the editor area.
	 */
	public void selectAll()
	{
		editorPane.selectAll();
	}
	
	/**
	 *	Set the undo limit for the source edit buffer.
	 */
	public void setUndoLimit(int limit)
	{
		undoManager.setLimit(limit);
	}
	
	/**
	 *	Undo a single step back in the edit buffer.
	 */
	public void undo2()
	{

		undoSteps(1);
	}
		
	/**
	 *	Redo a single step forward in the edit buffer.
	 */
	public void redo()
	{
		redoSteps(1);
	}	
	
	/**
	 *	Undo the specified number of steps in the edit buffer.
	 */
	public void undoSteps(int number)
	{
		try
		{
			for ( int i = 0; i < number; i++)
			{
				if ( undoManager.canUndo())
				{
					undoManager.undo();
				}
			}
		}
		catch ( CannotUndoException e )
		{
			e.printStackTrace();
		}

        application.getCommandController().mouseClicked(null);
		keyReleased(null);
    }
	
	/**
	 *	Redo the specified number of steps in the edit buffer.
	 */
	public void redoSteps(int number)
	{
		try
		{
			for ( int i = 0; i < number; i++)
			{
				if ( undoManager.canRedo())
				{
					undoManager.redo();
				}
			}
		}
		catch ( CannotUndoException e )
		{
			e.printStackTrace();
		}

        application.getCommandController().mouseClicked(null);
		keyReleased(null);
    }

	/**
	 *	Return true when the source buffer can perform an undo operation.
	 */
	public boolean canUndo()
	{
		return undoManager.canUndo();
	}
	
	/**
	 *	Return true when the source buffer can perform a redo operation.
	 */
	public boolean canRedo()
	{
		return undoManager.canRedo();
	}
	
	/**
	 *	Return a vector of the presentation names of the edits that will be
	 *	undone...
	 */
	public Vector getUndoNames()
	{
		return undoManager.getUndoPresentationNames();
	}
	
	/**
	 *	Return a vector of the presentation names of the edits that will be
	 *	redone...
	 */
	public Vector getRedoNames()
	{
		return undoManager.getRedoPresentationNames();
	}
	
	/**
	 *	Reload the current source from the source manager into the source buffer,
	 *	keeping the caret position marked by the source manager.
	 */
	
	protected void reloadSource()
	{
		if ( !application.getSourceManager().hasSource())
		{
			return;
		} 
		
		prefix = EMPTY;
		suffix = EMPTY;
		sourceName = application.getSourceManager().getSourceName();
        processedText = application.getSourceManager().getMergedSource(false, null, application.getSourceContext());
        dirty = 0 <= application.getSourceManager().changeIndex;
				
		int caret = application.getSourceManager().getCaretOffset(processedText);
		StringBuffer baggage = new StringBuffer(processedText);
		String cookie = EMPTY;
		
		//  Insert a marker not yet present in the text at the caret so that the
		//  caret position survives preprocessing
		if ( 0 <= caret )
		{
			StringBuffer bakedCookie = new StringBuffer();
			while (processedText.indexOf(cookie) != -1)
			{
				bakedCookie.append((int)(Math.random()*Integer.MAX_VALUE));
				cookie = new StringBuffer().append(EMPTY).append(bakedCookie).append("$ -->").toString();
			}
			
			baggage.insert(caret, cookie);
		}
		
		processedText = baggage.toString();
		processedText = preprocess( baggage.toString());
		
		if ( application.isBodyEditing() )
		{
			//  Extract editable body placing the surrounding text in the prefix
			//  and suffix attributes.
			final int bodyOffset = FontUtil.findBodyStart( processedText );
			final int trailOffset = FontUtil.findBodyEnd( processedText );
			
			if ( trailOffset > bodyOffset )
			{
				prefix = processedText.substring( 0, bodyOffset );
				suffix = processedText.substring( trailOffset+1 );
				processedText = processedText.substring( bodyOffset, trailOffset+1 );
				int bodyCaret = caret - bodyOffset;
			}
			else if ( bodyOffset == trailOffset+1 )
			{
				processedText = EMPTY;
			}
		}
		

        processedText = FontUtil.prepareSource( processedText );

		setText( processedText );
		
		try
		{
			String initial = editorPane.getText();
			
			baggage = new StringBuffer(initial);
			int cookieCaret = baggage.indexOf(cookie);
			
			if ( -1 != cookieCaret )
			{
				int bond = cookieCaret + cookie.length();
				
				String prelude = baggage.substring(0, cookieCaret);
				int indent = prelude.lastIndexOf("\n");
				int jounce = baggage.indexOf("\n", cookieCaret);
				
				int dishpresox = prelude.lastIndexOf("");
				int dishpresoo = prelude.lastIndexOf("");
				
				//  Test for preceding line feed and indention followed by nothing-but-the-cookie followed by line feed
				if ( 0 <= indent
				&& 0 <= jounce
				&& jounce > indent
				&& ( -1 == dishpresox || dishpresox < dishpresoo)
				&& baggage.substring(indent+1, jounce).trim().equals(cookie))
				{
					cookieCaret = indent+1;
					bond = jounce+1;
				}
				
				
				baggage.delete(cookieCaret, bond);
				setText( baggage.toString());
				
				editorPane.setCaretPosition(cookieCaret);
			}
		}
		catch ( Exception e )
		{
			//  Should not happen but need to catch
			e.printStackTrace();
		}

        processedText = baggage.toString();
    }
	
	/**
	 *	Load the source with the given reference from the source manager
	 *	into the editing pane.
	 *	
	 *	@input reference key of the source to be loaded
	 */
	public void loadSource(String reference) throws Exception
	{
		setSourceText(reference, application.getSourceManager().loadSource(reference, application.getSourceContext()));
	}
	
	/**
	 *	Load the editing pane with the given text and assign the reference
	 *	as the source name.
	 *	@input reference key of the source
	 *	@input sourceText content to load
	 */
	public void setSourceText(String reference, String sourceText)
	{
		prefix = EMPTY;
		suffix = EMPTY;
		
		if (application.isBodyEditing())
		{
			sourceText = extractBody(sourceText);
		}
		
		setText(sourceText);
		sourceName = reference;
	}

	/**
	 *	Send update to editor pane with extracted body data from sourceText
	 *	and assign the provided name as the store reference.
	 */
	public void setSourceWithName(String name, String src)
	{
		if (application.isBodyEditing())
		{
			//  Extract the editable body.
			final int bodyOffset = FontUtil.findBodyStart(src);
			final int trailOffset = FontUtil.findBodyEnd(src);
			
			if (trailOffset > bodyOffset)
			{
				src = src.substring(bodyOffset, trailOffset+1);
			}
			else if (bodyOffset == trailOffset+1)
			{
				src = EMPTY;
			}
		}
		
		setText(src);
		sourceName = name;
	}
	
	/**
	 *	Set text and reset undo
	 */
	public void setText(String value)
	{
		undoManager.discardAllEdits();
		
        String base;

        if (lineSeparator.equals("\r"))
        {
            base = FontUtil.convertLineBreaksCr(value);
        }
        else
        {
            base = FontUtil.convertLineBreaks(value);
        }

		editorPane.setText(base);

		clearUndoHistory();
	}
	
	/**
	 *	Indicate that edit lines should be wrapped.
	 */
	public void setLineWrap(boolean lineWrap1)
	{
		boolean oldValue = !lineWrap1;
		this.lineWrap = lineWrap1;
		firePropertyChange(LINES_WRAP_PROPERTY, oldValue, this.lineWrap);
		refreshUi();
	}

	private void refreshUi()
	{
		javax.swing.SwingUtilities.invokeLater(
			new Runnable()
			{
				public void run()
				{
					editorPane.updateUI();
				}
			});
	}
	
	/**
	 *	Retrieve the full text of the document. In body editing mode the
	 *	retained prefix and suffix are put around the edited text.
	 *
	 *	@return text content of the document to save or export
	 */
	public String getText()
	{
        String fullText = null;

		if ( application.isBodyEditing() )
		{
			//  The full document data includes the prefix and suffix data
			//  retained when the body was extracted.
			
			if ( 0 == prefix.length() )
			{
				prefix = htmlHeader;
			}
				
			if ( 0 == suffix.length() )
			{
				suffix = htmlFooter;
			}
			
			fullText = new String(new StringBuffer().append(prefix).append(editorPane.getText()).append(suffix).toString());
		}
		else
		{
			fullText = new String(editorPane.getText());
		}
		
		return FontUtil.prepareOutput(fullText);
	}

    public void saveToFile(String fileName) throws IOException
    {
           String s = getText();
           
           FileWriter writer = new FileWriter(fileName);
        try
        {
           writer.write(s);
        }
        finally
        {
           writer.close();
        }
    }

    public String getRawText()
    {
        return editorPane.getText();
    }

	private String buildText()
	{
        String fullText = null;

		if ( !application.isBodyEditing() && getRawText().indexOf("<html")<0)
		{
			if ( prefix != null && 0 == prefix.length() )
			{
				prefix = htmlHeader;
			}
				
			if ( suffix != null && 0 == suffix.length() )
			{
				suffix = htmlFooter;
			}

			fullText = new String(new StringBuffer().append(prefix).append(editorPane.getText()).append(suffix).toString());
		}
		else
		{
			fullText = new String(editorPane.getText());
		}

        return FontUtil.prepareOutput(fullText);
	}

    public void restoreFromText()
    {
        String sourceText = buildText();

		if ( application.isBodyEditing())
		{
            sourceText = getRawText();
            final int bodyOffset = FontUtil.findBodyStart(sourceText);
			final int trailOffset = FontUtil.findBodyEnd(sourceText);

			if ( trailOffset > bodyOffset )
			{
				prefix = sourceText.substring( 0, bodyOffset );
				suffix = sourceText.substring( trailOffset+1 );
				sourceText = sourceText.substring( bodyOffset, trailOffset+1 );
			}
			else if ( bodyOffset == trailOffset+1)
			{
				sourceText = EMPTY;
			}
        }

        setText(sourceText);
    }
	
	/**
	 *	Return the  name used to reference the editor document source.
	 */
	public String getSourceName()
	{
		return sourceName;
	}

	/**
	 *	Force the dirty indicator on or off.
	 */
    public void setDirty(boolean dirty)
    {
        this.dirty = dirty;
    }

	/**
	 *	Return true when the dirty indicator is set or the current text differs
	 *	from the text it was loaded from.
	 */
    public boolean isModified()
    {
        boolean equal = false;
        equal = editorPane.getText().equals(processedText);

        return dirty || equal == false;
    }
	
    public void onDispose()
    {
    }
	
    public void requestFocus()
    {
		editorPane.requestFocus();

		//  Don't load source on focus when focusOnRequest has been set false...
        if ( 1 == application.getViewManager().getViewMode()
		&&   focusOnRequest)
        {
            reloadSource();

            undoManager.discardAllEdits();
            
            application.getCommandController().mouseClicked(null);
        }
    }
	
	/**
	 *	Forward the drag enabled setting to the editor pane
	 */
	public void setDragEnabled(boolean flag)
	{
		editorPane.setDragEnabled(flag);
	}
	
	/**
	 *	Clear  clears and clean out this pane and the default 
	 *	implementation has to be invoked by inheriting containers
	 */
    public void clear()
    {
        prefix = null;
        suffix = null;
        dirty = false;

        processedText = null;
        pendingText = null;
        sourceName = null;
        
        if ( null != editorPane )
		{
			editorPane.setText(EMPTY);
		}
    }

	/**
	 *	Clear the dirty state and the text the edit content was loaded from.
	 */
    public void markClean()
    {
        dirty = false;

        processedText = null;
    }

    /**
	 *	Preprocess content of the editor pane with the registered pretty printer
	 *	and validate it when validation is enabled.
	 *
	 *	@input content to be processed
	 *	@output processed content
	 */
	private String preprocess(String content)
    {
		String tempData = null;
        final String errorTitle = "Error clean up";
        
        try
        {
            tempData = content;
            
            if (application.getPrettyPrinter() != null && application.getPrettyPrinter().getMode().equals("always"))
            {
                throw new Exception();
            }
			
            if ( application.isValidating() )
            {
				application.getSourceManager().validate(content, application.isValidating());
            }
		}
        catch ( Exception e )
        {
            try
            {
                if(application.getPrettyPrinter() != null && !application.getPrettyPrinter().getMode().equals("off"))
                {
                    content = application.getPrettyPrinter().format(content, e.getMessage());

                    if ( application.isValidating() )
                    {
                        application.getSourceManager().validate(content, application.isValidating());
                    }

					final String modifiedBody = extractBody(content);
					final String originalBody = extractBody(tempData);

					if ( !originalBody.trim().equalsIgnoreCase(modifiedBody.trim()))
					{
						dirty = true;
					}
                }
                else
                {
                    final String message = e.getMessage();

					final Runnable task = new Runnable()
					{
						public void run()
                        {
                            new ErrorDialog(application, errorTitle, message, 0).show();
                            errorShown = false;
                        }
                    };

                    if (!errorShown)
                    {
                        SwingUtilities.invokeLater(task);

                        errorShown = true;
                    }
                }
            }
            catch (Exception ex)
            {
                //  Handle when exception thrown by fallback basic pretty print process...
                final String message = ex.getMessage();

				final Runnable task = new Runnable()
				{
					public void run()
                    {
                        application.getBusyIndicator().setBusy(false);
                        new ErrorDialog(application, errorTitle, message, 0).show();
                        errorShown = false;
                    }
                };

                if (!errorShown)
                {
                    SwingUtilities.invokeLater(task);

                    errorShown = true;
                }
            }
        }

		application.getBusyIndicator().setBusy(false);
		
		return content;
    }

	/**
	 *	Extract the body of the content, keeping the text before and after it
	 *	in the prefix and suffix attributes.
	 */
	private String extractBody(String content)
	{
        int bodyOffset = FontUtil.findBodyStart(content);
		int trailOffset = FontUtil.findBodyEnd(content);
		
		if ( trailOffset > bodyOffset
		&&   bodyOffset > 0 )
		{
			prefix = content.substring( 0, bodyOffset );
			suffix = content.substring( trailOffset+1 );
			content = content.substring( bodyOffset, trailOffset+1 );
		}

        return content;
    }


    /**
	 *	Release listeners held by this pane and clear its content.
	 */
	public void dispose()
	{
		if ( null != popupListener )
		{
			((PopupHandler)popupListener).clearMenu();
			editorPane.removeMouseListener(popupListener);
		}

		if ( null != editorKit )
		{
			removePropertyChangeListener(editorKit);
		}

		clear();
		
        application = null;

	}

	/**
	 *	Discard all edits of the undo manager and clear the pristine flag.
	 */
	void clearUndoHistory()
	{
		undoManager.discardAllEdits();
		
		pristine = false;
	}

	

	/*
	 *	Apply menu and tool bar actions to allow keyboard interface driven
	 *	action to be used, like menu item enable show/hide, ctrl x/c/v
	 */
	public void registerActions()
	{
		if ( null != editorPane )
		{
			InputMap imap = application.getSourceManager().getInputMap();
			KeyStroke[] strokes = imap.keys();
			
			for ( int i = 0; i < strokes.length; i++ )
			{
				if ( imap.get( strokes[i]) instanceof String )
				{
					String name = (String)imap.get( strokes[i]);
					
					if ( application.getCommandController().hasCommand(name))
					{
						editorPane.getActionMap().put(name, 
							new ActionBinding(this, name));
						editorPane.getInputMap().put(strokes[i], name);
					}
				}
			}
		}
	}


	/**
	 *	Return the underlying editor pane.
	 *
	 *	@return editor pane
	 */
	public JEditorPane getEditorPane()
	{
		return editorPane;
	}

	//---------------------------------------------------------------------------------------------
	//  Private internal class use supporting edit pane utility and distribution
	//---------------------------------------------------------------------------------------------

    static class PopupHandler
			extends MouseAdapter
			implements ActionListener
	{
		boolean menuBuilt;
        JPopupMenu popupMenu;
		private final TextEditorPane owner;

		
		/**
		 *	Forward the action command of a menu item to the command controller,
		 *	printing any exception raised.
		 *
		 *	@input event source for the action command
		 */
		public void actionPerformed(ActionEvent evt)
		{
			final String key = evt.getActionCommand();
			
			try
			{
				owner.application.getCommandController().execute(key, evt);
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
		}
	    
	    public PopupHandler(TextEditorPane owner)
		{
	        this.owner = owner;
			menuBuilt = false;
	        popupMenu = null;
			popupMenu = new JPopupMenu();
	    }
	
	
		private void buildMenu()
		{
			if ( popupMenu != null )
			{
				popupMenu = new JPopupMenu();
			}

	        JMenuItem item = null;
			
			//  Add action items from the editor commands pulled from action manager
			for ( int i = 0; i < owner.popupActions.size(); i++ )
			{
				String key = (String)owner.popupActions.get(i);
				Action action = owner.application.getSourceManager().getAction(key);
				
				item = new JMenuItem(owner.application.getResources().getString(key));
	            
				item.setActionCommand(key);
				
				if ( null != action.getValue("SmallIcon"))
				{
					item.setIcon(((Icon)action.getValue(Action.SMALL_ICON)));
				}
				
	            item.addActionListener(this);
				
				//  Menu item enable state is taken from the command controller
				boolean enable = owner.application.getCommandController().isEnabled(key);
				item.setEnabled(enable);

				popupMenu.add(item);
			}
		    
		}
	
		//  Both mouse pressed and mouse released are checked for the
		//  popup trigger since platforms differ in which one triggers it.
	
	    public void mousePressed(MouseEvent evt)
		{
	        handlePopup(evt);
	    }
	
	    public void mouseReleased(MouseEvent evt)
		{
	        handlePopup(evt);
	    }
	
	
	    void handlePopup(MouseEvent evt)
		{
	        if (evt.isPopupTrigger())
			{
				//  A click outside the current selection moves the caret
				//  to the clicked position before the menu is shown.
				
				try
				{
					int pos = owner.editorPane.viewToModel(new Point(evt.getX(), evt.getY()));
					
					if ( pos < owner.editorPane.getSelectionStart()
					||   pos > owner.editorPane.getSelectionEnd())
					{
						owner.editorPane.setCaretPosition(pos);
					}
				}
				catch ( Exception e )
				{
				}

				if ( !menuBuilt )
				{
		            buildMenu();
					menuBuilt = true;
				}
				
	            showMenu(evt);
	            evt.consume();
	        }
	    }
	
	
		void clearMenu()
		{
			popupMenu.removeAll();
		}
	
	
	    void showMenu(MouseEvent evt)
		{
			MenuElement sub[] = popupMenu.getSubElements();
			JMenuItem mitem = null;
			
	        for ( int i = 0; i < sub.length; i++)
			{
				mitem = (JMenuItem)sub[i];
				mitem.setEnabled(owner.application.getCommandController().isEnabled(mitem.getActionCommand()));
			}
			
	        popupMenu.show(evt.getComponent(), evt.getX(), evt.getY());
		}
	}//End PopupHandler
	

	class PropertyLogger implements PropertyChangeListener
	{
	   public void propertyChange(PropertyChangeEvent pce)
	   {
			System.out.println("event : " + pce.getPropertyName());
	   }
	}

    static class ReleaseClickHandler
            extends MouseAdapter
	{
		private final TextEditorPane owner;
        ReleaseClickHandler(TextEditorPane owner)
        {
            this.owner = owner;
        }

        public void mouseReleased(MouseEvent evt)
        {
            owner.application.getCommandController().mouseClicked(null);
        }
    }


    static class ActionBinding
		extends AbstractAction
	{
		String actionName;
		private final TextEditorPane owner;

		/**
		 *	Forward the bound action name to the command controller,
		 *	printing any exception raised.
		 *
		 *	@input event source for the action command
		 */
		public void actionPerformed(ActionEvent evt)
		{
			try
			{
				owner.application.getCommandController().execute(actionName, evt);
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
		}
		
		public ActionBinding(TextEditorPane owner, String actionName )
		{
            this.owner = owner;

			this.actionName = null;
			this.actionName = actionName;
		}
	}//End ActionBinding
	
	/**
	 *	UndoManager which handles grouping of edits before adding it to its internal list.
	 *	All incoming edits are added to a current group UndoableEdit.
	 *
	 *	Grouping begins when setGrouping(true) is called and ends when setGrouping(false) is called;
	 */
	static class GroupingUndoManager extends UndoManager
	{
		private boolean grouping;
		private UndoManager currentGroup;
		private final TextEditorPane owner;

		GroupingUndoManager(TextEditorPane owner)
		{
			this.owner = owner;
		}

		/**
		 *	Adds an undoable edit. If isGrouping() returns true, the edit
		 *	will be added to a current grouping manager. If isGrouping()
		 *	returns false, then the operation will be forwarded to the manager's
		 *	super addEdit(anEdit) method.
		 */
		public synchronized boolean addEdit(UndoableEdit edit)
		{

			boolean retVal = true;
			
			if ( !isGrouping())
			{
				retVal = super.addEdit(edit);
			}
			else
			{
				if ( null != currentGroup && currentGroup.isInProgress() )
				{
					retVal = currentGroup.addEdit(edit);
				}
				else
				{
					currentGroup = new UndoManager();
					currentGroup.addEdit(edit);
					retVal = super.addEdit(currentGroup);
				}
			}
			
			return retVal;
		}
		
		/**
		 *	End the current grouping (if there is one) and then have the undo
		 *	manager perform the undo(). This helps prevent the current grouping
		 *	from being ordered incorrectly when an undo() operation is performed.
		 */
		public synchronized void undo() throws CannotUndoException
		{
			//  When an undo is called, end any active grouping first.
			setGrouping(false);
			super.undo();
		}
		
		/**
		 *	Set the state of grouping undoable edits or not. Returns the
		 *	previous value of this state.
		 */
		boolean setGrouping(boolean val)
		{
			boolean old = isGrouping();
			
			grouping = val;
			
			//  When the state changes, terminate the in-flight grouping...
			
			if ( old != val
			&&   null != currentGroup )
			{
				currentGroup.end();
				currentGroup = null;
			}
			
			return old;
		}
		
		/**
		 *	Return true when the undo manager is currently grouping edits. Edits
		 *	are then collected in the currentGroup UndoManager instance, which is
		 *	added to this manager as a single edit.
		 */
		final boolean isGrouping()
		{
			return grouping;
		}		
		
		public Vector getUndoPresentationNames()
		{
			Vector vector = new Vector();
			UndoableEdit edit = editToBeUndone();
			int index = edits.indexOf(edit);

			for (int i = 0 ; i <= index ; i++)
			{
				vector.add(((UndoableEdit)edits.elementAt(i)).getUndoPresentationName());
			}
			
			return vector;
		}
		
		public Vector getRedoPresentationNames()
		{
			Vector vector = new Vector();
			UndoableEdit edit = editToBeRedone();
			int index = edits.indexOf(edit);
			if (index < 0)
			{
				return vector;
			}
			
			for (int i = index ; i < edits.size() ; i++)
			{
				vector.add(((UndoableEdit)edits.elementAt(i)).getRedoPresentationName());
			}
			
			return vector;
		}
	}//End GroupingUndoManager
	
	class UndoTracker implements UndoableEditListener
	{
		public void undoableEditHappened (UndoableEditEvent event)
		{
			undoManager.addEdit(event.getEdit());
            application.getCommandController().mouseClicked(null);
		}
	}//End UndoTracker

}
