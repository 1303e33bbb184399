/*
 * Shows a modal dialog for browsing the editor's HTML element tree and editing the attributes of
 * the chosen element beside it. showDialog builds a SelectDialog, which reads the application from
 * the selector's properties, roots a NodeTree at the editor's root element, preselects the
 * editor's selected element and puts an AttributeEditor in a split pane next to the tree.
 * TreeListener passes tree selection changes to the attribute editor, and passes attribute table
 * changes back to repaint the affected tree node. Every close path goes through
 * SelectDialog.dispose, which stores the editor's before and after snapshots and its dependents as
 * properties; the Goto button and Enter also store the chosen node under "SelectedNode".
 */
package com.dallator.eop.bean.celldialog;

import com.dallator.eop.bean.custom.BaseDialog;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.app.EditorApplication;
import com.dallator.eop.bean.dtd.attribute.AttributeEditor;
import com.dallator.eop.bean.dtd.attribute.ColorGridPanel;
import com.dallator.eop.editor.document.dom.HtmlElement;
import com.dallator.eop.editor.util.LangBase;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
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
 * Holds the state shared by the nested classes: application, document, nodeEditor and keyHandler
 * are all filled in by the SelectDialog constructor.
 */
public class NodeTreeSelector extends BaseDialog{

	
	EditorApplication application = null;
	HtmlElement document = null;
	
	boolean           result  = true;
	boolean modified = false;
	AttributeEditor nodeEditor;
	EscapeKeyListener keyHandler;
	
	static class NodeTreeModel extends DefaultTreeModel{
		private final NodeTreeSelector selector;
		
		public NodeTreeModel(NodeTreeSelector selector, HtmlElement root) {
			super(root);
			this.selector = selector;
		}
		/**
		 * is leaf, if we have a tag a and edittable variants or no children
		 */
		public boolean isLeaf(Object aNode){
			// The controller is refreshed on every leaf query, before the tag test, and JTree asks
			// this for each visible row during layout.
			this.selector.application.getController().refresh();
			// An "a" element counts as a leaf while the editor reports editable variants, so its
			// children are hidden even when it has some.
			if( ((HtmlElement)aNode).getTagName().equalsIgnoreCase("a") && this.selector.application.getEditor().hasEditableVariants() ){
				return true;
			}else{
				return super.isLeaf(aNode);
			}
		}
	}
	
	static class NodeTree extends JTree {
		DefaultTreeCellRenderer cellRenderer;
		private final NodeTreeSelector selector;
		
		public int getVisibleRowCount() {
			new Exception().printStackTrace();
			return super.getVisibleRowCount();
		}
		public Dimension getPreferredScrollableViewportSize() {
			new Exception().printStackTrace();
			return super.getPreferredScrollableViewportSize();
		}


		/**
		 * The selector reference must already hold the application, because the model's isLeaf
		 * reads it as soon as rows are laid out.
		 */
		public NodeTree(NodeTreeSelector selector, HtmlElement top) {
			super();
			
			this.selector = selector;
			
			setModel( new NodeTreeModel(selector, top ) );
			
			setRootVisible(true);
			setShowsRootHandles(true);
			
			getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
			
			// Null icons make every row plain text; unselected rows draw in blue and selected rows
			// in red.
			cellRenderer = new DefaultTreeCellRenderer();
			cellRenderer.setLeafIcon(null);
			cellRenderer.setOpenIcon(null);
			cellRenderer.setClosedIcon(null);
			
			cellRenderer.setTextNonSelectionColor(Color.blue );
			cellRenderer.setTextSelectionColor(Color.red );
			setCellRenderer( cellRenderer );
		}
		/**
		 * path to root
		 */
		public Object[] pathTo(HtmlElement aNode){
			// Builds a root-first path by putting each ancestor in front, for example td, tr,
			// table gives [table, tr, td]; a null node gives an empty array.
			ArrayList list = new ArrayList();

			while(aNode != null) {
				list.add(0,aNode);
				aNode = (HtmlElement)aNode.getParent2();
			}
			return list.toArray();
		}
		/**
		 * Called by DefaultTreeCellRenderer to retrieve the node value
		 */
		public String convertValueToText(Object value, boolean selected,
														boolean expanded, boolean leaf, int row, boolean hasFocus) {
			// Values that are not elements are rendered with null text; elements show their own
			// markup.
			if(! (value instanceof HtmlElement) ){
				return null;
			}
			return value != null ? ((HtmlElement) value).toMarkup() : "";
		}
		// Notify TreeModelListeners that the node has changed.
		void refreshNode(HtmlElement aNode){
			((DefaultTreeModel)getModel()).nodeChanged(aNode);
			// Beyond repainting, a read-only node also sets the "updateNode" property to true on
			// the selector.
			if( aNode.isReadOnly() )
				this.selector.setProperty("updateNode", new Boolean(true));
		}		
	}

