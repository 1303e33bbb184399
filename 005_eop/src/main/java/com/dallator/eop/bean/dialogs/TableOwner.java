/*
 * Lets the user enter or edit a comment in a modal text dialog, and stores the text as the comment
 * property when confirmed. execute builds CommentDialog, which preloads and selects any existing
 * comment, then centers it on the frame and blocks until it is disposed. The dialog sets its
 * confirmed flag from the button that was pressed. Escape, bound on the root pane, and the window
 * close button both dispose it unconfirmed. The title key depends on whether the bean's attributes
 * already hold a comment.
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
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

public class TableOwner extends CustomBean {

	/**
	 * If the dialog is cancelled, setProperty is not called, so comment keeps whatever value it
	 * had before.
	 */
	public boolean execute() {
		Frame parent = (Frame) getProperty("frame");

		CommentDialog dialog = new CommentDialog(this, parent, commentTitle(), true);
		dialog.setVisible(false);
		CustomDialogUtil.centerOnComponent(parent, dialog);
		dialog.setVisible(true);

		if (dialog.confirmed) {
			setProperty("comment", dialog.commentArea.getText());
		}

		return dialog.confirmed;
	}

	/**
	 * Picks EDIT_TAG when the attributes contain a comment key and COMMENT_TTL otherwise, then
	 * resolves that key in the language resources.
	 */
	protected String commentTitle() {
		return ((LangBase) getProperty("langbase")).getString(
			getAttributes().containsKey("comment")
				? "EDIT_TAG"
				: "COMMENT_TTL");
	}

	protected static class CommentDialog
		extends JDialog implements ActionListener, ItemListener {

		protected JTextArea commentArea;
		protected JCheckBox wrapCheckBox;

		protected JButton cancelButton;
		protected boolean confirmed;

		public CommentDialog(
			final TableOwner owner,
			Frame parent,
			String title,
			boolean modal) {

			super(parent, title, modal);

			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					System.out.println(e);
					dispose();
				}
				public void windowStateChanged(WindowEvent e) {
					System.out.println(e);
				}
			});

			getContentPane().setLayout(new GridBagLayout());
			GridBagConstraints grid = new GridBagConstraints();
			grid.insets = new Insets(4,6,2,6);
			grid.gridwidth = GridBagConstraints.REMAINDER;
			grid.fill = GridBagConstraints.HORIZONTAL;

			JLabel label =
				new JLabel(((LangBase) owner.getProperty("langbase")).getString("CT"));
			getContentPane().add(label, grid);

			commentArea = new JTextArea();
			commentArea.setLineWrap(true);
			// The old comment is selected in full so typing replaces it at once, e.g. a
			// 5-character comment selects positions 0 to 5.
			String comment = (String) owner.getProperty("comment");
			if (null != comment) {
				commentArea.setText(comment);
				commentArea.setSelectionStart(0);
				commentArea.setSelectionEnd(comment.length());
			}
			commentArea.setWrapStyleWord(true);
			// Sixty columns by seven rows set the preferred size that pack uses. With word
			// wrapping on, long lines break at word boundaries.
			commentArea.setColumns(60);
			commentArea.setRows(7);
			getContentPane().add(
				new JScrollPane(
					commentArea,
					JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
					JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED),
				grid);

			JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
			getContentPane().add(buttonPanel, grid);

			cancelButton =
				new JButton(
					((LangBase) owner.getProperty("langbase")).getString("BTN_OK"));
			buttonPanel.add(cancelButton);
			cancelButton.addActionListener(this);

			cancelButton =
				new JButton(
					((LangBase) owner.getProperty("langbase")).getString("BTN_CANCEL"));
			buttonPanel.add(cancelButton);
			cancelButton.addActionListener(this);

			pack();
			setResizable(false);
		}

		/**
		 * JDialog builds its root pane through this method before the constructor body runs.
		 * WHEN_IN_FOCUSED_WINDOW makes Escape fire whichever child has focus.
		 */
		protected JRootPane createRootPane() {
			JRootPane rootPane = new JRootPane();
			Object key = "dispose";

			InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), key);

			ActionMap actionMap = rootPane.getActionMap();
			actionMap.put(key, new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			});
			return rootPane;
		}

		/**
		 * Every source except the Cancel button held in cancelButton sets confirmed, so OK
		 * confirms.
		 */
		public void actionPerformed(ActionEvent e) {
			if(!e.getSource().equals(cancelButton)){
				confirmed = true;
			}
			dispose();
		}

		public void itemStateChanged(ItemEvent e) {
			if (e.getSource().equals(wrapCheckBox)) {
				commentArea.setLineWrap(wrapCheckBox.isSelected());
				commentArea.revalidate();
			}
		}
		
	}
}
