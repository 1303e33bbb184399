package com.dallator.eop.editor.html;

import java.util.Enumeration;
import java.util.Hashtable;

public class Tag implements Model {

    protected Hashtable attributes;

    protected String name = null;

    protected int attributeCount = 0;

    protected int tagId;

    protected boolean closing = false;

    protected boolean selfClosing = false;

    protected boolean special = false;

    protected boolean valid = true;

    /**
     * Clone Tag object.
     * 
     * @return cloned Tag
     */
    public Object clone() {
        Tag tag = new Tag();
        tag.name = this.name;
        tag.closing = this.closing;
        tag.selfClosing = this.selfClosing;
        tag.special = this.special;
        tag.tagId = this.tagId;
        tag.attributeCount = this.attributeCount;
        tag.valid = this.valid;
        Hashtable attributes = (Hashtable) this.attributes.clone();
        tag.attributes = attributes;
        return tag;
    }

    /**
     * Default constructor.
     */
    public Tag() {
        attributes = new Hashtable();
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
     * Set name of the tag. A leading '/' marks a closing tag, a trailing '/'
     * a self closing tag and a leading '?' a special tag.
     * 
     * @param name name of tag (without '<', '>')
     * @exception ParseException - if the name is invalid
     */
    public void setName(String name) throws ParseException {
        try {
            if (!name.equals("")) {
                if (name.charAt(0) == '/') {
                    closing = true;
                    name = name.substring(1);
                } else if (name.endsWith("/")) {
                    selfClosing = true;
                    name = name.substring(0, name.length() - 1);
                } else if (name.charAt(0) == '?') {
                    special = true;
                }
            }

            this.name = name;
        } catch (StringIndexOutOfBoundsException stringindexoutofboundsexception) {
            throw new ParseException("invalid tag");
        }
    }

    /**
     * Get tag name
     * 
     * @return name of tag (without '<', '>', '/')
     */
    public String getName() {
        return this.name;
    }

    /**
     * Check if a tag is an end tag
     * 
     * @return true only if tag is closing
     */
    public boolean isEnd() {
        return closing;
    }

    /**
     * Setter for closing.
     * 
     * @param value
     */
    public void setClosing(boolean value) {
        closing = value;
    }

    /**
     * Check if a tag is self closing or special.
     * 
     * @return true if tag is self closing
     */
    public boolean isEmptyElement() {
        return selfClosing || special;
    }

    /**
     * Set tag to be self closing
     * 
     * @exception ParseException - if the tag is already closing or self closing
     */
    protected void close() throws ParseException {
        if (closing || selfClosing) {
            throw new ParseException("invalid tag");
        } else {
            selfClosing = true;
        }
    }

    /**
     * Add an attribute to the Tag
     * 
     * @param key String key of attribute
     * @param value String value of attribute
     * @exception ParseException - if the tag is a closing or self closing one,
     *                or the value is missing or contains '<'
     */
    public void addAttribute(String key, String value) throws ParseException {
        String noValue = key;
        String rootName;

        if (noValue.equals("/")) {
            close();
            return;
        }

        if (selfClosing || isEnd()) {
            throw new ParseException("invalid tag " + key + " " + value);
        }

        if (value != null && value.indexOf('<') != -1) {
            throw new ParseException("invalid attribute value " + value);
        }

        if (value == null) {
            throw new ParseException("attribute without value " + key);
        }

        rootName = new String(noValue);

        if (attributes.containsKey(rootName)) {
            valid = false;
        }

        attributes.put(key, value);
        attributeCount++;
    }

    /**
     * Check if a tag is valid, check for duplicate attributes
     * 
     * @return true if tag is valid
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * Get number of attributes
     * 
     * @return int of attribute count
     */
    public int attributeCount() {
        return attributeCount;
    }

    /**
     * Set attributes
     * 
     * @exception ParseException - if an attribute cannot be added
     */
    public void setAttributes(Hashtable values) throws ParseException {
        attributes.clear();
        attributeCount = 0;
        boolean selfClosing = this.selfClosing;
        Enumeration keys = values.keys();

        this.selfClosing = false;

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = (String) values.get(key);
            addAttribute(key, value);
        }

        this.selfClosing = selfClosing;
    }

    /**
     * Get attribute value by key
     * 
     * @param key key of attribute
     * @return String of attribute value (e.g. <code>&lt;tag attr=&quot;value&quot; /&gt;</code>)
     */
    public String getAttribute(String key) {
        return (String) attributes.get(key);
    }

