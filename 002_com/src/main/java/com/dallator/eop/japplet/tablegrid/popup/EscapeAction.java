/*
 * Swing action that UploadWindow.createRootPane binds to the Escape key. It disposes the dialog
 * window, which ends its modal show without setting the confirmed flag, so the dialog reports
 * itself cancelled.
 */
package com.dallator.eop.japplet.tablegrid.popup;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

// --- HELPER CLASSES -----------------------------------------------------

class EscapeAction extends AbstractAction {

    // --- INSTANCE VARIABLES ---------------------------------------

    private final UploadDialog.UploadWindow window;

    // --- CONSTRUCTION ---------------------------------------------

    EscapeAction(UploadDialog.UploadWindow window) {
        this.window = window;
    }

    // --- PUBLIC METHODS -------------------------------------------

    public void actionPerformed(ActionEvent e) {
        window.dispose();
    }
}
