/*
 * Shows a modal dialog for inserting or editing a hyperlink, taking the frame, bean, window
 * settings, bookmarks, attributes table and language strings through getParameter. showLinkDialog
 * decodes the bookmarks, builds a HyperlinkDialog, centers it and blocks in setVisible(true) until
 * the dialog disposes itself; it then encodes the href and target fields into the attributes table
 * and returns the dialog's confirmed flag. In tabbed mode a standard tab holds the href, target
 * and bookmark fields, and an advanced tab edits the same attributes table through
 * AttributeEditor; switching tabs copies values between the fields and the table. OK, Enter,
 * Remove, Cancel and Escape each set confirmed and then dispose the dialog.
 */
package com.dallator.eop.bean.celldialog;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.custom.BaseDialog;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.app.EditorApplication;
import com.dallator.eop.bean.dtd.attribute.AttributeEditor;
import com.dallator.eop.bean.dtd.attribute.IconButton;
import com.dallator.eop.editor.WindowSettings;
import com.dallator.eop.editor.util.ImageLoader;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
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
import java.util.Enumeration;
import java.util.Hashtable;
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
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class HyperlinkEditor extends BaseDialog {
    /**
     * When false, which it is for every path shown, the dialog is built with standard and advanced
     * tabs and a null attributes table is replaced by an empty one.
     */
    private boolean standalone = false;
    protected EditorBean bean = null;
    protected WindowSettings windowSettings = null;
    /**
     * Decoded copies of the "bookmarks" parameter strings; filled before the dialog is constructed
     * because buildStandardPanel reads them to populate the bookmark combo.
     */
    protected Vector bookmarks = null;

    /**
     * Returns true only if the user confirmed; the caller reads the entered values from the
     * "attributes" table, which this method updates after the dialog closes.
     */
    public boolean showLinkDialog() {
        Frame mainFrame = (Frame) this.getParameter("frame");
        this.bean = (EditorBean) this.getParameter("bean");
        this.windowSettings = (WindowSettings) getParameter("windowsetting");
        // The "bookmarks" parameter must be a Vector of Strings; if it is null, elements() throws
        // a NullPointerException before any dialog is built.
        Enumeration myEnum = ((Vector)this.getParameter("bookmarks")).elements();
        this.bookmarks = new Vector();
        while (myEnum.hasMoreElements()){
            String bookmark = (String)myEnum.nextElement();
            this.bookmarks.addElement(((EditorBean)this.getParameter("bean")).decode(bookmark));
        }
		// Built only after bookmarks is filled, because the constructor builds the combo from it.
		HyperlinkDialog dlg = new HyperlinkDialog(this,mainFrame, this.getDialogTitle(), true);
        dlg.setVisible(false);
        //Center the dlg within the frame
        CustomDialogUtil.centerOnComponent(mainFrame, dlg);
		// The dialog is modal, so this call returns only after a handler has disposed it, by which
		// point confirmed holds the outcome.
		dlg.setVisible(true);
        // Runs whether or not the user confirmed, so the table always ends up holding the encoded
        // field text; after Remove both fields are empty, and that cleared text is what gets
        // stored.
        dlg.attributes.put("href", ((EditorBean)this.getParameter("bean")).encode(dlg.hrefField.getText()));
        dlg.attributes.put("target", ((EditorBean)this.getParameter("bean")).encode(dlg.targetField.getText()));
		return dlg.confirmed;
    }

    /**
     * Get the title of this dialog, depending on whether an existing
     * hyperlink is edited or a new one is inserted.
     */
    protected String getDialogTitle() {
        // Only whether an "edit" parameter is present matters here, not its value; the same test
        // also decides whether a Remove button exists and how OK confirms.
        if (this.getParameter("edit") != null) {
            return ((LangBase)this.getParameter("langbase")).getString("EDIT_HYP");
        } else {
            return ((LangBase)this.getParameter("langbase")).getString("INS_HYP");
        }
    }

    /**
     * Owns all widgets and the confirmed result; it handles its own buttons and keys, and helper
     * listeners reach back into its fields through the dialog reference.
     */
    protected static class HyperlinkDialog extends JDialog
          implements ActionListener, KeyListener {
        protected JButton removeButton = null;
        protected JButton okButton = null;
        protected JButton cancelButton = null;
        protected JTextField hrefField = null;
        protected JTextField targetField = null;
        protected IconButton linkButton = null;
        protected JComboBox bookmarkCombo = null;
        /**
         * Starts false, so closing through Cancel, Escape or any path that sets nothing reports no
         * confirmation.
         */
        protected boolean confirmed = false;
        protected JPopupMenu targetMenu = null;
        /**
         * The decoded href present when the dialog opened, or "" when there was none; insert mode
         * refuses to confirm if the trimmed href still equals it.
         */
        private String originalHref = null;
        /**
         * The same table the caller passed in, unless it was null; the advanced panel edits it
         * directly and showLinkDialog writes the final href and target into it.
         */
        Hashtable attributes = null;
        AttributeEditor advancedPanel = null;
        JTabbedPane tabPane;
        private final HyperlinkEditor editor;

        public HyperlinkDialog(HyperlinkEditor editor, Frame frame, String title, boolean modal) {
            super(frame, title, modal);
            this.editor = editor;
            addWindowListener(new DialogWindowListener(this));
            // Read before the panels are built because buildStandardPanel pre-fills the fields
            // from this table.
            this.attributes = (Hashtable)this.editor.getParameter("attributes");
            this.getContentPane().setLayout(new BorderLayout());
            if (!this.editor.standalone) {
                if (this.attributes == null) {
                    this.attributes = new Hashtable();
                }
                // The null check above must come first, since building this panel reads href and
                // target from attributes.
                JPanel contentPanel = this.buildStandardPanel();
                // Index 0 is the standard panel and index 1 the advanced panel; the OK, Enter and
                // tab-change handlers test for index 0.
                tabPane = new JTabbedPane(SwingConstants.BOTTOM);
                // Given the dialog's own attributes table, so cell edits in the advanced tab
                // change the same map that the fields are reloaded from.
                this.advancedPanel = new AttributeEditor((EditorApplication)this.editor.getParameter("application"), this.attributes, "a");
                tabPane.addTab(((LangBase)this.editor.getParameter("langbase")).getString("STD_PNL"), contentPanel);
                tabPane.addTab(((LangBase)this.editor.getParameter("langbase")).getString("ADV_PNL"), this.advancedPanel);
                this.getContentPane().add(tabPane,BorderLayout.NORTH);
                this.getContentPane().add(buildButtonPanel(),BorderLayout.SOUTH);
                //Add Key listener
                tabPane.addKeyListener(this);
                advancedPanel.addKeyListener(this);
                advancedPanel.setEditorSize(new Dimension(300,120));
                tabPane.addChangeListener(new TabChangeListener(this));
                this.setFocusTraversalPolicy(new HrefFocusTraversalPolicy(this));
            } else {
                this.getContentPane().add(this.buildStandardPanel(), BorderLayout.CENTER);
                this.getContentPane().add(this.buildButtonPanel(), BorderLayout.SOUTH);
            }
            // Sizes the dialog from the preferred sizes of everything added above, including the
            // 40-column text fields.
            this.pack();
        }

        /**
         * Lays out a heading row over an inner grid of three rows: href label and field; target
         * label, field and link button; bookmark label and combo. It then fills the fields from
         * attributes, records originalHref and registers the key listeners.
         */
        private JPanel buildStandardPanel() {
            String href = null;
            JPanel contentPanel = new JPanel();
            GridBagLayout gridbag = new GridBagLayout();
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.fill = GridBagConstraints.NONE;
            gbc.ipadx = 0;
            gbc.ipady = 0;
            gbc.insets = new Insets(0,0,0,0);
            gbc.anchor = GridBagConstraints.WEST;
            gbc.weightx = 0.0;
            gbc.weighty = 0.0;
            contentPanel.setLayout(gridbag);
            JLabel lbl = new JLabel(((LangBase)this.editor.getParameter("langbase")).getString("TTUT"));
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.gridwidth = 2;
            gbc.gridheight = 1;
            gridbag.setConstraints(lbl, gbc);
            contentPanel.add(lbl);
            JPanel panel = new JPanel();
            GridBagLayout subGridBag = new GridBagLayout();
            GridBagConstraints subGbc = new GridBagConstraints();
            panel.setLayout(subGridBag);
            lbl = new JLabel(((LangBase)this.editor.getParameter("langbase")).getString("HREF"));
            subGbc.anchor = GridBagConstraints.WEST;
            subGbc.gridwidth = 1;
            subGridBag.setConstraints(lbl, subGbc);
            panel.add(lbl);
            this.hrefField = new JTextField(40);
            subGbc.gridwidth = GridBagConstraints.REMAINDER;
            subGridBag.setConstraints(this.hrefField, subGbc);
            panel.add(this.hrefField);
            lbl = new JLabel(((LangBase)this.editor.getParameter("langbase")).getString("TARGET"));
            subGbc.gridwidth = 1;
            subGridBag.setConstraints(lbl, subGbc);
            panel.add(lbl);
            this.targetField = new JTextField(40);

            // gridwidth is still 1 from the target label, so the target field shares its row with
            // the link button, which ends the row with REMAINDER.
            subGridBag.setConstraints(this.targetField, subGbc);
            panel.add(this.targetField);
    	    Image linkimage = ImageLoader.loadImage(this.editor.bean, "icons/target_link.gif", null);
    	    this.linkButton = new IconButton(this.editor.windowSettings, linkimage, "link", false);
            this.linkButton.addMouseListener(new TargetMenuMouseAdapter(this));
            this.linkButton.setSize(22,22);
            subGbc.gridwidth = GridBagConstraints.REMAINDER;
            subGbc.anchor = GridBagConstraints.CENTER;
            subGridBag.setConstraints(this.linkButton, subGbc);
            panel.add(this.linkButton);
            lbl = new JLabel(((LangBase)this.editor.getParameter("langbase")).getString("BOOKMARK"));
            subGbc.anchor = GridBagConstraints.WEST;
            subGbc.gridwidth = 1;
            subGridBag.setConstraints(lbl, subGbc);
            panel.add(lbl);
            this.bookmarkCombo = new JComboBox();
            // Index 0 is a "(NONE)" placeholder; keyTyped resets the combo to it, and
            // BookmarkSelectionListener ignores it by comparing against the same built string.
            this.bookmarkCombo.addItem("(" + ((LangBase)this.editor.getParameter("langbase")).getString("NONE") + ")");
	          for (int i = 0; i < this.editor.bookmarks.size(); i++) {
    		          this.bookmarkCombo.addItem(this.editor.bookmarks.elementAt(i).toString());
	          }
            subGbc.gridwidth = 1;
            // Gives the combo the target field's preferred size so both columns line up.
            this.bookmarkCombo.setPreferredSize(this.targetField.getPreferredSize());
            subGridBag.setConstraints(this.bookmarkCombo, subGbc);
            panel.add(this.bookmarkCombo);
            gbc.gridx = 0;
            gbc.gridy = 1;
            gbc.gridwidth = 2;
            gbc.gridheight = 3;
            gridbag.setConstraints(panel, gbc);
            contentPanel.add(panel);
            // Added after the items are inserted, so the automatic selection of the first item
            // during population never writes into the href field.
            bookmarkCombo.addItemListener(new BookmarkSelectionListener());
	          // The target field is filled only when decoding the stored "target" yields a
	          // non-null value; otherwise it stays empty.
	          href = ((EditorBean)this.editor.getParameter("bean")).decode((String)this.attributes.get("target"));
	          if (href != null) {
    		      this.targetField.setText(href);
	          }
    	    href = ((EditorBean)this.editor.getParameter("bean")).decode((String)this.attributes.get("href"));
            if (href != null) {
                // With no stored href, originalHref becomes "", so in insert mode any non-empty
                // href counts as a change.
                this.originalHref = new String(href);
                this.hrefField.setText(href);
                // Moves the caret to the end so typing appends to the existing address.
                this.hrefField.setCaretPosition(href.length());
            } else {
                this.originalHref = new String("");
            }
            this.hrefField.addKeyListener(this);
            this.targetField.addKeyListener(this);
            this.bookmarkCombo.addKeyListener(this);
            this.linkButton.addKeyListener(this);
            // The popup is added to the panel once here; TargetMenuMouseAdapter shows it under the
            // link button.
            this.buildTargetMenu();
            contentPanel.add(this.targetMenu);
            return contentPanel;
        }

        /**
         * Remove is created only in edit mode, so removeButton stays null otherwise; the later
         * null check and the keyPressed comparison both allow for that.
         */
        private JPanel buildButtonPanel() {
            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
            if (this.editor.getParameter("edit") != null) {
                this.removeButton = new JButton(((LangBase)this.editor.getParameter("langbase")).getString("REMOVELINK"));
                this.removeButton.addActionListener(this);
                buttonPanel.add(this.removeButton);
            }
            this.okButton = new JButton(((LangBase)this.editor.getParameter("langbase")).getString("BTN_OK"));
            this.okButton.addActionListener(this);
            buttonPanel.add(this.okButton);
            this.cancelButton = new JButton(((LangBase)this.editor.getParameter("langbase")).getString("BTN_CANCEL"));
            this.cancelButton.addActionListener(this);
            buttonPanel.add(this.cancelButton);
            if (this.removeButton != null) {
                this.removeButton.addKeyListener(this);
            }
            this.okButton.addKeyListener(this);
            this.cancelButton.addKeyListener(this);
            return buttonPanel;
        }

        /**
         * Each of the four items gets its own action, which writes one fixed frame name into the
         * target field.
         */
        protected void buildTargetMenu() {
		        this.targetMenu = new JPopupMenu("Target link");
            JMenuItem menuItem = null;
		        menuItem =  new JMenuItem(((LangBase)this.editor.getParameter("langbase")).getString("_SELF"));
            menuItem.addActionListener(new TargetSelfAction(this));
            this.targetMenu.add(menuItem);
		        menuItem =  new JMenuItem(((LangBase)this.editor.getParameter("langbase")).getString("_TOP"));
            menuItem.addActionListener(new TargetTopAction(this));
            this.targetMenu.add(menuItem);
		        menuItem =  new JMenuItem(((LangBase)this.editor.getParameter("langbase")).getString("_BLANK"));
            menuItem.addActionListener(new TargetBlankAction(this));
            this.targetMenu.add(menuItem);
		        menuItem =  new JMenuItem(((LangBase)this.editor.getParameter("langbase")).getString("_PARENT"));
            menuItem.addActionListener(new TargetParentAction(this));
            this.targetMenu.add(menuItem);
        }

        /**
         * Buttons are told apart by their action command, which for a JButton defaults to its
         * label, compared case-insensitively with the localized label strings. Cancel matches
         * neither branch, so confirmed keeps its value (false unless set earlier) and the dialog
         * is just disposed.
         */
        public void actionPerformed(ActionEvent ev) {
            if (ev.getActionCommand().equalsIgnoreCase(((LangBase)this.editor.getParameter("langbase")).getString("BTN_OK"))) {
		            // refresh content of attributes in case the user changed
		            // values in the advanced panel
		            if ((this.advancedPanel != null) && (this.tabPane != null)) {
		                // While the advanced tab is showing, the text fields may be stale, so
		                // editing is committed and the fields are reloaded from the table before
		                // the href is checked.
		                if (this.tabPane.getSelectedIndex() != 0) {
			                    this.advancedPanel.stopEditing();
			                    this.loadFromAttributes();
		                }		
			        }		
              // Trimmed before the check, so surrounding spaces never count as a change from
              // originalHref.
              this.hrefField.setText(this.hrefField.getText().trim());
              // Edit mode confirms unconditionally, even with an empty href.
              if (this.editor.getParameter("edit") != null) {
			                  this.confirmed = true;
		              } else {
		                  // Insert mode confirms only a non-empty href that differs from the
		                  // original. For example, "  " trims to "" and is not
		                  // confirmed.
		                  if (!this.originalHref.equals(this.hrefField.getText()) && !this.hrefField.getText().equals("")) {
		                      this.confirmed = true;
		                  } else {
		                      this.confirmed = false;
		                  }
		              }
            } else if (ev.getActionCommand().equalsIgnoreCase(((LangBase)this.editor.getParameter("langbase")).getString("REMOVELINK"))) {
                // Clearing both fields is the only removal signal; showLinkDialog then writes the
                // cleared values into the table and reports confirmation.
                this.hrefField.setText("");
                this.targetField.setText("");
                this.confirmed = true;
            }
            // Disposing ends the modal wait in showLinkDialog.
            this.dispose();
        }

        /**
         * Keeps the fields and the attributes table in step when the user switches tabs.
         */
        class TabChangeListener implements ChangeListener {
            private HyperlinkDialog dialog;
            
            TabChangeListener(HyperlinkDialog dlg) {
                dialog = dlg;
            }
            
            public void stateChanged(ChangeEvent ev) {
                // Returning to the standard tab commits any cell still being edited and reloads
                // the fields from the table.
                if (((JTabbedPane)ev.getSource()).getSelectedIndex() == 0) {
                    if (HyperlinkDialog.this.advancedPanel != null) {
                        HyperlinkDialog.this.advancedPanel.stopEditing();
                    }
                    HyperlinkDialog.this.loadFromAttributes();
                } else {
    				// Leaving the standard tab copies only non-empty fields, unencoded. For
    				// example, href "a.html" with an empty target puts only href, so an older
    				// target value remains in the table.
    				if (!this.dialog.hrefField.getText().equals("")) {
    					this.dialog.attributes.put("href",this.dialog.hrefField.getText());
    				}
    				if (!this.dialog.targetField.getText().equals("")) {
			    		this.dialog.attributes.put("target",this.dialog.targetField.getText());
    				}
                }
            }
            
        }

        /**
         * Copies only keys that are present, leaving the other fields as they are. href is set
         * before the bookmark, so a "name" that changes the combo selection makes
         * BookmarkSelectionListener replace the href with "#" plus that name.
         */
        void loadFromAttributes() {
            if (this.attributes.get("href") != null) {
    		        this.hrefField.setText((String)this.attributes.get("href"));
            }
	          if (this.attributes.get("target") != null) {
    		        this.targetField.setText((String)this.attributes.get("target"));
            }
	          if (this.attributes.get("name") != null) {
    		        // JComboBox ignores an item that is not in its list when it is not editable,
    		        // so an unknown name leaves the selection unchanged.
    		        this.bookmarkCombo.setSelectedItem((String)this.attributes.get("name"));
            }
        }
        
        
        /**
         * Choosing a real bookmark turns it into an in-page link: selecting "intro" sets the href
         * to "#intro". Deselection events and the placeholder are ignored.
         */
        class BookmarkSelectionListener implements ItemListener {
            public void itemStateChanged(ItemEvent ev) {
		          if ((ev.getStateChange() == ItemEvent.SELECTED) && (!ev.getItem().toString().equals(new String("(" + ((LangBase)HyperlinkDialog.this.editor.getParameter("langbase")).getString("NONE") + ")")))) {
        			    HyperlinkDialog.this.hrefField.setText("#"+(String)ev.getItem().toString());
		          }
            }
            
        }
        
        /**
         * Enter on Cancel refuses, Enter on Remove clears and confirms, and Enter anywhere else
         * follows the same rules as OK, so a change to the OK logic must be made in both places.
         * Escape always refuses; other keys do nothing.
         */
        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                if (e.getSource().equals(this.cancelButton)) {
                    this.confirmed = false;
                } else if (e.getSource().equals(this.removeButton)) {
                    this.hrefField.setText("");
                    this.targetField.setText("");
                    this.confirmed = true;
                } else {
		            // refresh content of attributes in case the user changed
		            // values in the advanced panel
		            if ((this.advancedPanel != null) && (this.tabPane != null)) {
		                // Same advanced-tab refresh as the OK path, so values typed into the table
		                // are not lost when Enter is pressed there.
		                if (this.tabPane.getSelectedIndex() != 0) {
			                    this.advancedPanel.stopEditing();
			                    this.loadFromAttributes();
			                }
		            }			    			    
                    // Trimmed so that, in insert mode, an href of only spaces compares as "" and
                    // is not confirmed.
                    this.hrefField.setText(this.hrefField.getText().trim());
	                    if (this.editor.getParameter("edit") != null) {
	                        this.confirmed = true;
                    } else {
                        if (!this.originalHref.equals(this.hrefField.getText()) && !this.hrefField.getText().equals("")) {
                            this.confirmed = true;
	                        } else {
	                            this.confirmed = false;
	                        }
	                    }
                }
                // Every Enter closes the dialog, whichever branch set confirmed.
                this.dispose();
            } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                this.confirmed = false;
                this.dispose();
            }
        }
        
        public void keyReleased(KeyEvent e) {
        }
        
        /**
         * Typing in the href field resets the combo to the placeholder, so a previously chosen
         * bookmark no longer appears selected; the listener ignores that index-0 selection.
         */
        public void keyTyped(KeyEvent e) {
            if (e.getSource() == this.hrefField) {
                this.bookmarkCombo.setSelectedIndex(0);
            }
        }
        
        /**
         * Opens the target popup just below the link button, on press on most systems and on click
         * on Linux.
         */
        static class TargetMenuMouseAdapter extends MouseAdapter {
            String osName;
            private final HyperlinkDialog dialog;
            
            public TargetMenuMouseAdapter(HyperlinkDialog dialog) {
                this.dialog = dialog;
                // Stays "" if reading the property throws a SecurityException, which counts as not
                // Linux, so the menu then opens on press.
                this.osName = "";
                try {
                    this.osName = System.getProperty("os.name");
                } catch (SecurityException ex) {
  		        }
		        }

            public void mousePressed(MouseEvent ev) {
                // on Linux the menu is shown on click instead of on press
                if (!this.osName.startsWith("Linux")) {
                    // A y offset equal to the button's height places the popup's top edge at the
                    // button's bottom edge.
                    this.dialog.targetMenu.show(ev.getComponent(),0,ev.getComponent().getSize().height);
                }
                this.dialog.linkButton.mouseReleased(ev);
            }

            public void mouseClicked(MouseEvent ev) {
    			this.dialog.linkButton.mouseExited(null);
                // On Linux only, this is where the popup opens, since mousePressed skips it there.
                if (this.osName.startsWith("Linux")) {
                    this.dialog.targetMenu.show(ev.getComponent(),0,ev.getComponent().getSize().height);
    			}
		        }
        }
        
	}

}
