/*
 * Lets a user edit a bean's tag attributes in a modal dialog and writes them back only when the
 * dialog is accepted. execute escapes each value of the "attributes" property into a working
 * Hashtable, builds an AttributeListDialog whose attribute editor receives that table, and blocks
 * while it is shown. After the dialog closes, execute formats each value back and stores the table
 * in the "attributes" property only if OK set the shared accepted flag. The inner dialogs and
 * handlers all work through the outer fields attributes, nameList, valueField and accepted, and
 * refreshList rebuilds the name list from attributes after an entry changes.
 */
package com.dallator.eop.bean.dialog;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.settings.EditorSettings;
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

public class TagAttributesEditor extends CustomBean {
	/**
	 * Working table keyed by attribute name; execute replaces it twice per call, first with
	 * escaped values and then with formatted ones.
	 */
	protected Hashtable attributes;

	/**
	 * An AWT list (java.awt.List, not java.util.List) with 7 visible rows of attribute names,
	 * filled only by refreshList.
	 */
	protected List nameList = new List(7);

	protected JButton addButton;

	protected JButton removeButton;

	protected JButton editButton;

	protected JButton okButton;

	protected JButton cancelButton;

	protected AttributeListDialog listDialog;

	protected JTextField valueField;

	protected String beanName;

	/**
	 * Set true only by the list dialog's OK button; execute reads it after the modal dialog has
	 * returned.
	 */
	protected boolean accepted = false;

	/**
	 * Built by AttributeListDialog over the working attributes table; OK and Enter call its
	 * stopEditing before the dialog closes.
	 */
	private com.dallator.eop.bean.attribute.AttributeEditor valuePanel;

	/**
	 * Shows the attribute dialog and returns whether it was accepted.
	 */
	public boolean execute() {
		// The same frame owns the dialog and is the component the dialog is centered on.
		Frame parent = (Frame) getProperty("frame");

		// Convert the values for editing.
		Hashtable orgAttributes = (Hashtable) getProperty("attributes");
		// A null "attributes" property throws NullPointerException here.
		Enumeration e = orgAttributes.keys();

		this.attributes = new Hashtable();

		while (e.hasMoreElements()) {
			Object key = e.nextElement();
			// Every value is cast to String, so a non-String value throws ClassCastException
			// before any dialog appears.
			this.attributes.put(key, ((EditorBean) getProperty("bean"))
					.escapeText((String) orgAttributes.get(key)));
		}

		if (getProperty("name") != null) {
			// The trailing space separates the name from the localized title, so a name "img"
			// gives "img " followed by the TAGPROPERTIES text.
			this.beanName = ((String) getProperty("name")) + " ";
		} else
			this.beanName = "";

		// The dialog is built on each call so its editor works on the current attributes table.
		if (listDialog != null)
			listDialog.dispose();
		// The constructor throws IllegalArgumentException when the "name" property is null, so a
		// nameless bean never reaches show.
		this.listDialog = new AttributeListDialog(parent, beanName
					+ ((LangBase) getProperty("langbase")).getString("TAGPROPERTIES"),
					true);

		listDialog.setVisible(false);
		// Reset before showing so that only an OK press during this call can make the result true.
		accepted = false;

		CustomDialogUtil.centerOnComponent(parent, listDialog);

		// The dialog is modal, so show blocks until it is disposed and the code below runs after
		// the user has closed it.
		listDialog.show();

		// Convert the edited values back.
		Hashtable old = this.attributes;
		// Values are formatted back even on cancel; the field then holds formatted values while
		// the bean property stays unchanged.
		this.attributes = new Hashtable();

		e = old.keys();
		while (e.hasMoreElements()) {
			Object key = e.nextElement();
			this.attributes.put(key, ((EditorBean) getProperty("bean"))
					.formatText((String) old.get(key)));
		}

		if (accepted) {
			// Stores the newly built table, not the table originally read from the property.
			setProperty("attributes", attributes);
		}

		return accepted;
	}

	/**
	 * Refills the name list from the attributes and shows the first value.
	 */
	protected void refreshList() {
		// Hashtable enumeration order is unspecified, so the name selected first is not
		// necessarily the first one added.
		Enumeration e = attributes.keys();
		nameList.removeAll();

		if (e != null) {
			while (e.hasMoreElements()) {
				nameList.add(((String) e.nextElement()));
			}
		}
		// With entries, the first name is selected and its value shown; with none, the value field
		// is cleared.
		if (nameList.getItemCount() > 0) {
			nameList.select(0);
			String value = (String) attributes.get(nameList
					.getSelectedItem());
			if (value != null) {
				valueField.setText(value);
			}
		} else {
			valueField.setText("");
		}

	}

