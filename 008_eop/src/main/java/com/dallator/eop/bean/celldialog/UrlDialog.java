package com.dallator.eop.bean.celldialog;

import com.dallator.eop.bean.custom.BaseDialog;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Component for entering an url.
 */
public class UrlDialog extends BaseDialog {

	/**
	 * Create a new UrlDialog object.
	 * 
	 */
	public UrlDialog() {
	}

	/**
	 * Show the dialog.
	 * 
	 * @return boolean
	 */
	public boolean showDialog() {
		Frame frame = (Frame)getValue("frame");
		// A new form is built on every call, so no state carries over between calls.
		UrlForm w = new UrlForm(this, frame, getDialogTitle(),
				true);
		w.setVisible(false);
		CustomDialogUtil.centerOnComponent(frame, w);
		// The form is modal, so this returns only after the form is disposed.
		w.setVisible(true);
		// The text is stored even on cancel; callers must check the return value.
		setValue("url", w.urlField.getText());
		
		return w.confirmed;
	}

	/**
	 * Return an appropriate dialog title.
	 * 
	 * @return String
	 */
	protected String getDialogTitle() {
		// Any value under "insert", not only true, selects the insert title.
		if (getValue("insert") != null) {
			return ((LangBase)getValue("langbase")).getString("INSHACP");
		}
		return ((LangBase)getValue("langbase")).getString("OPENFILE");
	}

	/**
	 * Class defining the custom dialog.
	 * 
	 */
	protected static class UrlForm extends JDialog implements ActionListener,
			KeyListener {

		/* fields */
		private JButton okButton;
		private JButton cancelButton;
		protected JTextField urlField;
		protected boolean confirmed;
		
		private final UrlDialog owner;

		/**
		 * Construct the dialog.
		 * 
		 * @param parent
		 *            Frame
		 * @param title
		 *            String
		 * @param modal
		 *            boolean
		 */
		public UrlForm(UrlDialog owner, Frame parent, String title, boolean modal) {
			super(parent, title, modal);
			this.owner = owner;
			okButton = null;
			cancelButton = null;
			urlField = null;
			confirmed = false;

			/* create the gui */
			this.getContentPane().setLayout(new BorderLayout(0, 10));
			this.addWindowListener(new java.awt.event.WindowAdapter() {
				public void windowClosing(java.awt.event.WindowEvent e) {
					// Closing the window counts as cancel.
					confirmed = false;
					UrlForm.this.dispose();
				}
			});
			getContentPane().add("North", new JLabel("  " + ((LangBase)owner.getValue("langbase"))
							.getString("TTUT")));
			getContentPane().add("East", new JLabel("   "));
			getContentPane().add(
					"West",
					new JLabel("  " + ((LangBase)owner.getValue("langbase")).getString("URL")
							+ "  "));

			/* create the url textfield */
			getContentPane().add("Center", urlField = new JTextField(50));

			/* create the button panel */
			JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
			okButton = new JButton(((LangBase)owner.getValue("langbase")).getString("BTN_OK"));
			okButton.addActionListener(this);
			buttonPanel.add(okButton);
			cancelButton = new JButton(
					((LangBase)owner.getValue("langbase")).getString("BTN_CANCEL"));
			cancelButton.addActionListener(this);
			buttonPanel.add(cancelButton);
			getContentPane().add("South", buttonPanel);

			/* pack the dialog */
			this.pack();
			this.setResizable(false);

			/* set the default text */
			String defaultUrlString = (String)(owner.getValue("url"));
			// The caret is placed at the end so typing appends to the given URL.
			if (defaultUrlString != null) {
				urlField.setText(defaultUrlString);
				urlField.setCaretPosition(defaultUrlString.length());
			}
			/* add listener for enter button */
			urlField.addKeyListener(this);
			okButton.addKeyListener(this);
			cancelButton.addKeyListener(this);
		}

		/**
		 * Respond to a button click.
		 * 
		 * @param e
		 *            ActionEvent
		 */
		public void actionPerformed(ActionEvent e) {
			// Only the OK label confirms; any other command closes unconfirmed.
			if (e.getActionCommand().equalsIgnoreCase(((LangBase)owner.getValue("langbase"))
					.getString("BTN_OK"))) {
				confirmed = true;
				this.dispose();
			} else {
				this.dispose();
			}
		}

		/**
		 * Handle the key pressed event from the text field.
		 * 
		 * @param e
		 *            KeyEvent
		 */
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				// Enter on cancel cancels. Enter in the text field or on OK confirms.
				if (e.getSource().equals(cancelButton)) {
					confirmed = false;
				} else {
					confirmed = true;
				}
				dispose();
			} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				// Escape closes with confirmed left as it was, false unless set earlier.
				dispose();
			}
		}

		public void keyTyped(KeyEvent e) {
		}

		public void keyReleased(KeyEvent e) {
		}

	}

}
