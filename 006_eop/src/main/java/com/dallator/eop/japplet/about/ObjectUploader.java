/*
 * Runs a modal Swing dialog in which the user places DocumentResource objects from a list into a
 * folder tree, picks their upload names, and gets back where each should go. The constructor
 * builds UploadDialog, which creates the widgets and tree model kept in the outer fields, centres
 * it on the owner and blocks in show(). Afterwards getUploadPaths walks the tree, and isCancelled
 * tells whether OK was pressed. In remote mode the tree mirrors a WebDAV folder, loaded lazily by
 * loadChildren with a mime-type filter, and the user can create and rename server folders.
 * Buttons, double-clicks and drag and drop move objects, all taking their target folder from the
 * tree selection.
 */
package com.dallator.eop.japplet.about;

import java.awt.BorderLayout;
import java.awt.Color;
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
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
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
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.webdav.lib.WebdavResource;
import org.apache.commons.httpclient.HttpURL;

import com.dallator.eop.bean.EditorBean2;
import com.dallator.eop.editor.document.DocumentResource;
import com.dallator.eop.japplet.constants.EditorController;

/**
 * Presents a dialog for uploading objects to the file store
 */
public class ObjectUploader {
    JTable objectTable;
    /**
     * Lists the ObjectNodes not yet placed in the tree; it and objectListModel are created by the
     * UploadDialog constructor.
     */
    JList objectList;
    DefaultListModel objectListModel;
    /**
     * Shows a scaled preview of the single selected object, from the list or the tree. It is not
     * the caption label of the same name built in the dialog constructor.
     */
    JLabel previewLabel;
    /**
     * Shows pathLabelText followed by the selected object's path, shortened to maxPathLength
     * characters.
     */
    JLabel pathLabel;
    JButton okButton;
    JButton cancelButton;
    JButton addButton;
    JButton removeButton;
    JButton addAllButton;
    JButton removeAllButton;
    JRadioButton objectsRadio;
    JRadioButton imagesRadio;
    JCheckBox overwriteCheckBox;
    FolderTree folderTree;
    /**
     * The FolderTreeModel shown by folderTree; every move, rename and getUploadPaths works on this
     * model.
     */
    DefaultTreeModel treeModel;
    JTextField nameField;
    JButton extraButton;

    /**
     * Supplies localized strings through getLangBase and the mimetype lists that filter server
     * files. It must be set before UploadDialog is built.
     */
    EditorBean2 settings;
    /**
     * The DocumentResource objects passed in; the dialog builds one ObjectNode per element.
     */
    Vector objects;
    /**
     * Caption placed before the path in pathLabel, set from the localized resources in the dialog
     * constructor.
     */
    String pathLabelText = "";
    /**
     * True gives a single local placeholder root with no server listing, no folder popup and no
     * lazy loading; false mirrors currentFolder.
     */
    boolean localMode = true;

    UploadDialog dialog;     
    /**
     * Set to true only by the OK button. Cancel, Escape and closing the window leave it false, so
     * isCancelled then returns true.
     */
    boolean confirmed = false;
    /**
     * WebDAV folder that becomes the tree root in remote mode; when it is null, the dialog uses
     * the placeholder root as in local mode.
     */
    WebdavResource currentFolder;
    /**
     * Path text last put in pathLabel, shortened to maxPathLength with a leading ellipsis.
     */
    String selectedPath;
    /**
     * Full path of the object selected in the tree: pathPrefix plus folder path plus name. The
     * preview thread reads it to fetch server files.
     */
    String previewUrl;
    /**
     * Last ObjectNode selected alone in the tree; the preview thread started by the tree selection
     * listener reads it.
     */
    ObjectNode selectedNode;
    
    /**
     * Gives access to the server store. isResourceAvailable checks for an existing entry before a
     * folder is created, and getWebdavResource fetches previews of server files.
     */
    EditorController fileStore;
    /**
     * Settings key that selects the mimetype list in loadChildren and is passed to every fileStore
     * call.
     */
    String uploadKey;
    /**
     * Server paths of folders created or renamed in this dialog. FolderCellRenderer draws these
     * folders in colour and other server folders in grey.
     */
    private Vector addedPaths = new java.util.Vector();
    
    /**
     * Remembers whether the press was the popup trigger, because some platforms report the trigger
     * on press and others on release.
     */
    boolean popupPending = false;
    /**
     * Filled lazily by loadClass the first time a DataFlavor is built, then reused.
     */
    static Class vectorClass;
    static Class booleanClass;
    /**
     * Longest path shown in pathLabel; a longer path keeps only its last 70 characters behind
     * '...'. Example: an 85-character path shows as '...' plus characters 15 to 84, 73 characters
     * in all.
     */
    int maxPathLength = 70;
    
    /**
     * The dialog is modal, so show() blocks until it is disposed. When the constructor returns,
     * the caller can query getUploadPaths. The settings field is assigned before the dialog is built
     * because the dialog reads the outer settings for its title.
     */
    public ObjectUploader(Vector obj, String key, EditorController store, EditorBean2 bean, Frame owner, WebdavResource currentFolder, boolean local) {
        this.objects = obj;
        this.currentFolder = currentFolder;
        settings = bean;
        this.localMode = local;
        fileStore = store;
        this.uploadKey = key;
        // On a new instance dialog is still null, so each uploader builds exactly one dialog. That
        // dialog packs itself in its constructor, so its size is already known here.
        if(dialog == null) {
            dialog = new UploadDialog(obj, bean, owner, currentFolder, localMode);
        }        	
        dialog.setVisible(false);        
        // centerOn reads the owner's screen position, so the owner must already be showing; AWT
        // throws IllegalComponentStateException for a component that is not on screen.
        centerOn(owner, dialog);
        dialog.show();
    }

    /**
     * Maps each DocumentResource placed in the tree to its target path. Nodes without a document are
     * server files and are skipped. Remote example: an object "logo.png" in folder "img" under the
     * root gives "img/logo.png".
     */
    public Hashtable getUploadPaths() {
        Hashtable paths = new Hashtable();
        // Breadth-first enumeration from the root reaches every placed object at any depth. Only
        // ObjectNodes are checked; FolderNodes pass through.
        Enumeration en = ((DefaultMutableTreeNode)treeModel.getRoot()).breadthFirstEnumeration();
        while(en.hasMoreElements()) {
            Object next = en.nextElement();
            if(next instanceof ObjectNode) {
                ObjectNode node = (ObjectNode)next;
                if(!localMode) {
                    // Server files listed by loadChildren carry no document, so only objects the
                    // user placed are returned. node.toString() is the user object, so it reflects
                    // any in-place rename.
                    if(node.getDocument() != null) {                       
                        paths.put(node.getDocument(), buildFolderPath(node, false)+node.toString());
                    }
                } else {
                    if(node.getDocument() != null) {
                        // Local mode keeps the folder part of the document's title and swaps in
                        // the node's current name. Example: title 'C:/pics/a.png' with the node
                        // renamed to 'b.png' gives 'C:/pics/b.png'. The title must contain a '/',
                        // or substring(0, -1) throws.
                        String originalPath = node.getDocument().getTitle();
                        String folderPath = originalPath.substring(0, originalPath.lastIndexOf("/"));
                        paths.put(node.getDocument(), folderPath+"/"+node.toString());
                    }
                }
            }            
        }
        // Keys are the DocumentResource objects themselves. An empty table means nothing was
        // placed in the tree.
        return paths;
    }

    public boolean isCancelled() {
        // True until OK is pressed, so leaving the dialog any other way counts as cancelling.
        return !confirmed;
    }        
        
    /**
     * Duplicates are appended again, and contains still answers correctly.
     */
    private void rememberPath(String path) {
        addedPaths.addElement(path);
    }
        
    private boolean isPathRemembered(String path) {
        return addedPaths.contains(path);
    }
    
