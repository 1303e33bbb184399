/*
 * Declares the operations an editor view offers: its canvas and viewport, refreshing and scrolling
 * to document segments, and registering mouse, key, display, scroll and position listeners. It
 * also covers content and scroll sizing, popup menus, an eval thread with its image buffers,
 * disposal and document access. The interface holds only signatures, so every behavior comes from
 * the implementing class.
 */
package com.dallator.eop.editor;

import com.dallator.eop.editor.document.Segment;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.PopupMenu;
import java.awt.Scrollbar;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public interface EditorView {

	public void setCaretListening(boolean listening);

	public void setInteractive(boolean active);

	public boolean isActive();

	/**
	 * Returns the canvas component.
	 */
	public Component getCanvas();

	public void setBackground(Color color);

	/**
	 * Returns the current viewport.
	 */
	public Viewport getViewport();

	public void refresh();

	public void refresh(boolean hasChanged);

	public void scrollToRange(Segment range);

	public void scrollToRange(Segment range, boolean animated);

	public void updateView(Segment box, boolean blink, boolean scroll,
			boolean hide);

	public void removeMouseListener(MouseListener listener);

	public void addMouseListener(MouseListener listener);

	public void removeMouseMotionListener(MouseMotionListener listener);

	public void addMouseMotionListener(MouseMotionListener listener);

	public void removeKeyListener(KeyListener listener);

	public void addKeyListener(KeyListener listener);

	public void removeDisplayChangedListener(DisplayChangedListener listener);

	public void addDisplayChangedListener(DisplayChangedListener listener);

	public void removeScrollListener(FlagChangedListener listener);

	public void addScrollListener(FlagChangedListener listener);

	public void addPositionListener(IPositionListener l);

	public void removePositionListener(IPositionListener l);

	/**
	 * PagePanel routes its setZoom through setY and its getScrollX through getY.
	 */
	public void setY(int y);

	public void setContentSize(Dimension contentSize);

	public void setVerticalScrollbar(Scrollbar v);

	public int getY();

	public int getContentHeight();

	public int getVisibleHeight();

	public boolean isFocused();

	public void refreshDisplay(boolean focus);

	public void showPopupMenu(PopupMenu popupMenu);

	public void hidePopupMenu(PopupMenu popupMenu);

	/**
	 * PagePanel's startEvaluation calls this, and its repaintAll calls stopEvalThread.
	 */
	public void startEvalThread();

	public void stopEvalThread();

	public void setEvalPainted(boolean painted);

	public Image getEvalImage();

	public Image getEvalBuffer();

	public Image getBackBuffer();

	public boolean isEvalPainted();

	public void dispose();

	DocumentEditor getDocument();

}
