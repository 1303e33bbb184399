/*
 * A bottom-tabbed pane that maps integer keys to tab components, writes a dirty source edit back
 * to the host's store when the tab with key 0 is selected, and paints a licence watermark, a black
 * top border, a progress panel and a status box over its tab strip. The host EditorSettings is
 * shared by the pane and its nested helpers, which read colours, session, store and style from it
 * on every paint. Each selection change runs stateChanged, which stores or reverts the pending
 * edit, then tells registered content listeners 102 for key 0 or 103 for any other key. dispose
 * releases the helpers and clears the references; painting or selecting afterwards reads those
 * cleared fields.
 */
package com.dallator.eop.bean.editor;

import com.dallator.eop.bean.app.EditorSettings;
import com.dallator.eop.bean.attribute.CleanupDialog;
import com.dallator.eop.bean.attribute.DialogHelper;
import com.dallator.eop.bean.attribute.ProgressPanel;
import com.dallator.eop.editor.ContentListener;
import com.dallator.eop.editor.DisplayListener;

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
import java.beans.Beans;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ActionMap;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.InsetsUIResource;
import javax.swing.plaf.TabbedPaneUI;

// TODO Move watermark and status bar code to separate panel

/**
 * The LicensedTabbedPane implements a tabbed pane that paints a licence watermark
 * and a status overlay over its tab area.
 */
public class LicensedTabbedPane extends JTabbedPane implements ChangeListener {
	/**
	 * Text drawn after the optional mode prefix in the watermark, in this pane and in FooterPanel;
	 * replaced by setBrand.
	 */
	String brand = "edit-on\u00AE JavaBean SDK by Acme Editors";
	/**
	 * Returned by getActiveKey and getCurrentComponent instead of the real selection while the
	 * host hides hidden content; -1 and null until setFallback is called.
	 */
	private int fallbackIndex = -1;
	private Component fallbackComponent = null;

	/**
	 * Card container.
	 */
	CardContainer cardPanel;
	/**
	 * Footer panel.
	 */
	FooterPanel footer;

	/**
	 * Only a bottom inset of one pixel; it is put into UIManager just for the duration of setUI.
	 */
	Insets contentInsets = new InsetsUIResource(0, 0, 1, 0);
    Class beanClass;
	/**
	 * Set back to true at the start of each stateChanged and to false when a failed store ends in
	 * a revert.
	 */
	boolean stateValid = true;
	/**
	 * Store option saved when the pane leaves the key 0 tab and restored when it returns there.
	 */
	boolean previousFlag;
	protected Hashtable entries = null;

	/**
	 * Footer keys, looked up by their string form
	 */
	Hashtable tabKeys;
	/**
	 * Maps Integer keys from addKeyedTab to their components; all key lookups and reverse lookups
	 * go through it.
	 */
	Hashtable tabComponents;

	int currentTab = 0;

	/**
	 * Latched: once the expiry text has been painted, the pane keeps painting it even if the
	 * session state changes.
	 */
	boolean demoExpired = false;

	StatusOverlay statusOverlay = null;

	EditorSettings host = null;
	SourceEditor pendingEdit;

	/**
	 * Font and metrics shared by every instance, taken from the default Toolkit so no displayed
	 * component is needed to measure text.
	 */
	static Font labelFont = null;
	static FontMetrics labelMetrics = null;
	/**
	 * Spacing in pixels: a tab label is label height + labelGap + labelBottom high, and the footer
	 * adds footerPadding to that.
	 */
	static int footerPadding = 3;
	static int labelPaddingX = 4;
	static int labelGap = 1;
	static int labelBottom = 3;

	/**
	 * Licence mode label, e.g. "Evaluation" or "Demo mode"
	 */
	static public String modeLabel = null;;

	static {
		labelFont = new Font("Helvetica", Font.PLAIN, 10);
		labelMetrics = Toolkit.getDefaultToolkit().getFontMetrics(labelFont);
	}
	/**
	 * Recomputed on every paint from the host's style, so assigning it elsewhere lasts only until
	 * the next paint.
	 */
	protected boolean showWatermark = true;
	public final static int RESULT_YES = 0;

	public final static int RESULT_NO = 1;
	private final int tabMargin = 3;

	/**
	 * Copy-on-write list: add and remove replace the Vector instead of changing it, so a dispatch
	 * loop holding the old one is not disturbed.
	 */
	private Vector editorListeners;
	ProgressPanel progress = null;
	DialogHelper viewHelper = null;

