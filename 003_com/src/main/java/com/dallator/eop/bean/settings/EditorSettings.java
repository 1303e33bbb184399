/*
 * Holds the per-editor settings of an HTML editing bean and passes many of them through to the
 * DocumentEditor kept in core. Plain flags and strings sit in fields with getter/setter pairs.
 * Many other accessors just forward to core, so setCore must run before them and close must not
 * have run yet. The table setters copy their values, trimmed, into the tableSettings Hashtable
 * under "table_*" keys. The palette, templates, size list, font-choice list, spell settings and
 * the four file choosers are built on first use. applyPreferences turns a Properties set into
 * commands issued through the bean's controller.
 */
package com.dallator.eop.bean.settings;

import com.dallator.eop.bean.EditorActionHandler;
import com.dallator.eop.bean.CleanUpException;
import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.action.HtmlCleaner;
import com.dallator.eop.bean.tabs.DialogManager;
import com.dallator.eop.bean.tabs.HtmlEditorScrollPane;
import com.dallator.eop.bean.tabs.TabbedEditorPane;
import com.dallator.eop.editor.ResourceSource;
import com.dallator.eop.editor.CaretState;
import com.dallator.eop.editor.ColorScheme;
import com.dallator.eop.editor.DocumentEditor;
import com.dallator.eop.editor.EditorPanel;
import com.dallator.eop.editor.ModifierListener;
import com.dallator.eop.editor.settings.FontRegistry;
import com.dallator.eop.editor.settings.OptionsDelegate;
import com.dallator.eop.editor.util.LangBase;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.TreeNode;

/**
 * Built with the owning bean as context; core, language, view, tabs and filters are assigned later
 * by their setters, and the methods that use them throw NullPointerException while they are null.
 */
public class EditorSettings {

  boolean wrapEnabled = false;

  private String displayName;

  private boolean autoCorrect = false;

  Object dialogOwner;

  private String customIconPath = null;

  boolean showToolbar = false;

  boolean showStatusBar = false;

  boolean showLineNumbers = false;

  boolean showRuler = false;

  boolean showSpaces = false;

  boolean confirmOnExit = true;

  /**
   * getIconPath recognises "classic" and "modern"; for any other theme it returns null unless the
   * custom icon path applies.
   */
  String iconTheme = "classic";

  /**
   * Public and also reachable through isSystemLook and setSystemLook, so a direct write skips the
   * setter.
   */
  public boolean useSystemLook = true;

  /**
   * getSpellSettings creates it on demand; close drops the reference without calling anything on
   * it.
   */
  private HtmlCleaner spellSettings = null;

  boolean autoSave = true;

  boolean readOnly = false;

  boolean hideToolbar = false;

  boolean useDefaultLanguage = true;

  boolean selectionActive;

  boolean inTextMode = false;

  boolean ignoreCaps = false;

  boolean autoIndent = false;

  boolean smoothScroll = true;

  boolean cacheEnabled = true;

  boolean promptOnSave = true;

  /**
   * Holds the Boolean given to setDefaultFlag; applyPreferences compares the all-characters state
   * with it when the preferences have no shownallchar entry.
   */
  Object tableDefault = null;

  /**
   * Supplies the file filters used by the choosers and the registerActions call made by
   * setIconTheme, so it must be set before either is used.
   */
  EditorActionHandler filters = null;

  /**
   * Row count offered for a new table; setMaxRows and setVisibleRows keep it no larger than
   * maxRows.
   */
  int visibleRows = 2;

  int visibleCols = 2;

  /**
   * Upper limit for visibleRows; lowering it below visibleRows pulls visibleRows down with it.
   */
  int maxRows = 100;

  int maxCols = 30;

  int pageSize;

  int lineSpacing;

  int tabWidth;

  int indentWidth;

  int zoomLevel;


  int fontSize = 12;

  String fontName = "Monospaced"; //$NON-NLS-1$

  String tableWidth = "100%"; // $NON-NLS-1$

  String tableRowHeight = ""; // $NON-NLS-1$

  String tableColWidth = ""; // $NON-NLS-1$

  String tableCaption = ""; // $NON-NLS-1$

  String tableBgColor = ""; // $NON-NLS-1$

  String tableBorder = ""; // $NON-NLS-1$

  String tableCellPadding = ""; // $NON-NLS-1$

  String tableCellSpacing = ""; // $NON-NLS-1$

  String tableAlign = ""; // $NON-NLS-1$

  String tableCaptionAlign = ""; // $NON-NLS-1$

  String tableCellVAlign = ""; // $NON-NLS-1$

  String tableRowAlign = ""; // $NON-NLS-1$

  String tableCellAlign = ""; // $NON-NLS-1$

  /**
   * Mirrors the table dialog values as trimmed strings under "table_*" keys; setTableSettings can
   * swap in another map, and later setters then write into that one.
   */
  Hashtable tableSettings = new Hashtable();

  /**
   * getAttributes returns this table itself, so changes callers make to it are seen here.
   */
  Hashtable attributes = new Hashtable();

  String lastFile = null;

  private String baseDir;

  /**
   * Starts true and is read by isDirty; it is separate from the dirty field behind isChanged,
   * which starts false.
   */
  boolean dirtyFlag = true;

  /**
   * Cached source pane; setEditable and setHideToolbar touch it only when it is non-null and the
   * selected tab is an HtmlEditorScrollPane.
   */
  HtmlEditorScrollPane textModel = null;

  protected com.dallator.eop.editor.ModifierListener undoManager;

  /**
   * Font-size choices; getWidths fills it on first use and keeps a language-resource entry at its
   * head.
   */
  private Vector widths;

  String appTitle = "";

  String textModelName = "";

  String description = "";

  String spellNote = "";

  String comment = "";

  String keywords = "";

  String languageName = "";

  String charset = "";

  String baseHref = "";

  String stylesheet = "";

  String label = "";

  String dataPath = "";

  String signature = "";

  String bodyClass = "";

  String documentId = "";

  String defaultFont = "";

  String metaInfo = "";

  String heading = "";

  String keyBinding = "";

  String pageTitle = "";

  String docBase = "";

  String note = "";

  String footer = "";

  String header = "";

  String source = "";

  String target = "";

  String scriptText = "";

  String prefix = "";

  String separator = "";

  String suffix = "";

  String layout = "";

  String style = "";

  String theme = "";

  String color = "";

  String group = "";

  String title = "";

  String subtitle = "";

  String unit = "";

  String caption = "";

  String startText = "";

  String endText = "";

  String beforeText = "";

  String afterText = "";

  String openTag = "";

  String closeTag = "";

  String linkText = "";

  String replaceText = "";

  String searchText = "";

  String templateText = "";

  String localeText = "";

  String helpText = "";

  String keyText = "";

  String pathText = "";

  String inputText = "";

  String valueText = "";

  private TabbedEditorPane tabs = null;

  private String currentLocale = new String();

  private String lastLocale = new String();

  private Boolean hiddenFlag = Boolean.FALSE;

  private Boolean clipboardFlag = Boolean.FALSE;

  /**
   * May stay null; getHistoryItem returns null for every index until a history Vector is set.
   */
  private Vector history = null;

  private Vector templates = null;

  private Vector favorites = null;

  /**
   * Null until getPalette first builds it or setPalette supplies one.
   */
  private Vector palette = null;

  /**
   * Backs isViewReady and setViewActive, which call it without a null check.
   */
  private ColorScheme view = null;

  private EditorBean context = null;

  private CaretState display = null;

  private EditorPanel handler = null;

  /**
   * Most accessors delegate to this editor; close disposes it and sets it to null.
   */
  private DocumentEditor core = null;

  /**
   * Used to build the size and font-choice lists; it is the same LangBase instance that
   * setLanguage gives to core.
   */
  private LangBase language = null;

  private DialogManager actions = null;

  private Vector wordLists = null;

  /**
   * Holds either plain display names or String[] rows of a name plus six style values;
   * getFontChoicesFor converts between the two forms in place.
   */
  private Vector fontChoices;

  Vector clipboard = null;

  private String encodingName = "";

  /**
   * "name=value" strings added by addEntry, each stored once; null until the first addEntry call.
   */
  private Vector customEntries = null;

  /**
   * Read by isChanged and written by setChanged; independent of dirtyFlag.
   */
  private boolean dirty = false;

  /**
   * Hashtable refuses null keys and values, so putNode throws NullPointerException for either.
   */
  private Hashtable nodes = new Hashtable();

  /**
   * Inverse of the last setEditable argument; isReady returns its negation.
   */
  private boolean busy = false;

  private boolean pendingSave = false;

  private boolean frozen = false;

  /**
   * The four choosers are built on first request and then reused, each by its own getter.
   */
  private javax.swing.JFileChooser classicChooser = null;

  private JFileChooser modernChooser = null;

  private JFileChooser imageChooser = null;

  private JFileChooser tableChooser = null;

  /**
   * Look-and-feel name in force when the matching chooser was last handed out; null before the
   * first request, so that first request never redraws the chooser.
   */
  private String classicLookAndFeel = null;

  private String modernLookAndFeel = null;

  private String imageLookAndFeel = null;

  private String tableLookAndFeel = null;

  private String spellConfig = null;

  private int editorMode;

  private boolean compactMode = false;

