package com.dallator.eop.bean;

import com.dallator.eop.bean.app.EditorApplication;
import com.dallator.eop.bean.spellcheck.SpellCheckContextMenu;
import com.dallator.eop.bean.suggest.ActionBuilder;
import com.dallator.eop.bean.suggest.BeanUiParser;
import com.dallator.eop.bean.suggest.ConfigParser;
import com.dallator.eop.bean.tabs.EditorTabbedPane;
import com.dallator.eop.bean.tabs.ExportWorker;
import com.dallator.eop.bean.tabs.PageDocument;
import com.dallator.eop.bean.tabs.ScriptBindings;
import com.dallator.eop.bean.dtd.attribute.ErrorDialog;
import com.dallator.eop.editor.CanvasEventHandler;
import com.dallator.eop.editor.Caret;
import com.dallator.eop.editor.DocumentEditor2;
import com.dallator.eop.editor.EditorSurface;
import com.dallator.eop.editor.EditorView;
import com.dallator.eop.editor.PositionListener;
import com.dallator.eop.editor.util.EntityEscaper;
import com.dallator.eop.editor.util.ImageUtil;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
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
import java.awt.event.MouseListener;
import java.beans.Beans;
import java.io.Externalizable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.accessibility.AccessibleContext;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;

/**
 * <em><strong>edit-on</strong></em> Java Bean. It uses Swing components and can
 * be included in your own applications. It offers a GUI to edit an HTML
 * document.<br>
 * <br>
 * 
 * Here follows the list of the Bean properties.<br>
 * <br>
 * 
 * <ul>
 * <li><tt><b>codeBase</b></tt> - The baseURL of the HTML document that is
 * loaded into the Editor.
 * <li><tt><b>imageBase</b></tt> - The baseURL of the image files that are
 * displayed on the internal canvas of the editor.
 * <li><tt><b>styleSheetURL</b></tt> - The url to load a CSS file.
 * <li><tt>localeCode</tt> - The code of locale to be use by the Bean.
 * <li><tt>localeURL</tt> - The url of a locale files.
 * <li><tt>tableWidth</tt> - The width used for new tables.
 * <li><tt>rowHeight</tt> - The height used for new rows.
 * <li><tt>colWidth</tt> - The width used for new columns.
 * <li><tt>licenseKey</tt> - The license key.
 * <li><tt><b>bodyOnly</b></tt> Flag to specify if the HTML editing regards
 * only to what should go inside the '&lt;body&gt;' tag.
 * <li><tt>exportAsNumerical</tt> - A flag to specify the export format of the
 * HTMLDocument. If set to <code>true</code> entities that can be coded also as
 * numerical (for example &amp;agrave; and &amp;#224;) will be exported as
 * numerical.
 * <li><tt>tableNbspFill</tt> - This flag specifies if a <code>nbsp</code> will
 * be written into empty table cells.
 * <li><tt><b>customColorsOnly</b></tt> - Flag to specify if only <em><strong>
 * edit-on</strong></em> colors are available in the GUI.
 * <li><tt>customSymbolsOnly</tt> - Flag to specify if only <em><strong>
 * edit-on</strong></em> symbols are available in the GUI.
 * <li><tt>maxUndoRedoSteps</tt> - The Length of UNDO History. It defines the
 * number of undo and redo steps that are kept in memory.
 * <li><tt><b>oldFontStyleMode</b></tt> - Flag to specify if old deprecated HTML
 * tags are written or if CSS syntax is used.
 * <li><tt>smartIndent</tt> - Flag to specify if the CR should be automatically
 * indented.
 * <li><tt>windowFaceColor</tt> - The background color of buttons.
 * <li><tt>tabPaneInactiveColor</tt> - The color that paints the Tab that is not
 * selected.
 * <li><tt>tabPaneActiveColor</tt> - The color that paints the Tab that is
 * selected.
 * <li><tt><b>innerTextColor</b></tt> - The color of the inner text.
 * <li><tt>startUpScreenTextColor</tt> - Used only for information messages that
 * are shown instead of the editor.
 * <li><tt>startUpScreenBackGroundColor</tt> - Used only for information messages
 * that are shown instead of the editor.
 * <li><tt><b>darkEdgeColor</b></tt> - The color used to draw the dark
 * edge.
 * <li><tt><b>lightEdgeColor</b></tt> - The color used to draw the
 * light edge.
 * <li><tt><b>numRows</b></tt> - The default value for the number of rows in a
 * new inserted table.
 * <li><tt><b>numCols</b></tt> - The default value for the number of columns in
 * a new inserted table.
 * <li><tt><b>sourceView</b></tt> - Flag to specify if the source view is
 * available.
 * <li><tt><b>sourceViewWordWrap</b></tt> - Flag to specify if the text wraps in
 * the source view.
 * <li><tt><b>nbspFill</b></tt> - This flag specifies if a <code>nbsp</code> 
 * must be written into empty cells of the paragraphs.
 * </ul>
 * 
 * <br>
 * 
 * Here follows the list of the Bean Methods.<br>
 * <br>
 * 
 * <ul>
 * <li><code>encode</code> - Returns a String that contains the document
 * source text of the passed argument. The method offers the possibility to
 * convert the entities in the selected encoding.
 * <li><code>decode</code> - Returns a String that is decoded from the source
 * code.
 * <li><code>getEncoding</code> and <code>setEncoding</code> - Get/Set the
 * HTML document encoding.
 * <li><code>getFileContents</code> - Load an URL as plain text. The content
 * of the file is returned as a String.
 * <li><code>requestFocus</code> - Move focus on the main GUI of the Bean.
 * <li><code>addMouseListener</code> - This method allows receiving mouse
 * event notification regarding the user interaction on any of the various
 * components that the bean contains.
 * <li><code>addUIProxyStateListener</code> - This method allows receiving
 * notification regarding the state of some GUI components (example is active
 * button).
 * </ul>
 * 
 * <br>
 * 
 * Here follows the list of the listeners supported by the Bean.<br>
 * <br>
 * 
 * <ul>
 * <li><code>InitListener</code> - Notified once the Bean has been initialized.
 * <li><code>UIProxyStateListener</code> - Methods to receive messages
 * regarding the user interaction with graphic components of the Bean.
 * <li><code>MouseListener</code> - Methods to receive mouse events regarding
 * the GUI of the Bean.
 * </ul>
 */
public class EditorBean extends JComponent implements Externalizable {
	EditorView editorView = null;

	EditorApplication application = null;

	private Color startUpBackground = Color.lightGray;
	private Color startUpTextColor = Color.black;

	private String version = "4.1.160";

	// for tabs
	EditorTabbedPane tabbedPane = null;

	/**
	 * Starts true, so the editor is shown until setLicenseKey fails; paint draws the startup
	 * screen while this is false.
	 */
	boolean licenseValid = true;
	boolean licenseKeySet = false;
	boolean demoExpired = false;

	private String localeCode = "en_US";
	private String localeUrl = "";

	// Pending properties, set before the bean is ready and applied by applyPendingSettings()
	// Colors

	/** The light edge color pending */
	private Color pendingLightEdge = null;

	/** Whether a light edge color is pending */
	private boolean hasPendingLightEdge = false;

	/** The dark edge color pending */
	private Color pendingDarkEdge = null;

	/** Whether a dark edge color is pending */
	private boolean hasPendingDarkEdge = false;

	/** The inner text color pending */
	private Color pendingInnerText = null;

	/** Whether an inner text color is pending */
	private boolean hasPendingInnerText = false;

	/** The window face color pending */
	private Color pendingWindowFace = null;

	/** Whether a window face color is pending */
	private boolean hasPendingWindowFace = false;

	/** The tab pane active color pending */
	private Color pendingTabActive = null;

	/** Whether a tab pane active color is pending */
	private boolean hasPendingTabActive = false;

	/** Smart Indent pending */
	private boolean hasPendingSmartIndent = false;

	/** Smart Indent pending */
	private boolean pendingSmartIndent = false;

	/** Use styles instead of <font> pending */
	private boolean hasPendingOldFontStyle = false;

	/** Use styles instead of <font> pending */
	private boolean pendingOldFontStyle = false;

	/** Max Undo/Redo steps pending */
	private int pendingUndoSteps = 0;

	/** Max Undo/Redo steps pending */
	private boolean hasPendingUndoSteps = false;

	/** StyleSheet Url pending */
	private String pendingStyleSheetUrl = null;

	/** StyleSheet Url pending */
	private boolean hasPendingStyleSheetUrl = false;

	/**
	 * Setters that find this false keep their value in the pending fields; this constructor sets
	 * it true only after all construction steps have run.
	 */
	private boolean ready = false;

	/** Export As Numerical pending */
	private boolean pendingExportNumerical = false;

	/** Export As Numerical pending */
	private boolean hasPendingExportNumerical = false;

	/** Table Nbsp Fill pending */
	private boolean pendingTableNbsp = false;

	/** Table Nbsp Fill pending */
	private boolean hasPendingTableNbsp = false;

	/** Image Base pending */
	private String pendingImageBase = null;

	/** Image Base pending */
	private boolean hasPendingImageBase = false;

	/** NBSP Fill pending */
	private boolean pendingNbsp = false;

	/** NBSP Fill pending */
	private boolean hasPendingNbsp = false;

	/** GUI Accelerator Keys */
	private boolean internalAccelerators = true;

	/** The tab pane inactive color pending */
	private Color pendingTabInactive = null;

	/** Whether a tab pane inactive color is pending */
	private boolean hasPendingTabInactive = false;

	/**
	 * These start as a single space, so their getters do not return null before a value is set.
	 */
	private String licenseKey = " ";
	private String config = " ";
	private String actionsConfig = " ";
	private boolean hasPendingConfig = false;
	private boolean sourceViewCreated = false;
	private boolean initialized = false;
	private boolean initEventFired = false;
	private Serializer serializer = null;
	/**
	 * Returned as is by getMinimumSize; getPreferredSize returns the last size passed to setSize.
	 */
	Dimension minimumSize = new Dimension(120, 80);
	Dimension preferredSize = new Dimension(200, 200);
	String errorMessage = null;
	String errorDetail = null;

	private Vector initListeners;

	/**
	 * Saved tab state for setShowWYSIWYGAreaOnly, so the component can go back into the tabbed
	 * pane at its former index and with its former title.
	 */
	boolean wysiwygAreaOnly = false;
	boolean wysiwygLocked = false;
	Component wysiwygComponent;
	int wysiwygTabIndex;
	String wysiwygTabTitle;
	private FramePanel framePanel;
	TimeoutThread timeoutThread;

	/**
	 * In milliseconds: 120000 ms is two minutes before TimeoutThread starts checking the license.
	 */
	private final static int STARTUP_TIMEOUT = 120000;

	String productName = "edit-on JavaBean SDK";
	String productEdition = null;

	private JPanel mainPanel;

	/**
	 * The Bean is initialized with an XHTML screen. The Default publisher parameters are used.
	 */
	public EditorBean() {
		try {
			editorView = new EditorView();
		} catch (Exception e) {
			e.printStackTrace();
		}

		application = new EditorApplication(this);
		application.setBean(this);
		application.setEditorView(editorView);
		application.setDocumentController(application.getCanvas().getDocumentController());
		// Document notifications stay off while the bean is built.
		application.getDocumentController().setNotificationsEnabled(false);

		// At design time the UI is not built here; paint builds it on first paint.
		if (!Beans.isDesignTime()) {
			// The thread starts right away and counts the timeout from construction; it then waits
			// until initialize has run before checking the license.
			timeoutThread = new TimeoutThread(this, STARTUP_TIMEOUT);
			initialize();
			initialized = true;
		}

		ready = true;
	}

	/**
	 * The Bean is initialized with an XHTML screen. The Default publisher parameters are used. The specified template
	 * defines the basic look of the document.
	 * 
	 * @param codeBase
	 *            The HTML document base URL
	 * @param localeCode
	 *            The language code, that sets the language of the GUI
	 * @param localeURL
	 *            The URL to load the language file.
	 * @param template
	 *            The url to load a template.
	 */
	public EditorBean(String codeBase, String localeCode, String localeURL, String template) {
		// Same as the five-argument constructor with no DTD base.
		this(codeBase, localeCode, localeURL, template, null);
	}

	/**
	 * The Bean is initialized with an XHTML screen. The Default publisher parameters are used. The specified template
	 * defines the basic look of the document.
	 * 
	 * @param codeBase
	 *            The HTML document base URL
	 * @param localeCode
	 *            The language code, that sets the language of the GUI
	 * @param localeURL
	 *            The URL to load the language file.
	 * @param template
	 *            The url to load a template.
	 * @param dtdbase
	 *            URL to load the DTD descriptions
	 */
	public EditorBean(String codeBase, String localeCode, String localeURL, String template, String dtdbase) {
		try {
			editorView = new EditorView();
		} catch (Exception e) {
			e.printStackTrace();
		}
		application = new EditorApplication(this);
		application.setBean(this);
		application.setEditorView(editorView);
		application.setDocumentController(application.getCanvas().getDocumentController());
		application.getDocumentController().setNotificationsEnabled(false);

		if (codeBase != null) {
			setCodeBase(codeBase);
		}

		if (localeCode != null) {
			this.localeCode = localeCode;
		}
		if (localeURL != null) {
			this.localeUrl = localeURL;
		}

		// Called even when dtdbase is null, so the controller's DTD base is always set by this
		// constructor.
		setDTDBase(dtdbase);

		// A template that fails to load is recorded in errorMessage and errorDetail, and paint
		// then shows the startup screen instead of the editor.
		if (template != null) {
			String contents = null;

			try {
				contents = application.getDocumentController().loadText(template, null);
			} catch (Exception e) {
				e.printStackTrace();

				errorMessage = "Error in loading Template";
				errorDetail = e.toString();
			}

			if (contents != null) {
				application.getDocumentController().applyTemplate(contents);
			}
		}

		if (!Beans.isDesignTime()) {
			timeoutThread = new TimeoutThread(this, STARTUP_TIMEOUT);
			initialize();
			initialized = true;
		}

		ready = true;
	}

