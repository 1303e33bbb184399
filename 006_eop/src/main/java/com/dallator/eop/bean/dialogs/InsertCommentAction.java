/*
 * Asks the user for a free-text comment in a modal dialog and, on confirmation, writes the edited
 * text back into the bean's value map under "comment". showDialog builds a CommentDialog, centers
 * it over the "frame" value and blocks until the dialog is disposed. The dialog reads "langbase"
 * for its labels and any existing "comment" to prefill itself. Its confirmed flag then decides
 * whether the text is stored. The title comes from getDialogTitle, which depends on whether a
 * comment is already present.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.custom.BeanBase;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.editor.util.LangBase;

import java.awt.Container;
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

public class InsertCommentAction extends BeanBase {

	/**
	 * Modal editor whose confirmed flag stays false unless the OK button fires; closing the
	 * window, Escape and Cancel all dispose it unconfirmed.
	 */
	protected class CommentDialog extends JDialog implements ActionListener, ItemListener {

		protected JTextArea commentArea;
		protected JCheckBox wrapCheckBox;
		protected JButton lastButton;

		protected boolean confirmed;

		public CommentDialog(Frame parentFrame, String title, boolean modal) {
			super(parentFrame, title, modal);
			addWindowListener( new WindowAdapter(){
					public void windowClosing(WindowEvent e){
						System.out.println(e );
						dispose();
					}
					public void windowStateChanged( WindowEvent e ){
						System.out.println(e );
					}
				} );

			Container c = getContentPane();
			c.setLayout(new GridBagLayout());
			GridBagConstraints gbcS = new GridBagConstraints();
			gbcS.insets = new Insets(4,6,2,6);
			gbcS.gridwidth = GridBagConstraints.REMAINDER;
			gbcS.fill = GridBagConstraints.HORIZONTAL;
			JLabel label = new JLabel(((LangBase) getValue("langbase")).getString("CT"));
			c.add(label, gbcS);
			commentArea = new JTextArea();
			commentArea.setLineWrap(true);
			// Prefilled text is fully selected so typing at once replaces the old comment.
			String orgText = (String) getValue( "comment" );
			if( orgText != null ){
				commentArea.setText(orgText);
				commentArea.setSelectionStart(0);
				commentArea.setSelectionEnd(orgText.length());
			}
			commentArea.setWrapStyleWord(true);
			commentArea.setColumns(60);
			commentArea.setRows(7);
			c.add(new JScrollPane(commentArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED  ), gbcS);
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
			c.add(buttons, gbcS);
			// lastButton first holds OK and is then reassigned to Cancel, so after the constructor
			// it refers to Cancel, which actionPerformed relies on.
			buttons.add( lastButton = new JButton(((LangBase) getValue("langbase")).getString("BTN_OK")));
			lastButton.addActionListener(this);
			buttons.add(lastButton = new JButton(((LangBase) getValue("langbase")).getString("BTN_CANCEL")));
			lastButton.addActionListener(this);
			pack();
			setResizable(false);
		}

		/**
		 * Binds Escape anywhere in the window to dispose, leaving confirmed false.
		 */
		protected JRootPane createRootPane()
		{
			JRootPane myRootPane = new JRootPane();
			KeyStroke keystroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
			Object closeAction = "dispose";
			myRootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keystroke, closeAction);
			myRootPane.getActionMap().put(closeAction, new AbstractAction()
			{
				public void actionPerformed(ActionEvent e)
				{
					dispose();
				}
			});
			return myRootPane;
		}

		public void actionPerformed(ActionEvent ae){
			// lastButton is the cancel button; any other source confirms
			if( !ae.getSource().equals(lastButton))
				confirmed = true;
			dispose();
		}

		public void itemStateChanged(ItemEvent ie){
			if (ie.getSource().equals(wrapCheckBox)) {
				commentArea.setLineWrap(wrapCheckBox.isSelected());
				commentArea.revalidate();
			}
		}

	}

	/**
	 * Shows the dialog and returns whether the comment was confirmed.
	 */
	public boolean showDialog() {
		Frame parentFrame = (Frame)getValue("frame");

		CommentDialog dlg = new CommentDialog(parentFrame, getDialogTitle(), true);
		// The dialog is hidden before centering, so the modal setVisible(true) below shows it
		// already positioned and blocks until dispose.
		dlg.setVisible(false);
		CustomDialogUtil.centerOnComponent(parentFrame, dlg);
		dlg.setVisible(true);

		// Only a confirmed dialog overwrites "comment"; Cancel keeps the previous value.
		if( dlg.confirmed )
			setValue( "comment", dlg.commentArea.getText() );

		return dlg.confirmed;
	}

	/**
	 * Get / calculate the title of <code>CommentDialog</code>.
	 * 
	 * @return the calculated title
	 */
	protected String getDialogTitle() {
		// Depends on the key being present, not on its value: a "comment" key mapped to null still
		// selects EDIT_TAG.
		return ((LangBase) getValue("langbase")).getString(getValues().containsKey("comment") ? "EDIT_TAG" : "COMMENT_TTL");
	}
}
