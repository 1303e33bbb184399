/*
 * Collects a custom tag name and a set of name=value attributes from the user through two modal
 * Swing dialogs and hands them back as bean attributes. doDialog opens TagNameDialog, which fills
 * its combo from the "customtags" vector and shows the attribute list; its add, modify and remove
 * buttons open an AttributeDialog for one name and value at a time. Those actions keep three
 * structures on the shared inserter in step: the dialog's list model of raw "name=value" rows,
 * attributeMap from name to "name=encodedValue", and attributeIndexes. After the tag dialog is
 * disposed, doDialog stores the encoded tag name under "tagName" and the map's values under
 * "vAttribute", and returns whether OK was used.
 */
package com.dallator.eop.bean.for_.dialogs;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.for_.popup.DoubleLinePanel;
import com.dallator.eop.bean.attribute.MessageDialog;
import com.dallator.eop.bean.for_.popup.ToolbarButton;
import com.dallator.eop.bean.state.EditorState;
import com.dallator.eop.editor.ColorScheme;
import com.dallator.eop.editor.util.LangBase;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Class allows users to insert custom tags in to a document
 *
 */
public class CustomTagInserter extends CustomBean {

    /**
     * add property button
     */
    JButton addPropButton = null;
    /**
     * edit property button
     */
    JButton modifyPropButton = null;
    /**
     * remove property button
     */
    JButton removePropButton = null;
    /**
     * attributes label
     */
    JLabel attributesLabel = null;
    /**
     * list of attributes
     */
    JList attributeList = null;
    /**
     * message dialog
     */
    protected MessageDialog messageDialog = null;
    /**
     * Editor state
     */
    EditorState application = null;
    /**
     * index for the next property
     */
    int nextIndex = 0;
    /**
     * vector of property indexes
     */
    Vector attributeIndexes = new Vector();
    /**
     * vector of property values
     */
    Vector attributeValues = new Vector();
    /**
     * hashtable of properties
     */
    Hashtable attributeMap = new Hashtable();
    /**
     * EditorBean instance
     */
    protected EditorBean editorBean = null;
    /**
     * application color scheme
     */
    protected ColorScheme windowSettings = null;

    /**
     * @return true if not cancelled otherwise false
     */
    public boolean doDialog() {
        // Reads the owner frame, the editor bean and the color scheme from attributes the caller
        // must have set beforehand; the frame owns and anchors the tag dialog, and the bean is
        // needed below to encode the tag name.
        Frame frame = (Frame) this.getAttribute("frame");
        this.editorBean = (EditorBean) this.getAttribute("bean");
        this.windowSettings = (ColorScheme) this.getAttribute("windowsetting");
        // show the dialog that allows users to select a tag
        TagNameDialog tagDialog = new TagNameDialog(this, frame, this.getDialogTitle(), true);
        // The dialog is kept hidden until it has been centred, so it first appears at its final
        // position; because it is modal, setVisible(true) below blocks until a handler or the
        // window closer disposes it.
        tagDialog.setVisible(false);
        // center the dialog on the component
        CustomBean.centerOnComponent(frame, tagDialog);
        tagDialog.setVisible(true);
        // Runs only after the modal dialog has returned; the tag name is stored whether or not the
        // user confirmed, so callers must check the return value before using it.
        if (tagDialog.tagCombo.getSelectedItem() != null) {
            // store the encoded tag name
            this.setAttribute("tagName", ((EditorBean) this.getAttribute("bean")).encode(((String) tagDialog.tagCombo.getSelectedItem()).trim()));
        } else {
            // With no selection, for example when every entry in "customtags" was an empty string
            // and the combo stayed empty, a single space is stored instead of null.
            this.setAttribute("tagName", " ");
        }

        // get the properties and add them to a vector
        Enumeration attributeEnum = this.attributeMap.elements();
        // Each map value already has the form "name=encodedValue", so the vector gets one
        // ready-made attribute string per distinct name; Hashtable order is not the order in which
        // attributes were added.
        if (attributeEnum != null) {
            while (attributeEnum.hasMoreElements()) {
                this.attributeValues.addElement(attributeEnum.nextElement());
            }
        }
        // store the property/value vector
        this.setAttribute("vAttribute", attributeValues);
        // True only when OK was clicked or Enter was pressed on the OK button; Cancel, Escape and
        // the window close box leave it false.
        return tagDialog.confirmed;
    }

