package com.dallator.eop.editor;

import com.dallator.eop.bean.tabs.HtmlEditorScrollPane;
import com.dallator.eop.editor.document.DocumentContext;
import com.dallator.eop.editor.document.EditorIcons;
import com.dallator.eop.editor.document.ImageLoader;
import com.dallator.eop.editor.document.UndoHistory;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.settings.FontRegistry;
import com.dallator.eop.editor.settings.FontSetting;
import com.dallator.eop.editor.cleanup.InlineRepresentation;
import com.dallator.eop.editor.util.ClipboardHandler;
import com.dallator.eop.editor.util.ImageUtil;
import com.dallator.eop.editor.util.LangBase;
import com.dallator.eop.editor.util.UrlResolver;
import com.dallator.eop.editor.view.BalloonManager;
import com.wutka.dtd.DTD;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.WeakHashMap;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * This class maintains the settings and shared state of an editor instance.
 */

public class EditorSettings {
    
	
	
   /**   to determine what kind of file is used T=local */
	boolean localFile;
	
	
	private List undoList;
	
	private StreamOpener streamOpener;
	private Hashtable defaultElements;

   public static final boolean BUILD_FLAG_1 = true;

   public static final boolean BUILD_FLAG_2 = false;

   public static final boolean BUILD_FLAG_3 = true;

   public static final boolean BUILD_FLAG_4 = true;

   public static final boolean BUILD_FLAG_5 = true;

   public static final boolean BUILD_FLAG_6 = true;

   public static final boolean BUILD_FLAG_7 = true;
   
   Hashtable tables = new Hashtable();

   HashMap spellOptions = new HashMap();

   /** Set while a selection is exported for copy or paste. */
   public boolean pasting = false;

   /** Transient flags the controller, the view and the change tracker set around a paste, drop, preview or serialization. */
   public boolean pastingHtml = false, pastingLink = false, dropping = false, previewing = false, serializing = false;
   
   public boolean busyFlag = false;

   boolean dirtyFlag = false;

   private Thread workerThread;

   private int undoCount;

   private BalloonManager spellCheckTask;

   private boolean spellCheckOn = false;
	
	/**
	 * These are the balloonMode values. Only BALLOON_HIDE (0) means no check task is created.
	 */
	public static final int BALLOON_HIDE = 0;
	public static final int BALLOON_INSERT = 1;
	public static final int BALLOON_DELETE = 2;
	public static final int BALLOON_FORMAT = 3;
	
	/** constant for the default check delay */
	public static final int DELAY_DEFAULT = 150;
	
	private int balloonMode = BALLOON_HIDE;

   private int checkDelay = DELAY_DEFAULT;

   private int threshold = 172;

   private boolean previewEnabled = true;

   private boolean dirtyPending = false;
    /**
     * Holds value of property resourceUrl.
     */
    private URL resourceUrl = null;

    /* key bindings*/
   InputMap keyMap = new InputMap();
   
   /* actions */
   ActionMap actionMap = new ActionMap();

   /* default actions */
   ActionMap defaultActionMap = new ActionMap();

   /** action keys to keystrokes */
   Hashtable defaultKeys = new Hashtable();
   
   /** The keystrokes bound as default shortcuts. */
   Vector activeKeys = new Vector();
   
	Vector ignoredWords = new Vector();

	private String template = null;
	private Hashtable paramOverrides = null;
	/** Names of the DTD entities that list the custom inline and block tags (the configuration's customtagsentities). */
	private String inlineEntityName = null;
	private String blockEntityName = null;
	/** The configuration's nbspfill: empty paragraphs, and with filltable empty cells, are written with a non-breaking space. */
	private boolean nbspFill = false;
	private boolean tableNbspFill = false;
	/** The configuration's oldfontstylemode: bold, italic and underline are b, i and u tags instead of styles. */
	private boolean oldFontStyleMode = false;
	private Vector items = null;
	private Object documentObject;

	public boolean ready = false;
   
   /** The node a copied range is confined to; the HTML writer keeps its output inside it. */
	public TreeNode2 contextNode = null;
   
	boolean entityDisabled = false;

	boolean threadsStarted = false;

	boolean busy = false;

	boolean stopped = false;

	private EditorIcons icons = null;

	private DocumentEditor editor = null;

	private boolean wordSpellCheckEnabled = true;

	private String spellDictionary = null;

	private UndoHistory history = null;

	private URL baseUrl = null;

	private URL pageUrl = null;

	private boolean escapeEnabled = true;

	private boolean wrapEnabled = true;

	private String languageName;

	private DocumentContext context = null;

	private ClipboardHandler clipboardHandler = null;

	private LangBase langBase = null;

	private int lineLimit = 21;

   private boolean checkFlag = false;

	private boolean visibleFlag = true;

	private String dragMode = "DRAGNDROP";

	private String commandId = null;

	
   private String markupText = null;

	private Frame ownerFrame = null;

	private ColorScheme colorScheme = null;

	private EditorView editorView = null;

	private EditorModel model = null;

	private com.dallator.eop.editor.view.EditorView view = null;

    private com.dallator.eop.editor.license.LicenseInfo license = null;

	private boolean licensed = false;
	
   boolean resetIndent = false;

    boolean cacheEnabled = true;

    boolean spellDictionarySet = false;
	private boolean spellCheckRunning;

	private String resolvedUrl;

	private String hostId;

	private String searchText;



	private String encoding;

	private Properties properties = new Properties();

	com.dallator.eop.editor.settings.EditorOptions options = null;

	CommandHandler commandHandler = null;

	ISwingEditorApplet applet = null;

	String documentUrl;

	URL resolvedDocUrl = null;

	String defaultName;

	Vector colors;

	Vector entries;

	Vector tagList;

	Hashtable colorNames;

	Hashtable tagFlags = new Hashtable();

	Hashtable actions = null;

	Hashtable handlers = new Hashtable();

	Boolean trueValue = Boolean.TRUE;

	Boolean falseValue = Boolean.FALSE;

	Map defaultMap;

	Map weakMap;

	FontRegistry fontRegistry;

	Hashtable extraTable;

	HashMap dialogParams = new HashMap();

	boolean dialogShown = false;

	com.dallator.eop.editor.document.attributes.DefaultStylesheet stylesheet;

	int historyCapacity = 20;

	boolean locked = false;

	boolean autoFormatEnabled = true;

	boolean initialized = false;

	boolean indentEnabled = true;

   InputHandler undoManager;

	boolean notifyEnabled = true;

	boolean focusEnabled = false;

	boolean colorsEnabled = true;

	boolean quotesEnabled = false;

	String thesaurusPath = null;

	String dictionaryPath = null;

	private String unusedText = null;

	/** The cookie text that the controller's getCookie/setCookie hand to the server requests. */
	public String getText() { return unusedText; }

	public void setText( String text ) { unusedText = text; }

   /**
    * Names are wrapped in underscores so that initDefaults matches whole names only.
    */
   private String voidElements = "_isindex_basefont_input_col_area_img_param_br_hr_link_meta_base_frame_";
   private String[] blockElements = new String[] {"address", "dir", "dl", "fieldset","form", "isindex", "menu", "noframes", "noscript", "dd", "dt", "frameset", "tbody", "tfoot", "thead", "table", "tr", "td", "th", "link"};
   private String[] inlineElements = new String[] {"abbr", "acronym", "basefont", "bdo", "big", "cite", "code", "dfn", "input", "kbd", "label", "q", "s", "samp", "select","small", "textarea", "tt", "var", "area", "param", "base", "col" ,"colgroup", "frame", "meta", "map", "applet", "button", "del", "iframe", "ins", "object", "script"};
	/** Additional integer constants. */
	public static final Integer ACTION_REFRESH = new Integer( 0 );
	public static final Integer ACTION_LEFT = new Integer( 1 );
	public static final Integer ACTION_LEFT_WORD = new Integer( 2 );
	public static final Integer ACTION_LEFT_SELECT = new Integer( 3 );
	public static final Integer ACTION_LEFT_WORD_SELECT = new Integer( 4 );
	public static final Integer ACTION_RIGHT = new Integer( 5 );	
	public static final Integer ACTION_RIGHT_WORD = new Integer( 6 );
	public static final Integer ACTION_RIGHT_SELECT = new Integer( 7 );	
	public static final Integer ACTION_RIGHT_WORD_SELECT = new Integer( 8 );
	public static final Integer ACTION_UP = new Integer( 9 );		
	public static final Integer ACTION_UP_SELECT = new Integer( 10 );	
	public static final Integer ACTION_DOWN = new Integer( 11 );	
	public static final Integer ACTION_DOWN_SELECT = new Integer( 12 );	
	public static final Integer ACTION_PAGE_UP = new Integer( 13 );	
	public static final Integer ACTION_PAGE_UP_SELECT = new Integer( 14 );	
	public static final Integer ACTION_PAGE_DOWN = new Integer( 15 );	
	public static final Integer ACTION_PAGE_DOWN_SELECT = new Integer( 16 );	
	public static final Integer ACTION_HOME = new Integer( 17 );	
	public static final Integer ACTION_HOME_TOP = new Integer( 18 );	
	public static final Integer ACTION_HOME_SELECT = new Integer( 19 );	
	public static final Integer ACTION_HOME_TOP_SELECT = new Integer( 20 );	
	public static final Integer ACTION_END = new Integer( 21 );	
	public static final Integer ACTION_END_BOTTOM = new Integer( 22 );	
	public static final Integer ACTION_END_SELECT = new Integer( 23 );
	public static final Integer ACTION_END_BOTTOM_SELECT = new Integer( 24 );
	public static final Integer ACTION_DELETE = new Integer( 25 );
	public static final Integer ACTION_BACK_SPACE = new Integer( 26 );
	public static final Integer ACTION_INSERT_MODE = new Integer( 27 );
	public static final Integer ACTION_TAB = new Integer( 28 );
	public static final Integer ACTION_PRINT_DOM = new Integer( 29 );
	public static final Integer ACTION_PRINT_DOM_PARAGRAPH = new Integer( 30 );
	public static final Integer ACTION_PRINT_DOM_CHARACTER = new Integer( 31 );
	public static final Integer ACTION_INSERT_NBSP = new Integer( 32 );
	public static final Integer ACTION_INSERT_SHY = new Integer( 33 );
	public static final Integer ACTION_BEAN_INFO = new Integer( 34 );
	public static final Integer ACTION_SHIFT_TAB = new Integer( 35 );
	public static final Integer ACTION_PRINT_DOM_TABLE = new Integer( 36 );
	public static final Integer ACTION_PRINT_DOM_ALL_TABLES = new Integer( 37 );
	public static final Integer ACTION_INSERT_PARAGRAPH_BELOW_TABLE = new Integer( 38 );
	public static final Integer VALUE_39 = new Integer( 39 );
	public static final Integer ACTION_ADD_WORD = new Integer( 40 );
	public static final Integer ACTION_IGNORE_ALL = new Integer( 41 );
	public static final Integer ACTION_DELETE_WORD_FORWARD = new Integer( 42 );
	public static final Integer ACTION_DELETE_WORD_BACKWARD = new Integer( 43 );
	public static final Integer ACTION_FOCUS_TAB_PANEL = new Integer( 44 );
	public static final Integer ACTION_FOCUS_TOOLBAR = new Integer( 45 );	
	public static final Integer VALUE_46 = new Integer( 46 );
	public static final Integer VALUE_47 = new Integer( 47 );

