/*
 * Shows a modal dialog for inserting, editing or removing a named bookmark and writes the accepted
 * name back into the caller's attribute table. Callers set the properties read here (frame, bean,
 * attributes, edit, langbase, application, bookmarks) and then call showDialog, which blocks until
 * the nested dialog closes. The dialog and the bean share state directly: the dialog's handlers
 * set the bean's accepted flag and edit its name field, and showDialog reads both afterwards. When
 * the settings enable it, a second tab edits the attribute table itself, and the name is copied
 * between that table and the field on tab changes and on confirm.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.editor.TextFieldKeyFilter;
import com.dallator.eop.bean.attribute.AttributePanel;
import com.dallator.eop.bean.attribute.ErrorDialog;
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

public class BookmarkBean extends CustomBean {

	final int tabPlacement = JTabbedPane.BOTTOM;

	final int insetSize = 3;

	protected BookmarkDialog bookmarkDialog = null;

	protected ErrorDialog messageDialog = null;

	JButton cancelButton = null;

	JButton okButton = null;
	
	JButton removeButton = null;

	JTextField nameField = null;

	JLabel nameLabel = null;

	/**
	 * Set only by the dialog's OK, Remove or Enter handling; showDialog clears it before each
	 * display and clears it again for a blank name in insert mode.
	 */
	boolean accepted = false;

	/**
	 * Holds the edit property; only a case-insensitive "true" counts as edit mode, which adds the
	 * Remove button and lets an empty name be accepted.
	 */
	private String editMode = null;

	/**
	 * Decoded name at the start of this display; a name equal to it skips the duplicate check, so
	 * an unchanged bookmark can be confirmed.
	 */
	private String originalName;

	/**
	 * Taken from the settings' isSpellOnLoad value when the dialog is built; true selects the
	 * tabbed layout.
	 */
	private boolean advancedEnabled = false;

	public BookmarkBean() {
		super();
		// Created once and reused by every display, so the field keeps its listeners and its text
		// is reset at the start of each showDialog.
		nameField = new JTextField(50);
	}

	/**
	 * returns true if dialog ended with 'OK' or 'Remove'
	 * 
	 */
	public boolean showDialog() {

		// Cleared first so a dialog closed by Escape, Cancel or the window reports false.
		accepted = false;
		Frame parent = (Frame) getProperty("frame");
		// The stored name is decoded for editing and encoded again when it is written back after
		// acceptance.
		originalName = ((EditorBean) getProperty("bean")).decode((String) ((Hashtable) getProperty("attributes")).get("name"));
		editMode = (String) getProperty("edit");

		if (originalName != null) {
			nameField.setText(originalName);
		} else {
			nameField.setText("");
		}
		// The dialog is built only on the first call; its title, whether it has a Remove button
		// and its attribute table all come from the properties present then and are reused by
		// later calls.
		if (bookmarkDialog == null) {
			if (editMode != null && editMode.equalsIgnoreCase("true")) {
				bookmarkDialog = new BookmarkDialog(this, parent, ((LangBase) getProperty("langbase")).getString("BM_EDT"));
			} else {
				bookmarkDialog = new BookmarkDialog(this, parent, ((LangBase) getProperty("langbase")).getString("BM_INS"));
			}
		}

		bookmarkDialog.setVisible(false);

		CustomDialogUtil.centerOnComponent(parent, bookmarkDialog);
		// The dialog is modal, so this call returns only after dispose, and the checks below see
		// the final flag and field text.
		bookmarkDialog.show();
		
		if (accepted){
			// In insert mode an empty or all-space name counts as cancelled; in edit mode an empty
			// name, as left by Remove, is accepted and stored.
			if (editMode == null || !editMode.equalsIgnoreCase("true")){
				if (nameField.getText().trim().length() == 0){
					accepted = false;
				}
			}
		}		

		if (accepted) {
			// Writes into the table captured when the dialog was built; after Remove the field is
			// empty, so an empty name is encoded and stored.
			bookmarkDialog.attributes.put("name", ((EditorBean) getProperty("bean")).encode(nameField.getText().trim()));
		}
		
		return accepted;
	}

	/**
	 * Modal dialog that reads and writes the enclosing bean's fields directly and handles its
	 * buttons through action commands and Enter or Escape through key presses.
	 */
	static class BookmarkDialog extends JDialog implements ActionListener, KeyListener {

		AttributePanel advancedPanel;

		Hashtable attributes;

		JTabbedPane tabbedPane;

		final BookmarkBean bookmarkBean;

		BookmarkDialog(BookmarkBean bean, Frame frame, String caption) {
			super(frame, caption, true);
			this.bookmarkBean = bean;
			addWindowListener(new BookmarkDialogWindowListener(this));
			addKeyListener(this);
			getContentPane().setLayout(new BorderLayout());

			attributes = (Hashtable) bean.getProperty("attributes");

			// Whether the tabbed attribute editor is used is decided once, here, from the
			// settings.
			bean.advancedEnabled = ((EditorSettings) bean.getProperty("application")).isSpellOnLoad();

			bean.nameField.addKeyListener(new TextFieldKeyFilter());

			// If building the tabbed layout throws, the single-panel layout is used instead so the
			// dialog still opens.
			if (bean.advancedEnabled) {
				try {
					buildAdvancedLayout();
				} catch (Exception ex) {
					System.out.println("DTD is null, cannot create AdvanceDialog");
					ex.printStackTrace();
					buildStandardLayout();
				}
			} else {
				buildStandardLayout();
			}

			pack();
			setResizable(false);
		}

		private void buildStandardLayout() {
			getContentPane().add(buildNamePanel(), BorderLayout.CENTER);
			getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);
		}

		private void buildAdvancedLayout() {
			JPanel namePanel = buildNamePanel();

			// 3 is the JTabbedPane.BOTTOM placement.
			tabbedPane = new JTabbedPane(3);

			advancedPanel = new AttributePanel((EditorSettings) bookmarkBean.getProperty("application"),
					attributes, "a");

			tabbedPane.addTab(((LangBase) bookmarkBean.getProperty("langbase")).getString("STD_PNL"), namePanel);
			tabbedPane.addTab(((LangBase) bookmarkBean.getProperty("langbase")).getString("ADV_PNL"), advancedPanel);

			getContentPane().add(tabbedPane, BorderLayout.CENTER);
			getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);

			advancedPanel.setPreferredSize(new Dimension(300, 120));

			tabbedPane.addChangeListener(new TabChangeListener(this));
			// Key listeners on the tabs and the attribute panel let Enter and Escape work while
			// they have focus.
			tabbedPane.addKeyListener(this);
			advancedPanel.addKeyListener(this);

			tabbedPane.requestFocus();

			// the name field receives the initial focus
			setFocusTraversalPolicy(new LayoutFocusTraversalPolicy() {
				public Component getDefaultComponent(Container focusCycleRoot) {
					return bookmarkBean.nameField;
				}
			});
		}

		private JPanel buildNamePanel() {
			JPanel namePanel = new JPanel();
			bookmarkBean.nameLabel = new JLabel(((LangBase) bookmarkBean.getProperty("langbase")).getString("BM_NM"));
			// Routes Enter and Escape typed in the name field to keyPressed.
			bookmarkBean.nameField.addKeyListener(this);

			GridBagLayout gbl = new GridBagLayout();
			GridBagConstraints gbc = new GridBagConstraints();
			namePanel.setLayout(gbl);

			gbc.anchor = GridBagConstraints.NORTHWEST;

			gbc.weightx = 0;
			gbc.gridwidth = 1;
			gbc.insets = new Insets(bookmarkBean.insetSize, bookmarkBean.insetSize, 0, 0);
			gbl.setConstraints(bookmarkBean.nameLabel, gbc);
			namePanel.add(bookmarkBean.nameLabel);
			// The field takes the rest of the row and stretches horizontally while the label keeps
			// its natural width.
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.weightx = 1;
			gbc.fill = GridBagConstraints.HORIZONTAL;

			gbl.setConstraints(bookmarkBean.nameField, gbc);
			namePanel.add(bookmarkBean.nameField);

			// On first construction the field already holds the decoded original name, so this
			// seeds the attribute tab with it; an empty field leaves the table unchanged.
			if (attributes != null && !bookmarkBean.nameField.getText().equals("")) {
				attributes.put("name", bookmarkBean.nameField.getText());
			}
			return namePanel;

		}

		private JPanel buildButtonPanel() {
			//button panel

			bookmarkBean.cancelButton = new JButton("   "
					+ ((LangBase) bookmarkBean.getProperty("langbase")).getString("BTN_CANCEL")
					+ "   ");
			bookmarkBean.okButton = new JButton("   "
					+ ((LangBase) bookmarkBean.getProperty("langbase")).getString("BTN_OK")
					+ "   ");
			
			bookmarkBean.removeButton = new JButton ("   "
					+((LangBase) bookmarkBean.getProperty("langbase")).getString("BM_RMV")
					+"   ");

			// Each button sends clicks to actionPerformed and key presses to keyPressed.
			bookmarkBean.cancelButton.addActionListener(this);
			bookmarkBean.cancelButton.addKeyListener(this);

			bookmarkBean.okButton.addActionListener(this);
			bookmarkBean.okButton.addKeyListener(this);
			
			bookmarkBean.removeButton.addActionListener(this);
			bookmarkBean.removeButton.addKeyListener(this);

			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
			
			// Remove is offered only in edit mode.
			if (bookmarkBean.editMode != null && bookmarkBean.editMode.equalsIgnoreCase("true")){
				buttonPanel.add(bookmarkBean.removeButton);
			}

			buttonPanel.add(bookmarkBean.okButton);
			buttonPanel.add(bookmarkBean.cancelButton);
			return buttonPanel;

		}

		/**
		 * handles the OK, Remove and Cancel buttons
		 */
		public void actionPerformed(ActionEvent ev) {

			String btPressed = new String(ev.getActionCommand()).trim();
			String strOK = new String(((LangBase) bookmarkBean.getProperty("langbase")).getString("BTN_OK"));
			String strRMV = new String(((LangBase) bookmarkBean.getProperty("langbase")).getString("BM_RMV"));
			
			if (btPressed.equalsIgnoreCase(strOK.trim())) {
							
				if (advancedPanel != null && attributes != null & tabbedPane != null) {
					// When a tab other than the first is showing, pending edits in the attribute
					// panel are committed and its name copied into the field, so the checks below
					// see what was typed there.
					if (tabbedPane.getSelectedIndex() != 0) {
						advancedPanel.stopEditing();
						if (attributes.get("name") != null) {
							bookmarkBean.nameField.setText((String) attributes.get("name"));
						}
					}
				}

				// A changed name that is already in the bookmarks list shows an error and returns,
				// leaving the dialog open with accepted still false.
				if (!bookmarkBean.nameField.getText().trim().equals(bookmarkBean.originalName)){
					if (((Vector) bookmarkBean.getProperty("bookmarks")).contains(bookmarkBean.nameField.getText().trim())){
						bookmarkBean.messageDialog = new ErrorDialog(((EditorSettings) bookmarkBean.getProperty("application")),bookmarkBean.bookmarkDialog.getTitle(), ((LangBase) bookmarkBean.getProperty("langbase")).getString("BM_EXIST"));
						bookmarkBean.messageDialog.show();
						return;
					}
				}

				// An invalid name likewise shows a warning and keeps the dialog open.
				if (!isValidName()) {
					bookmarkBean.messageDialog = new ErrorDialog(((EditorSettings) bookmarkBean
							.getProperty("application")), ((LangBase) bookmarkBean.getProperty("langbase"))
							.getString("WRN_TTL"), ((LangBase) bookmarkBean.getProperty("langbase"))
							.getString("INVINPUT"));
					bookmarkBean.messageDialog.show();
					return;
				}

				bookmarkBean.accepted = true;
			} else if (btPressed.equalsIgnoreCase(strRMV)){			
					bookmarkBean.accepted = true;
					bookmarkBean.nameField.setText("");
			}
			// Cancel or any other command closes the dialog with accepted still false.
			dispose();
		}

		/**
		 * Rejects any space, leading and trailing ones included, and any character other than
		 * letters, digits, '_', '-', '.' and ':'; for example "part-2.a" passes and "a/b" fails on
		 * '/'. An empty name passes here, leaving the blank check in showDialog to reject it in
		 * insert mode.
		 */
		boolean isValidName() {
			String name = bookmarkBean.nameField.getText();
			if (name != null && name.indexOf(" ") != -1)
				return false;
			else {
				int n = name.length();
				for (int i = 0; i < n; i++) {
					if (!isValidChar(name.charAt(i)))
						return false;
				}
				return true;
			}
		}

		private boolean isValidChar(char ch) {
			// Character.isLetterOrDigit accepts Unicode letters and digits, so a name such as
			// "café" passes as well as ASCII ones.
			if (!Character.isLetterOrDigit(ch)) {
				switch (ch) {
				case '_':
				case '-':
				case '.':
				case ':':
					return true;
				default:
					return false;
				}
			} else
				return true;
		}

		public void keyPressed(KeyEvent arg0) {
			// Escape closes without accepting.
			if (arg0.getKeyCode() == KeyEvent.VK_ESCAPE) {
				dispose();
			}

			else if (arg0.getKeyCode() == KeyEvent.VK_ENTER) {

				// Enter on Cancel just closes; every other source, Remove included, goes through
				// the duplicate check.
				if (!arg0.getComponent().equals(bookmarkBean.cancelButton)) {
					
					// The duplicate check here uses the field as it stands, before any name is
					// copied back from the attribute tab.
					if (!bookmarkBean.nameField.getText().trim().equals(bookmarkBean.originalName)
							&& ((Vector) bookmarkBean.getProperty("bookmarks")).contains(bookmarkBean.nameField.getText().trim())){
						bookmarkBean.messageDialog = new ErrorDialog(((EditorSettings) bookmarkBean.getProperty("application")),bookmarkBean.bookmarkDialog.getTitle(), ((LangBase) bookmarkBean.getProperty("langbase")).getString("BM_EXIST"));
						bookmarkBean.messageDialog.show();
						return;
					}
					if (advancedPanel != null && attributes != null & tabbedPane != null) {
						if (tabbedPane.getSelectedIndex() != 0) {
							advancedPanel.stopEditing();
							if (attributes.get("name") != null) {
								bookmarkBean.nameField.setText((String) attributes.get("name"));
								}
						  			
							}
						}
					// Validation is skipped for Remove, whose name is about to be cleared.
					if (!arg0.getComponent().equals(bookmarkBean.removeButton) && !isValidName()) {
						bookmarkBean.messageDialog = new ErrorDialog(((EditorSettings) bookmarkBean
								.getProperty("application")), ((LangBase) bookmarkBean.getProperty("langbase"))
								.getString("WRN_TTL"), ((LangBase) bookmarkBean.getProperty("langbase"))
								.getString("INVINPUT"));
						bookmarkBean.messageDialog.show();
						return;
					}
					bookmarkBean.accepted = true;
					
					
					// Enter on Remove acts like clicking it: the field is cleared so an empty name
					// is stored.
					if(arg0.getComponent().equals(bookmarkBean.removeButton)){
						bookmarkBean.nameField.setText("");
					}
				}
				// Also reached for Enter on Cancel, which leaves accepted false.
				dispose();
			}
		}

		public void keyReleased(KeyEvent arg0) {
		}

		public void keyTyped(KeyEvent event) {
		}

		/**
		 * Keeps the name field and the attribute table's name entry in step as the user switches
		 * tabs.
		 */
		class TabChangeListener implements ChangeListener {

			BookmarkDialog bookmarkDialog;

			TabChangeListener(BookmarkDialog dialog) {
				bookmarkDialog = dialog;
			}

			public void stateChanged(ChangeEvent event) {
				int tab = ((JTabbedPane) event.getSource()).getSelectedIndex();
				// Back on the first tab, pending panel edits are committed and the table's name,
				// if any, is shown in the field.
				if (tab == 0) {
					bookmarkDialog.advancedPanel.stopEditing();
					if (bookmarkDialog.attributes.get("name") != null) {
						bookmarkDialog.bookmarkBean.nameField
								.setText((String) bookmarkDialog.attributes.get("name"));
					}
				} else {
					// Leaving the first tab pushes a non-empty field into the table so the
					// attribute panel shows the current name.
					if (!bookmarkDialog.bookmarkBean.nameField.getText().equals("")) {
						bookmarkDialog.attributes.put("name", bookmarkDialog.bookmarkBean.nameField
								.getText());
					}
				}
			}
		}
	}
}
