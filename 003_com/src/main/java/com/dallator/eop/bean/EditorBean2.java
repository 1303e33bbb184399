package com.dallator.eop.bean;

import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.tabs.DialogManager;
import com.dallator.eop.bean.tabs.TabbedEditorPane;
import com.dallator.eop.bean.attribute.MessageDialog;
import com.dallator.eop.bean.dialog.ColorChooserBean;
import com.dallator.eop.editor.CaretState;
import com.dallator.eop.editor.EditorEventListener;
import com.dallator.eop.editor.EditorPanel;
import com.dallator.eop.editor.ISwingEditorApplet;
import com.dallator.eop.editor.InputHandler;
import com.dallator.eop.editor.PropertySource;
import com.dallator.eop.editor.ResourceSource;
import com.dallator.eop.editor.TaskListener;
import com.dallator.eop.editor.document.NodeKind;
import com.dallator.eop.editor.settings.FontRegistry;
import com.dallator.eop.editor.settings.OptionsDelegate;
import com.dallator.eop.editor.util.LangBase;
import com.dallator.eop.editor.util.UrlUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.tree.TreeNode;

/**
 * API Wrapper for Edit-On! Pro
 */
public class EditorBean2 extends EditorBean {

    /**
     * Set to true once setColor has been called
     */
    private boolean colorOverridden = false;

    /**
     * Set to true once the foreground color has been set
     */
    private boolean colorSetByUser = false;

    /**
     * Starts as "enabled"; in this class only setLicenseStatus changes it.
     */
    private String licenseStatus = "enabled";
    
    /**
     * Starts empty. Only setDocumentPath writes it, so it is separate from the path that
     * setDocumentText passes to the core.
     */
    String documentPath = "";
    
    /**
     * Constructor
     */
    public EditorBean2() {
        super();
        // The footer is set here after super(). The other constructor passes the version to super
        // instead of assigning it afterwards.
        core.getTabbedPane().setFooterText("edit-on\u00ae Pro by Example Vendor");
        version = "edit-on Pro";
    }

    /**
     * Constructor
     */
    public EditorBean2(String name, String locale, String userName, String userEmail, String userSource) {
        super(name, locale, userName, userEmail, userSource, "edit-on Pro");
        // Any failure while setting the footer is ignored, so construction still completes.
        try {
            core.getTabbedPane().setFooterText("edit-on\u00ae Pro by Example Vendor");

        } catch (Exception e) {
        }
    }

