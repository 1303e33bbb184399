/*
 * A tabbed editor pane that keeps its own map from caller page numbers to page components, apart
 * from Swing's tab positions, and reacts to every selection change through its own stateChanged.
 * Leaving page 0 saves and switches off auto spell; returning to page 0 with dirty text runs a
 * cleanup chain of local insert, server translation and then a lenient, strict, message or dialog
 * outcome, and may switch back to page 1. After a switch, IndexListeners get code 102 for page 0
 * and 103 for any other page; MessageOverlay uses these codes to show or hide its box. When auto
 * save is off and more pages are registered than tabs exist, selection is blocked and the index
 * and component given to setOverride stand in for the selection. Painting draws a centered footer
 * line, Mac corner pixels, the overlay message and the activity meter over the normal tabs.
 */
package com.dallator.eop.bean.tabs;

import com.dallator.eop.bean.CleanUpException;
import com.dallator.eop.bean.attribute.ActivityMeter;
import com.dallator.eop.bean.attribute.CleanupDialog;
import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.editor.IndexListener;
import com.dallator.eop.editor.UpdateListener;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.ActionMap;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.InsetsUIResource;
import javax.swing.plaf.TabbedPaneUI;

public class TabbedEditorPane extends JTabbedPane implements ChangeListener {

    /**
     * Footer line drawn by paint and StatusBar.paint whenever showLicense is true; setFooterText
     * replaces it.
     */
    String footerText = "edit-on\u00ae JavaBean SDK by DallaTor";

    // To store pointer to currently displayed component
    // whenever the page switching takes place.
    private int pageIndex = -1;

    // To store currently visible override component.
    // Used in the page switching mechanism instead of
    // getSelectedComponent()
    private Component overrideComponent = null;

    // To store titles of all pages for accessing
    // when displaying overriden page
    private String[] overrideTitles = null;

    // To save space around content area we override
    // the tabbedpane content insets to eliminate
    // blank margin around each tab.
    Insets contentInsets = new InsetsUIResource(0, 0, 1, 0);

    Class hostClass;

    /**
     * True if state change is allowed, false otherways
     */
    boolean changeAllowed = true;

    /**
     * Holds information if MacOSX
     */
    private boolean isMac = false;

    /**
     * When set, setUI swaps it in for whatever UI is passed, so a look-and-feel update still ends
     * up with this delegate.
     */
    private TabbedPaneUI customUI;

    /**
     * Auto spell value saved when page 0 is left and written back when page 0 is entered again;
     * revertTo keeps it across its own nested page switch.
     */
    boolean savedState;

    protected Hashtable tabComponents = null;

    /**
     * Once paint sets this, the footer text stays empty on every later paint of the pane.
     */
    boolean demoShown = false;

    MessageOverlay messageOverlay = null;
    EditorSettings editor = null;
    CardContainer cardPanel = null;
    StatusBar statusBar = null;
    Hashtable componentsByKey = null;
    /**
     * Keys are caller page numbers (Integer), values are page components; a reverse lookup by
     * identity gives the page number of the selected tab.
     */
    Hashtable componentsByIndex = null;
    HtmlEditorScrollPane syncHandler;
    /**
     * Set to 1 at the end of every stateChanged run that does not return early.
     */
    int stateFlag = 0;

    /**
     * One font and one metrics object, built once from the default toolkit, shared by the footer,
     * TabShape and StatusBar sizing.
     */
    static final Font labelFont = new Font("Helvetica", Font.PLAIN, 10);
    static final FontMetrics labelMetrics =
            Toolkit.getDefaultToolkit().getFontMetrics(labelFont);
    static final int TAB_GAP = 3;
    static final int SHADOW_WIDTH = 4;
    static final int SHADOW_OFFSET = 1;
    static final int TEXT_GAP = 3;

    /**
     * Overwritten on each paint with the spell checker's version, or with a fixed label when no
     * checker exists or in design time.
     */
    public String licenseStatus;

    /**
     * Recomputed on every paint: true unless the spell checker is both ready and selected.
     */
    protected boolean showLicense = true;


    public static final int TAB_TOP = 0;

    public static final int TAB_BOTTOM = 1;

    /**
     * Copy-on-write list: addListener and removeListener always install a new Vector, so a loop in
     * notifyListeners keeps walking the snapshot it started with.
     */
    private Vector listeners;

    ActivityMeter progressPanel = null;

    public TabbedEditorPane(EditorSettings owner) {

        // Tabs start at the bottom; syncDemoState may move them later through the editor context.
        super(BOTTOM);

        editor = owner;

        ActionMap actions = getActionMap();
        // The parent action map comes from the UI delegate; dropping these two actions stops
        // page-up and page-down keys from changing tabs, and the null checks cover a UI that
        // installs no parent map.
        if (actions != null && actions.getParent() != null) {
            actions.getParent().remove("navigatePageUp");
            actions.getParent().remove("navigatePageDown");
        }
        // The meter is created before the overlay because MessageOverlay.paintMessage and
        // updateOffset read owner.progressPanel.
        progressPanel = new ActivityMeter(editor, "ExportImportProgress", this);
        messageOverlay = new MessageOverlay(editor, this);

        // Created after the super constructor, so any code the super constructor runs back into
        // this class sees it as null.
        componentsByIndex = new Hashtable();

        addChangeListener(this);
    }

