/*
 * Asks where to insert table rows or columns, how many to insert and whether to adopt style, then
 * reports the choice through bean parameters. showDialog reads the frame, the settings and the
 * dialog mode, opens the modal OptionDialog and waits. The dialog's handlers only set the shared
 * confirmed and accepted flags and close. Afterwards showDialog turns the selected radio, the
 * spinner count and the checkbox into the insertrowcol, insertcount and adoptstyle parameters. The
 * dialog is built once, so its texts, spinner range and layout are fixed by the mode and settings
 * seen at that time.
 */
package com.dallator.eop.bean.dialog;

import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.settings.EditorSettings;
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
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

// Dialog to insert Row or Column

public class InsertRowColDialog extends CustomBean {

    // GUI
	final int initialCount=5;
    final int labelInset=3;
    final int fieldInset=3;
    protected OptionDialog dialog = null;
    /**
     * A value of 2 selects the column texts and limit when the dialog is built; any other value
     * builds the row texts and limit.
     */
    protected int dialogMode;
    protected int dialogType;
    
    ButtonGroup radioGroup = new ButtonGroup();
    JRadioButton firstRadio=new JRadioButton("",true);
    JRadioButton secondRadio=new JRadioButton("",false);
    JCheckBox adoptStyleCheck=new JCheckBox("",false);
    JSpinner countSpinner;
    JButton cancelButton=null;
    JButton okButton=new JButton();
    
    /**
     * Both flags are reset on each showDialog; every handler path that confirms also accepts,
     * while Escape, Cancel or closing the window leaves both false.
     */
    boolean confirmed=false;
    boolean accepted=false;
    
    EditorSettings application;
    
    @Override
    public boolean showDialog() {
        Frame       f; 
        
        f = (Frame) getParam("frame");
        
        application=(EditorSettings)getParam("application");
        dialogMode=((Integer)getParam("dialogmode")).intValue();
        dialogType=1;
        confirmed=false;
        accepted=false;
        
        if (dialog == null) {
        	dialog=new OptionDialog(f,"");
        }
        dialog.setVisible(false);
        CustomDialogUtil.centerOnComponent(f, dialog);
        // On a modal dialog show() blocks until a handler or the window close disposes it, so the
        // flags below hold the user's answer.
        dialog.show();
        if (confirmed) {
	        if (accepted) {
	            // 2 = first radio option, 3 = second radio option
		        if (firstRadio.isSelected()) {
		            putParam("insertrowcol",new Integer(2));
		        }
		        else {
		            putParam("insertrowcol",new Integer(3));
		        }
		        // No spinner exists when the limit is 1 or less, and then insertcount is not set
		        // at all.
		        if (null!=countSpinner) {
		        	// Enter in the count field closes the dialog before the field commits the typed
		        	// count.
		        	try {
		        		countSpinner.commitEdit();
		        	} catch(java.text.ParseException e) {}
		        	// If the typed text does not parse, commitEdit throws and the exception is
		        	// ignored, so getValue returns the last committed value, for example the
		        	// initial 1.
		        	putParam("insertcount",countSpinner.getValue());
		        }
		        // An unchecked box stores null rather than Boolean.FALSE.
		        putParam("adoptstyle",adoptStyleCheck.isSelected()?Boolean.TRUE:null);
	        } 
	        else {
		        putParam("insertrowcol",new Integer(1));
	        }
        }
        return confirmed;
    } // showDialog

    //////////////////////////////////////////////////////////////////////////

