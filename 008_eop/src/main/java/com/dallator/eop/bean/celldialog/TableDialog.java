/*
 * Edits a table's size, layout, color and caption through a modal Swing dialog and returns whether
 * the user accepted. showDialog reads the table map, cell map, counts and caption from the
 * dialog's property store and decodes each attribute through the editor bean. It then fills the
 * shared widgets and blocks on the modal EditorDialog. The nested dialog lays out the widgets,
 * turns OK, Cancel, Enter and Escape into accept or dismiss, and validates before accepting. On
 * accept, showDialog encodes the widget values back into the same maps and stores them through
 * setProperty. In tabbed mode an AttributeEditor edits the table map directly, and tab switches
 * copy values between it and the standard widgets.
 */
package com.dallator.eop.bean.celldialog;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.core.EditorApplication;
import com.dallator.eop.bean.custom.BaseDialog;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.dtd.attribute.AttributeEditor;
import com.dallator.eop.bean.dtd.attribute.ColorGridPanel;
import com.dallator.eop.bean.dtd.attribute.ColorSwatch;
import com.dallator.eop.bean.dtd.attribute.ErrorDialog;
import com.dallator.eop.editor.util.ColorUtil;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The widgets are fields shared with EditorDialog, which reads and writes them through its owner
 * reference. They outlive a single showing, so showDialog sets each widget again on every call
 * instead of relying on its last state.
 */
public class TableDialog extends BaseDialog
{

    /**
     * Row and column count shown when the incoming count is missing or not a number.
     */
    final int DEFAULT_COUNT = 2;
    /**
     * Left inset in pixels that the standard panel gives to headings, labels and widgets in its
     * rows.
     */
    final int COLUMN_GAP = 3;
    /**
     * Extra bottom inset in pixels under some rows, such as the column count and border rows.
     */
    final int ROW_GAP = 3;
    final int MIN_COUNT = 1;
    final int SELECT_FIRST = 1;

    /**
     * Built on the first showDialog call and kept, so its widgets, listeners and layout are reused
     * on every later call.
     */
    protected EditorDialog dialog = null;
    /**
     * Holds the most recent validation error dialog; validateInput replaces it on each failure and
     * shows it at once.
     */
    protected ErrorDialog errorDialog = null;

    /**
     * Unit selectors: item 0 is percent and item 1 is pixels. showDialog, saveToAttributes,
     * loadFromAttributes and validateInput all rely on this index order.
     */
    JComboBox widthUnitCombo = new JComboBox();
    JComboBox cellWidthUnitCombo = new JComboBox();
    JComboBox cellHeightUnitCombo = new JComboBox();
    /**
     * Cell vertical alignment; its items default, top, middle, bottom and baseline match indexes 0
     * to 4 in showDialog.
     */
    JComboBox valignCombo = new JComboBox();

    /**
     * When checked, the caption text and its alignment are enabled and published on accept; when
     * unchecked, both caption properties are published as null.
     */
    JCheckBox captionCheckBox = new JCheckBox();
    JComboBox captionAlignCombo = new JComboBox();
    JLabel captionAlignLabel = new JLabel ();
    JTextField captionField = new JTextField("", 13);

