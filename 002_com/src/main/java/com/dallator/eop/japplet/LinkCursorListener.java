package com.dallator.eop.japplet;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

/**
 * MouseMotionListener for the link area.
 * 
 */
class LinkCursorListener extends MouseMotionAdapter {
    /** The owner of this listener. */
    private final SwingEditorApplet owner;

    /**
     * Constructor of a new LinkCursorListener.
     * 
     * @param applet The owning Editor applet.
     */
    LinkCursorListener(SwingEditorApplet applet) {
        owner = applet;
    }

    /**
     * If the pointer is in the area of the link, the cursor is changed to a hand.
     * 
     * @param e The mouse event received.
     */
    public void mouseMoved(MouseEvent e) {
        super.mouseMoved( e );
        // The cursor is set on every move, so leaving the link bounds always restores the default
        // cursor.
        if ( owner.linkBounds.contains( e.getPoint() ) )
            owner.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
        else
            owner.setCursor( Cursor.getDefaultCursor() );
    }
}
