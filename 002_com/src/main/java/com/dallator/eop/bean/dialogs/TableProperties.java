/*
 * Shows a modal dialog that edits one table's attributes and then writes the edits back to shared
 * maps. The settings covered are width, border, padding, spacing, alignment, background and border
 * colour, cell vertical alignment, caption, accessibility header cells and, when a DTD is present,
 * a generic attribute tab. showDialog reads its inputs from bean properties, loads every control,
 * and blocks on the modal TableDialog until OK, Enter, Escape, Cancel or closing disposes it. If
 * the dialog was accepted, it encodes the control values back into tableAttributes, cellAttributes
 * and the caption and section508table properties. The colour buttons share one lazily created
 * colour picker. A tab listener keeps the standard tab and the attribute tab in step through
 * applyToTable and loadFromTable.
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
import com.dallator.eop.editor.util.ImageTools;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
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
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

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
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.SpinnerListModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Bean that is configured by properties and reused across calls: the dialog, colour buttons and
 * combo boxes are built on first use and reloaded on every showDialog call.
 */
public class TableProperties extends CustomBean {

	final int spanDefault = 2;
	final int padDefault = 3;
	final int borderDefault = 3;
	final int spacingDefault = 1;
	final int blankDefault = 1;

	/**
	 * Built on the first showDialog call and kept, so later calls only reload values and swap in
	 * fresh accessibility and attribute tabs.
	 */
	protected TableDialog dialog = null;

	/**
	 * Replaced with a new ErrorDialog each time validation fails.
	 */
	protected ErrorDialog errorDialog = null;

	/**
	 * Holds the localized percent and pixel labels. It is made editable only while a stored unit
	 * is selected, because an editable JComboBox accepts a selected item that is not in its list.
	 */
	JComboBox widthUnitBox = new JComboBox();

	/**
	 * Gray foreground marks an inherited valign state that must not be written back; any toggle
	 * through the item listener turns it black and makes valign writable again.
	 */
	JCheckBox valignEnabled = new JCheckBox();

	/**
	 * Index order is fixed and mirrored in showDialog: 0 default, 1 top, 2 middle, 3 bottom, 4
	 * baseline.
	 */
	JComboBox valignBox = new JComboBox();

	JCheckBox captionEnabled = new JCheckBox();

	/**
	 * Index order: 0 default, 1 left, 2 right, 3 top, 4 bottom.
	 */
	JComboBox captionAlignBox = new JComboBox();

	/**
	 * Index order: 0 default, 1 left, 2 center, 3 right.
	 */
	JComboBox alignBox = new JComboBox();

	/**
	 * Replaced by a labelled instance when the standard panel is built.
	 */
	JLabel captionAlignLabel = new JLabel();

	JTextField captionField = new JTextField();

	/**
	 * Created in showDialog before the dialog, because the dialog constructor attaches listeners
	 * to it; its action command "background-color" lets the colour listeners recognise it.
	 */
	ColorButton backgroundColorChooser;

	ColorButton borderColorChooser;

	/**
	 * All three spinners are created by the TableDialog constructor, so they stay null until the
	 * first showDialog builds the dialog.
	 */
	JSpinner cellPaddingSpinner = null;

	JSpinner cellSpacingSpinner = null;

	JSpinner borderSpinner = null;

	JTextField widthField;

	/**
	 * Handed to the bean factory when the shared colour picker is first created.
	 */
	Hashtable colorDefaults;

	/**
	 * Created lazily by the first colour-button click and shared by both buttons; actionPerformed
	 * casts it to ColorChooser to save its custom colours.
	 */
	CustomBean colorPicker = null;

	EditorApplication application;

	/**
	 * Attribute name to encoded string value; edited in place, so the caller sees changes
	 * directly.
	 */
	Hashtable tableAttributes;

	AttributePanel advancedPanel;

	/**
	 * Only the "valign" entry is used: a Vector whose element 0 is the encoded value and element 1
	 * a Boolean flag.
	 */
	Hashtable cellAttributes;

	StyleParser styleParser;

	/**
	 * Accessibility header editor; rebuilt from section508info on every showDialog call after the
	 * first.
	 */
	CursorTool section508Panel;

	/**
	 * The standard tab; TabChangeListener compares against it by identity and the attribute tab
	 * copies its preferred size.
	 */
	JPanel mainPanel;

	/**
	 * Set only by OK or Enter after validateInput passes; showDialog returns it.
	 */
	boolean accepted = false;

	/**
	 * Expected keys: rowcolcount and rowcolheader (int pairs of row then column), validcellsinfo,
	 * cellids and summary.
	 */
	Map section508info;
	
	/**
	 * True when a TEMPLATE property is present at the time of showDialog.
	 */
	boolean isTemplate = false;
	
	/**
	 * True only after a colour was chosen through the background button; only then is the
	 * background written as CSS.
	 */
	boolean backgroundChanged = false;

	/**
	 * Spinners and colour buttons stay null here: showDialog creates the buttons and the dialog
	 * constructor creates the spinners, in that order.
	 */
	public TableProperties() {
		super();

		captionField.addKeyListener(new CiteKeyListener());
		backgroundColorChooser = null;
		borderColorChooser = null;
		cellPaddingSpinner = null;
		cellSpacingSpinner = null;
		borderSpinner = null;
		widthField = new JTextField("", 4);
		colorPicker = null;
		styleParser = new StyleParser();
		accepted = false;

		isTemplate = false;
		backgroundChanged = false;
	}

	/**
	 * Adds or replaces one CSS declaration in the style attribute of the given map. Example: with
	 * no style, ("width", "50%") stores "width: 50%"; otherwise StyleParser.merge combines it with
	 * the existing declarations.
	 */
	void appendStyle(String key, String value, Hashtable attributes) {
		String styles = (String) attributes.get("style");

		if (styles == null) {
			attributes.put("style", key + ": " + value);
		} else {
			attributes.put("style", styleParser.merge(styles, key + ": " + value));
		}
	}

	/**
	 * Removes a declaration, given as a "property:value" string, from tableAttributes only. When
	 * StyleParser.remove returns null, the whole style attribute is dropped instead of keeping an
	 * empty one.
	 */
	void removeStyle(String name) {
		String styles = (String) tableAttributes.get("style");

		if (styles != null) {

			String result = styleParser.remove(styles, name);

			if (result == null) {
				tableAttributes.remove("style");
			} 
			else {
				tableAttributes.put("style", result);
			}
		}
	}