    /**
     * Border, padding and spacing spinners start at 0 and step by 1 between 0 and 100 when the
     * user spins them.
     */
    JSpinner borderSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 100, 1));
    /**
     * Created by the EditorDialog constructor with maxima from the application, so they are null
     * until the dialog is first built.
     */
    JSpinner rowsSpinner;
    JSpinner colsSpinner;
    JSpinner cellPaddingSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 100, 1));
    JSpinner cellSpacingSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 100, 1));

    JTextField widthField = new JTextField("", 4);
    JTextField cellWidthField = new JTextField("", 4);
    JTextField cellHeightField = new JTextField("", 4);
    JComboBox alignCombo = new JComboBox();

    /**
     * Background color swatch, created lazily by showDialog; a null color means no bgcolor has
     * been chosen.
     */
    ColorSwatch colorButton = null;
    /**
     * Color chooser created on first use by either color listener and then shared by both, so the
     * same instance is reused on every opening.
     */
    BaseDialog colorAttributes = null;

    /**
     * Passed to the application's dialog factory when the color chooser is created.
     */
    Hashtable attributeSet = null;
    EditorApplication application;

    /**
     * Reset to false before each showing and set true only by OK or Enter after validateInput
     * passes; showDialog returns it.
     */
    boolean accepted = false;
    /**
     * Read only by the EditorDialog constructor. true builds a single standard panel; false builds
     * the tabbed standard and advanced layout. Because the dialog is built once, it must be set
     * before the first showDialog call.
     */
    boolean singlePanel = false;

    /**
     * In tabbed mode, the table map that the advanced editor edits and that saveToAttributes and
     * loadFromAttributes copy to and from.
     */
    Hashtable tableAttributes;
    /**
     * Both stay null in single-panel mode, which is why the OK and Enter handlers test them before
     * syncing from the advanced tab.
     */
    JTabbedPane tabbedPane;
    AttributeEditor advancedPanel;

    /**
     * Returns true only when the user confirmed input that passed validateInput. The application,
     * frame, langbase, bean, tableattributes and cellattributes properties must be set, since the
     * maps and the bean are used without null checks.
     */
    public boolean showDialog () {
        // Must be assigned before the EditorDialog is first built, because its constructor passes
        // this field to AttributeEditor; the color listeners also reach the application through
        // it.
        application = (EditorApplication) getProperty("application");

        Color color = null;

        if (colorButton==null) {
            colorButton = new ColorSwatch(application);
        } 

        // color is still null here, so the swatch is cleared first and keeps no color unless the
        // incoming bgcolor parses below.
        colorButton.setColor(color);

        // The EditorDialog constructor creates rowsSpinner and colsSpinner and attaches listeners
        // to colorButton, so it must run after colorButton exists and before the spinners are
        // filled below. Once built, the dialog is kept and reused on later calls; the tab sync
        // and a new advanced tab then take this call's table map.
        if (dialog == null) {
            dialog = new EditorDialog (this, (Frame) getProperty("frame"), ((LangBase) getProperty("langbase")).getString ("TPT"));
        }
        else if (advancedPanel != null) {
            // setComponentAt(1) relies on the advanced editor staying the second tab. The
            // replacement gets the same 250 by 100 size and the dialog's Escape and Enter key
            // listener as the editor built in the constructor.
            tableAttributes = (Hashtable) getProperty("tableattributes");
            advancedPanel = new AttributeEditor (application, tableAttributes, "table");
            advancedPanel.setPreferredSize(new Dimension(250, 100));
            advancedPanel.addKeyListener(dialog);
            tabbedPane.setComponentAt(1, advancedPanel);
        }

        // Each table and cell attribute passes through the bean's decode here and through encode
        // on write-back. get is called on both maps directly, so they must not be null.
        Hashtable tableAttrs = (Hashtable) getProperty("tableattributes");
        String border = ((EditorBean) getProperty("bean")).decode ((String) tableAttrs.get ("border"));
        String width = ((EditorBean) getProperty("bean")).decode ((String) tableAttrs.get ("width"));
        String cellPadding = ((EditorBean) getProperty("bean")).decode ((String) tableAttrs.get ("cellpadding"));
        String cellSpacing = ((EditorBean) getProperty("bean")).decode ((String) tableAttrs.get ("cellspacing"));
        String align = ((EditorBean) getProperty("bean")).decode ((String) tableAttrs.get ("align"));

        try {
            // Color.decode accepts text such as "#FF0000" or "0xFF0000". If the attribute is
            // absent or does not parse, the exception is swallowed and the swatch stays cleared.
            color = Color.decode(((EditorBean) getProperty("bean")).decode ((String) tableAttrs.get ("bgcolor")));
        }
        catch (Exception ex) {}

        if (null!=color) {
            colorButton.setColor(color);
        }

        // Counts arrive as strings and are parsed into the spinners below.
        String colCount = (String) getProperty("colcount");
        String rowCount = (String) getProperty("rowcount");

        Hashtable cellAttrs = (Hashtable) getProperty("cellattributes");
        String cellWidth = ((EditorBean) getProperty("bean")).decode ((String) cellAttrs.get ("width"));
        String cellHeight = ((EditorBean) getProperty("bean")).decode ((String) cellAttrs.get ("height"));
        String valign = ((EditorBean) getProperty("bean")).decode ((String) cellAttrs.get ("valign"));

        try {
            // new Integer throws NumberFormatException for null or non-numeric text, and the catch
            // shows 0 instead: "2" shows 2, while a missing border shows 0.
            borderSpinner.setValue(new Integer(border));
        }
        catch (Exception ex) {
            borderSpinner.setValue (new Integer (0));
        }

        // A width ending in "%" selects the percent unit (index 0) and loses the sign: "50%" shows
        // 50 with percent, "300" shows 300 with pixels. A missing width selects percent and clears
        // the field text.
        if (width == null) {
            widthUnitCombo.setSelectedIndex (0);
            widthField.setText ("");
        }
        else {
            if (width.indexOf ("%") == -1) {
                widthUnitCombo.setSelectedIndex (1);
                widthField.setText(width);
            }
            else {
                widthUnitCombo.setSelectedIndex (0);
                widthField.setText (width.substring(0, width.length()-1));
            }
        }

        try {
            // A missing or non-numeric count falls back to DEFAULT_COUNT, so "abc" shows 2
            // columns.
            colsSpinner.setValue (new Integer (colCount));
        }
        catch (Exception ex) {
            colsSpinner.setValue (new Integer (DEFAULT_COUNT));
        }

        try {
            rowsSpinner.setValue (new Integer (rowCount));
        }
        catch (Exception ex) {
            rowsSpinner.setValue (new Integer (DEFAULT_COUNT));
        }

        // Cell width follows the same percent rule as the table width: "20%" shows 20 with percent
        // selected, and "120" shows 120 with pixels.
        if (cellWidth == null) {
            cellWidthUnitCombo.setSelectedIndex (0);
            cellWidthField.setText ("");
        }
        else {
            if (cellWidth.indexOf ("%") == -1) {
                cellWidthUnitCombo.setSelectedIndex (1);
                cellWidthField.setText(cellWidth);
            }
            else {
                cellWidthUnitCombo.setSelectedIndex (0);
                cellWidthField.setText (cellWidth.substring(0, cellWidth.length()-1));
            }
        }

        // Cell height uses the same rule: "10%" shows 10 with percent, and a missing height
        // selects percent with an empty field.
        if (cellHeight == null) {
            cellHeightUnitCombo.setSelectedIndex (0);
            cellHeightField.setText ("");
        }
        else {
            if (cellHeight.indexOf ("%") == -1) {
                cellHeightUnitCombo.setSelectedIndex (1);
                cellHeightField.setText (cellHeight);
            }
            else {
                cellHeightUnitCombo.setSelectedIndex (0);
                cellHeightField.setText (cellHeight.substring(0, cellHeight.length()-1));
            }
        }

        try {
            // Missing or non-numeric padding and spacing show 0, as the border does.
            cellPaddingSpinner.setValue (new Integer (cellPadding));
        }
        catch (Exception ex) {
            cellPaddingSpinner.setValue (new Integer (0));
        }

        try {
            cellSpacingSpinner.setValue (new Integer (cellSpacing));
        }
        catch (Exception ex) {
            cellSpacingSpinner.setValue (new Integer (0));
        }

        // caption
        String caption = (String) getProperty("caption");
        // A non-null caption checks the box and enables the caption widgets. A null caption
        // disables them but leaves the field's earlier text in place.
        if (caption != null) {
            captionCheckBox.setSelected(true);

            captionField.setEnabled(true);
            captionField.setText(caption);

            String captionAlign = (String) getProperty("captionalign");
            // left, right, top and bottom map to indexes 1 to 4 in the combo's item order; null or
            // any other value selects default (0).
            if (captionAlign == null) {
                captionAlignCombo.setSelectedIndex (0);
            }
            else if (captionAlign.equals("left")) {
                captionAlignCombo.setSelectedIndex (1);
            }
            else if (captionAlign.equals("right")) {
                captionAlignCombo.setSelectedIndex (2);
            }
            else if (captionAlign.equals("top")) {
                captionAlignCombo.setSelectedIndex (3);
            }
            else if (captionAlign.equals("bottom")) {
                captionAlignCombo.setSelectedIndex (4);
            }
            else {
                captionAlignCombo.setSelectedIndex (0);
            }

            captionAlignLabel.setEnabled(true);
            captionAlignCombo.setEnabled(true);

        }
        else {
            captionCheckBox.setSelected(false);

            captionField.setEnabled (false);

            captionAlignLabel.setEnabled (false);
            captionAlignCombo.setEnabled (false);
        }

        // Indexes 1 to 3 match the combo's left, center and right items. Null selects default,
        // while a non-null value other than these leaves the combo on its previous selection.
        if (align != null) {
            if (align.equals ("left")) {
                alignCombo.setSelectedIndex (1);
            }
            else if (align.equals ("center")) {
                alignCombo.setSelectedIndex (2);
            }
            else if (align.equals ("right")) {
                alignCombo.setSelectedIndex (3);
            }
        }
        else {
            alignCombo.setSelectedIndex (0);
        }

        // Same scheme for valign with indexes 1 to 4, so an unrecognized non-null value also keeps
        // the previous selection.
        if (valign != null) {
            if (valign.equals ("top")) {
                valignCombo.setSelectedIndex (1);
            }
            else if (valign.equals ("middle")) {
                valignCombo.setSelectedIndex (2);
            }
            else if (valign.equals ("bottom")) {
                valignCombo.setSelectedIndex (3);
            }
            else if (valign.equals ("baseline")) {
                valignCombo.setSelectedIndex (4);
            }
        }
        else {
            valignCombo.setSelectedIndex (0);
        }
        dialog.setVisible (false);

        CustomDialogUtil.centerOnComponent ((Frame) getProperty("frame"), dialog);

        // Reset before every showing so a value left from the previous call cannot carry into this
        // one.
        accepted = false;
        // The dialog is modal, so show() blocks until an OK, Cancel, Escape, Enter or window-close
        // handler disposes it; only OK or Enter with valid input set accepted.
        dialog.show();

        if (accepted) {
            // Values written back go through the bean's encode, the reverse of the decode used
            // when reading.
            if (((Integer) borderSpinner.getValue()).toString().trim().length() > 0) {
                tableAttrs.put ("border", ((EditorBean) getProperty("bean")).encode (((Integer) borderSpinner.getValue()).toString()));
            }
            else {
                tableAttrs.remove ("border");
            }

            // The unit index picks the suffix: field "50" with percent stores "50%", and with
            // pixels stores "50". A blank field removes width; non-blank text is stored untrimmed.
            if (widthField.getText().trim().length() > 0) {
                tableAttrs.put ("width", ((EditorBean) getProperty("bean")).encode (new String(widthField.getText() + (widthUnitCombo.getSelectedIndex() == 0 ? "%" : ""))));
            }
            else {
                tableAttrs.remove ("width");
            }

            // With no swatch color, any existing bgcolor entry in the map is left as it was rather
            // than removed.
            if (colorButton.getColor() != null) {
                tableAttrs.put ("bgcolor", ((EditorBean) getProperty("bean")).encode (ColorUtil.toHex ((Color) colorButton.getColor ())));
            }

            if (((Integer) cellPaddingSpinner.getValue()).toString().trim().length() > 0) {
                tableAttrs.put ("cellpadding", ((EditorBean) getProperty("bean")).encode (((Integer) cellPaddingSpinner.getValue()).toString()));
            }
            else {
                tableAttrs.remove ("cellpadding");
            }

            if (((Integer) cellSpacingSpinner.getValue()).toString().trim().length() > 0) {
                tableAttrs.put ("cellspacing", ((EditorBean) getProperty("bean")).encode (((Integer)cellSpacingSpinner.getValue()).toString()));
            }
            else {
                tableAttrs.remove ("cellspacing");
            }

            // Default (index 0) stores an empty align value instead of removing the key, unlike
            // width, which is removed when blank.
            String tableAlign = null;
            switch (alignCombo.getSelectedIndex ()) {
                case 0:
                    tableAlign = "";
                    break;
                case 1:
                    tableAlign = "left";
                    break;
                case 2:
                    tableAlign = "center";
                    break;
                case 3:
                    tableAlign = "right";
                    break;
            }

            if (tableAlign!=null) {
                tableAttrs.put ("align", ((EditorBean) getProperty("bean")).encode (tableAlign));
            }

            // tableAttrs is the map read from "tableattributes", updated in place and also
            // published under "tableproperties".
            setProperty("tableproperties", tableAttrs);

            // Counts go back as decimal strings, so a rows spinner at 3 gives "3".
            setProperty("colcount", ((Integer)colsSpinner.getValue()).toString());
            setProperty("rowcount", ((Integer)rowsSpinner.getValue()).toString());

            // Cell width and height use the table width's suffix rule, so "20" with percent stores
            // "20%"; a blank field removes the entry.
            if (cellWidthField.getText().trim().length() > 0) {
                cellAttrs.put ("width", ((EditorBean) getProperty("bean")).encode (new String(cellWidthField.getText() + (cellWidthUnitCombo.getSelectedIndex() == 0 ? "%" : ""))));
            }
            else {
                cellAttrs.remove ("width");
            }

            if (cellHeightField.getText().trim().length() > 0) {
                cellAttrs.put ("height", ((EditorBean) getProperty("bean")).encode (new String (cellHeightField.getText() + (cellHeightUnitCombo.getSelectedIndex() == 0 ? "%" : ""))));
            }
            else {
                cellAttrs.remove ("height");
            }

            // Default (index 0) leaves cellValign null, so an existing valign entry is kept rather
            // than cleared.
            String cellValign = null;
            switch (valignCombo.getSelectedIndex ()) {
                case 0:
                    break;
                case 1:
                    cellValign = "top";
                    break;
                case 2:
                    cellValign = "middle";
                    break;
                case 3:
                    cellValign = "bottom";
                    break;
                case 4:
                    cellValign = "baseline";
                    break;
            }

            if (cellValign != null) {
                cellAttrs.put ("valign", ((EditorBean) getProperty("bean")).encode (cellValign));
            }

            // As with the table map, cellAttrs is changed in place and also published under
            // "cellproperties".
            setProperty ("cellproperties", cellAttrs);

            // Caption
            if (captionCheckBox.isSelected()) {
                // The caption is published as typed, even if blank. Alignment index 0 maps to a
                // null captionalign, the same value an unchecked box gives.
                setProperty ("caption", captionField.getText());

                String captionAlignValue = null;

                switch (captionAlignCombo.getSelectedIndex()) {
                    case 1:
                        captionAlignValue = "left";
                        break;
                    case 2:
                        captionAlignValue = "right";
                        break;
                    case 3:
                        captionAlignValue = "top";
                        break;
                    case 4:
                        captionAlignValue = "bottom";
                        break;
                }

                setProperty ("captionalign", captionAlignValue);
            }
            else {
                // An unchecked box publishes null for both caption keys.
                setProperty ("caption", null);
                setProperty ("captionalign", null);
            }
        }
        return accepted;
    }



    /**
     * Modal dialog that holds the layout and event handling for a TableDialog. All widgets and the
     * result live on owner; to accept, a handler sets owner.accepted before dispose, and the
     * blocked showDialog then reads it.
     */
    static class EditorDialog extends JDialog implements ActionListener, KeyListener
    {
        JButton okButton;
        JButton cancelButton;
        final TableDialog owner;

        EditorDialog(final TableDialog owner, Frame frame, String title)
        {
            // The third argument makes the dialog modal, which is what lets showDialog block on
            // show().
            super (frame, title, true);

            this.owner = owner;

            okButton = null;
            cancelButton = null;

            // Spinners start at 0 with ceilings from the application, and showDialog overwrites
            // their values before each showing. They must exist before buildStandardPanel runs,
            // because it adds them and sizes other spinners from them.
            owner.rowsSpinner = new JSpinner(new SpinnerNumberModel(0, 0, ((EditorApplication) owner.getProperty("application")).getMaxRows(), 1));
            owner.colsSpinner = new JSpinner(new SpinnerNumberModel(0, 0, ((EditorApplication) owner.getProperty("application")).getMaxColumns(), 1));

            // Giving the column spinner the row spinner's preferred size makes both the same
            // width; buildStandardPanel later copies this size to the border, padding and spacing
            // spinners.
            owner.colsSpinner.setPreferredSize(owner.rowsSpinner.getPreferredSize());

            // Closing the window only disposes and leaves owner.accepted false, so it counts as
            // cancel.
            this.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e)
                {
                    dispose();
                }
            }
            );
            this.addKeyListener(this);

            // Labels are padded with three spaces on each side. actionPerformed trims the action
            // command before comparing it, so the padded label still matches the localized text.
            okButton = new JButton ("   " + ((LangBase) owner.getProperty("langbase")).getString ("BTN_OK") + "   ");
            cancelButton = new JButton ("   " + ((LangBase) owner.getProperty("langbase")).getString ("BTN_CANCEL") + "   ");

            okButton.addActionListener(this);
            cancelButton.addActionListener(this);

            okButton.addKeyListener(this);
            cancelButton.addKeyListener(this);

            // Registering this dialog on each input widget lets Escape cancel and Enter accept
            // from whichever widget has focus.
            owner.widthField.addKeyListener(this);
            owner.cellWidthUnitCombo.addKeyListener(this);
            owner.cellHeightUnitCombo.addKeyListener(this);
            owner.alignCombo.addKeyListener(this);
            owner.widthUnitCombo.addKeyListener(this);
            // The swatch gets its own key listener instead of this dialog, so Enter or Space there
            // opens the chooser rather than accepting the dialog.
            owner.colorButton.addKeyListener(new ColorKeyListener(this, owner.colorButton));
            owner.cellWidthField.addKeyListener(this);
            owner.cellHeightField.addKeyListener(this);
            owner.rowsSpinner.addKeyListener(this);
            owner.colsSpinner.addKeyListener(this);
            owner.cellPaddingSpinner.addKeyListener(this);
            owner.cellSpacingSpinner.addKeyListener(this);
            owner.valignCombo.addKeyListener(this);

            owner.captionCheckBox.addKeyListener(this);
            owner.captionField.addKeyListener(this);
            owner.captionAlignLabel.addKeyListener(this);
            owner.captionAlignCombo.addKeyListener(this);

            // Keeps the caption field, alignment label and alignment combo enabled exactly while
            // the box is selected. It fires on user clicks and also on showDialog's setSelected
            // whenever that changes the state.
            ItemListener ilist = new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        owner.captionField.setEnabled(true);
                        owner.captionAlignLabel.setEnabled(true);
                        owner.captionAlignCombo.setEnabled(true);
                    }
                    else {
                        owner.captionAlignLabel.setEnabled(false);
                        owner.captionField.setEnabled(false);
                        owner.captionAlignCombo.setEnabled(false);
                    }
                }
            };

            owner.captionCheckBox.addItemListener(ilist);

            // A click on the swatch opens the color chooser through ColorMouseListener.
            owner.colorButton.addMouseListener(new ColorMouseListener(this, owner.colorButton));

            // Items are added percent first and pixels second, the index order that every unit
            // mapping relies on.
            owner.widthUnitCombo.addItem (((LangBase) owner.getProperty("langbase")).getString ("PC"));
            owner.widthUnitCombo.addItem (((LangBase) owner.getProperty("langbase")).getString ("PX"));
            owner.widthUnitCombo.setSelectedIndex (0);

            owner.cellWidthUnitCombo.addItem (((LangBase) owner.getProperty("langbase")).getString ("PC"));
            owner.cellWidthUnitCombo.addItem (((LangBase) owner.getProperty("langbase")).getString ("PX"));
            owner.cellWidthUnitCombo.setSelectedIndex (0);

            owner.cellHeightUnitCombo.addItem (((LangBase) owner.getProperty("langbase")).getString ("PC"));
            owner.cellHeightUnitCombo.addItem (((LangBase) owner.getProperty("langbase")).getString ("PX"));
            owner.cellHeightUnitCombo.setSelectedIndex (0);

            // The order default, left, center, right gives the indexes 0 to 3 used by showDialog
            // and both attribute sync methods.
            owner.alignCombo.addItem (((LangBase) owner.getProperty("langbase")).getString ("DFL"));
            owner.alignCombo.addItem (((LangBase) owner.getProperty("langbase")).getString ("LFT"));
            owner.alignCombo.addItem (((LangBase) owner.getProperty("langbase")).getString ("CTR"));
            owner.alignCombo.addItem (((LangBase) owner.getProperty("langbase")).getString ("RGT"));
            owner.alignCombo.setSelectedIndex (0);

            owner.valignCombo.addItem (((LangBase) owner.getProperty("langbase")).getString ("DFL"));
            owner.valignCombo.addItem (((LangBase) owner.getProperty("langbase")).getString ("TOP"));
            owner.valignCombo.addItem (((LangBase) owner.getProperty("langbase")).getString ("MDL"));
            owner.valignCombo.addItem (((LangBase) owner.getProperty("langbase")).getString ("BTM"));
            owner.valignCombo.addItem (((LangBase) owner.getProperty("langbase")).getString ("BLN"));
            owner.valignCombo.setSelectedIndex (0);

            // Caption alignment order is default, left, right, top, bottom; both caption mappings
            // in showDialog use these indexes.
            owner.captionAlignCombo.addItem (((LangBase) owner.getProperty("langbase")).getString ("DFL"));
            owner.captionAlignCombo.addItem (((LangBase) owner.getProperty("langbase")).getString ("LFT"));
            owner.captionAlignCombo.addItem (((LangBase) owner.getProperty("langbase")).getString ("RGT"));
            owner.captionAlignCombo.addItem (((LangBase) owner.getProperty("langbase")).getString ("TOP"));
            owner.captionAlignCombo.addItem (((LangBase) owner.getProperty("langbase")).getString ("BTM"));
            owner.captionAlignCombo.setSelectedIndex (0);

            getContentPane().setLayout (new BorderLayout());

            // singlePanel is read only here, when the dialog is first built.
            if (owner.singlePanel)
            {
                getContentPane().add (buildStandardPanel(), BorderLayout.CENTER);
                getContentPane().add (buildButtonPanel(), BorderLayout.SOUTH);
            }
            else
            {
                // In tabbed mode the standard panel is tab 0 and the advanced AttributeEditor is
                // tab 1, with tabs at the bottom. The editor works on the tableattributes map
                // itself.
                JPanel panel = buildStandardPanel();
                owner.tableAttributes = (Hashtable) owner.getProperty("tableattributes");

                owner.tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);
                String name = null;
                owner.advancedPanel = new AttributeEditor (owner.application, owner.tableAttributes, "table");

                owner.tabbedPane.addTab(((LangBase) owner.getProperty("langbase")).getString ("STD_PNL"), panel);
                owner.tabbedPane.addTab(((LangBase) owner.getProperty("langbase")).getString ("ADV_PNL"), owner.advancedPanel);

                // The advanced panel first takes the standard panel's preferred size, but it is
                // set to 250 by 100 after the tabs are added, and that later value is the one it
                // keeps.
                owner.advancedPanel.setPreferredSize(panel.getPreferredSize());

                // Tab switches sync values between the standard widgets and the table map through
                // TabChangeListener.
                owner.tabbedPane.addChangeListener(new TabChangeListener(this));
                getContentPane().add (owner.tabbedPane, BorderLayout.CENTER);
                getContentPane().add (buildButtonPanel(), BorderLayout.SOUTH);

                owner.advancedPanel.setPreferredSize(new Dimension(250, 100));

                // The tab strip and the advanced editor also forward Escape and Enter to this
                // dialog.
                owner.tabbedPane.addKeyListener(this);
                owner.advancedPanel.addKeyListener(this);

                // Makes the table width field the first to get focus when the tabbed dialog opens;
                // the single-panel layout keeps the default policy.
                setFocusTraversalPolicy (new LayoutFocusTraversalPolicy() {
                    public Component getDefaultComponent(Container aContainer) {
                        return owner.widthField;
                    }
                });
            }

            // pack sizes the dialog to its content's preferred size, and setResizable(false) then
            // fixes that size for the user.
            pack();
            setResizable(false);
        }

        /**
         * Builds the standard tab as one GridBagLayout grid of label and widget rows, with
         * ColorGridPanel strips between sections. A single GridBagConstraints is reused for every
         * component, so any setting such as fill, weighty, anchor or gridx carries over to later
         * components until it is changed. A new row starts after each component placed with
         * gridwidth REMAINDER.
         */
        JPanel buildStandardPanel()
        {
            JPanel panel = new JPanel();
            GridBagLayout gbl = new GridBagLayout();
            GridBagConstraints gbc = new GridBagConstraints();

            panel.setLayout(gbl);

            // sizes panel at top

            JLabel rccLabel = new JLabel(((LangBase) owner.getProperty("langbase")).getString ("RCC"));
            // Section headings are bold and span the whole row.
            rccLabel.setFont(new Font("Dialog", Font.BOLD, 12));
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.insets = new Insets (0, owner.COLUMN_GAP, 0, 0);
            gbc.weightx = 1;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbl.setConstraints (rccLabel, gbc);
            panel.add (rccLabel);

            rccLabel = new JLabel(((LangBase) owner.getProperty("langbase")).getString ("RC"));

            gbc.insets = new Insets (1, owner.COLUMN_GAP, 1, 0);
            gbc.anchor = GridBagConstraints.WEST;
            gbc.weightx = 0;
            gbc.gridwidth = 1;

            gbl.setConstraints (rccLabel, gbc);

            panel.add (rccLabel);

            gbc.weightx = 0;
            gbc.weighty = 1;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.fill = GridBagConstraints.BOTH;
            // Spinners sit in left-aligned FlowLayout panels with no gaps, so the panel fills the
            // grid cell while the spinner keeps its preferred size.
            JPanel rcPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            ((FlowLayout)rcPanel.getLayout()).setVgap(0);
            ((FlowLayout)rcPanel.getLayout()).setHgap(0);
            rcPanel.add(owner.rowsSpinner);

            gbl.setConstraints(rcPanel, gbc);
            panel.add(rcPanel);

            rccLabel = new JLabel(((LangBase) owner.getProperty("langbase")).getString ("CC"));

            gbc.weightx = 0;
            gbc.insets = new Insets (1, owner.COLUMN_GAP, owner.ROW_GAP, 0);
            gbc.gridwidth = 1;

            gbl.setConstraints(rccLabel, gbc);

            panel.add(rccLabel);

            gbc.gridwidth = GridBagConstraints.REMAINDER;
            JPanel rcPanel2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
            ((FlowLayout)rcPanel2.getLayout()).setVgap(0);
            ((FlowLayout)rcPanel2.getLayout()).setHgap(0);
            rcPanel2.add(owner.colsSpinner);

            gbl.setConstraints(rcPanel2, gbc);
            panel.add(rcPanel2);



            gbc.insets = new Insets (0, 0, 0, 0);
            // A full-width ColorGridPanel separates one section from the next; its insets are
            // zeroed so it reaches both edges.
            ColorGridPanel paddingPanel = new ColorGridPanel();
            gbc.fill = GridBagConstraints.BOTH;
            gbl.setConstraints (paddingPanel, gbc);
            panel.add (paddingPanel);

            // fill is reset so the next section's heading is not stretched.
            gbc.fill = GridBagConstraints.NONE;

            // Table properties panel

            rccLabel = new JLabel(((LangBase) owner.getProperty("langbase")).getString ("TPT"));
            rccLabel.setFont(new Font("Dialog", Font.BOLD, 12));
            gbc.insets = new Insets(1, owner.COLUMN_GAP, 0, 0);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.weightx = 0;
            gbl.setConstraints (rccLabel, gbc);
            panel.add (rccLabel);

            rccLabel = new JLabel(((LangBase) owner.getProperty("langbase")).getString ("TW"));
            gbc.insets = new Insets (0, owner.COLUMN_GAP, 1, 0);
            gbc.weightx = 0;
            gbc.gridwidth = 1;
            gbl.setConstraints (rccLabel, gbc);
            panel.add (rccLabel);

            // The width field takes the spare horizontal space with weightx 1, and the unit combo
            // ends the row with weightx 0.
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets (0, owner.COLUMN_GAP, 1, 2);
            gbc.anchor = GridBagConstraints.WEST;

            gbl.setConstraints(owner.widthField, gbc);
            panel.add(owner.widthField);


            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.weightx = 0;
            gbl.setConstraints(owner.widthUnitCombo, gbc);

            panel.add(owner.widthUnitCombo);

            // Border row

            rccLabel = new JLabel(((LangBase) owner.getProperty("langbase")).getString ("TB"));
            gbc.insets = new Insets (1, owner.COLUMN_GAP, owner.ROW_GAP, 0);
            gbc.weightx = 0;
            gbc.gridwidth = 1;
            gbl.setConstraints(rccLabel, gbc);
            panel.add(rccLabel);


            gbc.weightx = 1;
            gbc.weighty = 1;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.gridwidth = GridBagConstraints.REMAINDER;

            JPanel borderPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            ((FlowLayout)borderPanel.getLayout()).setVgap(0);
            ((FlowLayout)borderPanel.getLayout()).setHgap(0);

            // Border, padding and spacing spinners copy the column spinner's preferred size, which
            // equals the row spinner's, so all the spinners line up at one width.
            owner.borderSpinner.setPreferredSize(owner.colsSpinner.getPreferredSize());

            borderPanel.add(owner.borderSpinner);

            gbl.setConstraints(borderPanel, gbc);
            panel.add(borderPanel);


            rccLabel = new JLabel(((LangBase) owner.getProperty("langbase")).getString ("TA"));
            gbc.insets = new Insets (0, owner.COLUMN_GAP, 1, 0);
            gbc.weightx = 0;
            gbc.gridwidth = 1;
            gbl.setConstraints(rccLabel, gbc);
            panel.add(rccLabel);


            // alignCombo fills the rest of its row, unlike the unit combos, which stay at weightx
            // 0.
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.insets = new Insets (0, owner.COLUMN_GAP, 1, 2);


            gbl.setConstraints(owner.alignCombo, gbc);
            panel.add(owner.alignCombo);


            gbc.insets = new Insets (0, 0, 0, 0);
            ColorGridPanel paddingPanel2 = new ColorGridPanel();
            gbc.fill = GridBagConstraints.BOTH;
            gbl.setConstraints (paddingPanel2, gbc);
            panel.add (paddingPanel2);

            gbc.fill = GridBagConstraints.NONE;

            // IRCP panel
            rccLabel = new JLabel(((LangBase) owner.getProperty("langbase")).getString ("IRCP"));
            rccLabel.setFont(new Font("Dialog", Font.BOLD, 12));
            gbc.insets = new Insets(1, owner.COLUMN_GAP, 0, 0);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.weightx = 0;
            gbl.setConstraints (rccLabel, gbc);
            panel.add (rccLabel);


            rccLabel = new JLabel(((LangBase) owner.getProperty("langbase")).getString ("CW"));
            gbc.insets = new Insets (0, owner.COLUMN_GAP, 1, 0);
            gbc.weightx = 0;
            gbc.gridwidth = 1;
            gbl.setConstraints (rccLabel, gbc);
            panel.add (rccLabel);


            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets (0, owner.COLUMN_GAP, 1, 2);
            gbc.anchor = GridBagConstraints.WEST;

            gbl.setConstraints(owner.cellWidthField, gbc);
            panel.add(owner.cellWidthField);


            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.weightx = 0;

            gbl.setConstraints(owner.cellWidthUnitCombo, gbc);
            panel.add(owner.cellWidthUnitCombo);

            rccLabel = new JLabel(((LangBase) owner.getProperty("langbase")).getString ("RH"));
            gbc.insets = new Insets (1, owner.COLUMN_GAP, 3, 0);
            gbc.weightx = 0;
            gbc.gridwidth = 1;

            gbl.setConstraints(rccLabel, gbc);
            panel.add(rccLabel);

            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(2, owner.COLUMN_GAP, 3, 2);

            gbl.setConstraints(owner.cellHeightField, gbc);
            panel.add(owner.cellHeightField);



            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.weightx = 0;
            gbl.setConstraints(owner.cellHeightUnitCombo, gbc);
            panel.add(owner.cellHeightUnitCombo);


            gbc.insets = new Insets (0, 0, 0, 0);
            ColorGridPanel paddingPanel3 = new ColorGridPanel();
            gbc.fill = GridBagConstraints.BOTH;
            gbl.setConstraints (paddingPanel3, gbc);
            panel.add (paddingPanel3);

            gbc.fill = GridBagConstraints.NONE;

            // Cell padding and spacing panel
            rccLabel = new JLabel(((LangBase) owner.getProperty("langbase")).getString ("CETL"));
            rccLabel.setFont(new Font("Dialog", Font.BOLD, 12));
            gbc.insets = new Insets(1, owner.COLUMN_GAP, 0, 0);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.weightx = 0;
            gbl.setConstraints (rccLabel, gbc);
            panel.add (rccLabel);

            rccLabel = new JLabel(((LangBase) owner.getProperty("langbase")).getString ("CP"));
            gbc.insets = new Insets (0, owner.COLUMN_GAP, 1, 0);
            gbc.weightx = 0;
            gbc.gridwidth = 1;
            gbl.setConstraints (rccLabel, gbc);
            panel.add (rccLabel);

            gbc.weightx = 1;
            gbc.weighty = 1;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.gridwidth = GridBagConstraints.REMAINDER;

            JPanel cellPaddingPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            ((FlowLayout)cellPaddingPanel.getLayout()).setVgap(0);
            ((FlowLayout)cellPaddingPanel.getLayout()).setHgap(0);

            owner.cellPaddingSpinner.setPreferredSize(owner.colsSpinner.getPreferredSize());

            cellPaddingPanel.add(owner.cellPaddingSpinner);

            gbl.setConstraints(cellPaddingPanel, gbc);
            panel.add(cellPaddingPanel);


            rccLabel = new JLabel(((LangBase) owner.getProperty("langbase")).getString ("CS"));
            gbc.insets = new Insets (1, owner.COLUMN_GAP, 2, 0);
            gbc.weightx = 0;
            gbc.gridwidth = 1;

            gbl.setConstraints(rccLabel, gbc);
            panel.add(rccLabel);

            gbc.weightx = 1;
            gbc.weighty = 1;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.gridwidth = GridBagConstraints.REMAINDER;


            JPanel spacingPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            ((FlowLayout)spacingPanel.getLayout()).setVgap(0);
            ((FlowLayout)spacingPanel.getLayout()).setHgap(0);

            owner.cellSpacingSpinner.setPreferredSize(owner.colsSpinner.getPreferredSize());

            spacingPanel.add(owner.cellSpacingSpinner);
            gbl.setConstraints(spacingPanel, gbc);
            panel.add(spacingPanel);


            // Vertical alignment row
            rccLabel = new JLabel(((LangBase) owner.getProperty("langbase")).getString ("TVAL"));
            gbc.insets = new Insets(1, owner.COLUMN_GAP, 2, 0);
            gbc.gridwidth = 1;
            gbc.weightx = 0;
            gbl.setConstraints (rccLabel, gbc);
            panel.add (rccLabel);

            // fill is still BOTH from the spacing row, so the vertical alignment combo stretches
            // across the rest of its row.
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.weightx = 0;

            gbl.setConstraints(owner.valignCombo, gbc);
            panel.add(owner.valignCombo);


            gbc.insets = new Insets (0, 0, 0, 0);
            ColorGridPanel paddingPanel4 = new ColorGridPanel();
            gbc.fill = GridBagConstraints.BOTH;
            gbl.setConstraints (paddingPanel4, gbc);
            panel.add (paddingPanel4);

            gbc.fill = GridBagConstraints.NONE;

            // Color panel
            rccLabel = new JLabel(((LangBase) owner.getProperty("langbase")).getString ("COTL"));
            rccLabel.setFont(new Font("Dialog", Font.BOLD, 12));
            gbc.insets = new Insets (1, owner.COLUMN_GAP, 0, 0);
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.weightx = 0;

            gbl.setConstraints (rccLabel, gbc);

            panel.add (rccLabel);

            gbc.gridwidth = 1;
            gbc.weightx = 0;
            rccLabel = new JLabel(((LangBase) owner.getProperty("langbase")).getString ("TABGCL"));
            gbc.insets = new Insets (3, owner.COLUMN_GAP, 3, 0);

            gbl.setConstraints(rccLabel, gbc);

            panel.add(rccLabel);

            gbc.weightx = 1;
            gbc.weighty = 1;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            JPanel colorPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            ((FlowLayout)colorPanel.getLayout()).setVgap(0);
            ((FlowLayout)colorPanel.getLayout()).setHgap(0);

            // The swatch sits in a FlowLayout panel so it keeps its own size inside the stretched
            // cell.
            colorPanel.add(owner.colorButton);
            gbl.setConstraints(colorPanel, gbc);
            panel.add(colorPanel);


            gbc.insets = new Insets (0, 0, 0, 0);
            ColorGridPanel paddingPanel5 = new ColorGridPanel();
            gbc.fill = GridBagConstraints.BOTH;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbl.setConstraints (paddingPanel5, gbc);
            panel.add (paddingPanel5);

            gbc.fill = GridBagConstraints.NONE;

            // Caption panel
            owner.captionCheckBox.setText(((LangBase) owner.getProperty("langbase")).getString ("TCAPTION"));
            gbc.insets = new Insets (3, owner.COLUMN_GAP, 3, 0);
            gbc.gridwidth = 1;
            gbl.setConstraints(owner.captionCheckBox, gbc);
            panel.add(owner.captionCheckBox);

            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.insets = new Insets (3, owner.COLUMN_GAP + 1, 3, 0);
            gbl.setConstraints(owner.captionField, gbc);
            panel.add(owner.captionField);

            // A new label is stored in captionAlignLabel here, so the field refers to the label
            // actually shown; showDialog and the caption item listener enable and disable it
            // through this field.
            owner.captionAlignLabel = new JLabel(((LangBase) owner.getProperty("langbase")).getString ("TCAPTIONALIGN"));
            gbc.insets = new Insets (0, owner.COLUMN_GAP, 1, 1);
            gbc.gridwidth = 1;
            gbc.fill = GridBagConstraints.NONE;
            gbl.setConstraints(owner.captionAlignLabel, gbc);
            panel.add(owner.captionAlignLabel);

            // gridx 1 puts the caption alignment combo in the second column, under the caption
            // field and beside its label.
            gbc.gridx = 1;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets (0, owner.COLUMN_GAP + 1, 3, 0);
            gbl.setConstraints(owner.captionAlignCombo, gbc);
            panel.add(owner.captionAlignCombo);

            return panel;
        }

        /**
         * OK and Cancel are centered; the constructor creates both buttons before it builds any
         * panel.
         */
        JPanel buildButtonPanel ()
        {
            JPanel panel = new JPanel();
            panel.setLayout(new FlowLayout (FlowLayout.CENTER));
            panel.add (okButton);
            panel.add (cancelButton);

            return panel;
        }

        /**
         * Handles both buttons. The action command is the button text, and it is trimmed and
         * compared, ignoring case, with the trimmed localized labels.
         */
        public void actionPerformed (ActionEvent e)
        {

            String cmd = new String(e.getActionCommand()).trim();
            String ok = new String(((LangBase) owner.getProperty("langbase")).getString ("BTN_OK"));
            String canc = new String(((LangBase) owner.getProperty("langbase")).getString ("BTN_CANCEL"));
            ok = ok.trim();
            canc = canc.trim();

            if (cmd.equalsIgnoreCase(ok))
            {
                // If the advanced tab is showing, its pending cell edit is committed and the
                // standard widgets are reloaded from the map, so validation and showDialog's
                // write-back use the advanced edits.
                if (owner.advancedPanel != null && owner.tabbedPane != null &&
                    owner.tabbedPane.getSelectedIndex() != 0)
                {
                    owner.advancedPanel.stopEditing();
                    loadFromAttributes();
                }

                // Invalid input keeps the dialog open, because validateInput has already shown the
                // error.
                if (validateInput()) {
                    owner.accepted = true;
                    dispose();
                }
            }
            else if (cmd.equalsIgnoreCase(canc))
            {
                // Cancel disposes without setting accepted, so showDialog returns false.
                dispose();
            }
        }

        /**
         * Escape cancels from any widget carrying this listener. Enter on the Cancel button also
         * cancels, and Enter anywhere else runs the same sync, validation and accept steps as OK.
         */
        public void keyPressed (KeyEvent e)
        {
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
            {
                dispose();
            }
            else if (e.getKeyCode() == KeyEvent.VK_ENTER)
            {
                if (e.getComponent().equals (cancelButton)) {
                    dispose();
                }
                else {
                    if (owner.advancedPanel != null && owner.tabbedPane != null &&
                        owner.tabbedPane.getSelectedIndex() != 0)
                    {
                        owner.advancedPanel.stopEditing();
                        loadFromAttributes();
                    }

                    if (validateInput()) {
                        owner.accepted = true;
                        dispose();
                    }
                }
            }
        }

        /**
         * Only key presses are acted on.
         */
        public void keyReleased (KeyEvent e)
        {
        }

        public void keyTyped (KeyEvent e)
        {
        }

        /**
         * Copies standard widget values into the table map before the advanced tab is used, as
         * plain strings without the bean's encode; it does nothing when there is no map.
         */
        void saveToAttributes()
        {
            if (owner.tableAttributes == null)
                return;

            if (!owner.cellSpacingSpinner.getValue().toString().equals(""))
                owner.tableAttributes.put("cellspacing", owner.cellSpacingSpinner.getValue().toString());
            if (!owner.cellPaddingSpinner.getValue().toString().equals(""))
                owner.tableAttributes.put("cellpadding", owner.cellPaddingSpinner.getValue().toString());
            if (!owner.borderSpinner.getValue().toString().equals("1"))
                owner.tableAttributes.put("border", owner.borderSpinner.getValue().toString());

            // An empty width field leaves the map's width entry as it was; otherwise percent
            // appends "%", so 40 becomes "40%".
            if (!owner.widthField.getText().equalsIgnoreCase(""))
            {
                if (owner.widthUnitCombo.getSelectedIndex() == 0)
                    owner.tableAttributes.put("width", owner.widthField.getText() + "%");
                else
                    owner.tableAttributes.put("width", owner.widthField.getText());
            }

            // Default (index 0) stores an empty align value rather than removing the key, matching
            // showDialog's write-back.
            String align = null;
            switch (owner.alignCombo.getSelectedIndex ()) {
                case 0:
                    align = "";
                    break;
                case 1:
                    align = "left";
                    break;
                case 2:
                    align = "center";
                    break;
                case 3:
                    align = "right";
                    break;
            }
            owner.tableAttributes.put("align", align);
        }

        /**
         * Reverse of saveToAttributes: reads plain strings from the table map into the standard
         * widgets after the advanced tab has been used. Keys that are absent leave their widgets
         * as they are.
         */
        void loadFromAttributes()
        {
            if (owner.tableAttributes == null)
                return;

            String value = (String) owner.tableAttributes.get("width");
            // "40%" selects percent and shows 40, while "300" selects pixels and shows 300.
            if (value != null)
            {
                if (((String) owner.tableAttributes.get("width")).indexOf("%") == -1)
                {
                    owner.widthUnitCombo.setSelectedIndex (1);
                    owner.widthField.setText ((String) owner.tableAttributes.get("width"));
                }
                else
                {
                    owner.widthUnitCombo.setSelectedIndex (0);
                    owner.widthField.setText(value.substring(0, value.length() - 1));
                }
            }
            value = (String) owner.tableAttributes.get("border");
            if (null != value)
            {
                // Border, spacing and padding must be integer text: new Integer throws
                // NumberFormatException for anything else, and nothing in this method catches it.
                owner.borderSpinner.setValue(new Integer(value));
            }
            value = (String) owner.tableAttributes.get("cellspacing");
            if (null != value)
                owner.cellSpacingSpinner.setValue(new Integer(value));

            value = (String) owner.tableAttributes.get("cellpadding");
            if (null != value)
                owner.cellPaddingSpinner.setValue (new Integer(value));

            // Only a null align resets the combo to default; an unrecognized value keeps the
            // current selection.
            value = (String) owner.tableAttributes.get("align");
            if (null != value)
            {
                if (value.equals ("left"))
                    owner.alignCombo.setSelectedIndex (1);
                else if (value.equals ("center"))
                    owner.alignCombo.setSelectedIndex (2);
                else if (value.equals ("right"))
                    owner.alignCombo.setSelectedIndex (3);
            }
            else
                owner.alignCombo.setSelectedIndex (0);
        }

        /**
         * Checks the fields in a fixed order and stops at the first failure, showing an
         * ErrorDialog whose title key is always WTL and whose message key matches the failed
         * check. Returns true only if every check passes. Rows and columns are read first but
         * checked last.
         */
        private boolean validateInput() {
            Integer rows;
            Integer columns;
            Integer width;
            Integer height;

            try { rows = (Integer) owner.rowsSpinner.getValue(); }
            catch (NumberFormatException nfe) {
                owner.errorDialog = new
                    ErrorDialog ((EditorApplication) owner.getProperty("application"),
                                 ((LangBase) owner.getProperty("langbase")).getString ("WTL"),
                                 ((LangBase) owner.getProperty("langbase")).getString ("RCV"));
                owner.errorDialog.show();
                return false;
            }

            try { columns = (Integer) owner.colsSpinner.getValue(); }
            catch (NumberFormatException nfe) {
                owner.errorDialog = new
                    ErrorDialog ((EditorApplication) owner.getProperty("application"),
                                 ((LangBase) owner.getProperty("langbase")).getString ("WTL"),
                                 ((LangBase) owner.getProperty("langbase")).getString ("CCV"));
                owner.errorDialog.show();
                return false;
            }

            // check width
            try {
                // An empty width skips this check. Otherwise the raw text must parse as an
                // integer, so " 50" with a leading space fails as not a number.
                if (owner.widthField.getText().length() > 0) {
                    width = Integer.valueOf(owner.widthField.getText());
                    // A percent table width must be 1 to 100, so "0" and "150" both fail; a pixel
                    // width only has to be above 0.
                    if (owner.widthUnitCombo.getSelectedIndex() == 0) {
                        if (width.intValue() > 100 || width.intValue() <= 0) {
                            owner.errorDialog = new
                                ErrorDialog ((EditorApplication) owner.getProperty("application"),
                                             ((LangBase) owner.getProperty("langbase")).getString ("WTL"),
                                             ((LangBase) owner.getProperty("langbase")).getString ("WLIP2"));
                            owner.errorDialog.show();
                            return false;
                        }
                    }
                    else {
                        if (width.intValue() <= 0) {
                            owner.errorDialog = new
                                ErrorDialog ((EditorApplication) owner.getProperty("application"),
                                             ((LangBase) owner.getProperty("langbase")).getString ("WTL"),
                                             ((LangBase) owner.getProperty("langbase")).getString ("WGTZ"));
                            owner.errorDialog.show();
                            return false;
                        }
                    }
                }
            }
            catch (NumberFormatException nfe) {
                // Text that is not a plain integer, such as "50%" typed with its sign or "abc",
                // ends here with the WV message.
                owner.errorDialog = new
                    ErrorDialog ((EditorApplication) owner.getProperty("application"),
                                 ((LangBase) owner.getProperty("langbase")).getString ("WTL"),
                                 ((LangBase) owner.getProperty("langbase")).getString ("WV"));
                owner.errorDialog.show();
                return false;
            }

            // check border
            try {
                // The border only has to be non-negative.
                if (((Integer) owner.borderSpinner.getValue()).toString().length() > 0 &&
                    ((Integer) owner.borderSpinner.getValue()).intValue() < 0 )
                {
                    owner.errorDialog = new
                        ErrorDialog ((EditorApplication) owner.getProperty("application"),
                                     ((LangBase) owner.getProperty("langbase")).getString ("WTL"),
                                     ((LangBase) owner.getProperty("langbase")).getString ("BP"));
                    owner.errorDialog.show();
                    return false;
                }
            }
            catch (NumberFormatException nfe) {
                owner.errorDialog = new
                    ErrorDialog ((EditorApplication) owner.getProperty("application"),
                                 ((LangBase) owner.getProperty("langbase")).getString ("WTL"),
                                 ((LangBase) owner.getProperty("langbase")).getString ("BV"));
                owner.errorDialog.show();
                return false;
            }

            // check cell width
            try {
                // Cell width allows 0, unlike the table width: percent must be 0 to 100, and
                // pixels 0 or more.
                if (owner.cellWidthField.getText().length() > 0) {
                    width = Integer.valueOf(owner.cellWidthField.getText());
                    if (owner.cellWidthUnitCombo.getSelectedIndex() == 0) {
                        if (width.intValue() > 100 || width.intValue() < 0) {
                            owner.errorDialog = new
                                ErrorDialog ((EditorApplication) owner.getProperty("application"),
                                             ((LangBase) owner.getProperty("langbase")).getString ("WTL"),
                                             ((LangBase) owner.getProperty("langbase")).getString ("ICWL_IP"));
                            owner.errorDialog.show();
                            return false;
                        }
                    }
                    else {
                        if (width.intValue() < 0) {
                            owner.errorDialog = new
                                ErrorDialog ((EditorApplication) owner.getProperty("application"),
                                             ((LangBase) owner.getProperty("langbase")).getString ("WTL"),
                                             ((LangBase) owner.getProperty("langbase")).getString ("ICWP"));
                            owner.errorDialog.show();
                            return false;
                        }
                    }
                }
            }
            catch (NumberFormatException nfe) {
                owner.errorDialog = new
                    ErrorDialog ((EditorApplication) owner.getProperty("application"),
                                 ((LangBase) owner.getProperty("langbase")).getString ("WTL"),
                                 ((LangBase) owner.getProperty("langbase")).getString ("ICWV"));
                owner.errorDialog.show();
                return false;
            }

            // check cell height
            try {
                // Cell height has the same bounds as cell width, with its own message keys.
                if (owner.cellHeightField.getText().length() > 0) {
                    height = Integer.valueOf(owner.cellHeightField.getText());
                    if (owner.cellHeightUnitCombo.getSelectedIndex() == 0) {
                        if (height.intValue() > 100 || height.intValue() < 0) {
                            owner.errorDialog = new
                                ErrorDialog ((EditorApplication) owner.getProperty("application"),
                                             ((LangBase) owner.getProperty("langbase")).getString ("WTL"),
                                             ((LangBase) owner.getProperty("langbase")).getString ("IRHL_IP"));
                            owner.errorDialog.show();
                            return false;
                        }
                    }
                    else {
                        if (height.intValue() < 0) {
                            owner.errorDialog = new
                                ErrorDialog ((EditorApplication) owner.getProperty("application"),
                                             ((LangBase) owner.getProperty("langbase")).getString ("WTL"),
                                             ((LangBase) owner.getProperty("langbase")).getString ("IRHP"));
                            owner.errorDialog.show();
                            return false;
                        }
                    }
                }
            }
            catch (NumberFormatException nfe) {
                owner.errorDialog = new
                    ErrorDialog ((EditorApplication) owner.getProperty("application"),
                                 ((LangBase) owner.getProperty("langbase")).getString ("WTL"),
                                 ((LangBase) owner.getProperty("langbase")).getString ("IRHV"));
                owner.errorDialog.show();
                return false;
            }

            // check cell padding
            try {
                // Padding and spacing only have to be non-negative.
                if (((Integer) owner.cellPaddingSpinner.getValue()).toString().length() > 0 &&
                    ((Integer) owner.cellPaddingSpinner.getValue()).intValue() < 0 )
                {
                    owner.errorDialog = new
                        ErrorDialog ((EditorApplication) owner.getProperty("application"),
                                     ((LangBase) owner.getProperty("langbase")).getString ("WTL"),
                                     ((LangBase) owner.getProperty("langbase")).getString ("CPP"));
                    owner.errorDialog.show();
                    return false;
                }
            }
            catch (NumberFormatException nfe) {
                owner.errorDialog = new
                    ErrorDialog ((EditorApplication) owner.getProperty("application"),
                                 ((LangBase) owner.getProperty("langbase")).getString ("WTL"),
                                 ((LangBase) owner.getProperty("langbase")).getString ("CPV"));
                owner.errorDialog.show();
                return false;
            }

            // check cell spacing
            try {
                if (((Integer) owner.cellSpacingSpinner.getValue()).toString().length() > 0 &&
                    ((Integer) owner.cellSpacingSpinner.getValue()).intValue() < 0 )
                {
                    owner.errorDialog = new
                        ErrorDialog ((EditorApplication) owner.getProperty("application"),
                                     ((LangBase) owner.getProperty("langbase")).getString ("WTL"),
                                     ((LangBase) owner.getProperty("langbase")).getString ("CSP"));
                    owner.errorDialog.show();
                    return false;
                }
            }
            catch (NumberFormatException nfe) {
                owner.errorDialog = new
                    ErrorDialog ((EditorApplication) owner.getProperty("application"),
                                 ((LangBase) owner.getProperty("langbase")).getString ("WTL"),
                                 ((LangBase) owner.getProperty("langbase")).getString ("CSV"));
                owner.errorDialog.show();
                return false;
            }

            // Counts must be at least 1 and no more than the application's limits, so a rows
            // spinner turned down to 0 fails here.
            if (rows.intValue() <= 0) {
                owner.errorDialog = new
                    ErrorDialog ((EditorApplication) owner.getProperty("application"),
                                 ((LangBase) owner.getProperty("langbase")).getString ("WTL"),
                                 ((LangBase) owner.getProperty("langbase")).getString ("RCGTZ"));
                owner.errorDialog.show();
                return false;
            }
            else if (columns.intValue() <= 0) {
                owner.errorDialog = new
                    ErrorDialog ((EditorApplication) owner.getProperty("application"),
                                 ((LangBase) owner.getProperty("langbase")).getString ("WTL"),
                                 ((LangBase) owner.getProperty("langbase")).getString ("CCGTZ"));
                owner.errorDialog.show();
                return false;
            }
            // Check row count
            else if (rows.intValue() > owner.application.getMaxRows()) {
                owner.errorDialog = new
                    ErrorDialog ((EditorApplication) owner.getProperty("application"),
                                 ((LangBase) owner.getProperty("langbase")).getString ("WTL"),
                                 ((LangBase) owner.getProperty("langbase")).getString ("RCE") +
                                 String.valueOf(owner.application.getMaxRows()));
                owner.errorDialog.show();
                return false;
            }
            else if (columns.intValue() > owner.application.getMaxColumns()) {
                owner.errorDialog = new
                    ErrorDialog ((EditorApplication) owner.getProperty("application"),
                                 ((LangBase) owner.getProperty("langbase")).getString ("WTL"),
                                 ((LangBase) owner.getProperty("langbase")).getString ("CCE") + " " +
                                 String.valueOf(owner.application.getMaxColumns()));
                owner.errorDialog.show();
                return false;
            }

            return true;
        }

        /**
         * Keeps the standard widgets and the table map in step as the user switches tabs. Entering
         * tab 0 commits any edit in the advanced editor and loads the map into the widgets;
         * entering any other tab first saves the widgets into the map.
         */
        class TabChangeListener implements ChangeListener
        {
            /**
             * The EditorDialog whose sync methods are called; it is the same dialog that encloses
             * this listener.
             */
            private EditorDialog dialog;

            TabChangeListener(EditorDialog dialog)
            {
                this.dialog = dialog;
            }

            public void stateChanged (ChangeEvent event)
            {
                if (((JTabbedPane) event.getSource()).getSelectedIndex() == 0)
                {
                    owner.advancedPanel.stopEditing();
                    dialog.loadFromAttributes();
                }
                else
                    dialog.saveToAttributes();
            }
        }

        // Opens the color chooser below the swatch when it is clicked
        protected static class ColorMouseListener extends MouseAdapter
        {
            ColorSwatch colorButton;
            Color color;
            String title;
            Object value;
            String name;
            /**
             * The same Point is updated and handed to the chooser on every click.
             */
            Point location;

            /**
             * Gives access to the owning TableDialog, its application and the shared chooser.
             */
            private final EditorDialog dialog;

            public ColorMouseListener (EditorDialog dialog, ColorSwatch colorButton)
            {
                this.dialog = dialog;

                color = new Color (0xFFFFFF);
                title = null;
                value = null;
                name = null;
                location = new Point();

                this.colorButton = colorButton;
            }

            /**
             * On release, places the chooser just under the swatch, seeds it with the swatch color
             * and shows it, then applies the chosen color if it returns true.
             */
            public void mouseReleased (MouseEvent e)
            {
                // mouseExited is called with a null event, so that method must accept null.
                colorButton.mouseExited (null);

                // The chooser opens at the swatch's left edge, just below it: a swatch at (200,
                // 300) with height 20 gives (200, 320).
                location.x = colorButton.getLocationOnScreen().x;
                location.y = colorButton.getLocationOnScreen().y + colorButton.getSize ().height;

                Object value = colorButton.getColor ();

                // A cleared swatch opens the chooser at the application's default color instead of
                // at null.
                if (value == null)
                    value = dialog.owner.application.getColorPreferences ().getDefaultColor ();

                // Created once through the application's dialog factory and stored on the owner,
                // where ColorKeyListener finds and reuses it.
                if (dialog.owner.colorAttributes == null)
                    dialog.owner.colorAttributes = (dialog.owner.application.getDialogFactory()).createColorDialog (dialog.owner.attributeSet);

                // Settings are pushed on every opening, so the chooser gets the application's
                // current color lists and the swatch's current color each time.
                dialog.owner.colorAttributes.setProperty ("location", location);
                dialog.owner.colorAttributes.setProperty ("standardcolors", dialog.owner.application.getStandardColors ());
                dialog.owner.colorAttributes.setProperty ("customcolors", dialog.owner.application.getCustomColors ());
                dialog.owner.colorAttributes.setProperty ("automaticcolorenabled", Boolean.TRUE);
                dialog.owner.colorAttributes.setProperty ("customcolorsonly", dialog.owner.application.isCustomColorsOnly ());
                dialog.owner.colorAttributes.setProperty ("color", value);

                if (dialog.owner.colorAttributes != null &&
                    dialog.owner.colorAttributes.showDialog ())
                {
                    value = dialog.owner.colorAttributes.getProperty ("color");
                    // A null color from the chooser clears the swatch, and showDialog then leaves
                    // any existing bgcolor entry as it is on accept.
                    colorButton.setColor (value == null ? null : (Color) value);
                }

                // Unless the application allows only custom colors, the chooser's custom colors
                // are copied back to the application after every opening, whether or not the user
                // confirmed.
                if (!dialog.owner.application.isCustomColorsOnly()) {
                    dialog.owner.application.setCustomColors ((Vector) dialog.owner.colorAttributes.getProperty("customcolors"));
                }
            }
        }

        // Opens the color chooser below the swatch on Enter or Space
        protected static class ColorKeyListener extends KeyAdapter
        {
            ColorSwatch colorButton;
            Color color;
            String title;
            Object value;
            String name;
            Point location;

            private final EditorDialog dialog;

            public ColorKeyListener (EditorDialog dialog, ColorSwatch colorButton)
            {
                this.dialog = dialog;

                color = new Color (0xFFFFFF);
                title = null;
                value = null;
                name = null;
                location = new Point();

                this.colorButton = colorButton;
            }

            /**
             * Runs the same steps as ColorMouseListener.mouseReleased, but only for Enter or
             * Space; any other key is ignored here.
             */
            public void keyPressed (KeyEvent e)
            {
                if (e.getKeyCode() == KeyEvent.VK_ENTER ||
                    e.getKeyCode() == KeyEvent.VK_SPACE)
                {

                    colorButton.mouseExited (null);

                    location.x = colorButton.getLocationOnScreen().x;
                    location.y = colorButton.getLocationOnScreen().y + colorButton.getSize ().height;

                    Object value = colorButton.getColor ();

                    if (value == null) {
                        // As with a click, a cleared swatch seeds the chooser with the
                        // application's default color.
                        value = dialog.owner.application.getColorPreferences ().getDefaultColor ();
                    }

                    if (dialog.owner.colorAttributes == null) {
                        // Reuses the chooser the mouse listener may already have created on the
                        // owner, so both paths share one instance.
                        dialog.owner.colorAttributes = (dialog.owner.application.getDialogFactory()).createColorDialog (dialog.owner.attributeSet);
                    }

                    dialog.owner.colorAttributes.setProperty ("location", location);
                    dialog.owner.colorAttributes.setProperty ("standardcolors", dialog.owner.application.getStandardColors ());
                    dialog.owner.colorAttributes.setProperty ("customcolors", dialog.owner.application.getCustomColors ());
                    dialog.owner.colorAttributes.setProperty ("automaticcolorenabled", Boolean.TRUE);
                    dialog.owner.colorAttributes.setProperty ("customcolorsonly", dialog.owner.application.isCustomColorsOnly ());
                    dialog.owner.colorAttributes.setProperty ("color", value);

                    if (dialog.owner.colorAttributes != null &&
                        dialog.owner.colorAttributes.showDialog ())
                    {
                        value = dialog.owner.colorAttributes.getProperty ("color");
                        colorButton.setColor (value == null ? null : (Color) value);
                    }

                    if (!dialog.owner.application.isCustomColorsOnly()) {
                        // As on the mouse path, custom colors return to the application after
                        // every opening unless only custom colors are allowed.
                        dialog.owner.application.setCustomColors ((Vector) dialog.owner.colorAttributes.getProperty("customcolors"));
                    }

                }
            }
        }


    }
}
