/*
 * Shows a modal table-properties dialog. It reads the table, cell, caption and template settings a
 * caller puts in through getValue, lets the user edit them, and on acceptance writes them back
 * with setValue and into the application's preferences. showDialog seeds every control, taking a
 * stored tabledlg preference over the table's own attribute when there is one, then blocks on the
 * TableEditorDialog and edits the table and cell maps only if accepted was set. The inner dialog
 * is built once and reused; it owns the standard and 508 tabs, plus an optional advanced tab, and
 * keeps the standard fields and a shared attribute Hashtable in step through applyToAttributes and
 * loadFromAttributes as tabs change. OK or Enter runs validateInput before setting accepted, while
 * the colour and auto-format listeners open chooser beans created on first use.
 */
package com.dallator.eop.bean.dialog;

import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.attribute.GridEditorPanel;
import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.bean.attribute.AttributeEditor;
import com.dallator.eop.bean.attribute.ColorButton;
import com.dallator.eop.bean.attribute.MessageDialog;
import com.dallator.eop.bean.attribute.SeparatorPanel;
import com.dallator.eop.bean.tabs.ClipboardKeyHandler;
import com.dallator.eop.editor.html.StyleMerger;
import com.dallator.eop.editor.util.ColorParser;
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
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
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
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The controls are fields of the outer bean so that showDialog and the inner dialog's listeners
 * reach the same widgets. The row and column spinners and the StyleMerger are created only when
 * TableEditorDialog is constructed, so showDialog must build that dialog before it touches them.
 */
public class TableDialog extends CustomBean {

  final int DEFAULT_COLUMN_COUNT = 2;
  final int DEFAULT_ROW_COUNT = 3;
  final int DEFAULT_BORDER_WIDTH = 3;
  final int DEFAULT_CELL_PADDING = 1;
  final int DEFAULT_CELL_SPACING = 1;
  /**
   * Index values for the first two entries of the alignment boxes. ALIGN_LEFT is also used as
   * index 1 in the vertical-align and caption-align switches, where entry 1 is top or left.
   */
  static final int ALIGN_DEFAULT = 0;
  static final int ALIGN_LEFT = 1;
  /**
   * Created on the first showDialog call and kept. Later calls only repopulate its controls, so
   * anything its constructor builds (unit entries, alignment entries, the template label's first
   * text) reflects that first call.
   */
  protected TableEditorDialog tableDialog = null;
  protected MessageDialog errorDialog = null;
  /**
   * The unit boxes hold the localized PC and/or PX strings. Code compares the selected item
   * against those strings, so the selected text, not its index, decides whether a % suffix is
   * written.
   */
  JComboBox widthUnitBox = new JComboBox();
  JComboBox cellWidthUnitBox = new JComboBox();
  JComboBox cellHeightUnitBox = new JComboBox();
  JComboBox cellVAlignBox = new JComboBox();

  JCheckBox captionCheckBox = new JCheckBox();
  JComboBox captionAlignBox = new JComboBox();
  JLabel captionAlignLabel = new JLabel();
  JTextField captionField = new JTextField("", 13);

  /**
   * Shared backing list for the border, padding and spacing spinners: an empty string meaning
   * unset, then "0" to "100", 102 entries in all. The values are Strings, which is why
   * validateInput casts these spinners' values to String.
   */
  ArrayList numberList;
  JSpinner borderSpinner;
  JSpinner rowCountSpinner;
  JSpinner columnCountSpinner;
  JSpinner cellPaddingSpinner;
  JSpinner cellSpacingSpinner;
  JTextField widthField;
  JTextField cellWidthField;
  JTextField cellHeightField;
  JComboBox alignBox;
  ColorButton backgroundColorPicker;

  ColorButton borderColorPicker;
  CustomBean colorDialog;
  Hashtable colorDialogProperties;

  EditorSettings application;

  /**
   * Reset before each show(). It is set to true only by the inner dialog after validateInput
   * passes, and showDialog reads it once the modal dialog returns.
   */
  boolean accepted;
  boolean advancedEnabled;
  /**
   * The map the advanced tab, applyToAttributes and loadFromAttributes work on. It is the caller's
   * tableattributes map when the advanced layout was built, or a private empty map in the simple
   * layout.
   */
  Hashtable tableAttributes;
  JTabbedPane tabbedPane;
  AttributeEditor advancedPanel;
  /**
   * Created in the TableEditorDialog constructor. appendStyle, removeStyle and each style parse in
   * showDialog therefore need that dialog to exist first.
   */
  StyleMerger styleParser;
  GridEditorPanel section508Panel;
  JPanel standardPanel;

  public TableDialog() {
    super();
    // Attached in the constructor, so the caption field gets this handler once, however many times
    // the dialog is shown.
    captionField.addKeyListener(new ClipboardKeyHandler());
    numberList = new ArrayList();
    numberList.add(0, new String(""));
    // Entry i+1 holds the text of i, so index 1 is "0" and index 101 is "100". The three
    // SpinnerListModels below all share this one list.
    for (int i = 0; i < 101; i++) {
      numberList.add(i + 1, new Integer(i).toString());
    }
    borderSpinner = new JSpinner(new SpinnerListModel(numberList));
    cellPaddingSpinner = new JSpinner(new SpinnerListModel(numberList));
    cellSpacingSpinner = new JSpinner(new SpinnerListModel(numberList));
    widthField = new JTextField("", 4);
    cellWidthField = new JTextField("", 4);
    cellHeightField = new JTextField("", 4);
    alignBox = new JComboBox();

    // The colour pickers are created in showDialog, where the application settings they take are
    // first read.
    backgroundColorPicker = null;
    borderColorPicker = null;
    colorDialog = null;
    colorDialogProperties = null;
    accepted = false;
    advancedEnabled = false;
  }


  /**
   * Adds one "name: value" declaration to the style entry of the given map. With no style yet the
   * result is, for example, "width: 600px"; otherwise StyleMerger.merge combines it with the
   * existing style. It relies on styleParser, which exists only once TableEditorDialog has been
   * built.
   */
  void appendStyle(String Attribute, String Value, Hashtable attributes) {
    String styleValue = (String) attributes.get("style");
    if (styleValue == null) {
      attributes.put("style", Attribute + ": " + Value);
    }
    else {
      attributes.put("style", styleParser.merge(styleValue, Attribute + ": " + Value));
    }
  }

  /**
   * Takes a declaration out of tableAttributes' style through StyleMerger.subtract and drops the
   * style key entirely when subtract returns null. A map without a style is left as it is. It
   * always works on tableAttributes, not on a map passed in.
   */
  void removeStyle(String aStyleName) {
    String styleValue = (String) tableAttributes.get("style");
    if (styleValue != null) {
      String removedValue = styleParser.subtract(styleValue, aStyleName);
      if (removedValue == null) {
        tableAttributes.remove("style");
      }
      else {
        tableAttributes.put("style", removedValue);
      }
    }
  }

