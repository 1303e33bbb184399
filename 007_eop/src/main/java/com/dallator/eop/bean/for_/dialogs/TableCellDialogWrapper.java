package com.dallator.eop.bean.for_.dialogs;

import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.for_.popup.ColorSwatchButton;
import com.dallator.eop.bean.attribute.MessageDialog;
import com.dallator.eop.bean.state.EditorState;
import com.dallator.eop.editor.ColorScheme;
import com.dallator.eop.editor.util.ColorNames;
import com.dallator.eop.editor.util.LangBase;

import java.awt.Color;
import java.awt.FlowLayout;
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
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * This class is a wrapper for the table cell property dialog.
 */
public class TableCellDialogWrapper extends CustomBean{
	/**
	 * This variable indicates the gap between components in the panel.
	 * This gap between components is wide and we use it when the layout is GridBaglayout.
	 */
	final int panelGapWide = 5;

	/**
	 * This variable indicates the gap between components in the panel.
	 * This gap between components is narrow and we use it when the layout is GridBaglayout.
	 */
	final int panelGapNarrow = 3;

	/**
	 * This variable indicates the gap between components in the panel in the top row
	 */
	final int panelGapTop = 3;
	/** The custom dialog which display the content of the assigned wrapper(cell dialog). */
	protected TableCellDialog cellDialog = null;
	/** The error dialog which shows the error message. */
	protected MessageDialog errorDialog = null;
	/** This checkbox indicates whether this cell is a header cell or not. */
    JCheckBox headerCellCheckBox = new JCheckBox();
	/** This comboBox offers "%" and "pixels" as the unit of the height. */
    JComboBox<String> heightUnitCombo = new JComboBox<String>();
	/** This comboBox offers "%" and "pixels" as the unit of the width. */
    JComboBox<String> widthUnitCombo = new JComboBox<String>();
	/** This textField contains the value of the height of the cell. */
    JTextField heightField = new JTextField("", 4);
	/** This textField contains the value of the width of the cell. */
    JTextField widthField = new JTextField("", 4);
	/** This is the button which shows the background color of the cell. */
    ColorSwatchButton colorButton = null;
	/** This combo box offers 5 options for vertical alignment in a cell, namely,
	 *  Standard, Top, Middle, Bottom and Baseline.
	 */
    JComboBox<String> valignCombo = new JComboBox<String>();
	/** The color dialog wrapper which is responsible for the color choosing */
    CustomBean colorDialogWrapper = null;
	// This is the context map of the color dialog
	Hashtable colorDialogContext;
	/** This is the application state. */
    EditorState application;
	/** This is the "OK" button. */
    JButton okButton = null;
	/** This is the "Cancel" button, */
    JButton cancelButton = null;
	/** This variable indicates whether clicking the "OK" button or the "Cancel" button. */
    boolean confirmed = false;
	/** Change flag of the cell dialog; not set in this class. */
    boolean changed = false;

	//================================    Public Method       ===========================

