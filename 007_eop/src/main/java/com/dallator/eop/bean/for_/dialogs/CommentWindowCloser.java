/*
 * Window listener for the comment editor that disposes it on close without touching confirmed, so
 * doDialog returns false.
 */
package com.dallator.eop.bean.for_.dialogs;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class CommentWindowCloser extends WindowAdapter {

    private final CommentDialog.CommentEditorDialog dialog;

    CommentWindowCloser(CommentDialog.CommentEditorDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void windowClosing(WindowEvent e) {
        dialog.dispose();
    }

}
