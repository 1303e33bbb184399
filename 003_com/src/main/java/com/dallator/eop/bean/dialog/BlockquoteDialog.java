/*
 * Shows a modal dialog for editing the cite attribute of a blockquote element and writes the
 * outcome back into the caller's parameters. showDialog reads the editor and the attribute table
 * from the bean parameters, fills the cite field, opens the inner EditDialog and blocks until it
 * closes. The dialog's button and key handlers only set the shared confirmed and removeRequested
 * flags and dispose. Afterwards showDialog either marks the element for removal or stores the
 * formatted cite text in the same attribute table. When the settings' cache flag is on, the dialog
 * also has a tab with a generic attribute editor, and tab switches copy the cite value between the
 * text field and the shared table.
 */
package com.dallator.eop.bean.dialog;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.tabs.ClipboardKeyHandler;
import com.dallator.eop.bean.attribute.AttributeEditor;
import com.dallator.eop.bean.attribute.MessageDialog;
import com.dallator.eop.bean.settings.EditorSettings;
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

public class BlockquoteDialog extends CustomBean {

    // GUI
    final int labelInset=3;
    final int fieldInset=3;
    /**
     * Built on the first showDialog call and reused afterwards, so its title, button row and
     * attribute table come from the parameters of that first call.
     */
    protected EditDialog editDialog;            
    
    protected MessageDialog host;
    // buttons
    JButton cancelButton;
    JButton okButton;
    JButton removeButton;
    
    // keys    
    final String citeKey = "cite";
    final String blockquoteKey = "blockquote";

    // components
    JTextField citeField = new JTextField(50);
    
    /**
     * Shared with EditDialog: editable decides whether the Remove button is placed and whether a
     * removal is honoured, while the two flags are reset at the start of each showDialog and set
     * only by the dialog's handlers.
     */
    boolean editable;
    boolean removeRequested;
    boolean confirmed;
    
    String tagName;
    
    /**
     * Set by EditDialog from the settings' cache flag; when true the dialog is built with the
     * tabbed layout.
     */
    private boolean advancedAvailable = false;
    
    @Override
    public boolean showDialog() {
        Frame       f;
        EditorBean  editor;
        
        editor = (EditorBean)getParam("bean");
        f = (Frame) getParam("frame");
        langBase = (LangBase)getParam("langbase");
        
        // Any value other than the text true, in any letter case, gives a read-only dialog; this
        // includes a missing value, since equalsIgnoreCase(null) is false.
        editable = "true".equalsIgnoreCase((String) getParam("edit"));
        tagName = blockquoteKey; 
        
        confirmed = false;
        removeRequested = false;
        String value = null;
        Hashtable attributes = (Hashtable) getParam("attributes");
                
        citeField.setText("");
        // An empty or missing cite leaves the field blank; otherwise the escaped text is shown and
        // also written back to the table, so the table and the field hold the same text when the
        // dialog opens.
        if (null != (value = (String) attributes.get(citeKey)) && 0 < value.length()) {
            String decodedValue = editor.escapeText(value);
            citeField.setText(decodedValue);
            attributes.put(citeKey, decodedValue);    
        }
        
        if (editDialog == null) {
            editDialog = new EditDialog(f, editable ? langBase.getString("BLOCKQUOTE_EDIT") 
                                                    : langBase.getString("BLOCKQUOTE"));            
        }
        // The dialog is modal, so setVisible(true) blocks until a handler or the window close
        // disposes it, and the flags are read only after that.
        editDialog.setVisible(false);
        CustomDialogUtil.centerOnComponent(f, editDialog);
        editDialog.setVisible(true);
        if (confirmed) {            
            // A removal counts as confirmed only in editable mode; a read-only call returns false
            // even if a removal was requested, and it puts no remove-element parameter.
            if (removeRequested) {
                confirmed = editable; 
                if (editable) {
                    putParam("remove-element",Boolean.TRUE);
                }
            }
            else {
                // This is the table passed in on this call.
                Hashtable newAttributes = attributes;                
                String newValue = null;
                // The trimmed field text goes through the editor's formatText before it replaces
                // the cite entry; a blank field still stores whatever formatText returns for an
                // empty string rather than removing the entry.
                newValue = ((EditorBean) getParam("bean")).formatText(citeField.getText().trim());
                newAttributes.put(citeKey,newValue);                                                               
            }
        }
                
        return confirmed;        
    }

    //////////////////////////////////////////////////////////////////////////

    class EditDialog extends JDialog implements ActionListener, KeyListener
                                                                       , ChangeListener
    {
        Hashtable attributes;
        AttributeEditor advancedPanel;
        JTabbedPane tabbedPane;
        
        
        /**
         * Button texts are trimmed here because the buttons carry them padded with spaces, and
         * actionPerformed matches the trimmed action command against these values.
         */
        final String cancelLabel = langBase.getString("BTN_CANCEL").trim();
        final String okLabel = langBase.getString("BTN_OK").trim();
        final String removeLabel = langBase.getString("BLOCKQUOTE_RMV").trim();
        
        EditDialog(Frame parent, String title) {
            super(parent, title, true);

            // Closing the window disposes without touching the flags, which counts as Cancel.
            addWindowListener(
                new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    dispose();
                }
            }
            );
            addKeyListener(this);
            
            getContentPane().setLayout(new BorderLayout());
            attributes = (Hashtable) getParam("attributes");    
            advancedAvailable = ((EditorSettings) getParam("application")).isCacheEnabled();                                        
            
            // If building the tabbed layout throws, tabbedPane is reset to null so the OK and
            // Enter handlers treat the dialog as basic-only.
            if (advancedAvailable) {
                try {
                    buildAdvancedLayout();
                } catch (Exception ex) {
                    tabbedPane = null;
                    System.out.println("DTD is null, cannot create AdvanceDialog");
                    ex.printStackTrace();
                    buildBasicLayout();
                }    
            } else {
                buildBasicLayout();
            }
                                          
