/*
 * Shows a modal dialog for the cite attribute of a q element and writes the edited value back into
 * the caller's attribute table. doDialog reads its inputs from the bean properties (bean, frame,
 * langbase, edit, attributes), fills citeField, builds the nested CiteDialog on first use and
 * shows it. Because the dialog is modal, setVisible(true) returns only after one of its handlers
 * disposes it. The dialog reports back only through the owner's accepted and removeRequested flags
 * and citeField, which doDialog reads after the dialog closes. When the application settings
 * enable the cache, the dialog adds an Advanced tab with an AttributeEditor over the same
 * attribute table.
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
 * Inline quote (cite attribute) dialog.
 * @see com.dallator.eop.bean.attribute.AttributeEditor
 */
	public class CiteAttributeDialog extends CustomBean {

		// members
		final int insetX = 3, insetY = 3;
		/**
		 * Built on the first doDialog call and reused afterwards, so its title and button set come
		 * from that first call's edit mode.
		 */
		protected CiteDialog dialog;
		protected MessageDialog tagEditor;
		/**
		 * Created by CiteDialog.buildButtons; keyPressed compares the key event's source against
		 * these to tell which button had focus.
		 */
		JButton cancelButton, okButton, removeButton;
		final String citeKey = "cite";
        final String tagName = "q";

	    /**
	     * Shared by doDialog and the dialog: doDialog fills it before showing and reads it after
	     * the dialog closes; 50 is the column count behind its preferred width.
	     */
	    JTextField citeField = new JTextField(50);
		/**
		 * True only when the "edit" property equals "true" ignoring case; null or any other value
		 * means insert mode.
		 */
		boolean editMode;
		boolean removeRequested;
		/**
		 * Set only by OK, Remove or Enter; Escape, Cancel and the window close button leave it
		 * false.
		 */
		boolean accepted;
		String defaultTag;

		/**
		 * Set in the CiteDialog constructor from EditorSettings.isCacheEnabled and decides whether
		 * the tabbed layout is attempted.
		 */
		private boolean advancedSupported = false;

		/**
		 * Returns whether the user accepted; the caller's attribute table is updated in place, so
		 * the edited value is read from that table.
		 */
		public boolean doDialog() {
		EditorBean bean = (EditorBean)getProperty("bean");
		Frame parent = (Frame)getProperty("frame");
		langBase = (LangBase) getProperty("langbase");
		editMode = "true".equalsIgnoreCase((String) getProperty("edit"));
		defaultTag = tagName;
		Hashtable<String, String> attributes = (Hashtable<String, String>)getProperty("attributes");

		String citeAttr = null;
		citeField.setText("");
		// Only a non-null, non-empty cite value is shown; it is escaped with the bean's escapeText
		// and the escaped form is also stored back, so the field and the table start from the same
		// text.
		if (null != (citeAttr = attributes.get(citeKey)) &&
		    0 < citeAttr.length()){
			citeField.setText(citeAttr = bean.escapeText(citeAttr));
			attributes.put(citeKey, citeAttr);
		}

		if (dialog == null) {
			dialog = new CiteDialog(this, parent, editMode ? langBase.getString("Q_EDIT") : langBase.getString("INSERTQ"));
		}
		dialog.setVisible(false);
		CustomDialogUtil.centerOnComponent(parent, dialog);
		// Both flags are reset before setVisible(true), which blocks until a handler disposes the
		// modal dialog; the handlers set them while it is open.
		accepted = false;
		removeRequested = false;
		dialog.setVisible(true);

		if (accepted) {
			// A remove request keeps the result true in edit mode and clears the acronymText
			// property; the cite value is still written below.
			if (removeRequested) {
				accepted = editMode ? true : false;
				if (editMode) {
					setProperty("acronymText", null);
				}
			}
            // The field text is trimmed and passed through the bean's formatText before it
            // replaces the cite entry, e.g. "  src  " is stored as formatText("src").
            attributes.put(citeKey, ((EditorBean)getProperty("bean")).formatText(citeField.getText().trim()));
		}
		return accepted;
		}

        /**
         * Modal dialog that edits owner.citeField and, in the tabbed layout, the attribute table
         * through an AttributeEditor; it is its own listener for buttons, keys and tab changes.
         */
        static class CiteDialog extends JDialog implements ActionListener, KeyListener, ChangeListener {

            CiteDialog(CiteAttributeDialog ad, Frame parent, String title) {
                super(parent, title, true);

				owner = ad;
				// Labels are trimmed because the buttons show them padded with spaces and
				// actionPerformed matches the trimmed action command against these values.
				cancelLabel = owner.langBase.getString("BTN_CANCEL").trim();
				okLabel = owner.langBase.getString("BTN_OK").trim();
				removeLabel = owner.langBase.getString("Q_RMV").trim();

                // close dialog when window close button is pressed
                this.addWindowListener(new WindowAdapter() {
                    // Closing by the window button only disposes, so accepted stays false as with
                    // Cancel.
                    public void windowClosing(WindowEvent e) {
                        dispose();
                    }
                });

                addKeyListener(this);

                getContentPane().setLayout(new BorderLayout());

                attributes = (Hashtable)owner.getProperty("attributes");

                // The settings object comes from the owner's "application" property; if building
                // the tabbed layout throws, the stack trace is printed and the plain field with
                // buttons is laid out instead.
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
	            getContentPane().add(buildCitePanel(), BorderLayout.CENTER);
	            getContentPane().add(buildButtons(), BorderLayout.SOUTH);
            }

            private void layoutAdvanced() {
	            JPanel simplePanel = buildCitePanel();
	            // Tab 0 is the plain cite field and tab 1 the AttributeEditor; stateChanged and
	            // the OK handlers rely on this index order.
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
	            // The policy names citeField as the default focus component, so the field rather
	            // than the tab strip is the default focus target.
	            setFocusTraversalPolicy(new LayoutFocusTraversalPolicy() {
	                public Component getDefaultComponent(Container c) {
	                    return owner.citeField;
	                }
	            });
            }

            private JPanel buildCitePanel() {
	            JPanel jp = new JPanel();
	            owner.citeField.addKeyListener(this);
	            owner.citeField.addKeyListener(new ClipboardKeyHandler());

	            // Cite Panel
	            GridBagLayout gridbag = new GridBagLayout();
	            GridBagConstraints c = new GridBagConstraints();
	            jp.setLayout(gridbag);

	            c.anchor = GridBagConstraints.WEST;
	            c.fill = GridBagConstraints.HORIZONTAL;
	            c.insets = new Insets(owner.insetX, owner.insetY, 0, 0);
	            c.gridwidth = 1;
	            c.weightx = 0.0;
	            JLabel label = new JLabel(owner.langBase.getString("INLINEQUOTE_CITE"));
	            jp.add(label, c);
	            // The label keeps its natural width (weight 0) while the field takes the rest of
	            // the row and all extra width (REMAINDER, weight 1).
	            c.gridwidth = GridBagConstraints.REMAINDER;
	            c.weightx = 1.0;
	            jp.add(owner.citeField, c);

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
	            // The remove button is always created but only placed in the panel in edit mode.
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
                // Matching is by label, ignoring case; a command matching neither OK nor Remove,
                // such as Cancel, falls through to dispose with accepted left false.
                String action = ae.getActionCommand().trim();

	            if (action.equalsIgnoreCase(okLabel)) {
	                // OK button
	                if (tabs != null && tabs.getSelectedIndex() != 0) {
		                // When the Advanced tab is selected, the AttributeEditor's stopEditing
		                // runs before accepting, as it does in stateChanged when leaving that tab.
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
	                    // listened component, such as the field, the tabs or OK, acts like OK.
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
                // Index 0 is the plain tab: after stopEditing the field is refilled from the
                // table's cite entry, or emptied if there is none. Moving to tab 1 copies the
                // field into the table, and an empty field removes the key so no empty cite is
                // kept.
                if (0 == ((JTabbedPane)e.getSource()).getSelectedIndex() ) {
                    // switch to textfield -- apply current advanced attributes
	                advancedPanel.stopEditing();
	                String citeTxt = null;
	                owner.citeField.setText(null != (citeTxt = (String)attributes.get(owner.citeKey))
	                             ? citeTxt : "");
                } else {
                    // switch to advanced attributes -- apply current cite entry
	                if (0 < owner.citeField.getText().length()) {
	                    attributes.put(owner.citeKey, owner.citeField.getText());
	                } else {
	                    attributes.remove(owner.citeKey);
	                }
                }

            }

            /**
             * The table read from the owner's "attributes" property when this dialog was built;
             * the AttributeEditor is created over it and stateChanged reads and writes it.
             */
            Hashtable attributes;
            AttributeEditor advancedPanel;
            final CiteAttributeDialog owner; 									 // owner class
            JTabbedPane tabs;
            final String cancelLabel, okLabel, removeLabel;

        }

	}
