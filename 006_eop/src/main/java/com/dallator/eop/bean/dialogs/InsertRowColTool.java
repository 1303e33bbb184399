/*
 * Shows a modal dialog for inserting a row or a column on one of two sides, then stores the choice
 * as an Integer under "insertrowcol". showDialog reads the frame and the mode from bean values,
 * builds a new InsertRowColDialog or reuses the old one, and blocks in show until the dialog is
 * disposed. The dialog's button and key handlers write the result into the tool's confirmed and
 * secondChosen flags, which showDialog reads afterwards. The checkboxes and OK button are fields
 * of the tool, so they and their selection outlive any single dialog instance.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.app.Application;
import com.dallator.eop.bean.custom.BeanBase;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.editor.util.LangBase;

import java.awt.Font;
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

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
* Class which handles Inserting a Row/Column.
*/
public class InsertRowColTool extends BeanBase
{
    /**
     * Built on the first showing and reused by later calls to showDialog in the same mode.
     */
    protected InsertRowColDialog dialog = null;
	/**
	 * Read from the "dialogmode" value on each showing; 2 selects the column texts and any other
	 * value the row texts.
	 */
	protected int dialogMode;
	/**
	 * Mode the current dialog was built for, compared with dialogMode to decide whether to
	 * rebuild.
	 */
	private int dialogBuiltMode;
	protected int mode;
	
	/**
	 * Holds both checkboxes, so selecting one clears the other and they act as a pair of radio
	 * choices.
	 */
	ButtonGroup radioGroup = new ButtonGroup();
	/**
	 * Starts selected, and because it belongs to the tool, the last choice is kept for the next
	 * showing.
	 */
	JCheckBox firstCheckBox = new JCheckBox("", true);
	JCheckBox secondCheckBox = new JCheckBox("", false);
	JButton cancelButton = null;
	JButton okButton = new JButton();
	
	/**
	 * Set only by the dialog's OK paths; closing the window, Escape or Cancel leave it false.
	 */
	boolean confirmed = false;
	boolean secondChosen = false;
	
	final int outerGap = 5;
	final int innerGap = 3;
	final int buttonGap = 3;

	Application application;
		
    public boolean showDialog ()
	{
		 Frame frame = (Frame) getValue("frame");
		 application = (Application) getValue("application");	
		 dialogMode = ((Integer)getValue("dialogmode")).intValue();
		 mode = InsertRowColDialog.ROW_MODE;

		 // the dialog is reused, so the result of a previous showing must not carry over
		 confirmed = false;
		 secondChosen = false;

	 	 if(dialog == null || dialogBuiltMode != dialogMode)
		 {
		     // Title and labels are set only in the constructor from dialogMode, so the dialog is
		     // rebuilt whenever dialogMode differs from the mode it was built for.
		     dialogBuiltMode = dialogMode;
		     dialog = new InsertRowColDialog(frame,"");
		 }

	     dialog.setVisible(false);

       // center dialog on top of parent
         CustomDialogUtil.centerOnComponent(frame, dialog);
         // The dialog is modal, so this call returns only after a handler or the window close has
         // disposed it.
         dialog.show();
		 
		 if(confirmed)
		 {
			 if(secondChosen)
			 {
			 	// With the first box selected the stored value is 2 (TOP_SHIFT_SELECTED);
			 	// otherwise it is 3 (BOTTOM_SHIFT_SELECTED).
			 	if(firstCheckBox.isSelected())
			 	{
			 		putValue("insertrowcol", new Integer(InsertRowColDialog.TOP_SHIFT_SELECTED));
			 	}
			 	else
			 	{
			 		putValue("insertrowcol", new Integer(InsertRowColDialog.BOTTOM_SHIFT_SELECTED));
			 	}
			 }
			 else
			 {
				putValue("insertrowcol", new Integer(InsertRowColDialog.ONLY_ROW_SELECTED));			 	
			 }
		 }
		 	
		 return confirmed;
	 }

	class InsertRowColDialog extends JDialog implements ActionListener, KeyListener
	{
		static final int ROW_MODE = 1;
		
