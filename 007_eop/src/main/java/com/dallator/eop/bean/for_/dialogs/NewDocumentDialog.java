/*
 * Asks the user to confirm a new document in a modal window with a message and OK and Cancel
 * buttons. doDialog builds the window once, centers it over the frame, shows it and returns the
 * confirmed flag set by the window's handlers. OK, or Enter on any listened component other than
 * Cancel, sets the flag. Cancel, Escape or closing the window leave it false.
 */
package com.dallator.eop.bean.for_.dialogs;

import com.dallator.eop.bean.custom.CustomBean;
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
 * Dialog asking for confirmation before a new document is created
 */
public class NewDocumentDialog extends CustomBean {
  final int padding = 3;
  final int spacing = 3;
  final int limit = 100;

  protected NewDocumentWindow dialog = null;
  JLabel messageLabel;
  CustomBean colorDialog = null;
  Hashtable dialogCache;

  JButton okButton = null;
  JButton cancelButton = null;

  /**
   * Reset at the start of each doDialog call so an earlier confirmation does not carry over.
   */
  boolean confirmed = false;

  public NewDocumentDialog() {
    super();
  }

  @Override
  public boolean doDialog() {
    String title = ((LangBase) getAttribute("langbase")).getString("NEW_DOC");
    confirmed = false;
    if (dialog == null) {
      dialog = new NewDocumentWindow(this, (Frame) getAttribute("frame"), title);
    }
    dialog.setVisible(false);
    CustomBean.centerOnComponent((Frame) getAttribute("frame"), dialog);
    // The window is modal, so this call blocks until a handler disposes it.
    dialog.show();
    return confirmed;
  }

  static class NewDocumentWindow extends JDialog implements ActionListener, KeyListener {
    private final NewDocumentDialog owner;

    NewDocumentWindow(NewDocumentDialog owner, Frame frame, String title) {
      super(frame, title, true);
      this.owner = owner;

      // The dialog cache is created here, once, when the window is first built.
      owner.dialogCache = new Hashtable();

      addWindowListener(new WindowAdapter() {
        @Override
        public void windowClosing(WindowEvent we) {
          dispose();
        }
      });
      addKeyListener(this);

      // Initialize the message label and the buttons
      owner.messageLabel = new JLabel(((LangBase) owner.getAttribute("langbase")).getString("NEW_DOC_DLG"));

      // The buttons are stored on the outer bean so keyPressed can tell Cancel apart from other
      // sources of Enter.
      owner.okButton = new JButton("   " + ((LangBase) owner.getAttribute("langbase")).getString("BTN_OK") + "   ");
      owner.cancelButton = new JButton("   " + ((LangBase) owner.getAttribute("langbase")).getString("BTN_CANCEL") + "   ");
      owner.okButton.addActionListener(this);
      owner.cancelButton.addActionListener(this);
      owner.okButton.addKeyListener(this);
      owner.cancelButton.addKeyListener(this);

      GridBagLayout gbl = new GridBagLayout();
      GridBagConstraints gbc = new GridBagConstraints();
      getContentPane().setLayout(gbl);

      // Lay out the message above the button panel
      gbc.insets = new Insets(1, owner.padding, owner.spacing - 2, 0);
      // REMAINDER puts the label and the button panel on separate rows; with spacing 3, the bottom
      // inset above is 1 pixel.
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.weightx = 0.0;
      gbl.setConstraints(owner.messageLabel, gbc);
      getContentPane().add(owner.messageLabel);

      JPanel buttonPanel = new JPanel();
      buttonPanel.add(owner.okButton);
      buttonPanel.add(owner.cancelButton);
      gbc.weighty = 1.0;
      gbc.insets = new Insets(owner.padding, 0, owner.spacing - 2, 0);
      gbl.setConstraints(buttonPanel, gbc);
      getContentPane().add(buttonPanel);

      pack();
      setResizable(false);
    }

    public void actionPerformed(ActionEvent ae) {
      // Labels carry three spaces of padding on each side, so the command and the localized texts
      // are trimmed before a case-insensitive match.
      String ofs = new String((ae).getActionCommand()).trim();
      String ottes;
      String ottis;
      ottes = new String(((LangBase) owner.getAttribute("langbase")).getString("BTN_OK"));
      ottis = new String(((LangBase) owner.getAttribute("langbase")).getString("BTN_CANCEL"));
      ottes = ottes.trim();
      ottis = ottis.trim();
      if (ofs.equalsIgnoreCase(ottes)) {
        owner.confirmed = true;
        dispose();
      } else if (ofs.equalsIgnoreCase(ottis)) {
        dispose();
      }
    } // end method void actionPerformed(ActionEvent ae)

    /**
     * Enter on the Cancel button cancels. Enter on the OK button or the window confirms at once,
     * since there is no input to check.
     */
    public void keyPressed(KeyEvent ke) {
      if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
        dispose();
      } else if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
        if (ke.getComponent().equals(owner.cancelButton)) {
          dispose();
        } else {
          owner.confirmed = true;
          dispose();
        }
      }
    } // end method void keyPressed(KeyEvent ke)

    public void keyReleased(KeyEvent ke) {
    }

    public void keyTyped(KeyEvent ke) {
    }
  } // end inner class NewDocumentWindow
}