	/* record changes to data store upon tab change(s)*/
	public LicensedTabbedPane(EditorSettings host) {
		// Tabs start at the bottom; updateTabPlacement later sets the owner's placement from the
		// native-dialog setting.
		super(SwingConstants.BOTTOM);
		this.host = host;

		// remove the page navigation bindings from the shared action map
		ActionMap actionMap = this.getActionMap();
		// The page navigation actions are removed from the parent map installed by the look and
		// feel, not from this pane's own map, so the keys stop working on this pane.
		if (actionMap != null && actionMap.getParent() != null) {
			actionMap.getParent().remove("navigatePageUp");
			actionMap.getParent().remove("navigatePageDown");
		}

			// StatusOverlay registers itself as a display listener of the host session when host
			// is not null.
			progress = new ProgressPanel(host, "ExportImportProgress", this);
			statusOverlay = new StatusOverlay(host, this);

		tabComponents = new Hashtable();
		// The pane listens to its own selection, so every tab switch, including those made by
		// selectKeyedTab and revertEdit, runs stateChanged.
		this.addChangeListener(this);
	}

	/**
	 * The UIManager default is swapped in only while the UI delegate installs itself, then
	 * restored so other tabbed panes keep the old insets. progress is still null when this runs
	 * from the JTabbedPane constructor, before this class's fields are assigned, hence the check.
	 */
	public void setUI(TabbedPaneUI ui) {
		Insets oldInsets = UIManager.getInsets("TabbedPane.contentBorderInsets");
		UIManager.put("TabbedPane.contentBorderInsets", contentInsets);
		super.setUI(ui);
		UIManager.put("TabbedPane.contentBorderInsets", oldInsets);

		if (progress != null) {
			progress.applyLookAndFeel();
		}
	}

	/**
	 * Removing a listener that is absent, or when none were ever added, leaves the list untouched.
	 */
	public synchronized void removeEditorListener(ContentListener l) {
		if (editorListeners != null && editorListeners.contains(l)) {
			Vector v = (Vector)editorListeners.clone();
			v.removeElement(l);
			editorListeners = v;
		}
	}

	/**
	 * A listener already present is not added twice; the first call creates the list.
	 */
	public synchronized void addEditorListener(ContentListener l) {
		Vector v = editorListeners == null ? new Vector() : (Vector)editorListeners.clone();
		if (!v.contains(l)) {
			v.addElement(l);
			editorListeners = v;
		}
	}

	/**
	 * The field is read once into a local, so listeners added or removed during dispatch do not
	 * change this loop.
	 */
	protected void notifyEditorSwitched(int type) {
		if (editorListeners != null) {
			Vector listeners = editorListeners;
			int count = listeners.size();
			for (int i = 0; i < count; i++)
				((ContentListener)listeners.elementAt(i)).editorSwitched(type);
		}
	}

	/**
	 * The key is also passed to setEnabledAt as a tab index, so it is expected to equal the
	 * position of the new tab; a repeated key replaces the earlier mapping.
	 */
	public void addKeyedTab(String title, Component component, int key) {
		addTab(title, component);

		tabComponents.put(new Integer(key), component);
		if (host.getSession().isLocked())
			setEnabledAt(key, false);
	}

	/**
	 * Scans the keys for an equal value; when no tab has that key, nothing changes.
	 */
	public void setTabTitleByKey(int key, String title) {
		Component tabComp = null;

		for (Enumeration e = tabComponents.keys(); e.hasMoreElements();) {
			Integer k = (Integer)e.nextElement();
			if (k.intValue() == key) {
				tabComp = (Component)tabComponents.get(k);
				break;
			}
		}

		if (tabComp != null) {
			setTitleAt(indexOfComponent(tabComp), title);
		}

	}

	/**
	 * Paints the progress panel at once through getGraphics instead of waiting for a repaint;
	 * getGraphics returns null when the pane is not displayable, and then only the state is
	 * refreshed.
	 */
	public void refreshStatus() {
		progress.refresh();
		statusOverlay.updateReservedWidth();

		Graphics g = getGraphics();
		if (g != null) {
			progress.paintProgress(g);
			g.dispose();
		}
	}

	/**
	 * Removes the given component; title and key are ignored.
	 */
	public void removeKeyedTab(String title, Component component, int key) {
		// Only the tab is removed; its entry in tabComponents remains.
		remove(component);
	}

	public void setBrand(String theBrand) {
		brand = theBrand;
	}

	/**
	 * Disables every tab
	 */
	public void disableAllTabs() {
		for (int i = 0; i < getTabCount(); i++)
			setEnabledAt(i, false);
	}

	/**
	 * Enables every tab
	 */
	public void enableAllTabs() {
		for (int i = 0; i < getTabCount(); i++)
			setEnabledAt(i, true);
	}

	/**
	 * While the host hides hidden content this returns the fallback component, which is null until
	 * setFallback runs.
	 */
	public Component getCurrentComponent() {
		if (!host.isShowHidden())
			return fallbackComponent;

		return getSelectedComponent();
	}

