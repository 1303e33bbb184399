/*
 * Builds and shows a modal dialog in which the user places embedded objects into folders of a
 * WebDAV tree, then reports where each object should go. The constructor creates an UploadWindow,
 * centres it and shows it, so control returns only after OK, Cancel or Escape dispose it; the
 * caller then reads isCancelled and getMappings. Objects move between list and tree through
 * buttons, double-clicks and drag and drop, all ending in addObjects, addSelectedPaths or
 * removeSelectedPaths. Outside browse-only mode the tree is filled lazily by loadChildren and a
 * context menu offers new folder, delete and rename. The outer fields hold the widgets, models and
 * state that every inner class shares.
 */
package com.dallator.eop.japplet.tablegrid.popup;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.webdav.lib.WebdavResource;
import org.apache.commons.httpclient.HttpURL;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.japplet.ui.AppletActionController;

/**
 * A dialog that lets the user place objects into server folders for upload and returns the chosen target paths.
 */
public class UploadDialog {

    JTable objectTable;

    /**
     * the JList used to display objects
     */
    JList objectList;

    /**
     * the object list model
     */
    DefaultListModel objectListModel;

    /**
     * the label used to preview objects
     */
    JLabel previewLabel;

    /**
     * the label used to show the object path
     */
    JLabel pathLabel;

    /**
     * the ok button
     */
    JButton okButton;

    /**
     * the cancel button
     */
    JButton cancelButton;

    /**
     * the add button
     */
    JButton addButton;

    /**
     * the remove button
     */
    JButton removeButton;

    /**
     * the add-all button
     */
    JButton addAllButton;

    /**
     * the remove-all button
     */
    JButton removeAllButton;

    JRadioButton singleRadio;

    JRadioButton multiRadio;

    JCheckBox flagCheck;

    /**
     * the folder tree
     */
    FolderTree folderTree;

    /**
     * the tree model
     */
    DefaultTreeModel treeModel;

    JTextField pathField;

    JButton browseButton;

    /**
     * the configuration bean
     */
    EditorBean config;

    /**
     * the objects to upload
     */
    Vector objects;

    /**
     * the prefix that will be used if the path name is displayed
     */
    String pathPrefix = "";

    /**
     * true if the browse-only mode is turned on
     */
    boolean browseOnly = true;

    /**
     * the dialog window
     */
    UploadWindow window;

    /**
     * the confirmation flag
     */
    boolean confirmed = false;

    /**
     * the webdav connection
     */
    WebdavResource connection;

    /**
     * the current path
     */
    String currentPath = "";

    /**
     * the current URL
     */
    String currentUrl = "";

    /**
     * the selected file node
     */
    FileNode selectedNode;

    /**
     * the resource wrapper used to load objects
     */
    AppletActionController resourceStore;

    /**
     * the upload type
     */
    String uploadType;

    /**
     * the list of added paths
     */
    private Vector addedPaths = new Vector();

    /**
     * Records whether the last mouse press was a popup trigger, because platforms raise the
     * trigger either on press or on release; mouseReleased accepts either.
     */
    boolean popupPressed = false;

    /**
     * Set once objects are placed in the tree and cleared when the list is back to its initial
     * size; while it is set the New Folder menu item is disabled.
     */
    boolean dirty = false;

    JMenuItem newFolderItem;

    /**
     * List size when the window was built; removeSelectedPaths compares the list against it to
     * clear dirty.
     */
    int initialCount;

    /**
     * Displayed paths longer than this are cut to "..." plus their last 70 characters.
     */
    int maxPathLength = 70;

    /**
     * The arguments are stored first, because UploadWindow's constructor and loadChildren read
     * config, browseOnly, connection, uploadType and resourceStore through this object.
     */
    public UploadDialog(Vector objects, String uploadType, AppletActionController resourceStore, EditorBean config,
            Frame frame, WebdavResource connection, boolean browseOnly) {
        this.objects = objects;
        this.connection = connection;
        this.config = config;
        this.browseOnly = browseOnly;
        this.resourceStore = resourceStore;
        this.uploadType = uploadType;

        // The window field has no initializer, so a new UploadWindow is always built here.
        if (window == null)
            window = new UploadWindow(this, objects, config, frame, connection, browseOnly);
        window.setVisible(false);
        // The frame must be showing on screen, since centerOn calls getLocationOnScreen on it.
        centerOn(frame, window);
        // show on a modal dialog blocks until the window is disposed, so the constructor returns
        // only after the user has finished.
        window.show();
    }

