/*
 * Creates a folder on the server under the selected folder node. It asks for a name and uses
 * resourceStore.checkWebdavCredentials on the target URL to decide whether to ask first. It then
 * calls n() on the folder's resource with the new path and records that path with addPath. Finally
 * it reloads the folder's server children and selects the new node, making it editable.
 */
package com.dallator.eop.japplet.tablegrid.popup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.tree.TreePath;

class FolderCreateAction implements ActionListener {

    // --- INSTANCE VARIABLES -------------------------------------

    private final UploadDialog.UploadWindow window;
    private final UploadDialog dialog;

    // --- CONSTRUCTION -------------------------------------------

    FolderCreateAction(UploadDialog.UploadWindow window, UploadDialog dialog) {
        this.window = window;
        this.dialog = dialog;
    }
    // --- SWING ACTION LISTENER INTERFACE METHODS ----------------

    public void actionPerformed(ActionEvent e) {
        // only folder nodes allow a directory creation
        if (window.dialog.folderTree.getSelectionPath() == null ||
                !(window.dialog.folderTree.getSelectionPath().getLastPathComponent() instanceof UploadDialog.FolderNode)) {
            // Only a selected FolderNode can take a new folder; for anything else an information
            // message is shown and nothing happens.
            JOptionPane.showMessageDialog(window, window.dialog.config.getLanguageBase().getString("SELECT_A_FOLDER"),
                    window.dialog.config.getLanguageBase().getString("SELECT_A_FOLDER_TTL"),
                    JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        String newFolderName = JOptionPane.showInputDialog(window, window.dialog.config.getLanguageBase().getString("FOLDER_NAME"), window.dialog.config.getLanguageBase().getString("FOLDER_NAME_TTL"), JOptionPane.QUESTION_MESSAGE);
        // Cancelling the input dialog yields null, and an empty name is ignored as well.
        if (newFolderName == null || newFolderName.equals(""))
            return;
        UploadDialog.FolderNode parent = (UploadDialog.FolderNode) window.dialog.folderTree.getSelectionPath().getLastPathComponent();
        boolean canOverwrite = true;
        // check whether the new folder already exists
        String path = parent.getResource().hb().toString();
        if (!path.endsWith("/"))
            path += "/";
        // The URL is the string form of hb() on the parent's resource, with a trailing "/", plus
        // the typed name, so "…/img" and "new" give "…/img/new".
        String newFolderURL = path + newFolderName;
        // A true result is taken to mean the target already exists, so the user is asked whether
        // to go on.
        if (window.dialog.resourceStore.checkWebdavCredentials(window.dialog.uploadType, newFolderURL)) {
            // The text after the last "/", which is the typed name unless that name itself
            // contains a "/".
            String objectName = newFolderURL.substring(newFolderURL.lastIndexOf("/") + 1, newFolderURL.length());
            // pop up question message
            final int res = JOptionPane.showConfirmDialog(this.window,
                    window.dialog.config.getLanguageBase().getString("OVERWRITE_FILE_MSG1") + " " +
                    objectName + " " + window.dialog.config.getLanguageBase().getString("OVERWRITE_FILE_MSG2"),
                    window.dialog.config.getLanguageBase().getString("OVERWRITE_FILE_TTL"), JOptionPane.YES_NO_CANCEL_OPTION);
            // Only Yes keeps canOverwrite true; No, Cancel or closing the question ends the action
            // without any server call.
            if (JOptionPane.YES_OPTION == res) {// overwrite
            }
            else
                canOverwrite = false;
        }
        if (canOverwrite) {
            if (newFolderName != null && newFolderName.length() > 0) {
                try {
                    // The path passed to n() is built from bc() rather than hb(), again with a
                    // trailing "/".
                    String parentPath = parent.getResource().bc();
                    if (!parentPath.endsWith("/"))
                        parentPath += "/";
                    parent.getResource().n(parentPath + newFolderName);
                    // The cell renderer paints a folder in colour only when its resource path is
                    // among the recorded paths, so this marks the folder as made in this dialog.
                    window.dialog.addPath(parentPath + newFolderName);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    JOptionPane.showMessageDialog(window, ex.toString(),
                            window.dialog.config.getLanguageBase().getString("FOLDER_NAME_TTL"),
                            JOptionPane.ERROR_MESSAGE);
                }
                // Runs even if creation threw. loaded is cleared so loadChildren fetches again;
                // objects placed here in this dialog stay.
                for (int i = parent.getChildCount() - 1; i >= 0; i--)
                    if (!(parent.getChildAt(i) instanceof UploadDialog.FileNode) || ((UploadDialog.FileNode) parent.getChildAt(i)).getDocument() == null)
                        parent.remove(i);
                parent.loaded = false;
                window.dialog.loadChildren(parent, parent.getResource());
                // select new folder in main tree
                UploadDialog.FolderNode cnode = parent;
                // Tells the tree that the folder's children were replaced wholesale, so it redraws
                // them.
                window.dialog.treeModel.reload(parent);
                // find the new folder node
                for (int i = 0; i < parent.getChildCount(); i++)
                    if (parent.getChildAt(i) instanceof UploadDialog.FolderNode && parent.getChildAt(i).toString().
                            equals(newFolderName)) {
                        cnode = (UploadDialog.FolderNode) parent.getChildAt(i);
                        break;
                    }
                TreePath treePath = new TreePath(cnode.getPath());
                window.dialog.folderTree.setSelectionPath(treePath);
                // allow renaming the new folder
                window.dialog.folderTree.addEditablePath(treePath);
                window.dialog.folderTree.scrollPathToVisible(new TreePath(cnode.getPath()));
            }
        }
    }
}
