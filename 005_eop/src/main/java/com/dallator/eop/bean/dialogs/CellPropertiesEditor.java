/*
 * Edits a table cell's height, width, vertical alignment, background color and header-cell flag in
 * a modal dialog. edit() loads the bean's "attributes" table into shared Swing controls, together
 * with a separate "headercell" Vector; each attributes entry is a Vector holding an encoded value
 * at index 0 and a Boolean flag at index 1. It then shows CellEditorDialog and, after acceptance,
 * writes the changed entries back. The dialog and the color button are built on the first edit()
 * and reused. In advanced mode a second tab holds an AttributePanel, and tab switches copy values
 * both ways through storeValues() and loadValues().
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.app.EditorSettings;
import com.dallator.eop.bean.attribute.AttributePanel;
import com.dallator.eop.bean.attribute.ColorButton;
import com.dallator.eop.bean.attribute.ErrorDialog;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.editor.util.ColorUtil;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Table cell properties editor
 */
public class CellPropertiesEditor extends CustomBean {

    final int horizontalGap = 5;
    final int topInset = 3;
    final int bottomInset = 3;

    /**
     * Built by the first edit() call and reused afterwards, so its layout, combo items and
     * listeners are fixed at that time.
     */
    protected CellEditorDialog dialog = null;
    /**
     * Replaced by validateInput() each time it reports a bad height or width.
     */
    protected ErrorDialog errorDialog = null;

    /**
     * A check box's selection says whether its attribute is set. Its label color also carries
     * state: edit() paints it gray when the stored flag is not TRUE, and skips gray fields when
     * writing back.
     */
    JCheckBox heightCheck = new JCheckBox();
    JCheckBox widthCheck = new JCheckBox();
    JCheckBox bgColorCheck = new JCheckBox();
    JCheckBox valignCheck = new JCheckBox();
    JCheckBox headerCheck = new JCheckBox();
    /**
     * Item 0 stands for a header cell ("true") and item 1 for an ordinary cell ("false").
     */
    JComboBox headerCombo = new JComboBox();
    /**
     * The unit combos hold one or two localized labels; choosing the PC label makes the stored
     * value end in "%".
     */
    JComboBox heightUnitCombo = new JComboBox();
    JComboBox widthUnitCombo = new JComboBox();
    JTextField heightField = new JTextField("", 4);
    JTextField widthField = new JTextField("", 4);
    /**
     * Created lazily in edit() before the dialog, because the dialog constructor attaches its
     * mouse and key listeners to this button.
     */
    ColorButton colorButton = null;
    JComboBox valignCombo = new JComboBox();
    /**
     * Created the first time the color picker opens and then kept, so later openings reuse the
     * same picker and the same colorPickerSettings.
     */
    CustomBean colorPicker = null;
    Hashtable colorPickerSettings;
    EditorSettings application;
    /**
     * Maps names such as height, width, valign and bgcolor to Vectors of [encoded value, Boolean
     * flag]; edit() reads these Vectors and updates them in place.
     */
    Hashtable attributes;
    /**
     * Set only by buildAdvancedLayout(), so both stay null in the standard layout; the OK and
     * Enter handlers test for that before syncing from the advanced tab.
     */
    AttributePanel advancedPanel;
    JTabbedPane tabbedPane;
    JButton okButton = null;
    JButton cancelButton = null;

    /**
     * Cleared by edit() before the dialog opens and set to true only by the OK or Enter handler
     * after validation passes; Cancel, Escape or the close box leave it false.
     */
    boolean accepted = false;
    boolean modified = false;
    /**
     * Copied from application.isSpellOnLoad() in the dialog constructor; together with the event
     * handler's restricted flag it chooses the tabbed layout.
     */
    boolean advancedMode = false;


