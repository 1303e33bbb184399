/*
 * Asks the user for a style class through a modal dialog and passes the choice back as a bean
 * property. execute builds the dialog from the frame, language and class-list properties and
 * blocks while it is shown. It then stores the chosen class, encoded, under class and returns
 * whether the user accepted.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.EditorBean;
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
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class InsertSpanBean extends CustomBean
{
    public InsertSpanBean()
    {
    }

    public boolean execute()
    {
        Frame frame = (Frame) getProperty("frame");

        // The dialog is modal, so setVisible(true) below does not return until the dialog disposes
        // itself.
        InsertSpanDialog dialog = new InsertSpanDialog(this, frame, ((LangBase) getProperty("langbase")).getString("INSERTSPAN"), true);
        dialog.setVisible(false);

        CustomDialogUtil.centerOnComponent(frame,dialog);
        dialog.setVisible(true);

        // store values
        if (dialog.classCombo.getSelectedItem() != null)
            setProperty("class", ((EditorBean) getProperty("bean")).encode(((String) (dialog.classCombo.getSelectedItem())).trim()));
        else
            setProperty("class", "");

        // The class property is written before this whether or not the user accepted: the trimmed,
        // encoded selection, or an empty string when nothing is selected.
        return dialog.accepted;
    }

    /**
     * Holds the combo and the accepted flag that execute reads after the dialog closes; accepted
     * starts false, so closing the window or pressing Escape counts as cancel.
     */
    protected static class InsertSpanDialog extends JDialog implements ActionListener, KeyListener
    {

        private JButton okButton;

        private JButton cancelButton;

        protected JComboBox classCombo;

        protected boolean accepted;

        private final InsertSpanBean bean;

        public InsertSpanDialog(InsertSpanBean bean, Frame frame, String title, boolean modal)
        {
            super(frame, title, modal);

            this.bean = bean;
            okButton = null;
            cancelButton = null;
            classCombo = null;
            accepted = false;

            GridBagLayout       gridBag       = new GridBagLayout();
            getContentPane().setLayout(gridBag);

            GridBagConstraints  c = new GridBagConstraints();

            // window closing
            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    dispose();
                }
            } );


            // Label and combo share the first row: RELATIVE places the label next to the last
            // cell, and REMAINDER ends the row with the combo stretching horizontally. The button
            // panel then fills the next row.
            JLabel label1 = new JLabel(((LangBase) bean.getProperty("langbase")).getString("SC"));
            c.insets = new Insets(5, 5, 1, 0);
            c.gridwidth = GridBagConstraints.RELATIVE;
            c.anchor = GridBagConstraints.NORTHWEST;
            gridBag.setConstraints(label1, c);
            getContentPane().add(label1);

            classCombo = new JComboBox();
            c.insets = new Insets(5, 5, 1, 5);
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.weightx = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            gridBag.setConstraints(classCombo, c);
            getContentPane().add(classCombo);
            JPanel panel3 = new JPanel(new FlowLayout(FlowLayout.CENTER));
            okButton = new JButton(((LangBase) bean.getProperty("langbase")).getString("BTN_OK"));
            okButton.addActionListener(this);
            panel3.add(okButton);
            cancelButton = new JButton(((LangBase) bean.getProperty("langbase")).getString("BTN_CANCEL"));
            cancelButton.addActionListener(this);
            panel3.add(cancelButton);
            c.insets = new Insets(3, 0, 0, 0);
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 2.0;
            c.weighty = 1.0;
            gridBag.setConstraints(panel3, c);
            getContentPane().add(panel3);

            // list available classes
            Vector availClasses = (Vector) bean.getProperty("classes");
            // Each stored class name is decoded for display, and empty results are skipped; the
            // first item added becomes the selection of the non-editable combo.
            if (availClasses.size() > 0)
            {
                Enumeration en = availClasses.elements();
                String value;
                while (en.hasMoreElements())
                {
                    value = ((EditorBean) bean.getProperty("bean")).decode((String) (en.nextElement()));
                    if (value.length() > 0)
                        classCombo.addItem(value);
                }
            }

            pack();
            setResizable(false);

            // Listeners are added after pack on the combo, both buttons and the dialog itself, so
            // Enter and Escape work from whichever of these has focus.
            classCombo.addKeyListener(this);
            okButton.addKeyListener(this);
            cancelButton.addKeyListener(this);
            addKeyListener(this);
        }   // constructor

        /** Action event handler. */

        public void actionPerformed(ActionEvent e)
        {
            // OK is recognised by its action command, which is its label text, compared with the
            // language string ignoring case; every other action closes without accepting.
            if (e.getActionCommand().equalsIgnoreCase(((LangBase) bean.getProperty("langbase")).getString("BTN_OK")))
            {
                accepted = true;
                dispose();
            }
            else
            {
                dispose();
            }

        }   // actionPerformed()


        public void keyPressed(KeyEvent keyevent)
        {
            // Enter accepts unless it comes from Cancel, and it is consumed so the focused
            // component does not process it further; Escape closes and leaves accepted unchanged.
            if (keyevent.getKeyCode() ==KeyEvent.VK_ENTER )
            {
                if (keyevent.getSource().equals(cancelButton))
                {
                    accepted = false;
                }
                else
                {
                    accepted = true;
                }
                keyevent.consume();
                dispose();
            }
            else
            {
                if (keyevent.getKeyCode() ==KeyEvent.VK_ESCAPE )
                    dispose();
            }
        }
        /** Key released event handler.
        */
        public void keyReleased(KeyEvent keyevent)
        {
        }

        public void keyTyped(KeyEvent keyevent)
        {
        }
    }   // InsertSpanDialog

}
