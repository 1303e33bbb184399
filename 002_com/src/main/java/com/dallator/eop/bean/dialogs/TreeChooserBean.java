/*
 * Shows the current document as a tree beside an attribute panel in a modal dialog, so the user
 * can pick an element and edit its attributes. execute builds a TreeDialog, which takes the
 * document model from the "application" property, selects the model's selected node or the root,
 * and shows that node in an AttributePanel. A TreeSelectionHandler moves the panel to each newly
 * selected node and, when the panel's table changes, refreshes that node's tree row. The BTN_GOTO
 * button and Enter store the chosen node as "SelectedNode". Every close passes through
 * TreeDialog.dispose, which also publishes the panel's attribute values.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.app.EditorApplication;
import com.dallator.eop.bean.attribute.editor.AttributePanel;
import com.dallator.eop.bean.attribute.editor.HeaderPanel;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.editor.document.tree.DocumentNode;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * A bean showing a tree component of the current document. Allows to select a node.
 */
public class TreeChooserBean extends CustomBean {

    /**
     * Set by the TreeDialog constructor from the "application" property; LeafAwareTreeModel reads
     * it on every isLeaf call.
     */
    EditorApplication application = null;
    DocumentNode documentRoot = null;
    /**
     * Starts true and none of the dialog's handlers assigns it, so execute returns true however
     * the dialog closes. A pick differs from Escape or a window close only in that "SelectedNode"
     * is set.
     */
    boolean confirmed = true;
    boolean changed = false;
    AttributePanel attributePanel;
    /**
     * One listener per dialog that closes it on Escape from any component it is attached to.
     */
    EscapeKeyListener keyHandler;

    public boolean execute() {
        Frame frame = ((Frame) getProperty("frame"));
        TreeDialog chooser = new TreeDialog(this, frame, localize("TREEDLGTITLE"));
        chooser.pack();
        CustomDialogUtil.centerOnComponent(frame, chooser);
        // setVisible(true) on the modal dialog blocks until dispose, so confirmed is read only
        // after the user closes it.
        chooser.setVisible(true);
        return confirmed;
    }

    /**
     * Looks the key up in the "langbase" property, which must be set before any dialog text is
     * built.
     */
    String localize(String key) {
        return ((LangBase) getProperty("langbase")).getString(key);
    }

    public static class TreeDialog extends JDialog implements KeyListener {

        NodeTree tree;
        JScrollPane scrollPane;
        final TreeChooserBean bean;

