/*
 * Lets the user edit the attributes of one XML element in a modal dialog and returns the edited
 * table through the bean's properties. execute reads the "attributes" table and decodes every
 * value through the "bean" property's EditorBean into the shared attributes field. It then builds
 * an AttributeListDialog whose AttributePanel edits that table, and blocks while the dialog is
 * shown. After the dialog closes, each value is encoded again, and the table is written back only
 * when OK set confirmed. AttributeEntryDialog and refreshList keep a second, list-based view of
 * the same table in step, and a non-null "name" property is required to build the dialog.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.app.EditorApplication;
import com.dallator.eop.bean.attribute.editor.AttributePanel;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.List;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Dialog to show attributes for an xml tag.
 */
public class AttributeBean extends CustomBean {
 
    /**
     * Working table keyed by attribute name. During execute it holds decoded values that the
     * panel, the entry dialog and refreshList read and change; after the dialog closes it is
     * replaced by a table of re-encoded values.
     */
    protected Hashtable attributes;
    /**
     * This is java.awt.List, not java.util.List: a seven-row AWT list of attribute names that
     * refreshList rebuilds from the table keys.
     */
    protected List attributeList = new List(7);
    protected JButton newButton;
    protected JButton removeButton;
    protected JButton updateButton;
    protected JButton okButton;
    protected JButton cancelButton;
    /**
     * Kept so the next execute can dispose the previous dialog before building a new one.
     */
    protected AttributeListDialog attributeDialog;
    protected JTextField valueField;
    /**
     * Element name plus a trailing space, or empty when there is no name, used as the prefix of
     * the dialog title.
     */
    protected String title;
    /**
     * Reset to false in execute before the dialog opens; only the OK button branch in
     * AttributeListDialog.actionPerformed sets it true.
     */
    protected boolean confirmed = false;
    /**
     * Assigned by the AttributeListDialog constructor on every execute, then used by that dialog's
     * handlers to commit pending cell edits.
     */
    private AttributePanel attributePanel;
    
    
    public boolean execute()
    {
        Frame parent = (Frame) getProperty("frame");
        // Every value in this table is cast to String when decoded, so non-String values fail with
        // ClassCastException.
        Hashtable textValues = (Hashtable) getProperty("attributes");

        Enumeration e = textValues.keys();

        // Values are decoded into a fresh table, so the incoming property table is not changed
        // while the user edits.
        attributes = new Hashtable();

        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            attributes.put(key, ((EditorBean) getProperty("bean")).decodeAttribute((String) textValues.get(key)));
        }

        if (getProperty("name") != null) {
            // For example, a name of "img" gives the title prefix "img ", to which the localized
            // TAGPROPERTIES text is appended.
            title = (String) getProperty("name") + " ";
        } else {
            title = "";
        }