    class OptionDialog extends JDialog implements ActionListener, KeyListener
    {
        OptionDialog(Frame parent, String title)
        {
            super(parent, title, true);
            
            // Grouping makes the two radios mutually exclusive.
            radioGroup.add(firstRadio);
            radioGroup.add(secondRadio);
            addWindowListener(
                    new WindowAdapter() {
                    public void windowClosing(WindowEvent e) { 
                        dispose();
                    }
                }
            );
            addKeyListener(this);
            // Cancel is built here with padded text; actionPerformed trims both the command and
            // the localized text before comparing.
            cancelButton = new JButton("   " +
                ((LangBase)getParam("langbase")).getString("BTN_CANCEL")
                + "   ");
            cancelButton.addActionListener(this);
            okButton.addActionListener(this);
            
            okButton.addKeyListener(this);
            cancelButton.addKeyListener(this);
            
            okButton.addKeyListener(this);
            // Enter on a radio or on the checkbox reaches keyPressed and confirms, just as Enter
            // on OK does.
            firstRadio.addKeyListener(this);
            secondRadio.addKeyListener(this);
            adoptStyleCheck.addKeyListener(this);
            
            GridBagLayout       gridbag = new GridBagLayout();
            GridBagConstraints  c = new GridBagConstraints();
            getContentPane().setLayout(gridbag);
            JLabel label=new JLabel();
            label.setFont(new Font("Dialog",Font.BOLD,12));
            
    		int max;
            // The OK button reuses the title text for the mode, which actionPerformed compares the
            // action command against.
            if (dialogMode==2) { // columns
				max=((EditorSettings)getParam("application")).getMaxCols();
	            setTitle(((LangBase)getParam("langbase")).getString("IC"));
            	label.setText(((LangBase)getParam("langbase")).getString("IC"));
	            firstRadio.setText(((LangBase)getParam("langbase")).getString("LS"));
	            secondRadio.setText(((LangBase)getParam("langbase")).getString("RS"));
	            adoptStyleCheck.setText(((LangBase)getParam("langbase")).getString("KCS"));
	            okButton.setText("   " + ((LangBase)getParam("langbase")).getString("IC") + "   ");
            }
            else { // rows
				max=((EditorSettings)getParam("application")).getMaxRows();
	            setTitle(((LangBase)getParam("langbase")).getString("IR"));
            	label.setText(((LangBase)getParam("langbase")).getString("IR"));
	            firstRadio.setText(((LangBase)getParam("langbase")).getString("AS"));
	            secondRadio.setText(((LangBase)getParam("langbase")).getString("BS"));
	            adoptStyleCheck.setText(((LangBase)getParam("langbase")).getString("KRS"));
	            okButton.setText("   " + ((LangBase)getParam("langbase")).getString("IR") + "   ");
            }
            
            c.anchor=GridBagConstraints.NORTHWEST;
            c.weightx=0.0; // do not resize horizontally
            // A spinner is built only when more than one item may be inserted: with a limit of 5
            // it offers 1 to 5, starting at 1 with step 1, and its text field gets the key
            // listener so Enter there confirms. With a limit of 1 or less the label ends its row
            // alone.
            if (1 < max) {
	            countSpinner=new JSpinner(new SpinnerNumberModel(1,1,max,1));
	            ((JSpinner.DefaultEditor)countSpinner.getEditor()).getTextField().addKeyListener(this);
	        }
	        else { // no spinner, the label ends the row
	        	c.gridwidth=GridBagConstraints.REMAINDER; // end row
	        }
            c.insets=new Insets(labelInset,labelInset,0,0);
            gridbag.setConstraints(label, c);
            getContentPane().add(label);
            
            if (null!=countSpinner) {
	            c.gridwidth=GridBagConstraints.REMAINDER; // end row
	            getContentPane().add(countSpinner,c);
            }
            
            // Each following component ends its own row, so the radios, the checkbox and the
            // button panel stack in one column beneath the label.
            c.gridwidth=GridBagConstraints.REMAINDER; // end row
            c.insets=new Insets(0,labelInset,1,0);
            gridbag.setConstraints(firstRadio, c);
            getContentPane().add(firstRadio);
            c.insets=new Insets(0,labelInset,1,0);
            gridbag.setConstraints(secondRadio, c);
            getContentPane().add(secondRadio);
            c.insets=new Insets(0,labelInset,3,0);
            getContentPane().add(adoptStyleCheck, c);
            
            JPanel buttonPanel = new JPanel();
            buttonPanel.add(okButton);
            buttonPanel.add(cancelButton);
            // Only the button panel gets vertical weight, so any extra height goes to it.
            c.weighty=1.0; // resize vertically
            c.insets=new Insets(3,0,1,0);
            gridbag.setConstraints(buttonPanel, c);
            getContentPane().add(buttonPanel);
            pack();
            setResizable(false);
		} // constructor

        public void actionPerformed(ActionEvent e)
        {
            // The trimmed command is matched, ignoring case, against the localized Cancel text and
            // the insert text for the current mode, and the OK button always confirms. Any other
            // command is ignored and leaves the dialog open.
            String command = new String(e.getActionCommand()).trim();
            String noStr = new String(((LangBase)getParam("langbase")).getString("BTN_CANCEL"));
            String yesStr = new String();
            // Mode 1 compares against the row text, and any other mode compares against the column
            // text.
            if (dialogMode==1) {
                yesStr = ((LangBase)getParam("langbase")).getString("IR");
            }
            else {
                yesStr = ((LangBase)getParam("langbase")).getString("IC");
            }
            
            noStr = noStr.trim();
            yesStr = yesStr.trim();

            if (command.equalsIgnoreCase(noStr)) {
                dispose();
            } 
            else if (command.equalsIgnoreCase(yesStr) || e.getSource()==okButton) {
	        	accepted=true;
	        	confirmed = true;
		        dispose();
			}
		} // actionPerformed

	    public void keyTyped(KeyEvent e) {
	    } // keyTyped
	
	    public void keyPressed(KeyEvent e) {
	        // Escape closes with both flags left false, as Cancel does.
	        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
	            dispose();
	        }
	        else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
	        	// Enter on any listened component except Cancel confirms and accepts; Enter on
	        	// Cancel only closes.
	        	if (!e.getComponent().equals(cancelButton)) {
		        	confirmed = true;
		        	accepted=true;
	        	} // else confirmed=false (initial)
		        dispose();
	        }
	    } // keypressed
	
	    public void keyReleased(KeyEvent e) {
	    } // keyReleased

	}
}
