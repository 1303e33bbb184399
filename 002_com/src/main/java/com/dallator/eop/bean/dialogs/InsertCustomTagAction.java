/*
 * Asks the user for a custom tag name and a set of name/value attributes, then stores them as the
 * tagName and attributes properties. execute builds a fresh modal TagSelectionDialog, blocks until
 * it is disposed, then reads the combo selection and the shared attributes table. The dialog and
 * its inner listener classes reach back into the enclosing action for the attribute list and the
 * attributes table, so that state lives on the action. Adding or editing one attribute goes
 * through a modal AttributeDialog whose confirmed flag decides whether the list and table change.
 * Buttons, Enter, Escape and window closing all end in dispose, which is what returns control.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.AttributeBean;
import com.dallator.eop.bean.app.EditorApplication;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.textpane.CiteKeyListener;
import com.dallator.eop.bean.attribute.editor.AttributePanel;
import com.dallator.eop.bean.attribute.editor.ErrorDialog;
import com.dallator.eop.bean.attribute.editor.ImageButton;
import com.dallator.eop.editor.WindowSettings;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class InsertCustomTagAction extends CustomBean {
	JButton attribsAddButton = null;
	JButton attribsRemoveButton = null;
	JButton attribsEditButton = null;
	JLabel attribsLabel = null;
	/**
	 * Created by each TagSelectionDialog constructor and read by its listener classes, which take
	 * the selected row from this list.
	 */
	JList attributeList = null;
	/**
	 * Holds the latest error dialog shown when edit or remove runs with no row selected.
	 */
	protected ErrorDialog itemSelectionDialog = null;

	EditorApplication application = null;
    /**
     * Counts successful additions; it only grows, so it is not the current number of attributes.
     */
    int attributeCounter = 0;
	Vector attributeIndexes = new Vector();
	/**
	 * Maps each trimmed attribute name to a "name=encodedValue" string; it is handed to
	 * AttributePanel and published as the attributes property, and execute does not clear it.
	 */
	Hashtable attributes = new Hashtable();

	protected AttributeBean bean = null;
	protected WindowSettings windowSettings = null;

	/**
	 * setVisible(true) on the modal dialog blocks until dispose, after which the combo selection
	 * and the attributes table are copied into properties and the dialog's confirmed flag is
	 * returned.
	 */
	public boolean execute() {
		Frame frame = (Frame) getProperty("frame");
		bean = (AttributeBean) getProperty("bean");
		windowSettings = (WindowSettings) getProperty("windowsetting");
	    TagSelectionDialog dialog =
	       new TagSelectionDialog(this, frame, getDialogTitle(), true);
	
	    dialog.setVisible(false);
	    CustomDialogUtil.centerOnComponent(frame, dialog);
	    dialog.setVisible(true);
	    
	    // A null selection means the combo had no items; tagName then becomes a single space
	    // instead of a trimmed, bean-encoded name.
	    if (dialog.tagCombo.getSelectedItem() != null) {
			setProperty("tagName", ((AttributeBean) getProperty("bean")).
			     encode(((String) dialog.tagCombo.getSelectedItem()).trim()));
	    } else {
	       setProperty("tagName", " ");  
	    }
	    
	    // attributesPanel exists only when the combo had a selection at construction, hence the
	    // null check before stopEditing.
	    if (dialog.attributesPanel != null)
	      dialog.attributesPanel.stopEditing();
            
	    // The same Hashtable the panel and listeners filled is stored whether or not the user
	    // confirmed, so callers must rely on the returned flag.
	    setProperty("attributes", attributes);

	    return dialog.confirmed;
		
	}


	/**
	 * Overridable title hook; execute passes its result to each new selection dialog.
	 */
	protected String getDialogTitle() {
		return ((LangBase) getProperty("langbase")).getString("INSERTCUSTOMTAG");
	}


	/**
	 * Modal name/value editor for one attribute; callers prefill the fields, call show, then read
	 * confirmed and the field texts.
	 */
	static class AttributeDialog extends JDialog
		implements ActionListener, KeyListener {
		/**
		 * hGap is the left inset of each field row and the top inset of the button row.
		 */
		final int hGap = 3;
		final int vGap = 3;
		final int maxValueLength = 100;
		JTextField nameField = new JTextField("", 10);
		JTextField valueField = new JTextField("", 10);
		/**
		 * Set by callers: -1 when adding, the selected row when editing.
		 */
		int attributeIndex = 0;
		JButton okButton = null;
		JButton cancelButton = null;
		/**
		 * Defaults to false for each new dialog; set true only by OK or by Enter outside Cancel.
		 */
		boolean confirmed;
		EditorApplication application = null;

		/**
		 * Modal over the application frame, so show() in the listeners blocks until dispose.
		 */
		AttributeDialog(EditorApplication app, String titleBarText) {
			super(app.getFrame(), titleBarText, true);
			nameField.addKeyListener(new CiteKeyListener());
			valueField.addKeyListener(new CiteKeyListener());
			application = app;

			//Listen for window closes
			addWindowListener(new AttributeDialogWindowListener(this));

			//Add key listeners (escape, enter)
			this.addKeyListener(this);
	
			 
			//Text labels
			JLabel nameLabel = new JLabel(application.getLangBase().getString("ATTRIB_NAME"));
	
			JLabel valueLabel = new JLabel(application.getLangBase().getString("VALUE"));
	
			//Layout
			okButton = new JButton(application.getLangBase().getString("BTN_OK"));
			cancelButton = new JButton(application.getLangBase().getString("BTN_CANCEL"));
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
			okButton.addKeyListener(this);
			cancelButton.addKeyListener(this);
	
			JPanel buttonPanel = null;
	
	
			// The dialog also listens on both fields, so Enter in either field confirms and Escape
			// closes.
			nameField.addKeyListener(this);
			valueField.addKeyListener(this);
			GridBagLayout layout = new GridBagLayout();
			GridBagConstraints constraints = new GridBagConstraints();
			getContentPane().setLayout(layout);
	
			// Each row is a label of width 1 followed by a field with gridwidth REMAINDER, which
			// ends the row; two rows are built this way.
			constraints.insets = new Insets(1, hGap, 1, 0);
			constraints.anchor = GridBagConstraints.WEST;
	
			constraints.weightx = 0;
			constraints.gridwidth = 1;
			layout.setConstraints(nameLabel, constraints);
	
			getContentPane().add(nameLabel);
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			constraints.anchor = GridBagConstraints.WEST;
			layout.setConstraints(nameField, constraints);
			getContentPane().add(nameField);
	
			constraints.insets = new Insets(1, hGap, 1, 0);
			constraints.gridwidth = 1;
			constraints.weightx = 0;
			constraints.anchor = GridBagConstraints.WEST;
	
			layout.setConstraints(valueLabel, constraints);
			getContentPane().add(valueLabel);
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			constraints.anchor = GridBagConstraints.CENTER;
			layout.setConstraints(valueField, constraints);
			getContentPane().add(valueField);
	
			buttonPanel = new JPanel();
	
			buttonPanel.add(okButton);
			buttonPanel.add(cancelButton);
			// The button panel reuses the REMAINDER width and CENTER anchor left from the value
			// row; weighty 1.0 gives it any extra vertical space.
			constraints.weighty = 1.0;
			constraints.insets = new Insets(hGap, 0, 1, 0);
			layout.setConstraints(buttonPanel, constraints);
			getContentPane().add(buttonPanel);
	
			pack();
			setResizable(false);
			// center dialog box according to its above frame.
			Point dlgLocation = app.getFrame().getLocation();
			Dimension frameSize = app.getFrame().getSize();
			Dimension dlgSize = getSize();
			// Example: frame at (100, 50) sized 800x600 and dialog 300x120 gives (100 + 250, 50 +
			// 240) = (350, 290); a dialog larger than its frame lands above or left of it.
			setLocation(
				dlgLocation.x + (frameSize.width - dlgSize.width) / 2,
				dlgLocation.y + (frameSize.height - dlgSize.height) / 2);
	
		}
	
		/**
		 * A JButton's action command defaults to its label, so OK is recognised by comparing the
		 * trimmed label with the trimmed localized BTN_OK text, ignoring case; any other button
		 * leaves confirmed false.
		 */
		public void actionPerformed(ActionEvent e) {
			String cmd = new String(e.getActionCommand()).trim();
			String cmd_ok = new String(application.getLangBase().getString("BTN_OK")).trim();
			confirmed = false;
			if (cmd.equalsIgnoreCase(cmd_ok))
				confirmed = true;
			dispose();
	
		}
	
		/**
		 * Escape closes without touching confirmed; Enter confirms from any component except the
		 * Cancel button, including the two text fields.
		 */
		public void keyPressed(KeyEvent event) {
			if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
				dispose();
			} else if (event.getKeyCode() == KeyEvent.VK_ENTER) {
				if (!event.getComponent().equals(cancelButton)) {
					confirmed = true;
				}
				dispose();
			}
		}
		public void keyReleased(KeyEvent event) {
		}
	
		public void keyTyped(KeyEvent event) {
		}
	}


	/**
	 * Modal dialog for choosing a tag from the customtags property and managing its attributes;
	 * its listener classes edit the enclosing action's list and attributes table.
	 */
	protected static class TagSelectionDialog extends JDialog
		implements ActionListener, KeyListener {
		protected JButton okButton;
		protected DefaultListModel attributeModel;

		protected JButton cancelButton;
		protected JComboBox tagCombo;
		protected ImageButton tagEditor;
		protected boolean confirmed;
		private AttributePanel attributesPanel;
		private final InsertCustomTagAction action;


		/**
		 * Order matters here: the combo is filled before the attributes panel is built from its
		 * selection, and okButton exists only after createButtonPanel, so the final enable check
		 * must stay last.
		 */
		public TagSelectionDialog(
				final InsertCustomTagAction action,
				Frame parent,
				String title,
				boolean _modal) {
			super(parent, title, _modal);
			this.action = action;

			okButton = null;
			attributeModel = new DefaultListModel();

			cancelButton = null;
			tagCombo = null;
			tagEditor = null;
			confirmed = false;

			tagCombo = new JComboBox();
			Vector customTags = (Vector) action.getProperty("customtags");
			if (!customTags.isEmpty() &&
				customTags.size() > 0) {
				Enumeration tagEnum = customTags.elements();
				while (tagEnum.hasMoreElements()) {
					String tagName = (String) tagEnum.nextElement();
					// Empty names are skipped, so the combo can end up empty even when customtags
					// is not.
					if (tagName.length() > 0)
						tagCombo.addItem(tagName);
				}
			}

			addWindowListener(new TagSelectionWindowListener(this));

			// Add the components to the dialog
			JPanel attributesPanel = new JPanel();

			action.attribsLabel = new JLabel(((LangBase) action.getProperty("langbase")).getString("ATTRIBS"));
			// The inner listeners read the selected row from action.attributeList and edit
			// attributeModel, its model.
			action.attributeList = new JList();

			action.attributeList.setModel(attributeModel);
			action.attributeList.addFocusListener(new AttributeListFocusListener(this));

			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(createTagPanel(), BorderLayout.NORTH);
			// The first item added to a combo becomes its selection, so non-null here means at
			// least one tag was loaded; only then is the panel built for that tag, sharing
			// action.attributes.
			if (((String) tagCombo.getSelectedItem()) != null) {
				this.attributesPanel =
					new AttributePanel(((EditorApplication) action.getProperty("application")),
								action.attributes,
					((String) tagCombo.getSelectedItem()));
				this.attributesPanel.setPreferredSize(new Dimension(260, 150));
				getContentPane().add(this.attributesPanel, BorderLayout.CENTER);

			}

			getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
			pack();

			setResizable(false);

			// TagComboListener acts only on a non-null selection, which exists only when the combo
			// has items, the same case in which attributesPanel was built.
			tagCombo.addKeyListener(this);
			tagCombo.addActionListener(new TagComboListener());
			action.attributeList.addKeyListener(this);
			if (this.attributesPanel != null)
				this.attributesPanel.addKeyListener(this);

			// With no non-empty custom tags there is nothing to insert, so OK cannot be clicked.
			if (tagCombo.getItemCount() == 0)
				okButton.setEnabled(false);

		}
    
		JPanel createTagPanel() {
			JPanel tagPanel = new JPanel();
			tagPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 5));

			// One row, two cells: the bold tag-name label on the left, the combo on the right.
			tagPanel.setLayout(new GridLayout(1, 2));

			JLabel tagLabel = new JLabel();

			JPanel tagTextPanel = new JPanel();
			tagTextPanel.setLayout(new GridLayout(1, 1));
			JLabel tagTextLabel =
				new JLabel(((LangBase) action.getProperty("langbase")).getString("TAG_NAME"));
			tagTextLabel.setFont(new Font("Dialog", Font.BOLD, 12));
			tagTextPanel.add(tagTextLabel);

			tagPanel.add(tagTextPanel);

			JPanel tagCombPanel = new JPanel();
			tagCombPanel.setLayout(new GridLayout(1, 1));
			tagCombPanel.add(tagCombo);
			tagPanel.add(tagCombPanel);

			return tagPanel;
		}

		/**
		 * Creates okButton and cancelButton; both stay null until this runs.
		 */
		JPanel createButtonPanel() {
			JPanel buttonPanel = new JPanel();
			buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));

			okButton =
				new JButton(((LangBase) action.getProperty("langbase")).getString("BTN_OK"));
			okButton.addActionListener(this);
			buttonPanel.add(okButton);

			cancelButton =
				new JButton(((LangBase) action.getProperty("langbase")).getString("BTN_CANCEL"));
			cancelButton.addActionListener(this);
			buttonPanel.add(cancelButton);

			okButton.addKeyListener(this);
			cancelButton.addKeyListener(this);
			return buttonPanel;
		}

		/**
		 * Compared without trimming, unlike AttributeDialog; this matches because both button
		 * labels come from the same localized strings.
		 */
		public void actionPerformed(ActionEvent e) {

			String command = e.getActionCommand();
			if (command.equalsIgnoreCase(((LangBase) action.getProperty("langbase")).getString("BTN_OK"))) {
				confirmed = true;
			} else {
				tagCombo.setSelectedItem(new String(""));
				confirmed = false;
			}
			dispose();
		}

		public void keyPressed(KeyEvent event) {
			
			if (event.getKeyCode() == KeyEvent.VK_ENTER) {
				// Enter on Cancel closes without confirming. Enter anywhere else trims the
				// selected name, if there is one, and confirms.
				if (event.getSource().equals(cancelButton)) {
					confirmed = false;
				} else if (tagCombo.getSelectedItem() != null) {
					// trim the tag combo entry text whenever it is confirmed
					tagCombo.setSelectedItem(
						new String(((String) tagCombo.getSelectedItem()).trim()));
					confirmed = true;
				}
				// Enter always closes; with an empty combo the selection is null, so confirmed
				// stays false, consistent with the disabled OK button.
				dispose();
			} else if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
				confirmed = false;
				dispose();
			}
		}

		public void keyReleased(KeyEvent event) {
		}

		public void keyTyped(KeyEvent event) {
			if (event.getSource() == tagCombo) {
			}
		}

		/**
		 * Edits the selected attribute on a click or Enter; with no row selected it shows an error
		 * dialog instead.
		 */
		class EditAttributeListener implements ActionListener, KeyListener {
			public void actionPerformed(ActionEvent ae) {
				editAttribute();
			}

			public void keyPressed(KeyEvent ke) {
				if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
					editAttribute();
				}
			}

			public void keyReleased(KeyEvent ke) {
			}

			public void keyTyped(KeyEvent ke) {
			}

			private void editAttribute() {
				int index = action.attributeList.getSelectedIndex();
				if (index != -1) {
					AttributeDialog dialog =
						new AttributeDialog(
							((EditorApplication) action.getProperty("application")),
							((LangBase) action.getProperty("langbase")).getString("MODIFY_ATTRIB"));

					String entry =
						(String) action.attributeList.getSelectedValue();
					// Entries are "name=value" and split at the first "=": "width=100" gives name
					// "width" and value "100", while "a=b=c" gives "a" and "b=c".
					String name = entry.substring(0, entry.indexOf("="));
					String value =
						entry.substring(entry.indexOf("=") + 1, entry.length());
					dialog.nameField.setText(name);
					dialog.valueField.setText(value);
					dialog.attributeIndex = action.attributeList.getSelectedIndex();

					dialog.show();
					// Nothing changes unless the dialog was confirmed with both fields non-empty.
					if (! (dialog.confirmed &&
					       dialog.nameField.getText().length() > 0 &&
					       dialog.valueField.getText().length() > 0))
						return;
					// The old key goes first so a renamed attribute does not leave its previous
					// entry in the table.
					action.attributes.remove(name);
					action.attributeIndexes.removeElementAt(action.attributeList.getSelectedIndex());
					// The list row is replaced in place with trimmed, unencoded text, e.g. name "
					// alt " and value "x" show as "alt=x", while the table stores the bean-encoded
					// value.
					attributeModel.setElementAt(
						dialog.nameField.getText().trim() + "=" +
						dialog.valueField.getText().trim(),
							  action.attributeList.getSelectedIndex());
            
					// Table values repeat the name: key "alt" maps to "alt=" plus the encoded
					// value.
					action.attributes.put(dialog.nameField.getText().trim(),
						      dialog.nameField.getText().trim() + "=" +
								((AttributeBean) action.getProperty("bean")).
						      encode(dialog.valueField.getText().trim()));
			
					action.attributeIndexes.addElement(action.attributes);
            
				} else {
					// The error dialog is kept in itemSelectionDialog; its two localized strings
					// come from the INSEL and PSELI keys.
					action.itemSelectionDialog = new ErrorDialog(((EditorApplication) action.getProperty("application")), ((LangBase) action.getProperty("langbase")).getString("INSEL"), ((LangBase) action.getProperty("langbase")).getString("PSELI"));
					action.itemSelectionDialog.show();
            
				}
			}
		}

		/**
		 * Deletes the selected attribute on a click or Enter, or shows the same error dialog when
		 * nothing is selected.
		 */
		class RemoveAttributeListener implements ActionListener, KeyListener {
			public void actionPerformed(ActionEvent ae) {
				removeAttribute();
			}

			public void keyPressed(KeyEvent ke) {
				if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
					removeAttribute();
				}
			}

			public void keyReleased(KeyEvent ke) {
			}

			public void keyTyped(KeyEvent ke) {
			}

			private void removeAttribute() {
				int index = action.attributeList.getSelectedIndex();
				if (index != -1) {
              
					String entry =
						(String) action.attributeList.getSelectedValue();
					String name = entry.substring(0, entry.indexOf("="));
					action.attributes.remove(name);
            
					action.attributeIndexes.removeElementAt(action.attributeList.getSelectedIndex());
                
					// The selected index is re-read in each step, so the list row must go last;
					// removing it earlier would move or clear the selection the other steps use.
					attributeModel.remove(action.attributeList.getSelectedIndex());
				} else {
					action.itemSelectionDialog = new ErrorDialog(((EditorApplication) action.getProperty("application")), ((LangBase) action.getProperty("langbase")).getString("INSEL"), ((LangBase) action.getProperty("langbase")).getString("PSELI"));
					action.itemSelectionDialog.show();
            
				}
			}
		}

		/**
		 * Opens an empty AttributeDialog and appends the confirmed attribute on a click or Enter.
		 */
		class AddAttributeListener implements ActionListener, KeyListener {
			public void actionPerformed(ActionEvent ae) {
				addAttribute();
			}

			public void keyPressed(KeyEvent ke) {
				if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
					addAttribute();
				}
			}

			public void keyReleased(KeyEvent ke) {
			}

			public void keyTyped(KeyEvent ke) {
			}

			private void addAttribute() {
				AttributeDialog dialog =
					new AttributeDialog(
						((EditorApplication) action.getProperty("application")),
						((LangBase) action.getProperty("langbase")).getString("ADD_ATTRIB"));
				dialog.attributeIndex = -1;
				dialog.show();
				if (! (dialog.confirmed &&
				       dialog.nameField.getText().length() > 0 &&
				       dialog.valueField.getText().length() > 0))
					return;
				// A name already present gets a second list row, while the table put replaces the
				// earlier value under that key.
				attributeModel.addElement(
					dialog.nameField.getText().trim() + "=" +
						   (dialog.valueField.getText().trim()));
            
				dialog.attributeIndex++;
				action.attributeIndexes.addElement(new Integer(action.attributeCounter));

				action.attributes.put(dialog.nameField.getText().trim(),
							  dialog.nameField.getText().trim() + "=" +
									  ((AttributeBean) action.getProperty("bean")).
							encode(dialog.valueField.getText().trim()));
          
				action.attributeIndexes.addElement(action.attributes);
            
				action.attributeCounter++;
			}
		}

		/**
		 * Keeps the attributes panel in step with the combo by passing it each newly selected tag
		 * name.
		 */
		class TagComboListener implements ActionListener {
			public void actionPerformed(ActionEvent e) {
				if (((JComboBox) e.getSource()).getSelectedItem() != null) {
					String tagName =
						((JComboBox) e.getSource()).getSelectedItem().toString();
					attributesPanel.showElementByName(tagName);
				}
			}
		}
	}

}
