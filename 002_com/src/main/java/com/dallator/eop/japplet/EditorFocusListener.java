package com.dallator.eop.japplet;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Focus listener which focuses the editor on gained focus-events.
 */
class EditorFocusListener extends FocusAdapter {
    /** The owner of this listener. */
    private final SwingEditorApplet owner;

    /**
     * Constructor of a new EditorFocusListener.
     * 
     * @param applet The owning Editor applet.
     */
    EditorFocusListener(SwingEditorApplet applet) {
        owner = applet;
    }

    /**
     * If a focus gained event is received, the focus is forwarded to one of the editors components.
     * 
     * @param e The focus event received.
     */
    public void focusGained(FocusEvent e) {
        // Focus that arrived before the editor was ready is served here once. The saved state is
        // restored and the flag cleared, so later gains take the plain branch.
        if ( owner.editorReady && owner.focusPending ) {
            owner.applyState( owner.savedState );

            owner.focusPending = false;

            owner.editor.activate();
        }
        else if ( !owner.suppressFocus ) {
            // Otherwise focus is passed on to the editor unless focus is suppressed.
            owner.editor.requestFocus();
        }
    }
}