	private boolean refreshEnabled = true;

	private boolean restoreEnabled = false;

	private Object pendingEvent;

	private boolean loggingEnabled = false;

	private boolean changeTracking = false;

	/** Whether edits are recorded as tracked changes (the controller's setTrackChanges sets it). */
	public boolean isChangeTracking() { return changeTracking; }
	public void setChangeTracking( boolean changeTracking ) { this.changeTracking = changeTracking; }

	private boolean wordCompletionEnabled = false;

	private boolean tableAutoExtensionEnabled = false;

	private List tempFiles = new LinkedList();

	private boolean lineBreakEnabled = true;

	private HtmlEditorScrollPane scrollPane = null;

	private String spellEngineKey = "wintertree";

	private HashMap languageTables = new HashMap();

	private HashMap attributes = new HashMap();

	private boolean propertiesDisabled = false;

	/**
	 * This stays null until a thread is queued, and it is dropped again once the threads start.
	 */
	private ArrayList pendingRunnables = null;

    /**
     * Constructs an EditorSettings instance.
     */
   public EditorSettings() {
      // Field initializers run before the constructor body, so the element arrays and tagFlags
      // already exist here. The default snapshot must also be taken before mergeTagFlags can run.
      initDefaults();
      actions = new Hashtable();
      try {
    	  ImageUtil.openStreamQuietly(getClass().getResource("icons/eb.gif"), false);
			// Any failure to load or create this action is ignored. The table then simply has no
			// "object" entry.
			actions.put( "object", Class.forName( "com.dallator.eop.bean.custom.plugins.ObjectAction" ).newInstance() );
			
      } catch( Exception ex ){
      }

      spellOptions.put( "ENABLED", new Boolean( false ) );
      streamOpener = new StreamOpener();
   }

	public StreamOpener getStreamOpener() {
		return streamOpener;
	}

	public void putTable( String tableName, Hashtable contents ) { tables.put( tableName, contents ); }
	public Hashtable getTable( String tableName ){ return (Hashtable )tables.get( tableName ); }

   public void putHandler( String handlerUrl, ResourceSource image ){ handlers.put( handlerUrl, image ); }
   public ResourceSource getHandler( String handlerUrl ){ return (ResourceSource )handlers.get( handlerUrl ); }

	public void setUndoManager( InputHandler undoManager ){ this.undoManager = undoManager; }
	public InputHandler getUndoManager(){ return undoManager; }

	/**
	 * A copy of the names is returned, so changes to it do not affect the registered actions.
	 */
	public Set getActionNames(){ return ( actions == null ? null : new HashSet( actions.keySet() ) ); }
	public InlineRepresentation getAction( String actionId ){ return( actions == null ? null : (InlineRepresentation )actions.get( actionId ) ); }
	/**
	 * Only the three listed failures are printed and leave the action unregistered. Other
	 * exceptions from creating the instance reach the caller. getAction casts to InlineRepresentation, so
	 * a class that does not implement it fails there.
	 */
	public void registerAction( String actionId, String actionClassName ){
		try {
		    ImageUtil.openStreamQuietly(getClass().getResource("icons/eb.gif"), false);
			actions.put( actionId, Class.forName( actionClassName ).newInstance() );
		} catch( InstantiationException ex ){
			ex.printStackTrace();
		} catch( IllegalAccessException ex ){
			ex.printStackTrace();
		} catch( ClassNotFoundException ex ){
			ex.printStackTrace();
		} 
	}
	
	public void setEscapeEnabled( boolean escapeEnabled ){ this.escapeEnabled = escapeEnabled; }
	public boolean isEscapeEnabled(){ return escapeEnabled; }

	public void setWrapEnabled( boolean wrapEnabled ){ this.wrapEnabled = wrapEnabled; }
	public boolean isWrapEnabled(){ return wrapEnabled; }

	public void setLanguageName( String languageName ){ this.languageName = languageName; }
	public String getLanguageName(){ return languageName; }

    /**
     * Sets the color scheme.
     * @param colorScheme the color scheme.
     */

	public void setColorScheme( ColorScheme colorScheme ){ this.colorScheme = colorScheme; }

    /**
     * Gets the color scheme.
     * @return the color scheme.
     */
	public ColorScheme getColorScheme() { return colorScheme; }

    /**
     * Sets the editor.
     * @param editor the editor.
     */
	public void setEditor( DocumentEditor editor ){ this.editor = editor; }

    /**
     * Gets the editor.
     * @return the editor.
     */
	public DocumentEditor getEditor(){ return editor; }

    /**
     * Gets the language base.
     * @return the language base.
     */
	public LangBase getLangBase(){ return langBase; }


    /**
     * Sets the language base.
     * @param langBase the language base.
     */
	public void setLangBase( LangBase langBase ){ this.langBase = langBase; }

    /**
     * Sets the base URL of settings.
     * @param baseUrl the base URL.
     */
	public void setBaseUrl( URL baseUrl ){ this.baseUrl = baseUrl; }

    /**
     * Gets the base URL of settings.
     * @return the base URL.
     */
	public URL getBaseUrl(){ return baseUrl; }

	public void setPageUrl( URL pageUrl ){ this.pageUrl = pageUrl; }
	public URL getPageUrl(){ return pageUrl; }

	/**
	 * While properties are disabled, the given properties are dropped rather than stored for
	 * later.
	 */
	public void setProperties( Properties properties ){ if( !isPropertiesDisabled() ) this.properties = properties; }
	public Properties getProperties(){ 
		if( !isPropertiesDisabled() ) return properties; else return new Properties();
	}

	public ClipboardHandler getClipboardHandler(){ return clipboardHandler; }
	public void setClipboardHandler( ClipboardHandler clipboardHandler ){ this.clipboardHandler = clipboardHandler; }

	public DocumentContext getContext(){ return context; }
	public void setContext( DocumentContext context ){ this.context = context; }

    /**
     * Gets the editor view.
     * @return the editor view.
     */
	public EditorView getEditorView() { return editorView; }

    /**
     * Sets the editor view.
     * @param editorView the editor view.
     */
	public void setEditorView( EditorView2 editorView ) { this.editorView = editorView; }

	/**
	 * While the dialog is shown, this returns the component stored under "comp" by
	 * addPageThumbnail. Otherwise an editor view must be set.
	 */
	public Component getComponent(){ 
		return ( isDialogShown() ? (Component )getDialogParams().get( "comp" )
			: editorView.getComponent() );
	}

    /**
     * Gets the editor model associated with this context.
     * @return the editor model.
     */
	public EditorModel getModel() { return model; }

    /**
     * Sets the editor model associated with this context.
     * @param model the editor model to set.
     */
	public void setModel( EditorModel model ) { this.model = model; }

    /**
     * Gets the document view.
     * @return the document view.
     */
	public com.dallator.eop.editor.view.EditorView getView() { return view; }

    /**
     * Sets the document view.
     * @param view the document view.
     */
	public void setView( com.dallator.eop.editor.view.EditorView view ) { this.view = view; }


	/**
	 * Gets the license, creating an invalid one if none is set.
	 * @return the license.
	 */
	public com.dallator.eop.editor.license.LicenseInfo getLicense() {
        // The fallback license is made once and kept until setLicense replaces it. It needs a
        // language base for its messages, and it is marked invalid.
        if( license == null ){
            license = new com.dallator.eop.editor.license.LicenseInfo( "", getLangBase() );
            StringBuffer bfr = new StringBuffer();
            bfr.append( getLangBase().getString( "LICENSEMISSING" ) + "\n" );
            bfr.append( getLangBase().getString( "PURCHASE" ) + " http://www.editor-vendor.example.\n" );
            bfr.append( getLangBase().getString( "DEMOMODE" ) );
            license.setLastError( bfr.toString() );
            license.setEnabled( false );
        }
        return license;
	}

