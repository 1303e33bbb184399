/*
 * Shows a reusable modal dialog where the user chooses between splitting into columns or rows and
 * sets how many parts, then reports the result as bean attributes. showDialog builds
 * SplitOptionsDialog once, resets confirmed and blocks on the modal dialog. The dialog places its
 * radio buttons, spinner, label and buttons into the outer bean's fields and sets the bean's
 * confirmed flag. OK, or Enter on any control except Cancel, passes through checkSplitCount before
 * confirming, while Cancel, Escape and closing the window only dispose. After a confirmation,
 * showDialog writes "splitType" as "Col" or "Row" and "splitNr" as the spinner value.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.app.EditorSettings;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.attribute.ErrorDialog;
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

/**
 * Shows the split options dialog used to split a table into columns or rows.
 */
public class SplitDialogAction extends CustomBean
{ 
 /** Stores the minimum split count.   */
 final int minSplitCount=3;
 /** Stores the maximum split count.   */
 final int maxSplitCount=100;
 /** Stores a default splitcount.  */
 final int defaultSplitCount=3;
 
 /** Stores the main dialog.   */
 protected SplitOptionsDialog splitDialog = null;
 /** Stores a error-dialog.   */
 protected ErrorDialog errorDialog = null;
 
 /** Stores a radio-group.   */
 ButtonGroup radioGroup=new ButtonGroup();
 /** Stores options for the main-dialog.   */
 JRadioButton columnsRadio=null, rowsRadio=null;
 /** Stores a label.  */
 JLabel countLabel=null;
 /** Stores a spinner for the split count.  */
 JSpinner countSpinner=new JSpinner(new SpinnerNumberModel(2, 2, maxSplitCount, 1));
 
 /** The parent bean.   */
 CustomBean parentBean=null;
 
 /** The hashtable for the settings variables.  */
 Hashtable settings;
 /** The application. */
 EditorSettings application;
 
 /** The OK and Cancel buttons.  */
 JButton okButton=null, cancelButton=null;
 
 /** True, if the split has been confirmed.  */
 boolean confirmed=false;
 
 /**
  * Shows the dialog and stores the chosen split settings.
  * @return true, if the split has been confirmed
  */
 
  public boolean showDialog(){
  application = (EditorSettings)getAttribute("application");
  LangBase langBase = (LangBase) getAttribute("langbase");
  String title = langBase.getString("SPLT");

  // The dialog is built once and reused, so later calls show the radio choice and count left from
  // the previous run.
  if (splitDialog == null)
   {
   splitDialog = new SplitOptionsDialog(this, (Frame)getAttribute("frame"), title);
   }
  splitDialog.setVisible(false);
  // Cleared before each showing so that a confirmation from an earlier call does not carry over.
  confirmed = false;
  CustomDialogUtil.centerOnComponent((Frame)getAttribute("frame"), splitDialog);
  // The dialog is modal, so this call returns only after it is disposed.
  splitDialog.show();

  if (confirmed)
   {
   if (columnsRadio.isSelected())
    setAttribute("splitType", "Col");
   else
    setAttribute("splitType", "Row");
   // The spinner model holds Integers from 2 to 100 in steps of 1, so a count of 5 is stored as
   // "5".
   setAttribute("splitNr", ((Integer) countSpinner.getValue()).toString());
   }
  
  
  // Set whether or not the split was confirmed.
  setAttribute("customcolor",application.getHistory());
  return confirmed;
  }
  
 /**
 * The main- dialog.
 */
 static class SplitOptionsDialog extends JDialog implements ActionListener, KeyListener
  { 
  final SplitDialogAction splitAction;
  
