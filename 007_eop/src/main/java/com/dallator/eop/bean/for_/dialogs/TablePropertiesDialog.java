/*
 * Edits an HTML-style table through a modal Swing form and writes the user's changes back into
 * attribute maps. doDialog reads the table and cell property maps and the row and column counts
 * from this bean's attributes, loads them into the shared input fields, and opens TableEditDialog,
 * whose show() blocks until the form is disposed. The inner dialog lays out the fields that this
 * outer class owns, checks them in validateInput, and sets confirmed only when OK or Enter passes
 * every check. After the form closes, doDialog copies the field values back into the maps only if
 * confirmed is set. ColorChooserListener opens one shared colour dialog for both swatch buttons
 * and puts the chosen colour back on the button.
 */
package com.dallator.eop.bean.for_.dialogs;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.for_.popup.ColorSwatchButton;
import com.dallator.eop.bean.for_.popup.DoubleLinePanel;
import com.dallator.eop.bean.attribute.MessageDialog;
import com.dallator.eop.bean.for_.popup.SpinnerButtons;
import com.dallator.eop.bean.state.EditorState;
import com.dallator.eop.editor.ColorScheme;
import com.dallator.eop.editor.util.ColorNames;
import com.dallator.eop.editor.util.LangBase;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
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
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class TablePropertiesDialog extends CustomBean {
  
  // Constants
  final int BORDER_GAP = 2;
  /**
   * GRID_GAP is the left inset of every caption and field, and it is added to BORDER_GAP for the
   * OK/Cancel row.
   */
  final int GRID_GAP = 3;
  final int CELL_GAP = 3;
  /**
   * Upper bound for both row and column counts; it caps the row and column spinners and is checked
   * again in validateInput, so typed values above it are rejected as well.
   */
  final int MAX_SPAN = 10;
  
  // Subcomponents
  protected TableEditDialog editDialog;
  /**
   * Replaced by a new MessageDialog for each failed check in validateInput; only the latest one is
   * kept.
   */
  protected MessageDialog errorDialog;
  /**
   * Index 0 means percent and index 1 means pixels, in the order TableEditDialog adds the items;
   * doDialog and validateInput both rely on that order.
   */
  JComboBox widthUnitBox;
  JComboBox cellWidthUnitBox;
  JComboBox cellHeightUnitBox;
  /**
   * Index 0 is the default entry and indexes 1 to 4 are top, middle, bottom and baseline; doDialog
   * maps between these indexes and the stored strings.
   */
  JComboBox valignBox;
  /**
   * These fields belong to the outer bean so that doDialog can fill and read them; the inner
   * dialog only places them and wraps some in spinners.
   */
  JTextField borderField;
  JTextField widthField;
  JTextField cellWidthField;
  JTextField cellHeightField;
  JTextField rowCountField;
  JTextField colCountField;
  JTextField cellPaddingField;
  JTextField cellSpacingField;
  /**
   * Stay null until the first doDialog, because building them needs the application state and
   * colour scheme, which are read from attributes at that time.
   */
  ColorSwatchButton bgColorButton;
  ColorSwatchButton borderColorButton;
  /**
   * Created on the first colour click and then reused by both swatch listeners.
   */
  CustomBean colorDialog;
  Hashtable colorDialogTable;

  // State
  EditorState application;
  /**
   * Set to true only by TableEditDialog after validateInput succeeds; doDialog clears it at the
   * start and returns it at the end.
   */
  boolean confirmed;
  
  
  /**
   * Builds only the empty inputs; the swatches and the dialog window are built lazily by doDialog,
   * once the needed attributes are available.
   */
  public TablePropertiesDialog() {
    editDialog = null;
    errorDialog = null;
    widthUnitBox = new JComboBox();
    cellWidthUnitBox = new JComboBox();  
    cellHeightUnitBox = new JComboBox(); 
    valignBox = new JComboBox();
    borderField = new JTextField("", 4);
    widthField = new JTextField("", 4);
    cellWidthField = new JTextField("", 4);
    cellHeightField = new JTextField("", 4);
    rowCountField = new JTextField("", 4);
    colCountField = new JTextField("", 4);
    cellPaddingField = new JTextField("", 4);
    cellSpacingField = new JTextField("", 4);
    bgColorButton = null;
    borderColorButton = null;
    confirmed = false;
    colorDialog = null;
    colorDialogTable = null;
  }

  /**
   * Loads the current properties into the form, blocks while the modal form is open, and on
   * confirmation writes the edits back. It returns true only when the user confirmed with valid
   * input. The attributes "tableproperties" and "cellproperties" must hold maps and "bean" an
   * EditorBean, or this throws before anything is shown.
   */
  public boolean doDialog() {
    // Kept in a field because ColorChooserListener reaches it through the outer bean to get
    // default and custom colours.
    application = (EditorState)getAttribute("application");
    confirmed = false;
    Color bgColor = null;
    Color borderColor = null;
    if (bgColor == null) {
      // Each swatch is built once and reused across calls. Every call resets its value to the
      // string "Automatic", which later means that no colour is written.
      if (bgColorButton == null) {
        bgColorButton = new ColorSwatchButton(application.getEditorBean(), (ColorScheme)getAttribute("windowsetting"), Color.black, "colorfull", 22, 22, 3, false);
      }
      bgColorButton.setValue("Automatic");
    }
    else {
    bgColorButton = new ColorSwatchButton(application.getEditorBean(), (ColorScheme)getAttribute("windowsetting"), bgColor, "colorfull", 22, 22, 3, false);
    }
    if (borderColor == null) {
      if (borderColorButton == null) {
        borderColorButton = new ColorSwatchButton(application.getEditorBean(), (ColorScheme)getAttribute("windowsetting"), Color.black, "colorfull", 22, 22, 3, false);
      }
      borderColorButton.setValue("Automatic");
    }
    else {
      borderColorButton = new ColorSwatchButton(application.getEditorBean(), (ColorScheme)getAttribute("windowsetting"), borderColor, "colorfull", 22, 22, 3, false);
    }
    // Does the dialog exist?
    if (editDialog == null) {
      // Built only once, and only after both swatches exist, because the TableEditDialog
      // constructor attaches listeners to them and adds them to its layout. The constructor also
      // fills the combo boxes, so building it again would add their items a second time.
      editDialog = new TableEditDialog(this, (Frame)getAttribute("frame"), ((LangBase)getAttribute("langbase")).getString("TPT"));
    }

    // Extract table properties and update components
    Hashtable tableProperties = (Hashtable)getAttribute("tableproperties");
    String border = ((EditorBean)getAttribute("bean")).decode((String)tableProperties.get("border"));
    String width = ((EditorBean)getAttribute("bean")).decode((String)tableProperties.get("width"));
    String cellPadding = ((EditorBean)getAttribute("bean")).decode((String)tableProperties.get("cellpadding"));
    String cellSpacing = ((EditorBean)getAttribute("bean")).decode((String)tableProperties.get("cellspacing"));
    // Row and column counts arrive as plain strings, without decoding, and go back the same way.
    String colCount = (String)getAttribute("colcount");
    String rowCount = (String)getAttribute("rowcount");
    Hashtable cellProperties = (Hashtable)getAttribute("cellproperties");
    String cellWidth = ((EditorBean)getAttribute("bean")).decode((String)cellProperties.get("width"));
    String cellHeight = ((EditorBean)getAttribute("bean")).decode((String)cellProperties.get("height"));
    borderField.setText(border);
    // With no width stored, the unit is reset to percent and the field is cleared.
    if (width == null) {
      widthUnitBox.setSelectedIndex(0);
      widthField.setText("");
    }
    else {
      // A value with no percent sign is treated as pixels: "200" selects index 1 and shows "200".
      // "50%" selects index 0 and shows "50", with its last character dropped.
      if (width.indexOf("%") == -1) {
        widthUnitBox.setSelectedIndex(1);
        widthField.setText(width);
      }
      else {
        widthUnitBox.setSelectedIndex(0);
        widthField.setText(width.substring(0, (width.length() - 1)));
      }
    }
    colCountField.setText(colCount);
    rowCountField.setText(rowCount);
    // Cell width uses the same split into number and unit as the table width.
    if (cellWidth == null) {
      cellWidthUnitBox.setSelectedIndex(0);
      cellWidthField.setText("");
    }
    else {
      if (cellWidth.indexOf("%") == -1) {
        cellWidthUnitBox.setSelectedIndex(1);
        cellWidthField.setText(cellWidth);
      }
      else {
        cellWidthUnitBox.setSelectedIndex(0);
        cellWidthField.setText(cellWidth.substring(0, (cellWidth.length() - 1)));
      }
    }
    // Cell height uses the same split into number and unit as well.
    if (cellHeight == null) {
      cellHeightUnitBox.setSelectedIndex(0);
      cellHeightField.setText("");
    }
    else {
      if (cellHeight.indexOf("%") == -1) {
        cellHeightUnitBox.setSelectedIndex(1);
        cellHeightField.setText(cellHeight);
      }
      else {
        cellHeightUnitBox.setSelectedIndex(0);
        cellHeightField.setText(cellHeight.substring(0, (cellHeight.length() - 1)));
      }
    }
    cellPaddingField.setText(cellPadding);
    cellSpacingField.setText(cellSpacing);
    String cellValign = ((EditorBean)getAttribute("bean")).decode((String)cellProperties.get("valign"));
    // indexOf gives -1 for a missing or unknown value, and adding 1 turns that into index 0, the
    // default entry. For example, "middle" is found at 1, so index 2 is selected.
    valignBox.setSelectedIndex(Arrays.asList(new String[] {"top", "middle", "bottom", "baseline"}).indexOf(cellValign) + 1);
    // Display the dialog
    editDialog.setVisible(false);
    centerOnComponent((Frame)getAttribute("frame"), editDialog);
    // The dialog is modal, so show() does not return until dispose() is called by OK, Cancel,
    // Escape, Enter or closing the window; only then does the code below run.
    editDialog.show();
    // Make changes
    if (confirmed) {
      // Table properties
      if (borderField.getText().trim().length() > 0) {
        tableProperties.put("border", ((EditorBean)getAttribute("bean")).encode(new String(borderField.getText())));
      }
      else {
        tableProperties.remove("border");
      }
      if (widthField.getText().trim().length() > 0) {
        // The unit is added back as a suffix: "50" with percent selected is stored as "50%", and
        // with pixels it is stored as "50".
        tableProperties.put("width", ((EditorBean)getAttribute("bean")).encode(new String(widthField.getText() + (widthUnitBox.getSelectedIndex() == 0 ? "%" : ""))));
      }
      else {
        tableProperties.remove("width");
      }
      // A String value means the swatch is still "Automatic", so nothing is written; only a chosen
      // Color is turned into a hex string and stored.
      if (!(bgColorButton.getValue() instanceof String)) {
        tableProperties.put("bgcolor", ((EditorBean)getAttribute("bean")).encode(ColorNames.toHexString((Color)bgColorButton.getValue())));
      }
      if (!(borderColorButton.getValue() instanceof String)) {
        tableProperties.put("bordercolor", ((EditorBean)getAttribute("bean")).encode(ColorNames.toHexString((Color)borderColorButton.getValue())));
      }
      if (cellPaddingField.getText().trim().length() > 0) {
        tableProperties.put("cellpadding", ((EditorBean)getAttribute("bean")).encode(new String(cellPaddingField.getText())));
      }
      else {
        tableProperties.remove("cellpadding");
      }
      if (cellSpacingField.getText().trim().length() > 0) {
        tableProperties.put("cellspacing", ((EditorBean)getAttribute("bean")).encode(new String(cellSpacingField.getText())));
      }
      else {
        tableProperties.remove("cellspacing");
      }
      // The same map object read at the start is changed in place and then set again as the
      // attribute.
      setAttribute("tableproperties", tableProperties);
      // Cell span
      setAttribute("colcount", new String(colCountField.getText()));
      setAttribute("rowcount", new String(rowCountField.getText()));
      // Cell properties
      if (cellWidthField.getText().trim().length() > 0) {
        // Cell width and height follow the same rule as the table width: blank removes the key,
        // otherwise the number is stored with "%" when percent is selected.
        cellProperties.put("width", ((EditorBean)getAttribute("bean")).encode(new String(cellWidthField.getText() + (cellWidthUnitBox.getSelectedIndex() == 0 ? "%" : ""))));
      }
      else {
        cellProperties.remove("width");
      }
      if (cellHeightField.getText().trim().length() > 0) {
        cellProperties.put("height", ((EditorBean)getAttribute("bean")).encode(new String(cellHeightField.getText() + (cellHeightUnitBox.getSelectedIndex() == 0 ? "%" : ""))));
      }
      else {
        cellProperties.remove("height");
      }
      String valign = null;
      // The indexes follow the order of the items added in TableEditDialog. Index 0, the default
      // entry, leaves valign null, so nothing is written and any existing valign entry stays.
      switch (valignBox.getSelectedIndex()) {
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
      if (valign != null) {
        cellProperties.put("valign", ((EditorBean)getAttribute("bean")).encode(valign));
      }
      setAttribute("cellproperties", cellProperties);
    }
    return confirmed;
  }
  
  // Modal dialog holding the table property inputs
  static class TableEditDialog extends JDialog implements ActionListener, KeyListener {
  
    // Subcomponants
    JButton okButton;
    JButton cancelButton;
    /**
     * Each spinner wraps one of the outer text fields, so stepping it changes the text that
     * doDialog and validateInput read.
     */
    SpinnerButtons borderInput;
    SpinnerButtons cellWidthInput;
    SpinnerButtons cellHeightInput;
    SpinnerButtons rowCountInput;
    SpinnerButtons colCountInput;
    SpinnerButtons paddingInput;
    SpinnerButtons spacingInput;
    /**
     * Back reference to the owning bean, whose fields, attributes and confirmed flag this dialog
     * uses.
     */
    private final TablePropertiesDialog propertiesDialog;
    

    /**
     * Passing true to the JDialog constructor makes the dialog modal, which is what lets doDialog
     * block on show(). The caller must have created both colour swatches before this runs.
     */
    TableEditDialog(TablePropertiesDialog tablePropertiesDialog, Frame parent, String title) {
      super(parent, title, true);
      this.propertiesDialog = tablePropertiesDialog;
      // Initialize frame variables
      okButton = null;
      cancelButton = null;
      // Initialize spinner buttons
      borderInput = new SpinnerButtons(propertiesDialog.borderField);
      cellWidthInput = new SpinnerButtons(propertiesDialog.cellWidthField);
      cellHeightInput = new SpinnerButtons(propertiesDialog.cellHeightField);
      rowCountInput = new SpinnerButtons(propertiesDialog.rowCountField);
      colCountInput = new SpinnerButtons(propertiesDialog.colCountField);
      paddingInput = new SpinnerButtons(propertiesDialog.cellPaddingField);
      spacingInput = new SpinnerButtons(propertiesDialog.cellSpacingField);
      // Close the dialog from the window frame
      addWindowListener(new WindowAdapter() {
        // Closing from the window frame disposes without setting confirmed, so doDialog returns
        // false and changes nothing.
        public void windowClosing(WindowEvent e) {
          dispose();
        }
      });
      addKeyListener(this);
      // OK/Cancel Buttons
      okButton = new JButton("   " + ((LangBase)tablePropertiesDialog.getAttribute("langbase")).getString("BTN_OK") + "   ");
      cancelButton = new JButton("   " + ((LangBase)tablePropertiesDialog.getAttribute("langbase")).getString("BTN_CANCEL") + "   ");
      // Limit row and column spinners
      rowCountInput.setMaximum(propertiesDialog.MAX_SPAN);
      colCountInput.setMaximum(propertiesDialog.MAX_SPAN);
      // Listeners
      okButton.addActionListener(this);
      cancelButton.addActionListener(this);
      okButton.addKeyListener(this);
      cancelButton.addKeyListener(this);
      // Every input gets this key listener, so Escape and Enter work wherever the focus is inside
      // the form.
      propertiesDialog.rowCountField.addKeyListener(this);
      propertiesDialog.colCountField.addKeyListener(this);
      propertiesDialog.borderField.addKeyListener(this);
      propertiesDialog.widthField.addKeyListener(this);
      propertiesDialog.cellWidthField.addKeyListener(this);
      propertiesDialog.cellHeightField.addKeyListener(this);
      propertiesDialog.cellPaddingField.addKeyListener(this);
      propertiesDialog.cellSpacingField.addKeyListener(this);
      propertiesDialog.cellWidthUnitBox.addKeyListener(this);
      propertiesDialog.cellHeightUnitBox.addKeyListener(this);
      propertiesDialog.widthUnitBox.addKeyListener(this);
      propertiesDialog.bgColorButton.addKeyListener(this);
      propertiesDialog.borderColorButton.addKeyListener(this);
      cellWidthInput.addKeyListener(this);
      cellHeightInput.addKeyListener(this);
      rowCountInput.addKeyListener(this);
      colCountInput.addKeyListener(this);
      paddingInput.addKeyListener(this);
      spacingInput.addKeyListener(this);
      propertiesDialog.valignBox.addKeyListener(this);
      // Each swatch gets its own listener, bound to that button, so a chosen colour goes back to
      // the swatch that was clicked.
      propertiesDialog.bgColorButton.addMouseListener(new ColorChooserListener(this, propertiesDialog.bgColorButton));
      propertiesDialog.borderColorButton.addMouseListener(new ColorChooserListener(this, propertiesDialog.borderColorButton));
      // Boxes
      propertiesDialog.widthUnitBox.addItem(((LangBase)propertiesDialog.getAttribute("langbase")).getString("P%"));
      propertiesDialog.widthUnitBox.addItem(((LangBase)propertiesDialog.getAttribute("langbase")).getString("PX"));
      propertiesDialog.widthUnitBox.setSelectedIndex(0);
      propertiesDialog.cellWidthUnitBox.addItem(((LangBase)propertiesDialog.getAttribute("langbase")).getString("P%"));
      propertiesDialog.cellWidthUnitBox.addItem(((LangBase)propertiesDialog.getAttribute("langbase")).getString("PX"));
      propertiesDialog.cellWidthUnitBox.setSelectedIndex(0);
      propertiesDialog.cellHeightUnitBox.addItem(((LangBase)propertiesDialog.getAttribute("langbase")).getString("P%"));
      propertiesDialog.cellHeightUnitBox.addItem(((LangBase)propertiesDialog.getAttribute("langbase")).getString("PX"));
      propertiesDialog.cellHeightUnitBox.setSelectedIndex(0);
      // Item order here must match the lookup array in doDialog and the switch that writes valign
      // back: default, top, middle, bottom, baseline.
      propertiesDialog.valignBox.addItem(((LangBase)propertiesDialog.getAttribute("langbase")).getString("DFL"));
      propertiesDialog.valignBox.addItem(((LangBase)propertiesDialog.getAttribute("langbase")).getString("TOP"));
      propertiesDialog.valignBox.addItem(((LangBase)propertiesDialog.getAttribute("langbase")).getString("MDL"));
      propertiesDialog.valignBox.addItem(((LangBase)propertiesDialog.getAttribute("langbase")).getString("BTM"));
      propertiesDialog.valignBox.addItem(((LangBase)propertiesDialog.getAttribute("langbase")).getString("BLN"));
      propertiesDialog.valignBox.setSelectedIndex(0);
      
      // Layout      
      
      GridBagLayout gridBagLayout = new GridBagLayout();
      // A single constraints object is reused for every component. Each setting carries over to
      // later components until it is changed, so editing one row can change the rows after it.
      GridBagConstraints gridBagConstraints = new GridBagConstraints();
      {
        
        // Set layout
        getContentPane().setLayout(gridBagLayout);
        
        // Cell count caption
        JLabel countsCaption = new JLabel(((LangBase)propertiesDialog.getAttribute("langbase")).getString("RCC"));
        countsCaption.setFont(new Font("Dialog", Font.BOLD, 12));
        // REMAINDER makes the component the last one in its grid row; gridwidth 1 starts a caption
        // in a new row.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = new Insets(0, propertiesDialog.GRID_GAP, 0, 0);
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagLayout.setConstraints(countsCaption, gridBagConstraints);
        getContentPane().add(countsCaption);
        JLabel rowCountCaption = new JLabel(((LangBase)propertiesDialog.getAttribute("langbase")).getString("RC"));
        gridBagConstraints.insets = new Insets(1, propertiesDialog.GRID_GAP, 1, 0);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.gridwidth = 1;
        gridBagLayout.setConstraints(rowCountCaption, gridBagConstraints);
        getContentPane().add(rowCountCaption);
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagLayout.setConstraints(propertiesDialog.rowCountField, gridBagConstraints);
        getContentPane().add(propertiesDialog.rowCountField);
        gridBagConstraints.weightx = 0.0;
        // weighty set here stays at 1.0 for every later component until the OK/Cancel row raises
        // it.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        // A left-aligned FlowLayout panel keeps the spinner at its natural size next to its field,
        // and the zero vertical gap keeps the row tight.
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        ((FlowLayout)buttonPanel.getLayout()).setVgap(0);
        buttonPanel.add(rowCountInput);
        gridBagLayout.setConstraints(buttonPanel, gridBagConstraints);
        getContentPane().add(buttonPanel);
        JLabel colCountCaption = new JLabel(((LangBase)propertiesDialog.getAttribute("langbase")).getString("CC"));
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.insets = new Insets(1, propertiesDialog.GRID_GAP, propertiesDialog.GRID_GAP, 0);
        gridBagConstraints.gridwidth = 1;
        gridBagLayout.setConstraints(colCountCaption, gridBagConstraints);
        getContentPane().add(colCountCaption);
        gridBagConstraints.weightx = 1.0;
        gridBagLayout.setConstraints(propertiesDialog.colCountField, gridBagConstraints);
        getContentPane().add(propertiesDialog.colCountField);
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        ((FlowLayout)buttonPanel.getLayout()).setVgap(0);
        buttonPanel.add(colCountInput);
        gridBagLayout.setConstraints(buttonPanel, gridBagConstraints);
        getContentPane().add(buttonPanel);
        // Separator
        gridBagConstraints.insets = new Insets(0, 0, 0, 0);
        DoubleLinePanel separator = new DoubleLinePanel();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagLayout.setConstraints(separator, gridBagConstraints);
        getContentPane().add(separator);
        // Table properties caption
        gridBagConstraints.fill = GridBagConstraints.NONE;
        JLabel propertiesCaption = new JLabel(((LangBase)propertiesDialog.getAttribute("langbase")).getString("TPT"));
        propertiesCaption.setFont(new Font("Dialog", Font.BOLD, 12));
        gridBagConstraints.insets = new Insets(1, propertiesDialog.GRID_GAP, 0, 0);
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.weightx = 0.0;
        gridBagLayout.setConstraints(propertiesCaption, gridBagConstraints);
        getContentPane().add(propertiesCaption);
        // Width entry
        JLabel widthCaption = new JLabel(((LangBase)propertiesDialog.getAttribute("langbase")).getString("TW"));
        gridBagConstraints.insets = new Insets(0, propertiesDialog.GRID_GAP, 1, 0);
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.gridwidth = 1;
        gridBagLayout.setConstraints(widthCaption, gridBagConstraints);
        getContentPane().add(widthCaption);
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        // The right inset of BORDER_GAP separates the width field from its unit box in the same
        // row.
        gridBagConstraints.insets = new Insets(0, propertiesDialog.GRID_GAP, 1, propertiesDialog.BORDER_GAP);
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagLayout.setConstraints(propertiesDialog.widthField, gridBagConstraints);
        getContentPane().add(propertiesDialog.widthField);
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 0.0;
        gridBagLayout.setConstraints(propertiesDialog.widthUnitBox, gridBagConstraints);
        getContentPane().add(propertiesDialog.widthUnitBox);
        // Border width entry
        JLabel borderCaption = new JLabel(((LangBase)propertiesDialog.getAttribute("langbase")).getString("TB"));
        gridBagConstraints.insets = new Insets(1, propertiesDialog.GRID_GAP, propertiesDialog.GRID_GAP, 0);
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.gridwidth = 1;
        gridBagLayout.setConstraints(borderCaption, gridBagConstraints);
        getContentPane().add(borderCaption);
        // The border field stays at weight 0, so its spinner panel, at weight 1, takes the spare
        // width in this row.
        gridBagConstraints.weightx = 0.0;
        gridBagLayout.setConstraints(propertiesDialog.borderField, gridBagConstraints);
        getContentPane().add(propertiesDialog.borderField);
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        ((FlowLayout)buttonPanel.getLayout()).setVgap(0);
        buttonPanel.add(borderInput);
        gridBagLayout.setConstraints(buttonPanel, gridBagConstraints);
        getContentPane().add(buttonPanel);
        // Separator
        gridBagConstraints.insets = new Insets(0, 0, 0, 0);
        separator = new DoubleLinePanel();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagLayout.setConstraints(separator, gridBagConstraints);
        getContentPane().add(separator);
        // Cell caption
        gridBagConstraints.fill = GridBagConstraints.NONE;
        // This label object is reused for each section caption; each new caption is built with its
        // own text and bold font.
        propertiesCaption = new JLabel(((LangBase)propertiesDialog.getAttribute("langbase")).getString("IRCP"));
        propertiesCaption.setFont(new Font("Dialog", Font.BOLD, 12));
        gridBagConstraints.insets = new Insets(1, propertiesDialog.GRID_GAP, 0, 0);
        gridBagConstraints.weightx = 0.0;
        gridBagLayout.setConstraints(propertiesCaption, gridBagConstraints);
        getContentPane().add(propertiesCaption);
        // Cell width entry
        widthCaption = new JLabel(((LangBase)propertiesDialog.getAttribute("langbase")).getString("CW"));
        gridBagConstraints.insets = new Insets(0, propertiesDialog.GRID_GAP, 1, 0);
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.gridwidth = 1;
        gridBagLayout.setConstraints(widthCaption, gridBagConstraints);
        getContentPane().add(widthCaption);
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, propertiesDialog.GRID_GAP, 1, propertiesDialog.BORDER_GAP);
        gridBagLayout.setConstraints(propertiesDialog.cellWidthField, gridBagConstraints);
        getContentPane().add(propertiesDialog.cellWidthField);
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.weightx = 0.0;
        gridBagLayout.setConstraints(propertiesDialog.cellWidthUnitBox, gridBagConstraints);
        getContentPane().add(propertiesDialog.cellWidthUnitBox);
        // Cell height entry
        JLabel heightCaption = new JLabel(((LangBase)propertiesDialog.getAttribute("langbase")).getString("RH"));
        gridBagConstraints.insets = new Insets(1, propertiesDialog.GRID_GAP, propertiesDialog.GRID_GAP, 0);
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.gridwidth = 1;
        gridBagLayout.setConstraints(heightCaption, gridBagConstraints);
        getContentPane().add(heightCaption);
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        // The height field gets a top inset of 2 instead of 0, unlike the width field above it.
        gridBagConstraints.insets = new Insets(2, propertiesDialog.GRID_GAP, propertiesDialog.GRID_GAP, propertiesDialog.BORDER_GAP);
        gridBagLayout.setConstraints(propertiesDialog.cellHeightField, gridBagConstraints);
        getContentPane().add(propertiesDialog.cellHeightField);
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.weightx = 0.0;
        gridBagLayout.setConstraints(propertiesDialog.cellHeightUnitBox, gridBagConstraints);
        getContentPane().add(propertiesDialog.cellHeightUnitBox);
        // Separator
        gridBagConstraints.insets = new Insets(0, 0, 0, 0);
        separator = new DoubleLinePanel();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagLayout.setConstraints(separator, gridBagConstraints);
        getContentPane().add(separator);
        // Cell layout caption
        gridBagConstraints.fill = GridBagConstraints.NONE;
        propertiesCaption = new JLabel(((LangBase)propertiesDialog.getAttribute("langbase")).getString("CETL"));
        propertiesCaption.setFont(new Font("Dialog", Font.BOLD, 12));
        gridBagConstraints.insets = new Insets(1, propertiesDialog.GRID_GAP, 0, 0);
        gridBagConstraints.weightx = 0.0;
        gridBagLayout.setConstraints(propertiesCaption, gridBagConstraints);
        getContentPane().add(propertiesCaption);
        // Padding entry
        JLabel paddingCaption = new JLabel(((LangBase)propertiesDialog.getAttribute("langbase")).getString("CP"));
        gridBagConstraints.insets = new Insets(0, propertiesDialog.GRID_GAP, 1, 0);
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.gridwidth = 1;
        gridBagLayout.setConstraints(paddingCaption, gridBagConstraints);
        getContentPane().add(paddingCaption);
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagLayout.setConstraints(propertiesDialog.cellPaddingField, gridBagConstraints);
        getContentPane().add(propertiesDialog.cellPaddingField);
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        ((FlowLayout)buttonPanel.getLayout()).setVgap(0);
        buttonPanel.add(paddingInput);
        gridBagLayout.setConstraints(buttonPanel, gridBagConstraints);
        getContentPane().add(buttonPanel);
        // Spacing entry
        JLabel spacingCaption = new JLabel(((LangBase)propertiesDialog.getAttribute("langbase")).getString("CS"));
        gridBagConstraints.insets = new Insets(1, propertiesDialog.GRID_GAP, 2, 0);
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.gridwidth = 1;
        gridBagLayout.setConstraints(spacingCaption, gridBagConstraints);
        getContentPane().add(spacingCaption);
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagLayout.setConstraints(propertiesDialog.cellSpacingField, gridBagConstraints);
        getContentPane().add(propertiesDialog.cellSpacingField);
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        ((FlowLayout)buttonPanel.getLayout()).setVgap(0);
        buttonPanel.add(spacingInput);
        gridBagLayout.setConstraints(buttonPanel, gridBagConstraints);
        getContentPane().add(buttonPanel);
        // Vertical alignment boxes
        JLabel valignCaption = new JLabel(((LangBase)propertiesDialog.getAttribute("langbase")).getString("TVAL"));
        gridBagConstraints.insets = new Insets(1, propertiesDialog.GRID_GAP, 2, 0);
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.gridwidth = 1;
        gridBagLayout.setConstraints(valignCaption, gridBagConstraints);
        getContentPane().add(valignCaption);
        // The valign box ends its row without fill changes, so it keeps the HORIZONTAL fill set
        // for the spacing field.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.weightx = 0.0;
        gridBagLayout.setConstraints(propertiesDialog.valignBox, gridBagConstraints);
        getContentPane().add(propertiesDialog.valignBox);
        // Color caption
        JLabel colorCaption = new JLabel(((LangBase)propertiesDialog.getAttribute("langbase")).getString("COTL"));
        colorCaption.setFont(new Font("Dialog", Font.BOLD, 12));
        gridBagConstraints.insets = new Insets(1, propertiesDialog.GRID_GAP, 0, 0);
        gridBagConstraints.weightx = 0.0;
        gridBagLayout.setConstraints(colorCaption, gridBagConstraints);
        getContentPane().add(colorCaption);
        // Resetting gridwidth to 1 makes the next label the first cell of a new row.
        gridBagConstraints.gridwidth = 1;
        // Background color swatch
        gridBagConstraints.weightx = 0.0;
        JLabel bgColorCaption = new JLabel(((LangBase)propertiesDialog.getAttribute("langbase")).getString("TABGCL"));
        gridBagConstraints.insets = new Insets(propertiesDialog.GRID_GAP, propertiesDialog.GRID_GAP, propertiesDialog.GRID_GAP, 0);
        gridBagLayout.setConstraints(bgColorCaption, gridBagConstraints);
        getContentPane().add(bgColorCaption);
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        ((FlowLayout)buttonPanel.getLayout()).setVgap(0);
        buttonPanel.add(propertiesDialog.bgColorButton);
        gridBagLayout.setConstraints(buttonPanel, gridBagConstraints);
        getContentPane().add(buttonPanel);
        // Border color swatch
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.weightx = 0.0;
        JLabel borderColorCaption = new JLabel(((LangBase)propertiesDialog.getAttribute("langbase")).getString("TABDCL"));
        gridBagConstraints.insets = new Insets(propertiesDialog.GRID_GAP, propertiesDialog.GRID_GAP, propertiesDialog.GRID_GAP, 0);
        gridBagLayout.setConstraints(borderColorCaption, gridBagConstraints);
        getContentPane().add(borderColorCaption);
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        ((FlowLayout)buttonPanel.getLayout()).setVgap(0);
        buttonPanel.add(propertiesDialog.borderColorButton);
        gridBagLayout.setConstraints(buttonPanel, gridBagConstraints);
        getContentPane().add(buttonPanel);
        // Button panel
        buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        // Set layout and add buton panel
        gridBagConstraints.weightx = 0.0;
        // A weighty of 100, against 1.0 on the rows above, gives almost all extra vertical space
        // to the OK/Cancel row.
        gridBagConstraints.weighty = 100.0;
        // The gap around the buttons is BORDER_GAP + GRID_GAP, which is 5 pixels with the
        // constants above, on the top, left and bottom.
        gridBagConstraints.insets = new Insets(propertiesDialog.BORDER_GAP + propertiesDialog.GRID_GAP, propertiesDialog.BORDER_GAP + propertiesDialog.GRID_GAP, propertiesDialog.BORDER_GAP + propertiesDialog.GRID_GAP, 0);
        gridBagLayout.setConstraints(buttonPanel, gridBagConstraints);
        getContentPane().add(buttonPanel);
        // Pack the form
        pack();
        // Set not resizable
        setResizable(false);
      }
      
    }

    
    // Listeners
    
    protected static class ColorChooserListener extends MouseAdapter {
      /**
       * Used to reach the owning bean's application state and shared colour dialog.
       */
      private final TableEditDialog editDialog;

      // Subcomponants
      ColorSwatchButton colorButton;
      
      // State
      Color defaultColor;
      String automaticLabel;
      Object currentColor;
      String colorLabel;
      Point clickLocation;
      
      /**
       * Each listener is bound to one swatch button, and its click location is reused on every
       * click.
       */
      public ColorChooserListener(TableEditDialog tableEditDialog, ColorSwatchButton colorButton) {
        this.editDialog = tableEditDialog;
        defaultColor = new Color(16777215);
        automaticLabel = null;
        currentColor = null;
        colorLabel = null;
        clickLocation = new Point();
        this.colorButton = colorButton;
      }
      
      /**
       * Runs on mouse release over a swatch. It places the shared colour dialog just below the
       * button, opens it with the swatch's current colour, and on confirmation puts the chosen
       * value back on the swatch.
       */
      public void mouseReleased(MouseEvent e) {
        colorButton.mouseExited(null);
        // The location is in screen coordinates: x is the button's left edge and y is its bottom
        // edge. A button at (300, 200) with height 22 therefore opens the dialog at (300, 222).
        clickLocation.x = colorButton.getLocationOnScreen().x;
        clickLocation.y = colorButton.getLocationOnScreen().y + colorButton.getSize().height;
        Object color = colorButton.getValue();
        // The "Automatic" string is replaced by the editor core's default colour, so the colour
        // dialog always starts from an actual colour.
        if (color instanceof String) {
          color = editDialog.propertiesDialog.application.getEditorCore().getDefaultColor();
        }
        // Created once and shared by both swatches; the attributes below are set again on every
        // click, so nothing from the other swatch carries over.
        if (editDialog.propertiesDialog.colorDialog == null) {
          editDialog.propertiesDialog.colorDialog = editDialog.propertiesDialog.application.getPrinter().createColorDialog(editDialog.propertiesDialog.colorDialogTable);
        }
        editDialog.propertiesDialog.colorDialog.setAttribute("location", clickLocation);
        editDialog.propertiesDialog.colorDialog.setAttribute("standardcolors", editDialog.propertiesDialog.application.getColors());
        editDialog.propertiesDialog.colorDialog.setAttribute("customcolors", editDialog.propertiesDialog.application.getCustomColors());
        editDialog.propertiesDialog.colorDialog.setAttribute("automaticcolorenabled", Boolean.TRUE);
        editDialog.propertiesDialog.colorDialog.setAttribute("customcolorsonly", editDialog.propertiesDialog.application.getVisible());
        editDialog.propertiesDialog.colorDialog.setAttribute("color", color);
        if (editDialog.propertiesDialog.colorDialog != null) {
          // The colour dialog's doDialog returns true only when the user confirms; otherwise the
          // swatch keeps its previous value.
          if (editDialog.propertiesDialog.colorDialog.doDialog()) {
            Object chosenColor = editDialog.propertiesDialog.colorDialog.getAttribute("color");
            // A null chosen colour, which is the automatic choice, becomes the "Automatic" string
            // again, so doDialog does not write a colour for it.
            colorButton.setValue(chosenColor == null ? "Automatic" : chosenColor);
          }
        }
        if (!editDialog.propertiesDialog.application.getVisible()) {
          editDialog.propertiesDialog.application.setFontNames((Vector)editDialog.propertiesDialog.colorDialog.getAttribute("customcolors"));
        }
      }
      
    }

    
    // Handlers
    
    public void actionPerformed(ActionEvent e) {
      // Button captions carry padding spaces, so the command and both captions are trimmed and
      // then compared without regard to case to tell OK from Cancel.
      String actionCommand = new String(e.getActionCommand()).trim();
      String okCaption = new String(((LangBase)propertiesDialog.getAttribute("langbase")).getString("BTN_OK"));
      String cancelCaption = new String(((LangBase)propertiesDialog.getAttribute("langbase")).getString("BTN_CANCEL"));  
      String okCaptionShort = okCaption.trim();
      String cancelCaptionShort = cancelCaption.trim();
      // On OK, a failed validation leaves the dialog open with an error message already shown, so
      // the user can correct the field.
      if (actionCommand.equalsIgnoreCase(okCaptionShort)) {
        if (validateInput()) {
          propertiesDialog.confirmed = true;
          dispose();
        }
      }
      else
      if (actionCommand.equalsIgnoreCase(cancelCaptionShort)) {
        dispose();
      }
    }
    
    /**
     * Escape always closes without confirming. Enter closes without confirming only when the
     * Cancel button has focus; anywhere else it acts like OK.
     */
    public void keyPressed(KeyEvent e) {
      if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
        dispose();
      }
      else
      if (e.getKeyCode() == KeyEvent.VK_ENTER) {
        if (e.getComponent().equals(cancelButton)) {
          dispose();
        }
        else {
          if (validateInput()) {
            propertiesDialog.confirmed = true;
            dispose();
          }
        }
      }
    }
    
    /**
     * Required by KeyListener but not used; all handling happens on key press.
     */
    public void keyReleased(KeyEvent e) {}
    public void keyTyped(KeyEvent e) {}
    
    
    // Private functions
    
    private boolean validateInput() {
      // Checks the fields in a fixed order: row count, column count, table width, border, cell
      // width, cell height, padding, spacing, and then the count ranges. It stops at the first
      // failure, shows one message and returns false.
      Integer rowCount, colCount;
      try {
        // Both counts must parse even when empty: "" or "3 " throws NumberFormatException and
        // shows the row-count message. A value past the int range also throws and is reported the
        // same way.
        rowCount = Integer.valueOf(propertiesDialog.rowCountField.getText());
      }
      catch (NumberFormatException error) {
        propertiesDialog.errorDialog = new MessageDialog((EditorState)propertiesDialog.getAttribute("application"), ((LangBase)propertiesDialog.getAttribute("langbase")).getString("WTL"), ((LangBase)propertiesDialog.getAttribute("langbase")).getString("RCV"));
        propertiesDialog.errorDialog.show();
        return false;
      }
      try {
        colCount = Integer.valueOf(propertiesDialog.colCountField.getText());
      }
      catch (NumberFormatException error) {
        propertiesDialog.errorDialog = new MessageDialog((EditorState)propertiesDialog.getAttribute("application"), ((LangBase)propertiesDialog.getAttribute("langbase")).getString("WTL"), ((LangBase)propertiesDialog.getAttribute("langbase")).getString("CCV"));
        propertiesDialog.errorDialog.show();
        return false;
      }
      try {
        // Optional fields use length without trimming, so a field with only spaces counts as
        // filled, fails to parse and is reported as invalid.
        if (propertiesDialog.widthField.getText().length() > 0) {
          Integer width = Integer.valueOf(propertiesDialog.widthField.getText());
          // A percent table width must be from 1 to 100: "0" and "101" fail while "100" passes. A
          // pixel width only has to be above zero.
          if (propertiesDialog.widthUnitBox.getSelectedIndex() == 0) {
            if (width.intValue() > 100 || width.intValue() <= 0) {
              propertiesDialog.errorDialog = new MessageDialog((EditorState)propertiesDialog.getAttribute("application"), ((LangBase)propertiesDialog.getAttribute("langbase")).getString("WTL"), ((LangBase)propertiesDialog.getAttribute("langbase")).getString("WLIP2"));
              propertiesDialog.errorDialog.show();
              return false;
            }
          }
          else {
            if (width.intValue() <= 0) {
              propertiesDialog.errorDialog = new MessageDialog((EditorState)propertiesDialog.getAttribute("application"), ((LangBase)propertiesDialog.getAttribute("langbase")).getString("WTL"), ((LangBase)propertiesDialog.getAttribute("langbase")).getString("WGTZ"));
              propertiesDialog.errorDialog.show();
              return false;
            }
          }
        }
      }
      catch (NumberFormatException error) {
        propertiesDialog.errorDialog = new MessageDialog((EditorState)propertiesDialog.getAttribute("application"), ((LangBase)propertiesDialog.getAttribute("langbase")).getString("WTL"), ((LangBase)propertiesDialog.getAttribute("langbase")).getString("WV"));
        propertiesDialog.errorDialog.show();
        return false;
      }
      try {
        // Border may be zero but not negative, so "0" passes and "-1" fails.
        if (propertiesDialog.borderField.getText().length() > 0) {
          if (Integer.valueOf(propertiesDialog.borderField.getText()).intValue() < 0) {
            propertiesDialog.errorDialog = new MessageDialog((EditorState)propertiesDialog.getAttribute("application"), ((LangBase)propertiesDialog.getAttribute("langbase")).getString("WTL"), ((LangBase)propertiesDialog.getAttribute("langbase")).getString("BP"));
            propertiesDialog.errorDialog.show();
            return false;
          }
        }
      }
      catch (NumberFormatException error) {
        propertiesDialog.errorDialog = new MessageDialog((EditorState)propertiesDialog.getAttribute("application"), ((LangBase)propertiesDialog.getAttribute("langbase")).getString("WTL"), ((LangBase)propertiesDialog.getAttribute("langbase")).getString("BV"));
        propertiesDialog.errorDialog.show();
        return false;
      }
      try {
        if (propertiesDialog.cellWidthField.getText().length() > 0) {
          Integer width = Integer.valueOf(propertiesDialog.cellWidthField.getText());
          if (propertiesDialog.cellWidthUnitBox.getSelectedIndex() == 0) {
            // Cell width in percent allows 0 to 100, so 0 passes here, unlike the table width. In
            // pixels only negative values fail.
            if (width.intValue() > 100 || width.intValue() < 0) {
              propertiesDialog.errorDialog = new MessageDialog((EditorState)propertiesDialog.getAttribute("application"), ((LangBase)propertiesDialog.getAttribute("langbase")).getString("WTL"), ((LangBase)propertiesDialog.getAttribute("langbase")).getString("ICWL_IP"));
              propertiesDialog.errorDialog.show();
              return false;
            }
          }
          else {
            if (width.intValue() < 0) {
              propertiesDialog.errorDialog = new MessageDialog((EditorState)propertiesDialog.getAttribute("application"), ((LangBase)propertiesDialog.getAttribute("langbase")).getString("WTL"), ((LangBase)propertiesDialog.getAttribute("langbase")).getString("ICWP"));
              propertiesDialog.errorDialog.show();
              return false;
            }
          }
        }
      }
      catch (NumberFormatException error) {
        propertiesDialog.errorDialog = new MessageDialog((EditorState)propertiesDialog.getAttribute("application"), ((LangBase)propertiesDialog.getAttribute("langbase")).getString("WTL"), ((LangBase)propertiesDialog.getAttribute("langbase")).getString("ICWV"));
        propertiesDialog.errorDialog.show();
        return false;
      }
      try {
        if (propertiesDialog.cellHeightField.getText().length() > 0) {
          Integer height = Integer.valueOf(propertiesDialog.cellHeightField.getText());
          if (propertiesDialog.cellHeightUnitBox.getSelectedIndex() == 0) {
            // Cell height uses the same limits as cell width: 0 to 100 in percent, and anything
            // not negative in pixels.
            if (height.intValue() > 100 || height.intValue() < 0) {
              propertiesDialog.errorDialog = new MessageDialog((EditorState)propertiesDialog.getAttribute("application"), ((LangBase)propertiesDialog.getAttribute("langbase")).getString("WTL"), ((LangBase)propertiesDialog.getAttribute("langbase")).getString("IRHL_IP"));
              propertiesDialog.errorDialog.show();
              return false;
            }
          }
          else {
            if (height.intValue() < 0) {
              propertiesDialog.errorDialog = new MessageDialog((EditorState)propertiesDialog.getAttribute("application"), ((LangBase)propertiesDialog.getAttribute("langbase")).getString("WTL"), ((LangBase)propertiesDialog.getAttribute("langbase")).getString("IRHP"));
              propertiesDialog.errorDialog.show();
              return false;
            }
          }
        }
      }
      catch (NumberFormatException error) {
        propertiesDialog.errorDialog = new MessageDialog((EditorState)propertiesDialog.getAttribute("application"), ((LangBase)propertiesDialog.getAttribute("langbase")).getString("WTL"), ((LangBase)propertiesDialog.getAttribute("langbase")).getString("IRHV"));
        propertiesDialog.errorDialog.show();
        return false;
      }
      try {
        // Padding and spacing only have to be integers that are not negative.
        if (propertiesDialog.cellPaddingField.getText().length() > 0) {
          if (Integer.valueOf(propertiesDialog.cellPaddingField.getText()).intValue() < 0) {
            propertiesDialog.errorDialog = new MessageDialog((EditorState)propertiesDialog.getAttribute("application"), ((LangBase)propertiesDialog.getAttribute("langbase")).getString("WTL"), ((LangBase)propertiesDialog.getAttribute("langbase")).getString("CPP"));
            propertiesDialog.errorDialog.show();
            return false;
          }
        }
      }
      catch (NumberFormatException error) {
        propertiesDialog.errorDialog = new MessageDialog((EditorState)propertiesDialog.getAttribute("application"), ((LangBase)propertiesDialog.getAttribute("langbase")).getString("WTL"), ((LangBase)propertiesDialog.getAttribute("langbase")).getString("CPV"));
        propertiesDialog.errorDialog.show();
        return false;
      }
      try {
        if (propertiesDialog.cellSpacingField.getText().length() > 0) {
          if (Integer.valueOf(propertiesDialog.cellSpacingField.getText()).intValue() < 0) {
            propertiesDialog.errorDialog = new MessageDialog((EditorState)propertiesDialog.getAttribute("application"), ((LangBase)propertiesDialog.getAttribute("langbase")).getString("WTL"), ((LangBase)propertiesDialog.getAttribute("langbase")).getString("CSP"));
            propertiesDialog.errorDialog.show();
            return false;
          }
        }
      }
      catch (NumberFormatException error) {
        propertiesDialog.errorDialog = new MessageDialog((EditorState)propertiesDialog.getAttribute("application"), ((LangBase)propertiesDialog.getAttribute("langbase")).getString("WTL"), ((LangBase)propertiesDialog.getAttribute("langbase")).getString("CSV"));
        propertiesDialog.errorDialog.show();
        return false;
      }
      // The counts were parsed above and are range-checked here last, so a format error in any
      // other field is reported before a count below 1.
      if (rowCount.intValue() <= 0) {
        propertiesDialog.errorDialog = new MessageDialog((EditorState)propertiesDialog.getAttribute("application"), ((LangBase)propertiesDialog.getAttribute("langbase")).getString("WTL"), ((LangBase)propertiesDialog.getAttribute("langbase")).getString("RCGTZ"));
        propertiesDialog.errorDialog.show();
        return false;
      }
      if (colCount.intValue() <= 0) {
        propertiesDialog.errorDialog = new MessageDialog((EditorState)propertiesDialog.getAttribute("application"), ((LangBase)propertiesDialog.getAttribute("langbase")).getString("WTL"), ((LangBase)propertiesDialog.getAttribute("langbase")).getString("CCGTZ"));
        propertiesDialog.errorDialog.show();
        return false;
      }
      // With MAX_SPAN at 10, a count of 11 fails. The message is the localized text followed by
      // the limit, so it ends with "10".
      if (rowCount.intValue() > propertiesDialog.MAX_SPAN) {
        propertiesDialog.errorDialog = new MessageDialog((EditorState)propertiesDialog.getAttribute("application"), ((LangBase)propertiesDialog.getAttribute("langbase")).getString("WTL"), new StringBuffer().append(((LangBase)propertiesDialog.getAttribute("langbase")).getString("RCE")).append(String.valueOf(propertiesDialog.MAX_SPAN)).toString());
        propertiesDialog.errorDialog.show();
        return false;
      }
      if (colCount.intValue() > propertiesDialog.MAX_SPAN) {
        propertiesDialog.errorDialog = new MessageDialog((EditorState)propertiesDialog.getAttribute("application"), ((LangBase)propertiesDialog.getAttribute("langbase")).getString("WTL"), new StringBuffer().append(((LangBase)propertiesDialog.getAttribute("langbase")).getString("CCE")).append(String.valueOf(propertiesDialog.MAX_SPAN)).toString());
        propertiesDialog.errorDialog.show();
        return false;
      }
      return true;
    }
    
  }
  
}
