/*
 * Shows a modal editor for the width, size, align and noshade attributes of an hr element, and
 * writes the user's choices back into the attributes Hashtable that the caller passed as a
 * parameter. showDialog builds the HrDialog once, loads the Hashtable into the standard controls,
 * and blocks until the dialog closes; when the OK path sets accepted, it copies the control values
 * back into the same table. Unless simpleMode is set, a second tab holds an AttributeEditor on the
 * same table. TabChangeListener keeps the controls and the table in step whenever the user
 * switches tabs. ColorPickerListener opens a color chooser that is created once and shared.
 */
package com.dallator.eop.bean.celldialog;

import com.dallator.eop.bean.application.EditorApplication;
import com.dallator.eop.bean.custom.BaseDialog;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.dtd.attribute.AttributeEditor;
import com.dallator.eop.bean.dtd.attribute.ColorProvider;
import com.dallator.eop.bean.dtd.attribute.ErrorDialog;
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
import javax.swing.ImageIcon;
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
 * HR Element Attribute Editor
 */
public class HrEditor extends BaseDialog {


    /* constants */
    final int hgap = 4;
    final int vgap = 3;
    final int columns = 3;
    final int maxWidth = 100;


    /* dialog */
    protected HrDialog dialog = null;
    /**
     * Holds the most recent error dialog that validateInput created; each failed check replaces it
     * with a new one.
     */
    protected ErrorDialog errorDialog = null;

    /* general */
    JComboBox widthUnit = new JComboBox();
    JTextField widthField = new JTextField("", 4);
    /**
     * Created by the HrDialog constructor, so it is null until showDialog builds the dialog for
     * the first time.
     */
    JSpinner sizeSpinner = null;
    /**
     * Filled by createStandardPanel with three items: index 0 is left, 1 is center and 2 is right.
     * showDialog and loadFromAttributes map align values to these indices.
     */
    JComboBox alignCombo = new JComboBox();
    JCheckBox noShadeBox = new JCheckBox();

    /* colorchooser */
    BaseDialog colorChooser = null;
    /**
     * Passed to the dialog factory when ColorPickerListener first creates colorChooser. The
     * chooser is then kept and reused for every later pick.
     */
    Hashtable colorChooserOptions = null;

    EditorApplication application;

    /**
     * Set by HrDialog on the OK paths and read by showDialog after the modal dialog returns. Only
     * a true value causes changes to be written to the attributes table.
     */
    boolean accepted = false;

    boolean simpleMode = false;

    /**
     * The caller's table, edited in place. Keys are lowercase attribute names and values are
     * strings; noshade is stored under its own name as the value.
     */
    Hashtable attributes;
    /**
     * Tab 0 holds the standard controls and tab 1 holds the AttributeEditor. It stays null when
     * the dialog was built in simpleMode.
     */
    JTabbedPane tabbedPane;
    AttributeEditor advancedPanel;