        // Built on each call so its panel works on the current attributes table. A null "name"
        // makes this constructor throw IllegalArgumentException.
        if (attributeDialog != null) {
            attributeDialog.dispose();
        }
        attributeDialog = new AttributeListDialog(this, parent, title + ((LangBase) getProperty("langbase")).getString("TAGPROPERTIES"), true);
        attributeDialog.setVisible(false);
        confirmed = false;
        // The dialog is centered before show(); because it is modal, show() blocks until it is
        // disposed, so the encoding below sees the user's final edits.
        CustomDialogUtil.centerOnComponent(parent, attributeDialog);
        attributeDialog.show();
        // Re-encoding runs however the dialog was closed. After Cancel or Escape the encoded table
        // is built but not stored.
        Hashtable oldHash = attributes;
        attributes = new Hashtable();
        e = oldHash.keys();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            attributes.put(key, ((EditorBean) getProperty("bean")).encodeAttribute((String) oldHash.get(key)));
        }
        // Only a confirmed close writes the table back, and the return value tells the caller
        // whether anything was stored.
        if (confirmed)
            setProperty("attributes", attributes);
        return confirmed;
    }

    /**
     * Rebuilds the name list in Hashtable enumeration order, which is not sorted, then selects the
     * first name and shows its value. An empty table clears the value field instead.
     */
    protected void refreshList() {
        Enumeration e = attributes.keys();

        attributeList.removeAll();

        if (e != null) {
            while (e.hasMoreElements())
                attributeList.add((String) e.nextElement());
        }

        if (attributeList.getItemCount() > 0) {
            attributeList.select(0);

            String value = (String) attributes.get(attributeList.getSelectedItem());

            if (value != null)
                valueField.setText(value);
        } else {
            valueField.setText("");
        }
    }

    /**
     * Keeps valueField showing the value of whichever name is selected in attributeList.
     */
    protected class AttributeSelectionListener implements java.awt.event.ItemListener {
        /**
         * Invoked when an item has been selected or deselected.
         * Shows the value of the selected attribute.
         */
        public void itemStateChanged(java.awt.event.ItemEvent e) {
            valueField.setText((String) attributes.get(attributeList.getSelectedItem()));
        }
    }

    /**
     * Small modal form that adds one name and value pair to the owning bean's table and then
     * refreshes the bean's list.
     */
    protected static class AttributeEntryDialog extends JDialog implements ActionListener, KeyListener {
        protected JTextField nameField;
        protected JTextField valueField;
        protected JButton okButton;
        protected JButton cancelButton;
        private final AttributeBean bean;

        public AttributeEntryDialog(AttributeBean outer, Frame parent, String title, boolean modal) {
            super(parent, title, modal);
            bean = outer;
            getContentPane().setLayout(new BorderLayout());

            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    dispose();
                }
            });

            JPanel jPanel1 = new JPanel();
            GridBagLayout gridBagLayout1 = new GridBagLayout();
            GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
            jPanel1.setLayout(gridBagLayout1);
            // Label texts come from the owning bean's "langbase" property; the appended space
            // separates each label from its field.
            JLabel firstLabel = new JLabel(((LangBase) outer.getProperty("langbase")).getString("ATTRIB_NAME") + " ");
            JLabel secondLabel = new JLabel(((LangBase) outer.getProperty("langbase")).getString("VALUE") + " ");
            // One constraints object is reused for every cell, so settings made earlier, such as
            // fill and weightx, carry over to later cells unless overwritten.
            gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints1.weightx = 1.0;
            gridBagConstraints1.gridx = 0;
            gridBagConstraints1.gridy = 0;
            gridBagConstraints1.anchor = GridBagConstraints.WEST;
            gridBagConstraints1.insets = new Insets(5, 5, 0, 0);
            gridBagLayout1.setConstraints(firstLabel, gridBagConstraints1);
            jPanel1.add(firstLabel);

            // create a label and a TextField

            nameField = new JTextField(20);
            gridBagConstraints1.gridx = 1;
            gridBagConstraints1.gridy = 0;
            gridBagConstraints1.anchor = GridBagConstraints.WEST;
            gridBagConstraints1.insets = new Insets(5, 5, 0, 5);
            gridBagLayout1.setConstraints(nameField, gridBagConstraints1);
            jPanel1.add(nameField);
            gridBagConstraints1.gridx = 0;
            gridBagConstraints1.gridy = 1;
            gridBagConstraints1.anchor = GridBagConstraints.WEST;
            gridBagConstraints1.insets = new Insets(5, 5, 5, 0);
            gridBagLayout1.setConstraints(secondLabel, gridBagConstraints1);
            jPanel1.add(secondLabel);
            valueField = new JTextField(20);
            gridBagConstraints1.gridx = 1;
            gridBagConstraints1.gridy = 1;
            gridBagConstraints1.anchor = GridBagConstraints.WEST;
            gridBagConstraints1.insets = new Insets(5, 5, 5, 5);
            gridBagLayout1.setConstraints(valueField, gridBagConstraints1);
            jPanel1.add(valueField);
            JPanel jPanel2 = new JPanel();
            jPanel2.setLayout(new FlowLayout(FlowLayout.CENTER));
            // Both button labels are padded with three spaces on each side to widen the buttons.
            cancelButton = new JButton("   " + ((LangBase) outer.getProperty("langbase")).getString("BTN_CANCEL") + "   ");
            okButton = new JButton("   " + ((LangBase) outer.getProperty("langbase")).getString("BTN_OK") + "   ");
            cancelButton.addActionListener(this);
            okButton.addActionListener(this);
            // Key listeners on both buttons and both fields route Escape and Enter to keyPressed
            // wherever focus is.
            cancelButton.addKeyListener(this);
            okButton.addKeyListener(this);
            valueField.addKeyListener(this);
            nameField.addKeyListener(this);
            jPanel2.add(okButton);
            jPanel2.add(cancelButton);
            gridBagConstraints1.anchor = GridBagConstraints.CENTER;
            gridBagConstraints1.weighty = 1.0;
            gridBagConstraints1.insets = new Insets(5, 0, 1, 0);
            gridBagLayout1.setConstraints(jPanel2, gridBagConstraints1);
            getContentPane().add(java.awt.BorderLayout.NORTH, jPanel1);
            getContentPane().add(jPanel2);
            pack();
        }

        public void actionPerformed(ActionEvent e) {

            if (e.getSource() == okButton) {
                // Both fields are tested before trimming. For example, name " id " and value "5"
                // store key "id" with value "5", while a field holding only spaces passes this
                // test and is stored as an empty string.
                if (nameField.getText().length() > 0 && valueField.getText().length() > 0) {
                    bean.attributes.put(nameField.getText().trim(), valueField.getText().trim());
                    bean.refreshList();
                }
            }
            // Every action closes the dialog, including Cancel and an OK press with an empty
            // field.
            dispose();
        }

        public void keyPressed(KeyEvent e) {
            // Close the dialog when `Escape' is pressed.
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                dispose();
            } else if (e.getKeyCode() == 10) {
                // Key code 10 is KeyEvent.VK_ENTER. Enter on Cancel closes the dialog; Enter on OK
                // refreshes the list and closes, but unlike a click on OK it does not add the
                // fields to the table.
                if (e.getComponent().equals(cancelButton)) {
                    dispose();
                }
                if (e.getComponent().equals(okButton)) {
                    bean.refreshList();
                    dispose();
                }
            }
        }

        public void keyReleased(KeyEvent e) {
        }

        public void keyTyped(KeyEvent e) {
        }
    }

    /**
     * Main modal dialog: an AttributePanel over the bean's table, with OK and Cancel below; its
     * handlers set the bean's confirmed flag, which execute reads.
     */
    protected static class AttributeListDialog extends JDialog implements ActionListener, KeyListener {
        protected JTextArea textArea;
        protected AttributeEntryDialog editDialog;
        private final AttributeBean bean;

        public AttributeListDialog(AttributeBean outer, Frame parent, String title, boolean modal) {
            super(parent, title, modal);
            bean = outer;
            textArea = null;
            getContentPane().setLayout(new BorderLayout());
            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    dispose();
                }
            });
            getContentPane().setLayout(new BorderLayout());
            if (outer.getProperty("name") != null) {
                String elementName = (String) outer.getProperty("name");
                // The panel receives the decoded table that is current when the dialog is
                // built.
                outer.attributePanel = new AttributePanel((EditorApplication) outer.getProperty("application"), outer.attributes, elementName);
                outer.attributePanel.setPreferredSize(new java.awt.Dimension(260, 150));
                getContentPane().add(outer.attributePanel, java.awt.BorderLayout.CENTER);
                // createButtonPanel stores new OK and Cancel buttons in the bean, so it must run
                // before the listeners are attached below. Since the buttons are new on each
                // build, listeners from an earlier dialog do not carry over.
                getContentPane().add(createButtonPanel(), java.awt.BorderLayout.SOUTH);
                // pack runs after both panels are added, so the window fits the 260 by 150 panel
                // plus the button row.
                pack();
                outer.okButton.addActionListener(this);
                outer.cancelButton.addActionListener(this);
                outer.okButton.addKeyListener(this);
                outer.cancelButton.addKeyListener(this);
                outer.attributePanel.addKeyListener(this);
            } else {
                // Without an element name no panel can be built, and execute receives this
                // exception from its constructor call.
                throw new IllegalArgumentException("ERROR");
            }
        }


        /**
         * Creates the localized OK and Cancel buttons and stores them in the bean, where
         * actionPerformed and keyPressed compare event sources against them.
         */
        JPanel createButtonPanel() {
            JPanel panel = new JPanel();
            bean.okButton = new JButton(((LangBase) bean.getProperty("langbase")).getString("BTN_OK"));

            panel.add(bean.okButton);
            bean.cancelButton = new JButton(((LangBase) bean.getProperty("langbase")).getString("BTN_CANCEL"));
            panel.add(bean.cancelButton);
            return panel;
        }


        /**
         * OK commits any pending cell edit before confirming. Escape and window close leave
         * confirmed false, as execute sets it before the dialog is shown.
         */
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == bean.okButton) {
                bean.attributePanel.stopEditing();
                bean.confirmed = true;
                dispose();
            }
            if (e.getSource() == bean.cancelButton) {
                bean.confirmed = false;
                dispose();
            }
        }

        /**
         * Escape closes the dialog with confirmed still false, which execute treats as a cancel.
         */
        public void keyPressed(KeyEvent e) {
            // Close the dialog when `Escape' is pressed.
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                dispose();
            } else if (e.getKeyCode() == 10) {
                // Enter first commits any cell edit, so the panel's table holds the typed text
                // before the focused component is examined.
                bean.attributePanel.stopEditing();
                if (e.getComponent().equals(bean.removeButton)) {
                    if (bean.attributeList.getItemCount() > 0) {
                        bean.attributes.remove(bean.attributeList.getSelectedItem());
                        bean.refreshList();
                    }
                }
                if (e.getComponent().equals(bean.updateButton)) {
                    if (bean.attributeList.getItemCount() > 0) {
                        bean.attributes.remove(bean.attributeList.getSelectedItem());
                        bean.attributes.put(bean.attributeList.getSelectedItem(), bean.valueField.getText().trim());
                    }
                }
                // Enter on Cancel closes unconfirmed. Enter on OK has no branch here, so it only
                // commits the edit and leaves the dialog open.
                if (e.getComponent().equals(bean.cancelButton))
                    dispose();
            }
        }

        public void keyReleased(KeyEvent e) {
        }

        public void keyTyped(KeyEvent e) {
        }
    }
}
