/*
 * Edits the width, size, alignment and shading attributes of a horizontal rule in a modal dialog,
 * reading and writing the Hashtable the caller sets as the "attributes" property. showEditor
 * builds the HorizontalRuleDialog on first use, copies the table into the Swing fields, shows the
 * dialog and, when the user accepted, writes the fields back. The dialog keeps a back-reference to
 * the editor and works directly on the editor's fields. Its OK and Cancel buttons and its Escape
 * and Enter keys end the blocking show call by disposing the dialog. When advanced mode is on, a
 * second tab holds an AttributePanel on the same table, and switching tabs copies values between
 * the fields and the table in both directions.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.attribute.editor.AttributePanel;
import com.dallator.eop.bean.attribute.editor.ColorPanel;
import com.dallator.eop.bean.attribute.editor.ErrorDialog;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.application.EditorApplication;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerListModel;
import javax.swing.event.ChangeListener;

public class HorizontalRuleEditor extends CustomBean {
    /**
     * Visible column count of the width text field.
     */
    final int textColumns = 4;
    final int tabPlacement = JTabbedPane.BOTTOM;
    final int alignCount = 3;
    /**
     * Upper bound of a percent width in validateInput, and the highest entry of the size spinner
     * list, which holds "" and then "1" to "100".
     */
    final int maxPercent = 100;

    protected HorizontalRuleDialog dialog = null;
    protected ErrorDialog errorDialog = null;

    JComboBox widthUnitBox = new JComboBox();
    JTextField widthField = new JTextField("", textColumns);
    JSpinner sizeSpinner = null;
    JComboBox alignBox = new JComboBox();
    JCheckBox noshadeBox = new JCheckBox();
    CustomBean colorDialog = null;
    Hashtable colorOptions = null;

    EditorApplication application;

    /**
     * Cleared before each show and set to true by the dialog only after validateInput passes;
     * showEditor returns it.
     */
    boolean accepted = false;
    /**
     * Taken from the application's advanced-mode flag when the dialog is built; tabbedPane is
     * created only when this is true.
     */
    boolean advancedAvailable = false;
    Hashtable attributes;
    JTabbedPane tabbedPane;
    AttributePanel advancedPanel;

    public HorizontalRuleEditor() {
        super();
    }

    /**
     * Needs the "application", "attributes", "frame" and "langbase" properties set beforehand.
     * Returns true when the user confirmed valid input, after the fields have been written back
     * into the attributes table. Because the dialog is modal, dialog.show() blocks until the
     * dialog disposes itself.
     */
    public boolean showEditor() {
        application = (EditorApplication) getProperty("application");
        attributes = (Hashtable) getProperty("attributes");

        // The dialog is built once and reused. Its constructor also creates sizeSpinner, so this
        // must run before the spinner is used below. On later calls the advanced tab gets a panel
        // on this call's attributes.
        if (dialog == null) {
            // The constructor reads "application" and "langbase" through getProperty and, in
            // advanced mode, builds an AttributePanel on the editor's attributes, so those
            // attributes must be fetched before this point.
            dialog = new HorizontalRuleDialog(this,
                    (java.awt.Frame) getProperty("frame"),
                    ((LangBase) getProperty("langbase")).getString("HRPT"));
        } else if (advancedPanel != null) {
            advancedPanel = new AttributePanel(application, attributes, "hr");
            advancedPanel.setPreferredSize(new Dimension(250, 100));
            advancedPanel.addKeyListener(dialog);
            // Tab index 1 is the advanced tab, the second one added in buildAdvancedLayout.
            tabbedPane.setComponentAt(1, advancedPanel);
        }

        dialog.setVisible(false);

        CustomDialogUtil.centerOnComponent((java.awt.Frame) getProperty("frame"), dialog);

        // A width containing "%" selects percent (index 0) and drops its last character, so "50%"
        // shows 50. Any other width selects pixels (index 1), so "300" shows 300. A missing or
        // empty width shows 100 percent.
        String width = (String) attributes.get("width");
        if (width == null || width.equals("")) {
            widthField.setText("100");
            widthUnitBox.setSelectedIndex(0);
        } else {
            if (width.indexOf("%") == -1) {
                widthUnitBox.setSelectedIndex(1);
                widthField.setText(width);
            } else {
                widthUnitBox.setSelectedIndex(0);
                widthField.setText(width.substring(0, width.length() - 1));
            }
        }

        String size = (String) attributes.get("size");
        if (size == null) {
            sizeSpinner.setValue("2");
        } else {
            // SpinnerListModel rejects a value that is not in its list, so a size such as "0" or
            // "200" falls back to the default "2".
            try {
                sizeSpinner.setValue(size);
            } catch (Exception e) {
                sizeSpinner.setValue("2");
            }
        }
        String alignTemp = (String) attributes.get("align");

        // These indexes follow the item order of alignBox built in createStandardPanel: default,
        // left, center, right. An unknown value shows default.
        if (alignTemp == null) {
            alignBox.setSelectedIndex(0);
        } else {
            if (alignTemp.equals("left")) {
                alignBox.setSelectedIndex(1);
            } else if (alignTemp.equals("center")) {
                alignBox.setSelectedIndex(2);
            } else if (alignTemp.equals("right")) {
                alignBox.setSelectedIndex(3);
            } else {
                alignBox.setSelectedIndex(0);
            }
        }

        String noshadeTemp = (String) attributes.get("noshade");

        // The presence of the key alone, whatever its value, checks the box.
        if (noshadeTemp == null) {
            noshadeBox.setSelected(false);
        } else {
            noshadeBox.setSelected(true);
        }


        // accepted is cleared first so that an earlier OK does not carry over. show() returns only
        // after the dialog disposes itself.
        accepted = false;
        dialog.show();

        if (accepted) {

            // width
            if (!widthField.getText().equals("")) {
                // An empty width field skips this whole block and leaves the attribute as it was.
                // Percent 100 counts as the default: with no width set it adds nothing, and with
                // one set it stores "". Any other percent, such as 75, is stored as "75%".
                if (widthUnitBox.getSelectedIndex() == 0 && attributes.get("width") == null) {
                    // % and null -> set it
                    if (!widthField.getText().equals("100")) {
                        attributes.put("width", new String(widthField.getText() + "%"));
                    }
                } else if (widthUnitBox.getSelectedIndex() == 0 && attributes.get("width") != null) {
                    // % and not null -> set it, or clear it for 100
                    if (!widthField.getText().equals("100")) {
                        attributes.put("width", new String(widthField.getText() + "%"));
                    } else {
                        attributes.put("width", "");
                    }

                } else if (widthUnitBox.getSelectedIndex() == 1) {
                    // px
                    attributes.put("width", new String(widthField.getText()));
                } else {
                    // %, nur 100 und ist schon
                    attributes.put("width", "");
                }
            }

            // A size of "" or the default "2" drops the attribute; any other value, such as "5",
            // is stored as "5".
            if (((String) sizeSpinner.getValue()).equals("") || ((String) sizeSpinner.getValue()).equals("2")) {
                attributes.remove("size");
            } else {
                attributes.put("size", (String) sizeSpinner.getValue());
            }

            String alignAttributeValue = null;
            // Maps the alignBox index back to an attribute value, in the same order used when the
            // box was loaded.
            switch (alignBox.getSelectedIndex()) {
                case 0:
                    alignAttributeValue = "default";
                    break;
                case 1:
                    alignAttributeValue = "left";
                    break;
                case 2:
                    alignAttributeValue = "center";
                    break;
                case 3:
                    alignAttributeValue = "right";
                    break;
            }
            if (alignAttributeValue.equals("default") && !attributes.contains("align")) {
                attributes.remove("align");
            } else {
                attributes.put("align", alignAttributeValue);
            }

            // When checked, the key is stored with its own name as the value.
            if (noshadeBox.isSelected()) {
                attributes.put("noshade", "noshade");
            } else {
                // The key is removed when it is present.
                if (attributes.containsKey("noshade")) {
                    attributes.remove("noshade");
                }
            }

        }
        return accepted;
    }

    /**
     * Modal dialog that listens to its own buttons and to key presses on each input control. It
     * reads and writes the editor's fields and attributes directly, so it must be built after
     * showEditor has set the editor's application and attributes.
     */
    static class HorizontalRuleDialog extends JDialog implements ActionListener, KeyListener {
        JButton okButton;
        JButton cancelButton;
        final HorizontalRuleEditor editor;

        HorizontalRuleDialog(HorizontalRuleEditor editor, Frame parent, String title) {
            // The true argument makes the dialog modal, which lets showEditor block on show().
            super(parent, title, true);
            this.editor = editor;
            okButton = null;
            cancelButton = null;
            addWindowListener(new DialogWindowListener(this));
            addKeyListener(this);

            // Spinnermodel erzeugen

            Vector sizeValues = new Vector();
            // Index 0 holds "" for no size, followed by "1" to "100": 101 entries, all Strings.
            // This is why the casts of getValue to String elsewhere hold.
            sizeValues.add(0, new String(""));
            for (int i = 1; i < (editor.maxPercent + 1); i++) {
                sizeValues.add(i, new Integer(i).toString());
            }
            // The spinner is created here, before the key listener is added to it and before
            // createStandardPanel places it in the layout.
            editor.sizeSpinner = new JSpinner(new SpinnerListModel(sizeValues));


            // Create the buttons and add the listeners
            okButton = new JButton("   " + ((LangBase) editor.getProperty("langbase")).getString("BTN_OK") + "   ");
            cancelButton = new JButton("   " + ((LangBase) editor.getProperty("langbase")).getString("BTN_CANCEL") + "   ");
            // The button labels are padded with three spaces on each side, so actionPerformed
            // trims the action command before comparing it with the label.
            okButton.addActionListener(this);
            cancelButton.addActionListener(this);
            okButton.addKeyListener(this);
            cancelButton.addKeyListener(this);

            // Each input control forwards its key presses here, so Escape and Enter work whichever
            // control has focus.
            editor.widthField.addKeyListener(this);
            editor.widthUnitBox.addKeyListener(this);
            editor.alignBox.addKeyListener(this);
            editor.noshadeBox.addKeyListener(this);
            editor.sizeSpinner.addKeyListener(this);

            // Check if the advanced panel should be built
            editor.advancedAvailable = ((EditorApplication) editor.getProperty("application")).isAdvancedModeEnabled();

            // If building the advanced layout throws, the dialog falls back to the single standard
            // panel. In that case createStandardPanel may run a second time.
            if (editor.advancedAvailable) {
                try {
                    buildAdvancedLayout();
                } catch (Exception e) {
                    System.out.println("DTD is null, cannot create AdvanceDialog");
                    e.printStackTrace();
                    buildSimpleLayout();
                }
            } else {
                buildSimpleLayout();
            }

            // pack sizes the dialog to the preferred sizes of the chosen layout before resizing is
            // turned off.
            pack();
            setResizable(false);
        }

        private void buildSimpleLayout() {
            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(createStandardPanel(), BorderLayout.CENTER);
            getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
        }

        /**
         * Puts the standard panel and an AttributePanel on the editor's attributes into a tabbed
         * pane with its tabs at the bottom. The advanced tab is index 1, which showEditor relies
         * on when it swaps in a new panel.
         */
        private void buildAdvancedLayout() {
            getContentPane().setLayout(new BorderLayout());
            JPanel standardPanel = createStandardPanel();
            standardPanel.setBorder(BorderFactory.createEmptyBorder(0, 30, 0, 0));
            editor.tabbedPane = new JTabbedPane(editor.tabPlacement);
            JPanel advancedPanel = null;

            editor.advancedPanel = new AttributePanel(editor.application, editor.attributes, "hr");
            editor.tabbedPane.addTab(((LangBase) editor.getProperty("langbase")).getString("STD_PNL"), standardPanel);
            editor.tabbedPane.addTab(((LangBase) editor.getProperty("langbase")).getString("ADV_PNL"), editor.advancedPanel);
            editor.advancedPanel.setPreferredSize(standardPanel.getPreferredSize());
            // Switching tabs copies values between the fields and the attributes table through
            // TabChangeListener.
            editor.tabbedPane.addChangeListener(new TabChangeListener(this));

            getContentPane().add(editor.tabbedPane, BorderLayout.CENTER);
            getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);

            // Groesse 250 x 100

            editor.advancedPanel.setPreferredSize(new Dimension(250, 100));
            // Key presses on the advanced panel and on the tab strip also reach keyPressed.
            editor.advancedPanel.addKeyListener(this);
            editor.tabbedPane.addKeyListener(this);

            // Fokus-Strategie
            setFocusTraversalPolicy(new DialogFocusPolicy(this));
        }

        /**
         * Lays out four rows in a GridBagLayout, where each label takes one cell and its control
         * ends the row with REMAINDER. A single constraints object is reused, so each setting
         * changed for one component carries over to the next until it is reset.
         */
        JPanel createStandardPanel() {
            JPanel mainPanel = new JPanel();

            // Erzeuge die Boxen
            editor.widthUnitBox.removeAllItems();
            // Clearing both boxes first keeps their items from doubling when the panel is built a
            // second time after a failed advanced layout.
            editor.alignBox.removeAllItems();
            editor.widthUnitBox.addItem(((LangBase) editor.getProperty("langbase")).getString("PC"));
            editor.widthUnitBox.addItem(((LangBase) editor.getProperty("langbase")).getString("PX"));
            editor.widthUnitBox.setSelectedIndex(0);

            // This item order fixes the indexes used in showEditor and loadFromAttributes: 0
            // default, 1 left, 2 center, 3 right. Only the default item is localized, which is why
            // saveToAttributes compares against the same DF string.
            editor.alignBox.addItem(((LangBase) editor.getProperty("langbase")).getString("DF"));
            editor.alignBox.addItem("left");
            editor.alignBox.addItem("center");
            editor.alignBox.addItem("right");
            editor.alignBox.setSelectedIndex(0);

            GridBagLayout layout = new GridBagLayout();
            GridBagConstraints constraints = new GridBagConstraints();
            mainPanel.setLayout(layout);

            JLabel widthLabel = new JLabel(((LangBase) editor.getProperty("langbase")).getString("HR_WDT"));
            constraints.anchor = GridBagConstraints.WEST;
            constraints.insets = new Insets(3, 3, 3, 0);
            constraints.weightx = 0.0;
            constraints.gridwidth = 1;
            layout.setConstraints(widthLabel, constraints);
            mainPanel.add(widthLabel);

            // Left-aligned with a 4-pixel horizontal gap and no vertical gap, so each field and
            // its companion sit side by side in one row.
            FlowLayout flowLayout = new FlowLayout(FlowLayout.LEFT);
            flowLayout.setHgap(4);
            flowLayout.setVgap(0);
            constraints.weightx = 1.0;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            JPanel widthPanel = new JPanel(flowLayout);
            widthPanel.add(editor.widthField);
            widthPanel.add(editor.widthUnitBox);
            layout.setConstraints(widthPanel, constraints);
            mainPanel.add(widthPanel);

            JLabel sizeLabel = new JLabel(((LangBase) editor.getProperty("langbase")).getString("SIZE"));
            constraints.insets = new Insets(1, 3, 3, 0);
            constraints.weightx = 0.0;
            constraints.gridwidth = 1;
            layout.setConstraints(sizeLabel, constraints);
            mainPanel.add(sizeLabel);

            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.weightx = 1.0;
            JPanel sizePanel = new JPanel(flowLayout);

            // Adjust the editor of the spinner, so that it doesn't show too much
            // text.

            JFormattedTextField ftf = findSpinnerTextField(editor.sizeSpinner);
            // Narrows the spinner's text to two columns and right-aligns the number. This is
            // skipped when the spinner uses a non-default editor.
            if (ftf != null) {
                ftf.setColumns(2);
                ftf.setHorizontalAlignment(JTextField.RIGHT);
            }
            sizePanel.add(editor.sizeSpinner);

            layout.setConstraints(sizePanel, constraints);
            mainPanel.add(sizePanel);

            JLabel alignLabel = new JLabel(((LangBase) editor.getProperty("langbase")).getString("HR_ALIGN"));
            constraints.insets = new Insets(1, 3, 2, 0);
            // From here on, fill NONE keeps alignBox and noshadeBox at their natural width.
            constraints.fill = GridBagConstraints.NONE;
            constraints.weightx = 0.0;
            constraints.gridwidth = 1;
            layout.setConstraints(alignLabel, constraints);
            mainPanel.add(alignLabel);

            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.weightx = 0.0;
            constraints.insets = new Insets(0, 7, 0, 0);
            layout.setConstraints(editor.alignBox, constraints);
            mainPanel.add(editor.alignBox);

            editor.noshadeBox.setText(((LangBase) editor.getProperty("langbase")).getString("HR_NOSHADE"));
            constraints.insets = new Insets(3, 3, 3, 0);
            layout.setConstraints(editor.noshadeBox, constraints);
            mainPanel.add(editor.noshadeBox);

            return mainPanel;
        }

        /**
         * Uses the OK and Cancel buttons built in the constructor, so it must run after they
         * exist.
         */
        JPanel createButtonPanel() {
            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
            buttonPanel.add(okButton);
            buttonPanel.add(cancelButton);

            return buttonPanel;
        }

        // Returns the text field of the spinner's default editor, or null
        // for any other editor type.

        JFormattedTextField findSpinnerTextField(JSpinner spinner) {
            JComponent editor = spinner.getEditor();
            if (editor instanceof JSpinner.DefaultEditor) {
                return ((JSpinner.DefaultEditor) editor).getTextField();
            } else {
                System.err.println("Unexpected editor type: "
                        + spinner.getEditor().getClass()
                        + " isn't a descendant of DefaultEditor");
                return null;
            }
        }

        /**
         * The command is the padded button label. It and the localized labels are both trimmed,
         * then compared ignoring case. On the advanced tab, the pending table edit is committed
         * and the fields are reloaded first, so validation sees those edits. Invalid input keeps
         * the dialog open.
         */
        public void actionPerformed(ActionEvent e) {
            String action = new String(e.getActionCommand()).trim();
            final String ok = new String(((LangBase) editor.getProperty("langbase")).getString("BTN_OK"));
            final String cancel = new String(((LangBase) editor.getProperty("langbase")).getString("BTN_CANCEL"));
            final String langbase_ok = ok.trim();
            final String langbase_cancel = cancel.trim();


            if (action.equalsIgnoreCase(langbase_ok)) {
                // check if there is an advancedPanel
                if ((editor.advancedPanel != null) && (editor.tabbedPane != null) && editor.tabbedPane.getSelectedIndex() != 0) {
                    editor.advancedPanel.stopEditing();
                    loadFromAttributes();
                }
                if (validateInput()) {
                    editor.accepted = true;
                    dispose();
                }
            } else if (action.equalsIgnoreCase(langbase_cancel)) {
                dispose();
            }
        }

        /**
         * Escape always closes without accepting, and Enter on Cancel closes as well. Enter
         * anywhere else syncs from the advanced tab the way OK does, then closes in every case,
         * with accepted true only when validateInput passed.
         */
        public void keyPressed(KeyEvent keyEvent) {
            if (keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE) {
                dispose();
            } else if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER) {
                if (keyEvent.getComponent().equals(cancelButton)) {
                    dispose();

                } // check if there is an advancedPanel
                else {
                    if ((editor.advancedPanel != null) && (editor.tabbedPane != null) && editor.tabbedPane.getSelectedIndex() != 0) {
                        editor.advancedPanel.stopEditing();
                        loadFromAttributes();
                    }
                    if (validateInput()) {
                        editor.accepted = true;
                    } else {
                        editor.accepted = false;
                    }
                    dispose();
                }
            }
        }

        /**
         * Copies the standard fields into the attributes table. Unlike the write-back in
         * showEditor, it always stores width and size, for example percent 100 as "100%" and an
         * empty size as "". When the box is unchecked it stores noshade as "".
         */
        void saveToAttributes() {
            if (editor.attributes == null) {
                return;
            }

            if (editor.widthUnitBox.getSelectedIndex() == 0)
            // pc
            {
                editor.attributes.put("width", new StringBuffer().append(editor.widthField.getText()).append("%").toString());
            } else {
                editor.attributes.put("width", editor.widthField.getText());
            }

            // Size Attribute saven!!!!

            editor.attributes.put("size", editor.sizeSpinner.getValue().toString());

            // The default item is recognized by its localized DF label, fetched here through the
            // application's LangBase.
            if (!((String) editor.alignBox.getSelectedItem()).equals(editor.application.getLangBase().getString("DF"))) {
                // kein Default ausgewählt
                editor.attributes.put("align", (String) editor.alignBox.getSelectedItem());
            } else {
                editor.attributes.remove("align");
            }

            if (editor.noshadeBox.isSelected()) {
                editor.attributes.put("noshade", "noshade");
            } else {
                editor.attributes.put("noshade", "");
            }

        }

        /**
         * The reverse of saveToAttributes: fills the fields from the table. A missing width clears
         * the field, a missing size selects "" in the spinner, and a size not in the spinner list
         * falls back to "2".
         */
        void loadFromAttributes() {
            if (editor.attributes == null) {
                return;
            }
            String width = null;

            width = (String) editor.attributes.get("width");

            // A width containing "%" is treated as percent with its last character dropped, so
            // "40%" gives 40. Anything else is treated as pixels, such as "200".
            if (width != null) {


                // wieder ein pc-Kram !!
                if (((String) editor.attributes.get("width")).indexOf("%") == -1) {
                    editor.widthUnitBox.setSelectedIndex(1);
                    editor.widthField.setText((String) editor.attributes.get("width"));
                } else {
                    editor.widthUnitBox.setSelectedIndex(0);
                    editor.widthField.setText(width.substring(0, width.length() - 1));
                }

            } else {
                editor.widthField.setText("");
            }

            String size = null;

            size = (String) editor.attributes.get("size");

            if (size != null) {

                // Hier wieder ein Size-Kram!!!

                try {
                    editor.sizeSpinner.setValue((String) editor.attributes.get("size"));
                } catch (IllegalArgumentException e) {
                    editor.sizeSpinner.setValue("2");
                }

            } else {
                editor.sizeSpinner.setValue("");
            }

            String align = null;

            align = (String) editor.attributes.get("align");

            // An align value other than left, center or right leaves alignBox as it was.
            if (align != null) {

                if (align.equals("left")) {
                    editor.alignBox.setSelectedIndex(1);
                } else if (align.equals("center")) {
                    editor.alignBox.setSelectedIndex(2);
                } else if (align.equals("right")) {
                    editor.alignBox.setSelectedIndex(3);
                }
            } else {
                editor.alignBox.setSelectedIndex(0);
            }

            String noshade = null;

            noshade = (String) editor.attributes.get("noshade");

            // Only the value "noshade" changes the box, checking it. A value of "" or a missing
            // key leaves the box in its current state.
            if (noshade != null) {
                // Wenn noshade da ist, so kann es nur "noshade" oder ""

                if (noshade.equals("noshade")) {
                    editor.noshadeBox.setSelected(true);
                }
            }
        }

        public void keyReleased(KeyEvent keyEvent) {
        }

        public void keyTyped(KeyEvent keyEvent) {
        }

        /**
         * Accepts a width that parses as an int: 0 to maxPercent for percent, and above 0 for
         * pixels. For example, 150 percent and 0 pixels are both rejected. A non-number such as
         * "abc" fails first with the WV message. Each failure shows an ErrorDialog titled with WTL
         * and returns false.
         */
        private boolean validateInput() {
            Integer widthAsInt = null;

            try {
                widthAsInt = Integer.valueOf(editor.widthField.getText());
            } catch (NumberFormatException nfe) {
                editor.errorDialog = new ErrorDialog((EditorApplication) editor.getProperty("application"), ((LangBase) editor.getProperty("langbase")).getString("WTL"), ((LangBase) editor.getProperty("langbase")).getString("WV"));
                editor.errorDialog.show();
                return false;
            }

            // Size-Formaterror abfangen !
            // Das ist eigentlich ueberfluessig, durch Spinnerfield!

            try {
                Integer sizeAsInt = new Integer((String) editor.sizeSpinner.getValue());
            } catch (NumberFormatException nfe) {
                // !!!Fehler!!!
            }

            // widthAsInt is non-null here, because a parse failure has already returned.
            if (editor.widthUnitBox.getSelectedIndex() == 0) {
                if (widthAsInt.intValue() > editor.maxPercent || widthAsInt.intValue() < 0) {
                    editor.errorDialog = new ErrorDialog((EditorApplication) editor.getProperty("application"), ((LangBase) editor.getProperty("langbase")).getString("WTL"), ((LangBase) editor.getProperty("langbase")).getString("WLIP"));
                    editor.errorDialog.show();
                    return false;
                }
            } else {
                if (widthAsInt.intValue() <= 0) {
                    editor.errorDialog = new ErrorDialog((EditorApplication) editor.getProperty("application"), ((LangBase) editor.getProperty("langbase")).getString("WTL"), ((LangBase) editor.getProperty("langbase")).getString("WP"));
                    editor.errorDialog.show();
                    return false;
                }

            }
            return true;
        }

        /**
         * Keeps the standard fields and the shared table in step. Moving to the advanced tab
         * writes the fields into the table; returning to the standard tab commits the panel's
         * current edit and reads the table back into the fields.
         */
        class TabChangeListener
                implements ChangeListener {
            private HorizontalRuleDialog dialog;

            TabChangeListener(HorizontalRuleDialog hrDialog) {
                dialog = hrDialog;
            }

            public void stateChanged(javax.swing.event.ChangeEvent changeEvent) {
                if (((JTabbedPane) changeEvent.getSource()).getSelectedIndex() == 0) {
                    // enter the standard tab
                    editor.advancedPanel.stopEditing();
                    dialog.loadFromAttributes();
                } else {
                    // enter the advanced tab
                    dialog.saveToAttributes();
                }
            }
        }

        /**
         * Mouse handler for a ColorPanel button: it opens the application's color chooser just
         * below the button and stores the chosen color on the button.
         */
        protected static class ColorButtonListener extends MouseAdapter {
            ColorPanel colorButton;
            Color fillColor;
            String colorName;
            Object colorValue;
            String label;
            Point location;
            private final HorizontalRuleDialog dialog;

            public ColorButtonListener(HorizontalRuleDialog hrDialog, ColorPanel colorButton) {
                dialog = hrDialog;
                fillColor = new Color(0xffffff);
                colorName = null;
                colorValue = null;
                label = null;
                location = new Point();

                this.colorButton = colorButton;
            }

            public void mouseReleased(MouseEvent e) {
                colorButton.mouseExited(null);
                location.x = colorButton.getLocationOnScreen().x;
                // The chooser's location is the button's lower-left corner in screen coordinates.
                location.y = colorButton.getLocationOnScreen().y + colorButton.getSize().height;
                Object colorObject = colorButton.getColor();

                // A String color is swapped for the application's automatic color before it is
                // passed to the chooser.
                if (colorObject instanceof String) {
                    colorObject = dialog.editor.application.getColorSettings().getAutomaticColor();
                }

                // Sicher, nicht schoen!

                if (dialog.editor.colorDialog == null) {
                    // The chooser is created once and cached on the editor, so later clicks reuse
                    // it with fresh properties.
                    dialog.editor.colorDialog = dialog.editor.application.getBeanFactory().createColorChooser(dialog.editor.colorOptions);
                }
                dialog.editor.colorDialog.setProperty("location", location);
                dialog.editor.colorDialog.setProperty("standardcolors", dialog.editor.application.getStandardColors());
                dialog.editor.colorDialog.setProperty("customcolors", dialog.editor.application.getCustomColors());
                dialog.editor.colorDialog.setProperty("automaticcolorenabled", Boolean.TRUE);
                dialog.editor.colorDialog.setProperty("customcolorsonly", dialog.editor.application.isCustomColorsOnly());
                dialog.editor.colorDialog.setProperty("color", colorObject);
                if ((dialog.editor.colorDialog != null) && dialog.editor.colorDialog.showEditor()) {
                    Object color = dialog.editor.colorDialog.getProperty("color");
                    // A null result from the chooser is stored on the button as the "Automatic"
                    // marker.
                    colorButton.setColor((color != null) ? color : "Automatic");
                }
                // Unless the application allows only custom colors, the chooser's custom colors
                // are saved back to the application after every click.
                if (!dialog.editor.application.isCustomColorsOnly()) {
                    dialog.editor.application.setCustomColors((Vector) dialog.editor.colorDialog.getProperty("customcolors"));
                }
            }
        }
    }
}
