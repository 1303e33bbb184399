package com.dallator.eop.editor.html;

import java.util.Hashtable;

public class StringMap {

    protected Hashtable map = null;

    /** Default constructor. */
    public StringMap() {
        map = new Hashtable();
    }

    /**
     * Get a value by key.
     * 
     * @param key key to find
     * @return String value of key
     */
    public String get(String key) {
        if (map.containsKey(key)) {
            return (String) map.get(key);
        }

        return "NOT FOUND";
    }

    /**
     * Add a key value pair to hashtable.
     * 
     * @param key key to add
     * @param value value of key
     * @return true on success
     */
    public boolean add(String key, String value) {
        if (map.containsKey(key)) {
            return false;
        }

        map.put(key, value);
        return true;
    }

    /**
     * Get size of hashtable.
     * 
     * @return size of hashtable
     */
    public int size() {
        return map.size();
    }

}
