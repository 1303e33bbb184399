/*
 * Holds a style rule: the inherited attribute store plus an insertion-ordered record of values
 * written while recording is on, some flags, a link back to its Selector and an optional user-data
 * map. setProperty and putProperty write to the inherited store. formatProperties,
 * iterateProperties, getPropertyNames and getProperty4 read only the record. Recording must be
 * switched on before setProperty is called for a value to enter the record. Selector sets the
 * back-link whenever it is built with, or handed, a rule.
 */
package com.dallator.eop.editor.document.attributes;

import com.dallator.eop.editor.document.AttributeSet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class Rule extends AttributeSet
{
    /**
     * When set, formatProperties and toString join entries without the "\r\n" line breaks.
     */
    private boolean compact = false;
    private boolean modified = false;
    private boolean active = false;
    private Selector selector = null;
    private boolean recording = false;
    /*
     * Recorded properties and values, in insertion order
     */
    private Map properties = new LinkedHashMap();
    
    /*
     * Map which can be associated with a rule
     */
    private Map userData;
    

    public Rule()
    {
        this.compact = false;
    }

    public Rule(boolean compact)
    {
        this.compact = compact;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public boolean getActive()
    {
        return active;
    }

    public void setRecording(boolean recording)
    {
        this.recording = recording;
    }

    public void setModified(boolean modified)
    {
        this.modified = modified;
    }

    public boolean getModified()
    {
        return modified;
    }

    public void reset()
    {
        // Empties both the inherited store and the record; clearProperties alone leaves the
        // inherited store untouched.
        clear(this);
        clearProperties();
    }

    public void clearProperties()
    {
        properties.clear();
    }

    /**
     * Package-private: Selector's constructors and setStyle call it so that the rule points back
     * at the selector that owns it.
     */
    void setSelector(Selector selector)
    {
        this.selector = selector;
    }

    public Selector getSelector()
    {
        return selector;
    }

    /**
     * Every entry except the first is prefixed with nIndent spaces, because the first entry
     * follows text already on the caller's line. Selector.toString passes the length of its
     * selector text. For example, two entries with nIndent 4, not compact, give "a: 1; \r\n    b:
     * 2; ".
     */
    public String formatProperties(int nIndent)
    {
        StringBuffer buf = new StringBuffer();
        StringBuffer strIndent = new StringBuffer();
        for (int i = 0; i < nIndent; i++)
            strIndent.append(" ");

        String strIndentSafe = strIndent.toString();

        // First output modified properties

        Iterator it = properties.entrySet().iterator();
        boolean first = true;
        for (; it.hasNext();)
        {
            Map.Entry entry = (Map.Entry) it.next();
            if (!first)
                buf.append(strIndentSafe);
            else
                first = false;
            buf.append(entry.getKey());
            buf.append(": ");
            buf.append(entry.getValue());
            buf.append("; ");
            if (it.hasNext() && !this.compact)
                buf.append("\r\n");
        }
        return buf.toString();
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();

        // First output modified properties

        Iterator it = properties.entrySet().iterator();
        // Recorded entries come first, each ending in "; ". After them come all keys of the
        // inherited map, with their values read through getProperty.
        for (; it.hasNext();)
        {
            Map.Entry entry = (Map.Entry) it.next();
            buf.append(entry.getKey());
            buf.append(": ");
            buf.append(entry.getValue());
            buf.append("; ");
            if (it.hasNext() && !this.compact)
                buf.append("\r\n");
        }


//      Then, output unspecified properties / values in the form 'name: value; '
        Iterator itr = getMap().keySet().iterator();
        String strPrefix = null;
        while (itr.hasNext())
        {
            // The prefix is only created on the first inherited key and appended from the second
            // key on, so inherited entries are separated by it but get no prefix before the first
            // one.
            if (null != strPrefix)
                buf.append(strPrefix);
            else
            {
                if (this.compact)
                    strPrefix = "; ";
                else
                    strPrefix = "; \r\n";
            }
            String strName = (String) itr.next();
            buf.append(strName);
            buf.append(": ");
            buf.append(getProperty(strName));
        }

        return buf.toString();
    }

    /**
     * Calls the superclass setProperty directly, bypassing the override below, so the value is
     * never recorded, even while recording is on.
     */
    public void putProperty(String strName, String strValue)
    {
        // Store all attr. names in lower case
        super.setProperty(strName.toLowerCase(), strValue);
    }

    /**
     * Sets the property as AttributeSet does (a null value removes it), which getProperty, the
     * stylesheet's merge and the default rules read; while recording is on, a value is also
     * recorded. Names are kept as given, unlike putProperty, which lowercases them.
     */
    public void setProperty(String strName, String strValue)
    {
        super.setProperty(strName, strValue);
        // Only non-null values are recorded. Setting a name again replaces its value but keeps the
        // name's first position, as LinkedHashMap does.
        if (recording && strValue != null)
        {
            properties.put(strName, strValue);
        }
    }
    
    public void setUserData(String name, Object value){
    	if(userData == null){
    		userData = new HashMap();
    	}
    	userData.put(name, value);
    }
    
    /**
     * A null map clears existing user data but keeps the map object. A non-null map is merged in,
     * overwriting entries with the same keys.
     */
    public void putAllUserData(Map userData){
    	if(userData == null){
    		if(this.userData != null){
    			this.userData.clear();
    		}
    	}else{
	    	if(this.userData == null){
	    		this.userData = new HashMap();
	    	}
	    	this.userData.putAll(userData);
    	}
    }
    
    public Object getUserData(String name){
    	if(userData == null)
    		return null;
    	
    	return userData.get(name);
    }
    
    /**
     * Returns the live map itself, or null if no user data has ever been set.
     */
    public Map getUserDataMap()
    {
    	return userData;
    }
    
    
    public Iterator iterateProperties()
    {
        return properties.entrySet().iterator();
    }

    public Object[] getPropertyNames()
    {
        return properties.keySet().toArray();
    }

    /**
     * Reads only the record, not the inherited store, and the lookup is case-sensitive.
     */
    public String getProperty4(String strName)
    {
        return (String) properties.get(strName);
    }

    /**
     * The record and user data are copied into new maps, so putting into or removing from the
     * clone's maps leaves the original's maps alone. The values and the selector are shared; the
     * selector still names the original as its style.
     */
    public Object clone()
    {
        Rule clone = new Rule();
        clone.recording = recording;
        clone.active = active;
        clone.compact = compact;
        clone.modified = modified;
        clone.properties.putAll(properties);
        clone.selector = this.getSelector();
        clone.getMap().putAll(getMap());
        if(userData !=null){
        	clone.userData = new HashMap();
        	clone.userData.putAll(userData);
        }
        return clone;
    }
}
