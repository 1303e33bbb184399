package com.dallator.eop.bean.for_.dialogs;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Disposes the tag dialog when its window is closed. Confirmed is left untouched, so this works as
 * a cancel.
 */
class TagNameDialogCloser extends WindowAdapter {

    /**
     * reference to the dialog to be closed 
     */
    private final CustomTagInserter.TagNameDialog dialog;

    /**
     * Constructor for the closer
     * @param dialog the dialog to be closed
     */
    TagNameDialogCloser(CustomTagInserter.TagNameDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * closes the dialog on activation of the close button
     */
    @Override
    public void windowClosing(WindowEvent we) {
        // Disposing ends the modal wait in doDialog.
        this.dialog.dispose();
    }
}
