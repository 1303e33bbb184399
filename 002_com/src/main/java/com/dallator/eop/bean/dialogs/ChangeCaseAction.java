package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Asks for a case conversion mode. On confirmation it stores "mode" as an Integer from 1 to 4.
 */
public class ChangeCaseAction extends CustomBean {
	protected CaseDialog caseDialog = null;
	JButton cancelButton = null;
	JButton okButton = null;
	boolean confirmed = false;
	private boolean modified = false;



	public boolean execute() {
		Frame frame = (Frame) getProperty("frame");
		// The dialog is built on the first call and reused, so the radio selection carries over
		// between calls.
		if (caseDialog == null)
			this.caseDialog = new CaseDialog(this, frame, ((LangBase) getProperty("langbase")).getString("CHANGECASE_TTL"));
		// The dialog is hidden while it is centered. show() blocks until the modal dialog is
		// disposed.
		caseDialog.setVisible(false);
		CustomDialogUtil.centerOnComponent(frame, caseDialog);
		confirmed = false;
		caseDialog.show();
		// on confirmation store the selected case mode
		if (confirmed)
			setProperty("mode", new Integer(caseDialog.caseGroup.getSelection().getActionCommand()));

		return confirmed;
	}


	/** Dialog for choosing a case conversion mode */
	static class CaseDialog extends JDialog implements ActionListener, KeyListener {

		/** ButtonGroup for the choice of case modes **/
		ButtonGroup caseGroup = null;
		private final ChangeCaseAction action;

		/** Constructor
		 @param frame The calling frame (see base constructor)
		 @param _title the title of the frame. 
		 **/
		CaseDialog(ChangeCaseAction action, Frame frame, String _title) {
			// the base class
			super(frame, _title, true);
			this.action = action;

			caseGroup = new ButtonGroup();

			//Listen for window closes
			addWindowListener(new CaseDialogWindowListener(this));

			//Add key listeners (escape, enter)
			this.addKeyListener(this);

			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(createRadioPanel(), BorderLayout.CENTER);
			getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);

			pack();
			setResizable(false);

		}
  
		/** Adds a radio button with a localized label to the panel and the group */
		void addRadioButton(
				String label,
				String value,
				JPanel panel,
				boolean selected) {
			// The label argument is a resource key. The localized text also serves as the tooltip.
			label = ((LangBase) action.getProperty("langbase")).getString(label);
			JRadioButton radioButton = new JRadioButton(label);
			radioButton.setActionCommand(value);
			radioButton.setToolTipText(label);
			radioButton.setSelected(selected);
			panel.add(radioButton);
			caseGroup.add(radioButton);
		}

		/** Creates the panel containing the radio buttons */
		private JPanel createRadioPanel() {
			JPanel radioPanel = new JPanel(new GridLayout(4, 1));
  
			addRadioButton(
				"LOWERCASE",
				"1",
				radioPanel,
				true);
			addRadioButton(
				"UPPERCASE",
				"2",
				radioPanel,
				false);
			addRadioButton(
				"TITLECASE",
				"3",
				radioPanel,
				false);
			addRadioButton(
				"TOGGLECASE",
				"4",
				radioPanel,
				false);

			return radioPanel;
		}
  
		/** Creates the buttons */
		private JPanel createButtonPanel() {
			// the Cancel button
			action.cancelButton =
				new JButton(
					new StringBuffer()
						.append("   ")
						.append(
							((LangBase) action.getProperty("langbase")).getString("BTN_CANCEL"))
						.append("   ")
						.toString());
			// the OK button
			action.okButton =
				new JButton(
					new StringBuffer()
						.append("   ")
						.append(((LangBase) action.getProperty("langbase")).getString("BTN_OK"))
						.append("   ")
						.toString());
			action.cancelButton.addActionListener(this);
			action.cancelButton.addKeyListener(this);
			action.okButton.addActionListener(this);
			action.okButton.addKeyListener(this);
			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
			buttonPanel.add(action.okButton);
			buttonPanel.add(action.cancelButton);

			return buttonPanel;
		}
  
		/** Used by the buttons for the events */
		public void actionPerformed(ActionEvent e) {
			String cmd = new String(e.getActionCommand()).trim();
			String cmd_ok = new String(((LangBase) action.getProperty("langbase")).getString("BTN_OK")).trim();
			if (cmd.equalsIgnoreCase(cmd_ok))
				action.confirmed = true;
			dispose();

		}

		/** Used for the key events */
		public void keyPressed(KeyEvent event) {
			if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
				dispose();
			} else if (event.getKeyCode() == KeyEvent.VK_ENTER) {
				// Enter on Cancel only closes. Enter anywhere else confirms.
				if (!event.getComponent().equals(action.cancelButton))
					action.confirmed = true;
				dispose();
			}
		}

		public void keyReleased(KeyEvent event) {
		}
		public void keyTyped(KeyEvent event) {
		}

	}


}