	/** Returns accessible context */
	public AccessibleContext getAccessibleContext() {
		// Created on first request and reused afterwards.
		if (accessibleContext == null) {
			accessibleContext = new AccessibleEditorBean(this);
		}
		return accessibleContext;
	}

	/**
	 * Returns the version property
	 */
	public String getVersion() {
		return version;
	}

	/** Returns the UIProxy component */
	public UIProxy getUIProxy() {
		return application.getUIProxy();
	}

	/** Saves properties in storage place */
	public void writeExternal(ObjectOutput os) throws IOException {
		// Created on first use and shared by write and read.
		if (serializer == null) {
			serializer = new Serializer();
		}
		serializer.write(os);
	}

	/** Reads properties from storage place */
	public void readExternal(ObjectInput is) throws IOException, ClassNotFoundException {
		if (serializer == null) {
			serializer = new Serializer();
		}
		serializer.read(is);
	}

	/** Get Minimum Size */
	public Dimension getMinimumSize() {
		return minimumSize;
	}

	/**
	 * Returns the preferred size
	 */
	public Dimension getPreferredSize() {
		return preferredSize;
	}

	/** Sets the size */
	public void setSize(int width, int height) {

		// Also records the size as the preferred size, so layout managers keep the size set here.
		super.setSize(width, height);
		preferredSize = new Dimension(width, height);
	}

	/** Sets the size */
	public void setSize(Dimension d) {
		super.setSize(d);
		// The passed Dimension object itself is kept, so later changes to it by the caller change
		// the preferred size too.
		preferredSize = d;
	}

	/**
	 * Builds the UI. If no language file can be loaded it returns early with errorMessage set and
	 * no tabs, and paint shows the error screen.
	 */
	private void initialize() {
		this.mainPanel = new JPanel();

		setLayout(new BorderLayout());
		this.add(this.mainPanel, BorderLayout.CENTER);

		application.setWindowSettings(application.getDocumentController().getWindowSettings());

		// main panel -- loads the language file
		try {
			int localeLoaded = 0;
			if (localeUrl != null && localeUrl.trim().length() > 0) {
				// A locale URL without an "http:" or "file:" scheme (case-insensitive) gets
				// "file:/" in front, e.g. "C:/loc/de.xml" becomes "file:/C:/loc/de.xml". A value
				// shorter than five characters always gets the prefix.
				if (localeUrl.length() >= 5) {
					String subStr = localeUrl.substring(0, 5);
					if (!subStr.equalsIgnoreCase("http:") && !subStr.equalsIgnoreCase("file:")) {
						localeUrl = "file:/" + localeUrl;
					}
				} else {
					localeUrl = "file:/" + localeUrl;
				}
				application.setLangBase(application.getDocumentController().loadLangBase(localeUrl));

				if (!application.getLangBase().isValid()) {
					errorMessage = "Locale URL is not valid";
					errorDetail = "Please set LocaleURL Applet Parameter with a valid Locale URL";
				} else {
					localeLoaded = 1;
				}
			}

			// Falls back to the locale files next to this class when no locale URL is given or the
			// one given is not valid.
			if (localeLoaded == 0) {
				String locale = localeCode;

				if (locale == null) {
					locale = "en_US";
				}
				// Only these four codes have bundled files; any other code sets the error and
				// leaves the lang base null.
				if (locale != null
						&& (locale.equals("en_US") || locale.equals("de_DE") || locale.equals("es_ES") || locale
								.equals("fr_FR"))) {
					URL api = null;
					// getResource("") gives this class's package directory, so the result ends in
					// ".../com/dallator/eop/bean/locale/locale_de_DE.xml" for "de_DE".
					// Backslashes are turned into slashes so the string stays a valid URL.
					String codeBase = getClass().getResource("").toString();
					codeBase = codeBase.replace('\\', '/');
					api = new URL(codeBase + "locale/locale_" + locale + ".xml");
					String xml = application.getDocumentController().loadText(api.toString(), null);
					if (xml != null) {
						LangBase result = application.getDocumentController().parseLangBase(xml);
						if (result != null && result.isValid()) {
							application.setLangBase(result);
						} else {
							errorMessage = "Locale code is not valid";
							errorDetail = "Please set LocaleCode Property with a valid Locale code";
						}
					}
				} else {
					errorMessage = "Locale code is not valid";
					errorDetail = "Please set LocaleCode Property with a valid Locale code";
				}
			}
		} catch (FileNotFoundException t) {
			errorMessage = "Locale file not found.";
			errorDetail = t.getMessage();
			return;
		} catch (Exception t) {
			errorMessage = "The following Exception was thrown when parsing Locale:";
			errorDetail = t.toString();
			t.printStackTrace();
			return;
		}

		// Without a lang base the tab titles below cannot be looked up, so the UI is not built.
		if (application.getLangBase() == null) {
			return;
		}

		application.setResources(application.getDocumentController().getResources());

		UIProxy uiProxy = new UIProxy(application);

		editorView.addSelectionListener((PositionListener) uiProxy);
		editorView.addMouseMotionListener(uiProxy);
		editorView.addMouseListener(uiProxy);
		editorView.addState((CanvasEventHandler) uiProxy);
		editorView.addKeyListener(uiProxy);
		application.setUIProxy(uiProxy);

		SpellCheckContextMenu spellCheckPopupMenu = new SpellCheckContextMenu(application);
		application.getCanvas().addMouseListener(spellCheckPopupMenu);
		application.getDocumentController().setSpellCheckMenu(spellCheckPopupMenu);

		// The design-time paths in setLicenseKey and setConfig add the tabbed pane again under the
		// card name "tabPanel".
		setLayout(new CardLayout());

		tabbedPane = new EditorTabbedPane(application);
		application.setTabbedPane(tabbedPane);

		PageDocument pageDocument = null;

		// Must come after setTabbedPane: FramePanel's constructor hands its ExportWorker to the
		// application's tabbed pane.
		framePanel = new FramePanel(this);

		// Add the editor
		application.getTabbedPane().addIndexedTab(new String(application.getLangBase().getString("PN_WYG")), framePanel, 0);

		// The source tab is built only if sourceView was set before initialization;
		// sourceViewCreated records that it exists, so setSourceView adds or removes it only once.
		if (application.isSourceView()) {
			sourceViewCreated = true;

			pageDocument = new PageDocument(application);

			application.setPageDocument(pageDocument);

			if (application.isSourceViewWordWrap()) {
				application.getPageDocument().setWordWrap(true);
			}

			// Add the source pane
			application.getTabbedPane().addIndexedTab(new String(application.getLangBase().getString("PN_SRCV")), application.getPageDocument(), 1);
		}

		tabbedPane.setUIProxy(uiProxy);
		tabbedPane.addEditorListener((EditorSurface) application.getEditorSurface());
		tabbedPane.setCanvas(application.getCanvas());

		// Now we can actually initialize the main panel with the editor
		mainPanel.setLayout(new BorderLayout());
		mainPanel.add(tabbedPane, BorderLayout.CENTER);

		// Needs the lang base and window settings set above, since it stores both for the script
		// bindings.
		registerContext();

		application.getCanvas().setEditorSurface(application.getEditorSurface());
		application.getTabbedPane().selectTabByKey(0);

		setInternalAcceleratorsEnabled(internalAccelerators);

		initialized = true;
		// At design time the editor is shown but its tabs stay disabled.
		if (Beans.isDesignTime()) {
			deactivate();
		} else if (productName.equals("edit-on JavaBean SDK")) {
			application.setSkin("classic");
		}
	}

	/**
	 * Does nothing before initialization, because the tabbed pane does not exist yet.
	 */
	void deactivate() {
		if (initialized) {
			editorView.setActive(false);

			application.getTabbedPane().disableAllTabs();
			application.getTabbedPane().repaint();
		}
	}

	void activate() {
		if (initialized) {
			editorView.setActive(true);

			application.getTabbedPane().enableAllTabs();
			application.getTabbedPane().repaint();
		}
	}

	/**
	 * Load the specified url and returns the contents of the file as String.
	 * <P>
	 * 
	 * @param url
	 *            The url to be loaded.
	 * @param encoding
	 *            The encoding used to load text files.
	 *            <P>
	 * @return The contents of the document loaded from the url, or NULL if
	 *         the demo period has expired.
	 */
	public String getFileContents(String url, String encoding) throws Exception {

		// Returns null only when all three hold: the canvas is restricted, the view is not
		// editable and the demo period has ended.
		if (application.getCanvas().isRestricted() && !editorView.isEditable() && demoExpired) {
			return null;
		} else {
			String text;
			try {
				text = application.getDocumentController().loadText(url, encoding);
			} catch (FileNotFoundException e) {
				errorMessage = "File not found exception:";
				errorDetail = e.toString();
				if (Beans.isDesignTime()) {
					deactivate();
				}
				// The error is recorded for the startup screen and then rethrown to the caller.
				throw e;
			}
			if (Beans.isDesignTime()) {
				deactivate();
			}

			return text;
		}
	}

	/**
	 * Paints the Bean. While the license is invalid or an error is pending, a
	 * startup screen with the error message is drawn.
	 */
	public void paint(Graphics g) {
		super.paint(g);

		// An error screen replaces the editor while the license is invalid or while both an error
		// message and detail are set; removeAll takes the children away so only the text drawn
		// below is visible.
		if (!licenseValid || (errorMessage != null && errorDetail != null)) {
			removeAll();

			Dimension s = getSize();
			Font fontStartupLabel = new Font("SansSerif", Font.BOLD, 12);

			FontMetrics cFontMetrics = g.getFontMetrics(fontStartupLabel);

			String copyrightText = "(c) 2000-2004 Sample Vendor Inc.";
			String versionString;

			if (productName.equalsIgnoreCase("edit-on JavaBean SDK")) {
				versionString = "edit-on\u00ae JavaBean Version " + version + " " + copyrightText;
			} else {
				versionString = productName + " " + productEdition + " " + copyrightText;
			}
			String line11 = "";
			String line22 = "";
			if (application.getLicenseStatus().getMessage() != null) {
				// Only the first two lines of the license message are used, and the second only
				// when there are exactly two lines. Messages from this bean replace them.
				String[] lines = application.getLicenseStatus().getMessage().split("\n");
				line11 = lines[0];
				line22 = (lines.length == 2) ? lines[1] : "";
			}
			if (errorMessage != null) {
				line11 = errorMessage;
			}
			if (errorDetail != null) {
				line22 = errorDetail;
			}
			// Printed to standard output on every paint while the error screen is shown.
			System.out.println(line11);
			System.out.println(line22);

			g.setColor(startUpBackground);
			g.fillRect(0, 0, s.width, s.height);
			g.setColor(startUpTextColor);
			g.setFont(fontStartupLabel);
			// Each string is centred: with a width of 400 and a string 200 wide, x is 100. With a
			// height of 300 and a font height of 16, the baselines are 142, 158 and 174.
			g.drawString(versionString, (s.width / 2) - (cFontMetrics.stringWidth(versionString) / 2), (s.height / 2)
					- (cFontMetrics.getHeight() / 2));

			g.drawString(line11, (s.width / 2) - (cFontMetrics.stringWidth(line11) / 2), (s.height / 2)
					+ (cFontMetrics.getHeight() / 2));
			g.drawString(line22, (s.width / 2) - (cFontMetrics.stringWidth(line22) / 2), (s.height / 2)
					+ (cFontMetrics.getHeight() / 2) + (cFontMetrics.getHeight()));

		}

		// Completes the initialization deferred at design time by the constructors.
		if (!initialized) {
			initialize();
			initialized = true;
		}

		// Fired at most once, on the first paint without a license failure or pending error, and
		// on the painting thread. If setConfig later clears an error, it fires on the next paint.
		if (!initEventFired && licenseValid && errorMessage == null && errorDetail == null) {
			initEventFired = true;
			fireInit(new InitEvent(this));
		}

	}

	/**
	 * Encodes the specified HTML text in the specified encoding by converting
	 * all entities (for example &amp;agrave; and &amp;#224;).
	 * <P>
	 * 
	 * @param htmlText
	 *            The HTML text to encode
	 * @return The encoded HTML text
	 *         <P>
	 * @see #decode
	 */
	public String encode(String htmlText) {

		String cText;

		// Once TimeoutThread has set demoExpired on a restricted canvas, this and the other public
		// calls that check it return null, false or nothing.
		if (application.getCanvas().isRestricted() && demoExpired) {
			return null;
		} else {
			// Converts from the application encoding to the encoding of the current document.
			cText = DocumentEditor2.convertEncoding(htmlText, application.getEncoding(), application.getDocumentController().getDocumentEncoding());

			if (Beans.isDesignTime()) {
				deactivate();
			}

			return cText;
		}
	}

