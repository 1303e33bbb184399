/*
 * Disposes the owning credentials dialog whenever the action fires, without reading any of its
 * fields.
 */
package com.dallator.eop.japplet.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class CancelAction extends AbstractAction {

    private final AppletActionController.CredentialsDialog dialog;

    CancelAction(AppletActionController.CredentialsDialog dialog) {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent e) {
        dialog.dispose();
    }

}
