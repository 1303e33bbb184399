package com.dallator.eop.editor.document;

import com.dallator.eop.editor.CharacterStyle;

import java.awt.Color;

/**
 * Represents the font attributes like face type, used in different attributes
 * to specify the referred style.
 */
public class FontStyle implements Cloneable {
	/**
	 * The font's name (optional).
	 */
	protected String name = null;

	/**
	 * The font's size (in points).
	 */
	protected Integer size = null;

	/**
	 * Flag for bold style.
	 */
	protected Boolean bold = null;

	/**
	 * Flag for italic style.
	 */
	protected Boolean italic = null;

	/**
	 * Flag for underline style.
	 */
	protected Boolean underline = null;

    /**
	 * Flag for strikethrough style.
	 */
    protected Boolean strikethrough = null;

	/**
	 * Flag for all-caps style.
	 */
	protected Boolean allCaps = null;

	/**
	 * Flag for all-smallcaps style.
	 */
	protected Boolean smallCaps = null;

	/**
	 * Foreground color.
	 */
	protected Color foreground = null;

	/**
	 * Background color.
	 */
	protected Color background = null;

	/**
	 * Opaque bits copied from CharacterStyle. equalsStyle compares them, but the copy constructor
	 * and copyFrom do not carry them over.
	 */
	protected int flags = 0;

	/**
	 * getName returns this value for an unset name. Names are compared with equalsIgnoreCase, so
	 * the instance itself does not matter.
	 */
	public static final String DEFAULT_NAME = new String("[Default]");
	public static final Integer DEFAULT_SIZE = null;
	public static final Color DEFAULT_COLOR = null;
	public static final Boolean DEFAULT_BOLD = null;
	public static final Boolean DEFAULT_ITALIC = null;
	public static final Boolean DEFAULT_UNDERLINE = null;
    public static final Boolean DEFAULT_STRIKETHROUGH = null;
	public static final Boolean DEFAULT_ALL_CAPS = null;
	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_RIGHT = 2;

	/**
	 * Dialog, 12 pt, plain, black.
	 */
	public FontStyle() {
		this("Dialog", 12, false, false, false);
	}

	public FontStyle(CharacterStyle style) {
        this(style.getName(), new Integer(style.getSize()), new Boolean(style
				.isBold()), new Boolean(style.isItalic()), new Boolean(style
				.isUnderline()), new Boolean(style.isAllCaps()),
				new Boolean(style.isSmallCaps()), new Boolean(style.isStrikethrough()),
				style.getForeground(), style.getBackground());
		// This is set after this(...) because the delegating call must come first.
		flags = style.getFlags();
	}

	public FontStyle(FontStyle other) {
        this(other.name, other.size, other.bold, other.italic,
                other.underline, other.allCaps, other.smallCaps,
                other.strikethrough, other.foreground, other.background);
	}

    public FontStyle(String name, int size, boolean bold, boolean italic,
            boolean underline) {
        this(name, size, bold, italic, underline, Color.black);
    }

    public FontStyle(String name, int size, boolean bold, boolean italic,
            boolean underline, Color foreground) {
        this(name, new Integer(size), new Boolean(bold),
                new Boolean(italic), new Boolean(underline),
                null, // All caps
                null, // Small caps
                null, // Strikethrough
                foreground, null);
    }