	/**
	 * Loads every control from the bean properties, shows the modal dialog, and on acceptance
	 * encodes the edits back into the shared maps and properties. Returns whether the user
	 * accepted. Attribute values pass through the AttributeBean's decodeAttribute when read and
	 * encodeAttribute when written.
	 */
	@Override
	public boolean showDialog() {
		// Must be read before the dialog is constructed, because TableDialog reads application
		// through this object.
		application = (EditorApplication) getProperty("application");

		Object colorObject;
		Vector attrObjVector;
		Color color = null;
		Color parsedColor = null;
		tableAttributes = (Hashtable) getProperty("tableAttributes");
		cellAttributes = (Hashtable) getProperty("cellAttributes");
		section508info = (Map) getProperty("section508info");

		// The legacy bgcolor attribute sets the starting colour; a CSS background-color read
		// further down overrides it.
		String colorName = ((AttributeBean) getProperty("bean")).decodeAttribute((String) tableAttributes.get("bgcolor"));
		if (colorName != null) {
			color = ColorUtil.parseColor(colorName);
		}

		// Buttons are kept across calls, so the colour is reset explicitly each time.
		if (backgroundColorChooser == null) {
			backgroundColorChooser = new ColorButton(application);
		}
		backgroundColorChooser.setColor(color);
		backgroundColorChooser.setActionCommand("background-color");

		
		if (borderColorChooser == null) {
			borderColorChooser = new ColorButton(application);
		}
		// Cleared and re-enabled before each showing; it is set below only from CSS side colours
		// and disabled when those sides differ.
		borderColorChooser.setColor((Color) null);
		borderColorChooser.setEnabled(true);

		String colorBorderName = ((AttributeBean) getProperty("bean")).decodeAttribute(
				(String) tableAttributes.get("bordercolor"));

		if (colorBorderName != null) {
			parsedColor = ColorUtil.parseColor(colorBorderName);
		}

		// Reset so that only a colour picked during this showing makes the write-back emit a CSS
		// background.
		backgroundChanged = false;

		// The dialog is built once and reused on later calls, which give it a 508 panel on this
		// call's section508info and an advanced tab on this call's tableAttributes. Its constructor
		// reads the application, section508info, tableAttributes and both colour buttons through
		// this object, so those must be assigned before this point.
		if (dialog == null) {
			dialog = new TableDialog(this, (Frame) getProperty("frame"),
					((LangBase) getProperty("langbase")).getString("TPT"));
		} else {
			// Index 0 is the row count and index 1 the column count.
			int[] rowCount = (int[]) section508info.get("rowcolcount");
			section508Panel = new CursorTool(application, rowCount[0], rowCount[1], (boolean[][]) section508info.get("validcellsinfo"), (String[][]) section508info.get("cellids"), (String) section508info.get("summary"));
			int[] rowcol = (int[]) section508info.get("rowcolheader");
			section508Panel.setRowHeader(rowcol[0]);
			section508Panel.setColumnHeader(rowcol[1]);
			section508Panel.setPreferredSize(new Dimension(250, 100));
			section508Panel.registerKeyListener(dialog);
			dialog.tabbedPane.setComponentAt(1, section508Panel);
			// A non-null advancedPanel means the dialog was built with the DTD layout, so tab
			// index 2 exists and is replaced with a panel on the current attributes.
			if (advancedPanel != null) {
				advancedPanel = new AttributePanel(application, tableAttributes, "table");
				advancedPanel.setPreferredSize(mainPanel.getPreferredSize());
				dialog.tabbedPane.setComponentAt(2, advancedPanel);
			}
		}

		String commonBorderColor = null;

		String styles = (String) tableAttributes.get("style");
		Map stylesMap = new HashMap();
		String backgroundColor = null;

		if (styles != null) {
			// getCommonBorderColor yields null when no side colour is set, "mixed" when sides
			// differ, otherwise the shared colour string.
			stylesMap = styleParser.parse(styles);

			commonBorderColor = dialog.getCommonBorderColor(stylesMap);
			backgroundColor = (String) stylesMap.get("background-color");
		}

		if (commonBorderColor != null) {
			// A disabled chooser keeps differing side colours: the write-back skips removal while
			// it stays disabled, and picking a colour re-enables it.
			if (commonBorderColor.equals("mixed")) {
				borderColorChooser.setEnabled(false);
			} else {
				Color c = ColorUtil.parseColor(commonBorderColor);
				borderColorChooser.setColor(c);
			}
		} else {

		}

		// CSS background takes precedence over bgcolor for the displayed colour.
		if (backgroundColor != null) {
			Color color1 = ColorUtil.parseColor(backgroundColor.trim());
			backgroundColorChooser.setColor(color1);
			color = color1;
		}

		attrObjVector = (Vector) cellAttributes.get("valign");

		// Flag TRUE selects and enables the valign controls. Flag FALSE shows them gray and
		// disabled, and the write-back then leaves valign untouched. A missing entry starts
		// enabled at default.
		if (attrObjVector != null) {
			if ((Boolean) attrObjVector.elementAt(1) == Boolean.TRUE) {
				valignEnabled.setSelected(true);
				valignEnabled.setForeground(Color.black);
				valignBox.setEnabled(true);
				String dupStr = ((AttributeBean) getProperty("bean")).decodeAttribute((String) attrObjVector.elementAt(0));

				// Null or an unrecognised value maps to index 0, default.
				if (dupStr == null) {
					valignBox.setSelectedIndex(0);
				} else if (dupStr.equals("top")) {
					valignBox.setSelectedIndex(1);
				} else if (dupStr.equals("middle")) {
					valignBox.setSelectedIndex(2);
				} else if (dupStr.equals("bottom")) {
					valignBox.setSelectedIndex(3);
				} else if (dupStr.equals("baseline")) {
					valignBox.setSelectedIndex(4);
				} else {
					valignBox.setSelectedIndex(0);
				}
			} else {
				valignEnabled.setSelected(false);
				valignEnabled.setForeground(Color.gray);
				valignBox.setEnabled(false);
			}
		} else {
			valignEnabled.setSelected(true);
			valignEnabled.setForeground(Color.black);
			valignBox.setEnabled(true);
			valignBox.setSelectedIndex(0);
		}

		String borderString = ((AttributeBean) getProperty("bean")).decodeAttribute(
				(String) tableAttributes.get("border"));
		String cellpaddingString = ((AttributeBean) getProperty("bean")).decodeAttribute(
				(String) tableAttributes.get("cellpadding"));

		String cellspacingString = ((AttributeBean) getProperty("bean")).decodeAttribute(
				(String) tableAttributes.get("cellspacing"));

		// The CSS width wins over the width attribute; the CSS value is used as is and is not
		// passed through decodeAttribute.
		String widthString = (String) stylesMap.get("width") != null ? (String) stylesMap
				.get("width")
				: ((AttributeBean) getProperty("bean")).decodeAttribute((String) tableAttributes.get("width"));

		String alignString = ((AttributeBean) getProperty("bean")).decodeAttribute(
				(String) tableAttributes.get("align"));

		// SpinnerListModel only accepts values in its list of "" and "0" to "100", so a value such
		// as "150" or "2px" throws and the spinner falls back to blank.
		if (borderString != null) {
			try {

				borderSpinner.setValue(borderString);

			} catch (Exception ex) {
				borderSpinner.setValue("");
			}
		}

		if (cellpaddingString != null) {
			try {

				cellPaddingSpinner.setValue(cellpaddingString);

			} catch (Exception ex) {
				cellPaddingSpinner.setValue("");
			}
		}

		if (cellspacingString != null) {
			try {

				cellSpacingSpinner.setValue(cellspacingString);

			} catch (Exception ex) {
				cellSpacingSpinner.setValue("");
			}
		}

		// Editable only for this block, so setSelectedItem works even when the configured unit
		// list lacks the stored unit.
		widthUnitBox.setEditable(true);

		if ((widthString != null) && (widthString.length() != 0)) {

			// No percent sign means pixels: the value goes through ImageTools.parseInt with 0 as
			// the fallback argument. Otherwise the text before "%" is shown, e.g. "50%" gives "50"
			// with the percent unit.
			if (widthString.indexOf("%") == -1) {
				int widthValue = ImageTools.parseInt(widthString, 0);

				widthUnitBox.setSelectedItem(((LangBase) getProperty("langbase"))
						.getString("PX"));
				widthField.setText(Integer.toString(widthValue));
			} else {
				widthUnitBox.setSelectedItem(((LangBase) getProperty("langbase"))
						.getString("PC"));
				widthField.setText(widthString.substring(0, widthString.indexOf("%")));
			}
		} else {
			widthField.setText("");
		}

		widthUnitBox.setEditable(false);

		// A non-null caption property turns the caption controls on; captionalign is mapped onto
		// captionAlignBox indexes.
		String captionString = (String) getProperty("caption");
		if (captionString != null) {
			captionEnabled.setSelected(true);
			captionField.setEnabled(true);
			captionField.setText(captionString);

			String captionAlignString = (String) getProperty("captionalign");
			if (captionAlignString == null) {
				captionAlignBox.setSelectedIndex(0);
			}
			else if (captionAlignString.equals("left")) {
				captionAlignBox.setSelectedIndex(1);
			} else if (captionAlignString.equals("right")) {
				captionAlignBox.setSelectedIndex(2);
			} else if (captionAlignString.equals("top")) {
				captionAlignBox.setSelectedIndex(3);
			} else if (captionAlignString.equals("bottom")) {
				captionAlignBox.setSelectedIndex(4);
			} else {
				captionAlignBox.setSelectedIndex(0);
			}

			captionAlignLabel.setEnabled(true);
			captionAlignBox.setEnabled(true);

		} else {
			captionEnabled.setSelected(false);
			captionField.setEnabled(false);

			captionAlignLabel.setEnabled(false);
			captionAlignBox.setEnabled(false);
		}

		// An unrecognised align value leaves the box at its current selection.
		if (alignString != null) {
			if (alignString.equals("left")) {
				alignBox.setSelectedIndex(1);
			} else if (alignString.equals("center")) {
				alignBox.setSelectedIndex(2);
			} else if (alignString.equals("right")) {
				alignBox.setSelectedIndex(3);
			}

		} else {
			alignBox.setSelectedIndex(0);
		}

		isTemplate = getProperty("TEMPLATE")!=null;

		// The dialog is modal, so show blocks here until it is disposed by OK, Cancel, Escape,
		// Enter or window closing.
		dialog.setVisible(false);
		CustomDialogUtil.centerOnComponent((Frame) getProperty("frame"), dialog);
		widthField.requestFocus();
		dialog.show();

		if (accepted) {

			// A blank spinner removes the attribute rather than storing an empty value.
			if (((String) borderSpinner.getValue()).equals("")) {

				tableAttributes.remove("border");

			}

			else {
				tableAttributes.put("border", ((AttributeBean) getProperty("bean"))
						.encodeAttribute((String) borderSpinner.getValue()));
			}

			// Width text is encoded first and "%" appended for the percent unit. With CSS styles
			// on, field "50" and percent gives style "width: 50%" and no width attribute; pixels
			// "200" gives "width: 200px".
			if ((widthField.getText().trim().length() > 0)) {
				String style = (String) tableAttributes.get("style");
				Map map = null;

				if (style != null) {
					map = styleParser.parse(style);
				}

				String width  = ((AttributeBean) getProperty("bean")).encodeAttribute(new String(widthField.getText()));

				boolean pixel = widthUnitBox.getSelectedItem().equals(((LangBase) getProperty("langbase")).getString("PX"));
				

				if (!pixel) {
					width = width + "%";
				}

			
				if (application.usesCssStyles() || ((map != null) && (map.get("width") != null))) {
					
					appendStyle("width", pixel ? width + "px" : width, tableAttributes);
					

					// Without CSS styles but with an existing CSS width, a present width attribute
					// is kept in step with the style.
					if (tableAttributes.get("width") != null) {
						tableAttributes.put("width", width);
					}
					if (application.usesCssStyles()) {
						tableAttributes.remove("width");
					}

				} else {
					tableAttributes.put("width", width);
				}
			} else if ((widthString != null) && (widthString.length() > 0)) {
				removeStyle("width:" + widthString);
				tableAttributes.remove("width");
			}

			if (((String) cellPaddingSpinner.getValue()).equals("")) {
				tableAttributes.remove("cellpadding");

			} else {
				tableAttributes.put("cellpadding", ((AttributeBean) getProperty("bean"))
						.encodeAttribute((String) cellPaddingSpinner.getValue()));
			}

			if (((String) cellSpacingSpinner.getValue()).equals("")) {
				tableAttributes.remove("cellspacing");

			} else {
				tableAttributes.put("cellspacing", ((AttributeBean) getProperty("bean"))
						.encodeAttribute((String) cellSpacingSpinner.getValue()));
			}

			// No colour removes both bgcolor and any CSS background. A colour is only written when
			// the user picked it, and then as CSS with bgcolor dropped; otherwise existing
			// attributes stay as they were.
			if (backgroundColorChooser.getColor() == null) {
				tableAttributes.remove("bgcolor");

				if (backgroundColor != null) {
					removeStyle("background-color:" + backgroundColor.trim());				
				}
			} else {

				if (backgroundChanged) {

					tableAttributes.remove("bgcolor");

					String dupStr = ((AttributeBean) getProperty("bean")).encodeAttribute(ColorUtil
							.formatColor((Color) backgroundColorChooser.getColor()));

					String styles2 = (String) tableAttributes.get("style");
					if (styles2 == null) {
						tableAttributes.put("style", "background-color:" + dupStr);
					} else {
						String styleNew = styleParser.merge(styles2, "background-color:" + dupStr);
						tableAttributes.put("style", styleNew);
					}
				}
			}

			// A chosen border colour is stored as the border-color shorthand. Without one, the
			// previous common colour is removed, except while the chooser stays disabled for mixed
			// sides.
			if (borderColorChooser.getColor() != null) {
				String dupStr = ((AttributeBean) getProperty("bean")).encodeAttribute(ColorUtil
						.formatColor((Color) borderColorChooser.getColor()));

				String styles2 = (String) tableAttributes.get("style");
				if (styles2 == null) {
					tableAttributes.put("style", "border-color:" + dupStr);
				} else {
					String styleNew = styleParser.merge(styles2, "border-color:" + dupStr);
					tableAttributes.put("style", styleNew);
				}

			} else if (commonBorderColor != null) {
				if (!commonBorderColor.equals("mixed") || borderColorChooser.isEnabled()) {
					removeStyle("border-color:" + commonBorderColor);
				}
			}

			String buf = null;

			// Index 0 stores an encoded empty string for align rather than removing the attribute.
			switch (alignBox.getSelectedIndex()) {
			case 0:
				buf = "";
				break;
			case 1:
				buf = "left";
				break;
			case 2:
				buf = "center";
				break;
			case 3:
				buf = "right";
				break;
			}

			if (buf != null) {
				tableAttributes.put("align", ((AttributeBean) getProperty("bean")).encodeAttribute(buf));
			}

			// Gray means the valign entry was inherited and untouched, so cellAttributes keeps it
			// as it was.
			if (valignEnabled.getForeground() != Color.gray) {
				if (!(valignEnabled.isSelected())) {
					// Unchecking clears the value in the existing Vector but keeps the flag TRUE;
					// nothing is stored when there was no entry.
					if (attrObjVector != null) {
						attrObjVector.setElementAt(null, 0);
						attrObjVector.setElementAt(Boolean.TRUE, 1);
						cellAttributes.put("valign", attrObjVector);
					}
				} else {

					buf = null;

					switch (valignBox.getSelectedIndex()) {
					case 1:
						buf = "top";
						break;
					case 2:
						buf = "middle";
						break;
					case 3:
						buf = "bottom";
						break;
					case 4:
						buf = "baseline";
						break;
					}

					// A new Vector replaces the entry; index 0, default, encodes a null value.
					attrObjVector = new Vector();
					attrObjVector.addElement(((AttributeBean) getProperty("bean")).encodeAttribute(buf));
					attrObjVector.addElement(Boolean.TRUE);
					cellAttributes.put("valign", attrObjVector);
				}
			}

			if (captionEnabled.isSelected()) {
				setProperty("caption", captionField.getText());

				buf = null;

				// Index 0, default, leaves buf null, so captionalign is cleared.
				switch (captionAlignBox.getSelectedIndex()) {
				case 1:
					buf = "left";
					break;
				case 2:
					buf = "right";
					break;
				case 3:
					buf = "top";
					break;
				case 4:
					buf = "bottom";
					break;
				}

				setProperty("captionalign", buf);

			} else {
				setProperty("caption", null);
				setProperty("captionalign", null);
			}
			// Collected from the accessibility panel: header row and column as Integers, optional
			// row and column id arrays from getHeaderIds at index 0 and 1, and the summary.
			Hashtable h = new Hashtable();
			h.put("rowheader", new Integer(section508Panel.getRowHeader()));
			h.put("colheader", new Integer(section508Panel.getColumnHeader()));

			String[][][] ids = section508Panel.getHeaderIds();
			if (ids != null) {
				if (ids[0] != null) {
					h.put("508rowid", ids[0]);
				}
				if (ids[1] != null) {
					h.put("508colid", ids[1]);
				}
			}

			if (section508Panel.getSummary() != null) {
				h.put("summary", section508Panel.getSummary());
			}
			setProperty("section508table", h);
		}

		return accepted;
	}

