/*
 * Lets the user edit a table of named string attributes in modal Swing dialogs, and hands the
 * edited table back through the bean's attribute store. doDialog copies the "attributes" Hashtable
 * with each value decoded by the "bean" attribute's EditorBean, shows AttributesDialog modally,
 * then re-encodes every value. It stores the result under "attributes" only when OK confirmed the
 * edit. AttributesDialog lists the keys in an AWT List beside a text field for the selected value,
 * and its buttons remove, update or add entries, opening AttributeEntryDialog for new ones. Both
 * nested dialogs are static and work on the outer editor's shared fields: the working table, the
 * list, the value field and the confirmed flag.
 */
package com.dallator.eop.bean.for_.dialogs;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.List;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class AttributeEditorDialog extends CustomBean {

    /**
     * Working copy for one doDialog call: values are held decoded while the dialogs run, and the
     * field is then replaced by a copy with encoded values.
     */
    protected Hashtable attributes;
    /**
     * AWT List showing seven rows at a time; its items are the keys of attributes, rebuilt by
     * refreshList.
     */
    protected List attributeList  = new List (7);
    /**
     * The buttons are created by the AttributesDialog constructor, and the handlers pick the
     * action by comparing the event source against these references.
     */
    protected JButton addButton;
    protected JButton removeButton;
    protected JButton updateButton;
    protected JButton okButton;
    protected JButton cancelButton;
    /**
     * Built once, on the first doDialog call, and reused by later calls.
     */
    protected AttributesDialog attributesDialog;
    /**
     * Created by the AttributesDialog constructor, so refreshList and SelectionListener only work
     * once that dialog exists.
     */
    protected JTextField valueField;
    /**
     * Editor name plus a space, or empty when there is no "name" attribute; it is put in front of
     * both dialog titles.
     */
    protected String namePrefix;
    /**
     * Set by the OK and Cancel handlers and read by doDialog once the modal dialog has closed.
     */
    protected boolean confirmed = false;

    /*
     * Primary dialog to display attribute and values.
     */
    protected static class AttributesDialog extends JDialog implements ActionListener, KeyListener {
        protected JTextArea infoArea;
        /**
         * Created on the first Add press and reused, with its fields cleared, for later ones.
         */
        protected AttributeEntryDialog entryDialog;
        
        /**
         * The class is static, so it reaches the shared list, table and buttons only through this
         * reference.
         */
        private final AttributeEditorDialog owner;
        
        /**
         * The value field must exist before refreshList runs, because refreshList writes the
         * selected value into it.
         */
        public AttributesDialog(final AttributeEditorDialog owner, final Frame             parent,
                                final String       title,
                                final boolean      modal    ) {
            // With modal true, show() in doDialog blocks until this dialog is disposed.
            super (parent, title, modal);
            this.owner = owner;
            entryDialog = null;
            infoArea = null;
                  
            this.getContentPane ().setLayout (new BorderLayout ());
            // Closing through the window frame does not touch confirmed, so doDialog then returns
            // false.
            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    AttributesDialog.this.dispose();
                }
            });
            
            //select first line if there is one
            owner.attributeList.select (0); 
            // doDialog builds this dialog only once per editor, so the list gets a single
            // selection listener.
            owner.attributeList.addItemListener (owner.new SelectionListener());
           
            //set up panel
            final JPanel panel = new JPanel();
            final GridBagLayout layout = new GridBagLayout();
            final GridBagConstraints constraints = new GridBagConstraints();
            panel.setLayout (layout);
            
	        //create labels up top
            JLabel attribLabel = new JLabel(((LangBase)owner.getAttribute("langbase")).getString("ATTRIBS"));
            // Label texts come from the LangBase held in the "langbase" attribute.
            JLabel valueLabel = new JLabel(((LangBase)owner.getAttribute("langbase")).getString("VALUE"));
	        owner.valueField = new JTextField(10);
            // Fills the list and selects its first key, now that valueField exists.
            owner.refreshList();

            // Style 1 is Font.BOLD.
            attribLabel.setFont(new Font("Dialog",1,12));
            valueLabel.setFont(new Font("Dialog",1,12));
	        // GridBagLayout.setConstraints stores a copy, so the one constraints object can be
	        // changed and reused for each component. Row 0 holds the labels, row 1 the list and
	        // field, and column 2 the buttons.
	        constraints.gridx = 0;
	        constraints.gridy = 0;
	        constraints.anchor = GridBagConstraints.WEST;
	        constraints.insets = new Insets (5,5,0,5);
	        layout.setConstraints(attribLabel,constraints);
	        panel.add(attribLabel);

	        constraints.gridx = 1;
	        constraints.gridy = 0;
	        constraints.anchor = GridBagConstraints.NORTHWEST;
	        constraints.insets = new Insets (5,5,0,5);
	        layout.setConstraints(valueLabel,constraints);
	        panel.add(valueLabel);

	        constraints.gridx = 0;
	        constraints.gridy = 1;
	        constraints.insets = new Insets (0,5,5,5);
	        layout.setConstraints(owner.attributeList,constraints);
            panel.add(owner.attributeList);

            //add textfield to gridbag and put on panel
	        constraints.gridx = 1;
	        constraints.gridy = 1;
            // weightx and fill are never reset, so the button panel placed later also gets weightx
            // 1.0 and horizontal fill.
            constraints.weightx = 1.0;
	        constraints.fill = GridBagConstraints.HORIZONTAL;
	        layout.setConstraints(owner.valueField, constraints);
            panel.add(owner.valueField);
            getContentPane ().add ("North", panel);

            //set up the side buttons	
            final JPanel buttonPanel = new JPanel ();
            // One column of five equal rows, one row per button.
            final GridLayout buttonLayout = new GridLayout(5, 1);
            buttonLayout.setVgap(5);
            buttonPanel.setLayout (buttonLayout);
            
            owner.addButton = new JButton (((LangBase)owner.getAttribute("langbase")).getString("ADD"));
            buttonPanel.add(owner.addButton);

            owner.removeButton = new JButton (((LangBase)owner.getAttribute("langbase")).getString("RMV"));
            buttonPanel.add(owner.removeButton);

            owner.updateButton = new JButton (((LangBase)owner.getAttribute("langbase")).getString("UPT"));
            buttonPanel.add(owner.updateButton);

            owner.okButton = new JButton (((LangBase)owner.getAttribute("langbase")).getString("BTN_OK"));
            buttonPanel.add(owner.okButton);
            
            owner.cancelButton = new JButton (((LangBase)owner.getAttribute("langbase")).getString("BTN_CANCEL"));
            buttonPanel.add(owner.cancelButton);
            
	        constraints.gridx = 2;
	        constraints.gridy = 0;

            // The button column spans three grid rows, covering both the label row and the list
            // row.
            constraints.gridheight = 3;
	        constraints.insets = new Insets (5,5,5,5);
            constraints.anchor = GridBagConstraints.EAST;
	        layout.setConstraints(buttonPanel,constraints);
	        panel.add(buttonPanel);

            //add back into the dialog
            this.getContentPane().add("North",panel);
            // Sizes the dialog to its contents. It is not shown here; doDialog centers and shows
            // it.
            this.pack();
            
            // Watch all the buttons.
            owner.addButton.addActionListener (this);
            owner.removeButton.addActionListener (this);
            owner.updateButton.addActionListener (this);
            owner.okButton.addActionListener (this);
            owner.cancelButton.addActionListener (this);
            
            // Add keylisteners so they work right.
            owner.addButton.addKeyListener(this);
            // Enter and Escape on these components are handled by keyPressed.
            owner.removeButton.addKeyListener(this);
            owner.updateButton.addKeyListener(this);
            owner.okButton.addKeyListener(this);
            owner.cancelButton.addKeyListener(this);
            owner.valueField.addKeyListener(this);
            owner.attributeList.addKeyListener(this);
        }

        /*
         * Handles the side buttons.
         */
        public void actionPerformed (final ActionEvent event) {

            //if add, show the add stage
           if (event.getSource() == owner.addButton) {

                //create an add dialog if necessary
                if (entryDialog == null) {
                    // The owning frame comes from the owner's "frame" attribute; with modal true,
                    // show() below blocks until the entry dialog is closed.
                    entryDialog = new AttributeEntryDialog (owner, 
                                                            (Frame)owner.getAttribute("frame"), 
                                                            owner.namePrefix + ((LangBase)owner.getAttribute("langbase")).getString("UKP"), 
                                                            true);
                }

                //clean out the add dialog and display it
                entryDialog.valueField.setText ("");
                // Clears both fields so text from the last Add does not carry over.
                entryDialog.nameField.setText ("");
                // Hidden first so it can be centered over the attributes dialog before it is
                // shown.
                entryDialog.setVisible (false);
                CustomBean.centerOnComponent(owner.attributesDialog, entryDialog);
                entryDialog.show();
            }

            //if remove..
            if ((event.getSource() == owner.removeButton) && (owner.attributeList.getItemCount() > 0))
            {
                //remove the item and refresh list
                owner.attributes.remove (owner.attributeList.getSelectedItem());
                // Rebuilding the list selects the first key again and shows its value. An empty
                // list leaves the value field blank.
                owner.refreshList();
            }
                
            //if update..
            if ((event.getSource() == owner.updateButton) && (owner.attributeList.getItemCount() > 0)) {
               //update the item in the hashtable, and refresh the list
               owner.attributes.remove (owner.attributeList.getSelectedItem());
               // Stores the trimmed field text under the selected key. Example: key "color" with
               // field text " red " becomes color=red.
               owner.attributes.put (owner.attributeList.getSelectedItem(), owner.valueField.getText ().trim());
               // Selection jumps back to the first key after the rebuild.
               owner.refreshList ();
            }

            //if it is ok
            if (event.getSource() == owner.okButton) {
                // Saves any pending edit in the value field to the selected key, so OK keeps it
                // even without a press of Update.
                if (owner.attributeList.getItemCount () > 0 ) {
                   //also, update the last value in the hashtable
                   owner.attributes.remove (owner.attributeList.getSelectedItem ());
                   owner.attributes.put (owner.attributeList.getSelectedItem(), owner.valueField.getText ().trim());
                }
                // doDialog reads this after show() returns and stores the re-encoded table only
                // when it is true.
                owner.confirmed = true;
               
                // Disposing ends the modal show() in doDialog.
                dispose ();
            }

           //if cancel
           if (event.getSource() == owner.cancelButton) {
                //dispose of this window without confirming
                owner.confirmed = false;
                // doDialog then returns false and leaves the bean's "attributes" unchanged.
                dispose ();
            }
        }

        /**
         * Escape closes without setting confirmed, so doDialog returns false, since it clears the
         * flag before showing. Enter repeats the Remove, Update and Cancel actions for the focused
         * button. Enter on OK is not handled here.
         */
        public void keyPressed(final KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
                dispose();
            } else if (event.getKeyCode() == KeyEvent.VK_ENTER) {
                if (event.getComponent().equals(owner.removeButton) && (owner.attributeList.getItemCount() > 0))
                {
                    //remove the item and refresh list
                    owner.attributes.remove (owner.attributeList.getSelectedItem());
                    owner.refreshList();        
                } 
                
                if (event.getComponent().equals(owner.updateButton) && (owner.attributeList.getItemCount() > 0)) {
                    //update the item in the hashtable
                    owner.attributes.remove (owner.attributeList.getSelectedItem());
                    // Unlike the Update button path, this does not call refreshList, so the list
                    // and its selection stay as they were.
                    owner.attributes.put (owner.attributeList.getSelectedItem(), owner.valueField.getText ().trim());
                }

                //if cancel, close the dialog
                if (event.getComponent().equals(owner.cancelButton)) {
                  
                    // confirmed keeps the false value set by doDialog.
                    dispose ();
                }
            }
 
        }

        public void keyReleased(final KeyEvent event) {
        }
        
        public void keyTyped(final KeyEvent event) {
        }
    }

    /*
     * adds attributes to hashtable
     */
    protected static class AttributeEntryDialog extends JDialog implements ActionListener, KeyListener
    {	protected JTextField nameField;
        /**
         * Separate from the owner's valueField; it holds only the value typed for the new entry.
         */
        protected JTextField valueField;
        protected JButton okButton;
        protected JButton cancelButton;
        
        /**
         * Needed to reach the owner's shared table and to refresh its list after an add.
         */
        private final AttributeEditorDialog owner;

        /**
         * Built once by the Add handler. The caller clears the fields and centers the dialog
         * before each show.
         */
        public AttributeEntryDialog (final AttributeEditorDialog owner, final Frame parent,
                                     final String title, final boolean modal) {
            super (parent, title, modal);    

            this.owner = owner;

            getContentPane ().setLayout (new BorderLayout ());

            //clean up the window if it is closed
            this.addWindowListener (new WindowAdapter () {
              public void windowClosing (WindowEvent e) {
                  // Closing through the frame adds nothing.
                  AttributeEntryDialog.this.dispose ();
              }
            });

            //set up the panel
            final JPanel panel = new JPanel ();
	        final GridBagLayout layout = new GridBagLayout ();
            final GridBagConstraints constraints = new GridBagConstraints ();
            panel.setLayout (layout);

	        //labels for the top
            final JLabel labelName = new JLabel (((LangBase)owner.getAttribute("langbase")).getString("ATTRIB_NAME") + " ");
            final JLabel labelValue = new JLabel (((LangBase)owner.getAttribute("langbase")).getString("VALUE") + " ");

            //create fields and add to dialog panel
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
	        constraints.gridx = 0;
	        constraints.gridy = 0;
	        constraints.anchor = GridBagConstraints.WEST;
	        constraints.insets = new Insets (5,5,0,0);
	        layout.setConstraints(labelName,constraints);
	        panel.add(labelName);

            nameField = new JTextField (20);
            constraints.gridx = 1;
            constraints.gridy = 0;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.insets = new Insets (5,5,0,5);
            layout.setConstraints(nameField,constraints);
            panel.add(nameField);

            constraints.gridx = 0;
            constraints.gridy = 1;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.insets = new Insets (5,5,5,0);
	        layout.setConstraints(labelValue,constraints);
	        panel.add(labelValue);

            valueField = new JTextField (20);
            constraints.gridx = 1;
            constraints.gridy = 1;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.insets = new Insets (5,5,5,5);
	        layout.setConstraints(valueField,constraints);
	        panel.add(valueField);
            
            //do the bottom buttons
            final JPanel bottomPanel = new JPanel ();
            // Centers the OK and Cancel buttons in a row under the fields.
            final FlowLayout bottomLayout = new FlowLayout (FlowLayout.CENTER);
            bottomPanel.setLayout (bottomLayout);
            
	        // Spaces around the localized text widen both buttons.
	        cancelButton = new JButton ("   " + ((LangBase)owner.getAttribute("langbase")).getString("BTN_CANCEL") + "   ");
	        okButton= new JButton ("   " + ((LangBase)owner.getAttribute("langbase")).getString("BTN_OK") + "   ");
            cancelButton.addActionListener (this);
            okButton.addActionListener (this);

            // Doing key bindings so it acts like a good dialog box.
            cancelButton.addKeyListener(this);
            okButton.addKeyListener(this);
            valueField.addKeyListener(this);
            nameField.addKeyListener(this);
            
            bottomPanel.add (okButton);
            bottomPanel.add (cancelButton);
	        constraints.anchor = GridBagConstraints.CENTER;
	        constraints.weighty = 1.0;
            constraints.insets = new Insets (5,0,1,0);
            layout.setConstraints (bottomPanel, constraints);

            //add back into main
            this.getContentPane ().add ("North", panel);
            // add without a constraint places the button panel in the BorderLayout center, below
            // the field panel in the north.
            this.getContentPane ().add (bottomPanel);
            this.pack ();   
        }

        /*
         * Watch buttons...
         */
        public void actionPerformed (final ActionEvent event) {
            //if OK...add item to hashtable
            if (event.getSource () == okButton && nameField.getText().length() > 0 && valueField.getText().length() > 0) { 
                // Lengths are checked on untrimmed text, and the stored name and value are
                // trimmed. Hashtable.put replaces the value of an existing key. Example: name
                // "size" and value "10" add size=10, and the list is then rebuilt with the first
                // key selected.
                owner.attributes.put (nameField.getText ().trim(), valueField.getText ().trim());
                owner.refreshList ();
            }
            
            // OK closes the dialog even when nothing was added because a field was empty.
            if ((event.getSource () == okButton) || (event.getSource () == cancelButton)){ 
                this.dispose();
            }
        }

        public void keyPressed(final KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
                dispose();
            } else if (event.getKeyCode() == KeyEvent.VK_ENTER) {

                //if cancel, just close
                if (event.getComponent().equals(cancelButton))
                    dispose();
                
                //if OK...refresh the list and close
                if (event.getComponent().equals(okButton)) {
                    // The entry is added only when both fields have text, but the list is
                    // refreshed and the dialog closed either way.
                    if (nameField.getText().length() > 0 && valueField.getText().length() > 0)
                        owner.attributes.put (nameField.getText ().trim(), valueField.getText ().trim());
                    owner.refreshList ();
                    dispose();
                }
            }
 
        }

        public void keyReleased(final KeyEvent event) {
        }
        
        public void keyTyped(final KeyEvent event) {
        }
        
    }

    /*
     * redisplays enumeration of entries
     */
    protected void refreshList () {
        //refresh the list
        final Enumeration e = attributes.keys ();

        //remove all, then put them all in
        attributeList.removeAll ();
        // Keys come from a Hashtable enumeration, so the list follows the table's internal order
        // rather than the order of entry.
        if (e != null) {
            while (e.hasMoreElements ()) {
                attributeList.addItem ((String)e.nextElement ());
            }
        }

        //if items, select the first
        if (attributeList.getItemCount () > 0) {
            // The value field is set directly here, without relying on the selection listener.
            attributeList.select (0);
            //set value
            final String get = (String)attributes.get (attributeList.getSelectedItem());
            // Leaves the field unchanged when the selected key has no value.
            if ( get != null )
                valueField.setText ( get );  
        } else {
            // With no keys there is no selection, so the value field is blanked.
            valueField.setText ("");
        }
    }

    /* 
     * Handle selections. 
     */
    protected class SelectionListener implements ItemListener {
        /**
         * Runs when the user picks a key and shows that key's current value from the working
         * table.
         */
        public void itemStateChanged (final ItemEvent e) {
            valueField.setText ((String)attributes.get (attributeList.getSelectedItem()));
        }
    }

    /*
     * displays dialog to manage attributes.
     */
    public boolean doDialog() {
        //put the attributes in the hashtable
        confirmed = false;
        // The "frame" attribute is used both as the dialog parent and as the component to center
        // on.
        final Frame frame = (Frame)getAttribute("frame");
        // The source table is only read. All edits go to the decoded copy in attributes, so Cancel
        // leaves it untouched.
        final Hashtable attribs = (Hashtable)getAttribute ("attributes");
        final Enumeration keys = attribs.keys();
        
        // Decode the values for editing.
        attributes = new Hashtable ();
        while (keys.hasMoreElements ())
        {   Object key = keys.nextElement ();
            // Keys are copied unchanged, and each value passes through the bean's decode.
            attributes.put (key, (((EditorBean)getAttribute ("bean")).decode ((String)attribs.get (key))));
        }

        // Set up the prefix
        if (getAttribute("name") != null)
            namePrefix = ((String)getAttribute("name")) + " ";
        else
            namePrefix = "";
        
        // Show the main dialog.
        if (attributesDialog == null)
            attributesDialog = new AttributesDialog(this, frame, namePrefix + ((LangBase)getAttribute("langbase")).getString("UKP"), true);
        else
            refreshList();
        // On a reused dialog the title keeps the name prefix from the call that built it.
        // refreshList above has already reloaded the list from the new table.
        attributesDialog.setVisible(false);
        CustomBean.centerOnComponent(frame, attributesDialog);
        // Blocks until the dialog is disposed by OK, Cancel, Escape or closing the window.
        attributesDialog.show();

        // Re-encode the edited values.
        Hashtable ens = attributes;
        // A fresh table holds the encoded values, so the decoded copy is never what gets stored.
        attributes = new Hashtable ();
        Enumeration e = ens.keys();
        while (e.hasMoreElements ())
        {   Object key = e.nextElement ();
            // Encoding runs even after Cancel, but the result is only stored when confirmed.
            attributes.put (key, (((EditorBean)getAttribute ("bean")).encode ((String)ens.get (key))));
         }

        // Set the attributes being edited for the node if changes were saved.
        if (confirmed)
            setAttribute("attributes",attributes);
        
        // Report whether the changes were confirmed.
        return confirmed;
    }
}