	/**
	 * The key must be in tabComponents, and it is then used directly as the tab index; selecting a
	 * different index fires stateChanged.
	 */
	public boolean selectKeyedTab(int index) {
		Integer i = new Integer(index);

		// cannot select inexistent tab
		if (tabComponents.get(i) == null)
			return false;
		else
			setSelectedIndex(index);

		return true;
	}

	public void setFallback(int index, Component c) {
		fallbackIndex = index;
		fallbackComponent = c;
	}

	/**
	 * Reverse lookup by identity over tabComponents; returns -1 when no tab is selected or the
	 * selected tab was not added with a key.
	 */
	public int getActiveKey() {
		if (!host.isShowHidden())
			return fallbackIndex;

		Component curTab = getSelectedComponent();

		for (Enumeration e = tabComponents.keys(); e.hasMoreElements();) {
			Integer k = (Integer)e.nextElement();
			if (curTab == tabComponents.get(k))
				return k.intValue();
		}

		return -1;
	}

	/**
	 * Empty implementation
	 */
	public void onEnter() {
		return;
	}

	/**
	 * Empty implementation to be overridden by subclasses.
	 */
	public void onExit() {
	}

	/**
	 * Same reverse lookup as getActiveKey, but without the fallback, so it always reflects the
	 * real selection.
	 */
	public int getSelectedKey() {
		Component curTab = getSelectedComponent();

		for (Enumeration e = tabComponents.keys(); e.hasMoreElements();) {
			Integer k = (Integer)e.nextElement();
			if (curTab == tabComponents.get(k))
				return k.intValue();
		}

		return -1;
	}

	public void onShown() {
		return;
	}

	public void onHidden() {
		return;
	}

	/**
	 * Each helper is released and its reference cleared, so a second call skips them. If any
	 * release throws, the trace is printed and the main references are cleared anyway, but later
	 * steps in the list are skipped.
	 */
	public void dispose() {
		try {
			if (null != statusOverlay) {
				statusOverlay.detach();
				statusOverlay = null;
			}

			if (null != host)
				host = null;
			if (null != viewHelper) {
				viewHelper.release();
				viewHelper = null;
			}
			if (null != progress) {
				progress.release();
				progress = null;
			}
			if (null != tabKeys) {
				tabKeys.clear();
				tabKeys = null;
			}
			if (null != footer) {
				footer.removeAll();
				footer = null;
			}
			if (null != cardPanel) {
				cardPanel.removeAll();
				cardPanel = null;
			}
			if (null != editorListeners) {
				editorListeners.removeAllElements();
				editorListeners = null;
			}
			if (null != pendingEdit) {
				pendingEdit.dispose();
				pendingEdit = null;
			}
			tabComponents = null;
		}
		catch (Exception e) {
			e.printStackTrace();
			host = null;
			viewHelper = null;
			progress = null;
			statusOverlay = null;
		}
	}

	//*** DRAWING CODE *****************************/

	public boolean updateTabPlacement() {
	    // Sets the owner's tab placement as a side effect and returns whether native dialogs are
	    // used, which the painting code treats as "tabs at the bottom"; it runs on every paint and
	    // overlay repaint.
	    if (host.getUseNativeDialogs())
	        host.getOwner().setTabPlacementOnBottom(true);
        else
            host.getOwner().setTabPlacementOnBottom(false);

		return host.getUseNativeDialogs();
	}

