/*
 * Shows a modal dialog for the lang attribute of a span element and either writes the value into
 * the caller's attribute table or marks the element for removal. doDialog reads the bean, frame,
 * langbase, edit and attributes properties, fills langField, builds the nested LangDialog on the
 * first call and on later calls points it at the new table, then shows it. setVisible(true)
 * returns only once the modal dialog is disposed. The dialog reports back through the owner's
 * accepted and removeRequested flags and langField. With the cache enabled in the application
 * settings it adds an Advanced tab whose AttributeEditor works on the attribute table.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.tabs.ClipboardKeyHandler;
import com.dallator.eop.bean.attribute.AttributeEditor;
import com.dallator.eop.bean.attribute.MessageDialog;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Lang dialog.
 */
public class LangAttributeDialog extends CustomBean {

    // members
    final int insetX = 3, insetY = 3;
    /**
     * Created on the first call and reused; doDialog swaps its table and Advanced tab on later
     * calls.
     */
    protected LangDialog dialog;
    protected MessageDialog tagEditor;
    /**
     * Set by LangDialog.buildButtons; keyPressed tells them apart by comparing the key event's
     * source.
     */
    JButton cancelButton, okButton, removeButton;
    final String langKey = "lang";
    final String tagName = "span";

    /**
     * Read after the dialog closes to get the lang value; 50 columns sets its preferred width.
     */
    JTextField langField = new JTextField(50);
    /**
     * True only when the "edit" property equals "true" ignoring case; it picks the title, whether
     * Remove is shown, and what an empty value means.
     */
    boolean editMode;
    boolean removeRequested;
    /**
     * Reset before each showing together with removeRequested; Escape, Cancel and the window close
     * button leave it false.
     */
    boolean accepted;
    String defaultTag;

    /**
     * Set by the LangDialog constructor from EditorSettings.isCacheEnabled.
     */
    private boolean advancedSupported = false;

    /**
     * Returns whether the caller should apply the result: true when a value was accepted, or in
     * edit mode when removal was requested or the value was left empty.
     */
    public boolean doDialog() {
        EditorBean bean = (EditorBean)getProperty("bean");
        Frame parent = (Frame)getProperty("frame");
        langBase = (LangBase) getProperty("langbase");
        editMode = "true".equalsIgnoreCase((String) getProperty("edit"));
        defaultTag = tagName;
        Hashtable<String, String> attributes = (Hashtable<String, String>)getProperty("attributes");

        String langAttr = null;
        // A non-null, non-empty lang value is escaped with the bean's escapeText and shown in the
        // field; the table itself is not changed at this step.
        if (null != (langAttr = attributes.get(langKey)) &&
                0 < langAttr.length()){
            langField.setText(langAttr = bean.escapeText(langAttr));
        }

        // The dialog is built only on the first call, so its title and whether it has a remove
        // button are fixed by that call's edit mode. A later call points the dialog and a new
        // advanced tab at this call's attribute table.
        if (dialog == null) {
            dialog = new LangDialog(this, parent, langBase.getString(editMode ? "LANGPROPERTIES" : "INSERTLANGATTR"));
        } else {
            // The reused dialog still holds the earlier table, so it is replaced; if the tabbed
            // layout exists, tab 1 gets a fresh AttributeEditor over the new table, with the same
            // size and key listener that layoutAdvanced gives the first one.
            dialog.attributes = attributes;
            if (dialog.advancedPanel != null) {
                dialog.advancedPanel = new AttributeEditor((EditorSettings)getProperty("application"), attributes, tagName);
                dialog.advancedPanel.setPreferredSize(new Dimension(300, 120));
                dialog.advancedPanel.addKeyListener(dialog);
                dialog.tabs.setComponentAt(1, dialog.advancedPanel);
            }
        }
        dialog.setVisible(false);
        // Flags are reset before the blocking setVisible(true) so an OK or Remove from an earlier
        // showing does not carry over.
        accepted = false;
        removeRequested = false;
        CustomDialogUtil.centerOnComponent(parent, dialog);
        dialog.setVisible(true);

        if (accepted) {
            String langValue = null;
            // When the advanced tab is showing, its committed lang value is the current one.
            if (dialog.tabs != null && dialog.tabs.getSelectedIndex() != 0) {
                // dialog.attributes is the table from this call's attributes property, set by the
                // constructor on the first call or by the reuse step afterwards.
                String advancedLang = (String) dialog.attributes.get(langKey);
                langField.setText(null != advancedLang ? advancedLang : "");
            }
            langField.getText().trim();

            // A remove request, or a field that trims to empty (e.g. "   " gives length 0), takes
            // the removal path: in edit mode the result stays true and the acronymText and
            // remove-element properties are set for the caller; in insert mode the result becomes
            // false, as if cancelled. langValue is only assigned here when removeRequested is
            // false.
            if (removeRequested || (langField != null && 0 >= (langValue = langField.getText().trim()).length())) {
                accepted = editMode ? true : false;
                if (editMode) {
                    setProperty("acronymText", null);

                    setProperty("remove-element", Boolean.TRUE);
                }
            } else {
                if (null != langValue) {

                    // The value is written into this call's attributes table, in attribute form
                    // and trimmed.
                    attributes.put(langKey, ((EditorBean)getProperty("bean")).formatText(langField.getText().trim()));
                }
            }
        }
        return accepted;
    }

