package com.dallator.eop.japplet;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.EditorBean2;
import com.dallator.eop.bean.tabs.TabbedEditorPane;
import com.dallator.eop.editor.EditorEvent;
import com.dallator.eop.editor.EditorEventListener;
import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.ISwingEditorApplet;
import com.dallator.eop.editor.PropertySource;
import com.dallator.eop.editor.TaskListener;
import com.dallator.eop.editor.util.CharsetUtil;
import com.dallator.eop.editor.util.ColorParser;
import com.dallator.eop.editor.util.ImageUtil;
import com.dallator.eop.editor.util.StreamUtil;
import com.dallator.eop.editor.util.UrlResolver;
import com.dallator.eop.editor.util.Version;
import com.dallator.eop.japplet.actions.ActionXmlHandler;
import com.dallator.eop.japplet.actions.EditorToolBar;
import com.dallator.eop.japplet.actions.MenuBuilder;
import com.dallator.eop.japplet.config.CombinedConfigParser;
import com.dallator.eop.japplet.config.UiConfigParser;
import com.dallator.eop.japplet.constants.EditorController;
import com.dallator.eop.japplet.script.AsyncScriptInvoker;

import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import netscape.javascript.JSObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Java Applet class representing an instance of the Java edit-on Pro editor.
 * The applet is configured using the PARAM attributes embedded within the
 * &lt;APPLET&gt; tag and provides the API that is called from JavaScript.
 */
public class SwingEditorApplet extends JApplet implements ISwingEditorApplet, TaskListener {

    private String version = new Version("eop.version", StreamUtil.findResource("build.info")).toString();

    private EditorBean2 editorBean;
    private boolean painted = false;
    // default is original background color
    private Color startupBackground;
    // default is original foreground color
    private Color startupForeground;

    // SplashScreen first line
    private String errorMessage;
    // SplashScreen second line
    private String errorDetail;
    // errors occured during post requests to server
    private String postErrorMessage;

    private Hashtable eventHandlers = new Hashtable();

    // JavaScript object name
    private String jsObjectName = "";
    // the splash screen has been displayed, also used when errors occur
    private boolean startupScreenShown = false;

    // the thread that updates the ProgressBar
    private Thread progressThread;
    // The init() Thread
    private Thread initThread;
    // delay for heartbeat
    private int heartbeatDelay = 60000;
    // the heartbeat thread; destroy() interrupts it, which ends its loop
    private Thread heartbeatThread = null;
    // Panel holding the EditorBean and ToolBar
    private JPanel editorPanel;
    // Frame for Standalone mode
    private JFrame standaloneFrame;
    private JProgressBar progressBar;
    // When Applet moved into a window
    private boolean standAlone = false;
    // Toolbar holding all the tool buttons
    private EditorToolBar toolBar = null;
    private JMenuBar menuBar;
    private EditorController controller = null;
    private boolean readOnlyApi = true;
    private boolean operationBusy = false;
    // When init has finished
    private boolean initFinished = false;
    // WYSIWYG Mode is active
    boolean wysiwygOnly = false;
    // Standalone size
    private int standaloneHeight;
    private int standaloneWidth;

    private String startupDocument = "";

    // Flags signal when the license, config or parameter are read
    private boolean licenseChecked;
    private boolean paramsLoaded;
    private boolean configRead;
    private boolean menusBuilt;
    private boolean beanReady;
    private boolean editorCreated = false;

    // ends the progress bar thread
    private boolean initFailed = false;
    // Are config and UIConfig combined?
    private boolean combinedConfig = false;
    // Steps for progress bar
    private int progressSteps = 0;
    private static final int PROGRESS_PHASES = 6;
    private static final int PROGRESS_STEP = 5;
    private static final int PROGRESS_MAX = PROGRESS_PHASES * PROGRESS_STEP;
    private String currentTask = "";

    // debug output
    private boolean debugEnabled = false;
    private boolean macOs = false;
    private String pendingValue = "";
    private JButton leaveButton;

    // JavaScript window object of the browser
    private JSObject jsWindow = null;
    public Object jsLock = new Object();

    EditorEventListener titleUpdater = null;
    private boolean initErrorPending = false;

    Class appletClass = SwingEditorApplet.class;

    private static final String PRODUCT_NAME = "edit-on\u00ae";

    Exception initException;

    /**
     * The local context key to access persistent state values
     */
    private String appletContextKey;

    Rectangle linkBounds = null;
    String[] linkParts = null;
    /* Link displayed in Applet Message */
    String vendorUrl = "http://www.vendor.example";
    /* Contains the position where the text around the vendorUrl should be drawn */
    Point linkOrigin = null;

    MenuBuilder menuBuilder;

    private String lookAndFeelClass = null;

    /**
     * Creates an instance of an Java edit-on Pro editor Applet.
     */
    public SwingEditorApplet() {

        this.addFocusListener(new FocusAdapter() {

            @Override
            public void focusGained(FocusEvent e) {
                if ((macOs) && focusPending) {
                    switchLookAndFeel(lookAndFeelClass);
                    focusPending = false;
                    editorBean.refreshView();
                } else {
                    if (!standAlone) {
                        editorBean.requestFocus();
                    }
                }
            }
        });
    }

    /**
     * Focus request control flag
     */
    private boolean focusPending = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public String getParameter(String name) {
        String val = super.getParameter(name);
        if (val != null) {
            if (editorBean != null) {
                editorBean.setProperty(name, val);
            }
        }
        return val;
    }

    /**
     * Returns a short description about the entity
     */
    @Override
    public String getAppletInfo() {
        return version;
    }

    private void logDebug(String msg) {
        if (debugEnabled) {
            if (msg == null) {
                System.out.print("Debug output at ");
            } else {
                System.out.print(msg);
            }
            Date date = new Date();
            StringBuffer output = new StringBuffer();
            try {
                SimpleDateFormat formatter = (SimpleDateFormat) DateFormat.getTimeInstance();
                formatter.applyPattern("");
                output = formatter.format(date, output, new FieldPosition(DateFormat.DATE_FIELD));
            } catch (Exception e) {
                output.append(DateFormat.getTimeInstance().format(date));
            }
            System.out.println("" + output + "" + Thread.currentThread().getName());
        }

    }

    public void setDebug(boolean debug) {
        debugEnabled = debug;
    }


    /**
     * Method initializes the Java edit-on Pro editor Applet.
     */
    @Override
    public void init() {

        if (hasParameter("DEBUG")) {
            debugEnabled = Boolean.valueOf(getParameter("DEBUG")).booleanValue();
        }

        String look = getParameter("LOOKANDFEEL");
        if (hasParameter("LOOKANDFEEL") && look != null) {

            try {
                ImageUtil.openStreamQuietly(getClass().getResource("/com/dallator/eop/bean/icons/autocolor.gif"), false);
                UIManager.put("ClassLoader", SwingEditorApplet.class.getClassLoader());
                UIManager.setLookAndFeel(createLookAndFeel(look));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        logDebug("init called");

        // check if running on Mac OS
        try {
            if (System.getProperty("os.name").toLowerCase().indexOf("mac") != -1) {
                macOs = true;
            } else {
                macOs = false;
            }

        } catch (Exception ee) {
            ee.printStackTrace();
        }

        String localeURL = null;
        String locale = null;

        // creating progressbar
        createProgressBar();
        try {

            // creating editor bean
            editorCreated = false;
            currentTask = "Loading locale";


            logDebug(currentTask + " started");
            try {
                String name = "";
                if (hasParameter(name)) {
                    localeURL = getParameter(name);
                    try {
                        URL twURL = new URL(getCodeBase(), localeURL);

                        localeURL = twURL.toString();
                    } catch (Exception e) {
                        errorMessage = "The following Exception was thrown when parsing Locale:";
                        errorDetail = e.toString();
                        throw (e);
                    }

                } else {
                    locale = "";
                    name = "LOCALE";
                    if (hasParameter(name)) {
                        locale = getParameter(name);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                errorMessage = "The following Exception was thrown when parsing Locale:";
                errorDetail = e.toString();

            }
            String dtdBase = null;
            String name = "DTDBASE";
            if (hasParameter(name)) {
                dtdBase = getParameter(name);
            }

            String templateFile = null;
            name = "TEMPLATEURL";
            if (hasParameter(name)) {
                String templateURL = getParameter(name);
                try {
                    URL twURL = new URL(getCodeBase(), templateURL);
                    templateFile = twURL.toString();
                } catch (Exception e) {
                    errorMessage = "The Following Exception was thrown when loading Template default.";
                    errorDetail = e.toString();
                    throw (e);
                }
            }

            String codebase = getCodeBase().toString();

            logDebug("editor bean created");

            if (localeURL != null) {
                editorBean = new EditorBean2(codebase, null, localeURL, templateFile, dtdBase);
                editorBean.setProperty("LOCALEURL", localeURL);
                editorBean.setToolbarVisible(true);
            } else {
                if (locale != null) {
                    editorBean = new EditorBean2(codebase, locale, null, templateFile, dtdBase);
                    editorBean.setProperty("LOCALE", locale);
                    if (hasParameter("LOCALE")) {
                        editorBean.setAutoSave(true);
                    }
                } else {
                    editorBean = new EditorBean2(codebase, null, null, templateFile, dtdBase);
                }
            }

            editorBean.setDocumentText(getCodeBase().toString());
            editorBean.setTitle(getDocumentBase().toString());
            // used to inform EditorBean that it is handling an applet
            editorBean.setApplet(this);
            editorBean.setDocumentName(version);

            // check for possible Error during Bean init
            String[] str = editorBean.getTextPair();

            if (str[0] != null || str[1] != null) {
                errorMessage = str[0];
                errorDetail = str[1];
                throw new Exception("loading applet error");
            }
            editorBean.setContent(this);

            editorBean.setSearchEnabled(true);

            if (templateFile != null) {
                editorBean.setProperty("TEMPLATEURL", templateFile);
                editorBean.setStyle(templateFile);
            }
            editorCreated = true;
            progressSteps++;

            controller = new EditorController(editorBean, this);

            try {
                String name2 = "OEMSERVLETPATH";
                if (hasParameter(name2)) {
                    editorBean.removeItem(getParameter(name2));
                }

                licenseChecked = false;
                currentTask = "Loading license key";

                logDebug(currentTask + " started");
                // Sets License key if found
                String licenseURL = "LICENSEKEY";

                if (hasParameter(licenseURL)) {
                    String keyData = null;
                    try {
                        keyData = editorBean.loadText(new URL(getCodeBase(), getParameter(licenseURL)).toString());
                    } catch (Exception e) {
                    }
                    try {
                        editorBean.setLicenseKey(keyData);
                    } catch (Exception ignore) {
                        editorBean.getSelectionModel().setVisible(false);
                    }

                }


                getRootPane().putClientProperty("defeatSystemEventQueueCheck", Boolean.TRUE);

                controller.loaded = false;

                licenseChecked = true;
                progressSteps++;

            } catch (Exception e) {
                throw e;
            }

            // reading Parameters
            readParams();

            // end of the init
            initFinished = true;

        } catch (Exception e) {
            e.printStackTrace();

            initFailed = true;
            startupScreenShown = true;
            initFinished = true;
            return;
        }

        return;
    }

    void setInitException(Exception initEx) {
        initException = initEx;
    }

    private void addKeyBindings() {
        if (editorBean.getDocumentModel() != null) {
            editorBean.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.CTRL_MASK), EditorSettings.ACTION_FOCUS_TAB_PANEL, true);
            editorBean.addAction(EditorSettings.ACTION_FOCUS_TAB_PANEL, new TabPanelFocusAction("tabpanel", editorBean.getDocumentModel()));
        }
        if (toolBar != null) {
            editorBean.bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_MASK), EditorSettings.ACTION_FOCUS_TOOLBAR, true);
            editorBean.addAction(EditorSettings.ACTION_FOCUS_TOOLBAR, new ToolBarFocusAction("toolbar", toolBar));
        }
    }

    /**
     * Activates a seat license if possible. Otherwise the license is marked as invalid and the demo mode message is set.
     */
    private void checkActivation() throws Exception {
        String licenseFilePath = controller.getLicenseFilePath(editorBean.getSelectionModel().getLabel());
        File licFile = new File(licenseFilePath);
        if (editorBean.getSelectionModel().getVersion() != null) {
            if (editorBean.getSelectionModel().getVersion().equalsIgnoreCase("Seat")) {
                if (!editorBean.getSelectionModel().isHidden()) {

                    if (!licFile.exists()) {
                        if (JOptionPane.showConfirmDialog(this,
                                editorBean.getLangBase().getString(
                                        "Q1_ACTIVATE_DLG_MSG1") + " \n "
                                        + editorBean.getLangBase().getString("Q1_ACTIVATE_DLG_MSG2"),
                                editorBean.getLangBase().getString("QUESTION_TTL"),
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.INFORMATION_MESSAGE) == JOptionPane.YES_OPTION) {
                            try {
                                this.repaint();
                                controller.activateLicense(false);
                            } catch (Exception ex) {
                                String[] errors = editorBean.getTextPair();

                                if (errors == null) {
                                    editorBean.getSelectionModel().setTitle(ex.toString() + "\n" + editorBean.getLangBase().getString("DEMOMODE"));
                                } else {
                                    editorBean.getSelectionModel().setTitle(errors[0] + "\n" + errors[1] + "\n" + editorBean.getLangBase().getString("DEMOMODE"));
                                }
                                editorBean.getSelectionModel().setVisible(false);
                            }

                        } else {
                            editorBean.getSelectionModel().setVisible(false);
                            editorBean.getSelectionModel().setTitle(editorBean.getLangBase().getString(
                                    "NOT_ACTIVATE_MSG1") + "\n" + editorBean.getLangBase().getString(
                                    "NOT_ACTIVATE_MSG2") + "\n" + editorBean.getLangBase().getString("DEMOMODE"));
                        }

                    } else {
                        BufferedReader br1 = new BufferedReader(new FileReader(licFile));
                        String str;
                        Object codeStr = null;
                        String s = null;
                        StringBuffer sb = new StringBuffer();

                        do {

                            str = br1.readLine();
                            if (str != null) {
                                sb.append(str);
                            }
                        } while (str != null);
                        br1.close();

                        s = sb.toString();

                        int result = controller.checkLicense(s);

                        if (result != 1) {

                            if (JOptionPane.showConfirmDialog(this,
                                    editorBean.getLangBase().getString(
                                            "Q2_ACTIVATE_DLG_MSG1") + "\n"
                                            + editorBean.getLangBase().getString("Q2_ACTIVATE_DLG_MSG2"),
                                    editorBean.getLangBase().getString("QUESTION_TTL"),
                                    JOptionPane.YES_NO_OPTION,
                                    JOptionPane.INFORMATION_MESSAGE) == JOptionPane.YES_OPTION) {
                                try {
                                    this.repaint();
                                    if (result == 16) {
                                        controller.activateLicense(false);
                                    } else if (result == 17) {
                                        controller.activateLicense(s);
                                    }

                                } catch (Exception ex1) {
                                    editorBean.getSelectionModel().setVisible(false);
                                    editorBean.getSelectionModel().setTitle(ex1.getMessage() + "\n" + editorBean.getLangBase().getString("DEMOMODE"));
                                }

                            } else {
                                editorBean.getSelectionModel().setVisible(false);
                                editorBean.getSelectionModel().setTitle(editorBean.getLangBase().getString(
                                        "KEYINVALID") + "\n" + editorBean.getLangBase().getString("KEYACTIVATION") + "\n" + editorBean.getLangBase().getString(
                                        "DEMOMODE"));
                            }

                        }

                    }
                }
            }
        }
    }

