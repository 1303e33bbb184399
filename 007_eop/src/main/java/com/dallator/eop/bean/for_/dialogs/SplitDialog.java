/*
 * Asks the user, in a modal form, whether to split into columns or rows and into how many parts,
 * and reports the choice through the bean's attributes. doDialog reads the "application",
 * "langbase" and "frame" attributes, builds the SplitForm on first use and reuses it, then blocks
 * on show until the form disposes itself. The form stores its controls in the outer bean's fields
 * and sets confirmed only after validateCount accepts the count. That means "splitType" and
 * "splitNr" are written only for a confirmed, positive integer. Cancel, Escape and closing the
 * window leave confirmed false.
 */
package com.dallator.eop.bean.for_.dialogs;

import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.attribute.MessageDialog;
import com.dallator.eop.bean.for_.popup.SpinnerButtons;
import com.dallator.eop.bean.state.EditorState;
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * May be used to show the dialog with customizable 
 * parameters for splitting into columns or rows.
 * Modalic execution only.
 */
public class SplitDialog extends CustomBean {
    final int gap = 3;
    /**
     * Insets in pixels; the count row uses padding - 2, which is 1 pixel above and below.
     */
    final int padding = 3;
    /**
     * Passed to the spinner's setMaximum; validateCount checks only the lower bound.
     */
    final int maxValue = 100;
    protected SplitForm splitForm = null;
    protected MessageDialog messageDialog = null;
    ButtonGroup buttonGroup = new ButtonGroup();
    JRadioButton colRadio = null;
    JRadioButton rowRadio = null;
    JLabel splitNrLabel = null;
    /**
     * Starts at "2" and is shared with the spinner; its text is what gets validated and returned
     * as splitNr.
     */
    JTextField splitNrField =  new JTextField("2",4);
    CustomBean owner = null;
    Hashtable settings;
    EditorState application;
    JButton okButton = null;
    JButton cancelButton = null;
    boolean confirmed = false; // Will be true, only if the user confirms the dialog
    
    public boolean doDialog() {
        application = (EditorState) getAttribute("application");
        String title = ((LangBase)(getAttribute("langbase"))).getString("SPLT");
            
        // Built once, so the selected radio and the typed count carry over to later calls.
        if (splitForm == null) {
            splitForm = new SplitForm(this, (Frame)getAttribute("frame"), title);
        }
        // Reset on every call so an OK from an earlier showing does not count for this one.
        confirmed = false;
        splitForm.setVisible(false);
        CustomBean.centerOnComponent(
            (Frame)getAttribute("frame"),
            splitForm);
        // Modal, so this returns only after the form calls dispose; confirmed is then final for
        // this showing.
        splitForm.show();
        // Extract the confirmed values and pass them to the application only
        // when it has been confirmed!:
		if (confirmed) {
			// For example, Row chosen with count 4 stores "Row" and the raw text "4".
			if (colRadio.isSelected())
				setAttribute("splitType", "Col");
			else setAttribute("splitType", "Row");
			setAttribute("splitNr", splitNrField.getText());
		}
		// Set on every call, whether or not the user confirmed.
		setAttribute("customcolor", application.getFontNames());
		return confirmed;
    }

	/**
	 * Static, so it reaches the bean's controls and confirmed flag only through the explicit
	 * dialog reference.
	 */
	static class SplitForm extends JDialog implements ActionListener, KeyListener {
		SpinnerButtons preview;
		final SplitDialog dialog;

