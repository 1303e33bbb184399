/*
 * Shows a modal dialog that asks whether to split by columns or rows and into how many parts, and
 * passes the choice back as properties. execute builds the inner dialog once, centers it on the
 * frame and then blocks in show until the dialog is disposed. Every close path ends in dispose.
 * Only OK or Enter, after isValidInput passes, sets the shared confirmed flag. execute reads that
 * flag to decide whether splitType and splitNr are written.
 */
package com.dallator.eop.bean.dialog;

import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.attribute.MessageDialog;
import com.dallator.eop.bean.settings.EditorSettings;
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
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class SplitBean extends CustomBean {

	/**
	 * Gaps in pixels used to build the insets around the dialog's components; some rows subtract 2
	 * from them.
	 */
	final int gapX = 3;
	final int gapY = 3;
	final int maxSplitNr = 100;	
	protected SplitDialog dialog = null;
	protected MessageDialog errorDialog = null;
	ButtonGroup splitTypeGroup = new ButtonGroup();
	JRadioButton colRadioButton = null;
	JRadioButton rowRadioButton = null;
	JLabel countLabel = null;
	/**
	 * The spinner starts at 2 and steps by 1 within 2 to maxSplitNr, so the count is always 2
	 * through 100.
	 */
	JSpinner splitNrSpinner = new JSpinner( new SpinnerNumberModel(2, 2, maxSplitNr, 1) );
	
	CustomBean parentBean = null;
	Hashtable valueTable;
	EditorSettings application;
	JButton okButton = null;
	JButton cancelButton = null;
	/**
	 * Set only by the dialog after a valid OK or Enter; execute clears it before each showing so
	 * an earlier confirmation never carries over.
	 */
	boolean confirmed = false;
	
	@Override
	public boolean execute() {		
		confirmed = false;
		application = (EditorSettings)getProperty("application");
		 String title = ((LangBase)getProperty("langbase")).getString("SPLT");
		 // The dialog is built only on the first call and reused afterwards, so the radio choice
		 // and spinner value from the last showing stay in place.
		 if (dialog == null) {
		 	dialog = new SplitDialog((Frame)getProperty("frame"), title);
		 }
		 dialog.setVisible(false);
		 CustomDialogUtil.centerOnComponent( (Frame) getProperty("frame"), dialog );
		 // The dialog is modal, so show blocks here and returns once one of the handlers disposes
		 // it.
		 dialog.show();
		 if(confirmed) {
			if( colRadioButton.isSelected() ) {
				setProperty("splitType", "Col");
			} else {
				setProperty("splitType", "Row");
			}
		 	// The count is stored as text, e.g. a spinner value of 4 becomes "4".
		 	setProperty("splitNr", ((Integer)splitNrSpinner.getValue()).toString());
		 }
		 // Written whether or not the user confirmed.
		 setProperty("customcolor", application.getTemplates());
		 return confirmed;
	}
	
	class SplitDialog extends JDialog implements ActionListener, KeyListener {
	
	SplitDialog(Frame frame, String title) {
	
		// The true flag makes the dialog modal, which is what lets execute wait in show.
		super(frame, title, true);
		valueTable = new Hashtable();
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) { 
				// Closing the window disposes without touching confirmed, so it counts as a
				// cancel.
				dispose();
			}
		});
		
		colRadioButton = new JRadioButton(((LangBase)getProperty("langbase")).getString("SPLT_COL"),true);
		rowRadioButton = new JRadioButton(((LangBase)getProperty("langbase")).getString("SPLT_ROW"),false);
		splitTypeGroup.add(colRadioButton);
		splitTypeGroup.add(rowRadioButton);
	
		okButton = new JButton("   "+((LangBase)getProperty("langbase")).getString("BTN_OK")+"   ");
		cancelButton = new JButton("   "+((LangBase)getProperty("langbase")).getString("BTN_CANCEL")+"   ");
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		
		// countLabel is read only when the event fires, so it is set by then even though it is
		// created further down. Its text is what isValidInput later uses to pick a column or row
		// message.
		colRadioButton.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent ie) {
				countLabel.setText(((LangBase)getProperty("langbase")).getString("SPLT_NR_COL"));
			}
		});

		rowRadioButton.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent ie) {
				countLabel.setText(((LangBase)getProperty("langbase")).getString("SPLT_NR_ROW"));
			}
		});
		
		// register key listeners
		okButton.addKeyListener(this);
		// The same listener goes on every control, including the spinner's text field, so Enter
		// and Escape work wherever focus is.
		cancelButton.addKeyListener(this);
		colRadioButton.addKeyListener(this);
		rowRadioButton.addKeyListener(this);
		((JSpinner.DefaultEditor)splitNrSpinner.getEditor()).getTextField().addKeyListener(this);

		// layout dialog
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		getContentPane().setLayout(layout);

		// layout first row
		constraints.anchor = GridBagConstraints.WEST;
		// REMAINDER ends the grid row after this component, so each radio button sits on its own
		// line.
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.weightx = 1.0;
		constraints.insets = new Insets(gapX,gapY,gapX,0);
		layout.setConstraints(colRadioButton, constraints);
		getContentPane().add(colRadioButton);

		// layout second row
		constraints.gridwidth = 1;
		constraints.weightx = 0.0;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.weightx = 1.0;
		constraints.insets = new Insets(gapX,gapY,gapX,0);
		layout.setConstraints(rowRadioButton, constraints);
		getContentPane().add(rowRadioButton);
		
		constraints.gridwidth = 1;
		constraints.weightx = 0.0;
		countLabel = new JLabel(((LangBase)getProperty("langbase")).getString("SPLT_NR_COL"));
		constraints.insets = new Insets(gapX-2,gapY,gapX-2,0);
		constraints.anchor = GridBagConstraints.WEST;
	
		// layout third row
		constraints.weightx = 0.0;
		constraints.gridwidth = 1;
		layout.setConstraints(countLabel, constraints);
		getContentPane().add(countLabel);
		
		constraints.weightx = 0.4;
		constraints.weighty = 1.0;
		// The spinner fills its cell and takes the row's extra width. REMAINDER pushes the button
		// panel onto the next row.
		constraints.fill = GridBagConstraints.BOTH;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		layout.setConstraints(splitNrSpinner, constraints);
		getContentPane().add(splitNrSpinner);
		
		JPanel p = new JPanel();
		p.add(okButton);
		p.add(cancelButton);
		// Fill is reset so the OK and Cancel panel keeps its preferred size instead of stretching.
		constraints.fill = GridBagConstraints.NONE;
		constraints.weightx = 0.0;
		constraints.insets = new Insets(gapX,0,gapY-2,0);
		layout.setConstraints(p, constraints);
		getContentPane().add(p);
		
		// The size is fixed from the packed preferred sizes.
		pack();
		setResizable(false);
	}
		/**
		 * Returns true for a usable count. On failure it shows a message dialog titled by WTL and
		 * returns false. The message text depends on whether the label currently shows the column
		 * or the row wording.
		 */
		private boolean isValidInput() {
		int splitNr;
			try {
				splitNr = ((Integer)splitNrSpinner.getValue()).intValue();
			} catch(NumberFormatException e) {
		String errorText;
					if(countLabel.getText() == ((LangBase)getProperty("langbase")).getString("SPLT_NR_COL")) {
			 errorText = ((LangBase)getProperty("langbase")).getString("CCV");
		} else {
			errorText = ((LangBase)getProperty("langbase")).getString("RCV");
		}
		 errorDialog = new MessageDialog((EditorSettings)getProperty("application"), ((LangBase)getProperty("langbase")).getString("WTL"), errorText);
		 errorDialog.show();
				return false;
			}
			if(splitNr <=0) {
		String errorText;
					if(countLabel.getText() == ((LangBase)getProperty("langbase")).getString("SPLT_NR_COL")) {
			errorText = ((LangBase)getProperty("langbase")).getString("CCGTZ");
		} else {
			errorText = ((LangBase)getProperty("langbase")).getString("RCGTZ");
		}
		 errorDialog = new MessageDialog((EditorSettings)getProperty("application"), ((LangBase)getProperty("langbase")).getString("WTL"), errorText);
		 errorDialog.show();
				return false;
			}
			return true;
			} 
		public void actionPerformed(ActionEvent e) {
				// Button labels are padded with three spaces on each side, so the command and both
				// looked-up labels are trimmed before comparing; e.g. a label X shown as "   X   "
				// matches X.
				String commandStr = new String(e.getActionCommand()).trim();
				String okStr = new String(((LangBase)getProperty("langbase")).getString("BTN_OK"));
				String cancelStr = new String(((LangBase)getProperty("langbase")).getString("BTN_CANCEL"));
				okStr = okStr.trim();
				cancelStr = cancelStr.trim();
				if (commandStr.equalsIgnoreCase(okStr)) {
			// An invalid count leaves the dialog open for another try.
			if(isValidInput()) {
						confirmed = true;
			dispose();
			}
				} else if (commandStr.equalsIgnoreCase(cancelStr)) {
			dispose();
				}
		}

		public void keyPressed(KeyEvent ke) {

			// Escape closes without confirming from any control that carries this listener.
			if(ke.getKeyCode() == KeyEvent.VK_ESCAPE) { 
				dispose();
			} else if(ke.getKeyCode() == KeyEvent.VK_ENTER) {
				// Enter on Cancel acts as cancel. Enter on any other control, including OK and the
				// spinner field, acts as OK.
				if(ke.getComponent().equals(cancelButton)) {
				dispose();
				} else {
					// The typed count is committed first; the spinner's field commits it only after
					// this listener has run.
					try {
						splitNrSpinner.commitEdit();
					} catch(java.text.ParseException e) {}
					if(isValidInput()) {
						confirmed = true;
						dispose();
						}
				}
				}
				}

			/**
			 * Only keyPressed does anything; these two exist to satisfy KeyListener.
			 */
			public void keyReleased(KeyEvent k) {} 
			public void keyTyped(KeyEvent k) {}


	}
}