	/**
	 * Modal dialog that builds and owns the layout of the bean's controls. It registers itself as
	 * key listener on most of them, so Escape cancels and Enter accepts from any of those
	 * controls. Its tabs are: 0 standard, 1 accessibility, and 2 attributes when a DTD exists.
	 */
	static class TableDialog extends JDialog implements ActionListener,
			KeyListener {
		JButton okButton = null;

		JButton cancelButton = null;

		JTabbedPane tabbedPane;

		JFormattedTextField spinnerTextField;
		
		/**
		 * Chooses between the layout with the attribute tab and the standard one.
		 */
		private boolean hasDtd = false;

		final TableProperties properties;

		/**
		 * Checks the width and then the accessibility headers. Each failure shows an ErrorDialog
		 * and returns false. An empty width passes. The trimmed text must parse as an integer:
		 * percent must be 1 to 100 and pixels above 0. For example "abc", "0" and "150" with
		 * percent all fail. A header failure also switches to the accessibility tab.
		 */
		private boolean validateInput() {
			if (!properties.widthField.getText().equals("")) {
				Integer width;
				try {
					width = Integer.valueOf(properties.widthField.getText().trim());
				} catch (NumberFormatException ex) {
					properties.errorDialog = new ErrorDialog((EditorApplication) properties.getProperty("application"),
							((LangBase) properties.getProperty("langbase")).getString("WTL"),
							((LangBase) properties.getProperty("langbase")).getString("WV"));
					properties.errorDialog.show();
					return false;
				}

				if (properties.widthUnitBox.getSelectedItem().equals(((LangBase) properties.getProperty("langbase")).getString("PC"))) {
					if (width.intValue() > 100 || width.intValue() <= 0) {
						properties.errorDialog = new ErrorDialog((EditorApplication) properties.getProperty("application"),
								((LangBase) properties.getProperty("langbase")).getString("WTL"),
								((LangBase) properties.getProperty("langbase")).getString("WLIP2"));
						properties.errorDialog.show();
						return false;
					}
				} else if (width.intValue() <= 0) {
					properties.errorDialog = new ErrorDialog((EditorApplication) properties.getProperty("application"),
							((LangBase) properties.getProperty("langbase")).getString("WTL"),
							((LangBase) properties.getProperty("langbase")).getString("WGTZ"));
					properties.errorDialog.show();
					return false;
				}
			}

			if (!properties.section508Panel.validateHeaders(properties.application)) {
				tabbedPane.setSelectedIndex(1);
				properties.errorDialog = new ErrorDialog((EditorApplication) properties.getProperty("application"),
						((LangBase) properties.getProperty("langbase")).getString("WTL"),
						properties.section508Panel.getValidationMessage());
				properties.errorDialog.show();
				return false;
			}

			return true;
		}

		/**
		 * Modal, with the frame as owner. Closing the window disposes without setting accepted.
		 */
		TableDialog(TableProperties properties, Frame frame, String title) {

			super(frame, title, true);
			this.properties = properties;
			
			addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent event) {
					dispose();
				}
			});

			this.addKeyListener(this);

			// One shared list: "" for blank, then the strings "0" to "100", 102 entries in all.
			// The spinners must exist before createStandardPanel attaches listeners to them.
			Vector spinnerValues = new Vector();
			spinnerValues.add(0, new String(""));

			for (int i = 0; i < 101; i++) {
				spinnerValues.add(i + 1, new Integer(i).toString());
			}

			properties.borderSpinner = new JSpinner(new SpinnerListModel(spinnerValues));
			properties.cellPaddingSpinner = new JSpinner(new SpinnerListModel(spinnerValues));
			properties.cellSpacingSpinner = new JSpinner(new SpinnerListModel(spinnerValues));

			getContentPane().setLayout(new BorderLayout());

			// If building the attribute tab throws, the tabbed pane is still shown without that
			// tab when it was created, otherwise the standard layout is built.
			hasDtd = ((EditorApplication)properties.getProperty("application")).hasDtd(); 
			if (hasDtd) {
				try {
					initAdvancedLayout();
				} catch (Exception ex) {
					System.out.println("DTD is null, cannot create AdvanceDialog");
					ex.printStackTrace();
					if (tabbedPane != null) {
						getContentPane().add(tabbedPane, BorderLayout.CENTER);
						getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
					} else {
						initStandardLayout();
					}
				}
			} 
			else {
				initStandardLayout();
			}

			pack();
			setResizable(false);
		}

		private void initStandardLayout() {
			getContentPane().add(createTabbedPane(), BorderLayout.CENTER);
			getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		}

		/**
		 * createTabbedPane also assigns the field, so the local and this.tabbedPane are the same
		 * pane. The attribute tab lands at index 2, which showDialog later replaces.
		 */
		private void initAdvancedLayout() {
			JTabbedPane tabbedPane = createTabbedPane();
						
			properties.advancedPanel = new AttributePanel(properties.application, properties.tableAttributes, "table");
			
			this.tabbedPane.addTab(((LangBase) properties.getProperty("langbase"))
					.getString("ADV_PNL"), properties.advancedPanel); 

			properties.advancedPanel.setPreferredSize(properties.mainPanel.getPreferredSize()); 

			this.tabbedPane.addChangeListener(new TabChangeListener(this));

			getContentPane().add(tabbedPane, BorderLayout.CENTER); 
			getContentPane().add(createButtonPanel(), BorderLayout.SOUTH); 
		}

		/**
		 * Tabs sit at the bottom: index 0 the standard panel and index 1 the accessibility panel,
		 * built from section508info. The focus policy gives the width field the first focus.
		 */
		JTabbedPane createTabbedPane() {
			JPanel mainPanel = createStandardPanel();

			tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);

			int[] rowCount = (int[]) properties.section508info.get("rowcolcount");

			properties.section508Panel = new CursorTool(properties.application, rowCount[0], rowCount[1], (boolean[][]) properties.section508info.get("validcellsinfo"), (String[][]) properties.section508info.get("cellids"), (String) properties.section508info.get("summary")); 

			int[] rowcol = (int[]) properties.section508info.get("rowcolheader");

			properties.section508Panel.setRowHeader(rowcol[0]);
			properties.section508Panel.setColumnHeader(rowcol[1]);

			properties.section508Panel.setPreferredSize(new Dimension(250, 100));
			properties.section508Panel.registerKeyListener(this);

			tabbedPane.addTab( ((LangBase) properties.getProperty("langbase")).getString("STD_PNL"), mainPanel);
			tabbedPane.addTab(((LangBase) properties.getProperty("langbase")).getString("PNL508"), properties.section508Panel); 
			tabbedPane.addChangeListener(new TabChangeListener(this));
			tabbedPane.addKeyListener(this);

			setFocusTraversalPolicy(new LayoutFocusTraversalPolicy() {
						// The width field gets the initial focus.
						public Component getDefaultComponent(Container container) {
							return properties.widthField;
						} 
			});


			return tabbedPane;
		}

		/**
		 * Builds the standard tab on one GridBagLayout. Rows run: width 0, border 1, align 2,
		 * separator 3, padding 4, spacing 5, valign 6, separator 7, caption 8, caption align 9,
		 * background 10, border colour 11, closing separator 12. The constraints object is reused,
		 * so a field carries over until it is reassigned.
		 */
		JPanel createStandardPanel() {
			properties.mainPanel = new JPanel();

			properties.widthField.addKeyListener(this);
			properties.widthUnitBox.addKeyListener(this);
			properties.cellPaddingSpinner.addKeyListener(this);
			properties.cellSpacingSpinner.addKeyListener(this);
			properties.borderSpinner.addKeyListener(this);
			properties.valignEnabled.addKeyListener(this);
			properties.valignBox.addKeyListener(this);
			properties.captionEnabled.addKeyListener(this);
			properties.captionField.addKeyListener(this);
			properties.captionAlignLabel.addKeyListener(this);
			properties.captionAlignBox.addKeyListener(this);
			properties.alignBox.addKeyListener(this);
			// The colour buttons get their own mouse and key listeners but not the dialog's key
			// listener, so Enter on them opens the picker instead of accepting.
			properties.backgroundColorChooser.addMouseListener(new ColorMouseListener(this,properties.backgroundColorChooser));
			properties.backgroundColorChooser.addKeyListener(new ColorKeyListener(this,properties.backgroundColorChooser));
			properties.borderColorChooser.addKeyListener(new ColorKeyListener(this,properties.borderColorChooser));
			properties.borderColorChooser.addMouseListener(new ColorMouseListener(this,properties.borderColorChooser));

			// Both branches set the foreground black, so any toggle makes the valign setting
			// writable on accept.
			properties.valignEnabled.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent event) {
					if (event.getStateChange() == ItemEvent.SELECTED) {
						properties.valignBox.setEnabled(true);
						properties.valignEnabled.setForeground(Color.black);
					} else {
						properties.valignEnabled.setForeground(Color.black);
						properties.valignBox.setEnabled(false);
					}
				}
			});

			properties.captionEnabled.addItemListener(new java.awt.event.ItemListener() {
				public void itemStateChanged(java.awt.event.ItemEvent event) {
					if (event.getStateChange() == ItemEvent.SELECTED) {
						properties.captionField.setEnabled(true);

						properties.captionAlignLabel.setEnabled(true);
						properties.captionAlignBox.setEnabled(true);
					} else {
						properties.captionAlignLabel.setEnabled(false);
						properties.captionField.setEnabled(false);

						properties.captionAlignBox.setEnabled(false);
					}
				}
			});


			// A width unit of "percent" offers only percent, any other non-empty unit only pixels,
			// and an empty one both, with percent first.
			if (properties.application.getWidthUnit().length() > 0) {

				if (properties.application.getWidthUnit().equals("percent")) {
					properties.widthUnitBox.addItem(((LangBase) properties.getProperty("langbase")).getString("PC"));
				}

				else {
					properties.widthUnitBox.addItem(((LangBase) properties.getProperty("langbase")).getString("PX"));
				}

			} else {
				properties.widthUnitBox.addItem(((LangBase) properties.getProperty("langbase")).getString("PC"));
				properties.widthUnitBox.addItem(((LangBase) properties.getProperty("langbase")).getString("PX"));
			}

			properties.widthUnitBox.setSelectedIndex(0);

			properties.alignBox.addItem(((LangBase) properties.getProperty("langbase")).getString("DFL"));
			properties.alignBox.addItem(((LangBase) properties.getProperty("langbase")).getString("LFT"));
			properties.alignBox.addItem(((LangBase) properties.getProperty("langbase")).getString("CTR"));
			properties.alignBox.addItem(((LangBase) properties.getProperty("langbase")).getString("RGT"));
			properties.alignBox.setSelectedIndex(0);

			properties.valignBox.addItem(((LangBase) properties.getProperty("langbase")).getString("DFL"));
			properties.valignBox.addItem(((LangBase) properties.getProperty("langbase")).getString("TOP"));
			properties.valignBox.addItem(((LangBase) properties.getProperty("langbase")).getString("MDL"));
			properties.valignBox.addItem(((LangBase) properties.getProperty("langbase")).getString("BTM"));
			properties.valignBox.addItem(((LangBase) properties.getProperty("langbase")).getString("BLN"));
			properties.valignBox.setSelectedIndex(0);

			properties.captionAlignBox.addItem(((LangBase) properties.getProperty("langbase")).getString("DFL"));
			properties.captionAlignBox.addItem(((LangBase) properties.getProperty("langbase")).getString("LFT"));
			properties.captionAlignBox.addItem(((LangBase) properties.getProperty("langbase")).getString("RGT"));
			properties.captionAlignBox.addItem(((LangBase) properties.getProperty("langbase")).getString("TOP"));
			properties.captionAlignBox.addItem(((LangBase) properties.getProperty("langbase")).getString("BTM"));
			properties.captionAlignBox.setSelectedIndex(0);

			GridBagLayout layout = new GridBagLayout();

			GridBagConstraints constraints = new GridBagConstraints();

			properties.mainPanel.setLayout(layout);

			JLabel cellWidth = new JLabel(((LangBase) properties.getProperty("langbase")).getString("TW"));
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.insets = new Insets(3, 3, 3, 1);
			constraints.anchor = GridBagConstraints.WEST;
			constraints.fill = GridBagConstraints.BOTH;
			constraints.weightx = 1;
			layout.setConstraints(cellWidth, constraints);
			properties.mainPanel.add(cellWidth);

			constraints.gridx = 1;
			constraints.gridy = 0;
			constraints.insets = new Insets(3, 3, 3, 1);
			layout.setConstraints(properties.widthField, constraints);
			properties.mainPanel.add(properties.widthField);

			constraints.gridx = 2;
			constraints.gridy = 0;
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			constraints.insets = new Insets(3, 3, 3, 1);
			layout.setConstraints(properties.widthUnitBox, constraints);
			properties.mainPanel.add(properties.widthUnitBox);

			JLabel borderWidth = new JLabel(((LangBase) properties.getProperty("langbase")).getString("BLW"));
			constraints.insets = new Insets(1, 3, 3, 1);
			constraints.gridx = 0;
			constraints.gridy = 1;
			constraints.gridwidth = 1;
			layout.setConstraints(borderWidth, constraints);
			properties.mainPanel.add(borderWidth);

			spinnerTextField = getSpinnerTextField(properties.borderSpinner);
			if (spinnerTextField != null) {
				spinnerTextField.setHorizontalAlignment(SwingConstants.RIGHT);
			}

			constraints.gridx = 1;
			constraints.gridy = 1;
			layout.setConstraints(properties.borderSpinner, constraints);
			properties.mainPanel.add(properties.borderSpinner);

			JLabel tableAlign = new JLabel(((LangBase) properties.getProperty("langbase")).getString("TA"));
			constraints.insets = new Insets(1, 3, 3, 1);
			constraints.gridx = 0;
			constraints.gridy = 2;
			constraints.gridwidth = 1;
			layout.setConstraints(tableAlign, constraints);
			properties.mainPanel.add(tableAlign);

			constraints.gridx = 1;
			constraints.gridy = 2;
			constraints.gridwidth = 1;
			constraints.insets = new Insets(1, 3, 3, 1);
			layout.setConstraints(properties.alignBox, constraints);
			properties.mainPanel.add(properties.alignBox);

			HeaderPanel hdrpanel = new HeaderPanel();

			// Separator width is the label text plus the first unit label plus 160 pixels; the
			// same width is reused for the second separator.
			FontMetrics fm = cellWidth.getFontMetrics(cellWidth.getFont());
			int xSize = fm.stringWidth(cellWidth.getText()); 
			xSize += fm.stringWidth((String)properties.widthUnitBox.getItemAt(0));
			xSize += 160;
			hdrpanel.setSize(xSize, 5);
			constraints.gridx = 0;
			constraints.gridy = 3;
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			constraints.insets = new Insets(1, 0, 3, 0);
			layout.setConstraints(hdrpanel, constraints);
			properties.mainPanel.add(hdrpanel);

			JLabel cpad = new JLabel(((LangBase) properties.getProperty("langbase")).getString("CP"));
			cpad.setSize(borderWidth.getSize());
			constraints.insets = new Insets(3, 3, 1, 1);
			constraints.gridx = 0;

			constraints.gridy = 4;
			constraints.gridwidth = 1;
			layout.setConstraints(cpad, constraints);
			properties.mainPanel.add(cpad);

			spinnerTextField = getSpinnerTextField(properties.cellPaddingSpinner);
			if (spinnerTextField != null) {
				spinnerTextField.setHorizontalAlignment(SwingConstants.RIGHT);
			}

			constraints.gridx = 1;
			constraints.gridy = 4;
			layout.setConstraints(properties.cellPaddingSpinner, constraints);
			properties.mainPanel.add(properties.cellPaddingSpinner);

			JLabel cspace = new JLabel(((LangBase) properties.getProperty("langbase")).getString("CS"));
			cspace.setSize(borderWidth.getSize());
			constraints.insets = new Insets(3, 3, 3, 1);
			constraints.gridx = 0;
			constraints.gridy = 5;
			layout.setConstraints(cspace, constraints);
			properties.mainPanel.add(cspace);

			constraints.gridx = 1;

			constraints.gridy = 5;

			spinnerTextField = getSpinnerTextField(properties.cellSpacingSpinner);
			if (spinnerTextField != null) {
				spinnerTextField.setHorizontalAlignment(SwingConstants.RIGHT);
			}

			layout.setConstraints(properties.cellSpacingSpinner, constraints);
			properties.mainPanel.add(properties.cellSpacingSpinner);

			constraints.gridx = 0;
			constraints.gridy = 6;
			properties.valignEnabled.setText(((LangBase) properties.getProperty("langbase")).getString("TVAL"));
			constraints.insets = new Insets(3, 0, 3, 0);
			layout.setConstraints(properties.valignEnabled, constraints);
			properties.mainPanel.add(properties.valignEnabled);

			constraints.gridx = 1;
			constraints.gridy = 6;
			constraints.insets = new Insets(3, 3, 3, 1);
			layout.setConstraints(properties.valignBox, constraints);
			properties.mainPanel.add(properties.valignBox);

			HeaderPanel hdrpanel3 = new HeaderPanel();

			constraints.gridx = 0;
			constraints.gridy = 7;
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			hdrpanel3.setSize(xSize, 5);
			constraints.insets = new Insets(1, 0, 3, 0);
			layout.setConstraints(hdrpanel3, constraints);
			properties.mainPanel.add(hdrpanel3);

			constraints.gridx = 0;
			constraints.gridy = 8;
			constraints.gridwidth = 1;
			properties.captionEnabled.setText(((LangBase) properties.getProperty("langbase")).getString("TCAPTION"));

			constraints.insets = new Insets(3, 0, 3, 0);
			layout.setConstraints(properties.captionEnabled, constraints);
			properties.mainPanel.add(properties.captionEnabled);

			constraints.gridx = 1;
			constraints.gridy = 8;
			constraints.insets = new Insets(3, 4, 3, 0);
			layout.setConstraints(properties.captionField, constraints);
			properties.mainPanel.add(properties.captionField);

			properties.captionAlignLabel = new JLabel( ((LangBase) properties.getProperty("langbase")).getString("TCAPTIONALIGN"));
			constraints.gridx = 0;
			constraints.gridy = 9;
			constraints.insets = new Insets(7, 3, 1, 1);
			layout.setConstraints(properties.captionAlignLabel, constraints);
			properties.mainPanel.add(properties.captionAlignLabel);

			constraints.gridx = 1;
			constraints.gridy = 9;
			constraints.insets = new Insets(3, 4, 3, 0);
			layout.setConstraints(properties.captionAlignBox, constraints);
			properties.mainPanel.add(properties.captionAlignBox);



			JLabel bgcolorText = new JLabel(((LangBase) properties.getProperty("langbase")).getString("TABGCL"));

			bgcolorText.setSize(borderWidth.getSize());

			constraints.gridx = 0;
			constraints.gridy = 10;

			constraints.insets = new Insets(3, 3, 1, 1);
			layout.setConstraints(bgcolorText, constraints);
			properties.mainPanel.add(bgcolorText);

			constraints.gridx = 1;
			constraints.gridy = 10;
			// The large weighty on the colour rows carries over to later rows, because the
			// constraints object is reused.
			constraints.weightx = 1.0;
			constraints.weighty = 400.0;
			layout.setConstraints(properties.backgroundColorChooser, constraints);
			properties.mainPanel.add(properties.backgroundColorChooser);

			JLabel borderColorText = new JLabel(((LangBase) properties.getProperty("langbase")).getString("TABBORDERCOLOR"));

			bgcolorText.setSize(borderColorText.getSize());

			constraints.gridx = 0;
			constraints.gridy = 11;

			constraints.insets = new Insets(3, 3, 1, 1);
			layout.setConstraints(borderColorText, constraints);
			properties.mainPanel.add(borderColorText);

			constraints.gridx = 1;
			constraints.gridy = 11;
			constraints.weighty = 400.0;


			layout.setConstraints(properties.borderColorChooser, constraints);
			properties.mainPanel.add(properties.borderColorChooser);

			constraints.insets = new Insets(0, 0, 0, 0);
			constraints.gridx = 0;
			constraints.gridy = 12;

			HeaderPanel hdrpanel2 = new HeaderPanel();
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			layout.setConstraints(hdrpanel2, constraints);
			properties.mainPanel.add(hdrpanel2);

			return properties.mainPanel;
		}

		/**
		 * Labels are padded with three spaces on each side; actionPerformed trims the action
		 * command before comparing it.
		 */
		JPanel createButtonPanel() {

			/* Create the buttons */
			okButton = new JButton("   " + ((LangBase) properties.getProperty("langbase")).getString("BTN_OK")
					+ "   ");

			cancelButton = new JButton("   "
					+ ((LangBase) properties.getProperty("langbase")).getString("BTN_CANCEL") + "   ");

			okButton.addActionListener(this);
			cancelButton.addActionListener(this);

			okButton.addKeyListener(this);
			cancelButton.addKeyListener(this);

			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
			buttonPanel.add(okButton);
			buttonPanel.add(cancelButton);

			return buttonPanel;
		}

		/**
		 * Returns the spinner's text field for the standard editor, or null for any other editor,
		 * in which case callers skip the right alignment.
		 */
		JFormattedTextField getSpinnerTextField(JSpinner spinner) {
			JComponent editor = spinner.getEditor();
			if (editor instanceof JSpinner.DefaultEditor) {
				return ((JSpinner.DefaultEditor) editor).getTextField();
			} else {
				System.err
						.println("Unexpected editor type: "
								+ spinner.getEditor().getClass()
								+ " isn't a descendant of DefaultEditor");
				return null;
			}
		}

		/**
		 * The action command defaults to the button text, so it is matched against the trimmed
		 * localized OK and Cancel labels. On OK from a non-standard tab, pending attribute edits
		 * are flushed and reloaded into the standard controls before validation.
		 */
		public void actionPerformed(ActionEvent event) {

			String buttonString = new String(
					event.getActionCommand()).trim();

			String okString = new String(((LangBase) properties.getProperty("langbase")).getString("BTN_OK"));
			String cancelString = new String(((LangBase) properties.getProperty("langbase")).getString("BTN_CANCEL"));

			String trimmedOkString = okString.trim();
			String trimmedCancelString = cancelString.trim();

			if (buttonString.equalsIgnoreCase(trimmedOkString)) {

				if (properties.advancedPanel != null && tabbedPane != null && tabbedPane.getSelectedIndex() != 0 ) {
					properties.advancedPanel.stopEditing();
					loadFromTable();
				}

				if (properties.section508Panel != null) {
					properties.section508Panel.commitEdits();
				}

				// On failed validation the dialog stays open and accepted stays false.
				if (validateInput()) {
					properties.accepted = true;
					dispose();
				}

				// Saves the picker's custom colours even when validation failed; any exception,
				// including when no picker has been created yet, is ignored.
				try {
					properties.application.getProperties().setProperty(
							"tabledlgbgcolor",
							((ColorChooser) properties.colorPicker).toRgbList(((ColorChooser) properties.colorPicker).customColors));
					properties.application.saveProperties();
				} catch (Exception ex) {

				}

			} else if (buttonString.equalsIgnoreCase(trimmedCancelString)) {
				dispose();
			}
		}

		/**
		 * Escape always closes without accepting. Enter on Cancel also just closes. Enter on any
		 * other listened control follows the OK path, returning without closing when validation
		 * fails.
		 */
		public void keyPressed(KeyEvent key) {

			if (key.getKeyCode() == KeyEvent.VK_ESCAPE) {
				dispose();
			}

			else if (key.getKeyCode() == KeyEvent.VK_ENTER) {

				if (!key.getComponent().equals(cancelButton)) {

					if (properties.advancedPanel != null && tabbedPane != null && tabbedPane.getSelectedIndex() != 0 ) {
						properties.advancedPanel.stopEditing();
						loadFromTable();
					}

					if (properties.section508Panel != null) {
						properties.section508Panel.commitEdits();
					}

					if (!validateInput()) {
						return;
					}

					properties.accepted = true;
				}

				dispose();
			}
		}

		public void keyReleased(KeyEvent key) {
		}

		public void keyTyped(KeyEvent key) {
		}

		/**
		 * Builds CSS declarations from the border colour, from the background colour only if it
		 * was picked, and from the width when CSS styles are used or a CSS width exists. These are
		 * merged into the current style, or null is returned when there is nothing to add. As a
		 * side effect it removes attributes and stale declarations from tableAttributes.
		 */
		String buildStyleString() {
			String style = (String) properties.tableAttributes.get("style");
			Map styles = null;
			
			if (style!=null) {
				styles = properties.styleParser.parse(style);
			}

			StringBuffer sb = new StringBuffer();
			if (properties.borderColorChooser.getColor() != null) {
				sb.append("border-color : ");
				sb.append(ColorUtil.formatColor((Color) properties.borderColorChooser.getColor()));
				sb.append(";");

			} else if ( styles != null && styles.get("border-top-color") != null) {
										
				// The style is re-read after removal so the final merge starts from the reduced
				// string.
				properties.removeStyle("border-color : " + styles.get("border-top-color"));
				style = (String) properties.tableAttributes.get("style");
			}

			
			Color color = (Color) properties.backgroundColorChooser.getColor();
			
			if (color != null && properties.backgroundChanged) {
				
				properties.tableAttributes.remove("bgcolor");
				
				sb.append("background-color : ");
				sb.append(ColorUtil.formatColor((Color) properties.backgroundColorChooser.getColor()));				
				sb.append("; ");
				
			} 
			else if (color == null && styles != null && styles.get("background-color") != null) {
				properties.removeStyle("background-color : " + styles.get("background-color"));
				style = (String) properties.tableAttributes.get("style");
			}
			
			
			if (properties.application.usesCssStyles()
					|| (styles != null && styles.get("width") != null)) {

				if (!properties.widthField.getText().equals("")) {
					String buf = properties.widthUnitBox.getSelectedItem().toString();
					String buf2 = properties.widthField.getText();

					if (buf.equals(((LangBase) properties.getProperty("langbase")).getString("PC"))) {
						// Example: field "40" with percent adds "width:40%; ", with pixels
						// "width:40px; ".
						sb.append("width:" + buf2 + "%" + "; ");
					} else {
						sb.append("width:" + buf2 + "px" + "; ");
					}

					if (properties.application.usesCssStyles()) {
						properties.tableAttributes.remove("width");
					}
				} else {
					properties.tableAttributes.remove("width");
				}
			}

			if (sb.toString().trim().length() == 0) {
				return null;
			}


			if (style == null || style.trim().length() == 0) {
				return sb.toString();
			} 
			else {
				return properties.styleParser.merge(style, sb.toString());
			}
		}

		/**
		 * Pushes standard-tab values into tableAttributes without encoding, so the attribute tab
		 * shows them. Blank spinners remove their attribute. The width attribute is only updated
		 * when it already exists and the field is non-empty.
		 */
		void applyToTable() {

			String styleString = buildStyleString();

			if (styleString != null) {
				properties.tableAttributes.put("style", styleString);
			}

			if (!((String) properties.borderSpinner.getValue()).equals("")) {

				properties.tableAttributes.put("border", (String) properties.borderSpinner
						.getValue());

			} else {
				properties.tableAttributes.remove("border");

			}

			if (!((String) properties.cellPaddingSpinner.getValue()).equals("")) {


				properties.tableAttributes.put("cellpadding", (String) properties.cellPaddingSpinner
						.getValue());

			} else {
				properties.tableAttributes.remove("cellpadding");

			}

			if (!((String) properties.cellSpacingSpinner.getValue()).equals("")) {

				properties.tableAttributes.put("cellspacing", (String) properties.cellSpacingSpinner
						.getValue());

			} else {

				properties.tableAttributes.remove("cellspacing");

			}

			if ((properties.tableAttributes.get("width") != null)
					&& !(properties.widthField.getText().equalsIgnoreCase(""))) {

				if (properties.widthUnitBox.getSelectedItem().equals(
						((LangBase) properties.getProperty("langbase")).getString("PC"))) {
					properties.tableAttributes.put("width", properties.widthField.getText()
							+ "%");
				}

				else {
					properties.tableAttributes.put("width", properties.widthField.getText());
				}
			}

			String alignString = null;

			switch (properties.alignBox.getSelectedIndex()) {
			case 0:
				alignString = "";
				break;
			case 1:
				alignString = "left";
				break;
			case 2:
				alignString = "center";
				break;
			case 3:
				alignString = "right";
				break;
			}

			// Index 0 stores an empty string for align rather than removing it.
			properties.tableAttributes.put("align", alignString);

		}

		/**
		 * Falls back to blank for any value outside the spinner list, such as "3px".
		 */
		private void setSpinnerValue(JSpinner spinner, String value) {
			try {
				spinner.setValue(value);
			} catch (IllegalArgumentException ex) {
				spinner.setValue("");
			}
		}

		/**
		 * Reloads the standard controls from tableAttributes after attribute-tab edits, reading
		 * raw values without decoding. A width attribute beats a CSS width. Border colour and CSS
		 * background are only reloaded when a style attribute exists.
		 */
		void loadFromTable() {
			if (properties.tableAttributes == null) {
				return;
			}

			if (properties.tableAttributes.get("bgcolor") != null) {
				Color c = ColorUtil.parseColor((String) properties.tableAttributes
						.get("bgcolor"));
				properties.backgroundColorChooser.setColor(c);
			} else {
				properties.backgroundColorChooser.setColor((Color) null);
			}

			if (properties.tableAttributes.get("border") != null) {
				setSpinnerValue(properties.borderSpinner, (String) properties.tableAttributes
						.get("border"));
			} else {
				properties.borderSpinner.setValue("");
			}

			if (properties.tableAttributes.get("cellspacing") != null) {
				setSpinnerValue(properties.cellSpacingSpinner, (String) properties.tableAttributes
						.get("cellspacing"));
			} else {
				properties.cellSpacingSpinner.setValue("");
			}

			if (properties.tableAttributes.get("cellpadding") != null) {
				setSpinnerValue(properties.cellPaddingSpinner, (String) properties.tableAttributes
						.get("cellpadding"));
			} else {
				properties.cellPaddingSpinner.setValue("");
			}

			boolean hasWidthAttr = false;
			if (properties.tableAttributes.get("width") != null) {
				String value = (String) properties.tableAttributes.get("width");

				properties.widthUnitBox.setEditable(true);

				// Examples: "75%" gives "75" with percent, "300px" gives "300" with pixels, "300"
				// stays "300" with pixels.
				if (value.indexOf("%") != -1) {
					properties.widthUnitBox.setSelectedItem(((LangBase) properties.getProperty("langbase")).getString("PC"));
					value = value.substring(0, value.indexOf("%"));
				} 
				else {
					properties.widthUnitBox.setSelectedItem(((LangBase) properties.getProperty("langbase")).getString("PX"));
					
					if (value.trim().toLowerCase().indexOf("px") != -1) {
						value = value.substring(0, value.trim().toLowerCase().indexOf("px"));
					}
				}
				properties.widthUnitBox.setEditable(false);				
				properties.widthField.setText(value);
				hasWidthAttr = true;
			} else {
				properties.widthField.setText("");
			}

			String buf2 = (String) properties.tableAttributes.get("align");

			if (buf2 != null) {
				if (buf2.equals("left")) {
					properties.alignBox.setSelectedIndex(1);
				} else if (buf2.equals("center")) {
					properties.alignBox.setSelectedIndex(2);
				} else if (buf2.equals("right")) {
					properties.alignBox.setSelectedIndex(3);
				}

			} else {
				properties.alignBox.setSelectedIndex(0);
			}

			if (properties.tableAttributes.get("style") != null) {
				String style = (String) properties.tableAttributes.get("style");

				Map styles = properties.styleParser.parse(style);

				String commonBorderColor = getCommonBorderColor(styles);

				if (commonBorderColor != null && !commonBorderColor.equalsIgnoreCase("mixed")) {
					Color c = ColorUtil.parseColor(commonBorderColor);

					properties.borderColorChooser.setColor(c);
				} else {
					properties.borderColorChooser.setColor((Color) null);
				}

				String backgroundColor = (String) styles.get("background-color");

				if (backgroundColor != null) {
					Color color1 = ColorUtil.parseColor(backgroundColor.trim());

					properties.backgroundColorChooser.setColor(color1);
				} 
				

				String widthValue = (String) styles.get("width");

				if (widthValue != null && hasWidthAttr == false) {
					properties.widthUnitBox.setEditable(true);
					
					if (widthValue.indexOf("%") != -1) {
						properties.widthUnitBox.setSelectedItem(((LangBase) properties.getProperty("langbase")).getString("PC"));						
						widthValue = widthValue.substring(0, widthValue.indexOf("%"));					
					}
					else {						
						properties.widthUnitBox.setSelectedItem(((LangBase) properties.getProperty("langbase")).getString("PX"));
						if (widthValue.indexOf("px") != -1) {
							widthValue = widthValue.substring(0, widthValue.indexOf("px"));
						}
					}
					
					properties.widthUnitBox.setEditable(false);					
					properties.widthField.setText(widthValue);				
				}
			}

			// Colours loaded here count as unchanged, so only a later pick writes a background.
			properties.backgroundChanged = false;
		}

		/**
		 * Compares each of top, left and right with the next side in that order,
		 * case-insensitively. It returns "mixed" when a present side differs from its successor,
		 * including when the successor is missing. It returns null when none of the first three is
		 * set, otherwise the right side's colour. Examples: all four "red" gives "red"; top "red"
		 * and left missing gives "mixed"; only bottom set gives null.
		 */
		String getCommonBorderColor(Map styles) {

			String[] styleList = { "border-top-color", "border-left-color", "border-right-color",
					"border-bottom-color" };

			String name = null;
			boolean start = true;

			for (int i = 0; i < (styleList.length - 1); i++) {
				
				name = (String) styles.get(styleList[i]);
				
				if (name != null) {

					if (start) {
						start = false;
					}

					if (!(name.equalsIgnoreCase((String) styles.get(styleList[i + 1])))) {
						return "mixed";
					}
				}
			}

			if (start) {
				return null;
			}

			return name;
		}

		/**
		 * Keeps the standard tab and the attribute tab consistent on each tab switch, using
		 * lastComponent to know which tab was left.
		 */
		class TabChangeListener implements ChangeListener {

			private TableDialog owner;

			private Component lastComponent;

			TabChangeListener(TableDialog owner) {

				this.owner = owner;
				lastComponent = properties.mainPanel;
			}

			public void stateChanged(ChangeEvent event) {
				int selected = ((javax.swing.JTabbedPane) event.getSource()).getSelectedIndex();
				Component componentselected = ((javax.swing.JTabbedPane) event.getSource())
						.getComponentAt(selected);

				// Entering the standard tab flushes pending attribute edits and reloads the
				// controls from the attributes.
				if (componentselected == properties.mainPanel) {

					if (properties.advancedPanel != null) {
						properties.advancedPanel.stopEditing();
						owner.loadFromTable();
					}

					properties.section508Panel.commitEdits();
				} else if (componentselected == properties.advancedPanel) {

					properties.section508Panel.commitEdits();
					owner.applyToTable();

				} else if (componentselected == properties.section508Panel) {
					// Entering the accessibility tab syncs in the direction of the tab just left:
					// reload after the attribute tab, push after the standard tab.
					if (properties.advancedPanel != null) {
						properties.advancedPanel.stopEditing();
						if (lastComponent == properties.advancedPanel) {
							owner.loadFromTable();
						} else if (lastComponent == properties.mainPanel) {
							owner.applyToTable();
						}
					}
				}
				lastComponent = componentselected;
			}
		}

		/**
		 * On mouse release, opens the shared colour picker just below the button, seeded with the
		 * button's colour or the editor default. On OK it stores the picked colour, null for
		 * automatic, and re-enables the button. Custom colours are copied back unless the
		 * application uses custom colours only.
		 */
		protected static class ColorMouseListener extends MouseAdapter {


			ColorButton colorChooser;

			Color defaultColor;

			String pendingName;

			Object pendingValue;

			String pendingKey;

			Point location;

			private final TableDialog dialog;

			public ColorMouseListener(TableDialog dialog, ColorButton colorChooser) {
				super();
				
				this.dialog = dialog;
				defaultColor = new Color(0xFFFFFF);
				pendingName = null;
				pendingValue = null;
				pendingKey = null;
				location = new Point();

				this.colorChooser = colorChooser;

			}

			public void mouseReleased(MouseEvent event) {
				colorChooser.mouseExited(null);
				// Screen position of the button's bottom-left corner, so the picker opens directly
				// beneath it.
				location.x = colorChooser.getLocationOnScreen().x;
				location.y = colorChooser.getLocationOnScreen().y
						+ colorChooser.getSize().height;
				
				Object color = colorChooser.getColor();

				if (color == null) {
					color = dialog.properties.application.getEditor().getDefaultColor();
				}

				if (dialog.properties.colorPicker == null) {
					dialog.properties.colorPicker = dialog.properties.application.getBeanFactory().createColorPicker(dialog.properties.colorDefaults);
				}

				dialog.properties.colorPicker.setProperty("location", location);
				dialog.properties.colorPicker.setProperty("standardcolors", dialog.properties.application.getStandardColors());
				dialog.properties.colorPicker.setProperty("customcolors", dialog.properties.application.getCustomColors());
				dialog.properties.colorPicker.setProperty("automaticcolorenabled", Boolean.TRUE);
				dialog.properties.colorPicker.setProperty("customcolorsonly", dialog.properties.application.isCustomColorsOnly());

				dialog.properties.colorPicker.setProperty("color", color);

				((ColorChooser) dialog.properties.colorPicker).setPropertyKey("tabledlgbgcolor");

				if (dialog.properties.colorPicker != null && dialog.properties.colorPicker.showDialog()) {

					Object newValue = dialog.properties.colorPicker.getProperty("color");

					colorChooser.setColor(newValue == null ? null
									: (Color) newValue);
					 
					colorChooser.setEnabled(true);
					
				}

				if (!dialog.properties.application.isCustomColorsOnly()) {
					dialog.properties.application.setCustomColors((Vector) dialog.properties.colorPicker.getProperty("customcolors"));
				}		
					
				// Set on every release of the background button, even when the picker was
				// cancelled.
				if (colorChooser.getActionCommand().equals("background-color")) {
					dialog.properties.backgroundChanged = true;
				}
			}
		}

		/**
		 * Keyboard counterpart of ColorMouseListener: Enter or Space opens the same shared picker
		 * with the same seeding and write-back.
		 */
		protected static class ColorKeyListener extends KeyAdapter {


			ColorButton colorChooser;

			Color defaultColor;

			String pendingName;

			Object pendingValue;

			String pendingKey;

			Point location;

			private final TableDialog dialog;

			public ColorKeyListener(TableDialog dialog, ColorButton colorChooser) {
				super();
				
				this.dialog = dialog;
				defaultColor = new Color(0xFFFFFF);
				pendingName = null;
				pendingValue = null;
				pendingKey = null;
				location = new Point();

				this.colorChooser = colorChooser;

			}

			public void keyPressed(KeyEvent e) {

				if (e.getKeyCode() == KeyEvent.VK_ENTER
						|| e.getKeyCode() == KeyEvent.VK_SPACE) {
					colorChooser.mouseExited(null);
					location.x = colorChooser.getLocationOnScreen().x;
					location.y = colorChooser.getLocationOnScreen().y
							+ colorChooser.getSize().height;
					Object color = colorChooser.getColor();

					if (color == null) {
						color = dialog.properties.application.getEditor().getDefaultColor();
					}

					if (dialog.properties.colorPicker == null) {
						dialog.properties.colorPicker = dialog.properties.application.getBeanFactory().createColorPicker(dialog.properties.colorDefaults);
					}

					dialog.properties.colorPicker.setProperty("location", location);
					dialog.properties.colorPicker.setProperty("standardcolors", dialog.properties.application.getStandardColors());
					dialog.properties.colorPicker.setProperty("customcolors", dialog.properties.application.getCustomColors());
					dialog.properties.colorPicker.setProperty("automaticcolorenabled", Boolean.TRUE);
					dialog.properties.colorPicker.setProperty("customcolorsonly", dialog.properties.application
							.isCustomColorsOnly());

					dialog.properties.colorPicker.setProperty("color", color);

					((ColorChooser) dialog.properties.colorPicker).setPropertyKey("tabledlgbgcolor");

					if (dialog.properties.colorPicker != null
							&& dialog.properties.colorPicker.showDialog()) {

						Object newValue = dialog.properties.colorPicker.getProperty("color");

						colorChooser.setColor(newValue == null ? null
								: (Color) newValue);

						colorChooser.setEnabled(true);

					}

					if (!dialog.properties.application.isCustomColorsOnly()) {
						dialog.properties.application.setCustomColors((Vector) dialog.properties.colorPicker.getProperty("customcolors"));
					}

					// As with the mouse, triggering the background button marks it changed whether
					// or not a colour was picked.
					if (colorChooser.getActionCommand().equals("background-color")) {
						dialog.properties.backgroundChanged = true;
					}
				}
			}
		}
	}
}
