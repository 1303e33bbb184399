/*
 * Presents a modal dialog for editing one table cell's height, width, vertical and horizontal
 * alignment, background color and header-cell flag. It works on a shared attributes table in which
 * each entry is a Vector holding a value string and a Boolean flag. execute takes the table and
 * its helpers from the bean properties and copies each entry into the checkboxes, fields and
 * combos. It then shows the dialog and blocks until the dialog is disposed, and writes changes
 * back only if OK or Enter accepted valid input. The inner CellEditorDialog builds either a single
 * form or a tabbed form whose second tab is an AttributeEditor over the same table, and it copies
 * values between the form and the table whenever the tab changes. Two listener classes open a
 * shared, lazily created color chooser from the color button and record that a background color
 * was picked.
 */
package com.dallator.eop.bean.dialog;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.attribute.AttributeEditor;
import com.dallator.eop.bean.attribute.ColorButton;
import com.dallator.eop.bean.attribute.MessageDialog;
import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.editor.html.StyleMerger;
import com.dallator.eop.editor.util.ColorParser;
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
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * From this dialog the attributes of a table cell can be changed. Properties which can be set/changed are:
 * <ul>
 *   <li> background color </li>
 *   <li> height (number of pixels/ a percentage)</li> 
 *   <li> alignment (horizontal / vertical) </li>    
 * </ul> 
 **/

public class CellAttributeEditor extends CustomBean {
  /**
   * Right inset after the width and height text fields; cellPadding supplies the other insets of
   * every row built in createMainPanel.
   */
  final int outerPadding = 5;
  final int innerPadding = 3;
  final int cellPadding = 3;

  /**
   * Created by the first execute and kept for later calls, which only rebuild its advanced tab
   * instead of the whole dialog.
   */
  protected CellEditorDialog editorDialog = null;
  /**
   * Holds the most recent validation message; a new MessageDialog replaces it on each failed
   * check.
   */
  protected MessageDialog errorDialog = null;

  /**
   * The foreground color of these checkboxes carries state. execute paints a checkbox gray when
   * its entry exists with a FALSE flag, and the write-back skips any property whose checkbox is
   * still gray. Every item listener repaints its checkbox black on either toggle, so touching a
   * gray checkbox makes its property eligible for write-back.
   */
  JCheckBox heightCheckBox = new JCheckBox();
  JCheckBox widthCheckBox = new JCheckBox();
  JCheckBox backgroundCheckBox = new JCheckBox();
  JCheckBox verticalAlignCheckBox = new JCheckBox();
  JCheckBox horizontalAlignCheckBox = new JCheckBox();
  JCheckBox headerCellCheckBox = new JCheckBox();

  /**
   * Index 0 holds the ON label and stands for "true"; index 1 holds OFF and stands for "false".
   */
  JComboBox headerCellCombo = new JComboBox();
  /**
   * The unit combos hold the localized PC and PX labels. A selection equal to the PC label turns
   * the number into a percentage with a trailing "%".
   */
  JComboBox heightUnitCombo = new JComboBox();

  JComboBox widthUnitCombo = new JComboBox();

  /**
   * Both fields must hold whole numbers, which validateInput checks before acceptance; an empty
   * field means no value.
   */
  JTextField heightField = new JTextField("", 4);
  JTextField widthField = new JTextField("", 4);

  /**
   * Created in execute before the dialog exists, because the dialog constructor attaches listeners
   * to this button and places it in the form.
   */
  ColorButton colorButton = null;
  /**
   * In both alignment combos index 0 is the default entry and maps to a null value. The other
   * indexes follow fixed keyword lists that execute, saveValuesToAttributes and
   * loadValuesFromAttributes all share.
   */
  JComboBox verticalAlignCombo = new JComboBox();
  JComboBox horizontalAlignCombo = new JComboBox();

  /**
   * Built on first use by either color picker listener and reused on later openings. Its
   * construction settings come from chooserProperties, which the dialog constructor creates.
   */
  CustomBean colorChooser = null;
  Hashtable chooserProperties;

  /**
   * Assigned at the start of each execute from the "application" property; the dialog, its layout
   * builders and the color listeners all read it.
   */
  EditorSettings settings;
  /**
   * Shared with the caller and with the advanced panel. Keys such as "height", "width", "valign",
   * "align", "bgcolor" and "style" map to Vectors whose element 0 is the value text or null and
   * whose element 1 is a Boolean flag. The write-back clears a property by storing a null value
   * with Boolean.TRUE.
   */
  Hashtable attributes;
  /**
   * advancedPanel and tabbedPane stay null when the dialog uses the simple layout, and every use
   * checks both first.
   */
  AttributeEditor advancedPanel;
  JTabbedPane tabbedPane;

  /**
   * Parses, merges and subtracts the CSS declarations kept in the "style" entry.
   */
  StyleMerger styleParser = new StyleMerger();
  /**
   * Either color picker listener sets this after the chooser closes, and the background write-back
   * writes a color only when it is true. It is cleared before each show and on each reload of the
   * form from the table.
   */
  boolean backgroundColorChosen = false;
  JButton okButton = null;
  JButton cancelButton = null;

  /**
   * Set only by OK or Enter once validateInput passes; execute returns it.
   */
  boolean accepted = false;
  boolean modified = false;
  /**
   * Taken from settings.isCacheEnabled in the dialog constructor and used to choose between the
   * tabbed and simple layouts.
   */
  boolean advancedEnabled = false;

  /**
   * Removes one declaration from the "style" entry by passing its full text to
   * StyleMerger.subtract. A null result clears the entry to a null value with a TRUE flag, and any
   * other result replaces the text. The entry must already hold two elements, since index 1 is
   * written. When there is no style entry or its text is null, nothing changes.
   */
  void removeStyleProperty(String propertyName) {
    Vector styleAttr = (Vector) attributes.get("style");
    if (styleAttr != null && styleAttr.elementAt(0) != null) {
      String styleText = (String) styleAttr.elementAt(0);
      String updated = styleParser.subtract(styleText, propertyName);
      if (updated == null)
        {
          styleAttr.setElementAt(null, 0);
          styleAttr.setElementAt(Boolean.TRUE, 1);
        } else
          styleAttr.setElementAt(updated, 0);
      attributes.put("style", styleAttr);
    }
  }

