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
import com.dallator.eop.editor.util.UrlResolver;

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
public class EditorBean2 extends EditorBean implements BeanNotificationListener {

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
     * Holds the modified flag that setDirty is given before the bean is initialized.
     */
    private boolean dirty = false;

    /**
     * Set by setPendingFlag while the controller toggles the WYSIWYG-only view.
     */
    private boolean pendingFlag = false;

    /**
     * The page's default handlers of the change events (its parameters override them); the
     * configuration names none of them, so they stay unset.
     */
    private String onAcceptInsertionFinished, onRejectInsertionFinished, onAcceptDeletionFinished,
            onRejectDeletionFinished, onAcceptFormatFinished, onRejectFormatFinished, onAcceptAllFinished,
            onRejectAllFinished, onDiffFinished, onTrackChanges, onAcceptSelectedChangesFinished,
            onRejectSelectedChangesFinished, onChange, onSelectionChange, onSetTemplate, onEditorFocused;

    /**
     * Stored colours (rgb text) that the applet applies at start: tab pane active colour, inner
     * text colour, page background, text and foreground colour. Unset unless given here.
     */
    private String tabPaneActiveColor, innerTextColor, pageBackgroundColor, textColor, foregroundColor;

    /** The language chosen in the thesaurus dialog. */
    private String thesaurusLanguage;
    
    /**
     * Constructor
     */
    public EditorBean2() {
        super();
        // The footer is set here after super(). The other constructor passes the version to super
        // instead of assigning it afterwards.
        settings.getTabs().setFooterText("edit-on\u00ae Pro by Example Vendor");
        version = "edit-on Pro";
    }

    /**
     * Constructor
     */
    public EditorBean2(String name, String locale, String userName, String userEmail, String userSource) {
        super(name, locale, userName, userEmail, userSource, "edit-on Pro");
        // Any failure while setting the footer is ignored, so construction still completes.
        try {
            settings.getTabs().setFooterText("edit-on\u00ae Pro by Example Vendor");

        } catch (Exception e) {
        }
    }

    @Override
    protected void createEditorPanel() {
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
        settings.setTitle(title);
        // Needs editorPanel to be non-null. The title goes to both the settings and, as the
        // document URL, to the panel's controller.
        editorPanel.getEditorToolkit().setDocumentUrl(title);
    }

    /**
     * Gets information about the product
     */
    public String getProductInfo() {
        return getVersion();
    }

    /**
     * De/activates tracking
     *
     * @param enabled
     */
    public void setTrackingEnabled(boolean enabled) {
        settings.getHandler().setReadOnly(enabled);
    }

    /**
     * Gets the base URL of the document
     *
     * @return URL of the document
     */
    @Override
    public String getBaseUrl() {
        return settings.getLastLocale();
    }

    /**
     * Gets the current language resource
     *
     * @return Resource Bundle of the current locale
     */
    @Override
    public LangBase getLangBase() {
        return settings.getLanguage();
    }

    public Vector findSettingValues(String key) {
        return settings.getCore().findSettingValues(key);
    }

    public void removeSetting(String key) {
        settings.getCore().removeSetting(key);
    }

    public Vector getSettingList(String path) {
        return settings.getCore().getSettingList(path);
    }

    /**
     * Tab index 0 is served by the main editor; any other selected tab uses the alternate editor.
     */
    public Vector getUndoItems() {
        return settings.getTabs().getSelectedIndex() == 0 ? settings.getCore().getUndoEntries() : settings.getTextModel().undoDescriptions();
    }

    public Vector getRedoItems() {
        return settings.getTabs().getSelectedIndex() == 0 ? settings.getCore().getRedoEntries() : settings.getTextModel().redoDescriptions();
    }

    /**
     * Same tab rule as getUndoItems: index 0 means the main editor, otherwise the alternate
     * editor.
     */
    public void undoTo(int index) {
        if (settings.getTabs().getSelectedIndex() == 0) {
            settings.getCore().undo(index);
        } else {
            settings.getTextModel().undoTimes(index);
        }
    }

    public void redoTo(int index) {
        if (settings.getTabs().getSelectedIndex() == 0) {
            settings.getCore().redo(index);
        } else {
            settings.getTextModel().redoTimes(index);
        }
    }