    public void setUI(TabbedPaneUI ui) {
        if (customUI != null)
            ui = customUI;

        // The UI delegate reads contentBorderInsets while installing, so the global default is
        // swapped to the narrow insets (bottom 1 only) for the install and then put back, leaving
        // other tabbed panes unchanged.
        Insets save = UIManager.getInsets("TabbedPane.contentBorderInsets");
        UIManager.put("TabbedPane.contentBorderInsets", contentInsets);
        super.setUI(ui);
        UIManager.put("TabbedPane.contentBorderInsets", save);

        // setUI is also reached from the JTabbedPane constructor before this class's fields are
        // assigned, when progressPanel is still null.
        if (progressPanel != null)
            progressPanel.clearCache();
    }

    public void setCustomUI(TabbedPaneUI ui) {
        customUI = ui;
    }

    public TabbedPaneUI getCustomUI() {
        return customUI;
    }

    public synchronized void removeListener(IndexListener listener) {
        // An unknown listener returns at once; otherwise the list is replaced by a copy without
        // it, not changed in place.
        if (listeners == null || !listeners.contains(listener))
            return;

        Vector v = (Vector) listeners.clone();
        v.removeElement(listener);
        listeners = v;
    }

    public synchronized void addListener(IndexListener listener) {
        // The first call creates the list; a listener already present is ignored, so each listener
        // is told once per change.
        Vector v = (listeners == null)
                ? new Vector()
                : (Vector) listeners.clone();
        if (!v.contains(listener)) {
            v.addElement(listener);
            listeners = v;
        }
    }

    protected void notifyListeners(int indexcode) {
        if (listeners == null)
            return;

        // The field is read once into a local, so a concurrent add or remove swaps the field but
        // leaves this loop on the old snapshot; no lock is held while listeners run.
        Vector listenerList = listeners;
        int count = listenerList.size();

        for (int i = 0; i < count; i++)
            ((IndexListener) listenerList.elementAt(i)).indexChanged(indexcode);
    }

    /*******************************************************************************
     * Add a new page to the control
     *
     * @param title   java.lang.String
     * @param content java.awt.Component
     * @param index   int
     ******************************************************************************/
    public void addPage(String title,
                        Component content,
                        int index) {
        // addTab appends at the end, so the tab's position is the old tab count, while index is
        // only the caller's key; putting an index that already exists replaces the mapped
        // component but keeps the old tab.
        addTab(title, content);
        componentsByIndex.put(new Integer(index), content);

        if (editor.getHandler().isLocked()) {
            // Here index is used directly as the tab position, which matches the key only when
            // pages are added in key order starting at 0.
            setEnabledAt(index, false);
        }
    }

    /**
     * Sets the title text for the desired tab
     *
     * @param index the desired page index
     * @param title the string for the tab's title
     */
    public void setPageTitle(int index, String title) {
        // With no block any stored override titles are dropped; with a block, a title for the
        // override page only goes into overrideTitles[0] and the tabs are left as they are.
        if (!isPageSelectionBlocked()) {
            overrideTitles = null;
        } else if (index == pageIndex) {
            if (null != overrideTitles) {
                overrideTitles[0] = title;
            }
            return;    //temporary override
        }

        Component c = null;
        // Linear scan over the keys to find the component, which is then turned into its current
        // tab position through indexOfComponent; an unknown index changes nothing.
        Enumeration enu = componentsByIndex.keys();
        Integer obj;
        while (enu.hasMoreElements()) {
            obj = (Integer) enu.nextElement();
            if (obj.intValue() == index) {
                c = (Component) componentsByIndex.get(obj);
                break;
            }
        }

        if (c != null)
            setTitleAt(indexOfComponent(c), title);

    }

    public void refresh() {
        // Labels and the overlay offset are updated first so the meter painted below uses the new
        // sizes; getGraphics gives null when the pane is not displayable, and the graphics
        // obtained here are disposed here.
        progressPanel.updateLabels();

        messageOverlay.updateOffset();
        Graphics g = getGraphics();
        if (g != null) {
            progressPanel.paintMeter(g);
            g.dispose();
        }
    }

    /******************************************************************************
     * Remove page from the control
     *
     * @param title   java.lang.String
     * @param content java.awt.Component
     * @param index   int
     *****************************************************************************/
    public void removePage(String title,
                           Component content,
                           int index) {
        // Removing a tab shifts later tabs left by one, but the keys of other pages in
        // componentsByIndex stay as they were.
        remove(content);
        componentsByIndex.remove(new Integer(index));
    }

    public void setFooterText(String footer) {
        footerText = footer;
    }

    public void disableAllPages() {
        for (int i = 0; i < getTabCount(); i++) {
            setEnabledAt(i, false);
        }
    }

