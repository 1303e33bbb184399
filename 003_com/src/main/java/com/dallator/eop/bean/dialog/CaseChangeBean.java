package com.dallator.eop.bean.dialog;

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
 * The CaseChange bean makes it possible to change the case of a selected text
 * to upper case, lower case, title case or toggled case.
 */

public class CaseChangeBean extends CustomBean {
        protected CaseChangeDialog caseDialog = null;
        JButton cancelButton = null;
        JButton okButton = null;
        boolean confirmed = false;
        private boolean modified = false;

        /**
         *  Starts the bean and lets the user select the case change mode,
         * which is stored in the "mode" property.
         *
         * @return True if the bean is completed successfully and false if it has
         *         been canceled
         */
        @Override
        public boolean execute() {
                Frame frame = (Frame) getProperty("frame");

                // The dialog is built once and reused, so the radio selection from the previous
                // run stays selected.
                if (caseDialog == null) {
                        caseDialog = new CaseChangeDialog(frame,
                                                          ((LangBase) getProperty("langbase")).getString("CHANGECASE_TTL"));
                }

                // The dialog is positioned while hidden, so it first appears centred on the frame.
                caseDialog.setVisible(false);
                // Position dialog
                CustomDialogUtil.centerOnComponent(frame, caseDialog);

                // The dialog is reused and its handlers only ever set this flag to true. It must
                // therefore be reset before each showing, or an earlier OK would carry over.
                confirmed = false;
                // The dialog is modal, so show() blocks until a handler disposes it.
                caseDialog.show();

                if (confirmed) {
                        // The action commands "1" to "4" stand for lower, upper, title and toggle
                        // case. On cancel "mode" keeps whatever value it had before.
                        setProperty("mode",
                          new Integer(caseDialog.modeGroup.getSelection().
                                      getActionCommand()));
                }

                return confirmed;
        }

        /**
         *  The CaseChangeDialog is used to select the case change mode
         */
        class CaseChangeDialog extends JDialog implements ActionListener,
                KeyListener {
                ButtonGroup modeGroup = new ButtonGroup();

                /**
                 *  Constructor
                 *
                 * @param frame wrapping frame
                 * @param title dialog's title
                 */
                CaseChangeDialog(Frame frame, String title) {
                        super(frame, title, true);
                        addWindowListener(new WindowAdapter() {
                                                  public void windowClosing(
                                                          WindowEvent e) {
                                                          dispose();
                                                  }
                                          });
                        // The key listener is on the dialog as well as the buttons, so Escape and
                        // Enter work from either.
                        addKeyListener(this);
                        getContentPane().setLayout(new BorderLayout());
                        getContentPane().add(createModePanel(),
                                             BorderLayout.CENTER);
                        getContentPane().add(createButtonPanel(),
                                             BorderLayout.SOUTH);
                        pack();
                        setResizable(false);
                }

                /**
                 *  Add a new radio button for change mode
                 *
                 * @param label  the radio button's label
                 * @param value  the radio button's action command
                 * @param panel  the panel where the button will be added
                 * @param on  whether the button will be in 'on' state or not
                 */
                void addRadioButton(String label, String value, JPanel panel,
                                    boolean on) {
                        // The label is a language key. The localized text serves as both caption
                        // and tooltip.
                        String l = ((LangBase) getProperty("langbase")).getString(label);
                        JRadioButton button = new JRadioButton(l);

                        button.setActionCommand(value);
                        button.setToolTipText(l);
                        button.setSelected(on);
                        panel.add(button);
                        modeGroup.add(button);
                }

                /**
                 *  Creates the mode selection panel and return it
                 *
                 * @return The panel with buttons for all possible change modes
                 */
                private JPanel createModePanel() {
                        JPanel modePanel = new JPanel(new GridLayout(4, 1));

                        // Lower case is preselected, so the group always has a selection and
                        // getSelection() cannot be null in execute().
                        addRadioButton("LOWERCASE", "1", modePanel, true);
                        addRadioButton("UPPERCASE", "2", modePanel, false);
                        addRadioButton("TITLECASE", "3", modePanel, false);
                        addRadioButton("TOGGLECASE", "4", modePanel, false);
                        return modePanel;

                }

                /**
                 *  Creates the button panel and return it
                 *
                 * @return The panel with the cancel and ok buttons
                 */
                private JPanel createButtonPanel() {
                        // The padding spaces widen the buttons. They also end up in the action
                        // command, which is why actionPerformed trims before comparing.
                        cancelButton =
                                new JButton("   " +
                                            ((LangBase) getProperty("langbase")).
                                            getString("BTN_CANCEL") + "   ");
                        okButton =
                                new JButton("   " +
                                            ((LangBase) getProperty("langbase")).
                                            getString("BTN_OK") + "   ");
                        cancelButton.addActionListener(this);
                        cancelButton.addKeyListener(this);
                        okButton.addActionListener(this);
                        okButton.addKeyListener(this);
                        JPanel buttonPanel = new JPanel();

                        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
                        buttonPanel.add(okButton);
                        buttonPanel.add(cancelButton);
                        return buttonPanel;
                }

                /**
                 * 		 *  Implementation of the {@link
                 * java.awt.event.ActionListener.actionPerformed(java.awt.event.ActionEvent)}
                 * method.
                 *
                 * @param e a user action event (e.g. clicking on a list)
                 */
                public void actionPerformed(ActionEvent e) {
                        String s = new String(e.getActionCommand()).trim();
                        String ok =
                                new String(((LangBase) getProperty("langbase")).
                                           getString("BTN_OK")).trim();

                        // Only the OK label confirms. Cancel just closes and leaves confirmed
                        // false.
                        if (s.equalsIgnoreCase(ok)) {
                                confirmed = true;
                        }

                        dispose();
                }

                /**
                 * 		 *  Implementation of the {@link
                 * java.awt.event.KeyListener.keyPressed(java.awt.event.KeyEvent)} method
                 *
                 * @param e a user key stroke (e.g. ALT + C)
                 */
                public void keyPressed(KeyEvent e) {
                        // Escape closes without confirming. Enter confirms unless the cancel
                        // button has the focus.
                        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                                dispose();

                        } else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                                if (!e.getComponent().equals(cancelButton)) {
                                        confirmed = true;
                                }

                                dispose();
                        }
                }

                /**
                 * 		 *  Implementation of the {@link
                 * java.awt.event.KeyListener.keyReleased(java.awt.event.KeyEvent)} method.
                 *
                 * @param e a user key stroke (e.g. ALT + C)
                 */
                public void keyReleased(KeyEvent e) {
                }

                /**
                 * 		 *  Implementation of the {@link
                 * java.awt.event.KeyListener.keyTyped(java.awt.event.KeyEvent)} method.
                 *
                 * @param e a user key stroke (e.g. ALT + C)
                 */
                public void keyTyped(KeyEvent e) {
                }
        }
}