    /**
     * Shows the dialog modally and returns whether the user accepted it. The bean must supply
     * "application", "langbase", "attributes", "bean" and "frame"; "headercell" is optional.
     * Values are decoded with the bean before display and encoded before storing, except
     * headercell, which is used as plain "true"/"false" text. After the modal show returns, each
     * field whose label is not gray is written back: unchecking an existing entry stores a null
     * value, and checking stores the new value. "customcolor" is set to the application history
     * whether or not the dialog was accepted.
     */
    @Override
    public boolean edit() {

        application = (EditorSettings) getValue("application");
        String title = ((LangBase) getValue("langbase")).getString("CETL");


        attributes = (Hashtable) getValue("attributes");

        Color bgColor = null;
        // A missing bgcolor entry leaves bgColor null, so the color button starts empty.
        Vector v = (Vector) attributes.get("bgcolor");
        if (v != null)
            bgColor = ColorUtil.parseColor(((EditorBean) getValue("bean")).decode((String) v.elementAt(0)));
        // The button must exist before the dialog is constructed below, since the dialog
        // constructor registers listeners on it.
        if (colorButton == null)
            colorButton = new ColorButton(application);

        colorButton.setColor(bgColor);

        // The flag is compared by reference with Boolean.TRUE. A match makes the field active; any
        // other flag shows it unchecked, gray and disabled, and the gray label makes the
        // write-back skip it.
        if (v != null) {
            if ((Boolean) v.elementAt(1) == Boolean.TRUE) {
                bgColorCheck.setSelected(true);
                bgColorCheck.setForeground(Color.black);
                colorButton.setEnabled(true);
            } else {
                bgColorCheck.setSelected(false);
                bgColorCheck.setForeground(Color.gray);
                colorButton.setEnabled(false);
            }
        } else {
            // With no bgcolor entry the check starts selected and the button enabled, so picking a
            // color creates the entry on accept.
            bgColorCheck.setSelected(true);
            bgColorCheck.setForeground(Color.black);
            colorButton.setEnabled(true);
        }

        // From here on the check boxes carry item listeners, and setSelected fires them on a state
        // change. That is why each setForeground call below follows setSelected; otherwise the
        // listener's black would overwrite the gray.
        if (dialog == null)
            dialog = new CellEditorDialog(this, (Frame) getValue("frame"), title);

        String height = null;
        v = (Vector) attributes.get("height");

        if (v != null) {
            // The decoded height keeps its unit in the text, for example "50%" or "120".
            height = ((EditorBean) getValue("bean")).decode((String) v.elementAt(0));
            if ((Boolean) v.elementAt(1) == Boolean.TRUE) {
                heightCheck.setSelected(true);
                heightCheck.setForeground(Color.black);
                heightUnitCombo.setEnabled(true);
                heightField.setEnabled(true);
            } else {
                heightCheck.setSelected(false);
                heightCheck.setForeground(Color.gray);
                heightUnitCombo.setEnabled(false);
                heightField.setEnabled(false);
            }
        } else {
            // A missing height entry starts unchecked but with a black label, so checking it and
            // typing a value creates the entry on accept.
            heightCheck.setSelected(false);
            heightCheck.setForeground(Color.black);
            heightUnitCombo.setEnabled(false);
            heightField.setEnabled(false);
        }

        // The combo is editable only while selecting, because a non-editable JComboBox ignores
        // setSelectedItem for an item not in its list. This lets a stored unit show even when the
        // cell class has limited the list to the other unit.
        heightUnitCombo.setEditable(true);

        // Example: "50%" selects the PC label and puts "50" in the field by dropping the last
        // character; "120" selects the PX label and keeps "120".
        if (height == null)
            heightField.setText("");
        else if (height.indexOf("%") == -1) {
            heightUnitCombo.setSelectedItem(((LangBase) getValue("langbase")).getString("PX"));
            heightField.setText(height);
        } else {
            heightUnitCombo.setSelectedItem(((LangBase) getValue("langbase")).getString("PC"));
            heightField.setText(height.substring(0, height.length() - 1));
        }

        heightUnitCombo.setEditable(false);

        String width = null;
        v = (Vector) attributes.get("width");

        if (v != null) {
            width = ((EditorBean) getValue("bean")).decode((String) v.elementAt(0));

            if ((Boolean) v.elementAt(1) == Boolean.TRUE) {
                widthCheck.setSelected(true);
                widthCheck.setForeground(Color.black);
                widthUnitCombo.setEnabled(true);
                widthField.setEnabled(true);
            } else {
                widthCheck.setSelected(false);
                widthCheck.setForeground(Color.gray);
                widthUnitCombo.setEnabled(false);
                widthField.setEnabled(false);
            }
        } else {
            widthCheck.setSelected(false);
            widthCheck.setForeground(Color.black);
            widthUnitCombo.setEnabled(false);
            widthField.setEnabled(false);
        }     // end of if

        // Parsed the same way as height; the editable toggle is done only when there is a width to
        // show.
        if (width == null)
            widthField.setText("");
        else {

            widthUnitCombo.setEditable(true);

            if (width.indexOf("%") == -1) {
                widthUnitCombo.setSelectedItem(((LangBase) getValue("langbase")).getString("PX"));
                widthField.setText(width);
            } else {
                widthUnitCombo.setSelectedItem(((LangBase) getValue("langbase")).getString("PC"));
                widthField.setText(width.substring(0, width.length() - 1));
            }

            widthUnitCombo.setEditable(false);
        }

        // Kept in a local variable because the write-back below updates this same Vector when
        // valign is unchecked.
        Vector valignVector = (Vector) attributes.get("valign");

        if (valignVector != null) {
            if ((Boolean) valignVector.elementAt(1) == Boolean.TRUE) {
                valignCheck.setSelected(true);
                valignCheck.setForeground(Color.black);
                valignCombo.setEnabled(true);
                String valign = ((EditorBean) getValue("bean")).decode((String) valignVector.elementAt(0));

                // The index mapping matches the item order in createStandardPanel(): 0 the DFL
                // item, 1 top, 2 middle, 3 bottom, 4 baseline. A null or unknown keyword falls
                // back to 0.
                if (valign == null)
                    valignCombo.setSelectedIndex(0);
                else if (valign.equals("top"))
                    valignCombo.setSelectedIndex(1);
                else if (valign.equals("middle"))
                    valignCombo.setSelectedIndex(2);
                else if (valign.equals("bottom"))
                    valignCombo.setSelectedIndex(3);
                else if (valign.equals("baseline"))
                    valignCombo.setSelectedIndex(4);
                else
                    valignCombo.setSelectedIndex(0);
            } else {
                valignCheck.setSelected(false);
                valignCheck.setForeground(Color.gray);
                valignCombo.setEnabled(false);
            }
        } else {
            // With no valign entry the check starts selected on index 0, so accepting stores an
            // encoded null valign.
            valignCheck.setSelected(true);
            valignCheck.setForeground(Color.black);
            valignCombo.setEnabled(true);
            valignCombo.setSelectedIndex(0);
        }

        // Header state comes from a separate bean value rather than from the attributes table, and
        // its text is not decoded.
        Vector headerVector = (Vector) getValue("headercell");
        if (headerVector != null) {
            if ((Boolean) headerVector.elementAt(1) == Boolean.TRUE) {
                headerCheck.setSelected(true);
                headerCheck.setForeground(Color.black);
                headerCombo.setEnabled(true);
                // Only the exact text "true" selects item 0; a null or any other value selects
                // item 1.
                boolean header = "true".equals((String) headerVector.elementAt(0)) ? true : false;
                if (header)
                    headerCombo.setSelectedIndex(0);
                else
                    headerCombo.setSelectedIndex(1);
            } else {
                headerCheck.setSelected(false);
                headerCheck.setForeground(Color.gray);
                headerCombo.setEnabled(false);
            }
        } else {
            // With no headercell value the check starts selected on index 1, so accepting stores
            // "false".
            headerCheck.setSelected(true);
            headerCheck.setForeground(Color.black);
            headerCombo.setEnabled(true);
            headerCombo.setSelectedIndex(1);
        }

        // Reset so that an earlier acceptance does not carry over into this call.
        accepted = false;
        // The dialog is hidden before it is centered on the frame. show() then blocks because the
        // dialog is modal, and returns after dispose() from OK, Cancel, Escape, Enter or the close
        // box.
        dialog.setVisible(false);
        CustomDialogUtil.centerOnComponent((Frame) getValue("frame"), dialog);
        dialog.show();

        if (accepted) {
            // Gray means the flag was not TRUE when loaded and the user never toggled the check,
            // so the entry is left exactly as it was.
            if (heightCheck.getForeground() != Color.gray) {
                // Unchecking keeps an existing entry but sets its value to null with a TRUE flag;
                // a missing entry stays missing.
                if (!heightCheck.isSelected()) {
                    if (((Vector) attributes.get("height")) != null) {
                        v = (Vector) attributes.get("height");
                        v.setElementAt(null, 0);
                        v.setElementAt(Boolean.TRUE, 1);
                    }
                } else if (((Vector) attributes.get("height")) != null) {
                    v = (Vector) attributes.get("height");

                    // An empty field on a checked height also stores null.
                    if (heightField.getText().equals("")) {
                        v.setElementAt(null, 0);
                        v.setElementAt(Boolean.TRUE, 1);
                    } else {
                        // Example: "40" with the PC unit is encoded as "40%", and with the PX unit
                        // as "40".
                        v.setElementAt(((EditorBean) getValue("bean")).encode(
                                new String(
                                heightField.getText()
                                + ((heightUnitCombo.getSelectedItem().equals(((LangBase) getValue("langbase")).getString("PC"))) ? "%" : "")
                        )), 0);
                        v.setElementAt(Boolean.TRUE, 1);
                        attributes.put("height", v);
                    }
                } else if (!heightField.getText().equals("")) {

                    // A checked height with no entry gets a new Vector only when text was typed;
                    // an empty field adds nothing.
                    v = new Vector();
                    v.addElement(
                            ((EditorBean) getValue("bean")).encode(
                            new String(
                            heightField.getText()
                            + ((heightUnitCombo.getSelectedItem().equals(((LangBase) getValue("langbase")).getString("PC")))
                            ? "%" : "")
                    ))
                    );

                    v.addElement(Boolean.TRUE);
                    attributes.put("height", v);
                }
            }

            // Same rules as for height, applied to the width entry.
            if (widthCheck.getForeground() != Color.gray) {

                if (!widthCheck.isSelected()) {
                    if (((Vector) attributes.get("width")) != null) {
                        v = (Vector) attributes.get("width");
                        v.setElementAt(null, 0);
                        v.setElementAt(Boolean.TRUE, 1);
                    }
                } else if (((Vector) attributes.get("width")) != null) {
                    v = (Vector) attributes.get("width");

                    if (widthField.getText().equals("")) {
                        v.setElementAt(null, 0);
                        v.setElementAt(Boolean.TRUE, 1);
                    } else {
                        v.setElementAt(((EditorBean) getValue("bean")).encode(
                                new String(
                                widthField.getText()
                                + ((widthUnitCombo.getSelectedItem().equals(((LangBase) getValue("langbase")).getString("PC"))) ? "%" : "")
                        )), 0);

                        v.setElementAt(Boolean.TRUE, 1);
                        attributes.put("width", v);
                    }
                } else if (!widthField.getText().equals("")) {
                    v = new Vector();
                    v.addElement(
                            ((EditorBean) getValue("bean")).encode(
                            new String(
                            widthField.getText()
                            + ((widthUnitCombo.getSelectedItem().equals(((LangBase) getValue("langbase")).getString("PC"))) ? "%" : "")
                    )));

                    v.addElement(Boolean.TRUE);

                    attributes.put("width", v);
                }
            }

            // Fetched once here; the branches below either update this Vector in place or replace
            // it with a new one.
            v = (Vector) attributes.get("bgcolor");
            if (bgColorCheck.getForeground() != Color.gray) {

                if (!bgColorCheck.isSelected()) {
                    if (((Vector) attributes.get("bgcolor")) != null) {
                        v.setElementAt(null, 0);
                        v.setElementAt(Boolean.TRUE, 1);
                        attributes.put("bgcolor", v);
                    }
                } else if (((Vector) attributes.get("bgcolor")) != null) {
                    // A checked bgcolor whose button holds no color stores null, the same result
                    // as unchecking.
                    if (colorButton.getColor() == null) {
                        v.setElementAt(null, 0);
                        v.setElementAt(Boolean.TRUE, 1);
                        attributes.put("bgcolor", v);
                    } else {
                        v.setElementAt(((EditorBean) getValue("bean")).encode(
                                ColorUtil.formatColor((Color) colorButton.getColor())
                        ), 0);
                        v.setElementAt(Boolean.TRUE, 1);
                        attributes.put("bgcolor", v);
                    }
                } else if (colorButton.getColor() == null) {
                    // Without an existing entry, a checked bgcolor still creates one, with a null
                    // value when no color was chosen.
                    v = new Vector();
                    v.addElement(null);
                    v.addElement(Boolean.TRUE);
                    attributes.put("bgcolor", v);
                } else {
                    // Otherwise the color is formatted by ColorUtil.formatColor and encoded before
                    // it is stored.
                    v = new Vector();
                    v.addElement(
                            ((EditorBean) getValue("bean")).encode(
                            ColorUtil.formatColor((Color) colorButton.getColor())
                    )
                    );
                    v.addElement(Boolean.TRUE);
                    attributes.put("bgcolor", v);
                }
            }

            // Unlike height and width, a checked valign always replaces the entry with a new
            // Vector, even for index 0, where the encoded value comes from null.
            if (valignCheck.getForeground() != Color.gray) {

                if (!valignCheck.isSelected()) {
                    if (valignVector != null) {
                        valignVector.setElementAt(null, 0);
                        valignVector.setElementAt(Boolean.TRUE, 1);
                        attributes.put("valign", valignVector);
                    }
                } else {
                    String valign = null;

                    // This is the inverse of the mapping used when loading; any index outside 0..4
                    // leaves valign null.
                    switch (valignCombo.getSelectedIndex()) {
                        case 0:
                            valign = null;
                            break;
                        case 1:
                            valign = "top";
                            break;
                        case 2:
                            valign = "middle";
                            break;
                        case 3:
                            valign = "bottom";
                            break;
                        case 4:
                            valign = "baseline";
                            break;
                    }

                    Vector newV = new Vector();
                    newV.addElement(((EditorBean) getValue("bean")).encode(valign));
                    newV.addElement(Boolean.TRUE);
                    attributes.put("valign", newV);
                }
            }

            // The header result goes back through setValue("headercell") as plain "true" or
            // "false", not into attributes and not encoded.
            if (headerCheck.getForeground() != Color.gray) {
                if (!headerCheck.isSelected()) {
                    if (headerVector != null) {
                        headerVector.setElementAt(null, 0);
                        headerVector.setElementAt(Boolean.TRUE, 1);
                        setValue("headercell", headerVector);
                    }
                } else {
                    String header = null;

                    switch (headerCombo.getSelectedIndex()) {
                        case 0:
                            header = "true";
                            break;
                        case 1:
                            header = "false";
                            break;
                    }

                    Vector newV = new Vector();
                    newV.addElement(header);
                    newV.addElement(Boolean.TRUE);
                    setValue("headercell", newV);
                }
            }
        }
        // Runs on cancel as well, so the caller always receives the current color history.
        setValue("customcolor", application.getHistory());
        return (accepted);
    }


