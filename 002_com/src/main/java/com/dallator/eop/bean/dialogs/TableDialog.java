/*
 * Collects table and cell formatting choices in a modal dialog and passes them back through the
 * bean's attributes and the application's saved settings. execute reads each value from a saved
 * setting when one exists, otherwise from the incoming attribute maps, loads the widgets, blocks
 * on the modal window, and on confirmation writes encoded values into the table and cell maps, the
 * settings and the output attributes. The widgets are fields of TableDialog, while the nested
 * window lays them out, handles OK, Cancel, Enter and Escape, and validates input. When an
 * advanced tab exists, the tab listener copies values between the widgets and the shared
 * tableAttributes map before each switch. One window and one color picker are created lazily and
 * reused across calls.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.AttributeBean;
import com.dallator.eop.bean.application.EditorApplication;
import com.dallator.eop.bean.textpane.CiteKeyListener;
import com.dallator.eop.bean.attribute.editor.AttributePanel;
import com.dallator.eop.bean.attribute.editor.ColorButton;
import com.dallator.eop.bean.attribute.editor.CursorTool;
import com.dallator.eop.bean.attribute.editor.ErrorDialog;
import com.dallator.eop.bean.attribute.editor.HeaderPanel;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.editor.license.StyleParser;
import com.dallator.eop.editor.util.ColorUtil;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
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
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Inputs arrive as bean attributes such as application, frame, langbase, bean, tableattributes,
 * cellattributes, colcount, rowcount, caption and captionalign; results go out as tableproperties,
 * cellproperties, colcount, rowcount, caption, captionalign, template and section508table.
 */
public class TableDialog extends CustomBean {
  final int defaultColumnCount = 2;
  final int defaultHeaderRows = 3;
  final int defaultHeaderColumns = 3;
  final int defaultBorderWidth = 1;
  final int defaultCellBorderWidth = 1;
  /**
   * Kinds handed to the color adapters: MODE_STANDARD makes the shared picker use the settings key
   * tabledlgbgcolor and MODE_CUSTOM the key tabledlgbordercolor; the background button gets the
   * first, the border button the second.
   */
  static final int MODE_STANDARD = 0;
  static final int MODE_CUSTOM = 1;
  
	/**
	 * Created on the first execute call and reused afterwards, so the widgets it lays out keep
	 * their items and listeners between runs.
	 */
	protected TableDialogWindow dialog = null;
  protected ErrorDialog errorDialog = null;
  
  /**
   * These widgets belong to TableDialog rather than the window so execute can load and read them
   * directly; the window constructor fills the boxes with items and attaches the listeners.
   */
  JComboBox widthUnitBox = new JComboBox();
  JComboBox cellWidthUnitBox = new JComboBox();
  JComboBox cellHeightUnitBox = new JComboBox();
  JComboBox cellValignBox = new JComboBox();
  JCheckBox captionCheckBox = new JCheckBox();
  JComboBox captionAlignBox = new JComboBox();
  JLabel captionAlignLabel = new JLabel();
  JTextField captionField = new JTextField("", 13);

  /**
   * Shared item list for the border, padding and spacing spinners: index 0 holds the empty string
   * meaning no value, followed by the strings "0" to "100".
   */
  ArrayList spinnerValues;
  JSpinner borderSpinner;
  /**
   * Both stay null until the window constructor builds them with numeric models, so nothing may
   * use them before the dialog exists.
   */
  JSpinner rowsSpinner;
  JSpinner columnsSpinner;
  JSpinner cellPaddingSpinner;
  JSpinner cellSpacingSpinner;
  
  JTextField widthField;
  JTextField cellWidthField;
  JTextField cellHeightField;

  JComboBox alignBox;
  /**
   * Both buttons are created in execute before the window, because the window constructor attaches
   * key and mouse listeners to them.
   */
  ColorButton backgroundColorChooser;
  ColorButton borderColorChooser;

  /**
   * One picker shared by both color buttons and by the OK handler; created by the first click or
   * key press that opens it.
   */
  CustomBean colorPicker;
  Hashtable colorPickerArgs;
  
	EditorApplication application;
  /**
   * Reset to false before each showing and set to true by the window only after validateInput
   * passes; execute runs its write-back only when it is true.
   */
  boolean confirmed;
  boolean advancedSupported;
  /**
   * Map the window's sync methods read and write. execute declares a local of the same name, so
   * inside execute the bare name means the incoming attribute map and this field is reached only
   * as this.tableAttributes.
   */
  Hashtable tableAttributes;
  JTabbedPane tabbedPane;
  AttributePanel advancedPanel;
  /**
   * Set by the window constructor; the merge and remove paths of the style helpers need it.
   */
  StyleParser styleParser;
  /**
   * Created in createTabbedPane; validateInput checks its headers and execute reads its header
   * counts, ids and summary after confirmation.
   */
  CursorTool section508Panel;
  JPanel standardPanel;
  
	/**
	 * Builds the widgets that need more than a default constructor; the window that lays them out
	 * is created later, in execute.
	 */
	public TableDialog() {
    captionField.addKeyListener(new CiteKeyListener());
    spinnerValues = new ArrayList();
    spinnerValues.add(0, new String(""));
    // The 101 iterations put "0" at index 1 through "100" at index 101, giving 102 entries with
    // the empty string first.
    for (int i = 0; i < 101; i++) {
      spinnerValues.add(i + 1, new Integer(i).toString());
    }
    // Each spinner gets its own model over the same list. The values are strings, so setValue
    // needs a string that is in the list, such as "5"; anything else, null included, makes the
    // model throw IllegalArgumentException.
    borderSpinner = new JSpinner(new SpinnerListModel(spinnerValues));
    cellPaddingSpinner = new JSpinner(new SpinnerListModel(spinnerValues));
    cellSpacingSpinner = new JSpinner(new SpinnerListModel(spinnerValues));
    
    widthField = new JTextField("", 4);
    cellWidthField = new JTextField("", 4);
    cellHeightField = new JTextField("", 4);
    
    alignBox = new JComboBox();
    backgroundColorChooser = null;
    borderColorChooser = null;
    
    colorPicker = null;
    colorPickerArgs = null;
    
    confirmed = false;
    advancedSupported = false;
	}
  
  /**
   * Adds or replaces one declaration in the given map's style entry. With no style yet, name width
   * and value 300px store "width: 300px"; otherwise the parser merges the new declaration into the
   * existing text, which needs styleParser from the window constructor.
   */
  void addStyleProperty(String name, String value, Hashtable tableAttributes) {
    String oldStyle;
    if ((oldStyle = (String) tableAttributes.get("style")) == null) {
      tableAttributes.put("style", name + ": " + value);
    } else {
      String newStyle = styleParser.merge(oldStyle, name + ": " + value);
      tableAttributes.put("style", newStyle);
    }
  }

  /**
   * Works on the field map, not a passed one. When the parser returns null for what remains, the
   * whole style key is removed, since a Hashtable cannot hold a null value.
   */
  void removeStyleProperty(String name) {
    String oldStyle = (String) tableAttributes.get("style");
    if (oldStyle != null) {
      String newStyle = styleParser.removeProperty(oldStyle, name);
      if (newStyle == null) {
        tableAttributes.remove("style");
      } else {
        tableAttributes.put("style", newStyle);
      }
    }
  }
  