    /**
     * Modal dialog editing owner.langField and, in the tabbed layout, the attribute table; it
     * handles its own buttons, keys and tab changes. Its attributes, advancedPanel and tabs fields
     * are package-visible because doDialog replaces the table and the Advanced tab on reuse.
     */
    static class LangDialog extends JDialog implements ActionListener, KeyListener, ChangeListener {

        LangDialog(LangAttributeDialog ad, Frame parent, String title) {
            super(parent, title, true);

            owner = ad;
            // Labels are trimmed because the buttons show them padded with spaces and
            // actionPerformed matches trimmed action commands against them.
            cancelLabel = owner.langBase.getString("BTN_CANCEL").trim();
            okLabel = owner.langBase.getString("BTN_OK").trim();
            removeLabel = owner.langBase.getString("LANG_RMV").trim();

            // close dialog when window close button is pressed
            this.addWindowListener(new WindowAdapter() {
                // Closing by the window button only disposes, so accepted stays false.
                public void windowClosing(WindowEvent e) {
                    dispose();
                }
            });

            addKeyListener(this);

            getContentPane().setLayout(new BorderLayout());

            attributes = (Hashtable)owner.getProperty("attributes");

            // If the tabbed layout throws while being built, its stack trace is printed and the
            // plain layout is used.
            owner.advancedSupported = ((EditorSettings)owner.getProperty("application")).isCacheEnabled();
            if (owner.advancedSupported) {
                try {
                    layoutAdvanced();
                } catch (Exception exception) {
                    System.out.println("DTD is null, cannot create AdvanceDialog");
                    exception.printStackTrace();
                    layoutSimple();
                }
            } else {
                layoutSimple();
            }
            pack();

            setResizable(false);
        }

        private void layoutSimple() {
            getContentPane().add(buildLangPanel(), BorderLayout.CENTER);
            getContentPane().add(buildButtons(), BorderLayout.SOUTH);
        }

        private void layoutAdvanced() {
            JPanel simplePanel = buildLangPanel();
            // Index 0 is the lang field and index 1 the AttributeEditor; doDialog's
            // setComponentAt(1, ...) and stateChanged rely on this order.
            tabs = new JTabbedPane(JTabbedPane.BOTTOM);
            advancedPanel = new AttributeEditor((EditorSettings)owner.getProperty("application"),
                                               attributes, owner.tagName);
            tabs.addTab(owner.langBase.getString("STD_PNL"), simplePanel);
            tabs.addTab(owner.langBase.getString("ADV_PNL"), advancedPanel);

            getContentPane().add(tabs, BorderLayout.CENTER);
            getContentPane().add(buildButtons(), BorderLayout.SOUTH);

            advancedPanel.setPreferredSize(new Dimension(300, 120));
            tabs.addChangeListener(this);

            tabs.addKeyListener(this);
            advancedPanel.addKeyListener(this);

            tabs.requestFocus();
            // langField is named as the default focus component instead of the tab strip.
            setFocusTraversalPolicy(new LayoutFocusTraversalPolicy() {
                public Component getDefaultComponent(Container container) {
                    return owner.langField;
                }
            });
        }

        private JPanel buildLangPanel() {
            JPanel jp = new JPanel();
            owner.langField.addKeyListener(this);
            owner.langField.addKeyListener(new ClipboardKeyHandler());

            // Lang Panel
            GridBagLayout gridbag = new GridBagLayout();
            GridBagConstraints c = new GridBagConstraints();
            jp.setLayout(gridbag);

            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(owner.insetX, owner.insetY, 0, 0);
            c.gridwidth = 1;
            c.weightx = 0.0;
            JLabel label = new JLabel(owner.langBase.getString("LANGATTR"));
            jp.add(label, c);
            // The label keeps its natural width while the field takes the rest of the row and all
            // extra width.
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.weightx = 1.0;
            jp.add(owner.langField, c);

            return jp;
        }