    /**
     * Modal dialog that owns the layout and event handling for a CellPropertiesEditor. It keeps
     * its controls in the editor's fields so that edit() can read them after show() returns. OK,
     * Cancel, Enter and Escape end the dialog through dispose(), and only OK or Enter followed by
     * a passing validation sets accepted.
     */
    static class CellEditorDialog extends JDialog implements ActionListener, KeyListener {

        final CellPropertiesEditor cellPropertiesEditor;

        CellEditorDialog(CellPropertiesEditor cpe, Frame frame, String header) {
            // The third argument makes the dialog modal, which is what lets edit() block on
            // show().
            super(frame, header, true);
            cellPropertiesEditor = cpe;
            // A fresh settings table is made once per dialog, and the color picker built from it
            // is kept by the editor.
            cpe.colorPickerSettings = new Hashtable();

            addWindowListener(new java.awt.event.WindowAdapter() {
                public void windowOpened(java.awt.event.WindowEvent e) {
                }

                // Closing the window disposes it without touching accepted, so it counts as a
                // cancel.
                public void windowClosing(java.awt.event.WindowEvent e) {
                    dispose();
                }
            });

            addKeyListener(this);
            // The labels are padded with three spaces. actionPerformed trims the action command,
            // which defaults to this text, before comparing it with the localized OK and Cancel
            // strings.
            cpe.okButton = new JButton("   " + ((LangBase) cpe.getValue("langbase")).getString("BTN_OK") + "   ");
            cpe.cancelButton = new JButton("   " + ((LangBase) cpe.getValue("langbase")).getString("BTN_CANCEL") + "   ");
            cpe.okButton.addActionListener(this);
            cpe.cancelButton.addActionListener(this);
            // The dialog's keyPressed is attached to the buttons, fields, combos and most check
            // boxes, so Enter and Escape work wherever focus sits. The color button gets its own
            // key listener instead.
            cpe.okButton.addKeyListener(this);
            cpe.cancelButton.addKeyListener(this);
            cpe.heightField.addKeyListener(this);
            cpe.widthField.addKeyListener(this);
            cpe.heightUnitCombo.addKeyListener(this);
            cpe.widthUnitCombo.addKeyListener(this);
            cpe.valignCombo.addKeyListener(this);
            cpe.headerCombo.addKeyListener(this);
            cpe.bgColorCheck.addKeyListener(this);
            cpe.heightCheck.addKeyListener(this);
            cpe.valignCheck.addKeyListener(this);
            cpe.widthCheck.addKeyListener(this);
            // Releasing the mouse on the color button, or pressing Enter or Space on it, opens the
            // color picker through these listeners.
            cpe.colorButton.addMouseListener(new ColorButtonMouseListener(this, cpe.colorButton));

            cpe.colorButton.addKeyListener(new ColorButtonKeyListener(this, cpe.colorButton));

            // These listeners enable or disable each field's controls and turn its label black,
            // which marks the field as changed for the write-back in edit().
            cpe.bgColorCheck.addItemListener(new BgColorItemListener(this));
            cpe.heightCheck.addItemListener(new HeightItemListener(this));
            cpe.widthCheck.addItemListener(new WidthItemListener(this));
            cpe.valignCheck.addItemListener(new ValignItemListener(this));
            cpe.headerCheck.addItemListener(new HeaderItemListener(this));

            // The tabbed layout is used only when spell-on-load is set and the event handler is
            // not restricted. Any exception while building it is printed and the dialog falls back
            // to the standard layout.
            cpe.advancedMode = cpe.application.isSpellOnLoad();
            boolean restricted = cpe.application.getEventHandler().isRestricted();

            if (cpe.advancedMode && restricted == false)
                try {
                    buildAdvancedLayout();
                } catch (Exception e) {
                    System.out.println("DTD is null, cannot create AdvanceDialog");
                    e.printStackTrace();
                    buildStandardLayout();
                }
            else
                buildStandardLayout();

            // Sizing happens once here and the dialog is not resizable, so later edit() calls
            // reuse this size.
            pack();
            setResizable(false);
        }

