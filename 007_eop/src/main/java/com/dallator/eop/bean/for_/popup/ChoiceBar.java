/*
 * Draws a strip of trapezoid tabs, one per added item, keeps one of them selected, and reports a
 * user's tab change to registered SelectionListeners by the tab's id. addItem and removeItem keep
 * parallel label, width and id arrays via storeItem, and then lay out tab corners via
 * updateGeometry. Every tab shares one set of y values in tabYs. paint draws the unselected tabs
 * first and the selected tab last, on top. A mouse press selects the tab under the pointer and
 * notifies listeners while the owner's navigator events are suppressed.
 */
package com.dallator.eop.bean.for_.popup;

import com.dallator.eop.bean.state.EditorState;
import com.dallator.eop.editor.util.HtmlRenderUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Vector;

public class ChoiceBar extends Component implements MouseListener {

	// preferred size
	Dimension size = null;

	// constants
	final int TAB_SPACING = 6;
	final int TAB_PADDING = 7;
	final int BORDER_WIDTH = 1;
	/**
	 * Each tab is a four-corner polygon, so every row of tabBounds and the shared tabYs hold this
	 * many points.
	 */
	final int POINT_COUNT = 4;

	// geometry per tab
	private int[][] tabBounds = (int[][]) null;
	/**
	 * The y values for every tab, in the order top-left, bottom-left, bottom-right, top-right.
	 * With height 13 they are 0, 15, 15, 0. Each row of tabBounds holds the matching x values, so
	 * tabs narrow toward the bottom.
	 */
	private int[] tabYs = null;

	// other properties
	private String[] labels = null;
	private int[] widths = null;
	private int[] ids = null;
	private int height = 0;
	private int itemCount = 0;
	/**
	 * -1 means no tab is selected; addItem moves the selection to the newest tab.
	 */
	private int selectedIndex = -1;

	// listeners
	private Vector listeners = null;

	// parent
	EditorState owner = null;

	// font
	Font font = null;
	FontMetrics metrics = null;
	final int TEXT_INSET = 5;

	public ChoiceBar(EditorState owner) {
		addMouseListener(this);
		this.owner = owner;

		// set the proper font for the choicebar
		font = new Font("Arial", Font.PLAIN, 10);
		// The metrics come from the default toolkit, so label widths can be measured before the
		// component is shown.
		metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
		// Fixed tab height that sets tabYs and the preferred height, whatever the font.
		height = 13;
	}

	public void detach() {
		removeMouseListener(this);
	}

	/**
	 * Lays out only the newest tab, so storeItem must run first: this reads widths, and for the
	 * first item storeItem allocates tabBounds and tabYs. A first label 30 pixels wide has width
	 * 42, so its corners are 0, 7, 49, 56.
	 */
	private void updateGeometry() {
		// one item
		if (itemCount == 1) {
			tabBounds[0][0] = 0;
			tabBounds[0][1] = TAB_SPACING + BORDER_WIDTH;
			tabBounds[0][2] = TAB_SPACING + BORDER_WIDTH + widths[0];
			tabBounds[0][3] = tabBounds[0][2] + TAB_PADDING;
			tabYs[0] = BORDER_WIDTH - 1;
			tabYs[1] = height + BORDER_WIDTH * 2;
			tabYs[2] = tabYs[1];
			tabYs[3] = BORDER_WIDTH - 1;
		}
		// more items
		else if (itemCount > 1) {
			// Grows the rows by one, copying the first itemCount-1 rows unchanged.
			int[][] temp = new int[itemCount][POINT_COUNT];
			for (int i = 0; i < itemCount - 1; i++) {
				for (int j = 0; j < POINT_COUNT; j++) {
					temp[i][j] = tabBounds[i][j];
				}
			}
			tabBounds = temp;
			// A new tab starts at the previous tab's bottom-right corner, so neighbouring slanted
			// edges overlap. A next width of 32 after the example above gives 49, 56, 88, 95.
			tabBounds[itemCount - 1][0] = tabBounds[(itemCount - 1) - 1][2];
			tabBounds[itemCount - 1][1] = tabBounds[itemCount - 1][0] + TAB_PADDING;
			tabBounds[itemCount - 1][2] = tabBounds[itemCount - 1][1] + widths[itemCount - 1];
			tabBounds[itemCount - 1][3] = tabBounds[itemCount - 1][2] + TAB_PADDING;
		}
	}