    /**
     * Get the value of an attribute as an int
     * 
     * @param key name of attribute
     * @return int value of attribute
     */
    public int indexOfAttribute(String key) {
        return Integer.parseInt(getAttribute(key));
    }

    /**
     * Find attribute by key name
     * 
     * @param key name of attribute
     * @return boolean status if found
     */
    public boolean hasAttribute(String key) {
        Object attributeValue;
        return (attributeValue = getAttribute(key)) != null;
    }

    /**
     * Remove an attribute
     * 
     * @param tag name of attribute
     */
    public void addText(String tag) {
        attributes.remove(tag);
    }

    /**
     * Reset all information for Tag object.
     */
    public void reset() {
        name = null;
        closing = false;
        selfClosing = false;
        special = false;
        valid = true;
        attributeCount = 0;
        attributes = new Hashtable();
    }

    /**
     * Return the string representation of the tag object. (e.g.
     * &lt;tag attr=&quot;value&quot; /&gt;)
     * 
     * @return String representation
     */
    public String toString() {
        StringBuffer string = new StringBuffer();
        string.append('<');

        if (isEnd()) {
            string.append('/');
        }

        string.append(name);

        if (!isEnd()) {
            Enumeration keys = attributes.keys();
            Enumeration values = attributes.elements();

            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                string.append(" " + key);

                String value = (String) values.nextElement();

                if (value.length() > 0) {
                    string.append("=\"" + value + '"');
                }
            }
        }

        if (selfClosing) {
            string.append(" /");
        }

        if (special) {
            if ('?' != string.charAt(string.length() - 1)) {
                string.append(" ?");
            }
        }

        string.append('>');
        return string.toString();
    }

    /**
     * Get all attributes for tag in Hashtable, values for attribute keys are
     * available.
     * 
     * @return Hashtable (cloned) of all attributes
     */
    public Hashtable getAttributes() {
        Hashtable attributes = (Hashtable) this.attributes.clone();
        return attributes;
    }

    /**
     * Check if Tag closes another.
     * 
     * @param tag tag to check
     * @return true if this tag closes another one
     */
    public boolean closes(Tag tag) {
        if (!isEnd() && tag.isEnd()) {
            if (name.equals(tag.getName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Escape a string, replacing characters with HTML entities. Repeated
     * spaces are written as non-breaking spaces.
     * 
     * @param stringToEscape string to be escaped
     * @param encoding output encoding; if empty, characters above 0x7f are
     *            written as numeric entities
     * @param numericOutput if output should be in numeric format
     * @return corresponding HTML code
     */
    public static String escapeText(String stringToEscape, String encoding, boolean numericOutput) {
        if (stringToEscape == null || stringToEscape.equals("")) {
            return stringToEscape;
        }

        StringBuffer returnBuffer = new StringBuffer();
        char currentSign;
        int length = stringToEscape.length();

        for (int c = 0; c < length; c++) {
            currentSign = stringToEscape.charAt(c);

            if (encoding == null || encoding.length() == 0) {
                if (HtmlWriter.entityNames.containsKey(new Character(currentSign))) {
                    if (currentSign == ' ' && (c == length - 1 || stringToEscape.charAt(c + 1) != ' ')) {
                        returnBuffer.append(currentSign);
                    } else if (numericOutput) {
                        if (currentSign == ' ') {
                            returnBuffer.append("&#160;");
                        } else {
                            returnBuffer.append("&#").append((int) currentSign).append(";");
                        }
                    } else {
                        returnBuffer.append("&").append(HtmlWriter.entityNames.get(new Character(currentSign)))
                                .append(";");
                    }
                } else if (currentSign > 0x7f) {
                    returnBuffer.append("&#").append((int) currentSign).append(";");
                } else {
                    returnBuffer.append(currentSign);
                }

                continue;
            }

            if (HtmlWriter.entityNames.containsKey(new Character(currentSign)) && currentSign <= 0x7f) {
                if (currentSign == ' ' && (c == length - 1 || stringToEscape.charAt(c + 1) != ' ')) {
                    returnBuffer.append(currentSign);
                } else if (currentSign == ' ') {
                    returnBuffer.append((char) 160);
                } else {
                    if (numericOutput) {
                        returnBuffer.append("&#").append((int) currentSign).append(";");
                    } else {
                        returnBuffer.append("&").append(HtmlWriter.entityNames.get(new Character(currentSign)))
                                .append(";");
                    }
                }
            } else {
                returnBuffer.append(currentSign);
            }
        }

        return returnBuffer.toString();
    }

}