        /**
         * Places the standard panel in the center and the OK/Cancel row at the bottom.
         */
        private void buildStandardLayout() {
            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(createStandardPanel(), BorderLayout.CENTER);
            getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
        }

        /**
         * Puts the standard panel on tab 0 and an AttributePanel on tab 1, with the tabs at the
         * bottom. The handlers treat any selected index other than 0 as the advanced tab.
         */
        private void buildAdvancedLayout() {
            JPanel standard = createStandardPanel();
            cellPropertiesEditor.tabbedPane = new JTabbedPane(SwingConstants.BOTTOM);
            String celltag = null;
            // Chooses the tag passed to AttributePanel: "th" when the headercell value is "true",
            // "td" for any other value, and null when there is no headercell.
            if (cellPropertiesEditor.getValue("headercell") != null) {
                if (((String) ((Vector) cellPropertiesEditor.getValue("headercell")).elementAt(0)).equals("true")) {
                    celltag = "th";
                } else {
                    celltag = "td";
                }
            }

            // The panel receives the editor's current attributes table at construction time.
            cellPropertiesEditor.advancedPanel = new AttributePanel(cellPropertiesEditor.application, cellPropertiesEditor.attributes, celltag);

            cellPropertiesEditor.tabbedPane.addTab(((LangBase) cellPropertiesEditor.getValue("langbase")).getString("STD_PNL"), standard);
            cellPropertiesEditor.tabbedPane.addTab(((LangBase) cellPropertiesEditor.getValue("langbase")).getString("ADV_PNL"), cellPropertiesEditor.advancedPanel);
            // The advanced panel takes the standard panel's preferred size, so both tabs pack to
            // the same dialog size.
            cellPropertiesEditor.advancedPanel.setPreferredSize(standard.getPreferredSize());

            // Tab switches copy values between the standard controls and the attributes table.
            cellPropertiesEditor.tabbedPane.addChangeListener(new TabChangeListener(this));

            getContentPane().add(cellPropertiesEditor.tabbedPane, BorderLayout.CENTER);
            getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);

            // Lets Enter and Escape work while focus is on the tab strip or the advanced panel.
            cellPropertiesEditor.tabbedPane.addKeyListener(this);
            cellPropertiesEditor.advancedPanel.addKeyListener(this);

            //set alternative focus traversal policy
            setFocusTraversalPolicy(new DialogFocusPolicy(this));
        }