    /**
     * Joins the names of the node's ancestors, each followed by a single '/'. The node itself is
     * left out, and so is the root when includeRoot is false. Example: root > 'img' > 'sub' >
     * 'a.png' has pathCount 4, so i runs over 1 and 2 and gives 'img/sub/'. A node directly under
     * the root gives ''. A name that already ends in '/' gets no second slash.
     */
    private String buildFolderPath(ObjectNode object, boolean includeRoot) {
        TreePath path = new TreePath(object.getPath());
        String folderPath = "";
        for(int i=includeRoot ? 0 : 1; i < path.getPathCount()-1; i++) {
            folderPath += path.getPath()[i].toString();
            if(i < path.getPathCount()-1  && !folderPath.endsWith("/")) {
                folderPath += "/";                
            }
        }
        return folderPath;        
    }
    
    
    /**
     * Appends one node per child resource of parentFolder to parentNode, sorted by display name
     * and filtered by mime type, then marks the node loaded. Because it only appends, callers that
     * want a fresh listing first remove the old server entries and reset loaded, as the
     * folder-create and rename paths do.
     */
    private void loadChildren(FolderNode parentNode, WebdavResource parentFolder) {
        // Folders already listed are not queried again, so expanding a folder a second time makes
        // no server call.
        if(parentNode.loaded) {
            return;
        }
       
        Vector children = new Vector();
        try {
            // getChildResources asks the server for the folder's members. Any exception here or
            // below is caught at the end and leaves loaded false, so the next expansion tries
            // again.
            Enumeration en = parentFolder.getChildResources().getResources();        
            ArrayList orderedArray = new ArrayList();
            while(en.hasMoreElements()) {                                        
                orderedArray.add(en.nextElement());
            }  
            Object[] objects = orderedArray.toArray();        
            // String.compareTo is case-sensitive, so 'Zeta' sorts before 'alpha'. This local array
            // shadows the objects field.
            Arrays.sort(objects, new ObjectNameComparator());           
            
            Vector uploadTypes = null;
            // The combined key has no list of its own. The UPLOADOBJECTS and UPLOADIMAGES lists
            // are merged, and either one is used alone when the other is missing.
            if(uploadKey.equals("UPLOADOBJECTSANDIMAGES")) {
	            Vector objectTypes = null;
	            Vector imageTypes = null;
	            if(settings.getUploadSettings("UPLOADOBJECTS") != null) {
	                objectTypes = (Vector)settings.getUploadSettings("UPLOADOBJECTS").get("mimetype");
	            }
	            if(settings.getUploadSettings("UPLOADIMAGES") != null) {
	                imageTypes = (Vector)settings.getUploadSettings("UPLOADIMAGES").get("mimetype");
	            }    
	            if(objectTypes != null && imageTypes != null) {
	                // Copying first keeps addAll from growing the vector held in the settings.
	                uploadTypes = new Vector(objectTypes);
	                uploadTypes.addAll(imageTypes);
	            } else if(objectTypes != null) {
	                uploadTypes = objectTypes;
	            } else if(imageTypes != null) {
	                uploadTypes = imageTypes;
	            }
            } else {            	
            	// Any other key reads its mimetype list through getAttributes rather than
            	// getUploadSettings.
            	if(settings.getAttributes(uploadKey) != null) {
            		uploadTypes = (Vector)settings.getAttributes(uploadKey).get("mimetype");				
            	}
            }
            
            for (int i = 0; i < objects.length; i++) {
                WebdavResource folder = (WebdavResource)objects[i];
                // With a type list, files are shown only when their content type is in it, while
                // folders are always kept so the user can navigate. With no list, every child is
                // shown.
                if(uploadTypes != null) {
                    if(uploadTypes.contains(folder.getGetContentType()) || folder.isCollection()) {
                        if(folder.isCollection()) {
                            parentNode.add(new FolderNode(folder.getDisplayName(), folder));
                        } else {
                            // A server file becomes an ObjectNode with a null document. That null
                            // marks it as existing content: it is drawn grey, cannot be dragged,
                            // and is left out of getUploadPaths.
                            parentNode.add(new ObjectNode(folder.getDisplayName(), null));                            
                        } 
                    }                     
                } else {
                    if(folder.isCollection()) {
                        // FolderNodes keep their WebdavResource so they can later be expanded,
                        // renamed or given new subfolders.
                        parentNode.add(new FolderNode(folder.getDisplayName(), folder));
                    } else {
                        parentNode.add(new ObjectNode(folder.getDisplayName(), null));
                    } 
                } 
            } 
            // Set only after every child has been added.
            parentNode.loaded = true;                       
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
       

    
    /**
     * Centres dlg over parent, then clamps it to the screen. Example: a parent at (100, 50) sized
     * 800x600 and a 500x400 dialog give (100 + 150, 50 + 100) = (250, 150).
     */
    private void centerOn(Component parent, Component dlg) {
        Point pp = parent.getLocationOnScreen();
        Dimension ps = parent.getSize();
        Point dp = new Point();
        Dimension ds = dlg.getSize();
        dp.x = pp.x + ((ps.width - ds.width) / 2);
        dp.y = pp.y + ((ps.height - ds.height) / 2);
        Point clamped = clampToScreen(dp, dlg);
        dlg.setLocation(clamped.x, clamped.y);
    }
    
    /**
     * Adjusts p in place to keep the dialog within the screen size from Toolkit, and returns that
     * same Point. For y the top check runs last, so a dialog taller than the screen sits at y 0.
     * For x the right-edge check runs last, so a dialog wider than the screen gets a negative x:
     * -76 for a 1100-pixel dialog on a 1024-pixel screen.
     */
    private Point clampToScreen(Point p, Component dlg) {
        Dimension dlgSize = dlg.getSize();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        if (p.x < 0)
            p.x = 0;
        if (p.x > (screenSize.width - dlgSize.width))
            p.x = screenSize.width - dlgSize.width;
        if (p.y > (screenSize.height - dlgSize.height))
            p.y = screenSize.height - dlgSize.height;
        if (p.y < 0)
            p.y = 0;
        return p;
    }
    
    
    /**
     * A file in the tree or list. A non-null document is an object from the caller's vector that
     * will be uploaded; null means a file already on the server.
     */
    class ObjectNode extends DefaultMutableTreeNode {
        DocumentResource document;
                
        ObjectNode (Object userObject, DocumentResource document) {
            super(userObject);
            this.document = document;
        }
                
        public DocumentResource getDocument() {
            return document;
        } 
          
    }   
    
    /**
     * A folder in the tree. folder is the server resource, or null for the placeholder root used
     * in local mode or when no current folder was given.
     */
    class FolderNode extends DefaultMutableTreeNode {
        WebdavResource folder;
        /**
         * Set by loadChildren once the folder's children have been listed; callers reset it to
         * force a fresh listing.
         */
        public boolean loaded = false;
                
        FolderNode (Object userObject, WebdavResource folder) {
            super(userObject);
            this.folder = folder;
        }
        
        /**
         * Returning false for every folder makes JTree draw an expand handle before any children
         * are loaded. Expanding then fires treeWillExpand, which loads the children lazily.
         */
        public boolean isLeaf() {
            return false;
        }
        
        /**
         * The label follows the server resource, not the user object. Only the placeholder root
         * shows the localized server-folder text.
         */
        public String toString() {
            if(folder != null) {
                return folder.getDisplayName();
            } else return settings.getLangBase().getString("UPLOADOBJDLG_SERVERFOLDER");
        }          
          
        WebdavResource getFolder() {
            return folder;
        }
        
    }   
        
    class FolderCellRenderer extends DefaultTreeCellRenderer {

        public FolderCellRenderer () {                 
        }
      
        /**
         * Colours each row. Server files and server folders not created or renamed in this dialog
         * are grey; other rows are red when selected and blue otherwise. The placeholder root has
         * no folder, so it is not grey, while a remote root stays grey unless it was renamed here.
         */
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);                                
            if((value instanceof ObjectNode && ((ObjectNode)value).getDocument() == null) || 
                (value instanceof FolderNode && 
                ((FolderNode)value).getFolder() != null &&
                !isPathRemembered(((FolderNode)value).getFolder().getPath()))) {
                setForeground(Color.gray);         
            } else if (selected) {
                setForeground(Color.red);
            } else {
                setForeground(Color.blue);  
            }
            return this;
        }
    }    

            
    /**
     * A JTree whose in-place editing is limited to registered paths, although setEditable(true) is
     * set for the whole tree.
     */
    class FolderTree extends JTree {
        private Vector editablePaths = new Vector();
        
        FolderTree () {
            
        }
        
