/*
 * Edits the attributes of a table row (dialogMode 1) or a table cell (any other mode) in a modal
 * Swing dialog. showDialog reads the shared attributes hashtable and the tablerowgroup property
 * into check boxes, combos, a size field and a color button. Each attribute it reads is a Vector
 * holding a value and a Boolean flag. It then blocks on the modal CellDialog and, only when the
 * inner dialog set confirmed, writes the edited settings back as value-plus-TRUE vectors. The
 * color button opens one shared color chooser from mouse or keyboard listeners, which set
 * backgroundChanged; a new color reaches the style attribute only when that flag is set.
 */
package com.dallator.eop.bean.dialog;

import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.attribute.AttributeEditor;
import com.dallator.eop.bean.attribute.ColorButton;
import com.dallator.eop.bean.attribute.MessageDialog;
import com.dallator.eop.bean.settings.EditorSettings;
import com.dallator.eop.editor.html.StyleMerger;
import com.dallator.eop.editor.util.ColorParser;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.Color;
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
 * One instance can be shown many times: the widget fields, colorButton, cellDialog and colorDialog
 * are created once and reused, while the attributes table and dialogMode are fetched again on
 * every showDialog call.
 */
public class TableCellProperties extends CustomBean {

	/**
	 * Layout spacing in pixels, used for the GridBag insets and the color button's FlowLayout gap
	 * in buildMainPanel.
	 */
	final int horizontalGap = 5;
	final int insetTop = 3;
	final int insetSide = 3;

	/**
	 * Built on the first showDialog call and reused, so its labels and unit choices follow the
	 * dialogMode of that first call.
	 */
	protected CellDialog cellDialog = null;
	protected MessageDialog errorDialog = null;

	/**
	 * 1 selects the row variant (height, row group, "tr", rowdlgbgcolor); any other value selects
	 * the cell variant (width, "td", coldlgbgcolor).
	 */
	protected int dialogMode;
	protected int phase;
	Vector spareVectors = new Vector();
	Vector spareVector = new Vector();
	Vector unusedVector = new Vector();

	JCheckBox sizeCheckBox = new JCheckBox();
	JCheckBox backgroundCheckBox = new JCheckBox();
	JCheckBox valignCheckBox = new JCheckBox();
	JCheckBox rowGroupCheckBox = new JCheckBox();
	JComboBox rowGroupCombo = new JComboBox();
	JComboBox unitCombo = new JComboBox();
	JTextField sizeField = new JTextField("", 4);
	/**
	 * Created lazily in showDialog before cellDialog, because buildMainPanel attaches listeners to
	 * it and adds it to the panel.
	 */
	ColorButton colorButton = null;

	JComboBox valignCombo = new JComboBox();

	/**
	 * Color chooser created on the first click or key press on the color button and shared by both
	 * picker listeners and by the OK handler, which saves its selected colors to preferences.
	 */
	CustomBean colorDialog = null;
	/**
	 * Replaced with an empty table each time a CellDialog is constructed and handed to
	 * createColorChooserDialog.
	 */
	Hashtable customColors;

	EditorSettings application;
	Hashtable attributes;
	JTabbedPane tabbedPane;
	AttributeEditor advancedPanel;

	JButton okButton = null;
	JButton cancelButton = null;
	/**
	 * Set only by OK or Enter after validateInput passes; showDialog resets it before showing and
	 * reads it after the modal show returns.
	 */
	boolean confirmed = false;
	boolean flagUnused = false;
	boolean enabledFlag = true;

	/**
	 * Parses, merges and subtracts CSS-like declarations in the style attribute value.
	 */
	StyleMerger styleParser = new StyleMerger();
	/**
	 * Set by a mouse release or an Enter/Space key press on the color button and reset by
	 * loadFromAttributes. Only when it is
	 * set does OK write the color back.
	 */
	boolean backgroundChanged = false;