  /**
   * Loads the table into the form, shows the modal dialog and, if it was accepted, writes each
   * property back; returns true only when OK or Enter accepted valid input. The properties
   * "application", "langbase", "attributes", "bean" and "frame" must be set before the call.
   * "headercell" is read and may be replaced, and "customcolor" is set on every return.
   */
  @Override
  public boolean execute() 
  {
    // settings must be assigned before the dialog is first constructed, because the constructor
    // reads isCacheEnabled and the core document object from it.
    settings = (EditorSettings) getProperty("application");
    String title = ((LangBase) getProperty("langbase")).getString("CETL");

    attributes = (Hashtable) getProperty("attributes");

    // The color comes from "bgcolor" first and is then replaced by any background-color
    // declaration in "style". With both present, the button shows the style value.
    Color color = null;
    Vector bgAttr = (Vector) attributes.get("bgcolor");
    if (bgAttr != null)
      color = ColorParser.parseColor(((EditorBean) getProperty("bean"))
                                     .escapeText((String) bgAttr .elementAt(0)));
                
    Vector styleAttr = (Vector) attributes.get("style");
    if (styleAttr != null)
      {
        String styleText = (String) styleAttr.elementAt(0);
        if (styleText != null) 
          {
            Map map = styleParser.parseMap(styleText);
            if (map.get("background-color") != null) 
              {
                color = ColorParser.parseColor(((EditorBean) getProperty("bean"))
                                               .escapeText(((String) map.get("background-color")).trim()));
              }
          }
      }

    // This must run before the dialog is created a few steps below, because the constructor
    // registers listeners on the button.
    if (colorButton == null)
      colorButton = new ColorButton(settings);

    colorButton.setColor(color);
    // The picker listeners check for this action command before setting backgroundColorChosen.
    colorButton.setActionCommand ("background-color");

                
    // The background checkbox follows the flag of the "style" entry, not of "bgcolor". With no
    // style entry it starts checked and black, so a newly picked color can be written.
    if (styleAttr != null)
      {
        // The == compares references, so only the Boolean.TRUE constant counts as a set flag. A
        // different Boolean object holding true takes the gray branch.
        if ((Boolean) styleAttr.elementAt(1) == Boolean.TRUE)
          {
            backgroundCheckBox.setSelected(true);
            backgroundCheckBox.setForeground(Color.black);
            colorButton.setEnabled(true);
          }
        else
          {
            backgroundCheckBox.setSelected(false);
            backgroundCheckBox.setForeground(Color.gray);
            colorButton.setEnabled(false);
          }
      }
    else
      {
        backgroundCheckBox.setSelected(true);
        backgroundCheckBox.setForeground(Color.black);
        colorButton.setEnabled(true);
                        
      }

    // A reused dialog keeps its form. When the tabbed layout exists, its advanced tab is rebuilt
    // so that it edits the table passed to this call.
    if (editorDialog == null)
      editorDialog = new CellEditorDialog((Frame) getProperty("frame"), title);
    else if (advancedPanel != null && tabbedPane != null)
      editorDialog.renewAdvancedPanel();

    // Height has three states. An entry with a TRUE flag enables the checkbox and its controls, a
    // FALSE flag grays them out, and no entry leaves them unchecked but black, so checking the box
    // can create an entry.
    Vector heightAttr = (Vector) attributes.get("height");
    String heightValue = null;

    if (heightAttr != null)
      {
        heightValue = ((EditorBean) getProperty("bean")).escapeText((String) heightAttr .elementAt(0));

        if ((Boolean) heightAttr.elementAt(1) == Boolean.TRUE)
          {
            heightCheckBox.setSelected(true);
            heightCheckBox.setForeground(Color.black);
            heightUnitCombo.setEnabled(true);
            heightField.setEnabled(true);
          }
        else
          {
            heightCheckBox.setSelected(false);
            heightCheckBox.setForeground(Color.gray);
            heightUnitCombo.setEnabled(false);
            heightField.setEnabled(false);
          }
      }
    else 
      {
        heightCheckBox.setSelected(false);
        heightCheckBox.setForeground(Color.black);
        heightUnitCombo.setEnabled(false);
        heightField.setEnabled(false);
      }
                
                
    // The combo is editable only while the unit is set, because a non-editable JComboBox ignores
    // setSelectedItem for an item that is not in its list, and createMainPanel may have added only
    // one unit. For example "30%" selects the PC label and shows "30", while "120" selects PX and
    // shows "120".
    heightUnitCombo.setEditable(true);

    if (heightValue == null)
      heightField.setText("");
    else if (heightValue.indexOf("%") == -1)
      {
        heightUnitCombo.setSelectedItem (((LangBase) getProperty("langbase")).getString("PX"));
        heightField.setText(heightValue);
      }
    else
      {
        heightUnitCombo.setSelectedItem (((LangBase) getProperty("langbase")).getString("PC"));
        // Drops the last character, taking the "%" found above to be the final one.
        heightField.setText(heightValue.substring(0, heightValue.length() - 1));
      }
    heightUnitCombo.setEditable(false);

    // Width goes through the same three states as height.
    Vector widthAttr = (Vector) attributes.get("width");
    String widthValue = null;

    if (widthAttr != null) 
      {
        widthValue = ((EditorBean) getProperty("bean")).escapeText((String) widthAttr.elementAt(0));

        if ((Boolean) widthAttr.elementAt(1) == Boolean.TRUE)
          {
            widthCheckBox.setSelected(true);
            widthCheckBox.setForeground(Color.black);
            widthUnitCombo.setEnabled(true);
            widthField.setEnabled(true);
          }
        else
          {
            widthCheckBox.setSelected(false);
            widthCheckBox.setForeground(Color.gray);
            widthUnitCombo.setEnabled(false);
            widthField.setEnabled(false);
          }
      }
    else 
      {
        widthCheckBox.setSelected(false);
        widthCheckBox.setForeground(Color.black);
        widthUnitCombo.setEnabled(false);
        widthField.setEnabled(false);
      }

    if (widthValue == null)
      widthField.setText("");
    else
      {
        // The same editable step as for height, applied only when there is a value to show.
        widthUnitCombo.setEditable(true);

        if (widthValue.indexOf("%") == -1)
          {
            widthUnitCombo.setSelectedItem (((LangBase) getProperty("langbase")).getString("PX"));
            widthField.setText(widthValue);
          }
        else
          {
            widthUnitCombo.setSelectedItem (((LangBase) getProperty("langbase")).getString("PC"));
            widthField.setText(widthValue.substring(0, widthValue.length() - 1));
          }

        widthUnitCombo.setEditable(false);
      }

    // An entry with a TRUE flag selects the index that matches its keyword, and a null value or an
    // unknown keyword falls back to index 0. With no entry the box starts checked and black at
    // index 0, so accepting the dialog writes a new valign entry.
    Vector valignAttr = (Vector) attributes.get("valign");
    if (valignAttr != null) 
      {
        if ((Boolean) valignAttr.elementAt(1) == Boolean.TRUE)
          {
            verticalAlignCheckBox.setSelected(true);
            verticalAlignCheckBox.setForeground(Color.black);
            verticalAlignCombo.setEnabled(true);
            String valign = ((EditorBean) getProperty("bean")).escapeText((String) valignAttr.elementAt(0));

            if (valign == null)
              verticalAlignCombo.setSelectedIndex(0);
            else if (valign.equals("top"))
              verticalAlignCombo.setSelectedIndex(1);
            else if (valign.equals("middle"))
              verticalAlignCombo.setSelectedIndex(2);
            else if (valign.equals("bottom"))
              verticalAlignCombo.setSelectedIndex(3);
            else if (valign.equals("baseline"))
              verticalAlignCombo.setSelectedIndex(4);
            else
              verticalAlignCombo.setSelectedIndex(0);
          }
        else
          {
            verticalAlignCheckBox.setSelected(false);
            verticalAlignCheckBox.setForeground(Color.gray);
            verticalAlignCombo.setEnabled(false);
          }
      }
    else
      {
        verticalAlignCheckBox.setSelected(true);
        verticalAlignCheckBox.setForeground(Color.black);
        verticalAlignCombo.setEnabled(true);
        verticalAlignCombo.setSelectedIndex(0);
      }

    // The same rule as for valign, with "char" added at index 5.
    Vector alignAttr = (Vector) attributes.get("align");
    if (alignAttr != null) 
      {
        if ((Boolean) alignAttr.elementAt(1) == Boolean.TRUE)
          {
            horizontalAlignCheckBox.setSelected(true);
            horizontalAlignCheckBox.setForeground(Color.black);
            horizontalAlignCombo.setEnabled(true);
            String align = ((EditorBean) getProperty("bean")).escapeText((String) alignAttr.elementAt(0));

            if (align == null)
              horizontalAlignCombo.setSelectedIndex(0);
            else if (align.equals("left"))
              horizontalAlignCombo.setSelectedIndex(1);
            else if (align.equals("center"))
              horizontalAlignCombo.setSelectedIndex(2);
            else if (align.equals("right"))
              horizontalAlignCombo.setSelectedIndex(3);
            else if (align.equals("justify"))
              horizontalAlignCombo.setSelectedIndex(4);
            else if (align.equals("char"))
              horizontalAlignCombo.setSelectedIndex(5);
            else
              horizontalAlignCombo.setSelectedIndex(0);
          }
        else
          {
            horizontalAlignCheckBox.setSelected(false);
            horizontalAlignCheckBox.setForeground(Color.gray);
            horizontalAlignCombo.setEnabled(false);
          }
      }
    else
      {
        horizontalAlignCheckBox.setSelected(true);
        horizontalAlignCheckBox.setForeground(Color.black);
        horizontalAlignCombo.setEnabled(true);
        horizontalAlignCombo.setSelectedIndex(0);
      }

    // The header state is a bean property, not part of the attributes table. The text "true"
    // selects ON (index 0) and any other text selects OFF. With no property the box starts checked
    // at OFF, so accepting the dialog writes "false".
    Vector headerCellAttr = (Vector)getProperty("headercell");
    if (headerCellAttr != null) 
      {
        if ((Boolean) headerCellAttr.elementAt(1) == Boolean.TRUE)
          {
            headerCellCheckBox.setSelected(true);
            headerCellCheckBox.setForeground(Color.black);
            headerCellCombo.setEnabled(true);
            if (((String)headerCellAttr.elementAt(0)).equals("true"))
              headerCellCombo.setSelectedIndex(0);
            else
              headerCellCombo.setSelectedIndex(1);
          }
        else
          {
            headerCellCheckBox.setSelected(false);
            headerCellCheckBox.setForeground(Color.gray);
            headerCellCombo.setEnabled(false);
          }
      }
    else
      {
        headerCellCheckBox.setSelected(true);
        headerCellCheckBox.setForeground(Color.black);
        headerCellCombo.setEnabled(true);
        headerCellCombo.setSelectedIndex(1);
      }
                 
    // Both flags are reset before showing, so an OK or a color pick from an earlier run cannot
    // carry over.
    accepted = false;
    backgroundColorChosen = false;
    // The reused dialog is hidden before it is centered over the frame. show then blocks until the
    // modal dialog is disposed by OK, Cancel, Escape or closing the window.
    editorDialog.setVisible(false);
    CustomDialogUtil.centerOnComponent((Frame) getProperty("frame"), editorDialog);
    editorDialog.show();           

    // The write-back runs only after acceptance. Cancel, Escape or closing leaves the table as it
    // is, apart from values already written by tab switches.
    if (accepted == true)
      {
                        
        // A gray checkbox means the entry existed with a FALSE flag and was never toggled, so that
        // property is left unchanged.
        if (heightCheckBox.getForeground() != Color.gray)
          {
            // Unchecking clears an existing entry to a null value with a TRUE flag; when there is
            // no entry, nothing is added.
            if (heightCheckBox.isSelected() == false)
              {
                if ((Vector) attributes.get("height") != null)
                  {
                    Vector attr = (Vector) attributes.get("height");
                    attr.setElementAt(null, 0);
                    attr.setElementAt(Boolean.TRUE, 1);
                  }
              }
            else
              {
                if ((Vector) attributes.get("height") != null)
                  {
                    Vector attr = (Vector) attributes.get("height");

                    // An empty field clears the entry in the same way as unchecking.
                    if (heightField.getText().equals(""))
                      {
                        attr.setElementAt(null, 0);
                        attr.setElementAt(Boolean.TRUE, 1);
                      }
                    else
                      {
                        // The stored value is the field text plus "%" when PC is selected, passed
                        // through the bean's formatText. For example "40" with PC stores
                        // formatText("40%"), and "40" with PX stores formatText("40").
                        attr.setElementAt(((EditorBean) getProperty("bean")).formatText(new String(heightField .getText()
                                                                                 + ((heightUnitCombo. getSelectedItem().equals (((LangBase) getProperty("langbase")).getString("PC") )) == true ? "%": ""))), 0);
                        attr.setElementAt(Boolean.TRUE, 1);
                        attributes.put("height", attr);
                      }
                  }
                else
                  {
                    // A new entry is created only for non-empty text; an empty field with no entry
                    // changes nothing.
                    if (!heightField.getText().equals(""))
                      {
                        Vector attr = new Vector();
                        attr.addElement (((EditorBean) getProperty("bean")) .formatText(new String(heightField .getText()
                                                                                 + ((heightUnitCombo. getSelectedItem().equals (((LangBase) getProperty("langbase")).getString("PC") )) == true ? "%": ""))));
                        attr.addElement(Boolean.TRUE);
                        attributes.put("height", attr);
                      }
                  }
              }
          }
        // Width follows the height write-back step for step, using its own checkbox, field and
        // unit combo.
        if (widthCheckBox.getForeground() != Color.gray)
          {
            if (widthCheckBox.isSelected() == false)
              {
                if ((Vector) attributes.get("width") != null)
                  {
                    Vector attr = (Vector) attributes.get("width");
                    attr.setElementAt(null, 0);
                    attr.setElementAt(Boolean.TRUE, 1);
                  }
              }
            else
              {
                if ((Vector) attributes.get("width") != null)
                  {
                    Vector attr = (Vector) attributes.get("width");
                    if (widthField.getText().equals("")) 
                      {
                        attr.setElementAt(null, 0);
                        attr.setElementAt(Boolean.TRUE, 1);
                      }
                    else
                      {
                        attr.setElementAt(((EditorBean) getProperty("bean"))
                                          .formatText(new String(widthField.getText()
                                                         + ((widthUnitCombo. getSelectedItem().equals(((LangBase) getProperty("langbase")).getString("PC") ) == true ? "%"
                                                             : "")))), 0);
                        attr.setElementAt(Boolean.TRUE, 1);
                        attributes.put("width", attr);
                      }
                  }
                else
                  {
                    if (!widthField.getText().equals("")) 
                      {
                        Vector attr = new Vector();
                        attr.addElement(((EditorBean) getProperty("bean"))
                                        .formatText(new String(widthField.getText()
                                                       + ((widthUnitCombo. getSelectedItem().equals(((LangBase) getProperty("langbase")).getString("PC") ) == true ? "%": "")))));
                        attr.addElement(Boolean.TRUE);
                        attributes.put("width", attr);
                      }
                  }
              }
          }
                        
        // The background is written as a CSS declaration inside "style". The legacy "bgcolor"
        // entry is only ever cleared, never given a new color.
        if (backgroundCheckBox.getForeground() != Color.gray)
          {
            // Clears the background when the box is unchecked, or when a pick left the button
            // without a color. The "bgcolor" entry is replaced only if it exists, and any
            // background-color declaration is removed from "style" by its exact trimmed text.
            if (backgroundCheckBox.isSelected() == false || (colorButton.getColor() == null && backgroundColorChosen == true))
              {
                Vector attr = new Vector();
                attr.addElement(null);
                attr.addElement(Boolean.TRUE);
                if ((Vector) attributes.get("bgcolor") != null)
                  {
                    attributes.put("bgcolor", attr);
                  }
                // Remove from the style element
                if ((Vector) attributes.get("style") != null)
                  {
                    String existingStyle = (String)((Vector)attributes.get("style")).elementAt(0);
                                        
                    if (existingStyle != null)
                      {
                        Map map = styleParser.parseMap(existingStyle);
                                                
                        if (map.get("background-color") != null) 
                          {
                            removeStyleProperty("background-color:" + ((String) map.get("background-color")).trim());
                          }
                      }
                  }
              }
            else if(colorButton.getColor() != null && backgroundColorChosen == true)
              {
                String hexColor = ((EditorBean)getProperty("bean")).formatText(ColorParser.toHexString((Color)colorButton.getColor()));
                                
                Vector attr = (Vector)attributes.get("style");
                Vector newStyleAttr = new Vector();
                if(attr == null)
                  {
                    newStyleAttr.addElement("background-color:" + hexColor);
                    newStyleAttr.addElement(Boolean.TRUE);
                    // A clone is stored because newStyleAttr is reused below for "bgcolor" and
                    // overwritten with null; storing the same Vector would clear the style entry
                    // as well.
                    attributes.put("style", newStyleAttr.clone());
                  }
                else
                  {
                    String oldStyle = (String)attr.elementAt(0);
                    newStyleAttr.addElement(styleParser.merge(oldStyle, "background-color:" + hexColor));
                    newStyleAttr.addElement(Boolean.TRUE);
                    attributes.put("style", newStyleAttr.clone());
                  }

                // When "bgcolor" is also present it is cleared, so only the style declaration
                // carries the color.
                if (attributes.get("bgcolor")!= null) 
                  {
                    newStyleAttr.setElementAt(null, 0);
                    newStyleAttr.setElementAt(Boolean.TRUE, 1);
                    attributes.put("bgcolor", newStyleAttr);
                  }
                                
              }       
          }


        // Unchecking clears an existing entry. A checked box always writes a new entry from the
        // combo index, and index 0 leaves the text null, so formatText(null) is stored.
        if (verticalAlignCheckBox.getForeground() != Color.gray)
          {
            if (verticalAlignCheckBox.isSelected() == false)
              {
                if (valignAttr != null) 
                  {
                    valignAttr.setElementAt (null, 0);
                    valignAttr .setElementAt(Boolean.TRUE, 1);
                    attributes.put("valign", valignAttr);
                  }
              }
            else
              {
                String valignText = null;
                // The index-to-keyword order matches the labels added in createMainPanel: DFL,
                // TOP, MDL, BTM, BLN.
                switch (verticalAlignCombo.getSelectedIndex()) 
                  {
                  case 0:
                    break;
                  case 1:
                    valignText = new String("top");
                    break;
                  case 2:
                    valignText = new String("middle");
                    break;
                  case 3:
                    valignText = new String("bottom");
                    break;
                  case 4:
                    valignText = new String("baseline");
                    break;
                  }
                Vector attr = new Vector();
                attr.addElement(((EditorBean) getProperty("bean")).formatText(valignText));
                attr.addElement(Boolean.TRUE);
                attributes.put("valign", attr);
              }
          }

        if (horizontalAlignCheckBox.getForeground() != Color.gray)
          {
            if (horizontalAlignCheckBox.isSelected() == false)
              {
                if (alignAttr != null) 
                  {
                    alignAttr.setElementAt(null, 0);
                    alignAttr.setElementAt(Boolean.TRUE, 1);
                    attributes.put("align", alignAttr);
                  }
              }
            else
              {
                String alignText = null;
                // The order matches the labels DFL, LFT, CTR, RGT, ALIGNJUSTIFY and char added in
                // createMainPanel.
                switch (horizontalAlignCombo.getSelectedIndex()) 
                  {
                  case 0:
                    break;
                  case 1:
                    alignText = new String("left");
                    break;
                  case 2:
                    alignText = new String("center");
                    break;
                  case 3:
                    alignText = new String("right");
                    break;
                  case 4:
                    alignText = new String("justify");
                    break;
                  case 5:
                    alignText = new String("char");
                    break;
                  }
                Vector attr = new Vector();
                attr.addElement(((EditorBean) getProperty("bean")).formatText(alignText));
                attr.addElement(Boolean.TRUE);
                attributes.put("align", attr);
              }
          }
        // The header flag is written with setProperty rather than into the attributes table, so
        // the caller reads the result from "headercell".
        if (headerCellCheckBox.getForeground() != Color.gray)
          {
            if (headerCellCheckBox.isSelected() == false)
              {
                if (headerCellAttr != null)
                  {
                    headerCellAttr.setElementAt(null, 0);
                    headerCellAttr .setElementAt(Boolean.TRUE, 1);
                    setProperty("headercell", headerCellAttr);
                  }
              }
            else
              {
                String headerText = null;
                // Index 0 (ON) yields "true" and index 1 (OFF) yields "false".
                switch (headerCellCombo.getSelectedIndex()) 
                  {
                  case 0:
                    headerText = "true";
                    break;
                  case 1:
                    headerText = "false";
                    break;
                  }
                Vector attr = new Vector();
                attr.addElement(headerText);
                attr.addElement(Boolean.TRUE);
                setProperty("headercell", attr);
              }
          }
                        
      }
    // Set on every return, whether accepted or not, so the caller receives any custom colors that
    // the chooser changed.
    setProperty("customcolor", settings.getTemplates());
    return accepted;

  }
        
