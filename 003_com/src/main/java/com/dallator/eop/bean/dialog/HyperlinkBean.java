/*
 * Shows a modal Swing dialog for inserting or editing a hyperlink and returns whether the user
 * accepted it. showDialog reads the caller's parameters, escapes the bookmark names and builds a
 * HyperlinkDialog, which fills its href and target fields from the shared "attributes" Hashtable.
 * When the cache setting is enabled, the fields sit on a standard tab beside an AttributeEditor
 * tab that edits that same table, and each tab switch copies values one way or the other. OK,
 * Enter, remove, Escape and cancel close the dialog after setting accepted. Once the modal call
 * returns, showDialog writes the formatted href and target back into the table.
 */
package com.dallator.eop.bean.dialog;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.tabs.ClipboardKeyHandler;
import com.dallator.eop.bean.attribute.AttributeEditor;
import com.dallator.eop.bean.attribute.ImageButton;
import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.editor.ColorScheme;
import com.dallator.eop.editor.util.ImageLoader;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Dialog for entering hyperlink destinations.
 */
 public class HyperlinkBean extends CustomBean {

    /**
     * Set by the dialog constructor from EditorSettings.isCacheEnabled; when true, the tabbed
     * layout with the attribute editor is used.
     */
    private boolean advancedEnabled=false;
    /**
     * Assigned in showDialog before the dialog is built, because buildMainPanel passes it to
     * ImageLoader.loadImage.
     */
    protected EditorBean bean = null;

    protected ColorScheme windowSettings=null;
    /**
     * Escaped copies of the "bookmarks" parameter; they must be filled before the dialog is
     * constructed, since buildMainPanel lists them in the bookmark combo.
     */
    protected Vector bookmarks=null;

    /**
     * Gathers parameters, shows the dialog and blocks until it is disposed, then copies the field
     * values into the attributes table and returns whether the user accepted. The frame, bean,
     * windowsetting and bookmarks parameters are read here, so they must be set before the call.
     */
    @Override
    public boolean showDialog() {
        Frame frame = (Frame)getParameter("frame");
        bean = (EditorBean)getParameter("bean");
        windowSettings = (ColorScheme)getParameter("windowsetting");
        // The "bookmarks" parameter must be a Vector of Strings; each entry is run through the
        // bean's escapeText before display.
        Enumeration e = ((Vector)getParameter("bookmarks")).elements();
        bookmarks = new Vector();
        while(e.hasMoreElements())
            bookmarks.addElement(((EditorBean)getParameter("bean")).escapeText((String)e.nextElement()));

        // The constructor builds the whole UI, so every field is ready before the dialog is shown.
        HyperlinkDialog f = new HyperlinkDialog(frame, getDialogTitle(), true);
        // The dialog is hidden while it is centred on the frame; because it is modal,
        // setVisible(true) then blocks until dispose() is called.
        f.setVisible(false);
        CustomDialogUtil.centerOnComponent(frame, f);
        f.setVisible(true);
        // Runs however the dialog was closed, cancel included, so href is rewritten in every case;
        // callers tell the outcomes apart only by the return value.
        f.attributes.put("href", ((EditorBean)getParameter("bean")).formatText(f.hrefField.getText()));
        String target = f.targetField.getText();
        // An empty target removes the key instead of storing an empty string. For example, after
        // "Remove link" the href becomes the formatted empty string and target is dropped.
        if(0 < target.length())
            f.attributes.put("target", ((EditorBean)getParameter("bean")).formatText(target));
        else
            f.attributes.remove("target");
        return f.accepted;
    }

    /**
     * The presence of an "edit" parameter, whatever its value, selects the edit title over the
     * insert title.
     */
    protected String getDialogTitle() {
        if (getParameter("edit")!=null)
            return ((LangBase)getParameter("langbase")).getString("EDIT_HYP");
        else
          return ((LangBase)getParameter("langbase")).getString("INS_HYP");
    }

    /**
     * Modal dialog that acts as its own ActionListener and KeyListener, so buttons, fields and the
     * combo all route Enter, Escape and clicks through the methods below.
     */
    protected class HyperlinkDialog extends JDialog implements ActionListener, KeyListener {

        /**
         * Scheme lists are delimited by underscores so that indexOf("_" + name + "_") matches
         * whole names only; "_mailto_" contains "_mailto_" but not a partial name such as
         * "_mail_".
         */
        final String mailtoScheme = "_mailto_";
        final String schemes = "_http_https_ftp_file_";

        protected JButton removeButton = null;
        protected JButton okButton = null;
        protected JButton cancelButton = null;
        protected JButton browseButton = null;

        protected JTextField hrefField = null;
        protected JTextField targetField = null;

        protected ImageButton linkIcon= null;
        protected ImageButton  hrefIcon = null;

        protected JComboBox bookmarkCombo;

        /**
         * Read by showDialog after the modal dialog closes; it stays false unless OK, Enter or
         * remove sets it.
         */
        protected boolean accepted = false;

        protected JPopupMenu targetMenu = null;
        protected JPopupMenu hrefMenu = null;
        /**
         * Escaped href as it was when the dialog opened, or an empty string if the table had none.
         */
        private String originalHref = null;

        /**
         * The same Hashtable object that showDialog writes into and that the AttributeEditor
         * edits.
         */
        Hashtable attributes = null;
        AttributeEditor advancedPanel = null;
        JTabbedPane tabs;

        public HyperlinkDialog(Frame frame, String title, boolean modal) {
            super(frame, title, modal);
            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    dispose();
                }
            });

            attributes = (Hashtable)getParameter("attributes");
            getContentPane().setLayout(new BorderLayout());

            // Written on the enclosing bean, so the layout choice stays visible after the dialog
            // closes.
            HyperlinkBean.this.advancedEnabled=((EditorSettings)getParameter("application")).isCacheEnabled();

            // Any exception while building the tabbed layout falls back to the simple layout, so
            // the dialog still opens.
            if(HyperlinkBean.this.advancedEnabled) {
                try {
                    layoutAdvanced();
                } catch(Exception e) {
                    System.out.println("DTD is null, cannot create AdvanceDialog");
                    e.printStackTrace();
                    layoutSimple();
                }
            } else {
                layoutSimple();
            }
            // Sizes the window to the preferred sizes of whichever layout was built.
            pack();
        }

        private void layoutSimple() {
            getContentPane().add(buildMainPanel(), BorderLayout.CENTER);
            getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
        }

        /**
         * The table is created first when absent, because both buildMainPanel and the
         * AttributeEditor read it. Tab index 0 must stay the standard panel; TabChangeListener and
         * the OK handling treat any other index as the advanced tab.
         */
        private void layoutAdvanced() {
            if (attributes == null) attributes=new Hashtable();
            JPanel mainPanel = buildMainPanel();
            tabs = new JTabbedPane(JTabbedPane.BOTTOM);
            advancedPanel = new AttributeEditor((EditorSettings)getParameter("application"), attributes, "a");
            tabs.addTab(((LangBase)getParameter("langbase")).getString("STD_PNL"), mainPanel);
            tabs.addTab(((LangBase)getParameter("langbase")).getString("ADV_PNL"), advancedPanel);
            getContentPane().add(tabs, BorderLayout.NORTH);
            getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
            // Key listeners on the tab strip and the editor let Enter and Escape close the dialog
            // from the advanced tab as well.
            tabs.addKeyListener(this);
            advancedPanel.addKeyListener(this);
            advancedPanel.setPanelSize(new Dimension (300, 120));

            tabs.addChangeListener(new TabChangeListener(this));
            // Makes hrefField the component that receives initial focus instead of the first tab.
            this.setFocusTraversalPolicy(new LayoutFocusTraversalPolicy() {
                public Component getDefaultComponent(Container container) {
                    return HyperlinkDialog.this.hrefField;
                }
            });

        }

        /**
         * Row 0 of the outer grid holds the title label, and the nested hrefPanel spans the rows
         * below it. Inside hrefPanel, each component added with gridwidth REMAINDER ends a row,
         * which gives an href row, a target row and a bookmark row. The fields are then filled
         * from the attributes table.
         */
        private JPanel buildMainPanel() {
            JPanel mainPanel = new JPanel();
            GridBagLayout mainGrid = new GridBagLayout();
            GridBagConstraints mainGc = new GridBagConstraints();

            mainGc.gridwidth = 1;
            mainGc.gridheight = 1;
            mainGc.fill = GridBagConstraints.NONE;
            mainGc.ipadx = 0;
            mainGc.ipady = 0;
            mainGc.insets = new Insets(0, 0, 0, 0);
            mainGc.anchor = GridBagConstraints.WEST;
            mainGc.weightx = 0;
            mainGc.weighty = 0;
            mainPanel.setLayout(mainGrid);

            JLabel lbl = new JLabel(((LangBase)getParameter("langbase")).getString("TTUT"));
            mainGc.gridx = 0;
            mainGc.gridy = 0;
            mainGc.gridwidth = 2;
            mainGc.gridheight = 1;
            mainGrid.setConstraints(lbl, mainGc);
            mainPanel.add(lbl);

            // One image serves both the href scheme button and the target button.
            Image image = ImageLoader.loadImage(bean, "com/dallator/eop/bean/icons/target_link.gif", null);
            JPanel hrefPanel = new JPanel();
            GridBagLayout hrefGrid = new GridBagLayout();
            GridBagConstraints hrefGc = new GridBagConstraints();
            hrefPanel.setLayout(hrefGrid);

            lbl = new JLabel(((LangBase)getParameter("langbase")).getString("HREF"));
            hrefGc.anchor = GridBagConstraints.WEST;
            hrefGc.gridwidth = 1;
            hrefGrid.setConstraints(lbl, hrefGc);
            hrefPanel.add(lbl);

            // When the settings contain a "LINK" node, a repository browse button is added and
            // ends the href row; otherwise the icon button ends it.
            if (((EditorSettings)getParameter("application")).getNode("LINK")!=null) {
                hrefField = new JTextField(40);
                // The clipboard key handler is attached to the href field only in this branch.
                hrefField.addKeyListener(new ClipboardKeyHandler());
                hrefGrid.setConstraints(hrefField, hrefGc);
                hrefPanel.add(hrefField);
                hrefIcon = new ImageButton(windowSettings,image,"hrefdefault",false);
                hrefIcon.addMouseListener(new PopupMouseAdapter());
                hrefIcon.setSize(22,22);
                hrefGc.gridwidth= 1;
                hrefGrid.setConstraints(hrefIcon,hrefGc);
                hrefPanel.add(hrefIcon);

                // repository browser
                browseButton = new JButton(((LangBase)getParameter("langbase")).getString("BROWSE_REPOSITORY"));
                browseButton.addActionListener(this);
                browseButton.addKeyListener(this);
                browseButton.setSize(22,22);
                // REMAINDER makes the browse button the last cell of the href row.
                hrefGc.gridwidth= GridBagConstraints.REMAINDER;
                hrefGrid.setConstraints(browseButton,hrefGc);
                hrefPanel.add(browseButton);



            } else {
                hrefField = new JTextField(40);
                hrefGc.gridwidth= 1;
                hrefGrid.setConstraints(hrefField, hrefGc);
                hrefPanel.add(hrefField);
                hrefIcon = new ImageButton(windowSettings,image,"hrefdefault",false);
                hrefIcon.addMouseListener(new PopupMouseAdapter());
                hrefIcon.setSize(22,22);
                hrefGc.gridwidth= GridBagConstraints.REMAINDER;
                hrefGrid.setConstraints(hrefIcon,hrefGc);
                hrefPanel.add(hrefIcon);
            }


            lbl = new JLabel(((LangBase)getParameter("langbase")).getString("TARGET"));
            hrefGc.gridwidth = 1;
            hrefGrid.setConstraints(lbl, hrefGc);
            hrefPanel.add(lbl);

            targetField = new JTextField(40);
            hrefGrid.setConstraints(targetField, hrefGc);
            hrefPanel.add(targetField);
            linkIcon = new ImageButton(windowSettings,image,"link",false);
            linkIcon.addMouseListener(new PopupMouseAdapter());
            linkIcon.setSize(22, 22);
            // Ends the target row, so the bookmark label starts a new one.
            hrefGc.gridwidth = GridBagConstraints.REMAINDER;
            hrefGrid.setConstraints(linkIcon, hrefGc);
            hrefPanel.add(linkIcon);

            // bookmark
            lbl = new JLabel (((LangBase)getParameter("langbase")).getString("BOOKMARK"));
            hrefGc.anchor = GridBagConstraints.WEST;
            hrefGc.gridwidth= 1;
            hrefGrid.setConstraints(lbl, hrefGc);
            hrefPanel.add(lbl);

            bookmarkCombo = new JComboBox();
            // Index 0 is the "(NONE)" placeholder; keyTyped resets the combo to it, and
            // ItemSelectionListener ignores it.
            bookmarkCombo.addItem("(" + ((LangBase)getParameter("langbase")).getString("NONE") + ")");
            for (int i=0; i<bookmarks.size(); i++)
                bookmarkCombo.addItem(bookmarks.elementAt(i).toString());

            hrefGc.gridwidth= 1;
            // Gives the combo the same width as the text fields so the column lines up.
            bookmarkCombo.setPreferredSize(targetField.getPreferredSize());
            hrefGrid.setConstraints(bookmarkCombo, hrefGc);
            hrefPanel.add(bookmarkCombo);

            mainGc.gridx = 0;
            mainGc.gridy = 1;
            mainGc.gridwidth = 2;
            mainGc.gridheight = 3;
            mainGrid.setConstraints(hrefPanel, mainGc);
            mainPanel.add(hrefPanel);
            // Registered after the items are added, so the selection that happens when the first
            // item is added does not overwrite the href field.
            bookmarkCombo.addItemListener(new ItemSelectionListener());
            // Stored values are escaped for display here; showDialog applies formatText on the way
            // back out.
            String target = ((EditorBean)getParameter("bean")).escapeText((String)attributes.get("target"));
            if(target!=null)
                targetField.setText(target);

            String href = ((EditorBean)getParameter("bean")).escapeText((String)attributes.get("href"));

            if(href != null) {
                originalHref = new String(href);
                hrefField.setText(href);
                // Places the caret at the end so typing extends the existing address.
                hrefField.setCaretPosition(href.length());
            }  else {
                originalHref = new String("");
            }

            // Registering the dialog itself gives these components Enter-to-accept and
            // Escape-to-cancel.
            hrefField.addKeyListener(this);
            targetField.addKeyListener(this);
            bookmarkCombo.addKeyListener(this);
            linkIcon.addKeyListener(this);

            createTargetMenu();
            createHrefMenu();
            mainPanel.add(targetMenu);
            mainPanel.add(hrefMenu);
            return mainPanel;
        }

        /**
         * The remove button exists only in edit mode. All buttons share this dialog as
         * ActionListener, which tells them apart by comparing the action command with the
         * localized label text.
         */
        private JPanel createButtonPanel() {
            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
            if (getParameter("edit")!=null) {
                removeButton = new JButton(((LangBase)getParameter("langbase")).getString("REMOVELINK"));
                removeButton.addActionListener(this);
                buttonPanel.add(removeButton);
           }
            okButton = new JButton(((LangBase)getParameter("langbase")).getString("BTN_OK"));
            okButton.addActionListener(this);
            buttonPanel.add(okButton);
            cancelButton = new JButton(((LangBase)getParameter("langbase")).getString("BTN_CANCEL"));
            cancelButton.addActionListener(this);
            buttonPanel.add(cancelButton);
            if (removeButton!=null)
                removeButton.addKeyListener(this);
            okButton.addKeyListener(this);
            cancelButton.addKeyListener(this);
            return buttonPanel;
        }

        /**
         * Each item writes one of the standard HTML frame target keywords, "_self", "_top",
         * "_blank" or "_parent", into the target field.
         */
        protected void createTargetMenu() {
            targetMenu = new JPopupMenu("Target link");
            JMenuItem item = new JMenuItem(((LangBase)getParameter("langbase")).getString("_SELF"));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    targetField.setText("_self");
                }
            });
            targetMenu.add(item);
            item = new JMenuItem(((LangBase)getParameter("langbase")).getString("_TOP"));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    targetField.setText("_top");
                }
            });
            targetMenu.add(item);
            item = new JMenuItem(((LangBase)getParameter("langbase")).getString("_BLANK"));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    targetField.setText("_blank");
                }
            });
            targetMenu.add(item);
            item = new JMenuItem(((LangBase)getParameter("langbase")).getString("_PARENT"));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    targetField.setText("_parent");
                }
            });
            targetMenu.add(item);
        }

        /**
         * A single listener serves every item: the item's text is the scheme name handed to
         * applyScheme.
         */
        protected void createHrefMenu() {
            hrefMenu = new JPopupMenu("Href link");

            ActionListener listener = new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    applyScheme(((javax.swing.JMenuItem)e.getSource()).getText());
                }
            };
            JMenuItem item = new JMenuItem("http");
            item.addActionListener(listener);
            hrefMenu.add(item);
            item = new JMenuItem("https");
            item.addActionListener(listener);
            hrefMenu.add(item);
            item = new JMenuItem("ftp");
            item.addActionListener(listener);
            hrefMenu.add(item);
            item = new JMenuItem("file");
            item.addActionListener(listener);
            hrefMenu.add(item);
            item = new JMenuItem("mailto");
            item.addActionListener(listener);
            hrefMenu.add(item);
        }

        // returns the known scheme the address starts with ("scheme://" or "mailto:"), or null
        private String protocolOf(String address) {
           String [] schemeList = schemes.split("_");
           for(int i = 0; i<schemeList.length; i++) {
               if(schemeList[i].length() > 0 && address.indexOf(schemeList[i] + "://") == 0)
                   return schemeList[i];
           }
           // mailto uses ":" instead of "://", so it gets its own pass.
           String [] mailtoSchemeList = mailtoScheme.split("_");
           for(int i = 0; i<mailtoSchemeList.length; i++) {
               if(mailtoSchemeList[i].length() > 0 && address.indexOf(mailtoSchemeList[i] + ":") == 0)
                   return mailtoSchemeList[i];
           }
           return null;
        }

        private void applyScheme(String newScheme) {
            String href = hrefField.getText();

            String oldProtocol = null;
            URL url = null;
            try {
               // A malformed address leaves url null, and the code then falls back to the local
               // scheme lists.
               url = new URL(href);
            } catch(MalformedURLException e) {}
            String newHref = null;

            String protocol;
            if ( url == null )
                protocol = protocolOf(href);
            else
               protocol = url.getProtocol();

            if ( protocol != null ) {
               // Choosing the scheme already present leaves the field unchanged.
               if ( newScheme.equals(protocol) )
                   return;
               String number = href.substring(href.toLowerCase(Locale.ROOT).indexOf(protocol) + protocol.length());
               if ( mailtoScheme.indexOf("_"+newScheme+"_") != -1 && number.indexOf("://") == 0)
                   number = ":" + number.substring(3);
               else if ( mailtoScheme.indexOf("_"+newScheme+"_") == -1 && number.indexOf("://") != 0)
                   number = "://" + number.substring(1);
               newHref = newScheme +  number;
            } else {
               if ( mailtoScheme.indexOf("_"+newScheme+"_") != -1 )
                   newHref = newScheme +  ":" + href;
               else
                   newHref = newScheme +  "://" + href;
            }
            hrefField.setText(newHref);
        }

        /**
         * Dispatches on the action command against localized labels, ignoring case. Browse returns
         * early and keeps the dialog open; OK, remove and any other command, cancel included,
         * reach dispose(), and cancel leaves accepted false.
         */
        public void actionPerformed(ActionEvent e) {
            if(e.getActionCommand().equalsIgnoreCase(((LangBase)getParameter("langbase")).getString("BROWSE_REPOSITORY"))) {
                // When no "LINK" table can be loaded, the browse action does nothing.
                if (((EditorSettings)getParameter("application")).loadTable("LINK")==null)
                   return;
                RepositoryBrowserDialog f = new RepositoryBrowserDialog("LINK",((EditorSettings)getParameter("application")), ((LangBase)getParameter("langbase")),this,((LangBase)getParameter("langbase")).getString("BROWSE_REPOSITORY"),true,false);

                 f.setVisible(false);
                 CustomDialogUtil.centerOnComponent(this, f);
                 f.setVisible(true);


                 // Only a non-empty selection replaces the href; closing the browser without a
                 // choice keeps the current text.
                 if (f.resolveSelectedUrl()!=null && f.resolveSelectedUrl().length()>0)
                     hrefField.setText(f.resolveSelectedUrl());
                 return;

            } else if(e.getActionCommand().equalsIgnoreCase(((LangBase)getParameter("langbase")).getString("BTN_OK"))) {

                // If the advanced tab is showing, its pending edit is committed and href and
                // target are copied back into the fields, because showDialog reads only the
                // fields.
                if (advancedPanel != null && tabs !=null && (tabs.getSelectedIndex() !=0)) {
                    advancedPanel.stopEditing();
                    loadAttributes();
                }
                hrefField.setText(hrefField.getText().trim());
                String href = hrefField.getText();
                if (getParameter("edit")!=null)
                    accepted=true;
                else
                    accepted = href.length() != 0 && !href.equals("http://") && !href.equals("https://") && !href.equals("ftp://") && !href.equals("file://") && !href.equals("mailto:");
            } else if(e.getActionCommand().equalsIgnoreCase(((LangBase)getParameter("langbase")).getString("REMOVELINK"))) {
                 // Clearing both fields makes showDialog store an empty href and drop the target.
                 hrefField.setText("");
                 targetField.setText("");
                accepted=true;
            }
            dispose();
        }

        /**
         * Copies href and target from the table into the fields, using an empty string for a
         * missing key. Unlike buildMainPanel, this does not escape the values.
         */
        void loadAttributes() {
            if (attributes.get("href") != null) {
                hrefField.setText((String) (attributes.get("href")));
            } else {
                hrefField.setText("");
            }

            if (attributes.get("target") != null) {
                targetField.setText((String) (attributes.get("target")));
            } else {
                targetField.setText("");
            }
        }

        // KeyListener interface
        public void keyPressed(KeyEvent e) {
            // Enter on the browse button opens the repository browser and keeps the dialog open.
            // Enter on cancel or remove mirrors those buttons, Enter anywhere else follows the OK
            // rules, and Escape cancels.
            if(e.getKeyCode()==KeyEvent.VK_ENTER) {
                if (e.getSource().equals(browseButton)) {
                    if (((EditorSettings)getParameter("application")).loadTable("LINK")==null)
                        return;
            RepositoryBrowserDialog f = new RepositoryBrowserDialog("LINK",((EditorSettings)getParameter("application")), ((LangBase)getParameter("langbase")),this,((LangBase)getParameter("langbase")).getString("BROWSE_REPOSITORY"),true,false);

                    f.setVisible(false);
                    CustomDialogUtil.centerOnComponent(this, f);
                    f.setVisible(true);


                    if (f.resolveSelectedUrl()!=null && f.resolveSelectedUrl().length()>0)
                        hrefField.setText(f.resolveSelectedUrl());

                } else {
                    if (e.getSource().equals(cancelButton)) {
                        accepted = false;
                    } else if (e.getSource().equals(removeButton)) {
                        hrefField.setText("");
                        targetField.setText("");
                        accepted = true;
                    } else {
                        if (advancedPanel != null && tabs != null && (tabs.getSelectedIndex() !=0)) {
                            advancedPanel.stopEditing();
                            loadAttributes();
                        }
                        hrefField.setText(hrefField.getText().trim());
                        String href = hrefField.getText();
            if (getParameter("edit")!=null)
              accepted=true;
            else
                        accepted = href.length() != 0 && !href.equals("http://") && !href.equals("https://") && !href.equals("ftp://") && !href.equals("file://") && !href.equals("mailto:");
                    }
                    dispose();
                 }
            } else if (e.getKeyCode()==KeyEvent.VK_ESCAPE) {
                accepted=false;
                dispose();
            }
        }

        public void keyReleased(KeyEvent e) {}

        /**
         * Typing in the href field puts the bookmark combo back on its placeholder, so it no
         * longer shows a bookmark the href may not match.
         */
        public void keyTyped(KeyEvent e) {
            if (e.getSource()==hrefField)
               bookmarkCombo.setSelectedIndex(0);
        }

        // Tabbedpanel Listener
        class TabChangeListener implements ChangeListener {
            /**
             * The same dialog as the enclosing instance, kept as an explicit reference.
             */
            private HyperlinkDialog dialog;

            TabChangeListener (HyperlinkDialog dialog){
                this.dialog = dialog;
            }

            /**
             * Returning to tab 0 commits the editor's pending edit and reloads the fields from the
             * table. Leaving tab 0 pushes the field values into the table, removing a key whose
             * field is empty, so the editor shows the current values.
             */
            public void stateChanged(ChangeEvent e) {
                if( ((JTabbedPane)e.getSource()).getSelectedIndex() == 0 ) {
                    if (advancedPanel != null)
                        advancedPanel.stopEditing();
                    loadAttributes();
                } else {
                        if (!dialog.hrefField.getText().equals(""))
                            dialog.attributes.put("href", dialog.hrefField.getText());
                        else
                            dialog.attributes.remove("href");

                        if (!dialog.targetField.getText().equals(""))
                            dialog.attributes.put("target", dialog.targetField.getText());
                        else
                            dialog.attributes.remove("target");
                }
            }
        }

        class ItemSelectionListener implements ItemListener {
            public void itemStateChanged( ItemEvent e ) {
              if ( e.getStateChange() == ItemEvent.SELECTED ) {
                   String itemName = e.getItem().toString();
                   // The placeholder is recognized by rebuilding its text; any other item sets an
                   // in-page link, so bookmark "top" gives href "#top".
                   if ( !itemName.equals( new String("("+((LangBase)getParameter("langbase")).getString("NONE")+")")) )
                     hrefField.setText ( "#" + e.getItem().toString());
              }
            }
        }

        /**
         * On Linux the popup opens on mouse click, elsewhere on mouse press, anchored just below
         * the pressed button. The linkIcon menu is for targets, and any other source gets the
         * scheme menu.
         */
        class PopupMouseAdapter extends MouseAdapter {
            String osName = "";

            public PopupMouseAdapter() {
                // If reading os.name throws SecurityException, osName stays "" and the non-Linux
                // behaviour applies.
                try {
                osName = System.getProperty("os.name");
                } catch (SecurityException se) {
                }
            }

            public void mousePressed(MouseEvent e) {
                if (!osName.startsWith("Linux")) {
                    if (e.getSource() == linkIcon)
                        targetMenu.show(e.getComponent(), 0, e.getComponent().getSize().height);
                    else
                        hrefMenu.show(e.getComponent(), 0, e.getComponent().getSize().height);
                }
                linkIcon.mouseReleased(e);
            }
            public void mouseClicked(MouseEvent e) {
                linkIcon.mouseExited(null);
                if ((osName.startsWith("Linux")) ) {
                    if (e.getSource() == linkIcon)
                        targetMenu.show(e.getComponent(), 0, e.getComponent().getSize().height);
                    else
                        hrefMenu.show(e.getComponent(), 0, e.getComponent().getSize().height);
                }
            }
        }
    }
}
