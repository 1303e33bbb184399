package com.dallator.eop.bean;

import com.dallator.eop.bean.actionxml.ActionsBinder;
import com.dallator.eop.bean.actionxml.ActionsXmlParser;
import com.dallator.eop.bean.actionxml.ConfigParser;
import com.dallator.eop.bean.app.EditorSettings;
import com.dallator.eop.bean.contextmenu.ContextMenuHandler;
import com.dallator.eop.bean.editor.EditorScrollBar;
import com.dallator.eop.bean.editor.LicensedTabbedPane;
import com.dallator.eop.bean.editor.MarginBar;
import com.dallator.eop.bean.editor.ScriptBindings;
import com.dallator.eop.bean.editor.SourceEditor;
import com.dallator.eop.bean.attribute.ErrorDialog;
import com.dallator.eop.editor.DocumentEditor2;
import com.dallator.eop.editor.DisplayListener;
import com.dallator.eop.editor.ContentListener;
import com.dallator.eop.editor.EditorCanvas;
import com.dallator.eop.editor.EventHandler;
import com.dallator.eop.editor.InputListener;
import com.dallator.eop.editor.util.LangBase;
import com.dallator.eop.editor.util.StringUtil;
import com.dallator.eop.editor.util.UrlUtil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseListener;
import java.beans.Beans;
import java.io.Externalizable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.accessibility.AccessibleContext;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;

/**
 * Swing bean that wraps an EditorCanvas in a tabbed pane. Key 0 is the WYSIWYG tab and key 1 the
 * optional source tab. Property setters called before the bean is initialized park their value in
 * a matching xxxPending field, and applyPendingSettings replays them. Once the watchdog has locked
 * the bean, most public operations return null, false or "" without touching the document.
 */
public class EditorBean extends JPanel implements Externalizable {

	EditorCanvas editorCanvas = null;

	EditorSettings core = null;

	private Color startUpBackgroundColor = Color.lightGray;
	private Color startUpTextColor = Color.black;
	private String version = "4.3.220.11";// $NON-NLS-1$
	LicensedTabbedPane tabs = null;
	boolean licenseValid = true;
	boolean licenseChecked = false;
	boolean locked = false;

	private String localeCode = "en_US";// $NON-NLS-1$
	private String localeURL = "";// $NON-NLS-1$
	private Color lightEdgeColor = null;
	private boolean lightEdgeColorPending = false;
	private Color darkEdgeColor = null;
	private boolean darkEdgeColorPending = false;
	private Color innerTextColor = null;
	private boolean innerTextColorPending = false;
	private Color tabPaneActiveColor = null;
	private boolean tabPaneActiveColorPending = false;
	private Color windowFaceColor = null;
	private boolean windowFaceColorPending = false;
	private boolean smartIndent = false;
	private boolean smartIndentPending = false;
	private boolean oldFontStyleMode = false;
	private boolean oldFontStyleModePending = false;
	private int maxUndoRedoSteps = 0;
	private boolean maxUndoRedoStepsPending = false;
	private String styleSheetURL = null;
	private boolean styleSheetURLPending = false;
	private boolean initialized = false;
	private boolean exportAsNumerical = false;
	private boolean exportAsNumericalPending = false;
	private boolean tableNbspFill = false;
	private boolean tableNbspFillPending = false;
	private String imageBase = null;
	private boolean imageBasePending = false;
	private String base = null;
	private boolean basePending = false;
	private boolean nbspFill = false;
	private boolean nbspFillPending = false;
	protected boolean internalAcceleratorsEnabled = true;
	private Color tabPaneInactiveColor = null;
	private boolean tabPaneInactiveColorPending = false;

	private String licenseKey = " ";// $NON-NLS-1$
	private String config = " ";// $NON-NLS-1$
	private String actionsConfig = " ";// $NON-NLS-1$
	private boolean configPending = false;
	private boolean sourceViewActive = false;
	protected boolean ready = false;
	private boolean initEventFired = false;
	private StateSerializer serializer = null;

	Dimension minimumSize = new Dimension(120, 80);
	Dimension preferredSize = new Dimension(200, 200);
	String errorTitle = null;
	String errorDetail = null;
	private Vector initListeners;

	boolean wysiwygOnly = false;
	boolean wysiwygLocked = false;
	Component wysiwygComponent;
	int savedTabIndex;
	String savedTabTitle;
	private EditorPanel scrollPanel;
	LoadWatchdog loadWatchdog;

	String productName = "edit-on JavaBean SDK";// $NON-NLS-1$
	String productEdition = null;
	private List documentHeightListeners = null;
    
    /**
     * Order matters here. The canvas must exist before EditorSettings gets it as its session, and
     * the store must have its style sheet handler before a template is validated and loaded.
     * Template failures are ignored, so a bean without a valid default template still comes up.
     */
    public EditorBean() {
    	super();
    	createEditor();

    	core = new EditorSettings(this);
    	core.setUserData(this);

    	core.setSession(editorCanvas);
        core.setStore(core.getSession().getStore());
        core.getStore().setRepaintEnabled(false);
        core.getStore().setStyleSheetHandler(core.getStyleSheet());
        
		try {
			setTemplate(core.getStore().getTemplate(), false);
			loadTemplate();
		} catch (Exception fnfe) {
		}

		if (!Beans.isDesignTime()) {
			// Skipped at design time, so a bean in a builder is never locked by the watchdog.
			// Localization is then done lazily by paint because ready stays false.
			loadWatchdog = new LoadWatchdog(this, 120000);
			initLocalization();
			ready = true;
		}
		// From here on, property setters write straight to the store. The pending fields only
		// matter for calls made while a constructor is still running.
		initialized = true;
    }

    public EditorBean(String codeBase, String localeCode, String localeURL, String template) {
    	this(codeBase, localeCode, localeURL, template,
                null);
    }

    /**
     * Same setup as the no-arg constructor, with code base, locale and DTD base applied before the
     * template is read and localization runs. Null arguments keep the defaults.
     */
    public EditorBean(String codeBase, String localeCode, String localeURL, String template, String dtdBase) {
        super();
        createEditor();
        core = new EditorSettings(this);
        core.setUserData(this);
        core.setSession(editorCanvas);
        core.setStore(core.getSession().getStore());
        core.getStore().setRepaintEnabled(false);
        core.getStore().setStyleSheetHandler(core.getStyleSheet());
        if (codeBase != null) {
            setCodeBase(codeBase);
        }
        if (localeCode != null) {
            this.localeCode = localeCode;
        }
        if (localeURL != null) {
            this.localeURL = localeURL;
        }
        setDTDBase(dtdBase);

        if (template != null) {
        	String templ = null;
            try {
				templ = core.getStore().readContents(template, null);
			} catch (Exception e) {
				e.printStackTrace();
				errorTitle = "Error in loading Template";
                errorDetail = e.toString();
			}
            if (templ != null) {
            	setTemplate(templ);
            }
		} else {
			try {
				setTemplate(core.getStore().getTemplate());
			} catch (Exception e) {
			}
		}
		try {
			loadTemplate();
		} catch (Exception fnfe) {
		}

        if (!Beans.isDesignTime()) {
        	loadWatchdog = new LoadWatchdog(this, 120000);
        	initLocalization();
        	ready = true;
        }
        initialized = true;
    }

    /**
     * Created lazily and cached in the accessibleContext field that JComponent provides.
     */
    public AccessibleContext getAccessibleContext() {
        if (accessibleContext == null) {
            accessibleContext = new AccessibleEditorBean(this);
        }
        return accessibleContext;
    }