    public void enableAllPages() {
        for (int i = 0; i < getTabCount(); i++) {
            // Every tab is enabled except position 1, which is enabled only when the core is not
            // tracking and the spell checker is ready or unmodified; with tracking on, tab 1 keeps
            // its current state.
            if (i != 1 || !editor.getCore().isTracking() && (editor.getSpellChecker().isReady() || !editor.getSpellChecker().isModified())) {
                setEnabledAt(i, true);
            }
        }
    }

    public Dimension getContentSize() {
        // Pane size minus the current page's height, leaving the height taken by tabs and borders;
        // for a 400 px pane with a 350 px page the result is 50 px high, and with no current
        // component the full size is returned.
        Dimension contentSize = getSize();
        if (getCurrentComponent() != null)
            contentSize = new Dimension(contentSize.width, contentSize.height - getCurrentComponent().getHeight());

        return contentSize;
    }

    public Component getCurrentComponent() {
        // With auto save off the override component from setOverride is returned, which is null
        // until setOverride is called.
        if (!editor.isAutoSave())
            return overrideComponent;

        return getSelectedComponent();
    }

    public boolean selectPage(int index) {
        if (isPageSelectionBlocked()) {
            return false;
        }

        // Only pages registered in componentsByIndex can be chosen; the key is then used as the
        // tab position, and selection fires stateChanged.
        Component c = (Component) componentsByIndex.get(new Integer(index));
        if (null == c) {
            return false;
        }//sorry not possible

        setSelectedIndex(index);
        return true;
    }

    private final boolean isPageSelectionBlocked() {
        // For example, with auto save off, 3 registered pages and 2 tabs, selection is blocked;
        // with auto save on it never is.
        return !editor.isAutoSave() && componentsByIndex.size() > getTabCount();
    }

    /**
     * translations[0] is the title that setPageTitle updates for the override page while selection
     * is blocked.
     */
    public void setOverride(int index, Component contentPanel, String[] translations) {
        pageIndex = index;
        overrideComponent = contentPanel;
        overrideTitles = translations;
    }

    public int getCurrentPageIndex() {
        if (!editor.isAutoSave())
            return pageIndex;

        return getIndexOfSelectedComponent();
    }

