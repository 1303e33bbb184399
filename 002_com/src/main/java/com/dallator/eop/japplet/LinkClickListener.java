package com.dallator.eop.japplet;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

/**
 * Opens the link URL when a click lands inside the link bounds; clicks anywhere else do nothing.
 */
class LinkClickListener extends MouseAdapter {
    /** The owner of this listener. */
    private final SwingEditorApplet owner;

    /**
     * Constructor of a new LinkClickListener.
     * 
     * @param applet The owning Editor applet.
     */
    LinkClickListener(SwingEditorApplet applet) {
        owner = applet;
    }

    /**
     * On a mouse click the link is opened in a new browser page.
     * 
     * @param e The mouse event received.
     */
    public void mouseClicked(MouseEvent e) {
        if ( owner.linkBounds.contains( e.getPoint() ) ) {
            try {
                owner.getAppletContext().showDocument( new URL( owner.linkUrl ), "_blank" );
            }
            catch ( Exception ex ) {
                // A malformed URL or a failing browser call is only printed, so a bad link never
                // leaves this handler as an exception.
                System.out.println( ex.getMessage() );
            }
        }
    }

    /**
     * Stub. 
     */
    public void mousePressed( MouseEvent e ) {}
    
    /**
     * Stub.
     */
    public void mouseReleased(MouseEvent e) {}
}
