/*
 * Shows a modal form for inserting or editing a bookmark name. It reads the frame, bean, attribute
 * table, language strings, existing bookmark names, application and edit flag through getValue.
 * showDialog decodes the current name into the shared text field, builds the inner form on its
 * first call and blocks while the form is open. The form's button, key and tab handlers keep the
 * field and the table's "name" entry in step, reject duplicate or badly formed names, and set the
 * owner's confirmed flag before disposing. After the form closes, showDialog writes the trimmed,
 * encoded name back into the caller's table.
 */
package com.dallator.eop.bean.celldialog;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.app.EditorApplication;
import com.dallator.eop.bean.custom.BaseDialog;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.dtd.attribute.AttributeEditor;
import com.dallator.eop.bean.dtd.attribute.ErrorDialog;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Component for editing a bookmarks attributes.
 */
public class BookmarkDialog extends BaseDialog {

	/**
	 * Create a new BookmarkDialog object.
	 * 
	 */
	public BookmarkDialog() {
	}

	final int id = 3;

	/**
	 * Places the tab strip below the content; the constructor reads it when it creates the tabbed
	 * pane.
	 */
	final int defaultTabPlacement = JTabbedPane.BOTTOM;

	/**
	 * Built on the first showDialog call and reused later, so its title and whether it has a
	 * remove button come from the edit flag of that first call.
	 */
	protected BookmarkForm bookmarkForm = null;

	protected ErrorDialog messageDialog = null;

	/**
	 * The cancel button.
	 * 
	 * @directed
	 */
	JButton cancelButton = null;

	/**
	 * The apply button.
	 * 
	 * @directed
	 */
	JButton okButton = null;

	/**
	 * The remove button.
	 * 
	 * @directed
	 */
	JButton removeButton = null;

	/* fields */
	JTextField nameField = new JTextField(50);

	JLabel nameLabel = null;

	/**
	 * Written by the form's handlers only after their checks pass, and cleared on window close, so
	 * a form dismissed any other way leaves it at the false set before showing.
	 */
	boolean confirmed = false;
	
	/**
	 * Edit mode is chosen only when this holds "true" in any letter case; null or any other text
	 * means insert mode.
	 */
	private String editMode = null;
	
	/**
	 * When true, the form holds just the name panel and buttons, with no tabs and no advanced
	 * attribute editor.
	 */
	private boolean simpleMode = false;

	/**
	 * Show the custom dialog.
	 * 
	 * @return true if the dialog was confirmed
	 */
	public boolean showDialog() {
		Frame frame = (Frame)getValue("frame");
		// When the table has no name, nothing is copied and the field keeps the text left from the
		// previous show, because the same field object is reused.
		String bookmarkName = ((EditorBean)(getValue("bean"))).decode((String)(((java.util.Hashtable)(getValue("attributes"))).get("name")));

		editMode = (String)(getValue("edit"));
		

		if (bookmarkName != null) {
			nameField.setText(bookmarkName);
		}
		if (bookmarkForm == null) {
			if (editMode != null && editMode.equalsIgnoreCase("true")) {
				// edit mode
				bookmarkForm = new BookmarkForm(this, frame,
						((LangBase)getValue("langbase")).getString("BM_EDT"));
			} else {
				// insert mode
				bookmarkForm = new BookmarkForm(this, frame,
						((LangBase)getValue("langbase")).getString("BM_INS"));
			}
		}
		// Reset before each show so a confirmation from an earlier show cannot carry over.
		confirmed = false;
		bookmarkForm.setVisible(false);
		CustomDialogUtil.centerOnComponent(frame, bookmarkForm);
		// The form is modal, so this call returns only after a handler or the window close has
		// disposed it.
		bookmarkForm.show();
		// In insert mode, a confirmed but blank name such as "   " is treated as a cancel. In edit
		// mode an empty name is kept, because Remove confirms with an emptied field and that empty
		// name is what gets stored.
		if (confirmed && (editMode == null || !editMode.equalsIgnoreCase("true"))) {
			if (nameField.getText().trim().length() == 0) {
				confirmed = false;
			}
		}
		if (confirmed) {
			// The caller's current table receives the trimmed, encoded name, which replaces
			// whatever the advanced tab left there.
			((java.util.Hashtable)(getValue("attributes"))).put("name", ((EditorBean)(getValue("bean"))).encode(nameField
					.getText().trim()));
		}
		return confirmed;
	}