	/**
	 * Needs the "frame", "application" and "langbase" properties set beforehand; because the
	 * dialog is modal, setVisible blocks until it is disposed.
	 */
	public boolean showDialog() {
		Frame parent = (Frame)getProperty("frame");
		SelectDialog SD = new SelectDialog(this,parent,translate("TREEDLGTITLE") );
		SD.pack();
		CustomDialogUtil.centerOnComponent(parent,SD);
		SD.setVisible(true);
	
		return result;
	}

	public static class SelectDialog extends JDialog
		implements KeyListener {

		NodeTree   tree;
		JScrollPane scrollPane;		
		final NodeTreeSelector selector;
		
		public SelectDialog(NodeTreeSelector selector, Frame owner, String title) {
			super(owner, title, true);
			this.selector = selector;
			selector.keyHandler = new EscapeKeyListener(selector, this);
			// The application must be set before the NodeTree is built, since the tree model uses
			// it at once.
			selector.application = (EditorApplication)selector.getProperty("application");

			selector.document = selector.application.getEditor().getRootElement();
			
			tree = new NodeTree( selector, selector.document );
			addKeyListener( this );
			tree.addKeyListener( this );
			
			HtmlElement selectedNode =  selector.application.getEditor().getSelectedElement();
			// setSelectionPath also expands the ancestors, so the row lookup below finds a visible
			// row for the selected element.
			TreePath selPath = new TreePath(tree.pathTo(selectedNode));
			tree.setScrollsOnExpand(true);
			tree.setSelectionPath( selPath );
			
			// The listener starts on the preselected element, so attribute edits made before any
			// new selection refresh that node.
			final TreeListener listener = this.selector.new TreeListener(tree, selectedNode);
			
			selector.nodeEditor = new AttributeEditor(selector.application);
			selector.nodeEditor.addModelListener(listener);
			// Shown directly because the selection listener is only added later and missed the
			// first selection.
			selector.nodeEditor.showElement(selectedNode);
			scrollPane = new JScrollPane(tree);
			selector.nodeEditor.setPreferredSize(new Dimension(50,100));
			scrollPane.setPreferredSize(new Dimension(300,200));
			getContentPane().setLayout(new BorderLayout());
			
			int selRow = tree.getRowForPath(selPath);
			tree.scrollRowToVisible(selRow);
			final JSplitPane splitPane = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, scrollPane, selector.nodeEditor);
			splitPane.setDividerSize(5);
			splitPane.setContinuousLayout(true);
			
			scrollPane.addKeyListener(this);
			
			getContentPane().add(splitPane, BorderLayout.CENTER);
			tree.addTreeSelectionListener( listener );
			
			JPanel p1 = new JPanel();
			p1.setLayout( new BorderLayout() );
			JPanel p2 = new JPanel();
			p2.setLayout( new FlowLayout() );			
			p1.add( new ColorGridPanel(), BorderLayout.NORTH ); 
			p1.add( p2, BorderLayout.CENTER);
			final JButton b = new JButton(selector.translate("BTN_GOTO"));
			p2.add( b );			
			
			getContentPane().add(p1,BorderLayout.SOUTH);
			b.addActionListener(
						new ActionListener(){
							public void actionPerformed(ActionEvent e){
								// Commits any cell still being edited, so the snapshots taken in
								// dispose include it.
								selector.nodeEditor.stopEditing();
								selector.setProperty("SelectedNode", tree.getLastSelectedPathComponent() );
								dispose();
							}
						}
			);
			b.addKeyListener( this );
			addWindowListener(
								new WindowAdapter() {
									// Closing the window stores no "SelectedNode", unlike the Goto
									// button.
									public void windowClosing(WindowEvent e) {
										selector.nodeEditor.stopEditing();
										dispose();
									}
								});

//focus handling
scrollPane.setFocusCycleRoot(false);
// Escape closes the dialog from whichever of these components has focus.
b.addKeyListener(selector.keyHandler);
p2.addKeyListener(selector.keyHandler);
scrollPane.addKeyListener(selector.keyHandler);
tree.addKeyListener(selector.keyHandler);
selector.nodeEditor.addKeyListener(selector.keyHandler);
splitPane.addKeyListener(selector.keyHandler);
		
scrollPane.addKeyListener(selector.keyHandler);
splitPane.addKeyListener(selector.keyHandler);


// Turns on component events so the processComponentEvent override below receives resize events.
enableEvents(AWTEvent.COMPONENT_EVENT_MASK | AWTEvent.FOCUS_EVENT_MASK
		| AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK);
}
		/**
		 * Every close path ends here, so the three value properties are always written before the
		 * window is released.
		 */
		public void dispose()
		{
			//hand the editor's values back to the caller
			selector.setProperty("oldValues",selector.nodeEditor.getSnapshotsBefore());
			selector.setProperty("newValues",selector.nodeEditor.getSnapshotsAfter());
			selector.setProperty("posValues",selector.nodeEditor.getDependents());
			super.dispose();
		}
		/**
		 * Enter commits edits and stores the selected node like the Goto button; Escape closes
		 * without committing or storing a node.
		 */
		public void keyPressed(KeyEvent e)
		{
			  int keyCode = e.getKeyCode();
			  if ( KeyEvent.VK_ENTER == keyCode)
			  {
				selector.nodeEditor.stopEditing();
				selector.setProperty("SelectedNode", tree.getLastSelectedPathComponent() );
				dispose();
			  }
			  else if ( KeyEvent.VK_ESCAPE == keyCode)
			  {
				dispose();
			  }
		}
		public void keyReleased(KeyEvent e)
		{
		}
		public void keyTyped(KeyEvent e)
		{
		  }
		/**
		 * Keeps the dialog from being resized below a minimum size.
		 */		
		protected void processComponentEvent(ComponentEvent e) {
			// Width under 220 is set to 250 and height under 220 to 220, so a resize to 200 by 180
			// becomes 250 by 220.
			if( e.getID() == ComponentEvent.COMPONENT_RESIZED ) {
				int x = e.getComponent().getWidth();
				int y = e.getComponent().getHeight();
				if(x<220 )
					x = 250;
				if(y<220 )
					y = 220;
				e.getComponent().setSize(x,y);
			}
		}
		
	}
	
	String translate(String key)
	{
		// Looks up a display string in the LangBase held under the "langbase" property.
		return ((LangBase)getProperty("langbase")).getString(key);
	}

	/**
	 * Listens to the tree.
	 */
	class TreeListener implements TreeSelectionListener,  TableModelListener{
		HtmlElement node;
		NodeTree tree;

		public TreeListener(NodeTree tree, HtmlElement node){
			this.tree = tree;
			this.node = node;
		}

		public void valueChanged(TreeSelectionEvent tse) {
			// Remembers the newly selected node so later table changes repaint the right tree row.
			node = (HtmlElement)tse.getPath().getLastPathComponent();
			nodeEditor.showElement(node);
		}

		public void tableChanged(TableModelEvent e) {
			//refresh the node later on the event dispatch thread
			SwingUtilities.invokeLater
			(
					new Runnable()
					{
						public void run(){tree.refreshNode(node);}
					}
			);
		}
	}
	
	/**
	 * A key handler for Escape only, attached to the inner components so Escape closes the dialog
	 * whichever of them has focus.
	 */
	static class EscapeKeyListener extends KeyAdapter
	{
		SelectDialog dialog;
		private final NodeTreeSelector selector;
		
		EscapeKeyListener(NodeTreeSelector selector, SelectDialog dialog)
		{
			this.selector = selector;
			this.dialog = dialog;
		}
		  public void keyPressed(KeyEvent e)
		  {
			  int keyCode = e.getKeyCode();
			  
			  if ( KeyEvent.VK_ESCAPE == keyCode)
			  {
				dialog.dispose();
			  }
			  
		  }
  }
	
}
