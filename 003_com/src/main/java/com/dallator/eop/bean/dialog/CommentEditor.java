/*
 * Shows a modal dialog with a word-wrapping text area, prefilled with the bean's "comment"
 * property and selected in full. On OK it writes the text back to "comment" and returns true;
 * Cancel, Escape or closing the window return false and leave the property unchanged. A new dialog
 * is built for each call, so nothing carries over between calls.
 */
package com.dallator.eop.bean.dialog;

import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.editor.util.LangBase;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

public class CommentEditor extends CustomBean {
  @Override
  public boolean showDialog() {
    Frame parent = (Frame) getProperty("frame");
    // The dialog is modal, so setVisible(true) below blocks until a button, Escape or the close
    // box disposes it.
    CommentDialog dlg = new CommentDialog(parent, dialogTitle(), true);
    dlg.setVisible(false);
    CustomDialogUtil.centerOnComponent(parent, dlg);
    dlg.setVisible(true);
    if(dlg.confirmed)
      setProperty("comment", dlg.commentArea.getText());
    return dlg.confirmed;
  }

  protected String dialogTitle() {
    LangBase langBase = (LangBase) getProperty("langbase");
    // The title reads as an edit when the bean's table already has a "comment" key, and as a new
    // comment otherwise.
    return langBase.getString(getTable().containsKey("comment") ? "EDIT_TAG" : "COMMENT_TTL");
  }

  protected class CommentDialog extends JDialog implements ActionListener, ItemListener {
    protected JTextArea commentArea;
    protected JCheckBox wrapCheckBox;
    protected JButton okButton;
    protected boolean confirmed;

    public CommentDialog(Frame frame, String title, boolean modal) {
      super(frame, title, modal);
      
      addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          System.out.println(e);
          dispose();
        }
        public void windowStateChanged(WindowEvent e) {
          System.out.println(e);
        }
      });
      
      getContentPane().setLayout(new GridBagLayout()); 
      GridBagConstraints gc = new GridBagConstraints();
      // REMAINDER puts each added component on its own row, and HORIZONTAL fill stretches each one
      // to the dialog width.
      gc.insets = new Insets(4, 6, 2, 6);
      gc.gridwidth = GridBagConstraints.REMAINDER;
      gc.fill = GridBagConstraints.HORIZONTAL;
      LangBase langBase = (LangBase) getProperty("langbase");
      getContentPane().add(new JLabel(langBase.getString("CT")), gc);

      commentArea = new JTextArea();
      commentArea.setLineWrap(true);
      String comment = (String) getProperty("comment");
      if(comment != null) {
        commentArea.setText(comment);
        // Selecting the whole existing comment means typing replaces it.
        commentArea.setSelectionStart(0);
        commentArea.setSelectionEnd(comment.length());
      }
      commentArea.setWrapStyleWord(true);
      // Columns and rows set the scroll pane's preferred size and so the packed dialog size.
      commentArea.setColumns(60);
      commentArea.setRows(7);
      JScrollPane scroller = new JScrollPane(
          commentArea,
          JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
          JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      getContentPane().add(scroller, gc);
      
      JPanel row = new JPanel(new FlowLayout(FlowLayout.CENTER));
      getContentPane().add(row, gc);
      
      // The OK button's listener is attached here, before the field is reassigned.
      okButton = new JButton(langBase.getString("BTN_OK"));
      row.add(okButton);
      okButton.addActionListener(this);
      
      // okButton ends up referencing the cancel button
      okButton = new JButton(langBase.getString("BTN_CANCEL"));
      row.add(okButton);
      okButton.addActionListener(this);

      pack();
      setResizable(false);
    }
    
    @Override
    protected JRootPane createRootPane() {
      JRootPane rpane = new JRootPane();
      // Binds Escape for the whole window, whichever component has focus, to a dispose that leaves
      // confirmed false.
      rpane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "dispose");
      rpane.getActionMap().put("dispose", new AbstractAction(){
        public void actionPerformed(ActionEvent ae) {
          dispose();
        }});
      return rpane;
    }

    public void actionPerformed(ActionEvent event) {
      // After construction the field holds the Cancel button, so only a click on OK gets past this
      // test and sets confirmed.
      if(!event.getSource().equals(okButton))
        confirmed = true;
      dispose();
    }

    public void itemStateChanged(ItemEvent itemEvent) {
      if (itemEvent.getSource().equals(wrapCheckBox)) {
        commentArea.setLineWrap(wrapCheckBox.isSelected());
        commentArea.revalidate();
      }
    }
  }
}
