/*
 * Shows a modal dialog with the store's document tree on the left and an attribute panel for the
 * selected element on the right, starting at the store's current node. Selecting a tree node loads
 * it into the panel. Edits in the panel repaint that node and, for a modified node, set
 * "updateNode" on the bean. Enter or the Goto button stores the selected node under
 * "SelectedNode". Every close path goes through TreeDialog.dispose, which publishes the panel's
 * copies and changed names on the bean. The inner classes share state through the enclosing bean's
 * fields, which the TreeDialog constructor fills in before anything reads them.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.app.EditorSettings;
import com.dallator.eop.bean.attribute.AttributePanel;
import com.dallator.eop.bean.attribute.FillerPanel;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.editor.document.html.Element2;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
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
 * Dialog showing the document tree next to an attribute panel
 * for the selected element.
 */
 
public class NavigationDialog extends CustomBean {

  EditorSettings   application = null;
  Element2           rootNode    = null;
  boolean          accepted    = true, cancelled = false;
  /**
   * The attribute panel, created in the TreeDialog constructor; the selection listener, the Goto
   * button, the key handlers and the close handlers all act on it.
   */
  AttributePanel   treeView;
  EscapeKeyListener escapeListener;
  
  /**
   * Show navigation dialog
   * 
   * @return accepted flag
   */
  public boolean showDialog() {

    Frame         frame = (Frame) getWidget("frame");

    TreeDialog values = new TreeDialog(this,frame,getText("TREEDLGTITLE"));
    values.pack();
    CustomDialogUtil.centerOnComponent(frame,values);
    // The dialog is modal, so setVisible(true) blocks until it is disposed, and values the dialog
    // puts on the bean are in place when this returns.
    values.setVisible(true);
  
    return accepted;
  }

  /**
   * Looks up a localized string through the "langbase" widget; it supplies the dialog title and
   * the Goto button label.
   */
  String getText(String key) { return ((LangBase) getWidget("langbase")).getString(key); }

  //
  // MODEL
  //

  /**
   * Closes the dialog when Escape is pressed.
   */

  class EscapeKeyListener extends KeyAdapter {
    TreeDialog dialog;
    
    EscapeKeyListener(TreeDialog dlg) {
      this.dialog = dlg;
    }
    
    /**
     * This calls TreeDialog.dispose, so closing with Escape still publishes the panel's values but
     * stores no "SelectedNode".
     */
    public void keyPressed(KeyEvent e) {
      if( e.getKeyCode() == KeyEvent.VK_ESCAPE ) dialog.dispose();
    }
  }
  
  /**
   * DocumentTreeModel
   */
  static class DocumentTreeModel extends DefaultTreeModel {

    private final NavigationDialog outer;

    public DocumentTreeModel(NavigationDialog x, Element2 rootNode) {
      super(rootNode);
      outer = x;

    }

    /**
     * The application's event handler is flushed on every leaf query. Any "a" element, in either
     * letter case such as "A", counts as a leaf while the store is collapsed, which hides its
     * children; otherwise the default child-count test applies.
     */
    public boolean isLeaf(Object treeNode) {
      outer.application.getEventHandler().flush();
      if (((Element2)treeNode).getTagName().equalsIgnoreCase("a") && outer.application.getStore().isCollapsed()) {
        return true;
      }
      return super.isLeaf(treeNode);
    }
  }

  //
  // SELECTION LISTENER
  //

  /**
   * SelectionListener
   */
  class SelectionListener implements TreeSelectionListener, TableModelListener {
    Element2    node;
    DocumentTree tree;

    public SelectionListener(DocumentTree tree, Element2 node) {
      this.tree = tree;
      this.node = node;
    }

    public void valueChanged(TreeSelectionEvent e) {
      // Tracks the newly selected element, so a later table change refreshes this node rather than
      // the initial one.
      node = (Element2) e.getPath().getLastPathComponent();
      treeView.setElement(node);
    }



    //
    // TABLEMODEL LISTENER
    //

