/*
 * MarkupTag holds one markup tag: a name, three flags (closing, empty, processing) and an
 * attribute map, and can print itself back as tag text. setName derives the flags from a leading
 * '/', a trailing '/' or a leading '?'. addAttribute then checks each attribute against those
 * flags and records whether any name repeats. toString prints the name, attributes and flags as
 * markup. The static escape method turns text into entity or numeric references, using
 * HtmlWriter.entityNames.
 */
package com.dallator.eop.editor.html;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import com.dallator.eop.editor.document.AttributeSet;
import com.dallator.eop.editor.errors.EditorException;

public class MarkupTag implements Markup
 {

    protected int position;


    protected String name = null;


    protected boolean closing = false;


    protected boolean empty = false;


    /**
     * Set by a leading '?' in setName. Unlike '/', the '?' stays part of the name. isEmptyTag
     * treats such a tag as empty.
     */
    protected boolean processing = false;


    /**
     * Always a map built by copyAttributes. reset assigns a new one, and clone gives its copy a
     * map of its own.
     */
    protected Map attributes = copyAttributes((Map)null);


    /**
     * Counts calls to addAttribute rather than map entries, so it can exceed the map size. For
     * example, adding "a" twice gives a count of 2 but only one entry. removeAttribute does not
     * lower it.
     */
    protected int attributeCount = 0;


    /**
     * Becomes false the first time an attribute name repeats. Only reset sets it back to true;
     * setAttributes leaves it as it is.
     */
    protected boolean unique = true;


    public MarkupTag () {
    }


    /**
     * creates a copy of this tag's name, flags and attributes
     */

    public Object clone () {
        // position is not copied. The clone starts with position 0 and has its own attribute map.
        MarkupTag clone = new MarkupTag();
        clone.name = this.name;
        clone.closing = this.closing;
        clone.empty = this.empty;
        clone.processing = this.processing;
        clone.attributeCount = this.attributeCount;
        clone.unique = this.unique;
        clone.attributes = copyAttributes(this.attributes);
        return clone;
    }


    public int getPosition () {
        return position;
    }


    /**
     * The checks run in a fixed order: leading '/', then trailing '/', then leading '?'. So "/p"
     * gives a closing tag named "p", "br/" gives an empty tag named "br", and "?xml" gives a
     * processing tag named "?xml". An empty string is stored unchanged with no flag set.
     */
    public void setName (String value) throws EditorException {
        try {
            if (!value.equals("")) {
                if (value.charAt(0) == '/') {
                    closing = true;
                    value = value.substring(1);
                } else if (value.endsWith("/")) {
                    empty = true;
                    value = value.substring(0, value.length() - 1);
                } else if (value.charAt(0) == '?') {
                    processing = true;
                }
            }
            name = value;
        } catch (StringIndexOutOfBoundsException e) {
            throw new EditorException("invalid tag");
        }
    }


    public String getName () {
        return name;
    }


    public boolean isClosing () {
        return closing;
    }


    public void setClosing (boolean value) {
        closing = value;
    }


    public boolean isEmptyTag () {
        return empty || processing;
    }


    /**
     * Reached when the attribute name "/" appears, as in "<br />". It rejects a closing tag and a
     * tag that is already empty.
     */
    protected void markEmpty () throws EditorException {
        if (closing || empty) {
            throw new EditorException("invalid tag");
        }
        empty = true;
    }


    /**
     * The "/" pseudo-attribute is handled before the flag checks, so it is accepted on a plain
     * open tag. A repeated name overwrites the earlier value and clears unique.
     */
    public void addAttribute (String name, String value) throws EditorException {
        if (name.equals("/")) {
            markEmpty();
            return;
        }
        if (empty || isClosing()) {
            throw new EditorException("invalid tag " + name + " " + value);
        }
        if (value != null && value.indexOf('<') != -1) {
            throw new EditorException("invalid attribute value " + value);
        }

        if (value == null) {
            throw new EditorException("attribute without value " + name);
        }

        if (attributes.containsKey(new String(name))) {
            /*
             * Attributes are unique in HTML documents
             */
            unique = false;
        }

        attributes.put(name, value);
        attributeCount++;
    }

    public boolean isUnique () {
        return unique;
    }


    public int getAttributeCount () {
        return attributeCount;
    }


    /**
     * empty is cleared for the duration so addAttribute accepts the values. The original value of
     * empty is restored afterwards. attributeCount counts the new attributes only.
     */
    public void setAttributes (Hashtable value)
            throws EditorException {
        attributes.clear();
        attributeCount = 0;
        Enumeration keys = value.keys();
        boolean savedEmpty = empty;
        empty = false;
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String val = (String) value.get(key);

            addAttribute(key, val);
        }
        empty = savedEmpty;
    }


    public String getAttribute (String name) {
        return (String) attributes.get(name);
    }


    /**
     * Throws NumberFormatException when the attribute is missing (parseInt of null) or is not a
     * decimal integer.
     */
    public int getIntAttribute (String name) {
        return Integer.parseInt(getAttribute(name));
    }


    public boolean hasAttribute (String name) {
        return getAttribute(name) != null;
    }


    public void removeAttribute (String name) {
        attributes.remove(name);
    }


    /**
     * position is not touched, so it keeps whatever value it had.
     */
    public void reset () {
        name = null;
        closing = false;
        empty = false;
        processing = false;
        attributes = copyAttributes((Map)null);
        attributeCount = 0;
        unique = true;
    }


    /**
     * Attributes are omitted for closing tags, and an empty value is written as a bare name. A
     * value containing '"' but no "'" is single-quoted, e.g. a"b gives ='a"b'. Otherwise double
     * quotes are used, with '"' written as &#34;.
     */
    public String toString () {
        StringBuffer result = new StringBuffer();
        result.append('<');
        if (closing) {
            result.append('/');
        }
        result.append(name);

        if (!closing) {
            for (Iterator i = attributes.entrySet().iterator(); i
                    .hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                result.append(" " + (String) entry.getKey());

                String value = (String) entry.getValue();
                if (value.length() > 0) {
                    boolean gotDoubleQuotes = 0 <= value.indexOf("\"");
                    boolean gotSingleQuotes = false;
                    if (gotDoubleQuotes) {
                        gotSingleQuotes = 0 <= value.indexOf("'");
                    }
                    if (gotDoubleQuotes && !gotSingleQuotes) {
                        result.append("='").append(value).append("'");
                    } else {
                        if (gotDoubleQuotes) {
                            value = value.replaceAll("\"", "&#34;");
                        }
                        result.append("=\"").append(value).append("\"");
                    }
                }
            }
        }
        // Written after the attributes, so an empty "br" prints as "<br />".
        if (empty) {
            result.append(" /");
        }
        // A processing tag gets " ?" before the '>' unless the text already ends in '?'. For
        // example, name "?xml" with version 1.0 prints as "<?xml version="1.0" ?>".
        if (processing) {
            if ('?' != result.charAt(result.length() - 1)) {
                result.append(" ?");
            }
        }
        result.append('>');
        return result.toString();
    }


    public Map getAttributes () {
        return attributes;
    }


    /**
     * Returns a new map on every call. A null source gives an empty map; otherwise the source's
     * entries are copied into it.
     */
    static Map copyAttributes (Map source) {
        Map result = new AttributeSet.HashCheckedMap();

        if (null != source) {
            result.putAll(source);
        }
        return result;
    }


    /**
     * True only when this tag opens and the other one closes with the same name, compared
     * case-sensitively. For example, "<p>" and "</p>" match, but "<p>" and "</P>" do not.
     */
    public boolean isClosingOf (MarkupTag otherTag) {
        return !isClosing() && otherTag.isClosing() &&
                name.equals(otherTag.getName());
    }


    /**
     * converts signs that are not allowed literally into escape sequences;
     * if initcaps is not empty, only ASCII characters are replaced by entities
     */
    public static String escape (String string, String initcaps, boolean UNICODE) {
        // null and the empty string are returned unchanged.
        if (string == null) {
            return string;
        }
        if (string.equals("")) {
            return string;
        }
        int length = string.length();
        StringBuffer buffer = new StringBuffer(length + 8);
        for (int index = 0; index < length; index++) {
            char character = string.charAt(index);
            // The ternary only tests whether initcaps is non-empty. The first branch runs when it
            // is.
            if (((initcaps == null) || (initcaps.length() == 0) ? null : "S") != null) {
                if (HtmlWriter.entityNames.containsKey(new Character(character)) &&
                        character <= 127) {
                    if (character == ' ') {
                        buffer.append(character);
                    } else if (character == ' ') {
                        buffer.append('\u00a0');
                    } else if (UNICODE) {
                        buffer.append("&#").append((int)character).append(
                                ";");
                    } else {
                        buffer.append("&").append(HtmlWriter.entityNames.get(
                                new Character(character)))
                                .append(";");
                    }
                } else {
                    buffer.append(character);
                }
            } else {
                // With no initcaps, a character that has an entry becomes a named entity, or a
                // numeric reference when UNICODE is set. A space is the exception and stays
                // literal.
                if (HtmlWriter.entityNames.containsKey(new Character(character))) {
                    if (character == ' ') {
                        buffer.append(character);
                    } else if (UNICODE) {
                        buffer.append("&#").append((int)character).append(
                                ";");
                    } else {
                        buffer.append("&").append(HtmlWriter.entityNames.get(
                                new Character(character)))
                                .append(";");
                    }

                } else if (character > 127) {
                    buffer.append("&#").append((int)character).append(";");
                } else {
                    buffer.append(character);
                }
            }
        }
        return buffer.toString();
    }
}