	// manage actual storage
	public void storeItem(String label, int id) {
		// one item
		if (itemCount == 1) {
			// itemCount must already count the new item, since addItem and removeItem increment it
			// before calling. With a count of one, every array is allocated afresh and earlier
			// contents are dropped. A 30-pixel label gives width 42 and a preferred size of 57 by
			// 18.
			tabBounds = new int[1][POINT_COUNT];
			tabYs = new int[POINT_COUNT];
			widths = new int[1];
			labels = new String[1];
			ids = new int[1];
			labels[0] = label;
			widths[0] = metrics.stringWidth(label) + TAB_SPACING * 2;
			ids[0] = id;
			size = new Dimension( //
				TAB_PADDING + widths[0] + TAB_PADDING + BORDER_WIDTH, //
				height + BORDER_WIDTH * 2 + BORDER_WIDTH * 2 + BORDER_WIDTH);
		}
		// more items
		else if (itemCount > 1) {
			// Each array is exactly itemCount long, so it grows by one and keeps the earlier
			// entries.
			String[] tempLabels = new String[itemCount];
			int[] tempWidths = new int[itemCount];
			int[] tempIds = new int[itemCount];
			for (int i = 0; i < itemCount - 1; i++) {
				tempLabels[i] = labels[i];
				tempWidths[i] = widths[i];
				tempIds[i] = ids[i];
			}
			widths = tempWidths;
			labels = tempLabels;
			ids = tempIds;
			widths[itemCount - 1] = metrics.stringWidth(label) + TAB_SPACING * 2;
			// Each added tab widens the preferred size by its width plus padding and border; the
			// height stays at 18.
			size = new Dimension( //
				size.width + widths[itemCount - 1] + TAB_PADDING + BORDER_WIDTH, //
				height + BORDER_WIDTH * 2 + BORDER_WIDTH * 2 + BORDER_WIDTH);
			labels[itemCount - 1] = label;
			ids[itemCount - 1] = id;
		}
	}

	// add item (base)
	public void addItem(String label, int id) {
		// Incremented first because storeItem and updateGeometry index the new tab as itemCount-1.
		// The new tab becomes selected without notifying listeners.
		itemCount++;
		selectedIndex = itemCount - 1;
		storeItem(label, id);
		updateGeometry();
		repaint();
	}

	// remove item (base)
	public void removeItem(int id) {
		// verify existence of item
		boolean validRemove = false;
		for (int i = 0; i < itemCount; i++) {
			if (id == ids[i]) {
				validRemove = true;
				break;
			}
		}
		if (!validRemove) {
			return;
		}

		// store current item array
		String[] tempLabels = labels;
		int[] tempIds = ids;

		// clear item array
		labels = (String[]) null;
		ids = (int[]) null;
		widths = null;
		// Survivors are re-added in their old order through storeItem and updateGeometry, so their
		// geometry is recomputed. Every entry with the id is dropped, duplicates included.
		itemCount = 0;
		int removedBefore = 0;
		for (int i = 0; i < tempLabels.length; i++) {
			if (id != tempIds[i]) {
				itemCount++;
				storeItem(tempLabels[i], tempIds[i]);
				updateGeometry();
			} else if (i < selectedIndex) {
				removedBefore++;
			}
		}
		// The index shifts back by the tabs removed before it, then is pulled back when it runs
		// past the end. Three tabs with index 2 selected, remove the last: index becomes 1. With
		// none left it becomes -1.
		selectedIndex -= removedBefore;
		if (selectedIndex >= itemCount) {
			selectedIndex = itemCount - 1;
		}
		validate();
		repaint();
	}