    public int getIndexOfSelectedComponent() {
        Map.Entry entry;
        int index = -1;
        Component c = getSelectedComponent();
        // Compares by identity over all entries; with no selection or an unregistered component
        // the result is -1, and if one component sits under two keys, whichever key the Hashtable
        // yields last wins.
        for (Iterator it = componentsByIndex.entrySet().iterator(); it.hasNext();) {
            entry = (Map.Entry) it.next();
            if (c == entry.getValue()) {
                index = ((Integer) entry.getKey()).intValue();
            }
        }

        return index;
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void onFocus() {
    }

    public void onBlur() {
    }

    public void dispose() {
        try {
            // The overlay is detached first because detach reaches the handler and tabs through
            // its own editor reference before clearing it.
            if (messageOverlay != null) {
                messageOverlay.detach();
                messageOverlay = null;
            }
            if (editor != null)
                editor = null;

            if (progressPanel != null) {
                progressPanel.dispose();
                progressPanel = null;
            }

            if (componentsByKey != null) {
                componentsByKey.clear();
                componentsByKey = null;
            }

            if (statusBar != null) {
                statusBar.removeAll();
                statusBar = null;
            }

            if (cardPanel != null) {
                cardPanel.removeAll();
                cardPanel = null;
            }

            if (listeners != null) {
                listeners.removeAllElements();
                listeners = null;
            }

            if (syncHandler != null) {
                syncHandler.dispose();
                syncHandler = null;
            }

            componentsByIndex = null;
        } catch (Exception e) {
            e.printStackTrace();

            editor = null;
            progressPanel = null;
            messageOverlay = null;
        }
    }

    public boolean syncDemoState() {
        // Tabs go to the bottom only for the default language; the return value tells painters
        // which edge to measure their text from, and the placement is set again on every call,
        // including from paint.
        if (editor.isDefaultLanguage())
            editor.getContext().setTabsOnBottom(true);
        else
            editor.getContext().setTabsOnBottom(false);

        return editor.isDefaultLanguage();
    }

    public void paint(Graphics g) {
        // Until the document is ready nothing is painted, not even the child components.
        if (!editor.getCore().isDocumentReady()) {
            return;
        }

        Dimension size = getSize();

        // Under the GTK look and feel the whole area is filled with the panel color before the
        // normal painting.
        if (UIManager.getLookAndFeel().getName().equalsIgnoreCase("gtk look and feel")) {
            g.setColor(editor.getSpellView().getPanelColor());
            g.fillRect(0, 0, size.width, size.height);
        }

        super.paint(g);

        if (!java.beans.Beans.isDesignTime() && editor.getSpellChecker() != null) {
            showLicense = !(editor.getSpellChecker().isReady() && editor.getSpellChecker().isSelected());
        } else {
            showLicense = true;
        }

        if (showLicense) {
            g.setFont(labelFont);

            g.setColor(editor.getSpellView().getDisabledTextColor());

            String mode = "";

            if (!java.beans.Beans.isDesignTime()) {
                if (editor.getSpellChecker() != null) {
                    licenseStatus = editor.getSpellChecker().getVersion();
                } else {
                    licenseStatus = "Demo mode";
                }
            } else {
                licenseStatus = "Design mode";
            }

            // Only the exact status "Evaluation" adds its upper-case form as a prefix to the
            // footer.
            if (licenseStatus != null && licenseStatus.equals("Evaluation"))
                mode += licenseStatus.toUpperCase() + ") ";

            mode += footerText;

            // Read as (footer hidden and not locked) or already hidden; the first match sets
            // demoShown, so the footer stays blank even if the handler is later locked or the
            // footer shown again.
            if (editor.getHandler().isFooterHidden() && !editor.getHandler().isLocked() || demoShown) {
                demoShown = true;
                mode = "";
            }

            int leftOffset = 0;
            // Mac look and feels put the text 5 px from the left; the others center it, which
            // gives a negative offset when the text is wider than the pane.
            if (UIManager.getLookAndFeel() != null && UIManager.getLookAndFeel().getName().indexOf("Mac") != -1) {
                leftOffset = 5;
            } else {
                leftOffset = (size.width - labelMetrics.stringWidth(mode)) / 2;
            }
            // Here we will calculate the position of the text
            // so that it would not interfere with the tabs

            // Let's calc the height requested by the fonts
            int height = getFontMetrics(UIManager.getFont("TabbedPane.font")).getHeight();
            // Now let's see if we need even more
            Insets is = UIManager.getInsets("TabbedPane.tabInsets");

            // Estimated tab row height: font height plus top and bottom tab insets plus 2, e.g. 15
            // + 2 + 2 + 2 = 21.
            height += is.top + is.bottom + 2;

            final int VGAP = 1;

            // We should not get smaller than font height
            // from tabbedpane's point of view
            int yOffset = 0;
            // Centers the label inside that row, e.g. (21 - 13) / 2 = 4; a label taller than the
            // row uses half its own height instead.
            if (height - labelMetrics.getHeight() > 0) {
                yOffset = (height - labelMetrics.getHeight()) / 2;
            } else {
                yOffset = labelMetrics.getHeight() / 2;
            }

            // With tabs at the bottom the baseline is measured up from the bottom edge: for a 300
            // px pane, yOffset 4 and descent 3 it is 300 - 1 - 4 - 3 - 1 = 291; with tabs at the
            // top it is measured down from the top edge.
            if (syncDemoState()) {
                g.drawString(
                        mode,
                        leftOffset,
                        size.height - VGAP - yOffset - labelMetrics.getDescent() - VGAP);
            } else if (UIManager.getLookAndFeel() != null && UIManager.getLookAndFeel().getName().indexOf("Mac") != -1) {
                g.drawString(
                        mode,
                        leftOffset,
                        yOffset + labelMetrics.getAscent());
            } else {
                g.drawString(
                        mode,
                        leftOffset,
                        VGAP + yOffset + labelMetrics.getAscent() + VGAP);
            }
        }

        try {
            // Recomputed on every paint; StatusBar.paint reads this field, so it is false there
            // until this pane has painted once.
            isMac = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;

            if (isMac) {

                g.setColor(editor.getSpellView().getBrightColor());
                g.drawLine(0, 0, 0, 0);

                g.setColor(editor.getSpellView().getBorderColor());
                g.drawLine(size.width - 1, 0, size.width - 1, 0);

                // striped
                g.setColor(Color.black);
                // Black line across the top row, between the two corner pixels drawn above.
                g.drawLine(1, 0, size.width - 2, 0);

            }

            //draw the overlay messages
            if (null != messageOverlay) {
                // Overlay and meter are painted last so they lie over tabs and footer; any
                // exception is printed and not passed on, so painting goes on.
                messageOverlay.paintMessage(g);
            }

            progressPanel.paintMeter(g);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * False after a switch to page 0 was undone by a failed cleanup; each stateChanged sets it
     * back to true first.
     */
    public boolean isStateChangeAllowed() {
        return changeAllowed;
    }

    public void stateChanged(ChangeEvent e) {
        changeAllowed = true;
        try {
            // Page 0 is being shown; the text model is fetched on first need and kept in
            // syncHandler.
            if (getIndexOfSelectedComponent() == 0) {
                if (syncHandler == null) {
                    syncHandler = editor.getTextModel();
                }
                //only clean up if modified
                if (syncHandler != null && syncHandler.isDirty()) {
                    if (!editor.getCore().isCleanupDisabled()) {
                        String value = syncHandler.getFormattedText();

                        String content = editor.getCore().wrapWithDoctype(value);

                        try {
                            // Without spell settings, or with a mode other than "always", the text
                            // goes straight to local normalization.
                            if (editor.getSpellSettings() != null && editor.getSpellSettings().getMode().equals("always")) {
                                editor.getSpellSettings().check(content);
                                throw new Exception(); // skip local normalization and go straight to the cleanup below
                            }

                            //try to normalize
                            editor.getCore().insertHtml(syncHandler.getMode(), content);

                        } catch (Exception task) {
                            // Fallback for a failed check or normalization: the server translates
                            // the content, given the failure message, which is null for the plain
                            // Exception thrown above.
                            try {
                                // let the server clean up the content and apply the result
                                content = editor.getSpellSettings().translate(content, task.getMessage());
                                editor.getCore().insertHtml(syncHandler.getMode(), content);

                            } catch (Exception exception) {
                                // Outcomes in order of priority; content is the translated text
                                // when only the second insert failed, or the wrapped original when
                                // translate itself failed.
                                if (editor.getSpellSettings().isLenient()) {
                                    editor.getCore().replaceHtmlQuietly(syncHandler.getMode(), content, false, false);
                                } else if (editor.getSpellSettings().isStrict()) {
                                    // The stored error is thrown, and the outer catch lets it
                                    // through because it is the same object.
                                    editor.setCleanUpError(new CleanUpException(exception.getMessage()));
                                    throw editor.getCleanUpError();
                                } else if (!editor.isCleanupDialogEnabled()) {
                                    // Without the dialog: switch back, deactivate the handler,
                                    // show the message (or the localized CLNUPD text) and return,
                                    // skipping reset, the auto spell restore and listener
                                    // notification.
                                    revertTo(content);
                                    editor.getHandler().setActive(false);
                                    String msg = exception.getMessage();
                                    if (null == msg) {
                                        msg = editor.getLanguage().getString("CLNUPD");
                                    }
                                    editor.getActions().showMessageDialog(editor, msg);
                                    changeAllowed = false;
                                    return;

                                } else if (!showCleanupDialog(content, exception.getMessage(), 100)) {
                                    return;
                                }

                            }
                        }
                    }
                }
                // Dirty state is cleared after cleanup, or when there was nothing to clean.
                if (syncHandler != null)syncHandler.reset();

                //-- set back the autoSpell property
                editor.setAutoSpell(savedState);
            } else {
                // Any page other than 0: auto spell is saved and turned off while the page is
                // shown, and focus goes back to the editor.
                savedState = editor.isAutoSpell();
                editor.setAutoSpell(false);
                editor.getHandler().requestEditorFocus();
            }
        } catch (Exception exc) {
            // Only the strict-mode CleanUpException leaves this method; all other failures are
            // swallowed so focus and notification below still run.
            if (exc == editor.getCleanUpError()) {
                throw editor.getCleanUpError();
            }
        }
        if (getCurrentComponent() != null) {
            getCurrentComponent().requestFocus();
        }
        stateFlag = 1;
        // notify listeners which page is now active
        if (getIndexOfSelectedComponent() == 0) {
            // 102 means page 0 is now active, 103 any other page; MessageOverlay shows its box on
            // 102 and hides it on 103.
            notifyListeners(102);
        } else {
            notifyListeners(103);
        }
    }

    void revertTo(String content) {
        // The text is read before the switch because selectPage(1) fires a nested stateChanged
        // that saves and disables auto spell, overwriting savedState, which is then put back.
        String value = syncHandler.getFormattedText();
        boolean state = savedState;
        selectPage(1);
        savedState = state;
        // Without auto spellcheck the given content becomes the text; otherwise the text read
        // before the switch is set again in the handler's mode.
        if (!editor.isAutoSpellcheck()) {
            syncHandler.setText(content);
        } else {
            syncHandler.setContent(syncHandler.getMode(), value);
        }
    }

    /**
     * Shows clean up dialog
     *
     * @param content   The content to clean up.
     * @param error     The exception message.
     * @param dimension Passed on to the dialog.
     * @return False if the page switch was reverted, true otherwise.
     */
    boolean showCleanupDialog(String content, String error, int dimension) {
        CleanupDialog dlg;
        // The choice is read after setVisible returns.
        dlg = new CleanupDialog(editor, editor.getLanguage().getString("CLNUDE"), error, dimension);
        dlg.setVisible(true);
        int answer = dlg.getChoice();
        // Choice accept
        if (answer == 0) {
            try {
                editor.getCore().replaceHtmlQuietly(null, content, false, false);
            } catch (Exception e) {
                e.printStackTrace();
                revertTo(content);
                editor.getHandler().setActive(false);
                changeAllowed = false;
                return false;


            }
        }
        // Cancel
        else if (answer == 3 || answer == 2) {
            revertTo(content);
            editor.getHandler().setActive(false);
            changeAllowed = false;
            return false;
        }
        return true;
    }

    //-- implementation of default TabShape
    class TabShape extends Rectangle {
        String title = null;

        int index;

        public TabShape(String tabTitle, int x, int y, int pageIndex) {
            title = new String(tabTitle);
            index = pageIndex;

            this.x = x;
            this.y = y;
            this.height = labelMetrics.getHeight() + SHADOW_OFFSET + TEXT_GAP;
            this.width = labelMetrics.stringWidth(tabTitle) + 8;
        }

        public int getRight() {
            return x + width;
        }

        public int getIndex() {
            return index;
        }

        public String getTitle() {
            return title;
        }

        public void paintTab(Graphics g, boolean selected) {
            if (selected) {
                g.setColor(editor.getSpellView().getSelectedTabColor());
                int[] xPoints = {};
                int[] yPoints = {};
                int nPoints = 4;
                g.drawPolygon(xPoints, yPoints, nPoints);
                g.fillPolygon(xPoints, yPoints, nPoints);
                g.drawLine(x, y + SHADOW_OFFSET - 1, x, y + SHADOW_OFFSET - 1);
                g.setColor(editor.getSpellView().getBrightColor());
                // Selected outline: bright slant from the top left down to the bottom, shadow
                // bottom edge, then shadow slant back up on the right.
                g.drawLine(x, y + SHADOW_OFFSET - 1, x + SHADOW_WIDTH, y + height);
                g.setColor(editor.getSpellView().getShadowColor());

                g.drawLine(x + SHADOW_WIDTH, y + height, x + width - SHADOW_WIDTH - 1, y + height);
                g.drawLine(x + width - SHADOW_WIDTH - 1, y + height, x + width - 1, y + SHADOW_OFFSET - 1);

                g.setColor(editor.getSpellView().getTextColor());
                g.setFont(labelFont);
                // Text starts SHADOW_WIDTH in and sits TEXT_GAP above the bottom edge.
                g.drawString(title, x + SHADOW_WIDTH, y + height - TEXT_GAP);
            }
            else {
                g.setColor(editor.getSpellView().getPanelColor());
                g.setColor(editor.getSpellView().getTextColor());
                g.setFont(labelFont);
                g.drawString(title, x + SHADOW_WIDTH, y + height - TEXT_GAP);

            }
        }
    }

    /**
     * Panel with separator-topped flow panels at its west and east edges, which paints the same
     * footer text centered over them.
     */
    class StatusBar extends JPanel {

        HtmlEditorScrollPane tabHandler;

        int selectedIndex = 0;

        protected JPanel leftPanel = null;

        protected JPanel rightPanel = null;

        protected JPanel centerPanel = null;

        Insets padding = new Insets(0, 1, 0, 1);

        public StatusBar() {
            // Height is the label height plus 1 + 3 + 3 px; width 0 is left to the layout.
            setSize(0, labelMetrics.getHeight() + SHADOW_OFFSET + TEXT_GAP + 3);
            setBackground(editor.getSpellView().getPanelColor());
            setLayout(new BorderLayout());
            FlowLayout leftLayout = new FlowLayout(FlowLayout.LEFT);
            leftLayout.setVgap(0);
            leftLayout.setHgap(0);
            leftPanel = new SeparatorPanel(leftLayout);

            add(leftPanel, BorderLayout.WEST);
            FlowLayout rightLayout = new FlowLayout(FlowLayout.RIGHT);
            rightLayout.setHgap(0);
            rightPanel = new SeparatorPanel(rightLayout);
            add(rightPanel, BorderLayout.EAST);
        }

        public String getStatusText() {
            return "Test";
        }

        public String getLabel() {

            return "Test";
        }

        public void setCaption(String caption, int index) {
        }

        public void setStatus(int status) {
            // The red background lasts only until the next paint, which resets both side panels to
            // the panel color.
            leftPanel.setBackground(Color.red);

        }

        public void paint(Graphics g) {
            super.paint(g);

            Dimension size = getSize();

            // Colors set here take effect on the next paint, since the children were already
            // painted by super.paint.
            leftPanel.setBackground(editor.getSpellView().getPanelColor());
            rightPanel.setBackground(editor.getSpellView().getPanelColor());
            setBackground(editor.getSpellView().getPanelColor());
            if (!java.beans.Beans.isDesignTime() && editor.getSpellChecker() != null) {
                showLicense = !(editor.getSpellChecker().isReady() && editor.getSpellChecker().isSelected());
            } else {
                showLicense = true;
            }

            if (showLicense) {
                g.setFont(labelFont);
                g.setColor(editor.getSpellView().getDisabledTextColor());

                String mode = "";

                if (!java.beans.Beans.isDesignTime()) {
                    if (editor.getSpellChecker() != null) {
                        licenseStatus = editor.getSpellChecker().getVersion();
                    } else {
                        licenseStatus = "Demo mode";
                    }
                } else {
                    licenseStatus = "Design mode";
                }

                if (licenseStatus != null && licenseStatus.equals("Evaluation"))
                    mode += licenseStatus.toUpperCase() + ") ";

                mode += footerText;

                // Unlike the pane's own paint, only the hidden-footer flag blanks the text here;
                // lock state and demoShown are not read.
                if (editor.getHandler().isFooterHidden())
                    mode = "";

                // Centered across; baseline 1 + h/2 + labelH/2 - descent, e.g. 1 + 10 + 6 - 3 = 14
                // for a 20 px bar with a 13 px label and descent 3.
                g.drawString(mode,
                        (size.width - labelMetrics.stringWidth(mode)) / 2,
                        1 + size.height / 2 + labelMetrics.getHeight() / 2 - labelMetrics.getDescent());
            }

            try {
                if (isMac) {

                    g.setColor(editor.getSpellView().getBrightColor());
                    g.drawLine(0, 0, 0, 0);

                    g.setColor(editor.getSpellView().getBorderColor());
                    g.drawLine(size.width - 1, 0, size.width - 1, 0);

                    // striped
                    g.setColor(Color.black);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        public void refreshBar() {
            repaint();
        }

        public void update(Graphics g) {
            paint(g);
        }

        public boolean selectTab(int key) {
            // Keys are the decimal string form, e.g. 2 becomes "2"; on a match the pane's current
            // component, not the found one, gets focus and the key is recorded.
            String cardKey = "" + key;
            if (componentsByKey.get(cardKey) == null)
                return false;
            else {
                getCurrentComponent().requestFocus();
                selectedIndex = key;
                return true;
            }
        }

        public int getSelectedTab() {
            return selectedIndex;
        }

        public Insets getInsets() {
            // 1 px left and right, none top and bottom; the same Insets object is returned on
            // every call.
            return padding;
        }

    }

    /**
     * Shows an overlay message on the TAB Handler
     */
    class MessageOverlay implements UpdateListener, IndexListener {
        //-- have a flag to detect if this is the first invocation to addListener
        boolean firstRun = false;

        //-- store the current messages count
        int count;

        //-- store the previous value of the messages in editor object
        int lastCount = -1;

        //-- store the owner object
        TabbedEditorPane owner = null;

        //-- store the editor object
        EditorSettings editor = null;

        //-- store the offset from the right edge
        int rightOffset = -199; //-199 marks the offset as not yet calculated

        //-- font properties
        Font messageFont = new Font("Helvetica", Font.PLAIN, 10);

        FontMetrics messageMetrics =
                Toolkit.getDefaultToolkit().getFontMetrics(messageFont);

        int margin = 5;

        /**
         * Starts at the message font height; the constructor adds a margin on each side to the
         * width, and paintMessage resets the width to the current message.
         */
        Dimension boxSize = new Dimension(messageMetrics.stringWidth(""), messageMetrics.getHeight());

        Color textColor = Color.black;

        String message = "";

        boolean visible = false;

        Rectangle bounds;

        /**
         * C'tor for the MessageOverlay class
         *
         * @param editorBean the editor the messages come from
         * @param container  the tab pane the message is painted on
         */
        public MessageOverlay(EditorSettings editorBean, TabbedEditorPane container) {

            owner = container;
            editor = editorBean;

            // With a null editor nothing is registered and firstRun stays false, so the index
            // listener is never added.
            if (null == editorBean) {
                return;
            }

            // Index listener registration waits for the first refresh, where editor.getTabs() is
            // used.
            editorBean.getHandler().addUpdateListener(this);
            firstRun = true;

            boxSize.width += (2 * margin);
        }

        /**
         * gets the preferred size of the message overlay
         *
         * @return the size of the message box
         */
        public Dimension getPreferredSize() {
            return boxSize;
        }

        /**
         * implementation of a method required by the IndexListener interface
         *
         * @param flag the code of the active page
         */
        public void indexChanged(int flag) {
            // 0 and unknown codes leave visibility as it is.
            if (flag == 0) {
                return;
            } else if (102 == flag) {
                setVisible(true);
            } else if (103 == flag) {
                setVisible(false);
            }
        }

        /**
         * Detach this listener from all objects.
         */
        public void detach() {
            // A second call returns here at once, since the first one clears editor.
            if (null == editor) {
                return;
            }

            if (null != editor.getHandler()) {
                // Listeners are removed while editor is still set, because both lookups go through
                // it.
                editor.getHandler().removeUpdateListener(this);
            }

            if (null != editor.getTabs()) {
                editor.getTabs().removeListener(this);
            }

            editor = null;
            owner = null;
            setVisible(false);
        }

        /**
         * implementation of a method required by the UpdateListener interface
         */
        public void refresh() {
            // A missing message center or a negative header count detaches the overlay for good.
            if (null == editor.getCore().getMessageCenter() ||
                    0 > editor.getCore().getMessageCenter().headerCount) {
                detach();
                return;
            }

            //-- first of all when this is the first run we need to update this listener
            if (firstRun) {
                firstRun = false;
                editor.getTabs().addListener(this);
                setVisible(true);    //make sure it's visible
            }

            String msg = editor.getCore().getMessageCenter().takeText();

            // A null text leaves the current message and color unchanged.
            if (null == msg) {    //prevent NPE's
                return;
            }

            count = editor.getCore().getMessageCenter().comparison;

            // Color changes only when the count changes: any positive count gives red, zero or
            // less black, e.g. 3 stays red until the count becomes 0.
            if (lastCount != count) {
                lastCount = count;

                if (0 < count) {
                    setTextColor(Color.red);
                } else {
                    setTextColor(Color.black);
                }
            }

            setMessage(msg);
        }

        /**
         * set the foreground color for the overlay text
         *
         * @param color the text color
         */
        public void setTextColor(Color color) {
            textColor = color;
        }

        /**
         * change the visibility of the overlay message panel
         *
         * @param bVal true to show the message
         */
        public void setVisible(boolean bVal) {
            visible = bVal;
        }

        /**
         * set the overlay message text
         *
         * @param msg the message text
         */
        public void setMessage(String msg) {
            message = msg;

            // the bounds are already calculated in the paint method.
            // however, if we don't recalculate them here, the repaint will not work...
            repaintMessage();
        }

        /**
         * performs the actual repaint of the part of the tabhandler where the message is displayed
         */
        private void repaintMessage() {
            // Hidden overlays skip the repaint; the box is painted again only when the pane
            // repaints.
            if (visible) {
                Rectangle rect = owner.getBounds();
                // Before the first paint a 50 px strip at the bottom (tabs at bottom) or top is
                // used, starting 99 px left of the right edge; afterwards the bounds cached by
                // paintMessage are used.
                int height = 50;
                if (syncDemoState())
                    rect.y = rect.height - height;
                rect.height = height;
                rect.x = rect.width - 99;

                if (null != bounds) {
                    rect = bounds;
                }

                // Region widened 99 px to the left and 1 px down; for a 600x400 pane with bottom
                // tabs and no cached bounds it repaints (402, 350, 699, 51).
                owner.repaint(rect.x - 99, rect.y, rect.width + 99, rect.height + 1);
            }
        }

        /**
         * align the offset to the leftmost edge of the progress bar
         */
        public void updateOffset() {
            // The box ends 8 px left of the meter, e.g. a 120 px meter gives an offset of 128.
            rightOffset = 8 + owner.progressPanel.getPreferredSize().width;
        }

        /**
         * perform the paint of the overlay message
         *
         * @param g the graphics to paint on
         */
        public void paintMessage(Graphics g) {
            if (null == g || !visible) {
                return;
            }

            Dimension size = getSize();

            // -199 marks the offset as not yet calculated, so it is computed here on the first
            // paint once the meter exists.
            if (-199 == rightOffset && null != owner && null != owner.progressPanel) {
                //-- recalculate right offset
                rightOffset = 8 + owner.progressPanel.getPreferredSize().width;
            }

            // Right edge of the message box in pane coordinates.
            int adjX = size.width - rightOffset;

            // Here we will calculate the position of the text
            // so that it would not interfere with the tabs

            // Let's calc the height requested by the fonts
            int height = getFontMetrics(UIManager.getFont("TabbedPane.font")).getHeight();
            // Now let's see if we need even more
            Insets is = UIManager.getInsets("TabbedPane.tabInsets");

            height += is.top + is.bottom + 2;

            // We should not get smaller than font height
            // from tabbedpane's point of view
            int yOffset = 0;
            // Centers the box in the tab row, rounding up, e.g. (21 - 13 + 1) / 2 = 4; a box
            // taller than the row gets no offset.
            if (height > boxSize.height) {
                yOffset = (height - boxSize.height + 1) / 2;
            }
            int compensateValue = 0;
            int adjY;
            // Bottom tabs measure from the bottom edge and move the box up 1 px; compensateValue
            // -1 then moves the baseline 1 px down inside the box; Mac look and feels lift the box
            // 2 px.
            if (syncDemoState()) {
                adjY = size.height - yOffset;
                adjY--;
                compensateValue = -1;
            } else if (UIManager.getLookAndFeel() != null && UIManager.getLookAndFeel().getName().indexOf("Mac") != -1) {
                adjY = boxSize.height + yOffset;
                adjY -= 2;
            } else {
                adjY = boxSize.height + yOffset;
            }
            // Width follows the current message on every paint.
            boxSize.width = (messageMetrics.stringWidth(message) + (2 * margin));

            // Cached so repaintMessage can target the area where the box was last drawn.
            bounds =
                    new Rectangle(adjX - boxSize.width, adjY - boxSize.height, boxSize.width, boxSize.height);

            g.setColor(UIManager.getLookAndFeelDefaults().getColor("Button.background"));

            //-- set the forground color
            g.setColor(textColor);

            //-- set the font for the text
            g.setFont(messageFont);

            //-- draw the text
            g.drawString(message, adjX - boxSize.width + margin, adjY - labelMetrics.getDescent() - compensateValue);

            g.setColor(editor.getSpellView().getBorderColor());
            //-- draw rectangle
            g.drawRect(adjX - boxSize.width, adjY - boxSize.height, boxSize.width, boxSize.height);

            g.setColor(editor.getSpellView().getShadowColor());
            //-- shadow lines
            g.drawLine(adjX - boxSize.width, adjY - boxSize.height, adjX, adjY - boxSize.height);
            g.drawLine(adjX - boxSize.width, adjY - boxSize.height, adjX - boxSize.width, adjY);
        }
    }


    /**
     * AWT container with a CardLayout, where each component is shown by the string name it was
     * added under.
     */
    class CardContainer extends java.awt.Container {

        CardLayout cards;

        public CardContainer() {
            cards = new CardLayout();

            setLayout(cards);
        }

        public void addCard(String index, Component component) {
            add(component, index);
        }

        public void showCard(String index) {
            // CardLayout.show does nothing for a name that was never added.
            cards.show(this, index);
        }

    }

    /**
     * Panel that draws a 1 px black line along its top after painting its children, dividing it
     * from what lies above.
     */
    class SeparatorPanel extends JPanel {
        SeparatorPanel() {
            super();
        }

        SeparatorPanel(LayoutManager layout) {
            super(layout);
        }

        public void paint(Graphics g) {
            super.paint(g);
            Dimension size = getSize();
            g.setColor(Color.black);
            g.drawLine(0, 0, size.width - 1, 0);
        }
    }
}
