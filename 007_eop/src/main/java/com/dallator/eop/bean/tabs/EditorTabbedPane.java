/*
 * Bottom-tabbed pane for the editor window. It maps integer page ids to page components in
 * componentsByKey and tells registered EditorSwitchedListeners of each selection change, firing
 * 102 for page key 0 and 103 for any other page. When page 0 comes forward, stateChanged loads the
 * modified text of the pending pane into the editor core, retries through HtmlCleaner, and on a
 * second failure switches to page 1 and shows the error. paint draws a notice line, corner pixels
 * and a top black line over the standard tabs, then the progress indicator. The constructor
 * attaches a mouse-wheel handler by reflection, which moves the navigator in 10-pixel steps.
 */
package com.dallator.eop.bean.tabs;

import com.dallator.eop.bean.for_.popup.ChoiceBar;
import com.dallator.eop.bean.for_.popup.EditModeIndicator;
import com.dallator.eop.bean.cleanup.HtmlCleaner;
import com.dallator.eop.bean.state.EditorState;
import com.dallator.eop.editor.EditorSwitchedListener;
import com.dallator.eop.editor.PagePanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.beans.Beans;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.InsetsUIResource;
import javax.swing.plaf.TabbedPaneUI;

/**
 * A tabbed pane for the editor main window
 *
 */
public class EditorTabbedPane extends JTabbedPane implements ChangeListener {
    /**
     * Content border insets (1 pixel at the bottom, none elsewhere), installed into UIManager only
     * for the duration of setUI.
     */
    Insets contentInsets = new InsetsUIResource(0, 0, 1, 0);

    protected Hashtable tabRegistry = null;
    EditorState bean = null;
    /**
     * componentsByStringKey is looked up by TabBar.selectIndex with decimal string keys;
     * componentsByKey maps Integer page ids to components and is kept by addPage and removePage.
     */
    CardContainer cardPanel = null;
    TabBar tabBar = null;
    Hashtable componentsByStringKey = null;
    Hashtable componentsByKey = null;
    /**
     * Fetched lazily from bean.getFormatState() the first time page 0 is selected, then reused.
     */
    SpellCheckResultPane pending;

    /**
     * Page key that was selected before the current change; stateChanged sends a focusLost to its
     * component and then overwrites it.
     */
    int lastTab = 0;

    /**
     * Shared by every nested class; set once in the static initializer from the default toolkit,
     * so loading this class needs a toolkit.
     */
    static Font labelFont = null;
    static FontMetrics labelMetrics = null;

    static {
        labelFont = new Font("Helvetica", Font.PLAIN, 10);
        labelMetrics = Toolkit.getDefaultToolkit().getFontMetrics(labelFont);
    }

    /**
     * Pixel spacing: a tab is font height + shapeOffset + tabBottomGap high, and the bar adds
     * barPadding; with a font height of 12 that gives 16 and 19.
     */
    static int barPadding = 3;
    static int tabPadding = 4;
    static int shapeOffset = 1;
    static int tabBottomGap = 3;

    /**
     * Static, so every instance shares it; it is overwritten on each paint of the pane or the tab
     * bar.
     */
    public static String licenseStatus = null;
    protected boolean showLicense = true;

    private EditorScrollBar scrollBar;

    /**
     * Container with a CardLayout that shows one child at a time; addCard registers a component
     * under a string key and showCard brings that key forward.
     */
    static class CardContainer extends Container {
        public CardContainer(EditorTabbedPane tabbedPane) {
            this.tabbedPane = tabbedPane;
            layout = new CardLayout();
            setLayout(layout);
        }

        public void addCard(String panelKey, Component panelComponent) {
            add(panelComponent, panelKey);
        }

        public void showCard(String panelKey) {
            layout.show(this, panelKey);
        }

        CardLayout layout;

        private final EditorTabbedPane tabbedPane;
    }

    /**
     * Panel that paints a 1-pixel black line across its top after its normal painting.
     */
    static class LinePanel extends JPanel {
        LinePanel(EditorTabbedPane tabbedPane) {
            this.tabbedPane = tabbedPane;
        }