	/**
	 * Decodes the specified HTML text in plain text.
	 * <P>
	 * 
	 * @param htmlText
	 *            The HTML text to decode
	 * @return The decoded HTML text
	 *         <P>
	 * @see #encode
	 */
	public String decode(String htmlText) {

		String tmp;

		if (application.getCanvas().isRestricted() && demoExpired) {
			return null;
		} else {
			tmp = DocumentEditor2.unescapeHtml(htmlText);

			if (Beans.isDesignTime()) {
				deactivate();
			}

			return tmp;
		}
	}

	// *************** PRIVATE METHODS *********************

	private void registerContext() {
		// The keys "bean", "windowsetting", "langbase" and "application" are the names the script
		// bindings expose.
		Hashtable htTemp = new Hashtable();
		htTemp.put("bean", application.getBean());
		htTemp.put("windowsetting", application.getWindowSettings());
		htTemp.put("langbase", application.getLangBase());
		htTemp.put("application", application);
		application.setScriptBindings(new ScriptBindings(htTemp));
	}

	// *********************** APIs ********************

	public void requestFocus() {
		editorView.requestFocus();

	}

	/**
	 * Get the HTML document base URL. The base URL is required to define the
	 * images.
	 * <P>
	 * 
	 * @return The base URL.
	 *         <P>
	 * @see #getEncoding
	 * @see #setEncoding
	 */
	public String getCodeBase() {
		return editorView.getEditorState().getDocumentUrlString();
	}

	/**
	 * Set the HTML document base URL. The base URL is required to define the
	 * images.
	 * <P>
	 * 
	 * @param url
	 *            The base URL of the document.
	 *            <P>
	 * @see #getEncoding
	 * @see #setEncoding
	 */
	public void setCodeBase(String url) {
		application.setCodeBase(url);
		editorView.getEditorState().setDocumentUrl(url);
		// The resource base follows the code base only when a resource base has already been set.
		if (application.getResourceBase() != null) {
			application.setResourceBase(url);
			editorView.getEditorState().setResourceUrl(url);
		}
		// At design time, setting the code base is enough to mark the bean ready.
		if (Beans.isDesignTime()) {
			ready = true;
			this.validate();
		}
	}

	/**
	 * Returns the document encoding, or an empty String if none is set.
	 * <P>
	 * 
	 * @return The encoding.
	 *            <P>
	 * @see #getCodeBase
	 * @see #setCodeBase
	 */
	public String getEncoding() {
		// Never returns null; with no encoding set, the result is an empty String.
		if (application.getEncoding() != null) {
			return application.getEncoding();
		} else {
			return new String();
		}

	}

	/**
	 * Set the document encoding.
	 * <P>
	 * 
	 * @param encoding
	 *            The encoding
	 *            <P>
	 * @see #getCodeBase
	 * @see #setCodeBase
	 */
	public void setEncoding(String encoding) {
		application.setEncoding(encoding);
	}

	/**
	 * Return the boolean that indicates whether only the body elements
	 * should be displayed.
	 * <P>
	 * 
	 * @return Whether <body></body> is shown.
	 */
	public boolean getBodyOnly() {
		return application.isBodyOnly();

	}

	/**
	 * Set the boolean to display only the body elements
	 * <P>
	 * 
	 * @param bodyOnly
	 *            Whether <body></body> is shown.
	 */
	public void setBodyOnly(boolean bodyOnly) {
		application.setBodyOnly(bodyOnly);

	}

	/**
	 * Enables or disables the "real time" spell checker.
	 */
	public void setRealTimeSpellingEnabled(boolean enabled) {
		application.setRealTimeSpelling(enabled);
	}

	/**
	 * Returns the "real time" spell checker status.
	 */
	public boolean getRealTimeSpellingEnabled() {
		return application.isRealTimeSpelling();
	}

	/**
	 * Returns whether internal accelerator keys are enabled.
	 */
	public boolean getInternalAcceleratorsEnabled() {
		return application.isInternalAcceleratorsEnabled();
	}

	/**
	 * Sets whether to use internal accelerator keys. Before initialization the
	 * value is stored and applied later.
	 */
	public void setInternalAcceleratorsEnabled(boolean enabled) {
		// Before initialization the value is only stored; initialize passes it on.
		if (initialized) {
			application.setInternalAcceleratorsEnabled(enabled);
			application.getUIProxy().updateInternalAcceleratorEnabled();
		} else {
			internalAccelerators = enabled;
		}
	}

	/**
	 * Get whether entities are exported as numerical references.
	 * <P>
	 * 
	 * @return Whether entities are exported as numericals.
	 */
	public boolean getExportAsNumerical() {
		// Reads back the editor state flag that setExportAsNumerical writes.
		return editorView.getEditorState().isNewDocument();
	}

	/**
	 * Set whether entities are exported as numerical references.
	 * <P>
	 * 
	 * @param exportAsNumerical
	 *            whether the entities must be exported as numerical code.
	 */
	public void setExportAsNumerical(boolean exportAsNumerical) {
		// Before the bean is ready the value is kept as pending and applied by
		// applyPendingSettings.
		if (ready) {
			editorView.getEditorState().setNewDocument(exportAsNumerical);
		} else {
			hasPendingExportNumerical = true;
			pendingExportNumerical = exportAsNumerical;
		}

	}

	/**
	 * Get whether empty table cells should contain a nbsp (&nbsp;) element.
	 * <P>
	 * 
	 * @return Whether <td>&nbsp;</td> is written.
	 */
	public boolean getTableNbspFill() {
		// Reads back the editor state flag that setTableNbspFill writes.
		return editorView.getEditorState().isEditable();
	}

	/**
	 * Set whether empty table cells should contain a nbsp (&nbsp;) element.
	 * <P>
	 * 
	 * @param tableNbspFill
	 *            The export modality will contain table nbsp.
	 */
	public void setTableNbspFill(boolean tableNbspFill) {
		if (ready) {
			editorView.getEditorState().setEditable(tableNbspFill);
		} else {
			hasPendingTableNbsp = true;
			pendingTableNbsp = tableNbspFill;
		}

	}

	/**
	 * Return the url that is used as base address for images.
	 * <P>
	 * 
	 * @return The base URL of the images (in form "file:/C:/MyDocs/").
	 */
	public String getImageBase() {
		return editorView.getEditorState().getFileName();
	}

	/**
	 * Set the url that is used as base address for images.
	 * <P>
	 * 
	 * @param imageBase
	 *            The base URL of the images (in form "file:/C:/MyDocs/").
	 */
	public void setImageBase(String imageBase) {

		if (ready) {
			editorView.getEditorState().setCodebase(imageBase);
		} else {
			hasPendingImageBase = true;
			pendingImageBase = imageBase;
		}

		if (Beans.isDesignTime()) {
			deactivate();
		}
	}

	/**
	 * Get whether you want nbsp (&nbsp;) in undeclared cells
	 * <P>
	 * 
	 * @return Whether you want nbsp (&nbsp;) in undeclared cells
	 */
	public boolean getNbspFill() {
		return editorView.getEditorState().isPrinting();
	}

	/**
	 * Set whether you want nbsp (&nbsp;) in undeclared cells
	 * <P>
	 * 
	 * @param nbspFill
	 *            Whether you want nbsp (&nbsp;) in undeclared cells
	 */
	public void setNbspFill(boolean nbspFill) {
		if (ready) {
			editorView.getEditorState().setVisible(nbspFill);
		} else {
			hasPendingNbsp = true;
			pendingNbsp = nbspFill;
		}
	}

	/**
	 * Get the default STYLE sheet URL.
	 * <P>
	 * 
	 * @return The URL to a STYLE sheet
	 */
	public String getStyleSheetURL() {
		return editorView.getEditorState().getLocation();
	}

	/**
	 * Set the default STYLE sheet url, resolved against the code base.
	 * <P>
	 * 
	 * @param url
	 *            The url to a STYLE sheet
	 * @exception Exception
	 *                Invalid URL
	 */
	public void setStyleSheetURL(String url) throws Exception {
		// Before initialization the URL is neither applied nor kept as pending.
		if (initialized) {
			if (ready) {
				{
					try {						
						URL base=null;
						try{
							// If the code base is not a valid URL, the base stays null and url
							// must be absolute, or a MalformedURLException is rethrown.
							base=new URL(getCodeBase());
						}catch(Exception e){
							// ignore
						}
						// A relative url is resolved against the code base: "css/a.css" with a
						// code base ending in "/docs/page.html" gives ".../docs/css/a.css".
						editorView.getEditorState().openLocation(new URL(base,url).toString());
					} catch (Exception e) {
						e.printStackTrace();
						throw e;
					}
				}
			} else {
				hasPendingStyleSheetUrl = true;
				pendingStyleSheetUrl = url;
			}
		}
		if (Beans.isDesignTime()) {
			deactivate();
		}
	}

	/**
	 * Query for whether the editor uses only custom colors or any color you specify
	 * <P>
	 * 
	 * @return True if the editor uses only custom colors
	 */

	public boolean getCustomColorsOnly() {
		return application.isCustomColorsOnly();
	}

	/**
	 * Specify whether the editor uses only custom colors or any color you specify
	 * <P>
	 * 
	 * @param custom
	 *            True if the editor uses only custom colors
	 */
	public void setCustomColorsOnly(boolean custom) {
		application.setCustomColorsOnly(new Boolean(custom));
	}

	/**
	 * Query for whether the editors current symbols are only the predefined symbols, or it allows the user to specify
	 * any symbol he might want to use.
	 * <P>
	 * 
	 * @return True if only the predefined symbols are available
	 */
	public boolean getCustomSymbolsOnly() {
		return application.isCustomSymbolsOnly();
	}

	/**
	 * Specify whether the editors current symbols are only the predefined symbols, or it allows the user to specify any
	 * symbol he might want to use.
	 * <P>
	 * 
	 * @param symbols
	 *            True if only the predefined symbols are available
	 */
	public void setCustomSymbolsOnly(boolean symbols) {
		application.setCustomSymbolsOnly(new Boolean(symbols));
	}

	/**
	 * Get the maximum number of undo/redo steps
	 * <P>
	 * 
	 * @return The maximum number of undo/redo steps
	 */
	public int getMaxUndoRedoSteps() {
		// Reads back the editor state value that setMaxUndoRedoSteps writes.
		return editorView.getEditorState().getZoomLevel();
	}

	/**
	 * Specify the maximum number of undo/redo steps.
	 * <P>
	 * 
	 * @param steps
	 *            The maximum number of undo/redo steps
	 */
	public void setMaxUndoRedoSteps(int steps) {
		if (ready) {
			editorView.getEditorState().setZoomLevel(steps);
		} else {
			hasPendingUndoSteps = true;
			pendingUndoSteps = steps;
		}
		if (Beans.isDesignTime()) {
			deactivate();
		}
	}

	/**
	 * Queries for whether the <font> tag is used.
	 * <P>
	 * 
	 * @return Tells if <font></font> should be used
	 */
	public boolean getOldFontStyleMode() {
		// Reads back the editor state flag that setOldFontStyleMode writes.
		return editorView.getEditorState().isAutoSave();
	}

	/**
	 * Specify whether the <font> tag is used.
	 * <P>
	 * 
	 * @param oldStyleMode
	 *            Tells if <font></font> should be used
	 */
	public void setOldFontStyleMode(boolean oldStyleMode) {
		if (ready) {
			editorView.getEditorState().setAutoSave(oldStyleMode);
		} else {
			hasPendingOldFontStyle = true;
			pendingOldFontStyle = oldStyleMode;
		}
	}

	/**
	 * Queries if smart indent should be used.
	 * <P>
	 * 
	 * @return True if smart indent may be used
	 */
	public boolean getSmartIndent() {
		// Reads back the editor state flag that setSmartIndent writes.
		return editorView.getEditorState().isReadOnly();
	}

	/**
	 * Specifies if smart indent should be used.
	 * <P>
	 * 
	 * @param indent
	 *            True if smart indent may be used
	 */
	public void setSmartIndent(boolean indent) {
		if (ready) {
			editorView.getEditorState().setReadOnly(indent);
		} else {
			hasPendingSmartIndent = true;
			pendingSmartIndent = indent;
		}
	}

	/**
	 * Returns boolean value indicating whether only the WYSIWYG area is shown.
	 * <P>
	 * 
	 * @return True if only WYSIWYG area is shown
	 */
	public boolean getShowWYSIWYGAreaOnly() {
		return wysiwygAreaOnly;
	}

	/**
	 * Specify whether only the WYSIWYG area is shown, without the tabs. <P>
	 * 
	 * @param only
	 *            True if only WYSIWYG area is shown
	 */
	public void setShowWYSIWYGAreaOnly(boolean only) {

		// While locked, the display mode cannot change in either direction.
		if (wysiwygLocked) {
			return;
		}

		if (wysiwygAreaOnly == only) {
			return;
		}

		// Before initialization the request is dropped and the flag does not change.
		if (initialized) {
			wysiwygAreaOnly = only;

			if (only) {
				// Take the current tab's component out of the tabbed pane and show it alone
				wysiwygComponent = tabbedPane.getCurrentComponent();

				wysiwygTabIndex = tabbedPane.getSelectedIndex();
				wysiwygTabTitle = tabbedPane.getTitleAt(wysiwygTabIndex);

				{
					// The change listener is removed before the tab is taken out, so removing it
					// does not trigger the pane's own tab-change handling. It is added back only
					// after the restore.
					tabbedPane.removeChangeListener(tabbedPane);
					tabbedPane.remove(wysiwygComponent);
					mainPanel.remove(tabbedPane);
					// Records the removed tab and its index so the tabbed pane can account for the
					// missing tab.
					tabbedPane.setPendingTab(wysiwygTabIndex, wysiwygComponent);

					mainPanel.add(wysiwygComponent, BorderLayout.CENTER);
				}
			} else {
				// Set WYSIWYG back to regular status
				{
					mainPanel.remove(wysiwygComponent);
					// Reinserted at its saved index with its saved title, then selected, so the
					// tab order is the same as before.
					tabbedPane.add(wysiwygComponent, wysiwygTabTitle, wysiwygTabIndex);
					tabbedPane.selectTabByKey(wysiwygTabIndex);
					mainPanel.add(tabbedPane, BorderLayout.CENTER);

					tabbedPane.addChangeListener(tabbedPane);
				}
			}

			// Required after swapping children of mainPanel, or the new layout is not computed.
			validate();
			application.setTabsVisible(!wysiwygAreaOnly);
		}
	}

