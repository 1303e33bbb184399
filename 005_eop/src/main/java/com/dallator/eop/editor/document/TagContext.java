package com.dallator.eop.editor.document;

import java.util.Map;

/**
 * Properties are read and written as strings by name. The bulk methods take a Map.
 */
public interface TagContext {

    public void setAttributes(Map dict);

    public void setProperty(String property, String value);

    public String getProperty(String property);

    public AttributeSet getStyleSheet();

    public void setProperties(Map objects);

}
