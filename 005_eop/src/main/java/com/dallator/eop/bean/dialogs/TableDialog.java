/*
 * Runs a modal dialog that edits a table's settings: row and column counts, width, border,
 * alignment, colors, cell sizes, caption and Section 508 header ids. showDialog reads the bean's
 * table and cell attribute maps, caption and counts, lets values kept in the application's store
 * properties under tabledlg keys take precedence, fills the controls and shows the EditorDialog,
 * which is built once and reused. After OK passes validateInput, showDialog writes the control
 * values back into the maps, the bean properties and the store, then saves the store. When an
 * advanced tab exists, a tab listener copies values between the standard controls and the shared
 * tableAttributes map on each tab switch. Both color buttons share one color chooser, created on
 * first use.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.app.EditorSettings;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.editor.TextFieldKeyFilter;
import com.dallator.eop.bean.attribute.AttributePanel;
import com.dallator.eop.bean.attribute.ColorButton;
import com.dallator.eop.bean.attribute.ErrorDialog;
import com.dallator.eop.bean.attribute.FillerPanel;
import com.dallator.eop.bean.attribute.SpreadsheetPanel;
import com.dallator.eop.editor.css.StyleMerger;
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
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Hashtable;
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
 * The controls are plain fields of this bean, shared with the nested EditorDialog, which builds
 * the layout and listeners around them; showDialog only sets and reads their values.
 */
public class TableDialog extends CustomBean {

	final int defaultColCount = 2;

	final int defaultRowCount = 3;

	final int defaultBorderWidth = 3;

	final int defaultCellPadding = 1;

	final int defaultCellSpacing = 1;

	static final int MODE_NONE = 0;

	static final int MODE_SET = 1;

	/**
	 * Built on the first showDialog call and kept for later calls, so controls get their listeners
	 * and combo items once.
	 */
	protected EditorDialog dialog = null;

	/**
	 * Holds the most recent error dialog shown by validateInput or showValueError; each failed
	 * check replaces it.
	 */
	protected ErrorDialog errorDialog = null;

	/*
	 * Components
	 */
	JComboBox widthUnitBox = new JComboBox ();
	JComboBox cellWidthUnitBox = new JComboBox ();
	JComboBox cellHeightUnitBox = new JComboBox ();

	JComboBox cellVAlignBox = new JComboBox ();
	JCheckBox  captionCheckBox = new JCheckBox ();
	JComboBox captionAlignBox = new JComboBox ();
	
	JLabel captionAlignLabel = new JLabel ();

	JTextField captionField = new JTextField ("", 13);

	/**
	 * Items of the border, padding and spacing spinners: an empty string first, then "0" to "100",
	 * 102 entries in all. All three spinner models wrap this same list.
	 */
	ArrayList sizeItems;

	/**
	 * Border width as a list spinner; its value is one of the list strings, and the empty entry
	 * means no border attribute.
	 */
	JSpinner borderSpinner;

	/**
	 * Created by the EditorDialog constructor with a number model bounded by the application's
	 * maximum rows; null until the dialog exists.
	 */
	JSpinner rowCountSpinner;

	/**
	 * Created with the row spinner, bounded by the application's maximum columns.
	 */
	JSpinner colCountSpinner;

	JSpinner cellPaddingSpinner;

	JSpinner cellSpacingSpinner;

	/**
	 * Holds only the number; the unit comes from widthUnitBox, so "50" with the PC unit means 50%.
	 */
	JTextField widthField;

	JTextField cellWidthField;

	JTextField cellHeightField;

	JComboBox alignBox;

	/**
	 * Created in showDialog with the application, before the dialog that attaches listeners to it;
	 * a null color means no color chosen.
	 */
	ColorButton bgColorButton;

	ColorButton borderColorButton;

	/**
	 * One color chooser shared by both color buttons and by mouse and key; created by the toolbar
	 * on first use and reused, so its properties are set again on every open.
	 */
	CustomBean colorChooser;

	Hashtable colorChooserProps;

	/**
	 * Read from the bean's application property at the start of every showDialog call.
	 */
	EditorSettings app;

	/**
	 * Reset to false before the dialog is shown and set to true only after OK or Enter passes
	 * validateInput; closing the window, Escape and Cancel leave it false.
	 */
	boolean confirmed;

	/**
	 * Set from the application's isSpellOnLoad flag when the dialog is built; decides whether
	 * layoutAdvanced is tried.
	 */
	boolean advancedEnabled;

	/**
	 * The map the advanced AttributePanel edits; saveToAttributes and loadFromAttributes move
	 * values between it and the standard controls. Null when no advanced layout was built, which
	 * makes both methods return at once.
	 */
	Hashtable tableAttributes;

	/**
	 * Tabs in fixed order: standard panel at 0, Section 508 panel at 1, advanced panel at 2 when
	 * present. showDialog and validateInput rely on these indexes.
	 */
	JTabbedPane tabbedPane;

	/**
	 * Null unless the advanced layout was built; OK, Enter and tab switching check it before
	 * syncing.
	 */
	AttributePanel advancedPanel;

	/**
	 * Created in the EditorDialog constructor, so appendStyle works only after the dialog has been
	 * built.
	 */
	StyleMerger styleParser;

	/**
	 * Grid for the row and column header ids; TabChangeListener resizes it to the current row and
	 * column counts.
	 */
	SpreadsheetPanel section508Panel;

	/**
	 * Kept so TabChangeListener can recognise the standard tab by identity.
	 */
	JPanel standardPanel;

	/**
	 * Builds the controls that do not need the application. The row and column spinners, the style
	 * merger and the combo items are left to EditorDialog, which needs the application and
	 * language resources.
	 */
	public TableDialog () {
		this.captionField.addKeyListener (new TextFieldKeyFilter ());

		// Index 0 is the empty entry, so a spinner can show no value; entries 1 to 101 are the
		// strings "0" to "100", e.g. entry 4 is "3".
		this.sizeItems = new ArrayList ();
		this.sizeItems.add (0, new String (""));
		for (int i = 0; i < 101; i++)
			this.sizeItems.add (i + 1, new Integer (i).toString ());

		// SpinnerListModel accepts only values in its list, so a later setValue of text outside ""
		// and "0" to "100", or of null, throws IllegalArgumentException; showDialog and
		// loadFromAttributes catch it.
		this.borderSpinner = new JSpinner (new SpinnerListModel (this.sizeItems));
		this.cellPaddingSpinner = new JSpinner (new SpinnerListModel (
				this.sizeItems));
		this.cellSpacingSpinner = new JSpinner (new SpinnerListModel (
				this.sizeItems));

		this.widthField = new JTextField ("", 4);
		this.cellWidthField = new JTextField ("", 4);
		this.cellHeightField = new JTextField ("", 4);
		this.alignBox = new JComboBox ();

		this.bgColorButton = null;
		this.borderColorButton = null;

		this.colorChooser = null;
		this.colorChooserProps = null;

		this.confirmed = false;
		this.advancedEnabled = false;
	}

	/**
	 * Adds one CSS declaration to the map's style entry. With no style it becomes e.g. "width:
	 * 50%"; otherwise StyleMerger.mergeStyle combines the old style with the new declaration.
	 * Needs styleParser, so it works only after the dialog exists.
	 */
	void appendStyle (String property, String value, Hashtable attrs) {
		String style = (String) attrs.get ("style");
		if (style == null)
			attrs.put ("style", property + ": " + value);
		else
			attrs.put ("style", this.styleParser.mergeStyle (style, property
					+ ": " + value));
	}