	/**
	 * Removes a property from the style attribute
	 * @param pair style to remove (as property-value pair)
	 */
	void removeStyleProperty (String pair) {

		// only if we have a style attribute
		Vector styleAttribute = (Vector)attributes.get("style");

		// Does nothing without a style entry or with a null style value, so callers need not check
		// first.
		if ((styleAttribute == null) || (styleAttribute.elementAt(0) == null)) return;

		String style = (String)styleAttribute.elementAt(0);

		// remove and put back
		String newStyle = styleParser.subtract(style, pair);
		// When subtract yields null, the slot is cleared and flagged TRUE rather than removed,
		// keeping the two-element value-and-flag shape that the rest of the class reads.
		if (newStyle == null) {
			styleAttribute.setElementAt(null, 0);
			styleAttribute.setElementAt(Boolean.TRUE, 1);
		}
		else styleAttribute.setElementAt(newStyle, 0);

		// The vector was changed in place, so this put stores the same object again under the same
		// key.
		attributes.put("style", styleAttribute);
	}
/**
 * Shows the dialog and applies the changes.
 *@return Returns false if cancel clicked
 */
@Override
public boolean showDialog(){

	// The "dialogmode" property must hold an Integer, otherwise the unboxing on the next line
	// fails.
	application = (EditorSettings) getProperty ("application");
	dialogMode = ((Integer) getProperty ("dialogmode")).intValue();

	String langText;
	// The dialog title is a localized string picked by mode; it is only applied when cellDialog is
	// first created.
	if (dialogMode == 1){
		langText = ((LangBase) getProperty ("langbase")).getString ("RTL");
	}
	else{
		langText = ((LangBase) getProperty ("langbase")).getString ("CTL");
	}

	attributes = (Hashtable) getProperty ("attributes");
	phase = 1;
	confirmed = false;

	// A bgcolor attribute sets the initial color first; a background-color declaration in the
	// style attribute, parsed next, overrides it. For example, with both present the style's color
	// is the one shown on the button.
	Vector bgColor = (Vector) attributes.get("bgcolor");
	Color backgroundColor = null;

	if (bgColor!=null)
	{
		backgroundColor = ColorParser.parseColor(((EditorBean)getProperty("bean")).escapeText((String)bgColor.elementAt(0)));
	}

	Vector style = (Vector)attributes.get("style");

	if (style != null) {
		String styleValue = (String)style.elementAt(0);
		if (styleValue != null) {
			Map styles = styleParser.parseMap(styleValue);
			if (styles.get("background-color") != null)
				backgroundColor = ColorParser.parseColor(((EditorBean)getProperty("bean")).escapeText(((String)styles.get("background-color")).trim()));
		}
	}

	// A null color leaves the button empty, which the OK path treats as "no color chosen".
	if (backgroundColor == null)
	{
		if (colorButton == null) colorButton = new ColorButton(application);
		colorButton.setColor(null);
	}
	else
	{
		if (colorButton == null) colorButton = new ColorButton(application);
		colorButton.setColor(backgroundColor);
	}

	// Both picker listeners test this command before setting backgroundChanged.
	colorButton.setActionCommand("background-color");

	// The enabled state of the background setting follows the style entry's flag, not bgcolor's: a
	// flag other than TRUE grays the check box out so OK leaves the background untouched.
	if (style != null) {
		if (((Boolean)style.elementAt(1)) == Boolean.TRUE) {
			backgroundCheckBox.setSelected (true);
			backgroundCheckBox.setForeground(Color.black);
			colorButton.setEnabled (true);
		}
		else {
			backgroundCheckBox.setSelected (false);
			backgroundCheckBox.setForeground(Color.gray);
			colorButton.setEnabled (false);
		}
	}
	else {
		backgroundCheckBox.setSelected (true);
		backgroundCheckBox.setForeground(Color.black);
		colorButton.setEnabled (true);
	}

	// Must run before the combo selections below, because buildMainPanel fills valignCombo and
	// rowGroupCombo; setSelectedIndex on an empty combo would throw.
	if (cellDialog == null) cellDialog = new CellDialog ((Frame) getProperty ("frame"), langText);

	// valign maps to combo indices 1 to 4 for top, middle, bottom and baseline. For example,
	// "middle" selects index 2, while null or any other text selects the default entry at 0. An
	// absent valign leaves the setting active on the default.
	Vector valignVector = (Vector) attributes.get("valign");
	if (valignVector != null){
		if (((Boolean) valignVector.elementAt(1)) == Boolean.TRUE){
			valignCheckBox.setSelected(true);
			valignCheckBox.setForeground(Color.black);
			valignCombo.setEnabled(true);
			String valign = ((EditorBean)getProperty("bean")).escapeText((String)valignVector.elementAt(0));
			if (valign == null) valignCombo.setSelectedIndex(0);
			else if (valign.equals("top")) valignCombo.setSelectedIndex(1);
			else if (valign.equals("middle")) valignCombo.setSelectedIndex(2);
			else if (valign.equals("bottom")) valignCombo.setSelectedIndex(3);
			else if (valign.equals("baseline")) valignCombo.setSelectedIndex(4);
			else valignCombo.setSelectedIndex(0);
		}
		else {
			valignCheckBox.setSelected(false);
			valignCheckBox.setForeground(Color.gray);
			valignCombo.setEnabled(false);
		}
	}
	else{
		valignCheckBox.setSelected(true);
		valignCheckBox.setForeground(Color.black);
		valignCombo.setEnabled(true);
		valignCombo.setSelectedIndex(0);
	}
	
	// tablerowgroup is a Vector of the current group name and a Boolean flag. The height and width
	// vectors are read here and mutated in place on OK.
	Vector b_rowGroup = (Vector)getProperty ("tablerowgroup");
	Vector tempVector = (Vector) attributes.get ("height");
	Vector tempVector2 = (Vector) attributes.get ("width");

	Object groupModel = null;
	String oldURL;
	if (dialogMode == 1) {
		// row dialog
		// we are only interested in rowgroup if present and >= 2 elements
		if (b_rowGroup != null && 1 < b_rowGroup.size()) {
			// thead, tfoot and tbody select indices 1 to 3; null or any other name leaves index 0.
			groupModel = b_rowGroup.get(0);
			rowGroupCombo.setSelectedIndex (0);
			if(null != groupModel) {
				if ("thead".equals (groupModel)) {  // thead strategy
					rowGroupCombo.setSelectedIndex (1);
				} else if ("tfoot".equals (groupModel)) {  // tfoot strategy
					rowGroupCombo.setSelectedIndex (2);
				} else if ("tbody".equals (groupModel)) {  // tbody strategy
					rowGroupCombo.setSelectedIndex (3);
				}
			} // else table strategy

			// apply new strategy?
			if (b_rowGroup.get(1) == Boolean.TRUE) {
				// When the flag is not TRUE, groupModel is cleared below, so OK will always mark a
				// later change as TRUE.
				rowGroupCheckBox.setForeground(Color.black);
				rowGroupCheckBox.setSelected (true);
				rowGroupCombo.setEnabled(true);
			} else {
				groupModel = null;
				rowGroupCheckBox.setForeground(Color.gray);
				rowGroupCheckBox.setSelected (false);
				rowGroupCombo.setEnabled(false);
			}
		}
		// Row mode edits height. A value containing "%" selects the PC unit and drops the last
		// character; any other value selects PX. For example, "50%" gives field "50" with PC, and
		// "120" gives "120" with PX.
		oldURL = null;
		if (tempVector != null) {
			oldURL = ((EditorBean)getProperty("bean")).escapeText((String)tempVector.elementAt(0));
			if (((Boolean) tempVector.elementAt(1)) == Boolean.TRUE) {
				sizeCheckBox.setSelected (true);
				sizeCheckBox.setForeground(Color.black);
				unitCombo.setEnabled(true);
				sizeField.setEnabled(true);
			}
			else {
				sizeCheckBox.setSelected (false);
				sizeCheckBox.setForeground(Color.gray);
				unitCombo.setEnabled (false);
				sizeField.setEnabled(false);
			}
		}
		else {
			// An absent height leaves the box unchecked but black, so the OK path still evaluates
			// it and may create a new height entry.
			sizeCheckBox.setSelected (false);
			sizeCheckBox.setForeground(Color.black);
			unitCombo.setEnabled(false);
			sizeField.setEnabled(false);
		}
		// The combo is made editable around setSelectedItem so a unit that buildMainPanel did not
		// add, because a preference limited the list to one unit, can still be selected.
		unitCombo.setEditable(true);
		if (oldURL == null) {
			sizeField.setText("");
		}
		else {
			if (oldURL.indexOf("%") == -1) {
				unitCombo.setSelectedItem(((LangBase) getProperty ("langbase")).getString ("PX"));
				sizeField.setText(oldURL);
			}
			else {
				unitCombo.setSelectedItem(((LangBase) getProperty ("langbase")).getString ("PC"));
				sizeField.setText(oldURL.substring(0, oldURL.length() - 1));
			}
		}
		unitCombo.setEditable(false);
	}
	else {
		// Cell mode follows the same steps as the row branch, but on the width attribute.
		oldURL = null;
		if (tempVector2 != null) {
			oldURL = ((EditorBean)getProperty("bean")).escapeText((String)tempVector2.elementAt(0));
			if (((Boolean) tempVector2.elementAt(1)) == Boolean.TRUE) {
				sizeCheckBox.setSelected (true);
				sizeCheckBox.setForeground(Color.black);
				unitCombo.setEnabled(true);
				sizeField.setEnabled(true);
			}
			else {
				sizeCheckBox.setSelected (false);
				sizeCheckBox.setForeground(Color.gray);
				unitCombo.setEnabled (false);
				sizeField.setEnabled(false);
			}
		}
		else {
			sizeCheckBox.setSelected (false);
			sizeCheckBox.setForeground(Color.black);
			unitCombo.setEnabled(false);
			sizeField.setEnabled(false);
		}
		unitCombo.setEditable(true);
		if (oldURL == null) {
			sizeField.setText("");
		}
		else {
			if (oldURL.indexOf("%") == -1) {
				unitCombo.setSelectedItem(((LangBase) getProperty ("langbase")).getString ("PX"));
				sizeField.setText(oldURL);
			}
			else {
				unitCombo.setSelectedItem(((LangBase) getProperty ("langbase")).getString ("PC"));
				sizeField.setText(oldURL.substring(0, oldURL.length() - 1));
			}
		}
		unitCombo.setEditable(false);
	}

	// show() on the modal dialog blocks until dispose is called by OK, Cancel, Escape, Enter or
	// the window close, so the write-back below runs after the user has finished.
	cellDialog.setVisible (false);
	CustomDialogUtil.centerOnComponent ((Frame) getProperty ("frame"), cellDialog);
	cellDialog.show();
		
	// Settings whose check box is still gray are skipped. Any toggle of a box turns it black, so
	// touching a setting makes OK apply it.
	if (confirmed){
		if (dialogMode == 1) {
			if (sizeCheckBox.getForeground() != Color.gray) {
				if (sizeCheckBox.isSelected() == false) {
					// Unchecking an existing height writes null with TRUE into the same vector
					// already stored in attributes; with no height entry nothing is written.
					if (((Vector) attributes.get("height")) != null) {
						tempVector.setElementAt(null, 0);
						tempVector.setElementAt(Boolean.TRUE, 1);
					}
				}
				else {
					if (((Vector) attributes.get("height")) != null) {
						if (sizeField.getText().equals("")) {
							tempVector.setElementAt(null, 0);
							tempVector.setElementAt(Boolean.TRUE, 1);
						}
						else {
							// The PC unit appends "%". For example, field "40" with PC stores
							// "40%", and with PX stores "40".
							tempVector.setElementAt(((EditorBean)getProperty("bean")).formatText(new String(sizeField.getText() + ((unitCombo.getSelectedItem().equals(((LangBase) getProperty ("langbase")).getString ("PC"))) ? "%" : ""))), 0);
							tempVector.setElementAt(Boolean.TRUE, 1);
							attributes.put("height", tempVector);
						}
					}
					else {
						// A new height entry is created only for a non-empty field, so leaving the
						// field blank adds no attribute.
						if (!sizeField.getText().equals("")) {
							Vector newVector = new Vector();
							newVector.addElement(((EditorBean)getProperty("bean")).formatText(new String(sizeField.getText() + ((unitCombo.getSelectedItem().equals(((LangBase) getProperty ("langbase")).getString ("PC"))) ? "%" : ""))));
							newVector.addElement(Boolean.TRUE);
							attributes.put("height", newVector);
						}
					}
				}
			}
			// apply the row group strategy only if the row group setting is not grayed out
			if (rowGroupCheckBox.getForeground() != Color.gray) {
				// An unchecked box stores "table", as does index 0. Index 4 matches no case, so
				// newGroupModel stays null and null is stored.
				String newGroupModel = null;

				if (!rowGroupCheckBox.isSelected()) {
					newGroupModel = "table";
				}
				else {
					switch (rowGroupCombo.getSelectedIndex()) {
						case 0:
							newGroupModel = "table";
							break;
						case 1: 
							newGroupModel = "thead";
							break;
						case 2: 
							newGroupModel = "tfoot";
							break;
						case 3:
							newGroupModel = "tbody";
							break;
					}
				}

				// The existing vector is cleared and refilled so the object held under the
				// tablerowgroup property stays the same; without one, a new vector is created and
				// registered.
				if (null != b_rowGroup) {
					b_rowGroup.clear();
				} else {
					b_rowGroup = new Vector(3);
					setProperty ("tablerowgroup", b_rowGroup);
				}

				// The flag added next is FALSE only when the earlier group equals the new one. For
				// example, a row already in thead (flag TRUE) that stays thead yields [thead,
				// FALSE], while switching to tfoot yields [tfoot, TRUE].
				b_rowGroup.add(newGroupModel);

				// flag as changed unless the group model stayed the same
				b_rowGroup.add((null != groupModel && groupModel.equals(newGroupModel) ? Boolean.FALSE : Boolean.TRUE));
			}
		}
		else {
			// Width handling for cells mirrors the height steps above.
			if (sizeCheckBox.getForeground() != Color.gray) {
				if (sizeCheckBox.isSelected() == false) {
					if (((Vector) attributes.get("width")) != null) {
						tempVector2.setElementAt(null, 0);
						tempVector2.setElementAt(Boolean.TRUE, 1);
					}
				}
				else {
					if (((Vector) attributes.get("width")) != null) {
						if (sizeField.getText().equals("")) {
							tempVector2.setElementAt(null, 0);
							tempVector2.setElementAt(Boolean.TRUE, 1);
						}
						else {
							tempVector2.setElementAt(((EditorBean)getProperty("bean")).formatText(new String(sizeField.getText() + ((unitCombo.getSelectedItem().equals(((LangBase) getProperty ("langbase")).getString ("PC"))) ? "%" : ""))), 0);
							tempVector2.setElementAt(Boolean.TRUE, 1);
							attributes.put("width", tempVector2);
						}
					}
					else {
						if (!sizeField.getText().equals("")) {
							Vector newVector = new Vector();
							newVector.addElement(((EditorBean)getProperty("bean")).formatText(new String(sizeField.getText() + ((unitCombo.getSelectedItem().equals(((LangBase) getProperty ("langbase")).getString ("PC"))) ? "%" : ""))));
							newVector.addElement(Boolean.TRUE);
							attributes.put("width", newVector);
						}
					}
				}
			}
		}
		if (backgroundCheckBox.getForeground() != Color.gray) {
			// The background is removed when the box is unchecked, or when the picker was used and
			// returned no color. It is then cleared from both places it may live: bgcolor, which
			// is only replaced if present, and the background-color declaration inside style.
			if (!backgroundCheckBox.isSelected() || (colorButton.getColor() == null && backgroundChanged)) {
				Vector newVector = new Vector();
				newVector.addElement(null);
				newVector.addElement(Boolean.TRUE);
				if (((Vector) attributes.get("bgcolor")) != null) {
					attributes.put("bgcolor", newVector);
				}
				// remove style - if given
				if (((Vector) attributes.get("style")) != null) {

					// The declaration is rebuilt from the parsed value so removeStyleProperty
					// receives a "background-color:value" pair to subtract.
					String styleValue = (String)((Vector)attributes.get("style")).elementAt(0);

					if (styleValue != null) {
						Map styles = styleParser.parseMap(styleValue);
						if (styles.get("background-color") != null)
							removeStyleProperty("background-color:"+((String)styles.get("background-color")).trim());
					}
				}
			}
			else if (colorButton.getColor() != null && backgroundChanged) {
				// A chosen color is written only after the picker was used (backgroundChanged);
				// reopening the dialog and pressing OK without picking keeps the stored color.
				String newColor = ((EditorBean)getProperty("bean")).formatText(ColorParser.toHexString((Color)colorButton.getColor()));

				// we have to merge with existing values
				Vector styleAttributes = (Vector)attributes.get("style");
				// The new color goes into style, either as the only declaration or merged with the
				// existing style text; bgcolor is then cleared so it cannot conflict.
				Vector newStyle = new Vector();
				if (styleAttributes == null) {
					newStyle.addElement("background-color:"+newColor);
					newStyle.addElement(Boolean.TRUE);
					// A clone is stored because newStyle is reused just below to write the
					// null-and-TRUE value for bgcolor; storing it directly would make style and
					// bgcolor share one vector.
					attributes.put("style", newStyle.clone());
				}
				else {
					String newStyleValue = (String)styleAttributes.elementAt(0);
					newStyleValue = styleParser.merge(newStyleValue, "background-color:"+newColor);
					newStyle.addElement(newStyleValue);
					newStyle.addElement(Boolean.TRUE);
					attributes.put("style", newStyle.clone());
				}
				// clear an existing bgcolor attribute
				if (attributes.get("bgcolor") != null) {
					// modified state
					newStyle.setElementAt(null, 0);
					newStyle.setElementAt(Boolean.TRUE, 1);
					attributes.put("bgcolor", newStyle);
				}
			}
		}
		// A checked valign always writes a new entry; index 0 passes null to formatText as the
		// value. An unchecked box only clears an entry that already existed.
		if (valignCheckBox.getForeground() != Color.gray){
			if (valignCheckBox.isSelected() == false){
				if (valignVector != null){
					valignVector.setElementAt(null, 0);
					valignVector.setElementAt(Boolean.TRUE, 1);
					attributes.put("valign", valignVector);
				}
			}
			else{
				String value = null;
				switch (valignCombo.getSelectedIndex()){					
					case 0: value = null;
							break;
					case 1: value = "top";
							break;
					case 2: value = "middle";
							break;
					case 3: value = "bottom";
							break;
					case 4: value = "baseline";
							break;
				}
				Vector newVector = new Vector();
				newVector.addElement(((EditorBean)getProperty("bean")).formatText(value));
				newVector.addElement(Boolean.TRUE);
				attributes.put("valign", newVector);
			}
		}
	}
	// Runs whether the dialog was confirmed or cancelled, publishing the application's current
	// custom color templates.
	setProperty ("customcolor", application.getTemplates());
	return confirmed;
}




//	----------------------------------------------------------------------------------------------------------------------------------------------
/**
 * CellDialog inner class
 */
class CellDialog extends JDialog implements ActionListener, KeyListener {