    /**
     * Needs the parameters application, attributes, frame and langbase. The HrDialog constructor
     * reads attributes and application, so they must be set before the first call.
     */
    @Override
    public boolean showDialog() {

        /* retrieve params */
        application= (EditorApplication) getParameter("application");
        attributes = (Hashtable) getParameter("attributes");

        // The dialog and its components are built once and reused on later calls. Only their
        // values are reset below, and the advanced tab gets a panel on this call's attributes.
        if(this.dialog == null)
            this.dialog = new HrDialog(this,(Frame)getParameter("frame"),((LangBase)getParameter("langbase")).getString("HRPT"));
        else if (this.advancedPanel != null) {
            this.advancedPanel = new AttributeEditor(application, attributes, "hr");
            this.advancedPanel.setPreferredSize(new Dimension(250,100));
            this.advancedPanel.addKeyListener(this.dialog);
            this.tabbedPane.setComponentAt(1, this.advancedPanel);
        }
        // The dialog is hidden first so it can be repositioned over the frame before it is shown
        // modally below.
        this.dialog.setVisible(false);
        CustomDialogUtil.centerOnComponent((Frame) getParameter("frame"), this.dialog);

        /* get original attribute values */
        String width = (String) attributes.get("width");

        /* width */
        if ( width == null ) {
            // A missing width is shown as 100 percent. The write-back treats that pair as the
            // default and removes the attribute, so an untouched dialog adds no width.
            this.widthField.setText("100");
            this.widthUnit.setSelectedIndex(0);
        } else if ( width.indexOf("%") == -1 ) {
            // Any value without a percent sign is taken as pixels, e.g. "300" selects unit index 1
            // and the field shows 300.
            this.widthUnit.setSelectedIndex(1);
            this.widthField.setText(width);
        } else {
            this.widthUnit.setSelectedIndex(0);
            // Drops the last character, e.g. "50%" shows 50 with unit index 0 (percent).
            this.widthField.setText(width.substring(0,width.length()-1));
        }

        String size = (String) attributes.get("size");
        if (size == null ) {
            this.sizeSpinner.setValue("2");
        } else
        try {
            // SpinnerListModel rejects values outside its list with an exception, so "7" is
            // selected but "150" or "abc" falls back to "2".
            this.sizeSpinner.setValue(size);
        } catch (Exception e) {
            this.sizeSpinner.setValue("2");
        }
        /* align */
        String align = (String) attributes.get("align");
        // A missing or unrecognised align value selects center.
        if ( align == null ) {
            this.alignCombo.setSelectedIndex(1);
        } else if ( align.equals("left") ) {
            this.alignCombo.setSelectedIndex(0);
        } else if ( align.equals("center") ) {
            this.alignCombo.setSelectedIndex(1);
        } else if ( align.equals("right") ) {
            this.alignCombo.setSelectedIndex(2);
        } else {
            this.alignCombo.setSelectedIndex(1);
        }

        // Only the presence of noshade counts; its value is not examined.
        if( (String)attributes.get("noshade") == null )
            this.noShadeBox.setSelected(false);
        else
            this.noShadeBox.setSelected(true);

        // The dialog object is reused across calls, so the flag must be cleared or an earlier OK
        // would carry over.
        this.accepted = false;
        // The dialog is modal, so this call blocks until the dialog is disposed by OK, Cancel,
        // Escape, Enter or the window close box.
        this.dialog.show();

        if ( accepted ) {
            /* width */
            if ( !this.widthField.getText().equals("") ) {
                // A width of 100 percent is not written and removes the attribute, and an empty
                // field leaves the attribute as it was.
                if ( this.widthUnit.getSelectedIndex() == 0 
                     && !this.widthField.getText().equals("100") ) {
                    // For example 75 with percent gives "75%". The same 100 in pixels falls to the
                    // next branch and is stored as "100".
                    attributes.put("width", new String(this.widthField.getText()+"%"));
                } else if ( this.widthUnit.getSelectedIndex() == 1 ) {
                    attributes.put("width", new String(this.widthField.getText()));
                } else {
                    attributes.remove("width");
                }
            }

            // The spinner holds strings. Both the empty entry and "2" remove the size attribute,
            // so for example "5" is stored but "2" is not.
            if ( !((String) this.sizeSpinner.getValue()).equals("")
                 && !((String) this.sizeSpinner.getValue()).equals("2") ) {
                attributes.put("size", (String) this.sizeSpinner.getValue());
            } else {
                attributes.remove("size");
            }

            /* align */
            {
                String v=null;
                // Index order matches the three items added in createStandardPanel.
                switch (alignCombo.getSelectedIndex()) {
                case 0:
                    v="left";
                    break;
                case 1:
                    v="center";
                    break;
                case 2:
                    v="right";
                    break;
                }

                // Center is written only when the table already had an align key. A new rule keeps
                // the default center implicit, while an existing left or right is overwritten to
                // center.
                if (!v.equals("center")||(attributes.containsKey("align")))
                    this.attributes.put("align",v);
            }

            /* noshade */
            if ( this.noShadeBox.isSelected() )
                this.attributes.put("noshade", "noshade");
            else
                if ( this.attributes.containsKey("noshade") )
                    this.attributes.remove("noshade");
        }

        // False after Cancel, Escape, the close box, or Enter with invalid input. In those cases
        // the table is left as it was.
        return this.accepted;
    }




