package com.dallator.eop.bean.for_.dialogs;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Disposes the attribute dialog when its window is closed; confirmed is not set, so nothing is
 * stored.
 */
class AttributeDialogCloser extends WindowAdapter {

    /**
     * reference to the dialog to be closed 
     */
    private final CustomTagInserter.AttributeDialog dialog;

    /**
     * Constructor for the closer
     * @param dialog the dialog to be closed
     */
    AttributeDialogCloser(CustomTagInserter.AttributeDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * closes the dialog on activation of the close button
     */
    @Override
    public void windowClosing(WindowEvent we) {
        // Disposing returns control to the add or edit action that showed the dialog.
        this.dialog.dispose();
    }
}