	/**
	 * Sets the windows face color.
	 * <P>
	 * 
	 * @param color
	 *            The button color
	 */
	public void setWindowFaceColor(Color color) {
		if (ready) {
			application.getDocumentController().getWindowSettings().setWindowFaceColor(color);

			// The three UIManager colours are set only for the updateComponentTreeUI call and
			// reset to the look-and-feel defaults right after, so Swing components built elsewhere
			// keep their normal colours. All three are set because the tree update reads all of
			// them.
			UIManager.put("Panel.background", new ColorUIResource(color));
			UIManager.put("TabbedPane.selected", new ColorUIResource(getTabPaneActiveColor()));
			UIManager.put("TabbedPane.background", new ColorUIResource(getTabPaneInactiveColor()));
			SwingUtilities.updateComponentTreeUI(this);
			UIManager.put("Panel.background", UIManager.getLookAndFeel().getDefaults().get("Panel.background"));
			UIManager.put("TabbedPane.selected", UIManager.getLookAndFeel().getDefaults().get("TabbedPane.selected"));
			UIManager.put("TabbedPane.background", UIManager.getLookAndFeel().getDefaults().get(
					"TabbedPane.background"));

			if (tabbedPane != null) {
				tabbedPane.onShow();
			}
			validate();
			repaint();
		} else {
			hasPendingWindowFace = true;
			pendingWindowFace = color;
		}

	}

	/**
	 * Gets the windows face color.
	 * <P>
	 * 
	 * @return The button color
	 */
	public Color getWindowFaceColor() {
		return application.getDocumentController().getWindowSettings().getWindowFaceColor();
	}

	/**
	 * Gets the active color of the Tab Pane. <P>
	 * 
	 * @return The active Tab color
	 */
	public Color getTabPaneActiveColor() {
		return application.getDocumentController().getWindowSettings().getTabActiveColor();
	}

	/**
	 * Sets the Tab Pane Active color.
	 * <P>
	 * 
	 * @param color
	 *            The active Tab color
	 */
	public void setTabPaneActiveColor(Color color) {

		if (ready) {
			application.getDocumentController().getWindowSettings().setTabActiveColor(color);

			if (tabbedPane != null) {
				// Same temporary UIManager override as in setWindowFaceColor, with the active tab
				// colour as the new value.
				UIManager.put("TabbedPane.selected", new ColorUIResource(color));
				UIManager.put("Panel.background", new ColorUIResource(getWindowFaceColor()));
				UIManager.put("TabbedPane.background", new ColorUIResource(getTabPaneInactiveColor()));

				SwingUtilities.updateComponentTreeUI(this);

				UIManager.put("TabbedPane.selected", UIManager.getLookAndFeel().getDefaults().get(
						"TabbedPane.selected"));
				UIManager.put("Panel.background", UIManager.getLookAndFeel().getDefaults().get("Panel.background"));
				UIManager.put("TabbedPane.background", UIManager.getLookAndFeel().getDefaults().get(
						"TabbedPane.background"));

				tabbedPane.validate();
				tabbedPane.repaint();
			}
			validate();
			repaint();
		} else {
			hasPendingTabActive = true;
			pendingTabActive = color;
		}
	}

	/**
	 * Gets the inactive color of the Tab Pane. <P>
	 * 
	 * @return The inactive Tab color
	 */
	public Color getTabPaneInactiveColor() {
		return application.getDocumentController().getWindowSettings().getTabInactiveColor();
	}

	/**
	 * Sets the Tab Pane Inactive color.
	 * <P>
	 * 
	 * @param color
	 *            The inactive Tab color
	 */
	public void setTabPaneInactiveColor(Color color) {

		if (ready) {
			application.getDocumentController().getWindowSettings().setTabInactiveColor(color);

			if (tabbedPane != null) {
				// Same temporary UIManager override as in setWindowFaceColor, with the inactive
				// tab colour as the new value.
				UIManager.put("TabbedPane.background", new ColorUIResource(color));
				UIManager.put("Panel.background", new ColorUIResource(getWindowFaceColor()));
				UIManager.put("TabbedPane.selected", new ColorUIResource(getTabPaneActiveColor()));
				SwingUtilities.updateComponentTreeUI(this);
				UIManager.put("TabbedPane.background", UIManager.getLookAndFeel().getDefaults().get(
						"TabbedPane.background"));
				UIManager.put("Panel.background", UIManager.getLookAndFeel().getDefaults().get("Panel.background"));
				UIManager.put("TabbedPane.selected", UIManager.getLookAndFeel().getDefaults().get(
						"TabbedPane.selected"));
				tabbedPane.validate();
				tabbedPane.repaint();
			}

			validate();
			repaint();
		} else {
			hasPendingTabInactive = true;
			pendingTabInactive = color;
		}
	}

	/**
	 * Gets the inner text color <P>
	 * 
	 * @return The inner text color
	 */
	public Color getInnerTextColor() {
		return application.getDocumentController().getWindowSettings().getInnerTextColor();
	}

	/**
	 * Sets the inner text color
	 * <P>
	 * 
	 * @param color
	 *            The Inner Text color
	 */
	public void setInnerTextColor(Color color) {

		if (ready) {
			application.getDocumentController().getWindowSettings().setInnerTextColor(color);

			if (tabbedPane != null) {
				tabbedPane.onReset();
				tabbedPane.validate();
				tabbedPane.repaint();
			}
			validate();
			repaint();
		} else {
			hasPendingInnerText = true;
			pendingInnerText = color;
		}
	}

	/**
	 * Gets the startup Screen Text color <P>
	 * 
	 * @return The startup screen text color
	 */
	public Color getStartUpScreenTextColor() {
		return startUpTextColor;
	}

	/**
	 * Sets the startup screen text color
	 * 
	 * <P>
	 * 
	 * @param color
	 *            The startup screen text color
	 */
	public void setStartUpScreenTextColor(Color color) {
		startUpTextColor = color;
		repaint();
	}

	/**
	 * Gets the StartUp Screen background Color <P>
	 * 
	 * @return The startup screen background color
	 */
	public Color getStartUpScreenBackGroundColor() {
		return startUpBackground;
	}

	/**
	 * Sets background color of the Startup screen
	 * <P>
	 * 
	 * @param color
	 *            The startup screen background color
	 */
	public void setStartUpScreenBackGroundColor(Color color) {
		startUpBackground = color;
		repaint();
	}

	/**
	 * Gets the dark edge color.
	 * <P>
	 * 
	 * @return The dark edge color
	 */
	public Color getDarkEdgeColor() {
		return application.getDocumentController().getWindowSettings().getDarkEdgeColor();
	}

	/**
	 * Specifies the dark edge color.
	 * <P>
	 * 
	 * @param color
	 *            The dark edge color
	 */
	public void setDarkEdgeColor(Color color) {
		if (ready) {
			application.getDocumentController().getWindowSettings().setDarkEdgeColor(color);

			if (tabbedPane != null) {
				tabbedPane.onRefresh();
			}
		} else {
			hasPendingDarkEdge = true;
			pendingDarkEdge = color;
		}
	}

	/**
	 * Gets the light edge color.
	 * <P>
	 * 
	 * @return The light edge color
	 */
	public Color getLightEdgeColor() {
		return application.getDocumentController().getWindowSettings().getLightEdgeColor();
	}

	/**
	 * Specifies the light edge color.
	 * <P>
	 * 
	 * @param color
	 *            The light edge color
	 */
	public void setLightEdgeColor(Color color) {

		if (ready) {
			application.getDocumentController().getWindowSettings().setLightEdgeColor(color);

			if (tabbedPane != null) {
				tabbedPane.onRefresh();
			}
		} else {
			hasPendingLightEdge = true;
			pendingLightEdge = color;
		}
	}

	/**
	 * Specifies the base URL of the local DTDs.
	 */
	public void setDTDBase(String url) {
		application.getDocumentController().setDtdBase(url);
	}

	/**
	 * Returns the base URL of the local DTDs.
	 */
	public String getDTDBase() {
		return application.getDocumentController().getDtdBase();
	}

	/**
	 * Sets the locale code and it configures the Bean to use the appropriate locale file. Available locale codes are
	 * en_US, de_DE, es_ES and fr_FR.
	 */
	public void setLocaleCode(String code) throws Exception {

		// Before initialization the code is not stored and no locale is loaded.
		if (initialized) {

			// Stored before the check below, so getLocaleCode returns a rejected code as well.
			localeCode = code;

			if (code == null || (!code.equals("en_US") && !code.equals("de_DE") && !code.equals("es_ES") && !code.equals("fr_FR"))) {
				throw new Exception("Locale code is not correct");
			}
			URL api = null;
			String codeBase = getClass().getResource("").toString();
			codeBase = codeBase.replace('\\', '/');
			api = new URL(codeBase + "locale/locale_" + code + ".xml");
			String xml = application.getDocumentController().loadText(api.toString(), null);
			if (xml != null) {
				LangBase newLangBase = application.getDocumentController().parseLangBase(xml);
				application.setLangBase(newLangBase);
				if (application.getErrorHandler() != null) {
					application.getErrorHandler().setLangBase(newLangBase);
				}
				if (application.getTabbedPane() != null) {
					// Both titles are set by key; key 1 is the source tab.
					application.getTabbedPane().setTabTitleForKey(0, newLangBase.getString("PN_WYG"));
					application.getTabbedPane().setTabTitleForKey(1, newLangBase.getString("PN_SRCV"));
				}
			}
			application.getTabbedPane().refreshLayout();
		}
		if (Beans.isDesignTime()) {
			deactivate();
		}
	}

	/**
	 * Gets the locale code specified
	 */
	public String getLocaleCode() {
		return localeCode;
	}

	/**
	 * Sets the locale url and it configures the Bean according to the loaded locale file.
	 */
	public void setLocaleURL(String url) throws Exception {

		// Before initialization the URL is not stored and no locale is loaded.
		if (initialized) {
			localeUrl = url;
			try {
				if (url == null) {
					url = "";
				}
				if (url.length() >= 5) {
					String subStr = url.substring(0, 5);
					int followLocale = 0;
					// Unlike initialize, "jar:" counts as a scheme here, and the check looks for
					// the scheme anywhere in the first five characters.
					if (subStr.indexOf("http:") == -1 && subStr.indexOf("file:") == -1 && subStr.indexOf("jar:") == -1) {

						// For "edit-on Pro", a URL without a scheme is resolved against the
						// application base URL; for other products it gets "file:/" in front, e.g.
						// "lang/de.xml" becomes "file:/lang/de.xml".
						if (productName.equalsIgnoreCase("edit-on Pro")) {
							followLocale = 1;
						}
						if (followLocale == 1) {
							url = new URL(new URL(application.getBaseUrl()), url).toString();
						} else {
							url = "file:/" + url;
						}
					}
				} else {
					if (productName.equalsIgnoreCase("edit-on Pro")) {
						url = new URL(new URL(application.getBaseUrl()), url).toString();
					} else {
						url = "file:/" + url;
					}
				}
				LangBase result = application.getDocumentController().loadLangBase(url);

				application.setLangBase(result);
				application.getErrorHandler().setLangBase(result);
				application.getTabbedPane().setTabTitleForKey(0, result.getString("PN_WYG"));
				application.getTabbedPane().setTabTitleForKey(1, result.getString("PN_SRCV"));

			} catch (Exception t) {
				throw t;
			} finally {
				// Runs on success and on failure, so the canvas is never left busy and the tab
				// layout is refreshed.
				application.getCanvas().setBusy(false);
				application.getTabbedPane().refreshLayout();
			}
		}

		if (Beans.isDesignTime()) {
			deactivate();
		}

	}

	/**
	 * Returns the locale url
	 */
	public String getLocaleURL() {
		return localeUrl;
	}

	public void setNumRows(int rows) {
		application.setNumRows(rows);
	}

	public int getNumRows() {
		return application.getNumRows();

	}

	public void setNumCols(int cols) {
		application.setNumCols(cols);
	}

	public int getNumCols() {
		return application.getNumCols();

	}

	/**
	 * Specifies the width of a new table.
	 * <P>
	 * 
	 * @param width
	 *            table width
	 */
	public void setTableWidth(String width) {
		application.setTableWidth(width);

	}

	public String getTableWidth() {
		return application.getTableWidth();
	}

	/**
	 * Specifies the height of a new row.
	 * <P>
	 * 
	 * @param height
	 *            row height
	 */
	public void setRowHeight(String height) {
		application.setRowHeight(height);
	}

	public String getRowHeight() {
		return application.getRowHeight();

	}

	/**
	 * Specifies the width of a new column.
	 * <P>
	 * 
	 * @param width
	 *            column width
	 */
	public void setColWidth(String width) {
		application.setColWidth(width);
	}

	public String getColWidth() {
		return application.getColWidth();

	}

