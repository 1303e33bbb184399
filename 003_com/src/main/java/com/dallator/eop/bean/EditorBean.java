package com.dallator.eop.bean;

import com.dallator.eop.bean.action.ActionLoader;
import com.dallator.eop.bean.action.ActionsXmlParser;
import com.dallator.eop.bean.suggest.ConfigParser;
import com.dallator.eop.bean.spellcheck.SpellCheckPopup;
import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.bean.tabs.BoundScrollBar;
import com.dallator.eop.bean.tabs.DialogManager;
import com.dallator.eop.bean.tabs.PlainTabbedPaneUI;
import com.dallator.eop.bean.tabs.OffsetScrollBar;
import com.dallator.eop.bean.tabs.HtmlEditorScrollPane;
import com.dallator.eop.bean.tabs.TabbedEditorPane;
import com.dallator.eop.bean.attribute.MessageDialog;
import com.dallator.eop.editor.CaretState;
import com.dallator.eop.editor.DocumentEditor;
import com.dallator.eop.editor.EditListener;
import com.dallator.eop.editor.EditorPanel;
import com.dallator.eop.editor.IndexListener;
import com.dallator.eop.editor.StateListener;
import com.dallator.eop.editor.UpdateListener;
import com.dallator.eop.editor.document.TableGrid;
import com.dallator.eop.editor.document.diff.TrackedChange;
import com.dallator.eop.editor.document.diff.TrackedChangeEvent;
import com.dallator.eop.editor.document.diff.TrackedChangeListener;
import com.dallator.eop.editor.util.LangBase;
import com.dallator.eop.editor.util.LineEndings;
import com.dallator.eop.editor.util.StreamUtil;
import com.dallator.eop.editor.util.UrlResolver;
import com.dallator.eop.editor.util.Version;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.Beans;
import java.beans.PropertyDescriptor;
import java.io.Externalizable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.TabbedPaneUI;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Externalizable state is the list of property values written by StateSerializer, not the
 * component tree; readExternal replays them through the public setters, so a restored bean goes
 * through the same pending and built checks as one configured by hand.
 */
public class EditorBean extends JPanel implements Externalizable {
    /**
     * The view that the settings use as handler; its toolkit becomes the settings' core in the
     * constructors, so editorPanel.getEditorToolkit() and settings.getCore() are used side by side
     * below. dispose sets it to null, which addFocusListener and removeFocusListener check.
     */
    EditorPanel editorPanel = null;
    /**
     * Shared hub handed to every helper (controller, tabs, dialogs, serializer); nearly every API
     * call reads state or acts through it, and dispose closes it and sets it to null.
     */
    EditorSettings settings = null;
    /**
     * Fill colour of the error screen drawn by paint; settable as ErrorBackground or
     * StartUpScreenBackGroundColor.
     */
    private Color background = Color.lightGray;
    /**
     * Colour of the three text lines of that error screen.
     */
    private Color textColor = Color.black;
    /**
     * Built from the build resource; printed by createEditorPanel at run time and shown in the
     * banner line of the error screen.
     */
    String version = new Version("eojb.version",
            StreamUtil.findResource("build.info")).toString();
    /**
     * Created by initialize; stays null until then, or when initialize stops early, which is why
     * the colour setters test it before touching the tab pane.
     */
    TabbedEditorPane tabs = null;
    /**
     * The API flag from setApiWritable; guarded methods return early only when it is true and the
     * handler also reports locked. While it is true, setSpellCheckOn(false) leaves the panel's
     * read-only state as it is.
     */
    boolean readOnly = false;
    private boolean newDocumentDialog = false;
    private String imageBase = ""; // the image base (getTheme); empty until set
    /**
     * Backing field of the LayoutName property; written by setLayoutName once the bean is
     * initialized.
     */
    private String base = null;
    private String dtdBase = null;
    // The class names of the dialogs that replace the built-in ones, as the BeanInfo names them.
    private String openHTMLDlg = null;
    private String insertHTMLDlg = null;
    private String insertImageDlg = null;
    private String editImagePropertiesDlg = null;
    private String insertHrefDlg = null;
    private String insertBookmarkDlg = null;
    private String insertTableDlg = null;
    private String colorDlg = null;
    private String insertSpanDlg = null;
    private String insertCustomTagDlg = null;
    private String cellPropertiesDlg = null;
    private String rowPropertiesDlg = null;
    private String columnPropertiesDlg = null;
    private String editBookmarkPropertiesDlg = null;
    private String editHrefPropertiesDlg = null;
    private String editCommentTagPropertiesDlg = null;
    private String editTagPropertiesDlg = null;
    private String tablePropertiesDlg = null;
    private String locale = "en_US"; // Proxy for LocaleCode property for JavaBeans
    private String localeUrl = ""; // Proxy for LocaleURL property for JavaBeans
    /**
     * Each pending value in this block has its own has-flag because null, false and zero are valid
     * values; setters fill the pair while initialized is false, and applyPendingSettings replays
     * the flagged ones and clears the flags.
     */
    private Color pendingShadowColor = null;
    private boolean hasPendingShadowColor = false;
    private Color pendingHighlightColor = null;
    private boolean hasPendingHighlightColor = false;
    private Color pendingBorderColor = null;
    private boolean hasPendingBorderColor = false;
    private Color pendingSelectedColor = null;
    private boolean hasPendingSelectedColor = false;
    private Color pendingPanelColor = null;
    private boolean hasPendingPanelColor = false;
    private boolean pendingStatusBar = false;
    private boolean hasPendingStatusBar = false;
    private boolean pendingGrid = false;
    private boolean hasPendingGrid = false;
    private int pendingZoom = 0;
    private boolean hasPendingZoom = false;
    private String pendingSourceUrl = null;
    private boolean hasPendingSource = false;
    /**
     * Decides whether the flag-style setters apply at once or queue; set at the end of each
     * constructor, and also by setBaseUrl at design time and by a successful setLicenseKey.
     */
    boolean initialized = false;
    private boolean pendingBodyOnly = false;
    private boolean hasPendingBodyOnly = false;
    private boolean pendingEditing = false;
    private boolean hasPendingEditing = false;
    private String pendingTheme = null;
    private boolean hasPendingTheme = false;
    private String pendingLayout = null;
    private boolean hasPendingLayout = false;
    private boolean pendingPreview = false;
    private boolean hasPendingPreview = false;
    /**
     * Shortcut-key flag: initialize passes it to setToolbarVisible, and the
     * InternalAcceleratorsEnabled property reads and writes it.
     */
    protected boolean toolbarVisible = true;
    /**
     * Lets setTemplate skip a template equal to the core's default once one has been applied.
     */
    protected boolean templateLoaded = false;
    private Color pendingTabBackground = null;
    private boolean hasPendingTabBackground = false;

    /**
     * Exists only at design time; maps PropertyDescriptor keys to values set before the bean is
     * built. The insertion order of the LinkedHashMap is the replay order, and a null map makes
     * setPendingProperty report false so the setters act directly.
     */
    private final LinkedHashMap pendingProperties = Beans.isDesignTime() ?
            new LinkedHashMap() : null;

    /**
     * Document text kept by setDocumentContent at design time and returned, trimmed, by
     * getDocumentContent there.
     */
    private String pendingText;
    /**
     * Starts as a single space, so getLicenseKey and the serializer report a non-null value before
     * a key is set.
     */
    private String licenseKey = " ";
    /**
     * Also starts as a single space; setConfigFile stores whatever it receives, and
     * applyPendingSettings passes this value back to setConfigFile.
     */
    private String configFile = " ";
    private String uiConfigFile = " ";
    private boolean hasPendingConfig = false;
    /**
     * Whether page 1 is currently in the tab pane; setSourceViewEnabled compares it with the
     * requested state so it adds or removes the page only on a change.
     */
    private boolean sourceViewPresent = false;
    /**
     * Set once initialize has run (by finishInit and by its callers); paint runs initialize while
     * it is false, and suspendRepaint, resumeRepaint and several setters do nothing or queue until
     * it is true.
     */
    protected boolean built = false;
    /**
     * Ensures startup listeners are notified once, on the first paint that finds no recorded
     * error.
     */
    private boolean startupChecked = false;
    /**
     * Created lazily by writeExternal or readExternal and dropped by dispose.
     */
    private StateSerializer stateSerializer = null;
    /**
     * Returned unchanged by getMinimumSize; preferredSize is replaced by each setSize call so
     * layouts keep the size last set.
     */
    Dimension minimumSize = new Dimension(120, 80);
    Dimension preferredSize = new Dimension(200, 200);
    /**
     * When both error fields are non-null, paint removes the children and draws the error screen
     * instead of the editor; setConfigFile and setUiConfigFile clear both before they try again.
     */
    String errorTitle = null;
    String errorDetail = null;
    /**
     * Copy-on-write list: add and remove replace it with an altered clone, so notifyStartup can
     * walk the Vector it read even if a listener changes the list meanwhile.
     */
    private Vector startupListeners;
    /**
     * True while setSplit shows the selected tab's content without the tab pane; splitContent,
     * selectedTabIndex and tabTitles keep what setSplit(false) needs to put that content back.
     */
    boolean split = false;
    boolean changingSplit = false;
    Component splitContent;
    int selectedTabIndex;
    String[] tabTitles;
    /**
     * Page 0 of the tab pane: the handler with its two scroll bars; dispose clears it.
     */
    protected ViewContainer viewContainer;
    /**
     * Started by the constructors at run time; dispose interrupts it.
     */
    DemoModeTimer demoTimer;

    /*
     * Product and version for about box.
     */
    String product = "edit-on JavaBean SDK";
    /**
     * Printed with the version by createEditorPanel and used in the banner when product is not the
     * default name.
     */
    String productVersion = null;
    /**
     * Holds the split pane under the key splitpane once setSplitView has built it, so later calls
     * reuse the same pane and table.
     */
    HashMap components = new HashMap();
    /**
     * Static, so every bean instance shares it: the colour setters hold it while they rebuild
     * component UIs with temporarily changed UIManager defaults, keeping two beans from
     * interleaving those changes.
     */
    public static Object uiLock = new Object();
    /**
     * Created on the first addSizeListener; WidthMonitor measures and fires only while it holds at
     * least one listener.
     */
    private List sizeListeners = null;
    /**
     * Each entry is a three-element list: the callback, then the character count and the
     * undo-history version last seen for it.
     */
    private List updateCallbacks = null;

    /**
     * Order matters here: the panel must exist before settings can take it as handler, and the
     * core must be set before the template or the spell options are touched.
     */
    public
    EditorBean() {
        createEditorPanel();
        settings = new EditorSettings(this);
        settings.setDialogOwner(this);
        settings.setHandler(editorPanel);
        // The core is the panel's editor toolkit, taken through the handler just set.
        settings.setCore(settings.getHandler().getEditorToolkit());
        // The core is marked not ready while templates load; openDocument and replaceRange set it
        // ready again after a load.
        settings.getCore().setReady(false);
        settings.getCore().setEditorOptions(settings.getSpellSettings());
        // Load default template
        try {
            setTemplate(settings.getCore().getDefaultTemplate(), false);
            loadDefaultTemplate();
        } catch (Exception ex) {
        }
        // At design time initialize is not called here; built stays false and the first paint runs
        // it instead. At run time the timer thread starts inside its own constructor and first
        // waits 120000 ms, two minutes.
        if (!Beans.isDesignTime()) {
            // Schedule timed runnable for demo mode handling
            demoTimer = new DemoModeTimer(120000);
            initialize();
            built = true;
        }
        // From here on the flag-style setters apply directly instead of queueing.
        initialized = true;
        // Each time the inner panel gains focus, resetSpellcheck resets the core's editor mode for
        // the current source-view state.
        editorPanel.addFocusListener(new FocusListener() {
            public void focusLost(FocusEvent e) {
            }

            public void focusGained(FocusEvent e) {
                EditorBean.this.resetSpellcheck();
            }
        });
    }

    /**
     * @param baseUrlValue base URL
     * @param localeCodeValue locale code
     * @param localeUrlValue locale URL
     * @param template template URL
     */
    public
    EditorBean(String baseUrlValue, String localeCodeValue, String localeUrlValue,
              String template) {
        // Chains with no DTD base and, through the next constructor, the default product name.
        this(baseUrlValue, localeCodeValue, localeUrlValue, template, null);
    }

    public
    EditorBean(String baseUrlValue, String localeCodeValue, String localeUrlValue,
              String template, String dtdBase) {
        this(baseUrlValue, localeCodeValue, localeUrlValue,
                template, dtdBase, "edit-on JavaBean SDK");
    }

    /**
     * A null or unknown productName falls back to the default name, since only the two strings
     * checked below are accepted; the product decides the banner text of the error screen and
     * whether applyClassicMode runs at the end of initialize.
     */
    public
    EditorBean(String baseUrlValue, String localeCodeValue, String localeUrlValue,
              String template, String dtdBase, String productName) {
        /*
         * product can be "edit-on JavaBean SDK" or "edit-on Pro"
         */
        product =
                productName != null
                && (productName.equals("edit-on JavaBean SDK")
                || productName.equals("edit-on Pro"))
                ? productName : "edit-on JavaBean SDK";

        // The second createEditorPanel call covers a first attempt that failed, because
        // createEditorPanel only prints its exception and leaves editorPanel null.
        createEditorPanel();
        settings = new EditorSettings(this);
        settings.setDialogOwner(this);
        if (editorPanel == null) {
            createEditorPanel();
        }
        settings.setHandler(editorPanel);
        settings.setCore(settings.getHandler().getEditorToolkit());
        settings.getCore().setReady(false);
        // Only non-null arguments replace the field defaults (locale en_US and an empty locale
        // URL), which initialize reads later in this constructor.
        if (baseUrlValue != null) {
            setBaseUrl(baseUrlValue);
        }
        if (localeCodeValue != null) {
            locale = localeCodeValue;
        }
        if (localeUrlValue != null) {
            localeUrl = localeUrlValue;
        }
        setDtdBase(dtdBase);
        settings.getCore().setEditorOptions(settings.getSpellSettings());
        // A template argument is read as a source location; a read failure is printed and recorded
        // for paint, and no template text is applied in that case.
        if (template != null) {
            String templateText = null;
            try {
                templateText = settings.getCore().readSource(template, null);
            } catch (Exception ex) {
                ex.printStackTrace();
                errorTitle = "Error in loading Template";
                errorDetail = ex.toString();
            }
            if (templateText != null) {
                setTemplateText(templateText);
            }
        } else {
            // With no template argument the core's default template is applied, and any failure is
            // swallowed.
            try {
                setTemplateText(settings.getCore().getDefaultTemplate());
            } catch (Exception ex2) {
            }
        }
        // The core's default template is then loaded as the document text, whatever happened
        // above.
        try {
            loadDefaultTemplate();
        } catch (Exception ex) {
        }
        if (!Beans.isDesignTime()) {
            // Schedule timed runnable for demo mode handling
            demoTimer = new DemoModeTimer(120000);
            initialize();
            built = true;
        }
        initialized = true;
    }

    /**
     *@return accessible context
     */
    @Override
    public
    AccessibleContext getAccessibleContext() {
        // Created lazily on first request and then kept in the inherited accessibleContext field.
        if (accessibleContext == null) {
            accessibleContext = new AccessibleEditorBean();
        }
        return accessibleContext;
    }

