/*
 * Fills the folder tree lazily: just before a folder expands, its server children are loaded into
 * it. loadChildren returns at once for a folder already marked loaded, so repeated expansions add
 * nothing.
 */
package com.dallator.eop.japplet.tablegrid.popup;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;

class FolderExpandListener implements TreeWillExpandListener {

    private final UploadDialog.UploadWindow window;

    FolderExpandListener(UploadDialog.UploadWindow window) {
        this.window = window;
    }

    public void treeWillCollapse(TreeExpansionEvent e) {
    }

    public void treeWillExpand(TreeExpansionEvent e) {
        Object obj = e.getPath().getLastPathComponent();
        // load the children of the expanding folder
        UploadDialog.FolderNode node = (UploadDialog.FolderNode) obj;
        window.dialog.loadChildren(node, node.getResource());
    }
}
