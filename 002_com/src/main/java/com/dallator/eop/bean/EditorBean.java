/*
 * Wraps the inherited editor in a bean-level API, forwarding most calls to the editor, its
 * controller, edit state, undo manager, diff controller or form controller. It keeps a few values
 * of its own: the color flags, the enabled-state string and the description. Several operations
 * are gated by the editor's lock state and the inherited restricted flag. Undo and redo pick the
 * controller or the undo manager by the document's view mode. Changes that others must hear about,
 * such as the dirty flag, flags, and accept, reject or revert of a diff, are announced by
 * dispatching a StateChangedEvent through the inherited event dispatcher.
 */
package com.dallator.eop.bean;

import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.ui.DialogHost;
import com.dallator.eop.bean.ui.DocumentState;
import com.dallator.eop.bean.attribute.editor.ErrorDialog;
import com.dallator.eop.bean.dialogs.ColorChooser;
import com.dallator.eop.editor.ISwingEditorApplet;
import com.dallator.eop.editor.CaretPosition;
import com.dallator.eop.editor.EditorDocumentListener;
import com.dallator.eop.editor.EditorEvent;
import com.dallator.eop.editor.EditorListener;
import com.dallator.eop.editor.ScrollController;
import com.dallator.eop.editor.SpellChecker;
import com.dallator.eop.editor.UrlResource;
import com.dallator.eop.editor.document.ElementType;
import com.dallator.eop.editor.model.FontResolver;
import com.dallator.eop.editor.model.LicenseDetails;
import com.dallator.eop.editor.util.LangBase;
import com.dallator.eop.editor.util.UrlUtil;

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

public class EditorBean extends AttributeBean {
    
    /**
     * Set to true only by setColor; no code here resets it, so once any color is set it stays true
     * for the bean's lifetime.
     */
    private boolean colorChanged = false;
    /**
     * Becomes true only when setEditorBackground is called; setting the foreground leaves it
     * unchanged.
     */
    private boolean colorCustomized = false;
    /**
     * Holds whatever string setEnabledState receives, with no checking, and starts as "enabled";
     * nothing here reads it to enable or disable the editor.
     */
    private String enabledState = "enabled";
    String description = "";
    
    
    /**
     * Sets the product name on the document state and also on the inherited productName field,
     * which setMessage later passes to the scroll controller.
     */
    public EditorBean() {
        super();
        editor.getDocumentState().setProductName("edit-on\u00ae Pro by Sample Vendor");
        productName = "edit-on Pro";
    }
    
    /**
     * The product name goes to the super constructor here, and the document-state call is wrapped
     * so that any exception it throws is swallowed and construction still completes.
     */
    public EditorBean(final String prefix, final String locale,
    final String id, final String editorName, final String serverUrl) {
        super(prefix, locale, id, editorName, serverUrl, "edit-on Pro");
        try {
            editor.getDocumentState().setProductName("edit-on\u00ae Pro by Sample Vendor");
        } catch (final Exception ex) {
        }
    }
    
