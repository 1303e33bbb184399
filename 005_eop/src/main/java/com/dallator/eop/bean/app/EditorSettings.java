/*
 * Holds the settings and shared state of one editor instance for its EditorBean owner. Most
 * members are plain fields with accessors, and many methods forward to the DocumentEditor2 store.
 * Because of that forwarding, the store must be set with setStore before setLanguage or any
 * store-forwarding method is used. The language must be set before the default font-size and
 * heading lists are built, and uiProxy before the file choosers are requested or setIconTheme is
 * called. Table setters copy their values into tableAttributes under "table_*" keys, and
 * loadProperties pushes Properties into the store and then fires UIProxy toggle actions until the
 * display state matches.
 */
package com.dallator.eop.bean.app;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.UIProxy;
import com.dallator.eop.bean.actionxml.StyleSheet;
import com.dallator.eop.bean.editor.LicensedTabbedPane;
import com.dallator.eop.bean.editor.ScriptBindings;
import com.dallator.eop.bean.editor.SourceEditor;
import com.dallator.eop.editor.CachedResource;
import com.dallator.eop.editor.DocumentEditor2;
import com.dallator.eop.editor.EditorCanvas;
import com.dallator.eop.editor.EventHandler;
import com.dallator.eop.editor.ViewModel;
import com.dallator.eop.editor.WindowSettings;
import com.dallator.eop.editor.util.LangBase;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.TreeNode;

/**
 * Starts with only the owner; the store, language, UI proxy, session and the other collaborators
 * are injected later through setters and released in dispose.
 */
public class EditorSettings {
    boolean autoLayout = false;
    private String documentBase;
    int maxHistory = 5;
    boolean wordWrap = true;
    Object userData;
    Vector recentFiles = new Vector();
    boolean autoSave = false;
    boolean readOnly = false;
    boolean tabsEnabled = false;
    boolean smartQuotes = true;
    String iconTheme = "classic";
    public boolean toolbarVisible = true;
    private StyleSheet styleSheet = null;
    boolean showHidden = true;
    boolean busy = false;
    boolean confirmOnExit = false;
    boolean useNativeDialogs = true;
    boolean allowRichPaste;
    boolean readonlyMode = false;
    boolean showRulers = false;
    boolean wrapLines = false;
    boolean autoIndent = true;
    boolean spellOnLoad = true;
    boolean allowCustomPath = true;
    Object defaultValue = null;
    UIProxy uiProxy = null;
    /**
     * Current row and column counts; setMaxRows, setMaxCols, setVisibleRows and setVisibleCols
     * keep each at or below its maximum below.
     */
    int visibleRows = 2;
    int visibleCols = 2;
    /**
     * Upper bounds for visibleRows and visibleCols; lowering one also lowers the matching visible
     * count.
     */
    int maxRows = 100;
    int maxCols = 30;
    int pageIndent;
    int pageOffset;
    int pageSize;
    int lineHeight;
    int zoomLevel;
    int fontSize = 12;
    String fontFamily = "Monospaced";
    String tableWidth = "100%";
    String rowHeight = "";
    String colWidth = "";
    String tableCaption = "";
    String tableBgColor = "";
    String borderWidth = "";
    String cellPadding = "";
    String cellSpacing = "";
    String tableAlign = "";
    String captionAlign = "";
    String cellVAlign = "";
    String cellHAlign = "";
    String cellClass = "";
    /**
     * Receives trimmed copies of the table setters' values under keys such as "table_numrows" and
     * "table_bgcolor"; setTableAttributes replaces the whole map, and later setters then write
     * into the new one.
     */
    Hashtable tableAttributes = new Hashtable();
    Hashtable extraAttributes = new Hashtable();
    String pageTitle = null;
    private String lastPath;
    boolean showGutter = true;
    SourceEditor document = null;
    protected ViewModel viewModel;
    private Vector fontSizes;

    String title = "";
    String helpText = "";
    String footerText = "";
    String headerText = "";
    String bodyText = "";
    String pageLabel = "";
    String formatText = "";
    String linkText = "";
    String imageSource = "";
    String altText = "";
    String alignment = "";
    String styleName = "";
    String tooltip = "";
    String fontName = "";
    String fontStyle = "";
    String colorName = "";
    String bgImage = "";
    String borderStyle = "";
    String titleText = "";

    String summaryText = "";
    String idAttr = "";
    String nameAttr = "";
    String condition = "";
    String placeholder = "";
    String targetUrl = "";
    String linkColor = "";
    String scriptText = "";
    String scriptSource = "";
    String markupText = "";
    String imageAlt = "";
    String descText = "";

    String linkHref = "";

    String formName = "";
    String inputType = "";
    String inputValue = "";
    String inputLabel = "";
    String inputClass = "";
    String inputId = "";
    String inputName = "";

