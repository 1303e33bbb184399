/*
 * Shows the subtree under the core's current element in a modal dialog, with a tree on the left
 * and an attribute editor on the right, and reports the user's choice through bean properties.
 * execute builds a TreeDialog, centers it, blocks until it closes and returns the accepted field,
 * which starts true. The core's selected element, or the root if there is none, is preselected.
 * TreeSelectionHandler loads each newly selected node into the shared valuePanel, and when the
 * editor's table changes it refreshes that node's label and sets "updateNode" if the node reports
 * changed attributes. Go, by click or Enter, stores the selected node as "SelectedNode", and every
 * dispose stores the editor's saved values, removed values and saved lists.
 */
package com.dallator.eop.bean.dialog;

import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.attribute.AttributeEditor;
import com.dallator.eop.bean.attribute.SeparatorPanel;
import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.editor.document.nodes.HtmlElement;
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

public class TreeNodeSelector extends CustomBean {
	/**
	 * Set by the TreeDialog constructor; NodeTreeModel.isLeaf reads it on every call.
	 */
	EditorSettings application = null;

	HtmlElement rootNode = null;

	boolean accepted = true;

	boolean changed = false;

	/**
	 * Shared by the dialog, its dispose override and the selection handler, which loads each
	 * selected node into it.
	 */
	AttributeEditor valuePanel;

	EscapeKeyHandler escapeHandler;

	@Override
	public boolean execute() {
		Frame parent = (Frame) getProperty("frame");
		TreeDialog dialog = new TreeDialog(parent, translate("TREEDLGTITLE"));

		dialog.pack();
		CustomDialogUtil.centerOnComponent(parent, dialog);

		// The dialog is modal, so this blocks until it is disposed.
		dialog.setVisible(true);

		return accepted;
	}

	/**
	 * Looks up the localized text for the given key.
	 */
	String translate(String key) {
		return ((LangBase) getProperty("langbase")).getString(key);
	}

	/**
	 * Extended default tree model.
	 */
	class NodeTreeModel extends DefaultTreeModel {
		/**
		 * @param root
		 */
		public NodeTreeModel(HtmlElement root) {
			super(root);
		}

		/*
		 * Elements named "a" are shown as leaves while the core's compact
		 * view flag is set.
		 */

		public boolean isLeaf(Object node) {
			application.getDocumentType();
			// && binds tighter than ?:, so an element whose tag name is "a" (in any case) is a
			// leaf only while compact mode is on; otherwise the default model decides from its
			// children.
			return ((HtmlElement) node).getTagName().equalsIgnoreCase("a")
					&& application.isCompactMode() ? true
					: super.isLeaf(node);
		}
	}

	/**
	 * Handler for Escape Key
	 */
	class EscapeKeyHandler extends KeyAdapter {

		TreeDialog dialog;

		/**
		 * Constructs the Escape Key Handler
		 * 
		 * @param dialog
		 *            the dialog to close
		 */
		EscapeKeyHandler(TreeDialog dialog) {
			this.dialog = dialog;
		}