	/**
	 * Sets the license.
	 * @param license the license.
	 */
	public void setLicense( com.dallator.eop.editor.license.LicenseInfo license ) {
		this.license = license;
	}

    /**
     * Checks whether the bean is licensed.
     * @return true if licensed, false otherwise
     */
	public boolean isLicensed() { return licensed; }

    /**
     * Sets the licensed property.
     * @param licensed the flag to set.
     */
	public void setLicensed( boolean licensed ) { this.licensed = licensed; }

    /**
     * Checks whether the cache is enabled.
     * @return true if enabled, false otherwise
     */
	public boolean isCacheEnabled() { return cacheEnabled; }
	public void setCacheEnabled( boolean cacheEnabled ) { this.cacheEnabled = cacheEnabled; }

	/**
	 * These require a color scheme. After dispose it is null.
	 */
	public boolean isSchemeSuppressed(){ return colorScheme.isSuppressed(); }
	
	public void setSchemeSuppressed( boolean suppressed ){ colorScheme.setSuppressed( suppressed );  }
	
    /**
     * Gets the URL text of the document displayed.
     * @return the URL text as a string.
     */
	public String getDocumentUrlText(){ return resolveDocumentUrlText(); }

    /**
     * Sets the URL of the document displayed.
     * @param documentUrl the document URL to set as a string.
     */
	public void setDocumentUrl( String documentUrl ){
		setDocumentUrlString( documentUrl );
	}

    /**
     * Gets the URL of the document displayed.
     * @return the document URL.
     */
	public URL getDocumentUrl(){
		// The resolved URL is cached. setDocumentUrlString and setLocalFile clear it. If resolving
		// fails, null is returned, and the next call tries again.
		if( resolvedDocUrl !=  null ) return resolvedDocUrl;
		try {
			resolvedDocUrl = new URL( baseUrl, resolveDocumentUrlText() );
		} catch( Exception ex ){
			ex.printStackTrace();
		}
		return resolvedDocUrl;
	}

    /**
     * Resolve the document URL as a string.
     * @return the resolved URL.
     */
	public String resolveDocumentUrlText(){
		// With no URL set, a default is computed and stored, so later calls return it until
		// setDocumentUrlString or setLocalFile clears it. In local-file mode the base URL is used,
		// and the result stays null if none is set. Otherwise a file URL of the working directory
		// is built, for example "/home/u" becomes "file:/home/u".
		if( documentUrl ==  null || documentUrl.length() == 0 ) {
			try {

				if( isLocalFile() ){
					if( baseUrl != null ) documentUrl = baseUrl.toString();
				} else
					try {
                  // Backslashes are turned into slashes so that Windows paths form a valid URL
                  // path.
                  documentUrl = new URL( "file", "", new File( "" ).getAbsolutePath().replace( '\\', '/' ) ).toString();
					} catch( Exception ex2 ){
					}
			} catch( Exception ex ){
				if( baseUrl != null ) documentUrl = baseUrl.toString();
			}
		}
		return documentUrl;
	}

    /**
     * Sets the URL of the document displayed.
     * @param resourceString the document URL to set as a string. This
     * URL may be relative to the base URL.
     */
	public void setDocumentUrlString( String resourceString ){
		// The cache is cleared first, so getDocumentUrl never returns a URL for the previous
		// string.
		resolvedDocUrl = null;
		try {
			// The string is resolved against the base URL, and an absolute string ignores the
			// base. A null or empty string clears the URL. A relative string with no base URL
			// throws, is printed, and also leaves null.
			if( resourceString !=  null && !resourceString.equals( "" ) )
				documentUrl = new URL( baseUrl, resourceString ).toString();
			else documentUrl = null;
       } catch( Exception ex ){
       		ex.printStackTrace();
			documentUrl = null;
		}
	}
	/**
	 * Gets the colors.
	 * @return the colors
	 */
	public Vector getColors() {
		// The default palette of 13 colors is built on first use. The returned vector is the live
		// one, so callers' changes persist.
		if( colors == null ){
			colors = new Vector();
			colors.addElement( Color.black );
			colors.addElement( Color.white );
			colors.addElement( Color.red );
			colors.addElement( new Color( 128 ) );
			colors.addElement( Color.blue );
			colors.addElement( new Color( 65535 ) );
			colors.addElement( Color.yellow );
			colors.addElement( Color.gray );
			colors.addElement( Color.lightGray );
			colors.addElement( new Color( 8388608 ) );
			colors.addElement( new Color( 8388736 ) );
			colors.addElement( new Color( 16711935 ) );
			colors.addElement( new Color( 32768 ) );
			
			
		}
		return colors;
	}

	/**
	 * Sets the colors.
	 * @param colors the colors
	 */
	public void setColors( Vector colors ) { 
		this.colors = colors; 
	}

    /**
     * Gets the entries
     * @return the entries.
     */
	public Vector getEntries() {
		// The entries are created empty on first use, and the live vector is returned.
		if( entries == null ) entries = new Vector();
		return entries; 
	}

    /**
     * Sets the entries
     * @param entries the entries
     */
	public void setEntries( Vector entries ) { this.entries = entries; }

    /**
     * Sets the named colors
     * @param colorNames the hashtable of color names
     */
	public void setColorNames( Hashtable colorNames ) { this.colorNames = colorNames; }

    /**
     * Gets the color name keys
     * @return the enumeration of keys.
     */
	public Enumeration getColorNameKeys(){ return( colorNames != null ? colorNames.keys() : null ); }

    /**
     * Gets the name for a color
     * @param color the color
     * @return the name
     */
	public String getColorName( Color color ){ return( colorNames != null ? (String )colorNames.get( color ) : null ); }


    /**
     * Gets the name of the spell check language used for spell checking.
     * @return the language name for lookup in the lists used for language selection.
     */
	public String getSpellCheckName(){
		// The current dictionary name is mapped to its language name. If the engine has no
		// language list, the result is null.
		Hashtable spellCheckLanguages = getSpellCheckLanguages();
		if( spellCheckLanguages != null ){
			return (String )spellCheckLanguages.get( getSpellDictionaryName() );
		} else return null;
	}

    /**
     * Sets the name of the spell-check dictionary.
     * @param dictionaryName the name of the dictionary to set.
     */
	public void setSpellDictionaryName(String dictionaryName) {
       // This write only lasts if a language table is registered for the current engine key. The
       // name is also stored as a document property and pushed to the editor, so an editor must be
       // set.
       getLanguageTable(getSpellEngineKey()).put( "spellname", dictionaryName );
		// While properties are disabled, getProperties returns a fresh empty object, so this value
		// is not kept.
		getProperties().setProperty("spelldlgdictionary", dictionaryName);
		 getEditor().setDocumentProperties( getProperties() );
    }

    /**
     * Gets the name of the spell-check dictionary.
     * @return the name of the dictionary as a string.
     */
	public String getSpellDictionaryName(){
        // The value in the engine's language table wins over the document property. If both are
        // missing, toString throws a NullPointerException.
        if( getLanguageTable( getSpellEngineKey() ).get( "spellname" ) == null && getProperties().getProperty( "spelldlgdictionary" ) != null )
            return getProperties().getProperty( "spelldlgdictionary" );
		return getLanguageTable( getSpellEngineKey() ).get( "spellname" ).toString();
	}

    /**
     * Sets the name of the dictionary for the thesaurus.
     * @param thesaurusName the name of the thesaurus dictionary.
     */
    public void setThesaurusName(String thesaurusName) {
		putAttribute( "thesaurusname", thesaurusName );
		getProperties().setProperty("thesaurusdlgdictionary", thesaurusName);
		 getEditor().setDocumentProperties( getProperties() );
    }

    /**
     * Gets the name of the dictionary for the thesaurus.
     * @return the name of the thesaurus dictionary as a string.
     */
	public String getThesaurusName(){
		// The attribute wins over the document property. If both are missing, toString throws a
		// NullPointerException.
		if( getAttribute( "thesaurusname" ) == null && getProperties().getProperty( "thesaurusdlgdictionary" ) != null )
			return getProperties().getProperty( "thesaurusdlgdictionary" );
		return getAttribute( "thesaurusname" ).toString();
	}

    /**
     * Gets the name of the language used for the thesaurus.
     * @return the name of the language.
     */
	public String getThesaurusLanguage(){
		HashMap thesaurusLanguages = getThesaurusLanguages();
		if( thesaurusLanguages != null ){
			return (String )thesaurusLanguages.get( getThesaurusName() );
		} else return null;
	}
	
   /**
    * Gets the name of the thesaurus archive file.
    * @return the name of the thesaurus archive file.
    */
	public String getThesaurusFile(){
		// Each entry is a vector keyed by thesaurus name. Element 0 is the archive file and
		// element 1 is the lookup file.
		if( getThesaurusArchiveFiles() != null && getThesaurusArchiveFiles().get( getThesaurusName() ) != null ){
			return (String )((Vector )getThesaurusArchiveFiles().get( getThesaurusName() ) ).elementAt( 0 );
		} else return null;
	}

    /**
     * Gets the archive file names for the thesaurus.
     * @return a map with the archive file names.
     */
	public HashMap getThesaurusArchiveFiles() { return (HashMap )getAttribute( "thesaurusarchivefiles" ); }
	
