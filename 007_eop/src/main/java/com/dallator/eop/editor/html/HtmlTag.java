package com.dallator.eop.editor.html;

import com.dallator.eop.editor.errors.EditorException;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An HTML tag that knows its tag identifier and the attributes its tag
 * handles itself.
 */
public class HtmlTag extends MarkupTag {

    protected static Hashtable tagIds = new Hashtable();

    protected static Hashtable tagAttributes = new Hashtable();

    protected Hashtable cachedAttributes;

    protected int tagId;

    public static String signature = "ee9c1c9bd13b4ceb58056e1077c784bd20214421088a9592a8b57010b4405727cb";

    /** unknown type (default for other tags). */
    public static final int TAG_UNKNOWN = 0;

    /** paragraph tag identifier. */
    public static final int TAG_P = 1;

    /** h1 tag identifier. */
    public static final int TAG_H1 = 2;

    /** h2 tag identifier. */
    public static final int TAG_H2 = 3;

    /** h3 tag identifier. */
    public static final int TAG_H3 = 4;

    /** h5 tag identifier. */
    public static final int TAG_H5 = 6;

    /** h4 tag identifier. */
    public static final int TAG_H4 = 5;

    /** h6 tag identifier. */
    public static final int TAG_H6 = 7;

    /** font tag identifier. */
    public static final int TAG_FONT = 8;

    /** bold tag identifier. */
    public static final int TAG_B = 9;

    /** italic tag identifier. */
    public static final int TAG_I = 10;

    /** underlined tag identifier. */
    public static final int TAG_U = 11;

    /** list tag identifier. */
    public static final int TAG_UL = 12;

    /** ordered list tag identifier. */
    public static final int TAG_OL = 13;

    /** list item tag identifier. */
    public static final int TAG_LI = 14;

    /** image tag identifier. */
    public static final int TAG_IMG = 15;

    /** blockquote tag identifier. */
    public static final int TAG_BLOCKQUOTE = 16;

    /** anchor tag identifier. */
    public static final int TAG_A = 17;

    /** line break tag identifier. */
    public static final int TAG_BR = 18;

    /** center tag identifier. */
    public static final int TAG_CENTER = 19;

    /** ruler tag identifier. */
    public static final int TAG_HR = 20;

    /** pre tag identifier. */
    public static final int TAG_PRE = 21;

    /** table tag identifier. */
    public static final int TAG_TABLE = 22;

    /** table row tag identifier. */
    public static final int TAG_TR = 23;

    /** table cell tag identifier. */
    public static final int TAG_TD = 24;

    /** table header cell tag identifier. */
    public static final int TAG_TH = 25;

    /** strong tag identifier. */
    public static final int TAG_STRONG = 26;

    /** emphasized tag identifier. */
    public static final int TAG_EM = 27;

    /** subscript tag identifier. */
    public static final int TAG_SUB = 28;

    /** superscript tag identifier. */
    public static final int TAG_SUP = 29;

    /** span tag identifier. */
    public static final int TAG_SPAN = 30;

    /** div tag identifier. */
    public static final int TAG_DIV = 31;

    /** special tag (comment, CDATA, doctype, ...) identifier. */
    public static final int TAG_SPECIAL = 100;

    /** HTML empty tags. */
    protected static final String[] EMPTY_TAGS = { "br", "hr", "img" };

    /** HTML known tags. */
    protected static final String[] KNOWN_TAGS = { "p", "h1", "h2", "h3", "h4", "h5", "h6", "font", "b", "i", "u",
        "ul", "ol", "li", "img", "blockquote", "a", "br", "center", "hr", "pre", "table", "tr", "td", "th",
        "strong", "em", "sub", "sup", "span", "div" };

