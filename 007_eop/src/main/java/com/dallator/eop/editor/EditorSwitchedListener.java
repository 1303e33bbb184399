/*
 * Listener told which mode the editor switched to, either MODE_PREVIEW or MODE_SOURCE.
 */
package com.dallator.eop.editor;

import java.util.EventListener;

public interface EditorSwitchedListener extends EventListener {
    public int MODE_PREVIEW = 0x66;
    
    public int MODE_SOURCE = 0x67;
    
    public void editorSwitched(int mode);    
}
