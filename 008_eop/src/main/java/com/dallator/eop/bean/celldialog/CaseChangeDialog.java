/*
 * Lets the user pick one of four case conversions and stores the choice as the "mode" parameter.
 * showDialog builds a modal CaseOptionsDialog on first use, centres it on the "frame" parameter
 * and blocks in show() until the dialog is disposed. The inner dialog reports back only through
 * the owner's confirmed flag. The OK button and the Enter key (except while Cancel has focus) set
 * that flag to true, while Escape, Cancel and closing the window leave it false. On confirmation
 * the selected radio button's action command, "1" to "4", becomes an Integer.
 */
package com.dallator.eop.bean.celldialog;

import com.dallator.eop.bean.custom.BaseDialog;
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class CaseChangeDialog extends BaseDialog { 

  /**
   * Built once and then reused, so the radio selection made in one call is still selected in the
   * next.
   */
  protected CaseOptionsDialog caseDialog = null;
 
  JButton cancelButton = null;
  JButton okButton = null;

  /**
   * Set only by the inner dialog's listeners and reset to false before each showing; showDialog
   * reads it after the modal dialog closes.
   */
  boolean confirmed = false;            
  
  private boolean dirty = false;
  
  public boolean showDialog() {    
    Frame frame = (Frame)getParameter("frame");    
    
    if (caseDialog == null) {      
      caseDialog = new CaseOptionsDialog(this, frame, ((LangBase)getParameter("langbase")).getString("CHANGECASE_TTL"));
    }
    caseDialog.setVisible(false);                                                            
    CustomDialogUtil.centerOnComponent(frame, caseDialog);
    confirmed = false;
    // The dialog is modal, so show() returns only after a listener or the window close disposes
    // it; by then confirmed holds the outcome.
    caseDialog.show();    
    
    if (confirmed) {
      // Lowercase starts selected and the group never loses its selection through the UI, so
      // getSelection has a value here; choosing the third option stores Integer 3.
      setParameter("mode", new Integer(caseDialog.caseGroup.getSelection().getActionCommand()));
    } 
    return (confirmed);                          
  }
  
  static class CaseOptionsDialog extends JDialog implements ActionListener, KeyListener{

    private final CaseChangeDialog owner;
    
    ButtonGroup caseGroup; 

    CaseOptionsDialog(CaseChangeDialog owner, 
                      Frame parentFrame, String title) 
    {
		  super(parentFrame, title, true);
      this.owner = owner;

      caseGroup = new ButtonGroup(); 
      
      this.addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent wevt) {
          dispose();
        }
      });
      
      // Add the keyListeners
      this.addKeyListener(this);
    
      this.getContentPane().setLayout(new BorderLayout());    
      this.getContentPane().add(buildOptionsPanel(), BorderLayout.CENTER);         
      this.getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH); 
      this.pack();
      this.setResizable(false);        
    }
    
    void addOption(String optionName,  String optionKey, JPanel thePanel, boolean isCurrent) {
      String containerLabelText  = ((LangBase)owner.getParameter("langbase")).getString(optionName);
      JRadioButton containerRadio = new JRadioButton(containerLabelText);
      // The key, not the localized label, is what showDialog turns into the mode number.
      containerRadio.setActionCommand(optionKey);
      containerRadio.setToolTipText(containerLabelText);
      containerRadio.setSelected(isCurrent);
      thePanel.add(containerRadio);
      caseGroup.add(containerRadio);
    }
                        
    private JPanel buildOptionsPanel() {
      // Four rows, one per option, in the order of their keys.
      JPanel caseOptionsPanel = new JPanel(new GridLayout(4,1)); 
      addOption("LOWERCASE", "1", caseOptionsPanel, true);                               
      addOption("UPPERCASE", "2", caseOptionsPanel, false);
      addOption("TITLECASE",  "3",  caseOptionsPanel, false);
      addOption("TOGGLECASE", "4", caseOptionsPanel, false);
      return (caseOptionsPanel);
    }
    
    private JPanel buildButtonPanel() {    
      final LangBase langBase = ((LangBase)owner.getParameter("langbase"));
      // The labels are padded with spaces, which actionPerformed trims away before comparing.
      String cancelButtonLabelString = "   "+langBase.getString("BTN_CANCEL")+"   ";
      String okButtonLabelString = "   "+langBase.getString("BTN_OK")+"   ";
      owner.cancelButton = new JButton(cancelButtonLabelString);
      owner.okButton = new JButton(okButtonLabelString);
      // Add the listener for the buttons.
      owner.cancelButton.addActionListener(this);
      // Key listeners sit on both buttons and on the dialog, so Escape and Enter work whichever of
      // them has focus.
      owner.cancelButton.addKeyListener(this);
      owner.okButton.addActionListener(this);
      owner.okButton.addKeyListener(this);

      final JPanel buttonPanel = new JPanel();
      buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
      buttonPanel.add(owner.okButton);
      buttonPanel.add(owner.cancelButton);
      return buttonPanel;
    }

    /**
     *	Process the pressing of a button.
     *
     *	@param e - The event fired from the button.
     */
    public void actionPerformed(ActionEvent e){
      // A JButton with no explicit action command reports its label, here the padded text, so both
      // sides are trimmed before comparing with BTN_OK; any other button, i.e. Cancel, just
      // closes.
      String selectedButton = 
          (new String(e.getActionCommand())).trim();
      String okText = 
          (new String(((LangBase)owner.getParameter("langbase")).getString("BTN_OK"))).trim();
      if (selectedButton.equalsIgnoreCase(okText)){
        owner.confirmed = true;
      }  
      this.dispose();
    }                                                                                                                                

    /**
     *	Process the pressing of the ESCAPE and ENTER keys.
     *
     *	@param e - The event fired from the keyboard.
     */
    public void keyPressed(KeyEvent e) {
      if (e.getKeyCode() == KeyEvent.VK_ESCAPE) { // Escape key
        this.dispose();
      } else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
        // Enter key
        if (!e.getComponent().equals(owner.cancelButton)) {
          // Enter confirms from the OK button or the dialog itself, but not while Cancel has
          // focus.
          owner.confirmed = true;
        }
        this.dispose();
      }												    
    }

    public void keyReleased(KeyEvent key){}

    public void keyTyped(KeyEvent key){}    
    
  }         

}