    private LicensedTabbedPane renderer = null;
    /**
     * Starts as an empty string rather than null, so getLastError and getLastSearch return ""
     * until set.
     */
    private String lastError = new String();
    private String lastSearch = new String();
    private Boolean autoCorrect = Boolean.FALSE;
    private Boolean sticky = Boolean.FALSE;
    /**
     * Read by getItem by position; stays null until setItems is called.
     */
    private Vector items = null;
    private Vector history = null;
    private Vector bookmarks = null;
    private Vector colorPalette = null;
    private WindowSettings preferences = null;
    private EditorBean owner = null;
    private com.dallator.eop.editor.EventHandler eventHandler = null;
    private EditorCanvas session = null;
    /**
     * Target of most forwarding methods; it is null until setStore and again after dispose, and
     * any forwarding call made then throws NullPointerException.
     */
    private DocumentEditor2 store = null;
    private LangBase language = null;
    private ScriptBindings toolbar = null;
    private String lastAction = null;
    private Vector cellStyles = null;
    private boolean dirtyFlag;
    /**
     * Backs putObject and getObject; applyProperties reads the keys "autospellcheck" and
     * "spelldlgdictionary" from it when the Properties lack them.
     */
    private HashMap attributeMap = new HashMap();
    /**
     * Holds either display-name Strings or String[] rows, depending on the last
     * buildHeadingFormats call; buildHeadingFormats checks the first element to tell which form is
     * present.
     */
    private Vector headingFormats;
    Vector changeLog = null;
    private String selectionText = "";
    /**
     * Created on the first addAttribute call, so getAttributeList returns null before that.
     */
    private Vector attributeList = null;
    private boolean pasting = false;
    private Hashtable nodes = new Hashtable();
    /**
     * Exposed inverted through isEventsUnmuted and setEventsUnmuted.
     */
    private boolean eventsMuted = false;
    private boolean editable = false;
    /**
     * Each chooser is created on first request and then reused.
     */
    private JFileChooser openChooser = null;
    private JFileChooser saveChooser = null;
    private JFileChooser exportChooser = null;
    private JFileChooser imageChooser = null;
    /**
     * Look-and-feel string recorded when the matching chooser was last handed out, used to detect
     * a change since then.
     */
    private String openLaf = null;
    private String saveLaf = null;
    private String exportLaf = null;
    private String imageLaf = null;
    private String charset = null;
    private String encoding = null;
    private int cursorPos;
    private boolean updating = false;
    private boolean loading = false;
    private boolean closing = false;
    boolean validated = false;


    /**
     * Only the owner is stored here; until setStore runs, every method that touches the store
     * throws NullPointerException.
     */
    public EditorSettings(EditorBean owner) {
        this.owner = owner;
    }

    public EditorBean getOwner() {
        return owner;
    }

    public DocumentEditor2 getStore() {
        return store;
    }

    public void setStore(DocumentEditor2 store) {
        this.store = store;
    }

    public UIProxy getUiProxy() {
        return uiProxy;
    }

    public void setUiProxy(UIProxy uiProxy) {
        this.uiProxy = uiProxy;
    }

    public LangBase getLanguage() {
        return language;
    }

    public void setLanguage(LangBase language) {
        this.language = language;
        // The language is also pushed into the store, so setStore must come first.
        store.setLanguage(language);
    }

    public EditorCanvas getSession() {
        return session;
    }

    public void setSession(EditorCanvas session) {
        this.session = session;
    }

    public EventHandler getEventHandler() {
        return eventHandler;
    }

