package com.dallator.eop.editor.style;

import java.util.Enumeration;
import java.util.Hashtable;

public class StyleBlock {
   
    private String name;
    private Hashtable properties;

    public StyleBlock(String name) {
        this.name = name;
        properties = new Hashtable();
    }
   
    /**
     * @return the number of properties
     */
    public int size() {
        return properties.size();
    }

    /**
     * @return the name of the block
     */
    public String getName() {
        return name;
    }

    /**
     * @return Enumeration  keys
     */
    public Enumeration keys() {
        return properties.keys();
    }

    /**
     * @param source the properties to copy into this block
     */
    public void putAll(Hashtable source) {
        // A Hashtable enumerates its keys and its elements in the same order, so each name pairs
        // with its own value. Keys and values must be Strings, or the casts throw.
        Enumeration keys = source.keys();
        Enumeration values = source.elements();
        while(keys.hasMoreElements()){
            String name = (String)keys.nextElement();
            String value = (String)values.nextElement();
            properties.put(name, value);
        }
    }

    /**
     * @param name the property name
     * @return the value of the property, or null
     */
    public String getValue(String name) {
        return (String)properties.get(name);
    }

    /**
     * Sets a property; if that fails, the key is removed.
     * @param key the property name
     * @param value the property value
     */
    public void setValue(String key, String value) {
        try{
            // Hashtable throws NullPointerException on a null key or value. A non-null key with a
            // null value therefore removes that property instead of storing it.
            properties.put(key, value);
        }
        catch(Exception e){
            if(key != null){
                properties.remove(key);
            }
        }
    }
    /**
    * Returns an representation of a StyleBlock  
    * @return String
    */
    public String toString() {
        Enumeration keys = properties.keys();
        Enumeration values = properties.elements();
        StringBuffer output = new StringBuffer();
        // Produces output like "p { color:red; margin:0; }", or "p { }" for an empty block.
        // Property order follows the Hashtable.
        output.append(name + " { ");
        while (keys.hasMoreElements()) {
            String name = (String) keys.nextElement();
            String value = (String) values.nextElement();
            output.append(name).append(":").append(value).append("; ");
        }
        output.append("}");
        return output.toString();
    }
    

}