	/**
	 * This method returns counts of different features that are present in the HTML page that is loaded into the Bean.
	 */
	public Hashtable getStatistics() {
		if (application.getCanvas().isRestricted() && demoExpired) {
			return null;
		} else {
			Hashtable stats = application.getDocumentController().getStatistics();

			if (Beans.isDesignTime()) {
				deactivate();
			}

			return stats;
		}
	}

	/**
	 * Shows or hides the internal HTML source pane.
	 * <P>
	 * 
	 * @param visible
	 *            true to enable source pane
	 */
	public void setSourceView(boolean visible) {
		application.setSourceView(visible);

		boolean changed = false;

		if (initialized) {
			// The source tab is left first. If the editor refuses the switch, nothing is added or
			// removed.
			if (application.getTabbedPane().getCurrentKey() == 1) {
				application.getTabbedPane().selectTabByKey(0);
				if (!application.getTabbedPane().isStateValid()) {
					if (Beans.isDesignTime()) {
						deactivate();
					}
					return;
				}
			}

			if (sourceViewCreated && !visible) {
				sourceViewCreated = false;
				// The PageDocument is kept after removal, so showing the tab again reuses it and
				// its content.
				application.getTabbedPane().removeIndexedTab(application.getLangBase().getString("PN_SRCV"), application.getPageDocument(), 1);
				changed = true;
			} else if (!sourceViewCreated && visible) {
				sourceViewCreated = true;
				PageDocument pageDocument = null;
				if (application.getPageDocument() == null) {
					pageDocument = new PageDocument(application);
					application.setPageDocument(pageDocument);
				}
				application.getPageDocument().setWordWrap(application.isSourceViewWordWrap());

				application.getTabbedPane().addIndexedTab(new String(application.getLangBase().getString("PN_SRCV")),
						application.getPageDocument(), 1);
				application.getTabbedPane().selectTabByKey(0);
				changed = true;
			}
		}

		// If something changed re-layout.
		if (changed) {
			application.getTabbedPane().validate();
			application.getTabbedPane().repaint();
			validate();
			repaint();
		}

		if (Beans.isDesignTime()) {
			deactivate();
		}
	}

	/** Get source pane visible */
	public boolean getSourceView() {
		return application.isSourceView();
	}

	/**
	 * Set word wrap in source pane
	 * <P>
	 * 
	 * @param wrap
	 *            Boolean value to turn word wrap on or off
	 */
	public void setSourceViewWordWrap(boolean wrap) {
		application.setSourceViewWordWrap(wrap);
		if (application.isSourceView()) {
			// Rebuilds the source tab so the new wrap setting takes effect.
			setSourceView(false);
			setSourceView(true);
		}
	}

	/** Queries if the word wrap is enabled in source pane. */
	public boolean getSourceViewWordWrap() {
		return application.isSourceViewWordWrap();
	}

	public void setNewDocumentDialog(boolean mode) {
		application.setNewDocumentDialog(mode);
	}

	/** Queries if the new document dialog is enabled. */
	public boolean getNewDocumentDialog() {
		return application.isNewDocumentDialog();

	}

	/**
	 * Adds a uiProxyStateListener to this Bean
	 * <P>
	 * 
	 */
	public void addUIProxyStateListener(com.dallator.eop.bean.UIProxyStateListener listener) {
		application.getUIProxy().addStateListener(listener);
	}

	/**
	 * Removes a uiProxyStateListener from this Bean
	 * <P>
	 * 
	 */
	public void removeUIProxyStateListener(com.dallator.eop.bean.UIProxyStateListener listener) {
		application.getUIProxy().removeStateListener(listener);
	}

	// =================================================
	// Init Listener
	// =================================================

	/** Adds the InitListener method to the Bean */
	public void addInitListener(com.dallator.eop.bean.InitListener ilListener) {
		Vector v = null;

		// Copy-on-write: fireInit iterates over the Vector it captured, so listeners added or
		// removed during firing do not change that loop. A listener already registered is not
		// added twice.
		v = (initListeners == null) ? new Vector() : (Vector) initListeners.clone();

		if (!v.contains(ilListener)) {
			v.addElement(ilListener);
			initListeners = v;
		}
	}

	/** Removes the method InitListener from the Bean */
	public void removeInitListener(InitListener ilListener) {
		Vector v = null;

		if (initListeners != null && initListeners.contains(ilListener)) {
			v = (Vector) initListeners.clone();
			v.removeElement(ilListener);
			initListeners = v;
		}
	}