  /**
   * Modal dialog that holds the form. It is also the action listener for OK and Cancel and the key
   * listener for most controls, so Enter and Escape work wherever the focus is. It reads and
   * writes the outer class's fields directly, so execute must already have set settings,
   * attributes and colorButton.
   */
  class CellEditorDialog extends JDialog implements ActionListener, KeyListener 
  {

    CellEditorDialog(Frame frame, String title) 
    {
      // The true argument makes the dialog modal, which is what lets execute block on show and
      // read the result afterwards.
      super(frame, title, true);
      // Recreated with each new dialog and handed to createColorChooserDialog when the chooser is
      // first built.
      chooserProperties = new Hashtable();
      addWindowListener(new WindowAdapter() 
        {
          public void windowClosing(WindowEvent e) 
            {
              // Closing the window only disposes the dialog, so accepted stays false and nothing
              // is written back.
              dispose();
            }
        });
      // The listener is registered on each control because key events go to the component that has
      // focus, not to the dialog.
      addKeyListener(this);
      // Each label is padded with three spaces on both sides; actionPerformed trims the command
      // and the label before comparing them.
      okButton = new JButton(
                             "   " +
                             ((LangBase) getProperty("langbase"))
                             .getString("BTN_OK") + "   ");
      cancelButton = new JButton(
                                 "   " +
                                 ((LangBase) getProperty("langbase"))
                                 .getString("BTN_CANCEL") + "   ");
      okButton.addActionListener(this);
      cancelButton.addActionListener(this);

      okButton.addKeyListener(this);
      cancelButton.addKeyListener(this);
      heightField.addKeyListener(this);
      widthField.addKeyListener(this);
      heightUnitCombo.addKeyListener(this);
      widthUnitCombo.addKeyListener(this);
      verticalAlignCombo.addKeyListener(this);
      horizontalAlignCombo.addKeyListener(this);
      headerCellCombo.addKeyListener(this);
      backgroundCheckBox.addKeyListener(this);
      heightCheckBox.addKeyListener(this);
      verticalAlignCheckBox.addKeyListener(this);
      horizontalAlignCheckBox.addKeyListener(this);
      widthCheckBox.addKeyListener(this);
      // Both mouse release and Enter or Space on the button open the color chooser. The button is
      // not registered with this dialog's key listener, so Enter on it opens the chooser instead
      // of accepting the dialog.
      colorButton.addMouseListener(new ColorPickerMouseListener(colorButton));
      colorButton.addKeyListener(new ColorPickerKeyListener(colorButton));

        
      // Each item listener paints its checkbox black on either state and enables the matching
      // controls only when it is selected. After any toggle the property is therefore no longer
      // skipped as gray.
      backgroundCheckBox.addItemListener(new ItemListener() 
        {
          public void itemStateChanged(ItemEvent e) 
            {
              if (e.getStateChange() == ItemEvent.SELECTED) 
                {
                  backgroundCheckBox.setForeground(Color.black);
                  colorButton.setEnabled(true);
                }
              else 
                {
                  backgroundCheckBox.setForeground(Color.black);
                  colorButton.setEnabled(false);
                }
              colorButton.repaint();
            }
        });

      heightCheckBox.addItemListener(new ItemListener() 
        {
          public void itemStateChanged(ItemEvent e) 
            {
              if (e.getStateChange() == ItemEvent.SELECTED) 
                {
                  heightCheckBox.setForeground (Color.black);
                  heightField.setEnabled(true);
                  heightUnitCombo.setEnabled(true);
                }
              else 
                {
                  heightCheckBox.setForeground(Color.black);
                  heightField.setEnabled(false);
                  heightUnitCombo.setEnabled(false);
                }
            }
        });

      widthCheckBox.addItemListener(new ItemListener() 
        {
          public void itemStateChanged(ItemEvent e) 
            {
              if (e.getStateChange() == ItemEvent.SELECTED) 
                {
                  widthCheckBox.setForeground(Color.black);
                  widthField.setEnabled(true);
                  widthUnitCombo.setEnabled(true);
                }
              else 
                {
                  widthCheckBox.setForeground(Color.black);
                  widthField.setEnabled(false);
                  widthUnitCombo.setEnabled(false);
                }
            }
        });

      verticalAlignCheckBox.addItemListener(new ItemListener() 
        {
          public void itemStateChanged(ItemEvent e) 
            {
              if (e.getStateChange() == ItemEvent.SELECTED) 
                {
                  verticalAlignCheckBox.setForeground(Color.black);
                  verticalAlignCombo.setEnabled(true);
                }
              else 
                {
                  verticalAlignCheckBox.setForeground(Color.black);
                  verticalAlignCombo.setEnabled(false);
                }
            }
        });

      horizontalAlignCheckBox.addItemListener(new ItemListener() 
        {
          public void itemStateChanged(ItemEvent e) 
            {
              if (e.getStateChange() == ItemEvent.SELECTED) 
                {
                  horizontalAlignCheckBox.setForeground(Color.black);
                  horizontalAlignCombo.setEnabled(true);
                }
              else 
                {
                  horizontalAlignCheckBox.setForeground(Color.black);
                  horizontalAlignCombo.setEnabled(false);
                }
            }
        });
      headerCellCheckBox.addItemListener(new ItemListener() 
        {
          public void itemStateChanged(ItemEvent e) 
            {
              if (e.getStateChange() == ItemEvent.SELECTED) 
                {
                  headerCellCheckBox.setForeground(Color.black);
                  headerCellCombo.setEnabled(true);
                }
              else 
                {
                  headerCellCheckBox.setForeground(Color.black);
                  headerCellCombo.setEnabled(false);
                }
            }
        });

      advancedEnabled = settings.isCacheEnabled();
      boolean displayFlag = null != settings.getCore().getDocumentObject();

      // The advanced tab is built only when isCacheEnabled is true and no DTD object is loaded.
      // If building it throws, the simple layout is used instead. The OK and Enter paths check
      // both advancedPanel and tabbedPane, so either may be left null.
      if (advancedEnabled && !displayFlag)
        {
          try
            {
              buildAdvancedLayout();
            }
          catch (Exception e)
            {
              // The failure is printed and the dialog carries on with the plain form, so only the
              // tabbed view is lost.
              System.out.println("DTD is null, cannot create AdvanceDialog");
              e.printStackTrace();
              buildSimpleLayout();                    
            }
        }
      else
        {
          buildSimpleLayout();
        }
      // pack sizes the dialog to whichever layout was built, and resizing is then turned off.
      pack();
      setResizable(false);
    }