	/**
	 * Modal dialog owned by the editor frame. Closing the window only disposes it, so confirmed
	 * stays false and showDialog treats it as cancel.
	 */
	CellDialog (Frame owner, String title) {

		super(owner, title, true);
		customColors = new Hashtable();

		this.addWindowListener(new WindowAdapter() {
			public void windowClosing (WindowEvent evt) {
				dispose();
			}
		});

		// The dialog itself also listens for keys, so Escape and Enter work even when no child
		// widget holds focus.
		this.addKeyListener (this);

		initLayout ();
		this.pack ();
		this.setResizable (false);
	}

	/**
	 * The main panel must be built before the button panel, because buildMainPanel creates
	 * okButton and cancelButton, which buildButtonPanel then adds.
	 */
	private void initLayout () {

		this.getContentPane().setLayout (new BorderLayout());
		this.getContentPane().add (this.buildMainPanel(), BorderLayout.CENTER);
		this.getContentPane().add (this.buildButtonPanel(), BorderLayout.SOUTH);
	}

	/**
	 * Alternative layout with a standard tab and an advanced AttributeEditor tab over the same
	 * attributes table, using "tr" or "td" by mode. TabChangeListener copies values between the
	 * two when the tab changes.
	 */
	private void buildTabbedLayout() {

		JPanel mainPanel = buildMainPanel();
		tabbedPane = new JTabbedPane (JTabbedPane.BOTTOM);

		String mode = null;
		if (dialogMode == 1)
		{
			mode = "tr";
		}
		else
		{
			mode = "td";
		}

		advancedPanel = new AttributeEditor (application, attributes, mode);
		tabbedPane.addTab (((LangBase) getProperty ("langbase")).getString ("STD_PNL"), mainPanel);
		tabbedPane.addTab (((LangBase) getProperty ("langbase")).getString ("ADV_PNL"), advancedPanel);
		// The advanced tab takes the main panel's size so switching tabs does not resize the
		// non-resizable dialog.
		advancedPanel.setPreferredSize (mainPanel.getPreferredSize ());
		tabbedPane.addChangeListener (new TabChangeListener (this));
		getContentPane().add (tabbedPane, BorderLayout.CENTER);
		getContentPane().add (buildButtonPanel(), BorderLayout.SOUTH);
	}