            pack();
            setResizable(false);                        
        }
        
        private void buildBasicLayout() {
            getContentPane().add(createBasicPanel(), BorderLayout.CENTER);               
            getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);                        
        }
        
        private void buildAdvancedLayout() {    
                               
            JPanel basicPanel = createBasicPanel();
            tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);
            advancedPanel = new AttributeEditor((EditorSettings) getParam("application"), 
                                                 attributes,
                                                 blockquoteKey
                                                );
                                          
            tabbedPane.addTab(langBase.getString("STD_PNL"), basicPanel);
            tabbedPane.addTab(langBase.getString("ADV_PNL"), advancedPanel);
            getContentPane().add(tabbedPane, BorderLayout.CENTER); 
            getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
            advancedPanel.setPreferredSize(new Dimension(300,120));
            
            // Tab switches fire stateChanged, which moves the cite value between the field and the
            // shared table.
            tabbedPane.addChangeListener(this);
            tabbedPane.addKeyListener(this);
            advancedPanel.addKeyListener(this);
            tabbedPane.requestFocus();
                     
            // Initial focus goes to the cite field rather than to the tab strip.
            setFocusTraversalPolicy(                                             
                new LayoutFocusTraversalPolicy() {
                    public Component getDefaultComponent(Container aContainer) {
                        return citeField;
                    }
                });
        }
        
        
        /**
         * The label and the field share one row: the label keeps its own width (weightx 0), while
         * the field ends the row and takes all extra width (weightx 1).
         */
        private JPanel createBasicPanel() {
            JPanel basicPanel = new JPanel();
            
            // label & field for cite attribute
            citeField.addKeyListener(this);
            citeField.addKeyListener(new ClipboardKeyHandler());
            
            GridBagLayout gb = new GridBagLayout();
            GridBagConstraints c = new GridBagConstraints();
            basicPanel.setLayout(gb);
                        
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(labelInset, fieldInset, 0, 0);
            c.gridwidth = 1;
            c.weightx = 0.0;
            basicPanel.add(new JLabel(langBase.getString("INLINEQUOTE_CITE")), c);
   
            c.gridwidth = GridBagConstraints.REMAINDER; // end row
            c.weightx = 1.0;
            basicPanel.add(citeField, c);
                       
            return basicPanel;
        }
        
        
        private JPanel createButtonPanel() {
            removeButton = new JButton("   " + removeLabel + "   ");            
            cancelButton = new JButton("   " + cancelLabel + "   ");
            okButton = new JButton("   " + okLabel + "   ");
            
            cancelButton.addActionListener(this);
            cancelButton.addKeyListener(this);   
            okButton.addActionListener(this);
            okButton.addKeyListener(this);   
            removeButton.addActionListener(this);
            removeButton.addKeyListener(this);   
            
            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
            // The Remove button is placed only in an editable dialog, judged at the moment the
            // panel is built.
            if (editable) { 
                buttonPanel.add(removeButton);                                                            
            } 
            buttonPanel.add(okButton);             
            buttonPanel.add(cancelButton);
            
            return buttonPanel;                        
        }
        

        public void actionPerformed(ActionEvent e) {
            String command = e.getActionCommand().trim();

            if (command.equalsIgnoreCase(okLabel)) {
                // On any tab but the first, the attribute editor may hold an uncommitted edit, so
                // stopEditing runs first and the cite value is then copied from the table into the
                // field, because showDialog reads only the field.
                if (tabbedPane != null && tabbedPane.getSelectedIndex() != 0) {
                    advancedPanel.stopEditing();
                    citeField.setText(null != attributes.get(citeKey) ? (String) attributes.get(citeKey) : "");
                }
                confirmed = true;
            } else if (command.equalsIgnoreCase(removeLabel)) {
                removeRequested = true;
                confirmed = true;
            }
            // Every action closes the dialog, including Cancel and a command that matches no
            // label; only OK and Remove set confirmed.
            dispose();
        }

        public void keyTyped(KeyEvent e) {}

        public void keyPressed(KeyEvent e) {
            // Escape closes as Cancel. Enter on Cancel also closes unconfirmed, Enter on Remove
            // requests removal, and Enter on any other listened component, such as the cite field,
            // takes the same path as OK.
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                dispose();
            } 
            else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                if (!e.getComponent().equals(cancelButton)) {
                    if (e.getComponent().equals(removeButton)) {
                        removeRequested = true;
                        confirmed = true;
                    }
                    else {
                        if (tabbedPane != null && tabbedPane.getSelectedIndex() != 0) {
                            advancedPanel.stopEditing();
                            citeField.setText(null != attributes.get(citeKey) ? (String) attributes.get(citeKey) : "");
                        }
                        confirmed = true;
                    }                    
                }
                dispose();
            }
        }

        public void keyReleased(KeyEvent e) {}
        
        public void stateChanged(ChangeEvent e) {         
            // Index 0 is the basic tab: entering it commits the attribute editor and shows the
            // table's cite value, or an empty field when there is none. Selecting the other tab
            // stores non-empty field text in the table and deletes the entry when the field is
            // empty; for example, clearing the field and then switching tabs removes cite.
            if (0 == (( JTabbedPane) e.getSource()).getSelectedIndex()) {
                String value;
                advancedPanel.stopEditing();
                citeField.setText(null != (value = (String) attributes.get(citeKey)) ? value : "");                 
            } else {
                String value = null;
                if (0 < (value = citeField.getText()).length()) {
                    attributes.put(citeKey, value);
                } else {
                    attributes.remove(citeKey);
                }        
            }                                 
        }
    }       
}
