package com.dallator.eop.editor;

import com.dallator.eop.editor.document.TableGrid;
import com.dallator.eop.editor.document.nodes.TreeNode2;

import java.util.ArrayList;

/**
 * Contains methods to describe and determine the data model's selection.
 */
public interface CaretState {
    
    /**
     * Many methods here share name and signature with EditorModel, so one class can implement
     * both. getLines is typed ArrayList, not List.
     */
    public boolean isModified ();
    
    public int getOffset ();
    
    public int getLimit ();
    
    public void setOffset (int pos);
    
    public int getAnchor ();
    
    public int getFlags ();

    public void setAnchor (int pos);
    
    public void setSelected (int offset, boolean setState);
    
    public void clearSelection ();
    
    public void setDirty (boolean state);
    
    public int getLineIndex ();
    
    public ArrayList getLines ();
    
    public boolean isEmpty ();
    
    public boolean isLocked ();
    
    public boolean isActive ();

    public TableGrid getDocumentNode (boolean mode);

    /** The element holding the character at the caret. */
    public TreeNode2 getCurrentElement ();

    /** The typing mode: 0 inserts, 1 overwrites. */
    public int getInsertMode ();

    /** The selected table cells fill whole rows. */
    public boolean isRowSelection ();

    /** The selected table cells fill whole columns. */
    public boolean isColumnSelection ();
}
