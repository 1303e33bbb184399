/*
 * Edits the attributes of one table cell in a modal dialog: height, width, background colour,
 * vertical and horizontal alignment, and whether the cell is a header cell. showDialog reads the
 * "attributes" table, whose entries are two-element Vectors of value and Boolean flag, plus the
 * "headercell" property, and loads them into the controls. It then blocks on the dialog and, if
 * the dialog was accepted, writes the controls back. The nested dialog builds the layout,
 * validates input and handles OK, Cancel and keys, and can add an advanced tab that is kept in
 * step with the standard controls. The colour button handlers set colorChosen, which decides
 * whether a background is written.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.AttributeBean;
import com.dallator.eop.bean.attribute.editor.AttributePanel;
import com.dallator.eop.bean.attribute.editor.ColorButton;
import com.dallator.eop.bean.attribute.editor.ErrorDialog;
import com.dallator.eop.bean.application.EditorApplication;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.editor.license.StyleParser;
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
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Editor for cell properties in tables.
 */
public class CellPropertiesEditor extends CustomBean {

  /**
   * A larger gap for padding.
   */
  final int largeGap = 5;

  /**
   * Small gap for padding.
   */
  final int smallGap = 3;

  /**
   * Medium gap for padding.
   */
  final int mediumGap = 3;

  /**
   * The dialog for the bean.
   */
  protected CellPropertiesDialog dialog = null;

  /**
   * The error dialog to use.
   */
  protected ErrorDialog errorDialog = null;

  /**
   * Checkbox for the height property.
   */
  JCheckBox heightCheck = new JCheckBox();

  /**
   * Checkbox for the width property.
   */
  JCheckBox widthCheck = new JCheckBox();

  /**
   * Checkbox for the background property.
   */
  JCheckBox backgroundCheck = new JCheckBox();

  /**
   * Checkbox for the valign property.
   */
  JCheckBox valignCheck = new JCheckBox();

  /**
   * Checkbox for the align property.
   */
  JCheckBox alignCheck = new JCheckBox();

  /**
   * Checkbox for the header property.
   */
  JCheckBox headerCheck = new JCheckBox();

  /**
   * Combo box for the header cell state.
   */
  JComboBox headerCombo = new JComboBox();

  /**
   * Combo box for the selected height unit.
   */
  JComboBox heightUnitCombo = new JComboBox();

  /**
   * Combo box for the selected width unit.
   */
  JComboBox widthUnitCombo = new JComboBox();

  /**
   * Field for the height.
   */
  JTextField heightField = new JTextField("", 4);

  /**
   * Field for the width.
   */
  JTextField widthField = new JTextField("", 4);

  /**
   * Button for the color.
   */
  ColorButton colorButton = null;

  /**
   * Valign values.
   */
  JComboBox valignCombo = new JComboBox();

  /**
   * Align values.
   */
  JComboBox alignCombo = new JComboBox();

  /**
   * Color dialog.
   */
  CustomBean colorDialog = null;

  /**
   * Color dialog properties.
   */
  Hashtable colorDialogProps;

  /**
   * The application to use.
   */
  EditorApplication application;

  /**
   * A hashtable of attributes.
   */
  Hashtable attributes;

  /**
   * An advanced panel for complex entries.
   */
  AttributePanel advancedPanel;

  /**
   * Tabbed panes.
   */
  JTabbedPane tabbedPane;

  /**
   * A style parser to use.
   */
  StyleParser styleParser = new StyleParser();

  /**
   * Flag for chosen colour.
   */
  boolean colorChosen = false;

  /**
   * A button for accepting changes.
   */
  JButton okButton = null;

  /**
   * A button for rejecting changes.
   */
  JButton cancelButton = null;

  /**
   * Flag to indicate whether changes were accepted.
   */
  boolean accepted = false;

  boolean modified = false;

  /**
   * Flag for advanced elements.
   */
  boolean advancedEnabled = false;