	// change the label of an item
	public void setItemLabel(int id, String label) {
		// verify existence of item
		boolean validChange = false;
		// Only the first entry with the id is relabelled.
		for (int i = 0; i < itemCount; i++) {
			if (id == ids[i]) {
				labels[i] = label;
				widths[i] = metrics.stringWidth(label) + TAB_SPACING * 2;
				validChange = true;
				break;
			}
		}
		if (!validChange) {
			return;
		}

		// calculate and set new size to incorporate new item name text:
		int width = TAB_PADDING + widths[0] + TAB_PADDING + BORDER_WIDTH;
		int height = this.height + BORDER_WIDTH * 2 + BORDER_WIDTH * 2 + BORDER_WIDTH;

		// set geometry for first tab:
		tabBounds[0][0] = 0;
		tabBounds[0][1] = TAB_SPACING + BORDER_WIDTH;
		tabBounds[0][2] = TAB_SPACING + BORDER_WIDTH + widths[0];
		tabBounds[0][3] = tabBounds[0][2] + TAB_PADDING;
		tabYs[0] = BORDER_WIDTH - 1;
		tabYs[1] = this.height + BORDER_WIDTH * 2;
		tabYs[2] = tabYs[1];
		tabYs[3] = BORDER_WIDTH - 1;

		// set geometry for all additional tabs:
		for (int i = 1; i < itemCount; i++) {
			tabBounds[i][0] = tabBounds[i - 1][2];
			tabBounds[i][1] = tabBounds[i][0] + TAB_PADDING;
			tabBounds[i][2] = tabBounds[i][1] + widths[i];
			tabBounds[i][3] = tabBounds[i][2] + TAB_PADDING;
			// incorporate text of additional tabs into component dimension:
			width = width + TAB_PADDING + widths[i] + TAB_PADDING + BORDER_WIDTH;
		}
		this.size = new Dimension(width, height);
		validate();
		repaint();
	}

	// select item (base)
	public void selectItem(int id) {
		// An unknown id leaves the selection unchanged. No listener is notified; only a mouse
		// press does that.
		if (itemCount == 0) {
			return;
		}
		for (int i = 0; i < itemCount; i++) {
			if (ids[i] == id) {
				selectedIndex = i;
				break;
			}
		}
		repaint();
	}

	// paint manager
	public void paint(Graphics g) {
		if (itemCount == 0) {
			return;
		}
		// Starts at tab 0, so the closing line below has bounds even when the loop skips every
		// tab.
		int[] currentBounds = tabBounds[0];
		g.setFont(font);

		// draw all items
		for (int i = 0; i < itemCount; i++) {
			if (labels[i] == null) {
				continue;
			}
			// The selected tab is skipped here and drawn last in paintSelected, so it covers its
			// neighbours' overlapping edges.
			if (i == selectedIndex) {
				continue;
			}

			// paint unselected with current paint scheme
			currentBounds = tabBounds[i];
			// Colours come from the owner, so owner must still be set; dispose clears it.
			g.setColor(this.owner.getFindHandler().getCanvasColor());
			g.fillPolygon(currentBounds, tabYs, POINT_COUNT);
			g.setColor(Color.black);
			g.drawLine(currentBounds[0], tabYs[0], currentBounds[1], tabYs[1]);
			g.drawLine(currentBounds[2], tabYs[2], currentBounds[3], tabYs[3]);
			g.setColor(this.owner.getFindHandler().getDisabledTextColor());
			g.drawLine(currentBounds[1] + 1, tabYs[1], currentBounds[2] - 1, tabYs[2]);
			g.drawLine(currentBounds[2] - 1, tabYs[2], currentBounds[3] - 1, tabYs[3]);
			// The line along y 0 closes the top of an unselected tab.
			g.drawLine(currentBounds[0] + 1, 0, currentBounds[3] - 1, 0);

			g.setColor(this.owner.getFindHandler().getLightColor());
			g.drawLine(currentBounds[0] + 1, tabYs[0] + 1, currentBounds[1] + 1, tabYs[1] - 1);
			g.setColor(this.owner.getFindHandler().getTextColor());
			// Text starts TAB_SPACING right of the bottom-left corner, with the baseline one pixel
			// below the font ascent.
			g.drawString(labels[i], currentBounds[1] + TAB_SPACING, g.getFontMetrics().getAscent() + 1);
		}

		// wrap-up tab drawing with closing lines
		g.setColor(Color.black);
		// Drawn at the top-right corner of the last unselected tab painted.
		g.drawLine(currentBounds[3], 0, currentBounds[3] + 1, 0);

		// paint the selected tab last
		paintSelected(g);
	}