	/**
	 * Creates a dialog for editing all attributes of the bean.
	 */
	protected class AttributeListDialog extends JDialog implements
			ActionListener, KeyListener {

		protected JTextArea textArea = null;

		protected AttributeEntryDialog entryDialog;

		/**
		 * Creates a new attribute list editor with the given parent.
		 * 
		 * @param frame
		 *            the parent of the dialog.
		 * @param title
		 *            the title of the dialog.
		 * @param modal
		 *            is the dialog modal?
		 */
		public AttributeListDialog(Frame frame, String title, boolean modal) {
			super(frame, title, modal);
			getContentPane().setLayout(new BorderLayout());
			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					dispose();
				}
			});

			getContentPane().setLayout(new BorderLayout());

			if (getProperty("name") != null) {
				String bName = (String) getProperty("name");
				valuePanel = new com.dallator.eop.bean.attribute.AttributeEditor(
						(EditorSettings) getProperty("application"),
						attributes, bName);
				// pack below sizes the dialog around this 260x150 preferred size plus the button
				// row.
				valuePanel.setPreferredSize(new Dimension(260, 150));

				getContentPane().add(valuePanel, BorderLayout.CENTER);
				getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
				pack();

				// okButton and cancelButton exist only after createButtonPanel has run, so their
				// listeners are registered after it.
				okButton.addActionListener(this);
				cancelButton.addActionListener(this);

				okButton.addKeyListener(this);
				cancelButton.addKeyListener(this);

				valuePanel.addKeyListener(this);
			} else {
				throw new IllegalArgumentException("ERROR");
			}
		}

		/**
		 * Creates the panel containing all buttons for the Attribute-Dialog.
		 * 
		 * @return a JPanel containing the defined buttons.
		 */
		JPanel createButtonPanel() {
			JPanel buttonPanel = new JPanel();

			// Assigns the outer class's okButton and cancelButton fields, which the action and key
			// handlers compare event sources against.
			okButton = new JButton(((LangBase) getProperty("langbase"))
					.getString("BTN_OK"));
			buttonPanel.add(okButton);

			cancelButton = new JButton(((LangBase) getProperty("langbase"))
					.getString("BTN_CANCEL"));
			buttonPanel.add(cancelButton);

			return buttonPanel;
		}

		/**
		 * Reacts to the activated "Ok" and "Cancel" buttons.
		 * 
		 * @param event
		 *            the triggered event.
		 */

		public void actionPerformed(ActionEvent event) {
			// stopEditing is called before accepted is set and the dialog closes, so execute sees
			// the result only after this handler finishes.
			if (event.getSource() == okButton) {
				valuePanel.stopEditing();
				accepted = true;
				dispose();
			}

			// Cancel and the window close box both leave accepted false, so execute returns false.
			if (event.getSource() == cancelButton) {
				accepted = false;
				dispose();
			}

		}

		/*
		 * Register Escape- and Enter-Keys
		 */

		public void keyPressed(KeyEvent e) {

			// Escape closes without touching accepted, which execute reset to false, so it behaves
			// like Cancel.
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				dispose();
			} else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				// Enter calls stopEditing first whichever component had focus.
				valuePanel.stopEditing();
				if (e.getComponent().equals(removeButton)
						&& (nameList.getItemCount() > 0)) {
					attributes.remove(nameList.getSelectedItem());
					refreshList();
				}

				if (e.getComponent().equals(editButton)
						&& (nameList.getItemCount() > 0)) {
					attributes.remove(nameList.getSelectedItem());
					attributes.put(nameList.getSelectedItem(), valueField
							.getText().trim());
				}

				if (e.getComponent().equals(cancelButton)) {
					dispose();
				}

			}
		}

		public void keyReleased(KeyEvent e) {
		}

		public void keyTyped(KeyEvent e) {
		}

	}

	/**
	 * Registers changes to the attribute list and reflects them in the
	 * corresponding value field.
	 */
	protected class ValueSelectionHandler implements ItemListener {

		public void itemStateChanged(ItemEvent event) {
			// Copies the value stored under the selected name into the outer value field.
			valueField.setText((String) attributes
					.get(nameList.getSelectedItem()));
		}
	}

	/**
	 * Creates a dialog for editing an entry in the attribute list.
	 */
	protected class AttributeEntryDialog extends JDialog implements
			ActionListener, KeyListener {
		protected JTextField nameField;

		/**
		 * Shadows the outer valueField; inside this dialog the name refers to this field, not the
		 * one refreshList fills.
		 */
		protected JTextField valueField;

		protected JButton okButton;

		protected JButton cancelButton;

		/**
		 * Creates a new attribute editor with the given parent.
		 * 
		 * @param frame
		 *            the parent of the dialog.
		 * @param title
		 *            the title of the dialog.
		 * @param modal
		 *            is the dialog modal?
		 */
		public AttributeEntryDialog(Frame frame, String title, boolean modal) {
			super(frame, title, modal);
			getContentPane().setLayout(new BorderLayout());
			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					dispose();
				}
			});
			JPanel editPanel = new JPanel();
			GridBagLayout gbLayout = new GridBagLayout();
			GridBagConstraints gbConstraints = new GridBagConstraints();
			editPanel.setLayout(gbLayout);

			JLabel nameLabel = new JLabel(((LangBase) getProperty("langbase"))
					.getString("ATTRIB_NAME")
					+ " ");
			JLabel valueLabel = new JLabel(((LangBase) getProperty("langbase"))
					.getString("VALUE")
					+ " ");

			// One constraints object is reused for every cell; GridBagLayout.setConstraints copies
			// it, so later changes do not affect cells already set. Column 0 holds labels and
			// column 1 holds fields, and fill and weightx carry over to all of them.
			gbConstraints.fill = GridBagConstraints.HORIZONTAL;
			gbConstraints.weightx = 1.0;
			gbConstraints.gridx = 0;
			gbConstraints.gridy = 0;
			gbConstraints.anchor = GridBagConstraints.WEST;
			gbConstraints.insets = new Insets(5, 5, 0, 0);
			gbLayout.setConstraints(nameLabel, gbConstraints);
			editPanel.add(nameLabel);

			nameField = new JTextField(20);
			gbConstraints.gridx = 1;
			gbConstraints.gridy = 0;
			gbConstraints.anchor = GridBagConstraints.WEST;
			gbConstraints.insets = new Insets(5, 5, 0, 5);
			gbLayout.setConstraints(nameField, gbConstraints);
			editPanel.add(nameField);

			gbConstraints.gridx = 0;
			gbConstraints.gridy = 1;
			gbConstraints.anchor = GridBagConstraints.WEST;
			gbConstraints.insets = new Insets(5, 5, 5, 0);
			gbLayout.setConstraints(valueLabel, gbConstraints);
			editPanel.add(valueLabel);

			valueField = new JTextField(20);
			gbConstraints.gridx = 1;
			gbConstraints.gridy = 1;
			gbConstraints.anchor = GridBagConstraints.WEST;
			gbConstraints.insets = new Insets(5, 5, 5, 5);
			gbLayout.setConstraints(valueField, gbConstraints);
			editPanel.add(valueField);

			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
			cancelButton = new JButton("   "
					+ ((LangBase) getProperty("langbase")).getString("BTN_CANCEL")
					+ "   ");
			okButton = new JButton("   "
					+ ((LangBase) getProperty("langbase")).getString("BTN_OK") + "   ");
			cancelButton.addActionListener(this);
			okButton.addActionListener(this);

			cancelButton.addKeyListener(this);
			okButton.addKeyListener(this);
			valueField.addKeyListener(this);
			nameField.addKeyListener(this);

			buttonPanel.add(okButton);
			buttonPanel.add(cancelButton);

			gbConstraints.anchor = GridBagConstraints.CENTER;
			gbConstraints.weighty = 1.0;
			gbConstraints.insets = new Insets(5, 0, 1, 0);

			gbLayout.setConstraints(buttonPanel, gbConstraints);

			getContentPane().add("North", editPanel);
			// Added without a constraint, the button panel goes to the BorderLayout center below
			// the edit panel.
			getContentPane().add(buttonPanel);

			pack();

		}

		/**
		 * Reacts to the activated "Ok" and "Cancel" Buttons.
		 * 
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 * @param event
		 *            the triggered event.
		 */
		public void actionPerformed(ActionEvent event) {
			// Both fields must be non-empty before trimming; the trimmed pair is stored and
			// replaces any value under the same name, so " alt " and "x" becomes "alt" mapped to
			// "x". A name of only spaces passes the check and is stored as the empty string.
			if ((event.getSource() == okButton)
					&& (nameField.getText().length() > 0)
					&& (valueField.getText().length() > 0)) {
				attributes.put(nameField.getText().trim(), valueField.getText()
						.trim());
				refreshList();
			}

			// Every action closes the dialog, including OK with an empty field, which stores
			// nothing.
			dispose();
		}

		/*
		 * Register Escape- and Enter-Keys
		 */

		public void keyPressed(KeyEvent e) {

			if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				dispose();
			} else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				if (e.getComponent().equals(cancelButton)) {
					dispose();
				}

				// Enter on OK refreshes the list from the table and closes; the field text is
				// stored only through the button's action.
				if (e.getComponent().equals(okButton)) {
					refreshList();
					dispose();
				}

			}
		}

		public void keyReleased(KeyEvent arg0) {
		}

		public void keyTyped(KeyEvent arg0) {
		}

	}

}