    /**
     * Gets the name of the thesaurus archive or dictionary file.
     * @return the name of the thesaurus archive or dictionary file.
     */
	public String getThesaurusFileName(){
		if( getThesaurusArchiveFiles() != null && getThesaurusArchiveFiles().get( getThesaurusName() ) != null ){
			return (String )((Vector )getThesaurusArchiveFiles().get( getThesaurusName() ) ).elementAt( 0 );
		} else return null;
	}

    /**
     * Gets the lookup file name for the thesaurus archive file.
     * @return the name of the thesaurus lookup file.
     */
	public String getThesaurusLookup(){
		if( getThesaurusArchiveFiles() != null && getThesaurusArchiveFiles().get( getThesaurusName() ) != null ){
			return (String )((Vector )getThesaurusArchiveFiles().get( getThesaurusName() ) ).elementAt( 1 );
		} else return null;
	}
	
    /**
     * Gets a map containing the languages for which 
     * the thesaurus is installed.
     * @return a HashMap with the thesaurus languages.
     */
	public HashMap getThesaurusLanguages() { return (HashMap )getAttribute( "thesauruslanguages" ); }

    /**
     * Sets an attribute in the attribute table.
     * @param attributeName the name of the attribute
     * @param attribute the object to set 
     */
    public void putAttribute( String attributeName, Object attribute ){
    	attributes.put( attributeName, attribute );
    }

    /**
     * Gets an attribute from the attribute table.
     * @param attributeName the name of the attribute
     * @return the object 
     */
    public Object getAttribute( String attributeName ){
    	return attributes.get( attributeName );
    }

	/**
	 * Gets the false value.
     * @return the boolean object.
	 */
	public Boolean getFalseValue() { return falseValue; }

	/**
	 * Sets the falseValue.
     * @param falseValue The falseValue to set
	 */
	public void setFalseValue( Boolean falseValue ) { this.falseValue = falseValue; }

	/**
	 * Sets the map to use.
	 * @param defaultMap the map to set.
	 */
	public void setDefaultMap( Map defaultMap ) { this.defaultMap = defaultMap; }

	/**
	 * Gets the map to use.
     * @param weak true if weak map, else if strong map.
	 */
	public Map getMapFor( boolean weak ) {
		// The weak map is created on first use. The strong map stays null until setDefaultMap is
		// called.
		if( weak ){
			if( null == weakMap ) weakMap = new WeakHashMap();
			return weakMap;
		}
		return defaultMap;
	}

	/**
	 * Sets the FontRegistry.
	 * @param fontRegistry the fontRegistry to set
	 */
	public void setFontRegistry( FontRegistry fontRegistry ) { this.fontRegistry = fontRegistry; }

	/**
	 * Gets the FontRegistry.
	 * @return the fontRegistry
	 */
	public FontRegistry getFontRegistry() {
		// A registry with the three Java logical fonts and their fallback family lists is built on
		// first use.
		if( fontRegistry == null ) {
			fontRegistry = new FontRegistry();
			fontRegistry.register( new com.dallator.eop.editor.settings.FontEntry( "SansSerif", "SansSerif", "Arial, Helvetica, Helv, Sans Serif" ) );
			fontRegistry.register( new com.dallator.eop.editor.settings.FontEntry( "Serif", "Serif", "Times New Roman, Times Roman, Times, Serif" ) );
			fontRegistry.register( new com.dallator.eop.editor.settings.FontEntry( "Monospaced", "Monospaced", "Courier, Courier New, Monospace" ) );
		}
		return fontRegistry;
	}

	/**
	 * Sets the tag list, removing the inline elements from it.
	 * @param tagList the tagList to set
	 */
	public void setTagList( Vector tagList ) { 
		// The inline elements are removed from the caller's vector itself, not from a copy. The
		// caller sees the shortened list.
		this.tagList = tagList; 
		
		// The loop runs over a copy so that removals do not disturb the enumeration. A name that
		// appears twice is met twice in the copy, so every occurrence is removed. Entries that are
		// not strings are kept.
		Enumeration e = new Vector( this.tagList ).elements();
		while( e.hasMoreElements() ){
			Object obj = e.nextElement();
			if( obj instanceof String ){
				String tagName = (String )obj;
				for( int i = 0; i < inlineElements.length; i++ ){
					if( tagName.equals( inlineElements[ i ] ) ) this.tagList.removeElement( obj );
				}
			}
		}

		
	}

	/**
	 * Gets the tagList.
	 * @return the tagList
	 */
	public Vector getTagList() { return tagList; }

	/**
	 * Sets the ownerFrame.
	 * @param ownerFrame the ownerFrame to set
	 */
	public void setOwnerFrame( Frame ownerFrame ) { this.ownerFrame = ownerFrame; }

	/**
	 * Gets the ownerFrame.
	 * @return the ownerFrame
	 */
	public Frame getOwnerFrame() {

		// The owner is looked up again when none is cached, when it is not showing, or when it no
		// longer contains the editor. It is the nearest enclosing Frame, or a new unshown Frame if
		// there is none. An editor view must be set.
		if( ownerFrame == null || !ownerFrame.isShowing() || !ownerFrame.isAncestorOf( editorView.getComponent() ) ) {
			Frame dummy = new Frame();
			Container container = editorView.getComponent().getParent();
			while( !dummy.getClass().isInstance( container ) && container != null ){
				container = container.getParent();
				if( container ==  null ) break;
			}
			ownerFrame = ( container != null ? (Frame )container : dummy );
		}
		return ownerFrame;
	}
	
	/**
	 * Returns the nearest enclosing Dialog, or null if the editor is not inside one.
	 */
	public Dialog getOwnerDialog() {
		Container container = editorView.getComponent().getParent();
		while( container != null && !( container instanceof Dialog ) ){
			container = container.getParent();
			if( container ==  null ) break;
		}
		return ( container != null ? (Dialog )container : null );
	}

	/**
	 * Builds the default flags for the block and inline tags.
	 */
	private void initDefaults() {
		// The void list is wrapped in underscores so that only whole names match. "_col_" is
		// found, but "_colgroup_" is not, although "col" alone would match inside "colgroup". A
		// tag listed in both arrays would end up with the inline setting, because the inline loop
		// runs second.
		for( int i = 0; i < blockElements.length; i++ ){
			boolean emptyFlag = false;
			if( voidElements.indexOf( "_" + blockElements[ i ] + "_" ) != -1 ) emptyFlag = true;
			tagFlags.put( blockElements[ i ], new FontSetting( blockElements[ i ], emptyFlag, true ) );
		}
		for( int i = 0; i < inlineElements.length; i++ ){
			boolean emptyFlag = false;
			if( voidElements.indexOf( "_" + inlineElements[ i ] + "_" ) != -1 ) emptyFlag = true;
			tagFlags.put( inlineElements[ i ], new FontSetting( inlineElements[ i ], emptyFlag, false ) );
		}
		// This is a shallow copy, so the default and current tables share the same FontSetting
		// objects.
		defaultElements = (Hashtable )tagFlags.clone();
			
	}

   /** Merges the specified tag flags with the current ones. */
	public void mergeTagFlags( Hashtable tagFlags ){
		// If an earlier merge added tags, the table is larger than the defaults, so it is reset
		// before merging. This keeps merges from accumulating. With 20 block and 34 inline
		// defaults (54 entries), merging {"td", "custom"} keeps the default "td" entry and adds
		// "custom" (55). The next merge starts again from 54.
		if( this.tagFlags.size() != defaultElements.size() ) this.tagFlags = (Hashtable )defaultElements.clone();
		paramOverrides = (Hashtable )tagFlags.clone();

		int count = 0;

		Enumeration e = tagFlags.keys();
		while( e.hasMoreElements() ){
			String tag = (String )e.nextElement();
			// Only tags without a default are taken over. A given entry for a tag that already has
			// a default never replaces it here. The full given table stays available through
			// getParamOverrides.
			if( !this.tagFlags.containsKey( tag ) ) this.tagFlags.put( tag, tagFlags.get( tag ) );
		}
	}

	/**
	 * Gets the tagFlags.
	 * @return the tagFlags
	 */
	public Hashtable getTagFlags() { return tagFlags; }

	/**
	 * Sets the current timestamp.
	 * @param timestamp the timestamp to set
	 */
	public void setColorTimestamp( long timestamp ) { colorScheme.setTimestamp( timestamp ); }

	/**
	 * Gets the timestamp.
	 * @return the timestamp
	 */
	public long getColorTimestamp() { return colorScheme.getTimestamp(); }

	/**
	 * Sets the lineLimit.
	 * @param lineLimit the lineLimit to set
	 */
	public void setLineLimit( int lineLimit ) { this.lineLimit = lineLimit; }

	/**
	 * Gets the lineLimit.
	 * @return the lineLimit
	 */
	public int getLineLimit() { return lineLimit; }

	/**
	 * Sets the checkFlag.
	 * @param checkFlag the checkFlag to set
	 */
	public void setCheckFlag( boolean checkFlag ) { this.checkFlag = checkFlag; }

	/**
	 * Gets the checkFlag.
	 * @return the checkFlag
	 */
	public boolean isCheckFlag() { return checkFlag; }

	/**
	 * Sets the scheme repeating flag.
     * @param repeating the flag for setting.
	 */
	public void setSchemeRepeating( boolean repeating ) {
		colorScheme.setRepeating( repeating );
	}

	/**
	 * Gets the scheme repeating flag.
     * @return the flag
	 */
	public boolean isSchemeRepeating() { return colorScheme.isRepeating(); } 