	/**
	 * Runs one complete dialog session and returns whether the user confirmed. The order matters:
	 * color buttons first, then the window that needs them, then every widget loaded from settings
	 * or attributes, then the blocking show, and only after a confirmed close the write-back of
	 * attributes and settings. Cancel, Escape and closing the window make it return false.
	 */
	@Override
	public boolean execute() {
		Hashtable tableAttributes;
		Hashtable cellAttributes;
		String border = null;
		String color;String colCount;
		String rowCount;
    String align = null;
    String caption;
    String captionAlign;
    String cellWidth;
    String cellHeight;
		String width = null;
    String cellPadding = null;
    String cellSpacing = null;
    String value = null;
    String mode = null;
    String cellValign = null;

		Color background = null;
    // Read before the window is built, because the window constructor uses table.application for
    // the unit choices and the row and column limits.
    application = (EditorApplication) getAttribute("application");

    String metal = null;
    if(backgroundColorChooser != null) {
      // Kept from the first run, because the reused dialog shows these buttons.
    }
    else if(metal == null) {
      backgroundColorChooser = new ColorButton(application);
    }
    else {
      backgroundColorChooser = new ColorButton(application);
    }

    // background is still null here, so the button starts cleared and only the values loaded below
    // set it.
    backgroundColorChooser.setSelectedColor(background);
    if (borderColorChooser == null) {
      borderColorChooser = new ColorButton(application);
    }
    borderColorChooser.setSelectedColor((Color) null);

		// The dialog constructor creates the row and column spinners and the style parser, so it
		// must run before any of them is used below. A reused dialog's tab sync and a new advanced
		// tab take this call's table map; the tab stays disabled while a template is chosen.
		if (dialog == null) {
      // Owner frame of the modal window; the same frame is used later to center it.
      Frame frame = (Frame) getAttribute("frame");

			// The text under key TPT becomes the window title.
			mode = ((LangBase) getAttribute("langbase")).getString("TPT");
			dialog = new TableDialogWindow(this, frame, mode);
		}
		else if (advancedPanel != null) {
			this.tableAttributes = (Hashtable) getAttribute("tableattributes");
			advancedPanel = new AttributePanel(application, this.tableAttributes, "table");
			advancedPanel.setPreferredSize(new Dimension(250,100));
			advancedPanel.addKeyListener(dialog);
			advancedPanel.setEnabled(widthField.isEnabled());
			// Index 2 is the advanced tab, because createTabbedPane adds the standard and 508 tabs
			// first and buildAdvancedLayout appends this one.
			tabbedPane.setComponentAt(2, advancedPanel);
		}
		// From here on this local map is the one written back on confirmation and published as
		// tableproperties.
		tableAttributes = (Hashtable) getAttribute("tableattributes");

		// Each value below prefers the saved setting from the last confirmed dialog over the
		// incoming attribute and passes either through the bean's decodeValue. If tabledlgborder
		// was saved, for example, the table's own border attribute is ignored for this run.
		if (application.getSettings().getProperty("tabledlgborder") != null) {
			border = ((AttributeBean) getAttribute("bean")).decodeValue(application.getSettings().getProperty("tabledlgborder"));
		}
		else {
			border = ((AttributeBean) getAttribute("bean")).decodeValue((String) tableAttributes.get("border"));
		}

		// The border color comes only from the saved setting; without one, color stays null and
		// the border button stays cleared.
		if (application.getSettings().getProperty("tabledlgbordercolor") != null) {
			color = ((AttributeBean) getAttribute("bean")).decodeValue(application.getSettings().getProperty("tabledlgbordercolor"));
		}
		else {
      color = null;
    }

		if (color != null) {
			// Color.decode parses the text as an integer color value, so forms such as #RRGGBB or
			// 0xRRGGBB are accepted.
			Color borderColorLocal = Color.decode(color);
			borderColorChooser.setSelectedColor(borderColorLocal);
		}

		if (application.getSettings().getProperty("tabledlgwidth") != null) {
			width = ((AttributeBean) getAttribute("bean")).decodeValue(application.getSettings().getProperty("tabledlgwidth"));
		}
		else {
			width = ((AttributeBean) getAttribute("bean")).decodeValue((String) tableAttributes.get("width"));
		}

		if (application.getSettings().getProperty("tabledlgcellpadding") != null) {
			cellPadding = ((AttributeBean) getAttribute("bean")).decodeValue(application.getSettings().getProperty("tabledlgcellpadding"));
		}
		else {
			cellPadding = ((AttributeBean) getAttribute("bean")).decodeValue((String) tableAttributes.get("cellpadding"));
		}

		if (application.getSettings().getProperty("tabledlgcellspacing") != null) {
			cellSpacing = ((AttributeBean) getAttribute("bean")).decodeValue(application.getSettings().getProperty("tabledlgcellspacing"));
		}
		else {
			cellSpacing = ((AttributeBean) getAttribute("bean")).decodeValue((String) tableAttributes.get("cellspacing"));
		}

		if (application.getSettings().getProperty("tabledlgalign") != null) {
			align = ((AttributeBean) getAttribute("bean")).decodeValue(application.getSettings().getProperty("tabledlgalign"));
		}
		else {
			align = ((AttributeBean) getAttribute("bean")).decodeValue((String) tableAttributes.get("align"));
		}

		// The background setting is used without decodeValue. When neither source has a value,
		// color is null, Color.decode throws, and the catch leaves background null so the button
		// stays cleared.
		try {
			if (application.getSettings().getProperty("tabledlgbgcolornodlg") != null) {
				color = application.getSettings().getProperty("tabledlgbgcolornodlg");
			}
			else {
				color = ((AttributeBean) getAttribute("bean")).decodeValue((String) tableAttributes.get("bgcolor"));
			}
			background = Color.decode(color);
		} catch (Exception e) {
		}
		// The bgcolor attribute is dropped once its color sits in the button, because a confirmed
		// run writes the color back as a background-color style declaration instead.
		if (null != background) {
			backgroundColorChooser.setSelectedColor(background);
			tableAttributes.remove("bgcolor");
		}

		// Row and column counts are taken as plain strings, not decoded, and parsed further down
		// when the spinners are set.
		if (application.getSettings().getProperty("tabledlgcolcount") != null) {
			colCount = application.getSettings().getProperty("tabledlgcolcount");
		}
		else {
			colCount = (String) getAttribute("colcount");
		}

		if (application.getSettings().getProperty("tabledlgrowcount") != null) {
			rowCount = application.getSettings().getProperty("tabledlgrowcount");
		}
		else {
			rowCount = (String) getAttribute("rowcount");
		}

		// The cell map must be present: cell width, height and valign fall back to it, and the
		// write-back stores into the same map.
		cellAttributes = (Hashtable) getAttribute("cellattributes");

		if (application.getSettings().getProperty("tabledlgcellwidth") != null) {
			cellWidth = ((AttributeBean) getAttribute("bean")).decodeValue(application.getSettings().getProperty("tabledlgcellwidth"));
		}
		else {
			cellWidth = ((AttributeBean) getAttribute("bean")).decodeValue((String) cellAttributes.get("width"));
		}

		if (application.getSettings().getProperty("tabledlgcellheight") != null) {
			cellHeight = ((AttributeBean) getAttribute("bean")).decodeValue(application.getSettings().getProperty("tabledlgcellheight"));
		}
		else {
			cellHeight = ((AttributeBean) getAttribute("bean")).decodeValue((String) cellAttributes.get("height"));
		}

		if (application.getSettings().getProperty("tabledlgcellvalign") != null) {
			cellValign = ((AttributeBean) getAttribute("bean")).decodeValue(application.getSettings().getProperty("tabledlgcellvalign"));
		}
		else {
			cellValign = ((AttributeBean) getAttribute("bean")).decodeValue((String) cellAttributes.get("valign"));
		}

    // A value outside the list, or null, makes SpinnerListModel throw and the spinner shows the
    // empty entry instead; a saved border of "150", for example, lies beyond "100" and shows as
    // empty.
    try {
      borderSpinner.setValue(border);
    }
    catch (Exception e) {
	borderSpinner.setValue("");
    }
		// The box is editable only while selecting, because a non-editable JComboBox ignores
		// setSelectedItem for an item it does not hold, which happens when the application allows
		// a single unit.
		widthUnitBox.setEditable(true);

		// A value without % counts as PX and loses a trailing "px", so "200px" and "200" both show
		// 200; "50%" selects PC and shows 50.
		if (width != null && width.length() >= 1) {
			if (width.indexOf("%") == -1) {
				widthUnitBox.setSelectedItem(((LangBase) getAttribute("langbase")).getString("PX"));

				if (width.endsWith("px")) {
					widthField.setText(width.substring(0,
																						 width.length() - 2));
				}
				else {
					widthField.setText(width);
				}
			}
			else {
				widthUnitBox.setSelectedItem(((LangBase) getAttribute("langbase")).getString("PC"));
				widthField.setText(width.substring(0, width.length() - 1));
			}
		}
		else {
			// With no width the first unit item is selected, which is PC when the application
			// allows both units.
			widthUnitBox.setSelectedIndex(0);
		}
		widthUnitBox.setEditable(false);

 
    try {
      // A missing or non-numeric count makes new Integer throw NumberFormatException, and the
      // spinner falls back to 2.
      columnsSpinner.setValue(new Integer(colCount));
    }
    catch (Exception e) {
      columnsSpinner.setValue(new Integer(2));
    }
    try {
      rowsSpinner.setValue(new Integer(rowCount));
    }
    catch (Exception e) {
      rowsSpinner.setValue(new Integer(2));
    }

    // Cell width follows the table width rules except that no "px" suffix is stripped, so the text
    // shows as stored.
    cellWidthUnitBox.setEditable(true);

    if (cellWidth != null && cellWidth.length() >= 1) {
      if (cellWidth.indexOf("%") == -1) {
	  cellWidthUnitBox.setSelectedItem(((LangBase) getAttribute("langbase")).getString("PX"));
	  cellWidthField.setText(cellWidth);
      }
      else {
	  cellWidthUnitBox.setSelectedItem(((LangBase) getAttribute("langbase")).getString("PC"));
	  cellWidthField.setText(cellWidth.substring(0, 
						     cellWidth.length() - 1));
      }
    } 
    else {
      cellWidthUnitBox.setSelectedIndex(0);
    }
    cellWidthUnitBox.setEditable(false);
  
 // Same handling as cell width, using the height text and the height unit box.
 cellHeightUnitBox.setEditable(true);

    if (cellHeight != null && cellHeight.length() >= 1) {
      if (cellHeight.indexOf("%") == -1) {
	  cellHeightUnitBox.setSelectedItem
	      (((LangBase) getAttribute("langbase")).getString("PX"));
	  cellHeightField.setText(cellHeight);
      }
      else {
	  cellHeightUnitBox.setSelectedItem
	      (((LangBase) getAttribute("langbase")).getString("PC"));
	  cellHeightField.setText(cellHeight.substring(0,
						       cellHeight.length() - 1));
      }
    } 
    else {
      cellHeightUnitBox.setSelectedIndex(0);
    }
   cellHeightUnitBox.setEditable(false);



 
    // Padding and spacing use the border's fallback: a value missing from the list shows the empty
    // entry.
    try {
      cellPaddingSpinner.setValue(cellPadding);

    }
    catch (Exception e) {
      cellPaddingSpinner.setValue("");

    }

try {
      cellSpacingSpinner.setValue(cellSpacing);

    }
    catch (Exception e) {
     cellSpacingSpinner.setValue("");
    }

		// A saved caption wins over the caption attribute; any non-null caption, even an empty
		// one, turns the caption controls on.
		if (application.getSettings().getProperty("tabledlgcaption") != null) {
			caption = application.getSettings().getProperty("tabledlgcaption");
		}
		else {
			caption = (String) getAttribute("caption");
		}

    if (caption != null) {
      captionCheckBox.setSelected(true);
      captionField.setEnabled(true);
      captionField.setText(caption);

			if (application.getSettings().getProperty("tabledlgcaptionalign") != null) {
				captionAlign = (String) application.getSettings().getProperty("tabledlgcaptionalign");
	
			}
			else {
				captionAlign = (String) getAttribute("captionalign");
			}
      // Left, right, top and bottom map to indexes 1 to 4 in the order the window added the items;
      // null selects 0, and any other text keeps the previous selection.
      if (captionAlign == null) {
        captionAlignBox.setSelectedIndex(0);
      }
      else {
        if (captionAlign.equals("left")) {
          captionAlignBox.setSelectedIndex(1);
        }
        else if (captionAlign.equals("right")) {
          captionAlignBox.setSelectedIndex(2);
        }
        else if (captionAlign.equals("top")) {
          captionAlignBox.setSelectedIndex(3);
        }
        else if (captionAlign.equals("bottom")) {
          captionAlignBox.setSelectedIndex(4);
        }
      }
      captionAlignLabel.setEnabled(true);
      captionAlignBox.setEnabled(true);
    }
    else {
      captionCheckBox.setSelected(false);
      captionField.setEnabled(false);
      captionAlignLabel.setEnabled(false);
      captionAlignBox.setEnabled(false);
    }

		// Left, center and right map to indexes 1 to 3; an unrecognised value keeps the current
		// selection and null selects the first item.
		if (align != null) {
			if (align.equals("left")) {
				alignBox.setSelectedIndex(1);
			}
			else if (align.equals("center")) {
				alignBox.setSelectedIndex(2);
			}
			else if (align.equals("right")) {
				alignBox.setSelectedIndex(3);
			}
		}
		else {
			alignBox.setSelectedIndex(0);
		}
    // There is no else branch here, so a null valign keeps whatever the box currently shows.
    if (cellValign != null) {
      if (cellValign.equals("top")) {
	  cellValignBox.setSelectedIndex(1);
      }
      else if (cellValign.equals("middle")) {
	  cellValignBox.setSelectedIndex(2);
      }
      else if (cellValign.equals("bottom")) {
	  cellValignBox.setSelectedIndex(3);
      }
      else if (cellValign.equals("baseline")) {
	  cellValignBox.setSelectedIndex(4);
      }
    }

    // The window is hidden before centering over the frame, and confirmed is cleared so a true
    // value from an earlier run cannot count. Because the window is modal, show blocks until OK,
    // Cancel, Enter, Escape or closing disposes it.
    dialog.setVisible(false);
    CustomDialogUtil.centerOnComponent((Frame) getAttribute("frame"), dialog);
    confirmed = false;
    dialog.show();

    // Each confirmed value is encoded through the bean, stored in the table or cell map or an
    // output attribute, and mirrored into the settings so the next execute starts from it.
    if (confirmed) {
      value = borderSpinner.getValue().toString();

      // An empty border entry removes the attribute; the saved border setting is left as it is.
      if (value.trim().length() > 0) {
	  value = (String) ((AttributeBean) getAttribute("bean")).
	      encodeValue(value);
	  tableAttributes.put("border", value);
	  application.getSettings().setProperty("tabledlgborder", value);
      }
      else {
	  tableAttributes.remove("border");
      }
      // An empty width field leaves the width attribute, the style and the width setting
      // untouched.
      if (widthField.getText().trim().length() > 0) {
        boolean px = false;
        // The existing style is parsed only to learn whether it already holds a width declaration.
        String origValue = (String) tableAttributes.get("style");
        Map properties = null;
        if (origValue != null) {
          properties = styleParser.parse(origValue);
        }
        value = new String(widthField.getText());
	value = (String) ((AttributeBean) getAttribute("bean")).encodeValue(value);
        // px is true only when the PX item is selected; any other unit gets a "%" suffix, so 50
        // becomes "50%".
        px = widthUnitBox.getSelectedItem().equals(((LangBase) getAttribute("langbase")).getString("PX"));

	if (!px) {
	  value = value + "%";
	}
        // Plain HTML output with no width in the style keeps width as an attribute. Otherwise the
        // width goes into the style: 300 with PX becomes "width: 300px" and 50 with PC becomes
        // "width: 50%".
        if (!application.isCssOutput() && (properties == null || properties.get("width") == null)) {
          tableAttributes.put("width", value);
        }
        else {
          addStyleProperty("width", (px ? (value + "px") : value), tableAttributes);
          // if also found as html attribute, update this one.
          if (tableAttributes.get("width") != null) {
            tableAttributes.put("width", value);
          }
          if (application.isCssOutput()) {
            // always update style and remove attribute
            if (tableAttributes.get("width") != null) {
              tableAttributes.remove("width");
            }
          }
        }
        // The setting holds the value without any px suffix, such as "300" or "50%", which is the
        // form execute parses on the next run.
        application.getSettings().setProperty("tabledlgwidth", value);
      }
      // A cleared background button removes the setting; a chosen color is stored as an encoded
      // hex string both as a background-color declaration and under tabledlgbgcolornodlg.
      if (backgroundColorChooser.getSelectedColor() == null) {
        application.getSettings().remove("tabledlgbgcolornodlg");
      }
      else {
        value = (String) ((AttributeBean) getAttribute("bean")).encodeValue(ColorUtil.toHexString((Color) backgroundColorChooser.getSelectedColor()));
        addStyleProperty("background-color", value, tableAttributes);
        application.getSettings().setProperty("tabledlgbgcolornodlg", value);
      }
	// Border color follows the same pattern under tabledlgbordercolor, which execute decodes on
	// the next run.
	if (borderColorChooser.getSelectedColor() != null) {
	    value = (String) ((AttributeBean) getAttribute("bean")).encodeValue(ColorUtil.toHexString((Color) borderColorChooser.getSelectedColor()));
	    addStyleProperty("border-color", value, tableAttributes);
	    application.getSettings().setProperty("tabledlgbordercolor", value);
	}
	else {
	    application.getSettings().remove("tabledlgbordercolor");
	}

      // Empty padding or spacing removes the attribute and saves an empty setting, which is still
      // non-null and so counts as a saved value on the next run.
      if (cellPaddingSpinner.getValue().toString().trim().length() > 0) {
        value = cellPaddingSpinner.getValue().toString();
	value = (String) ((AttributeBean) getAttribute("bean")).
	    encodeValue(value);
	tableAttributes.put("cellpadding", value);
	application.getSettings().setProperty("tabledlgcellpadding", value);
      }
      else {
	  tableAttributes.remove("cellpadding");
	  application.getSettings().setProperty("tabledlgcellpadding", "");
      }
      if (cellSpacingSpinner.getValue().toString().trim().length() > 0) {
        value = cellSpacingSpinner.getValue().toString();
	value = (String) ((AttributeBean) getAttribute("bean")).encodeValue(value);
	tableAttributes.put("cellspacing", value);
	application.getSettings().setProperty("tabledlgcellspacing", value);
      }
      else {
	  tableAttributes.remove("cellspacing");
	  application.getSettings().setProperty("tabledlgcellspacing", "");
      }

      // Index 0 stores an empty align value rather than removing the attribute; the indexes follow
      // the item order built in the window constructor.
      switch (alignBox.getSelectedIndex()) {
        case 0: {
      	  value = (String)"";
      	  break;
        }
        case 1: {
      	  value = (String)"left";
      	  break;
        }
        case 2: {
      	  value = (String)"center";
      	  break;
        }
        case 3: {
      	  value = (String)"right";
      	  break;
        }
        default: {
            value = null;
            break;
        }
      }

      if (value != null) {
        value = (String)((AttributeBean) getAttribute("bean")).encodeValue(value);
        tableAttributes.put("align", value);
	application.getSettings().setProperty("tabledlgalign", value);
      }

      // The local table map is published as tableproperties; colcount and rowcount follow as
      // strings of the spinner integers.
      setAttribute("tableproperties", tableAttributes);

  	  value = (((Integer) columnsSpinner.getValue()).toString());
  	  setAttribute("colcount", value);
  	  application.getSettings().setProperty("tabledlgcolcount", value);

		  value = (((Integer) rowsSpinner.getValue()).toString());
  	  setAttribute("rowcount", value);
      application.getSettings().setProperty("tabledlgrowcount", value);


   // Cell width and height get "%" only for the PC item and no suffix otherwise, so 40 with PC
   // gives "40%" and 120 with PX gives "120".
   if (cellWidthField.getText().trim().length() > 0) {
      value = new String(cellWidthField.getText()
        + (cellWidthUnitBox.getSelectedItem().equals
      (((LangBase) getAttribute("langbase")).getString("PC")) ? "%" : ""));
      value = (String) ((AttributeBean) getAttribute("bean")).encodeValue(value);
      cellAttributes.put("width", value);
      application.getSettings().setProperty("tabledlgcellwidth", value);
    }
    else {
      	   cellAttributes.remove("width");
    	   application.getSettings().setProperty("tabledlgcellwidth", "");
    }

    if (cellHeightField.getText().trim().length() > 0) {
      value = new String(cellHeightField.getText() + 
			 (cellHeightUnitBox.getSelectedItem().equals
			  (((LangBase) getAttribute("langbase")).getString("PC")) ? 
			      "%" : ""));
      value = (String) ((AttributeBean) getAttribute("bean")).encodeValue(value);
      cellAttributes.put("height", value);
      application.getSettings().setProperty("tabledlgcellheight", value);
    }
    else {
      cellAttributes.remove("height");
      application.getSettings().setProperty("tabledlgcellheight", "");
    }

    // Index 0 yields null, so no valign is written and any valign already in the cell map stays
    // there, while the setting is saved as an empty string.
    switch (cellValignBox.getSelectedIndex()) {
      case 1: {
	  value = (String)"top";
	  break;
      }
      case 2: 
	  value = (String)"middle";
	  break;
      case 3: {
	  value = (String)"bottom";
	  break;
      }
      case 4: {
	  value = (String)"baseline";
	  break;
      }
      default: {
        value = null;
        break;
      }
    }

    if (value != null) {
      value = (String)((AttributeBean) getAttribute("bean")).
	  encodeValue(value);
      cellAttributes.put("valign", value);
      application.getSettings().setProperty("tabledlgcellvalign", value);
    }
    else {
      application.getSettings().setProperty("tabledlgcellvalign", "");
    }
  
    // The cell map goes out after width, height and valign have been applied to it.
    setAttribute("cellproperties", cellAttributes);
    
      // A checked caption box outputs the field text even when empty; caption is then reused for
      // the alignment, which stays null for index 0.
      if (captionCheckBox.isSelected()) {
        caption = captionField.getText();
        setAttribute("caption", caption);
	      application.getSettings().setProperty("tabledlgcaption", caption);

        caption = null;
        switch (captionAlignBox.getSelectedIndex()) {
          case 1: {
            caption = "left";
            break;
          }
          case 2: {
            caption = "right";
            break;
          }
          case 3: {
            caption = "top";
            break;
          }
          case 4: {
            caption = "bottom";
            break;
          }
	  default: break;
        }
	if (caption != null) {
	    application.getSettings().setProperty("tabledlgcaptionalign", caption);
	}
	else {
	    application.getSettings().setProperty("tabledlgcaptionalign", "");
	}
	// captionalign goes out as null for the first item, while the setting saves an empty string in
	// that case.
	setAttribute("captionalign", caption);
      }
      else {
	  // Unchecking clears both outputs and removes both settings, so the next run starts with the
	  // caption off unless the caption attribute is set.
	  setAttribute("caption", null);
	  setAttribute("captionalign", null);
	  application.getSettings().remove("tabledlgcaption");
	  application.getSettings().remove("tabledlgcaptionalign");
      }

	  // A blank label or the text under key TEMPLATENONE means no template; any other label text
	  // is passed on as the template name.
	  if ((dialog.templateLabel.getText().trim().equals("")) ||
		  (dialog.templateLabel.getText().trim().equals(((LangBase) getAttribute("langbase")).getString("TEMPLATENONE"))) ) {
		setAttribute("template", null);
	    }
	  else {
		String templateName = dialog.templateLabel.getText().trim();
		if (!templateName.equals("")) {
		  setAttribute("template", templateName);
		}
	  }
    
    // One save after every setting above has been set.
    application.saveSettings();

    // The 508 results go out as one table: header row and column counts as Integers, the header id
    // arrays when present, and the summary when not null.
    Hashtable section508Table = new Hashtable();
    section508Table.put("rowheader", new Integer(section508Panel.getRowHeader())); 
    section508Table.put("colheader", new Integer(section508Panel.getColumnHeader())); 
    String[][][] ids = section508Panel.getHeaderIds();
    if (ids != null) {
      if (ids[0] != null) {
        section508Table.put("508rowid", ids[0]);
      }
      if (ids[1] != null) {
        section508Table.put("508colid", ids[1]);
      }
    }
    if (section508Panel.getSummary() != null) {
      section508Table.put("summary", section508Panel.getSummary());
    }
    setAttribute("section508table", section508Table);
    
  }
	return confirmed;
}
  
