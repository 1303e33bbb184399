/*
 * Lets the user pick a date format and a time format for the current moment. The chosen strings
 * are prepared by the "bean" registry and stored as "insertedDate" and "insertedTime". showDialog
 * reads the frame, bean and window settings from the value map and opens the modal
 * InsertDateTimeDialog; once it is disposed, it reads the two list selections only if the dialog
 * was confirmed. The dialog derives its locale from the "language" string and fills each list with
 * the distinct renderings of one Date in the four DateFormat styles. It wires buttons, keys and a
 * custom focus cycle so both lists and both buttons work from the keyboard.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.BeanRegistry;
import com.dallator.eop.bean.custom.BeanBase;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.editor.WindowSettings;
import com.dallator.eop.editor.util.LangBase;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.ListSelectionModel;

public class InsertDateTimeAction extends BeanBase {
    protected BeanRegistry bean = null;
    protected WindowSettings windowSettings = null;

    /**
     * Holds the confirmed flag and both lists so showDialog can read them after the modal call
     * returns.
     */
    protected class InsertDateTimeDialog extends JDialog implements ActionListener, KeyListener {
        private JButton okButton = null;
        private JButton cancelButton = null;
        protected JList timeList = null;
        protected JList dateList = null;
        protected boolean confirmed = false;

        public InsertDateTimeDialog(Frame frame, String title) {
            super(frame, title, true);

            Locale locale = null;
            // Splits a value such as "de_AT" into language, country and variant parts. One to
            // three parts build a Locale, while null, an empty string or four or more parts fall
            // through to English.
            String lang = ((LangBase) getValue("langbase")).getString("language");
            if ((null != lang) && (0 < lang.length())) {
                String[] langComp = lang.split("_");
                if (1 == langComp.length) {
                    locale = new Locale(langComp[0]);
                } else if (2 == langComp.length) {
                    locale = new Locale(langComp[0], langComp[1]);
                } else if (3 == langComp.length) {
                    locale = new Locale(langComp[0], langComp[1], langComp[2]);
                }
            }

            if (null == locale) {
                locale = new Locale("en");
            }

            // One timestamp is shared by every style so all entries show the same instant.
            Date d = new Date();
            ArrayList entries = new ArrayList();

            // Styles 0 to 3 are DateFormat.FULL, LONG, MEDIUM and SHORT. A style whose output
            // equals an earlier one is skipped, so a list may hold fewer than four rows.
            for (int i = 0; (4 > i); i++) {
                String tmp = DateFormat.getDateInstance(i, locale).format(d);
                if (!entries.contains(tmp)) {
                    entries.add(tmp);
                }
            }
            dateList = new JList(entries.toArray());
            dateList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Showing exactly as many rows as entries, with 30 extra pixels of width, lets the
            // list fit without scrolling.
            dateList.setVisibleRowCount(entries.size());
            dateList.setPreferredSize(new Dimension(dateList.getPreferredSize().width + 30, dateList.getPreferredSize().height));

            // The same ArrayList is reused for the time styles; toArray already gave the date
            // JList its own array, so clearing does not touch it.
            entries.clear();
            for (int i = 0; (4 > i); i++) {
                String tmp = DateFormat.getTimeInstance(i, locale).format(d);
                if (!entries.contains(tmp)) {
                    entries.add(tmp);
                }
            }
            timeList = new JList(entries.toArray());
            timeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            timeList.setVisibleRowCount(entries.size());
            timeList.setPreferredSize(new Dimension(timeList.getPreferredSize().width + 30, timeList.getPreferredSize().height));

            // init gui
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            Container c = getContentPane();
            c.setLayout(new GridBagLayout());
            GridBagConstraints gbcS = new GridBagConstraints();
            gbcS.insets = new Insets(12, 12, 0, 12);
            gbcS.fill = GridBagConstraints.HORIZONTAL;
            gbcS.gridwidth = GridBagConstraints.REMAINDER;

            JLabel dateStyle = new JLabel(((LangBase) getValue("langbase")).getString("DATESTYLE"));
            c.add(dateStyle, gbcS);
            // The top inset is zeroed so each list sits directly under its label, then set back to
            // 12 before the next label.
            gbcS.insets.top = 0;
            c.add(new JScrollPane(dateList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), gbcS);
            gbcS.insets.top = 12;

            JLabel timeStyle = new JLabel(((LangBase) getValue("langbase")).getString("TIMESTYLE"));
            c.add(timeStyle, gbcS);
            gbcS.insets.top = 0;
            // The bottom inset of 12 set here also applies to the button row added next, since
            // gbcS is reused.
            gbcS.insets.bottom = 12;
            c.add(new JScrollPane(timeList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED), gbcS);

            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
            okButton = new JButton(((LangBase) getValue("langbase")).getString("BTN_OK"));
            okButton.addActionListener(this);
            buttons.add(okButton);

            cancelButton = new JButton(((LangBase) getValue("langbase")).getString("BTN_CANCEL"));
            cancelButton.addActionListener(this);
            buttons.add(cancelButton);
            c.add(buttons, gbcS);

            pack();
            setResizable(false);

            // The dialog listens on both lists, both buttons and itself so Enter and Escape act
            // wherever focus is.
            dateList.addKeyListener(this);
            timeList.addKeyListener(this);
            okButton.addKeyListener(this);
            cancelButton.addKeyListener(this);
            addKeyListener(this);

            setFocusTraversalPolicy(new LayoutFocusTraversalPolicy() {
                // Tab order is read from this array by index. The trailing dateList and
                // cancelButton copies let a match at index 4 step to 3 or 5 without leaving the
                // array.
                final Component[] components = {dateList, cancelButton, okButton, timeList, dateList, cancelButton};

                public Component getDefaultComponent(Container container) {
                    return dateList;
                }

                // Searches indices 4 down to 1 and returns the entry before the match, giving the
                // cycle dateList, timeList, okButton, cancelButton, dateList. For example,
                // timeList matches at 3 and returns okButton at 2. Unknown components go to
                // cancelButton.
                public Component getComponentAfter(Container container, Component component) {
                    for (int i = 4; 0 < i;) {
                        if (component == components[i]) {
                            return components[--i];
                        }
                        i--;
                    }
                    return cancelButton;
                }

                // Mirror of getComponentAfter: a match at i returns i+1. So dateList at 4 goes
                // back to cancelButton at 5, and okButton at 2 goes back to timeList at 3.
                public Component getComponentBefore(Container container, Component component) {
                    for (int i = 4; 0 < i; i--) {
                        if (component == components[i]) {
                            return components[++i];
                        }
                    }
                    return cancelButton;
                }
            });
        }

        /**
         * {@link java.awt.event.ActionListener}
         */
        public void actionPerformed(ActionEvent e) {
            // Only the OK button confirms; Cancel sets the flag false.
            confirmed = (e.getSource().equals(okButton));
            dispose();
        }

        /**
         * {@link java.awt.event.KeyListener}
         */
        public void keyPressed(KeyEvent e) {
            // Enter confirms from every listened component except Cancel, so Enter in a list
            // accepts its selection; the event is consumed before the dialog closes. Escape closes
            // without touching the flag.
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                confirmed = !(e.getSource().equals(cancelButton));
                e.consume();
                dispose();
            } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                dispose();
            }
        }

        /**
         * {@link java.awt.event.KeyListener}
         */
        public void keyReleased(KeyEvent e) {
        }

        /**
         * {@link java.awt.event.KeyListener}
         */
        public void keyTyped(KeyEvent e) {
        }
    }

    /**
     * Shows the dialog and returns whether the selection was confirmed.
     */
    public boolean showDialog() {
        Frame parentFrame = (Frame) getValue("frame");
        // bean and windowSettings are captured into fields on every call; the insertion below
        // reads the registry from the value map again.
        bean = (BeanRegistry) getValue("bean");
        windowSettings = (WindowSettings) getValue("windowsetting");

        InsertDateTimeDialog dlg = new InsertDateTimeDialog(parentFrame, ((LangBase) getValue("langbase")).getString("INSERTDATETIME_TTL"));
        dlg.setVisible(false);
        CustomDialogUtil.centerOnComponent(parentFrame, dlg);
        dlg.setVisible(true);

        // get date and time
        if (dlg.confirmed) {
            String sel;
            // Each list is optional: with no selection its key is not written, yet confirmed is
            // still returned as true.
            if (null != (sel = (String) dlg.dateList.getSelectedValue())) {
                setValue("insertedDate", ((BeanRegistry) getValue("bean")).prepareInsertion(sel));
            }
            if (null != (sel = (String) dlg.timeList.getSelectedValue())) {
                setValue("insertedTime", ((BeanRegistry) getValue("bean")).prepareInsertion(sel));
            }
        }

        return dlg.confirmed;
    }

}
