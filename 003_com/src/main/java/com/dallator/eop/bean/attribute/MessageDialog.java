/*
 * Shows a modal message box with one OK button, centred on the application frame. In label mode
 * the message sits in a JLabel. Any other mode shows it in a read-only 10-row by 70-column text
 * area with scroll bars. The dialog is disposed when the window is closed, when OK is clicked, or
 * when Escape or Enter is pressed while the button or text area has focus.
 */
package com.dallator.eop.bean.attribute;

import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.for_.popup.PaddedPanel;
import com.dallator.eop.bean.settings.EditorSettings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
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
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class MessageDialog extends JDialog implements ActionListener, KeyListener {
  /**
   * The mode is compared with == in the four-argument constructor, so any value other than
   * MODE_LABEL gives the text-area layout.
   */
  public static int MODE_TEXT = 0;
  public static int MODE_LABEL = 1;

  /**
   * Kept so actionPerformed can look up the same localized OK label that the button was built
   * with.
   */
  private EditorSettings app = null;

  public MessageDialog(EditorSettings app, String title, String message) {
    this(app, title, message, MODE_LABEL);
  }

  public MessageDialog(EditorSettings app, String title, String message, int mode) {
    // The last argument makes the dialog modal, so showing it blocks the caller until dispose
    // runs.
    super(app.getFrame(), title, true);
    this.app = app;

    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        // Disposing here makes closing the window end the modal wait exactly as the OK button
        // does.
        dispose();
      }
    });

    JPanel panel = new PaddedPanel(5, 5, 5, 5);
    panel.setLayout(new FlowLayout(FlowLayout.CENTER));
    if (mode == MODE_LABEL) {
      JLabel label = new JLabel(message);
      panel.add(label);
    }
    else {
      JTextArea text = new JTextArea(message, 10, 70);
      text.setEditable(false);
      text.setBackground(Color.white);
      panel.add(new JScrollPane(text));
      // The key listener is on the text area as well as the button, so Escape or Enter closes the
      // dialog whichever of them holds focus.
      text.addKeyListener(this);
    }

    JButton closeButton;
    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    closeButton = new JButton(app.getLanguage().getString("BTN_OK"));
    closeButton.addKeyListener(this);
    closeButton.addActionListener(this);
    buttonPanel.add(closeButton);

    getContentPane().add(panel, BorderLayout.CENTER);
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    // pack must run before centring, because centring uses the dialog's final packed size.
    pack();
    setResizable(false);
    CustomBean.centerOnComponent(app.getFrame(), this);
  }

  public void actionPerformed(ActionEvent e) {
    // A JButton's action command defaults to its label text, so this matches the OK button,
    // ignoring case.
    if (e.getActionCommand().equalsIgnoreCase(app.getLanguage().getString("BTN_OK"))) {
      dispose();
    }
  }

  /**
   * Invoked when a key has been pressed.
   */
  public void keyPressed(KeyEvent e) {
    // Enter and Escape both just close the dialog; neither one is treated as confirm or cancel.
    if (e.getKeyCode() == KeyEvent.VK_ESCAPE || e.getKeyCode() == KeyEvent.VK_ENTER) {
      dispose();
    }
  }

  /**
   * Invoked when a key has been released.
   */
  public void keyReleased(KeyEvent e) {
  }

  /**
   * Invoked when a key has been typed.
   */
  public void keyTyped(KeyEvent e) {
  }

}