	/**
	 * Gets the boolean flag indicating whether a color scheme update is due
     * @param timestamp
     * @return the boolean flag
	 */
	public boolean isColorDue( long timestamp ) { return colorScheme.isDue( timestamp ); }

	/**
	 * Whether editing is locked; the view refuses input then.
     * @return the flag
	 */
   public synchronized boolean isLocked() { return locked; }

   /**
    * Sets the lock flag.
    * @param locked the status to set
    */
   	public synchronized void setLocked( boolean locked ) { this.locked = locked; }

	/**
	 * Sets the autoFormatEnabled flag.
	 * @param autoFormatEnabled the flag to set
	 */
	public void setAutoFormatEnabled( boolean autoFormatEnabled ) { this.autoFormatEnabled = autoFormatEnabled; }

	/**
	 * Gets the autoFormatEnabled flag.
     * @return the flag
	 */
	public boolean isAutoFormatEnabled() { return autoFormatEnabled; }

	/**
	 * Sets the colorsEnabled flag.
	 * @param colorsEnabled the flag to set
	 */
	public void setColorsEnabled( boolean colorsEnabled ) { this.colorsEnabled = colorsEnabled; }

	/**
	 * Gets the colorsEnabled flag.
     * @return the flag
	 */
	public boolean isColorsEnabled() { return colorsEnabled; }

	/**
	 * Sets the quotesEnabled flag.
	 * @param quotesEnabled the flag to set
	 */
	public void setQuotesEnabled( boolean quotesEnabled ) { this.quotesEnabled = quotesEnabled; }

	/**
	 * Gets the flag indicating whether quotes and colors
	 * are both enabled.
     * @return the flag
	 */
	public boolean isQuotesAndColorsEnabled() { return( quotesEnabled && isColorsEnabled() ); }

	/**
	 * After this call most references are null, and streamOpener is closed and cleared. Calling
	 * dispose a second time fails on the stream opener, and the getters return null afterwards.
	 */
	public void dispose(){
		disposing = true;

		  streamOpener.close();
		  streamOpener = null;
		actionMap = null;
		options = null;

		clipboardHandler = null;
		documentObject = null;
		langBase = null;

		if( undoManager != null ) { 
			undoManager.reset();
			undoManager = null;
		}
		
		if( history != null ) history.detach();
		history = null;
		
		// The context is disposed before its reference is dropped.
		if( context != null ) {
			((com.dallator.eop.editor.document.DocumentEditor )context).release();
		}
		

		context = null;
		
		clipboardHandler = null;
		
		langBase = null;


		ownerFrame = null;
		colorScheme = null;
		if( editorView != null ){
			editorView = null;
		}

		model = null;
		
		if( view != null ) {
			view.invalidateLayout();
			view = null;
		}
		
		if (history != null) {
			history.detach();
			history = null;
		}
		
		license =  null;
		
		colors = null;
		entries = null;
		
		editor = null;
		editorView = null;
		view = null;
		
		if( stylesheet != null ){ 
	        stylesheet.release();
	        stylesheet = null;
		}
		
		if( documentObject != null ){
			if( ((DTD )documentObject).elements != null ) ((DTD )documentObject).elements.clear();
			if( ((DTD )documentObject).entities != null ) ((DTD )documentObject).entities.clear();
			if( ((DTD )documentObject).externalDTDs != null ) ((DTD )documentObject).externalDTDs.clear();
			if( ((DTD )documentObject).items != null ) ((DTD )documentObject).items.clear();
			if( ((DTD )documentObject).notations != null ) ((DTD )documentObject).notations.clear();
		}
		
		if( commandHandler != null ) commandHandler = null;	
		
		colorScheme = null;
		
		if( spellCheckTask != null ){
			spellCheckTask.dispose();
			spellCheckTask = null; 
		}

      // Temp files are deleted on a best-effort basis, and failures are ignored. The list itself
      // is not cleared, and every entry must be a String.
      for( String tempName : (List<String> )tempFiles ){
         try {

            File tempFile = new File( tempName );
            if( tempFile.exists() ) tempFile.delete();

         } catch( Exception ex ){
         }
      }
	}

	/**
	 * Sets the UndoHistory.
	 * @param history the UndoHistory to set
	 */
	public void setUndoHistory( UndoHistory history ) { this.history = history; }

	/**
	 * Gets the UndoHistory.
	 * @return the history.
	 */
	public UndoHistory getUndoHistory() { return history; }

	/**
	 * Gets the stylesheet.
	 * @return the stylesheet.
	 */
	public com.dallator.eop.editor.document.attributes.DefaultStylesheet getStylesheet() {
		if( stylesheet == null ) {
			stylesheet = new com.dallator.eop.editor.document.attributes.DefaultStylesheet();
		}
		return stylesheet;
	}

	/**
	 * Sets the stylesheet.
	 * @param stylesheet the stylesheet to set
	 */
	public void setStylesheet( com.dallator.eop.editor.document.attributes.DefaultStylesheet stylesheet ) { this.stylesheet = stylesheet; }

	/** URL of the external stylesheet the controller last loaded, or null when none was set. */
	private String styleSheetUrl = null;

	public void setStyleSheetUrl( String url ) { styleSheetUrl = url; }

	public String getStyleSheetUrl() { return styleSheetUrl; }

	/** Whether the table grid is shown (SHOWTABLEGRID); the controller sets it with setItalicFlag. */
	private boolean formatted = false;

	public void setFormatted( boolean shown ) { formatted = shown; }

	public boolean isFormatted() { return formatted; }

	/**
	 * Whether the HTML writer drops the indentation when it writes a part of the document.
	 */
	public boolean isResetIndent() { return resetIndent; }

	public void setResetIndent( boolean resetIndent ) { this.resetIndent = resetIndent; }

   	/**
	 * Gets the flag indicating that the bean has been initialized.
     * @return <CODE>true</CODE> if the bean has been initialized.
	 */
	public boolean isInitialized() { return initialized; }

   	/**
	 * Sets the flag indicating that the bean has been initialized.
     * @param initialized <CODE>true</CODE> if the bean has been initialized.
	 */
	public void setInitialized( boolean initialized ) { this.initialized = initialized; }
   
   /**
    * Whether the HTML writer writes numeric character references instead of named entities.
    */
   public boolean isEntityDisabled(){ return entityDisabled; }
   
   public void setEntityDisabled( boolean entityDisabled ){
	   this.entityDisabled = entityDisabled; 
   }
   
   /**
    * Whether the HTML writer indents its output.
    */
   public boolean isIndentEnabled(){ return indentEnabled; }
   
   public void setIndentEnabled( boolean enabled ){ indentEnabled = enabled; }
   
   /**
    * Gets the flag indicating whether spell check is enabled.
    * @return the spell check enabled state.
    */
   public boolean isWordSpellCheckEnabled(){ return wordSpellCheckEnabled; }

   /**
    * Sets the flag indicating whether spell check is enabled.
    * @param wordSpellCheckEnabled the spell check enabled state to set.
    */
    public void setWordSpellCheckEnabled( boolean wordSpellCheckEnabled ){ this.wordSpellCheckEnabled = wordSpellCheckEnabled; }
	    
    /**
     * Gets a collection with available dictionaries for spell check.
     * @return the collection of dictionaries (spell check languages), as a Hashtable.
     */
    public Hashtable getSpellCheckLanguages(){
		// This may be null if the engine's table has no language list.
		return (Hashtable )getLanguageTable( getSpellEngineKey() ).get( "spellchecklanguages");
	}
    
	/**
	 * Gets the archive files of the spell check dictionaries.
	 * @return the archive files, as a Hashtable.
	 */
	public Hashtable getSpellCheckArchiveFiles(){
		return (Hashtable )getLanguageTable( getSpellEngineKey() ).get( "spellcheckarchivefiles" );
	}
	
    /**
     * Checks whether the dictionary is in running state.
     * @return <CODE>true</CODE> if the dictionary is running.
     */
    public boolean isSpellCheckRunning(){ return spellCheckRunning; }

	/**
	 * Gets the default spell check file.
	 * @return the file 
	 */
	public String getSpellCheckFile(){
		// Each entry is a vector keyed by dictionary name. Element 0 is the archive file and
		// element 1 is the index file.
		if( getSpellCheckArchiveFiles() != null && getSpellCheckArchiveFiles().get( getSpellDictionaryName() ) != null ){
			return (String )((Vector )getSpellCheckArchiveFiles().get( getSpellDictionaryName() ) ).elementAt( 0 );
		} else return null;
	}

	    /**
    * Gets the default spell check index file.
    * @return the file 
    */
	public String getSpellCheckIndexFile(){
		if( getSpellCheckArchiveFiles() != null && getSpellCheckArchiveFiles().get( getSpellDictionaryName() ) != null ){
			return (String )((Vector )getSpellCheckArchiveFiles().get( getSpellDictionaryName() ) ).elementAt( 1 );
		} else return null;
	}
	 
	/**
    * Sets the dictionary running state.
    * @param spellCheckRunning is running.
    */
   public void setSpellCheckRunning(boolean spellCheckRunning) {
		// The editor reloads before the flag changes, so a failing reload leaves the old state.
		// Setting the current state again does nothing. An editor must be set.
		if( this.spellCheckRunning != spellCheckRunning ){
			editor.reloadSpellCheckDictionary( spellCheckRunning, getSpellCheckName(), false );
			this.spellCheckRunning = spellCheckRunning;
		}
   }

	public boolean isSpellDictionarySet(){ return spellDictionarySet; }

	public void setSpellDictionary( String spellDictionary ){
		spellDictionarySet = true;
		this.spellDictionary = spellDictionary;
	}

