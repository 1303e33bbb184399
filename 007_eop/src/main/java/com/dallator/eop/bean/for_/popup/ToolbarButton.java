/*
 * Provides an image button for toolbars: it draws a raised border while hovered, a sunken, shifted
 * image while pressed, and a grayscale image while disabled. The mouse handlers set the pressed
 * and idle flags and repaint, and enter and exit events are passed on to an optional parent
 * button. setValue and getValue are hooks that do nothing here; subclasses such as
 * ColorSwatchButton override them.
 */
package com.dallator.eop.bean.for_.popup;

import com.dallator.eop.editor.ColorScheme;
import com.dallator.eop.editor.util.HtmlRenderUtil;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.util.Vector;

public class ToolbarButton extends Component implements MouseListener {

	// ui handler
	protected ColorScheme editor = null;

	// items
	protected Vector children;

	// state
	protected String label;
	protected Image image;
	protected int padding;
	protected boolean pressed = false;
	protected boolean idle = true;
	protected boolean disabled = false;
	protected boolean selectable = true;

	// appearance
	protected Color tint = null;
	protected Dimension preferredSize = null;
	Image disabledImage = null;
	Graphics graphics;

	// mouse event forwarding
	ToolbarButton parent = null;
	boolean forwarding = false;

	/**
	 * The image should already be loaded: Image.getWidth(null) returns -1 while the size is
	 * unknown, which would shrink the button. With padding 3, a 16x16 image gives a 22x22 button.
	 */
	public ToolbarButton(ColorScheme editor, Image image, String label, boolean whiteBG) {
		this.editor = editor;
		this.image = image;
		this.label = label;
		// The selection background is passed as the tint when making the grayscale disabled image.
		tint = this.editor.getSelectionBackground();
		if (whiteBG) setBackground(editor.getWindowColor());
		padding = 3;
		int width = image.getWidth(null) + (padding * 2);
		int height = image.getHeight(null) + (padding * 2);
		preferredSize = new Dimension(width, height);
		setSize(width, height);

		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
		enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);
		enableEvents(AWTEvent.KEY_EVENT_MASK);
		addMouseListener(this);
		addMouseMotionListener(new MouseMotionForwarder(this));
		disabledImage = HtmlRenderUtil.grayscaleImage(this, image, tint);
	}

	public ToolbarButton(ColorScheme editor, Image image, String label) {
		this(editor, image, label, true);
	}

	public Dimension getPreferredSize() {
		return preferredSize;
	}

	private void clearBackground(Graphics g) {
		Dimension dim = this.getSize();
		g.clearRect(0, 0, dim.width, dim.height);
	}

	public void paint(Graphics g) {
		super.paint(g);
		Dimension dim = this.getSize();
		// Rebuilds the disabled image if it has been cleared, for example by dispose.
		if (disabled && (disabledImage == null)) {
			disabledImage = HtmlRenderUtil.grayscaleImage(this, image, tint);
		}

		// A pressed button shifts its image one pixel down and right. Only an enabled one gets the
		// sunken border.
		if (pressed) {
			// draw button/image pressed
			if (disabled) {
				// Switches back to overwrite mode so the grayscale image is not drawn in an XOR
				// mode left on the Graphics.
				g.setPaintMode();
				g.drawImage(disabledImage, padding+1, padding+1, null);
			} else {
				g.drawImage(image, padding+1, padding+1, this);
				drawBorder(g, dim, true);
			}
		} else {
			if (disabled) {
				g.setPaintMode();
				g.drawImage(disabledImage, padding, padding, this);
			} else {
				g.drawImage(image, padding, padding, this);
			}
			// draw button idle
			if (!idle && !disabled) {
				drawBorder(g, dim, false);
			}
		}
	}

	public Component asComponent() {
		return this;
	}

	public String getLabel() {
		return label;
	}

	public void setValue(Object obj) {
		;
	}

	public Object getValue() {
		return null;
	}

	public void mouseEntered(MouseEvent evt) {
		if (!isEnabled()) return;
		Dimension dim = this.getSize();
		// The border is drawn at once through getGraphics rather than by a later repaint.
		Graphics g = getGraphics();
		drawBorder(g, dim, false);
		g.dispose();
		idle = false;
		ToolbarButton parent = getParentItem();
		if (parent != null) {
			// The flag stops forwarding loops: a parent called from this button sees the flag set
			// and does not call back.
			forwarding = true;
			if (!parent.forwarding) parent.mouseEntered(evt);
			forwarding = false;
		}
	}

	public void mouseExited(MouseEvent evt) {
		if (!isEnabled()) return;
		ToolbarButton parent = getParentItem();
		if (parent != null) {
			forwarding = true;
			if (!parent.forwarding) parent.mouseExited(evt);
			forwarding = false;
		}
		// Marks the button idle and repaints, which removes the hover border.
		idle = true;
		repaint();
	}
	public void mouseClicked(MouseEvent evt) {}

	// handle clicks
	public void mousePressed(MouseEvent evt) {
		if (!isEnabled()) return;
		pressed = true;
		repaint();
	}

	public void mouseReleased(MouseEvent evt) {
		if (!isEnabled()) return;
		Dimension dim = this.getSize();
		Graphics g = getGraphics();
		pressed = false;
		// Redraws at once; the rect is cleared first because paint itself does not erase.
		clearBackground(g);
		paint(g);
		if (!idle) {
			drawBorder(g, dim, false);
		}
		g.dispose();
		// a release inside the button is checked against the editor's timeout
		Point click = evt.getPoint();
		// The rectangle sits at the origin, matching the event's component-local point.
		Rectangle rect = new Rectangle(dim.width, dim.height);
		if (rect.contains(click) && !editor.checkTimeout(evt.getWhen())) {
			return;
		}
	}

	public void setParent(ToolbarButton parent) {
		this.parent = parent;
	}
	public ToolbarButton getParentItem() {
		return parent;
	}

	protected void drawBorder(Graphics g, Dimension dim, boolean down) {
		// Raised: highlight on the top and left, shadow on the right and bottom. Down swaps the
		// two colours.
		if (!down) {
			g.setColor(editor.getHighlightColor());
			g.drawLine(0, dim.height-1, 0, 0);
			g.drawLine(0, 0, dim.width-1, 0);
			g.setColor(editor.getShadowColor());
			g.drawLine(dim.width-1, 1, dim.width-1, dim.height-1);
			g.drawLine(dim.width-1, dim.height-1, 1, dim.height-1);
		} else {
			g.setColor(editor.getShadowColor());
			g.drawLine(0, dim.height-1, 0, 0);
			g.drawLine(0, 0, dim.width-1, 0);
			g.setColor(editor.getHighlightColor());
			g.drawLine(dim.width-1, 1, dim.width-1, dim.height-1);
			g.drawLine(dim.width-1, dim.height-1, 1, dim.height-1);
		}
	}

	public void setSelectable(boolean selectable) {
		// Turning selection off on an enabled button sends the DISABLE command, which only
		// subclasses act on. Turning it back on does not re-enable the button.
		if (!disabled && !selectable) {
			setValue("DISABLE");
		}
		this.selectable = selectable;
	}

	public boolean getSelectable() {
		return selectable;
	}

	public void dispose() {
		// Releases the image's resources and drops references, so the button should not be painted
		// afterwards.
		image.flush();
		editor = null;
		children = null;
		label = null;
		disabledImage = null;
		graphics = null;
	}

	static class MouseMotionForwarder extends MouseMotionAdapter {
		private final ToolbarButton outer;
		MouseMotionForwarder(ToolbarButton outer) { this.outer = outer; }
		public void mouseMoved(MouseEvent me) {
		}
	}
}
