package com.dallator.eop.editor.document;

import com.dallator.eop.editor.TextStyle;

import java.awt.Color;

public class TextAttributes implements Cloneable {

    protected String fontName = null;

    protected Integer fontSize = null;

    /**
     * Two font names, kept as the empty pair unless a constructor receives an array whose two
     * entries are both non-null.
     */
    private String[] fontNames = new String[]{"", ""};

    protected Boolean bold = null;

    protected Boolean italic = null;

    protected Boolean underline = null;

    protected Boolean subscript = null;

    protected Boolean superscript = null;

    protected Boolean strike = null;

    protected Color foreground = null;

    protected Color backgound = null;

    /**
     * Copied from the TextStyle indent in that constructor and compared by matchesAttributes,
     * while every other constructor leaves it 0.
     */
    protected int sequence = 0;

    /**
     * A distinct String instance, which the constructor compares with equalsIgnoreCase and which
     * getFontName returns for a null name.
     */
    public static final String DEFAULT_NAME = new String("[Default]");

    /**
     * The remaining defaults are null, the same value an unset field holds.
     */
    public static final Integer DEFAULT_SIZE = null;

    public static final Color DEFAULT_COLOR = null;

    public static final Boolean DEFAULT_BOLD = null;

    public static final Boolean DEFAULT_ITALIC = null;

    public static final Boolean DEFAULT_UNDERLINE = null;

    public static final Boolean DEFAULT_SUPERSCRIPT = null;

    public static final Boolean DEFAULT_STRIKE = null;

    public static final int FLAG_OFF = 0;

    public static final int FLAG_UNSET = -1;

    public static final int FLAG_ON = 1;

    public static final int FLAG_MIXED = 2;

    /**
     * Dialog at size 12 with black text, where the three false flags leave bold, italic and
     * underline null.
     */
    public TextAttributes() {
        this("Dialog", 12, false, false, false);
    }

    public TextAttributes(TextStyle style) {
        // The style keeps super/subscript as its indent (2 and 1, as the controller's getCellFormat
        // sets it) and the two font names as its labels.
        this(style.getName(), new Integer(style.getSize()), new Boolean(style.isBold()), new Boolean(style.isItalic()),
             new Boolean(style.isUnderlined()), new Boolean(style.getIndent() == 2), new Boolean(style.isStrikeThrough()), new Boolean(style.getIndent() == 1),
             style.getForeground(), style.getBackground(), style.getLabels());
        // The delegated constructor cannot set sequence, so the raw indent is stored here after it
        // returns, and two styles that differ only in indent then fail matchesAttributes.
        sequence = style.getIndent();
    }

    /**
     * Copies through the ten-argument constructor, so fontNames goes back to the empty pair and
     * sequence to 0, whereas clone keeps sequence.
     */
    public TextAttributes(TextAttributes attributes) {
        this(attributes.fontName, attributes.fontSize, attributes.bold, attributes.italic, attributes.underline,
             attributes.superscript, attributes.strike, attributes.subscript, attributes.foreground, attributes.backgound);
    }

    public TextAttributes(String newName, int newSize, boolean newBold, boolean newItalic, boolean newUnderline) {
        this(newName, newSize, newBold, newItalic, newUnderline, Color.black);
    }

    /**
     * Superscript, strike, subscript and background are passed as null, which leaves them unset.
     */
    public TextAttributes(String newName, int newSize, boolean newBold, boolean newItalic, boolean newUnderline, Color newColor) {
        this(newName, new Integer(newSize), new Boolean(newBold), new Boolean(newItalic), new Boolean(newUnderline),
             null, null, null, newColor, null);
    }

    public TextAttributes(String newName, Integer newSize, Boolean newBold, Boolean newItalic, Boolean newUnderline,
                          Boolean newSuperscript, Boolean newStrike, Boolean newSubscript, Color newColor, Color newBackground) {
        // A fresh two-element array holds nulls, so the fontNames check in the full constructor
        // keeps the empty default pair.
        this(newName, newSize, newBold, newItalic, newUnderline, newSuperscript, newStrike, newSubscript,
             newColor, newBackground, new String[2]);
    }

