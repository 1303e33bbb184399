package com.dallator.eop.bean.celldialog;

import com.dallator.eop.bean.app.EditorApplication;
import com.dallator.eop.bean.custom.BaseDialog;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.dtd.attribute.ErrorDialog;
import com.dallator.eop.editor.util.LangBase;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Component for choosing whether to split into columns or rows and how many.
 */
public class SplitDialog extends BaseDialog {

	/**
	 * Create a new SplitDialog object.
	 * 
	 */
	public SplitDialog() {
	}

	final int defaultSplits = 3;

	final int minSplits = 3;

	final int maxSplits = 100;

	protected SplitForm splitForm = null;

	protected ErrorDialog messageDialog = null;

	/**
	 * The split group.
	 * 
	 * @directed
	 */

	ButtonGroup splitGroup = new ButtonGroup();

	/**
	 * The columns radio button.
	 * 
	 * @directed
	 */
	JRadioButton columnsRadio = null;

	/**
	 * The rows radio button.
	 * 
	 * @directed
	 */
	JRadioButton rowsRadio = null;

	/**
	 * The count label.
	 * 
	 * @directed
	 */
	JLabel countLabel = null;

	/**
	 * The number spinner.
	 * 
	 * @directed
	 */
	JSpinner countSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 100, 1));

	BaseDialog customDialog = null;

	/**
	 * The settings.
	 * 
	 * @directed
	 */
	Hashtable settings;

	/**
	 * The application.
	 * 
	 * @directed
	 */
	EditorApplication application;

	/**
	 * The ok button.
	 * 
	 * @directed
	 */
	JButton okButton = null;

	/**
	 * The cancel button.
	 * 
	 * @directed
	 */
	JButton cancelButton = null;

	/**
	 * Flag indicating if the dialog is confirmed.
	 */
	boolean confirmed = false;

	/**
	 * Show the custom dialog.
	 * 
	 * @return true if the dialog was confirmed
	 */
	public boolean showDialog() {

		application = (EditorApplication)getValue("application");

		String title = ((LangBase)getValue("langbase")).getString("SPLT");

		// The form is built once and reused, so the radio choice and spinner value persist between
		// calls on the same object.
		if (splitForm == null) {
			splitForm = new SplitForm(this, (Frame)getValue("frame"), title);
		}
		splitForm.setVisible(false);
		confirmed = false;
		CustomDialogUtil.centerOnComponent((Frame)getValue("frame"), splitForm);
		// The form is modal, so this blocks until it is disposed.
		splitForm.show();
		if (confirmed) {
			if (columnsRadio.isSelected()) {
				setValue("splitType", "Col");
			} else {
				setValue("splitType", "Row");
			}
			// The count is stored as a decimal string, e.g. 4 becomes "4".
			setValue("splitNr", ((Integer) countSpinner.getValue()).toString());
		}
		// This is set whether or not the dialog was confirmed.
		setValue("customcolor", application.getCustomColor());
		return confirmed;
	}

	/**
	 * Inner dialog class displaying the split options.
	 * 
	 */
	static class SplitForm extends JDialog implements ActionListener,
			KeyListener {

		final SplitDialog owner;

		/**
		 * Construct the dialog.
		 * 
		 */
		SplitForm(SplitDialog owner, Frame parent, String title) {
			super(parent, title, true);
			this.owner = owner;
			// Each form build starts with a fresh settings table.
			owner.settings = new Hashtable();
			this.addWindowListener(new java.awt.event.WindowAdapter() {
				public void windowClosing(java.awt.event.WindowEvent e) {
					owner.confirmed = false;
				}
			});
			// The columns radio starts selected, before any item listener is attached. No listener
			// runs until the user changes the choice, by which time countLabel exists.
			owner.columnsRadio = new JRadioButton(((LangBase)owner.getValue("langbase"))
					.getString("SPLT_COL"), true);
			owner.rowsRadio = new JRadioButton(((LangBase)owner.getValue("langbase"))
					.getString("SPLT_ROW"), false);
			owner.splitGroup.add(owner.columnsRadio);
			owner.splitGroup.add(owner.rowsRadio);
			owner.okButton = new JButton("   "
					+ ((LangBase)owner.getValue("langbase")).getString("BTN_OK") + "   ");
			owner.cancelButton = new JButton("   "
					+ ((LangBase)owner.getValue("langbase")).getString("BTN_CANCEL")
					+ "   ");
			owner.okButton.addActionListener(this);
			owner.cancelButton.addActionListener(this);
			// add item listener to the radio buttons
			owner.columnsRadio.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					owner.countLabel.setText(((LangBase)owner.getValue("langbase"))
							.getString("SPLT_NR_COL"));
				}
			});
			owner.rowsRadio.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					owner.countLabel.setText(((LangBase)owner.getValue("langbase"))
							.getString("SPLT_NR_ROW"));
				}
			});
			// add key listener to the window
			owner.okButton.addKeyListener(this);
			owner.cancelButton.addKeyListener(this);
			owner.columnsRadio.addKeyListener(this);
			owner.rowsRadio.addKeyListener(this);
			owner.countSpinner.addKeyListener(this);
			((JSpinner.DefaultEditor) owner.countSpinner.getEditor()).getTextField()
					.addKeyListener(this);
			// create the layout manager
			GridBagLayout g = new GridBagLayout();
			GridBagConstraints gbc = new GridBagConstraints();
			this.getContentPane().setLayout(g);
			// place the columns radio button
			gbc.anchor = GridBagConstraints.WEST;
			// With REMAINDER, each radio button takes a row of its own.
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.weightx = 1.0;
			gbc.insets = new Insets(3, 3, 3, 0);
			g.setConstraints(owner.columnsRadio, gbc);
			this.getContentPane().add(owner.columnsRadio);
			// place the rows radio button below the columns radio button
			gbc.gridwidth = 1;
			gbc.weightx = 0.0;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.weightx = 1.0;
			gbc.insets = new Insets(3, 3, 3, 0);
			g.setConstraints(owner.rowsRadio, gbc);
			this.getContentPane().add(owner.rowsRadio);
			// place the rows label
			gbc.gridwidth = 1;
			gbc.weightx = 0.0;
			owner.countLabel = new JLabel(((LangBase)owner.getValue("langbase"))
					.getString("SPLT_NR_COL"));
			gbc.insets = new Insets(1, 3, 1, 0);
			gbc.anchor = GridBagConstraints.WEST;
			gbc.weightx = 0.0;
			gbc.gridwidth = 1;
			g.setConstraints(owner.countLabel, gbc);
			this.getContentPane().add(owner.countLabel);
			// place the spinner
			gbc.weightx = 0.4;
			gbc.weighty = 1.0;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			g.setConstraints(owner.countSpinner, gbc);
			this.getContentPane().add(owner.countSpinner);
			// place buttons
			JPanel buttonFlow = new JPanel();
			buttonFlow.add(owner.okButton);
			buttonFlow.add(owner.cancelButton);
			gbc.fill = GridBagConstraints.NONE;
			gbc.weightx = 0.0;
			gbc.insets = new Insets(3, 0, 1, 0);
			// The gridwidth is still REMAINDER from the spinner, so the buttons get their own row.
			g.setConstraints(buttonFlow, gbc);
			this.getContentPane().add(buttonFlow);

			// pack the dialog
			this.pack();
			this.setResizable(false);
		}

		/**
		 * Validates if the spinner contains a positive value.
		 * 
		 * @return boolean
		 */
		private boolean validateCount() {
			Integer count = null;
			try {
				// The spinner model holds Integers from 0 to 100 in steps of 1, so the spinner
				// itself never yields a value above 100.
				count = (Integer) owner.countSpinner.getValue();
			} catch (NumberFormatException e) {
				String countNumberMessage = null;
				if (owner.countLabel.getText() == ((LangBase)owner.getValue("langbase"))
						.getString("SPLT_NR_COL")) {
					countNumberMessage = ((LangBase)owner.getValue("langbase"))
							.getString("CCV");
				} else {
					countNumberMessage = ((LangBase)owner.getValue("langbase"))
							.getString("RCV");
				}
				owner.messageDialog = new ErrorDialog((EditorApplication)owner.getValue("application"),
						((LangBase)owner.getValue("langbase")).getString("WTL"),
						countNumberMessage);
				owner.messageDialog.show();
				return false;
			}
			// Zero is the model's lowest value and is rejected here, so the accepted range is 1 to
			// 100. Example: 0 shows a message, 1 passes.
			if (count.intValue() <= 0) {
				String countValueMessage = null;
				if (owner.countLabel.getText() == ((LangBase)owner.getValue("langbase"))
						.getString("SPLT_NR_COL")) {
					countValueMessage = ((LangBase)owner.getValue("langbase"))
							.getString("CCGTZ");
				} else {
					countValueMessage = ((LangBase)owner.getValue("langbase"))
							.getString("RCGTZ");
				}
				owner.messageDialog = new ErrorDialog((EditorApplication)owner.getValue("application"),
						((LangBase)owner.getValue("langbase")).getString("WTL"),
						countValueMessage);
				owner.messageDialog.show();
				return false;

			}
			return true;
		}

		/**
		 * Respond to a button click.
		 * 
		 * @param e
		 *            ActionEvent
		 */
		public void actionPerformed(ActionEvent e) {
			// The button labels are padded with spaces, so both sides are trimmed before
			// comparing.
			String actionCommand = new String(e.getActionCommand()).trim();
			// names of buttons in user interface
			String okLabel = new String(
					((LangBase)owner.getValue("langbase")).getString("BTN_OK"));
			String cancelLabel = new String(
					((LangBase)owner.getValue("langbase")).getString("BTN_CANCEL"));
			String normalizedOkLabel = okLabel.trim();
			String normalizedCancelLabel = cancelLabel.trim();
			if (actionCommand.equalsIgnoreCase(normalizedOkLabel)) {
				// OK closes the form only when the count validates; otherwise it stays open for
				// correction.
				if (validateCount()) {
					// everything is fine
					owner.confirmed = true;
					dispose();
				}
			} else if (actionCommand.equalsIgnoreCase(normalizedCancelLabel)) {
				dispose();
			}
		}

		/**
		 * Handle the key pressed event from the text field.
		 */
		public void keyPressed(KeyEvent e) {
			// abort if escape is pressed
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				// Escape closes without confirming.
				dispose();
			}
			// continue if return is pressed
			else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				// cancel is pressed
				if (e.getComponent().equals(owner.cancelButton)) {
					dispose();
				}
				// ok is pressed
				else {
					// The typed count is committed first; the spinner's field commits it only after
					// this listener has run.
					try {
						owner.countSpinner.commitEdit();
					} catch (java.text.ParseException ex) {
					}
					if (validateCount()) {
						// everything is fine
						owner.confirmed = true;
						dispose();
					}
				}
			}

		}

		public void keyTyped(KeyEvent e) {
		}

		public void keyReleased(KeyEvent e) {
		}
	}
}
