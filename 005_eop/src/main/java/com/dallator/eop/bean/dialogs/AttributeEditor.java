/*
 * Lets the user view and edit a tag's attributes in a modal dialog and writes them back only on
 * confirmation. showEditor reads the bean attributes "frame", "attributes", "bean", "langbase" and
 * "name", and decodes every value into the shared attributes table. It then builds an
 * AttributeListDialog whose AttributePanel works on that same table, and blocks while the dialog
 * shows. When the dialog closes, it re-encodes the values and stores them only if the dialog set
 * confirmed. The nested dialogs reach the editor's fields directly through their owner reference,
 * so the editor's buttons and panel exist only after an AttributeListDialog has been built.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.app.EditorSettings;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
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

import com.dallator.eop.bean.attribute.AttributePanel;

/**
 * An attribute editor, used for display and control of tag attributes.
 *
 */
public class AttributeEditor extends CustomBean {
 	/** A hashtable storing the tag's attributes. */
	protected Hashtable attributes;
  /** The list for display of the available attributes. */
  protected List attributeList= new List (7);
  /** Adds an attribute. */
  protected JButton addButton;
  /** Removes an attribute. */
  protected JButton removeButton;
  /** Edits an attribute. */
  protected JButton editButton;
  /** Ok button. */
  protected JButton okButton;
  /** Cancel button. */
  protected JButton cancelButton;
  /** The attribute list dialog, temporarily used for display. */
  protected AttributeListDialog listDialog;
  /** A textfield for display and editing of a single attribute value. */
  protected JTextField valueField;
  /** The name used for the attribute editor's window title. */
  protected String namePrefix;
  /** A flag showing if the OK button has been pressed. Set by the listDialog. */
	protected boolean confirmed= false;  
  /** The panel for display of the attributes. */
  private AttributePanel attributesPanel;

  
  /**
   * Owner initated showing routine.
   *
   */
  public boolean showEditor() {
    // get frame and bind attributes
    Frame frame=  (Frame)getAttribute ("frame");
    // attributes of the parent tag
    Hashtable obj= (Hashtable)getAttribute ("attributes");
    // Expects the bean attributes "frame", "attributes", "bean", "langbase" and "name". Values
    // in "attributes" are cast to String.
    Enumeration e;
    
		// the decoded attribute values are used in the dialog
		e= obj.keys ();
		// A fresh table is built on each call, so decoded values never overwrite the caller's
		// encoded table; with an empty source table the dialog opens with no attributes.
		attributes= new Hashtable ();
		Object o;
		while (e.hasMoreElements ()) {
			o= e.nextElement ();
			attributes.put (
				o, ((EditorBean)getAttribute ("bean")).decode (
					(String)obj.get(o)));
		}
      
   	// A non-null name gets a trailing space, so a name "img" gives a title of "img " followed by
   	// the localized TAGPROPERTIES text.
   	if (getAttribute ("name") != null) 
			namePrefix= (String)getAttribute ("name") + " ";
		else
			namePrefix= "";
      
    // attribute list dialog displayed here
    if (listDialog != null)
    	listDialog.dispose ();
    // Built on each call so its panel edits the current attributes table. The constructor
    // throws IllegalArgumentException if "name" is unset.
    listDialog= new AttributeListDialog (
				this,
				frame,
				namePrefix
				+ ((LangBase)getAttribute ("langbase")).getString ("TAGPROPERTIES"),
				true);
    // The dialog is kept hidden while it is positioned, so it first appears already centered over
    // the frame.
    listDialog.setVisible (false);
    CustomDialogUtil.centerOnComponent (frame, listDialog);
    // Reset before showing, so an OK from an earlier call cannot carry over to a dialog that is
    // closed with Escape or the window button.
    confirmed= false;
    // The dialog is modal, so this call returns only after one of its handlers has disposed it.
    listDialog.show ();
    
    // encode translated values again and replace result of show ()
    Hashtable ht= attributes; 
    // A new table again, so encoding does not change the table the panel was editing while the
    // loop reads from it.
    attributes= new Hashtable ();
    // attributes of the parent tag
	e= ht.keys ();
	while (e.hasMoreElements ()) {
		o= e.nextElement ();
		attributes.put (
			o, ((EditorBean)getAttribute ("bean")).encode (
				(String)ht.get(o)));
	}

	// Only store the new attributes if the user has clicked OK.
	if (confirmed) setAttribute ("attributes", attributes);
    // False for Cancel, Escape, the window close button, or Enter on the OK button, because only
    // OK's action event sets the flag.
    return confirmed;
  }


  /**
   * Rebuilds the AWT list from the table's keys in the Hashtable's enumeration order, which is not
   * insertion order. It then selects the first entry and shows its value. An empty table clears
   * the value field.
   */
  protected void refreshList () {
      Enumeration keys= attributes.keys ();
      attributeList.removeAll ();
      if (keys != null) {
        while (keys.hasMoreElements ()) {
          attributeList.add ((String)keys.nextElement ());
        }
      }
      if (attributeList.getItemCount () > 0) {
          attributeList.select (0);
          String value= (String)attributes.get (attributeList.getSelectedItem ());
          // A key whose value is null leaves the field holding its earlier text.
          if (value != null) {
            valueField.setText (value);
          }
        }
      else {
          valueField.setText ("");
        }
    }


