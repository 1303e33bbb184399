/*
 * Runs the editor's STANDALONE command for a window close listener and discards any exception it
 * throws.
 */
package com.dallator.eop.japplet;

class CloseRunnable implements Runnable {
    private final WindowCloseListener listener;

    CloseRunnable(WindowCloseListener o) {
        listener = o;
    }

    public void run() {
        try {
            listener.owner.editor.getCommands().execute( "STANDALONE", null );
        }
        catch ( Exception e ) {}
    }
}