        /**
         * Fills the combos and lays out rows for height, width, vertical alignment, background
         * color and header cell. Items are removed first so repeated calls never duplicate them.
         * The item order fixes the indexes used by edit(), storeValues() and loadValues().
         */
        JPanel createStandardPanel() {
            JPanel panel = new JPanel();

            cellPropertiesEditor.heightUnitCombo.removeAllItems();
            cellPropertiesEditor.widthUnitCombo.removeAllItems();
            cellPropertiesEditor.valignCombo.removeAllItems();
            cellPropertiesEditor.headerCombo.removeAllItems();

            // A non-empty cell class limits the height unit to one label: PC when the class is
            // "percent", PX otherwise. An empty class offers both labels, PC first, and index 0 is
            // selected.
            if (cellPropertiesEditor.application.getCellClass().length() > 0) {
                if (cellPropertiesEditor.application.getCellClass().equals("percent"))
                    cellPropertiesEditor.heightUnitCombo.addItem(((LangBase) cellPropertiesEditor.getValue("langbase")).getString("PC"));
                else
                    cellPropertiesEditor.heightUnitCombo.addItem(((LangBase) cellPropertiesEditor.getValue("langbase")).getString("PX"));
            } else {
                cellPropertiesEditor.heightUnitCombo.addItem(((LangBase) cellPropertiesEditor.getValue("langbase")).getString("PC"));
                cellPropertiesEditor.heightUnitCombo.addItem(((LangBase) cellPropertiesEditor.getValue("langbase")).getString("PX"));
            }

            cellPropertiesEditor.heightUnitCombo.setSelectedIndex(0);

            // The width unit list follows the same rule, driven by getCellHAlign().
            if (cellPropertiesEditor.application.getCellHAlign().length() > 0) {
                if (cellPropertiesEditor.application.getCellHAlign().equals("percent"))
                    cellPropertiesEditor.widthUnitCombo.addItem(((LangBase) cellPropertiesEditor.getValue("langbase")).getString("PC"));
                else
                    cellPropertiesEditor.widthUnitCombo.addItem(((LangBase) cellPropertiesEditor.getValue("langbase")).getString("PX"));
            } else {
                cellPropertiesEditor.widthUnitCombo.addItem(((LangBase) cellPropertiesEditor.getValue("langbase")).getString("PC"));
                cellPropertiesEditor.widthUnitCombo.addItem(((LangBase) cellPropertiesEditor.getValue("langbase")).getString("PX"));
            }

            cellPropertiesEditor.widthUnitCombo.setSelectedIndex(0);

            // Five valign items whose positions 0..4 map to no keyword, top, middle, bottom and
            // baseline in edit() and storeValues().
            cellPropertiesEditor.valignCombo.addItem(((LangBase) cellPropertiesEditor.getValue("langbase")).getString("DFL"));
            cellPropertiesEditor.valignCombo.addItem(((LangBase) cellPropertiesEditor.getValue("langbase")).getString("TOP"));
            cellPropertiesEditor.valignCombo.addItem(((LangBase) cellPropertiesEditor.getValue("langbase")).getString("MDL"));
            cellPropertiesEditor.valignCombo.addItem(((LangBase) cellPropertiesEditor.getValue("langbase")).getString("BTM"));
            cellPropertiesEditor.valignCombo.addItem(((LangBase) cellPropertiesEditor.getValue("langbase")).getString("BLN"));

            cellPropertiesEditor.valignCombo.setSelectedIndex(0);

            cellPropertiesEditor.headerCombo.addItem(((LangBase) cellPropertiesEditor.getValue("langbase")).getString("ON"));
            cellPropertiesEditor.headerCombo.addItem(((LangBase) cellPropertiesEditor.getValue("langbase")).getString("OFF"));

            cellPropertiesEditor.headerCombo.setSelectedIndex(0);

            // One GridBagConstraints object is reused for every control, so each row resets the
            // fields it changed. A gridwidth of REMAINDER ends a row and a gridwidth of 1 starts
            // the next.
            GridBagLayout gbl = new GridBagLayout();
            GridBagConstraints constraints = new GridBagConstraints();

            panel.setLayout(gbl);

            cellPropertiesEditor.heightCheck.setText(((LangBase) cellPropertiesEditor.getValue("langbase")).getString("CEH"));
            cellPropertiesEditor.widthCheck.setText(((LangBase) cellPropertiesEditor.getValue("langbase")).getString("CEW"));
            // Each row is a check box anchored west with a small left inset, then a text field
            // that takes the extra width (weightx 1), then the unit combo that ends the row.
            constraints.anchor = GridBagConstraints.WEST;
            constraints.insets = new Insets(3, 3, 3, 0);
            gbl.setConstraints(cellPropertiesEditor.heightCheck, constraints);
            panel.add(cellPropertiesEditor.heightCheck);
            constraints.weightx = 1.0D;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.insets = new Insets(3, 0, 3, 5);
            gbl.setConstraints(cellPropertiesEditor.heightField, constraints);
            panel.add(cellPropertiesEditor.heightField);
            constraints.weightx = 0.0D;
            constraints.fill = GridBagConstraints.NONE;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.insets = new Insets(3, 0, 3, 0);
            gbl.setConstraints(cellPropertiesEditor.heightUnitCombo, constraints);
            panel.add(cellPropertiesEditor.heightUnitCombo);
            constraints.gridwidth = 1;
            constraints.weightx = 0.0D;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.insets = new Insets(3, 3, 3, 0);
            gbl.setConstraints(cellPropertiesEditor.widthCheck, constraints);
            panel.add(cellPropertiesEditor.widthCheck);
            constraints.weightx = 1.0D;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.insets = new Insets(3, 0, 3, 5);
            gbl.setConstraints(cellPropertiesEditor.widthField, constraints);
            panel.add(cellPropertiesEditor.widthField);
            constraints.weightx = 0.0D;
            constraints.fill = GridBagConstraints.NONE;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.insets = new Insets(3, 0, 3, 0);
            gbl.setConstraints(cellPropertiesEditor.widthUnitCombo, constraints);
            panel.add(cellPropertiesEditor.widthUnitCombo);
            constraints.gridwidth = 1;

            constraints.weightx = 0.0D;
            cellPropertiesEditor.valignCheck.setText(((LangBase) cellPropertiesEditor.getValue("langbase")).getString("VAL"));
            constraints.insets = new Insets(3, 3, 3, 0);
            gbl.setConstraints(cellPropertiesEditor.valignCheck, constraints);
            panel.add(cellPropertiesEditor.valignCheck);
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.weightx = 1.0D;
            constraints.insets = new Insets(3, 0, 3, 0);
            gbl.setConstraints(cellPropertiesEditor.valignCombo, constraints);
            panel.add(cellPropertiesEditor.valignCombo);

            constraints.gridwidth = 1;
            constraints.weightx = 0.0D;
            cellPropertiesEditor.bgColorCheck.setText(((LangBase) cellPropertiesEditor.getValue("langbase")).getString("CECL"));
            constraints.insets = new Insets(3, 3, 3, 0);
            gbl.setConstraints(cellPropertiesEditor.bgColorCheck, constraints);
            panel.add(cellPropertiesEditor.bgColorCheck);

            // The color button sits in a left-aligned FlowLayout panel so it keeps its preferred
            // size while the grid cell around it stretches.
            FlowLayout fl = new FlowLayout(FlowLayout.LEFT);
            fl.setHgap(5);
            fl.setVgap(0);
            JPanel tmp = new JPanel(fl);
            tmp.add(cellPropertiesEditor.colorButton);
            constraints.insets = new Insets(3, 0, 0, 0);
            constraints.weightx = 1.0D;
            // A weighty of 400 gives this row the panel's extra height. weighty and fill are not
            // reset afterwards, so the header row that follows carries the same values.
            constraints.weighty = 400.00D;
            constraints.fill = GridBagConstraints.BOTH;
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            gbl.setConstraints(tmp, constraints);
            panel.add(tmp);

            cellPropertiesEditor.headerCheck.setText(((LangBase) cellPropertiesEditor.getValue("langbase")).getString("THCELL"));
            constraints.gridwidth = 1;
            constraints.weightx = 0.0D;
            constraints.insets = new Insets(3, 3, 3, 0);
            gbl.setConstraints(cellPropertiesEditor.headerCheck, constraints);
            panel.add(cellPropertiesEditor.headerCheck);
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.weightx = 1.0D;
            constraints.insets = new Insets(3, 0, 3, 0);
            gbl.setConstraints(cellPropertiesEditor.headerCombo, constraints);
            panel.add(cellPropertiesEditor.headerCombo);

            return panel;
        }

        /**
         * OK and Cancel sit side by side in the JPanel's default FlowLayout.
         */
        JPanel createButtonPanel() {
            JPanel panel = new JPanel();
            panel.add(cellPropertiesEditor.okButton);
            panel.add(cellPropertiesEditor.cancelButton);
            return panel;
        }


