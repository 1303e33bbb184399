/*
 * Shows a modal dialog for entering or editing a comment and, on confirmation, stores the text
 * back as the "comment" property. run builds a fresh CommentDialog on each call, which prefills
 * and selects any existing comment; setVisible(true) blocks until the dialog disposes itself
 * through OK, Cancel, Escape or the window close box. Only the OK button sets the dialog's
 * confirmed flag, so every other way out leaves the property unchanged and makes run return false.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.editor.util.LangBase;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

public class CommentBean extends CustomBean {


	/**
		* Shows the comment dialog and stores the entered comment.
		* @return boolean true if the dialog was confirmed
		*/
	public boolean run() {
		Frame parent = (Frame)getProperty("frame");
		CommentDialog comentDialog = new CommentDialog(this, parent, dialogTitle(), true);
		// The dialog is modal, so the later setVisible(true) blocks until it is disposed; keeping
		// it hidden here lets it be centred before it first appears.
		comentDialog.setVisible(false);
		CustomDialogUtil.centerOnComponent(parent, comentDialog);
		comentDialog.setVisible(true);
		// The text is stored as typed, so confirming an empty area stores an empty string rather
		// than removing the property.
		if (comentDialog.confirmed) setProperty("comment", comentDialog.commentArea.getText());
		return comentDialog.confirmed;
	}

	protected String dialogTitle() {
		// A "comment" key already present among the properties picks the edit title; otherwise the
		// new-comment title is used.
		return ((LangBase)getProperty("langbase")).getString(getProperties().containsKey("comment") ? "EDIT_TAG" : "COMMENT_TTL");
	}


	static protected class CommentDialog extends JDialog implements ActionListener, ItemListener {


		private final CommentBean bean;
		protected JTextArea commentArea;
		protected JCheckBox wrapCheckBox;
		protected JButton button;
		/**
		 * Set only by the OK button and read by run once the modal dialog has returned.
		 */
		protected boolean confirmed;


		public CommentDialog(final CommentBean bean, Frame parent, String title, boolean modal) {
			super(parent, title, modal);
			this.bean = bean;
			addWindowListener(new CommentWindowAdapter(this));
			getContentPane().setLayout(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.insets = new Insets(4, 6, 2, 6);
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			JLabel label = new JLabel(((LangBase)bean.getProperty("langbase")).getString("CT"));
			getContentPane().add(label, gbc);
			commentArea = new JTextArea();
			commentArea.setLineWrap(true);
			String comment = (String)bean.getProperty("comment");
			if (null != comment) {
				commentArea.setText(comment);
				// Selecting the whole existing comment lets the first keystroke replace it.
				commentArea.setSelectionStart(0);
				commentArea.setSelectionEnd(comment.length());
			}
			commentArea.setWrapStyleWord(true);
			commentArea.setColumns(60);
			commentArea.setRows(7);
			JScrollPane scpTmp = new JScrollPane(commentArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			getContentPane().add(scpTmp, gbc);
			JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
			getContentPane().add(buttonPanel, gbc);
			button = new JButton(((LangBase)bean.getProperty("langbase")).getString("BTN_OK"));
			buttonPanel.add(button);
			button.addActionListener(this);
			// The field is reassigned here, so from now on it refers to the Cancel button, not OK.
			button = new JButton(((LangBase)bean.getProperty("langbase")).getString("BTN_CANCEL"));
			buttonPanel.add(button);
			button.addActionListener(this);
			pack();
			setResizable(false);
		} // CommentDialog( ...


		protected JRootPane createRootPane() {
			JRootPane rootPane = new JRootPane();
			// Escape anywhere in the window disposes the dialog without setting confirmed, acting
			// like Cancel.
			rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "dispose");
			rootPane.getActionMap().put("dispose", new CommentEscapeAction(this));
			return rootPane;
		}


		/**
		 * Invoked when an action occurs.
		 *
		 * @param evt  the source Event
		 */
		public void actionPerformed(ActionEvent evt) {
			// Only the two buttons report here and button holds Cancel, so any other source is the
			// OK button.
			if (!evt.getSource().equals(button)) confirmed = true;
			dispose();
		} // actionPerformed


		/**
		 * Invoked when an item has been selected or deselected by the user.
		 * The code written for this method performs the operations
		 * that need to occur when an item is selected (or deselected).
		 */
		public void itemStateChanged(ItemEvent e) {
			if (e.getSource().equals(wrapCheckBox)) {
				commentArea.setLineWrap(wrapCheckBox.isSelected());
				commentArea.revalidate();
			}
		}
	}
}
