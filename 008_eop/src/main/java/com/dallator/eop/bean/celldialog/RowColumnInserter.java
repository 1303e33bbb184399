/*
 * Asks the user, in a modal dialog, where to insert a row or column and reports the choice through
 * the "insertrowcol" parameter. execute reads "dialogmode", builds or reuses a RowColumnDialog,
 * resets the result flags and blocks while the dialog is shown. The dialog's buttons and its two
 * grouped check boxes are fields of the enclosing RowColumnInserter. The dialog writes confirmed
 * and secondChoiceChosen back into it, and execute turns those into a number.
 */
package com.dallator.eop.bean.celldialog;

import com.dallator.eop.bean.application.EditorApplication;
import com.dallator.eop.bean.custom.BaseDialog;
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

public class RowColumnInserter
  extends BaseDialog
{

  final int labelIndex  = 5;
  final int firstColumn = 3;
  final int secondColumn = 3;

  protected RowColumnDialog rowColDialog = null;


  protected int dialogMode;
  protected int builtDialogMode;
  protected int mode;

  /**
   * The group lets at most one of the two boxes be selected; the boxes live on the inserter, so
   * the last choice carries over to the next call.
   */
  ButtonGroup choiceGroup = new ButtonGroup();
  JCheckBox firstChoiceBox = new JCheckBox("",true);
  JCheckBox secondChoiceBox = new JCheckBox("",false);
  JButton cancelButton  = null;
  /**
   * Created once with the inserter and shared by every dialog that gets built, which only changes
   * its text.
   */
  JButton okButton      = new JButton();
  boolean confirmed = false;
  boolean secondChoiceChosen = false;
  EditorApplication application;

  /**
   * Returns whether the dialog was confirmed; "insertrowcol" is only set when it was.
   */
  public boolean execute()
  {

    Frame frame = (Frame)getParameter("frame");
    application = (EditorApplication)getParameter("application");
    dialogMode = ((Integer)getParameter("dialogmode")).intValue();
    mode = 1;

    // The dialog is reused while "dialogmode" stays the same and rebuilt when it changes, so its
    // title and labels follow the current call.
    if (rowColDialog==null || builtDialogMode!=dialogMode){
      rowColDialog = new RowColumnDialog(this,frame,"");
      builtDialogMode = dialogMode;
    }

    // Reset before each showing, since a reused dialog would otherwise keep the last result;
    // show() then blocks until the modal dialog is disposed.
    confirmed = false;
    secondChoiceChosen = false;
    rowColDialog.setVisible(false);
    CustomDialogUtil.centerOnComponent(frame,rowColDialog);
    rowColDialog.show();

    // Every confirming path in RowColumnDialog also sets secondChoiceChosen, so a confirmed dialog
    // stores 2 when the first box is selected and 3 when the second is.
    if (confirmed){
      if (secondChoiceChosen){
        if (firstChoiceBox.isSelected())
          setParameter("insertrowcol",new Integer(2));
        else
          setParameter("insertrowcol",new Integer(3));
      } else {
        setParameter("insertrowcol",new Integer(1));
      }
    }
    return confirmed;
  }

  /**
   * Sets the title, label and box texts for the current dialogMode once, at construction, which is
   * why execute rebuilds the dialog when the mode changes.
   */
  static class RowColumnDialog extends JDialog implements ActionListener, KeyListener {

    private final RowColumnInserter inserter;

    RowColumnDialog(final RowColumnInserter inserter, Frame owner, String title){
      super(owner,title,true);
      this.inserter = inserter;


      inserter.choiceGroup.add(inserter.firstChoiceBox);
      inserter.choiceGroup.add(inserter.secondChoiceBox);

      this.addWindowListener(new WindowAdapter()    { public void windowClosing(WindowEvent e)   { dispose(); }});
      this.addKeyListener(this);


      // Button labels are padded with three spaces on each side; actionPerformed trims the action
      // command before comparing.
      inserter.cancelButton = new JButton("   "+((LangBase)inserter.getParameter("langbase")).getString("BTN_CANCEL")+"   ");

      inserter.cancelButton.addActionListener(this);
      inserter.okButton.addActionListener(this);
      inserter.okButton.addKeyListener(this);
      inserter.cancelButton.addKeyListener(this);
      inserter.okButton.addKeyListener(this);
      inserter.firstChoiceBox.addKeyListener(this);
      inserter.secondChoiceBox.addKeyListener(this);

      GridBagLayout       gridbag = new GridBagLayout();
      GridBagConstraints  c       = new GridBagConstraints();

      this.getContentPane().setLayout(gridbag);

      JLabel choiceLabel = new JLabel();
      choiceLabel.setFont(new Font("Dialog",Font.BOLD,12));
      // Mode 2 takes its title, label, box and OK texts from one set of keys; any other mode uses
      // the other set.
      if ((inserter.dialogMode == 2)){
        this.setTitle(((LangBase)inserter.getParameter("langbase")).getString("IC"));
        choiceLabel.setText(((LangBase)inserter.getParameter("langbase")).getString("IC"));
        inserter.firstChoiceBox.setText(((LangBase)inserter.getParameter("langbase")).getString("LS"));
        inserter.secondChoiceBox.setText(((LangBase)inserter.getParameter("langbase")).getString("RS"));
        inserter.okButton.setText("   "+((LangBase)inserter.getParameter("langbase")).getString("IC")+"   ");
      } else {
        this.setTitle(((LangBase)inserter.getParameter("langbase")).getString("IR"));
        choiceLabel.setText(((LangBase)inserter.getParameter("langbase")).getString("IR"));
        inserter.firstChoiceBox.setText(((LangBase)inserter.getParameter("langbase")).getString("AS"));
        inserter.secondChoiceBox.setText(((LangBase)inserter.getParameter("langbase")).getString("BS"));
        inserter.okButton.setText("   "+((LangBase)inserter.getParameter("langbase")).getString("IR")+"   ");
      }



      //left align it
      c.anchor = GridBagConstraints.NORTHWEST;
      c.weightx = 0;
      c.gridwidth = GridBagConstraints.REMAINDER;
      // firstColumn gives the label a 3-pixel top and left inset, and the boxes below share that
      // left inset so they line up with it.
      c.insets = new Insets(inserter.firstColumn,inserter.firstColumn,0,0);
      gridbag.setConstraints(choiceLabel,c);
      getContentPane().add(choiceLabel);


      c.gridwidth = GridBagConstraints.REMAINDER;
      c.insets = new Insets(0,inserter.firstColumn,1,0);
      gridbag.setConstraints(inserter.firstChoiceBox,c);
      this.getContentPane().add(inserter.firstChoiceBox);

      c.insets = new Insets(0,inserter.firstColumn,3,0);
      gridbag.setConstraints(inserter.secondChoiceBox,c);
      this.getContentPane().add(inserter.secondChoiceBox);

      JPanel buttonPanel = new JPanel();
      buttonPanel.add(inserter.okButton);
      buttonPanel.add(inserter.cancelButton);
      // The button panel keeps REMAINDER from above, so it takes its own row, and weighty 1 gives
      // it the spare height.
      c.weighty = 1;
      c.insets = new Insets(3,0,1,0);
      gridbag.setConstraints(buttonPanel, c);
      getContentPane().add(buttonPanel);


      pack();
      setResizable(false);
    }

    /**
     * OK is recognised by comparing the trimmed action command with the trimmed label for the
     * mode, ignoring case, so the padding added to the button text is ignored; any unmatched
     * command leaves the dialog open.
     */
    public void actionPerformed(ActionEvent ae){
      String ac  = new String(ae.getActionCommand()).trim();
      String can = new String(((LangBase)inserter.getParameter("langbase")).getString("BTN_CANCEL"));
      String ok  = new String();
      if (inserter.dialogMode==1) ok = ((LangBase)inserter.getParameter("langbase")).getString("IR");
      else ok = ((LangBase)inserter.getParameter("langbase")).getString("IC");
      can = can.trim();
      ok  = ok.trim();

      if (ac.equalsIgnoreCase(can)){
        this.dispose();
      } else if (ac.equalsIgnoreCase(ok)){
        inserter.secondChoiceChosen = true;
        inserter.confirmed = true;
        this.dispose();
      }
    }

    /**
     * Escape closes unconfirmed; Enter closes and confirms unless the cancel button has focus.
     */
    public void keyPressed(KeyEvent ke) {
      if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
        this.dispose();
      } else if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
        if (ke.getComponent().equals(inserter.cancelButton)) {

        } else {
          inserter.confirmed = true;
          inserter.secondChoiceChosen = true;
        }
        this.dispose();
      }
    }

    public void keyReleased(KeyEvent ke) {}

    public void keyTyped(KeyEvent ke) {}
  }
}
