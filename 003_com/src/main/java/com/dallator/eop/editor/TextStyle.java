/*
 * Holds a text style's attributes behind plain accessors: name, size, two labels, bold, italic,
 * underline, strike-through, inherited and hidden flags, two colors and an indent. getName falls
 * back to DEFAULT_NAME when no name is set. isStyled and isDecorated each combine two flags, and
 * clone copies the style.
 */
package com.dallator.eop.editor;

import java.awt.Color;

public class TextStyle implements Cloneable {
    protected String name = null;
    protected int size;
    /**
     * Always two slots; setLabels writes both in place and getLabels returns this same array, so a
     * caller holding it sees later changes and can change the style through it.
     */
    private String [] labels = new String [] { "", "" };
    protected boolean bold;
    protected boolean italic;
    protected boolean underlined;
    protected boolean strikeThrough;
    protected boolean inherited;
    protected boolean hidden;
    protected Color background = null;
    protected Color foreground = null;
    protected int indent = 0;
    
    /**
     * Built with new String, so it is a distinct object from any equal literal; getName returns
     * this instance when name is null.
     */
    public static final String DEFAULT_NAME = new String ("[Default]");

    public static final int KIND_DEFAULT = 0;
    public static final int KIND_LOCAL = 1;
    public static final int KIND_INHERITED = 2;
    
    /**
     * strikeThrough, foreground and indent are not parameters and start as false, null and 0.
     */
    public TextStyle (String name, int size, boolean bold, boolean italic, boolean underlined, boolean inherited, boolean hidden, 
        Color background) {
        this.name = name;
        this.size = size;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.inherited = inherited;
        this.hidden = hidden;
        this.background = background;
    }
    
    public void setName (String name) {
        this.name = name;
    }
    
    public String getName () {
        return name == null ? DEFAULT_NAME : name;
    }
    
    public void setSize (int size) {
        this.size = size;
    }
    
    public int getSize () {
        return this.size; 
    }

    public void setLabels (String one, String two) {
        this.labels [0] = one;
        this.labels [1] = two;
    }

    public String [] getLabels () {
        return this.labels; 
    }

    public void setBold (boolean bold) {
        this.bold = bold;
    }
    
    public boolean isBold () {
        return this.bold;
    }
    
    public void setItalic (boolean italic) {
        this.italic = italic;
    }
    
    /**
     * Example: bold false and inherited true gives true; both false gives false.
     */
    public boolean isStyled () {
        return this.bold || this.inherited;
    }
    
    /**
     * Same pattern with italic and hidden.
     */
    public boolean isDecorated () {
        return this.italic|| this.hidden;
    }
    
    public boolean isItalic () {
        return this.italic;
    }
    
    public void setForeground (Color color) {
        this.foreground = color;
    }
    
    public Color getForeground () {
        return this.foreground;
    }
    
    public void setStrikeThrough (boolean strikeThrough) {
        this.strikeThrough = strikeThrough;
    }
    
    public boolean isStrikeThrough () {
        return this.strikeThrough;
    }
    
    public void setUnderlined (boolean underlined) {
        this.underlined = underlined;
    }
    
    public boolean isUnderlined () {
        return this.underlined;
    }
    
    public void setInherited (boolean inherited) {
        this.inherited = inherited;
    }
    
    public boolean isInherited () {
        return this.inherited;
    }
    
    public void setHidden (boolean hidden) {
        this.hidden = hidden;
    }
    
    public boolean isHidden () {
        return this.hidden;
    }

    public void setBackground (Color color) {
        this.background = color;
    }
    
    public Color getBackground () {
        return this.background;
    }

    public void setIndent (int indent) {
        this.indent = indent;
    }
    
    public int getIndent () {
        return this.indent;
    }
    
    public Object clone () {
        TextStyle style = null;
        
        try {
            // super.clone already copies every field. The lines below give the copy its own name
            // String and background Color, while the labels array and the foreground Color stay
            // shared with the original.
            style = (TextStyle)super.clone ();
            style.name = this.name == null ? null : new String (this.name);
            style.size = this.size;
            style.bold = this.bold;
            style.italic = this.italic;
            style.underlined = this.underlined;
            style.strikeThrough = this.strikeThrough;
            style.background = this.background == null ? null : new Color (this.background.getRGB ());
        }
        catch (CloneNotSupportedException ce) {}
        
        // CloneNotSupportedException cannot occur because TextStyle implements Cloneable, so style
        // is not null here.
        return style;
    }
}