        /**
         * Checks the height text, then the width text, and stops at the first problem by showing
         * an ErrorDialog and returning false. Empty text passes. Otherwise the text must parse
         * with Integer.valueOf; with the PC unit it must lie in 0..100, and with the other unit it
         * must not be negative. The check runs whether or not the field's box is selected.
         * Example: "150" passes with PX but fails with PC, and "12.5" fails to parse.
         */
        private boolean validateInput() {

            if (!cellPropertiesEditor.heightField.getText().equals("")) {
                Integer number;
                try {
                    number = Integer.valueOf(cellPropertiesEditor.heightField.getText());
                } catch (NumberFormatException ex) {
                    cellPropertiesEditor.errorDialog = new ErrorDialog((EditorSettings) cellPropertiesEditor.getValue("application"),
                            ((LangBase) cellPropertiesEditor.getValue("langbase")).getString("WTL"),
                            ((LangBase) cellPropertiesEditor.getValue("langbase")).getString("HV"));

                    cellPropertiesEditor.errorDialog.show();
                    return false;
                }
                if (cellPropertiesEditor.heightUnitCombo.getSelectedItem().equals(((LangBase) cellPropertiesEditor.getValue("langbase")).getString("PC"))) {
                    if (number.intValue() > 100 || number.intValue() < 0) {
                        cellPropertiesEditor.errorDialog = new ErrorDialog((EditorSettings) cellPropertiesEditor.getValue("application"),
                                ((LangBase) cellPropertiesEditor.getValue("langbase")).getString("WTL"),
                                ((LangBase) cellPropertiesEditor.getValue("langbase")).getString("HLIP"));

                        cellPropertiesEditor.errorDialog.show();
                        return false;
                    }
                } else if (number.intValue() < 0) {
                    cellPropertiesEditor.errorDialog = new ErrorDialog((EditorSettings) cellPropertiesEditor.getValue("application"),
                            ((LangBase) cellPropertiesEditor.getValue("langbase")).getString("WTL"),
                            ((LangBase) cellPropertiesEditor.getValue("langbase")).getString("HP"));

                    cellPropertiesEditor.errorDialog.show();
                    return false;
                }
            }

            // Same rules for width, each failure with its own message.
            if (!cellPropertiesEditor.widthField.getText().equals("")) {
                Integer number;
                try {
                    number = Integer.valueOf(cellPropertiesEditor.widthField.getText());
                } catch (NumberFormatException ex) {
                    cellPropertiesEditor.errorDialog = new ErrorDialog((EditorSettings) cellPropertiesEditor.getValue("application"),
                            ((LangBase) cellPropertiesEditor.getValue("langbase")).getString("WTL"),
                            ((LangBase) cellPropertiesEditor.getValue("langbase")).getString("WV"));

                    cellPropertiesEditor.errorDialog.show();
                    return false;
                }
                if (cellPropertiesEditor.widthUnitCombo.getSelectedItem().equals(((LangBase) cellPropertiesEditor.getValue("langbase")).getString("PC"))) {
                    if (number.intValue() > 100 || number.intValue() < 0) {
                        cellPropertiesEditor.errorDialog = new ErrorDialog((EditorSettings) cellPropertiesEditor.getValue("application"),
                                ((LangBase) cellPropertiesEditor.getValue("langbase")).getString("WTL"),
                                ((LangBase) cellPropertiesEditor.getValue("langbase")).getString("WLIP"));

                        cellPropertiesEditor.errorDialog.show();
                        return false;
                    }
                } else if (number.intValue() < 0) {
                    cellPropertiesEditor.errorDialog = new ErrorDialog((EditorSettings) cellPropertiesEditor.getValue("application"),
                            ((LangBase) cellPropertiesEditor.getValue("langbase")).getString("WTL"),
                            ((LangBase) cellPropertiesEditor.getValue("langbase")).getString("WP"));

                    cellPropertiesEditor.errorDialog.show();
                    return false;
                }
            }
            return true;
        }

        /* (non-Javadoc)
        * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
        */
        public void actionPerformed(ActionEvent arg0) {
            // The command is trimmed because the button labels carry padding spaces; both sides
            // are then compared ignoring case.
            String action = new String(arg0.getActionCommand()).trim();
            String ok = new String(((LangBase) cellPropertiesEditor.getValue("langbase")).getString("BTN_OK"));
            String cancel = new String(((LangBase) cellPropertiesEditor.getValue("langbase")).getString("BTN_CANCEL"));
            ok = ok.trim();
            cancel = cancel.trim();

            if (action.equalsIgnoreCase(ok)) {
                // When the advanced tab is showing, its pending cell edit is stopped and its
                // values are loaded into the standard controls first, since validation and edit()
                // read only those controls.
                if ((cellPropertiesEditor.advancedPanel != null) && (cellPropertiesEditor.tabbedPane != null))
                    if (cellPropertiesEditor.tabbedPane.getSelectedIndex() != 0) {
                        cellPropertiesEditor.advancedPanel.stopEditing();
                        loadValues();
                    }

                // A failed validation keeps the dialog open with accepted still false.
                if (validateInput()) {
                    cellPropertiesEditor.accepted = true;
                    dispose();
                }
                //store selected colors in properties
                try {
                    cellPropertiesEditor.application.getStoreProperties().setProperty("celldlgbgcolor", ((TableListener) cellPropertiesEditor.colorPicker).colorToString(((TableListener) cellPropertiesEditor.colorPicker).lastColor));
                    cellPropertiesEditor.application.saveProperties();
                } catch (Exception e) {
                }
            } else if (action.equalsIgnoreCase(cancel))
                dispose();
        }

        /*(non-Javadoc)
        * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
        */
        public void keyPressed(KeyEvent arg0) {
            // Escape closes as a cancel from any control that carries this listener.
            if (arg0.getKeyCode() == KeyEvent.VK_ESCAPE)
                dispose();
            else if (arg0.getKeyCode() == KeyEvent.VK_ENTER) {
                // Enter on the Cancel button cancels. Enter anywhere else acts like OK, including
                // the advanced-tab sync, validation and saving of the picker color.
                if (arg0.getComponent().equals(cellPropertiesEditor.cancelButton))
                    dispose();
                else {

                    if ((cellPropertiesEditor.advancedPanel != null) && (cellPropertiesEditor.tabbedPane != null))
                        if (cellPropertiesEditor.tabbedPane.getSelectedIndex() != 0) {
                            cellPropertiesEditor.advancedPanel.stopEditing();
                            loadValues();
                        }

                    if (validateInput()) {
                        cellPropertiesEditor.accepted = true;
                        dispose();
                    }
                    //store selected colors in properties
                    try {
                        cellPropertiesEditor.application.getStoreProperties().setProperty("celldlgbgcolor", ((TableListener) cellPropertiesEditor.colorPicker).colorToString(((TableListener) cellPropertiesEditor.colorPicker).lastColor));
                        cellPropertiesEditor.application.saveProperties();
                    } catch (Exception e) {
                    }
                }
            }
        }

        /*
        * (non-Javadoc)
        * 
        * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
        */
        public void keyReleased(KeyEvent arg0) {
        }

        /*
        * (non-Javadoc)
        * 
        * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
        */
        public void keyTyped(KeyEvent arg0) {
        }