    public void setEventHandler(EventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    public boolean hasPreferences() {
        // Throws NullPointerException until setPreferences has supplied a WindowSettings.
        return preferences.isActive();
    }

    public boolean isEventsUnmuted() {
        // Returns the negation of eventsMuted; setEventsUnmuted stores the negation of its
        // argument, so a value written through the setter reads back unchanged.
        return (eventsMuted ? false : true);
    }

    public void setEventsUnmuted(boolean unmuted) {
        this.eventsMuted = (unmuted ? false : true);
    }

    public void setAttributes(String name, Hashtable attributes) {
        store.setAttributes(name, attributes);
    }

    public Hashtable getNamedAttributes(String name) {
        return store.getNamedAttributes(name);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isEditable() {
        return editable;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public void setAutoLayout(boolean autoLayout) {
        this.autoLayout = autoLayout;
    }

    public boolean isAutoLayout() {
        return autoLayout;
    }

    public void setDocumentBase(String documentBase) {
        this.documentBase = documentBase;
    }

    public String getDocumentBase() {
        return documentBase;
    }

    public void applyPreference(boolean b) {
        // Forwards to the WindowSettings object, which must have been set through setPreferences.
        preferences.setActive(b);
    }

    public ScriptBindings getToolbar() {
        return toolbar;
    }

    public void setToolbar(ScriptBindings toolbar) {
        this.toolbar = toolbar;
    }

    public Object getStoreValue(String name) {
        // Reads through store.getProperty2, while putStoreValue writes through store.setProperty,
        // so reads and writes go through two different store methods.
        return store.getProperty2(name);
    }

    public void putStoreValue(String key, String value) {
        store.setProperty(key, value);
    }

    public Frame getFrame() {
        return store.getFrame();
    }

    public Dialog getDialog() {
        return store.getDialog();
    }

    public void setPreferences(WindowSettings preferences) {
        this.preferences = preferences;
    }

    public WindowSettings getPreferences() {
        return preferences;
    }

    public void setStoreFlag(boolean flag) {
        store.setFlag(flag);
    }

    public Vector getColorPalette() {
        // Built once with thirteen entries, some Color constants and some Colors made from packed
        // RGB ints. The same Vector is returned each time, so edits by a caller persist;
        // setColorPalette(null) makes the next call rebuild the defaults.
        if (colorPalette == null) {
            colorPalette = new Vector();
            colorPalette.addElement(Color.black);
            colorPalette.addElement(Color.white);
            colorPalette.addElement(Color.red);
            colorPalette.addElement(new Color(128));
            colorPalette.addElement(Color.blue);
            colorPalette.addElement(new Color(65535));
            colorPalette.addElement(Color.yellow);
            colorPalette.addElement(Color.gray);
            colorPalette.addElement(Color.lightGray);
            colorPalette.addElement(new Color(8388608));
            colorPalette.addElement(new Color(8388736));
            colorPalette.addElement(new Color(16711935));
            colorPalette.addElement(new Color(32768));
        }
        return colorPalette;
    }

    public void setColorPalette(Vector colorPalette) {
        this.colorPalette = colorPalette;
    }

    public Vector getHistory() {
        // Created lazily as an empty Vector; setHistory(null) resets it to a fresh empty one on
        // the next call.
        if (history == null) {
            history = new Vector();
        }
        return history;
    }

    public void setHistory(Vector history) {
        this.history = history;
    }

    public void setItems(Vector items) {
        this.items = items;
    }

    public Vector getBookmarks() {
        // Unlike getHistory, no list is created here, so this returns null until setBookmarks is
        // called.
        return bookmarks;
    }

    public void setBookmarks(Vector bookmarks) {
        this.bookmarks = bookmarks;
    }

    public Boolean getSticky() {
        return sticky;
    }

    public void setSticky(Boolean sticky) {
        this.sticky = sticky;
    }

    public String getItem(int i) {
        // Returns null when items is unset or i is at or beyond the size. A negative i is not
        // checked and makes Vector.get throw ArrayIndexOutOfBoundsException, and a non-String
        // element throws ClassCastException.
        return (items != null && i < items.size() ? (String) items.get(i) : null);
    }

    public Boolean getAutoCorrect() {
        return autoCorrect;
    }

    public void setAutoCorrect(Boolean autoCorrect) {
        this.autoCorrect = autoCorrect;
    }

    public void setLastSearch(String lastSearch) {
        this.lastSearch = lastSearch;
    }

    public String getLastSearch() {
        return lastSearch;
    }

    public void setLastError(String lastError) {
        this.lastError = lastError;
    }

    public String getLastError() {
        return lastError;
    }

    public LicensedTabbedPane getRenderer() {
        return renderer;
    }

    public void setRenderer(LicensedTabbedPane renderer) {
        this.renderer = renderer;
    }

    public boolean isStoreReady() {
        return store.isReady();
    }

    public void setStoreDirty2(boolean flag) {
        store.setModified(flag);
    }

    public void setUserData(Object userData) {
        this.userData = userData;
    }

    public Object getUserData() {
        return userData;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public com.dallator.eop.editor.style.StoreStyle getStoreStyle() {
        return store.getStoreStyle();
    }

    public void setViewModel(ViewModel model) {
        viewModel = model;
    }

    public ViewModel getViewModel() {
        return viewModel;
    }

    public SourceEditor getEditorCore() {
        return document;
    }

    public void setEditorCore(SourceEditor document) {
        this.document = document;
    }

    public void setStoreOption(boolean option) {
        store.setSnapToGrid(option);
    }

    public boolean isStoreOpen() {
        // Returns store.isBusy(); applyProperties uses this value as the current auto-spell-check
        // state.
        return store.isBusy();
    }

    public void setMaxHistory(int maxHistory) {
        this.maxHistory = maxHistory;
    }

    public int getMaxHistory() {
        return maxHistory;
    }

    public Vector getRecentFiles() {
        return recentFiles;
    }

    public void setRecentFiles(Vector recentFiles) {
        this.recentFiles = recentFiles;
    }

    public void applySettings(Hashtable table) {
        store.setSettings(table);
    }

    public void setStoreKey(String key) {
        store.setTheme(key);
    }

    public String getStoreName() {
        return store.getFileName();
    }

    public void setStorePath(String path) {
        store.setStyleSheet(path);
    }

    public String getStoreRoot() {
        return store.getTitle();
    }

    public void setMaxRows(int maxRows) {
        // Lowers visibleRows to the new maximum when needed but never raises it. For example, with
        // visibleRows 2, setMaxRows(1) sets it to 1 and writes "1", while setMaxRows(50) keeps 2.
        // The "table_numrows" entry is rewritten in both cases.
        this.maxRows = maxRows;
        visibleRows = (this.maxRows > visibleRows ? visibleRows : this.maxRows);
        tableAttributes.put("table_numrows", String.valueOf(visibleRows));
    }

    public int getMaxRows() {
        return maxRows;
    }

    public void setMaxCols(int maxCols) {
        // Same clamping as setMaxRows, applied to visibleCols and "table_numcols".
        this.maxCols = maxCols;
        visibleCols = (this.maxCols > visibleCols ? visibleCols : this.maxCols);
        tableAttributes.put("table_numcols", String.valueOf(visibleCols));
    }

    public int getMaxCols() {
        return maxCols;
    }

    public StyleSheet getStyleSheet() {
        // Lazily created with this object as its argument and both size modes set to "auto";
        // setStoreStyleSheet(null) makes the next call create a fresh one.
        if (styleSheet == null) {
            styleSheet = new StyleSheet(this);
            styleSheet.setWidthMode("auto");
            styleSheet.setHeightMode("auto");
        }
        return styleSheet;
    }

    public void setStoreStyleSheet(StyleSheet sheet) {
        styleSheet = sheet;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public String getStoreEncoding() {
        return store.getSource();
    }

    public Hashtable getStoreAttributes() {
        return store.getMetadata();
    }

    public void writeAttributes(Hashtable attributes) {
        store.setMetadata(attributes);
    }

    public String getLastPath() {
        return lastPath;
    }

    public void setStoreTable(Hashtable table) {
        store.setTable(table);
    }

    public Hashtable getStoreCache() {
        return store.getCache();
    }

    public Vector getStoreEntries() {
        return store.getEntries();
    }

    public Hashtable getTableAttributes() {
        return tableAttributes;
    }

    public int getVisibleRows() {
        return visibleRows;
    }

    public void setVisibleRows(int rows) {
        // Clamps to maxRows. With the default maxRows of 100, rows 150 gives 100, rows 40 gives
        // 40, and rows 100 takes the maxRows branch with the same result. Values below zero pass
        // through unchanged.
        visibleRows = (maxRows > rows ? rows : maxRows);
        tableAttributes.put("table_numrows", String.valueOf(visibleRows));
    }

    public int getVisibleCols() {
        return visibleCols;
    }

    public void setVisibleCols(int cols) {
        // Same clamping against maxCols, written to "table_numcols"; with the default maxCols of
        // 30, cols 45 becomes 30.
        visibleCols = (maxCols > cols ? cols : maxCols);
        tableAttributes.put("table_numcols", String.valueOf(visibleCols));
    }

    public String getTableWidth() {
        return tableWidth;
    }

    public void setTableWidth(String tableWidth) {
        // The field keeps the raw string and the map gets the trimmed copy, so " 80% " is stored
        // as " 80% " and mapped as "80%". A null argument is assigned and then throws
        // NullPointerException at trim, before the map changes.
        this.tableWidth = tableWidth;
        tableAttributes.put("table_overallwidth", tableWidth.trim());
    }

    public String getRowHeight() {
        return rowHeight;
    }

    public void setRowHeight(String rowHeight) {
        this.rowHeight = rowHeight;
        tableAttributes.put("table_rowheight", this.rowHeight.trim());
    }

    public String getColWidth() {
        return colWidth;
    }

    public void setColWidth(String colWidth) {
        this.colWidth = colWidth;
        tableAttributes.put("table_colwidth", this.colWidth.trim());
    }

    public boolean isStoreEnabled() {
        return store.isEnabled();
    }

    public void setStoreBuffered(boolean buffered) {
        store.setPreviewMode(buffered);
    }

    public String getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(String borderWidth) {
        this.borderWidth = borderWidth;
        // Stored and mapped like setTableWidth, under the key "table_borderwidth".
        tableAttributes.put("table_borderwidth", this.borderWidth.trim());
    }

    public String getColWidthValue() {
        // Returns the same colWidth field as getColWidth.
        return colWidth;
    }

    public void setCellPadding(String c) {
        cellPadding = c;
        // The key is written in mixed case ("table_cellPadding", "table_cellSpacing"), unlike
        // lower-case keys such as "table_bgcolor"; readers of tableAttributes must use the exact
        // spelling.
        tableAttributes.put("table_cellPadding", cellPadding.trim());
    }

    public String getCellSpacing() {
        return cellSpacing;
    }

    public void setCellSpacing(String cellSpacing) {
        this.cellSpacing = cellSpacing;
        tableAttributes.put("table_cellSpacing", this.cellSpacing.trim());
    }

    public String getTableBgColor() {
        return tableBgColor;
    }

    public void setTableBgColor(String tableBgColor) {
        this.tableBgColor = tableBgColor;
        tableAttributes.put("table_bgcolor", this.tableBgColor.trim());
    }

    public String getTableCaption() {
        return tableCaption;
    }

    public void setTableCaption(String tableCaption) {
        this.tableCaption = tableCaption;
        tableAttributes.put("table_caption", this.tableCaption.trim());
    }

    public String getCaptionAlign() {
        return captionAlign;
    }

    public void setCaptionAlign(String captionAlign) {
        this.captionAlign = captionAlign;
        tableAttributes.put("table_captionAlign", this.captionAlign.trim());
    }

    public String getTableAlign() {
        return tableAlign;
    }

    public void setTableAlign(String tableAlign) {
        this.tableAlign = tableAlign;
        tableAttributes.put("table_align", this.tableAlign.trim());
    }

    public String getCellVAlign() {
        return cellVAlign;
    }

    public void setCellVAlign(String cellVAlign) {
        this.cellVAlign = cellVAlign;
        tableAttributes.put("table_cellVAlign", this.cellVAlign.trim());
    }

    public void setCellHAlign(String cellHAlign) {
        // Only the field changes here; unlike setCellVAlign, no tableAttributes entry is written.
        this.cellHAlign = cellHAlign;
    }

    public String getCellHAlign() {
        return cellHAlign;
    }

    public void setCellClass(String cellClass) {
        this.cellClass = cellClass;
    }

    public String getCellClass() {
        return cellClass;
    }

    public void setShowGutter(boolean showGutter) {
        this.showGutter = showGutter;
    }

    public boolean isShowGutter() {
        return showGutter;
    }

    public void setAlignment(String alignment) {
        this.alignment = alignment;
    }

    public String getAlignment() {
        return alignment;
    }

    public void setEditorStyleSheet(com.dallator.eop.editor.style.StoreStyleSheet sheet) {
        store.setStoreStyleSheet(sheet);
    }

    public com.dallator.eop.editor.style.StoreStyleSheet getStoreStyleSheet() {
        return store.getStoreStyleSheet();
    }

    public void setFontSizes(Vector fontSizes) {
        this.fontSizes = fontSizes;
    }

    public Vector getFontSizes() {
        // The first call builds the localized "NFZ" entry followed by seven size strings from "8"
        // to "36". A list supplied through setFontSizes gets that localized entry inserted at
        // index 0 if it is missing. The language field must be set, or this throws
        // NullPointerException. The live Vector is returned.
        if (fontSizes == null) {
            fontSizes = new Vector();
            fontSizes.addElement(language.getString("NFZ"));
            fontSizes.addElement("8");
            fontSizes.addElement("10");
            fontSizes.addElement("12");
            fontSizes.addElement("14");
            fontSizes.addElement("18");
            fontSizes.addElement("24");
            fontSizes.addElement("36");
        } else if (!fontSizes.contains(language.getString("NFZ"))) {
            fontSizes.insertElementAt(language.getString("NFZ"), 0);
        }
        return fontSizes;
    }

    public void setCellStyles(Vector cellStyles) {
        this.cellStyles = cellStyles;
        // The store receives the same Vector instance that is kept here.
        store.setCellStyles(this.cellStyles);
    }

    public Vector getCellStyles() {
        return cellStyles;
    }

    public void setHeadingFormats(Vector headings) {
        this.headingFormats = headings;
    }

    public Vector getHeadingFormats() {
        // Passing false collapses any String[] rows left by an earlier build(true) back to their
        // display names.
        return buildHeadingFormats(false);
    }

    /**
     * Returns a copy of the heading formats. With {@code create} set, every entry is
     * replaced by an array of its display name followed by the store's font styles.
     */
    public Vector buildHeadingFormats(boolean create) {
        // With no list set yet, builds the ten localized default names, from "PSD" through "NONE".
        if (headingFormats == null) {
            headingFormats = new Vector();
            headingFormats.addElement(language.getString("PSD"));
            headingFormats.addElement(language.getString("PH1"));
            headingFormats.addElement(language.getString("PH2"));
            headingFormats.addElement(language.getString("PH3"));
            headingFormats.addElement(language.getString("PH4"));
            headingFormats.addElement(language.getString("PH5"));
            headingFormats.addElement(language.getString("PH6"));
            headingFormats.addElement(language.getString("PRE"));
            headingFormats.addElement(language.getString("DIV"));
            headingFormats.addElement(language.getString("NONE"));
        } else if (headingFormats.firstElement() instanceof String) {
            if (!headingFormats.contains(language.getString("PSD"))) {
                headingFormats.insertElementAt(language.getString("PSD"), 0);
            }
            if (!headingFormats.contains(language.getString("NONE"))) {
                headingFormats.addElement(language.getString("NONE"));
            }
        } else if (!create) {
            for (Enumeration e = headingFormats.elements(); e
                    .hasMoreElements();) {
                String[] values = (String[]) e.nextElement();
                String tag = values[0].toString();
                int i = headingFormats.indexOf(values);
                headingFormats.setElementAt(tag, i);
            }
        }
        // Turns every entry into a six-element row made of the name followed by the five font
        // styles from the store.
        if (create) {
            Enumeration en = null;
            boolean touched = false;
            for (Enumeration d = headingFormats.elements(); d
                    .hasMoreElements();) {
                String tag;
                int i;
                try {
                    // If the entry is already a String[], its name and position come from the
                    // array itself.
                    String[] values = (String[]) d.nextElement();
                    tag = values[0].toString();
                    i = headingFormats.indexOf(values);
                } catch (ClassCastException exception) {
                    // If the entry is a plain String, the cast fails after d has already advanced.
                    // A second enumeration, started at the first failure, is advanced once per
                    // failure; for an all-String list it yields the same element as d, so entry 0
                    // pairs with entry 0, entry 1 with entry 1, and so on.
                    if (!touched) {
                        en = headingFormats.elements();
                        touched = true;
                    }
                    tag = en.nextElement().toString();
                    i = headingFormats.indexOf(tag);
                }
                // The display name is mapped to an internal tag and then to a lower-case HTML
                // name; for example, the localized "PH1" name becomes "H1" and then "h1". A name
                // matching no key gives a null key, which is then passed to the store.
                String key = toHtmlTag(toFormatTag(tag));
                String[] styles = store.getFontStyles(key);
                // store.getFontStyles must return at least five entries, or this throws
                // ArrayIndexOutOfBoundsException.
                String[] values = {tag, styles[0], styles[1], styles[2],
                        styles[3], styles[4]};
                headingFormats.setElementAt(values, i);
            }
        }
        // Returns a shallow clone, so adding or removing entries does not affect the field, but
        // the String[] rows inside are shared with it.
        return (Vector) headingFormats.clone();
    }

    public void setTableAttributes(Hashtable tableAttributes) {
        this.tableAttributes = tableAttributes;
    }

    public void removeStoreEntry(String key) {
        // Forwards the key to the store; nothing in this object changes.
        store.removeEntry(key);
    }

    public void setBusy(boolean b) {
        busy = b;
    }

    public boolean isBusy() {
        return busy;
    }

    public void setConfirmOnExit(boolean b) {
        confirmOnExit = b;
    }

    public boolean isConfirmOnExit() {
        return confirmOnExit;
    }

    public boolean isShowHidden() {
        return showHidden;
    }

    public void setShowHidden(boolean b) {
        showHidden = b;
    }

    public void setSelectionText(String t) {
        selectionText = t;
    }

    public String getSelectionText() {
        return selectionText;
    }

    public void addAttribute(String key, String value) {
        // Entries are stored as "key=value" strings, and equal strings are not added twice, so two
        // calls with ("a", "1") leave one "a=1". A null key or value is concatenated as the text
        // "null".
        if (attributeList == null) {
            attributeList = new Vector();
        }
        if (!attributeList.contains(new String(key + "=" + value))) {
            attributeList.addElement(new String(key + "=" + value));
        }
    }

    public Vector getAttributeList() {
        return attributeList;
    }

    public Vector getChangeLog() {
        return changeLog;
    }

    public void setChangeLog(Vector changeLog) {
        this.changeLog = changeLog;
    }

    public boolean getUseNativeDialogs() {
        return useNativeDialogs;
    }

    public void setUseNativeDialogs(boolean b) {
        useNativeDialogs = b;
    }

    public boolean isToolbarVisible() {
        return toolbarVisible;
    }

    public void setToolbarVisible(boolean b) {
        toolbarVisible = b;
    }

    public void setSpellOnLoad(boolean b) {
        spellOnLoad = b;
    }

    public boolean isSpellOnLoad() {
        return spellOnLoad;
    }

    public void setZoomLevel(int level) {
        this.zoomLevel = level;
    }

    public void setIdAttr(String idAttr) {
        this.idAttr = idAttr;
    }

    public void setPageIndent(int indent) {
        this.pageIndent = indent;
    }

    public void setPageOffset(int offset) {
        this.pageOffset = offset;
    }

    public void setPageSize(int size) {
        this.pageSize = size;
    }

    public void setLineHeight(int lineHeight) {
        this.lineHeight = lineHeight;
    }

    public void setAllowRichPaste(boolean b) {
        allowRichPaste = b;
    }

    public void setNameAttr(String nameAttr) {
        this.nameAttr = nameAttr;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public void setLinkColor(String linkColor) {
        this.linkColor = linkColor;
    }

    public void setScriptSource(String scriptSource) {
        this.scriptSource = scriptSource;
    }

    public void setImageAlt(String imageAlt) {
        this.imageAlt = imageAlt;
    }

    public void setShowRulers(boolean b) {
        showRulers = b;
    }

    public boolean isShowRulers() {
        return showRulers;
    }

    public void setWrapLines(boolean b) {
        wrapLines = b;
    }

    public boolean isWrapLines() {
        return wrapLines;
    }

    public void setExtraAttributes(Hashtable extraAttributes) {
        this.extraAttributes = extraAttributes;
    }

    public void setAutoIndent(boolean b) {
        autoIndent = b;
    }

    public boolean isAutoIndent() {
        return autoIndent;
    }

    public void setDescText(String descText) {
        this.descText = descText;
    }

    public void setLinkHref(String linkHref) {
        this.linkHref = linkHref;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public void setInputType(String inputType) {
        this.inputType = inputType;
    }

    public void setInputValue(String inputValue) {
        this.inputValue = inputValue;
    }

    public void setInputId(String id) {
        this.inputId = id;
    }

    public void setInputLabel(String inputLabel) {
        this.inputLabel = inputLabel;
    }

    public void setInputClass(String inputClass) {
        this.inputClass = inputClass;
    }

    public void setInputName(String inputName) {
        this.inputName = inputName;
    }

    public void setTabsEnabled(boolean tabsEnabled) {
        this.tabsEnabled = tabsEnabled;
    }

    public boolean isTabsEnabled() {
        return tabsEnabled;
    }

    public void setSmartQuotes(boolean smartQuotes) {
        this.smartQuotes = smartQuotes;
    }

    public boolean isSmartQuotes() {
        return smartQuotes;
    }

    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isAutoSave() {
        return autoSave;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    private String toFormatTag(String tag) {
        // Compares against strings from the owner's LangBase rather than the language field. A
        // name matching none of the ten keys is returned unchanged.
        if (tag.equals(owner.getLangBase().getString("PH1"))) {
            tag = "H1";
        } else if (tag.equals(owner.getLangBase().getString("PH2"))) {
            tag = "H2";
        } else if (tag.equals(owner.getLangBase().getString("PH3"))) {
            tag = "H3";
        } else if (tag.equals(owner.getLangBase().getString("PH4"))) {
            tag = "H4";
        } else if (tag.equals(owner.getLangBase().getString("PH5"))) {
            tag = "H5";
        } else if (tag.equals(owner.getLangBase().getString("PH6"))) {
            tag = "H6";
        } else if (tag.equals(owner.getLangBase().getString("PSD"))) {
            tag = "STANDARD";
        } else if (tag.equals(owner.getLangBase().getString("PRE"))) {
            tag = "PRE";
        } else if (tag.equals(owner.getLangBase().getString("DIV"))) {
            tag = "DIV";
        } else if (tag.equals(owner.getLangBase().getString("NONE"))) {
            tag = "NONE";
        }
        return tag;
    }

    private String toHtmlTag(String tag) {
        // Matches with ==, that is, by reference. The literals returned by toFormatTag are
        // interned constants and therefore match. Any other input, including an unchanged name
        // passed through by toFormatTag, yields null.
        String value = null;
        if (tag == "H1") {
            value = "h1";
        } else if (tag == "H2") {
            value = "h2";
        } else if (tag == "H3") {
            value = "h3";
        } else if (tag == "H4") {
            value = "h4";
        } else if (tag == "H5") {
            value = "h5";
        } else if (tag == "H6") {
            value = "h6";
        } else if (tag == "STANDARD") {
            value = "p";
        } else if (tag == "PRE") {
            value = "pre";
        } else if (tag == "DIV") {
            value = "div";
        } else if (tag == "NONE") {
            value = "none";
        }
        return value;
    }

    public void reloadDefaults() {
        // Passes null to store.storeProperties and hands its result to store.setProperties. Unlike
        // loadProperties, it runs no applyProperties step, so no toggle actions fire.
        store.setProperties(store.storeProperties((Properties) null));
    }

    public void applyDisplayOptions() {
        // A missing "shownallchar" gives false. Otherwise Boolean's String constructor gives true
        // only for "true" in any letter case, so "yes" or "1" gives false.
        store.setBold(getStoreProperties().getProperty("shownallchar") == null ? false : new Boolean(getStoreProperties().getProperty("shownallchar")).booleanValue());
        // Each getStoreProperties call goes to store.getProperties again, so all three reads here
        // reach the store.
        String sh = getStoreProperties().getProperty("showtablegrid");
        // the grid is shown unless the property explicitly disables it
        boolean show = true;
        if (sh != null) {
            show = new Boolean(sh).booleanValue();
        }
        if (!show) {
            // The grid flag is forwarded through store.setItalic.
            store.setItalic(false);
        } else {
            store.setItalic(true);
        }
    }

    public void saveProperties() {
        store.storeProperties(getStoreProperties());
    }

    public Properties getStoreProperties() {
        return store.getProperties();
    }

    public void loadProperties(Properties props) {
        // The store gets the Properties first, and applyProperties then compares the store's
        // current display states with the requested ones.
        store.setProperties(props);
        applyProperties(props);
    }

    // Triggers each toggle action whose current state differs from the requested one.
    private void applyProperties(Properties props) {
        // An XOR of the current and requested states equals 1 exactly when they differ. For
        // example, with all characters shown (1) and "shownallchar" set to "false" (0), 1^0 = 1,
        // so the action fires once. With "true" instead, 1^1 = 0 and nothing fires.
        int apply = 1;
        if (props.getProperty("shownallchar") != null) {
            if (((store.isShowingAllCharacters() ? 1 : 0) ^ (new Boolean(props.getProperty("shownallchar")).booleanValue() ? 1 : 0)) == apply) {
                try {
                    // A failure in one action is printed and swallowed, so the remaining
                    // properties are still applied. getOwner() is null after dispose, and the
                    // NullPointerException is caught here.
                    getOwner().getUIProxy().doAction("SHOWNALLCHAR", null);

                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        } else {
            // With no property, the requested state comes from getDefaultValue, where null means
            // false; the Boolean cast relies on setDefaultValue accepting only Boolean.
            if (((store.isShowingAllCharacters() ? 1 : 0) ^ (getDefaultValue() == null ? 0 : ((Boolean) getDefaultValue()).booleanValue() ? 1 : 0)) == apply) {
                try {
                    getOwner().getUIProxy().doAction("SHOWNALLCHAR", null);

                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
        if (props.getProperty("showtablegrid") != null) {
            if (((store.isShowingTableGrid() ? 1 : 0) ^ (new Boolean(props.getProperty("showtablegrid")).booleanValue() ? 1 : 0)) == apply) {
                try {
                    getOwner().getUIProxy().doAction("SHOWTABLEGRID", null);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        } else {
            // With no "showtablegrid" property, the grid action fires whenever the grid is
            // currently off, which matches the default of true in applyDisplayOptions.
            if (store.isShowingTableGrid() == false) {
                try {
                    getOwner().getUIProxy().doAction("SHOWTABLEGRID", null);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }

        if (props.getProperty("autospellcheck") != null) {
            // The current auto-spell-check state is read through isStoreOpen. A fallback value
            // stored under "autospellcheck" must be a Boolean, or the cast throws
            // ClassCastException, which is not caught.
            if (((isStoreOpen() ? 1 : 0) ^ (new Boolean(props.getProperty("autospellcheck")).booleanValue() ? 1 : 0)) == apply) {
                try {
                    getOwner().getUIProxy().doAction("AUTOSPELLCHECK", null);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        } else {
            if (((isStoreOpen() ? 1 : 0) ^ (getObject("autospellcheck") == null ? 0 : ((Boolean) getObject("autospellcheck")).booleanValue() ? 1 : 0)) == apply) {
                try {
                    getOwner().getUIProxy().doAction("AUTOSPELLCHECK", null);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }


        // An explicit dictionary property is always passed to setStoreKey. Otherwise a value in
        // attributeMap is applied only when the store name is null or differs from it; a store
        // name of "x" with a stored "x" makes no call.
        String dict = props.getProperty("spelldlgdictionary");
        if (dict != null) {
            setStoreKey(dict);
        } else {
            if (getObject("spelldlgdictionary") != null) {
                if (getStoreName() == null) {
                    setStoreKey(getObject("spelldlgdictionary").toString());
                } else if (!getStoreName().equals(getObject("spelldlgdictionary").toString())) {
                    setStoreKey(getObject("spelldlgdictionary").toString());
                }
            }
        }
        // Runs last, after any dictionary change, passing the current spell-check state and
        // store.getSource() to the spell checker.
        getStore().updateSpellChecker(isStoreOpen(), getStoreEncoding());
    }

    public void putObject(String key, Object value) {
        // Backed by a HashMap, so null keys and values are accepted and a second put replaces the
        // earlier value.
        attributeMap.put(key, value);
    }

    public Object getObject(String key) {
        return attributeMap.get(key);
    }

    public void setStoreOptionNamed(boolean flag, String switch_label) {
        store.setOption(flag, switch_label);
    }

    /**
     * @param defaultValue The defaultValue to set.
     */
    public void setDefaultValue(Boolean defaultValue) {
        // The field is typed Object, but only a Boolean can reach it through this setter, and
        // applyProperties depends on that.
        this.defaultValue = defaultValue;
    }

    /**
     * @return Returns the defaultValue.
     */
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setStoreLimit(int key) {
        // Passes the int to store.removeAt; nothing is kept in this object.
        store.removeAt(key);
    }

    public int getStoreCount() {
        return store.getCount();
    }

    public void setReadonlyMode(boolean readonlyMode) {
        this.readonlyMode = readonlyMode;
    }

    public boolean isReadonlyMode() {
        return readonlyMode;
    }

    public String getLinkHref() {
        return linkHref;
    }

    public String getFormName() {
        return formName;
    }

    public String getInputType() {
        return inputType;
    }

    public String getInputValue() {
        return inputValue;
    }

    public String getInputId() {
        return inputId;
    }

    public String getInputName() {
        return inputName;
    }

    public String getInputLabel() {
        return inputLabel;
    }

    public String getInputClass() {
        return inputClass;
    }

    public String getDescText() {
        return descText;
    }

    public Hashtable getExtraAttributes() {
        return extraAttributes;
    }

    public String getScriptSource() {
        return scriptSource;
    }

    public String getImageAlt() {
        return imageAlt;
    }

    public boolean isAllowRichPaste() {
        return allowRichPaste;
    }

    public String getIdAttr() {
        return idAttr;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public String getLinkColor() {
        return linkColor;
    }

    public String getNameAttr() {
        return nameAttr;
    }

    public String getCondition() {
        return condition;
    }

    public void putNode(String id, TreeNode node) {
        // Hashtable rejects a null id or node with NullPointerException; an existing id is
        // overwritten.
        nodes.put(id, node);
    }

    public TreeNode getNode(String key) {
        return (TreeNode) nodes.get(key);
    }

    public void putWidget(String key, CachedResource cr) {
        // Registered directly in the store, and getWidget reads it back from there; this object
        // caches nothing.
        store.registerHandler(key, cr);
    }

    public CachedResource getWidget(String key) {
        return store.getHandler(key);
    }

    public String getIconTheme() {
        return iconTheme;
    }

    public String getIconPath() {
        // "classic", the default, maps to "icons/" and "modern" to "xpicons/"; any other theme
        // returns null, which callers must handle. A null theme throws NullPointerException here.
        if (iconTheme.equals("classic")) {
            return "icons/";
        } else if (iconTheme.equals("modern")) {
            return "xpicons/";
        } else {
            return null;
        }
    }

    public void applyIconTheme(String name) {
        // Applies the theme without the force flag.
        setIconTheme(name, false);
    }

    public void setIconTheme(String name, boolean force) {
        // The theme is stored before the proxy call; uiProxy must be set, or the call throws
        // NullPointerException after the field has already changed.
        this.iconTheme = name;
        uiProxy.assignDefaultAction(force);
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public int getCursorPos() {
        return cursorPos;
    }

    public void setCursorPos(int cursorPos) {
        this.cursorPos = cursorPos;
    }

    public boolean isUpdating() {
        return updating;
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    public void setAllowCustomPath(boolean b) {
        allowCustomPath = b;
    }

    public boolean isAllowCustomPath() {
        return allowCustomPath;
    }

    public JFileChooser getOpenChooser() {
        // A new chooser disables the accept-all filter and selects the proxy's open filter. On the
        // first call openLaf is null, so no UI refresh happens, since the new chooser already uses
        // the current look-and-feel.
        if (openChooser == null) {
            openChooser = new JFileChooser();
            openChooser.setAcceptAllFileFilterUsed(false);
            openChooser.setFileFilter(uiProxy.openFileFilter);
        }
        if (openLaf != null) {
            // Restyles the reused chooser only when the look-and-feel string differs from the one
            // recorded last time; the string is recorded on every call.
            if (!openLaf.equals(UIManager.getLookAndFeel().toString())) {
                SwingUtilities.updateComponentTreeUI(openChooser);
            }
        }
        openLaf = UIManager.getLookAndFeel().toString();
        return openChooser;
    }

    public JFileChooser getSaveChooser() {
        if (saveChooser == null) {
            saveChooser = new JFileChooser();
            saveChooser.setAcceptAllFileFilterUsed(false);
            saveChooser.setFileFilter(uiProxy.saveFileFilter);
            // Besides the save filter, the save chooser gets the proxy's accessory panel built
            // around the chooser itself.
            saveChooser.setAccessory(new UIProxy.FileChooserAccessory(saveChooser));
        }
        if (saveLaf != null) {
            if (!saveLaf.equals(UIManager.getLookAndFeel().toString())) {
                SwingUtilities.updateComponentTreeUI(saveChooser);
            }
        }
        saveLaf = UIManager.getLookAndFeel().toString();
        return saveChooser;
    }

    public JFileChooser getExportChooser() {
        if (exportChooser == null) {
            exportChooser = new JFileChooser();
            exportChooser.setAcceptAllFileFilterUsed(false);
            // Three export filters are offered and the first is made the selected one, with the
            // accept-all filter disabled.
            exportChooser.addChoosableFileFilter(uiProxy.exportFileFilter);
            exportChooser.addChoosableFileFilter(uiProxy.secondExportFileFilter);
            exportChooser.addChoosableFileFilter(uiProxy.thirdExportFileFilter);
            exportChooser.setFileFilter(uiProxy.exportFileFilter);
        }
        if (exportLaf != null) {
            if (!exportLaf.equals(UIManager.getLookAndFeel().toString())) {
                SwingUtilities.updateComponentTreeUI(exportChooser);
            }
        }
        exportLaf = UIManager.getLookAndFeel().toString();
        return exportChooser;
    }

    public JFileChooser getImageChooser() {
        if (imageChooser == null) {
            // Unlike the other choosers, the accept-all filter is left enabled here, and the image
            // filter is only added to the list.
            imageChooser = new JFileChooser();
            imageChooser.addChoosableFileFilter(uiProxy.imageFileFilter);
        }
        if (imageLaf != null) {
            if (!imageLaf.equals(UIManager.getLookAndFeel().toString())) {
                SwingUtilities.updateComponentTreeUI(imageChooser);
            }
        }
        imageLaf = UIManager.getLookAndFeel().toString();
        return imageChooser;
    }

    public void setStoreDirty(boolean flag) {
        // The flag is forwarded to store.setShowGrid, and isStoreVisible reads store.isShowGrid.
        store.setShowGrid(flag);
    }

    public boolean isStoreVisible() {
        return store.isShowGrid();
    }


    public void dispose() {
        // Each held component is disposed and its reference nulled. If any step throws, the trace
        // is printed and renderer and store are nulled, but later steps such as session, document
        // and uiProxy are skipped. Afterwards every store-forwarding method throws
        // NullPointerException.
        try {
            if (renderer != null) {
                renderer.dispose();
                renderer = null;
            }
            owner = null;
            if (store != null) {
                store.dispose();
                store = null;
            }
            if (session != null) {
                session.dispose();
                session = null;
            }
            language = null;
            if (document != null) {
                document.dispose();
                document = null;
            }
            if (uiProxy != null) {
                uiProxy.flush();
                uiProxy = null;
            }
            eventHandler = null;
            if (styleSheet != null) {
                // The style sheet is only dropped; it has no dispose call.
                styleSheet = null;
            }
            if (changeLog != null) {
                // Clearing before nulling empties the list for any other holder of the same Vector
                // handed in through setChangeLog.
                changeLog.clear();
                changeLog = null;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            renderer = null;
            store = null;
        }
    }

    public boolean isPasting() {
        return pasting;
    }

    public void setPasting(boolean pasting) {
        this.pasting = pasting;
    }

    public boolean isWordWrap() {
        return wordWrap;
    }

    public void setWordWrap(boolean wordWrap) {
        this.wordWrap = wordWrap;
    }

    public boolean isClosing() {
        return closing;
    }

    public void setClosing(boolean closing) {
        this.closing = closing;
    }

    public void setValidated(boolean validated) {
        this.validated = validated;
    }

    public boolean isValidated() {
        return validated;
    }

}
