/*
 * Declares a string-keyed property store that can be set, read, enumerated and bulk-filled from a
 * Hashtable.
 */
package com.dallator.eop.editor.document;

import java.util.Enumeration;
import java.util.Hashtable;

public interface PropertyStore {

    public void setAll(Hashtable dict);

    public void put(String property, String value);

    public String get(String property);

    public Enumeration keys();

    public void putAll(Hashtable objects);

}