	public void paint(Graphics g) {
		// Until the store is initialised nothing is painted, not even the tabs.
		if (!host.getStore().isInitialized())
			return;

		super.paint(g);

		Dimension size = getSize();

		// A licensed store style hides the watermark; design time or a missing style always shows
		// it.
		if (!Beans.isDesignTime() && (host.getStoreStyle() != null))
			showWatermark = !host.getStoreStyle().isLicensed();
        else
    		showWatermark = true;

    	if (showWatermark) {
	        g.setFont(labelFont);
	        g.setColor(host.getPreferences().getWatermarkColor());

	        String watermarkText = "";
	        String title = "";

	        // Runtime uses the style's licence mode, or "Demo mode" without a style, and design
	        // time uses "Design mode". Only "Evaluation" gets a prefix, giving "(EVALUATION) "
	        // followed by the brand. modeLabel is static, so every pane and footer overwrite the
	        // same value.
	        if (!Beans.isDesignTime()) {
	        	if (host.getStoreStyle() != null)
	        		modeLabel = host.getStoreStyle().getLicenseMode();
	        	else
	        		modeLabel = "Demo mode";
	        } else
	        	modeLabel = "Design mode";

	        if (modeLabel != null) {
	        	if (modeLabel.equals("Evaluation"))	{
	        		title = "(" + modeLabel.toUpperCase() + ") ";
    			}
	        }

    		watermarkText = title + brand;

	        // Expiry counts only while the session is not locked, but once latched the expiry text
	        // stays.
	        if ((host.getSession().isDemoExpired() && !host.getSession().isLocked()) || demoExpired) {
				demoExpired = true;
				watermarkText = "Demonstration time is over, please visit http://www.acme-editors.example for a valid license key";
	        }

	    	int x;
	    	int y;

	        // Look and feels whose name contains "Mac" get the text at x = 5; otherwise it is
	        // centred, e.g. width 600 and text width 200 give x = 200.
	        if ((UIManager.getLookAndFeel() != null) && (UIManager.getLookAndFeel().getName().indexOf("Mac") != -1))
	        	x = 5;
	        else
	        	x = (size.width - labelMetrics.stringWidth(watermarkText)) / 2;

	        // Estimated tab strip height: font height plus top and bottom tab insets plus 2, e.g.
	        // 15 + 1 + 1 + 2 = 19.
	        int tabHeight, contentHeight;
	        contentHeight = getFontMetrics(UIManager.getFont("TabbedPane.font")).getHeight();
	        Insets tabInsets = UIManager.getInsets("TabbedPane.tabInsets");
	        tabHeight = contentHeight + (tabInsets.top + tabInsets.bottom + 2);

	        // Centres the label vertically in the strip, e.g. (19 - 13) / 2 = 3; if the label is
	        // taller than the strip, half the label height is used.
	        if ((tabHeight - labelMetrics.getHeight()) > 0)
	        	y = (tabHeight - labelMetrics.getHeight()) / 2;
	        else
	        	y = labelMetrics.getHeight() / 2;

	        // At the bottom the baseline is measured up from the lower edge; at the top the ascent
	        // is added to the offset, plus 2 outside the Mac look and feel.
	        if (updateTabPlacement()) {
	        	g.drawString(watermarkText, x, size.height - y - labelMetrics.getDescent() - 2);
	        } else {
		        if ((UIManager.getLookAndFeel() != null) && (UIManager.getLookAndFeel().getName().indexOf("Mac") != -1)) {
		        	y = y + labelMetrics.getAscent();
		        } else {
		        	y = y + labelMetrics.getAscent() + 2;
			}
			g.drawString(watermarkText, x, y);
	        }
		}

        //TODO: define colors in theme
		g.setColor(host.getPreferences().getHighlightColor());
		// Single-pixel highlight and shadow corners with a black line between them along the top
		// edge.
		g.drawLine(0, 0, 0, 0);

		g.setColor(host.getPreferences().getShadowColor());
		g.drawLine(size.width - 1, 0, size.width - 1, 0);

		g.setColor(Color.black);
		g.drawLine(1, 0, size.width - 2, 0);

		// Progress is drawn over the watermark; the clip is then set to the whole pane so the
		// overlay can draw anywhere, whatever clip the progress panel left.
		progress.paintProgress(g);
		g.setClip(0, 0, size.width, size.height);
		if (null != statusOverlay)
			statusOverlay.paintOverlay(g);
	}

	public boolean isStateValid() {
		return stateValid;
	}

	/**
	 * Writes pending source edits to the store when the first tab is selected.
	 *
	 * @param e A <code>ChangeEvent</code> object
	 */
	public void stateChanged(ChangeEvent e) {
		// For key 0 a dirty pending edit is transformed and stored, with cleanup on failure; for
		// any other key the store option is saved and turned off and the session view invalidated.
		stateValid = true;

		try {
			if (getSelectedKey() == 0) {

				// The editor is fetched from the host once and kept for later switches.
				if (pendingEdit == null)
					pendingEdit = host.getEditorCore();

				if (pendingEdit != null) {
					if (pendingEdit.isDirty()) {
						String html = pendingEdit.getFullText();
						String transformed = host.getStore().transform(html);

						try {
							// With cleanup mode "always" the text is validated and then an
							// exception is thrown on purpose, so it always goes through the
							// cleanup branch below before being stored.
							if ((host.getStyleSheet() != null) && host.getStyleSheet().getCleanupMode().equals("always")) {
								host.getStyleSheet().validate(transformed);
								throw new Exception();
							} else {
								host.getStore().store(pendingEdit.getFilePath(), transformed);
							}
						} catch(Exception wf) {
							// Cleanup gets the failure message, which is null for the forced
							// exception above; if cleanup or the second store fails, a validated
							// host shows the dialog and any other host reverts the edit.
							try {
								transformed = host.getStyleSheet().cleanup(transformed, wf.getMessage());
								host.getStore().store(pendingEdit.getFilePath(), transformed);
							} catch(Exception xe) {
								if (host.isValidated()) { // display cleanup dialog
									// An aborted dialog returns at once, skipping the clear, the
									// restore of the store option and the listener notification.
									if (!confirmRecovery(transformed, xe.getMessage(), CleanupDialog.TYPE_WARNING)) // aborted
										return;
								} else { // revert the edit
									revertEdit(transformed);
									host.getSession().setActive(false);
									host.getToolbar().showError(host, xe.getMessage());
									// Returning here leaves stateValid false and notifies no
									// listeners.
									stateValid = false;
									return;
								}
							}
						}
					}
				}

				// Reached after a successful store, a confirmed dialog or when nothing was dirty.
				if (pendingEdit != null)
					pendingEdit.clear();

				host.setStoreOption(previousFlag);
			} else {
				// previousFlag is restored by the key 0 branch the next time that tab is entered.
				previousFlag = host.isStoreOpen();
				host.setStoreOption(false);
				host.getSession().invalidateView();
			}
		} catch (Exception xc) {
		}


        Object comp = tabComponents.get(currentTab + "");

		if (comp instanceof FocusListener) {
            ((FocusListener)comp).focusLost(new FocusEvent(this, FocusEvent.FOCUS_GAINED));
        }

		// When hidden content is hidden this focuses the fallback component instead of the
		// selected tab.
		getCurrentComponent().requestFocus();
		currentTab = 1;

		// 102 for key 0 and 103 for any other key; EditorScrollBar.editorSwitched answers 102 by
		// recomputing its range.
		if (getSelectedKey() == 0) // switched to source tab
			notifyEditorSwitched(102);
		else // switched to rendered document
			notifyEditorSwitched(103);
	}

