package com.dallator.eop.bean.syntax;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

/**
 * The colour and font style that one token id is drawn with.
 */
public class Style {
	private Color color;
	private boolean bold;
	private boolean italic;

	public Style(Color color, boolean italic, boolean bold) {
		this.color = color;
		this.italic = italic;
		this.bold = bold;
	}

	/**
	 * Sets the graphics' colour and a font derived from the given one.
	 */
	public void setGraphicsFlags(Graphics gfx, Font font) {
		gfx.setFont(font.deriveFont((bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0)));
		gfx.setColor(color);
	}
}