    /**
     * Places the form in the center and the buttons at the bottom, with no tabs.
     */
    private void buildSimpleLayout ()
    {
      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(createMainPanel(), BorderLayout.CENTER);
      getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
    }

    /**
     * Rebuilds tab 1 for the current attributes table and cell type. The tag is "th" when the
     * "headercell" text is "true", "td" for any other text, and null when the property is absent.
     * The new panel takes tab 0's preferred size, so the dialog keeps its packed size.
     */
    private void renewAdvancedPanel()
    {
      String cellTag = null;
      if (getProperty("headercell") != null)
        if (((String)((Vector)getProperty("headercell")).elementAt(0)).equals("true"))
          cellTag = "th";
        else
          cellTag = "td";
      advancedPanel = new AttributeEditor(settings, attributes, cellTag);
      advancedPanel.setPreferredSize(tabbedPane.getComponentAt(0).getPreferredSize());
      advancedPanel.addKeyListener(this);
      tabbedPane.setComponentAt(1, advancedPanel);
    }

    /**
     * Tab 0 holds the standard form and tab 1 holds an AttributeEditor over the same table; the
     * TabChangeListener keeps the two in step. tabbedPane is assigned before the editor is built,
     * so a failure there can leave tabbedPane set while advancedPanel is still null.
     */
    private void buildAdvancedLayout()
    {
      JPanel panel = createMainPanel();

      tabbedPane = new JTabbedPane (JTabbedPane.BOTTOM);
      String cellTag = null;
                
      if (getProperty("headercell") != null)
        if (((String)((Vector)getProperty("headercell")).elementAt(0)).equals("true"))
          cellTag = "th";
        else
          cellTag = "td";

      advancedPanel = new AttributeEditor(settings, attributes, cellTag);
      tabbedPane.addTab(((LangBase)getProperty("langbase")).getString("STD_PNL"), panel);
      tabbedPane.addTab(((LangBase)getProperty("langbase")).getString("ADV_PNL"), advancedPanel);
      // Both tabs share the standard form's preferred size, so switching tabs does not resize the
      // content.
      advancedPanel.setPreferredSize(panel.getPreferredSize());
      tabbedPane.addChangeListener(new TabChangeListener(this));
			
      getContentPane().add(tabbedPane, BorderLayout.CENTER);
      getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
      tabbedPane.addKeyListener(this);
      advancedPanel.addKeyListener(this);
			
      // Focus starts in the width field instead of the first component in the tabbed pane's order.
      setFocusTraversalPolicy(new DefaultFocusTraversalPolicy()
        {
          public Component getDefaultComponent(Container container)
          {
            return widthField;
          }

          public Component getFirstComponent(Container container) 
            {
              return widthField;
            }
        });
    }
			

