package com.dallator.eop.bean.attribute;

import com.dallator.eop.editor.ColorScheme;
import com.dallator.eop.editor.util.StyleImageUtil;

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

/**
 * Image button painted with a raised or sunken border.
 */

public class ImageButton 			extends Component
			 				 implements MouseListener {
	/** color scheme used for painting */
	protected ColorScheme	theme = null;

	/** collection of items */
	protected Vector	items;

	/** optional label string */
	protected String	label;

	/** image drawn into canvas */
	protected Image		image;

	/** padding space between image in button borders */
	protected int		padding;

	/** button pressed state, full sunken */
	protected boolean	pressed	= false;

	/** button at rest state, max elevation */
	protected boolean	raised	= true;

	/** paint the grayscale image instead of the normal one */
	protected boolean   active = false;

	/** enabled state set by setEnabledState */
	protected boolean   enabled = true;

	/** base color of the grayscale image */
	protected Color		baseColor = null;

	/** command button preferred size in pixels */
	protected Dimension	preferredSize = null;
	
	/** cached image as grayscale */
	Image cachedImage = null;
	
	/** graphics context, cleared on release */
	Graphics graphics;

	/** owner button that receives forwarded mouse enter and exit events */
	ImageButton owner = null;

	/** guards against forwarding events back and forth */
	boolean forwarding = false;

	/**
	 * theme and image must not be null; the colors, preferred size and grayscale copy are all
	 * derived from them here.
	 */
	public ImageButton(ColorScheme theme, Image image, String title, boolean isBackground) {

		this.theme = theme;

		this.image = image;

		this.label = title;

		/** initialize colors */
		baseColor = theme.getLightestColor();

		/** if button has a panel as background */
		if (isBackground) {
			setBackground(theme.getPanelColor());
		}

		padding = 3;

		/** allocate desired size */
		int textWidth = image.getWidth(null) + padding * 2;
		int textHeight = image.getHeight(null) + padding * 2;
		preferredSize = new Dimension(textWidth, textHeight);
		setSize(textWidth, textHeight);

		/** set component's behaviour */
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
		enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);

		/** enable key events */
		enableEvents(AWTEvent.KEY_EVENT_MASK);
		addMouseListener(this);
		addMouseMotionListener(new MouseMoveAdapter());

		// The grayscale copy is built up front; paint rebuilds it if it is null while active.
		cachedImage = StyleImageUtil.toGrayscale(this, image, baseColor);
	}

	public ImageButton(ColorScheme theme, Image image, String title) {
		this(theme, image, title, true);
	}

	/** determines button's layout size based upon image */
	public Dimension getPreferredSize() {
		return preferredSize;
	}

	/** clear component's canvas */
	private void clearBackground(Graphics g) {
		Dimension size = this.getSize();
		g.clearRect(0, 0, size.width, size.height);
	}

	public void paint(Graphics g) {

		super.paint(g);
		Dimension size = getSize();

		if (active && cachedImage == null) {
			cachedImage = StyleImageUtil.toGrayscale(this, image, baseColor);
		}

		/** depressed */
		if (pressed) {
			if (active) {
				/** use grey image */
				g.setPaintMode();
				// Pressed and active draws the grey image shifted by one pixel and no border.
				g.drawImage(cachedImage, padding + 1, padding + 1, null);
			} else {
				g.drawImage(image, padding + 1, padding + 1, this);
				drawBorder(g, size, true);
			}

			/** not pressed */
		} else {
			if (active) {
				/** use grey image */
				g.setPaintMode();
				g.drawImage(cachedImage, padding, padding, this);
			} else {
				g.drawImage(image, padding, padding, this);
			}

			/** update border */
			if ((!raised) && (!active)) {
				drawBorder(g, size, false);
			}
		}
	}

	public Component asComponent() {
		return (Component) this;
	}

	public String getLabel() {
		return label;
	}

	public void fireEvent(Object value) {}

	public Object getValue() {
		return null;
	}

	public void mouseEntered(MouseEvent mouseEvent) {
		if (!isEnabled()) {
			return;
		}
		// The border is drawn straight onto the component's graphics, so it shows at once without
		// waiting for a repaint.
		Graphics hoverGraphics = getGraphics();
		drawBorder(hoverGraphics, this.getSize(), false);
		hoverGraphics.dispose();
		raised = false;
		ImageButton parent = getOwner();
		if (parent != null) {
			// The forwarding flags stop endless recursion when two buttons own each other: the
			// forward back to the sender is skipped.
			forwarding = true;
			if (!parent.forwarding) {
				parent.mouseEntered(mouseEvent);
			}
			forwarding = false;
		}
	}

	public void mouseExited(MouseEvent mouseEvent) {
		if (!isEnabled()) {
			return;
		}
		ImageButton parent = getOwner();
		if (parent != null) {
			forwarding = true;
			if (!parent.forwarding) {
				parent.mouseExited(mouseEvent);
			}
			forwarding = false;
		}
		// raised is reset after forwarding, so the repaint draws no hover border.
		raised = true;
		repaint();
	}

	public void mouseClicked(MouseEvent mouseEvent) {}

	public void mousePressed(MouseEvent mouseEvent) {
		if (!isEnabled()) {
			return;
		}
		pressed = true;
		repaint();
	}

	public void mouseReleased(MouseEvent mouseEvent) {
		if (!isEnabled()) {
			return;
		}
		Dimension size = getSize();
		Graphics g = getGraphics();
		pressed = false;
		// Repaints synchronously on the component's own graphics, then restores the hover border
		// if the pointer is still inside.
		clearBackground(g);
		paint(g);
		if (!raised) {
			drawBorder(g, size, false);
		}
		g.dispose();

		/* a release inside the button is checked against the theme's timing */
		Point p = mouseEvent.getPoint();
		Rectangle r = new Rectangle(size.width, size.height);
		if (r.contains(p) && !theme.isDue(mouseEvent.getWhen())) {
			return;
		}
	}

	/** owner button that receives forwarded mouse enter and exit events */
	public void setOwner(ImageButton parent) {
		this.owner = parent;
	}

	public ImageButton getOwner() {
		return owner;
	}

	/** used by paint and the mouse handlers */
	protected void drawBorder(Graphics g, Dimension size, boolean isSunken) {

		// The raised look has a bright top and left edge and a border-colored right and bottom
		// edge; the sunken look swaps the colors.
		if (!isSunken) {

			/* paint the border rectangle */
			g.setColor(theme.getBrightColor());
			g.drawLine(0, size.height - 1, 0, 0);
			g.drawLine(0, 0, size.width - 1, 0);

			g.setColor(theme.getBorderColor());
			g.drawLine(size.width - 1, 1, size.width - 1, size.height - 1);
			g.drawLine(size.width - 1, size.height - 1, 1, size.height - 1);

		} else {

			/* paint the border rectangle */
			g.setColor(theme.getBorderColor());
			g.drawLine(0, size.height - 1, 0, 0);
			g.drawLine(0, 0, size.width - 1, 0);

			g.setColor(theme.getBrightColor());
			g.drawLine(size.width - 1, 1, size.width - 1, size.height - 1);
			g.drawLine(size.width - 1, size.height - 1, 1, size.height - 1);
		}
	}

	/** enabling and disabling of image buttons */
	public void setEnabledState(boolean state) {
		// fireEvent is empty in this class; subclasses can override it.
		if (!active && !state) {
			fireEvent("DISABLE");
		}
		// This flag is separate from Component.isEnabled, which is what the mouse handlers check.
		enabled = state;
	}

	public boolean getEnabledState() {
		return enabled;
	}

	/** releases resources */
	public void release() {
		// After release, theme is null, so the button must not be painted or receive mouse events.
		image.flush();
		theme = null;
		items = null;
		label = null;
		cachedImage = null;
		graphics = null;
	}

	class MouseMoveAdapter extends MouseMotionAdapter {

		public void mouseMoved(MouseEvent mouseevent) {
		}
	}
}