    public TextAttributes(String newName, Integer newSize, Boolean newBold, Boolean newItalic, Boolean newUnderline,
                          Boolean newSuperscript, Boolean newStrike, Boolean newSubscript, Color newColor, Color newBackground,
                          String[] newFontNames) {
        //constructor for creating full feature style

        if (newName == null || newName.equalsIgnoreCase(DEFAULT_NAME)) {
            // A null name, or "[Default]" in any letter case, is stored as null, which getFontName
            // turns back into DEFAULT_NAME.
            fontName = null;
        } else {
            fontName = new String(newName);
        }

        if (newSize != null) {
            // Size 0 is stored as null, mirroring getFontSize, which reports 0 for null.
            if (newSize.intValue() == 0) {
                fontSize = null;
            } else {
                fontSize = new Integer(newSize.intValue());
            }
        } else {
            fontSize = newSize;
        }

        // Only a true flag is stored, and false or null leaves the field null, and the same holds
        // for each flag below. For example, bold false and bold unset both end as null, so
        // sameBold sees them as equal.
        if (newBold != null && newBold.booleanValue()) {
            bold = new Boolean(newBold.booleanValue());
        }

        if (newItalic != null && newItalic.booleanValue()) {
            italic = new Boolean(newItalic.booleanValue());
        }

        if (newUnderline != null && newUnderline.booleanValue()) {
            underline = new Boolean(newUnderline.booleanValue());
        }

        if (newSuperscript != null && newSuperscript.booleanValue()) {
            superscript = new Boolean(newSuperscript.booleanValue());
        }

        if (newStrike != null && newStrike.booleanValue()) {
            strike = new Boolean(newStrike.booleanValue());
        }

        if (newSubscript != null && newSubscript.booleanValue()) {
            subscript = new Boolean(newSubscript.booleanValue());
        }

        // Colors are rebuilt from getRGB through new Color(int), which makes an opaque color, so
        // any alpha of the input is dropped.
        if (newColor != null) {
            foreground = new Color(newColor.getRGB());
        }

        if (newBackground != null) {
            backgound = new Color(newBackground.getRGB());
        }

        // Both names must be present to replace the default pair, and the caller's array is stored
        // as is, not copied.
        if (newFontNames[0] == null || newFontNames[1] == null) {
            // do nothing
        } else {
            fontNames = newFontNames;
        }
    }

    @Override
    public Object clone() {
        Object attributes = null;
        try {
            // The class implements Cloneable, so super.clone returns a field-by-field copy with
            // sequence included, and the catch would only leave null. Each non-null wrapper is
            // then replaced by a new instance and the foreground is rebuilt opaque as in the
            // constructor, while backgound and fontNames keep the original's references.
            attributes = super.clone();
            if (fontName != null) {
                ((TextAttributes)attributes).fontName = new String(fontName);
            }
            if (fontSize != null) {
                ((TextAttributes)attributes).fontSize = new Integer(fontSize.intValue());
            }
            if (bold != null) {
                ((TextAttributes)attributes).bold = new Boolean(bold.booleanValue());
            }
            if (italic != null) {
                ((TextAttributes)attributes).italic = new Boolean(italic.booleanValue());
            }
            if (underline != null) {
                ((TextAttributes)attributes).underline = new Boolean(underline.booleanValue());
            }
            if (superscript != null) {
                ((TextAttributes)attributes).superscript = new Boolean(superscript.booleanValue());
            }
            if (strike != null) {
                ((TextAttributes)attributes).strike = new Boolean(strike.booleanValue());
            }
            if (subscript != null) {
                ((TextAttributes)attributes).subscript = new Boolean(subscript.booleanValue());
            }
            if (foreground != null) {
                ((TextAttributes)attributes).foreground = new Color(foreground.getRGB());
            }
        } catch (CloneNotSupportedException ignore) {
        }
        return attributes;
    }

    @Override
    public int hashCode() {
        // Only the font name's first two characters and the bold, italic and underline flags feed
        // the hash. For example, "Ar" gives 65<<16 | 114<<8 = 0x417200; bold null then adds 0x100,
        // italic true adds 0x40, and underline null adds 0x40 again, giving 0x417340.
        int id = 0x0;
        if (fontName != null) {
            id = (fontName.length() > 0 ? fontName.charAt(0) << 16 : 0) | (fontName.length() > 1 ? fontName.charAt(1) << 8 : 0);
        }
        if (bold == null) {
            id |= (0x1 << 8);
        } else {
            id |= ((bold.booleanValue()) ? 0x1 << 7 : 0x0 << 7);
        }
        if (italic == null) {
            id |= (0x1 << 7);
        } else {
            id |= ((italic.booleanValue()) ? 0x1 << 6 : 0x0 << 6);
        }
        if (underline == null) {
            id |= (0x1 << 6);
        } else {
            id |= ((underline.booleanValue()) ? 0x1 << 5 : 0x0 << 5);
        }
        return id;
    }

    //kann null übergeben werden?
    public boolean matchesAttributes(TextAttributes comp) {
        // comp must not be null, since sameName reads its fields. All stored attributes and
        // sequence must agree, but fontNames is not compared.
        return (sameName(comp) && sameSize(comp) && sameBold(comp) && sameItalic(comp) && sameUnderline(comp)
                && sameSuperscript(comp) && sameStrike(comp) && sameSubscript(comp) && sequence == comp.sequence &&
                sameForeground(comp) && sameBackground(comp));
    }

    /**
     * Both null counts as a match and exactly one null does not, while two names compare ignoring
     * case, and each same* method below follows this scheme using equals.
     */
    public boolean sameName(TextAttributes comp) {
        if (fontName == null) {
            if (comp.fontName == null) {
                return true;
            }
        } else if (comp.fontName != null) {
            return fontName.equalsIgnoreCase(comp.fontName);
        }
        return false;
    }

