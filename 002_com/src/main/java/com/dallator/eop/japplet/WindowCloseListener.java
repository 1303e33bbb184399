package com.dallator.eop.japplet;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;

/**
 * WindowListener for the Editor applet's parent window.
 * 
 */
class WindowCloseListener extends WindowAdapter {
    /** The owner of this listener. */
    final SwingEditorApplet owner;

    /**
     * Constructor of a new WindowCloseListener.
     * 
     * @param applet The owning Editor applet.
     */
    WindowCloseListener(SwingEditorApplet applet) {
        owner = applet;
    }

    /**
     * The parent window is closed, and the editor executes the standalone command.
     * 
     * @param e The window event received.
     */
    public void windowClosing(WindowEvent e) {
        // The STANDALONE command is deferred to the event thread through CloseRunnable instead of
        // running inside the window event.
        SwingUtilities.invokeLater( new CloseRunnable( this ) );
    }
}