        LinePanel(EditorTabbedPane tabbedPane, LayoutManager layoutManager) {
            super(layoutManager);
            this.tabbedPane = tabbedPane;
        }

        public void paint(Graphics g) {
            super.paint(g);

            Dimension size = getSize();
            g.setColor(Color.black);
            g.drawLine(0, 0, size.width - 1, 0);
        }

        private final EditorTabbedPane tabbedPane;
    }

    /**
     * Rectangle sized to its label: width is label width + 2 * tabPadding, so a 30-pixel label
     * gives a 38-pixel tab.
     */
    static class TabShape extends Rectangle {
        String label = null;
        int index;

        public TabShape(EditorTabbedPane tabbedPane, String label, int x, int y, int index) {
            this.tabbedPane = tabbedPane;
            this.label = new String(label);
            this.index = index;
            this.x = x;
            this.y = y;
            height = labelMetrics.getHeight() + shapeOffset + tabBottomGap;
            width = labelMetrics.stringWidth(label) + 2 * tabPadding;
        }

        public int getRight() {
            return x + width;
        }

        public int getPageId() {
            return index;
        }

        public String getTitle() {
            return label;
        }

        /**
         * A selected tab gets a filled trapezoid with edges in scheme colors; an unselected tab
         * draws only its label. In both cases the baseline sits tabBottomGap above the bottom.
         */
        public void paintTab(Graphics g, boolean selected) {
            if (selected) {
                // selected tab
                g.setColor(tabbedPane.bean.getColorScheme().getSelectedTabColor());

                // draw shape
                int xPoints[] = {x,
                        x + 4,
                        x + width - 5,
                        x + width - 1};
                // The top corners sit at x and x + width - 1; the bottom corners are inset 4
                // pixels at y + height - 1, so the shape narrows downward.
                int yPoints[] = {y,
                        y + height - 1,
                        y + height - 1,
                        y};
                int nPoints = 4;

                // Outline and fill are drawn in the same color so that the boundary pixels are
                // painted as well as the interior.
                g.drawPolygon(xPoints,
                        yPoints,
                        nPoints);
                g.fillPolygon(xPoints,
                        yPoints,
                        nPoints);

                // top-left point
                g.drawLine(x, y + shapeOffset - 1, x, y + shapeOffset - 1);

                // left edge
                g.setColor(tabbedPane.bean.getColorScheme().getTabLeftEdgeColor());

                // The left, bottom and right edges end at y + height, one pixel below the filled
                // shape.
                g.drawLine(x, y + shapeOffset - 1, x + 4, y + height);

                // bottom edge
                g.setColor(tabbedPane.bean.getColorScheme().getTabEdgeColor());

                g.drawLine(x + 4, y + height, x + width - 5, y + height);

                // right edge
                g.drawLine(x + width - 5, y + height, x + width - 1, y + shapeOffset - 1);

                g.setColor(tabbedPane.bean.getColorScheme().getTabLabelColor());
                g.setFont(labelFont);
                g.drawString(label, x + tabPadding, y + height - tabBottomGap);
            } else {
                // non-selected tab
                g.setColor(tabbedPane.bean.getColorScheme().getBarColor());

                // draw label
                g.setColor(tabbedPane.bean.getColorScheme().getTabLabelColor());
                g.setFont(labelFont);
                g.drawString(label, x + tabPadding, y + height - tabBottomGap);
            }
        }

        private final EditorTabbedPane tabbedPane;
    }

    /**
     * Bar panel with a left and a right flow panel; its height is one tab height plus barPadding,
     * and its paint draws the same notice text as the pane.
     */
    static class TabBar extends JPanel {
        SpellCheckResultPane pending;

        int selectedIndex = 0;

        protected JPanel leftPanel = null;
        protected JPanel rightPanel = null;
        protected JPanel centerPanel = null;
        Insets padding = null;