		SplitForm(SplitDialog dialog, Frame f, String title) {
			super(f, title, true);
			this.dialog = dialog;
			this.preview = new SpinnerButtons(dialog.splitNrField);

			dialog.settings = new Hashtable();
			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					dispose();
				}
			});

			// Col starts selected and Row unselected, which matches the SPLT_NR_COL label created
			// below.
			dialog.colRadio = new JRadioButton(((LangBase)(dialog.getAttribute("langbase"))).getString("SPLT_COL"),true);
			dialog.rowRadio = new JRadioButton(((LangBase)(dialog.getAttribute("langbase"))).getString("SPLT_ROW"), false);

			dialog.buttonGroup.add(dialog.colRadio);
			dialog.buttonGroup.add(dialog.rowRadio);
			
			preview.setMaximum(dialog.maxValue);

			dialog.okButton = new JButton("   " + ((LangBase)(dialog.getAttribute("langbase"))).getString("BTN_OK") + "   ");
			dialog.cancelButton = new JButton("   " + ((LangBase)(dialog.getAttribute("langbase"))).getString("BTN_CANCEL") + "   ");
			dialog.okButton.addActionListener(this);
			dialog.cancelButton.addActionListener(this);
			
			// Now register listeners for the controls:
			dialog.colRadio.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					// Also fires on deselection, but ButtonGroup deselects the old button before
					// the new one reports selection, so the label ends with the text for the
					// chosen radio.
					dialog.splitNrLabel.setText(((LangBase)(dialog.getAttribute("langbase"))).getString("SPLT_NR_COL"));
				}
			});
			dialog.rowRadio.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					dialog.splitNrLabel.setText(((LangBase)(dialog.getAttribute("langbase"))).getString("SPLT_NR_ROW"));
				}
			});
			dialog.okButton.addKeyListener(this);
			dialog.cancelButton.addKeyListener(this);
			dialog.colRadio.addKeyListener(this);
			dialog.rowRadio.addKeyListener(this);
			dialog.splitNrField.addKeyListener(this);
			preview.addKeyListener(this);

			GridBagLayout gb = new GridBagLayout();
			GridBagConstraints gbc = new GridBagConstraints();

			getContentPane().setLayout(gb);
			
			gbc.anchor = GridBagConstraints.WEST;
			gbc.gridwidth = GridBagConstraints.REMAINDER; //end row
			gbc.weightx = 1.0;
			// Padding on the top, left and bottom, and none on the right.
			gbc.insets = new Insets(dialog.padding, dialog.padding, dialog.padding, 0);
			gb.setConstraints(dialog.colRadio, gbc);
			getContentPane().add(dialog.colRadio);
			gbc.gridwidth = 1;
			gbc.weightx = 0;

			gbc.gridwidth = GridBagConstraints.REMAINDER; //end row
			gbc.weightx = 1.0;
			gbc.insets = new Insets(dialog.padding, dialog.padding, dialog.padding, 0);
			gb.setConstraints(dialog.rowRadio, gbc);
			getContentPane().add(dialog.rowRadio);
			gbc.gridwidth = 1;
			gbc.weightx = 0;

			dialog.splitNrLabel = new JLabel(((LangBase)(dialog.getAttribute("langbase"))).getString("SPLT_NR_COL"));
			gbc.insets = new Insets(dialog.padding-2, dialog.padding, dialog.padding-2, 0);
			gbc.anchor = GridBagConstraints.WEST;
			gbc.weightx = 0.0;
			gbc.gridwidth = 1;
			gb.setConstraints(dialog.splitNrLabel, gbc);
			getContentPane().add(dialog.splitNrLabel);

			gbc.weightx = 1.0;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.anchor = GridBagConstraints.WEST;
			gb.setConstraints(dialog.splitNrField, gbc);
			getContentPane().add(dialog.splitNrField);

			// The spinner takes the rest of the count row and grows in both directions.
			gbc.weightx = 0.4;
			gbc.weighty = 1.0;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridwidth = GridBagConstraints.REMAINDER; //end row
			gb.setConstraints(preview, gbc);
			getContentPane().add(preview);

			JPanel buttonPanel = new JPanel();
			buttonPanel.add(dialog.okButton);
			buttonPanel.add(dialog.cancelButton);
			
			gbc.fill = GridBagConstraints.NONE;
			gbc.weightx = 0.0;
			gbc.insets = new Insets(dialog.padding, 0, dialog.padding-2, 0);
			gb.setConstraints(buttonPanel, gbc);
			getContentPane().add(buttonPanel);

			pack();
			setResizable(false);
		}
		/**
		 * 
		 * This method checks if the colum or row number is a valid integer
		 * and greater then zero. If not, a error message is shown
		 **/
		private boolean validateCount() {
			Integer tmpI;
			try {
				// Integer.valueOf throws for empty text, spaces or "2.5". For example, "abc" shows
				// CCV or RCV, "0" shows CCGTZ or RCGTZ, and "3" returns true.
				tmpI = Integer.valueOf(dialog.splitNrField.getText());
			}
			catch (NumberFormatException nfe) {
				String message;
				if(dialog.splitNrLabel.getText() == ((LangBase)(dialog.getAttribute("langbase"))).getString("SPLT_NR_COL"))
					message = ((LangBase)(dialog.getAttribute("langbase"))).getString("CCV");
				else message = ((LangBase)(dialog.getAttribute("langbase"))).getString("RCV");
				
				dialog.messageDialog =
					new MessageDialog(
						(EditorState)dialog.getAttribute("application"),
						((LangBase)(dialog.getAttribute("langbase"))).getString("WTL"),
						message
					);
				dialog.messageDialog.show();
				return false;
			}
			// Zero and negative counts are rejected here; there is no upper bound.
			if(tmpI.intValue() <= 0){
				String message;
				if(dialog.splitNrLabel.getText() == ((LangBase)(dialog.getAttribute("langbase"))).getString("SPLT_NR_COL"))
					message = ((LangBase)(dialog.getAttribute("langbase"))).getString("CCGTZ");
				else message = ((LangBase)(dialog.getAttribute("langbase"))).getString("RCGTZ");
							
				dialog.messageDialog =
					new MessageDialog(
						(EditorState)dialog.getAttribute("application"),
						((LangBase)(dialog.getAttribute("langbase"))).getString("WTL"),
						message
					);
				dialog.messageDialog.show();
				return false;
			}
			return true;
		}
		public void actionPerformed(ActionEvent e) {

			// A JButton's action command defaults to its padded text, so trimming turns "   " +
			// BTN_OK + "   " back into the bare BTN_OK string, which is compared ignoring case.
			String action = new String(e.getActionCommand()).trim();

			String largeOk =
				new String(((LangBase)(dialog.getAttribute("langbase"))).getString("BTN_OK"));
			String largeCancel =
				new String(((LangBase)(dialog.getAttribute("langbase"))).getString("BTN_CANCEL"));
			String action_ok =
				largeOk.trim();
			String action_cancel =
				largeCancel.trim();

			if (action.equalsIgnoreCase(action_ok)) {
				// An invalid count keeps the form open after its message, with confirmed still
				// false.
				if(validateCount()){
					dialog.confirmed = true;
					dispose();
				}
			} else if (action.equalsIgnoreCase(action_cancel))
				dispose();
		}

		public void keyPressed(KeyEvent e){
			// Escape closes without confirming.
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
				dispose();
			else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				if (e.getComponent().equals(dialog.cancelButton))
					dispose();
				else	{
					// Enter on any other listened component (radios, count field, spinner or OK)
					// acts like OK.
					if(validateCount()){
						dialog.confirmed = true;
						dispose();
					}
				}
			}
		}
		public void keyReleased(KeyEvent e){}
		public void keyTyped (KeyEvent e){}
	}

}
