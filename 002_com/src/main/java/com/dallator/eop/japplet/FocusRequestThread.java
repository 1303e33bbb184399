package com.dallator.eop.japplet;

/**
 * Thread to request focus.
 */
class FocusRequestThread extends Thread {

    private final SwingEditorApplet owner;

    /**
     * Creates a new FocusRequestThread.
     * 
     * @param applet applet to request focus for.
     * @param name thread name.
     */
    FocusRequestThread(SwingEditorApplet applet, String name) {
        super( name );
        owner = applet;

    }

    /**
     * Requests focus from this thread itself; the request is not passed to the event thread.
     */
    public void run() {
        owner.requestFocusInWindow();
    }
};