    /**
     * Set a context key to hold the temporary state information, which
     * represents the editor content as well as external resources.
     * If a stored state is found for the key, the user is asked whether it should be restored.
     *
     * @param key the local context key to access the temporary state information.
     */
    public void setAppletContextKey(final String key) {
        if (operationBusy || editorBean.isDiffMode()) {
            return;
        }
        operationBusy = true;
        try {

            if (null != key && null != appletContextKey && 0 >= appletContextKey.length()) {
                appletContextKey = key;
                DocumentStore store;
                if (0 < key.length() && null != (store = DocumentStore.load(appletContextKey, getAppletContext()))) {
                    Object[] options = {editorBean.getLangBase().getString(
                            "BTN_OK"), editorBean.getLangBase().getString("BTN_CANCEL")};

                    if (JOptionPane.showOptionDialog(this, editorBean.getLangBase().getString("CC_QUESTION"), editorBean.getLangBase().getString("CC_TITLE"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]) == JOptionPane.YES_OPTION) {
                        // Handle Data changes
                        if (editorBean.isDiffMode()) {
                            editorBean.undoLastChange();
                        }
                        editorBean.restoreState(store);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            operationBusy = false;
        }
    }

    /**
     * The asynchronous variant of <code>setAppletContextKey</code>.
     *
     * @param key      the local context key is used to access the persistent state information of the editor
     * @param callback the JavaScript callback
     */
    public void setAppletContextKeyAsync(String key, String callback) {
        createAsynchronousJSThread(callback, new Class[]{String.class}, new Object[]{key}, "setAppletContextKey", false);

    }


    /**
     * Scans the PARAM properties for the applet and starts the thread that
     * configures the applet using the user specified parameters.
     */
    private synchronized void readParams() {
        paramsLoaded = false;
        currentTask = "Reading Param";
        logDebug(currentTask + " started");
        // get startup background color
        String param = "";
        startupBackground = getBackground();

        if (hasParameter(param)) {
            Color color = ColorParser.parseColor(getParameter(param));
            if (color != null) {
                startupBackground = color;
            }
        }

        // get startup foreground color
        param = "STARTUPSCREENTEXTCOLOR";
        startupForeground = getForeground();
        if (hasParameter(param)) {
            Color color = ColorParser.parseColor(getParameter(param));
            if (color != null) {
                startupForeground = color;
            }
        }

        param = "";
        if (hasParameter(param)) {
            startupDocument = getParameter(param);
        }

        initThread = new Thread() {
            @Override
            public void run() {
                logDebug("init thread started");
                try {
                    String name3 = "OEMSERVLETPATH";

                    if (hasParameter(name3)) {
                        editorBean.removeItem(getParameter(name3));
                    }

                    if (hasParameter("CONTENTCACHING") && getParameter("CONTENTCACHING").equals("true")) {
                        appletContextKey = "";
                    }


                    String param = "COMBINEDCONFIGURL";

                    if (hasParameter(param)) {
                        try {
                            combinedConfig = true;
                            configRead = false;
                            URL twURL = new URL(getCodeBase(), getParameter(param));
                            String txt = editorBean.loadSource(twURL.toString(), null);
                            CombinedConfigParser ccp = new CombinedConfigParser(txt);

                            String[] configs = ccp.parse();

                            String config = configs[0];
                            String uiConfig = configs[1];
                            editorBean.setConfigFile(config);
                            editorBean.setUiConfig(uiConfig);

                            configRead = true;
                            progressSteps++;
                            applyStoredColors();
                            menusBuilt = false;

                            menuBuilder = new MenuBuilder(editorBean, controller);

                            UiConfigParser uiConfigParser = new UiConfigParser(uiConfig, controller);
                            uiConfigParser.setMenubarHandler(menuBuilder);
                            uiConfigParser.setActionsHandler(new ActionXmlHandler(editorBean, controller));
                            uiConfigParser.setContextMenuHandler(new com.dallator.eop.bean.action.MenuBuilder(editorBean.getLangBase(), editorBean.getStyleManager()));

                            toolBar = new EditorToolBar(controller, uiConfig, editorBean.getLangBase(), editorBean);
                            uiConfigParser.setToolbarHandler(toolBar.getItemSource());
                            uiConfigParser.parse();
                            if (toolBar.getToolBar().getComponentCount() == 0) {
                                toolBar = null;
                            }

                            menuBar = menuBuilder.getMenuBar();
                            setJMenuBar(menuBar);
                            Component wyPanel = null;
                            setInternalAcceleratorsEnabled(new Boolean(false));
                            if (editorBean.getLicenseStatus().equalsIgnoreCase("enabled")) {
                                setInternalAcceleratorsEnabled(new Boolean(true));
                            }
                            editorBean.addBeanListener(menuBuilder);

                            menusBuilt = true;
                            progressSteps++;
                        } catch (FileNotFoundException e) {
                            errorMessage = "Combined configuration file not found.";
                            errorDetail = e.getMessage();
                            initErrorPending = true;
                            throw e;
                        } catch (Exception e) {
                            e.printStackTrace();
                            errorMessage = "The Following Exception was thrown when parsing UI File";
                            errorDetail = e.getMessage();
                            initErrorPending = true;
                            throw e;
                        }
                    }


                    editorBean.initDocument();
                    editorBean.initComponents();

                    // getting icon repository
                    param = "ICONREPOSITORYURL";

                    if (hasParameter(param)) {

                        editorBean.setIconRepository(getParameter(param));
                    }

                    // getting general config parameter
                    loadConfig();

                    String lic = editorBean.getLicenseKey();
                    if (lic == null || lic.trim().length() == 0) {
                        String keyData = null;
                        try {
                            keyData = editorBean.loadText(new URL(getCodeBase(), "licensekey.xml").toString());
                        } catch (Exception ee) {
                        }
                        editorBean.setLicenseKey(keyData);
                    }

                    try {
                        checkActivation();
                    } catch (Exception ex1) {}
                    if (!combinedConfig) {
                        applyStoredColors();
                    }

                    applyFlagFromParam();

                    param = "STYLESHEETURL";

                    if (hasParameter(param)) {
                        try {
                            editorBean.setSourceUrl(new URL(getCodeBase(),
                                    getParameter(param)).toString());
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                    }

                    param = "CUSTOMFIELD";

                    if (hasParameter(param)) {
                        editorBean.setDocumentPath(getParameter(param));
                    }

                    param = "EXPORTASNUMERICAL";

                    if (hasParameter(param)) {
                        editorBean.setExportAsNumerical(Boolean.valueOf(getParameter(param)).booleanValue());
                    }

                    param = "ENCODING";

                    if (hasParameter(param)) {
                        editorBean.setDefaultEncoding(getParameter(param));
                    }

                    param = "NEWDOCUMENTDIALOG";

                    if (hasParameter(param)) {

                        try {
                            editorBean.setNewDocumentDialog(Boolean.valueOf(getParameter(param)));
                        } catch (Exception ee) {
                        }
                    }


                    // register the applet as listener

                    editorBean.attachListener(SwingEditorApplet.this);


                    param = "ONEDITORLOADED";

                    setEventHandler(param,
                            (hasParameter(param))
                                    ? getParameter(param)
                                    : editorBean.getTemplateName());


                    param = "ONDATALOADED";

                    setEventHandler(param,
                            (hasParameter(param))
                                    ? getParameter(param)
                                    : editorBean.getFindText());

                    param = "ONDATAPOSTED";

                    setEventHandler(param,
                            (hasParameter(param))
                                    ? getParameter(param)
                                    : editorBean.getReplaceText());

                    param = "ONDATAPOSTEDERROR";

                    setEventHandler(param,
                            (hasParameter(param))
                                    ? getParameter(param)
                                    : editorBean.getPathSeparator());

                    param = "ONEDITORFOCUSED";

                    setEventHandler(param,
                            (hasParameter(param))
                                    ? getParameter(param)
                                    : editorBean.getOnEditorFocusedHandler());

                    // Track Changes handlers

                    param = "ONACCEPTINSERTIONFINISHED";

                    setEventHandler(param,
                            (hasParameter(param))
                                    ? getParameter(param)
                                    : editorBean.getAuthorName());

                    param = "ONREJECTINSERTIONFINISHED";

                    setEventHandler(param,
                            (hasParameter(param))
                                    ? getParameter(param)
                                    : editorBean.getDateText());

                    param = "ONACCEPTDELETIONFINISHED";

                    setEventHandler(param,
                            (hasParameter(param))
                                    ? getParameter(param)
                                    : editorBean.getNodeName());
                    param = "ONREJECTDELETIONFINISHED";

                    setEventHandler(param,
                            (hasParameter(param))
                                    ? getParameter(param)
                                    : editorBean.getWorkingCopy());
                    param = "ONACCEPTFORMATFINISHED";

                    setEventHandler(param,
                            (hasParameter(param))
                                    ? getParameter(param)
                                    : editorBean.getStatusText());
                    param = "ONREJECTFORMATFINISHED";

                    setEventHandler(param,
                            (hasParameter(param))
                                    ? getParameter(param)
                                    : editorBean.getFontFamily());

                    param = "ONACCEPTALLFINISHED";

                    setEventHandler(param,
                            (hasParameter(param))
                                    ? getParameter(param)
                                    : editorBean.getInfoText());

                    param = "ONREJECTALLFINISHED";

                    setEventHandler(param,
                            (hasParameter(param))
                                    ? getParameter(param)
                                    : editorBean.getBaseName());

                    param = "ONDIFFFINISHED";

                    setEventHandler(param,
                            (hasParameter(param))
                                    ? getParameter(param)
                                    : editorBean.getKeyboardLayout());
                    param = "ONTRACKCHANGES";
                    setEventHandler(param,
                            (hasParameter(param))
                                    ? getParameter(param)
                                    : editorBean.getUserText());
                    param = "ONACCEPTSELECTEDCHANGESFINISHED";
                    setEventHandler(param,
                            (hasParameter(param))
                                    ? getParameter(param)
                                    : editorBean.getTitleText());
                    param = "ONREJECTSELECTEDCHANGESFINISHED";
                    setEventHandler(param,
                            (hasParameter(param))
                                    ? getParameter(param)
                                    : editorBean.getDescription());

                    // selection and change handlers
                    param = "ONCHANGE";
                    setEventHandler(param,
                            (hasParameter(param))
                                    ? getParameter(param)
                                    : editorBean.getCodeText());

                    param = "ONSELECTIONCHANGE";
                    setEventHandler(param,
                            (hasParameter(param))
                                    ? getParameter(param)
                                    : editorBean.getMarkupText());

                    param = "ONHTMLDATAINSERTED";
                    setEventHandler(param,
                            (hasParameter(param))
                                    ? getParameter(param)
                                    : editorBean.getHelpText());

                    param = "ONSETTEMPLATE";
                    setEventHandler(param,
                            (hasParameter(param))
                                    ? getParameter(param)
                                    : editorBean.getCustomText());

                    param = "ONCLEANUPERROR";
                    setEventHandler(param,
                            (hasParameter(param))
                                    ? getParameter(param)
                                    : "");

                    // special parameters for loading and redirection
                    param = "SETHTMLDATAURL";
                    if (hasParameter("SETHTMLDATAURL")) {
                        editorBean.getProperties().put("setHTMLDataURL", getParameter(param));
                    }

                    param = "SET_OK_URL";

                    if (hasParameter("SET_OK_URL")) {
                        setSetOKURL(getParameter(param));
                    }

                    param = "SET_OK_TARGET";

                    if (hasParameter("SET_OK_TARGET")) {
                        setSetOKTarget(getParameter(param));
                    }

                    param = "SET_ERROR_URL";

                    if (hasParameter("SET_ERROR_URL")) {
                        setSetErrorURL(getParameter(param));
                    }

                    param = "SET_ERROR_TARGET";

                    if (hasParameter("SET_ERROR_TARGET")) {
                        setSetErrorTarget(getParameter(param));
                    }


                    String urlParam;
                    if ((null == appletContextKey) && (null != (urlParam = (String) editorBean.getProperties().get("setHTMLDataURL"))) &&
                            (0 < urlParam.trim().length())) {
                        try {
                            new Thread() {
                                @Override
                                public void run() {
                                    boolean loop = true;

                                    while (loop) {
                                        if (controller.loaded) {
                                            try {
                                                editorBean.loadDocument((String) editorBean.getProperties().get(
                                                        "setHTMLDataURL"));
                                                showDocumentAt(getSetOKURL(), getSetOKTarget());
                                            } catch (FileNotFoundException e1) {
                                                showDocumentAt(getSetErrorURL(), getSetErrorTarget());
                                                e1.printStackTrace();
                                            } catch (IOException e1) {
                                                showDocumentAt(getSetErrorURL(), getSetErrorTarget());
                                                e1.printStackTrace();
                                            } catch (Exception e2) {
                                                e2.printStackTrace();
                                            }

                                            loop = false;
                                        } else {
                                            try {
                                                sleep(100);
                                            } catch (InterruptedException e) {
                                            }
                                        }
                                    }
                                }
                            }.start();
                        } catch (Exception ee) {
                        }

                    }

                    if (hasParameter("HEARTBEATURL")) {
                        try {
                            heartbeatThread = new Thread() {
                                @Override
                                public void run() {

                                    boolean loop = true;

                                    while (loop) {
                                        try {
                                            URL twURL = new URL(getCodeBase(), getParameter("HEARTBEATURL"));

                                            URLConnection connection = UrlResolver.asUrl(twURL).openConnection();
                                            if (getCookie() != null) {
                                                connection.setRequestProperty("Cookie", getCookie());
                                            }

                                            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            if (hasParameter("HEARTBEATINTERVAL") && (Integer.parseInt(getParameter("HEARTBEATINTERVAL")) > 0)) {
                                                sleep(Integer.parseInt(getParameter("HEARTBEATINTERVAL")));
                                            } else {
                                                sleep(heartbeatDelay);
                                            }
                                        } catch (InterruptedException e) {
                                            loop = false;
                                        }
                                    }
                                }
                            };
                            heartbeatThread.start();
                        } catch (Exception ee) {
                            // Do not stop the execution in case of Heartbeat thread failure
                        }
                    }

                    if (editorBean.isAutoStart()) {
                        try {
                            new Thread() {
                                @Override
                                public void run() {
                                    boolean loop = true;

                                    while (loop) {

                                        try {
                                            if (editorBean.getAutoSaveMode().equalsIgnoreCase("post")) {
                                                postDocumentToServer(editorBean.getAutoSaveTarget());
                                            } else {

                                                File f = new File(editorBean.getAutoSaveTarget());

                                                try {
                                                    FileWriter fw = new FileWriter(f);
                                                    fw.write(getHTMLData());
                                                    fw.close();
                                                } catch (IOException ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            sleep(editorBean.getAutoSaveInterval() * 1000);
                                        } catch (InterruptedException e) {
                                            loop = false;
                                        }

                                    }
                                }
                            }.start();
                        } catch (Exception ee) {}
                    }

                    param = "GETHTMLDATAURL";

                    if (hasParameter("GETHTMLDATAURL")) {
                        setGetHTMLDataURL(getParameter(param));
                    }

                    param = "GET_OK_URL";

                    if (hasParameter("GET_OK_URL")) {
                        setGetOKURL(getParameter(param));
                    }

                    param = "GET_OK_TARGET";

                    if (hasParameter("GET_OK_TARGET")) {
                        setGetOKTarget(getParameter(param));
                    }

                    param = "GET_ERROR_URL";

                    if (hasParameter("GET_ERROR_URL")) {
                        setGetErrorURL(getParameter(param));
                    }

                    param = "GET_ERROR_TARGET";

                    if (hasParameter("GET_ERROR_TARGET")) {
                        setGetErrorTarget(getParameter(param));
                    }

                    // Set spell checker language from applet parameter
                    param = "DEFAULTSPELLCHECKLANG";

                    if (hasParameter(param)) {
                        String lang = getParameter(param);
                        editorBean.setActiveSpellChecker(lang);
                    }


                    param = "JSOBJECT";

                    if (hasParameter(param)) {
                        setJsObjectName(getParameter(param));
                    }

                    // set the standalone size

                    param = "STANDALONEWIDTH";

                    if (hasParameter(param)) {
                        String width = getParameter(param);
                        standaloneWidth = Integer.parseInt(width);
                    }

                    param = "STANDALONEHEIGHT";

                    if (hasParameter(param)) {
                        String height = getParameter(param);
                        standaloneHeight = Integer.parseInt(height);
                    }

                    paramsLoaded = true;
                    progressSteps++;


                } catch (Exception e) {

                    e.printStackTrace();

                    initFailed = true;
                    startupScreenShown = true;
                    initFinished = true;
                    getContentPane().removeAll();
                    return;
                }


                String uiConfig;

                String param = "UICONFIG";
                menusBuilt = false;
                currentTask = "Reading UIConfig";
                if (hasParameter(param) && !combinedConfig) {
                    try {

                        logDebug(currentTask + " started");

                        uiConfig = URLDecoder.decode(getParameter(param), "utf-8");
                        editorBean.setUiConfig(uiConfig);
                        loadUIConfig(uiConfig);

                    } catch (Exception e) {
                        e.printStackTrace();
                        errorMessage = "The Following Exception was thrown when parsing UI File";
                        errorDetail = e.getMessage();
                        initFailed = true;
                        startupScreenShown = true;
                        initFinished = true;
                        initErrorPending = true;
                        return;
                    }
                } else {

                    param = "UICONFIGURL";
                    if (hasParameter(param) && !combinedConfig) {
                        try {

                            logDebug(currentTask + " started");

                            URL twURL = new URL(getCodeBase(),
                                    getParameter(param));
                            uiConfig =
                                    editorBean.loadSource(twURL.toString(), null);

                            editorBean.setUiConfig(uiConfig);
                            loadUIConfig(uiConfig);

                        } catch (FileNotFoundException e) {
                            errorMessage = "UI configuration file not found.";
                            errorDetail = e.getMessage();
                            initFailed = true;
                            startupScreenShown = true;
                            initFinished = true;
                            initErrorPending = true;
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            errorMessage = "The Following Exception was thrown when parsing UI File";
                            errorDetail = e.getMessage();
                            initFailed = true;
                            startupScreenShown = true;
                            initFinished = true;
                            initErrorPending = true;
                            return;
                        }
                    } else {
                        if (!combinedConfig) {

                            errorMessage = "UICONFIGURL Applet parameter is not set";
                            errorDetail = "please set UI Applet Parameter";
                            initErrorPending = true;
                        }
                    }
                }

                param = "DEFAULTFONT";
                if (hasParameter(param)) {
                    editorBean.setFontName(getParameter(param));
                }

                addKeyBindings();

                startupScreenShown = true;
                editorBean.setVisible(false);
                setupBean();
                initFailed = true;
                if (errorMessage == null && errorDetail == null) {
                    param = "";

                    if (hasParameter(param)) {
                        String wysi = getParameter(param);
                        if (wysi.trim().equalsIgnoreCase("true")) {
                            showWYSIWYGAreaOnly(new Boolean(true));
                        } else if (wysi.trim().equalsIgnoreCase("false")) {
                            showWYSIWYGAreaOnly(new Boolean(false));
                        }
                    }

                    // switch to standalone mode if configured
                    if (editorBean.isStartStandAlone()) {
                        try {
                            editorBean.getController().executeCommand("STANDALONE", null);
                        } catch (Exception ex) {
                            ;
                        }
                    }
                }


                Runnable doRepaint = new Runnable() {
                    public void run() {

                        validate();
                        editorBean.setVisible(true);
                        repaint();

                    }
                };

                try {
                    SwingUtilities.invokeLater(doRepaint);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                logDebug("init thread ended");
                controller.loaded = true;
                callEOPEventHandler("ONEDITORLOADED");
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        refreshUIColors();
                    }
                });
                if (!editorBean.getSelectionModel().isReady()) {
                    editorBean.showDialog(editorBean.getLangBase().getString("LICENSEERRORDLGTITLE"), editorBean.getSelectionModel().getHeight(), JOptionPane.INFORMATION_MESSAGE);
                }
            }
        };

        initThread.start();

    }

    /**
     * OnEditorLoaded event handler is called by this method
     */
    public void callOnEditorLoaded() {
        callEOPEventHandler("ONEDITORLOADED");
    }

    /**
     * OnEditorFocused event handler is called by this method
     */
    public void callOnEditorFocused() {
        callEOPEventHandler("ONEDITORFOCUSED");
    }

    /**
     * Calls the handler for the specified editor-on-pro event.
     */
    public void callEOPEventHandler(String eventParam) {
        String handlerScript;

        if (eventHandlers.isEmpty() || null == eventParam || 0 >= eventParam.trim().length() ||
                null == (handlerScript = (String) eventHandlers.get(eventParam)) || 0 >= handlerScript.trim().length()) {
            return;
        }
        createAsynchronousJSThread(handlerScript, null, null, null, false);
    }

    /**
     * Will be called when the creation of an <code>EditorEvent</code> is finished.
     */
    public void eventFinished(EditorEvent event) {
        if (event.getSource() == editorBean) {
            callEOPEventHandler(event.getType());
        }
    }

    /**
     * Helper method to evaluate a parameter.
     * Retrieves the value of the parameter using the getParameter-method and
     * checks if the value is valid.
     */
    private boolean hasParameter(String parameterName) {
        String param = getParameter(parameterName);
        return (param != null && param.length() != 0);
    }

    /**
     * Creates the progressbar for the loading process and the thread that updates it.
     */
    private void createProgressBar() {
        progressBar = new JProgressBar(0, PROGRESS_MAX);
        progressBar.setValue(0);
        progressBar.setStringPainted(true);

        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();


        getContentPane().setLayout(layout);
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(0, 5, 0, 5);
        layout.setConstraints(progressBar, constraints);
        getContentPane().add(progressBar);

        progressThread = new Thread("progressThread") {

            int progress = 0;

            @Override
            public void run() {
                logDebug("progress bar thread started");

                do {
                    try {
                        sleep(50);

                        if (licenseChecked) {
                            licenseChecked = false;
                            progress = progressSteps * PROGRESS_STEP;

                        } else if (configRead) {
                            configRead = false;
                            progress = progressSteps * PROGRESS_STEP;
                        } else if (paramsLoaded) {
                            paramsLoaded = false;
                            progress = progressSteps * PROGRESS_STEP;
                        } else if (menusBuilt) {
                            menusBuilt = false;
                            progress = progressSteps * PROGRESS_STEP;
                        } else if (beanReady) {
                            beanReady = false;
                            progress = progressSteps * PROGRESS_STEP;
                        } else if (editorCreated) {
                            editorCreated = false;
                            progress = progressSteps * PROGRESS_STEP;
                        } else if (progress < (progressSteps + 1) * PROGRESS_STEP && progressSteps != PROGRESS_PHASES) {
                            progress++;
                        }


                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                progressBar.setValue(progress);
                            }
                        });


                    } catch (InterruptedException e) {
                    }

                } while (!initFailed);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        progressBar.setValue(PROGRESS_MAX);
                        getContentPane().remove(progressBar);

                        repaint();

                        logDebug("progress bar thread ended");


                    }
                });
            }
        };
        progressThread.start();
    }

    /**
     * Callback method called when a plug-in action has been completed.
     */
    public void notifyPlugInActionCompleted(Action action) {
        editorBean.addAction(action);
    }

    /**
     * Applies the colors stored in the configuration
     */
    private void applyStoredColors() {
        Color color;
        String currentColor = editorBean.getCssText();
        applyUIColors();
        if (currentColor != null && !currentColor.equals("")) {
            color = ColorParser.parseColor(currentColor);
            if (color != null) {
                editorBean.setTextColor(color);
            }
        }
        currentColor = editorBean.getCopyright();
        if (currentColor != null && !currentColor.equals("")) {
            color = ColorParser.parseColor(currentColor);
            if (color != null) {
                editorBean.setPageBackground(color);
            }
        }
        currentColor = editorBean.getDateFormat();
        if (currentColor != null && !currentColor.equals("")) {
            color = ColorParser.parseColor(currentColor);
            if (color != null) {
                editorBean.setForegroundColor(color);
            }
        }
    }

    @Override
    public void update(Graphics g) {
        paint(g);
    }


    private void drawLink(Graphics g, FontMetrics metrics) {
        int baseline1 = linkBounds.y + metrics.getAscent();

        g.drawString(linkParts[0], linkOrigin.x, baseline1);
        g.drawString(linkParts[1], linkOrigin.y, baseline1);
        Color oldColor = g.getColor();
        g.setColor(Color.blue);
        g.drawString(vendorUrl, linkBounds.x, baseline1);
        /* make the link underlined */
        g.drawLine(linkBounds.x, baseline1, linkBounds.x + linkBounds.width, baseline1);
        g.setColor(oldColor);
        return;
    }

    private void drawLinkText(Graphics g, String msg, FontMetrics metrics, Dimension size, int left, int baseline) {
        int Pos1 = msg.indexOf(vendorUrl);

        linkParts = new String[2];
        linkParts[0] = msg.substring(0, Pos1);
        linkParts[1] = msg.substring(Pos1 + vendorUrl.length());

        int leftOrigin = metrics.stringWidth(linkParts[0]);
        int topOrigin = baseline - metrics.getAscent();
        int widthOrigin = left + leftOrigin;
        int heightOrigin = metrics.stringWidth(vendorUrl);
        int depthOrigin = baseline + metrics.getDescent() - topOrigin;

        linkBounds = new Rectangle(widthOrigin, topOrigin, heightOrigin, depthOrigin);
        linkOrigin = new Point();
        linkOrigin.x = left;
        linkOrigin.y = widthOrigin + heightOrigin;

        drawLink(g, metrics);

        MouseAdapter wwwListener = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
            }

            @Override
            public void mouseReleased(MouseEvent e) {
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (linkBounds.contains(e.getPoint())) {
                    try {
                        getAppletContext().showDocument(new URL(vendorUrl),
                                "_blank");
                    } catch (Exception ee) {
                        System.out.println(ee.getMessage());
                    }
                }

            }
        };

        MouseMotionAdapter mouseMotionListener = new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                super.mouseMoved(e);
                if (linkBounds.contains(e.getPoint())) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                } else {
                    setCursor(Cursor.getDefaultCursor());
                }
            }
        };
        addMouseListener(wwwListener);
        addMouseMotionListener(mouseMotionListener);
    }

    /**
     * Paints the applet: the progress state while loading, the error screen
     * if the initialization failed, or the editor.
     */
    @Override
    public void paint(Graphics g) {
        Dimension d = getSize();

        String name2 = "";
        String msg2 = " ";

        if (startupScreenShown) {

            // paint always control
            super.paint(g);

            if (errorMessage != null && errorDetail != null) {

                Font textFont = new Font("SansSerif", Font.BOLD, 12);
                FontMetrics fm = g.getFontMetrics(textFont);
                String header = "" + version + " (c) 2000-2014 Sample Vendor Ltd";
                if (errorMessage != null) {
                    name2 = errorMessage;
                    System.out.println(name2);
                }
                if (errorDetail != null) {
                    msg2 = errorDetail;
                    System.out.println(msg2);
                }

                // paint background
                if (startupBackground == null) {
                    startupBackground = Color.white;
                }

                g.setColor(startupBackground);
                g.fillRect(0, 0, d.width, d.height);

                // paint foreground
                if (startupForeground == null) {
                    startupForeground = Color.black;
                }

                g.setColor(startupForeground);
                g.setFont(textFont);


                if (header.indexOf(vendorUrl) != -1) {
                    if (linkBounds != null) {
                        drawLink(g, fm);
                    } else {
                        drawLinkText(g, header, fm, d, d.width / 2 - fm.stringWidth(header) / 2,
                                d.height / 2 - fm.getHeight() / 2);
                    }
                } else {
                    g.drawString(header,
                            d.width / 2 - fm.stringWidth(header) / 2,
                            d.height / 2 - fm.getHeight() / 2);
                }
                if (name2.indexOf(vendorUrl) != -1) {
                    if (linkBounds != null) {
                        drawLink(g, fm);
                    } else {
                        drawLinkText(g, name2, fm, d, d.width / 2 - fm.stringWidth(name2) / 2,
                                d.height / 2 + fm.getHeight() / 2);
                    }
                } else {
                    g.drawString(name2,
                            d.width / 2 - fm.stringWidth(name2) / 2,
                            d.height / 2 + fm.getHeight() / 2);
                }
                if (msg2.indexOf(vendorUrl) != -1) {
                    if (linkBounds != null) {
                        drawLink(g, fm);
                    } else {
                        drawLinkText(g, msg2, fm, d, d.width / 2 - fm.stringWidth(msg2) / 2,
                                d.height / 2 + fm.getHeight() / 2 + fm.getHeight());
                    }
                } else {
                    g.drawString(msg2,
                            d.width / 2 - fm.stringWidth(msg2) / 2,
                            d.height / 2 + fm.getHeight() / 2 + fm.getHeight());
                }

                try {
                    setJMenuBar(null);
                } catch (Exception e) {
                    ;
                }
                // check for parameter
                String param = "SHOWINITERRORDIALOG";
                boolean showInitErrorDlg = true;
                if (hasParameter(param)) {
                    if (getParameter(param).equalsIgnoreCase("false")) {
                        showInitErrorDlg = false;
                    }
                }
                if (initErrorPending && showInitErrorDlg) {
                    initErrorPending = false;
                    editorBean.showDialog(editorBean.getLangBase().getString("INITERROR"), name2 + "\n" + msg2, JOptionPane.ERROR_MESSAGE);
                }
            } else {
                if (!painted) {
                    painted = true;
                }

                if (standAlone) {
                    g.setColor(editorBean.getErrorBackground());
                    g.fillRect(0, 0, d.width, d.height);
                    if (leaveButton != null) {
                        leaveButton.repaint();
                    }
                    validate();


                }

            }
        } else {
            d = getSize();


            g.setColor(startupBackground);
            g.fillRect(0, 0, d.width, d.height);
            progressBar.repaint();
        }
    }

    private void refreshUIColors() {

        Color uiColor;
        String strColor = editorBean.getFontName();
        if (strColor != null && !strColor.equals("")) {

            uiColor = ColorParser.parseColor(strColor);
            if (uiColor != null) {
                editorBean.setColor(uiColor);
                UIManager.put("Panel.background", UIManager.getLookAndFeel().getDefaults().get("Panel.background"));
                UIManager.put("ToggleButton.background", UIManager.getLookAndFeel().getDefaults().get("ToggleButton.background"));
            }
        }
        strColor = editorBean.getFooterText();
        if (strColor != null && !strColor.equals("")) {

            uiColor = ColorParser.parseColor(strColor);
            if (uiColor != null) {

                UIManager.put("ToggleButton.select", UIManager.getLookAndFeel().getDefaults().get("ToggleButton.select"));
            }
        }
        strColor = editorBean.getHeaderText();
        if (strColor != null && !strColor.equals("")) {

            uiColor = ColorParser.parseColor(strColor);
            if (uiColor != null) {

                UIManager.put("TabbedPane.selected", UIManager.getLookAndFeel().getDefaults().get("TabbedPane.selected"));
            }
        }
        strColor = editorBean.getVersionString();
        if (strColor != null && !strColor.equals("")) {

            uiColor = ColorParser.parseColor(strColor);
            if (uiColor != null) {

                UIManager.put("TabbedPane.foreground", UIManager.getLookAndFeel().getDefaults().get("TabbedPane.foreground"));
            }
        }
    }

    private void applyUIColors() {
        Color uiColor;
        String strColor = editorBean.getFontName();
        if (strColor != null && !strColor.equals("")) {

            uiColor = ColorParser.parseColor(strColor);
            if (uiColor != null) {
                editorBean.setColor(uiColor);
                UIManager.put("Panel.background", new ColorUIResource(uiColor));
                UIManager.put("ToggleButton.background", new ColorUIResource(uiColor));
            }
        }
        strColor = editorBean.getFooterText();
        if (strColor != null && !strColor.equals("")) {

            uiColor = ColorParser.parseColor(strColor);
            if (uiColor != null) {
                editorBean.setBackgroundColor(uiColor);
                UIManager.put("ToggleButton.select", new ColorUIResource(uiColor));

            }
        }
        strColor = editorBean.getHeaderText();
        if (strColor != null && !strColor.equals("")) {

            uiColor = ColorParser.parseColor(strColor);
            if (uiColor != null) {
                editorBean.setTabSelectedColor(uiColor);
                UIManager.put("TabbedPane.selected", new ColorUIResource(uiColor));
            }
        }
        strColor = editorBean.getVersionString();
        if (strColor != null && !strColor.equals("")) {

            uiColor = ColorParser.parseColor(strColor);
            if (uiColor != null) {
                editorBean.setTabBorderColor(uiColor);
                UIManager.put("TabbedPane.foreground", new ColorUIResource(uiColor));
            }
        }

    }

    /**
     * Load the UI Config from an XML String
     *
     * @param uiConfig the UI configuration
     */
    private void loadUIConfig(String uiConfig) throws Exception {

        menuBuilder = new MenuBuilder(editorBean, controller);

        UiConfigParser uiConfigParser = new UiConfigParser(uiConfig, controller);
        uiConfigParser.setMenubarHandler(menuBuilder);

        uiConfigParser.setActionsHandler(new ActionXmlHandler(editorBean, controller));
        uiConfigParser.setContextMenuHandler(new com.dallator.eop.bean.action.MenuBuilder(editorBean.getLangBase(), editorBean.getStyleManager()));

        try {
            toolBar = new EditorToolBar(controller, uiConfig, editorBean.getLangBase(), editorBean);
            uiConfigParser.setToolbarHandler(toolBar.getItemSource());
            uiConfigParser.parse();
        } catch (Exception ee) {
            throw ee;
        }
        if (toolBar.getToolBar().getComponentCount() == 0) {
            toolBar = null;
        }

        menuBar = menuBuilder.getMenuBar();


        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                setJMenuBar(menuBar);
            }
        });
        Component wyPanel = null;
        setInternalAcceleratorsEnabled(new Boolean(false));
        if (editorBean.getLicenseStatus().equalsIgnoreCase("enabled")) {
            setInternalAcceleratorsEnabled(new Boolean(true));
        }
        editorBean.addBeanListener(menuBuilder);
        menusBuilt = true;
        progressSteps++;
    }

    /**
     * Load the common applet config
     */
    private void loadConfig() throws Exception {

        configRead = false;
        currentTask = "Reading Config";

        String param = "";

        if (hasParameter(param) && !combinedConfig) {
            try {

                logDebug(currentTask + " started");

                String pText = getParameter(param).toString();
                String codeText = URLDecoder.decode(pText, "utf-8");
                editorBean.setConfigFile(codeText);
                configRead = true;
                progressSteps++;

            } catch (Exception e) {

                String[] errors = editorBean.getTextPair();

                errorMessage = errors[0];
                errorDetail = errors[1];
                initErrorPending = true;
                throw e;
            }
        } else {

            param = "CONFIGURL";
            if (hasParameter(param) && !combinedConfig) {
                try {
                    logDebug(currentTask + " started");
                    editorBean.setConfigFile(editorBean.loadSource(new URL(
                            getCodeBase(), getParameter(param)).toString(), null));

                    logDebug("configurl retrieved");
                    configRead = true;
                    progressSteps++;
                } catch (FileNotFoundException e) {
                    errorMessage = "Configuration file not found.";
                    errorDetail = e.getMessage();
                    initErrorPending = true;
                    throw e;
                } catch (Exception e) {

                    String[] errors = editorBean.getTextPair();

                    errorMessage = errors[0];
                    errorDetail = errors[1];
                    initErrorPending = true;
                    throw e;

                }

            }
        }
    }


    private void applyFlagFromParam() {

        String param = "";
        if (hasParameter(param)) {
            editorBean.setSourceViewEnabled(Boolean.valueOf(getParameter(param)).booleanValue());
        }
    }

    /**
     * Set the WYSIWYG mode that just shows the WYSIWYG View Area
     *
     * @param wysiwyg parameter defining if the WYSIWYG mode should be applied
     */
    public void showWYSIWYGAreaOnly(Boolean wysiwyg) {
        if (wysiwygOnly == wysiwyg.booleanValue()) {
            return;
        }
        wysiwygOnly = wysiwyg.booleanValue();

        MenuSelectionManager.defaultManager().clearSelectedPath();

        editorBean.setSplit(wysiwyg.booleanValue());
        if (wysiwygOnly) {
            if (standAlone) {
                standaloneFrame.setJMenuBar(null);
            } else {
                setJMenuBar(null);
            }
            if (toolBar != null) {
                editorPanel.remove(toolBar.getToolBar());
            }
            if (standAlone) {
                standaloneFrame.validate();
                standaloneFrame.repaint();
            } else {
                validate();
                repaint();
            }
        } else {
            if (standAlone) {
                standaloneFrame.setJMenuBar(menuBar);
            } else {
                setJMenuBar(menuBar);
            }
            if (toolBar != null) {
                editorPanel.add(toolBar.getToolBar(), BorderLayout.NORTH);
            }
            Container container = standAlone ? standaloneFrame : this;
            applyUIColors();
            synchronized (EditorBean.uiLock) {
                try {
                    SwingUtilities.updateComponentTreeUI(container);
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }
            }
            refreshUIColors();

            if (standAlone) {
                standaloneFrame.validate();
                standaloneFrame.repaint();
            }
        }

        editorBean.getController().mouseClicked(null);
    }


    /**
     * Set the Application to ready state
     */
    private void setupBean() {
        beanReady = false;
        currentTask = "Setting Bean";

        logDebug(currentTask + " started");

        editorPanel = new JPanel();

        editorPanel.setLayout(new BorderLayout());
        editorPanel.add(editorBean, BorderLayout.CENTER);

        if (toolBar != null) {
            controller.setMenuBuilder(toolBar);
            toolBar.getToolBar().setFloatable(false);
            editorPanel.add(toolBar.getToolBar(), BorderLayout.NORTH);

            editorBean.addBeanListener(toolBar);
        }
        beanReady = true;
        progressSteps++;

        if (editorBean.getComponentCount() > 0 && editorBean.getComponent(0) instanceof JComponent) {
            synchronized (EditorBean.uiLock) {
                try {
                    SwingUtilities.updateComponentTreeUI(editorBean.getComponent(0));
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }
            }
        }

        getContentPane().setLayout(new BorderLayout());

        if (errorMessage == null && errorDetail == null) {
            getContentPane().add(editorPanel, BorderLayout.CENTER);
        }
    }

    private void createStandaloneFrame(String title) {
        standaloneFrame = new JFrame(title + " " + PRODUCT_NAME + " " + "Pro Version " + version);

        // The window shows the editor's icon of the current theme, as the INFO action does.
        ImageIcon icon = new ImageIcon(com.dallator.eop.editor.util.ImageLoader.loadThemeImage(
                new java.awt.MediaTracker(this), editorBean.getAgentName()));
        standaloneFrame.setIconImage(icon.getImage());
        standaloneFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {

                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        try {
                            editorBean.getController().executeCommand("STANDALONE", null);
                        } catch (Exception ex1) {
                            ;
                        }
                    }
                });

            }
        });
    }

    public void getFocus() {
        if (standAlone) {
            standaloneFrame.requestFocus();
        } else {
            this.requestFocus();
        }
    }

    /**
     * Loads the HTML content from the specified URL.
     *
     * @param url the URL containing the HTML code to display
     * @see #setHTMLDataAsync
     * @see #getPlainText
     * @see #getHTMLData
     * @see #getRawHTMLData
     */
    public void setHTMLDataFromURL(String url) {
        if (operationBusy)
            return;
        operationBusy = true;
        try {
            // Handle Data changes
            if (editorBean.isDiffMode()) {
                editorBean.undoLastChange();
            }
            editorBean.loadDocument(url);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            editorBean.refreshView();
            editorBean.notifyChanged();
        }
        waitForImageLoader();
        operationBusy = false;
    }

    /**
     * Sets the content of the editor.
     *
     * @param htmlData the HTML data to display
     * @see #setHTMLDataFromURLAsync
     * @see #getHTMLData
     * @see #getRawHTMLData
     */
    public void setHTMLData(String htmlData) {
        if (operationBusy)
            return;
        operationBusy = true;
        try {
            // Handle Data changes
            if (editorBean.isDiffMode()) {
                editorBean.undoLastChange();
            }
            editorBean.setDocumentContent(htmlData);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            editorBean.refreshView();
            editorBean.notifyChanged();
        }
        waitForImageLoader();
        operationBusy = false;
    }

    /**
     * Returns the contents of the editor in HTML form.
     *
     * @return the current HTML code displayed in the editor, or an empty string if an error occurred.
     * @see #setHTMLDataAsync
     * @see #setHTMLDataFromURL
     * @see #getRawHTMLData
     */
    public String getHTMLData() {
        try {
            return editorBean.getDocumentContent();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    void setPendingValue(String pending) {
        pendingValue = pending;
    }

    /**
     * Returns the raw contents of the editor in HTML form.
     *
     * @return the current HTML code displayed in the editor.
     * @see #setHTMLDataAsync
     * @see #setHTMLDataFromURL
     * @see #getHTMLData
     */
    public String getRawHTMLData() {
        return editorBean.getRawContent();
    }

    /**
     * Uploads pending resources if configured and posts the document to the
     * URL set with <code>setGetHTMLDataURL</code>.
     * The fields HTMLDATA, STYLESHEETDATA and, if set, CUSTOMFIELD are posted.
     */
    public void postDocumentToServer() {

        // check if there is a pending upload for images
        Hashtable images = editorBean.getUploadSettings("UPLOADIMAGES");

        if (images != null && Boolean.TRUE.equals(images.get("autoupload"))) {
            controller.uploadObjects("UPLOADIMAGES");
        } else if (Boolean.valueOf((String) editorBean.getProperties().get("imageUpload")).booleanValue()) {
            controller.uploadObjects("UPLOADIMAGES");
        }
        // check if there is a pending upload for objects
        Hashtable objects = editorBean.getUploadSettings("UPLOADOBJECTS");

        if (objects != null) {
            if (Boolean.TRUE.equals(objects.get("autoupload"))) {
                controller.uploadObjects("UPLOADOBJECTS");
            }
        }
        // check if there is a pending upload for objects and images
        Hashtable upload = editorBean.getUploadSettings("UPLOADOBJECTSANDIMAGES");

        if (upload != null) {
            if (Boolean.TRUE.equals(upload.get("autoupload"))) {
                controller.uploadObjects("UPLOADOBJECTSANDIMAGES");
            }
        }
        String getHTMLDataURL = getGetHTMLDataURL();

        if (getHTMLDataURL == null) {
            throw (new RuntimeException("Post document to server need Direct HTTPHandler"));
        } else {
            postDocumentToServer(getHTMLDataURL);
        }
    }


    public void postDocumentToServer(final String url) {
        if (!editorBean.getSelectionModel().isReady() && editorBean.getSelectionModel().isModified()) {
            return;
        }

        if (operationBusy) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                boolean loop = true;
                try {
                    while (loop) {
                        if (initFinished) {
                            loop = false;

                            sendDocument(url);

                        } else {
                            try {
                                sleep(100);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }.start();
    }

    /**
     * Inserts the HTML content of the specified URL at the current cursor location.
     *
     * @param url the URL containing the HTML code to insert
     * @see #setHTMLDataFromURL
     * @see #setHTMLDataAsync
     * @see #setHTMLData
     */
    public void insertHTMLDataFromURL(String url) {
        if (operationBusy || editorBean.isDiffMode()) {
            return;
        }

        try {
            operationBusy = true;
            editorBean.setApiWritable(readOnlyApi);
            editorBean.insertFromUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            operationBusy = false;
            editorBean.setApiWritable(true);
            editorBean.refreshView();
            editorBean.notifyChanged();
            callEOPEventHandler("ONHTMLDATAINSERTED");

        }
    }

    /**
     * Inserts the HTML string parameter into the editor at the current cursor location.
     *
     * @param htmlData the HTML data to insert
     * @see #setHTMLDataFromURLAsync
     * @see #setHTMLData
     * @see #insertHTMLDataFromURL
     */
    public void insertHTMLData(String htmlData) {

        if (operationBusy || editorBean.isDiffMode()) {
            return;
        }

        try {
            operationBusy = true;
            editorBean.setApiWritable(readOnlyApi);

            editorBean.insertContent(htmlData);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            operationBusy = false;
            editorBean.setApiWritable(true);
            editorBean.refreshView();
            editorBean.notifyChanged();
            callEOPEventHandler("ONHTMLDATAINSERTED");
        }
    }

    /**
     * Returns the currently selected HTML fragment.
     */
    public String getSelectedHTMLData() {
        return editorBean.getSelectedContent();
    }

    /**
     * Retrieves the netscape.javascript.JSObject wrapper representing the
     * applet container Javascript window.
     *
     * @return the applet container Javascript Window object
     */
    public JSObject getJsObjWindow() {
        if (null == jsWindow) {
            try {
                int repeat = 33;

                while (0 < repeat--) {
                    if (null != (jsWindow = (JSObject) getRootPane().getClientProperty(JSObject.class))) {
                        break;
                    } else {
                        Thread.sleep(33);
                    }
                }
            } catch (Exception e) {
            }
        }
        return jsWindow;
    }

    /**
     * Returns the displayed document without its HTML markup.
     *
     * @return the plain text currently displayed within the editor.
     */
    public String getPlainText() {
        return editorBean.getText();
    }

    /**
     * Inserts an image at the current cursor location.
     *
     * @param location URL location of the image to load
     * @param alt      alternate text for the displayed image
     * @param width    image width
     * @param height   image height
     * @param align    image alignment
     */
    public void insertImage(String location, String alt, String width, String height, String align) {
        if (operationBusy) {
            return;
        }

        try {
            operationBusy = true;
            editorBean.setApiWritable(readOnlyApi);

            editorBean.insertImage(location, alt, width, height, null, align);
        } finally {
            operationBusy = false;
            editorBean.setApiWritable(true);
            editorBean.refreshView();
        }

    }

    /**
     * Clears the contents of the editor, or leaves the compare mode if it is active.
     */
    public void clear() {
        if (editorBean.isDiffMode()) {
            editorBean.undoLastChange();
        } else {
            editorBean.clearDocument();
        }
    }

    /**
     * Inserts a custom HTML tag into the document.
     *
     * @param tag        tag name
     * @param attributes tag attributes
     * @param content    tag content
     */
    public void insertCustomTag(String tag, String attributes, String content) {

        if (operationBusy || editorBean.isDiffMode()) {
            return;
        }
        try {
            operationBusy = true;
            editorBean.setApiWritable(readOnlyApi);
            editorBean.insertElement(tag, attributes, content);

        } finally {
            operationBusy = false;
            editorBean.setApiWritable(true);
            editorBean.refreshView();
        }

    }

    /**
     * Executes the specified action.
     *
     * @param action the action ID to perform.
     */
    public void invokeAction(String action) {
        try {
            editorBean.setApiWritable(readOnlyApi);
            controller.dispatchAction(action, null, null);
        } finally {
            editorBean.setApiWritable(true);
        }
    }

    /**
     * Executes the specified action with a parameter.
     *
     * @param action an action ID to perform.
     * @param args   an action parameter.
     */
    public void invokeAction(String action, String args) {
        try {
            editorBean.setApiWritable(readOnlyApi);
            controller.dispatchAction(action, args, null);

        } finally {
            editorBean.setApiWritable(true);
        }
    }


    /**
     * Determines if the content of the document has changed.
     *
     * @return <code>boolean</code> True or False.
     */
    public boolean hasContentChanged() {
        return editorBean.isModified();
    }

    /**
     * Sets the style sheet of the document.
     *
     * @param style style sheet descriptor
     * @see #setStyleSheetAsync
     * @see #addStyleSheet
     * @see #getStyleSheet
     * @see #cleanStyleSheet
     * @see #setStyleSheetURL
     */
    public void setStyleSheet(String style) {
        if (operationBusy || editorBean.isDiffMode()) {
            return;
        }
        operationBusy = true;
        editorBean.setStyleSheet(style);
        operationBusy = false;
    }

    /**
     * Retrieves the document style sheet.
     *
     * @return a style sheet descriptor.
     * @see #setStyleSheet
     * @see #setStyleSheetURL
     * @see #addStyleSheet
     * @see #cleanStyleSheet
     */
    public String getStyleSheet() {
        return editorBean.getStyleSheet();
    }

    private String getTitlePrefix() {
        String name = editorBean.getDocumentTitle();
        if (name == null) {
            name = "";
        }
        name = editorBean.escapeText(name);
        if (name.length() == 0) {
            name = "";
        } else {
            name = " " + name + " -";
        }


        return name;
    }

    /**
     * Appends style sheet information to the existing style sheet.
     *
     * @param style style sheet descriptor
     * @see #setStyleSheet
     * @see #getStyleSheet
     * @see #addStyleSheetAsync
     */
    public void addStyleSheet(String style) {
        if (operationBusy) {
            return;
        }
        operationBusy = true;
        editorBean.addStyleSheet(style);
        operationBusy = false;
    }

    /**
     * Sets the style sheet of the document from the specified URL.
     *
     * @param url the URL of the style sheet
     * @see #setStyleSheet
     * @see #getStyleSheet
     * @see #setStyleSheetURLAsync
     */
    public void setStyleSheetURL(String url) {
        if (operationBusy || editorBean.isDiffMode()) {
            return;
        }
        operationBusy = true;
        try {
            editorBean.setSourceUrl(url);
        } catch (Exception e) {
            ;
        }
        operationBusy = false;
    }

    /**
     * Removes the current style sheet.
     *
     * @see #setStyleSheet
     * @see #getStyleSheet
     * @see #cleanStyleSheetAsync
     */
    public void cleanStyleSheet() {
        if (operationBusy || editorBean.isDiffMode()) {
            return;
        }
        editorBean.clearFormatting();
    }

    /**
     * Retrieves the content of the current element.
     *
     * @return the content of the current HTML element.
     * @see #getCurrentElementContentAsync
     * @see #setCurrentElementContent
     * @see #setCurrentElementContentAsync
     */
    public String getCurrentElementContent() {
        if (operationBusy) {
            return null;
        }
        return editorBean.getElementHtml();
    }

    /**
     * Retrieves the name of the current element.
     *
     * @return the name of the current HTML element.
     * @see #getCurrentElementAsync
     * @see #getCurrentElementContent
     */
    public String getCurrentElement() {
        if (operationBusy) {
            return null;
        }
        return editorBean.getInnerHtml();
    }

    /**
     * Sets the content of the current HTML element.
     *
     * @param content of the HTML element
     * @see #getCurrentElementContentAsync
     * @see #getCurrentElementContent
     * @see #setCurrentElementContentAsync
     */
    public void setCurrentElementContent(String content) {

        if (operationBusy || editorBean.isDiffMode()) {
            return;
        }
        try {
            operationBusy = true;
            editorBean.setApiWritable(readOnlyApi);

            editorBean.setInnerHtml(content);

        } finally {
            operationBusy = false;
            editorBean.setApiWritable(true);
            editorBean.refreshView();
        }
    }

    /**
     * Sets the content of the named element that wraps the current caret
     * location or the current selection.
     *
     * @param elementName the name of the HTML element (for example: "EM" for &lt;EM&gt;)
     * @param content     the new contents of the element
     * @see #setParentElementByNameContentAsync
     * @see #getParentElementByName
     * @see #getParentElementByNameContent
     */
    public void setParentElementByNameContent(String elementName, String content) {
        if (operationBusy || editorBean.isDiffMode()) {
            return;
        }
        try {
            operationBusy = true;
            editorBean.setApiWritable(readOnlyApi);
            editorBean.setInnerHtml(elementName, content);
        } finally {
            operationBusy = false;
            editorBean.setApiWritable(true);
            editorBean.refreshView();
        }
    }

    /**
     * Returns the named parent element that wraps the current caret
     * location or the current selection.
     *
     * @param elementName the name of the HTML element (for example: "EM" for &lt;EM&gt;)
     * @see #setParentElementByNameContent
     * @see #getParentElementByNameContent
     */
    public String getParentElementByName(String elementName) {
        if (operationBusy) {
            return null;
        }
        return editorBean.getInnerHtml(elementName);
    }

    /**
     * Returns the content of the named parent element that wraps the current caret
     * location or the current selection.
     *
     * @param elementName the name of the HTML element (For example: "EM" for &lt;EM&gt;)
     * @see #setParentElementByNameContentAsync
     * @see #getParentElementByName
     * @return the content of the current parent element
     */
    public String getParentElementByNameContent(String elementName) {
        if (operationBusy) {
            return null;
        }
        return editorBean.getElementHtml(elementName);
    }

    /**
     * Gets the attribute values of the named wrapping element.
     *
     * @param elementName the name of the HTML element
     * @return the attributes of the named wrapping element or null
     * @see #setParentElementByNameAttributes
     * @see #removeParentElementByNameAttributes
     * @see #getParentElementByNameAttributesJS
     */
    public Hashtable getParentElementByNameAttributes(String elementName) {
        return editorBean.getAttributes(elementName);
    }

    /**
     * Sets the attribute values of the named wrapping element.
     *
     * @param elementName the name of the HTML element
     * @param attr        attributes as a Hashtable that maps String keys to String values
     * @see #setParentElementByNameAttributesAsync
     * @see #getParentElementByNameAttributes
     * @see #removeParentElementByNameAttributes
     */
    public void setParentElementByNameAttributes(String elementName, Hashtable attr) {
        if (operationBusy || editorBean.isDiffMode()) {
            return;
        }
        try {
            operationBusy = true;
            editorBean.setApiWritable(readOnlyApi);
            editorBean.setAttributes(elementName, attr);
        } finally {
            operationBusy = false;
            editorBean.setApiWritable(true);
            editorBean.refreshView();
        }
    }

    /**
     * Removes the specified attributes of the named wrapping element.
     *
     * @param elementName the name of the HTML element
     * @param attr        a Collection of attributes to be removed
     * @see #removeParentElementByNameAttributesAsync
     * @see #setParentElementByNameAttributes
     * @see #getParentElementByNameAttributes
     */
    public void removeParentElementByNameAttributes(String elementName, Collection attr) {
        if (operationBusy || editorBean.isDiffMode()) {
            return;
        }
        try {
            operationBusy = true;
            editorBean.setApiWritable(readOnlyApi);
            editorBean.removeAttributes(elementName, attr);
        } finally {
            operationBusy = false;
            editorBean.setApiWritable(true);
            editorBean.refreshView();
        }
    }

    /**
     * Gets the attribute values of the current element wrapping the caret location.
     *
     * @return the attributes of the current element
     * @see #getElementAttributesJS
     * @see #setElementAttributesAsync
     * @see #setElementAttributes
     */
    public Hashtable getElementAttributes() {
        return editorBean.getAttributes();
    }

    /**
     * Sets the attribute values of the current element wrapping the caret location.
     *
     * @param attr attributes as a Hashtable that maps String keys to String values
     * @see #setElementAttributesAsync
     * @see #getElementAttributes
     */
    public void setElementAttributes(Hashtable attr) {
        if (operationBusy || editorBean.isDiffMode()) {
            return;
        }
        try {
            operationBusy = true;
            editorBean.setApiWritable(readOnlyApi);
            editorBean.setAttributes(attr);

        } finally {
            operationBusy = false;
            editorBean.setApiWritable(true);
            editorBean.refreshView();
        }
    }

    /**
     * Gets the attribute values of the current block element.
     *
     * @return the attributes of the current block element
     * @see #getBlockElementAttributesJS
     * @see #setBlockElementAttributesAsync
     * @see #setBlockElementAttributes
     */
    public Hashtable getBlockElementAttributes() {
        return editorBean.getAllAttributes();
    }

    /**
     * Sets the attribute values of the current block element.
     *
     * @param attr attributes as a Hashtable that maps String keys to String values
     * @return <code>boolean</code> True or False.
     * @see #setBlockElementAttributesAsync
     * @see #getBlockElementAttributes
     */
    public boolean setBlockElementAttributes(Hashtable attr) {
        if (operationBusy || editorBean.isDiffMode()) {
            return false;
        }
        try {
            operationBusy = true;
            editorBean.setApiWritable(readOnlyApi);

            return editorBean.setAllAttributes(attr);
        } finally {
            operationBusy = false;
            editorBean.setApiWritable(true);
            editorBean.refreshView();
        }

    }

    /**
     * Returns the attribute Hashtables of each cell in the table row holding the current caret location.
     *
     * @return the current Table Row Cell Attributes grouped as an array of Hashtables
     * @see #getCurrentTableRowCellAttributesJS
     * @see #setCurrentTableRowCellAttributes
     * @see #removeCurrentTableRowCellAttributes
     */
    public Hashtable[] getCurrentTableRowCellAttributes() {
        return editorBean.getRowAttributes();
    }

    /**
     * Returns a HashtableWrapper mapping the index of each cell in the current table row
     * to a wrapper of its attributes.
     *
     * @return the current Table Row Cell Attributes grouped as a Hashtable wrapper
     * @see #getCurrentTableRowCellAttributes
     */
    public HashtableWrapper getCurrentTableRowCellAttributesJS() {
        Hashtable h = new Hashtable();

        Hashtable[] attrs = editorBean.getRowAttributes();
        if (attrs != null) {
            int l = attrs.length;
            while (0 < l--) {
                HashtableWrapper hw = new HashtableWrapper();
                hw.setHash(attrs[l]);
                h.put(Integer.toString(l), hw);
            }
        }
        HashtableWrapper attrWrapper = new HashtableWrapper();
        attrWrapper.setHash(h);
        return attrWrapper;
    }

    /**
     * Returns the attribute Hashtables of each cell in the table column holding the current caret location.
     *
     * @return the current Table Column Cell Attributes grouped as an array of Hashtables
     * @see #getCurrentTableColumnCellAttributesJS
     * @see #setCurrentTableColumnCellAttributes
     * @see #removeCurrentTableColumnCellAttributes
     */
    public Hashtable[] getCurrentTableColumnCellAttributes() {
        return editorBean.getColumnAttributes();
    }

    /**
     * Returns a HashtableWrapper mapping the index of each cell in the current table column
     * to a wrapper of its attributes.
     *
     * @return the current Table Column Cell Attributes grouped as a Hashtable wrapper
     * @see #getCurrentTableColumnCellAttributes
     */
    public HashtableWrapper getCurrentTableColumnCellAttributesJS() {
        Hashtable h = new Hashtable();

        Hashtable[] attrs = editorBean.getColumnAttributes();

        if (attrs != null) {
            int l = attrs.length;
            while (0 < l--) {
                HashtableWrapper hw = new HashtableWrapper();
                hw.setHash(attrs[l]);
                h.put(Integer.toString(l), hw);
            }
        }
        HashtableWrapper attrWrapper = new HashtableWrapper();
        attrWrapper.setHash(h);
        return attrWrapper;
    }

    /**
     * Sets the attribute values for each cell in the table row holding the current caret location.
     *
     * @param rowAttrs attributes as a Hashtable mapping String keys to String values
     * @return <code>boolean</code> True or False.
     * @see #getCurrentTableRowCellAttributes
     * @see #setCurrentTableRowCellAttributesAsync
     */
    public boolean setCurrentTableRowCellAttributes(Hashtable rowAttrs) {
        if (operationBusy || editorBean.isDiffMode()) {
            return false;
        }
        try {
            operationBusy = true;
            editorBean.setApiWritable(readOnlyApi);
            return editorBean.setRowAttributes(rowAttrs);

        } finally {
            operationBusy = false;
            editorBean.setApiWritable(true);
            editorBean.refreshView();
        }
    }

    /**
     * Sets the attribute values for each cell in the table column holding the current caret location.
     *
     * @param columnAttrs attributes as a Hashtable mapping String keys to String values
     * @return <code>boolean</code> True or False.
     * @see #getCurrentTableColumnCellAttributes
     * @see #setCurrentTableColumnCellAttributesAsync
     */
    public boolean setCurrentTableColumnCellAttributes(Hashtable columnAttrs) {
        if (operationBusy || editorBean.isDiffMode()) {
            return false;
        }
        try {
            operationBusy = true;
            editorBean.setApiWritable(readOnlyApi);
            return editorBean.setColumnAttributes(columnAttrs);
        } finally {
            operationBusy = false;
            editorBean.setApiWritable(true);
            editorBean.refreshView();
        }
    }

    /**
     * Removes the specified attributes from each cell in the table row holding the current caret location.
     *
     * @param rowAttrs attributes as a Collection that are removed from each cell in the current table row
     * @return <code>boolean</code> True or False.
     * @see #removeCurrentTableRowCellAttributesAsync
     */
    public boolean removeCurrentTableRowCellAttributes(Collection rowAttrs) {
        if (operationBusy || editorBean.isDiffMode()) {
            return false;
        }
        try {
            operationBusy = true;
            editorBean.setApiWritable(readOnlyApi);
            return editorBean.removeRowAttributes(rowAttrs);
        } finally {
            operationBusy = false;
            editorBean.setApiWritable(true);
            editorBean.refreshView();
        }
    }

    /**
     * Removes the specified attributes from each cell in the table column holding the current caret location.
     *
     * @param columnAttrs attributes as a Collection that are removed from each cell in the current table column
     * @return <code>boolean</code> True or False.
     * @see #removeCurrentTableColumnCellAttributesAsync
     */
    public boolean removeCurrentTableColumnCellAttributes(Collection columnAttrs) {
        if (operationBusy || editorBean.isDiffMode()) {
            return false;
        }
        try {
            operationBusy = true;
            editorBean.setApiWritable(readOnlyApi);
            return editorBean.removeColumnAttributes(columnAttrs);
        } finally {
            operationBusy = false;
            editorBean.setApiWritable(true);
            editorBean.refreshView();
        }
    }

    /**
     * Sets the flag that is passed to the editor while API commands are executed.
     *
     * @param enable the flag value; null is treated as false.
     * @see #enforceReadonlyAPIAsync
     */
    public void enforceReadonlyAPI(Boolean enable) {

        readOnlyApi = ((null != enable) && enable.booleanValue());
    }

    /**
     * Returns the statistics of the edited document with the keys
     * "charWithSpaces", "charNoSpaces", "words", "images", "lines" and "paragraphs".
     *
     * @return the statistics as a Hashtable
     * @see #getStatisticsJS
     */
    public Hashtable getStatistics() {
        return editorBean.getStatistics();
    }

    /**
     * Returns a HashtableWrapper containing the statistics of the edited document.
     *
     * @return a HashtableWrapper holding the statistics Hashtable.
     * @see #getStatistics
     */
    public HashtableWrapper getStatisticsJS() {
        HashtableWrapper attrWrapper = new HashtableWrapper();
        attrWrapper.setHash(editorBean.getStatistics());
        return attrWrapper;
    }

    /**
     * Returns the value of the "charWithSpaces" key from the document statistics.
     */
    public String getCharWithSpacesStatistic() {
        return editorBean.getStatistics().get("charWithSpaces").toString();
    }

    /**
     * Returns the value of the "charNoSpaces" key from the document statistics.
     */
    public String getCharNoSpacesStatistic() {
        return editorBean.getStatistics().get("charNoSpaces").toString();
    }

    /**
     * Returns the value of the "words" key from the document statistics.
     */
    public String getWordsStatistic() {
        return editorBean.getStatistics().get("words").toString();
    }

    /**
     * Returns the value of the "images" key from the document statistics.
     */
    public String getImagesStatistic() {
        return editorBean.getStatistics().get("images").toString();
    }

    /**
     * Returns the value of the "lines" key from the document statistics.
     */
    public String getLinesStatistic() {
        return editorBean.getStatistics().get("lines").toString();
    }

    /**
     * Returns the value of the "paragraphs" key from the document statistics.
     */
    public String getParagraphsStatistic() {
        return editorBean.getStatistics().get("paragraphs").toString();
    }

    public void set_GETHTMLDATAURL(String url) {
        editorBean.getProperties().put("getHTMLDataURL", url);
    }

    public void setHeadElementContent(String content) {
        if (operationBusy || editorBean.isDiffMode()) {
            return;
        }
        editorBean.setHeadContent(content);
    }

    public String getHeadElementContent() {
        if (operationBusy) {
            return null;
        }
        return editorBean.getHeadContent();
    }

    public String encode(String data) {
        if (operationBusy) {
            return null;
        }
        return editorBean.formatText(data);
    }

    public String decode(String data) {
        if (operationBusy) {
            return null;
        }
        return editorBean.escapeText(data);
    }

    /**
     * Enables or disables the standalone mode, in which the editor is shown in a window of its own.
     *
     * @param mode "true" to enable the standalone mode
     * @see #getStandAloneMode
     */
    public void setStandAloneMode(String mode) {
        boolean enabled = Boolean.valueOf(mode).booleanValue();
        standAlone = enabled;
        editorBean.getController().setEnabled(enabled);
        if (titleUpdater == null) {
            titleUpdater = new EditorEventListener() {
                public void onEvent() {
                    standaloneFrame.setTitle(getTitlePrefix() + " " + PRODUCT_NAME + " Pro Version " + version);
                }
            };
        }
        if (!enabled) {
            editorBean.removeHandler(titleUpdater);
            setVisible(false);
            standaloneFrame.setVisible(false);
            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(editorPanel, BorderLayout.CENTER);
            setJMenuBar(standaloneFrame.getJMenuBar());
            remove(leaveButton);
            validate();
            repaint();
            setVisible(true);
        } else {
            if (standaloneFrame == null) {
                createStandaloneFrame(getTitlePrefix());
            } else {
                standaloneFrame.setTitle(getTitlePrefix() + " " + PRODUCT_NAME + " Pro Version " + version);
            }
            standaloneFrame.setJMenuBar(getJMenuBar());
            standaloneFrame.getContentPane().add(editorPanel);
            editorBean.addHandler(titleUpdater);
            setJMenuBar(null);
            if (standaloneWidth == 0 && standaloneHeight == 0) {
                standaloneFrame.setSize(getWidth(), getHeight());
            } else if (standaloneWidth > 0 && standaloneHeight > 0) {
                standaloneFrame.setSize(standaloneWidth, standaloneHeight);
            } else if (standaloneWidth <= 0) {
                standaloneFrame.setSize(getWidth(), standaloneHeight);
            } else {
                standaloneFrame.setSize(standaloneWidth, getHeight());
            }
            standaloneFrame.show();
            leaveButton = new JButton(editorBean.getLangBase().getString("BTN_LEAVESAM"));
            leaveButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    try {
                        editorBean.getController().executeCommand("STANDALONE", null);
                    } catch (Exception e) {}
                }
            });
            GridBagLayout layout = new GridBagLayout();
            GridBagConstraints constraints = new GridBagConstraints();
            getContentPane().setLayout(layout);
            constraints.anchor = GridBagConstraints.CENTER;
            getContentPane().add(leaveButton, constraints);
            editorBean.requestFocusInWindow();
            repaint();
        }
    }

    public boolean getStandAloneMode() {
        return standAlone;
    }

    /**
     * Sets the Look and Feel. On Mac OS the switch is done when the applet gains the focus.
     *
     * @param className the Look and Feel class name
     */
    public void setLookAndFeel(String className) {
        lookAndFeelClass = className;
        if (macOs) {
            String lookAndFeel = className;
            Thread focusRequest = new Thread("Look and feel") {
                @Override
                public void run() {
                    requestFocusInWindow();
                }
            };
            try {
                focusPending = true;
                SwingUtilities.invokeLater(focusRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            switchLookAndFeel(className);
        }
    }

    private LookAndFeel createLookAndFeel(String className) throws Exception {
        Class lafClass = Class.forName(className, false, SwingEditorApplet.class.getClassLoader());
        if (!LookAndFeel.class.isAssignableFrom(lafClass)) {
            throw new ClassCastException(className);
        }
        return (LookAndFeel) lafClass.newInstance();
    }

    private void switchLookAndFeel(String className) {
        if (!("class " + className).equals(UIManager.getLookAndFeel().getClass().toString())) {
            if (standAlone) {
                standaloneFrame.invalidate();
                editorPanel.setVisible(false);
                standaloneFrame.getContentPane().remove(editorPanel);
                try {
                    ImageUtil.openStreamQuietly(getClass().getResource("/com/dallator/eop/bean/icons/autocolor.gif"), false);
                    UIManager.put("ClassLoader", SwingEditorApplet.class.getClassLoader());
                    UIManager.setLookAndFeel(createLookAndFeel(className));
                    applyUIColors();
                    standaloneFrame.getContentPane().add(editorPanel);
                    synchronized (EditorBean.uiLock) {
                        try {
                            SwingUtilities.updateComponentTreeUI(standaloneFrame);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    if (toolBar != null && toolBar.getToolBar().isDisplayable()) {
                        if (!(toolBar.getToolBar().getLayout() instanceof FlowLayout)) {
                            toolBar.getToolBar().setLayout(new FlowLayout(FlowLayout.LEFT, 1, 7));
                            toolBar.getToolBar().validate();
                            toolBar.getToolBar().repaint();
                        }
                        toolBar.refresh();
                    }
                } catch (Exception e) {
                    standaloneFrame.getContentPane().add(editorPanel);
                    e.printStackTrace();
                    switchLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                }
                editorPanel.validate();
                refreshUIColors();
                editorPanel.setVisible(true);
            } else {
                invalidate();
                try {
                    ImageUtil.openStreamQuietly(getClass().getResource("/com/dallator/eop/bean/icons/autocolor.gif"), false);
                    UIManager.put("ClassLoader", SwingEditorApplet.class.getClassLoader());
                    UIManager.setLookAndFeel(createLookAndFeel(className));
                    applyUIColors();
                    synchronized (EditorBean.uiLock) {
                        try {
                            SwingUtilities.updateComponentTreeUI(this);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    switchLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                }
                if (toolBar != null && toolBar.getToolBar().isDisplayable()) {
                    if (!(toolBar.getToolBar().getLayout() instanceof FlowLayout)) {
                        toolBar.getToolBar().setLayout(new FlowLayout(FlowLayout.LEFT, 1, 7));
                        toolBar.getToolBar().validate();
                        toolBar.getToolBar().repaint();
                    }
                    toolBar.refresh();
                }
                validate();
                repaint();
                refreshUIColors();
            }
        }
    }

    /**
     * Loads the template from the specified URL, resolved against the code base.
     *
     * @param url the template URL
     */
    public void setTemplateURL(final String url) {
        if (!editorBean.isDiffMode()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    Object unused = null;
                    try {
                        String template = editorBean.loadSource(new URL(getCodeBase(), url)
                                .toString(), null);
                        setTemplate(template);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public void setTemplate(String template) {
        if (!editorBean.isDiffMode()) {
            try {
                editorBean.setTemplate(template, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            callEOPEventHandler("ONSETTEMPLATE");
        }
    }

    public String getJsObjectName() {
        return jsObjectName;
    }

    public void setJsObjectName(String name) {
        jsObjectName = name;
    }

    /**
     * Sets or, for an empty handler, removes the JavaScript handler of an event.
     */
    public void setEventHandler(String event, String handler) {
        if (null != event && 0 < event.trim().length()) {
            if (null != handler && 0 < handler.trim().length()) {
                eventHandlers.put(event, handler);
            } else {
                eventHandlers.remove(event);
            }
        }
    }

    public boolean getInternalAcceleratorsEnabled() {
        return editorBean.isInternalAcceleratorsEnabled();
    }

    public void setInternalAcceleratorsEnabled(Boolean enabled) {
        if (!enabled.booleanValue()) {
            updateMenuAccelerators(enabled.booleanValue());
            editorBean.setInternalAcceleratorsEnabled(enabled.booleanValue());
        } else {
            editorBean.setInternalAcceleratorsEnabled(enabled.booleanValue());
            updateMenuAccelerators(enabled.booleanValue());
        }
    }

    private void updateSubMenuAccelerators(JMenu menu, boolean enabled) {
        for (int i = 0; i < menu.getItemCount(); i++) {
            JMenuItem item = menu.getItem(i);
            if (item != null) {
                if (item instanceof MenuBuilder.OverflowMenu) {
                    updateSubMenuAccelerators((JMenu) item, enabled);
                } else if (item instanceof MenuBuilder.ActionMenuItem) {
                    KeyStroke stroke = editorBean.getController().getKeyStroke(((MenuBuilder.ActionMenuItem) item).getDisplayName());
                    if (enabled) {
                        item.setAccelerator(stroke);
                    } else {
                        item.setAccelerator(null);
                    }
                } else if (item instanceof MenuBuilder.CheckMenuItem) {
                    KeyStroke stroke = editorBean.getController().getKeyStroke(((MenuBuilder.CheckMenuItem) item).getDisplayName());
                    if (enabled) {
                        item.setAccelerator(stroke);
                    } else {
                        item.setAccelerator(null);
                    }
                }
            }
        }
    }

    private void updateMenuAccelerators(boolean enabled) {
        if (menuBar == null) {
            return;
        }
        for (int i = 0; i < menuBar.getMenuCount(); i++) {
            JMenuItem menu = menuBar.getMenu(i);
            if (menu != null) {
                if (menu instanceof MenuBuilder.OverflowMenu) {
                    updateSubMenuAccelerators((JMenu) menu, enabled);
                } else if (menu instanceof MenuBuilder.ActionMenuItem) {
                    KeyStroke stroke = editorBean.getController().getKeyStroke(((MenuBuilder.ActionMenuItem) menu).getDisplayName());
                    if (enabled) {
                        menu.setAccelerator(stroke);
                    } else {
                        menu.setAccelerator(null);
                    }
                } else if (menu instanceof MenuBuilder.CheckMenuItem) {
                    KeyStroke stroke = editorBean.getController().getKeyStroke(((MenuBuilder.CheckMenuItem) menu).getDisplayName());
                    if (enabled) {
                        menu.setAccelerator(stroke);
                    } else {
                        menu.setAccelerator(null);
                    }
                }
            }
        }
    }

    public void setValidationMode(Boolean enabled) {
        editorBean.setValidationMode(enabled.booleanValue());
    }

    public String getValidationMode() {
        return editorBean.isValidationMode() ? "true" : "false";
    }

    public String getImageBase() {
        return editorBean.getImageBase();
    }

    public void setImageBase(String imageBase) {
        editorBean.setImageBase(imageBase);
    }

    public String getBase() {
        return editorBean.getBaseUrl();
    }

    public void setBase(String base) {
        editorBean.setBaseUrl(base);
    }

    public void setBodyOnly(Boolean bodyOnly) {
        editorBean.setBodyOnly(bodyOnly.booleanValue());
    }

    public boolean getExportAsNumerical() {
        return editorBean.useDecimalEntitiesOnly();
    }

    public void setReadOnly(Boolean readOnly) {
        editorBean.setReadOnly(readOnly.booleanValue());
    }

    public boolean getReadOnly() {
        return editorBean.isReadOnlyFlag();
    }

    public String getLocaleCode() {
        return editorBean.getLocaleCode();
    }

    public String getLocaleURL() {
        return editorBean.getLocaleUrl();
    }

    // updates the menu texts and the tool tips of the toolbar
    private void refreshMenuTexts() {
        for (int i = 0; i < menuBar.getMenuCount(); i++) {
            JMenuItem menu = menuBar.getMenu(i);
            if (menu instanceof MenuBuilder.OverflowMenu) {
                if (((MenuBuilder.OverflowMenu) menu).getArgument() != null) {
                    String text = menuBuilder.localize(((MenuBuilder.OverflowMenu) menu).getArgument());
                    if (MenuBuilder.mnemonicOf(text) != -1) {
                        StringBuffer buffer = new StringBuffer(text);
                        buffer.deleteCharAt(buffer.indexOf("&"));
                        text = buffer.toString();
                    }
                    menu.setText(text);
                }
                refreshSubMenuTexts((JMenu) menu);
            } else if (menu instanceof MenuBuilder.ActionMenuItem) {
                if (((MenuBuilder.ActionMenuItem) menu).getArgument() != null) {
                    String text = menuBuilder.localize(((MenuBuilder.ActionMenuItem) menu).getArgument());
                    if (MenuBuilder.mnemonicOf(text) != -1) {
                        StringBuffer buffer = new StringBuffer(text);
                        buffer.deleteCharAt(buffer.indexOf("&"));
                        text = buffer.toString();
                    }
                    menu.setText(text);
                }
            } else if (menu instanceof MenuBuilder.CheckMenuItem && ((MenuBuilder.CheckMenuItem) menu).getArgument() != null) {
                String text = menuBuilder.localize(((MenuBuilder.CheckMenuItem) menu).getArgument());
                if (MenuBuilder.mnemonicOf(text) != -1) {
                    StringBuffer buffer = new StringBuffer(text);
                    buffer.deleteCharAt(buffer.indexOf("&"));
                    text = buffer.toString();
                }
                menu.setText(text);
            }
        }
        Component[] components = new Component[0];
        if (toolBar != null) {
            components = toolBar.getToolBar().getComponents();
        }
        for (int i = 0; i < components.length; i++) {
            if (components[i] instanceof EditorToolBar.ToolButton) {
                if (((EditorToolBar.ToolButton) components[i]).getToolTipKey() != null) {
                    ((EditorToolBar.ToolButton) components[i])
                            .setToolTipText(menuBuilder.localize(((EditorToolBar.ToolButton) components[i]).getToolTipKey()));
                }
            } else if (components[i] instanceof EditorToolBar.ToolToggleButton) {
                if (((EditorToolBar.ToolToggleButton) components[i]).getToolTipKey() != null) {
                    ((EditorToolBar.ToolToggleButton) components[i])
                            .setToolTipText(menuBuilder.localize(((EditorToolBar.ToolToggleButton) components[i]).getToolTipKey()));
                }
            } else if (components[i] instanceof EditorToolBar.ToolComboBox
                    && ((EditorToolBar.ToolComboBox) components[i]).getToolTipKey() != null) {
                ((EditorToolBar.ToolComboBox) components[i])
                        .setToolTipText(menuBuilder.localize(((EditorToolBar.ToolComboBox) components[i]).getToolTipKey()));
            }
        }
    }

    private void refreshSubMenuTexts(JMenu menu) {
        for (int i = 0; i < menu.getItemCount(); i++) {
            JMenuItem item = menu.getItem(i);
            if (item instanceof MenuBuilder.OverflowMenu) {
                if (((MenuBuilder.OverflowMenu) item).getArgument() != null) {
                    String text = menuBuilder.localize(((MenuBuilder.OverflowMenu) item).getArgument());
                    if (MenuBuilder.mnemonicOf(text) != -1) {
                        StringBuffer buffer = new StringBuffer(text);
                        buffer.deleteCharAt(buffer.indexOf("&"));
                        text = buffer.toString();
                    }
                    item.setText(text);
                }
                refreshSubMenuTexts((JMenu) item);
            } else if (item instanceof MenuBuilder.ActionMenuItem) {
                if (((MenuBuilder.ActionMenuItem) item).getArgument() != null) {
                    String text = menuBuilder.localize(((MenuBuilder.ActionMenuItem) item).getArgument());
                    if (MenuBuilder.mnemonicOf(text) != -1) {
                        StringBuffer buffer = new StringBuffer(text);
                        buffer.deleteCharAt(buffer.indexOf("&"));
                        text = buffer.toString();
                    }
                    item.setText(text);
                }
            } else if (item instanceof MenuBuilder.CheckMenuItem && ((MenuBuilder.CheckMenuItem) item).getArgument() != null) {
                String text = menuBuilder.localize(((MenuBuilder.CheckMenuItem) item).getArgument());
                if (MenuBuilder.mnemonicOf(text) != -1) {
                    StringBuffer buffer = new StringBuffer(text);
                    buffer.deleteCharAt(buffer.indexOf("&"));
                    text = buffer.toString();
                }
                item.setText(text);
            }
        }
    }

    public String getActiveSpellChecker() {
        return editorBean.getActiveSpellChecker();
    }

    public void setActiveSpellChecker(String spellChecker) {
        editorBean.setActiveSpellChecker(spellChecker);
    }

    public String getCookie() {
        return editorBean.getClipboardText();
    }

    public void setCookie(String cookie) {
        editorBean.setClipboardText(cookie);
    }

    public String[] getWebDAVCookieString() {
        return controller.getResourceSummaries();
    }

    public HashtableWrapper getWebDAVCookieStringJS() {
        HashtableWrapper wrapper = new HashtableWrapper();
        Hashtable hashtable = new Hashtable();
        String[] cookies = controller.getResourceSummaries();
        String[] keys = {"image", "document", "object"};
        for (int i = 0; i < cookies.length; i++) {
            if (cookies[i] != null) {
                hashtable.put(keys[i], cookies[i]);
            }
        }
        wrapper.setHash(hashtable);
        return wrapper;
    }

    public void setWebDAVCookieString(String cookies) {
        controller.setWebdavParams(cookies);
    }

    public void setSourceView(Boolean enabled) {
        if (!editorBean.isDiffMode()) {
            editorBean.setSourceViewEnabled(enabled.booleanValue());
        }
    }

    public boolean getSourceView() {
        return editorBean.isSourceViewEnabled();
    }

    public boolean getNewDocumentDialog() {
        return editorBean.isNewDocumentDialog();
    }

    public void setSetOKURL(String url) {
        editorBean.getProperties().put("setOKURL", url);
    }

    public String getSetOKURL() {
        return (String) editorBean.getProperties().get("setOKURL");
    }

    public void setSetOKTarget(String target) {
        editorBean.getProperties().put("setOKTarget", target);
    }

    public String getSetOKTarget() {
        return (String) editorBean.getProperties().get("setOKTarget");
    }

    public void setSetErrorURL(String url) {
        editorBean.getProperties().put("setErrorURL", url);
    }

    public String getSetErrorURL() {
        return (String) editorBean.getProperties().get("setErrorURL");
    }

    public void setSetErrorTarget(String target) {
        editorBean.getProperties().put("setErrorTarget", target);
    }

    public String getSetErrorTarget() {
        return (String) editorBean.getProperties().get("setErrorTarget");
    }

    public void setGetOKURL(String url) {
        editorBean.getProperties().put("getOKURL", url);
    }

    public String getGetOKURL() {
        return (String) editorBean.getProperties().get("getOKURL");
    }

    public void setGetOKTarget(String target) {
        editorBean.getProperties().put("getOKTarget", target);
    }

    public String getGetOKTarget() {
        return (String) editorBean.getProperties().get("getOKTarget");
    }

    public void setGetErrorURL(String url) {
        editorBean.getProperties().put("getErrorURL", url);
    }

    public String getGetErrorURL() {
        return (String) editorBean.getProperties().get("getErrorURL");
    }

    public void setGetErrorTarget(String target) {
        editorBean.getProperties().put("getErrorTarget", target);
    }

    public String getGetErrorTarget() {
        return (String) editorBean.getProperties().get("getErrorTarget");
    }

    public void setEncoding(String encoding) {
        editorBean.setDefaultEncoding(encoding);
    }

    public String getEncoding() {
        return editorBean.getDefaultEncoding();
    }

    public void setCustomField(String customField) {
        if (!editorBean.isDiffMode()) {
            editorBean.setDocumentPath(customField);
        }
    }

    public String getCustomField() {
        return editorBean.getDocumentPath();
    }

    public void setDTDBase(String dtdBase) {
        if (!editorBean.isDiffMode()) {
            editorBean.setDtdBase(dtdBase);
        }
    }

    public String getDTDBase() {
        return editorBean.getDtdBase();
    }

    public void setGetHTMLDataURL(String url) {
        editorBean.getProperties().put("getHTMLDataURL", url);
    }

    public String getGetHTMLDataURL() {
        return (String) editorBean.getProperties().get("getHTMLDataURL");
    }

    public String[][] uploadImages() {
        return controller.uploadObjects("UPLOADIMAGES");
    }

    public void uploadImagesAsync(String callback) {
        createAsynchronousJSThread(callback, null, null, "uploadImages", false);
    }

    /**
     * Uploads the resources or the document to the repository given by <code>target</code>.
     *
     * @param target the upload command
     * @return the upload results
     */
    public String[][] uploadToRepository(String target) {
        String[][] result = (String[][]) null;
        if (target.equals("UPLOADALL")) {
            String[][] resources = controller.uploadObjects("UPLOADOBJECTSANDIMAGES");
            String[][] document = (String[][]) null;
            Hashtable settings = editorBean.getUploadSettings(target);
            if (settings == null) {
                return (String[][]) null;
            }
            if (settings.get("username") == null) {
                int length = editorBean.getDocumentContent().toCharArray().length;
                int maxSize = -1;
                if (settings.get("maxsize") != null) {
                    try {
                        maxSize = new Integer((String) settings.get("maxsize"));
                    } catch (NumberFormatException e) {}
                }
                if (maxSize != -1 && length > maxSize) {
                    document = (String[][]) null;
                } else {
                    document = uploadDocument((String) settings.get("url"));
                }
            } else {
                document = controller.uploadDocument("UPLOADDOCUMENT");
            }
            if (resources != null && document != null) {
                result = new String[resources.length + document.length][4];
                System.arraycopy(resources, 0, result, 0, resources.length);
                System.arraycopy(document, 0, result, resources.length, document.length);
            } else if (resources != null) {
                result = resources;
            } else if (document != null) {
                result = document;
            }
        } else if (target.equals("UPLOADDOCUMENT")) {
            Hashtable settings = editorBean.getUploadSettings(target);
            if (settings == null) {
                return (String[][]) null;
            }
            if (settings.get("username") == null) {
                int length = editorBean.getDocumentContent().toCharArray().length;
                if (settings.get("maxsize") != null) {
                    int maxSize = -1;
                    try {
                        maxSize = new Integer((String) settings.get("maxsize"));
                    } catch (NumberFormatException e) {}
                    if (maxSize != -1 && length > maxSize) {
                        return (String[][]) null;
                    }
                }
                result = uploadDocument((String) settings.get("url"));
            } else {
                result = controller.uploadDocument(target);
            }
        } else {
            result = controller.uploadObjects(target);
        }
        return result;
    }

    public void uploadToRepositoryAsync(String target, String callback) {
        createAsynchronousJSThread(callback, new Class[]{String.class}, new Object[]{target}, "uploadToRepository", false);
    }

    public String[] getBookmarks(boolean all) {
        return editorBean.getStyleNames(all);
    }

    public HashtableWrapper getBookmarksJS(boolean all) {
        Hashtable hashtable = new Hashtable();
        String[] bookmarks = editorBean.getStyleNames(all);
        if (bookmarks != null) {
            int l = bookmarks.length;
            while (0 < l--) {
                hashtable.put(Integer.toString(l), bookmarks[l]);
            }
        }
        HashtableWrapper wrapper = new HashtableWrapper();
        wrapper.setHash(hashtable);
        return wrapper;
    }

    public void jumpToBookmark(String bookmark, Integer index) {
        int i = null == index ? 0 : index.intValue();
        editorBean.selectElement(true, bookmark, i);
    }

    public void jumpToBookmarkAsync(String bookmark, int index, String callback) {
        createAsynchronousJSThread(callback, new Class[]{String.class, Integer.class}, new Object[]{bookmark, Integer.valueOf(index)},
                "jumpToBookmark", false);
    }

    public void setCaretAfterNextBookmark() {
        editorBean.findNext();
    }

    public void setCaretAfterNextBookmarkAsync(String callback) {
        createAsynchronousJSThread(callback, null, null, "setCaretAfterNextBookmark", false);
    }

    public void setCaretAfterPreviousBookmark() {
        editorBean.replaceNext();
    }

    public void setCaretAfterPreviousBookmarkAsync(String callback) {
        createAsynchronousJSThread(callback, null, null, "setCaretAfterPreviousBookmark", false);
    }

    public void setNextBookmarkWrapAroundEnabled(Boolean enabled) {
        editorBean.setMatchCase(enabled.booleanValue());
    }

    public void setNextBookmarkWrapAroundEnabledAsync(boolean enabled, String callback) {
        createAsynchronousJSThread(callback, new Class[]{Boolean.class}, new Object[]{enabled ? Boolean.TRUE : Boolean.FALSE},
                "setNextBookmarkWrapAroundEnabled", false);
    }

    public void setPreviousBookmarkWrapAroundEnabled(Boolean enabled) {
        editorBean.setWholeWord(enabled.booleanValue());
    }

    public void setPreviousBookmarkWrapAroundEnabledAsync(boolean enabled, String callback) {
        createAsynchronousJSThread(callback, new Class[]{Boolean.class}, new Object[]{enabled ? Boolean.TRUE : Boolean.FALSE},
                "setPreviousBookmarkWrapAroundEnabled", false);
    }

    /**
     * Posts the document to the specified URL, resolved against the code base,
     * redirects to the OK or error URL and calls the matching event handler.
     *
     * @param url the location of the HTTP post handler
     * @see #postDocumentToServer
     */
    private synchronized void sendDocument(String url) {

        editorBean.setBusy(true);
        String targetURL = url;

        String encoding = ((editorBean.getDefaultEncoding() != null) && (editorBean.getDefaultEncoding().trim().length() > 0))
                ? editorBean.getDefaultEncoding().trim() : null;

        OutputStreamWriter outputStreamWriter = null;

        try {
            URL u = new URL(getCodeBase(), targetURL);
            String error = "";

            String data = getHTMLData();

            URLConnection connection = UrlResolver.asUrl(u).openConnection();

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(512);

            StringBuffer qs;

            if (encoding != null) {
                qs = new StringBuffer("HTMLDATA=").append(URLEncoder.encode(
                        data, encoding));
                qs.append("&STYLESHEETDATA=").append(URLEncoder.encode(
                        editorBean.getStyleSheet(), encoding));
                if (editorBean.getDocumentPath() != null && !editorBean.getDocumentPath().equals("")) {
                    qs.append("&CUSTOMFIELD=").append(URLEncoder.encode(
                            editorBean.getDocumentPath(), encoding));
                }
            } else {
                qs = new StringBuffer("HTMLDATA=").append(URLEncoder.encode(data));
                qs.append("&STYLESHEETDATA=").append(URLEncoder.encode(editorBean.getStyleSheet()));

                if (editorBean.getDocumentPath() != null && !editorBean.getDocumentPath().equals("")) {
                    qs.append("&CUSTOMFIELD=").append(URLEncoder.encode(
                            editorBean.getDocumentPath()));
                }
            }


            outputStreamWriter = new OutputStreamWriter(outputStream);

            outputStreamWriter.write(qs.toString());

            outputStreamWriter.flush();

            String postLength = String.valueOf(outputStream.size());

            StringBuffer charSet = new StringBuffer("application/x-www-form-urlencoded");

            if (encoding != null) {
                charSet.append("; charset=").append(CharsetUtil.toMimeCharset(encoding));
            }

            // checks if there is any cookie - if yes adds it to the header
            if (getCookie() != null) {
                connection.setRequestProperty("Cookie", getCookie());
            }
            connection.setRequestProperty("Content-Type", charSet.toString());
            connection.setRequestProperty("Content-Length", postLength);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);

            outputStream.writeTo(connection.getOutputStream());

            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            String decodedString = "";
            String inputLine = "";

            do {
                decodedString += inputLine;
                inputLine = in.readLine();
                if (inputLine != null && !inputLine.equals("")) {
                    inputLine += "\r\n";
                }
            }
            while (inputLine != null);

            in.close();

            if (decodedString.toLowerCase().indexOf("") != -1) {
                postErrorMessage = "";
                showDocumentAt(getGetOKURL(), getGetOKTarget());
            } else {

                int start = (new String("<result>")).length();
                postErrorMessage = decodedString.substring(start, decodedString.indexOf("</result>"));
                showDocumentAt(getGetErrorURL(), getGetErrorTarget());
            }

            // call event handlers
            if (decodedString.toLowerCase().indexOf("") != -1) {

                String handler = (String) eventHandlers.get("ONDATAPOSTED");
                if (null != handler && !handler.trim().equals("")) {
                    Class.forName("netscape.javascript.JSObject");
                    createAsynchronousJSThread(handler, null, null, null, false);
                }
            } else {
                String handler = (String) eventHandlers.get("ONDATAPOSTEDERROR");
                if (null != handler && !handler.trim().equals("")) {
                    Class.forName("netscape.javascript.JSObject");
                    createAsynchronousJSThread(handler, null, null, null, false);
                }
            }
        } catch (Exception e) {
            showDocumentAt(getGetErrorURL(), getGetErrorTarget());
            String handler = (String) eventHandlers.get("ONDATAPOSTEDERROR");

            if (null != handler && !handler.trim().equals("")) {

                try {
                    Class.forName("netscape.javascript.JSObject");
                    createAsynchronousJSThread(handler, null, null, null, false);
                } catch (Exception ee) {
                    ;
                }
            }
            e.printStackTrace();
        }
        editorBean.setBusy(false);
    }

    /**
     * Posts the document synchronously to the specified URL, resolved against the code base.
     *
     * @param url the location of the HTTP post handler
     * @return the upload result
     * @see #uploadToRepository
     */
    private synchronized String[][] uploadDocument(String url) {

        editorBean.setBusy(true);
        String[][] imageInfo = new String[1][5];
        imageInfo[0][0] = "";
        imageInfo[0][1] = "";
        imageInfo[0][2] = "";
        String targetURL = url;

        String encoding = ((editorBean.getDefaultEncoding() != null) && (editorBean.getDefaultEncoding().trim().length() > 0))
                ? editorBean.getDefaultEncoding().trim() : null;

        try {
            URL u = new URL(getCodeBase(), targetURL);
            String error = "";

            String data = getHTMLData();

            URLConnection connection = UrlResolver.asUrl(u).openConnection();

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(512);

            StringBuffer qs;

            if (encoding != null) {
                qs = new StringBuffer("HTMLDATA=").append(URLEncoder.encode(
                        data, encoding));
                qs.append("&STYLESHEETDATA=").append(URLEncoder.encode(
                        editorBean.getStyleSheet(), encoding));
                if (editorBean.getDocumentPath() != null && !editorBean.getDocumentPath().equals("")) {
                    qs.append("&CUSTOMFIELD=").append(URLEncoder.encode(
                            editorBean.getDocumentPath(), encoding));
                }
            } else {
                qs = new StringBuffer("HTMLDATA=").append(URLEncoder.encode(data));
                qs.append("&STYLESHEETDATA=").append(URLEncoder.encode(editorBean.getStyleSheet()));

                if (editorBean.getDocumentPath() != null && !editorBean.getDocumentPath().equals("")) {
                    qs.append("&CUSTOMFIELD=").append(URLEncoder.encode(
                            editorBean.getDocumentPath()));
                }
            }

            OutputStreamWriter outputStreamWriter = null;

            outputStreamWriter = new OutputStreamWriter(outputStream);

            outputStreamWriter.write(qs.toString());

            outputStreamWriter.flush();

            String postLength = String.valueOf(outputStream.size());

            StringBuffer charSet = new StringBuffer("application/x-www-form-urlencoded");

            if (encoding != null) {
                charSet.append("; charset=").append(CharsetUtil.toMimeCharset(encoding));
            }

            // checks if there is any cookie - if yes adds it to the header
            if (getCookie() != null) {
                connection.setRequestProperty("Cookie", getCookie());
            }
            connection.setRequestProperty("Content-Type", charSet.toString());
            connection.setRequestProperty("Content-Length", postLength);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);

            outputStream.writeTo(connection.getOutputStream());

            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

            String decodedString = "";
            String inputLine = "";

            do {
                decodedString += inputLine;
                inputLine = in.readLine();
                if (inputLine != null && !inputLine.equals("")) {
                    inputLine += "\r\n";
                }
            }
            while (inputLine != null);

            in.close();

            if (decodedString.toLowerCase().indexOf("") != -1) {
                imageInfo[0][3] = "";
            } else {
                imageInfo[0][3] = "Failed";
            }
        } catch (Exception e) {
            imageInfo[0][3] = "Failed";
            e.printStackTrace();
        }
        imageInfo[0][4] = "document";
        editorBean.setBusy(false);
        return imageInfo;
    }

    /**
     * Shows a document calling the AppletContext.
     *
     * @param where url of the document, resolved against the code base
     * @param dest  target window or frame, may be null
     * @see #getAppletContext()
     * @see AppletContext
     */
    private void showDocumentAt(String where, String dest) {
        try {
            if (where != null) {
                URL theURLasURL = new URL(getCodeBase(), where);

                theURLasURL = UrlResolver.asUrl(theURLasURL);
                String theDest = dest;
                if (theDest != null) {
                    getAppletContext().showDocument(theURLasURL, theDest);
                } else {
                    getAppletContext().showDocument(theURLasURL);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The asynchronous variant of <code>setHTMLData</code>.
     *
     * @param htmlData the HTML data to display
     * @param origin   the JavaScript callback
     */
    public void setHTMLDataAsync(String htmlData, String origin) {
        createAsynchronousJSThread(origin, new Class[]{String.class}, new Object[]{htmlData},
                "setHTMLData", false);
    }

    /**
     * The asynchronous variant of <code>setHTMLDataFromURL</code>.
     *
     * @param url    the URL containing the HTML code to display
     * @param origin the JavaScript callback
     * @see #setHTMLDataFromURL
     */
    public void setHTMLDataFromURLAsync(String url, String origin) {
        createAsynchronousJSThread(origin, new Class[]{String.class}, new Object[]{url},
                "setHTMLDataFromURL", false);
    }

    /**
     * The asynchronous variant of <code>getHTMLData</code>.
     *
     * @see #getHTMLData
     */
    public void getHTMLDataAsync() {
        createAsynchronousJSThread(null, null, null, "getHTMLData",
                false);
    }

    /**
     * The asynchronous variant of <code>set_GETHTMLDATAURL</code>.
     *
     * @param url    the URL of the HTML data handler
     * @param origin the JavaScript callback
     */
    public void set_GETHTMLDATAURLAsync(String url, String origin) {
        createAsynchronousJSThread(origin, new Class[]{String.class}, new Object[]{url},
                "set_GETHTMLDATAURL", false);
    }

    /**
     * The asynchronous variant of <code>setCurrentElementContent</code>.
     *
     * @param origin the JavaScript callback
     */
    public void setCurrentElementContentAsync(String content, String origin) {
        createAsynchronousJSThread(origin, new Class[]{String.class}, new Object[]{content},
                "setCurrentElementContent", false);
    }

    /**
     * Sets the cookie for the HTTP requests of the editor.
     *
     * @param cookie the cookie string
     * @param origin the JavaScript callback
     */
    public void setCookieAsync(String cookie, String origin) {
        createAsynchronousJSThread(origin, new Class[]{String.class}, new Object[]{cookie},
                "setCookie", false);
    }

    /**
     * The asynchronous variant of <code>setWebDAVCookieString</code>.
     *
     * @param cookies the cookie string
     * @param origin  the JavaScript callback
     */
    public void setWebDAVCookieStringAsync(String cookies, String origin) {
        createAsynchronousJSThread(origin, new Class[]{String.class}, new Object[]{cookies},
                "setWebDAVCookieString", false);
    }

    /**
     * The asynchronous variant of <code>getDTDBase</code>.
     */
    public void getDTDBaseAsync() {
        createAsynchronousJSThread(null, null, null, "getDTDBase", false);
    }

    /**
     * The asynchronous variant of <code>setDTDBase</code>.
     *
     * @param dtdbase a String holding the path to the DTD definition
     * @param origin  the JavaScript callback
     */
    public void setDTDBaseAsync(String dtdbase, String origin) {
        createAsynchronousJSThread(origin, new Class[]{String.class}, new Object[]{dtdbase},
                "setDTDBase", false);
    }

    /**
     * The asynchronous variant of <code>enforceReadonlyAPI</code>.
     *
     * @param enable the flag value
     * @param origin the JavaScript callback
     * @see #enforceReadonlyAPI
     */
    public void enforceReadonlyAPIAsync(boolean enable, String origin) {

        Object[] bool = new Object[1];
        bool[0] = (enable) ? Boolean.TRUE : Boolean.FALSE;
        createAsynchronousJSThread(origin, new Class[]{Boolean.class}, bool,
                "enforceReadonlyAPI", false);
    }

    /**
     * The asynchronous variant of <code>setParentElementByNameContent</code>.
     *
     * @param content string holding the new Element content
     * @param origin  the JavaScript callback
     */
    public void setParentElementByNameContentAsync(String elementName, String content, String origin) {
        createAsynchronousJSThread(origin, new Class[]{String.class, String.class},
                new Object[]{elementName, content},
                "setParentElementByNameContent", false);
    }

    /**
     * The asynchronous variant of <code>setParentElementByNameAttributes</code>.
     *
     * @param htWrapper attributes as a HashtableWrapper
     * @param origin    the JavaScript callback
     * @see #setParentElementByNameAttributes
     */
    public void setParentElementByNameAttributesAsync(String elementName, Object htWrapper, String origin) {
        HashtableWrapper hta = (HashtableWrapper) htWrapper;
        Object[] objectarray = {elementName, hta.getHash()};
        createAsynchronousJSThread(origin, new Class[]{String.class, Hashtable.class},
                objectarray, "setParentElementByNameAttributes",
                false);
    }

    /**
     * The asynchronous variant of <code>removeParentElementByNameAttributes</code>.
     *
     * @param array  a HashtableWrapper whose keys are the attributes to be removed
     * @param origin the JavaScript callback
     * @see #removeParentElementByNameAttributes
     */
    public void removeParentElementByNameAttributesAsync(String elementName, Object array, String origin) {
        HashtableWrapper hta = (HashtableWrapper) array;

        Object[] objectarray = {elementName, hta.getHash().keySet()};
        createAsynchronousJSThread(origin, new Class[]{String.class, Collection.class},
                objectarray, "removeParentElementByNameAttributes",
                false);
    }

    /**
     * The asynchronous variant of <code>setElementAttributes</code>.
     *
     * @param htWrapper an attributes HashtableWrapper
     * @param origin    the JavaScript callback
     * @see #getElementAttributesJS
     * @see #setElementAttributes
     */
    public void setElementAttributesAsync(Object htWrapper, String origin) {

        Class[] stringarray = {Hashtable.class};
        HashtableWrapper hta = (HashtableWrapper) htWrapper;
        Hashtable hto = hta.getHash();
        createAsynchronousJSThread(origin, stringarray, new Object[]{hto},
                "setElementAttributes", false);
    }

    /**
     * The asynchronous variant of <code>setBlockElementAttributes</code>.
     *
     * @param htWrapper an attributes HashtableWrapper
     * @param origin    the JavaScript callback
     * @see #setBlockElementAttributes
     */
    public void setBlockElementAttributesAsync(Object htWrapper, String origin) {

        HashtableWrapper hta = (HashtableWrapper) htWrapper;

        Class[] stringarray = {Hashtable.class};
        Hashtable hto = hta.getHash();
        createAsynchronousJSThread(origin, stringarray, new Object[]{hto},
                "setBlockElementAttributes",
                false);

    }

    /**
     * The asynchronous variant of <code>setCurrentTableRowCellAttributes</code>.
     *
     * @param htWrapper an attributes HashtableWrapper
     * @param origin    the JavaScript callback
     * @see #setCurrentTableRowCellAttributes
     * @see #getCurrentTableRowCellAttributesJS
     */
    public void setCurrentTableRowCellAttributesAsync(Object htWrapper, String origin) {


        HashtableWrapper hta = (HashtableWrapper) htWrapper;

        Class[] stringarray = {Hashtable.class};
        Hashtable hto = hta.getHash();
        createAsynchronousJSThread(origin, stringarray, new Object[]{hto},
                "setCurrentTableRowCellAttributes",
                false);

    }

    /**
     * The asynchronous variant of <code>removeCurrentTableRowCellAttributes</code>.
     *
     * @param array  a HashtableWrapper whose keys are the attributes to be removed
     * @param origin the JavaScript callback
     * @see #removeCurrentTableRowCellAttributes
     */
    public void removeCurrentTableRowCellAttributesAsync(Object array, String origin) {

        HashtableWrapper hta = (HashtableWrapper) array;
        Object[] objectarray = {hta.getHash().keySet()};
        createAsynchronousJSThread(origin, new Class[]{Collection.class}, objectarray,
                "removeCurrentTableRowCellAttributes",
                false);
    }

    /**
     * The asynchronous variant of <code>setCurrentTableColumnCellAttributes</code>.
     *
     * @param htWrapper an attributes HashtableWrapper
     * @param origin    the JavaScript callback
     * @see #setCurrentTableColumnCellAttributes
     * @see #getCurrentTableColumnCellAttributesJS
     */
    public void setCurrentTableColumnCellAttributesAsync(Object htWrapper, String origin) {

        HashtableWrapper hta = (HashtableWrapper) htWrapper;
        Class[] stringarray = {Hashtable.class};
        Hashtable hto = hta.getHash();

        createAsynchronousJSThread(origin, stringarray, new Object[]{hto},
                "setCurrentTableColumnCellAttributes",
                false);

    }

    /**
     * The asynchronous variant of <code>removeCurrentTableColumnCellAttributes</code>.
     *
     * @param array  a HashtableWrapper whose keys are the attributes to be removed
     * @param origin the JavaScript callback
     * @see #removeCurrentTableColumnCellAttributes
     */
    public void removeCurrentTableColumnCellAttributesAsync(Object array, String origin) {

        HashtableWrapper hta = (HashtableWrapper) array;
        Object[] objectarray = {hta.getHash().keySet()};
        createAsynchronousJSThread(origin, new Class[]{Collection.class}, objectarray,
                "removeCurrentTableColumnCellAttributes",
                false);
    }

    /**
     * The asynchronous variant of <code>setCustomField</code>.
     *
     * @param customField the custom field as String
     * @param origin      the JavaScript callback
     */
    public void setCustomFieldAsync(String customField, String origin) {

        createAsynchronousJSThread(origin, new Class[]{String.class}, new Object[]{customField},
                "setCustomField", false);
    }

    /**
     * The asynchronous variant of <code>setEncoding</code>.
     *
     * @param encoding the new encoding as String
     * @param origin   the JavaScript callback
     */
    public void setEncodingAsync(String encoding, String origin) {

        createAsynchronousJSThread(origin, new Class[]{String.class}, new Object[]{encoding},
                "setEncoding", false);
    }

    /**
     * The asynchronous variant of <code>setGetErrorTarget</code>.
     *
     * @param target AppletContext target descriptor
     * @param origin the JavaScript callback
     */
    public void setGetErrorTargetAsync(String target, String origin) {

        createAsynchronousJSThread(origin, new Class[]{String.class}, new Object[]{target},
                "setGetErrorTarget", false);
    }

    /**
     * The asynchronous variant of <code>setGetErrorURL</code>.
     *
     * @param url    the URL to redirect to after a failed post
     * @param origin the JavaScript callback
     * @see #getGetErrorURL()
     */
    public void setGetErrorURLAsync(String url, String origin) {

        createAsynchronousJSThread(origin, new Class[]{String.class}, new Object[]{url},
                "setGetErrorURL", false);
    }

    /**
     * The asynchronous variant of <code>setGetHTMLDataURL</code>.
     *
     * @param url    the URL of the post handler
     * @param origin the JavaScript callback
     * @see #getGetHTMLDataURL
     */
    public void setGetHTMLDataURLAsync(String url, String origin) {

        createAsynchronousJSThread(origin, new Class[]{String.class}, new Object[]{url},
                "setGetHTMLDataURL", false);
    }

    /**
     * The asynchronous variant of <code>setGetOKTarget</code>.
     *
     * @param target   the target window or frame
     * @param callback the JavaScript callback
     * @see #setGetErrorTargetAsync
     */
    public void setGetOKTargetAsync(String target, String callback) {

        createAsynchronousJSThread(callback, new Class[]{String.class}, new Object[]{target},
                "setGetOKTarget", false);
    }

    /**
     * Set a new base directory for images.
     *
     * @param baseDir the new image base
     * @param origin  the JavaScript callback
     */
    public void setImageBaseAsync(String baseDir, String origin) {

        createAsynchronousJSThread(origin, new Class[]{String.class}, new Object[]{baseDir},
                "setImageBase", false);
    }

    /**
     * Set a new base directory for HREF links.
     *
     * @param baseDir the new HREF Base
     * @param origin  the JavaScript callback
     */
    public void setBaseAsync(String baseDir, String origin) {

        createAsynchronousJSThread(origin, new Class[]{String.class}, new Object[]{baseDir},
                "setBase", false);
    }

    /**
     * The asynchronous variant of <code>setBodyOnly</code>.
     *
     * @param bodyOnly the body only flag
     * @param origin   the JavaScript callback
     */
    public void setBodyOnlyAsync(boolean bodyOnly, String origin) {

        Object[] bool = new Object[1];

        bool[0] = (bodyOnly) ? Boolean.TRUE : Boolean.FALSE;
        createAsynchronousJSThread(origin, new Class[]{Boolean.class},
                bool, "setBodyOnly", false);
    }

    /**
     * The asynchronous variant of <code>setGetOKURL</code>.
     *
     * @param url    the URL to redirect to after a successful post
     * @param origin the JavaScript callback
     * @see #getGetOKURL
     */
    public void setGetOKURLAsync(String url, String origin) {

        createAsynchronousJSThread(origin, new Class[]{String.class}, new Object[]{url},
                "setGetOKURL", false);
    }

    /**
     * The asynchronous variant of <code>setLookAndFeel</code>.
     *
     * @param url the Look and Feel class name
     * @see LookAndFeel
     */
    public void setLookAndFeelAsync(String url, String origin) {

        createAsynchronousJSThread(origin, new Class[]{String.class}, new Object[]{url},
                "setLookAndFeel", false);
    }

    /**
     * The asynchronous variant of <code>setSetErrorTarget</code>.
     *
     * @param target the target window or frame
     * @see #getSetErrorTarget()
     */
    public void setSetErrorTargetAsync(String target, String origin) {

        createAsynchronousJSThread(origin, new Class[]{String.class}, new Object[]{target},
                "setSetErrorTarget", false);
    }

    /**
     * The asynchronous variant of <code>setSetErrorURL</code>.
     *
     * @param url the URL to be loaded after an error loading a document
     */
    public void setSetErrorURLAsync(String url, String origin) {

        createAsynchronousJSThread(origin, new Class[]{String.class}, new Object[]{url},
                "setSetErrorURL", false);
    }

    /**
     * The asynchronous variant of <code>setSetOKTarget</code>.
     *
     * @param target the target window or frame
     * @see #getSetOKTarget
     */
    public void setSetOKTargetAsync(String target, String origin) {

        createAsynchronousJSThread(origin, new Class[]{String.class}, new Object[]{target},
                "setSetOKTarget", false);
    }

    /**
     * The asynchronous variant of <code>setSetOKURL</code>.
     *
     * @param url the URL to be loaded after a document was loaded successfully
     * @see #getSetOKURL
     */
    public void setSetOKURLAsync(String url, String origin) {

        createAsynchronousJSThread(origin, new Class[]{String.class}, new Object[]{url},
                "setSetOKURL", false);
    }

    /**
     * The asynchronous variant of <code>setStandAloneMode</code>.
     *
     * @param standAlone "true" to enable the standalone mode
     * @param callback   the JavaScript callback
     * @see #getStandAloneMode
     */
    public void setStandAloneModeAsync(String standAlone, String callback) {

        createAsynchronousJSThread(callback, new Class[]{String.class}, new Object[]{standAlone},
                "setStandAloneMode", false);
    }

    /**
     * The asynchronous variant of <code>setSourceView</code>.
     *
     * @param enable   true to enable the source view
     * @param callback the JavaScript callback
     * @see #getSourceView
     */
    public void setSourceViewAsync(boolean enable, String callback) {
        createAsynchronousJSThread(callback, new Class[]{Boolean.class},
                new Object[]{(enable) ? Boolean.TRUE : Boolean.FALSE},
                "setSourceView", false);
    }

    /**
     * Sets the active spell checker.
     *
     * @param sc       a String, representing the spell checker name
     * @param callback the JavaScript callback
     * @see #getActiveSpellChecker
     */
    public void setActiveSpellCheckerAsync(String sc, String callback) {


        createAsynchronousJSThread(callback, new Class[]{String.class},
                new Object[]{sc}, "setActiveSpellChecker", false);

    }

    /**
     * The asynchronous variant of <code>setValidationMode</code>.
     *
     * @param onOff    true to enable the validation mode
     * @param callback the JavaScript callback
     * @see #getValidationMode
     */
    public void setValidationModeAsync(boolean onOff, String callback) {
        createAsynchronousJSThread(callback, new Class[]{Boolean.class},
                new Object[]{(onOff) ? Boolean.TRUE : Boolean.FALSE}, "setValidationMode", false);
    }

    /**
     * The asynchronous variant of <code>showWYSIWYGAreaOnly</code>.
     *
     * @param onOff    true to show only the WYSIWYG View Area
     * @param callback the JavaScript callback
     * @see #showWYSIWYGAreaOnly
     */
    public void showWYSIWYGAreaOnlyAsync(boolean onOff, String callback) {

        createAsynchronousJSThread(callback, new Class[]{Boolean.class},
                new Object[]{(onOff) ? Boolean.TRUE : Boolean.FALSE},
                "showWYSIWYGAreaOnly", false);
    }

    /**
     * The asynchronous variant of <code>setReadOnly</code>.
     *
     * @param readOnlyParam true to enable the read only mode
     * @param origin        the JavaScript callback
     * @see #getReadOnly
     */
    public void setReadOnlyAsync(boolean readOnlyParam, String origin) {

        Object[] bool = new Object[1];

        bool[0] = (readOnlyParam) ? Boolean.TRUE : Boolean.FALSE;
        createAsynchronousJSThread(origin, new Class[]{Boolean.class}, bool,
                "setReadOnly", false);
    }

    /**
     * The asynchronous variant of <code>setInternalAcceleratorsEnabled</code>.
     *
     * @param value    true to enable the accelerators
     * @param callback the JavaScript callback
     * @see #getInternalAcceleratorsEnabled
     */
    public void setInternalAcceleratorsEnabledAsync(boolean value, String callback) {
        createAsynchronousJSThread(callback, new Class[]{Boolean.class},
                new Object[]{(value) ? Boolean.TRUE : Boolean.FALSE},
                "setInternalAcceleratorsEnabled", false);
    }

    /**
     * The asynchronous variant of <code>setCaretAtDocumentStart</code>.
     *
     * @param callback the JavaScript callback
     * @see #setCaretAtDocumentStart
     */
    public void setCaretAtDocumentStartAsync(String callback) {
        createAsynchronousJSThread(callback, null, null, "setCaretAtDocumentStart", false);
    }

    /**
     * The asynchronous variant of <code>getCurrentElementContent</code>.
     *
     * @see #getCurrentElementContent
     */
    public void getCurrentElementContentAsync() {
        createAsynchronousJSThread(null, null, null, "getCurrentElementContent",
                false);
    }

    /**
     * The asynchronous variant of <code>getCurrentElement</code>.
     *
     * @see #getCurrentElement
     */
    public void getCurrentElementAsync() {
        createAsynchronousJSThread(null, null, null, "getCurrentElement",
                false);
    }

    /**
     * The asynchronous variant of <code>setHeadElementContent</code>.
     *
     * @param headerContent the head content
     * @param callback      the JavaScript callback
     */
    public void setHeadElementContentAsync(String headerContent, String callback) {
        createAsynchronousJSThread(callback, new Class[]{String.class}, new Object[]{headerContent}, "setHeadElementContent", false);
    }

    /**
     * The asynchronous variant of <code>getHeadElementContent</code>.
     *
     * @see #getHeadElementContent
     */
    public void getHeadElementContentAsync() {
        createAsynchronousJSThread(null, null, null, "getHeadElementContent",
                false);
    }

    /**
     * The asynchronous variant of <code>cleanStyleSheet</code>.
     *
     * @param callback the JavaScript callback
     * @see #cleanStyleSheet
     */
    public void cleanStyleSheetAsync(String callback) {

        createAsynchronousJSThread(callback, null, null, "cleanStyleSheet", false);
    }

    /**
     * The asynchronous variant of <code>clear</code>.
     *
     * @param callback the JavaScript callback
     * @see #clear
     */
    public void clearAsync(String callback) {

        createAsynchronousJSThread(callback, null, null, "clear", false);
    }


    /**
     * The asynchronous variant of <code>postDocumentToServer</code>.
     *
     * @param callback the JavaScript callback
     * @see #postDocumentToServer
     */
    public void postDocumentToServerAsync(String callback) {

        createAsynchronousJSThread(callback, null, null, "postDocumentToServer", false);

    }

    /**
     * The asynchronous variant of <code>setStyleSheet</code>.
     *
     * @param styleSheet a style sheet descriptor.
     * @param callback   the JavaScript callback
     */
    public void setStyleSheetAsync(String styleSheet, String callback) {
        createAsynchronousJSThread(callback, new Class[]{String.class}, new Object[]{styleSheet}, "setStyleSheet", false);
    }

    /**
     * The asynchronous variant of <code>addStyleSheet</code>.
     *
     * @param styleSheet a style sheet descriptor.
     * @param callback   the JavaScript callback
     */
    public void addStyleSheetAsync(String styleSheet, String callback) {
        createAsynchronousJSThread(callback, new Class[]{String.class}, new Object[]{styleSheet}, "addStyleSheet", false);
    }

    /**
     * The asynchronous variant of <code>insertCustomTag</code>.
     *
     * @param tag      HTML element name
     * @param attr     HTML element attributes
     * @param data     the content of the HTML element
     * @param callback the JavaScript callback
     * @see #insertCustomTag
     */
    public void insertCustomTagAsync(String tag, String attr, String data, String callback) {
        createAsynchronousJSThread(callback, new Class[]{String.class, String.class, String.class}, new Object[]{tag, attr, data}, "insertCustomTag",
                false);
    }

    /**
     * Invokes an action asynchronously.
     *
     * @param action     the action string
     * @param contextKey the context key passed to the script invoker
     * @param callback   the JavaScript callback
     */
    public void invokeActionAsync(String action, String contextKey, String callback) {
        createAsynchronousJSThread(callback, contextKey, new Class[]{String.class}, new Object[]{action}, "invokeAction", false);
    }

    /**
     * Invokes an action with a parameter asynchronously.
     *
     * @param action     the action string
     * @param arg        an action parameter
     * @param contextKey the context key passed to the script invoker
     * @param callback   the JavaScript callback
     */
    public void invokeActionAsync(String action, String arg, String contextKey, String callback) {
        createAsynchronousJSThread(callback, contextKey, new Class[]{String.class, String.class}, new Object[]{action, arg}, "invokeAction", false);
    }

    /**
     * The asynchronous variant of <code>insertHTMLData</code>.
     *
     * @param data   the HTML data to insert
     * @param origin the JavaScript callback
     * @see #insertHTMLData
     */
    public void insertHTMLDataAsync(String data, String origin) {
        createAsynchronousJSThread(origin, new Class[]{String.class}, new Object[]{data}, "insertHTMLData",
                false);
    }

    /**
     * The asynchronous variant of <code>insertHTMLDataFromURL</code>.
     *
     * @param url    the URL containing the HTML code to insert
     * @param origin the JavaScript callback
     * @see #insertHTMLDataFromURL
     */
    public void insertHTMLDataFromURLAsync(String url, String origin) {
        createAsynchronousJSThread(origin, new Class[]{String.class}, new Object[]{url},
                "insertHTMLDataFromURL", false);
    }

    /**
     * The asynchronous variant of <code>insertImage</code>.
     *
     * @param src      the source location of the image to load
     * @param alt      alternate text for the displayed image
     * @param width    the width of the image
     * @param height   the height of the image
     * @param align    the alignment of the image
     * @param callback the JavaScript callback
     * @see #insertImage
     */
    public void insertImageAsync(String src, String alt, String width, String height, String align, String callback) {
        createAsynchronousJSThread(callback, new Class[]{String.class, String.class, String.class, String.class,
                String.class}, new Object[]{src, alt, width, height, align}, "insertImage", false);
    }

    /**
     * The asynchronous variant of <code>decode</code>.
     *
     * @param data the data string to decode
     * @see #encodeAsync
     * @see #decode
     */
    public void decodeAsync(String data) {
        createAsynchronousJSThread(null, new Class[]{String.class}, new Object[]{data}, "decode",
                false);
    }

    /**
     * The asynchronous variant of <code>encode</code>.
     *
     * @param data the data string to encode
     * @see #decodeAsync
     * @see #encode
     */
    public void encodeAsync(String data) {
        createAsynchronousJSThread(null, new Class[]{String.class}, new Object[]{data}, "encode",
                false);
    }

    /**
     * The asynchronous variant of <code>setStyleSheetURL</code>.
     *
     * @param url      the URL of the style sheet
     * @param callback the JavaScript callback
     * @see #setStyleSheetURL
     */
    public void setStyleSheetURLAsync(String url, String callback) {
        createAsynchronousJSThread(callback, new Class[]{String.class}, new Object[]{url}, "setStyleSheetURL", false);
    }

    /**
     * The asynchronous variant of <code>setTemplate</code>.
     *
     * @param templateData the template data
     * @param callback     the JavaScript callback
     * @see #setTemplate
     */
    public void setTemplateAsync(String templateData, String callback) {
        createAsynchronousJSThread(callback, new Class[]{String.class}, new Object[]{templateData}, "setTemplate", false);
    }

    /**
     * The asynchronous variant of <code>setTemplateURL</code>.
     *
     * @param url      the URL of the Template
     * @param callback the JavaScript callback
     * @see #setTemplateURL
     */
    public void setTemplateURLAsync(String url, String callback) {
        createAsynchronousJSThread(callback, new Class[]{String.class}, new Object[]{url}, "setTemplateURL", false);
    }

    /**
     * The asynchronous variant of <code>setUserPreferences</code>
     *
     * @param prefs    The user preferences
     * @param callback the JavaScript callback
     * @see #setUserPreferences
     * @see #getUserPreferencesAsync
     * @see #getUserPreferences
     */
    public void setUserPreferencesAsync(String prefs, String callback) {
        createAsynchronousJSThread(callback, new Class[]{String.class}, new Object[]{prefs}, "setUserPreferences", false);
    }

    /**
     * The asynchronous variant of <code>getUserPreferences</code>
     *
     * @see #setUserPreferencesAsync
     * @see #getUserPreferences
     */
    public void getUserPreferencesAsync() {
        createAsynchronousJSThread(null, null, null, "getUserPreferences", false);
    }

    /**
     * The asynchronous variant of <code>setEventHandler</code>.
     *
     * @param event       the type of event to use
     * @param handlerCode the code defining the event handler, using Javascript syntax
     * @param callback    the JavaScript callback
     */
    public void setEventHandlerAsync(String event, String handlerCode, String callback) {
        createAsynchronousJSThread(callback, new Class[]{String.class, String.class}, new Object[]{event, handlerCode}, "setEventHandler", false);
    }

    /**
     * The asynchronous variant of <code>setActionEnabled</code>.
     *
     * @param actionString a String representing the action to be enabled or disabled
     * @param enabled      flag to signal if the action should be enabled (true) or disabled (false).
     * @param callback     the JavaScript callback
     */
    public void setActionEnabledAsync(String actionString, boolean enabled, String callback) {
        createAsynchronousJSThread(callback, new Class[]{String.class, Boolean.class},
                new Object[]{actionString, (enabled) ? Boolean.TRUE : Boolean.FALSE},
                "setActionEnabled", false);
    }

    /**
     * The asynchronous variant of <code>setHelpURL</code>.
     *
     * @param url      the URL of the online help
     * @param callback the JavaScript callback
     * @see #setHelpURL
     */
    public void setHelpURLAsync(String url, String callback) {
        createAsynchronousJSThread(callback, new Class[]{String.class}, new Object[]{url},
                "setHelpURL", false);
    }

    /**
     * Invokes a method of the applet and the JavaScript callback via an asynchronous thread.
     *
     * @param callback   the JavaScript callback
     * @param paramTypes the parameter types of the call
     * @param args       the parameters of the call
     * @param methodName the name of the method to call
     * @param wrap       flag passed to the script invoker
     */
    public synchronized void createAsynchronousJSThread(String callback, Class[] paramTypes, Object[] args, String methodName, boolean wrap) {
        createAsynchronousJSThread(callback, null, paramTypes, args, methodName, wrap);
    }

    /**
     * Invokes a method of the applet and the JavaScript callback via an asynchronous thread.
     *
     * @param callback   The JavaScript callback
     * @param contextKey The context key
     * @param paramTypes The parameter types of the call
     * @param args       The parameters of the call
     * @param methodName The name of the method to call
     * @param wrap       Flag passed to the script invoker
     */
    public synchronized void createAsynchronousJSThread(final String callback, final String contextKey, final Class[] paramTypes, final Object[] args, final String methodName,
                                                        final boolean wrap) {
        AsyncJsCallThread asyncJsCallThread = new AsyncJsCallThread(callback, contextKey, paramTypes, args, methodName, wrap);
        asyncJsCallThread.start();
    }

    /**
     * Retrieves the attributes of the named wrapping element as a HashtableWrapper.
     *
     * @return the attributes of the named wrapping element or null
     * @see #getParentElementByNameAttributes
     */
    public HashtableWrapper getParentElementByNameAttributesJS(String elemName) {
        return wrapHashtable(editorBean.getAttributes(elemName));
    }

    /**
     * Retrieves the attribute values of the current block element as a HashtableWrapper.
     *
     * @return the block element attributes as a <code>HashtableWrapper</code>
     * @see #getBlockElementAttributes
     */
    public HashtableWrapper getBlockElementAttributesJS() {
        HashtableWrapper attrWrapper = new HashtableWrapper();
        attrWrapper.setHash(editorBean.getAllAttributes());
        return attrWrapper;
    }

    /**
     * Retrieves the attribute values of the current element
     * wrapping the caret location as a HashtableWrapper.
     *
     * @return the attributes of the current element wrapping the caret location
     * @see #getElementAttributes
     * @see #setElementAttributes
     */
    public HashtableWrapper getElementAttributesJS() {
        HashtableWrapper attrWrapper = new HashtableWrapper();
        attrWrapper.setHash(editorBean.getAttributes());
        return attrWrapper;
    }

    private HashtableWrapper wrapHashtable(Hashtable h) {
        if (null == h) {
            return (HashtableWrapper) null;
        }
        HashtableWrapper hw = new HashtableWrapper();
        hw.setHash(h);
        return hw;
    }

    public HashtableWrapper getHashtableWrapper() {
        return new HashtableWrapper();
    }

    /**
     * Wraps a 2-dimensional String array into a ValueList; returns null if the first row is null.
     *
     * @param value a String[][]
     * @return ValueList
     */
    public ValueList getValueList(Object value) {
        String[][] values = (String[][]) value;
        ValueList vl = new ValueList();
        int ll = values.length;

        if (values[0] == null) {

            return null;
        }
        int vl2 = values[0].length;

        vl.setList(values);
        vl.setListLength(ll);
        vl.setValuesLength(vl2);
        return vl;
    }

    /**
     * Waits until the image loader thread has terminated and calls the OnDataLoaded event handler
     */
    private void waitForImageLoader() {
        try {
            int threadCount = Thread.activeCount();
            Thread[] arr = new Thread[threadCount];
            Thread imageLoader = null;
            Thread.enumerate(arr);
            for (int i = 0; i < threadCount; i++) {
                try {
                    if (arr[i].getName().equalsIgnoreCase("IMAGE LOADER")) {
                        imageLoader = arr[i];
                        break;
                    }

                } catch (Exception e) {
                    ;
                }
            }
            try {
                if (imageLoader != null) {
                    imageLoader.join();
                }

            } catch (Exception e) {
                ;
            }
            callEOPEventHandler("ONDATALOADED");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the <code>MenuSelectionManager</code>.
     */
    @Override
    public void stop() {
        MenuSelectionManager.defaultManager().clearSelectedPath();
    }

    /**
     * Sets the editor caret at the beginning of the document.
     */
    public void setCaretAtDocumentStart() {

        editorBean.moveCaretToStart();
    }

    /**
     * Gets the caret location.
     *
     * @return the location
     */
    public int getCaretLocation() {

        return editorBean.getCaretPosition();
    }

    public void setCaretLocation(Integer caretposition) {

        if (null != caretposition) {
            editorBean.setCaretPosition(caretposition.intValue());
        }
    }

    /**
     * Asynchronously sets the caret location.
     *
     * @param caretposition the caret position to go to
     * @param origin        the JavaScript callback
     */
    public void setCaretLocationAsync(int caretposition, String origin) {
        createAsynchronousJSThread(origin, new Class[]{Integer.class}, new Object[]{Integer.valueOf(caretposition)}, "setCaretLocation", false);
    }

    /**
     * Sets the user preferences specified in <code>prefs</code> in properties format.
     *
     * @param prefs user preferences
     * @see #setUserPreferencesAsync
     */
    public void setUserPreferences(String prefs) {
        Properties p = new Properties();
        ByteArrayInputStream bi = new ByteArrayInputStream(prefs.replaceAll("\\\\", "\\\\\\\\").getBytes());
        try {
            p.load(bi);
        } catch (IOException ex) {
            ;
        }
        editorBean.setDocumentProperties(p);
        editorBean.refreshView();
    }

    /**
     * Returns the user preferences as "key=value" lines.
     *
     * @return the user preferences
     * @see #getUserPreferencesAsync
     * @see #setUserPreferences
     * @see #setUserPreferencesAsync
     */
    public String getUserPreferences() {
        Properties prefs = editorBean.getDocumentProperties();
        Enumeration e = prefs.keys();
        String prefString = "";

        while (e.hasMoreElements()) {
            String propKey = (String) e.nextElement();
            String propValue = prefs.getProperty(propKey);

            prefString = prefString + propKey + "=" + propValue + "\n";
        }

        return prefString;
    }

    // methods for compare document and track changes logic

    /**
     * Compares the specified pair of HTML documents.
     *
     * @param source left side document that should be compared
     * @param target right side document that should be compared
     */
    public void compareDocuments(String source, String target) {

        if (operationBusy) {
            return;
        }


        operationBusy = true;
        // Handle Data changes
        if (editorBean.isDiffMode()) {
            editorBean.undoLastChange();
        }
        editorBean.runCoreCommand(source, target);
        operationBusy = false;

        return;
    }

    /**
     * Compares the specified pair of HTML document contents.
     *
     * @param source left side document content that should be compared
     * @param target right side document content that should be compared
     */
    public void compareDocumentContents(String source, String target) {

        if (operationBusy) {
            return;
        }


        operationBusy = true;
        // Handle Data changes
        if (editorBean.isDiffMode()) {
            editorBean.undoLastChange();
        }
        editorBean.runCoreCommand2(source, target);

        operationBusy = false;

        return;
    }

    /**
     * Compares the editor content with the document submitted in the <code>doc</code> parameter.
     *
     * @param doc a full document as HTML
     */
    public void compareDocumentToEditorContent(String doc) {
        if (operationBusy || editorBean.isDiffMode()) {
            return;
        }
        operationBusy = true;
        editorBean.runCoreCommand3(doc);
        operationBusy = false;
    }

    /**
     * Compares the editor content with the document content submitted in the <code>doc</code> parameter.
     *
     * @param doc a document content as HTML
     */
    public void compareDocumentContentToEditorContent(String doc) {
        if (operationBusy || editorBean.isDiffMode()) {
            return;
        }
        operationBusy = true;
        editorBean.isRunnableAction(doc);
        operationBusy = false;
    }

    /**
     * Sets the filter of change properties that should be ignored when comparing documents.
     *
     * @param filter the filter String
     */
    public void setIgnoreFilter(String filter) {

        if (operationBusy) {
            return;
        }
        operationBusy = true;
        editorBean.setIgnoreFilter(filter);
        operationBusy = false;
    }

    /**
     * Accepts all changes of the current track changes session.
     */
    public void acceptAll() {
        if (operationBusy) {
            return;
        }
        operationBusy = true;
        editorBean.acceptAllChanges();
        operationBusy = false;
    }

    /**
     * Rejects all changes of the current track changes session.
     */
    public void rejectAll() {
        if (operationBusy) {
            return;
        }
        operationBusy = true;
        editorBean.rejectAllChanges();
        operationBusy = false;
    }

    /**
     * Returns the compare mode.
     *
     * @return true if the contents are compared or false if not
     */
    public boolean isDiffMode() {
        return editorBean.isDiffMode();
    }

    /**
     * Returns the track changes state of the license.
     *
     * @return true if track changes is enabled
     */
    public boolean isVersioTrackEnabled() {
        return editorBean.getSelectionModel().isEditable();
    }

    /**
     * Enables or Disables a specified action.
     *
     * @param actionString the action to be enabled or disabled
     * @param enableAction the desired state of the action
     */
    public void setActionEnabled(String actionString, Boolean enableAction) {
        if (!editorBean.getSelectionModel().isReady() && editorBean.getSelectionModel().isModified()) {
            return;
        }
        editorBean.setActionEnabled(actionString, enableAction.booleanValue());
        return;
    }

    /**
     * Checks if the specified action is enabled.
     *
     * @param actionString the action to be verified
     * @return status of the action
     */
    public boolean isActionEnabled(String actionString) {
        return editorBean.isActionEnabled(actionString);
    }

    /**
     * The asynchronous variant of <code>compareDocuments</code>.
     *
     * @param source left side document that should be compared
     * @param target right side document that should be compared
     * @param origin the JavaScript callback
     */
    public void compareDocumentsAsync(String source, String target, String origin) {
        createAsynchronousJSThread(origin, new Class[]{String.class, String.class},
                new Object[]{source, target}, "compareDocuments", false);
    }

    /**
     * The asynchronous variant of <code>compareDocumentContents</code>.
     *
     * @param source left side document content that should be compared
     * @param target right side document content that should be compared
     * @param origin the JavaScript callback
     */
    public void compareDocumentContentsAsync(String source, String target, String origin) {
        createAsynchronousJSThread(origin, new Class[]{String.class, String.class}, new Object[]{source, target},
                "compareDocumentContents", false);
    }

    /**
     * The asynchronous variant of <code>compareDocumentToEditorContent</code>.
     *
     * @param doc    full document as HTML
     * @param origin the JavaScript callback
     */
    public void compareDocumentToEditorContentAsync(String doc, String origin) {
        createAsynchronousJSThread(origin, new Class[]{String.class}, new Object[]{doc},
                "compareDocumentToEditorContent", false);
    }

    /**
     * The asynchronous variant of <code>compareDocumentContentToEditorContent</code>.
     *
     * @param doc    document content
     * @param origin the JavaScript callback
     */
    public void compareDocumentContentToEditorContentAsync(String doc, String origin) {
        createAsynchronousJSThread(origin, new Class[]{String.class}, new Object[]{doc},
                "compareDocumentContentToEditorContent", false);
    }

    /**
     * The asynchronous variant of <code>setIgnoreFilter</code>.
     *
     * @param filter the filter String
     * @param origin the JavaScript callback
     */
    public void setIgnoreFilterAsync(String filter, String origin) {

        createAsynchronousJSThread(origin,
                new Class[]{String.class}, new Object[]{filter},
                "setIgnoreFilter", false);
    }

    /**
     * The asynchronous variant of <code>acceptAll</code>.
     *
     * @param origin the JavaScript callback
     */
    public void acceptAllAsync(String origin) {
        createAsynchronousJSThread(origin, null, null,
                "acceptAll", false);
    }

    /**
     * The asynchronous variant of <code>rejectAll</code>.
     *
     * @param origin the JavaScript callback
     */
    public void rejectAllAsync(String origin) {
        createAsynchronousJSThread(origin, null, null,
                "rejectAll", false);
    }

    /**
     * Returns the last error message received after posting the document to a server.
     *
     * @return the last error message after posting a document
     */
    public String getPostErrorMessage() {
        return postErrorMessage;
    }

    /**
     * Sets the URL of the online help.
     *
     * @param helpUrl the URL or relative file location pathname.
     */
    public void setHelpURL(String helpUrl) {
        controller.setServerUrl(helpUrl);
    }

    /**
     * Stores the editor state under the applet context key and releases the resources of the applet.
     */
    @Override
    public void destroy() {
        super.destroy();
        if (heartbeatThread != null) {
            heartbeatThread.interrupt();
        }
        DocumentStore.storeOnExit(appletContextKey, getAppletContext(), editorBean);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    if (controller != null) {
                        controller.release();
                        controller = null;
                    }
                    if (toolBar != null) {
                        toolBar.dispose();
                        toolBar = null;
                    }
                    if (editorBean != null) {
                        editorBean.dispose();
                        editorBean = null;
                    }
                    if (editorPanel != null) {
                        editorPanel.removeAll();
                        editorPanel = null;
                    }
                    if (menuBuilder != null) {
                        if (menuBar != null) {
                            menuBar.removeAll();
                        }
                        menuBar = null;
                        menuBuilder.release();
                        menuBuilder = null;
                        setJMenuBar(null);
                    }
                    getContentPane().removeAll();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    class COMClassObject {

    }

    /**
     * This class wraps a 2-dimensional String array as a list
     */
    public class ValueList {
        /**
         * The list of values
         */
        String[][] list;
        /**
         * The first dimension of the list
         */
        int listLength;
        /**
         * The second dimension of the list
         */
        int valuesLength;

        /**
         * Sets the string array
         *
         * @param list A string array
         */
        public void setList(String[][] list) {
            this.list = list;
        }

        /**
         * Returns the string array
         *
         * @return the string array
         */
        public Object getList() {
            return list;
        }

        /**
         * Sets the second dimension of the string array
         *
         * @param valuesLength
         */
        public void setValuesLength(int valuesLength) {
            this.valuesLength = valuesLength;
        }

        /**
         * Sets the first dimension of the string array
         *
         * @param listLength
         */
        public void setListLength(int listLength) {
            this.listLength = listLength;
        }

        /**
         * Returns the second dimension of the string array
         *
         * @return int the second dimension of the string array
         */
        public int getValuesLength() {
            return valuesLength;
        }

        /**
         * Get the value at row i and column j
         *
         * @param i
         * @param j
         * @return the value at row i and column j
         */
        public String getListValueAt(int i, int j) {
            return list[i][j];
        }

        /**
         * Returns the first dimension of the string array
         *
         * @return int the first dimension of the string array
         */
        public int getListLength() {
            return listLength;
        }

    }

    /**
     * This object holds a Hashtable so it can be used by
     * JavaScript.
     */
    public class HashtableWrapper extends Hashtable {
        Hashtable hash = new Hashtable();

        /**
         * Sets the hash of this object
         *
         * @param hash the hash to be used
         */
        public void setHash(Hashtable hash) {
            this.hash = hash;
        }

        /**
         * Returns the hash of this object
         *
         * @return the hash of this object
         */
        public Hashtable getHash() {
            return this.hash;
        }

        /**
         * Sets the key, value pair
         */
        public void putValue(String key, String value) {
            hash.put(key, value);
        }

        /**
         * Returns the value object for a given key
         *
         * @param key
         * @return Object the value
         */
        public Object getValue(String key) {
            return hash.get(key);
        }

        /**
         * Returns the size of the hash
         *
         * @return the size of the hash
         */
        public int getSize() {
            return hash.size();
        }

        /**
         * Returns the key at a given position, or the last key if the position is out of range
         *
         * @param position index to be searched for
         * @return the key at the position index
         */
        public String getKey(int position) {
            String aKey = null;
            int i = 0;
            Enumeration e = hash.keys();
            while (e.hasMoreElements()) {
                aKey = e.nextElement().toString();
                if (i == position) {
                    break;
                }
                i++;
            }
            return aKey;
        }

    }

    /**
     * Invokes the applet method by reflection and then the JavaScript callback.
     */
    class AsyncJsCall implements Runnable {
        String contextKey;
        String callback = null;
        Class[] paramTypes;
        Object[] args;
        String methodName = null;
        boolean wrap;

        public AsyncJsCall(String callback, String contextKey, Class[] paramTypes, Object[] args, String methodName, boolean wrap) {
            this.callback = callback;
            this.contextKey = contextKey;
            this.paramTypes = paramTypes;
            this.args = args;
            this.methodName = methodName;
            this.wrap = wrap;
        }

        public void run() {
            Object[] result = null;
            if (methodName == null) {
                if (args != null) {
                    result = args;
                }
                AsyncScriptInvoker.invoke(SwingEditorApplet.this, callback, contextKey, result,
                        getJsObjWindow(), null, wrap);
            } else {
                try {
                    Method method = appletClass.getMethod(methodName, paramTypes);
                    Object unused = null;
                    Object returned = method.invoke(SwingEditorApplet.this, args);
                    if (returned != null && returned instanceof String[][]) {
                        result = new Object[]{getValueList(returned)};
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    editorBean.notifyChanged();
                    if (!methodName.equals("uploadImages") && !methodName.equals("uploadToRepository")) {
                        AsyncScriptInvoker.invoke(SwingEditorApplet.this, callback, contextKey, result,
                                getJsObjWindow(), methodName, wrap);
                    } else if (!controller.isUploadCancelled()) {
                        AsyncScriptInvoker.invoke(SwingEditorApplet.this, callback, contextKey, result,
                                getJsObjWindow(), methodName, wrap);
                    }
                }
            }
        }
    }

    class AsyncJsCallThread extends Thread {
        String callback = null;
        Class[] paramTypes;
        Object[] args;
        String methodName = null;
        boolean wrap;
        String contextKey;

        public AsyncJsCallThread(String callback, String key, Class[] paramTypes, Object[] args, String methodName, boolean wrap) {
            this.callback = callback;
            contextKey = key;
            this.paramTypes = paramTypes;
            this.args = args;
            this.methodName = methodName;
            this.wrap = wrap;
        }

        @Override
        public void run() {
            synchronized (jsLock) {
                final AsyncJsCall asyncJsCall = new AsyncJsCall(callback, contextKey, paramTypes, args, methodName, wrap);
                AccessController.doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        SwingUtilities.invokeLater(asyncJsCall);
                        return null;
                    }
                });
            }

        }


    }

    private static class DocumentStore implements PropertySource {

        private static final String
                AMP_ESCAPE = "&#38;",
                LT_ESCAPE = "&#60;",
                ROOT_ELEMENT = "rootnode",
                HTML_CONTENT_ELEMENT = "htmlcontent",
                DELTA_VALUE = "delta",
                TEMP_RESOURCE_ELEMENT = "temporaryresource",
                RESOURCE_NAME_ATTR = "",
                ENCODING_FLAG_ELEMENT = "encodingflag";

        private static InputStream createTemplateStream() {
            ByteArrayInputStream templateStream = null;
            try {
                byte[] template = new StringBuilder(
                        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
                ).append('<').append(ROOT_ELEMENT).append('>')
                        .append('<').append(ENCODING_FLAG_ELEMENT).append('>').append(LT_ESCAPE).append("</").append(ENCODING_FLAG_ELEMENT).append('>')
                        .append('<').append(HTML_CONTENT_ELEMENT).append(' ').append(DELTA_VALUE)
                        .append("=\"").append(DELTA_VALUE).append("\">")
                        .append("&#60;html xmlns:rodiff=\"http://www.vendor.example/ns/diff/rodiff\" xmlns=\"http://www.w3.org/1999/xhtml\">\r\n").append("    ")
                        .append("&#60;head>\r\n        &#60;title />\r\n    &#60;/head>\r\n    ")
                        .append("&#60;body>\r\n        &#60;p>1&#60;br rodiff:index=\"1\" rodiff:insert=\"true\" />2&#60;/p>\r\n    &#60;/body>\r\n")
                        .append("&#60;/html>\r\n").append("</").append(HTML_CONTENT_ELEMENT).append('>')
                        .append("</").append(ROOT_ELEMENT).append(">\r\n").toString()
                        .getBytes("UTF-8");
                templateStream = new ByteArrayInputStream(template);
            } catch (UnsupportedEncodingException e) {
            }
            return templateStream;
        }

        static final DocumentStore load(String key, AppletContext ac) {
            DocumentStore store = null;
            InputStream storeStream;
            if (null != ac && null != key && 0 < key.length() &&
                    (null != (storeStream = ac.getStream(key)))) {
                try {
                    try {
                        DOMResult dr = new DOMResult();
                        TransformerFactory.newInstance().newTransformer().transform(new StreamSource(storeStream), dr);
                        Node n = dr.getNode();
                        Document doc;
                        if (null != n && null != (doc = Node.DOCUMENT_NODE == n.getNodeType() ? (Document) n : n.getOwnerDocument())) {
                            boolean isEncoded;
                            // Check document encoding
                            NodeList enc;
                            Node encNode;
                            Node flagText;
                            String encoding;
                            if (0 < (enc = doc.getElementsByTagName(ENCODING_FLAG_ELEMENT)).getLength() &&
                                    null != (encNode = enc.item(0)) && null != (flagText = encNode.getFirstChild()) &&
                                    Node.TEXT_NODE == flagText.getNodeType() && 0 < (encoding = flagText.getNodeValue()).length()) {
                                isEncoded = (0 > encoding.indexOf(LT_ESCAPE));
                            } else {
                                isEncoded = false;
                            }
                            store = new DocumentStore(key, doc, isEncoded);
                            String content;
                            if (null != (content = store.getKey3()) && 0 < content.length()) {
                                NodeList tempRes;
                                if (0 < (tempRes = doc.getElementsByTagName(TEMP_RESOURCE_ELEMENT)).getLength()) {
                                    HashMap props = new HashMap();
                                    store.setTemporaryResources(props);
                                    for (int c = tempRes.getLength(); 0 < c--; ) {
                                        try {
                                            Node tempResNode;
                                            String resKey;
                                            Node textNode;
                                            String fileName;
                                            if (null != (tempResNode = tempRes.item(c)) && null != (resKey = tempResNode.getAttributes().getNamedItem(RESOURCE_NAME_ATTR).getNodeValue()) &&
                                                    0 < resKey.length() && null != (textNode = tempResNode.getFirstChild()) &&
                                                    Node.TEXT_NODE == textNode.getNodeType() && 0 < (fileName = textNode.getNodeValue()).length()) {
                                                if (!isEncoded) {
                                                    fileName = unescape(fileName);
                                                }
                                                String streamKey = key + resKey;
                                                InputStream is;
                                                if (null != (is = ac.getStream(streamKey))) {
                                                    ac.setStream(streamKey, null);
                                                    props.put(fileName, is);
                                                }
                                            }
                                        } catch (RuntimeException ignore) {
                                        }
                                    }
                                }
                            } else {
                                // Store corrupted, do not process
                                store = null;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } finally {
                    try {
                        ac.setStream(key, null);
                    } catch (IOException ignore) {
                    }
                }
            }
            return store;
        }

        private final boolean encoded;
        private final Document doc;
        private final String ctxKey;
        private Boolean delta;
        private String htmlContent;

        private HashMap temporaryResources;
        private String resourceXml;

        private DocumentStore(String ctxKey, Document doc, boolean isEncoded) {
            this.ctxKey = ctxKey;
            encoded = isEncoded;
            this.doc = doc;
        }

        private DocumentStore(String ctxKey) {
            this(ctxKey, null, false);
        }

        static void storeOnExit(String key, AppletContext ac, EditorBean2 editor) {
            if (null != key && 0 < key.length() && null != ac && null != editor) {
                try {
                    editor.setBodyOnly(false);
                    boolean isVisible = editor.isDiffMode();
                    String data = isVisible ? editor.getDiffContent() : editor.getDocumentContent();
                    if (null != data && 0 < data.length()) {
                        DocumentStore store = new DocumentStore(key);
                        store.setTemporaryResources(editor.getTemporaryResources());
                        store.setHtmlContent(data);
                        store.setDelta(isVisible);
                        store.save(ac);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        private void save(AppletContext ac) {
            String content;
            if (null != ac && null == doc && null != ctxKey && 0 < ctxKey.length() && null != (content = getKey3())) {
                String storeXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                        .append('<').append(ROOT_ELEMENT).append('>')
                        .append('<').append(ENCODING_FLAG_ELEMENT).append('>').append(LT_ESCAPE).append("</").append(ENCODING_FLAG_ELEMENT).append('>')
                        .append('<').append(HTML_CONTENT_ELEMENT).append(isVisible() ? (' ' + DELTA_VALUE + "=\"" + DELTA_VALUE + '\"') : "")
                        .append('>').append(escape(content)).append("</").append(HTML_CONTENT_ELEMENT).append('>')
                        .append(buildResourceXml())
                        .append("</").append(ROOT_ELEMENT).append('>').toString();
                try {
                    byte[] bytes = storeXml.getBytes("UTF-8");
                    ByteArrayInputStream access = new ByteArrayInputStream(bytes);
                    ac.setStream(ctxKey, access);
                    int bufLen;
                    if (0 < buildResourceXml().length()) {
                        // Update external resources
                        if (8192 <= bytes.length) {
                            bufLen = bytes.length;
                        } else {
                            bufLen = 8192 << 1;
                        }
                        bytes = new byte[bufLen];
                        ByteArrayOutputStream baos = null;
                        File file;
                        InputStream is;
                        Map.Entry entry;
                        int len;
                        for (Iterator it = temporaryResources.entrySet().iterator(); it.hasNext(); ) {
                            try {
                                entry = (Map.Entry) it.next();
                                file = (File) entry.getValue();
                                is = new BufferedInputStream(new FileInputStream(file), bufLen);
                                if (null != baos) {
                                    baos.reset();
                                } else {
                                    baos = new ByteArrayOutputStream((int) file.length());
                                }
                                // Load file
                                while (0 <= (len = is.read(bytes, 0, bufLen))) {
                                    baos.write(bytes, 0, len);
                                }
                                baos.close();
                                is.close();
                                ac.setStream(ctxKey + entry.getKey(), new ByteArrayInputStream(baos.toByteArray()));
                            } catch (RuntimeException ignore) {
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        private static String escape(String str) {
            int c = 2;
            String match = AMP_ESCAPE;
            String repl = "";
            while (0 < c--) {
                str = str.replaceAll(repl, match);
                match = LT_ESCAPE;
                repl = "";
            }
            return str;
        }

        private static String unescape(String str) {
            int c = 2;
            String match = LT_ESCAPE;
            String repl = "";
            while (0 < c--) {
                str = str.replaceAll(match, repl);
                match = AMP_ESCAPE;
                repl = "";
            }
            return str;
        }

        public boolean isVisible() {
            if (null == delta) {
                getKey3();
                if (null == delta) {
                    delta = Boolean.FALSE;
                }
            }
            return delta.booleanValue();
        }

        private void setDelta(boolean isVisible) {
            if (null == doc) {
                delta = isVisible ? Boolean.TRUE : Boolean.FALSE;
            }
        }

        private void setHtmlContent(String data) {
            if (null == doc) {
                this.htmlContent = data;
            }
        }

        public String getKey3() {
            if (null == htmlContent && null != doc) {
                htmlContent = "";
                NodeList content;
                Node contentNode;
                if (0 < (content = doc.getElementsByTagName(HTML_CONTENT_ELEMENT)).getLength() &&
                        null != (contentNode = content.item(0))) {
                    contentNode.normalize();
                    Node textNode;
                    String text;
                    if (null != (textNode = contentNode.getFirstChild()) &&
                            textNode == contentNode.getLastChild() && Node.TEXT_NODE == textNode.getNodeType() &&
                            0 < (text = textNode.getNodeValue()).length()) {
                        if (!encoded) {
                            text = unescape(text);
                        }
                        htmlContent = text;
                        delta = (DELTA_VALUE.equals(((Element) contentNode).getAttribute(DELTA_VALUE)))
                                ? Boolean.TRUE : Boolean.FALSE;
                    }
                }
            }
            return htmlContent;
        }

        public Map getProperties() {
            return temporaryResources;
        }

        private void setTemporaryResources(HashMap resources) {
            if (null == resourceXml) {
                temporaryResources = resources;
            }
        }

        private String buildResourceXml() {
            if (null != temporaryResources && !temporaryResources.isEmpty()) {
                if (null == resourceXml) {
                    resourceXml = "";
                    StringBuffer xmlBuf = new StringBuffer();
                    HashMap newContext = new HashMap(temporaryResources.size() * 2, .5f);
                    String escaped, tempResName;
                    int idx = 0x1fff & new Random().nextInt();
                    try {
                        for (Iterator it = temporaryResources.entrySet().iterator(); it.hasNext(); ) {
                            Map.Entry entry = (Map.Entry) it.next();
                            // Update resource name
                            newContext.put((tempResName = String.valueOf(++idx)), entry.getValue());
                            escaped = (String) entry.getKey();
                            xmlBuf.append('<').append(TEMP_RESOURCE_ELEMENT).append(' ').append(RESOURCE_NAME_ATTR)
                                    .append("=\"").append(tempResName).append("\">");
                            xmlBuf.append(escape(escaped)); // Escape file name
                            xmlBuf.append("</").append(TEMP_RESOURCE_ELEMENT).append(">\r\n");
                        }
                        temporaryResources.clear();
                        temporaryResources = newContext;
                        resourceXml = xmlBuf.toString();
                    } catch (ClassCastException ignore) {
                    }
                }
                return resourceXml;
            } else {
                return "";
            }
        }
    }

    class ToolBarFocusAction extends AbstractAction {

        EditorToolBar toolBar;

        ToolBarFocusAction(String name, EditorToolBar bar) {
            super(name);
            toolBar = bar;
        }

        public void actionPerformed(ActionEvent actionEvent) {
            toolBar.getToolBar().grabFocus();

        }
    }

    class TabPanelFocusAction extends AbstractAction {

        TabbedEditorPane tabPanel;

        TabPanelFocusAction(String name, TabbedEditorPane panel) {
            super(name);
            tabPanel = panel;
        }

        public void actionPerformed(ActionEvent actionEvent) {
            if (tabPanel != null) {
                tabPanel.grabFocus();
            }

        }
    }
}