    /**
     * Fills the combos and lays out one GridBag row per property: a checkbox, then either a field
     * and a unit combo or a single combo. One GridBagConstraints object is reused, so each row
     * resets the gridwidth, weightx, fill and insets that the previous row changed, and REMAINDER
     * ends each row.
     */
    JPanel createMainPanel() 
    {
      JPanel panel = new JPanel();

      // The combos are outer-class fields that outlive any one dialog, so clearing them first
      // stops entries from being added twice when they are filled again.
      heightUnitCombo.removeAllItems();
      widthUnitCombo.removeAllItems();
      verticalAlignCombo.removeAllItems();
      horizontalAlignCombo.removeAllItems();
      headerCellCombo.removeAllItems();

      // A non-empty table-cell setting limits height to one unit: "percent" gives only PC and
      // anything else gives only PX. An empty setting offers PC and then PX. In both cases index 0
      // is the default unit for new values.
      if (settings.getTableCellAlign().length() > 0) 
        {
          if (settings.getTableCellAlign().equals("percent"))
            heightUnitCombo.addItem(((LangBase) getProperty("langbase")).getString("PC"));
          else
            heightUnitCombo.addItem(((LangBase) getProperty("langbase")).getString("PX"));

        }
      else 
        {
          heightUnitCombo.addItem(((LangBase) getProperty("langbase")).getString("PC"));
          heightUnitCombo.addItem(((LangBase) getProperty("langbase")).getString("PX"));
        }
      heightUnitCombo.setSelectedIndex(0);

      // Width uses the table-row setting with the same rule.
      if (settings.getTableRowAlign().length() > 0) 
        {
          if (settings.getTableRowAlign().equals("percent"))
            widthUnitCombo.addItem(((LangBase) getProperty("langbase")).getString("PC"));
          else
            widthUnitCombo.addItem(((LangBase) getProperty("langbase")).getString("PX"));
        }
      else 
        {
          widthUnitCombo.addItem(((LangBase) getProperty("langbase")).getString("PC"));
          widthUnitCombo.addItem(((LangBase) getProperty("langbase")).getString("PX"));
        }
      widthUnitCombo.setSelectedIndex(0);

      // The label order here fixes the index-to-keyword mapping that execute,
      // saveValuesToAttributes and loadValuesFromAttributes rely on.
      verticalAlignCombo.addItem(((LangBase) getProperty("langbase")).getString("DFL"));
      verticalAlignCombo.addItem(((LangBase) getProperty("langbase")).getString("TOP"));
      verticalAlignCombo.addItem(((LangBase) getProperty("langbase")).getString("MDL"));
      verticalAlignCombo.addItem(((LangBase) getProperty("langbase")).getString("BTM"));
      verticalAlignCombo.addItem(((LangBase) getProperty("langbase")).getString("BLN"));
      verticalAlignCombo.setSelectedIndex(0);

      horizontalAlignCombo.addItem(((LangBase) getProperty("langbase")).getString("DFL"));
      horizontalAlignCombo.addItem(((LangBase) getProperty("langbase")).getString("LFT"));
      horizontalAlignCombo.addItem(((LangBase) getProperty("langbase")).getString("CTR"));
      horizontalAlignCombo.addItem(((LangBase) getProperty("langbase")).getString("RGT"));
      horizontalAlignCombo.addItem(((LangBase) getProperty("langbase")).getString("ALIGNJUSTIFY"));
      horizontalAlignCombo.addItem(((LangBase) getProperty("langbase")).getString("char"));
      horizontalAlignCombo.setSelectedIndex(0);

      headerCellCombo.addItem(((LangBase) getProperty("langbase")).getString("ON"));
      headerCellCombo.addItem(((LangBase) getProperty("langbase")).getString("OFF"));
      headerCellCombo.setSelectedIndex(0);
	    

      GridBagLayout layout = new GridBagLayout();
      GridBagConstraints constraints = new GridBagConstraints();
      panel.setLayout(layout);

      heightCheckBox.setText(((LangBase) getProperty("langbase")).getString("CEH"));
      widthCheckBox .setText(((LangBase) getProperty("langbase")).getString("CEW"));
      constraints.anchor = GridBagConstraints.WEST;
      constraints.insets = new Insets(cellPadding, cellPadding, cellPadding, 0);
      layout.setConstraints(heightCheckBox, constraints);
      panel.add(heightCheckBox);
      // Only the text field gets horizontal weight and fill, so extra width goes to it and not to
      // the checkbox or combo.
      constraints.weightx = 1;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.insets = new Insets(cellPadding, 0, cellPadding, outerPadding);
      layout.setConstraints(heightField, constraints);
      panel.add(heightField);
      constraints.weightx = 0;
      constraints.fill = GridBagConstraints.NONE;
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      constraints.insets = new Insets(cellPadding, 0, cellPadding, 0);
      layout.setConstraints(heightUnitCombo, constraints);
      panel.add(heightUnitCombo);
	
      constraints.gridwidth = 1;
      constraints.weightx = 0;
      constraints.anchor = GridBagConstraints.WEST;
      constraints.insets = new Insets(cellPadding, cellPadding, cellPadding, 0);
      layout.setConstraints(widthCheckBox, constraints);
      panel.add(widthCheckBox);
      constraints.weightx = 1;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.insets = new Insets(cellPadding, 0, cellPadding, outerPadding);
      layout.setConstraints(widthField, constraints);
      panel.add(widthField);
      constraints.weightx = 0;
      constraints.fill = GridBagConstraints.NONE;
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      constraints.insets = new Insets(cellPadding, 0, cellPadding, 0);
      layout.setConstraints(widthUnitCombo, constraints);
      panel.add(widthUnitCombo);
	
      constraints.gridwidth = 1;
      constraints.weightx = 0;
      verticalAlignCheckBox.setText(((LangBase) getProperty("langbase")).getString("VAL"));
      constraints.insets = new Insets(cellPadding, cellPadding, cellPadding, 0);
      layout.setConstraints(verticalAlignCheckBox, constraints);
      panel.add(verticalAlignCheckBox);
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      constraints.weightx = 1;
      constraints.insets = new Insets(cellPadding, 0, cellPadding, 0);
      layout.setConstraints(verticalAlignCombo, constraints);
      panel.add(verticalAlignCombo);

      constraints.gridwidth = 1;
      constraints.weightx = 0;
      horizontalAlignCheckBox.setText(((LangBase)getProperty ("langbase")).getString("IMG_ALIGNMENT"));
      constraints.insets = new Insets (cellPadding, cellPadding, cellPadding, 0);
      layout.setConstraints(horizontalAlignCheckBox, constraints);
      panel.add(horizontalAlignCheckBox);
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      constraints.weightx = 1;
      constraints.insets = new Insets(cellPadding, 0, cellPadding, 0);
      layout.setConstraints(horizontalAlignCombo, constraints);
      panel.add(horizontalAlignCombo);

	    
      constraints.gridwidth = 1;
      constraints.weightx = 0;
      backgroundCheckBox.setText(((LangBase)getProperty ("langbase")).getString("CECL"));
      constraints.insets = new Insets(cellPadding, cellPadding, cellPadding, 0);
      layout.setConstraints(backgroundCheckBox, constraints);
      panel.add(backgroundCheckBox);

      // The color button sits in a left-aligned flow panel, so it keeps its preferred size while
      // the cell around it stretches.
      FlowLayout layout1 = new FlowLayout(FlowLayout.LEFT);
      layout1.setHgap(5);
      layout1.setVgap(0);

      JPanel panel1 = new JPanel(layout1);
      panel1.add(colorButton);
		
      constraints.insets = new Insets(cellPadding, 0, 0, 0);
      constraints.weightx = 1;
      // This row gets vertical weight and fills both ways. weighty is not reset afterwards, so the
      // header-cell row that follows gets the same vertical weight.
      constraints.weighty = 400;
      constraints.fill = GridBagConstraints.BOTH;
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      layout.setConstraints(panel1, constraints);
      panel.add(panel1);

      headerCellCheckBox.setText(((LangBase) getProperty("langbase")).getString("THCELL"));
      constraints.gridwidth = 1;
      constraints.weightx = 0;
      constraints.insets = new Insets(cellPadding, cellPadding, cellPadding, 0);
      layout.setConstraints(headerCellCheckBox, constraints);
      panel.add(headerCellCheckBox);
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      constraints.weightx = 1;
      constraints.insets = new Insets(cellPadding, 0, cellPadding, 0);
      layout.setConstraints(headerCellCombo, constraints);
      panel.add(headerCellCombo);


      return panel;
    }

