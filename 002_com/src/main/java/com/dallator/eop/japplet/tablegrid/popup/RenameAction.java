/*
 * Starts in-place editing of the selected tree node when there is one; the committed name is
 * handled by FolderTreeModel.valueForPathChanged.
 */
package com.dallator.eop.japplet.tablegrid.popup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RenameAction implements ActionListener {
    private final UploadDialog.UploadWindow window;

    RenameAction(UploadDialog.UploadWindow window) {
        this.window = window;
    }

    public void actionPerformed(ActionEvent e) {

        if (window.dialog.folderTree.getSelectionPath() != null)
            window.dialog.folderTree.startEditingAtPath(window.dialog.folderTree.getSelectionPath());
        else
            return;
    }
}