    public void setTableAttributes(int row, int col, Hashtable attributes, Hashtable customAttributes, String spanFlag, String removeFlag) {
        try {
            // The table goes in at the caret's offset and selection length (getTableRows and
            // getTableColumns); row and col give its size. Any failure is printed and swallowed,
            // so callers get no signal.
            settings.getCore().insertTable(getTableRows(), getTableColumns(), attributes, customAttributes, row, col, spanFlag, removeFlag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public int getTableRows() {
        return settings.getDisplay().getOffset();
    }
    
    public int getTableColumns() {
        return settings.getDisplay().getLineIndex();
    }
    
    public OptionsDelegate getSelectionModel() {
        return settings.getSpellChecker();
    }

    public Vector getVisibleItems(boolean useStrings) {
        return settings.getFontChoicesFor(useStrings);
    }

    public FontRegistry getEditorState() {
        return settings.getEditorPanel();
    }

    public Vector getPageList() {
        return settings.getWidths();
    }

    public TabbedEditorPane getDocumentModel() {
        return settings.getTabs();
    }

    public Hashtable getHashtable() {
        return settings.getTableSettings();
    }

    public void disableTracking() {
        settings.getHandler().setReadOnly(false);
    }
    
    /** Replaces the selection with the plain text (at the caret when nothing is selected). */
    public void insertText(String text) {
        settings.getCore().typeText(text, false);
    }
    
    public void setStyle(String style) {
        settings.setStyle(style);
    }

    public void restoreState(PropertySource commandProperties) {
        // Nothing runs while the view is locked and the API is read-only.
        if (settings.getHandler().isLocked() && readOnly) {
            return;
        }
        try {
            // A non-visible command opens its key as a file. A visible one is opened as a document
            // only when the bean is not locked. The command runs in either case.
            if (!commandProperties.isVisible()) {
                setDocumentContent(commandProperties.getKey3());
            } else if (!settings.getHandler().isLocked()) {
                runCommandImpl(true, commandProperties.getKey3(), null, false, false);
            }
            settings.getCore().writeStreamsToFiles(commandProperties.getProperties());
        } catch (Exception e) {
            e.printStackTrace();
            // Only the exception the core recorded as its last one is rethrown. Any other failure
            // is printed and swallowed.
            if (e == settings.getCleanUpError()) {
                throw settings.getCleanUpError();
            }
        }
    }
    
    /** The editor's actions, keyed by their names. */
    public HashMap getTextMap() {
        HashMap map = new HashMap();
        Action[] actions = settings.getCore().getActions();
        for (int i = 0; i < actions.length; i++) {
            map.put(actions[i].getValue(Action.NAME), actions[i]);
        }
        return map;
    }
    
    public String getSelectedText() {
        String result = null;
        // Returns null unless all of these hold: the options are ready or unmodified, the tracker
        // is unlocked or the API writable, a tabbed pane exists, and the editor has a selection.
        if ((settings.getSpellChecker().isReady() || !settings.getSpellChecker().isModified()) && (!settings.getHandler().isLocked() || !readOnly) && settings.getTabs() != null && settings.getCore().hasSelection()) {
            result = getContent(true, true);
        }
        return result;
    }
    
    public void setDocumentText(String text) {
        settings.setLastLocale(text);
        editorPanel.getEditorToolkit().setBaseUrl(text);
    }

    /**
     * Opens the colour chooser on the colour at the caret. Returns the dialog's result, or null
     * when the dialog was not confirmed.
     */
    public Hashtable showBackgroundColorChooser(int x, int y, Component relativeTo) {
        CustomBean dialog = null;
        Hashtable colorInfo = new Hashtable();
        Point location = new Point();
        CaretState state = settings.getDisplay();
        Color color = settings.getCore().getCellFormat(state.getOffset()).getForeground();
        if ((Object) color instanceof String) {
            color = settings.getCore().getDefaultColor();
        }
        if (dialog == null) {
            dialog = settings.getActions().createColorChooserDialog(colorInfo);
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
        dialog.setValue("standardcolors", settings.getPalette());
        dialog.setValue("customcolors", settings.getTemplates());
        dialog.setValue("automaticcolorenabled", Boolean.TRUE);
        dialog.setValue("customcolorsonly", settings.getHiddenFlag());
        dialog.setValue("color", color);
        // Suspension is lifted only while the dialog is open. It is set again afterwards whether
        // or not the dialog was confirmed.
        settings.getHandler().setActive(false);
        int result = 0;
        boolean changed;
        if (changed = dialog.showDialog()) {
            dialog.getValue("color");
        }
        // Custom colours from the dialog are stored even when it was cancelled, unless only custom
        // colours are allowed.
        if (!settings.getHiddenFlag()) {
            settings.setTemplates((Vector) dialog.getValue("customcolors"));
        }
        settings.getHandler().setActive(true);
        if (!changed) {
            return null;
        }
        return dialog.getTable();
    }

    /**
     * Same flow as showBackgroundColorChooser, but it starts from the highlight colour at the
     * caret and uses the highlighttextbgcolor key.
     */
    public Hashtable showHighlightColorChooser(int x, int y, Component relativeTo) {
        CustomBean dialog = null;
        Hashtable colorInfo = new Hashtable();
        Point location = new Point();
        CaretState state = settings.getDisplay();
        Color color = settings.getCore().getCellFormat(state.getOffset()).getBackground();
        if ((Object) color instanceof String) {
            color = settings.getCore().getDefaultColor();
        }
        if (dialog == null) {
            dialog = settings.getActions().createColorChooserDialog(colorInfo);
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
        dialog.setValue("standardcolors", settings.getPalette());
        dialog.setValue("customcolors", settings.getTemplates());
        dialog.setValue("automaticcolorenabled", Boolean.TRUE);
        dialog.setValue("customcolorsonly", settings.getHiddenFlag());
        dialog.setValue("color", color);
        ((ColorChooserBean) dialog).setPropertyKey("highlighttextbgcolor");
        settings.getHandler().setActive(false);
        int result = 0;
        boolean changed;
        if (changed = dialog.showDialog()) {
            dialog.getValue("color");
        }
        if (!settings.getHiddenFlag()) {
            settings.setTemplates((Vector) dialog.getValue("customcolors"));
        }
        settings.getHandler().setActive(true);
        if (!changed) {
            return null;
        }
        return dialog.getTable();
    }

    public void setModified(boolean modified) {
        settings.getCore().setModifiedFlag(modified);
    }

    public boolean isEditable() {
        return settings.getCore().isEditable();
    }

    public void setSpellCheck(boolean check) {
        settings.getHandler().setActive(check);
    }

    public void setAutoSave(boolean autoSave) {
        settings.setAutoSave(autoSave);
    }

    /**
     * The applet's timed save (the configuration's autosave): posted to or written at the target
     * every interval seconds.
     */
    public boolean isAutoStart() {
        return settings.getExtra("autosavemode") != null;
    }

    public String getAutoSaveMode() {
        return (String) settings.getExtra("autosavemode");
    }

    public String getAutoSaveTarget() {
        return (String) settings.getExtra("autosavetarget");
    }

    public int getAutoSaveInterval() {
        return null == settings.getExtra("autosaveinterval") ? 0 : ((Integer) settings.getExtra("autosaveinterval")).intValue();
    }

    /** The temporary files that images of the document still use, kept with the stored state. */
    public HashMap getTemporaryResources() {
        return settings.getCore().findLocalImages();
    }

    /** The document with its tracked changes, as stored and reloaded raw (the delta of the stored state). */
    public String getDiffContent() {
        return settings.getCore().getSerializedHtml(false, null, null);
    }

    public boolean isCompactMode() {
        return settings.isCompactMode();
    }
    
    public void setToolbarVisible(boolean visible) {
        settings.setToolbarVisible(visible);
    }

    public boolean isClassicMode() {
        return "classic".equals(settings.getIconTheme());
    }

    public void setTracking(boolean tracking) {
        settings.getCore().setFocusTracking(tracking);
    }

    public DialogManager getDocumentBuilder() {
        return settings.getActions();
    }

    public void setCustomColors(Vector colors) {
        settings.setTemplates(colors);
    }

    /** Switches the user interface language to the bundled locale of the code; a failure is printed. */
    public void setLanguage(String isoCode) {
        try {
            setLocaleCode(isoCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getEditorLocale() {
        return getLocaleCode();
    }

    public void setProperty(String propertyName, String data) {
        settings.addEntry(propertyName, data);
    }

    public Vector getRecentFiles() {
        return settings.getEntries();
    }

    public void bindKey(KeyStroke stroke, Object command, boolean isAction) {
        settings.getCore().bindKey(stroke, command, isAction);
    }
    
    public boolean isKeyBound(KeyStroke stroke) {
        return settings.getCore().isKeyBound(stroke);
    }

    public void addAction(Object actionName, Action action) {
        // The two-argument form registers the action with isAction set to true.
        addAction(actionName, action, true);
    }
    
    public void addAction(Object actionName, Action action, boolean isAction) {
        settings.getCore().registerActionWithFlag(actionName, action, isAction);
    }
    
    public Action getAction(String key) {
        return settings.getCore().getActionByName(key);
    }

    public boolean isDirty() {
        return settings.isDirty();
    }
    
    public String getAuthor() {
        return settings.getAuthor();
    }

    /** The name the document source is referenced by (the source view shows it as its mode). */
    public String getSourceName() {
        return settings.getCore().getCurrentUrl();
    }

    public int getDefaultFontSize() {
        return settings.getFontSize();
    }

    public void setBackgroundColor(Color color) {
        settings.getHandler().setBackgroundColor(color);
    }
    
    public Color getBackgroundColor() {
        return settings.getHandler().getBackgroundColor();
    }

    public void setPageBackground(Color color) {
        settings.getHandler().setPanelBackground(color);
    }

    public void setForegroundColor(Color color) {
        // Recorded for isColorSetByUser. setBackgroundColor sets no such flag.
        colorSetByUser = true;
        settings.getHandler().setForegroundColor(color);
    }
    
    public Color getForegroundColor() {
        return settings.getHandler().getForegroundColor();
    }
    
    /** The window face colour (the configuration's WINDOWFACECOLOR is the bean's panel colour). */
    public void setColor(Color color) {
        // The flag is set only after the superclass call returns, so it stays false if that call
        // throws.
        super.setPanelColor(color);
        colorOverridden = true;
    }

    public boolean isColorSetByUser() {
        return colorSetByUser;
    }

    public boolean isColorOverridden() {
        return colorOverridden;
    }

    public boolean hasSetting(String key) {
        return settings.getCore().getNamedAttributes(key) != null;
    }

    public void setPendingFlag(boolean pending) {
        pendingFlag = pending;
    }

    public InputHandler getStyleManager() {
        return settings.getCore().getState();
    }

    /** Kept with the settings' other host values; nothing reads it yet. */
    public void setMarkup(boolean markup) {
        settings.setExtra("markup", Boolean.valueOf(markup));
    }

    public boolean isSaved() {
        return settings.isSaved();
    }

    /**
     * The object that plug-in actions and the configured clean-up class get as their API object
     * (the applet hands itself over here).
     */
    public void setContent(Object dialogOwner) {
        settings.setDialogOwner(dialogOwner);
    }

    /** Kept with the settings' other host values (the applet turns it on at start); nothing reads it yet. */
    public void setSearchEnabled(boolean search) {
        settings.setExtra("searchenabled", Boolean.valueOf(search));
    }

    public Hashtable getProperties() {
        return settings.getAttributes();
    }

    public String getFileName() {
        return settings.getCore().getLanguageName();
    }

    @Override
    public String getDocumentType() {
        return settings.getDocumentType();
    }

    public int getCaretPosition() {
        return settings.getCore().getCaretPosition();
    }

    public int getSelectionLength() {
        return settings.getDisplay().getLineIndex();
    }
    
    /** The header text the settings keep (the 002 facade's getHeader in this slot). */
    public String getPreviewText() {
        return settings.getSpellSubtitle();
    }

    /** Inserts the document at the URL at the caret; a failure is printed. */
    public void insertFile(String url) {
        try {
            insertFromUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getClipboardText() {
        return settings.getCore().getCookie();
    }

    public void setClipboardText(String text) {
        settings.getCore().setCookie(text);
    }

    public String getFontName() {
        return settings.getFontName();
    }

    /** The configuration's WINDOWHIGHLIGHTCOLOR (uicolor), as its rgb text. */
    public String getFooterText() {
        return (String) settings.getExtra("windowhighlightcolor");
    }

    public String getHeaderText() {
        return tabPaneActiveColor;
    }

    public String getVersionString() {
        return innerTextColor;
    }

    public String getCopyright() {
        return pageBackgroundColor;
    }

    public String getCssText() {
        return textColor;
    }

    public String getDateFormat() {
        return foregroundColor;
    }

    /** Adds an action that stays enabled in read-only mode (the UI configuration's enabledinreadonlymode). */
    public void setStatusText(String text) {
        settings.getFilters().addMessage(text);
    }

    /** The document text may be printed unless the evaluation has run out (the bean then refuses the text). */
    public boolean isPrintable() {
        return !settings.isActionBlocked();
    }

    public boolean isUndoable() {
        return settings.getCore().canUndo();
    }

    public String getFindText() {
        return settings.getSearchText();
    }
    
    public String getReplaceText() {
        return settings.getReplaceText();
    }

    public String getPathSeparator() {
        return settings.getPathText();
    }

    public String getTemplateName() {
        return settings.getStartText();
    }

    public String getEncoding() {
        return settings.getEncoding();
    }

    public void setApplet(ISwingEditorApplet applet) {
        settings.getCore().setApplet(applet);
    }

    public void attachListener(TaskListener listener) {
        settings.getCore().addEditorListener(listener, this);
    }
    
    public void removeListener(TaskListener listener) {
        settings.getCore().removeEditorListener(listener);
    }

    @Override
    public void dispose() {
        super.dispose();
    }

    public void insertNode(String id, TreeNode node) {
        settings.putNode(id, node);
    }

    public void insertElement(String id, ResourceSource resourceSource) {
        settings.setSpellHandler(id, resourceSource);
    }

    public Hashtable getUploadSettings(String settingsString) {
        return settings.loadTable(settingsString);
    }

    public static String decodeText(String text) throws Exception {
        // Decoding failures propagate to the caller.
        return UrlResolver.percentDecode(text);
    }
    
    public static String resolveUrl(URL url, URL base) {
        return UrlResolver.relativeUrl(url, base);
    }

    public String[] getTextPair() {
        // Returns a new array on each call.
        return new String[] {errorTitle, errorDetail};
    }

    public void setTextPair(String[] text) {
        // Expects at least two elements; extra ones are ignored. With a one-element array,
        // errorTitle is already replaced before the second index throws
        // ArrayIndexOutOfBoundsException.
        errorTitle = text[0];
        errorDetail = text[1];
    }

    public void loadFile(String file) throws Exception {
        loadDocument(file);
    }

    public void loadUrl(URL url) {
        settings.getCore().setLocation(url);
    }
    
    public URL getBaseUrlValue() {
        return settings.getCore().getLocation();
    }
    
    public String getFormatString(boolean html) {
        return settings.getIconPath(html);
    }

    @Override
    public void setVersion(String version) {
        super.setVersion(version);
    }

    @Override
    void applyClassicMode() {
        settings.setIconTheme("classic", true);
    }
    
    public void setClassicMode(String id) {
        settings.setIconTheme(id, true);
    }

    public String getAgentName() {
        return settings.getIconTheme();
    }

    public String getLicenseStatus() {
        return licenseStatus;
    }

    public void setLicenseStatus(String licenseStatus) {
        this.licenseStatus = licenseStatus;
    }

    /** The page's OEM servlet path (OEMSERVLETPATH), kept with the settings' other page values. */
    public void removeItem(String id) {
        settings.setExtra("oemservletpath", id);
    }

    /** The custom field posted with the document; the configuration's customfield sets it too. */
    public void setDocumentPath(String documentPath) {
        settings.setExtra("customfield", documentPath);
    }

    /** Empty until a custom field is set, as the first commit's field started. */
    public String getDocumentPath() {
        Object customField = settings.getExtra("customfield");
        return null == customField ? "" : (String) customField;
    }

    /**
     * The action that a drop on the editor runs (the UI configuration's dragndropaction).
     */
    public void setDragAndDropAction(String actionId) {
        settings.getCore().setDragAndDropAction(actionId);
    }

    public void addHandler(EditorEventListener handler) {
        settings.getCore().addChangeListener(handler);
    }

    public void removeHandler(EditorEventListener l) {
        settings.getCore().removeChangeListener(l);
    }

    public void setDocumentName(String name) {
        // The name is always stored. The version line is printed only once editorPanel exists.
        productVersion = name;
        if (null != editorPanel) {
            editorPanel.printVersion(version, null, productVersion);
        }
    }

    /** The document's character encoding (the 002 facade's getCharset in this slot). */
    public String getSettingsName() {
        return settings.getCore().getEncoding();
    }

    public boolean isDiffMode() {
        return settings.isDiffMode();
    }

    public boolean isCompareEnabled() {
        return settings.isDiffEnabled();
    }

    /**
     * Sets the "modified" flag of this Bean instance
     */
    public void setDirty(boolean isDirty) {
        // Before initialization the flag is only kept in the local dirty field. Afterwards it goes
        // to the settings, and the source pane's modified flag follows isDirty.
        if (this.initialized) {
            settings.setDirty(isDirty);
            settings.getTextModel().setModified(isDirty);
        } else {
            dirty = isDirty;
        }
    }

    public void acceptAllChanges() {
        // Does nothing outside diff mode. ONACCEPTALLFINISHED fires after the changes are
        // accepted. ONDIFFFINISHED fires only once diff mode has been left, and the bean's own
        // state change comes last.
        if (! settings.isDiffMode()) {
            return;
        }
        settings.getCore().acceptAllChangesInView(false);
        settings.getCore().acceptAllChanges();
        settings.getCore().queueEvent("ONACCEPTALLFINISHED");
        setSplitView(false);
        settings.setDiffPaneShown(false);
        settings.getCore().refreshView();
        settings.setDiffMode(false);
        settings.getCore().queueEvent("ONDIFFFINISHED");
        getController().fireStateChanged(new EditorEvent(this));
    }

    public void rejectAllChanges() {
        // Mirrors acceptAllChanges, but rejects the changes and fires ONREJECTALLFINISHED.
        if (! settings.isDiffMode()) {
            return;
        }
        settings.getCore().rejectAllChangesInView(false);
        settings.getCore().rejectAllChanges();
        settings.getCore().queueEvent("ONREJECTALLFINISHED");
        setSplitView(false);
        settings.setDiffPaneShown(false);
        settings.getCore().refreshView();
        settings.setDiffMode(false);
        settings.getCore().queueEvent("ONDIFFFINISHED");
        getController().fireStateChanged(new EditorEvent(this));
    }

    public String getAuthorName() {
        return onAcceptInsertionFinished;
    }

    public String getDateText() {
        return onRejectInsertionFinished;
    }

    public String getNodeName() {
        return onAcceptDeletionFinished;
    }

    public String getWorkingCopy() {
        return onRejectDeletionFinished;
    }

    public String getStatusText() {
        return onAcceptFormatFinished;
    }

    public String getFontFamily() {
        return onRejectFormatFinished;
    }

    public String getInfoText() {
        return onAcceptAllFinished;
    }

    public String getBaseName() {
        return onRejectAllFinished;
    }

    public String getKeyboardLayout() {
        return onDiffFinished;
    }

    public String getUserText() {
        return onTrackChanges;
    }

    public String getTitleText() {
        return onAcceptSelectedChangesFinished;
    }

    public String getDescription() {
        return onRejectSelectedChangesFinished;
    }

    public String getCodeText() {
        return onChange;
    }

    public String getMarkupText() {
        return onSelectionChange;
    }

    public String getHelpText() {
        return settings.getHelpText();
    }
    
    public String getCustomText() {
        return onSetTemplate;
    }

    public String getOnEditorFocusedHandler() {
        return onEditorFocused;
    }

    public void setActionEnabled(String name, boolean value) {
        // Unlike setEnabled, this dispatches an event even when the value is unchanged.
        settings.setActionEnabled(name, value);
        getController().fireStateChanged(new EditorEvent(this));
    }

    public boolean isActionEnabled(String paneId) {
        return settings.isActionEnabled(paneId);
    }

    public void undoLastChange() {
        // Acts only when the core is not editable, the view is unlocked or the API writable, and diff
        // mode is on. It leaves diff mode without accepting or rejecting anything.
        if (!settings.getCore().isEditable() && (!settings.getHandler().isLocked() || !readOnly) ) {
            if (settings.isDiffMode()) {
                try {
                    setSplitView(false);
                    settings.setDiffPaneShown(false);
                    settings.getCore().refreshView();
                    settings.setDiffMode(false);
                    refreshView();
                    // Here the bean event is dispatched before ONDIFFFINISHED, the reverse of
                    // acceptAllChanges and rejectAllChanges.
                    getController().fireStateChanged(new EditorEvent(this));
                    settings.getCore().queueEvent("ONDIFFFINISHED");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String loadText(String documentName) throws Exception {
        // With the API read-only, returns null while the view is locked and the panel is unmodified. A
        // missing document is printed and also yields null; other exceptions propagate.
        if (settings.getHandler().isLocked() && !editorPanel.isMouseSelectAllowed() && readOnly) {
            return null;
        }
        String content = null;
        try {
            content = settings.getCore().readSource(documentName, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return content;
    }

    public void showDialog(String key, String text, int id) {
        MessageDialog dialog = new MessageDialog(settings, key, text, id);
        dialog.show();
    }

    /**
     * Tells the bean's state listeners (menus, toolbar) that the bean has changed.
     */
    public void notifyChanged() {
        getController().fireStateChanged(new EditorEvent(this));
    }

    /**
     * While busy, the bean runs no commands.
     */
    public void setBusy(boolean busy) {
        settings.setBusy(busy);
    }

    /** Loads the filter of change properties that comparing documents ignores. */
    public void setIgnoreFilter(String filter) {
        settings.loadIgnoreFilter(filter);
    }

    /** The folder that non-toolbar icons are loaded from (the page's ICONREPOSITORYURL). */
    public void setIconRepository(String url) {
        settings.setCustomIconPath(url);
    }

    /** Writes the user preferences (getDocumentProperties) to their file. */
    public void saveSettings() {
        settings.applyCurrentPreferences();
    }

    /** The configuration's stand-alone mode: the applet starts in its own window. */
    public boolean isStartStandAlone() {
        return settings.isStandalone();
    }

    public void setValidationMode(boolean enabled) {
        settings.setValidationEnabled(enabled);
    }

    public boolean isValidationMode() {
        return settings.isValidationEnabled();
    }

    public boolean isEnabled() {
        return super.isEnabled();
    }

    public void setEnabled(boolean enabled) {
        // The event is dispatched only on an actual change, so repeated calls with the same value
        // stay silent.
        if (enabled != isEnabled()) {
            super.setEnabled(enabled);
            getController().fireStateChanged(new EditorEvent(this));
        }
    }

    public void setSearchText(String text) {
        settings.getCore().setSearchText(text, true);
    }

    /** The WebDAV user password, the value the configuration's webdav userpassword sets. */
    public void setPassword(String password) {
        settings.setExtra("webdav.userpassword", password);
    }

    public String getLineSeparator() {
        return settings.getCore().getLineSeparator();
    }

    public String getWordCount() {
        return settings.getCore().getWordCount();
    }

    public String getBookmarkText() {
        return settings.getCore().getBookmarkText();
    }

    public void writeFile(String file, String content) throws Exception {
        settings.getCore().downloadDictionary(file, content, false);
    }

    public String getSelectedFile() {
        return settings.getCore().getDictionaryJarPath(false);
    }

    public String getTextRange(int start, int end) {
        return settings.getCore().getTextRange(start, end);
    }
    
    public int getUndoCount() {
        return settings.getCore().getDocumentHistory().getPosition();
    }

    /** The thesaurus properties file that the configuration's thesaurus names. */
    public String getClipboardName() {
        return (String) settings.getExtra("thesaurusproperties");
    }

    public Object getObjectValue(String name) {
        return settings.getEditorAttribute(name);
    }

    public Vector getListItems() {
        return settings.getThesaurusLanguagesOrder();
    }

    public String getDocumentTitle() {
        return thesaurusLanguage;
    }

    public void setHighlight(String color) {
        thesaurusLanguage = color;
    }

    public int[] getCaretPair() {
        return settings.getCore().getSelectionRange();
    }

    public void typeText(String text) {
        // offset[0] and offset[1] are the start and end of the caret range. They are read before
        // the caret moves, so the replacement below uses the original range.
        int[] offset = settings.getCore().getSelectionRange();
        // The caret moves to the end of the new text only if that end lies before the current
        // caret. For example, start 10 and a 5-character string give 15: a caret at 20 moves to
        // 15, while one at 12 stays.
        if (offset[0] + text.length() < settings.getDisplay().getOffset()) {
            settings.getCore().setCaretPosition(offset[0] + text.length());
        }
        // Link text is replaced by start and end. Other text is replaced by start and length; for
        // example, the range 10..18 gives length 8.
        if (settings.getCore().getCaretBiasAt(offset[1]).equals(NodeKind.LINK_TEXT)) {
            settings.getCore().wrapSelection(offset[0], offset[1], text);
        } else {
            settings.getCore().insertText(offset[0], offset[1] - offset[0], text);
        }
    }
    
}
