package com.dallator.eop.bean.dialog;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.bean.tabs.ClipboardKeyHandler;
import com.dallator.eop.bean.attribute.AttributeEditor;
import com.dallator.eop.bean.attribute.ImageButton;
import com.dallator.eop.bean.attribute.MessageDialog;
import com.dallator.eop.editor.ColorScheme;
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
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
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

/**
 * The custom tag bean inserts a new tag into the edited text file.
 */

public class CustomTagBean extends CustomBean {

	JButton addAttributeButton = null;
	JButton editAttributeButton = null;
	JButton removeAttributeButton = null;
	JLabel attribsLabel = null;
	JList attributeList = null;
	protected MessageDialog selectionDialog = null;
	EditorSettings application = null;
	int attributeCounter = 0;
	Vector attributeHistory = new Vector();
	Hashtable attributes = new Hashtable();
	protected EditorBean bean = null;
	protected ColorScheme windowSettings = null;

	/**
	 *  Starts the bean and shows the dialog to select the tag name and its
	 * attributes. The result is stored in the "tagName" and "attributes"
	 * properties.
	 *
	 * @return True if the bean is completed successfully and false if it has been canceled
	 */
	@Override
	public boolean execute() {

		// The frame is the owner of the modal dialog and the component it is centred on.
		Frame frame = (Frame) getProperty("frame");
		this.bean = (EditorBean) getProperty("bean");
		this.windowSettings = (ColorScheme) getProperty("windowsetting");

		// The dialog is modal, so setVisible(true) below blocks until it is disposed. Only then
		// are its combo selection and confirmed flag read.
		CustomTagDialog dialog = new CustomTagDialog(frame,
				this.getDialogTitle(), true);

		// The dialog is positioned while hidden, so it first appears at its centred place.
		dialog.setVisible(false);

		/*
		 *  Position the dialog
		 */
		CustomDialogUtil.centerOnComponent(frame, dialog);
		dialog.setVisible(true);
		// With no selection, for example when no custom tags are configured, the tag name becomes
		// a single space. Otherwise it is the trimmed and encoded selected item.
		if (dialog.tagCombo.getSelectedItem() != null)
			this.setProperty("tagName", ((EditorBean) this.getProperty("bean")).formatText(((String) dialog.tagCombo.getSelectedItem()).trim()));
		else
			this.setProperty("tagName", " ");
		// The attributes table was handed to the attribute panel, so editing there is stopped
		// before the table is stored as a property. The panel is null when the combo had no
		// selection.
		if (dialog.attributePanel != null)
			dialog.attributePanel.stopEditing();
		// Both properties are set even when the dialog was cancelled, so callers must check the
		// return value.
		this.setProperty("attributes", attributes);
		return dialog.confirmed;
	}

	/**
	 *  Returns the title text for the dialog
	 *
	 * @return The dialog title
	 */
	protected String getDialogTitle() {
		// Subclasses may override this to reuse the dialog under another title.
		return ((LangBase) this.getProperty("langbase")).getString("INSERTCUSTOMTAG");
	}

	/**
	 *  Dialog to enter the name and value of an attribute
	 */
	class AttributeDialog extends JDialog implements ActionListener, KeyListener {

		final int labelGap = 3;
		final int rowGap = 3;
		final int fieldWidth = 100;
		JTextField nameField = new JTextField("", 10);
		JTextField valueField;
		int index;
		JButton okButton;
		JButton cancelButton;
		boolean confirmed;
		EditorSettings application;

