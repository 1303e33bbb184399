/*
 * Extends a Swing tabbed pane so that integer keys map to tab components, and paints a watermark
 * line, a progress display and a page counter over the tab row. Each selection change runs
 * stateChanged. Selecting key 0 reloads a modified document through the content checker, refreshes
 * it and restores the editing flag saved earlier. Leaving key 0 saves that flag, disables editing
 * and calls undo on the view; then focus moves and EditorSurface listeners get 102 or 103.
 * PageCounter takes page text and error counts from the display notifier and draws them beside the
 * progress display, and dispose releases these helpers and clears the context that the other
 * methods read.
 */
package com.dallator.eop.bean.tabs;

import com.dallator.eop.bean.app.EditorApplication;
import com.dallator.eop.bean.dtd.attribute.ExportProgressPanel;
import com.dallator.eop.bean.dtd.attribute.ProgressMonitor;
import com.dallator.eop.editor.CanvasEventHandler;
import com.dallator.eop.editor.EditorSurface;
import com.dallator.eop.editor.EditorView;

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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ActionMap;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.InsetsUIResource;
import javax.swing.plaf.TabbedPaneUI;

/**
 * Tabbed pane of the edit-on JavaBean components.
 *
 * <p>Besides the tab-pages it paints a watermark text, the progress display
 * and a page counter.</p>
 *
 */
