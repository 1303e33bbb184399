/*
 * Wraps a single EditorPanel in an AWT container with a CardLayout and forwards most calls to it:
 * listener registration, sizing, popup menus, focus, eval thread control and document access.
 * Several wrapper names differ from the method they call. For example, setZoom sets the panel's Y,
 * getScrollY returns its content height, and isPageLoaded returns its focus state. The read-only
 * flag only gates setEditable, and the stored selection and text colors are not read within this
 * class. After dispose the panel reference is null, so any later forwarding call throws
 * NullPointerException.
 */
package com.dallator.eop.editor;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public class PagePanel extends Container {
	EditorPanel pageView = null;
	Color background = Color.lightGray;
	Color foreground = Color.black;
	boolean loaded = true;
	boolean readOnly = false;

	/**
	 * Any exception from the EditorPanel constructor propagates out of this constructor.
	 */
	public PagePanel() throws Exception {
		pageView = new EditorPanel();
		loaded = true;
		setLayout(new CardLayout());
		add(pageView, "pagePane");
	}

	public void loadPage(String url, String targetUrl) throws Exception {
		loaded = true;
		// If activateLicense throws, loaded becomes false and the exception is rethrown after a
		// repaint, so the layout step below runs only on success.
		try {
			pageView.activateLicense(url, targetUrl);
		} catch (Exception e) {
			loaded = false;
			repaint();
			throw e;
		}
		if (loaded) {
			// Installs a fresh CardLayout and adds pageView again under the same name. AWT removes
			// a component from its current parent before adding it, so it remains a single child.
			setLayout(new CardLayout());
			add(pageView, "pagePane");
		}
	}

	public void removeMouseListener(MouseListener l) {
		pageView.removeMouseListener(l);
	}

	public void addMouseListener(MouseListener l) {
		pageView.addMouseListener(l);
	}

	public void removeMouseMotionListener(MouseMotionListener l) {
		pageView.removeMouseMotionListener(l);
	}

	public void addMouseMotionListener(MouseMotionListener l) {
		pageView.addMouseMotionListener(l);
	}

	public void removeKeyListener(KeyListener l) {
		pageView.removeKeyListener(l);
	}

	public void addKeyListener(KeyListener l) {
		pageView.addKeyListener(l);
	}

	public void removeDisplayChangedListener(DisplayChangedListener l) {
		pageView.removeDisplayChangedListener(l);
	}

	public void addDisplayChangedListener(DisplayChangedListener l) {
		pageView.addDisplayChangedListener(l);
	}

	public void addTimerListener(FlagChangedListener l) {
		pageView.addScrollListener(l);
	}

	public void removeTimerListener(FlagChangedListener l) {
		pageView.removeScrollListener(l);
	}

	public void addPositionListener(IPositionListener l) {
		pageView.addPositionListener(l);
	}

	public void removePositionListener(IPositionListener l) {
		pageView.removePositionListener(l);
	}

	public void setZoom(int zoom) {
		pageView.setY(zoom);
	}

	public void setPageSize(Dimension size) {
		pageView.setContentSize(size);
	}

	public int getScrollX() {
		return pageView.getY();
	}

	public int getScrollY() {
		return pageView.getContentHeight();
	}

	public int getViewWidth() {
		return pageView.getVisibleHeight();
	}

	public boolean isPageLoaded() {
		return pageView.isFocused();
	}

	public void setGridVisible(boolean visible) {
		pageView.refreshDisplay(visible);
	}

	public void setPopupMenu(PopupMenu popup) {
		pageView.showPopupMenu(popup);
	}

	public void removePopupMenu(PopupMenu popup) {
		pageView.hidePopupMenu(popup);
	}

	public void setRulersVisible(boolean visible) {
		pageView.setInteractive(visible);
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setEditable(boolean editable) {
		// A read-only panel refuses only enabling. With readOnly true, editable true returns
		// without a call, while editable false still calls setCaretListening(false).
		if (readOnly && editable) {
			return;
		}
		pageView.setCaretListening(editable);
	}

	public DocumentEditor getDocument() {
		return pageView.getDocument();
	}

	public void requestFocus() {
		pageView.requestFocus();
	}

	public void refresh() {
		pageView.hideCanvas();
	}

	public void setSelectionColor(Color color) {
		background = color;
	}

	public void setTextColor(Color color) {
		foreground = color;
	}

	public boolean isSelectionActive() {
		// Reads pageView's controller field directly, so that controller must not be null.
		return pageView.controller.getTemplate();
	}

	public void setPageBackground(Color color) {
		pageView.setBackground(color);
	}

	public Dimension getPageSize() {
		// Returns the field object itself, not a copy, so a caller that changes it changes the
		// panel's state.
		return pageView.layoutListener.size;
	}

	public Rectangle getBounds2() {
		return pageView.visibleBounds;
	}

	public void startEvaluation() {
		pageView.startEvalThread();
	}

	public void repaintAll() {
		pageView.stopEvalThread();
	}

	public void setVerticalScrollbar(Scrollbar scrollbar) {
		pageView.setVerticalScrollbar(scrollbar);
	}

	public void updateLayout() {
		pageView.activate();
	}

	public void dispose() {
		// Children are removed before pageView is disposed and cleared.
		removeAll();
		pageView.dispose();
		pageView = null;
	}
}
