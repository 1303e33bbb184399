package com.dallator.eop.bean.for_.dialogs;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.custom.CustomBean;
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

/*
 After creating an instance, call doDialog.  You can retrieve the results by calling getAttribute("class").
 */

public class ClassSelectDialog extends CustomBean {
    /**
     * The actual dialog box is the embedded class.  It is a static nested
     * class that keeps a reference to the wrapper it belongs to.
     */
    protected static class ClassChooser extends JDialog implements ActionListener, KeyListener {

        /** The button to commit to the selected value. */
        private JButton okButton;

        /** The button to dismiss the dialog. */
        private JButton cancelButton;

        /** The box from which a class name can be chosen. */
        protected JComboBox classBox;

        /** Flag to show if the dialog was dismissed while active by ok. */
        protected boolean accepted;
        
        /**
         * The nested class is static, so the language strings, class list and bean are all read
         * through this wrapper's attributes.
         */
        private final ClassSelectDialog owner;

        /**
         * Build a dialog to allow selection of the available classes.
         *
         * @param owner The wrapper supplying the attributes.
         *
         * @param parent The component to be the modal parent of the dialog.
         * 
         * @param title The string to display as the dialog's title.
         * 
         * @param modal Flag to indicate if the dialog should be modal.
         */
        public ClassChooser(final ClassSelectDialog owner, final Frame parent, final String title, final boolean modal) {
            super(parent, title, modal);

            this.owner = owner;
            okButton = null;
            cancelButton = null;
            classBox = null;
            accepted = false;
            
            // Setup the layout.
            final GridBagLayout gb = new GridBagLayout();
            getContentPane().setLayout(gb);
            final GridBagConstraints gbc = new GridBagConstraints();

            // Clean up the window if it's closed.
            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    ClassChooser.this.dispose();
                }
            });
            
            // Add the prompt.
            final JLabel prompt = new JLabel(((LangBase)owner.getAttribute("langbase")).getString("SC"));
            gbc.insets = new Insets(5, 5, 1, 0);
            gbc.gridwidth = GridBagConstraints.RELATIVE;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gb.setConstraints(prompt, gbc);
            getContentPane().add(prompt);

            // Box holding the available class names.
            classBox = new JComboBox();
            gbc.insets = new Insets(5, 5, 1, 5);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.weightx = 1.0;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gb.setConstraints(classBox, gbc);
            getContentPane().add(classBox);

            // Now a row of buttons.
            final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));

            //ok button
            okButton = new JButton(((LangBase)owner.getAttribute("langbase")).getString("BTN_OK"));
            okButton.addActionListener (this);
            buttonPanel.add(okButton);

            //cancel button
            cancelButton = new JButton(((LangBase)owner.getAttribute("langbase")).getString("BTN_CANCEL"));
            cancelButton.addActionListener (this);
            buttonPanel.add (cancelButton);

            //add the panel to the layout
            gbc.insets = new Insets(3, 0, 0, 0);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 2.0;
            gbc.weighty = 1.0;
            gb.setConstraints(buttonPanel, gbc);
            getContentPane().add(buttonPanel);
            
            // A blank entry goes first so it is the default selection; doDialog trims it to an
            // empty name.
            classBox.addItem("             ");

            // Add the classes.
            final Vector classes = (Vector)owner.getAttribute("classes");
            if (classes.size() > 0) {
                final Enumeration e = classes.elements();
                while (e.hasMoreElements()) {
                    // Each name is decoded for display. Entries that decode to an empty string are
                    // skipped, so the box may hold only the blank entry.
                    final String s = ((EditorBean)owner.getAttribute("bean")).decode((String)e.nextElement());
                    if (s.length() > 0)
                        classBox.addItem(s);
                }
            }

            //pack and fix the size without showing it;
            // the caller should handle the display
            pack();
            // pack() runs first, so the dialog stays fixed at its packed preferred size.
            setResizable(false);
            
            // Doing key bindings so it acts like a good dialog box.
            classBox.addKeyListener(this);
            okButton.addKeyListener(this);
            cancelButton.addKeyListener(this);
            this.addKeyListener(this);
        }

        /**
         * Handle events from the buttons on the Dialog.
         *
         * @param event The event that triggered the button.
         */
        public void actionPerformed(final ActionEvent event) {
            // The OK button is recognised by its action command.
            if (event.getActionCommand().equalsIgnoreCase(((LangBase)owner.getAttribute("langbase")).getString("BTN_OK"))) {
                // A button's action command defaults to its text, so OK is matched against the
                // same localized string used as its label. Every other action leaves accepted
                // false.
                accepted = true;
                dispose();
            } else
                dispose();
        }

        /**
         * Handle keypresses in the Dialog.
         * @param event The event that triggered the key press
         */
        public void keyPressed(final KeyEvent event) {
            // Enter is consumed so the focused component does not also act on it. Escape closes
            // without changing accepted.
            if (event.getKeyCode() == KeyEvent.VK_ENTER) {
                // Enter accepts unless it was pressed on the cancel button.
                if (event.getSource().equals(cancelButton))
                    accepted = false;
                else
                    accepted = true;

                // eat it
                event.consume();

                // Dismiss because acting like a real dialog box.
                dispose();
            } else if (event.getKeyCode() == KeyEvent.VK_ESCAPE)
                dispose();
        }
        

        /**
         * Handle key releases in the Dialog.
         *
         * @param event The event that triggered the key release
         */
        public void keyReleased(final KeyEvent event) {
        }

        /**
         * Handle key typing in the Dialog.
         *
         * @param event The event that triggered the key typed event.
         */
        public void keyTyped(final KeyEvent event) {
        }
    }

    /** Shows the class chooser and stores the chosen class name. */
    public boolean doDialog() {
        // show the class chooser
        final Frame frame = (Frame)getAttribute("frame");
        // A new chooser is built on each call, so accepted starts false every time.
        final ClassChooser selectDialog = new ClassChooser(this, frame, ((LangBase)getAttribute("langbase")).getString("IS"), true);
        // The chooser is hidden while it is centred. Because it is modal, setVisible(true) blocks
        // until it is disposed.
        selectDialog.setVisible(false);
        CustomBean.centerOnComponent(frame, selectDialog);
        selectDialog.setVisible(true);

        // encode the selected class name before returning
        setAttribute ("class", ((EditorBean)getAttribute ("bean")).encode (((String)selectDialog.classBox.getSelectedItem()).trim()));
        return selectDialog.accepted;
    }
}
