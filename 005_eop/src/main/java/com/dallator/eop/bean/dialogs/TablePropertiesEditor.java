/*
 * Edits a table's attributes in a modal tabbed dialog and writes the results back into the maps it
 * was given. execute reads the caller's properties, fills the editor's widgets, shows the dialog
 * and, on confirmation, copies widget values into tableAttributes, cellAttributes and the caption
 * and section508table properties. The nested TablePropertiesDialog handles layout, validation and
 * the OK, Cancel, Enter and Escape keys. In advanced mode it keeps its standard and attribute tabs
 * in step through the shared tableAttributes map. Both classes share the editor's widget fields,
 * so the color buttons must exist before the dialog is built, and the spinners exist only after it
 * is built.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.app.EditorSettings;
import com.dallator.eop.bean.attribute.AttributePanel;
import com.dallator.eop.bean.attribute.ColorButton;
import com.dallator.eop.bean.attribute.ErrorDialog;
import com.dallator.eop.bean.attribute.FillerPanel;
import com.dallator.eop.bean.attribute.SpreadsheetPanel;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.editor.TextFieldKeyFilter;
import com.dallator.eop.editor.css.StyleMerger;
import com.dallator.eop.editor.util.ColorUtil;
import com.dallator.eop.editor.util.ImageFactory;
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
 * This component is used to edit table properties.
 */
public class TablePropertiesEditor extends CustomBean {
	/** Setting the number of columns for the input fields. */
	final int WIDTH_FIELD_COLUMNS = 2;
	final int BORDER_FIELD_COLUMNS = 3;
	final int SPACING_FIELD_COLUMNS = 3;

	final int PERCENT_INDEX = 1;
	final int PIXEL_INDEX = 1;
	/** the tabbed dialog */
	protected TablePropertiesDialog tablePropertiesDialog = null;
	/**
	 * Replaced by a new ErrorDialog each time validateInput rejects the input; only the latest one
	 * stays referenced.
	 */
	protected ErrorDialog errorDialog = null;

	/**
	 * Holds the width unit entries added by createStandardPanel; whether it offers one entry or
	 * two depends on the application's getCellHAlign setting.
	 */
	JComboBox widthUnitCombo = new JComboBox();
	/**
	 * Its foreground colour also carries state: execute paints it gray when the loaded cell valign
	 * flag is off, and the write-back in execute skips the cell valign while it is still gray.
	 */
	JCheckBox valignEnabledCheck = new JCheckBox();
	JComboBox valignCombo = new JComboBox();
	JCheckBox captionEnabledCheck = new JCheckBox();
	JComboBox captionAlignCombo = new JComboBox();
	JComboBox alignCombo = new JComboBox();
	JLabel captionAlignLabel = new JLabel();
	JTextField captionField = new JTextField("", 13);
	/**
	 * Created in execute from the application settings before the dialog is first built, because
	 * createStandardPanel attaches mouse and key listeners to both buttons.
	 */
	ColorButton bgColorButton;
	ColorButton borderColorButton;
	/**
	 * The three spinners are created by the TablePropertiesDialog constructor over a list of ""
	 * and "0" to "100", so they are null until the dialog exists.
	 */
	JSpinner cellPaddingSpinner;
	JSpinner cellSpacingSpinner;
	JSpinner borderSpinner;
	JTextField widthField;
	Hashtable colorDialogProperties;
	/**
	 * One colour dialog shared by both colour buttons and both adapter kinds; it is created on
	 * first use and reused afterwards.
	 */
	CustomBean colorDialog;
	EditorSettings application;
	/**
	 * Attribute map supplied by the caller through the tableAttributes property; execute edits it
	 * in place, and the standard and attribute tabs exchange values through it.
	 */
	Hashtable tableAttributes;
	/**
	 * Non-null only when the attribute tab was built; actionPerformed, keyPressed,
	 * TabChangeListener and reloadTabs test it to decide whether tab syncing is needed.
	 */
	AttributePanel advancedPanel;
	/**
	 * Per-cell attributes; its valign entry is a Vector with the encoded value at index 0 and a
	 * Boolean flag at index 1.
	 */
	Hashtable cellAttributes;
	StyleMerger styleUtil;
	/**
	 * Rebuilt from section508Info each time the dialog is created or reloaded, then read back on
	 * confirmation to fill the section508table property.
	 */
	SpreadsheetPanel accessibleTable;
	/**
	 * Used by TabChangeListener to recognise the standard tab and as the size model for the
	 * attribute panel.
	 */
	JPanel standardPanel;
	/**
	 * Reset to false right before the modal dialog is shown and set to true only by OK or Enter
	 * after validateInput passes; execute returns it.
	 */
	boolean confirmed;
	/**
	 * Expected to carry rowcolcount, rowcolheader, validcellsinfo, cellids and summary entries,
	 * read when the 508 tab is built or rebuilt.
	 */
	Map section508Info;
	/**
	 * Only widgets that do not need the application settings are built here; the colour buttons
	 * wait for execute and the spinners for the dialog constructor.
	 */
	public TablePropertiesEditor() {
		super();
		captionField.addKeyListener(new TextFieldKeyFilter());

		bgColorButton = null;
		borderColorButton = null;
		cellPaddingSpinner = null;
		cellSpacingSpinner = null;
		borderSpinner = null;
		widthField = new JTextField("", 4);
		colorDialog = null;
		styleUtil = new StyleMerger();
		confirmed = false;
	}

	/**
	 * Adds a property value to the style attribute
	 */
	void addStyleProperty(String property, String value, Hashtable attributes) {
		// With no style yet the pair is stored alone as "property: value"; otherwise
		// StyleMerger.mergeStyle combines it with the existing text. For example, width and 50%
		// give "width: 50%".
		String existingStyle = (String) attributes.get("style");
		if (existingStyle == null) {
			attributes.put("style", property + ": " + value);
		} else {
			attributes.put("style", styleUtil.mergeStyle(existingStyle,
					property + ": " + value));
		}
	}

	/**
	 * Removes a property value from the style attribute
	 */
	void removeStyleProperty(String property) {
		// Works on tableAttributes only, whatever map addStyleProperty was given; a null result
		// from StyleMerger.removeStyle drops the style attribute instead of leaving it empty.
		String existingStyle = (String) tableAttributes.get("style");

		if (existingStyle != null) {
			String remaining = styleUtil.removeStyle(existingStyle, property);
			if (remaining == null) {
				tableAttributes.remove("style");
			} else {
				tableAttributes.put("style", remaining);
			}
		}
	}