	/**
	 * Inner frame class displaying all tabs in the bookmark dialog.
	 * 
	 */
	static class BookmarkForm extends JDialog implements ActionListener,
			KeyListener {

		/* fields */
		Hashtable attributes;

		/**
		 * The advanced panel.
		 * 
		 * @directed
		 */
		AttributeEditor advancedPanel;

		/**
		 * The tabbed pane.
		 * 
		 * @directed
		 */
		JTabbedPane tabbedPane;

		final BookmarkDialog owner;

		/**
		 * Construct the dialog.
		 * 
		 * @param owner
		 *            BookmarkDialog
		 * @param parent
		 *            Frame
		 * @param title
		 *            String
		 */
		BookmarkForm(BookmarkDialog owner, Frame parent, String title) {
			// The true flag makes the dialog modal, which is what makes showDialog wait for the
			// user.
			super(parent, title, true);
			this.owner = owner;
			this.addWindowListener(new java.awt.event.WindowAdapter() {
				public void windowClosing(java.awt.event.WindowEvent e) {
					owner.confirmed = false;
				}
			});
			addKeyListener(this);
			this.getContentPane().setLayout(new BorderLayout());
			// The form works on the caller's own table, so anything the advanced editor changes is
			// already in place when showDialog returns.
			this.attributes = (Hashtable)(owner.getValue("attributes"));
			if (!owner.simpleMode) {
				// Built before the AttributeEditor so the table already holds the field's name
				// when the editor receives it.
				JPanel standardPanel = buildNamePanel();

				tabbedPane = new JTabbedPane(owner.defaultTabPlacement);

				advancedPanel = new AttributeEditor(
						(EditorApplication)owner.getValue("application"),
						attributes,
						"a");
				// The standard panel becomes tab index 0; the handlers and the tab listener treat
				// index 0 as the name tab and any other index as the advanced tab.
				tabbedPane.addTab(((LangBase)owner.getValue("langbase"))
						.getString("STD_PNL"), standardPanel);

				tabbedPane.addTab(((LangBase)owner.getValue("langbase"))
						.getString("ADV_PNL"), advancedPanel);
				this.getContentPane().add(tabbedPane, BorderLayout.CENTER);
				this.getContentPane().add(buildButtonPanel(),
						BorderLayout.SOUTH);
				advancedPanel.setPreferredSize(new Dimension(300, 120));
				// change some listener/design of the tabbed pane
				tabbedPane
						.addChangeListener(new BookmarkTabListener(this));
				tabbedPane.addKeyListener(this);
				advancedPanel.addKeyListener(this);
				tabbedPane.requestFocus();
				// Gives the name field the initial focus instead of the tabbed pane.
				this.setFocusTraversalPolicy(new LayoutFocusTraversalPolicy() {
					public Component getDefaultComponent(Container c) {
						return owner.nameField;
					}
				});
			} else {
				this.getContentPane().add(buildNamePanel(), BorderLayout.CENTER);
				this.getContentPane().add(buildButtonPanel(),
				BorderLayout.SOUTH);
			}
			// Packed only after all content is added, so the fixed, non-resizable size fits the
			// finished layout.
			this.pack();
			this.setResizable(false);
		}

		/**
		 * Build a panel with the name components.
		 * 
		 * @return JPanel
		 */
		private JPanel buildNamePanel() {
			JPanel namePanel = new JPanel();

			owner.nameLabel = new JLabel(((LangBase)owner.getValue("langbase"))
					.getString("BM_NM"));
			// The form handles Enter and Escape pressed while the name field has focus.
			owner.nameField.addKeyListener(this);

			GridBagLayout g = new GridBagLayout();
			GridBagConstraints gbc = new GridBagConstraints();

			namePanel.setLayout(g);

			/* the name label */
			gbc.anchor = GridBagConstraints.NORTHWEST;
			// The label keeps its natural width, while the field takes all spare width and ends
			// the row.
			gbc.weightx = 0;
			gbc.gridwidth = 1;
			gbc.insets = new Insets(3, 3, 0, 0);
			g.setConstraints(owner.nameLabel, gbc);
			namePanel.add(owner.nameLabel);

			/* the name text field */
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.weightx = 1.0;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			g.setConstraints(owner.nameField, gbc);
			namePanel.add(owner.nameField);


			/*
			 * store the current name in the attributes
			 */
			
			if (attributes != null && !owner.nameField.getText().equals("")) {
				attributes.put("name", owner.nameField.getText());
			}
			return namePanel;

		}

		/**
		 * Build the panel with the button components.
		 * 
		 * @return JPanel
		 */
		private JPanel buildButtonPanel() {
			// The button texts are padded with spaces, so actionPerformed trims the action command
			// before comparing it with the labels.
			owner.cancelButton = new JButton("   "
					+ ((LangBase)owner.getValue("langbase"))
							.getString("BTN_CANCEL") + "   ");
			owner.okButton = new JButton("   "
					+ ((LangBase)owner.getValue("langbase")).getString("BTN_OK")
					+ "   ");
			owner.removeButton = new JButton("   "
					+ ((LangBase)owner.getValue("langbase")).getString("BM_RMV")
					+ "   ");
			owner.cancelButton.addActionListener(this);
			owner.cancelButton.addKeyListener(this);
			owner.okButton.addActionListener(this);
			owner.okButton.addKeyListener(this);
			owner.removeButton.addActionListener(this);
			owner.removeButton.addKeyListener(this);
			JPanel buttonFlow = new JPanel();
			buttonFlow.setLayout(new FlowLayout(FlowLayout.CENTER));
			// The remove button appears only in edit mode.
			if (owner.editMode != null && owner.editMode.equalsIgnoreCase("true")) {
				buttonFlow.add(owner.removeButton);
			}
			buttonFlow.add(owner.okButton);
			buttonFlow.add(owner.cancelButton);
			return buttonFlow;
		}

		/**
		 * Respond to button click event.
		 * 
		 * @param e
		 *            ActionEvent
		 */
		public void actionPerformed(ActionEvent e) {

			String actionCommand = new String(e.getActionCommand()).trim();
			// names of buttons in user interface
			String okLabel = new String(((LangBase)owner.getValue("langbase")).getString("BTN_OK"));
			String removeLabel = new String(((LangBase)owner.getValue("langbase")).getString("BM_RMV"));

			if (actionCommand.equalsIgnoreCase(okLabel.trim())) {
				if (advancedPanel != null && attributes != null & tabbedPane != null) {
					// With the advanced tab active, stopEditing commits any pending cell edit, and
					// the table's name is copied into the field so the checks below see the newest
					// value.
					if (tabbedPane.getSelectedIndex() != 0) {
						advancedPanel.stopEditing();
						if (attributes.get("name") != null) {
							owner.nameField.setText((String)attributes.get("name"));
						}
					}
				}
				// A trimmed name already in the bookmarks list brings up an error and returns,
				// leaving the form open for correction.
				if (((Vector)owner.getValue("bookmarks")).contains(owner.nameField.getText()
						.trim())) {
					owner.messageDialog = new ErrorDialog((EditorApplication)owner.getValue("application"),
							owner.bookmarkForm.getTitle(),
							((LangBase)owner.getValue("langbase")).getString("BM_EXIST"));
					owner.messageDialog.show();
					return;
				} 

				// Checks the untrimmed text, so a name with a space anywhere fails, for example
				// "my mark", while "toc-1.2" passes.
				if (! isValidName()) {
					owner.messageDialog = new ErrorDialog((EditorApplication)owner.getValue("application"),
							((LangBase)owner.getValue("langbase")).getString("WRN_TTL"),
							((LangBase)owner.getValue("langbase")).getString("INVINPUT"));
					owner.messageDialog.show();
					return;
				} 
				owner.confirmed = true;
			} else if (actionCommand.equalsIgnoreCase(removeLabel)) {
				// Remove confirms with an emptied field, and showDialog then stores that empty
				// name.
				owner.confirmed = true;
				owner.nameField.setText("");
			}
			// Cancel, and any other command, reaches here with confirmed still false.
			dispose();

		}

		/**
		 * Checks that the name contains no spaces and only letters, digits,
		 * '-', '.', ':' or '_'.
		 */
		boolean isValidName() {
			// An empty name has no characters to reject, so it passes here; blank names in insert
			// mode are caught later in showDialog.
			String name = owner.nameField.getText();
			if (name !=null && name.indexOf(" ") != -1) return false;
			char[] chars = name.toCharArray();
			for (int i = 0, len = chars.length; i < len; i++) {
				if (! isValidNameChar(chars[i]) ) {
					return false;
				}
			}
			return true;
		}
		
		
		private boolean isValidNameChar(char c) {
			// isLetterOrDigit accepts Unicode letters and digits, so a name such as "é1" is valid.
			if (Character.isLetterOrDigit(c)) return true;
			switch (c) {
			case '-':
			case '.':
			case '_':
			case ':' : 
				return true;
			default : return false;
			}
				
		}
		

		/**
		 * Handle the key pressed event from the text field.
		 */
		public void keyPressed(KeyEvent e) {
			// abort if escape is pressed
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				// Escape closes the form without confirming.
				dispose();
			}
			// continue if return is pressed
			else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				// anything but cancel is pressed
				if (!e.getComponent().equals(owner.cancelButton)) {
					// Enter on anything but cancel runs the same steps as OK, including the
					// duplicate check even when focus is on remove.
					if (advancedPanel != null && attributes != null & tabbedPane != null) {
						if (tabbedPane.getSelectedIndex() != 0) {
							advancedPanel.stopEditing();
							if (attributes.get("name") != null) {
								owner.nameField.setText((String)attributes.get("name"));
							}
						}

					}
					if (((Vector)(owner.getValue("bookmarks"))).contains(owner.nameField.getText().trim())) {
						owner.messageDialog = new ErrorDialog(
								(EditorApplication)owner.getValue("application"),
								owner.bookmarkForm.getTitle(),
								((LangBase)owner.getValue("langbase")).getString("BM_EXIST"));
						owner.messageDialog.show();
						return;
					}
					// The character check is skipped for remove, since the field is emptied just
					// below.
					if (!e.getComponent().equals(owner.removeButton) && !isValidName()) {
						owner.messageDialog = new ErrorDialog((EditorApplication)owner.getValue("application"),
								((LangBase)owner.getValue("langbase")).getString("WRN_TTL"),
								((LangBase)owner.getValue("langbase")).getString("INVINPUT"));
						owner.messageDialog.show();
						return;
					}
					owner.confirmed = true;
					if (e.getComponent().equals(owner.removeButton)) {
						owner.nameField.setText("");
					}
				}
				dispose();
			}
		}

		public void keyTyped(KeyEvent e) {
		}

		public void keyReleased(KeyEvent e) {
		}

		class BookmarkTabListener implements ChangeListener {

			BookmarkForm form;

			BookmarkTabListener(BookmarkForm form) {
				this.form = form;
			}

			public void stateChanged(ChangeEvent e) {
				int selectedTab = ((JTabbedPane)e.getSource())
				.getSelectedIndex();
				// Moving to the name tab commits the advanced editor and pulls the table's name
				// into the field. Moving away pushes non-empty field text into the table, so each
				// tab shows the latest name.
				if (selectedTab == 0) {
					// standard panel is selected
					form.advancedPanel.stopEditing();
					if (form.attributes.get("name") != null) {
						owner.nameField.setText((String)form.attributes.get("name"));
					}
				} else {
					// advanced panel is selected
					if (!owner.nameField.getText().equals("")) {
						form.attributes.put("name", owner.nameField.getText());
					}
				}
			}

		}

	}

}