	/**
	 * Instantiates the Table Cell Property Dialog.
	 */
	public boolean doDialog(){
		// application must be set before the swatch button is built below. The button must exist
		// before the dialog constructor runs, because the constructor attaches a listener to it
		// and places it in the layout.
		this.application = (EditorState) this.getAttribute("application");

		String title = ((LangBase)this.getAttribute("langbase")).getString("CETL");
		String bgcolor = ((EditorBean) this.getAttribute("bean")).decode((String)this.getAttribute("bgcolor"));

		// A missing or unparseable colour shows a black swatch whose value is the string
		// "Automatic". On confirmation, a String value clears bgcolor instead of storing a colour.
		Color c = null ;
		if (bgcolor != null){
			c = ColorNames.parseColor(bgcolor);
		}
		if (c == null){
			if (colorButton == null) colorButton = new ColorSwatchButton(application.getEditorBean(), ((ColorScheme) this.getAttribute("windowsetting")), Color.black, "colorfull", 22, 22, 3,false);
			colorButton.setValue("Automatic");
		}else{
			if (colorButton == null) colorButton = new ColorSwatchButton(application.getEditorBean(), ((ColorScheme) this.getAttribute("windowsetting")), c, "colorfull", 22, 22, 3,false);
			else colorButton.setValue(c);
		}

		// The dialog is built once per wrapper and reused. It must exist before the fields are
		// filled below, because its constructor adds the unit and alignment items, and
		// setSelectedIndex on an empty combo throws IllegalArgumentException.
		if (this.cellDialog == null) this.cellDialog = new TableCellDialog(this,((Frame) this.getAttribute("frame")), title );

		String height = ((EditorBean) this.getAttribute("bean")).decode((String)this.getAttribute("height"));
		if (height == null){
			heightField.setText("");
		}else{
			// A value without "%" is taken as pixels (index 1). With "%", the last character is
			// dropped: "50%" gives "50" in percent, while "120" gives "120" in pixels. A null
			// value leaves the unit selection unchanged.
			if (height.indexOf("%") == -1){
				heightUnitCombo.setSelectedIndex(1);
				heightField.setText(height);
			}else{
				heightUnitCombo.setSelectedIndex(0);
				heightField.setText(height.substring(0,height.length()-1));
			}
		}

		String width = ((EditorBean) this.getAttribute("bean")).decode((String)this.getAttribute("width"));
		if (width == null){
			widthField.setText("");
		}else{
			if (width.indexOf("%") == -1){
				widthUnitCombo.setSelectedIndex(1);
				widthField.setText(width);
			}else{
				widthUnitCombo.setSelectedIndex(0);
				widthField.setText(width.substring(0,width.length()-1));
			}
		}

		String valign = ((EditorBean) this.getAttribute("bean")).decode((String)this.getAttribute("valign"));
		if (valign == null){
			valignCombo.setSelectedIndex(0);
		}else{
			// These indexes must match the order of the items added in TableCellDialog and the
			// switch that maps them back; unknown values fall back to index 0.
			if (valign.equals("top")) valignCombo.setSelectedIndex(1);
			else if (valign.equals("middle")) valignCombo.setSelectedIndex(2);
			else if (valign.equals("bottom")) valignCombo.setSelectedIndex(3);
			else if (valign.equals("baseline")) valignCombo.setSelectedIndex(4);
			else valignCombo.setSelectedIndex(0);
		}

		// When headercell is absent, the checkbox keeps its current state; once the dialog is
		// confirmed, it is always written as "true" or "false".
		if ((String)this.getAttribute("headercell") != null){
			if (((String)this.getAttribute("headercell")).equals("true"))
				headerCellCheckBox.setSelected(true);
			else headerCellCheckBox.setSelected(false);
		}

		this.confirmed = false;
		this.cellDialog.setVisible(false);
		this.centerOnComponent( ((Frame) this.getAttribute("frame")), this.cellDialog);
		// The dialog is modal, so this blocks until it is disposed; the reads below see the user's
		// final input.
		this.cellDialog.show();

		// Attributes are written back only after OK or Enter has passed validation; cancelling
		// leaves them as they were.
		if (this.confirmed){
			if (!heightField.getText().equals("")){
				// Unit index 0 appends "%", so "40" in percent becomes "40%"; an empty field
				// removes the attribute.
				this.setAttribute("height",((EditorBean) this.getAttribute("bean")).encode(new String(heightField.getText()+ ((heightUnitCombo.getSelectedIndex() == 0)?"%":""))));
			}else this.setAttribute("height", null);

			if (!widthField.getText().equals("")){
				this.setAttribute("width",((EditorBean) this.getAttribute("bean")).encode(new String(widthField.getText()+( (widthUnitCombo.getSelectedIndex() == 0)?"%":""))));
			}else this.setAttribute("width", null);

			if ( colorButton.getValue() instanceof String )
				this.setAttribute("bgcolor", null);
			else
				this.setAttribute("bgcolor",((EditorBean) this.getAttribute("bean")).encode(ColorNames.toHexString((Color)colorButton.getValue())));

            String valignValue = null;
			switch (valignCombo.getSelectedIndex()) {
				case 0 :
					// Index 0, the default item, passes null so that no explicit alignment is
					// stored.
					valignValue = null;
					break;
				case 1 :
					valignValue = "top";
					break;
				case 2 :
					valignValue = "middle";
					break;
				case 3 :
					valignValue = "bottom";
					break;
				case 4 :
					valignValue = "baseline";
					break;
			}
			this.setAttribute("valign", ((EditorBean) this.getAttribute("bean")).encode(valignValue));

			if (headerCellCheckBox.isSelected())
			{
				this.setAttribute("headercell", "true");
			}else{
				this.setAttribute("headercell", "false");
			}
		}

		// This is set on both outcomes, including cancel.
		this.setAttribute("customcolor",this.application.getFontNames());

		return this.confirmed;
	}

