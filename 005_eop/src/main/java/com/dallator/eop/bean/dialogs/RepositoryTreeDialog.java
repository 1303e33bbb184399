/*
 * Lets the user pick an entry from a repository tree and turns the selection into a URL,
 * optionally previewing the image with its file size and dimensions. The constructor reads the
 * type's "url" entry as baseUrl and calls buildPanel, which builds the tree from
 * repository.getNode and reselects the path saved from the last use. Each selection runs
 * valueChanged, which builds selectedUrl from the node texts, prefixes baseUrl for leaves and
 * loads a preview on a background thread. OK stores the comma-joined path under "repositorydlg"
 * plus the lower-case type. Cancel, Escape and closing the window clear selectedUrl, so a later
 * resolveUrl call returns "".
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.app.EditorSettings;
import com.dallator.eop.bean.editor.TextProvider;
import com.dallator.eop.editor.CachedResource;
import com.dallator.eop.editor.util.LangBase;
import com.dallator.eop.editor.util.UrlUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class RepositoryTreeDialog extends javax.swing.JDialog
    implements ActionListener, javax.swing.event.TreeSelectionListener
{


    JTree tree;
    JLabel previewLabel;
    JLabel fileSizeLabel;
    JLabel imageSizeLabel;

    /**
     * An empty string means nothing is selected or the dialog was cancelled; resolveUrl returns ""
     * in that case.
     */
    String selectedUrl;

    Hashtable cache = new Hashtable();

    EditorSettings repository = null;
    LangBase langBase = null;

    boolean showPreview = false;
    String repositoryType = null;
    /**
     * Taken from the type's "url" table entry; it stays null if loading the table throws.
     */
    String baseUrl = null;


    public RepositoryTreeDialog( String type, EditorSettings repositories, LangBase lb, JDialog owner, String title, boolean modal, boolean showPrev )
    {
        super( owner, title, modal );

        final WindowListener win = new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                // Closing the window counts as a cancel, so resolveUrl returns "".
                selectedUrl = "";
                dispose();
            }
        };

        addWindowListener( win );

        repository = repositories;
        langBase = lb;
        showPreview = showPrev;
        repositoryType = type;

        previewLabel = new JLabel();
        fileSizeLabel = new JLabel( langBase.getString( "FILE_SIZE" ) );
        imageSizeLabel = new JLabel( langBase.getString( "IMAGE_SIZE" ) );

        getContentPane().setLayout(new BorderLayout());

        try {
            baseUrl = (String) repository.loadTable( type ).get("url");
        } catch (Exception e2) {
        }

        JPanel tabFileSelect = buildPanel();


        getContentPane().add(tabFileSelect);

        pack();
    }



    /**
     * Any exception while resolving leaves selectedUrl unchanged; the last path segment is then
     * always rewritten by appendSelectedName.
     */
    public String resolveUrl()
    {
        if ((selectedUrl == null) || (selectedUrl.length()<1)) return "";

        // Media repositories with a base URL get the selection resolved against it

        try {

            String tableBaseUrl = (String) repository.loadTable(repositoryType).get("baseurl");

            if ((tableBaseUrl != null) && (!tableBaseUrl.equals("")))
            {
                // Only these six media types are resolved against "baseurl"; other types keep
                // selectedUrl as valueChanged built it.
                if ((repositoryType.equals("IMAGE")) ||
                    (repositoryType.equals("IMAGEPROPERTIES")) ||
                    (repositoryType.equals("OBJECT")) ||
                    (repositoryType.equals("OBJECTPROPERTIES")) ||
                    (repositoryType.equals("LINK")) ||
                    (repositoryType.equals("LINKPROPERTIES"))
                )
                {

                    // Normalizing removes "." and ".." segments from the base before
                    // UrlUtil.resolve combines it with the selection.
                    URL urlUrl = new java.net.URI(tableBaseUrl).normalize().toURL();
                    URL resolvedUrl = new java.net.URL(selectedUrl);
                    selectedUrl = UrlUtil.resolve( urlUrl, resolvedUrl );

                }
            }
        } catch (Exception e1) {
        }

        return appendSelectedName(selectedUrl);
    }



    public void valueChanged(TreeSelectionEvent e)
    {

        // Builds a relative path from every node except the root. A "/" follows each segment while
        // the text built so far has no dot, so images > logo.png gives "images/" and then
        // "images/logo.png".
        javax.swing.tree.TreePath path = tree.getSelectionPath();

        selectedUrl="";


        if (path != null)
        {
            Object[] tp = path.getPath();
            // The leaf uses the TextProvider's getText rather than toString; the cast requires the
            // last node to implement TextProvider.
            tp[tp.length-1] = ((TextProvider)path.getLastPathComponent()).getText();

            for (int i = 1; i < tp.length; i++)
            {
                selectedUrl = selectedUrl+tp[i].toString();

                if (i<tp.length)
                {
                    if (selectedUrl.indexOf(".") == -1)
                    {
                        selectedUrl = selectedUrl+"/";
                    }
                }
            }
        }

        if (tree.getLastSelectedPathComponent() != null &&
            ((javax.swing.tree.TreeNode)tree.getLastSelectedPathComponent()).isLeaf()
        )
        {

            if (baseUrl.endsWith("/"))
            {
                selectedUrl = baseUrl + selectedUrl;
            }
            else
            {
                selectedUrl = baseUrl + "/" + selectedUrl;
            }

            // Loading runs off the event thread, and the thread reads selectedUrl when it runs,
            // not when it was started.
            new Thread () {
                public void run() {

                    if (repository.getWidget(repositoryType) != null) {
                        try {
                            DecimalFormat df = new DecimalFormat("0.0");

                            String st = "0";

                            CachedResource res = repository.getWidget(repositoryType);
                            // The cached resource is pointed at the path part of the URL only,
                            // without scheme or host.
                            res.setPath(new URL(selectedUrl).getPath());

                            tree.repaint();

                            Image img = res.getImage();

                            // Height is checked first. 400x300 becomes 200x150, and 400x100 (not
                            // taller than 150) is scaled by width to 200x50; -1 keeps the aspect
                            // ratio.
                            if (img.getHeight(null)>150)
                            {
                                previewLabel.setIcon( new ImageIcon( img.getScaledInstance( -1, 150, Image.SCALE_DEFAULT ) ) );
                            }
                            else
                            if (img.getWidth(null)>200)
                            {
                                previewLabel.setIcon( new ImageIcon( img.getScaledInstance( 200, -1, Image.SCALE_DEFAULT ) ) );
                            }
                            else
                            {
                                previewLabel.setIcon( new ImageIcon( img ) );
                            }
                            // Bytes become kilobytes with one decimal, for example 2560 bytes
                            // gives "2.5" KB.
                            String size = df.format((double) (res.getSize())/1024);
                            fileSizeLabel.setText(langBase.getString("FILE_SIZE")+" : "+size+" KB" );
                            String iwidth = Integer.toString( img.getWidth(null) );
                            String iheight = Integer.toString( img.getHeight(null) );
                            imageSizeLabel.setText(langBase.getString("IMAGE_SIZE")+" : "+iwidth+"x"+iheight);

                        } catch (Exception e) {
                            // A failed load is only printed; the labels keep their previous
                            // preview and text.
                            e.printStackTrace();
                        }

                    }
                }
            }.start();

        }
        else
        {
            // a non-leaf node was selected
            selectedUrl = "";
        }
    }


    /**
     * Escape anywhere in the window acts like Cancel, clearing the selection before disposing.
     */
    protected JRootPane createRootPane() {
        JRootPane contentPane = new JRootPane();
        contentPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),"dispose");
        contentPane.getActionMap().put("dispose", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                selectedUrl = "";
                dispose();
            }
        });
        return contentPane;
    }


    public void actionPerformed (ActionEvent e)
    {
        // The OK button is recognised by its action command, which is its localized label,
        // compared without case; every other action is a cancel.
        if (e.getActionCommand().equalsIgnoreCase(langBase.getString("BTN_OK")))
        {
            javax.swing.tree.TreePath path= tree.getSelectionPath();
            String pathString= "";

            if (path != null)
            {
                // Unlike valueChanged, this includes the root and uses commas, giving
                // "Images,icons,a.png". This is the form findNode splits on the next opening.
                for (int i= 0; i < path.getPathCount(); i= i + 1)
                {
                    pathString= pathString + path.getPath()[i].toString();

                    if (i < path.getPathCount())
                    {
                        if (pathString.indexOf(".") == -1)
                        {
                            pathString= pathString + ",";
                        }
                    }
                }

                try {
                    repository.getStoreProperties().setProperty("repositorydlg" + repositoryType.toLowerCase(), pathString);
                    // A save failure is ignored and the dialog still closes with the selection
                    // kept.
                    repository.saveProperties();
                }
                catch (Exception ex) {
                }
            }

            dispose();
        }
        else
        {
            selectedUrl = "";
            dispose();
        }
    }


    private String appendSelectedName( String repositoryUrl )
    {
        // The owner's trimmed encoding is used when it is non-blank; otherwise UTF-8 is used.
        String encoding = repository.getOwner().getEncoding() != null && repository.getOwner().getEncoding().trim().length() > 0 ?
                repository.getOwner().getEncoding().trim() :
                "UTF-8";

        try {

            javax.swing.tree.TreePath path = tree.getSelectionPath();
            String s = "";

            if ( path != null )
            {
                s = java.net.URLEncoder.encode( ( (TextProvider) path.getLastPathComponent() ).getText(), encoding );
            }

            /* URLEncoder encodes spaces as '+'; write them as %20 instead */

            StringBuffer correctEncode = new StringBuffer();
            // URLEncoder writes a literal '+' as %2B, so every '+' left here stands for a space
            // and becomes %20: "my file.png" gives "my%20file.png".
            for( int i=0; i<s.length(); i++ )
            {
                if( s.charAt(i) == '+' )
                    correctEncode.append( "%20" );
                else
                    correctEncode.append( s.charAt(i) );
            }
            s = correctEncode.toString();

            // Keeps everything up to the last '/' and replaces the rest with the encoded leaf
            // name. With no slash, lastIndexOf gives -1 and only the name remains; with no
            // selection the URL ends at its last slash.
            repositoryUrl = repositoryUrl.substring( 0, repositoryUrl.lastIndexOf("/") + 1 );
            repositoryUrl = repositoryUrl.concat( s );
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        return repositoryUrl;
    }

       /**
        * Walks down from root by comparing each comma-separated name with the children's toString,
        * taking the first match. It returns null when the first name is not the root or any later
        * name has no matching child.
        */
       private DefaultMutableTreeNode findNode(DefaultMutableTreeNode root, String path)
       {
           String[] names = path.split(",");

           DefaultMutableTreeNode node = root;

           if (!names[0].equals(root.toString()))
           {
               return null;
           }

           for (int i=1; i<names.length; i++)
           {
               java.util.Enumeration children = node.children();

               DefaultMutableTreeNode next = null;

               while (children.hasMoreElements())
               {
                   next = (DefaultMutableTreeNode)children.nextElement();

                   if (next.toString().equals(names[i]))
                   {
                       node = next;
                       break;
                   }
               }

               // next is null when the node has no children, and differs from node when the
               // children were scanned without a match.
               if ((next == null) ||
                   (node != next))
               {
                   return null;
               }
           }

           return node;
       }


    private JPanel buildPanel()
    {
        JPanel tab2 = new javax.swing.JPanel(new BorderLayout( 2, 2 ));
        JPanel tab3 = new javax.swing.JPanel(new BorderLayout( 2, 2 ));
        JPanel pathPanelContainer = new javax.swing.JPanel(new BorderLayout());
        JPanel buttonPanel = new javax.swing.JPanel();
        JPanel panel3 = new JPanel(new BorderLayout());
        JPanel panel4 = new JPanel(new BorderLayout());
        JPanel panel5 = new JPanel(new BorderLayout(2,2));

        panel4.setBorder( BorderFactory.createEtchedBorder() );
        panel5.setBorder( BorderFactory.createEmptyBorder(2, 2, 2, 2) );

        TreeNode root = repository.getNode( repositoryType );

        tree = new javax.swing.JTree();

        // The repository's own tree is used only when it has a node for this type.
        if (root != null)
            tree = new javax.swing.JTree( root );

        // The listener is added before the saved selection is restored, so restoring fills
        // selectedUrl and starts a preview as a click would.
        tree.addTreeSelectionListener(this);

        javax.swing.JScrollPane scroll = new javax.swing.JScrollPane( tree );
        scroll.setPreferredSize(new Dimension( 230, 200 ));
        pathPanelContainer.add( scroll );

        // select file in tree last used
        try {
            String path = repository.getStoreProperties().getProperty("repositorydlg"+repositoryType.toLowerCase());

            if (path != null)
            {
                // A root that is null or not a DefaultMutableTreeNode throws here, and the catch
                // below skips restoring.
                DefaultMutableTreeNode node = findNode((DefaultMutableTreeNode) root,path);

                if (node != null)
                {
                    tree.setSelectionPath(new TreePath(node.getPath()));
                    tree.scrollPathToVisible( new TreePath(node.getPath()) );
                }
                else
                {
                    // A saved path that no longer matches the tree falls back to selecting the
                    // root.
                    tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) root).getPath()));
                }
            }
        }
        catch (Exception ex) {
        }


        panel3.add(new JLabel(" "+langBase.getString("UPLOADOBJDLG_OBJECTPREVIEW")), BorderLayout.NORTH);
        previewLabel.setHorizontalAlignment(SwingConstants.CENTER );
        previewLabel.setPreferredSize( new Dimension(200,150) );
        previewLabel.setBorder( BorderFactory.createLoweredBevelBorder() );
        panel3.add(previewLabel, BorderLayout.CENTER);
        panel5.add(fileSizeLabel, BorderLayout.NORTH);
        panel5.add(imageSizeLabel, BorderLayout.CENTER);
        panel4.add(panel5);
        tab3.add(panel3, BorderLayout.CENTER);
        tab3.add(panel4, BorderLayout.SOUTH);


        javax.swing.JButton okButton= new javax.swing.JButton( langBase.getString( "BTN_OK" ) );
        okButton.addActionListener(this);
        buttonPanel.add(okButton);

        javax.swing.JButton cancelButton= new javax.swing.JButton( langBase.getString( "BTN_CANCEL" ) );
        cancelButton.addActionListener(this);
        buttonPanel.add(cancelButton);


        // The preview area is laid out only when requested, but leaf selections still start the
        // preview thread either way.
        if (showPreview)
        {
            JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, pathPanelContainer, tab3);

            splitPane.setOneTouchExpandable(true);
            splitPane.setDividerLocation(150);

            tab2.add(splitPane, BorderLayout.CENTER );
            tab2.add(buttonPanel, BorderLayout.SOUTH);
        }
        else
        {

            tab2.add(pathPanelContainer, BorderLayout.CENTER );
            tab2.add(buttonPanel, BorderLayout.SOUTH);
        }

        return tab2;
    }


}
