/*
 * Shows a modal dialog with four radio buttons (lowercase, uppercase, title case, toggle case)
 * and, if the user confirms, stores the chosen mode number in the "mode" property. execute creates
 * the dialog on its first call and then reuses it. It resets the shared confirmed flag, blocks in
 * show() until the dialog is disposed, and then reads the button group's selection. The dialog's
 * handlers write the outer inserter's confirmed flag and its button fields, which is why it keeps
 * a reference to its owner.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.custom.CustomBean;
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

/**
 * Inserter for changing the case of text in the EditorBean
 */
public class CaseChangeInserter extends CustomBean{
    private boolean pending = false;

    // the dialog used for case options
    protected CaseDialog caseDialog = null;
    /**
     * Created and wired up by the dialog's createButtonPanel; keyPressed compares the event
     * component against cancelButton.
     */
    JButton cancelButton = null;
    JButton okButton = null;
    /**
     * Written only by the dialog's handlers and read by execute after show() returns.
     */
    boolean confirmed = false;

    public CaseChangeInserter() {
    }

    public boolean execute() {
        Frame frame = (Frame)getProperty("frame");
        if(caseDialog == null)
            caseDialog = new CaseDialog(this,frame, ((LangBase)getProperty("langbase")).getString("CHANGECASE_TTL"));
        // The dialog is kept hidden while it is positioned, so it is never drawn at its old place.
        caseDialog.setVisible(false);
        // Show case dialog
        CustomDialogUtil.centerOnComponent(frame, caseDialog);
        // the dialog is reused, so clear the answer of an earlier run
        confirmed = false;
        // The dialog is modal (see its constructor), so this call blocks until an OK, Cancel,
        // Escape, Enter or window close disposes it.
        caseDialog.show();
        if(confirmed) {
            // The action command is the digit string given in createCasePanel, so title case gives
            // "3" and mode 3. A selection always exists because lowercase starts selected and a
            // radio group cannot be cleared by clicking.
            setProperty("mode", new Integer(caseDialog.caseGroup.getSelection().getActionCommand()));
        }
        return confirmed;
    }

  /**
   * Dialog offering the case options
   */
  static class CaseDialog extends JDialog implements ActionListener, KeyListener {
      /**
       * Read by execute after the dialog closes, so the last choice carries over to the next run
       * of the reused dialog.
       */
      ButtonGroup caseGroup = new ButtonGroup();
      private final CaseChangeInserter owner;

      CaseDialog(CaseChangeInserter inserter, Frame frame, String title){
        super(frame, title, true);
          owner = inserter;
          addWindowListener(new WindowAdapter() {
              public void windowClosing(WindowEvent e) {
                  dispose();
              }
          });

          // Catches Escape and Enter while the dialog itself has focus; the buttons register the
          // same handler.
          addKeyListener(this);

          getContentPane().setLayout(new BorderLayout());
          getContentPane().add(createCasePanel(), BorderLayout.CENTER);
          getContentPane().add(createButtonPanel(),BorderLayout.SOUTH);

          pack();
          setResizable(false);
      }
      /**
       * The label is looked up in the language table by key, and the action command carries the
       * numeric mode that execute parses.
       */
      void addRadioButton(String property, String actionstr, JPanel panel, boolean isSelected){
          String label = ((LangBase)owner.getProperty("langbase")).getString(property);
          JRadioButton radioButton = new JRadioButton(label);
          radioButton.setActionCommand(actionstr);
          radioButton.setToolTipText(label);
          radioButton.setSelected(isSelected);
          panel.add(radioButton);
          caseGroup.add(radioButton);
      }

    private JPanel createCasePanel() {
        JPanel panel = new JPanel(new GridLayout(4,1));
        addRadioButton("LOWERCASE", "1", panel, true);
        addRadioButton("UPPERCASE", "2", panel, false);
        addRadioButton("TITLECASE", "3", panel, false);
        addRadioButton("TOGGLECASE", "4", panel, false);
        return panel;
    }

    private JPanel createButtonPanel() {
        // Both labels are padded with three spaces on each side, so actionPerformed must trim
        // before comparing.
        owner.cancelButton = new JButton("   " + ((LangBase)owner.getProperty("langbase")).getString("BTN_CANCEL") + "   ");
        owner.okButton = new JButton("   "+((LangBase)owner.getProperty("langbase")).getString("BTN_OK") + "   ");

        owner.cancelButton.addActionListener(this);
        owner.cancelButton.addKeyListener(this);

        owner.okButton.addActionListener(this);
        owner.okButton.addKeyListener(this);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.add(owner.okButton);
        buttonPanel.add(owner.cancelButton);
        return buttonPanel;
    }

    public void actionPerformed(ActionEvent e) {
        // A button's action command defaults to its text, so "   OK   " is trimmed to "OK" and
        // compared case-insensitively with the unpadded language string.
        String trimmedAction = new String(e.getActionCommand()).trim();
        String trimmedOKAction = new String(((LangBase)owner.getProperty("langbase")).getString("BTN_OK")).trim();

        if(trimmedAction.equalsIgnoreCase(trimmedOKAction)){
            owner.confirmed = true;
        }
        dispose();
    }

    public void keyPressed(KeyEvent e) {
        // Escape closes without touching confirmed, so execute sees the false it set before
        // show().
        if(e.getKeyCode() == KeyEvent.VK_ESCAPE){
            dispose();
        }
        else if(e.getKeyCode() == KeyEvent.VK_ENTER){
            // Enter confirms from any listened component except the Cancel button.
            if(!e.getComponent().equals(owner.cancelButton)){
                owner.confirmed = true;
            }
            dispose();
        }
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }
   }
}