  /**
   * Backs isDiffMode and setDiffMode.
   */
  private boolean blocked = false;

  private boolean previewMode = false;

  private boolean quietMode = false;

  /**
   * Free-form values by key; null values are kept here but left out by getExtraTable.
   */
  private HashMap extras = new HashMap();

  private boolean syncEnabled = true;

  private CleanUpException cleanUpError = null;

  boolean standalone = false;

  private boolean validationEnabled = true;

  private boolean undoEnabled = true;

  /**
   * Boolean flags by key; isBoolFlag treats a missing key or a null value as false.
   */
  private HashMap flags = new HashMap();

  // ================================================================
  // Functions
  // ================================================================

  /**
   * Constructor
   * 
   * @param context
   *          EditorBean
   */
  public EditorSettings(EditorBean context) {
    // Only the bean is stored here; core must be set through setCore before any delegating method
    // is called.
    this.context = context;
  }

  // ================================================================
  // Properties
  // ================================================================

  public EditorBean getContext() {
    return context;
  }

  public DocumentEditor getCore() {
    return core;
  }

  public void setCore(DocumentEditor core) {
    this.core = core;
  }

  public void setAlternateEnterKeyAction(boolean enabled) {
    // Writes the core's suspended field directly, so core must already be set.
    core.suspended = enabled;
  }

  public EditorActionHandler getFilters() {
    return filters;
  }

  public void setFilters(EditorActionHandler filters) {
    this.filters = filters;
  }

  public LangBase getLanguage() {
    return language;
  }

  /**
   * Note: this language file is shared with the core
   */
  public void setLanguage(LangBase language) {
    // The field is assigned before core is called, so a null core throws only after the local
    // language has changed.
    this.language = language;
    // core gets the same instance, so language lookups here and in core use one resource set.
    core.setLanguage(language);
  }

  public EditorPanel getHandler() {
    return handler;
  }

  public void setHandler(EditorPanel handler) {
    this.handler = handler;
  }

  public CaretState getDisplay() {
    return display;
  }

  public void setDisplay(CaretState display) {
    this.display = display;
  }

  public boolean isViewReady() {
    // Returns the ColorScheme's suppressed state; view must have been set with setView first.
    return view.isSuppressed();
  }

  public boolean isReady() {
    return !busy;
  }

  public void setEditable(boolean flag) {
    // setEditable(false) sets busy to true, so isReady then returns false.
    busy = !flag;
    // Syntax colouring follows the flag only when a pane is cached and the source pane is the
    // selected tab; in every other case only busy changes.
    if (textModel != null && getTabs().getCurrentComponent() instanceof HtmlEditorScrollPane) {
      textModel.setSyntaxEnabled(flag);
    }
  }

  public void storeTable(String tag, Hashtable table) {
    // Tag attributes are held by core, not by this object.
    core.setAttributes(tag, table);
  }

  public Hashtable loadTable(String tagname) {
    return core.getNamedAttributes(tagname);
  }

  public void setPendingSave(boolean pendingSave) {
    this.pendingSave = pendingSave;
  }

  public boolean isPendingSave() {
    return pendingSave;
  }

  public void setFrozen(boolean frozen) {
    this.frozen = frozen;
  }

  public boolean isFrozen() {
    return frozen;
  }

  public int getFontSize() {
    return fontSize;
  }

  public void setFontSize(int newFontSize) {
    fontSize = newFontSize;
  }

  public String getFontName() {
    return fontName;
  }

  public void setFontName(String newFontName) {
    fontName = newFontName;
  }

  public void setWrapEnabled(boolean wrapEnabled) {
    this.wrapEnabled = wrapEnabled;
  }

