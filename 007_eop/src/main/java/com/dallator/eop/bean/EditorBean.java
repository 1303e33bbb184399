/*
 * Wraps an HTML editing panel as an AWT container bean that applications configure through get/set
 * properties and drive through load, insert, export and caret calls. The constructor builds a
 * PagePanel and an EditorState controller, and nearly every property and action is passed on to
 * that controller, its editor core, its navigator or its style handler. The style handler is the
 * tabbed pane: page 0 is the visual editor and page 1 is the optional source view. initialize
 * wires these parts together and must have run before most methods work; at design time it runs on
 * the first paint instead. Loading content retries through HtmlCleaner and, if that also fails,
 * puts the raw text in the source view and shows an error dialog, while the inner SerialState
 * saves and restores the properties in one fixed order.
 */
package com.dallator.eop.bean;

import com.dallator.eop.bean.cleanup.ConfigParser;
import com.dallator.eop.bean.cleanup.HtmlCleaner;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.table.TableMenuHandler;
import com.dallator.eop.bean.state.EditorState;
import com.dallator.eop.bean.tabs.EditorScrollBar;
import com.dallator.eop.bean.tabs.EditorTabbedPane;
import com.dallator.eop.bean.tabs.SpellCheckController;
import com.dallator.eop.bean.tabs.SpellCheckResultPane;
import com.dallator.eop.editor.CursorModel;
import com.dallator.eop.editor.DisplayChangedListener;
import com.dallator.eop.editor.DocumentEditor;
import com.dallator.eop.editor.EditorSwitchedListener;
import com.dallator.eop.editor.IPositionListener;
import com.dallator.eop.editor.PagePanel;
import com.dallator.eop.editor.util.LangBase;
import com.dallator.eop.editor.util.LineEndings;
import com.dallator.eop.editor.util.UrlCodec;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.Beans;
import java.io.BufferedInputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * JavaBean definition for edit-on HTML Editor
 *
 **/