	JPanel buildButtonPanel() {

		JPanel buttonPanel = new JPanel();
		buttonPanel.add (okButton);
		buttonPanel.add (cancelButton);

		return buttonPanel;
	}

	JPanel buildMainPanel(){

		JPanel attrPanel = new JPanel();

		// The labels are padded with spaces; because a JButton's action command defaults to its
		// text, actionPerformed trims before comparing.
		okButton = new JButton ("   " + ((LangBase) getProperty ("langbase")).getString ("BTN_OK") + "   ");
		cancelButton = new JButton ("   " + ((LangBase) getProperty ("langbase")).getString ("BTN_CANCEL") + "   ");
		okButton.addActionListener (this);
		cancelButton.addActionListener (this);
		okButton.addKeyListener (this);
		cancelButton.addKeyListener (this);
		sizeCheckBox.addKeyListener (this);
		valignCheckBox.addKeyListener (this);
		backgroundCheckBox.addKeyListener (this);
		rowGroupCheckBox.addKeyListener (this);
		sizeField.addKeyListener (this);
		unitCombo.addKeyListener (this);
		valignCombo.addKeyListener (this);
		rowGroupCombo.addKeyListener (this);
		colorButton.addMouseListener(new ColorPickerMouseListener (colorButton));
		colorButton.addKeyListener (new ColorPickerKeyListener (colorButton));

		// Each check box listener only toggles its linked widgets and always turns the label
		// black. A gray, untouched setting is ignored on OK; once toggled it is applied.
		sizeCheckBox.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent evt){
				if (evt.getStateChange() == ItemEvent.SELECTED ){
					sizeCheckBox.setForeground(Color.black);
					sizeField.setEnabled (true);
					unitCombo.setEnabled (true);
				}
				else {
					sizeCheckBox.setForeground(Color.black);
					sizeField.setEnabled (false);
					unitCombo.setEnabled (false);
				}
			}
		});

		// The repaint refreshes the color button's look after its enabled state changes.
		backgroundCheckBox.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent evt){
				if (evt.getStateChange() == ItemEvent.SELECTED ){
					backgroundCheckBox.setForeground(Color.black);
					colorButton.setEnabled (true);
				}
				else{
					backgroundCheckBox.setForeground(Color.black);
					colorButton.setEnabled (false);
				}
				colorButton.repaint();
			}
		});

		valignCheckBox.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent evt){
				if (evt.getStateChange() == ItemEvent.SELECTED ){
					valignCheckBox.setForeground(Color.black);
					valignCombo.setEnabled(true);
				}
				else{
					valignCheckBox.setForeground(Color.black);
					valignCombo.setEnabled (false);
				}
			}
		});

		valignCombo.addItem(((LangBase) getProperty ("langbase")).getString ("DFL"));
		valignCombo.addItem(((LangBase) getProperty ("langbase")).getString ("TOP"));
		valignCombo.addItem(((LangBase) getProperty ("langbase")).getString ("MDL"));
		valignCombo.addItem(((LangBase) getProperty ("langbase")).getString ("BTM"));
		valignCombo.addItem(((LangBase) getProperty ("langbase")).getString ("BLN"));
		valignCombo.setSelectedIndex(0);

		rowGroupCheckBox.addItemListener (new ItemListener() {
			public void itemStateChanged(ItemEvent evt){
				if (evt.getStateChange() == ItemEvent.SELECTED ){
					rowGroupCheckBox.setForeground(Color.black);
					rowGroupCombo.setEnabled(true);
				}
				else{
					rowGroupCheckBox.setForeground(Color.black);
					rowGroupCombo.setEnabled (false);
				}
			}
		});

		// Five entries. showDialog maps thead, tfoot and tbody to indices 1 to 3, and the
		// write-back switch handles only 0 to 3.
		rowGroupCombo.addItem (((LangBase) getProperty ("langbase")).getString ("UNGROUPED"));
		rowGroupCombo.addItem ("thead");
		rowGroupCombo.addItem ("tfoot");
		rowGroupCombo.addItem ("tbody");
		rowGroupCombo.addItem (((LangBase) getProperty ("langbase")).getString ("NEW_TBODY"));
		rowGroupCombo.setSelectedIndex (0);

		GridBagLayout fixedGBL = new GridBagLayout();
		GridBagConstraints fixedGBC = new GridBagConstraints();
		attrPanel.setLayout (fixedGBL);

		// A non-empty row or cell alignment preference limits the unit list to one entry:
		// "percent" gives PC only, and anything else gives PX only. An empty preference offers PC
		// then PX.
		if (dialogMode == 2) {

			if (application.getTableRowAlign().length() > 0) {

				if (application.getTableRowAlign().equals("percent"))
					unitCombo.addItem (((LangBase) getProperty ("langbase")).getString ("PC"));
				else
					unitCombo.addItem (((LangBase) getProperty ("langbase")).getString ("PX"));
			}
			else {
				unitCombo.addItem (((LangBase) getProperty ("langbase")).getString ("PC"));
				unitCombo.addItem (((LangBase) getProperty ("langbase")).getString ("PX"));
			}
			sizeCheckBox.setText(((LangBase) getProperty ("langbase")).getString ("CW"));
		}
		else {

			if (application.getTableCellAlign().length() > 0) {

				if (application.getTableCellAlign().equals("percent"))
					unitCombo.addItem (((LangBase) getProperty ("langbase")).getString ("PC"));
				else
					unitCombo.addItem (((LangBase) getProperty ("langbase")).getString ("PX"));
			}
			else {
				unitCombo.addItem (((LangBase) getProperty ("langbase")).getString ("PC"));
				unitCombo.addItem (((LangBase) getProperty ("langbase")).getString ("PX"));
			}
			sizeCheckBox.setText(((LangBase) getProperty ("langbase")).getString ("RH"));
		}

		unitCombo.setSelectedIndex (0);
		fixedGBC.anchor = GridBagConstraints.WEST;
		// Each row of the grid is a check box at the left edge followed by its editor. The last
		// component in a row takes gridwidth REMAINDER to end the row; gridwidth and weightx are
		// then reset for the next row.
		fixedGBC.insets = new Insets (insetTop, insetSide, insetTop, 0);
		fixedGBL.setConstraints (sizeCheckBox, fixedGBC);
		attrPanel.add (sizeCheckBox);

		fixedGBC.weightx = 1.0;
		fixedGBC.fill = GridBagConstraints.HORIZONTAL;
		fixedGBC.insets = new Insets (insetTop, 0, insetTop, horizontalGap);
		fixedGBL.setConstraints (sizeField, fixedGBC);
		attrPanel.add (sizeField);

		fixedGBC.weightx = 0.0;
		fixedGBC.fill = GridBagConstraints.NONE;
		fixedGBC.gridwidth = GridBagConstraints.REMAINDER;
		fixedGBC.insets = new Insets (insetTop, 0, insetTop, 0);
		fixedGBL.setConstraints (unitCombo, fixedGBC);
		attrPanel.add (unitCombo);
		fixedGBC.gridwidth = 1;
		fixedGBC.weightx = 0.0;

		if (dialogMode == 1) {
			valignCheckBox.setText(((LangBase)getProperty("langbase")).getString("RVAL"));
			rowGroupCheckBox.setText(((LangBase)getProperty("langbase")).getString ("RGROUP"));
		}
		else {
			valignCheckBox.setText(((LangBase)getProperty("langbase")).getString("CVAL"));
		}

		fixedGBC.insets = new Insets (insetTop, insetSide, insetTop, 0);
		fixedGBL.setConstraints (valignCheckBox, fixedGBC);
		attrPanel.add (valignCheckBox);
		fixedGBC.gridwidth = GridBagConstraints.REMAINDER;
		fixedGBC.weightx = 1.0;
		fixedGBC.insets = new Insets (insetTop, 0, insetTop, 0);
		fixedGBL.setConstraints (valignCombo, fixedGBC);
		attrPanel.add (valignCombo);
		fixedGBC.gridwidth = 1;
		fixedGBC.weightx = 0.0;

		// The row group line is added only in row mode, so in cell mode rowGroupCheckBox never
		// appears and its state is never written.
		if (dialogMode == 1)
		{
			// only for rows
			fixedGBC.insets = new Insets (insetTop, insetSide, insetTop, 0);
			fixedGBL.setConstraints (rowGroupCheckBox, fixedGBC);
			attrPanel.add (rowGroupCheckBox);
			fixedGBC.gridwidth = GridBagConstraints.REMAINDER;
			fixedGBC.weightx = 1.0;
			fixedGBC.insets = new Insets (insetTop, 0, insetTop, 0);
			fixedGBL.setConstraints (rowGroupCombo, fixedGBC);
			attrPanel.add (rowGroupCombo);
			fixedGBC.gridwidth = 1;
			fixedGBC.weightx = 0.0;
		}

		if (dialogMode == 1){
			backgroundCheckBox.setText(((LangBase)getProperty("langbase")).getString("RCL"));
		}
		else{
			backgroundCheckBox.setText(((LangBase)getProperty("langbase")).getString("CCL"));
		}

		fixedGBC.insets = new Insets (insetTop, insetSide, insetTop, 0);
		fixedGBL.setConstraints (backgroundCheckBox, fixedGBC);
		attrPanel.add (backgroundCheckBox);

		FlowLayout buttonLayout = new FlowLayout (FlowLayout.LEFT);
		buttonLayout.setHgap (horizontalGap);
		buttonLayout.setVgap (0);
		JPanel buttonPanel = new JPanel (buttonLayout);
		buttonPanel.add(colorButton);

		// The color button row takes all remaining space (fill BOTH, large weighty), keeping the
		// rows above packed at the top.
		fixedGBC.insets = new Insets (insetTop, 0, 0, 0);
		fixedGBC.weightx = 1.0;
		fixedGBC.weighty = 400;
		fixedGBC.fill = GridBagConstraints.BOTH;
		fixedGBC.gridwidth = GridBagConstraints.REMAINDER;
		fixedGBL.setConstraints(buttonPanel, fixedGBC);
		attrPanel.add(buttonPanel);

		return attrPanel;
	}

	/**
	 * Validates dialog input.
	 * @return Returns validation status.
     */
	private boolean validateInput(){

		// An empty field always passes, since the write-back treats empty as "no size". Otherwise
		// the text must parse as an int. In PC units it must lie in 0 to 100 inclusive; in PX
		// units it must not be negative. For example, "150" fails in PC but passes in PX, and
		// "12.5" or "-1" fail. Each failure shows a mode-specific message and keeps the dialog
		// open.
		if (!sizeField.getText().equals("")){
			Integer pxsize = null;
			try{
				pxsize = Integer.valueOf(sizeField.getText());
			}
			catch(NumberFormatException e){
				if (dialogMode == 2){
					errorDialog = new MessageDialog((EditorSettings) getProperty("application"), ((LangBase) getProperty ("langbase")).getString ("WTL"), ((LangBase) getProperty ("langbase")).getString ("WV"));
					errorDialog.show();
				}
				else{
					errorDialog = new MessageDialog((EditorSettings) getProperty("application"), ((LangBase) getProperty ("langbase")).getString ("WTL"), ((LangBase) getProperty ("langbase")).getString ("HV"));
					errorDialog.show();
				}
				return false;

			}
			if (unitCombo.getSelectedItem().equals(((LangBase) getProperty ("langbase")).getString ("PC"))){
				if (pxsize.intValue() > 100 || pxsize.intValue() < 0){
					if (dialogMode == 2){
						errorDialog = new MessageDialog((EditorSettings) getProperty("application"), ((LangBase) getProperty ("langbase")).getString ("WTL"), ((LangBase) getProperty ("langbase")).getString ("WLIP"));
						errorDialog.show();
					}
					else{
						errorDialog = new MessageDialog((EditorSettings) getProperty("application"), ((LangBase) getProperty ("langbase")).getString ("WTL"), ((LangBase) getProperty ("langbase")).getString ("HLIP"));
						errorDialog.show();
					}
					return false;
				}
			}
			else{
				if (pxsize.intValue() < 0){
					if (dialogMode == 2){
						errorDialog = new MessageDialog((EditorSettings) getProperty("application"), ((LangBase) getProperty ("langbase")).getString ("WTL"), ((LangBase) getProperty ("langbase")).getString ("WP"));
						errorDialog.show();
					}
					else{
						errorDialog = new MessageDialog((EditorSettings) getProperty("application"), ((LangBase) getProperty ("langbase")).getString ("WTL"), ((LangBase) getProperty ("langbase")).getString ("HP"));
						errorDialog.show();
					}
					return false;
				}
			}
		}
		return true;
	}

	
	// -------------------------------------------------------------------------------------------------------
