/*
 * Waits on a background thread until the owner's configuration is ready. It then loads HTML data
 * from the URL stored under the editor's setHTMLDataURL property and shows the OK page; if loading
 * fails with an I/O error, it shows the error page instead.
 */
package com.dallator.eop.japplet;

import java.io.FileNotFoundException;
import java.io.IOException;

class HtmlDataLoader extends Thread {

    private final InitThread initThread;

    HtmlDataLoader(InitThread o) {
        this.initThread = o;
    }

    public void run() {
        boolean y = true;
        while ( y ) {
            // Polls every 100 ms; if config.ready never becomes true, the thread never ends.
            if ( initThread.owner.config.ready ) {
                try {
                    initThread.owner.editor.loadHtmlData( (String) initThread.owner.editor.getProperties().get( "setHTMLDataURL" ) );
                    initThread.owner.showPage( initThread.owner.getSetOKURL(), initThread.owner.getSetOKTarget() );
                }
                catch ( FileNotFoundException e1 ) {
                    initThread.owner.showPage( initThread.owner.getSetErrorURL(), initThread.owner.getSetErrorTarget() );
                    e1.printStackTrace();
                }
                catch ( IOException e1 ) {
                    initThread.owner.showPage( initThread.owner.getSetErrorURL(), initThread.owner.getSetErrorTarget() );
                    e1.printStackTrace();
                }
                catch ( Exception e1 ) {
                    // Other exceptions are only printed, and neither page is shown.
                    e1.printStackTrace();
                }
                // Cleared after any outcome, so loading is attempted once.
                y = false;
            }
            else {
                try {
                    sleep( 100 );
                }
                catch ( InterruptedException e1 ) {
                    // ignore
                }
            }
        }
    }
}
