/*
 * Mutable text style: name, size, bold, italic, underline, strikethrough, visibility, color and
 * alignment. clone gives the copy its own name string and Color. getName returns a default label
 * when no name is set.
 */
package com.dallator.eop.editor;

import java.awt.Color;

public class ElementStyle implements Cloneable {
    protected String name = null;

    protected int size;

    protected boolean bold, italic, underline, strikethrough, visible;

    protected Color color = null;

    /**
     * Alignment takes one of the ALIGN_ constants below; the constructor leaves it at ALIGN_LEFT.
     */
    protected int alignment = ALIGN_LEFT;

    public static final String DEFAULT_NAME = new String("[Default]");

    public static final int ALIGN_LEFT = 0;

    public static final int ALIGN_CENTER = 1;

    public static final int ALIGN_RIGHT = 2;

    public ElementStyle(String name, int size, boolean bold, boolean italic,
            boolean underline, boolean strikethrough, boolean visible,
            Color color) {
        this.name = name;
        this.size = size;
        this.bold = bold;
        this.italic = italic;
        this.underline = underline;
        this.strikethrough = strikethrough;
        this.visible = visible;
        this.color = color;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        // A null name reads back as "[Default]", so this never returns null.
        return (name == null) ? DEFAULT_NAME : name;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }

    public void setBold(boolean b) {
        bold = b;
    }

    public boolean isBold() {
        return bold;
    }

    public void setItalic(boolean b) {
        italic = b;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setUnderline(boolean b) {
        underline = b;
    }

    public boolean isUnderline() {
        return underline;
    }

    public void setStrikethrough(boolean b) {
        strikethrough = b;
    }

    public boolean isStrikethrough() {
        return strikethrough;
    }

    public void setVisible(boolean b) {
        visible = b;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setColor(Color c) {
        color = c;
    }

    public Color getColor() {
        return color;
    }

    public void setAlignment(int align) {
        alignment = align;
    }

    public int getAlignment() {
        return alignment;
    }

    /**
     * super.clone already copies the primitive fields; name and color are then replaced by new
     * instances, the color rebuilt from its RGB value, so both must be non-null.
     */
    public Object clone() {
        ElementStyle estyle = null;

        try {
            estyle = (ElementStyle) super.clone();
            estyle.name = new String(name);
            estyle.size = size;
            estyle.bold = bold;
            estyle.italic = italic;
            estyle.underline = underline;
            estyle.color = new Color(color.getRGB());
        } catch (CloneNotSupportedException c) {
        }

        return estyle;
    }
}
