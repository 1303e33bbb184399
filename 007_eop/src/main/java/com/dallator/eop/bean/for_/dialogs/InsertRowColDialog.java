/*
 * Shows a modal dialog that asks where rows or columns should be inserted, and stores the answer
 * as the "insertrowcol" attribute. doDialog reads "frame", "application" and "dialogmode" from the
 * bean's attributes, builds or reuses a ChoiceDialog, and blocks while it is shown. The nested
 * dialog shares the outer bean's option boxes, radio group and OK button. Its button and key
 * handlers write the confirmed and secondChosen flags back to the outer bean, and doDialog reads
 * them once the dialog is disposed.
 */
package com.dallator.eop.bean.for_.dialogs;

import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.state.EditorState;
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

public class InsertRowColDialog extends CustomBean
{
    final int margin = 5;
    final int inset = 3;
    final int gridGap = 3;	
	protected ChoiceDialog dialog = null;
	/**
	 * Only the value 2 switches the labels to columns in the constructor; any other value gets the
	 * row labels.
	 */
	protected int dialogMode;         // 1 = insert rows, 2 = insert columns
	protected int activeMode;
	/**
	 * Holds the dialogmode the cached dialog was built with, so a change of mode forces a rebuild.
	 */
	protected int builtMode;
	
	/**
	 * Adding both check boxes to this group makes them mutually exclusive, so they act as a radio
	 * pair with firstOption selected at the start.
	 */
	ButtonGroup radioGroup = new ButtonGroup();
	JCheckBox firstOption = new JCheckBox("", true);
	JCheckBox secondOption = new JCheckBox("", false);
	JButton cancelButton = null;
	JButton okButton = new JButton();
	EditorState application;
	
	/**
	 * These two flags are written only by ChoiceDialog's handlers; confirmed is reset at the start
	 * of each doDialog call.
	 */
	boolean confirmed = false;
	boolean secondChosen = false;
	
	public boolean doDialog()
	{
		   final Frame frame = (Frame) getAttribute("frame");
		   application = (EditorState)getAttribute("application");
	   
		   dialogMode = ((Integer)getAttribute("dialogmode")).intValue();
		   activeMode = 1;
		   confirmed = false;

		   // The dialog is reused while dialogmode stays the same and rebuilt when it changes, so
		   // its title and labels follow the current call.
		   if(dialog == null || builtMode != dialogMode) {
			   dialog = new ChoiceDialog(this, frame, "");
			   builtMode = dialogMode;
		   }

		   // The dialog is hidden before centering so that it is positioned before it appears.
		   dialog.setVisible(false); 
		   centerOnComponent(frame, dialog);
		   // The dialog is modal, so show() blocks until a handler or window close disposes it;
		   // the flags read below are the ones those handlers set.
		   dialog.show(); 
        
		   // Mapping: confirmed with firstOption selected gives 2 and with secondOption selected
		   // gives 3, while secondChosen false gives 1; a cancelled dialog sets no attribute.
		   if (confirmed)
		   {
			   if (secondChosen)
			   {
				   if (firstOption.isSelected())
					   setAttribute("insertrowcol", new Integer(2));
				   else
					   setAttribute("insertrowcol", new Integer(3));
			   	}
			   else
				   setAttribute("insertrowcol", new Integer(1));
		   }
		   return confirmed;
	}



