/*
 * Asks for a URL in a modal dialog and hands it back through attributes. doDialog builds a fresh
 * UrlEntryDialog on each call, prefilled from the "url" attribute, and waits for it to close. It
 * then writes the field's text back to "url" and returns whether the user confirmed. The title
 * reads OPEN unless an "insert" attribute is present.
 */
package com.dallator.eop.bean.for_.dialogs;

import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class UrlDialog extends CustomBean
{
  public boolean doDialog()
  {
    Frame frame = (Frame)getAttribute("frame");
    UrlEntryDialog dialog = new UrlEntryDialog(this, frame, getDialogTitle(),
                                               true);

    dialog.setVisible(false);
    CustomBean.centerOnComponent(frame, dialog);
    // Blocks until the modal dialog is disposed.
    dialog.setVisible(true);

    // The text is stored even when the dialog was cancelled, so callers must check the return
    // value before using it.
    setAttribute("url", dialog.urlField.getText());
    
    return dialog.confirmed;
  }

  protected String getDialogTitle()
  {
    if (getAttribute("insert") == null)
      return ((LangBase)getAttribute("langbase")).getString("OPEN");
    else
      return ((LangBase)getAttribute("langbase")).getString("INSERT_HTML_AT_CURRENT_POSITION");
  }

  protected static class UrlEntryDialog
      extends JDialog
      implements ActionListener, KeyListener
  {
    private JButton okButton       = null;

    private JButton cancelButton   = null;

    protected JTextField urlField      = null;

    /**
     * Starts false and is set true only just before a confirming dispose, so Cancel, Escape and
     * closing the window all report false.
     */
    protected boolean confirmed        = false;

    private final UrlDialog owner;


    public UrlEntryDialog (
      UrlDialog owner, 
        java.awt.Frame frame, 
      String title, 
      boolean modal)
    {
      super(frame, title, modal);
      this.owner = owner;

      getContentPane().setLayout(new BorderLayout(0, 10));
      this.addWindowListener(new WindowAdapter () {
        public void windowClosing (WindowEvent e)
        {
          dispose();
        }
      });

      this.getContentPane().add("North", new JLabel("  " + ((LangBase)this.owner.getAttribute("langbase")).getString(
        "TYPE_THE_URL_TARGET")));
      // A label of spaces that only pads the right edge, balancing the West label.
      this.getContentPane().add("East", new JLabel("   "));
      this.getContentPane().add("West", new JLabel("  " + ((LangBase)this.owner.getAttribute("langbase")).getString(
        "URL") + "  "));
      this.getContentPane().add("Center", urlField = new JTextField(50));

      JPanel buttonPanel = new JPanel(new FlowLayout(
        FlowLayout.CENTER));
      this.okButton = new JButton(((LangBase)this.owner.getAttribute("langbase")).getString(
        "BTN_OK"));
      this.okButton.addActionListener(this);

      buttonPanel.add(this.okButton);
      this.cancelButton = new JButton(((LangBase)this.owner.getAttribute("langbase")).getString(
        "BTN_CANCEL"));
      this.cancelButton.addActionListener(this);

      buttonPanel.add(this.cancelButton);
      getContentPane().add("South", buttonPanel);
      pack();
      setResizable(false);

      String defaultValue = (String) this.owner.getAttribute("url");
      if (defaultValue != null) {

          this.urlField.setText(defaultValue);
          // The caret goes to the end so typing appends to the prefilled URL.
          this.urlField.setCaretPosition(defaultValue.length());

      }


      // Add key listeners to detect Enter/Escape keys.
      this.urlField.addKeyListener(this);
      this.okButton.addKeyListener(this);
      this.cancelButton.addKeyListener(this);
    }


    public void actionPerformed (ActionEvent ev)
    {
      // OK is recognised by its localized label; any other command, which here can only come from
      // Cancel, closes unconfirmed.
      if (ev.getActionCommand().equalsIgnoreCase(
        ((LangBase)this.owner.getAttribute("langbase")).getString("BTN_OK")))
      {
          this.confirmed = true;
          dispose();

      } else {

          dispose();

      }
    }


    /**
     * Handles the Enter and Escape keys
     */

    public void keyPressed (KeyEvent event)
    {
      if (event.getKeyCode() == KeyEvent.VK_ENTER) {

          // Enter on the cancel button cancels, anywhere else confirms
          if (event.getSource().equals(this.cancelButton))
              this.confirmed = false;
          else
              this.confirmed = true;

          dispose();

      } else if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {

          // Escape closes without touching confirmed, which is still false here.
          dispose();

      }
    }


    public void keyReleased (KeyEvent event)
    {
    }


    public void keyTyped (KeyEvent event)
    {
    }
  }
}