 /**
  * Modal window that lays out the TableDialog widgets, handles OK, Cancel, Enter and Escape,
  * validates input and keeps the standard and advanced tabs in step. It is its own ActionListener
  * for the two buttons and its own KeyListener on most fields, so Enter confirms and Escape closes
  * from any of them.
  */
 static class TableDialogWindow extends JDialog implements ActionListener, KeyListener {
   JButton okButton;
   JButton cancelButton;
   /**
    * Shows the chosen template name; created in addTemplateRow, read by execute and validateInput,
    * and updated by AutoFormatListener.
    */
   private JLabel templateLabel;
   final TableDialog table;
    
	/**
	 * Needs table.application and both color buttons already set, which execute does first;
	 * creates the style parser and the row and column spinners before building the layout that
	 * places them.
	 */
	TableDialogWindow(TableDialog tableDialog, Frame f, String defaultMode) {
		// The third argument makes the dialog modal, which is what lets execute block on show.
		super(f, defaultMode, true);
        this.table = tableDialog;
        
    okButton = null;
    cancelButton = null;
    templateLabel = null;
    
    table.styleParser = new StyleParser();

    // Both count spinners start at 0, step by 1 and take the application's row and column limits
    // as maximum; validateInput still rejects 0 and values above those limits.
    table.rowsSpinner = new JSpinner(new SpinnerNumberModel((int)0, (int)0, (int)((EditorApplication)
	table.getAttribute("application")).getMaxRows(), (int)1));
    table.columnsSpinner = new JSpinner(new SpinnerNumberModel((int)0, (int)0, (int)((EditorApplication)table.getAttribute("application")).getMaxColumns(), (int)1));

	  table.columnsSpinner.setPreferredSize(table.rowsSpinner.getPreferredSize());

    // Closing the window only disposes it, so confirmed stays false and execute skips the
    // write-back.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent event) {
        dispose();
      }
    });

    addKeyListener(this);        

    // Button labels are padded with three spaces on each side; actionPerformed trims the action
    // command before comparing it with the looked-up texts.
    okButton = new JButton("   " + ((LangBase) table.getAttribute("langbase")).getString("BTN_OK") + "   ");
    cancelButton = new JButton("   " + ((LangBase) table.getAttribute("langbase")).getString("BTN_CANCEL") + "   ");

		okButton.addActionListener(this);
		cancelButton.addActionListener(this);

    okButton.addKeyListener(this);
    cancelButton.addKeyListener(this);
    table.widthField.addKeyListener(this);
    table.cellWidthUnitBox.addKeyListener(this);
    table.cellHeightUnitBox.addKeyListener(this);
    table.alignBox.addKeyListener(this);
    table.widthUnitBox.addKeyListener(this);
    // Each color button gets its own key and mouse adapter; the kind passed decides which settings
    // key the shared picker uses.
    table.backgroundColorChooser.addKeyListener(new ColorKeyAdapter(this,table.backgroundColorChooser, TableDialog.MODE_STANDARD));
    table.borderColorChooser.addKeyListener(new ColorKeyAdapter(this,table.borderColorChooser, TableDialog.MODE_CUSTOM));
    table.cellWidthField.addKeyListener(this);
    table.cellHeightField.addKeyListener(this);
    table.rowsSpinner.addKeyListener(this);
    table.columnsSpinner.addKeyListener(this);
    table.cellPaddingSpinner.addKeyListener(this);
    table.cellSpacingSpinner.addKeyListener(this);
    table.cellValignBox.addKeyListener(this);
    table.captionCheckBox.addKeyListener(this);
    table.captionField.addKeyListener(this);
    table.captionAlignLabel.addKeyListener(this);
    table.captionAlignBox.addKeyListener(this);
    // Checking or unchecking the caption box enables or disables the caption field and alignment
    // controls at once.
    table.captionCheckBox.addItemListener(new CaptionToggleListener(this));
    table.backgroundColorChooser.addMouseListener(new ColorMouseAdapter(this,table.backgroundColorChooser, TableDialog.MODE_STANDARD));
    table.borderColorChooser.addMouseListener(new ColorMouseAdapter(this,table.borderColorChooser, TableDialog.MODE_CUSTOM));

    // With a configured width unit only one item is added: PC for "percent", PX for anything else.
    // With none, both are added with PC first, so index 0 selects PC.
    if (table.application.getWidthUnit().length() > 0) {
      if (table.application.getWidthUnit().equals("percent")) {
	table.widthUnitBox.addItem(((LangBase) table.getAttribute("langbase")).getString("PC"));
	table.cellWidthUnitBox.addItem(((LangBase) table.getAttribute("langbase")).getString("PC"));
    	}
      else {
	table.widthUnitBox.addItem(((LangBase) table.getAttribute("langbase")).getString("PX"));
	table.cellWidthUnitBox.addItem(((LangBase) table.getAttribute("langbase")).getString("PX"));
      }
    }
    else {
      table.widthUnitBox.addItem(((LangBase) table.getAttribute("langbase")).getString("PC"));
      table.widthUnitBox.addItem(((LangBase) table.getAttribute("langbase")).getString("PX"));
      table.cellWidthUnitBox.addItem(((LangBase) table.getAttribute("langbase")).getString("PC"));
      table.cellWidthUnitBox.addItem(((LangBase) table.getAttribute("langbase")).getString("PX"));
    }

    table.widthUnitBox.setSelectedIndex(0);
    table.cellWidthUnitBox.setSelectedIndex(0);

  // The height unit box follows the same rule using the application's height unit.
  if (table.application.getHeightUnit().length() > 0) {
      if (table.application.getHeightUnit().equals("percent")) {
	table.cellHeightUnitBox.addItem(((LangBase) table.getAttribute("langbase")).getString("PC"));
      }
      else {
	table.cellHeightUnitBox.addItem(((LangBase) table.getAttribute("langbase")).getString("PX"));
      }
    }
    else {
      table.cellHeightUnitBox.addItem(((LangBase) table.getAttribute("langbase")).getString("PC"));
      table.cellHeightUnitBox.addItem(((LangBase) table.getAttribute("langbase")).getString("PX"));
    }

    table.cellHeightUnitBox.setSelectedIndex(0);

    // The item order here fixes the indexes that execute, applyToAttributes and loadFromAttributes
    // map to left, center and right.
    table.alignBox.addItem(((LangBase) table.getAttribute("langbase")).getString("DFL"));
    table.alignBox.addItem(((LangBase) table.getAttribute("langbase")).getString("LFT"));
    table.alignBox.addItem(((LangBase) table.getAttribute("langbase")).getString("CTR"));
    table.alignBox.addItem(((LangBase) table.getAttribute("langbase")).getString("RGT"));
    table.alignBox.setSelectedIndex(0);

    // These items line up with top, middle, bottom and baseline at indexes 1 to 4 in execute.
    table.cellValignBox.addItem(((LangBase) table.getAttribute("langbase")).getString("DFL"));
    table.cellValignBox.addItem(((LangBase) table.getAttribute("langbase")).getString("TOP"));
    table.cellValignBox.addItem(((LangBase) table.getAttribute("langbase")).getString("MDL"));
    table.cellValignBox.addItem(((LangBase) table.getAttribute("langbase")).getString("BTM"));
  table.cellValignBox.addItem(((LangBase) table.getAttribute("langbase")).getString("BLN"));
    table.cellValignBox.setSelectedIndex(0);

    
    // These items sit at the indexes execute maps to left, right, top and bottom.
    table.captionAlignBox.addItem(((LangBase) table.getAttribute("langbase")).getString("DFL"));
    table.captionAlignBox.addItem(((LangBase) table.getAttribute("langbase")).getString("LFT"));
    table.captionAlignBox.addItem(((LangBase) table.getAttribute("langbase")).getString("RGT"));
    table.captionAlignBox.addItem(((LangBase) table.getAttribute("langbase")).getString("TOP"));
    table.captionAlignBox.addItem(((LangBase) table.getAttribute("langbase")).getString("BTM"));

    table.captionAlignBox.setSelectedIndex(0);

	  getContentPane().setLayout(new BorderLayout());

    // The advanced tab is tried only when the application enables it; if building it throws, the
    // exception is printed and the simple layout is built instead.
    table.advancedSupported = ((EditorApplication) table.getAttribute("application")).isAdvancedDialogEnabled();
		if (table.advancedSupported) {
			try {
				buildAdvancedLayout();
			} catch (Exception e) {
				System.out.println("DTD is null, cannot create AdvanceDialog");
        e.printStackTrace();
				buildSimpleLayout();
			}
		}
		else {
			buildSimpleLayout();
		}

    // pack sizes the window to the chosen layout, and the size then stays fixed.
    pack();
    setResizable(false);
	}

	/**
	 * Gives the field map a fresh empty table, separate from the tableattributes attribute, so the
	 * field is not null without an advanced tab.
	 */
	private void buildSimpleLayout() {
		JTabbedPane tabbedPane;

		table.tableAttributes = new Hashtable();

    tabbedPane = createTabbedPane();
    getContentPane().add(tabbedPane, BorderLayout.CENTER);
    getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
	}

	/**
	 * createTabbedPane runs first because it sets table.tabbedPane and table.standardPanel, which
	 * the advanced tab needs.
	 */
	private void buildAdvancedLayout() {
   	JTabbedPane tabbedPane;

		tabbedPane = createTabbedPane();

		// The advanced panel edits the tableattributes map itself, so edits there land in the map
		// the sync methods use.
		table.tableAttributes = (Hashtable) table.getAttribute("tableattributes");

		table.advancedPanel =
			new AttributePanel(table.application, table.tableAttributes, "table");    
	
		table.tabbedPane.addTab(((LangBase) table.getAttribute("langbase")).getString("ADV_PNL"), table.advancedPanel);
		table.advancedPanel.setPreferredSize(table.standardPanel.getPreferredSize());

		getContentPane().add(tabbedPane, BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);

		// The final preferred size is 250 by 100, the same as the 508 panel and a replacement
		// advanced panel created by execute.
		table.advancedPanel.setPreferredSize(new Dimension(250,100));
		// Keys on the advanced panel reach keyPressed, so Enter and Escape work there too.
		table.advancedPanel.addKeyListener(this);
	}

  /**
   * Called when a template is chosen or cleared: enables or disables the table-level inputs and
   * the advanced panel. Row and column spinners and the caption controls are not touched, so rows,
   * columns and caption stay editable with a template.
   */
  public void setFieldsEnabled(boolean enabled) {
	if(table.advancedPanel != null) {
	    table.advancedPanel.setEnabled(enabled);
	}

  table.widthField.setEnabled(enabled);
  table.widthUnitBox.setEnabled(enabled);
  table.borderSpinner.setEnabled(enabled);
  table.alignBox.setEnabled(enabled);
  table.cellWidthField.setEnabled(enabled);
  table.cellWidthUnitBox.setEnabled(enabled);
  table.cellHeightField.setEnabled(enabled);
  table.cellHeightUnitBox.setEnabled(enabled);
  table.cellPaddingSpinner.setEnabled(enabled);
  table.cellSpacingSpinner.setEnabled(enabled);
  table.alignBox.setEnabled(enabled);
  table.backgroundColorChooser.setEnabled(enabled);
  table.backgroundColorChooser.setEnabled(enabled);
  table.borderColorChooser.setEnabled(enabled);
}          
        
	/**
	 * Builds the standard tab first and the 508 tab second, so their indexes are 0 and 1; the tab
	 * listener is added only after standardPanel exists, because it records that panel as the
	 * starting tab.
	 */
	JTabbedPane createTabbedPane() {
		JPanel stdPnl;
		table.tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);
		
        stdPnl         = createStandardPanel();
		table.section508Panel = new CursorTool(table.application, 0, 0);
		table.section508Panel.setPreferredSize(new Dimension(250,100));
		table.tabbedPane.addTab(((LangBase) table.getAttribute("langbase")).getString("STD_PNL"), stdPnl);
		table.tabbedPane.addTab(((LangBase) table.getAttribute("langbase")).getString("PNL508"), table.section508Panel);

		  table.tabbedPane.addChangeListener(new TabChangeListener(this));
		  table.tabbedPane.addKeyListener(this);

		// Makes the width field the first to receive focus when the window opens.
		setFocusTraversalPolicy(new InitialFocusPolicy(this));
		return table.tabbedPane;
	}


	/**
	 * Builds the standard tab as a GridBagLayout of label and control rows. One constraints object
	 * is reused throughout, so each setting carries over to later components until changed, and a
	 * component with gridwidth REMAINDER ends its row.
	 */
	JPanel createStandardPanel() {
        table.standardPanel = new JPanel();
		JLabel label;
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		JPanel panel1;
		label = null;

    table.standardPanel.setLayout(gridbag);
    // Section headings use a bold 12 point Dialog font and take a whole row.
    label = new JLabel(((LangBase) table.getAttribute("langbase")).getString("RCC"));
 		label.setFont(new Font("Dialog", Font.BOLD, 12));

    constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.insets = new Insets(0, 3, 0, 0);
    constraints.weightx = 1;
    constraints.anchor = GridBagConstraints.NORTHWEST;
    gridbag.setConstraints(label, constraints);
    table.standardPanel.add(label);

    label = new JLabel(((LangBase) table.getAttribute("langbase")).getString("RC"));
    constraints.insets = new Insets(1, 3, 1, 0);
    constraints.anchor = GridBagConstraints.WEST;
    constraints.weightx = 0;
    constraints.gridwidth = 1;
    gridbag.setConstraints(label, constraints);
    table.standardPanel.add(label);

    constraints.weightx = 0;
    constraints.weighty = 1;
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    constraints.fill = GridBagConstraints.BOTH;

    // Spinners sit in a left-aligned FlowLayout panel with no gaps, so the BOTH fill stretches the
    // wrapper and not the spinner.
    panel1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
    ((FlowLayout)panel1.getLayout()).setVgap(0);
    ((FlowLayout)panel1.getLayout()).setHgap(0);

    panel1.add(table.rowsSpinner);
    gridbag.setConstraints(panel1, constraints);
    table.standardPanel.add(panel1);

    label = new JLabel(((LangBase) table.getAttribute("langbase")).getString("CC"));
    constraints.weightx = 0;
    constraints.insets = new Insets(1, 3, 3, 0);
    constraints.gridwidth = 1;
    gridbag.setConstraints(label, constraints);
    table.standardPanel.add(label);

    constraints.gridwidth = GridBagConstraints.REMAINDER;

    panel1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
    ((FlowLayout)panel1.getLayout()).setVgap(0);
    ((FlowLayout)panel1.getLayout()).setHgap(0);

    panel1.add(table.columnsSpinner);
	  gridbag.setConstraints(panel1, constraints);
    table.standardPanel.add(panel1);

    constraints.insets = new Insets(0, 0, 0, 0);
    // HeaderPanel separators span a full row with zero insets between sections.
    HeaderPanel  sep = new HeaderPanel();
    constraints.fill = GridBagConstraints.BOTH;
    gridbag.setConstraints(sep, constraints);
    table.standardPanel.add(sep);

    // fill goes back to NONE so the next heading keeps its natural size.
    constraints.fill = GridBagConstraints.NONE;

    label = new JLabel(((LangBase) table.getAttribute("langbase")).getString("TPT"));
		label.setFont(new Font("Dialog", Font.BOLD, 12));
    constraints.insets = new Insets(1, 3, 0, 0);
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    constraints.weightx = 0;
    gridbag.setConstraints(label, constraints);
    table.standardPanel.add(label);

	label = new JLabel(((LangBase) table.getAttribute("langbase")).getString("TW"));

    constraints.insets = new Insets(0, 3, 1, 0);
    constraints.weightx = 0;
    constraints.gridwidth = 1;
    gridbag.setConstraints(label, constraints);
    table.standardPanel.add(label);
        
    constraints.weightx = 1;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.insets = new Insets(0, 3, 1, 2);
    constraints.anchor = GridBagConstraints.WEST;
    // The width field stretches horizontally and the unit box after it ends the row at its natural
    // width.
    gridbag.setConstraints(table.widthField, constraints);
    table.standardPanel.add(table.widthField);

    constraints.gridwidth = GridBagConstraints.REMAINDER;
    constraints.anchor = GridBagConstraints.WEST;
    constraints.weightx = 0;
    gridbag.setConstraints(table.widthUnitBox, constraints);
    table.standardPanel.add(table.widthUnitBox);

    label = new JLabel(((LangBase) table.getAttribute("langbase")).getString("TB"));

    constraints.insets = new Insets(1, 3, 3, 0);
    constraints.weightx = 0;
    constraints.gridwidth = 1;
    gridbag.setConstraints(label, constraints);
    table.standardPanel.add(label);

    constraints.weightx = 1;
    constraints.weighty = 1;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.gridwidth = GridBagConstraints.REMAINDER;

    panel1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
    ((FlowLayout)panel1.getLayout()).setVgap(0);
    ((FlowLayout)panel1.getLayout()).setHgap(0);

    // Border, padding and spacing spinners copy the column spinner's preferred size so all
    // spinners line up.
    table.borderSpinner.setPreferredSize(table.columnsSpinner.getPreferredSize());
    panel1.add(table.borderSpinner);
    gridbag.setConstraints(panel1, constraints);
    table.standardPanel.add(panel1);

    label = new JLabel(((LangBase) table.getAttribute("langbase")).getString("TA"));
    constraints.insets = new Insets(0, 3, 1, 0);
    constraints.weightx = 0;
    constraints.gridwidth = 1;
    gridbag.setConstraints(label, constraints);
    table.standardPanel.add(label);

    constraints.weightx = 1;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    constraints.insets = new Insets(0, 3, 1, 2);
    gridbag.setConstraints(table.alignBox, constraints);
    table.standardPanel.add(table.alignBox);

    constraints.insets = new Insets(0, 0, 0, 0);
    HeaderPanel  sep2 = new HeaderPanel();
    constraints.fill = GridBagConstraints.BOTH;
    gridbag.setConstraints(sep2, constraints);
    table.standardPanel.add(sep2);

    constraints.fill = GridBagConstraints.NONE;

    label = new JLabel(((LangBase) table.getAttribute("langbase")).getString("IRCP"));
		label.setFont(new Font("Dialog", Font.BOLD, 12));
    constraints.insets = new Insets(1, 3, 0, 0);
    constraints.weightx = 0;
    gridbag.setConstraints(label, constraints);
    table.standardPanel.add(label);

	label = new JLabel(((LangBase) table.getAttribute("langbase")).getString("CW"));
    constraints.insets = new Insets(0, 3, 1, 0);
    constraints.weightx = 0;
    constraints.gridwidth = 1;
    gridbag.setConstraints(label, constraints);
        table.standardPanel.add(label);
        
    constraints.weightx = 1;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.insets = new Insets(0, 3, 1, 2);
    gridbag.setConstraints(table.cellWidthField, constraints);
    table.standardPanel.add(table.cellWidthField);

    constraints.gridwidth = GridBagConstraints.REMAINDER;
    constraints.weightx = 0;
    gridbag.setConstraints(table.cellWidthUnitBox, constraints);
        table.standardPanel.add(table.cellWidthUnitBox);
        
        
    label = new JLabel(((LangBase) table.getAttribute("langbase")).getString("RH"));

    constraints.insets = new Insets(1, 3, 3, 0);
    constraints.weightx = 0;
    constraints.gridwidth = 1;
    gridbag.setConstraints(label, constraints);
        table.standardPanel.add(label);

    constraints.weightx = 1;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.insets = new Insets(2, 3, 3, 2);
    gridbag.setConstraints(table.cellHeightField, constraints);
        table.standardPanel.add(table.cellHeightField);

    constraints.gridwidth = GridBagConstraints.REMAINDER;
    constraints.weightx = 0;
    gridbag.setConstraints(table.cellHeightUnitBox, constraints);
        table.standardPanel.add(table.cellHeightUnitBox);

    constraints.insets = new Insets(0, 0, 0, 0);
    HeaderPanel  sep3 = new HeaderPanel();
    constraints.fill = GridBagConstraints.BOTH;
    gridbag.setConstraints(sep3, constraints);
    table.standardPanel.add(sep3);
    
    constraints.fill = GridBagConstraints.NONE;

    label = new JLabel(((LangBase) table.getAttribute("langbase")).getString("CETL"));
		label.setFont(new Font("Dialog", Font.BOLD, 12));
    constraints.insets = new Insets(1, 3, 0, 0);
    constraints.weightx = 0;
    gridbag.setConstraints(label, constraints);
    table.standardPanel.add(label);

    label = new JLabel(((LangBase) table.getAttribute("langbase")).getString("CP"));
    constraints.insets = new Insets(0, 3, 1, 0);
    constraints.weightx = 0;
    constraints.gridwidth = 1;
    gridbag.setConstraints(label, constraints);
    table.standardPanel.add(label);

    constraints.weightx = 1;
    constraints.weighty = 1;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.gridwidth = GridBagConstraints.REMAINDER;

    panel1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
    ((FlowLayout)panel1.getLayout()).setVgap(0);
    ((FlowLayout)panel1.getLayout()).setHgap(0);

    table.cellPaddingSpinner.setPreferredSize(table.columnsSpinner.getPreferredSize());
    panel1.add(table.cellPaddingSpinner);
    gridbag.setConstraints(panel1, constraints);
    table.standardPanel.add(panel1);

    label = new JLabel(((LangBase) table.getAttribute("langbase")).getString("CS"));
    constraints.insets = new Insets(1, 3, 2, 0);
    constraints.weightx = 0;
    constraints.gridwidth = 1;
    gridbag.setConstraints(label, constraints);
    table.standardPanel.add(label);

    constraints.weightx = 1;
    constraints.weighty = 1;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.gridwidth = GridBagConstraints.REMAINDER;

    panel1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
    ((FlowLayout)panel1.getLayout()).setVgap(0);
    ((FlowLayout)panel1.getLayout()).setHgap(0);

    table.cellSpacingSpinner.setPreferredSize(table.columnsSpinner.getPreferredSize());
    panel1.add(table.cellSpacingSpinner);
    gridbag.setConstraints(panel1, constraints);
    table.standardPanel.add(panel1);

    label = new JLabel(((LangBase) table.getAttribute("langbase")).getString("TVAL"));

    constraints.insets = new Insets(1, 3, 2, 0);
    constraints.weightx = 0;
    constraints.gridwidth = 1;
    gridbag.setConstraints(label, constraints);
    table.standardPanel.add(label);

    constraints.gridwidth = GridBagConstraints.REMAINDER;
    constraints.weightx = 0;
    gridbag.setConstraints(table.cellValignBox, constraints);
    table.standardPanel.add(table.cellValignBox);

    constraints.insets = new Insets(0, 0, 0, 0);
    HeaderPanel  sep4 = new HeaderPanel();
    constraints.fill = GridBagConstraints.BOTH;
    gridbag.setConstraints(sep4, constraints);
    table.standardPanel.add(sep4);
    
    constraints.fill = GridBagConstraints.NONE;

    label = new JLabel(((LangBase) table.getAttribute("langbase")).getString("COTL"));
	label.setFont(new Font("Dialog", Font.BOLD, 12));
    constraints.insets = new Insets(1, 3, 0, 0);
    constraints.weightx = 0;
    gridbag.setConstraints(label, constraints);
    table.standardPanel.add(label);

    constraints.gridwidth = 1;
    constraints.weightx = 0;
    label = new JLabel(((LangBase) table.getAttribute("langbase")).getString("TABGCL"));
    constraints.insets = new Insets(3, 3, 3, 0);
    gridbag.setConstraints(label, constraints);
    table.standardPanel.add(label);

    constraints.weightx = 1;
    constraints.weighty = 1;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.gridwidth = GridBagConstraints.REMAINDER;

    panel1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
    ((FlowLayout)panel1.getLayout()).setVgap(0);
    ((FlowLayout)panel1.getLayout()).setHgap(0);
    // Each color button is wrapped in its own flow panel so it keeps its natural size.
    panel1.add(table.backgroundColorChooser);
    gridbag.setConstraints(panel1, constraints);
    table.standardPanel.add(panel1);

    constraints.gridwidth = 1;
    constraints.weightx = 0;
    label = new JLabel(((LangBase) table.getAttribute("langbase")).getString("TABBORDERCOLOR"));
    constraints.insets = new Insets(3, 3, 3, 0);
    gridbag.setConstraints(label, constraints);
    table.standardPanel.add(label);

    constraints.weightx = 1;
    constraints.weighty = 1;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.gridwidth = GridBagConstraints.REMAINDER;

    panel1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
    ((FlowLayout)panel1.getLayout()).setVgap(0);
    ((FlowLayout)panel1.getLayout()).setHgap(0);
    panel1.add(table.borderColorChooser);
    gridbag.setConstraints(panel1, constraints);
    table.standardPanel.add(panel1);

    constraints.insets = new Insets(0, 0, 0, 0);
    HeaderPanel  sep6 = new HeaderPanel();
    constraints.fill = GridBagConstraints.BOTH;
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    gridbag.setConstraints(sep6, constraints);
    table.standardPanel.add(sep6);

    constraints.fill = GridBagConstraints.NONE;

    // The caption check box and field share one row; the field fills the rest of it.
    table.captionCheckBox.setText(((LangBase) table.getAttribute("langbase")).getString("TCAPTION"));
    constraints.insets = new Insets(3, 3, 3, 0);
    constraints.gridwidth = 1;
    gridbag.setConstraints(table.captionCheckBox, constraints);
        table.standardPanel.add(table.captionCheckBox);

    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    constraints.insets = new Insets(3, 4, 3, 0);
    gridbag.setConstraints(table.captionField, constraints);
        table.standardPanel.add(table.captionField);

    // The caption alignment label field is replaced by this labelled instance, which is the one
    // added to the panel; later enable and disable calls reach it through the field.
    table.captionAlignLabel = new JLabel(((LangBase) table.getAttribute("langbase")).getString("TCAPTIONALIGN"));
    constraints.insets = new Insets(0, 3, 1, 1);
    constraints.gridwidth = 1;
    constraints.fill = GridBagConstraints.NONE;
    gridbag.setConstraints(table.captionAlignLabel, constraints);
        table.standardPanel.add(table.captionAlignLabel);

    // gridx 1 puts the alignment box in the caption field's column; this gridx stays in the shared
    // constraints until addTemplateRow resets it.
    constraints.gridx = 1;
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.insets = new Insets(0, 4, 3, 0);
    gridbag.setConstraints(table.captionAlignBox, constraints);
        table.standardPanel.add(table.captionAlignBox);
    addTemplateRow(table.standardPanel,constraints,gridbag);
    return table.standardPanel;
	}

  /**
   * Appends a separator and a row with the template title, the current template label and the
   * button that opens the template chooser. It starts by resetting gridx to 0, since the caller
   * left it at 1.
   */
  void addTemplateRow(JPanel panel, GridBagConstraints constraints, GridBagLayout gridbag) {
    constraints.insets = new Insets(0, 0, 0, 0);
    constraints.gridx = 0;

    HeaderPanel sep6 = new HeaderPanel();
    constraints.fill = GridBagConstraints.BOTH;
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    gridbag.setConstraints(sep6, constraints);
    panel.add(sep6);
    constraints.fill = GridBagConstraints.NONE;

    JLabel templateTitle = new JLabel(((LangBase) table.getAttribute("langbase")).getString("STTEMPLATE"));
    constraints.insets = new Insets(3, 3, 3, 0);
    constraints.gridwidth = 1;
    gridbag.setConstraints(templateTitle, constraints);
    panel.add(templateTitle);

    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    constraints.insets = new Insets(3, 0, 3, 0);
    constraints.gridx = 1;

    // The label starts from the SELECTEDTEMPLATE attribute as it is when the window is built, or
    // the TEMPLATENONE text when that is null; later runs keep whatever the label last showed.
    String currentSelection = (String)table.getAttribute("SELECTEDTEMPLATE");
    if (currentSelection != null) {
      templateLabel = new JLabel(currentSelection);
	}
        else {
	    templateLabel = new JLabel(((LangBase) table.getAttribute("langbase")).getString("TEMPLATENONE"));
        }

    JPanel templateLabelPanel = new JPanel(new BorderLayout());
    templateLabelPanel.add(templateLabel, BorderLayout.CENTER);

    JButton autoFormatButton = new JButton(((LangBase) table.getAttribute("langbase")).getString("AUTOFORMAT"));
    // Each window gets one listener, which keeps its own template chooser.
    autoFormatButton.addActionListener(new AutoFormatListener());

    templateLabelPanel.add(autoFormatButton,BorderLayout.EAST);
    gridbag.setConstraints(templateLabelPanel, constraints);
    panel.add(templateLabelPanel);
  }
  /**
   * OK and Cancel are centered below the tabs.
   */
  JPanel createButtonPanel() 
    {
        JPanel panel = new JPanel();

        panel.setLayout(new FlowLayout(FlowLayout.CENTER));
        panel.add(okButton);
        panel.add(cancelButton);

        return panel;
    }

    public void actionPerformed(ActionEvent e) 
    {
        // Both sides are trimmed, so the padded button labels match their plain looked-up texts,
        // compared ignoring case.
        String command = new String(e.getActionCommand()).trim();
        String okButtonString = new String(((LangBase) table.getAttribute("langbase")).getString("BTN_OK"));
        String cancelButtonString = new String(((LangBase) table.getAttribute("langbase")).getString("BTN_CANCEL"));
	String okString = okButtonString.trim();
	String cancelString = cancelButtonString.trim();


        if (command.equalsIgnoreCase(okString)) 
	  {
              // When an advanced panel exists and any tab but the standard one is showing,
              // including the 508 tab, its editing is ended and the fields are reloaded from the
              // map, so validation sees those values.
              if(table.advancedPanel != null &&
                 table.tabbedPane != null &&
                 table.tabbedPane.getSelectedIndex() != 0)
                  {
                      table.advancedPanel.stopEditing();
                      loadFromAttributes();
                  }

              // Pending 508 edits are committed so header validation sees them.
              if(table.section508Panel != null) {
                table.section508Panel.commitEdits();
              }
              // Failed validation keeps the window open after the error dialog; only success sets
              // confirmed and disposes.
              if (validateInput()) {                
                table.confirmed = true;
                dispose();
              }
          	  // Custom colors are saved on every OK, whether validation passed or not. When no
          	  // picker has been opened, colorPicker is null, the call throws and the catch ignores
          	  // it.
          	  try {
          	    table.application.getSettings().setProperty("tabledlgbgcolor", ((ColorChooser)table.colorPicker).formatColors(((ColorChooser)table.colorPicker).customColors));
            	  table.application.saveSettings();
          	  }
        	  catch (Exception err) {
          	}
	    }
        else if (command.equalsIgnoreCase(cancelString)) 
            {
                dispose();
            }
    }

    /**
     * Serves every field registered with this listener: Escape closes without confirming; Enter on
     * the Cancel button closes, and Enter anywhere else runs the same steps as OK.
     */
    public void keyPressed(KeyEvent e) 
    {
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) 
            {
                dispose();
            }
        else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          if (e.getComponent().equals(cancelButton)) {
            dispose();
          }
          else {
              if(table.advancedPanel != null &&
                 table.tabbedPane != null &&
                 table.tabbedPane.getSelectedIndex() != 0)
                  {
                      table.advancedPanel.stopEditing();
                      loadFromAttributes();
                  }
              if(table.section508Panel != null) {
                table.section508Panel.commitEdits();
              }
              if (validateInput()) {
                table.confirmed= true;
                dispose();
              }
	      try {
          table.application.getSettings().setProperty("tabledlgbgcolor", ((ColorChooser)table.colorPicker).formatColors(((ColorChooser)table.colorPicker).customColors));
          table.application.saveSettings();
	      }
	      catch (Exception err) {
		  }
	  }
        }

    }

    public void keyReleased(KeyEvent e) 
    {
    }

    public void keyTyped(KeyEvent e) 
    {
    }

    /**
     * Builds the style text for the advanced tab from the color buttons and, when needed, the
     * width field, then merges it into the existing style. Returns null when there is nothing to
     * set, the new text alone when no style exists, otherwise the parser's merge.
     */
    String buildStyleString() {
       String styleDef = null;
       String trim;
       Map properties;

       StringBuffer style = new StringBuffer();

       styleDef = (String) table.tableAttributes.get("style");
       properties = (Map) null;
       if ((styleDef != null)) {
           properties = table.styleParser.parse(styleDef);
       }
       // A chosen border color is added as a border-color declaration using ColorUtil's hex
       // string.
       if (table.borderColorChooser.getSelectedColor() != null) {
           style.append("border-color : ");
           style.append(ColorUtil.toHexString((Color) table.borderColorChooser.getSelectedColor()));
           style.append("; ");
       }
       else if (properties != null &&
          properties.get("border-top-color") != null) {
           // With no border color chosen, a border-top-color in the parsed style leads to a
           // removeStyleProperty call, and styleDef is reread because that call rewrites the map's
           // style.
           table.removeStyleProperty("border-color : " + properties.get("border-top-color"));
           styleDef = (String) table.tableAttributes.get("style"); 
       }
       if (table.backgroundColorChooser.getSelectedColor() != null) {
           style.append("background-color : ");
           style.append(ColorUtil.toHexString((Color) table.backgroundColorChooser.getSelectedColor()));
           style.append("; ");
       }
       else if (properties != null &&
          properties.get("background-color") != null) {
           // The background color follows the same pattern, and styleDef is reread for the same
           // reason.
           table.removeStyleProperty("background-color : " + properties.get("background-color"));
           styleDef = (String) table.tableAttributes.get("style"); 
       }
       // Width goes into the style under the same rule execute uses: CSS output, or a style that
       // already carries a width.
       if (table.application.isCssOutput() ||
           (properties != null &&
            properties.get("width") != null)) {
         if ( !(table.widthField.getText().equalsIgnoreCase(""))) {
           style.append("width: ");
           // Anything other than the PC item is written as pixels, so 300 gives "width: 300px; "
           // and 50 with PC gives "width: 50%; ".
           if (!table.widthUnitBox.getSelectedItem().equals
                   (((LangBase) table.getAttribute("langbase")).getString("PC"))) {
             style.append(table.widthField.getText() + "px; ");
           }
           else {
             style.append(table.widthField.getText() + "%" + "; ");
           }

           if (table.application.isCssOutput()) {
             // update style and remove attribute
             if (table.tableAttributes.get("width") != null) {
               table.tableAttributes.remove("width");
             }
           }

         }
         else {
           // An empty width field drops the width attribute in this case.
           if (table.tableAttributes.get("width") != null) {
             table.tableAttributes.remove("width");
           }
         }
       }

       // Whitespace-only text counts as nothing to set.
       trim = style.toString().trim();
       if (trim.length() == 0) {
           return null;
       }
       if (styleDef == null || styleDef.trim().length() == 0) {
         return style.toString();
       }
       String newStyleDef = table.styleParser.merge(styleDef, style.toString()); 
       return newStyleDef;
    }
                           
    /**
     * Copies the standard tab's values into the field map before the advanced or 508 tab shows
     * them. Values are stored as shown, without the bean's encodeValue, and an empty spinner
     * removes its attribute.
     */
    void applyToAttributes() {
         String value = null;
         
         if(table.tableAttributes == null) {
             return;
         }

         // Build CSS style statement
         value = buildStyleString();
         if (value != null) {
             table.tableAttributes.put("style", value);
         }
         if (!table.cellSpacingSpinner.getValue().toString().equals("")) {
           value = table.cellSpacingSpinner.getValue().toString();
           table.tableAttributes.put("cellspacing", value);
         }
         else {
           table.tableAttributes.remove("cellspacing");
         }
         
         if (!table.cellPaddingSpinner.getValue().toString().equals("")) {
           value = table.cellPaddingSpinner.getValue().toString(); 
           table.tableAttributes.put("cellpadding", value);
         }
         else {
            table.tableAttributes.remove("cellpadding");
         }

         if (!table.borderSpinner.getValue().toString().equals("")) {
           value = table.borderSpinner.getValue().toString();
           table.tableAttributes.put("border", value);
         }
         else {
            table.tableAttributes.remove("border");
         }

         // Width is refreshed only when the map already has a width attribute; PC adds "%", any
         // other unit stores the bare number.
         if (table.tableAttributes.get("width") != null) {
             if(!(table.widthField.getText().equalsIgnoreCase(""))) {
                 if(!table.widthUnitBox.getSelectedItem().equals(((LangBase) table.getAttribute("langbase")).getString("PC"))) {
                     table.tableAttributes.put("width", table.widthField.getText());
                 }
                 else {
                     value = new String(table.widthField.getText() + "%");
                     table.tableAttributes.put("width", value);
                 }
             }
         }


         // Index 0 writes an empty align string rather than removing the key.
         switch(table.alignBox.getSelectedIndex()) {
	     case 0: {
		 value = (String)"";
		 break;
	     }
             case 1: {
                 value = (String)"left";
                 break;
             }

             case 2: {
                 value = (String)"center";
                 break;
             }

             case 3: {
                 value = (String)"right";
                 break;
             }

             default: {
                 value = null;
                 break;
             }
         }
	 table.tableAttributes.put("align", value);
     }

     /** Loads the dialog fields from the table attributes. */
     void loadFromAttributes() {
         
         Object newValue = null;
         Object lastValue = null;
         String value = null;

         // Does nothing without a map. A value that does not fit its widget is reported through
         // showValidationError, and that widget keeps its previous value.
         if(table.tableAttributes == null) {
             return;
         }
         
         // A width without % selects PX and is cut at the first "px" found, ignoring case, so
         // "120PX" shows 120; "40%" selects PC and shows 40. A missing width clears the field but
         // keeps the unit.
         value = (String)table.tableAttributes.get("width");
         if(value != null) {
             table.widthUnitBox.setEditable(true);

             if (((String)table.tableAttributes.get("width")).indexOf("%") == -1) {
                 table.widthUnitBox.setSelectedItem(((LangBase) table.getAttribute("langbase")).getString("PX"));
                 value = (String)table.tableAttributes.get("width");
                 //Look for 'px' in the width
                 int index = value.trim().toLowerCase().indexOf("px");
                 //If index not found, value is integer
                 if (index != -1) {
                    value = value.substring(0,index);
                 }
                 table.widthField.setText(value);
             }
             else {
                 table.widthUnitBox.setSelectedItem(((LangBase) table.getAttribute("langbase")).getString("PC"));
                 table.widthField.setText(value.substring(0, (value.length() - 1)));
             }
             table.widthUnitBox.setEditable(false);
         }
         else {
             table.widthField.setText("");
         }

         // The spinners take only list entries: "150" makes setValue throw
         // IllegalArgumentException, the previous value is restored and the error dialog appears.
         // A missing attribute shows the empty entry.
         value = (String)table.tableAttributes.get("border");
         if (value != null) {
            try {
               lastValue = table.borderSpinner.getValue();
               table.borderSpinner.setValue(value);
            }
            catch (IllegalArgumentException ex) {
	       ex.printStackTrace();
               table.borderSpinner.setValue(lastValue);
               showValidationError();
            }
         }
         else {
            table.borderSpinner.setValue("");
         }

         value = (String)table.tableAttributes.get("cellspacing");
         if (value != null) {
            try {
               lastValue = table.cellSpacingSpinner.getValue();
               table.cellSpacingSpinner.setValue(value);
            }
            catch (IllegalArgumentException ex) {
               table.cellSpacingSpinner.setValue(lastValue);
	       ex.printStackTrace();
               showValidationError();
            }
         }
         else {
            table.cellSpacingSpinner.setValue("");
         }

         value = (String)table.tableAttributes.get("cellpadding");
         if (value != null) {
            try {
               lastValue = table.cellPaddingSpinner.getValue();
               table.cellPaddingSpinner.setValue(value);
            }
            catch (IllegalArgumentException ex) {
               table.cellPaddingSpinner.setValue(lastValue);
	       ex.printStackTrace();
               showValidationError();
            }
         }
         else {
            table.cellPaddingSpinner.setValue("");
         }
         
         // Same index mapping as execute; an unknown value keeps the current selection.
         value = (String)table.tableAttributes.get("align");
         if (value  != null) {
             if (value.equals("left")) {
                 table.alignBox.setSelectedIndex(1);
             }
             else if (value.equals("center")) {
                 table.alignBox.setSelectedIndex(2);
             }
             else if (value.equals("right")) {
                 table.alignBox.setSelectedIndex(3);
             }
         }
         else {
             table.alignBox.setSelectedIndex(0);
         }
	 
	 // bgcolor sets or clears the background button here, but loadStyleColors runs next and
	 // overrides it whenever a style attribute exists.
	 if ((table.tableAttributes.get
              ("bgcolor")) != null) {
	   Color background = ColorUtil.parseColor((String)table.tableAttributes.get("bgcolor"));
           table.backgroundColorChooser.setSelectedColor(background);
         }
	 else {
	   table.backgroundColorChooser.setSelectedColor((Color)null);
         }

	 // Read border color, background color and width from the style attribute as well.
         
         loadStyleColors();

     }


     /**
      * Reads border color, background color and width from the parsed style; without a style
      * attribute nothing changes. A "mixed" or missing common border color clears the border
      * button.
      */
     void loadStyleColors() {
 
       Map properties;
       String value = (String)table.tableAttributes.get("style");
       if (value == null) {
         return;
       }
       properties = table.styleParser.parse(value);

       value = getCommonBorderColor(value, properties);
       if ((value == null) || value.equalsIgnoreCase("mixed")) {
         table.borderColorChooser.setSelectedColor((Color)null);
       }
       else {
         Color color = ColorUtil.parseColor(value);
         table.borderColorChooser.setSelectedColor(color);
       }

       // A style without background-color clears the background button, even when bgcolor set it
       // just before.
       value = (String)properties.get("background-color");
       if (value == null) {
         table.backgroundColorChooser.setSelectedColor((Color)null);
       }
       else {
         Color color = ColorUtil.parseColor(value.trim());
         table.backgroundColorChooser.setSelectedColor(color);
       }
       // The style width fills the field only when the width attribute is missing or blank, so the
       // attribute takes priority; "300px" shows 300 with PX and "50%" shows 50 with PC.
       if ( properties.get("width") != null) {
         if ((table.tableAttributes.get("width") == null ) ||
                 ((String)table.tableAttributes.get("width")).trim().equals("")) {

        value = (String) properties.get("width");
        if (value != null){
            table.widthUnitBox.setEditable(true);
            if (value.indexOf("%") == -1) {
                table.widthUnitBox.setSelectedItem((((LangBase) table.getAttribute("langbase"))).getString("PX"));
                int index = value.indexOf("px");
                table.widthField.setText(index != -1 ? value.substring(0,index) : value);
            }
            else {
                table.widthUnitBox.setSelectedItem(((LangBase) table.getAttribute("langbase")).getString("PC"));
                table.widthField.setText(value.substring(0,value.indexOf("%")));
            }
            table.widthUnitBox.setEditable(false);
        }
       }
       }
     }
     
     /**
      * Checks the inputs in a fixed order and stops at the first problem, showing an error dialog
      * titled with the WTL text and returning false: required template, row and column values,
      * table width, border, cell width, cell height, padding, spacing, positive counts, count
      * limits, then the 508 headers.
      */
     private boolean validateInput() {
       
       // When the application requires a template, a label still showing the TEMPLATENONE text
       // fails.
       if(table.application.isTemplateRequired() && templateLabel.getText().equals(((LangBase) table.getAttribute("langbase")).getString("TEMPLATENONE")) ) {
	    table.errorDialog = new ErrorDialog((EditorApplication)table.getAttribute("application"),
						 ((LangBase) table.getAttribute("langbase")).getString("WTL"), "Table template must be selected");
	    table.errorDialog.show();
	    return false;
	}
       Integer rowCount = null;
       Integer columnCount = null;
       Integer size = null;

  		try {
  		  	rowCount = (Integer) table.rowsSpinner.getValue();
 		  }
		  catch (NumberFormatException nfe) {
			  table.errorDialog = new ErrorDialog((EditorApplication)table.getAttribute("application"),  ((LangBase) table.getAttribute("langbase")).getString("WTL"), ((LangBase) table.getAttribute("langbase")).getString("RCV"));
			  table.errorDialog.show();
			  return false;
		  }
		  try {
  		    columnCount = (Integer) table.columnsSpinner.getValue();
      }
		  catch (NumberFormatException nfe) {

			table.errorDialog = new ErrorDialog((EditorApplication)table.getAttribute("application"), ((LangBase) table.getAttribute("langbase")).getString("WTL"),((LangBase) table.getAttribute("langbase")).getString("CCV"));
			table.errorDialog.show();
			return false;
		  }
      // Table width must parse as an integer after trimming: with PC it must lie in 1 to 100,
      // otherwise be above 0. So 150 with PC fails, 150 with PX passes, and "12px" fails to parse
      // with the WV message.
      try {
        if(table.widthField.getText().length() > 0) {
	  size = Integer.valueOf(table.widthField.getText().trim());
          if(table.widthUnitBox.getSelectedItem().equals(((LangBase) table.getAttribute("langbase")).getString("PC"))) {
            if((size.intValue() > 100) || (size.intValue() <= 0)) {
	      table.errorDialog = new ErrorDialog((EditorApplication)table.getAttribute("application"), ((LangBase) table.getAttribute("langbase")).getString("WTL"), ((LangBase) table.getAttribute("langbase")).getString("WLIP2"));
      		    table.errorDialog.show();
      		    return false;
            }
          }
          else {
            if(size.intValue() <= 0) {
                table.errorDialog = new ErrorDialog((EditorApplication)table.getAttribute("application"), ((LangBase) table.getAttribute("langbase")).getString("WTL"), ((LangBase) table.getAttribute("langbase")).getString("WGTZ"));
      		    table.errorDialog.show();
      		    return false;
            }
          }
        }
      }
      catch (NumberFormatException ex){
	table.errorDialog = new ErrorDialog((EditorApplication)table.getAttribute("application"), ((LangBase) table.getAttribute("langbase")).getString("WTL"), ((LangBase) table.getAttribute("langbase")).getString("WV"));
	table.errorDialog.show();
	return false;
      }

      try {
        // A non-empty border must parse as an integer of at least 0; a value that does not parse
        // gives the BV message.
        if(table.borderSpinner.getValue().toString().length() > 0) {
          String sValue = new String((String)table.borderSpinner.getValue());
	  if(!sValue.equals("") && (new Integer(sValue.trim()).intValue() < 0)) {
	      table.errorDialog = new
		ErrorDialog((EditorApplication)
			    table.getAttribute("application"),
			    ((LangBase)
			     table.getAttribute("langbase")).getString("WTL"),  ((LangBase) table.getAttribute("langbase")).getString("BP"));
	      table.errorDialog.show();
	      return false;
	  }
	}
      }
      catch (NumberFormatException ex){
	table.errorDialog = new
	    ErrorDialog((EditorApplication) table.getAttribute("application"), ((LangBase) table.getAttribute("langbase")).getString("WTL"), ((LangBase) table.getAttribute("langbase")).getString("BV"));
	table.errorDialog.show();
	return false;
      }

      try {
        // Cell width is parsed without trimming, so " 40" fails; 0 is accepted and PC allows up to
        // 100.
        if(table.cellWidthField.getText().length() > 0) {
            size = Integer.valueOf(table.cellWidthField.getText());
            if(table.cellWidthUnitBox.getSelectedItem().equals(((LangBase) table.getAttribute("langbase")).getString("PC"))) {
                if((size.intValue() > 100) || (size.intValue() < 0)) {
		  table.errorDialog = new ErrorDialog((EditorApplication)table.getAttribute("application"), ((LangBase) table.getAttribute("langbase")).getString("WTL"),((LangBase) table.getAttribute("langbase")).getString("ICWL_IP"));
      		    table.errorDialog.show();
      		    return false;
                }
            }
            else {
                if(size.intValue() < 0) {
		  table.errorDialog = new ErrorDialog((EditorApplication)table.getAttribute("application"), ((LangBase) table.getAttribute("langbase")).getString("WTL"), ((LangBase) table.getAttribute("langbase")).getString("ICWP"));
      		    table.errorDialog.show();
      		    return false;
                }
            }
        }
      }
      catch (NumberFormatException ex){
	table.errorDialog = new ErrorDialog((EditorApplication)table.getAttribute("application"), ((LangBase) table.getAttribute("langbase")).getString("WTL"), ((LangBase) table.getAttribute("langbase")).getString("ICWV"));
	table.errorDialog.show();
	return false;
      }

      try {
        // Cell height uses the cell width rules with its own unit box and messages.
        if(table.cellHeightField.getText().length() > 0) {
          size = Integer.valueOf(table.cellHeightField.getText());
            if(table.cellHeightUnitBox.getSelectedItem().equals(((LangBase) table.getAttribute("langbase")).getString("PC"))) {
                if((size.intValue() > 100) || (size.intValue() < 0)) {
		  table.errorDialog = new ErrorDialog((EditorApplication)table.getAttribute("application"), ((LangBase) table.getAttribute("langbase")).getString("WTL"),((LangBase) table.getAttribute("langbase")).getString("IRHL_IP"));
      		    table.errorDialog.show();
      		    return false;
                }
            }
            else {
                if(size.intValue() < 0) {
		  table.errorDialog = new ErrorDialog((EditorApplication)table.getAttribute("application"), ((LangBase) table.getAttribute("langbase")).getString("WTL"), ((LangBase) table.getAttribute("langbase")).getString("IRHP"));
      		    table.errorDialog.show();
      		    return false;
                }
            }
        }
      }
      catch (NumberFormatException ex){
	table.errorDialog = new ErrorDialog((EditorApplication)table.getAttribute("application"), ((LangBase) table.getAttribute("langbase")).getString("WTL"), ((LangBase) table.getAttribute("langbase")).getString("IRHV"));
	table.errorDialog.show();
	return false;
      }

      // Non-empty padding and spacing must parse to integers of at least 0; a negative value
      // reuses the border's BP message.
      try {
        if((table.cellPaddingSpinner.getValue().toString().length() > 0) && !((String)table.cellPaddingSpinner.getValue()).equals("") && (new Integer((String)table.cellPaddingSpinner.getValue()).intValue() < 0)) {
	  table.errorDialog = new
	      ErrorDialog((EditorApplication)table.getAttribute("application"),
			  ((LangBase) table.getAttribute("langbase")).getString("WTL"),  ((LangBase) table.getAttribute("langbase")).getString("BP"));
	  table.errorDialog.show();
	  return false;
        }
      }
      catch (NumberFormatException ex){
	table.errorDialog = new
	    ErrorDialog((EditorApplication)table.getAttribute("application"),
			((LangBase) table.getAttribute("langbase")).getString("WTL"), ((LangBase) table.getAttribute("langbase")).getString("CPV"));
	table.errorDialog.show();
	return false;

      }
      try {
        if((table.cellSpacingSpinner.getValue().toString().length() > 0) && !((String)table.cellSpacingSpinner.getValue()).equals("") && (new Integer((String)table.cellSpacingSpinner.getValue()).intValue() < 0)) {
	  table.errorDialog = new
	      ErrorDialog((EditorApplication)table.getAttribute("application"),
			  ((LangBase) table.getAttribute("langbase")).getString("WTL"),  ((LangBase) table.getAttribute("langbase")).getString("BP"));
	  table.errorDialog.show();
	  return false;
        }
      }
      catch (NumberFormatException ex){
	table.errorDialog = new
	    ErrorDialog((EditorApplication)table.getAttribute("application"),
			((LangBase) table.getAttribute("langbase")).getString("WTL"), ((LangBase) table.getAttribute("langbase")).getString("CSV"));
	table.errorDialog.show();
	return false;
      }
      // Counts must be at least 1 and at most the application's limits; the limit is appended to
      // the message text.
      if(rowCount.intValue() <= 0) {
	table.errorDialog = new ErrorDialog((EditorApplication)table.getAttribute("application"),((LangBase) table.getAttribute("langbase")).getString("WTL"), ((LangBase) table.getAttribute("langbase")).getString("RCGTZ"));
	table.errorDialog.show();
	return false;
      }

      if(columnCount.intValue() <= 0) {
	table.errorDialog = new ErrorDialog((EditorApplication)table.getAttribute("application"),((LangBase) table.getAttribute("langbase")).getString("WTL"), ((LangBase) table.getAttribute("langbase")).getString("CCGTZ"));
	table.errorDialog.show();
	return false;
      }

      if(rowCount.intValue() > table.application.getMaxRows()) {
	table.errorDialog = new ErrorDialog((EditorApplication)table.getAttribute("application"),((LangBase) table.getAttribute("langbase")).getString("WTL"), (((LangBase) table.getAttribute("langbase")).getString("RCE")+ String.valueOf(table.application.getMaxRows())));
	table.errorDialog.show();
	return false;
      }

      if(columnCount.intValue() > table.application.getMaxColumns()) {
	table.errorDialog = new ErrorDialog((EditorApplication)table.getAttribute("application"),((LangBase) table.getAttribute("langbase")).getString("WTL"), (((LangBase) table.getAttribute("langbase")).getString("CCE")+ " " +
											   String.valueOf(table.application.getMaxColumns())) );
	table.errorDialog.show();
	return false;
      }
      // Failed 508 header checks switch to the 508 tab before showing that panel's own message.
      if(!table.section508Panel.validateHeaders(table.application)) {
        table.tabbedPane.setSelectedIndex(1);
        table.errorDialog = new ErrorDialog((EditorApplication)table.getAttribute("application"), 
        ((LangBase) table.getAttribute("langbase")).getString("WTL"),table.section508Panel.getValidationMessage());
	table.errorDialog.show();
        return false;
      }

      return true;
    }
    
    /**
     * Shared error for a value loadFromAttributes cannot place in its widget.
     */
    void showValidationError() {
	table.errorDialog = new ErrorDialog((EditorApplication)table.getAttribute("application"), 
    ((LangBase) table.getAttribute("langbase")).getString("WTL"),((LangBase) table.getAttribute("langbase")).getString("WV"));
	table.errorDialog.show();
    }
    
     /**
      * Returns the border color shared by the sides, "mixed" when they differ, or null when none
      * is set. It compares top with left, left with right and right with bottom; a set side that
      * differs from the next one, ignoring case, or whose next side is missing, gives "mixed".
      */
     String getCommonBorderColor(String styleString, Map props) {
         if (styleString == null) {
             return null;
         }
         String[] borderProperties = new String[] { 
	   "border-top-color", "border-left-color", "border-right-color", "border-bottom-color"
	 };
         String last = null;
         boolean notFound = true;
         // Traces: all four "#f00" returns "#f00"; top "#f00" with left missing returns "mixed";
         // only bottom set returns null, since bottom is never read as the first of a pair;
         // missing top with the other three equal returns the right side's value.
         for (int i = 0; i < borderProperties.length - 1; ++i) {
             last = (String) props.get(borderProperties[i]);
             if (last != null) {
               if (notFound) {
                 notFound = false;
               }
               if (!last.equalsIgnoreCase((String)
                props.get(borderProperties[i + 1]))) {
	             return "mixed";
               }
             }
         }
         
         if (notFound) {
           return null;
         }
         return last;
     }
     
    /**
     * Same pairwise comparison for the four border side widths; unlike the color version it does
     * not check the style string for null.
     */
    String getCommonBorderWidth(String styleString, Map props) {
        String[] borderProperties = new String[] {
	  "border-top-width", "border-left-width", "border-right-width", "border-bottom-width" };
		  
        String last = null;
        boolean notFound = true;
        for (int i = 0; i < borderProperties.length - 1; ++i) {
            last = (String) props.get(borderProperties[i]);
            if (last != null) {
                if (notFound) {
                  notFound = false;
                }
                if (!last.equalsIgnoreCase((String) props.get(borderProperties[i + 1]))) {
			return "mixed";
		    }
            }
        }
        if (notFound) {
            return null;
        }
        return last;
    }

   /**
    * Opens the template chooser from the button added in addTemplateRow, feeds it the configured
    * template list, the current label text and any template URL list, and on confirmation shows
    * the chosen name and disables the table inputs unless the TEMPLATENONE text was chosen.
    */
   class AutoFormatListener implements ActionListener 
  {  
    private CustomBean templateChooser;
    public void actionPerformed(ActionEvent ae)
    {
	// The chooser is created on the first click and reused for later clicks in the same window.
	if(templateChooser == null) {  
	    templateChooser = table.application.getBeanFactory().createTemplateChooser(table.colorPickerArgs);
	}
        
	// Template lists come from the application configuration on every click, so changes there show
	// up the next time the chooser opens.
	Map applicationHash = table.application.getConfiguration().getTemplateSettings();
	templateChooser.setAttribute("DEFAULTTEMPLATELIST",
				 applicationHash.get("DEFAULTTEMPLATELIST"));
	String selectedTemplate = templateLabel.getText().trim();
	if(!selectedTemplate.equals("")) {
	    templateChooser.setAttribute("SELECTEDTEMPLATE", selectedTemplate);
	}
        
	List listOfTableTemplateURL = (List) applicationHash.get("LISTOFTABLETEMPLATEURL");
	// The URL list is passed only when it has entries.
	if((listOfTableTemplateURL != null) && (listOfTableTemplateURL.size() > 0)) {
	    templateChooser.setAttribute("LISTOFTABLETEMPLATEURL", listOfTableTemplateURL);
	}
	if((templateChooser != null)  && templateChooser.execute()) {
	    Object selectedItem = templateChooser.getAttribute("SELECTEDTEMPLATE");
	    ae.getSource();
	    
	    // Choosing the TEMPLATENONE text re-enables the inputs; any other choice disables them so
	    // the template decides the formatting.
	    if(selectedItem.toString().equals(((LangBase) table.getAttribute("langbase")).getString("TEMPLATENONE"))) {
	      setFieldsEnabled(true);
	    }
	    else {
	      setFieldsEnabled(false);
	    }
          
	  templateLabel.setText(selectedItem.toString());
        }
        
    }
  }      

    /**
     * Opens the shared color picker just below a color button when the mouse is released on it and
     * puts a confirmed color back on that button.
     */
    protected static class ColorMouseAdapter extends MouseAdapter {
      ColorButton  chooser;
      Color initialColor;
      String keyLabel;
      Object keyValue;
      String keyText;
      Point pickerLocation;
      /**
       * MODE_STANDARD or MODE_CUSTOM; decides the settings key the picker uses.
       */
      int colorKind;
      final TableDialogWindow window;
      public ColorMouseAdapter  (TableDialogWindow window, ColorButton chooser, int type) {
	  this.window = window;
	      initialColor = new Color(0xFFFFFF);
              keyLabel = null;
              keyValue = null;
              keyText = null;
              pickerLocation = new Point();
              colorKind = 0;
              this.chooser = chooser;
              this.colorKind = type;
          }
      
           public void mouseReleased(MouseEvent me) {
	       Object colorObject;
	       chooser.mouseExited(null);
               // The picker's location is the button's screen position moved down by the button's
               // height, so it opens right under the button.
               pickerLocation.x = chooser.getLocationOnScreen().x;
               pickerLocation.y = chooser.getLocationOnScreen().y + 	       chooser.getSize().height;
	       
               // A button with no color starts the picker at the configured default color.
               colorObject = chooser.getSelectedColor();
               if (colorObject == null) {
		   colorObject = window.table.application.getConfiguration().getDefaultColor();
               }
               // The picker is created once and kept on TableDialog, so both buttons and both
               // adapter kinds share it and its state.
               if (window.table.colorPicker == null) {
		   window.table.colorPicker = window.table.application.getBeanFactory().createColorChooser(window.table.colorPickerArgs);
               }
               // Attributes are set again on every opening, so the picker reflects the current
               // standard and custom colors and this button's color.
               window.table.colorPicker.setAttribute("location", pickerLocation);
               window.table.colorPicker.setAttribute("standardcolors", window.table.application.getStandardColors());
               window.table.colorPicker.setAttribute("customcolors", window.table.application.getCustomColors());
               window.table.colorPicker.setAttribute("automaticcolorenabled", Boolean.TRUE);
               
               window.table.colorPicker.setAttribute("customcolorsonly", window.table.application.isCustomColorsOnly());
               window.table.colorPicker.setAttribute("color", colorObject);
               
	       if(colorKind == TableDialog.MODE_STANDARD) {
		   ((ColorChooser)window.table.colorPicker).setSettingsKey("tabledlgbgcolor");
	       }
	       else if (colorKind == TableDialog.MODE_CUSTOM) {
		   ((ColorChooser)window.table.colorPicker).setSettingsKey("tabledlgbordercolor");
	       }
	       // Only a confirmed pick changes the button; a null color from the picker clears it.
	       if (window.table.colorPicker != null && window.table.colorPicker.execute()) {
		   colorObject =	window.table.colorPicker.getAttribute("color");
		   chooser.setSelectedColor((colorObject == null) ? null : (Color)colorObject);
		       
	       }
	       
	       // Unless only custom colors are allowed, the picker's custom color list is copied back
	       // to the application even when the pick was cancelled.
	       if (!window.table.application.isCustomColorsOnly()) {
		   window.table.application.setCustomColors((Vector)window.table.colorPicker.getAttribute("customcolors"));
               }
               
           }
       }
    
    /**
     * Opens the color picker when Enter or Space is pressed on a color button.
     */
    protected static class ColorKeyAdapter extends KeyAdapter {
      ColorButton  chooser;
      Color initialColor;
      String keyLabel;
      Object keyValue;
      String keyText;
      Point pickerLocation;
      int colorKind;
      final TableDialogWindow window;
      public ColorKeyAdapter  (TableDialogWindow window, ColorButton chooser, int type) {
	  this.window = window;
	      initialColor = new Color(0xFFFFFF);
              keyLabel = null;
              keyValue = null;
              keyText = null;
              pickerLocation = new Point();
              this.chooser = chooser;
              this.colorKind = type;
          }
      
       /**
        * Runs the same sequence as the mouse adapter: picker placed under the button, shared
        * picker created on first use, settings key by kind, and the button updated only on a
        * confirmed pick.
        */
       public void keyPressed(KeyEvent ke) {
	  if (ke.getKeyCode() == KeyEvent.VK_ENTER || ke.getKeyCode() == KeyEvent.VK_SPACE) {
	       Object colorObject;
	       chooser.mouseExited(null);
               pickerLocation.x = chooser.getLocationOnScreen().x;
               pickerLocation.y = chooser.getLocationOnScreen().y + 	       chooser.getSize().height;
	       
               colorObject = chooser.getSelectedColor();
               if (colorObject == null) {
		   colorObject = window.table.application.getConfiguration().getDefaultColor();
               }
               if (window.table.colorPicker == null) {
		   window.table.colorPicker = window.table.application.getBeanFactory().createColorChooser(window.table.colorPickerArgs);
               }
            window.table.colorPicker.setAttribute("location", pickerLocation);
            window.table.colorPicker.setAttribute("standardcolors", window.table.application.getStandardColors());
            window.table.colorPicker.setAttribute("customcolors", window.table.application.getCustomColors());
            window.table.colorPicker.setAttribute("automaticcolorenabled", Boolean.TRUE);
            window.table.colorPicker.setAttribute("customcolorsonly", window.table.application.isCustomColorsOnly());
            window.table.colorPicker.setAttribute("color", colorObject);
            if(colorKind == TableDialog.MODE_STANDARD) {
		   ((ColorChooser)window.table.colorPicker).setSettingsKey("tabledlgbgcolor");
            }
	    else if (colorKind == TableDialog.MODE_CUSTOM) {
		   ((ColorChooser)window.table.colorPicker).setSettingsKey("tabledlgbordercolor");
	    }
            if (window.table.colorPicker != null && window.table.colorPicker.execute()) {
		       colorObject = window.table.colorPicker.getAttribute("color");
		       chooser.setSelectedColor((colorObject == null) ? null : (Color)colorObject);
		  }
		  
		  if (!window.table.application.isCustomColorsOnly())
		      window.table.application.setCustomColors((Vector)window.table.colorPicker.getAttribute("customcolors"));
                 
               }
           }
          
    }
    /**
     * Keeps the standard fields, the advanced attribute table and the 508 panel consistent when
     * the user switches tabs, using the tab left last to decide which way to copy values.
     */
    class TabChangeListener implements ChangeListener
    {
        private TableDialogWindow dialog;
        /**
         * Starts as the standard tab; this initializer reads table.standardPanel, so the listener
         * must be created after createStandardPanel.
         */
        private Component lastSelected = table.standardPanel;
        
        TabChangeListener(TableDialogWindow dialog)
        {
            this.dialog = dialog;
        }
        
        public void stateChanged (ChangeEvent changeEvent) 
        {
            int sel = ((JTabbedPane)changeEvent.getSource()).getSelectedIndex();
            Component current = ((JTabbedPane)changeEvent.getSource()).getComponentAt(sel);
            // Back on the standard tab: commit 508 edits and, when an advanced tab exists, end its
            // editing and load its values into the fields.
            if(current == table.standardPanel)
            {
                table.section508Panel.commitEdits();
                if (table.advancedPanel != null) {
                  table.advancedPanel.stopEditing();
                  dialog.loadFromAttributes();
                }
            }
            else if(current == table.advancedPanel)
            {
                // Entering the advanced tab first pushes the standard fields into the map so the
                // attribute table shows them.
                dialog.applyToAttributes();
                table.section508Panel.commitEdits();
            }
            else if(current == table.section508Panel)
            {
              // Entering the 508 tab copies from whichever tab was left: advanced values into the
              // fields, or field values into the map.
              if (table.advancedPanel != null) {
                table.advancedPanel.stopEditing();
                if(lastSelected == table.advancedPanel)
                {
                  dialog.loadFromAttributes();
                }
                else if (lastSelected == table.standardPanel) {
                  dialog.applyToAttributes();
                }
              }
              // Typed but uncommitted counts are committed first; on a ParseException each spinner
              // keeps its last valid value.
              try {
                table.rowsSpinner.commitEdit();
                table.columnsSpinner.commitEdit();
              }
              catch (ParseException pe) {
              }
              int numRows = ((Integer) table.rowsSpinner.getValue()).intValue();
	      int numCols = ((Integer) table.columnsSpinner.getValue()).intValue();
              // The 508 panel is resized to the current counts, so 3 rows and 4 columns give it a
              // 3 by 4 grid of headers.
              table.section508Panel.setTableSize(numRows,numCols);
            }
            // Recorded after handling so the next switch knows which tab was left.
            lastSelected = current;
        }
    }

  }
}