   /**
    * Listens to its own buttons and keys and reports the outcome only through the owner's fields.
    */
   static class ChoiceDialog extends JDialog
                             implements ActionListener, KeyListener
   {
	 private final InsertRowColDialog owner;

	 ChoiceDialog(InsertRowColDialog owner, Frame frame, String title)
	 {
	    // The true argument makes the dialog modal, which is what lets doDialog wait on show().
	    super (frame, title, true);

	    this.owner = owner;
	    ButtonGroup radioGroup = owner.radioGroup;
	    JCheckBox firstOption = owner.firstOption;
	    JCheckBox secondOption = owner.secondOption;
	    JButton okButton = owner.okButton;
		
		radioGroup.add(firstOption);
		radioGroup.add(secondOption);
		
		// Closing the window disposes without setting confirmed, so doDialog then returns false.
		addWindowListener(new WindowAdapter(){
		  public void windowClosing(WindowEvent e) {
			dispose();
		  }
		});
		this.addKeyListener(this);
		
		String cancelText = ((LangBase)owner.getAttribute("langbase")).getString("BTN_CANCEL");
		// The cancel button is also kept on the owner so that keyPressed can recognise it as the
		// key source.
		JButton cancelButton = owner.cancelButton = new JButton("   "+cancelText+"   ");
    	
		cancelButton.addActionListener(this);
		okButton.addActionListener(this);
    	
    	// Enter and Escape are handled whichever component has the focus
    	okButton.addKeyListener(this);
    	cancelButton.addKeyListener(this);
    	okButton.addKeyListener(this);
    	firstOption.addKeyListener(this);
    	secondOption.addKeyListener(this);

	    GridBagLayout      gridBag = new GridBagLayout();
	    GridBagConstraints c = new GridBagConstraints();

	    getContentPane().setLayout(gridBag);

	    JLabel label = new JLabel();
	    label.setFont(new Font("Dialog", Font.BOLD, 12));
	    if(owner.dialogMode == 2){
	    	setTitle(((LangBase)owner.getAttribute("langbase")).getString("IC"));
	    	label.setText(((LangBase)owner.getAttribute("langbase")).getString("IC"));
	    	firstOption.setLabel(((LangBase)owner.getAttribute("langbase")).getString("LS"));
	    	secondOption.setLabel(((LangBase)owner.getAttribute("langbase")).getString("RS"));
	    	okButton.setLabel("   "+((LangBase)owner.getAttribute("langbase")).getString("IC")+"   ");
	    }
	    else{
	    	setTitle(((LangBase)owner.getAttribute("langbase")).getString("IR"));	    	
	    	label.setText(((LangBase)owner.getAttribute("langbase")).getString("IR"));	    	
	    	firstOption.setLabel(((LangBase)owner.getAttribute("langbase")).getString("AS"));
	    	secondOption.setLabel(((LangBase)owner.getAttribute("langbase")).getString("BS"));
	    	okButton.setLabel("   "+((LangBase)owner.getAttribute("langbase")).getString("IR")+"   ");	    	
	    }
	    

	    // Every component gets gridwidth REMAINDER, so the label, the two options and the button
	    // panel each take their own row.
	    c.anchor = GridBagConstraints.NORTHWEST;
	    c.weightx = 0;
	    c.gridwidth = GridBagConstraints.REMAINDER;
	    c.insets = new Insets (owner.inset, owner.inset, 0, 0);
	    gridBag.setConstraints( label, c );
	    getContentPane().add( label );

    	c.gridwidth = GridBagConstraints.REMAINDER;
    	
    	c.insets = new Insets(0, owner.inset, 1, 0);
    	gridBag.setConstraints( firstOption, c );
    	getContentPane().add(firstOption);
    	
    	c.insets = new Insets(0, owner.inset, 3, 0);
    	gridBag.setConstraints( secondOption, c );
    	getContentPane().add(secondOption);
	   	    
	    JPanel panel = new JPanel();
	    panel.add(okButton);
    	panel.add(cancelButton);

	    // Giving the button panel weighty 1 sends any extra vertical space to the last row.
	    c.weighty = 1;
	    c.insets = new Insets (3, 0, 1, 0);
    	gridBag.setConstraints(panel, c);
	    getContentPane().add (panel);


	    pack ();  
	    setResizable (false);
	 }
	

     public void actionPerformed(ActionEvent e)
     {
        // The action command defaults to the button label, so cancel is told apart by its
        // trimmed localized text and tested first; OK is recognised by its text or as the event
        // source.
        final String actionCommand = new String(e.getActionCommand()).trim();
	 	String cancelText = new String();
		String okButtonText;
        cancelText = new String(((LangBase)owner.getAttribute("langbase")).getString("BTN_CANCEL"));       
        // This picks the same key the constructor used for the OK label: IR for mode 1 and IC
        // otherwise.
        if(owner.dialogMode == 1){
			okButtonText = ((LangBase)owner.getAttribute("langbase")).getString("IR");
		 }
		else{
			okButtonText = ((LangBase)owner.getAttribute("langbase")).getString("IC");
		}
		String cancelButton = cancelText.trim();
		String okButton = okButtonText.trim();

		if (actionCommand.equalsIgnoreCase(cancelButton))
        {
           	dispose ();
        }
        else if (actionCommand.equalsIgnoreCase(okButton) || e.getSource() == owner.okButton)
        {
        	// Any OK confirmation sets secondChosen, so doDialog then decides between 2 and 3 by
        	// which option is selected.
        	owner.secondChosen = true;
        	owner.confirmed = true;
        	dispose();
    	}
    }
    /**
     * Escape closes the dialog without confirming. Enter closes it too, and confirms unless the
     * cancel button has the focus; for example, Enter while secondOption has the focus acts like
     * OK.
     */
    public void keyPressed(KeyEvent ke)
    {    	
    	if (ke.getKeyCode()==KeyEvent.VK_ESCAPE)
    		dispose();
     	if (ke.getKeyCode()==KeyEvent.VK_ENTER)
  		{
    		if(ke.getComponent().equals(owner.cancelButton))
    		{    	
    			dispose();	
    		}
    		else 
    		{   		    	
    			owner.confirmed = true;
    			owner.secondChosen = true;
    		    dispose();	
    		}
		}
    }
    /**
     * Only keyPressed is used; the other KeyListener methods are left empty.
     */
    public void keyReleased(KeyEvent ke)
    {
    }
    public void keyTyped(KeyEvent ke)
    {
    }
   }
}

// END-OF-FILE
