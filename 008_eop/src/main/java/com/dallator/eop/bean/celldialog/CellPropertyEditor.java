/*
 * Edits a table cell's height, width, vertical alignment, background color and header-cell flag in
 * a modal Swing dialog, reading from and writing to an attribute table passed in through the
 * property bag inherited from BaseDialog. edit() decodes each attribute into the widgets, shows
 * the modal CellPropertyDialog and, only if the user confirmed, encodes the widget values back
 * into the same table and sets the "headercell" property. The dialog and its widgets are built on
 * the first edit() and kept for later calls. Unless simpleLayout is set, a second tab holds an
 * AttributeEditor given the same attribute table, and switching tabs copies values between the
 * standard widgets and that table so both views agree. The color swatch opens a shared color
 * chooser on click, Enter or Space.
 */
package com.dallator.eop.bean.celldialog;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.app.EditorApplication;
import com.dallator.eop.bean.custom.BaseDialog;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.dtd.attribute.AttributeEditor;
import com.dallator.eop.bean.dtd.attribute.ColorSwatch;
import com.dallator.eop.bean.dtd.attribute.ErrorDialog;
import com.dallator.eop.editor.util.ColorUtil;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.DefaultFocusTraversalPolicy;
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
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CellPropertyEditor extends BaseDialog {

  // sizing parameters

  final int padding = 5;
  /**
   * Pixel insets for the grid bag layout: labels get labelInset on top, left and bottom, while
   * fields and combos get fieldInset above and below.
   */
  final int labelInset = 3;
  final int fieldInset = 3;

  // UI elements

  protected CellPropertyDialog dialog = null;
  /**
   * Replaced by a new ErrorDialog each time validateFields rejects a value; the dialog field above
   * is created on the first edit() and reused afterwards.
   */
  protected ErrorDialog errorDialog = null;

  /**
   * Its state reaches the caller only through the "headercell" property, written as "true" or
   * "false" when the dialog is confirmed.
   */
  JCheckBox headerCellCheckBox = new JCheckBox();

  /**
   * Index 0 is the unit that gets a "%" suffix and index 1 the plain-number unit; edit(),
   * validateFields and the copy helpers all rely on this order.
   */
  JComboBox<String> heightUnitCombo = new JComboBox<>();
  JComboBox<String> widthUnitCombo  = new JComboBox<>();

  /**
   * Holds only the number, without a unit; left empty, the matching attribute is not touched on
   * confirm.
   */
  JTextField heightField = new JTextField("", 4);
  JTextField widthField  = new JTextField("", 4);

  /**
   * Created in edit() before the dialog, because the dialog constructor attaches listeners to it
   * and places it in the layout.
   */
  ColorSwatch colorSwatch = null;

  /**
   * Indices 0 to 4 map to default (empty), top, middle, bottom and baseline, in both edit() and
   * the copy helpers.
   */
  JComboBox<String> valignCombo = new JComboBox<>();

  // color chooser attributes

  BaseDialog colorChooser = null;
  /**
   * Empty table made by each CellPropertyDialog constructor and handed to the dialog factory when
   * the color chooser is first created by a swatch listener.
   */
  Hashtable colorChooserParams;

  // input variables

  EditorApplication application;
  /**
   * The caller's table, read and written in place, so the confirmed results are seen through this
   * same object.
   */
  Hashtable attributes;
  /**
   * advancedPanel and tabbedPane stay null in the simple layout; the OK and Enter paths check for
   * null, and the tab listener is only registered when they exist.
   */
  AttributeEditor advancedPanel;
  JTabbedPane tabbedPane;

  /**
   * Created by the dialog constructor with space-padded labels, which is why actionPerformed trims
   * the action command before comparing.
   */
  JButton okButton = null;
  JButton cancelButton = null;

  // output variables

  boolean confirmed = false;
  boolean modified = false;

  /**
   * Read once, in the dialog constructor, so it must be set before the first edit(); when true the
   * dialog shows only the properties panel and buttons, with no tabs, advanced editor or custom
   * focus policy.
   */
  boolean simpleLayout = false;

  /**
   * Presents the dialog and stores the results in the attributes.
   */
  public boolean edit() {
    // Cleared on every call so that a cancelled or escaped dialog returns false even after an
    // earlier confirmation.
    confirmed = false;

    // grab input variables from the bag
    this.application = (EditorApplication)getProperty("application");
    // The language table must be present in the bag; the title text comes from it and is only used
    // when the dialog is first created.
    LangBase lang = (LangBase)getProperty("langbase");
    String title = lang.getString("CETL");
    this.attributes    = (Hashtable)getProperty("attributes");

    Color color = null;
    // The stored value is decoded by the bean before parsing; when bgcolor is absent, color stays
    // null.
    String colorValue = ((EditorBean)getProperty("bean")).decode((String)attributes.get("bgcolor"));

    if (colorValue != null) {
      color = ColorUtil.parseColor(colorValue);
    }

    if (colorSwatch == null) {
      colorSwatch = new ColorSwatch(application);
    }

    // Runs on every call, so the swatch shows this cell's color, or null when there is none,
    // instead of the previous cell's.
    colorSwatch.setColor(color);

    // create the dialog
    if (dialog == null) {
      // Built only once, so the title and the combo items from the first call are kept; later
      // calls only resync the widget values below.
      dialog = new CellPropertyDialog(this, (Frame)getProperty("frame"), title);
    }

    String value;

    // sync the current attributes to the dialog

    value = ((EditorBean)getProperty("bean")).decode((String)attributes.get("height"));

    // Examples: "50%" selects unit index 0 and shows "50"; "120" selects index 1 and shows "120";
    // a missing value clears the field but leaves the unit combo at its previous choice.
    if (value == null) {
      heightField.setText("");
    } else if (value.indexOf("%") == -1) {
      heightUnitCombo.setSelectedIndex(1);
      heightField.setText(value);
    } else {
      heightUnitCombo.setSelectedIndex(0);
      heightField.setText(value.substring(0, value.length()-1));
    }

    // Same parsing as height: a trailing "%" is cut off and selects unit index 0.
    value = ((EditorBean)getProperty("bean")).decode((String)attributes.get("width"));

    if (value == null) {
      widthField.setText("");
    } else if (value.indexOf("%") == -1) {
      widthUnitCombo.setSelectedIndex(1);
      widthField.setText(value);
    } else {
      widthUnitCombo.setSelectedIndex(0);
      widthField.setText(value.substring(0, value.length()-1));
    }

    // Any value other than the four known keywords, such as "center", falls back to index 0, the
    // default entry.
    value = ((EditorBean)getProperty("bean")).decode((String)attributes.get("valign"));

    if (value == null) {
      valignCombo.setSelectedIndex(0);
    } else if (value.equals("top")) {
      valignCombo.setSelectedIndex(1);
    } else if (value.equals("middle")) {
      valignCombo.setSelectedIndex(2);
    } else if (value.equals("bottom")) {
      valignCombo.setSelectedIndex(3);
    } else if (value.equals("baseline")) {
      valignCombo.setSelectedIndex(4);
    } else{
      valignCombo.setSelectedIndex(0);
    }

    // Only updated when the property is set; otherwise the checkbox keeps its state from the
    // previous edit.
    if (getProperty("headercell") != null) {
      if (((String)getProperty("headercell")).equals("true")) {
        headerCellCheckBox.setSelected(true);
      } else {
        headerCellCheckBox.setSelected(false);
      }
    }

    // show the dialog

    dialog.setVisible(false);
    CustomDialogUtil.centerOnComponent((Frame)getProperty("frame"), dialog);
    // show() on this modal dialog blocks until a handler calls dispose(), so the code below runs
    // only after the dialog has closed.
    dialog.show();

    // collect the results

    if (confirmed) {
      // An empty field leaves the existing attribute in place rather than removing it. Example:
      // "25" with unit index 0 is stored as the encoded form of "25%".
      if (!(heightField.getText().equals(""))) {
        attributes.put("height", ((EditorBean)getProperty("bean")).encode(new String(heightField.getText()+((heightUnitCombo.getSelectedIndex() == 0) ? "%" : ""))));
      }

      if (!(widthField.getText().equals(""))) {
        attributes.put("width", ((EditorBean)getProperty("bean")).encode(new String(widthField.getText()+((widthUnitCombo.getSelectedIndex() == 0) ? "%" : ""))));
      }

      // Unlike height and width, a cleared color removes bgcolor from the table.
      if (colorSwatch.getColor() != null)
        attributes.put("bgcolor", ((EditorBean)getProperty("bean")).encode(ColorUtil.toColorString((Color)colorSwatch.getColor())));
      else
        attributes.remove("bgcolor");

      // Index 0 yields an empty string, so valign is stored as an encoded empty value rather than
      // removed.
      String alignment = null;

      switch (valignCombo.getSelectedIndex()) {
        case 0 : alignment = ""; break;
        case 1 : alignment = "top"; break;
        case 2 : alignment = "middle"; break;
        case 3 : alignment = "bottom"; break;
        case 4 : alignment = "baseline"; break;
      }

      attributes.put("valign", ((EditorBean)getProperty("bean")).encode(alignment));

      // set headercell attribute for toolbar to process

      if (headerCellCheckBox.isSelected())
        setProperty("headercell", "true");
      else
        setProperty("headercell", "false");
    }

    // Set whether or not the dialog was confirmed, so changes to the custom color list made in the
    // chooser are returned even on cancel.
    setProperty("customcolor", application.getCustomColors());

    return confirmed;
  }


  /**
   * Modal dialog holding a back-reference to the editor; it reads and writes the editor's widgets
   * and fields directly, handles the OK and Cancel buttons, and turns Escape and Enter on the
   * listened components into cancel and confirm.
   */
  static class CellPropertyDialog extends JDialog implements ActionListener, KeyListener {

    CellPropertyEditor editor;

    /**
     * Expects editor.colorSwatch to exist and the bag to contain "langbase" and, for the tabbed
     * layout, "application" and "attributes".
     */
    CellPropertyDialog(CellPropertyEditor editor, Frame owner, String title) {
      super(owner, title, true);

      this.editor = editor;
      this.editor.colorChooserParams = new Hashtable();

      // set the behavior
      this.addWindowListener(new WindowAdapter() {
        public void windowGainedFocus(WindowEvent e) {
          editor.cancelButton.requestFocus();
        }
      });

      // The same key listener is added to the dialog and to each input widget, since key events go
      // to whichever component has focus.
      this.addKeyListener(this);

      // create widgets

      LangBase lang = (LangBase)editor.getProperty("langbase");

      // A button's action command defaults to its text, so the padding spaces here must be trimmed
      // in actionPerformed.
      editor.okButton = new JButton("   "+lang.getString("BTN_OK")+"   ");
      editor.cancelButton = new JButton("   "+lang.getString("BTN_CANCEL")+"   ");

      editor.okButton.addActionListener(this);
      editor.cancelButton.addActionListener(this);
      editor.okButton.addKeyListener(this);
      editor.cancelButton.addKeyListener(this);
      editor.heightField.addKeyListener(this);
      editor.widthField.addKeyListener(this);
      editor.heightUnitCombo.addKeyListener(this);
      editor.widthUnitCombo.addKeyListener(this);
      editor.valignCombo.addKeyListener(this);

      // add mouse color listeners
      editor.colorSwatch.addMouseListener(new ColorPickerMouseListener(this, editor.colorSwatch));
      // The swatch gets no dialog key listener, so Enter on it opens the color chooser instead of
      // confirming the dialog.
      editor.colorSwatch.addKeyListener(new ColorPickerKeyListener(this, editor.colorSwatch));

      // layout the dialog

      if (editor.simpleLayout) {
        getContentPane().setLayout(new BorderLayout());

        getContentPane().add(createPropertiesPanel(), "Center");

        getContentPane().add(createButtonPanel(), "South");
      } else {
        JPanel panel1 = createPropertiesPanel();

        editor.tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);

        String eltName = null;

        // Gives "th" or "td" to the attribute editor according to the header flag; eltName stays
        // null when the property is absent.
        if (editor.getProperty("headercell") != null) {
          if (((String)editor.getProperty("headercell")).equals("true")) {
            eltName = "th";
          } else {
            eltName = "td";
          }
        }

        editor.advancedPanel = new AttributeEditor(editor.application, editor.attributes, eltName);

        editor.tabbedPane.addTab(lang.getString("STD_PNL"), panel1);
        editor.tabbedPane.addTab(lang.getString("ADV_PNL"), editor.advancedPanel);
        // The advanced tab asks for the standard panel's preferred size, so both tabs request the
        // same area.
        editor.advancedPanel.setPreferredSize(panel1.getPreferredSize());

        // Keeps the two tabs in step; see TabChangeListener.
        editor.tabbedPane.addChangeListener(new TabChangeListener(this));

        getContentPane().add(editor.tabbedPane, "Center");

        getContentPane().add(createButtonPanel(), "South");

        // add the key listener last
        editor.tabbedPane.addKeyListener(this);
        // Added after the tabs and buttons so that Enter and Escape also work while the tab strip
        // or the advanced panel has focus.
        editor.advancedPanel.addKeyListener(this);

        // Makes the width field both the first and the default focus target in the tabbed layout.
        setFocusTraversalPolicy(new DefaultFocusTraversalPolicy() {
          public Component getDefaultComponent(Container c) {
            return editor.widthField;
          }
          public Component getFirstComponent(Container c) {
            return editor.widthField;
          }
        });
      }

      // Packs to the preferred size of the chosen layout and then fixes the size.
      pack();
      setResizable(false);
    }

    // helper methods

    JPanel createPropertiesPanel() {
      // Appends items to the editor's shared combos, so it relies on being called only once per
      // editor, when the dialog is built.
      JPanel panel = new JPanel();
      JLabel label;

      // add the presentational attributes

      editor.heightUnitCombo.addItem(((LangBase)editor.getProperty("langbase")).getString("PC"));
      editor.heightUnitCombo.addItem(((LangBase)editor.getProperty("langbase")).getString("PX"));
      // Item order fixes the meaning of each index: index 0 is the unit that gets a "%" suffix,
      // index 1 the plain number.
      editor.heightUnitCombo.setSelectedIndex(0);

      editor.widthUnitCombo.addItem(((LangBase)editor.getProperty("langbase")).getString("PC"));
      editor.widthUnitCombo.addItem(((LangBase)editor.getProperty("langbase")).getString("PX"));
      editor.widthUnitCombo.setSelectedIndex(0);

      editor.valignCombo.addItem(((LangBase)editor.getProperty("langbase")).getString("DFL"));
      editor.valignCombo.addItem(((LangBase)editor.getProperty("langbase")).getString("TOP"));
      editor.valignCombo.addItem(((LangBase)editor.getProperty("langbase")).getString("MDL"));
      editor.valignCombo.addItem(((LangBase)editor.getProperty("langbase")).getString("BTM"));
      editor.valignCombo.addItem(((LangBase)editor.getProperty("langbase")).getString("BLN"));
      // Item order must match the index-to-keyword mapping used in edit() and the copy helpers.
      editor.valignCombo.setSelectedIndex(0);

      // One constraints object is reused; setConstraints stores a copy of its current values, so
      // every setting carries over to later components until it is changed again.
      GridBagLayout layout = new GridBagLayout();
      GridBagConstraints cons = new GridBagConstraints();

      panel.setLayout(layout);

      label = new JLabel();

      label.setText(((LangBase)editor.getProperty("langbase")).getString("CEH"));
      // Height label

      cons.anchor = GridBagConstraints.WEST;
      cons.insets = new Insets(editor.labelInset, editor.labelInset, editor.labelInset, 0);

      layout.setConstraints(label, cons);
      panel.add(label);

      cons.weightx = 1;
      cons.fill = GridBagConstraints.HORIZONTAL;
      cons.insets = new Insets(editor.fieldInset, 0, editor.fieldInset, 5);
      layout.setConstraints(editor.heightField, cons);
      panel.add(editor.heightField);

      cons.weightx = 0;
      cons.fill = GridBagConstraints.NONE;
      // REMAINDER ends the row, giving each size row as label, stretching field and unit combo.
      cons.gridwidth = GridBagConstraints.REMAINDER;
      cons.insets = new Insets(editor.fieldInset, 0, editor.fieldInset, 0);
      layout.setConstraints(editor.heightUnitCombo, cons);
      panel.add(editor.heightUnitCombo);

      JLabel label2 = new JLabel();
      label2.setText(((LangBase)editor.getProperty("langbase")).getString("CEW")); // Width label
      // gridwidth goes back to 1 to start a new row; fill is still NONE from the height unit
      // combo.
      cons.gridwidth = 1;
      cons.weightx = 0;
      cons.anchor = GridBagConstraints.WEST;
      cons.insets = new Insets(editor.labelInset, editor.labelInset, editor.labelInset, 0);
      layout.setConstraints(label2, cons);
      panel.add(label2);

      cons.weightx = 1;
      cons.fill = GridBagConstraints.HORIZONTAL;
      cons.insets = new Insets(editor.fieldInset, 0, editor.fieldInset, 5);
      layout.setConstraints(editor.widthField, cons);
      panel.add(editor.widthField);

      cons.weightx = 0;
      cons.fill = GridBagConstraints.NONE;
      cons.gridwidth = GridBagConstraints.REMAINDER;
      cons.insets = new Insets(editor.fieldInset, 0, editor.fieldInset, 0);
      layout.setConstraints(editor.widthUnitCombo, cons);
      panel.add(editor.widthUnitCombo);

      // Resets the width-row settings so the alignment label starts a new row at its natural
      // width.
      cons.gridwidth = 1;
      cons.weightx = 0;

      label = null;

      label = new JLabel(((LangBase)editor.getProperty("langbase")).getString("VAL"));  // Alignment label

      cons.insets = new Insets(editor.labelInset, editor.labelInset, editor.labelInset, 0);
      layout.setConstraints(label, cons);
      panel.add(label);

      // The alignment combo spans the rest of its row.
      cons.gridwidth = GridBagConstraints.REMAINDER;
      cons.weightx = 1;
      cons.insets = new Insets(editor.fieldInset, 0, editor.fieldInset, 0);
      layout.setConstraints(editor.valignCombo, cons);
      panel.add(editor.valignCombo);

      cons.gridwidth = 1;
      cons.weightx = 0;

      label = null;
      label = new JLabel(((LangBase)editor.getProperty("langbase")).getString("CECL"));  // Cell Color label

      cons.insets = new Insets(editor.labelInset, editor.labelInset, editor.labelInset, 0);
      layout.setConstraints(label, cons);
      panel.add(label);

      FlowLayout layout2 = new FlowLayout(FlowLayout.LEFT);
      layout2.setHgap(5);
      layout2.setVgap(0);

      JPanel panel2 = new JPanel(layout2);

      panel2.add(editor.colorSwatch);

      // weighty 400 with fill BOTH gives this row the extra vertical space; the checkbox below
      // inherits these values and REMAINDER, so it gets a full row of its own.
      cons.insets = new Insets(editor.fieldInset, 0, 0, 0);
      cons.weightx = 1;
      cons.weighty = 400;
      cons.fill = GridBagConstraints.BOTH;
      cons.gridwidth = GridBagConstraints.REMAINDER;
      layout.setConstraints(panel2, cons);
      panel.add(panel2);

      // ADDING THE HEADER CELL ATTRIBUTE HERE

      editor.headerCellCheckBox.setText(((LangBase)editor.getProperty("langbase")).getString("THCELL"));

      cons.anchor = GridBagConstraints.WEST;
      cons.insets = new Insets(editor.labelInset, editor.labelInset, editor.labelInset, 0);

      layout.setConstraints(editor.headerCellCheckBox, cons);
      panel.add(editor.headerCellCheckBox);

     return panel;
    }

    JPanel createButtonPanel() {
      // Default FlowLayout, so the two buttons sit centered in one row.
      JPanel panel = new JPanel();

      panel.add(editor.okButton);
      panel.add(editor.cancelButton);

      return panel;
    }

    /**
     * Checks the height and then the width; empty fields pass. At the first bad value it shows an
     * error dialog and returns false. Examples: "abc" or "12.5" fails Integer.valueOf; "150" with
     * unit index 0 is out of the 0 to 100 range; "-5" with index 1 is negative; "150" with index 1
     * passes.
     */
    private boolean validateFields() {
      boolean status = true;

      if (!(editor.heightField.getText().equals(""))) {
        Integer iObj = null;

        // make sure the height field is an integer

        try {
          iObj = Integer.valueOf(editor.heightField.getText());
        } catch (NumberFormatException nfEx) {
          status = false;
          editor.errorDialog = new ErrorDialog((EditorApplication)editor.getProperty("application"), ((LangBase)editor.getProperty("langbase")).getString("WTL"), ((LangBase)editor.getProperty("langbase")).getString("HV"));
          editor.errorDialog.show();
          return status;
        }

        // if it's in percentage make sure the value is between 0 and 100

        if (editor.heightUnitCombo.getSelectedIndex() == 0) {

          if ((iObj.intValue() > 100) || (iObj.intValue() < 0)) {
            status = false;
            editor.errorDialog = new ErrorDialog((EditorApplication)editor.getProperty("application"), ((LangBase)editor.getProperty("langbase")).getString("WTL"), ((LangBase)editor.getProperty("langbase")).getString("HLIP"));
            editor.errorDialog.show();
            return status;
          }

        // or if it's in pixels, make sure it's not negative

        } else {

          if (iObj.intValue() < 0) {
            status = false;
            editor.errorDialog = new ErrorDialog((EditorApplication)editor.getProperty("application"), ((LangBase)editor.getProperty("langbase")).getString("WTL"), ((LangBase)editor.getProperty("langbase")).getString("HP"));
            editor.errorDialog.show();
            return status;
          }
        }
      }

      if (!(editor.widthField.getText().equals(""))) {
        Integer iObj = null;

        // make sure the width field is an integer

        try {
          iObj = Integer.valueOf(editor.widthField.getText());
        } catch (NumberFormatException nfEx) {
          status = false;
          editor.errorDialog = new ErrorDialog((EditorApplication)editor.getProperty("application"), ((LangBase)editor.getProperty("langbase")).getString("WTL"), ((LangBase)editor.getProperty("langbase")).getString("WV"));
          editor.errorDialog.show();
          return status;
        }

        // if it's in percentage make sure the value is between 0 and 100

        if (editor.widthUnitCombo.getSelectedIndex() == 0) {

          if ((iObj.intValue() > 100) || (iObj.intValue() < 0)) {
            status = false;
            editor.errorDialog = new ErrorDialog((EditorApplication)editor.getProperty("application"), ((LangBase)editor.getProperty("langbase")).getString("WTL"), ((LangBase)editor.getProperty("langbase")).getString("WLIP"));
            editor.errorDialog.show();
            return status;
          }

        // or if it's in pixels, make sure it's not negative

        } else {

          if (iObj.intValue() < 0) {
            status = false;
            editor.errorDialog = new ErrorDialog((EditorApplication)editor.getProperty("application"), ((LangBase)editor.getProperty("langbase")).getString("WTL"), ((LangBase)editor.getProperty("langbase")).getString("WP"));
            editor.errorDialog.show();
            return status;
          }
        }
      }

      return status;
    }

    // ActionListener implementation

    public void actionPerformed(ActionEvent evt) {
      // Trimmed because the button labels carry padding spaces, and compared ignoring case with
      // the trimmed localized labels.
      String command = new String(evt.getActionCommand()).trim();
      String okStr = new String(((LangBase)editor.getProperty("langbase")).getString("BTN_OK"));
      String cancelStr = new String(((LangBase)editor.getProperty("langbase")).getString("BTN_CANCEL"));

      String okCommand = okStr.trim();
      String cancelCommand = cancelStr.trim();

      if (command.equalsIgnoreCase(okCommand)) {

        // force the advanced editor to finish editting and then copy the data
        // to the fields

        if ((editor.advancedPanel != null) && (editor.tabbedPane != null) && (editor.tabbedPane.getSelectedIndex() != 0)) {
          editor.advancedPanel.stopEditing();
          copyAttributesToFields();
        }

        // On failure the dialog stays open and confirmed stays false, so the user can correct the
        // value.
        if (validateFields()) {
          editor.confirmed = true;
          dispose();
        }
      } else if (command.equalsIgnoreCase(cancelCommand)) {
        // Cancel just closes; confirmed remains false, so edit() writes nothing back.
        dispose();
      }
    }

    // KeyListener implementation

    public void keyPressed(KeyEvent evt) {
      // Escape from any listened component behaves like Cancel.
      if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
        dispose();
      } else if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
        // Enter on the Cancel button cancels; Enter on any other listened component follows the
        // same path as OK.
        if (evt.getComponent().equals(editor.cancelButton)) {
          dispose();
        } else {

          // force the advanced editor to finish editting and then copy the data
          // to the fields

          if ((editor.advancedPanel != null) && (editor.tabbedPane != null) && (editor.tabbedPane.getSelectedIndex() != 0)) {
            editor.advancedPanel.stopEditing();
            copyAttributesToFields();
          }

          if (validateFields()) {
            editor.confirmed = true;
            dispose();
          }
        }
      }
    }

    public void keyReleased(KeyEvent evt) { }

    public void keyTyped(KeyEvent evt) {  }

    // helper methods

    void copyFieldsToAttributes() {
      if (editor.attributes == null) {
        return;
      }

      // copy the values from all the fields to the attributes table

      if (!(editor.widthField.getText().equalsIgnoreCase(""))) {
        if (editor.widthUnitCombo.getSelectedIndex() == 0) {
          editor.attributes.put("width", new StringBuffer().append(editor.widthField.getText()).append("%").toString());
        } else {
          editor.attributes.put("width", editor.widthField.getText());
        }
      }

      if (!(editor.heightField.getText().equalsIgnoreCase(""))) {
        if (editor.heightUnitCombo.getSelectedIndex() == 0) {
          editor.attributes.put("height", new StringBuffer().append(editor.heightField.getText()).append("%").toString());
        } else {
          editor.attributes.put("height", editor.heightField.getText());
        }
      }

      if (editor.valignCombo.getSelectedIndex() != 0) {
        // The index picks the keyword, for example index 3 gives "bottom"; index 0 is excluded by
        // the check above.
        editor.attributes.put("valign", new String[] {"", "top", "middle", "bottom", "baseline"}[editor.valignCombo.getSelectedIndex()]);
      }

      if (editor.colorSwatch.getColor() != null) {
        String colorValue = ColorUtil.toColorString((Color)editor.colorSwatch.getColor());
        editor.attributes.put("bgcolor", colorValue);
      }
    }

    /**
     * Inverse of copyFieldsToAttributes: each key present in the table updates its widget, and
     * absent keys leave the widget as it was. Example: width "33%" gives unit index 0 and text
     * "33".
     */
    void copyAttributesToFields() {
      if (editor.attributes == null) {
        return;
      }

      // copy the values from the attributes table to all the fields

      String value;

      value = (String)editor.attributes.get("width");

      if (value != null) {
        if (((String)editor.attributes.get("width")).indexOf("%") == -1) {
          editor.widthUnitCombo.setSelectedIndex(1);
          editor.widthField.setText((String)editor.attributes.get("width"));
        } else {
          editor.widthUnitCombo.setSelectedIndex(0);
          editor.widthField.setText(value.substring(0, value.length()-1));
        }
      }

      value = (String)editor.attributes.get("height");

      if (value != null) {
        if (((String)editor.attributes.get("height")).indexOf("%") == -1) {
          editor.heightUnitCombo.setSelectedIndex(1);
          editor.heightField.setText((String)editor.attributes.get("height"));
        } else {
          editor.heightUnitCombo.setSelectedIndex(0);
          editor.heightField.setText(value.substring(0, value.length()-1));
        }
      }

      value = (String)editor.attributes.get("valign");

      if (value != null) {
        if (value == null) {
          editor.valignCombo.setSelectedIndex(0);
        } else if (value.equals("top")) {
          editor.valignCombo.setSelectedIndex(1);
        } else if (value.equals("middle")) {
          editor.valignCombo.setSelectedIndex(2);
        } else if (value.equals("bottom")) {
          editor.valignCombo.setSelectedIndex(3);
        } else if (value.equals("baseline")) {
          editor.valignCombo.setSelectedIndex(4);
        } else {
          editor.valignCombo.setSelectedIndex(0);
        }
      }

      // Unlike the size values, bgcolor is decoded by the bean before it is parsed into the
      // swatch.
      String colorValue = (String)editor.attributes.get("bgcolor");

      if (colorValue != null) {
        editor.colorSwatch.setColor(ColorUtil.parseColor(((EditorBean)editor.getProperty("bean")).decode((String)editor.attributes.get("bgcolor"))));
        editor.colorSwatch.setEnabled(true);
      }
    }

    // inner class to move values back and forth when tab changes

    class TabChangeListener implements ChangeListener {

      private CellPropertyDialog dialog;

      TabChangeListener(CellPropertyDialog dialog) {
        this.dialog = dialog;
      }

      /**
       * Tab 0 is the standard panel, added first. Returning to it ends any edit in the advanced
       * panel and reloads the widgets from the table; leaving it writes the widgets into the
       * table.
       */
      public void stateChanged(ChangeEvent e) {
        JTabbedPane srcPane = (JTabbedPane)e.getSource();

        if (srcPane.getSelectedIndex() == 0) {
          editor.advancedPanel.stopEditing(); // stop any current edit
          dialog.copyAttributesToFields();
        } else {
          dialog.copyFieldsToAttributes();
        }
      }
    }

    /**
     * Opens the color chooser when the color swatch is clicked.
     */
    protected static class ColorPickerMouseListener extends MouseAdapter {

      ColorSwatch swatch;
      Color defaultColor = new Color(0x00ffffff);
      String label = null;
      Object value = null;
      String name  = null;
      /**
       * Reused on every click and set to the swatch's lower-left corner on screen, so the chooser
       * is placed just below the swatch.
       */
      Point  location = new Point();
      private final CellPropertyDialog dialog;

      public ColorPickerMouseListener(CellPropertyDialog dialog, ColorSwatch swatch) {
        super();
        this.dialog = dialog;
        this.swatch = swatch;
      }

      /**
       * Launch color picker dialog.
       */
      public void mouseReleased(MouseEvent evt) {
        swatch.mouseExited(null);

        location.x = swatch.getLocationOnScreen().x;
        // Example: a swatch at screen position (200, 300) that is 20 pixels high gives (200, 320).
        location.y = swatch.getLocationOnScreen().y+swatch.getSize().height;

        Object selectedColor = swatch.getColor();

        // With no color on the swatch, the chooser starts from the application's default color.
        if (selectedColor == null) {
          selectedColor =  dialog.editor.application.getSettings().getDefaultColor();
        }

        // Created once and stored on the editor, so the mouse and key listeners share one chooser,
        // which keeps the parameter table made by the dialog constructor.
        if (dialog.editor.colorChooser == null)
          dialog.editor.colorChooser = dialog.editor.application.getDialogFactory().createColorChooser(dialog.editor.colorChooserParams);

        dialog.editor.colorChooser.setProperty("location", location);
        dialog.editor.colorChooser.setProperty("standardcolors", dialog.editor.application.getStandardColors());
        dialog.editor.colorChooser.setProperty("customcolors", dialog.editor.application.getCustomColors());
        dialog.editor.colorChooser.setProperty("automaticcolorenabled", Boolean.TRUE);
        dialog.editor.colorChooser.setProperty("customcolorsonly", dialog.editor.application.isCustomColorsOnly());
        dialog.editor.colorChooser.setProperty("color", selectedColor);

        // A true result from edit() means the user confirmed; the chosen color, possibly null,
        // then replaces the swatch's color.
        if (dialog.editor.colorChooser != null && dialog.editor.colorChooser.edit()) {
          selectedColor = (Color)dialog.editor.colorChooser.getProperty("color");

          if (selectedColor == null)
            selectedColor = null;
          else
            selectedColor = (Color)selectedColor;

          swatch.setColor((Color) selectedColor);
        }

        // notify the editor of any changes to the current colors list.

        if (!dialog.editor.application.isCustomColorsOnly())
          dialog.editor.application.setCustomColors((Vector)dialog.editor.colorChooser.getProperty("customcolors"));
      }

    }

    /**
     * Opens the color chooser when Enter or Space is pressed on the color swatch.
     */
    protected static class ColorPickerKeyListener extends KeyAdapter {

      ColorSwatch swatch;
      Color defaultColor = new Color(0x00ffffff);
      String label = null;
      Object value = null;
      String name  = null;
      Point  location = new Point();
      private final CellPropertyDialog dialog;

      public ColorPickerKeyListener(CellPropertyDialog dialog, ColorSwatch swatch) {
        super();
        this.dialog = dialog;
        this.swatch = swatch;
      }

      /**
       * Launch color picker dialog.
       */
      public void keyPressed(KeyEvent evt) {
        // Enter and Space follow the same path as a mouse click on the swatch.
        if (evt.getKeyCode() == KeyEvent.VK_ENTER || evt.getKeyCode() == KeyEvent.VK_SPACE) {
          swatch.mouseExited(null);

          // Same placement as the mouse listener: the chooser opens at the swatch's lower-left
          // corner on screen.
          location.x = swatch.getLocationOnScreen().x;
          location.y = swatch.getLocationOnScreen().y+swatch.getSize().height;

          Object selectedColor =  swatch.getColor();

          if (selectedColor == null) {
            selectedColor =  dialog.editor.application.getSettings().getDefaultColor();
          }

          // Shares the editor's single chooser with the mouse listener and creates it here if a
          // key press comes first.
          if (dialog.editor.colorChooser == null)
            dialog.editor.colorChooser = dialog.editor.application.getDialogFactory().createColorChooser(dialog.editor.colorChooserParams);

          dialog.editor.colorChooser.setProperty("location", location);
          dialog.editor.colorChooser.setProperty("standardcolors", dialog.editor.application.getStandardColors());
          dialog.editor.colorChooser.setProperty("customcolors", dialog.editor.application.getCustomColors());
          dialog.editor.colorChooser.setProperty("automaticcolorenabled", Boolean.TRUE);
          dialog.editor.colorChooser.setProperty("customcolorsonly", dialog.editor.application.isCustomColorsOnly());
          dialog.editor.colorChooser.setProperty("color", selectedColor);

          // A confirmed chooser sets the swatch to the chosen color, which may be null.
          if (dialog.editor.colorChooser != null && dialog.editor.colorChooser.edit()) {
            selectedColor = (Color)dialog.editor.colorChooser.getProperty("color");

            if (selectedColor == null) {
              selectedColor = null;
            } else {
              selectedColor = (Color)selectedColor;
            }

            swatch.setColor((Color) selectedColor);
          }

          // notify the editor of any changes to the current colors list.

          if (!dialog.editor.application.isCustomColorsOnly())
            dialog.editor.application.setCustomColors((Vector)dialog.editor.colorChooser.getProperty("customcolors"));
        }
      }

    }
  }
}
