package com.dallator.eop.bean.for_.popup;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.text.JTextComponent;

/**
 * This class implements up and down buttons used in various components, such as in text
 * spinner fields. You can either set a {@link com.dallator.eop.bean.for_.popup.SpinnerListener} or
 * a text component whose value is altered.
 *
 */
public class SpinnerButtons extends Component implements MouseListener {
	
	// -- Constant Definitions ------------------------------------------------

	/**
	 * Preferred width of the spinner buttons.
	 */
	public static final int PREFERRED_WIDTH = 15;
	
	
	/**
	 * Preferred height of the spinner buttons.
	 */
	public static final int PREFERRED_HEIGHT = 20;

	final private int INCREMENT_BUTTON = 1;
	final private int DECREMENT_BUTTON = 2;
	final private float ARROW_WIDTH_RATIO = 0.4f;
	final private float ARROW_HEIGHT_RATIO = 0.4f;
	
	
	// -- Instance Definitions ------------------------------------------------

	final private Dimension preferredSize = new Dimension(PREFERRED_WIDTH, PREFERRED_HEIGHT);
	final private Color arrowColor = new Color(Color.darkGray.getRGB());

	private SpinnerListener listener = null;
	private JTextComponent textComponent = null;
	private Dimension size = null;
	private Dimension buttonArea = new Dimension();
	/**
	 * 0 until the first press; afterwards it holds the last half pressed and is never reset.
	 */
	private int pressedButton = 0;
	private int minimum = 0;
	/**
	 * The increment only happens while the value is below maximum, so with the default the value
	 * cannot overflow past Integer.MAX_VALUE.
	 */
	private int maximum = Integer.MAX_VALUE;
	
	
	// -- Constructors --------------------------------------------------------
	
	/**
	 * Standard constructor creating spinner buttons without
	 * a {@link com.dallator.eop.bean.for_.popup.SpinnerListener} or text component.
	 */
	public SpinnerButtons() {
		this(null, null);
	}


	/**
	 * Standard constructor creating spinner buttons with a
	 * {@link com.dallator.eop.bean.for_.popup.SpinnerListener} and without a text component.
	 */
	public SpinnerButtons(SpinnerListener listener) {
		this(listener, null);
	}


	/**
	 * Standard constructor creating spinner buttons without a
	 * {@link com.dallator.eop.bean.for_.popup.SpinnerListener} and with a text component.
	 * The value of the text component will be increased or decreased by one.
	 */
	public SpinnerButtons(JTextComponent textComponent) {
		this(null, textComponent);
	}


	/**
	 * Constructor creating spinner buttons with a
	 * {@link com.dallator.eop.bean.for_.popup.SpinnerListener} and with a text component.
	 * If a listener is set, it is notified; otherwise the value of the text component
	 * will be increased or decreased by one.
	 */
	public SpinnerButtons(SpinnerListener listener, JTextComponent textComponent) {
		super();
		this.listener = listener;
		this.textComponent = textComponent;
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
		addMouseListener(this);
	}



	// -- Painting and Event Handling -----------------------------------------
	
	/**
	 * Draws the up arrow button with the given graphics object.
	 *
	 * @param g The graphics object to paint with.
	 * @param pressed Whether the button is drawn pressed.
	 */
	private void drawUpArrow(Graphics g, boolean pressed) {
		int arrowWidth = (int)(size.width * ARROW_WIDTH_RATIO);
		// The up arrow sits one pixel further left than the down arrow. For width 15: arrowWidth
		// 6, arrowLeft 3, xPoints {3, 7, 12}; the down arrow gets {4, 7, 11}.
		int arrowLeft = (size.width - arrowWidth) / 2 - 1;
		int[] xPoints = { arrowLeft, size.width / 2, size.width - arrowLeft };
		// For height 20: buttonArea.height 10, arrowHeight 4, arrowTop 3.
		int arrowHeight = (int)(buttonArea.height * ARROW_HEIGHT_RATIO);
		int arrowTop = (buttonArea.height - arrowHeight) / 2;

		g.setColor(Color.lightGray);
		if (pressed) {
			g.fill3DRect(0, 0, size.width, buttonArea.height - 1, false);
			// When pressed, the arrow moves up one pixel.
			int yPoints[] = { arrowTop + arrowHeight - 1, arrowTop - 1, arrowTop + arrowHeight - 1 };
			g.setColor(arrowColor);
			g.fillPolygon(xPoints, yPoints, 3);
		} else {
			g.fill3DRect(0, 0, size.width, buttonArea.height - 1, true);
			int yPoints[] = { arrowTop + arrowHeight, arrowTop, arrowTop + arrowHeight };
			g.setColor(arrowColor);
			g.fillPolygon(xPoints, yPoints, 3);
		}
	}