  /** Creates a new instance of SplitOptionsDialog
   * @param tableSplit 
   * @param frame 
   * @param title 
   */
  SplitOptionsDialog(SplitDialogAction tableSplit, Frame frame, String title)
   {
   // Passing true makes the dialog modal, which the blocking show call in showDialog relies on.
   super(frame, title, true);
   this.splitAction = tableSplit;
   
   splitAction.settings = new Hashtable();

   addWindowListener(new WindowAdapter()
    {
    /**
     * {@inheritDoc}
     *
     * @see java.awt.event.WindowAdapter#windowClosing(java.awt.event.WindowEvent)
     */
    public void windowClosing(WindowEvent we)
     {
     dispose();
     }
    });

   // Columns start selected, and the button group keeps exactly one of the two buttons selected.
   splitAction.columnsRadio = new JRadioButton(((LangBase) splitAction.getAttribute("langbase")).getString("SPLT_COL"), true);
   splitAction.rowsRadio = new JRadioButton(((LangBase) splitAction.getAttribute("langbase")).getString("SPLT_ROW"), false);
   splitAction.radioGroup.add(splitAction.columnsRadio);
   splitAction.radioGroup.add(splitAction.rowsRadio);

   // The three-space padding widens the buttons. actionPerformed trims the action command, which
   // defaults to this text, so the padding does not affect matching.
   splitAction.okButton = new JButton("   " + ((LangBase) splitAction.getAttribute("langbase")).getString("BTN_OK") + "   ");
   splitAction.cancelButton = new JButton("   " + ((LangBase) splitAction.getAttribute("langbase")).getString("BTN_CANCEL") + "   ");

   splitAction.okButton.addActionListener(this);
   splitAction.cancelButton.addActionListener(this);

   // Item events fire on deselection as well as selection, and neither listener checks the state,
   // so the label keeps whichever text was set last. countLabel is only assigned further down;
   // this works because no item event occurs until the user changes the selection after
   // construction.
   splitAction.columnsRadio.addItemListener(new ItemListener()
    {
    /**
     * {@inheritDoc}
     *
     * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
     */
    public void itemStateChanged(ItemEvent ie)
     {
     splitAction.countLabel.setText(((LangBase) splitAction.getAttribute("langbase")).getString("SPLT_NR_COL"));
     }
    });

   splitAction.rowsRadio.addItemListener(new ItemListener()
    {
    /**
     * {@inheritDoc}
     *
     * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
     */
    public void itemStateChanged(ItemEvent ie)
     {
     splitAction.countLabel.setText(((LangBase) splitAction.getAttribute("langbase")).getString("SPLT_NR_ROW"));
     }
    });
   // Every control, including the spinner's inner text field, reports keys to keyPressed, so Enter
   // and Escape work wherever the focus is.
   splitAction.okButton.addKeyListener(this);
   splitAction.cancelButton.addKeyListener(this);
   splitAction.columnsRadio.addKeyListener(this);
   splitAction.rowsRadio.addKeyListener(this);
   splitAction.countSpinner.addKeyListener(this);
   ((JSpinner.DefaultEditor) splitAction.countSpinner.getEditor()).getTextField().addKeyListener(this);
   
   GridBagLayout g = new GridBagLayout();
   GridBagConstraints c = new GridBagConstraints();
   getContentPane().setLayout(g);

   c.anchor = GridBagConstraints.WEST;
   // Each radio button ends its row, so the two buttons stack vertically at the left.
   c.gridwidth = GridBagConstraints.REMAINDER; //end row
   c.weightx = 1.0;
   c.insets = new Insets(3, 3, 3, 0);
   g.setConstraints(splitAction.columnsRadio, c);
   getContentPane().add(splitAction.columnsRadio);
   c.gridwidth = 1;
   c.weightx = 0.0;

   c.gridwidth = GridBagConstraints.REMAINDER; //end row
   c.weightx = 1.0;
   c.insets = new Insets(3, 3, 3, 0);
   g.setConstraints(splitAction.rowsRadio, c);
   getContentPane().add(splitAction.rowsRadio);
   c.gridwidth = 1;
   c.weightx = 0.0;

   // The label and spinner share one row; the spinner ends that row and fills its cell.
   splitAction.countLabel  = new JLabel(((LangBase) splitAction.getAttribute("langbase")).getString("SPLT_NR_COL"));
   c.insets = new Insets(1, 3, 1, 0);
   c.anchor = GridBagConstraints.WEST;
   c.weightx = 0.0;
   c.gridwidth=1;
   g.setConstraints(splitAction.countLabel, c);
   getContentPane().add(splitAction.countLabel);
   
   c.weightx = 0.4;
   c.weighty = 1.0;
   c.fill = GridBagConstraints.BOTH;
   c.gridwidth = GridBagConstraints.REMAINDER; //end row
   g.setConstraints(splitAction.countSpinner, c);
   getContentPane().add(splitAction.countSpinner);
   
   JPanel buttonPanel = new JPanel();
   buttonPanel.add(splitAction.okButton);
   buttonPanel.add(splitAction.cancelButton);

   // The button panel gets a row of its own and keeps its preferred size.
   c.fill = GridBagConstraints.NONE;
   c.weightx = 0.0;
   c.insets = new Insets(3, 0, 1, 0);
   g.setConstraints(buttonPanel, c);
   getContentPane().add(buttonPanel);
   pack();
   
   setResizable(false);
   }

