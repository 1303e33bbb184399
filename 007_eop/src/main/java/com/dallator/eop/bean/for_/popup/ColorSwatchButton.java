/*
 * Shows either a filled colour swatch or, in automatic mode, an icon drawn by ToolbarButton.
 * setValue switches between a Color and "Automatic", and also takes string commands that enable,
 * disable or flatten the button. getValue returns the current choice in the same forms.
 */
package com.dallator.eop.bean.for_.popup;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.editor.ColorScheme;
import com.dallator.eop.editor.util.ImageLoader;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;

public class ColorSwatchButton extends ToolbarButton {

	Color colorTemplate = new Color(0xffffff);
	String stringTemplate = new String();

	// appearance
	Color color;
	boolean flat = false;
	boolean automatic = false;

	public ColorSwatchButton(EditorBean editor, ColorScheme scheme, Image icon, Color color, String label, int width, int height, int padding, boolean whiteBG) {
		// A null icon loads the automatic-colour image, scaled to fit inside the padding. The
		// superclass sizes the button with its own padding of 3 before the assignment below
		// replaces it.
		super(scheme, (icon == null)? ImageLoader.loadImage(editor, "com/dallator/eop/bean/icons/autocolor.gif", width-(padding*2), height-(padding*2), editor.getCodeBase()) : icon, label, whiteBG);
		this.color = color;
		this.padding = padding;
	}

	public ColorSwatchButton(EditorBean editor, ColorScheme scheme, Color color, String label, int width, int height, int padding, boolean whiteBG) {
		this(editor, scheme, null, color, label, width, height, padding, whiteBG);
	}

	public ColorSwatchButton(EditorBean editor, ColorScheme scheme, Image icon, String label, int width, int height, int padding, boolean whiteBG) {
		this(editor, scheme, icon, Color.black, label, width, height, padding, whiteBG);
		// Black only fills the colour field; the button starts in automatic mode.
		automatic = true;
	}

	public void paint(Graphics g) {
		// The swatch is sized from the preferred size, not the current component size.
		Dimension dim = preferredSize;
		if (automatic) {
			paintBase(g);
		} else {
			paintColor(g, dim);
		}
		if (pressed) {
			drawBorder(g, dim, true);
		}
	}

	public void setValue(Object value) {
		// A Color, including any subclass, selects swatch mode. Strings are matched ignoring case,
		// and anything else is ignored. FLAT and 3D change no pixels until the next repaint.
		if (colorTemplate.getClass().isInstance(value)) {
			automatic = false;
			color = (java.awt.Color)value;
			repaint();
		} else if (stringTemplate.getClass().isInstance(value)) {
			String val = (String)value;
			if (val.equalsIgnoreCase("Automatic")) {
				automatic = true;
				repaint();
			} else if (val.equalsIgnoreCase("DISABLE")) {
				disabled = true;
				setEnabled(false);
				repaint();
			} else if (val.equalsIgnoreCase("ENABLE")) {
				disabled = false;
				setEnabled(true);
				repaint();
			} else if (val.equalsIgnoreCase("FLAT")) {
				flat = true;
			} else if (val.equalsIgnoreCase("3D")) {
				flat = false;
			}
		}
	}

	public Object getValue() {
		// Returns null while disabled, otherwise a Color or "Automatic", the same forms setValue
		// accepts.
		if (!isEnabled()) return null;
		else if (!automatic) return color;
		else return new String("Automatic");
	}

	protected void paintBase(Graphics g) {
		super.paint(g);
	}

	protected void paintColor(Graphics g, Dimension dim) {
		// A disabled swatch gets only the gray outline, with no fill.
		if (isEnabled()) {
			g.setColor(color);
			g.fillRect(padding, padding, dim.width - padding*2 - 1, dim.height - padding*2 - 1);
		}
		g.setColor(Color.gray);
		g.drawRect(padding, padding, dim.width - padding*2 - 1, dim.height - padding*2 - 1);
	}

	public void mouseEntered(MouseEvent me) {
		// In flat mode hover and press are ignored, so no border is drawn and pressed stays false.
		if (!flat) super.mouseEntered(me);
	}

	public void mouseExited(MouseEvent me) {
		if (!flat) super.mouseExited(me);
	}

	public void mousePressed(MouseEvent me) {
		if (!flat) super.mousePressed(me);
	}

	public void mouseReleased(MouseEvent me) {
		if (!flat) super.mouseReleased(me);
	}

	public void dispose() {
		super.dispose();
		colorTemplate = null;
		stringTemplate = null;
		color = null;
	}

}