    /**
     * Normalizes its input: null means unset throughout. For example, ("[default]", 0, FALSE, ...)
     * stores name null, size null and bold null.
     */
    public FontStyle(String name, Integer size, Boolean bold,
            Boolean italic, Boolean underline, Boolean allCaps,
            Boolean smallCaps, Boolean strikethrough, Color foreground,
            Color background) {
		if ((name == null) || (name.equalsIgnoreCase(DEFAULT_NAME)))
			this.name = null;
		else
			this.name = new String(name);
		if ((size == null) || (size.intValue() == 0))
			this.size = null;
		else
			this.size = new Integer(size.intValue());
		// Only true is stored, and false becomes null. Afterwards explicit false and unset cannot
		// be told apart: isBold() gives false and getBold() gives null for both.
		if ((bold != null) && (bold.booleanValue()))
			this.bold = new Boolean(bold.booleanValue());
		if ((italic != null) && (italic.booleanValue()))
			this.italic = new Boolean(italic.booleanValue());
		if ((underline != null) && (underline.booleanValue()))
			this.underline = new Boolean(underline.booleanValue());
        if ((allCaps != null) && (allCaps.booleanValue()))
            this.allCaps = new Boolean(allCaps.booleanValue());
        if ((smallCaps != null) && (smallCaps.booleanValue()))
            this.smallCaps = new Boolean(smallCaps.booleanValue());
        if ((strikethrough != null) && (strikethrough.booleanValue()))
            this.strikethrough = new Boolean(strikethrough.booleanValue());
		// Color(int) ignores the top byte of getRGB(), so the stored copy is always opaque.
		if (foreground != null)
			this.foreground = new Color(foreground.getRGB());
		if (background != null)
			this.background = new Color(background.getRGB());
	}

	/**
	 * super.clone copies every field, including flags and background. The wrapper fields are then
	 * replaced by new instances, and foreground is rebuilt as an opaque color.
	 */
	public Object clone() {
		FontStyle copy = null;

		try {
			copy = (FontStyle) super.clone();
			if (name != null)
				copy.name = new String(name);
			if (size != null)
				copy.size = new Integer(size.intValue());
			if (bold != null)
				copy.bold = new Boolean(bold.booleanValue());
			if (italic != null)
				copy.italic = new Boolean(italic.booleanValue());
			if (underline != null)
				copy.underline = new Boolean(underline.booleanValue());
			if (allCaps != null)
                copy.allCaps = new Boolean(allCaps.booleanValue());
			if (smallCaps != null)
				copy.smallCaps = new Boolean(smallCaps.booleanValue());
			if (strikethrough != null)
				copy.strikethrough = new Boolean(strikethrough.booleanValue());
			if (foreground != null)
				copy.foreground = new Color(foreground.getRGB());
		} catch (CloneNotSupportedException e) {
		}
		return copy;
	}

	/**
	 * Only the first two name characters and the bold, italic and underline states feed the hash.
	 * Size, colors, caps, strikethrough and flags do not change it.
	 */
	public int hashCode() {
		int hash = 0;
		if (name != null)
			hash = (name.length() > 0 ? name.charAt(0) << 16 : 0) | (name.length() > 1 ? name.charAt(1) << 8 : 0);
		if (bold == null)
			hash |= 1 << 8;
		else
			hash |= ((bold.booleanValue()) ? 1 : 0) << 7;
		if (italic == null)
			hash |= 1 << 7;
		else
			hash |= ((italic.booleanValue()) ? 1 : 0) << 6;
		if (underline == null)
			hash |= 1 << 6;
		else
			hash |= ((underline.booleanValue()) ? 1 : 0) << 5;
		return hash;
	}

	/**
	 * Tests if this font style is equal to <code>other</code>.
	 * 
	 * @param other An object to compare with this font style.
	 */
	public boolean equalsStyle(FontStyle other) {
		// Every attribute must match, and null matches only null. Names are compared ignoring
		// case.
		if (!sameName(other))
			return false;
		if (!sameSize(other))
			return false;
		if (!sameBold(other))
			return false;
		if (!sameItalic(other))
			return false;
		if (!sameUnderline(other))
			return false;
		if (!sameAllCaps(other))
			return false;
		if (!sameSmallCaps(other))
			return false;
		if (!sameStrikethrough(other))
			return false;
		if (flags != other.flags)
			return false;
		if (!sameForeground(other))
			return false;
		if (!sameBackground(other))
			return false;
		return true;
	}

