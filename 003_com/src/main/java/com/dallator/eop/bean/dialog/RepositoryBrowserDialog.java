/*
 * Browses a resource tree for one type, taken from EditorSettings.getNode, and turns the selected
 * leaf into a full URL under the configured base URL. It also previews the leaf's image, with its
 * file size and pixel size, in a background thread. valueChanged rebuilds selectedUrl on each
 * selection, OK or a double-click calls saveSelection, which stores the path in the preferences
 * and closes the dialog, and the caller then reads resolveSelectedUrl. Cancel, Escape and closing
 * the window clear the URL. When the type's table has "fullaccess" set, nodes can be renamed
 * inline and deleted through a popup menu, and both changes are forwarded to the ResourceSource.
 * The last selection is restored on open from the "repositorydlg" preference for the type.
 */
package com.dallator.eop.bean.dialog;

import com.dallator.eop.bean.tabs.TitledItem;
import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.editor.ResourceSource;
import com.dallator.eop.editor.util.LangBase;
import com.dallator.eop.editor.util.UrlResolver;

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
import javax.swing.ActionMap;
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
import javax.swing.SwingConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class RepositoryBrowserDialog extends JDialog implements ActionListener, TreeSelectionListener
{
	JTree tree;
	JLabel previewLabel, fileSizeLabel, imageSizeLabel;
	/**
	 * Holds the full URL of the selected leaf. It is empty when a folder is selected, when nothing
	 * is selected, or after a cancel.
	 */
	String selectedUrl;
	Hashtable cache = new Hashtable();
	EditorSettings document = null;
	LangBase lang = null;
	/**
	 * When true, the tree and the preview sit side by side in a split pane; otherwise only the
	 * tree is shown.
	 */
	boolean split = false;
	String type = null;
	/**
	 * Comes from the table's "url" entry and is the prefix of every selectedUrl.
	 */
	String baseUrl = null;
	/**
	 * Assigned only after buildPanel, so the popup and rename handlers read it when they fire, not
	 * when they are built.
	 */
	ResourceSource repository = null;
	DefaultTreeModel treeModel;
	JPopupMenu popupMenu;
	/**
	 * Remembers whether the mouse press was the popup trigger, because some platforms report the
	 * trigger on press and others on release.
	 */
	boolean popupPending = false;
	boolean fullAccess = false;

	public RepositoryBrowserDialog( String type, EditorSettings document,
			LangBase lang, JDialog parent, String title, boolean modal, boolean split )
	{
		super( parent, title, modal );
		addWindowListener( new WindowAdapter()
		{
			public void windowClosing( WindowEvent event )
			{
				selectedUrl = "";
				RepositoryBrowserDialog.this.dispose();
			}
		} );

		this.document = document;
		this.lang = lang;
		this.split = split;
		this.type = type;
		this.previewLabel = new JLabel();
		this.fileSizeLabel = new JLabel( lang.getString( "FILE_SIZE" ) );
		this.imageSizeLabel = new JLabel( lang.getString( "IMAGE_SIZE" ) );

		getContentPane().setLayout( new BorderLayout() );
		// Both values are read in one try block, so a missing table or a missing or non-Boolean
		// "fullaccess" entry leaves fullAccess false. This must happen before buildPanel, which
		// decides from fullAccess whether to build the popup menu.
		try
		{
			baseUrl = (String) document.loadTable( type ).get( "url" );
			fullAccess = ( (Boolean) document.loadTable( type ).get( "fullaccess" ) ).booleanValue();
		}
		catch (Exception e)
		{
			//ignore
		}

		JPanel mainPanel = buildPanel();
		getContentPane().add( mainPanel );

		//Set spell handler if available
		repository = document.getSpellHandler( type );

		pack();
	}

	/**
	 * The selected Url contains the base URL and thus only full URLs
	 * can originate from this dialog. If they need to be relativised
	 * prior to being returned to the caller, they are transformed
	 * appropriately
	 * @return selectedUrl The path to the selected asset (relative or full)
	 */
	public String resolveSelectedUrl()
	{
		if ( selectedUrl == null || selectedUrl.length() < 1)
		{
			return "";
		}
		// Only the six editor-element types with a non-empty "baseurl" are made relative. If
		// anything fails, such as a malformed URL or a missing table, the full URL is returned
		// unchanged.
		try
		{
			String baseStr = (String) document.loadTable( type ).get( "baseurl" );
			if ( baseStr != null
					&& ! baseStr.equals( "" )
					&& ( type.equals( "IMAGE" )
							|| type.equals( "IMAGEPROPERTIES" )
							|| type.equals( "OBJECT" )
							|| type.equals( "OBJECTPROPERTIES" )
							|| type.equals( "LINK" )
							|| type.equals( "LINKPROPERTIES" ) ) )
			{
				//relativise if a base URL is configured & we're dealing with a dialog which deals with editor elements (img/object/anchor)
				selectedUrl = UrlResolver.relativeUrl( new URI( baseStr ).normalize().toURL(), new URL( selectedUrl ) );
			}
		}
		catch ( Exception e ) {}
		return selectedUrl;
	}

	private void saveSelection()
	{
		TreePath path = tree.getSelectionPath();
		if ( path == null )
		{
			dispose();
			return;
		}
		// Joins node names from the root with commas, adding a comma after each non-leaf node. For
		// example, root "Images" > "icons" > leaf "a.png" gives "Images,icons,a.png", and
		// selecting the folder gives "Images,icons,". String.split drops the trailing empty part,
		// so findNode reads both forms.
		String convertedPath = "";
		for ( int i = 0; i < path.getPathCount(); i++ )
		{
			convertedPath += path.getPath()[i].toString();
			if ( i < path.getPathCount() && ! ( (TreeNode) path.getPathComponent( i ) ).isLeaf() )
			{
				convertedPath += ",";
			}
		}
		try
		{
			// Failures while storing the preference are ignored, and the dialog closes either way.
			document.getPreferences().setProperty( "repositorydlg" + type.toLowerCase(),
					convertedPath );
			document.applyCurrentPreferences();
		}
		catch ( Exception e ) {}
		dispose();
	}

	public void valueChanged( TreeSelectionEvent event )
	{
		TreePath path = tree.getSelectionPath();
		selectedUrl = "";
		if ( path != null )
		{
			Object[] objs = path.getPath();
			TitledItem item =  (TitledItem) path.getLastPathComponent();
			objs[objs.length - 1] = item.getName();
			for ( int i = 1; i < objs.length; i++ )
			{
				selectedUrl += objs[i].toString();
				if ( i < objs.length && ! ( (DefaultMutableTreeNode) path.getPathComponent( i ) ).isLeaf() )
				{
					selectedUrl += "/";
				}
			}
		}
		// Only a leaf yields a URL; selecting a folder clears it, so OK then returns an empty
		// string.
		if ( tree.getLastSelectedPathComponent() != null
				&& ( (TreeNode) tree.getLastSelectedPathComponent() ).isLeaf() )
		{
			if (baseUrl.endsWith( "/" ))
			{
				selectedUrl = baseUrl + selectedUrl;
			}
			else
			{
				selectedUrl = baseUrl + "/" + selectedUrl;
			}

			//Thread which will update preview image each time a different image is selected
			(new Thread()
			{
				public void run()
				{
					if (document.getSpellHandler( type ) != null)
					{
						try
						{
							synchronized ( document.getSpellHandler( type ) )
							{
								DecimalFormat formatter = new DecimalFormat("0.0");
								String size = "";
								ResourceSource repository = document.getSpellHandler( type );
								// setName receives the URL's path part, and getImage and getSize
								// then refer to that resource.
								repository.setName( new URL( selectedUrl ).getPath() );
								tree.repaint();
								Image image = repository.getImage();
								// The height is checked first. An image taller than 150 is scaled
								// to a height of 150 with its aspect ratio kept (-1), so 300x300
								// becomes 150x150. Otherwise an image wider than 200 is scaled to
								// a width of 200, so 400x100 becomes 200x50.
								if ( image.getHeight( null ) > 150 )
								{
									previewLabel.setIcon( new ImageIcon( image.getScaledInstance( -1, 150, Image.SCALE_DEFAULT ) ) );
								}
								else if ( image.getWidth( null ) > 200 )
								{
									previewLabel.setIcon( new ImageIcon( image.getScaledInstance( 200, -1, Image.SCALE_DEFAULT ) ) );
								}
								else
								{
									previewLabel.setIcon( new ImageIcon( image ) );
								}
								// The size is divided by 1024 and shown with one decimal, so 2560
								// gives "2.5".
								size = formatter.format(repository.getSize()/1024.0);
								fileSizeLabel.setText( lang.getString( "FILE_SIZE" ) + " : " + size+"" );
								String width = Integer.toString( image.getWidth( null ) );
								String height = Integer.toString( image.getHeight( null ) );
								imageSizeLabel.setText( lang.getString( "IMAGE_SIZE" ) + " : " + width + "" + height );
							}
						}
						catch ( Exception e )
						{
							e.printStackTrace();
						}
					}
				}
			}).start();
		}
		else
		{
			selectedUrl = "";
		}
	}

	protected JRootPane createRootPane()
	{
		JRootPane rootPane = new JRootPane();
		// Escape is bound in the window-wide input map so it works whichever component has focus.
		// Like Cancel, it clears the selection.
		KeyStroke stroke = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
		InputMap inputMap = rootPane.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW );
		inputMap.put( stroke, "dispose" );
		ActionMap actionMap = rootPane.getActionMap();
		actionMap.put( "dispose", new AbstractAction()
		{
			public void actionPerformed( ActionEvent event )
			{
				selectedUrl = "";
				RepositoryBrowserDialog.this.dispose();
			}
		} );
		return rootPane;
	}

	public void actionPerformed( ActionEvent event )
	{
		if ( event.getActionCommand().equalsIgnoreCase( lang.getString( "BTN_OK" ) ) )
		{
			// Commits a rename that is still in progress, so the new name reaches
			// valueForPathChanged before the path is saved.
			if ( tree.getCellEditor() != null )
			{
				tree.getCellEditor().stopCellEditing();
			}
			saveSelection();
		}
		else
		{
			selectedUrl = "";
			dispose();
		}
	}

	private DefaultMutableTreeNode findNode( DefaultMutableTreeNode parent, String crumbs )
	{
		// Reads crumbs in the format saveSelection writes. The first part must equal the root's
		// string, and each further part selects the first child whose string matches. The method
		// returns null as soon as a part has no match.
		String[] parts = crumbs.split( ",");
		DefaultMutableTreeNode currentNode = parent;
		if ( ! parts[0].equals( parent.toString() ) ) return null;

		for ( int i = 1; i < parts.length; i++ )
		{
			Enumeration e = currentNode.children();
			DefaultMutableTreeNode tempNode = null;
			while ( e.hasMoreElements() )
			{
				tempNode = (DefaultMutableTreeNode) e.nextElement();
				if ( tempNode.toString().equals( parts[i] ) )
				{
					currentNode = tempNode;
					break;
				}
			}
			// tempNode is null when the node has no children, and currentNode differs from
			// tempNode when the loop ended without a match.
			if ( tempNode == null || currentNode != tempNode )
			{
				return null;
			}
		}
		return currentNode;
	}

	private JPanel buildPanel()
	{
		JPanel mainPanel = new JPanel( new GridBagLayout() );
		JPanel imagePanel = new JPanel( new BorderLayout( 2, 2 ) );
		JPanel treePanel = new JPanel( new BorderLayout() );
		JPanel buttonPanel = new JPanel();
		JPanel previewPanel = new JPanel( new BorderLayout() );
		JPanel previewSizeInfoPanel = new JPanel( new BorderLayout() );
		JPanel labelsPanel = new JPanel( new BorderLayout( 2, 2 ) );

		previewSizeInfoPanel.setBorder( BorderFactory.createEtchedBorder() );
		labelsPanel.setBorder( BorderFactory.createEmptyBorder( 2, 2, 2, 2 ) );

		TreeNode root = document.getNode( type );
		treeModel = new RepositoryTreeModel( root );
		tree = new RepositoryTree();
		// When the settings have no node for this type, the tree is built without the repository
		// model.
		if ( root != null )
		{
			tree = new RepositoryTree( treeModel );
		}
		// Editing is switched on here, but RepositoryTree.isPathEditable allows it only with full
		// access.
		tree.setEditable( true );
		tree.addTreeSelectionListener( this );
		tree.addMouseListener( new MouseAdapter()
		{
			public void mouseClicked( MouseEvent e )
			{
				// A double-click on a node saves and closes, like OK.
				if ( e.getClickCount() > 1 )
				{
					if ( tree.getPathForLocation( e.getX(), e.getY() ) != null )
					{
						saveSelection();
					}
				}
			}
			public void mousePressed( MouseEvent e )
			{
				popupPending = e.isPopupTrigger();
			}
			public void mouseReleased( MouseEvent e )
			{
				// The right-clicked node is selected first so the menu acts on it. The menu is
				// shown only with full access.
				if ( ( e.isPopupTrigger() || popupPending ) && e.getSource() instanceof JTree )
				{
					TreePath path = tree.getPathForLocation( e.getX(), e.getY() );
					if ( path != null )
					{
						tree.setSelectionPath( path );
						if ( fullAccess )
						{
							popupMenu.show( (Component) e.getSource(), e.getX(), e.getY() );
						}
					}
				}
			}
		} );

		if (fullAccess)
		{
			popupMenu = new JPopupMenu();
			JMenuItem deleteItem = new JMenuItem( lang.getString( "" ) );
			deleteItem.addActionListener( new ActionListener()
			{
				public void actionPerformed( ActionEvent ae )
				{
					if (repository != null)
					{
						if ( tree.getSelectionPath() == null )
						{
							return;
						}
						// Picks the node to select after the deletion: the previous sibling, else
						// the next sibling, else the parent.
						DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) tree.getSelectionPath().getLastPathComponent();
						TreeNode parent = selectedNode.getParent();
						TreeNode node = selectedNode.getPreviousSibling();
						if (node == null)
						{
							node = selectedNode.getNextSibling() == null ? parent : selectedNode.getNextSibling();
						}
						//fetch full directory to be deleted recursively
						try {
							// The item's description, with a trailing "/" added, is passed to
							// setPath, and getPath gives the prefix. Every leaf in the subtree,
							// visited breadth-first and including the node itself when it is a
							// leaf, has its setting removed under that prefix plus its own
							// description.
							String path = ( (TitledItem) selectedNode ).getDescription();
							if ( ! path.endsWith( "/" ) )
							{
								path = path + "/";
							}
							repository.setPath(path);
							String prefix = repository.getPath();
							Enumeration e = selectedNode.breadthFirstEnumeration();
							while ( e.hasMoreElements() )
							{
								DefaultMutableTreeNode aNode = (DefaultMutableTreeNode) e.nextElement();
								if ( aNode.isLeaf() )
								{
									document.getCore().removeSetting( prefix + ( (TitledItem) aNode ).getDescription() );
								}
							}
						}
						catch ( Exception e )
						{
							e.printStackTrace();
						}
						// The selection moves before the node is removed so it does not stay on a
						// node that is gone.
						if (node != null)
						{
							TreeNode[] nodes = treeModel.getPathToRoot(node);
							TreePath currentSelection = new TreePath(nodes);
							tree.scrollPathToVisible( currentSelection );
							tree.setSelectionPath( currentSelection );
						}
						// The node is removed from the tree even if removing its settings threw.
						treeModel.removeNodeFromParent(selectedNode);
					}
				}
			} );
			JMenuItem renameItem = new JMenuItem( lang.getString( "" ) );
			renameItem.addActionListener( new ActionListener()
			{
				public void actionPerformed( ActionEvent ae )
				{
					if ( tree.getSelectionPath() == null )
					{
						return;
					}
					// Opens the inline editor. The typed name is committed through
					// RepositoryTreeModel.valueForPathChanged.
					tree.startEditingAtPath( tree.getSelectionPath() );
				}
			} );

			popupMenu.add( deleteItem );
			popupMenu.add( renameItem );
			tree.add( popupMenu );
		}
		JScrollPane treeScrollPane = new JScrollPane( tree );
		treeScrollPane.setPreferredSize( new Dimension( 230, 200 ) );
		treePanel.add( treeScrollPane );

		try
		{
			// Restores the previous selection, falling back to the root when the stored crumbs no
			// longer match. Any exception, such as a null root, is ignored.
			if ( document.getPreferences().getProperty( "repositorydlg" + type.toLowerCase() ) != null )
			{
				String crumbs = document.getPreferences().getProperty( "repositorydlg" + type.toLowerCase() );
				DefaultMutableTreeNode actualNode = findNode( (DefaultMutableTreeNode) root, crumbs );
				if ( actualNode != null )
				{
					tree.setSelectionPath( new TreePath( actualNode.getPath() ) );
					tree.scrollPathToVisible( new TreePath( actualNode.getPath() ) );
				}
				else
				{
					tree.setSelectionPath( new TreePath( ( (DefaultMutableTreeNode) root ).getPath() ) );
				}
			}
		}
		catch ( Exception e ) {}


		previewPanel.add( new JLabel( " " + lang.getString( "UPLOADOBJDLG_OBJECTPREVIEW" ) ), BorderLayout.NORTH );
		previewLabel.setHorizontalAlignment( SwingConstants.CENTER );
		previewLabel.setPreferredSize( new Dimension( 200, 150 ) );
		previewLabel.setBorder( BorderFactory.createLoweredBevelBorder() );
		previewPanel.add( previewLabel, BorderLayout.CENTER );
		labelsPanel.add( fileSizeLabel, BorderLayout.NORTH );
		labelsPanel.add( imageSizeLabel, BorderLayout.CENTER );
		previewSizeInfoPanel.add( labelsPanel );

		imagePanel.add( previewPanel, BorderLayout.CENTER );
		imagePanel.add( previewSizeInfoPanel, BorderLayout.SOUTH );

		JButton button = new JButton( lang.getString( "BTN_OK" ) );
		button.addActionListener( this );
		buttonPanel.add( button );

		button = new JButton( lang.getString( "BTN_CANCEL" ) );
		button.addActionListener( this );
		buttonPanel.add( button );

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.weighty = 1.0;
		constraints.weightx = 1.0;
		if ( split )
		{
			JSplitPane splitPane = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, treePanel, imagePanel );
			splitPane.setOneTouchExpandable( true );
			splitPane.setDividerLocation( 150 );
			mainPanel.add( splitPane, constraints );
		}
		else
		{
			mainPanel.add( treePanel, constraints );
		}
		// The button row gets no extra vertical space; the tree area takes all of it.
		constraints.weighty = 0.0;
		mainPanel.add( buttonPanel, constraints );

		if (fullAccess)
		{
			JLabel contextMenuHint = new JLabel( lang.getString( "CONTEXTMENU_HINT" ) );
			contextMenuHint.setBorder( BorderFactory.createLoweredBevelBorder() );
			constraints.fill = GridBagConstraints.HORIZONTAL;
			mainPanel.add( contextMenuHint, constraints );
		}
		return mainPanel;
	}

	class RepositoryTreeModel extends DefaultTreeModel
	{
		RepositoryTreeModel( TreeNode tree )
		{
			super( tree );
		}

		/**
		 * Returns true when any child of the parent, including the edited node itself, already has
		 * the new value. Renaming to the current name or to a sibling's name is therefore refused.
		 */
		private boolean isSiblingValue( TreePath path, Object newValue )
		{
			TreePath parentPath = path.getParentPath();
			DefaultMutableTreeNode parent = (DefaultMutableTreeNode) parentPath.getLastPathComponent();

			if ( parent.getChildCount() >= 0 )
			{
				Enumeration e = parent.children();
				while ( e.hasMoreElements() )
				{
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
					if ( node.getUserObject().equals( newValue ) )
					{
						return true;
					}
				}
			}
			return false;
		}

		public void valueForPathChanged( TreePath path, Object newValue )
		{
			// When the rename is refused, or there is no repository, the node keeps its old name.
			if (isSiblingValue(path, newValue) || repository == null)
				return;

			DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getSelectionPath().getLastPathComponent();
			try
			{
				String path1 = ( (TitledItem) node ).getDescription();
				if ( ! path1.endsWith( "/" ) )
				{
					path1 = path1 + "/";
				}
				// Derives the new path by replacing the last segment. For example, "img/old"
				// becomes "img/old/", then tmpPath1 is "img/old" and tmpPath2 is "img/", so a new
				// name "new" gives "img/new".
				String tmpPath1 = path1.substring( 0, path1.lastIndexOf( "/" ) );
				String tmpPath2 = tmpPath1.substring( 0, tmpPath1.lastIndexOf( "/" ) + 1 );
				String newPath = tmpPath2 + newValue.toString();
				repository.setEntry( path1, newPath );
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
			// The tree model takes the new name even if the repository call threw.
			super.valueForPathChanged( path, newValue );
		}
	}

	class RepositoryTree extends JTree
	{
		RepositoryTree() {}
		RepositoryTree( DefaultTreeModel treeModel )
			{
				super( treeModel );
			}
		public boolean isPathEditable( TreePath path )
		{
			// Rereads the type's table on every call. Boolean.TRUE.equals treats a missing
			// "fullaccess" entry as false, so editing is allowed only when the flag is true.
			if (document.loadTable( type ) != null && Boolean.TRUE.equals( document.loadTable( type ).get( "fullaccess" ) ))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}
}
