/*
 * Collects the cite attribute of a blockquote through a modal dialog and reports the outcome
 * through the bean's parameter store. showDialog reads its parameters, fills the cite field and
 * shows the dialog. It then blocks until one of the dialog's listeners has set the owner's
 * confirmed and removeRequested flags and disposed the dialog. When advanced dialogs are enabled,
 * the cite field and an attribute panel sit on two tabs, and switching tabs copies the cite
 * between the field and the shared attributes table. The dialog is built on the first call and
 * reused, so its title and buttons follow the edit mode of that first call.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.AttributeBean;
import com.dallator.eop.bean.app.EditorApplication;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.textpane.CiteKeyListener;
import com.dallator.eop.bean.attribute.editor.AttributePanel;
import com.dallator.eop.bean.attribute.editor.ErrorDialog;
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
 * <p/>
 * Title: Blockquote Dialog
 * </p>
 * <p/>
 * Description:
 * <br>
 * Defines a dialog for editing the attributes of a blockquote element. This dialog can be invoked
 * to create a new blockquote, edit an existing blockquote or to remove an existing blockquote.
 * </br>
 */
public class BlockquoteBean extends CustomBean {
    /**
     * Pixel gap placed above and to the left of the cite label and the cite field.
     */
    final int labelInset = 3;
    final int fieldInset = 3;

    /**
     * Created on the first showDialog call and kept for later calls.
     */
    protected BlockquoteDialog dialog;
    protected ErrorDialog errorDialog;
    JButton cancelButton;
    JButton okButton;
    JButton removeButton;

    // attribute names
    final String citeKey = "cite";
    final String blockquoteKey = "blockquote";

    // source URI, elementName
    JTextField citeField = new JTextField(50);

    /**
     * These three flags are reset at the start of each showDialog call. The dialog's handlers set
     * confirmed and removeRequested, and showDialog reads them once the modal dialog returns.
     */
    boolean editMode;
    boolean removeRequested;
    boolean confirmed;

    String elementName;
    private boolean advancedEnabled = false;

    /**
     * Shows the modal dialog.
     *
     * @return true, if the dialog was acvepted, false if dialog was closed otherwise
     */
    public boolean showDialog() {
        final AttributeBean bean = (AttributeBean) getParameter("bean");
        final Frame frame = (Frame) getParameter("frame");
        langBase = (LangBase) getParameter("langbase");

        final String edit = (String) getParameter("edit");
        // Only the text "true", in any letter case, turns edit mode on; a missing or different
        // value leaves it off.
        editMode = "true".equalsIgnoreCase(edit);
        confirmed = false;
        removeRequested = false;
        elementName = blockquoteKey;
        final Hashtable attributes = (Hashtable) getParameter("attributes");

        // The stored cite is converted to display form and written back into the shared attributes
        // table. This keeps the advanced panel and the text field showing the same form. An empty
        // or missing cite leaves the field empty.
        citeField.setText("");
        // The attributes parameter must be present, because get is called on it directly.
        final String cite = (String) attributes.get(citeKey);
        if ((null != cite) && (0 < cite.length())) {
            final String filteredCite = bean.toDisplayValue(cite);
            citeField.setText(filteredCite);
            attributes.put(citeKey, filteredCite);
        }


        // Title and Remove button are fixed when the dialog is first built; later calls reuse it
        // as it is.
        if (dialog == null) {
            dialog = new BlockquoteDialog(this, frame, editMode ?
                    langBase.getString("BLOCKQUOTE_EDIT") : langBase.getString("BLOCKQUOTE"));
        }

        // For a modal JDialog, setVisible(true) blocks until a handler calls dispose(), so the
        // flags below already hold the user's choice.
        dialog.setVisible(false);
        CustomDialogUtil.centerOnComponent(frame, dialog);
        dialog.setVisible(true);

        if (confirmed) {
            // A remove request only counts in edit mode; outside it, confirmed drops to false and
            // the call reports a cancel.
            if (removeRequested) {
                confirmed = editMode;
                if (editMode) {
                    setParameter("remove-element", Boolean.TRUE);
                }
            } else {
                // The field text is trimmed and converted back to attribute form before it goes
                // into the caller's attributes table.
                attributes.put(citeKey,
                        ((AttributeBean) getParameter("bean")).toAttributeValue(citeField.getText().trim()));
            }
        }

        return confirmed;
    }

