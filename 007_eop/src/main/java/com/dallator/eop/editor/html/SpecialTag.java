package com.dallator.eop.editor.html;

public class SpecialTag extends HtmlElement {

    /** Unknown comment type. */
    public static final int TYPE_UNKNOWN = -1;

    /** COMMENT type. */
    public static final int TYPE_COMMENT = 0;

    /** CDATA type. */
    public static final int TYPE_CDATA = 1;

    /** DOCTYPE type. */
    public static final int TYPE_DOCTYPE = 2;

    /** Processing instructions (PI) type. */
    public static final int TYPE_PROCESSING_INSTRUCTION = 3;

    /** Simple text type. */
    public static final int TYPE_TEXT = 4;

    int type;

    String extra;

    public SpecialTag(int type) {
        this.type = type;
        selfClosing = true;
    }

    /**
     * Get the type.
     */
    public int getType() {
        return type;
    }

    public void setName(String name) {
        switch (type) {
            case TYPE_DOCTYPE -> this.name = "<!DOCTYPE" + name + ">";
            case TYPE_COMMENT, TYPE_CDATA, TYPE_PROCESSING_INSTRUCTION, TYPE_TEXT -> this.name = name;
        }
    }

    public String getName() {
        return switch (type) {
            case TYPE_DOCTYPE -> name;
            case TYPE_COMMENT -> "<!--" + name + "-->";
            case TYPE_CDATA -> "<![CDATA[" + name + "]]>";
            case TYPE_PROCESSING_INSTRUCTION -> "<?" + name + "?>";
            case TYPE_TEXT -> name;
            default -> "<!--" + name + "-->";
        };
    }

    /**
     * Get the text content for the element.
     */
    public String getContent() {
        return name;
    }

    /**
     * Set the text content for the element.
     * 
     * @param text text contents of element
     */
    public void setContent(String text) {
        this.name = text;
    }

    public int getTagId() {
        return TAG_SPECIAL;
    }

    public void addAttribute(String key, String value) {
    }

    public String getAttribute(String key) {
        return null;
    }

    public String toString() {
        return getName();
    }

}
