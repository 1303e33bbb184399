/*
 * Asks the user for a block of text and whether it is plain text or HTML, and returns both through
 * the text and textmode parameters. execute reads insertstate, builds the TextDialog on the first
 * call, and reuses it afterwards. It shows the dialog modally, and if OK or Enter accepted a
 * non-empty text, it replaces each tab with four spaces before storing it. The dialog constructor
 * creates the command's buttons, label and radio buttons, so those fields stay null until the
 * first execute. The dialog's listeners report the user's choice by setting the command's accepted
 * flag.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.editor.util.LangBase;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class InsertTextCommand extends CustomBean {

    final int topInset = 3;

    final int leftInset = 3;

    /**
     * Created on the first execute and kept, so the layout and the text area's contents carry over
     * to later calls.
     */
    protected TextDialog dialog = null;

    JButton cancelButton = null;

    JButton okButton = null;

    /**
     * Owned by the command rather than the dialog, and nothing here clears it, so earlier text
     * remains on the next showing.
     */
    JTextArea textArea = new JTextArea(10, 50);

    JLabel label = null;

    ButtonGroup buttonGroup = new ButtonGroup();

    JRadioButton htmlRadio = null;

    JRadioButton textRadio = null;

    boolean accepted = false;

    /**
     * When false, only plain text can be chosen: the HTML radio is disabled and the text radio
     * selected.
     */
    boolean insertMode = false;

    public boolean execute() {

        Frame frame = (Frame) getParameter("frame");

        boolean insert = false;
        // Boolean.valueOf gives true only for "true" in any letter case; a missing or different
        // value leaves insert false.
        String sInsertState = (String) getParameter("insertstate");
        if (sInsertState != null)
            insert = Boolean.valueOf(sInsertState).booleanValue();

        insertMode = insert;

        // The constructor runs only on this first call. The HTML radio is enabled again on every
        // call to match the current insert mode.
        if (dialog == null)
            dialog = new TextDialog(this, frame, ((LangBase) getParameter("langbase")).getString("EIT"));
        // Must follow dialog creation, because the TextDialog constructor is what assigns
        // htmlRadio and textRadio.
        htmlRadio.setEnabled(insertMode);
        if (!insertMode)
            textRadio.setSelected(true);
        accepted = false;

        dialog.setVisible(false);
        CustomDialogUtil.centerOnComponent(frame, dialog);
        // show blocks because the dialog is modal, so by the time it returns the listeners have
        // set accepted.
        dialog.show();

        // Empty text counts as cancelled even if OK was pressed, so no parameters are set and
        // false is returned.
        if (textArea.getText().length() == 0)
            accepted = false;

        if (accepted) {
            // replace tabs in text by spaces
            String s = textArea.getText();
            // Replaces tabs one at a time until none remain; the four spaces contain no tab, so
            // the loop ends. For example, "a\tb\tc" becomes "a    b    c".
            while (s.indexOf('\t') != -1) {
                String before = s.substring(0, s.indexOf('\t'));
                before += "    ";
                String after = s.substring(s.indexOf('\t') + 1);
                s = before + after;
            }

            setParameter("text", s);
            // TRUE when the text radio is selected, which is always the case outside insert mode.
            setParameter("textmode", new java.lang.Boolean(textRadio.isSelected()));
        }

        return accepted;
    }

    static class TextDialog extends JDialog implements java.awt.event.ActionListener, java.awt.event.KeyListener {

        private final InsertTextCommand owner;

        TextDialog(InsertTextCommand owner, Frame datf, String name) {
            super(datf, name, true);

            this.owner = owner;

            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    dispose();
                }
            });
            addKeyListener(this);

            // Three spaces pad each side of the button captions; actionPerformed trims them before
            // comparing.
            owner.cancelButton = new JButton("   " + ((LangBase) owner.getParameter("langbase")).getString("BTN_CANCEL") + "   ");
            owner.okButton = new JButton("   " + ((LangBase) owner.getParameter("langbase")).getString("BTN_OK") + "   ");

            owner.label = new JLabel(((LangBase) owner.getParameter("langbase")).getString("PT"));

            owner.htmlRadio = new JRadioButton();
            owner.htmlRadio.setText(((LangBase) owner.getParameter("langbase")).getString("HTML"));
            owner.htmlRadio.setSelected(false);
            owner.buttonGroup.add(owner.htmlRadio);

            owner.textRadio = new JRadioButton();
            owner.textRadio.setText(((LangBase) owner.getParameter("langbase")).getString("TXT"));
            owner.textRadio.setSelected(true);
            owner.buttonGroup.add(owner.textRadio);

            owner.cancelButton.addActionListener(this);
            owner.cancelButton.addKeyListener(this);
            owner.okButton.addActionListener(this);
            owner.okButton.addKeyListener(this);

            owner.htmlRadio.addKeyListener(this);
            owner.textRadio.addKeyListener(this);

            GridBagLayout gbl = new GridBagLayout();
            GridBagConstraints gbc = new GridBagConstraints();
            getContentPane().setLayout(gbl);

            // label
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.weightx = 0.0;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.insets = new Insets(owner.topInset, owner.leftInset, 0, 0);
            gbl.setConstraints(owner.label, gbc);
            getContentPane().add(owner.label);

            // textArea
            JScrollPane sp = new JScrollPane(owner.textArea);
            owner.textArea.addKeyListener(this);

            gbc.weightx = 1.0;
            gbc.weighty = 1.0;
            gbc.fill = GridBagConstraints.BOTH;
            gbl.setConstraints(sp, gbc);
            getContentPane().add(sp);

            gbc.weighty = 0.0;
            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 0.0;

            // text-mode selectors
            gbc.gridwidth = 1;
            gbc.insets = new Insets(owner.topInset + 2, owner.leftInset, 0, 0);
            gbl.setConstraints(owner.textRadio, gbc);
            getContentPane().add(owner.textRadio);
            gbl.setConstraints(owner.htmlRadio, gbc);
            getContentPane().add(owner.htmlRadio);

            // buttonPanel
            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
            buttonPanel.add(owner.okButton);
            buttonPanel.add(owner.cancelButton);

            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.anchor = GridBagConstraints.SOUTHEAST;
            gbc.gridx = GridBagConstraints.RELATIVE;
            gbc.insets = new Insets(0, 0, owner.topInset - 2, 0);
            gbl.setConstraints(buttonPanel, gbc);
            getContentPane().add(buttonPanel);

            pack();
            setResizable(false);

            // HTML mode is only available in insert mode
            if (!owner.insertMode) {
                owner.htmlRadio.setEnabled(false);
            }

        }

        /**
         * Buttons are told apart by caption: the trimmed command is compared, ignoring case, with
         * the trimmed OK text. Any other action, such as Cancel, only closes the dialog and leaves
         * accepted false.
         */
        public void actionPerformed(ActionEvent e) {
            if (new String(e.getActionCommand()).trim().equalsIgnoreCase(new String(((LangBase) owner.getParameter("langbase")).getString("BTN_OK")).trim()))
                owner.accepted = true;
            dispose();
        }

        /**
         * Enter accepts from any listened component except the Cancel button, including the text
         * area, so pressing Enter while typing closes the dialog. Escape closes without accepting.
         */
        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                dispose();
            } else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                if (!e.getComponent().equals(owner.cancelButton))
                    owner.accepted = true;
                dispose();
            }
        }

        public void keyReleased(KeyEvent key) {
        }

        public void keyTyped(KeyEvent key) {
        }

    }

}
