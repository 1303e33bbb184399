package com.dallator.eop.japplet;

/** 
 * Thread to load content from a given url.
 */
class UrlLoaderThread extends Thread {

    private final String url;

    private final SwingEditorApplet owner;

    /**
     * Creates a new UrlLoaderThread.
     * 
     * @param applet the owner applet.
     * @param url url to load.
     */
    UrlLoaderThread(SwingEditorApplet applet, String url) {
        owner = applet;
        this.url = url;
    }

    /**
     * Polls readyToLoad every 100 ms and loads the URL exactly once. If the flag never becomes
     * true the thread never ends. Errors from loading are printed to standard error.
     */
    public void run() {
        boolean wait = true;
        try {
            while ( wait ) {
                if ( owner.readyToLoad ) {
                    wait = false;
                    owner.loadDocument( url );
                }
                else {
                    try {
                        sleep( 100 );
                    }
                    catch ( InterruptedException e ) {
                        // ignore
                    }
                }
            }
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }

    }
};