        public TabBar(EditorTabbedPane tabbedPane) {
            this.tabbedPane = tabbedPane;
            padding = new Insets(0, 1, 0, 1);

            // Height worked out from the shared metrics, e.g. font height 12 + 1 + 3 + 3 = 19.
            setSize(0, labelMetrics.getHeight() + shapeOffset + tabBottomGap + barPadding);
            setBackground(tabbedPane.bean.getColorScheme().getBarColor());

            setLayout(new BorderLayout());
            FlowLayout flowLayout = new FlowLayout(FlowLayout.LEFT);
            flowLayout.setVgap(0);
            flowLayout.setHgap(0);
            leftPanel = new LinePanel(tabbedPane, flowLayout);
            add(leftPanel, BorderLayout.WEST);

            flowLayout = new FlowLayout(FlowLayout.RIGHT);
            flowLayout.setHgap(0);
            rightPanel = new LinePanel(tabbedPane, flowLayout);
            add(rightPanel, BorderLayout.EAST);
        }

        public String getLabel() {
            return "Test";
        }

        public String getTip() {
            return "Test";
        }

        public void addPlaceholder(String s, int i) {
        }

        public void setFocusIndicator(int index) {
            leftPanel.setBackground(Color.red);
        }

        public void paint(Graphics g) {
            super.paint(g);

            Dimension size = getSize();
            // Backgrounds are reset from the color scheme on every paint, so a scheme change
            // appears on the next repaint.
            leftPanel.setBackground(tabbedPane.bean.getColorScheme().getBarColor());
            rightPanel.setBackground(tabbedPane.bean.getColorScheme().getBarColor());
            setBackground(tabbedPane.bean.getColorScheme().getBarColor());

            // The notice is shown at design time or when there is no editor form; otherwise the
            // form decides.
            if (!Beans.isDesignTime() && tabbedPane.bean.getEditorForm() != null) {
                tabbedPane.showLicense = tabbedPane.bean.getEditorForm().showsLicense();
            } else {
                tabbedPane.showLicense = true;
            }
            if (tabbedPane.showLicense) {
                int mid = 0;
                g.setFont(EditorTabbedPane.labelFont);
                g.setColor(tabbedPane.bean.getColorScheme().getNoticeColor());
                String status = "";

                if (!Beans.isDesignTime()) {
                    if (tabbedPane.bean.getEditorForm() != null) {
                        licenseStatus = tabbedPane.bean.getEditorForm().getLicenseStatus();
                    } else {
                        licenseStatus = "Demo mode";
                    }
                } else {
                    licenseStatus = "Design mode";

                }
                // Only the "Evaluation" status adds a prefix, producing "(EVALUATION) ".
                if (licenseStatus != null && licenseStatus.equals("Evaluation")) {
                    status = "(" + licenseStatus.toUpperCase() + ") ";
                }

                String words = status + "edit-on" + '\u00ae' + " JavaBean SDK by Sample Vendor";
                // A read-only navigator replaces the whole notice text.
                if (tabbedPane.bean.getNavigator().isReadOnly()) {
                    words = "Demonstration time is over, please visit http://www.vendor-eu.example for a valid license key";
                }
                // Centers the text horizontally; the value is negative when the text is wider than
                // the bar.
                mid = (size.width - labelMetrics.stringWidth(words)) / 2;
                // Baseline at shapeOffset + half the bar height + half the font height - descent,
                // which centers the text vertically.
                g.drawString(words, mid, shapeOffset + size.height / 2 + labelMetrics.getHeight() / 2 - labelMetrics.getDescent());
            }

            // Single pixels at (0,0) and (width-1,0) in the corner colors, with a black line
            // between them.
            g.setColor(tabbedPane.bean.getColorScheme().getLeftCornerColor());
            g.drawLine(0, 0, 0, 0);
            g.setColor(tabbedPane.bean.getColorScheme().getRightCornerColor());
            g.drawLine(size.width - 1, 0, size.width - 1, 0);
            g.setColor(Color.black);
            g.drawLine(1, 0, size.width - 2, 0);
        }

        public void repaintBar() {
            repaint();
        }

        /**
         * Calls paint directly, skipping the background clear that the default update does.
         */
        public void update(Graphics g) {
            paint(g);
        }