    /**
     * If creating the ScrollController throws, the trace is printed and scrollController keeps its
     * previous value; setMessage guards against a null controller, but the other methods that use
     * scrollController do not.
     */
    protected void initEditor() {
        try {
            scrollController = new ScrollController(true);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The name is pushed to both the editor and the scroll controller's view so the two stay in
     * step; scrollController must already exist.
     */
    public void setDocumentName(final String s) {
        editor.setDocumentName(s);
        scrollController.getView().setDocumentName(s);
    }
    
    public String getFileName() {
        return editor.getFileName();
    }
    
    public void setReadOnly(final boolean ro) {
        editor.getEditState().setReadOnly(ro);
    }
    
    public String getEditorId() {
        return editor.getEditorId();
    }
    
    public LangBase getLanguageBase() {
        return editor.getLanguageBase();
    }
    
    public Vector getMenuEntries(String menu) {
        return editor.getController().getMenuEntries(menu);
    }
    
    public void removeMenuEntry(String action) {
        editor.getController().removeMenuEntry(action);
    }
    
    public Vector getToolbarEntries(String name) {
        return editor.getController().getToolbarEntries(name);
    }
    
    /**
     * View mode 0 reads history from the controller, and any other mode reads from the editor's
     * undo manager. The undo and redo lists and steps methods all use this same test, so the
     * entries a caller shows match the history that undoSteps and redoSteps then act on.
     */
    public Vector getUndoEntries() {
        if (editor.getDocumentState().getViewMode() == 0) {
            return editor.getController().getUndoEntries();
        } else {
            return editor.getUndoManager().getUndoEntries();
        }
    }
    
    public Vector getRedoEntries() {
        if (editor.getDocumentState().getViewMode() == 0) {
            return editor.getController().getRedoEntries();
        } else {
            return editor.getUndoManager().getRedoEntries();
        }
    }
    
    /**
     * The step count is passed through unchanged to whichever history the view mode selects.
     */
    public void undoSteps(int steps) {
        if (editor.getDocumentState().getViewMode() == 0) {
            editor.getController().undo(steps);
        } else {
            editor.getUndoManager().undo(steps);
        }
    }
    
    public void redoSteps(int steps) {
        if (editor.getDocumentState().getViewMode() == 0) {
            editor.getController().redo(steps);
        } else {
            editor.getUndoManager().redo(steps);
        }
    }
    
    /**
     * The controller receives the current table's row and column counts from getRowCount and
     * getColumnCount, followed by the rows and columns arguments. Any exception is printed and
     * swallowed, so the caller gets no sign that the insert failed.
     */
    public void insertTable(int rows, int columns, Hashtable datamap,
    Hashtable style, String type, String typeId) {
        try {
            editor.getController().insertTable(getRowCount(), getColumnCount(), datamap, style,
            rows, columns, type, typeId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public int getRowCount() {
        return editor.getController().getTableInfo().getRowCount();
    }
    
    public int getColumnCount() {
        return editor.getController().getTableInfo().getColumnCount();
    }
    
    public LicenseDetails getSelection() {
        return editor.getSelection();
    }
    
    public Vector getParagraphs(boolean all) {
        return editor.getParagraphs(all);
    }
    
    public FontResolver getFontResolver() {
        return editor.getFontResolver();
    }
    
    public Vector getStyles() {
        return editor.getStyles();
    }
    
    public DocumentState getDocumentState() {
        return editor.getDocumentState();
    }
    
    public Hashtable getProperties() {
        return editor.getProperties();
    }
    
    /**
     * Goes through setDirty, so a StateChangedEvent is dispatched only if the document was
     * actually dirty.
     */
    public void clearDirtyFlag() {
        setDirty(false);
    }
    
    public void openFile(String url) {
        editor.openFile(url);
    }
    
    public void saveFile(String url) {
        editor.saveFile(url);
    }
    
    /**
     * The event is ignored entirely when the edit state is locked and the bean is restricted. An
     * event that needs no reload only copies its modified flag. An event that needs a reload
     * starts one unless a reload is already running, which avoids nested reloads. In both branches
     * the event data is then handed to the controller. Exceptions are printed, not rethrown.
     */
    public void handleEvent(EditorEvent event) {
        if (!editor.getEditState().isLocked() || !restricted) {
            try {
                if (!event.requiresReload()) {
                    setModified(event.isModified());
                } else if (!isReloading()) {
                    reload(
                    true,
                    event.isModified(),
                    null,
                    false, false);
                }
                editor.getController().handleEventData(event.getData());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    public HashMap getTextMap() {
        return editor.getController().getTextMap();
    }
    
    /**
     * Returns text only when three checks all pass: the selection is licensed or not a trial; the
     * editor is unlocked or the bean is unrestricted; and the document state exists with a loaded
     * document. For example, an unlicensed trial always yields null, even with a document loaded.
     */
    public String getCurrentText() {
        if (editor.getSelection().isLicensed()
        || !editor.getSelection().isTrial()) {
            if (!editor.getEditState().isLocked()
            || !restricted) {
                if ((editor.getDocumentState() != null)
                && editor.getController().isDocumentLoaded()) {
                    return editor.getController().getCurrentText(editor.getEditorId());
                }
            }
        }
        return null;
    }
    
    public void setCurrentText(String text) {
        editor.setCurrentText(text);
        scrollController.getView().setCurrentText(text);
    }
    
    /**
     * Starts from the text color at the caret offset, builds a fresh color dialog from the dialog
     * host, sets its position, palettes and starting color, and shows it. Returns the dialog's
     * result table if the user accepts, or null if not.
     */
    public Hashtable chooseColor(int x, int y, Component c) {
        CustomBean nd = null;
        boolean accepted;
        Hashtable args = new Hashtable();
        Color color = null;
        Point location = new Point();
        CaretPosition caretpos = editor.getCaret();
        color = editor.getController().getAttributesAt(
        caretpos.getOffset()).getColor();
        if ((Object) color instanceof String) {
            color = editor.getController().getDefaultColor();
        }
        if (nd == null) {
            // nd is still null at this point on every call, so each call creates a new dialog.
            nd = editor.getDialogHost().createColorDialog(args);
        }
        // With no component, x and y are used as screen coordinates. With a component, the offset
        // is taken from its screen location. For example, a component at (100, 200) that is 300
        // wide gives (200, 300).
        if (c == null) {
            location.x = x;
            location.y = y;
        } else {
            // getLocationOnScreen requires the component to be showing on screen; otherwise AWT
            // throws IllegalComponentStateException.
            Point containerLocation = c.getLocationOnScreen();
            location.x = containerLocation.x + (c.getWidth() / 3);
            location.y = containerLocation.y + (c.getWidth() / 3);
        }
        nd.setProperty("location", location);
        
        nd.setProperty("standardcolors", editor.getStandardColors());
        nd.setProperty("customcolors", editor.getCustomColors());
        nd.setProperty("automaticcolorenabled", Boolean.TRUE);
        nd.setProperty("customcolorsonly", editor.isCustomColorsOnly());
        nd.setProperty("color", color);
        
        // Tracking is switched off while the modal dialog is open and switched back on afterwards,
        // whether the user accepts or cancels.
        editor.getEditState().setTracking(false);
        accepted = nd.showDialog();
        if (accepted) {
            nd.getProperty("color");
        }
        // The dialog's custom palette is copied back even when the dialog is cancelled, so palette
        // edits persist; in custom-colors-only mode the editor's palette is left untouched.
        if (!editor.isCustomColorsOnly()) {
            editor.setCustomColors((Vector) nd.getProperty("customcolors"));
        }
        
        editor.getEditState().setTracking(true);
        
        if (!accepted) {
            return null;
        } else {
            return nd.getResult();
        }
    }
    
    /**
     * Same flow as chooseColor, but it starts from the highlight color.
     */
    public Hashtable chooseTextColor(int x, int y, Component c) {
        CustomBean nd = null;
        boolean accepted;
        Hashtable args = new Hashtable();
        Color color = null;
        Point location = new Point();
        CaretPosition caretpos = editor.getCaret();
        // The one difference in the starting value: this reads the highlight color at the caret
        // instead of the text color.
        color = editor.getController().getAttributesAt(
        caretpos.getOffset()).getHighlightColor();
        if ((Object) color instanceof String) {
            color = editor.getController().getDefaultColor();
        }
        if (nd == null) {
            nd = editor.getDialogHost().createColorDialog(args);
        }
        if (c == null) {
            location.x = x;
            location.y = y;
        } else {
            Point containerLocation = c.getLocationOnScreen();
            location.x = containerLocation.x + (c.getWidth() / 3);
            location.y = containerLocation.y + (c.getWidth() / 3);
        }
        nd.setProperty("location", location);
        
        nd.setProperty("standardcolors", editor.getStandardColors());
        nd.setProperty("customcolors", editor.getCustomColors());
        nd.setProperty("automaticcolorenabled", Boolean.TRUE);
        nd.setProperty("customcolorsonly", editor.isCustomColorsOnly());
        // Just after this, the dialog is cast to ColorChooser and given the key
        // highlighttextbgcolor. The cast assumes createColorDialog returned a ColorChooser; any
        // other CustomBean causes a ClassCastException.
        nd.setProperty("color", color);
        ((ColorChooser) nd).setPropertyKey("highlighttextbgcolor");
        
        editor.getEditState().setTracking(false);
        accepted = nd.showDialog();
        if (accepted) {
            nd.getProperty("color");
        }
        if (!editor.isCustomColorsOnly()) {
            editor.setCustomColors((Vector) nd.getProperty("customcolors"));
        }
        
        editor.getEditState().setTracking(true);
        
        if (!accepted) {
            return null;
        } else {
            return nd.getResult();
        }
    }
    
    
    public void setModified(boolean modal) {
        editor.getController().setModified(modal);
    }
    
    /**
     * Enables or disables automatic spellchecking.
     *
     * @param autoSpell If <CODE>true</CODE>, automatic spellchecking is enabled, otherwise
     *                  disabled.
     */
    public void setSpellCheck(boolean autoSpell) {
        editor.setSpellCheck(autoSpell);
    }
    
    public boolean isSpellCheckEnabled() {
        return editor.isSpellCheckEnabled();
    }
    
    public void setTracking(boolean b) {
        editor.getEditState().setTracking(b);
    }
    
    public void setEditable(boolean b) {
        editor.setEditable(b);
    }
    
    public boolean isEditable() {
        return editor.isEditable();
    }
    
    public void setWrap(boolean b) {
        editor.setWrap(b);
    }
    
    public boolean isWrapped() {
        return editor.isWrapped();
    }
    
    public void setOverwrite(boolean overwrite) {
        editor.getController().setOverwrite(overwrite);
    }
    
    public DialogHost getDialogHost() {
        return editor.getDialogHost();
    }
    
    public void setValues(Vector values) {
        editor.setValues(values);
    }
    
    public void setFontName(String fontFamily) {
        editor.setFontName(fontFamily);
    }
    
    public String getFontName() {
        return editor.getFontName();
    }
    
    public void setProperty(String name, String value) {
        editor.setProperty(name, value);
    }
    
    public Vector getFontSizes() {
        return editor.getFontSizes();
    }
    
    public void bindKey(KeyStroke keystroke, Object obj, boolean windows) {
        editor.getController().bindKey(keystroke, obj, windows);
    }
    
    public boolean isKeyBound(KeyStroke stroke) {
        return editor.getController().isKeyBound(stroke);
    }
    
    /**
     * Always passes true for noDouble; callers that need false must use bindActionOption.
     */
    public void bindAction(Object obj, Action action) {
        bindActionOption(obj, action, true);
    }
    
    public void bindActionOption(Object obj, Action action, boolean noDouble) {
        editor.getController().bindAction(obj, action, noDouble);
    }
    
    public Action getAction(String name) {
        return editor.getController().getAction(name);
    }
    
    public boolean isReady() {
        return editor.isReady();
    }
    
    public String getAuthor() {
        return editor.getAuthor();
    }
    
    public String getTitle() {
        return editor.getTitle();
    }
    
    public int getCaretPosition() {
        return editor.getCaretOffset();
    }
    
    public void setEditorForeground(Color fg) {
        editor.getColors().setForeground(fg);
    }
    
    public Color getEditorForeground() {
        return editor.getColors().getForeground();
    }
    
    
    /**
     * Marks the colors as customized before the background is applied, and isColorCustomized
     * reports this flag.
     */
    public void setEditorBackground(Color bg) {
        colorCustomized = true;
        editor.getColors().setBackground(bg);
    }
    
    public Color getEditorBackground() {
        return editor.getColors().getBackground();
    }
    
    /**
     * Delegates to the superclass first, then records the change for isColorChanged.
     */
    public void setColor(Color color) {
        super.setColor(color);
        colorChanged = true;
    }
    
    public boolean isColorCustomized() {
        return colorCustomized;
    }
    
    public boolean isColorChanged() {
        return colorChanged;
    }
    
    public boolean hasFeature(String feature) {
        return editor.getController().hasFeature(feature);
    }
    
    /**
     * Only stores the inherited field; nothing is repainted or shown here.
     */
    public void setVisibleFlag(boolean visible) {
        visibleFlag = visible;
    }
    
    public SpellChecker getSpellChecker() {
        return editor.getController().getSpellChecker();
    }
    
    public void setAutoCorrect(boolean flag) {
        editor.getController().setAutoCorrect(flag);
    }
    
    public boolean isAutoCorrect() {
        return editor.getController().isAutoCorrect();
    }
    
    public void setOption(Object obj) {
        editor.setOption(obj);
    }
    
    public void setShowMarks(boolean flag) {
        editor.getController().setShowMarks(flag);
    }
    
    public Hashtable getAttributes() {
        return editor.getAttributes();
    }
    
    public String getLocaleName() {
        return editor.getLocaleName();
    }
    
    public String getPath() {
        return editor.getPath();
    }
    
    public int getPosition() {
        return editor.getPosition();
    }
    
    public int getLength() {
        return editor.getLength();
    }
    
    public String getHeader() {
        return editor.getHeader();
    }
    
    public void insertText(String text) {
        editor.insertText(text);
    }
    
    public String getMenuLabel() {
        return editor.getController().getMenuLabel();
    }
    
    public void setTheme(String theme) {
        editor.getController().setTheme(theme);
    }
    
    public String getTheme() {
        return editor.getTheme();
    }
    
    public String getStyleName() {
        return editor.getStyleName();
    }
    
    public String getSelectedText() {
        return editor.getSelectedText();
    }
    
    public String getVersion() {
        return editor.getVersion();
    }
    
    public String getLinkTarget() {
        return editor.getLinkTarget();
    }
    
    public String getDocumentTitle() {
        return editor.getDocumentTitle();
    }
    
    public String getAccessKey() {
        return editor.getAccessKey();
    }
    
    
    public void setFocusField(String value) {
        editor.getFormController().setFocusField(value);
    }
    
    public boolean isPasteEnabled() {
        return editor.isPasteEnabled();
    }
    
    public boolean isGraphicsOnly() {
        return editor.isGraphicsOnly();
    }
    
    public String getText() {
        return editor.getText();
    }
    
    public String getOutput() {
        return editor.getOutput();
    }
    
    public String getPageSize() {
        return editor.getPageSize();
    }
    
    public String getSourceUrl() {
        return editor.getSourceUrl();
    }
    
    public String getPrefix() {
        return editor.getPrefix();
    }
    
    public void setApplet(ISwingEditorApplet applet) {
        editor.getController().setApplet(applet);
    }
    
    /**
     * The controller receives this bean along with the listener.
     */
    public void attachListener(EditorListener listener) {
        editor.getController().addListener(listener, this);
    }
    
    public void removeListener(EditorListener listener) {
        editor.getController().removeListener(listener);
    }
    
    public void refresh() {
        super.refresh();
    }
    
    public void bindTree(String property, TreeNode root) {
        editor.bindTree(property, root);
    }
    
    public void bindHandler(String name, UrlResource handler) {
        editor.bindHandler(name, handler);
    }
    
    public java.util.Hashtable getTable(String key) {
        return editor.getTable(key);
    }
    
    /**
     * Both static helpers delegate to UrlUtil; decodeResource passes on any exception the decoder
     * throws.
     */
    public static String decodeResource(String resource) throws Exception {
        return UrlUtil.decode(resource);
    }
    
    public static String resolveUrl(URL abs, URL base) {
        return UrlUtil.resolve(abs, base);
    }
    
    /**
     * Builds a new two-element array on each call, so changing the returned array does not affect
     * the stored names.
     */
    public String[] getNames() {
        return new String[]{primaryName, secondaryName};
    }
    
    /**
     * Reads only indexes 0 and 1: an array shorter than two throws ArrayIndexOutOfBoundsException,
     * and extra entries are ignored.
     */
    public void setNames(String[] names) {
        primaryName = names[0];
        secondaryName = names[1];
    }
    
    public void loadDocument(String url) throws Exception {
        editor.getController().loadDocument(url);
    }
    
    public void setUrl(URL url) {
        editor.getController().setUrl(url);
    }
    
    public URL getUrl() {
        return editor.getController().getUrl();
    }
    
    public String getFlagText(boolean bool) {
        return editor.getFlagText(bool);
    }
    
    public void setTitle(String title) {
        super.setTitle(title);
    }
    
    /**
     * Package-private shortcut for setLayout("classic").
     */
    void setClassicMode() {
        editor.applyLayout("classic", true);
    }
    
    public void setLayout(String layout) {
        editor.applyLayout(layout, true);
    }
    
    public String getLayoutName() {
        return editor.getLayoutName();
    }
    
    
    public String getEnabledState() {
        return enabledState;
    }
    
    public void setEnabledState(String enState) {
        enabledState = enState;
    }
    
    public void setCurrentStyle(String style) {
        editor.getController().setCurrentStyle(style);
    }
    
    
    public void setDescription(String desc) {
        description = desc;
    }
    
    public String getDescription() {
        return description;
    }
    
    public void addDocumentListener(EditorDocumentListener listener) {
        editor.getController().addDocumentListener(listener);
    }
    
    public void removeDocumentListener(EditorDocumentListener listener) {
        editor.getController().removeDocumentListener(listener);
    }
    
    /**
     * The message is always stored, but it reaches the scroll controller, together with the
     * product name, only when that controller exists. A message set before then stays stored and
     * is not pushed later by this method.
     */
    public void setMessage(String message) {
        this.message=message;
        if(null!=scrollController){
            scrollController.setMessage(productName, null,this.message);
        }
    }
    
    public String getCharset() {
        return editor.getController().getCharset();
    }
    
    public boolean hasHeader() {
        return editor.hasHeader();
    }
    
    /**
     * Before initialization the value is only buffered in the inherited pending field. After it,
     * the value goes to the editor and the form controller is marked changed.
     */
    public void setPending(boolean pending) {
        if(initialized) {
            editor.setPending(pending);
            editor.getFormController().setChanged(true);
        }
        else
            this.pending = pending;
    }
    
    /**
     * Does nothing outside diff mode. Otherwise it prepares the accept, accepts everything, fires
     * ONACCEPTALLFINISHED, turns off the diff controller and diff mode, refreshes the view, hides
     * the change marks, and fires ONDIFFFINISHED.
     */
    public void acceptAll() {
        if (!editor.isDiffMode()) {
            return;
        }
        editor.getController().prepareAccept(false);
        editor.getController().acceptAllChanges();
        editor.getController().fireEvent("ONACCEPTALLFINISHED");
        editor.getDiffController().setActive(false);
        editor.setDiffMode(false);
        editor.getController().refreshView();
        editor.setShowChanges(false);
        editor.getController().fireEvent("ONDIFFFINISHED");
        
        // The state event goes out last, so listeners already see diff mode switched off.
        getEventDispatcher().dispatch(new StateChangedEvent(this));
    }
    
    /**
     * Mirrors acceptAll step for step, with prepareReject and rejectAllChanges, and fires
     * ONREJECTALLFINISHED before the shared teardown.
     */
    public void rejectAll() {
        if (!editor.isDiffMode()) {
            return;
        }
        editor.getController().prepareReject(false);
        editor.getController().rejectAllChanges();
        editor.getController().fireEvent("ONREJECTALLFINISHED");
        editor.getDiffController().setActive(false);
        editor.setDiffMode(false);
        editor.getController().refreshView();
        editor.setShowChanges(false);
        editor.getController().fireEvent("ONDIFFFINISHED");
        getEventDispatcher().dispatch(new StateChangedEvent(this));
    }
    
    public String getRevisionAuthor() {
        return editor.getRevisionAuthor();
    }
    
    public String getRevisionDate() {
        return editor.getRevisionDate();
    }
    
    public String getRevisionText() {
        return editor.getRevisionText();
    }
    
    public String getRevisionType() {
        return editor.getRevisionType();
    }
    
    public String getRevisionId() {
        return editor.getRevisionId();
    }
    
    public String getFileDate() {
        return editor.getFileDate();
    }
    
    public String getFileSize() {
        return editor.getFileSize();
    }
    
    public String getBaseUrl() {
        return editor.getBaseUrl();
    }
    
    public String getBasePath() {
        return editor.getBasePath();
    }
    
    public String getTemplate() {
        return editor.getTemplate();
    }
    
    public String getSection() {
        return editor.getSection();
    }
    
    public String getCaption() {
        return editor.getCaption();
    }
    
    public String getDescriptionText() {
        return editor.getDescriptionText();
    }
    
    public String getFooter() {
        return editor.getFooter();
    }
    
    public String getGroup() {
        return editor.getGroup();
    }
    
    public String getCount() {
        return editor.getCount();
    }
    
    /**
     * Unlike setDirty, this dispatches a StateChangedEvent on every call, even when the flag
     * already had that value.
     */
    public void setFlag(String flag, boolean value) {
        editor.setFlag(flag, value);
        getEventDispatcher().dispatch(new StateChangedEvent(this));
    }
    
    public boolean isSet(String flag) {
        return editor.isSet(flag);
    }
    
    /**
     * Acts only when spell checking is off, the editor is unlocked or the bean unrestricted, and
     * diff mode is on. It leaves compare view, turns diff mode off, refreshes, hides changes and
     * resets the view, without going through the diff controller. Here the StateChangedEvent is
     * dispatched before ONDIFFFINISHED, the reverse of acceptAll's order.
     */
    public void revertChanges() {
        if (!editor.isSpellCheckEnabled()
        && (!editor.getEditState().isLocked() || !restricted)) {
            if (editor.isDiffMode()) {
                try {
                    
                    setCompareView(false);
                    
                    editor.setDiffMode(false);
                    
                    editor.getController().refreshView();
                    
                    editor.setShowChanges(false);
                    
                    resetView();
                    
                    getEventDispatcher().dispatch(new StateChangedEvent(this));
                    editor.getController().fireEvent("ONDIFFFINISHED");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Reading is allowed if any one of three holds: the editor is unlocked, the scroll controller
     * is read-enabled, or the bean is unrestricted. A FileNotFoundException is printed and yields
     * null, just as a refused read does. Other exceptions propagate to the caller.
     */
    public String readFile(String url) throws Exception {
        if (!editor.getEditState().isLocked()
        || scrollController.isReadEnabled()
        || !restricted) {
            try {
                return editor.getController().readFile(url, null);
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }
    
    public void showDialog(String title, String message, int type) {
        new ErrorDialog(editor, title, message, type).show();
    }
    
    public boolean isDirty() {
        return editor.isDirty();
    }
    
    /**
     * The event fires only when the value actually changes, so repeated calls with the same value
     * stay silent.
     */
    public void setDirty(boolean dirty) {
        if (dirty != isDirty()) {
            editor.setDirty(dirty);
            getEventDispatcher().dispatch(new StateChangedEvent(this));
        }
    }
    
    public void setLocale(String locale) {
        editor.getController().setLocale(locale, true);
    }
    
    public void setPassword(String password) {
        editor.setPassword(password);
    }
    
    public String getStatus() {
        return editor.getController().getStatus();
    }
    
    public String getSelectionInfo() {
        return editor.getController().getSelectionInfo();
    }
    
    public String getLastError() {
        return editor.getController().getLastError();
    }
    
    public String getDirectory() {
        return editor.getController().getDirectory(false);
    }
    
    public void writeFile(String url, String text) throws Exception {
        editor.getController().writeFile(url, text, false);
    }
    
    public String getTextRange(int startIndex, int endIndex) {
        return editor.getController().getTextRange(startIndex, endIndex);
    }
    
    public int getLineCount() {
        return editor.getController().getLineCount();
    }
    
    public String getCharacterSet() {
        return editor.getCharacterSet();
    }
    
    public Object getProperty(String key) {
        return editor.getProperty(key);
    }
    
    public Vector getElements() {
        return editor.getElements();
    }
    
    public String getMimeType() {
        return editor.getMimeType();
    }
    
    public void setStatusText(String text) {
        editor.setStatusText(text);
    }
    
    public int[] getCaretLocation() {
        return editor.getController().getSelectionBounds();
    }
    
    /**
     * selection[0] and selection[1] are the start and end offsets. For example, with a selection
     * of 10..20, the replacement "abc" and the caret at 20: 10+3=13 is less than 20, so the caret
     * moves to 13 first. Then, if link text is at offset 20, the link text from 10 to 20 is
     * replaced. Otherwise replaceText removes 20-10=10 characters at offset 10 and inserts "abc".
     */
    public void replaceSelection(String search) {
        int[] selection = editor.getController().getSelectionBounds();
        if (selection[0]
        + search.length()
        < editor.getCaret().getOffset()) {
            editor.getController().setCaretPosition(selection[0]
            + search.length());
        }
        if (editor.getController().getElementTypeAt(selection[1])
        .equals(ElementType.LINK_TEXT)) {
            editor.getController().replaceLinkText(selection[0],
            selection[1], search);
        } else {
            editor.getController().replaceText(selection[0],
            (selection[1] - selection[0]),
            search);
        }
    }
    
}