	/** Fires an event */
	protected void fireInit(InitEvent ie) {
		if (initListeners != null) {
			// Works on the current snapshot; see addInitListener.
			Vector listeners = initListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				((InitListener) listeners.elementAt(i)).beanInitiated(ie);
			}
		}
	}

	// =================================================
	// Mouse Listener
	// =================================================

	/**
	 * This method allows receiving mouse event notification regarding the user interaction on any of the various
	 * components that the bean contains.
	 */
	public void addMouseListener(MouseListener l) {
		application.getCanvas().addMouseListener(l);
	}

	/**
	 * Remove the mouse listener previously set.
	 * <P>
	 */
	public void removeMouseListener(MouseListener l) {
		application.getCanvas().removeMouseListener(l);
	}

	/**
	 * Replays values set before the bean was ready. Each setter now sees ready as true and applies
	 * its value, and each flag is cleared so a value is applied only once.
	 */
	private void applyPendingSettings() {

		if (hasPendingDarkEdge == true) {
			setDarkEdgeColor(pendingDarkEdge);
			hasPendingDarkEdge = false;
		}
		if (hasPendingExportNumerical == true) {
			setExportAsNumerical(pendingExportNumerical);
			hasPendingExportNumerical = false;
		}
		if (hasPendingImageBase == true) {
			setImageBase(pendingImageBase);
			hasPendingImageBase = false;
		}

		if (hasPendingInnerText == true) {
			setInnerTextColor(pendingInnerText);
			hasPendingInnerText = false;
		}
		if (hasPendingLightEdge == true) {
			setLightEdgeColor(pendingLightEdge);
			hasPendingLightEdge = false;
		}
		if (hasPendingUndoSteps == true) {
			setMaxUndoRedoSteps(pendingUndoSteps);
			hasPendingUndoSteps = false;
		}
		if (hasPendingNbsp == true) {
			setNbspFill(pendingNbsp);
			hasPendingNbsp = false;
		}
		if (hasPendingOldFontStyle == true) {
			setOldFontStyleMode(pendingOldFontStyle);
			hasPendingOldFontStyle = false;
		}
		if (hasPendingSmartIndent == true) {
			setSmartIndent(pendingSmartIndent);
			hasPendingSmartIndent = false;
		}
		// A failure here is ignored so the remaining pending values are still applied.
		if (hasPendingStyleSheetUrl == true) {
			try {
				setStyleSheetURL(pendingStyleSheetUrl);
			} catch (Exception e) {
				;
			}
			hasPendingStyleSheetUrl = false;
		}
		if (hasPendingTableNbsp == true) {
			setTableNbspFill(pendingTableNbsp);
			hasPendingTableNbsp = false;
		}
		if (hasPendingTabActive == true) {
			setTabPaneActiveColor(pendingTabActive);
			hasPendingTabActive = false;
		}
		if (hasPendingWindowFace == true) {
			setWindowFaceColor(pendingWindowFace);
			hasPendingWindowFace = false;
		}
		if (hasPendingTabInactive == true) {
			setTabPaneInactiveColor(pendingTabInactive);
			hasPendingTabInactive = false;
		}
		if (hasPendingConfig == true) {
			try {
				setConfig(config);
			} catch (Exception e) {
				;
			}
			hasPendingConfig = false;
		}
	}

	public void setLicenseKey(String s) throws Exception {
		licenseKey = s;
		try {
			// Both flags are set before the key is checked; TimeoutThread locks the editor unless
			// both are true when it runs.
			licenseKeySet = true;
			licenseValid = true;

			editorView.load(licenseKey, productName);
			ready = true;
			if (Beans.isDesignTime()) {
				// At design time the tabbed pane takes the error screen's place and values stored
				// while not ready are applied.
				if (tabbedPane != null) {
					removeAll();
					this.add(tabbedPane, "tabPanel");
				}
				applyPendingSettings();
				this.repaint();
			}
		}catch (Exception e) {
			e.printStackTrace();
			licenseValid = false;
			// With licenseValid false, paint draws the startup screen in place of the editor.
			removeAll();
			repaint();
			// Rethrown only at run time, so a failing key does not make a builder tool fail at
			// design time.
			if (!Beans.isDesignTime()) {
				throw e;
			}

		}
		if (Beans.isDesignTime()) {
			deactivate();
		}
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public LangBase getLangBase() {
		return application.getLangBase();
	}

	/**
	 * Returns the classes applicable at the caret position.
	 * <P>
	 * 
	 * @return the names of the current classes.
	 */
	public Vector getCurrentClasses() {
		if (application.getCanvas().isRestricted() && demoExpired) {
			return null;
		} else {
			Vector result = editorView.getEditorState().isKnownWord(application.getCaret().getPosition());

			if (Beans.isDesignTime()) {
				deactivate();
			}
			return result;
		}
	}

	/**
	 * Returns the name of the current class.
	 * <P>
	 * 
	 * @return the name of the current class.
	 */
	public String getCurrentClass() {
		if (application.getCanvas().isRestricted() && demoExpired) {
			return null;
		} else {
			String result = editorView.getEditorState().extractBody(application.getCaret().getPosition());

			if (Beans.isDesignTime()) {
				deactivate();
			}
			return result;
		}
	}

	/**
	 * Returns the name of the current STYLE item: the current class, or else the name of the current element's style.
	 * <P>
	 * 
	 * @return the name of the current STYLE sheet item.
	 */
	public String getCurrentAdvancedStyleSheetItem() {
		if (application.getCanvas().isRestricted() && demoExpired) {
			return null;
		} else {

			String result = editorView.getEditorState().extractBody(application.getCaret().getPosition());
			if (result == null) {
				// With no class at the caret, the name of the enclosing block element's style is
				// returned.
				result = editorView.getEditorState().isBlockElement(application.getCaret().getPosition()).getStyle().getName();
			}

			if (Beans.isDesignTime()) {
				deactivate();
			}
			return result;
		}
	}

	/**
	 * Returns the names of all STYLE items applicable in the current context.
	 * <P>
	 * 
	 * @return the names of the STYLE items.
	 */
	public Vector getAdvancedStyleSheetItems() {
		if (application.getCanvas().isRestricted() && demoExpired) {
			return null;
		} else {
			// Cloned so adding the context classes does not change the application's own list. The
			// result keeps the configured items first, then local classes, then global ones, each
			// name once.
			Vector result = (Vector) application.getStyleItems().clone();
			Vector temp=application.getDocumentController().getStyleClasses(application.getCaret().getPosition(), true);

			for ( int i=0;i<temp.size();i++) {
				if (!result.contains(temp.elementAt(i)))
					result.addElement(temp.elementAt(i));
			}
			temp=application.getDocumentController().getGlobalStyleClasses(true);
			for ( int i=0;i<temp.size();i++) {
				if (!result.contains(temp.elementAt(i)))
					result.addElement(temp.elementAt(i));
			}

			if (Beans.isDesignTime()) {
				deactivate();
			}
			return result;
		}
	}

	/**
	 * Returns the configuration
	 */
	public String getConfig() {
		return config;
	}

	/**
	 * Sets the configuration, then reloads the template.
	 * <P>
	 * 
	 * @param aConfig
	 *            The configuration
	 */
	public void setConfig(String aConfig) throws Exception {
		// Errors are cleared first, so a successful call removes the startup screen on the next
		// paint.
		errorMessage = null;
		errorDetail = null;
		// Before initialization the configuration is neither stored nor kept as pending.
		if (initialized) {
			config = aConfig;
			if (ready) {
				try {
					ConfigParser configParser = new ConfigParser(application,config);

					configParser.parse();

					// After parsing, the validator and spelling settings are pushed to the
					// controller, and the template is applied and loaded again.
					application.getDocumentController().setValidator(application.getValidator());
					application.getDocumentController().configureSpelling(getRealTimeSpellingEnabled(),
							application.getSpellingOptions());
				} catch (Exception t) {
					t.printStackTrace();
					errorMessage = "The following Exception was thrown when parsing Configuration File:";
					errorDetail = t.toString();
					throw t;
				}

				try {
					setTemplate(application.getDocumentController().getTemplate(), false);
					loadTemplateSource();
				} catch (Exception t) {
					t.printStackTrace();
					errorMessage = "The following Exception was thrown when parsing Template File:";
					errorDetail = t.toString();
					throw t;
				}
			} else {
				config = aConfig;
				hasPendingConfig = true;
			}

		}
		if (Beans.isDesignTime()) {
			if (tabbedPane != null) {
				removeAll();
				this.add(tabbedPane, "tabPanel");
			}
			deactivate();
			repaint();
		}

	}

	public void setActionsConfig(String aConfig) throws Exception {
		errorMessage = null;
		errorDetail = null;
		if (initialized) {
			actionsConfig = aConfig;
			if (ready) {
				try {
					BeanUiParser ut = new BeanUiParser(actionsConfig);

					ut.setActionsHandler(new ActionBuilder(application.getDocumentController(), application.getUIProxy(), application));
					ut.parse();

					// After a successful parse, internal accelerator keys are switched off.
					setInternalAcceleratorsEnabled(false);
				} catch (Exception t) {
					t.printStackTrace();
					errorMessage = "The following Exception was thrown when parsing UI Configuration File:";
					errorDetail = t.toString();
					throw t;
				}

			} else {
				actionsConfig = aConfig;
				hasPendingConfig = true;
			}
		}
	}

	public String getActionsConfig() {
		return actionsConfig;
	}

	/**
	 * Returns the active spell checker
	 * <P>
	 */
	public String getActiveSpellChecker() {
		return application.getActiveSpellChecker();
	}

	/**
	 * Set the active spell-checker
	 */
	public void setActiveSpellChecker(String checker) {
		application.setActiveSpellChecker(checker);
		application.getDocumentController().configureSpelling(application.isRealTimeSpelling(),
				application.getSpellingOptions());
	}

	/**
	 * Load an htm file into the html window. Similar to the Open HTML Page command.
	 * <P>
	 * 
	 * @param html
	 *            The url of the html file to be loaded.
	 */
	public void setHTMLDataFromURL(String html) throws Exception {
		// Only the part before "?" is path-encoded and the query is kept unchanged, e.g. "my
		// page.htm?a=1" becomes encodePath("my page.htm") + "?a=1".
		if (html.indexOf("?") != -1) {
			html = ImageUtil.encodePath(html.substring(0, html.indexOf("?")))
					+ html.substring(html.indexOf("?"));
		} else {
			html = ImageUtil.encodePath(html);
		}
		if (application.getCanvas().isRestricted() && demoExpired) {
			return;
		} else {
			boolean spellingOn = application.isRealTimeSpelling();

			// Real-time spelling is paused during the load and turned back on even when the load
			// throws.
			if (spellingOn) {
				application.setRealTimeSpelling(false);
			}

			try {
				loadFromUrl(html);
			} catch (Exception e) {
				if (spellingOn) {
					application.setRealTimeSpelling(true);
				}
				throw e;
			}

			if (spellingOn) {
				application.setRealTimeSpelling(true);
			}

			setCaretOnCanvas();

			if (Beans.isDesignTime()) {
				deactivate();
			}
			// Applies the current read-only state again and notifies state listeners after the
			// content changes.
			setReadOnly(getReadOnly());
		}
	}

	boolean loadFromUrl(String url) throws Exception {
		try {
			URL base=null;
			try{
				// If the base URL is not valid the base stays null, and url must then be absolute.
				base=new URL(application.getBaseUrl());
			}catch(Exception e){
				// ignore
			}
			return loadContent(new URL(base,url).toString(), null, false);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Load html text into the html window.
	 * <P>
	 * 
	 * @param html
	 *            The html text to be loaded.
	 */
	public void setHTMLData(String html) {
		if (html == null) {
			html = "";
		}

		boolean spellingOn = application.isRealTimeSpelling();

		if (spellingOn) {
			application.setRealTimeSpelling(false);
		}
		try {
			// Failures are not passed to the caller; loadContent reports them through the error
			// handler.
			loadContent(null, html, false);
		} catch (Exception e) {
		}
		if (spellingOn) {
			application.setRealTimeSpelling(true);
		}
		setCaretOnCanvas();

		if (Beans.isDesignTime()) {
			deactivate();
		}

		setReadOnly(getReadOnly());
	}

	/**
	 * In body-only mode the text is reduced to body content before loading.
	 */
	synchronized boolean setContent(String url, String html) throws Exception {
		if (html == null) {
			return false;
		}
		if (application.isBodyOnly()) {
			html = application.getDocumentController().toBodyContent(html);
		}

		if (application.getTabbedPane().getCurrentKey() == 0) {
			String source = html;
			try {
				// In load mode "always" the text is checked and an exception is thrown on purpose,
				// so the content always goes through the repair path below.
				if (application.getValidator() != null
						&& application.getValidator().getLoadMode().equals("always")) {
					application.getValidator().check(source);
					throw new Exception();
				}
				application.getDocumentController().loadHtml(url, EntityEscaper.escape(source));
			} catch (Exception ex) {
				// With no validator the repair call fails too, and the original source is shown in
				// the source tab with the canvas in error state.
				try {
					String htmlText = application.getValidator().repair(html,
							ex.getMessage());

					if (htmlText == null) {
						htmlText = "";
					}
					application.getDocumentController().loadHtml(url, EntityEscaper.escape(htmlText));
				} catch (Exception e) {

					application.getCanvas().setBusy(false);
					writeSourceView(url, source);
					application.getErrorHandler().showError(application,
							e.getMessage());
					application.getCanvas().setErrorState(true);

					return false;
				}
			}
		} else if (application.getTabbedPane().getCurrentKey() == 1) {
			((PageDocument) application.getTabbedPane().getCurrentComponent())
					.setContent(url, html);
		}
		return true;
	}

	boolean loadContent(String url, String html, boolean validate) throws Exception {
		// The canvas is marked not ready here; with no url and no html it is set ready again and
		// false is returned.
		application.getCanvas().setReady(false);
		if (html == null) {
			if (url == null || url.length() == 0) {
				application.getCanvas().setReady(true);

				return false;
			}
			try {
				// The text is read with the application encoding.
				html = application.getDocumentController().loadText(url, application
						.getEncoding());
			} catch (Exception e) {
				application.getCanvas().setErrorState(true);
				throw e;
			}
		}

		String source = html;
		try {
			setContent(url, html);
		} catch (Exception ex) {
			try {
				String htmlText = application.getValidator().repair(html,
						ex.getMessage());

				if (htmlText == null) {
					htmlText = "";
				}
				setContent(url, htmlText);
			} catch (Exception e) {
				e.printStackTrace();
				application.getCanvas().setBusy(false);
				writeSourceView(url, source);
				application.getErrorHandler().showError(application,
						e.getMessage());
				application.getCanvas().setErrorState(true);
				ex.printStackTrace();
				// After the repair also fails, the source is shown and the first exception is
				// rethrown.
				throw ex;

			}
		}
		return true;
	}

	/**
	 * Load an htm file into the html window at current cursor position.
	 * <P>
	 * 
	 * @param html
	 *            The url of the html file to be loaded.
	 */
	public void insertHTMLDataFromURL(String html) throws Exception {
		if (html == null || html.length() == 0) {
			return;
		}
		if (application.getCanvas().isRestricted() && demoExpired) {
			return;
		} else {
			boolean spellingOn = application.isRealTimeSpelling();

			if (spellingOn) {
				application.setRealTimeSpelling(false);
			}

			try {
				URL base=null;
				try{
					base=new URL(application.getBaseUrl());
				}catch(Exception e){
					// ignore
				}				
				String document = application.getDocumentController().loadText(new URL(base,html).toString(), application.getEncoding());

				// Only the body content of the loaded page replaces the current selection, and
				// only when the WYSIWYG tab is selected.
				String htmltext = application.getDocumentController().toBodyContent(document);

				if (application.getTabbedPane().getCurrentKey() == 0) {
					application.getDocumentController().insertHtml(
							application.getCaret().getPosition(), application
									.getCaret().getSelectionEnd(), EntityEscaper.escape(htmltext));
				}

				application.getTabbedPane().selectTabByKey(
						application.getTabbedPane().getCurrentKey());
				application.getCanvas().setReady(true);
			} catch (Exception e) {
				if (spellingOn) {
					application.setRealTimeSpelling(true);
				}
				throw e;
			}

			if (spellingOn) {
				application.setRealTimeSpelling(true);
			}

			setCaretOnCanvas();
			setReadOnly(getReadOnly());
			if (Beans.isDesignTime()) {
				deactivate();
			}
		}
	}

	/**
	 * Insert html text into the html window at current cursor position.
	 * <P>
	 * 
	 * @param html
	 *            The html text to be inserted.
	 */
	public void insertHTMLData(String html) {
		if (application.getCanvas().isRestricted() && demoExpired) {
			return;
		}

		if (html == null) {
			html = "";
		}

		boolean spellingOn = application.isRealTimeSpelling();

		if (spellingOn) {
			application.setRealTimeSpelling(false);
		}
		try {
			replaceRange(html,application.getCaret().getSelectionStart(),application.getCaret().getSelectionEnd());
		} catch (Exception e) {
		}
		if (spellingOn) {
			application.setRealTimeSpelling(true);
		}

		setCaretOnCanvas();
		setReadOnly(getReadOnly());
		if (Beans.isDesignTime()) {
			deactivate();
		}
	}

	boolean replaceRange(String html, int start, int end) {
		if (html == null) {
			html = "";
		}

		boolean success = true;
		try {
			html = application.getDocumentController().toBodyContent(html);

			// In load mode "always" an exception is thrown on purpose so the text goes through
			// repair.
			if (application.getTabbedPane().getCurrentKey() == 0) {
				if (application.getValidator() != null
						&& application.getValidator().getLoadMode()
								.equals("always")) {
					throw new Exception();
				}
				application.getDocumentController().insertHtml(start, end,
						EntityEscaper.escape(html));
			}
		} catch (Exception e) {
			try {
				String htmlText = application.getValidator().repair(html, e
						.getMessage());

				if (htmlText == null) {
					htmlText = "";
				}
				application.getDocumentController().insertHtml(start, end, EntityEscaper.escape(htmlText));
			} catch (Exception e2) {
				e2.printStackTrace();
				application.getCanvas().setBusy(false);
				application.getErrorHandler().showError(application, e2.getMessage());
				application.getCanvas().setErrorState(true);
				return false;
			}

		}
		application.getTabbedPane().selectTabByKey(application.getTabbedPane().getCurrentKey());

		application.getCanvas().setReady(true);
		return success;
	}

	private void writeSourceView(String url, String content) {

		try {
			// Any failure here is ignored, including when the selected component is not a
			// PageDocument.
			application.getTabbedPane().selectTabByKey(1);
			PageDocument pgDoc = ((PageDocument) application.getTabbedPane()
					.getCurrentComponent());
			pgDoc.showSource(url, content);
		} catch (Exception e) {

		}
	}

	/**
	 * Returns the plain text of the html document, that means, all tags are removed.
	 * <P>
	 * 
	 * @return Plain text (all htm tags removed) of the document inside of the window.
	 */
	public String getPlainText() {
		if (application.getCanvas().isRestricted() && demoExpired) {
			return null;
		} else {
			String result = application.getDocumentController().getPlainText();

			if (Beans.isDesignTime()) {
				deactivate();
			}
			return result;
		}

	}

	/**
	 * Returns the HTML document.
	 * <P>
	 * 
	 * @return The html document inside of the window.
	 */
	public String getHTMLData() {
		return collectHtml(false, true);
	}

	/**
	 * Returns the selected text inside of the window in HTML syntax.
	 * <P>
	 * 
	 * @return The selected HTML inside of the window.
	 */
	public String getSelectedHTMLData() {
		if (application.getCanvas().isRestricted() && demoExpired) {
			return null;
		} else {
			String result = collectHtml(true, true);

			if (Beans.isDesignTime()) {
				deactivate();
			}

			return result;
		}

	}

	/**
	 * keepSelection exports only the selection and skips the export check in correctSpelling; a
	 * full export goes through correctSpelling and may come back empty. Both clear the modified
	 * flags, so hasContentChanged returns false after any export.
	 */
	String collectHtml(boolean keepSelection, boolean save) {
		String source;
		if (application.getTabbedPane() == null) {
			return "";
		}
		if (application.getTabbedPane().getCurrentKey() == 0) {
			if (!application.getDocumentController().hasDocument()) {
				source = new String();
			} else {
				Point selection = null;
				if (keepSelection) {
					Caret caret = application.getCaret();
					selection = new Point(caret.getSelectionStart(), caret
							.getSelectionEnd());
				}
				if (!keepSelection) {
					source = application.getDocumentController().exportHtml(
							application.isBodyOnly(), selection,
							application.getEncoding());

					if (application.isBodyOnly()) {
						source = application.getDocumentController().toBodyContent(source);
					}

					source = correctSpelling(source);

				} else {
					source = application.getDocumentController().exportHtml(
							application.isBodyOnly(), selection,
							application.getEncoding());
				}
			}
		} else if (application.getTabbedPane().getCurrentKey() == 1) {
			// In the source tab a selection export is always empty.
			if (keepSelection) {
				source = new String();
			} else {
				String htmlText = ((PageDocument) application.getTabbedPane()
						.getCurrentComponent()).getText();

				htmlText = EntityEscaper.escape(htmlText);

				if (application.isBodyOnly()) {
					htmlText = application.getDocumentController().toBodyContent(htmlText);
				}

				source = correctSpelling(htmlText);
			}
		} else {
			source = new String();
		}

		if (application.isBodyOnly()) {
			source = application.getDocumentController().postProcessBody(source);
		}

		application.getCanvas().setBusy(false);
		System.gc();
		application.getDocumentController().setModified(false);
		if (application.getPageDocument() != null) {
			application.getPageDocument().setModified(false);
		}
		return source;
	}

	/**
	 * Like getHTMLData but without the export check and body post-processing; it still clears the
	 * modified flags.
	 */
	public String getRawHTMLData() {
		String source;
		if (application.getTabbedPane() == null) {
			return "";
		}
		if (application.getTabbedPane().getCurrentKey() == 0) {
			if (!application.getDocumentController().hasDocument()) {
				source = new String();
			} else {
				source = application.getDocumentController().exportHtml(
						application.isBodyOnly(), null,
						application.getEncoding());

			}
		} else if (application.getTabbedPane().getCurrentKey() == 1) {
			source = EntityEscaper.escape(((PageDocument) application.getTabbedPane()
					.getCurrentComponent()).getText());

			if (application.isBodyOnly()) {
				source = application.getDocumentController().toBodyContent(source);
			}

		} else {
			source = new String();
		}

		System.gc();
		application.getDocumentController().setModified(false);
		if (application.getPageDocument() != null) {
			application.getPageDocument().setModified(false);
		}
		return source;
	}

	/**
	 * Gives information if the content of the Bean has changed (the source/export is different from the loaded file).
	 * 
	 * @return true if the content has changed, false otherwise.
	 */
	public boolean hasContentChanged() {
		if (application.getCanvas().isRestricted() && demoExpired) {
			return false;
		} else {
			if (Beans.isDesignTime()) {
				deactivate();
			}

			boolean boo;
			// True if either the WYSIWYG model or the source page has changed. In the source tab,
			// a PageDocument is expected to exist.
			if (application.getTabbedPane().getCurrentKey() == 0) {
				if (application.getPageDocument() != null) {
					boo = (application.getPageDocument().isModified()) ? true
							: application.getDocumentController().isModified();

				} else {
					boo = application.getDocumentController().isModified();

				}
			} else {
				boo = (application.getDocumentController().isModified()) ? true
						: application.getPageDocument().isModified();
			}

			return boo;
		}
	}

	/**
	 * Inserts a custom xml tag at caret position.
	 * 
	 */
	public boolean insertCustomTag(String customTag, String attributes, String bodyText) {
		if (application.getCanvas().isRestricted() && demoExpired) {
			return false;
		}

		application.getDocumentController().insertCustomTag(
				application.getCaret().getSelectionStart(), application.getCaret().getSelectionEnd(),
				customTag, attributes, bodyText);

		if (Beans.isDesignTime()) {
			deactivate();
		}

		setReadOnly(getReadOnly());
		return true;
	}

	/**
	 * Inserts an image at caret position.
	 * <P>
	 * 
	 * @param aLocation
	 *            The String containing the image location.
	 * @return true if an image has been inserted
	 */
	public boolean insertImage(String aLocation) {
		if (application.getCanvas().isRestricted() && demoExpired) {
			return false;
		}

		boolean result = insertImage(aLocation, null, null, null, null);

		if (Beans.isDesignTime()) {
			deactivate();
		}

		setReadOnly(getReadOnly());
		return result;
	}

	/**
	 * Inserts an image at caret position.
	 * <P>
	 * 
	 * @param aLocation
	 *            The String containing the image location.
	 * @param aAltText
	 *            The String containing the image alternative text.
	 * @param aWidth
	 *            The String containing the image width.
	 * @param aHeight
	 *            The String containing the image height.
	 * @param aBorder
	 *            The String containing the image border.
	 * 
	 * @return true if an image has been inserted
	 */
	public boolean insertImage(String aLocation, String aAltText, String aWidth, String aHeight, String aBorder) {
		if (application.getCanvas().isRestricted() && demoExpired) {
			return false;
		}

		boolean result = true;

		if (aLocation == null || aLocation.length() == 0) {
			return false;
		}

		int width = 0;
		int height = 0;
		int border = 0;

		try {
			// The values are parsed in order and the first failure stops the rest, so ("100",
			// null, "2") gives width 100, height 0 and border 0.
			width = Integer.parseInt(aWidth);
			height = Integer.parseInt(aHeight);
			border = Integer.parseInt(aBorder);
		} catch (Exception e) {
			;
		}

		// Images are inserted only in the WYSIWYG tab. An exception during insertion is printed,
		// and true is still returned.
		if (application.getTabbedPane().getCurrentKey() == 0) {
			try {

				if (aAltText != null) {
					aAltText = encode(aAltText);
				}
				String newimg = encode(aLocation);

				application.getDocumentController().insertImage(
						application.getCaret().getSelectionStart(),
						application.getCaret().getSelectionEnd(), newimg, width,
						height, aAltText, border, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			result = false;
		}

		application.getTabbedPane().selectTabByKey(application.getTabbedPane().getCurrentKey());

		if (Beans.isDesignTime()) {
			deactivate();
		}

		setReadOnly(getReadOnly());
		return result;
	}

	/**
	 * Clears all content of the window and create a new window.
	 * <P>
	 * 
	 * @return boolean is true if success.
	 * 
	 */
	public boolean clear() {
		if (application.getCanvas().isRestricted() && demoExpired) {
			return false;
		}

		// In the WYSIWYG tab a new document is created; in the source tab the template text
		// replaces the content.
		if (application.getTabbedPane().getCurrentKey() == 0) {
			application.getUIProxy().newDocument(true, true);

		} else if (application.getTabbedPane().getCurrentKey() == 1) {
			((PageDocument) application.getTabbedPane().getCurrentComponent())
					.setModified(false);
			String htmlText = application.getDocumentController().getTemplate();
			((PageDocument) application.getTabbedPane().getCurrentComponent())
					.setContent("", htmlText);
		}

		application.getTabbedPane().selectTabByKey(application.getTabbedPane().getCurrentKey());

		setReadOnly(getReadOnly());
		return true;
	}

	/**
	 * Returns the stylesheet of the current document.
	 * <P>
	 * 
	 * @return String (STYLE data)
	 */
	public String getStyleSheet() {
		return application.getDocumentController().getStyleSheet();
	}

	/**
	 * Sets the stylesheet of the current document.
	 * <P>
	 * 
	 * @param styleSheet
	 *            STYLE data
	 */
	public void setStyleSheet(String styleSheet) {
		if (application.getCanvas().isRestricted() && demoExpired) {
			return;
		}

		application.getDocumentController().setStyleSheet(styleSheet);

		if (Beans.isDesignTime()) {
			deactivate();
		}
		setReadOnly(getReadOnly());
	}

	/**
	 * a STYLE is added to other styles in current document.
	 * <P>
	 * 
	 * @param styleSheet
	 *            STYLE data
	 */
	public void addStyleSheet(String styleSheet) {
		if (application.getCanvas().isRestricted() && demoExpired) {
			return;
		}

		application.getDocumentController().addStyleSheet(styleSheet);

		if (Beans.isDesignTime()) {
			deactivate();
		}
		setReadOnly(getReadOnly());
	}

	/**
	 * All styles are removed from the document.
	 * <P>
	 */
	public void cleanStyleSheet() {
		if (application.getCanvas().isRestricted() && demoExpired) {
			return;
		}

		application.getDocumentController().removeStyles();

		if (Beans.isDesignTime()) {
			deactivate();
		}
		setReadOnly(getReadOnly());
	}

	/**
	 * Returns the current HTML element at caret position.
	 * <P>
	 * 
	 * @return the current element
	 */
	public String getCurrentElement() {
		if (application.getCanvas().isRestricted() && demoExpired) {
			return null;
		} else {
			String result = application.getDocumentController().getCurrentElement(application.getEncoding());

			if (Beans.isDesignTime()) {
				deactivate();
			}
			return result;
		}
	}

	/**
	 * Returns the content of the current HTML element at caret position.
	 * <P>
	 */
	public String getCurrentElementContent() {
		String result = application.getDocumentController().getCurrentElementContent(application.getEncoding());
		return result;
	}

	/**
	 * Sets the content of the current HTML element at caret position. E.g.:
	 * <P>
	 * setCurrentElementContent("Content to be inserted");
	 */
	public void setCurrentElementContent(String htmlText) {
		// A null from preparation means there is nothing to set.
		htmlText = application.getDocumentController().prepareElementContent(htmlText);
		if (htmlText == null) {
			return;
		}
		htmlText = application.getDocumentController().toBodyContent(htmlText);
		try {
			// In load mode "always" an exception is thrown on purpose so the text goes through
			// repair. A failed repair is dropped silently.
			if (application.getValidator() != null
					&& application.getValidator().getLoadMode().equals("always")) {
				throw new Exception();
			}

			application.getDocumentController().setCurrentElementContent(htmlText);

		} catch (Exception ex) {
			try {
				String htmlText0 = application.getValidator().repair(htmlText, ex
						.getMessage());

				if (htmlText0 == null) {
					htmlText0 = "";
				}
				application.getDocumentController().setCurrentElementContent(htmlText0);

			} catch (Exception e) {
			}
		}

		if (Beans.isDesignTime()) {
			deactivate();
		}
	}

	/**
	 * Returns a Hashtable of current element attributes. E.g:
	 * <P>
	 * 
	 * Hashtable hash = getElementAttributes();<br>
	 * Enumeration enum = hash.keys();<br>
	 * while(enum.hasMoreElements()) {<br>
	 * propName = enum.nextElement();<br>
	 * propValue = hash.get(propName).toString();<br>
	 * }
	 * 
	 * 
	 * <P>
	 */
	public Hashtable getElementAttributes() {
		return application.getDocumentController().getDocument().getCurrentNode().getAttributes();
	}

	public void setElementAttributes(Hashtable ht) {
		application.getDocumentController().setElementAttributes(ht);

	}

	/**
	 * Sets the content of the header tag (&lt;head&gt;). Does nothing in body only mode.
	 * <P>
	 * setHeadElementContent("Content to be inserted");
	 */
	public void setHeadElementContent(String htmlText) {
		// Does nothing in body-only mode, since no head is edited there.
		if (application.isBodyOnly()) {
			return;
		}

		htmlText = application.getDocumentController().prepareHeadContent(htmlText);

		try {
			if (application.getValidator() != null
					&& application.getValidator().getLoadMode().equals("always")) {
				throw new Exception();
			}

			application.getDocumentController().setHeadContent(htmlText);

		} catch (Exception ex) {
			try {
				String htmlText0 = application.getValidator().repair(htmlText, ex
						.getMessage());

				if (htmlText0 == null) {
					htmlText0 = "";
				}
				application.getDocumentController().setHeadContent(htmlText0);

			} catch (Exception e) {
			}
		}

		setCaretOnCanvas();
		if (Beans.isDesignTime()) {
			deactivate();
		}

	}

	/**
	 * Returns the html text contained in head tag (&lt;head&gt;).
	 * <P>
	 */
	public String getHeadElementContent() {
		if (application.isBodyOnly()) {
			return "";
		}

		return application.getDocumentController().getHeadContent(application.getEncoding());
	}

	/**
	 * Places the caret at document start.
	 * <P>
	 */
	public void setCaretAtDocumentStart() {
		editorView.redo();
		application.getDocumentController().moveCaretToEdge(false);

		if (Beans.isDesignTime()) {
			deactivate();
		}
	}

	/**
	 * Places the caret at document end.
	 * <P>
	 */
	public void setCaretAtDocumentEnd() {
		application.getDocumentController().moveCaretToEdge(true);

		if (Beans.isDesignTime()) {
			deactivate();
		}
	}

	/**
	 * Moves the caret onto the editing canvas.
	 * <P>
	 */
	public void setCaretOnCanvas() {
		editorView.redo();
	}

	/**
	 * Sets the tab placement on bottom
	 * <P>
	 */
	public void setTabPlacementOnBottom(boolean onBottom) {
		application.setTabPlacementOnBottom(onBottom);

		if (onBottom) {
			application.getTabbedPane().setTabPlacement(SwingConstants.BOTTOM);
		} else {
			application.getTabbedPane().setTabPlacement(SwingConstants.TOP);
		}
	}

	/**
	 * Gets the current tab placement
	 * <P>
	 */
	public boolean getTabPlacementOnBottom() {
		return application.isTabPlacementOnBottom();

	}

	/**
	 * Sets the read only flag
	 * <P>
	 */
	public void setReadOnly(boolean readOnly) {
		// Unlocking is refused once the demo has ended; listeners are notified in both cases.
		if (readOnly) {
			editorView.setReadOnly(true);

			deactivate();

			editorView.setRulersVisible(true);
		} else if (!demoExpired) {
			editorView.setReadOnly(false);

			editorView.setRulersVisible(false);

			activate();
		}

		if (application.getUIProxy() != null) {
			application.getUIProxy().fireStateChanged(new UIProxyStateEvent(this));
		}

		if (Beans.isDesignTime()) {
			deactivate();
		}
	}

	/**
	 * Gets the current read only status
	 * <P>
	 */
	public boolean getReadOnly() {
		return editorView.isEditable();
	}

	void loadTemplateSource() throws Exception {
		String str = application.getDocumentController().getTemplate();
		application.getCanvas().setReady(false);
		try {
			application.getDocumentController().loadHtml("http://", EntityEscaper.escape(str));
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Sets the Template.
	 * <P>
	 * 
	 * @param template
	 *            html template
	 */
	public void setTemplate(String template) {
		try {
			setTemplate(template, false);
		} catch (Exception e) {
			;
		}
	}

	/**
	 * Gets the Template.
	 * <P>
	 * 
	 * @return html template
	 */
	public String getTemplate() {
		return application.getDocumentController().getTemplate();
	}

	/**
	 * Sets the Template.
	 * <P>
	 * 
	 * @param template
	 *            html template
	 * @param showDialog
	 *            If true, an error is shown in a dialog instead of being thrown.
	 * @exception Exception
	 *                If wrong html is loaded.
	 */
	public void setTemplate(String template, boolean showDialog) throws Exception {
		try {
			if (application.getValidator() != null
					&& application.getValidator().getLoadMode().equals("always")) {
				application.getValidator().check(template);
				throw new Exception();
			}

			application.getDocumentController().checkHtml(template);
			application.getDocumentController().applyTemplate(template);
		} catch (Exception ex) {
			try {
				String htmlText = application.getValidator().repair(template, ex
						.getMessage());

				application.getDocumentController().applyTemplate(htmlText);

			} catch (Exception e) {
				if (showDialog) {
					application.getCanvas().setBusy(false);
					// The dialog shows the message of the first failure, not the repair failure.
					new ErrorDialog(application, "Error", ex.getMessage(),
							ErrorDialog.ERROR).show();
				} else {
					throw e;
				}
			}
			return;
		} finally {
			if (application.getCanvas().isBusy()) {
				application.getCanvas().setBusy(false);
			}
		}
	}

	/**
	 * Sets the Validation Flag.
	 */
	public void setValidationMode(boolean validate) {
		application.getDocumentController().setValidationMode(validate);

	}

	/** Gets the Validation Flag. */
	public boolean getValidationMode() {
		return application.getDocumentController().isValidationMode();
	}

	/** Frees the internal resources of the Bean. */
	protected void releaseResources() {
		// Exceptions are swallowed so a partial release does not reach the caller; afterwards
		// application is null and the bean cannot be used again.
		try {
			removeAll();
			// The timeout thread is interrupted so it stops polling a bean that is being released.
			if(timeoutThread!=null) {
				timeoutThread.interrupt();
			}
			if (editorView != null) {
				editorView.release();
				editorView = null;
			}

			if (tabbedPane != null) {
				tabbedPane.dispose();
				tabbedPane = null;
			}

			if (application != null) {
				application.release();
				application = null;
			}

			if (initListeners != null) {
				initListeners.clear();
				initListeners = null;
			}

			framePanel.removeAll();
			framePanel = null;

			serializer = null;
			wysiwygComponent = null;
			if(timeoutThread!=null) {
				timeoutThread.interrupt();
			}
		} catch (Exception e) {}
	}

	/**
	 * Validates the exported source and repairs it if required. On failure the error is reported and an empty
	 * String is returned.
	 */
	String correctSpelling(String source) {
		try {
			if (application.getValidator() != null
					&& application.getValidator().getExportMode().equals("always")) {
				application.getValidator().check(source);
				throw new Exception();
			}
			if (application.isExportValidation()) {
				application.getDocumentController().validateHtml(source, application
						.isExportValidation());
			}
		} catch (Exception e) {
			try {
				if (application.getValidator() == null
						|| application.getValidator().getExportMode().equals("off")) {
					throw new Exception(e.getMessage());
				} else {
					source = application.getValidator().repairExport(source,
							e.getMessage());

				}
			} catch (Exception e2) {
				source = "";
				application.getErrorHandler().showError(application,
						e2.getMessage());
			}
		}
		return source;
	}

	public Point getFailedWordPos() {
		return application.getDocumentController().getFailedWordPos(application.getCaret().getPosition());
	}

	public Vector getSuggestionWords(int caretPos) {
		return application.getDocumentController().getSuggestionWords(application.getCaret().getPosition(),caretPos);
	}

	/**
	 * Set the Drag and Drop Parameter
	 */
	public void setDragAndDropAction(String s) {
		application.getDocumentController().setDragAndDropAction(s);
	}

	/**
	 * Get the Drag and Drop Parameter
	 */
	public String getDragAndDropAction() {
		return application.getDocumentController().getDragAndDropAction();
	}

	// *********************** EXTERNALIZATION ********************

	private final class Serializer {

		/** This method save the Bean Configuration. */
		public void write(ObjectOutput out) throws IOException {

			// Each String property is written as a presence flag followed by the value, and read
			// must take fields in exactly this order. Booleans, ints and colours follow with no
			// flag.
			if (getCodeBase() != null) {
				out.writeBoolean(true);
				out.writeObject(getCodeBase());
			} else {
				out.writeBoolean(false);
			}
			// getEncoding never returns null, so this flag is always true.
			if (getEncoding() != null) {
				out.writeBoolean(true);
				out.writeObject(getEncoding());
			} else {
				out.writeBoolean(false);
			}
			if (getImageBase() != null) {
				out.writeBoolean(true);
				out.writeObject(getImageBase());
			} else {
				out.writeBoolean(false);
			}
			if (getStyleSheetURL() != null) {
				out.writeBoolean(true);
				out.writeObject(getStyleSheetURL());
			} else {
				out.writeBoolean(false);
			}
			if (getLocaleCode() != null) {
				out.writeBoolean(true);
				out.writeObject(getLocaleCode());
			} else {
				out.writeBoolean(false);
			}
			if (getLocaleURL() != null) {
				out.writeBoolean(true);
				out.writeObject(getLocaleURL());
			} else {
				out.writeBoolean(false);
			}
			if (getTableWidth() != null) {
				out.writeBoolean(true);
				out.writeObject(getTableWidth());
			} else {
				out.writeBoolean(false);
			}
			if (getRowHeight() != null) {
				out.writeBoolean(true);
				out.writeObject(getRowHeight());
			} else {
				out.writeBoolean(false);
			}
			if (getColWidth() != null) {
				out.writeBoolean(true);
				out.writeObject(getColWidth());
			} else {
				out.writeBoolean(false);
			}
			if (getLicenseKey() != null) {
				out.writeBoolean(true);
				out.writeObject(getLicenseKey());
			} else {
				out.writeBoolean(false);
			}
			if (getConfig() != null) {
				out.writeBoolean(true);
				out.writeObject(getConfig());
			} else {
				out.writeBoolean(false);
			}
			out.writeBoolean(getBodyOnly());
			out.writeBoolean(getExportAsNumerical());
			out.writeBoolean(getTableNbspFill());
			out.writeBoolean(getCustomColorsOnly());
			out.writeBoolean(getCustomSymbolsOnly());
			out.writeInt(getMaxUndoRedoSteps());
			out.writeBoolean(getOldFontStyleMode());
			out.writeBoolean(getSmartIndent());
			// A null colour is written as null, and read passes null to the setter.
			out.writeObject(getWindowFaceColor());
			out.writeObject(getTabPaneInactiveColor());
			out.writeObject(getTabPaneActiveColor());
			out.writeObject(getInnerTextColor());
			out.writeObject(getStartUpScreenTextColor());
			out.writeObject(getStartUpScreenBackGroundColor());
			out.writeObject(getDarkEdgeColor());
			out.writeObject(getLightEdgeColor());
			out.writeInt(getNumRows());
			out.writeInt(getNumCols());
			out.writeBoolean(getSourceView());
			out.writeBoolean(getSourceViewWordWrap());
			out.writeBoolean(getNbspFill());

		}

		/** This method restore the Bean Configuration from the Serializable state. */
		public void read(ObjectInput in) throws IOException, ClassNotFoundException {
			if (in.readBoolean())
				setCodeBase((String) in.readObject());
			if (in.readBoolean())
				setEncoding((String) in.readObject());
			if (in.readBoolean())
				setImageBase((String) in.readObject());
			if (in.readBoolean()) {

				// Exceptions from these setters are ignored so the remaining fields are still read
				// in order.
				try {
					setStyleSheetURL((String) in.readObject());
				} catch (Exception e) {
					;
				}
			}
			if (in.readBoolean()) {

				try {
					setLocaleCode((String) in.readObject());
				} catch (Exception e) {
					;
				}
			}
			if (in.readBoolean()) {
				try {
					setLocaleURL((String) in.readObject());
				} catch (Exception e) {
					;
				}
			}
			if (in.readBoolean())
				setTableWidth((String) in.readObject());
			if (in.readBoolean())
				setRowHeight((String) in.readObject());
			if (in.readBoolean())
				setColWidth((String) in.readObject());
			if (in.readBoolean()) {
				try {
					setLicenseKey((String) in.readObject());
				} catch (Exception e) {
					;
				}

			}
			if (in.readBoolean())
				try {
					setConfig((String) in.readObject());
				} catch (Exception e) {
					;
				}
			setBodyOnly(in.readBoolean());
			setExportAsNumerical(in.readBoolean());
			setTableNbspFill(in.readBoolean());
			setCustomColorsOnly(in.readBoolean());
			setCustomSymbolsOnly(in.readBoolean());
			setMaxUndoRedoSteps(in.readInt());
			setOldFontStyleMode(in.readBoolean());
			setSmartIndent(in.readBoolean());
			setWindowFaceColor((Color) in.readObject());
			setTabPaneInactiveColor((Color) in.readObject());
			setTabPaneActiveColor((Color) in.readObject());
			setInnerTextColor((Color) in.readObject());
			setStartUpScreenTextColor((Color) in.readObject());
			setStartUpScreenBackGroundColor((Color) in.readObject());
			setDarkEdgeColor((Color) in.readObject());
			setLightEdgeColor((Color) in.readObject());
			setNumRows(in.readInt());
			setNumCols(in.readInt());
			setSourceView(in.readBoolean());
			setSourceViewWordWrap(in.readBoolean());
			setNbspFill(in.readBoolean());
		}
	}

	// *********************** INNER CLASSES ********************

	/**
	 * Waits for the startup timeout and then locks the editor if no valid license key has been set.
	 */
	private static class TimeoutThread extends Thread {
		private int delay=0;
		private final EditorBean el;

		/**
		 * Sleeps STARTUP_TIMEOUT, then polls every 100 ms until the bean is initialized and the
		 * canvas has a display. Any exception during polling ends the thread without locking.
		 */
		public void run() {
			try {
				sleep(delay);
			} catch (InterruptedException e) {
				// ignore
			}
			try {
				while (!isInterrupted() && (!el.initialized || el.application.getCanvas().getDisplay() == null)) { 
		    		try {
					    sleep(100);
				    } catch (InterruptedException e) {
					     // ignore
				    }
				}
			}catch(Exception e){
				return;
			}
			
			if(isInterrupted()) {
				return;
			}
			
			// With no key set or an invalid key, the editor is locked: read-only, tabs disabled,
			// editing off, and demoExpired set, which the public guards check.
			if ((!el.licenseKeySet || !el.licenseValid) && el.editorView != null) {
				el.editorView.setRulersVisible(false);

				el.editorView.setReadOnly(true);

				el.deactivate();

				el.application.getCanvas().disableEditing();
				el.demoExpired = true;
			}
		}
		
		TimeoutThread(EditorBean bean, int time) {
			el=bean;
			delay=0;
			delay=time;
			start();
		}
	}

	static class AccessibleEditorBean extends AccessibleJComponent {

		private final EditorBean el;

		AccessibleEditorBean(EditorBean pEl) {
			// AccessibleJComponent is an inner class of JComponent, so the qualified super call
			// binds it to the given bean.
			pEl.super();

			el = pEl;
		}

	}

	static class FramePanel extends Container implements FocusListener {

		private final EditorBean el;

		public FramePanel(EditorBean pEl) {
			super();

			el = pEl;

			GridBagLayout gridbag = new GridBagLayout();
			this.setLayout(gridbag);

			// The canvas takes all extra space in column 0; the ExportWorker in column 1 keeps its
			// own width and fills the height.
			GridBagConstraints gridc = new GridBagConstraints();
			gridc.insets = new Insets(0, 0, 0, 0);
			gridc.gridx = 0;
			gridc.gridy = 0;
			gridc.weightx = 1.0;
			gridc.weighty = 1.0;
			gridc.fill = GridBagConstraints.BOTH;
			gridbag.setConstraints(el.application.getCanvas(), gridc);
			this.add(el.application.getCanvas());

			ExportWorker worker = new ExportWorker(el.application.getCanvas(), 0, 0);

			gridc.insets = new Insets(0, 0, 0, 0);
			gridc.gridx = 1;
			gridc.gridy = 0;
			gridc.weightx = 0.0;
			gridc.weighty = 0.0;
			gridc.fill = GridBagConstraints.VERTICAL;
			gridbag.setConstraints(worker, gridc);
			this.add(worker);

			el.application.getTabbedPane().setExportWorker(worker);
		}

		/**
		 * Two pixels on every side to match the bevel in paint; the bottom inset is 0 when the
		 * bottom border is hidden.
		 */
		public Insets getInsets() {
			if (el.application == null) {
				return new Insets(2, 2, 2, 2);
			} else {
				return !el.application.isBottomBorderHidden() ? new Insets(2, 2, 2, 2)
						: new Insets(2, 2, 0, 2);
			}
		}

		public void requestFocus() {
			el.application.getCanvas().requestFocus();
		}

		public void focusGained(FocusEvent e) {
		}

		public void focusLost(FocusEvent e) {
			el.application.getCanvas().onFocusLost();
		}

		public void resetFocus() {
			el.application.getCanvas().resetFocus();
		}

		/**
		 * Draws a two-pixel bevel: dark shadow and shadow on the top and left, light highlight and
		 * highlight on the right, and the bottom lines only while the bottom border is shown.
		 */
		public void paint(Graphics g) {
			super.paint(g);

			Dimension size = getSize();
			g.setColor(el.application.getWindowSettings().getDarkShadowColor());
			g.drawLine(0, 0, 0, size.height - 1);
			g.drawLine(0, 0, size.width - 1, 0);
			g.setColor(el.application.getWindowSettings().getLightHighlightColor());

			g.drawLine(size.width - 1, 0, size.width - 1, size.height - 1);
			g.setColor(el.application.getWindowSettings().getShadowColor());
			g.drawLine(1, 1, 1, size.height - 1);
			g.drawLine(1, 1, size.width - 2, 1);

			g.setColor(el.application.getWindowSettings().getHighlightColor());
			g.drawLine(size.width - 2, 1, size.width - 2, size.height - 1);

			if (!el.application.isBottomBorderHidden()) {
				g.drawLine(0, size.height - 2, size.width - 2, size.height - 2);
				g.setColor(el.application.getWindowSettings().getLightHighlightColor());
				g.drawLine(0, size.height - 1, size.width - 1, size.height - 1);
			}
		}
	}
}
