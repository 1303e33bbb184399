package com.dallator.eop.bean.ui.dialogs;

import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Modal dialog that asks whether all tracked changes are to be accepted or rejected when diff
 * mode is left. Accept is preselected; isConfirmed is true only after OK.
 */
public class AcceptRejectAllDialog extends JDialog implements ActionListener {

  private JRadioButton acceptButton;

  private JRadioButton rejectButton;

  private JButton okButton;

  private boolean confirmed = false;

  public AcceptRejectAllDialog(String title, Frame owner, LangBase language) {
    super(owner, title, true);
    acceptButton = new JRadioButton(language.getString("ACCEPTALL"), true);
    rejectButton = new JRadioButton(language.getString("REJECTALL"));
    ButtonGroup group = new ButtonGroup();
    group.add(acceptButton);
    group.add(rejectButton);
    JPanel choices = new JPanel(new GridLayout(2, 1));
    choices.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    choices.add(acceptButton);
    choices.add(rejectButton);

    okButton = new JButton(language.getString("BTN_OK"));
    JButton cancelButton = new JButton(language.getString("BTN_CANCEL"));
    okButton.addActionListener(this);
    cancelButton.addActionListener(this);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    buttons.add(okButton);
    buttons.add(cancelButton);

    getContentPane().add(choices, BorderLayout.CENTER);
    getContentPane().add(buttons, BorderLayout.SOUTH);
    getRootPane().setDefaultButton(okButton);
    pack();
    CustomDialogUtil.centerOnComponent(owner, this);
  }

  public void actionPerformed(ActionEvent e) {
    confirmed = e.getSource() == okButton;
    setVisible(false);
    dispose();
  }

  public boolean isConfirmed() {
    return confirmed;
  }

  public boolean isAcceptSelected() {
    return acceptButton.isSelected();
  }
}