	/**
	 * Keeps the value field in step with the list selection. Hashtable.get returns null for an
	 * unknown key, and the field then shows no text.
	 */
	protected class AttributeSelectionHandler implements ItemListener {
         
  		public void itemStateChanged (ItemEvent ie) {
          // select the attribute's value in the text field
          valueField.setText ((String)attributes.get (
          	attributeList.getSelectedItem ()));
  		}
	}
	
  /**
   * Small modal form that adds one name/value pair to the owner's table and refreshes the owner's
   * list.
   */
  protected static class AttributeEntryDialog extends JDialog implements ActionListener,KeyListener {
    
    protected JTextField nameField, valueField;
    protected JButton okButton, cancelButton;

	/**
	 * Used for localized labels and for writing the new pair into the owner's table.
	 */
	private final AttributeEditor owner;

    public AttributeEntryDialog(AttributeEditor owner,Frame parent, String title, boolean modal) {
      super (parent, title, modal);
      this.owner = owner;
      
      getContentPane ().setLayout (new BorderLayout ());
      
      addWindowListener (new WindowAdapter () {
		public void windowClosing (WindowEvent we) {
			dispose ();
		}
	  });	      

      JPanel panel = new JPanel ();
      GridBagLayout gridbag = new GridBagLayout ();
      GridBagConstraints constraints = new GridBagConstraints ();
      
      panel.setLayout (gridbag);
      
      JLabel nameLabel = new JLabel (((LangBase)owner.getAttribute ("langbase")).getString ("ATTRIB_NAME") + " ");
      JLabel valueLabel = new JLabel (((LangBase)owner.getAttribute ("langbase")).getString ("VALUE") + " ");
      
      // GridBag layout with two rows: the name label and field in row 0, and the value label and
      // field in row 1.
      constraints.fill = constraints.HORIZONTAL;
      constraints.weightx = 1.0;
      constraints.gridx = 0; constraints.gridy = 0;
      constraints.anchor = constraints.WEST; constraints.insets = new Insets (5, 5, 0, 0);
      gridbag.setConstraints (nameLabel, constraints);
      panel.add (nameLabel);
      
      nameField = new JTextField (20);
      constraints.gridx = 1; constraints.gridy = 0;
      constraints.anchor = constraints.WEST; constraints.insets = new Insets (5, 5, 0, 5);
      gridbag.setConstraints (nameField, constraints);
      panel.add (nameField);      
 
      constraints.gridx = 0; constraints.gridy = 1;
      constraints.anchor = constraints.WEST; constraints.insets = new Insets (5, 5, 5, 0);
      gridbag.setConstraints (valueLabel, constraints);
      panel.add (valueLabel);
      
      valueField = new JTextField (20);
      constraints.gridx = 1; constraints.gridy = 1;
      constraints.anchor = constraints.WEST; constraints.insets = new Insets (5, 5, 5, 5);
      gridbag.setConstraints (valueField, constraints);
      panel.add (valueField);
      
      JPanel buttonPanel = new JPanel ();
      buttonPanel.setLayout (new FlowLayout (FlowLayout.CENTER));
      
      cancelButton = new JButton ("   " + ((LangBase)owner.getAttribute ("langbase")).getString ("BTN_CANCEL") + "   ");
      okButton = new JButton ("   " + ((LangBase)owner.getAttribute ("langbase")).getString ("BTN_OK") + "   ");
      
      cancelButton.addActionListener (this);
      okButton.addActionListener (this);
      
      cancelButton.addKeyListener (this);
      okButton.addKeyListener (this);
      valueField.addKeyListener (this);
      nameField.addKeyListener (this);
      buttonPanel.add (okButton);
      buttonPanel.add (cancelButton);
      
      constraints.anchor = constraints.CENTER;
      constraints.weighty = 1.0; constraints.insets = new Insets (5, 0, 1, 0);
      gridbag.setConstraints (buttonPanel, constraints);
      
      // The fields sit in the North region and the buttons fill the rest; the GridBag constraints
      // set on the button panel have no effect in this BorderLayout.
      getContentPane ().add ("North", panel);
      getContentPane ().add (buttonPanel);
      
      pack ();
      
      
    }
    
    
    public void actionPerformed (ActionEvent ae) {
      if (ae.getSource () == okButton) {
        // Both fields must be non-empty, and name and value are trimmed before storing. An
        // existing name is overwritten, because Hashtable.put replaces the value.
        if (nameField.getText ().length () > 0 && valueField.getText ().length () > 0)  {
          owner.attributes.put (nameField.getText ().trim (), valueField.getText ().trim ());
          owner.refreshList ();
        }
        // Closes in every case, including when a field is empty and nothing was stored.
        dispose ();
      }
      else dispose ();
    }
            
    public void keyTyped (KeyEvent e) {
      // dummy implementation
    }
        