  /**
   * Loads the controls from the caller's values and stored preferences and shows the dialog
   * modally. On acceptance it writes the table, cell, count, caption, template and 508 values
   * back. Returns whether the user accepted.
   */
  @Override
  public boolean showDialog() {
    // Read first because the pickers and the TableEditorDialog constructor below both use the
    // application field.
    application = (EditorSettings) getValue("application");
    Color bgcolor = null;

    // The pickers must exist before TableEditorDialog is constructed, because that constructor
    // attaches key and mouse listeners to them. Both are cleared here, so a reused dialog does not
    // start with the last call's colours.
    if (backgroundColorPicker == null) {
      backgroundColorPicker = new ColorButton(application);
    }
    backgroundColorPicker.setColor(bgcolor);
    if (borderColorPicker == null) {
      borderColorPicker = new ColorButton(application);
    }
    borderColorPicker.setColor((Color) null);

    // The editor is built only once and reused on later calls; the tab sync and a new advanced
    // tab then take this call's table map, the tab disabled while a template is chosen. show()
    // blocks until the modal dialog is disposed, and accepted is only set by that dialog.
    if (tableDialog == null) {
      tableDialog = new TableEditorDialog((Frame) getValue("frame"), ((LangBase) getValue("langbase")).getString("TPT"));
    }
    else if (advancedPanel != null) {
      tableAttributes = (Hashtable) getValue("tableattributes");
      advancedPanel = new AttributeEditor(application, tableAttributes, "table");
      advancedPanel.setPreferredSize(new Dimension(250, 100));
      advancedPanel.addKeyListener(tableDialog);
      advancedPanel.setEnabled(widthField.isEnabled());
      tabbedPane.setComponentAt(2, advancedPanel);
    }

    // Same key as the map the advanced tab edits, so changes made there and the values written
    // below meet in one Hashtable.
    Hashtable table = (Hashtable) getValue("tableattributes");
    String cellBorder;
    // Each setting takes the stored preference when one exists and otherwise the table attribute.
    // After an accepted dialog an emptied value is stored as "", which is not null. The next call
    // then shows that setting empty even if the table has the attribute.
    if (application.getPreferences().getProperty("tabledlgborder") != null) {
      cellBorder = ((EditorBean) getValue("bean")).escapeText(application.getPreferences().getProperty("tabledlgborder"));
    }
    else {
      cellBorder = ((EditorBean) getValue("bean")).escapeText((String) table.get("border"));
    }

    String borderColorStr = null;
    // The border colour comes only from preferences; the table's own attributes are not read for
    // it.
    if (application.getPreferences().getProperty("tabledlgbordercolor") != null) {
      borderColorStr = ((EditorBean) getValue("bean")).escapeText(application.getPreferences().getProperty("tabledlgbordercolor"));
    }
    if (borderColorStr != null) {
      Color borderColor = Color.decode(borderColorStr);
      borderColorPicker.setColor(borderColor);
    }

    String width;
    if (application.getPreferences().getProperty("tabledlgwidth") != null) {
      width = ((EditorBean) getValue("bean")).escapeText(application.getPreferences().getProperty("tabledlgwidth"));
    }
    else {
      width = ((EditorBean) getValue("bean")).escapeText((String) table.get("width"));
    }
    String cellPadding;
    if (application.getPreferences().getProperty("tabledlgcellpadding") != null) {
      cellPadding = ((EditorBean) getValue("bean")).escapeText(application.getPreferences().getProperty("tabledlgcellpadding"));
    }
    else {
      cellPadding = ((EditorBean) getValue("bean")).escapeText((String) table.get("cellpadding"));
    }
    String cellSpacing;
    if (application.getPreferences().getProperty("tabledlgcellspacing") != null) {
      cellSpacing = ((EditorBean) getValue("bean")).escapeText(application.getPreferences().getProperty("tabledlgcellspacing"));
    }
    else {
      cellSpacing = ((EditorBean) getValue("bean")).escapeText((String) table.get("cellspacing"));
    }
    String align;
    if (application.getPreferences().getProperty("tabledlgalign") != null) {
      align = ((EditorBean) getValue("bean")).escapeText(application.getPreferences().getProperty("tabledlgalign"));
    }
    else {
      align = ((EditorBean) getValue("bean")).escapeText((String) table.get("align"));
    }

    // Color.decode throws on a missing or non-numeric bgcolor. The empty catch then leaves bgcolor
    // null and the picker empty.
    try {
      if (application.getPreferences().getProperty("tabledlgbgcolornodlg") != null) {
        bgcolor = Color.decode(application.getPreferences().getProperty("tabledlgbgcolornodlg"));
      }
      else {
        bgcolor = Color.decode(((EditorBean) getValue("bean")).escapeText((String) table.get("bgcolor")));
      }
    }
    catch (Exception ex) {}
    // bgcolor is removed because, on acceptance, the colour goes back as a background-color style
    // declaration instead of as this attribute.
    if (null != bgcolor) {
      backgroundColorPicker.setColor(bgcolor);
      table.remove("bgcolor");
    }

    String columnCount;
    // The counts skip escapeText and are parsed as integers further down.
    if (application.getPreferences().getProperty("tabledlgcolcount") != null) {
      columnCount = application.getPreferences().getProperty("tabledlgcolcount");
    }
    else {
      columnCount = (String) getValue("colcount");
    }
    String rowCount;
    if (application.getPreferences().getProperty("tabledlgrowcount") != null) {
      rowCount = application.getPreferences().getProperty("tabledlgrowcount");
    }
    else {
      rowCount = (String) getValue("rowcount");
    }

    // cell must be non-null, because its width, height and valign are read straight from it
    // whenever no preference exists.
    Hashtable cell = (Hashtable) getValue("cellattributes");
    String cellWidth;
    if (application.getPreferences().getProperty("tabledlgcellwidth") != null) {
      cellWidth = ((EditorBean) getValue("bean")).escapeText(application.getPreferences().getProperty("tabledlgcellwidth"));
    }
    else {
      cellWidth = ((EditorBean) getValue("bean")).escapeText((String) cell.get("width"));
    }
    String cellHeight;
    if (application.getPreferences().getProperty("tabledlgcellheight") != null) {
      cellHeight = ((EditorBean) getValue("bean")).escapeText(application.getPreferences().getProperty("tabledlgcellheight"));
    }
    else {
      cellHeight = ((EditorBean) getValue("bean")).escapeText((String) cell.get("height"));
    }
    String cellVAlign;
    if (application.getPreferences().getProperty("tabledlgcellvalign") != null) {
      cellVAlign = ((EditorBean) getValue("bean")).escapeText(application.getPreferences().getProperty("tabledlgcellvalign"));
    }
    else {
      cellVAlign = ((EditorBean) getValue("bean")).escapeText((String) cell.get("valign"));
    }

    // setValue on a SpinnerListModel rejects any value not in numberList, for example "2px" or
    // "150". The fallback is the empty entry.
    try {
      borderSpinner.setValue(cellBorder);
    }
    catch (Exception ex) {
      borderSpinner.setValue("");
    }
    // Making the combo editable lets setSelectedItem take the PX or PC string even when the box
    // was filled with only the other unit. The selection stays after editing is switched off
    // again.
    widthUnitBox.setEditable(true);
    // "600px" selects PX and shows 600, and "600" shows 600. "50%" selects PC and shows 50, by
    // dropping the last character. An empty or null width selects entry 0, which is PC when both
    // units are offered.
    if (width != null && width.length() >= 1) {
      if (width.indexOf("%") == -1) {
        widthUnitBox.setSelectedItem(((LangBase) getValue("langbase")).getString("PX"));
        if (width.endsWith("px")) {
          widthField.setText(width.substring(0, width.length() - 2));
        }
        else {
          widthField.setText(width);
        }
      }
      else {
        widthUnitBox.setSelectedItem(((LangBase) getValue("langbase")).getString("PC"));
        widthField.setText(width.substring(0, width.length() - 1));
      }
    }
    else {
      widthUnitBox.setSelectedIndex(0);
      widthField.setText("");
    }
    widthUnitBox.setEditable(false);
    // A null or non-numeric count makes new Integer throw, and the spinner falls back to 2.
    try {
      columnCountSpinner.setValue(new Integer(columnCount));
    }
    catch (Exception ex) {
      columnCountSpinner.setValue(new Integer(2));
    }
    try {
      rowCountSpinner.setValue(new Integer(rowCount));
    }
    catch (Exception ex) {
      rowCountSpinner.setValue(new Integer(2));
    }
    // Cell format
    cellWidthUnitBox.setEditable(true);
    // Unlike the table width, a cell width without % is shown as given, so a trailing px stays in
    // the field.
    if (cellWidth != null && cellWidth.length() >= 1) {
      if (cellWidth.indexOf("%") == -1) {
        cellWidthUnitBox.setSelectedItem(((LangBase) getValue("langbase")).getString("PX"));
        cellWidthField.setText(cellWidth);
      }
      else {
        cellWidthUnitBox.setSelectedItem(((LangBase) getValue("langbase")).getString("PC"));
        cellWidthField.setText(cellWidth.substring(0, cellWidth.length() - 1));
      }
    }
    else {
      cellWidthUnitBox.setSelectedIndex(0);
      cellWidthField.setText("");
    }
    cellWidthUnitBox.setEditable(false);
    cellHeightUnitBox.setEditable(true);
    if (cellHeight != null && cellHeight.length() >= 1) {
      if (cellHeight.indexOf("%") == -1) {
        cellHeightUnitBox.setSelectedItem(((LangBase) getValue("langbase")).getString("PX"));
        cellHeightField.setText(cellHeight);
      }
      else {
        cellHeightUnitBox.setSelectedItem(((LangBase) getValue("langbase")).getString("PC"));
        cellHeightField.setText(cellHeight.substring(0, cellHeight.length() - 1));
      }
    }
    else {
      cellHeightUnitBox.setSelectedIndex(0);
      cellHeightField.setText("");
    }
    cellHeightUnitBox.setEditable(false);
    // Same fallback as the border spinner: any value outside numberList becomes the empty entry.
    try {
      cellPaddingSpinner.setValue(cellPadding);
    }
    catch (Exception ex) {
      cellPaddingSpinner.setValue("");
    }
    try {
      cellSpacingSpinner.setValue(cellSpacing);
    }
    catch (Exception ex) {
      cellSpacingSpinner.setValue("");
    }

    String caption;
    if (application.getPreferences().getProperty("tabledlgcaption") != null) {
      caption = application.getPreferences().getProperty("tabledlgcaption");
    }
    else {
      caption = (String) getValue("caption");
    }
    // Any non-null caption, even an empty one, ticks the checkbox and enables the caption
    // controls.
    if (caption != null) {
      captionCheckBox.setSelected(true);
      captionField.setEnabled(true);
      captionField.setText(caption);
      String captionAlign;
      if (application.getPreferences().getProperty("tabledlgcaptionalign") != null) {
        captionAlign = application.getPreferences().getProperty("tabledlgcaptionalign");
      }
      else {
        captionAlign = (String) getValue("captionalign");
      }
      // The alignment strings map to entries 1 to 4. Any other string, including an empty stored
      // preference, leaves the box on its previous selection.
      if (captionAlign == null)
        captionAlignBox.setSelectedIndex(0);
      else if (captionAlign.equals("left"))
        captionAlignBox.setSelectedIndex(1);
      else if (captionAlign.equals("right"))
        captionAlignBox.setSelectedIndex(2);
      else if (captionAlign.equals("top"))
        captionAlignBox.setSelectedIndex(3);
      else if (captionAlign.equals("bottom"))
        captionAlignBox.setSelectedIndex(4);

      captionAlignLabel.setEnabled(true);
      captionAlignBox.setEnabled(true);
    }
    else {
      captionCheckBox.setSelected(false);
      captionField.setEnabled(false);
      captionAlignLabel.setEnabled(false);
      captionAlignBox.setEnabled(false);
    }
    // Find and set correct selection for align
    if (align != null) {
      if (align.equals("left"))
        alignBox.setSelectedIndex(ALIGN_LEFT);
      else if (align.equals("center"))
        alignBox.setSelectedIndex(2);
      else if (align.equals("right"))
        alignBox.setSelectedIndex(3);
    }
    else {
      alignBox.setSelectedIndex(ALIGN_DEFAULT);
    }
    // Vertical align is reset to the default entry first, so an unmatched value ends on the
    // default rather than on the last call's choice.
    cellVAlignBox.setSelectedIndex(0);
    if (cellVAlign != null) {
      if (cellVAlign.equals("top"))
        cellVAlignBox.setSelectedIndex(1);
      else if (cellVAlign.equals("middle"))
        cellVAlignBox.setSelectedIndex(2);
      else if (cellVAlign.equals("bottom"))
        cellVAlignBox.setSelectedIndex(3);
      else if (cellVAlign.equals("baseline"))
        cellVAlignBox.setSelectedIndex(4);
    }
    tableDialog.setVisible(false);
    CustomDialogUtil.centerOnComponent((Frame) getValue("frame"), tableDialog);
    accepted = false;
    // show() on a modal JDialog blocks until the dialog is disposed by OK, Cancel, Enter, Escape
    // or closing the window. accepted is reset just before, so a closed window reports false.
    tableDialog.show();
    if (accepted) {
      // Apply border settings
      if (borderSpinner.getValue().toString().trim().length() > 0) {
        String borderValue = ((EditorBean) getValue("bean")).formatText(borderSpinner.getValue().toString());
        table.put("border", borderValue);
        application.getPreferences().setProperty("tabledlgborder", borderValue);
      }
      else {
        table.remove("border");
        application.getPreferences().setProperty("tabledlgborder", "");
      }
      // Field 600 with PX selected gives workWidth "600" and the style declaration "width: 600px".
      // Field 50 with PC gives "50%" for both.
      if (widthField.getText().trim().length() > 0) {

        String styleString = (String) table.get("style");
        Map styleMap = null;
        if (styleString != null) {
          // Parsed only to see whether the table already carries a width in its style.
          styleMap = styleParser.parseMap(styleString);
        }
        String workWidth = ((EditorBean) getValue("bean")).formatText(new String(widthField.getText()));
        boolean pixelWidth = widthUnitBox.getSelectedItem().equals(((LangBase) getValue("langbase")).getString("PX"));
        if (!pixelWidth) {
          workWidth += "%";
        }
        // Width goes into the style when isPc() is true or the style already has a width. The
        // width attribute is then updated only if it is present, and removed altogether when
        // isPc() is true. Otherwise only the width attribute is written.
        if (application.isPc() ||
            (styleMap != null && styleMap.get("width") != null)) {
          appendStyle("width", pixelWidth ? (workWidth + "px") : workWidth, table);
          if (table.get("width") != null) {
            table.put("width", workWidth);
          }
          if (application.isPc()) {
            table.remove("width");
          }
        }
        else {
          table.put("width", workWidth);
        }
        // Stored with its % suffix, which the next showDialog uses to pick the unit again.
        application.getPreferences().setProperty("tabledlgwidth", workWidth);

      }
      else {
        table.remove("width");
        application.getPreferences().setProperty("tabledlgwidth", "");
      }
      // Apply other settings
      if (backgroundColorPicker.getColor() == null) {
        application.getPreferences().remove("tabledlgbgcolornodlg");
      }
      else {
        String bgc = ((EditorBean) getValue("bean")).formatText(ColorParser.toHexString((Color) backgroundColorPicker.getColor()));
        appendStyle("background-color", bgc, table);
        application.getPreferences().setProperty("tabledlgbgcolornodlg", bgc);
      }
      if (borderColorPicker.getColor() != null) {
        String bdc = ((EditorBean) getValue("bean")).formatText(ColorParser.toHexString((Color) borderColorPicker.getColor()));
        appendStyle("border-color", bdc, table);
        application.getPreferences().setProperty("tabledlgbordercolor", bdc);
      }
      else {
        application.getPreferences().remove("tabledlgbordercolor");
      }
      // Padding follows the border rule: the value goes to the map and the preference, or the
      // attribute is removed and "" is stored.
      if (cellPaddingSpinner.getValue().toString().trim().length() > 0) {
        String cellPadVal = ((EditorBean) getValue("bean")).formatText(cellPaddingSpinner.getValue().toString());
        table.put("cellpadding", cellPadVal);
        application.getPreferences().setProperty("tabledlgcellpadding", cellPadVal);
      }
      else {
        table.remove("cellpadding");
        application.getPreferences().setProperty("tabledlgcellpadding", "");
      }
      // Spacing follows the same rule as padding and border.
      if (cellSpacingSpinner.getValue().toString().trim().length() > 0) {
        String cellSpacingVal = ((EditorBean) getValue("bean")).formatText(cellSpacingSpinner.getValue().toString());
        table.put("cellspacing", cellSpacingVal);
        application.getPreferences().setProperty("tabledlgcellspacing", cellSpacingVal);
      }
      else {
        table.remove("cellspacing");
        application.getPreferences().setProperty("tabledlgcellspacing", "");
      }
      // Entry 0 gives "", so the default alignment is stored as an empty align attribute and an
      // empty preference. alg stays null, and nothing is written, only when the index is outside 0
      // to 3.
      String alg = null;
      switch (alignBox.getSelectedIndex()) {
        case 0:
          alg = "";
          break;
        case ALIGN_LEFT:
          alg = "left";
          break;
        case 2:
          alg = "center";
          break;
        case 3:
          alg = "right";
          break;
        default:
      }
      if (alg != null) {
        String algVal = ((EditorBean) getValue("bean")).formatText(alg);
        table.put("align", algVal);
        application.getPreferences().setProperty("tabledlgalign", algVal);
      }
      // Set after all edits to the table map, so the caller receives the final state of the same
      // Hashtable that came in as tableattributes.
      setValue("tableproperties", table);
      // SpinnerNumberModel values are Integers, so this cast holds.
      String colCountStr = ((Integer) columnCountSpinner.getValue()).toString();
      setValue("colcount", colCountStr);
      application.getPreferences().setProperty("tabledlgcolcount", colCountStr);

      String rowCountStr = ((Integer) rowCountSpinner.getValue()).toString();
      setValue("rowcount", rowCountStr);
      application.getPreferences().setProperty("tabledlgrowcount", rowCountStr);

      // Cell width example: 80 with PC selected gives "80%", and with PX gives "80". No px suffix
      // is added for cells.
      if (cellWidthField.getText().trim().length() > 0) {
        String cellWidthVal = ((EditorBean) getValue("bean")).formatText(new String(cellWidthField.getText() + (cellWidthUnitBox.getSelectedItem().equals(((LangBase) getValue("langbase")).getString("PC")) ? "%" : "")));
        cell.put("width", cellWidthVal);
        application.getPreferences().setProperty("tabledlgcellwidth", cellWidthVal);
      }
      else {
        cell.remove("width");
        application.getPreferences().setProperty("tabledlgcellwidth", "");
      }

      if (cellHeightField.getText().trim().length() > 0) {
        String cellHeightVal = ((EditorBean) getValue("bean")).formatText(new String(cellHeightField.getText() + (cellHeightUnitBox.getSelectedItem().equals(((LangBase) getValue("langbase")).getString("PC")) ? "%" : "")));
        cell.put("height", cellHeightVal);
        application.getPreferences().setProperty("tabledlgcellheight", cellHeightVal);
      }
      else {
        cell.remove("height");
        application.getPreferences().setProperty("tabledlgcellheight", "");
      }
      // Entry 0 leaves alg null. The preference becomes "", but an existing valign in the cell map
      // is kept rather than removed.
      alg = null;
      switch (cellVAlignBox.getSelectedIndex()) {
        case 0:
          break;
        case ALIGN_LEFT:
          alg = "top";
          break;
        case 2:
          alg = "middle";
          break;
        case 3:
          alg = "bottom";
          break;
        case 4:
          alg = "baseline";
          break;
        default:
      }
      if (alg != null) {
        String algVal = ((EditorBean) getValue("bean")).formatText(alg);
        cell.put("valign", algVal);
        application.getPreferences().setProperty("tabledlgcellvalign", algVal);
      }
      else {
        application.getPreferences().setProperty("tabledlgcellvalign", "");
      }
      setValue("cellproperties", cell);
      // A ticked checkbox passes the caption text, even if empty, and its alignment. Entry 0 sends
      // a null captionalign and stores "" as the preference.
      if (captionCheckBox.isSelected()) {
        String cs = captionField.getText();
        setValue("caption", cs);
        application.getPreferences().setProperty("tabledlgcaption", cs);
        String cav = null;

        switch (captionAlignBox.getSelectedIndex()) {
          case 0:
            break;
          case ALIGN_LEFT:
            cav = "left";
            break;
          case 2:
            cav = "right";
            break;
          case 3:
            cav = "top";
            break;
          case 4:
            cav = "bottom";
        }
        if (cav != null) {
          application.getPreferences().setProperty("tabledlgcaptionalign", cav);
        }
        else {
          application.getPreferences().setProperty("tabledlgcaptionalign", "");
        }
        setValue("captionalign", cav);
      }
      else {
        // When unticked, caption and alignment are sent as null and both preferences are removed,
        // so the next call falls back to the caller's caption.
        setValue("caption", null);
        setValue("captionalign", null);
        application.getPreferences().remove("tabledlgcaption");
        application.getPreferences().remove("tabledlgcaptionalign");
      }
      // An empty label or the TEMPLATENONE text means no template. The label is the only record of
      // the template chosen in the auto-format dialog.
      if ( (tableDialog.templateLabel.getText().trim().equals("")) ||
          (tableDialog.templateLabel.getText().trim().equals(((LangBase) getValue("langbase")).getString("TEMPLATENONE")))) {
        setValue("template", null);
      }
      else {
        String selectedTemplate = tableDialog.templateLabel.getText().trim();
        if (!selectedTemplate.equals(""))
          setValue("template", selectedTemplate);
      }

      // Applied once all tabledlg preferences for this call have been set.
      application.applyCurrentPreferences();
      // 508
      Hashtable section508params = new Hashtable();
      section508params.put("rowheader", new Integer(section508Panel.getRowCount()));
      section508params.put("colheader", new Integer(section508Panel.getColumnCount()));
      String ids[][][] = section508Panel.getValues();
      if (ids != null) {
        if (ids[0] != null) {
          section508params.put("508rowid", ids[0]);
        }
        if (ids[1] != null) {
          section508params.put("508colid", ids[1]);
        }
      }
      if (section508Panel.getDescription() != null) {
        section508params.put("summary", section508Panel.getDescription());
      }
      setValue("section508table", section508params);
    }
    return accepted;
  }

