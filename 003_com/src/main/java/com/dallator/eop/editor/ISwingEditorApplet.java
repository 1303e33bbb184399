/*
 * Callback that receives the Swing Action once a plug-in action has completed.
 */
package com.dallator.eop.editor;

import javax.swing.Action;

public interface ISwingEditorApplet {
    void notifyPlugInActionCompleted(Action action);
}
