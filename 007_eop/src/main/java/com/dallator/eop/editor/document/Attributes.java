package com.dallator.eop.editor.document;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Attributes is a common interface to obtain and set node attributes
 *
 */
public interface Attributes {
    /**
     * setAttributes
     *
     * @param attributes Hashtable
     */
    void setAttributes(Hashtable attributes);

    /**
     * setAttribute
     *
     * @param name  String
     * @param value String
     */
    void setAttribute(String name, String value);

    /**
     * getAttribute
     *
     * @param name String
     * @return String
     */
    String getAttribute(String name);

    /**
     * getAttributeNames
     *
     * @return Enumeration
     */
    Enumeration getAttributeNames();
}
