/*
 * Shows a modal dialog where the user picks a style class for a span, then stores the chosen class
 * in the "class" parameter. insertSpan builds the inner dialog, blocks while it is shown, and then
 * reads its combo box and accepted flag. The dialog fills its combo from the "classes" vector,
 * showing each value through the bean's display-name mapping. insertSpan maps the chosen entry
 * back through getClassName. OK, Enter outside Cancel, Cancel, Escape and closing the window all
 * just dispose the dialog, and only the first two set accepted.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.AttributeBean;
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
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class InsertSpanAction extends CustomBean {

	public boolean insertSpan() {
		Frame frame = (Frame) getParameter("frame");
		InsertSpanDialog dialog = new InsertSpanDialog(this, frame,
				((LangBase) getParameter("langbase")).getString("INSERTSPAN"),
				true);
		dialog.setVisible(false);
		CustomDialogUtil.centerOnComponent(frame, dialog);
		// The dialog is modal, so this call returns only after one of the dialog's handlers has
		// disposed it.
		dialog.setVisible(true);
		// The selection is read even after a cancel, so "class" is set in every case, and the
		// return value tells the caller whether to use it.
		if (dialog.classCombo.getSelectedItem() != null) {
			setParameter("class",
					((AttributeBean) getParameter("bean")).getClassName(((String) dialog.classCombo.getSelectedItem())
							.trim()));
		} else {
			setParameter("class", "");
		}
		return dialog.accepted;
	}

	/**
	 * Reports its outcome through classCombo and accepted, which insertSpan reads after the modal
	 * dialog has closed.
	 */
	protected static class InsertSpanDialog extends JDialog implements
			ActionListener, KeyListener {
		private JButton okButton;

		private JButton cancelButton;

		protected JComboBox classCombo;

		/**
		 * Stays false unless OK or Enter closes the dialog, so Escape and window closing count as
		 * a cancel.
		 */
		protected boolean accepted;

		private final InsertSpanAction insertSpanAction;

		public InsertSpanDialog(
				InsertSpanAction insertSpanAction, Frame parent,
				String title, boolean modal) {
			super(parent, title, modal);
			this.insertSpanAction = insertSpanAction;
			this.okButton = null;
			this.cancelButton = null;
			this.classCombo = null;
			this.accepted = false;
			GridBagLayout gb = new GridBagLayout();
			getContentPane().setLayout(gb);

			GridBagConstraints constraints = new GridBagConstraints();
			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent event) {
					dispose();
				}
			});
			JLabel label = new JLabel(((LangBase) insertSpanAction
					.getParameter("langbase")).getString("SC"));
			constraints.insets = new Insets(5, 5, 1, 0);
			// RELATIVE here and REMAINDER on the combo put the label and the combo on one row,
			// with the combo taking the spare width.
			constraints.gridwidth = GridBagConstraints.RELATIVE;
			constraints.anchor = GridBagConstraints.NORTHWEST;
			gb.setConstraints(label, constraints);
			this.getContentPane().add(label);

			classCombo = new JComboBox();
			constraints.insets = new Insets(5, 5, 1, 5);
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			constraints.weightx = 1.0;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			gb.setConstraints(classCombo, constraints);
			this.getContentPane().add(classCombo);

			// The buttons
			JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
			okButton = new JButton(((LangBase) insertSpanAction
					.getParameter("langbase")).getString("BTN_OK"));
			okButton.addActionListener(this);
			buttonPanel.add(okButton);
			cancelButton = new JButton(((LangBase) insertSpanAction
					.getParameter("langbase")).getString("BTN_CANCEL"));
			cancelButton.addActionListener(this);
			buttonPanel.add(cancelButton);
			constraints.insets = new Insets(3, 0, 0, 0);
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.weightx = 2.0;
			constraints.weighty = 1.0;
			gb.setConstraints(buttonPanel, constraints);
			this.getContentPane().add(buttonPanel);

			// Fill combobox with known values
			Vector vector = (Vector) insertSpanAction.getParameter("classes");
			if (vector.size() > 0) {
				Enumeration values = vector.elements();
				while (values.hasMoreElements()) {
					String value = (String) values.nextElement();
					value = ((AttributeBean) insertSpanAction.getParameter("bean"))
							.getClassDisplayName(value);
					// A class whose display name is empty gets no entry in the combo.
					if (value.length() > 0) {
						classCombo.addItem(value);
					}
				}
			}
			pack();
			this.setResizable(false);
			// The listener is attached to the combo, both buttons and the dialog so that Enter and
			// Escape work wherever the focus is.
			classCombo.addKeyListener(this);
			okButton.addKeyListener(this);
			cancelButton.addKeyListener(this);
			this.addKeyListener(this);
		}

		public void actionPerformed(ActionEvent event) {
			// The command is compared with the localized OK label, because a JButton's default
			// action command is its text.
			if (event.getActionCommand().equalsIgnoreCase(
					((LangBase) insertSpanAction.getParameter("langbase")).getString("BTN_OK"))) {
				accepted = true;
				this.dispose();
			} else {
				this.dispose();
			}
		}

		public void keyPressed(KeyEvent event) {
			if (event.getKeyCode() == KeyEvent.VK_ENTER) {
				// Enter on the focused Cancel button cancels, and Enter anywhere else accepts. For
				// example, Enter while the combo has focus sets accepted to true.
				if (event.getSource().equals(cancelButton)) {
					accepted = false;
				} else {
					accepted = true;
				}
				// Consumed so the focused component does not also act on the Enter after the
				// dialog has been disposed.
				event.consume();
				this.dispose();
			} else if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
				this.dispose();
			}
		}

		public void keyReleased(KeyEvent event) {
		}

		public void keyTyped(KeyEvent event) {
		}
	}

}