		/**
		 *  Constructor
		 *
		 * @param application  the editor application
		 * @param title        the dialog's title
		 */
		AttributeDialog(EditorSettings application, String title) {
			// The dialog is modal, so show() returns only after one of the handlers below disposes
			// it.
			super(application.getFrame(), title, true);
			nameField.addKeyListener(new ClipboardKeyHandler());
			valueField = new JTextField("", 10);
			valueField.addKeyListener(new ClipboardKeyHandler());
			index = 0;
			okButton = null;
			cancelButton = null;
			this.application = null;
			this.application = application;
			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent event) {
					AttributeDialog.this.dispose();
				}
			});
			// The key listener sits on the dialog, both fields and both buttons, so Enter and
			// Escape work wherever the focus is.
			addKeyListener(this);

			// Create labels and text fields for attribute setting
			JLabel nameLabel = new JLabel(application.getLanguage().getString("ATTRIB_NAME"));
			JLabel valueLabel = new JLabel(application.getLanguage().getString("VALUE"));

			// Create buttons
			okButton = new JButton(application.getLanguage().getString("BTN_OK"));
			cancelButton = new JButton(application.getLanguage().getString("BTN_CANCEL"));
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
			okButton.addKeyListener(this);
			cancelButton.addKeyListener(this);
			nameField.addKeyListener(this);
			valueField.addKeyListener(this);

			// Automatic layout of the fields
			GridBagLayout gbl = new GridBagLayout();
			GridBagConstraints gbc = new GridBagConstraints();

			getContentPane().setLayout(gbl);

			// labelGap - 2 leaves 1 pixel above and below each row and 3 pixels on the left.
			gbc.insets = new Insets(labelGap - 2, labelGap, labelGap - 2, 0);
			gbc.anchor = GridBagConstraints.WEST;
			gbc.weightx = 0;
			gbc.gridwidth = 1;
			gbl.setConstraints(nameLabel, gbc);
			getContentPane().add(nameLabel);
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.anchor = GridBagConstraints.WEST;
			gbl.setConstraints(nameField, gbc);
			getContentPane().add(nameField);

			gbc.insets = new Insets(rowGap - 2, labelGap, rowGap - 2, 0);
			gbc.gridwidth = 1;
			gbc.weightx = 0;
			gbc.anchor = GridBagConstraints.WEST;
			gbl.setConstraints(valueLabel, gbc);
			getContentPane().add(valueLabel);
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.anchor = GridBagConstraints.CENTER;
			gbl.setConstraints(valueField, gbc);
			getContentPane().add(valueField);

			JPanel buttonPanel = new JPanel();
			buttonPanel.add(okButton);
			buttonPanel.add(cancelButton);
			gbc.weighty = 1;
			gbc.insets = new Insets(rowGap, 0, rowGap - 2, 0);
			gbl.setConstraints(buttonPanel, gbc);
			getContentPane().add(buttonPanel);
			this.pack();
			this.setResizable(false);

			/*
			 *  Position the dialog
			 */
			Point location = application.getFrame().getLocation();
			Dimension size = application.getFrame().getSize();
			Dimension dialogSize = this.getSize();

			// This centres the dialog on the application frame. For example, a frame at (100, 50)
			// sized 800x600 and a 200x100 dialog give (100 + 600/2, 50 + 500/2) = (400, 300).
			this.setLocation(location.x + (size.width - dialogSize.width) / 2, location.y + (size.height - dialogSize.height) / 2);
		}

		/**
		 *  Implementation of the {@link
		 * java.awt.event.ActionListener.actionPerformed(java.awt.event.ActionEvent)}
		 * method
		 *
		 * @param event a user action event (e.g. clicking on a list)
		 */
		public void actionPerformed(ActionEvent event) {
			// A button's action command is its label, so OK is recognised by comparing the
			// trimmed, case-insensitive label with the localized OK text. Any other command counts
			// as cancel.
			String s = new String(event.getActionCommand()).trim();
			String ok = new String(application.getLanguage().getString("BTN_OK")).trim();

			// This is reset on every action, so only the OK button leaves the dialog confirmed.
			confirmed = false;

			if (s.equalsIgnoreCase(ok)) {
				confirmed = true;
			}

			dispose();
		}

		/**
		 *  Implementation of the {@link
		 * java.awt.event.KeyListener.keyPressed(java.awt.event.KeyEvent)} method
		 *
		 * @param e key stroke
		 */
		public void keyPressed(KeyEvent e) {
			// Escape closes without touching confirmed. Enter confirms unless the cancel button
			// has the focus.
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				dispose();
			} else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				if (!e.getComponent().equals(cancelButton)) {
					confirmed = true;
				}

				dispose();
			}
		}

		/**
		 *  Implementation of the {@link
		 * java.awt.event.KeyListener.keyReleased(java.awt.event.KeyEvent)} method
		 *
		 * @param e key stroke
		 */
		public void keyReleased(KeyEvent e) {
		}

		/**
		 *  Implementation of the {@link
		 * java.awt.event.KeyListener.keyTyped(java.awt.event.KeyEvent)} method
		 *
		 * @param e key stroke
		 */
		public void keyTyped(KeyEvent e) {
		}
	}

	/**
	 *  Dialog to select the tag name and edit its attributes
	 */
	protected class CustomTagDialog extends JDialog implements ActionListener, KeyListener {

		protected JButton okButton = null;
		protected DefaultListModel attributeModel = new DefaultListModel();
		protected JButton cancelButton = null;
		protected JComboBox tagCombo = null;
		protected ImageButton tagPanel = null;
		protected boolean confirmed = false;
		private AttributeEditor attributePanel;

		/**
		 *  Constructor for the CustomTagDialog object
		 *
		 * @param owner  The window used as parent component
		 * @param title  The dialog's title
		 * @param modal  True to create a modal dialog
		 */
		public CustomTagDialog(Frame owner, String title, boolean modal) {
			super(owner, title, modal);
			tagCombo = new JComboBox();
			// The "customtags" property must be a Vector of Strings. Empty strings are not offered
			// in the combo.
			Vector items = (Vector) getProperty("customtags");

			if (!items.isEmpty() && items.size() > 0) {
				for (Enumeration elements = items.elements(); elements.hasMoreElements();) {
					String item = (String) elements.nextElement();

					if (item.length() > 0)
						tagCombo.addItem(item);
				}
			}
			addWindowListener(
				new WindowAdapter() {
					public void windowClosing(WindowEvent e) {
						dispose();
					}
				});

			JPanel attributesBackPanel = new JPanel();

			attribsLabel = new JLabel(((LangBase) getProperty("langbase")).getString("ATTRIBS"));

			attributeList = new JList();
			attributeList.setModel(attributeModel);
			// When the list gains focus it selects its first entry. An empty list passes the focus
			// on to the next component.
			attributeList.addFocusListener(
				new FocusAdapter() {
					public void focusGained(FocusEvent e) {
						if (((JList) e.getComponent()).getModel().getSize() > 0) {
							((JList) e.getComponent()).setSelectedIndex(0);
						} else {
							((JList) e.getComponent()).transferFocus();
						}
					}
				});

			// Automatic layout
			getContentPane().setLayout(new BorderLayout());

			getContentPane().add(createTagNamePanel(), BorderLayout.NORTH);
			// Adding the first item to the combo selects it. So the attribute panel exists only
			// when at least one non-empty tag was added, and later code checks it for null.
			if ((String) tagCombo.getSelectedItem() != null) {
				attributePanel =
					new AttributeEditor(
						(EditorSettings) getProperty("application"),
						attributes,
						(String) tagCombo.getSelectedItem());
				// The fixed preferred size keeps pack() from sizing the dialog to the editor's
				// content.
				attributePanel.setPreferredSize(new Dimension(260, 150));
				getContentPane().add(attributePanel, BorderLayout.CENTER);
			}
			getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
			pack();
			setResizable(false);

			/*
			 *  Register the key listeners to the single ui components
			 */
			tagCombo.addKeyListener(this);
			// This listener is registered only after the combo is filled and the attribute panel
			// is built. Filling the combo changes its selection, which fires action events, and
			// the listener dereferences attributePanel.
			tagCombo.addActionListener(new TagComboListener());
			attributeList.addKeyListener(this);
			if (attributePanel != null)
				attributePanel.addKeyListener(this);

			// With no non-empty configured tags only cancelling is offered through the buttons.
			if (tagCombo.getItemCount() == 0)
				okButton.setEnabled(false);
		}

		/**
		 *  Create the panel for tag name and its label
		 *
		 * @return The filled panel to select the tag name from
		 */
		JPanel createTagNamePanel() {
			JPanel tagPanel = new JPanel();

			tagPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 5));
			tagPanel.setLayout(new GridLayout(1, 2));
			JLabel tagLabel = new JLabel();
			JPanel labelPanel = new JPanel();
			labelPanel.setLayout(new GridLayout(1, 1));
			tagLabel = new JLabel(((LangBase) getProperty("langbase")).getString("TAG_NAME"));
			tagLabel.setFont(new Font("Dialog", Font.BOLD, 12));
			labelPanel.add(tagLabel);
			tagPanel.add(labelPanel);
			JPanel comboPanel = new JPanel();
			comboPanel.setLayout(new GridLayout(1, 1));
			comboPanel.add(tagCombo);
			tagPanel.add(comboPanel);
			return tagPanel;
		}

		/**
		 *  Create the panel with all buttons for the dialog
		 *
		 * @return The button panel
		 */
		JPanel createButtonPanel() {
			JPanel buttonPanel = new JPanel();

			buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
			okButton = new JButton(((LangBase) getProperty("langbase")).getString("BTN_OK"));
			okButton.addActionListener(this);
			buttonPanel.add(okButton);
			cancelButton = new JButton(((LangBase) getProperty("langbase")).getString("BTN_CANCEL"));
			cancelButton.addActionListener(this);
			buttonPanel.add(cancelButton);
			okButton.addKeyListener(this);
			cancelButton.addKeyListener(this);
			return buttonPanel;
		}

		/**
		 *  Implementation of the {@link
		 * java.awt.event.ActionListener.actionPerformed(java.awt.event.ActionEvent)}
		 * method
		 *
		 * @param e a user action event (e.g. clicking on a list)
		 */
		public void actionPerformed(ActionEvent e) {
			// Unlike the attribute dialog, the label is compared untrimmed here. Every non-OK
			// command cancels and tries to clear the tag selection.
			if (e.getActionCommand().equalsIgnoreCase(((LangBase) getProperty("langbase")).getString("BTN_OK"))) {
				confirmed = true;
			} else {
				tagCombo.setSelectedItem(new String(""));
				confirmed = false;
			}
			dispose();
		}

		/**
		 *  Implementation of the {@link
		 * java.awt.event.KeyListener.keyPressed(java.awt.event.KeyEvent)} method
		 *
		 * @param e a user key stroke (e.g. ALT + C)
		 */
		public void keyPressed(KeyEvent e) {
			// Enter from any component except the cancel button trims the selected tag name, if
			// there is one, and confirms. Escape always cancels.
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				if (e.getSource().equals(cancelButton)) {
					confirmed = false;
				} else if (tagCombo.getSelectedItem() != null) {
					tagCombo.setSelectedItem(new String(((String) tagCombo.getSelectedItem()).trim()));
					confirmed = true;
				}
				dispose();
			} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				confirmed = false;
				dispose();
			}
		}

		/**
		 *  Implementation of the {@link
		 * java.awt.event.KeyListener.keyReleased(java.awt.event.KeyEvent)} method
		 *
		 * @param e a user key stroke (e.g. ALT + C)
		 */
		public void keyReleased(KeyEvent e) {
		}

		/**
		 *  Implementation of the {@link
		 * java.awt.event.KeyListener.keyTyped(java.awt.event.KeyEvent)} method
		 *
		 * @param e a user key stroke (e.g. ALT + C)
		 */
		public void keyTyped(KeyEvent e) {
			if (e.getSource() == tagCombo) {
			}
		}

		/**
		 *  Listener implementation for the tagCombo combo box
		 */
		class TagComboListener implements ActionListener {

			/**
			 * 		 *  Implementation of the {@link
			 * java.awt.event.ActionListener.actionPerformed(java.awt.event.ActionEvent)}
			 * method
			 *
			 * @param e a user action event (e.g. clicking on a list)
			 */
			public void actionPerformed(ActionEvent e) {
				// The combo selection can be null, so no element type is selected then.
				if (((JComboBox) e.getSource()).getSelectedItem() != null) {
					String tagType = (((JComboBox) e.getSource()).getSelectedItem()).toString();
					attributePanel.selectElementType(tagType);
				}
			}
		}

		/**
		 *  Listener implementations for the remove attribute button
		 */
		class AttributeRemoveListener implements ActionListener, KeyListener {

			/**
			 * 		 *  Implementation of the {@link
			 * java.awt.event.ActionListener.actionPerformed(java.awt.event.ActionEvent)}
			 * method
			 *
			 * @param e a user action event (e.g. clicking on a list)
			 */
			public void actionPerformed(ActionEvent e) {
				removeSelectedAttribute();
			}

			/**
			 * 		 *  Implementation of the {@link
			 * java.awt.event.KeyListener.keyPressed(java.awt.event.KeyEvent)} method
			 *
			 * @param e a user key stroke (e.g. ALT + C)
			 */
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					removeSelectedAttribute();
				}
			}

			/**
			 * 		 *  Implementation of the {@link
			 * java.awt.event.KeyListener.keyReleased(java.awt.event.KeyEvent)} method
			 *
			 * @param e a user key stroke (e.g. ALT + C)
			 */
			public void keyReleased(KeyEvent e) {
			}

			/**
			 * 		 *  Implementation of the {@link
			 * java.awt.event.KeyListener.keyTyped(java.awt.event.KeyEvent)} method
			 *
			 * @param e a user key stroke (e.g. ALT + C)
			 */
			public void keyTyped(KeyEvent e) {
			}

			/**
			 *  Remove the currently selected attribute from the attribute list
			 */
			private void removeSelectedAttribute() {
				// List entries have the form "name=value", and the attribute name is the text
				// before the first '='.
				if (attributeList.getSelectedIndex() != -1) {
					String selectedAttribute = (String) attributeList.getSelectedValue();
					String selectedAttributeName = selectedAttribute.substring(0, selectedAttribute.indexOf("="));
					attributes.remove(selectedAttributeName);
					// The list entry is removed last. The removals before it read the selected
					// index, which changes once the entry leaves the model.
					attributeHistory.removeElementAt(attributeList.getSelectedIndex());
					attributeModel.remove(attributeList.getSelectedIndex());
				} else {
					selectionDialog =
						new MessageDialog(
							(EditorSettings) getProperty("application"),
							((LangBase) getProperty("langbase")).getString("INSEL"),
							((LangBase) getProperty("langbase")).getString("PSELI"));
					selectionDialog.show();
				}
			}
		}

		/**
		 *  Listener implementation for the attribute edit button
		 */
		class AttributeEditListener implements ActionListener, KeyListener {

			/**
			 * 		 *  Implementation of the {@link
			 * java.awt.event.ActionListener.actionPerformed(java.awt.event.ActionEvent)}
			 * method
			 *
			 * @param e a user action event (e.g. clicking on a list)
			 */
			public void actionPerformed(ActionEvent e) {
				editAttribute();
			}

			/**
			 * 		 *  Implementation of the {@link
			 * java.awt.event.KeyListener.keyPressed(java.awt.event.KeyEvent)} method
			 *
			 * @param e a user key stroke (e.g. ALT + C)
			 */
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					editAttribute();
				}
			}

			/**
			 * 		 *  Implementation of the {@link
			 * java.awt.event.KeyListener.keyReleased(java.awt.event.KeyEvent)} method
			 *
			 * @param e a user key stroke (e.g. ALT + C)
			 */
			public void keyReleased(KeyEvent e) {
			}

			/**
			 * 		 *  Implementation of the {@link
			 * java.awt.event.KeyListener.keyTyped(java.awt.event.KeyEvent)} method
			 *
			 * @param e a user key stroke (e.g. ALT + C)
			 */
			public void keyTyped(KeyEvent e) {
			}

			/**
			 *  Edit the currently selected attribute
			 */
			private void editAttribute() {
				if (attributeList.getSelectedIndex() != -1) {
					AttributeDialog addAttributeDialog =
						new AttributeDialog(
							(EditorSettings) getProperty("application"),
							((LangBase) getProperty("langbase")).getString("MODIFY_ATTRIB"));
					String selectedAttribute = (String) attributeList.getSelectedValue();
					// The name ends at the first '=' and the value is everything after it, so
					// values may contain '='. For example, "style=a=b" gives the name "style" and
					// the value "a=b".
					String selectedAttributeName = selectedAttribute.substring(0, selectedAttribute.indexOf("="));
					String selectedAttributeValue =
						selectedAttribute.substring(selectedAttribute.indexOf("=") + 1, selectedAttribute.length());
					addAttributeDialog.nameField.setText(selectedAttributeName);
					addAttributeDialog.valueField.setText(selectedAttributeValue);
					// The index records the list position being edited. New attributes use -1.
					addAttributeDialog.index = attributeList.getSelectedIndex();
					addAttributeDialog.show();
					// Changes apply only when confirmed and both fields are non-empty. Length is
					// checked before trimming, so a field of only spaces passes and ends up empty.
					if (addAttributeDialog.confirmed
						&& addAttributeDialog.nameField.getText().length() > 0
						&& addAttributeDialog.valueField.getText().length() > 0) {
						// The old name is removed first, so renaming an attribute leaves no entry
						// under its former key.
						attributes.remove(selectedAttributeName);
						attributeHistory.removeElementAt(attributeList.getSelectedIndex());
						attributeModel.setElementAt(
							addAttributeDialog.nameField.getText().trim()
								+ "="
								+ addAttributeDialog.valueField.getText().trim(),
							attributeList.getSelectedIndex());
						attributes.put(
							addAttributeDialog.nameField.getText().trim(),
							addAttributeDialog.nameField.getText().trim() + "=" + ((EditorBean) getProperty("bean")).formatText(addAttributeDialog.valueField.getText().trim()));
						attributeHistory.addElement(attributes);
					}
				} else {
					selectionDialog =
						new MessageDialog(
							(EditorSettings) getProperty("application"),
							((LangBase) getProperty("langbase")).getString("INSEL"),
							((LangBase) getProperty("langbase")).getString("PSELI"));
					selectionDialog.show();
				}
			}
		}

		/**
		 *  Listener implementation for the attribute add button
		 */
		class AttributeAddListener implements ActionListener, KeyListener {

			/**
			 * 		 *  Implementation of the {@link
			 * java.awt.event.ActionListener.actionPerformed(java.awt.event.ActionEvent)}
			 * method
			 *
			 * @param e a user action event (e.g. clicking on a list)
			 */
			public void actionPerformed(ActionEvent e) {
				addAttribute();
			}

			/**
			 * 		 *  Implementation of the {@link
			 * java.awt.event.KeyListener.keyPressed(java.awt.event.KeyEvent)} method
			 *
			 * @param e a user key stroke (e.g. ALT + C)
			 */
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					addAttribute();
				}
			}

			/**
			 * 		 *  Implementation of the {@link
			 * java.awt.event.KeyListener.keyReleased(java.awt.event.KeyEvent)} method
			 *
			 * @param e a user key stroke (e.g. ALT + C)
			 */
			public void keyReleased(KeyEvent e) {
			}

			/**
			 * 		 *  Implementation of the {@link
			 * java.awt.event.KeyListener.keyTyped(java.awt.event.KeyEvent)} method
			 *
			 * @param e a user key stroke (e.g. ALT + C)
			 */
			public void keyTyped(KeyEvent e) {
			}

			/**
			 *  Add an attribute description to the current list of attributes
			 */
			private void addAttribute() {
				AttributeDialog addAttributeDialog =
					new AttributeDialog((EditorSettings) getProperty("application"), ((LangBase) getProperty("langbase")).getString("ADD_ATTRIB"));
				addAttributeDialog.index = -1;
				addAttributeDialog.show();
				// The same rule holds as for editing: the change needs confirmation and two fields
				// that are non-empty before trimming.
				if (addAttributeDialog.confirmed
					&& addAttributeDialog.nameField.getText().length() > 0
					&& addAttributeDialog.valueField.getText().length() > 0) {
					attributeModel.addElement(
						addAttributeDialog.nameField.getText().trim() + "=" + addAttributeDialog.valueField.getText().trim());
					addAttributeDialog.index++;
					// Each addition appends one history entry, the counter value.
					attributeHistory.addElement(new Integer(attributeCounter));
					// The table is keyed by the trimmed name. Adding a name that is already
					// present replaces its table entry while the list gains another line.
					attributes.put(
						addAttributeDialog.nameField.getText().trim(),
						addAttributeDialog.nameField.getText().trim()
							+ "="
							+ ((EditorBean) getProperty("bean")).formatText(addAttributeDialog.valueField.getText().trim()));
					attributeCounter++;
				}
			}
		}
	}
}
