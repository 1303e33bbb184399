/*
 * Asks the user, through a modal OK/Cancel dialog, whether to create a new document and returns
 * the answer. showDialog builds the dialog on first use, resets the confirmed flag and blocks
 * until the dialog is disposed. The OK button, or Enter on any component except the cancel button,
 * sets confirmed to true before closing. Cancel, Escape and the window close leave it false. The
 * dialog writes its label, buttons and result into the enclosing bean's fields.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.editor.util.LangBase;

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
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * NewDocDialog
 *
 *  Modal OK/Cancel dialog asking the user to confirm creating a new document.
 */
public class NewDocDialog extends CustomBean {

  //
  // Constants
  //

  final int    MARGIN                = 3;
  /**
   * MARGIN is the message label's left inset; SPACING is the gap above the button row.
   */
  final int    SPACING               = 3;

  final int    DEFAULT_WIDTH         = 100;

  //
  // Attributes
  //

  protected OkCancelDialog dialog      = null;
  JLabel                   messageLabel;
  CustomBean               parentBean  = null;

  Hashtable                values;
  JButton                  okButton    = null;
  JButton                  cancelButton= null;
  /**
   * Reset to false on each showDialog, so any close other than a confirm reports false.
   */
  boolean                  confirmed   = false;

  public boolean showDialog() {

    String title = ((LangBase)getWidget("langbase")).getString("NEW_DOC");

    // Created once and reused, so the label and button texts keep the strings looked up on first
    // use.
    if ( dialog == null ) {
      dialog = new OkCancelDialog(this, (Frame) getWidget("frame"), title);
    }
    dialog.setVisible(false);
    this.confirmed = false;

    CustomDialogUtil.centerOnComponent((Frame) getWidget("frame"), dialog);
    // show on a modal dialog blocks until a handler calls dispose, so confirmed holds its final
    // value when it is read below.
    dialog.show();

    return this.confirmed;
  }

  //
  // INNER CLASS Dialog
  //

  /**
   * Dialog for displaying a two buttons dialog.
   *
   */
  static class OkCancelDialog extends JDialog implements ActionListener, KeyListener {

    private final NewDocDialog outer;

    /**
     * Constructor for Dialog
     * @param f frame parent frame
     * @param s title 
     */
    OkCancelDialog(final NewDocDialog x, Frame f, String s) {
      super(f, s, true);
      this.outer = x;
      outer.values = new Hashtable();

      addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          dispose();
        }
      });


      addKeyListener(this);
      outer.messageLabel = new JLabel(((LangBase)outer.getWidget("langbase")).getString("NEW_DOC_DLG"));
      // Labels are padded with three spaces on each side, and actionPerformed trims them off again
      // before matching.
      outer.okButton     = new JButton("   " + ((LangBase)outer.getWidget("langbase")).getString("BTN_OK")     + "   ");
      outer.cancelButton = new JButton("   " + ((LangBase)outer.getWidget("langbase")).getString("BTN_CANCEL") + "   "); 

      outer.okButton.addActionListener(this);
      outer.cancelButton.addActionListener(this);
      outer.okButton.addKeyListener(this);
      outer.cancelButton.addKeyListener(this);


      // layout the containers

      GridBagLayout      gridbag = new GridBagLayout();
      GridBagConstraints c       = new GridBagConstraints();

      this.getContentPane().setLayout(gridbag);


      // REMAINDER puts the label and the button panel each on its own row, anchored to the left.
      c.insets    = new Insets(1,outer.MARGIN,1,0);
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.anchor    = GridBagConstraints.WEST;
      c.weightx   = 0.0;

      gridbag.setConstraints(outer.messageLabel, c);
      this.getContentPane().add(outer.messageLabel);

      JPanel buttons = new JPanel();

      buttons.add(  outer.okButton  );
      buttons.add(  outer.cancelButton  );

      // weighty 1.0 gives any extra vertical space to the button row.
      c.weighty   = 1.0;
      c.insets    = new Insets(outer.SPACING,0,1,0);
      gridbag.setConstraints(buttons, c);
      this.getContentPane().add(buttons);

      pack();
      setResizable(false);
    }

    /**
     *  ActionListener interface implementation for events. Caught are
     *
     *   BTN_OK, BTN_CANCEL
     *
     * @param e   the action event to listen to
     */

    public void actionPerformed(ActionEvent e) {

      // A button's action command defaults to its text. A padded "   OK   " trims to "OK" and
      // matches the trimmed localized label, ignoring case; a command that matches neither label
      // does nothing.
      String cmd = new String(e.getActionCommand()).trim();
      String okText    = new String(((LangBase) outer.getWidget("langbase")).getString("BTN_OK"));  
      String cancelText= new String(((LangBase) outer.getWidget("langbase")).getString("BTN_CANCEL"));
      okText           = okText.trim();
      cancelText       = cancelText.trim();
      
      if (cmd.equalsIgnoreCase(okText) ) {
        outer.confirmed = true;
        dispose();

      } else if (cmd.equalsIgnoreCase(cancelText) ) {
        dispose();
      }
    }

    //
    //  KeyListener Interface
    //

    /**
     * Escape cancels; Enter confirms unless the cancel button has the focus.
     * @param e   the key event to handle 
     */

    public void keyPressed(KeyEvent e) {
      if ( e.getKeyCode() == KeyEvent.VK_ESCAPE ) {
        dispose();
      } else if ( e.getKeyCode() == KeyEvent.VK_ENTER ) {
        // Enter confirms when pressed on the dialog itself or on the OK button; only a focused
        // cancel button turns Enter into a cancel.
        if (e.getComponent().equals(outer.cancelButton)) {
          dispose();

        } else {
          outer.confirmed = true;
          dispose();
        }
      }
    }

    public void keyReleased(KeyEvent e) {}
    public void keyTyped(KeyEvent e)    {}
  }


}