  /**
   * The modal window itself. It is also the key listener for most controls, so Enter acts as OK
   * and Escape as Cancel from any of them. Its constructor creates the count spinners and the
   * StyleMerger, fills the combo boxes and picks the simple or advanced layout.
   */
  class TableEditorDialog extends JDialog implements ActionListener, KeyListener {
    JButton okButton = null;
    JButton cancelButton = null;
    private JLabel templateLabel = null;

    /**
     * Depends on showDialog having already set the outer application field and both colour
     * pickers.
     */
    TableEditorDialog(Frame frame, String formTitle) {
      // true makes the dialog modal, which is what lets showDialog read accepted right after
      // show() returns.
      super(frame, formTitle, true);

      styleParser = new StyleMerger();

      // Both count spinners start at 0, with a floor of 0 and a ceiling from the application's
      // maximum row or column count. showDialog sets their real values before showing the dialog.
      rowCountSpinner = new JSpinner(
          new SpinnerNumberModel(0, 0,
                                 ( (EditorSettings) getValue("application")).getMaxRows(),
                                 1));
      columnCountSpinner = new JSpinner(
          new SpinnerNumberModel(0, 0,
                                 ( (EditorSettings) getValue("application")).getMaxCols(),
                                 1));
      columnCountSpinner.setPreferredSize(rowCountSpinner.getPreferredSize());
      // Closing the window disposes it without setting accepted, so it counts as Cancel.
      addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          dispose();
        }
      });
      addKeyListener(this);
      // The labels are padded with spaces. actionPerformed trims both the action command and the
      // localized text, so the padding does not stop the match.
      okButton = new JButton("   " + ((LangBase) getValue("langbase")).getString("BTN_OK") + "   ");
      cancelButton = new JButton("   " + ((LangBase) getValue("langbase")).getString("BTN_CANCEL") + "   ");
      okButton.addActionListener(this);
      cancelButton.addActionListener(this);
      okButton.addKeyListener(this);
      cancelButton.addKeyListener(this);
      widthField.addKeyListener(this);
      cellWidthUnitBox.addKeyListener(this);
      cellHeightUnitBox.addKeyListener(this);
      alignBox.addKeyListener(this);
      widthUnitBox.addKeyListener(this);
      // The pickers get their own key listeners carrying a mode, 0 for background and 1 for
      // border, instead of the dialog's Enter handling.
      backgroundColorPicker.addKeyListener(new ColorKeyListener(backgroundColorPicker, 0));
      borderColorPicker.addKeyListener(new ColorKeyListener(borderColorPicker, 1));
      cellWidthField.addKeyListener(this);
      cellHeightField.addKeyListener(this);
      ((JSpinner.DefaultEditor) rowCountSpinner.getEditor()).getTextField().addKeyListener(this);
      ((JSpinner.DefaultEditor) columnCountSpinner.getEditor()).getTextField().addKeyListener(this);
      ((JSpinner.DefaultEditor) cellPaddingSpinner.getEditor()).getTextField().addKeyListener(this);
      ((JSpinner.DefaultEditor) cellSpacingSpinner.getEditor()).getTextField().addKeyListener(this);
      cellVAlignBox.addKeyListener(this);

      captionCheckBox.addKeyListener(this);
      captionField.addKeyListener(this);
      captionAlignLabel.addKeyListener(this);
      captionAlignBox.addKeyListener(this);
      // Reads the captionAlignLabel field each time it fires, so it acts on the label that
      // createStandardPanel later stores in that field.
      captionCheckBox.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          if (e.getStateChange() == ItemEvent.SELECTED) {
            captionField.setEnabled(true);
            captionAlignLabel.setEnabled(true);
            captionAlignBox.setEnabled(true);
          }
          else {
            captionAlignLabel.setEnabled(false);
            captionField.setEnabled(false);
            captionAlignBox.setEnabled(false);
          }
        }
      });
      backgroundColorPicker.addMouseListener(new ColorMouseListener(backgroundColorPicker, 0));
      borderColorPicker.addMouseListener(new ColorMouseListener(borderColorPicker, 1));

      // Create content for width pull-down
      if (application.getWidthUnit().length() > 0) {
        if (application.getWidthUnit().equals("percent")) {
          widthUnitBox.addItem( ( (LangBase) getValue("langbase")).getString("PC"));
          cellWidthUnitBox.addItem( ( (LangBase) getValue("langbase")).getString("PC"));
        }
        else {
          widthUnitBox.addItem( ( (LangBase) getValue("langbase")).getString("PX"));
          cellWidthUnitBox.addItem( ( (LangBase) getValue("langbase")).getString("PX"));
        }
      }
      else {
        widthUnitBox.addItem( ( (LangBase) getValue("langbase")).getString("PC"));
        widthUnitBox.addItem( ( (LangBase) getValue("langbase")).getString("PX"));
        cellWidthUnitBox.addItem( ( (LangBase) getValue("langbase")).getString("PC"));
        cellWidthUnitBox.addItem( ( (LangBase) getValue("langbase")).getString("PX"));
      }
      widthUnitBox.setSelectedIndex(0);
      cellWidthUnitBox.setSelectedIndex(0);
      // Create content for height pull-down
      if (application.getHeightUnit().length() > 0) {
        if (application.getHeightUnit().equals("percent")) {
          cellHeightUnitBox.addItem( ( (LangBase) getValue("langbase")).getString("PC"));
        }
        else {
          cellHeightUnitBox.addItem( ( (LangBase) getValue("langbase")).getString("PX"));
        }
      }
      else {
        cellHeightUnitBox.addItem( ( (LangBase) getValue("langbase")).getString("PC"));
        cellHeightUnitBox.addItem( ( (LangBase) getValue("langbase")).getString("PX"));
      }
      cellHeightUnitBox.setSelectedIndex(0);
      // Create content for alignment pull-down
      alignBox.addItem( ( (LangBase) getValue("langbase")).getString("DFL"));
      alignBox.addItem( ( (LangBase) getValue("langbase")).getString("LFT"));
      alignBox.addItem( ( (LangBase) getValue("langbase")).getString("CTR"));
      alignBox.addItem( ( (LangBase) getValue("langbase")).getString("RGT"));
      alignBox.setSelectedIndex(ALIGN_DEFAULT);

      //VAlign
      cellVAlignBox.addItem( ( (LangBase) getValue("langbase")).getString("DFL"));
      cellVAlignBox.addItem( ( (LangBase) getValue("langbase")).getString("TOP"));
      cellVAlignBox.addItem( ( (LangBase) getValue("langbase")).getString("MDL"));
      cellVAlignBox.addItem( ( (LangBase) getValue("langbase")).getString("BTM"));
      cellVAlignBox.addItem( ( (LangBase) getValue("langbase")).getString("BLN"));
      cellVAlignBox.setSelectedIndex(ALIGN_DEFAULT);

      // Order is default, left, right, top, bottom, matching the caption-align switch in
      // showDialog.
      captionAlignBox.addItem( ( (LangBase) getValue("langbase")).getString("DFL")); // default
      captionAlignBox.addItem( ( (LangBase) getValue("langbase")).getString("LFT"));
      captionAlignBox.addItem( ( (LangBase) getValue("langbase")).getString("RGT"));
      captionAlignBox.addItem( ( (LangBase) getValue("langbase")).getString("TOP"));
      captionAlignBox.addItem( ( (LangBase) getValue("langbase")).getString("BTM"));
      captionAlignBox.setSelectedIndex(ALIGN_DEFAULT);

      getContentPane().setLayout(new BorderLayout());
      // With the cache setting on, the advanced tab is attempted. Any exception while building it
      // falls back to the simple layout.
      advancedEnabled = ( (EditorSettings) getValue("application")).isCacheEnabled();
      if (advancedEnabled) {
        try {
          buildAdvancedLayout();
        }
        catch (Exception ex) {
          System.out.println("DTD is null, cannot create AdvanceDialog");
          ex.printStackTrace();
          buildSimpleLayout();
        }
      }
      else {
        buildSimpleLayout();
      }
      // pack sizes the window once from the preferred sizes set during layout; after that its size
      // is fixed.
      pack();
      setResizable(false);
    }

    /**
     * Gives the sync methods a private empty map, so applyToAttributes and loadFromAttributes have
     * something to work on, but nothing reaches the caller through it. advancedPanel stays null.
     */
    private void buildSimpleLayout() {
      tableAttributes = new Hashtable();
      getContentPane().add(createTabbedPane(), BorderLayout.CENTER);
      getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
    }

    /**
     * The advanced panel edits the "tableattributes" Hashtable in place, so edits made there reach
     * the caller directly. showDialog gives a reused dialog a new one on each later call's table.
     */
    private void buildAdvancedLayout() {
      // createTabbedPane also stores this pane in the tabbedPane field, so the local and the field
      // are the same object. The advanced tab therefore lands at index 2, after standard and 508.
      JTabbedPane tabbedPane = createTabbedPane();

      // Advanced tab
      tableAttributes = (Hashtable) getValue("tableattributes");
      advancedPanel = new AttributeEditor(application, tableAttributes, "table");

      tabbedPane.addTab( ( (LangBase) getValue("langbase")).getString("ADV_PNL"),
                        advancedPanel);

      advancedPanel.setPreferredSize(standardPanel.getPreferredSize());

      getContentPane().add(tabbedPane, BorderLayout.CENTER);
      getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
      // This later size replaces the one copied from the standard panel before pack runs.
      advancedPanel.setPreferredSize(new Dimension(250, 100));
      advancedPanel.addKeyListener(this);
    }

    /**
     * Switches the table and cell formatting controls on or off together with the advanced tab.
     * Row and column counts, caption and template stay enabled. showDialog copies widthField's
     * state to a rebuilt advanced panel, so that field also records the current state.
     */
    public void setFieldsEnabled(boolean enabled) {
      if (advancedPanel != null) {
        advancedPanel.setEnabled(enabled);
      }
      widthField.setEnabled(enabled);
      widthUnitBox.setEnabled(enabled);
      borderSpinner.setEnabled(enabled);
      alignBox.setEnabled(enabled);
      cellWidthField.setEnabled(enabled);
      cellWidthUnitBox.setEnabled(enabled);
      cellHeightField.setEnabled(enabled);
      cellHeightUnitBox.setEnabled(enabled);
      cellPaddingSpinner.setEnabled(enabled);
      cellSpacingSpinner.setEnabled(enabled);
      alignBox.setEnabled(enabled);
      backgroundColorPicker.setEnabled(enabled);
      backgroundColorPicker.setEnabled(enabled);
      borderColorPicker.setEnabled(enabled);
    }

    /**
     * Builds the standard tab first, which also sets the standardPanel field that
     * TabChangeListener reads. The 508 grid starts at 0 by 0 and is resized each time its tab is
     * selected.
     */
    JTabbedPane createTabbedPane() {
      JPanel standardPanel = createStandardPanel();
      // Tabs sit at the bottom. Index 0 is standard, 1 is 508 and 2, if added, is advanced.
      tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);
      section508Panel = new GridEditorPanel(application, 0, 0);
      section508Panel.setPreferredSize(new Dimension(250, 100));

      tabbedPane.addTab( ( (LangBase) getValue("langbase")).getString("STD_PNL"),
                        standardPanel);
      tabbedPane.addTab( ( (LangBase) getValue("langbase")).getString("PNL508"),
                        section508Panel);
      tabbedPane.addChangeListener(new TabChangeListener(this));
      tabbedPane.addKeyListener(this);
      // The width field gets first focus when the dialog opens.
      setFocusTraversalPolicy(new LayoutFocusTraversalPolicy() {
        public Component getDefaultComponent(Container container) {
          return widthField;
        }
      });

      return tabbedPane;
    }

    /**
     * Lays the standard tab out in a GridBagLayout where a component with gridwidth 1 starts a row
     * and one with REMAINDER ends it. One GridBagConstraints object is reused and changed in
     * place, so each setting carries over to later components until it is changed again;
     * reordering these blocks changes the layout.
     */
    JPanel createStandardPanel() {
      standardPanel = new JPanel();
      GridBagLayout gbl = new GridBagLayout();
      GridBagConstraints gc = new GridBagConstraints();
      standardPanel.setLayout(gbl);
      JLabel numberLabel = new JLabel(((LangBase) getValue("langbase")).getString("RCC"));
      numberLabel.setFont(new Font("Dialog", Font.BOLD, 12));
      gc.gridwidth = GridBagConstraints.REMAINDER;
      gc.insets = new Insets(0, 3, 0, 0);
      gc.weightx = 1.0;
      gc.anchor = GridBagConstraints.NORTHWEST;
      gbl.setConstraints(numberLabel, gc);
      standardPanel.add(numberLabel);
      JLabel label = new JLabel(((LangBase) getValue("langbase")).getString("RC"));
      gc.insets = new Insets(1, 3, 1, 0);
      gc.anchor = GridBagConstraints.WEST;
      gc.weightx = 0.0;
      gc.gridwidth = 1;
      gbl.setConstraints(label, gc);
      standardPanel.add(label);
      gc.weightx = 0.0;
      gc.weighty = 1.0;
      gc.gridwidth = GridBagConstraints.REMAINDER;
      gc.fill = GridBagConstraints.BOTH;
      // Each spinner sits in a zero-gap, left-aligned FlowLayout panel, so it keeps its preferred
      // size while the panel fills the cell.
      JPanel rpanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      ( (FlowLayout) rpanel.getLayout()).setVgap(0);
      ( (FlowLayout) rpanel.getLayout()).setHgap(0);
      rpanel.add(rowCountSpinner);
      gbl.setConstraints(rpanel, gc);
      standardPanel.add(rpanel);

      label = new JLabel(((LangBase) getValue("langbase")).getString("CC"));
      gc.weightx = 0.0;
      gc.insets = new Insets(1, 3, 3, 0);
      gc.gridwidth = 1;
      gbl.setConstraints(label, gc);
      standardPanel.add(label);
      gc.gridwidth = GridBagConstraints.REMAINDER;
      JPanel cpanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      ( (FlowLayout) cpanel.getLayout()).setVgap(0);
      ( (FlowLayout) cpanel.getLayout()).setHgap(0);
      cpanel.add(columnCountSpinner);
      gbl.setConstraints(cpanel, gc);
      standardPanel.add(cpanel);

      // Separators span the whole row, with zero insets, between groups of fields.
      gc.insets = new Insets(0, 0, 0, 0);
      SeparatorPanel sp = new SeparatorPanel();
      gc.fill = GridBagConstraints.BOTH;
      gbl.setConstraints(sp, gc);
      standardPanel.add(sp);
      gc.fill = GridBagConstraints.NONE;
      label = new JLabel(((LangBase) getValue("langbase")).getString("TPT"));
      label.setFont(new Font("Dialog", Font.BOLD, 12));
      gc.insets = new Insets(1, 3, 0, 0);
      gc.gridwidth = GridBagConstraints.REMAINDER;
      gc.weightx = 0.0;
      gbl.setConstraints(label, gc);
      standardPanel.add(label);
      label = new JLabel(((LangBase) getValue("langbase")).getString("TW"));
      gc.insets = new Insets(0, 3, 1, 0);
      gc.weightx = 0.0;
      gc.gridwidth = 1;
      gbl.setConstraints(label, gc);
      standardPanel.add(label);
      gc.weightx = 1.0;
      gc.fill = GridBagConstraints.HORIZONTAL;
      gc.insets = new Insets(0, 3, 1, 2);
      gc.anchor = GridBagConstraints.WEST;
      gbl.setConstraints(widthField, gc);
      standardPanel.add(widthField);
      gc.gridwidth = GridBagConstraints.REMAINDER;
      gc.anchor = GridBagConstraints.WEST;
      gc.weightx = 0.0;
      gbl.setConstraints(widthUnitBox, gc);
      standardPanel.add(widthUnitBox);
      label = new JLabel(((LangBase) getValue("langbase")).getString("TB"));
      gc.insets = new Insets(1, 3, 3, 0);
      gc.weightx = 0.0;
      gc.gridwidth = 1;
      gbl.setConstraints(label, gc);
      standardPanel.add(label);
      gc.weightx = 1.0;
      gc.weighty = 1.0;
      gc.fill = GridBagConstraints.BOTH;
      gc.gridwidth = GridBagConstraints.REMAINDER;
      JPanel bpanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      ( (FlowLayout) bpanel.getLayout()).setVgap(0);
      ( (FlowLayout) bpanel.getLayout()).setHgap(0);
      // The list spinners copy the column spinner's size so all spinners line up; the constructor
      // gives the column spinner the row spinner's size.
      borderSpinner.setPreferredSize(columnCountSpinner.getPreferredSize());
      bpanel.add(borderSpinner);
      gbl.setConstraints(bpanel, gc);
      standardPanel.add(bpanel);
      label = new JLabel(((LangBase) getValue("langbase")).getString("TA"));
      gc.insets = new Insets(0, 3, 1, 0);
      gc.weightx = 0.0;
      gc.gridwidth = 1;
      gbl.setConstraints(label, gc);
      standardPanel.add(label);
      gc.weightx = 1.0;
      gc.fill = GridBagConstraints.BOTH;
      gc.gridwidth = GridBagConstraints.REMAINDER;
      gc.insets = new Insets(0, 3, 1, 2);
      gbl.setConstraints(alignBox, gc);
      standardPanel.add(alignBox);
      gc.insets = new Insets(0, 0, 0, 0);
      SeparatorPanel sp2 = new SeparatorPanel();
      gc.fill = GridBagConstraints.BOTH;
      gbl.setConstraints(sp2, gc);
      standardPanel.add(sp2);
      gc.fill = GridBagConstraints.NONE;
      label = new JLabel(((LangBase) getValue("langbase")).getString("IRCP"));
      label.setFont(new Font("Dialog", Font.BOLD, 12));
      gc.insets = new Insets(1, 3, 0, 0);
      gc.weightx = 0.0;
      gbl.setConstraints(label, gc);
      standardPanel.add(label);
      label = new JLabel(((LangBase) getValue("langbase")).getString("CW"));
      gc.insets = new Insets(0, 3, 1, 0);
      gc.weightx = 0.0;
      gc.gridwidth = 1;
      gbl.setConstraints(label, gc);
      standardPanel.add(label);
      gc.weightx = 1.0;
      gc.fill = GridBagConstraints.HORIZONTAL;
      gc.insets = new Insets(0, 3, 1, 2);
      gbl.setConstraints(cellWidthField, gc);
      standardPanel.add(cellWidthField);
      gc.gridwidth = GridBagConstraints.REMAINDER;
      gc.weightx = 0.0;
      gbl.setConstraints(cellWidthUnitBox, gc);
      standardPanel.add(cellWidthUnitBox);
      label = new JLabel(((LangBase) getValue("langbase")).getString("RH"));
      gc.insets = new Insets(1, 3, 3, 0);
      gc.weightx = 0.0;
      gc.gridwidth = 1;
      gbl.setConstraints(label, gc);
      standardPanel.add(label);
      gc.weightx = 1.0;
      gc.fill = GridBagConstraints.HORIZONTAL;
      gc.insets = new Insets(2, 3, 3, 2);
      gbl.setConstraints(cellHeightField, gc);
      standardPanel.add(cellHeightField);
      gc.gridwidth = GridBagConstraints.REMAINDER;
      gc.weightx = 0.0;
      gbl.setConstraints(cellHeightUnitBox, gc);
      standardPanel.add(cellHeightUnitBox);
      gc.insets = new Insets(0, 0, 0, 0);
      SeparatorPanel sp3 = new SeparatorPanel();
      gc.fill = GridBagConstraints.BOTH;
      gbl.setConstraints(sp3, gc);
      standardPanel.add(sp3);
      gc.fill = GridBagConstraints.NONE;
      label = new JLabel(((LangBase) getValue("langbase")).getString("CETL"));
      label.setFont(new Font("Dialog", Font.BOLD, 12));
      gc.insets = new Insets(1, 3, 0, 0);
      gc.weightx = 0.0;
      gbl.setConstraints(label, gc);
      standardPanel.add(label);
      label = new JLabel(((LangBase) getValue("langbase")).getString("CP"));
      gc.insets = new Insets(0, 3, 1, 0);
      gc.weightx = 0.0;
      gc.gridwidth = 1;
      gbl.setConstraints(label, gc);
      standardPanel.add(label);
      gc.weightx = 1.0;
      gc.weighty = 1.0;
      gc.fill = GridBagConstraints.BOTH;
      gc.gridwidth = GridBagConstraints.REMAINDER;
      JPanel cppanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      ( (FlowLayout) cppanel.getLayout()).setVgap(0);
      ( (FlowLayout) cppanel.getLayout()).setHgap(0);
      cellPaddingSpinner.setPreferredSize(columnCountSpinner.getPreferredSize());
      cppanel.add(cellPaddingSpinner);
      gbl.setConstraints(cppanel, gc);
      standardPanel.add(cppanel);
      label = new JLabel(((LangBase) getValue("langbase")).getString("CS"));
      gc.insets = new Insets(1, 3, 2, 0);
      gc.weightx = 0.0;
      gc.gridwidth = 1;
      gbl.setConstraints(label, gc);
      standardPanel.add(label);
      gc.weightx = 1.0;
      gc.weighty = 1.0;
      gc.fill = GridBagConstraints.BOTH;
      gc.gridwidth = GridBagConstraints.REMAINDER;
      JPanel cspanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      ( (FlowLayout) cspanel.getLayout()).setVgap(0);
      ( (FlowLayout) cspanel.getLayout()).setHgap(0);
      cellSpacingSpinner.setPreferredSize(columnCountSpinner.getPreferredSize());
      cspanel.add(cellSpacingSpinner);
      gbl.setConstraints(cspanel, gc);
      standardPanel.add(cspanel);
      label = new JLabel(((LangBase) getValue("langbase")).getString("TVAL"));
      gc.insets = new Insets(1, 3, 2, 0);
      gc.weightx = 0.0;
      gc.gridwidth = 1;
      gbl.setConstraints(label, gc);
      standardPanel.add(label);
      gc.gridwidth = GridBagConstraints.REMAINDER;
      gc.weightx = 0.0;
      gbl.setConstraints(cellVAlignBox, gc);
      standardPanel.add(cellVAlignBox);

      gc.insets = new Insets(0, 0, 0, 0);
      SeparatorPanel sp4 = new SeparatorPanel();
      gc.fill = GridBagConstraints.BOTH;
      gbl.setConstraints(sp4, gc);
      standardPanel.add(sp4);
      gc.fill = GridBagConstraints.NONE;

      label = new JLabel(((LangBase) getValue("langbase")).getString("COTL"));
      label.setFont(new Font("Dialog", Font.BOLD, 12));
      gc.insets = new Insets(1, 3, 0, 0);
      gc.weightx = 0.0;
      gbl.setConstraints(label, gc);
      standardPanel.add(label);

      gc.gridwidth = 1;
      gc.weightx = 0.0;
      label = new JLabel(((LangBase) getValue("langbase")).getString("TABGCL"));
      gc.insets = new Insets(3, 3, 3, 0);
      gbl.setConstraints(label, gc);
      standardPanel.add(label);

      gc.weightx = 1.0;
      gc.weighty = 1.0;
      gc.fill = GridBagConstraints.BOTH;
      gc.gridwidth = GridBagConstraints.REMAINDER;
      JPanel bcpanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      ( (FlowLayout) bcpanel.getLayout()).setVgap(0);
      ( (FlowLayout) bcpanel.getLayout()).setHgap(0);
      bcpanel.add(backgroundColorPicker);
      gbl.setConstraints(bcpanel, gc);
      standardPanel.add(bcpanel);

      gc.gridwidth = 1;
      gc.weightx = 0.0;
      label = new JLabel(((LangBase) getValue("langbase")).getString("TABBORDERCOLOR"));
      gc.insets = new Insets(3, 3, 3, 0);
      gbl.setConstraints(label, gc);
      standardPanel.add(label);

      gc.weightx = 1.0;
      gc.weighty = 1.0;
      gc.fill = GridBagConstraints.BOTH;
      gc.gridwidth = GridBagConstraints.REMAINDER;
      JPanel brcpanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      ( (FlowLayout) brcpanel.getLayout()).setVgap(0);
      ( (FlowLayout) brcpanel.getLayout()).setHgap(0);
      brcpanel.add(borderColorPicker);
      gbl.setConstraints(brcpanel, gc);
      standardPanel.add(brcpanel);

      gc.insets = new Insets(0, 0, 0, 0);
      SeparatorPanel sp5 = new SeparatorPanel();
      gc.fill = GridBagConstraints.BOTH;
      gc.gridwidth = GridBagConstraints.REMAINDER;
      gbl.setConstraints(sp5, gc);
      standardPanel.add(sp5);
      gc.fill = GridBagConstraints.NONE;

      // caption
      captionCheckBox.setText( ( (LangBase) getValue("langbase")).getString("TCAPTION"));
      gc.insets = new Insets(3, 3, 3, 0);
      gc.gridwidth = 1;
      gbl.setConstraints(captionCheckBox, gc);
      standardPanel.add(captionCheckBox);
      gc.fill = GridBagConstraints.HORIZONTAL;
      gc.gridwidth = GridBagConstraints.REMAINDER;
      gc.insets = new Insets(3, 4, 3, 0);
      gbl.setConstraints(captionField, gc);
      standardPanel.add(captionField);
      // A new label replaces the one created with the field, and only this new one is added to the
      // panel.
      captionAlignLabel = new JLabel( ( (LangBase) getValue("langbase")).getString("TCAPTIONALIGN"));
      gc.insets = new Insets(0, 3, 1, 1);
      gc.gridwidth = 1;
      gc.fill = GridBagConstraints.NONE;
      gbl.setConstraints(captionAlignLabel, gc);
      standardPanel.add(captionAlignLabel);
      // gridx 1 puts the align box in the same column as the caption field. addTemplateRow resets
      // gridx for its own row.
      gc.gridx = 1;
      gc.gridwidth = GridBagConstraints.REMAINDER;
      gc.fill = GridBagConstraints.HORIZONTAL;
      gc.insets = new Insets(0, 4, 3, 0);
      gbl.setConstraints(captionAlignBox, gc);
      standardPanel.add(captionAlignBox);
      // The constraints object is passed on, so the template row starts from its current settings.
      addTemplateRow(standardPanel, gc, gbl);

      return standardPanel;
    }

    /**
     * Adds a separator and the template row: a label showing the caller's SELECTEDTEMPLATE, or
     * TEMPLATENONE, and an auto-format button. The label text is set only when the dialog is
     * built; after that only AutoFormatListener changes it.
     */
    void addTemplateRow(JPanel p, GridBagConstraints gc, GridBagLayout gbl) {
      gc.insets = new Insets(0, 0, 0, 0);
      // gridx 0 undoes the column-1 placement left by the caption row, so the separator starts at
      // the left edge.
      gc.gridx = 0;
      SeparatorPanel sp5 = new SeparatorPanel();
      gc.fill = GridBagConstraints.BOTH;
      gc.gridwidth = GridBagConstraints.REMAINDER;
      gbl.setConstraints(sp5, gc);
      p.add(sp5);
      gc.fill = GridBagConstraints.NONE;

      JLabel label = new JLabel( ( (LangBase) getValue("langbase")).getString("STTEMPLATE"));
      gc.insets = new Insets(3, 3, 3, 0);
      gc.gridwidth = 1;
      gbl.setConstraints(label, gc);
      p.add(label);
      gc.fill = GridBagConstraints.HORIZONTAL;
      gc.gridwidth = GridBagConstraints.REMAINDER;
      gc.insets = new Insets(3, 0, 3, 0);
      gc.gridx = 1;
      String selectedTemplate = (String) getValue("SELECTEDTEMPLATE");
      if (selectedTemplate != null) {
        templateLabel = new JLabel(selectedTemplate);
      }
      else {
        templateLabel = new JLabel( ( (LangBase) getValue("langbase")).getString("TEMPLATENONE"));

      }
      JPanel tp = new JPanel(new BorderLayout());
      tp.add(templateLabel, BorderLayout.CENTER);
      JButton button = new JButton( ( (LangBase) getValue("langbase")).getString("AUTOFORMAT"));
      button.addActionListener(new AutoFormatListener());
      tp.add(button, BorderLayout.EAST);
      gbl.setConstraints(tp, gc);
      p.add(tp);

    }

    /**
     * Uses the buttons made in the constructor, which must run before any layout is built.
     */
    JPanel createButtonPanel() {
      JPanel buttonPanel = new JPanel();
      buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
      buttonPanel.add(okButton);
      buttonPanel.add(cancelButton);
      return buttonPanel;
    }

    /**
     * Handles OK and Cancel by comparing the trimmed command with the trimmed localized labels. On
     * OK, pending grid and attribute edits are finished first. If an advanced panel exists and a
     * tab other than standard is showing, the attribute map is loaded back into the standard
     * fields, so validateInput sees those edits.
     */
    public void actionPerformed(ActionEvent e) {
      String cmdString = new String(e.getActionCommand()).trim();
      String newString = new String( ( (LangBase) getValue("langbase")).getString("BTN_OK"));
      String cancelString = new String( ( (LangBase) getValue("langbase")).getString("BTN_CANCEL"));
      String oks = newString.trim();
      String cancels = cancelString.trim();
      if (cmdString.equalsIgnoreCase(oks)) {
        // An index other than 0 covers both the 508 and advanced tabs. Loading the map back is
        // needed because validation reads only the standard controls.
        if (advancedPanel != null && tabbedPane != null && tabbedPane.getSelectedIndex() != 0) {
          advancedPanel.stopEditing();
          loadFromAttributes();
        }
        if (section508Panel != null) {
          section508Panel.stopEditing();
        }
        // A failed check has already shown its message, and the dialog stays open for correction.
        if (validateInput()) {
          accepted = true;
          dispose();
        }
        // Runs whether validation passed or not. If no colour chooser has been opened, colorDialog
        // is null and the call throws; the empty catch then skips saving tabledlgbgcolor.
        try {
          application.getPreferences().setProperty("tabledlgbgcolor",
              ( (ColorChooserBean) colorDialog).formatColors( ( (ColorChooserBean) colorDialog).selectedColors));
          application.applyCurrentPreferences();
        }
        catch (Exception ex) {
        }
      }
      else if (cmdString.equalsIgnoreCase(cancels)) {
        // Cancel only disposes, leaving accepted false.
        dispose();
      }
    }

    /**
     * Escape from any listened control cancels. Enter on the Cancel button cancels; on any other
     * listened control it acts as OK, with the same steps as actionPerformed plus committing
     * pending spinner text.
     */
    public void keyPressed(KeyEvent e) {
      if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
        dispose();
      }
      else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
        if (e.getComponent().equals(cancelButton)) {
          dispose();
        }
        else {
          if (advancedPanel != null && tabbedPane != null && tabbedPane.getSelectedIndex() != 0) {
            advancedPanel.stopEditing();
            loadFromAttributes();
          }
          if (section508Panel != null) {
            section508Panel.stopEditing();
          }
          // Commits the text still being typed in a spinner; its field commits it only after this
          // listener has run. On a ParseException the last valid value is used.
          try {
            rowCountSpinner.commitEdit();
            columnCountSpinner.commitEdit();
            cellPaddingSpinner.commitEdit();
            cellSpacingSpinner.commitEdit();
          }
          catch (ParseException ex) {
          }
          if (validateInput()) {
            accepted = true;
            dispose();
          }
          try {
            application.getPreferences().setProperty("tabledlgbgcolor",
                ( (ColorChooserBean) colorDialog).formatColors( ( (ColorChooserBean) colorDialog).selectedColors));
            application.applyCurrentPreferences();
          }
          catch (Exception ex) {
          }
        }
      }
    }

    /**
     * Only key presses matter; releases and typed keys are ignored.
     */
    public void keyReleased(KeyEvent e) {}

    public void keyTyped(KeyEvent e) {}

    // Builds the styles for width, background-color, border-color into a style string
    String buildStyleString() {
      String oldValue = (String) tableAttributes.get("style");
      Map styleMap = null;
      if (oldValue != null) {
        // Parsed once before any removal, so the later checks see the style as it was.
        styleMap = styleParser.parseMap(oldValue);
      }
      StringBuffer styleBuffer = new StringBuffer();
      if (borderColorPicker.getColor() != null) {
        styleBuffer.append("border-color : ");
        styleBuffer.append(ColorParser.toHexString((Color) borderColorPicker.getColor()));
        styleBuffer.append("; ");
      }
      else if (styleMap != null && (styleMap.get("border-top-color") != null)) {
        removeStyle("border-color : " + styleMap.get("border-top-color"));
        oldValue = (String) tableAttributes.get("style"); // reset the styleheader
      }
      if (backgroundColorPicker.getColor() != null) {
        styleBuffer.append("background-color : ");
        styleBuffer.append(ColorParser.toHexString((Color) backgroundColorPicker.getColor()));
        styleBuffer.append("; ");
      }
      else if (styleMap != null && (styleMap.get("background-color") != null)) {
        removeStyle("background-color : " + styleMap.get("background-color"));
        oldValue = (String) tableAttributes.get("style"); // reset the styleheader
      }

      // Same rule as showDialog: width goes into the style under isPc() or an existing style
      // width, and isPc() drops the width attribute. In this branch an empty field drops the
      // attribute.
      if (application.isPc() || (styleMap != null && styleMap.get("width") != null)) {
        if (!widthField.getText().equalsIgnoreCase("")) {
          styleBuffer.append("width: ");
          if (widthUnitBox.getSelectedItem().equals( ( (LangBase) getValue("langbase")).getString("PC"))) {
            styleBuffer.append(widthField.getText() + "%" + "; ");
          }
          else {
            styleBuffer.append(widthField.getText() + "px" + "; ");
          }
          if (application.isPc()) {
            tableAttributes.remove("width");
          }
        }
        else {
          tableAttributes.remove("width");
        }
      }

      // Returning null leaves style as it is in applyToAttributes, including any removals made
      // above.
      if (styleBuffer.toString().trim().length() == 0) {
        return null;
      }
      else {
        if (oldValue == null || oldValue.trim().length() == 0) {
          return styleBuffer.toString();
        }
        else {
          return styleParser.merge(oldValue, styleBuffer.toString());
        }
      }
    }

    /**
     * Copies the standard tab's table settings into tableAttributes before the advanced tab shows
     * it: the style via buildStyleString, then spacing, padding, border, width and align. The
     * cell, count and caption fields are not part of this map. Does nothing when there is no map.
     */
    void applyToAttributes() {
      if (tableAttributes == null) {
        return;
      }
      // Style first
      String styleString = buildStyleString();
      if (styleString != null) {
        tableAttributes.put("style", styleString);
      }

      // An empty spinner entry removes the attribute rather than writing an empty one.
      if (!(cellSpacingSpinner.getValue().toString().equals("")))
        tableAttributes.put("cellspacing", cellSpacingSpinner.getValue().toString());
      else
        tableAttributes.remove("cellspacing");

      if (!cellPaddingSpinner.getValue().toString().equals(""))
        tableAttributes.put("cellpadding", cellPaddingSpinner.getValue().toString());
      else
        tableAttributes.remove("cellpadding");

      if (!borderSpinner.getValue().toString().equals(""))
        tableAttributes.put("border", borderSpinner.getValue().toString());
      else
        tableAttributes.remove("border");

      // The width attribute is updated only when it already exists. PC adds %, and PX writes the
      // bare number, for example 600.
      if (tableAttributes.get("width") != null && !widthField.getText().equalsIgnoreCase("")) {
        if (widthUnitBox.getSelectedItem().equals( ( (LangBase) getValue("langbase")).getString("PC"))) {
          tableAttributes.put("width", widthField.getText() + "%");
        }
        else {
          tableAttributes.put("width", widthField.getText());
        }
      }

      // Entry 0 writes an empty align, so the advanced tab shows align present but blank.
      String alg = null;
      switch (alignBox.getSelectedIndex()) {
        case 0:
          alg = "";
          break;
        case 1:
          alg = "left";
          break;
        case 2:
          alg = "center";
          break;
        case 3:
          alg = "right";
          break;
        default:
      }
      tableAttributes.put("align", alg);

    }

    /**
     * The reverse of applyToAttributes. It refreshes the standard controls from tableAttributes
     * after the advanced tab may have changed it, then lets loadStyleDefaults take colours and
     * width from the style.
     */
    void loadFromAttributes() {
      if (tableAttributes == null) {
        return;
      }
      Object oObj = null;
      Object nObj = null;
      // Set width
      String width = (String) tableAttributes.get("width");
      if (width != null) {
        widthUnitBox.setEditable(true);
        if (( (String) tableAttributes.get("width")).indexOf("%") == -1) {
          widthUnitBox.setSelectedItem( ( (LangBase) getValue("langbase")).getString("PX"));
          String tempString = (String) tableAttributes.get("width");
          // "600px" gives suffix index 3 and the field text 600. A bare "px" gives index 0 and an
          // empty field. Without px the whole string is kept.
          int suffixIndex = tempString.trim().toLowerCase().indexOf("px");
          String newString = 0 == suffixIndex ? "" : tempString;
          if (suffixIndex != -1) {
            newString = tempString.substring(0, suffixIndex);
          }
          widthField.setText(newString);
        }
        else {
          widthUnitBox.setSelectedItem( ( (LangBase) getValue("langbase")).getString("PC"));
          widthField.setText(width.substring(0, width.length() - 1));
        }
        widthUnitBox.setEditable(false);
      }
      else {
        widthField.setText("");
      }
      // Set border spinner
      String borderValue = (String) tableAttributes.get("border");
      if (borderValue != null) {
        // The old value is saved, so an attribute not in numberList, for example "3.5", restores
        // the previous entry and shows an error instead of clearing the spinner.
        try {
          oObj = borderSpinner.getValue();
          borderSpinner.setValue(borderValue);
        }
        catch (IllegalArgumentException ex) {
          ex.printStackTrace();
          borderSpinner.setValue(oObj);
          showValueError();
        }
      }
      else {
        borderSpinner.setValue("");
      }

      String styleArg = (String) tableAttributes.get("cellspacing");
      if (styleArg != null) {
        try {
          oObj = cellSpacingSpinner.getValue();
          cellSpacingSpinner.setValue(styleArg);
        }
        catch (IllegalArgumentException ex) {
          cellSpacingSpinner.setValue(oObj);
          ex.printStackTrace();
          showValueError();
        }
      }
      else {
        cellSpacingSpinner.setValue("");
      }
      //cellspacing end
      String padValue = (String) tableAttributes.get("cellpadding");
      if (padValue != null) {
        try {
          oObj = cellPaddingSpinner.getValue();
          cellPaddingSpinner.setValue(padValue);
        }
        catch (IllegalArgumentException ex) {
          cellPaddingSpinner.setValue(oObj);
          ex.printStackTrace();
          showValueError();
        }
      }
      else {
        cellPaddingSpinner.setValue("");
      }
      // Set align selection
      String alignValue = (String) tableAttributes.get("align");
      if (alignValue != null) {
        if (alignValue.equals("left"))
          alignBox.setSelectedIndex(ALIGN_LEFT);
        else if (alignValue.equals("center"))
          alignBox.setSelectedIndex(2);
        else if (alignValue.equals("right"))
          alignBox.setSelectedIndex(3);
      }
      else {
        alignBox.setSelectedIndex(0);
      }

      // bgcolor is read here, but loadStyleDefaults below resets the picker whenever a style
      // exists: it takes background-color from the style or clears the picker.
      if (tableAttributes.get("bgcolor") != null) {
        Color c = ColorParser.parseColor( (String) tableAttributes.get("bgcolor"));
        backgroundColorPicker.setColor(c);
      }
      else {
        backgroundColorPicker.setColor( (Color) null);
      }
      loadStyleDefaults();

    }

    /**
     * Reads the colours, and the width when the width attribute is absent or blank, from the style
     * declaration. With no style the pickers and the width are left as loadFromAttributes set
     * them.
     */
    void loadStyleDefaults() {
      String styleValue = (String) tableAttributes.get("style");
      if (styleValue == null) {
        return;
      }

      Map styleMap = styleParser.parseMap(styleValue);
      // border-color
      String bdc = getCommonBorderColor(styleValue, styleMap);
      if (bdc != null && !bdc.equalsIgnoreCase("mixed")) {
        Color c = ColorParser.parseColor(bdc);
        borderColorPicker.setColor(c);
      }
      else {
        borderColorPicker.setColor( (Color) null);
      }

      // background-color
      String styleArg = (String) styleMap.get("background-color");
      if (styleArg == null) {
        backgroundColorPicker.setColor( (Color) null);
      }
      else {
        Color c = ColorParser.parseColor(styleArg.trim());
        backgroundColorPicker.setColor(c);
      }

      // width
      if (styleMap.get("width") != null &&
          (tableAttributes.get("width") == null ||
           ( ( (String) tableAttributes.get("width")).trim().equals("")))) {
        String tableWidth = (String) styleMap.get("width");
        if (tableWidth != null) {
          widthUnitBox.setEditable(true);
          if (tableWidth.indexOf("%") == -1) {
            widthUnitBox.setSelectedItem( ( (LangBase) getValue("langbase")).getString("PX"));
            int pxIndex = tableWidth.indexOf("px");
            widthField.setText(pxIndex != -1 ? tableWidth.substring(0, pxIndex) : tableWidth);
          }
          else {
            widthUnitBox.setSelectedItem( ( (LangBase) getValue("langbase")).getString("PC"));
            widthField.setText(tableWidth.substring(0, tableWidth.indexOf("%")));
          }
          widthUnitBox.setEditable(false);
        }
      }
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, showing a MessageDialog
     * and returning false; true means every check passed. It reads only the standard and 508
     * controls, so callers must first load advanced-tab edits into them.
     */
    private boolean validateInput() {
      Integer rowCount;
      Integer colCount;
      // When isDc() is true a template is required, and a label still showing TEMPLATENONE fails.
      if (application.isDc() &&
          templateLabel.getText().equals( ( (LangBase) getValue("langbase")).getString("TEMPLATENONE"))) {
        errorDialog = new MessageDialog( (EditorSettings) getValue("application"),
                                        ( (LangBase) getValue("langbase")).getString("WTL"),
                                        "Table template must be selected");
        errorDialog.show();
        return false;
      }

      try {
        rowCount = (Integer) rowCountSpinner.getValue();
      }
      catch (NumberFormatException e) {
        errorDialog = new MessageDialog( (EditorSettings) getValue("application"),
                                        ( (LangBase) getValue("langbase")).getString("WTL"),
                                        ( (LangBase) getValue("langbase")).getString("RCV"));
        errorDialog.show();
        return false;
      }

      try {
        colCount = (Integer) columnCountSpinner.getValue();
      }
      catch (NumberFormatException e) {
        errorDialog = new MessageDialog( (EditorSettings) getValue("application"),
                                        ( (LangBase) getValue("langbase")).getString("WTL"),
                                        ( (LangBase) getValue("langbase")).getString("CCV"));
        errorDialog.show();
        return false;
      }

      try {
        // The table width must be a whole number: 1 to 100 under PC, or above 0 otherwise. Text
        // such as "12.5" or "600px" fails parsing and shows the WV message.
        if (widthField.getText().length() > 0) {
          Integer thisInt = Integer.valueOf(widthField.getText().trim());
          if (widthUnitBox.getSelectedItem().equals( ( (LangBase) getValue("langbase")).getString("PC"))) {
            if ( (thisInt.intValue() > 100) || (thisInt.intValue() <= 0)) {
              errorDialog = new MessageDialog( (EditorSettings) getValue("application"),
                                              ( (LangBase) getValue("langbase")).getString("WTL"),
                                              ( (LangBase) getValue("langbase")).getString("WLIP2"));
              errorDialog.show();
              return false;
            }
          }
          else if (thisInt.intValue() <= 0) {
            errorDialog = new MessageDialog( (EditorSettings) getValue("application"),
                                            ( (LangBase) getValue("langbase")).getString("WTL"),
                                            ( (LangBase) getValue("langbase")).getString("WGTZ"));
            errorDialog.show();
            return false;
          }
        }
      }
      catch (NumberFormatException e) {
        errorDialog = new MessageDialog( (EditorSettings) getValue("application"),
                                        ( (LangBase) getValue("langbase")).getString("WTL"),
                                        ( (LangBase) getValue("langbase")).getString("WV"));
        errorDialog.show();
        return false;
      }

      try {
        // Border spinner values are Strings from numberList. An empty entry passes, and only a
        // negative number fails.
        if ( (borderSpinner.getValue().toString().length() > 0) && (!((String)
                    borderSpinner.getValue()).equals("")) && (new Integer( ((String) borderSpinner.getValue()).trim()).intValue() < 0)) {
          errorDialog = new MessageDialog( (EditorSettings) getValue("application"),
                                          ( (LangBase) getValue("langbase")).getString("WTL"),
                                          ( (LangBase) getValue("langbase")).getString("BP"));
          errorDialog.show();
          return false;
        }
      }
      catch (NumberFormatException e) {
        errorDialog = new MessageDialog( (EditorSettings) getValue("application"),
                                        ( (LangBase) getValue("langbase")).getString("WTL"),
                                        ( (LangBase) getValue("langbase")).getString("BV"));
        errorDialog.show();
        return false;
      }

      try {
        // Cell width allows 0, unlike the table width: 0 to 100 under PC, or 0 or more otherwise.
        // The text is parsed untrimmed, so surrounding spaces fail as a non-number.
        if (cellWidthField.getText().length() > 0) {
          Integer thisInt = Integer.valueOf(cellWidthField.getText());
          if (cellWidthUnitBox.getSelectedItem().equals( ( (LangBase) getValue("langbase")).getString("PC"))) {
            if ( (thisInt.intValue() > 100) || (thisInt.intValue() < 0)) {
              errorDialog = new MessageDialog( (EditorSettings) getValue("application"),
                                              ( (LangBase) getValue("langbase")).getString("WTL"),
                                              ( (LangBase) getValue("langbase")).getString("ICWL_IP"));
              errorDialog.show();
              return false;
            }
          }
          else if (thisInt.intValue() < 0) {
            errorDialog = new MessageDialog( (EditorSettings) getValue("application"),
                                            ( (LangBase) getValue("langbase")).getString("WTL"),
                                            ( (LangBase) getValue("langbase")).getString("ICWP"));
            errorDialog.show();
            return false;
          }
        }
      }
      catch (NumberFormatException e) {
        errorDialog = new MessageDialog( (EditorSettings) getValue("application"),
                                        ( (LangBase) getValue("langbase")).getString("WTL"),
                                        ( (LangBase) getValue("langbase")).getString("ICWV"));
        errorDialog.show();
        return false;
      }

      try {
        // Cell height follows the same rules as cell width, with its own messages.
        if (cellHeightField.getText().length() > 0) {
          Integer thisInt = Integer.valueOf(cellHeightField.getText());
          if (cellHeightUnitBox.getSelectedItem().equals( ( (LangBase) getValue("langbase")).getString("PC"))) {
            if ( (thisInt.intValue() > 100) || (thisInt.intValue() < 0)) {
              errorDialog = new MessageDialog( (EditorSettings) getValue("application"),
                                              ( (LangBase) getValue("langbase")).getString("WTL"),
                                              ( (LangBase) getValue("langbase")).getString("IRHL_IP"));
              errorDialog.show();
              return false;
            }
          }
          else if (thisInt.intValue() < 0) {
            errorDialog = new MessageDialog( (EditorSettings) getValue("application"),
                                            ( (LangBase) getValue("langbase")).getString("WTL"),
                                            ( (LangBase) getValue("langbase")).getString("IRHP"));
            errorDialog.show();
            return false;
          }
        }
      }
      catch (NumberFormatException e) {
        errorDialog = new MessageDialog( (EditorSettings) getValue("application"),
                                        ( (LangBase) getValue("langbase")).getString("WTL"),
                                        ( (LangBase) getValue("langbase")).getString("IRHV"));
        errorDialog.show();
        return false;
      }

      try {
        // Padding and spacing follow the border check: empty passes and a negative number fails.
        if ( (cellPaddingSpinner.getValue().toString().length() > 0) && (!((String)
                    cellPaddingSpinner.getValue()).equals("")) && (new Integer( (String) cellPaddingSpinner.getValue()).intValue() < 0)) {
          errorDialog = new MessageDialog( (EditorSettings) getValue("application"),
                                          ( (LangBase) getValue("langbase")).getString("WTL"),
                                          ( (LangBase) getValue("langbase")).getString("BP"));
          errorDialog.show();
          return false;
        }
      }
      catch (NumberFormatException e) {
        errorDialog = new MessageDialog( (EditorSettings) getValue("application"),
                                        ( (LangBase) getValue("langbase")).getString("WTL"),
                                        ( (LangBase) getValue("langbase")).getString("CPV"));
        errorDialog.show();
        return false;
      }

      try {
        if ( (cellSpacingSpinner.getValue().toString().length() > 0) && (!((String)
                    cellSpacingSpinner.getValue()).equals("")) && (new Integer( (String) cellSpacingSpinner.getValue()).intValue() < 0)) {
          errorDialog = new MessageDialog( (EditorSettings) getValue("application"),
                                          ( (LangBase) getValue("langbase")).getString("WTL"),
                                          ( (LangBase) getValue("langbase")).getString("BP"));
          errorDialog.show();
          return false;
        }
      }
      catch (NumberFormatException e) {
        errorDialog = new MessageDialog( (EditorSettings) getValue("application"),
                                        ( (LangBase) getValue("langbase")).getString("WTL"),
                                        ( (LangBase) getValue("langbase")).getString("CSV"));
        errorDialog.show();
        return false;
      }

      // The counts are checked after the field checks. Each must be at least 1 and no more than
      // the application maximum, so rows 0 shows RCGTZ.
      if (rowCount.intValue() <= 0) {
        errorDialog = new MessageDialog( (EditorSettings) getValue("application"),
                                        ( (LangBase) getValue("langbase")).getString("WTL"),
                                        ( (LangBase) getValue("langbase")).getString("RCGTZ"));
        errorDialog.show();
        return false;
      }
      if (colCount.intValue() <= 0) {
        errorDialog = new MessageDialog( (EditorSettings) getValue("application"),
                                        ( (LangBase) getValue("langbase")).getString("WTL"),
                                        ( (LangBase) getValue("langbase")).getString("CCGTZ"));
        errorDialog.show();
        return false;
      }
      if (rowCount.intValue() > application.getMaxRows()) {
        errorDialog = new MessageDialog( (EditorSettings) getValue("application"),
                                        ( (LangBase) getValue("langbase")).getString("WTL"),
                                        ( (LangBase) getValue("langbase")).getString("RCE") + String.valueOf(application.getMaxRows()));
        errorDialog.show();
        return false;
      }
      if (colCount.intValue() > application.getMaxCols()) {
        errorDialog = new MessageDialog( (EditorSettings) getValue("application"),
                                        ( (LangBase) getValue("langbase")).getString("WTL"),
                                        ( (LangBase) getValue("langbase")).getString("CCE") + " " + String.valueOf(application.getMaxCols()));
        errorDialog.show();
        return false;
      }
      // A 508 failure switches to the 508 tab (index 1) before showing the grid's own error text.
      if (!section508Panel.validate(application)) {
        tabbedPane.setSelectedIndex(1);
        errorDialog = new MessageDialog( (EditorSettings) getValue("application"),
                                        ( (LangBase) getValue("langbase")).getString("WTL"),
                                        section508Panel.getError());
        errorDialog.show();
        return false;
      }
      return true;
    }

    /**
     * Shared WV message for loadFromAttributes when an attribute value cannot be put into a list
     * spinner.
     */
    void showValueError() {
      errorDialog = new MessageDialog( (EditorSettings) getValue("application"),
                                      ( (LangBase) getValue("langbase")).getString("WTL"),
                                      ( (LangBase) getValue("langbase")).getString("WV"));

      errorDialog.show();
    }

    /**
     * Compares each of the first three side colours with the next one in the list, ignoring case,
     * and returns "mixed" at the first non-null value that differs from its neighbour. Otherwise
     * it returns the shared value, or null when none of the first three is set. All four "#ff0000"
     * give "#ff0000"; top "red" with left "blue" gives "mixed".
     */
    String getCommonBorderColor(String styleValue, Map styleMap) {
      if (styleValue == null) {
        return null;
      }

      String[] borderColors = {
          "border-top-color", "border-left-color", "border-right-color",
          "border-bottom-color"};
      boolean empty = true;
      String arg = null;

      for (int i = 0; i < borderColors.length - 1; i++) {
        arg = (String) styleMap.get(borderColors[i]);
        if (arg != null) {
          if (empty) {
            empty = false;
          }
          if (!arg.equalsIgnoreCase(
              (String) styleMap.get(borderColors[i + 1]))) {
            return "mixed";
          }
        }
      }
      return empty ? null : arg;
    }

    /**
     * Same comparison as getCommonBorderColor, over the four side widths: "1px" on every side
     * gives "1px". Only the map is read here; styleValue is not used.
     */
    String getCommonBorderWidth(String styleValue, Map styleMap) {
      String[] borderWidth = {
          "border-top-width", "border-left-width", "border-right-width",
          "border-bottom-width"};
      boolean empty = true;
      String arg = null;

      for (int i = 0; i < borderWidth.length - 1; i++) {
        arg = (String) styleMap.get(borderWidth[i]);
        if (arg != null) {
          if (empty) {
            empty = false;
          }
          if (!arg.equalsIgnoreCase( (String) styleMap.get(borderWidth[i + 1]))) {
            return "mixed";
          }
        }
      }
      return empty ? null : arg;
    }

    /**
     * Keeps the standard fields, tableAttributes and the 508 grid in step on each tab switch,
     * using lastComponent to know which view held the latest edits.
     */
    class TabChangeListener
        implements ChangeListener {
      private TableEditorDialog dialog;
      /**
       * Initialised from the standardPanel field, which createStandardPanel sets before this
       * listener is made.
       */
      private Component lastComponent = standardPanel;

      TabChangeListener(TableEditorDialog dialog) {
        this.dialog = dialog;
      }

      public void stateChanged(ChangeEvent e) {
        int index = ( (JTabbedPane) e.getSource()).getSelectedIndex();
        Component thisComponent = ( (JTabbedPane) e.getSource()).getComponentAt(
            index);
        // Switching to standard finishes grid and attribute edits and pulls the attribute map back
        // into the fields.
        if (thisComponent == standardPanel) {
          section508Panel.stopEditing();
          if (advancedPanel != null) {
            advancedPanel.stopEditing();
            dialog.loadFromAttributes();
          }
        }
        else if (thisComponent == advancedPanel) {
          dialog.applyToAttributes();
          section508Panel.stopEditing();
        }
        else if (thisComponent == section508Panel) {
          if (advancedPanel != null) {
            advancedPanel.stopEditing();
            if (lastComponent == advancedPanel) {
              dialog.loadFromAttributes();
            }
            else if (lastComponent == standardPanel) {
              dialog.applyToAttributes();
            }
          }
          // Commits spinner text still being typed, so the grid gets the new counts. A
          // ParseException keeps the last valid value.
          try {
            rowCountSpinner.commitEdit();
            columnCountSpinner.commitEdit();
          }
          catch (ParseException ex) {
          }

          int newRowCount = ( (Integer) rowCountSpinner.getValue()).intValue();
          int newColumnCount = ( (Integer) columnCountSpinner.getValue()).intValue();
          section508Panel.resize(newRowCount, newColumnCount);
        }
        lastComponent = thisComponent;
      }
    }

    /**
     * Opens the table auto-format dialog for the template row's button. From its result it updates
     * the template label and the enabled state of the formatting fields.
     */
    class AutoFormatListener
        implements ActionListener {
      private CustomBean templateDialog;

      public void actionPerformed(ActionEvent ae) {
        CustomBean templateDialog;
        // Created on the first click and reused; the local of the same name then holds the same
        // bean.
        if (this.templateDialog == null) {
          this.templateDialog = application.getActions().
              createTableAutoFormatDialog(colorDialogProperties);
        }
        templateDialog = this.templateDialog;
        // The template lists come from the core's attribute map. The URL list is passed only when
        // it is non-empty.
        Map properties = application.getCore().getAttributeMap();
        templateDialog.setValue("DEFAULTTEMPLATELIST",
                          properties.get("DEFAULTTEMPLATELIST"));
        String selectedTemplate = templateLabel.getText().trim();

        if (!selectedTemplate.equals("")) {
          templateDialog.setValue("SELECTEDTEMPLATE", selectedTemplate);
        }

        List allular = (List) properties.get("LISTOFTABLETEMPLATEURL");

        if (allular != null && allular.size() > 0) {

          templateDialog.setValue("LISTOFTABLETEMPLATEURL", allular);

        }
        // On OK, TEMPLATENONE re-enables the manual formatting fields and any other template
        // disables them. The label then shows the returned name.
        if (templateDialog != null && templateDialog.showDialog()) {
          Object selectedTemplate1 = templateDialog.getValue("SELECTEDTEMPLATE");
          ae.getSource();
          if (selectedTemplate1.toString().equals(
              ( (LangBase) getValue("langbase")).getString("TEMPLATENONE"))) {
            setFieldsEnabled(true);
          }
          else {
            setFieldsEnabled(false);
          }
          templateLabel.setText(selectedTemplate1.toString());

        }

      }
    }

    /* Pops up a color selection dialog to allow user to choose the color.  */
    protected class ColorMouseListener
        extends MouseAdapter {
      ColorButton picker;
      Color defaultColor = new Color(0xFFFFFF);
      String key = null;
      Object value = null;
      String name = null;
      Point location = new Point();
      /**
       * mode 0 is used for the background picker and 1 for the border picker.
       */
      int mode = 0;

      public ColorMouseListener(ColorButton picker, int mode) {
        this.picker = picker;
        this.mode = mode;
      }

      /**
       * Opens the shared colour chooser just below the picker: a picker at screen (100, 200) that
       * is 20 high puts the chooser at (100, 220).
       */
      @Override
      public void mouseReleased(MouseEvent e) {
        picker.mouseExited(null);
        location.x = picker.getLocationOnScreen().x;
        location.y = picker.getLocationOnScreen().y +
            picker.getSize().height;
        // An empty picker starts the chooser at the core's default colour.
        Object color = picker.getColor();
        if (color == null) {
          color = application.getCore().getDefaultColor();
        }
        // colorDialog is an outer field shared by both pickers and both listener kinds. It is
        // created once per TableDialog and reconfigured on every use.
        if (colorDialog == null) {
          colorDialog = application.getActions().
              createColorChooserDialog(colorDialogProperties);
        }

        colorDialog.setValue("location", location);
        colorDialog.setValue("standardcolors", application.getPalette());
        colorDialog.setValue("customcolors", application.getTemplates());
        colorDialog.setValue("automaticcolorenabled", Boolean.TRUE);
        colorDialog.setValue("customcolorsonly", application.getHiddenFlag());
        colorDialog.setValue("color", color);
        // The mode picks the preference key the chooser stores under: tabledlgbgcolor for 0,
        // tabledlgbordercolor for 1.
        if (mode == 0)
          ( (ColorChooserBean) colorDialog).setPropertyKey("tabledlgbgcolor");
        else if (mode == 1)
          ( (ColorChooserBean) colorDialog).setPropertyKey("tabledlgbordercolor");

        // The chooser may return null, which empties the picker.
        if (colorDialog != null && colorDialog.showDialog()) {
          final Object result = colorDialog.getValue("color");
          picker.setColor(result == null ? null : (Color) result);
        }

        // Custom colours edited in the chooser are saved back to the application unless the hidden
        // flag is on.
        if (!application.getHiddenFlag()) {
          application.setTemplates(
              (Vector) colorDialog.getValue("customcolors"));
        }
      }
    }

    protected class ColorKeyListener
        extends KeyAdapter {
      ColorButton picker;
      Color defaultColor = new Color(0xFFFFFF);
      String key = null;
      Object value = null;
      String name = null;
      Point location = new Point();
      int mode = 0;

      public ColorKeyListener(ColorButton picker, int mode) {
        this.picker = picker;
        this.mode = mode;
      }

      /**
       * Keyboard counterpart of ColorMouseListener. Enter or Space opens the same shared chooser,
       * with the same rules for position, starting colour, preference key and saved custom
       * colours.
       */
      @Override
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER ||
            e.getKeyCode() == KeyEvent.VK_SPACE) {
          picker.mouseExited(null);
          location.x = picker.getLocationOnScreen().x;
          location.y = picker.getLocationOnScreen().y +
              picker.getSize().height;
          Object color = picker.getColor();
          if (color == null) {
            color = application.getCore().getDefaultColor();
          }
          if (colorDialog == null) {
            colorDialog = application.getActions().
                createColorChooserDialog(colorDialogProperties);
          }

          colorDialog.setValue("location", location);
          colorDialog.setValue("standardcolors", application.getPalette());
          colorDialog.setValue("customcolors", application.getTemplates());
          colorDialog.setValue("automaticcolorenabled", Boolean.TRUE);
          colorDialog.setValue("customcolorsonly", application.getHiddenFlag());
          colorDialog.setValue("color", color);

          if (mode == 0)
            ( (ColorChooserBean) colorDialog).setPropertyKey("tabledlgbgcolor");
          else if (mode == 1)
            ( (ColorChooserBean) colorDialog).setPropertyKey("tabledlgbordercolor");

          if (colorDialog != null && colorDialog.showDialog()) {
            final Object result = colorDialog.getValue("color");
            picker.setColor(result == null ? null : (Color) result);
          }

          if (!application.getHiddenFlag()) {
            application.setTemplates(
                (Vector) colorDialog.getValue("customcolors"));
          }
        }
      }
    }
  }
}