  /**
   * Checks the split count to be sane
   * @return true, if the split is sane
   */
  private boolean checkSplitCount()
   {
   Integer integer;
   try
    {
    integer = ((Integer) splitAction.countSpinner.getValue());
    }
   catch(NumberFormatException nfe)
    {
    String message;
    if (splitAction.countLabel.getText() == ((LangBase) splitAction.getAttribute("langbase")).getString("SPLT_NR_COL"))
     message = ((LangBase) splitAction.getAttribute("langbase")).getString("CCV");
    else
     message = ((LangBase) splitAction.getAttribute("langbase")).getString("RCV");
    // Shows the chosen message in an ErrorDialog and returns false, so the options dialog stays
    // open.
    splitAction.errorDialog = new ErrorDialog((EditorSettings) splitAction.getAttribute("application"), ((LangBase) splitAction.getAttribute("langbase")).getString("WTL"), message);
    splitAction.errorDialog.show();
    return false;
    }

   // Counts of zero or less are rejected with a column or row message, chosen by which text the
   // count label currently shows.
   if (integer.intValue() <= 0)
    {
    String message;
    if (splitAction.countLabel.getText() == ((LangBase) splitAction.getAttribute("langbase")).getString("SPLT_NR_COL"))
     message = ((LangBase) splitAction.getAttribute("langbase")).getString("CCGTZ");
    else
     message = ((LangBase) splitAction.getAttribute("langbase")).getString("RCGTZ");
    splitAction.errorDialog = new ErrorDialog((EditorSettings) splitAction.getAttribute("application"), ((LangBase) splitAction.getAttribute("langbase")).getString("WTL"), message);
    splitAction.errorDialog.show();
    return false;
    }
   return true;
   }
  
  /**
   * {@inheritDoc}
   *
   * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
   */
  public void actionPerformed(ActionEvent ae)
   {
   // Buttons are told apart by their label. The command "   OK   " trims to "OK" and matches the
   // trimmed localized OK text regardless of case.
   String s = new String(ae.getActionCommand()).trim();
   String okString = new String(((LangBase) splitAction.getAttribute("langbase")).getString("BTN_OK"));
   String cancelString = new String(((LangBase) splitAction.getAttribute("langbase")).getString("BTN_CANCEL"));
   okString = okString.trim();
   cancelString = cancelString.trim();

   if (s.equalsIgnoreCase(okString))
    {
    // Only a count that passes the check confirms and closes the dialog; otherwise the error is
    // shown and the dialog stays open.
    if (checkSplitCount())
     {
     splitAction.confirmed = true;
     dispose();
     }
    }

   else if (s.equalsIgnoreCase(cancelString))
    {
    dispose();
    }
   }

  /** 
   * Implements ESC to cancel and ENTER to confirm.
   * {@inheritDoc}
   *
   * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
   */
  public void keyPressed(KeyEvent ke)
   {
   // ESC -> cancel
   if (ke.getKeyCode() == KeyEvent.VK_ESCAPE)
    {
    // Escape closes without confirming from any control that has this listener.
    dispose();
    }
   // ENTER
   else if (ke.getKeyCode() == KeyEvent.VK_ENTER)
    {
    // Enter on Cancel cancels. Enter on any other control, including the OK button, confirms after
    // the same check that OK uses.
    if (ke.getComponent().equals(splitAction.cancelButton))
     dispose();
    else
     {
     // The spinner's field commits a typed count only after this listener has run.
     try
      {
      // A parse failure is ignored, so the spinner keeps its last committed value, and that value
      // is the one checked below.
      splitAction.countSpinner.commitEdit();
      }
     catch(java.text.ParseException pe)
      {
      }
     if (checkSplitCount())
      {
      splitAction.confirmed = true;
      dispose();
      }
     }
    }
   }
  
  /**
   * {@inheritDoc}
   * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
   */
  public void keyReleased(KeyEvent ke)
   {
   }

  /**
   * {@inheritDoc}
   * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
   */
  public void keyTyped(KeyEvent ke)
   {
   }
  }
 }