    /**
     * The modal window that does the editing for HrEditor. It lays out the controls owned by the
     * editor and sets editor.accepted on the OK and Enter paths. It also moves values between the
     * controls and the attributes table when the advanced tab is used.
     */
    static class HrDialog
        extends JDialog
        implements ActionListener, KeyListener {

        JButton okButton;
        JButton cancelButton;
        final HrEditor editor;

        /**
         * HR Dialog Constructor
         * @param editor HrEditor
         * @param frame Frame
         * @param title String
         */
        HrDialog(final HrEditor editor,Frame frame, String title) {
            // The true argument makes the dialog modal, which is what lets showDialog block on
            // show().
            super(frame, title, true);
            this.editor=editor;
            this.okButton = null;
            this.cancelButton = null;

            addWindowListener(new WindowAdapter() {
		/**
		 * Closes the dialog if the window is being closed.
		 *
		 * @param e  WindowEvent
		 */
		public void windowClosing(WindowEvent e) {
                    // Closing the window disposes it without setting accepted, so it acts like
                    // Cancel.
                    dispose();
		}
            });

            this.addKeyListener(this);
            // Entry 0 is the empty string, followed by "1" through "100", so the spinner offers
            // 101 values. Each size the dialog accepts must be one of these strings.
            Vector spinValues = new Vector();
            spinValues.add(0,new String(""));
            for (int i = 1;i < 101;i++) spinValues.add(i
                    ,new Integer(i).toString());
            editor.sizeSpinner = new JSpinner(new SpinnerListModel(spinValues));

            /* create button panel */
            this.okButton = new JButton("   "+((LangBase)editor.getParameter("langbase")).getString("BTN_OK")+"   ");
            // The labels are padded with three spaces on each side. actionPerformed trims the
            // action command before comparing it with the plain localized text.
            this.cancelButton = new JButton("   "+((LangBase)editor.getParameter("langbase")).getString("BTN_CANCEL")+"   ");
            this.okButton.addActionListener(this);
            this.cancelButton.addActionListener(this);
            this.okButton.addKeyListener(this);
            this.cancelButton.addKeyListener(this);
            // The dialog listens for keys on every control, so Escape and Enter work wherever the
            // focus is.
            editor.widthField.addKeyListener(this);
            editor.widthUnit.addKeyListener(this);
            editor.alignCombo.addKeyListener(this);
            editor.noShadeBox.addKeyListener(this);
            editor.sizeSpinner.addKeyListener(this);

            // In simpleMode the dialog shows only the standard panel and the buttons. tabbedPane
            // and advancedPanel stay null, and the tab-sync code checks for that.
            if (editor.simpleMode) {
                getContentPane().setLayout(new BorderLayout());

                getContentPane().add(createStandardPanel(), BorderLayout.CENTER);
                getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
            } else {
                getContentPane().setLayout(new BorderLayout());

                /* create standard settings tabbed pane */
                JPanel standardPanel = createStandardPanel();
                // The left inset of 30 pixels indents the standard controls inside the tab.
                standardPanel.setBorder(BorderFactory.createEmptyBorder(0,30,0,0));

                editor.tabbedPane = new JTabbedPane(SwingConstants.BOTTOM);
                ImageIcon icon = null;
                // The advanced tab edits the attributes Hashtable of the first call. showDialog
                // replaces it with a panel on each later call's table.
                editor.advancedPanel = new AttributeEditor(editor.application, editor.attributes,"hr");
                editor.tabbedPane.addTab(((LangBase)editor.getParameter("langbase")).getString("STD_PNL"), standardPanel);
                editor.tabbedPane.addTab(((LangBase)editor.getParameter("langbase")).getString("ADV_PNL"), editor.advancedPanel);

                // The 250 by 100 size set a few lines below replaces this one before pack runs.
                editor.advancedPanel.setPreferredSize(standardPanel.getPreferredSize());

                // Syncs the controls and the table on every tab switch.
                editor.tabbedPane.addChangeListener(new TabChangeListener(this));

                getContentPane().add(editor.tabbedPane, BorderLayout.CENTER);
                getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
                editor.advancedPanel.setPreferredSize(new Dimension(250,100));
                editor.advancedPanel.addKeyListener(this);
                editor.tabbedPane.addKeyListener(this);
                // Makes the width field the first and default focus target in the tabbed layout.
                setFocusTraversalPolicy(new DefaultFocusTraversalPolicy() {

                    /**
                         * Returns the width field as default component
                         * @param container Container
                         * @return Component
                         */
                        public Component getDefaultComponent(Container container) {
                            return editor.widthField;
                        }

                        /**
                         * getFirstComponent
                         * @param container Container
                         * @return Component
                         */
                        public Component getFirstComponent(Container container) {
                            return editor.widthField;
                        }


                    });

            }

            // Sizes the window to the preferred sizes of its contents, after which it is fixed in
            // size.
            pack();

            setResizable(false);
        }





        /**
         * create Standard Panel
         * @return JPanel
         */
        JPanel createStandardPanel() {
            // Each label is added with gridwidth 1 and each control with REMAINDER, which ends the
            // grid row, giving one label-control pair per row.
            JPanel panel = new JPanel();

            // Percent must be added first and pixels second, because the code throughout treats
            // unit index 0 as percent and 1 as pixels.
            editor.widthUnit.addItem(((LangBase)editor.getParameter("langbase")).getString("PC"));
            editor.widthUnit.addItem(((LangBase)editor.getParameter("langbase")).getString("PX"));
            editor.widthUnit.setSelectedIndex(0);

            editor.alignCombo.addItem(((LangBase)editor.getParameter("langbase")).getString("LFT"));
            editor.alignCombo.addItem(((LangBase)editor.getParameter("langbase")).getString("CTR"));
            editor.alignCombo.addItem(((LangBase)editor.getParameter("langbase")).getString("RGT"));

            editor.alignCombo.setSelectedIndex(0);

            {
                GridBagLayout layout = new GridBagLayout();
                GridBagConstraints gbc = new GridBagConstraints();

                panel.setLayout(layout);

                JLabel tmp = new JLabel(((LangBase)editor.getParameter("langbase")).getString("HR_WDT"));
                gbc.anchor = GridBagConstraints.WEST;
                gbc.insets = new Insets(3, 3, 3, 0);
                gbc.weightx = 0.0;
                gbc.gridwidth = 1;
                layout.setConstraints(tmp, gbc);
                panel.add(tmp);

                FlowLayout flLt = new FlowLayout(java.awt.FlowLayout.LEFT);

                flLt.setHgap(editor.hgap);
                flLt.setVgap(0);
                gbc.weightx = 1.0;
                gbc.fill = GridBagConstraints.HORIZONTAL;
                // The width field and unit combo share one flow panel that fills the rest of the
                // row.
                gbc.gridwidth = GridBagConstraints.REMAINDER;
                JPanel pSU = new JPanel(flLt);
                pSU.add(editor.widthField);
                pSU.add(editor.widthUnit);

                layout.setConstraints(pSU, gbc);

                panel.add(pSU);

                tmp = new JLabel(((LangBase)editor.getParameter("langbase")).getString("SIZE"));
                gbc.insets = new Insets(1, 3, 3, 0);
                gbc.weightx = 0.0;
                gbc.gridwidth = 1;
                layout.setConstraints(tmp, gbc);
                panel.add(tmp);
                gbc.gridwidth = GridBagConstraints.REMAINDER;
                gbc.weightx = 1.0;
                // Reuses the same left-aligned FlowLayout as the width row, so both rows get the
                // same horizontal gap.
                JPanel pSpinner = new JPanel(flLt);

                // Widens the spinner's text field to two columns and right-aligns it. This step is
                // skipped if the spinner uses a custom editor.
                JFormattedTextField ftf = getSpinnerTextField(editor.sizeSpinner);
                if (ftf != null) {
                    ftf.setColumns(2); //get more space
                    ftf.setHorizontalAlignment(JTextField.RIGHT);
                }
                pSpinner.add(editor.sizeSpinner);
                layout.setConstraints(pSpinner, gbc);
                panel.add(pSpinner);

                tmp = new JLabel(((LangBase)editor.getParameter("langbase")).getString("HR_ALIGN"));
                gbc.insets = new Insets(1, 3, 2, 0);
                gbc.fill = GridBagConstraints.NONE;
                gbc.weightx = 0.0;
                gbc.gridwidth = 1;
                layout.setConstraints(tmp, gbc);
                panel.add(tmp);
                gbc.gridwidth = GridBagConstraints.REMAINDER;
                // The align combo keeps its natural width, because fill is NONE and weightx is 0.
                gbc.weightx = 0;
                gbc.insets = new Insets(0, 7, 0, 0);
                layout.setConstraints(editor.alignCombo, gbc);
                panel.add(editor.alignCombo);

                editor. noShadeBox.setText(((LangBase)editor.getParameter("langbase")).getString("HR_NOSHADE"));

                gbc.insets = new Insets(3, 3, 3, 0);
                layout.setConstraints(editor.noShadeBox, gbc);
                panel.add(editor.noShadeBox);

            }
            return panel;
        }

        /**
         * create Button panel
         * @return JPanel
         */
        JPanel createButtonPanel() {
            // The same two buttons are shared by both layouts and are centred in one row.
            JPanel panel = new JPanel();

            panel.setLayout(new FlowLayout(FlowLayout.CENTER));

            panel.add(this.okButton);
            panel.add(this.cancelButton);

            return panel;
        }

        /**
         * Returns null when the spinner's editor is not a DefaultEditor, after printing a note to
         * standard error. Callers must check for null.
         */
        JFormattedTextField getSpinnerTextField(JSpinner spinner) {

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

        /**
         * ActionListener
         * @param e ActionEvent
         */
        public void actionPerformed(ActionEvent e) {
            // The action command defaults to the padded button text. Trimming both sides and
            // comparing without case lets it match the localized labels.
            String command = new String(e.getActionCommand()).trim();
            String okCommand = new String(((LangBase)this.editor.getParameter("langbase")).getString("BTN_OK"));
            String cancelCommand = new String(((LangBase)this.editor.getParameter("langbase")).getString("BTN_CANCEL"));

            okCommand=okCommand.trim();
            cancelCommand=cancelCommand.trim();

            if ( command.equalsIgnoreCase(okCommand) ) {
                // When OK is pressed on the advanced tab, pending table edits are committed and
                // pulled into the standard controls. This matters because validation and
                // showDialog's write-back read only those controls.
                if ( this.editor.advancedPanel != null && this.editor.tabbedPane != null && this.editor.tabbedPane.getSelectedIndex() != 0 ) {
                    this.editor.advancedPanel.stopEditing();
                    this.loadFromAttributes();
                }

                // On invalid input an error dialog is shown and this dialog stays open for
                // correction.
                if ( validateInput() ) {
                    this.editor.accepted = true;
                    this.dispose();
                }
            } else if ( command.equalsIgnoreCase(cancelCommand) ) {
                this.dispose();
            }
        }

        /**
         * KeyListener
         * @param e KeyEvent
         */
        public void keyPressed(KeyEvent e) {
            // Escape closes the dialog without accepting, from any control that has this listener.
            if ( e.getKeyCode() == KeyEvent.VK_ESCAPE ) {
                this.dispose();
            } else if ( e.getKeyCode() == KeyEvent.VK_ENTER ){

                if ( e.getComponent().equals(this.cancelButton) ) {
                    this.dispose();
                } else {

                    if ( this.editor.advancedPanel != null && this.editor.tabbedPane != null && this.editor.tabbedPane.getSelectedIndex() != 0 ) {
                        this.editor.advancedPanel.stopEditing();
                        this.loadFromAttributes();
                    }

                    // Unlike the OK button, Enter always closes the dialog. It sets accepted only
                    // if validation passes, so invalid input is simply discarded.
                    if ( this.validateInput() )
                        this.editor.accepted = true;
                    else
                        this.editor.accepted = false;

                    this.dispose();
                }
            }
        }

        /**
         * KeyListener
         * @param e KeyEvent
         */
        public void keyReleased(KeyEvent e) {}

        /**
         * KeyListener
         * @param e KeyEvent
         */
        public void keyTyped(KeyEvent e) {}


        /**
         * Called when the user switches to the advanced tab, so the table shows what the controls
         * hold. It only adds keys and never removes any. A width of 100, a size of 2, the left
         * alignment and an unchecked noshade leave any existing entry untouched.
         */
        void copyToAttributes() {
            if ( this.editor.attributes == null ) return;

            // The test ignores the unit, so 100 in pixels is skipped just like 100 percent.
            if ( this.editor.widthField.getText().equalsIgnoreCase("100") != true ) {
                if ( this.editor.widthUnit.getSelectedIndex() == 0 )
                    this.editor.attributes.put("width", new String(this.editor.widthField.getText()+"%"));
                else
                    this.editor.attributes.put("width", new String(this.editor.widthField.getText()));
            }
            if ( this.editor.sizeSpinner.getValue().toString().equalsIgnoreCase("2") != true )
                this.editor.attributes.put("size", new String(this.editor.sizeSpinner.getValue().toString()));
            if ( this.editor.alignCombo.getSelectedIndex() != 0 )
                this.editor.attributes.put("align", new String((String)this.editor.alignCombo.getSelectedItem()));
            if ( this.editor.noShadeBox.isSelected() )
                this.editor.attributes.put("noshade", new String("noshade"));
        }

        /**
         * Called when the user returns to the standard tab or presses OK or Enter on the advanced
         * tab. Only keys present in the table update their controls; any missing key leaves its
         * control showing its earlier value.
         */
        void loadFromAttributes() {
            if ( this.editor.attributes == null ) return;
            String width = (String) this.editor.attributes.get("width");

            if ( width != null ) {
                if ( ((String) this.editor.attributes.get("width")).indexOf("%") == -1 ) {
                    this.editor.widthUnit.setSelectedIndex(1);
                    this.editor.widthField.setText((String)this.editor.attributes.get("width"));
                } else {
                    this.editor.widthUnit.setSelectedIndex(0);
                    // Like showDialog, this drops the last character, e.g. "40%" gives 40 with the
                    // percent unit.
                    this.editor.widthField.setText(width.substring(0, width.length()-1));
                }
            }

            String size = (String) this.editor.attributes.get("size");
            if ( size != null )
                try {
                    // A size outside the spinner's list falls back to "2", as in showDialog.
                    this.editor.sizeSpinner.setValue(size);
                } catch (Exception e) {
                    this.editor.sizeSpinner.setValue("2");
                }

            String align = (String) this.editor.attributes.get("align");
            if ( align != null ) {
                if ( align.equals("left") ) {
                    this.editor.alignCombo.setSelectedIndex(0);
                } else if ( align.equals("center") ) {
                    this.editor.alignCombo.setSelectedIndex(1);
                } else if ( align.equals("right") ) {
                    this.editor.alignCombo.setSelectedIndex(2);
                }
            }

            // A noshade entry can only check the box here. A removed entry does not uncheck it.
            String noshade = (String) this.editor.attributes.get("noshade");
            if ( noshade != null && noshade.equals("noshade") )
                this.editor.noShadeBox.setSelected(true);
        }


        /**
         * Shows an error dialog and returns false on the first failed check. The width must be an
         * integer: 0 to 100 inclusive for percent, or greater than 0 for pixels.
         */
        private boolean validateInput() {
            Integer tmp;
            try {
                // An empty or non-numeric width fails here, e.g. "" or "12px".
                tmp = Integer.valueOf(this.editor.widthField.getText());
            } catch ( NumberFormatException e ) {
                this.editor.errorDialog = new ErrorDialog((EditorApplication) this.editor.getParameter("application")
                                                          ,((LangBase)this.editor.getParameter("langbase")).getString("WTL")
                                                          ,((LangBase)this.editor.getParameter("langbase")).getString("WV"));
                this.editor.errorDialog.show();
                return false;
            }
            try {
                // The parse result is discarded, and an empty size is allowed.
                new Integer((String) this.editor.sizeSpinner.getValue());
            } catch ( NumberFormatException e ) {
                // the size may also be empty
            }

            /* size check */
            if ( this.editor.widthUnit.getSelectedIndex() == 0 ) {
                // For example 150 with percent is rejected, while 150 with pixels passes.
                if ( tmp.intValue() > 100 || tmp.intValue() < 0 ) {
                    this.editor.errorDialog = new ErrorDialog((EditorApplication) this.editor.getParameter("application")
                                                              ,((LangBase)this.editor.getParameter("langbase")).getString("WTL")
                                                              ,((LangBase)this.editor.getParameter("langbase")).getString("WLIP"));
                    this.editor.errorDialog.show();
                    return false;
                }
            } else {
                // For example 0 is rejected for pixels but accepted for percent.
                if ( tmp.intValue() <= 0) {
                    this.editor.errorDialog = new ErrorDialog((EditorApplication) this.editor.getParameter("application")
                                                              ,((LangBase)this.editor.getParameter("langbase")).getString("WTL")
                                                              ,((LangBase)this.editor.getParameter("langbase")).getString("WP"));
                    this.editor.errorDialog.show();
                    return false;
                }
            }
            return true;
        }


        /**
         * Moves values from the table into the controls when tab 0 is selected, and from the
         * controls into the table otherwise. It is constructed with the enclosing dialog, so
         * dialog and HrDialog.this refer to the same object.
         */
        class TabChangeListener implements ChangeListener {

            private HrDialog dialog;

            TabChangeListener(HrDialog dialog) {
                this.dialog = dialog;
            }

            public void stateChanged(ChangeEvent event) {
                // Pending cell edits are committed first so that loadFromAttributes reads the
                // latest table values.
                if ( ((JTabbedPane) event.getSource()).getSelectedIndex() == 0 ) {
                    /* stop editing in table panel */
                    HrDialog.this.editor.advancedPanel.stopEditing();

                    this.dialog.loadFromAttributes();
                } else {
                    this.dialog.copyToAttributes();
                }
            }
        }

        /**
         * ColorPickerListener
         */
        protected static class ColorPickerListener
            extends MouseAdapter{
            ColorProvider tabPane;
            Color color;
            String key;
            Object selectedValue;
            String text;
            Point location;
            /**
             * The enclosing dialog, through which the listener reaches the editor's application
             * and the shared colorChooser.
             */
            private final HrDialog dialog;

            /**
             * Constructs a ColorPickerListener that opens the color chooser below the given component.
             * @param dialog HrDialog
             * @param tabPane ColorProvider
             */
            public ColorPickerListener(final HrDialog dialog,ColorProvider tabPane) {
                this.dialog=dialog;
                this.color = new Color(0xffffff);
                this.key = null;
                this.selectedValue = null;
                this.text = null;
                this.location = new Point();
                this.tabPane = tabPane;
            }

            /**
             * MouseReleased
             * @param event MouseEvent
             */
            public void mouseReleased(MouseEvent event) {
                // The tab pane gets a mouseExited call with a null event before the chooser opens.
                this.tabPane.mouseExited(null);

                // Places the chooser at the tab pane's left edge, directly below it on screen.
                this.location.x = this.tabPane.getLocationOnScreen().x;
                this.location.y = this.tabPane.getLocationOnScreen().y + this.tabPane.getSize().height;

                Object color = this.tabPane.getColor();
                // A String color stands for the automatic setting, such as the "Automatic" stored
                // below. It is replaced by the preference's automatic color before being passed to
                // the chooser.
                if(color instanceof String){
                    color=dialog.editor.application.getPreferences().getAutomaticColor();
                }
                // Created once through the dialog factory and kept in the editor, so every later
                // click reuses the same chooser.
                if(dialog.editor.colorChooser == null){
                    dialog.editor.colorChooser = dialog.editor.application.getDialogFactory().createColorChooser(dialog.editor.colorChooserOptions);
                }
                dialog.editor.colorChooser.setParameter("location", location);
                dialog.editor.colorChooser.setParameter("standardcolors", dialog.editor.application.getStandardColors());
                dialog.editor.colorChooser.setParameter("customcolors", dialog.editor.application.getCustomColors());
                dialog.editor.colorChooser.setParameter("automaticcolorenabled", Boolean.TRUE);
                dialog.editor.colorChooser.setParameter("customcolorsonly", dialog.editor.application.isCustomColorsOnly());
                dialog.editor.colorChooser.setParameter("color", color);

                // A null color returned by an accepted chooser is stored as "Automatic".
                if(dialog.editor.colorChooser != null && dialog.editor.colorChooser.showDialog()){
                    Object chosenColor = dialog.editor.colorChooser.getParameter("color");
                    this.tabPane.setColor(chosenColor == null?"Automatic":chosenColor);
                }


                // Unless the application is limited to custom colors only, the chooser's custom
                // color list is copied back to the application, even when the pick was cancelled.
                if (!dialog.editor.application.isCustomColorsOnly())
                    dialog.editor.application.setCustomColors((Vector)dialog.editor.colorChooser.getParameter("customcolors"));
            }
        }

    }//end of inner class


}
