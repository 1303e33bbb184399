package com.dallator.eop.bean.editor;

import com.dallator.eop.editor.ContentListener;
import com.dallator.eop.editor.DisplayListener;
import com.dallator.eop.editor.EditorCanvas;

import java.awt.Dimension;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JScrollBar;
import javax.swing.SwingConstants;

/**
 * Implements a scrollbar handling the view scrolling of 
 * <code>com.dallator.eop.editor.EditorCanvas</code>
 */
public class EditorScrollBar extends JScrollBar implements AdjustmentListener, DisplayListener, ContentListener {
	protected EditorCanvas editor = null;
	protected int scrollPosition = 0;
	private int totalSize = 0, visibleSize = 0;

	public EditorScrollBar(EditorCanvas editor, int size, int pos) {
		this();
		setEditor(editor);

		// The canvas gets a back reference so it can size and query this bar.
		editor.setScrollBar((JScrollBar)this);
	}

	public EditorScrollBar() {
		// Hidden with a zero range until the first displayChanged after layout.
		super(SwingConstants.HORIZONTAL, 0, 0, 0, 0);
		setVisible(false);
		addAdjustmentListener(this);

		setUnitIncrement(10);
	}

	public void setEditor(EditorCanvas newCanvas) {
		if (editor != null)
			editor.removeDisplayListener(this);
		editor = newCanvas;
		editor.addDisplayListener((DisplayListener)this);
	}

	/**
	 * Notifies scrollbar of editor switch so we can update it if to be activated.
	 */
	public void editorSwitched(int type) {
		if (type == 102)
			displayChanged();
	}

	public synchronized void displayChanged() {
		// Extents are meaningless before the canvas is laid out, so updates are ignored until
		// then.
		if (!editor.isLaidOut())
			return;

		visibleSize = editor.getVisibleExtent();
		totalSize = editor.getContentExtent();
		scrollPosition = editor.getScrollPosition();

		if (totalSize <= visibleSize) { // no scrolling required
			if (isVisible()) {
				setVisible(false);
				revalidate();
				// A zero size tells the canvas to take back the space the bar occupied.
				notifyResize(new Dimension(0, 0));
				clampPosition();
			}
		} else { // show scroll bar
			if (!isVisible()) {
				// Block scrolling moves 90% of a page, e.g. visible 500 gives 450.
				setBlockIncrement(visibleSize * 9 / 10);
				setVisible(true);
				revalidate();
				notifyResize(getSize());
			}

			// When extent and maximum are unchanged, only the value is synced and setValues is
			// skipped.
			if (getVisibleAmount() == visibleSize) {
				if (getMaximum() == totalSize) {
					if (getValue() != scrollPosition) {
						setValue(scrollPosition);
						clampPosition();
					}
					return;
				}
			} else
			    setBlockIncrement(visibleSize * 9 / 10);

			setValues(scrollPosition, visibleSize, 0, totalSize);

			clampPosition();
		}
	}

	private void clampPosition() {
		// Position 0 is never clamped. E.g. total 1000, visible 400, position 700 is clamped to
		// 600.
		if ((scrollPosition != 0) && (scrollPosition > (totalSize - visibleSize))) {
			scrollPosition = totalSize - visibleSize;
			setValue(scrollPosition);
			notifyScroll();
		}
	}

	/**
	 * Scrolls the component to the given position. Invoked whenever the user manually scrolls.
	 */
	public synchronized void adjustmentValueChanged(AdjustmentEvent evt) {
		// Ignores changes that already match the canvas, such as values set from displayChanged,
		// so they are not sent back.
		if (editor.getScrollPosition() == getValue())
			return;

		notifyScroll();
	}

	/**
	 * Informs the canvas to scroll the view to the current scrollbar position.
	 */
	private void notifyScroll() {
		// Failures while scrolling the canvas are ignored.
		try {
			editor.scrollTo(getValue());
		} catch (Exception e) {
		}
	}

	/**
	 * Prepares the canvas to receive another dimension.
	 */
	private void notifyResize(Dimension d) {
		try {
			editor.setScrollBarSize(d);
		} catch (Exception e) {
		}
	}

	/**
	 * Cuts the link to the editor.
	 */
	public void detachEditor() {
		// The display listener is removed and the reference cleared. Display or adjustment events
		// must not reach this bar afterwards, since their handlers read editor.
		if (editor != null)
			editor.removeDisplayListener(this);
		editor = null;
	}
}