    @Override
    protected void createDocument() {
        // If the panel constructor throws, the failure is printed and editorPanel is not assigned.
        try {
            editorPanel = new EditorPanel(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the title
     *
     * @param title
     */
    public void setTitle(String title) {
        core.setTitle(title);
        // Needs editorPanel to be non-null. The title goes to both the core and the panel's dialog
        // tool.
        editorPanel.getDialogTool().setTitle(title);
    }

    /**
     * Gets information about the product
     */
    public String getProductInfo() {
        return core.getProductInfo();
    }

    /**
     * De/activates tracking
     *
     * @param flag
     */
    public void setTrackingEnabled(boolean flag) {
        core.getChangeTracker().setActive(flag);
    }

    /**
     * Gets the base URL of the document
     *
     * @return URL of the document
     */
    @Override
    public String getBaseUrl() {
        return core.getBaseUrlString();
    }

    /**
     * Gets the current language resource
     *
     * @return Resource Bundle of the current locale
     */
    @Override
    public LangBase getLangBase() {
        return core.getLangBase();
    }

    public Vector findSettingValues(String key) {
        return core.getEditor().findSettingValues(key);
    }

    public void removeSetting(String key) {
        core.getEditor().removeSetting(key);
    }

    public Vector getSettingList(String path) {
        return core.getEditor().getSettingList(path);
    }

    /**
     * Tab index 0 is served by the main editor; any other selected tab uses the alternate editor.
     */
    public Vector getUndoItems() {
        return core.getTabbedPane().getSelectedIndex() == 0 ? core.getEditor().getUndoItems() : core.getAltEditor().getUndoItems();
    }

    public Vector getRedoItems() {
        return core.getTabbedPane().getSelectedIndex() == 0 ? core.getEditor().getRedoItems() : core.getAltEditor().getRedoItems();
    }

    /**
     * Same tab rule as getUndoItems: index 0 means the main editor, otherwise the alternate
     * editor.
     */
    public void undoTo(int index) {
        if (core.getTabbedPane().getSelectedIndex() == 0) {
            core.getEditor().undoTo(index);
        } else {
            core.getAltEditor().undoTo(index);
        }
    }

    public void redoTo(int index) {
        if (core.getTabbedPane().getSelectedIndex() == 0) {
            core.getEditor().redoTo(index);
        } else {
            core.getAltEditor().redoTo(index);
        }
    }

    public void setTableAttributes(int row, int col, Hashtable attributes, Hashtable customAttributes, String spanFlag, String removeFlag) {
        try {
            // The table size comes from the current table info, not from the caller. Any failure
            // is printed and swallowed, so callers get no signal.
            core.getEditor().setTableAttributes(getTableRows(), getTableColumns(), attributes, customAttributes, row, col, spanFlag, removeFlag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public int getTableRows() {
        return core.getEditor().getTableInfo().getRowCount();
    }
    
    public int getTableColumns() {
        return core.getEditor().getTableInfo().getColumnCount();
    }
    
    public OptionsDelegate getSelectionModel() {
        return core.getOptionsDelegate();
    }

    public Vector getVisibleItems(boolean flag) {
        return core.getVisibleItems(flag);
    }

    public FontRegistry getEditorState() {
        return core.getFontRegistry();
    }

    public Vector getPageList() {
        return core.getPageList();
    }

    public TabbedEditorPane getDocumentModel() {
        return core.getTabbedPane();
    }

    public Hashtable getHashtable() {
        return core.getHashtable();
    }

    public void disableTracking() {
        core.getChangeTracker().setActive(false);
    }
    
    public void insertText(String text) {
        core.insertText(text);
    }
    
    public void setStyle(String style) {
        core.setStyle(style);
    }

    public void executeCommand(PropertySource commandProperties) {
        // When demo is set, nothing runs while the change tracker is busy.
        if (core.getChangeTracker().isBusy() && demo) {
            return;
        }
        try {
            // A non-visible command opens its key as a file. A visible one is opened as a document
            // only when the bean is not locked. The command runs in either case.
            if (!commandProperties.isVisible()) {
                openFile(commandProperties.getKey());
            } else if (!isLocked()) {
                openDocument(true, commandProperties.getKey(), null, false, false);
            }
            core.getEditor().runCommand(commandProperties.getProperties());
        } catch (Exception e) {
            e.printStackTrace();
            // Only the exception the core recorded as its last one is rethrown. Any other failure
            // is printed and swallowed.
            if (e == core.getLastException()) {
                throw core.getLastException();
            }
        }
    }
    
    public HashMap getActionMap() {
        return core.getEditor().getActions();
    }
    
    public String getSelectedText() {
        String result = null;
        // Returns null unless all of these hold: the options are ready or unmodified, the tracker
        // is idle or demo is off, a tabbed pane exists, and the editor has a selection.
        if ((core.getOptionsDelegate().isReady() || !core.getOptionsDelegate().isModified()) && (!core.getChangeTracker().isBusy() || !demo) && core.getTabbedPane() != null && core.getEditor().hasSelection()) {
            result = core.getEditor().getSelectionHtml(core.getBaseUrlString());
        }
        return result;
    }
    
    @Override
    public void setDocumentText(String text) {
        core.setDocumentPath(text);
        editorPanel.getDialogTool().setDocumentText(text);
    }

    /**
     * Opens the colour chooser on the colour at the caret. Returns the dialog's result, or null
     * when the dialog was not confirmed.
     */
    public Hashtable showBackgroundColorChooser(int x, int y, Component relativeTo) {
        CustomBean dialog = null;
        Hashtable colorInfo = new Hashtable();
        Point location = new Point();
        CaretState state = core.getCaretState();
        Color color = core.getEditor().getStyleAt(state.getPosition()).getColor();
        if ((Object) color instanceof String) {
            color = core.getEditor().getDefaultColor();
        }
        if (dialog == null) {
            dialog = core.getDialogManager().createColorChooser(colorInfo);
        }
        // Without a component, x and y are used as screen coordinates. Otherwise the dialog is
        // offset by a third of the component's width on both axes. For example, a component at
        // (100, 200) that is 300 wide places it at (200, 300).
        if (relativeTo == null) {
            location.x = x;
            location.y = y;
        } else {
            // getLocationOnScreen throws IllegalComponentStateException if the component is not
            // showing.
            Point parentLocation = relativeTo.getLocationOnScreen();
            location.x = parentLocation.x + relativeTo.getWidth() / 3;
            location.y = parentLocation.y + relativeTo.getWidth() / 3;
        }
        dialog.setValue("location", location);
        dialog.setValue("standardcolors", core.getStandardColors());
        dialog.setValue("customcolors", core.getCustomColors());
        dialog.setValue("automaticcolorenabled", Boolean.TRUE);
        dialog.setValue("customcolorsonly", core.isCustomColorsOnly());
        dialog.setValue("color", color);
        // Suspension is lifted only while the dialog is open. It is set again afterwards whether
        // or not the dialog was confirmed.
        core.getChangeTracker().setSuspended(false);
        int result = 0;
        boolean changed;
        if (changed = dialog.showDialog()) {
            dialog.getValue("color");
        }
        // Custom colours from the dialog are stored even when it was cancelled, unless only custom
        // colours are allowed.
        if (!core.isCustomColorsOnly()) {
            core.storeCustomColors((Vector) dialog.getValue("customcolors"));
        }
        core.getChangeTracker().setSuspended(true);
        if (!changed) {
            return null;
        }
        return dialog.getResult();
    }

    /**
     * Same flow as showBackgroundColorChooser, but it starts from the highlight colour at the
     * caret and uses the highlighttextbgcolor key. It returns the dialog's result whether or not
     * the dialog was confirmed.
     */
    public Hashtable showHighlightColorChooser(int x, int y, Component relativeTo) {
        CustomBean dialog = null;
        Hashtable colorInfo = new Hashtable();
        Point location = new Point();
        CaretState state = core.getCaretState();
        Color color = core.getEditor().getStyleAt(state.getPosition()).getHighlightColor();
        if ((Object) color instanceof String) {
            color = core.getEditor().getDefaultColor();
        }
        if (dialog == null) {
            dialog = core.getDialogManager().createColorChooser(colorInfo);
        }
        if (relativeTo == null) {
            location.x = x;
            location.y = y;
        } else {
            Point parentLocation = relativeTo.getLocationOnScreen();
            location.x = parentLocation.x + relativeTo.getWidth() / 3;
            location.y = parentLocation.y + relativeTo.getWidth() / 3;
        }
        dialog.setValue("location", location);
        dialog.setValue("standardcolors", core.getStandardColors());
        dialog.setValue("customcolors", core.getCustomColors());
        dialog.setValue("automaticcolorenabled", Boolean.TRUE);
        dialog.setValue("customcolorsonly", core.isCustomColorsOnly());
        dialog.setValue("color", color);
        ((ColorChooserBean) dialog).setPropertyKey("highlighttextbgcolor");
        core.getChangeTracker().setSuspended(false);
        int result = 0;
        boolean changed;
        if (changed = dialog.showDialog()) {
            dialog.getValue("color");
        }
        if (!core.isCustomColorsOnly()) {
            core.storeCustomColors((Vector) dialog.getValue("customcolors"));
        }
        core.getChangeTracker().setSuspended(true);
        if (!changed) {
            return dialog.getResult();
        }
        return dialog.getResult();
    }

    public void setModified(boolean modified) {
        core.getEditor().setModified(modified);
    }

    public void setReadOnly(boolean readOnly) {
        core.setReadOnly(readOnly);
    }

    public boolean isEditable() {
        return core.isEditable();
    }

    public void setSpellCheck(boolean check) {
        core.getChangeTracker().setSuspended(check);
    }

    public void setAutoSave(boolean autoSave) {
        core.setAutoSave(autoSave);
    }

    public boolean isCompactMode() {
        return core.isCompactMode();
    }
    
    public void setToolbarVisible(boolean visible) {
        core.setToolbarVisible(visible);
    }

    public boolean isClassicMode() {
        return core.isClassicMode();
    }

    public void setTracking(boolean tracking) {
        core.getEditor().setTracking(tracking);
    }

    public DialogManager getDocumentBuilder() {
        return core.getDialogManager();
    }

    public void setCustomColors(Vector colors) {
        core.setCustomColors(colors);
    }

    public void setLanguage(String isoCode) {
        core.setLanguage(isoCode);
    }

    public String getEditorLocale() {
        return core.getEditorLocale();
    }

    public void setProperty(String propertyName, String data) {
        core.setProperty(propertyName, data);
    }

    public Vector getRecentFiles() {
        return core.getRecentFiles();
    }

    public void bindKey(KeyStroke stroke, Object command, boolean isAction) {
        core.getEditor().bindKey(stroke, command, isAction);
    }
    
    public boolean isKeyBound(KeyStroke stroke) {
        return core.getEditor().isKeyBound(stroke);
    }

    public void addAction(Object actionName, Action action) {
        // The two-argument form registers the action with isAction set to true.
        addAction(actionName, action, true);
    }
    
    public void addAction(Object actionName, Action action, boolean isAction) {
        core.getEditor().addAction(actionName, action, isAction);
    }
    
    public Action getAction(String key) {
        return core.getEditor().getAction(key);
    }

    public boolean isDirty() {
        return core.isDirty();
    }
    
    public String getAuthor() {
        return core.getAuthor();
    }

    public String getSourceName() {
        return core.getSourceName();
    }

    public int getDefaultFontSize() {
        return core.getDefaultFontSize();
    }

    public void setBackgroundColor(Color color) {
        core.getColorSettings().setBackgroundColor(color);
    }
    
    public Color getBackgroundColor() {
        return core.getColorSettings().getBackgroundColor();
    }

    public void setForegroundColor(Color color) {
        // Recorded for isColorSetByUser. setBackgroundColor sets no such flag.
        colorSetByUser = true;
        core.getColorSettings().setForegroundColor(color);
    }
    
    public Color getForegroundColor() {
        return core.getColorSettings().getForegroundColor();
    }
    
    @Override
    public void setColor(Color color) {
        // The flag is set only after the superclass call returns, so it stays false if that call
        // throws.
        super.setColor(color);
        colorOverridden = true;
    }

    public boolean isColorSetByUser() {
        return colorSetByUser;
    }

    public boolean isColorOverridden() {
        return colorOverridden;
    }

    public boolean hasSetting(String key) {
        return core.getEditor().hasSetting(key);
    }

    public void setPendingFlag(boolean flag) {
        pendingFlag = flag;
    }

    public InputHandler getStyleManager() {
        return core.getEditor().getInputHandler();
    }

    public void setMarkup(boolean markup) {
        core.getEditor().setMarkup(markup);
    }

    public boolean isSaved() {
        return core.getEditor().isSaved();
    }

    public void setContent(Object obj) {
        core.setContent(obj);
    }

    public void setSearchEnabled(boolean search) {
        core.getEditor().setSearchEnabled(search);
    }

    public Hashtable getProperties() {
        return core.getProperties();
    }

    public String getFileName() {
        return core.getFileName();
    }

    @Override
    public String getDocumentType() {
        return core.getDocumentType();
    }

    public int getCaretPosition() {
        return core.getCaretPosition();
    }

    public int getSelectionLength() {
        return core.getSelectionLength();
    }
    
    public String getPreviewText() {
        return core.getPreviewText();
    }

    public void insertFile(String url) {
        core.insertFile(url);
    }

    public String getClipboardText() {
        return core.getEditor().getClipboardText();
    }

    public void setClipboardText(String text) {
        core.getEditor().setClipboardText(text);
    }

    public String getFontName() {
        return core.getFontName();
    }

    public String getFooterText() {
        return core.getFooterText();
    }

    public String getHeaderText() {
        return core.getHeaderText();
    }

    public String getVersionString() {
        return core.getVersionString();
    }

    public String getCopyright() {
        return core.getCopyright();
    }

    public String getCssText() {
        return core.getCssText();
    }

    public String getDateFormat() {
        return core.getDateFormat();
    }

    public void setStatusText(String text) {
        core.getStatusBar().setText(text);
    }

    public boolean isPrintable() {
        return core.isPrintable();
    }

    public boolean isUndoable() {
        return core.isUndoable();
    }

    public String getFindText() {
        return core.getFindText();
    }
    
    public String getReplaceText() {
        return core.getReplaceText();
    }

    public String getPathSeparator() {
        return core.getPathSeparator();
    }

    public String getTemplateName() {
        return core.getTemplateName();
    }

    public String getEncoding() {
        return core.getEncoding();
    }

    public void setApplet(ISwingEditorApplet applet) {
        core.getEditor().setApplet(applet);
    }

    public void attachListener(TaskListener listener) {
        core.getEditor().attachListener(listener, this);
    }
    
    public void addListener(TaskListener listener) {
        core.getEditor().addListener(listener);
    }

    @Override
    public void resetState() {
        super.resetState();
    }

    public void insertNode(String id, TreeNode node) {
        core.insertNode(id, node);
    }

    public void insertElement(String id, ResourceSource resourceSource) {
        core.insertElement(id, resourceSource);
    }

    public Hashtable getAttributes(String settingsString) {
        return core.getAttributes(settingsString);
    }

    public static String decodeText(String text) throws Exception {
        // Decoding failures propagate to the caller.
        return UrlUtils.percentDecode(text);
    }
    
    public static String resolveUrl(URL url, URL base) {
        return UrlUtils.relativeUrl(url, base);
    }

    public String[] getTextPair() {
        // Returns a new array on each call.
        return new String[] {firstText, secondText};
    }

    public void setTextPair(String[] text) {
        // Expects at least two elements; extra ones are ignored. With a one-element array,
        // firstText is already replaced before the second index throws
        // ArrayIndexOutOfBoundsException.
        firstText = text[0];
        secondText = text[1];
    }

    public void loadFile(String file) throws Exception {
        core.getEditor().loadFile(file);
    }

    public void loadUrl(URL url) {
        core.getEditor().loadUrl(url);
    }
    
    public URL getBaseUrlValue() {
        return core.getEditor().getBaseUrl();
    }
    
    public String getFormatString(boolean html) {
        return core.getFormatString(html);
    }

    @Override
    public void setVersion(String version) {
        super.setVersion(version);
    }

    @Override
    void applyClassicStyle() {
        core.applyStyle("classic", true);
    }
    
    public void setClassicMode(String id) {
        core.applyStyle(id, true);
    }

    public String getAgentName() {
        return core.getEditorName();
    }

    public String getLicenseStatus() {
        return licenseStatus;
    }

    public void setLicenseStatus(String licenseStatus) {
        this.licenseStatus = licenseStatus;
    }

    public void removeItem(String id) {
        core.getEditor().removeItem(id);
    }

    public void setDocumentPath(String documentPath) {
        this.documentPath = documentPath;
    }

    public String getDocumentPath() {
        return documentPath;
    }

    public void addHandler(EditorEventListener handler) {
        core.getEditor().addHandler(handler);
    }

    public void removeHandler(EditorEventListener l) {
        core.getEditor().removeHandler(l);
    }

    public void setDocumentName(String name) {
        // The name is always stored. The version line is printed only once editorPanel exists.
        documentName = name;
        if (null != editorPanel) {
            editorPanel.printVersion(version, null, documentName);
        }
    }

    public String getSettingsName() {
        return core.getEditor().getSettingsName();
    }

    public boolean isCompareEnabled() {
        return core.isCompareEnabled();
    }

    /**
     * Sets the "modified" flag of this Bean instance
     */

    @Override
    public void setDirty(boolean isDirty) {
        // Before initialization the flag is only kept in the local dirty field. Afterwards it goes
        // to the core, and the status bar's modified indicator is switched on regardless of
        // isDirty.
        if (this.initialized) {
            core.setDirtyFlag(isDirty);
            core.getStatusBar().setModifiedIndicator(true);
        } else {
            dirty = isDirty;
        }
    }

    public void acceptAllChanges() {
        // Does nothing outside diff mode. ONACCEPTALLFINISHED fires after the changes are
        // accepted. ONDIFFFINISHED fires only once diff mode has been left, and the bean's own
        // EditorEvent comes last.
        if (! core.isDiffMode()) {
            return;
        }
        core.getEditor().setAcceptPending(false);
        core.getEditor().acceptAll();
        core.getEditor().notifyEvent("ONACCEPTALLFINISHED");
        core.getHistory().setRecording(false);
        core.setApplying(false);
        core.getEditor().refreshView();
        core.setDiffMode(false);
        core.getEditor().notifyEvent("ONDIFFFINISHED");
        getEventHandler().dispatch(new EditorEvent(this));
    }

    public void rejectAllChanges() {
        // Mirrors acceptAllChanges, but rejects the changes and fires ONREJECTALLFINISHED.
        if (! core.isDiffMode()) {
            return;
        }
        core.getEditor().setRejectPending(false);
        core.getEditor().rejectAll();
        core.getEditor().notifyEvent("ONREJECTALLFINISHED");
        core.getHistory().setRecording(false);
        core.setApplying(false);
        core.getEditor().refreshView();
        core.setDiffMode(false);
        core.getEditor().notifyEvent("ONDIFFFINISHED");
        getEventHandler().dispatch(new EditorEvent(this));
    }

    public String getAuthorName() {
        return core.getAuthorName();
    }

    public String getDateText() {
        return core.getDateText();
    }

    public String getNodeName() {
        return core.getNodeName();
    }

    public String getWorkingCopy() {
        return core.getWorkingCopy();
    }

    public String getStatusText() {
        return core.getStatusText();
    }

    public String getFontFamily() {
        return core.getFontFamily();
    }

    public String getInfoText() {
        return core.getInfoText();
    }

    public String getBaseName() {
        return core.getBaseName();
    }

    public String getKeyboardLayout() {
        return core.getKeyboardLayout();
    }

    public String getUserText() {
        return core.getUserText();
    }

    public String getTitleText() {
        return core.getTitleText();
    }

    public String getDescription() {
        return core.getDescription();
    }

    public String getCodeText() {
        return core.getCodeText();
    }

    public String getMarkupText() {
        return core.getMarkupText();
    }

    public String getHelpText() {
        return core.getHelpText();
    }
    
    public String getCustomText() {
        return core.getCustomText();
    }

    public void setFlagValue(String name, boolean value) {
        // Unlike setEnabled, this dispatches an event even when the value is unchanged.
        core.setFlag(name, value);
        getEventHandler().dispatch(new EditorEvent(this));
    }

    public boolean isEnabledFor(String paneId) {
        return core.isEnabledFor(paneId);
    }

    public void undoLastChange() {
        // Acts only when the core is not editable, the tracker is idle or demo is off, and diff
        // mode is on. It leaves diff mode without accepting or rejecting anything.
        if (!core.isEditable() && (!core.getChangeTracker().isBusy() || !demo) ) {
            if (core.isDiffMode()) {
                try {
                    setInitialized(false);
                    core.setApplying(false);
                    core.getEditor().refreshView();
                    core.setDiffMode(false);
                    updateView();
                    // Here the bean event is dispatched before ONDIFFFINISHED, the reverse of
                    // acceptAllChanges and rejectAllChanges.
                    getEventHandler().dispatch(new EditorEvent(this));
                    core.getEditor().notifyEvent("ONDIFFFINISHED");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String loadDocument(String documentName) throws Exception {
        // When demo is set, returns null while the tracker is busy and the panel is unmodified. A
        // missing document is printed and also yields null; other exceptions propagate.
        if (core.getChangeTracker().isBusy() && !editorPanel.isModified() && demo) {
            return null;
        }
        String content = null;
        try {
            content = core.getEditor().readDocument(documentName, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return content;
    }

    public void showDialog(String key, String text, int id) {
        MessageDialog dialog = new MessageDialog(core, key, text, id);
        dialog.show();
    }

    public boolean isEnabled() {
        return core.isEnabled();
    }

    public void setEnabled(boolean flag) {
        // The event is dispatched only on an actual change, so repeated calls with the same value
        // stay silent.
        if (flag != isEnabled()) {
            core.setEnabled(flag);
            getEventHandler().dispatch(new EditorEvent(this));
        }
    }

    public void setSearchText(String text) {
        core.getEditor().setSearchText(text, true);
    }

    public void setPassword(String password) {
        core.setPassword(password);
    }

    public String getLineSeparator() {
        return core.getEditor().getLineSeparator();
    }

    public String getWordCount() {
        return core.getEditor().getWordCount();
    }

    public String getBookmarkText() {
        return core.getEditor().getBookmarkText();
    }

    public void writeFile(String file, String content) throws Exception {
        core.getEditor().writeFile(file, content, false);
    }

    public String getSelectedFile() {
        return core.getEditor().getSelectedFile(false);
    }

    public String getTextRange(int start, int end) {
        return core.getEditor().getText(start, end);
    }
    
    public int getUndoCount() {
        return core.getEditor().getUndoCount();
    }

    public String getClipboardName() {
        return core.getClipboardName();
    }

    public Object getObjectValue(String name) {
        return core.getObjectValue(name);
    }

    public Vector getListItems() {
        return core.getListItems();
    }

    public String getDocumentTitle() {
        return core.getDocumentTitle();
    }

    public void setHighlight(String color) {
        core.setHighlight(color);
    }

    public int[] getCaretPair() {
        return core.getEditor().getCaretPair();
    }

    public void typeText(String s) {
        // offset[0] and offset[1] are the start and end of the caret range. They are read before
        // the caret moves, so the replacement below uses the original range.
        int[] offset = core.getEditor().getCaretPair();
        // The caret moves to the end of the new text only if that end lies before the current
        // caret. For example, start 10 and a 5-character string give 15: a caret at 20 moves to
        // 15, while one at 12 stays.
        if (offset[0] + s.length() < core.getCaretState().getPosition()) {
            core.getEditor().setCaretPosition(offset[0] + s.length());
        }
        // Link text is replaced by start and end. Other text is replaced by start and length; for
        // example, the range 10..18 gives length 8.
        if (core.getEditor().getNodeKind(offset[1]).equals(NodeKind.LINK_TEXT)) {
            core.getEditor().replaceLinkText(offset[0], offset[1], s);
        } else {
            core.getEditor().replaceText(offset[0], offset[1] - offset[0], s);
        }
    }
    
}