	/**
	 * This is the table Cell Property Dialog.
	 * @see javax.swing.JDialog
	 */
	static class TableCellDialog extends JDialog implements ActionListener,KeyListener {

		private final TableCellDialogWrapper wrapper;
		/**
		 * Modal dialog that creates the wrapper's OK and Cancel buttons and registers the
		 * listeners. It lays out the rows height, width, vertical alignment, colour, header cell
		 * and buttons.
		 */
		TableCellDialog(final TableCellDialogWrapper wrapper, Frame frame, String title){
			super(frame, title, true);
            this.wrapper = wrapper;
            // This context is kept for the colour dialog, which the swatch listener creates on the
            // first click.
            this.wrapper.colorDialogContext = new Hashtable();
			this.addWindowListener(
					new WindowAdapter() {
						public void windowClosing(WindowEvent e) {
							dispose();
						}
					}
			);
			this.addKeyListener(this);
			// The labels are padded with spaces, so actionPerformed trims the action command and
			// both labels before comparing.
			this.wrapper.okButton = new JButton("   "+ ((LangBase)this.wrapper.getAttribute("langbase")).getString("BTN_OK") +"   " );
			this.wrapper.cancelButton = new JButton("   "+ ((LangBase)this.wrapper.getAttribute("langbase")).getString("BTN_CANCEL") +"   " );
			this.wrapper.okButton.addActionListener(this);
			this.wrapper.cancelButton.addActionListener(this);

			// Each input forwards its keys here, so Enter and Escape work while it has the focus;
			// the colour button and the checkbox are not registered.
			this.wrapper.okButton.addKeyListener(this);
			this.wrapper.cancelButton.addKeyListener(this);
			this.wrapper.heightField.addKeyListener(this);
			this.wrapper.widthField.addKeyListener(this);
			this.wrapper.heightUnitCombo.addKeyListener(this);
			this.wrapper.widthUnitCombo.addKeyListener(this);
			this.wrapper.valignCombo.addKeyListener(this);

			this.wrapper.colorButton.addMouseListener ( new ColorSwatchListener(this, this.wrapper.colorButton) );

			// Item 0 is percent and item 1 is pixels; doDialog and validateInput rely on this
			// order.
			this.wrapper.heightUnitCombo.addItem( ((LangBase)this.wrapper.getAttribute("langbase")).getString("P%") );
			this.wrapper.heightUnitCombo.addItem( ((LangBase)this.wrapper.getAttribute("langbase")).getString("PX") );
			this.wrapper.heightUnitCombo.setSelectedIndex(0);

			this.wrapper.widthUnitCombo.addItem( ((LangBase)this.wrapper.getAttribute("langbase")).getString("P%") );
			this.wrapper.widthUnitCombo.addItem( ((LangBase)this.wrapper.getAttribute("langbase")).getString("PX") );
			this.wrapper.widthUnitCombo.setSelectedIndex(0);

			// This order fixes the indexes 0 to 4 used by doDialog: default, top, middle, bottom,
			// baseline.
			this.wrapper.valignCombo.addItem( ((LangBase)this.wrapper.getAttribute("langbase")).getString("DFL") );
			this.wrapper.valignCombo.addItem( ((LangBase)this.wrapper.getAttribute("langbase")).getString("TOP") );
			this.wrapper.valignCombo.addItem( ((LangBase)this.wrapper.getAttribute("langbase")).getString("MDL") );
			this.wrapper.valignCombo.addItem( ((LangBase)this.wrapper.getAttribute("langbase")).getString("BTM") );
			this.wrapper.valignCombo.addItem( ((LangBase)this.wrapper.getAttribute("langbase")).getString("BLN") );
			this.wrapper.valignCombo.setSelectedIndex(0);

			/** GridBagLayout is the geometry manager of the Table Cell Dialog according to which the positions of
			 * any component in the the Table Cell Dialog are constrained. */
			GridBagLayout dialogLayout = new GridBagLayout();
			GridBagConstraints constraints = new GridBagConstraints();

			this.getContentPane().setLayout(dialogLayout);

			JLabel heightLabel  = new JLabel();
			JLabel widthLabel  = new JLabel();
			heightLabel.setText(((LangBase)this.wrapper.getAttribute("langbase")).getString("CEH"));
			widthLabel.setText(((LangBase)this.wrapper.getAttribute("langbase")).getString("CEW"));

			constraints.anchor = GridBagConstraints.WEST;
			// The constraints are reused, and setConstraints stores a copy, so each setting
			// carries over until it is changed. gridwidth REMAINDER ends a row and is reset to 1
			// for the next label.
			constraints.insets = new Insets(wrapper.panelGapTop, wrapper.panelGapNarrow, wrapper.panelGapTop, 0);
			dialogLayout.setConstraints(heightLabel, constraints);
			this.getContentPane().add(heightLabel);
			// Only the text fields take extra width; labels and combos keep their preferred size.
			constraints.weightx = 1;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.insets = new Insets(wrapper.panelGapTop, 0, wrapper.panelGapTop, wrapper.panelGapWide);
			dialogLayout.setConstraints(this.wrapper.heightField, constraints);
			this.getContentPane().add(this.wrapper.heightField);

			constraints.weightx = 0;
			constraints.fill = GridBagConstraints.NONE;
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			constraints.insets = new Insets(wrapper.panelGapTop, 0, wrapper.panelGapTop, 0);
			dialogLayout.setConstraints(this.wrapper.heightUnitCombo, constraints);
			this.getContentPane().add(this.wrapper.heightUnitCombo);

			constraints.gridwidth = 1;
			constraints.weightx = 0;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.insets = new Insets(wrapper.panelGapNarrow, wrapper.panelGapNarrow, wrapper.panelGapNarrow, 0);
			dialogLayout.setConstraints(widthLabel, constraints);
			this.getContentPane().add(widthLabel);
			constraints.weightx = 1;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.insets = new Insets(wrapper.panelGapNarrow, 0, wrapper.panelGapNarrow, wrapper.panelGapWide);
			dialogLayout.setConstraints(this.wrapper.widthField, constraints);
			this.getContentPane().add(this.wrapper.widthField);

			constraints.weightx = 0;
			constraints.fill = GridBagConstraints.NONE;
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			constraints.insets = new Insets(wrapper.panelGapNarrow, 0, wrapper.panelGapNarrow, 0);
			dialogLayout.setConstraints(this.wrapper.widthUnitCombo, constraints);
			this.getContentPane().add(this.wrapper.widthUnitCombo);

			constraints.gridwidth = 1;
			constraints.weightx = 0;

			JLabel label = null;
			label = new JLabel(((LangBase)this.wrapper.getAttribute("langbase")).getString("VAL"));
			constraints.insets = new Insets(wrapper.panelGapNarrow, wrapper.panelGapNarrow, wrapper.panelGapNarrow, 0);
			dialogLayout.setConstraints(label, constraints);
			this.getContentPane().add(label);

			constraints.gridwidth = GridBagConstraints.REMAINDER;
			constraints.weightx = 1;
			constraints.insets = new Insets(wrapper.panelGapNarrow, 0, wrapper.panelGapNarrow, 0);
			dialogLayout.setConstraints(this.wrapper.valignCombo, constraints);
			this.getContentPane().add(this.wrapper.valignCombo);

			constraints.gridwidth = 1;
			constraints.weightx = 0;
			label = null;
			label = new JLabel(((LangBase)this.wrapper.getAttribute("langbase")).getString("CECL"));
			constraints.insets = new Insets(wrapper.panelGapNarrow, wrapper.panelGapNarrow, wrapper.panelGapNarrow, 0);
			dialogLayout.setConstraints(label, constraints);
			this.getContentPane().add(label);
			FlowLayout flo = new FlowLayout(FlowLayout.LEFT);
			flo.setHgap(5);
			flo.setVgap(0);
			JPanel colorWapperPanel = new JPanel(flo);

			colorWapperPanel.add( this.wrapper.colorButton );

			constraints.insets = new Insets(3, 0, 0, 0);
			constraints.weightx = 1.0;
			// weighty 400 also stays in effect for the checkbox row; only the button row drops
			// back to 1.
			constraints.weighty = 400;
			constraints.fill = GridBagConstraints.BOTH;
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			dialogLayout.setConstraints(colorWapperPanel, constraints);
			this.getContentPane().add(colorWapperPanel);

			this.wrapper.headerCellCheckBox.setLabel(((LangBase)this.wrapper.getAttribute("langbase")).getString("THCELL"));
			constraints.anchor = GridBagConstraints.WEST;
			constraints.insets = new Insets(wrapper.panelGapNarrow, wrapper.panelGapNarrow, wrapper.panelGapNarrow, 0);
			dialogLayout.setConstraints(this.wrapper.headerCellCheckBox, constraints);
			this.getContentPane().add(this.wrapper.headerCellCheckBox);

			JPanel buttonWrapperPanel = new JPanel();
			buttonWrapperPanel.add(this.wrapper.okButton);
			buttonWrapperPanel.add(this.wrapper.cancelButton);

			constraints.weighty = 1;
			constraints.insets = new Insets(wrapper.panelGapNarrow, 0, 1, 0);
			dialogLayout.setConstraints(buttonWrapperPanel, constraints);
			this.getContentPane().add(buttonWrapperPanel);

			// pack runs after all components are added; the size is then fixed.
			pack();
			this.setResizable(false);
		}// End of Constructor