    static {
        tagIds.put(KNOWN_TAGS[0], new Integer(TAG_P));
        tagIds.put(KNOWN_TAGS[1], new Integer(TAG_H1));
        tagIds.put(KNOWN_TAGS[2], new Integer(TAG_H2));
        tagIds.put(KNOWN_TAGS[3], new Integer(TAG_H3));
        tagIds.put(KNOWN_TAGS[4], new Integer(TAG_H4));
        tagIds.put(KNOWN_TAGS[5], new Integer(TAG_H5));
        tagIds.put(KNOWN_TAGS[6], new Integer(TAG_H6));
        tagIds.put(KNOWN_TAGS[7], new Integer(TAG_FONT));
        tagIds.put(KNOWN_TAGS[8], new Integer(TAG_B));
        tagIds.put(KNOWN_TAGS[9], new Integer(TAG_I));
        tagIds.put(KNOWN_TAGS[10], new Integer(TAG_U));
        tagIds.put(KNOWN_TAGS[11], new Integer(TAG_UL));
        tagIds.put(KNOWN_TAGS[12], new Integer(TAG_OL));
        tagIds.put(KNOWN_TAGS[13], new Integer(TAG_LI));
        tagIds.put(KNOWN_TAGS[14], new Integer(TAG_IMG));
        tagIds.put(KNOWN_TAGS[15], new Integer(TAG_BLOCKQUOTE));
        tagIds.put(KNOWN_TAGS[16], new Integer(TAG_A));
        tagIds.put(KNOWN_TAGS[17], new Integer(TAG_BR));
        tagIds.put(KNOWN_TAGS[18], new Integer(TAG_CENTER));
        tagIds.put(KNOWN_TAGS[19], new Integer(TAG_HR));
        tagIds.put(KNOWN_TAGS[20], new Integer(TAG_PRE));
        tagIds.put(KNOWN_TAGS[21], new Integer(TAG_TABLE));
        tagIds.put(KNOWN_TAGS[22], new Integer(TAG_TR));
        tagIds.put(KNOWN_TAGS[23], new Integer(TAG_TD));
        tagIds.put(KNOWN_TAGS[24], new Integer(TAG_TH));
        tagIds.put(KNOWN_TAGS[25], new Integer(TAG_STRONG));
        tagIds.put(KNOWN_TAGS[26], new Integer(TAG_EM));
        tagIds.put(KNOWN_TAGS[27], new Integer(TAG_SUB));
        tagIds.put(KNOWN_TAGS[28], new Integer(TAG_SUP));
        tagIds.put(KNOWN_TAGS[29], new Integer(TAG_SPAN));
        tagIds.put(KNOWN_TAGS[30], new Integer(TAG_DIV));

        Vector alignAttributes = new Vector();
        alignAttributes.addElement("align");
        tagAttributes.put(KNOWN_TAGS[0], alignAttributes);
        tagAttributes.put(KNOWN_TAGS[1], alignAttributes);
        tagAttributes.put(KNOWN_TAGS[2], alignAttributes);
        tagAttributes.put(KNOWN_TAGS[3], alignAttributes);
        tagAttributes.put(KNOWN_TAGS[4], alignAttributes);
        tagAttributes.put(KNOWN_TAGS[5], alignAttributes);
        tagAttributes.put(KNOWN_TAGS[6], alignAttributes);

        Vector fontAttributes = new Vector();
        fontAttributes.addElement("face");
        fontAttributes.addElement("size");
        fontAttributes.addElement("color");
        tagAttributes.put(KNOWN_TAGS[7], fontAttributes);

        Vector inlineAttributes = new Vector();
        tagAttributes.put(KNOWN_TAGS[8], inlineAttributes);
        tagAttributes.put(KNOWN_TAGS[9], inlineAttributes);
        tagAttributes.put(KNOWN_TAGS[10], inlineAttributes);
        tagAttributes.put(KNOWN_TAGS[11], inlineAttributes);

        Vector listAttributes = new Vector();
        listAttributes.addElement("type");
        tagAttributes.put(KNOWN_TAGS[12], listAttributes);

        Vector liAttributes = new Vector();
        tagAttributes.put(KNOWN_TAGS[13], liAttributes);

        Vector imageAttributes = new Vector();
        imageAttributes.addElement("src");
        imageAttributes.addElement("width");
        imageAttributes.addElement("height");
        imageAttributes.addElement("border");
        imageAttributes.addElement("alt");
        tagAttributes.put(KNOWN_TAGS[14], imageAttributes);

        Vector blockquoteAttributes = new Vector();
        tagAttributes.put(KNOWN_TAGS[15], blockquoteAttributes);

        Vector anchorAttributes = new Vector();
        anchorAttributes.addElement("href");
        anchorAttributes.addElement("target");
        anchorAttributes.addElement("name");
        tagAttributes.put(KNOWN_TAGS[16], anchorAttributes);

        Vector brAttributes = new Vector();
        tagAttributes.put(KNOWN_TAGS[17], brAttributes);
        tagAttributes.put(KNOWN_TAGS[18], brAttributes);
        tagAttributes.put(KNOWN_TAGS[19], brAttributes);
        tagAttributes.put(KNOWN_TAGS[20], brAttributes);

        Vector tableAttributes = new Vector();
        tableAttributes.addElement("width");
        tableAttributes.addElement("border");
        tableAttributes.addElement("cellspacing");
        tableAttributes.addElement("cellpadding");
        tagAttributes.put(KNOWN_TAGS[21], tableAttributes);

        Vector trAttributes = new Vector();
        tagAttributes.put(KNOWN_TAGS[22], trAttributes);

        Vector cellAttributes = new Vector();
        cellAttributes.addElement("height");
        cellAttributes.addElement("width");
        cellAttributes.addElement("bgcolor");
        tagAttributes.put(KNOWN_TAGS[23], cellAttributes);
        tagAttributes.put(KNOWN_TAGS[24], cellAttributes);

        Vector spanAttributes = new Vector();
        tagAttributes.put(KNOWN_TAGS[25], spanAttributes);
        tagAttributes.put(KNOWN_TAGS[26], spanAttributes);
        tagAttributes.put(KNOWN_TAGS[27], spanAttributes);
        tagAttributes.put(KNOWN_TAGS[28], spanAttributes);
        tagAttributes.put(KNOWN_TAGS[29], spanAttributes);
        tagAttributes.put(KNOWN_TAGS[30], spanAttributes);
    }