        /**
         * The index is turned into a decimal key, so 2 is looked up as "2"; with no entry it
         * returns false and changes nothing. Otherwise it requests focus for the pane's selected
         * component and records the index.
         */
        public boolean selectIndex(int index) {
            String pageName = "" + index;
            if (tabbedPane.componentsByStringKey.get(pageName) == null) {
                return false;
            }
            tabbedPane.currentComponent().requestFocus();
            selectedIndex = index;
            return true;
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }

        public Insets getInsets() {
            return padding;
        }

        private final EditorTabbedPane tabbedPane;
    }

    /**
     * Tabs are placed at the bottom. The three input maps are cleared below so that no key
     * bindings of the tabbed pane apply.
     */
    public EditorTabbedPane(EditorState editorBean) {
        super(JTabbedPane.BOTTOM);
        bean = editorBean;
        progressPanel = new EditModeIndicator(bean, "ExportImportProgress", this);

        componentsByKey = new Hashtable();
        // Registers itself, so stateChanged runs on every selection change.
        this.addChangeListener(this);
        this.setInputMap(JComponent.WHEN_FOCUSED, null);
        this.setInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, null);
        this.setInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW, null);

        // The wheel listener is attached by looking up the listener class and
        // addMouseWheelListener by name; any failure is swallowed and leaves the editor without
        // wheel scrolling.
        try {
            Class wheelEventClass = Class.forName("java.awt.event.MouseWheelListener");
            class WheelListener implements MouseWheelListener {
                public void mouseWheelMoved(MouseWheelEvent event) {
                    PagePanel navigator = bean.getNavigator();
                    int currentOffset = navigator.getScrollX();
                    Dimension pageSize = navigator.getPageSize();
                    Rectangle navigatorSize = navigator.getBounds2();
                    // Only unit scrolling is handled; block scroll events are ignored.
                    if (event.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
                        // Each notch moves 10 pixels: offset 100 with rotation -3 gives 70, and
                        // upward moves stop at 0. Downward moves stop where the view's bottom
                        // meets the page bottom, so page 500 and view 400 turn 120 into 100, or
                        // into 0 if the page is shorter than the view.
                        int newValue = currentOffset + (event.getWheelRotation() * 10);
                        if (event.getWheelRotation() < 0) {
                            newValue = newValue < 0 ? 0 : newValue;
                        } else {
                            if ((pageSize != null) && ((newValue + navigatorSize.height) > pageSize.height)) {
                                newValue = pageSize.height - navigatorSize.height;
                                newValue = newValue < 0 ? 0 : newValue;
                            }
                        }
                        // If setZoom fails the offset simply stays where it was.
                        try {
                            navigator.setZoom(newValue);
                        } catch (Exception e) {
                        }
                    }
                }
            }
            Method addListenerMethod = bean.getEditorComponent().getClass().getMethod("addMouseWheelListener", wheelEventClass);
            addListenerMethod.invoke(bean.getEditorComponent(), new WheelListener());
        } catch (Exception e) {
        }
    }

    /**
     * The custom insets must be in UIManager while the delegate installs, and the previous value
     * is put back afterwards so other tabbed panes keep theirs.
     */
    public void setUI(TabbedPaneUI ui) {
        Insets oldInsets = UIManager.getInsets("TabbedPane.contentBorderInsets");
        UIManager.put("TabbedPane.contentBorderInsets", contentInsets);

        super.setUI(ui);

        UIManager.put("TabbedPane.contentBorderInsets", oldInsets);
    }

    /**
     * Removes an editor page switch listener from this pane
     *
     * @param listener The listener to remove
     */
    public synchronized void removeSwitchListener(EditorSwitchedListener listener) {
        /*handle the case where removeListener is called on an object
          which isn't on the list */
        if ((switchListeners == null) || !switchListeners.contains(listener)) {
            return;
        }
        // Copy-on-write: a new Vector replaces the old one, so a fireEditorSwitched already
        // walking the old reference is not disturbed even though it does not lock.
        Vector v = (Vector) switchListeners.clone();
        v.removeElement(listener);
        switchListeners = v;
    }

    /**
     * Adds an editor page switch listener to this pane
     *
     * @param listener The listener to add
     */
    public synchronized void addSwitchListener(EditorSwitchedListener listener) {
        // A listener that is already registered is not added twice.
        Vector v = (switchListeners == null) ? null : (Vector) switchListeners.clone();
        if (v == null) {
            v = new Vector();
        }
        if (v.contains(listener)) {
            return;
        }
        v.addElement(listener);
        switchListeners = v;
    }

    /* calls editorSwitched() on each listener, passing the event
       to each in order that they were added. */
    protected void fireEditorSwitched(int state) {
        // Walks the snapshot taken at the start, so listeners added or removed during a callback
        // take effect from the next fire.
        if (switchListeners != null) {
            Vector targets = switchListeners;
            int cnt = targets.size();
            for (int i = 0; i < cnt; i++) {
                ((EditorSwitchedListener) targets.elementAt(i)).editorSwitched(state);
            }
        }
    }

    private Vector switchListeners;

    /**
     * Adds a page to the tabbed pane
     *
     * @param title The tab title of the page
     * @param page A component which will be displayed on this page
     * @param pageId An integer key identifying the page
     */
    public void addPage(String title, Component page, int pageId) {
        // The page id is independent of the tab position; adding an id again replaces its mapping,
        // while the earlier tab stays.
        addTab(title, page);
        componentsByKey.put(new Integer(pageId), page);
    }

    /**
     * Sets the title of a page
     *
     * @param pageId The id of the page
     * @param title The new title of the page
     */
    public void setPageTitle(int pageId, String title) {
        // Linear search for the id; an unknown id leaves every title unchanged.
        Component component = null;
        for (Enumeration e = componentsByKey.keys(); e.hasMoreElements();) {
            Integer key = (Integer) e.nextElement();
            if (key.intValue() == pageId) {
                component = (Component) componentsByKey.get(key);
                break;
            }
        }
        if (component != null) {
            setTitleAt(indexOfComponent(component), title);
        }
    }

    /**
     * Paints the indicator right away through getGraphics instead of waiting for a repaint; when
     * no graphics is available only the layout is updated.
     */
    public void repaintProgress() {
        progressPanel.updateLayout();
        Graphics g = getGraphics();
        if (g != null) {
            progressPanel.paintIndicator(g);
            g.dispose();
        }
    }

    EditModeIndicator progressPanel = null;
    ChoiceBar editorPanel = null;

    /**
     * Removes a page from the tabbed pane
     *
     * @param name Not used
     * @param page The component of the page to remove
     * @param pageId The id of the page, dropped from componentsByKey
     */
    public void removePage(String name, Component page, int pageId) {
        // The name argument is not used.
        remove(page);
        componentsByKey.remove(new Integer(pageId));
    }

    /**
     * Disables all tabs
     */
    public void disableAllTabs() {
        for (int tab = 0; tab < getTabCount(); tab++) {
            setEnabledAt(tab, false);
        }
    }

    /**
     * Returns the component on the selected page
     *
     * @return The component on the selected page
     */
    public Component currentComponent() {
        return getSelectedComponent();
    }

    /**
     * Puts the page with the given id to the foreground
     *
     * @param pageId The id of the page
     * @return True if the page was found, false otherwise
     */
    public boolean selectPage(int pageId) {
        // The id is checked against componentsByKey and then passed directly to setSelectedIndex
        // as a tab index.
        Integer key = new Integer(pageId);
        Component component = (Component) componentsByKey.get(key);
        if (component != null) {
            setSelectedIndex(pageId);
            return true;
        }
        return false;
    }

    /**
     * Returns the key of the currently selected page
     *
     * @return The key of the page or -1 if the page was not found
     */
    public int selectedPageId() {
        // Reverse lookup by identity; returns -1 when nothing is selected or the selected
        // component has no id.
        Component component = getSelectedComponent();
        for (Enumeration e = componentsByKey.keys(); e.hasMoreElements();) {
            Integer key = (Integer) e.nextElement();
            if (component == componentsByKey.get(key)) {
                return key.intValue();
            }
        }
        return -1;
    }

    /**
     * Returns the key of the currently selected page
     *
     * @return The key of the page or -1 if the page was not found
     */
    public int selectedPageKey() {
        Component component = getSelectedComponent();
        for (Enumeration e = componentsByKey.keys(); e.hasMoreElements();) {
            Integer key = (Integer) e.nextElement();
            if (component == componentsByKey.get(key)) {
                return key.intValue();
            }
        }
        return -1;
    }

    /**
     * This method does nothing
     */
    public void onActivate() {
    }

    /**
     * This method does nothing
     */
    public void onDeactivate() {

    }

    /**
     * This method does nothing
     */
    public void onPrepare() {
    }

    /**
     * This method does nothing
     */
    public void onRelease() {
    }

    /**
     * Releases the resources held by this pane
     *
     */
    public void dispose() {
        // Releases children and drops references, then removes all components; on any exception
        // the trace is printed and the three main references are still cleared.
        try {
            if (bean != null) {
                bean = null;
            }
            if (editorPanel != null) {
                editorPanel.dispose();
                editorPanel = null;
            }
            if (progressPanel != null) {
                progressPanel.release();
                progressPanel = null;
            }
            if (componentsByStringKey != null) {
                componentsByStringKey.clear();
                componentsByStringKey = null;
            }
            if (tabBar != null) {
                tabBar.removeAll();
                tabBar = null;
            }
            if (scrollBar != null) {
                scrollBar = null;
            }
            if (cardPanel != null) {
                cardPanel.removeAll();
                cardPanel = null;
            }
            if (switchListeners != null) {
                switchListeners.removeAllElements();
                switchListeners = null;
            }
            removeAll();
        } catch (Exception e) {
            e.printStackTrace();
            bean = null;
            editorPanel = null;
            progressPanel = null;
        }
    }

    /**
     * Paints the tabs, the license notice and the progress indicator
     */
    public void paint(Graphics g) {
        super.paint(g);
        Dimension size = getSize();
        // Same visibility rule as the tab bar: always shown at design time or without an editor
        // form.
        if (!Beans.isDesignTime() && bean.getEditorForm() != null) {
            showLicense = bean.getEditorForm().showsLicense();
        } else {
            showLicense = true;
        }

        if (showLicense) {
            g.setFont(labelFont);
            g.setColor(bean.getColorScheme().getNoticeColor());

            String status = "";

            if (!Beans.isDesignTime()) {
                if (bean.getEditorForm() != null) {
                    licenseStatus = bean.getEditorForm().getLicenseStatus();
                } else {
                    licenseStatus = "Demo mode";
                }
            } else {
                licenseStatus = "Design mode";

            }
            if (licenseStatus != null && licenseStatus.equals("Evaluation")) {
                status = "(" + licenseStatus.toUpperCase() + ") ";
            }

            String words = status + "edit-on" + '\u00ae' + " JavaBean SDK by Sample Vendor";
            if (bean.getNavigator().isReadOnly()) {
                words = "Demonstration time is over, please visit http://www.vendor.example for a valid license key";
            }
            int mid = 0;

            // Under a look-and-feel whose name contains "Mac" the text starts at x = 5; elsewhere
            // it is centered.
            if (UIManager.getLookAndFeel() != null && UIManager.getLookAndFeel().getName().indexOf("Mac") != -1) {
                mid = 5;
            } else {
                mid = (size.width - labelMetrics.stringWidth(words)) / 2;
            }
            // Vertical placement comes from the UI's tab height. Say font height 15 and insets 2 +
            // 3 give 22; with a label height of 13, space is (22-13)/2 + 2 = 6, and the baseline
            // sits 6 + descent above the bottom.
            FontMetrics fm = getFontMetrics(UIManager.getFont("TabbedPane.font"));
            int tabHeight = fm.getHeight();
            Insets i = UIManager.getInsets("TabbedPane.tabInsets");
            tabHeight += i.top + i.bottom + 2;
            int space = (tabHeight - labelMetrics.getHeight());
            if (space > 0) {
                space /= 2;
            } else {
                // If the label is not shorter than the tab, half the label height is used instead.
                space = (int) labelMetrics.getHeight() / 2;
            }
            space += 2;

            g.drawString(words, mid, size.height - space - labelMetrics.getDescent());
        }

        g.setColor(bean.getColorScheme().getLeftCornerColor());
        g.drawLine(0, 0, 0, 0);
        g.setColor(bean.getColorScheme().getRightCornerColor());
        g.drawLine(size.width - 1, 0, size.width - 1, 0);
        g.setColor(Color.black);
        g.drawLine(1, 0, size.width - 2, 0);
        // The progress indicator is painted last, over everything else.
        progressPanel.paintIndicator(g);
    }

    /**
     * Called when a page was selected. When page 0 is selected, the modified
     * text of the pending pane is converted and loaded into the editor.
     *
     */
    public void stateChanged(ChangeEvent event) {
        try {
            // Only page key 0 triggers the reload of the pending pane's text; other pages just
            // repaint the navigator.
            if (selectedPageKey() == 0) {
                if (pending == null) {
                    pending = bean.getFormatState();
                }
                if (pending != null && pending.isModified()) {
                    String htmlText = pending.getHtmlText();
                    // The text is prepared first. If the state binder requires cleanup, the empty
                    // exception thrown below sends it straight to the cleaning path with a null
                    // message.
                    String cleanedHtmlText = bean.getEditorCore().prepareHtml(htmlText);
                    try {
                        if (bean.getStateBinder() != null && bean.getStateBinder().isCleanupRequired()) {
                            throw new Exception();
                        }
                        bean.getEditorCore().setHtml(pending.getCurrentWord(), cleanedHtmlText);
                    } catch (Exception ex) {
                        try {
                            // Second attempt: HtmlCleaner gets the prepared text and the first
                            // failure's message.
                            cleanedHtmlText = HtmlCleaner.cleanHtml(cleanedHtmlText, bean, ex.getMessage());
                            bean.getEditorCore().setHtml(pending.getCurrentWord(), cleanedHtmlText);
                        } catch (Exception ex2) {
                            // Both attempts failed. Selecting page 1 re-enters stateChanged
                            // through the change listener. The pane keeps the cleaned text only if
                            // the editor is unmodified, otherwise its previous text; then the grid
                            // is hidden, the error is shown and the method returns without the
                            // reset, focus or fire steps below.
                            String oldText = pending.getDisplayedText();
                            selectPage(1);
                            if (!bean.isEditorModified()) {
                                pending.setDisplayedText(cleanedHtmlText);
                            } else {
                                pending.setDisplayedText(oldText);
                            }
                            bean.getNavigator().setGridVisible(false);
                            bean.getPrinter().showError(bean, ex2.getMessage());
                            return;
                        }
                    }
                }
                // Reached after a successful load or when the pane was not modified, so the pane's
                // state is reset.
                if (pending != null) {
                    pending.reset();
                }
                System.gc();
            } else {
                bean.getNavigator().repaintAll();
            }
        } catch (Exception e) {
        }
        // Runs even if the block above threw, since those exceptions are swallowed; the previous
        // page gets a synthetic focusLost if its component is a FocusListener.
        Object keyObject = componentsByKey.get(new Integer(lastTab));
        if (keyObject instanceof FocusListener) {
            ((FocusListener) keyObject).focusLost(new FocusEvent(this, FocusEvent.FOCUS_LOST));
        }

        if (currentComponent() != null) {
            currentComponent().requestFocus();
        }

        // Remembers this page for the next change. Then 102 is sent for page 0, which makes
        // EditorScrollBar refresh, and 103 for any other page.
        lastTab = selectedPageKey();
        if (selectedPageKey() == 0) {
            fireEditorSwitched(102);
        } else {
            fireEditorSwitched(103);
        }
    }

    public static final int ALIGN_LEFT = 0x0;
    public static final int ALIGN_RIGHT = 0x1;
    private final int barHeight = 3;
}