	/**
	 * Draws the down arrow button with the given graphics object.
	 *
	 * @param g The graphics object to paint with.
	 * @param pressed Whether the button is drawn pressed.
	 */
	private void drawDownArrow(Graphics g, boolean pressed) {
		g.setColor(Color.lightGray);
		int arrowWidth = (int)(size.width * ARROW_WIDTH_RATIO);
		int arrowLeft = (size.width - arrowWidth) / 2;
		int[] xPoints = { arrowLeft, size.width / 2, size.width - arrowLeft };
		int arrowHeight = (int)(buttonArea.height * ARROW_HEIGHT_RATIO);
		int arrowTop = (buttonArea.height - arrowHeight) / 2;

		if (pressed) {
			g.fill3DRect(0, buttonArea.height, size.width, buttonArea.height - 1, false);
			// When pressed, the arrow moves down one pixel.
			int yPoints[] = { buttonArea.height + arrowTop + 1, buttonArea.height + arrowTop + arrowHeight + 1, buttonArea.height + arrowTop + 1 };
			g.setColor(arrowColor);
			g.fillPolygon(xPoints, yPoints, 3);
		} else {
			g.fill3DRect(0, buttonArea.height, size.width, buttonArea.height - 1, true);
			int yPoints[] = { buttonArea.height + arrowTop, buttonArea.height + arrowTop + arrowHeight, buttonArea.height + arrowTop };
			g.setColor(arrowColor);
			g.fillPolygon(xPoints, yPoints, 3);
		}
	}

	
	/**
	 * Paints the spinner.
	 *
	 * @param g The graphics object to paint with.
	 */
	public void paint(Graphics g) {
		Dimension actualSize = this.getSize();
		size = actualSize;
		// The upper half is the increment button. An odd height is rounded down so both halves are
		// equal, e.g. 21 gives two halves of 10 and size.height 20.
		buttonArea.height = actualSize.height / 2;
		buttonArea.width = actualSize.width;
		size.height = 2 * buttonArea.height;
		// The draw methods read size and buttonArea as set here, so they cannot run before the
		// first paint.
		drawUpArrow(g, false);
		drawDownArrow(g, false);
	}
	

	/**
	 * This method is executed whenever a mouse click occurs.
	 *
	 * @param evt The mouse event which occurred.
	 */
	public void mouseClicked(MouseEvent evt) {
		Point click = evt.getPoint();
		
		Rectangle up = new Rectangle(buttonArea);
		// A click counts only if the same half was pressed. If a listener is set, it is notified
		// and the text component is left alone.
		if ((up.contains(click)) && (pressedButton == INCREMENT_BUTTON)) {
			if (listener != null) {
				listener.onIncrement(evt);
			} else if (textComponent != null) {
				int theValue;
				try {
					theValue = Integer.valueOf(textComponent.getText()).intValue();
				} catch (NumberFormatException NFE) {
					// Unparsable text counts as -1, so an increment writes 0 when maximum is above
					// -1.
					theValue = -1;
				}
				// A value at or above maximum keeps its number but is still rewritten, so "007"
				// becomes "7".
				if (theValue < maximum) {
					theValue++;
				}
				textComponent.setText(String.valueOf(theValue));
			}
		} else if ((!up.contains(click)) && (pressedButton == DECREMENT_BUTTON)) {
			if (listener != null) {
				listener.onDecrement(evt);
			} else if (textComponent != null) {
				int theValue;
				try {
					theValue = Integer.valueOf(textComponent.getText()).intValue();
				} catch (NumberFormatException NFE) {
					// Unparsable text counts as 1, so a decrement writes 0 when minimum is below
					// 1.
					theValue = 1;
				}
				if (theValue > minimum) {
					theValue--;
				}
				textComponent.setText(String.valueOf(theValue));
			}
		} 
	}
	

	/**
	 * This method is executed whenever a mouse is pressed.
	 *
	 * @param evt The mouse event which occurred.
	 */
	public void mousePressed(MouseEvent evt) {
		Graphics g = getGraphics();
		Point click = evt.getPoint();
		
		Rectangle up = new Rectangle(buttonArea);
		// Any point outside the upper half, not only the lower half, counts as the decrement
		// button.
		if (up.contains(click)) {
			drawUpArrow(g, true);
			pressedButton = INCREMENT_BUTTON;
		} else {
			drawDownArrow(g, true);
			pressedButton = DECREMENT_BUTTON;
		}
		g.dispose();
	}
	
	
	/**
	 * This method is executed whenever a mouse is released.
	 *
	 * @param evt The mouse event which occurred.
	 */
	public void mouseReleased(MouseEvent evt) {
		Graphics g = getGraphics();
		if (pressedButton == INCREMENT_BUTTON) {
			drawUpArrow(g, false);
		} else {
			drawDownArrow(g, false);
		}
		g.dispose();
	}
	

	/**
	 * Unimplemented method.
	 *
	 * @param evt The mouse event which occurred.
	 */
	public void mouseEntered(MouseEvent evt) {}


	/**
	 * Unimplemented method.
	 *
	 * @param evt The mouse event which occurred.
	 */
	public void mouseExited(MouseEvent evt) {}


	/**
	 * Set the maximum value of this spinner buttons. When a text component
	 * is used, its value is not increased beyond this maximum.
	 * @param maximum The maximum value of this spinner buttons.
	 */
	public void setMaximum(int maximum) {
		this.maximum = maximum;
	}
	
	
   /**
    * Lower bound for decrementing the text component's value. A value already at or below it is
    * not decreased.
    */
   public void setMinimum(int minimum) {
		this.minimum = minimum;
	}

	
	/**
	 * A fixed 15x20, independent of the size actually given.
	 */
	public Dimension getPreferredSize() {
		return preferredSize;
	}
}