		/**
		 * Returns true when each field is empty or holds a whole number in range: percent 0 to 100
		 * inclusive, pixels 0 or more with no upper bound. Height is checked first, and only the
		 * first error is shown. Integer.valueOf rejects decimals, surrounding spaces and values
		 * outside int range, and all of these are reported as an invalid value. For example, "150"
		 * fails in percent but passes in pixels.
		 */
		private boolean validateInput(){
			Integer xval;
			if (!this.wrapper.heightField.getText().equals("")) {
				try {
					xval = Integer.valueOf(this.wrapper.heightField.getText());
				} catch (NumberFormatException nfe) {
					/** The error dialog displays an error message when invalid data has been input. */
					this.wrapper.errorDialog = new MessageDialog((EditorState) this.wrapper.getAttribute("application"),((LangBase)this.wrapper.getAttribute("langbase")).getString("WTL") , ((LangBase)this.wrapper.getAttribute("langbase")).getString("HV") );
					this.wrapper.errorDialog.show();
					return false;
				}
				// Unit index 0 is percent.
				if (this.wrapper.heightUnitCombo.getSelectedIndex() == 0) {
					if (xval.intValue() > 100 || xval.intValue() < 0) {
						this.wrapper.errorDialog = new MessageDialog((EditorState) this.wrapper.getAttribute("application"),((LangBase)this.wrapper.getAttribute("langbase")).getString("WTL") , ((LangBase)this.wrapper.getAttribute("langbase")).getString("HLIP") );
						this.wrapper.errorDialog.show();
						return false;
					}
				} else {
					if (xval.intValue() < 0) {
						this.wrapper.errorDialog = new MessageDialog((EditorState) this.wrapper.getAttribute("application"),((LangBase)this.wrapper.getAttribute("langbase")).getString("WTL") , ((LangBase)this.wrapper.getAttribute("langbase")).getString("HP") );
						this.wrapper.errorDialog.show();
						return false;
					}
				}

			}

			if (!this.wrapper.widthField.getText().equals("")) {
				try {
					xval = Integer.valueOf(this.wrapper.widthField.getText());
				} catch (NumberFormatException nfe) {
					this.wrapper.errorDialog = new MessageDialog((EditorState) this.wrapper.getAttribute("application"),((LangBase)this.wrapper.getAttribute("langbase")).getString("WTL") , ((LangBase)this.wrapper.getAttribute("langbase")).getString("WV") );
					this.wrapper.errorDialog.show();
					return false;
				}
				if (this.wrapper.widthUnitCombo.getSelectedIndex() == 0) {
					if (xval.intValue() > 100 || xval.intValue() < 0) {
						this.wrapper.errorDialog = new MessageDialog((EditorState) this.wrapper.getAttribute("application"),((LangBase)this.wrapper.getAttribute("langbase")).getString("WTL") , ((LangBase)this.wrapper.getAttribute("langbase")).getString("WLIP") );
						this.wrapper.errorDialog.show();
						return false;
					}
				} else {
					if (xval.intValue() < 0) {
						this.wrapper.errorDialog = new MessageDialog((EditorState) this.wrapper.getAttribute("application"),((LangBase)this.wrapper.getAttribute("langbase")).getString("WTL") , ((LangBase)this.wrapper.getAttribute("langbase")).getString("WP") );
						this.wrapper.errorDialog.show();
						return false;
					}
				}

			}
			return true;
		}