public class EditorBean
        extends Container
        implements Externalizable {
    /**
     * The editing panel. Its document becomes the controller's editor core in the constructor, and
     * many property accessors below read or write that document directly.
     */
    PagePanel editor = null;
    /**
     * State object shared by the toolbar proxy, tab pane, dialogs and editor core. It is created
     * in the constructor with this bean as its owner, and almost every method reaches the editor
     * through it.
     */
    EditorState controller = null;
    // The static properties and their default values
    private Color startUpBackgroundColor = Color.lightGray;
    /**
     * Along with the background color above, used only by paint for the notice screen. Neither
     * depends on the controller, so the notice can be drawn even when setup failed.
     */
    private Color startUpTextColor = Color.black;
    /**
     * Appears in the notice text drawn by paint and is returned by getVersion.
     */
    private String version = "1.0.77.8";
    EditorTabbedPane tabPane = null;
    /**
     * Cleared when loadPage rejects a key. While false, paint draws the notice instead of the
     * editor, and IdleTimer makes the editor read-only once its delay has passed.
     */
    boolean licensed = true;
    /**
     * Set by applyLicenseKey. IdleTimer reads it from its own thread after the delay, so a key
     * must be applied within that window to keep the editor writable.
     */
    boolean licenseKeyApplied = false;
    /**
     * Default locale. initialize first looks for a bundled resource for this code and turns to
     * localeURL only if that fails.
     */
    private String localeCode = "en_US";
    private String localeURL = "";
    // The pending properties: value, flag
    private Color lightEdgeColor = null;
    /**
     * Each pending property is a value plus a Set flag. A setter called while ready is false
     * stores both, and applyPendingProperties later replays the value through the same setter and
     * clears the flag.
     */
    private boolean lightEdgeColorSet = false;
    private Color darkEdgeColor = null;
    private boolean darkEdgeColorSet = false;
    private Color innerTextColor = null;
    private boolean innerTextColorSet = false;
    private Color tabPaneActiveColor = null;
    private boolean tabPaneActiveColorSet = false;
    private Color windowFaceColor = null;
    private boolean windowFaceColorSet = false;
    private boolean smartIndent = false;
    private boolean smartIndentSet = false;
    private boolean oldFontStyleMode = false;
    private boolean oldFontStyleModeSet = false;
    /**
     * Pending value only; the live setting is kept by the document's getZoom and setZoom pair.
     */
    private int maxUndoRedoSteps = 0;
    private boolean maxUndoRedoStepsSet = false;
    private String styleSheetURL = null;
    private boolean styleSheetURLSet = false;
    /**
     * Decides whether a property setter applies its value at once or keeps it as pending. It is
     * set at the end of the constructor and again by applyLicenseKey and, at design time, by
     * setCodeBase.
     */
    private boolean ready = false;
    private boolean exportAsNumerical = false;
    private boolean exportAsNumericalSet = false;
    private boolean tableNbspFill = false;
    private boolean tableNbspFillSet = false;
    private String imageRoot = null;
    private boolean imageRootSet = false;
    private boolean nbspFill = false;
    private boolean nbspFillSet = false;
    private Color tabPaneInactiveColor = null;
    private boolean tabPaneInactiveColorSet = false;
    /**
     * Stored by setLicenseKey before the key is checked, so getLicenseKey returns the last key
     * tried even if it was rejected.
     */
    private String licenseKey = " ";
    /**
     * Text handed to ConfigParser by setConfig; kept so getConfig and serialization can return it.
     */
    private String config = " ";
    private boolean configSet = false;
    /**
     * Tracks whether the source page is currently in the tab pane, so setSourceView adds or
     * removes it only when the requested state really changes.
     */
    private boolean sourceViewActive = false;
    /**
     * True once initialize has run. paint calls initialize while this is false. setStyleSheetURL,
     * setLocaleCode, setLocaleURL and setConfig do nothing but the design-time refresh until it is
     * true.
     */
    private boolean constructed = false;
    /**
     * Makes paint fire the init event at most once per bean.
     */
    private boolean startUpDone = false;
    /**
     * Content and base location of the latest loadDocument call. htmlData is replaced by fetched
     * or cleaned text while loading proceeds.
     */
    private String htmlData = " ";
    private String baseUrl = " ";
    /**
     * Created on demand by writeExternal or readExternal.
     */
    private SerialState serialState = null;
    /**
     * The minimum size is fixed. The preferred size is replaced by both setSize variants, so the
     * parent layout keeps the size last set.
     */
    Dimension minimumSize = new Dimension(120, 80);
    Dimension preferredSize = new Dimension(200, 200);
    /**
     * When both errorMessage and errorDetail are non-null, paint removes the children and shows
     * them as a notice. initialize and setConfig reset both before trying again.
     */
    private String errorMessage = null;
    private String errorDetail = null;

    /**
     * Constructs a new panel for rich-text editing.
     */
    public EditorBean() {
        // A failure to build the panel is printed and not rethrown.
        try {
            editor = new PagePanel();
        } catch (Exception err) {
            err.printStackTrace();
        }
        // The navigator must be set before the editor core, because the core is taken from the
        // navigator's document.
        this.controller = new EditorState(this);
        this.controller.setNavigator(editor);
        this.controller.setEditorCore(this.controller.getNavigator().getDocument());
        // Outside a builder tool, the constructor starts a two-minute (120000 ms) license timer,
        // runs initialize and marks the bean constructed. At design time initialize is left to the
        // first paint, which still finds constructed false.
        if (!Beans.isDesignTime()) {
            // locks the editor if no valid license key has been applied in time
            new IdleTimer(120000);
            initialize();
            constructed = true;
        }
        // ready is set on both paths, so property setters called after construction apply their
        // values directly instead of storing them as pending.
        this.ready = true;
    }

    public String getVersion() {
        return version;
    }


    /**
     * Returns a proxy object managing tool-bars, menus and popup-menus.
     *
     * @return the toolbar proxy
     */
    public ToolbarProxy getToolbarProxy() {
        // Returns the ToolbarProxy that initialize creates and registers with the controller.
        return this.controller.getToolbar();
    }

    //--java.io.Externalizable methods--------------------------------------

    /**
     * The object implements the writeExternal method to save its contents
     * <em>by calling</em> the methods of DataOutput for its primitive values and
     * Strings, or calling Writeobject for subobjects.
     *
     * @param out the stream to write the object to.
     * @throws IOException thrown if an I/O error occurs.
     */
    public void writeExternal(ObjectOutput out)
            throws IOException {
        // The state object is created on demand, because a bean may be written without ever having
        // read state.
        if (this.serialState == null) {
            this.serialState = new SerialState();
        }
        this.serialState.writeState(out);
    }

    /**
     * The object implements the readExternal method to restore its contents
     * <em>by calling</em> the methods of DataInput for primitive values and
     * String or calling Readobject for subobjects.
     * <p>
     * This method must read the values in the same sequence and with the same
     * types as were written by writeExternal
     *
     * @param in the stream to read data from in order to restore the object
     * @throws IOException            thrown if I/O errors occur
     * @throws ClassNotFoundException thrown if an object of an unknown class
     *                                is read
     */
    public void readExternal(ObjectInput in)
            throws IOException, ClassNotFoundException {
        if (this.serialState == null) {
            this.serialState = new SerialState();
        }
        // readState applies each value through the public setters, so every value takes the same
        // ready and constructed paths as a direct call.
        this.serialState.readState(in);
    }

    /**
     * Gets the minimum size of the editor panel.
     *
     * @return A Dimension object indicating this component's minimum size.
     */
    public Dimension getMinimumSize() {
        return minimumSize;
    }

    /**
     * Gets the preferred size of the editor panel.
     *
     * @return A Dimension object indicating this component's preferred size.
     */
    public Dimension getPreferredSize() {
        return preferredSize;
    }

    /**
     * Resizes this component so that it has width <b>width</b> and height
     * <b>height</b>.
     *
     * @param width  The new width of this component in pixels.
     * @param height The new height of this component in pixels.
     */
    public void setSize(int width,
                        int height) {
        // The requested size also becomes the preferred size, so getPreferredSize reports it to
        // the parent layout.
        super.setSize(width, height);
        preferredSize = new Dimension(width, height);
    }

    /**
     * Resizes this component so that it has width <b>d.width</b> and height
     * <b>d.height</b>.
     *
     * @param d The dimension specifying the new size of this component.
     */
    public void setSize(Dimension d) {
        super.setSize(d);
        // Stores the caller's Dimension object itself, so later changes to that object also change
        // the preferred size.
        preferredSize = d;
    }

    /**
     * Builds the language base, toolbar, tab pane and dialog bindings in an order that matters:
     * the style handler must exist before BorderedToolbarPanel, and the language base before any
     * page title.
     */
    private void initialize() {
        // Clearing both error fields first lets a successful retry remove the notice that paint
        // shows.
        this.errorMessage = null;
        this.errorDetail = null;
        // Do the initializing
        this.controller.setRootElement(this.controller.getEditorCore().getRootElement());
        try {
            boolean langsuccess = false;
            // Only the four bundled codes are looked up as resources. Any other code, including
            // null, records a locale error and goes straight to the URL fallback below.
            if (localeCode != null && (localeCode.equals("en_US") || localeCode.equals("de_DE") || localeCode.equals("es_ES") || localeCode.equals("fr_FR"))) {
                String localeString = null;
                LineNumberReader reader = null;
                try {
                    // The resource is looked up under locale/ relative to this class. If it is
                    // missing, the stream is null, the first read fails inside this try, the empty
                    // catch swallows the error and localeString stays null.
                    BufferedInputStream bstream = new BufferedInputStream(this.getClass().getResourceAsStream("locale/locale_" + localeCode + ".xml"));
                    reader = new LineNumberReader(new InputStreamReader(bstream));
                    String line = null;
                    StringBuffer sb = new StringBuffer();
                    // Lines are joined without separators, so the XML reaches
                    // createLangBaseUnbound as one line.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    localeString = sb.toString();
                } catch (Exception err) {
                } finally {
                    // The reader is closed on every path. A failure while closing is ignored.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException closeErr) {
                        }
                    }
                }
                // If reading failed, no error is recorded here. langsuccess stays false, so the
                // URL fallback decides the outcome.
                if (localeString != null) {
                    LangBase l = this.controller.getEditorCore().createLangBaseUnbound(localeString);
                    // A language base that parses but reports itself invalid is rejected, and the
                    // URL fallback is tried next.
                    if (l != null && l.isValid()) {
                        this.controller.setLangBase(l);
                        langsuccess = true;
                    } else {
                        this.errorMessage = "Locale code is not valid";
                        this.errorDetail = "Please set LocaleCode Property with a valid Locale code";
                    }
                }
            } else {
                this.errorMessage = "Locale code is not valid";
                this.errorDetail = "Please set LocaleCode Property with a valid Locale code";
            }
            // The fallback loads the language base from localeURL whenever the bundled locale
            // could not be used.
            if (!langsuccess) {
                if (localeURL == null) {
                    localeURL = "";
                }
                // Paths without a scheme get a file:/ prefix. For example, C:/lang/de.xml starts
                // with C:/la, which matches neither prefix, so it becomes file:/C:/lang/de.xml. A
                // value shorter than five characters, such as the empty default, always gets the
                // prefix. The test ignores case, so FILE:/x is kept unchanged.
                if (localeURL.length() >= 5) {
                    String localeStr = localeURL.substring(0, 5);
                    if (!localeStr.equalsIgnoreCase("http:") && !localeStr.equalsIgnoreCase("file:")) {
                        localeURL = "file:/" + localeURL;
                    }
                } else {
                    localeURL = "file:/" + localeURL;
                }
                // load language properties by a URL provided by the application
                this.controller.setLangBase(this.controller.getEditorCore().createLangBase(localeURL));
                // If the URL-based language base is also invalid, its message overwrites the
                // locale-code error, so paint shows the URL message.
                if (!this.controller.getLangBase().isValid()) {
                    this.errorMessage = "Locale URL is not valid";
                    this.errorDetail = "Please set LocaleURL Applet Parameter with a valid Locale URL";
                }
            }
        } catch (Exception err) {
            // Any exception during language setup, including one thrown by the URL load, is turned
            // into notice text for paint.
            this.errorMessage = "The following Exception was thrown when parsing Locale:";
            this.errorDetail = err.toString();
            err.printStackTrace();
        }
        // display utility
        this.controller.setEditorAction(this.controller.getEditorCore().getCaretPainter());
        // control button mechanism setup
        ToolbarProxy tb = new ToolbarProxy(this.controller);
        // The same ToolbarProxy is registered as position, mouse, mouse motion, display-changed
        // and key listener. The casts require ToolbarProxy to implement IPositionListener and
        // DisplayChangedListener, or a ClassCastException is thrown here.
        this.editor.addPositionListener((IPositionListener) tb);
        this.editor.addMouseMotionListener(tb);
        this.editor.addMouseListener(tb);
        this.editor.addDisplayChangedListener((DisplayChangedListener) tb);
        this.editor.addKeyListener(tb);
        this.controller.setToolbar(tb);
        TableMenuHandler toolbarHandler = new TableMenuHandler(this.controller);
        // The table menu handler is always registered with the core via applyElement below, but it
        // listens for mouse events on the navigator only when the system is not Mac OS 9. Both
        // os.name and os.version must be present, or startsWith throws.
        if (!(System.getProperty("os.name").startsWith("Mac") && System.getProperty("os.version").startsWith("9")))
            this.controller.getNavigator().addMouseListener(toolbarHandler);
        this.controller.getEditorCore().applyElement(toolbarHandler);
        // set editor layout
        this.setLayout(new CardLayout());
        // make style pane
        this.tabPane = new EditorTabbedPane(this.controller);
        // The tab pane also serves as the controller's style handler. BorderedToolbarPanel, built
        // on the next line, registers its scroll bar with the style handler, so this assignment
        // must come first.
        this.controller.setStyleHandler(this.tabPane);
        // Page 0 is the visual editor. Its title comes from the language base, so a language base
        // must have been set above even when it is invalid.
        this.controller.getStyleHandler().addPage(new String(this.controller.getLangBase().getString("PANE_WYSIWYG")), new BorderedToolbarPanel(this), 0);
        // acceptChanges holds the SourceView property. When it is set, the source page is built as
        // page 1, with mode 1 when word wrap (isHidden) is on and mode 0 otherwise.
        if (this.controller.isAcceptChanges()) {
            this.sourceViewActive = true;
            int m = 0;
            if (this.controller.isHidden()) {
                m = 1;
            }
            SpellCheckResultPane retval = new SpellCheckResultPane(this.controller, m);
            this.controller.setFormatState(retval);
            this.controller.getStyleHandler().addPage(new String(this.controller.getLangBase().getString("PANE_SOURCEVIEW")), this.controller.getFormatState(), 1);
        }
        // The document handler is cast to EditorSwitchedListener so it hears tab switches; a
        // handler without that interface fails here.
        this.tabPane.setToolbar(tb);
        this.tabPane.addSwitchListener((EditorSwitchedListener) this.controller.getDocumentHandler());
        // The tab pane is the only card of the CardLayout, named tabPanel. applyLicenseKey and
        // setConfig add it back under that name after removeAll.
        this.add(this.tabPane, "tabPanel");
        // registerBindings creates the printer used by the about dialog and by the error dialogs
        // of the load and insert methods, so it must run before any of those can open.
        registerBindings();
        // Takes the document handler out of the navigator's timer listeners.
        this.controller.getNavigator().removeTimerListener(this.controller.getDocumentHandler());
        // The bean always starts on the visual page.
        this.controller.getStyleHandler().selectPage(0);
        // add keylistener, Ctrl+Alt+I shows the about dialog
        this.editor.addKeyListener(new KeyListener() {
            public void keyPressed(KeyEvent e) {
                if (!e.isControlDown() || !e.isAltDown() || e.getKeyCode() != 'I') {
                    return;
                }
                // The dialog is built on each key press from the printer that registerBindings
                // created.
                Component aboutDlg = controller.getPrinter().buildAboutDialog(controller, "Sample Vendor edit-on\u00AE JavaBean SDK", "2000-2004");
                // The dialog is centered over the controller's frame while hidden and shown only
                // afterwards.
                aboutDlg.setVisible(false);
                CustomBean.centerOnComponent(controller.getFrame(), aboutDlg);
                aboutDlg.setVisible(true);
            }

            public void keyReleased(KeyEvent e) {
            }

            public void keyTyped(KeyEvent e) {
            }
        });
        // Marked here as well as by callers, so a call from paint also records that setup is
        // complete.
        this.constructed = true;
        // At design time the freshly built editor is frozen right away.
        if (Beans.isDesignTime()) {
            refresh();
        }
    }


    /**
     * Makes the editor non-editable and disables all tabs once the bean has
     * been constructed.
     */
    void refresh() {
        // Guarded by constructed because the style handler is only set up in initialize.
        if (constructed) {
            this.editor.setEditable(false);
            this.controller.getStyleHandler().disableAllTabs();
        }
    }

    void applyLicenseKey(String key) throws Exception {
        // Both flags are raised before the check, so the outcome depends only on whether loadPage
        // throws.
        this.licenseKeyApplied = true;
        this.licensed = true;
        try {
            // Any exception from loadPage counts as a rejected key.
            this.editor.loadPage(key, "edit-on JavaBean SDK");
        } catch (Exception ex) {
            // On rejection the children are removed, and paint then draws the notice because
            // licensed is false. At design time the exception is not rethrown.
            this.licensed = false;
            this.removeAll();
            this.repaint();
            if (!Beans.isDesignTime()) {
                throw ex;
            }
        }
        // At design time an accepted key puts back the tab pane, which an earlier notice or
        // rejection may have removed, and replays the pending properties.
        if (licensed) {
            this.ready = true;
            if (Beans.isDesignTime()) {
                if (tabPane != null) {
                    this.removeAll();
                    this.add(tabPane, "tabPanel");
                }
                applyPendingProperties();
                this.repaint();
            }
        }
    }

    public String getFileContents(String out, String ctrl) throws Exception {
        // Returns null once the navigator is read-only, for example after IdleTimer has locked the
        // editor.
        if (this.controller.getNavigator().isReadOnly())
            return null;
        // The two arguments go to fetchContent unchanged; afterwards the grid is hidden.
        String val = this.controller.getEditorCore().fetchContent(out, ctrl);
        if (Beans.isDesignTime()) {
            refresh();
        }
        this.controller.getNavigator().setGridVisible(false);
        return val;
    }

    //--java.awt.Container methods------------------------------------------

    /**
     * Paints the panel's components or the empty panel with the background color,
     * a version notice with license information.
     *
     * @param g The panel's graphical context.
     */
    public void paint(Graphics g) {
        // The children are painted first, and the notice, if any, is drawn over them.
        super.paint(g);
        // The notice appears when the bean is unlicensed or when both error fields are set.
        // removeAll drops the tab pane, so only the notice remains until some code adds the pane
        // again.
        if (!this.licensed || (this.errorMessage != null && this.errorDetail != null)) {
            this.removeAll();
            Dimension d = getSize();
            // A bold 12-point SansSerif font is used for all three lines, and its metrics drive
            // the centering below.
            Font tahoma = new Font("SansSerif", Font.BOLD, 12);
            FontMetrics metrics = g.getFontMetrics(tahoma);
            String versionInfo = "edit-on\u00AE JavaBean Version " + version + " (c) 2000-2004 Sample Vendor";
            String lic = "License key hasn't been set";
            // Message priority: the default text, replaced by the editor form's license message if
            // there is one, and both replaced by errorMessage. errorDetail likewise replaces the
            // purchase line.
            if (this.controller.getEditorForm().getLicenseMessage() != null) {
                lic = this.controller.getEditorForm().getLicenseMessage();
            }
            String visit = "Please visit http://www.vendor.example for purchasing a license.";
            if (this.errorMessage != null) {
                lic = this.errorMessage;
            }
            if (this.errorDetail != null) {
                visit = this.errorDetail;
            }
            // The whole bean area is filled with the startup background color before any text is
            // drawn.
            g.setColor(startUpBackgroundColor);
            g.fillRect(0, 0, d.width, d.height);
            g.setColor(startUpTextColor);
            g.setFont(tahoma);
            // Each line is centered horizontally. For a width of 400 and a string 200 pixels wide,
            // x is 200 - 100 = 100. For a height of 200 and a font height of 15, the three lines
            // sit at y = 100 - 7 = 93, 100 + 7 = 107 and 107 + 15 = 122, since integer division
            // drops the half pixel.
            g.drawString(versionInfo, d.width / 2 - metrics.stringWidth(versionInfo) / 2, d.height / 2 - metrics.getHeight() / 2);
            g.drawString(lic, d.width / 2 - metrics.stringWidth(lic) / 2, d.height / 2 + metrics.getHeight() / 2);
            g.drawString(visit, d.width / 2 - metrics.stringWidth(visit) / 2, d.height / 2 + metrics.getHeight() / 2 + metrics.getHeight());
        }
        // Runs setup lazily, mainly at design time when the constructor skipped it.
        if (!this.constructed) {
            initialize();
            this.constructed = true;
        }
        // The init event fires only after a paint that finds the bean licensed and free of errors.
        // startUpDone is set before the listeners run, so any later paint skips this block.
        if (!this.startUpDone && this.licensed && this.errorMessage == null && this.errorDetail == null) {
            InitEvent ie = new InitEvent(this);
            startUpDone = true;
            fireInit(ie);
            this.repaint();
        }
    }

    public String encode(String newText) {
        if (this.controller.getNavigator().isReadOnly()) {
            return null;
        }
        // Translates characters using the Encoding property and the document's isRecording flag,
        // the same flag that getExportAsNumerical reports. Returns null when read-only.
        String val = DocumentEditor.translateString(newText, this.controller.getCaption(), this.controller.getEditorCore().isRecording());
        if (Beans.isDesignTime()) {
            refresh();
        }
        return val;
    }

    public String decode(String newText) {
        if (this.controller.getNavigator().isReadOnly()) {
            return null;
        }
        // stripTags removes markup from the given text. The result is null when the editor is
        // read-only.
        String val = DocumentEditor.stripTags(newText);
        if (Beans.isDesignTime()) {
            refresh();
        }
        return val;
    }

    /**
     * Registers the bean, the window settings, the language base and the
     * application under their binding names.
     */
    private void registerBindings() {
        // Binds the bean, the find handler (as windowsetting), the current language base and the
        // controller. The SpellCheckController built from this map becomes the controller's
        // printer, and setLocaleCode and setLocaleURL later hand it newer language bases.
        Hashtable args = new Hashtable();
        args.put("bean", this.controller.getEditorBean());
        args.put("windowsetting", this.controller.getFindHandler());
        args.put("langbase", this.controller.getLangBase());
        args.put("application", this.controller);
        this.controller.setPrinter(new SpellCheckController(args));
    }

    /**
     * Tries to switch the input focus to the editor.
     */
    public void requestFocus() {
        // Focus goes to the editing panel, because the bean itself is only a container.
        this.editor.requestFocus();
    }

    //--Properties----------------------------------------------------------

    /* Abstract options set via design time properties */

    /*
     * <b>CodeBase</b> specifies the base location of the document.
     */
    public String getCodeBase() {
        // Read from the document's resolved URL. setStyleSheetURL resolves relative style sheet
        // names against this value.
        return this.editor.getDocument().getResolvedUrl();
    }

    public void setCodeBase(String codeBase) {
        // set doc location
        this.controller.setQuery(codeBase);
        // The code base is stored as the controller's query and the document's resolved URL. The
        // replacement and the document URL change only when the controller already holds a
        // replacement.
        this.editor.getDocument().setResolvedUrl(codeBase);
        if (this.controller.getReplacement() != null) {
            this.controller.setReplacement(codeBase);
            this.editor.getDocument().setUrl(codeBase);
        }
        // At design time, setting a code base also marks the bean ready and revalidates it.
        if (Beans.isDesignTime()) {
            this.ready = true;
            this.validate();
        }
    }

    /**
     * <b>Encoding</b> specifies the file encoding type. The string has to be a
     * valid encoding string.
     */
    public String getEncoding() {
        // Never returns null: a missing encoding yields an empty string, so SerialState always
        // writes this value.
        if (this.controller.getCaption() != null) {
            return this.controller.getCaption();
        }
        return new String();
    }

    public void setEncoding(String encoding) {
        // The encoding is kept as the controller's caption, which encode, export, fetch and
        // element methods pass along.
        this.controller.setCaption(encoding);
    }

    /**
     * <b>BodyOnly</b> defines whether full HTML content is to be accepted or if
     * the editor is to wrap snippets in common structure tags and fetch only
     * whatever is outlined by body tags when <em>getHTMLData()</em> is called.
     */
    public boolean getBodyOnly() {
        // BodyOnly is kept in the controller's editorModified flag. setContent, extractHtml and
        // the head-element methods read that flag to wrap fragments or to skip the head.
        return this.controller.isEditorModified();
    }

    public void setBodyOnly(boolean bodyOnly) {
        this.controller.setEditorModified(bodyOnly);
    }

    /**
     * <b>InternalAcceleratorsEnabled</b> defines whether the HTML editor is
     * allowed to process its own shortcut keys like for bold and italic.
     */
    public boolean getInternalAcceleratorsEnabled() {
        // Read through isSelectionActive and written through setFlagged on the editor core.
        return this.controller.getEditorCore().isSelectionActive();
    }

    public void setInternalAcceleratorsEnabled(boolean invokeMenuActions) {
        this.controller.getEditorCore().setFlagged(invokeMenuActions);
    }

    /**
     * <b>ExportAsNumerical</b> when set to TRUE, causes HTML to be exported using
     * numerical values for diacritics and special signs instead of outputting
     * these symbols.
     */
    public boolean getExportAsNumerical() {
        // Read through the document's isRecording and written through setChanged.
        return this.editor.getDocument().isRecording();
    }

    public void setExportAsNumerical(boolean exportAsNumerical) {
        // While not ready, the value is kept as pending for applyPendingProperties.
        if (this.ready) {
            this.editor.getDocument().setChanged(exportAsNumerical);
        } else {
            this.exportAsNumericalSet = true;
            this.exportAsNumerical = exportAsNumerical;
        }
    }

    /**
     * <b>TableNbspFill</b> when set to TRUE, causes all <td></td> and
     * <th></th> to be filled with &nbsp;.
     */
    public boolean getTableNbspFill() {
        // Read through the document's isEditing and written through setAutoSave.
        return this.editor.getDocument().isEditing();
    }

    public void setTableNbspFill(boolean tableNbspFill) {
        if (this.ready) {
            this.editor.getDocument().setAutoSave(tableNbspFill);
        } else {
            this.tableNbspFillSet = true;
            this.tableNbspFill = tableNbspFill;
        }
    }

    /**
     * <b>ImageRoot</b> outlines a URL path that will be used to find images.
     */
    public String getImageRoot() {
        // Never returns null; the image root is stored as the document's status text.
        if (this.editor.getDocument().getStatusText() != null) {
            return this.editor.getDocument().getStatusText();
        }
        return new String();
    }

    public void setImageRoot(String imageRoot) {
        if (this.ready) {
            this.editor.getDocument().setStatusText(imageRoot);
        } else {
            this.imageRootSet = true;
            this.imageRoot = imageRoot;
        }
        if (Beans.isDesignTime()) {
            refresh();
        }
    }

    /**
     * <b>NbspFill</b> when set to TRUE, causes all visibly empty elements
     * (div,span,td,th) to be filled with &nbsp;.
     */
    public boolean getNbspFill() {
        // Read through the document's hasFocus and written through setSpellCheck.
        return this.editor.getDocument().hasFocus();
    }

    public void setNbspFill(boolean nbspfil) {
        if (this.ready) {
            this.editor.getDocument().setSpellCheck(nbspfil);
        } else {
            this.nbspFillSet = true;
            this.nbspFill = nbspfil;
        }
    }

    /**
     * <b>StyleSheetURL</b> specifies the URL of a stylesheet, resolved against
     * the code base.
     */
    public String getStyleSheetURL() {
        // Returns the document location that loadLocation in setStyleSheetURL last set.
        return this.editor.getDocument().getLocation();
    }

    public void setStyleSheetURL(String styleSheetURL)
            throws Exception {
        // Before initialize has run, the value is neither applied nor stored, and only the
        // design-time refresh happens.
        if (constructed) {
            if (this.ready) {
                try {
                    URL url = null;
                    try {
                        // If the code base is not a valid absolute URL, url stays null and the
                        // style sheet name must then be absolute.
                        url = new URL(this.getCodeBase());
                    } catch (Exception urlError) {
                    }
                    // With a context URL, a relative name such as css/site.css is resolved against
                    // the code base's directory. Any failure is printed and rethrown to the
                    // caller.
                    url = new URL(url, styleSheetURL);
                    this.editor.getDocument().loadLocation(url.toString());
                } catch (Exception err) {
                    err.printStackTrace();
                    throw err;
                }
            } else {
                this.styleSheetURLSet = true;
                this.styleSheetURL = styleSheetURL;
            }
        }
        if (Beans.isDesignTime()) {
            refresh();
        }
    }

    /**
     * <b>CustomColorsOnly</b> determines whether the color chooser offers
     * custom colors only.
     */
    public boolean getCustomColorsOnly() {
        // CustomColorsOnly is kept in the controller's visible property, which is set with a
        // Boolean object.
        return this.controller.getVisible();
    }

    public void setCustomColorsOnly(boolean customColorsOnly) {
        this.controller.setVisible(new Boolean(customColorsOnly));
    }

    /**
     * <b>MaxUndoRedoSteps</b> represents the maximum number of undo (and
     * redo) steps that can be performed with this editor.
     */
    public int getMaxUndoRedoSteps() {
        // The undo and redo limit is read through the document's getZoom and written through
        // setZoom.
        return this.editor.getDocument().getZoom();
    }

    public void setMaxUndoRedoSteps(int maxUndoRedoSteps) {
        if (this.ready) {
            this.editor.getDocument().setZoom(maxUndoRedoSteps);
        } else {
            this.maxUndoRedoStepsSet = true;
            this.maxUndoRedoSteps = maxUndoRedoSteps;
        }
        if (Beans.isDesignTime()) {
            refresh();
        }
    }

    /**
     * <b>OldFontStyleMode</b> switches the editor to the old font style mode.
     */
    public boolean getOldFontStyleMode() {
        // Read through the document's isReadOnly and written through setBusy.
        return this.editor.getDocument().isReadOnly();
    }

    public void setOldFontStyleMode(boolean oldFontStyleMode) {
        if (this.ready) {
            this.editor.getDocument().setBusy(oldFontStyleMode);
        } else {
            this.oldFontStyleModeSet = true;
            this.oldFontStyleMode = oldFontStyleMode;
        }
    }

    /**
     * <b>SmartIndent</b> controls whether keep-indentation is performed for
     * multiple empty paragraphs or returns.
     */
    public boolean getSmartIndent() {
        // Read through the document's isTracking and written through setTrackingEnabled.
        return this.editor.getDocument().isTracking();
    }

    public void setSmartIndent(boolean smartIndent) {
        if (this.ready) {
            this.editor.getDocument().setTrackingEnabled(smartIndent);
        } else {
            this.smartIndentSet = true;
            this.smartIndent = smartIndent;
        }
    }

    /**
     * <b>WindowFaceColor</b> defines the coloring of the bulk area of the
     * editor's components.
     */
    public void setWindowFaceColor(
            Color windowFaceColor) {
        if (this.ready) {
            // Colors live on the editor core's root element. After the change the tab pane's
            // onActivate hook runs, then the bean is revalidated and repainted.
            this.controller.getEditorCore().getRootElement().setWindowFaceColor(windowFaceColor);
            if (this.tabPane != null) {
                this.tabPane.onActivate();
            }
            this.validate();
            this.repaint();
        } else {
            // Prints a line to standard output each time a pending face color is stored.
            System.out.println("else call");
            this.windowFaceColorSet = true;
            this.windowFaceColor = windowFaceColor;
        }
    }

    public Color getWindowFaceColor() {
        return this.controller.getEditorCore().getRootElement().getWindowFaceColor();
    }

    /**
     * <b>TabPaneActiveColor</b> determines the color of the currently edited
     * sheet.
     */
    public Color getTabPaneActiveColor() {
        return this.controller.getEditorCore().getRootElement().getTabPaneActiveColor();
    }

    public void setTabPaneActiveColor(Color tabPaneActiveColor) {
        if (this.ready) {
            // After the root element changes, both the tab pane and the bean are revalidated and
            // repainted.
            this.controller.getEditorCore().getRootElement().setTabPaneActiveColor(tabPaneActiveColor);
            if (this.tabPane != null) {
                this.tabPane.validate();
                this.tabPane.repaint();
            }
            this.validate();
            this.repaint();
        } else {
            this.tabPaneActiveColorSet = true;
            this.tabPaneActiveColor = tabPaneActiveColor;
        }
    }

    /**
     * <b>TabPaneInactiveColor</b> determines the color of the sheets that are
     * not currently displayed.
     */
    public Color getTabPaneInactiveColor() {
        return this.controller.getEditorCore().getRootElement().getTabPaneInactiveColor();
    }

    public void setTabPaneInactiveColor(Color tabPaneInactiveColor) {
        if (this.ready) {
            this.controller.getEditorCore().getRootElement().setTabPaneInactiveColor(tabPaneInactiveColor);
            if (this.tabPane != null) {
                this.tabPane.validate();
                this.tabPane.repaint();
            }
            this.validate();
            this.repaint();
        } else {
            this.tabPaneInactiveColorSet = true;
            this.tabPaneInactiveColor = tabPaneInactiveColor;
        }
    }

    /**
     * <b>InnerTextColor</b> defines the color element caption labels are
     * written in.
     */
    public Color getInnerTextColor() {
        return this.controller.getEditorCore().getRootElement().getInnerTextColor();
    }

    public void setInnerTextColor(Color innerTextColor) {
        if (this.ready) {
            // The tab pane's onPrepare hook runs before it is revalidated and repainted.
            this.controller.getEditorCore().getRootElement().setInnerTextColor(innerTextColor);
            if (this.tabPane != null) {
                this.tabPane.onPrepare();
                this.tabPane.validate();
                this.tabPane.repaint();
            }
            this.validate();
            this.repaint();
        } else {
            this.innerTextColorSet = true;
            this.innerTextColor = innerTextColor;
        }
    }

    /**
     * <b>StartUpScreenTextColor</b> defines the color the version notice is
     * written in on the startup screen.
     */
    public Color getStartUpScreenTextColor() {
        return this.startUpTextColor;
    }

    public void setStartUpScreenTextColor(Color color) {
        // The startup colors are used only by paint, so the repaint shows them if the notice is
        // visible.
        this.startUpTextColor = color;
        repaint();
    }

    /**
     * <b>StartUpScreenBackgroundColor</b> defines the background color of the
     * startup screen, light gray by default.
     */
    public Color getStartUpScreenBackGroundColor() {
        return this.startUpBackgroundColor;
    }

    public void setStartUpScreenBackGroundColor(
            Color argset) {
        this.startUpBackgroundColor = argset;
        repaint();
    }

    /**
     * <b>DarkEdgeColor</b> defines the darker edge of elements drawn with a
     * three dimensional look.
     */
    public Color getDarkEdgeColor() {
        return this.controller.getEditorCore().getRootElement().getDarkEdgeColor();
    }

    public void setDarkEdgeColor(Color darkEdgeColor) {
        if (this.ready) {
            // Edge colors run only the tab pane's onRelease hook; the bean itself is not
            // revalidated or repainted here.
            this.controller.getEditorCore().getRootElement().setDarkEdgeColor(darkEdgeColor);
            if (this.tabPane != null) {
                this.tabPane.onRelease();
            }
        } else {
            this.darkEdgeColorSet = true;
            this.darkEdgeColor = darkEdgeColor;
        }
    }

    /**
     * <b>LightEdgeColor</b> defines the lighter edge of elements drawn with a
     * three dimensional look.
     */
    public Color getLightEdgeColor() {
        return this.controller.getEditorCore().getRootElement().getLightEdgeColor();
    }

    public void setLightEdgeColor(Color lightEdgeColor) {
        if (this.ready) {
            this.controller.getEditorCore().getRootElement().setLightEdgeColor(lightEdgeColor);
            if (this.tabPane != null) {
                this.tabPane.onRelease();
            }
        } else {
            this.lightEdgeColorSet = true;
            this.lightEdgeColor = lightEdgeColor;
        }
    }

    /**
     * <b>LocaleCode</b> selects one of the bundled locales (en_US, de_DE,
     * es_ES, fr_FR).
     */
    public void setLocaleCode(String localeCode)
            throws Exception {
        // Before initialize has run, the call is ignored and the field is not updated, so
        // initialize uses the previous code.
        if (this.constructed) {
            // The code is stored before the check, so a rejected code stays in the field and
            // getLocaleCode returns it.
            this.localeCode = localeCode;
            if (localeCode == null || !(localeCode.equals("en_US") || localeCode.equals("de_DE") || localeCode.equals("es_ES") || localeCode.equals("fr_FR"))) {
                throw new Exception("Locale code is not correct");
            }
            String localeString = null;
            LineNumberReader reader = null;
            try {
                // Same bundled resource as in initialize, but read errors are rethrown to the
                // caller here.
                BufferedInputStream bstream = new BufferedInputStream(this.getClass().getResourceAsStream("locale/locale_" + localeCode + ".xml"));
                reader = new LineNumberReader(new InputStreamReader(bstream));
                String line = null;
                StringBuffer sb = new StringBuffer();
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                localeString = sb.toString();
            } catch (Exception err) {
                throw err;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException closeErr) {
                    }
                }
            }
            if (localeString != null) {
                LangBase l = this.controller.getEditorCore().createLangBaseUnbound(localeString);
                this.controller.setLangBase(l);
                // The printer and both tab titles receive the new language base so dialogs and
                // tabs built earlier show it.
                if (this.controller.getPrinter() != null) {
                    this.controller.getPrinter().setLangBase(l);
                }
                if (this.controller.getStyleHandler() != null) {
                    this.controller.getStyleHandler().setPageTitle(0, l.getString("PANE_WYSIWYG"));
                    this.controller.getStyleHandler().setPageTitle(1, l.getString("PANE_SOURCEVIEW"));
                }
            }
            this.controller.getStyleHandler().repaintProgress();
        }
        if (Beans.isDesignTime()) {
            refresh();
        }
    }

    public String getLocaleCode() {
        return this.localeCode;
    }

    public void setLocaleURL(String localeURL)
            throws Exception {
        if (this.constructed) {
            // Before initialize has run, the call is ignored and the field keeps its earlier
            // value.
            this.localeURL = localeURL;
            try {
                if (localeURL == null) {
                    localeURL = "";
                }
                if (localeURL.length() >= 5) {
                    String localeStr = localeURL.substring(0, 5);
                    // Accepts http:, file: or jar: anywhere in the first five characters. For
                    // example, jar:file:/x.jar!/l.xml starts with jar:f and stays unchanged here,
                    // while initialize, which tests only http: and file:, would put file:/ in
                    // front of it.
                    if ((localeStr.indexOf("http:") == -1 && localeStr.indexOf("file:") == -1) && localeStr.indexOf("jar:") == -1) {
                        localeURL = "file:/" + localeURL;
                    }
                } else {
                    localeURL = "file:/" + localeURL;
                }
                // load language properties by a URL provided by the application
                LangBase l = this.controller.getEditorCore().createLangBase(localeURL);
                // The new base is handed to the printer and to both tab titles, then the tab pane
                // repaints.
                this.controller.setLangBase(l);
                this.controller.getPrinter().setLangBase(l);
                this.controller.getStyleHandler().setPageTitle(0, l.getString("PANE_WYSIWYG"));
                this.controller.getStyleHandler().setPageTitle(1, l.getString("PANE_SOURCEVIEW"));
                this.controller.getStyleHandler().repaintProgress();
            } catch (Exception err) {
                throw err;
            }
        }
        if (Beans.isDesignTime()) {
            refresh();
        }
    }


    public String getLocaleURL() {
        return this.localeURL;
    }


    /* Abstract actions called via toolbar proxy */

    /**
     * <b>NumRows</b> represents the number of rows to be inserted if a new
     * table is applied via toolbar proxy.
     */
    public void setNumRows(int numRows) {
        // Table defaults are kept in the controller and are not checked here; zero or negative
        // counts pass through unchanged.
        this.controller.setNumRows(numRows);
    }

    public int getNumRows() {
        return this.controller.getNumRows();
    }

    /**
     * <b>NumCols</b> represents the number of columns to be inserted if a new
     * table is applied via toolbar proxy.
     */
    public void setNumCols(int numCols) {
        this.controller.setNumCols(numCols);
    }

    public int getNumCols() {
        return this.controller.getNumCols();
    }

    /**
     * <b>TableWidth</b> represents the value for the width in pixels or as
     * percentage attribute of table elements, that newly created via toolbar
     * proxy.
     */
    public void setTableWidth(String tableWidth) {
        // TableWidth is stored as the controller's overallWidth.
        this.controller.setOverallWidth(tableWidth);
    }

    public String getTableWidth() {
        return this.controller.getOverallWidth();
    }

    /**
     * <b>RowHeight</b> represents the value for the height in pixels or as
     * percentage attribute of row elements, that newly created via toolbar
     * proxy.
     */
    public void setRowHeight(String rowHeight) {
        this.controller.setRowHeight(rowHeight);
    }

    public String getRowHeight() {
        return this.controller.getRowHeight();
    }

    /**
     * <b>ColWidth</b> represents the value for the width in pixels or as
     * percentage attribute of columns, that newly created via toolbar proxy.
     */
    public void setColWidth(String colWidth) {
        this.controller.setColWidth(colWidth);
    }

    public String getColWidth() {
        return this.controller.getColWidth();
    }

    /**
     * <b>Statistics</b> returns some values measuring the content of the
     * current document.
     */
    public Hashtable getStatistics() {
        // Returns null when read-only; otherwise the core's attribute map as returned.
        if (this.controller.getNavigator().isReadOnly()) {
            return null;
        }
        Hashtable val = this.controller.getEditorCore().getAttributeMap();
        if (Beans.isDesignTime()) {
            refresh();
        }
        return val;
    }

    /* Abstract actions, style this editor */

    /**
     * <b>SourceView</b> adds or removes the tab displaying the raw HTML source.
     */
    public void setSourceView(boolean sourceView) {
        // acceptChanges is updated even before initialize, which later builds the source page from
        // it.
        this.controller.setAcceptChanges(sourceView);
        boolean refresh = false;
        if (this.constructed) {
            // Removing: page 1 is removed by its localized title and its component.
            if (this.sourceViewActive && !sourceView) {
                this.sourceViewActive = false;
                this.controller.getStyleHandler().removePage(this.controller.getLangBase().getString("PANE_SOURCEVIEW"), this.controller.getFormatState(), 1);
                refresh = true;
            } else if (!this.sourceViewActive && sourceView) {
                // Adding: a new SpellCheckResultPane replaces the previous format state, its mode
                // is 1 when word wrap is on, and the visual page is selected afterwards.
                this.sourceViewActive = true;
                int m = 0;
                if (this.controller.isHidden()) {
                    m = 1;
                }
                SpellCheckResultPane retval = new SpellCheckResultPane(this.controller, m);
                this.controller.setFormatState(retval);
                this.controller.getStyleHandler().addPage(new String(this.controller.getLangBase().getString("PANE_SOURCEVIEW")), this.controller.getFormatState(), 1);
                this.controller.getStyleHandler().selectPage(0);
                refresh = true;
            }
        }
        // The style handler and the bean are revalidated only when a page was really added or
        // removed.
        if (refresh) {
            this.controller.getStyleHandler().validate();
            this.controller.getStyleHandler().repaint();
            this.validate();
            this.repaint();
        }
        if (Beans.isDesignTime()) {
            refresh();
        }
    }

    public boolean getSourceView() {
        return this.controller.isAcceptChanges();
    }

    /**
     * <b>SourceViewWordWrap</b> controls whether automatic wrapping is
     * enabled in the source view.
     */
    public void setSourceViewWordWrap(boolean sourceViewWordWrap) {
        // A source pane's mode is fixed when it is built. An active source view is therefore
        // removed and rebuilt, off then on, to apply the new wrap setting.
        this.controller.setHidden(sourceViewWordWrap);
        if (this.controller.isAcceptChanges()) {
            this.setSourceView(false);
            this.setSourceView(true);
        }
    }

    public boolean getSourceViewWordWrap() {
        return this.controller.isHidden();
    }

    /**
     * <b>NewDocumentDialog</b> controls the new document dialog.
     */
    public void setNewDocumentDialog(boolean newDocumentDialog) {
        // NewDocumentDialog is kept in the controller's dirty flag.
        this.controller.setDirty(newDocumentDialog);
    }

    public boolean getNewDocumentDialog() {
        return this.controller.isDirty();
    }

    /**
     * Registers a listener for state changes of the toolbar proxy.
     *
     * @param s the listener to add
     */
    public void addToolbarProxyStateListener(ToolbarProxyStateListener s) {
        // The toolbar proxy is created in initialize, so this call needs setup to have run.
        this.controller.getToolbar().addStateListener(s);
    }

    /**
     * Removes a listener for state changes of the toolbar proxy.
     *
     * @param s the listener to remove
     */
    public void removeToolbarProxyStateListener(ToolbarProxyStateListener s) {
        this.controller.getToolbar().removeStateListener(s);
    }

    /**
     * Replaced as a whole, never changed in place, so fireInit can loop over a stable snapshot
     * while listeners are added or removed.
     */
    private Vector initListeners;

    /**
     * Registers a listener that is notified once the bean has been
     * initialized.
     *
     * @param l the listener to add
     */
    public void addInitListener(InitListener l) {
        // Copy-on-write: a clone receives the listener and then replaces the field. A listener
        // already present is not added twice.
        Vector v = this.initListeners == null ? new Vector() : (Vector) this.initListeners.clone();
        if (!v.contains(l)) {
            v.addElement(l);
            this.initListeners = v;
        }
    }

    public void removeInitListener(InitListener l) {
        // Removing a listener that was never added leaves the vector untouched.
        if (this.initListeners != null && this.initListeners.contains(l)) {
            Vector v = (Vector) this.initListeners.clone();
            v.removeElement(l);
            this.initListeners = v;
        }
    }

    /**
     * Notifies all registered init listeners.
     */
    protected void fireInit(InitEvent shiftParameter) {
        if (this.initListeners != null) {
            // The reference and the count are taken up front, so listeners added or removed during
            // notification count only from the next firing.
            Vector listeners = this.initListeners;
            int count = listeners.size();
            for (int i = 0; i < count; i++)
                ((InitListener) listeners.elementAt(i)).beanInitiated(shiftParameter);
        }
    }

    /**
     * Applies the properties that were set before the bean was ready.
     */
    private void applyPendingProperties() {
        // Each flagged value is replayed through its public setter, which now applies it directly
        // because ready is true, and then the flag is cleared.
        if (this.darkEdgeColorSet) {
            this.setDarkEdgeColor(darkEdgeColor);
            this.darkEdgeColorSet = false;
        }
        if (this.exportAsNumericalSet) {
            this.setExportAsNumerical(exportAsNumerical);
            this.exportAsNumericalSet = false;
        }
        if (this.imageRootSet) {
            this.setImageRoot(imageRoot);
            this.imageRootSet = false;
        }
        if (this.innerTextColorSet) {
            this.setInnerTextColor(innerTextColor);
            this.innerTextColorSet = false;
        }
        if (this.lightEdgeColorSet) {
            this.setLightEdgeColor(lightEdgeColor);
            this.lightEdgeColorSet = false;
        }
        if (this.maxUndoRedoStepsSet) {
            this.setMaxUndoRedoSteps(maxUndoRedoSteps);
            this.maxUndoRedoStepsSet = false;
        }
        if (this.nbspFillSet) {
            this.setNbspFill(nbspFill);
            this.nbspFillSet = false;
        }
        if (this.oldFontStyleModeSet) {
            this.setOldFontStyleMode(oldFontStyleMode);
            this.oldFontStyleModeSet = false;
        }
        if (this.smartIndentSet) {
            this.setSmartIndent(smartIndent);
            this.smartIndentSet = false;
        }
        // Exceptions from the style sheet and config setters are swallowed, so the remaining
        // pending properties are still applied.
        if (this.styleSheetURLSet) {
            try {
                this.setStyleSheetURL(styleSheetURL);
            } catch (Exception ex) {
            }
            this.styleSheetURLSet = false;
        }
        if (this.tableNbspFillSet) {
            this.setTableNbspFill(tableNbspFill);
            this.tableNbspFillSet = false;
        }
        if (this.tabPaneActiveColorSet) {
            this.setTabPaneActiveColor(tabPaneActiveColor);
            this.tabPaneActiveColorSet = false;
        }
        if (this.windowFaceColorSet) {
            this.setWindowFaceColor(windowFaceColor);
            this.windowFaceColorSet = false;
        }
        if (this.tabPaneInactiveColorSet) {
            this.setTabPaneInactiveColor(tabPaneInactiveColor);
            this.tabPaneInactiveColorSet = false;
        }
        // Config is replayed last, after all the simple properties.
        if (this.configSet) {
            try {
                this.setConfig(config);
            } catch (Exception ex) {
            }
            this.configSet = false;
        }
    }

    /**
     * Waits for the given delay and locks the editor if no license key has
     * been applied successfully by then.
     */
    private class IdleTimer implements Runnable {
        /**
         * Background thread started by the constructor; cleared when the delay ends or on cancel.
         */
        private Thread thread = null;
        /**
         * Wait in milliseconds; the bean passes 120000.
         */
        private int delay = 0;

        /**
         * Runs on its own thread and reads licenseKeyApplied and licensed as applyLicenseKey left
         * them on another thread.
         */
        public void run() {
            try {
                // An interrupt only shortens the wait; the license check below still runs.
                Thread.sleep(delay);
            } catch (InterruptedException err) {
            }
            thread = null;
            // The editor becomes read-only if no key was applied in time or if the last key was
            // rejected. From then on, the read-only check in most public methods makes them return
            // null or false, or do nothing.
            if (!licenseKeyApplied || !licensed) {
                editor.setReadOnly(true);
                refresh();
            }
        }

        /**
         * Interrupts the sleeping thread if it is still running.
         */
        public void cancel() {
            if (thread != null) {
                try {
                    thread.interrupt();
                } catch (Exception err) {
                }
                thread = null;
            }
        }

        IdleTimer(int millis) {
            this.delay = millis;
            // The thread starts inside the constructor, so the countdown begins as soon as the
            // bean is built.
            thread = new Thread(this);
            thread.start();
        }
    }

    public void setLicenseKey(String licenseKey)
            throws Exception {
        // The key is stored before it is applied; a rejection is logged to standard error and
        // rethrown.
        this.licenseKey = licenseKey;
        try {
            applyLicenseKey(licenseKey);
        } catch (Exception ex) {
            System.err.println("License Key Invalid");
            ex.printStackTrace();
            // propagate
            throw ex;
        }
        if (Beans.isDesignTime()) {
            refresh();
        }
    }

    public String getLicenseKey() {
        return this.licenseKey;
    }

    /* semi hidden stuff */

    /**
     * <b>CurrentClasses</b> returns the class attributes at the caret
     * position.
     */
    public Vector getCurrentClasses() {
        if (this.controller.getNavigator().isReadOnly()) {
            return null;
        }
        // The caret position comes from the controller's spell checker cursor model. The result is
        // null when read-only.
        Vector classes = this.editor.getDocument().getClassesAt(this.controller.getSpellChecker().getCaretPosition());
        if (Beans.isDesignTime()) {
            refresh();
        }
        return classes;
    }

    /*
     * <b>CurrentClass</b> returns the class attribute at the caret position.
     */
    public String getCurrentClass() {
        if (this.controller.getNavigator().isReadOnly()) {
            return null;
        }
        // Same caret source as getCurrentClasses, but returns a single class.
        String tmp = this.editor.getDocument().getClassAt(this.controller.getSpellChecker().getCaretPosition());
        if (Beans.isDesignTime()) {
            refresh();
        }
        return tmp;
    }

    /**
     * <b>Config</b> holds the configuration that is parsed to set up the
     * editor's features.
     */
    public String getConfig() {
        return this.config;
    }

    public void setConfig(String config)
            throws Exception {
        // Errors are cleared first, so a successful parse removes the notice drawn by paint.
        this.errorMessage = null;
        this.errorDetail = null;
        // Before initialize has run, the config is not stored at all.
        if (constructed) {
            this.config = config;
            if (this.ready) {
                try {
                    // ConfigParser applies the text to the controller, and the state binder's
                    // resulting attributes are then copied into the editor core.
                    ConfigParser parser = new ConfigParser(this.controller, this.config);
                    parser.parse();
                    this.controller.getEditorCore().setAttributes(this.controller.getStateBinder().getAttributes());
                } catch (Exception err) {
                    err.printStackTrace();
                    // A failure sets both error fields, so the next paint shows the notice, and
                    // the exception is rethrown.
                    this.errorMessage = "The following Exception was thrown when parsing Configuration File:";
                    this.errorDetail = err.toString();
                    throw err;
                }
            } else {
                // While not ready, the config is kept as pending for applyPendingProperties.
                this.config = config;
                this.configSet = true;
            }
        }
        if (Beans.isDesignTime()) {
            // At design time the tab pane is put back, because a notice painted earlier removes
            // it, and the editor is frozen again.
            if (this.tabPane != null) {
                this.removeAll();
                this.add(this.tabPane, "tabPanel");
            }
            refresh();
            this.repaint();
        }
    }


    //--Actions-------------------------------------------------------------

    /**
     * This method retrieves the HTML contents referenced by the URL specified in
     * its parameter <b>url</b> and passes the contents to the editing panel for
     * further processing.
     *
     * @param url Specifies the URL to fetch the content from, because URL
     *            Decoding (%XX) is handled within this method there is no need to URL
     *            Decode the URL parameter before passing it to this method.
     */
    public void setHTMLDataFromURL(String url)
            throws Exception {
        // %XX escapes are decoded here, so callers pass the still-encoded form.
        String decodedUrl = UrlCodec.decode(url);
        if (this.controller.getNavigator().isReadOnly()) {
            return;
        }
        this.loadUrl(decodedUrl);
        if (Beans.isDesignTime()) {
            refresh();
        }
    }

    boolean loadUrl(String url)
            throws Exception {
        try {
            // A null context means the string must be an absolute URL; otherwise
            // MalformedURLException is printed and rethrown.
            URL urlFile = new URL(null, url);
            // Passing null as the HTML makes loadDocument fetch the content from this URL.
            return this.loadDocument(urlFile.toString(), null, false);
        } catch (Exception err) {
            err.printStackTrace();
            throw err;
        }
    }

    /**
     * Sets the specified <b>content</b> string as HTML content of the editor.
     *
     * @param content An HTML content string.
     */
    public void setHTMLData(String content) {
        // Null is treated as an empty document. Exceptions are swallowed, so failures reach the
        // user only through the error dialog of the load path.
        if (content == null) {
            content = "";
        }
        try {
            this.loadHtml(null, content);
        } catch (Exception err) {
        }
        if (Beans.isDesignTime()) {
            refresh();
        }
    }

    boolean loadHtml(String url, String html)
            throws Exception {
        if (html == null) {
            html = "";
        }
        if (url == null) {
            url = "http://";
        }
        return this.loadDocument(url, html, false);
    }

    /**
     * Synchronized on the bean, so two loads cannot interleave. Returns false without throwing
     * when both the direct and the cleaned load fail.
     */
    synchronized boolean setContent(String location, String html)
            throws Exception {
        if (html == null) {
            return false;
        }
        // In BodyOnly mode a fragment is wrapped in full document structure before loading.
        if (this.controller.isEditorModified()) {
            html = this.controller.getEditorCore().wrapHtml(html);
        }
        // On the visual page the core parses the content with CRLF line endings. On page 1 the
        // text goes to the source pane unchanged, and any other page loads nothing but still
        // returns true.
        if (this.controller.getStyleHandler().selectedPageId() == 0) {
            String content = html;
            try {
                // A locked state binder forces the exception path, so content is loaded only after
                // HtmlCleaner has processed it. In that case the cleaner receives null as the
                // message.
                if (this.controller.getStateBinder() != null && this.controller.getStateBinder().isLocked()) {
                    throw new Exception();
                }
                this.controller.getEditorCore().loadDocument(location, LineEndings.normalizeToCrLf(html));
            } catch (Exception err) {
                try {
                    // Second attempt with cleaned HTML; a null result from the cleaner becomes an
                    // empty document.
                    html = HtmlCleaner.cleanHtml(html, this.controller, err.getMessage());
                    if (html == null) {
                        html = "";
                    }
                    this.controller.getEditorCore().loadDocument(location, LineEndings.normalizeToCrLf(html));
                } catch (Exception roo) {
                    // If the cleaned content also fails, the uncleaned text is shown in the source
                    // pane, an error dialog appears, the panel is made editable, and false is
                    // returned.
                    this.controller.getNavigator().setGridVisible(false);
                    this.revertContent(location, content);
                    this.controller.getPrinter().showErrorDialog(this.controller, roo.getMessage());
                    this.controller.getNavigator().setEditable(true);
                    return false;
                }
            }
        } else if (this.controller.getStyleHandler().selectedPageId() == 1) {
            ((SpellCheckResultPane) this.controller.getStyleHandler().currentComponent()).loadWordWithContext(location, html);
        }
        return true;
    }

    boolean loadDocument(String location, String html, boolean editable)
            throws Exception {
        // Both fields are overwritten on every call, before any loading starts.
        this.htmlData = html;
        this.baseUrl = location;
        // start loading
        this.controller.getNavigator().setRulersVisible(false);
        // if no html (fresh) content is delivered fetch it from URL
        if (this.htmlData == null) {
            // Without HTML a location is required; a null or empty location returns false.
            if (location == null || location.length() == 0) {
                return false;
            }
            URL url = null;
            try {
                // The location must be absolute. Content is fetched with the Encoding property,
                // and a fetch failure makes the panel editable before it is rethrown.
                url = new URL(null, location);
                this.htmlData = this.controller.getEditorCore().fetchContent(url.toString(), this.controller.getCaption());
            } catch (Exception err) {
                this.controller.getNavigator().setEditable(true);
                throw err;
            }
        }
        // keep the original content for the source view if cleaning fails
        String content = this.htmlData;
        // The uncleaned text kept in content is what revertContent shows if every attempt fails.
        try {
            setContent(this.baseUrl, this.htmlData);
        } catch (Exception err) {
            // setContent handles its own load failures, so this outer retry runs only for
            // exceptions that escape it.
            try {
                this.htmlData = HtmlCleaner.cleanHtml(this.htmlData, this.controller, err.getMessage());
                if (this.htmlData == null) {
                    this.htmlData = "";
                }
                this.setContent(this.baseUrl, this.htmlData);
            } catch (Exception roo) {
                roo.printStackTrace();
                this.controller.getNavigator().setGridVisible(false);
                this.revertContent(location, content);
                this.controller.getPrinter().showErrorDialog(this.controller, roo.getMessage());
                this.controller.getNavigator().setEditable(true);
                err.printStackTrace();
                // The first exception is rethrown, not the cleaner's.
                throw err;
            }
        }
        // The core title is cleared after each load that did not throw.
        this.controller.getEditorCore().setTitle(null);
        // Returns true whenever no exception escapes, including when setContent reported false.
        return true;
    }

    /**
     * <b>insertHTMLDataFromURL</b> fetches HTML content from the <b>url</b> and
     * inserts it at the current caret position into the editor panel.
     *
     * @param url reference for contents fetch
     */
    public void insertHTMLDataFromURL(String url)
            throws Exception {
        if (this.controller.getNavigator().isReadOnly()) {
            return;
        }
        // Inserts at the caret of the controller's spell checker cursor model; nothing happens
        // when read-only.
        this.insertHtmlFromUrl(url, this.controller.getSpellChecker().getCaretPosition(), this.controller.getSpellChecker().getCaretY());
        if (Beans.isDesignTime()) {
            refresh();
        }
    }

    private boolean insertHtmlFromUrl(String url, int caretX, int caretY)
            throws Exception {
        boolean success = true;
        if (url == null) {
            url = "http://";
        }
        try {
            URL urlFile = new URL(null, url);
            // Content is fetched with the Encoding property; null content returns false.
            String html = this.controller.getEditorCore().fetchContent(urlFile.toString(), this.controller.getCaption());
            if (html == null || url == null) {
                return false;
            }
            // Fetched fragments are always wrapped, whatever the BodyOnly setting.
            html = this.controller.getEditorCore().wrapHtml(html);
            // Insertion happens only on the visual page. On the source page nothing is inserted,
            // but true is still returned.
            if (this.controller.getStyleHandler().selectedPageId() == 0) {
                this.controller.getEditorCore().insertLinkAt(caretX, caretY, url, LineEndings.normalizeToCrLf(html));
            }
        } catch (Exception rr) {
            // Fetch and insert failures are rethrown without any cleaning attempt.
            success = false;
            throw rr;
        }
        // Selecting the current page again refreshes it, and the rulers are shown.
        this.controller.getStyleHandler().selectPage(this.controller.getStyleHandler().selectedPageId());
        this.controller.getNavigator().setRulersVisible(true);
        return success;
    }

    /**
     * <b>insertHTMLData</b> inserts HTML <b>html</b> at the current caret
     * position into the editor panel.
     *
     * @param html the HTML fragment to insert
     */
    public void insertHTMLData(String html) {
        if (this.controller.getNavigator().isReadOnly()) {
            return;
        }
        // Null is inserted as empty text, and any exception is swallowed.
        if (html == null) {
            html = "";
        }
        try {
            this.insertHtmlContent(null, html, this.controller.getSpellChecker().getCaretX(), this.controller.getSpellChecker().getCaretY());
        } catch (Exception err) {
        }
        if (Beans.isDesignTime()) {
            refresh();
        }
    }

    boolean insertHtmlContent(String url, String html, int caretX, int caretY) {
        if (html == null) {
            html = "";
        }
        boolean success = true;
        if (url == null) {
            url = "http://";
        }
        try {
            // Fragments are always wrapped before insertion.
            html = this.controller.getEditorCore().wrapHtml(html);
            if (html == null || url == null) {
                return false;
            }
            if (this.controller.getStyleHandler().selectedPageId() == 0) {
                // A locked state binder forces the insert through HtmlCleaner.
                if (this.controller.getStateBinder() != null && this.controller.getStateBinder().isLocked()) {
                    throw new Exception();
                }
                this.controller.getEditorCore().insertLinkAt(caretX, caretY, url, LineEndings.normalizeToCrLf(html));
            }
        } catch (Exception err) {
            try {
                html = HtmlCleaner.cleanHtml(html, this.controller, err.getMessage());
                if (html == null) {
                    html = "";
                }
                this.controller.getEditorCore().insertLinkAt(caretX, caretY, "http://", html);
            } catch (Exception roo) {
                // When the cleaned insert also fails, an error dialog is shown, the panel made
                // editable, and false returned without throwing.
                roo.printStackTrace();
                this.controller.getNavigator().setGridVisible(false);
                this.controller.getPrinter().showErrorDialog(this.controller, roo.getMessage());
                this.controller.getNavigator().setEditable(true);
                return false;
            }
        }
        // The current page is selected again to refresh it, as after the URL insert.
        this.controller.getStyleHandler().selectPage(this.controller.getStyleHandler().selectedPageId());
        this.controller.getNavigator().setRulersVisible(true);
        return success;
    }

    /**
     * Switches to page 1 and loads the raw text there so the user can see it; any failure is
     * ignored.
     */
    private void revertContent(String location, String html) {
        try {
            this.controller.getStyleHandler().selectPage(1);
            ((SpellCheckResultPane) this.controller.getStyleHandler().currentComponent()).loadTextWithName(location, html);
        } catch (Exception ex) {
        }
    }

    /**
     * <b>getPlainText</b> returns the plain text content (no formatting/tags).
     */
    public String getPlainText() {
        if (this.controller.getNavigator().isReadOnly()) {
            return null;
        }
        // Returns the core's plain text; null when read-only.
        String val = this.controller.getEditorCore().getPlainText();
        if (Beans.isDesignTime()) {
            refresh();
        }
        return val;
    }

    /**
     * Return the HTML text content, depending on the BodyOnly setting.
     */
    public String getHTMLData() {
        // Exports the whole document with a null location. Unlike getSelectedHTMLData, it makes no
        // read-only or design-time check.
        return this.extractHtml(null, false, true);
    }

    /**
     * <b>getSelectedHTMLData</b> returns the selected HTML content as
     * string representation.
     */
    public String getSelectedHTMLData() {
        if (this.controller.getNavigator().isReadOnly()) {
            return null;
        }
        String val = this.extractHtml(null, true, true);
        if (Beans.isDesignTime()) {
            refresh();
        }
        return val;
    }

    /**
     * Return the HTML text content, depending on the BodyOnly setting.
     */
    String extractHtml(String location, boolean selection, boolean dtd) {
        // A null style handler means initialize has not run, and an empty string is returned.
        if (this.controller.getStyleHandler() == null) {
            return "";
        }
        String content;
        if (this.controller.getStyleHandler().selectedPageId() == 0) {
            // An empty document gives an empty string without calling exportHtml.
            if (!this.controller.getEditorCore().hasContent()) {
                content = new String();
            } else {
                Point caretPos = null;
                // For a selection export the caret point is handed to exportHtml; for a full
                // export it stays null.
                if (selection) {
                    CursorModel spellChecker = this.controller.getSpellChecker();
                    caretPos = new Point(spellChecker.getCaretX(), spellChecker.getCaretY());
                }
                // The BodyOnly flag and the Encoding property are passed to the export.
                content = this.controller.getEditorCore().exportHtml(location, false, this.controller.isEditorModified(), caretPos, this.controller.getCaption());
            }
        } else if (this.controller.getStyleHandler().selectedPageId() == 1) {
            // The source page has no selection export, so an empty string is returned.
            if (selection) {
                content = new String();
            } else {
                // The source text is parsed back into the core so the export reflects edits made
                // in the source view. It is wrapped under BodyOnly, and the format state is marked
                // modified.
                content = LineEndings.normalizeToCrLf(((SpellCheckResultPane) this.controller.getStyleHandler().currentComponent()).getDisplayedText());
                if (this.controller.isEditorModified()) {
                    content = this.controller.getEditorCore().wrapHtml(content);
                }
                try {
                    // A locked state binder sends the text through HtmlCleaner before it is
                    // reloaded.
                    if (this.controller.getStateBinder() != null && this.controller.getStateBinder().isLocked()) {
                        throw new Exception();
                    }
                    if (this.controller.getFormatState() != null) {
                        this.controller.getFormatState().setModified(true);
                    }
                    this.controller.getEditorCore().loadContent(null, content, true);
                } catch (Exception err) {
                    try {
                        content = HtmlCleaner.cleanHtml(content, this.controller, err.getMessage());
                        if (content == null) {
                            content = "";
                        }
                        this.controller.getEditorCore().loadContent(null, content, true);
                    } catch (Exception roo) {
                        // If both reloads fail, an error dialog is shown and an empty string
                        // returned.
                        this.controller.getNavigator().setGridVisible(false);
                        this.controller.getPrinter().showErrorDialog(this.controller, roo.getMessage());
                        this.controller.getNavigator().setEditable(true);
                        return "";
                    }
                }
                content = this.controller.getEditorCore().exportHtml("http://", false, this.controller.isEditorModified(), null, this.controller.getCaption());
            }
        } else {
            content = new String();
        }
        // After every export a garbage collection is requested, undo is switched off on the core,
        // and the format state's finished flag is cleared; hasContentChanged reads that flag.
        System.gc();
        this.controller.getEditorCore().setUndoEnabled(false);
        if (this.controller.getFormatState() != null) {
            this.controller.getFormatState().setFinished(false);
        }
        return content;
    }

    public boolean hasContentChanged() {
        // A read-only editor always reports no change.
        if (this.controller.getNavigator().isReadOnly()) {
            return false;
        }
        if (Beans.isDesignTime()) {
            refresh();
        }
        // A change means the format state is finished or the core is undoing; both branches test
        // these two signals, in opposite order. Because extractHtml clears finished, fetching the
        // HTML resets part of this signal.
        if (this.controller.getStyleHandler().selectedPageId() == 0) {
            if (this.controller.getFormatState() != null) {
                return this.controller.getFormatState().isFinished() ? true : this.controller.getEditorCore().isUndoing();
            } else {
                return this.controller.getEditorCore().isUndoing();
            }
        } else {
            return this.controller.getEditorCore().isUndoing() ? true : this.controller.getFormatState().isFinished();
        }
    }

    /**
     * <b>insertCustomTag</b> inserts a custom element at the current caret
     * position in the editing panel.
     *
     * @param tagName    is the HTML tag element name (A, IMG, ...)
     * @param params     are the first attribute and its value
     * @param vals       the content, if this is a container tag
     */
    public boolean insertCustomTag(String tagName,
                                   String params,
                                   String vals) {
        if (this.controller.getNavigator().isReadOnly()) {
            return false;
        }
        // The tag is inserted at the caret via insertElementTag; the result is true unless the
        // editor is read-only.
        this.controller.getEditorCore().insertElementTag(this.controller.getSpellChecker().getCaretX(), this.controller.getSpellChecker().getCaretY(), tagName, params, vals);
        if (Beans.isDesignTime()) {
            refresh();
        }
        return true;
    }

    public boolean insertImage(String imageUrl) {
        if (this.controller.getNavigator().isReadOnly()) {
            return false;
        }
        // Delegates with no size, border or alt text, so all three numbers become zero.
        boolean retval = this.insertImage(imageUrl, null, null, null, null);
        if (Beans.isDesignTime()) {
            refresh();
        }
        return retval;
    }

    /**
     * <b>insertImage</b> inserts an HTML IMG element for the image <b>url</b>
     * at the current caret position. The other parameters specify the size,
     * the border and the ALT text.
     */
    public boolean insertImage(String url, String width, String height,
                               String border, String alt) {
        if (this.controller.getNavigator().isReadOnly()) {
            return false;
        }
        boolean retval = true;
        // A null or empty URL returns false without inserting anything.
        if (url == null || url.length() == 0) {
            return false;
        }
        int wval = 0;
        int hval = 0;
        int bval = 0;
        // Parsing stops at the first invalid number and leaves the rest at zero. Width "120",
        // height null and border "1" give 120, 0 and 0, because parseInt(null) throws before the
        // border is read.
        try {
            wval = Integer.parseInt(width);
            hval = Integer.parseInt(height);
            bval = Integer.parseInt(border);
        } catch (Exception err) {
        }
        if (this.controller.getStyleHandler().selectedPageId() == 0) {
            try {
                // Alt text and URL pass through encode, so the Encoding and ExportAsNumerical
                // settings apply to them.
                if (alt != null) {
                    alt = this.encode(alt);
                }
                String p = this.encode(url);
                this.controller.getEditorCore().insertImage(this.controller.getSpellChecker().getCaretX(), this.controller.getSpellChecker().getCaretY(), p, wval, hval, alt, bval, null);
            } catch (Exception err) {
                // Insertion errors are only printed, and retval stays true.
                err.printStackTrace();
            }
        } else {
            // On the source page no image is inserted and false is returned.
            retval = false;
        }
        this.controller.getStyleHandler().selectPage(this.controller.getStyleHandler().selectedPageId());
        if (Beans.isDesignTime()) {
            refresh();
        }
        return retval;
    }

    /**
     * The contents of the panel will be cleared. No existing document will be
     * stored!
     *
     * @return true, if the contents has been sucessfully cleared
     */
    public boolean clear() {
        if (this.controller.getNavigator().isReadOnly()) {
            return false;
        }
        // The visual page gets a new document. The source page has its text emptied and its
        // finished flag cleared.
        if (this.controller.getStyleHandler().selectedPageId() == 0) {
            this.controller.getEditorCore().newDocument();
        } else if (this.controller.getStyleHandler().selectedPageId() == 1) {
            ((SpellCheckResultPane) this.controller.getStyleHandler().currentComponent()).setFinished(false);
            ((SpellCheckResultPane) this.controller.getStyleHandler().currentComponent()).loadWordWithContext("", "");
        }
        this.controller.getStyleHandler().selectPage(this.controller.getStyleHandler().selectedPageId());
        if (Beans.isDesignTime()) {
            refresh();
        }
        return true;
    }

    /**
     * Returns the style sheet of the document.
     *
     * @return the style sheet definitions
     */
    public String getStyleSheet() {
        return this.controller.getEditorCore().getContentString();
    }

    /**
     * Replaces the style sheet of the document.
     *
     * @param newContent the new style sheet definitions
     */
    public void setStyleSheet(String newContent) {
        if (this.controller.getNavigator().isReadOnly()) {
            return;
        }
        // Replaces the core's style content; does nothing when read-only.
        this.controller.getEditorCore().setContent(newContent);
        if (Beans.isDesignTime()) {
            refresh();
        }
    }

    /**
     * Adds definitions to the style sheet of the document.
     *
     * @param newStyles the style sheet definitions to add
     */
    public void addStyleSheet(String newStyles) {
        if (this.controller.getNavigator().isReadOnly()) {
            return;
        }
        // Appends definitions to the core's style content; does nothing when read-only.
        this.controller.getEditorCore().appendContent(newStyles);
        if (Beans.isDesignTime()) {
            refresh();
        }
    }

    /**
     * Removes the style sheet definitions of the document.
     */
    public void cleanStyleSheet() {
        if (this.controller.getNavigator().isReadOnly()) {
            return;
        }
        this.controller.getEditorCore().clearStyleSheet();
        if (Beans.isDesignTime()) {
            refresh();
        }
    }

    /**
     * <b>CurrentElement</b> returns the String of the current HTML tag at the
     * caret position.
     */
    public String getCurrentElement() {
        if (this.controller.getNavigator().isReadOnly()) {
            return null;
        }
        // Returns the result of the core's insertTextRaw, encoded with the Encoding property; null
        // when read-only.
        String myTag = this.controller.getEditorCore().insertTextRaw(this.controller.getCaption());
        if (Beans.isDesignTime()) {
            refresh();
        }
        return myTag;
    }

    public String getCurrentElementContent() {
        return this.controller.getEditorCore().serializeSelection(this.controller.getCaption());
    }

    public void setCurrentElementContent(String content) {
        // A null result from wrapSelection ends the call without any change.
        String tmp = this.controller.getEditorCore().wrapSelection(content);
        if (tmp == null) {
            return;
        }
        // The wrapped selection is then wrapped as HTML before it replaces the selection.
        tmp = this.controller.getEditorCore().wrapHtml(tmp);
        try {
            // A locked state binder sends the content through HtmlCleaner. The cleaner works on
            // the wrapped text, and a second failure is swallowed.
            if (this.controller.getStateBinder() != null && this.controller.getStateBinder().isLocked()) {
                throw new Exception();
            }
            this.controller.getEditorCore().replaceSelection(tmp);
        } catch (Exception err) {
            try {
                content = HtmlCleaner.cleanHtml(tmp, this.controller, err.getMessage());
                if (content == null) {
                    content = "";
                }
                this.controller.getEditorCore().replaceSelection(content);
            } catch (Exception roo) {
            }
        }
        if (Beans.isDesignTime()) {
            refresh();
        }
    }

    public void setHeadElementContent(String content) {
        // Skipped in BodyOnly mode, matching getHeadElementContent, which returns an empty string
        // in that mode.
        if (this.controller.isEditorModified()) {
            return;
        }
        // The content is wrapped by wrapHead and set with setSource, falling back to HtmlCleaner
        // as the other loaders do; failures are swallowed.
        content = this.controller.getEditorCore().wrapHead(content);
        try {
            if (this.controller.getStateBinder() != null && this.controller.getStateBinder().isLocked()) {
                throw new Exception();
            }
            this.controller.getEditorCore().setSource(content);
        } catch (Exception err) {
            try {
                content = HtmlCleaner.cleanHtml(content, this.controller, err.getMessage());
                if (content == null) {
                    content = "";
                }
                this.controller.getEditorCore().setSource(content);
            } catch (Exception roo) {
            }
        }
        if (Beans.isDesignTime()) {
            refresh();
        }
    }

    public String getHeadElementContent() {
        if (this.controller.isEditorModified()) {
            return "";
        }
        return this.controller.getEditorCore().toEditorString(this.controller.getCaption());
    }


    //--Cursor commands-----------------------------------------------------

    /**
     * <b>setCaretAtDocumentStart</b> places the cursor at document start.
     */
    public void setCaretAtDocumentStart() {
        // The layout is updated first so refreshView works on the current layout; false moves the
        // caret to the start, true to the end.
        this.editor.updateLayout();
        this.controller.getEditorCore().refreshView(false);
        if (Beans.isDesignTime()) {
            refresh();
        }
    }

    /**
     * <b>setCaretAtDocumentEnd</b> places the cursor at document end.
     */
    public void setCaretAtDocumentEnd() {
        this.editor.updateLayout();
        this.controller.getEditorCore().refreshView(true);
        if (Beans.isDesignTime()) {
            refresh();
        }
    }


    //setters&Getters

    /**
     * Dialog name for the <b>OpenHTML</b> dialog.
     */
    public void setOpenHTMLDlg(String to) {
        // Each dialog name is stored in a controller field and passed to the printer when both the
        // name and the printer exist. A name set before registerBindings has run is only stored.
        this.controller.setSummary(to);
        if (this.controller.getSummary() != null && this.controller.getPrinter() != null) {
            this.controller.getPrinter().setExitDialogName(this.controller.getSummary());
        }
    }

    public String getOpenHTMLDlg() {
        return this.controller.getSummary();
    }


    /**
     * Dialog name for the <b>InsertHTML</b> dialog.
     */
    public void setInsertHTMLDlg(String to) {
        // Same pattern: kept as the placeholder and passed on with setFileDialogName.
        this.controller.setPlaceholder(to);
        if (this.controller.getPlaceholder() != null && this.controller.getPrinter() != null) {
            this.controller.getPrinter().setFileDialogName(this.controller.getPlaceholder());
        }
    }

    public String getInsertHTMLDlg() {
        return this.controller.getPlaceholder();
    }


    /**
     * Dialog name for the <b>InsertImage</b> dialog.
     */
    public void setInsertImageDlg(String to) {
        // Kept as the controller's tag name and passed on with setNoticeDialogName.
        this.controller.setTagName(to);
        if (this.controller.getTagName() != null && this.controller.getPrinter() != null) {
            this.controller.getPrinter().setNoticeDialogName(this.controller.getTagName());
        }
    }

    public String getInsertImageDlg() {
        return this.controller.getTagName();
    }


    /**
     * Dialog name for the <b>EditImageProperties</b> dialog.
     */
    public void setEditImagePropertiesDlg(String to) {
        // Kept as the anchor and passed on with setErrorDialogName.
        this.controller.setAnchor(to);
        if (this.controller.getAnchor() != null && this.controller.getPrinter() != null) {
            this.controller.getPrinter().setErrorDialogName(this.controller.getAnchor());
        }
    }

    public String getEditImagePropertiesDlg() {
        return this.controller.getAnchor();
    }


    /**
     * Dialog name for the <b>InsertHref</b> dialog.
     */
    public void setInsertHrefDlg(String to) {
        // Kept as the target and passed on with setWarningDialogName.
        this.controller.setTarget(to);
        if (this.controller.getTarget() != null && this.controller.getPrinter() != null) {
            this.controller.getPrinter().setWarningDialogName(this.controller.getTarget());
        }
    }

    public String getInsertHrefDlg() {
        return this.controller.getTarget();
    }


    /**
     * Dialog name for the <b>InsertBookmark</b> dialog.
     */
    public void setInsertBookmarkDlg(String to) {
        // Kept as the script and passed on with setReplaceDialogName.
        this.controller.setScript(to);
        if (this.controller.getScript() != null && this.controller.getPrinter() != null) {
            this.controller.getPrinter().setReplaceDialogName(this.controller.getScript());
        }
    }

    public String getInsertBookmarkDlg() {
        return this.controller.getScript();
    }


    /**
     * Dialog name for the <b>InsertTable</b> dialog.
     */
    public void setInsertTableDlg(String to) {
        // Kept as src and passed on with setProgressDialogName.
        this.controller.setSrc(to);
        if (this.controller.getSrc() != null && this.controller.getPrinter() != null) {
            this.controller.getPrinter().setProgressDialogName(this.controller.getSrc());
        }
    }

    public String getInsertTableDlg() {
        return this.controller.getSrc();
    }


    /**
     * Dialog name for the color dialog.
     */
    public void setColorDlg(String to) {
        // Kept as alt and passed on with setRequestDialogName.
        this.controller.setAlt(to);
        if (this.controller.getAlt() != null && this.controller.getPrinter() != null) {
            this.controller.getPrinter().setRequestDialogName(this.controller.getAlt());
        }
    }

    public String getColorDlg() {
        return this.controller.getAlt();
    }


    /**
     * Dialog name for the <b>InsertSpan</b> dialog.
     */
    public void setInsertSpanDlg(String to) {
        // Kept as the hint and passed on with setFileNameDialogName.
        this.controller.setHint(to);
        if (this.controller.getHint() != null && this.controller.getPrinter() != null) {
            this.controller.getPrinter().setFileNameDialogName(this.controller.getHint());
        }
    }

    public String getInsertSpanDlg() {
        return this.controller.getHint();
    }


    /**
     * Dialog name for the <b>InsertCustomTag</b> dialog.
     */
    public void setInsertCustomTagDlg(String to) {
        // Kept as the file name and passed on with setInfoDialogName.
        this.controller.setFileName(to);
        if (this.controller.getFileName() != null && this.controller.getPrinter() != null) {
            this.controller.getPrinter().setInfoDialogName(this.controller.getFileName());
        }
    }

    public String getInsertCustomTagDlg() {
        return this.controller.getFileName();
    }


    /**
     * CellPropertiesDlg
     */
    public void setCellPropertiesDlg(String to) {
        // Kept as html and passed on with setLexiconDialogName.
        this.controller.setHtml(to);
        if (this.controller.getHtml() != null && this.controller.getPrinter() != null) {
            this.controller.getPrinter().setLexiconDialogName(this.controller.getHtml());
        }
    }

    public String getCellPropertiesDlg() {
        return this.controller.getHtml();
    }


    /**
     * RowPropertiesDlg
     */
    public void setRowPropertiesDlg(String to) {
        // Kept as the font name and passed on with setSuggestDialogName.
        this.controller.setFontName(to);
        if (this.controller.getFontName() != null && this.controller.getPrinter() != null) {
            this.controller.getPrinter().setSuggestDialogName(this.controller.getFontName());
        }
    }

    public String getRowPropertiesDlg() {
        return this.controller.getFontName();
    }


    /**
     * ColumnPropertiesDlg
     */
    public void setColumnPropertiesDlg(String to) {
        // Kept as the style name and passed on with setOptionsDialogName.
        this.controller.setStyleName(to);
        if (this.controller.getStyleName() != null && this.controller.getPrinter() != null) {
            this.controller.getPrinter().setOptionsDialogName(this.controller.getStyleName());
        }
    }

    public String getColumnPropertiesDlg() {
        return this.controller.getStyleName();
    }


    /**
     * EditBookmarkPropertiesDlg
     */
    public void setEditBookmarkPropertiesDlg(String to) {
        // Kept as the border width and passed on with setLanguageDialogName.
        this.controller.setBorderWidth(to);
        if (this.controller.getBorderWidth() != null && this.controller.getPrinter() != null) {
            this.controller.getPrinter().setLanguageDialogName(this.controller.getBorderWidth());
        }
    }

    public String getEditBookmarkPropertiesDlg() {
        return this.controller.getBorderWidth();
    }


    /**
     * EditHrefPropertiesDlg
     */
    public void setEditHrefPropertiesDlg(String to) {
        // Kept as the CSS class and passed on with setConfirmDialogName.
        this.controller.setCssClass(to);
        if (this.controller.getCssClass() != null && this.controller.getPrinter() != null) {
            this.controller.getPrinter().setConfirmDialogName(this.controller.getCssClass());
        }
    }

    public String getEditHrefPropertiesDlg() {
        return this.controller.getCssClass();
    }


    /**
     * EditCommentTagPropertiesDlg
     */
    public void setEditCommentTagPropertiesDlg(String to) {
        // Kept as the description and passed on with setSuggestionPanelName.
        this.controller.setDescription(to);
        if (this.controller.getDescription() != null && this.controller.getPrinter() != null) {
            this.controller.getPrinter().setSuggestionPanelName(this.controller.getDescription());
        }
    }

    public String getEditCommentTagPropertiesDlg() {
        return this.controller.getDescription();
    }


    /**
     * EditTagPropertiesDlg
     */
    public String getEditTagPropertiesDlg() {
        return this.controller.getAlignment();
    }

    public void setEditTagPropertiesDlg(String to) {
        // Kept as the alignment and passed on with setDictionaryDialogName.
        this.controller.setAlignment(to);
        if (this.controller.getAlignment() != null && this.controller.getPrinter() != null) {
            this.controller.getPrinter().setDictionaryDialogName(this.controller.getAlignment());
        }
    }


    /**
     * TablePropertiesDlg
     */
    public String getTablePropertiesDlg() {
        return this.controller.getUrl();
    }

    public void setTablePropertiesDlg(String to) {
        // Kept as the URL and passed on with setSpellDialogName.
        this.controller.setUrl(to);
        if (this.controller.getUrl() != null && this.controller.getPrinter() != null) {
            this.controller.getPrinter().setSpellDialogName(this.controller.getUrl());
        }
    }

    /**
     * Serializes the bean's properties in one fixed sequence: 29 optional strings, each preceded
     * by a presence flag, then booleans, ints and colors without flags. readState must mirror
     * writeState exactly; adding, removing or reordering a value in one method without the other
     * shifts every later value.
     */
    private final class SerialState {
        public void writeState(ObjectOutput stream)
                throws IOException {
            // Each optional string is written as true followed by the object, or as a lone false
            // when it is null.
            if (getCodeBase() != null) {
                stream.writeBoolean(true);
                stream.writeObject(getCodeBase());
            } else {
                stream.writeBoolean(false);
            }
            // getEncoding and getImageRoot never return null, so their flag is always true.
            if (getEncoding() != null) {
                stream.writeBoolean(true);
                stream.writeObject(getEncoding());
            } else {
                stream.writeBoolean(false);
            }
            if (getImageRoot() != null) {
                stream.writeBoolean(true);
                stream.writeObject(getImageRoot());
            } else {
                stream.writeBoolean(false);
            }
            if (getStyleSheetURL() != null) {
                stream.writeBoolean(true);
                stream.writeObject(getStyleSheetURL());
            } else {
                stream.writeBoolean(false);
            }
            if (getLocaleCode() != null) {
                stream.writeBoolean(true);
                stream.writeObject(getLocaleCode());
            } else {
                stream.writeBoolean(false);
            }
            if (getLocaleURL() != null) {
                stream.writeBoolean(true);
                stream.writeObject(getLocaleURL());
            } else {
                stream.writeBoolean(false);
            }
            if (getTableWidth() != null) {
                stream.writeBoolean(true);
                stream.writeObject(getTableWidth());
            } else {
                stream.writeBoolean(false);
            }
            if (getRowHeight() != null) {
                stream.writeBoolean(true);
                stream.writeObject(getRowHeight());
            } else {
                stream.writeBoolean(false);
            }
            if (getColWidth() != null) {
                stream.writeBoolean(true);
                stream.writeObject(getColWidth());
            } else {
                stream.writeBoolean(false);
            }
            // The license key is saved as given, so reading the state applies it again.
            if (getLicenseKey() != null) {
                stream.writeBoolean(true);
                stream.writeObject(getLicenseKey());
            } else {
                stream.writeBoolean(false);
            }
            if (getConfig() != null) {
                stream.writeBoolean(true);
                stream.writeObject(getConfig());
            } else {
                stream.writeBoolean(false);
            }
            if (getOpenHTMLDlg() != null) {
                stream.writeBoolean(true);
                stream.writeObject(getOpenHTMLDlg());
            } else {
                stream.writeBoolean(false);
            }
            if (getInsertHTMLDlg() != null) {
                stream.writeBoolean(true);
                stream.writeObject(getInsertHTMLDlg());
            } else {
                stream.writeBoolean(false);
            }
            if (getInsertImageDlg() != null) {
                stream.writeBoolean(true);
                stream.writeObject(getInsertImageDlg());
            } else {
                stream.writeBoolean(false);
            }
            if (getEditImagePropertiesDlg() != null) {
                stream.writeBoolean(true);
                stream.writeObject(getEditImagePropertiesDlg());
            } else {
                stream.writeBoolean(false);
            }
            if (getInsertHrefDlg() != null) {
                stream.writeBoolean(true);
                stream.writeObject(getInsertHrefDlg());
            } else {
                stream.writeBoolean(false);
            }
            if (getInsertBookmarkDlg() != null) {
                stream.writeBoolean(true);
                stream.writeObject(getInsertBookmarkDlg());
            } else {
                stream.writeBoolean(false);
            }
            if (getInsertTableDlg() != null) {
                stream.writeBoolean(true);
                stream.writeObject(getInsertTableDlg());
            } else {
                stream.writeBoolean(false);
            }
            if (getColorDlg() != null) {
                stream.writeBoolean(true);
                stream.writeObject(getColorDlg());
            } else {
                stream.writeBoolean(false);
            }
            if (getInsertSpanDlg() != null) {
                stream.writeBoolean(true);
                stream.writeObject(getInsertSpanDlg());
            } else {
                stream.writeBoolean(false);
            }
            if (getInsertCustomTagDlg() != null) {
                stream.writeBoolean(true);
                stream.writeObject(getInsertCustomTagDlg());
            } else {
                stream.writeBoolean(false);
            }
            if (getCellPropertiesDlg() != null) {
                stream.writeBoolean(true);
                stream.writeObject(getCellPropertiesDlg());
            } else {
                stream.writeBoolean(false);
            }
            if (getRowPropertiesDlg() != null) {
                stream.writeBoolean(true);
                stream.writeObject(getRowPropertiesDlg());
            } else {
                stream.writeBoolean(false);
            }
            if (getColumnPropertiesDlg() != null) {
                stream.writeBoolean(true);
                stream.writeObject(getColumnPropertiesDlg());
            } else {
                stream.writeBoolean(false);
            }
            if (getEditBookmarkPropertiesDlg() != null) {
                stream.writeBoolean(true);
                stream.writeObject(getEditBookmarkPropertiesDlg());
            } else {
                stream.writeBoolean(false);
            }
            if (getEditHrefPropertiesDlg() != null) {
                stream.writeBoolean(true);
                stream.writeObject(getEditHrefPropertiesDlg());
            } else {
                stream.writeBoolean(false);
            }
            if (getEditCommentTagPropertiesDlg() != null) {
                stream.writeBoolean(true);
                stream.writeObject(getEditCommentTagPropertiesDlg());
            } else {
                stream.writeBoolean(false);
            }
            if (getEditTagPropertiesDlg() != null) {
                stream.writeBoolean(true);
                stream.writeObject(getEditTagPropertiesDlg());
            } else {
                stream.writeBoolean(false);
            }
            if (getTablePropertiesDlg() != null) {
                stream.writeBoolean(true);
                stream.writeObject(getTablePropertiesDlg());
            } else {
                stream.writeBoolean(false);
            }
            // From here on the values have no presence flags, so readState reads each one
            // unconditionally.
            stream.writeBoolean(getBodyOnly());
            stream.writeBoolean(getExportAsNumerical());
            stream.writeBoolean(getTableNbspFill());
            stream.writeBoolean(getCustomColorsOnly());
            stream.writeInt(getMaxUndoRedoSteps());
            stream.writeBoolean(getOldFontStyleMode());
            stream.writeBoolean(getSmartIndent());
            // Colors are written as objects and may be null; readState then passes null to the
            // matching setter.
            stream.writeObject(getWindowFaceColor());
            stream.writeObject(getTabPaneInactiveColor());
            stream.writeObject(getTabPaneActiveColor());
            stream.writeObject(getInnerTextColor());
            stream.writeObject(getStartUpScreenTextColor());
            stream.writeObject(getStartUpScreenBackGroundColor());
            stream.writeObject(getDarkEdgeColor());
            stream.writeObject(getLightEdgeColor());
            stream.writeInt(getNumRows());
            stream.writeInt(getNumCols());
            stream.writeBoolean(getSourceView());
            stream.writeBoolean(getSourceViewWordWrap());
            stream.writeBoolean(getNbspFill());
        }

        public void readState(ObjectInput stream)
                throws IOException, ClassNotFoundException {
            // Values go through the public setters, so they take effect at once only when ready,
            // and for locale, style sheet and config only when constructed.
            if (stream.readBoolean()) {
                setCodeBase((String) stream.readObject());
            }
            if (stream.readBoolean()) {
                setEncoding((String) stream.readObject());
            }
            if (stream.readBoolean()) {
                setImageRoot((String) stream.readObject());
            }
            if (stream.readBoolean()) {
                // readObject runs before the setter, so a value the setter rejects still uses up
                // its entry and the sequence stays aligned.
                try {
                    setStyleSheetURL((String) stream.readObject());
                } catch (Exception err) {
                }
            }
            if (stream.readBoolean()) {
                try {
                    setLocaleCode((String) stream.readObject());
                } catch (Exception err) {
                }
            }
            if (stream.readBoolean()) {
                try {
                    setLocaleURL((String) stream.readObject());
                } catch (Exception err) {
                }
            }
            if (stream.readBoolean()) {
                setTableWidth((String) stream.readObject());
            }
            if (stream.readBoolean()) {
                setRowHeight((String) stream.readObject());
            }
            if (stream.readBoolean()) {
                setColWidth((String) stream.readObject());
            }
            if (stream.readBoolean()) {
                // Restoring the key runs applyLicenseKey, with the same effects as a direct
                // setLicenseKey call.
                try {
                    setLicenseKey((String) stream.readObject());
                } catch (Exception err) {
                }
            }
            if (stream.readBoolean()) {
                try {
                    setConfig((String) stream.readObject());
                } catch (Exception err) {
                }
            }
            if (stream.readBoolean()) {
                setOpenHTMLDlg((String) stream.readObject());
            }
            if (stream.readBoolean()) {
                setInsertHTMLDlg((String) stream.readObject());
            }
            if (stream.readBoolean()) {
                setInsertImageDlg((String) stream.readObject());
            }
            if (stream.readBoolean()) {
                setEditImagePropertiesDlg((String) stream.readObject());
            }
            if (stream.readBoolean()) {
                setInsertHrefDlg((String) stream.readObject());
            }
            if (stream.readBoolean()) {
                setInsertBookmarkDlg((String) stream.readObject());
            }
            if (stream.readBoolean()) {
                setInsertTableDlg((String) stream.readObject());
            }
            if (stream.readBoolean()) {
                setColorDlg((String) stream.readObject());
            }
            if (stream.readBoolean()) {
                setInsertSpanDlg((String) stream.readObject());
            }
            if (stream.readBoolean()) {
                setInsertCustomTagDlg((String) stream.readObject());
            }
            if (stream.readBoolean()) {
                setCellPropertiesDlg((String) stream.readObject());
            }
            if (stream.readBoolean()) {
                setRowPropertiesDlg((String) stream.readObject());
            }
            if (stream.readBoolean()) {
                setColumnPropertiesDlg((String) stream.readObject());
            }
            if (stream.readBoolean()) {
                setEditBookmarkPropertiesDlg((String) stream.readObject());
            }
            if (stream.readBoolean()) {
                setEditHrefPropertiesDlg((String) stream.readObject());
            }
            if (stream.readBoolean()) {
                setEditCommentTagPropertiesDlg((String) stream.readObject());
            }
            if (stream.readBoolean()) {
                setEditTagPropertiesDlg((String) stream.readObject());
            }
            if (stream.readBoolean()) {
                setTablePropertiesDlg((String) stream.readObject());
            }
            // Primitive tail, read in the order writeState wrote it.
            setBodyOnly(stream.readBoolean());
            setExportAsNumerical(stream.readBoolean());
            setTableNbspFill(stream.readBoolean());
            setCustomColorsOnly(stream.readBoolean());
            setMaxUndoRedoSteps(stream.readInt());
            setOldFontStyleMode(stream.readBoolean());
            setSmartIndent(stream.readBoolean());
            setWindowFaceColor((Color) stream.readObject());
            setTabPaneInactiveColor((Color) stream.readObject());
            setTabPaneActiveColor((Color) stream.readObject());
            setInnerTextColor((Color) stream.readObject());
            setStartUpScreenTextColor((Color) stream.readObject());
            setStartUpScreenBackGroundColor((Color) stream.readObject());
            setDarkEdgeColor((Color) stream.readObject());
            setLightEdgeColor((Color) stream.readObject());
            setNumRows(stream.readInt());
            setNumCols(stream.readInt());
            // Source view is restored before word wrap, so the wrap setter can rebuild an active
            // source view.
            setSourceView(stream.readBoolean());
            setSourceViewWordWrap(stream.readBoolean());
            setNbspFill(stream.readBoolean());

        }
    }

    /**
     * Page 0 of the tab pane: it holds the navigator and a vertical EditorScrollBar, and paints a
     * two-pixel bevel on the left, top and right in colors from the find handler.
     */
    static class BorderedToolbarPanel extends Container
            implements FocusListener {
        /**
         * Bean whose controller supplies the navigator, the style handler and the bevel colors.
         */
        private final EditorBean owner;

        public BorderedToolbarPanel(EditorBean bean) {
            this.owner = bean;
            // The navigator sits in column 0 and takes all spare space (weight 1, fill BOTH).
            // Insets of 2 at top, left and right and 0 at the bottom leave room for the bevel,
            // which paint draws on those three sides only.
            GridBagLayout layout = new GridBagLayout();
            this.setLayout(layout);
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.insets = new Insets(2, 2, 0, 2);
            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.weightx = 1;
            constraints.weighty = 1;
            constraints.fill = GridBagConstraints.BOTH;
            layout.setConstraints(bean.controller.getNavigator(), constraints);
            this.add(bean.controller.getNavigator());
            // The scroll bar sits in column 1, keeps its own width and fills vertically. Its left
            // inset of -2 pulls it two pixels over the navigator's right edge.
            EditorScrollBar vBar = new EditorScrollBar(bean.controller.getNavigator(), 0, 0);
            constraints.insets = new Insets(2, -2, 0, 2);
            constraints.gridx = 1;
            constraints.gridy = 0;
            constraints.weightx = 0;
            constraints.weighty = 0;
            constraints.fill = GridBagConstraints.VERTICAL;
            layout.setConstraints(vBar, constraints);
            this.add(vBar);
            // Needs the style handler to be set already, which initialize does before building
            // this panel; the scroll bar then hears tab switches.
            bean.controller.getStyleHandler().addSwitchListener(vBar);
        }

        /**
         * Focus requests go to the navigator inside this panel.
         */
        public void requestFocus() {
            this.owner.controller.getNavigator().requestFocus();
        }

        public void focusGained(FocusEvent e) {
        }

        public void focusLost(FocusEvent e) {
            // When this panel loses focus, the navigator refreshes itself.
            this.owner.controller.getNavigator().refresh();
        }

        /**
         * Draws the outer lines at offset 0 (highlight left and top, shadow right) and the inner
         * lines at offset 1 (inner highlight left and top, inner shadow right). For a width of
         * 300, the shadow columns are x = 299 and x = 298.
         */
        public void paint(Graphics g) {
            super.paint(g);
            Dimension size = this.getSize();
            g.setColor((this.owner.controller.getFindHandler().getHighlightColor()));
            g.drawLine(0, 0, 0, size.height - 1);
            g.drawLine(0, 0, size.width - 1, 0);
            g.setColor((this.owner.controller.getFindHandler().getShadowColor()));
            g.drawLine(size.width - 1, 0, size.width - 1, size.height - 1);
            g.setColor((this.owner.controller.getFindHandler().getInnerHighlightColor()));
            g.drawLine(1, 1, 1, size.height - 1);
            g.drawLine(1, 1, size.width - 2, 1);
            g.setColor((this.owner.controller.getFindHandler().getInnerShadowColor()));
            g.drawLine(size.width - 2, 1, size.width - 2, size.height - 1);
        }
    }

}