    /**
     * The old text is read before switching, and selectKeyedTab(1) re-enters stateChanged, whose
     * non-zero branch overwrites previousFlag, so the flag is saved and put back around it. If the
     * store is not ready the editor keeps the new text, otherwise it reloads the old text at the
     * same path.
     */
    void revertEdit(String newText) {
		String oldText = pendingEdit.getFullText();
		boolean flag = previousFlag;
		selectKeyedTab(1);
		previousFlag = flag;

        if (!host.isStoreReady()) {
            pendingEdit.setText(newText);
        } else {
        	pendingEdit.setPathAndSource(pendingEdit.getFilePath(), oldText);
        }
    }

	/**
	 * Shows the cleanup dialog; returns false if the edit was reverted.
	 */
	boolean confirmRecovery(String xmlPageText, String errorDesc, int type) {
		// The result is read right after setVisible returns, which relies on the dialog blocking
		// until it is closed.
		CleanupDialog cde = new CleanupDialog(host, host.getLanguage().getString("CLNUDE"), errorDesc, type);
		cde.setVisible(true);

		int result = cde.getResult();

		// "Insert anyway" forces the store with a null path and reverts if that throws; "fix
		// manually" and "skip" revert; any other result lets the switch go on.
		if (result == CleanupDialog.RESULT_INSANYWAY) {
			try {
				host.getStore().forceStore(null, xmlPageText, false, false);
			} catch(Exception xe) {
				xe.printStackTrace();
				revertEdit(xmlPageText);
				host.getSession().setActive(false);
				stateValid = false;
				return false;
			}
		} else if ((result == CleanupDialog.RESULT_FIXMANUAL) || (result == CleanupDialog.RESULT_SKIP)) {
			revertEdit(xmlPageText);
			host.getSession().setActive(false);
			stateValid = false;
			return false;
		}

		return true;
	}

	/**
	 * Inner class used for footer panel coloring.
	 *
	 */
	static class BorderedPanel extends JPanel {
		/**
		 * Paints its children first, then a black line along its top edge.
		 */
		private final LicensedTabbedPane owner;
		BorderedPanel(LicensedTabbedPane owner) {
			this.owner = owner;
		}

		BorderedPanel(LicensedTabbedPane owner, LayoutManager mgr) {
			super(mgr);
			this.owner = owner;
		}

		public void paint(Graphics g) {
			super.paint(g);
			Dimension size = getSize();

            g.setColor(Color.black);
            g.drawLine(0, 0, size.width - 1, 0);
        }
	};

	/**
	 * Inner class implementing a tab label in the keyed tab pane; stores both the label
	 * text for proper drawing and the tab index
	 */
	static class TabLabel extends Rectangle {
		String label = null;
		int tabIndex;
		private final LicensedTabbedPane owner;

		/**
		 * Size comes from the shared metrics, e.g. a text width of 40 gives a width of 40 + 2 * 4
		 * = 48.
		 */
		public TabLabel(LicensedTabbedPane owner, String title, int xValue, int yValue, int tab) {
			this.owner = owner;
			label = new String(title);
			tabIndex = tab;

			x = xValue;
			y = yValue;
			height = labelMetrics.getHeight() + labelGap + labelBottom;
			width = labelMetrics.stringWidth(title) + 2 * labelPaddingX;
		}

		public int getRight() {
			return x + width;
		}

		public int getTabIndex() {
			return tabIndex;
		}

