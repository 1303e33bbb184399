/*
 * Disposes the credentials dialog when its window is being closed, so closing the window has the
 * same effect as CancelAction.
 */
package com.dallator.eop.japplet.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class CredentialsWindowAdapter extends WindowAdapter {

    private final AppletActionController.CredentialsDialog dialog;

    CredentialsWindowAdapter(AppletActionController.CredentialsDialog dialog) {
        this.dialog = dialog;
    }

    public void windowClosing(WindowEvent e) {
        dialog.dispose();
    }

}
