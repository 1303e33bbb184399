package com.dallator.eop.bean;

import com.dallator.eop.bean.custom.BeanBase;
import com.dallator.eop.bean.model.DialogFactory;
import com.dallator.eop.bean.model.DocumentModel;
import com.dallator.eop.bean.dialogs.ColorChooserDialog;
import com.dallator.eop.editor.CaretPosition;
import com.dallator.eop.editor.DialogHost;
import com.dallator.eop.editor.EditorListener;
import com.dallator.eop.editor.EditorSession;
import com.dallator.eop.editor.ISwingEditorApplet;
import com.dallator.eop.editor.StyleRegistry;
import com.dallator.eop.editor.core.EditorCore;
import com.dallator.eop.editor.core.EditorModel;
import com.dallator.eop.editor.util.LangBase;
import com.dallator.eop.editor.util.ResourceUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.tree.TreeNode;

/**
 * Editor bean which exposes the settings, commands and dialogs
 * of the editor environment.
 */
public class EditorBean extends BeanRegistry
{
  /**
   * Set only by setBorderColor and never cleared. It records that a border color was supplied at
   * some point, not which one.
   */
  private boolean backColorSet = false;
  /**
   * Set only by setHighlightColor and never cleared.
   */
  private boolean foreColorSet = false;
  /**
   * Read by getEditMode and written only by setEditModeValue. setEditMode goes to env and leaves
   * this field unchanged, so the two can differ.
   */
  private String editMode = "enabled";

  /**
   * Starts empty rather than null, so getSourceText returns null only after null has been passed
   * to setSourceText.
   */
  String sourceText = "";

  public EditorBean()
  {
        // env comes from the base constructor and must exist before the product name is set.
        // Unlike the keyed constructor, a failure here is not caught.
        super();
    env.getDialogFactory().setProductName("edit-on\u00ae Pro by Example Software");
    productName = "edit-on Pro";
  }


  /**
   * Constructs an <code>EditorBean</code> object.
   * @param key        the license key
   * @param format     the document markup format
   * @param language   the gui language
   * @param frame      the frame setting
   * @param title      the window title
   */
  public EditorBean(String key,
            String format,
            String language,
            String frame,
            String title)
  {
    super(key, format, language, frame, title);
    // A failure while setting the product name is swallowed, so the object is still built and
    // productName is still assigned.
    try
    {
      env.getDialogFactory().setProductName("edit-on\u00ae Pro by Example Software");
    }
    catch (Exception e)
    {}
    productName = "edit-on Pro";
  }