		public String getLabel() {
			return label;
		}

		public void drawTab(Graphics g, boolean selected) {
			if (selected) {
				g.setColor(owner.host.getPreferences().getSelectedTabColor());

				// A trapezoid with its top corners at 0 and width - 1 and its bottom corners 4
				// pixels further in.
				int xPoints[] = {0, 4, width - 5, width - 1};
				int yPoints[] = {0, height - 1, height - 1, 0};
				int nPoints = 4;

				g.drawPolygon(xPoints, yPoints, nPoints);
				g.fillPolygon(xPoints, yPoints, nPoints);
				g.drawLine(x, y + labelGap - 1, x, y + labelGap - 1);

				g.setColor(owner.host.getPreferences().getTabEdgeColor());
				g.drawLine(x, y + labelGap - 1, x + 4, y + height);

				g.setColor(owner.host.getPreferences().getBorderColor());
				g.drawLine(x + 4, y + height, x + width - 5, y + height);
				g.drawLine(x + width - 5, y + height, x + width - 1, y + labelGap - 1);

				g.setColor(owner.host.getPreferences().getTextColor());
			} else {
				g.setColor(owner.host.getPreferences().getBackgroundColor());
				g.setColor(owner.host.getPreferences().getTextColor());
			}

			g.setFont(labelFont);
			// Baseline sits labelBottom pixels above the label's lower edge.
			g.drawString(label, x + labelPaddingX, y + height - labelBottom);
		}
	};

	/**
	 * Inner class implementing a footer bar that paints the licence watermark.
	 */
	static class FooterPanel extends JPanel {
		SourceEditor pendingAction;
		int selectedKey;

		/**
		 * Left hand side panel
		 */
		protected JPanel westPanel;
		/**
		 * Right hand side panel
		 */
		protected JPanel eastPanel;
		/**
		 * Optional center panel.
		 */
		protected JPanel centerPanel;
		Insets padding;
		private final LicensedTabbedPane owner;

		/**
		 * Height is label height + labelGap + labelBottom + footerPadding; west and east are
		 * bordered flow panels with no horizontal gap.
		 */
		public FooterPanel(LicensedTabbedPane owner) {
			this.owner = owner;

			selectedKey = 0;
			westPanel = null;
			eastPanel = null;
			centerPanel = null;

			padding = new Insets(0, 1, 0, 1);
			setSize(
				0,
				labelMetrics.getHeight() + labelGap + labelBottom + footerPadding);
			setBackground(owner.host.getPreferences().getBackgroundColor());
			setLayout(new BorderLayout());

			// West
			FlowLayout fl = new FlowLayout(FlowLayout.LEFT);
			fl.setVgap(0);
			fl.setHgap(0);
			westPanel = new BorderedPanel(owner, fl);
			add(westPanel, BorderLayout.WEST);

			// East
			fl = new FlowLayout(FlowLayout.RIGHT);
			fl.setHgap(0);
			eastPanel = new BorderedPanel(owner, fl);

			add(eastPanel, BorderLayout.EAST);
		}

		/**
		 * Returns a placeholder title.
		 */
		public String getTitle() {
			return "Test";
		}

		/**
		 * Returns a placeholder status text.
		 */
		public String getStatusText() {
			return "Test";
		}

		/**
		 * Empty notification hook to be overwritten by subclasses.
		 */
		public void onEvent(String event, int status) {
			return;
		}

		/**
		 * Marks the footer panel to indicate something went wrong.
		 */
		public void markError(int level) {
			// The red lasts only until the next paint, which resets the west background to the
			// preference colour.
			westPanel.setBackground(Color.red);
		}

		public void paint(Graphics g) {
			super.paint(g);
			Dimension size = getSize();

			westPanel.setBackground(owner.host.getPreferences().getBackgroundColor());
			eastPanel.setBackground(owner.host.getPreferences().getBackgroundColor());
			setBackground(owner.host.getPreferences().getBackgroundColor());

			// Same licence rules as the pane's paint, but expiry here depends only on the session,
			// without the lock check or the latch.
			if (!Beans.isDesignTime() && (owner.host.getStoreStyle() != null))
				owner.showWatermark = !owner.host.getStoreStyle().isLicensed();
			else
				owner.showWatermark = true;

	    	if (owner.showWatermark) {
		        g.setFont(labelFont);
		        g.setColor(owner.host.getPreferences().getWatermarkColor());

		        String watermarkText = "";
		        String title = "";

		        if (!Beans.isDesignTime()) {
		        	if (owner.host.getStoreStyle() != null)
		        		modeLabel = owner.host.getStoreStyle().getLicenseMode();
		        	else
		        		modeLabel = "Demo mode";
		        } else
		        	modeLabel = "Design mode";

		        if (modeLabel != null) {
		        	if (modeLabel.equals("Evaluation"))	{
		        		title = "(" + modeLabel.toUpperCase() + ") ";
	    			}
		        }

	    		watermarkText = title + owner.brand;

		        if (owner.host.getSession().isDemoExpired()) {
					watermarkText = "Demonstration time is over, please visit http://www.acme-editors-de.example" +
						" for a valid license key";
				}

				// Centred horizontally; vertically, e.g. height 20, label height 13, descent 3 and
				// gap 1 give 1 + 10 + 6 - 3 = 14.
				int x = (size.width - labelMetrics.stringWidth(watermarkText)) / 2,
					y = labelGap + size.height / 2 + labelMetrics.getHeight() / 2 - labelMetrics.getDescent();
				g.drawString(watermarkText, x, y);
			}

            //TODO: define colors in theme
			g.setColor(owner.host.getPreferences().getHighlightColor());
			g.drawLine(0, 0, 0, 0);

			g.setColor(owner.host.getPreferences().getShadowColor());
			g.drawLine(size.width - 1, 0, size.width - 1, 0);

			g.setColor(Color.black);
			g.drawLine(1, 0, size.width - 2, 0);
		}