	public String getSpellDictionary(){ return spellDictionary; }

	/**
	 * A history must be set first. The field is updated before the history, so a missing history
	 * still changes getHistoryCapacity.
	 */
	public void setHistoryCapacity( int historyCapacity ){
		this.historyCapacity = historyCapacity;
		history.setCapacity( historyCapacity );
	}

	public int getHistoryCapacity(){ return historyCapacity; }

	public String getAddWordUrl(){ return (String )getLanguageTable( getSpellEngineKey() ).get( "addwordurl" ); }

	public Hashtable getExtraTable(){ return extraTable; }
	public void setExtraTable( Hashtable extraTable ){ this.extraTable = extraTable; }

	public String getCommandId(){ return commandId; }
	public void setCommandId( String commandId ){ this.commandId = commandId; }

	public void setIcons( EditorIcons icons ){ this.icons = icons; }
	public EditorIcons getIcons(){ return icons; }

	/**
	 * The busy, stopped, locked and thread-start flags are read and written under the instance
	 * lock. The other flags are not.
	 */
	public synchronized boolean isBusy(){ return busy; }
	public synchronized void setBusy( boolean busy ){ this.busy = busy; }

	public synchronized boolean isStopped(){ return stopped; }
	public synchronized void setStopped( boolean stopped ){ this.stopped = stopped; }

	public boolean isThreadsStarted(){ return threadsStarted; }

	/**
	 * Sets the threads started flag; once set, the queued threads are started.
	 * @param threadsStarted the flag to set.
	 */
	public synchronized void setThreadsStarted( boolean threadsStarted ){
		// Queued threads start only when the flag is set to true. Threads queued while it is
		// already true wait until it is set to true again. Setting false leaves the queue
		// untouched.
		this.threadsStarted = threadsStarted;
		if( pendingRunnables != null && !pendingRunnables.isEmpty() && threadsStarted ){
			for( int i = 0; i < pendingRunnables.size(); i++ ){
				((ImageLoader )pendingRunnables.get( i )).start();
			}
			pendingRunnables.clear();
			// The queue is dropped after starting, and the next queueThread call creates a new
			// one.
			pendingRunnables = null;
		}
	}

	/**
	 * Queues a thread to be started later; unless appending, the queue is replaced.
	 * @param thread the thread to queue.
	 * @param append true to add to the queued threads.
	 */
	public synchronized void queueThread( ImageLoader thread, boolean append ){
		// Without append, any threads still waiting are dropped and only this one stays queued.
		// Every call also sets the stopped flag.
		if( pendingRunnables == null ){
			pendingRunnables = new ArrayList();
			pendingRunnables.add( thread );
		} else if( append ){
			pendingRunnables.add( thread );
		} else {
			pendingRunnables.clear();
			pendingRunnables.add( thread );
		}
		setStopped( true );
	}

	public String getMarkupText(){ return markupText; }
	public void setMarkupText( String markupText ){ this.markupText = markupText; }

	public void setOptions( com.dallator.eop.editor.settings.EditorOptions options ){ this.options = options; }
	public com.dallator.eop.editor.settings.EditorOptions getOptions(){ return options; }

	public void setCommandHandler( CommandHandler commandHandler ){ this.commandHandler = commandHandler; }
	public CommandHandler getCommandHandler(){ return commandHandler; }

	public void setApplet( ISwingEditorApplet applet ){ this.applet = applet; }
	public ISwingEditorApplet getApplet(){ return applet; }

	public void setVisibleFlag( boolean visibleFlag ){ this.visibleFlag = visibleFlag; }
	public boolean isVisibleFlag(){ return visibleFlag; }

	public void setDragMode( String dragMode ){ this.dragMode = dragMode; }
	public String getDragMode(){ return dragMode; }

	public void setHostId( String hostId ){ this.hostId = hostId; }
	public String getHostId(){ return hostId; }

	public String getSearchText(){ return searchText; }
	public void setSearchText( String searchText ){ this.searchText = searchText; }

	/**
	 * Sets the resolved URL; the value may be relative to the base URL.
	 * @param resourceString the URL as a string.
	 */
	public void setResolvedUrl( String resourceString ){
		resolvedUrl = null;
		try {
			// The same rules as for the document URL apply. Null or empty clears the value, a
			// relative string is resolved against the base URL, and a failure leaves null.
			if( resourceString != null && !resourceString.equals( "" ) )
				resolvedUrl = new URL( baseUrl, resourceString ).toString();
			else resolvedUrl = null;
		} catch( Exception ex ){
			ex.printStackTrace();
			resolvedUrl = null;
		}
	}

	public String getResolvedUrl(){ return resolvedUrl; }

	public void setEncoding( String encoding ){ this.encoding = encoding; }
	public String getEncoding(){ return encoding; }

	/**
	 * Sets the DTD object and passes it to the editor.
	 * @param documentObject the DTD.
	 */
	public void setDocumentObject( Object documentObject ){
		// getElementNames casts to DTD, so an object of another type fails here before reaching
		// the editor. Null is allowed, and an editor must be set.
		this.documentObject = documentObject;
		getElementNames();
		getEditor().setDtdContext( documentObject );
	}

	public Object getDocumentObject(){ return documentObject; }

	/** The DOCTYPE declaration that came with the loaded DTD; put in front of the HTML when it has none. */
	private String doctype = null;
	/** The system id of the loaded DTD, and the name of its root element. */
	private String dtdFile = null, dtdRoot = null;

	public void setDoctype( String doctype ){ this.doctype = doctype; }
	public String getDoctype(){ return doctype; }
	public boolean hasDoctype(){ return doctype != null; }

	public void setDtdFile( String dtdFile ){ this.dtdFile = dtdFile; }
	public String getDtdFile(){ return dtdFile; }
	public void setDtdRoot( String dtdRoot ){ this.dtdRoot = dtdRoot; }
	public String getDtdRoot(){ return dtdRoot; }

	public void setItems( Vector items ){ this.items = items; }
	public Vector getItems(){ return items; }

	public Hashtable getParamOverrides(){ return paramOverrides; }

	public void setInlineEntityName( String inlineEntityName ){ this.inlineEntityName = inlineEntityName; }
	public String getInlineEntityName(){ return inlineEntityName; }
	public void setBlockEntityName( String blockEntityName ){ this.blockEntityName = blockEntityName; }
	public String getBlockEntityName(){ return blockEntityName; }

	public void setNbspFill( boolean nbspFill ){ this.nbspFill = nbspFill; }
	public boolean fillEmptyParagraphs(){ return nbspFill; }
	public void setTableNbspFill( boolean tableNbspFill ){ this.tableNbspFill = tableNbspFill; }
	public boolean fillEmptyCells(){ return tableNbspFill; }

	public void setOldFontStyleMode( boolean oldFontStyleMode ){ this.oldFontStyleMode = oldFontStyleMode; }
	public boolean usesPhysicalStyles(){ return oldFontStyleMode; }

	public final boolean isIgnoredWord( String word ){ return ignoredWords.contains( word ); }
	public final void addIgnoredWord( String word ){ ignoredWords.add( word ); }

	protected Object getActionKey( KeyStroke stroke ){ return keyMap.get( stroke ); }

	protected KeyStroke getKeyStroke( Object actionKey ){
		// The recorded stroke is returned only while the key map still binds it to this action. If
		// another action has since taken the stroke, the result is null.
		KeyStroke stroke = (KeyStroke )defaultKeys.get( actionKey );
		if( stroke != null && keyMap.get( stroke ) != null && keyMap.get( stroke ).equals( actionKey ) )
			return (KeyStroke )defaultKeys.get( actionKey );
		return null;
	}

	public void bindKey( KeyStroke stroke, Object actionKey, boolean updateReverse ){
		bindKey( stroke, actionKey, updateReverse, false );
	}

	/**
	 * Binds a keystroke to an action key. A default binding is only made
	 * when the keystroke is still unbound and the action allows default shortcuts.
	 * @param stroke the keystroke.
	 * @param actionKey the action key.
	 * @param updateReverse true to record the keystroke for the action key.
	 * @param asDefault true for a default binding.
	 */
	public void bindKey( KeyStroke stroke, Object actionKey, boolean updateReverse, boolean asDefault ){
		// A default binding is only made while the stroke is unbound, so it never overrides an
		// explicit binding. An explicit binding always replaces whatever the stroke had.
		if( !asDefault || keyMap.get( stroke ) == null ){
			if( updateReverse ){
				// Hashtable.contains tests values, not keys. If the stroke is already recorded for
				// some action, the action it is currently bound to loses its recorded stroke, so
				// the reverse table never points two actions at one reassigned stroke.
				if( defaultKeys.contains( stroke ) && keyMap.get( stroke ) != null ) defaultKeys.remove( keyMap.get( stroke ) );
				if( !asDefault || !defaultKeys.containsKey( actionKey ) ){
					if( getEditorAction( actionKey ) != null && asDefault ){
						Boolean value = (Boolean )getEditorAction( actionKey ).getValue( "defaultshortcut" );
						// The condition reduces to "value is null or TRUE". An action without a
						// "defaultshortcut" value gets default shortcuts, and only an explicit
						// FALSE blocks them.
						if( value == null || value != null && value ) defaultKeys.put( actionKey, stroke );
					} else {
						defaultKeys.put( actionKey, stroke );
					}
				}
			}
			if( getEditorAction( actionKey ) != null && asDefault ){
				Boolean value = (Boolean )getEditorAction( actionKey ).getValue( "defaultshortcut" );
				if( value == null || value != null && value ) keyMap.put( stroke, actionKey );
			} else {
				keyMap.put( stroke, actionKey );
			}
			// Only strokes bound as defaults are marked active. An explicit binding removes the
			// mark, so unbindKey will no longer remove that stroke.
			if( asDefault && keyMap.get( stroke ) != null ) activeKeys.add( stroke );
			else activeKeys.remove( stroke );
		}
	}

