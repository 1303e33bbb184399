package com.dallator.eop.editor.cleanup;

import java.awt.Image;
import java.util.Hashtable;

/**
 * Used in conjunction with the clean up module to represent inline elements to the editor. 
 */
public interface InlineRepresentation {

    /**
     * Returns the image drawn in place of an inline element, built from its source and attribute
     * table.
     */
    public Image getRepresentationImage(String source, Hashtable attrs);

    public int getBaseline();

}