        private JPanel buildButtons() {
            // button panel
            owner.removeButton = new JButton("   " + removeLabel + "   ");
            owner.cancelButton = new JButton("   " + cancelLabel + "   ");
            owner.okButton = new JButton("   " + okLabel + "   ");
            owner.cancelButton.addActionListener(this);
            owner.cancelButton.addKeyListener(this);
            owner.okButton.addActionListener(this);
            owner.okButton.addKeyListener(this);
            owner.removeButton.addActionListener(this);
            owner.removeButton.addKeyListener(this);
            JPanel jPanel = new JPanel();
            jPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
            // The remove button is only shown when the dialog is built in edit mode.
            if (owner.editMode)
                jPanel.add(owner.removeButton);
            jPanel.add(owner.okButton);
            jPanel.add(owner.cancelButton);
            return jPanel;
        }

        /**************************************************************************
         * Method:  actionPerformed
         * Comment: called when a button is pressed
         **************************************************************************
         * @param ae
         */
        public void actionPerformed(ActionEvent ae) {
            // Labels are matched ignoring case; any other command, such as Cancel, only disposes
            // with accepted left false.
            String action = ae.getActionCommand().trim();

            if (action.equalsIgnoreCase(okLabel)) {
                // OK button
                if (tabs != null && tabs.getSelectedIndex() != 0) {
                    // With the Advanced tab selected, the AttributeEditor's stopEditing runs
                    // before accepting, so doDialog then reads the lang value from the table.
                    advancedPanel.stopEditing();
                }
                owner.accepted = true;
            } else if (action.equalsIgnoreCase(removeLabel)) {
                owner.removeRequested = true;
                // remove button
                owner.accepted = true;
            }

            // close down
            dispose();
        }

        /**************************************************************************
         * Method:  keyPressed
         * Comment: called when a key is pressed while in the panel
         **************************************************************************
         * @param ke
         */
        public void keyPressed(KeyEvent ke) {
            // Escape closes without accepting; keys other than Escape and Enter are ignored.
            if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
                dispose();
                return;
            } else if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
                // Enter on the cancel button only closes the dialog
                if (!ke.getComponent().equals(owner.cancelButton)) {
                    // Enter on the remove button acts like clicking it; Enter on any other
                    // listened component acts like OK.
                    if (ke.getComponent().equals(owner.removeButton)) {
                        owner.removeRequested = true;
                        owner.accepted = true;
                    } else {
                        if (tabs != null && tabs.getSelectedIndex() != 0) {
                            advancedPanel.stopEditing();
                        }
                        owner.accepted = true;
                    }
                }

                dispose();
                return;
            }
        }

        /**************************************************************************
         * Method:  keyReleased
         * Comment: needed for key listener
         **************************************************************************
         * @param ke
         */
        public void keyReleased(KeyEvent ke) {
        }

        /**************************************************************************
         * Method:  keyTyped
         * Comment: needed for key listener
         **************************************************************************
         * @param ke
         */
        public void keyTyped(KeyEvent ke) {
        }

        /**************************************************************************
         * Method:  stateChanged
         * Comment: this event is generated when the tab selection changes
         **************************************************************************
         * @param e
         */
        public void stateChanged(ChangeEvent e) {
            // Returning to tab 0 runs stopEditing and refills the field from the table's lang
            // entry, or empties it. Moving to tab 1 copies the field into the table, and an empty
            // field removes the key.
            if (0 == ((JTabbedPane)e.getSource()).getSelectedIndex() ) {
                // switch to textfield -- apply current advanced attributes
                advancedPanel.stopEditing();
                String langTxt = null;
                owner.langField.setText(null != (langTxt = (String)attributes.get(owner.langKey))
                             ? langTxt : "");
            } else {
                // switch to advanced attributes -- apply current lang entry
                if (0 < owner.langField.getText().length()) {
                    attributes.put(owner.langKey, owner.langField.getText());
                } else {
                    attributes.remove(owner.langKey);
                }
            }

        }

        /**
         * Starts as the table from the owner's attributes property and is replaced by doDialog on
         * each later call; stateChanged and doDialog read it.
         */
        Hashtable attributes;
        AttributeEditor advancedPanel;
        final LangAttributeDialog owner; 									 // owner class
        JTabbedPane tabs;
        final String cancelLabel, okLabel, removeLabel;
    }
}