    /**
     * Default constructor.
     */
    public HtmlTag() {
        tagId = TAG_UNKNOWN;
    }

    /**
     * Copy constructor.
     * 
     * @param tag tag to copy
     */
    public HtmlTag(HtmlTag tag) {
        this.name = new String(tag.name);
        this.tagId = tag.tagId;
        this.closing = tag.closing;
        this.empty = tag.empty;
        this.attributes = copyAttributes(tag.attributes);
    }

    /**
     * Get tag identifier.
     * 
     * @return Integer value of tag identifier.
     */
    public int getTagId() {
        return tagId;
    }

    /**
     * Set the name and look up the tag identifier.
     * 
     * @see MarkupTag#setName
     */
    public void setName(String name) throws EditorException {
        super.setName(name);
        Object id = tagIds.get(this.name);
        if (id != null) {
            tagId = ((Integer) id).intValue();
        } else {
            tagId = TAG_UNKNOWN;
        }
    }

    /**
     * Add an attribute; closing and self closing tags ignore it.
     * 
     * @see MarkupTag#addAttribute
     */
    public void addAttribute(String key, String value) throws EditorException {
        String localKey = key;

        if (localKey.equals("/")) {
            markEmpty();
            return;
        }

        if (empty || isClosing()) {
            return;
        }

        if (value != null && value.indexOf('<') != -1) {
            throw new EditorException("invalid attribute value " + value);
        }

        if (value == null) {
            throw new EditorException("attribute without value " + key);
        }

        if (attributes.containsKey(new String(localKey))) {
            unique = false;
        }

        attributes.put(key, value);
        cachedAttributes = null;
        attributeCount++;
    }

    /**
     * Get an attribute.
     * 
     * @param key name of attribute
     * @return String value of attribute
     */
    public String getAttribute(String key) {
        return (String) attributes.get(key);
    }

    /**
     * Reset all information, including the tag identifier.
     * 
     * @see MarkupTag#reset
     */
    public void reset() {
        super.reset();
        this.tagId = TAG_UNKNOWN;
        this.cachedAttributes = null;
    }

    /**
     * Get all attributes the tag does not handle itself. Attributes without
     * value are mapped to their own name. The result is cached.
     * 
     * @return Hashtable of all unknown attributes (null if the tag is not known)
     */
    public Hashtable getUnknownAttributes() {
        Vector vector = (Vector) tagAttributes.get(name);

        if (vector == null) {
            return null;
        }

        String s, value;

        if (cachedAttributes != null) {
            return cachedAttributes;
        }

        cachedAttributes = new Hashtable();

        Enumeration keys = Collections.enumeration(attributes.keySet());

        while (keys.hasMoreElements()) {
            s = (String) keys.nextElement();

            if (vector.contains(s)) {
                continue;
            }

            value = (String) attributes.get(s);

            if (value == null || value.equals("")) {
                cachedAttributes.put(s, s);
            } else {
                cachedAttributes.put(s, value);
            }
        }

        return cachedAttributes;
    }

    /**
     * Copy contents of this element to a plain MarkupTag.
     * 
     * @return copied element as MarkupTag
     */
    public MarkupTag copy() {
        MarkupTag tag = new MarkupTag();
        tag.name = this.name;
        tag.closing = this.closing;
        tag.empty = this.empty;
        tag.processing = this.processing;
        tag.attributes = copyAttributes(this.attributes);
        return tag;
    }

    /**
     * Check if a tag is known to the parser.
     * 
     * @param name tag name
     * @return true if tag is known
     */
    public static boolean isKnownTag(String name) {
        for (int c = 0; c < KNOWN_TAGS.length; c++) {
            if (KNOWN_TAGS[c].equals(name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check if a tag is an empty HTML element.
     * 
     * @param name tag name
     * @return true if tag is empty
     */
    public static boolean isVoidElement(String name) {
        for (int c = 0; c < EMPTY_TAGS.length; c++) {
            if (EMPTY_TAGS[c].equals(name)) {
                return true;
            }
        }

        return false;
    }

}