public class EditorTabbedPane extends JTabbedPane
    implements ChangeListener, MouseWheelListener {

  /**
   * Text drawn as the watermark when no license reports itself licensed; setBrand replaces it, and
   * the evaluation prefix is put in front of it at paint time.
   */
  String brandText = "edit-on\u00AE JavaBean SDK by Example Software";
  /**
   * Read only by dispose, which releases it and clears the field.
   */
  private ExportWorker exportHelper;
  /**
   * Key and component that getCurrentKey and getCurrentComponent report while the editor is not
   * active; both are set together by setPendingTab.
   */
  private int pendingIndex = -1;
  private Component pendingComponent = null;

  /**
   * Content border with only a one-pixel bottom inset; setUI installs it through UIManager just
   * for this pane's UI.
   */
  Insets contentInsets = new InsetsUIResource(0, 0, 1, 0);

  Class targetClass;

  /**
   * Cleared only when the source-tab switch could neither set nor correct the content; every
   * stateChanged sets it back to true first.
   */
  boolean stateValid = true;
  /**
   * Editing flag captured when the source tab is left and restored on return; before the first
   * switch away it holds false, so an early switch to the source tab disables editing.
   */
  boolean savedState;

  protected Hashtable attributes = null;

  /**
   * Sticky flag: once paint sets it, the expiry text keeps replacing the brand even if the view's
   * state changes.
   */
  boolean demoExpired = false;

  PageCounter pageCounter = null;

  EditorApplication context = null;

  CardContainer cardPanel = null;

  StatusBar statusBar = null;

  /**
   * Looked up by StatusBar.selectKey with decimal string keys; only cleared in dispose.
   */
  Hashtable contentMap = null;

  /**
   * Maps an Integer key to its tab component; filled by addIndexedTab and searched by identity to
   * turn the selection back into a key.
   */
  Hashtable tabComponents = null;
  /**
   * Fetched from the context on the first switch to the source tab and kept until dispose.
   */
  PageDocument currentDocument;

  /**
   * Key selected after the previous stateChanged, so the next switch can send focus-lost to that
   * tab's component.
   */
  int focusedKey = 0;

  /**
   * Shared by the tab labels, the pane watermark and the status bar; its metrics are computed once
   * in the static initializer.
   */
  static Font labelFont = null;

  static FontMetrics labelMetrics = null;

  /**
   * Layout constants: a TabShape is label height plus tabOffset plus textBaseline tall, its text
   * is inset by tabPadding, and the status bar adds bottomPad to the same height.
   */
  static int bottomPad = 3;

  static int tabPadding = 4;

  static int tabOffset = 1;

  static int textBaseline = 3;

  /**
   * Static, so all panes share the value; each watermark paint overwrites it.
   */
  public static String licenseEdition = null;

  /**
   * Recomputed on each paint of the pane and the status bar from the license state.
   */
  protected boolean showWatermark = true; // for watermarking

  static {
    labelFont = new Font("Helvetica", Font.PLAIN, 10);
    labelMetrics = Toolkit.getDefaultToolkit().getFontMetrics(labelFont);
  }

  /**
   * Key of the tab whose selection triggers the reload path in stateChanged; any other key counts
   * as leaving it.
   */
  public final static int PAGE_SOURCE = 0;

  public final static int PAGE_PREVIEW = 1;

  private final int placementBottom = 3;

  /**
   * Copy-on-write list: add and remove swap in a new Vector, so notifyEditorSwitched can walk the
   * one it read without locking.
   */
  private Vector editorListeners;

  ExportProgressPanel progressPanel = null;

  ProgressMonitor progressMonitor = null;

  /**
   * Creates the tabbed pane for the given editor. The page up/down navigation
   * actions of the tabbed pane are removed.
   */
  public EditorTabbedPane(EditorApplication ocontext) {
    // Passes SwingConstants.BOTTOM, so tabs start at the bottom; updateTabPlacement later pushes
    // the context's own setting to the main panel.
    super(3);
    context = ocontext;
    ActionMap actionMap = getActionMap();
    // The page up/down bindings live in the parent map supplied by the installed UI; removing them
    // stops those keys from switching tabs.
    if (actionMap != null && actionMap.getParent() != null) {
      actionMap.getParent().remove("navigatePageUp");
      actionMap.getParent().remove("navigatePageDown");
    }
    // The progress panel must exist before PageCounter, whose width math reads tabs.progressPanel;
    // PageCounter also registers with the context's editor view, so the context must be set first.
    progressPanel = new ExportProgressPanel(ocontext, "ExportImportProgress",
                                            this);
    pageCounter = new PageCounter(context, this);
    tabComponents = new Hashtable();
    // The pane listens to its own selection, so every tab change, including programmatic ones from
    // selectTabByKey, runs stateChanged.
    addChangeListener(this);

    try {
      addMouseWheelListener(this);
    }
    catch (Exception e) {
    }
  }

  /**
   * Installs the UI with this pane's own content border insets and restores
   * the previous default afterwards.
   */
  public void setUI(TabbedPaneUI tabbedUI) {
    // The UI reads contentBorderInsets while it installs, so the default is swapped in only around
    // super.setUI and then put back for other tabbed panes.
    Insets oldInsets = UIManager.getInsets(
        "TabbedPane.contentBorderInsets");
    UIManager.put("TabbedPane.contentBorderInsets", contentInsets);
    super.setUI(tabbedUI);
    UIManager.put("TabbedPane.contentBorderInsets", oldInsets);
  }

  /**
   * Use this method to unregister some EditorListener of this component.
   *
   * @param dol EditorListener
   */
  public synchronized void removeEditorListener(EditorSurface dol) {
    if (editorListeners == null) {
      return;
    }
    if (!editorListeners.contains(dol)) {
      return;
    }

    // The old Vector is left untouched for any notify loop that is still walking it.
    Vector newEditorListeners = (Vector) editorListeners.clone();

    newEditorListeners.removeElement(dol);
    editorListeners = newEditorListeners;
  }

  /**
   * Use this method to register an EditorListener to this component
   *
   * @param dol EditorListener
   */
  public synchronized void addEditorListener(EditorSurface dol) {
    // Duplicates are ignored, and the field is replaced only when a listener is really added.
    Vector newEditorListeners =
        editorListeners == null ? new Vector() : (Vector) editorListeners.
        clone();
    if (!newEditorListeners.contains(dol)) {
      newEditorListeners.addElement(dol);
      editorListeners = newEditorListeners;
    }
  }

  /**
   * Notifies all registered EditorListeners that the editor was switched.
   */
  protected void notifyEditorSwitched(int editState) {
    if (editorListeners != null) {
      // Reads the field once so a concurrent add or remove, which swaps the Vector, does not
      // change the list being walked.
      Vector listeners = editorListeners;
      int count = listeners.size();
      for (int i = 0; i < count; i++) {
        ((EditorSurface) listeners.elementAt(i)).editorSwitched(editState);
      }
    }
  }

  /**
   * addTab appends at the end, while setEnabledAt takes the key as a position, so keys are
   * expected to match tab positions; the new tab starts disabled while the view is editable.
   */
  public void addIndexedTab(String title, Component contentPane, int index) {
    addTab(title, contentPane);
    tabComponents.put(new Integer(index), contentPane);
    if (context.getEditorView().isEditable()) {
      setEnabledAt(index, false);
    }
  }

  /**
   * Finds the component for the key, then maps it to its current position; an unknown key leaves
   * all titles unchanged.
   */
  public void setTabTitleForKey(int index, String title) {

    Component c = null;
    Enumeration e = tabComponents.keys();

    while (e.hasMoreElements()) {
      Integer key = (Integer) e.nextElement();
      if (key.intValue() == index) {
        c = (Component) tabComponents.get(key);
        break;
      }
    }
    if (c != null) {
      setTitleAt(indexOfComponent(c), title);
    }
  }

  /**
   * Recomputes the progress layout and the counter's reserved width, then paints the progress at
   * once through getGraphics, which returns null when the pane is not displayable.
   */
  public void refreshLayout() {

    progressPanel.updateLayout();
    pageCounter.updateReservedWidth();
    Graphics g = getGraphics();
    if (g != null) {
      progressPanel.paintProgress(g);
      g.dispose();
    }
  }

  /**
   * The component and its key are removed from tabComponents. The title is not used.
   */
  public void removeIndexedTab(String title, Component contentPane, int index) {
    remove(contentPane);
    tabComponents.remove(new Integer(index));
  }

  public void setBrand(String brand) {
    brandText = brand;
  }

  public void disableAllTabs() {
    int count = getTabCount();
    for (int i = 0; i < count; i++) {
      setEnabledAt(i, false);
    }
  }

  public void enableAllTabs() {
    int count = getTabCount();
    for (int i = 0; i < count; i++) {
      setEnabledAt(i, true);
    }
  }

  /**
   * While the editor is inactive the pending component from setPendingTab stands in for the
   * selection.
   */
  public Component getCurrentComponent() {

    if (!context.isEditorActive()) {
      return pendingComponent;
    }
    else {
      return getSelectedComponent();
    }
  }

  /**
   * Returns false for an unmapped key; otherwise selects the position equal to the key, which
   * fires stateChanged synchronously when the selection changes.
   */
  public boolean selectTabByKey(int index) {
    Component c = null;
    Integer key = new Integer(index);

    c = (Component) tabComponents.get(key);
    if (c == null) {
      return false;
    }
    else {
      setSelectedIndex(index);
      return true;
    }
  }

  public void setPendingTab(int tabIndex, Component canvas) {
    pendingIndex = tabIndex;
    pendingComponent = canvas;

  }

  /**
   * Same reverse lookup as getSelectedKey, except that the pending key is returned while the
   * editor is inactive.
   */
  public int getCurrentKey() {
    if (!context.isEditorActive()) {
      return pendingIndex;
    }

    Component c = getSelectedComponent();
    Enumeration e = tabComponents.keys();

    while (e.hasMoreElements()) {
      Integer key = (Integer) e.nextElement();
      if (c == (Component) tabComponents.get(key)) {
        return key.intValue();
      }
    }

    return -1;
  }

  /**
   * Reverse lookup by identity over tabComponents; returns -1 when nothing is selected or the
   * selected component has no key.
   */
  public int getSelectedKey() {
    Component c = getSelectedComponent();
    Enumeration e = tabComponents.keys();

    while (e.hasMoreElements()) {
      Integer key = (Integer) e.nextElement();
      if (c == (Component) tabComponents.get(key)) {
        return key.intValue();
      }
    }

    return -1;
  }

  /**
   * Hook for subclasses; does nothing by default.
   */
  public void onShow() {}

  /**
   * Hook for subclasses; does nothing by default.
   */
  public void onHide() {}

  /**
   * Hook for subclasses; does nothing by default.
   */
  public void onReset() {}

  /**
   * Hook for subclasses; does nothing by default.
   */
  public void onRefresh() {
  }

  /**
   * Releases helpers in order and drops references; if any step throws, the rest are skipped, and
   * the main references are still cleared in the catch.
   */
  public void dispose() {

    try {

      if (pageCounter != null) {
        pageCounter.dispose();
        pageCounter = null;
      }
      removeMouseWheelListener(this);
      if (context != null) {
        context = null;
      }

      if (progressMonitor != null) {
        progressMonitor.dispose();
        progressMonitor = null;
      }

      if (progressPanel != null) {
        progressPanel.dispose();
        progressPanel = null;
      }

      if (contentMap != null) {
        contentMap.clear();
        contentMap = null;
      }

      if (statusBar != null) {
        statusBar.removeAll();
        statusBar = null;
      }

      if (exportHelper != null) {
        exportHelper.dispose();
        exportHelper = null;
      }

      if (cardPanel != null) {
        cardPanel.removeAll();
        cardPanel = null;
      }

      if (editorListeners != null) {
        editorListeners.removeAllElements();
        editorListeners = null;
      }

      if (currentDocument != null) {
        currentDocument.dispose();
        currentDocument = null;
      }

      tabComponents = null;
    }
    catch (Exception ex) {
      ex.printStackTrace();

      context = null;
      progressMonitor = null;
      progressPanel = null;
      pageCounter = null;
    }
  }

  /**
   * Pushes the context's placement flag to the main panel on every call; paint and the page
   * counter call it each time they lay out, and true means the tabs are at the bottom.
   */
  public boolean updateTabPlacement() {

    if (context.isTabPlacementBottom()) {
      context.getMainPanel().setTabPlacementOnBottom(true);

    }
    else {
      context.getMainPanel().setTabPlacementOnBottom(false);
    }
    return context.isTabPlacementBottom();

  }

  /**
   * Paints the tabs, the watermark text, the progress display and the page
   * counter.
   *
   */
  public void paint(Graphics g) {

    // When the document handler disables painting, nothing is drawn, not even the tabs themselves.
    if (!context.getDocumentHandler().isPaintingEnabled()) {
      return;
    }

    super.paint(g);
    Dimension sz = getSize();

    // decide whether the watermark text is drawn
    if (!Beans.isDesignTime() && context.getLicense() != null) {
      // The watermark is hidden only outside design time when a license exists and reports itself
      // licensed.
      showWatermark = !context.getLicense().isLicensed();
    }
    else {
      showWatermark = true;
    }

    if (showWatermark) {
      g.setFont(labelFont);
      g.setColor(context.getColorScheme().getWatermarkColor());
      String ed = "";

      // Without a license object the edition reads "Demo mode", and at design time "Design mode";
      // these never match "Evaluation", so no prefix is added.
      if (!Beans.isDesignTime()) {

        if (context.getLicense() != null) {
          EditorTabbedPane.licenseEdition = context.getLicense().getEdition();
        }
        else {
          EditorTabbedPane.licenseEdition = "Demo mode";
        }

      }
      else {
        EditorTabbedPane.licenseEdition = "Design mode";
      }

      // Only the "Evaluation" edition gets a prefix, so the text becomes "(EVALUATION) " followed
      // by the brand.
      if (EditorTabbedPane.licenseEdition != null &&
          EditorTabbedPane.licenseEdition.equals("Evaluation")) {

        ed = "(" + EditorTabbedPane.licenseEdition.toUpperCase() + ") ";
      }
      String EditorText = ed + brandText;

      // && binds tighter than ||, so the expiry text appears when the view is expired and not
      // editable, or when an earlier paint already set demoExpired.
      if (context.getEditorView().isDemoExpired() &&
          !context.getEditorView().isEditable() || demoExpired) {
        demoExpired = true;
        EditorText = "Demonstration time is over, please visit http://www.vendor.example for a valid license key";
      }

      // Centres the text: a 600-pixel pane and a 200-pixel string give x = 200; look-and-feels
      // whose name contains "Mac" pin it to x = 5 instead.
      int labelx = (sz.width - labelMetrics.stringWidth(EditorText)) / 2;
      int evaluation_extra = 2;
      if (UIManager.getLookAndFeel() != null &&
          UIManager.getLookAndFeel().getName().indexOf("Mac") != -1) {

        labelx = 5;

      }

      // Estimates the tab row height as tab font height plus the tab insets plus 2; half the spare
      // room is the vertical margin, e.g. a 22-pixel row and a 12-pixel label give 5, and a label
      // taller than the row uses half its own height.
      int tabAreaHeight = getFontMetrics(UIManager.getFont("TabbedPane.font")).
          getHeight();
      Insets tabInsets = UIManager.getInsets("TabbedPane.tabInsets");

      tabAreaHeight += tabInsets.top + tabInsets.bottom + evaluation_extra;
      int FontHeightDiff = tabAreaHeight - labelMetrics.getHeight();
      int brandingPanelHeight = FontHeightDiff > 0 ?
          FontHeightDiff / 2 : labelMetrics.getHeight() / 2;

      /*
         indicate Tabs are on the top or on the Bottom side
       */
      if (updateTabPlacement()) {

        g.drawString(EditorText, labelx,
                     sz.height - brandingPanelHeight - labelMetrics.getDescent() -
                     2);

      }
      else {
        if (UIManager.getLookAndFeel() != null &&
            UIManager.getLookAndFeel().getName().indexOf("Mac") != -1) {
          g.drawString(EditorText, labelx,
                       brandingPanelHeight + labelMetrics.getAscent());
        }
        else {

          g.drawString(EditorText, labelx,
                       brandingPanelHeight + labelMetrics.getAscent() + 2);

        }

      }
    }

    // corner pixels and top border line
    g.setColor(context.getColorScheme().getLeftCornerColor()); // left side
    // Both corner pixels take scheme colours, and a black line spans the top edge between them.
    g.drawLine(0, 0, 0, 0);
    g.setColor(context.getColorScheme().getRightCornerColor()); // right side
    g.drawLine(sz.width - 1, 0, sz.width - 1, 0);
    g.setColor(Color.black);
    g.drawLine(1, 0, sz.width - 2, 0);

    // The clip is widened to the whole pane after the progress display, so a clip narrowed while
    // painting it cannot cut off the counter.
    progressPanel.paintProgress(g);
    g.setClip(0, 0, sz.width, sz.height);

    // pageCounter is null after dispose.
    if (null != pageCounter) {
      pageCounter.paintCounter(g);
    }

  }

  public boolean isStateValid() {
    return stateValid;
  }

  /**
   * Handles switching between the tabs. When the first tab is selected the
   * document content is taken over; if that fails the preview tab is selected
   * again and an error is reported.
   */
  public void stateChanged(ChangeEvent e) {
    // Reset first, so only the error path below can leave it false after this call.
    stateValid = true;
    try {

      if (this.getSelectedKey() == PAGE_SOURCE) {
        if (currentDocument == null) {
          currentDocument = context.getPageDocument();
        }

        // Only a modified document is reloaded from its path and pushed into its target; an
        // unmodified one just gets refreshed.
        if (null != currentDocument && currentDocument.isModified()) {

          String m_filename = currentDocument.getPathName();

          String content = "";
          content = context.getDocumentHandler().loadContent(m_filename);
          try {
            // In "always" mode even a passing check ends in the thrown exception, so the content
            // goes through correct with the message of whichever exception was raised; otherwise
            // only a failing setContent leads to correction, and with no checker the correction
            // call itself fails into the error path.
            if (context.getContentChecker() != null && context.getContentChecker().getMode().equals("always")) {
              context.getContentChecker().check(content);
              throw new Exception();
            }
            else {
              context.getDocumentHandler().setContent(currentDocument.getTarget(), content);
            }
          }
          catch (Exception io) {

            try {
              content = context.getContentChecker().correct(content, io.getMessage());
              context.getDocumentHandler().setContent(currentDocument.getTarget(), content);
            }
            catch (Exception ex) {
              String pathName = currentDocument.getPathName();
              // Selecting the preview tab fires a nested stateChanged, which saves the editing
              // state, disables editing and resets stateValid to true. The state saved when the
              // source tab was left is put back after it, and stateValid is set to false only
              // after this call; the return skips the focus and notify steps that the nested call
              // already ran.
              boolean state = savedState;
              selectTabByKey(1); //tab preview
              savedState = state;
              // Outside file mode the document keeps the content just loaded or corrected; in file
              // mode it reloads from its path.
              if (!context.isFileMode()) {
                currentDocument.setContent(content);
              }
              else {
                currentDocument.reload(currentDocument.getTarget(), pathName);
              }
              // The grid is hidden and the checker's message shown before the early return.
              context.getEditorView().setGridVisible(false);
              context.getMessageHandler().showError(context, ex.getMessage());
              stateValid = false;
              return;
            }
          }

        }

        /*
         refresh the document
         */
        if (currentDocument != null) {
          currentDocument.refresh();
        }
        // Editing is restored to the flag saved when the source tab was last left.
        context.setEditingEnabled(savedState);

        System.gc();
      }
      else {

        // Leaving the source tab: save the editing flag, disable editing, then undo on the view.
        savedState = context.isEditingEnabled();
        context.setEditingEnabled(false);
        context.getEditorView().undo();
      }

    }
    catch (Exception ex) {}

    // The previously selected tab's component gets a synthetic focus-lost if it listens for focus.
    Object old = tabComponents.get(new Integer(focusedKey));

    if (old instanceof FocusListener) {
      FocusListener fl = (FocusListener) old;
      fl.focusLost(new FocusEvent(this, FocusEvent.FOCUS_LOST));

    }

    Component newFocus = getCurrentComponent();
    if (newFocus != null) {
      newFocus.requestFocus();
    }

    focusedKey = getSelectedKey();

    // Listeners receive 102 when the source tab is selected and 103 otherwise; PageCounter shows
    // itself on 102 and hides on 103.
    if (getSelectedKey() == PAGE_SOURCE) {
      notifyEditorSwitched(102);

    }
    else {
      notifyEditorSwitched(103);
    }
  }

  // TabbedPane implementation
  static class TabShape
      extends Rectangle {

    /**
     * Tab rectangle whose size comes from the shared label metrics and whose painting uses the
     * outer pane's colour scheme.
     */
    String title;
    int index;
    private final EditorTabbedPane this$0;

    public TabShape(EditorTabbedPane this$0, String title, int x, int y,
                    int index) {
      this.this$0 = this$0;
      this.title = null;
      this.title = new String(title);
      this.index = index;
      this.x = x;
      this.y = y;
      // Height is label height + 1 + 3 and width is text width + 8; a 40-pixel title gives a
      // 48-pixel tab.
      height = labelMetrics.getHeight() + tabOffset + textBaseline;
      width = labelMetrics.stringWidth(title) + 2 * tabPadding;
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

    /**
     * A selected tab is filled as a trapezoid, full width along y and narrowed by 4 pixels on each
     * side at the bottom, then edged in scheme colours; the title baseline sits textBaseline above
     * the lower edge.
     */
    public void paintTab(Graphics g, boolean selected) {

      if (selected) {
        g.setColor(this$0.context.getColorScheme().getTabFillColor());

        // drawPolygon will produce the entire shape.
        int px[] = {
            x, x + 4, x + width - 5, x + width - 1};
        int py[] = {
            y, y + height - 1, y + height - 1, y};
        int npoints = 4;
        g.drawPolygon(px, py, npoints);
        g.fillPolygon(px, py, npoints);

        g.drawLine(x, y + tabOffset - 1, x, y + tabOffset - 1);
        g.setColor(this$0.context.getColorScheme().getTabEdgeColor()); // left side
        g.drawLine(x, y + tabOffset - 1, x + 4, y + height);
        g.setColor(this$0.context.getColorScheme().getBorderColor());
        g.drawLine(x + 4, y + height, x + width - 5, y + height);
        g.drawLine(x + width - 5, y + height, x + width - 1, y + tabOffset - 1);
      }
      else {
        g.setColor(this$0.context.getColorScheme().getBackgroundColor()); // upper area
      }
      g.setColor(this$0.context.getColorScheme().getTextColor());
      g.setFont(labelFont);
      g.drawString(title, x + tabPadding,
                   y + height - textBaseline);
    }

  }

  // kind of statusbar at the bottom
  static class StatusBar
      extends JPanel {

    /**
     * Status panel whose height matches a tab plus bottomPad, with rule panels on the west and
     * east that draw a top line.
     */
    PageDocument document;
    int selectedKey;
    protected JPanel westPanel, eastPanel, centerPanel;
    Insets padding;
    private final EditorTabbedPane this$0;

    public StatusBar(EditorTabbedPane this$0) {
      this.this$0 = this$0;
      selectedKey = 0;
      westPanel = null;
      eastPanel = null;
      centerPanel = null;
      this.padding = new Insets(0, 1, 0, 1);

      // Only the height matters here; the width is left at 0 for the parent layout to set, and the
      // outer pane's context must already exist because its colour scheme is read now.
      setSize(0, this.this$0.labelMetrics.getHeight() + this.this$0.tabOffset +
              this.this$0.textBaseline + this.this$0.bottomPad);

      setBackground(this.this$0.context.getColorScheme().getBackgroundColor());
      setLayout(new BorderLayout());

      FlowLayout fl = new FlowLayout(FlowLayout.LEFT);
      fl.setVgap(0);
      fl.setHgap(0);
      // West children flow left with no gaps; east children flow right with no horizontal gap.
      westPanel = new RulePanel(this$0, fl);

      add(westPanel, BorderLayout.WEST);

      FlowLayout flc = new FlowLayout(FlowLayout.RIGHT);
      flc.setHgap(0);

      eastPanel = new RulePanel(this$0, flc);

      add(eastPanel, BorderLayout.EAST);
    }

    public String getLabel() {
      return "Test";
    }

    public String getHint() {
      return "Test";
    }

    public void setStatus(String key, int position) {}

    public void highlight(int position) {
      westPanel.setBackground(Color.red);
    }

    /**
     * Background colours are reapplied on each paint so a scheme change shows without rebuilding
     * the panel.
     */
    public void paint(Graphics g) {
      super.paint(g);
      Dimension sz = getSize();

      westPanel.setBackground(this$0.context.getColorScheme().getBackgroundColor());
      eastPanel.setBackground(this$0.context.getColorScheme().getBackgroundColor());

      this.setBackground(this$0.context.getColorScheme().getBackgroundColor());

      // decide whether the watermark text is drawn
      if (!Beans.isDesignTime() &&
          this$0.context.getLicense() != null) {
        this$0.showWatermark = !this$0.context.getLicense().isLicensed();
      }
      else {
        this$0.showWatermark = true;
      }

      if (this$0.showWatermark) {
        g.setFont(this$0.labelFont);
        g.setColor(this$0.context.getColorScheme().getWatermarkColor());
        String ed = "";

        if (!Beans.isDesignTime()) {

          if (this$0.context.getLicense() != null) {
            this$0.licenseEdition = this$0.context.getLicense().getEdition();
          }
          else {
            this$0.licenseEdition = "Demo mode";
          }

        }
        else {
          this$0.licenseEdition = "Design mode";
        }

        if (this$0.licenseEdition != null &&
            this$0.licenseEdition.equals("Evaluation")) {

          ed = "(" + this$0.licenseEdition.toUpperCase() + ") ";
        }
        String labelText = ed + this$0.brandText;

        // Unlike the pane's paint, the expiry text here depends only on the view's expired state.
        if (this$0.context.getEditorView().isDemoExpired()) {
          labelText =
              "Demonstration time is over, please visit http://www.vendor-software.example for a valid license key";
        }

        // Centred horizontally; the baseline is tabOffset + height/2 + labelHeight/2 - descent,
        // e.g. 1 + 10 + 6 - 3 = 14 for a 20-pixel bar.
        g.drawString(labelText, (sz.width - this$0.labelMetrics.stringWidth(
            labelText)) / 2, this$0.tabOffset + sz.height / 2 +
                     this$0.labelMetrics.getHeight() / 2 -
                     this$0.labelMetrics.getDescent());
      }

      // corner pixels and top border line
      g.setColor(this$0.context.getColorScheme().getLeftCornerColor());
      g.drawLine(0, 0, 0, 0);
      g.setColor(this$0.context.getColorScheme().getRightCornerColor());
      g.drawLine(sz.width - 1, 0, sz.width - 1, 0);
      g.setColor(Color.black);
      g.drawLine(1, 0, sz.width - 2, 0);
    }

    public void refresh() {
      repaint();
    }

    // paint directly without clearing the background
    public void update(Graphics g) {
      paint(g);
    }

    /**
     * The key is looked up as a decimal string such as "5"; when found, the pane's current
     * component gets focus rather than the mapped one, and the key is recorded.
     */
    public boolean selectKey(int key) {

      String index = "" + key;
      Component c = null;

      c = (Component) this$0.contentMap.get(index);
      if (c == null) {
        return false;
      }
      else {
        c = this$0.getCurrentComponent();
        c.requestFocus();
        selectedKey = key;
        return true;
      }

    }

    public int getSelectedKey() {
      return selectedKey;
    }

    /**
     * One-pixel left and right padding for the border layout.
     */
    public Insets getInsets() {
      return padding;
    }

  }

  /**
   * Scrolls the view by 10 per wheel notch starting from getCurrentPage; only unit scrolls (type
   * 0) act, and block scrolls are ignored.
   */
  public void mouseWheelMoved(MouseWheelEvent e) {

    EditorView editor = context.getEditorView();
    int currentZoom = editor.getCurrentPage();
    Dimension puf = editor.getPageSize();
    Rectangle rec = editor.getVisibleBounds();
    if (e.getScrollType() == 0) {
      // Upward moves stop at 0; downward moves stop where the visible height reaches the page end,
      // e.g. value 100, 2 notches gives 120, but a 500-pixel page with 400 visible caps it at 100.
      int newValue = currentZoom + (e.getWheelRotation() * 10);
      if (e.getWheelRotation() < 0) {
        newValue = newValue < 0 ? 0 : newValue;
      }
      else {

        if (puf != null && newValue + rec.height > puf.height) {
          newValue = puf.height - rec.height;
          newValue = newValue < 0 ? 0 : newValue;
        }
      }
      try {
        // Failures from setZoom are ignored, so a wheel event never propagates an exception.
        editor.setZoom(newValue);
      }
      catch (Exception ex) {
                // ignore
      }
    }

  }

  /**
   * Panel that draws a black line along its top edge after its children are painted.
   */
  static class RulePanel
      extends JPanel {
    private final EditorTabbedPane this$0;

    RulePanel(EditorTabbedPane this$0) {
      this.this$0 = this$0;
    }

    RulePanel(EditorTabbedPane this$0, LayoutManager layout) {
      super(layout);
      this.this$0 = this$0;
    }

    public void paint(Graphics g) {
      super.paint(g);
      Dimension dim = getSize();
      g.setColor(Color.black);
      g.drawLine(0, 0, dim.width - 1, 0);
    }
  }

  /**
   * Draws page text in a framed box left of the progress display, and listens for display changes
   * to update text and colour.
   */
  class PageCounter
      implements CanvasEventHandler, EditorSurface {

    /**
     * True until the first valid displayChanged registers this counter with the display notifier.
     */
    boolean listening = false;
    int count = 0;
    /**
     * Starts at -1 so the first count always sets the colour.
     */
    int lastCount = -1;
    EditorTabbedPane tabs = null;
    EditorApplication editor = null;
    /**
     * -199 means not yet computed; paintCounter fills it in lazily from the progress display
     * width.
     */
    int reservedWidth = -199;
    Font font = new Font("Helvetica", Font.PLAIN, 10);
    FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
    int padding = 5;
    /**
     * Starting box sized for the text " 9999/9999 "; paintCounter later resizes the width to the
     * real text.
     */
    Dimension size = new Dimension(metrics.stringWidth(" 9999/9999 "),
                                   metrics.getHeight());
    Color color = Color.black;
    String text = "";
    boolean visible = false;
    /**
     * Box drawn by the last paintCounter; repaintBounds repaints around it once it exists.
     */
    Rectangle hitBounds;

    public PageCounter(EditorApplication editorcontext,
                       EditorTabbedPane editortabs) {
      tabs = editortabs;
      editor = editorcontext;

      if (null == editorcontext) {
        return;
      }

      // Registers with the editor view; without a context nothing is registered and the padding is
      // not added to the width.
      editorcontext.getEditorView().addState(this);
      listening = true;

      size.width += 2 * padding;
    }

    public Dimension getDimension() {
      return size;
    }

    /**
     * 102 shows and 103 hides the counter, other values are ignored; the flag only gates painting
     * and the next repaint.
     */
    public void editorSwitched(int EditState) {
      if (EditState != 0) {
        if (102 == EditState) {
          setVisible(true);
        }
        else if (103 == EditState) {
          setVisible(false);
        }
      }
    }

    /**
     * A second call returns at once because editor is already null.
     */
    public void dispose() {

      if (null == editor) {
        return;
      }

      if (null != editor.getEditorView()) {
        editor.getEditorView().setState(this);
      }

      if (null != editor.getDisplayNotifier()) {
        editor.getDisplayNotifier().removeListener(this);
      }

      editor = null;
      tabs = null;

      setVisible(false);
    }

    /**
     * Missing page info or a negative page index disposes the counter for good; the first valid
     * update registers with the notifier and makes it visible.
     */
    public void displayChanged() {

      if (null == editor.getDocumentHandler().getPageInfo()
          || 0 > editor.getDocumentHandler().getPageInfo().pageIndex) {
        dispose();
        return;
      }

      if (listening) {
        listening = false;
        editor.getDisplayNotifier().addListener(this);
        setVisible(true);
      }

      // A null text keeps the previous text and colour.
      String t = editor.getDocumentHandler().getPageInfo().getText();

      if (null == t) {
        return;
      }

      // The colour is recomputed only when the error count changes: red for any errors, black for
      // none.
      count = editor.getDocumentHandler().getPageInfo().errorCount;
      if (lastCount != count) {
        lastCount = count;
        if (0 < count) {
          setColor(Color.red);
        }
        else {
          setColor(Color.black);
        }
      }

      setText(t);
    }

    public void setColor(Color color) {
      this.color = color;
    }

    public void setVisible(boolean flag) {
      visible = flag;
    }

    public void setText(String text) {
      this.text = text;
      repaintBounds();
    }

    /**
     * Before the first paint the area is a 50-pixel band at the right edge, moved to the bottom
     * when tabs are there; afterwards hitBounds is used. The repaint is widened 99 pixels to the
     * left and 1 down, e.g. an 800x600 pane with bottom tabs gives repaint(602, 550, 899, 51).
     */
    private void repaintBounds() {
      if (visible) {
        Rectangle bounds = tabs.getBounds();
        int band = 50;

        if (EditorTabbedPane.this.updateTabPlacement()) {
          bounds.y = bounds.height - band;
        }
        bounds.height = band;
        bounds.x = bounds.width - 99;

        if (null != hitBounds) {
          bounds = hitBounds;
        }
        tabs.repaint(bounds.x - 99, bounds.y, bounds.width + 99,
                     bounds.height + 1);
      }
    }

    /**
     * Keeps an 8-pixel gap between the counter and the progress display.
     */
    public void updateReservedWidth() {
      reservedWidth = 8 + tabs.progressPanel.getDisplaySize().width;
    }

    /**
     * The counter's right edge sits reservedWidth from the pane's right edge, e.g. 800 - (8 + 120)
     * = 672, and the vertical margin follows the watermark's row estimate, rounded up.
     */
    public void paintCounter(Graphics g) {
      if (null != g && visible) {
        Dimension sz = EditorTabbedPane.this.getSize();
        if (-199 == reservedWidth && null != tabs && null != tabs.progressPanel) {
          reservedWidth = 8 + tabs.progressPanel.getDisplaySize().width;
        }
        int count_extra_x = sz.width - reservedWidth;

        int count_extra_y = getFontMetrics(UIManager.getFont(
            "TabbedPane.font")).
            getHeight();
        Insets tabInsets = UIManager.getInsets("TabbedPane.tabInsets");

        count_extra_y += tabInsets.top + tabInsets.bottom + 2;
        int FontHeightDiff = count_extra_y - size.height;
        int countpanelheight = FontHeightDiff > 0 ?
            (count_extra_y - size.height + 1) / 2 : 0;
        int taboffset = 0;
        // Bottom tabs put the box bottom at pane height minus the margin minus 1 and shift the
        // text down a pixel; top tabs put it at margin plus box height, 2 pixels higher on Mac
        // look-and-feels.
        if (updateTabPlacement()) {
          taboffset = -1;
          count_extra_y = sz.height - countpanelheight;
          count_extra_y--;
        }
        else {

          if (UIManager.getLookAndFeel() != null &&
              UIManager.getLookAndFeel().getName().indexOf("Mac") != -1) {
            count_extra_y = countpanelheight + size.height;
            count_extra_y -= 2;
          }
          else {
            count_extra_y = countpanelheight + size.height;
          }

        }

        // The width follows the current text each paint, and the drawn box is kept for
        // repaintBounds.
        size.width = metrics.stringWidth(text) + 2 * padding;

        hitBounds = new Rectangle(count_extra_x - size.width,
                                  count_extra_y - size.height, size.width,
                                  size.height);

        g.setColor(UIManager.getLookAndFeelDefaults().
                   getColor("Button.background"));

        g.setColor(color);
        g.setFont(font);
        // The baseline uses the shared label font's descent, which has the same face and size as
        // this font.
        g.drawString(text, count_extra_x - size.width + padding,
                     count_extra_y - labelMetrics.getDescent() - taboffset);

        // The frame colour draws the whole box, then the border colour redraws the top and left
        // edges over it.
        g.setColor(editor.getColorScheme().getFrameColor());
        g.drawRect(count_extra_x - size.width, count_extra_y - size.height,
                   size.width,
                   size.height);

        g.setColor(editor.getColorScheme().getBorderColor());
        g.drawLine(count_extra_x - size.width, count_extra_y - size.height,
                   count_extra_x,
                   count_extra_y - size.height);
        g.drawLine(count_extra_x - size.width, count_extra_y - size.height,
                   count_extra_x - size.width, count_extra_y);
      }
    }
  }

  /**
   * Container with a card layout that shows one child at a time, chosen by the tag it was added
   * with.
   */
  static class CardContainer
      extends Container {
    CardLayout cardLayout;
    private final EditorTabbedPane this$0;

    public CardContainer(EditorTabbedPane this$0) {
      this.this$0 = this$0;
      cardLayout = new CardLayout();
      setLayout(cardLayout);
    }

    public void addCard(String tag, Component comp) {
      add(comp, tag);
    }

    public void showCard(String tag) {
      cardLayout.show(this, tag);
    }
  }

}
