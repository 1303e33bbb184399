/*
 * Shows a modal form for editing a table's width (percent or pixels), border, cell padding, cell
 * spacing, vertical alignment, background color and border color, all read from and written to
 * this bean's attribute map. doDialog decodes each current value through the EditorBean, loads it
 * into the field objects this class owns, builds the TableFormDialog once, and blocks on show().
 * After the form closes, confirmed says whether OK or Enter passed validation, and only then are
 * the fields encoded and written back, with empty fields stored as null. The nested form lays out
 * and validates those same field objects, and its mouse listener opens one shared color dialog for
 * both color swatches.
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
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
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
import javax.swing.JTextField;

public class TableAttributesDialog extends CustomBean
{
	/**
	 * Layout sizes used as GridBag insets by TableFormDialog: padding + labelSpan (3) is the top
	 * and left inset of most rows, gap (1) is the inner spacing, and rowSpan (3) is the bottom
	 * spacing after a group.
	 */
	final int labelSpan = 2;
	final int fieldSpan = 3;
	final int rowSpan	= 3;
	final int padding	= 1;
	final int gap	= 1;
	/**
	 * Created on the first doDialog call and reused afterwards. Its constructor adds listeners and
	 * combo items to the owner's fields, so it must be built only once per owner.
	 */
	protected TableFormDialog dialog = null;
	/**
	 * Replaced each time validateInput rejects a field.
	 */
	protected MessageDialog errorDialog = null;
	/* form fields */
	JComboBox widthUnitBox = new JComboBox();
	/**
	 * Its foreground also carries state: gray means the incoming valign flag was false, and
	 * doDialog skips writing valign back while it is still gray. Toggling the box in the form
	 * turns it black.
	 */
	JCheckBox valignCheckBox = new JCheckBox();
	JComboBox valignBox = new JComboBox();
	/**
	 * Both swatches are created in doDialog before the form exists, because TableFormDialog's
	 * constructor adds mouse listeners to them and places them in the layout. A swatch's value is
	 * either a Color or the string "Automatic", which stands for no color.
	 */
	ColorSwatchButton bgColorButton = null;
	ColorSwatchButton borderColorButton = null;
	JTextField borderField = new JTextField("",4);
	JTextField widthField = new JTextField("",4);
	JTextField cellpaddingField = new JTextField("",4);
	JTextField cellspacingField = new JTextField("",4);
	/**
	 * Passed to the application printer's createColorDialog when the shared color dialog is first
	 * created.
	 */
	Hashtable colorProperties;
	/**
	 * Created on the first swatch click and then shared by both swatches; its attributes are set
	 * again on every open.
	 */
	CustomBean colorDialog = null;
	EditorState application;
	/**
	 * Reset at the start of each doDialog call. Only the form's OK button or Enter key sets it to
	 * true, and only after validateInput passes.
	 */
	boolean confirmed = false;

	/**
	 * Returns true when the user confirmed. Attributes are changed only in that case.
	 */
	public boolean doDialog()
	{
		// Must be read before the swatches are built, because their constructor takes
		// application.getEditorBean().
		application = (EditorState)getAttribute("application");
		confirmed = false;
		Color c,d;

		c = null;
		String text;
		// A null decode result, or a null from parseColor, leaves c null, and the swatch then
		// shows "Automatic".
		text = ((EditorBean)getAttribute("bean")).decode((String)getAttribute("bgcolor"));
		if (text != null)
			c = ColorNames.parseColor(text);
		
		// With no color, a new swatch is built with black and then switched to "Automatic". An
		// existing swatch is switched directly.
		if (c == null) {
			if (bgColorButton == null)
				bgColorButton = new ColorSwatchButton(application.getEditorBean(),(ColorScheme)getAttribute("windowsetting"), Color.black, "colorfull",22,22, 3,false);
			bgColorButton.setValue("Automatic");
		} else {
			if (bgColorButton == null)
				bgColorButton = new ColorSwatchButton(application.getEditorBean(),(ColorScheme)getAttribute("windowsetting"), c, "colorfull",22,22, 3,false);
			else
				bgColorButton.setValue(c);
		}

		d = null;
		text = ((EditorBean)getAttribute("bean")).decode((String)getAttribute("bordercolor"));
		if (text != null)
			d = ColorNames.parseColor(text);
		
		if (d == null) {
			if (borderColorButton == null)
				borderColorButton = new ColorSwatchButton(application.getEditorBean(),(ColorScheme)getAttribute("windowsetting"), Color.black, "colorfull",22,22, 3,false);
			borderColorButton.setValue("Automatic");
		} else {
			if (borderColorButton == null)
				borderColorButton = new ColorSwatchButton(application.getEditorBean(),(ColorScheme)getAttribute("windowsetting"), d, "colorfull",22,22, 3,false);
			else
				borderColorButton.setValue(d);
		}

		// Built after both swatches exist, since the constructor uses them. The title is a
		// localized string looked up by key.
		if (dialog == null)
			dialog = new TableFormDialog(this,(Frame)getAttribute("frame"),((LangBase)getAttribute("langbase")).getString("TPT"));

		Vector list;

		// The valign list holds the encoded alignment string at index 0 and a Boolean flag at
		// index 1.
		list = (Vector)getAttribute("valign");

		if (list != null) {
			// Compares by identity, so only the Boolean.TRUE instance counts as set.
			if ((Boolean)list.elementAt(1) == Boolean.TRUE) {
				valignCheckBox.setSelected(true);
				valignCheckBox.setForeground(Color.black);
				valignBox.setEnabled(true);
				text = ((EditorBean)getAttribute("bean")).decode((String)list.elementAt(0));

				// Maps the decoded alignment to a combo index in the order the form's constructor
				// adds the items: null or an unknown value gives 0, top 1, middle 2, bottom 3,
				// baseline 4.
				if (text == null)
					valignBox.setSelectedIndex(0);										
				else if (text.equals("top"))
					valignBox.setSelectedIndex(1);
				else if (text.equals("middle"))
					valignBox.setSelectedIndex(2);
				else if (text.equals("bottom"))
					valignBox.setSelectedIndex(3);
				else if (text.equals("baseline"))
					valignBox.setSelectedIndex(4);
				else
					{
					valignBox.setSelectedIndex(0);										
				}
			} else {
				// Flag not set: the checkbox is unselected and grayed, which later keeps the save
				// step from touching valign.
				valignCheckBox.setSelected(false);
				valignCheckBox.setForeground(Color.gray);
				valignBox.setEnabled(false);
			}
		} else {
			// No list at all is treated like an enabled alignment at the default entry.
			valignCheckBox.setSelected(true);
			valignCheckBox.setForeground(Color.black);
			valignBox.setEnabled(true);
			valignBox.setSelectedIndex(0);
		}
		String border,cellpadding,cellspacing,width;
		border = ((EditorBean)getAttribute("bean")).decode((String)getAttribute("border"));
		cellpadding = ((EditorBean)getAttribute("bean")).decode((String)getAttribute("cellpadding"));
		cellspacing = ((EditorBean)getAttribute("bean")).decode((String)getAttribute("cellspacing"));
		width = ((EditorBean)getAttribute("bean")).decode((String)getAttribute("width"));
		if (border != null)
			borderField.setText(border);
		else
			borderField.setText("");
	
		if (cellpadding != null)
			cellpaddingField.setText(cellpadding);
		else
			cellpaddingField.setText("");

		if (cellspacing != null)
			cellspacingField.setText(cellspacing);
		else
			cellspacingField.setText("");

		// A "%" anywhere in the width selects unit 0 and drops the last character, assuming that
		// character is the percent sign. For example, "50%" gives field "50" with unit 0, and
		// "300" gives field "300" with unit 1.
		if (width == null)
			widthField.setText("");
		else {
			if (width.indexOf("%") == -1) {
				widthUnitBox.setSelectedIndex(1);
				widthField.setText(width);
			} else {
				widthUnitBox.setSelectedIndex(0);
				widthField.setText(width.substring(0,width.length() - 1));				
			}
		}

		// The form is modal, so show() blocks until the dialog is disposed by OK, Cancel, Escape,
		// Enter or the window close box.
		dialog.setVisible(false);
		CustomBean.centerOnComponent(((Frame)getAttribute("frame")),dialog);
		dialog.show();

		if (confirmed)
			{

			// encode the values

			if (borderField.getText().equals(""))
				setAttribute("border", null);
			else
				setAttribute("border", ((EditorBean)getAttribute("bean")).encode(borderField.getText()));

			// The unit is re-attached before encoding: "50" with unit 0 is stored as "50%", and
			// with unit 1 as "50".
			if (widthField.getText().equals(""))
				setAttribute("width", null);
			else {
				setAttribute("width", ((EditorBean)getAttribute("bean")).encode(new String(widthField.getText() + (widthUnitBox.getSelectedIndex() == 0 ? "%" : ""))));
			}

			if (cellpaddingField.getText().equals(""))
				setAttribute("cellpadding", null);
			else {
				setAttribute("cellpadding", ((EditorBean)getAttribute("bean")).encode(cellpaddingField.getText()));
			}

			if (cellspacingField.getText().equals(""))
				setAttribute("cellspacing", null);
			else {
				setAttribute("cellspacing", ((EditorBean)getAttribute("bean")).encode(cellspacingField.getText()));
			}

			// A String value (the "Automatic" marker) clears the attribute. A Color is turned into
			// a hex string by ColorNames and then encoded.
			if (bgColorButton.getValue() instanceof String)
				setAttribute("bgcolor", null);
			else
				setAttribute("bgcolor", ((EditorBean)getAttribute("bean")).encode(ColorNames.toHexString((Color)bgColorButton.getValue())));

			if (borderColorButton.getValue() instanceof String)
				setAttribute("bordercolor", null);
			else
				setAttribute("bordercolor", ((EditorBean)getAttribute("bean")).encode(ColorNames.toHexString((Color)borderColorButton.getValue())));

			// Skipped while the checkbox is still gray, that is, when the incoming flag was false
			// and the user never toggled the box.
			if (valignCheckBox.getForeground() != Color.gray)
				{
				// Unchecked: the incoming list is reused with a null alignment and a TRUE flag.
				// With no incoming list, nothing is written.
				if (!valignCheckBox.isSelected()) {
					if (list != null) {
						list.setElementAt(null,0);
						list.setElementAt(Boolean.TRUE,1);
						setAttribute("valign",list);
					}
				} else {
					String alignVal = null;
					Vector alignList;

					// Index 0 (the default entry) leaves alignVal null, and that null is what gets
					// passed to encode.
					switch (valignBox.getSelectedIndex()) {
						case 1:alignVal = "top";
							break;
						case 2:alignVal = "middle";
							break;
						case 3:alignVal = "bottom";
							break;
						case 4:alignVal = "baseline";
							break;
					}

					// A new list is always written, with the flag set to TRUE.
					alignList = new Vector();
					alignList.addElement(((EditorBean)getAttribute("bean")).encode(alignVal));
					alignList.addElement(Boolean.TRUE);
					setAttribute("valign",alignList);
				}
			}
		}

		return confirmed;
	}

	/**
	 * Modal dialog that arranges the owner's fields, checks them on OK or Enter, and reports the
	 * result only through owner.confirmed. It listens to its own buttons and to key presses on
	 * every control.
	 */
	static class TableFormDialog extends JDialog implements ActionListener, KeyListener
		{
		JButton okButton,cancelButton;
		final TableAttributesDialog owner;
		/**
		 * Spinner controls placed beside the three integer fields they wrap.
		 */
		SpinnerButtons cellpaddingWrapper,cellspacingWrapper,borderWrapper;

		/**
		 * Checks border, width, cell padding and cell spacing in that order, and stops at the
		 * first bad field after showing a message dialog. Empty fields always pass.
		 */
		private boolean validateInput()
			{
			Integer value;
			
			/* check border entry */
			{
			if (!owner.borderField.getText().equals("")) {
					try {
						// Integer.valueOf rejects decimals, surrounding spaces and values outside
						// the int range, so "2.5", " 3" and "99999999999" all fail here.
						value = Integer.valueOf(owner.borderField.getText());
					} catch (java.lang.NumberFormatException ex) {
						owner.errorDialog = new MessageDialog((EditorState)owner.getAttribute("application"),((LangBase)owner.getAttribute("langbase")).getString("WTL"),((LangBase)owner.getAttribute("langbase")).getString("BV"));
						owner.errorDialog.show();
						return false;
					}
					// Only negatives are rejected, so a border of 0 is accepted.
					if (value.intValue() < 0) {
						owner.errorDialog = new MessageDialog((EditorState)owner.getAttribute("application"),((LangBase)owner.getAttribute("langbase")).getString("WTL"),((LangBase)owner.getAttribute("langbase")).getString("BP"));
						owner.errorDialog.show();
						return false;
					}
			}
			}
			
			/* check width or width unit entry */
			{
			if (!owner.widthField.getText().equals(""))
				{
					try {
						value = Integer.valueOf(owner.widthField.getText());
					} catch (java.lang.NumberFormatException ex) {
						owner.errorDialog = new MessageDialog((EditorState)owner.getAttribute("application"),((LangBase)owner.getAttribute("langbase")).getString("WTL"),((LangBase)owner.getAttribute("langbase")).getString("WV"));
						owner.errorDialog.show();
						return false;
					}
					// Unit 0 (percent) needs 1 to 100: 100 passes, while 0 and 101 fail. Pixels
					// only need to be above 0.
					if (owner.widthUnitBox.getSelectedIndex() == 0) {
						if (value.intValue() > 100 ||  value.intValue() <= 0) {
							owner.errorDialog = new MessageDialog((EditorState)owner.getAttribute("application"),((LangBase)owner.getAttribute("langbase")).getString("WTL"),((LangBase)owner.getAttribute("langbase")).getString("WLIP2"));
							owner.errorDialog.show();
							return false;
						}
					} else {
						if (value.intValue() <= 0) {
							owner.errorDialog = new MessageDialog((EditorState)owner.getAttribute("application"),((LangBase)owner.getAttribute("langbase")).getString("WTL"),((LangBase)owner.getAttribute("langbase")).getString("WGTZ"));
							owner.errorDialog.show();
							return false;
						}
					}
			}
			}

			/* check cellpadding entry */
			{
			if (!owner.cellpaddingField.getText().equals(""))
				{
					try {
						value = Integer.valueOf(owner.cellpaddingField.getText());
					} catch (java.lang.NumberFormatException ex) {
						owner.errorDialog = new MessageDialog((EditorState)owner.getAttribute("application"),((LangBase)owner.getAttribute("langbase")).getString("WTL"),((LangBase)owner.getAttribute("langbase")).getString("CPV"));
						owner.errorDialog.show();
						return false;
					}
					// Zero padding is allowed; only negatives fail.
					if (value.intValue() < 0) {
						owner.errorDialog = new MessageDialog((EditorState)owner.getAttribute("application"),((LangBase)owner.getAttribute("langbase")).getString("WTL"),((LangBase)owner.getAttribute("langbase")).getString("CPP"));
						owner.errorDialog.show();
						return false;
					}
			}
			}

			/* check cellspacing entry */
			{
			if (!owner.cellspacingField.getText().equals(""))
				{
					try {
						value = Integer.valueOf(owner.cellspacingField.getText());
					} catch (java.lang.NumberFormatException ex) {
						owner.errorDialog = new MessageDialog((EditorState)owner.getAttribute("application"),((LangBase)owner.getAttribute("langbase")).getString("WTL"),((LangBase)owner.getAttribute("langbase")).getString("CSV"));
						owner.errorDialog.show();
						return false;
					}
					// Zero spacing is allowed; only negatives fail.
					if (value.intValue() < 0) {
						owner.errorDialog = new MessageDialog((EditorState)owner.getAttribute("application"),((LangBase)owner.getAttribute("langbase")).getString("WTL"),((LangBase)owner.getAttribute("langbase")).getString("CSP"));
						owner.errorDialog.show();
						return false;
					}
			}
			}
			return true;
			}

		/**
		 * Builds the whole form once. The owner's fields and both swatches must already exist.
		 */
		TableFormDialog(TableAttributesDialog owner,Frame frame,String title) {
			super(frame,title, true);
			this.owner = owner;
			okButton = cancelButton = null;
			cellpaddingWrapper = new SpinnerButtons(owner.cellpaddingField);
			cellspacingWrapper = new SpinnerButtons(owner.cellspacingField);
			borderWrapper = new SpinnerButtons(owner.borderField);
			// Closing the window disposes without setting confirmed, so doDialog sees a cancel.
			this.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					dispose();
				}
			});

			// The same key listener goes on the dialog and on every control, so Escape and Enter
			// work whichever one has focus.
			addKeyListener(this);

			// The button labels are padded with spaces. actionPerformed trims them before
			// comparing.
			okButton = new JButton("   " + ((LangBase)owner.getAttribute("langbase")).getString("BTN_OK") + "   ");
			cancelButton = new JButton("   " + ((LangBase)owner.getAttribute("langbase")).getString("BTN_CANCEL") + "   ");
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);

			okButton.addKeyListener(this);
			cancelButton.addKeyListener(this);
			owner.borderField.addKeyListener(this);
			owner.widthField.addKeyListener(this);
			owner.widthUnitBox.addKeyListener(this);
			owner.cellpaddingField.addKeyListener(this);
			owner.cellspacingField.addKeyListener(this);
			cellpaddingWrapper.addKeyListener(this);
			cellspacingWrapper.addKeyListener(this);
			borderWrapper.addKeyListener(this);
			owner.valignCheckBox.addKeyListener(this);
			owner.valignBox.addKeyListener(this);
			owner.bgColorButton.addMouseListener(new ColorPickerMouseListener(this,owner.bgColorButton));
			owner.borderColorButton.addMouseListener(new ColorPickerMouseListener(this,owner.borderColorButton));
			// Selecting the box enables the alignment combo, and clearing it disables the combo.
			// Both branches set a black foreground, which ends the gray "leave unchanged" state.
			owner.valignCheckBox.addItemListener(new java.awt.event.ItemListener() {
				public void itemStateChanged (ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						owner.valignCheckBox.setForeground(Color.black);
						owner.valignBox.setEnabled(true);
					} else {
						owner.valignCheckBox.setForeground(Color.black);
						owner.valignBox.setEnabled(false);
					}
				}
			});

			/* initialize ComboBoxes */
			owner.widthUnitBox.addItem(((LangBase)owner.getAttribute("langbase")).getString("P%"));
			// doDialog and the save step rely on this item order: width unit 0 is percent and 1 is
			// pixels, and valign runs default, top, middle, bottom, baseline.
			owner.widthUnitBox.addItem(((LangBase)owner.getAttribute("langbase")).getString("PX"));
			owner.widthUnitBox.setSelectedIndex(0);
			owner.valignBox.addItem(((LangBase)owner.getAttribute("langbase")).getString("DFL"));
			owner.valignBox.addItem(((LangBase)owner.getAttribute("langbase")).getString("TOP"));
			owner.valignBox.addItem(((LangBase)owner.getAttribute("langbase")).getString("MDL"));
			owner.valignBox.addItem(((LangBase)owner.getAttribute("langbase")).getString("BTM"));
			owner.valignBox.addItem(((LangBase)owner.getAttribute("langbase")).getString("BLN"));
			owner.valignBox.setSelectedIndex(0);

			// Each row is a label with gridwidth 1 followed by a panel with REMAINDER, which ends
			// the row. weightx 1.0 on the panels gives extra width to the field column.
			GridBagLayout gbl = new GridBagLayout();
			GridBagConstraints gbc = new GridBagConstraints();
			getContentPane().setLayout(gbl);

			JLabel widthLabel = new JLabel (((LangBase)owner.getAttribute("langbase")).getString("TW"));

			gbc.gridwidth = 1;
			// With the constants, this is top 3, left 3, bottom 1, right 1.
			gbc.insets = new Insets(owner.padding+owner.labelSpan,owner.padding+owner.labelSpan,owner.gap,owner.gap);
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbl.setConstraints(widthLabel,gbc);
			getContentPane().add(widthLabel);

			FlowLayout fl;
			// One left-aligned FlowLayout, with a 2 px horizontal gap and no vertical gap, is
			// shared by all the field panels.
			fl = new FlowLayout(FlowLayout.LEFT);
			fl.setHgap(2);
			fl.setVgap(0);

			gbc.weightx = 1.0;

			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			JPanel widthPanel = new JPanel(fl);
			widthPanel.add(owner.widthField);
			widthPanel.add(owner.widthUnitBox);
			gbl.setConstraints(widthPanel, gbc);
			getContentPane().add(widthPanel);

			JLabel borderLabel = new JLabel (((LangBase)owner.getAttribute("langbase")).getString("BLW"));
			// The last row of a group gets bottom inset rowSpan (3) to separate it from the line
			// below.
			gbc.insets = new Insets(owner.gap,owner.padding+owner.labelSpan,owner.rowSpan,owner.gap);
			gbc.gridwidth = 1;
			gbc.weightx = 0.0;
			gbl.setConstraints(borderLabel,gbc);
			getContentPane().add(borderLabel);

			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.weightx = 1.0;

			JPanel borderPanel  = new JPanel(fl);
			borderPanel.add(owner.borderField);
			borderPanel.add(borderWrapper);			
			gbl.setConstraints(borderPanel, gbc);
			getContentPane().add(borderPanel);


			/* line */
			DoubleLinePanel dlp  = new DoubleLinePanel();
			
			// The separator width is the label's text width plus the width of the first unit item
			// plus 160 px. For example, 60 + 20 + 160 gives 240.
			FontMetrics fm = widthLabel.getFontMetrics(widthLabel.getFont());
			int dialogWidth = fm.stringWidth(widthLabel.getText()) + fm.stringWidth( (String)owner.widthUnitBox.getItemAt(0)) + 160;

			dlp.setSize(dialogWidth,5);

			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			// The separator spans the whole row with no side insets.
			gbc.insets = new Insets(owner.gap,0,owner.rowSpan,0);
			gbc.weightx = 0.0;
			gbl.setConstraints(dlp, gbc);
			getContentPane().add(dlp);


			gbc.fill = GridBagConstraints.NONE;

			JLabel cellpaddingLabel = new JLabel (((LangBase)owner.getAttribute("langbase")).getString("CP"));
			cellpaddingLabel.setSize(borderLabel.getSize());

			// Starts the padding and spacing group with the same top and left inset as the first
			// row.
			gbc.insets = new Insets(owner.padding + owner.labelSpan,owner.padding+owner.labelSpan,owner.gap,owner.gap);
			gbc.gridwidth = 1;

			gbl.setConstraints(cellpaddingLabel, gbc);
			getContentPane().add(cellpaddingLabel);

			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.weightx = 1.0;

			gbc.fill = GridBagConstraints.HORIZONTAL;
			JPanel cellpaddingPanel = new JPanel(fl);
			cellpaddingPanel.add(owner.cellpaddingField);
			cellpaddingPanel.add(cellpaddingWrapper);
			gbl.setConstraints(cellpaddingPanel, gbc);
			getContentPane().add(cellpaddingPanel);

			JLabel cellspacingLabel = new JLabel (((LangBase)owner.getAttribute("langbase")).getString("CS"));
			cellspacingLabel.setSize(borderLabel.getSize());
			
			gbc.insets = new Insets(owner.gap,owner.padding + owner.labelSpan,owner.rowSpan,owner.gap);
			gbc.gridwidth = 1;
			gbc.weightx = 0.0;

			gbc.fill = GridBagConstraints.NONE;

			gbl.setConstraints(cellspacingLabel, gbc);
			getContentPane().add(cellspacingLabel);

			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.weightx = 1.0;

			gbc.fill = GridBagConstraints.HORIZONTAL;

			JPanel cellspacingPanel = new JPanel(fl);
			cellspacingPanel.add(owner.cellspacingField);
			cellspacingPanel.add(cellspacingWrapper);
			gbl.setConstraints(cellspacingPanel, gbc);
			getContentPane().add(cellspacingPanel);

			gbc.gridwidth = 1;
			gbc.weightx = 0.0;
			gbc.fill = gbc.NONE;
			owner.valignCheckBox.setLabel(((LangBase)owner.getAttribute("langbase")).getString("TVAL"));
			gbc.insets = new Insets(owner.padding + owner.labelSpan,owner.padding + owner.labelSpan,owner.rowSpan,0);
			gbl.setConstraints(owner.valignCheckBox,gbc);
			getContentPane().add(owner.valignCheckBox);

			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.weightx = 1.0;
			// The alignment combo gets one more pixel of left inset than its checkbox.
			gbc.insets = new Insets(owner.padding + owner.labelSpan,owner.padding + owner.labelSpan + 1,owner.rowSpan,0);
			gbl.setConstraints(owner.valignBox,gbc);
			getContentPane().add(owner.valignBox);

			// The second separator reuses the same width as the first.
			dlp = new DoubleLinePanel();
			gbc.fill = GridBagConstraints.HORIZONTAL;			
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			dlp.setSize(dialogWidth,5);
			gbc.insets = new Insets(owner.gap,0,owner.rowSpan,0);
			gbl.setConstraints(dlp,gbc);
			getContentPane().add(dlp);


			gbc.gridwidth = 1;
			gbc.fill = gbc.NONE;
			gbc.weightx = 0.0;
			JLabel bgColorLabel = new JLabel(((LangBase)owner.getAttribute("langbase")).getString("TABGCL"));
			bgColorLabel.setSize(borderLabel.getSize());
			gbc.insets = new Insets(owner.padding + owner.labelSpan,owner.padding + owner.labelSpan,owner.gap,owner.gap);
			gbl.setConstraints(bgColorLabel,gbc);
			getContentPane().add(bgColorLabel);

			JPanel bgColorPanel = new JPanel(fl);
			bgColorPanel.add(owner.bgColorButton);
			gbc.insets = new Insets(owner.padding + owner.labelSpan,0,0,0);
			// WIDTH is the ImageObserver constant inherited through JDialog, used here as the
			// horizontal weight. weighty 400.0 with fill BOTH gives spare vertical space to the
			// color rows.
			gbc.weightx = WIDTH;
			gbc.weighty = 400.0;
			gbc.fill = gbc.BOTH;
			gbc.gridwidth  = gbc.REMAINDER;
			gbl.setConstraints(bgColorPanel,gbc);
			getContentPane().add(bgColorPanel);

			gbc.gridwidth = 1;
			gbc.weightx = 0.0;
			JLabel borderColorLabel = new JLabel(((LangBase)owner.getAttribute("langbase")).getString("TABDCL"));
			borderColorLabel.setSize(borderLabel.getSize());
			gbc.insets = new Insets(owner.padding + owner.labelSpan,owner.padding + owner.labelSpan,owner.gap,owner.gap);
			gbc.gridwidth = 1;
			gbl.setConstraints(borderColorLabel,gbc);
			getContentPane().add(borderColorLabel);

			JPanel borderColorPanel = new JPanel(fl);
			borderColorPanel.add(owner.borderColorButton);
			gbc.insets = new Insets(owner.padding + owner.labelSpan,0,0,0);
			gbc.weightx = WIDTH;
			gbc.weighty = 400.0;
			gbc.fill = gbc.BOTH;
			gbc.gridwidth  = gbc.REMAINDER;
			gbl.setConstraints(borderColorPanel,gbc);
			getContentPane().add(borderColorPanel);

			// The OK and Cancel buttons are centered in a panel that keeps the last constraints
			// (REMAINDER, fill BOTH).
			JPanel copyright = new JPanel();
			copyright.setLayout(new FlowLayout(FlowLayout.CENTER));
			copyright.add(okButton);
			copyright.add(cancelButton);
			gbl.setConstraints(copyright, gbc);
			getContentPane().add(copyright);

			// pack() sizes the dialog to the preferred sizes computed above, then the size is
			// fixed.
			pack();
			setResizable(false);
			}

		/**
		 * Compares the trimmed action command with the trimmed localized OK and Cancel labels,
		 * ignoring case. A failed validation leaves the form open with the error shown.
		 */
		public void actionPerformed(ActionEvent event)
			{
			String label = new String(event.getActionCommand()).trim();

			String ok = new String(((LangBase)owner.getAttribute("langbase")).getString("BTN_OK"));
			String cancel = new String(((LangBase)owner.getAttribute("langbase")).getString("BTN_CANCEL"));
			String okString = ok.trim();
			String cancelString = cancel.trim();

			if (label.equalsIgnoreCase(okString))
			{
				if (validateInput()) {
					owner.confirmed = true;
					dispose();
				}
			} else if (label.equalsIgnoreCase(cancelString))
				{
					dispose();
				}
			}

		public void keyTyped(KeyEvent evt){
		}
		/**
		 * Escape closes without confirming. Enter on any component except Cancel validates and
		 * confirms, and stays open on failure. Enter on Cancel just closes.
		 */
		public void keyPressed(KeyEvent evt)
			{
				if (evt.getKeyCode() == evt.VK_ESCAPE)
					dispose();
				else if (evt.getKeyCode() == evt.VK_ENTER)
				{
					if (!evt.getComponent().equals(cancelButton))
					{
						if (!validateInput())
							return;
						owner.confirmed = true;
					}
					dispose();
				}
		}
		public void keyReleased(KeyEvent evt)
			{
			}

		/**
		 * One instance per swatch button. Each opens the owner's shared color dialog below its
		 * button and stores the chosen color back into the swatch.
		 */
		protected static class ColorPickerMouseListener extends MouseAdapter
		{
			Color background;
			String colorName;
			Object colorValue;
			String savedName;
			ColorSwatchButton colorButton;
			Point location;
			private final TableFormDialog form;

			public ColorPickerMouseListener (TableFormDialog form, ColorSwatchButton button)
			{
				this.form = form;
				this.background = new Color (0xffffff);
				this.colorName = null;
				this.colorValue = null;
				this.savedName = null;
				this.location = new Point();
				this.colorButton = button;
			}

		/**
		 * Places the popup just under the button. For a button at screen position (200,150) that
		 * is 22 px high, the location becomes (200,172).
		 */
		public void mouseReleased (MouseEvent evt)
			{
				colorButton.mouseExited(null);
				location.x = colorButton.getLocationOnScreen().x;
				location.y = colorButton.getLocationOnScreen().y + colorButton.getSize().height;
				Object value = colorButton.getValue();
				// "Automatic" has no Color of its own, so the editor core's default color is
				// offered as the starting color.
				if (value instanceof String)
					value = form.owner.application.getEditorCore().getDefaultColor();
				if (form.owner.colorDialog == null)
					form.owner.colorDialog = form.owner.application.getPrinter().createColorDialog(form.owner.colorProperties);
				((CustomBean)form.owner.colorDialog).setAttribute("location", location);
				((CustomBean)form.owner.colorDialog).setAttribute("standardcolors", form.owner.application.getColors());
				((CustomBean)form.owner.colorDialog).setAttribute("customcolors",form.owner.application.getFontNames());
				((CustomBean)form.owner.colorDialog).setAttribute("automaticcolorenabled", Boolean.TRUE);
				((CustomBean)form.owner.colorDialog).setAttribute("customcolorsonly", form.owner.application.getVisible());
				((CustomBean)form.owner.colorDialog).setAttribute("color", value);
				// The color dialog's doDialog blocks. Only a true return updates the swatch, and a
				// null color comes back as "Automatic".
				if (form.owner.colorDialog != null && ((CustomBean)form.owner.colorDialog).doDialog())
				{
					value = ((CustomBean)form.owner.colorDialog).getAttribute("color");
					colorButton.setValue(value == null ? "Automatic" : value);
				}
				// When the application's getVisible() is false, the color dialog's customcolors
				// attribute, which was seeded from getFontNames(), is written back through
				// setFontNames.
				if (!form.owner.application.getVisible())
					form.owner.application.setFontNames((Vector)((CustomBean)form.owner.colorDialog).getAttribute("customcolors"));
			}
		}

		}
	}