    /**
     * Holds OK and then Cancel in a default flow layout.
     */
    JPanel createButtonPanel() 
    {
      JPanel panel = new JPanel();

      panel.add(okButton);
      panel.add(cancelButton);
      return panel;
    }

    /**
     * Empty fields pass. Otherwise the text must parse with Integer.valueOf; a percentage must lie
     * between 0 and 100 inclusive, and a pixel value must be zero or more. For example "150" fails
     * with PC but passes with PX, and "12.5" fails with either unit. The first failure shows its
     * message and returns false, so only one error appears at a time.
     */
    private boolean validateInput()
    {
      if (!(heightField.getText().equals("")))
        {
          Integer integer;

          try
            {      
              integer = Integer.valueOf(heightField.getText());
            }
          catch( NumberFormatException e )
            {
              errorDialog = new MessageDialog((EditorSettings)getProperty("application"),
                                              ((LangBase) getProperty("langbase"))
                                              .getString("WTL"),
                                              
                                              ((LangBase) getProperty("langbase"))
                                              .getString("HV"));
              errorDialog.show();
              return false;
            }

          // The unit is found by comparing the selected item with the localized PC label; any
          // other item is treated as pixels.
          if (heightUnitCombo.getSelectedItem().equals(((LangBase) getProperty("langbase"))
                                                        .getString("PC"))) 
            {
              if (integer.intValue() > 100 || integer.intValue() < 0)
                {

                  errorDialog = new MessageDialog((EditorSettings)getProperty("application"),
                                                  ((LangBase) getProperty("langbase"))
                                                  .getString("WTL"),
                                                  ((LangBase) getProperty("langbase"))
                                                  .getString("HLIP"));
                  errorDialog.show();
                  return false;
                }
            }
          else 
            {
              if (integer.intValue() < 0)
                {
                  errorDialog = new MessageDialog((EditorSettings)getProperty("application"),
                                                  ((LangBase) getProperty("langbase"))
                                                  .getString("WTL"),
                                                  ((LangBase) getProperty("langbase"))
                                                  .getString("HP"));
                  errorDialog.show();
                  return false;
                }
            }
        }
      if (!(widthField.getText().equals("")))
        {
          Integer integer;

          try
            {      
              integer = Integer.valueOf(widthField.getText());
            }
          catch( NumberFormatException e )
            {
              errorDialog = new MessageDialog((EditorSettings)getProperty("application"),
                                              ((LangBase) getProperty("langbase"))
                                              .getString("WTL"),
                                              
                                              ((LangBase) getProperty("langbase"))
                                              .getString("WV"));
              errorDialog.show();
              return false;
            }

          if (widthUnitCombo.getSelectedItem().equals(((LangBase) getProperty("langbase"))
                                                       .getString("PC"))) 
            {
              if (integer.intValue() > 100 || integer.intValue() < 0)
                {

                  errorDialog = new MessageDialog((EditorSettings)getProperty("application"),
                                                  ((LangBase) getProperty("langbase"))
                                                  .getString("WTL"),
                                                  ((LangBase) getProperty("langbase"))
                                                  .getString("WLIP"));
                  errorDialog.show();
                  return false;
                }
            }
          else 
            {
              if (integer.intValue() < 0)
                {
                  errorDialog = new MessageDialog((EditorSettings)getProperty("application"),
                                                  ((LangBase) getProperty("langbase"))
                                                  .getString("WTL"),
                                                  ((LangBase) getProperty("langbase"))
                                                  .getString("WP"));
                  errorDialog.show();
                  return false;
                }
            }
        }
      return true;
    }


    /**
     * Compares the trimmed command with the trimmed OK and Cancel labels, ignoring case. On OK
     * from the advanced tab, the panel first finishes editing and its values are copied into the
     * form, so validation and write-back see them. When validation fails, the dialog stays open
     * and accepted stays false.
     */
    public void actionPerformed(ActionEvent event) 
    {
      String command = new String(event.getActionCommand()).trim();
      String okLabel = new String(((LangBase) getProperty ("langbase")).getString("BTN_OK"));
      String cancelLabel = new String(((LangBase) getProperty("langbase")).getString("BTN_CANCEL"));
      String okTrimmed = okLabel.trim();
      String cancelTrimmed = cancelLabel.trim();

      if (command.equalsIgnoreCase(okTrimmed))
        {
          if(advancedPanel != null && tabbedPane != null && tabbedPane.getSelectedIndex() != 0)
            {
              advancedPanel.stopEditing();
              loadValuesFromAttributes();
            }
          if (validateInput())
            {
              accepted = true;
              dispose();
            }
          // Stores the chooser's colors as the "celldlgbgcolor" preference, whether or not
          // validation passed. Any exception is discarded; for example, when no chooser has been
          // created yet, the cast yields null and the call throws, so the preference is left
          // unchanged.
          try
            {
              settings.getPreferences().setProperty("celldlgbgcolor",
                                        ((ColorChooserBean)colorChooser).formatColors (((ColorChooserBean)colorChooser).selectedColors));
              settings.applyCurrentPreferences();
            }
          catch (Exception e)
            {
            }

        }
      else if (command.equalsIgnoreCase(cancelTrimmed))
        {
          dispose();
        }
    }

