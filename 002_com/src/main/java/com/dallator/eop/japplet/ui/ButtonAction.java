/*
 * Sends a button click to the editor's action dispatcher, keyed by the button's action command,
 * then refreshes editor state; a source that is not an AbstractButton, or any dispatch failure, is
 * only printed.
 */
package com.dallator.eop.japplet.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;

class ButtonAction extends AbstractAction {

    private final AppletActionController controller;

    ButtonAction(AppletActionController controller) {
        this.controller = controller;
    }

    public void actionPerformed(ActionEvent e) {
        try {
            controller.editor.getActionDispatcher().dispatch(((AbstractButton) e.getSource()).getActionCommand(), e);
            controller.editor.refreshState();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
