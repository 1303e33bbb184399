package com.dallator.eop.editor.document;

import java.awt.Color;

/**
 * The resolved font of an element (nodes.HtmlElement.resolveFont): face, size, style flags, colours
 * and vertical alignment (0 none, 1 sub, 2 super). It is the key of the document's font and font
 * metrics tables; the tables are searched with matches(). It is also the text attributes of the
 * element's characters (their value): strong counts as bold and emphasis as italic there.
 */
public class CharacterStyle extends TextAttributes implements Cloneable {

	String face;
	int size;
	boolean bold;
	boolean italic;
	boolean underline;
	boolean strong;
	boolean emphasis;
	boolean strikethrough;
	Color color;
	Color background;
	int verticalAlign = 0;

	public CharacterStyle(String face, Integer size, Boolean bold, Boolean italic,
			Boolean underline, Boolean strong, Boolean emphasis, Boolean strikethrough,
			Color color, Color background) {
		super(face, size, Boolean.valueOf(Boolean.TRUE.equals(bold) || Boolean.TRUE.equals(strong)),
				Boolean.valueOf(Boolean.TRUE.equals(italic) || Boolean.TRUE.equals(emphasis)), underline,
				Boolean.FALSE, strikethrough, Boolean.FALSE, color, background);
		this.face = face;
		this.size = size == null ? 0 : size.intValue();
		this.bold = Boolean.TRUE.equals(bold);
		this.italic = Boolean.TRUE.equals(italic);
		this.underline = Boolean.TRUE.equals(underline);
		this.strong = Boolean.TRUE.equals(strong);
		this.emphasis = Boolean.TRUE.equals(emphasis);
		this.strikethrough = Boolean.TRUE.equals(strikethrough);
		this.color = color;
		this.background = background;
	}

	public String getFace() {
		return face;
	}

	public int getSize() {
		return size;
	}

	public boolean isBold() {
		return bold;
	}

	public boolean isItalic() {
		return italic;
	}

	public boolean isUnderline() {
		return underline;
	}

	public boolean isStrong() {
		return strong;
	}

	public boolean isEmphasis() {
		return emphasis;
	}

	public boolean isStrikethrough() {
		return strikethrough;
	}

	public Color getColor() {
		return color;
	}

	public Color getBackground() {
		return background;
	}

	public int getVerticalAlign() {
		return verticalAlign;
	}

	@Override
	public boolean isSuperscript() {
		return 2 == verticalAlign;
	}

	@Override
	public boolean isSubscript() {
		return 1 == verticalAlign;
	}

	public void setVerticalAlign(int verticalAlign) {
		this.verticalAlign = verticalAlign;
	}

	/**
	 * True when every property, the vertical alignment included, is the same.
	 */
	public boolean matches(CharacterStyle other) {
		return other != null && size == other.size && bold == other.bold
				&& italic == other.italic && underline == other.underline
				&& strong == other.strong && emphasis == other.emphasis
				&& strikethrough == other.strikethrough
				&& verticalAlign == other.verticalAlign
				&& (face == null ? other.face == null : face.equals(other.face))
				&& (color == null ? other.color == null : color.equals(other.color))
				&& (background == null ? other.background == null : background.equals(other.background));
	}

	public Object clone() {
		return super.clone();
	}
}