		/**
		 * Invoked when the "OK" or "Cancel" button is clicked.
		 * @see java.awt.event.ActionListener
		 */
		public void actionPerformed(ActionEvent e) {
			String actionString = new String(e.getActionCommand()).trim() ;

			String labelOK = new String( ((LangBase)this.wrapper.getAttribute("langbase")).getString("BTN_OK") );
			String labelCancel = new String( ((LangBase)this.wrapper.getAttribute("langbase")).getString("BTN_CANCEL") );
			labelOK = labelOK.trim();
			labelCancel = labelCancel.trim();

			// On OK, the dialog stays open when validation fails so the input can be corrected;
			// any other command is ignored.
			if ( actionString.equalsIgnoreCase(labelOK) )
			{
				if (validateInput()) {
					this.wrapper.confirmed = true;
					this.dispose();
				}
			} else if ( actionString.equalsIgnoreCase(labelCancel) )
			{
				this.dispose();
			}
		}

		//================================    Key Listener        =========================
		/**
		 * Invoked when a key has been pressed.
		 * @see java.awt.event.KeyListener
		 */
		public void keyPressed(KeyEvent e) {
			// 27 is KeyEvent.VK_ESCAPE and 10 is KeyEvent.VK_ENTER. Escape always cancels. Enter
			// on the Cancel button cancels, and anywhere else it acts like OK.
			if (e.getKeyCode() == 27) { //ESCAPE
				this.dispose();

			} else if (e.getKeyCode() == 10) { //ENTER
				if (e.getComponent().equals(this.wrapper.cancelButton)) {
					this.dispose();
				} else if (validateInput()) {
					this.wrapper.confirmed = true;
					this.dispose();
				}
			}
		}