    /**
     * Modal dialog that serves as the listener for its own buttons, keys and tab changes, and
     * writes its result into the owner's flags.
     */
    static class BlockquoteDialog extends JDialog
            implements ActionListener, KeyListener, ChangeListener {
        Hashtable attributes;
        AttributePanel advancedPanel;
        JTabbedPane tabbedPane;
        /**
         * Labels are trimmed so they match the trimmed action commands in actionPerformed.
         */
        final String cancelText, okText, removeText;
        final BlockquoteBean owner;

        BlockquoteDialog(final BlockquoteBean owner, final Frame frame, final String aTitle) {
            super(frame, aTitle, true);

            this.owner = owner;
            this.cancelText = owner.langBase.getString("BTN_CANCEL").trim();
            this.okText = owner.langBase.getString("BTN_OK").trim();
            this.removeText = owner.langBase.getString("BLOCKQUOTE_RMV").trim();

            // Closing the window sets no flags, so showDialog sees confirmed as false.
            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent evt) {
                    dispose();
                }
            });
            addKeyListener(this);

            this.getContentPane().setLayout(new BorderLayout());

            attributes = (Hashtable) owner.getParameter("attributes");
            owner.advancedEnabled = ((EditorApplication) owner.getParameter("application")).isAdvancedDialogEnabled();
            if (owner.advancedEnabled) {
                // If the advanced panel cannot be built, the dialog falls back to the simple
                // layout. tabbedPane is set to null so the OK and Enter handlers skip the tab
                // step.
                try {
                    buildAdvancedPanel();
                } catch (Exception e) {
                    System.out.println("DTD is null, cannot create AdvanceDialog");
                    e.printStackTrace();
                    tabbedPane = null;
                    buildSimplePanel();
                }
            } else {
                buildSimplePanel();
            }
            pack();

            setResizable(false);
        }

        private void buildSimplePanel() {
            this.getContentPane().add(createCitePanel(), BorderLayout.CENTER);
            this.getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
        }

        private void buildAdvancedPanel() {
            final JPanel citePanel = createCitePanel();
            tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);
            advancedPanel = new AttributePanel((EditorApplication) owner.getParameter("application"),
                    attributes, owner.blockquoteKey);
            tabbedPane.addTab(owner.langBase.getString("STD_PNL"), citePanel);
            tabbedPane.addTab(owner.langBase.getString("ADV_PNL"), advancedPanel);
            this.getContentPane().add(tabbedPane, BorderLayout.CENTER);
            this.getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
            // Fixed preferred size of 300 by 120 pixels for the advanced tab, taken into account
            // by pack().
            advancedPanel.setPreferredSize(new Dimension(300, 120));
            tabbedPane.addChangeListener(this);
            tabbedPane.addKeyListener(this);
            advancedPanel.addKeyListener(this);
            tabbedPane.requestFocus();

            // The cite field is the default component of this policy, so it is where focus starts
            // when the dialog opens.
            this.setFocusTraversalPolicy(new LayoutFocusTraversalPolicy() {
                public Component getDefaultComponent(final Container aContainer) {
                    return owner.citeField;
                }
            });
        }

        private JPanel createCitePanel() {
            final JPanel citePanel = new JPanel();
            // The dialog's own key handler on the field lets Enter and Escape in the text field
            // confirm or close the dialog.
            owner.citeField.addKeyListener(this);
            owner.citeField.addKeyListener(new CiteKeyListener());

            final GridBagLayout gbLayout = new GridBagLayout();
            final GridBagConstraints constraints = new GridBagConstraints();
            citePanel.setLayout(gbLayout);

            // The label takes its natural width; the field ends the row and gets all the extra
            // horizontal space through weightx 1.
            constraints.anchor = GridBagConstraints.WEST;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.insets = new Insets(owner.labelInset, owner.labelInset, 0, 0);
            constraints.gridwidth = 1;
            constraints.weightx = 0;
            citePanel.add(new JLabel(owner.langBase.getString("INLINEQUOTE_CITE")),
                    constraints);
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.weightx = 1;
            citePanel.add(owner.citeField, constraints);

            return citePanel;
        }

        private JPanel createButtonPanel() {
            // init buttons
            owner.removeButton = new JButton("   " + removeText + "   ");
            owner.cancelButton = new JButton("   " + cancelText + "   ");
            owner.okButton = new JButton("   " + okText + "   ");

            owner.cancelButton.addActionListener(this);
            owner.cancelButton.addKeyListener(this);
            owner.okButton.addActionListener(this);
            owner.okButton.addKeyListener(this);
            owner.removeButton.addActionListener(this);
            owner.removeButton.addKeyListener(this);

            final JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
            // Remove is offered only when an existing blockquote is edited.
            if (owner.editMode) {
                buttonPanel.add(owner.removeButton);
            }
            buttonPanel.add(owner.okButton);
            buttonPanel.add(owner.cancelButton);
            return buttonPanel;
        }

        public void actionPerformed(final ActionEvent evt) {
            // A button's action command defaults to its text, so "   OK   " trims to "OK" and is
            // compared, ignoring case, with the trimmed label.
            final String action = evt.getActionCommand().trim();

            if (action.equalsIgnoreCase(okText)) {
                // Moving back to the first tab runs stateChanged. That copies the cite from the
                // shared table into the field, which is what showDialog reads, so an edit made on
                // the advanced tab still ends up in the result.
                if ((tabbedPane != null) && (tabbedPane.getSelectedIndex() != 0)) {
                    tabbedPane.setSelectedIndex(0);
                }
                owner.confirmed = true;
            } else if (action.equalsIgnoreCase(removeText)) {
                owner.confirmed = owner.removeRequested = true;
            }
            // Every action, Cancel included, closes the dialog; only the branches above leave a
            // confirmation behind.
            dispose();
        }

        public void keyPressed(final KeyEvent e) {
            // Escape closes with the flags unchanged, which counts as a cancel.
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                dispose();
            } else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                // Enter on Cancel only closes; on Remove it requests removal; on any other
                // component with this listener it acts like OK.
                if (!e.getComponent().equals(owner.cancelButton)) {
                    if (e.getComponent().equals(owner.removeButton)) {
                        owner.confirmed = owner.removeRequested = true;
                    } else {
                        if ((tabbedPane != null) && (tabbedPane.getSelectedIndex() != 0)) {
                            tabbedPane.setSelectedIndex(0);
                        }
                        owner.confirmed = true;
                    }
                }
                dispose();
            }
        }

        public void keyReleased(final KeyEvent e) {
        }

        public void keyTyped(final KeyEvent e) {
        }

        public void stateChanged(final ChangeEvent e) {
            final JTabbedPane pane = (JTabbedPane) e.getSource();
            final int selectedIndex = pane.getSelectedIndex();
            // switched to simple panel
            if (0 == selectedIndex) {
                // Editing in the advanced panel is stopped before the cite is read back from the
                // shared table.
                advancedPanel.stopEditing();
                final String citeText = (String) attributes.get(owner.citeKey);
                // A missing cite shows as an empty field.
                owner.citeField.setText(null != citeText ? citeText : "");
            }
            // switched to advanced panel
            else {
                final String citeText = owner.citeField.getText();
                // An empty field removes the cite key, so the advanced panel shows no cite instead
                // of an empty value.
                if (0 < citeText.length()) {
                    attributes.put(owner.citeKey, citeText);
                } else {
                    attributes.remove(owner.citeKey);
                }
            }
        }
    }
}