    /**
     * Escape always cancels. Enter on the Cancel button cancels, and Enter anywhere else takes the
     * same path as OK, including the copy from the advanced tab and the preference update.
     */
    public void keyPressed(KeyEvent event)
    {
      if (event.getKeyCode() == KeyEvent.VK_ESCAPE)
        dispose();
      else if (event.getKeyCode() == KeyEvent.VK_ENTER) 
        {
          if(event.getComponent().equals(cancelButton))
            dispose();
          else  
            {
              if(advancedPanel != null && tabbedPane != null && tabbedPane.getSelectedIndex() != 0)
                {
                  advancedPanel.stopEditing();
                  loadValuesFromAttributes();

                }
              if (validateInput())
                {
                  accepted = true;
                  dispose();
                }
              try
                {
                  settings.getPreferences().setProperty("celldlgbgcolor",
                                            ((ColorChooserBean)colorChooser).formatColors (((ColorChooserBean)colorChooser).selectedColors));
                  settings.applyCurrentPreferences();
                }
              catch (Exception e)
                {
                }
            }
	    
        }
    }

    /**
     * No-op methods that the KeyListener interface requires.
     */
    public void keyReleased(KeyEvent e) {}

    public void keyTyped(KeyEvent e) {}

    /**
     * Moving to tab 0 finishes editing in the advanced panel and reloads the form from the table.
     * Moving to tab 1 writes the form into the table first.
     */
    class TabChangeListener implements ChangeListener
    {
      private CellEditorDialog dialog;

      TabChangeListener(CellEditorDialog dialog)
      {
        this.dialog = dialog;
      }

      public void stateChanged(ChangeEvent event)
      {
        JTabbedPane tabbedPane = (JTabbedPane) event.getSource();

        int selIndex = tabbedPane.getSelectedIndex();
        if(selIndex == 0)
          {
            advancedPanel.stopEditing();
            dialog.loadValuesFromAttributes();
          }
        else
          {
            dialog.saveValuesToAttributes();

          }
      }
    }
    /**
     * Writes only the properties whose box is checked and that have a value; it never removes
     * entries. Text is stored as typed, without formatText, so "40" with PC becomes "40%". An
     * alignment at index 0 is skipped, and the background is written only when buildStyleValue
     * returns text.
     */
    void saveValuesToAttributes()
    {
      if(attributes == null)
        return;
      if(widthCheckBox.isSelected() && !widthField.getText().equalsIgnoreCase(""))
	{
	  Vector attr = new Vector();
	  if (widthUnitCombo.getSelectedItem().equals(((LangBase) getProperty("langbase")).getString("PC")))
	    {
	      attr.add(widthField.getText() + "%");
	      attr.add(Boolean.TRUE);
	      attributes.put("width", attr);
	    }
	  else
	    {
	      attr.add(widthField.getText());
	      attr.add(Boolean.TRUE);
	      attributes.put("width", attr);
	    }
	}
      if(heightCheckBox.isSelected() && !heightField.getText().equalsIgnoreCase(""))
	{
	  Vector attr = new Vector();
	  if (heightUnitCombo.getSelectedItem().equals(((LangBase) getProperty("langbase")).getString("PC")))
	    {
	      attr.add(heightField.getText() + "%");
	      attr.add(Boolean.TRUE);
	      attributes.put("height", attr);
	    }
	  else
	    {
	      attr.add(heightField.getText());
	      attr.add(Boolean.TRUE);
	      attributes.put("height", attr);
	    }
	}

      if(verticalAlignCheckBox.isSelected() && verticalAlignCombo.getSelectedIndex() != 0)
	{
	  Vector attr = new Vector();
	  // Index 0 is excluded above; the null in the first slot only keeps the array positions
	  // aligned with the combo indexes.
	  attr.add(new String[] {null, "top", "middle", "bottom", "baseline"}[verticalAlignCombo.getSelectedIndex()]);
	  attr.add(Boolean.TRUE);
	  attributes.put("valign", attr);
	}
      if(horizontalAlignCheckBox.isSelected() && horizontalAlignCombo.getSelectedIndex() != 0)
	{
	  Vector attr = new Vector();
	  attr.add(new String[] {null, "left", "center", "right", "justify", "char"}[horizontalAlignCombo.getSelectedIndex()]);
	  attr.add(Boolean.TRUE);
	  attributes.put("align", attr);
	}

      if(backgroundCheckBox.isSelected())
        {
          String styleText = buildStyleValue();

          if(styleText != null)
            {
              Vector attr = new Vector();
                        
              attr.add(styleText);
              attr.add(Boolean.TRUE);
              attributes.put("style", attr); 
            }
        }   
    }

    /**
     * Copies the table back into the form. Each entry found gets its box checked and its flag
     * forced to TRUE, so execute's write-back treats it as edited. Checking a box that was
     * unchecked and gray fires its item listener, which paints it black. A missing width or height
     * clears the field and the box, while a missing valign or align leaves those controls as they
     * were.
     */
    void loadValuesFromAttributes()
    {
      if(attributes == null)
        return;					
      String value = null;
                
      if(attributes.get("width") != null)
        {
	  widthCheckBox.setSelected(true);
	  // The editable step lets setSelectedItem pick a unit that the combo may not list, as in
	  // execute.
	  widthUnitCombo.setEditable(true);
				
	  if (((String)((Vector)attributes.get("width")).elementAt(0)).indexOf("%") == -1)
	    {
	      widthUnitCombo.setSelectedItem (((LangBase)getProperty("langbase")).getString("PX"));
	      widthField.setText ((String)((Vector)attributes.get("width")).elementAt(0));
	    }
	  else
	    {
	      widthUnitCombo.setSelectedItem (((LangBase)getProperty("langbase")).getString("PC"));
	      String widthValue = (String)((Vector)attributes.get("width")).elementAt(0);
	      widthField.setText(widthValue.substring(0, widthValue.length() - 1));
	    }
	  widthUnitCombo.setEditable(false);
	  widthField.setEnabled(true);
	  ((Vector)attributes.get("width")).setElementAt(Boolean.TRUE, 1);
        }
      else
        {
	  widthField.setText("");
	  widthCheckBox.setSelected(false);
        }
      if(attributes.get("height") != null)
        {
	  heightCheckBox.setSelected(true);
	  heightUnitCombo.setEditable(true);
	  if (((String)((Vector)attributes.get("height")).elementAt(0)).indexOf("%") == -1)
	    {
	      heightUnitCombo.setSelectedItem (((LangBase)getProperty("langbase")).getString("PX"));
	      heightField.setText ((String)((Vector)attributes.get("height")).elementAt(0));
	    }
	  else
	    {
	      heightUnitCombo.setSelectedItem (((LangBase)getProperty("langbase")).getString("PC"));
	      String heightValue = (String)((Vector)attributes.get("height")).elementAt(0);
	      heightField.setText(heightValue.substring(0, heightValue.length() - 1));
	    }
	  heightUnitCombo.setEditable(false);
	  heightField.setEnabled(true);
	  ((Vector)attributes.get("height")).setElementAt(Boolean.TRUE, 1);
        }
      else
        {
	  heightField.setText("");
	  heightCheckBox.setSelected(false);

        }
      if(attributes.get("valign") != null)
        {
	  verticalAlignCheckBox.setSelected(true);
	  value = (String)((Vector)attributes.get("valign")).elementAt(0);
	  if (value == null)
	    verticalAlignCombo.setSelectedIndex(0);
	  else if (value.equals("top"))
	    verticalAlignCombo.setSelectedIndex(1);
	  else if (value.equals("middle"))
	    verticalAlignCombo.setSelectedIndex(2);
	  else if (value.equals("bottom"))
	    verticalAlignCombo.setSelectedIndex(3);
	  else if (value.equals("baseline"))
	    verticalAlignCombo.setSelectedIndex(4);
	  else
	    verticalAlignCombo.setSelectedIndex(0);
				
	  verticalAlignCombo.setEnabled(true);
	  ((Vector)attributes.get("valign")).setElementAt(Boolean.TRUE, 1);
        }
      if(attributes.get("align") != null)
        {
	  horizontalAlignCheckBox.setSelected(true);
	  value = (String)((Vector)attributes.get("align")).elementAt(0);
	  System.out.println(value);
	  if (value == null)
	    horizontalAlignCombo.setSelectedIndex(0);
	  else if (value.equals("left"))
	    horizontalAlignCombo.setSelectedIndex(1);
	  else if (value.equals("center"))
	    horizontalAlignCombo.setSelectedIndex(2);
	  else if (value.equals("right"))
	    horizontalAlignCombo.setSelectedIndex(3);
	  else if (value.equals("justify"))
	    horizontalAlignCombo.setSelectedIndex(4);
	  else if (value.equals("char"))
	    horizontalAlignCombo.setSelectedIndex(5);
	  else
	    horizontalAlignCombo.setSelectedIndex(0);
				
	  horizontalAlignCombo.setEnabled(true);
	  ((Vector)attributes.get("align")).setElementAt(Boolean.TRUE, 1);
        }

      // "bgcolor" is applied first and the style's background-color after it, so the style value
      // wins when both exist. Unlike "bgcolor", the style value is not passed through escapeText.
      if(attributes.get("bgcolor") != null)
        {
	  backgroundCheckBox.setSelected(true);
	  colorButton.setColor(ColorParser.parseColor(((EditorBean) getProperty("bean"))
                                                      .escapeText((String) ((Vector)attributes.get("bgcolor"))
                                                                   .elementAt(0))));
	  colorButton.setEnabled(true);
	  ((Vector)attributes.get("bgcolor")).setElementAt(Boolean.TRUE, 1);

        }
      else
        {
	  colorButton.setColor((Color)null);
	  backgroundCheckBox.setSelected(false);
        }
      if(attributes.get("style") != null)
        {
	  String styleText = 
	    (String) ((Vector) attributes.get("style")).elementAt(0);
                        
	  String bgColorText = (String) styleParser.parseMap(styleText).get("background-color");
                        
	  if ( bgColorText != null)
	    {
	      Color color = ColorParser.parseColor(bgColorText.trim());
	      colorButton.setColor(color);
	      backgroundCheckBox.setSelected(true);
	    }
        }
      // Reset so that a color loaded from the table is not treated as a new pick.
      backgroundColorChosen = false;
                  
    }

