package com.dallator.eop.bean.dialog;

import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.editor.util.LangBase;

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
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Class NewDocumentAction asks the user whether to create a new document.
 */
public class NewDocumentAction extends CustomBean
{
	// constants
	final int	labelInset		= 3;
	final int	fieldInset		= 3;
	final int	defaultLimit	= 100;

	// instance variables
	/**
	 * The modal dialog asking for confirmation.
	 */
	protected NewDocumentDialog					dialog				= null;
	/**
	 * The label showing the question.
	 */
	JLabel						messageLabel;
	CustomBean					owner				= null;
	Hashtable					pendingTable;
	/**
	 * The UI control for "OK" button.
	 */
	JButton						okButton			= null;
	/**
	 * The UI control for "Cancel" button.
	 */
	JButton						cancelButton		= null;
	
	/**
	 * True if the user clicks OK.
	 */
	boolean								confirmed			= false;

	/**
	 * Cause the dialog to be shown and executed.
	 * @return					true if user selects "OK".
	 */
	@Override
  public boolean execute()
	{
		String		aTitle = ((LangBase) getProperty("langbase")).getString("NEW_DOC");

		if (dialog == null)
		{
			// The dialog is built once and reused on later calls.
			dialog = new NewDocumentDialog((Frame) getProperty("frame"), aTitle);
		}

		confirmed = false;
		dialog.setVisible(false);
		CustomDialogUtil.centerOnComponent((Frame) getProperty("frame"), dialog);
		// The dialog is modal, so show() blocks until it is disposed; confirmed is read only after
		// that.
		dialog.show();

		return confirmed;
	}

	/**
	 * This class provides the UI for this action. It is derived from JDialog.
	 */
	class NewDocumentDialog extends JDialog
													implements ActionListener, KeyListener
	{
		NewDocumentDialog(Frame parent, String title)
		{
			super(parent, title, true);
			
			pendingTable = new Hashtable();

			this.addWindowListener(new WindowAdapter()
				{
					@Override
					public void windowClosing(WindowEvent e)
					{
						// Closing the window leaves confirmed unchanged.
						dispose();
					}
				});
			addKeyListener(this);

			messageLabel = new JLabel(((LangBase) getProperty("langbase")).getString("NEW_DOC_DLG"));

			okButton	= new JButton("   " + ((LangBase) getProperty("langbase")).getString("BTN_OK") + "   ");
			cancelButton	= new JButton("   " + ((LangBase) getProperty("langbase")).getString("BTN_CANCEL") + "   ");
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
			okButton.addKeyListener(this);
			cancelButton.addKeyListener(this);

			GridBagLayout gl = new GridBagLayout();
			GridBagConstraints gc = new GridBagConstraints();

			getContentPane().setLayout(gl);
			gc.insets				= new Insets(1, labelInset, 1, 0);
			// REMAINDER puts the label and the button panel on rows of their own.
			gc.gridwidth			= GridBagConstraints.REMAINDER;
			gc.anchor				= GridBagConstraints.WEST;
			gc.weightx				= 0.0;
			gl.setConstraints(messageLabel, gc);
			getContentPane().add(messageLabel);
			
			JPanel	aButtonPanel = new JPanel();

			aButtonPanel.add(okButton);
			aButtonPanel.add(cancelButton);
			// The button panel takes up any extra vertical space.
			gc.weighty				= 1.0;
			gc.insets				= new Insets(3, 0, 1, 0);
			gl.setConstraints(aButtonPanel, gc);
			getContentPane().add(aButtonPanel);	

			pack();

			setResizable(false);
		}

		/**
		 * Handles the "OK" and "Cancel" buttons.
		 * @param	e	an ActionEvent object.
		 */
		public void actionPerformed(ActionEvent e)
		{
			// Button labels are padded with three spaces, so both the action command and the
			// localized labels are trimmed before a case-insensitive match.
			String	anActionCommand = new String(e.getActionCommand()).trim();
			String	anTitleFrame = new String(((LangBase) getProperty("langbase")).getString("BTN_OK"));
			String	anCancelFrame = new String(((LangBase) getProperty("langbase")).getString("BTN_CANCEL"));
			String	anOkFrame = anTitleFrame.trim();
			String	anCancelFrame2 = anCancelFrame.trim();

			if (anActionCommand.equalsIgnoreCase(anOkFrame))
			{
				confirmed = true;
				dispose();
			}
			else if (anActionCommand.equalsIgnoreCase(anCancelFrame2))
			{
				dispose();
			}
		}

		// Escape closes the dialog; Enter confirms unless the focus is on the cancel button
		public void keyPressed(KeyEvent k)
		{
			if (k.getKeyCode() == KeyEvent.VK_ESCAPE)
			{
				dispose();
			}
			else if (k.getKeyCode() == KeyEvent.VK_ENTER)
			{
				// Enter confirms from any component except the cancel button, including the OK
				// button and the dialog itself.
				if (k.getComponent().equals(cancelButton))
				{
					dispose();
				}
				else
				{
					confirmed = true;
					dispose();
				}
			}
		}

		public void keyReleased(KeyEvent k) { }
		public void keyTyped(KeyEvent k) { }
	}
}