		static final int TOP_SHIFT_SELECTED = 2;
		static final int BOTTOM_SHIFT_SELECTED = 3;
		static final int ONLY_ROW_SELECTED = 1;
		 
	
		 InsertRowColDialog(Frame frame, String dialogTitle)
		 {
			super(frame, dialogTitle, true);
         
			radioGroup.add(firstCheckBox);
			radioGroup.add(secondCheckBox);

			addWindowListener(new WindowAdapter()
			{
				public void windowClosing(WindowEvent ev)
				{
					dispose();
				}
			});

			 // Key listeners go on the dialog and on every button and checkbox, so Enter and
			 // Escape work whichever one has focus.
			 addKeyListener(this);

			 cancelButton =
			 		 new JButton("   " + ((LangBase)getValue("langbase")).getString("BTN_CANCEL") + "   ");
			
		     cancelButton.addActionListener(this);
		     okButton.addActionListener(this);

		 	 okButton.addKeyListener(this);
		 	 cancelButton.addKeyListener(this);
		 	 okButton.addKeyListener(this);
		 	 firstCheckBox.addKeyListener(this);
		 	 secondCheckBox.addKeyListener(this);

       //dialog style
		     GridBagLayout gridbag = new GridBagLayout ();
		     GridBagConstraints c = new GridBagConstraints();
		     getContentPane().setLayout(gridbag);

		     JLabel cellInfo = new JLabel();
		     cellInfo.setFont(new Font("Dialog", Font.BOLD, 12));
		  
		     // Only the texts differ between modes; layout and handlers are the same, which is why
		     // a mode change needs a rebuild.
		     if(dialogMode == 2)
		     {
			 	this.setTitle(((LangBase)getValue("langbase")).getString("IC"));
		     	cellInfo.setText(((LangBase)getValue("langbase")).getString("IC"));
		     	firstCheckBox.setText(((LangBase)getValue("langbase")).getString("LS"));
		     	secondCheckBox.setText(((LangBase)getValue("langbase")).getString("RS"));
			 	okButton.setText("   " + ((LangBase)getValue("langbase")).getString("IC") + "   ");
		 	 }
	 		 else
	 		 {
			 	this.setTitle(((LangBase)getValue("langbase")).getString("IR"));
			 	cellInfo.setText(((LangBase)getValue("langbase")).getString("IR"));
				firstCheckBox.setText(((LangBase)getValue("langbase")).getString("AS"));
				secondCheckBox.setText(((LangBase)getValue("langbase")).getString("BS"));
				okButton.setText("   " + ((LangBase)getValue("langbase")).getString("IR") + "   ");
	 		 }

		     c.anchor = GridBagConstraints.NORTHWEST;
		     c.weightx = 0.0;
		     // Every component uses REMAINDER, so each one sits on its own row: label, first box,
		     // second box, buttons.
		     c.gridwidth = GridBagConstraints.REMAINDER;
		     c.insets = new Insets(innerGap, innerGap, 0, 0);
		     gridbag.setConstraints(cellInfo, c);
		     getContentPane().add(cellInfo);

		     c.gridwidth = GridBagConstraints.REMAINDER;
		     c.insets = new Insets(0, innerGap, 1, 0);
		     gridbag.setConstraints(firstCheckBox, c);
		     getContentPane().add(firstCheckBox);

		     c.insets = new Insets(0, innerGap, innerGap, 0);
		     gridbag.setConstraints(secondCheckBox, c);
		     getContentPane().add(secondCheckBox);            

		     JPanel jp = new JPanel();
		     jp.add(okButton);
		     jp.add(cancelButton);
		     // Gives the button panel any extra vertical space, keeping the controls above it
		     // packed at the top.
		     c.weighty = 1.0;
		     c.insets = new Insets(innerGap, 0, 1, 0);
		     gridbag.setConstraints(jp, c);
		     getContentPane().add(jp);

		     pack();
                setResizable(false);
		 }

         public void actionPerformed(ActionEvent ev)
         {
			 // The button texts were padded with three spaces, so the command is trimmed before
			 // comparing with the trimmed localized strings.
			 String command = new String(ev.getActionCommand()).trim();
             String cancel = new String(((LangBase)getValue("langbase")).getString("BTN_CANCEL"));
			 String ok = new String();
				
			 // ROW_MODE is 1, so mode 1 expects the "IR" text as the OK command and any other mode
			 // expects "IC".
			 if(dialogMode == InsertRowColDialog.ROW_MODE)
				ok = ((LangBase)getValue("langbase")).getString("IR");
			 else
				ok = ((LangBase)getValue("langbase")).getString("IC");

			 cancel = cancel.trim();
			 ok = ok.trim();

			 // Cancel only disposes, leaving confirmed false so showDialog returns false and
			 // stores nothing.
			 if(command.equalsIgnoreCase(cancel))
			 {
				 this.dispose();
			 }
			 else if(command.equalsIgnoreCase(ok))
			 {
					secondChosen = true;
					confirmed = true;
					this.dispose();
			 }
		}
        
		public void keyPressed(KeyEvent ev)
		{
				if(ev.getKeyCode() == KeyEvent.VK_ESCAPE)
				{
					this.dispose();
				}
	        else if(ev.getKeyCode() == KeyEvent.VK_ENTER)
			{
				// Enter on the Cancel button closes without confirming; on any other component it
				// confirms, and both cases dispose the dialog.
				if(  (ev.getComponent().equals(cancelButton)) )
				{
				}
				else
				{
					confirmed = true;
					secondChosen = true;
				}

				this.dispose();
			}
		}
		public void keyReleased(KeyEvent e)
            {}
		public void keyTyped(KeyEvent ev)
            {}

	}
}