	/**
	 * Tests if this font style is equal to <code>other</code> concerning its
	 * name.
	 * 
	 * @param other An object to compare with this font style.
	 */
	public boolean sameName(FontStyle other) {
		// For example, "Arial" and "ARIAL" count as the same name.
		if (name == null) {
			if ((other.name == null))
				return true;
			else
				return false;
		} else if (other.name != null)
			return name.equalsIgnoreCase(other.name);
		else
			return false;
	}

	/**
	 * Tests if this font style is equal to <code>other</code> concerning its
	 * size.
	 * 
	 * @param other An object to compare with this font style.
	 */
	public boolean sameSize(FontStyle other) {
		if (size == null) {
			if ((other.size == null))
				return true;
			else
				return false;
		} else if (other.size != null)
			return size.equals(other.size);
		else
			return false;
	}

	/**
	 * Tests if this font style is equal to <code>other</code> concerning its
	 * "bold" attribute.
	 * 
	 * @param other An object to compare with this font style.
	 */
	public boolean sameBold(FontStyle other) {
		if (bold == null) {
			if ((other.bold == null))
				return true;
			else
				return false;
		} else if (other.bold != null)
			return bold.equals(other.bold);
		else
			return false;
	}

	/**
	 * Tests if this font style is equal to <code>other</code> concerning its
	 * "italic" attribute.
	 * 
	 * @param other An object to compare with this font style.
	 */
	public boolean sameItalic(FontStyle other) {
		if (italic == null) {
			if ((other.italic == null))
				return true;
			else
				return false;
		} else if (other.italic != null)
			return italic.equals(other.italic);
		else
			return false;
	}

	/**
	 * Tests if this font style is equal to <code>other</code> concerning its
	 * "underline" attribute.
	 * 
	 * @param other An object to compare with this font style.
	 */
	public boolean sameUnderline(FontStyle other) {
		if (underline == null) {
			if ((other.underline == null))
				return true;
			else
				return false;
		} else if (other.underline != null)
			return underline.equals(other.underline);
		else
			return false;
	}

	/**
	 * Tests if this font style is equal to <code>other</code> concerning its
	 * "strikethrough" attribute.
	 * 
	 * @param other An object to compare with this font style.
	 */
	public boolean sameStrikethrough(FontStyle other) {
		if (strikethrough == null) {
			if ((other.strikethrough == null))
				return true;
			else
				return false;
		} else if (other.strikethrough != null)
			return strikethrough.equals(other.strikethrough);
		else
			return false;
	}

	/**
	 * Tests if this font style is equal to <code>other</code> concerning its
	 * "allCaps" attribute.
	 * 
	 * @param other An object to compare with this font style.
	 */
	public boolean sameAllCaps(FontStyle other) {
		if (allCaps == null) {
			if ((other.allCaps == null))
				return true;
			else
				return false;
		} else if (other.allCaps != null)
			return allCaps.equals(other.allCaps);
		else
			return false;
	}

	/**
	 * Tests if this font style is equal to <code>other</code> concerning its
	 * "smallCaps" attribute.
	 * 
	 * @param other An object to compare with this font style.
	 */
	public boolean sameSmallCaps(FontStyle other) {
		if (smallCaps == null) {
			if ((other.smallCaps == null))
				return true;
			else
				return false;
		} else if (other.smallCaps != null)
			return smallCaps.equals(other.smallCaps);
		else
			return false;
	}

	/**
	 * Tests if this font style is equal to <code>other</code> concerning its
	 * foreground color.
	 * 
	 * @param other An object to compare with this font style.
	 */
	public boolean sameForeground(FontStyle other) {
		if (foreground == null) {
			if ((other.foreground == null))
				return true;
			else
				return false;
		} else if (other.foreground != null)
			return foreground.equals(other.foreground);
		else
			return false;
	}

