/*
 * Asks in a modal dialog whether to split into columns or rows and into how many parts, and
 * publishes the choice as bean attributes. showDialog builds the dialog once, resets accepted,
 * shows the dialog modally and writes "splitType" and "splitNr" only when the choice was accepted;
 * "customcolor" is written on every call. The radio buttons, the count label and the spinner are
 * bean fields shared with the inner dialog, so their last values carry over to the next showing.
 * OK, or Enter on any listened component except Cancel, validates the count before setting
 * accepted and closing.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.app.Application;
import com.dallator.eop.bean.custom.BeanBase;
import com.dallator.eop.bean.custom.CustomDialogUtil;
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

public class SplitBean extends BeanBase
{
   final int topInset = 3;
   final int leftInset = 3;    
   /**
    * Upper bound for the spinner model, which starts at 2 and allows 2 to 100 in steps of 1.
    */
   final int maxSplits = 100;
      
   protected SplitDialog dialog = null; 
   protected com.dallator.eop.bean.ui.common.ErrorDialog warningDialog = null;
   
   ButtonGroup radioGroup = new ButtonGroup();
   JRadioButton colRadio = null;
   JRadioButton rowRadio = null;
   JLabel countLabel = null;
   /**
    * Owned by the bean rather than the dialog, so its value persists between showings; choosing 4
    * once leaves 4 preselected the next time.
    */
   JSpinner countSpinner = new JSpinner(new SpinnerNumberModel(2, 2, maxSplits, 1));
   BeanBase owner = null;

   Hashtable options;
   Application application;
   JButton okButton = null;
   JButton cancelButton = null;
   /**
    * Reset before each show and set only after validateCount succeeds.
    */
   boolean accepted = false;
   
   public boolean showDialog()
   {
	  application = (Application)getAttribute("application");
	  String title = ((LangBase)getAttribute("langbase")).getString("SPLT");
      
      if(dialog == null)
    	 dialog = new SplitDialog((Frame)getAttribute("frame"), title);
      
      dialog.setVisible(false);
      CustomDialogUtil.centerOnComponent((Frame)getAttribute("frame"), dialog);
      accepted = false;
      // Blocks until a handler or the window close disposes the dialog.
      dialog.show();
           
      if(accepted)      
      {
        // Example: Row selected with the spinner at 3 gives splitType "Row" and splitNr "3".
        if(colRadio.isSelected()){
           setAttribute("splitType", "Col");
        }
        else{
           setAttribute("splitType", "Row");
        }
        setAttribute("splitNr", ((Integer)countSpinner.getValue()).toString());     
      }

      // Written whether or not the dialog was accepted.
      setAttribute("customcolor", application.getCustomColor());          
      return accepted;
   }

  class SplitDialog extends JDialog implements ActionListener, KeyListener
  {
    SplitDialog(Frame parent, String title)
    {
       super(parent, title, true);
       options = new Hashtable();
       
       addWindowListener(new WindowAdapter()
       {
         public void windowClosing(WindowEvent e)
         {
            dispose();
         }
       });
         
       // Column starts selected, matching the column text the count label starts with.
       colRadio = new JRadioButton(((LangBase)getAttribute("langbase")).getString("SPLT_COL"), true);
       rowRadio = new JRadioButton(((LangBase)getAttribute("langbase")).getString("SPLT_ROW"), false);
       radioGroup.add(colRadio);
       radioGroup.add(rowRadio);
       
       okButton = new JButton("   "+ ((LangBase)getAttribute("langbase")).getString("BTN_OK")+"   "); 
       cancelButton = new JButton("   "+ ((LangBase)getAttribute("langbase")).getString("BTN_CANCEL")+"   ");
       
       okButton.addActionListener(this);       
       cancelButton.addActionListener(this);                     
    
        
        // An ItemListener fires on both selection and deselection; each radio's listener sets the
        // count label to its own orientation's text.
        colRadio.addItemListener(new ItemListener(){
           public void itemStateChanged(ItemEvent e){
              countLabel.setText(((LangBase)getAttribute("langbase")).getString("SPLT_NR_COL"));
           }
        });
        
        rowRadio.addItemListener(new ItemListener(){
           public void itemStateChanged(ItemEvent e){
              countLabel.setText(((LangBase)getAttribute("langbase")).getString("SPLT_NR_ROW"));
           }
        });
                
        okButton.addKeyListener(this);
        cancelButton.addKeyListener(this);
        colRadio.addKeyListener(this);
        rowRadio.addKeyListener(this);
        ((JSpinner.DefaultEditor)countSpinner.getEditor()).getTextField().addKeyListener(this);
        
        // Grid rows are the column radio, the row radio, the label with the spinner, then the
        // button panel; REMAINDER ends each row.
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        getContentPane().setLayout(gridbag);
        
        constraints.anchor = GridBagConstraints.WEST;
  	constraints.gridwidth = GridBagConstraints.REMAINDER; 
  	constraints.weightx = 1.0;
  	constraints.insets = new Insets(topInset, leftInset, topInset, 0);
  	gridbag.setConstraints(colRadio, constraints);
        getContentPane().add(colRadio);
        constraints.gridwidth = 1; 
        constraints.weightx = 0.0;
        constraints.gridwidth = GridBagConstraints.REMAINDER; 
  	constraints.weightx = 1.0;
        constraints.insets = new Insets(topInset, leftInset, topInset, 0);
  	gridbag.setConstraints(rowRadio, constraints);
        getContentPane().add(rowRadio);
        constraints.gridwidth = 1; 
        constraints.weightx = 0.0;
        countLabel = new JLabel(((LangBase)getAttribute("langbase")).getString("SPLT_NR_COL"));
        constraints.insets = new Insets(1, topInset, 1, 0);
        constraints.anchor = GridBagConstraints.WEST; 
        constraints.weightx = 0.0;
        constraints.gridwidth = 1; 
        gridbag.setConstraints(countLabel, constraints);
        
        getContentPane().add(countLabel);
        // The spinner fills the rest of its row and is the only cell with vertical weight, so it
        // takes up any extra height.
        constraints.weightx = 0.4;
        constraints.weighty = 1.0;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridwidth = GridBagConstraints.REMAINDER; 
        gridbag.setConstraints(countSpinner, constraints);
        getContentPane().add(countSpinner);
        
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0.0;
        constraints.insets = new Insets(topInset, 0, 1, 0);
        gridbag.setConstraints(buttonPanel, constraints);
        getContentPane().add(buttonPanel);
        pack();
        setResizable(false);
    }


    /**
     * Returns false after showing a warning when the spinner value can't be read or isn't
     * positive; whether the column or row message is used depends on comparing the label's text
     * with the SPLT_NR_COL string.
     */
    private boolean validateCount(){
        Integer count = null;;
        String msg;
        
        try{
            count = (Integer)countSpinner.getValue();
        }
        catch (NumberFormatException exception)
        {
        	if(countLabel.getText() == ((LangBase)getAttribute("langbase")).getString("SPLT_NR_COL"))
            	msg = ((LangBase)getAttribute("langbase")).getString("CCV");
        	else
        	    msg = ((LangBase)getAttribute("langbase")).getString("RCV");
            
        	warningDialog = new com.dallator.eop.bean.ui.common.ErrorDialog((Application)getAttribute("application"), ((LangBase)getAttribute("langbase")).getString("WTL"), msg);
        	warningDialog.show();
        	return false;
        }
        if(count.intValue() <= 0){
        	if(countLabel.getText() == ((LangBase)getAttribute("langbase")).getString("SPLT_NR_COL"))
        	    msg = ((LangBase)getAttribute("langbase")).getString("CCGTZ");
        	else
        	    msg = ((LangBase)getAttribute("langbase")).getString("RCGTZ");

               
        	warningDialog = new com.dallator.eop.bean.ui.common.ErrorDialog((Application)getAttribute("application"), ((LangBase)getAttribute("langbase")).getString("WTL"), msg);
        	warningDialog.show();
        	return false;
        }
        return true;
    }
    
    public void actionPerformed(ActionEvent e)
    {
      // Button labels are padded with spaces, so both sides are trimmed before the
      // case-insensitive comparison.
      String result = new String(e.getActionCommand()).trim();
      String ok = new String(((LangBase)getAttribute("langbase")).getString("BTN_OK"));   
      String cancel = new String(((LangBase)getAttribute("langbase")).getString("BTN_CANCEL")); 
      
      String okOrig = ok.trim();
      String cancelOrig = cancel.trim();
 		
      if (result.equalsIgnoreCase(okOrig))
      {
          // An invalid count leaves the dialog open for correction.
          if(validateCount()){
              accepted = true;
              dispose();	         
          }
      }
      else
          if (result.equalsIgnoreCase(cancelOrig))
          	dispose();
    }
    
    public void keyPressed(KeyEvent e){
       if (e.getKeyCode() == KeyEvent.VK_ESCAPE){
           dispose();
       }
       else 
           if(e.getKeyCode() == KeyEvent.VK_ENTER){
               // Enter on Cancel closes without accepting; Enter on OK, a radio button or the
               // spinner field validates the count and accepts.
               if(e.getComponent().equals(cancelButton)){
        	   dispose();
               }
               else {
        	   // The typed count is committed first; the spinner's field commits it only after
        	   // this listener has run.
        	   try {
        	       countSpinner.commitEdit();
        	   } catch(java.text.ParseException ex) {}
        	   if(validateCount()){
        	       accepted = true;
        	       dispose();	         
        	   }
               }
           }
    }

    public void keyReleased(KeyEvent e){}
    public void keyTyped(KeyEvent e){}
  }
}