    /**
     * Listens on both buttons and both fields, so Escape closes the form from any of them without
     * storing.
     */
    public void keyPressed (KeyEvent e) {
      if (e.getKeyCode () == e.VK_ESCAPE) {
          dispose ();
        } else if (e.getKeyCode () == e.VK_ENTER) {
          if (e.getComponent ().equals (cancelButton)) dispose ();
          if (e.getComponent ().equals (okButton)) {
            owner.refreshList ();
            dispose ();
          }
        }
    }
        
    public void keyReleased (KeyEvent e) {
        
    }
        
  }
    
	/**
	 * Modal dialog wrapping an AttributePanel over the owner's attributes table, with OK and
	 * Cancel buttons. It reports the user's choice through owner.confirmed.
	 */
	protected static class AttributeListDialog extends JDialog implements ActionListener,KeyListener {
 
		protected JTextArea notesArea;
		protected AttributeEntryDialog entryDialog;

		private final AttributeEditor owner;
 
    
		public AttributeListDialog (AttributeEditor owner,Frame parent, String title, boolean modal) {
			super (parent, title, modal);
			this.owner = owner;

			notesArea = null;
      
			getContentPane ().setLayout (new BorderLayout ());

			addWindowListener (new WindowAdapter () {
				public void windowClosing (WindowEvent we) {
					dispose ();
				}
			});	      
         
			getContentPane ().setLayout (new BorderLayout ());
                     
			// Without a "name" attribute the panel cannot be built, so construction fails with
			// IllegalArgumentException.
			if (owner.getAttribute ("name") != null) {
				// The BorderLayout layout manager requires this specific order
				// of adding components:
        
				String name= (String)owner.getAttribute ("name");
				// The panel gets the owner's attributes table itself, so its edits land in the
				// table that showEditor re-encodes afterwards.
				owner.attributesPanel= new AttributePanel (
                              (EditorSettings) owner.getAttribute ("application"),
                              owner.attributes,
                              name);
				owner.attributesPanel.setPreferredSize (new Dimension (260, 150));
				getContentPane ().add (owner.attributesPanel, BorderLayout.CENTER);
				// buildButtonPanel creates owner.okButton and owner.cancelButton, so the listener
				// wiring below must come after this call.
				getContentPane ().add (buildButtonPanel (), BorderLayout.SOUTH);
        
				pack ();
				owner.okButton.addActionListener (this);
				owner.cancelButton.addActionListener (this);
        
				owner.okButton.addKeyListener (this);
				owner.cancelButton.addKeyListener (this);
 
				owner.attributesPanel.addKeyListener (this);
			}    
			else {
				throw new IllegalArgumentException ("ERROR");
			}
	    }
    
		JPanel buildButtonPanel () {
			JPanel buttonPanel= new JPanel ();
      
			owner.okButton= new JButton (
				((LangBase)owner.getAttribute ("langbase")).getString ("BTN_OK"));
			buttonPanel.add (owner.okButton);
      
			owner.cancelButton= new JButton (
				((LangBase)owner.getAttribute ("langbase")).getString ("BTN_CANCEL"));
			buttonPanel.add (owner.cancelButton);
      
			return buttonPanel;
		}
    
		/**
		 * OK calls stopEditing on the panel before marking confirmed, so the panel can finish an
		 * edit in progress before showEditor reads the table.
		 */
		public void actionPerformed (ActionEvent ae) {
			if (ae.getSource () == owner.okButton) {
				owner.attributesPanel.stopEditing ();
				owner.confirmed= true;
				dispose ();
			} 
			if (ae.getSource () == owner.cancelButton) {
				owner.confirmed= false;
				dispose ();
			}
		}
  
		public void keyTyped (KeyEvent e) {
			// dummy implementation
		}
    
		/**
		 * Escape closes without touching confirmed, so showEditor reports false. Enter calls
		 * stopEditing first, then acts according to the component that has focus.
		 */
		public void keyPressed (KeyEvent e) {
			if (e.getKeyCode () == e.VK_ESCAPE) {
				dispose ();
			} else if (e.getKeyCode () == e.VK_ENTER) {
				owner.attributesPanel.stopEditing ();
				if (e.getComponent ().equals (owner.removeButton))
					if (owner.attributeList.getItemCount () > 0) {
						// The selected key is removed and the list is rebuilt, so the first
						// remaining entry becomes selected.
						owner.attributes.remove (owner.attributeList.getSelectedItem ());
						owner.refreshList ();
					}
				if (e.getComponent ().equals (owner.editButton))
					if (owner.attributeList.getItemCount () > 0) {
						// Replaces the selected key's value with the trimmed text of the owner's
						// value field.
						owner.attributes.remove (owner.attributeList.getSelectedItem ());
						owner.attributes.put (owner.attributeList.getSelectedItem (), owner.valueField.getText (). trim ());
          }
				if (e.getComponent ().equals (owner.cancelButton)) {
					dispose ();
				}
			}
		}
        
		public void keyReleased (KeyEvent e) {}
	}
}