        FolderTree (DefaultTreeModel model) {
            super(model);
        }
        
       
        /**
         * Registered for folders just created and for objects just moved from the list, so these
         * can be renamed straight away.
         */
        void addEditablePath(TreePath path) {            
            editablePaths.addElement(path);
        }
        
        /**
         * JTree checks this before starting an edit. TreePath.equals compares the node sequence,
         * so a node moved elsewhere later no longer matches its old entry.
         */
        public boolean isPathEditable(TreePath path) {            
            return editablePaths.contains(path);
        }   
        
    }   
    
    /**
     * Tree model that checks names and moves server folders when a label edit is committed.
     */
    class FolderTreeModel extends DefaultTreeModel {
        
        FolderTreeModel (TreeNode root) {
            super(root);                    
        }

        /**
         * Called when an in-place edit is committed. An edit that repeats a sibling's name is
         * dropped entirely. For a folder, the server folder is moved and its resource URL is
         * rebuilt before the label changes. For an object node, only the user object changes, and
         * getUploadPaths later uses it as the upload name.
         */
        public void valueForPathChanged(TreePath path, Object newValue) {
            // A rejected duplicate returns before super runs, so the node keeps its old name and
            // no server call is made.
            if(isDuplicateName(path, newValue)) {
                return;
            }
            // The folder acted on is the tree's current selection, not the path argument.
            if(folderTree.getSelectionPath().getLastPathComponent() instanceof FolderNode) {                
                FolderNode node = (FolderNode)folderTree.getSelectionPath().getLastPathComponent();
                String nodeName = node.getUserObject().toString();
                try {
                    String oldPath = node.getFolder().getPath();
                    if(!oldPath.endsWith("/")) {
                        oldPath += "/";
                    }
                    // Example: oldPath '/files/img/old' becomes '/files/img/old/', then
                    // '/files/img/old', then the parent '/files/img/', so newPath is '/files/img/'
                    // plus the new name.
                    String parentPath = oldPath.substring(0, oldPath.lastIndexOf("/"));
                    parentPath = parentPath.substring(0, parentPath.lastIndexOf("/")+1); 
                    String newPath = parentPath+newValue.toString();
                    
                    // update for future access for client                    
                    String oldName = node.getFolder().getHttpURL().getUser();
                    // The user, host and port of the folder's URL are read here and passed back
                    // unchanged, so only the path of the rebuilt HttpURL differs.
                    String oldMime = node.getFolder().getHttpURL().getHost();
                    int version = node.getFolder().getHttpURL().getPort();
                    String permURL = node.getFolder().getHttpURL().getPath();               
                    if(!permURL.endsWith("/")) {
                        permURL += "/";
                    }
                    // Same trimming as for oldPath, applied to the URL path so the rebuilt URL
                    // names the moved folder.
                    permURL = permURL.substring(0, permURL.lastIndexOf("/"));
                    permURL = permURL.substring(0, permURL.lastIndexOf("/")+1); 
                                   
                    String newPermURL = permURL+newValue.toString();                                            
                             
                    // The server move runs first. If it throws, the URL is not rebuilt and the
                    // folder is not remembered; the stack trace is printed, and
                    // super.valueForPathChanged below still sets the user object.
                    node.getFolder().moveMethod(oldPath, newPath);
                    node.getFolder().setHttpURL(new HttpURL(oldName, oldMime, version, newPermURL));
                    // Recording the new path makes the renderer draw the renamed folder in colour.
                    rememberPath(node.getFolder().getPath());
                    // loadChildren only appends, so the server entries it lists again are
                    // removed first; objects placed here in this dialog stay.
                    for(int i=node.getChildCount()-1; i >= 0; i--) {
                        if(!(node.getChildAt(i) instanceof ObjectNode) || ((ObjectNode)node.getChildAt(i)).getDocument() == null) {
                            node.remove(i);
                        }
                    }
                    // Resetting loaded only after the old entries are gone makes loadChildren list
                    // the moved folder afresh.
                    node.loaded = false;
                    loadChildren(node, node.getFolder());
                    FolderNode renamedNode = node;                
                    // reload tells the tree that the whole subtree of the node changed, so the
                    // rows removed and re-added above are redrawn.
                    treeModel.reload(node);
                    for(int i=0; i < node.getChildCount(); i++) {
                        if(node.getChildAt(i).toString().equals(nodeName)) {
                            renamedNode = (FolderNode)selectedNode.getChildAt(i);
                            break;
                        }
                    }
                    // If no child has the old name, renamedNode stays the folder itself, which is
                    // then selected and scrolled into view.
                    TreePath copiedPath = new TreePath(renamedNode.getPath());
                    folderTree.setSelectionPath(copiedPath);                                    
                    folderTree.scrollPathToVisible(new TreePath(renamedNode.getPath()));                                       
                } catch (Exception ex) {
                    ex.printStackTrace();
                }                
            }
            // This sets the node's user object. FolderNode.toString shows the folder's display
            // name rather than the user object, so a folder's visible label follows its
            // WebdavResource.
            super.valueForPathChanged(path, newValue);
        }
        