  public boolean isWrapEnabled() {
    return wrapEnabled;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setAutoCorrect(boolean autoCorrect) {
    this.autoCorrect = autoCorrect;
  }

  public boolean isAutoCorrect() {
    return autoCorrect;
  }

  /**
   * The argument is passed unchanged to setSuppressed, so true suppresses the view.
   */
  public void setViewActive(boolean suppressOn) {
    view.setSuppressed(suppressOn);
  }

  public DialogManager getActions() {
    return actions;
  }

  public void setActions(DialogManager actions) {
    this.actions = actions;
  }

  public Object getOption(String name) {
    // Looks the action up in core by name; the result is returned as Object.
    return core.getAction(name);
  }

  public void setOption(String name, String value) {
    // Registers the named class string with core under the given name.
    core.registerActionClass(name, value);
  }

  public Frame getFrame() {
    return core.getOwnerFrame();
  }

  public Dialog getDialog() {
    return core.getOwnerDialog();
  }

  /**
   * @param view
   *          The view to set.
   */
  public void setView(ColorScheme view) {
    this.view = view;
  }

  /**
   * @return Returns the view.
   */
  public ColorScheme getSpellView() {
    return view;
  }

  public void setMaximized(boolean on) {
    // Only passes the flag to the core's spell-check enable switch.
    core.setSpellCheckEnabled(on);
  }

  /**
   * @return Returns the palette.
   */
  public Vector getPalette() {
    // Built once with 13 colours; later calls return the same Vector, so a caller that edits it
    // changes the palette for everyone.
    if (palette == null) {
      palette = new Vector();
      palette.addElement(Color.black);
      palette.addElement(Color.white);
      palette.addElement(Color.red);
      // Color(int) reads the value as 0xRRGGBB, so 0x80 gives red 0, green 0, blue 128.
      palette.addElement(new Color(0x80));
      palette.addElement(Color.blue);
      palette.addElement(new Color(0xffff));

      palette.addElement(Color.yellow);
      palette.addElement(Color.gray);
      palette.addElement(Color.lightGray);
      palette.addElement(new Color(0x800000));
      palette.addElement(new Color(0x800080));
      palette.addElement(new Color(0xff00ff));
      palette.addElement(new Color(0x8000));
    }
    return palette;
  }

  /**
   * @param palette
   *          The palette to set.
   */
  public void setPalette(Vector palette) {
    this.palette = palette;
  }

  /**
   * @return Returns the templates.
   */
  public Vector getTemplates() {
    // Created empty on first call, so callers always get a Vector and items they add stay here.
    if (templates == null)
      templates = new Vector();
    return templates;
  }

  /**
   * @param templates
   *          The templates to set.
   */
  public void setTemplates(Vector templates) {
    this.templates = templates;
  }

  /**
   * @param history
   *          The history to set.
   */
  public void setHistory(Vector history) {
    this.history = history;
  }

  /**
   * @return Returns the favorites.
   */
  public Vector getFavorites() {
    // No lazy creation here; returns null until setFavorites is called.
    return favorites;
  }

  /**
   * @param macros
   *          The favorites to set.
   */
  public void setFavorites(Vector macros) {
    this.favorites = macros;
  }

  /**
   * @return Returns the clipboardFlag.
   */
  public Boolean getClipboardFlag() {
    return clipboardFlag;
  }

  /**
   * @param clipboardFlag
   *          The clipboardFlag to set.
   */
  public void setClipboardFlag(Boolean clipboardFlag) {
    this.clipboardFlag = clipboardFlag;
  }

  /**
   * @param idx
   * @return Returns the history item
   */
  public String getHistoryItem(int idx) {
    // Returns null when there is no history or idx is at or past the end; idx must not be
    // negative, since Vector.get throws for negative indexes.
    return history != null && idx < history.size() ? (String) history.get(idx) : null;
  }

  /**
   * @return Returns the hiddenFlag.
   */
  public Boolean getHiddenFlag() {
    return hiddenFlag;
  }

  /**
   * @param hiddenFlag
   *          The hiddenFlag to set.
   */
  public void setHiddenFlag(Boolean hiddenFlag) {
    this.hiddenFlag = hiddenFlag;
  }

  /**
   * @param lastLocale
   *          The lastLocale to set.
   */
  public void setLastLocale(String lastLocale) {
    this.lastLocale = lastLocale;
  }

  /**
   * @return Returns the lastLocale.
   */
  public String getLastLocale() {
    return lastLocale;
  }

  /**
   * @param currentLocale
   *          The currentLocale to set.
   */
  public void setCurrentLocale(String currentLocale) {
    this.currentLocale = currentLocale;
  }

  /**
   * @return Returns the currentLocale.
   */
  public String getCurrentLocale() {
    return currentLocale;
  }

  /**
   * @param tabs
   *          The tabs to set.
   */
  public void setTabs(TabbedEditorPane tabs) {
    this.tabs = tabs;
  }

  /**
   * @return Returns the tabs.
   */
  public TabbedEditorPane getTabs() {
    return tabs;
  }

  /**
   * @return the autoSpellcheck
   */
  public boolean isAutoSpellcheck() {
    return core.isSpellCheck();
  }

  /**
   * @param autoSpell
   *          The autoSpellcheck to set.
   */
  public void setSpellcheckOn(boolean autoSpell) {
    core.setSpellCheck(autoSpell);
  }

  public void setDialogOwner(Object dialogOwner) {
    this.dialogOwner = dialogOwner;
  }

  public Object getDialogOwner() {
    return dialogOwner;
  }

  public String getAppTitle() {
    return appTitle;
  }

  public void setAppTitle(String appTitle) {
    // core is read into a local first, so with a null core the title is stored and only then does
    // the setEncoding call throw.
    DocumentEditor core = this.core;
    this.appTitle = appTitle;
    // The title string is also handed to core.setEncoding.
    core.setEncoding(appTitle);
  }

  public OptionsDelegate getSpellChecker() {
    // The caret state object from core serves as the OptionsDelegate that the spell-check queries
    // below rely on.
    return this.core.getCaretState();
  }

  public void setUndoManager(ModifierListener undoManager) {
    this.undoManager = undoManager;
  }

  public ModifierListener getUndoManager() {
    return undoManager;
  }

  public HtmlEditorScrollPane getTextModel() {
    // Reads the pane from core each time instead of the cached textModel field.
    return this.core.getFontSettings();
  }

  public void setTextModelFrom(HtmlEditorScrollPane textPane) {
    core.setFontSettings(textPane);
    // The field is read back from core after storing, so it holds whatever core kept rather than
    // the argument itself.
    this.textModel = core.getFontSettings();
  }

  public void setAutoSpell(boolean autoSpell) {
    core.setSpellCheckRunning(autoSpell);
  }

  public boolean isAutoSpell() {
    return core.isSpellCheckRunning();
  }

  public int getRealtimeSuggestionCount() {
    // Options are looked up in the map stored under the default locale name.
    HashMap map = getMap(getDefaultLocaleName());
    Integer i;
    // Falls back to 5 when the map or the key is missing; a stored value that is not an Integer
    // makes the cast throw ClassCastException.
    if (map != null && map.get("realtimespellingsuggestion") != null) {
      i = (Integer) map.get("realtimespellingsuggestion");
      return i.intValue();
    }

    return 5;
  }

  public Vector getSpellLanguagesOrder() {
    HashMap map = getMap(getDefaultLocaleName());
    // Returns null when the map or the key is missing; a present value must be a Vector.
    if (map != null && map.get("spellchecklanguagesorder") != null) {
      return (Vector) map.get("spellchecklanguagesorder");
    }

    return null;
  }

  public void setDictionary(String dictionary) {
    core.setLanguageName(dictionary);
  }

  public String getDictionary() {
    return core.getLanguageName();
  }

  public String getAddWordUrl() {
    return core.getAddWordUrl();
  }

  public void setSpellDictionaryPath(String dictionaryPath) {
    core.setStatus(dictionaryPath);
  }

  public String getDictionaryFile() {
    return core.getStatus();
  }

  public String getSpellDictionaryName() {
    return core.getSpellDictionaryName();
  }

  public Vector getThesaurusLanguagesOrder() {
    // The attribute is fetched twice, once for the null test and once for the cast.
    if (getEditorAttribute("thesauruslanguagesorder") != null)
      return (Vector) getEditorAttribute("thesauruslanguagesorder");
    return null;
  }

  public void setMaxRows(int maxRows) {
    this.maxRows = maxRows;
    // Keeps visibleRows at the smaller of the two: with visibleRows 2, setMaxRows(1) makes it 1
    // and stores "1" as table_numrows, while setMaxRows(50) leaves it at 2.
    visibleRows = this.maxRows > visibleRows ? visibleRows : this.maxRows;
    tableSettings.put("table_numrows", String.valueOf(this.visibleRows));
  }

  public int getMaxRows() {
    return maxRows;
  }

  public void setMaxCols(int maxCols) {
    this.maxCols = maxCols;
    // Same clamp for columns: with visibleCols 2, setMaxCols(0) makes it 0 and stores "0" as
    // table_numcols.
    visibleCols = this.maxCols > visibleCols ? visibleCols : this.maxCols;
    tableSettings.put("table_numcols", String.valueOf(this.visibleCols));
  }

  public int getMaxCols() {
    return maxCols;
  }

  public HtmlCleaner getSpellSettings() {
    // Built on first use with this object as its settings source and both load and save modes set
    // to "auto".
    if (spellSettings == null) {
      spellSettings = new HtmlCleaner(this);
      spellSettings.setLoadMode("auto");
      spellSettings.setSaveMode("auto");
    }

    return spellSettings;
  }

  public void setSpellSettings(HtmlCleaner spellSettings) {
    this.spellSettings = spellSettings;
  }

  public void setLastFile(String lastFile) {
    this.lastFile = lastFile;
  }

  public String getLastFile() {
    return lastFile;
  }

  public String getDataPath() {
    // The data path comes from core's document path, not from the dataPath field.
    return core.getDocumentPath();
  }

  public Hashtable getOptionsTable() {
    return core.getAttributes();
  }

  public String getBaseDir() {
    return baseDir;
  }

  public void setSpellCache(Hashtable spellOptions) {
    core.setSpellOptions(spellOptions);
  }

  public Hashtable getIgnoreTable() {
    return core.getOptionMap();
  }

  public Vector getWordLists() {
    // Returns core's markers; getWordLists2 returns the Vector last passed to setWordLists.
    return core.getMarkers();
  }

  /**
   * @return the tableSettings
   */
  public Hashtable getTableSettings() {
    return tableSettings;
  }

  /**
   * @return the visibleRows
   */
  public int getVisibleRows() {
    return visibleRows;
  }

  /**
   * @param tableRowCount
   *          the tableRowCount to set
   */
  public void setVisibleRows(int tableRowCount) {
    // Clamps the request to maxRows: with maxRows 100, 150 becomes 100 and 5 stays 5; negative
    // counts are not clamped.
    visibleRows = maxRows > tableRowCount ? tableRowCount : maxRows;
    tableSettings.put("table_numrows", String.valueOf(visibleRows));
  }

  /**
   * @return the visibleCols
   */
  public int getVisibleCols() {
    return visibleCols;
  }

  /**
   * @param tableColCount
   *          the tableColCount to set
   */
  public void setVisibleCols(int tableColCount) {
    // Same clamp against maxCols; with the default 30, a request of 40 stores "30" as
    // table_numcols.
    visibleCols = maxCols > tableColCount ? tableColCount : maxCols;
    tableSettings.put("table_numcols", String.valueOf(visibleCols));
  }

  /**
   * @return the tableWidth
   */
  public String getTableWidth() {
    return tableWidth;
  }

  /**
   * @param tableWidth
   *          the tableWidth to set
   */
  public void setTableWidth(String tableWidth) {
    // The field keeps the text as given while the map gets the trimmed copy; a null argument
    // throws when trim is called, after the field is assigned.
    this.tableWidth = tableWidth;
    tableSettings.put("table_overallwidth", tableWidth.trim());
  }

  public String getTableRowHeight() {
    return tableRowHeight;
  }

  public void setTableRowHeightValue(String tableRowHeight) {
    this.tableRowHeight = tableRowHeight;
    // Same pattern as setTableWidth: untrimmed in the field, trimmed under table_rowheight.
    tableSettings.put("table_rowheight", this.tableRowHeight.trim());
  }

  public String getTableColWidth() {
    return tableColWidth;
  }

  public void setTableColWidth(String tableColWidth) {
    this.tableColWidth = tableColWidth;
    tableSettings.put("table_colwidth", this.tableColWidth.trim());
  }

  public boolean isSpellEnabled() {
    return core.isUpdating();
  }

  public void setSpellSuggest(boolean spellSuggestEnabled) {
    core.setUpdatesSuspended(spellSuggestEnabled);
  }

  public String getTableBorder() {
    return tableBorder;
  }

  public void setTableBorder(String tableBorder) {
    this.tableBorder = tableBorder;
    tableSettings.put("table_borderwidth", this.tableBorder.trim());
  }

  public String getTableCellPadding() {
    return tableCellPadding;
  }

  public void setTableCellPadding(String tableCellPadding) {
    this.tableCellPadding = tableCellPadding;
    tableSettings.put("table_cellPadding", this.tableCellPadding.trim());
  }

  public String getTableCellSpacing() {
    return tableCellSpacing;
  }

  public void setTableCellSpacing(String tableCellSpacing) {
    this.tableCellSpacing = tableCellSpacing;
    tableSettings.put("table_cellSpacing", this.tableCellSpacing.trim());
  }

  public String getTableBgColor() {
    return tableBgColor;
  }

  public void setTableBgColor(String tableBgColor) {
    this.tableBgColor = tableBgColor;
    tableSettings.put("table_bgcolor", this.tableBgColor.trim());
  }

  public String getTableCaption() {
    return tableCaption;
  }

  public void setTableCaption(String tableCaption) {
    this.tableCaption = tableCaption;
    tableSettings.put("table_caption", this.tableCaption.trim());
  }

  public String getTableCaptionAlign() {
    return tableCaptionAlign;
  }

  public void setTableCaptionAlign(String tableCaptionAlign) {
    this.tableCaptionAlign = tableCaptionAlign;
    tableSettings.put("table_captionAlign", this.tableCaptionAlign.trim());
  }

  public String getTableAlign() {
    return tableAlign;
  }

  public void setTableAlign(String tableAlign) {
    this.tableAlign = tableAlign;
    tableSettings.put("table_align", this.tableAlign.trim());
  }

  public String getTableCellVAlign() {
    return tableCellVAlign;
  }

  public void setTableCellVAlign(String tableCellVAlign) {
    this.tableCellVAlign = tableCellVAlign;
    tableSettings.put("table_cellVAlign", this.tableCellVAlign.trim());
  }

  public void setTableRowAlign(String tableRowAlign) {
    // Like setTableCellAlign, this stores only the field; tableSettings is left unchanged.
    this.tableRowAlign = tableRowAlign;
  }

  public String getTableRowAlign() {
    return this.tableRowAlign;
  }

  public void setTableCellAlign(String tableCellAlign) {
    this.tableCellAlign = tableCellAlign;
  }

  public String getTableCellAlign() {
    return this.tableCellAlign;
  }

  public void setDirty(boolean dirtyFlag) {
    // Writes dirtyFlag, which setChanged does not touch.
    this.dirtyFlag = dirtyFlag;
  }

  public boolean isDirty() {
    return dirtyFlag;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getLabel() {
    return label;
  }

  public FontRegistry getEditorPanel() {
    // Returns core's edit handler typed as FontRegistry; setEditorPanel stores into the same
    // place.
    return core.getEditHandler();
  }

  public void setEditorPanel(FontRegistry spellParams) {
    core.setEditHandler(spellParams);
  }

  /**
   * @param widths
   *          The widths to set.
   */
  public void setWidths(Vector widths) {
    this.widths = widths;
  }

  /**
   * @return Returns the widths.
   */
  public Vector getWidths() {
    // The first call builds the list: a language-resource entry followed by the sizes 8, 10, 12,
    // 14, 18, 24 and 36 as strings. language must be set.
    if (this.widths == null) {
      this.widths = new Vector();
      this.widths.addElement(language.getString("")); //$NON-NLS-1$
      this.widths.addElement("8"); //$NON-NLS-1$
      this.widths.addElement("10"); //$NON-NLS-1$
      this.widths.addElement("12"); //$NON-NLS-1$
      this.widths.addElement("14"); //$NON-NLS-1$
      this.widths.addElement("18"); //$NON-NLS-1$
      this.widths.addElement("24"); //$NON-NLS-1$
      this.widths.addElement("36"); //$NON-NLS-1$
    }
    else if (this.widths.contains(language.getString(""))) { //$NON-NLS-1$
    }
    else {
      // A list set from outside gets the language-resource entry inserted at index 0 when it is
      // absent, so it heads the list from then on.
      this.widths.insertElementAt(language.getString(""), 0); //$NON-NLS-1$
    }
    return widths;
  }

  public void setWordLists(Vector wordLists) {
    // The Vector is stored and also registered with core element by element.
    this.wordLists = wordLists;
    core.registerAll(wordLists);
  }

  public Vector getWordLists2() {
    return wordLists;
  }

  /**
   * Sets the fontChoices
   */
  public void setFontChoices(Vector fontChoices) {
    this.fontChoices = fontChoices;
  }

  /**
   * Returns the fontChoices as a Vector
   */
  public Vector getFontChoices() {
    return getFontChoicesFor(false);
  }

  /**
   * With useStrings false the result holds plain names; with true, each entry becomes a String[]
   * of the name plus six style values from core. The stored list is converted in place, and a
   * shallow copy is returned.
   */
  public Vector getFontChoicesFor(boolean useStrings) {
    // The first call seeds ten labels from language, the last two looked up under "DIV" and
    // "NONE".
    if (this.fontChoices == null) {
      this.fontChoices = new Vector();
      this.fontChoices.addElement(language.getString("")); //$NON-NLS-1$
      this.fontChoices.addElement(language.getString("")); //$NON-NLS-1$
      this.fontChoices.addElement(language.getString("")); //$NON-NLS-1$
      this.fontChoices.addElement(language.getString("")); //$NON-NLS-1$
      this.fontChoices.addElement(language.getString("")); //$NON-NLS-1$
      this.fontChoices.addElement(language.getString("")); //$NON-NLS-1$
      this.fontChoices.addElement(language.getString("")); //$NON-NLS-1$
      this.fontChoices.addElement(language.getString("")); //$NON-NLS-1$
      this.fontChoices.addElement(language.getString("DIV"));
      this.fontChoices.addElement(language.getString("NONE"));
    }
    else if (this.fontChoices.size() != 0 && !(this.fontChoices.firstElement() instanceof String)) {
      // the fontChoices have already been parsed,
      // turn them back into plain names unless parsed ones are requested

      if (!useStrings) {
        String[] selFontStyleProp;
        Enumeration e = this.fontChoices.elements();
        while (e.hasMoreElements()) {
          selFontStyleProp = (String[]) e.nextElement();
          String tempFnt = selFontStyleProp[0].toString();
          // indexOf compares arrays by identity, so it finds the slot of this very row; replacing
          // a slot keeps the size, so the enumeration goes on.
          int idx = this.fontChoices.indexOf(selFontStyleProp);
          // store as string
          this.fontChoices.setElementAt(tempFnt, idx);
        }
      }

    }
    else {

      // A list of names, or an empty one, gets the leading default entry and a trailing NONE entry
      // if they are missing.
      if (!this.fontChoices.contains(language.getString(""))) {//$NON-NLS-1$
        this.fontChoices.insertElementAt(language.getString(""), 0); //$NON-NLS-1$
      }
      if (!this.fontChoices.contains(language.getString("NONE"))) {
        this.fontChoices.addElement(language.getString("NONE")); //$NON-NLS-1$
      }
    }

    if (useStrings) {
      Enumeration e = this.fontChoices.elements();
      // for retrieving font
      String[] selFontStyleProp;
      // separate enumeration over the plain names, created on the first failed cast
      Enumeration fChoices = null;
      boolean parsedChoices = false;
      while (e.hasMoreElements()) {
        String font;
        int idx;
        try {
          // A String element makes this cast throw, and the catch below reads the name instead.
          selFontStyleProp = (String[]) e.nextElement();
          font = selFontStyleProp[0].toString();
          idx = this.fontChoices.indexOf(selFontStyleProp);

        }
        catch (ClassCastException ce) {
          if (!parsedChoices) {
            // When every element is a name, the first cast fails at index 0, so this second
            // enumeration starts there and moves in step with e.
            fChoices = this.fontChoices.elements();
            parsedChoices = true;
          }
          font = fChoices.nextElement().toString();
          // indexOf skips slots already turned into arrays, because a String never equals an
          // array, so equal names still land in successive slots.
          idx = this.fontChoices.indexOf(font);
        }

        // The name is mapped to a tag by stripDefault and toHtmlTag before the lookup; core must
        // return at least six values, or building the row throws.
        String[] fontProps = core.getStyleProperties(toHtmlTag(stripDefault(font)));
        String[] styleValues = {
            font, fontProps[0], fontProps[1], fontProps[2], fontProps[3], fontProps[4], fontProps[5]
        };

        this.fontChoices.setElementAt(styleValues, idx);

      }
    }
    // The Vector is cloned, but the String[] rows inside are shared with the stored list.
    return (Vector) this.fontChoices.clone();
  }

  public void setTableSettings(Hashtable tableSettings) {
    this.tableSettings = tableSettings;
  }

  public void loadFilter(String filter) {
    core.setCssUnit(filter);
  }

  public void setOptionPair(String option, String value) {
    core.setLanguageInfo(option, value);
  }

  public String[] getIgnoreList() {
    return core.getLanguageInfo();
  }

  public void setReadOnlyFlag(boolean readOnly) {
    this.readOnly = readOnly;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public void setHideToolbar(boolean hideToolbar) {
    this.hideToolbar = hideToolbar;
    // Same gate as setEditable: the pane's line wrap follows the flag only when the cached pane is
    // the selected tab.
    if (textModel != null && getTabs().getCurrentComponent() instanceof HtmlEditorScrollPane) {
      textModel.setLineWrap(hideToolbar);
    }
  }

  public boolean isHideToolbar() {
    return hideToolbar;
  }

  /**
   * @return Returns the autoSave.
   */
  public boolean isAutoSave() {
    return autoSave;
  }

  /**
   * @param autoSave
   *          The autoSave to set.
   */
  public void setAutoSave(boolean autoSave) {
    this.autoSave = autoSave;
  }

  public void setEncoding(String tag) {
    this.encodingName = tag;
  }

  public String getEncoding() {
    return encodingName;
  }

  public void addEntry(String name, String value) {
    if (customEntries == null) {
      customEntries = new Vector();
    }
    // Duplicates are checked on the combined string, so addEntry("a","b") twice stores one "a=b";
    // a null name becomes "null=b" through string concatenation.
    if (customEntries.contains(new String(name + "=" + value))) {
    }
    else {
      customEntries.addElement(new String(name + "=" + value));
    }
  }

  public Vector getEntries() {
    // Null until the first addEntry call.
    return customEntries;
  }

  public Vector getClipboard() {
    return clipboard;
  }

  public void setClipboard(Vector clipboard) {
    this.clipboard = clipboard;
  }

  /**
   * @return the useDefaultLanguage
   */
  public boolean isDefaultLanguage() {
    return useDefaultLanguage;
  }

  /**
   * @param useDefaultLanguage
   *          the useDefaultLanguage to set
   */
  public void setDefaultLanguage(boolean useDefaultLanguage) {
    this.useDefaultLanguage = useDefaultLanguage;
  }

  public boolean isSystemLook() {
    return useSystemLook;
  }

  public void setSystemLook(boolean value) {
    this.useSystemLook = value;
  }

  public void setCacheEnabled(boolean cacheEnabled) {
    this.cacheEnabled = cacheEnabled;
  }

  public boolean isCacheEnabled() {
    return cacheEnabled;
  }

  public void setZoomLevel(int zoomLevel) {
    this.zoomLevel = zoomLevel;
  }

  public void setDocBase(String docBase) {
    this.docBase = docBase;
  }

  public void setPageSize(int pageSize) {
    this.pageSize = pageSize;
  }

  public void setLineSpacing(int lineSpacing) {
    this.lineSpacing = lineSpacing;
  }

  public void setTabWidth(int tabWidth) {
    this.tabWidth = tabWidth;
  }

  public void setIndentWidth(int indentWidth) {
    this.indentWidth = indentWidth;
  }

  public void setSelectionActive(boolean selectionActive) {
    this.selectionActive = selectionActive;
  }

  public void setNote(String note) {
    this.note = note;
  }

  public void setFooter(String footer) {
    this.footer = footer;
  }

  public void setHeader(String header) {
    this.header = header;
  }

  public void setSource(String source) {
    this.source = source;
  }

  public void setTarget(String target) {
    this.target = target;
  }

  public void setPrefix(String prefix) {
    this.prefix = prefix;
  }

  public void setSuffix(String suffix) {
    this.suffix = suffix;
  }

  public void setIgnoreCaps(boolean ignoreCaps) {
    this.ignoreCaps = ignoreCaps;
  }

  public boolean isIgnoreCaps() {
    return ignoreCaps;
  }

  public void setAutoIndent(boolean autoIndent) {
    this.autoIndent = autoIndent;
  }

  public boolean isAutoIndent() {
    return autoIndent;
  }

  public void setAttributes(Hashtable table) {
    this.attributes = table;
  }

  public void setSmoothScroll(boolean smoothScroll) {
    this.smoothScroll = smoothScroll;
  }

  public boolean isSmoothScroll() {
    return smoothScroll;
  }

  public void setLayout(String layout) {
    this.layout = layout;
  }

  public void setStyle(String style) {
    this.style = style;
  }

  public void setTheme(String theme) {
    this.theme = theme;
  }

  public void setColor(String color) {
    this.color = color;
  }

  public void setGroup(String group) {
    this.group = group;
  }

  public void setUnit(String unit) {
    this.unit = unit;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setSubtitle(String subtitle) {
    this.subtitle = subtitle;
  }

  public void setCaption(String caption) {
    this.caption = caption;
  }

  public void setShowRuler(boolean showSpaces) {
    // The ruler setting is kept in the showSpaces field, and isShowRuler reads it from there.
    this.showSpaces = showSpaces;
  }

  public boolean isShowRuler() {
    return showSpaces;
  }

  public void setConfirmOnExit(boolean b) {
    confirmOnExit = b;
  }

  public boolean isConfirmOnExit() {
    return confirmOnExit;
  }

  public void setShowSpaces(boolean show) {
    this.showLineNumbers = show;
  }

  public void setShowLineNumbers(boolean show) {
    this.showLineNumbers = show;
  }

  public boolean isShowLineNumbers() {
    return this.showLineNumbers;
  }

  public boolean isShowStatusBar() {
    return this.showStatusBar;
  }

  private String stripDefault(String s) {
    // Labels are looked up through the context bean's LangBase, not the language field, so context
    // must still be set; a name matching none of the labels is returned as is.
    if (s.equals(context.getLangBase().getString(""))) { //$NON-NLS-1$
      return "";
    }
    else if (s.equals(context.getLangBase().getString(""))) { //$NON-NLS-1$
      return "";
    }
    else if (s.equals(context.getLangBase().getString(""))) { //$NON-NLS-1$
      return "";
    }
    else if (s.equals(context.getLangBase().getString(""))) { //$NON-NLS-1$
      return "";
    }
    else if (s.equals(context.getLangBase().getString(""))) { //$NON-NLS-1$
      return "";
    }
    else if (s.equals(context.getLangBase().getString(""))) { //$NON-NLS-1$
      return "";
    }
    else if (s.equals(context.getLangBase().getString(""))) { //$NON-NLS-1$
      return "";
    }
    else if (s.equals(context.getLangBase().getString(""))) { //$NON-NLS-1$
      return "";
    }
    else if (s.equals(context.getLangBase().getString("DIV"))) { //$NON-NLS-1$
      // The DIV and NONE labels also map to an empty string here, before toHtmlTag sees them.
      return "";
    }
    else if (s.equals(context.getLangBase().getString("NONE"))) { //$NON-NLS-1$
      return "";
    }

    return s;
  }

  private String toHtmlTag(String s) {

    // Stays null when no branch matches, and that null is what core.getStyleProperties then
    // receives.
    String rval = null;

    // Matching uses ==, so only a reference to the same constant hits a branch; the "" literal
    // that stripDefault returns is that interned constant, so it hits the first branch.
    if (s == "") //$NON-NLS-1$
      rval = ""; //$NON-NLS-1$
    else if (s == "") //$NON-NLS-1$
      rval = ""; //$NON-NLS-1$
    else if (s == "") //$NON-NLS-1$
      rval = ""; //$NON-NLS-1$
    else if (s == "") //$NON-NLS-1$
      rval = ""; //$NON-NLS-1$
    else if (s == "") //$NON-NLS-1$
      rval = ""; //$NON-NLS-1$
    else if (s == "") //$NON-NLS-1$
      rval = ""; //$NON-NLS-1$
    else if (s == "STANDARD") //$NON-NLS-1$
      rval = ""; //$NON-NLS-1$
    else if (s == "") //$NON-NLS-1$
      rval = ""; //$NON-NLS-1$
    else if (s == "DIV")
      rval = "div"; //$NON-NLS-1$
    else if (s == "NONE") //$NON-NLS-1$
      rval = "none"; //$NON-NLS-1$

    return rval;

  }

  public void loadDefaultPreferences() {
    // core loads the preferences from its null-argument call, and the result becomes the
    // document's property set.
    Properties props = core.loadOrSavePreferences((Properties) null);
    core.setDocumentProperties(props);
  }

  public void applyDisplayOptions() {
    // Boolean.valueOf ignores case, so "TRUE" turns the bold flag on; a missing entry or any other
    // text turns it off.
    String flag = getPreferences().getProperty("shownallchar");
    core.setBoldFlag(null != flag && Boolean.valueOf(flag).booleanValue());
    flag = getPreferences().getProperty("showtablegrid");
    // The italic flag is cleared only when the entry exists and is not "true"; a missing entry
    // sets it, so "no" gives false and absence gives true.
    if (flag != null && !Boolean.valueOf(flag)) {
      core.setItalicFlag(false);
    }
    else {
      core.setItalicFlag(true);
    }
  }

  public void applyCurrentPreferences() {
    // Hands the current document properties to core's load-or-save call.
    core.loadOrSavePreferences(getPreferences());
  }

  /**
   * Returns the preferences of the document
   */
  public Properties getPreferences() {
    return core.getDocumentProperties();
  }

  /*
   * set prefs and apply them
   */
  public void setPreferences(Properties props) {
    // core holds the new properties before applyPreferences issues commands, so command handlers
    // that read preferences see the new values.
    core.setDocumentProperties(props);
    applyPreferences(props);
  }

  /**
   * Each display command is issued only when core's current state differs from the wanted value; a
   * failing command is printed and skipped, so the settings after it are still applied.
   */
  private void applyPreferences(Properties props) {

    if (props.getProperty("shownallchar") != null) {
      if (core.isAllCharsShown() != Boolean.valueOf(props.getProperty("shownallchar")).booleanValue()) {
        try {
          context.getController().executeCommand("SHOWNALLCHAR", null);
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }
    else {
      // With no shownallchar entry the wanted value comes from the default flag;
      // Boolean.TRUE.equals treats null as false.
      if (core.isAllCharsShown() != Boolean.TRUE.equals(getDefaultFlag())) {
        try {
          context.getController().executeCommand("SHOWNALLCHAR", null);
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }

    if (props.getProperty("showtablegrid") != null) {

      if (core.isFormatted() != Boolean.valueOf(props.getProperty("showtablegrid")).booleanValue()) {
        try {
          context.getController().executeCommand("SHOWTABLEGRID", null);
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }
    else {
      // With no showtablegrid entry the wanted state is on, so the command is sent only when the
      // grid is off.
      if (!core.isFormatted()) {
        try {
          context.getController().executeCommand("SHOWTABLEGRID", null);
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }

    if (props.getProperty("autospellcheck") != null) {
      if (this.isAutoSpell() != Boolean.valueOf(props.getProperty("autospellcheck")).booleanValue()) {
        try {
          context.getController().executeCommand("AUTOSPELLCHECK", null);
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }
    else {
      // Only a Boolean TRUE in extras counts; a String "true" stored there is treated as false.
      if (this.isAutoSpell() != Boolean.TRUE.equals(getExtra("autospellcheck"))) {
        try {
          context.getController().executeCommand("AUTOSPELLCHECK", null);
        }
        catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }

    // A dictionary in the properties is applied outright; otherwise the extras value is applied
    // when the current dictionary is null or different from it.
    String dictionary = props.getProperty("spelldlgdictionary");

    if (dictionary != null) {
      setDictionary(dictionary);
    }
    else
      if (getExtra("spelldlgdictionary") != null) {
        if (this.getDictionary() == null) {
          setDictionary(getExtra("spelldlgdictionary").toString());
        }
        else
          if (!this.getDictionary()
              .equals(getExtra("spelldlgdictionary").toString())) {
            setDictionary(getExtra("spelldlgdictionary").toString());
          }
      }

    // reload spell check
    getCore().reloadSpellCheck(isAutoSpell(), getDataPath());

  }

  public void setToolbarVisible(boolean b) {
    // core's modified flag gets the argument; turning it on also clears the bold and italic flags.
    core.setModifiedFlag(b);
    if (b) {
      core.setBoldFlag(false);
      core.setItalicFlag(false);
    }
  }

  public boolean isToolbarVisible() {
    return core.isReadOnly2();
  }

  /**
   * Stores a value in the extras map
   */
  public void setExtra(String key, Object value) {
    extras.put(key, value);
  }

  /**
   * @return the value for a key from the extras map
   */
  public Object getExtra(String key) {
    return extras.get(key);
  }

  /**
   * @return the extras map as a table for the editor's hub; keys without a value are left out
   */
  public Hashtable getExtraTable() {
    // Hashtable refuses null values, so those entries are skipped; a null key with a value would
    // still make put throw.
    Hashtable table = new Hashtable();
    for (Object key : extras.keySet()) {
      if (extras.get(key) != null) table.put(key, extras.get(key));
    }
    return table;
  }

  public void setFlagNamed(boolean flag, String key) {
    core.setDocumentOption(flag, key);
  }

  public void setDefaultFlag(Boolean flag) {
    // The Boolean is stored in tableDefault, where getDefaultFlag reads it back.
    this.tableDefault = flag;
  }

  public Object getDefaultFlag() {
    return tableDefault;
  }

  public void setFontIndex(int fontIndex) {
    // The index is passed to core as a caret position, and getFontIndex reads it back from there.
    core.setCaretPosition(fontIndex);
  }

  public int getFontIndex() {
    return core.getCaretPosition();
  }

  public void setEditing(boolean editing) {
    inTextMode = editing;
  }

  public boolean isEditing() {
    return inTextMode;
  }

  public String getSpellTitle() {
    // Returns the field written by setStyle.
    return style;
  }

  public String getSpellWord() {
    // Returns the field written by setTheme.
    return theme;
  }

  public String getSpellLocale() {
    // Returns the field written by setColor.
    return color;
  }

  public String getSpellNote() {
    // Returns the field written by setGroup.
    return group;
  }

  public String getSpellHint() {
    // Returns the field written by setUnit.
    return unit;
  }

  public String getSpellTag() {
    // Returns the field written by setTitle.
    return title;
  }

  public String getSpellGroup() {
    // Returns the field written by setSubtitle.
    return subtitle;
  }

  public String getSpellStyle() {
    // Returns the field written by setLayout.
    return layout;
  }

  public Hashtable getAttributes() {
    return attributes;
  }

  public String getSpellTheme() {
    // Returns the field written by setCaption.
    return caption;
  }

  public String getSpellLayout() {
    // Returns the field written by setPrefix.
    return prefix;
  }

  public String getSpellUnit() {
    // Returns the field written by setSuffix.
    return suffix;
  }

  public boolean isSelectionActive() {
    return selectionActive;
  }

  public String getSpellCaption() {
    // Returns the field written by setDocBase.
    return docBase;
  }

  public String getSpellSubtitle() {
    // Returns the field written by setHeader.
    return header;
  }

  public String getSpellTitle2() {
    // Returns the field written by setSource.
    return source;
  }

  public String getSpellFooter() {
    // Returns the field written by setTarget.
    return target;
  }

  public String getSpellSource() {
    // Returns the field written by setNote.
    return note;
  }

  public String getSpellTarget() {
    // Returns the field written by setFooter.
    return footer;
  }

  public void putNode(String key, TreeNode node) {
    nodes.put(key, node);
  }

  public TreeNode getNode(String key) {
    // The cast assumes every stored value is a TreeNode, which putNode ensures; a missing key
    // gives null.
    return (TreeNode) nodes.get(key);
  }

  public void setSpellHandler(String type, ResourceSource image) {
    core.setEventHandler(type, image);
  }

  public ResourceSource getSpellHandler(String type) {
    return core.getEventHandler(type);
  }

  public String getIconTheme() {
    return iconTheme;
  }

  public String getIconPath(boolean forToolBar) {
    // A custom path wins only when the icons are not for the toolbar: with path "/x/", forToolBar
    // true and theme "modern", the result is "xpicons/".
    if ((getCustomIconPath() != null) && (!forToolBar)) {
      return getCustomIconPath();
    }
    else
      if (iconTheme.equals("classic")) {
        return "icons/";
      }
      else
        if (iconTheme.equals("modern")) {
          return "xpicons/";
        }

    return null;
  }

  /**
   * @param customIconPath
   *          The customIconPath to set.
   */
  public void setCustomIconPath(String customIconPath) {
    // An empty string is ignored and the previous path is kept, while null clears it.
    if ((customIconPath != null) && customIconPath.length() == 0) {
      return;
    }
    this.customIconPath = customIconPath;
  }

  /**
   * @return Returns the customIconPath.
   */
  public String getCustomIconPath() {
    return this.customIconPath;
  }

  public void setIconThemeName(String theme) {
    // Passes false as the second argument of setIconTheme.
    setIconTheme(theme, false);
  }

  public void setIconTheme(String theme, boolean hiddenFlag) {
    this.iconTheme = theme;
    // The theme is stored before the actions are registered again; filters must be set, or the
    // call throws after the theme has changed.
    filters.registerActions(hiddenFlag);
  }

  public String getSpellConfig() {
    return spellConfig;
  }

  public void setSpellConfig(String config) {
    this.spellConfig = config;
  }

  public String getSpellPath() {
    return spellPath;
  }

  /**
   * Declared here beside its accessors; backs getSpellPath and setSpellPath.
   */
  private String spellPath = null;

  public void setSpellPath(String path) {
    this.spellPath = path;
  }

  public int getEditorMode() {
    return editorMode;
  }

  public void setEditorMode(int editorMode) {
    this.editorMode = editorMode;
  }

  public boolean isCompactMode() {
    return compactMode;
  }

  public void setCompactMode(boolean compactMode) {
    this.compactMode = compactMode;
  }

  public void setPromptOnSave(boolean promptOnSave) {
    this.promptOnSave = promptOnSave;
  }

  public boolean isPromptOnSave() {
    return this.promptOnSave;
  }

  public JFileChooser getClassicChooser() {
    if (classicChooser == null) {
      classicChooser = new JFileChooser();
      // The all-files entry is removed, so the HTML filter is the only choice.
      classicChooser.setAcceptAllFileFilterUsed(false);
      classicChooser.setFileFilter(filters.htmlFilter);
    }
    // When the look and feel has changed since the last request, the cached chooser is redrawn
    // under the bean's UI lock; any error is printed and the chooser is still returned.
    if (classicLookAndFeel != null
      && !classicLookAndFeel.equals(UIManager.getLookAndFeel().toString())) {
      synchronized (EditorBean.uiLock) {
        try {
          SwingUtilities.updateComponentTreeUI(classicChooser);
        }
        catch (Throwable t) {
          t.printStackTrace();
        }
      }
    }
    // Recorded after every call, so a later call redraws only when the look and feel changes
    // again.
    classicLookAndFeel = UIManager.getLookAndFeel().toString();
    return classicChooser;
  }

  public JFileChooser getModernChooser() {
    if (modernChooser == null) {
      modernChooser = new JFileChooser();
      modernChooser.setAcceptAllFileFilterUsed(false);
      modernChooser.setFileFilter(filters.imageFilter);
      // The image filter is the only choice, and a preview accessory tied to this chooser is
      // attached.
      modernChooser.setAccessory(new EditorActionHandler.ImagePreview(modernChooser));
    }
    // Same redraw-on-change step as the classic chooser, with its own last-seen name.
    if (modernLookAndFeel != null
      && !modernLookAndFeel.equals(UIManager.getLookAndFeel().toString())) {
      synchronized (EditorBean.uiLock) {
        try {
          SwingUtilities.updateComponentTreeUI(modernChooser);
        }
        catch (Throwable t) {
          t.printStackTrace();
        }
      }
    }
    modernLookAndFeel = UIManager.getLookAndFeel().toString();
    return modernChooser;
  }

  public JFileChooser getImageChooser() {
    if (imageChooser == null) {
      imageChooser = new JFileChooser();
      imageChooser.setAcceptAllFileFilterUsed(false);
      // Three filters are offered, and the HTML-only one is preselected by the setFileFilter call
      // after them.
      imageChooser.addChoosableFileFilter(filters.htmlOnlyFilter);
      imageChooser.addChoosableFileFilter(filters.xhtmlFilter);
      imageChooser.addChoosableFileFilter(filters.xmlFilter);
      imageChooser.setFileFilter(filters.htmlOnlyFilter);
    }
    if (imageLookAndFeel != null
      && !imageLookAndFeel.equals(UIManager.getLookAndFeel().toString())) {
      synchronized (EditorBean.uiLock) {
        try {
          SwingUtilities.updateComponentTreeUI(imageChooser);
        }
        catch (Throwable t) {
          t.printStackTrace();
        }
      }
    }
    imageLookAndFeel = UIManager.getLookAndFeel().toString();
    return imageChooser;
  }

  public JFileChooser getTableChooser() {
    if (tableChooser == null) {
      tableChooser = new JFileChooser();
      // Unlike the other three choosers, the all-files entry is kept here; the multimedia filter
      // is added beside it.
      tableChooser.addChoosableFileFilter(filters.multimediaFilter);
    }
    if (tableLookAndFeel != null
      && !tableLookAndFeel.equals(UIManager.getLookAndFeel().toString())) {
      synchronized (EditorBean.uiLock) {
        try {
          SwingUtilities.updateComponentTreeUI(tableChooser);
        }
        catch (Throwable t) {
          t.printStackTrace();
        }
      }
    }
    tableLookAndFeel = UIManager.getLookAndFeel().toString();
    return tableChooser;
  }

  public void setCompatibilityMode(boolean compatibilityMode) {
    // Passes the flag to core's italic flag, the same flag applyDisplayOptions sets.
    core.setItalicFlag(compatibilityMode);
  }

  public boolean isDocumentModified() {
    return core.isModified();
  }

  public boolean isDocumentEmpty() {
    return core.isDocumentEmpty();
  }

  public void setSpellVisible(boolean spellActive) {

    // The gate, spell checker ready or not modified, is the exact opposite of isActionBlocked.
    if (spellActive && (getSpellChecker().isReady()
      || !getSpellChecker().isModified())) {
      getTabs().enableAllPages();
    }

    // Uses the tabs field directly; with more than one tab and the gate open, tab 1 is disabled
    // while spellActive is true, so true with 3 tabs enables all pages and then disables tab 1.
    if (tabs.getTabCount() > 1 && (getSpellChecker().isReady()
      || !getSpellChecker().isModified())) {
      tabs.setEnabledAt(1, !spellActive);
    }
    // Track changes follows spellActive whether or not the gate is open.
    core.setTrackChanges(spellActive);

  }

  public void setQuietMode(boolean quietMode) {
    this.quietMode = quietMode;
  }

  public boolean isQuietMode() {
    return quietMode;
  }

  public void close() {
    // Each collaborator is disposed or released and then set to null; a call made after close that
    // reaches core or tabs throws NullPointerException.
    try {
      if (tabs != null) {
        tabs.dispose();
        tabs = null;
      }
      context = null;
      if (core != null) {
        core.dispose();
        core = null;
      }
      if (handler != null) {
        handler.dispose();
        handler = null;
      }
      language = null;
      if (textModel != null) {
        textModel.dispose();
        textModel = null;
      }
      if (filters != null) {
        filters.release();
        filters = null;
      }
      display = null;
      if (spellSettings != null) {
        spellSettings = null;
      }
      if (clipboard != null) {
        // setClipboard stores the caller's Vector, so clearing it empties that Vector for its
        // other holders too.
        clipboard.clear();
        clipboard = null;
      }
    }
    catch (Exception ex) {
      // An exception from any dispose skips the remaining steps; only tabs and core are then set
      // to null.
      ex.printStackTrace();
      tabs = null;
      core = null;
    }
  }

  /**
   * @return Returns the dirty state.
   */
  public boolean isChanged() {
    return dirty;
  }

  /**
   * @param dirty
   *          The dirty state to set.
   */
  public void setChanged(boolean dirty) {
    this.dirty = dirty;
  }

  public boolean isAllowAddWords() {
    HashMap map = getMap(getDefaultLocaleName());
    Object value;
    // Defaults to true when the map or the key is missing; a present value must be a Boolean.
    if (map != null && null != (value = map.get("allowaddwords"))) {
      return (Boolean) value;
    }

    return true;
  }

  public boolean isPreviewMode() {
    return previewMode;
  }

  public void setPreviewMode(boolean previewMode) {
    this.previewMode = previewMode;
  }

  public void setStandalone(boolean standalone) {
    this.standalone = standalone;
  }

  public boolean isStandalone() {
    return this.standalone;
  }

  /**
   * True while a comparison's tracked changes are shown, until they are all accepted, rejected or
   * dropped.
   */
  public boolean isDiffMode() {
    return blocked;
  }

  public void setDiffMode(boolean diffMode) {
    this.blocked = diffMode;
  }

  public String toUrlString(File file) {
    String encoding = "UTF-8";
    String urlString = "";
    // A blank or null default encoding keeps UTF-8; otherwise the trimmed name from the bean is
    // used.
    if (context.getDefaultEncoding() != null && context.getDefaultEncoding().trim().length() > 0) {
      encoding = context.getDefaultEncoding().trim();
    }
    try {
      // If this fails, urlString stays empty, lastIndexOf gives -1 and the result is only the
      // encoded file name.
      urlString = file.toURL().toString();
    }
    catch (MalformedURLException ex) {
      ex.printStackTrace();
    }
    try {
      // URLEncoder writes a space as '+' and a real '+' as "%2B", so replacing each '+' below
      // turns only spaces into "%20".
      String subUrl = URLEncoder.encode(file.getName(), encoding);

      StringBuffer test = new StringBuffer();

      for (int i = 0; i < subUrl.length(); i++) {
        if (subUrl.charAt(i) == '+') {
          test.append("%20");
        }
        else {
          test.append(subUrl.charAt(i));
        }

      }

      // The last path segment is replaced by the encoded name: "/tmp/my file.htm" gives
      // "file:/tmp/" plus "my%20file.htm".
      urlString = urlString.substring(0, urlString.lastIndexOf("/") + 1);

      urlString = urlString.concat(test.toString());
    }
    catch (UnsupportedEncodingException ex) {
      // With an unsupported encoding the unchanged toURL string is returned.
      ex.printStackTrace();
    }
    return urlString;
  }

  public void loadIgnoreFilter(String path) {
    try {
      // The file is read through core and installed as its ignore filter; on any error the
      // previous filter stays and the error is printed.
      String content = core.readSource(path, null);
      core.setIgnoreContentFilter(content);
    }
    catch (Exception ex) {
      System.err.println("Error loading ignore filter");
      ex.printStackTrace();
    }
  }

  public void setStartText(String text) {
    this.startText = text;
  }

  public String getStartText() {
    return this.startText;
  }

  public void setEndText(String text) {
    this.endText = text;
  }

  public String getEndText() {
    return this.endText;
  }

  public void setBeforeText(String text) {
    this.beforeText = text;
  }

  public String getBeforeText() {
    return beforeText;
  }

  public void setAfterText(String text) {
    this.afterText = text;
  }

  public String getAfterText() {
    return this.afterText;
  }

  public void setOpenTag(String tag) {
    this.openTag = tag;
  }

  public String getOpenTag() {
    return this.openTag;
  }

  public void setCloseTag(String tag) {
    this.closeTag = tag;
  }

  public String getCloseTag() {
    return this.closeTag;
  }

  public void setLinkText(String text) {
    this.linkText = text;
  }

  public String getLinkText() {
    return linkText;
  }

  public void setReplaceText(String text) {
    this.replaceText = text;
  }

  public String getReplaceText() {
    return replaceText;
  }

  public void setSearchText(String text) {
    this.searchText = text;
  }

  public String getSearchText() {
    return this.searchText;
  }

  public void setTemplateText(String text) {
    this.templateText = text;
  }

  public String getTemplateText() {
    return this.templateText;
  }

  public void setLocaleText(String text) {
    this.localeText = text;
  }

  public String getLocaleText() {
    return this.localeText;
  }

  public void setHelpText(String text) {
    this.helpText = text;
  }

  public String getHelpText() {
    return this.helpText;
  }

  public void setKeyText(String text) {
    this.keyText = text;
  }

  public String getKeyText() {
    return this.keyText;
  }

  public void setPathText(String text) {
    this.pathText = text;
  }

  public String getPathText() {
    return this.pathText;
  }

  public void setInputText(String text) {
    this.inputText = text;
  }

  public String getInputText() {
    return this.inputText;
  }

  public void setValueText(String text) {
    this.valueText = text;
  }

  public String getValueText() {
    return this.valueText;
  }

  public void setActionEnabled(String name, boolean enabled) {
    try {
      // Stores a Boolean under the "enabled" key of the action core finds; any exception, such as
      // a missing action, is ignored.
      core.findAction(name).putValue("enabled", new Boolean(enabled));
    }
    catch (Exception ex) {
      // ignored
    }
  }

  public boolean isActionEnabled(String name) {
    Action action = null;
    try {
      // A failed lookup returns false, while a found action whose value is null or not a Boolean
      // fails the unboxing and returns true.
      action = core.findAction(name);
      return (Boolean) action.getValue("enabled");
    }
    catch (Exception ex) {
      if (action != null) {
        return true;
      }
      return false;
    }
  }

  public boolean isSpellCheckerActive() {
    // Reads the active state of core's caret state, the same object getSpellChecker returns.
    return core.getCaretState().isActive();
  }

  public void setEditorActive(boolean active) {
    // handler must be set, and close clears it.
    handler.setActive(active);
  }

  public void setValidationEnabled(boolean validationEnabled) {
    this.validationEnabled = validationEnabled;
  }

  public boolean isValidationEnabled() {
    return validationEnabled;
  }

  public boolean isSyncEnabled() {
    return syncEnabled;
  }

  public void setSyncEnabled(boolean syncEnabled) {
    this.syncEnabled = syncEnabled;
  }

  public void setUndoEnabled(boolean undoEnabled) {
    this.undoEnabled = undoEnabled;
  }

  public boolean isUndoEnabled() {
    return undoEnabled;
  }

  public void setStatusBarShown(boolean showStatusBar) {
    this.showStatusBar = showStatusBar;
  }

  public boolean isStatusBarShown() {
    return showStatusBar;
  }

  public String getDefaultLocaleName() {
    return core.getDefaultLocaleName();
  }

  public void setDefaultLocaleName(String localeName) {
    core.setDefaultLocaleName(localeName);
  }

  public void storeMap(String key, HashMap map) {
    // Maps are kept by core under the given key; getMap reads them back, for example under the
    // default locale name.
    core.putOptions(key, map);
  }

  public HashMap getMap(String key) {
    return core.getOptions(key);
  }

  public void setOption2(String key, Object value) {
    // setOption2 and setOption3 both write into core's properties through setProperty.
    core.setProperty(key, value);
  }

  public Object getEditorAttribute(String key) {
    return core.getAttribute(key);
  }

  public void setBoolFlag(String key, Boolean value) {
    flags.put(key, value);
  }

  public boolean isBoolFlag(String key) {
    // A missing key or null value gives false; otherwise the stored Boolean is unboxed.
    if ((Boolean) flags.get(key) != null)
      return (Boolean) flags.get(key);
    return false;
  }

  public void setOption3(String optionKey, String optionValue) {
    core.setProperty(optionKey, optionValue);
  }

  public void setLabelText(String value) {
    // Passes the text to core's setTitle2.
    core.setTitle2(value);
  }

  public void setCleanUpError(CleanUpException cleanUpError) {
    this.cleanUpError = cleanUpError;
  }

  public CleanUpException getCleanUpError() {
    return cleanUpError;
  }

  // ================================================================
  // Bean state read by the bean and its dialogs
  // ================================================================

  private boolean working = false;

  private boolean sourceViewEnabled = false;

  private int cellPadding = 0;

  private boolean flatTabs = false;

  private boolean detailedErrors = false;

  private boolean wrapNextBookmark = true;

  private boolean wrapPreviousBookmark = true;

  private boolean spellcheckFlag = false;

  private String windowTitle = "";

  private boolean cleanupDialogEnabled = false;

  private boolean cssWidths = false;

  private boolean templateRequired = false;

  private String widthUnit = "";

  private String heightUnit = "";

  private String defaultPasteAction = null;

  private boolean selectionValuesEnabled = false;

  /** Undoes one step in the selected view: view 1 is the source editor with its own history. */
  public void undo() {
    // Tab 1 is the source pane, with its own history fetched from core on each call; every other
    // tab undoes one step in core.
    if (getTabs().getCurrentPageIndex() == 1) {
      getTextModel().undo();
    }
    else {
      core.undo(1);
    }
  }

  /** Redoes one step in the selected view. */
  public void redo() {
    // Same split as undo: the source pane redoes itself, and the other tabs redo one step in core.
    if (getTabs().getCurrentPageIndex() == 1) {
      getTextModel().redo();
    }
    else {
      core.redo(1);
    }
  }

  public void refresh() {
    core.refreshView();
  }

  /** The document is saved while it holds no change since it was loaded or stored. */
  public boolean isSaved() {
    // Asks core for the modified state on each call; nothing is cached here.
    return !isDocumentModified();
  }

  /** Set while the applet posts the document; the bean then ignores caret moves and compares. */
  public void setBusy(boolean busy) {
    // Writes working, which is separate from the busy field behind setEditable and isReady.
    working = busy;
  }

  public boolean isBusy() {
    return working;
  }

  /** Whether the source view tab is shown (view 1). */
  public void setSourceViewEnabled(boolean enabled) {
    sourceViewEnabled = enabled;
  }

  public boolean isSourceViewEnabled() {
    return sourceViewEnabled;
  }

  /**
   * The active spell checker (the bean's author property; 005/008 set/getActiveSpellChecker at the
   * same place): the key of the configuration's spell-checker tables.
   */
  public void setAuthor(String author) {
    // Stored as core's default locale name, which is also the key used by getMap in the
    // spell-check queries above.
    setDefaultLocaleName(author);
  }

  public String getAuthor() {
    return getDefaultLocaleName();
  }

  public void setCellPadding(int cellPadding) {
    this.cellPadding = cellPadding;
  }

  public int getCellPadding() {
    return cellPadding;
  }

  /** The plain tab look while the source view is off. */
  public boolean isFlatTabs() {
    return flatTabs;
  }

  /** A load error is shown with the clean-up text instead of a short message. */
  public boolean isDetailedErrors() {
    return detailedErrors;
  }

  /** Moving to the next bookmark wraps to the first one (the bean's setMatchCase). */
  public void setMatchCase(boolean wrap) {
    wrapNextBookmark = wrap;
  }

  /** Moving to the previous bookmark wraps to the last one (the bean's setWholeWord). */
  public void setWholeWord(boolean wrap) {
    wrapPreviousBookmark = wrap;
  }

  public boolean isSpellcheckFlag() {
    return spellcheckFlag;
  }

  public void setWindowTitle(String title) {
    windowTitle = title;
  }

  /** A failed source-view load asks through the clean-up dialog. */
  public boolean isCleanupDialogEnabled() {
    return cleanupDialogEnabled;
  }

  /** Table widths are written as a CSS width in the style attribute. */
  public boolean isPc() {
    return cssWidths;
  }

  /** A new table needs a table template. */
  public boolean isDc() {
    return templateRequired;
  }

  /** The one width unit the table dialogs offer ("percent" or pixels); empty offers both. */
  public String getWidthUnit() {
    return widthUnit;
  }

  public String getHeightUnit() {
    return heightUnit;
  }

  /** The paste action preselected in the paste-special dialog. */
  public String getDefaultPasteAction() {
    return defaultPasteAction;
  }

  public boolean isSelectionValuesEnabled() {
    return selectionValuesEnabled;
  }

  /** The document type declaration of the loaded document, or null. */
  public String getDocumentType() {
    return core.getDocumentType();
  }

  // ================================================================
  // State read by the command dispatcher (EditorActionHandler)
  // ================================================================

  private boolean diffPaneShown = false;

  /** The controller answers which plug-ins are installed. */
  public DocumentEditor getPluginManager() {
    // Returns core itself.
    return core;
  }

  /** Pasted and dropped Office HTML is routed through the paste-special filter. */
  public boolean isPasteFilteringEnabled() {
    // Constant true; no field backs it.
    return true;
  }

  /** The blockquote dialog is shown before a blockquote is inserted. */
  public boolean isDialogEnabled() {
    return true;
  }

  /** The inline-quote attribute dialog is shown before a quote is inserted. */
  public boolean isAttributeDialogEnabled() {
    return true;
  }

  /** The pending ids and names of a command are reviewed and kept unique after it. */
  public boolean isTrackingDisabled() {
    // Constant false.
    return false;
  }

  public boolean isTableWizardDisabled() {
    return false;
  }

  /** The change pane below the tabs (EditorBean.setSplitView) is shown. */
  public void setDiffPaneShown(boolean shown) {
    diffPaneShown = shown;
  }

  public boolean isDiffPaneShown() {
    return diffPaneShown;
  }

  /** Track changes and compare are licensed (the licence's version tracking). */
  public boolean isTrackChangesAvailable() {
    // Reads the editable state of the caret state returned by getSpellChecker.
    return getSpellChecker().isEditable();
  }

  public boolean isDiffEnabled() {
    return isTrackChangesAvailable();
  }

  /** The evaluation has run out: clipboard work is refused, as EditorBean refuses the text. */
  public boolean isActionBlocked() {
    // True only when the spell checker is not ready and is modified, for example not ready and
    // modified gives true, ready gives false.
    return !getSpellChecker().isReady() && getSpellChecker().isModified();
  }

  /** The names of the custom tags the DTD declares (the keys of the controller's tag table). */
  public Vector getCustomTags() {
    Hashtable tags = core.getCustomTagMap();
    // Returns a new Vector of the map's keys in Hashtable order, or null when core has no tag map.
    return null == tags ? null : new Vector(tags.keySet());
  }

  /** Inserted image URLs are made relative to the document base. */
  public boolean isUrlConversionEnabled() {
    // Constant false; no setter changes it here.
    return false;
  }

  /** The search for the next or previous bookmark goes on from the other end. */
  public boolean isWrapNextBookmark() {
    return wrapNextBookmark;
  }

  public boolean isWrapPreviousBookmark() {
    return wrapPreviousBookmark;
  }

  /** An inserted comment is selected afterwards. */
  public boolean isSelectInserted() {
    return false;
  }

  /** The clipboard contents are handed to the paste-special dialog. */
  public boolean isTransferableEnabled() {
    return true;
  }

  /** The clipboard and undo keys are bound as shortcut keys of their actions, not as plain defaults. */
  public boolean usesExtendedKeyBindings() {
    // Constant false.
    return false;
  }

}