    /**
     * Any construction failure is printed and leaves editorPanel as it was; the version line is
     * printed only at run time, using the product the constructor has already chosen.
     */
    protected void
    createEditorPanel() {
        try {
            editorPanel = new EditorPanel();
            if (!Beans.isDesignTime()) {
                editorPanel.printVersion(product, version, productVersion);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Split view toggle.
     *
     *@param splitOn whether the change table is shown below the tabs
     */
    protected void
    setSplitView(boolean splitOn) {
        // Turning on builds the split pane once, with tabs above and the change table below (0 is
        // JSplitPane's vertical split), and reuses it on later calls; turning off acts only when
        // the split pane is the bean's first child. Either way the panel colour is reapplied so
        // the swapped components get it, then the bean is laid out again.
        JSplitPane splitPane = (JSplitPane) components.get("splitpane");
        if (splitOn) {
            if (splitPane == null) {
                ChangeTablePanel table = new ChangeTablePanel();
                // Passing tabs to JSplitPane adds it there, and AWT removes it from this bean as
                // part of that add.
                splitPane = new JSplitPane(0, tabs, table);
                splitPane.setOneTouchExpandable(true);
                components.put("splitpane", splitPane);
            } else {
                ((ChangeTablePanel) splitPane.getBottomComponent()).
                        refresh(true);
                // On later calls tabs moves back into the split pane only when it is this bean's
                // first child, that is after a previous switch off.
                if (getComponent(0) != null &&
                    getComponent(0) instanceof TabbedEditorPane) {
                    remove(tabs);
                    splitPane.setTopComponent(tabs);
                }
            }
            // Each part gets half the height, and extra space is shared equally when the bean is
            // resized.
            splitPane.setDividerLocation(0.5);
            splitPane.setResizeWeight(0.5);
            // Added under the card name splitPane of the bean's CardLayout.
            add(splitPane, "splitPane");
            ((ChangeTablePanel) splitPane.getBottomComponent()).
                    setActive(true);
            // add the updater after the panel had been added to the bean
            settings.getCore().addChangeRange((
                    ChangeTablePanel) splitPane.getBottomComponent());
        } else if (getComponent(0) instanceof JSplitPane) {
            // The table stops receiving change ranges before it is removed and deactivated.
            settings.getCore().removeChangeRange((ChangeTablePanel)
                    splitPane.getBottomComponent());
            remove(splitPane);
            ((ChangeTablePanel) splitPane.getBottomComponent()).
                    setActive(false);
            add(tabs, "tabPanel");
        }
        // Reapplying the colour runs updateComponentTreeUI over the whole bean, including the
        // split pane or the tabs just added.
        setPanelColor(settings.getCore().getDisplaySettings().getPanelColor());
        validate();
        repaint();
    }

    /**
     * Returns bottom panel of split area.
     *
     * @return panel if split area present, null otherwise
     */
    public ChangeTablePanel
    getBottomPanel() {
        if (components.get("splitpane") != null) {
            return (ChangeTablePanel) ((JSplitPane) components.get("splitpane"))
              .getBottomComponent();
        }
        return null;
    }

    public String
    getVersion() {
        return version;
    }

    public void
    setVersion(String version) {
        this.version = version;
    }

    /**
     * The document type declaration of the loaded document, or null.
     */
    public String
    getDocumentType() {
        return settings.getDocumentType();
    }

    /**
     * Sets the flag the API calls are checked against while the document view is locked; the
     * applet sets it around each call it makes through its scripting API.
     */
    public void
    setApiWritable(boolean flag) {
        // The guard pairs this flag with the handler lock; loadSource also needs spell-check mode
        // off before it gives up.
        readOnly = flag;
    }

    public EditorActionHandler
    getController() {
        // The EditorActionHandler that initialize registers; null before initialize or when it
        // stopped early, so addBeanListener and the state events need a built bean.
        return settings.getFilters();
    }

    /**
     * Both directions use the same serializer type, so the field order written by writeState is
     * the order readState expects.
     */
    public void
    writeExternal(ObjectOutput out) throws IOException {
        if (stateSerializer == null) {
            stateSerializer = new StateSerializer();
        }
        stateSerializer.writeState(out);
    }

    public void
    readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        if (stateSerializer == null) {
            stateSerializer = new StateSerializer();
        }
        stateSerializer.readState(in);
    }

    @Override
    public Dimension
    getMinimumSize() {
        return minimumSize;
    }

    @Override
    public Dimension
    getPreferredSize() {
        return preferredSize;
    }

    @Override
    public void
    setSize(int width, int height) {
        super.setSize(width, height);
        // Remembering the size as preferred keeps layout managers from shrinking the bean back to
        // 200 by 200; for example setSize(640, 480) makes getPreferredSize return 640 by 480.
        preferredSize = new Dimension(width, height);
    }

    @Override
    public void
    setSize(Dimension d) {
        super.setSize(d);
        preferredSize = d;
    }

    /**
     * Initializes the editor
     */
    private void
    initialize() {
        // Locale loading comes first: without a language nothing else is built and the method
        // returns, leaving tabs null and the error fields set for paint. After that it wires one
        // EditorActionHandler to every panel event source, builds the tab pane with page 0 and
        // optionally page 1, registers the dialog context, installs the width and callback
        // monitors and replays design-time properties.
        settings.setView(settings.getCore().getDisplaySettings());
        try {
            boolean localeLoaded = false;
            // A non-blank locale URL takes priority and is resolved against the document base; if
            // its language base is not valid the error is recorded but the locale code is still
            // tried, and the recorded error stays even when the code then loads.
            if (localeUrl != null && localeUrl.trim().length() > 0) {
                localeUrl = resolveUrl(localeUrl);
                settings.setLanguage(settings.getCore()
                                         .createLangBase(localeUrl));
                if (!settings.getLanguage().isValid()) {
                    errorTitle = "Locale URL is not valid";
                    errorDetail = "Please set LocaleURL Applet Parameter with a valid Locale URL";
                } else {
                    localeLoaded = true;
                }
            }
            if (!localeLoaded) {
                // Only four codes have bundled files; for example de_DE loads
                // locale/locale_de_DE.xml next to this class, and any other code records an error
                // and loads nothing.
                String langCode = locale;
                if (langCode == null) {
                    langCode = "en_US";
                }
                if (langCode != null &&
                    (langCode.equals("en_US")
                     || langCode.equals("de_DE")
                     || langCode.equals("es_ES")
                     || langCode.equals("fr_FR"))
                    ) {
                    URL localeFile = UrlResolver.resolveResource(EditorBean.class,
                            "locale/locale_" + langCode + ".xml", null);

                    String langString = settings.getCore().
                                             readSource(localeFile.toString(),
                            null);
                    // A null text sets no language; if none was set before, initialize ends at the
                    // check below without an error message.
                    if (langString != null) {
                        LangBase l = settings.getCore().loadLangBase(
                                langString);
                        if (l != null && l.isValid()) {
                            settings.setLanguage(l);
                        } else {
                            errorTitle = "Locale code is not valid";
                            errorDetail = "Please set LocaleCode Property with a valid Locale code";
                        }
                    }
                } else {
                    // Invalid Locale Code has been set.
                    errorTitle = "Locale code is not valid";
                    errorDetail =
                            "Please set LocaleCode Property with a valid Locale code";
                }
            }
        } catch (FileNotFoundException fileNotFoundException) {
            // A missing file or any other failure stops initialize here; the callers still mark
            // the bean built, so paint shows the recorded error instead of trying again.
            errorTitle = "Locale file not found.";
            errorDetail = fileNotFoundException.getMessage();
            return;
        } catch (Exception ex) {
            errorTitle = "The following Exception was thrown when parsing Locale:";
            errorDetail = ex.toString();

            ex.printStackTrace();
            return;
        }
        if (settings.getLanguage() == null) {
            return;
        }
        // The display is the core's selection, the CaretState that the caret-based API calls read
        // offsets from.
        settings.setDisplay(settings.getCore().getSelection());

        // Create input handler and register it at all event sources
        EditorActionHandler controller = new EditorActionHandler(settings);
        // The same controller receives selection, mouse, update and key events, listens on the
        // core and is stored as the settings' filters, which getController returns.
        editorPanel.addSelectionListener((EditListener) controller);
        editorPanel.addMouseMotionListener(controller);
        editorPanel.addMouseListener(controller);
        editorPanel.addUpdateListener((UpdateListener) controller);
        editorPanel.addKeyListener(controller);
        settings.getCore().setListener(controller);
        settings.setFilters(controller);
        // The popup both listens for mouse clicks on the handler and is the core's state object.
        SpellCheckPopup pop = new SpellCheckPopup(settings);
        settings.getHandler().addMouseListener(pop);
        settings.getCore().setState(pop);

        // Create whole editor panel
        setLayout(new CardLayout());
        // The CardLayout set just above lets the bean swap whole views: the tab pane, the split
        // pane or a detached tab each go in under their own card name. It is a java.awt class, so
        // the design-time check in setLayout accepts it.
        tabs = new TabbedEditorPane(settings);
        settings.setTabs(tabs);

        // Page 0 is the view container, titled from the PN_WYG language key; applyViewBorder needs
        // viewContainer set first.
        viewContainer = new ViewContainer();
        applyViewBorder();
        settings.getTabs().addPage(
                new String(settings.getLanguage().getString("PN_WYG")),
                viewContainer, 0);
        // Page 1 exists only when the source view is enabled; its line wrap follows the
        // hide-toolbar flag, which is what the SourceLineWrap property sets.
        if (settings.isSourceViewEnabled()) {
            sourceViewPresent = true;
            HtmlEditorScrollPane sourceEditor = new HtmlEditorScrollPane(settings);
            settings.setTextModelFrom(sourceEditor);
            if (settings.isHideToolbar()) {
                settings.getTextModel().setLineWrap(true);
            }
            settings.getTabs().addPage(
                    new String(settings.getLanguage().getString("PN_SRCV")),
                    settings.getTextModel(), 1);
        }
        // Tab changes reach the controller, the undo manager and the handler.
        tabs.addListener(controller);
        tabs.addListener((IndexListener) settings.getUndoManager());
        tabs.addListener(settings.getHandler());
        add(tabs, "tabPanel");

        // registerBeanObjects needs the language and settings prepared above, and it also applies
        // any dialog class names set before this point.
        registerBeanObjects();
        settings.getHandler().addModifierListener(settings.getUndoManager());
        // Page 0 starts selected. built is still false here, so setToolbarVisible only stores the
        // flag in the settings without a controller refresh.
        settings.getTabs().selectPage(0);
        setToolbarVisible(toolbarVisible);
        // Both monitors hear editor updates: one tracks the measured width for size listeners, the
        // other runs the update callbacks.
        WidthMonitor widthMonitor = new WidthMonitor();
        CallbackNotifier callbackNotifier = new CallbackNotifier();
        editorPanel.addUpdateListener(widthMonitor);
        editorPanel.addUpdateListener(callbackNotifier);
        // finishInit marks the bean built before replaying design-time properties, so the replayed
        // setters act instead of queueing again.
        finishInit();
        // At design time the view is put into spell-check mode (read-only) with repaint off; at
        // run time the default product switches to the classic icon theme.
        if (Beans.isDesignTime()) {
            suspendRepaint();
            setSpellCheckOn(true);
        } else if (product.equals("edit-on JavaBean SDK")) {
            applyClassicMode();
        }
    }

    private void
    finishInit() {
        // Sets built and replays the design-time property map when one exists; at run time there
        // is no map, so only the flag changes.
        built = true;
        if (hasPendingProperties()) {
            applyPendingProperties();
        }
    }

    /**
     * Returns whether properties set at design time are kept for later.
     *
     * @return true if there is such a store, false otherwise.
     */
    private final boolean
    hasPendingProperties() {
        return null != pendingProperties;
    }

    /**
     * Replays queued properties in insertion order. Each applyPendingProperty removes its entry,
     * so the size normally drops by one per step; if a step leaves the size unchanged the pass
     * breaks and the outer loop starts a new pass, bounded by remaining. With three entries
     * remaining goes 2, 1, 0 as one pass applies all three, and the next outer step sees 0 and
     * returns.
     */
    private final void
    applyPendingProperties() {
        int remaining = pendingProperties.size();
        while (true) {
            int current = remaining;
            remaining = current - 1;
            if (current <= 0) {
                return;
            }
            int oldSize = pendingProperties.size();
            boolean first = true;
            Iterator iterator = pendingProperties.entrySet().iterator();
            while (iterator.hasNext()) {
                if (first) {
                    first = false;
                } else {
                    int newSize = pendingProperties.size();
                    // stop as soon as applying a property made no progress
                    if (!(oldSize > newSize)) {
                        break;
                    }
                    // remaining follows what is left, so the outer loop runs no more passes than
                    // there are entries.
                    remaining = newSize - 1;
                    oldSize = newSize;
                }
                applyPendingProperty(iterator);
            }
        }
    }

    /**
     * Removes the entry before invoking its write method, so a setter that fails is not retried;
     * failures are only printed.
     */
    private final void
    applyPendingProperty(Iterator iterator) {
        Map.Entry e = (Map.Entry) iterator.next();
        Object p = e.getKey();
        Object value = e.getValue();

        iterator.remove();
        try {
            ((PropertyDescriptor) p).getWriteMethod().invoke(this,
                    new Object[] {value});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null when there is no store, it is empty, or the property was never queued; callers
     * then use the live value.
     */
    private Object
    getPendingProperty(PropertyDescriptor pd) {
        return hasPendingProperties() && !pendingProperties.isEmpty()
               ? pendingProperties.get(pd) : null;
    }

    /**
     * Returns false when there is no design-time store, telling the caller to apply the value
     * itself. With removeNull a null value deletes the queued entry; otherwise the value, null
     * included, is stored and replaces an earlier one for the same property.
     */
    private boolean
    setPendingProperty(PropertyDescriptor pd, Object value,
                       boolean removeNull) {
        if (!hasPendingProperties()) {
            return false;
        }
        if (removeNull && null == value) {
            pendingProperties.remove(pd);
        } else {
            pendingProperties.put(pd, value);
        }
        return true;
    }

    /**
     * Called at the end of initialize for the default product at run time; the false argument goes
     * to the settings unchanged.
     */
    void
    applyClassicMode() {
        settings.setIconTheme("classic", false);
    }

    /**
     * Render images
     *
     * @return the rendered image, or null if the license has expired
     */
    public Image
    renderImage(String image, Dimension size, Dimension insets,
                Component component) {
        // Returns null while the spell checker is marked modified but not ready, the state
        // DemoModeTimer can set and that getText, getContent and getRawContent answer with empty
        // text; otherwise the core renders.
        if (!settings.getSpellChecker().isReady()
            && settings.getSpellChecker().isModified()) {
            return null;
        }

        return settings.getCore().renderImage(image, size, insets, component);
    }

    /**
     * calculates the absolute Path
     *
     * @param resultUrl url to resolve
     *
     * @return absolute Path
     */
    public String resolveUrl(String resultUrl) {
        if (resultUrl == null) {
          throw new IllegalArgumentException("paramater can't be null");
        }
        try {
            if ((settings.getCore().getDocumentBase() != null) && (!settings.getCore().getDocumentBase().equalsIgnoreCase(""))) {
                resultUrl = new URL(new URL(settings.getCore().getDocumentBase()), resultUrl).toString();
            } else {
                resultUrl = new URL(resultUrl).toString();
            }
        } catch (MalformedURLException e) {
            resultUrl = "file:/" + resultUrl;
        }
        return resultUrl;
    }

    /**
     * Does nothing before the bean is built; otherwise deactivates the panel and disables the
     * pages. The API methods call it after their work at design time, and setSpellCheckOn(true)
     * calls it at any time.
     */
    void
    suspendRepaint() {
        if (built) {
            editorPanel.setActive(false);
            settings.getTabs().disableAllPages();
            settings.getTabs().repaint();
        }
    }

    /**
     * Undoes suspendRepaint; setSpellCheckOn(false) calls it when the API flag is clear.
     */
    void
    resumeRepaint() {
        if (built) {
            editorPanel.setActive(true);
            settings.getTabs().enableAllPages();
            settings.getTabs().repaint();
        }
    }

    /**
     * Reads text from the URL in the given encoding without loading it into the editor. It returns
     * null when the handler is locked, the API flag is set and spell-check mode is off. A missing
     * file is recorded in the error fields for paint and rethrown; other read failures pass
     * straight through.
     */
    public String
    loadSource(String urlName, String encoding) throws Exception {
        if (settings.getHandler().isLocked() && !editorPanel.isMouseSelectAllowed() && readOnly) {
            return null;
        }
        String rc;
        try {
            rc = settings.getCore().readSource(urlName, encoding);
        } catch (FileNotFoundException ex) {
            errorTitle = "File not found exception:";
            errorDetail = ex.toString();
            if (Beans.isDesignTime()) {
                suspendRepaint();
            }
            throw ex;
        }
        if (Beans.isDesignTime()) {
            suspendRepaint();
        }
        return rc;
    }

    @Override
    public void
    setLayout(LayoutManager layout) {
        // At design time only layouts whose class name starts with java (java.awt and javax.swing
        // included) are accepted; any other raises IllegalArgumentException.
        if (Beans.isDesignTime() && !layout.getClass().getName().startsWith("java")) {
            throw new IllegalArgumentException();
        }
        super.setLayout(layout);
    }

    @Override
    public void
    paint(Graphics g) {
        // The normal children paint first; with an error recorded they are removed and covered by
        // the error screen, so the editor shows again only after something re-adds them, as
        // setLicenseKey and setConfigFile do at design time.
        super.paint(g);
        if (errorTitle != null && errorDetail != null) {
            removeAll();
            Dimension c = getSize();

            // The three lines are centred horizontally and stacked around the middle: in a 400 by
            // 300 bean with a 16 pixel font height and a 100 pixel wide line, x is 150 and the
            // baselines are 142, 158 and 174.
            Font bigBold = new Font("SansSerif", Font.BOLD, 12);

            FontMetrics fm = g.getFontMetrics(bigBold);
            String copyright;

            // The banner names the version for the default product, and product with
            // productVersion otherwise.
            if (product.equalsIgnoreCase("edit-on JavaBean SDK")) {
                copyright =
                        "edit-on\u00ae JavaBean Version " + version
                        + " (c) 2000-2014 Sample Vendor Ltd";
            } else {
                copyright = product + " " + productVersion
                        + " (c) 2000-2014 Sample Vendor Ltd";
            }
            String errTitle = "";
            String errDet = "";

            if (errorTitle != null) {
                errTitle = errorTitle;
            }
            if (errorDetail != null) {
                errDet = errorDetail;
            }
            // Both strings go to standard output on each paint while the error stays recorded.
            System.out.println(errTitle);
            System.out.println(errDet);

            g.setColor(background);
            g.fillRect(0, 0, c.width, c.height);
            g.setColor(textColor);
            g.setFont(bigBold);
            g.drawString(copyright,
                               (c.width / 2) - (fm.stringWidth(copyright) / 2),
                               (c.height / 2) - (fm.getHeight() / 2));
            g.drawString(errTitle,
                               (c.width / 2) - (fm.stringWidth(errTitle) / 2),
                               (c.height / 2) + (fm.getHeight() / 2));
            g.drawString(errDet,
                               (c.width / 2) - (fm.stringWidth(errDet) / 2),
                               (c.height / 2) + (fm.getHeight() / 2) +
                               (fm.getHeight()));
        }
        // Complete initialization if necessary
        if (!built) {
            // Design-time lazy start: the first paint builds the editor, and a repaint is queued
            // on the event thread so the newly added children get painted.
            initialize();
            built = true;
            validate();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    EditorBean.this.repaint();
                }
            });
        }
        // Startup listeners are told once, on the first paint with no recorded error; a paint with
        // an error postpones it.
        if (!startupChecked && errorTitle == null && errorDetail == null) {
            startupChecked = true;
            notifyStartup(new BeanEvent(this));
        }
    }

    /**
     * Uses the bean's encoding and the decimal-entity flag, which is the toolkit's entity-disabled
     * flag. The guard on the next lines is the common one in this class: while the handler is
     * locked and the API flag from setApiWritable is set, it returns null instead of doing the
     * work.
     */
    public String
    formatText(String rawXML) {
        if (settings.getHandler().isLocked() && readOnly) {
            return null;
        }

        String rc = DocumentEditor.formatText(rawXML, settings.getEncoding(),
                useDecimalEntitiesOnly());

        if (Beans.isDesignTime()) {
            suspendRepaint();
        }
        return rc;
    }

    /**
     * escapes rawXML text
     *
     * @param rawXML text to escape
     */
    public String
    escapeText(String rawXML) {
        // Same guard and design-time repaint handling as formatText, without encoding options.
        if (settings.getHandler().isLocked() && readOnly) {
            return null;
        }

        String rc = DocumentEditor.escapeText(rawXML);
        if (Beans.isDesignTime()) {
            suspendRepaint();
        }
        return rc;
    }

    /**
     * Loads the user preferences (the start calls it once the configuration is read).
     */
    public void
    initDocument() {
        if (settings.getHandler().isLocked() && readOnly) {
            return;
        }
        settings.loadDefaultPreferences();
    }

    /**
     * Applies the display options of the user preferences (all characters, table grid).
     */
    public void
    initComponents() {
        if (settings.getHandler().isLocked() && readOnly) {
            return;
        }
        settings.applyDisplayOptions();
    }

    public void
    undo() {
        if (settings.getHandler().isLocked() && readOnly) {
            return;
        }
        // Undo and redo go to the settings, which own the undo manager that initialize registers
        // with the tabs and the handler.
        settings.undo();
    }

    public void
    redo() {
        if (settings.getHandler().isLocked() && readOnly) {
            return;
        }
        settings.redo();
    }

    public void
    refreshView() {
        if (settings.getHandler().isLocked() && readOnly) {
            return;
        }
        settings.refresh();
    }

    public void
    setDocumentProperties(Properties p) {
        if (settings.getHandler().isLocked() && readOnly) {
            return;
        }
        // Replaces the user preferences that initDocument and initComponents load and apply.
        settings.setPreferences(p);
    }

    public Properties
    getDocumentProperties() {
        return settings.getPreferences();
    }

    /**
     * The dialog manager receives the bean context, the spell view, the language and the settings
     * under fixed keys; applyDialogClasses needs that manager, so it runs after setActions.
     */
    private void
    registerBeanObjects() {
        Hashtable hld = new Hashtable();
        hld.put("bean", settings.getContext());
        hld.put("windowsetting", settings.getSpellView());
        hld.put("langbase", settings.getLanguage());
        hld.put("application", settings);
        settings.setActions(new DialogManager(hld));
        applyDialogClasses();
    }

    @Override
    public void
    requestFocus() {
        // Focus goes to the inner editor panel, not to this container.
        editorPanel.requestFocus();
    }

    /**
     * @return base URL
     */
    public String
    getBaseUrl() {
        return editorPanel.getEditorToolkit().getBaseUrl();
    }

    /**
     * sets new base url
     *
     * @param baseUrl base url
     */
    public void
    setBaseUrl(String baseUrl) {
        // The base URL is stored as the last locale and in the toolkit; the current locale and the
        // toolkit's source URL follow it only when a current locale is already set. At design time
        // the bean is marked initialized so later flag-style setters apply directly.
        settings.setLastLocale(baseUrl);
        editorPanel.getEditorToolkit().setBaseUrl(baseUrl);
        if (settings.getCurrentLocale() != null) {
            settings.setCurrentLocale(baseUrl);
            editorPanel.getEditorToolkit().setSourceUrl(baseUrl);
        }
        if (Beans.isDesignTime()) {
            initialized = true;
            validate();
        }
    }

    public String
    getDefaultEncoding() {
        if (settings.getEncoding() != null) {
            return settings.getEncoding();
        }
        // With no encoding set an empty string is returned, so getDefaultEncoding never returns
        // null and writeState always writes this field as present.
        return new String();
    }

    public void
    setDefaultEncoding(String encoding) {
        settings.setEncoding(encoding);
    }

    public boolean
    isSpellcheckEnabled() {
        Object p;
        // Before the tab pane exists, a value queued at design time wins; otherwise the settings'
        // auto-spellcheck flag is reported.
        if (null == settings.getTabs()
            && null != (p = getPendingProperty(BeanProperties.SPELLCHECK_ENABLED))) {
            return ((Boolean) p).booleanValue();
        }
        return settings.isAutoSpellcheck();
    }

    public void
    setSpellcheckEnabled(boolean spellcheck) {
        // Queues while there is no tab pane and a design-time store exists; an unchanged value
        // does nothing. The same flag makes loadContent wrap content with the core's doctype and
        // getContent extract the body.
        if (null == settings.getTabs()
            && setPendingProperty(BeanProperties.SPELLCHECK_ENABLED,
                                  spellcheck ? Boolean.TRUE : Boolean.FALSE,
                                  false)) {
            return;
        }
        if (settings.isAutoSpellcheck() == spellcheck) {
            return;
        }
        settings.setSpellcheckOn(spellcheck);
        // On the source page the text model's stripWrapper runs right after the switch.
        if (settings.getTabs().getCurrentPageIndex() == 1) {
            settings.getTextModel().stripWrapper();
        }
    }

    public void
    setUpdating(boolean bool) {
        // The setter writes the settings' spell-suggest flag while isUpdating reads the core's
        // updating state; loadDocument and the content setters turn spell-suggest off around a
        // load while the core is updating.
        settings.setSpellSuggest(bool);
    }

    public boolean
    isUpdating() {
        return settings.getCore().isUpdating();
    }

    public boolean
    isSaved() {
        return settings.isSaved();
    }

    public void
    setToolbarVisible(boolean toolbarVisible) {
        // The settings always take the flag; the controller refresh runs only once built, because
        // the controller is created in initialize.
        settings.setToolbarVisible(toolbarVisible);
        if (built) {
            settings.getFilters().refresh();
        }
    }

    public boolean
    isBodyOnly() {
        // BodyOnly, ExportAsNumerical and useDecimalEntitiesOnly all read and write the toolkit's
        // entity-disabled flag.
        return editorPanel.getEditorToolkit().isEntityDisabled();
    }

    public void
    setBodyOnly(boolean bodyOnly) {
        // Before the constructor finishes, the value is queued for applyPendingSettings.
        if (initialized) {
            editorPanel.getEditorToolkit().setEntityDisabled(bodyOnly);
        } else {
            hasPendingBodyOnly = true;
            pendingBodyOnly = bodyOnly;
        }
    }

    public void
    setSmartIndent(boolean smartIndent) {
        // SmartIndent and StatusBarShown are one property: both reach the toolkit's indent flag.
        setStatusBarShown(smartIndent);
    }

    public boolean
    isSmartIndent() {
        return isStatusBarShown();
    }

    public void
    setExportAsNumerical(boolean exportAsNumerical) {
        setBodyOnly(exportAsNumerical);
    }

    public boolean
    useDecimalEntitiesOnly() {
        return isBodyOnly();
    }

    public void
    setNewDocumentDialog(boolean newDocumentDialog) {
        this.newDocumentDialog = newDocumentDialog;
    }

    public boolean
    isNewDocumentDialog() {
        return newDocumentDialog;
    }

    public void
    setImageBase(String imageBase) {
        // ImageBase is an alias of Theme; getTheme returns the imageBase field.
        setTheme(imageBase);
    }

    public String
    getImageBase() {
        return getTheme();
    }

    public boolean
    isEditingEnabledFlag() {
        // EditingEnabledFlag and TableNbspFill share the toolkit's table nbsp-fill flag.
        return editorPanel.getEditorToolkit().isTableNbspFill();
    }

    public void
    setEditingEnabledFlag(boolean editable) {
        if (initialized) {
            editorPanel.getEditorToolkit().setTableNbspFill(editable);
        } else {
            hasPendingEditing = true;
            pendingEditing = editable;
        }
    }

    public String
    getTheme() {
        return imageBase;
    }

    public void
    setTheme(String theme) {
        // Before initialization theme and layout name are queued together with the same value, and
        // setLayoutName does the same, so the later call wins for both: setTheme(a) then
        // setLayoutName(b) replays as theme b and layout b. After initialization only the
        // imageBase field changes.
        if (initialized) {
            imageBase = theme;
        } else {
            hasPendingTheme = true;
            pendingTheme = theme;
            hasPendingLayout = true;
            pendingLayout = theme;
        }
        if (Beans.isDesignTime()) {
            suspendRepaint();
        }
    }

    public String
    getLayoutName() {
        return base;
    }

    public void
    setLayoutName(String layoutName) {
        if (initialized) {
            base = layoutName;
        } else {
            hasPendingLayout = true;
            pendingLayout = layoutName;
            hasPendingTheme = true;
            pendingTheme = layoutName;
        }
        if (Beans.isDesignTime()) {
            suspendRepaint();
        }
    }

    public boolean
    isPreviewFlag() {
        // PreviewFlag and NbspFill share the toolkit's nbsp-fill flag.
        return editorPanel.getEditorToolkit().isNbspFill();
    }

    public void
    setPreviewFlag(boolean previewFlag) {
        if (initialized) {
            editorPanel.getEditorToolkit().setNbspFill(previewFlag);
        } else {
            hasPendingPreview = true;
            pendingPreview = previewFlag;
        }
    }

    public String
    getSourceUrl() {
        return editorPanel.getEditorToolkit().getCurrentFile();
    }

    public void
    setSourceUrl(String sourceUrl) throws Exception {
        if (built) {
            if (initialized) {
                try {
                    URL baseUrl = null;
                    try {
                        baseUrl = new URL(getBaseUrl());
                    } catch (Exception ex) {
                    }

                    editorPanel.getEditorToolkit().setCurrentFile(
                            new URL(baseUrl, sourceUrl).toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    throw ex;
                }
            } else {
                hasPendingSource = true;
                pendingSourceUrl = sourceUrl;
            }
        }
        if (Beans.isDesignTime()) {
            suspendRepaint();
        }
    }

    public boolean
    isCaptionEnabled() {
        // CaptionEnabled and CustomColorsOnly both use the settings' hidden flag, kept as a
        // Boolean object.
        return settings.getHiddenFlag().booleanValue();
    }

    public void
    setCaptionEnabled(boolean cap) {
        settings.setHiddenFlag(new Boolean(cap));
    }

    public boolean
    isClipboardFlag() {
        return settings.getClipboardFlag().booleanValue();
    }

    public void
    setClipboardFlag(boolean cb) {
        settings.setClipboardFlag(new Boolean(cb));
    }

    public int
    getZoomLevel() {
        // ZoomLevel and MaxUndoRedoSteps both read and write the toolkit's history capacity.
        return editorPanel.getEditorToolkit().getHistoryCapacity();
    }

    public void
    setZoomLevel(int pendingZoom) {
        if (initialized) {
            editorPanel.getEditorToolkit().setHistoryCapacity(pendingZoom);
        } else {
            hasPendingZoom = true;
            this.pendingZoom = pendingZoom;
        }
        if (Beans.isDesignTime()) {
            suspendRepaint();
        }
    }

    public boolean
    isGridShown() {
        // GridShown and OldFontStyleMode share the toolkit's old-font-style mode.
        return editorPanel.getEditorToolkit().isOldFontStyleMode();
    }

    public void
    setGridShown(boolean grid) {
        if (initialized) {
            editorPanel.getEditorToolkit().setOldFontStyleMode(grid);
        } else {
            hasPendingGrid = true;
            pendingGrid = grid;
        }
    }

    public boolean
    isStatusBarShown() {
        return editorPanel.getEditorToolkit().isIndentEnabled();
    }

    public void
    setStatusBarShown(boolean statusBar) {
        if (initialized) {
            editorPanel.getEditorToolkit().setIndentEnabled(statusBar);
        } else {
            hasPendingStatusBar = true;
            pendingStatusBar = statusBar;
        }
    }

    public boolean
    isSplit() {
        return split;
    }

    /**
     * Shows the selected tab content alone, without the tab pane, or
     * puts it back into the tab pane.
     */
    public void
    setSplit(boolean splitOn) {
        // Repeated or re-entrant calls change nothing, and so do calls before the bean is built,
        // in which case split also keeps its old value.
        if (changingSplit) {
            return;
        }
        if (split == splitOn) {
            return;
        }
        if (built) {
            split = splitOn;
            if (splitOn) {
                // The selected component, its index and its title are saved so they can be put
                // back; the tab pane stops listening to its own change events while its content is
                // moved out.
                splitContent = tabs.getCurrentComponent();
                selectedTabIndex = tabs.getSelectedIndex();
                tabTitles = new String[] {tabs.getTitleAt(selectedTabIndex)};
                tabs.removeChangeListener(tabs);
                remove(tabs);
                // setOverride lets the tab pane keep answering for the detached page; the content
                // is then shown as a card under its tab title.
                tabs.setOverride(selectedTabIndex, splitContent, tabTitles);
                add(splitContent, tabTitles[0]);
            } else {
                // Restoring puts the content back at its old index with its old title, reselects
                // it and shows the tab pane again before the change listener is re-added.
                remove(splitContent);
                tabs.add(splitContent, tabTitles[0], selectedTabIndex);
                tabs.selectPage(selectedTabIndex);
                add(tabs, "tabPanel");
                tabs.addChangeListener(tabs);
            }
            validate();
            // Auto-save is off while the view is split and back on when it is rejoined.
            settings.setAutoSave(!splitOn);
        }
    }

    public void
    setPanelColor(Color color) {
        // Before initialization the colour is queued. After it, the colour is stored in the
        // display settings and written into UIManager as ColorUIResource values so a later UI
        // rebuild may replace them; the tree is rebuilt under uiLock and the look-and-feel
        // defaults are put back so components rebuilt later elsewhere get their usual colours.
        if (initialized) {
            settings.getCore().getDisplaySettings().setPanelColor(color);
            UIManager.put("Panel.background", new ColorUIResource(color));
            // The current tab colours are put in as well, so the rebuild keeps the tab pane on the
            // bean's own values.
            UIManager.put("TabbedPane.selected", new ColorUIResource(getTabSelectedColor()));
            UIManager.put("TabbedPane.background", new ColorUIResource(getTabBackground()));
            UIManager.put("TableHeader.background", new ColorUIResource(color));
            UIManager.put("SplitPane.background", new ColorUIResource(color));
            synchronized (uiLock) {
                try {
                    SwingUtilities.updateComponentTreeUI(this);
                } catch (Throwable ex) {
                    // A failure in the UI rebuild is printed so the defaults below are still
                    // restored.
                    ex.printStackTrace();
                }
            }
            UIManager.put("Panel.background", UIManager.getLookAndFeel().getDefaults().get("Panel.background"));
            UIManager.put("TabbedPane.selected", UIManager.getLookAndFeel().getDefaults().get("TabbedPane.selected"));
            UIManager.put("TabbedPane.background",
                    UIManager.getLookAndFeel().getDefaults().get("TabbedPane.background"));
            UIManager.put("TableHeader.background",
                    UIManager.getLookAndFeel().getDefaults().get("TableHeader.background"));
            UIManager.put("SplitPane.background", UIManager.getLookAndFeel().getDefaults().get("SplitPane.background"));
            if (tabs != null) {
                // tabs.onShow runs after the defaults have been restored.
                tabs.onShow();
            }
            validate();
            repaint();
        } else {
            hasPendingPanelColor = true;
            pendingPanelColor = color;
        }
    }

    public Color
    getPanelColor() {
        return settings.getCore().getDisplaySettings().getPanelColor();
    }

    public Color
    getTabSelectedColor() {
        return settings.getCore().getDisplaySettings().getSelectedTabColor();
    }

    public void
    setTabSelectedColor(Color color) {
        // Same UIManager pattern as setPanelColor, limited to the tab and panel keys and skipped
        // when no tab pane exists yet; the colour itself is still stored.
        if (initialized) {
            settings.getCore().getDisplaySettings().setSelectedTabColor(color);
            if (tabs != null) {
                UIManager.put("TabbedPane.selected", new ColorUIResource(color));
                UIManager.put("Panel.background", new ColorUIResource(getPanelColor()));
                UIManager.put("TabbedPane.background", new ColorUIResource(getTabBackground()));
                synchronized (uiLock) {
                    try {
                        SwingUtilities.updateComponentTreeUI(this);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
                UIManager.put("TabbedPane.selected",
                        UIManager.getLookAndFeel().getDefaults().get("TabbedPane.selected"));
                UIManager.put("Panel.background", UIManager.getLookAndFeel().getDefaults().get("Panel.background"));
                UIManager.put("TabbedPane.background",
                        UIManager.getLookAndFeel().getDefaults().get("TabbedPane.background"));
                tabs.validate();
                tabs.repaint();
            }
            validate();
            repaint();
        } else {
            hasPendingSelectedColor = true;
            pendingSelectedColor = color;
        }
    }

    public Color
    getTabBackground() {
        return settings.getCore().getDisplaySettings().getTabBackground();
    }

    public void
    setTabBackground(Color color) {
        // Same pattern again for the unselected tab background.
        if (initialized) {
            settings.getCore().getDisplaySettings().setTabBackground(color);
            if (tabs != null) {
                UIManager.put("TabbedPane.background", new ColorUIResource(color));
                UIManager.put("Panel.background", new ColorUIResource(getPanelColor()));
                UIManager.put("TabbedPane.selected", new ColorUIResource(getTabSelectedColor()));
                synchronized (uiLock) {
                    try {
                        SwingUtilities.updateComponentTreeUI(this);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                }
                UIManager.put("TabbedPane.background",
                        UIManager.getLookAndFeel().getDefaults().get("TabbedPane.background"));
                UIManager.put("Panel.background", UIManager.getLookAndFeel().getDefaults().get("Panel.background"));
                UIManager.put("TabbedPane.selected",
                        UIManager.getLookAndFeel().getDefaults().get("TabbedPane.selected"));
                tabs.validate();
                tabs.repaint();
            }
            validate();
            repaint();
        } else {
            this.hasPendingTabBackground = true;
            this.pendingTabBackground = color;
        }
    }

    public Color
    getTabBorderColor() {
        return settings.getCore().getDisplaySettings().getBorderColor();
    }

    public void
    setTabBorderColor(Color color) {
        // The border colour needs no UIManager change; the tab pane's onFocus picks it up before
        // the tab pane and the bean are laid out again.
        if (initialized) {
            settings.getCore().getDisplaySettings().setBorderColor(color);
            if (tabs != null) {
                tabs.onFocus();
                tabs.validate();
                tabs.repaint();
            }
            validate();
            repaint();
        } else {
            hasPendingBorderColor = true;
            pendingBorderColor = color;
        }
    }

    public Color
    getTextColor() {
        return textColor;
    }

    public void
    setTextColor(Color textColor) {
        // Only the error screen in paint uses this colour, hence the repaint.
        this.textColor = textColor;
        repaint();
    }

    public Color
    getErrorBackground() {
        return background;
    }

    public void
    setErrorBackground(Color color) {
        background = color;
        repaint();
    }

    public Color
    getTabHighlightColor() {
        return settings.getCore().getDisplaySettings().getBrightColor();
    }

    public void
    setTabHighlightColor(Color color) {
        // Highlight and shadow colours reach the tab pane through onBlur; unlike the other colour
        // setters, no layout or repaint follows.
        if (initialized) {
            settings.getCore().getDisplaySettings().setBrightColor(color);
            if (tabs != null) {
                tabs.onBlur();
            }
        } else {
            hasPendingHighlightColor = true;
            pendingHighlightColor = color;
        }
    }

    public Color
    getTabShadowColor() {
        return settings.getCore().getDisplaySettings().getShadowColor();
    }

    public void
    setTabShadowColor(Color color) {
        if (initialized) {
            settings.getCore().getDisplaySettings().setShadowColor(color);
            if (tabs != null) {
                tabs.onBlur();
            }
        } else {
            hasPendingShadowColor = true;
            pendingShadowColor = color;
        }
    }

    public void
    setStyleSheet(String styleSheet) {
        // The same core call as applyStyle; getStyleSheet reads back the core's style sheet text.
        settings.getCore().applyStyleSheet(styleSheet);
    }

    public String
    getStyleSheet() {
        return settings.getCore().getStyleSheetText();
    }

    /** The base URL of the DTDs (the applet's DTDBASE, the constructor's fifth argument). */
    public void
    setDtdBase(String dtdBase) {
        this.dtdBase = dtdBase;
    }

    public String
    getDtdBase() {
        return dtdBase;
    }

    /**
     * At design time the code is only stored. Before build it is only stored for initialize. Once
     * built, an unsupported or null code raises an Exception after the field has already changed;
     * a supported one loads its bundled file, gives the language to the settings and dialogs,
     * renames both pages and refreshes the tabs.
     */
    public void
    setLocaleCode(String locale) throws Exception {
        this.locale = locale;
        if (Beans.isDesignTime()) {
            suspendRepaint();
            return;
        }
        if (built) {
            if (locale == null || !locale.equals("en_US") && !locale.equals("de_DE")
                    && !locale.equals("es_ES") && !locale.equals("fr_FR")) {
                throw new Exception("Locale code is not correct");
            }
            URL localeFile = UrlResolver.resolveResource(getClass(), "locale/locale_" + locale + ".xml", null);
            String langString = settings.getCore().readSource(localeFile.toString(), null);
            if (langString != null) {
                LangBase base = settings.getCore().loadLangBase(langString);
                settings.setLanguage(base);
                if (settings.getActions() != null) {
                    settings.getActions().setLangBase(base);
                }
                if (settings.getTabs() != null) {
                    // Titles for pages 0 and 1 come from the new language.
                    settings.getTabs().setPageTitle(0, base.getString("PN_WYG"));
                    settings.getTabs().setPageTitle(1, base.getString("PN_SRCV"));
                }
            }
            if (settings.getTabs() != null) {
                settings.getTabs().refresh();
            }
        }
    }

    public String
    getLocaleCode() {
        return locale;
    }

    /**
     * A null URL resolves as an empty string: with a document base that gives the base itself, and
     * without one resolveUrl returns file:/. Errors pass to the caller, but the finally block
     * still resumes core updates and refreshes the tabs.
     */
    public void
    setLocaleUrl(String localeUrl) throws Exception {
        this.localeUrl = localeUrl;
        if (Beans.isDesignTime()) {
            suspendRepaint();
            return;
        }
        if (built) {
            try {
                if (localeUrl == null) {
                    localeUrl = "";
                }
                String resolved = resolveUrl(localeUrl);
                LangBase base = settings.getCore().createLangBase(resolved);
                settings.setLanguage(base);
                settings.getActions().setLangBase(base);
                settings.getTabs().setPageTitle(0, base.getString("PN_WYG"));
                settings.getTabs().setPageTitle(1, base.getString("PN_SRCV"));
            } catch (Exception ex) {
                throw ex;
            } finally {
                settings.getCore().setUpdatesSuspended(false);
                settings.getTabs().refresh();
            }
        }
    }

    public String
    getLocaleUrl() {
        return localeUrl;
    }

    public void
    setCellPadding(int padding) {
        settings.setCellPadding(padding);
    }

    public int
    getCellPadding() {
        return settings.getCellPadding();
    }

    public void
    setFontSize(int size) {
        settings.setFontSize(size);
    }

    public int
    getFontSize() {
        return settings.getFontSize();
    }

    public void
    setFontName(String name) {
        settings.setFontName(name);
    }

    public String
    getFontName() {
        return settings.getFontName();
    }

    public void
    setUiConfig(String uiConfig) {
        // UiConfig and ResourcePath are the settings' spell configuration and spell path.
        settings.setSpellConfig(uiConfig);
    }

    public String
    getUiConfig() {
        return settings.getSpellConfig();
    }

    public void
    setResourcePath(String path) {
        settings.setSpellPath(path);
    }

    public String
    getResourcePath() {
        return settings.getSpellPath();
    }

    public Hashtable
    getStatistics() {
        // Returns the core's document information table, or null under the guard.
        if (settings.getHandler().isLocked() && readOnly) {
            return null;
        }
        Hashtable info = settings.getCore().getDocumentInfo();
        if (Beans.isDesignTime()) {
            suspendRepaint();
        }
        return info;
    }

    /**
     * The settings always take the flag, so initialize honours it when the bean is not built yet.
     * Once built, the source page is first left for page 0; if the tab pane then reports that the
     * state change is not allowed, the method stops with the flag already changed.
     */
    public void
    setSourceViewEnabled(boolean enabled) {
        settings.setSourceViewEnabled(enabled);
        boolean changed = false;
        if (built) {
            if (settings.getTabs().getCurrentPageIndex() == 1) {
                settings.getTabs().selectPage(0);
                if (!settings.getTabs().isStateChangeAllowed()) {
                    if (Beans.isDesignTime()) {
                        suspendRepaint();
                    }
                    return;
                }
            }
            // The page is added or removed only when presence and request differ; an existing text
            // model is reused, with its wrap set from the hide-toolbar flag.
            if (sourceViewPresent && !enabled) {
                sourceViewPresent = false;
                settings.getTabs().removePage(settings.getLanguage().getString("PN_SRCV"),
                        settings.getTextModel(), 1);
                changed = true;
            } else if (!sourceViewPresent && enabled) {
                sourceViewPresent = true;
                if (settings.getTextModel() == null) {
                    HtmlEditorScrollPane sourceEditor = new HtmlEditorScrollPane(settings);
                    settings.setTextModelFrom(sourceEditor);
                } else {
                    settings.getTextModel().setLineWrap(settings.isHideToolbar());
                }
                settings.getTabs().addPage(new String(settings.getLanguage().getString("PN_SRCV")),
                        settings.getTextModel(), 1);
                // Page 0 is selected again after the source page is added.
                settings.getTabs().selectPage(0);
                changed = true;
            }
            // With flat tabs and no source view a plain tab UI is installed; otherwise an
            // installed custom UI is removed. The tab pane's UI is rebuilt in both cases.
            if (settings.isFlatTabs() && !enabled) {
                settings.getTabs().setCustomUI((TabbedPaneUI) PlainTabbedPaneUI.createUI(settings.getTabs()));
                SwingUtilities.updateComponentTreeUI(settings.getTabs());
            } else if (settings.getTabs().getCustomUI() != null) {
                settings.getTabs().setCustomUI((TabbedPaneUI) null);
                SwingUtilities.updateComponentTreeUI(settings.getTabs());
            }
        }
        // Only an actual page change lays the bean out again and fires a state event through the
        // controller.
        if (changed) {
            settings.getTabs().validate();
            settings.getTabs().repaint();
            validate();
            repaint();
            getController().fireStateChanged(new EditorEvent(this));
        }
        if (Beans.isDesignTime()) {
            suspendRepaint();
        }
    }

    public boolean
    isSourceViewEnabled() {
        return settings.isSourceViewEnabled();
    }

    public void
    setSourceLineWrap(boolean wrap) {
        // The line-wrap flag lives in the settings as hide-toolbar; toggling the source view off
        // and on rebuilds page 1 so the existing text model takes the new wrap.
        settings.setHideToolbar(wrap);
        if (settings.isSourceViewEnabled()) {
            setSourceViewEnabled(false);
            setSourceViewEnabled(true);
        }
    }

    public boolean
    isSourceLineWrap() {
        return settings.isHideToolbar();
    }

    public void
    setAutoSave(boolean autoSave) {
        settings.setAutoSave(autoSave);
    }

    public boolean
    isAutoSave() {
        return settings.isAutoSave();
    }

    public void
    addBeanListener(BeanEventListener listener) {
        // Bean listeners are held by the controller, which exists only after initialize.
        settings.getFilters().addBeanListener(listener);
    }

    public void
    removeBeanListener(BeanEventListener listener) {
        settings.getFilters().removeBeanListener(listener);
    }

    public void
    addStartupListener(StartupListener listener) {
        // Duplicates are ignored; the clone-and-replace keeps the snapshot that notifyStartup
        // walks intact.
        Vector vector = startupListeners == null ? new Vector() : (Vector) startupListeners.clone();
        if (!vector.contains(listener)) {
            vector.addElement(listener);
            startupListeners = vector;
        }
    }

    public void
    removeStartupListener(StartupListener listener) {
        // Also clone-and-replace, so a removal during notification does not disturb the running
        // loop.
        if (startupListeners != null && startupListeners.contains(listener)) {
            Vector vector = (Vector) startupListeners.clone();
            vector.removeElement(listener);
            startupListeners = vector;
        }
    }

    protected void
    notifyStartup(BeanEvent event) {
        // Walks the Vector read at the start; listeners added or removed during the walk are not
        // seen by it.
        if (this.startupListeners != null) {
            Vector listeners = this.startupListeners;
            int size = listeners.size();
            for (int i = 0; i < size; i++) {
                ((StartupListener) listeners.elementAt(i)).started(event);
            }
        }
    }

    @Override
    public void
    addMouseListener(MouseListener listener) {
        // Mouse listeners go to the handler, so they hear clicks in the editing area rather than
        // on this container.
        settings.getHandler().addMouseListener(listener);
    }

    @Override
    public void
    removeMouseListener(MouseListener listener) {
        // Failures are swallowed, for example when the settings are already gone after dispose.
        try {
            settings.getHandler().removeMouseListener(listener);
        } catch (Exception ex) {
        }
    }

    /**
     * Applies the settings that were made before the editor was ready.
     */
    private void
    applyPendingSettings() {
        // Called only from setLicenseKey at design time, after it sets initialized, so each setter
        // below applies directly and each flag is cleared after its replay. The theme and layout
        // pair replay with the same value, and the config file goes last.
        if (hasPendingHighlightColor) {
            setTabHighlightColor(pendingHighlightColor);
            hasPendingHighlightColor = false;
        }
        if (hasPendingBodyOnly) {
            setBodyOnly(pendingBodyOnly);
            hasPendingBodyOnly = false;
        }
        if (hasPendingTheme) {
            setTheme(pendingTheme);
            hasPendingTheme = false;
        }
        if (hasPendingLayout) {
            setLayoutName(pendingLayout);
            hasPendingLayout = false;
        }
        if (hasPendingBorderColor) {
            setTabBorderColor(pendingBorderColor);
            hasPendingBorderColor = false;
        }
        if (hasPendingShadowColor) {
            setTabShadowColor(pendingShadowColor);
            hasPendingShadowColor = false;
        }
        if (hasPendingZoom) {
            setZoomLevel(pendingZoom);
            hasPendingZoom = false;
        }
        if (hasPendingPreview) {
            setPreviewFlag(pendingPreview);
            hasPendingPreview = false;
        }
        if (hasPendingGrid) {
            setGridShown(pendingGrid);
            hasPendingGrid = false;
        }
        if (hasPendingStatusBar) {
            setStatusBarShown(pendingStatusBar);
            hasPendingStatusBar = false;
        }
        if (hasPendingSource) {
            // A failing source URL is dropped silently.
            try {
                setSourceUrl(pendingSourceUrl);
            } catch (Exception ex) {
            }
            hasPendingSource = false;
        }
        if (hasPendingEditing) {
            setEditingEnabledFlag(pendingEditing);
            hasPendingEditing = false;
        }
        if (hasPendingSelectedColor) {
            setTabSelectedColor(pendingSelectedColor);
            hasPendingSelectedColor = false;
        }
        if (hasPendingPanelColor) {
            setPanelColor(pendingPanelColor);
            hasPendingPanelColor = false;
        }
        if (hasPendingTabBackground) {
            setTabBackground(pendingTabBackground);
            hasPendingTabBackground = false;
        }
        if (hasPendingConfig) {
            try {
                setConfigFile(configFile);
            } catch (Exception ex) {
            }
            hasPendingConfig = false;
        }
    }

    /**
     * The field is stored first. Before build with a design-time store, a blank or null key
     * removes the queued entry and any other key is queued. Otherwise the panel checks the key
     * with the product; success marks the bean initialized and, at design time, puts the tab pane
     * back in place of the error screen and replays pending settings. A failure hides the spell
     * checker and repaints.
     */
    public void
    setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
        if (!built && setPendingProperty(BeanProperties.LICENSE_KEY,
                null != licenseKey && "".equals(licenseKey.trim()) ? null : licenseKey, true)) {
            return;
        }
        try {
            editorPanel.setValue(licenseKey, product);
            initialized = true;
            if (Beans.isDesignTime()) {
                if (tabs != null) {
                    removeAll();
                    add(tabs, "tabPanel");
                }
                applyPendingSettings();
                repaint();
            }
        } catch (Exception ex) {
            settings.getSpellChecker().setVisible(false);
            repaint();
        }
        if (Beans.isDesignTime()) {
            suspendRepaint();
        }
    }

    public String
    getLicenseKey() {
        return licenseKey;
    }

    public LangBase
    getLangBase() {
        return settings.getLanguage();
    }

    public Vector
    getStylesAtCaret() {
        return getStylesAtCaret(false);
    }

    /**
     * Styles come from the toolkit's boundary items at the caret offset, with the details flag
     * passed on unchanged.
     */
    public Vector
    getStylesAtCaret(boolean withDetails) {
        if (settings.getHandler().isLocked() && readOnly) {
            return null;
        }
        int position = settings.getDisplay().getOffset();
        Vector vector = editorPanel.getEditorToolkit().getBoundaryItems(position, false, withDetails);
        if (Beans.isDesignTime()) {
            suspendRepaint();
        }
        return vector;
    }

    public String
    getStyleAtCaret() {
        if (settings.getHandler().isLocked() && readOnly) {
            return null;
        }
        int position = settings.getDisplay().getOffset();
        String style = editorPanel.getEditorToolkit().getStyleSheetName(position);
        if (Beans.isDesignTime()) {
            suspendRepaint();
        }
        return style;
    }

    /**
     * Falls back to the HTML tag of the element at the caret when no style name is found there.
     */
    public String
    getEffectiveStyleAtCaret() {
        if (settings.getHandler().isLocked() && readOnly) {
            return null;
        }
        int position = settings.getDisplay().getOffset();
        String style = editorPanel.getEditorToolkit().getStyleSheetName(position);
        if (style == null) {
            style = editorPanel.getEditorToolkit().getElementAt(position).getElementType().getHtmlTag();
        }
        if (Beans.isDesignTime()) {
            suspendRepaint();
        }
        return style;
    }

    public Vector
    getAvailableStyles() {
        return getAvailableStyles(false);
    }

    public Vector
    getAvailableStyles(boolean withDetails) {
        if (settings.getHandler().isLocked() && readOnly) {
            return null;
        }
        int position = settings.getDisplay().getOffset();
        // The caret offset and whether the core has locked blocks decide which of the two merges
        // below runs.
        boolean filtered = settings.getCore().hasLockedBlocks();
        // Equivalent to filtered && isBlockLocked(position). Inside a locked block, only the
        // global styles plus the styles at the caret are offered.
        if ((!filtered ? false : settings.getCore().isBlockLocked(position)) && filtered) {
            // The caret styles are appended to the rows vector returned by the core, skipping
            // entries already in it by equals; this branch returns before the design-time repaint
            // handling.
            Vector vector = settings.getCore().getRows(true, withDetails);
            Vector stylesAt = settings.getCore().getBoundaryItems(position, true, withDetails);
            for (int i = 0; i < stylesAt.size(); i++) {
                if (!vector.contains(stylesAt.elementAt(i))) {
                    vector.addElement(stylesAt.elementAt(i));
                }
            }
            return vector;
        }
        // Elsewhere four sources are merged in order: font choices, cells, caret styles and rows,
        // and the first entry with a given name wins.
        Vector vector = new Vector();
        ArrayList seen = new ArrayList();
        addUnique(settings.getFontChoicesFor(withDetails), withDetails, vector, seen);
        addUnique(settings.getCore().getCells(withDetails), withDetails, vector, seen);
        addUnique(settings.getCore().getBoundaryItems(position, true, withDetails), withDetails, vector, seen);
        addUnique(settings.getCore().getRows(true, withDetails), withDetails, vector, seen);
        if (Beans.isDesignTime()) {
            suspendRepaint();
        }
        return vector;
    }

    /**
     * Adds the entries whose name was not seen yet; with details each entry
     * is an array whose first element is the name.
     */
    private void
    addUnique(Vector source, boolean withDetails, Vector target, List seen) {
        // Example without details: seen holds p and source is p, h1, p, so only h1 is added and
        // seen becomes p, h1.
        Iterator iterator = source.iterator();
        while (iterator.hasNext()) {
            if (withDetails) {
                Object[] entry = (Object[]) iterator.next();
                if (seen.contains(entry[0])) {
                    continue;
                }
                seen.add(entry[0]);
                target.add(entry);
                continue;
            }
            String name = (String) iterator.next();
            if (seen.contains(name)) {
                continue;
            }
            seen.add(name);
            target.add(name);
        }
    }

    public String
    getConfigFile() {
        return configFile;
    }

    public void
    setConfigFile(String configFile) throws Exception {
        // Clearing the error fields lets paint show the editor again. At run time after build, the
        // file is parsed and its clean-up, spelling and show-all-chars values are pushed to the
        // core. The default template is then reloaded with repaint off, and the previous repaint
        // state is restored afterwards. At design time or before build, only the name is stored.
        // Parse errors are recorded for paint and rethrown.
        errorTitle = null;
        errorDetail = null;
        this.configFile = configFile;
        if (!Beans.isDesignTime() && built) {
            if (initialized) {
                try {
                    new ConfigParser(settings, this.configFile).parse();
                    // The parsed spell settings, extra table and data path are pushed to the core,
                    // and spell checking is reloaded with the current updating state.
                    settings.getCore().setEditorOptions(settings.getSpellSettings());
                    settings.getCore().setExtraTable(settings.getExtraTable());
                    settings.getCore().reloadSpellCheck(isUpdating(), settings.getDataPath());
                    // Only a default flag from the file changes the bold flag and records the
                    // show-all-characters preference as text.
                    if (settings.getDefaultFlag() != null) {
                        settings.getCore().setBoldFlag(((Boolean) settings.getDefaultFlag()).booleanValue());
                        settings.getPreferences().setProperty("shownallchar",
                                Boolean.valueOf(settings.getCore().isAllCharsShown()).toString());
                        settings.refresh();
                    }
                } catch (Exception ex) {
                    errorTitle = "The following Exception was thrown when parsing Configuration File:";
                    errorDetail = ex.toString();
                    throw ex;
                }
                boolean repaintEnabled = settings.getCore().isRepaintEnabled();
                try {
                    settings.getCore().setRepaintEnabled(false);
                    loadDefaultTemplate();
                } catch (Exception ex) {
                    errorTitle = "The following Exception was thrown when parsing Template File:";
                    errorDetail = ex.toString();
                    throw ex;
                } finally {
                    settings.getCore().setRepaintEnabled(repaintEnabled);
                }
            } else {
                // Built but not initialized: the name is queued and applyPendingSettings calls
                // this method again with it.
                this.configFile = configFile;
                hasPendingConfig = true;
            }
        }
        if (Beans.isDesignTime()) {
            // At design time the tab pane replaces whatever paint's error screen left, then
            // repaint is suspended.
            if (tabs != null) {
                removeAll();
                add(tabs, "tabPanel");
            }
            suspendRepaint();
            repaint();
        }
    }

    /**
     * Clears recorded errors first. Once built and initialized, the actions file is parsed with an
     * ActionLoader that registers actions with the core, controller and settings, and the toolbar
     * flag is then turned off. Parse errors are printed, recorded for paint and rethrown. Before
     * build the name is not stored.
     */
    public void
    setUiConfigFile(String uiConfigFile) throws Exception {
        errorTitle = null;
        errorDetail = null;
        if (built) {
            this.uiConfigFile = uiConfigFile;
            if (initialized) {
                try {
                    ActionsXmlParser parser = new ActionsXmlParser(this.uiConfigFile);
                    parser.setElementListener(new ActionLoader(settings.getCore(), settings.getFilters(), settings));
                    parser.parse();
                    setToolbarVisible(false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    errorTitle = "The following Exception was thrown when parsing UI Configuration File:";
                    errorDetail = ex.toString();
                    throw ex;
                }
            } else {
                this.uiConfigFile = uiConfigFile;
                hasPendingConfig = true;
            }
        }
    }

    public String
    getUiConfigFile() {
        return uiConfigFile;
    }

    public String
    getAuthor() {
        // Before build it reports the design-time queued value, or an empty string.
        if (!built) {
            Object p = getPendingProperty(BeanProperties.AUTHOR);
            return null == p ? "" : (String) p;
        }
        return settings.getAuthor();
    }

    public void
    setAuthor(String author) {
        // Before build at design time, a blank value removes the queued entry. Null becomes an
        // empty name. The author is the active spell checker; spelling is then reconfigured.
        if (!built && setPendingProperty(BeanProperties.AUTHOR,
                null != author && "".equals(author.trim()) ? null : author, true)) {
            return;
        }
        if (author == null) {
            author = "";
        }
        settings.setAuthor(author);
        settings.getCore().reloadSpellCheck(settings.getCore().isUpdating(), settings.getDataPath());
    }

    /**
     * Guarded like the other API calls; the encoded URL is resolved against the document base.
     * While the core is updating, spell suggestions are off for the load and restored on success
     * and on failure.
     */
    public void
    loadDocument(String url) throws Exception {
        if (settings.getHandler().isLocked() && readOnly) {
            return;
        }
        String encoded;
        if (url.indexOf("?") != -1) {
            // only the path is encoded, the query is kept as given
            String path = UrlResolver.percentEncode(url.substring(0, url.indexOf("?")));
            String query = url.substring(url.indexOf("?"));
            encoded = path + query;
        } else {
            encoded = UrlResolver.percentEncode(url);
        }
        boolean updating = settings.getCore().isUpdating();
        if (updating) {
            settings.setSpellSuggest(false);
        }
        try {
            loadFromUrl(encoded);
        } catch (Exception ex) {
            if (updating) {
                settings.setSpellSuggest(true);
            }
            throw ex;
        }
        if (updating) {
            settings.setSpellSuggest(true);
        }
        if (Beans.isDesignTime()) {
            suspendRepaint();
        }
        // Reapplying the current spell-check state sets the panel's read-only and repaint state
        // again and fires a state event.
        setSpellCheckOn(isSpellCheckOn());
    }

    /**
     * A document base that does not parse leaves the base null, so url must then be absolute;
     * errors are printed and rethrown.
     */
    boolean
    loadFromUrl(String url) throws Exception {
        try {
            URL base = null;
            try {
                base = new URL(settings.getCore().getDocumentBase());
            } catch (Exception ex) {
            }
            return openDocument(new URL(base, url).toString(), null, false);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * At design time the text is only kept for getDocumentContent. Otherwise null loads as empty
     * text; load exceptions are swallowed, but a CleanUpException recorded during the load is
     * thrown after spell suggestions and spell-check state are restored.
     */
    public void
    setDocumentContent(String content) {
        if (settings.getHandler().isLocked() && readOnly) {
            return;
        }
        if (Beans.isDesignTime()) {
            this.pendingText = content;
            return;
        }
        if (content == null) {
            content = "";
        }
        boolean updating = settings.getCore().isUpdating();
        if (updating) {
            settings.setSpellSuggest(false);
        }
        try {
            settings.setCleanUpError((CleanUpException) null);
            openDocument(null, content, false);
        } catch (Exception ex) {
        }
        if (updating) {
            settings.setSpellSuggest(true);
        }
        if (Beans.isDesignTime()) {
            suspendRepaint();
        }
        setSpellCheckOn(isSpellCheckOn());
        if (null != settings.getCleanUpError()) {
            throw settings.getCleanUpError();
        }
    }

    synchronized boolean
    loadContent(String url, String content) throws Exception {
        return loadContent(url, content, false);
    }

    /**
     * Returns false for null content or when the attempts fail. On page 0 the text is normalized
     * to CRLF and replaced in the core; in mode always the spell settings check the text and the
     * thrown exception forces the cleaned path, where translate rewrites the text using the first
     * failure's message. On page 1 the source pane takes the text as is.
     */
    synchronized boolean
    loadContent(String url, String content, boolean keepState) throws Exception {
        if (content == null) {
            return false;
        }
        // With auto-spellcheck on, the content gets the core's doctype wrapper before either page
        // path.
        if (settings.isAutoSpellcheck()) {
            content = settings.getCore().wrapWithDoctype(content);
        }
        if (settings.getTabs().getCurrentPageIndex() == 0) {
            try {
                if (settings.getSpellSettings() != null && settings.getSpellSettings().getMode().equals("always")) {
                    settings.getSpellSettings().check(content);
                    throw new Exception();
                }
                settings.getCore().replaceHtml(url, LineEndings.normalizeToCrLf(content), false, keepState);
            } catch (Exception ex) {
                try {
                    content = settings.getSpellSettings().translate(content, ex.getMessage());
                    // A null translation loads as empty text.
                    if (content == null) {
                        content = "";
                    }
                    settings.getCore().replaceHtml(url, LineEndings.normalizeToCrLf(content), false, keepState);
                } catch (Exception ex2) {
                    // On a second failure, lenient clean-up loads the raw text without checks.
                    // Strict clean-up records a CleanUpException that is thrown below. Otherwise
                    // the error is reported either in detail or in short form. In every case
                    // editing is switched back on so the text can be fixed, and the result is false.
                    settings.getCore().setUpdatesSuspended(false);
                    settings.setCleanUpError((CleanUpException) null);
                    if (settings.getSpellSettings().isLenient()) {
                        settings.getCore().replaceHtmlQuietly(url, content, false, false);
                    } else if (settings.getSpellSettings().isStrict()) {
                        settings.setCleanUpError(new CleanUpException(ex2.getMessage()));
                    } else if (settings.isDetailedErrors()) {
                        settings.getActions().showDialogWithFilter(settings, ex2.getMessage(), url, content, keepState);
                    } else {
                        settings.getActions().showMessageDialog(settings, ex2.getMessage());
                    }
                    settings.getHandler().setEditable(true);
                    if (null != settings.getCleanUpError()) {
                        throw settings.getCleanUpError();
                    }
                    return false;
                }
            }
        } else if (settings.getTabs().getCurrentPageIndex() == 1) {
            ((HtmlEditorScrollPane) settings.getTabs().getCurrentComponent()).setContent(url, content);
        }
        return true;
    }

    /**
     * With no content, the text is loaded from url in the default encoding. A missing or empty url
     * marks the view as loaded and returns false. A read failure switches editing back on, marks the
     * view loaded again (the document shown stays readable) and is rethrown. After the load the
     * view is marked loaded again, as replaceRange does. The last parameter is not read.
     */
    boolean
    openDocument(String url, String content, boolean unused) throws Exception {
        settings.getCore().setReady(false);
        if (content == null) {
            if (url == null || url.length() == 0) {
                settings.getCore().setReady(true);
                return false;
            }
            try {
                content = settings.getCore().readSource(url, settings.getEncoding());
            } catch (Exception ex) {
                settings.getHandler().setEditable(true);
                settings.getCore().setReady(true);
                throw ex;
            }
        }
        try {
            // A failing load is retried once with text cleaned by translate using the failure
            // message.
            loadContent(url, content);
        } catch (Exception ex) {
            try {
                String cleaned = settings.getSpellSettings().translate(content, ex.getMessage());
                if (cleaned == null) {
                    cleaned = "";
                }
                loadContent(url, cleaned);
            } catch (Exception ex2) {
                ex2.printStackTrace();
                // A recorded CleanUpException is rethrown as is, and in strict mode another
                // failure becomes one. Otherwise the failure is only printed and the load is
                // treated as done.
                if (ex2 == settings.getCleanUpError()) {
                    throw settings.getCleanUpError();
                }
                if (settings.getSpellSettings().isStrict()) {
                    settings.setCleanUpError(new CleanUpException(ex2.getMessage()));
                    throw settings.getCleanUpError();
                }
            }
        }
        // Reselecting the current page refreshes it with the loaded content before the core is
        // marked ready.
        settings.getTabs().selectPage(settings.getTabs().getCurrentPageIndex());
        settings.getCore().setReady(true);
        return true;
    }

    /**
     * Does nothing for a null or empty URL or under the guard; the text is read relative to the
     * document base in the bean's encoding and inserted like insertContent, with read errors
     * rethrown.
     */
    public void
    insertFromUrl(String url) throws Exception {
        if (url != null && url.length() != 0 && (!settings.getHandler().isLocked() || !readOnly)) {
            try {
                URL base = null;
                try {
                    base = new URL(settings.getCore().getDocumentBase());
                } catch (Exception ex) {
                }
                insertContent(settings.getCore().readSource(new URL(base, url).toString(), settings.getEncoding()));
            } catch (Exception ex) {
                throw ex;
            }
            if (Beans.isDesignTime()) {
                suspendRepaint();
            }
        }
    }

    public void
    insertContent(String content) {
        if (settings.getHandler().isLocked() && readOnly) {
            return;
        }
        if (content == null) {
            content = "";
        }
        boolean updating = settings.getCore().isUpdating();
        if (updating) {
            settings.setSpellSuggest(false);
        }
        try {
            settings.setCleanUpError((CleanUpException) null);
            CaretState caret = settings.getDisplay();
            TableGrid range;
            int start;
            int end;
            // A selection of a whole table replaces the table; otherwise the caret's start and end
            // are used. Clean-up errors recorded during replaceRange are thrown at the end, after
            // updating and spell check are restored. Other exceptions are swallowed.
            if (caret.isModified() && null != (range = caret.getDocumentNode(true))) {
                start = range.getTopOffset();
                end = range.getBottomOffset();
            } else {
                start = caret.getOffset();
                end = caret.getLimit();
            }
            // For example a caret from 10 to 25 replaces those 15 characters; equal ends insert
            // without replacing.
            replaceRange(content, start, end);
        } catch (Exception ex) {
        }
        if (updating) {
            settings.setSpellSuggest(true);
        }
        setSpellCheckOn(isSpellCheckOn());
        if (Beans.isDesignTime()) {
            suspendRepaint();
        }
        if (null != settings.getCleanUpError()) {
            throw settings.getCleanUpError();
        }
    }

    /**
     * On page 0 the content is wrapped with the doctype and inserted over start to end, replacing
     * end minus start characters; in mode always it goes straight to the cleaned path. On the
     * source page it is inserted at the text model's caret, and start and end are not used.
     */
    boolean
    replaceRange(String content, int start, int end) {
        if (content == null) {
            content = "";
        }
        try {
            if (settings.getTabs().getCurrentPageIndex() == 0) {
                content = settings.getCore().wrapWithDoctype(content);
                if (settings.getSpellSettings() != null && settings.getSpellSettings().getMode().equals("always")) {
                    throw new Exception();
                }
                settings.getCore().insertHtmlAt(start, end - start, LineEndings.normalizeToCrLf(content), true);
            } else {
                settings.getTextModel().insertAtCaret(content);
            }
        } catch (Exception ex) {
            // The cleaned retry inserts through the core whichever page is shown.
            try {
                content = settings.getSpellSettings().translate(content, ex.getMessage());
                if (content == null) {
                    content = "";
                }
                settings.getCore().insertHtmlAt(start, end - start, LineEndings.normalizeToCrLf(content), true);
            } catch (Exception ex2) {
                // On a second failure editing is switched back on; strict mode throws a recorded
                // CleanUpException, otherwise a dialog shows the error, with range details when
                // detailed errors are on, and false is returned.
                ex2.printStackTrace();
                settings.getCore().setUpdatesSuspended(false);
                settings.getHandler().setEditable(true);
                if (settings.getSpellSettings().isStrict()) {
                    settings.setCleanUpError(new CleanUpException(ex2.getMessage()));
                    throw settings.getCleanUpError();
                }
                if (settings.isDetailedErrors()) {
                    settings.getActions().showDialogWithRange(settings, ex2.getMessage(), content, start, end);
                } else {
                    settings.getActions().showMessageDialog(settings, ex2.getMessage());
                }
                return false;
            }
        }
        // Success reselects the page and marks the core ready again after any earlier
        // setReady(false).
        settings.getTabs().selectPage(settings.getTabs().getCurrentPageIndex());
        settings.getCore().setReady(true);
        return true;
    }

    private void
    showInSourceView(String url, String content) {
        try {
            settings.getTabs().selectPage(1);
            ((HtmlEditorScrollPane) settings.getTabs().getCurrentComponent()).setBodyContent(url, content);
        } catch (Exception ex) {
        }
    }

    /**
     * Answers an empty string in the state DemoModeTimer can set (checker modified but not ready),
     * null under the guard, and the core's text otherwise.
     */
    public String
    getText() {
        if (!settings.getSpellChecker().isReady() && settings.getSpellChecker().isModified()) {
            return "";
        }
        if (settings.getHandler().isLocked() && readOnly) {
            return null;
        }
        String text = settings.getCore().getText();
        if (Beans.isDesignTime()) {
            suspendRepaint();
        }
        return text;
    }

    /**
     * At design time it returns the kept text trimmed, or an empty string.
     */
    public String
    getDocumentContent() {
        if (Beans.isDesignTime()) {
            return null == pendingText ? "" : pendingText.trim();
        }
        return getContent(false, true);
    }

    public String
    getSelectedContent() {
        if (!settings.getSpellChecker().isReady() && settings.getSpellChecker().isModified()) {
            return "";
        }
        if (settings.getHandler().isLocked() && readOnly) {
            return null;
        }
        String content = getContent(true, true);
        if (Beans.isDesignTime()) {
            suspendRepaint();
        }
        return content;
    }

    /**
     * On page 0 with a ready document, a selection read serializes the caret range as a Point of
     * offset and line index without filtering, and a full read serializes, wraps with the doctype
     * under auto-spellcheck and filters. On page 1 only full reads return the source pane's text;
     * a selection read there yields an empty string. Under auto-spellcheck the body is extracted
     * at the end.
     */
    String
    getContent(boolean selectionOnly, boolean unused) {
        if (!settings.getSpellChecker().isReady() && settings.getSpellChecker().isModified()) {
            return "";
        }
        String content = "";
        if (settings.getTabs() == null) {
            return "";
        }
        if (settings.getTabs().getCurrentPageIndex() == 0) {
            if (settings.getCore().isDocumentReady()) {
                Point range = null;
                if (selectionOnly) {
                    CaretState caret = settings.getDisplay();
                    range = new Point(caret.getOffset(), caret.getLineIndex());
                }
                if (!selectionOnly) {
                    String html = settings.getCore().getSerializedHtml(settings.isAutoSpellcheck(), range, settings.getEncoding());
                    if (settings.isAutoSpellcheck()) {
                        html = settings.getCore().wrapWithDoctype(html);
                    }
                    content = filterHtml(html);
                } else {
                    content = settings.getCore().getSerializedHtml(settings.isAutoSpellcheck(), range, settings.getEncoding());
                }
            }
        } else if (settings.getTabs().getCurrentPageIndex() == 1 && !selectionOnly) {
            String html = LineEndings.normalizeToCrLf(((HtmlEditorScrollPane) settings.getTabs().getCurrentComponent()).getFormattedText());
            if (settings.isAutoSpellcheck()) {
                html = settings.getCore().wrapWithDoctype(html);
            }
            content = filterHtml(html);
        }
        if (settings.isAutoSpellcheck()) {
            content = settings.getCore().extractBody(content);
        }
        // Core updates are resumed, and a full read clears both modified flags, so isModified
        // reports false right after.
        settings.getCore().setUpdatesSuspended(false);
        if (!selectionOnly) {
            settings.getCore().setModifiedFlag(false);
            if (settings.getTextModel() != null) {
                settings.getTextModel().setModified(false);
            }
        }
        return content;
    }

    /**
     * Like a full getContent but without filtering or body extraction; page 0 skips the doctype
     * wrapping, and page 1 adds it under auto-spellcheck. It also clears both modified flags.
     */
    public String
    getRawContent() {
        if (!settings.getSpellChecker().isReady() && settings.getSpellChecker().isModified()) {
            return "";
        }
        if (settings.getHandler().isLocked() && readOnly) {
            return "";
        }
        String content = "";
        if (settings.getTabs() == null) {
            return "";
        }
        if (settings.getTabs().getCurrentPageIndex() == 0) {
            if (settings.getCore().isDocumentReady()) {
                content = settings.getCore().getSerializedHtml(settings.isAutoSpellcheck(), null, settings.getEncoding());
            }
        } else if (settings.getTabs().getCurrentPageIndex() == 1) {
            content = LineEndings.normalizeToCrLf(((HtmlEditorScrollPane) settings.getTabs().getCurrentComponent()).getFormattedText());
            if (settings.isAutoSpellcheck()) {
                content = settings.getCore().wrapWithDoctype(content);
            }
        }
        settings.getCore().setModifiedFlag(false);
        if (settings.getTextModel() != null) {
            settings.getTextModel().setModified(false);
        }
        return content;
    }

    /**
     * Either the core or the text model can be modified; on page 0 the text model is consulted
     * only when one exists, while on other pages the core is asked first.
     */
    public boolean
    isModified() {
        if (settings.getHandler().isLocked() && readOnly) {
            return false;
        }
        if (Beans.isDesignTime()) {
            suspendRepaint();
        }
        if (settings.getTabs().getCurrentPageIndex() == 0) {
            if (settings.getTextModel() != null) {
                return settings.getTextModel().isModified() ? true : settings.getCore().isModified();
            }
            return settings.getCore().isModified();
        }
        return settings.getCore().isModified() ? true : settings.getTextModel().isModified();
    }

    /**
     * Inserts at the caret's offset and limit, passing the three strings to the core unchanged.
     */
    public boolean
    insertElement(String first, String second, String third) {
        if (settings.getHandler().isLocked() && readOnly) {
            return false;
        }
        boolean result = settings.getCore().insertElement(settings.getDisplay().getOffset(),
                settings.getDisplay().getLimit(), first, second, third);
        if (Beans.isDesignTime()) {
            suspendRepaint();
        }
        setSpellCheckOn(isSpellCheckOn());
        return result;
    }

    /**
     * The short form: no alternative text, sizes, border or alignment.
     */
    public boolean
    insertImage(String source) {
        if (settings.getHandler().isLocked() && readOnly) {
            return false;
        }
        boolean result = insertImage(source, null, null, null, null);
        if (Beans.isDesignTime()) {
            suspendRepaint();
        }
        setSpellCheckOn(isSpellCheckOn());
        return result;
    }

    public boolean
    insertImage(String source, String alternative, String width, String height, String border) {
        return insertImage(source, alternative, width, height, border, null);
    }

    /** As above, with the image's alignment (the page's insertImage hands it on). */
    public boolean
    insertImage(String source, String alternative, String width, String height, String border, String align) {
        if (settings.getHandler().isLocked() && readOnly) {
            return false;
        }
        boolean result = true;
        if (source != null && source.length() != 0) {
            // Each size parses as an int and parsing stops at the first failure, leaving later
            // values 0: width 100, height x and border 2 give 100, 0 and 0, and null values fail
            // to parse too.
            int widthValue = 0;
            int heightValue = 0;
            int borderValue = 0;
            try {
                widthValue = Integer.parseInt(width);
                heightValue = Integer.parseInt(height);
                borderValue = Integer.parseInt(border);
            } catch (Exception ex) {
            }
            // Images are inserted only on page 0; the alternative text and the source are passed
            // through formatText first, and the alignment travels as the align attribute. On the
            // source page the result is false, but the page is still reselected.
            if (settings.getTabs().getCurrentPageIndex() == 0) {
                try {
                    if (alternative != null) {
                        alternative = formatText(alternative);
                    }
                    String formattedSource = formatText(source);
                    Hashtable attributes = new Hashtable();
                    if (align != null) {
                        attributes.put("align", align);
                    }
                    settings.getCore().insertImage(settings.getDisplay().getOffset(), settings.getDisplay().getLineIndex(),
                            formattedSource, widthValue, heightValue, alternative, borderValue, attributes);
                } catch (Exception ex) {
                    // Insert failures are printed and the result stays true.
                    ex.printStackTrace();
                }
            } else {
                result = false;
            }
            settings.getTabs().selectPage(settings.getTabs().getCurrentPageIndex());
            if (Beans.isDesignTime()) {
                suspendRepaint();
            }
            setSpellCheckOn(isSpellCheckOn());
            return result;
        }
        return false;
    }

    /**
     * On page 0 the controller's saveDocument(true, true) does the clearing; on page 1 the source
     * pane is marked unmodified and reset to the core's default template.
     */
    public boolean
    clearDocument() {
        if (settings.getHandler().isLocked() && readOnly) {
            return false;
        }
        if (settings.getTabs().getCurrentPageIndex() == 0) {
            settings.getFilters().saveDocument(true, true);
        } else if (settings.getTabs().getCurrentPageIndex() == 1) {
            ((HtmlEditorScrollPane) settings.getTabs().getCurrentComponent()).setModified(false);
            String template = settings.getCore().getDefaultTemplate();
            ((HtmlEditorScrollPane) settings.getTabs().getCurrentComponent()).setContent("", template);
        }
        settings.getTabs().selectPage(settings.getTabs().getCurrentPageIndex());
        setSpellCheckOn(isSpellCheckOn());
        return true;
    }

    public String
    getCurrentStyle() {
        return settings.getCore().getCurrentStyle();
    }

    /**
     * Shares applyStyleSheet with setStyleSheet.
     */
    public void
    applyStyle(String style) {
        if (settings.getHandler().isLocked() && readOnly) {
            return;
        }
        settings.getCore().applyStyleSheet(style);
        if (Beans.isDesignTime()) {
            suspendRepaint();
        }
        setSpellCheckOn(isSpellCheckOn());
    }

    /**
     * setBlockFormat and addStyleSheet both hand their text to applyStyleFragment.
     */
    public void
    setBlockFormat(String format) {
        if (settings.getHandler().isLocked() && readOnly) {
            return;
        }
        settings.getCore().applyStyleFragment(format);
        if (Beans.isDesignTime()) {
            suspendRepaint();
        }
        setSpellCheckOn(isSpellCheckOn());
    }

    /**
     * Runs the core's clearDocument.
     */
    public void
    clearFormatting() {
        if (settings.getHandler().isLocked() && readOnly) {
            return;
        }
        settings.getCore().clearDocument();
        if (Beans.isDesignTime()) {
            suspendRepaint();
        }
        setSpellCheckOn(isSpellCheckOn());
    }

    public String
    getInnerHtml() {
        return getInnerHtml((String) null);
    }

    /**
     * Unlike getElementHtml(String), the guard here returns an empty string rather than null.
     */
    public String
    getElementHtml() {
        if (settings.getHandler().isLocked() && readOnly) {
            return "";
        }
        return settings.getCore().getMarkupFor(null);
    }

    public void
    setInnerHtml(String html) {
        setInnerHtml(null, html);
    }

    public void
    setInnerHtml(String element, String html) {
        if (settings.getHandler().isLocked() && readOnly) {
            return;
        }
        settings.getCore().insertWithTags(element, html, settings);
        if (Beans.isDesignTime()) {
            suspendRepaint();
        }
    }

    public String
    getElementHtml(String element) {
        if (settings.getHandler().isLocked() && readOnly) {
            return null;
        }
        String html = settings.getCore().getMarkupFor(element);
        if (Beans.isDesignTime()) {
            suspendRepaint();
        }
        return html;
    }

    public String
    getInnerHtml(String element) {
        if (settings.getHandler().isLocked() && readOnly) {
            return null;
        }
        String html = settings.getCore().getInnerHtml(element);
        if (Beans.isDesignTime()) {
            suspendRepaint();
        }
        return html;
    }

    /**
     * setAttributes and setAllAttributes both call applyAttributeMap; only setAllAttributes passes
     * true as the last flag, and it always targets the null element.
     */
    public boolean
    setAttributes(String element, Hashtable attributes) {
        if (settings.getHandler().isLocked() && readOnly) {
            return false;
        }
        return settings.getCore().applyAttributeMap(element, attributes, false, false);
    }

    public boolean
    removeAttributes(String element, Collection names) {
        if (settings.getHandler().isLocked() && readOnly) {
            return false;
        }
        return settings.getCore().applyAttributes(element, names);
    }

    /**
     * getAttributes and getAllAttributes read the same table and differ in the last flag; the
     * element-free forms return an empty table under the guard, while this one returns null.
     */
    public Hashtable
    getAttributes(String element) {
        if (settings.getHandler().isLocked() && readOnly) {
            return null;
        }
        return settings.getCore().getTableDataFor(element, false);
    }

    public Hashtable
    getAttributes() {
        if (settings.getHandler().isLocked() && readOnly) {
            return new Hashtable();
        }
        return settings.getCore().getTableDataFor((String) null, false);
    }

    public boolean
    setAttributes(Hashtable attributes) {
        return setAttributes(null, attributes);
    }

    public Hashtable
    getAllAttributes() {
        if (settings.getHandler().isLocked() && readOnly) {
            return new Hashtable();
        }
        return settings.getCore().getTableDataFor((String) null, true);
    }

    public boolean
    setAllAttributes(Hashtable attributes) {
        if (settings.getHandler().isLocked() && readOnly) {
            return false;
        }
        return settings.getCore().applyAttributeMap((String) null, (Map) attributes, false, true);
    }

    /**
     * The core selector 1 pairs with the column methods and 0 with the row methods throughout this
     * group.
     */
    public Hashtable[]
    getColumnAttributes() {
        if (settings.getHandler().isLocked() && readOnly) {
            return null;
        }
        return settings.getCore().getCellAttributes(1);
    }

    public Hashtable[]
    getRowAttributes() {
        if (settings.getHandler().isLocked() && readOnly) {
            return null;
        }
        return settings.getCore().getCellAttributes(0);
    }

    public boolean
    setColumnAttributes(Hashtable attributes) {
        if (settings.getHandler().isLocked() && readOnly) {
            return false;
        }
        return settings.getCore().applyMap(attributes, 1, false);
    }

    public boolean
    setRowAttributes(Hashtable attributes) {
        if (settings.getHandler().isLocked() && readOnly) {
            return false;
        }
        return settings.getCore().applyMap(attributes, 0, false);
    }

    public boolean
    removeColumnAttributes(Collection names) {
        if (settings.getHandler().isLocked() && readOnly) {
            return false;
        }
        return settings.getCore().selectElements(names, 1);
    }

    public boolean
    removeRowAttributes(Collection names) {
        if (settings.getHandler().isLocked() && readOnly) {
            return false;
        }
        return settings.getCore().selectElements(names, 0);
    }

    /**
     * Skipped under auto-spellcheck or the guard. The head text is prepared by ensureHtmlHead, and
     * mode always or a failed setHead sends it through translate for one more try; a second
     * failure is dropped without a message.
     */
    public void
    setHeadContent(String head) {
        if (!settings.isAutoSpellcheck() && (!settings.getHandler().isLocked() || !readOnly)) {
            String prepared = settings.getCore().ensureHtmlHead(head);
            try {
                if (settings.getSpellSettings() != null && settings.getSpellSettings().getMode().equals("always")) {
                    throw new Exception();
                }
                settings.getCore().setHead(prepared);
            } catch (Exception ex) {
                try {
                    String cleaned = settings.getSpellSettings().translate(prepared, ex.getMessage());
                    if (cleaned == null) {
                        cleaned = "";
                    }
                    settings.getCore().setHead(cleaned);
                } catch (Exception ex2) {
                }
            }
            if (Beans.isDesignTime()) {
                suspendRepaint();
            }
        }
    }

    /**
     * An empty string is returned under auto-spellcheck or the guard.
     */
    public String
    getHeadContent() {
        if (!settings.isAutoSpellcheck() && (!settings.getHandler().isLocked() || !readOnly)) {
            return settings.getCore().getHead(settings.getEncoding());
        }
        return "";
    }

    /**
     * Returns null, not an empty array, when the core lists no names.
     */
    public String[]
    getStyleNames(boolean all) {
        if (settings.getHandler().isLocked() && readOnly) {
            return null;
        }
        String[] names = null;
        List list = settings.getCore().getElementList(all);
        int size = list.size();
        if (0 < size) {
            list.toArray(names = new String[size]);
        }
        return names;
    }

    /**
     * Works only on page 0; focus moves to the editor before the selection when asked.
     */
    public void
    selectElement(boolean focus, String name, int index) {
        if (settings.getHandler().isLocked() && readOnly) {
            return;
        }
        if (settings.getTabs().getCurrentPageIndex() != 0) {
            return;
        }
        if (focus) {
            editorPanel.requestEditorFocus();
        }
        settings.getCore().selectElement(name, index);
        if (Beans.isDesignTime()) {
            suspendRepaint();
        }
    }

    /**
     * Returns -1 under the guard.
     */
    public int
    getCaretPosition() {
        if (settings.getHandler().isLocked() && readOnly) {
            return -1;
        }
        return settings.getCore().getCaretPosition();
    }

    public void
    setCaretPosition(int position) {
        setCaretPosition(position, true);
    }

    public void
    moveCaretToStart() {
        moveCaretToStart(true);
    }

    public void
    moveCaretToEnd() {
        moveCaretToEnd(true);
    }

    /**
     * Skipped while the settings are busy, under the guard, or off page 0. Positions are clamped
     * to the document: with 50 characters, -3 becomes 0 and 80 becomes 49.
     */
    public void
    setCaretPosition(int position, boolean focus) {
        if (!settings.isBusy() && (!settings.getHandler().isLocked() || !readOnly)) {
            if (settings.getTabs().getCurrentPageIndex() != 0) {
                return;
            }
            if (0 > position) {
                position = 0;
            } else {
                int length;
                if (position >= (length = settings.getCore().getCharCount())) {
                    position = length - 1;
                }
            }
            if (focus) {
                editorPanel.requestEditorFocus();
            }
            settings.getCore().setCaretPosition(position);
            if (Beans.isDesignTime()) {
                suspendRepaint();
            }
        }
    }

    public void
    moveCaretToStart(boolean focus) {
        if (settings.getHandler().isLocked() && readOnly) {
            return;
        }
        if (focus) {
            editorPanel.requestEditorFocus();
        }
        // false moves to the start and true to the end.
        settings.getCore().moveToEdge(false);
        if (Beans.isDesignTime()) {
            suspendRepaint();
        }
    }

    public void
    moveCaretToEnd(boolean focus) {
        if (settings.getHandler().isLocked() && readOnly) {
            return;
        }
        if (focus) {
            editorPanel.requestEditorFocus();
        }
        settings.getCore().moveToEdge(true);
        if (Beans.isDesignTime()) {
            suspendRepaint();
        }
    }

    /**
     * Off the event thread the selection is queued, so it happens after this call returns.
     */
    public void
    select(final int start, final int end, final boolean focus) {
        if (SwingUtilities.isEventDispatchThread()) {
            doSelect(start, end, focus);
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    EditorBean.this.doSelect(start, end, focus);
                }
            });
        }
    }

    private void
    doSelect(int start, int end, boolean focus) {
        // Only the WYSIWYG page takes a selection; focus is requested after the core has selected.
        if (settings.getTabs().getCurrentPageIndex() != 0) {
            return;
        }
        settings.getCore().selectBetween(start, end, focus);
        if (focus) {
            focusEditor();
        }
    }

    public void
    focusEditor() {
        editorPanel.requestEditorFocus();
    }

    public boolean
    findNext() {
        return findNext(true);
    }

    /**
     * findNext and replaceNext both call searchTagBoundary: find passes the next-bookmark wrap
     * flag with false, replace the previous-bookmark wrap flag with true.
     */
    public boolean
    findNext(boolean focus) {
        if (settings.getHandler().isLocked() && readOnly) {
            return false;
        }
        if (focus) {
            editorPanel.requestEditorFocus();
        }
        return settings.getCore().searchTagBoundary(settings.isWrapNextBookmark(), false);
    }

    public boolean
    replaceNext() {
        return replaceNext(true);
    }

    public boolean
    replaceNext(boolean focus) {
        if (settings.getHandler().isLocked() && readOnly) {
            return false;
        }
        if (focus) {
            editorPanel.requestEditorFocus();
        }
        return settings.getCore().searchTagBoundary(settings.isWrapPreviousBookmark(), true);
    }

    public void
    setMatchCase(boolean matchCase) {
        settings.setMatchCase(matchCase);
    }

    public void
    setWholeWord(boolean wholeWord) {
        settings.setWholeWord(wholeWord);
    }

    /**
     * The settings keep the value (as the default language flag) even when it is only queued; the
     * placements 3 and 1 are the SwingConstants values BOTTOM and TOP.
     */
    public void
    setTabsOnBottom(boolean bottom) {
        settings.setDefaultLanguage(bottom);
        if (null == settings.getTabs() && setPendingProperty(
                BeanProperties.TABS_ON_BOTTOM, bottom ? Boolean.TRUE : Boolean.FALSE, false)) {
            return;
        }
        if (bottom) {
            settings.getTabs().setTabPlacement(3);
        } else {
            settings.getTabs().setTabPlacement(1);
        }
    }

    public boolean
    isTabsOnBottom() {
        return settings.isDefaultLanguage();
    }

    /**
     * On makes the panel read-only, suspends repaint and allows mouse selection, which
     * isSpellCheckOn reports. Off undoes this only while the API flag is clear. A state event is
     * fired when the controller exists. Many API methods call this with isSpellCheckOn() after a
     * change to put the panel back into its current mode.
     */
    public void
    setSpellCheckOn(boolean performSpellcheck) {
        if (performSpellcheck) {
            editorPanel.setReadOnly(true);
            suspendRepaint();
            editorPanel.setMouseSelectAllowed(true);
        } else if (!readOnly) {
            editorPanel.setReadOnly(false);
            editorPanel.setMouseSelectAllowed(false);
            resumeRepaint();
        }
        if (settings.getFilters() != null) {
            settings.getFilters().fireStateChanged(new EditorEvent(this));
        }
        if (Beans.isDesignTime()) {
            suspendRepaint();
        }
    }

    public boolean
    isSpellCheckOn() {
        return editorPanel.isMouseSelectAllowed();
    }

    /**
     * Actions are handed to the controller's insertMarkup.
     */
    public void
    addAction(Action action) {
        settings.getFilters().insertMarkup(action);
    }

    void
    loadDefaultTemplate() throws Exception {
        String template = settings.getCore().getDefaultTemplate();
        settings.getCore().setReady(false);
        try {
            settings.getCore().replaceHtmlQuietly("http://",
                                            LineEndings.normalizeToCrLf(template),
                                            false, false);
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Failures are swallowed.
     */
    public void
    setTemplateText(String template) {
        try {
            setTemplate(template, false);
        } catch (Exception ex) {
        }
    }

    public String
    getDefaultTemplate() {
        return settings.getCore().getDefaultTemplate();
    }

    /**
     * Repaint is off for the whole call and restored in finally, which also resumes updates. An
     * already applied template equal to the core's default returns early. In mode always the text
     * is checked and the thrown exception forces the cleaned path. A failed cleaned retry is
     * rethrown unless catchException is set, in which case updates resume and an error dialog
     * shows.
     */
    public void
    setTemplate(String template, boolean catchException) throws Exception {
        boolean repaintEnabled = settings.getCore().isRepaintEnabled();
        settings.getCore().setRepaintEnabled(false);
        try {
            if (templateLoaded
                && settings.getCore().getDefaultTemplate().equals(template)) {
                return;
            }
            if (settings.getSpellSettings() != null
                && settings.getSpellSettings().getMode().equals("always")) {
                settings.getSpellSettings().check(template);
                throw new Exception();
            }
            // Applied first: the parse then reads the template's own DOCTYPE and DTD.
            settings.getCore().applyTemplate(template);
            settings.getCore().getDocumentParser().parse(template, settings.getLanguage(),
                            null, false);
        } catch (Exception ex) {
            try {
                String cleaned = settings.getSpellSettings().translate(template, ex.getMessage());
                // The cleaned template is applied but not parsed.
                settings.getCore().applyTemplate(cleaned);
            } catch (Exception ex2) {
                if (!catchException) {
                    throw ex2;
                }
                settings.getCore().setUpdatesSuspended(false);
                new MessageDialog(settings, "Error", ex.getMessage(), 0).show();
            }
        } finally {
            if (settings.getCore().isUpdating()) {
                settings.getCore().setUpdatesSuspended(false);
            }
            // Now resume repaint of the document
            settings.getCore().setRepaintEnabled(repaintEnabled);
        }
        // Reached after a normal finish or a handled failure; it is skipped when the failure is
        // rethrown and on the early return, where the flag is already true.
        templateLoaded = true;
    }

    /**
     * TagsVisible is the settings' validation flag, which validateHtml checks.
     */
    public void
    setTagsVisible(boolean visible) {
        settings.setValidationEnabled(visible);
    }

    public boolean
    isTagsVisible() {
        return settings.isValidationEnabled();
    }

    /**
     * Tears down in order: children, timer, panel, tabs, settings, startup listeners, view
     * container. Exceptions are swallowed, so a failure silently ends the remaining steps.
     */
    public void
    dispose() {
        try {
            removeAll();
            if (demoTimer != null) {
                demoTimer.interrupt();
            }
            if (editorPanel != null) {
                editorPanel.dispose();
                editorPanel = null;
            }
            if (tabs != null) {
                tabs.dispose();
                tabs = null;
            }
            if (settings != null) {
                settings.close();
                settings = null;
            }
            if (startupListeners != null) {
                startupListeners.clear();
                startupListeners = null;
            }
            viewContainer.removeAll();
            viewContainer = null;
            stateSerializer = null;
            splitContent = null;
            if (demoTimer != null) {
                demoTimer.interrupt();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Validates outgoing HTML when validation is on. On failure, with spell settings whose path is
     * not off, the text is resolved with the failure message and validated again; otherwise, or if
     * that fails too, a message dialog shows and an empty string is returned. A path of always
     * goes to the resolve step right after check.
     */
    String
    filterHtml(String html) {
        try {
            if (settings.getSpellSettings() != null &&
                    settings.getSpellSettings().getPath().equals("always")) {
                settings.getSpellSettings().check(html);
                throw new Exception();
            }
            validateHtml(html);
        } catch (Exception ex) {
            try {
                if (settings.getSpellSettings() == null ||
                        settings.getSpellSettings().getPath().equals("off")) {
                    throw new Exception(ex.getMessage());
                }
                html = settings.getSpellSettings().resolve(html, ex.getMessage());
                validateHtml(html);
            } catch (Exception ex2) {
                html = "";
                settings.getActions().showMessageDialog(settings, ex2.getMessage());
            }
        }
        return html;
    }

    /**
     * Runs the core's executeCommand on the text only while validation is on; an exception from it
     * counts as a validation failure in filterHtml.
     */
    void
    validateHtml(String html) throws Exception {
        if (settings.isValidationEnabled()) {
            settings.getCore().executeCommand(html, settings.isValidationEnabled());
        }
    }

    /**
     * Word bounds and suggestions are both taken at the display's anchor.
     */
    public Point
    getCaretLocation() {
        return settings.getCore().getWordBounds(settings.getDisplay().getAnchor());
    }

    public Vector
    getEntriesAt(int offset) {
        return settings.getCore().getSuggestions(settings.getDisplay().getAnchor(), offset);
    }

    /**
     * CustomStyles are stored as the core's drag-and-drop action text.
     */
    public void
    setCustomStyles(String styles) {
        settings.getCore().setDragAndDropAction(styles);
    }

    public String
    getCustomStyles() {
        return settings.getCore().getDragAndDropAction();
    }

    public void
    setTrackingMode(boolean mode) {
        settings.getCore().setTrackChanges(mode);
    }

    /**
     * ReadOnlyFlag reads the settings' read-only flag, and DirtyFlag reports whether track changes
     * is available.
     */
    public boolean
    isReadOnlyFlag() {
        return settings.isReadOnly();
    }

    public boolean
    isDirtyFlag() {
        return settings.isTrackChangesAvailable();
    }

    // The properties EditorBeanBeanInfo names, under the names the bean keeps them.
    public String
    getCodeBase() {
        return getBaseUrl();
    }

    public void
    setCodeBase(String codeBase) {
        setBaseUrl(codeBase);
    }

    public boolean
    isReadOnly() {
        return isReadOnlyFlag();
    }

    /**
     * Read-only is the edit lock that the dispatcher and the API guards check; the view takes no
     * input while it is on (as the dispatcher's dialogs switch editing off).
     */
    public void
    setReadOnly(boolean readOnly) {
        // The settings flag, the core lock and the handler's active state are changed together.
        settings.setReadOnlyFlag(readOnly);
        settings.getCore().setLocked(readOnly);
        settings.getHandler().setActive(!readOnly);
    }

    /**
     * Whether the editor processes its own shortcut keys: the bean's toolbar flag, which
     * initialize hands to the settings (the 005 bean's get/setInternalAcceleratorsEnabled go to
     * the same pair).
     */
    public boolean
    isInternalAcceleratorsEnabled() {
        return toolbarVisible;
    }

    /**
     * The field and the settings are kept in step through setToolbarVisible.
     */
    public void
    setInternalAcceleratorsEnabled(boolean enabled) {
        toolbarVisible = enabled;
        setToolbarVisible(enabled);
    }

    /** The spell checker in use is the configuration's default one until changed here. */
    public String
    getActiveSpellChecker() {
        return settings.getDefaultLocaleName();
    }

    public void
    setActiveSpellChecker(String name) {
        settings.setDefaultLocaleName(name);
    }

    /** Adds the rules of the given style sheet to the document's styles. */
    public void
    addStyleSheet(String styleSheet) {
        if (settings.getHandler().isLocked() && readOnly) {
            return;
        }
        settings.getCore().applyStyleFragment(styleSheet);
    }

    /**
     * These aliases reach the same flags as the properties above, so setting either name changes
     * both.
     */
    public boolean
    isExportAsNumerical() {
        return useDecimalEntitiesOnly();
    }

    public boolean
    isTableNbspFill() {
        return isEditingEnabledFlag();
    }

    public void
    setTableNbspFill(boolean tableNbspFill) {
        setEditingEnabledFlag(tableNbspFill);
    }

    public boolean
    isNbspFill() {
        return isPreviewFlag();
    }

    public void
    setNbspFill(boolean nbspFill) {
        setPreviewFlag(nbspFill);
    }

    public boolean
    isCustomColorsOnly() {
        return isCaptionEnabled();
    }

    public void
    setCustomColorsOnly(boolean customColorsOnly) {
        setCaptionEnabled(customColorsOnly);
    }

    public int
    getMaxUndoRedoSteps() {
        return getZoomLevel();
    }

    public void
    setMaxUndoRedoSteps(int maxUndoRedoSteps) {
        setZoomLevel(maxUndoRedoSteps);
    }

    public boolean
    isOldFontStyleMode() {
        return isGridShown();
    }

    public void
    setOldFontStyleMode(boolean oldFontStyleMode) {
        setGridShown(oldFontStyleMode);
    }

    /**
     * The start-up screen colours are the error screen's text and background colours.
     */
    public Color
    getStartUpScreenTextColor() {
        return getTextColor();
    }

    public void
    setStartUpScreenTextColor(Color startUpScreenTextColor) {
        setTextColor(startUpScreenTextColor);
    }

    public Color
    getStartUpScreenBackGroundColor() {
        return getErrorBackground();
    }

    public void
    setStartUpScreenBackGroundColor(Color startUpScreenBackGroundColor) {
        setErrorBackground(startUpScreenBackGroundColor);
    }

    public int
    getNumRows() {
        return settings.getVisibleRows();
    }

    public void
    setNumRows(int numRows) {
        settings.setVisibleRows(numRows);
    }

    public int
    getNumCols() {
        return settings.getVisibleCols();
    }

    public void
    setNumCols(int numCols) {
        settings.setVisibleCols(numCols);
    }

    public String
    getTableWidth() {
        return settings.getTableWidth();
    }

    public void
    setTableWidth(String tableWidth) {
        settings.setTableWidth(tableWidth);
    }

    public String
    getRowHeight() {
        return settings.getTableRowHeight();
    }

    /**
     * RowHeight is stored through setTableRowHeightValue and read through getTableRowHeight.
     */
    public void
    setRowHeight(String rowHeight) {
        settings.setTableRowHeightValue(rowHeight);
    }

    public String
    getColWidth() {
        return settings.getTableColWidth();
    }

    public void
    setColWidth(String colWidth) {
        settings.setTableColWidth(colWidth);
    }


    /** Hands the dialog class names to the dialog manager, which builds each in place of its own. */
    private void
    applyDialogClasses() {
        // Does nothing until registerBeanObjects has created the dialog manager; after that all 18
        // names, nulls included, are handed over. The manager's key setters do not share the
        // property names, so this list is the mapping, for example insertHrefDlg goes to
        // setMessageKey and tablePropertiesDlg to setTitleKey.
        DialogManager dialogs = settings.getActions();
        if (dialogs == null) {
            return;
        }
        dialogs.setLinkDialogKey(openHTMLDlg);
        dialogs.setLinkDialogAltKey(insertHTMLDlg);
        dialogs.setImageDialogKey(insertImageDlg);
        dialogs.setImageDialogAltKey(editImagePropertiesDlg);
        dialogs.setMessageKey(insertHrefDlg);
        dialogs.setErrorKey(insertBookmarkDlg);
        dialogs.setYesKey(insertTableDlg);
        dialogs.setColorChooserKey(colorDlg);
        dialogs.setSizeKey(insertSpanDlg);
        dialogs.setCustomTagKey(insertCustomTagDlg);
        dialogs.setIconKey(cellPropertiesDlg);
        dialogs.setPromptKey(rowPropertiesDlg);
        dialogs.setLabelKey(columnPropertiesDlg);
        dialogs.setBookmarkEditorKey(editBookmarkPropertiesDlg);
        dialogs.setHyperlinkKey(editHrefPropertiesDlg);
        dialogs.setCommentEditorKey(editCommentTagPropertiesDlg);
        dialogs.setAttributeEditorKey(editTagPropertiesDlg);
        dialogs.setTitleKey(tablePropertiesDlg);
    }

    public String
    getOpenHTMLDlg() {
        return openHTMLDlg;
    }

    /**
     * Each dialog setter stores its name and reapplies the whole set, so names set before
     * initialize take effect there through registerBeanObjects.
     */
    public void
    setOpenHTMLDlg(String openHTMLDlg) {
        this.openHTMLDlg = openHTMLDlg;
        applyDialogClasses();
    }

    public String
    getInsertHTMLDlg() {
        return insertHTMLDlg;
    }

    public void
    setInsertHTMLDlg(String insertHTMLDlg) {
        this.insertHTMLDlg = insertHTMLDlg;
        applyDialogClasses();
    }

    public String
    getInsertImageDlg() {
        return insertImageDlg;
    }

    public void
    setInsertImageDlg(String insertImageDlg) {
        this.insertImageDlg = insertImageDlg;
        applyDialogClasses();
    }

    public String
    getEditImagePropertiesDlg() {
        return editImagePropertiesDlg;
    }

    public void
    setEditImagePropertiesDlg(String editImagePropertiesDlg) {
        this.editImagePropertiesDlg = editImagePropertiesDlg;
        applyDialogClasses();
    }

    public String
    getInsertHrefDlg() {
        return insertHrefDlg;
    }

    public void
    setInsertHrefDlg(String insertHrefDlg) {
        this.insertHrefDlg = insertHrefDlg;
        applyDialogClasses();
    }

    public String
    getInsertBookmarkDlg() {
        return insertBookmarkDlg;
    }

    public void
    setInsertBookmarkDlg(String insertBookmarkDlg) {
        this.insertBookmarkDlg = insertBookmarkDlg;
        applyDialogClasses();
    }

    public String
    getInsertTableDlg() {
        return insertTableDlg;
    }

    public void
    setInsertTableDlg(String insertTableDlg) {
        this.insertTableDlg = insertTableDlg;
        applyDialogClasses();
    }

    public String
    getColorDlg() {
        return colorDlg;
    }

    public void
    setColorDlg(String colorDlg) {
        this.colorDlg = colorDlg;
        applyDialogClasses();
    }

    public String
    getInsertSpanDlg() {
        return insertSpanDlg;
    }

    public void
    setInsertSpanDlg(String insertSpanDlg) {
        this.insertSpanDlg = insertSpanDlg;
        applyDialogClasses();
    }

    public String
    getInsertCustomTagDlg() {
        return insertCustomTagDlg;
    }

    public void
    setInsertCustomTagDlg(String insertCustomTagDlg) {
        this.insertCustomTagDlg = insertCustomTagDlg;
        applyDialogClasses();
    }

    public String
    getCellPropertiesDlg() {
        return cellPropertiesDlg;
    }

    public void
    setCellPropertiesDlg(String cellPropertiesDlg) {
        this.cellPropertiesDlg = cellPropertiesDlg;
        applyDialogClasses();
    }

    public String
    getRowPropertiesDlg() {
        return rowPropertiesDlg;
    }

    public void
    setRowPropertiesDlg(String rowPropertiesDlg) {
        this.rowPropertiesDlg = rowPropertiesDlg;
        applyDialogClasses();
    }

    public String
    getColumnPropertiesDlg() {
        return columnPropertiesDlg;
    }

    public void
    setColumnPropertiesDlg(String columnPropertiesDlg) {
        this.columnPropertiesDlg = columnPropertiesDlg;
        applyDialogClasses();
    }

    public String
    getEditBookmarkPropertiesDlg() {
        return editBookmarkPropertiesDlg;
    }

    public void
    setEditBookmarkPropertiesDlg(String editBookmarkPropertiesDlg) {
        this.editBookmarkPropertiesDlg = editBookmarkPropertiesDlg;
        applyDialogClasses();
    }

    public String
    getEditHrefPropertiesDlg() {
        return editHrefPropertiesDlg;
    }

    public void
    setEditHrefPropertiesDlg(String editHrefPropertiesDlg) {
        this.editHrefPropertiesDlg = editHrefPropertiesDlg;
        applyDialogClasses();
    }

    public String
    getEditCommentTagPropertiesDlg() {
        return editCommentTagPropertiesDlg;
    }

    public void
    setEditCommentTagPropertiesDlg(String editCommentTagPropertiesDlg) {
        this.editCommentTagPropertiesDlg = editCommentTagPropertiesDlg;
        applyDialogClasses();
    }

    public String
    getEditTagPropertiesDlg() {
        return editTagPropertiesDlg;
    }

    public void
    setEditTagPropertiesDlg(String editTagPropertiesDlg) {
        this.editTagPropertiesDlg = editTagPropertiesDlg;
        applyDialogClasses();
    }

    public String
    getTablePropertiesDlg() {
        return tablePropertiesDlg;
    }

    public void
    setTablePropertiesDlg(String tablePropertiesDlg) {
        this.tablePropertiesDlg = tablePropertiesDlg;
        applyDialogClasses();
    }

    /**
     * StyleSheetURL is an alias of SourceUrl.
     */
    public String
    getStyleSheetURL() {
        return getSourceUrl();
    }

    public void
    setStyleSheetURL(String styleSheetURL) throws Exception {
        setSourceUrl(styleSheetURL);
    }

    /**
     * Tracked-change commands: removal by index goes straight to the core, while accept and reject
     * below are refused on the source page.
     */
    public void
    setSelectedCount(int count) {
        settings.getCore().removeChangeAt(count);
    }

    public void
    setCoreSelection(int index) {
        if (isTableSelectionBlocked()) {
            return;
        }
        settings.getCore().acceptChangeAt(index);
    }

    public void
    setCoreValue(int value) {
        if (isTableSelectionBlocked()) {
            return;
        }
        settings.getCore().rejectChangeAt(value);
    }

    /**
     * Accepts or rejects every change in the view, passing true to the core.
     */
    public void
    selectAllCore() {
        if (isTableSelectionBlocked()) {
            return;
        }
        settings.getCore().acceptAllChangesInView(true);
    }

    public void
    clearSelectionCore() {
        if (isTableSelectionBlocked()) {
            return;
        }
        settings.getCore().rejectAllChangesInView(true);
    }

    /**
     * Compares two documents read from URLs relative to the document base; the second may be null
     * to compare with the current document.
     */
    public boolean
    runCoreCommand(String first, String second) {
        return runCommand(first, second, true, true);
    }

    /**
     * Passes false for raw content.
     */
    boolean
    runCommand(String first, String second, boolean fromUrl, boolean isRelative) {
        return runCommandImpl(false, first, second, fromUrl, isRelative);
    }

    /**
     * Runs only when track changes is available, the source page is not shown, the settings are
     * not busy, the guard allows it and the settings are not read-only; otherwise false. It builds
     * the two texts, shows the difference in the core and refreshes, and on success queues the
     * ONTRACKCHANGES event; once the checks pass, a state event fires whether it worked or not.
     */
    boolean
    runCommandImpl(boolean rawContent, String first, String second,
                   boolean fromUrl, boolean isRelative) {
        if (settings.isTrackChangesAvailable() && !isTableSelectionBlocked()) {
            boolean rc = false;
            if (!settings.isBusy() && (!settings.getHandler().isLocked() || !readOnly)) {
                if (settings.isReadOnly()) {
                    return rc;
                }
                String errText = null;
                try {
                    DocumentEditor core = settings.getCore();
                    String current = core.getSerializedHtml(false, null, null);
                    settings.setDiffMode(true);
                    // A null first text shows the difference with a null second text and raw mode
                    // off.
                    if (null == first) {
                        second = null;
                        rawContent = false;
                    } else if (!rawContent) {
                        String originalSecond = second;
                        String originalFirst = first;
                        // With fromUrl each text is read relative to the document base when
                        // isRelative is set and the base parses; errText names the text being read
                        // so the error dialog can show it.
                        if (fromUrl) {
                            URL baseUrl = null;
                            if (isRelative) {
                                try {
                                    baseUrl = new URL(settings.getCore().getDocumentBase());
                                } catch (Exception ex) {
                                }
                            }
                            errText = originalFirst;
                            first = core.readSource(new URL(baseUrl, first).toString(), null);
                            errText = null;
                            if (null != second) {
                                errText = originalSecond;
                                second = core.readSource(new URL(baseUrl, second).toString(), null);
                                errText = null;
                            }
                        }
                        // A null second text means the current document.
                        if (null == second) {
                            second = current;
                        }
                        // Under auto-spellcheck both texts get the same wrapper: wrapHtml rewrites
                        // the buffer holding first and returns the wrapped second.
                        if (settings.isAutoSpellcheck()) {
                            StringBuffer sb = new StringBuffer(first);
                            second = core.wrapHtml(sb, second);
                            first = sb.toString();
                        }
                        errText = originalFirst;
                        first = applyStyleValue(first, true);
                        errText = null;
                        // The current document is compared by reference, so it is not parsed or
                        // cleaned again; a second text from elsewhere is.
                        if (second != current) {
                            errText = originalSecond;
                            second = applyStyleValue(second, false);
                            errText = null;
                        }
                    }
                    core.showDiff(rawContent, first, second, current);
                    core.findAction(com.dallator.eop.editor.EditorSettings.ACTION_REFRESH).actionPerformed(null);
                    rc = true;
                } catch (Exception ex) {
                    // On failure diff mode ends, the view is active while the error dialog shows
                    // and inactive afterwards; the message holds the exception and the name of the
                    // text being processed.
                    settings.setDiffMode(false);
                    settings.setViewActive(true);
                    StringBuffer message = new StringBuffer(ex.toString());
                    if (null != errText) {
                        message.append('\n').append(errText);
                    }
                    new MessageDialog(settings,
                            settings.getLanguage().getString("DEM"),
                            message.toString(),
                            0).show();
                    settings.setViewActive(false);
                }
                getController().fireStateChanged(new EditorEvent(this));
                if (rc) {
                    settings.getCore().queueEvent("ONTRACKCHANGES");
                }
                return rc;
            }
            return rc;
        }
        return false;
    }

    private String
    applyStyleValue(String content, boolean first) throws Exception {
        // Outside mode always the text is parsed as is and returned. In mode off a parse failure
        // is rethrown. Otherwise the text is translated with the failure message (null in mode
        // always), trimmed and parsed again, and a failure there propagates.
        String message = null;
        try {
            if (!"always".equals(settings.getSpellSettings().getMode())) {
                settings.getCore().getDocumentParser().parse(content,
                                settings.getLanguage(), null, first);
                return content;
            }
        } catch (Exception ex) {
            if ("off".equals(settings.getSpellSettings().getMode())) {
                throw ex;
            }
            message = ex.getMessage();
        }
        String cleaned = settings.getSpellSettings().translate(content, message).trim();
        settings.getCore().getDocumentParser().parse(cleaned,
                        settings.getLanguage(), null, first);
        return cleaned;
    }

    public void
    setCoreText2(String text) {
        settings.getCore().setIgnoreContentFilter(text);
    }

    public boolean
    runCoreCommand2(String first, String second) {
        // runCoreCommand2 compares two given texts; runCoreCommand3 compares one URL, and
        // isRunnableAction one text, with the current document.
        return runCommand(first, second, false, true);
    }

    public boolean
    runCoreCommand3(String first) {
        return runCommand(first, null, true, true);
    }

    public boolean
    isRunnableAction(String first) {
        return runCommand(first, null, false, true);
    }

    public void
    setAllowedList(String[] data, boolean all) {
        settings.getCore().applyStyles(data, all);
    }

    /**
     * Calls the core's clearMarkings.
     */
    public void
    takeSnapshot() {
        settings.getCore().clearMarkings();
    }

    /**
     * These four calls hand the WYSIWYG state, page 0 selected, to the core's search and replace
     * methods along with the caller's flags.
     */
    public boolean
    checkCommand(String cmdName, boolean repeat, boolean ui,
                 boolean checkAllowed) {
        boolean wysiwyg = settings.getTabs().getCurrentPageIndex() == 0;
        return settings.getCore().findNext(cmdName, repeat, ui, checkAllowed, wysiwyg);
    }

    public boolean
    checkCommand2(String cmdName, boolean create, boolean first, boolean second) {
        boolean wysiwyg = settings.getTabs().getCurrentPageIndex() == 0;
        return settings.getCore().findPrevious(cmdName, create, first, second, wysiwyg);
    }

    public int
    runCommandWithValues(String cmdName, String valueName, boolean unFilter,
                         boolean ui, boolean params) {
        boolean wysiwyg = settings.getTabs().getCurrentPageIndex() == 0;
        return settings.getCore().replaceMatches(cmdName, valueName, unFilter, ui, params, wysiwyg);
    }

    public boolean
    isCommandAvailable(String cmdName) {
        boolean wysiwyg = settings.getTabs().getCurrentPageIndex() == 0;
        return settings.getCore().typeText(cmdName, wysiwyg);
    }

    /**
     * The reset goes to the editor mode the core returns for the source-view state; the
     * constructor's focus listener runs it on focus gain.
     */
    public void
    resetSpellcheck() {
        boolean noSourceView = false;
        if (!isSourceViewEnabled()) {
            noSourceView = true;
        }
        settings.getCore().getEditorMode(false, noSourceView).reset();
    }

    /**
     * Returns the offset of the given width plus the scroll bar width and a
     * spacing of five pixels.
     */
    public int
    getScrollBarOffset(int width) {
        // With getLineAt returning 480 and a 15 pixel scroll bar this gives 500.
        return settings.getHandler().getLineAt(width) +
                (((Integer) UIManager.get("ScrollBar.width")).intValue() + 5);
    }

    public void
    setViewVisible(boolean visible) {
        // Hiding the vertical bar also unregisters it from handler updates and tab changes, and
        // showing registers it again; an unchanged state does nothing. While it is hidden
        // ViewContainer passes scrollRectToVisible on to Swing.
        if (visible != viewContainer.verticalBar.isVisible()) {
            viewContainer.verticalBar.setVisible(visible);
            if (!visible) {
                settings.getHandler().removeUpdateListener(viewContainer.verticalBar);
                settings.getTabs().removeListener(viewContainer.verticalBar);
            } else {
                settings.getHandler().addUpdateListener((UpdateListener) viewContainer.verticalBar);
                settings.getTabs().addListener(viewContainer.verticalBar);
            }
        }
    }

    public boolean
    isViewVisible() {
        return viewContainer.verticalBar.isVisible();
    }

    /**
     * @return true if the source view is the selected tab
     */
    protected boolean
    isTableSelectionBlocked() {
        // Blocks the tracked-change accept and reject calls and runCommandImpl while the source
        // page is shown.
        if (settings.getTabs() != null && settings.getTabs().getCurrentPageIndex() == 1) {
            return true;
        }
        return false;
    }

    /**
     * Lazy list; the same listener can be added more than once and is then notified once per
     * entry.
     */
    public void
    addSizeListener(RangeListener listener) {
        if (sizeListeners == null) {
            sizeListeners = new ArrayList();
        }
        sizeListeners.add(listener);
    }

    /**
     * Removes the first matching entry only.
     */
    public void
    removeSizeListener(RangeListener listener) {
        if (sizeListeners != null) {
            sizeListeners.remove(listener);
        }
    }

    protected void
    notifySizeListeners(RangeEvent event) {
        if (sizeListeners == null) {
            return;
        }
        // The list is iterated directly, so a listener must not add or remove size listeners from
        // inside rangeChanged.
        for (RangeListener listener : (List<RangeListener>) sizeListeners) {
            listener.rangeChanged(event);
        }
    }

    /**
     * A New UpdateCallback is added
     *
     * @param callback Update
     */
    public void
    addUpdateCallback(UpdateCallback callback) {
        // Each callback gets its own entry seeded with the current length and undo version, so it
        // fires only after a later change.
        if (updateCallbacks == null) {
            updateCallbacks = new ArrayList();
        }
        ArrayList entry = new ArrayList();
        entry.add(0, callback);
        // next entries hold the last known document state
        entry.add(1, new Integer(settings.getCore().getCharCount()));
        entry.add(2, new Long(settings.getCore().getUndoHistory().getVersion()));
        updateCallbacks.add(entry);
    }

    /**
     * A UpdateCallback is removed
     *
     * @param callback Update
     */
    public void
    removeUpdateCallback(UpdateCallback callback) {
        if (updateCallbacks != null) {
            // The loop ends right after the removal, so the iterator is not advanced over the
            // changed list; only the first entry for the callback goes.
            for (Iterator iter = updateCallbacks.iterator(); iter.hasNext();) {
                ArrayList entry = (ArrayList) iter.next();
                if (entry.contains(callback)) {
                    updateCallbacks.remove(entry);
                    break;
                }
            }
        }
    }

    /*
     * run all UpdateCallbacks
     */
    protected void
    checkUpdateCallbacks() {
        // Called through CallbackNotifier on editor updates; a callback runs when its stored state
        // differs, and hasChanged updates that state.
        if (updateCallbacks == null || updateCallbacks.size() == 0) {
            return;
        }
        for (Iterator iter = updateCallbacks.iterator(); iter.hasNext();) {
            ArrayList entry = (ArrayList) iter.next();
            if (hasChanged(entry)) {
                ((UpdateCallback) entry.get(0)).update();
            }
        }
    }

    /**
     * Checks whether the document changed since the state stored in the entry
     * and stores the current state.
     *
     * @param entry callback followed by the stored length and timestamp
     *
     * @return whether the document changed
     */
    public boolean
    hasChanged(ArrayList entry) {
        // A same length with the same undo version is no change, and so is a same length of 1
        // whatever the version. Stored (10, 5) against current (10, 6) is a change and stores (10,
        // 6), so a second call right after returns false.
        int length = settings.getCore().getCharCount();
        long time = settings.getCore().getUndoHistory().getVersion();
        int lastLength = ((Integer) entry.get(1)).intValue();
        long lastTime = ((Long) entry.get(2)).longValue();
        if ((lastLength == length && length == 1)
                || (lastLength == length && lastTime == time)) {
            return false;
        }
        entry.set(1, new Integer(length));
        entry.set(2, new Long(time));
        return true;
    }

    /*
     * Focus listeners are forwarded to the internal editor panel as well.
     */
    @Override
    public synchronized void
    addFocusListener(FocusListener l) {
        // Listeners are also added to the inner panel when it exists, so focus changes in the
        // editing area reach them too.
        super.addFocusListener(l);
        if (editorPanel != null) {
            editorPanel.addFocusListener(l);
        }
    }

    @Override
    public synchronized void
    removeFocusListener(FocusListener l) {
        super.removeFocusListener(l);
        if (editorPanel != null) {
            editorPanel.removeFocusListener(l);
        }
    }

    /**
     * Create border for the view container
     *
     * @return the border
     */
    public EtchedBorder
    createEditorBorder() {
        // Insets are 2 on top, left and right and 0 at the bottom. Painting uses the view
        // container's size rather than the given width and height: bright and light-shade lines on
        // the left and top, border and shadow colours on the right, and two bottom lines only
        // while the settings' spellcheck flag is off.
        return new EtchedBorder() {
            @Override
            public Insets
            getBorderInsets(Component c) {
                return new Insets(2, 2, 0, 2);
            }

            @Override
            public Insets
            getBorderInsets(Component c, Insets insets) {
                return new Insets(2, 2, 0, 2);
            }

            @Override
            public void
            paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
                Dimension dim = EditorBean.this.viewContainer.getSize();

                g.translate(x, y);

                g.setColor(EditorBean.this.settings.getSpellView().getBrightColor());
                g.drawLine(0, 0, 0, dim.height - 2);
                g.drawLine(0, 0, dim.width - 1, 0);
                g.setColor(EditorBean.this.settings.getSpellView().getBorderColor());
                g.drawLine(dim.width - 1, 0, dim.width - 1, dim.height);
                g.setColor(EditorBean.this.settings.getSpellView().getLightShade());
                g.drawLine(1, 1, 1, dim.height - 2);
                g.drawLine(1, 1, dim.width - 2, 1);
                g.setColor(EditorBean.this.settings.getSpellView().getShadowColor());
                g.drawLine(dim.width - 2, 1, dim.width - 2, dim.height);
                if (!EditorBean.this.settings.isSpellcheckFlag()) {
                    g.drawLine(0, dim.height - 2, dim.width - 2, dim.height - 2);
                    g.setColor(EditorBean.this.settings.getSpellView().getBorderColor());
                    g.drawLine(0, dim.height - 1, dim.width - 1, dim.height - 1);
                }
                g.translate(-x, -y);
            }
        };
    }

    /**
     * initialize calls this once viewContainer exists; clearViewBorder removes the border again.
     */
    public void
    applyViewBorder() {
        viewContainer.setBorder(createEditorBorder());
    }

    public void
    clearViewBorder() {
        viewContainer.setBorder(null);
    }

    void
    setWindowTitle(String title) {
        settings.setWindowTitle(title);
    }

    public void
    addSpellListener(StateListener listener) {
        settings.getCore().addSpellListener(listener);
    }

    /**
     * Bridges editor updates to checkUpdateCallbacks; initialize registers one instance on the
     * panel.
     */
    class CallbackNotifier implements UpdateListener {
        public void refresh() {
            EditorBean.this.checkUpdateCallbacks();
        }
    }

    class WidthMonitor implements UpdateListener {
        private int lastWidth = -1;
        private int currentWidth = -1;

        /**
         * Widths are tracked only while size listeners are registered; widths seen while there are
         * none are not recorded. The size is the document height (panel getPageCount) plus the scroll
         * bar width plus five pixels, so 600 with a 17 pixel bar gives 622. The first measured width only
         * seeds lastWidth and fires nothing.
         */
        public void refresh() {
            if (EditorBean.this.sizeListeners != null && EditorBean.this.sizeListeners.size() != 0) {
                int width = EditorBean.this.editorPanel.getPageCount()
                        + (((Integer) UIManager.get("ScrollBar.width")).intValue() + 5);
                if (lastWidth == -1) {
                    lastWidth = width;
                    currentWidth = width;
                } else {
                    currentWidth = width;
                }
                // The event carries the new width as both values, because lastWidth is updated
                // before the event is built.
                if (lastWidth != currentWidth) {
                    lastWidth = currentWidth;
                    EditorBean.this.notifySizeListeners(new RangeEvent(EditorBean.this, lastWidth, width));
                }
            }
        }
    }

    /**
     * Started by its constructor; after the delay it waits, polling every 100 ms, until the bean
     * is built and the handler has an offscreen image, then marks the spell checker modified. If
     * the checker is not ready, showDemoDialog runs on the event thread. That modified but not
     * ready state is what renderImage and the content getters test.
     */
    private class DemoModeTimer extends Thread {
        private int delay = 0;

        @Override
        public void
        run() {
            try {
                Thread.sleep(delay);
                try {
                    // An interrupt that lands in the 100 ms sleep is caught here and the loop
                    // checks its condition again.
                    while (!isInterrupted() &&
                            (!EditorBean.this.built
                             || EditorBean.this.settings.getHandler().getOffscreenImage() == null)) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException ex) {
                        }
                    }
                } catch (Exception ex) {
                    return;
                }
                if (isInterrupted()) {
                    return;
                }
                if (EditorBean.this.editorPanel != null) {
                    EditorBean.this.settings.getSpellChecker().setModified(true);
                    if (!EditorBean.this.settings.getSpellChecker().isReady()) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                DemoModeTimer.this.showDemoDialog();
                            }
                        });
                        return;
                    }
                }
                return;
            } catch (InterruptedException ex) {
                return;
            } catch (Exception ex) {
                return;
            }
        }

        /**
         * The source page, when present, is disabled, eight actions including cut, copy, save and
         * the view switches are turned off, and a state event is fired with this thread as its
         * source before the message dialog opens.
         */
        private void
        showDemoDialog() {
            if (EditorBean.this.tabs.getTabCount() > 1) {
                EditorBean.this.tabs.setEnabledAt(1, false);
            }
            EditorBean.this.settings.setActionEnabled("CUT", false);
            EditorBean.this.settings.setActionEnabled("COPY", false);
            EditorBean.this.settings.setActionEnabled("SHOWSOURCEVIEW", false);
            EditorBean.this.settings.setActionEnabled("SHOWWYSIWYGVIEW", false);
            EditorBean.this.settings.setActionEnabled("UPLOADALL", false);
            EditorBean.this.settings.setActionEnabled("UPLOADDOCUMENT", false);
            EditorBean.this.settings.setActionEnabled("SAVE", false);
            EditorBean.this.settings.setActionEnabled("SAVEAS", false);
            EditorBean.this.getController().fireStateChanged(new EditorEvent(this));
            new MessageDialog(EditorBean.this.settings,
                    EditorBean.this.settings.getLanguage().getString("DEMOMODEDLGTITLE"),
                    EditorBean.this.settings.getLanguage().getString("ENTERDEMOMODE"), 1).show();
        }

        /**
         * The thread starts at once from here, so the bean's constructors only need to create it.
         */
        DemoModeTimer(int delayInMillis) {
            delay = delayInMillis;
            start();
        }
    }

    /**
     * Writes and reads the bean properties for serialization.
     */
    private final class StateSerializer {
        /**
         * Writes thirteen optional strings, each behind a presence boolean, then five booleans,
         * the zoom int, two booleans, eight colours, two ints and six booleans; readState must
         * read the same sequence.
         */
        public void
        writeState(ObjectOutput out) throws IOException {
            // A null string writes false alone, so readState reads the object only after true.
            if (getBaseUrl() != null) {
                out.writeBoolean(true);
                out.writeObject(getBaseUrl());
            } else {
                out.writeBoolean(false);
            }
            if (getDefaultEncoding() != null) {
                out.writeBoolean(true);
                out.writeObject(getDefaultEncoding());
            } else {
                out.writeBoolean(false);
            }
            if (getTheme() != null) {
                out.writeBoolean(true);
                out.writeObject(getTheme());
            } else {
                out.writeBoolean(false);
            }
            if (getLayoutName() != null) {
                out.writeBoolean(true);
                out.writeObject(getLayoutName());
            } else {
                out.writeBoolean(false);
            }
            if (getSourceUrl() != null) {
                out.writeBoolean(true);
                out.writeObject(getSourceUrl());
            } else {
                out.writeBoolean(false);
            }
            if (getLocaleCode() != null) {
                out.writeBoolean(true);
                out.writeObject(getLocaleCode());
            } else {
                out.writeBoolean(false);
            }
            if (getLocaleUrl() != null) {
                out.writeBoolean(true);
                out.writeObject(getLocaleUrl());
            } else {
                out.writeBoolean(false);
            }
            if (getFontName() != null) {
                out.writeBoolean(true);
                out.writeObject(getFontName());
            } else {
                out.writeBoolean(false);
            }
            if (getUiConfig() != null) {
                out.writeBoolean(true);
                out.writeObject(getUiConfig());
            } else {
                out.writeBoolean(false);
            }
            if (getResourcePath() != null) {
                out.writeBoolean(true);
                out.writeObject(getResourcePath());
            } else {
                out.writeBoolean(false);
            }
            if (getLicenseKey() != null) {
                out.writeBoolean(true);
                out.writeObject(getLicenseKey());
            } else {
                out.writeBoolean(false);
            }
            if (getConfigFile() != null) {
                out.writeBoolean(true);
                out.writeObject(getConfigFile());
            } else {
                out.writeBoolean(false);
            }
            if (getStyleSheet() != null) {
                out.writeBoolean(true);
                out.writeObject(getStyleSheet());
            } else {
                out.writeBoolean(false);
            }
            // The fixed part has no presence flags; colours are written as objects and may be
            // null.
            out.writeBoolean(isSpellcheckEnabled());
            out.writeBoolean(isBodyOnly());
            out.writeBoolean(isEditingEnabledFlag());
            out.writeBoolean(isCaptionEnabled());
            out.writeBoolean(isClipboardFlag());
            out.writeInt(getZoomLevel());
            out.writeBoolean(isGridShown());
            out.writeBoolean(isStatusBarShown());
            out.writeObject(getPanelColor());
            out.writeObject(getTabBackground());
            out.writeObject(getTabSelectedColor());
            out.writeObject(getTabBorderColor());
            out.writeObject(getTextColor());
            out.writeObject(getErrorBackground());
            out.writeObject(getTabHighlightColor());
            out.writeObject(getTabShadowColor());
            out.writeInt(getCellPadding());
            out.writeInt(getFontSize());
            out.writeBoolean(isSourceViewEnabled());
            out.writeBoolean(isSourceLineWrap());
            out.writeBoolean(isPreviewFlag());
            out.writeBoolean(isSpellCheckOn());
            out.writeBoolean(toolbarVisible);
            out.writeBoolean(isTabsOnBottom());
        }

        public void
        readState(ObjectInput in) throws IOException, ClassNotFoundException {
            // Setters run in written order, so the base URL is restored before the source URL that
            // resolves against it.
            if (in.readBoolean()) {
                setBaseUrl((String) in.readObject());
            }
            if (in.readBoolean()) {
                setDefaultEncoding((String) in.readObject());
            }
            if (in.readBoolean()) {
                setTheme((String) in.readObject());
            }
            if (in.readBoolean()) {
                setLayoutName((String) in.readObject());
            }
            if (in.readBoolean()) {
                // Setters that can throw are guarded one by one, so a bad value does not stop the
                // remaining fields from being read.
                try {
                    setSourceUrl((String) in.readObject());
                } catch (Exception e) {
                }
            }
            if (in.readBoolean()) {
                try {
                    setLocaleCode((String) in.readObject());
                } catch (Exception e) {
                }
            }
            if (in.readBoolean()) {
                try {
                    setLocaleUrl((String) in.readObject());
                } catch (Exception e) {
                }
            }
            if (in.readBoolean()) {
                setFontName((String) in.readObject());
            }
            if (in.readBoolean()) {
                setUiConfig((String) in.readObject());
            }
            if (in.readBoolean()) {
                setResourcePath((String) in.readObject());
            }
            if (in.readBoolean()) {
                try {
                    setLicenseKey((String) in.readObject());
                } catch (Exception e) {
                }
            }
            if (in.readBoolean()) {
                try {
                    setConfigFile((String) in.readObject());
                } catch (Exception e) {
                }
            }
            if (in.readBoolean()) {
                setStyleSheet((String) in.readObject());
            }
            // The fixed part replays through the public setters, so flag-style values queue while
            // the bean is not initialized.
            setSpellcheckEnabled(in.readBoolean());
            setBodyOnly(in.readBoolean());
            setEditingEnabledFlag(in.readBoolean());
            setCaptionEnabled(in.readBoolean());
            setClipboardFlag(in.readBoolean());
            setZoomLevel(in.readInt());
            setGridShown(in.readBoolean());
            setStatusBarShown(in.readBoolean());
            setPanelColor((Color) in.readObject());
            setTabBackground((Color) in.readObject());
            setTabSelectedColor((Color) in.readObject());
            setTabBorderColor((Color) in.readObject());
            setTextColor((Color) in.readObject());
            setErrorBackground((Color) in.readObject());
            setTabHighlightColor((Color) in.readObject());
            setTabShadowColor((Color) in.readObject());
            setCellPadding(in.readInt());
            setFontSize(in.readInt());
            // Source view is restored before line wrap, whose setter rebuilds the source page only
            // when it is enabled.
            setSourceViewEnabled(in.readBoolean());
            setSourceLineWrap(in.readBoolean());
            setPreviewFlag(in.readBoolean());
            setSpellCheckOn(in.readBoolean());
            setInternalAcceleratorsEnabled(in.readBoolean());
            setTabsOnBottom(in.readBoolean());
        }
    }

    /**
     * Lists the core's recorded tracked changes, two rows per change, and lets the user accept or
     * reject one from a popup menu. setSplitView shows it under the tabs and registers it as a
     * change range, and trackedChangeOccurred reloads it.
     */
    class ChangeTablePanel
            extends JPanel
            implements ActionListener,
                       TrackedChangeListener {
        JTable table;
        ChangeTableModel model;
        ChangeCellRenderer renderer;
        JPopupMenu popup = new JPopupMenu();
        TrackedChange selectedChange;
        private boolean active;

        public
        ChangeTablePanel() {
            // With no recorded events no table is built; model stays null and refresh returns at
            // once.
            List rows = EditorBean.this.settings.getCore().getRecordedEvents();
            if (rows == null) {
                return;
            }
            model = new ChangeTableModel(rows,
                    EditorBean.this.settings.getLanguage().getString("DL_ACT"));
            table = new JTable(model);
            // The single column is of String class, so this renderer draws every cell.
            table.setDefaultRenderer(String.class,
                    new ChangeCellRenderer(table.getBackground(), table.getForeground()));
            table.setDragEnabled(false);
            table.setColumnSelectionAllowed(true);
            table.setRowSelectionAllowed(true);
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            table.setShowGrid(false);
            table.setRowHeight(20);
            // Selecting a row hands the change behind it to the core's removeTrackedChange; the
            // renderer call that follows uses cell 0,0 with a null value.
            table.getSelectionModel().addListSelectionListener(new
                    ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    int index = ChangeTablePanel.this.table.getSelectionModel()
                                        .getMinSelectionIndex();
                    if (index != -1) {
                        EditorBean.this.settings.getCore().removeTrackedChange(
                                ChangeTablePanel.this.model.getChange(index));
                        ChangeTablePanel.this.table.getCellRenderer(0, 0)
                                .getTableCellRendererComponent(ChangeTablePanel.this.table, null,
                                false, false, 0, 0);
                    }
                }
            });
            table.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // The popup trigger is checked on both press and release because platforms
                    // differ in which event carries it.
                    popup(e);
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    popup(e);
                }

                private void
                popup(MouseEvent evt) {
                    if (evt.isPopupTrigger()) {
                        // The row under the pointer picks the change, which is remembered for
                        // actionPerformed; the menu gets one item per action name of that change.
                        int row = ((JTable) evt.getSource()).rowAtPoint(evt.getPoint());
                        ChangeTablePanel.this.selectedChange = ChangeTablePanel.this.model.getChange(row);
                        EditorBean.this.settings.getCore().removeTrackedChange(ChangeTablePanel.this.selectedChange);
                        Vector actions = ChangeTablePanel.this.model.getActions(row);
                        ChangeTablePanel.this.popup.removeAll();
                        for (String action : (Vector<String>) actions) {
                            String text = EditorBean.this.settings.getLanguage().getString(action);
                            // A label with a mnemonic marker loses its first & before it becomes
                            // menu text.
                            if (ChangeTablePanel.this.findMnemonic(text) != -1) {
                                StringBuffer sb = new StringBuffer(text);
                                sb.deleteCharAt(sb.indexOf("&"));
                                text = sb.toString();
                            }
                            JMenuItem item = new JMenuItem(text);
                            // The item shows the core action's SmallIcon when that action exists
                            // and has one.
                            if (EditorBean.this.settings.getCore().getActionByName(action) != null
                                    && EditorBean.this.settings.getCore().getActionByName(action)
                                            .getValue("SmallIcon") != null) {
                                item.setIcon((Icon) EditorBean.this.settings.getCore()
                                        .getActionByName(action).getValue("SmallIcon"));
                            }
                            // The action name is the command string that actionPerformed matches.
                            item.setActionCommand(action);
                            ChangeTablePanel.this.popup.add(item);
                            item.addActionListener(ChangeTablePanel.this);
                        }
                        ChangeTablePanel.this.popup.show(evt.getComponent(),
                                             evt.getX(), evt.getY());
                    }
                }
            });
            // The core's current change is selected at start when it is a TrackedChange.
            if (EditorBean.this.settings.getCore().getCurrentChange() instanceof TrackedChange) {
                selectChange((TrackedChange) EditorBean.this.settings.getCore().getCurrentChange());
            }

            JScrollPane scrollpane = new JScrollPane();
            scrollpane.setViewportView(table);

            setLayout(new BorderLayout());
            add(scrollpane, "Center");
        }

        public void
        refresh(boolean select) {
            if (model == null) {
                return;
            }
            // Rows are reloaded from the core; select also moves the selection to the current
            // change.
            List rows = EditorBean.this.settings.getCore().getRecordedEvents();
            model.setRows(rows);
            if (select && EditorBean.this.settings.getCore().getCurrentChange() instanceof TrackedChange) {
                selectChange((TrackedChange) EditorBean.this.settings.getCore().getCurrentChange());
            }
        }

        public void
        selectChange(TrackedChange change) {
            // Selects the description row of the change: change i is shown in rows 2i and 2i+1, so
            // change 3 selects row 7 and change 0 row 1.
            if (model.getRows() != null) {
                int rowIndex = model.getRows().indexOf(change);
                if (rowIndex == 0) {
                    table.changeSelection(1, 0, false, false);
                } else {
                    table.changeSelection(rowIndex * 2 + 1, 0, false, false);
                }
            }
        }

        public void
        actionPerformed(ActionEvent e) {
            // The three ACCEPT commands accept and the three REJECT commands reject the remembered
            // change; other commands do nothing.
            if (!e.getActionCommand().equals("ACCEPTDELETION") &&
                !e.getActionCommand().equals("ACCEPTFORMAT") &&
                !e.getActionCommand().equals("ACCEPTINSERTION")) {
                if (e.getActionCommand().equals("REJECTDELETION") ||
                    e.getActionCommand().equals("REJECTFORMAT") ||
                    e.getActionCommand().equals("REJECTINSERTION")) {
                    EditorBean.this.settings.getCore().rejectChange(selectedChange);
                }
            } else {
                EditorBean.this.settings.getCore().acceptChange(selectedChange);
            }
        }

        public void
        trackedChangeOccurred(TrackedChangeEvent e) {
            // Reloads rows without moving the selection, then tells the table the data changed.
            refresh(false);
            if (model != null) {
                model.fireTableDataChanged();
            }
        }

        private int
        findMnemonic(String text) {
            // Returns the character code after the first marker, or -1 when there is none or it
            // ends the text.
            int index = text.indexOf(38);
            int mnemonic;
            if (index != -1 && index != text.length() - 1) {
                mnemonic = text.charAt(index + 1);
            } else {
                mnemonic = -1;
            }
            return mnemonic;
        }

        /**
         * Only stored; setSplitView sets it when switching.
         */
        public void
        setActive(boolean active) {
            this.active = active;
        }

        public boolean
        isActive() {
            return active;
        }

        class ChangeCellRenderer
                extends DefaultTableCellRenderer {
            Color background;
            Color foreground;

            public ChangeCellRenderer(Color background, Color foreground) {
                this.background = background;
                this.foreground = foreground;
            }

            /**
             * Change rows show the change label in bold 12 point Arial on a light tint chosen by
             * the change colour, with a one pixel top line in that colour; description rows, which
             * are strings, use the table's own colours.
             */
            @Override
            public void
            setValue(Object value) {
                if (value instanceof TrackedChange) {
                    super.setValue(((TrackedChange) value).getLabel());
                    setFont(new Font("Arial", Font.BOLD, 12));
                    Color c = ((TrackedChange) value).getColor();
                    if (c.equals(TrackedChange.COLOR_DELETION)) {
                        setBackground(new Color(255, 205, 205));
                    } else if (c.equals(TrackedChange.COLOR_INSERTION)) {
                        setBackground(new Color(205, 255, 205));
                    } else if (c.equals(TrackedChange.COLOR_FORMAT)) {
                        setBackground(new Color(205, 205, 255));
                    }
                    setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, c));
                } else {
                    super.setValue(value);
                    setBackground(background);
                    setForeground(foreground);
                }
            }

            @Override
            public Component
            getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                    int row, int column) {
                Component c = super.getTableCellRendererComponent(table,
                        value, isSelected, hasFocus, row, column);
                // Selected cells are light gray whatever setValue chose.
                if (isSelected) {
                    c.setBackground(Color.LIGHT_GRAY);
                }
                return c;
            }
        }

        /**
         * Two table rows per change: the change itself and its description.
         */
        class ChangeTableModel
                extends AbstractTableModel {
            List rows;
            String columnName;
            /**
             * Holds the change index of the last cell read.
             */
            int cursor = 0;

            ChangeTableModel(List rows, String columnName) {
                this.rows = rows;
                this.columnName = columnName;
            }

            public int
            getColumnCount() {
                return 1;
            }

            public int
            getRowCount() {
                // Each change fills two rows, so 3 changes give 6 rows.
                return rows.size() * 2;
            }

            public Object
            getValueAt(int rowIndex, int columnIndex) {
                cursor = toChangeIndex(rowIndex);
                TrackedChange tc = (TrackedChange) rows.get(cursor);
                // Even rows carry the change itself for the renderer; odd rows carry its label
                // wrapped in html tags, so the JLabel-based renderer draws it as HTML.
                if (rowIndex % 2 == 0) {
                    return tc;
                }
                return "<html>" + tc.getLabel() + "</html>";
            }

            @Override
            public String
            getColumnName(int index) {
                return columnName;
            }

            @Override
            public boolean
            isCellEditable(int rowIndex, int columnIndex) {
                return false;
            }

            @Override
            public Class
            getColumnClass(int columnIndex) {
                return String.class;
            }

            public void
            removeRow(int rowIndex) {
                int ri = toChangeIndex(rowIndex);
                if (ri >= rows.size()) {
                    return;
                }
                rows.remove(ri);
                fireTableRowsDeleted(ri, ri);
            }

            public void
            setRows(List newRows) {
                // A null list clears the held list in place rather than replacing it.
                if (newRows == null) {
                    rows.clear();
                    return;
                }
                rows = newRows;
            }

            public List
            getRows() {
                return rows;
            }

            /**
             * Rows 0 and 1, and any lower index, map to change 0; above that the pair index is the
             * row halved, so rows 4 and 5 both give 2.
             */
            private int
            toChangeIndex(int index) {
                int ri;
                if (index > 1) {
                    ri = index % 2 == 0 ? index / 2 : Math.round((index - 1) / 2);
                } else {
                    ri = 0;
                }
                return ri;
            }

            /**
             * Copies the change's action names into a Vector for the popup.
             */
            public Vector
            getActions(int index) {
                Vector vector = new Vector();
                String[] actions = ((TrackedChange) rows.get(toChangeIndex(index))).getActionNames();
                for (int i = 0; i < actions.length; i++) {
                    vector.add(actions[i]);
                }
                return vector;
            }

            public TrackedChange
            getChange(int index) {
                return (TrackedChange) rows.get(toChangeIndex(index));
            }
        }
    }

    /**
     * Page 0's content: the handler with a vertical bar whose visibility setViewVisible controls
     * and a horizontal bar, both following tab changes.
     */
    class ViewContainer
            extends JComponent
            implements Accessible,
                       FocusListener {
        OffsetScrollBar verticalBar = null;

        @Override
        public void
        scrollRectToVisible(Rectangle aRectangle) {
            // Swing's scroll request goes up the hierarchy only while the vertical bar is hidden.
            if (!EditorBean.this.isViewVisible()) {
                super.scrollRectToVisible(aRectangle);
            }
        }

        public
        ViewContainer() {
            // The handler fills the centre, with the offset bar east and a bound bar south.
            verticalBar = new OffsetScrollBar(EditorBean.this.settings.getHandler(), 0, 0);
            setLayout(new BorderLayout());
            add(EditorBean.this.settings.getHandler(), "Center");
            add(verticalBar, "East");
            BoundScrollBar horizontal =
                    new BoundScrollBar(EditorBean.this.settings.getHandler(), 0, 0);
            add(horizontal, "South");
            EditorBean.this.settings.getTabs().addListener(verticalBar);
            EditorBean.this.settings.getTabs().addListener(horizontal);
        }

        @Override
        public void
        requestFocus() {
            // Focus requests go to the handler.
            EditorBean.this.settings.getHandler().requestFocus();
        }

        @Override
        public AccessibleContext
        getAccessibleContext() {
            if (accessibleContext == null) {
                accessibleContext = new AccessibleViewContainer();
            }
            return accessibleContext;
        }

        public void
        focusGained(FocusEvent e) {
        }

        public void
        focusLost(FocusEvent e) {
            // Losing focus calls the handler's undo.
            EditorBean.this.settings.getHandler().undo();
        }

        public void
        refresh() {
            // refresh clears the handler's content.
            EditorBean.this.settings.getHandler().clearContent();
        }

        @Override
        public void
        paintComponent(Graphics g) {
            super.paintComponent(g);
        }

        class AccessibleViewContainer extends JComponent.AccessibleJComponent {
            AccessibleViewContainer() {
                super();
            }
        }
    }

    /**
     * Plain accessible context for the bean; getAccessibleContext creates it on demand.
     */
    class AccessibleEditorBean extends JComponent.AccessibleJComponent {
        AccessibleEditorBean() {
            super();
        }
    }
}