		/**
		 * Closes the associated dialog.
		 * 
		 * @param event
		 */
		public void keyPressed(KeyEvent event) {
			// Only Escape is handled; the dialog's dispose override still stores the editor's
			// values before closing.
			if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
				dialog.dispose();
			}

		}
	}

	/**
	 * Tree Selection Handler
	 */
	class TreeSelectionHandler implements TreeSelectionListener,
			TableModelListener {
		HtmlElement selectedNode;

		NodeTree tree;

		/**
		 * Constructs the Selection Handler.
		 * 
		 * @param nodeTree
		 * @param node
		 */
		public TreeSelectionHandler(NodeTree nodeTree, HtmlElement node) {
			tree = nodeTree;
			// Starts as the preselected node, so table changes made before any selection event
			// refresh that node.
			selectedNode = node;
		}

		/**
		 * Listens to selection change events.
		 * 
		 * @param event
		 */
		public void valueChanged(TreeSelectionEvent event) {
			// The tree allows only single selection, so the last component of the path is the one
			// selected element.
			selectedNode = (HtmlElement) event.getPath()
					.getLastPathComponent();

			valuePanel.setElement(selectedNode);
		}

		/*
		 * TableModelListener
		 */

		/**
		 * Reflect table value changes within the tree.
		 */
		public void tableChanged(TableModelEvent event) {
			// Deferred to the event queue, so the tree is refreshed after the current table event
			// has been handled.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					tree.refreshNode(selectedNode);
				}
			});
		}
	}

	/**
	 * Extended default tree.
	 */
	class NodeTree extends JTree {
		DefaultTreeCellRenderer cellRenderer;

		public int getVisibleRowCount() {
			new Exception().printStackTrace();
			return super.getVisibleRowCount();
		}

		public Dimension getPreferredScrollableViewportSize() {
			new Exception().printStackTrace();
			return super.getPreferredScrollableViewportSize();
		}

		public NodeTree(HtmlElement root) {
			super();

			// Uses NodeTreeModel, whose leaf test reads the outer application field, so that field
			// must be set before this constructor runs.
			setModel(new NodeTreeModel(root));
			setRootVisible(true);
			setShowsRootHandles(true);
			getSelectionModel().setSelectionMode(
					TreeSelectionModel.SINGLE_TREE_SELECTION);

			cellRenderer = new DefaultTreeCellRenderer();
			// Icons are removed and labels are colored instead, blue when unselected and red when
			// selected.
			cellRenderer.setLeafIcon(null);
			cellRenderer.setOpenIcon(null);
			cellRenderer.setClosedIcon(null);
			cellRenderer.setTextNonSelectionColor(Color.blue);
			cellRenderer.setTextSelectionColor(Color.red);
			setCellRenderer(cellRenderer);
		}

		/**
		 * Returns the path from the root down to the given node.
		 */
		public Object[] getPathToNode(HtmlElement node) {
			// Walks parent links until null, inserting each node at the front so the array runs
			// top-down; a node under parent P whose parent is null gives [P, node].
			ArrayList list = new ArrayList();

			while (node != null) {
				list.add(0, node);
				node = (HtmlElement) node.getParent();
			}

			return list.toArray();
		}

		/**
		 * Express objects via plain text (i.e. when shown within the tree
		 * view).
		 */
		public String convertValueToText(Object value, boolean selected,
				boolean expanded, boolean leaf, int row, boolean hasFocus) {
			// Tree rows display the element's tag name.
			if (value instanceof HtmlElement) {
				return value != null ? ((HtmlElement) value).getTagName()
						: "";
			}
			// Values that are not HtmlElement get null text.
			return null;
		}

		/**
		 * Refreshes the given tree node.
		 * 
		 * @param node
		 */
		void refreshNode(HtmlElement node) {
			((DefaultTreeModel) getModel()).nodeChanged(node);

			// When the node reports modified attributes, "updateNode" is set to true for the
			// caller.
			if (node.consumeAttributesModified()) {
				setProperty("updateNode", new Boolean(true));
			}
		}
	}

	public class TreeDialog extends JDialog implements KeyListener {
		NodeTree tree;

		JScrollPane scrollPane;

		/**
		 * Constructor for the given parent frame and title.
		 * 
		 * @param frame
		 * @param title
		 */
		public TreeDialog(Frame frame, String title) {
			super(frame, title, true);

			// Created first so that the components built below can have it attached.
			escapeHandler = new EscapeKeyHandler(this);

			// application must be assigned before NodeTree is created, because the model's isLeaf
			// reads it.
			application = (EditorSettings) getProperty("application");
			rootNode = application.getCore()
					.getCurrentElement();
			tree = new NodeTree(rootNode);

			addKeyListener(this);
			tree.addKeyListener(this);

			// Select the current element.
			HtmlElement selectedNode = application.getCore()
					.getSelectedElement();
			// Without a selected element in the core, the tree root is preselected and loaded into
			// the editor.
			if (selectedNode == null) {
				selectedNode = rootNode;
			}
			TreePath selectionPath = new TreePath(tree
					.getPathToNode(selectedNode));
			tree.setScrollsOnExpand(true);
			tree.setSelectionPath(selectionPath);

			TreeSelectionHandler selectionHandler = new TreeSelectionHandler(
					tree, selectedNode);
			// The selection handler is added as a table listener so that edits in the editor
			// refresh the selected tree node.
			valuePanel = new AttributeEditor(application);
			valuePanel.addTableListener(selectionHandler);
			valuePanel.setElement(selectedNode);

			scrollPane = new JScrollPane(tree);

			// These preferred sizes set the initial split when execute calls pack: 300x200 for the
			// tree and 50x100 for the editor.
			valuePanel.setPreferredSize(new Dimension(50, 100));
			scrollPane.setPreferredSize(new Dimension(300, 200));

			getContentPane().setLayout(new BorderLayout());

			// Scroll selected row to visible.
			int current = tree.getRowForPath(selectionPath);

			// Brings the preselected row into view.
			tree.scrollRowToVisible(current);

			JSplitPane splitPane = new JSplitPane(
					JSplitPane.HORIZONTAL_SPLIT, scrollPane, valuePanel);
			splitPane.setDividerSize(5);
			splitPane.setContinuousLayout(true);
			scrollPane.addKeyListener(this);
			getContentPane().add(splitPane, BorderLayout.CENTER);

			// Handler is listening on both tree and table...
			tree.addTreeSelectionListener(selectionHandler);

			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(new BorderLayout());
			JPanel inner = new JPanel();
			inner.setLayout(new FlowLayout());

			buttonPanel.add(new SeparatorPanel(), BorderLayout.NORTH);
			buttonPanel.add(inner, BorderLayout.CENTER);
			JButton goButton = new JButton(translate("BTN_GOTO"));
			inner.add(goButton);
			getContentPane().add(buttonPanel, BorderLayout.SOUTH);

			// Handles mouse clicks only; keyboard activation reaches keyPressed below, which
			// performs the same steps through the Enter key.
			goButton.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent event) {
					valuePanel.stopEditing();
					setProperty(
							"SelectedNode",
							tree.getLastSelectedPathComponent());
					dispose();
				}
			});

			goButton.addKeyListener(this);

			// Closing the window stops editing but does not set "SelectedNode".
			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					valuePanel.stopEditing();
					dispose();
				}
			});

			scrollPane.setFocusCycleRoot(false);

			// Let Escape close the dialog from any of these components.

			goButton.addKeyListener(escapeHandler);
			inner.addKeyListener(escapeHandler);
			scrollPane.addKeyListener(escapeHandler);
			tree.addKeyListener(escapeHandler);
			valuePanel.addKeyListener(escapeHandler);
			splitPane.addKeyListener(escapeHandler);

			scrollPane.addKeyListener(escapeHandler);
			splitPane.addKeyListener(escapeHandler);

			enableEvents(101L);
		}

		/**
		 * Stores the value panel's old, new and possible values before
		 * closing.
		 * 
		 * @see java.awt.Window#dispose()
		 */
		public void dispose() {
			// Runs for each close path (Go, Enter, Escape, window close), so all of them publish
			// these three properties before the window is released.
			setProperty("oldValues", valuePanel.getSavedValues());
			setProperty("newValues", valuePanel.getRemovedValues());
			setProperty("posValues", valuePanel.getSavedLists());

			super.dispose();
		}

		public void keyPressed(KeyEvent e) {
			int keyCode = e.getKeyCode();
			// Enter anywhere this listener is attached acts like the Go button, while Escape
			// closes without setting "SelectedNode".
			if (KeyEvent.VK_ENTER == keyCode) {
				valuePanel.stopEditing();
				setProperty("SelectedNode", tree
						.getLastSelectedPathComponent());
				dispose();
			} else if (KeyEvent.VK_ESCAPE == keyCode) {
				dispose();
			}
		}

		public void keyReleased(KeyEvent e) {
		}

		public void keyTyped(KeyEvent e) {
		}

		/*
		 * Enforces a minimum size when the dialog is resized.
		 */

		protected void processComponentEvent(ComponentEvent evt) {
			// Widths below 220 become 250 and heights below 220 become 220, so a resize to 200x300
			// gives 250x300 and a resize to 300x100 gives 300x220.
			if (evt.getID() == ComponentEvent.COMPONENT_RESIZED) {
				int w = evt.getComponent().getWidth();
				int h = evt.getComponent().getHeight();
				if (w < 220) {
					w = 250;
				}
				if (h < 220) {
					h = 220;
				}
				evt.getComponent().setSize(w, h);
			}
		}
	}
}