	/**
	 * Returns whether the user confirmed. The application, tableAttributes, cellAttributes,
	 * section508info, bean and langbase properties must be set first, because each is dereferenced
	 * without a null check.
	 */
	public boolean execute() {
		String alignValue;
		String captionValue;
		String captionAlignValue;
		String borderText;
		String cellPaddingText;
		String cellSpacingText;
		String widthText;
		String alignText;
		int pixelWidth;

		// Kept in a field because the dialog classes read editor.application directly.
		application = (EditorSettings) getProperty("application");

		Color bgColor = null;
		Object bgcolor = null;

		tableAttributes = (Hashtable) getProperty("tableAttributes");

		cellAttributes = (Hashtable) getProperty("cellAttributes");

		section508Info = (Map) getProperty("section508info");

		// load background color
		String encodedBgColor = ((EditorBean) getProperty("bean"))
				.decode((String) tableAttributes.get("bgcolor"));

		// Attribute values pass through the bean's decode before use and its encode on the way
		// back; a missing bgcolor leaves bgColor null, which clears the button.
		if (encodedBgColor != null) {
			bgColor = ColorUtil.toColor(encodedBgColor);
		}

		// The buttons must exist before the dialog is first built, since createStandardPanel adds
		// listeners to them; they are created once and reused on later calls.
		if (bgColorButton == null) {
			bgColorButton = new ColorButton(application);
		}
		bgColorButton.setColor(bgColor);

		if (borderColorButton == null) {
			borderColorButton = new ColorButton(application);
		}
		// Cleared and re-enabled on every call so that an earlier session's colour or disabled
		// state does not carry over; the colour actually shown is set from the style's side
		// colours below.
		borderColorButton.setColor((Color) null);
		borderColorButton.setEnabled(true);
		String encodedBrdColor = ((EditorBean) getProperty("bean"))
				.decode((String) tableAttributes.get("bordercolor"));

		if (encodedBrdColor != null) {
			ColorUtil.toColor(encodedBrdColor);
		}

		// The first call builds the whole dialog, which also creates the spinners. Later calls
		// only rebuild the 508 and attribute tabs, because createStandardPanel appends combo items
		// and would duplicate them.
		if (tablePropertiesDialog == null) {
			tablePropertiesDialog = new TablePropertiesDialog(
					this,
					(Frame) getProperty("frame"),
					((LangBase) getProperty("langbase"))
							.getString("TPT"));
		} else {
			tablePropertiesDialog.reloadTabs();
		}
		// Stays null when there is no style, and the border colour write-back below then has
		// nothing to remove.
		String commonBorderColor = null;
		String styleValue = (String) tableAttributes
				.get("style");
		Map styleMap = new HashMap();

		if (styleValue != null) {
			styleMap = styleUtil.parseStyle(styleValue);
			commonBorderColor = tablePropertiesDialog.commonBorderColor(styleMap);
		}
		// "mixed" means the side colours differ, and the button is disabled so that the write-back
		// leaves the sides alone; otherwise the shared side colour is shown.
		if (commonBorderColor != null) {
			if (commonBorderColor.equals("mixed")) {
				borderColorButton.setEnabled(false);
			} else {
				Color commonColor = ColorUtil.toColor(commonBorderColor);
				borderColorButton.setColor(commonColor);
			}
		}
		/* load valign */
		Vector valignValues = (Vector) cellAttributes.get("valign");

		// A missing valign entry counts as enabled with the default choice. When it is present,
		// index 1 is compared by identity with Boolean.TRUE, so only that canonical instance
		// enables the combo.
		if (valignValues != null) {
			if (((Boolean) valignValues.elementAt(1)) == Boolean.TRUE) {
				valignEnabledCheck.setSelected(true);
				valignEnabledCheck.setForeground(Color.black);
				valignCombo.setEnabled(true);

				String valignText = ((EditorBean) getProperty("bean"))
						.decode((String) valignValues.elementAt(0));

				// Indices follow the order in which createStandardPanel adds entries: 0 default, 1
				// top, 2 middle, 3 bottom, 4 baseline. A null or unknown value falls back to 0.
				if (valignText == null) {
					valignCombo.setSelectedIndex(0);
				} else if (valignText.equals("top")) {
					valignCombo.setSelectedIndex(1);
				} else if (valignText.equals("middle")) {
					valignCombo.setSelectedIndex(2);
				} else if (valignText.equals("bottom")) {
					valignCombo.setSelectedIndex(3);
				} else if (valignText.equals("baseline")) {
					valignCombo.setSelectedIndex(4);
				} else {
					valignCombo.setSelectedIndex(0);
				}
			} else {
				// Gray marks the loaded-but-off state that the write-back tests for.
				valignEnabledCheck.setSelected(false);
				valignEnabledCheck.setForeground(Color.gray);
				valignCombo.setEnabled(false);
			}
		} else {
			valignEnabledCheck.setSelected(true);
			valignEnabledCheck.setForeground(Color.black);
			valignCombo.setEnabled(true);
			valignCombo.setSelectedIndex(0);
		}

		borderText = ((EditorBean) getProperty("bean")).decode((String) tableAttributes
				.get("border"));
		cellPaddingText = ((EditorBean) getProperty("bean")).decode((String) tableAttributes
				.get("cellpadding"));
		cellSpacingText = ((EditorBean) getProperty("bean")).decode((String) tableAttributes
				.get("cellspacing"));
		// The style's width property wins over the width attribute, so a style width of "300px" is
		// shown even when a width attribute exists.
		widthText = (String) styleMap.get("width") != null ? (String) styleMap.get("width")
				: ((EditorBean) getProperty("bean"))
						.decode((String) tableAttributes.get("width"));
		alignText = ((EditorBean) getProperty("bean")).decode((String) tableAttributes.get("align"));

		// The spinner list holds only "" and "0" to "100", so a value such as "150" makes setValue
		// throw and the spinner is reset to empty. A null text leaves the spinner's current value
		// unchanged.
		if (borderText != null) {
			try {
				borderSpinner.setValue(borderText);
			} catch (Exception e) {
				borderSpinner.setValue("");
			}
		}

		if (cellPaddingText != null) {
			try {
				cellPaddingSpinner.setValue(cellPaddingText);
			} catch (Exception e) {
				cellPaddingSpinner.setValue("");
			}
		}

		if (cellSpacingText != null) {
			try {
				cellSpacingSpinner.setValue(cellSpacingText);
			} catch (Exception e) {
				cellSpacingSpinner.setValue("");
			}
		}
		// Editable only while selecting, because an uneditable JComboBox ignores setSelectedItem
		// for an item outside its list, which happens when only one unit entry was added.
		widthUnitCombo.setEditable(true);
		if ((widthText != null) && (widthText.length() != 0)) {
			// Without "%" the PX entry is selected and the text goes through ImageFactory.parseInt
			// with 0 as its second argument. With "%" the text before it is kept, so "75%" shows
			// 75 with the PC entry.
			if ((widthText.indexOf("%") == -1)) {
				pixelWidth = ImageFactory.parseInt(widthText, 0);

				widthUnitCombo.setSelectedItem(((LangBase) getProperty("langbase"))
						.getString("PX"));
				widthField.setText(Integer.toString(pixelWidth));
			} else {
				widthUnitCombo.setSelectedItem(((LangBase) getProperty("langbase"))
						.getString("PC"));
				widthField.setText(widthText.substring(0, widthText.indexOf("%")));
			}
		} else {
			widthField.setText("");
		}
		widthUnitCombo.setEditable(false);
		// caption
		captionValue = (String) getProperty("caption");

		// A non-null caption property enables the caption controls. The alignment indices are 0
		// default, 1 left, 2 right, 3 top, 4 bottom, matching the order of the captionAlignCombo
		// entries.
		if (captionValue != null) {
			captionEnabledCheck.setSelected(true);
			captionField.setEnabled(true);
			captionField.setText(captionValue);

			captionAlignValue = (String) getProperty("captionalign");

			if (captionAlignValue == null) {
				captionAlignCombo.setSelectedIndex(0);
			} else if (captionAlignValue.equals("left")) {
				captionAlignCombo.setSelectedIndex(1);
			} else if (captionAlignValue.equals("right")) {
				captionAlignCombo.setSelectedIndex(2);
			} else if (captionAlignValue.equals("top")) {
				captionAlignCombo.setSelectedIndex(3);
			} else if (captionAlignValue.equals("bottom")) {
				captionAlignCombo.setSelectedIndex(4);
			} else {
				captionAlignCombo.setSelectedIndex(0);
			}

			captionAlignLabel.setEnabled(true);
			captionAlignCombo.setEnabled(true);
		} else {
			captionEnabledCheck.setSelected(false);
			captionField.setEnabled(false);
			captionAlignLabel.setEnabled(false);
			captionAlignCombo.setEnabled(false);
		}

		// Index 0 is chosen only for a missing align; an unrecognised value keeps whatever index
		// the combo already had.
		if (alignText != null) {
			if (alignText.equals("left")) {
				alignCombo.setSelectedIndex(1);
			} else if (alignText.equals("center")) {
				alignCombo.setSelectedIndex(2);
			} else if (alignText.equals("right")) {
				alignCombo.setSelectedIndex(3);
			}
		} else {
			alignCombo.setSelectedIndex(0);
		}

		tablePropertiesDialog.setVisible(false);

		CustomDialogUtil.centerOnComponent((Frame) getProperty("frame"), tablePropertiesDialog);

		// Ensures the focus is on the widthField
		widthField.requestFocus();

		// let the user select Ok or Cancel
		confirmed = false;
		// The dialog is modal, so show blocks until OK, Cancel, Enter, Escape or closing the
		// window disposes it. confirmed is reset just before so that an earlier session's true is
		// not taken as a new confirmation.
		tablePropertiesDialog.show();

		// Load the bean with the results
		if (confirmed) {
			// An empty spinner entry removes the attribute and any other entry is stored encoded;
			// cellpadding and cellspacing follow the same rule below.
			if (((String) borderSpinner.getValue()).equals("")) {
				tableAttributes.remove("border");
			} else {
				tableAttributes.put("border",
						((EditorBean) getProperty("bean"))
								.encode((String) borderSpinner.getValue()));
			}
			// A non-empty width goes into the width attribute only while the application is not
			// closing and the old style has no width. Otherwise it goes into the style, with "px"
			// added for pixels. The attribute is kept in step if it exists and is removed when
			// closing. Example: 50 with PC and an old style width gives style width 50% and, if
			// the attribute is present, width 50%.
			if (!widthField.getText().trim().equals("")) {
				String tableStyle = (String) tableAttributes.get("style");
				Map oldStyleMap = null;
				if (tableStyle != null) {
					oldStyleMap = styleUtil.parseStyle(tableStyle);
				}
				widthText = ((EditorBean) getProperty("bean")).encode(new String(
						widthField.getText()));
				boolean isPixelWidth = widthUnitCombo.getSelectedItem() .equals(
								((LangBase) getProperty("langbase"))
										.getString("PX"));
				// The percent sign is appended after encoding, so encode never sees it.
				if (!isPixelWidth) {
					widthText += "%";
				}
				if (!application.isClosing() && (oldStyleMap == null || oldStyleMap.get("width") == null)) {
					tableAttributes.put("width", widthText);
				} else {
					addStyleProperty("width", 
							(isPixelWidth ? (widthText + "px") : widthText), 
							tableAttributes);
					if (tableAttributes.get("width") != null) {
						tableAttributes.put("width", widthText);
					}
					if (application.isClosing()) {
						tableAttributes.remove("width");
					}
				}
			} else {
				// Clearing the field removes the width attribute and a style entry built from the
				// width loaded at the start, such as "width:300px"; if nothing was loaded, nothing
				// is removed.
				if (widthText != null && widthText.length() > 0) {
					removeStyleProperty("width:" + widthText);
					tableAttributes.remove("width");
				}
			}

			if (((String) cellPaddingSpinner.getValue()).equals("")) {
				tableAttributes.remove("cellpadding");
			} else {
				tableAttributes.put("cellpadding",
						((EditorBean) getProperty("bean"))
								.encode(((String) cellPaddingSpinner.getValue())));
			}

			if (((String) cellSpacingSpinner.getValue()).equals("")) {
				tableAttributes.remove("cellspacing");
			} else {
				tableAttributes.put("cellspacing",
						((EditorBean) getProperty("bean"))
								.encode(((String) cellSpacingSpinner.getValue())));
			}

			// Stored as the encoded result of ColorUtil.toColorString, and removed when the button
			// holds no colour.
			if (bgColorButton.getColor() == null) {
				tableAttributes.remove("bgcolor");
			} else {
				tableAttributes
						.put("bgcolor",
								((EditorBean) getProperty("bean"))
										.encode(ColorUtil.toColorString((Color) bgColorButton.getColor())));
			}


			// A picked border colour is merged into the style as border-color. With no colour, the
			// loaded side colour is removed unless the sides were mixed and the button is still
			// disabled, so untouched mixed sides are kept.
			if (borderColorButton.getColor() != null) {
				String borderColorValue = ((EditorBean) getProperty("bean"))
						.encode(ColorUtil.toColorString((Color) borderColorButton.getColor()));
				String existingStyle = (String) tableAttributes.get("style");

				if (existingStyle == null) {
					tableAttributes.put("style", "border-color:" + borderColorValue);
				} else {
					String mergedStyle = styleUtil.mergeStyle(existingStyle,
						"border-color:" + borderColorValue);
					tableAttributes.put("style", mergedStyle);
				}
			} else if (commonBorderColor != null && !(commonBorderColor.equals("mixed")&& !borderColorButton.isEnabled())) {
				removeStyleProperty("border-color:" + commonBorderColor);
			}

			/* set alignment */
			alignValue = null;

			// Index 0 writes an empty align value rather than removing the attribute; the combo
			// has exactly four entries, so every selectable index sets alignValue.
			switch (alignCombo.getSelectedIndex()) {
			case 0: // default
				alignValue = "";

				break;

			case 1: // left
				alignValue = "left";

				break;

			case 2: // Center
				alignValue = "center";

				break;

			case 3: // Right
				alignValue = "right";

				break;
			}

			if (alignValue != null) {
				tableAttributes.put("align", ((EditorBean) getProperty("bean"))
						.encode(alignValue));
			}

			// Gray means the flag was off on load and the checkbox was never toggled, because the
			// item listener paints it black in both states; in that case cellAttributes is left as
			// it was.
			if (valignEnabledCheck.getForeground() != Color.gray) {
				if (!valignEnabledCheck.isSelected()) {
					// Unchecking clears index 0 of the loaded Vector, keeps its flag true and
					// stores it back; with no loaded Vector nothing is written.
					if (valignValues != null) {
						valignValues.setElementAt(null, 0);
						valignValues.setElementAt(Boolean.TRUE, 1);
						cellAttributes.put("valign", valignValues);
					}
				} else {
					alignValue = null;

					switch (valignCombo.getSelectedIndex()) {
					case 0: // default

						break;

					case 1: // top

						alignValue = "top";

						break;

					case 2: // middle
						alignValue = "middle";

						break;

					case 3: // bottom
						alignValue = "bottom";

						break;

					case 4: // baseline
						alignValue = "baseline";

						break;
					}

					// A checked box always writes a new two-element Vector; combo index 0 leaves
					// alignValue null, and that null is passed to encode.
					Vector newValign = new Vector();
					newValign.addElement(((EditorBean) getProperty("bean"))
							.encode(alignValue));
					newValign.addElement(Boolean.TRUE);
					cellAttributes.put("valign", newValign);
				}
			}

			// set caption and captionalign
			if (captionEnabledCheck.isSelected()) {
				// The caption is returned as a property, not in tableAttributes; combo index 0
				// gives a null captionalign.
				setProperty("caption", captionField.getText());
				captionAlignValue = null;

				switch (captionAlignCombo.getSelectedIndex()) {
				case 0: // default
					break;

				case 1: // left
					captionAlignValue = "left";

					break;

				case 2: // right
					captionAlignValue = "right";

					break;

				case 3: // top
					captionAlignValue = "top";

					break;

				case 4: // bottom
					captionAlignValue = "bottom";

					break;
				}
				
				setProperty("captionalign", captionAlignValue);

			} else {
				// An unchecked caption clears both properties.
				setProperty("caption", null);
				setProperty("captionalign", null);
			}

			//--- 508 fields
			Hashtable section508Table = new Hashtable();
			// The 508 results go into a new Hashtable: the header row and column counts as
			// Integers, the row and column id arrays when present, and the summary when non-null.
			// The table is then published as section508table.
			section508Table.put("rowheader",
					new Integer(accessibleTable.getFixedRows()));
			section508Table.put("colheader",
					new Integer(accessibleTable.getFixedCols()));

			// Row ids are taken from index 0 and column ids from index 1; a null array or a null
			// slot leaves that key out.
			String[][][] ids = accessibleTable.getData();

			if (ids != null) {
				if (ids[0] != null) {
					section508Table.put("508rowid", ids[0]);
				}

				if (ids[1] != null) {
					section508Table.put("508colid", ids[1]);
				}
			}

			if (accessibleTable.getDescription() != null) {
				section508Table.put("summary",
						accessibleTable.getDescription());
			}

			setProperty("section508table", section508Table);
			//--- 508 fields
		}

		return confirmed;
	}