/**
 * create enriched atributes from color settings
 */
	String buildStyleValue () {

		// Builds the style value from the color button for storeAttributes. A changed, non-null
		// color removes bgcolor outright and is merged into any existing style text.
		String style = null;

		// check, if there's already a style attribute
		Vector styleAttribute = (Vector)attributes.get("style");

		if (styleAttribute != null) style = (String)styleAttribute.elementAt(0);

		Map aStyle = null;
		if (style != null) aStyle = styleParser.parseMap(style);

		StringBuffer attrValue = new StringBuffer();

		Color color = (Color)colorButton.getColor();

		if (color != null && backgroundChanged) {
			attributes.remove("bgcolor");
			attrValue.append("background-color : ");
			attrValue.append(ColorParser.toHexString((Color)colorButton.getColor()));
			attrValue.append("; ");
		}
		else if ((color == null) && (aStyle != null) && (aStyle.get("background-color") != null))  {
			removeStyleProperty("background-color : "+aStyle.get("background-color"));
			style = (String) attributes.get("style");
		}
		// Only the changed-color branch fills attrValue, so every other path returns null and
		// storeAttributes leaves style alone.
		if (attrValue.toString().trim().length() == 0) return null;  // no cell style at all

		if ((style != null) && (style.trim().length() != 0)) {
			style = styleParser.merge(style, attrValue.toString());
			return style;
		}

		return attrValue.toString();
	}

	public void actionPerformed (ActionEvent evt) {

		String actionCommand = new String (evt.getActionCommand()).trim();
		String ok = new String (((LangBase)getProperty("langbase")).getString ("BTN_OK"));
		String cancel = new String (((LangBase)getProperty("langbase")).getString ("BTN_CANCEL"));

		ok = ok.trim();
		cancel = cancel.trim();

		// OK on the advanced tab first ends any edit in progress and reloads the widgets from
		// attributes, so validation and the write-back in showDialog see the advanced values.
		if (actionCommand.equalsIgnoreCase(ok)) {
			if ((advancedPanel != null) && (tabbedPane != null)) {
				if (!(tabbedPane.getSelectedIndex() == 0)) {  // write back elements
					advancedPanel.stopEditing();
					loadFromAttributes();
				}
			}
			// On failed validation the dialog stays open and confirmed stays false.
			if (validateInput()) {
				confirmed = true;
				this.dispose();							// cause this dialog to disappear
			}
			// Saves the chooser's selected colors under the row or cell preference key whether or
			// not validation passed. Any exception is ignored, including the case where the picker
			// was never opened and colorDialog is still null.
			try {
				String key;
				if (dialogMode == 1) {
					key = "rowdlgbgcolor";
				} else {
					key = "coldlgbgcolor";
				}
				application.getPreferences().setProperty (key, ((ColorChooserBean) colorDialog).formatColors(((ColorChooserBean) colorDialog).selectedColors));
				application.applyCurrentPreferences();
			} catch(Exception e) {}
		}
		else if (actionCommand.equalsIgnoreCase(cancel)) {
			this.dispose();
		}
	}


	/**
	 * Escape always cancels. Enter on the Cancel button cancels. Enter anywhere else acts like OK
	 * but without flushing the advanced tab.
	 */
	public void keyPressed (KeyEvent ke) {
		if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
			this.dispose();
		} else if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
			if (ke.getComponent().equals (cancelButton)) {
				this.dispose();
			} else {  // any other component focused
				if (validateInput()) {
					confirmed = true;
					this.dispose();							// cause this dialog to disappear
				}
			}
			// Part of every Enter press, including Enter on Cancel, so the chooser colors are
			// saved even when the dialog is dismissed.
			try {
				String key;
				if (dialogMode == 1) {
					key = "rowdlgbgcolor";
				} else {
					key = "coldlgbgcolor";
				}
				application.getPreferences().setProperty (key, ((ColorChooserBean) colorDialog).formatColors(((ColorChooserBean) colorDialog).selectedColors));
				application.applyCurrentPreferences();
			} catch(Exception e) {}
		}
	}

	public void keyReleased (KeyEvent ke) {}

	public void keyTyped (KeyEvent ke) {}

	/**
	 * Changes the attributes stored in the attributes hashtable
	 * (called when switching to the advanced tab)
	 */
	void storeAttributes() {

		// Called when the advanced tab is selected. Width and valign are stored as plain strings,
		// the form loadFromAttributes reads back. Width is used regardless of mode.
		if (attributes == null) return;

		// update attributes Hashtable
		if (sizeCheckBox.isSelected()) {
			if (unitCombo.getSelectedItem().equals(((LangBase) getProperty ("langbase")).getString ("PC")))
				attributes.put("width", sizeField.getText()+"%");
			else attributes.put("width", sizeField.getText());
		}
		if (valignCheckBox.isSelected ()) attributes.put("valign", (String)valignCombo.getSelectedItem());

		// Style is rebuilt only when the background is checked and the button's color is not a
		// String; a null result from buildStyleValue leaves the existing style entry untouched.
		if (backgroundCheckBox.isSelected() && ! (colorButton.getColor() instanceof String)) {

			String style = buildStyleValue();
			if (style != null) {
				Vector styles = new Vector(); styles.add(style); styles.add(Boolean.TRUE);
				attributes.put("style", styles);
			}
		}
	}

	/**
	 * loads attributes out of the attributes Hashtable
	 */
	 void loadFromAttributes() {

		// Reverse of storeAttributes after the advanced tab is left. Attributes that are absent
		// leave their widgets unchanged rather than resetting them.
		if (attributes == null) return;

		// updates UI components from attributes Hashtable
		if (attributes.get("width") != null) {
			unitCombo.setEditable(true);
			sizeCheckBox.setSelected(true);
			// Same unit rule as showDialog: "30%" selects PC with field "30", while "30" selects
			// PX.
			if (((String)attributes.get("width")).indexOf("%") == -1) {
				unitCombo.setSelectedItem(((LangBase) getProperty ("langbase")).getString ("PX"));
				sizeField.setText((String)attributes.get("width"));
			} else {
				unitCombo.setSelectedItem(((LangBase) getProperty ("langbase")).getString("PC"));
				String value = (String)attributes.get("width");
				sizeField.setText(value.substring(0, value.length()-1));
			} 
			sizeField.setEnabled(true);
			unitCombo.setEditable(false);
		}

		if (attributes.get("valign") != null) {

			valignCheckBox.setSelected(true);

			String valign = (String)attributes.get("valign");

			if (valign == null) valignCombo.setSelectedIndex(0);
			else if (valign.equals("top")) valignCombo.setSelectedIndex(1);
			else if (valign.equals("middle")) valignCombo.setSelectedIndex(2);
			else if (valign.equals("bottom")) valignCombo.setSelectedIndex(3);
			else if (valign.equals("baseline")) valignCombo.setSelectedIndex(4);
			else valignCombo.setSelectedIndex(0);

			valignCombo.setEnabled(true);
		}

		// bgcolor is read as a plain string here; a background-color in the style vector, handled
		// next, overrides it.
		if (attributes.get("bgcolor") != null) {

			backgroundCheckBox.setSelected(true);
			colorButton.setColor(ColorParser.parseColor(((EditorBean)getProperty("bean")).escapeText((String)attributes.get("bgcolor"))));
			colorButton.setEnabled(true);
		}

		if (attributes.get("style") != null) {

			String style = (String)((Vector)attributes.get("style")).elementAt(0);
			String color = (String)styleParser.parseMap(style).get("background-color");

			if (color != null) {

				Color myColor = ColorParser.parseColor(color.trim());
				colorButton.setColor( myColor );
				colorButton.setEnabled(true);
			}
		}
		// Reset so that colors loaded from the advanced tab are not treated as user picks; only a
		// later picker use makes OK write a color.
		backgroundChanged = false;
	}

	/**
	 * Changelistener for main table dialog tabbed panel
	 */
	class TabChangeListener implements ChangeListener {

		/**
		 * Kept so the listener can call the dialog's store and load methods.
		 */
		private CellDialog dialog;

		TabChangeListener (CellDialog dialog) {this.dialog = dialog;}

		public void stateChanged (ChangeEvent evt) {

			// Index 0 is the standard tab. Leaving the advanced tab first ends any edit so the
			// loaded values are current; any other tab stores the widget values first.
			if (((JTabbedPane)evt.getSource()).getSelectedIndex() == 0) {  // back to first tab
				advancedPanel.stopEditing();
				dialog.loadFromAttributes();
			}
			else dialog.storeAttributes();  // store the current values
		}
	}  // class TabChangeListener

	/**
	 * Starts the color selection dialog
	 */
	protected class ColorPickerMouseListener extends MouseAdapter {

		/**
		 * The button whose color this listener edits; the picker result is written back to it.
		 */
		ColorButton colorButton;
		Color defaultColor = new Color(0xffffff);
		String newColorString = null;
		Object newColor = null;
		String oldColorString = null;
		Point fixPoint = new Point();

		public ColorPickerMouseListener (ColorButton colorButton) {

			super();
			this.colorButton = colorButton;
		}

		public void mouseReleased (MouseEvent evt) {

			// A disabled button opens no picker. mouseExited(null) is called directly to clear the
			// button's hover state before the chooser appears.
			if (colorButton.isEnabled() == false) ; else {
				colorButton.mouseExited(null);
				// The chooser is placed just below the button: at the button's left edge on
				// screen, with y offset by the button height.
				fixPoint.x = colorButton.getLocationOnScreen().x;
				fixPoint.y = colorButton.getLocationOnScreen().y + colorButton.getSize().height;
				Object color = colorButton.getColor();

				// With no color on the button, the chooser opens on the core default color.
				if (color == null) color = application.getCore().getDefaultColor();

				// The chooser is created once and shared; all of its properties are set again on
				// each open, so palette and template changes made elsewhere are picked up.
				if (colorDialog == null) colorDialog = application.getActions().createColorChooserDialog(customColors);

				colorDialog.setProperty("location", fixPoint);
				colorDialog.setProperty("standardcolors", application.getPalette());
				colorDialog.setProperty("customcolors", application.getTemplates());
				colorDialog.setProperty("automaticcolorenabled", Boolean.TRUE);
				colorDialog.setProperty("customcolorsonly", application.getHiddenFlag());
				colorDialog.setProperty("color", color);
				
				String colorPropertyKey;
				if (dialogMode == 1) colorPropertyKey = "rowdlgbgcolor";
				else colorPropertyKey = "coldlgbgcolor";

				((ColorChooserBean)colorDialog).setPropertyKey(colorPropertyKey);

				// Only a confirmed chooser changes the button; a null result clears its color,
				// which OK then treats as removing the background.
				if(colorDialog != null && colorDialog.showDialog()) {
					Object returnObj = colorDialog.getProperty("color");

					if (returnObj == null) colorButton.setColor(null);
					else {
						Color returnColor = (Color) returnObj;
						colorButton.setColor(returnColor);
					}
				}
				// Custom colors edited in the chooser are kept as application templates unless the
				// hidden flag is set; this runs even when the chooser was cancelled.
				if (!application.getHiddenFlag()) application.setTemplates ((Vector) colorDialog.getProperty ("customcolors"));
			}
			// This test sits outside the enabled check and does not look at the chooser result.
			// Any release sets the flag while showDialog's "background-color" action command is in
			// place.
			if (colorButton.getActionCommand().equals("background-color"))  // flag as changed
			backgroundChanged = true;
		}
	}

	/**
	 * Starts the color selection dialog
	 */
	protected class ColorPickerKeyListener extends KeyAdapter {

		/**
		 * Keyboard counterpart of ColorPickerMouseListener, editing the same button and shared
		 * chooser.
		 */
		ColorButton colorButton;
		Color defaultColor = new Color(0xffffff);
		String newColorString = null;
		Object newColor = null;
		String oldColorString = null;
		Point fixPoint = new Point();

		public ColorPickerKeyListener (ColorButton colorButton) {

			super();
			this.colorButton = colorButton;
		}

		public void keyPressed (KeyEvent evt) {

			// Enter or Space opens the same picker as a mouse release. This path also sets
			// backgroundChanged.
			if (evt.getKeyCode() == KeyEvent.VK_ENTER || evt.getKeyCode() == KeyEvent.VK_SPACE) {

				// Same steps as the mouse listener: clear hover, place the chooser below the
				// button, default a missing color, and create the chooser once.
				if (colorButton.isEnabled() == false) ; else {
					colorButton.mouseExited(null);
					fixPoint.x = colorButton.getLocationOnScreen().x;
					fixPoint.y = colorButton.getLocationOnScreen().y + colorButton.getSize().height;
					Object color = colorButton.getColor();

					if (color == null)
						color = application.getCore().getDefaultColor();

					if (colorDialog == null)
						colorDialog = application.getActions().createColorChooserDialog(customColors);

					colorDialog.setProperty("location", fixPoint);
					colorDialog.setProperty("standardcolors", application.getPalette());
					colorDialog.setProperty("customcolors", application.getTemplates());
					colorDialog.setProperty("automaticcolorenabled", Boolean.TRUE);
					colorDialog.setProperty("customcolorsonly", application.getHiddenFlag());
					colorDialog.setProperty("color", color);
					
					String colorPropertyKey;
					if (dialogMode == 1)
						colorPropertyKey = "rowdlgbgcolor";
					else
						colorPropertyKey = "coldlgbgcolor";

					((ColorChooserBean)colorDialog).setPropertyKey(colorPropertyKey);

					// A confirmed chooser updates or clears the button color. Templates are saved
					// unless the hidden flag is set.
					if(colorDialog != null && colorDialog.showDialog()){

						Object returnObj = colorDialog.getProperty("color");

						if (returnObj == null)
							colorButton.setColor(null);
						else
						{
							Color returnColor = (Color) returnObj;
							colorButton.setColor(returnColor);
						}

					}
					if (!application.getHiddenFlag()){
						application.setTemplates ((Vector) colorDialog.getProperty ("customcolors"));
					}
				}
				if (colorButton.getActionCommand().equals("background-color"))  // flag as changed
				backgroundChanged = true;
			}
		}
	}
}  // class CellDialog
}  // class TableCellProperties
