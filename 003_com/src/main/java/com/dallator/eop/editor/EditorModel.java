/*
 * Declares the operations an editor's data model offers for caret and selection: offset, anchor
 * and limit, selection and line ranges, text insertion and range replacement, the dirty flag,
 * marks and bookmarks, and access to the document's table node and its cell style. Only signatures
 * are given here, so range rules and call order are up to implementors.
 */
package com.dallator.eop.editor;

import com.dallator.eop.editor.document.TableGrid;

import java.util.ArrayList;
import java.util.Map;

public interface EditorModel {
    
    public boolean isModified ();
    
    public int getOffset();
    
    public int getLimit ();
    
    public void setStart (int start);
    
    public void setEnd (int end);
    
    public void setOffset (int pos);
    
    public void setSelection (int start, int end);
    
    public void replaceRange (int start, int end, boolean modify);
    
    public int getAnchor();
    
    public int getFlags ();
    
    public void setAnchor (int pos);
    
    public void setSelected (int offset, boolean set);
    
    public void selectLineRange (int row, boolean cumulate, boolean set);
    
    public void clearSelection ();
    
    public void setDirty (boolean state);
    
    public int findLine (int place, boolean block);
    
    public int getLineIndex ();
    
    public void normalize ();
    
    public ArrayList getLines ();
    
    public boolean isEmpty ();
    
    public boolean isActive ();
    
    public TableGrid getDocumentNode (boolean create);
    
    public TableGrid.Cell getNodeStyle ();
    
    public Map getMarks ();
    
    public Map getBookmarks ();
    
    public void insertText (int start, int end, boolean remove);
}