    /**
     * Get the title to be displayed in the dialog
     */
    protected String getDialogTitle() {
        // Subclasses can override this to change the heading; the "langbase" attribute must be
        // set, or the lookup throws a NullPointerException.
        LangBase language = (LangBase) this.getAttribute("langbase");
        return language.getString("INSERT_CUSTOMTAG");
    }

    /**
     * Inner class for managing the dialog used to set and edit attributes on a
     * custom tag
     */
    static class AttributeDialog extends JDialog implements ActionListener, KeyListener {

        /**
         * X axis padding
         */
        final int padX = 3;
        /**
         * Y axis padding
         */
        final int padY = 3;
        /**
         * maximum width of a text field
         */
        final int maxLength = 100;
        /**
         * attribute/property name field
         */
        JTextField nameField = new JTextField("", 10);
        /**
         * attribute/property value field
         */
        JTextField valueField = new JTextField("", 10);
        /**
         * index of attribute/property
         */
        int index = 0;
        /**
         * ok button
         */
        JButton okButton = null;
        /**
         * cancel button
         */
        JButton cancelButton = null;
        /**
         * confirmation of input
         */
        boolean confirmed;
        /**
         * Editor state reference
         */
        EditorState application = null;
        /**
         * custom tag inserter
         */
        private final CustomTagInserter inserter;

        /**
         * Dialog constructor
         * @param inserter the owning custom tag inserter
         * @param as application state reference
         * @param title dialog title
         */
        AttributeDialog(CustomTagInserter inserter, EditorState as, String title) {
            // The dialog is modal over the application frame, so EditorState.getFrame() must
            // return a JFrame or this cast throws a ClassCastException.
            super((JFrame) as.getFrame(), title, true);
            this.inserter = inserter;
            this.application = as;

            // Closing the window disposes it without touching confirmed, which keeps its default
            // false, so callers treat it as a cancel.
            addWindowListener(new AttributeDialogCloser(this));
            // Registered on the dialog itself and, below, on both buttons and both fields, so
            // Enter and Escape are handled wherever focus is.
            addKeyListener(this);

            // create the labels and buttons
            JLabel nameLabel = new JLabel(application.getLangBase().getString("ATTRIB_NAME"));
            JLabel valueLabel = new JLabel(application.getLangBase().getString("VALUE"));
            // The OK label is looked up again in actionPerformed and compared with the action
            // command, which for a JButton defaults to its text, so both places must use the same
            // key.
            okButton = new JButton(application.getLangBase().getString("BTN_OK"));
            cancelButton = new JButton(application.getLangBase().getString("BTN_CANCEL"));
            okButton.addActionListener(this);
            cancelButton.addActionListener(this);
            // add keylistener to both buttons and text fields
            okButton.addKeyListener(this);
            cancelButton.addKeyListener(this);
            nameField.addKeyListener(this);
            valueField.addKeyListener(this);
            // add controls layout code
            GridBagLayout layout = new GridBagLayout();
            // One GridBagConstraints object is reused for every cell, and each assignment carries
            // over to later components until it is reset; labels keep weightx 0 and width 1, while
            // a REMAINDER width ends each row after its field.
            GridBagConstraints constraints = new GridBagConstraints();
            this.getContentPane().setLayout(layout);
            constraints.insets = new Insets(1, 3, 1, 0);
            constraints.anchor = GridBagConstraints.WEST;
            constraints.weightx = 0.0f;
            constraints.gridwidth = 1;
            layout.setConstraints(nameLabel, constraints);
            this.getContentPane().add(nameLabel);
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.anchor = GridBagConstraints.WEST;
            layout.setConstraints(nameField, constraints);
            this.getContentPane().add(nameField);
            constraints.insets = new Insets(1, 3, 1, 0);
            constraints.gridwidth = 1;
            constraints.weightx = 0.0f;
            constraints.anchor = GridBagConstraints.WEST;
            layout.setConstraints(valueLabel, constraints);
            this.getContentPane().add(valueLabel);
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            // The value field is centred while the name field is anchored WEST; because both rows
            // end with REMAINDER, each label and field pair forms its own row.
            constraints.anchor = GridBagConstraints.CENTER;
            layout.setConstraints(valueField, constraints);
            this.getContentPane().add(valueField);
            JPanel buttonPanel = new JPanel();
            buttonPanel.add(okButton);
            buttonPanel.add(cancelButton);
            // The button panel inherits the REMAINDER width from the value field, giving it a full
            // row of its own, and weighty 1 gives it any spare height.
            constraints.weighty = 1.0f;
            constraints.insets = new Insets(3, 0, 1, 0);
            layout.setConstraints(buttonPanel, constraints);
            this.getContentPane().add(buttonPanel);
            // pack computes the size from preferred sizes, and that size is needed for the
            // centring below.
            this.pack();
            // ensure the panel cannot be made bigger or smaller
            this.setResizable(false);
            // position the window into the middle of the editor
            Point pt = application.getFrame().getLocation();
            Dimension ds = application.getFrame().getSize(), ms = this.getSize();
            // Centres on the editor frame: for a frame at (100, 50) of size 800x600 and a dialog
            // of 200x100, the location is (100 + 300, 50 + 250) = (400, 300).
            this.setLocation(pt.x + (ds.width - ms.width) / 2, pt.y + (ds.height - ms.height) / 2);
        }