	public boolean isActiveKey( KeyStroke stroke ){ return activeKeys.contains( stroke ); }

	public void unbindKey( KeyStroke stroke, Object actionKey ){
		// Only strokes marked active by a default binding are unbound. Explicit bindings stay in
		// place.
		if( isActiveKey( stroke ) ){
			keyMap.remove( stroke );
			if( defaultKeys.containsKey( actionKey ) && defaultKeys.get( actionKey ).equals( stroke ) ) defaultKeys.remove( actionKey );
			activeKeys.remove( stroke );
		}
	}

	public Action getDefaultAction( Object actionKey ){ return defaultActionMap.get( actionKey ); }

	public Action getEditorAction( Object actionKey ){ return actionMap.get( actionKey ); }

	public void putAction( Object actionKey, Action action ){ putAction( actionKey, action, true ); }

	/**
	 * Actions added as defaults are also kept in the default map, which getDefaultAction reads.
	 */
	public void putAction( Object actionKey, Action action, boolean asDefault ){
		actionMap.put( actionKey, action );
		if( asDefault ) defaultActionMap.put( actionKey, action );
	}

	protected ActionMap getActionMap(){ return actionMap; }

	public void setTemplate( String template ){ this.template = template; }

	/**
	 * The template is read from "template.html" beside the class resources. If that fails, it
	 * stays null and is read again on the next call. An editor must be set.
	 */
	public String getTemplate(){
		if( template == null ){
			try {
				String base = UrlResolver.resolveResource( getClass(), "", null ).toString().replace( '\\', '/' );
				URL url = new URL( base + "template.html" );
				template = getEditor().readSource( url.toString(), null );
			} catch( Exception ex ){
				ex.printStackTrace();
			}
		}
		return template;
	}

	/**
	 * Any read failure yields null instead of an exception.
	 */
	public String loadDocument( String location ){
		try {
			return editor.readSource( location, null );
		} catch( Exception ex ){
			return null;
		}
	}

	public boolean isNotifyEnabled(){ return notifyEnabled; }
	public void setNotifyEnabled( boolean notifyEnabled ){ this.notifyEnabled = notifyEnabled; }

	public void setFocusEnabled( boolean focusEnabled ){ this.focusEnabled = focusEnabled; }
	public boolean isFocusEnabled(){ return focusEnabled; }

	/**
	 * This returns the DTD's live key set, not a copy.
	 */
	public Collection getElementNames(){
		return documentObject == null ? null : ((DTD )documentObject).elements.keySet();
	}

	public void setResourceUrl( URL resourceUrl ){ this.resourceUrl = resourceUrl; }
	public URL getResourceUrl(){ return resourceUrl; }


	public void setPreviewEnabled( boolean previewEnabled ){ this.previewEnabled = previewEnabled; }
	public boolean isPreviewEnabled(){ return previewEnabled; }

	public boolean isDirtyPending(){ return dirtyPending; }
	public void setDirtyPending( boolean dirtyPending ){ this.dirtyPending = dirtyPending; }

	public void setThreshold( int threshold ){ this.threshold = threshold; }
	public int getThreshold(){ return threshold; }

	public boolean isSpellCheckOn(){ return spellCheckOn; }

	/**
	 * Switches spell checking on or off; the check task only exists while
	 * spell checking is on and a spell mode is set.
	 * @param on the new state.
	 */
	public void setSpellCheckOn( boolean on ){
		// Calling this with the current state does nothing. The dirty flag is set to the inverse
		// of the new state.
		if( spellCheckOn == on ) return;
		setDirtyFlag( !on );
		spellCheckOn = on;
		// A check task is only created when a balloon mode other than BALLOON_HIDE is set. An editor view
		// must be set for the last step.
		if( on && balloonMode != BALLOON_HIDE ){
			if( spellCheckTask != null ) spellCheckTask.dispose();
			spellCheckTask = new BalloonManager( context );
		} else {
			if( spellCheckTask != null ) spellCheckTask.dispose();
			spellCheckTask = null;
		}
		editorView.repaintAll();
	}

	public void setDirtyFlag( boolean dirtyFlag ){ this.dirtyFlag = dirtyFlag; }
	public boolean isDirtyFlag(){ return dirtyFlag; }


	public int getBalloonMode(){ return balloonMode; }

	/**
	 * The old task is always disposed. A new one is made for any mode other than 0, even while
	 * spell checking is off. isSpellCheckActive checks both conditions.
	 */
	public void setBalloonMode( int balloonMode ){
		this.balloonMode = balloonMode;
		if( spellCheckTask != null ) spellCheckTask.dispose();
		if( this.balloonMode == BALLOON_HIDE ) spellCheckTask = null;
		else spellCheckTask = new BalloonManager( context );
	}

	public boolean isSpellCheckActive(){ return spellCheckOn && balloonMode != BALLOON_HIDE; }

	public BalloonManager getSpellCheckTask(){ return spellCheckTask; }

	/**
	 * The width of a vertical scroll bar in the current look and feel; the renderer widens the
	 * balloon grid's painted strip by it.
	 */
	public int getScrollbarWidth(){ return ((Integer) javax.swing.UIManager.get( "ScrollBar.width" )).intValue(); }

	/**
	 * Formatting marks (the line break, no-break space and soft hyphen marks) are drawn in the
	 * mark font, a Serif font two points smaller than the text, instead of the text's own font.
	 */
	private boolean markFont = true;

	public boolean useMarkFont(){ return markFont; }

	/** The width the view lays the document out in, which tables are sized against; 0 without a view. */
	public int getAvailableWidth(){ return view == null ? 0 : view.getMaxSize().width; }

	public void setCheckDelay( int checkDelay ){ this.checkDelay = checkDelay; }
	public int getCheckDelay(){ return checkDelay; }

	/**
	 * Any thread counts as "other" while no worker thread is registered.
	 */
	public boolean isOtherThread( Thread thread ){ return null == workerThread || !workerThread.equals( thread ); }

	/**
	 * With clear set, the given thread is ignored and the worker is cleared.
	 */
	public void setWorkerThread( Thread workerThread, boolean clear ){
		if( !clear ) this.workerThread = workerThread;
		else this.workerThread = null;
	}

	public boolean isLocalFile(){ return localFile; }

	/**
	 * Both URL caches are cleared so that the next lookup recomputes the default under the new
	 * mode.
	 */
	public void setLocalFile( boolean localFile ){
		this.localFile = localFile;
		documentUrl = null;
		resolvedDocUrl = null;
	}

	   public String getDictionaryPath() {
		   return dictionaryPath;
	   }

	   public String getThesaurusPath() {
		   return thesaurusPath;
	   }

	  /**
	    * Sets the dictionary path.
	    * @param dictionaryPath the dictionary path.
	    */
	   public void setDictionaryPath(String dictionaryPath) {
			this.dictionaryPath = dictionaryPath;
	   }

	   /**
	    * Sets the thesaurus path.
	    * @param thesaurusPath the thesaurus path.
	    */
	   public void setThesaurusPath( String thesaurusPath ) {
			this.thesaurusPath = thesaurusPath;
	   }

   /**
    * A maxUndos that is null or not a number gives -1. Each call starts a new empty list, dropping
    * earlier entries. When undo is disabled the list is null.
    */
   public void setUndoState( boolean undoEnabled, String maxUndos ){
	   try {
     	 undoCount = Integer.parseInt( maxUndos );
       } catch( Exception ex ){
     	 undoCount = -1;
       }
       undoList = ( undoEnabled ? new ArrayList() : null );
   }

   public List getUndoList(){ return undoList; }
   public int getUndoCount(){ return undoCount; };

   /** The log that the HTML, CSS and DTD parsers write their messages to. */
   private AppLogger messageLog;
   public AppLogger getMessageLog(){ if( messageLog == null ) messageLog = new AppLogger(); return messageLog; }

	/**
	 * Gets the dialogParams.
	 * @return the dialogParams
	 */
	public HashMap getDialogParams() { return dialogParams; }

	public void addPageThumbnail( 
	   String documentContent,
	   Dimension thisSize, 
	   Dimension oldSize, 
       Component component,
	   com.dallator.eop.editor.view.EditorView view ) 
	{
      // These keys are read back elsewhere; getComponent reads "comp" while the dialog is shown.
      // The view must not be null.
      dialogParams.put( "doccontent", documentContent );
      dialogParams.put( "viewportdim", thisSize );
      dialogParams.put( "tbnaildim", oldSize );
      dialogParams.put(  "comp", component );
      dialogParams.put( "tbnailrenderer", view );
	  view.setHostComponent( component );
	}
	
   public void setDialogShown( boolean dialogShown ){ this.dialogShown = dialogShown; }
   public boolean isDialogShown(){ return dialogShown; }

   public void addTempFile( String tempFileName ) {
	   tempFiles.add( tempFileName );
   }

   public List getTempFiles(){ return tempFiles; }

	public void setWordCompletionEnabled( boolean wordCompletionEnabled ) {
		this.wordCompletionEnabled = wordCompletionEnabled;
	}

	public void setRestoreEnabled( boolean restoreEnabled ) {
		this.restoreEnabled = restoreEnabled;
	}

