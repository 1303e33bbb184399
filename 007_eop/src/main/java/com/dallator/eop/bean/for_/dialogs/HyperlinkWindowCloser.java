/*
 * Window listener for the hyperlink editor that disposes it on close; confirmed stays false, so
 * doDialog returns false.
 */
package com.dallator.eop.bean.for_.dialogs;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class HyperlinkWindowCloser extends WindowAdapter {

    private final HyperlinkDialog.HyperlinkEditorDialog dialog;

    HyperlinkWindowCloser(HyperlinkDialog.HyperlinkEditorDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void windowClosing(WindowEvent e) {
        dialog.dispose();
    }

}