    /**
     * Returns the currently defined objects.
     */
    public Hashtable getMappings() {
        // Walks every node breadth-first and maps each FileNode that carries a document, used as
        // the key, to its target path; server files, which have no document, are skipped.
        Hashtable result = new Hashtable();
        Object obj;
        Enumeration e = ((DefaultMutableTreeNode) treeModel.getRoot()).breadthFirstEnumeration();
        while (e.hasMoreElements()) {
            obj = e.nextElement();
            if (obj instanceof FileNode) {
                FileNode node = (FileNode) obj;
                if (!browseOnly) {
                    if (node.getDocument() != null)
                        // Target is the ancestor folder names (root excluded) plus the node
                        // name, which was already decoded when the list was built, e.g. root
                        // "dav" > "img" > "a b.png" gives "img/a b.png".
                        result.put(node.getDocument(), buildPath(node, false) + node.toString());
                }
                else {
                    // In browse-only mode the target keeps the document's own folder but takes the
                    // node's possibly renamed name, e.g. location "a/b/c.png" with node "d.png"
                    // gives "a/b/d.png"; the location must contain a "/".
                    if (node.getDocument() != null) {
                        String path = node.getDocument().getLocation();
                        String folder = path.substring(0, path.lastIndexOf("/"));
                        result.put(node.getDocument(), folder + "/" + node.toString());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Only the OK button sets confirmed, so Cancel, Escape and closing the window all count as
     * cancelled.
     */
    public boolean isCancelled() {
        return !confirmed;
    }

    /**
     * Paths recorded here mark folders created or renamed in this dialog; the cell renderer paints
     * such folders, and folders without a resource, in colour instead of gray.
     */
    final void addPath(String path) {
        addedPaths.addElement(path);
    }

    private boolean containsPath(String path) {
        return addedPaths.contains(path);
    }

    /**
     * Joins the names of the node's ancestors, each followed by "/" unless it already ends with
     * one; the node's own name is left out. For root "dav" > "img" > "x.png" it gives "img/"
     * without the root and "dav/img/" with it, and "" for a node directly under an excluded root.
     */
    private String buildPath(final FileNode node, final boolean rootIncluded) {
        TreePath p = new TreePath(node.getPath());
        String path = "";
        for (int i = rootIncluded ? 0 : 1; i < p.getPathCount() - 1; i++) {
            path += p.getPath()[i].toString();
            if (i < p.getPathCount() - 1 && !path.endsWith("/"))
                path += "/" ;
        }
        return path;
    }

    /**
     * Loads the children of the specified resource into a folder node.
     */
    void loadChildren(FolderNode folder, WebdavResource res) {
        // loaded is set only after a successful load, so a folder whose listing failed is tried
        // again on the next expansion; any nodes added before the failure remain.
        if (folder.loaded)
            // avoid double-adding
            return;

        Vector children = new Vector();

        try {
            // The child resources are copied into an array so they can be sorted by display name.
            Enumeration e = res.getChildResources().getResources();
            ArrayList al = new ArrayList();
            while (e.hasMoreElements()) {
                al.add(e.nextElement());
            }

            Object[] array = al.toArray();
            // ResourceComparator uses String.compareTo, so the order is case-sensitive, with
            // upper-case names before lower-case ones.
            Arrays.sort(array, new ResourceComparator());

            WebdavResource ait;
            // A null vector means no filter, so every child is shown.
            Vector mimeTypes = null;

            // load a mime type vector from the configuration settings
            if (uploadType.equals("UPLOADOBJECTSANDIMAGES")) {
                // both image and object mime type matchers apply
                Vector mimeTypesO = null, mimeTypesI = null;
                // For the combined upload type both the UPLOADOBJECTS and UPLOADIMAGES "mimetype"
                // vectors apply. When both exist they are merged into a new Vector, so neither
                // configured vector changes; when only one exists it is used as it is.
                if (config.getTable("UPLOADOBJECTS") != null)
                    mimeTypesO = (Vector) config.getTable("UPLOADOBJECTS").get("mimetype");
                if (config.getTable("UPLOADIMAGES") != null)
                    mimeTypesI = (Vector) config.getTable("UPLOADIMAGES").get("mimetype");

                if (mimeTypesO != null && mimeTypesI != null) {
                    mimeTypes = new Vector(mimeTypesO);
                    mimeTypes.addAll(mimeTypesI);
                }
                else if (mimeTypesO != null)
                    mimeTypes = mimeTypesO;
                else if (mimeTypesI != null)
                    mimeTypes = mimeTypesI;
            }
            else {
                // Any other upload type uses the "mimetype" vector of its own configuration table,
                // if that table exists.
                if (config.getTable(uploadType) != null)
                    mimeTypes = (Vector) config.getTable(uploadType).get("mimetype");
            }

            for (int i = 0; i < array.length; i++) {
                ait = (WebdavResource) array[i];

                if (mimeTypes != null) {
                    // With a filter, collections are always kept and files only when their content
                    // type is in the vector.
                    if (mimeTypes.contains(ait.getGetContentType()) || ait.isCollection()) {
                        // Server files become FileNodes with no document: they are painted gray,
                        // cannot be dragged and are left out of getMappings.
                        if (ait.isCollection())
                            folder.add(new FolderNode(this, ait.getDisplayName(), ait));
                        else
                            folder.add(new FileNode(this, ait.getDisplayName(), null, ait));
                    }
                }
                else {
                    if (ait.isCollection())
                        folder.add(new FolderNode(this, ait.getDisplayName(), ait));
                    else
                        folder.add(new FileNode(this, ait.getDisplayName(), null, ait));
                }
            }

            folder.loaded = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Places b in the middle of a, then keeps it on screen; e.g. a at (100,100) sized 800x600 and
     * b sized 400x300 give (300,250).
     */
    private void centerOn(Component a, Component b) {
        Point ap = a.getLocationOnScreen();
        Dimension ad = a.getSize();
        Point bp = new Point();
        Dimension bd = b.getSize();

        bp.x = ap.x + (ad.width - bd.width) / 2;
        bp.y = ap.y + (ad.height - bd.height) / 2;

        Point np = clampToScreen(bp, b);
        b.setLocation(np.x, np.y);
    }

    /**
     * x is clamped to 0 first and then to the right edge, so a component wider than the screen
     * ends with a negative x. y is clamped to the bottom edge first and then to 0, so a component
     * taller than the screen ends at 0.
     */
    private Point clampToScreen(Point p, Component c) {
        Dimension cSize = c.getSize();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        if (p.x < 0)
            p.x = 0;
        if ( p.x > screenSize.width - cSize.width )
            p.x = screenSize.width - cSize.width;

        if (p.y > screenSize.height - cSize.height)
            p.y = screenSize.height - cSize.height;
        if (p.y < 0)
            p.y = 0;

        return p;
    }

    // --- INNER CLASSES ------------------------------------------------------

    static class FolderTreeModel extends DefaultTreeModel {

        /**
         * The dialog this model belongs to, used to reach the tree selection, the tree model,
         * loadChildren and addPath.
         */
        private final UploadDialog this$0;

        FolderTreeModel(UploadDialog upd, TreeNode node) {
            super(node);
            this$0 = upd;
        }

        /**
         * Called when an edit in the tree is committed. A name already used by a sibling,
         * including the node's own unchanged name, is ignored. Otherwise the selected node's
         * resource is moved on the server to the new name and its URL updated, and a renamed
         * folder is recorded and reloaded. Finally the label is set through the superclass.
         */
        public void valueForPathChanged (TreePath path, Object newValue) {
            // check for duplicates
            if (isDuplicateName(path, newValue))
                return;

            // The node being renamed is taken from the tree's selection rather than from path.
            DefaultMutableTreeNode fn = (DefaultMutableTreeNode) this$0.folderTree.getSelectionPath().getLastPathComponent();
            WebdavResource res;

            if (fn.isLeaf())
                res = ((FileNode) fn).getResource();
            else
                res = ((FolderNode) fn).getResource();

            if (res != null) {
                String oldName = fn.getUserObject().toString();
                // A leaf whose resource is a collection is only relabelled, with no server call.
                if (fn.isLeaf() && res.isCollection()) {
                    super.valueForPathChanged(path, newValue);
                    return;
                }

                try {
                    // establish the path and filename of the old object
                    String oldPath = res.getPath();
                    if (!oldPath.endsWith("/"))
                        oldPath += "/";
                    // Strips the old name: "/dav/img/old" becomes "/dav/img/old/", then
                    // "/dav/img/old", then "/dav/img/", and appending the new name gives newPath.
                    String opath = oldPath.substring(0, oldPath.lastIndexOf("/"));
                    opath = opath.substring(0, opath.lastIndexOf("/")+1);

                    String newPath = opath + newValue.toString();

                    // establish the new connection path
                    String user = res.getHttpURL().getUser();
                    String host = res.getHttpURL().getHost();
                    int port = res.getHttpURL().getPort();
                    String cpath = res.getHttpURL().getPath();
                    if (!cpath.endsWith("/"))
                        cpath += "/";
                    // The same two steps on the URL's path give the parent of the connection path,
                    // to which the new name is appended for the updated URL.
                    cpath = cpath.substring(0, cpath.lastIndexOf("/"));
                    cpath = cpath.substring(0, cpath.lastIndexOf("/")+1);

                    String folderPath = cpath + newValue.toString();

                    // rename the resource
                    res.moveMethod(oldPath, newPath);

                    // update the connection
                    res.setHttpURL(new HttpURL(user, host, port, folderPath));

                    // reload the renamed folder
                    if (!fn.isLeaf()) {
                        // The folder is reloaded from the server under its new path. loaded must
                        // be cleared first, because loadChildren returns early on a loaded node.
                        // Objects placed here in this dialog stay.
                        this$0.addPath(res.getPath());
                        ((FolderNode) fn).loaded = false;
                        // Server children are removed from the end backwards so the remaining
                        // indexes stay valid; FileNodes that carry a document are kept.
                        for (int i = fn.getChildCount() - 1; i >= 0; i--)
                            if (!(fn.getChildAt(i) instanceof FileNode) || ((FileNode) fn.getChildAt(i)).getDocument() == null)
                                fn.remove(i);
                        this$0.loadChildren((FolderNode) fn, res);

                        // select folder in main tree
                        FolderNode folder = (FolderNode) fn;
                        // Tells the tree the folder's children were replaced, so it redraws them.
                        this$0.treeModel.reload(fn);

                        // find the folder node
                        for (int i = 0; i < fn.getChildCount(); i++)
                            if (fn.getChildAt(i).toString().equals(oldName)) {
                                // A child that carries the folder's old name becomes the
                                // selection; without one the renamed folder itself is selected.
                                folder = (FolderNode) fn.getChildAt(i);
                                break;
                            }

                        TreePath treePath = new TreePath(folder.getPath());
                        this$0.folderTree.setSelectionPath(treePath);
                        this$0.folderTree.scrollPathToVisible(new TreePath(folder.getPath()));
                    }

                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // This also runs when the server move threw, so the label takes the new name whatever
            // happened on the server.
            super.valueForPathChanged(path, newValue);

        }

        // --- PRIVATE METHODS --------------------------------------------

        /**
         * checks if a child node of the parent path of the specified path is identical with the specified object
         */
        private boolean isDuplicateName(TreePath path, Object obj) {
            // Compares obj with the user object of every child of the edited node's parent using
            // equals, so names that differ only in case are not treated as duplicates.
            DefaultMutableTreeNode parent = (DefaultMutableTreeNode) path.getParentPath().getLastPathComponent();

            if (parent.getChildCount() >= 0) {
                for (Enumeration e = parent.children(); e.hasMoreElements();) {
                    if (((DefaultMutableTreeNode) e.nextElement()).getUserObject().equals(obj))
                        return true;
                }
            }
            return false;
        }
    }

    static class FolderTree extends JTree {

        /**
         * Paths the user may edit; the shown code only ever adds entries and never removes them.
         */
        private Vector editablePaths;
        private final UploadDialog this$0;

        FolderTree(UploadDialog upd) {
            this$0 = upd;
            editablePaths = new Vector();
        }

        FolderTree(UploadDialog upd, DefaultTreeModel model) {
            super(model);
            this$0 = upd;
            editablePaths = new Vector();
        }

        void addEditablePath(TreePath path) {
            editablePaths.addElement(path);
        }

        /**
         * JTree consults this before editing begins, so setEditable(true) alone is not enough:
         * only paths added through addEditablePath can be edited. TreePath.equals compares the
         * nodes one by one, so a freshly built path to the same nodes matches.
         */
        public boolean isPathEditable(TreePath path) {
            return editablePaths.contains(path);
        }
    }

    /**
     *  Comparator that sorts resources by name
     */
    class ResourceComparator implements Comparator {

        /**
         * Orders resources by display name with String.compareTo.
         */
        public int compare(Object o1, Object o2) {
            return ((WebdavResource) o1).getDisplayName().compareTo(((WebdavResource) o2).getDisplayName());
        }
    }

    /**
     * A folder in the tree, backed by a server resource or, for the placeholder root, by none.
     */
    static class FolderNode extends DefaultMutableTreeNode {
        WebdavResource resource;
        /**
         * Marks a folder whose children were already loaded; loadChildren skips such folders.
         */
        public boolean loaded;
        private final UploadDialog this$0;

        FolderNode(UploadDialog upd, Object obj, WebdavResource res) {
            super(obj);
            this$0 = upd;
            loaded = false;
            this.resource = res;
        }

        /**
         * Always false, so a folder shows as expandable before its children are loaded; other code
         * relies on isLeaf to tell FileNodes from FolderNodes.
         */
        public boolean isLeaf() {
            return false;
        }

        /**
         * The label comes from the resource's display name and not from the user object, so
         * setting the user object does not change a folder's label while it has a resource.
         * Without a resource the localized server-folder label is used.
         */
        public String toString() {
            if (resource != null)
                return resource.getDisplayName();
            else
                return this$0.config.getLanguageBase().getString("UPLOADOBJDLG_SERVERFOLDER");

        }

        WebdavResource getResource() {
            return resource;
        }
    }

    /**
     * A file in the tree or the list. document is non-null for an object to upload and null for a
     * file read from the server; code throughout uses that to decide what can be moved, dragged
     * and mapped.
     */
    static class FileNode extends DefaultMutableTreeNode {

        com.dallator.eop.editor.document.EmbeddedObject document;
        WebdavResource resource;
        private final UploadDialog this$0;

        FileNode(UploadDialog upd, Object obj, com.dallator.eop.editor.document.EmbeddedObject d, WebdavResource res) {
            super(obj);
            this$0 = upd;
            this.document = d;
            this.resource = res;
        }

        public com.dallator.eop.editor.document.EmbeddedObject getDocument() {
            return document;
        }

        WebdavResource getResource() {
            return resource;
        }

    }

    static class FolderTreeCellRenderer extends DefaultTreeCellRenderer {

        // --- INSTANCE VARIABLES -------------------------------------

        private final UploadDialog this$0;

        // --- CONSTRUCTION -------------------------------------------

        FolderTreeCellRenderer(UploadDialog upd) {
            this$0 = upd;
        }

        // --- PUBLIC METHODS -----------------------------------------

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                boolean leaf, int row, boolean hasFocus) {
            // The default renderer sets text, icons and selection colours first; only the text
            // colour is overridden below.
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            // Gray marks server content: files without a document, and folders whose resource path
            // was not recorded with addPath. Everything else, including the placeholder root, is
            // red when selected and blue otherwise.
            if (  (value instanceof FileNode && (((FileNode) value).getDocument()) == null )
                    || ( value instanceof FolderNode && (((FolderNode) value).getResource() != null) &&
                            !this$0.containsPath(((FolderNode) value).getResource().getPath()) ) ) {
                setForeground(java.awt.Color.gray);
            }
            else if (sel)
                setForeground(java.awt.Color.red);
            else
                setForeground(java.awt.Color.blue);
            return this;
        }
    }

    /**
     * Builds the whole dialog in its constructor and handles its events: button actions, list and
     * tree selection, mouse clicks, tree model changes and, through its inner handlers, drag and
     * drop.
     */
    public static class UploadWindow extends javax.swing.JDialog implements ActionListener, KeyListener,
            ListSelectionListener, TreeModelListener, TreeSelectionListener, MouseListener {

        // --- INSTANCE VARIABLES -------------------------------------------

        Vector objects; // objects as added from outside
        Hashtable transferMap; // internal object mapping used for transfer operations
        DragSource dragSource; // used for DnD events
        DragGestureHandler dragGestureHandler;
        DragSourceHandler cellRenderer;
        DropHandler dropHandler;
        /**
         * Passed as the action argument when the drag gesture recognizers are created.
         */
        int rowHeight = 2; // required for dnd operations
        /**
         * Action accepted by both drop targets.
         */
        int dropMode = DnDConstants.ACTION_MOVE; // required for dnd operations
        DropTarget dropTarget; // required for dnd operations
        /**
         * Connection URL with a trailing "/", or in browse-only mode the localized server-folder
         * label plus "/"; it prefixes displayed tree paths.
         */
        String defaultPath = ""; // the default path used for remote objects
        JPopupMenu popupMenu = null;
        JMenuItem pathPopupItem;
        final UploadDialog dialog;  // the parent dialog that owns this window

        // --- CONSTRUCTION -------------------------------------------------

        /**
         * @param start the server resource the folder tree starts from
         */
        public UploadWindow(UploadDialog upd, Vector objects, EditorBean config, Frame parent,
                WebdavResource start, boolean isBrowseOnly) {
            // A modal dialog titled with the localized upload label; JDialog calls createRootPane
            // during this super call, which binds Escape.
            super(parent, upd.config.getLanguageBase().getString("UPLOADOBJDLG_UPLOADOBJECTS"), true);
            this.dialog = upd;
            dragSource = DragSource.getDefaultDragSource();
            dragGestureHandler = new DragGestureHandler();
            cellRenderer = new DragSourceHandler();
            dropHandler = new DropHandler();
            this.objects = objects;

            // get encoding
            String encoding = "UTF-8";
            // The encoding used to decode names below comes from getEditorId when that is not
            // blank, otherwise UTF-8.
            if (config.getEditorId() != null && config.getEditorId().trim().length() > 0)
                encoding = config.getEditorId().trim();

            getContentPane().setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.anchor = GridBagConstraints.FIRST_LINE_START;
            gbc.insets = new Insets(2, 2, 2, 2);

            // left panel

            // create the object list from the vector of objects
            upd.objectListModel = new DefaultListModel();
            for (int i = 0; i < objects.size(); i++) {
                String path = ((com.dallator.eop.editor.document.EmbeddedObject) objects.elementAt(i)).getPath();
                // The list name is the last segment of the object's path, passed through
                // encodeUrlPart and then URL-decoded.
                String name = upd.config.encodeUrlPart(path.substring(path.lastIndexOf("/") + 1));
                try {
                    // If the encoding is not supported the name stays in its encoded form.
                    name = java.net.URLDecoder.decode(name, encoding);
                }
                catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }

                // Every list entry carries the start resource rather than a resource of its own.
                upd.objectListModel.addElement(new FileNode(upd, name,
                        (com.dallator.eop.editor.document.EmbeddedObject) objects.elementAt(i),
                        start));
            }
            upd.initialCount = upd.objectListModel.getSize(); // the initial size of the object vector

            upd.objectList = new JList(upd.objectListModel);
            JScrollPane objectListPane = new JScrollPane(upd.objectList);
            objectListPane.setPreferredSize(new Dimension(170, 150));

            upd.objectList.addListSelectionListener(this);
            upd.objectList.addMouseListener(this);

            // object label
            JLabel objectLabel = new JLabel(upd.config.getLanguageBase().getString("UPLOADOBJDLG_OBJECTS"));

            // object preview panel
            upd.previewLabel = new JLabel();
            upd.previewLabel.setHorizontalAlignment(SwingConstants.CENTER);
            upd.previewLabel.setPreferredSize(new Dimension(200, 150));
            upd.previewLabel.setBorder(BorderFactory.createLoweredBevelBorder());
            // preview label
            JLabel previewLabel = new JLabel(upd.config.getLanguageBase().getString("UPLOADOBJDLG_OBJECTPREVIEW"));

            // buttons
            upd.okButton = new JButton(upd.config.getLanguageBase().getString("BTN_OK"));
            upd.okButton.addActionListener(this);

            upd.cancelButton = new JButton(upd.config.getLanguageBase().getString("BTN_CANCEL"));
            upd.cancelButton.addActionListener(this);

            upd.addButton = new JButton(upd.config.getLanguageBase().getString("UPLOADOBJDLG_ADD"));
            upd.addButton.addActionListener(this);

            upd.removeButton = new JButton(upd.config.getLanguageBase().getString("UPLOADOBJDLG_REMOVE"));
            upd.removeButton.addActionListener(this);

            upd.addAllButton = new JButton(upd.config.getLanguageBase().getString("UPLOADOBJDLG_ADDALL"));
            upd.addAllButton.addActionListener(this);

            upd.removeAllButton = new JButton(upd.config.getLanguageBase().getString("UPLOADOBJDLG_REMOVEALL"));
            upd.removeAllButton.addActionListener(this);

            // objects panel
            JPanel objectPanel = new JPanel(new BorderLayout(0, 2));
            objectPanel.add(objectLabel, BorderLayout.NORTH);
            objectPanel.add(objectListPane, BorderLayout.SOUTH);

            // layout
            getContentPane().add(objectPanel, gbc);

            // middle panel
            // create the folder tree
            FolderNode folder;

            // With a start resource outside browse-only mode the root is that resource with its
            // children loaded. Otherwise it is a placeholder with no resource, and since no
            // expansion listener is added in that mode, no server content appears.
            if (start != null && !upd.browseOnly) {
                folder = new FolderNode(upd, start.getDisplayName(), start);
                upd.loadChildren(folder, start);
            } else {
                folder = new FolderNode(upd, upd.config.getLanguageBase().getString("UPLOADOBJDLG_SERVERFOLDER"), null);
            }

            // load only the top level
            folder.loaded = true;

            // Because the root is marked loaded, expanding it never loads it again, even after a
            // failed first load.
            upd.treeModel = new FolderTreeModel(upd, folder);
            upd.folderTree = new FolderTree(upd, upd.treeModel);

            // configure the folder tree
            upd.folderTree.setEditable(true);
            // Interrupted edits, such as a click elsewhere, are committed rather than cancelled,
            // so they still reach valueForPathChanged.
            upd.folderTree.setInvokesStopCellEditing(true);
            // Several nodes can be selected at once, so the buttons, delete and drag can act on
            // many.
            upd.folderTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
            upd.folderTree.addMouseListener(this);

            if (!upd.browseOnly) {
                // add the context menu items
                popupMenu = new JPopupMenu();
                upd.newFolderItem = new JMenuItem(upd.config.getLanguageBase().getString("NEW_FOLDER"));
                upd.newFolderItem.addActionListener(new FolderCreateAction(this, upd));
                JMenuItem popupItem2 = new JMenuItem(upd.config.getLanguageBase().getString("WEBDAV_DEL_RSRC"));
                popupItem2.addActionListener(new DeleteAction(this));
                pathPopupItem = new JMenuItem(upd.config.getLanguageBase().getString("WEBDAV_RNM_RSRC"));
                pathPopupItem.addActionListener(new RenameAction(this));
                popupMenu.add(upd.newFolderItem);
                // The delete item is offered only when the upload type's configuration has
                // "fullaccess" set to true.
                if (upd.config.getTable(upd.uploadType) != null)
                    if ((Boolean) upd.config.getTable(upd.uploadType).get("fullaccess"))
                        popupMenu.add(popupItem2);
                upd.folderTree.add(popupMenu);

                try {
                    // Taken from the connection rather than from start; if this fails defaultPath
                    // stays "".
                    defaultPath = upd.connection.getHttpURL().toString();
                    if (!defaultPath.endsWith("/"))
                        defaultPath += "/";
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Server children are loaded on expansion only in this mode.
                upd.folderTree.addTreeWillExpandListener(new FolderExpandListener(this));
            }
            else {
                defaultPath = upd.config.getLanguageBase().getString("UPLOADOBJDLG_SERVERFOLDER") + "/";
            }

            // The root starts selected, so objects added before any click go under it.
            upd.folderTree.setSelectionPath(new TreePath(folder));
            upd.treeModel.addTreeModelListener(this);

            upd.folderTree.addTreeSelectionListener(this);

            // register dnd event handlers for the folder tree
            dragSource.createDefaultDragGestureRecognizer(upd.folderTree,
                    rowHeight,
                    dragGestureHandler);
            dropTarget = new DropTarget(upd.folderTree,
                    dropMode,
                    dropHandler,
                    true);

            // register dnd event handlers for the object list
            dragSource.createDefaultDragGestureRecognizer(upd.objectList,
                    rowHeight,
                    dragGestureHandler);
            // The field is overwritten, but the first DropTarget stays attached to the tree, since
            // a DropTarget registers itself with its component.
            dropTarget = new DropTarget(upd.objectList,
                    dropMode,
                    dropHandler,
                    true);

            FolderTreeCellRenderer renderer = new FolderTreeCellRenderer(upd);
            // Leaves get no icon, while folders keep the default icons.
            renderer.setLeafIcon(null);
            upd.folderTree.setCellRenderer(renderer);

            JScrollPane folderTreePane = new JScrollPane(upd.folderTree);
            folderTreePane.setPreferredSize(new Dimension(146, 152));

            // layout
            // label
            JLabel folderLabel = new JLabel(upd.config.getLanguageBase().getString("UPLOADOBJDLG_UPLOADTO"));

            // move buttons panel
            JPanel moveButtonsPanel = new JPanel(new GridBagLayout());

            // layout
            gbc.fill = GridBagConstraints.HORIZONTAL;
            // The four move buttons fill column 0, rows 1 to 4, stretched to the same width.
            gbc.gridx = 0;
            gbc.gridy = 1;
            gbc.insets = new Insets(10, 0, 0, 2);
            moveButtonsPanel.add(upd.addAllButton, gbc);

            gbc.gridy = 2;
            gbc.insets = new Insets(10, 0, 0, 2);
            moveButtonsPanel.add(upd.addButton, gbc);

            gbc.gridy = 3;
            gbc.insets = new Insets(10, 0, 0, 2);
            moveButtonsPanel.add(upd.removeButton, gbc);

            gbc.gridy = 4;
            gbc.insets = new Insets(10, 0, 0, 2);
            moveButtonsPanel.add(upd.removeAllButton, gbc);

            // folder panel
            gbc.fill = GridBagConstraints.NONE;
            // The label sits in column 1, row 0, and the tree below it spans the four button rows.
            gbc.gridx = 1;
            gbc.gridy = 0;
            gbc.insets = new Insets(1, 1, 2, 1);
            moveButtonsPanel.add(folderLabel, gbc);

            gbc.gridy = 1;
            gbc.gridheight = 4;
            moveButtonsPanel.add(folderTreePane, gbc);

            // gbc is shared by all panels, so gridheight is reset to 1 here before the later adds.
            gbc.gridx = 1;
            gbc.gridy = 0;
            gbc.gridheight = 1;
            gbc.insets = new Insets(2, 2, 2, 2);
            getContentPane().add(moveButtonsPanel, gbc);

            // right panel
            JPanel previewPanel = new JPanel(new GridBagLayout());
            // layout
            gbc.gridx = 0;
            // Preview title above the image label; the panel goes into column 2 of the content
            // pane.
            gbc.gridy = 0;
            previewPanel.add(previewLabel, gbc);

            gbc.gridx = 0;
            gbc.gridy = 1;
            previewPanel.add(upd.previewLabel, gbc);

            // layout
            gbc.gridx = 2;
            gbc.gridy = 0;
            getContentPane().add(previewPanel, gbc);

            // path panel
            JPanel pathPanel = new JPanel(new GridBagLayout());

            upd.pathPrefix = upd.config.getLanguageBase().getString("UPLOADOBJDLG_OBJECTPATH");
            upd.pathLabel = new JLabel(upd.pathPrefix);

            // layout
            gbc.gridx = 0;
            gbc.gridy = 0;
            // The path label and the rows below it span all three columns.
            gbc.gridwidth = 3;
            gbc.anchor = GridBagConstraints.FIRST_LINE_START;
            pathPanel.add(upd.pathLabel, gbc);

            // layout
            gbc.gridx = 0;
            gbc.gridy = 1;
            getContentPane().add(pathPanel, gbc);

            // button panel
            JPanel buttonPanel = new JPanel(new FlowLayout());
            buttonPanel.add(upd.okButton);
            buttonPanel.add(upd.cancelButton);
            gbc.gridx = 0;
            gbc.gridy = 2;
            gbc.gridwidth = 3;
            gbc.anchor = GridBagConstraints.CENTER;
            getContentPane().add(buttonPanel, gbc);

            // the context menu hint
            if (!upd.browseOnly) {
                // The hint is shown only when the context menu exists.
                gbc.gridy = 3;
                gbc.fill = GridBagConstraints.HORIZONTAL;
                gbc.anchor = GridBagConstraints.PAGE_END;
                JLabel hint = new JLabel(upd.config.getLanguageBase().getString("CONTEXTMENU_HINT"));
                hint.setBorder(BorderFactory.createLoweredBevelBorder());
                getContentPane().add(hint, gbc);
            }

            // pack sizes the window to the preferred sizes set above, and the size is then fixed.
            pack();
            setResizable(false);
        }

        // helper methods

        private void addObjects(Object[] objects) {
            // Moves list entries into the folder selected in the tree, or into its parent folder
            // when a file is selected. A same-named FileNode there triggers a question: Yes
            // replaces it in the tree only, No skips this object, and Cancel stops at once. On
            // Cancel, objects already moved stay and dirty is left unchanged. Moved entries leave
            // the list; the last one, if it was moved, is selected and made editable.
            boolean addFlag = true;
            FileNode fn = (FileNode) objects[0];
            for (int i = 0; i < objects.length; i++) {
                addFlag = true;
                fn = (FileNode) objects[i];
                MutableTreeNode parent;
                // The target is read from the selection again for each object.
                parent = (MutableTreeNode) dialog.folderTree.getSelectionPath().getLastPathComponent();
                if (parent instanceof FileNode)
                    parent = (MutableTreeNode) parent.getParent();

                for (Enumeration e = parent.children(); e.hasMoreElements();) {
                    MutableTreeNode cnode = (MutableTreeNode) e.nextElement();
                    if (cnode instanceof FileNode && cnode.toString().equals(fn.toString())) {
                        // pop up question message
                        int res = JOptionPane.showConfirmDialog(this,
                                dialog.config.getLanguageBase().getString("OVERWRITE_FILE_MSG1") + " " +
                                        fn.toString() + " " +
                                        dialog.config.getLanguageBase().getString("OVERWRITE_FILE_MSG2"),
                                dialog.config.getLanguageBase().getString("OVERWRITE_FILE_TTL"),
                                JOptionPane.YES_NO_CANCEL_OPTION);
                        if (JOptionPane.YES_OPTION == res) {
                            // overwrite
                            dialog.treeModel.removeNodeFromParent(cnode);
                            dialog.folderTree.setSelectionPath(new TreePath(fn.getPath()));
                        }
                        else if (JOptionPane.NO_OPTION == res) {
                            addFlag = false;
                            break;
                        }
                        else if (JOptionPane.CANCEL_OPTION == res)
                            // cancel stops the whole operation
                            return;
                    }
                }
                if (addFlag) {
                    // Appended after the folder's existing children.
                    dialog.treeModel.insertNodeInto(fn, parent, parent.getChildCount());
                    // remove from list
                    dialog.objectListModel.removeElement(objects[i]);
                }
            }
            if (addFlag) {
                TreePath treePath = new TreePath(fn.getPath());
                dialog.folderTree.setSelectionPath(treePath);
                dialog.folderTree.addEditablePath(treePath);
            }
            // Set even when every object was skipped.
            dialog.dirty = true;
        }

        /**
         * Moves tree nodes that carry a document under the selected folder; drags within the tree
         * end here. Nothing happens when the first dragged node is itself the current selection,
         * as when it is dropped on itself. Server files and folders are skipped, and name
         * conflicts are asked about as in addObjects.
         */
        private void addSelectedPaths(TreePath selectedPaths[]) {
            boolean addFlag = true;
            FileNode fn = (FileNode) selectedPaths[0].getLastPathComponent();
            if (fn == dialog.folderTree.getSelectionPath().getLastPathComponent() ||
                    dialog.folderTree.getSelectionPath() == null)
                return;
            for (int i = 0; i < selectedPaths.length; i++) {
                addFlag = true;
                fn = (FileNode) selectedPaths[i].getLastPathComponent();
                if (!(fn instanceof FileNode))
                    continue;
                if (fn.getDocument() == null)
                    continue;

                // remove node from tree
                dialog.treeModel.removeNodeFromParent(fn);

                // add to tree
                MutableTreeNode parent;
                // The node was taken out of its old folder just before, so the name check below
                // never matches it against itself when it is dropped into the folder it came from.
                parent = (MutableTreeNode) dialog.folderTree.getSelectionPath().getLastPathComponent();
                if (parent instanceof FileNode)
                    parent = (MutableTreeNode) parent.getParent();

                for (Enumeration e = parent.children(); e.hasMoreElements();) {
                    MutableTreeNode cnode = (MutableTreeNode) e.nextElement();
                    if (cnode instanceof FileNode && cnode.toString().equals(fn.toString())) {
                        // pop up question message
                        int res = JOptionPane.showConfirmDialog(this,
                                dialog.config.getLanguageBase().getString("OVERWRITE_FILE_MSG1") + " " +
                                        fn.toString() + " " +
                                        dialog.config.getLanguageBase().getString("OVERWRITE_FILE_MSG2"),
                                dialog.config.getLanguageBase().getString("OVERWRITE_FILE_TTL"),
                                JOptionPane.YES_NO_CANCEL_OPTION);
                        if (JOptionPane.YES_OPTION == res) {
                            // overwrite
                            dialog.treeModel.removeNodeFromParent(cnode);
                        }
                        else if (JOptionPane.NO_OPTION == res) {
                            addFlag = false;
                            break;
                        }
                        else if (JOptionPane.CANCEL_OPTION == res)
                            // cancel stops the whole operation
                            return;
                    }
                }
                if (addFlag)
                    dialog.treeModel.insertNodeInto(fn, parent, parent.getChildCount());
            }
            if (addFlag)
                dialog.folderTree.setSelectionPath(new TreePath(fn.getPath()));
            dialog.dirty = true;
        }

        /**
         * Moves tree nodes that carry a document back to the list in path order; folders and
         * server files are skipped. Afterwards the last path's node is selected in the list, and
         * the folder of the last moved node, or the root when none moved, is selected in the tree.
         * dirty is cleared once the list holds as many entries as at the start.
         */
        final void removeSelectedPaths(TreePath selectedPaths[]) {
            DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) dialog.treeModel.getRoot();
            MutableTreeNode fn = (MutableTreeNode) selectedPaths[0].getLastPathComponent();
            for (int i = 0; i < selectedPaths.length; i++) {
                fn = (MutableTreeNode) selectedPaths[i].getLastPathComponent();
                if (!(fn instanceof FileNode))
                    continue;
                if (((FileNode) fn).getDocument() == null)
                    continue;

                parentNode = (DefaultMutableTreeNode) fn.getParent();
                dialog.treeModel.removeNodeFromParent(fn);
                dialog.objectListModel.addElement(fn);
            }

            if (fn != null)
                dialog.objectList.setSelectedValue(fn, true);
            dialog.folderTree.setSelectionPath(new TreePath(parentNode.getPath()));

            if (dialog.objectListModel.getSize() == dialog.initialCount)
                dialog.dirty = false;
        }

        // --- MOUSE LISTENER INTERFACE METHODS -----------------------------

        // popup menu support
        public void mousePressed(MouseEvent e) {
            dialog.popupPressed = e.isPopupTrigger();
        }

        public void mouseReleased(MouseEvent e) {
            // The context menu appears only outside browse-only mode with a connection, and only
            // over a tree node, which is selected first so the menu actions work on it.
            if (!dialog.browseOnly && dialog.connection != null) {
                if (e.isPopupTrigger() || dialog.popupPressed) {
                    if (e.getSource() instanceof JTree) {
                        TreePath selPath = dialog.folderTree.getPathForLocation(e.getX(), e.getY());
                        if (selPath != null) {
                            dialog.folderTree.setSelectionPath(selPath);
                            // New Folder is disabled while dirty is set.
                            if (dialog.dirty)
                                dialog.newFolderItem.setEnabled(false);
                            else
                                dialog.newFolderItem.setEnabled(true);
                            // attach an extra rename option
                            if (dialog.folderTree.isPathEditable(selPath))
                                popupMenu.add(pathPopupItem);
                            else
                                popupMenu.remove(pathPopupItem);
                            popupMenu.show((Component) e.getSource(), e.getX(), e.getY());
                        }
                    }
                }
            }
        }

        public void mouseEntered(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
        }

        /**
         * A left double-click moves objects: in the list it adds the selected entries to the tree,
         * and in the tree it moves the selected nodes back to the list.
         */
        public void mouseClicked(MouseEvent e) {
            if (e.getButton() == MouseEvent.BUTTON1) {
                if (e.getClickCount() == 2) {
                    if (e.getSource().equals(dialog.objectList)) {
                        Object elements[] = dialog.objectList.getSelectedValues();

                        // copy the elements
                        addObjects(elements);
                    }
                    else if (e.getSource().equals(dialog.folderTree)) {
                        TreePath selectedPaths[] = dialog.folderTree.getSelectionPaths();
                        removeSelectedPaths(selectedPaths);
                    }
                }
            }
        }

        // --- SWING INTERNALS ----------------------------------------------
        protected JRootPane createRootPane() {
            // Escape is bound in the WHEN_IN_FOCUSED_WINDOW map, so it closes the dialog whichever
            // component has focus; the dialog then reports cancelled.
            JRootPane rootPane = new JRootPane();
            KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
            rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, "dispose");
            rootPane.getActionMap().put("dispose", new EscapeAction(this));
            return rootPane;
        }

        // --- ACTION LISTENER INTERFACE METHODS ----------------------------

        /**
         * Performs the action for the buttons.
         *
         * @param event the action event
         */
        public void actionPerformed(ActionEvent event) {

            // determine which button was pressed
            if (event.getSource().equals(dialog.addAllButton)) {
                // The entries are copied into an array first because addObjects removes them from
                // the model as it goes.
                if (dialog.objectListModel.getSize() > 0) {
                    Object elements[] = new Object[dialog.objectListModel.getSize()];
                    for (int i = 0; i < elements.length; i++)
                        elements[i] = dialog.objectListModel.getElementAt(i);
                    // add all
                    addObjects(elements);
                }
            }
            else if (event.getSource().equals(dialog.addButton)) {
                if (dialog.objectList.getSelectedIndices().length > 0) {
                    Object elements[] = dialog.objectList.getSelectedValues();

                    // copy the elements
                    addObjects(elements);
                }
            }
            else if (event.getSource().equals(dialog.removeButton)) {
                // move the elements back to the list
                if (dialog.folderTree.getSelectionPaths() != null)
                    removeSelectedPaths(dialog.folderTree.getSelectionPaths());
            }
            else if (event.getSource().equals(dialog.removeAllButton)) {
                // remove the elements
                Enumeration e = ((DefaultMutableTreeNode) dialog.treeModel.getRoot()).breadthFirstEnumeration();
                Object obj;
                Vector removeVector = new Vector();
                while (e.hasMoreElements()) {
                    obj = e.nextElement();
                    if (obj instanceof FileNode) {
                        removeVector.addElement(obj);
                    }
                }
                // All FileNodes are collected first, since changing the tree invalidates a running
                // enumeration; removeSelectedPaths then skips those without a document.
                if (removeVector.size() > 0) {
                    TreePath[] paths = new TreePath[removeVector.size()];
                    for (int i = 0; i < removeVector.size(); i++) {
                        paths[i] = new TreePath(((DefaultMutableTreeNode) removeVector.elementAt(i)).getPath());
                    }
                    removeSelectedPaths(paths);
                }
            }
            else if (event.getActionCommand().equalsIgnoreCase(dialog.config.getLanguageBase().getString("BTN_OK"))) {
                // OK is recognised by its action command, which for a JButton defaults to its
                // label. An open rename is committed first, so valueForPathChanged runs before
                // getMappings reads the names.
                if (dialog.folderTree.getCellEditor() != null)
                    dialog.folderTree.getCellEditor().stopCellEditing();
                dialog.confirmed = true;
                // Disposing ends the modal show, so the dialog's constructor returns.
                dispose();
            }
            else if (event.getActionCommand().equalsIgnoreCase(dialog.config.getLanguageBase().getString("BTN_CANCEL"))) {
                dispose();
            }
        }

        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
                dispose();
        }

        public void keyReleased(KeyEvent e) {
        }

        public void keyTyped(KeyEvent e) {
        }

        /**
         * @see javax.swing.event.ListSelectionListener
         */
        public void valueChanged(ListSelectionEvent event) {
            // Acts only on a single selected entry. It shows the document's image by the same
            // 200x150 rule as PreviewLoader, and a path made of the folder of the encoded document
            // path plus the encoded entry name.
            if (dialog.objectList.getModel().getSize() != 0 && dialog.objectList.getSelectedIndices().length == 1) {
                FileNode fn = (FileNode) dialog.objectList.getSelectedValue();
                java.awt.Image image = fn.getDocument().getImage();
                if (image.getHeight(null) > 150) {
                    image = image.getScaledInstance(-1, 150, Image.SCALE_DEFAULT);
                    dialog.previewLabel.setIcon(new ImageIcon(image));
                }
                else if (image.getWidth(null) > 200) {
                    image = image.getScaledInstance(200, -1, Image.SCALE_DEFAULT);
                    dialog.previewLabel.setIcon(new ImageIcon(image));
                }
                else {
                    dialog.previewLabel.setIcon(new ImageIcon(image));
                }

                String path = dialog.config.encodeUrlPart(fn.getDocument().getPath());
                path = path.substring(0, path.lastIndexOf("/") + 1);
                dialog.currentPath = path + dialog.config.encodeUrlPart(fn.toString());
                // E.g. a path of 100 characters becomes "..." plus its last 70 characters, 73 in
                // all.
                if (dialog.currentPath.length() > dialog.maxPathLength)
                    dialog.currentPath = "..." + dialog.currentPath.substring(dialog.currentPath.length() -
                            dialog.maxPathLength, dialog.currentPath.length());
                dialog.pathLabel.setText(dialog.pathPrefix + " : " + dialog.currentPath);
            }
        }

        /**
         * For a single selected FileNode it records the node, builds currentUrl, starts a
         * PreviewLoader and shows the shortened path.
         */
        public void valueChanged(TreeSelectionEvent event) {
            if (dialog.folderTree.getSelectionPaths() != null && dialog.folderTree.getSelectionPaths().length ==
                    1) {
                if (dialog.folderTree.getSelectionPath().getLastPathComponent() instanceof FileNode) {
                    // Nodes placed from the list carry the start resource, so the URL built for
                    // them names that folder; PreviewLoader shows their document image instead.
                    dialog.selectedNode = (FileNode) dialog.folderTree.getSelectionPath().getLastPathComponent();
                    // try to read path from the connection
                    try {
                        // The URL is the protocol and host of defaultPath, plus its port when it
                        // has one (getPort returns -1 otherwise), plus the resource URL's path.
                        String tail = dialog.selectedNode.getResource().getHttpURL().getEscapedPath();
                        // In browse-only mode defaultPath holds a label, which new URL rejects
                        // unless it has a protocol; the fallback below then builds the path from
                        // defaultPath and the tree.
                        URL u = new URL(defaultPath);
                        String head = u.getProtocol() + "://" + u.getHost();
                        int port = u.getPort();
                        if (port < 0)
                            dialog.currentUrl = head + tail;
                        else
                            dialog.currentUrl = head + ":" + port + tail;
                    }
                    catch (Exception ex) {
                        // try to read path from default path variable
                        dialog.currentUrl = defaultPath + dialog.buildPath(dialog.selectedNode, false) +
                                dialog.selectedNode;
                    }
                    // currentUrl keeps the full URL for PreviewLoader; only currentPath is
                    // shortened for display.
                    dialog.currentPath = dialog.currentUrl;
                    (new PreviewLoader(this)).start();
                    if (dialog.currentPath.length() > dialog.maxPathLength)
                        dialog.currentPath = "..." + dialog.currentPath.substring(dialog.currentPath.length() -
                                dialog.maxPathLength, dialog.currentPath.length());
                    dialog.pathLabel.setText(dialog.pathPrefix + " : " + dialog.currentPath);
                }
            }
        }

        // --- TREE MODEL INTERFACE METHODS ---------------------------------

        public void treeNodesChanged(TreeModelEvent event) {
            // After a rename of a single selected FileNode, the displayed path is rebuilt from
            // defaultPath, the ancestor names and the new name.
            if (dialog.folderTree.getSelectionPaths() != null && dialog.folderTree.getSelectionPaths().length ==
                    1) {
                if (dialog.folderTree.getSelectionPath().getLastPathComponent() instanceof FileNode) {
                    FileNode fn = (FileNode) dialog.folderTree.getSelectionPath().getLastPathComponent();
                    dialog.currentPath = defaultPath + dialog.buildPath(fn, false) + fn;
                    if (dialog.currentPath.length() > dialog.maxPathLength)
                        dialog.currentPath = "..." + dialog.currentPath.substring(dialog.currentPath.length() -
                                dialog.maxPathLength, dialog.currentPath.length());
                    dialog.pathLabel.setText(dialog.pathPrefix + " : " + dialog.currentPath);
                }
            }
        }

        public void treeNodesInserted(TreeModelEvent event) {
        }

        public void treeNodesRemoved(TreeModelEvent event) {
        }

        public void treeStructureChanged(TreeModelEvent event) {
        }

        // --- DND LISTENER INNER CLASSES -----------------------------------

        /**
         * Handles drop operations triggered over drop targets
         */
        class DropHandler implements DropTargetListener {

            public void dragEnter(DropTargetDragEvent event) {
            }

            /**
             * Hovering selects the node under the pointer and expands folders, which loads their
             * children; the drop then goes into whatever is selected.
             */
            public void dragOver(DropTargetDragEvent event) {
                Component leComp = event.getDropTargetContext().getComponent();
                if (leComp instanceof JTree) {
                    TreePath selPath = dialog.folderTree.getPathForLocation(event.getLocation().x,
                            event.getLocation().y);

                    if (selPath != null) {
                        Object obj = selPath.getLastPathComponent();
                        if (obj instanceof FolderNode) // only folder nodes require to be expanded
                            dialog.folderTree.expandPath(selPath);

                        dialog.folderTree.setSelectionPath(selPath);
                    }
                }
            }

            public void dropActionChanged(DropTargetDragEvent event) {
            }

            public void dragExit(DropTargetEvent event) {
            }

            /**
             * Called when a dnd operation is completed
             */
            public void drop(DropTargetDropEvent event) {
                try {
                    int action = event.getDropAction();
                    Transferable transferable = event.getTransferable();

                    // get data
                    if (transferable.isDataFlavorSupported(new DataFlavor(Vector.class, "Vector Data"))) {
                        event.acceptDrop(action);

                        Vector objects = (Vector) transferable.getTransferData(new DataFlavor(Vector.class, "Vector Data"));
                        // DataFlavor.equals compares MIME type and class but not the presentable
                        // name, so this flavor matches the Boolean flavor of
                        // SelectionTransferable.
                        boolean fromList = ((Boolean) transferable.getTransferData(new DataFlavor(Boolean.class, "Is From List"))).booleanValue();
                        // The drop target gives the direction: the list is a JList and the tree is
                        // not.
                        boolean onList = event.getDropTargetContext().getComponent() instanceof JList;

                        if (objects.size() == 0)
                            return;

                        // List to tree adds the objects, tree to list removes them, and tree to
                        // tree moves them; list to list does nothing.
                        if (fromList && !onList) {
                            // DROP INTO THE TREE (MOVE FROM LIST)

                            // look up the dragged nodes by their keys
                            Object indexes[] = new Object[objects.size()];

                            // Keys are turned back into nodes through transferMap, which the last
                            // drag gesture in this window filled.
                            for (int i = 0; i < indexes.length; i++)
                                indexes[i] = transferMap.get(objects.elementAt(i));

                            addObjects(indexes);
                        }
                        else if (!fromList && onList) {
                            // DROP INTO THE LIST (MOVE FROM TREE)
                            TreePath paths[] = new TreePath[objects.size()];

                            // add the elements
                            DefaultMutableTreeNode nd = null;
                            for (int i = 0; i < objects.size(); i++) {
                                nd = (DefaultMutableTreeNode) transferMap.get(objects.elementAt(i));
                                paths[i] = new TreePath(nd.getPath());
                            }
                            removeSelectedPaths(paths);
                        } else if (!fromList && !onList) {
                            // DROP INTO THE TREE (MOVE WITHIN THE TREE)
                            TreePath paths[] = new TreePath[objects.size()];

                            // add the elements
                            DefaultMutableTreeNode nd = null;
                            for (int i = 0; i < objects.size(); i++) {
                                nd = (DefaultMutableTreeNode) transferMap.get(objects.elementAt(i));
                                paths[i] = new TreePath(nd.getPath());
                            }
                            addSelectedPaths(paths);
                        }
                    }
                    else
                        event.rejectDrop();
                }
                catch (Exception ex) {
                    event.rejectDrop();
                    ex.printStackTrace();
                }

                event.dropComplete(true);
            }
        }

        /**
         * Handles drag triggered gesture events
         */
        class DragGestureHandler implements DragGestureListener {

            /**
             * Starts a drag of the selected entries: from the list any FileNode, from the tree
             * only FileNodes with a document. Each entry is keyed by its document key in a fresh
             * transferMap, and only the keys travel in the Transferable. Nothing is dragged when
             * no entry qualifies.
             */
            public void dragGestureRecognized(DragGestureEvent event) {
                Vector list = new Vector();
                transferMap = new Hashtable();
                Component leComp = event.getComponent();
                boolean fromList = (leComp instanceof JList);

                // collect the keys of the dragged objects

                if (fromList) {
                    // get the transfer objects from the list
                    Object selObjects[] = dialog.objectList.getSelectedValues();

                    // create the vector
                    for (int i = 0; i < selObjects.length; i++) {
                        if (selObjects[i] instanceof FileNode) {
                            transferMap.put(((FileNode) selObjects[i]).getDocument().getKey(), selObjects[i]);
                            list.addElement(((FileNode) selObjects[i]).getDocument().getKey());
                        }
                    }

                }
                else {
                    // get the transfer objects from the tree
                    TreePath selPaths[] = dialog.folderTree.getSelectionPaths();

                    // create the vector
                    for (int i = 0; i < selPaths.length; i++) {
                        if (selPaths[i].getLastPathComponent() instanceof FileNode) {
                            if (((FileNode) selPaths[i].getLastPathComponent()).getDocument() != null) {
                                transferMap.put(((FileNode) selPaths[i].getLastPathComponent()).getDocument().getKey(),
                                        selPaths[i].getLastPathComponent());
                                list.addElement(((FileNode) selPaths[i].getLastPathComponent()).getDocument().getKey());
                            }
                        }
                    }

                }

                // start the drag operation
                if (list.size() > 0) {
                    SelectionTransferable transferable = dialog.new SelectionTransferable(list, fromList);

                    try {
                        Cursor cursor = DragSource.DefaultMoveNoDrop;

                        // The drop cursor is used only for a move gesture.
                        if (event.getDragAction() == DnDConstants.ACTION_MOVE)
                            cursor = DragSource.DefaultMoveDrop;

                        event.startDrag(cursor, transferable, cellRenderer);
                    }
                    catch (InvalidDnDOperationException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        /**
         *  Handles drag source events that occur during a dnd operation
         */
        class DragSourceHandler implements DragSourceListener {

            public void dragDropEnd(DragSourceDropEvent event) {
            }

            public void dragEnter(DragSourceDragEvent event) {
            }

            public void dragOver(DragSourceDragEvent event) {
            }

            public void dragExit(DragSourceEvent event) {
            }

            public void dropActionChanged(DragSourceDragEvent event) {
            }
        }
    }

    /**
     * Carries the dragged document keys and whether they came from the list; it is an inner class
     * of UploadDialog and is therefore created through dialog.new. Its two flavors share a name
     * but differ in class, which is what DataFlavor.equals tells apart.
     */
    private class SelectionTransferable implements Transferable {

        Vector items;
        boolean fromList;
        DataFlavor flavors[] =
                {new DataFlavor(Vector.class, "Vector Data"),
                new DataFlavor(Boolean.class, "Vector Data")};

        SelectionTransferable(Vector list, boolean fromList) {
            items = list;
            this.fromList = fromList;
        }

        /**
         * Any other flavor yields null rather than an exception.
         */
        public Object getTransferData(DataFlavor flavor) {
            if (flavor.equals(flavors[0]))
                return items;
            else if (flavor.equals(flavors[1]))
                return new Boolean(fromList);
            else
                return null;
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
            boolean match = false;

            for (int i = 0; i < flavors.length; i++)
                if (flavors[i].equals(flavor)) {
                    match = true;
                    break;
                }

            return match;
        }

        public DataFlavor[] getTransferDataFlavors() {
            return flavors;
        }
    }
}