	/**
	 * Returns true when the user confirmed valid input; only then are the attribute maps, bean
	 * properties and store written. Blocks while the modal dialog is open.
	 */
	public boolean showDialog () {
		// Order matters here. The application and both color buttons must exist before the
		// EditorDialog is built, because its constructor reads owner.app and attaches listeners to
		// both buttons. The dialog is built only on the first call and reused after that; the tab
		// sync and a new advanced tab then take this call's table map.
		this.app = (EditorSettings) getProperty ("application");

		// standardColor stays null, so the background button starts cleared on each call until a
		// stored or attribute color is found below.
		Color color = null;
		Color standardColor = null;
		if (this.bgColorButton == null)
			this.bgColorButton = new ColorButton (this.app);
		this.bgColorButton.setColor (standardColor);

		if (this.borderColorButton == null)
			this.borderColorButton = new ColorButton (this.app);
		// Cleared too; only a stored tabledlgbordercolor is applied further down, the table
		// attributes are not read for it.
		this.borderColorButton.setColor ((Color) null);

		// First call builds the dialog. On later calls, and only when an advanced panel exists, a
		// new AttributePanel over this call's table map replaces tab index 2 with the same key
		// listener.
		if (this.dialog == null)
			this.dialog = new EditorDialog (this, (Frame) getProperty ("frame"),
					((LangBase) this.getProperty ("langbase")).getString ("TPT"));
		else if (this.advancedPanel != null) {
			// Re-reads the bean's table map so the new advanced panel edits this call's attributes
			// rather than the map of an earlier call.
			this.tableAttributes = (Hashtable) getProperty ("tableattributes");
			this.advancedPanel = new AttributePanel (this.app, this.tableAttributes, "table");
			this.advancedPanel.setPreferredSize (new Dimension (250, 100));
			this.advancedPanel.addKeyListener (this.dialog);
			this.tabbedPane.setComponentAt (2, this.advancedPanel);
		}

		// Attribute retrievals
		String borderText;
		
		// Put in previous defaults
		
		Hashtable tableAttrs = (Hashtable) this.getProperty ("tableattributes");
		// Each setting follows the same rule: a value stored under a tabledlg key wins over the
		// attribute map and is passed through the bean's decode. A key stored as an empty string
		// is still non-null, so it overrides the attribute too.
		if (this.app.getStoreProperties ().getProperty ("tabledlgborder") != null)
			borderText = ((EditorBean) this.getProperty ("bean")).decode (this.app
					.getStoreProperties ().getProperty ("tabledlgborder"));
		else
			borderText = ((EditorBean) this.getProperty ("bean")).decode ((String) tableAttrs
					.get ("border"));

		String borderColorText = null;
		if (this.app.getStoreProperties ().getProperty ("tabledlgbordercolor") != null)
			borderColorText = ((EditorBean) this.getProperty ("bean")).decode (this.app
					.getStoreProperties ().getProperty ("tabledlgbordercolor"));

		// Color.decode reads forms such as "#FF0000" or "0xFF0000"; without a stored value the
		// border color button stays cleared.
		if (borderColorText != null) {
			Color borderColor = Color.decode (borderColorText);
			this.borderColorButton.setColor (borderColor);
		}

		String tWidthText

		;
		if (this.app.getStoreProperties ().getProperty ("tabledlgwidth") != null)
			tWidthText = ((EditorBean) this.getProperty ("bean")).decode (this.app
					.getStoreProperties ().getProperty ("tabledlgwidth"));
		else
			tWidthText = ((EditorBean) this.getProperty ("bean")).decode ((String) tableAttrs
					.get ("width"));

		String cellPaddingText;
		if (this.app.getStoreProperties ().getProperty ("tabledlgcellpadding") != null)
			cellPaddingText = ((EditorBean) this.getProperty ("bean")).decode (this.app
					.getStoreProperties ().getProperty ("tabledlgcellpadding"));
		else
			cellPaddingText = ((EditorBean) this.getProperty ("bean"))
					.decode ((String) tableAttrs.get ("cellpadding"));

		String cellSpacingText;
		if (this.app.getStoreProperties ().getProperty ("tabledlgcellspacing") != null)
			cellSpacingText = ((EditorBean) this.getProperty ("bean")).decode (this.app
					.getStoreProperties ().getProperty ("tabledlgcellspacing"));
		else
			cellSpacingText = ((EditorBean) this.getProperty ("bean"))
					.decode ((String) tableAttrs.get ("cellspacing"));

		String alignText
		;
		if (this.app.getStoreProperties ().getProperty ("tabledlgalign") != null)
			alignText = ((EditorBean) this.getProperty ("bean")).decode (this.app
					.getStoreProperties ().getProperty ("tabledlgalign"));
		else
			alignText = ((EditorBean) this.getProperty ("bean")).decode ((String) tableAttrs
					.get ("align"));

		// Color.decode throws on null or non-numeric text; the empty catch leaves color null, so
		// the background button stays cleared when no usable color exists.
		try {
			if (this.app.getStoreProperties ().getProperty (
					"tabledlgbgcolornodlg") != null)
				color = Color.decode (this.app.getStoreProperties ()
						.getProperty ("tabledlgbgcolornodlg"));
			else
				color = Color.decode (((EditorBean) this.getProperty ("bean"))
						.decode ((String) tableAttrs.get ("bgcolor")));
		} catch (Exception e) {
		}

		if (null != color)
			this.bgColorButton.setColor (color);

		// Row and column counts are taken raw, without decode, from the store or from the bean's
		// colcount and rowcount properties.
		String colCountText;
		if (this.app.getStoreProperties ().getProperty ("tabledlgcolcount") != null)
			colCountText = this.app.getStoreProperties ().getProperty ("tabledlgcolcount");
		else
			colCountText = (String) this.getProperty ("colcount");
		String rowCountText;
		if (this.app.getStoreProperties ().getProperty ("tabledlgrowcount") != null)
			rowCountText = this.app.getStoreProperties ().getProperty ("tabledlgrowcount");
		else
			rowCountText = (String) this.getProperty ("rowcount");


		// The cell map supplies width, height and valign whenever the store has no value for them.
		Hashtable cellAttrs
		;
		cellAttrs = (Hashtable) this.getProperty ("cellattributes");

		String cellWidthText;
		if (this.app.getStoreProperties ().getProperty ("tabledlgcellwidth") != null)
			cellWidthText = ((EditorBean) this.getProperty ("bean")).decode (this.app
					.getStoreProperties ().getProperty ("tabledlgcellwidth"));
		else
			cellWidthText = ((EditorBean) this.getProperty ("bean"))
					.decode ((String) cellAttrs.get ("width"));

		String cellHeightText;
		if (this.app.getStoreProperties ().getProperty ("tabledlgcellheight") != null)
			cellHeightText = ((EditorBean) this.getProperty ("bean")).decode (this.app
					.getStoreProperties ().getProperty ("tabledlgcellheight"));
		else
			cellHeightText = ((EditorBean) this.getProperty ("bean")).decode ((String) cellAttrs
					.get ("height"));

		String cellVAlignText;
		if (this.app.getStoreProperties ().getProperty ("tabledlgcellvalign") != null)
			cellVAlignText = ((EditorBean) this.getProperty ("bean")).decode (this.app
					.getStoreProperties ().getProperty ("tabledlgcellvalign"));
		else
			cellVAlignText = ((EditorBean) this.getProperty ("bean")).decode ((String) cellAttrs
					.get ("valign"));

		// A border text outside the spinner's list, or null, makes setValue throw, and the spinner
		// falls back to the empty entry.
		try {
			this.borderSpinner.setValue (borderText);
		} catch (Exception e) {
			this.borderSpinner.setValue ("");
		}

		// The unit box is editable only while the unit is chosen, since a non-editable JComboBox
		// ignores setSelectedItem for an item not in its list; with a single unit item the other
		// unit can still be shown.
		this.widthUnitBox.setEditable (true);
		// Width text split: "50%" selects the PC unit with field "50" (last character dropped);
		// "120px" selects PX with "120"; "120" selects PX as is. Empty or null selects index 0.
		if (tWidthText != null && tWidthText.length () >= 1) {
			if (tWidthText.indexOf ("%") == -1) {
				this.widthUnitBox.setSelectedItem (((LangBase) this
						.getProperty ("langbase")).getString ("PX"));
				if (tWidthText.endsWith ("px"))
					this.widthField.setText (tWidthText.substring (0,
							tWidthText.length () - 2));
				else
					this.widthField.setText (tWidthText);
			} else {
				this.widthUnitBox.setSelectedItem (((LangBase) this
						.getProperty ("langbase")).getString ("PC"));
				this.widthField.setText (tWidthText.substring (0, tWidthText
						.length () - 1));
			}
		} else
			this.widthUnitBox.setSelectedIndex (0);
		this.widthUnitBox.setEditable (false);

		// new Integer on null or non-numeric text throws NumberFormatException, and the count
		// falls back to 2; rows below work the same way.
		try {
			this.colCountSpinner.setValue (new Integer(colCountText));
		} catch (Exception e) {
			this.colCountSpinner.setValue (new Integer (2));
		}

		try {
			this.rowCountSpinner.setValue (new Integer(rowCountText));
		} catch (Exception e) {
			this.rowCountSpinner.setValue (new Integer (2));
		}
		
		this.cellWidthUnitBox.setEditable (true);

		// A pixel cell width is copied as is, so "80px" stays "80px" in the field; a "%" value
		// drops its last character, e.g. "25%" becomes "25". Cell height below follows the same
		// split.
		if (cellWidthText != null && cellWidthText.length () >= 1) {
			if (cellWidthText.indexOf ("%") == -1) {
				this.cellWidthUnitBox.setSelectedItem (((LangBase) this
						.getProperty ("langbase")).getString ("PX"));
				this.cellWidthField.setText (cellWidthText);
			} else {

				this.cellWidthUnitBox.setSelectedItem (((LangBase) this
						.getProperty ("langbase")).getString ("PC"));
				this.cellWidthField.setText (cellWidthText.substring (0,
						cellWidthText.length () - 1));
			}
		} else
			this.cellWidthUnitBox.setSelectedIndex (0);
		this.cellWidthUnitBox.setEditable (false);

		this.cellHeightUnitBox.setEditable (true);
		if (cellHeightText != null && cellHeightText.length () >= 1) {
			if (cellHeightText.indexOf ("%") == -1) {
				this.cellHeightUnitBox.setSelectedItem (((LangBase) this
						.getProperty ("langbase")).getString ("PX"));
				this.cellHeightField.setText (cellHeightText);
			} else {
				this.cellHeightUnitBox.setSelectedItem (((LangBase) this
						.getProperty ("langbase")).getString ("PC"));
				this.cellHeightField.setText (cellHeightText.substring (0,
						cellHeightText.length () - 1));
			}
		} else
			this.cellHeightUnitBox.setSelectedIndex (0);
		this.cellHeightUnitBox.setEditable (false);

		// Padding and spacing follow the border rule: text not in the spinner list falls back to
		// the empty entry.
		try {
			this.cellPaddingSpinner.setValue (cellPaddingText);
		} catch (Exception e) {
			this.cellPaddingSpinner.setValue ("");
		}

		try {
			this.cellSpacingSpinner.setValue (cellSpacingText);
		} catch (Exception e) {
			this.cellSpacingSpinner.setValue ("");
		}

		String caption;
		if (this.app.getStoreProperties ().getProperty ("tabledlgcaption") != null)
			caption = this.app.getStoreProperties ().getProperty ("tabledlgcaption");
		else
			caption = (String) this.getProperty ("caption");
		// A non-null caption, even an empty one, ticks the check box and enables the caption
		// field, label and alignment box; null disables all three.
		if (caption != null) {
			this.captionCheckBox.setSelected (true);
			this.captionField.setEnabled (true);
			this.captionField.setText (caption);
			String captionAlign;
			if (this.app.getStoreProperties ().getProperty ("tabledlgcaptionalign") != null)
				captionAlign = this.app.getStoreProperties ().getProperty ("tabledlgcaptionalign");
			else
				captionAlign = (String) this.getProperty ("captionalign");
			// Caption align indexes: 0 default, 1 left, 2 right, 3 top, 4 bottom, matching the
			// switch that reads them back after OK. An unknown value leaves the previous
			// selection.
			if (captionAlign == null)
				this.captionAlignBox.setSelectedIndex (0);
			else if (captionAlign.equals ("left"))
				this.captionAlignBox.setSelectedIndex (1);
			else if (captionAlign.equals ("right"))
				this.captionAlignBox.setSelectedIndex (2);
			else if (captionAlign.equals ("top"))
				this.captionAlignBox.setSelectedIndex (3);
			else if (captionAlign.equals ("bottom"))
				this.captionAlignBox.setSelectedIndex (4);

			this.captionAlignLabel.setEnabled (true);
			this.captionAlignBox.setEnabled (true);

		} else {
			this.captionCheckBox.setSelected (false);
			this.captionField.setEnabled (false);
			this.captionAlignLabel.setEnabled (false);
			this.captionAlignBox.setEnabled (false);
		}

		// Table align indexes: 0 default, 1 left, 2 center, 3 right. An unknown non-null value,
		// such as an empty stored string, keeps whatever was selected before.
		if (alignText != null) {
			if (alignText.equals ("left"))
				this.alignBox.setSelectedIndex (1);
			else if (alignText.equals ("center"))
				this.alignBox.setSelectedIndex (2);
			else if (alignText.equals ("right"))
				this.alignBox.setSelectedIndex (3);
		} else
			this.alignBox.setSelectedIndex (0);
		// Vertical align indexes 1 to 4 are top, middle, bottom and baseline; null or an unknown
		// value leaves the current selection, including one from an earlier call.
		if (cellVAlignText != null)
			if (cellVAlignText.equals ("top"))
				this.cellVAlignBox.setSelectedIndex (1);
			else if (cellVAlignText.equals ("middle"))
				this.cellVAlignBox.setSelectedIndex (2);
			else if (cellVAlignText.equals ("bottom"))
				this.cellVAlignBox.setSelectedIndex (3);
			else if (cellVAlignText.equals ("baseline"))
				this.cellVAlignBox.setSelectedIndex (4);

		// The dialog is hidden, centered on the frame, then shown; because it is modal, show
		// returns only after dispose, and confirmed is read afterwards.
		this.dialog.setVisible (false);
		CustomDialogUtil.centerOnComponent ((Frame) this.getProperty ("frame"),
				this.dialog);

		// Reset before show so a confirmation from an earlier call cannot carry into this one.
		this.confirmed = false;
		this.dialog.show ();

		// Nothing below runs on Cancel, Escape or window close; the bean properties and store keep
		// their previous values.
		if (this.confirmed) {
			// Each numeric setting is written the same way: a non-blank value is encoded, put in
			// the map and stored; a blank one is removed from the map and stored as an empty
			// string.
			if (this.borderSpinner.getValue ().toString ().trim ().length () > 0) {
				String text = (String)((EditorBean) this.getProperty ("bean")).encode 
						(this.borderSpinner.getValue ().toString ());
				tableAttrs.put ("border", text);
				this.app.getStoreProperties ().setProperty ("tabledlgborder", text);
			} else {
				tableAttrs.remove ("border");
				this.app.getStoreProperties ().setProperty ("tabledlgborder", "");
			}

			// Width rule: while the application is not closing and the existing style has no
			// width, the width becomes a plain attribute such as "50" or "50%". Otherwise it is
			// merged into the style of the table attributes as "width: 50px" or "width: 50%". When
			// closing, the width attribute is dropped so that only the style holds it.
			if (this.widthField.getText ().trim ().length () > 0) {
				// The style is parsed only to learn whether it already holds a width.
				String style = (String) tableAttrs.get ("style");
				Map styleMap = null;
				if (style != null)
					styleMap = this.styleParser.parseStyle (style);
				String width = (String)((EditorBean) this.getProperty ("bean")).encode 
						(new String (this.widthField.getText ()));
				// inPixels compares the selected unit with the PX text; any other unit gets a "%"
				// suffix after encoding. Example: field "50" with PC gives "50%", while a pixel
				// style merge writes "width: 50px".
				boolean inPixels = this.widthUnitBox.getSelectedItem ().equals (
						((LangBase) this.getProperty ("langbase")).getString ("PX"));
				if (!inPixels)
					width = width + "%";
				if (!this.app.isClosing () && 
					(styleMap == null || styleMap.get ("width") == null))
					tableAttrs.put ("width", width);
				else {
					this.appendStyle ("width", inPixels ? width + "px" : width,
							tableAttrs);
					if (tableAttrs.get ("width") != null)
						tableAttrs.put ("width", width);
					if (this.app.isClosing ())
						tableAttrs.remove ("width");
				}
				// The stored width carries a "%" but never "px", so the next showDialog reads it
				// back through the same split.
				this.app.getStoreProperties ().setProperty ("tabledlgwidth", width);
			} else {
				tableAttrs.remove ("width");
				this.app.getStoreProperties ().setProperty ("tabledlgwidth", "");
			}
			// A null color only drops the stored default; a bgcolor already in the table map is
			// left as it was.
			if (this.bgColorButton.getColor () == null)
				this.app.getStoreProperties ().remove ("tabledlgbgcolornodlg");
			else {
				String encodedColor = (String)((EditorBean)this.getProperty ("bean"))
						.encode (ColorUtil.toHexString ((Color) this.bgColorButton.getColor ()));
				tableAttrs.put ("bgcolor", encodedColor);
				this.app.getStoreProperties ().setProperty ("tabledlgbgcolornodlg", encodedColor);
			}
			
			// The border color goes only into the style, as "border-color: " plus the encoded hex;
			// with no color nothing is stored or removed.
			if (this.borderColorButton.getColor () != null) {
				String encodedColor = (String)((EditorBean)this.getProperty ("bean")).encode 
						(ColorUtil.toHexString ((Color) this.borderColorButton.getColor ()));
				this.appendStyle ("border-color", 
						encodedColor, 
						tableAttrs);
				this.app.getStoreProperties ().setProperty ("tabledlgbordercolor", encodedColor);
			}

			if (this.cellPaddingSpinner.getValue ().toString ().trim ().length () > 0) {
				String text = (String)((EditorBean) this.getProperty ("bean")).encode 
						(this.cellPaddingSpinner.getValue ().toString ());
				tableAttrs.put ("cellpadding", text);
				this.app.getStoreProperties ().setProperty ("tabledlgcellpadding", text);
			} else {
				tableAttrs.remove ("cellpadding");
				this.app.getStoreProperties ().setProperty ("tabledlgcellpadding", "");
			}
			if (this.cellSpacingSpinner.getValue ().toString ().trim ().length () > 0) {
				String text = (String)((EditorBean) this.getProperty ("bean")).encode 
						(this.cellSpacingSpinner.getValue ().toString ());
				tableAttrs.put ("cellspacing", text);
				this.app.getStoreProperties ().setProperty ("tabledlgcellspacing", text);
			} else {
				tableAttrs.remove ("cellspacing");
				this.app.getStoreProperties ().setProperty ("tabledlgcellspacing", "");
			}
			// Index 0 maps to an empty string, which is still encoded, put and stored; align stays
			// null only when nothing is selected.
			String align = null;
			switch (this.alignBox.getSelectedIndex ()) {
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
			if (align != null) {
				String text = (String)((EditorBean) this.getProperty ("bean")).encode (align);
				tableAttrs.put ("align", text);
				this.app.getStoreProperties ().setProperty ("tabledlgalign", text);
			}

			// Hands the updated table map back to the caller under tableproperties.
			this.setProperty ("tableproperties", tableAttrs);

			// Set column and row text

			String colCountTemp = ((Integer) this.colCountSpinner.getValue ()).toString ();
			// Counts are stored as plain decimal strings, without encode, matching how they are
			// read raw above.
			this.setProperty ("colcount", colCountTemp);
			this.app.getStoreProperties ().setProperty ("tabledlgcolcount", colCountTemp);
			
			String rowCountTemp = ((Integer) this.rowCountSpinner.getValue ()).toString ();
			this.setProperty ("rowcount", rowCountTemp);
			this.app.getStoreProperties ().setProperty ("tabledlgrowcount", rowCountTemp);

			// The PC unit appends "%"; a pixel unit adds no suffix. Example: "40" with PC becomes
			// "40%", with PX it stays "40". Cell height below follows the same rule.
			if (this.cellWidthField.getText ().trim ().length () > 0) {
				cellWidthText = new String (this.cellWidthField.getText ()
						+ ((this.cellWidthUnitBox.getSelectedItem ().equals (
								((LangBase) this.getProperty ("langbase")).getString ("PC")) 
								? "%" : "")));
				cellWidthText = 
						(String)  ((EditorBean) this.getProperty ("bean")).encode (cellWidthText);
				cellAttrs.put ("width",cellWidthText);
				this.app.getStoreProperties ().setProperty ("tabledlgcellwidth", cellWidthText);
			} else {
				cellAttrs.remove ("width");
				this.app.getStoreProperties ().setProperty ("tabledlgcellwidth", "");
			}

			if (this.cellHeightField.getText ().trim ().length () > 0) {
				cellHeightText = new String (this.cellHeightField.getText ()
						+ ((this.cellHeightUnitBox.getSelectedItem ().equals (
								((LangBase) this.getProperty ("langbase")).getString ("PC")) 
								? "%" : "")));
				cellHeightText = 
						(String)  ((EditorBean) this.getProperty ("bean")).encode (cellHeightText);
				cellAttrs.put ("height", cellHeightText);
				this.app.getStoreProperties ().setProperty ("tabledlgcellheight", cellHeightText);
			} else {
				cellAttrs.remove ("height");
				this.app.getStoreProperties ().setProperty ("tabledlgcellheight", "");
			}
			
			// Index 0 (default) leaves valign null: the stored key becomes an empty string, but a
			// valign already in the cell map stays.
			String valign = null;
			switch (this.cellVAlignBox.getSelectedIndex ()) {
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
				cellVAlignText = (String) ((EditorBean) this.getProperty ("bean")).encode (valign);
				cellAttrs.put ("valign", cellVAlignText);
				this.app.getStoreProperties ().setProperty ("tabledlgcellvalign", cellVAlignText);

			}
			else 
				this.app.getStoreProperties ().setProperty ("tabledlgcellvalign", "");

			this.setProperty ("cellproperties", cellAttrs);

			// With the caption ticked, caption and captionalign bean properties are set,
			// captionalign being null for the default entry; unticked, both are set to null and
			// the stored keys removed.
			if (this.captionCheckBox.isSelected ()) {
				String captionText = this.captionField.getText ();
				this.setProperty ("caption", captionText);
				this.app.getStoreProperties ().setProperty ("tabledlgcaption", captionText);
				String captionAlignText = null;
				switch (this.captionAlignBox.getSelectedIndex ()) {
				case 1:
					captionAlignText = "left";
					break;
				case 2:
					captionAlignText = "right";
					break;
				case 3:
					captionAlignText = "top";
					break;
				case 4:
					captionAlignText = "bottom";
					break;
				}
				if (captionAlignText != null)
					this.app.getStoreProperties ().setProperty ("tabledlgcaptionalign", captionAlignText);
				else
					this.app.getStoreProperties ().setProperty ("tabledlgcaptionalign", "");
				this.setProperty ("captionalign", captionAlignText);
			}

			else {
				this.setProperty ("caption", null);
				this.setProperty ("captionalign", null);
				this.app.getStoreProperties ().remove ("tabledlgcaption");
				this.app.getStoreProperties ().remove ("tabledlgcaptionalign");
			}
			// The store is saved once, after all tabledlg keys are set.
			this.app.saveProperties ();
			// Section 508 result: header row and column counts from the panel's fixed rows and
			// columns, optional id arrays and an optional summary.
			Hashtable section508Attributes = new Hashtable ();
			section508Attributes.put ("rowheader", new Integer (
					this.section508Panel.getFixedRows ()));
			section508Attributes.put ("colheader", new Integer (
					this.section508Panel.getFixedCols ()));
			// getData returns a three-level array; ids[0] goes under 508rowid and ids[1] under
			// 508colid, each only when non-null.
			String[] ids[][] = this.section508Panel.getData ();
			if (ids != null) {
				if (ids[0] != null)
					section508Attributes.put ("508rowid", ids[0]);
				if (ids[1] != null)
					section508Attributes.put ("508colid", ids[1]);
			}
			if (this.section508Panel.getDescription () != null)
				section508Attributes.put ("summary", this.section508Panel
						.getDescription ());
			this.setProperty ("section508table", section508Attributes);

		}

		return this.confirmed;
	}

	/**
	 * Modal dialog that lays out the owner's controls and handles OK, Cancel and keys. Its
	 * constructor needs owner.app and both color buttons set, and it creates the row and column
	 * spinners and the style merger that showDialog uses later.
	 */
	static class EditorDialog extends JDialog implements ActionListener,
			KeyListener {

		JButton okButton, cancelButton;

		/**
		 * The TableDialog whose fields hold every control and the result flags.
		 */
		final TableDialog owner;
		
		/**
		 * Builds everything once: spinners, listeners, combo items, the tab layout, then pack.
		 * Combo items must exist before showDialog selects them by index.
		 */
		EditorDialog (final TableDialog owner, Frame frame, String title) {
			super (frame, title, true);

			this.owner = owner;

			this.okButton = null;
			this.cancelButton = null;

			this.owner.styleParser = new StyleMerger ();

			// Numeric spinners for size properties

			this.owner.rowCountSpinner = new JSpinner (new SpinnerNumberModel (0, 0, ((EditorSettings) owner.getProperty ("application"))
					.getMaxRows (), 1));

			// Both count spinners range from 0 to the application's maximum in steps of 1; 0 is
			// allowed by the model but validateInput rejects counts below 1.
			this.owner.colCountSpinner = new JSpinner (new SpinnerNumberModel (0, 0, ((EditorSettings) owner.getProperty ("application"))
					.getMaxCols (), 1));

			// The column spinner, and later the border, padding and spacing spinners, copy the row
			// spinner's preferred size so all spinners line up.
			this.owner.colCountSpinner.setPreferredSize (this.owner.rowCountSpinner
					.getPreferredSize ());

			// Listeners
			addWindowListener (new WindowAdapter () {
				// Closing the window disposes without touching confirmed, so showDialog returns
				// false.
				public void windowClosing (WindowEvent e) {
					dispose ();
				}
			});

			// This dialog listens for keys on itself, the buttons and nearly every control, so
			// Escape and Enter work wherever focus is.
			addKeyListener (this);

			// Labels are padded with three spaces on each side; actionPerformed trims both the
			// action command and the label before comparing.
			this.okButton = new JButton ("   "
					+ ((LangBase) owner.getProperty ("langbase")).getString ("BTN_OK")
					+ "   ");
			this.cancelButton = new JButton ("   "
					+ ((LangBase) owner.getProperty ("langbase"))
							.getString ("BTN_CANCEL") + "   ");

			this.okButton.addActionListener (this);
			this.cancelButton.addActionListener (this);

			this.okButton.addKeyListener (this);
			this.cancelButton.addKeyListener (this);

			this.owner.widthField.addKeyListener(this);

			this.owner.cellWidthUnitBox.addKeyListener(this);
			this.owner.cellHeightUnitBox.addKeyListener(this);
			this.owner.alignBox.addKeyListener(this);
			this.owner.widthUnitBox.addKeyListener(this);

			// The color buttons get their own key and mouse listeners instead of this dialog;
			// target 0 is the background button, 1 the border button.
			this.owner.bgColorButton.addKeyListener(new ColorKeyListener (
					this, this.owner.bgColorButton, 0)); 
			this.owner.borderColorButton.addKeyListener(new ColorKeyListener (
					this, this.owner.borderColorButton, 1)); 
			this.owner.cellWidthField.addKeyListener(this);
			this.owner.cellHeightField.addKeyListener(this);
			this.owner.rowCountSpinner.addKeyListener(this);
			this.owner.colCountSpinner.addKeyListener(this);
			this.owner.cellPaddingSpinner.addKeyListener(this);
			this.owner.cellSpacingSpinner.addKeyListener(this);

			this.owner.cellVAlignBox.addKeyListener(this);
			this.owner.captionCheckBox.addKeyListener(this);
			this.owner.captionField.addKeyListener(this);
			this.owner.captionAlignLabel.addKeyListener(this);
			this.owner.captionAlignBox.addKeyListener(this);

			// Keeps the caption field, label and alignment box enabled exactly while the check box
			// is ticked; showDialog sets the same states when it loads a caption.
			this.owner.captionCheckBox.addItemListener(new ItemListener () {
				public void itemStateChanged (ItemEvent e) {
					if (e.getStateChange () == ItemEvent.SELECTED){
						owner.captionField.setEnabled(true);
						owner.captionAlignLabel.setEnabled (true);
						owner.captionAlignBox.setEnabled (true);
					} else{
						owner.captionAlignLabel.setEnabled (false);
						owner.captionField.setEnabled(false);
						owner.captionAlignBox.setEnabled (false);
					}
				}
			});

			this.owner.bgColorButton.addMouseListener (new ColorMouseListener(this, 
					this.owner.bgColorButton, 0));
			this.owner.borderColorButton.addMouseListener (new ColorMouseListener(this, 
					this.owner.borderColorButton, 1));

			// Populate unit ComboBoxes and other boxes
			
			if (this.owner.app.getCellHAlign ().length () > 0) {
				// getCellHAlign selects the width units: "percent" adds only PC, any other
				// non-empty value only PX, and an empty value both, PC first. Index 0 is then
				// selected, so the first unit is the default.
				if (this.owner.app.getCellHAlign ().equals ("percent")) {
					this.owner.widthUnitBox.addItem (((LangBase) this.owner.getProperty ("langbase"))
							.getString ("PC"));
					this.owner.cellWidthUnitBox.addItem (((LangBase) this.owner.getProperty ("langbase"))
							.getString ("PC"));
				} else {
					this.owner.widthUnitBox.addItem (((LangBase) this.owner.getProperty ("langbase"))
							.getString ("PX"));
					this.owner.cellWidthUnitBox.addItem (((LangBase) this.owner.getProperty ("langbase"))
							.getString ("PX"));
				}
			} else {
				this.owner.widthUnitBox.addItem (((LangBase) this.owner.getProperty ("langbase"))
						.getString ("PC"));
				this.owner.widthUnitBox.addItem (((LangBase) this.owner.getProperty ("langbase"))
						.getString ("PX"));
				this.owner.cellWidthUnitBox.addItem (((LangBase) this.owner.getProperty ("langbase"))
						.getString ("PC"));
				this.owner.cellWidthUnitBox.addItem (((LangBase) this.owner.getProperty ("langbase"))
						.getString ("PX"));
			}
			this.owner.widthUnitBox.setSelectedIndex (0);
			this.owner.cellWidthUnitBox.setSelectedIndex (0);

			// Cell height units follow the same rule, driven by getCellClass.
			if (this.owner.app.getCellClass ().length () > 0) {
				if (this.owner.app.getCellClass ().equals ("percent")) {
					this.owner.cellHeightUnitBox.addItem (((LangBase) this.owner.getProperty ("langbase"))
							.getString ("PC"));
				} else {
					this.owner.cellHeightUnitBox.addItem (((LangBase) this.owner.getProperty ("langbase"))
							.getString ("PX"));
				}
			} else {
				this.owner.cellHeightUnitBox.addItem (((LangBase) this.owner.getProperty ("langbase"))
						.getString ("PC"));
				this.owner.cellHeightUnitBox.addItem (((LangBase) this.owner.getProperty ("langbase"))
						.getString ("PX"));
			}
			this.owner.cellHeightUnitBox.setSelectedIndex (0);


			// Item order fixes the indexes used by showDialog, saveToAttributes and
			// loadFromAttributes: 0 default, 1 left, 2 center, 3 right.
			this.owner.alignBox.addItem(((LangBase) this.owner.getProperty ("langbase")).getString ("DFL"));
			this.owner.alignBox.addItem (((LangBase) this.owner.getProperty ("langbase")).getString ("LFT"));
			this.owner.alignBox.addItem (((LangBase) this.owner.getProperty ("langbase")).getString ("CTR"));
			this.owner.alignBox.addItem (((LangBase) this.owner.getProperty ("langbase")).getString ("RGT"));
			this.owner.alignBox.setSelectedIndex (0);



			// Order gives 0 default, 1 top, 2 middle, 3 bottom, 4 baseline.
			this.owner.cellVAlignBox.addItem (((LangBase) this.owner.getProperty ("langbase")).getString ("DFL"));
			this.owner.cellVAlignBox.addItem (((LangBase) this.owner.getProperty ("langbase")).getString ("TOP"));
			this.owner.cellVAlignBox.addItem (((LangBase) this.owner.getProperty ("langbase")).getString ("MDL"));
			this.owner.cellVAlignBox.addItem (((LangBase) this.owner.getProperty ("langbase")).getString ("BTM"));
			this.owner.cellVAlignBox.addItem (((LangBase) this.owner.getProperty ("langbase")).getString ("BLN"));
			this.owner.cellVAlignBox.setSelectedIndex (0);

			// Order gives 0 default, 1 left, 2 right, 3 top, 4 bottom, matching the caption switch
			// in showDialog.
			this.owner.captionAlignBox.addItem (((LangBase) this.owner.getProperty ("langbase")).getString ("DFL"));
			this.owner.captionAlignBox.addItem (((LangBase) this.owner.getProperty ("langbase")).getString ("LFT"));
			this.owner.captionAlignBox.addItem (((LangBase) this.owner.getProperty ("langbase")).getString ("RGT"));
			this.owner.captionAlignBox.addItem (((LangBase) this.owner.getProperty ("langbase")).getString ("TOP"));
			this.owner.captionAlignBox.addItem (((LangBase) this.owner.getProperty ("langbase")).getString ("BTM"));
			this.owner.captionAlignBox.setSelectedIndex (0);

			// Create dialog structure
			
			this.getContentPane ().setLayout (new BorderLayout ());

			// Dialog Layout and population

			this.owner.advancedEnabled = ((EditorSettings) owner.getProperty ("application")).isSpellOnLoad ();
			// If the advanced layout throws, the message and stack trace are printed and the
			// standard layout builds the tabs again.
			if (this.owner.advancedEnabled)
				try {
					layoutAdvanced ();
				} catch (Exception e) {
					System.out.println ("DTD is null, cannot create AdvanceDialog");
					e.printStackTrace ();
					layoutStandard ();
				}

			else
				layoutStandard ();

			// pack sizes the dialog from the preferred sizes set above; resizing is then switched
			// off.
			this.pack ();
			this.setResizable (false);
		}
		
		/**
		 * Standard and Section 508 tabs in the center, buttons at the bottom; advancedPanel stays
		 * null, which the OK and tab handlers check.
		 */
		private void layoutStandard () {
			// Dialog without the advanced tab
			
			JTabbedPane standardDialog = this.createTabbedPane ();
			this.getContentPane().add(standardDialog,
					BorderLayout.CENTER);
			
			JPanel buttonPanel = this.createButtonPanel ();

			this.getContentPane ().add (buttonPanel, BorderLayout.SOUTH);
		}
		
		/**
		 * Adds the advanced AttributePanel as tab index 2 after the two tabs made by
		 * createTabbedPane; the panel's final preferred size is 250 by 100.
		 */
		private void layoutAdvanced () {
			// Dialog with the advanced tab
			
			JTabbedPane tabbedPane = this.createTabbedPane ();

			// Stores the bean's table map in the owner so the AttributePanel and the save and load
			// methods work on the same map.
			this.owner.tableAttributes = (Hashtable) owner.getProperty ("tableattributes");
			this.owner.advancedPanel = new AttributePanel (
					this.owner.app,
					this.owner.tableAttributes, "table");

			this.owner.tabbedPane.addTab (((LangBase) owner.getProperty ("langbase"))
					.getString ("ADV_PNL"), this.owner.advancedPanel);
			this.owner.advancedPanel.setPreferredSize (this.owner.standardPanel
							.getPreferredSize ());

			// Put the entire dialog together
			
			this.getContentPane ().add (tabbedPane, BorderLayout.CENTER);

			JPanel buttonPanel = this.createButtonPanel ();

			this.getContentPane ().add (buttonPanel, BorderLayout.SOUTH);			
			
			Dimension dlgSize = new Dimension (250,
					100);

			this.owner.advancedPanel.setPreferredSize (dlgSize);
			this.owner.advancedPanel.addKeyListener (this);

		}
		
		/**
		 * Creates the standard and Section 508 panels, puts them in a new tabbed pane with tabs at
		 * the bottom at indexes 0 and 1, and keeps the pane in the owner.
		 */
		JTabbedPane createTabbedPane () {
			// Populate Tabs
			
			JPanel standardPanel = this.createStandardPanel ();

			// Create JTabbedPane and add content
			this.owner.tabbedPane = new JTabbedPane (JTabbedPane.BOTTOM);

			// 508
			this.owner.section508Panel = new SpreadsheetPanel (this.owner.app, 0, 0);
			// Sized later by resize when its tab is selected.
			this.owner.section508Panel.setPreferredSize (new Dimension (250,
					100));

			this.owner.tabbedPane.addTab (
					((LangBase) this.owner.getProperty ("langbase")).getString ("STD_PNL"),
					standardPanel);
			this.owner.tabbedPane.addTab (
					((LangBase) this.owner.getProperty ("langbase")).getString ("PNL508"),
					this.owner.section508Panel);

			// keeps the tabs in sync when the selected tab changes
			this.owner.tabbedPane.addChangeListener (new TabChangeListener (this));

			this.owner.tabbedPane.addKeyListener (this);

			// The table width field gets focus first when the dialog opens.
			this.setFocusTraversalPolicy (new LayoutFocusTraversalPolicy () {
				public Component getDefaultComponent (Container focus) {
					return owner.widthField;
				}
			});

			return this.owner.tabbedPane;
		}
		
		/**
		 * Lays the controls out in a GridBagLayout, one row per setting: a label cell, then the
		 * control in a cell that ends the row with REMAINDER. Bold labels head each section and
		 * FillerPanel rows separate them.
		 */
		JPanel createStandardPanel () {

			this.owner.standardPanel = new JPanel (); 

			// Layout the standard panel
			// Create and populate Row Columns

			GridBagLayout stdPanelGridBagLayout = new GridBagLayout ();
			// One constraints object is reused for every component, so each setting stays in force
			// until changed; weighty, for instance, becomes 1.0 below and stays 1.0 for all later
			// rows.
			GridBagConstraints c = new GridBagConstraints ();
			this.owner.standardPanel.setLayout (stdPanelGridBagLayout);

			JLabel label = new JLabel (((LangBase) this.owner.getProperty ("langbase"))
					.getString ("RCC"));

			label.setFont (new Font ("Dialog", Font.BOLD, 12));
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.insets = new Insets (0, 3, 0, 0);
			c.weightx = 1.0;
			c.anchor = GridBagConstraints.NORTHWEST;
			stdPanelGridBagLayout.setConstraints (label, c);
			this.owner.standardPanel.add (label);

			label = new JLabel (((LangBase) this.owner.getProperty ("langbase")).getString ("RC"));
			c.insets = new Insets (1, 3, 1, 0);
			c.anchor = GridBagConstraints.WEST;
			c.weightx = 0.0;
			c.gridwidth = 1;
			stdPanelGridBagLayout.setConstraints (label, c);

			this.owner.standardPanel.add (label);

			c.weightx = 0.0;
			c.weighty = 1.0;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.fill = GridBagConstraints.BOTH;


			// Spinners sit in a left-aligned FlowLayout panel without gaps, so they keep their
			// preferred width while the cell stretches.
			JPanel p = new JPanel (new FlowLayout (FlowLayout.LEFT));
			((FlowLayout) p.getLayout ()).setVgap (0);
			((FlowLayout) p.getLayout ()).setHgap (0);
			p.add (this.owner.rowCountSpinner);
			stdPanelGridBagLayout.setConstraints (p, c);

			this.owner.standardPanel.add (p);

			label = new JLabel (((LangBase) this.owner.getProperty ("langbase")).getString ("CC"));
			c.weightx = 0.0;

			c.insets = new Insets (1, 3, 3, 0);
			c.gridwidth = 1;
			stdPanelGridBagLayout.setConstraints (label, c);
			this.owner.standardPanel.add (label);

			c.gridwidth = GridBagConstraints.REMAINDER;
			p = new JPanel (new FlowLayout (FlowLayout.LEFT));
			((FlowLayout) p.getLayout ()).setVgap (0);
			((FlowLayout) p.getLayout ()).setHgap (0);
			p.add (this.owner.colCountSpinner);
			stdPanelGridBagLayout.setConstraints (p, c);
			this.owner.standardPanel.add (p);

			// Filler Panel

			c.insets = new Insets (0, 0, 0, 0);
			FillerPanel f = new FillerPanel ();
			c.fill = GridBagConstraints.BOTH;
			stdPanelGridBagLayout.setConstraints (f, c);
			this.owner.standardPanel.add (f);

			// Create and populate Table Properties
			
			// Table width
			
			c.fill = GridBagConstraints.NONE;
			label = new JLabel (((LangBase) this.owner.getProperty ("langbase")).getString ("TPT"));
			label.setFont (new Font ("Dialog", Font.BOLD, 12));
			c.insets = new Insets (1, 3, 0, 0);
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weightx = 0.0;
			stdPanelGridBagLayout.setConstraints (label, c);
			this.owner.standardPanel.add (label);


			label = new JLabel (((LangBase) this.owner.getProperty ("langbase")).getString ("TW"));
			c.insets = new Insets (0, 3, 1, 0);
			c.weightx = 0.0;
			c.gridwidth = 1;
			stdPanelGridBagLayout.setConstraints (label, c);
			this.owner.standardPanel.add (label);
			c.weightx = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets (0, 3, 1, 2);
			c.anchor = GridBagConstraints.WEST;
			stdPanelGridBagLayout.setConstraints (this.owner.widthField, c);
			this.owner.standardPanel.add (this.owner.widthField);

			c.gridwidth = GridBagConstraints.REMAINDER;
			c.anchor = GridBagConstraints.WEST;
			c.weightx = 0.0;
			stdPanelGridBagLayout.setConstraints (this.owner.widthUnitBox, c);
			this.owner.standardPanel.add (this.owner.widthUnitBox);

			label = new JLabel (((LangBase) this.owner.getProperty ("langbase")).getString ("TB"));
			c.insets = new Insets (1, 3, 3, 0);
			c.weightx = 0.0;
			c.gridwidth = 1;
			stdPanelGridBagLayout.setConstraints (label, c);
			this.owner.standardPanel.add (label);

			c.weightx = 1.0;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.BOTH;
			c.gridwidth = GridBagConstraints.REMAINDER;
			p = new JPanel (new FlowLayout (FlowLayout.LEFT));
			((FlowLayout) p.getLayout ()).setVgap (0);
			((FlowLayout) p.getLayout ()).setHgap (0);
			// Copies the column spinner's preferred size, so that spinner must exist first; the
			// EditorDialog constructor creates it before any layout runs.
			this.owner.borderSpinner.setPreferredSize (this.owner.colCountSpinner.getPreferredSize ());
			p.add (this.owner.borderSpinner);

			stdPanelGridBagLayout.setConstraints (p, c);
			this.owner.standardPanel.add (p);

			label = new JLabel (((LangBase) this.owner.getProperty ("langbase")).getString ("TA"));
			c.insets = new Insets (0, 3, 1, 0);
			c.weightx = 0.0;
			c.gridwidth = 1;
			stdPanelGridBagLayout.setConstraints (label, c);
			this.owner.standardPanel.add (label);

			c.weightx = 1.0;
			c.fill = GridBagConstraints.BOTH;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.insets = new Insets (0, 3, 1, 2);
			stdPanelGridBagLayout.setConstraints (this.owner.alignBox, c);
			this.owner.standardPanel.add (this.owner.alignBox);

			// Filler Panel

			c.insets = new Insets (0, 0, 0, 0);
			f = new FillerPanel ();
			c.fill = GridBagConstraints.BOTH;
			stdPanelGridBagLayout.setConstraints (f, c);
			this.owner.standardPanel.add (f);
			c.fill = GridBagConstraints.NONE;

			// Create and populate Cell Layout

			label = new JLabel (((LangBase) this.owner.getProperty ("langbase")).getString ("IRCP"));
			label.setFont (new Font ("Dialog", Font.BOLD, 12));
			c.insets = new Insets (1, 3, 0, 0);
			c.weightx = 0.0;
			stdPanelGridBagLayout.setConstraints (label, c);
			this.owner.standardPanel.add (label);

			// Cell Width

			label = new JLabel (((LangBase) this.owner.getProperty ("langbase")).getString ("CW"));
			c.insets = new Insets (0, 3, 1, 0);
			c.weightx = 0.0;
			c.gridwidth = 1;
			stdPanelGridBagLayout.setConstraints (label, c);
			this.owner.standardPanel.add (label);

			c.weightx = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets (0, 3, 1, 2);
			stdPanelGridBagLayout.setConstraints (this.owner.cellWidthField, c);
			this.owner.standardPanel.add (this.owner.cellWidthField);

			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weightx = 0.0;
			stdPanelGridBagLayout.setConstraints (this.owner.cellWidthUnitBox, c);
			this.owner.standardPanel.add (this.owner.cellWidthUnitBox);
			
			// Cell Height

			label = new JLabel (((LangBase) this.owner.getProperty ("langbase")).getString ("RH"));
			c.insets = new Insets (1, 3, 3, 0);
			c.weightx = 0.0;
			c.gridwidth = 1;
			stdPanelGridBagLayout.setConstraints (label, c);
			this.owner.standardPanel.add (label);

			c.weightx = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets (2, 3, 3, 2);
			stdPanelGridBagLayout.setConstraints (this.owner.cellHeightField, c);
			this.owner.standardPanel.add (this.owner.cellHeightField);

			c.weightx = 0.0;
			c.gridwidth = GridBagConstraints.REMAINDER;
			stdPanelGridBagLayout.setConstraints (this.owner.cellHeightUnitBox, c);
			this.owner.standardPanel.add (this.owner.cellHeightUnitBox);

			// Filler Panel

			c.insets = new Insets (0, 0, 0, 0);
			f = new FillerPanel ();
			c.fill = GridBagConstraints.BOTH;
			stdPanelGridBagLayout.setConstraints (f, c);
			this.owner.standardPanel.add (f);
			c.fill = GridBagConstraints.NONE;

			// Create and populate Cell Padding

			label = new JLabel (((LangBase) this.owner.getProperty ("langbase")).getString ("CETL"));
			label.setFont (new Font ("Dialog", Font.BOLD, 12));
			c.insets = new Insets (1, 3, 0, 0);
			c.weightx = 0.0;
			stdPanelGridBagLayout.setConstraints (label, c);
			this.owner.standardPanel.add (label);

			// Cell Padding

			label = new JLabel (((LangBase) this.owner.getProperty ("langbase")).getString ("CP"));
			c.insets = new Insets (0, 3, 1, 0);
			c.weightx = 0.0;
			c.gridwidth = 1;
			stdPanelGridBagLayout.setConstraints (label, c);
			this.owner.standardPanel.add (label);

			c.weightx = 1.0;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.BOTH;
			c.gridwidth = GridBagConstraints.REMAINDER;
			p = new JPanel (new FlowLayout (FlowLayout.LEFT));
			((FlowLayout) p.getLayout ()).setVgap (0);
			((FlowLayout) p.getLayout ()).setHgap (0);
			this.owner.cellPaddingSpinner.setPreferredSize (this.owner.colCountSpinner.getPreferredSize ());
			p.add (this.owner.cellPaddingSpinner);
			stdPanelGridBagLayout.setConstraints (p, c);
			this.owner.standardPanel.add (p);
			
			// Cell Spacing

			label = new JLabel (((LangBase) this.owner.getProperty ("langbase")).getString ("CS"));
			c.insets = new Insets (1, 3, 2, 0);
			c.weightx = 0.0;
			c.gridwidth = 1;
			stdPanelGridBagLayout.setConstraints (label, c);
			this.owner.standardPanel.add (label);

			c.weightx = 1.0;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.BOTH;
			c.gridwidth = GridBagConstraints.REMAINDER;
			p = new JPanel (new FlowLayout (FlowLayout.LEFT));
			((FlowLayout) p.getLayout ()).setVgap (0);
			((FlowLayout) p.getLayout ()).setHgap (0);
			this.owner.cellSpacingSpinner.setPreferredSize (this.owner.colCountSpinner.getPreferredSize ());
			p.add (this.owner.cellSpacingSpinner);
			stdPanelGridBagLayout.setConstraints (p, c);
			this.owner.standardPanel.add (p);

			// Cell Vertical Alignment

			label = new JLabel (((LangBase) this.owner.getProperty ("langbase")).getString ("TVAL"));
			c.insets = new Insets (1, 3, 2, 0);
			c.weightx = 0.0;
			c.gridwidth = 1;
			stdPanelGridBagLayout.setConstraints (label, c);
			this.owner.standardPanel.add (label);

			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weightx = 0.0;
			stdPanelGridBagLayout.setConstraints (this.owner.cellVAlignBox, c);
			this.owner.standardPanel.add (this.owner.cellVAlignBox);

			// Filler Panel

			c.insets = new Insets (0, 0, 0, 0);
			f = new FillerPanel ();
			c.fill = GridBagConstraints.BOTH;
			stdPanelGridBagLayout.setConstraints (f, c);
			this.owner.standardPanel.add (f);
			c.fill = GridBagConstraints.NONE;

			// Create and populate Colours
			
			label = new JLabel (((LangBase) this.owner.getProperty ("langbase")).getString ("COTL"));
			label.setFont (new Font ("Dialog", Font.BOLD, 12));
			c.insets = new Insets (1, 3, 0, 0);
			c.weightx = 0.0;
			stdPanelGridBagLayout.setConstraints (label, c);
			this.owner.standardPanel.add (label);

			// Background
			c.gridwidth = 1;
			c.weightx = 0.0;
			label = new JLabel (((LangBase) this.owner.getProperty ("langbase")).getString ("TABGCL"));
			c.insets = new Insets (3, 3, 3, 0);
			stdPanelGridBagLayout.setConstraints (label, c);
			this.owner.standardPanel.add (label);

			c.weightx = 1.0;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.BOTH;
			c.gridwidth = GridBagConstraints.REMAINDER;
			p = new JPanel (new FlowLayout (FlowLayout.LEFT));
			((FlowLayout) p.getLayout ()).setVgap (0);
			((FlowLayout) p.getLayout ()).setHgap (0);
			p.add (this.owner.bgColorButton);
			stdPanelGridBagLayout.setConstraints (p, c);
			this.owner.standardPanel.add (p);

			// Border

			c.gridwidth = 1;
			c.weightx = 0.0;
			label = new JLabel (((LangBase) this.owner.getProperty ("langbase")).getString ("TABBORDERCOLOR"));
			c.insets = new Insets (3, 3, 3, 0);
			stdPanelGridBagLayout.setConstraints (label, c);
			this.owner.standardPanel.add (label);

			c.weightx = 1.0;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.BOTH;
			c.gridwidth = GridBagConstraints.REMAINDER;
			p = new JPanel (new FlowLayout (FlowLayout.LEFT));
			((FlowLayout) p.getLayout ()).setVgap (0);
			((FlowLayout) p.getLayout ()).setHgap (0);
			p.add (this.owner.borderColorButton);
			stdPanelGridBagLayout.setConstraints (p, c);
			this.owner.standardPanel.add (p);

			// Filler Panel

			c.insets = new Insets (0, 0, 0, 0);
			f = new FillerPanel ();
			c.fill = GridBagConstraints.BOTH;
			c.gridwidth = GridBagConstraints.REMAINDER;
			stdPanelGridBagLayout.setConstraints (f, c);
			this.owner.standardPanel.add (f);

			// Create and populate Caption
			
			c.fill = GridBagConstraints.NONE;
			this.owner.captionCheckBox.setText (((LangBase) this.owner.getProperty ("langbase")).getString ("TCAPTION"));
			c.insets = new Insets (3, 3, 3, 0);
			c.gridwidth = 1;
			stdPanelGridBagLayout.setConstraints (this.owner.captionCheckBox, c);
			this.owner.standardPanel.add (this.owner.captionCheckBox);
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.insets = new Insets (3, 4, 3, 0);

			stdPanelGridBagLayout.setConstraints (this.owner.captionField, c);
			this.owner.standardPanel.add (this.owner.captionField);

			// A new label replaces the one created with the owner; the caption check box listener
			// and showDialog read owner.captionAlignLabel when they run, so they reach this label.
			this.owner.captionAlignLabel = new JLabel (((LangBase) this.owner.getProperty ("langbase"))
					.getString ("TCAPTIONALIGN"));

			c.insets = new Insets (0, 3, 1, 1);
			c.gridwidth = 1;
			c.fill = GridBagConstraints.NONE;
			stdPanelGridBagLayout.setConstraints (this.owner.captionAlignLabel, c);
			this.owner.standardPanel.add (this.owner.captionAlignLabel);

			// gridx 1 puts the alignment box in the second column, under the caption field,
			// instead of after the previous cell.
			c.gridx = 1;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets (0, 4, 3, 0);
			stdPanelGridBagLayout.setConstraints (this.owner.captionAlignBox, c);
			this.owner.standardPanel.add (this.owner.captionAlignBox);

			return this.owner.standardPanel;
		}

		/**
		 * OK and Cancel centered in one row.
		 */
		JPanel createButtonPanel () {

			// Create and populate buttons panel

			JPanel p = new JPanel ();
			p.setLayout (new FlowLayout (FlowLayout.CENTER));
			p.add (this.okButton);
			p.add (this.cancelButton);

			return p;
		}

		/**
		 * Handles the OK and Cancel buttons; Cancel just disposes, leaving confirmed false.
		 */
		public void actionPerformed (ActionEvent e) {
			// A JButton's action command defaults to its text; both sides are trimmed and compared
			// ignoring case, so the padding does not matter.
			String command = new String (e.getActionCommand ()).trim ();
			String okTemp = new String (((LangBase) this.owner.getProperty ("langbase")).getString ("BTN_OK"));
			String cancelTemp = new String (((LangBase) this.owner.getProperty ("langbase"))
					.getString ("BTN_CANCEL"));

			String ok;
			String cancel;
			ok = okTemp.trim ();
			cancel = cancelTemp.trim ();

			// If an advanced panel exists and a tab other than standard is selected, its edits are
			// committed and copied into the controls, because showDialog reads only the controls.
			if (command.equalsIgnoreCase (ok)) {
				// Save values from AttributePanel if not on standard tab

				if (this.owner.advancedPanel != null && 
						this.owner.tabbedPane != null &&
						this.owner.tabbedPane.getSelectedIndex () != 0) {
					this.owner.advancedPanel.stopEditing ();
					this.loadFromAttributes ();
				}
				// The 508 grid's pending cell edit is committed before validation so checkIds sees
				// it.
				if (this.owner.section508Panel != null)
					this.owner.section508Panel.stopEditing ();
				// On failure the error has been shown, the dialog stays open and confirmed stays
				// false.
				if (this.validateInput ()) {
					this.owner.confirmed = true;
					this.dispose ();
				}
				// Stores the chooser's custom colors under tabledlgbgcolor and saves the store,
				// whether or not validation passed; any exception, such as while colorChooser is
				// still null, is ignored.
				try {
					this.owner.app.getStoreProperties ().setProperty ("tabledlgbgcolor",
							((ColorChooser) this.owner.colorChooser).toRgbString (((ColorChooser) this.owner.colorChooser).customColors));
					this.owner.app.saveProperties ();
				} catch (Exception exception) {
				}
			} else if (command.equalsIgnoreCase (cancel)) {
				this.dispose ();
			}
		}

		/**
		 * Escape closes without confirming. Enter on the Cancel button closes too; Enter on any
		 * other listened component repeats the OK steps of actionPerformed.
		 */
		public void keyPressed (KeyEvent e) {

			if (e.getKeyCode () == KeyEvent.VK_ESCAPE)
				this.dispose ();

			else if (e.getKeyCode () == KeyEvent.VK_ENTER)
				if (e.getComponent ().equals (this.cancelButton))
					this.dispose ();
				else {

					if (this.owner.advancedPanel != null && 
						this.owner.tabbedPane != null &&
						this.owner.tabbedPane.getSelectedIndex () != 
							0) {
						this.owner.advancedPanel.stopEditing ();
						this.loadFromAttributes ();
					}

					if (this.owner.section508Panel != null)
						this.owner.section508Panel.stopEditing ();

					if (this.validateInput ()) {
						this.owner.confirmed = true;
						this.dispose ();
					}

					try {
						this.owner.app.getStoreProperties ().setProperty (
								"tabledlgbgcolor",
								((ColorChooser) this.owner.colorChooser)
										.toRgbString (((ColorChooser) this.owner.colorChooser).customColors));
						this.owner.app.saveProperties ();
					} catch (Exception exception) {
					}
				}
		}

		public void keyReleased (KeyEvent e) {
		}

		public void keyTyped (KeyEvent e) {
		}

		// Builds the style attribute from the border color and width controls,
		// merged into any existing style
		String buildStyle () {

			// Reads the current style from tableAttributes, which is set only on the advanced
			// path.
			String style = (String) this.owner.tableAttributes.get ("style");

			Map styleMap = null;
			if (style != null) {
				styleMap = this.owner.styleParser.parseStyle (style);
			}

			// Example: a border color and width "50" with PC, while the style already has a width,
			// give "border-color : " plus the hex value, then "; width: 50%; ".
			StringBuffer styleString = new StringBuffer ();
			if (this.owner.borderColorButton.getColor () != null) {
				styleString.append ("border-color : ");
				styleString.append (ColorUtil.toHexString ((Color) this.owner.borderColorButton
						.getColor ()));
				styleString.append ("; ");
			}

			// Width goes into the style only while closing or when the style already has a width;
			// an empty field then drops the width attribute.
			if (this.owner.app.isClosing () ||
					(styleMap != null
					&& styleMap.get ("width") != null)) {

				if (!this.owner.widthField.getText ().equalsIgnoreCase (
						"")) {
					styleString.append ("width: ");

					if (this.owner.widthUnitBox.getSelectedItem ().equals (
							((LangBase) this.owner.getProperty ("langbase")).getString ("PC")))
						styleString.append (this.owner.widthField.getText ()
								+ "%" + "; ");
					else
						styleString.append (this.owner.widthField.getText ()
								+ "px; ");
					if (this.owner.app.isClosing ())
						this.owner.tableAttributes.remove ("width");
				} else
					this.owner.tableAttributes.remove ("width");
			}
			// Null means nothing to add, and saveToAttributes then leaves the style entry
			// untouched.
			if (styleString.toString ().trim ().length () == 0)
				return null;

			// With no prior style the new declarations are used as they are; otherwise mergeStyle
			// combines them with the old style.
			if (style == null || style.trim ().length () == 0)
				return styleString.toString ();

			return this.owner.styleParser.mergeStyle (style, styleString
					.toString ());
		}

		/**
		 * Copies the standard controls into tableAttributes before the advanced tab shows them.
		 * Unlike the OK path of showDialog, values are not encoded and nothing goes to the
		 * application's store.
		 */
		void saveToAttributes () {

			// Returns at once when no table map was set, as in the standard-only layout.
			if (this.owner.tableAttributes == null) {
				return;
			}
			String border;

			// Style

			String style = this.buildStyle ();

			// Only a non-null style is written; a background color is added when set and not
			// removed when cleared.
			if (style != null) {
				this.owner.tableAttributes.put ("style", style);

			}

			// Background Color

			if (this.owner.bgColorButton.getColor () != null) {
				String color = ColorUtil
						.toHexString ((Color) this.owner.bgColorButton.getColor ());
				this.owner.tableAttributes.put ("bgcolor", color);

			}

			// Spacing

			if (!this.owner.cellSpacingSpinner.getValue ().toString ().equals (
					""))
				this.owner.tableAttributes.put ("cellspacing",
						this.owner.cellSpacingSpinner.getValue ().toString ());
			else
				this.owner.tableAttributes.remove ("cellspacing");

			// Padding

			if (!this.owner.cellPaddingSpinner.getValue ().toString ().equals (
					""))
				this.owner.tableAttributes.put ("cellpadding",
						this.owner.cellPaddingSpinner.getValue ().toString ());
			else
				this.owner.tableAttributes.remove ("cellpadding");

			// Border 

			if (!this.owner.borderSpinner.getValue ().toString ().equals (""))
				this.owner.tableAttributes.put ("border",
						this.owner.borderSpinner.getValue ().toString ());
			else
				this.owner.tableAttributes.remove ("border");

			// Width

			if (this.owner.tableAttributes.get ("width") != null &&
					!this.owner.widthField.getText ().equalsIgnoreCase (
							"")) {

				// Reached only when a width attribute already exists and the field has text; PC
				// appends "%", e.g. "50%", while pixels keep the bare number. Otherwise the width
				// lives only in the style built above.
				if (this.owner.widthUnitBox.getSelectedItem ().equals (
						((LangBase) this.owner.getProperty ("langbase")).getString ("PC"))) {
					border = this.owner.widthField.getText () + "%";
					this.owner.tableAttributes.put ("width", border);
				} else {
					border = this.owner.widthField.getText ();
					this.owner.tableAttributes.put ("width", border);
				}
			}

			String align = null;

			switch (this.owner.alignBox.getSelectedIndex ()) {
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

			// Index 0 stores an empty align string.
			this.owner.tableAttributes.put ("align", align);
		}

		/**
		 * Reverse of saveToAttributes: refreshes the standard controls from tableAttributes after
		 * the advanced panel may have changed it. Returns at once when no table map exists.
		 */
		void loadFromAttributes () {

			if (this.owner.tableAttributes == null) {
				return;
			}

			String tmp = null;
			Object oldValue = null;

			// width

			tmp = (String) this.owner.tableAttributes.get ("width");

			if (tmp != null) {
				this.owner.widthUnitBox.setEditable (true);

				if (((String) this.owner.tableAttributes.get ("width"))
						.indexOf ("%") == -1) {
					this.owner.widthUnitBox.setSelectedItem (((LangBase) this.owner.getProperty ("langbase"))
							.getString ("PX"));
					String tmpWidth =
							(String) this.owner.tableAttributes.get("width");
					// Cuts at the first "px" in the trimmed, lower-cased text, e.g. "120PX" gives
					// "120".
					int indx = tmpWidth.trim ().toLowerCase ().indexOf ("px");
					if (indx != -1)
						tmpWidth = tmpWidth.substring (0, indx);
					this.owner.widthField.setText (tmpWidth);
				} else {
					this.owner.widthUnitBox.setSelectedItem (((LangBase) this.owner.getProperty ("langbase"))
							.getString ("PC"));
					// Drops the last character, so "50%" becomes "50".
					this.owner.widthField.setText (tmp.substring (0,
							tmp.length () - 1));
				}
				this.owner.widthUnitBox.setEditable (false);
			} else
				this.owner.widthField.setText ("");

			// border

			tmp = (String) this.owner.tableAttributes.get ("border");
			if (tmp != null) {
				try {
					// The previous value is kept so a value outside the spinner list can be
					// undone; the error dialog then reports it. Spacing and padding below work the
					// same way.
					oldValue = this.owner.borderSpinner.getValue ();
					this.owner.borderSpinner.setValue (tmp);
				} catch (IllegalArgumentException e) {
					e.printStackTrace ();
					this.owner.borderSpinner.setValue (oldValue);
					this.showValueError ();
				}
			} else
				this.owner.borderSpinner.setValue ("");

			// spacing

			tmp = (String) this.owner.tableAttributes.get ("cellspacing");
			if (tmp != null) {
				try {
					oldValue = this.owner.cellSpacingSpinner.getValue ();
					this.owner.cellSpacingSpinner.setValue (tmp);
				} catch (IllegalArgumentException e) {
					this.owner.cellSpacingSpinner.setValue (oldValue);
					e.printStackTrace ();
					this.showValueError ();
				}
			} else
				this.owner.cellSpacingSpinner.setValue ("");

			// padding

			tmp = (String) this.owner.tableAttributes.get ("cellpadding");
			if (tmp != null) {
				try {
					oldValue = this.owner.cellPaddingSpinner.getValue ();
					this.owner.cellPaddingSpinner.setValue (tmp);
				} catch (IllegalArgumentException e) {
					this.owner.cellPaddingSpinner.setValue (oldValue);
					e.printStackTrace ();
					this.showValueError ();
				}
			} else
				this.owner.cellPaddingSpinner.setValue ("");

			// align

			tmp = (String) this.owner.tableAttributes.get ("align");
			if (tmp != null) {
				if (tmp.equals ("left"))
					this.owner.alignBox.setSelectedIndex (1);
				else if (tmp.equals ("center"))
					this.owner.alignBox.setSelectedIndex (2);
				else if (tmp.equals ("right"))
					this.owner.alignBox.setSelectedIndex (3);
			} else
				this.owner.alignBox.setSelectedIndex (0);

			// background colour

			if (this.owner.tableAttributes.get ("bgcolor") != null) {

				// bgcolor is parsed with ColorUtil.parseColor; an absent entry clears the button.
				Color color = ColorUtil
						.parseColor ((String) this.owner.tableAttributes.get ("bgcolor"));
				this.owner.bgColorButton.setColor (color);
			} else
				this.owner.bgColorButton.setColor ((Color) null);

			// border colour

			this.loadBorderColorFromStyle ();
		}

		/**
		 * Sets the border color button from the style's side colors, and loads the width field
		 * from a style width when the width attribute is absent or blank.
		 */
		void loadBorderColorFromStyle () {

			String style = (String) this.owner.tableAttributes.get ("style");

			if (style == null) {
				return;
			}

			Map styleMap = this.owner.styleParser.parseStyle (style);

			// Populate border color button with value if
			// there is a common color.

			String commonTColor = this.commonBorderColor (style, styleMap);

			// Only a single shared color fills the button; "mixed" or no side colors clear it.
			if (commonTColor != null && !commonTColor.equalsIgnoreCase ("mixed")) {

				Color color = ColorUtil
						.parseColor (commonTColor);
				this.owner.borderColorButton.setColor (color);
			} else
				this.owner.borderColorButton.setColor ((Color) null);

			// Load the widths from styleMap

			if (styleMap.get ("width") != null
					&& (this.owner.tableAttributes.get ("width") == null || ((String) this.owner.tableAttributes
							.get ("width")).trim ().equals ("")))
 {

				// Example: style width "80%" gives PC and "80"; "300px" gives PX and "300"; "300"
				// gives PX unchanged.
				String str = (String) styleMap.get ("width");
				if (str != null) {

					this.owner.widthUnitBox.setEditable (true);

					if (str.indexOf ("%") == -1) {
						this.owner.widthUnitBox.setSelectedItem (((LangBase) this.owner.getProperty ("langbase"))
								.getString ("PX"));
						int pxIndex = str.indexOf ("px");
						this.owner.widthField.setText (pxIndex != -1 ? str.substring (0, pxIndex) : str);
					} else {
						this.owner.widthUnitBox.setSelectedItem (((LangBase) this.owner.getProperty ("langbase"))
								.getString ("PC"));
						this.owner.widthField.setText (str.substring (0, str
								.indexOf ("%")));
					}
					this.owner.widthUnitBox.setEditable (false);

				}

			}
		}

		/**
		 * Checks in fixed order and stops at the first failure, showing an ErrorDialog titled with
		 * the WTL text: row and column values, table width, border, cell width, cell height,
		 * padding, spacing, count bounds, then the Section 508 ids. Returns true only when all
		 * pass.
		 */
		private boolean validateInput () 

		{

			Integer rowCount;
			try {
				// The spinner value is cast to Integer; a NumberFormatException here shows the row
				// value error, and the column check below works the same way.
				rowCount = (Integer) this.owner.rowCountSpinner.getValue ();

			} catch (NumberFormatException e) {
				this.owner.errorDialog = new ErrorDialog (
						((EditorSettings) owner.getProperty ("application")),
						((LangBase) owner.getProperty ("langbase")).getString ("WTL"),
						((LangBase) owner.getProperty ("langbase")).getString ("RCV"));
				this.owner.errorDialog.show ();
				return false;
			}

			Integer colCount;
			try {
				colCount = (Integer) this.owner.colCountSpinner.getValue ();

			} catch (NumberFormatException e) {
				this.owner.errorDialog = new ErrorDialog (
						((EditorSettings) owner.getProperty ("application")),
						((LangBase) owner.getProperty ("langbase")).getString ("WTL"),
						((LangBase) owner.getProperty ("langbase")).getString ("CCV"));
				this.owner.errorDialog.show ();
				return false;
			}

			try {
				if (this.owner.widthField.getText ().length () > 0) {
					Integer widthTest = Integer.valueOf (this.owner.widthField
							.getText ().trim ());
					if (this.owner.widthUnitBox.getSelectedItem ().equals (
							((LangBase) this.owner.getProperty ("langbase"))
									.getString ("PC"))) {
						// A percent table width must be 1 to 100; a pixel width must be above 0.
						// Example: "0" fails both, "150" fails only as percent; non-numeric text
						// fails with the WV message.
						if (widthTest.intValue () > 100
								|| widthTest.intValue () <= 0) {
							this.owner.errorDialog = new ErrorDialog (
									((EditorSettings) owner.getProperty ("application")),
									((LangBase) owner.getProperty ("langbase"))
											.getString ("WTL"),
									((LangBase) owner.getProperty ("langbase"))
											.getString ("WLIP2"));
							this.owner.errorDialog.show ();
							return false;
						}

					} else if (widthTest.intValue () <= 0) {
						this.owner.errorDialog = new ErrorDialog (
								((EditorSettings) owner.getProperty ("application")),
								((LangBase) owner.getProperty ("langbase"))
										.getString ("WTL"),
								((LangBase) owner.getProperty ("langbase"))
										.getString ("WGTZ"));
						this.owner.errorDialog.show ();
						return false;
					}

				}
			} catch (NumberFormatException e) {
				this.owner.errorDialog = new ErrorDialog (
						((EditorSettings) owner.getProperty ("application")),
						((LangBase) owner.getProperty ("langbase")).getString ("WTL"),
						((LangBase) owner.getProperty ("langbase")).getString ("WV"));
				this.owner.errorDialog.show ();
				return false;
			}

			try {
				// The spinner value is one of the list strings; non-empty text is parsed and must
				// not be negative.
				if (this.owner.borderSpinner.getValue ().toString ().length () > 0) {
					String bWidth = (String) this.owner.borderSpinner
							.getValue ();
					if (!bWidth.equals ("")
							&& new Integer (bWidth.trim ()).intValue () < 0) {
						this.owner.errorDialog = new ErrorDialog (
								((EditorSettings) owner.getProperty ("application")),
								((LangBase) owner.getProperty ("langbase"))
										.getString ("WTL"),
										((LangBase) owner.getProperty ("langbase")).getString ("BP"));
						this.owner.errorDialog.show ();
						return false;
					}

				}
			} catch (NumberFormatException e) {
				this.owner.errorDialog = new ErrorDialog (
						((EditorSettings) owner.getProperty ("application")),
						((LangBase) owner.getProperty ("langbase")).getString ("WTL"),
						((LangBase) owner.getProperty ("langbase")).getString ("BV"));
				this.owner.errorDialog.show ();
				return false;
			}

			try {
				// Cell width and height allow 0: percent must be 0 to 100, pixels at least 0.
				// Non-numeric text, such as "80px", fails with a value error.
				if (this.owner.cellWidthField.getText ().length () > 0) {
					Integer widthTest = Integer
							.valueOf (this.owner.cellWidthField.getText ());
					if (this.owner.cellWidthUnitBox.getSelectedItem ().equals (
							((LangBase) this.owner.getProperty ("langbase"))
									.getString ("PC"))) {
						if (widthTest.intValue () > 100
								|| widthTest.intValue () < 0) {
							this.owner.errorDialog = new ErrorDialog (
									((EditorSettings) owner.getProperty ("application")),
									((LangBase) owner.getProperty ("langbase"))
											.getString ("WTL"),
									((LangBase) owner.getProperty ("langbase"))
											.getString ("ICWL_IP"));
							this.owner.errorDialog.show ();
							return false;
						}

					} else // not a percentage: only check that it is not negative
					if (widthTest.intValue () < 0) {
						this.owner.errorDialog = new ErrorDialog (
								((EditorSettings) owner.getProperty ("application")),
								((LangBase) owner.getProperty ("langbase"))
										.getString ("WTL"),
								((LangBase) owner.getProperty ("langbase"))
										.getString ("ICWP"));
						this.owner.errorDialog.show ();
						return false;
					}
				}
			} catch (NumberFormatException e) {
				this.owner.errorDialog = new ErrorDialog (
						((EditorSettings) owner.getProperty ("application")),
						((LangBase) owner.getProperty ("langbase")).getString ("WTL"),
						((LangBase) owner.getProperty ("langbase")).getString ("ICWV"));
				this.owner.errorDialog.show ();
				return false;
			}

			try {
				if (this.owner.cellHeightField.getText ().length () > 0) {
					Integer widthTest = Integer
							.valueOf (this.owner.cellHeightField.getText ());
					if (this.owner.cellHeightUnitBox.getSelectedItem ().equals (
							((LangBase) this.owner.getProperty ("langbase"))
									.getString ("PC"))) {
						if (widthTest.intValue () > 100
								|| widthTest.intValue () < 0) {
							this.owner.errorDialog = new ErrorDialog (
									((EditorSettings) owner.getProperty ("application")),
									((LangBase) owner.getProperty ("langbase"))
											.getString ("WTL"),
									((LangBase) owner.getProperty ("langbase"))
											.getString ("IRHL_IP"));
							this.owner.errorDialog.show ();
							return false;
						}

					} else // not a percentage: only check that it is not negative
					if (widthTest.intValue () < 0) {
						this.owner.errorDialog = new ErrorDialog (
								((EditorSettings) owner.getProperty ("application")),
								((LangBase) owner.getProperty ("langbase"))
										.getString ("WTL"),
								((LangBase) owner.getProperty ("langbase"))
										.getString ("IRHP"));
						this.owner.errorDialog.show ();
						return false;
					}
				}
			} catch (NumberFormatException e) {
				this.owner.errorDialog = new ErrorDialog (
						((EditorSettings) owner.getProperty ("application")),
						((LangBase) owner.getProperty ("langbase")).getString ("WTL"),
						((LangBase) owner.getProperty ("langbase")).getString ("IRHV"));
				this.owner.errorDialog.show ();
				return false;
			}

			try {
				// Padding and spacing must parse as non-negative integers when not empty; both
				// reuse the border's BP message for negatives.
				if (this.owner.cellPaddingSpinner.getValue ().toString ()
						.length () > 0
						&& !((String) this.owner.cellPaddingSpinner.getValue ())
								.equals ("")
						&& new Integer (
								(String) this.owner.cellPaddingSpinner
										.getValue ()).intValue () < 0) {
					this.owner.errorDialog = new ErrorDialog (
							((EditorSettings) owner.getProperty ("application")),
							((LangBase) owner.getProperty ("langbase"))
									.getString ("WTL"),
									((LangBase) owner.getProperty ("langbase")).getString ("BP"));
					this.owner.errorDialog.show ();
					return false;
				}
			} catch (NumberFormatException e) {
				this.owner.errorDialog = new ErrorDialog (
						((EditorSettings) owner.getProperty ("application")),
						((LangBase) owner.getProperty ("langbase")).getString ("WTL"),
						((LangBase) owner.getProperty ("langbase")).getString ("CPV"));
				this.owner.errorDialog.show ();
				return false;
			}

			try {
				if (this.owner.cellSpacingSpinner.getValue ().toString ()
						.length () > 0
						&& !((String) this.owner.cellSpacingSpinner.getValue ())
								.equals ("")
						&& new Integer ((String) this.owner.cellSpacingSpinner
								.getValue ()).intValue () < 0) {
					this.owner.errorDialog = new ErrorDialog (
							((EditorSettings) owner.getProperty ("application")),
							((LangBase) owner.getProperty ("langbase"))
									.getString ("WTL"),
									((LangBase) owner.getProperty ("langbase")).getString ("BP"));
					this.owner.errorDialog.show ();
					return false;
				}
			} catch (NumberFormatException e) {
				this.owner.errorDialog = new ErrorDialog (
						((EditorSettings) owner.getProperty ("application")),
						((LangBase) owner.getProperty ("langbase")).getString ("WTL"),
						((LangBase) owner.getProperty ("langbase")).getString ("CSV"));
				this.owner.errorDialog.show ();
				return false;
			}

			// verify values for column and row count

			if (rowCount.intValue () <= 0) {
				this.owner.errorDialog = new ErrorDialog (
						((EditorSettings) owner.getProperty ("application")),
						((LangBase) owner.getProperty ("langbase")).getString ("WTL"),
						((LangBase) owner.getProperty ("langbase")).getString ("RCGTZ"));
				this.owner.errorDialog.show ();
				return false;
			}
			if (colCount.intValue () <= 0) {
				this.owner.errorDialog = new ErrorDialog (
						((EditorSettings) owner.getProperty ("application")),
						((LangBase) owner.getProperty ("langbase")).getString ("WTL"),
						((LangBase) owner.getProperty ("langbase")).getString ("CCGTZ"));
				this.owner.errorDialog.show ();
				return false;
			}

			// Upper bounds come from the application's maximum rows and columns, appended to the
			// message text.
			if (rowCount.intValue () > this.owner.app.getMaxRows ()) {
				this.owner.errorDialog = new ErrorDialog (
						((EditorSettings) owner.getProperty ("application")),
						((LangBase) owner.getProperty ("langbase")).getString ("WTL"),
						((LangBase) owner.getProperty ("langbase")).getString ("RCE")
								+ String
								.valueOf (this.owner.app.getMaxRows ()));
				this.owner.errorDialog.show ();
				return false;
			}

			if (colCount.intValue () > this.owner.app.getMaxCols ()) {
				this.owner.errorDialog = new ErrorDialog (
						((EditorSettings) owner.getProperty ("application")),
						((LangBase) owner.getProperty ("langbase")).getString ("WTL"),
						((LangBase) owner.getProperty ("langbase")).getString ("CCE")
								+ " "
								+ String
								.valueOf (this.owner.app.getMaxCols ()));
				this.owner.errorDialog.show ();
				return false;
			}

			if (!this.owner.section508Panel.checkIds (this.owner.app)) {
				// also move the tabbed pane so that user
				// can see the incorrect input
				this.owner.tabbedPane.setSelectedIndex (1);
				this.owner.errorDialog = new ErrorDialog (
						((EditorSettings) owner.getProperty ("application")),

						((LangBase) owner.getProperty ("langbase")).getString ("WTL"),
						this.owner.section508Panel.getError ());
				this.owner.errorDialog.show ();
				return false;
			}

			return true;
		}

		/**
		 * Shows the general value error; used when an attribute value does not fit a spinner list.
		 */
		void showValueError () {

			this.owner.errorDialog = new ErrorDialog ((EditorSettings) owner
					.getProperty ("application"), ((LangBase) owner.getProperty ("langbase"))
					.getString ("WTL"), ((LangBase) owner.getProperty ("langbase"))
					.getString ("WV"));
			this.owner.errorDialog.show ();

		}

		// Returns the color shared by the border sides, "mixed" if they
		// differ, or null if none is set
		String commonBorderColor (String style, Map styleMap) {

			if (style == null) {
				return null;
			}

			// Compares adjacent pairs in the order top-left, left-right, right-bottom; a set side
			// whose next neighbour differs or is unset yields "mixed". Example: all four "red"
			// gives "red"; "red" on three sides with bottom "blue" fails at right-bottom.
			String[] tmp = { "border-top-color", "border-left-color",
					"border-right-color", "border-bottom-color" };
			String commonColor = null;
			boolean first = true;
			for (int cnt = 0; cnt < tmp.length - 1; cnt++) {
				commonColor = (String) styleMap.get (tmp[cnt]);
				if (commonColor != null) {
					if (first)
						first = false;
					if (!commonColor.equalsIgnoreCase ((String) styleMap
							.get (tmp[cnt + 1])))
						return "mixed";
				}
			}

			// first stays true only when top, left and right are all unset, and null is returned.
			// Otherwise the value read last, the right side, is returned.
			if (first)
				return null;

			return commonColor;
		}

		// Returns the width shared by the border sides, "mixed" if they
		// differ, or null if none is set
		String commonBorderWidth (String style, Map styleMap) {

			String[] tmp = { "border-top-width", "border-left-width",
					"border-right-width", "border-bottom-width" };
			String commonWidth = null;
			boolean first = true;
			for (int cnt = 0; cnt < tmp.length - 1; cnt++) {
				commonWidth = (String) styleMap.get (tmp[cnt]);
				if (commonWidth != null) {
					if (first)
						first = false;
					if (!commonWidth.equalsIgnoreCase ((String) styleMap
							.get (tmp[cnt + 1])))
						return "mixed";
				}
			}

			if (first)
				return null;

			return commonWidth;
		}

		/**
		 * Keeps the three tabs consistent when the selection changes, picking the case by the
		 * identity of the selected component.
		 */
		class TabChangeListener implements ChangeListener {

			private EditorDialog dialog;

			TabChangeListener (EditorDialog dialog) {
				this.dialog = dialog;
			}

			public void stateChanged (ChangeEvent evt) {
				int index = ((JTabbedPane) evt.getSource ()).getSelectedIndex ();

				Component c = ((JTabbedPane) evt.getSource ())
						.getComponentAt (index);

				// Standard tab: finish edits in the other tabs and, with an advanced tab, reload
				// the controls from the map it edited.
				if (c == owner.standardPanel) {
					owner.section508Panel.stopEditing ();
					if (owner.advancedPanel != null) {
						owner.advancedPanel.stopEditing ();
						this.dialog.loadFromAttributes ();
					}
				} else if (c == owner.advancedPanel) {
					// Advanced tab: push the controls into the map first, so the AttributePanel
					// shows the standard tab's values.
					this.dialog.saveToAttributes ();
					owner.section508Panel.stopEditing ();
				} else if (c == owner.section508Panel) {
					if (owner.advancedPanel != null) {
						owner.advancedPanel.stopEditing ();
						this.dialog.loadFromAttributes ();
					}
					// commitEdit turns typed spinner text into the value; a ParseException is
					// ignored and the last valid value is used for the resize.
					try {
						EditorDialog.this.owner.rowCountSpinner.commitEdit ();
						EditorDialog.this.owner.colCountSpinner.commitEdit ();
					} catch (ParseException ex) {
					}

					int row = ((Integer) EditorDialog.this.owner.rowCountSpinner
							.getValue ()).intValue ();
					int col = ((Integer) EditorDialog.this.owner.colCountSpinner
							.getValue ()).intValue ();
					// The Section 508 grid takes the current counts, e.g. 3 rows by 2 columns.
					owner.section508Panel.resize (row, col);
				}
			}

		}

		/**
		 * Opens the shared color chooser below a color button when the mouse is released on it,
		 * and copies the chosen color to the button.
		 */
		protected static class ColorMouseListener extends MouseAdapter {

			ColorButton picker = null;

			Color color = new Color (0x00FFFFFF);

			String key = null;

			Object value = null;

			String name = null;

			// Screen location below the color button, not the event point
			Point location = new Point ();

			/**
			 * 0 selects the background key, 1 the border key; other values set no key.
			 */
			int target = 0;

			private final EditorDialog dialog;

			public ColorMouseListener (EditorDialog dialog,
					ColorButton picker, int target) {
				this.dialog = dialog;
				this.picker = picker;
				this.target = target;
			}

			public void mouseReleased (MouseEvent evt) {

				this.picker.mouseExited (null);
				// The chooser is placed at the button's left edge just below it: a button at (400,
				// 300) with height 22 gives (400, 322).
				this.location.x = this.picker.getLocationOnScreen ().x;
				this.location.y = this.picker.getLocationOnScreen ().y
						+ this.picker.getSize ().height;

				// With no color on the button, the store's default color is offered.
				Object defaultColor = this.picker.getColor ();
				if (defaultColor == null)
					defaultColor = this.dialog.owner.app.getStore ()
							.getDefaultColor ();

				// Created on first use by either listener and then shared; its properties are set
				// again on every open.
				if (this.dialog.owner.colorChooser == null)
					this.dialog.owner.colorChooser = (CustomBean) this.dialog.owner.app
							.getToolbar ().createColorChooser (
							this.dialog.owner.colorChooserProps);

				this.dialog.owner.colorChooser.setProperty ("location", this.location);

				// Child Bean settings

				this.dialog.owner.colorChooser.setProperty (
						"standardcolors", this.dialog.owner.app
						.getColorPalette ());
				this.dialog.owner.colorChooser
						.setProperty ("customcolors", this.dialog.owner.app
						.getHistory ());

				this.dialog.owner.colorChooser
						.setProperty ("automaticcolorenabled", Boolean.TRUE);
				this.dialog.owner.colorChooser.setProperty (
						"customcolorsonly", this.dialog.owner.app
						.getAutoCorrect ());
				this.dialog.owner.colorChooser.setProperty ("color", defaultColor);

				// The property key tells the chooser which stored tabledlg entry belongs to this
				// button.
				if (this.target == 0)
					((ColorChooser) this.dialog.owner.colorChooser)
							.setPropertyKey ("tabledlgbgcolor");
				else if (this.target == 1)
					((ColorChooser) this.dialog.owner.colorChooser)
							.setPropertyKey ("tabledlgbordercolor");

				// Only a confirmed chooser changes the button; its color property may be null,
				// which clears the button.
				if (this.dialog.owner.colorChooser != null
						&& this.dialog.owner.colorChooser.showDialog ())
					this.picker
							.setColor ((Color) (this.dialog.owner.colorChooser
									.getProperty ("color") == null ? null
									: (Color) this.dialog.owner.colorChooser
											.getProperty ("color")));

				// Unless getAutoCorrect is true, the chooser's custom colors replace the
				// application's color history after each open, confirmed or not.
				if ( !this.dialog.owner.app.getAutoCorrect ())
					this.dialog.owner.app
							.setHistory ((Vector) this.dialog.owner.colorChooser
									.getProperty ("customcolors"));

			}
		}

		/**
		 * Keyboard counterpart of ColorMouseListener: Enter or Space on a focused color button
		 * runs the same chooser steps, with the same target numbering.
		 */
		protected static class ColorKeyListener extends KeyAdapter {

			ColorButton picker = null;

			Color color = new Color (0x00FFFFFF);

			String key = null;

			Object value = null;

			String name = null;

			// Screen location below the color button, not the event point
			Point location = new Point ();

			int target = 0;

			private final EditorDialog dialog;

			public ColorKeyListener (EditorDialog dialog,
					ColorButton picker, int target) {
				this.dialog = dialog;
				this.picker = picker;
				this.target = target;
			}

			public void keyPressed (KeyEvent evt) {

				// Other keys are ignored, so focus moves and typing pass through without opening
				// the chooser.
				if (evt.getKeyCode () == KeyEvent.VK_ENTER || evt.getKeyCode() 
						== KeyEvent.VK_SPACE) {
					this.picker.mouseExited (null);
					this.location.x = this.picker.getLocationOnScreen ().x;
					this.location.y = this.picker.getLocationOnScreen ().y
							+ this.picker.getSize ().height;

					Object defaultColor = this.picker.getColor ();
					if (defaultColor == null)
						defaultColor = this.dialog.owner.app.getStore ()
								.getDefaultColor ();

					if (this.dialog.owner.colorChooser == null)
						this.dialog.owner.colorChooser = (CustomBean) this.dialog.owner.app
								.getToolbar ()
								.createColorChooser (this.dialog.owner.colorChooserProps);

					this.dialog.owner.colorChooser.setProperty ("location", this.location);

					// Child Bean settings

					this.dialog.owner.colorChooser.setProperty (
							"standardcolors", this.dialog.owner.app
							.getColorPalette ());
					this.dialog.owner.colorChooser
							.setProperty ("customcolors", this.dialog.owner.app
							.getHistory ());

					this.dialog.owner.colorChooser
							.setProperty ("automaticcolorenabled", Boolean.TRUE);
					this.dialog.owner.colorChooser.setProperty (
							"customcolorsonly",this.dialog.owner.app
									.getAutoCorrect ());
					this.dialog.owner.colorChooser.setProperty ("color", defaultColor);

					if (this.target == 0)
						((ColorChooser) this.dialog.owner.colorChooser)
								.setPropertyKey ("tabledlgbgcolor");
					else if (this.target == 1)
						((ColorChooser) this.dialog.owner.colorChooser)
								.setPropertyKey ("tabledlgbordercolor");

					if (this.dialog.owner.colorChooser != null
							&& this.dialog.owner.colorChooser.showDialog ())
						this.picker
								.setColor ( this.dialog.owner.colorChooser
										.getProperty ("color") == null ? 
												null : 
													(Color) this.dialog.owner
															.colorChooser.getProperty ("color"));
					if (!this.dialog.owner.app.getAutoCorrect ())
						this.dialog.owner.app
								.setHistory ((Vector) this.dialog.owner.colorChooser.getProperty ("customcolors"));

				}
			}
		}

	}

}
