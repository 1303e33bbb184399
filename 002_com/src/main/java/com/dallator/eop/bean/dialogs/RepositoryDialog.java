/*
 * Lets the user browse the repository tree for one resource type and pick a leaf, showing a
 * preview and size details for it. Selecting a leaf builds selectedUrl from rootUrl and the node
 * names, then loads the resource on a background thread to fill the preview labels. OK or a
 * double-click saves the selected tree path to the settings, and the constructor restores it when
 * the dialog next opens. The caller then reads resolveUrl, which can turn the URL into one
 * relative to the configured base. Cancel, Escape and closing the window clear selectedUrl. With
 * full access, a context menu deletes or renames resources through the UrlResource, and renaming
 * goes through the tree model.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.app.EditorApplication;
import com.dallator.eop.bean.ui.RepositoryTreeNode;
import com.dallator.eop.editor.UrlResource;
import com.dallator.eop.editor.util.LangBase;
import com.dallator.eop.editor.util.UrlUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class RepositoryDialog extends JDialog implements ActionListener,
		TreeSelectionListener {

	JTree tree;

	JLabel imageLabel;

	JLabel fileSizeLabel;

	JLabel imageSizeLabel;

	/**
	 * Absolute URL of the selected leaf, or an empty string when no leaf is selected or the dialog
	 * was cancelled.
	 */
	String selectedUrl;

	/**
	 * Not read or written anywhere in this class.
	 */
	Hashtable entries = new Hashtable();

	EditorApplication repositoryManager = null;

	LangBase langBase = null;

	boolean useSplit = false;

	String type = null;

	String rootUrl = null;

	UrlResource resource = null;

	DefaultTreeModel treeModel;

	JPopupMenu popupMenu;

	/**
	 * Set on mouse press and checked on release, so the popup opens on platforms that report the
	 * trigger on either event.
	 */
	boolean popupTriggered = false;

	boolean fullAccess = false;

	public RepositoryDialog(final String type,
			EditorApplication repositoryManager, LangBase langBase,
			JDialog dialog, String title, boolean modal, boolean useSplit) {
		super(dialog, title, modal);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event) {
				selectedUrl = "";
				dispose();
			}
		});
		this.repositoryManager = repositoryManager;
		this.langBase = langBase;
		this.useSplit = useSplit;
		this.type = type;

		imageLabel = new JLabel();
		fileSizeLabel = new JLabel(langBase.getString("FILE_SIZE"));
		imageSizeLabel = new JLabel(langBase.getString("IMAGE_SIZE"));

		getContentPane().setLayout(new BorderLayout());

		// When the config lookup fails, rootUrl stays null and fullAccess stays false. This must
		// run before buildPanel, because fullAccess decides whether the context menu is built.
		try {
			rootUrl = (String) repositoryManager.getRepositoryConfig(type).get("url");
			fullAccess = ((Boolean) repositoryManager.getRepositoryConfig(type)
					.get("fullaccess")).booleanValue();
		} catch (Exception e) {
		}

		JPanel panel = buildPanel();

		getContentPane().add(panel);

		// Fetched after the panel is built. The delete and rename handlers read this field later,
		// and both do nothing when it is null.
		resource = repositoryManager.getUrlResource(type);

		pack();
	}

	/**
	 * For image, object and link types with a non-empty "baseurl", returns selectedUrl made
	 * relative to the normalized base. The result is also stored back into selectedUrl. Any
	 * failure is ignored and the absolute URL is returned as it is.
	 */
	public String resolveUrl() {
		if (selectedUrl != null && selectedUrl.length() >= 1) {
			try {
				String base = (String) repositoryManager.getRepositoryConfig(type).get(
						"baseurl");
				if (base != null
						&& !base.equals("")
						&& (type.equals("IMAGE")
								|| type.equals("IMAGEPROPERTIES")
								|| type.equals("OBJECT")
								|| type.equals("OBJECTPROPERTIES")
								|| type.equals("LINK") || type
								.equals("LINKPROPERTIES"))) {
					URI base_uri = new URI(base).normalize();
					selectedUrl = UrlUtil.makeRelative(base_uri.toURL(),
							new URL(selectedUrl));
				}
			} catch (Exception e) {
			}
			return selectedUrl;
		} else {
			return "";
		}
	}

	/**
	 * No selection: closes. Joins node names with a comma after every non-leaf node. For example,
	 * root "Images", folder "icons" and leaf "a.png" give "Images,icons,a.png". A folder selection
	 * ends in a comma, which findNode's split drops. Settings failures are ignored and the dialog
	 * closes anyway.
	 */
	final void saveSelection() {
		TreePath tPath = tree.getSelectionPath();
		if (tPath == null) {
			this.dispose();
			return;
		}
		String path = "";
		for (int i = 0; i < tPath.getPathCount(); i++) {
			path = path + tPath.getPath()[i].toString();
			if (i < tPath.getPathCount()) {
				TreeNode treeNode = (TreeNode) tPath.getPathComponent(i);
				if (treeNode.isLeaf() == false) {
					path = path + ",";
				}
			}
		}
		try {
			repositoryManager.getSettings().setProperty(
					"repositorydlg" + type.toLowerCase(), path);
			repositoryManager.saveSettings();
		} catch (Exception e) {
		}
		this.dispose();
	}

	public void valueChanged(TreeSelectionEvent event) {
		TreePath tPath = tree.getSelectionPath();
		selectedUrl = "";
		if (tPath != null) {
			Object[] path = tPath.getPath();
			RepositoryTreeNode node = (RepositoryTreeNode) tPath
					.getLastPathComponent();
			path[path.length - 1] = node.getResourceName();
			for (int i = 1; i < path.length; i++) {
				selectedUrl = selectedUrl + path[i].toString();
				if (i < path.length) {
					DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) tPath
							.getPathComponent(i);
					if (treeNode.isLeaf() == false) {
						selectedUrl = selectedUrl + "/";
					}
				}
			}
		}

		TreeNode node = (TreeNode) tree
				.getLastSelectedPathComponent();
		if (node == null || !node.isLeaf()) {
			selectedUrl = "";
			return;
		}
		if (rootUrl.endsWith("/")) {
			selectedUrl = rootUrl + selectedUrl;
		} else {
			selectedUrl = rootUrl + "/" + selectedUrl;
		}
		// Loading runs off the event thread so the tree stays responsive, and locking the shared
		// resource keeps two quick selections from loading into it at once.
		new Thread() {
			public void run() {
				if (repositoryManager.getUrlResource(type) != null) {
					try {
						synchronized (repositoryManager.getUrlResource(type)) {
							String fSize = null;

							DecimalFormat decimalFormat = new DecimalFormat(
									"0.0");
							String fileSize = "0";
							UrlResource resource = repositoryManager.getUrlResource(type);
							URL url = new URL(selectedUrl);
							resource.load(url.getPath());

							tree.repaint();
							Image image = resource.getImage();

							// Tall images are scaled to 150 pixels high and wide images to 200
							// pixels wide, with the other side kept in proportion (-1). For
							// example, 400x300 becomes 200x150.
							if (image.getHeight(null) > 150) {
								imageLabel.setIcon(new ImageIcon(image
										.getScaledInstance(-1, 150,
												Image.SCALE_DEFAULT)));
							} else if (image.getWidth(null) > 200) {
								imageLabel.setIcon(new ImageIcon(image
										.getScaledInstance(200, -1,
												Image.SCALE_DEFAULT)));
							} else {
								imageLabel.setIcon(new ImageIcon(image));
							}

							// Bytes are shown in KB with one decimal, so 1536 bytes give "1.5 KB".
							fSize = decimalFormat
									.format(resource.getContentLength() / 1024.0);
							fileSizeLabel.setText(langBase
									.getString("FILE_SIZE")
									+ " : " + fSize + " KB");

							String width = Integer.toString(image
									.getWidth(null));
							String height = Integer.toString(image
									.getHeight(null));
							imageSizeLabel.setText(langBase
									.getString("IMAGE_SIZE")
									+ " : "
									+ width
									+ "x" + height);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	/**
	 * Escape anywhere in the window clears selectedUrl before closing, so resolveUrl then returns
	 * "".
	 */
	protected JRootPane createRootPane() {
		JRootPane rootPane = new JRootPane();
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		Action actionListener = new AbstractAction() {
			public void actionPerformed(ActionEvent actionEvent) {
				selectedUrl = "";
				dispose();
			}
		};
		InputMap inputMap = rootPane
				.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		inputMap.put(stroke, "dispose");
		rootPane.getActionMap().put("dispose", actionListener);
		return rootPane;
	}

	public void actionPerformed(ActionEvent event) {
		if (event.getActionCommand().equalsIgnoreCase(
				langBase.getString("BTN_OK"))) {
			// Stops an in-progress rename so the new name is committed through the model before
			// the selection is saved.
			if (tree.getCellEditor() != null) {
				tree.getCellEditor().stopCellEditing();
			}
			saveSelection();
		} else {
			selectedUrl = "";
			dispose();
		}
	}

	// Finds the node for a comma-separated path as stored by saveSelection
	private DefaultMutableTreeNode findNode(DefaultMutableTreeNode parentNode,
			String path) {
		String[] pathTag = path.split(",");
		DefaultMutableTreeNode node = parentNode;
		if (!pathTag[0].equals(parentNode.toString())) {
			return null;
		}
		for (int i = 1; i < pathTag.length; i++) {
			Enumeration childrenEnum = node.children();
			DefaultMutableTreeNode subNode = null;
			while (childrenEnum.hasMoreElements()) {
				subNode = (DefaultMutableTreeNode) childrenEnum.nextElement();
				if (subNode.toString().equals(pathTag[i])) {
					node = subNode;
					break;
				}
			}
			if (subNode == null || node != subNode) {
				return null;
			}
		}
		return node;
	}

	private JPanel buildPanel() {
		JPanel mainPanel = new JPanel(new GridBagLayout());
		JPanel previewPanel = new JPanel(new BorderLayout(2, 2));
		JPanel treePanel = new JPanel(new BorderLayout());
		JPanel buttonPanel = new JPanel();
		JPanel imagePanel = new JPanel(new BorderLayout());
		JPanel sizesPanel = new JPanel(new BorderLayout());
		JPanel sizesValuePanel = new JPanel(new BorderLayout(2, 2));

		sizesPanel.setBorder(BorderFactory.createEtchedBorder());
		sizesValuePanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

		// The tree starts with the default model and is replaced by one built on the repository
		// tree when that tree exists. Listeners are added only afterwards, so they land on the
		// tree that is shown.
		TreeNode tNode = repositoryManager.getRepositoryTree(type);
		treeModel = new RepositoryTreeModel(this, tNode);
		tree = new RepositoryTree(this);

		if (tNode != null) {
			tree = new RepositoryTree(this, treeModel);
		}
		tree.setEditable(true);
		tree.addTreeSelectionListener(this);
		tree.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent event) {
				if (event.getClickCount() > 1) {
					TreePath selectedPath = tree.getPathForLocation(event
							.getX(), event.getY());
					if (selectedPath != null) {
						saveSelection();
					}
				}
			}

			public void mousePressed(MouseEvent event) {
				// The popup trigger is checked on both press and release, because platforms report
				// it on different events.
				popupTriggered = event.isPopupTrigger();
			}

			public void mouseReleased(MouseEvent event) {
				if ((event.isPopupTrigger() || popupTriggered)
						&& (event.getSource() instanceof JTree)) {
					TreePath treePath = tree.getPathForLocation(event.getX(),
							event.getY());
					if (treePath != null) {
						// The node under the pointer is selected first, because the delete and
						// rename items act on the current selection.
						tree.setSelectionPath(treePath);
						if (fullAccess) {
							popupMenu.show((Component) event.getSource(), event
									.getX(), event.getY());
						}
					}
				}
			}
		});
		// build context menu
		if (fullAccess) {
			popupMenu = new JPopupMenu();
			JMenuItem delItem = new JMenuItem(langBase
					.getString("WEBDAV_DEL_RSRC"));
			delItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					if (resource != null) {
						TreePath path = tree.getSelectionPath();
						if (path != null) {
							DefaultMutableTreeNode nodeToRemove = (DefaultMutableTreeNode) path
									.getLastPathComponent();
							TreePath selectedPath = null;
							TreeNode nodeToSelect = nodeToRemove
									.getParent();

							// try the previous sibling
							nodeToSelect = nodeToRemove
									.getPreviousSibling();
							if (nodeToSelect == null) {
								// try the next sibling
								nodeToSelect = nodeToRemove.getNextSibling();
								if (nodeToSelect == null) {
									nodeToSelect = nodeToRemove.getParent();
								}
							}
							try {
								String deleteUrl = ((RepositoryTreeNode) nodeToRemove)
										.getResourcePath();
								if (!deleteUrl.endsWith("/")) {
									// The resource path gets a trailing slash before it is passed
									// to delete.
									deleteUrl = deleteUrl + "/";
								}
								resource.delete(deleteUrl);
								String urlPrefix = resource.getBaseUrl();
								Enumeration enumeration = nodeToRemove
										.breadthFirstEnumeration();
								// Cached entries are keyed by the base URL plus each leaf's
								// resource path, and every leaf under the deleted node is dropped
								// from the cache.
								while (enumeration.hasMoreElements()) {
									DefaultMutableTreeNode element = (DefaultMutableTreeNode) enumeration
											.nextElement();
									if (element.isLeaf()) {
										repositoryManager
												.getResourceCache()
												.remove(
														urlPrefix
																+ (((RepositoryTreeNode) element)
																		.getResourcePath()));
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							// Selection moves before the node is removed. The node is removed from
							// the view even when the delete threw.
							if (nodeToSelect != null) {
								TreeNode[] nodes = treeModel
										.getPathToRoot(nodeToSelect);
								selectedPath = new TreePath(nodes);
								tree.scrollPathToVisible(selectedPath);
								tree.setSelectionPath(selectedPath);
							}
							// remove from view
							treeModel.removeNodeFromParent(nodeToRemove);

							return;
						}
					}
				}
			});
			JMenuItem renameItem = new JMenuItem(langBase
					.getString("WEBDAV_RNM_RSRC"));
			renameItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					if (tree.getSelectionPath() == null) {
						return;
					}
					tree.startEditingAtPath(tree.getSelectionPath());
				}
			});

			popupMenu.add(delItem);
			popupMenu.add(renameItem);
			tree.add(popupMenu);
		}

		JScrollPane scrollPane = new JScrollPane(tree);
		scrollPane.setPreferredSize(new Dimension(230, 200));
		treePanel.add(scrollPane);

		// Load last selection
		try {
			if (repositoryManager.getSettings().getProperty(
					"repositorydlg" + type.toLowerCase()) != null) {
				String selection = repositoryManager.getSettings().getProperty(
						"repositorydlg" + type.toLowerCase());
				DefaultMutableTreeNode aNode = findNode(
						(DefaultMutableTreeNode) tNode, selection);
				if (aNode != null) {
					tree.setSelectionPath(new TreePath(aNode.getPath()));
					tree.scrollPathToVisible(new TreePath(aNode.getPath()));
				} else {
					tree.setSelectionPath(new TreePath(
							((DefaultMutableTreeNode) tNode).getPath()));
				}
			}
		} catch (Exception e) {
		}

		imagePanel.add(new JLabel(" "
				+ langBase.getString("UPLOADOBJDLG_OBJECTPREVIEW")), "North");
		imageLabel.setHorizontalAlignment(JLabel.CENTER);
		imageLabel.setPreferredSize(new Dimension(200, 150));
		imageLabel.setBorder(BorderFactory.createLoweredBevelBorder());
		imagePanel.add(imageLabel, "Center");

		sizesValuePanel.add(fileSizeLabel, "North");
		sizesValuePanel.add(imageSizeLabel, "Center");
		sizesPanel.add(sizesValuePanel);

		previewPanel.add(imagePanel, "Center");
		previewPanel.add(sizesPanel, "South");

		JButton button = new JButton(langBase.getString("BTN_OK"));
		button.addActionListener(this);
		buttonPanel.add(button);

		button = new JButton(langBase.getString("BTN_CANCEL"));
		button.addActionListener(this);
		buttonPanel.add(button);

		GridBagConstraints g = new GridBagConstraints();
		g.gridwidth = GridBagConstraints.REMAINDER;
		g.fill = GridBagConstraints.BOTH;
		g.weightx = g.weighty = 1.0;
		// In split mode the preview panel is placed beside the tree. Otherwise only the tree is
		// added, and the preview and size labels are never shown.
		if (useSplit) {
			JSplitPane splitPane = new JSplitPane(
					JSplitPane.HORIZONTAL_SPLIT, treePanel, previewPanel);
			splitPane.setOneTouchExpandable(true);
			splitPane.setDividerLocation(150);
			mainPanel.add(splitPane, g);
		} else {
			mainPanel.add(treePanel, g);
		}

		g.weighty = 0;
		mainPanel.add(buttonPanel, g);

		if (fullAccess) {
			JLabel contextLabel = new JLabel(langBase
					.getString("CONTEXTMENU_HINT"));
			contextLabel.setBorder(BorderFactory.createLoweredBevelBorder());
			g.fill = GridBagConstraints.HORIZONTAL;
			mainPanel.add(contextLabel, g);
		}

		return mainPanel;
	}

	static class RepositoryTreeModel extends DefaultTreeModel {

		private final RepositoryDialog owner;

		RepositoryTreeModel(RepositoryDialog repositoryDialog,
				TreeNode treeNode) {
			super(treeNode);
			owner = repositoryDialog;
		}

		/**
		 * Compares the new value with the user object of every child of the edited node's parent,
		 * including the edited node itself.
		 */
		private boolean containsChildNamed(TreePath treePath, Object object) {
			DefaultMutableTreeNode parent = (DefaultMutableTreeNode) treePath
					.getParentPath().getLastPathComponent();

			if (parent.getChildCount() >= 0) {
				for (Enumeration children = parent
						.children(); children.hasMoreElements();) {
					DefaultMutableTreeNode child = (DefaultMutableTreeNode) children
							.nextElement();
					if (child.getUserObject().equals(object)) {
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * A rename to a name that a sibling already has, or with no resource, is dropped.
		 * Otherwise the resource is moved to the new name in the same folder. For example,
		 * "docs/a.png" becomes "docs/a.png/", then "docs/", then "docs/b.png". The tree label is
		 * updated even when the move throws.
		 */
		public void valueForPathChanged(TreePath path, Object newValue) {
			// If the new value has been used already, we don't want to rename.
			if (!containsChildNamed(path, newValue)
					&& owner.resource != null) {
				// The node is taken from the tree's current selection, not from the path argument.
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) owner.tree
						.getSelectionPath().getLastPathComponent();
				try {
					String source = ((RepositoryTreeNode) node).getResourcePath();
					if (!source.endsWith("/")) {
						source = source + "/";
					}
					String trimmed = source.substring(0, source.lastIndexOf("/"));
					String tempDest = trimmed.substring(0, trimmed
							.lastIndexOf("/") + 1);
					String dest = tempDest + newValue.toString();

					owner.resource
							.move(source, dest);
				} catch (Exception e) {
					e.printStackTrace();
				}
				super.valueForPathChanged(path, newValue);
			} else {
				return;
			}
		}
	}

	static class RepositoryTree extends JTree {

		private final RepositoryDialog owner;

		RepositoryTree(RepositoryDialog repositoryDialog) {
			super();
			owner = repositoryDialog;
		}

		RepositoryTree(RepositoryDialog repositoryDialog,
				DefaultTreeModel treeModel) {
			super(treeModel);
			owner = repositoryDialog;
		}

		/**
		 * Editing is allowed only when the type's config exists and its "fullaccess" entry is
		 * true.
		 */
		public boolean isPathEditable(TreePath path) {
			if (owner.repositoryManager.getRepositoryConfig(owner.type) != null
					&& ((Boolean) owner.repositoryManager.getRepositoryConfig(owner.type)
							.get("fullaccess")).booleanValue()) {
				return true;
			} else {
				return false;
			}
		}
	}

}
