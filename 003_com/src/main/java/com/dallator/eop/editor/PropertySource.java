package com.dallator.eop.editor;

import java.util.Map;

/**
 * The PropertySource interfaces defines methods returning a source's visibility and key,
 * and a Map of its properties.
 */
public interface PropertySource {
    
    public String getKey3();
    
    public boolean isVisible();
    
    /**
     * A raw Map, so callers cast keys and values themselves.
     */
    public Map getProperties();
}