        /**
         * @param ae an ActionEvent value
         */
        public void actionPerformed(ActionEvent ae) {
            // Both strings are trimmed and compared ignoring case, so only the OK button confirms;
            // any other command, including Cancel, resets confirmed to false before disposing.
            String clicked = new String(ae.getActionCommand()).trim();
            String ok = new String(application.getLangBase().getString("BTN_OK")).trim();
            this.confirmed = false;
            if (clicked.equalsIgnoreCase(ok)) {
                this.confirmed = true;
            }
            // Every button action closes the dialog; AddAttributeAction and EditAttributeAction
            // read confirmed and both fields after show returns.
            this.dispose();
        }

        /**
         * @param ke a KeyEvent value
         */
        @Override
        public void keyPressed(KeyEvent ke) {
            // Escape disposes without setting confirmed, leaving it at its default false.
            if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
                this.dispose();
            } else if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
                // Enter confirms from the name field, the value field, the OK button or the dialog
                // itself; only Enter on the Cancel button disposes without confirming.
                if (!ke.getComponent().equals(cancelButton)) {
                    this.confirmed = true;
                }
                this.dispose();
            }
        }

        /**
         * @param ke a KeyEvent value
         */
        @Override
        public void keyReleased(KeyEvent ke) {
        }

        /**
         * @param ke a KeyEvent value
         */
        @Override
        public void keyTyped(KeyEvent ke) {
        }
    }

    /**
     * This inner class is used for managing and displaying the dialog where you
     * can insert a custom tag or proprties for the tag.
     */
    protected static class TagNameDialog extends JDialog implements ActionListener, KeyListener {

        /**
         * confirmation button
         */
        protected JButton okButton = null;
        /**
         * list of attributes/properties
         */
        protected DefaultListModel attributeListModel = new DefaultListModel();
        /**
         * cancel button
         */
        protected JButton cancelButton = null;
        /**
         * properties combobox
         */
        protected JComboBox tagCombo = null;
        /**
         * Declared as a ToolbarButton and left null by the constructor below.
         */
        protected ToolbarButton contentPanel = null;
        /**
         * confirmation
         */
        protected boolean confirmed = false;
        /**
         * custom tag inserter
         */
        private final CustomTagInserter inserter;

        /**
         * Constructor for the tagname dialog
         * @param inserter the owning custom tag inserter
         * @param parentFrame the component over which the dialog is to be
         * displayed
         * @param title dialog title
         * @param modal true if modal
         */
        public TagNameDialog(CustomTagInserter inserter, Frame parentFrame, String title, boolean modal) {
            // Modality comes from doDialog, which passes true, so the dialog blocks its caller
            // while shown.
            super(parentFrame, title, modal);
            this.inserter = inserter;
            tagCombo = new JComboBox();
            // The caller must set "customtags" to a Vector of strings, or tags.isEmpty() throws;
            // empty strings are skipped and never become choices.
            Vector tags = (Vector) inserter.getAttribute("customtags");
            if (tags.isEmpty() == false) {
                if (tags.size() > 0) {
                    Enumeration tagsEnum = tags.elements();
                    while (tagsEnum.hasMoreElements()) {
                        String aTag = (String) tagsEnum.nextElement();
                        if (aTag.length() > 0) {
                            tagCombo.addItem(aTag);
                        }
                    }
                }
            }
            // The same GridBagLayout instance is later installed on the attribute panel and the
            // button panel too; GridBagLayout keeps constraints per component, so one instance can
            // lay out all three containers.
            GridBagLayout layout = new GridBagLayout();
            GridBagConstraints constraints = new GridBagConstraints();
            this.getContentPane().setLayout(layout);
            // Closing the window disposes the dialog without changing confirmed, so doDialog reads
            // it as a cancel.
            this.addWindowListener(new TagNameDialogCloser(this));
            JLabel tagLabel = new JLabel();

            // top panel containing the tag name
            JPanel tagPanel = new JPanel();
            tagPanel.setLayout(new GridLayout(1, 1));
            tagLabel = new JLabel(((LangBase) inserter.getAttribute("langbase")).getString("TAG_NAME"));
            tagLabel.setFont(new Font("Dialog", Font.BOLD, 12));
            tagPanel.add(tagLabel);
            // Content pane grid: row 0 holds the label and the combo, row 1 a separator, row 2 the
            // attribute panel, row 3 a second separator and row 4 the OK and Cancel panel.
            constraints.gridx = 0;
            constraints.gridy = 0;
            constraints.insets = new Insets(5, 6, 0, 20);
            layout.setConstraints(tagPanel, constraints);
            this.getContentPane().add(tagPanel);
            // panel containing the combo for selecting the tag
            JPanel comboPanel = new JPanel();
            comboPanel.setLayout(new GridLayout(1, 1));
            comboPanel.add(tagCombo);
            constraints.gridx = 1;
            constraints.gridy = 0;
            constraints.insets = new Insets(5, 0, 0, 10);
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            // HORIZONTAL fill stretches the combo across its cell; this fill and the REMAINDER
            // width carry over into the separator constraints that follow.
            constraints.fill = GridBagConstraints.HORIZONTAL;
            layout.setConstraints(comboPanel, constraints);
            this.getContentPane().add(comboPanel);
            // separator panel
            DoubleLinePanel linePanel = new DoubleLinePanel();
            linePanel.setSize(510, 10);
            constraints.gridx = 0;
            constraints.gridy = 1;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.gridheight = 1;
            constraints.insets = new Insets(0, 5, 0, 5);
            layout.setConstraints(linePanel, constraints);
            this.getContentPane().add(linePanel);
            // create the panel that will contain the attributes/properties
            JPanel attributePanel = new JPanel();
            // The label, list and three buttons are stored on the inserter rather than the dialog,
            // so the action classes reach them through inserter, while the rows themselves live in
            // this dialog's attributeListModel.
            inserter.attributesLabel = new JLabel(((LangBase) inserter.getAttribute("langbase")).getString("ATTRIBS"));
            // create the list of attributes/properties
            inserter.attributeList = new JList();
            inserter.attributeList.setModel(attributeListModel);
            JScrollPane scroller = new JScrollPane(inserter.attributeList);
            scroller.setPreferredSize(new Dimension(120, 80));
            inserter.addPropButton = new JButton(((LangBase) inserter.getAttribute("langbase")).getString("ADD_PROP"));
            inserter.modifyPropButton = new JButton(((LangBase) inserter.getAttribute("langbase")).getString("MODIFY_PROP"));
            inserter.removePropButton = new JButton(((LangBase) inserter.getAttribute("langbase")).getString("REMOVE_PROP"));
            // create the layout code for the attribute panel
            constraints.anchor = GridBagConstraints.WEST;
            // Inside the attribute panel the label sits in row 1, the list spans rows 2 to 4 of
            // column 0, and add, modify and remove stack in rows 2 to 4 of column 1; the separator
            // insets of 0 and 5 pixels still apply to the label and the list.
            attributePanel.setLayout(layout);
            constraints.gridwidth = 1;
            constraints.weightx = 1.0;
            inserter.attributesLabel.setFont(new Font("Dialog", Font.BOLD, 12));
            constraints.gridx = 0;
            constraints.gridy = 1;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            layout.setConstraints(inserter.attributesLabel, constraints);
            attributePanel.add(inserter.attributesLabel);
            constraints.gridx = 0;
            constraints.gridy = 2;
            constraints.gridwidth = 1;
            constraints.gridheight = 3;
            // A gridheight of 3 lets the scroller span the three button rows, and BOTH fill lets
            // it grow with them.
            constraints.fill = GridBagConstraints.BOTH;
            layout.setConstraints(scroller, constraints);
            attributePanel.add(scroller);
            constraints.fill = GridBagConstraints.BOTH;
            constraints.gridx = 1;
            constraints.gridy = 2;
            constraints.gridwidth = 1;
            constraints.gridheight = 1;
            constraints.insets = new Insets(2, 5, 2, 5);
            layout.setConstraints(inserter.addPropButton, constraints);
            attributePanel.add(inserter.addPropButton);
            constraints.gridx = 1;
            constraints.gridy = 3;
            layout.setConstraints(inserter.modifyPropButton, constraints);
            attributePanel.add(inserter.modifyPropButton);
            constraints.gridx = 1;
            constraints.gridy = 4;
            layout.setConstraints(inserter.removePropButton, constraints);
            attributePanel.add(inserter.removePropButton);
            // Each button gets its own listener class; they share state only through the
            // inserter's fields and this dialog's list model.
            inserter.addPropButton.addActionListener(new AddAttributeAction());
            inserter.modifyPropButton.addActionListener(new EditAttributeAction());
            inserter.removePropButton.addActionListener(new RemoveAttributeAction());
            constraints.gridx = 0;
            constraints.gridy = 2;
            GridBagLayout tlayout = new GridBagLayout();
            tlayout.setConstraints(attributePanel, constraints);
            constraints.anchor = GridBagConstraints.CENTER;
            constraints.weightx = 1.0;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.gridwidth = 2;
            // The attribute panel fills row 2 of the content pane across two columns, with the
            // button insets of 2 and 5 pixels still in effect.
            layout.setConstraints(attributePanel, constraints);
            this.getContentPane().add(attributePanel);
            DoubleLinePanel linePanel2 = new DoubleLinePanel();
            linePanel2.setSize(510, 10);
            constraints.gridx = 0;
            constraints.gridy = 3;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.gridheight = 1;
            layout.setConstraints(linePanel2, constraints);
            this.getContentPane().add(linePanel2);
            JPanel buttonPanel = new JPanel();
            constraints.anchor = GridBagConstraints.WEST;
            // The button panel reuses the shared layout; OK and Cancel take columns 1 and 2 of its
            // row 1.
            buttonPanel.setLayout(layout);
            constraints.weightx = 0.0;
            okButton = new JButton(((LangBase) inserter.getAttribute("langbase")).getString("BTN_OK"));
            okButton.addActionListener(this);
            constraints.gridx = 1;
            constraints.gridy = 1;
            constraints.gridwidth = 1;
            constraints.gridheight = 1;
            layout.setConstraints(okButton, constraints);
            buttonPanel.add(okButton);
            cancelButton = new JButton(((LangBase) inserter.getAttribute("langbase")).getString("BTN_CANCEL"));
            cancelButton.addActionListener(this);
            constraints.gridx = 2;
            constraints.gridy = 1;
            constraints.gridwidth = 1;
            constraints.gridheight = 1;
            layout.setConstraints(cancelButton, constraints);
            buttonPanel.add(cancelButton);
            constraints.gridx = 0;
            constraints.gridy = 4;
            constraints.gridwidth = 2;
            constraints.anchor = GridBagConstraints.WEST;
            layout.setConstraints(buttonPanel, constraints);
            this.getContentPane().add(buttonPanel);
            this.pack();
            this.setResizable(false);
            // Key listeners on the buttons, the combo and the list route Enter and Escape to
            // keyPressed from any of these controls.
            okButton.addKeyListener(this);
            cancelButton.addKeyListener(this);
            tagCombo.addKeyListener(this);
            inserter.attributeList.addKeyListener(this);
            // When the tag vector is empty there is nothing to choose, so OK is disabled and
            // cannot be clicked.
            if (tags.isEmpty()) {
                okButton.setEnabled(false);
            }
        }

        /**
         * Event handler
         */
        public void actionPerformed(ActionEvent ae) {
            // The action command defaults to the button text, so matching it against the localized
            // OK label identifies the OK button; this comparison ignores case but, unlike
            // AttributeDialog's, does not trim.
            if (ae.getActionCommand().equalsIgnoreCase(((LangBase) inserter.getAttribute("langbase")).getString("BTN_OK"))) {
                this.confirmed = true;
            } else {
                this.tagCombo.setSelectedItem(new String(""));
                this.confirmed = false;
            }
            this.dispose();
        }

        /**
         * Event handler for the TagNameDialog
         */
        public void keyPressed(KeyEvent ke) {
            // Enter on Cancel cancels; from any other source the selected tag is trimmed and set
            // back, but confirmed becomes true only when the source is the OK button, so Enter in
            // the combo or the list closes without confirming.
            if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
                if (ke.getSource().equals(cancelButton)) {
                    this.confirmed = false;
                } else {
                    Object selected = this.tagCombo.getSelectedItem();
                    if (selected != null) {
                        this.tagCombo.setSelectedItem(new String(((String) selected).trim()));
                    }
                    if (ke.getSource().equals(okButton)) {
                        this.confirmed = true;
                    }
                }
                this.dispose();
            } else if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
                // Escape cancels no matter which control has focus.
                this.confirmed = false;
                this.dispose();
            }
        }

        /**
         * Event handler for the TagNameDialog
         */
        public void keyReleased(KeyEvent ke) {
        }

        /**
         * Event handler for the TagNameDialog
         */
        public void keyTyped(KeyEvent ke) {
            if (ke.getSource() == this.tagCombo) {
            }
        }

        /**
         * Inner class for adding attributes to custom tag
         */
        class AddAttributeAction implements ActionListener {

            /**
             * Handler for adding attributes
             */
            public void actionPerformed(ActionEvent event) {
                // Opens a new modal AttributeDialog owned by the "application" frame, with empty
                // fields; index starts at -1 here, while EditAttributeAction sets it to the
                // selected row.
                AttributeDialog prop = new AttributeDialog(TagNameDialog.this.inserter,
                        (EditorState) TagNameDialog.this.inserter.getAttribute("application"),
                        ((LangBase) TagNameDialog.this.inserter.getAttribute("langbase")).getString("ADD_ATTRIB"));
                // show the property edit dialog
                prop.index = -1;
                // show blocks until the modal dialog is disposed, so its fields and confirmed flag
                // are read only after the user has finished.
                prop.show();
                if (prop.confirmed) {
                    // Both fields must be non-empty, otherwise the confirmed input is dropped
                    // without a message; the length test uses the untrimmed text.
                    if (prop.nameField.getText().length() > 0 &&
                            prop.valueField.getText().length() > 0) {
                        // add the property/value to the property list and add
                        // the index to the list of indexes
                        String newName = prop.nameField.getText().trim();
                        String newRow = newName + "=" + prop.valueField.getText().trim();
                        int existingRow = -1;
                        // Rows are compared by the text before their first "="; if several rows
                        // match, the last index wins. Example: with rows "id=a" and "class=b" and
                        // new name "id", existingRow is 0 and that row becomes "id=" plus the new
                        // value.
                        for (int i = 0; i < TagNameDialog.this.attributeListModel.size(); i++) {
                            String row = (String) TagNameDialog.this.attributeListModel.getElementAt(i);
                            if (row.substring(0, row.indexOf("=")).equals(newName)) {
                                existingRow = i;
                            }
                        }
                        // an attribute with the same name replaces the existing row
                        if (existingRow != -1) {
                            // Replacing keeps one row per name, which matches attributeMap, whose
                            // put below also overwrites by name.
                            TagNameDialog.this.attributeListModel.setElementAt(newRow, existingRow);
                        } else {
                            TagNameDialog.this.attributeListModel.addElement(newRow);
                        }
                        // index goes from -1 to 0 and is not read again in this handler.
                        prop.index++;
                        // Each accepted add appends two elements to attributeIndexes, the current
                        // nextIndex as an Integer and then attributeMap itself. Example: a first
                        // add with nextIndex 0 appends 0 and the map, and nextIndex becomes 1.
                        TagNameDialog.this.inserter.attributeIndexes.addElement(new Integer(inserter.nextIndex));
                        // The map stores the bean-encoded value while the list row keeps the raw
                        // value; doDialog returns the map values, so the encoded form is what
                        // reaches the caller.
                        TagNameDialog.this.inserter.attributeMap.put(prop.nameField.getText().trim(), prop.nameField.getText().trim() +
                                "=" + ((EditorBean) TagNameDialog.this.inserter.getAttribute("bean")).encode(prop.valueField.getText().trim()));
                        // add the property table to the vector of indexes
                        TagNameDialog.this.inserter.attributeIndexes.addElement(TagNameDialog.this.inserter.attributeMap);
                        TagNameDialog.this.inserter.nextIndex++;
                    }
                }
            }
        }

        /**
         * Inner class for editing attributes of a custom tag
         */
        class EditAttributeAction implements ActionListener {

            /**
             * Handler for editing attributes
             * @param ae ActionEvent reference
             */
            public void actionPerformed(ActionEvent ae) {
                // A row must be selected; otherwise a message dialog asks the user to select one.
                if (inserter.attributeList.getSelectedIndex() != -1) {
                    // get the property selection
                    AttributeDialog prop = new AttributeDialog(TagNameDialog.this.inserter, (EditorState) TagNameDialog.this.inserter.getAttribute("application"), ((LangBase) TagNameDialog.this.inserter.getAttribute("langbase")).getString("MODIFY_ATTRIB"));
                    // Splits at the first "=": "title=a=b" gives name "title" and value "a=b", so
                    // values may contain "=" but names may not.
                    String existingProperty = (String) inserter.attributeList.getSelectedValue();
                    // property name
                    String name = existingProperty.substring(0, existingProperty.indexOf("="));
                    // property value
                    String value = existingProperty.substring(existingProperty.indexOf("=") + 1, existingProperty.length());
                    prop.nameField.setText(name);
                    prop.valueField.setText(value);
                    // index records the edited row; the code below reads the row from the list
                    // selection, which does not change while the modal dialog is open.
                    prop.index = TagNameDialog.this.inserter.attributeList.getSelectedIndex();
                    prop.show();
                    if (prop.confirmed) {
                        // The same non-empty rule as for adding applies; a cancelled or empty edit
                        // leaves the list and the map unchanged.
                        if (prop.nameField.getText().length() > 0 &&
                                prop.valueField.getText().length() > 0) {
                            // remove the old property from the hashtable and vector
                            TagNameDialog.this.inserter.attributeMap.remove(name);
                            // The old name is removed from the map first, so a renamed attribute
                            // leaves no stale entry; the element at the selected index is then
                            // removed from attributeIndexes, and the map is appended again at the
                            // end.
                            TagNameDialog.this.inserter.attributeIndexes.removeElementAt(inserter.attributeList.getSelectedIndex());
                            // update the property in the list managed by the model
                            TagNameDialog.this.attributeListModel.setElementAt(prop.nameField.getText().trim() +
                                    "=" + prop.valueField.getText().trim(), inserter.attributeList.getSelectedIndex());
                            // add the property to the hashtable
                            TagNameDialog.this.inserter.attributeMap.put(prop.nameField.getText().trim(), prop.nameField.getText().trim() +
                                    "=" + ((EditorBean) TagNameDialog.this.inserter.getAttribute("bean")).encode(prop.valueField.getText().trim()));
                            // add the property table to the vector
                            TagNameDialog.this.inserter.attributeIndexes.addElement(TagNameDialog.this.inserter.attributeMap);
                        }
                    }
                } else {
                    // A new message dialog is created on each attempt without a selection and kept
                    // in the inserter's messageDialog field; its title and text come from
                    // ITEM_NOT_SEL and PLS_SEL_ITEM.
                    TagNameDialog.this.inserter.messageDialog = new MessageDialog((EditorState) TagNameDialog.this.inserter.getAttribute("application"),
                            ((LangBase) TagNameDialog.this.inserter.getAttribute("langbase")).getString("ITEM_NOT_SEL"),
                            ((LangBase) TagNameDialog.this.inserter.getAttribute("langbase")).getString("PLS_SEL_ITEM"));
                    TagNameDialog.this.inserter.messageDialog.show();
                }
            }
        }

        /**
         * Inner class for removing attributes
         */
        class RemoveAttributeAction implements ActionListener {

            /**
             * Handler for the remove attribute dialog
             */
            public void actionPerformed(ActionEvent ae) {
                // Removal acts at once on the selected row, without asking for confirmation.
                if (inserter.attributeList.getSelectedIndex() != -1) {
                    String property = (String) inserter.attributeList.getSelectedValue();
                    // The name is the text before the first "=", as in EditAttributeAction.
                    String name = property.substring(0, property.indexOf("="));
                    // remove the property from the hashtable and vector
                    TagNameDialog.this.inserter.attributeMap.remove(name);
                    // attributeIndexes and the map are updated before the list model, because
                    // removing the model row changes the list selection that these calls read.
                    TagNameDialog.this.inserter.attributeIndexes.removeElementAt(inserter.attributeList.getSelectedIndex());
                    // detach the property from the list model
                    TagNameDialog.this.attributeListModel.remove(inserter.attributeList.getSelectedIndex());
                } else {
                    // Shows the same prompt as EditAttributeAction when no row is selected.
                    TagNameDialog.this.inserter.messageDialog = new MessageDialog((EditorState) TagNameDialog.this.inserter.getAttribute("application"),
                            ((LangBase) TagNameDialog.this.inserter.getAttribute("langbase")).getString("ITEM_NOT_SEL"),
                            ((LangBase) TagNameDialog.this.inserter.getAttribute("langbase")).getString("PLS_SEL_ITEM"));
                    TagNameDialog.this.inserter.messageDialog.show();
                }
            }
        }
    }
}