  /**
   * Create the editor session instance.
   */
  protected void initEditor()
  {
    try
    {
      // On failure the exception is only printed and session keeps its previous value. setLanguage
      // and setTitle dereference session and need it set.
      session = new EditorSession(true);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Set the user language.
   * @param language  the language to set
   */
  public void setLanguage(String language)
  {
    // The environment is updated before the frame. session must already be initialized, or the
    // second call throws NullPointerException.
    env.setLanguage(language);
    session.getFrame().setLanguage(language);
  }

  /**
   * @return the build info string
   */
  public String getBuildInfo()
  {
    return env.getBuildInfo();
  }

  /**
   * Turn track changes on/off
   * @param state  the state to set
   */
  public void setTrackChanges(boolean state)
  {
    env.getUpdateManager().setTrackChanges(state);
  }

  /**
   * @return the document title
   */
  public String getDocumentTitle()
  {
    return env.getDocumentTitle();
  }

  /**
   * @return a language base object
   *
   */
  public LangBase getLangBase()
  {
    return env.getLangBase();
  }

  /**
   * Retrieve the list of toolbar items.
   * @param xml the xml content of a gui control file
   * @return the gui element list
   */
  public Vector getToolbarItems(String xml)
  {
    return env.getEditor().getToolbarItems(xml);
  }
  
  public Vector getPluginItems(String xml)
  {
    return env.getEditor().getPluginItems(xml);
  }
  
  

  /**
   * Retrieve a list of all undo actions
   */
  public Vector getUndoHistory()
  {
    // Document kind 0 uses getEditor(); any other kind uses the source editor. The same test
    // appears in getRedoHistory, undo and redo. Keep all four in step so history and undo target
    // the same editor.
    if (env.getDialogFactory().getDocumentKind() == 0) return env.getEditor().getUndoHistory();
    else return env.getSourceEditor().getUndoHistory();
  }

  /**
   * Retrieve a list of all redo actions
   */
  public Vector getRedoHistory()
  {
    if (env.getDialogFactory().getDocumentKind() == 0) return env.getEditor().getRedoHistory();
    else return env.getSourceEditor().getRedoHistory();
  }

  /**
   * Undo steps undo actions
   * @param steps  the number of steps to undo
   */
  public void undo(int steps)
  {
    if (env.getDialogFactory().getDocumentKind() == 0) env.getEditor().undo(steps);
    else env.getSourceEditor().undo(steps);
  }

  /**
   * Redo steps redo actions
   * @param steps  the number of steps to redo
   */
  public void redo(int steps)
  {
    if (env.getDialogFactory().getDocumentKind() == 0) env.getEditor().redo(steps);
    else env.getSourceEditor().redo(steps);
  }

  /**
   * Insert a table at the current cursor position
   * @param rows  number of rows to be inserted
   * @param columns number of table columns
   * @param tableAttribs attributes for the affected table item
   * @param cellAttribs attributes for the table cell
   * @param width width specification for the table
   * @param height height specification for the table
   */
  public void insertTable(int rows, int columns, Hashtable tableAttribs, Hashtable cellAttribs, String width, String height)
  {
    try
    {
      // The position comes from the table cursor. Rows and columns follow the attribute maps here,
      // the reverse of this method's own order. Any exception is printed and swallowed, so the
      // caller gets no sign of failure.
      env.getEditor().insertTable(getCurrentRow(), getCurrentColumn(), tableAttribs, cellAttribs, rows, columns, width, height);
    }
    catch(Exception ex) { ex.printStackTrace(); }
  }

  /**
   * @return the current cursor row (when in a table)
   */
  public int getCurrentRow()
  {
    return env.getEditor().getTableCursor().getRow();
  }

  /**
   * @return the current cursor column (when in a table)
   */
  public int getCurrentColumn()
  {
    return env.getEditor().getTableCursor().getColumn();
  }

  /**
   * @return the current editor model
   */
  public EditorModel getEditorModel()
  {
    return env.getEditorModel();
  }

  /**
   * @return a vector of all available font family names
   */
  public Vector getFontNames(boolean xmlFlag)
  {
    return env.getFontNames(xmlFlag);
  }

  /**
   * @return the editor core
   */
  public EditorCore getEditorCore()
  {
    return env.getEditorCore();
  }

  /**
   * @return a vector of all available font sizes
   */
  public Vector getFontSizes()
  {
    return env.getFontSizes();
  }

  public DialogFactory getDialogFactory()
  {
    return env.getDialogFactory();
  }

  public Hashtable getHtmlOptions()
  {
    return env.getHtmlOptions();
  }

  /**
   * Turns track changes off.
   */
  public void clearTrackChanges()
  {
    // Same effect as setTrackChanges(false).
    env.getUpdateManager().setTrackChanges(false);
  }

  public void setContentUrl(String contentUrl)
  {
    env.setContentUrl(contentUrl);
  }

  public void setEditorStyle(String style)
  {
    env.setEditorStyle(style);
  }

  /**
   * Set a new title.
   */
  public void setTitle(String title)
  {
    env.setTitle(title);
    session.getFrame().setTitle(title);
  }

  /**
   * Shows the color chooser at the given location or near the invoker.
   * @return the dialog results, or null if the dialog was not confirmed
   */
  public Hashtable showColorChooser(int pLocX, int pLocY, Component pInvoker)
  {
     // Handed to createColorChooser. On confirm, the value returned is dialog.getResults().
     Hashtable results = new Hashtable();

    BeanBase dialog = null;

    Point location = new Point();
    CaretPosition pos = env.getCaretPosition();
    Color color = env.getEditor().getTextAttributes( pos.getOffset() ).getTextColor();

    if( (Object) color instanceof String )  color = env.getEditor().getDefaultColor();

    if( dialog == null )            dialog = env.getDocumentModel().createColorChooser( results );

    if( pInvoker == null )
    {
      // Without an invoker, the given coordinates are used as they are.
      location.x = pLocX;
      location.y = pLocY;
    }
    else
    {
      Point l = pInvoker.getLocationOnScreen();
      // Both axes are offset by a third of the invoker's width, not its height. An invoker at
      // (100, 200) with width 60 puts the dialog at (120, 220).
      location.x = l.x+pInvoker.getWidth() / 3;
      location.y = l.y+pInvoker.getWidth() / 3;
    }

    dialog.setProperty( "location", location );
    dialog.setProperty( "standardcolors", env.getStandardColors() );
    dialog.setProperty( "customcolors", env.getCustomColors() );
    dialog.setProperty( "automaticcolorenabled", Boolean.TRUE );
    dialog.setProperty( "customcolorsonly", env.isCustomColorsOnly() );
    dialog.setProperty( "color", color );

    // GUI refresh is suspended while the dialog is open and re-enabled before either return.
    env.getUpdateManager().setRefreshEnabled( false );

    boolean isSet = false;

    if( isSet = dialog.showDialog() )
    {
      dialog.getProperty( "color" );
    }

    // Custom colors edited in the dialog are stored even if it was cancelled. In
    // custom-colors-only mode they are left alone.
    if( !env.isCustomColorsOnly() )
    {
      env.updateCustomColors( (Vector)dialog.getProperty( "customcolors" ) );
    }

    env.getUpdateManager().setRefreshEnabled( true );

    // null signals a cancelled dialog, so callers must check before using the map.
    if( !isSet ) return( null );

    return( dialog.getResults() );
  }

  /**
   * Shows the highlight color chooser at the given location or near the invoker.
   * @return the dialog results
   */
  public Hashtable showHighlightChooser(int pLocX, int pLocY, Component pInvoker)
  {
     Hashtable results = new Hashtable();

    BeanBase dialog = null;

    Point location = new Point();
    CaretPosition pos = env.getCaretPosition();
    Color color = env.getEditor().getTextAttributes( pos.getOffset() ).getHighlightColor();

    if( (Object) color instanceof String )  color = env.getEditor().getDefaultColor();

    if( dialog == null )            dialog = env.getDocumentModel().createColorChooser( results );


    if( pInvoker == null )
    {
      location.x = pLocX;
      location.y = pLocY;
    }
    else
    {
      Point l = pInvoker.getLocationOnScreen();
      // Same placement as showColorChooser: a third of the invoker width on both axes.
      location.x = l.x+pInvoker.getWidth() / 3;
      location.y = l.y+pInvoker.getWidth() / 3;
    }

    dialog.setProperty( "location", location );
    dialog.setProperty( "standardcolors", env.getStandardColors() );
    dialog.setProperty( "customcolors", env.getCustomColors() );
    dialog.setProperty( "automaticcolorenabled", Boolean.TRUE );
    dialog.setProperty( "customcolorsonly", env.isCustomColorsOnly() );
    // The dialog is cast to ColorChooserDialog next, so createColorChooser must return that type
    // or a ClassCastException follows.
    dialog.setProperty( "color", color );

    ( (ColorChooserDialog)dialog ).setColorKey( "highlighttextbgcolor" );

    env.getUpdateManager().setRefreshEnabled( false );

    boolean isSet = false;

    if( isSet = dialog.showDialog() )
    {
      dialog.getProperty( "color" );
    }

    // As in showColorChooser, custom colors are saved whatever the outcome unless
    // custom-colors-only mode is on.
    if( !env.isCustomColorsOnly() ) env.updateCustomColors( (Vector)dialog.getProperty( "customcolors" ) );

    env.getUpdateManager().setRefreshEnabled( true );

    if( !isSet ) return( null );

    return( dialog.getResults() );

  }

  /**
   * Sets the ready state of the editor.
   * @param ready the new ready state
   */
  public void setReady(boolean ready)
  {
    env.setReady(ready);
  }

  /**
   * Checks whether the editor content has been modified.
   * @return <code>true</code> if modified, <code>false</code> otherwise.
   */
  public boolean isDirty()
  {
    return env.isDirty();
  }

  /**
   * Enables or suspends the refresh of the GUI.
   * @param enabled <code>true</code> to refresh the GUI,
   * <code>false</code> to suspend refreshing.
   */
  public void setRefreshEnabled(boolean enabled)
  {
    env.getUpdateManager().setRefreshEnabled(enabled);
  }

  /**
   * Shows/Hides the table grid borders.
   * @param on   <code>true</code> shows the borders,
   * <code>false</code> hides the borders.
   */
  public void setShowBorders(boolean on)
  {
    env.setShowBorders(on);
  }

  /**
   * @return true if the menu is visible
   */
  public boolean isMenuVisible()
  {
    return env.isMenuVisible();
  }

  /**
   * Determines whether the generated source is output formatted or not.
   */
  public void setFormatted(boolean isFormatted)
  {
    env.setFormatted(isFormatted);
  }

  /**
   * @return <code>true</code> if the editor is in preview mode
   */
  public boolean isPreview()
  {
    return env.isPreview();
  }

  /**
   * Toggles wrapping mode for document.
   */
  public void setWrapping(boolean isWrapping)
  {
    env.getEditor().setWrapping(isWrapping);
  }

  public DocumentModel getDocumentModel()
  {
    return env.getDocumentModel();
  }

  /**
   * Set the user defined custom colors.
   */
  public void setCustomColors(Vector colors)
  {
    env.setCustomColors(colors);
  }

  /**
   * Set the edit mode of the editor, e.g. 'enabled' or 'disabled'.
   * @param mode the new edit mode
   */
  public void setEditMode(String mode)
  {
    env.setEditMode( mode );
  }

  public String getCaption()
  {
    return env.getCaption();
  }

  /**
   * Sets one of the optional system parameters.
   * @param key the key to set
   * @param value the value to set
   */
  public void setParameter(String key, String value)
  {
    env.setParameter(key, value);
  }

  /**
   * @return a vector containing all available image file names
   */
  public Vector getFileList()
  {
    return env.getFileList();
  }

  /**
   * Binds a command to a keystroke.
   *
   * @param stroke the keystroke. Use the KeyStroke class to generate a new KeyStroke object.
   * @param name The name of the command to be performed
   * @param isSystem Flag that makes this a system action
   */
  public void bindKey(KeyStroke stroke, Object name, boolean isSystem)
  {
    env.getEditor().bindKey(stroke, name, isSystem);
  }

  /**
   * Checks for commands bound to the keystroke.
   * @param stroke the keystroke to check.
   * @return <code>true</code> for bound keystroke.
   */
  public boolean isKeyBound(KeyStroke stroke)
  {
    return env.getEditor().isKeyBound(stroke);
  }

  /**
   * Binds a action to a command
   * @param command the command to bind to
   * @param action the action to execute
   */
  public void bindAction(Object command, Action action)
  {
    // Binds with isSelectionLocked set to true.
    bindActionEnabled(command, action, true);
  }

  /**
   * Binds a action to a command.
   *
   * @param command the id of the command to bind to
   * @param action the action to execute
   * @param isSelectionLocked the flag which indicates if the command
   * is enabled by the current selection
   */
  public void bindActionEnabled(Object command, Action action, boolean isSelectionLocked)
  {
    env.getEditor().bindAction(command, action, isSelectionLocked);
  }

  /**
   * Returns the action for a command.
   *
   * @param command the id of the command
   */
  public Action getAction(String command)
  {
    return env.getEditor().getAction(command);
  }

  public boolean isLocked()
  {
    return env.isLocked();
  }

  public String getEditorName()
  {
    return env.getEditorName();
  }

  public String getFormatName()
  {
    return env.getFormatName();
  }

  public int getMaxLength()
  {
    return env.getMaxLength();
  }

  /**
   * Sets a new default text color for the editor.
   * @param color the new Color object
   */
  public void setTextColor(Color color)
  {
    env.getColorSettings().setTextColor(color);
  }

  /**
   * @return the background color.
   */
  public Color getBackgroundColor()
  {
    return env.getColorSettings().getBackgroundColor();
  }

  /**
   * Sets the highlight color for the editor.
   * @param color the new Color object
   */
  public void setHighlightColor(Color color)
  {
    // The flag is recorded before the color is passed on, so it is set even if the color setter
    // throws.
    foreColorSet = true;
    env.getColorSettings().setHighlightColor(color);
  }

  /**
   * @return the current highlight color.
   */
  public Color getHighlightColor()
  {
    return env.getColorSettings().getHighlightColor();
  }

  /**
   * Sets the border color for the editor.
   * @param border the new Color object
   */
  public void setBorderColor(Color border)
  {
    super.setBorderColor(border);
    // Recorded after the base class call, so an exception there leaves the flag unset.
    backColorSet = true;
  }

  public boolean isForeColorSet()
  {
    return foreColorSet;
  }

  public boolean isBackColorSet()
  {
    return backColorSet;
  }

  /**
   * Checks the enable status of the specified command
   */
  public boolean isCommandEnabled(String commandName)
  {
    return env.getEditor().isCommandEnabled(commandName);
  }

  /**
   * Show/hide the toolbar
   */
  public void setToolbarVisible(boolean flag)
  {
    // Only stores the inherited flag. Nothing in this method updates the visible toolbar.
    toolbarVisible = flag;
  }

  public StyleRegistry getStyleRegistry()
  {
    return env.getEditor().getStyleRegistry();
  }

  public void setEditable(boolean state)
  {
    env.getEditor().setEditable(state);
  }

  public boolean isReadOnly()
  {
    return env.getEditor().isReadOnly();
  }

  public void setUserData(Object data)
  {
    env.setUserData(data);
  }

  public Hashtable getParameters()
  {
    return env.getParameters();
  }

  public String getStyleSheetUrl()
  {
    return env.getStyleSheetUrl();
  }

  public String getOnSaveUrl()
  {
    return env.getOnSaveUrl();
  }

  public int getEditorWidth()
  {
    return env.getEditorWidth();
  }

  public int getEditorHeight()
  {
    return env.getEditorHeight();
  }

  public String getOnLoadUrl()
  {
    return env.getOnLoadUrl();
  }

  public String getFormatType()
  {
    return env.getEditor().getFormatType();
  }

  public String getOnNewUrl()
  {
    return env.getOnNewUrl();
  }

  public String getOnUploadUrl()
  {
    return env.getOnUploadUrl();
  }

  public String getOnEditorReady()
  {
    return env.getOnEditorReady();
  }

  public String getFilePath()
  {
    return env.getFilePath();
  }

  public String getDcCreator()
  {
    return env.getDcCreator();
  }

  public String getDcDate()
  {
    return env.getDcDate();
  }

  public String getDcSubject()
  {
    return env.getDcSubject();
  }

  public boolean isEnforceWellFormed()
  {
    return env.isEnforceWellFormed();
  }

  public boolean isAutoSpellCheck()
  {
    return env.isAutoSpellCheck();
  }

  public String getDcTitle()
  {
    return env.getDcTitle();
  }

  public String getDcDescription()
  {
    return env.getDcDescription();
  }

  public String getEditorClassName()
  {
    return env.getEditorClassName();
  }

  public String getDocType()
  {
    return env.getDocType();
  }

  public String getContent()
  {
    return env.getContent();
  }

  public void setApplet(ISwingEditorApplet applet)
  {
    env.getEditor().setApplet(applet);
  }

  public void dispose()
  {
    super.dispose();
  }

  public void registerTreeNode(String name, TreeNode node)
  {
    env.registerTreeNode(name, node);
  }

  public void registerDialogHost(String name, DialogHost host)
  {
    env.registerDialogHost(name, host);
  }

  public Hashtable getTagAttributes(String name)
  {
    return env.getTagAttributes(name);
  }

  /**
   * Exceptions from loading are passed to the caller.
   */
  public static String loadText(String source) throws Exception
  {
    return ResourceUtil.loadText(source);
  }

  /**
   * @return the path of the first URL relative to the second one
   */
  public static String getRelativePath(URL url, URL base)
  {
    return ResourceUtil.getRelativePath(url, base);
  }

  public String[] getKeyNames()
  {
    // A new array is built on each call, so changing it does not change the stored names.
    return new String[]{firstKeyName, secondKeyName};
  }

  public void setKeyNames(String[] names)
  {
    // names needs at least two elements. A null array throws NullPointerException and a shorter
    // one throws ArrayIndexOutOfBoundsException. With one element, firstKeyName is already changed
    // when it throws. Extra elements are ignored.
    firstKeyName = names[0];
    secondKeyName = names[1];
  }

  /**
   * Sets the iconset used by the editor.
   */
  public void setSkin(String name)
  {
    env.getEditor().setSkin(name);
  }

  /**
   * Set the default font family.
   * @param family This is the default font name ('Arial' for instance).
   */
  public void setFontFamily( String family )
  {
    env.setFontFamily( family );
  }

  /**
   * Enables spell checking interface.
   * @param state If set to true the spell checking interface is enabled.
   */
  public void setSpellCheck( boolean state )
  {
    env.getEditor().setSpellCheck( state );
  }

  /**
   * Sets a new document type for the editor.
   *
   * @param type the new document type
   */
  public void setFormatType(String type)
  {
    env.getEditor().setFormatType(type);
  }

  /**
   * Sets the markups custom tag prefix.
   * @param prefix The prefix of all custom tags used in markup.
   */
  public void setPrefix( String prefix )
  {
    env.getDocument().setPrefix( prefix );
  }

  public void setLicense(String key) throws Exception
  {
    // Any exception from setLicense propagates to the caller.
    env.getEditor().setLicense(key);
  }

  public void setBaseUrl(URL url)
  {
    env.getEditor().setBaseUrl(url);
  }

  public URL getBaseUrl()
  {
    return env.getEditor().getBaseUrl();
  }

  public String getVersion()
  {
    return env.getVersion();
  }

  void useClassicTheme()
  {
    // Package-private; equivalent to setTheme("classic").
    env.setTheme("classic", true);
  }

  public void setTheme(String theme)
  {
    env.setTheme(theme, true);
  }

  public String getTheme()
  {
    return env.getTheme();
  }

  public String getEditMode()
  {
    return editMode;
  }

  public void setEditModeValue(String editMode)
  {
    // Changes only the value getEditMode returns. The editor mode set through setEditMode is not
    // touched.
    this.editMode = editMode;
  }

  public void setSourceText(String sourceText)
  {
    this.sourceText = sourceText;
  }

  public String getSourceText()
  {
    return sourceText;
  }

  /**
   * Adds a new EditorListener object to the editor instance.
   * @param listener the listener to add
   */
  public void setEditorListener(EditorListener listener)
  {
    // Despite the setter name, this calls addEditorListener; undo it with removeEditorListener.
    env.getEditor().addEditorListener(listener);
  }

  /**
   * Removes a EditorListener object from the editor instance.
   * @param listener the listener to remove
   */
  public void removeEditorListener(EditorListener listener)
  {
    env.getEditor().removeEditorListener(listener);
  }

  /**
   * Sets the default server language.
   * @param language the language to use
   */
  public void setDefaultLanguage(String language)
  {
    // Only stored; nothing here applies it to env.
    defaultLanguage = language;
  }

  /**
   * Returns the current document title
   * @return the title string
   */
  public String getTitleText()
  {
    return env.getEditor().getTitleText();
  }

  /**
   * Checks whether the editor may print the document text or not.
   * @return true if printing is allowed.
   */
  public boolean isPrintable()
  {
    return env.isPrintable();
  }

  /**
   * Sets the editor reading mode; before initialization the value is kept
   * and applied later.
   * @param state the reading mode flag
   */
   public void setReadingMode(boolean state)
   {
     // Before initialization only the field is kept. Afterwards env gets the mode at once and the
     // document is marked changed.
     if( initialized )
    {
      env.setReadingMode( state );
          env.getDocument().setChanged( true );
    }
    else readingMode = state;
   }


}