		/**
		 * Forces a repaint to reindicate current status.
		 */
		public void refresh() {
			repaint();
		}

		/**
		 * Paints without clearing the background first.
		 */
		public void update(Graphics g) {
			paint(g);
		}

		/**
		 * Tries to activate the tab of the given key.
		 * Returns true if operation was successful, false otherwise.
		 */
		public boolean selectKey(int key) {
			// Looks the key up by its string form in tabKeys and only records it; the pane's
			// selection is not changed.
			String k = new String("" + key);
			if (owner.tabKeys.get(k) == null)
				return false;
			else {
                owner.getCurrentComponent().requestFocus();
				selectedKey = key;

				return true;
			}
		}

		public int getSelectedKey() {
			return selectedKey;
		}

		public Insets getInsets() {
			return padding;
		}
	}

	/**
	 * Displays a status text box in the tab area, left of the progress panel
	 */
	class StatusOverlay implements DisplayListener, ContentListener {
		/**
		 * lastErrorCount starts at -1 so the first count always sets a colour; reservedWidth -199
		 * means not yet computed.
		 */
		boolean firstDisplay = false;
		int errorCount, lastErrorCount = -1;
		LicensedTabbedPane owner = null;
		EditorSettings host = null;
		/**
		 * width reserved for the progress panel
		 */
		int reservedWidth = -199;

		Font overlayFont = new Font("Helvetica", Font.PLAIN, 10);
		FontMetrics overlayMetrics = Toolkit.getDefaultToolkit().getFontMetrics(overlayFont);
		int overlayPadding = 5;
		/**
		 * Starting width comes from a sample string, and the constructor adds padding;
		 * paintOverlay recomputes it from the current text on each paint.
		 */
		Dimension overlaySize = new Dimension(overlayMetrics.stringWidth(" 9999/9999 "), overlayMetrics.getHeight());
		Color textColor = Color.black;
		String text = "";
		boolean overlayVisible = false;
		Rectangle bounds;

		public StatusOverlay(EditorSettings host, LicensedTabbedPane owner) {
			this.owner = owner;
			this.host = host;
			if (null == host)
				return;

			host.getSession().addDisplayListener((DisplayListener)this);
			firstDisplay = true;
			overlaySize.width += 2 * overlayPadding;
		}

		public Dimension getOverlaySize() {
			return overlaySize;
		}

		/**
		 * Our tab pane switched views: displays overlay for source editor and hides it for renderer.
		 */
		public void editorSwitched(int type) {
			// 102 shows the overlay, 103 hides it, and other values are ignored.
			if (type != 0) {
				if (102 == type)
					setOverlayVisible(true);
				else if (103 == type)
					setOverlayVisible(false);
			}
		}

		/**
		 * Cuts connections to host and editor.
		 */
		public void detach() {
			// A second call returns at once because host is already null; the overlay is hidden,
			// so later repaints draw nothing.
			if (null == host)
				return;
			if (null != host.getSession())
				host.getSession().removeDisplayListener((DisplayListener)this);
			if (null != host.getRenderer())
				host.getRenderer().removeListener(this);
			host = null;
			owner = null;

			setOverlayVisible(false);
		}