	public void update(Graphics g) {
		paint(g);
	}

	// manage selected tab paint
	private void paintSelected(Graphics g) {
		if (selectedIndex == -1) {
			return;
		}
		int[] currentBounds = tabBounds[selectedIndex];
		// Unlike an unselected tab, no line is drawn along y 0, so its top edge stays open.
		g.setColor(this.owner.getFindHandler().getPaperColor());
		g.fillPolygon(currentBounds, tabYs, POINT_COUNT);
		g.setColor(Color.black);
		g.drawLine(currentBounds[0], tabYs[0], currentBounds[1], tabYs[1]);
		g.drawLine(currentBounds[2], tabYs[2], currentBounds[3], tabYs[3]);
		g.setColor(this.owner.getFindHandler().getDisabledTextColor());
		g.drawLine(currentBounds[1] + 1, tabYs[1], currentBounds[2] - 1, tabYs[2]);
		g.setColor(this.owner.getFindHandler().getTextColor());
		g.drawString(
			labels[selectedIndex],
			currentBounds[1] + TAB_SPACING,
			g.getFontMetrics().getAscent() + 1);
	}

	// get id of currently selected item
	public int getSelectedId() {
		if (selectedIndex == -1) {
			return -1;
		}
		return ids[selectedIndex];
	}

	// get currently selected item
	public String getSelectedLabel() {
		// Needs a valid selection; unlike getSelectedId there is no -1 check, so with no tab
		// selected the array access fails.
		return labels[selectedIndex];
	}

	// preferred size
	public Dimension getPreferredSize() {
		// Null until the first item is stored.
		return size;
	}

	// override mouse behaviors
	public void mousePressed(MouseEvent evt) {
		if (selectedIndex == -1) {
			return;
		}

		// seek selected
		if (HtmlRenderUtil.isPointInPolygon(tabBounds[selectedIndex], tabYs, evt.getPoint())) {
			return;
		}

		// seek to match click
		int i = 0;
		// The first tab in index order that contains the point wins, so an overlap between two
		// unselected tabs goes to the lower index.
		for (i = 0; i < itemCount; i++) {
			if (HtmlRenderUtil.isPointInPolygon(tabBounds[i], tabYs, evt.getPoint())) {
				break;
			}
		}

		// A press outside every tab does nothing. Listeners receive the tab's id, not its index.
		if (i < itemCount) {
			selectedIndex = i;
			repaint();
			fireSelectionChanged(ids[selectedIndex]);
		}
	}

	// ignore
	public void mouseClicked(MouseEvent evt) {
	}

	public void mouseEntered(MouseEvent evt) {
	}

	public void mouseExited(MouseEvent evt) {
	}

	public void mouseReleased(MouseEvent evt) {
	}



	// add selection listener
	public void addSelectionListener(SelectionListener listener) {
		if (listeners == null) {
			listeners = new Vector();
		}
		// The same listener can be added twice, and it is then notified twice.
		listeners.addElement(listener);
	}

	// remove selection listener
	public void removeSelectionListener(SelectionListener listener) {
		if (listeners == null || listeners.isEmpty()) {
			return;
		}
		// Repeats until every copy of the listener is gone.
		while (listeners.removeElement(listener)) {
		}
	}

	// fire selection listeners
	protected void fireSelectionChanged(int index) {
		if (listeners == null) {
			return;
		}
		if (listeners.isEmpty()) {
			return;
		}

		// suppress navigator events while the listeners are notified
		owner.getNavigator().suppressEvents(true);
		// notify all listeners
		Enumeration elements = listeners.elements();
		while (elements.hasMoreElements()) {
			((SelectionListener) elements.nextElement()).selectionChanged(index);
		}
		owner.getNavigator().suppressEvents(false);
	}

	public void dispose() {
		try {
			if (owner != null) {
				owner = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			owner = null;
		}
	}
}