    /**
     * Returns the style text with a picked background color merged in, or null when there is no
     * pick. A pick removes "bgcolor" from the table and adds "background-color : " with
     * ColorParser's hex text and "; ". With no color and an existing declaration, that declaration
     * is removed from the style entry, and the method still returns null because nothing was
     * added.
     */
    String buildStyleValue()
    {
      String styleText = null;
      Vector styleAttr = (Vector) attributes.get("style");
                        
      if(styleAttr != null)
        styleText = (String) styleAttr.elementAt(0);
                        
      Map map = null;
                        
      if(styleText != null)
        map = styleParser.parseMap(styleText);
                        
      StringBuffer buffer = new StringBuffer();
      Color color = (Color ) colorButton.getColor();
                        
      if (color != null && backgroundColorChosen == true) 
        {
          attributes.remove("bgcolor");
          buffer.append("background-color : ");
          buffer.append(ColorParser.toHexString((Color) colorButton .getColor()));
          buffer.append("; ");
        }
      else if (color == null && map != null && map.get("background-color") != null)
        {
          removeStyleProperty("background-color : " + map.get("background-color"));
          styleText = (String) ((Vector) attributes.get("style")).elementAt(0);
	}

      // An empty buffer means no color was picked, and callers then leave "style" unchanged.
      if (buffer.toString().trim().length() == 0)
	return null;

      // The declaration is merged into non-blank existing text; otherwise it becomes the whole
      // style value.
      if (styleText != null && styleText.trim().length() != 0)
	return styleParser.merge(styleText, buffer.toString());
      else
	return buffer.toString();
    }

    /**
     * On mouse release, opens the shared color chooser just below the button and copies the chosen
     * color onto the button.
     */
    protected class ColorPickerMouseListener extends MouseAdapter 
    {
      ColorButton button;
      Color defaultColor = new Color(16777215);
      String label = null;
      Object value = null;
      String tooltip = null;
      Point location = new Point();
                
      /*
       * @param button ColorButton on which the mouse event has occurred.
       */
      public ColorPickerMouseListener(ColorButton button) 
      {
        this.button = button;
      }

      public void mouseReleased(MouseEvent ev) 
      {
        button.mouseExited(null);
        // The chooser is placed at the button's lower-left corner on screen, so it opens directly
        // below the button.
        location.x = button.getLocationOnScreen().x;
        location.y = button.getLocationOnScreen().y + button.getSize().height;
        Object colorValue = button.getColor();

        // An empty button starts the chooser at the core's default color.
        if (colorValue == null) 
          {
            colorValue = settings.getCore().getDefaultColor();
          }
        if (colorChooser == null) 
          {
            colorChooser = settings.getActions().createColorChooserDialog(chooserProperties);
          }

        // The chooser is reused, so every property is set again on each opening.
        colorChooser.setProperty("location", location);
        colorChooser.setProperty("standardcolors", settings.getPalette());
        colorChooser.setProperty("customcolors", settings.getTemplates());
        colorChooser.setProperty("automaticcolorenabled", Boolean.TRUE);
        colorChooser.setProperty("customcolorsonly", settings.getHiddenFlag());
        colorChooser.setProperty("color", colorValue);
        ((ColorChooserBean) colorChooser).setPropertyKey("celldlgbgcolor");
        // A true result from execute means a color was accepted; a null chosen color clears the
        // button.
        if (colorChooser != null && colorChooser.execute()) 
          {
            Object selected = colorChooser.getProperty("color");
            button.setColor(selected == null ? null : (Color) selected);
          }
        // Custom templates are copied back to settings unless the hidden flag is set, which is the
        // same flag that limits the chooser to custom colors.
        if (!settings.getHiddenFlag()) 
          {
            settings.setTemplates((Vector) colorChooser.getProperty("customcolors"));
          }
        // The flag is set after the chooser closes, whether it was accepted or cancelled, so on OK
        // the button's current color counts as picked. For example, an empty button followed by a
        // cancelled chooser leads the write-back to clear the background.
        if(button.getActionCommand().equals("background-color"))
          backgroundColorChosen = true;
      }
    }

    /**
     * Keyboard counterpart of the mouse listener: Enter or Space runs the same chooser flow, with
     * the same placement, defaults, template copy and pick flag.
     */
    protected class ColorPickerKeyListener extends KeyAdapter 
    {
      ColorButton button;
      Color defaultColor = new Color(16777215);
      String label = null;
      Object value = null;
      String tooltip = null;
      Point location = new Point();
                
      /*
       * @param button ColorButton on which the event has occurred.
       */
      public ColorPickerKeyListener(ColorButton button) 
      {
        this.button = button;
      }

      public void keyPressed(KeyEvent e) 
      {
        if(e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_SPACE)
          {
            // Resets the button's hover look before the chooser opens, as the mouse path does.
            button.mouseExited(null);
            location.x = button.getLocationOnScreen().x;
            location.y = button.getLocationOnScreen().y + button.getSize().height;
            Object colorValue = button.getColor();

            if (colorValue == null) 
              {
                colorValue = settings.getCore().getDefaultColor();
              }
            if (colorChooser == null) 
              {
                colorChooser = settings.getActions().createColorChooserDialog(chooserProperties);
              }

            colorChooser.setProperty("location", location);
            colorChooser.setProperty("standardcolors", settings.getPalette());
            colorChooser.setProperty("customcolors", settings.getTemplates());
            colorChooser.setProperty("automaticcolorenabled", Boolean.TRUE);
            colorChooser.setProperty("customcolorsonly", settings.getHiddenFlag());
            colorChooser.setProperty("color", colorValue);
            ((ColorChooserBean) colorChooser).setPropertyKey("celldlgbgcolor");
            if (colorChooser != null && colorChooser.execute()) 
              {
                Object selected = colorChooser.getProperty("color");
                button.setColor(selected == null ? null : (Color) selected);
              }
            if (!settings.getHiddenFlag()) 
              {
                settings.setTemplates((Vector) colorChooser.getProperty("customcolors"));
              }
            // As in the mouse path, the flag is set even when the chooser was cancelled.
            if(button.getActionCommand().equals("background-color"))
              backgroundColorChosen = true;
          }
      }

    }

  }
}