        /**
         * Copies the standard controls into the attributes table when the advanced tab is
         * selected. Values are written as raw text, without bean encoding, each with a TRUE flag.
         * A field that is unchecked or empty is not written, and no existing entry is removed.
         * Example: width "30" with the PC unit becomes "30%".
         */
        void storeValues() {

            if (cellPropertiesEditor.attributes == null)
                return;

            if (cellPropertiesEditor.widthCheck.isSelected() && !cellPropertiesEditor.widthField.getText().equalsIgnoreCase("")) {

                Vector v = new Vector();

                if (cellPropertiesEditor.widthUnitCombo.getSelectedItem().equals(((LangBase) cellPropertiesEditor.getValue("langbase")).getString("PC"))) {
                    v.add(cellPropertiesEditor.widthField.getText() + "%");
                    v.add(Boolean.TRUE);
                    cellPropertiesEditor.attributes.put("width", v);
                } else {
                    v.add(cellPropertiesEditor.widthField.getText());
                    v.add(Boolean.TRUE);
                    cellPropertiesEditor.attributes.put("width", v);
                }
            }


            if (cellPropertiesEditor.heightCheck.isSelected() && !cellPropertiesEditor.heightField.getText().equalsIgnoreCase("")) {
                Vector v = new Vector();

                if (cellPropertiesEditor.heightUnitCombo.getSelectedItem().equals(((LangBase) cellPropertiesEditor.getValue("langbase")).getString("PC"))) {
                    v.add(cellPropertiesEditor.heightField.getText() + "%");
                    v.add(Boolean.TRUE);
                    cellPropertiesEditor.attributes.put("height", v);
                } else {
                    v.add(cellPropertiesEditor.heightField.getText());
                    v.add(Boolean.TRUE);
                    cellPropertiesEditor.attributes.put("height", v);
                }
            }


            // Stores the valign keyword for the selected index, and index 0 (default) is not stored.
            if (cellPropertiesEditor.valignCheck.isSelected() && (cellPropertiesEditor.valignCombo.getSelectedIndex() != 0)) {
                Vector v = new Vector();
                // Example: index 2 stores "middle".
                v.add(new String[] {null, "top", "middle", "bottom", "baseline"}[cellPropertiesEditor.valignCombo.getSelectedIndex()]);
                v.add(Boolean.TRUE);
                cellPropertiesEditor.attributes.put("valign", v);
            }

            // Stores the color via ColorUtil.formatColor, but only when the check is selected and
            // the button holds a color.
            if (cellPropertiesEditor.bgColorCheck.isSelected() && cellPropertiesEditor.colorButton.getColor() != null) {
                Vector v = new Vector();
                String val = ColorUtil.formatColor((Color) cellPropertiesEditor.colorButton.getColor());
                v.add(val);
                v.add(Boolean.TRUE);
                cellPropertiesEditor.attributes.put("bgcolor", v);
            }
        }

        /**
        * Loads the attribute values into the controls of the standard panel.
        **/

        void loadValues() {

            // Without an attributes table the controls keep whatever they currently show.
            if (cellPropertiesEditor.attributes == null)
                return;

            // An entry counts only if its value is non-null. A null value, which the write-back
            // leaves after unchecking, clears the field and unchecks the box. When an entry is
            // present, its flag is set to TRUE.
            if (cellPropertiesEditor.attributes.get("width") != null && ((Vector) cellPropertiesEditor.attributes.get("width")).elementAt(0) != null) {
                // setSelected fires WidthItemListener when the box changes from unselected, which
                // enables the unit combo and turns the label black.
                cellPropertiesEditor.widthCheck.setSelected(true);
                // Uses the same editable toggle as edit(), so a unit label missing from the list
                // can still be selected.
                cellPropertiesEditor.widthUnitCombo.setEditable(true);

                // Text without "%" selects the PX label and shows the full text; otherwise the
                // last character is dropped, so "25%" shows 25 with the PC label.
                if (((String) ((Vector) cellPropertiesEditor.attributes.get("width")).elementAt(0)).indexOf("%") == -1) {
                    cellPropertiesEditor.widthUnitCombo.setSelectedItem(((LangBase) cellPropertiesEditor.getValue("langbase")).getString("PX"));
                    cellPropertiesEditor.widthField.setText((String) ((Vector) cellPropertiesEditor.attributes.get("width")).elementAt(0));
                } else {
                    cellPropertiesEditor.widthUnitCombo.setSelectedItem(((LangBase) cellPropertiesEditor.getValue("langbase")).getString("PC"));
                    String s = (String) ((Vector) cellPropertiesEditor.attributes.get("width")).elementAt(0);
                    cellPropertiesEditor.widthField.setText(s.substring(0, (s.length() - 1)));
                }

                cellPropertiesEditor.widthUnitCombo.setEditable(false);
                cellPropertiesEditor.widthField.setEnabled(true);
                ((Vector) cellPropertiesEditor.attributes.get("width")).setElementAt(Boolean.TRUE, 1);
            } else {
                cellPropertiesEditor.widthField.setText("");
                cellPropertiesEditor.widthCheck.setSelected(false);
            }

            // Height follows the same rules as width above.
            if (cellPropertiesEditor.attributes.get("height") != null && ((Vector) cellPropertiesEditor.attributes.get("height")).elementAt(0) != null) {
                cellPropertiesEditor.heightCheck.setSelected(true);

                if (((String) ((Vector) cellPropertiesEditor.attributes.get("height")).elementAt(0)).indexOf("%") == -1) {
                    cellPropertiesEditor.heightUnitCombo.setSelectedItem(((LangBase) cellPropertiesEditor.getValue("langbase")).getString("PX"));
                    cellPropertiesEditor.heightField.setText((String) ((Vector) cellPropertiesEditor.attributes.get("height")).elementAt(0));
                } else {
                    cellPropertiesEditor.heightUnitCombo.setSelectedItem(((LangBase) cellPropertiesEditor.getValue("langbase")).getString("PC"));
                    String s = (String) ((Vector) cellPropertiesEditor.attributes.get("height")).elementAt(0);
                    cellPropertiesEditor.heightField.setText(s.substring(0, (s.length() - 1)));
                }

                cellPropertiesEditor.heightField.setEnabled(true);
                ((Vector) cellPropertiesEditor.attributes.get("height")).setElementAt(Boolean.TRUE, 1);
            } else {
                cellPropertiesEditor.heightField.setText("");
                cellPropertiesEditor.heightCheck.setSelected(false);
            }

            // Any valign entry checks the box, even one whose value is null, which selects index
            // 0.
            if (cellPropertiesEditor.attributes.get("valign") != null) {
                cellPropertiesEditor.valignCheck.setSelected(true);
                String valign = (String) ((Vector) cellPropertiesEditor.attributes.get("valign")).elementAt(0);

                if (valign == null)
                    cellPropertiesEditor.valignCombo.setSelectedIndex(0);
                else if (valign.equals("top"))
                    cellPropertiesEditor.valignCombo.setSelectedIndex(1);
                else if (valign.equals("middle"))
                    cellPropertiesEditor.valignCombo.setSelectedIndex(2);
                else if (valign.equals("bottom"))
                    cellPropertiesEditor.valignCombo.setSelectedIndex(3);
                else if (valign.equals("baseline"))
                    cellPropertiesEditor.valignCombo.setSelectedIndex(4);
                else
                    cellPropertiesEditor.valignCombo.setSelectedIndex(0);

                cellPropertiesEditor.valignCombo.setEnabled(true);
                ((Vector) cellPropertiesEditor.attributes.get("valign")).setElementAt(Boolean.TRUE, 1);
            }

            // Unlike width, height and valign, the bgcolor value is decoded with the bean before
            // parsing. A missing entry clears the button color and unchecks the box.
            if (cellPropertiesEditor.attributes.get("bgcolor") != null) {
                cellPropertiesEditor.bgColorCheck.setSelected(true);
                cellPropertiesEditor.colorButton.setColor(ColorUtil.parseColor(((EditorBean) cellPropertiesEditor.getValue("bean")).
                        decode((String) ((Vector) cellPropertiesEditor.attributes.get("bgcolor")).elementAt(0))));
                cellPropertiesEditor.colorButton.setEnabled(true);
                ((Vector) cellPropertiesEditor.attributes.get("bgcolor")).setElementAt(Boolean.TRUE, 1);
            } else {
                cellPropertiesEditor.colorButton.setColor((Color) null);
                cellPropertiesEditor.bgColorCheck.setSelected(false);
            }
        }


