/*
 * Edits the width, size, align and noshade entries of an attribute table through a modal dialog.
 * showDialog reads the application, attribute table, frame and language properties, builds the
 * inner HrDialog on first use, loads the table into the shared widgets and blocks on show().
 * HrDialog's button and key handlers validate the input and set the outer accepted flag before
 * disposing, after which showDialog writes the widget values back into the same table. When an
 * advanced tab exists, TabChangeListener copies values between the widgets and the table so the
 * AttributeEditor and the standard panel stay in step. ColorMouseAdapter opens a shared color
 * chooser under a ColorButton.
 */
package com.dallator.eop.bean.dialog;

import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.attribute.AttributeEditor;
import com.dallator.eop.bean.attribute.MessageDialog;
import com.dallator.eop.bean.attribute.ColorButton;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.DefaultFocusTraversalPolicy;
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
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
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A CustomBean whose inputs come through getProperty keys "application", "attributes", "frame" and
 * "langbase", and whose result is the in-place edit of the attribute table.
 */
public class HrDialogEditor
extends CustomBean
{
    // Constants

    final int fieldWidth = 4;
    /**
     * Used as the width and size rows' horizontal gap (plus one) and, minus one, as the bottom
     * inset of the align label.
     */
    final int spacing = 3;
    /**
     * Inset in pixels around most labels and the noshade check box.
     */
    final int margin = 3;
    /**
     * Upper bound that validateInput allows for a percent width.
     */
    final int maxSize = 100;

    // Attributes

    protected HrDialog dialog = null;
    /**
     * Replaced by each failed check in validateInput.
     */
    protected MessageDialog errorDialog = null; // for errorchecking
    /**
     * Index 0 is percent and index 1 is pixels; buildStandardPanel adds the items in that order
     * and all width mappings rely on it.
     */
    JComboBox widthUnit = new JComboBox();
    /**
     * Holds the width number only, without a percent sign.
     */
    JTextField widthField = new JTextField("",4);
    /**
     * Stays null until the HrDialog constructor creates it, so showDialog must build the dialog
     * before it touches this spinner.
     */
    JSpinner sizeSpinner = null;
    /**
     * Index 0 is the localized default, then left, center and right; showDialog and loadValues map
     * attribute values to these indexes.
     */
    JComboBox alignCombo = new JComboBox();
    JCheckBox noShadeCheck = new JCheckBox();

    // the color dialog
    CustomBean colorDialog = null;
    /**
     * Handed to the chooser factory when ColorMouseAdapter first creates the color dialog.
     */
    Hashtable colorProperties = null;
    // reference to application
    EditorSettings application;

    /**
     * Reset before each show and set to true only by the OK button or Enter after validateInput
     * passes; showDialog reads it once show returns.
     */
    boolean accepted = false;

    /**
     * The table being edited; it is fetched again on every showDialog call and changed in place.
     */
    Hashtable attributes;
    /**
     * Built only by buildAdvancedLayout, so it stays null with the simple layout.
     */
    JTabbedPane tabs;
    /**
     * Null with the simple layout; the OK and Enter handlers test it before syncing from the
     * advanced tab.
     */
    AttributeEditor advancedPanel;
    /**
     * Set in the HrDialog constructor from the application's isCacheEnabled.
     */
    boolean advancedAvailable = false;

		/**
		 * Returns true only when the user confirmed with input that passed validateInput, and only
		 * then applies the mapping below; switching to the advanced tab writes to the table even
		 * if the dialog is later cancelled.
		 */
		@Override
		public boolean showDialog ()
    {
        // Read on every call because the inner classes use this field.
        application = (EditorSettings) getProperty ("application");

        // Must be non-null: the width lookup below calls get on it without a check. It is read
        // before the dialog is built because buildAdvancedLayout passes it to the AttributeEditor.
        attributes = (Hashtable) getProperty ("attributes");

        // BUILD THE DIALOG HERE

        // get the dialog; a reused one gets an advanced tab on this call's attributes
        if (dialog == null)
        {
            // Only the first call constructs the dialog, which also creates the spinner and fills
            // the combo boxes; later calls reuse it and its widgets.
            dialog = new HrDialog ((Frame) getProperty ("frame"), ((LangBase) getProperty ("langbase")).getString("HRPT"));
        }
        else if (advancedPanel != null)
        {
            // The new panel replaces tab index 1, so the advanced tab must remain the second tab;
            // the key listener is added again because this is a new component.
            advancedPanel = new AttributeEditor (application, attributes, "hr");
            advancedPanel.setPreferredSize (new Dimension (250, 100));
            advancedPanel.addKeyListener(dialog);
            tabs.setComponentAt (1, advancedPanel);
        }

        // move the dialog to the right position
        dialog.setVisible (false);
        // Positioned relative to the frame property before it is shown.
        CustomDialogUtil.centerOnComponent ((Frame) getProperty ("frame"), dialog);

        // fill in the current attributes
        String attributeValue;
        attributeValue = (String) attributes.get ("width");
        // With no width, or the empty width stored for 100 percent, the field shows 100 percent.
        // The mapping below relies on this when it skips writing an unchanged "100".
        if (attributeValue == null || attributeValue.equals("")) {
            widthField.setText ("100");
            widthUnit.setSelectedIndex (0);         // set % per default
        } else {
            // A value without a percent sign is taken as pixels verbatim, so "200" gives field 200
            // with unit pixels.
            if (attributeValue.indexOf ("%") == -1) {
                widthUnit.setSelectedIndex (1);     // set px
                widthField.setText (attributeValue);
            } else {
                // The last character is dropped, so "50%" gives field 50 with unit percent.
                widthUnit.setSelectedIndex (0);         // set %
                widthField.setText
                (attributeValue.substring (0, attributeValue.length() - 1));
            }
        }

        // The spinner only holds "" and "1" to "100", so a value such as "150" makes setValue
        // throw and the catch falls back to "2".
        attributeValue = (String) attributes.get ("size");
        if (attributeValue == null) {
            sizeSpinner.setValue ( "2" );
        } else  {
            try { sizeSpinner.setValue (attributeValue); }
            catch (Exception ex) { sizeSpinner.setValue("2"); }
        }

        // Comparison is case-sensitive, so "LEFT" is shown as the default entry just like an
        // unknown value.
        attributeValue = (String) attributes.get ("align");
        if (attributeValue == null) {
            alignCombo.setSelectedIndex (0);
        } else if (attributeValue.equals ("left")) {
            alignCombo.setSelectedIndex (1);
        } else if (attributeValue.equals ("center")) {
            alignCombo.setSelectedIndex (2);
        } else if (attributeValue.equals ("right")) {
            alignCombo.setSelectedIndex (3);
        } else { // unknown value
            alignCombo.setSelectedIndex (0);
        }
        // Any value, even the empty string, checks the box; only a missing key leaves it cleared.
        attributeValue = (String) attributes.get ("noshade");
        if (attributeValue == null)
        {
            noShadeCheck.setSelected (false);
        }
        else {
            noShadeCheck.setSelected (true);
        }

        // Closing by the window button, Escape or Cancel never sets the flag, so those paths
        // return false.
        accepted = false;
        // The dialog was built modal, so this returns only after one of the handlers disposes it.
        dialog.show(); // blocking call


        // SET THE MAPPINGS HERE
        if (accepted)
        {
            // An empty field leaves the stored width as it was.
            if (widthField.getText().equals("") == false) {

                // No stored width and a percent unit: a typed 100 stays unset because it is the
                // default, while 50 is stored as "50%".
                if ((widthUnit.getSelectedIndex() == 0) &&
                    (attributes.get("width") == null))  {

                    if (widthField.getText().equals("100") == false) {
                        attributes.put ("width", new String(widthField.getText() + "%"));
                    }

                } else if ( (widthUnit.getSelectedIndex() == 0) &&
                            (attributes.get("width") != null) &&
                            (attributes.get("width").toString().equals("100%") == false))  {

                    // A stored width other than "100%" with a percent unit: typing 100 stores the
                    // empty string, which the loading code above reads back as 100 percent; for
                    // example stored "75%" and typed 100 gives "".
                    if (widthField.getText().equals("100") == false) {
                        attributes.put ("width", new String(widthField.getText() + "%"));
                    }
                    else  {
                        attributes.put ("width", "");
                    }
                } else  {

                    // Pixels are stored verbatim, so typed 300 becomes "300"; a percent value
                    // reaching here, such as stored "100%" with typed 100, is rewritten with its
                    // percent sign.
                    if (widthUnit.getSelectedIndex() == 1) {
                        attributes.put ("width", new String(widthField.getText()));
                    }
                    else
                    {
                        attributes.put ("width", new String(widthField.getText() + "%"));
                    }
                }
            }
            // The blank first list entry and the default "2" both remove the size key; any other
            // entry such as "5" is stored. The casts hold because the list model contains only
            // strings.
            if ((((String)sizeSpinner.getValue()).equals("")) ||
                (((String)sizeSpinner.getValue()).equals("2")) )
            {
                attributes.remove("size");
            }
            else  {
                attributes.put("size", (String)sizeSpinner.getValue());
            }

            String alignValue = null;
            // Turns the combo index back into the attribute word, in the same order
            // buildStandardPanel adds the items.
            switch (alignCombo.getSelectedIndex())
            {
                case 0: {
                    alignValue = "default";
                    break;
                }
                case 1: {
                    alignValue = "left";
                    break;
                }
                case 2: {
                    alignValue = "center";
                    break;
                }
                case 3: {
                    alignValue = "right";
                    break;
                }
            }
            if (alignValue.equals("default") && !attributes.contains("align"))
            { // remove if existing
                attributes.remove ("align");
            }
            else  {
                // A named choice is stored as the lowercase word shown in the combo.
                attributes.put ("align", alignValue);
            }

            // When checked, "noshade" is used as both key and value; when unchecked, the key is
            // removed so no empty entry stays behind.
            if (noShadeCheck.isSelected()) {
                attributes.put ("noshade", "noshade");
            }
            else  {
                // remove the noshade attribute if present
                if (attributes.containsKey("noshade")) attributes.remove("noshade");
            }
        }

        // False whenever the dialog closed without passing validation through OK or Enter.
        return accepted;
    }


    //-----------------------------------------------------------------------------


    class HrDialog
        extends JDialog
        implements ActionListener, KeyListener
    {
        /**
         * The OK button; its padded label is trimmed back in actionPerformed.
         */
        JButton okButton = null;
        JButton cancelButton = null;

        /**
         * Builds the modal dialog: it creates the size spinner, registers itself as key listener
         * on every input so Enter and Escape work from any field, then picks the tabbed or the
         * simple layout.
         */
        HrDialog (Frame frame, String title)
        {
            // The true argument makes the dialog modal, which is what lets show() in showDialog
            // block.
            super (frame, title, true);

            // Disposing here without touching accepted makes a window close count as cancel.
            addWindowListener(new WindowAdapter() {
                @Override
                                public void windowClosing(WindowEvent e) {
                                    HrDialog.this.dispose();
                                }
                            });

            // create a SpinnerListModel with size attribute value set
            addKeyListener(this);
            // Entry 0 is the empty string, followed by "1" to "100", giving 101 string entries;
            // each add index equals the current size.
            Vector v = new Vector();
            v.add(0,new String(""));
            for (int i=1; i<101; i++)
            {
                v.add(i,new Integer(i).toString());
            }
            sizeSpinner = new JSpinner(new SpinnerListModel(v));

            // The labels are padded with three spaces on each side; actionPerformed trims the
            // action command, which a JButton takes from its label, before comparing.
            okButton= new JButton("   "+((LangBase) getProperty ("langbase")).getString("BTN_OK")+"   ");
            cancelButton= new JButton("   "+((LangBase) getProperty ("langbase")).getString("BTN_CANCEL")+"   ");

            okButton.addActionListener(this);
            cancelButton.addActionListener(this);
            okButton.addKeyListener(this);
            cancelButton.addKeyListener(this);
            // The widgets are outer fields and the dialog is built once, so each gets this
            // listener once.
            widthField.addKeyListener(this);
            widthUnit.addKeyListener(this);
            alignCombo.addKeyListener(this);
            noShadeCheck.addKeyListener(this);
            // A JSpinner over a SpinnerListModel uses a list editor derived from DefaultEditor, so
            // a text field is found here.
            findSpinnerTextField(sizeSpinner).addKeyListener(this);

            // The advanced tab is offered only when the application reports its cache enabled; if
            // building it throws, the simple layout is used instead.
            advancedAvailable = ((EditorSettings)getProperty("application")).isCacheEnabled();
            if (advancedAvailable) {
                try
                {
                    buildAdvancedLayout();
                } catch (Exception e) {
                    System.out.println ("DTD is null, cannot create AdvanceDialog");
                    e.printStackTrace();
                    buildSimpleLayout();
                }
            } else  {
                buildSimpleLayout();
            }

            // Sizes the dialog to its preferred layout, then fixes that size.
            pack();
            setResizable(false);
        }

        /**
         * Standard panel in the center and buttons at the bottom; tabs and advancedPanel stay
         * null, so the OK and Enter handlers skip their advanced-tab sync.
         */
        private void buildSimpleLayout()
        {
            getContentPane().setLayout (new BorderLayout());
            getContentPane().add (buildStandardPanel(), BorderLayout.CENTER);
            getContentPane().add (buildButtonPanel(), BorderLayout.SOUTH);
        }

        /**
         * Puts the standard panel on tab 0 and an AttributeEditor over the same attribute table on
         * tab 1, with TabChangeListener copying values between them.
         */
        private void buildAdvancedLayout()
        {
            getContentPane().setLayout (new BorderLayout());

            JPanel standardPanel = buildStandardPanel();
            // Shifts the standard fields 30 pixels right inside the tab.
            standardPanel.setBorder (BorderFactory.createEmptyBorder (0, 30, 0, 0));

            tabs = new JTabbedPane (JTabbedPane.BOTTOM);
            Hashtable DTDAttributes = null;
            advancedPanel = new AttributeEditor (application, attributes, "hr");
            tabs.addTab (((LangBase) getProperty ("langbase")).getString("STD_PNL"), standardPanel);
            tabs.addTab (((LangBase) getProperty ("langbase")).getString("ADV_PNL"), advancedPanel);
            advancedPanel.setPreferredSize(standardPanel.getPreferredSize());
            // Registered after both tabs exist, so the selection set while adding them does not
            // call it.
            tabs.addChangeListener (new TabChangeListener (this));

            getContentPane().add (tabs, BorderLayout.CENTER);
            getContentPane().add (buildButtonPanel(), BorderLayout.SOUTH);

            // This fixed size replaces the one copied from the standard panel and matches the size
            // showDialog uses for a fresh panel.
            advancedPanel.setPreferredSize (new Dimension (250, 100));

            advancedPanel.addKeyListener(this);
            tabs.addKeyListener(this);
            // Makes the width field both the first and the default focus owner, whichever tab is
            // showing.
            this.setFocusTraversalPolicy(new DefaultFocusTraversalPolicy() {
               @Override
                                            public Component getDefaultComponent(Container c) {
                                               return widthField;
                                            }

                                            @Override
                                            public Component getFirstComponent(Container c) {
                                                return widthField;
                                            }
                                        });
        }

        /**
         * Clears and refills both combo boxes, so a repeated call does not duplicate items, then
         * lays out label and value rows on a grid bag. Each label takes one cell and each value
         * ends its row with REMAINDER; the shared constraints object carries settings such as the
         * horizontal fill into later rows until they are reset.
         */
        JPanel buildStandardPanel()
        {
            JPanel panel = new JPanel();

            widthUnit.removeAllItems();
            alignCombo.removeAllItems();
            widthUnit.addItem(((LangBase) getProperty ("langbase")).getString("PC"));
            widthUnit.addItem(((LangBase) getProperty ("langbase")).getString("PX"));
            widthUnit.setSelectedIndex(0);
            // saveValues compares the selected item with the application's language string for the
            // same key, so both lookups must return the same text.
            alignCombo.addItem(((LangBase) getProperty ("langbase")).getString("DF"));
            alignCombo.addItem("left");
            alignCombo.addItem("center");
            alignCombo.addItem("right");
            alignCombo.setSelectedIndex(0);

            GridBagLayout gridbag = new GridBagLayout();
            GridBagConstraints constraints = new GridBagConstraints();

            panel.setLayout (gridbag);

            JLabel widthLabel = new JLabel(((LangBase) getProperty ("langbase")).getString("HR_WDT"));
            constraints.anchor = GridBagConstraints.WEST;
            constraints.insets = new Insets (margin, margin, margin, 0);
            constraints.weightx = 0.0;
            constraints.gridwidth = 1;
            gridbag.setConstraints (widthLabel, constraints);
            panel.add (widthLabel);

            // Shared by the width and size rows, with a horizontal gap of spacing plus one, that
            // is 4 pixels.
            FlowLayout flowLayout = new FlowLayout (FlowLayout.LEFT);
            flowLayout.setHgap (spacing + 1);
            flowLayout.setVgap (0);

            constraints.weightx = 1.0;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.gridwidth = GridBagConstraints.REMAINDER;


            JPanel widthPanel = new JPanel (flowLayout);
            widthPanel.add (widthField);
            widthPanel.add (widthUnit);

            gridbag.setConstraints (widthPanel, constraints);
            panel.add (widthPanel);

            JLabel sizeLabel = new JLabel(((LangBase) getProperty ("langbase")).getString("SIZE"));
            constraints.insets = new Insets (1, margin, margin, 0);
            constraints.weightx = 0.0;
            constraints.gridwidth = 1;

            gridbag.setConstraints (sizeLabel, constraints);
            panel.add (sizeLabel);

            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.weightx = 1.0;

            JPanel sizePanel = new JPanel (flowLayout);
            // Narrows the spinner's text to two columns and right-aligns it; the null check covers
            // a spinner whose editor is not a DefaultEditor.
            JTextField field = findSpinnerTextField (sizeSpinner);
            if(null != field){
                field.setColumns(2);
                field.setHorizontalAlignment(SwingConstants.RIGHT);
            }
            sizePanel.add (sizeSpinner);

            gridbag.setConstraints (sizePanel, constraints);
            panel.add (sizePanel);

            JLabel alignLabel = new JLabel(((LangBase) getProperty ("langbase")).getString("HR_ALIGN"));
            // Fill is reset here, so the align combo keeps its natural width; the bottom inset is
            // spacing minus one, that is 2 pixels.
            constraints.insets = new Insets (1, margin, spacing - 1, 0);
            constraints.fill = GridBagConstraints.NONE;
            constraints.weightx = 0.0;
            constraints.gridwidth = 1;

            gridbag.setConstraints (alignLabel, constraints);
            panel.add (alignLabel);

            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.weightx = 0.0;
            // A 7-pixel left inset for the align combo.
            constraints.insets = new Insets (0, 7, 0, 0);

            gridbag.setConstraints (alignCombo, constraints);
            panel.add (alignCombo);

            noShadeCheck.setText(((LangBase) getProperty ("langbase")).getString("HR_NOSHADE"));
            constraints.insets = new Insets (margin, margin, margin, 0);

            gridbag.setConstraints (noShadeCheck, constraints);
            panel.add (noShadeCheck);

            return panel;
        }

        /**
         * OK and Cancel, centered in one row.
         */
        JPanel buildButtonPanel()
        {
            JPanel panel = new JPanel();

            panel.setLayout (new FlowLayout (FlowLayout.CENTER));

            panel.add (okButton);
            panel.add (cancelButton);

            return panel;
        }

        /**
         * Returns the text field of a DefaultEditor, which the standard spinner editors extend;
         * any other editor is logged and yields null.
         */
        JFormattedTextField findSpinnerTextField(JSpinner spinner) {
          JComponent editor = spinner.getEditor();
          if (editor instanceof JSpinner.DefaultEditor) {
            return ((JSpinner.DefaultEditor)editor).getTextField();
          } else {
            System.err.println("Unexpected editor type: "
                               + spinner.getEditor().getClass()
                               + " isn't a descendant of DefaultEditor");
            return null;
          }
        }

        // ActionListener
        public void actionPerformed (ActionEvent e)
        {
            // OK and Cancel are matched against the localized button texts, trimmed and
            // case-insensitive.
            String openDefineString = new String (((LangBase) getProperty ("langbase")).getString("BTN_OK"));
            String closeDefineString = new String (((LangBase) getProperty ("langbase")).getString("BTN_CANCEL"));
            String command = new String (e.getActionCommand()).trim();
            // This local String shadows the outer flag, which is why the flag is set below through
            // HrDialogEditor.this.
            String accepted = openDefineString.trim();
            String cancel = closeDefineString.trim();

            if (command.equalsIgnoreCase (accepted))
            {
                // Check if sub-panels should be updated first
                if ((advancedPanel != null) && (tabs != null) && (tabs.getSelectedIndex () != 0))
                {
                    // When the advanced tab is showing, its pending edit is ended and the table is
                    // copied back into the widgets, so that validation and the mapping in
                    // showDialog see those values.
                    advancedPanel.stopEditing();
                    loadValues();
                }
                // On failed validation the dialog stays open for correction.
                if (validateInput()) {
                    HrDialogEditor.this.accepted = true;
                    dispose();
                }
            }
            else if (command.equalsIgnoreCase (cancel))
            {
                dispose();
            }
        }

        // KeyAdapter
        public void keyPressed (KeyEvent e) {
            // Escape closes as a cancel because accepted stays false.
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                dispose();
            } else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                // Enter on the Cancel button cancels; Enter on any other component accepts.
                if (e.getComponent().equals(cancelButton)) {
                    dispose();
                } else {
                    // Check if sub-panels should be updated first
                    if ((advancedPanel != null) && (tabs != null) && (tabs.getSelectedIndex () != 0))
                    {
                        advancedPanel.stopEditing();
                        loadValues();
                    }
                    // The typed size is committed first; the spinner's field commits it only
                    // after this listener has run.
                    try { sizeSpinner.commitEdit(); }
                    catch (java.text.ParseException ex) {}
                    if (validateInput()) {
                        // No local variable shadows the field here, so this sets the outer flag.
                        accepted = true;
                    } else {
                        accepted = false;
                    }
                  // Unlike the OK button, Enter closes the dialog even after validation fails,
                  // with accepted false, so showDialog returns false.
                  dispose();
                }
            }
        }

        // Internal
        void saveValues()
        {
            if (attributes == null) return;

            // put the entries made in the fields into the Hashtable
            if ((widthUnit.getSelectedIndex() == 0)) {
                attributes.put ("width", widthField.getText() + "%");
            } else {
                attributes.put ("width", widthField.getText());
            }
            attributes.put ("size", sizeSpinner.getValue().toString());

            // The default entry is recognized by its localized text and removes the align key.
            if (!((String)alignCombo.getSelectedItem()).equals(
                            application.getLanguage().getString ("DF"))
            ) {
                attributes.put ("align", (String)alignCombo.getSelectedItem());
            } else {
                attributes.remove ("align");
            }

            if (noShadeCheck.isSelected()) {
                attributes.put ("noshade", "noshade");
            } else {
                attributes.put ("noshade", "");
            }
        }

        /**
         * Fills the widgets from the table; it runs when tab 0 is selected again and before OK or
         * Enter on the advanced tab. A missing width empties the field and a missing size selects
         * the blank entry, while an align or noshade value it does not recognize leaves that
         * widget unchanged.
         */
        void loadValues()
        {
            if (attributes == null) return;

            // fill the fields with the entries from the Hashtable
            String attributeValue;

        		attributeValue = (String) attributes.get ("width");
			      if (attributeValue != null)
            {
				        if (((String)attributes.get ("width")).indexOf ("%") == -1)
                {
					          widthUnit.setSelectedIndex (1);;    // set px
					          widthField.setText ((String)attributes.get ("width"));
				        }
                else
                {
					          widthUnit.setSelectedIndex (0);;    // set %
					          widthField.setText (attributeValue.substring (0, attributeValue.length() - 1));
                }
        		}
            else
            {
                widthField.setText ( "" );
            }

            attributeValue = (String) attributes.get ("size");
            if (attributeValue != null)
            {
                // SpinnerListModel rejects values outside its list with IllegalArgumentException,
                // so for example "150" falls back to "2".
                try { sizeSpinner.setValue (attributeValue); }
                catch (IllegalArgumentException ex) { sizeSpinner.setValue ("2"); }
            }
            else  {
                sizeSpinner.setValue ("");
            }

            attributeValue = (String) attributes.get ("align");
            if (attributeValue != null)
            {
                if (attributeValue.equals ("left"))
                {
                    alignCombo.setSelectedIndex (1);
                }
                else if (attributeValue.equals ("center"))
                {
                    alignCombo.setSelectedIndex (2);
                }
                else if (attributeValue.equals ("right"))
                {
                    alignCombo.setSelectedIndex (3);
                }
            }
            else
            {
                alignCombo.setSelectedIndex (0);
            }

            attributeValue = (String) attributes.get ("noshade");
            if (attributeValue != null)
            {
                if (attributeValue.equals ("noshade"))
                {
                    noShadeCheck.setSelected (true);
                }
            }
            else
            {
                noShadeCheck.setSelected (false);
            }
        }



        public void keyReleased(KeyEvent e) {
        }
        public void keyTyped(KeyEvent e) {
        }


        /**
         * Validate the input.
         */
        private boolean validateInput()
        {
            int tmpInt;
            // check the width
            try
            {
                // Integer.valueOf rejects an empty field and surrounding spaces, so either one
                // fails this check.
                tmpInt = Integer.valueOf(widthField.getText ()).intValue();
            }
            catch (NumberFormatException e)
            {
                errorDialog = (new MessageDialog ( (EditorSettings) getProperty ("application"),
                                                  ((LangBase) getProperty ("langbase")).getString("WTL"),
                                                  ((LangBase) getProperty ("langbase")).getString("WV")));
                errorDialog.show();
                return false;
            }
            try
            {
                new Integer((String)HrDialogEditor.this.sizeSpinner.getValue ());
            }
            catch (NumberFormatException e)
            {

            }

            if (HrDialogEditor.this.widthUnit.getSelectedIndex() == 0)  {
                if ( (tmpInt > maxSize) || (tmpInt < 0) )
                {
                    errorDialog = (new MessageDialog ( (EditorSettings) getProperty ("application"),
                                                      ((LangBase) getProperty ("langbase")).getString("WTL"),
                                                      ((LangBase) getProperty ("langbase")).getString("WLIP")));
                    errorDialog.show();
                    return false;
                }
            } else  {
                if (tmpInt <= 0)  {
                    errorDialog = (new MessageDialog ( (EditorSettings) getProperty ("application"),
                                                      ((LangBase) getProperty ("langbase")).getString("WTL"),
                                                      ((LangBase) getProperty ("langbase")).getString("WP")));
                    errorDialog.show();
                    return false;
                }
            }
            return true;
        }


        // Class TabChangeListener
        class TabChangeListener
            implements ChangeListener
        {
            /**
             * The dialog whose loadValues and saveValues this listener calls.
             */
            private HrDialog dialog;

            TabChangeListener (HrDialog d)
            {
                dialog = d;
            }

                /**
                 * Selecting tab 0 ends editing in the AttributeEditor and reloads the widgets from
                 * the table; selecting the advanced tab first writes the widgets into the table.
                 */
                public void stateChanged(ChangeEvent e)
            {
                JTabbedPane pane = (JTabbedPane) e.getSource();

                if (pane.getSelectedIndex() == 0)
                {
                    advancedPanel.stopEditing();
                    dialog.loadValues();
                }
                else
                {
                    dialog.saveValues();
                }
            }
        }

         /**
          * On mouse release opens the shared color chooser just below a ColorButton and, when the
          * user confirms, writes the chosen color back to that button.
          */
         protected class ColorMouseAdapter
    extends MouseAdapter
  {
    ColorButton swatch;
    Color background = new Color(0xffffff);
    String label = null;
    Object currentValue = null;
    String key = null;
    Point popupLocation = new Point();

    public ColorMouseAdapter(ColorButton cs)
    {
      this.swatch = cs;
    }

    /**
     * mouseReleased.
     *
     * @param e MouseEvent
     */
		@Override
		public void mouseReleased(MouseEvent e)
    {
      swatch.mouseExited(null);

        // The popup's top-left corner is the swatch's bottom-left corner on screen.
        popupLocation.x = swatch.getLocationOnScreen().x;
        popupLocation.y = swatch.getLocationOnScreen().y+swatch.getSize().height;

      Object value = swatch.getColor();
      // No value stands for the automatic color, so the document's default color is offered
      // instead.
      if (value == null)
      {
        value = application.getCore().getDefaultColor();
      }

            if (colorDialog == null)
            {
                // Created on the first click and reused; the properties below are set again on
                // each use, so it reflects the current palette and templates.
                colorDialog = application.getActions().createColorChooserDialog(colorProperties);
            }

            colorDialog.setProperty("location",popupLocation);
            colorDialog.setProperty("standardcolors", application.getPalette());
            colorDialog.setProperty("customcolors", application.getTemplates());
            colorDialog.setProperty("automaticcolorenabled", Boolean.TRUE);
            // Mirrors the application's hidden flag, which also decides below whether custom
            // colors are saved back.
            colorDialog.setProperty("customcolorsonly", Boolean.valueOf(
                          application.getHiddenFlag()));
            colorDialog.setProperty("color", value);

            // Show the dialog
            if (colorDialog != null)
            {
                // The color is applied only when the chooser is confirmed.
                if (colorDialog.showDialog())
                {
                    Object color = colorDialog.getProperty("color");
                    // A null color from the dialog is shown as the automatic color. Cancelling
                    // leaves the swatch unchanged.
                    swatch.setColor((Color) color);
                }
            }
            // Runs whether or not the chooser was confirmed, copying its custom color list back to
            // the application when the hidden flag is false.
            if (!application.getHiddenFlag())
            {
                application.setTemplates((Vector)colorDialog.getProperty("customcolors"));
            }
        }
      }
    }
}