	/**
	 * Tests if this font style is equal to <code>other</code> concerning its
	 * background color.
	 * 
	 * @param other An object to compare with this font style.
	 */
	public boolean sameBackground(FontStyle other) {
		if (background == null) {
			if ((other.background == null))
				return true;
			else
				return false;
		} else if (other.background != null)
			return background.equals(other.background);
		else
			return false;
	}

	/**
	 * Copies the attributes "name", "size", "foreground", "bold", "italic",
	 * "underline" and "strikethrough" from <code>other</code> into this one.
	 * 
	 * @param other An object to copy from.
	 * @see #name
	 * @see #size
	 * @see #foreground
	 * @see #bold
	 * @see #italic
	 * @see #underline
	 * @see #strikethrough
	 */
	public void copyFrom(FontStyle other) {
		// References are copied without new instances. allCaps, smallCaps, background and flags
		// keep their current values.
		name = other.name;
		size = other.size;
		foreground = other.foreground;
		bold = other.bold;
		italic = other.italic;
		underline = other.underline;
        strikethrough = other.strikethrough;
	}

	/**
	 * @return Returns the background.
	 */
	public Color getBackground() {
		return background;
	}
	/**
	 * @param background The background to set.
	 */
	public void setBackground(Color background) {
		this.background = background;
	}

    /**
     * Get the font's name.
     */
    public String getName() {
        // Returns DEFAULT_NAME instead of null. getRawName returns null for an unset name.
        return (name == null) ? DEFAULT_NAME : name;
    }

	/**
	 * Get the font's name.
	 */
    public String getRawName() {
        return name;
    }

	/**
	 * Get the font's size.
	 */
	public int getSize() {
		// Returns 0 when unset, which is the same value the constructor treats as unset.
		return (size == null) ? 0 : size.intValue();
	}

	/**
	 * Get the font's size.
	 */
    public Integer getSizeObject() {
        return size;
    }

	/**
	 * Get the font's bold attribute.
	 */
	public boolean isBold() {
		return (bold == null) ? false : bold.booleanValue();
	}

	/**
	 * Get the font's bold attribute.
	 */
    public Boolean getBold() {
        return bold;
    }

	/**
	 * Get the font's italic attribute.
	 */
	public boolean isItalic() {
		return (italic == null) ? false : italic.booleanValue();
	}

	/**
	 * Get the font's italic attribute.
	 */
	public Boolean getItalic() {
		return italic;
	}

	/**
	 * Get the font's underline attribute.
	 */
	public boolean isUnderline() {
		return (underline == null) ? false : underline.booleanValue();
	}

	/**
	 * Get the font's underline attribute.
	 */
	public Boolean getUnderline() {
		return underline;
	}

	/**
	 * Get the font's strikethrough attribute.
	 */
	public boolean isStrikethrough() {
		return (strikethrough == null) ? false : strikethrough.booleanValue();
	}

	/**
	 * Get the font's strikethrough attribute.
	 */
	public Boolean getStrikethrough() {
		return strikethrough;
	}

	/**
	 * Get the font's allCaps attribute.
	 */
	public boolean isAllCaps() {
		return (allCaps == null) ? false : allCaps.booleanValue();
	}

	/**
	 * Get the font's allCaps attribute.
	 */
	public Boolean getAllCaps() {
		return allCaps;
	}

	/**
	 * Get the font's smallCaps attribute.
	 */
	public boolean isSmallCaps() {
		return (smallCaps == null) ? false : smallCaps.booleanValue();
	}

	/**
	 * Get the font's smallCaps attribute.
	 */
    public Boolean getSmallCaps() {
        return smallCaps;
    }

	/**
	 * Get the font's primary foreground color (optional).
	 */
	public Color getForeground() {
		return foreground;
	}

	/**
	 * Get the font's primary foreground color (optional).
	 */
	public Color getForegroundColor() {
		return foreground;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public int getFlags() {
		return flags;
	}
}
