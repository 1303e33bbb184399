package com.dallator.eop.editor;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;

/**
 * The ResourceSource interface gives access to a resource's stream, image, size,
 * name, path and entries.
 */
public interface ResourceSource {
    
    /**
     * Declared to throw IOException, so every caller must catch or propagate a failure to open.
     */
    public InputStream openStream() throws IOException;
    
    public String getName();

    public void setName (String name);
    
    public String getPath();
    
    public void setPath (String path);

    public void setEntry (String key, String value);
    
    public Image getImage();
    
    public int getSize ();
}