        /**
         * Compares the new value with the user object of every child of the edited node's parent,
         * the edited node included, so committing an unchanged name is also dropped. A folder's
         * user object starts as its display name.
         */
        private boolean isDuplicateName(TreePath path, Object newName) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getParentPath().getLastPathComponent();
            if(node.getChildCount() >= 0) {
                for (Enumeration en=node.children(); en.hasMoreElements();) {
                    DefaultMutableTreeNode ch = (DefaultMutableTreeNode)en.nextElement();
                    if(ch.getUserObject().equals(newName)) {                       
                        return true;
                    }
                }
            }
            return false;
        }
        
    }     
    
    /**
     * Orders WebdavResource objects by display name for loadChildren; both arguments must be
     * WebdavResource.
     */
    class ObjectNameComparator implements Comparator {
        
        public int compare(Object p1, Object p2) {
            return ((WebdavResource)p1).getDisplayName().compareTo(((WebdavResource)p2).getDisplayName());
        }
        
    }    
    
    
    /**
     * The modal dialog. It builds the widgets into the outer fields and listens for buttons, list
     * selection, tree model and selection changes, and mouse events.
     */
    public class UploadDialog extends JDialog implements ActionListener, KeyListener, ListSelectionListener, TreeModelListener, TreeSelectionListener, MouseListener {        
        Vector items;
        /**
         * Maps each dragged document's URL to its node. It is rebuilt at every drag gesture and
         * read by drop to turn the transferred URLs back into nodes.
         */
        Hashtable draggedItems;
        DragSource dragSource = DragSource.getDefaultDragSource();
        DragGestureHandler dragGestureHandler = new DragGestureHandler();
        DragSourceMonitor dragSourceHandler = new DragSourceMonitor();
        DropHandler dropHandler = new DropHandler();
        /**
         * Both drag and drop allow move only; copy is not offered.
         */
        int dragAction = DnDConstants.ACTION_MOVE;
        int dropActions = DnDConstants.ACTION_MOVE;
        /**
         * Reassigned for the list, so after construction it holds the list's target; the tree
         * keeps its own target as well.
         */
        DropTarget dropTarget;
        /**
         * Placed before folder paths in pathLabel: the current folder's URL with a trailing '/' in
         * remote mode, or the localized server-folder label plus '/' in local mode.
         */
        String pathPrefix = "";
        /**
         * Context menu holding the new-folder item; it is shown only in remote mode.
         */
        JPopupMenu folderPopup = null;
  
        public UploadDialog (Vector obj, EditorBean2 settings, Frame owner, final WebdavResource currentFolder, boolean localMode) {
            super (owner, ObjectUploader.this.settings.getLangBase().getString("UPLOADOBJDLG_UPLOADOBJECTS"), true);
            this.items = obj;           
            getContentPane().setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();           
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.anchor = GridBagConstraints.FIRST_LINE_START;
            gbc.insets = new Insets(2,2,2,2);           
            ObjectUploader.this.objectListModel = new DefaultListModel();
            ObjectNode node;
            String nodeString; 
            // Populate the object list            
            for(int i=0; i < obj.size(); i++) {
                // The list shows only the part of each title after the last '/'. Example:
                // 'C:/pics/a.png' shows as 'a.png'. A title without '/' shows whole, because
                // lastIndexOf gives -1 and the substring starts at 0.
                String fullPath = ((DocumentResource)obj.elementAt(i)).getTitle();
                nodeString = fullPath.substring(fullPath.lastIndexOf("/")+1);
                node = new ObjectNode(nodeString, (DocumentResource)obj.elementAt(i));
                ObjectUploader.this.objectListModel.addElement(node);
            }             
            ObjectUploader.this.objectList = new JList(ObjectUploader.this.objectListModel);                     
            JScrollPane objectPane = new JScrollPane(ObjectUploader.this.objectList);            
            objectPane.setPreferredSize(new Dimension(170, 150));        
            // Selecting a single entry previews it and shows its path; the mouse listener adds
            // double-click moves.
            ObjectUploader.this.objectList.addListSelectionListener(this);
            ObjectUploader.this.objectList.addMouseListener(this);
            JLabel objectsLabel = new JLabel(ObjectUploader.this.settings.getLangBase().getString("UPLOADOBJDLG_OBJECTS")); 
            ObjectUploader.this.previewLabel = new JLabel();
            ObjectUploader.this.previewLabel.setHorizontalAlignment(SwingConstants.CENTER);
            ObjectUploader.this.previewLabel.setPreferredSize(new Dimension(200, 150));
            ObjectUploader.this.previewLabel.setBorder(BorderFactory.createLoweredBevelBorder());
            JLabel previewLabel = new JLabel(ObjectUploader.this.settings.getLangBase().getString("UPLOADOBJDLG_OBJECTPREVIEW"));           
                        
            ObjectUploader.this.okButton = new JButton(ObjectUploader.this.settings.getLangBase().getString("BTN_OK"));
            ObjectUploader.this.okButton.addActionListener(this);
            ObjectUploader.this.cancelButton = new JButton(ObjectUploader.this.settings.getLangBase().getString("BTN_CANCEL"));
            ObjectUploader.this.cancelButton.addActionListener(this);           
            ObjectUploader.this.addButton = new JButton(ObjectUploader.this.settings.getLangBase().getString("UPLOADOBJDLG_ADD"));
            ObjectUploader.this.addButton.addActionListener(this);
            ObjectUploader.this.removeButton = new JButton(ObjectUploader.this.settings.getLangBase().getString("UPLOADOBJDLG_REMOVE"));
            ObjectUploader.this.removeButton.addActionListener(this);        
            ObjectUploader.this.addAllButton = new JButton(ObjectUploader.this.settings.getLangBase().getString("UPLOADOBJDLG_ADDALL"));
            ObjectUploader.this.addAllButton.addActionListener(this);
            ObjectUploader.this.removeAllButton = new JButton(ObjectUploader.this.settings.getLangBase().getString("UPLOADOBJDLG_REMOVEALL"));
            ObjectUploader.this.removeAllButton.addActionListener(this);
            
            // Object panel
            JPanel objectPanel = new JPanel(new BorderLayout(0, 2));
            objectPanel.add(objectsLabel, BorderLayout.NORTH);            
            objectPanel.add(objectPane, BorderLayout.SOUTH);
            getContentPane().add(objectPanel, gbc);
            
            // Folder panel
            FolderNode rootNode = null;
            
            // Local mode and a missing current folder both get the placeholder root with a null
            // folder. Otherwise the root is the current folder, and its children are listed at
            // once.
            if(currentFolder == null || localMode) {
                rootNode = new FolderNode(ObjectUploader.this.settings.getLangBase().getString("UPLOADOBJDLG_SERVERFOLDER"), null);                
            } else {
                rootNode = new FolderNode(currentFolder.getDisplayName(), currentFolder);
                loadChildren(rootNode, currentFolder);
            }
            // Marking the root loaded in both cases keeps loadChildren from listing the remote
            // root twice or touching the placeholder's null folder.
            rootNode.loaded = true;
            ObjectUploader.this.treeModel = new FolderTreeModel(rootNode);
            ObjectUploader.this.folderTree = new FolderTree(ObjectUploader.this.treeModel);
                                   
            // Editing is switched on for the whole tree, but FolderTree.isPathEditable limits it
            // to registered paths. With invokesStopCellEditing, an edit interrupted by a selection
            // change is committed rather than cancelled.
            ObjectUploader.this.folderTree.setEditable(true);
            ObjectUploader.this.folderTree.setInvokesStopCellEditing(true);
            // Discontiguous selection lets several objects be dragged, removed or returned at
            // once.
            ObjectUploader.this.folderTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);             
            ObjectUploader.this.folderTree.addMouseListener(this);
            
            // add context menu to add folders
            folderPopup = new JPopupMenu();            
            JMenuItem newFolderItem = new JMenuItem(ObjectUploader.this.settings.getLangBase().getString("NEW_FOLDER"));
            newFolderItem.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent ev) {
                    // A folder must be selected; otherwise an information message asks the user to
                    // pick one.
                    if(ObjectUploader.this.folderTree.getSelectionPath().getLastPathComponent() instanceof FolderNode) {                	           
                        String fileName = JOptionPane.showInputDialog(UploadDialog.this, ObjectUploader.this.settings.getLangBase().getString("FOLDER_NAME"), ObjectUploader.this.settings.getLangBase().getString("FOLDER_NAME_TTL"), JOptionPane.QUESTION_MESSAGE);
                        // A cancelled or empty input dialog ends the action without any server
                        // call.
                        if(fileName == null || fileName.equals("")) {                      
                            return;
                        }                                       
                        FolderNode selectedNode = (FolderNode)ObjectUploader.this.folderTree.getSelectionPath().getLastPathComponent();                    
                        // The full URL is used only to ask the store whether an entry with this
                        // name already exists; the folder itself is created by path below.
                        String absoluteFilePath = selectedNode.getFolder().getHttpURL().toString();                                                                                               
                        if(!absoluteFilePath.endsWith("/")) {
                            absoluteFilePath += "/";
                        }
                        absoluteFilePath += fileName;                                               
                            
                        boolean shouldContinue = true;
                        // An existing entry needs confirmation. Only Yes, option 0, goes on, while
                        // No, Cancel or closing the prompt stop the action.
                        if(fileStore.isResourceAvailable(uploadKey, absoluteFilePath)) {
                            String name = absoluteFilePath.substring(absoluteFilePath.lastIndexOf("/")+1, absoluteFilePath.length());
                            int confirmOverwrite = JOptionPane.showConfirmDialog(UploadDialog.this, ObjectUploader.this.settings.getLangBase().getString("OVERWRITE_FILE_MSG1")+" "+name+" "+ObjectUploader.this.settings.getLangBase().getString("OVERWRITE_FILE_MSG2"),
                            ObjectUploader.this.settings.getLangBase().getString("OVERWRITE_FILE_TTL"), JOptionPane.YES_NO_CANCEL_OPTION);                                           
                            shouldContinue = (0 == confirmOverwrite);                    
                        }                                                            
                            
                        if(shouldContinue && fileName != null && fileName.length() > 0) {
                            try {
                                // Example: folder path '/files/img' and the name 'new' create
                                // '/files/img/new' on the server.
                                String oldPath = selectedNode.getFolder().getPath();
                                if(!oldPath.endsWith("/")) {
                                    oldPath += "/";
                                }
                                selectedNode.getFolder().mkcolMethod(oldPath+fileName);
                                // Remembered so the renderer draws the new folder in colour.
                                rememberPath(oldPath+fileName);
                            } catch (Exception ex) {                         
                                ex.printStackTrace();
                                // A failed creation is reported, but the listing below is still
                                // refreshed.
                                JOptionPane.showMessageDialog(UploadDialog.this, ex.toString(), ObjectUploader.this.settings.getLangBase().getString("FOLDER_NAME_TTL"), JOptionPane.ERROR_MESSAGE);
                            }
                            // The server entries are removed before loaded is reset, because
                            // loadChildren only appends and would otherwise list every entry
                            // twice; objects placed here in this dialog stay.
                            for(int i=selectedNode.getChildCount()-1; i >= 0; i--) {
                                if(!(selectedNode.getChildAt(i) instanceof ObjectNode) || ((ObjectNode)selectedNode.getChildAt(i)).getDocument() == null) {
                                    selectedNode.remove(i);
                                }
                            }
                            selectedNode.loaded = false;
                            loadChildren(selectedNode, selectedNode.getFolder());                                                       
                            FolderNode newNode = selectedNode;                
                            treeModel.reload(selectedNode);
                            // The new folder is looked up by name among the reloaded children; if
                            // it is not found, the parent stays selected.
                            for(int i=0; i < selectedNode.getChildCount(); i++) {
                                if(selectedNode.getChildAt(i) instanceof FolderNode) {
                                    if(selectedNode.getChildAt(i).toString().equals(fileName)) {
                                        newNode = (FolderNode)selectedNode.getChildAt(i);
                                        break;
                                    }
                                }                                                                 
                            }
                            TreePath copiedPath = new TreePath(newNode.getPath());                        
                            folderTree.setSelectionPath(copiedPath);
                            // Selecting the new folder and registering its path let the user
                            // rename it in place straight away.
                            folderTree.addEditablePath(copiedPath);
                            folderTree.scrollPathToVisible(new TreePath(newNode.getPath()));
                                               
                        }
                    } else {
                        JOptionPane.showMessageDialog(UploadDialog.this, ObjectUploader.this.settings.getLangBase().getString("SELECT_A_FOLDER"), ObjectUploader.this.settings.getLangBase().getString("SELECT_A_FOLDER_TTL"), JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            });
            folderPopup.add(newFolderItem);
            ObjectUploader.this.folderTree.add(folderPopup);
            
            // Remote mode uses the folder URL as the path prefix and loads folders lazily on
            // expansion.
            if(!localMode) {
                try {
                    pathPrefix = currentFolder.getHttpURL().toString();
                    if(!pathPrefix.endsWith("/")) {
                        pathPrefix +=  "/";
                    }
                  
                } catch (Exception ex) {
                    // If the URL cannot be read, pathPrefix stays empty and only the folder path
                    // is shown.
                    ex.printStackTrace();
                }
                
                ObjectUploader.this.folderTree.addTreeWillExpandListener(new TreeWillExpandListener() {
                    public void treeWillCollapse(TreeExpansionEvent e) {
                        
                    }
                    
                    // Only FolderNodes can expand, because ObjectNodes have no children and count
                    // as leaves, so the cast holds. loadChildren returns at once for folders
                    // already listed.
                    public void treeWillExpand(TreeExpansionEvent e) {
                        FolderNode node = (FolderNode)e.getPath().getLastPathComponent();
                        loadChildren(node, node.getFolder());
                    }
                });
            } else {
                // In local mode paths start with the localized server-folder label, which is also
                // the root's text.
                pathPrefix = settings.getLangBase().getString("UPLOADOBJDLG_SERVERFOLDER") + "/";
            }            
            
            // Selecting the root gives the add buttons a target at once, since moves take their
            // folder from the selection.
            ObjectUploader.this.folderTree.setSelectionPath(new TreePath(rootNode));
            ObjectUploader.this.treeModel.addTreeModelListener(this);
            ObjectUploader.this.folderTree.addTreeSelectionListener(this);
            // Drag and drop for tree and list elements
            dragSource.createDefaultDragGestureRecognizer(ObjectUploader.this.folderTree, dragAction, dragGestureHandler);                                   
            dropTarget = new DropTarget (ObjectUploader.this.folderTree, dropActions, dropHandler, true);
            dragSource.createDefaultDragGestureRecognizer(ObjectUploader.this.objectList, dragAction, dragGestureHandler);                                   
            dropTarget = new DropTarget (ObjectUploader.this.objectList, dropActions, dropHandler, true);    
            FolderCellRenderer renderer = new FolderCellRenderer();
            // No leaf icon, so files show as text only.
            renderer.setLeafIcon(null);
            ObjectUploader.this.folderTree.setCellRenderer(renderer);
            JScrollPane folderPane = new JScrollPane(ObjectUploader.this.folderTree);
            folderPane.setPreferredSize(new Dimension(146, 152));
            JLabel uploadLabel = new JLabel(ObjectUploader.this.settings.getLangBase().getString("UPLOADOBJDLG_UPLOADTO"));
            JPanel treePanel = new JPanel(new GridBagLayout());    
            // The same constraints object is reused for every panel, so values set for earlier
            // cells, such as anchor and insets, carry over until they are reset.
            gbc.fill = GridBagConstraints.HORIZONTAL;       
            gbc.gridx = 0;
            gbc.gridy = 1;
            gbc.insets = new Insets(10, 0, 0, 2);
            treePanel.add(ObjectUploader.this.addAllButton, gbc);
            gbc.gridy = 2;
            gbc.insets = new Insets(10, 0, 0, 2);
            treePanel.add(ObjectUploader.this.addButton, gbc);
            gbc.gridy = 3;
            gbc.insets = new Insets(10, 0, 0, 2);
            treePanel.add(ObjectUploader.this.removeButton, gbc);
            gbc.gridy = 4;
            gbc.insets = new Insets(10, 0, 0, 2);
            treePanel.add(ObjectUploader.this.removeAllButton, gbc);            
            gbc.fill = GridBagConstraints.NONE;
            gbc.gridx = 1;
            gbc.gridy = 0;
            gbc.insets = new Insets(1, 1, 2, 1);               
            treePanel.add(uploadLabel, gbc);
            gbc.gridy = 1;     
            // The tree spans the four button rows beside it.
            gbc.gridheight = 4;        
            treePanel.add(folderPane, gbc);
            gbc.gridx = 1;
            gbc.gridy = 0;
            gbc.gridheight = 1;
            gbc.insets = new Insets(2,2,2,2);
            getContentPane().add(treePanel, gbc);
            
             // Preview panel            
            JPanel previewPanel = new JPanel(new GridBagLayout());
            gbc.gridx = 0;
            gbc.gridy = 0;
            previewPanel.add(previewLabel, gbc);
            gbc.gridx = 0;
            gbc.gridy = 1;
            previewPanel.add(ObjectUploader.this.previewLabel, gbc);
            gbc.gridx = 2;
            gbc.gridy = 0;
            getContentPane().add(previewPanel, gbc);
            
            // Info line            
            JPanel infoPanel = new JPanel(new GridBagLayout());  
            pathLabelText = ObjectUploader.this.settings.getLangBase().getString("UPLOADOBJDLG_OBJECTPATH");
            ObjectUploader.this.pathLabel = new JLabel(pathLabelText);
            gbc.gridx = 0;
            gbc.gridy = 0;
            // gridwidth 3 lets the path line, and the OK row below it, span the object, folder and
            // preview columns.
            gbc.gridwidth = 3;            
            gbc.anchor = GridBagConstraints.FIRST_LINE_START;
            infoPanel.add(ObjectUploader.this.pathLabel, gbc);           
            gbc.gridx = 0;
            gbc.gridy = 1;
            getContentPane().add(infoPanel, gbc);
            
            // OK and Cancel            
            JPanel okPanel = new JPanel(new FlowLayout());
            okPanel.add(ObjectUploader.this.okButton);
            okPanel.add(ObjectUploader.this.cancelButton);
            gbc.gridx = 0;
            gbc.gridy = 2;
            gbc.gridwidth = 3; 
            gbc.anchor = GridBagConstraints.CENTER;
            getContentPane().add(okPanel, gbc);
                             
            // pack fixes the size that centerOn reads, and setResizable(false) keeps it.
            pack();
            setResizable(false);
            
        }        
        
        
        class DragGestureHandler implements DragGestureListener {
            /**
             * Collects the dragged documents and starts a move drag that carries their URLs. From
             * the list, every selected ObjectNode is taken. From the tree, only ObjectNodes with a
             * document are taken, so server files and folders cannot be dragged. The URLs travel
             * in the transferable and are mapped back to nodes through draggedItems.
             */
            public void dragGestureRecognized (DragGestureEvent event) {
                Vector draggedHandles = new Vector();
                // A fresh table for each gesture, so drop sees only the nodes of the current drag.
                draggedItems = new Hashtable();
                boolean sourceIsList = event.getComponent() instanceof JList;                                
                if(sourceIsList) {                    
                    Object[] nodes = ObjectUploader.this.objectList.getSelectedValues();                    
                    for(int i=0; i < nodes.length; i++) {                    	
                        if(nodes[i] instanceof ObjectNode) {                                                       
                            draggedItems.put(((ObjectNode)nodes[i]).getDocument().getUrl(), nodes[i]);                                                        
                            draggedHandles.addElement(((ObjectNode)nodes[i]).getDocument().getUrl());
                        }  
                    }
                } else {
                    TreePath[] nodePaths = ObjectUploader.this.folderTree.getSelectionPaths();                    
                    for(int i=0; i < nodePaths.length; i++) {                    	
                        if(nodePaths[i].getLastPathComponent() instanceof ObjectNode) {
                            if(((ObjectNode)nodePaths[i].getLastPathComponent()).getDocument() != null) {
                                draggedItems.put(((ObjectNode)nodePaths[i].getLastPathComponent()).getDocument().getUrl(), nodePaths[i].getLastPathComponent());                                
                                draggedHandles.addElement(((ObjectNode)nodePaths[i].getLastPathComponent()).getDocument().getUrl());
                            }
                        } 
                    }
                }                              
                // When nothing draggable was selected, no drag starts.
                if(draggedHandles.size() > 0) {                   
                    ObjectTransferable trasferable = new ObjectTransferable(draggedHandles, sourceIsList);
                    try {
                        // The initial cursor shows that a drop is possible only when the user's
                        // gesture is a move.
                        Cursor initial = DragSource.DefaultMoveNoDrop;
                        if(event.getDragAction() == DnDConstants.ACTION_MOVE) {
                            initial = DragSource.DefaultMoveDrop;
                        }
                        event.startDrag(initial, trasferable, dragSourceHandler);
                    } catch (InvalidDnDOperationException ex) {
                        ex.printStackTrace();
                    }                                                                                                  
                }               
                
            }
    
        }
    
        
        /**
         * Required by startDrag. No reaction to drag-source events is needed, so every method is
         * empty.
         */
        class DragSourceMonitor implements DragSourceListener {
    
            public void dragDropEnd (DragSourceDropEvent event) {
                
            }
    
            public void dragEnter (DragSourceDragEvent event) {               
                
            }
    
            public void dragOver (DragSourceDragEvent event) {               
                
            }
    
            public void dragExit (DragSourceEvent event) {
               
            }
    
            public void dropActionChanged (DragSourceDragEvent event) {
               
            }
        }
    
        
        /**
         * Moves list entries into the folder selected in the tree, or into the parent of a
         * selected object. On each name clash the user is asked: Yes removes the existing node and
         * inserts, No skips this item and goes on, and Cancel stops, leaving earlier items already
         * moved. Expects at least one item, since items[0] is read first.
         */
        private void moveItemsToFolder(Object[] items) {            
            ObjectNode ev = (ObjectNode)items[0];
            boolean doInsert = true;
            // move nodes to selected folder
            for(int i=0; i < items.length; i++){
                doInsert = true;
                ev = (ObjectNode)items[i];
                // The target is read from the selection for each item. During drag and drop,
                // dragOver has already made the row under the pointer the selection.
                MutableTreeNode target = (MutableTreeNode)folderTree.getSelectionPath().getLastPathComponent();
                if(target instanceof ObjectNode) {
                    target = (MutableTreeNode)target.getParent();
                }   
                
                for (Enumeration nodeEnum=target.children(); nodeEnum.hasMoreElements();) {
                    MutableTreeNode node = (MutableTreeNode)nodeEnum.nextElement();
                    if(node instanceof ObjectNode) {
                        // Names are compared through toString, so a server file with the same name
                        // as the object also counts as a clash.
                        if(node.toString().equals(ev.toString())) {
                            int confirmOverwrite = JOptionPane.showConfirmDialog(this, settings.getLangBase().getString("OVERWRITE_FILE_MSG1")+" "+ev.toString()+" "+settings.getLangBase().getString("OVERWRITE_FILE_MSG2"),
                            settings.getLangBase().getString("OVERWRITE_FILE_TTL"), JOptionPane.YES_NO_CANCEL_OPTION);
                            if(JOptionPane.YES_OPTION == confirmOverwrite) {                               
                                treeModel.removeNodeFromParent(node);         
                                folderTree.setSelectionPath(new TreePath(ev.getPath()));
                            } else if (JOptionPane.NO_OPTION == confirmOverwrite) {
                                doInsert = false;
                                break;
                            } else if (JOptionPane.CANCEL_OPTION == confirmOverwrite) {                      
                                return;
                            }                           
                        }
                    }
                } 
                if(doInsert) {
                    // Inserting through the model notifies the tree; the node then leaves the
                    // list.
                    treeModel.insertNodeInto(ev, target, target.getChildCount());
                    objectListModel.removeElement(items[i]);
                }                
            }
            // doInsert reflects only the last item. When that item was placed, it is selected and
            // made editable for a rename.
            if(doInsert) {
                TreePath copiedPath = new TreePath(ev.getPath());
                folderTree.setSelectionPath(copiedPath);                            
                folderTree.addEditablePath(copiedPath);
            }       
        }
        
        /**
         * Moves placed objects within the tree to the selected folder, with the same Yes, No and
         * Cancel handling as moveItemsToFolder. Server files and folders in the selection are
         * skipped.
         */
        private void moveNodesToFolder(TreePath[] nodes) {              
            ObjectNode ev = (ObjectNode)nodes[0].getLastPathComponent();
            // Dropping onto the first dragged node itself does nothing.
            if(ev == folderTree.getSelectionPath().getLastPathComponent() || folderTree.getSelectionPath() == null) {
                return;
            }                       
            
            boolean doInsert = true;
            for(int i=0; i < nodes.length; i++) {
                doInsert = true;
                ev = (ObjectNode)nodes[i].getLastPathComponent();                
                if(ev instanceof ObjectNode && ev.getDocument() != null) {
                    // The node is detached before the name check, so dropping it back into its own
                    // folder does not count as a clash with itself. No or cancel puts it back.
                    MutableTreeNode source = (MutableTreeNode)ev.getParent();
                    // The index is kept so that No or Cancel can put the node back at its old
                    // position.
                    int sourceIndex = source.getIndex(ev);
                    treeModel.removeNodeFromParent(ev);
                    // The target is taken from the current selection, as in moveItemsToFolder.
                    MutableTreeNode target = (MutableTreeNode)folderTree.getSelectionPath().getLastPathComponent();
                    if(target instanceof ObjectNode) {
                        target = (MutableTreeNode)target.getParent();
                    }   
                    for (Enumeration nodeEnum=target.children(); nodeEnum.hasMoreElements();) {
                        MutableTreeNode node = (MutableTreeNode)nodeEnum.nextElement();
                        if(node instanceof ObjectNode) {
                            if(node.toString().equals(ev.toString())) {
                                int confirmOverwrite = JOptionPane.showConfirmDialog(this, settings.getLangBase().getString("OVERWRITE_FILE_MSG1")+" "+ev.toString()+" "+settings.getLangBase().getString("OVERWRITE_FILE_MSG2"),
                                settings.getLangBase().getString("OVERWRITE_FILE_TTL"), JOptionPane.YES_NO_CANCEL_OPTION);
                                if(JOptionPane.YES_OPTION == confirmOverwrite) {                               
                                    treeModel.removeNodeFromParent(node);                        
                                } else if (JOptionPane.NO_OPTION == confirmOverwrite) {
                                    treeModel.insertNodeInto(ev, source, sourceIndex);
                                    doInsert = false;
                                    break;
                                } else if (JOptionPane.CANCEL_OPTION == confirmOverwrite) {                      
                                    treeModel.insertNodeInto(ev, source, sourceIndex);
                                    return;
                                }   
                            }                          
                        }
                            
                    } 
                    if(doInsert) {
                        // Appended after the target's existing children.
                        treeModel.insertNodeInto(ev, target, target.getChildCount());
                    }
                }                      
            }
            // As in moveItemsToFolder, only the outcome for the last node decides whether it is
            // selected.
            if(doInsert) {
                folderTree.setSelectionPath(new TreePath(ev.getPath()));
            }
        }
            
        /**
         * Takes placed objects out of the tree and appends them to the list; server files and
         * folders among the paths are ignored. Afterwards the last path's node is selected in the
         * list. The tree then selects the parent folder of the last returned object, or the root
         * when none was returned. Expects at least one path.
         */
        private void returnNodesToList(TreePath[] nodes) {            
            DefaultMutableTreeNode firstParent = (DefaultMutableTreeNode)treeModel.getRoot();
            MutableTreeNode ev = (MutableTreeNode)nodes[0].getLastPathComponent();
            for(int i=0; i < nodes.length; i++) {
                ev = (MutableTreeNode)nodes[i].getLastPathComponent();                
                if(ev instanceof ObjectNode && ((ObjectNode)ev).getDocument() != null) {
                    firstParent = (DefaultMutableTreeNode)ev.getParent();
                    treeModel.removeNodeFromParent(ev);                                           
                    objectListModel.addElement(ev);
                }                
            }
            if(ev != null) {
                objectList.setSelectedValue(ev, true);            
            }
            folderTree.setSelectionPath(new TreePath(firstParent.getPath()));
        }
        
        /**
         * Receives drops on both the tree and the list and turns each into one of the three moves.
         */
        class DropHandler implements DropTargetListener {

            public DropHandler () {
   
            }

            public void dragEnter (DropTargetDragEvent event) {
                
            }

            public void dragOver (DropTargetDragEvent event) {
               
                // Hovering over a tree row selects it and expands folders, which loads their
                // children in remote mode. The move methods then use this selection as the drop
                // target.
                if(event.getDropTargetContext().getComponent() instanceof JTree) {                    
                    TreePath location = folderTree.getPathForLocation(event.getLocation().x, event.getLocation().y);
                    if(location != null) {
                        if(location.getLastPathComponent() instanceof FolderNode) {            	
                            folderTree.expandPath(location);
                        }
                        folderTree.setSelectionPath(location);
                    }
                }
            }

            public void dropActionChanged (DropTargetDragEvent event) {
            }

            public void dragExit (DropTargetEvent event) {
                
            }

            /**
             * Accepts only transferables with the Vector flavor, which ObjectTransferable
             * provides. The Boolean flag tells whether the drag started in the list, and the
             * target component tells where it ends. List-to-list drops change nothing.
             */
            public void drop (DropTargetDropEvent event) {
                try {                    
                    int dropAction = event.getDropAction();
                    Transferable tr = event.getTransferable();
        
                    if (tr.isDataFlavorSupported
                           (
                                new DataFlavor (vectorClass==null ? vectorClass = loadClass("java.util.Vector") : vectorClass, "Vector Data")
                           )
                       ) {
                        event.acceptDrop(dropAction);                       
                        Object td = tr.getTransferData
                                (
                                    new DataFlavor (vectorClass==null ? vectorClass = loadClass("java.util.Vector") : vectorClass, "Vector Data")
                                );
                        // DataFlavor equality ignores the human-readable name, so this flavor
                        // matches the transferable's Boolean flavor by class and MIME type.
                        boolean sourceIsList = (Boolean)tr.getTransferData
                                (                                    
                                    new DataFlavor(booleanClass==null ? booleanClass = loadClass("java.lang.Boolean") : booleanClass, "Is From List")                                    
                                );                                             
                
                        boolean destinationIsList = event.getDropTargetContext().getComponent() instanceof JList;                                                         
                        Vector handles = (Vector)td;                        
                        // An empty handle vector ends the drop early.
                        if(handles.size() == 0) {
                            return;
                        }                                                                         
                        if(sourceIsList && !destinationIsList) {                            
                            // moved from list to folder tree
                            Object[] nodes = new Object[handles.size()];                            
                            for(int i=0; i < nodes.length; i++) {
                                // The handles are the document URLs and are resolved through
                                // draggedItems from the same gesture.
                                nodes[i] = draggedItems.get(handles.elementAt(i));
                            }
                            moveItemsToFolder(nodes);    
                        } else if(!sourceIsList && destinationIsList) {
                            // move from folder tree to list
                            TreePath[] nodes = new TreePath[handles.size()];                            
                            for(int i=0; i < handles.size(); i++) {
                                nodes[i] = new TreePath(((DefaultMutableTreeNode)draggedItems.get(handles.elementAt(i))).getPath());
                            }
                            returnNodesToList(nodes);
                         } else if(!sourceIsList && !destinationIsList) {
                            // moved within folder tree
                            TreePath[] nodes = new TreePath[handles.size()];    
                        
                            for(int i=0; i < handles.size(); i++) {
                                nodes[i] = new TreePath(((DefaultMutableTreeNode)draggedItems.get(handles.elementAt(i))).getPath());
                            }
                            moveNodesToFolder(nodes);
                        } 
                    } else {
                        // not supported, reject drop
                        event.rejectDrop();
                    }                    
                } catch (Exception ex) {                   
                    // Any failure rejects the drop and prints the stack trace.
                    event.rejectDrop();
                    ex.printStackTrace();                    
                }
                event.dropComplete(true);                    
            }

        }
       
        /**
         * Binds Escape for the whole window to dispose. Escape therefore closes the dialog without
         * setting confirmed, which counts as a cancel.
         */
        protected JRootPane createRootPane() {
            KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
            JRootPane rootPane = new JRootPane();
            rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke, "dispose");
            rootPane.getActionMap().put("dispose", new AbstractAction() {
                public void actionPerformed(ActionEvent ev) {
                    dispose();
                }
            });
            return rootPane;
        }
        
        
    public void mousePressed(MouseEvent e) {
        // Only records the trigger here; the popup itself is shown on release.
        popupPending = e.isPopupTrigger();
    }
    
    public void mouseReleased(MouseEvent e) {
        // The folder popup appears only for a remote tree, because creating folders needs a server
        // resource.
        if(!localMode && currentFolder != null && (e.isPopupTrigger() || popupPending)) {                         
            if(e.getSource() instanceof JTree) {
                JTree tree = folderTree;
                // The row under the pointer becomes the selection, so New Folder acts on the
                // folder that was clicked. Clicking empty space yields a null path and clears the
                // selection.
                TreePath location = tree.getPathForLocation(e.getX(), e.getY());
                tree.setSelectionPath(location);
                folderPopup.show((Component)e.getSource(), e.getX(), e.getY());
            }                
        }
    }
        
    public void mouseEntered(MouseEvent e) {
        
    }
    
    public void mouseExited(MouseEvent e) {
        
    }
    
    /**
     * A left double-click on the list moves its selected entries into the tree; on the tree it
     * returns the selected objects to the list.
     */
    public void mouseClicked(MouseEvent e) {
        if(e.getButton() == MouseEvent.BUTTON1) {
            if(e.getClickCount() == 2) {
                if(e.getSource().equals(objectList)) {
                    // add to folder tree
                    Object[] nodes = objectList.getSelectedValues();
                    moveItemsToFolder(nodes);   
                } else if(e.getSource().equals(folderTree)) {
                    // remove from folder tree
                    TreePath[] nodes = folderTree.getSelectionPaths();
                    returnNodesToList(nodes);
                }
            }
        }
    }
        
        /**
         * Picks the four move buttons by source. OK and Cancel are told apart by action command;
         * for a JButton this defaults to its label and is compared case-insensitively with the
         * localized text.
         */
        public void actionPerformed(ActionEvent ev) {
            if(ev.getSource().equals(addAllButton)) {
                // add to folder tree
                if(objectListModel.getSize() > 0) {                   
                    // The whole model is copied into an array before moving, since
                    // moveItemsToFolder removes entries from it.
                    Object[] nodes = new Object[objectListModel.getSize()];                    
                    for(int i=0; i < nodes.length; i++) {
                        nodes[i] = objectListModel.getElementAt(i);
                    }
                    moveItemsToFolder(nodes);                    
                }                
            } else if (ev.getSource().equals(addButton)) {
                // add to folder tree
                if(objectList.getSelectedIndices().length > 0) {
                    Object[] nodes = objectList.getSelectedValues();                    
                    moveItemsToFolder(nodes);   
                }
            } else if (ev.getSource().equals(removeButton)) {
                // remove from folder tree
                TreePath[] nodes = folderTree.getSelectionPaths(); 
                if (nodes != null)
                    returnNodesToList(nodes);
            } else if (ev.getSource().equals(removeAllButton)) {
                // remove from folder tree
                Enumeration en = ((DefaultMutableTreeNode)treeModel.getRoot()).breadthFirstEnumeration();
                // Every ObjectNode in the tree is collected, server files included;
                // returnNodesToList skips those without a document.
                Vector objects = new Vector();
                while(en.hasMoreElements()) {
                    Object next = en.nextElement();
                    if(next instanceof ObjectNode) {
                        objects.addElement(next);
                    }
                }
                if(objects.size() > 0) {
                    TreePath[] nodes = new TreePath[objects.size()];
                    for(int i=0; i < objects.size(); i++) {
                        nodes[i] = new TreePath(((DefaultMutableTreeNode)objects.elementAt(i)).getPath());
                    }                    
                    returnNodesToList(nodes);
                }                
            } else if (ev.getActionCommand().equalsIgnoreCase(settings.getLangBase().getString("BTN_OK"))) {
                // Only this branch marks the dialog confirmed before closing it.
                confirmed = true;
                dispose();
            } else if (ev.getActionCommand().equalsIgnoreCase(settings.getLangBase().getString("BTN_CANCEL"))) {
                dispose();
            }                            
        }
        
        public void keyPressed(KeyEvent ev) {
            if (ev.getKeyCode() == KeyEvent.VK_ESCAPE) {
                dispose();
            } 
        }
        
        public void keyReleased(KeyEvent ev) {
            
        }        
        
        public void keyTyped(KeyEvent ev) {
            
        }        
        
        /**
         * Updates the preview and path only when exactly one list entry is selected; with several
         * or none, the last preview stays.
         */
        public void valueChanged(ListSelectionEvent ev) {
            if (objectList.getModel().getSize() != 0 && objectList.getSelectedIndices().length == 1) {              
                ObjectNode current = (ObjectNode)objectList.getSelectedValue();                
                Image image = current.getDocument().getBuffer();               
                // Images taller than 150 pixels are scaled to height 150, and other images wider
                // than 200 to width 200; the -1 size keeps the aspect ratio. Example: 400x300
                // becomes 200x150, and 400x100 becomes 200x50.
                if(image.getHeight(null) > 150) {
                    previewLabel.setIcon(new ImageIcon(image.getScaledInstance(-1, 150, Image.SCALE_DEFAULT)));
                } else if (image.getWidth(null) > 200){
                    previewLabel.setIcon(new ImageIcon(image.getScaledInstance(200, -1, Image.SCALE_DEFAULT)));                
                } else {
                    previewLabel.setIcon(new ImageIcon(image));         
                }   
                String path = current.getDocument().getTitle();                
                // The path is the title's folder part, slash included, plus the node's name.
                String parentFolder = path.substring(0, path.lastIndexOf("/")+1);
                selectedPath = parentFolder+current;
                if(selectedPath.length() > maxPathLength) {
                    selectedPath = "..."+selectedPath.substring(selectedPath.length() - (maxPathLength), selectedPath.length());
                }
                pathLabel.setText(pathLabelText+" : "+selectedPath);
            }            
        }
        
        /**
         * For a single selected tree object, shows its full path and loads its preview on a
         * background thread, so fetching a server file does not block the dialog.
         */
        public void valueChanged(TreeSelectionEvent event) {
            if(folderTree.getSelectionPaths() != null) {
                if(folderTree.getSelectionPaths().length == 1) {
                    if(folderTree.getSelectionPath().getLastPathComponent() instanceof ObjectNode) {
                        selectedNode = (ObjectNode)folderTree.getSelectionPath().getLastPathComponent();                        
                        // Example: pathPrefix P, folder path 'img/' and the name 'logo.png' give P
                        // followed by 'img/logo.png'.
                        previewUrl = pathPrefix+buildFolderPath(selectedNode, false)+selectedNode;                        
                        selectedPath = previewUrl;
                        new Thread() {
                            public void run() {
                                Image image = null;
                                // Placed objects preview from the document's buffer; server files
                                // are fetched through the store.
                                if(selectedNode.getDocument() != null) {
                                    image = selectedNode.getDocument().getBuffer();
                                } else {
                                    // image has already been uploaded and shall be viewed
                                    try {
                                        // Server files appear only in remote mode, where
                                        // pathPrefix is the folder URL, so previewUrl parses and
                                        // its path component addresses the file.
                                        EditorController.WebdavResource resource = fileStore.getWebdavResource(uploadKey);                                                                        
                                        resource.setPath(new URL(previewUrl).getPath());                     
                                        image = resource.getImage();
                                    } catch (MalformedURLException ex) {
                                        ex.printStackTrace();
                                    }                    
                                }
                                // Same scaling as the list preview; when no image is available,
                                // the preview is cleared.
                                if(image != null) {
                                    if(image.getHeight(null) > 150) {
                                        previewLabel.setIcon(new ImageIcon(image.getScaledInstance(-1, 150, Image.SCALE_DEFAULT)));
                                    } else if (image.getWidth(null) > 200){
                                        previewLabel.setIcon(new ImageIcon(image.getScaledInstance(200, -1, Image.SCALE_DEFAULT)));                
                                    } else {
                                        previewLabel.setIcon(new ImageIcon(image));         
                                    }                                                    
                                } else {
                               		previewLabel.setIcon(null);	
                                }
                            }
                        }.start();
                        if(selectedPath.length() > maxPathLength) {
                            selectedPath = "..."+selectedPath.substring(selectedPath.length() - (maxPathLength), selectedPath.length());
                        }   
                        pathLabel.setText(pathLabelText+" : "+selectedPath);
                    }
                }
            }
        }        
        
   
        /**
         * Fires after an in-place rename is committed, so the path line shows the new name.
         */
        public void treeNodesChanged(TreeModelEvent event) {
            if(folderTree.getSelectionPaths() != null) {
                if(folderTree.getSelectionPaths().length == 1) {
                    if(folderTree.getSelectionPath().getLastPathComponent() instanceof ObjectNode) {
                        ObjectNode selectedNode = (ObjectNode)folderTree.getSelectionPath().getLastPathComponent();
                        selectedPath = pathPrefix+buildFolderPath(selectedNode, false)+selectedNode;  
                        if(selectedPath.length() > maxPathLength) {
                            selectedPath = "..."+selectedPath.substring(selectedPath.length() - (maxPathLength), selectedPath.length());
                        }                               
                        pathLabel.setText(pathLabelText+" : "+selectedPath);
                    }
                }
            }
        }

	/**
	 * Inserts, removals and structure changes need no path update.
	 */
	public void treeNodesInserted(TreeModelEvent event) {
        }

	public void treeNodesRemoved(TreeModelEvent event) {
        }

	public void treeStructureChanged(TreeModelEvent event) {
        }
        
    }

    /**
     * Carries a drag between list and tree: the Vector of document URLs and a Boolean that says
     * whether the drag started in the list.
     */
    private class ObjectTransferable implements Transferable {                   
        Vector items;            
        boolean fromList;
        /**
         * Both flavors are serialized-object flavors, told apart by their representation class,
         * Vector or Boolean.
         */
        DataFlavor[] flavors = {                
            
            new DataFlavor(vectorClass==null ? vectorClass = loadClass("java.util.Vector") : vectorClass, "Vector Data"),
            new DataFlavor(booleanClass==null ? booleanClass = loadClass("java.lang.Boolean") : booleanClass, "Vector Data")
        };            
        
        ObjectTransferable (Vector items, boolean fromList) {
            this.items = items;                
            this.fromList = fromList;
        }
        /**
         * Returns the URL vector or the source flag depending on the flavor; any other flavor
         * yields null.
         */
        public Object getTransferData (DataFlavor df) {
            if (df.equals(flavors[0])) {                   
                return items;
            } else if (df.equals(flavors[1])) {
                return new Boolean(fromList);
            } 
            return null;
        }

        public boolean isDataFlavorSupported (DataFlavor df) {
            for (int i=0; i<flavors.length; i++) {
                if (flavors[i].equals(df)) {
                    return true;
                }
            }
            return false;
        }

        public DataFlavor[] getTransferDataFlavors () {
            return flavors;
        }
    }
 
    /**
     * Resolves a class by name for the DataFlavor caches, turning ClassNotFoundException into a
     * NoClassDefFoundError that keeps it as the cause. The two names used here are core classes.
     */
    static Class loadClass(String str) {
        try {
            return Class.forName(str);
        } catch (ClassNotFoundException cnfe) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe);
        }
    }
    
    
}