        public TreeDialog(TreeChooserBean chooserBean, Frame frame, String title) {
            super(frame, title, true);
            bean = chooserBean;
            bean.keyHandler = new EscapeKeyListener(bean, this);
            // The application and root are stored on the bean so the tree model and the handlers
            // can reach them.
            bean.application = (EditorApplication) bean.getProperty("application");
            bean.documentRoot = bean.application.getDocumentModel().getRootNode();

            tree = new NodeTree(bean, bean.documentRoot);
            addKeyListener(this);
            tree.addKeyListener(this);
            DocumentNode node = bean.application.getDocumentModel().getSelectedNode();
            if (node == null) {
                node = bean.documentRoot;
            }

            // The root stands in for a missing selected node, since the TreePath constructor
            // rejects an empty path with IllegalArgumentException.
            TreePath pathToRoot = new TreePath(tree.getNodePath(node));

            tree.setScrollsOnExpand(true);
            // Selecting the path also expands its ancestors, because JTree expands selected paths
            // by default. The getRowForPath call below therefore finds a visible row to scroll to.
            tree.setSelectionPath(pathToRoot);
            // The handler is an inner class of the bean and reads the bean's attributePanel field,
            // so that field must be set before the first selection or table event.
            TreeSelectionHandler model = bean.new TreeSelectionHandler(tree, node);

            // create attribute panel
            bean.attributePanel = new AttributePanel(bean.application);
            // Registering the handler as the panel's model listener makes each attribute edit
            // refresh the shown node's label in the tree.
            bean.attributePanel.addModelListener(model);
            // The first element is shown directly here, because the selection made above happened
            // before the handler was registered as a tree selection listener.
            bean.attributePanel.showElement(node);

            scrollPane = new JScrollPane(tree);
            bean.attributePanel.setPreferredSize(new java.awt.Dimension(50, 100));
            scrollPane.setPreferredSize(new java.awt.Dimension(300, 200));

            getContentPane().setLayout(new BorderLayout());

            int row = tree.getRowForPath(pathToRoot);
            tree.scrollRowToVisible(row);

            JSplitPane splitPane = new JSplitPane(
                    JSplitPane.HORIZONTAL_SPLIT,
                    scrollPane,
                    bean.attributePanel);

            splitPane.setDividerSize(5);
            splitPane.setContinuousLayout(true);
            scrollPane.addKeyListener(this);
            
            getContentPane().add(splitPane, java.awt.BorderLayout.CENTER);
            // Added after the initial selection, so that selection does not trigger valueChanged;
            // later selections move the panel to the chosen node.
            tree.addTreeSelectionListener(model);

            JPanel southPanel = new JPanel();
            southPanel.setLayout(new BorderLayout());

            JPanel closePanel = new JPanel();
            closePanel.setLayout(new FlowLayout());


            southPanel.add(new HeaderPanel(), BorderLayout.NORTH);
            southPanel.add(closePanel, BorderLayout.CENTER);

            JButton closeButton = new JButton(bean.localize("BTN_GOTO"));
            closePanel.add(closeButton);
            getContentPane().add(southPanel, java.awt.BorderLayout.SOUTH);

            // Commits pending edits, then stores the selected node as "SelectedNode" before
            // closing; getLastSelectedPathComponent gives null when nothing is selected.
            closeButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    bean.attributePanel.stopEditing();
                    bean.setProperty("SelectedNode", tree.getLastSelectedPathComponent());
                    dispose();
                }
            });
            closeButton.addKeyListener(this);

            // Closing the window commits edits but leaves "SelectedNode" unset.
            addWindowListener(new WindowAdapter() {

                @Override
                public void windowClosing(WindowEvent e) {
                    bean.attributePanel.stopEditing();
                    dispose();
                }
            });
            scrollPane.setFocusCycleRoot(false);
            // Attached to each part of the dialog so Escape closes it wherever focus is; the tree,
            // scroll pane and button also receive this dialog's own keyPressed.
            closeButton.addKeyListener(bean.keyHandler);
            closePanel.addKeyListener(bean.keyHandler);
            scrollPane.addKeyListener(bean.keyHandler);
            tree.addKeyListener(bean.keyHandler);
            bean.attributePanel.addKeyListener(bean.keyHandler);
            splitPane.addKeyListener(bean.keyHandler);
            scrollPane.addKeyListener(bean.keyHandler);
            splitPane.addKeyListener(bean.keyHandler);

            enableEvents(101L);
        }

        /**
         * Every close path in the dialog ends here, so the three attribute collections are
         * published whether or not a node was picked.
         */
        @Override
        public void dispose() {
            bean.setProperty("oldValues", bean.attributePanel.getElementDocuments());
            bean.setProperty("newValues", bean.attributePanel.getAttributeDocuments());
            bean.setProperty("posValues", bean.attributePanel.getAttributeLists());
            super.dispose();
        }

        /**
         * Enter behaves like the BTN_GOTO button. Escape closes without committing a cell edit and
         * without setting "SelectedNode".
         */
        public void keyPressed(KeyEvent e) {
            int keyCode = e.getKeyCode();
            if (KeyEvent.VK_ENTER == keyCode) {
                bean.attributePanel.stopEditing();
                bean.setProperty("SelectedNode", tree.getLastSelectedPathComponent());
                dispose();
            } else if (KeyEvent.VK_ESCAPE == keyCode) {
                dispose();
            }
        }

        public void keyReleased(KeyEvent e) {
        }

        public void keyTyped(KeyEvent e) {
        }

        /**
         * On resize the dialog is held to a minimum size: a width under 220 becomes 250 and a
         * height under 220 becomes 220. For example, 200x180 is set to 250x220, while 230x300 is
         * left as is. super.processComponentEvent is not called, so ComponentListeners on the
         * dialog receive no component events.
         */
        protected void processComponentEvent(java.awt.event.ComponentEvent evt) {

            if (evt.getID() == ComponentEvent.COMPONENT_RESIZED) {
                int width = evt.getComponent().getWidth();
                int height = evt.getComponent().getHeight();
                if (width < 220) {
                    width = 250;
                }
                if (height < 220) {
                    height = 220;
                }
                evt.getComponent().setSize(width, height);
            }
        }
    }

    /**
     * Links the tree and the attribute panel. node tracks the element shown in the panel, so table
     * edits refresh that element's row.
     */
    class TreeSelectionHandler implements TreeSelectionListener, TableModelListener {
        DocumentNode node;
        NodeTree tree;

        public TreeSelectionHandler(NodeTree tree, DocumentNode node) {
            this.tree = tree;
            this.node = node;
        }

        // TreeSelectionListener

        public void valueChanged(TreeSelectionEvent event) {
            // Records the new node before showing it, so a later tableChanged refreshes this node
            // rather than the previous one.
            node = (DocumentNode) event.getPath().getLastPathComponent();

            attributePanel.showElement(node);
        }

        // TableModelListener
        public void tableChanged(TableModelEvent event) {
            // invokeLater defers the refresh to a later pass of the event queue, after the current
            // table event has been handled.
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    tree.refreshNode(node);
                }
            });
        }
    }

    /**
     * JTree over a LeafAwareTreeModel with single selection and icon-free rows labelled by
     * DocumentNode.getLabel.
     */
    static class NodeTree extends JTree {

        DefaultTreeCellRenderer cellRenderer;
        private final TreeChooserBean bean;

        public int getVisibleRowCount() {
            // Each call prints the caller's stack trace to standard error, then returns the JTree
            // value unchanged.
            new Exception().printStackTrace();
            return super.getVisibleRowCount();
        }

        public java.awt.Dimension getPreferredScrollableViewportSize() {
            new Exception().printStackTrace();
            return super.getPreferredScrollableViewportSize();
        }

        public NodeTree(TreeChooserBean chooserBean, DocumentNode root) {
            this.bean = chooserBean;
            LeafAwareTreeModel model = new LeafAwareTreeModel(bean, root);
            setModel(model);

            setRootVisible(true);
            setShowsRootHandles(true);
            getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

            // Leaf, open and closed icons are removed; labels are drawn blue, and red when
            // selected.
            cellRenderer = new DefaultTreeCellRenderer();
            cellRenderer.setLeafIcon(null);
            cellRenderer.setOpenIcon(null);
            cellRenderer.setClosedIcon(null);
            cellRenderer.setTextNonSelectionColor(Color.blue);
            cellRenderer.setTextSelectionColor(Color.red);

            this.setCellRenderer(cellRenderer);
        }

        /**
         * Return the nodesequence from a root to a given node.
         */
        public Object[] getNodePath(DocumentNode node) {
            // Walks parent links and inserts each node at the front, so the array runs root first
            // as TreePath expects. For c under b under a it returns [a, b, c], and a null node
            // gives an empty array.
            ArrayList pathList = new ArrayList();
            while (node != null) {
                pathList.add(0, node);
                node = (DocumentNode) node.getParentNode();
            }
            return pathList.toArray();
        }

        @Override
        public String convertValueToText(Object value, boolean selected,
                                         boolean expanded, boolean leaf, int row,
                                         boolean hasFocus) {

            // Values that are not DocumentNodes are given null text.
            if (!(value instanceof DocumentNode)) {
                return null;

            }
            return (value != null) ? ((DocumentNode) value).getLabel() : "";
        }

        /**
         * Update changed value in model.
         */
        void refreshNode(DocumentNode node) {
            // change in model
            ((DefaultTreeModel) getModel()).nodeChanged(node);
            // After the row is repainted, a node reporting needsUpdate sets the bean's
            // "updateNode" property to true; nothing here resets it.
            if (node.needsUpdate()) {
                bean.setProperty("updateNode", new java.lang.Boolean(true));
            }
        }
    }

    /**
     * DefaultTreeModel whose leaf test depends on the document's compact view.
     */
    static class LeafAwareTreeModel extends DefaultTreeModel {
        private final TreeChooserBean bean;

        public LeafAwareTreeModel(TreeChooserBean chooserBean, DocumentNode root) {
            super(root);
            bean = chooserBean;
        }

        /**
         * Returns the appropriate leaf state. Nodes named "a" are leaves
         * while the document model is in compact view.
         *
         * @param node the tree node
         */
        public boolean isLeaf(Object node) {
            bean.application.getDocumentType().getName();

            DocumentNode docNode = (DocumentNode) node;
            // all these nodes are always leaves
            if (docNode.getTagName().equalsIgnoreCase("a") && bean.application.getDocumentModel().isCompactView()) {
                // The tag test ignores case, so "A" also counts. In compact view such nodes show
                // no expand handle even when they have children.
                return true;
            }
            // other nodes are leaves when they have no children
            return super.isLeaf(node);
        }
    }

    /**
     * Closes the dialog it was built for when Escape is pressed; other keys are ignored.
     */
    static class EscapeKeyListener extends KeyAdapter {

        TreeDialog dialog;
        private final TreeChooserBean bean;

        EscapeKeyListener(TreeChooserBean chooserBean, TreeDialog chooser) {
            bean = chooserBean;
            dialog = chooser;
        }

        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                dialog.dispose();
            }
        }
    }
}
