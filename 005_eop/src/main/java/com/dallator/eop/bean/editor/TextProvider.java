package com.dallator.eop.bean.editor;

/**
 * Single read access to text content; the implementation decides what it covers.
 */
public interface TextProvider {
    /**
     * Returns a String that is a representation of the content of this
     * TextProvider.
     * 
     * @return String with the contents
     * 
     */
    String getText();
}
