/*
 * Declares operations over a set of named entries: looking up an id by key, inserting, renaming,
 * removing and selecting entries, appending a tokenized range to a report, and getting or setting
 * the item array, current and default values and a title.
 */
package com.dallator.eop.editor;

import com.dallator.eop.editor.document.WordTokenizer;

import java.util.Vector;

public interface EditorOps {
    
    public static final String PRIMARY_TAG = "wintertree";
    public static final String SECONDARY_TAG = "xmlmind";
    
    public int lookupId (String key);
    
    public int appendRange (WordTokenizer hand, StringBuffer report);
    
    public void insertValue (String name, int index, Object title, Vector items);
    
    public void removeEntry (String key);
    
    public void renameEntry (String key, String title) throws Exception;
    
    public void selectEntry (String label);
    
    public void setItems (Object [] values);
    
    Object [] getItems ();
    
    public Object getCurrent ();
    
    Object getDefault ();

    String getTitle ();
}