  /**
   * Removes a style property from the style attribute.
   * 
   * @param property A property to remove.
   */
  void removeStyleProperty(String property) {
    // The entry holds the style text at element 0 and its flag at element 1. A missing entry or a
    // null style text leaves the table untouched, which is why the first branch is empty.
    Vector attr = (Vector) attributes.get("style");
    if (attr == null || attr.elementAt(0) == null) {
    }
    else {
      String style = (String) attr.elementAt(0);
      // The property argument is the whole "name:value" text. Callers build it from
      // background-color and its current value.
      String result = styleParser.removeProperty(style, property);
      if (result == null) {
        // A null result empties the style. It is stored in the cleared form used for every
        // attribute here: value null with flag TRUE.
        attr.setElementAt(null, 0);
        attr.setElementAt(Boolean.TRUE, 1);
      }
      else {
        attr.setElementAt(result, 0);
      }
      // The vector was already changed in place, so this stores the same object under the same key
      // again.
      attributes.put("style", attr);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.dallator.eop.bean.custom.CustomBean#showDialog()
   */
  public boolean showDialog() {

    // The editor and its dialog are reused across calls, so both flags are reset here. Only the OK
    // and Enter paths set accepted, and only the colour handlers set colorChosen; a value left
    // over from an earlier call would write a stale colour.
    accepted = false;
    colorChosen = false;
    // The application has to be read before the colour button and the dialog are built, because
    // both constructors use it.
    application = (EditorApplication) getProperty("application");

    // Set the real title of the dialog.
    String title = ((LangBase) getProperty("langbase")).getString("CETL");

    // The controls are written straight back into this same table object after acceptance, and the
    // tab listener also writes into it while the dialog is open.
    attributes = (Hashtable) getProperty("attributes");

    // Get the attributes from the Bean properties and set them in
    // their associated fields.

    Color bgColor = null;
    // The colour comes from bgcolor first, then any background-color in style overrides it. For
    // example, with both present the style value is the one shown on the button.
    Vector bgColorAttr = (Vector) attributes.get("bgcolor");
    if (bgColorAttr != null) {
      bgColor = ColorUtil.parseColor(((AttributeBean) getProperty("bean")).decodeValue(
          (String) bgColorAttr.elementAt(0)));
    }
    Vector styleAttr = (Vector) attributes.get("style");
    if (styleAttr != null) {
      String style = (String) styleAttr.elementAt(0);
      if (style != null) {
        Map styles = styleParser.parse(style);
        if (styles.get("background-color") != null) {
          bgColor = ColorUtil.parseColor(((AttributeBean) getProperty("bean")).decodeValue(
              ((String) styles.get("background-color")).trim()));
        }
      }
    }
    // The button is created once and has to exist before the dialog constructor runs, because that
    // constructor attaches handlers to it and places it in the panel.
    if (colorButton == null) {
      colorButton = new ColorButton(application);
    }
    // The button is given the colour even when it is null, which shows no colour.
    colorButton.setColor(bgColor);
    // The colour handlers check this action command before they set colorChosen.
    colorButton.setActionCommand("background-color");
    // The background checkbox follows the flag of the style entry, not the flag of bgcolor. With
    // no style entry it starts checked and enabled.
    if (styleAttr != null) {
      // A gray foreground marks a control whose attribute flag was not set. The write-back below
      // skips every checkbox that is still gray, and the item listeners turn it black as soon as
      // the user toggles it, which opts that attribute back in.
      if (((Boolean) styleAttr.elementAt(1)) == Boolean.TRUE) {
        backgroundCheck.setSelected(true);
        backgroundCheck.setForeground(Color.black);
        colorButton.setEnabled(true);
      }
      else {
        backgroundCheck.setSelected(false);
        backgroundCheck.setForeground(Color.gray);
        colorButton.setEnabled(false);
      }
    }
    else {
      backgroundCheck.setSelected(true);
      backgroundCheck.setForeground(Color.black);
      colorButton.setEnabled(true);
    }
    // The dialog is built only on the first call, with the frame and the localized title; later
    // calls reuse it together with all its controls.
    if (dialog == null) {
      dialog = new CellPropertiesDialog(this, (Frame) getProperty("frame"), title);
    }
    else if (advancedPanel != null && tabbedPane != null) {
      dialog.renewAdvancedPanel();
    }
    // If height is missing, the control is unchecked, black and disabled. An entry whose flag is
    // not TRUE makes it gray, and the gray skips it on write-back.
    Vector heightAttr = (Vector) attributes.get("height");
    String height = null;
    if (heightAttr != null) {
      height = ((AttributeBean) getProperty("bean")).decodeValue((String) heightAttr.elementAt(0));
      if (((Boolean) heightAttr.elementAt(1)) == Boolean.TRUE) {
        heightCheck.setSelected(true);
        heightCheck.setForeground(Color.black);
        heightUnitCombo.setEnabled(true);
        heightField.setEnabled(true);
      }
      else {
        heightCheck.setSelected(false);
        heightCheck.setForeground(Color.gray);
        heightUnitCombo.setEnabled(false);
        heightField.setEnabled(false);
      }
    }
    else {
      heightCheck.setSelected(false);
      heightCheck.setForeground(Color.black);
      heightUnitCombo.setEnabled(false);
      heightField.setEnabled(false);
    }
    // The combo is made editable only for the selection. A non-editable JComboBox ignores
    // setSelectedItem for an object that is not in its list, and the unit list may hold only one
    // unit, for example just the percent label when the application fixes the unit.
    heightUnitCombo.setEditable(true);
    if (height == null) {
      heightField.setText("");
    }
    else if (height.indexOf("%") == -1) {
      heightUnitCombo.setSelectedItem(((LangBase) getProperty("langbase")).getString("PX"));
      heightField.setText(height);
    }
    else {
      heightUnitCombo
          .setSelectedItem(((LangBase) getProperty("langbase")).getString("PC"));
      heightField.setText(height.substring(0, height.length() - 1));
    }
    heightUnitCombo.setEditable(false);
    // Width follows the same rules as height, except that the combo is made editable only when a
    // value is present.
    Vector widthAttr = (Vector) attributes.get("width");
    String width = null;
    if (widthAttr != null) {
      width = ((AttributeBean) getProperty("bean")).decodeValue((String) widthAttr.elementAt(0));
      if (((Boolean) widthAttr.elementAt(1)) == Boolean.TRUE) {
        widthCheck.setSelected(true);
        widthCheck.setForeground(Color.black);
        widthUnitCombo.setEnabled(true);
        widthField.setEnabled(true);
      }
      else {
        widthCheck.setSelected(false);
        widthCheck.setForeground(Color.gray);
        widthUnitCombo.setEnabled(false);
        widthField.setEnabled(false);
      }
    }
    else {
      widthCheck.setSelected(false);
      widthCheck.setForeground(Color.black);
      widthUnitCombo.setEnabled(false);
      widthField.setEnabled(false);
    }
    if (width == null) {
      widthField.setText("");
    }
    else {
      widthUnitCombo.setEditable(true);
      if (width.indexOf("%") == -1) {
        widthUnitCombo.setSelectedItem(((LangBase) getProperty("langbase")).getString("PX"));
        widthField.setText(width);
      }
      else {
        widthUnitCombo.setSelectedItem(((LangBase) getProperty("langbase")).getString("PC"));
        widthField.setText(width.substring(0, width.length() - 1));
      }
      widthUnitCombo.setEditable(false);
    }

    // Combo indices map 0 to the default entry, 1 to top, 2 to middle, 3 to bottom and 4 to
    // baseline. This order must match the items in createStandardPanel, the switch in the
    // write-back and loadFromAttributes. Unknown values fall back to index 0, and a missing entry
    // leaves the control checked and enabled on the default.
    Vector valignAttr = (Vector) attributes.get("valign");
    if (valignAttr != null) {
      if (((Boolean) valignAttr.elementAt(1)) == Boolean.TRUE) {
        valignCheck.setSelected(true);
        valignCheck.setForeground(Color.black);
        valignCombo.setEnabled(true);
        String valignValue = ((AttributeBean) getProperty("bean")).decodeValue((String) valignAttr
            .elementAt(0));
        if (valignValue == null) {
          valignCombo.setSelectedIndex(0);
        }
        else if (valignValue.equals("top")) {
          valignCombo.setSelectedIndex(1);
        }
        else if (valignValue.equals("middle")) {
          valignCombo.setSelectedIndex(2);
        }
        else if (valignValue.equals("bottom")) {
          valignCombo.setSelectedIndex(3);
        }
        else if (valignValue.equals("baseline")) {
          valignCombo.setSelectedIndex(4);
        }
        else {
          valignCombo.setSelectedIndex(0);
        }
      }
      else {
        valignCheck.setSelected(false);
        valignCheck.setForeground(Color.gray);
        valignCombo.setEnabled(false);
      }
    }
    else {
      valignCheck.setSelected(true);
      valignCheck.setForeground(Color.black);
      valignCombo.setEnabled(true);
      valignCombo.setSelectedIndex(0);
    }

    // Same scheme as valign, with six entries: default, left, center, right, justify and char.
    Vector alignAttr = (Vector) attributes.get("align");
    if (alignAttr != null) {
      if (((Boolean) alignAttr.elementAt(1)) == Boolean.TRUE) {
        alignCheck.setSelected(true);
        alignCheck.setForeground(Color.black);
        alignCombo.setEnabled(true);
        String alignValue = ((AttributeBean) getProperty("bean")).decodeValue((String) alignAttr
            .elementAt(0));
        if (alignValue == null) {
          alignCombo.setSelectedIndex(0);
        }
        else if (alignValue.equals("left")) {
          alignCombo.setSelectedIndex(1);
        }
        else if (alignValue.equals("center")) {
          alignCombo.setSelectedIndex(2);
        }
        else if (alignValue.equals("right")) {
          alignCombo.setSelectedIndex(3);
        }
        else if (alignValue.equals("justify")) {
          alignCombo.setSelectedIndex(4);
        }
        else if (alignValue.equals("char")) {
          alignCombo.setSelectedIndex(5);
        }
        else {
          alignCombo.setSelectedIndex(0);
        }
      }
      else {
        alignCheck.setSelected(false);
        alignCheck.setForeground(Color.gray);
        alignCombo.setEnabled(false);
      }
    }
    else {
      alignCheck.setSelected(true);
      alignCheck.setForeground(Color.black);
      alignCombo.setEnabled(true);
      alignCombo.setSelectedIndex(0);
    }

    // The header state comes from the "headercell" property, not from the attributes table. When
    // the flag is TRUE, element 0 must be a non-null string; "true" selects index 0 (the on label)
    // and anything else selects index 1. A missing property leaves the control checked with the
    // off label.
    Vector headerAttr = (Vector) getProperty("headercell");
    if (headerAttr != null) {
      if (((Boolean) headerAttr.elementAt(1)) == Boolean.TRUE) {
        headerCheck.setSelected(true);
        headerCheck.setForeground(Color.black);
        headerCombo.setEnabled(true);
        if (((String) headerAttr.elementAt(0)).equals("true")) {
          headerCombo.setSelectedIndex(0);
        }
        else {
          headerCombo.setSelectedIndex(1);
        }
      }
      else {
        headerCheck.setSelected(false);
        headerCheck.setForeground(Color.gray);
        headerCombo.setEnabled(false);
      }
    }
    else {
      headerCheck.setSelected(true);
      headerCheck.setForeground(Color.black);
      headerCombo.setEnabled(true);
      headerCombo.setSelectedIndex(1);
    }
    // The dialog is hidden before it is centred. Because it is modal, show() blocks until OK,
    // Cancel, Escape, Enter or the close box disposes it.
    dialog.setVisible(false);
    CustomDialogUtil.centerOnComponent((Frame) getProperty("frame"), dialog);
    dialog.show();
    // Only an accepted dialog reaches this write-back. On cancel the table can still hold changes
    // made by tab switching, because saveToAttributes and loadFromAttributes write straight into
    // it.
    if (accepted) {

      // amend the attributes according to the data in
      // the dialog and update the property attributes.

      if (heightCheck.getForeground() != Color.gray) {
        if (!heightCheck.isSelected()) {
          if ((Vector) attributes.get("height") != null) {
            Vector attr = (Vector) attributes.get("height");
            attr.setElementAt(null, 0);
            attr.setElementAt(Boolean.TRUE, 1);
          }
        }
        else {
          if ((Vector) attributes.get("height") != null) {
            Vector attr = (Vector) attributes.get("height");
            if (heightField.getText().equals("")) {
              attr.setElementAt(null, 0);
              attr.setElementAt(Boolean.TRUE, 1);
            }
            else {
              attr.setElementAt(((AttributeBean) getProperty("bean"))
                  .encodeValue(new String(heightField.getText()
                      + (heightUnitCombo.getSelectedItem()
                          .equals(((LangBase) getProperty("langbase")).getString("PC")) ? "%"
                          : ""))), 0);
              attr.setElementAt(Boolean.TRUE, 1);
              attributes.put("height", attr);
            }
          }
          else {
            // If there is no entry and the field is empty, no entry is created.
            if (heightField.getText().equals("")) {
              // do nothing
            }
            else {
              Vector attr = new Vector();
              attr
                  .addElement(((AttributeBean) getProperty("bean"))
                      .encodeValue(new String(heightField.getText()
                          + (heightUnitCombo.getSelectedItem()
                              .equals(((LangBase) getProperty("langbase")).getString("PC")) ? "%"
                              : ""))));
              attr.addElement(Boolean.TRUE);
              attributes.put("height", attr);
            }
          }
        }
      }

      // Width follows exactly the height rules above.
      if (widthCheck.getForeground() != Color.gray) {
        if (!widthCheck.isSelected()) {
          if ((Vector) attributes.get("width") != null) {
            Vector attr = (Vector) attributes.get("width");
            attr.setElementAt(null, 0);
            attr.setElementAt(Boolean.TRUE, 1);
          }
        }
        else {
          if ((Vector) attributes.get("width") != null) {
            Vector attr = (Vector) attributes.get("width");
            if (widthField.getText().equals("")) {
              attr.setElementAt(null, 0);
              attr.setElementAt(Boolean.TRUE, 1);
            }
            else {
              attr.setElementAt(((AttributeBean) getProperty("bean"))
                  .encodeValue(new String(widthField.getText()
                      + (widthUnitCombo.getSelectedItem()
                          .equals(((LangBase) getProperty("langbase")).getString("PC")) ? "%"
                          : ""))), 0);
              attr.setElementAt(Boolean.TRUE, 1);
              attributes.put("width", attr);
            }
          }
          else {
            if (widthField.getText().equals("")) {
              // do nothing
            }
            else {
              Vector attr = new Vector();
              attr
                  .addElement(((AttributeBean) getProperty("bean"))
                      .encodeValue(new String(widthField.getText()
                          + (widthUnitCombo.getSelectedItem()
                              .equals(((LangBase) getProperty("langbase")).getString("PC")) ? "%"
                              : ""))));
              attr.addElement(Boolean.TRUE);
              attributes.put("width", attr);
            }
          }
        }
      }

      // The background is cleared when its checkbox is unchecked, or when a colour pick left the
      // button with no colour. Clearing replaces bgcolor with null and TRUE, but only if bgcolor
      // already existed, and removes background-color from the style.
      if (backgroundCheck.getForeground() != Color.gray) {
        if (!backgroundCheck.isSelected()
            || (colorButton.getColor() == null && colorChosen)) {
          Vector attr = new Vector();
          attr.addElement(null);
          attr.addElement(Boolean.TRUE);

          if ((Vector) attributes.get("bgcolor") != null) {
            attributes.put("bgcolor", attr);
          }
          if ((Vector) attributes.get("style") != null) {
            String style = (String) ((Vector) attributes.get("style"))
                .elementAt(0);
            if (style != null) {
              Map styles = styleParser.parse(style);
              if (styles.get("background-color") != null) {
                // The property text removed is "background-color:" followed by the trimmed current
                // value.
                removeStyleProperty("background-color:" //$NON-NLS-1$
                    + ((String) styles.get("background-color")).trim()); //$NON-NLS-1$
              }
            }
          }
        }
        else if (colorButton.getColor() != null && colorChosen) {
          String colorText = ((AttributeBean) getProperty("bean"))
              .encodeValue(ColorUtil.toColorString((Color) colorButton.getColor()));

          Vector attr = (Vector) attributes.get("style");
          Vector styleValues = new Vector();
          if (attr == null) {
            styleValues.addElement("background-color:" + colorText); //$NON-NLS-1$
            styleValues.addElement(Boolean.TRUE);
            // style receives a copy because styleValues is reused below as the cleared bgcolor
            // entry. Without the copy, nulling it would also wipe the style.
            attributes.put("style", styleValues.clone()); //$NON-NLS-1$
          }
          else {
            String oldStyle = (String) attr.elementAt(0);
            styleValues.addElement(styleParser.merge(oldStyle,
                "background-color:" + colorText)); //$NON-NLS-1$
            styleValues.addElement(Boolean.TRUE);
            attributes.put("style", styleValues.clone()); //$NON-NLS-1$
          }
          // When a bgcolor entry exists, it is cleared so the colour lives only in the style.
          if (attributes.get("bgcolor") != null) {
            styleValues.setElementAt(null, 0);
            styleValues.setElementAt(Boolean.TRUE, 1);
            attributes.put("bgcolor", styleValues); //$NON-NLS-1$
          }
        }
      }

      // Unchecking clears and re-stores the valign vector read before the dialog opened. Checking
      // always writes a new entry; for index 0 encodeValue receives null.
      if (valignCheck.getForeground() != Color.gray) {
        if (!valignCheck.isSelected()) {
          if (valignAttr != null) {
            valignAttr.setElementAt(null, 0);
            valignAttr.setElementAt(Boolean.TRUE, 1);
            attributes.put("valign", valignAttr);
          }
        }
        else {
          String valignValue = null;
          switch (valignCombo.getSelectedIndex()) {
            case 0:
              break;
            case 1:
              valignValue = "top";
              break;
            case 2:
              valignValue = "middle";
              break;
            case 3:
              valignValue = "bottom";
              break;
            case 4:
              valignValue = "baseline";
              break;
          }
          Vector attr = new Vector();
          attr.addElement(((AttributeBean) getProperty("bean")).encodeValue(valignValue));
          attr.addElement(Boolean.TRUE);
          attributes.put("valign", attr);
        }
      }

      // Same rules as valign, with index 5 mapping to "char".
      if (alignCheck.getForeground() != Color.gray) {
        if (!alignCheck.isSelected()) {
          if (alignAttr != null) {
            alignAttr.setElementAt(null, 0);
            alignAttr.setElementAt(Boolean.TRUE, 1);
            attributes.put("align", alignAttr);
          }
        }
        else {
          String alignValue = null;
          switch (alignCombo.getSelectedIndex()) {
            case 0:
              break;
            case 1:
              alignValue = "left";
              break;
            case 2:
              alignValue = "center";
              break;
            case 3:
              alignValue = "right";
              break;
            case 4:
              alignValue = "justify";
              break;
            case 5:
              alignValue = "char";
              break;
          }
          Vector attr = new Vector();
          attr.addElement(((AttributeBean) getProperty("bean")).encodeValue(alignValue));
          attr.addElement(Boolean.TRUE);
          attributes.put("align", attr);
        }
      }

      // The header state is written through setProperty("headercell"), not the attributes table.
      // Unchecking clears the existing vector; checking maps index 0 to "true" and index 1 to
      // "false".
      if (headerCheck.getForeground() != Color.gray) {
        if (!headerCheck.isSelected()) {
          if (headerAttr != null) {
            headerAttr.setElementAt(null, 0);
            headerAttr.setElementAt(Boolean.TRUE, 1);
            setProperty("headercell", headerAttr);
          }
        }
        else {
          String headerValue = null;
          switch (headerCombo.getSelectedIndex()) {
            case 0:
              headerValue = "true";
              break;
            case 1:
              headerValue = "false";
              break;
          }
          Vector attr = new Vector();
          attr.addElement(headerValue);
          attr.addElement(Boolean.TRUE);
          setProperty("headercell", attr);
        }
      }

    }
    // Custom colours are published after both accept and cancel, because a colour popup may have
    // changed the application's list either way.
    setProperty("customcolor", application.getCustomColors());
    // This tells the caller whether the attributes and headercell were updated.
    return accepted;
  }

  /**
   * Dialog for editing the properties.
   */
  static class CellPropertiesDialog extends JDialog implements ActionListener,
      KeyListener {

    /**
     * The cell properties editor to use.
     */
    final CellPropertiesEditor editor;

    /**
     * Creates the dialog for the given CellPropertiesEditor.
     * 
     * @param editor The owner of the dialog.
     * @param frame The frame to use.
     * @param title The title of the dialog.
     */
    CellPropertiesDialog(final CellPropertiesEditor editor, Frame frame,
        String title) {
      // The dialog is modal, which is what makes show() in showDialog block until it is disposed.
      super(frame, title, true);
      this.editor = editor;

      // This table is handed to the dialog factory when the colour dialog is first created by one
      // of the colour button handlers.
      editor.colorDialogProps = new Hashtable();

      // The close box disposes without setting accepted, so it acts like Cancel.
      addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent evt) {
          dispose();
        }
      });

      // The dialog listens for keys on itself and on each control, so Escape cancels and Enter
      // accepts wherever focus is. The colour button is left out, because its own handler uses
      // Enter and Space to open the colour popup.
      addKeyListener(this);

      // The labels are padded with spaces. actionPerformed trims the action command, which
      // defaults to this padded text, before comparing.
      editor.okButton = new JButton(
          "   " + ((LangBase) editor.getProperty("langbase")).getString("BTN_OK") + "   ");
      editor.cancelButton = new JButton("   "
          + ((LangBase) editor.getProperty("langbase")).getString("BTN_CANCEL") + "   ");
      editor.okButton.addActionListener(this);
      editor.cancelButton.addActionListener(this);
      editor.okButton.addKeyListener(this);
      editor.cancelButton.addKeyListener(this);
      editor.heightField.addKeyListener(this);
      editor.widthField.addKeyListener(this);
      editor.heightUnitCombo.addKeyListener(this);
      editor.widthUnitCombo.addKeyListener(this);
      editor.valignCombo.addKeyListener(this);
      editor.alignCombo.addKeyListener(this);
      editor.headerCombo.addKeyListener(this);
      editor.backgroundCheck.addKeyListener(this);
      editor.heightCheck.addKeyListener(this);
      editor.valignCheck.addKeyListener(this);
      editor.alignCheck.addKeyListener(this);
      editor.widthCheck.addKeyListener(this);
      // Both handlers get this dialog so they can reach the shared editor state.
      editor.colorButton.addMouseListener(new ColorButtonMouseHandler(this, editor.colorButton));
      editor.colorButton.addKeyListener(new ColorButtonKeyHandler(this, editor.colorButton));

      // Each item listener turns the checkbox black on any toggle, which marks a formerly gray
      // attribute as user-set for the write-back, and it enables or disables the paired controls.
      editor.backgroundCheck.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          if (e.getStateChange() == ItemEvent.SELECTED) {
            editor.backgroundCheck.setForeground(Color.black);
            editor.colorButton.setEnabled(true);
          }
          else {
            editor.backgroundCheck.setForeground(Color.black);
            editor.colorButton.setEnabled(false);
          }
          // The button is repainted so its enabled state shows at once.
          editor.colorButton.repaint();
        }
      });

      editor.heightCheck.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          if (e.getStateChange() == ItemEvent.SELECTED) {
            editor.heightCheck.setForeground(Color.black);
            editor.heightField.setEnabled(true);
            editor.heightUnitCombo.setEnabled(true);
          }
          else {
            editor.heightCheck.setForeground(Color.black);
            editor.heightField.setEnabled(false);
            editor.heightUnitCombo.setEnabled(false);
          }
        }
      });

      editor.widthCheck.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          if (e.getStateChange() == ItemEvent.SELECTED) {
            editor.widthCheck.setForeground(Color.black);
            editor.widthField.setEnabled(true);
            editor.widthUnitCombo.setEnabled(true);
          }
          else {
            editor.widthCheck.setForeground(Color.black);
            editor.widthField.setEnabled(false);
            editor.widthUnitCombo.setEnabled(false);
          }
        }
      });

      editor.valignCheck.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          if (e.getStateChange() == ItemEvent.SELECTED) {
            editor.valignCheck.setForeground(Color.black);
            editor.valignCombo.setEnabled(true);
          }
          else {
            editor.valignCheck.setForeground(Color.black);
            editor.valignCombo.setEnabled(false);
          }
        }
      });

      editor.alignCheck.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          if (e.getStateChange() == ItemEvent.SELECTED) {
            editor.alignCheck.setForeground(Color.black);
            editor.alignCombo.setEnabled(true);
          }
          else {
            editor.alignCheck.setForeground(Color.black);
            editor.alignCombo.setEnabled(false);
          }
        }
      });

      editor.headerCheck.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          if (e.getStateChange() == ItemEvent.SELECTED) {
            editor.headerCheck.setForeground(Color.black);
            editor.headerCombo.setEnabled(true);
          }
          else {
            editor.headerCheck.setForeground(Color.black);
            editor.headerCombo.setEnabled(false);
          }
        }
      });

      // The tabbed layout is used only when the application enables advanced dialogs and its DTD
      // settings report no DTD.
      editor.advancedEnabled = editor.application.isAdvancedDialogEnabled();
      boolean hasDtd = (editor.application.getDtdSettings().hasDtd());
      if (editor.advancedEnabled && !hasDtd) {
        try {
          layoutAdvanced();
        }
        catch (Exception e) {
          // AdvancedPanel threw an error. DTD is most
          // likely null.
          System.out
              .println("DTD is null, cannot create AdvanceDialog");
          e.printStackTrace();
          // layoutAdvanced had already run createStandardPanel, which appends combo items.
          // Clearing them keeps the second run in layoutSimple from listing every item twice.
          editor.heightUnitCombo.removeAllItems();
          editor.widthUnitCombo.removeAllItems();
          editor.valignCombo.removeAllItems();
          editor.alignCombo.removeAllItems();
          editor.headerCombo.removeAllItems();
          layoutSimple();
        }

      }
      else {
        layoutSimple();
      }

      // The dialog is sized once to its preferred size and kept at that size.
      pack();
      setResizable(false);

    }

    /**
     * Creates the simple panels.
     */
    private void layoutSimple() {
      // Without tabs, advancedPanel and tabbedPane stay null, so the OK and Enter handlers skip
      // syncing and showDialog skips renewAdvancedPanel.
      getContentPane().setLayout(new java.awt.BorderLayout());

      getContentPane().add(createStandardPanel(), BorderLayout.CENTER);
      getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
    }

    /**
     * Gives a reused dialog an attribute tab on the current call's table. Without a headercell
     * property the old tab stays.
     */
    void renewAdvancedPanel() {
      if (editor.getProperty("headercell") == null) {
        return;
      }
      editor.advancedPanel = new AttributePanel(editor.application, editor.attributes,
          ((String) ((Vector) editor.getProperty("headercell")).elementAt(0)).equals("true") ? "th" : "td");
      // The new tab copies the standard tab's size, because pack is not run again on reuse.
      editor.advancedPanel.setPreferredSize(editor.tabbedPane.getComponentAt(0).getPreferredSize());
      // The new panel needs the dialog's key listener again so Escape and Enter keep working on
      // it.
      editor.advancedPanel.addKeyListener(this);
      editor.tabbedPane.setComponentAt(1, editor.advancedPanel);
    }

    /**
     * Creates the advanced panels.
     */
    private void layoutAdvanced() {      
      // The standard panel is built first because the advanced panel copies its preferred size.
      JPanel stdPanel = createStandardPanel();

      editor.tabbedPane = new JTabbedPane(SwingConstants.BOTTOM);
      // headerTag stays null when there is no headercell property.
      String headerTag = null;
      if (editor.getProperty("headercell") != null) {
        if (((String) ((Vector) editor.getProperty("headercell")).elementAt(0))
            .equals("true")) {
          headerTag = "th";
        }
        else {
          headerTag = "td";
        }
      }

      // The attribute panel receives the same attributes table that the standard controls sync
      // with through DialogTabListener.
      editor.advancedPanel = new AttributePanel(editor.application, editor.attributes,
          headerTag);

      // Tab index 0 must be the standard panel and index 1 the advanced one. The tab listener, the
      // OK and Enter handlers and renewAdvancedPanel all depend on this order.
      editor.tabbedPane.addTab(((LangBase) editor.getProperty("langbase")).getString("STD_PNL"),
          stdPanel);
      editor.tabbedPane.addTab(((LangBase) editor.getProperty("langbase")).getString("ADV_PNL"),
          editor.advancedPanel);
      editor.advancedPanel.setPreferredSize(stdPanel.getPreferredSize());
      editor.tabbedPane.addChangeListener(new DialogTabListener(this));
      getContentPane().add(editor.tabbedPane, BorderLayout.CENTER);
      getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);

      editor.tabbedPane.addKeyListener(this);
      editor.advancedPanel.addKeyListener(this);

      // This focus policy gives the width field the initial focus.
      setFocusTraversalPolicy(new DefaultFocusTraversalPolicy() {
        public Component getDefaultComponent(Container aContainer) {
          return editor.widthField;
        }

        public Component getFirstComponent(Container aContainer) {
          return editor.widthField;
        }
      });
    }

    /**
     * Creates the standard panel.
     * 
     * @return The standard panel.
     */
    JPanel createStandardPanel() {

      JPanel standardPanel = new JPanel();

      // fill the combo boxes
      if (editor.application.getHeightUnit().length() > 0) {
        if ((editor.application.getHeightUnit()).equals("percent")) {
          editor.heightUnitCombo.addItem(((LangBase) editor.getProperty("langbase")).getString("PC"));
        }
        else {
          editor.heightUnitCombo.addItem(((LangBase) editor.getProperty("langbase")).getString("PX"));
        }
      }
      else {
        editor.heightUnitCombo.addItem(((LangBase) editor.getProperty("langbase")).getString("PC"));
        editor.heightUnitCombo.addItem(((LangBase) editor.getProperty("langbase")).getString("PX"));
      }
      // The first unit starts selected; showDialog may later select a different one.
      editor.heightUnitCombo.setSelectedIndex(0);

      if (editor.application.getWidthUnit().length() > 0) {
        if ((editor.application.getWidthUnit()).equals("percent")) {
          editor.widthUnitCombo.addItem(((LangBase) editor.getProperty("langbase")).getString("PC"));
        }
        else {
          editor.widthUnitCombo.addItem(((LangBase) editor.getProperty("langbase")).getString("PX"));
        }
      }
      else {
        editor.widthUnitCombo.addItem(((LangBase) editor.getProperty("langbase")).getString("PC"));
        editor.widthUnitCombo.addItem(((LangBase) editor.getProperty("langbase")).getString("PX"));
      }
      editor.widthUnitCombo.setSelectedIndex(0);

      // The item order here defines the index mapping used by showDialog, loadFromAttributes and
      // saveToAttributes for valign and align.
      editor.valignCombo.addItem(((LangBase) editor.getProperty("langbase")).getString("DFL"));
      editor.valignCombo.addItem(((LangBase) editor.getProperty("langbase")).getString("TOP"));
      editor.valignCombo.addItem(((LangBase) editor.getProperty("langbase")).getString("MDL"));
      editor.valignCombo.addItem(((LangBase) editor.getProperty("langbase")).getString("BTM"));
      editor.valignCombo.addItem(((LangBase) editor.getProperty("langbase")).getString("BLN"));
      editor.valignCombo.setSelectedIndex(0);

      editor.alignCombo.addItem(((LangBase) editor.getProperty("langbase")).getString("DFL"));
      editor.alignCombo.addItem(((LangBase) editor.getProperty("langbase")).getString("LFT"));
      editor.alignCombo.addItem(((LangBase) editor.getProperty("langbase")).getString("CTR"));
      editor.alignCombo.addItem(((LangBase) editor.getProperty("langbase")).getString("RGT"));
      editor.alignCombo.addItem(((LangBase) editor.getProperty("langbase")).getString("ALIGNJUSTIFY"));
      editor.alignCombo.addItem(((LangBase) editor.getProperty("langbase")).getString("char"));
      editor.alignCombo.setSelectedIndex(0);

      // On comes first, so index 0 means a header cell ("true") and index 1 means "false".
      editor.headerCombo.addItem(((LangBase) editor.getProperty("langbase")).getString("ON"));
      editor.headerCombo.addItem(((LangBase) editor.getProperty("langbase")).getString("OFF"));
      editor.headerCombo.setSelectedIndex(0);

      // One GridBagConstraints is reused for every cell, so each setting carries over until it is
      // reset. The order of assignments below therefore shapes the layout.
      GridBagLayout gridbag = new GridBagLayout();
      GridBagConstraints gbc = new GridBagConstraints();
      standardPanel.setLayout(gridbag);

      editor.heightCheck.setText(((LangBase) editor.getProperty("langbase")).getString("CEH"));
      editor.widthCheck.setText(((LangBase) editor.getProperty("langbase")).getString("CEW"));

      // The first row holds the height checkbox, field and unit combo. Only the field takes
      // horizontal weight.
      gbc.anchor = GridBagConstraints.WEST;
      gbc.insets = new Insets(editor.smallGap, editor.smallGap, editor.smallGap, 0);
      gridbag.setConstraints(editor.heightCheck, gbc);
      standardPanel.add(editor.heightCheck);

      gbc.weightx = 1.0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.insets = new Insets(editor.smallGap, 0, editor.smallGap, editor.largeGap);
      gridbag.setConstraints(editor.heightField, gbc);
      standardPanel.add(editor.heightField);

      gbc.weightx = 0;
      gbc.fill = GridBagConstraints.NONE;
      // REMAINDER ends the row; gridwidth is set back to 1 before the next row starts.
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.insets = new Insets(editor.smallGap, 0, editor.smallGap, 0);
      gridbag.setConstraints(editor.heightUnitCombo, gbc);
      standardPanel.add(editor.heightUnitCombo);
      // The width row repeats the height row's three cells.
      gbc.gridwidth = 1;
      gbc.weightx = 0;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.insets = new Insets(editor.smallGap, editor.smallGap, editor.smallGap, 0);
      gridbag.setConstraints(editor.widthCheck, gbc);
      standardPanel.add(editor.widthCheck);

      gbc.weightx = 1.0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.insets = new Insets(editor.smallGap, 0, editor.smallGap, editor.largeGap);
      gridbag.setConstraints(editor.widthField, gbc);
      standardPanel.add(editor.widthField);

      gbc.weightx = 0;
      gbc.fill = GridBagConstraints.NONE;
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.insets = new Insets(editor.smallGap, 0, editor.smallGap, 0);
      gridbag.setConstraints(editor.widthUnitCombo, gbc);
      standardPanel.add(editor.widthUnitCombo);
      gbc.gridwidth = 1;
      gbc.weightx = 0;

      // The valign row has two cells, with the combo ending the row and stretching horizontally.
      editor.valignCheck.setText(((LangBase) editor.getProperty("langbase")).getString("VAL"));

      gbc.insets = new Insets(editor.smallGap, editor.smallGap, editor.smallGap, 0);
      gridbag.setConstraints(editor.valignCheck, gbc);
      standardPanel.add(editor.valignCheck);

      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.weightx = 1.0;
      gbc.insets = new Insets(editor.smallGap, 0, editor.smallGap, 0);
      gridbag.setConstraints(editor.valignCombo, gbc);
      standardPanel.add(editor.valignCombo);

      gbc.gridwidth = 1;
      gbc.weightx = 0;

      // The align row uses the same two-cell pattern.
      editor.alignCheck.setText(((LangBase) editor.getProperty("langbase")).getString("IMG_ALIGNMENT"));

      gbc.insets = new Insets(editor.smallGap, editor.smallGap, editor.smallGap, 0);
      gridbag.setConstraints(editor.alignCheck, gbc);
      standardPanel.add(editor.alignCheck);

      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.weightx = 1.0;
      gbc.insets = new Insets(editor.smallGap, 0, editor.smallGap, 0);
      gridbag.setConstraints(editor.alignCombo, gbc);
      standardPanel.add(editor.alignCombo);

      gbc.gridwidth = 1;
      gbc.weightx = 0;

      editor.backgroundCheck.setText(((LangBase) editor.getProperty("langbase")).getString("CECL"));

      gbc.insets = new Insets(editor.smallGap, editor.smallGap, editor.smallGap, 0);
      gridbag.setConstraints(editor.backgroundCheck, gbc);
      standardPanel.add(editor.backgroundCheck);

      // The colour button sits in a left-aligned flow panel so it keeps its own size inside the
      // stretched cell.
      FlowLayout fl = new FlowLayout(FlowLayout.LEFT);
      fl.setHgap(editor.largeGap);
      fl.setVgap(0);
      JPanel colorButtonPanel = new JPanel(fl);
      colorButtonPanel.add(editor.colorButton);

      gbc.insets = new Insets(editor.smallGap, 0, 0, 0);
      gbc.weightx = 1.0;
      // A weighty of 400 gives this row the extra vertical space. weighty and fill BOTH are not
      // reset afterwards, so they also apply to the header row.
      gbc.weighty = 400.0;
      gbc.fill = GridBagConstraints.BOTH;
      gbc.gridwidth = GridBagConstraints.REMAINDER; //end row
      gridbag.setConstraints(colorButtonPanel, gbc);
      standardPanel.add(colorButtonPanel);

      // The header row is the last row, with the combo ending it.
      editor.headerCheck.setText(((LangBase) editor.getProperty("langbase")).getString("THCELL"));
      gbc.gridwidth = 1;
      gbc.weightx = 0;
      gbc.insets = new Insets(editor.smallGap, editor.smallGap, editor.smallGap, 0);
      gridbag.setConstraints(editor.headerCheck, gbc);
      standardPanel.add(editor.headerCheck);

      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.weightx = 1.0;
      gbc.insets = new Insets(editor.smallGap, 0, editor.smallGap, 0);
      gridbag.setConstraints(editor.headerCombo, gbc);
      standardPanel.add(editor.headerCombo);

      // Finish build.
      return standardPanel;
    }

    /**
     * Creates the button panel.
     * 
     * @return The button panel.
     */
    JPanel createButtonPanel() {
      // The panel holds the two shared OK and Cancel buttons.
      JPanel buttonPanel = new JPanel();
      buttonPanel.add(editor.okButton);
      buttonPanel.add(editor.cancelButton);
      return buttonPanel;
    }

    /**
     * Checks the input for correct entries.
     * 
     * @return <code>true</code> If the input is valid, <code>false</code>
     *         otherwise.
     */
    private boolean validateInput() {

      // check that only digits have been entered (if necessary)
      if (!editor.heightField.getText().equals("")) {
        Integer number;
        try {
          // Integer.valueOf accepts only an optional sign and digits, so "12px", "1.5" or " 5"
          // fail with the HV error. Empty text skips the check, and the text is checked even when
          // the height checkbox is unchecked.
          number = Integer.valueOf(editor.heightField.getText());
        }
        catch (NumberFormatException e) {
          editor.errorDialog = new ErrorDialog((EditorApplication) editor.getProperty("application"),
              ((LangBase) editor.getProperty("langbase")).getString("WTL"),
              ((LangBase) editor.getProperty("langbase")).getString("HV"));
          editor.errorDialog.show();
          return false;
        }
        // Percent values must lie between 0 and 100, so "120" fails with HLIP. Pixel values only
        // need to be at least 0, so "-5" fails with HP. Each failure shows an error dialog and
        // returns false, which leaves the main dialog open.
        if (editor.heightUnitCombo.getSelectedItem().equals(
            ((LangBase) editor.getProperty("langbase")).getString("PC"))) {
          if ((number.intValue() > 100) || (number.intValue() < 0)) {
            editor.errorDialog = new ErrorDialog((EditorApplication) editor.getProperty("application"),
                ((LangBase) editor.getProperty("langbase")).getString("WTL"),
                ((LangBase) editor.getProperty("langbase")).getString("HLIP"));
            editor.errorDialog.show();
            return false;
          }
        }
        else {
          if (number.intValue() < 0) {
            editor.errorDialog = new ErrorDialog((EditorApplication) editor.getProperty("application"),
                ((LangBase) editor.getProperty("langbase")).getString("WTL"),
                ((LangBase) editor.getProperty("langbase")).getString("HP"));
            editor.errorDialog.show();
            return false;
          }
        }
      }

      if (!editor.widthField.getText().equals("")) {
        Integer number;
        try {
          // Width applies the same parse and range rules, with the WV, WLIP and WP messages.
          number = Integer.valueOf(editor.widthField.getText());
        }
        catch (NumberFormatException e) {
          editor.errorDialog = new ErrorDialog((EditorApplication) editor.getProperty("application"),
              ((LangBase) editor.getProperty("langbase")).getString("WTL"),
              ((LangBase) editor.getProperty("langbase")).getString("WV"));
          editor.errorDialog.show();
          return false;
        }
        if (editor.widthUnitCombo.getSelectedItem().equals(
            ((LangBase) editor.getProperty("langbase")).getString("PC"))) {
          if ((number.intValue() > 100) || (number.intValue() < 0)) {
            editor.errorDialog = new ErrorDialog((EditorApplication) editor.getProperty("application"),
                ((LangBase) editor.getProperty("langbase")).getString("WTL"),
                ((LangBase) editor.getProperty("langbase")).getString("WLIP"));
            editor.errorDialog.show();
            return false;
          }
        }
        else {
          if (number.intValue() < 0) {
            editor.errorDialog = new ErrorDialog((EditorApplication) editor.getProperty("application"),
                ((LangBase) editor.getProperty("langbase")).getString("WTL"),
                ((LangBase) editor.getProperty("langbase")).getString("WP"));
            editor.errorDialog.show();
            return false;
          }
        }
      }
      return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent event) {
      // The action command is trimmed because the button labels carry padding. The comparison is
      // case-insensitive against the trimmed localized labels.
      String command = new String(event.getActionCommand()).trim();
      String okText = new String(
          ((LangBase) editor.getProperty("langbase")).getString("BTN_OK"));
      String cancelText = new String(((LangBase) editor.getProperty("langbase")).getString("BTN_CANCEL"));

      String okLabel = okText.trim();
      String cancelLabel = cancelText.trim();

      if (command.equalsIgnoreCase(okLabel)) {
        // On the advanced tab, stopEditing commits any edit still in progress and
        // loadFromAttributes copies the table back into the standard controls. The write-back in
        // showDialog reads only those controls.
        if (editor.advancedPanel != null && editor.tabbedPane != null
            && editor.tabbedPane.getSelectedIndex() != 0) {
          editor.advancedPanel.stopEditing();
          loadFromAttributes();
        }
        // Validate the input fields
        if (validateInput()) {
          // input is o.k.; record acceptance and dismiss dialog
          editor.accepted = true;
          // After valid input, dispose releases the modal show() in showDialog, which then sees
          // accepted as true.
          dispose();
        }
        try {
          // The colour dialog's custom colours are saved under the same key set on it, after every
          // OK press, valid or not. Before any colour popup has opened, colorDialog is null and
          // the failure is caught here.
          editor.application.getUserProperties().setProperty("celldlgbgcolor", ((ColorChooser)editor.colorDialog).toRgbList(((ColorChooser)editor.colorDialog).customColors));
          editor.application.saveUserProperties();
        }
        catch (Exception ex) {
          // the colour dialog may not have been created yet
        }
      }
      else if (command.equalsIgnoreCase(cancelLabel)){
        // Cancel disposes the dialog and leaves accepted false, so nothing is written back.
        dispose();
      }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
     */
    public void keyPressed(KeyEvent evt) {
      // Escape cancels from any component that carries this listener.
      if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
        dispose();
      }
      else if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
        // get the component that received the ENTER
        if (evt.getComponent().equals(editor.cancelButton)) {
          // it was the cancel button; dispose of dialog
          dispose();
        }
        else {
          // any other component: accept the changes

          // copy information in the attribute panel back to the hashtable.
          if (editor.advancedPanel != null && editor.tabbedPane != null
              && editor.tabbedPane.getSelectedIndex() != 0) {
            // Enter on any other component runs the same steps as the OK button.
            editor.advancedPanel.stopEditing();
            loadFromAttributes();
          }
          // Validate the input fields
          if (validateInput()) {
            // input is o.k.; record acceptance and dismiss dialog
            editor.accepted = true;
            dispose();
          }
          try {
            editor.application.getUserProperties().setProperty("celldlgbgcolor", ((ColorChooser)editor.colorDialog).toRgbList(((ColorChooser)editor.colorDialog).customColors));
            editor.application.saveUserProperties();
          }
          catch (Exception ex) {
            // the colour dialog may not have been created yet
          }
        }
      }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
     */
    public void keyReleased(KeyEvent evt) {
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
     */
    public void keyTyped(KeyEvent evt) {
    }

    /**
     * Save any changes in the Standard panel back into the attribute hashtable.
     */
    void saveToAttributes() {

      // Only checked controls with a value are written. Unchecked or empty controls leave their
      // entries unchanged, and values are stored without encodeValue. For example, "30" with the
      // percent label stores "30%" with flag TRUE.
      if (editor.attributes == null)
        return;

      // copy the width
      if (editor.widthCheck.isSelected() && !editor.widthField.getText().equalsIgnoreCase("")) {
        Vector attr = new Vector();
        if (editor.widthUnitCombo.getSelectedItem().equals(
            ((LangBase) editor.getProperty("langbase")).getString("PC"))) {
          attr.add((String) editor.widthField.getText() + "%");
          attr.add(Boolean.TRUE);
          editor.attributes.put("width", attr);
        }
        else {
          attr.add(editor.widthField.getText());
          attr.add(Boolean.TRUE);
          editor.attributes.put("width", attr);
        }
      }

      // copy the height
      if (editor.heightCheck.isSelected() && !editor.heightField.getText().equalsIgnoreCase("")) {
        Vector attr = new Vector();
        if (editor.heightUnitCombo.getSelectedItem().equals(
            ((LangBase) editor.getProperty("langbase")).getString("PC"))) {
          attr.add((String) editor.heightField.getText() + "%");
          attr.add(Boolean.TRUE);
          editor.attributes.put("height", attr);
        }
        else {
          attr.add(editor.heightField.getText());
          attr.add(Boolean.TRUE);
          editor.attributes.put("height", attr);
        }
      }

      // copy the vertical alignment
      if (editor.valignCheck.isSelected() && editor.valignCombo.getSelectedIndex() != 0) {
        Vector attr = new Vector();
        // Index 0 is excluded by the condition, so the null slot of the array is never stored. The
        // array order matches the combo items.
        attr.add((new String[] {null, "top", "middle", "bottom", "baseline"})[editor.valignCombo
            .getSelectedIndex()]);
        attr.add(Boolean.TRUE);
        editor.attributes.put("valign", attr);
      }

      // copy the horizontal alignment
      if (editor.alignCheck.isSelected() && editor.alignCombo.getSelectedIndex() != 0) {
        Vector attr = new Vector();
        attr.add((new String[] {null, "left", "center", "right", "justify", "char"})[editor.alignCombo
            .getSelectedIndex()]);
        attr.add(Boolean.TRUE);
        editor.attributes.put("align", attr);
      }

      // A style is written only when buildStyleString returns non-null, that is, when a colour has
      // been newly picked.
      if (editor.backgroundCheck.isSelected()) {
        String style = buildStyleString();
        if (style != null) {
          Vector attr = new Vector();
          attr.add(style);
          attr.add(Boolean.TRUE);
          editor.attributes.put("style", attr);
        }
      }
    }

    /**
     * Loads the attribute hashtable into the standard panel.
     */
    void loadFromAttributes() {

      if (editor.attributes == null)
        return;

      // A width entry with a non-null value checks the box and splits the value into number and
      // unit as showDialog does. Setting the flag to TRUE marks the entry as set in the table.
      // Otherwise the field is emptied and unchecked.
      if (editor.attributes.get("width") != null
          && ((Vector) editor.attributes.get("width")).elementAt(0) != null) {
        editor.widthCheck.setSelected(true);
        // The combo is made editable so a unit that is not in its list can still be selected.
        editor.widthUnitCombo.setEditable(true);
        if (((String) ((Vector) editor.attributes.get("width")).elementAt(0))
            .indexOf("%") == -1) {
          editor.widthUnitCombo.setSelectedItem(((LangBase) editor.getProperty("langbase")).getString("PX"));
          editor.widthField.setText((String) ((Vector) editor.attributes.get("width"))
              .elementAt(0));
        }
        else {
          editor.widthUnitCombo.setSelectedItem(((LangBase) editor.getProperty("langbase")).getString("PC"));
          String width = (String) ((Vector) editor.attributes.get("width")).elementAt(0);
          editor.widthField.setText(width.substring(0, width.length() - 1));
        }
        editor.widthUnitCombo.setEditable(false);
        // The field is enabled directly, because setSelected notifies the item listener only when
        // the state actually changes.
        editor.widthField.setEnabled(true);
        ((Vector) editor.attributes.get("width")).setElementAt(Boolean.TRUE, 1);
      }
      else {
        editor.widthField.setText("");
        editor.widthCheck.setSelected(false);
      }

      if (editor.attributes.get("height") != null
          && ((Vector) editor.attributes.get("height")).elementAt(0) != null) {
        editor.heightCheck.setSelected(true);
        editor.heightUnitCombo.setEditable(true);
        if (((String) ((Vector) editor.attributes.get("height")).elementAt(0))
            .indexOf("%") == -1) {
          editor.heightUnitCombo.setSelectedItem(((LangBase) editor.getProperty("langbase")).getString("PX"));
          editor.heightField.setText((String) ((Vector) editor.attributes.get("height"))
              .elementAt(0));
        }
        else {
          editor.heightUnitCombo.setSelectedItem(((LangBase) editor.getProperty("langbase")).getString("PC"));
          String height = (String) ((Vector) editor.attributes.get("height")).elementAt(0);
          editor.heightField.setText(height.substring(0, height.length() - 1));
        }
        editor.heightUnitCombo.setEditable(false);
        editor.heightField.setEnabled(true);
        ((Vector) editor.attributes.get("height")).setElementAt(Boolean.TRUE, 1);
      }
      else {
        editor.heightField.setText("");
        editor.heightCheck.setSelected(false);
      }

      // A missing valign entry leaves the controls as they are. Otherwise the same value-to-index
      // mapping as in showDialog applies.
      if (editor.attributes.get("valign") != null) {
        editor.valignCheck.setSelected(true);
        String valign = (String) ((Vector) editor.attributes.get("valign")).elementAt(0);
        if (valign == null) {
          editor.valignCombo.setSelectedIndex(0);
        }
        else if (valign.equals("top")) {
          editor.valignCombo.setSelectedIndex(1);
        }
        else if (valign.equals("middle")) {
          editor.valignCombo.setSelectedIndex(2);
        }
        else if (valign.equals("bottom")) {
          editor.valignCombo.setSelectedIndex(3);
        }
        else if (valign.equals("baseline")) {
          editor.valignCombo.setSelectedIndex(4);
        }
        else {
          editor.valignCombo.setSelectedIndex(0);
        }
        editor.valignCombo.setEnabled(true);
        ((Vector) editor.attributes.get("valign")).setElementAt(Boolean.TRUE, 1);
      }

      // A missing align entry likewise leaves the controls untouched.
      if (editor.attributes.get("align") != null) {
        editor.alignCheck.setSelected(true);
        String align = (String) ((Vector) editor.attributes.get("align")).elementAt(0);
        System.out.println(align);
        if (align == null) {
          editor.alignCombo.setSelectedIndex(0);
        }
        else if (align.equals("left")) {
          editor.alignCombo.setSelectedIndex(1);
        }
        else if (align.equals("center")) {
          editor.alignCombo.setSelectedIndex(2);
        }
        else if (align.equals("right")) {
          editor.alignCombo.setSelectedIndex(3);
        }
        else if (align.equals("justify")) {
          editor.alignCombo.setSelectedIndex(4);
        }
        else if (align.equals("char")) {
          editor.alignCombo.setSelectedIndex(5);
        }
        else {
          editor.alignCombo.setSelectedIndex(0);
        }
        editor.alignCombo.setEnabled(true);
        ((Vector) editor.attributes.get("align")).setElementAt(Boolean.TRUE, 1);
      }

      // The bgcolor value is decoded before parsing. Without bgcolor the colour is cleared and the
      // box unchecked.
      if (editor.attributes.get("bgcolor") != null) {
        editor.backgroundCheck.setSelected(true);
        editor.colorButton.setColor(ColorUtil.parseColor(((AttributeBean) editor.getProperty("bean"))
            .decodeValue((String) ((Vector) editor.attributes.get("bgcolor")).elementAt(0))));
        editor.colorButton.setEnabled(true);
        ((Vector) editor.attributes.get("bgcolor")).setElementAt(Boolean.TRUE, 1);
      }
      else {
        editor.colorButton.setColor((Color)null);
        editor.backgroundCheck.setSelected(false);
      }

      // A background-color in style overrides bgcolor. It is parsed from the trimmed text without
      // decodeValue.
      if (editor.attributes.get("style") != null) {
        String style = (String) ((Vector) editor.attributes.get("style")).elementAt(0);
        String background = (String) editor.styleParser.parse(style).get(
            "background-color");
        if (background != null) {
          Color color = ColorUtil.parseColor(background.trim());
          editor.colorButton.setColor(color);
          editor.backgroundCheck.setSelected(true);
        }
      }
      // colorChosen is reset so a colour that was only loaded is not treated as a new pick by
      // buildStyleString or by the write-back.
      editor.colorChosen = false;
    }


    /**
     * Builds the style string.
     * 
     * @return The style string.
     */
    String buildStyleString() {

      String style = null;

      // The current style text, if any, is the base that a new colour is merged into.
      Vector attr = (Vector) editor.attributes.get("style");
      if (attr != null)
        style = (String) attr.elementAt(0);

      Map map = null;

      if (style != null)
        map = editor.styleParser.parse(style);

      StringBuffer buffer = new StringBuffer();

      // the color
      Color color = (Color) editor.colorButton.getColor();

      // With a newly picked colour, bgcolor is cleared in place so the colour lives only in style,
      // and "background-color : <colour>; " is appended to the buffer.
      if (color != null && editor.colorChosen) {

        Vector bgcolor = (Vector) editor.attributes.get("bgcolor");
        if (bgcolor != null) {
          bgcolor.setElementAt(null, 0);
          bgcolor.setElementAt(Boolean.TRUE, 1);
        }

        buffer.append("background-color : "); //$NON-NLS-1$
        buffer.append(ColorUtil.toColorString((Color) editor.colorButton.getColor()));
        buffer.append("; "); //$NON-NLS-1$
      }
      else if (color == null && map != null) {
        if ((map.get("background-color")) != null) {
          editor.removeStyleProperty("background-color : " + map.get("background-color")); //$NON-NLS-1$ //$NON-NLS-2$
          style = (String) ((Vector) editor.attributes.get("style")).elementAt(0);
        }
      }

      // The result is null whenever no colour was appended. That includes the removal case, where
      // the table was already changed directly, and a colour that was loaded but not newly picked.
      if (buffer.toString().trim().length() == 0)
        return null;

      // The new colour is merged into the existing style, or stands alone when the style is absent
      // or blank. For example, a null style with a picked colour returns just "background-color :
      // <colour>; ".
      return (style == null || style.trim().length() == 0) ? buffer
          .toString() : editor.styleParser.merge(style, buffer.toString());
    }

    /**
     * Listener class to refresh the panel.
     */
    class DialogTabListener implements ChangeListener {

      /**
       * The dialog to use.
       */
      private CellPropertiesDialog dialog;

      /**
       * Creates the tab listener.
       * 
       * @param newDialog
       *          The dialog to use.
       */
      DialogTabListener(CellPropertiesDialog newDialog) {
        dialog = newDialog;
      }

      /*
       * (non-Javadoc)
       * 
       * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
       */
      public void stateChanged(ChangeEvent changeEvent) {
        // Moving to the standard tab commits the attribute panel's pending edit and then reloads
        // the controls from the table. Moving to the advanced tab first pushes the standard
        // controls into the table.
        if (((JTabbedPane) changeEvent.getSource()).getSelectedIndex() == 0) {
          // switching to standard panel, load items from advanced panel
          // into attribute hashtable;
          editor.advancedPanel.stopEditing();
          dialog.loadFromAttributes();
        }
        else {
          // switching to advanced panel, load items from standard panel
          // into attribute hashtable;
          dialog.saveToAttributes();
        }
      }
    }

    /**
     * Mouse handler for the colour button.
     */
    protected static class ColorButtonMouseHandler extends MouseAdapter {

      /**
       * The colour button.
       */
      ColorButton colorButton;

      Color background;

      String label;

      Object current;

      String command;

      /**
       * The location of the popup window.
       */
      Point popupLocation;

      /**
       * The dialog to use.
       */
      private final CellPropertiesDialog dialog;

      /**
       * Creates a new handler.
       * 
       * @param newDialog The dialog to use.
       * @param newColorButton The button to use as a base.
       */
      public ColorButtonMouseHandler(CellPropertiesDialog newDialog, ColorButton newColorButton) {
        dialog = newDialog;
        background = new Color(16777215);
        label = null;
        current = null;
        command = null;
        // This Point is reused and overwritten on every release.
        popupLocation = new Point();
        colorButton = newColorButton;
      }

      /*
       * (non-Javadoc)
       * 
       * @see java.awt.event.MouseAdapter#mouseReleased(java.awt.event.MouseEvent)
       */
      public void mouseReleased(MouseEvent event) {

        colorButton.mouseExited(null);

        // The popup opens at the button's left edge, just below it on screen. A button at top 200
        // with height 24 puts the popup at y 224.
        popupLocation.x = colorButton.getLocationOnScreen().x;
        popupLocation.y = colorButton.getLocationOnScreen().y + colorButton.getSize().height;

        // fall back to the default background colour
        Object chosen = colorButton.getColor();
        // With no colour on the button, the editor's default background is preselected in the
        // popup. The button itself stays null unless the popup is accepted.
        if (chosen == null) {
          chosen = dialog.editor.application.getEditorSettings().getDefaultBackground();
        }

        // The colour dialog is created once and kept on the editor. The key handler shares it, and
        // later showDialog calls reuse it.
        if (dialog.editor.colorDialog == null) {
          // get a new instance of the colour dialog
          dialog.editor.colorDialog = dialog.editor.application.getDialogFactory().createColorDialog(
              dialog.editor.colorDialogProps);
        }

        // Location, palettes and mode are set again on every open, so the popup reflects the
        // application's current colour lists.
        dialog.editor.colorDialog.setProperty("location", popupLocation);

        dialog.editor.colorDialog.setProperty("standardcolors", dialog.editor.application.getStandardColors());
        dialog.editor.colorDialog.setProperty("customcolors", dialog.editor.application.getCustomColors());
        dialog.editor.colorDialog.setProperty("automaticcolorenabled", Boolean.TRUE);
        dialog.editor.colorDialog.setProperty("customcolorsonly", dialog.editor.application.isCustomColorsOnly());

        // This key matches the one the OK and Enter handlers use when saving custom colours.
        dialog.editor.colorDialog.setProperty("color", chosen);
        ((ColorChooser)dialog.editor.colorDialog).setPropertyKey("celldlgbgcolor");


        // When the popup is accepted, the button takes the returned colour. A null colour makes
        // the write-back clear the background.
        if ((dialog.editor.colorDialog != null) && dialog.editor.colorDialog.showDialog()) {

          // Get the chosen color
          Object selected = dialog.editor.colorDialog.getProperty("color");
          colorButton.setColor(selected == null ? null : (Color) selected);
        }
        // Custom colours are copied back to the application unless it works with custom colours
        // only.
        if (!dialog.editor.application.isCustomColorsOnly()) {
          dialog.editor.application.setCustomColors((Vector) dialog.editor.colorDialog
              .getProperty("customcolors"));
        }
        // colorChosen turns true after any release on this button, whether or not the popup was
        // accepted. The write-back then writes whatever colour the button holds.
        if (colorButton.getActionCommand().equals("background-color")){
          dialog.editor.colorChosen = true;
        }
      }
    }

    /**
     * Keyboard handler for the button.
     */
    protected static class ColorButtonKeyHandler extends KeyAdapter {

      /**
       * The button to use.
       */
      ColorButton colorButton;

      Color color;

      String text;

      Object current;

      String command;

      /**
       * The location of the popup window.
       */
      Point popupLocation;

      /**
       * The dialog to use.
       */
      private final CellPropertiesDialog dialog;

      /**
       * Creates a new handler.
       * 
       * @param newDialog The dialog to use.
       * @param newColorButton The colour button to use as base.
       */
      public ColorButtonKeyHandler(CellPropertiesDialog newDialog, ColorButton newColorButton) {
        dialog = newDialog;
        color = new Color(16777215);
        text = null;
        current = null;
        command = null;
        popupLocation = new Point();
        colorButton = newColorButton;
      }

      /*
       * (non-Javadoc)
       * 
       * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
       */
      public void keyPressed(KeyEvent event) {
        // Enter or Space opens the same popup as a mouse release. This is why the dialog's
        // accepting Enter listener is not attached to the colour button.
        if ((event.getKeyCode() == KeyEvent.VK_ENTER)
            || (event.getKeyCode() == KeyEvent.VK_SPACE)) {

          colorButton.mouseExited(null);
          // The popup is placed just below the button, as in the mouse handler.
          popupLocation.x = colorButton.getLocationOnScreen().x;
          popupLocation.y = colorButton.getLocationOnScreen().y
              + colorButton.getSize().height;

          // fall back to the default background colour
          Object chosen = colorButton.getColor();
          // The default background is the preselected colour when the button has none.
          if (chosen == null) {
            chosen = dialog.editor.application.getEditorSettings().getDefaultBackground();
          }

          // The same shared colour dialog is created lazily, exactly as in the mouse handler.
          if (dialog.editor.colorDialog == null) {
            // get a new instance of the colour dialog
            dialog.editor.colorDialog = dialog.editor.application.getDialogFactory().createColorDialog(
                dialog.editor.colorDialogProps);
          }

          dialog.editor.colorDialog.setProperty("location", popupLocation);

          dialog.editor.colorDialog.setProperty("standardcolors", dialog.editor.application.getStandardColors());
          dialog.editor.colorDialog
              .setProperty("customcolors", dialog.editor.application.getCustomColors());
          dialog.editor.colorDialog.setProperty("automaticcolorenabled", Boolean.TRUE);
          dialog.editor.colorDialog.setProperty("customcolorsonly", dialog.editor.application.isCustomColorsOnly());

          dialog.editor.colorDialog.setProperty("color", chosen);
          ((ColorChooser)dialog.editor.colorDialog).setPropertyKey("celldlgbgcolor");


          // An accepted popup sets the button colour, which may be null.
          if ((dialog.editor.colorDialog != null) && dialog.editor.colorDialog.showDialog()) {

            // Get the chosen colour
            Object selected = dialog.editor.colorDialog.getProperty("color");
            colorButton.setColor(selected == null ? null : (Color) selected);
          }
          if (!dialog.editor.application.isCustomColorsOnly()) {
            dialog.editor.application.setCustomColors((Vector) dialog.editor.colorDialog
                .getProperty("customcolors"));
          }
          // As with the mouse, any Enter or Space marks the colour as chosen, even after a
          // cancelled popup.
          if (colorButton.getActionCommand().equals("background-color")) {
            dialog.editor.colorChosen = true;
          }
        }

      }
    }
  }

}