	/** This class is the tabbed dialog. It contains the standard tab,
	 * the 508 accessibility tab and, in advanced mode, an attribute tab.
	 */
	static class TablePropertiesDialog extends JDialog implements ActionListener,
			KeyListener {
		JButton okButton;
		JButton cancelButton;
		JTabbedPane tabbedPane;
		JFormattedTextField editorField;
		private boolean advancedMode;
		/**
		 * The owning editor, whose widget fields this dialog builds, reads and writes.
		 */
		final TablePropertiesEditor editor;

		/**
		 * An empty width passes. Any other width must parse as an integer after trimming and be 1
		 * to 100 with the PC entry, or above 0 otherwise. Example: "150" with PC fails with the
		 * WLIP2 message, and "-5" with PX fails with WGTZ. A field of only spaces is not treated
		 * as empty and fails to parse. The 508 ids are checked last; on failure the 508 tab at
		 * index 1 is selected first.
		 */
		private boolean validateInput() {
			if (!editor.widthField.getText().equals("")) {
				Integer widthValue;

				try {
					widthValue = Integer.valueOf(editor.widthField.getText().trim());
				} catch (NumberFormatException e) {
					editor.errorDialog = new ErrorDialog( (EditorSettings) editor
							.getProperty("application"),
							((LangBase) editor.getProperty("langbase"))
									.getString("WTL"), 
							((LangBase) editor.getProperty("langbase"))
									.getString("WV"));
					editor.errorDialog.show();
					return false;
				}

				if (editor.widthUnitCombo.getSelectedItem().equals(
						((LangBase) editor.getProperty("langbase"))
								.getString("PC"))) {
					if ((widthValue.intValue() > 100)
							|| (widthValue.intValue() <= 0)) {
						editor.errorDialog = new ErrorDialog( (EditorSettings) editor
								.getProperty("application"),
								((LangBase) editor.getProperty("langbase"))
										.getString("WTL"), 
								((LangBase) editor.getProperty("langbase"))
										.getString("WLIP2")); 
						editor.errorDialog.show();
						return false;
					}
				} else {
					if (widthValue.intValue() <= 0) {
						editor.errorDialog = new ErrorDialog( (EditorSettings) editor
								.getProperty("application"),
								((LangBase) editor.getProperty("langbase"))
										.getString("WTL"), 
								((LangBase) editor.getProperty("langbase"))
										.getString("WGTZ"));
						editor.errorDialog.show();
						return false;
					}
				}
			}

			if (!editor.accessibleTable.validateIds(editor.application)) {
				tabbedPane.setSelectedIndex(1);
				editor.errorDialog = new ErrorDialog( (EditorSettings) editor
						.getProperty("application"),
						((LangBase) editor.getProperty("langbase"))
								.getString("WTL"), 
						editor.accessibleTable.getErrorMessage());
				editor.errorDialog.show();
				return false;
			}

			return true;
		}

		/**
		 * The third super argument makes the dialog modal. The spinners are created before any
		 * panel, since createStandardPanel adds listeners to them and execute sets their values
		 * after this constructor returns.
		 */
		TablePropertiesDialog(final TablePropertiesEditor editor, Frame parent, String title) {
			super(parent, title, true);
			this.editor = editor;
			this.okButton = null;
			this.cancelButton = null;
			this.advancedMode = false;

			// Closing the window disposes without setting confirmed, so execute treats it as a
			// cancel.
			addWindowListener(new WindowAdapter() {
					public void windowClosing(WindowEvent e) {
						editor.tablePropertiesDialog.dispose();
					}
				});
			addKeyListener(this);

			// The list is "" followed by "0" to "100", 102 entries in all; the leading empty entry
			// stands for an absent attribute, and all three spinner models use this same list.
			Vector numbers = new Vector();
			numbers.add(0, new String(""));

			for (int i = 0; i < 101; i++) {
				numbers.add(i + 1, new Integer(i).toString());
			}

			editor.borderSpinner = new JSpinner(new SpinnerListModel(numbers));
			editor.cellPaddingSpinner = new JSpinner(new SpinnerListModel(
					numbers));
			editor.cellSpacingSpinner = new JSpinner(new SpinnerListModel(
					numbers));

			getContentPane().setLayout(new BorderLayout());

			// The attribute tab is built when isSpellOnLoad returns true; if building it throws,
			// the dialog falls back to the two standard tabs.
			advancedMode = ((EditorSettings) editor
					.getProperty("application")).isSpellOnLoad();

			if (advancedMode) {
				try {
					buildAdvancedTab();
				} catch (Exception e) {
					System.out.println("DTD is null, cannot create AdvanceDialog");
					e.printStackTrace();
					buildStandardLayout();
				}
			} else {
				buildStandardLayout();
			}

			// pack sizes the dialog to its tabs once, and resizing is then turned off.
			pack();
			// cannot resize the dialog window
			setResizable(false);
		}

		private void buildStandardLayout() {
			getContentPane().add(createTabbedPane(), BorderLayout.CENTER);
			getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		}

		/**
		 * createTabbedPane stores the pane in the tabbedPane field as well, so the local variable
		 * and the field are the same object. The attribute tab is added third, at index 2, which
		 * reloadTabs relies on, and is sized like the standard panel.
		 */
		private void buildAdvancedTab() {
			JTabbedPane tabbedPane = createTabbedPane();
			editor.advancedPanel = new AttributePanel(
					editor.application, editor.tableAttributes, "table");
			this.tabbedPane.addTab(
					((LangBase) editor.getProperty("langbase"))
							.getString("ADV_PNL"), editor.advancedPanel);
			editor.advancedPanel.setPreferredSize(editor.standardPanel
					.getPreferredSize());
			this.tabbedPane.addChangeListener(new TabChangeListener(this));
			getContentPane().add(tabbedPane, BorderLayout.CENTER);
			getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		}

		/**
		 * Builds the standard panel first, then the 508 panel from section508Info. Its rowcolcount
		 * and rowcolheader entries must be int arrays of at least two elements: index 0 feeds the
		 * row side and index 1 the column side. The standard tab lands at index 0 and the 508 tab
		 * at index 1, the order validateInput and reloadTabs depend on.
		 */
		JTabbedPane createTabbedPane() {
			JPanel standardPanel = createStandardPanel();
			tabbedPane = new JTabbedPane(SwingConstants.BOTTOM);

			//prepare the accessible Table panel
			int[] rowColCount = (int[]) editor.section508Info.get("rowcolcount");
			editor.accessibleTable = new SpreadsheetPanel(editor.application,
					rowColCount[0], rowColCount[1],
					(boolean[][]) editor.section508Info.get("validcellsinfo"),
					(String[][]) editor.section508Info.get("cellids"),
					(String) editor.section508Info.get("summary"));

			int[] rowColHeader = (int[]) editor.section508Info.get("rowcolheader");
			editor.accessibleTable.setFixedRows(rowColHeader[0]);
			editor.accessibleTable.setFixedCols(rowColHeader[1]);
			editor.accessibleTable.setPreferredSize(new Dimension(250, 100));
			// The 508 panel's actions reach actionPerformed, which acts only on commands matching
			// the OK or Cancel label.
			editor.accessibleTable.addActionListener(this);

			// add both tabs
			this.tabbedPane.addTab(
					((LangBase) editor.getProperty("langbase"))
							.getString("STD_PNL"), standardPanel);
			this.tabbedPane.addTab(
					((LangBase) editor.getProperty("langbase"))
							.getString("PNL508"), editor.accessibleTable);
			this.tabbedPane.addChangeListener(new TabChangeListener(this));
			tabbedPane.addKeyListener(this);
			
			// the width field gets the initial focus
			setFocusTraversalPolicy(new LayoutFocusTraversalPolicy() {
				public Component getDefaultComponent(Container container) {
					return editor.widthField;
				}
			});
			return tabbedPane;
		}

		/**
		 * Runs on each execute after the first. It replaces the 508 tab at index 1 and, in
		 * advanced mode, the attribute tab at index 2 with panels built from the current
		 * section508Info and tableAttributes. The standard panel is kept, and execute refills its
		 * widgets.
		 */
		private void reloadTabs() {
			int[] rowColCount = (int[]) editor.section508Info.get("rowcolcount");
			editor.accessibleTable = new SpreadsheetPanel(editor.application,
					rowColCount[0], rowColCount[1],
					(boolean[][]) editor.section508Info.get("validcellsinfo"),
					(String[][]) editor.section508Info.get("cellids"),
					(String) editor.section508Info.get("summary"));
			int[] rowColHeader = (int[]) editor.section508Info.get("rowcolheader");
			editor.accessibleTable.setFixedRows(rowColHeader[0]);
			editor.accessibleTable.setFixedCols(rowColHeader[1]);
			editor.accessibleTable.setPreferredSize(new Dimension(250, 100));
			editor.accessibleTable.addActionListener(this);
			tabbedPane.setComponentAt(1, editor.accessibleTable);
			if (editor.advancedPanel != null) {
				editor.advancedPanel = new AttributePanel(
						editor.application, editor.tableAttributes, "table");
				editor.advancedPanel.setPreferredSize(editor.standardPanel
						.getPreferredSize());
				tabbedPane.setComponentAt(2, editor.advancedPanel);
			}
		}

		/**
		 * Each call attaches listeners and appends combo items to the editor's shared widgets, so
		 * a second call on the same editor would double both. Every input gets this dialog as key
		 * listener so Enter and Escape work from any field. In the GridBagLayout a gridwidth of 1
		 * puts a label in the first column, and REMAINDER ends the row with its field.
		 */
		JPanel createStandardPanel() {
			JLabel label;
			GridBagConstraints constraints;
			GridBagLayout gridbag;
			JPanel panel;

			editor.standardPanel = new JPanel();

			editor.widthField.addKeyListener(this);
			editor.widthUnitCombo.addKeyListener(this);
			editor.cellPaddingSpinner.addKeyListener(this);
			editor.cellSpacingSpinner.addKeyListener(this);
			editor.borderSpinner.addKeyListener(this);
			editor.valignEnabledCheck.addKeyListener(this);
			editor.valignCombo.addKeyListener(this);
			editor.captionEnabledCheck.addKeyListener(this);
			editor.captionField.addKeyListener(this);
			editor.captionAlignLabel.addKeyListener(this);
			editor.captionAlignCombo.addKeyListener(this);
			editor.alignCombo.addKeyListener(this);

			//adds color button listeners
			editor.bgColorButton.addMouseListener(new ColorMouseAdapter(this,editor.bgColorButton));
			editor.bgColorButton.addKeyListener(new ColorKeyAdapter(this,editor.bgColorButton));
			editor.borderColorButton.addKeyListener(new ColorKeyAdapter(this,editor.borderColorButton));
			editor.borderColorButton.addMouseListener(new ColorMouseAdapter(this,editor.borderColorButton));

			// A state change of 1 is ItemEvent.SELECTED. Checking enables the combo and unchecking
			// disables it; both branches paint the box black, which clears the gray marker execute
			// tests.
			editor.valignEnabledCheck.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == 1) {
						editor.valignCombo.setEnabled(true);
						editor.valignEnabledCheck.setForeground(Color.black);
					} else {
						editor.valignEnabledCheck.setForeground(Color.black);
						editor.valignCombo.setEnabled(false);
					}
				}
			});

			// Caption text and alignment controls are enabled exactly while the box is checked.
			editor.captionEnabledCheck.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == 1) {
						editor.captionField.setEnabled(true);
						editor.captionAlignLabel.setEnabled(true);
						editor.captionAlignCombo.setEnabled(true);
					} else {
						editor.captionAlignLabel.setEnabled(false);
						editor.captionField.setEnabled(false);
						editor.captionAlignCombo.setEnabled(false);
					}
				}
			});

			// A non-empty getCellHAlign limits the unit combo to one entry: PC for "percent" and
			// PX for any other value. An empty value offers PC then PX, so PC is selected by
			// default.
			if (editor.application.getCellHAlign().length() > 0) {
				if (editor.application.getCellHAlign().equals("percent")) {
					editor.widthUnitCombo.addItem((String) ((LangBase) editor.getProperty("langbase"))
									.getString("PC"));
				} else {
					editor.widthUnitCombo.addItem((String) ((LangBase) editor.getProperty("langbase"))
									.getString("PX"));
				}
			} else // let the user select either percent or pixels
			{
				editor.widthUnitCombo.addItem((String) ((LangBase) editor.getProperty("langbase"))
								.getString("PC"));
				editor.widthUnitCombo.addItem((String) ((LangBase) editor.getProperty("langbase"))
								.getString("PX"));
			}

			editor.widthUnitCombo.setSelectedIndex(0);

			// The entry order here defines the indices that the switch statements in execute and
			// saveToAttributes turn into align values.
			editor.alignCombo.addItem((String) ((LangBase) editor.getProperty("langbase"))
					.getString("DFL"));
			editor.alignCombo.addItem((String) ((LangBase) editor.getProperty("langbase"))
					.getString("LFT"));
			editor.alignCombo.addItem((String) ((LangBase) editor.getProperty("langbase"))
					.getString("CTR"));
			editor.alignCombo.addItem((String) ((LangBase) editor.getProperty("langbase"))
					.getString("RGT"));
			editor.alignCombo.setSelectedIndex(0);

			editor.valignCombo.addItem((String) ((LangBase) editor.getProperty("langbase"))
					.getString("DFL"));
			editor.valignCombo.addItem((String) ((LangBase) editor.getProperty("langbase"))
					.getString("TOP"));
			editor.valignCombo.addItem((String) ((LangBase) editor.getProperty("langbase"))
					.getString("MDL"));
			editor.valignCombo.addItem((String) ((LangBase) editor.getProperty("langbase"))
					.getString("BTM"));
			editor.valignCombo.addItem((String) ((LangBase) editor.getProperty("langbase"))
					.getString("BLN"));
			editor.valignCombo.setSelectedIndex(0);

			editor.captionAlignCombo.addItem((String) ((LangBase) editor.getProperty("langbase"))
					.getString("DFL"));
			editor.captionAlignCombo.addItem((String) ((LangBase) editor.getProperty("langbase"))
					.getString("LFT"));
			editor.captionAlignCombo.addItem((String) ((LangBase) editor.getProperty("langbase"))
					.getString("RGT"));
			editor.captionAlignCombo.addItem((String) ((LangBase) editor.getProperty("langbase"))
					.getString("TOP"));
			editor.captionAlignCombo.addItem((String) ((LangBase) editor.getProperty("langbase"))
					.getString("BTM"));			
			editor.captionAlignCombo.setSelectedIndex(0);

			gridbag = new GridBagLayout();
			constraints = new GridBagConstraints();
			editor.standardPanel.setLayout(gridbag);

			/* Width Label 	Width Field Unit Combo Box 	*/
			JLabel widthLabel = new JLabel((String) ((LangBase) editor.getProperty("langbase"))
					.getString("TW"));
			constraints.gridwidth = 1;
			constraints.insets = new Insets(3, 3, 1, 1);
			constraints.anchor = GridBagConstraints.NORTHWEST;
			gridbag.setConstraints(widthLabel, constraints);
			editor.standardPanel.add(widthLabel);

			// This one FlowLayout, left-aligned with a 2-pixel horizontal gap and no vertical gap,
			// is shared by every wrapper panel built below.
			FlowLayout folo = new FlowLayout(FlowLayout.LEFT);
			folo.setHgap(2);
			folo.setVgap(0);
			constraints.weightx = 1.0;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			panel = new JPanel(folo);
			panel.add(editor.widthField);
			panel.add(editor.widthUnitCombo);
			gridbag.setConstraints(panel, constraints);
			editor.standardPanel.add(panel);

			JLabel borderLabel = new JLabel((String) ((LangBase) editor.getProperty("langbase"))
					.getString("BLW"));
			constraints.insets = new Insets(1, 3, 3, 1);
			constraints.gridwidth = 1;
			constraints.weightx = 0.0;
			gridbag.setConstraints(borderLabel, constraints);
			editor.standardPanel.add(borderLabel);

			constraints.gridwidth = GridBagConstraints.REMAINDER;
			constraints.weightx = 1.0;
			panel = new JPanel(folo);
			// The spinner's text field is narrowed to two columns and right-aligned; when
			// spinnerTextField returns null for a non-default editor, the editor's defaults stay.
			editorField = spinnerTextField(editor.borderSpinner);

			if (editorField != null) {
				editorField.setColumns(2);
				editorField.setHorizontalAlignment(JTextField.RIGHT);
			}

			panel.add(editor.borderSpinner);
			gridbag.setConstraints(panel, constraints);
			editor.standardPanel.add(panel);

			//Table Alignment Combo Box
			label = new JLabel((String) ((LangBase) editor.getProperty("langbase"))
					.getString("TA"));
			constraints.insets = new Insets(1, 3, 3, 1);
			constraints.gridwidth = 1;
			constraints.weightx = 0.0;
			gridbag.setConstraints(label, constraints);
			editor.standardPanel.add(label);
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			constraints.fill = GridBagConstraints.NONE;
			constraints.weightx = 1.0;
			gridbag.setConstraints(editor.alignCombo, constraints);
			editor.standardPanel.add(editor.alignCombo);

			//This is just a panel to separate table attributes from cell attrs
			FillerPanel filler = new FillerPanel();

			// compute length of the width row - width label plus unit combo
			FontMetrics fontdata = widthLabel.getFontMetrics(widthLabel.getFont());
			// The width is the width label's text width, plus 160, plus the width of the first
			// unit entry; a 60-pixel label and a 40-pixel entry give 260, set with a height of 5.
			int length = (fontdata.stringWidth(widthLabel.getText())) + 160
				+ fontdata.stringWidth((String) editor.widthUnitCombo.getItemAt(0));

			filler.setSize(length, 5);

			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			constraints.insets = new Insets(1, 0, 3, 0);
			constraints.weightx = 0.0;
			gridbag.setConstraints(filler, constraints);
			editor.standardPanel.add(filler);

			/*	Cell Padding Field 	*/
			constraints.fill = GridBagConstraints.NONE;
			// Widths of these labels have to be equal to layout the fields
			// properly
			label = new JLabel((String) ((LangBase) editor.getProperty("langbase"))
					.getString("CP"));
			label.setSize(borderLabel.getSize());
			constraints.insets = new Insets(3, 3, 1, 1);
			constraints.gridwidth = 1;
			gridbag.setConstraints(label, constraints);
			editor.standardPanel.add(label);
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			constraints.weightx = 1.0;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			panel = new JPanel(folo);
			editorField = spinnerTextField(editor.cellPaddingSpinner);

			if (editorField != null) {
				editorField.setColumns(2);
				editorField.setHorizontalAlignment(JTextField.RIGHT);
			}

			panel.add(editor.cellPaddingSpinner);
			gridbag.setConstraints(panel, constraints);
			editor.standardPanel.add(panel);

			/*  Cell Spacing spinner	*/
			label = new JLabel((String) ((LangBase) editor.getProperty("langbase"))
					.getString("CS"));
			label.setSize(borderLabel.getSize());
			constraints.insets = new Insets(1, 3, 3, 1);
			constraints.gridwidth = 1;
			constraints.weightx = 0.0;
			constraints.fill = GridBagConstraints.NONE;
			gridbag.setConstraints(label, constraints);
			editor.standardPanel.add(label);
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			constraints.weightx = 1.0;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			panel = new JPanel(folo);
			editorField = spinnerTextField(editor.cellSpacingSpinner);

			if (editorField != null) {
				editorField.setColumns(2);
				editorField.setHorizontalAlignment(JTextField.RIGHT);
			}

			panel.add(editor.cellSpacingSpinner);
			gridbag.setConstraints(panel, constraints);
			editor.standardPanel.add(panel);

			constraints.gridwidth = 1;
			constraints.weightx = 0.0;
			constraints.fill = GridBagConstraints.NONE;
			editor.valignEnabledCheck.setText((String) ((LangBase) editor
					.getProperty("langbase")).getString("TVAL"));
			constraints.insets = new Insets(3, 3, 3, 0);
			gridbag.setConstraints(editor.valignEnabledCheck, constraints);
			editor.standardPanel.add(editor.valignEnabledCheck);
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			constraints.weightx = 1.0;
			constraints.insets = new Insets(3, 4, 3, 0);
			gridbag.setConstraints(editor.valignCombo, constraints);
			editor.standardPanel.add(editor.valignCombo);

			//This is just a panel to separate table attributes from cell attrs
			FillerPanel filler2 = new FillerPanel();
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			filler2.setSize(length, 5);
			constraints.insets = new Insets(1, 0, 3, 0);
			gridbag.setConstraints(filler2, constraints);
			editor.standardPanel.add(filler2);

			constraints.gridwidth = 1;
			constraints.fill = GridBagConstraints.NONE;
			constraints.weightx = 0.0;
			editor.captionEnabledCheck.setText((String) ((LangBase) editor.getProperty("langbase"))
					.getString("TCAPTION"));
			constraints.insets = new Insets(3, 3, 3, 0);
			gridbag.setConstraints(editor.captionEnabledCheck, constraints);
			editor.standardPanel.add(editor.captionEnabledCheck);
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			constraints.weightx = 1.0;
			constraints.insets = new Insets(3, 4, 3, 0);
			gridbag.setConstraints(editor.captionField, constraints);
			editor.standardPanel.add(editor.captionField);

			// A new JLabel replaces the field's initial one, and execute and the caption listener
			// act on this new label because they read the field.
			editor.captionAlignLabel = new JLabel((String) ((LangBase) editor.getProperty("langbase"))
					.getString("TCAPTIONALIGN"));
			constraints.insets = new Insets(7, 3, 1, 1);
			constraints.gridwidth = 1;
			constraints.weightx = 0.0;
			constraints.fill = GridBagConstraints.NONE;
			gridbag.setConstraints(editor.captionAlignLabel, constraints);
			editor.standardPanel.add(editor.captionAlignLabel);
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			constraints.weightx = 1.0;
			constraints.insets = new Insets(3, 4, 3, 0);
			gridbag.setConstraints(editor.captionAlignCombo, constraints);
			editor.standardPanel.add(editor.captionAlignCombo);

			/* background color */
			constraints.gridwidth = 1;
			constraints.fill = GridBagConstraints.NONE;
			constraints.weightx = 0.0;
			JLabel bgColorLabel = new JLabel((String) ((LangBase) editor.getProperty("langbase"))
					.getString("TABGCL"));
			bgColorLabel.setSize(borderLabel.getSize());
			constraints.insets = new Insets(3, 3, 1, 1);
			gridbag.setConstraints(bgColorLabel, constraints);
			editor.standardPanel.add(bgColorLabel);

			panel = new JPanel(folo);
			panel.add(editor.bgColorButton);
			constraints.insets = new Insets(3, 0, 0, 0);
			constraints.weightx = 1;
			// Both colour rows have a weighty of 400, so they share the extra vertical space
			// equally and the rows above keep their preferred heights.
			constraints.weighty = 400;
			constraints.fill = GridBagConstraints.BOTH;
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			gridbag.setConstraints(panel, constraints);
			editor.standardPanel.add(panel);

			/* Border Color - follows the background color */
			constraints.gridwidth = 1;
			constraints.fill = GridBagConstraints.NONE;
			constraints.weightx = 0.0;
			label = new JLabel((String) ((LangBase) editor.getProperty("langbase"))
					.getString("TABBORDERCOLOR"));
			bgColorLabel.setSize(label.getSize());
			constraints.insets = new Insets(3, 3, 1, 1);
			gridbag.setConstraints(label, constraints);
			editor.standardPanel.add(label);

			panel = new JPanel(folo);
			panel.add(editor.borderColorButton);
			constraints.insets = new Insets(3, 0, 0, 0);
			constraints.weightx = 1;
			constraints.weighty = 400;
			constraints.fill = GridBagConstraints.BOTH;
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			gridbag.setConstraints(panel, constraints);
			editor.standardPanel.add(panel);

			return editor.standardPanel;
		}

		/**
		 * Labels are padded with three spaces on each side. actionPerformed trims both the command
		 * and the label text before comparing, so the padding does not affect matching. Both
		 * buttons also get this dialog as key listener for Enter and Escape.
		 */
		JPanel createButtonPanel() {
			JPanel buttonPanel;
			okButton = new JButton("   "
					+ ((LangBase) editor.getProperty("langbase"))
							.getString("BTN_OK") + "   ");
			cancelButton = new JButton("   "
					+ ((LangBase) editor.getProperty("langbase"))
							.getString("BTN_CANCEL") + "   ");

			okButton.addActionListener(this);
			cancelButton.addActionListener(this);

			okButton.addKeyListener(this);
			cancelButton.addKeyListener(this);
			buttonPanel = new JPanel();
			buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
			buttonPanel.add(okButton);
			buttonPanel.add(cancelButton);
			return buttonPanel;
		}

		/**
		 * Returns the text field of a JSpinner.DefaultEditor; for any other editor type it prints
		 * to standard error and returns null, which the callers check.
		 */
		JFormattedTextField spinnerTextField(JSpinner spinner) {
			JFormattedTextField tf = null;
			JComponent editor = spinner.getEditor();

			if (editor instanceof JSpinner.DefaultEditor) {
				tf = ((JSpinner.DefaultEditor) editor).getTextField();
			} else {
				System.err.println(
					"Unexpected editor type: " + spinner.getEditor().getClass() 
					+ " isn't a descendant of DefaultEditor");
			}

			return tf;
		}

		/**
		 * Matches the trimmed action command against the trimmed OK and Cancel labels, ignoring
		 * case. In advanced mode, OK from any tab other than index 0 commits the attribute panel's
		 * edits and copies them into the standard widgets, since execute reads only those widgets.
		 * The dialog closes only when validateInput passes.
		 */
		public void actionPerformed(ActionEvent event) {
			String command = new String(event.getActionCommand()).trim();
			String okText = (new String(((LangBase) editor.getProperty("langbase"))
								.getString("BTN_OK"))).trim();
            String cancelText = (new String(((LangBase) editor.getProperty("langbase"))
            						.getString("BTN_CANCEL"))).trim();		

			if (command.equalsIgnoreCase(okText)) {
				if ((this.editor.advancedPanel != null)
						&& (this.tabbedPane != null)
						&& (this.tabbedPane.getSelectedIndex() != 0)) {
					this.editor.advancedPanel.stopEditing();
					loadFromAttributes();
				}

				// Pending 508 cell edits are committed so that validateIds and getData see them.
				if (this.editor.accessibleTable != null) {
					this.editor.accessibleTable.stopEditing();
				}

				if (validateInput()) {
					((TablePropertiesEditor) this.editor).confirmed = true;

					dispose();
				}

				// try to store the custom colors of the color chooser
				try {
					// Runs after every OK, valid or not. Any exception is ignored, including the
					// one raised when no colour dialog was ever opened and colorDialog is still
					// null.
					editor.application
							.getStoreProperties()
							.setProperty(
									"tabledlgbgcolor", 
									((ColorChooser) editor.colorDialog)
									.toRgbString(((ColorChooser) editor.colorDialog)
											.customColors));
					editor.application.saveProperties();
				} catch (Exception e) {
				}
			} else if (command.equalsIgnoreCase(cancelText)) {
				dispose();
			}
		}

		/**
		 * Escape closes as a cancel, and Enter on the Cancel button also closes as a cancel. Enter
		 * anywhere else does what OK does and keeps the dialog open when validation fails; other
		 * keys are ignored.
		 */
		public void keyPressed(KeyEvent k) {
			if (k.getKeyCode() == KeyEvent.VK_ESCAPE) {
				dispose();
			} else if (k.getKeyCode() == KeyEvent.VK_ENTER) {
				if (!k.getComponent().equals(cancelButton)) {
					if ((this.editor.advancedPanel != null)
							&& (this.tabbedPane != null)
							&& (this.tabbedPane.getSelectedIndex() != 0)) {
						this.editor.advancedPanel.stopEditing();
						loadFromAttributes();
					}

					if (this.editor.accessibleTable != null) {
						this.editor.accessibleTable.stopEditing();
					}

					if (validateInput()) {
						((TablePropertiesEditor) this.editor).confirmed = true;
					} else {
						return;
					}
				}

				dispose();
			}
		}

		public void keyReleased(KeyEvent k) {
		}

		public void keyTyped(KeyEvent k) {
		}

		/**
		 * Builds a border-color entry when a colour is set, and a width entry with % or px only
		 * when the application is closing or the style already has a width. Example: a colour and
		 * no width rule give "border-color : " plus the colour string and ";", merged into any
		 * existing style. Returns null when nothing was built, so the caller leaves the style as
		 * it is.
		 */
		String buildStyleString() {
			String existingStyle = (String) editor.tableAttributes
					.get("style");
			Map m = null;

			if (existingStyle != null) {
				m = editor.styleUtil.parseStyle(existingStyle);
			}

			StringBuffer style = new StringBuffer();
			if (editor.borderColorButton.getColor() != null) {
				style.append("border-color : ");
				style.append(ColorUtil.toColorString((Color) editor.borderColorButton.getColor()));
				style.append(";");
			}
			// && binds tighter than ||, so this reads as closing, or an existing style that has a
			// width.
			if (editor.application.isClosing() || m!=null && m.get("width") != null) {				
				if (!editor.widthField.getText().equals("")) {
					String unit = editor.widthUnitCombo.getSelectedItem().toString();
					String value = editor.widthField.getText();
					if (unit.equals(((LangBase) editor.getProperty("langbase"))
							.getString("PC"))) {
						style.append("width:" + value + "%" 		+ "; ");
					} else {
						style.append("width:" + value + "px" 		+ "; ");
					}
					if (editor.application.isClosing()) {
						editor.tableAttributes.remove("width");
					}
				}
				else {
					// In this branch an empty width field drops the width attribute.
					editor.tableAttributes.remove("width");
				}
			}
			
			if (style.toString().trim().length()==0) {
				return null;
			} else if (existingStyle == null || existingStyle.trim().length()==0) {
				return style.toString();
			} else {
				return editor.styleUtil.mergeStyle(existingStyle, style.toString());
			}
		}

		/**
		 * Copies the standard widgets into tableAttributes when the attribute tab is selected,
		 * writing raw widget text without the bean's encode. A null background colour leaves any
		 * existing bgcolor in place. The width attribute is rewritten only if one exists;
		 * otherwise width travels in the style. align is always written, as "" for the default
		 * entry.
		 */
		void saveToAttributes() {
			if (editor.bgColorButton.getColor() != null) {
				String bgColorHex = ColorUtil
						.toColorString((Color) editor.bgColorButton.getColor());
				editor.tableAttributes.put("bgcolor", bgColorHex);
			}
			String styleText = buildStyleString();
			if (styleText != null) {
				 editor.tableAttributes.put("style", styleText);
			}

			if (!((String) editor.borderSpinner.getValue()).equals("")) {
				editor.tableAttributes.put("border",
						(String) editor.borderSpinner.getValue());
			} else {
				editor.tableAttributes.remove("border");
			}

			if (!((String) editor.cellPaddingSpinner.getValue())
					.equals("")) {
				editor.tableAttributes.put("cellpadding",
						(String) editor.cellPaddingSpinner.getValue());
			} else {
				editor.tableAttributes.remove("cellpadding");
			}

			if (!((String) editor.cellSpacingSpinner.getValue())
					.equals("")) {
				editor.tableAttributes.put("cellspacing",
						(String) editor.cellSpacingSpinner.getValue());
			} else {
				editor.tableAttributes.remove("cellspacing");
			}

			if (editor.tableAttributes.get("width") != null) {				
				if (!editor.widthField.getText().equalsIgnoreCase("")) {
					if (editor.widthUnitCombo.getSelectedItem().equals(
							((LangBase) editor.getProperty("langbase"))
									.getString("PC"))) {
						editor.tableAttributes.put("width",
								editor.widthField.getText() + "%" 		);
					} else {
						// Pixel widths are stored without a unit and percentages with a trailing
						// %.
						editor.tableAttributes.put("width",
								editor.widthField.getText() 			);
					}
				}
			}
			//handle table alignment
			String alignValue = null;

			switch (editor.alignCombo.getSelectedIndex()) {
			case 0: // default
				alignValue = "";

				break;

			case 1: // left
				alignValue = "left";

				break;

			case 2: // Center
				alignValue = "center";

				break;

			case 3: // Right
				alignValue = "right";

				break;
			}

			editor.tableAttributes.put("align", alignValue);
		}

		/**
		 * Refills the standard widgets from tableAttributes after the attribute panel may have
		 * changed it. A value outside the spinner list, such as a border of "150", resets that
		 * spinner to empty. Returns at once when no attribute map is set.
		 */
		void loadFromAttributes() {
			if (editor.tableAttributes == null) {
				return;
			}

			if (editor.tableAttributes.get("bgcolor") != null) {
				Color bgColor = ColorUtil.toColor((String) editor.tableAttributes.get("bgcolor"));
				editor.bgColorButton.setColor(bgColor);
			} else {
				editor.bgColorButton.setColor((Color) null);
			}

			if (editor.tableAttributes.get("border") != null) {
				try {
					editor.borderSpinner.setValue((String) editor.tableAttributes
							.get("border"));
				} catch (IllegalArgumentException e) {
					editor.borderSpinner.setValue("");
				}
			} else {
				editor.borderSpinner.setValue("");
			}

			if (editor.tableAttributes.get("cellspacing") != null) {
				try {
					editor.cellSpacingSpinner
							.setValue((String) editor.tableAttributes
									.get("cellspacing"));
				} catch (IllegalArgumentException e) {
					editor.cellSpacingSpinner.setValue("");
				}
			} else {
				editor.cellSpacingSpinner.setValue("");
			}

			if (editor.tableAttributes.get("cellpadding") != null) {
				try {
					editor.cellPaddingSpinner
							.setValue((String) editor.tableAttributes
									.get("cellpadding"));
				} catch (IllegalArgumentException e) {
					editor.cellPaddingSpinner.setValue("");
				}
			} else {
				editor.cellPaddingSpinner.setValue("");
			}
			boolean widthFound = false;			
			// A width attribute takes precedence over a style width: "80%" shows 80 with PC,
			// "120px" shows 120 with PX, and "120" stays 120 with PX.
			if (editor.tableAttributes.get("width") != null) {
				String widthText = (String) editor.tableAttributes.get("width");
				editor.widthUnitCombo.setEditable(true);

				if (widthText.indexOf("%") != -1) {
					editor.widthUnitCombo.setSelectedItem(((LangBase) editor.getProperty("langbase"))
							.getString("PC"));
					widthText = widthText.substring(0, widthText.indexOf("%"));
				} else {
					editor.widthUnitCombo.setSelectedItem(((LangBase) editor.getProperty("langbase"))
							.getString("PX"));
					if (widthText.trim().toLowerCase().indexOf("px") != -1)
						widthText = widthText.substring(0, widthText.trim().toLowerCase().indexOf("px"));
				}
				
				editor.widthUnitCombo.setEditable(false);
				editor.widthField.setText(widthText);
				widthFound = true;
			} else {
				editor.widthField.setText("");
			}

			//table alignment
			String alignText = (String) editor.tableAttributes.get("align");

			// As in execute, an unknown align keeps the current index.
			if (alignText != null) {
				if (alignText.equals("left")) {
					editor.alignCombo.setSelectedIndex(1);
				} else if (alignText.equals("center")) {
					editor.alignCombo.setSelectedIndex(2);
				} else if (alignText.equals("right")) {
					editor.alignCombo.setSelectedIndex(3);
				}
			} else {
				editor.alignCombo.setSelectedIndex(0);
			}

			// The border colour button follows the style's common side colour and is cleared when
			// the sides are mixed or unset; here it is not disabled for mixed sides.
			if (editor.tableAttributes.get("style") != null) {			
				String styleText = (String) editor.tableAttributes.get("style");
				Map styleMap = editor.styleUtil.parseStyle(styleText);
				String commonBorderColor = commonBorderColor(styleMap);
				if (commonBorderColor != null && !commonBorderColor.equalsIgnoreCase("mixed")) {
					Color commonBrdColor = ColorUtil.toColor(commonBorderColor);
					editor.borderColorButton.setColor(commonBrdColor);
				} else {
					editor.borderColorButton.setColor((Color) null);
				}

				String styleWidth = (String) styleMap.get("width");
				// The style width fills the field only if no width attribute was found: "40%"
				// shows 40 with PC and "300px" shows 300 with PX.
				if (styleWidth != null && !widthFound) {
					editor.widthUnitCombo.setEditable(true);
					String width;
					if (styleWidth.indexOf("%") != -1) {
						editor.widthUnitCombo.setSelectedItem(((LangBase) editor.getProperty("langbase"))
								.getString("PC"));
						width = styleWidth.substring(0, styleWidth.indexOf("%"));
					} else {
						editor.widthUnitCombo.setSelectedItem(((LangBase) editor.getProperty("langbase"))
								.getString("PX"));
						width = styleWidth;
						if (styleWidth.indexOf("px") != -1)
							width = styleWidth.substring(0, styleWidth.indexOf("px"));
					}
					editor.widthUnitCombo.setEditable(false);
					editor.widthField.setText(width);
				}
			}
		}

		/**
		 * Returns the border color shared by the sides in the style map,
		 * "mixed" if the sides differ, or null if no side color is set.
		 */
		String commonBorderColor(Map m) {
			// Each of the first three sides that has a colour is compared, ignoring case, with the
			// next side in the order top, left, right, bottom. Any difference, including a missing
			// neighbour, returns "mixed". Example: all four "red" gives "red", and top "red" with
			// no left gives "mixed". The colour returned is the one read for the right side, and
			// bottom is read only as a neighbour.
			String[] styles = {"border-top-color", "border-left-color", "border-right-color",	"border-bottom-color",};
			String color = null;
			boolean noColor = true;

			for (int i = 0; i < styles.length-1; i++) {
				color = (String) m.get(styles[i]);
				if (color != null) {
					if (noColor) {
						noColor = false;
					}
					if (!color.equalsIgnoreCase((String) m.get(styles[i + 1]))) {
						return "mixed";
					}
				}
			}
			return noColor ? null : color;
		}

		/**
		 * Synchronizes the tabs when the selected tab changes
		 */
		class TabChangeListener implements ChangeListener {
			/**
			 * Always the enclosing dialog, since the dialog creates each listener with itself as
			 * the argument.
			 */
			private TablePropertiesDialog dialog;

			TabChangeListener(TablePropertiesDialog dialog) {
				this.dialog = dialog;
			}


			/**
			 * In advanced mode, selecting the standard or 508 tab commits the attribute panel and
			 * reloads the widgets from tableAttributes. Selecting the attribute tab commits the
			 * 508 panel and saves the widgets into tableAttributes so the panel sees them.
			 * Selecting the standard tab also commits pending 508 edits.
			 */
			public void stateChanged(ChangeEvent e) {
				int selectedIndex = ( (JTabbedPane) e.getSource())
						.getSelectedIndex();
				Component selectedComponent = ( (JTabbedPane) e.getSource())
						.getComponentAt(selectedIndex);

				if (selectedComponent == TablePropertiesDialog.this.editor.standardPanel) {
					if (TablePropertiesDialog.this.editor.advancedPanel != null) {
						TablePropertiesDialog.this.editor.advancedPanel.stopEditing();
						this.dialog.loadFromAttributes();
					}
					TablePropertiesDialog.this.editor.accessibleTable.stopEditing();
				} else if (selectedComponent == TablePropertiesDialog.this.editor.advancedPanel) {
					TablePropertiesDialog.this.editor.accessibleTable.stopEditing();
					this.dialog.saveToAttributes();
				} else if (selectedComponent == TablePropertiesDialog.this.editor.accessibleTable) {
					if (TablePropertiesDialog.this.editor.advancedPanel != null) {
						TablePropertiesDialog.this.editor.advancedPanel.stopEditing();
						this.dialog.loadFromAttributes();
					}
				}
			}
		}
		
		/**
		 * Opens the shared colour dialog for one button on mouse release. The dialog starts from
		 * the button's colour, or the store's default when the button has none. On confirmation
		 * the chosen colour, possibly null, is written back and the button is enabled, which also
		 * clears the disabled state execute sets for mixed side colours.
		 */
		protected static class ColorMouseAdapter extends MouseAdapter {
			ColorButton colorButton;
			Color initialColor;
			String colorProperty;
			Object colorValue;
			String colorString;
			Point popupLocation;
			private final TablePropertiesDialog dialog;

			public ColorMouseAdapter(TablePropertiesDialog dialog, ColorButton colorButton) {
				this.dialog = dialog;
				initialColor = new Color(0xFFFFFF);
				colorProperty = null;
				colorValue = null;
				colorString = null;
				popupLocation = new Point();
				this.colorButton = colorButton;
			}

			public void mouseReleased(MouseEvent e) {
				// remove the focus box
				colorButton.mouseExited(null);

				// position the dialog below the button to be activated
				popupLocation.x = colorButton.getLocationOnScreen().x;
				// The popup's top-left corner is the button's screen position moved down by its
				// height; a button at (400, 300) that is 20 high gives (400, 320).
				popupLocation.y = colorButton.getLocationOnScreen().y
						+ colorButton.getSize().height;

				Object value = colorButton.getColor();

				if (value == null) {
					value = dialog.editor.application.getStore().getDefaultColor();
				}

				// Created through the application's dialog factory on first use and kept on the
				// editor, so every adapter of both buttons shares one dialog and its custom
				// colours.
				if (dialog.editor.colorDialog == null) {
					dialog.editor.colorDialog = dialog.editor.application
							.getDialogFactory().createColorDialog(dialog.editor.colorDialogProperties);
				}

				// All options are set again on every opening because the dialog is shared: custom
				// colours come from the application's history and customcolorsonly from
				// getAutoCorrect.
				dialog.editor.colorDialog.setProperty("location", popupLocation);
				dialog.editor.colorDialog.setProperty("standardcolors", dialog.editor.application
						.getColorPalette());
				dialog.editor.colorDialog.setProperty("customcolors", dialog.editor.application
						.getHistory());
				dialog.editor.colorDialog.setProperty("automaticcolorenabled",
						Boolean.TRUE);
				dialog.editor.colorDialog.setProperty("customcolorsonly",
						dialog.editor.application.getAutoCorrect());
				dialog.editor.colorDialog.setProperty("color", value);

				((ColorChooser) dialog.editor.colorDialog)
						.setPropertyKey("tabledlgbgcolor");

				// When execute returns true, the color property is read back and may be null,
				// which clears the button.
				if ((dialog.editor.colorDialog != null)
						&& (dialog.editor.colorDialog.execute())) {
					Object colorObject = dialog.editor.colorDialog.getProperty(
							"color");
					colorButton.setColor(colorObject == null ? null
							: (Color)colorObject);
					colorButton.setEnabled(true);
				}

				// The dialog's custom colours replace the application history only when
				// getAutoCorrect is false, whether or not a colour was confirmed.
				if (!dialog.editor.application.getAutoCorrect()) {
					dialog.editor.application.setHistory((Vector) dialog.editor.colorDialog
							.getProperty("customcolors"));
				}
			}
		}

		/**
		 * Keyboard counterpart of ColorMouseAdapter: Enter or Space on the button runs the same
		 * steps, so a change to one adapter should be mirrored in the other.
		 */
		protected static class ColorKeyAdapter extends KeyAdapter {
			ColorButton colorButton;
			Color initialColor;
			String colorProperty;
			Object colorValue;
			String colorString;
			Point popupLocation;
			private final TablePropertiesDialog dialog;

			public ColorKeyAdapter(TablePropertiesDialog dialog, ColorButton colorButton) {
				this.dialog = dialog;
				initialColor = new Color(0xFFFFFF);
				colorProperty = null;
				colorValue = null;
				colorString = null;
				popupLocation = new Point();
				this.colorButton = colorButton;
			}

			public void keyPressed(KeyEvent k) {
				// All other keys are ignored, so focus moves normally.
				if (k.getKeyCode() == KeyEvent.VK_ENTER || k.getKeyCode() == KeyEvent.VK_SPACE) {
					// remove the focus box
					colorButton.mouseExited(null);

					// position the dialog below the button to be activated
					popupLocation.x = colorButton.getLocationOnScreen().x;
					popupLocation.y = colorButton.getLocationOnScreen().y
							+ colorButton.getSize().height;

					Object value = colorButton.getColor();

					if (value == null) {
						value = dialog.editor.application.getStore().getDefaultColor();
					}

					if (dialog.editor.colorDialog == null) {
						dialog.editor.colorDialog = dialog.editor.application
								.getDialogFactory().createColorDialog(dialog.editor.colorDialogProperties);
					}

					dialog.editor.colorDialog.setProperty("location", popupLocation);
					dialog.editor.colorDialog.setProperty("standardcolors", dialog.editor.application
							.getColorPalette());
					dialog.editor.colorDialog.setProperty("customcolors", dialog.editor.application
							.getHistory());
					dialog.editor.colorDialog.setProperty("automaticcolorenabled",
							Boolean.TRUE);
					dialog.editor.colorDialog.setProperty("customcolorsonly",
							dialog.editor.application.getAutoCorrect());
					dialog.editor.colorDialog.setProperty("color", value);

					((ColorChooser) dialog.editor.colorDialog)
							.setPropertyKey("tabledlgbgcolor");

					if ((dialog.editor.colorDialog != null)
							&& (dialog.editor.colorDialog.execute())) {
						Object colorObject = dialog.editor.colorDialog.getProperty(
								"color");
						colorButton.setColor(colorObject == null ? null
								: (Color)colorObject);
						colorButton.setEnabled(true);
					}

					if (!dialog.editor.application.getAutoCorrect()) {
						dialog.editor.application.setHistory((Vector) dialog.editor.colorDialog
								.getProperty("customcolors"));
					}
				}
			}
		}
	}
}
