/*
 * Declares the viewport contract: scrolling to a rectangle with optional flags, start, stop and
 * reset, bounds and visible area, speed, blink and auto-scroll settings, and the EditorPanel.Mode
 * it uses.
 */
package com.dallator.eop.editor;

import java.awt.Point;
import java.awt.Rectangle;

public interface Viewport {
	public void stop ();
	public void scrollTo (Rectangle r);
	public void scrollToAnimated (Rectangle r, boolean a);
	public void scrollToWithOptions (Rectangle r, boolean a, boolean b);
	public void setMode (EditorPanel.Mode mode);
	public void setEnabled (boolean b);
	public void setSpeed (int i);
	public void setBounds (int x, int y, int width, int height);
	public Rectangle getVisibleArea ();
	public void setBlink (boolean b);
	public void reset ();
	public void setAutoScroll (boolean b);	
	public boolean isVisible ();
	public Point getPosition ();
	public boolean isActive ();
	public void repaint ();
	public void start ();	
}