    public boolean sameSize(TextAttributes comp) {
        if (fontSize == null) {
            if (comp.fontSize == null) {
                return true;
            }
        } else if (comp.fontSize != null) {
            // Integer.equals compares the values, so two separately boxed sizes of 12 match.
            return fontSize.equals(comp.fontSize);
        }
        return false;
    }

    public boolean sameBold(TextAttributes comp) {
        if (bold == null) {
            if (comp.bold == null) {
                return true;
            }
        } else if (comp.bold != null) {
            return bold.equals(comp.bold);
        }
        return false;
    }

    public boolean sameItalic(TextAttributes comp) {
        if (italic == null) {
            if (comp.italic == null) {
                return true;
            }
        } else if (comp.italic != null) {
            return italic.equals(comp.italic);
        }
        return false;
    }

    public boolean sameUnderline(TextAttributes comp) {
        if (underline == null) {
            if (comp.underline == null) {
                return true;
            }
        } else if (comp.underline != null) {
            return underline.equals(comp.underline);
        }
        return false;
    }

    public boolean sameSubscript(TextAttributes comp) {
        if (subscript == null) {
            if (comp.subscript == null) {
                return true;
            }
        } else if (comp.subscript != null) {
            return subscript.equals(comp.subscript);
        }
        return false;
    }

    public boolean sameSuperscript(TextAttributes comp) {
        if (superscript == null) {
            if (comp.superscript == null) {
                return true;
            }
        } else if (comp.superscript != null) {
            return superscript.equals(comp.superscript);
        }
        return false;
    }

    public boolean sameStrike(TextAttributes comp) {
        if (strike == null) {
            if (comp.strike == null) {
                return true;
            }
        } else if (comp.strike != null) {
            return strike.equals(comp.strike);
        }
        return false;
    }

    public boolean sameForeground(TextAttributes comp) {
        if (foreground == null) {
            if (comp.foreground == null) {
                return true;
            }
        } else if (comp.foreground != null) {
            // Color.equals compares the packed RGB values, alpha included.
            return foreground.equals(comp.foreground);
        }
        return false;
    }

    public boolean sameBackground(TextAttributes comp) {
        if (backgound == null) {
            if (comp.backgound == null) {
                return true;
            }
        } else if (comp.backgound != null) {
            return backgound.equals(comp.backgound);
        }
        return false;
    }

    //kann vereinfacht werdem ohne zeug null test
    public void copyFrom(TextAttributes comp) {
        // Copies only name, size, foreground, bold, italic, underline and subscript, while
        // superscript, strike, background, fontNames and sequence keep their current values. The
        // references are shared with comp.
        fontName = comp.fontName;
        fontSize = comp.fontSize;
        foreground = comp.foreground;
        bold = comp.bold;
        italic = comp.italic;
        underline = comp.underline;
        subscript = comp.subscript;
    }

    public Color getBackground() {
        return backgound;
    }

    public void setBackground(Color color) {
        backgound = color;
    }

    public String getFontName() {
        // An unset name reads as "[Default]", which a constructor turns back into null.
        return (fontName == null) ? DEFAULT_NAME : fontName;
    }

    public String getRawFontName() {
        return fontName;
    }

    public int getFontSize() {
        // An unset size reads as 0, while getFontSizeValue gives the raw null.
        return (fontSize == null) ? 0 : fontSize.intValue();
    }

    public Integer getFontSizeValue() {
        return fontSize;
    }

    public String[] getFontNames() {
        return fontNames;
    }

    public boolean isBold() {
        // The is* methods report null as false, while the get* methods return the stored wrapper,
        // null included.
        return (bold == null) ? false : bold.booleanValue();
    }

    public Boolean getBold() {
        return bold;
    }

    public boolean isItalic() {
        return (italic == null) ? false : italic.booleanValue();
    }

    public Boolean getItalic() {
        return italic;
    }

    public boolean isUnderline() {
        return (underline == null) ? false : underline.booleanValue();
    }

    public Boolean getUnderline() {
        return underline;
    }

    public boolean isSubscript() {
        return (subscript == null) ? false : subscript.booleanValue();
    }

    public Boolean getSubscript() {
        return subscript;
    }

    public boolean isSuperscript() {
        return (superscript == null) ? false : superscript.booleanValue();
    }

    public Boolean getSuperscript() {
        return superscript;
    }

    /**
     * The shift the renderer sizes a box by, as HtmlElement resolves it for its font: 1 for
     * subscript, 2 for superscript, 0 for the baseline.
     */
    public int getVerticalShift() {
        // Subscript is tested first, so a run flagged as both gets 1.
        return isSubscript() ? 1 : isSuperscript() ? 2 : 0;
    }

    public boolean isStrike() {
        return (strike == null) ? false : strike.booleanValue();
    }

    public Boolean getStrike() {
        return strike;
    }

    public Color getForeground() {
        return foreground;
    }

    /**
     * Reads the same field as getForeground.
     */
    public Color getColor() {
        return foreground;
    }

    /**
     * Takes part in matchesAttributes, so changing it makes otherwise equal attributes differ.
     */
    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getSequence() {
        return sequence;
    }
}
