/*
 * Stores string attributes by name in a Hashtable and implements Attributes on it, treating a null
 * value as removal. Static helpers clear and copy between any Attributes objects through that
 * interface, and two comparison methods test whether another table holds the same names with
 * values equal ignoring case, one of them skipping given names.
 */
package com.dallator.eop.editor.document;

import java.util.Enumeration;
import java.util.Hashtable;

public class AttributeTable
        implements Attributes {
    Hashtable attributes = new Hashtable();

    public int size() {
        return attributes.size();
    }

    public Enumeration getAttributeNames() {
        return attributes.keys();
    }

    /**
     * Walks keys() and elements() of attrs side by side, pairing each key with the value read at
     * the same step; a non-String key or value throws ClassCastException, and existing names not
     * in attrs are kept.
     */
    public void setAttributes(Hashtable attrs) {
        Enumeration keys = attrs.keys();
        Enumeration values = attrs.elements();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = (String) values.nextElement();
            attributes.put(key, value);
        }
    }

    public String getAttribute(String attr) {
        return (String) attributes.get(attr);
    }

    /**
     * Hashtable.put throws NullPointerException on a null value, so setAttribute(name, null)
     * deletes name; a null name is ignored.
     */
    public void setAttribute(String name, String value) {
        try {
            attributes.put(name, value);
        } catch (Exception x) {
            if (name != null) {
                attributes.remove(name);
            }
        }
    }

    /**
     * Sets each name to null, which on an AttributeTable removes it.
     */
    public static void clearAttributes(Attributes attributes) {
        Enumeration keys = attributes.getAttributeNames();
        while (keys.hasMoreElements()) {
            attributes.setAttribute((String) keys.nextElement(), null);
        }
    }

    /**
     * Clears target first, so its old names not found in source do not survive the copy.
     */
    public static void copyAttributes(Attributes target, Attributes source) {
        clearAttributes(target);

        Enumeration keys = source.getAttributeNames();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            target.setAttribute(key, source.getAttribute(key));
        }
    }

    /**
     * Writes each pair as key="value" followed by a space, e.g. alt="x" border="0" with a trailing
     * space.
     */
    public String toString() {
        Enumeration enu = attributes.keys();
        Enumeration enu2 = attributes.elements();
        StringBuffer buff = new StringBuffer();
        while (enu.hasMoreElements()) {
            String key = (String) enu.nextElement();
            String value = (String) enu2.nextElement();
            buff.append(key).append("=\"").append(value).append("\" ");
        }
        return buff.toString();
    }

    /**
     * Sizes must match, then each name of attrtable must be here with a value equal ignoring case;
     * a name missing here gives null, the NullPointerException is caught and the result is false.
     * Example: align=LEFT matches align=left.
     */
    public boolean matches(AttributeTable attrtable) {
        if (attributes.size() != attrtable.attributes.size()) {
            return false;
        }

        Enumeration e = attrtable.getAttributeNames();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            try {
                if (!(((String) attributes.get(name)).
                        equalsIgnoreCase(attrtable.getAttribute(name)))) {
                    return false;
                }
            } catch (Exception x) {
                return false;
            }
        }

        return true;
    }

    /**
     * Like matches, but names listed in except (ignoring case) are skipped and values are trimmed
     * before comparing; excepted names still count in the size check, and a null except makes the
     * result false.
     */
    public boolean matchesExcept(AttributeTable attrtable, String[] except) {
        if (attributes.size() != attrtable.attributes.size()) {
            return false;
        }

        Enumeration e = attrtable.getAttributeNames();
        while (e.hasMoreElements()) {
            boolean flag = true;
            String name = (String) e.nextElement();
            try {

                for (int i = except.length - 1; i >= 0; i--) {
                    if (name.equalsIgnoreCase(except[i])) {
                        flag = false;
                        break;
                    }
                }

                if (!flag) {
                    continue;
                }

                if (!(((String) attributes.get(name)).trim().
                        equalsIgnoreCase(attrtable.getAttribute(name).trim()))) {
                    return false;
                }
            } catch (Exception x) {
                return false;
            }
        }

        return true;
    }

}
