/*
 * Deletes the tree's selected node. An object placed in this dialog goes back to the list through
 * removeSelectedPaths. Any other node is deleted on the server with a WebDAV DELETE, and each file
 * node in its subtree is reported to resourceStore.setEditorCaption. A neighbour is then selected
 * and the node is removed from the tree.
 */
package com.dallator.eop.japplet.tablegrid.popup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.webdav.lib.WebdavResource;
import org.apache.commons.httpclient.HttpURL;

class DeleteAction implements ActionListener {

    private final UploadDialog.UploadWindow window;

    DeleteAction(UploadDialog.UploadWindow window) {
        this.window = window;
    }

    public void actionPerformed(ActionEvent e) {
        if (window.dialog.folderTree.getSelectionPath() == null)
            return;
        DefaultMutableTreeNode fn = (DefaultMutableTreeNode) window.dialog.folderTree.getSelectionPath().getLastPathComponent();
        TreeNode parent = fn.getParent();
        // The node to select afterwards is the previous sibling, else the next sibling, else the
        // parent, so the selection stays close to the deleted node.
        TreeNode cnode = fn.getPreviousSibling();
        if (cnode == null)
            cnode = fn.getNextSibling() == null ? parent : fn.getNextSibling();
        try {
            WebdavResource res;
            // FolderNode.isLeaf always returns false, so a leaf here is a FileNode.
            if (!fn.isLeaf())
                res = ((UploadDialog.FolderNode) fn).getResource();
            else
                res = ((UploadDialog.FileNode) fn).getResource();

            // True exactly when the node is a leaf and isCollection() is true. Such nodes go through
            // removeSelectedPaths, which returns only objects with a document to the list.
            if (fn.isLeaf() && res.isCollection() && (fn.isLeaf() || !res.isCollection())) {
                // nodes of objects to upload go back to the list
                window.removeSelectedPaths(window.dialog.folderTree.getSelectionPaths());
                return;
            }
            String path = res.getPath();
            // A collection path gets a trailing "/" before the DELETE, e.g. "/dav/img" becomes
            // "/dav/img/".
            if (res.isCollection() && !path.endsWith("/"))
                path += "/";
            res.deleteMethod(path);
            HttpURL locator = res.getHttpURL();
            // Joins scheme, "://", host, ':' and port; each file path below is appended to this
            // prefix.
            String baseUrl = locator.getScheme() + "://" + locator.getHost() + ':' + locator.getPort();
            // The breadth-first walk covers fn itself and all its descendants, but only leaves,
            // which are FileNodes, are reported.
            Enumeration e1 = fn.breadthFirstEnumeration();
            DefaultMutableTreeNode obj;
            while (e1.hasMoreElements()) {
                obj = (DefaultMutableTreeNode) e1.nextElement();
                if (obj.isLeaf())
                    window.dialog.resourceStore.setEditorCaption(baseUrl + ((UploadDialog.FileNode)obj).getResource().getPath());
            }
        }
        catch (Exception e1) {
            // On failure the tree is left as it was: the node stays and the selection does not
            // move.
            e1.printStackTrace();
            return;
        }

        if (cnode != null) {
            TreeNode[] tn = window.dialog.treeModel.getPathToRoot(cnode);
            TreePath tp = new TreePath(tn);
            window.dialog.folderTree.scrollPathToVisible(tp);
            window.dialog.folderTree.setSelectionPath(tp);
        }

        // The node leaves the tree only when the calls above did not throw.
        window.dialog.treeModel.removeNodeFromParent(fn);
    }
}