    public void tableChanged(TableModelEvent e) {
      // Deferred with invokeLater, so the tree repaint runs after the table model finishes
      // dispatching the current change.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          tree.refreshNode(node);
        }
      });
    }
  }

  //
  // DOCUMENT TREE
  //

  /**
   * DocumentTree
   */
  static class DocumentTree extends JTree {

    DefaultTreeCellRenderer cellRenderer;
    private final NavigationDialog outer;

    // traces callers of the sizing queries
    public int getVisibleRowCount() {
      new Exception().printStackTrace();
      return super.getVisibleRowCount();
    }

    public Dimension getPreferredScrollableViewportSize() {
      new Exception().printStackTrace();
      return super.getPreferredScrollableViewportSize();
    }

    public DocumentTree(NavigationDialog x, Element2 rootNode) {
      super();
      outer = x;
      setModel(new DocumentTreeModel(outer, rootNode));
      setRootVisible(true);
      setShowsRootHandles(true);
      getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
      cellRenderer = new DefaultTreeCellRenderer();
      cellRenderer.setLeafIcon(null);
      cellRenderer.setOpenIcon(null);
      cellRenderer.setClosedIcon(null);
      cellRenderer.setTextNonSelectionColor(Color.blue);
      cellRenderer.setTextSelectionColor(Color.red);
      setCellRenderer(cellRenderer);
    }

    /**
     * Walks parent links up to the root and inserts each node at the front, so the array runs root
     * first: element C under B under root A gives [A, B, C], the order TreePath expects. A null
     * node gives an empty array, which the TreePath constructor rejects, so callers must pass a
     * non-null node.
     */
    public Object[] pathTo(Element2 node) {
      ArrayList path = new ArrayList();

      while (node != null) {
        path.add(0, node);
        node = (Element2) node.getParent();
      }
      return path.toArray();
    }

    /**
     * create a displayable text name for a given row
     */
    public String convertValueToText(Object value,
                                     boolean selected,
                                     boolean expanded,
                                     boolean leaf,
                                     int row,
                                     boolean hasFocus) {

      // A row that is not an Element2 gets null text; an element shows its display name.
      if (!(value instanceof Element2)) return null;

      return (value != null) ? ((Element2)value).getDisplayName() : "";
    }


    //
    // private helpers
    //

    void refreshNode(Element2 node) {
      ((DefaultTreeModel)this.getModel()).nodeChanged(node);
      // nodeChanged repaints the row first. Only a node that reports itself modified raises the
      // "updateNode" flag on the bean, and nothing here clears it.
      if (node.isModified()) {
        outer.putObject("updateNode", new Boolean(true));
      }
    }
  }

  //
  // DIALOG
  //

  /**
   * TreeDialog
   */

  public static class TreeDialog extends JDialog implements KeyListener{

    DocumentTree tree;
    JScrollPane  scrollPane;
    final NavigationDialog outer;


    public TreeDialog(final NavigationDialog x, Frame frame, String title) {
      super(frame, title, true);
      outer = x;
      // Built first because the end of this constructor registers this listener on several
      // components.
      outer.escapeListener = outer.new EscapeKeyListener(this);
      // set base model
      outer.application = (EditorSettings)outer.getWidget("application");
      // The enclosing bean's application and rootNode must be set before the tree is built,
      // because the tree model reads them.
      outer.rootNode = outer.application.getStore().getRootNode();

      tree = new DocumentTree(outer,outer.rootNode);
  
      addKeyListener(this);
      tree.addKeyListener(this);
  
      // set initial editing path
      Element2 initialNode = outer.application.getStore().getCurrentNode();
      // This selection is made before the listener is attached, so it fires no valueChanged; that
      // is why the panel is loaded explicitly with setElement below.
      TreePath path = new TreePath(tree.pathTo(initialNode));
      tree.setScrollsOnExpand(true);
      tree.setSelectionPath(path);
      
      // selection listener stuff
      //Listen for when the selection changes.
      SelectionListener listener = outer.new SelectionListener(tree, initialNode);

      // elements attribute table
      outer.treeView = new AttributePanel(outer.application);
      outer.treeView.addModelListener(listener);
      outer.treeView.setElement(initialNode);

      scrollPane = new JScrollPane(tree);
      outer.treeView.setPreferredSize(new Dimension(50, 100));
      scrollPane.setPreferredSize(new Dimension(300, 200));

      getContentPane().setLayout(new BorderLayout());
      
      // make sure initial node is visible
      int row = tree.getRowForPath(path);
      // Scrolls so the row of the initially selected node is in view.
      tree.scrollRowToVisible(row);

      // assemble everything together 
      JSplitPane pane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, scrollPane, outer.treeView);
      pane.setDividerSize(5);
      pane.setContinuousLayout(true);
      
      scrollPane.addKeyListener(this);
      
      getContentPane().add(pane, BorderLayout.CENTER);
      
      // Attached only after the initial selection and panel setup, so only later selections by the
      // user drive the panel.
      tree.addTreeSelectionListener(listener);

      // add goto button
      JPanel pnButtons = new JPanel();
      pnButtons.setLayout(new BorderLayout());

      JPanel southFlow = new JPanel();
      southFlow.setLayout( new FlowLayout());

      pnButtons.add(new FillerPanel(), BorderLayout.NORTH);
      pnButtons.add(southFlow,         BorderLayout.CENTER);

      
      JButton b = new JButton(outer.getText("BTN_GOTO"));
      southFlow.add(b);
      this.getContentPane().add(pnButtons, BorderLayout.SOUTH);

      // register event listeners
      b.addMouseListener(new MouseAdapter() {
        // Ends the panel's editing, then stores the selected node under "SelectedNode" (null when
        // nothing is selected) before closing.
        public void mouseClicked(MouseEvent e) {
          outer.treeView.stopEditing();
          outer.putObject("SelectedNode",tree.getLastSelectedPathComponent());
          dispose();
        }
      });

      b.addKeyListener(this);
      
      // closing dialog
      addWindowListener(
        new WindowAdapter () {
          public void windowClosing(WindowEvent e) {
            outer.treeView.stopEditing();
            dispose();
          }
        }
      );
      // The Escape listener goes on each part of the dialog, so Escape closes it whichever of
      // these components holds the focus.
      scrollPane.setFocusCycleRoot(false);
      b.addKeyListener(outer.escapeListener);
      southFlow.addKeyListener(outer.escapeListener);
      scrollPane.addKeyListener(outer.escapeListener);
      tree.addKeyListener(outer.escapeListener);
      outer.treeView.addKeyListener(outer.escapeListener);
      pane.addKeyListener(outer.escapeListener);
      scrollPane.addKeyListener(outer.escapeListener);
      pane.addKeyListener(outer.escapeListener);
      // Turns on resize events so processComponentEvent receives COMPONENT_RESIZED.
      enableEvents(ComponentEvent.COMPONENT_RESIZED);
      
    }

    public void dispose() {
      // Runs on every close path (Goto, Enter, Escape and window close). It puts the panel's
      // element copies, removed copies and changed names on the bean under these three keys before
      // the window goes away.
      outer.putObject("oldValues", outer.treeView.getElementCopies());
      outer.putObject("newValues", outer.treeView.getRemovedCopies());
      outer.putObject("posValues", outer.treeView.getChangedNames());
      super.dispose();
    }

    public void keyPressed(KeyEvent e){
      int key = e.getKeyCode();
      // Enter behaves like the Goto button; Escape closes without storing a node. Both paths still
      // pass through dispose.
      if (KeyEvent.VK_ENTER == key) {
        outer.treeView.stopEditing();
        outer.putObject("SelectedNode",tree.getLastSelectedPathComponent());
        dispose();
      } else if (KeyEvent.VK_ESCAPE == key) {
        dispose();
      }
    }

    public void keyReleased(KeyEvent e){
    }

    public void keyTyped(KeyEvent e){
    }


    protected void processComponentEvent( ComponentEvent e) {
      switch ( e.getID() ) {
        case ComponentEvent.COMPONENT_RESIZED:
          int width = e.getComponent().getWidth();
          int height=e.getComponent().getHeight();
          // enforce a minimum dialog size
          if ( width < 220 ) width = 250;
          if ( height < 220 ) height = 220;
          e.getComponent().setSize(width,height);
          break;
      }
    }
  }
}