	public boolean isRestoreEnabled() { return restoreEnabled; }

	/**
	 * The event is stored at once, but the refresh runs later on the event dispatch thread.
	 * Whether a check task exists is tested when it runs, not at this call.
	 */
	public void setPendingEvent( final Object pendingEvent ) {
		this.pendingEvent = pendingEvent;
		SwingUtilities.invokeLater( new Runnable(){
		   public void run(){			   
		      if( getSpellCheckTask() != null ){
            	getSpellCheckTask().invalidate();
				getEditorView().setDocumentFull( null, false, true, true );
			  }
		   }
		} );
	}

	public Object getPendingEvent() { return pendingEvent; }

	public void setRefreshEnabled( boolean enabled ) { this.refreshEnabled = enabled; }

	public boolean isRefreshEnabled(){ return refreshEnabled; };

	public void addSpellWords( String[] ignoreWords, boolean caseSensitive ){
       // Words are keyed in upper case, as converted in the default locale. "Foo" and "FOO" share
       // the key "FOO", and the last one wins. A word such as "enabled" would replace the
       // "ENABLED" entry, because the same map holds it.
       for( int i = 0; i < ignoreWords.length; i++ ) spellOptions.put( ignoreWords[ i ].toUpperCase(), ignoreWords[ i ] );
       spellOptions.put( "CASESENSITIVE", new Boolean( caseSensitive ) );
	}

	public HashMap getSpellOptions(){ return spellOptions; }

	/**
	 * Sets the lineBreakEnabled flag.
	 * @param lineBreakEnabled the enabled flag to set
	 */
	public void setLineBreakEnabled( boolean lineBreakEnabled ) { this.lineBreakEnabled = lineBreakEnabled; }

	/**
	 * Gets the lineBreakEnabled flag.
	 * @return the flag.
	 */
	public boolean isLineBreakEnabled(){ return lineBreakEnabled; }

	/**
	 * Gets the host component.
     * @return the host component.
	 */

	public HtmlEditorScrollPane getScrollPane() { return scrollPane; }

	/**
	 * Sets the host component.
     * @param hostComponent the host component.
	 */
	public void setScrollPane( HtmlEditorScrollPane hostComponent ) { this.scrollPane = hostComponent; }
	
	public String getSpellEngineKey(){ return spellEngineKey; }
	public void setSpellEngineKey( String spellEngineKey ){ this.spellEngineKey = spellEngineKey; }

	public void putLanguageTable( String appletKey, HashMap languageTable ){ languageTables.put( appletKey, languageTable ); }
	
	public HashMap getLanguageTable( String appletKey ){
		// An unknown key yields a new empty map that is not stored. Anything put into it, as
		// setSpellDictionaryName does, is lost until putLanguageTable registers a table for that
		// key.
		if( languageTables.get( appletKey ) != null ) return (HashMap )languageTables.get( appletKey ); else return new HashMap();
	}

	/**
	 * Sets the propertiesDisabled flag.
     * @param propertiesDisabled true to ignore and hide the document properties.
	 */
	public void setPropertiesDisabled( boolean propertiesDisabled ) { this.propertiesDisabled = propertiesDisabled; }

	/**
	 * Checks whether the document properties are disabled.
	 * @return true if the properties are ignored and empty properties are returned.
	 */
	public boolean isPropertiesDisabled() { return propertiesDisabled; }

	/** Set in the legacy editing mode, where the block rules alone decide what may be edited. */
	boolean legacyMode = false;

	/** Set when elements get no automatic ids. */
	boolean autoIdDisabled = false;

	public boolean isLegacyMode() { return legacyMode; }

	public boolean isAutoIdDisabled() { return autoIdDisabled; }

	/** Set when a new table with a percentage width spreads 100% evenly over its columns. */
	boolean distributeColumns = false;

	public boolean isDistributeColumns() { return distributeColumns; }

	/**
	 * True when the configuration merged tags of its own (shown as tag items) beyond the default
	 * tag flags.
	 */
	public boolean hasActiveElements() {
		return null != defaultElements && tagFlags.size() > defaultElements.size();
	}

	/** True while a view model and a document are bound, so a selection can be tracked. */
	public boolean isSelectionActive() { return null != model && null != context; }

	/** The document model decides which typed keys go through (canInsert, swapsNewlines ...). */
	public com.dallator.eop.editor.document.DocumentEditor getEditPolicy() {
		return (com.dallator.eop.editor.document.DocumentEditor) context;
	}

	/** The configuration's visualimageresize extra: a press on an image starts a resize or drag of it. */
	public boolean isDragAllowed(){ return null != extraTable && Boolean.TRUE.equals( extraTable.get( "visualimageresize" ) ); }

	/**
	 * View switches that no configuration entry sets (so they stay off): overwrite mode forbidden,
	 * links made while typing, element-wise deletion.
	 */
	private boolean insertOnly = false, autoLinkEnabled = false, elementMode = false;

	public boolean isInsertOnly(){ return insertOnly; }
	public boolean isAutoLinkEnabled(){ return autoLinkEnabled; }
	public boolean isElementMode(){ return elementMode; }

	/** A line-number gutter beside the view; none is set, so the view keeps its margins. */
	public interface Gutter { void showLineNumbers(); void refreshMarkers(); }

	private Gutter gutter = null;
	private int gutterMode = 0, gutterWidth = 0;

	public boolean hasGutter(){ return null != gutter; }
	public Gutter getGutter(){ return gutter; }
	public int getGutterMode(){ return gutterMode; }
	public int getGutterWidth(){ return gutterWidth; }

	/** Set when dispose() starts: the controller schedules no more work on this hub then. */
	private volatile boolean disposing = false;

	public boolean isDisposing(){ return disposing; }

	/**
	 * Switches and tables that only the controller's pass-throughs set and read: the read-only
	 * switch (the bean's toolbar switch; the preferences file is neither read nor written while it
	 * is on), the controller's own read-only flag, the editable switch that the view's drag and
	 * drop asks for (on, as nothing else switches it), the font and frame names, the word lists,
	 * the spell option, bookmark and option tables and the selected mode.
	 */
	private boolean readOnly = false, readOnlyFlag = false, editable = true, showToolbar = true;
	private String fontName = null, frameTarget = null, programPath = null, filePath = null;
	private String userDictionaryUrl = null;
	private Vector markers = null;
	private Hashtable attributeTable = new Hashtable(), bookmarks = new Hashtable(), optionMap = new Hashtable();
	private int currentIndex = 0, selectedIndex = 0;

	public void setReadOnly( boolean readOnly ){ this.readOnly = readOnly; }
	public boolean isReadOnly(){ return readOnly; }
	public void setReadOnlyFlag( boolean readOnlyFlag ){ this.readOnlyFlag = readOnlyFlag; }
	public boolean isReadOnlyFlag(){ return readOnlyFlag; }
	public void setEditable( boolean editable ){ this.editable = editable; }
	public boolean isEditable(){ return editable; }
	public void setFontName( String fontName ){ this.fontName = fontName; }
	public void setShowToolbar( boolean showToolbar ){ this.showToolbar = showToolbar; }
	public void setFrameName( String frameTarget ){ this.frameTarget = frameTarget; }
	public void registerAll( List wordLists ){ markers = null == wordLists ? null : new Vector( wordLists ); }
	public Vector getMarkers(){ return markers; }
	public void setOptions( Hashtable attributeTable ){ this.attributeTable = attributeTable; }
	public Hashtable getAttributes(){ return attributeTable; }
	public Hashtable getAttributeMap(){ return bookmarks; }
	public Hashtable getOptionMap(){ return optionMap; }
	public void setSelectedIndex( int selectedIndex ){ this.selectedIndex = selectedIndex; }
	public void setCurrentIndex( int currentIndex ){ this.currentIndex = currentIndex; }
	/** The number of characters of the document (the model's size), 0 without a document. */
	public int getNodeCount(){ return null == context ? 0 : context.getSize(); }
	public String getProgramPath(){ return programPath; }
	public String getFilePath(){ return filePath; }
	/** The user dictionary that the user lexicon path falls back to: none is configured. */
	public String getUserDictionaryUrl(){ return userDictionaryUrl; }

	/** Whether the editor action bound to the key exists and is enabled. */
	public boolean isActionEnabled( String actionKey ){
		Action action = null == actionMap ? null : actionMap.get( actionKey );
		return null != action && action.isEnabled();
	}

	/** Runs the editor action bound to the key if it is enabled. */
	public void runAction( String actionKey ){
		if( isActionEnabled( actionKey ) ){
			actionMap.get( actionKey ).actionPerformed( new java.awt.event.ActionEvent( this, java.awt.event.ActionEvent.ACTION_PERFORMED, actionKey ) );
		}
	}

	/**
	 * Whether the parser validates against the DTD (DocumentParser.parse); on, as the bean's
	 * validation setting starts. The parser also hands the DTD's element names in.
	 */
	private boolean validationEnabled = true;
	private Vector allElements = null;

	public boolean isValidationEnabled(){ return validationEnabled; }
	public void setAllElements( Vector allElements ){ this.allElements = allElements; }

	/** Set by the image loader while it replaces the document's images (ImageLoader.run). */
	private boolean imagesUpdating = false;

	public void setImagesUpdating( boolean imagesUpdating ){ this.imagesUpdating = imagesUpdating; }

	/** Set while a fragment is rendered offscreen (the controller's renderImage) into this hub. */
	private boolean rendering = false;

	public void setRendering( boolean rendering ){ this.rendering = rendering; }

}