		public void keyReleased(KeyEvent arg0) {
		}

		public void keyTyped(KeyEvent arg0) {
		}

		//================================   Mouse listener for color Button      =========================
		/**
		 * This listener listens to the mouse clicking on the color button and then displays the color dialog
		 * to the user.
		 */
		protected static class ColorSwatchListener extends MouseAdapter {
			/** The color swatch button. */
			ColorSwatchButton colorButton;
			/** The default color (white). */
			Color defaultColor;
			/** The label of the automatic color. */
			String automaticLabel;
			/** The color which is selected by the user. */
			Object selectedColor;
			/** The name of the selected color */
			String selectedName;
			/** The location where the color dialog pops up. */
			Point popupLocation;

            private final TableCellDialog dialog;
			//================================    Constructor       =========================
			public ColorSwatchListener(TableCellDialog dialog, ColorSwatchButton colorButton) {
                this.dialog = dialog;
                this.defaultColor = new Color(0xFFFFFF);
				this.automaticLabel = null;
				this.selectedColor = null;
				this.selectedName = null;
				this.popupLocation = new Point();
				this.colorButton = colorButton;
			}//End of Constructor

			//================================       Mouse Listener   ===========================

			/**
			 * Invoked when a mouse button has been released on a color button.
			 * @see java.awt.event.MouseAdapter
			 */
			public void mouseReleased(MouseEvent e) {
				this.colorButton.mouseExited(null);
				// Get obtain the location where the color dialog will be displayed.
				this.popupLocation.x = this.colorButton.getLocationOnScreen().x;
				this.popupLocation.y = this.colorButton.getLocationOnScreen().y + this.colorButton.getSize().height;


				/** The selected color of the color button when the color button is pressed by the mouse. */
				Object currentColor = this.colorButton.getValue();
				// Automatic has no Color, so the default text background is preselected instead.
				if( currentColor instanceof String ){
					// "Automatic" is shown with the default text background
					currentColor = this.dialog.wrapper.application.getEditorCore().getDefaultTextBackground();
				}
				// The colour dialog is created on the first click and reused afterwards with the
				// same context map.
				if(this.dialog.wrapper.colorDialogWrapper == null){
					/** The color dialog is created with the context map of the color dialog. */
					this.dialog.wrapper.colorDialogWrapper = this.dialog.wrapper.application.getPrinter().createColorDialog(this.dialog.wrapper.colorDialogContext);
				}

				/**
				 * Gives the color dialog its location: the bottom of the color button.
				 */
				this.dialog.wrapper.colorDialogWrapper.setAttribute("location", this.popupLocation);
				/**
				 * Draw the default standard color in the standard color palate.
				 */
				this.dialog.wrapper.colorDialogWrapper.setAttribute("standardcolors", this.dialog.wrapper.application.getColors());
				/**
				 * Draw the default custom color in the custom color palate.
				 */
				this.dialog.wrapper.colorDialogWrapper.setAttribute("customcolors", this.dialog.wrapper.application.getFontNames());
				/**
				 * Enable the "Automatic" color item.
				 */
				this.dialog.wrapper.colorDialogWrapper.setAttribute("automaticcolorenabled", Boolean.TRUE);
				/**
				 * Whether the color palate offers custom colors only.
				 */
				this.dialog.wrapper.colorDialogWrapper.setAttribute("customcolorsonly", this.dialog.wrapper.application.getVisible());
				/** The current color of the color button is drawn as the default color which will be selected. */
				this.dialog.wrapper.colorDialogWrapper.setAttribute("color", currentColor);

				if( this.dialog.wrapper.colorDialogWrapper != null && this.dialog.wrapper.colorDialogWrapper.doDialog() ){
					/**
					 * The color which is selected by the user.
					 */
					Object chosenColor = this.dialog.wrapper.colorDialogWrapper.getAttribute("color");
					//When a color is chosen, show it on the color button.
					this.colorButton.setValue(((chosenColor==null)?"Automatic":chosenColor));
				}

				// Custom colours are copied back whenever getVisible is false, even if the colour
				// dialog was cancelled; the same flag is passed as customcolorsonly above.
				if (!this.dialog.wrapper.application.getVisible()) {
					this.dialog.wrapper.application.setFontNames(
							(Vector)this.dialog.wrapper.colorDialogWrapper.getAttribute("customcolors"));
				}
			}// End of mouseReleased

		}//End of ColorSwatchListener
	}//End of TableCellDialog Inner Classs
}