    /**
     * A failure is only logged; the constructors then go on with a null canvas.
     */
    protected void createEditor() {
        try {
            editorCanvas = new EditorCanvas();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getVersion(){
    	return version;
    }

    public UIProxy getUIProxy() {
        return core.getUiProxy();
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        if (serializer == null) {
            serializer = new StateSerializer();
        }
        serializer.writeState(out);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        if (serializer == null) {
            serializer = new StateSerializer();
        }
        serializer.readState(in);
    }

    /**
     * The shared field is returned, so a caller mutating it changes the bean's minimum size.
     */
    public Dimension getMinimumSize() {
        return minimumSize;
    }

    public Dimension getPreferredSize() {
        return preferredSize;
    }

    /**
     * Resizes this component and remembers the new size as its preferred size.
     *
     * @param width  The new width of this component in pixels.
     * @param height The new height of this component in pixels.
     */
    public void setSize(int width, int height) {
        // The last size set becomes the preferred size, so a later layout keeps it.
        super.setSize(width, height);
        preferredSize = new Dimension(width, height);
    }

    /**
     * Resizes this component and remembers the new size as its preferred size.
     *
     * @param d - the dimension specifying the new size of this component.
     */
    public void setSize(Dimension d) {
        super.setSize(d);
        // The caller's Dimension instance is kept, not copied; changing it later changes the
        // preferred size.
        preferredSize = d;
    }


    //--------- UI Related methods ------------------------

    private void initLocalization() {
    	// Builds the whole editor UI, so it runs once: from a constructor at run time, or from the
    	// first paint at design time. A non-blank localeURL wins over localeCode. If that load
    	// fails validation, localeCode is not tried and the error is shown.
    	core.setColorScheme(core.getStore().getColorScheme());
		try {
			boolean loaded = false;
			if ((localeURL != null) && (localeURL.trim().length() > 0)) {
				localeURL = resolveURL(localeURL);
				core.setLanguage(core.getStore().loadLangBase(localeURL));
				if (!core.getLanguage().isValid()) {
					errorTitle = "Locale URL is not valid";// $NON-NLS-1$
					errorDetail = "Please set LocaleURL Applet Parameter with a valid Locale URL";// $NON-NLS-1$
				} else {
					loaded = true;
				}
			}
			// Only the four bundled locales can be loaded by code. Any other code, including a
			// code whose file is missing, leaves the language null and stops the UI from being
			// built.
			if (!loaded) {
				String locCode = localeCode;
				if (locCode == null) {
					locCode = "en_US";
				}
				if (locCode != null && (locCode.equals("en_US") || locCode.equals("de_DE")
						|| locCode.equals("es_ES") || locCode.equals("fr_FR"))) {
					// getResource("") yields the URL of this class's package directory.
					// Backslashes are turned into slashes so a Windows file path still forms a
					// valid URL. For de_DE the result is "<package dir>/locale/locale_de_DE.xml".
					String clazzName = getClass().getResource("").toString();
					clazzName = clazzName.replace('\\', '/');
					URL locUrl = new URL(clazzName + "locale/locale_" + locCode + ".xml");
					String contents = core.getStore().readContents(locUrl.toString(), null);
					if (contents != null) {
						LangBase lang = core.getStore().parseLangBase(contents);
						if ((lang != null) && lang.isValid()) {
							core.setLanguage(lang);
						} else {
							errorTitle = "Locale code is not valid";// $NON-NLS-1$
							errorDetail = "Please set LocaleCode Property with a valid Locale code";// $NON-NLS-1$
						}
					}
				} else {
					errorTitle = "Locale code is not valid";// $NON-NLS-1$
					errorDetail = "Please set LocaleCode Property with a valid Locale code";// $NON-NLS-1$
				}
			}
		}
		catch (java.io.FileNotFoundException e) {
			errorTitle = "Locale file not found.";// $NON-NLS-1$
			errorDetail = e.getMessage();
			return;
		} catch (Exception e) {
			errorTitle = "The following Exception was thrown when parsing Locale:";// $NON-NLS-1$
			errorDetail = e.toString();
			e.printStackTrace();
			return;
		}
		// Without a language nothing below can label the tabs. The method returns with ready still
		// false and no UIProxy, tabs or renderer. Public methods that use them will then fail.
		if (core.getLanguage() == null) {
			return;
		}
    	core.setPreferences(core.getStore().getPreferences());
		UIProxy uiProxy = new UIProxy(core);
		editorCanvas.addInputListener((InputListener) uiProxy);
		editorCanvas.addMouseMotionListener(uiProxy);
		editorCanvas.addMouseListener(uiProxy);
		editorCanvas.addDisplayListener((DisplayListener) uiProxy);
		editorCanvas.addKeyListener(uiProxy);
		core.setUiProxy(uiProxy);
    	ContextMenuHandler contextMenuHandler = new ContextMenuHandler(core);
		core.getSession().addMouseListener(contextMenuHandler);
        core.getStore().setContextMenuHandler(contextMenuHandler);
		// A CardLayout shows one child at a time: either the tab pane under "tabPanel" or, in
		// WYSIWYG-only mode, the bare WYSIWYG component.
		setLayout(new CardLayout());
		tabs = new LicensedTabbedPane(core);
		core.setRenderer(tabs);
        // create panels for each renderer
        scrollPanel = new EditorPanel(this);
        core.getRenderer().addKeyedTab(new String(core.getLanguage().getString("PN_WYG")), scrollPanel, 0);// $NON-NLS-1$
        // The source tab is created here only when setSourceView(true) was called before the UI
        // existed, since that flag is stored in core before the ready check.
        if (core.isBusy()) {
			sourceViewActive = true;
	        SourceEditor sourceEditor = new SourceEditor(core);
	        core.setEditorCore(sourceEditor);
	        if (core.isConfirmOnExit()) {
	        	// Wrapping is set before the tab is added because the source editor is created
	        	// here rather than reused.
	        	core.getEditorCore().setWrapping(true);
	        }
			core.getRenderer().addKeyedTab(new String(core.getLanguage().getString("PN_SRCV")), core.getEditorCore(), 1);// $NON-NLS-1$
        }
		tabs.setUiProxy(uiProxy);
		tabs.addContentListener((ContentListener) core.getViewModel());
		tabs.setCanvas(core.getSession());
		// "tabPanel" is the CardLayout name that setShowWYSIWYGAreaOnly, setLicenseKey and
		// setConfig reuse when they add the pane back.
		add(tabs, "tabPanel");
		registerBindings();
		core.getSession().addInputListener(core.getViewModel());
		core.getRenderer().selectKeyedTab(0);
		setInternalAcceleratorsEnabled(internalAcceleratorsEnabled);
		
		// Registered even with no listeners yet; displayChanged returns early until one is added.
		HeightTracker tracker = new HeightTracker();
		editorCanvas.addDisplayListener(tracker);

		ready = true;
		if (Beans.isDesignTime()) {
			disableEditing();
		} else {
			// Only the default product name gets the classic icon theme. Other product names keep
			// the theme the core already has.
			if (productName.equals("edit-on JavaBean SDK")) {
				applyClassicMode();
			}
		}
    }
    void applyClassicMode() {
    	core.setIconTheme("classic", false);
    }

	public Image generateThumbnail(String style, Dimension size, Dimension maxSize, Component c) {
		return core.getStore().generateThumbnail(style, size, maxSize, c);
	}

	String resolveURL(String url) {
		String templateUrl = url;
		if (templateUrl == null) {
			throw new IllegalArgumentException("paramater can't be null");
		}
		try {
			// relative URLs are resolved against the code base, if one is set
			if ((core.getLastSearch() != null) && (!core.getLastSearch().equalsIgnoreCase(""))) {
				URL sUrl = new URL(core.getLastSearch());

				templateUrl = (new URL(sUrl, templateUrl)).toString();

			} else {
				templateUrl = (new URL(templateUrl)).toString();
			}

		}
		catch (MalformedURLException e) {
			templateUrl = "file:/" + templateUrl;
		}
		return templateUrl;
	}

	/**
	 * Both methods do nothing until the UI exists. At design time many public methods end with
	 * disableEditing so the bean stays non-editable in a builder after any operation.
	 */
	void disableEditing() {
		if (ready) {
			editorCanvas.setEditable(false);
			core.getRenderer().disableAllTabs();
			core.getRenderer().repaint();
		}
	}

	void enableEditing() {
		if (ready) {
			editorCanvas.setEditable(true);
			core.getRenderer().enableAllTabs();
			core.getRenderer().repaint();
		}
	}

	/************** externally available methods*************************************************************/

	/**
	 * Retrieve the contents of the file whose URL is specified in <i>url
	 * </i> using the specified character encoding.
	 */
	public String getFileContents(String url, String encoding) throws Exception {
	    // Returns null only when the session and bean are locked and the canvas is not read-only.
	    // Otherwise the contents are read with the given encoding. At design time editing is
	    // disabled afterwards, even when the read fails.
	    if (core.getSession().isLocked() && !editorCanvas.isReadOnly() && locked)
	        return null;

	    try {
	        url = core.getStore().readContents(url, encoding);
	    }
	    catch (FileNotFoundException fnfe) {
	        errorTitle = "File not found exception:";
	        errorDetail = fnfe.toString();
	        if (Beans.isDesignTime())
	            disableEditing();
	        throw fnfe;
	    }
	    if (Beans.isDesignTime())
	        disableEditing();
	    return url;
	}

	/**
	 * Paints the normal children first, then covers them with a centered message screen when the
	 * license is invalid or both error strings are set. The message screen calls removeAll, so the
	 * tab pane stays detached until setLicenseKey or setConfig (design time) adds it back.
	 */
	public void paint(Graphics g) {
			super.paint(g);
		if (!licenseValid || ((errorTitle != null) && (errorDetail != null))) {
			removeAll();
	        g.setColor(startUpBackgroundColor);
	        Dimension d = getSize();
        	Font normalFont = new Font("SansSerif", Font.BOLD, 12);// $NON-NLS-1$
            FontMetrics fm = g.getFontMetrics(normalFont);
            String title = null;
            if (productName.equalsIgnoreCase("edit-on JavaBean SDK")) {// $NON-NLS-1$
				title = "edit-on\u00ae JavaBean Version " + version
					+ " (c) 2000-2006 DallaTor GmbH";// $NON-NLS-1$
			} else {
				title = productName + " " + productEdition
					+ " (c) 2000-2006 DallaTor GmbH";// $NON-NLS-1$
			}
            String licenseType = "";
            String licenseTo = "";
            // The status text is split on newlines. The first line becomes the license type, and a
            // second line becomes the licensee only when there are exactly two lines. For example,
            // "A\nB" gives "A" and "B", while "A\nB\nC" gives only "A".
            if (core.getStoreStyle().getStatusText() != null) {
            	String[] helpStrings = core.getStoreStyle().getStatusText().split("\n");
            	licenseType = helpStrings[0];
            	if (helpStrings.length == 2) {
            		licenseTo = helpStrings[1];
            	}
            }
            // Error texts replace the license lines, so the screen shows what went wrong instead
            // of license data.
            if (errorTitle != null) licenseType = errorTitle;
            if (errorDetail != null) licenseTo = errorDetail;
            System.out.println(licenseType);
            System.out.println(licenseTo);
	        g.fillRect(0, 0, d.width, d.height);
	        g.setColor(startUpTextColor);
	        g.setFont(normalFont);
	        // Centers each line horizontally. With width 400 and a text 200 px wide, x = 200 - 100
	        // = 100. Vertically, for height 300 and font height 16, the baselines fall at 142, 158
	        // and 174.
	        g.drawString(title, d.width/2 - fm.stringWidth(title)/2, d.height/2 - fm.getHeight()/2);
		    g.drawString(licenseType, d.width/2 - fm.stringWidth(licenseType)/2, d.height/2 + fm.getHeight()/2);
	        g.drawString(licenseTo, d.width/2 - fm.stringWidth(licenseTo)/2, d.height/2 + fm.getHeight()/2 + fm.getHeight());
		}
	    // Covers beans built at design time, where the constructors skip initLocalization. The UI
	    // is then built on the first paint.
	    if (!ready) {
	        initLocalization();
	        ready = true;
	    }
	    // Fires the init event only once, and only after a paint with no license failure and no
	    // pending error. A bean that keeps failing never fires it.
	    if (!initEventFired && licenseValid && errorTitle == null && errorDetail == null) {
	        initEventFired = true;
	        fireInitialized(new InitEvent(this));
	    }
	}

	/**
	 * Encodes the specified String using the current character encoding.
	 *
	 * @param src The String to be converted
	 * @return converted String
	 */
	public String encode(String src) {
	    // core.getTitle() holds the encoding set by setEncoding; numeric export mode is passed
	    // along. Returns null while locked.
	    if (core.getSession().isLocked() && locked)
	        return null;
		String srcLang = core.getTitle();
		String dst = DocumentEditor2.translateText(src, srcLang, core.getStore().isExportAsNumerical());
		if (Beans.isDesignTime()) disableEditing();
		return dst;
	}

	/**
	 * Decodes the specified String.
	 *
	 * @param src The String to be decoded
	 * @return decoded String
	 */
	public String decode(String src) {
	    if (core.getSession().isLocked() && locked)
	        return null;
		String dst = DocumentEditor2.normalizePath(src);
		if (Beans.isDesignTime()) disableEditing();
		return dst;
	}

	/**
	 * Loads user preferences
	 */
	public void loadUserPreferences() {
	    if ((core.getSession().isLocked() && locked)) return;
		core.reloadDefaults();
	}

	public void initializeUserPreferences() {
	    if ((core.getSession().isLocked() && locked)) return;
	    core.applyDisplayOptions();
	}

	/**
	 * Saves user preferences
	 */
	public void saveUserPreferences() {
	    if ((core.getSession().isLocked() && locked)) return;
	    core.saveProperties();
	}

	/**
	 * Loads user preferences from the Properties passed as argument.
	 *
	 * @param props the user preferences.
	 */
	public void setUserPreferences(Properties props) {
	    if ((core.getSession().isLocked() && locked)) return;
	    core.loadProperties(props);
	}

	/**
	 * Returns user preferences as Properties table.
	 *
	 * @return user preferences.
	 */
	public Properties getUserPreferences() {
		return core.getStoreProperties();
	}

	/**
	 * register all bindings with the appropriate bean container
	 */
	private void registerBindings() {
		// Exposes these four objects to ScriptBindings under these keys. It must run after the
		// language and preferences are set, or null values are bound.
		Hashtable map = new Hashtable();

		map.put("bean", core.getOwner());
		map.put("windowsetting", core.getPreferences());
		map.put("langbase", core.getLanguage());
		map.put("application", core);
		core.setToolbar(new ScriptBindings(map));
	}

	public void requestFocus() {
	    editorCanvas.requestFocus();
	}

	/****************************************************************************************
	 *************************** All JavaBean Properties Related Methods**************************
	 ****************************************************************************************/

	/**
	 * Get the base URL used for referencing any external documents.
	 *
	 * @return The base URL for referencing external documents.
	 */
	public String getCodeBase() {
		return editorCanvas.getStore().getCodeBase();
	}

	/**
	 * Set the base URL used for referencing any external documents.
	 *
	 * @param codeBase The base URL for referencing external documents.
	 */
	public void setCodeBase(String codeBase) {
		// The document base follows the code base only when core.getLastError() is not null.
		core.setLastSearch(codeBase);
		editorCanvas.getStore().setCodeBase(codeBase);
		if (core.getLastError() != null) {
			core.setLastError(codeBase);
			editorCanvas.getStore().setDocumentBase(codeBase);
		}

		if (Beans.isDesignTime()) {
			initialized = true;
			validate();
		}
	}

	/**
	 * Get the character encoding used in the content editor.
	 *
	 * @return The name of the character encoding used in the content editor.
	 */
	public String getEncoding() {
		if (core.getTitle() != null) {
			return core.getTitle();
		} else {
			return new String();
		}
	}

	/**
	 * Set the character encoding used in the content editor.
	 *
	 * @param encoding The name of the character encoding to be used in the content editor.
	 */
	public void setEncoding(String encoding) {
		core.setTitle(encoding);
	}

	/**
	 * Has the content editor been requested to only display the body elements.
	 *
	 * @return true If only body elements are to be displayed in the content editor.
	 */
	public boolean getBodyOnly() {
		return core.isStoreReady();
	}

	/**
	 * Request the content editor to only display the body elements.
	 *
	 */
	public void setBodyOnly(boolean bodyOnly) {
		// Setting the current value again does nothing. In the source view the editor text is
		// refreshed so it shows the new mode.
		if (core.isStoreReady() == bodyOnly)
			return;
		core.setStoreDirty2(bodyOnly);
    	if (core.getRenderer().getActiveKey() == 1) {
    		core.getEditorCore().refresh();
    	}
	}

	/**
	 * Sets or disables Real Time Spelling of Document Content.
	 *
	 * @param realTimeSpellingEnabled If set to true, Real Time Spelling of Document Content will be enabled.
	 */
	public void setRealTimeSpellingEnabled(boolean realTimeSpellingEnabled) {
		core.setStoreOption(realTimeSpellingEnabled);
	}

	/**
	 * Returns if Real Time Spelling of Document Content is enabled or disabled.
	 *
	 * @return If true, Real Time Spelling of Document Content is enabled.
	 */
	public boolean getRealTimeSpellingEnabled() {
		return core.isStoreOpen();
	}

	/**
	 * Returns if the internal accelerators are enabled.
	 *
	 * @return If true, the internal accelerators are enabled.
	 */
	public boolean getInternalAcceleratorsEnabled() {
		return core.isToolbarVisible();
	}

	/**
	 * Enable or disable the internal accelerators.
	 *
	 */
	public void setInternalAcceleratorsEnabled(boolean internalAcceleratorsEnabled) {
	    // Before ready the value is only kept in the field; afterwards it goes to core and the
	    // UIProxy updates its accelerators.
	    if (ready) {
			core.setToolbarVisible(internalAcceleratorsEnabled);
		    core.getUiProxy().updateInternalAcceleratorEnabled();
	    } else {
	    	this.internalAcceleratorsEnabled = internalAcceleratorsEnabled;
	    }
	}

	/**
	 * Get the export-As-Numerical flag.  This flag indicates if number-entities should be generated instead of
	 * named entities.
	 *
	 * @return true If numbered entities are generated.
	 */
	public boolean getExportAsNumerical() {
		return editorCanvas.getStore().isExportAsNumerical();
	}

	/**
	 * Set the export-As-Numerical flag.  This flag indicates if number-entities should be generated instead of
	 * named entities.
	 *
	 * @param asNumerical If true, numbered entities will be generated.
	 */
	public void setExportAsNumerical(boolean asNumerical) {
		if (initialized) {
			editorCanvas.getStore().setModified(asNumerical);
		} else {
			exportAsNumericalPending = true;
			exportAsNumerical = asNumerical;
		}
	}

	/**
	 * Get the table-Nbspfill flag.  This flag indicates if empty table cells should
	 * be filled with a Nbsp entity.
	 *
	 * @return true If Nbsp entities are inserted empty table cells.
	 */
	public boolean getTableNbspFill() {
		return editorCanvas.getStore().isTableNbspFill();
	}

	/**
	 * Set the table-Nbspfill flag.  This flag indicates if empty table cells should
	 * be filled with a Nbsp entity.
	 *
	 * @param nbspFill If true, empty table cells are filled with a Nbsp entity.
	 */
	public void setTableNbspFill(boolean nbspFill) {
		if (initialized) {
			editorCanvas.getStore().setTableNbspFill(nbspFill);
		} else {
			tableNbspFillPending = true;
			tableNbspFill = nbspFill;
		}
	}

	/**
	 * Get the base URL used for referencing any external images.
	 *
	 * @return The base URL used for referencing any external images.
	 */
	public String getImageBase() {
		return editorCanvas.getStore().getImageBase();
	}

	/**
	 * Set the base URL used for referencing any external images.
	 *
	 * @param imageBase The base URL used for referencing any external images.
	 */
	public void setImageBase(String imageBase) {
		// Before initialization the value is also queued as base; see applyPendingSettings.
		if (initialized) {
			editorCanvas.getStore().setImageBase(imageBase);
		} else {
			imageBasePending = true;
			this.imageBase = imageBase;
			basePending = true;
			base = imageBase;
		}
		if (Beans.isDesignTime()) {
			disableEditing();
		}
	}

	/**
	 * Get the base URL used for referencing any external references such as images.
	 *
	 * @return The base URL used for referencing any external references such as images.
	 */
	public String getBase() {
		return editorCanvas.getStore().getBase();
	}

	/**
	 * Set the base URL used for referencing any external references such as images.
	 *
	 * @param base The base URL used for referencing any external references such as images.
	 */
	public void setBase(String base) {
		if (initialized) {
			editorCanvas.getStore().setBase(base);
		} else {
			basePending = true;
			this.base = base;
			imageBasePending = true;
			imageBase = base;
		}
		if (Beans.isDesignTime()) {
			disableEditing();
		}
	}

	/**
	 * Get the boolean flag indicating that whether white-spaces should be converted into Nbsp entities.
	 *
	 * @return true, if white-spaces should be converted into Nbsp entities.
	 */
	public boolean getNbspFill() {
		return editorCanvas.getStore().isNbspFill();
	}

	/**
	 * Set the boolean flag indicating that whether white-spaces should be converted into Nbsp entities.
	 *
	 * @param nbspFill The flag which indicates whether white-spaces should be converted into Nbsp entities.
	 */
	public void setNbspFill(boolean nbspFill) {
		if (initialized) {
			editorCanvas.getStore().setNbspFill(nbspFill);
		} else {
			nbspFillPending = true;
			this.nbspFill = nbspFill;
		}
	}

	/**
	 * Get the URL to the StyleSheet file.
	 *
	 * @return The URL to the StyleSheet file.
	 */
	public String getStyleSheetURL() {
		return editorCanvas.getStore().getStyleSheetURL();
	}

	/**
	 * Set the URL to the StyleSheet file.  This URL is used if any advanced style information is to be
	 * determined from an external StyleSheet.
	 *
	 * @param ssURL The URL to the StyleSheet file.
	 */
	public void setStyleSheetURL(String ssURL) throws Exception {
	    if (ready) {
			// make sure the StyleSheetURL is relative to the CodeBase.
			if (initialized) {
			    try {
			        URL base2 = null;
			        try {
			            base2 = new URL(getCodeBase());
			        }
			        catch (Exception e) {}
			        URL url = new URL(base2, ssURL);
			        ssURL = url.toString();
			        editorCanvas.getStore().setStyleSheetURL(ssURL);
			    }
			    catch (Exception ex) {
			        ex.printStackTrace();
			        throw ex;
			    }
			} else {
				styleSheetURLPending = true;
				styleSheetURL = ssURL;
			}
	    }
		if (Beans.isDesignTime()) {
			disableEditing();
		}
	}

	/**
	 * Return if custom color table only can be used for color adjustments.
	 *
	 * @return If the custom color table only can be used for color adjustments.
	 */
	public boolean getCustomColorsOnly() {
		return core.isCustomColorsOnly();
	}

	/**
	 * Set if custom color table only can be used for color adjustments.
	 *
	 * @param customColorsOnly If set to true, only the custom color table is used for color adjustments.
	 */
	public void setCustomColorsOnly(boolean customColorsOnly) {
		core.setAutoCorrect(new Boolean(customColorsOnly));

	}

	/**
	 * Return if custom symbols table only can be used for symbol adjustments.
	 *
	 * @return If the custom symbols table only can be used for symbol adjustments.
	 */
	public boolean getCustomSymbolsOnly() {
		return core.isCustomSymbolsOnly();
	}

	/**
	 * Set if custom symbols table only can be used for symbol adjustments.
	 *
	 * @param customSymbolsOnly If set to true, only the custom symbols table is used for symbol adjustments.
	 */
	public void setCustomSymbolsOnly(boolean customSymbolsOnly) {
		core.setSticky(new Boolean(customSymbolsOnly));
	}

	/**
	 * Get the maximum number of history entries for undo/redo actions.
	 *
	 * @return the maximum number of history entries for undo/redo actions.
	 */
	public int getMaxUndoRedoSteps() {
		return editorCanvas.getStore().getMaxUndoRedoSteps();
	}

	/**
	 * Set the maximum number of history entries for undo/redo actions.
	 *
	 * @param maxUndoRedoSteps the maximum number of history entries for undo/redo actions.
	 */
	public void setMaxUndoRedoSteps(int maxUndoRedoSteps) {
		if (initialized) {
			editorCanvas.getStore().setMaxUndoRedoSteps(maxUndoRedoSteps);
		} else {
			maxUndoRedoStepsPending = true;
			this.maxUndoRedoSteps = maxUndoRedoSteps;
		}
		if (Beans.isDesignTime()) {
			disableEditing();
		}
	}

	/**
	 * Return if the fontstlye is to be set by the style="..." attribute or using the tags like <b>, <i>, etc.
	 *
	 * @return If true the tags like <b>, <i>, etc. are used to represent a formatting attribute.
	 */
	public boolean getOldFontStyleMode() {
		return editorCanvas.getStore().isOldFontStyleMode();
	}

	/**
	 * Set if the fontstlye is to be set by the style="..." attribute or using the tags like <b>, <i>, etc.
	 *
	 * @param oldFontStyleMode If true the tags like <b>, <i>, etc. are used to represent a formatting attribute.
	 */
	public void setOldFontStyleMode(boolean oldFontStyleMode) {
		if (initialized) {
			editorCanvas.getStore().setOldFontStyleMode(oldFontStyleMode);
		} else {
			oldFontStyleModePending = true;
			this.oldFontStyleMode = oldFontStyleMode;
		}
	}

	/**
	 * Return if the smart-indent-mode is active.
	 */
	public boolean getSmartIndent() {
		return editorCanvas.getStore().isSmartIndent();
	}

	/**
	 * Set if the smart-indent-mode is active.
	 *
	 * @param smartIndent True, if smart indent mode is to be set active.
	 */
	public void setSmartIndent(boolean smartIndent) {
		if (initialized) {
			editorCanvas.getStore().setSmartIndent(smartIndent);
		} else {
			smartIndentPending = true;
			this.smartIndent = smartIndent;
		}
	}

	public boolean getShowWYSIWYGAreaOnly() {
		return wysiwygOnly;
	}

	/*
	 * Set if only the WYSIWYG area should be visible
	 */
	public void setShowWYSIWYGAreaOnly(boolean value) {
		// Ignored when locked, when the value is unchanged, or before the UI is ready; a call made
		// before ready is lost, not stored. Hiding detaches the tab pane and shows the current
		// tab's component directly. Its index and title are saved so restoring can put it back at
		// the same place.
		if (wysiwygLocked) return;
		if (wysiwygOnly == value) return;
		if (ready) {
			this.wysiwygOnly = value;
			if (value) {
				// hide tabs
				wysiwygComponent = tabs.getCurrentComponent();
				savedTabIndex = tabs.getSelectedIndex();
				savedTabTitle = tabs.getTitleAt(savedTabIndex);
				// The pane stops listening to its own tab changes while detached, and only starts
				// again after it is added back.
				tabs.removeChangeListener(tabs);
				remove(tabs);
				tabs.setFallback(savedTabIndex, wysiwygComponent);
				add(wysiwygComponent, savedTabTitle);
			} else {
				// restore tabs
				remove(wysiwygComponent);
				tabs.add(wysiwygComponent, savedTabTitle, savedTabIndex);
				tabs.selectKeyedTab(savedTabIndex);
				add(tabs, "tabPanel");
				tabs.addChangeListener(tabs);
			}
			validate();
			// The inverse of the WYSIWYG-only flag drives EditorPanel. With tabs hidden, the panel
			// gets a bottom inset of 2 and draws its own bottom border.
			core.setShowHidden(!value);
		}
	}

	/**
	 * UIManager defaults are overridden only long enough for updateComponentTreeUI to restyle this
	 * bean's tree. They are then reset to the look-and-feel values so other Swing components in
	 * the JVM keep theirs. All three keys are set because the update reinstalls every UI delegate
	 * in the tree.
	 */
	public void setWindowFaceColor(Color color) {
		if (initialized) {
			core.getStore().getColorScheme().setWindowFaceColor(color);
			// Wrapped as ColorUIResource because Swing UI delegates only replace colors that are
			// UIResources. A plain Color would stick through later look-and-feel updates.
			UIManager.put("Panel.background", new ColorUIResource(color));
			UIManager.put("TabbedPane.selected", new ColorUIResource(getTabPaneActiveColor()));
			UIManager.put("TabbedPane.background", new ColorUIResource(getTabPaneInactiveColor()));
			SwingUtilities.updateComponentTreeUI(this);
			UIManager.put("Panel.background",
				UIManager.getLookAndFeel().getDefaults().get("Panel.background"));
			UIManager.put("TabbedPane.selected",
				UIManager.getLookAndFeel().getDefaults().get("TabbedPane.selected"));
			UIManager.put("TabbedPane.background",
				UIManager.getLookAndFeel().getDefaults().get("TabbedPane.background"));
			if (tabs != null)
				tabs.onEnter();
			validate();
			repaint();
		} else {
			windowFaceColorPending = true;
			windowFaceColor = color;
		}
	}

	public Color getWindowFaceColor() {
		return core.getStore().getColorScheme().getWindowFaceColor();
	}

	public Color getTabPaneActiveColor() {
		return core.getStore().getColorScheme().getTabPaneActiveColor();
	}

	/**
	 * Same override-then-restore pattern as setWindowFaceColor, skipped while the tab pane does
	 * not exist yet.
	 */
	public void setTabPaneActiveColor(Color color) {
	    if (initialized) {
	    	core.getStore().getColorScheme().setTabPaneActiveColor(color);
	    	if (tabs != null) {
	    		UIManager.put("TabbedPane.selected", new ColorUIResource(color));
				UIManager.put("Panel.background", new ColorUIResource(getWindowFaceColor()));
				UIManager.put("TabbedPane.background", new ColorUIResource(getTabPaneInactiveColor()));
				SwingUtilities.updateComponentTreeUI(this);
				UIManager.put("TabbedPane.selected",
					UIManager.getLookAndFeel().getDefaults().get("TabbedPane.selected"));
				UIManager.put("Panel.background",
					UIManager.getLookAndFeel().getDefaults().get("Panel.background"));
				UIManager.put("TabbedPane.background",
					UIManager.getLookAndFeel().getDefaults().get("TabbedPane.background"));
	    		tabs.validate();
	    		tabs.repaint();
	    	}
	    	validate();
	    	repaint();
		} else {
			tabPaneActiveColorPending = true;
			tabPaneActiveColor = color;
		}
	}

	public Color getTabPaneInactiveColor() {
		return core.getStore().getColorScheme().getTabPaneInactiveColor();
	}

	public void setTabPaneInactiveColor(Color color) {
		if (initialized) {
			core.getStore().getColorScheme().setTabPaneInactiveColor(color);
			if (tabs != null) {
				UIManager.put("TabbedPane.background", new ColorUIResource(color));
				UIManager.put("Panel.background", new ColorUIResource(getWindowFaceColor()));
				UIManager.put("TabbedPane.selected", new ColorUIResource(getTabPaneActiveColor()));
				SwingUtilities.updateComponentTreeUI(this);
				UIManager.put("TabbedPane.background",
					UIManager.getLookAndFeel().getDefaults().get("TabbedPane.background"));
				UIManager.put("Panel.background",
					UIManager.getLookAndFeel().getDefaults().get("Panel.background"));
				UIManager.put("TabbedPane.selected",
					UIManager.getLookAndFeel().getDefaults().get("TabbedPane.selected"));
				tabs.validate();
				tabs.repaint();
			}
			validate();
			repaint();
		} else {
			tabPaneInactiveColorPending = true;
			tabPaneInactiveColor = color;
		}
	}

	public Color getInnerTextColor() {
		return core.getStore().getColorScheme().getInnerTextColor();
	}

	public void setInnerTextColor(Color color) {
	    if (initialized) {
	        core.getStore().getColorScheme().setInnerTextColor(color);
			if (tabs != null) {
				tabs.onShown();
				tabs.validate();
				tabs.repaint();
			}
			validate();
			repaint();
		} else {
			innerTextColorPending = true;
			innerTextColor = color;
		}
	}

    public Color getStartUpScreenTextColor() {
        return startUpTextColor;
    }

    public void setStartUpScreenTextColor(Color startupTextColor) {
        this.startUpTextColor = startupTextColor;
        repaint();
    }

    public Color getStartUpScreenBackGroundColor() {
        return startUpBackgroundColor;
    }

    public void setStartUpScreenBackGroundColor(Color startUpBackgroundColor) {
        this.startUpBackgroundColor = startUpBackgroundColor;
        repaint();
    }

	public Color getDarkEdgeColor() {
		return core.getStore().getColorScheme().getDarkEdgeColor();
	}

	/**
	 * Set the color of the dark edges of window borders
	 *
	 * @param color the dark edge color
	 */
	public void setDarkEdgeColor(Color color) {
	    if (initialized) {
	        core.getStore().getColorScheme().setDarkEdgeColor(color);
	    	if (tabs != null) {
	    		tabs.onHidden();
	    	}
		} else {
			darkEdgeColorPending = true;
			darkEdgeColor = color;
		}
	}

	public Color getLightEdgeColor() {
		return core.getStore().getColorScheme().getLightEdgeColor();
	}

	public void setLightEdgeColor(Color color) {
	    if (initialized) {
	        core.getStore().getColorScheme().setLightEdgeColor(color);
	    	if (tabs != null) {
	    		tabs.onHidden();
	    	}
		} else {
			lightEdgeColorPending = true;
			lightEdgeColor = color;
		}
	}

	/**
	 * Set the optional DTD base
	 *
	 * @param dtdBase DTD base url
	 */
	public void setDTDBase(String dtdBase) {
	    core.getStore().setDTDBase(dtdBase);
	}

	/**
	 * Get the optional DTD base
	 * @return DTD base url
	 */
	public String getDTDBase() {
	    return core.getStore().getDTDBase();
	}

	/**
	 * Sets the localeCode.
	 * @param localeCode The localeCode to set
	 */
	public void setLocaleCode(String localeCode) throws Exception {
		// Only en_US, de_DE, es_ES and fr_FR are accepted; anything else, including null, throws.
		// Before the bean is ready the call does nothing.
		if (ready) {
			this.localeCode = localeCode;
			if (localeCode != null && (localeCode.equals("en_US") || localeCode.equals("de_DE")
					|| localeCode.equals("es_ES") || localeCode.equals("fr_FR"))) {
				String contents = null;
				LangBase lang = null;
				String clazzName = getClass().getResource("").toString();
				clazzName = clazzName.replace('\\', '/');
				URL locUrl = new URL(clazzName + "locale/locale_" + localeCode + ".xml");
				contents = core.getStore().readContents(locUrl.toString(), null);
				if (contents != null) {
					lang = core.getStore().parseLangBase(contents);
					core.setLanguage(lang);
					if (core.getToolbar() != null) core.getToolbar().updateLanguage(lang);
					if (core.getRenderer() != null) {
						// Tabs are addressed by key so the titles update even when the source tab
						// is missing.
						core.getRenderer().setTabTitleByKey(0, lang.getString("PN_WYG"));
						core.getRenderer().setTabTitleByKey(1, lang.getString("PN_SRCV"));
					}
				}
				core.getRenderer().refreshStatus();
			} else {
				throw new Exception("Locale code is not correct");
			}
		}
		if (Beans.isDesignTime()) {
			disableEditing();
		}
	}

	/**
	 * Gets the localeCode.
	 * @return Returns a String
	 */
	public String getLocaleCode() {
		return localeCode;
	}

	/**
	 * Sets a URL for a language specific locale file.
	 *
	 * @param url valid (relative) URL
	 */
	public void setLocaleURL(String url) throws Exception {
	    // Null is treated as "", which resolves to the code base itself or to "file:/". The
	    // finally block clears the error state and refreshes the status whether or not the new
	    // language loaded.
	    if (ready) {
	        this.localeURL = url;
	        try {
				if (url == null)
					url = "";
				String templUrl = resolveURL(url);
				LangBase lang = core.getStore().loadLangBase(templUrl);
				core.setLanguage(lang);
				core.getToolbar().updateLanguage(lang);
				core.getRenderer().setTabTitleByKey(0, lang.getString("PN_WYG"));
				core.getRenderer().setTabTitleByKey(1, lang.getString("PN_SRCV"));
			} catch (Exception e) {
			    throw e;
			} finally {
				core.getSession().setErrorState(false);
				core.getRenderer().refreshStatus();
			}
		}
		if (Beans.isDesignTime()) {
			disableEditing();
		}
	}

	/**
	 * Gets the localeURL.
	 * @return Returns a String
	 */
	public String getLocaleURL() {
		return localeURL;
	}

	public void setNumRows(int value) {
		core.setVisibleRows(value);
	}

	public int getNumRows() {
		return core.getVisibleRows();
	}

	public void setNumCols(int value) {
		core.setVisibleCols(value);
	}

	public int getNumCols() {
		return core.getVisibleCols();
	}

	public void setTableWidth(String value) {
		core.setTableWidth(value);
	}

	public String getTableWidth() {
		return core.getTableWidth();
	}

	public void setRowHeight(String value) {
		core.setRowHeight(value);
	}

	public String getRowHeight() {
		return core.getRowHeight();
	}

	public void setColWidth(String value) {
		core.setColWidth(value);
	}

	public String getColWidth() {
		return core.getColWidth();
	}

	/**
	 * Get document statistics for current document
	 * @return Hashtable with document statistics.
	 */
	public Hashtable getStatistics() {
	    if (core.getSession().isLocked() && locked)
	        return null;

	    Hashtable result = core.getStore().getStatistics();

	    if (Beans.isDesignTime())
	        disableEditing();
	    return result;
	}

	/**
	 * Toggle source view on and off
	 * @param value On/off value
	 */
	public void setSourceView(boolean value) {
		// The flag is stored in core even before the bean is ready, so initLocalization can add
		// the source tab later. Tab changes themselves happen only once the UI exists.
		core.setBusy(value);
		boolean dirty = false;
		if (ready) {
			// Leaves the source tab for the WYSIWYG tab first. If the renderer then reports an
			// invalid state, the method returns with the tabs unchanged.
			if (core.getRenderer().getActiveKey() == 1) {
				// position in WYSIWYG-view
				core.getRenderer().selectKeyedTab(0);
				if (!core.getRenderer().isStateValid()) {
					if (Beans.isDesignTime()) {
						disableEditing();
					}
					return;
				}
			}
			// Only real transitions touch the tab set. Turning the view on twice does not add a
			// second source tab, and turning it off twice does not remove the WYSIWYG tab.
			if (sourceViewActive && !value) {
				sourceViewActive = false;
				core.getRenderer().removeKeyedTab(core.getLanguage().getString("PN_SRCV"),
					core.getEditorCore(), 1);
				dirty = true;
			} else if (!sourceViewActive && value) {
				sourceViewActive = true;
				SourceEditor sourceEditor = null;
				if (core.getEditorCore() == null) {
					sourceEditor = new SourceEditor(core);
					core.setEditorCore(sourceEditor);
				}
				core.getEditorCore().setWrapping(core.isConfirmOnExit());
				core.getRenderer().addKeyedTab(new String(core.getLanguage().getString("PN_SRCV")),
					core.getEditorCore(), 1);
				core.getRenderer().selectKeyedTab(0);
				dirty = true;
			}
		}
		if (dirty) {
			core.getRenderer().validate();
			core.getRenderer().repaint();
			validate();
			repaint();
		}
		if (Beans.isDesignTime()) {
			disableEditing();
		}
	}

	/**
	 * Get, if source view is visible
	 * @return If true, source view is visible
	 */
	public boolean getSourceView() {
		return core.isBusy();
	}

	/**
	 * Toggle source view word wrap mode
	 * @param value toggle value
	 */
	public void setSourceViewWordWrap(boolean value) {
		// Wrapping is applied only when the source editor is added, so the source tab is rebuilt
		// by turning it off and on.
		core.setConfirmOnExit(value);
		if (core.isBusy()) {
			setSourceView(false);
			setSourceView(true);
		}
	}

	/**
	 * Get, if source view word wrap mode is on
	 * @return If true, source view word wrap mode is on
	 */
	public boolean getSourceViewWordWrap() {
		return core.isConfirmOnExit();
	}

	/**
	 * Set the new document dialog flag.
	 *
	 * @param value the new document dialog flag
	 */
	public void setNewDocumentDialog(boolean value){
		core.setShowGutter(value);
	}

	/**
	 * Get the new document dialog flag.
	 *
	 * @return the new document dialog flag
	 */
	public boolean getNewDocumentDialog(){
		return core.isShowGutter();
	}

    ////////// EVENT LISTENERS ////////////

    /**
     * Adds the specified proxy state listener to receive proxy state events
     * from this component.
     * @see UIProxyStateListener
     */
    public void addUIProxyStateListener(UIProxyStateListener l) {
        core.getUiProxy().addStateListener(l);
    }

    /**
     * Removes the specified proxy state listener so that it no longer
     * receives proxy state events from this component.
     * @see UIProxyStateListener
     */
    public void removeUIProxyStateListener(UIProxyStateListener l) {
        core.getUiProxy().removeStateListener(l);
    }

	/**
	 * Copy-on-write: listeners are added to a fresh copy and the field is replaced. A fire already
	 * in progress keeps iterating its old snapshot. Duplicates are ignored.
	 */
	public void addInitListener(InitListener listener) {
		Vector v = (initListeners == null) ? new Vector() : (Vector) initListeners.clone();
		if (!v.contains(listener)) {
			v.addElement(listener);
			initListeners = v;
		}
	}

	public void removeInitListener(InitListener listener) {
		if ((initListeners != null) && initListeners.contains(listener)) {
			Vector v = (Vector) initListeners.clone();
			v.removeElement(listener);
			initListeners = v;
		}
	}

	/**
	 * Reads the field once, so listeners added or removed inside beanInitiated take effect from
	 * the next fire.
	 */
	protected void fireInitialized(InitEvent event) {
		if (initListeners != null) {
			Vector listeners = initListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				((InitListener) listeners.elementAt(i)).beanInitiated(event);
			}
		}
	}

	public void addMouseListener(MouseListener l) {
		core.getSession().addMouseListener(l);
	}

	public void removeMouseListener(MouseListener l) {
		try {
			core.getSession().removeMouseListener(l);
		} catch (Exception ex) {
		}
	}

    /* *************************************************************************************************
    ************************************** private Methods*****************************************
    *************************************************************************************************/

	private void applyPendingSettings() {
		// Replays values stored while initialized was false. Each setter is called with
		// initialized already true, so it writes through to the store instead of queuing again.
		// The pending flag is cleared afterwards. Exceptions from the style sheet and config
		// setters are dropped so the remaining settings still get applied.
		if (darkEdgeColorPending) {
			setDarkEdgeColor(darkEdgeColor);
			darkEdgeColorPending = false;
		}
		if (exportAsNumericalPending) {
			setExportAsNumerical(exportAsNumerical);
			exportAsNumericalPending = false;
		}
		// setImageBase and setBase each mark both values pending with the same string. Whichever
		// was called last before initialization ends up in both image base and base.
		if (imageBasePending) {
			setImageBase(imageBase);
			imageBasePending = false;
		}
		if (basePending) {
			setBase(base);
			basePending = false;
		}
	    if (innerTextColorPending) {
	        setInnerTextColor(innerTextColor);
	        innerTextColorPending = false;
	    }
	    if (lightEdgeColorPending) {
	        setLightEdgeColor(lightEdgeColor);
	        lightEdgeColorPending = false;
	    }
	    if (maxUndoRedoStepsPending) {
	        setMaxUndoRedoSteps(maxUndoRedoSteps);
	        maxUndoRedoStepsPending = false;
	    }
	    if (nbspFillPending) {
	        setNbspFill(nbspFill);
	        nbspFillPending = false;
	    }
	    if (oldFontStyleModePending) {
	        setOldFontStyleMode(oldFontStyleMode);
	        oldFontStyleModePending = false;
	    }
	    if (smartIndentPending) {
	        setSmartIndent(smartIndent);
	        smartIndentPending = false;
	    }
	    if (styleSheetURLPending) {
	        try {
				setStyleSheetURL(styleSheetURL);
			} catch (Exception e) {
			}
	        styleSheetURLPending = false;
	    }
	    if (tableNbspFillPending) {
	        setTableNbspFill(tableNbspFill);
	        tableNbspFillPending = false;
	    }


		if (tabPaneActiveColorPending) {
			setTabPaneActiveColor(tabPaneActiveColor);
			tabPaneActiveColorPending = false;
		}
	    if (windowFaceColorPending) {
	        setWindowFaceColor(windowFaceColor);
	        windowFaceColorPending = false;
	    }
		if (tabPaneInactiveColorPending) {
			setTabPaneInactiveColor(tabPaneInactiveColor);
			tabPaneInactiveColorPending = false;
		}

	    if (configPending) {
	        try {
				setConfig(config);
			} catch (Exception e) {
			}
	        configPending = false;
	    }
	}

	/**
	 * The checked and valid flags are set before the check. An exception from checkLicense is the
	 * only way a key is rejected. At run time the exception is rethrown to the caller. At design
	 * time it is swallowed, and paint shows the license screen instead.
	 */
	public void setLicenseKey(String licenseKey) throws Exception {
		this.licenseKey = licenseKey;
		try {
			licenseChecked = true;
			licenseValid = true;
			editorCanvas.checkLicense(licenseKey, productName);
			// Must come before applyPendingSettings so the replayed setters write through instead
			// of queuing again.
			initialized = true;
			// invalid license will throw an exception
			if (Beans.isDesignTime()) {
				// The license screen removed every child, so the tab pane is added back under its
				// CardLayout name before repainting.
				if (tabs != null) {
					removeAll();
					add(tabs, "tabPanel");
				}
				applyPendingSettings();
				repaint();
			}
		} catch (Exception e1) {
			licenseValid = false;
			removeAll();
			repaint();
			if (!Beans.isDesignTime())
				throw e1;
		}
		if (Beans.isDesignTime()) {
			disableEditing();
		}
	}

	/**
	 * Gets the licenseKey.
	 * @return Returns a String
	 */
	public String getLicenseKey() {
		return licenseKey;
	}

    /**
     * Allows access to the LangBase, a simple map for access to localized Strings.
     *
     * @return the local language base.
     */
    public LangBase getLangBase() {
        return core.getLanguage();
    }

	/**
	 * Get a Vector of all the classes used in document content.
	 *
	 * @return A Vector of all the CSS classes used in document content.
	 */
	public Vector getCurrentClasses() {
		return getCurrentClasses(false);
	}

	/**
	 * Get a Vector of all the classes used in document content.
	 *
	 * @param forStyles A flag which indicates whether all CSS and xhtml styles are returned.
	 *
	 * @return A Vector of all the CSS and xhtml styles.
	 */
	public Vector getCurrentClasses(boolean forStyles) {
	    // A selection of exactly one item is looked up at its start, and everything else at the
	    // caret. The same rule applies in getCurrentClass and getCurrentAdvancedStyleSheetItem.
	    if (core.getSession().isLocked() && locked)
	        return null;

	    int pos = core.getEventHandler().getSelectionLength() == 1 ? core.getEventHandler().getSelectionStart() : core.getEventHandler().getCaretPosition();
	    Vector result = editorCanvas.getStore().getStyleItems(pos, false, forStyles);

		if (Beans.isDesignTime()) {
			disableEditing();
		}
	    return result;
	}

	/**
	 * Get the CSS class currently used in document content.
	 *
	 * @return A the CSS classes used in document content. If more than one CSS class is
	 * used then each is separated by a space.
	 */
	public String getCurrentClass() {
	    if (core.getSession().isLocked() && locked)
	        return null;

	    int pos = core.getEventHandler().getSelectionLength() == 1 ? core.getEventHandler().getSelectionStart() : core.getEventHandler().getCaretPosition();
	    String result = editorCanvas.getStore().getClassAt(pos);

		if (Beans.isDesignTime()) {
			disableEditing();
		}
	    return result;
	}

	/**
	 * Get the CSS class or generic identifier currently used in document content.
	 *
	 * @return A the CSS classes or generic identifier used in document content. If more than one CSS class is
	 * used at the current caret position then each class will be separated by a space..
	 */
	public String getCurrentAdvancedStyleSheetItem() {
	    if (core.getSession().isLocked() && locked)
	        return null;

	    int pos = core.getEventHandler().getSelectionLength() == 1 ? core.getEventHandler().getSelectionStart() : core.getEventHandler().getCaretPosition();
	    String result = editorCanvas.getStore().getClassAt(pos);
	    if (result == null) {
	        result = editorCanvas.getStore().getElementAt(pos).getElementType().getName();
	    }
	    if (Beans.isDesignTime()) {
	        disableEditing();
	    }
	    return result;
	}

	/**
	 * Get a vector of all the CSS and xhtml elements etc.
	 * from both the current figure and advanced style
	 * stylesheet
	 *
	 * @return A Vector of  CSS and xhtml tags.
	 */
	public Vector getAdvancedStyleSheetItems() {
		return getAdvancedStyleSheetItems(false);
	}

	/**
	 * Get a vector of all the CSS and xhtml elements etc.
	 * from both the current figure and advanced style
	 * stylesheet
	 *
	 * @return A Vector of  CSS and xhtml tags.
	 */
	public Vector getAdvancedStyleSheetItems(boolean forStyles) {
	    // When the style sheet has advanced styles at the position, default formats come first and
	    // advanced items are appended without duplicates. Otherwise three lists are merged in
	    // order (heading formats, style items at the position, default formats) and the first
	    // entry for each key wins.
	    if (core.getSession().isLocked() && locked)
	        return null;

	    // A selection of exactly one item is looked up at its start, and everything else at the
	    // caret.
	    int pos = core.getEventHandler().getSelectionLength() == 1 ? core.getEventHandler().getSelectionStart() : core.getEventHandler().getCaretPosition();
	    Vector adv = null;
	    boolean hasStyleSheet = core.getStore().hasAdvancedStyleSheet();
	    boolean hasCustomColorsOnly = false;
	    if (hasStyleSheet) {
	        hasCustomColorsOnly = core.getStore().hasAdvancedStyleAt(pos);
	    }
	    if (hasCustomColorsOnly && hasStyleSheet) {
	        // setup up default formats
	        Vector formats = core.getStore().getDefaultFormats(true, forStyles);
	        // add formats from advanced style sheet
	        Vector advFormats = core.getStore().getStyleItems(pos, true, forStyles);
	        for (int index = 0; index < advFormats.size(); index++)
	            if (!formats.contains(advFormats.elementAt(index))) {
	                formats.addElement(advFormats.elementAt(index));
	            }

	        return formats;
	    } else {
			Vector advFormats = core.buildHeadingFormats(forStyles);

			Vector defaultFormats = new Vector();
			List keys = new ArrayList();
			// remember the current default formats
			Iterator vIter = advFormats.iterator();
			while (vIter.hasNext()) {
				// With forStyles, entries are Object[] keyed by element 0; otherwise they are
				// plain strings. For example, headings [h1,h2], items [h2,.note] and defaults
				// [p,h1] merge to [h1,h2,.note,p].
				if (forStyles) {
					Object[] current = (Object[]) vIter.next();
					keys.add( current[0]);
					defaultFormats.add( current);
				} else {
					String current = (String) vIter.next();
					keys.add( current);
					defaultFormats.add( current);
				}
			}
	        advFormats = core.getStore().getStyleItems(pos, true, forStyles);
	        vIter = advFormats.iterator();
	        while (vIter.hasNext()) {
				if (forStyles) {
					Object[] current = (Object[]) vIter.next();

					if(keys.contains(current[0])) {
						continue;
					}
					keys.add( current[0]);
					defaultFormats.add( current);
				} else {
					String current = (String) vIter.next();

					if(keys.contains(current)) {
						continue;
					}
					keys.add( current);
					defaultFormats.add( current);
				}
	        }
			advFormats = core.getStore().getDefaultFormats(true, forStyles);
	        vIter = advFormats.iterator();
	        while (vIter.hasNext()) {
				if (forStyles) {
					Object[] current = (Object[]) vIter.next();
					if(keys.contains( current[0])) {
						continue;
					}
					keys.add( current[0]);
					defaultFormats.add( current);
				} else {
					String current = (String) vIter.next();

					if(keys.contains( current)) {
						continue;
					}
					keys.add( current);
					defaultFormats.add( current);
				}
	        }
	        adv = defaultFormats;
	    }

		if (Beans.isDesignTime()) {
			disableEditing();
		}
	    return adv;
	}

	/**
	 * Get the config.
	 * @return Returns a String
	 */
	public String getConfig() {
		return config;
	}

	/**
	 * Sets a new configuration.
	 *
	 * @param url The name of the configuration file.
	 */
	public void setConfig(String url) throws Exception {
		// Clears old error texts first so a successful call also removes a previous error screen.
		// Calls made before the bean is ready are ignored entirely.
		errorTitle = null;
		errorDetail = null;
	    if (ready) {
			config = url;
			if (initialized) {
				try {
					ConfigParser parser = new ConfigParser(core, config);
					parser.parse();
					// The parsed configuration can replace the style sheet and spelling settings,
					// so both are passed to the store again.
					core.getStore().setStyleSheetHandler(core.getStyleSheet());
					core.getStore().configureSpellChecker(getRealTimeSpellingEnabled(), core.getStoreEncoding());
					if (core.getDefaultValue() != null) {
						core.getStore().setShowAllCharacters(
							((Boolean) core.getDefaultValue()).booleanValue());
						// The show-all-characters default from the configuration is written to the
						// user properties and saved right away.
						core.getStoreProperties().setProperty("shownallchar",
							new Boolean(core.getStore().isShowAllCharacters()).toString());
						// saving new default values
						core.saveProperties();
					}
				} catch (Exception e) {
					errorTitle = "The following Exception was thrown when parsing Configuration File:"; // $NON-NLS-1$
					errorDetail = e.toString();
					throw e;
				}
				// The template is reloaded with reconnect switched off. The previous reconnect
				// setting is restored in finally, even when loading throws.
				boolean reconnect = core.getStore().isReconnectEnabled();
				try {
					core.getStore().setReconnectEnabled(false);
					setTemplate(core.getStore().getTemplate(), false);
					loadTemplate();
				} catch (Exception e) {
					errorTitle = "The following Exception was thrown when parsing Template File:"; // $NON-NLS-1$
					errorDetail = e.toString();
					throw e;
				} finally {
					core.getStore().setReconnectEnabled(reconnect);
				}
			} else {
				config = url;
				configPending = true;
			}
		}
		// At design time the tab pane is added back after any error screen and editing stays
		// disabled.
		if (Beans.isDesignTime()) {
			if (tabs != null) {
				removeAll();
				add(tabs, "tabPanel");
			}
			disableEditing();
			repaint();
		}
	}

	public void setActionsConfig(String actionsConfig) throws Exception {
	    errorTitle = null;
	    errorDetail = null;
	    if (ready) {
	        this.actionsConfig = actionsConfig;
	        if (initialized) {
	            try {
	            	ActionsXmlParser parser = new ActionsXmlParser(this.actionsConfig);
	                parser.setActionHandler(new ActionsBinder(core.getStore(), core.getUiProxy(), core));
	                parser.parse();
	                // A successfully parsed actions file turns internal accelerators off.
	                setInternalAcceleratorsEnabled(false);
	            }
	            catch (Exception ex) {
	                ex.printStackTrace();
	                errorTitle = "The following Exception was thrown when parsing UI Configuration File:";
	                errorDetail = ex.toString();
	                throw ex;
	            }
	        } else {
	            this.actionsConfig = actionsConfig;
	            configPending = true;
	        }
	    }
	}

	public String getActionsConfig() {
		return actionsConfig;
	}

	public String getActiveSpellChecker() {
		return core.getStoreName();
	}

	public void setActiveSpellChecker(String name) {
		core.setStoreKey(name);
		core.getStore().configureSpellChecker(core.isStoreOpen(), core.getStoreEncoding());
	}

	/////////////////////////////////////////////////////////////////
	/**
	 * Retrieve content from url and load it.
	 *
	 * @see #getFileContents(String, String)
	 * @see #setHTMLData(String)
	 */
	public void setHTMLDataFromURL(String urlString) throws Exception {
	    // urlString must not be null. Real-time spelling is switched off during the load and
	    // restored on both success and failure.
	    if (core.getSession().isLocked() && locked)
	        return;

	    // Only the part before the first '?' is path-encoded; the query is kept as given. For
	    // example, "a b/x.html?q=1" encodes "a b/x.html" and appends "?q=1" unchanged.
	    if (urlString.indexOf("?") != -1) {
	    	String path = urlString.substring(0, urlString.indexOf("?"));
	    	path = UrlUtil.encodePath(path);
	    	String query = urlString.substring(urlString.indexOf("?"));
			urlString =  path + query;
	    } else {
			urlString = UrlUtil.encodePath(urlString);
	    }

	    boolean spellingEnabled = core.isStoreOpen();
		if (spellingEnabled) {
	    	core.setStoreOption(false);
		}
	    try {
	        loadHTMLFromURL(urlString);
		} catch (Exception e) {
	    	if (spellingEnabled) core.setStoreOption(true);
			throw e;
		}
		if (spellingEnabled) {
	    	core.setStoreOption(true);
		}
	    setCaretOnCanvas();
	    if (Beans.isDesignTime())
	        disableEditing();
	    // Reapplies the current read-only state to canvas and tabs and notifies state listeners
	    // after the new content is in place.
	    setReadOnly(getReadOnly());
	}


	/**
	 * Loads the document from the given URL, resolved against the code base.
	 *
	 * @param urlString The url to load.
	 * @return true if succesful.
	 */
	boolean loadHTMLFromURL(String urlString) throws Exception {
	    // If the code base does not parse, the base is null and urlString must be an absolute URL,
	    // or the URL constructor throws.
	    boolean succeeded = false;
		try {
		    URL baseUrl2 = null;
		    try {
		        baseUrl2 = new URL(core.getLastSearch());
		    }
		    catch (Exception e) {}

		    URL url = new URL(baseUrl2, urlString);
		    succeeded = loadHTMLDocument(url.toString(), null, false);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		    throw ex;
		}
	    return succeeded;
	}

	/**
	 * Loads the HTML data passed as a String
	 */
	public void setHTMLData(String htmlData) {
	    // Null loads an empty document. Load errors are swallowed here, so the only signs of
	    // failure are the error display and the unchanged content.
	    if (core.getSession().isLocked() && locked)
	        return;

	    if (htmlData == null) {
	        htmlData = "";
	    }

	    boolean spellingEnabled = core.isStoreOpen();
		if (spellingEnabled) {
	    	core.setStoreOption(false);
		}
	    try {
	        loadHTMLDocument(null, htmlData, false);
		} catch (Exception e) {   		
		}
   		if (spellingEnabled) {
           	core.setStoreOption(true);
        }
	    setCaretOnCanvas();
	    if (Beans.isDesignTime())
	        disableEditing();
	    setReadOnly(getReadOnly());
	}

	synchronized boolean writeHTML(String documentTitle, String htmlData) throws Exception {
		return writeHTMLChecked(documentTitle, htmlData, false);
	}

	/**
	 * In the WYSIWYG view the HTML is loaded into the store. In the source view it goes straight
	 * into the source editor. Input is normalized first when body-only mode (getBodyOnly) is on.
	 */
	synchronized boolean writeHTMLChecked(String documentTitle, String htmlData, boolean checkIsProtected) throws Exception {
		if (htmlData == null) {
			return false;
		}

		if (core.isStoreReady()) {
			htmlData = core.getStore().normalizeHTML(htmlData);
		}

		if (core.getRenderer().getActiveKey() == 0) {
		    String unchanged = htmlData;
			try {
				// Input mode "always" throws on purpose, so every input goes through correctInput
				// instead of the direct load.
				if ((core.getStyleSheet() != null) && core.getStyleSheet().getInputMode().equals("always")) {
					core.getStyleSheet().registerInput(htmlData);
					throw new Exception();
				}
				core.getStore().loadPageWithFlags(documentTitle, StringUtil.normalize(htmlData),
				        false, checkIsProtected);
			} catch (Exception ex) {
				try {
					htmlData = core.getStyleSheet().correctInput(htmlData, ex.getMessage());
					if (htmlData == null) {
						htmlData = "";
					}
    				core.getStore().loadPageWithFlags(documentTitle, StringUtil.normalize(htmlData),
    				        false, checkIsProtected);
				} catch (Exception ex2) {
					// After the corrected input also fails, the error state is cleared, an error
					// is shown, and editing is re-enabled so the user can fix the content. Callers
					// get false.
					core.getSession().setErrorState(false);
					if (core.isValidated()) {
						core.getToolbar().showSourceError(core, ex2.getMessage(), htmlData);
					} else {
						core.getToolbar().showError(core, ex2.getMessage());
					}
					core.getSession().setEditable(true);
					return false;
				}
			}
		} else if (core.getRenderer().getActiveKey() == 1) {
			SourceEditor editor = (SourceEditor) core.getRenderer().getCurrentComponent();
			editor.setPathAndSource(documentTitle, htmlData);
		}
		return true;
	}

	/**
	 * Loads the HTML either from the given data or, if that is null,
	 * from the given document URL.
	 *
	 */
	boolean loadHTMLDocument(String documentTitle, String htmlData, boolean checkIsProtected) throws Exception {
	    // With htmlData null, the content is read from documentTitle using the current encoding.
	    // An empty title marks the session loaded and returns false without loading anything. A
	    // failed read re-enables editing before rethrowing.
	    core.getSession().setLoaded(false);

		if (htmlData == null) {
			if ((documentTitle == null) || (documentTitle.length() == 0)) {
			    core.getSession().setLoaded(true);
			    return false;
			}
			try {
				htmlData = core.getStore().readContents(documentTitle, core.getTitle());
			}
			catch (Exception e) {
			    core.getSession().setEditable(true);
			    throw e;
			}

		}

		String unchanged = htmlData;

		// A first write failure gets one retry with the style sheet's corrected input. A second
		// failure is logged and reported as false, not thrown.
		try {
			writeHTML(documentTitle, htmlData);
		} catch (Exception ex) {
			try {
				htmlData = core.getStyleSheet().correctInput(htmlData, ex.getMessage());
				if (htmlData == null) {
					htmlData = "";
				}
				writeHTML(documentTitle, htmlData);
			} catch (Exception ex2) {
				ex2.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * Loads HTML from the given URL and inserts it at the current position.
	 *
	 */
	public void insertHTMLDataFromURL(String urlString) throws Exception {
	    if ((urlString == null) || (urlString.length() == 0)) return;
	    if (core.getSession().isLocked() && locked)
	        return;

	    String htmlData = "";
		try {
			URL baseUrl2 = null;
		    try {
		        baseUrl2 = new URL(core.getLastSearch());
		    }
		    catch (Exception e) {}
		    URL url = new URL(baseUrl2, urlString);
		    htmlData = core.getStore().readContents(url.toString(), core.getTitle());
		} catch (Exception ex) {
		    throw ex;
		}

	    insertHTMLData(htmlData);
	    if (Beans.isDesignTime()) {
	        disableEditing();
	    }
	}

	public void insertHTMLData(String htmlData) {
	    if (core.getSession().isLocked() && locked)
	        return;

	    if (htmlData == null) {
	        htmlData = "";
	    }

	    boolean spellingEnabled = core.isStoreOpen();
		if (spellingEnabled) {
	    	core.setStoreOption(false);
		}
	    try {
	        insertHTMLAt(htmlData, core.getEventHandler().getSelectionStart(), core.getEventHandler().getSelectionLength());
		} catch (Exception e) {   		
		}
   		if (spellingEnabled) {
           	core.setStoreOption(true);
        }
	    setCaretOnCanvas();
	    setReadOnly(getReadOnly());
	    if (Beans.isDesignTime())
	        disableEditing();
	}

	/**
	 * Callers pass the selection start and the selection length as the last two arguments.
	 * Insertion only happens in the WYSIWYG view. In the source view the store is left alone and
	 * true is returned.
	 */
	boolean insertHTMLAt(String htmlData, int startPos, int endPos) {
	    if (htmlData == null) {
	        htmlData = "";
	    }
	    boolean result = true;
		try {
			htmlData = core.getStore().normalizeHTML(htmlData);
			if (core.getRenderer().getActiveKey() == 0) {
			    // Input mode "always" forces the correction path, as in writeHTMLChecked.
			    if ((core.getStyleSheet() != null) && core.getStyleSheet().getInputMode().equals("always")) {
			        throw new Exception();
			    }
		        core.getStore().insertHTML(startPos, endPos, StringUtil.normalize(htmlData), true);
			}

		} catch (Exception ex) {
		    try {
		        htmlData = core.getStyleSheet().correctInput(htmlData, ex.getMessage());
				if (htmlData == null) {
					htmlData = "";
				}
    		    core.getStore().insertHTML(startPos, endPos, htmlData, true);
		    } catch (Exception ex2) {
		        ex2.printStackTrace();
			    core.getSession().setErrorState(false);
				core.getSession().setEditable(true);

				if (core.isValidated()) {
					core.getToolbar().showInsertError(core, ex2.getMessage(), htmlData, startPos, endPos);
				} else {
					core.getToolbar().showError(core, ex2.getMessage());
				}

				return false;
		    }
		}
		// Reselects the active tab so the view updates after the insert.
		core.getRenderer().selectKeyedTab(core.getRenderer().getActiveKey());
	    core.getSession().setLoaded(true);

		return result;
	}

	private void replaceSourceText(String documentTitle, String documentText) {
	    try {
	        core.getRenderer().selectKeyedTab(1);
			SourceEditor editor = (SourceEditor) core.getRenderer().getCurrentComponent();
			editor.setPathAndBody(documentTitle, documentText);
	    } catch (Exception ex) {
	    }
	}

	/**
	 * Return the plain text only entered by the user.
	 *
	 * @return plainText An String representing the plain text entered by user.
	 */
	public String getPlainText() {
	    if (core.getSession().isLocked() && locked)
	        return null;

	    String result = core.getStore().getPlainText();
	    if (Beans.isDesignTime())
	        disableEditing();
	    return result;
	}

	/**
	 * Return the content as HTML.
	 */
	public String getHTMLData() {
	    return extractHTML(false, true);
	}

	/**
	 * Return the selected content as HTML.
	 *
	 * @return selected content as String
	 */
	public String getSelectedHTMLData() {
	    if (core.getSession().isLocked() && locked)
	        return null;
	    String result = extractHTML(true, true);
	    if (Beans.isDesignTime())
	        disableEditing();
	    return result;
	}

	/**
	 * Selection export builds a Point of (start, length), not (start, end). Selection export only
	 * works in the WYSIWYG view and gives "" in the source view. Full export goes through
	 * applyWithErrorHandling, so a failed correction yields "".
	 */
	String extractHTML(boolean selection, boolean removeCompleteDocumentTags) {
		String htmlData = "";
		String alternateResult;
		if (core.getRenderer() == null) {
			return "";
		} else if (core.getRenderer().getActiveKey() == 0) {
			if (core.getStore().isEditable()) {
				Point range = null;
				if (selection) {
					EventHandler eventManager = core.getEventHandler();
					range = new Point(eventManager.getSelectionStart(), eventManager.getSelectionLength());
				}

				if (!selection) {
					alternateResult = core.getStore().exportHTML(core
							.isStoreReady(), range, core.getTitle());

					if (core.isStoreReady()) {
						alternateResult = core.getStore().normalizeHTML(alternateResult);
					}
					htmlData = applyWithErrorHandling(alternateResult);

				} else {
					htmlData = core.getStore().exportHTML(core.isStoreReady(), range,
							core.getTitle());
				}
			}

		} else if (core.getRenderer().getActiveKey() == 1) {
			if (!selection) {
				alternateResult = StringUtil.normalize(((SourceEditor) core.getRenderer()
						.getCurrentComponent()).getText());
				if (core.isStoreReady()) {
					alternateResult = core.getStore().normalizeHTML(alternateResult);
				}
				htmlData = applyWithErrorHandling(alternateResult);
			}
		}

		// In body-only mode the result is cut down to the body content.
		if (core.isStoreReady()) {
			htmlData = core.getStore().stripToBody(htmlData);
		}
		// Reading content clears the changed and modified flags, so hasContentChanged returns
		// false right after getHTMLData or getSelectedHTMLData.
		core.getSession().setErrorState(false);
		core.getStore().setChanged(false);
		if (core.getEditorCore() != null) {
		    core.getEditorCore().setModified(false);
		}
		return htmlData;
	}

    /**
     * Like getHTMLData but without output correction or stripping to the body. It still clears the
     * changed and modified flags.
     */
    public String getRawHTMLData() {
        if (core.getSession().isLocked() && locked)
            return "";

        String htmlData = "";
        if (core.getRenderer() == null) {
            return "";
        } else if (core.getRenderer().getActiveKey() == 0) {
            if (core.getStore().isEditable()) {
                htmlData = core.getStore().exportHTML(core
                        .isStoreReady(), null, core.getTitle());
            }
        } else if (core.getRenderer().getActiveKey() == 1) {
                htmlData = StringUtil.normalize(((SourceEditor) core.getRenderer()
                                .getCurrentComponent()).getText());
                if (core.isStoreReady()) {
                    htmlData = core.getStore().normalizeHTML(htmlData);
                }
        }
        core.getStore().setChanged(false);
        if (core.getEditorCore() != null) {
            core.getEditorCore().setModified(false);
        }
        return htmlData;
    }


	/**
	 * In the WYSIWYG view, an existing source editor's modified flag is checked first, then the
	 * store. In the source view, the store is checked first, then the editor.
	 */
	public boolean hasContentChanged() {
		if (core.getSession().isLocked() && locked)
			return false;

		if (Beans.isDesignTime())
			disableEditing();

		if (core.getRenderer().getActiveKey() == 0) {
			return (core.getEditorCore() != null) ? core.getEditorCore().isModified() ? true : core
				.getStore().isChanged() : core.getStore().isChanged();
		} else {
			return core.getStore().isChanged() ? true : core.getEditorCore().isModified();
		}
	}

	/**
	 * Inserts a custom tag
	 *
	 * @param tagName   A string containing the tag name
	 * @param attributes A string containing the tag attributes name="value"
	 * @param rawText   A string containing the rawtext contained in the tag
	 */
	public boolean insertCustomTag(String tagName, String attributes, String rawText) {
	    if (core.getSession().isLocked() && locked)
	        return false;

		boolean result = core.getStore().insertCustomTag(core.getEventHandler().getSelectionStart(), core
				.getEventHandler().getSelectionLength(), tagName, attributes, rawText);
		if (Beans.isDesignTime())
			disableEditing();
		setReadOnly(getReadOnly());
		return result;
	}

	/**
	 * Inserts an image element at the current content location
	 *
	 * @param imageURL with preceeding absolute path, or relative to the CodeBase
	 * (without preceeding absolute path)
	 */
	public boolean insertImage(String imageURL) {
	    if (core.getSession().isLocked() && locked)
	        return false;
		boolean result = insertImage(imageURL, null, null, null, null);
		if (Beans.isDesignTime())
			disableEditing();
		setReadOnly(getReadOnly());
		return result;
	}

	/**
	 * Inserts an image element at the current content location
	 *
	 * @param imageURL with preceeding absolute path, or relative to the CodeBase
	 * (without preceeding absolute path)
	 * @param alt alternative text of the image
	 * @param width Width
	 * @param height Height
	 * @param border border width, 0 if not a number
	 */
	public boolean insertImage(String imageURL, String alt, String width, String height, String border) {
	    // Only the WYSIWYG view inserts; the source view returns false. Any insert exception is
	    // only logged, and the result is still true.
	    if (core.getSession().isLocked() && locked)
	        return false;

	    boolean result = true;
	    if ((imageURL == null) || (imageURL.length() == 0))
	        return false;
	    int w = 0;
	    int h = 0;
	    int b = 0;
	    // All three numbers are parsed in one try block, so the first bad value leaves it and the
	    // later ones at 0. For example, "100", "x", "2" give w=100, h=0, b=0. Null also counts as
	    // a bad value.
	    try {
	        w = Integer.parseInt(width);
	        h = Integer.parseInt(height);
	        b = Integer.parseInt(border);
	    }
	    catch (Exception e) {
	    }
	    if (core.getRenderer().getActiveKey() == 0) {
			try {
				if (alt != null) {
					alt = encode(alt);
				}
				String _src = imageURL;
				_src = encode(_src);
				core.getStore().insertImage(core.getEventHandler().getSelectionStart(), core
					.getEventHandler().getSelectionLength(), _src, w, h, alt, b, null);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		else {
			result = false;
		}
		core.getRenderer().selectKeyedTab(core.getRenderer().getActiveKey());
		if (Beans.isDesignTime())
			disableEditing();
		setReadOnly(getReadOnly());
		return result;
	}

	/**
	 * Clear editor content
	 */
	public boolean clear() {
	    // The WYSIWYG view clears through UIProxy. The source view resets the editor to the
	    // template text with an empty path.
	    if (core.getSession().isLocked() && locked)
	        return false;

		if (core.getRenderer().getActiveKey() == 0) {
			core.getUiProxy().clearDocument(true, true);
		} else if (core.getRenderer().getActiveKey() == 1) {
			((SourceEditor) core.getRenderer().getCurrentComponent()).setModified(false);
			String template = core.getStore().getTemplate();
			((SourceEditor) core.getRenderer().getCurrentComponent()).setPathAndSource("", template);
		}
		core.getRenderer().selectKeyedTab(core.getRenderer().getActiveKey());
		setReadOnly(getReadOnly());
		return true;
	}

	/**
	 * Get external stylesheet
	 *
	 * @return stylesheet as String
	 */
	public String getStyleSheet() {
	    return core.getStore().getStyleSheet();
	}

	/**
	 * Set external stylesheet
	 *
	 * @param stylesheet as String
	 */
	public void setStyleSheet(String stylesheet) {
	    if (core.getSession().isLocked() && locked)
	        return;

	    core.getStore().setStyleSheet(stylesheet);
	    if (Beans.isDesignTime())
	        disableEditing();
	    setReadOnly(getReadOnly());
	}

	/**
	 * Add external stylesheet
	 *
	 * @param stylesheet as String
	 */
	public void addStyleSheet(String stylesheet) {
	    if (core.getSession().isLocked() && locked)
	        return;

	    core.getStore().addStyleSheet(stylesheet);
	    if (Beans.isDesignTime())
	        disableEditing();
	    setReadOnly(getReadOnly());
	}

	/**
	 * Clean style sheet
	 */
	public void cleanStyleSheet() {
	    if (core.getSession().isLocked() && locked)
	        return;

	    core.getStore().cleanStyleSheet();
	    if (Beans.isDesignTime())
	        disableEditing();
	    setReadOnly(getReadOnly());
	}

	/**
	 * Return current HTML element on caret.
	 */
	public String getCurrentElement() {
	    if (core.getSession().isLocked() && locked)
	        return null;

	    String result = core.getStore().getCurrentElement(core.getTitle());
	    if (Beans.isDesignTime())
	        disableEditing();
	    return result;
	}

	/**
	 * Returns the literal content of the current element.
	 */
	public String getCurrentElementContent(){
	    if (core.getSession().isLocked() && locked)
	        return "";

		return core.getStore().getCurrentElementContent(core.getTitle());
	}

	/**
	 * Set the literal content of the current element.
	 */
	public void setCurrentElementContent(String newContent) {
	    // A null from prepareElementContent leaves the element unchanged. A failed correction is
	    // dropped without an error.
	    if (core.getSession().isLocked() && locked)
	        return;

		newContent = core.getStore().prepareElementContent(newContent);
		if (newContent == null) {
			return;
		}

		newContent = core.getStore().normalizeHTML(newContent);
		try {
			if ((core.getStyleSheet() != null) && core.getStyleSheet().getInputMode().equals("always")) {
				throw new Exception();
			}

			core.getStore().setCurrentElementContent(newContent);

		} catch (Exception ex) {
			try {
				newContent = core.getStyleSheet().correctInput(newContent, ex.getMessage());
				if (newContent == null) {
					newContent = "";
				}

    			core.getStore().setCurrentElementContent(newContent);

			} catch (Exception ex2) {
			}
		}

		if (Beans.isDesignTime())
			disableEditing();
	}

	/**
	 * Return current HTML element attributes an a Hashtable as name/values pairs.
	 */
	public Hashtable getElementAttributes() {
	    if (core.getSession().isLocked() && locked)
	        return new Hashtable();

	    return core.getStore().getElementAttributes(false);
	}

	/**
	 * Allows to set arbitrary attributes for the current element.
	 * @param attributes the arbitrary attributes mapped as name/values pairs in a hashtable.
	 * @return the success of the operation.
	 */
	public boolean setElementAttributes(Hashtable attributes) {
	    if (core.getSession().isLocked() && locked)
	        return false;

	    return core.getStore().setElementAttributes(attributes, false, false);
	}

	/**
	 * Return current HTML block element attributes an a Hashtable as name/values pairs.
	 */
	public Hashtable getBlockElementAttributes() {
	    if (core.getSession().isLocked() && locked)
	        return new Hashtable();

	    return core.getStore().getElementAttributes(true);
	}

	/**
	 * Allows to set arbitrary attributes for the current block element.
	 * @param attributes the arbitrary attributes mapped as name/values pairs in a hashtable.
	 * @return the success of the operation.
	 */
	public boolean setBlockElementAttributes(Hashtable attributes) {
	    if (core.getSession().isLocked() && locked)
	        return false;

	    return core.getStore().setElementAttributes(attributes, false, true);
	}

	/**
	 * Set the content of the HEAD element, literal string without head
	 * element.
	 */
	public void setHeadElementContent(String data) {
	    // Ignored in body-only mode; there the getter returns "". Input mode "always" forces the
	    // correction path, and a failed correction is silently dropped.
	    if (core.isStoreReady() || (core.getSession().isLocked() && locked))
	        return;

	    data = core.getStore().prepareHeadContent(data);
		try {
			if ((core.getStyleSheet() != null) && core.getStyleSheet().getInputMode().equals("always")) {
				throw new Exception();
			}

			core.getStore().setHeadElementContent(data);

		} catch (Exception ex) {
			try {
				data = core.getStyleSheet().correctInput(data, ex.getMessage());
				if (data == null) {
					data = "";
				}

    			core.getStore().setHeadElementContent(data);

			} catch (Exception ex2) {
			}
		}

	    setCaretOnCanvas();
        if (Beans.isDesignTime())
            disableEditing();
	}

	/**
	 * Return content of the HEAD element, empty by default
	 */
	public String getHeadElementContent() {
	    if (core.isStoreReady() || (core.getSession().isLocked() && locked))
	        return "";

	    return core.getStore().getHeadElementContent(core.getTitle());
	}

	/**
	 * Switches on/off the mouse wheel listener.
	 *
	 * @param activate switch on/off the mouse wheel listener
	 */
	public void setMouseWheelListenerActive(boolean activate){
		core.getStore().setMouseWheelListenerActive(activate);
	}

	//////////////////////////////////////////////////////////////////////

	/**
	 * Return the caret location in the document
	 */
	public int getCaretLocation() {
	    if (core.getSession().isLocked() && locked)
	        return -1;

	    return core.getStore().getPreferences().getCaretLocation();
	}

	/**
	 * Set the caret location in the document
	 */
	public void setCaretLocation(int iPos) {
	    // The position is clamped into 0..length-1. With length 10, 25 becomes 9 and -3 becomes 0.
	    // With an empty store, any non-negative position becomes -1.
	    if (core.hasPreferences() || (core.getSession().isLocked() && locked))
	        return;

	    if (0 > iPos) iPos = 0;
	    else
	    {
	    	int iLen = core.getStore().getLength();
	    	if (iPos >= iLen)
	    	    iPos = iLen - 1;
	    }

	    editorCanvas.activateCaret();
	    core.getStore().setCaretLocation(iPos);

        if (Beans.isDesignTime())
            disableEditing();
	}

	/**
	 * Place the caret at the beginning of the document
	 */
	public void setCaretAtDocumentStart() {
	    if (core.getSession().isLocked() && locked)
	        return;

        editorCanvas.activateCaret();
	    core.getStore().moveCaretToDocumentEdge(false);

        if (Beans.isDesignTime())
            disableEditing();
	}

	/**
	 * Place the caret at the end of the document
	 */
	public void setCaretAtDocumentEnd() {
	    if (core.getSession().isLocked() && locked)
	        return;

	    core.getStore().moveCaretToDocumentEdge(true);

        if (Beans.isDesignTime())
            disableEditing();
	}

	/**
	 * Activate the caret on the editor canvas
	 */
	public void setCaretOnCanvas() {
	    editorCanvas.activateCaret();
	}

	/**
	 * Move caret to the next <bookmark/> element
	 *
	 * @return return true if caret was moved, false otherwise
	 */
	public boolean setCaretAfterNextBookmark() {
	    if (core.getSession().isLocked() && locked)
	        return false;

	    return core.getStore().moveToBookmark(core.isAutoSave(), false);
	}

	/**
	 * Move caret to the previous <bookmark/> element
	 *
	 * @return return true if caret was moved, false otherwise
	 */
	public boolean setCaretAfterPreviousBookmark() {
	    if (core.getSession().isLocked() && locked)
	        return false;

	    return core.getStore().moveToBookmark(core.isReadOnly(), true);
	}

    /**
     * Set wrap-around mode
     *
     * @param enabled if set to true moving to next <bookmark/> element will wrap to the first element
     */
    public void setNextBookmarkWrapAroundEnabled(boolean enabled) {
        core.setAutoSave(enabled);
    }

    /**
     * Set wrap-around mode
     *
     * @param enabled if set to true moving to previous <bookmark/> element will wrap to the latest element.
     */
    public void setPreviousBookmarkWrapAroundEnabled(boolean enabled) {
        core.setReadOnly(enabled);
    }

    /**
     * The bottom-placement flag is kept in core through setUseNativeDialogs and read back by the
     * getter.
     */
    public void setTabPlacementOnBottom(boolean enabled) {
        core.setUseNativeDialogs(enabled);
        if(enabled) {
        	core.getRenderer().setTabPlacement(JTabbedPane.BOTTOM);
        } else {
        	core.getRenderer().setTabPlacement(JTabbedPane.TOP);
        }
    }

    public boolean getTabPlacementOnBottom() {
        return core.getUseNativeDialogs();
    }

	/**
	 * Turning read-only on always works. Turning it off is ignored while the watchdog lock is set,
	 * so callers cannot undo the lock this way. State listeners are notified either way.
	 */
	public void setReadOnly(boolean readOnly) {
		if (readOnly) {
			editorCanvas.setReadOnly(true);
			disableEditing();
			editorCanvas.setDimmed(true);
		} else if (!locked) {
			editorCanvas.setReadOnly(false);
			editorCanvas.setDimmed(false);
			enableEditing();
		}
	    if (core.getUiProxy() != null)
	        core.getUiProxy().fireStateChanged(new UIProxyStateEvent(this));
	    if (Beans.isDesignTime())
	        disableEditing();
	}

	public boolean getReadOnly() {
		return editorCanvas.isReadOnly();
	}

    public void notifyPlugInActionCompleted(Action action) {
        core.getUiProxy().notifyPlugInActionCompleted(action);
    }

	//////////////// TEMPLATE METHODS ///////////////////////////

    void loadTemplate() throws Exception {
        String template = core.getStore().getTemplate();
        core.getSession().setLoaded(false);
        try {
            core.getStore().loadPage("http://", StringUtil.normalize(template));
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }


	/**
	 * Every failure is swallowed; check getTemplate to see what was stored.
	 */
	public void setTemplate(String templateHTMLData) {
	    try {
	        setTemplate(templateHTMLData, false);
	    } catch (Exception ex) {}
	}

	public String getTemplate() {
	    return core.getStore().getTemplate();
	}

	/**
	 * Validates the template and stores it. Input mode "always" skips straight to correction. If
	 * correction fails, showError decides between an error dialog with the first failure's message
	 * and rethrowing the correction's exception. The error state is always cleared afterwards.
	 */
	public void setTemplate(String templateHTMLData, boolean showError) throws Exception {
		try {
			if ((core.getStyleSheet() != null) && core.getStyleSheet().getInputMode().equals("always")) {
				core.getStyleSheet().registerInput(templateHTMLData);
			 	throw new Exception();
			}

			core.getStore().getValidator().validate(templateHTMLData, core.getLanguage(), null, false);
			core.getStore().setTemplate(templateHTMLData);

		} catch (Exception ex) {
			try {
				templateHTMLData = core.getStyleSheet().correctInput(templateHTMLData, ex.getMessage());
					core.getStore().setTemplate(templateHTMLData);

			} catch (Exception ex2) {
				if (showError) {
					core.getSession().setErrorState(false);

					new ErrorDialog(core, "Error", ex.getMessage(), ErrorDialog.TYPE_ERROR).show();
                } else {
                    throw ex2;
                }
			}

		} finally {
			if (core.getSession().hasErrorState()) {
				core.getSession().setErrorState(false);
			}
		}
	}

	public void setValidationMode(boolean isValidationMode) {
		core.getStore().setValidationMode(isValidationMode);
	}

	public boolean getValidationMode() {
		return core.getStore().isReadOnly();
	}

	/**
	 * Releases everything the bean holds and nulls the fields; after this the bean cannot be used
	 * again. Exceptions are swallowed so a partly built bean can still be flushed.
	 */
	public void flush() {
		try {
			removeAll();
			if (loadWatchdog != null) loadWatchdog.interrupt();

			if (editorCanvas != null) {
				editorCanvas.dispose();
				editorCanvas = null;
			}
			if (tabs != null) {
				tabs.dispose();
				tabs = null;
			}
			if (core != null) {
				core.dispose();
				core = null;
			}
			if (initListeners != null) {
				initListeners.clear();
				initListeners = null;
			}
			scrollPanel.removeAll();
			scrollPanel = null;
			serializer = null;
			wysiwygComponent = null;
			if (loadWatchdog != null) {
				loadWatchdog.interrupt();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Apply/Correct Content immediately, using the configured correction.
	 *
	 * @param htmlData htmlText as String
	 */
	String applyWithErrorHandling(String htmlData) {
		// Output mode "always" forces the correction path. Mode "off", or no style sheet, turns
		// any failure into an error dialog. If correction also fails, the result is "", so callers
		// must not treat an empty result as an empty document.
		try {
			if ((core.getStyleSheet() != null) && core.getStyleSheet().getOutputMode().equals("always")) {
				core.getStyleSheet().registerInput(htmlData);
			 	throw new Exception();
			}
			updateDocument(htmlData);
		} catch (Exception ex) {
			try {
				if ((core.getStyleSheet() == null) || core.getStyleSheet().getOutputMode().equals("off")) {
					throw new Exception(ex.getMessage());
				}
				htmlData = core.getStyleSheet().correctOutput(htmlData, ex.getMessage());
				updateDocument(htmlData);
			} catch (Exception ex2) {
			    htmlData = "";
				core.getToolbar().showError(core, ex2.getMessage());
			}
		}
		return htmlData;
	}

	void updateDocument(String htmlData) throws Exception  {
	    if (core.isPasting()) {
	    	core.getStore().loadFile(htmlData, core.isPasting());
	    }
	}

	/**
	 * Return the position of the last error
	 *
	 * @return point.x = start.index
	 * point.y = end.index
	 */
	public Point getFailedWordPos() {
		return core.getStore().getFailedWordPos(core.getEventHandler().getCaretPosition());
	}

	/**
	* Return suggestions for a miscorrectly spelled or unknown word
	*
	* @return a Vector of suggestion words
	*/
	public Vector getSuggestionWords(int pos) {
		return core.getStore().getSuggestionWords(core.getEventHandler().getCaretPosition(), pos);
	}


	/**
	 * Set the drag and drop action
	 */
	public void setDragAndDropAction(String action) {
		core.getStore().setDragAndDropAction(action);
	}

	/**
	 * Return the current drag and drop action
	 *
	 * @return string describing current action
	 */
	public String getDragAndDropAction() {
		return core.getStore().getDragAndDropAction();
	}

	/**
	 * Same formula as HeightTracker, with the canvas's preferred height for the given rows in
	 * place of the document height.
	 */
	public int getPreferredHeight(int rows) {
		int parentHeight = core.getSession().getPreferredHeight(rows);
		Integer val = (Integer) UIManager.get("ScrollBar.width");
		parentHeight += val.intValue() + 5;
		return parentHeight;
	}

	/**
	 * Nothing happens when visibility already matches, so the scroll bar is never registered
	 * twice. A hidden bar is detached from display updates and from the renderer.
	 */
	public void setVerticalScrollbarVisible(boolean b) {
		if (b != scrollPanel.scrollBar.isVisible()) {
			scrollPanel.scrollBar.setVisible(b);
			if (!b) {
				core.getSession().removeDisplayListener(scrollPanel.scrollBar);
				core.getRenderer().removeVerticalScrollBar(scrollPanel.scrollBar);
			} else {
				core.getSession().addDisplayListener((DisplayListener) scrollPanel.scrollBar);
				core.getRenderer().addVerticalScrollBar(scrollPanel.scrollBar);
			}
		}
	}

	public boolean isVerticalScrollbarVisible() {
		return scrollPanel.scrollBar.isVisible();
	}

	/**
	 * A plain list: the same listener can be added twice and is then called twice. Adding or
	 * removing listeners from inside sizeChanged makes the running iterator throw
	 * ConcurrentModificationException.
	 */
	public void addDocumentHeightListener(DocumentHeightListener listener) {
		if (documentHeightListeners == null) {
			documentHeightListeners = new ArrayList();
		}
		documentHeightListeners.add( listener);
	}

	public void removeDocumentHeightListener(DocumentHeightListener listener) {
		if (documentHeightListeners != null) documentHeightListeners.remove( listener);
	}

	protected void fireDocumentHeightChanged(DocumentHeightEvent e) {
		if (documentHeightListeners == null) return;
		for (Iterator iterator = documentHeightListeners.iterator(); iterator
				.hasNext();) {
			DocumentHeightListener listener = (DocumentHeightListener) iterator.next();
			listener.sizeChanged(e);
		}
	}

	//////////////////////////////////////////////////
	// private classes
	//////////////////////////////////////////////////

	class HeightTracker implements DisplayListener {

		/**
		 * Reports changes in the bean's needed height: document height plus scroll bar width plus
		 * 5. For example, 400 + 17 + 5 = 422. The first call only records a baseline and fires
		 * nothing.
		 */
		private int previousHeight = -1;
		private int currentHeight = -1;

		public void displayChanged() {
			if ((documentHeightListeners == null) || (documentHeightListeners.size() == 0))
				return;
			// Relies on the look and feel defining "ScrollBar.width" as an Integer; a missing
			// value throws here.
			Integer val = (Integer) UIManager.get("ScrollBar.width");
			int parentHeight = editorCanvas.getDocumentHeight();
			parentHeight += val.intValue() + 5;
			if (previousHeight == -1) {
				previousHeight = parentHeight;
				currentHeight = parentHeight;
			} else {
				currentHeight = parentHeight;
			}
			if (previousHeight != currentHeight) {
				int oldHeight = previousHeight;
				previousHeight = currentHeight;
				fireDocumentHeightChanged(new DocumentHeightEvent(EditorBean.this,
						oldHeight, parentHeight));
			}
		}

	}

	class AccessibleEditorBean extends JComponent.AccessibleJComponent {
		AccessibleEditorBean(EditorBean bean) {
		}
	}

	/**
	 * Holds the editing canvas in the center, the vertical margin bar to the east and the
	 * horizontal scroll bar to the south, all registered with the renderer. It needs
	 * core.getRenderer() to exist when constructed.
	 */
	static class EditorPanel extends Container implements FocusListener {

		MarginBar scrollBar = null;

		private final  EditorBean owner;
		public EditorPanel(EditorBean owner) {
			super();
			this.owner = owner;
			scrollBar = new MarginBar(owner.core.getSession(), 0, 0);
			setLayout(new BorderLayout());
			add(owner.core.getSession(), BorderLayout.CENTER);
			add( scrollBar, BorderLayout.EAST);
			EditorScrollBar horizontal = new EditorScrollBar(owner.core.getSession(), 0, 0);
			add( horizontal, BorderLayout.SOUTH);
			owner.core.getRenderer().addVerticalScrollBar( scrollBar);
			owner.core.getRenderer().addHorizontalScrollBar( horizontal);
		}

        /**
         * A null core after flush falls back to full insets. When the tab strip is shown, the
         * bottom inset is 0 and the tabs close the frame.
         */
        public Insets getInsets() {
            if ( owner.core == null )
                return new Insets(2, 2, 2, 2);
            if (!owner.core.isShowHidden())
                return new Insets(2, 2, 2, 2);

            return new Insets(2, 2, 0, 2);
        }

		public void requestFocus() {
			 owner.core.getSession().requestFocus();
		}

		public void focusGained(FocusEvent e) {
		}

		/**
		 * The caret stops blinking when focus leaves the panel.
		 */
		public void focusLost(FocusEvent e) {
			 owner.core.getSession().stopCaret();
		}

		public void activateEditor() {
			 owner.core.getSession().activateCaret();
		}

		/**
		 * Draws a two-pixel bevel: outer lines at 0 and width-1, inner lines at 1 and width-2. The
		 * bottom edge is drawn only when the tab strip is hidden, matching the bottom inset of 2.
		 */
		public void paint( Graphics g) {
			super.paint( g);
			Dimension size = getSize();

			g.setColor(owner.core.getPreferences().getOuterTopLeftColor());
			g.drawLine(0, 0, 0, size.height - 1);
			g.drawLine(0, 0, size.width - 1, 0);

			g.setColor(owner.core.getPreferences().getOuterBottomRightColor());
			g.drawLine(size.width - 1, 0, size.width - 1, size.height - 1);

			g.setColor(owner.core.getPreferences().getInnerTopLeftColor());
			g.drawLine(1, 1, 1, size.height - 1);
			g.drawLine(1, 1, size.width - 2, 1);

			g.setColor(owner.core.getPreferences().getInnerBottomRightColor());
			g.drawLine(size.width - 2, 1, size.width - 2, size.height - 1);

			if (!owner.core.isShowHidden()) {
				g.drawLine(0, size.height - 2, size.width - 2, size.height - 2);
				g.setColor(owner.core.getPreferences().getOuterBottomRightColor());
				g.drawLine(0, size.height - 1, size.width - 1, size.height - 1);
			}

		}

	}

	/**
	 * Writes and reads bean properties in one fixed order. writeState and readState must stay in
	 * step: any change to order, type or presence flags breaks streams written before the change.
	 */
	private final class StateSerializer {

		public void writeState(ObjectOutput oout) throws IOException {
            // Each optional string is preceded by a boolean telling whether it was written. Null
            // values are skipped.
            if ( getCodeBase() != null ) {
                oout.writeBoolean(true);
                oout.writeObject(getCodeBase());
            }
            else
                oout.writeBoolean(false);

            if ( getEncoding() != null ) {
                oout.writeBoolean(true);
                oout.writeObject(getEncoding());
            }
            else
                oout.writeBoolean(false);

            if ( getImageBase() != null ) {
                oout.writeBoolean(true);
                oout.writeObject(getImageBase());
            }
            else
                oout.writeBoolean(false);

            if ( getBase() != null ) {
            	oout.writeBoolean(true);
            	oout.writeObject(getBase());
            }
            else
                oout.writeBoolean(false);

            if ( getStyleSheetURL() != null ) {
                oout.writeBoolean(true);
                oout.writeObject(getStyleSheetURL());
            }
            else
                oout.writeBoolean(false);

            if ( getLocaleCode() != null ) {
                oout.writeBoolean(true);
                oout.writeObject(getLocaleCode());
            }
            else
                oout.writeBoolean(false);

            if ( getLocaleURL() != null ) {
                oout.writeBoolean(true);
                oout.writeObject(getLocaleURL());
            }
            else
                oout.writeBoolean(false);

            if ( getTableWidth() != null ) {
                oout.writeBoolean(true);
                oout.writeObject(getTableWidth());
            }
            else
                oout.writeBoolean(false);

            if ( getRowHeight() != null ) {
                oout.writeBoolean(true);
                oout.writeObject(getRowHeight());
            }
            else
                oout.writeBoolean(false);

            if ( getColWidth() != null ) {
                oout.writeBoolean(true);
                oout.writeObject(getColWidth());
            }
            else
                oout.writeBoolean(false);

            if ( getLicenseKey() != null ) {
                oout.writeBoolean(true);
                oout.writeObject(getLicenseKey());
            }
            else
                oout.writeBoolean(false);

            if ( getConfig() != null ) {
                oout.writeBoolean(true);
                oout.writeObject(getConfig());
            }
            else
                oout.writeBoolean(false);

            oout.writeBoolean(getBodyOnly());

            oout.writeBoolean(getExportAsNumerical());

			oout.writeBoolean(getTableNbspFill());

			oout.writeBoolean(getCustomColorsOnly());

            oout.writeBoolean(getCustomSymbolsOnly());

            oout.writeInt(getMaxUndoRedoSteps());

            oout.writeBoolean(getOldFontStyleMode());

            oout.writeBoolean(getSmartIndent());

            // Colors are written as plain objects and may be null.
            oout.writeObject(getWindowFaceColor());
            oout.writeObject(getTabPaneInactiveColor());
            oout.writeObject(getTabPaneActiveColor());
            oout.writeObject(getInnerTextColor());
            oout.writeObject(getStartUpScreenTextColor());
            oout.writeObject(getStartUpScreenBackGroundColor());
            oout.writeObject(getDarkEdgeColor());
            oout.writeObject(getLightEdgeColor());

            oout.writeInt(getNumRows());

            oout.writeInt(getNumCols());
            oout.writeBoolean(getSourceView());
            oout.writeBoolean(getSourceViewWordWrap());
            oout.writeBoolean(getNbspFill());
        }

		/**
		 * Runs on an instance built by the public no-arg constructor, which Externalizable
		 * requires. The setters therefore see an initialized bean and write through.
		 */
		public void readState(ObjectInput oin)
			throws IOException, ClassNotFoundException {

			boolean flag = oin.readBoolean();
			if (flag) {
				setCodeBase((String) oin.readObject());
			}

			flag = oin.readBoolean();
			if (flag) {
				setEncoding((String) oin.readObject());
			}

			flag = oin.readBoolean();
			if (flag) {
                setImageBase((String) oin.readObject());
            }

			flag = oin.readBoolean();
			if (flag) {
                setBase((String) oin.readObject());
            }

            flag = oin.readBoolean();
            if ( flag ) {
                // The object is read as the call's argument before the setter can throw, so the
                // stream position stays correct when the exception is swallowed.
                try {
					setStyleSheetURL((String) oin.readObject());
				} catch (Exception e1) {
				}
            }
            flag = oin.readBoolean();
            if ( flag ) {
				try {
					setLocaleCode((String) oin.readObject());
				} catch (Exception e1) {
				}
            }
            flag = oin.readBoolean();
            if ( flag ) {
				try {
					setLocaleURL((String) oin.readObject());
				} catch (Exception e1) {
				}
            }
            flag = oin.readBoolean();
            if ( flag ) {
                setTableWidth((String) oin.readObject());
            }
            flag = oin.readBoolean();
            if ( flag ) {
                setRowHeight((String) oin.readObject());
            }
            flag = oin.readBoolean();
            if ( flag ) {
                setColWidth((String) oin.readObject());
            }

            flag = oin.readBoolean();
            if ( flag ) {
				try {
					// At design time this replays any pending settings. At run time an invalid key
					// throws, and the exception is swallowed here.
					setLicenseKey((String) oin.readObject());
				} catch (Exception e1) {
				}
            }

            flag = oin.readBoolean();
            if ( flag ) {
				try {
					setConfig((String) oin.readObject());
				} catch (Exception ex) {
				}
            }

			setBodyOnly(oin.readBoolean());
			setExportAsNumerical(oin.readBoolean());
			setTableNbspFill(oin.readBoolean());

			setCustomColorsOnly(oin.readBoolean());
			setCustomSymbolsOnly(oin.readBoolean());
			setMaxUndoRedoSteps(oin.readInt());
			setOldFontStyleMode(oin.readBoolean());
			setSmartIndent(oin.readBoolean());

			setWindowFaceColor((Color) oin.readObject());
			setTabPaneInactiveColor((Color) oin.readObject());
			setTabPaneActiveColor((Color) oin.readObject());
            setInnerTextColor((Color) oin.readObject());
            setStartUpScreenTextColor((Color) oin.readObject());
            setStartUpScreenBackGroundColor((Color) oin.readObject());
            setDarkEdgeColor((Color) oin.readObject());
            setLightEdgeColor((Color) oin.readObject());

            setNumRows(oin.readInt());
            setNumCols(oin.readInt());

			setSourceView(oin.readBoolean());
			setSourceViewWordWrap(oin.readBoolean());
			setNbspFill(oin.readBoolean());
        }

    }

	/**
	 * Locks the bean if no valid license was set after a delay.
	 */
	private static class LoadWatchdog extends Thread {

		// this is the delay before we timeout and set the BEAN to locked
		private int delayMillis = 0;
		/**
		 * Background thread, started by its constructor, that locks the bean when no license check
		 * has passed after the delay. The constructors pass 120000 ms, so setLicenseKey has two
		 * minutes to succeed before editing is switched off for good.
		 */
		private final  EditorBean owner;

		/*
		 * Waits for the delay and until the editor is ready, then locks the editor
		 * if no valid license was checked.
		 */
		public void run() {
			// The first delay is not cut short by interruption. After it, the loop waits in 100 ms
			// steps until the owner is ready and its session has a view, so the lock is never
			// applied to a half-built UI.
			try {
				Thread.sleep(delayMillis);
			} catch (InterruptedException iex) {
			}
			// Any exception while polling ends the thread without locking. One example is a
			// NullPointerException after flush has set owner.core to null.
			try {
				while (!isInterrupted() && (!owner.ready || (owner.core.getSession().getView() == null))) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException ex) {
					}
				}
			} catch (Exception ex) {
				return;
			}
			if (isInterrupted()) {
				return;
			}

			// The lock applies when setLicenseKey was never called or its last check threw. A
			// valid key set in time leaves the bean untouched.
			if (!owner.licenseChecked || !owner.licenseValid) {
				if (owner.editorCanvas != null) {
					owner.editorCanvas.setDimmed(false);
					owner.editorCanvas.setReadOnly(true);
					owner.disableEditing();
					owner.core.getSession().lock();
					// Once this is true, setReadOnly(false) no longer clears read-only mode, and
					// the locked guards in the public methods start returning neutral values.
					owner.locked = true;
				}
			}
		}

		/**
		 * The thread starts inside the constructor, so the countdown begins as soon as the bean is
		 * built.
		 */
		LoadWatchdog(EditorBean owner, int delayMillis) {
			this.owner = owner;
			this.delayMillis = 0;
            this.delayMillis = delayMillis;
            start();
		}

	}

}