        /**
         * Keeps the standard controls and the attributes table in step when tabs change. Leaving
         * the standard tab stores its values; returning to it stops editing in the AttributePanel
         * and reloads the controls.
         */
        class TabChangeListener implements ChangeListener {

            private CellEditorDialog dialog;

            TabChangeListener(CellEditorDialog dialog) {
                this.dialog = dialog;
            }

            /*
            * (non-Javadoc)
            * 
            * @see
            * javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
            */
            public void stateChanged(ChangeEvent arg0) {
                JTabbedPane tabPane = (JTabbedPane) arg0.getSource();

                if (tabPane.getSelectedIndex() == 0) {
                    dialog.cellPropertiesEditor.advancedPanel.stopEditing();
                    dialog.loadValues();
                } else
                    dialog.storeValues();
            }
        }

        /**
         * Opens the color picker just below the color button on mouse release, and copies an
         * accepted color back into the button.
         */
        protected static class ColorButtonMouseListener extends MouseAdapter {

            ColorButton colorButton;
            Color backgroundColor;
            String title;
            Object defaultValue;
            String defaultName;
            Point pos;

            private final CellEditorDialog dialog;

            public ColorButtonMouseListener(CellEditorDialog dialog, ColorButton colorButton) {
                this.dialog = dialog;
                backgroundColor = new Color(0xffffff);
                title = null;
                defaultValue = null;
                defaultName = null;
                pos = new Point();
                this.colorButton = colorButton;
            }

            public void mouseReleased(MouseEvent arg0) {
                colorButton.mouseExited(null);

                // The position is taken in screen coordinates: the button's left edge, at its
                // bottom.
                pos.x = colorButton.getLocationOnScreen().x;
                pos.y = colorButton.getLocationOnScreen().y + colorButton.getSize().height;

                // The picker starts from the button's color, or from the application's default
                // color when the button has none.
                Object color = colorButton.getColor();
                if (color == null)
                    color = dialog.cellPropertiesEditor.application.getColorSettings().getDefaultColor();

                // The first opening creates the picker from the shared colorPickerSettings; later
                // openings reuse it and only refresh its inputs below.
                if (dialog.cellPropertiesEditor.colorPicker == null)
                    dialog.cellPropertiesEditor.colorPicker = dialog.cellPropertiesEditor.application.getBeanFactory().createColorPicker(dialog.cellPropertiesEditor.colorPickerSettings);


                // Every input is set again on each opening, so the picker reflects the current
                // history, standard colors and button color.
                dialog.cellPropertiesEditor.colorPicker.setValue("location", pos);
                dialog.cellPropertiesEditor.colorPicker.setValue("standardcolors", dialog.cellPropertiesEditor.application.getStandardColors());
                dialog.cellPropertiesEditor.colorPicker.setValue("customcolors", dialog.cellPropertiesEditor.application.getHistory());
                dialog.cellPropertiesEditor.colorPicker.setValue("automaticcolorenabled", Boolean.TRUE);
                dialog.cellPropertiesEditor.colorPicker.setValue("customcolorsonly", dialog.cellPropertiesEditor.application.getAutoCorrect());
                // After this the picker is cast to TableListener, so the factory must return an
                // object that implements it, or a ClassCastException follows.
                dialog.cellPropertiesEditor.colorPicker.setValue("color", color);

                ((TableListener) dialog.cellPropertiesEditor.colorPicker).setColorProperty("celldlgbgcolor");

                // The picker's color is copied to the button only when its edit() returns true; a
                // null result clears the button.
                if (dialog.cellPropertiesEditor.colorPicker != null && dialog.cellPropertiesEditor.colorPicker.edit()) {
                    Object value = dialog.cellPropertiesEditor.colorPicker.getValue("color");
                    colorButton.setColor(value != null ? (Color) value : null);
                }
                // When getAutoCorrect() is false, the picker's custom colors replace the
                // application history, whether or not a color was accepted.
                if (!dialog.cellPropertiesEditor.application.getAutoCorrect())
                    dialog.cellPropertiesEditor.application.setHistory((Vector) dialog.cellPropertiesEditor.colorPicker.getValue("customcolors"));
            }
        }

        /**
         * Keyboard counterpart of ColorButtonMouseListener: Enter or Space on the color button
         * opens the same picker with the same setup.
         */
        protected static class ColorButtonKeyListener extends KeyAdapter {

            ColorButton colorButton;
            Color backgroundColor;
            String title;
            Object defaultValue;
            String defaultName;
            Point pos;

            private final CellEditorDialog dialog;

            public ColorButtonKeyListener(CellEditorDialog dialog, ColorButton colorButton) {
                this.dialog = dialog;
                backgroundColor = new Color(0xffffff);
                title = null;
                defaultValue = null;
                defaultName = null;
                pos = new Point();
                this.colorButton = colorButton;
            }

            public void keyPressed(KeyEvent arg0) {

                // Other keys are ignored. The dialog's own key listener is not registered on the
                // color button, so Enter here opens the picker rather than accepting the dialog.
                if (arg0.getKeyCode() == KeyEvent.VK_ENTER || arg0.getKeyCode() == KeyEvent.VK_SPACE) {

                    colorButton.mouseExited(null);

                    pos.x = colorButton.getLocationOnScreen().x;
                    pos.y = colorButton.getLocationOnScreen().y + colorButton.getSize().height;

                    Object color = colorButton.getColor();
                    if (color == null)
                        color = dialog.cellPropertiesEditor.application.getColorSettings().getDefaultColor();


                    if (dialog.cellPropertiesEditor.colorPicker == null)
                        dialog.cellPropertiesEditor.colorPicker = dialog.cellPropertiesEditor.application.getBeanFactory().createColorPicker(dialog.cellPropertiesEditor.colorPickerSettings);


                    dialog.cellPropertiesEditor.colorPicker.setValue("location", pos);
                    dialog.cellPropertiesEditor.colorPicker.setValue("standardcolors", dialog.cellPropertiesEditor.application.getStandardColors());
                    dialog.cellPropertiesEditor.colorPicker.setValue("customcolors", dialog.cellPropertiesEditor.application.getHistory());
                    dialog.cellPropertiesEditor.colorPicker.setValue("automaticcolorenabled", Boolean.TRUE);
                    dialog.cellPropertiesEditor.colorPicker.setValue("customcolorsonly", dialog.cellPropertiesEditor.application.getAutoCorrect());
                    dialog.cellPropertiesEditor.colorPicker.setValue("color", color);

                    ((TableListener) dialog.cellPropertiesEditor.colorPicker).setColorProperty("celldlgbgcolor");

                    if (dialog.cellPropertiesEditor.colorPicker != null && dialog.cellPropertiesEditor.colorPicker.edit()) {
                        Object value = dialog.cellPropertiesEditor.colorPicker.getValue("color");
                        colorButton.setColor(value != null ? (Color) value : null);
                    }
                    if (!dialog.cellPropertiesEditor.application.getAutoCorrect())
                        dialog.cellPropertiesEditor.application.setHistory((Vector) dialog.cellPropertiesEditor.colorPicker.getValue("customcolors"));

                }
            }
        }
    }
}
