package com.dallator.eop.editor.if_;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Encapsulates a CSS rule. A CSS rule can be seen as a selector with some properties, eg, in:
 * <code>a { color:blue; }</code>
 * "a" is the selector, "color" is a property of "a", with "blue" the assigned value.
 *
 */

public class StyleRule {
    private String selector;
    private Hashtable properties;

    public StyleRule(String selector) {
        this.selector = selector;
        properties = new Hashtable();

    }

    /**
     * number of properties of this rule
     */
    public int size() {
        return properties.size();
    }

    public String getSelector() {
        return selector;
    }

    public Enumeration getPropertyNames() {
        return properties.keys();
    }

    /**
     * Pairs keys() and elements() by position, relying on both walking the table in the same
     * order; keys and values must be Strings or the casts fail.
     */
    public void putAll(Hashtable ht) {
        Enumeration nameEnum = ht.keys();
        Enumeration valueEnum = ht.elements();
        while (nameEnum.hasMoreElements()) {
            String key = (String) nameEnum.nextElement();
            String value = (String) valueEnum.nextElement();
            properties.put(key, value);
        }
    }

    public String getProperty(String property) {
        return (String) properties.get(property);
    }

    /**
     * Hashtable rejects a null key or value; a null value therefore removes the existing property,
     * and a null tag leaves the rule unchanged.
     */
    public void setProperty(String tag, String value) {
        try {
            properties.put(tag, value);
        } catch (Exception e) {
            if (tag != null)
                properties.remove(tag);
        }
    }

    /**
     * Produces e.g. "a { color:blue; }"; property order follows the hash table, not the order of
     * insertion.
     */
    public String toString() {
        Enumeration nameEnum = properties.keys();
        Enumeration valueEnum = properties.elements();
        StringBuffer tempString = new StringBuffer();
        tempString.append(selector + " { ");
        while (nameEnum.hasMoreElements()) {
            String key = (String) nameEnum.nextElement();
            String value = (String) valueEnum.nextElement();
            tempString.append(key + ":" + value + "; ");
        }
        tempString.append("}");
        return tempString.toString();
    }

}