		/**
		 * Called on text change in editor, updates status text.
		 */
		public void displayChanged() {
			// No status info or a negative position detaches the overlay for good, since host is
			// cleared.
			if ((null == host.getStore().getStatusInfo()) ||
				(0 > host.getStore().getStatusInfo().position)) {
				detach();
				return;
			}
			// On the first status update the overlay also listens to the renderer and becomes
			// visible.
			if (firstDisplay) {
				firstDisplay = false;
				host.getRenderer().addListener(this);
				setOverlayVisible(true);
			}
            String text = host.getStore().getStatusInfo().getStatusText();
			if (null == text)
				return;
			errorCount = host.getStore().getStatusInfo().errorCount;

			// Colour changes only when the count changes: red for one or more errors, black for
			// none.
			if (lastErrorCount != errorCount) {
				lastErrorCount = errorCount;

				if (0 < errorCount)
					setTextColor(Color.red);
				else
					setTextColor(Color.black);
			}

			setText(text);
		}

		public void setTextColor(Color c) {
			textColor = c;
		}

		public void setOverlayVisible(boolean b) {
			overlayVisible = b;
		}

		public void setText(String t) {
			text = t;
			repaintOverlay();
		}

		/**
		 * Repaints the last painted box if there is one, otherwise a 50-pixel band at the right of
		 * the strip, widened 99 pixels to the left and 1 down.
		 */
		private void repaintOverlay() {
			if (overlayVisible) {
				Rectangle r = owner.getBounds();
				int overlayHeight = 50;

				if (updateTabPlacement()) {
					r.y = r.height - overlayHeight;
				}

				r.height = overlayHeight;
				r.x = r.width - 99;

				if (null != bounds)
					r = bounds;
				owner.repaint(r.x - 99, r.y, r.width + 99, r.height + 1);
			}
		}

		/**
		 * E.g. a progress panel 120 pixels wide reserves 128.
		 */
		public void updateReservedWidth() {
			reservedWidth = 8 + owner.progress.getProgressSize().width;
		}

		public void paintOverlay(Graphics g) {
			if ((g != null) && overlayVisible) {
				Dimension size = LicensedTabbedPane.this.getSize();
				// Computed here on first paint if refreshStatus has not done it yet.
				if (-199 == reservedWidth) {
					if (null != owner) {
						if (null != owner.progress)
							reservedWidth = 8 + owner.progress.getProgressSize().width;
					}
				}

				int x = size.width - reservedWidth;

				int tabHeight, contentHeight;
				contentHeight = getFontMetrics(UIManager.getFont("TabbedPane.font")).getHeight();
				Insets tabInsets = UIManager.getInsets("TabbedPane.tabInsets");
				tabHeight = contentHeight + (tabInsets.top + tabInsets.bottom + 2);

				// Centres the box in the strip, e.g. (19 - 13 + 1) / 2 = 3.
				int y = (tabHeight > overlaySize.height) ? ((tabHeight - overlaySize.height + 1) / 2) : 0;
				int delta = 0;

				// At the bottom y is measured up from the lower edge and becomes the box's bottom;
				// at the top the box height is added, 2 less for the Mac look and feel.
				if (updateTabPlacement()) {
					y = size.height - y;
					y--; // adjust
					delta = -1;
				} else {
			        if ((UIManager.getLookAndFeel() != null) && (UIManager.getLookAndFeel().getName().indexOf("Mac") != -1)) {
			        	y += overlaySize.height;
			        	y -= 2; // adjust
			        } else {
						y += overlaySize.height;
					}
				}

				overlaySize.width = overlayMetrics.stringWidth(text) + 2 * overlayPadding;
				// Kept so repaintOverlay can repaint exactly this box.
				bounds = new Rectangle(x - overlaySize.width,
									   y - overlaySize.height,
									   overlaySize.width,
									   overlaySize.height);

                g.setColor(UIManager.getLookAndFeelDefaults().getColor("Button.background"));

				g.setColor(textColor);
				g.setFont(overlayFont);

                // The baseline uses the pane's label metrics for the descent, not the overlay's
                // own.
                g.drawString(text, x - overlaySize.width + overlayPadding, y - labelMetrics.getDescent() - delta);
				g.setColor(host.getPreferences().getFrameColor());
				// Draws the frame, then redraws its top and left edges in the border colour.
				g.drawRect(x - overlaySize.width, y - overlaySize.height, overlaySize.width, overlaySize.height);

                g.setColor(host.getPreferences().getBorderColor());
				g.drawLine(x - overlaySize.width, y - overlaySize.height, x, y - overlaySize.height);
				g.drawLine(x - overlaySize.width, y - overlaySize.height, x - overlaySize.width, y);
			}
		}
	}

	/**
	 * Inner class implementing a container that flips between cards.
	 *
	 */
	static class CardContainer extends Container {
		/**
		 * Cards are added and shown by name; CardLayout ignores a name it does not know.
		 */
		CardLayout cards;
		private final LicensedTabbedPane owner;

		public CardContainer(LicensedTabbedPane owner) {
			this.owner = owner;
			cards = new CardLayout();
			setLayout(cards);
		}

		public void addCard(String name, Component c) {
			add(c, name);
		}

		public void showCard(String name) {
			cards.show(this, name);
		}
	}
}
