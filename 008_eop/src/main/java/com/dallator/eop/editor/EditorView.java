/*
 * Swing component that holds a single DocumentEditor as the only card of a CardLayout and offers
 * it through the EditorSurface interface. Nearly every method forwards to the inner editor, often
 * under a different method name, so what an interface call does is decided by the inner method it
 * reaches. The view itself keeps only the read-only flag, two colours and a suspended flag.
 * release disposes the inner editor and sets pageView to null.
 */
package com.dallator.eop.editor;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.swing.JComponent;
import javax.swing.JScrollBar;

public class EditorView extends JComponent implements Accessible, EditorSurface {
	/**
	 * Inner editor that receives every listener and forwarded call; it becomes null only through
	 * release.
	 */
	DocumentEditor pageView = null;
	Color backgroundColor = Color.lightGray;
	Color foregroundColor = Color.black;
	boolean readOnly = false;
	boolean suspended = false;

	/**
	 * Builds the inner editor, which may throw, and shows it as the only card.
	 */
	public EditorView() throws Exception {
		pageView = new DocumentEditor();

		setLayout(new CardLayout());
		add(pageView, "pagePane");
	}
	
	@Override
	public AccessibleContext getAccessibleContext() {
		// Built on first request and cleared by release.
		if (accessibleContext == null) {
			accessibleContext = new AccessibleEditorView(this);
		}
		return accessibleContext;
	}

	static class AccessibleEditorView extends JComponent.AccessibleJComponent {
		AccessibleEditorView(EditorView component) {
			// AccessibleJComponent is an inner class of JComponent, so its constructor has to be
			// invoked on a given JComponent instance, here the view.
			component.super();
		}
	}

	/**
	 * Passes both strings to the inner editor; if that throws, the view is repainted and the same
	 * exception is rethrown unchanged.
	 */
	public void load(String company, String license) throws Exception {
		try {
			pageView.applyLicense(company, license);
		}
		catch (Exception e) {
			repaint();
			throw e;
		}
	}
	
	@Override
	public void removeMouseListener(MouseListener listener) {
		// After release pageView is null, and this removal then simply returns.
		if (pageView == null) {
			return;
		}
		
		pageView.removeMouseListener(listener);
	}

	@Override
	public void addMouseListener(MouseListener listener) {
		// The listener is registered on the inner editor, so the events it receives have the inner
		// editor, not this view, as their source.
		pageView.addMouseListener(listener);
	}

	@Override
	public void removeMouseMotionListener(MouseMotionListener listener) {
		if (pageView == null) {
			return;
		}
		
		pageView.removeMouseMotionListener(listener);
	}

	@Override
	public void addMouseMotionListener(MouseMotionListener listener) {
		pageView.addMouseMotionListener(listener);
	}
	
	@Override
	public void removeKeyListener(KeyListener listener) {
		pageView.removeKeyListener(listener);
	}
	
	@Override
	public void addKeyListener(KeyListener listener) {
		pageView.addKeyListener(listener);
	}

	@Override
	public void setState(CanvasEventHandler listener) {
		// Null-checked, so it can still be called after release.
		if (null != pageView)
			pageView.setState(listener);
	}

	@Override
	public void addState(CanvasEventHandler listener) {
		pageView.addState(listener);
	}
	
	@Override
	public void addEditListener(EditListener listener) {
		pageView.addEditListener(listener);
	}
	
	@Override
	public void removeEditListener(EditListener listener) {
		pageView.removeEditListener(listener);
	}

	@Override
	public void addSelectionListener(PositionListener listener) {
		pageView.addCaretListener(listener);
	}
	
	@Override
	public void removeSelectionListener(PositionListener listener) {
		pageView.removeCaretListener(listener);
	}

	@Override
	public void setZoom(int zoomLevel) {
		pageView.setVerticalOffset(zoomLevel);
	}
	
	@Override
	public void setPageSize(Dimension size) {
		pageView.setPageSize(size);
	}
	
	@Override
	public int getCurrentPage() {
		return pageView.getViewY();
	}
	
	@Override
	public int getPageCount() {
		return pageView.getContentHeight();
	}
	
	@Override
	public int getZoomLevel() {
		return pageView.getViewHeight();
	}
	
	@Override
	public boolean isModified() {
		return pageView.hasPendingKeys();
	}
	
	@Override
	public void setGridVisible(boolean visible) {
		pageView.setKeyDepth(visible);
	}
	
	@Override
	public void attachPopupMenu(PopupMenu menu) {
		pageView.attachPopupMenu(menu);
	}

	@Override
	public void detachPopupMenu(PopupMenu menu) {
		pageView.detachPopupMenu(menu);
	}
	
	@Override
	public void setSelectionEnabled(boolean enabled) {
		pageView.setEnabledFlag(enabled);
	}
	
	@Override
	public void setReadOnly(boolean readOnly) {
		// Only stores the flag; it affects the next setActive call and doesn't turn off editing
		// that is already on.
		this.readOnly = readOnly;
	}
	
	@Override
	public void setRulersVisible(boolean visible) {
		pageView.setMouseEnabled(visible);
	}

	@Override
	public boolean isEditable() {
		return pageView.isEditable();
	}

	@Override
	public boolean isReadOnly() {
		return readOnly;
	}

	@Override
	public void setActive(boolean flag) {
		// In read-only mode a request to turn editing on is ignored, while a request to turn it
		// off always passes through.
		if (readOnly && flag)
			return;
		pageView.setEditing(flag);
	}

	@Override
	public DocumentEditor2 getEditorState() {
		return pageView.getDocumentController();
	}

	@Override
	public void requestFocus() {
		pageView.requestFocus();
	}
	
	@Override
	public void refresh() {
		pageView.refresh();
	}
	
	@Override
	public void setBackgroundColor(Color bgColor) {
		this.backgroundColor = bgColor;
	}
	
	@Override
	public void setForegroundColor(Color fgColor) {
		this.foregroundColor = fgColor;
	}
	
	@Override
	public boolean hasSelection() {
		// Reads the inner editor's controller field directly.
		return pageView.controller.hasSelection();
	}
	
	@Override
	public void setPageBackground(Color pageBgColor) {
		pageView.setBackground(pageBgColor);
	}
	
	@Override
	public Dimension getPageSize() {
		// Returns the inner editor's own object without copying it here, so the caller shares it.
		return pageView.sizeHolder.size;
	}
	
	@Override
	public Rectangle getVisibleBounds() {
		// Also returned without copying, so changes to the rectangle affect the inner editor's
		// field.
		return pageView.viewRect;
	}
	
	@Override
	public void clearSelection() {
		pageView.startEvaluationThread();
	}
	
	@Override
	public void undo() {
		pageView.stopEvaluationThread();
	}

	@Override
	public void setScrollBar(JScrollBar vScroll) {
		pageView.setScrollBar(vScroll);
	}

	@Override
	public void redo() {
		pageView.stopRendering();
	}
	
	@Override
	public void flush() {
		pageView.paintOffscreen();
	}
	
	@Override
	public void editorSwitched(int lastEditedPage) {
		pageView.setZoom(lastEditedPage);
	}
	
	public void release() {
		// Takes the inner editor out of the layout and drops the accessible context before
		// disposing the editor; afterwards only the null-checked methods, setState and the two
		// mouse-listener removals, can still be called.
		removeAll();
		accessibleContext = null;
		
		if (pageView != null) {
			pageView.dispose();
			pageView = null;
		}
	}
}
