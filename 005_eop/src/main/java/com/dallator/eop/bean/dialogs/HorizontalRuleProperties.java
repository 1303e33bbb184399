/*
 * Presents a modal dialog for editing a horizontal rule's width, size, alignment and noshade
 * settings, reading them from and writing them back to the Hashtable held in the "attributes" bean
 * property. edit() fetches the application, attributes, frame and language properties, builds the
 * nested PropertiesDialog on first use, loads the table into the widgets, and blocks in show()
 * until the dialog disposes itself. The dialog reaches directly into the bean's widget fields and
 * sets the bean's accepted flag from its OK button or Enter key once validateInput passes. edit()
 * then copies the widget values into the table, leaving out size 2 and not adding a 100% width
 * that was absent. In the tabbed layout, an AttributePanel over the same table sits beside the
 * standard widgets, and TabChangeListener syncs the two through saveSettings and loadSettings.
 */
package com.dallator.eop.bean.dialogs;

import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.app.EditorSettings;
import com.dallator.eop.bean.attribute.AttributePanel;
import com.dallator.eop.bean.attribute.ColorAttributeWidget;
import com.dallator.eop.bean.attribute.ErrorDialog;
import com.dallator.eop.editor.util.LangBase;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.DefaultFocusTraversalPolicy;
import java.awt.Dimension;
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

import javax.swing.BorderFactory;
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
import javax.swing.SpinnerListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class HorizontalRuleProperties extends CustomBean {

	/**
	 * Used both as the width field's column count and as the horizontal gap of the FlowLayout
	 * shared by the width and size rows.
	 */
	final int defaultColumns = 4;
	/**
	 * Pixel insets used by createStandardPanel; rowGap also yields the smaller gaps rowGap-2 and
	 * rowGap-1 for the size and align rows.
	 */
	final int labelGap = 3;
	final int rowGap = 3;
	final int maxPercentWidth = 100;
	/**
	 * Built on the first edit() call and reused afterwards, so the widgets below keep their
	 * listeners across calls.
	 */
	protected PropertiesDialog dialog = null;
	protected ErrorDialog errorDialog = null;

	JComboBox widthUnitCombo = new JComboBox();
	JTextField widthField = new JTextField("", defaultColumns);
	/**
	 * Stays null until the PropertiesDialog constructor creates it with a 101-entry string list,
	 * so edit() must build the dialog before touching it.
	 */
	JSpinner sizeSpinner = null;
	JComboBox alignCombo = new JComboBox();
	JCheckBox noShadeCheck = new JCheckBox();
	/**
	 * Created by ColorMouseListener on the first click and reused for later clicks.
	 */
	CustomBean colorChooser = null;
	Hashtable colorSettings = null;

        EditorSettings application;
	/**
	 * Reset to false before each show(); only the dialog's OK button or Enter key sets it true,
	 * and only after validateInput succeeds.
	 */
	boolean accepted = false;

	/**
	 * Set by the dialog constructor; when true the dialog gets the tabbed layout with an
	 * AttributePanel.
	 */
	boolean advancedEnabled = false;

	/**
	 * The tag's attribute table from the "attributes" bean property; edit() and the dialog read
	 * and write it in place.
	 */
	Hashtable attributes;
	/**
	 * The dialog's handlers check both of these for null before treating the dialog as tabbed.
	 */
	JTabbedPane tabbedPane;
	AttributePanel advancedPanel;


	  /**
	   * Displays the modal properties dialog.
	   */
	public boolean edit() {

		// application and attributes must be set before the dialog is built, because its
		// constructor and buildAdvancedLayout read them.
		application = (EditorSettings) getProperty("application");
		attributes = (Hashtable) getProperty("attributes");

		// Create dialog if necessary. A reused dialog's advanced tab gets a panel on this table.
		if (dialog == null) {
			dialog = new PropertiesDialog(this, (Frame)getProperty("frame"), ((LangBase)getProperty("langbase")).getString("HRPT"));
		}
		else if (advancedPanel != null) {
			// Tab index 1 is the advanced tab added by buildAdvancedLayout; the new panel gets the
			// same 250 by 100 preferred size and the dialog's key listener as the first one.
			advancedPanel = new AttributePanel(application, attributes, "hr");
			advancedPanel.setPreferredSize(new Dimension(250, 100));
			advancedPanel.addKeyListener(dialog);
			tabbedPane.setComponentAt(1, advancedPanel);
		}
		dialog.setVisible(false);

		CustomDialogUtil.centerOnComponent((Frame)getProperty("frame"), dialog);

		// Initialise fields.
		String width = (String)attributes.get("width");
		// Maps the stored width onto field and unit: absent means 100 percent, a value without '%'
		// is pixels, and a value with '%' has its last character stripped, so "50%" shows 50 with
		// index 0.
		if (width == null) {
			widthField.setText("100");
			widthUnitCombo.setSelectedIndex(0);
		}
		else if (width.indexOf("%") == -1) {
			widthUnitCombo.setSelectedIndex(1); // px
			widthField.setText(width);
		}
		else {
			widthUnitCombo.setSelectedIndex(0); // pc
			widthField.setText(width.substring(0, width.length() - 1));
		}

		String size = (String)attributes.get("size");
		// The spinner only accepts strings from its list, "" and "1" to "100"; SpinnerListModel
		// rejects any other value with an exception, so for example "150" or "3px" falls back to
		// "2".
		if (size == null) {
			sizeSpinner.setValue("2");
		}
		else {
			try {
				sizeSpinner.setValue(size);
			} catch (Exception e) {
				sizeSpinner.setValue("2");
			}
		}

		String align = (String)attributes.get("align");
		// Combo indexes follow the item order set in createStandardPanel: 0 default, 1 left, 2
		// center, 3 right; unknown values show as default.
		if (align == null)
			alignCombo.setSelectedIndex(0);
		else if (align.equals("left"))
			alignCombo.setSelectedIndex(1);
		else if (align.equals("center"))
			alignCombo.setSelectedIndex(2);
		else if (align.equals("right"))
			alignCombo.setSelectedIndex(3);
		else alignCombo.setSelectedIndex(0); // default

		String noshade = (String)attributes.get("noshade");
		// Any noshade entry, whatever its value, checks the box.
		if (noshade == null)
			noShadeCheck.setSelected(false);
		else noShadeCheck.setSelected(true);

		 accepted = false;
		 // show() on this modal dialog blocks until the dialog is disposed by a button, a key or a
		 // window close; only then are the results read.
		 dialog.show();
                // Store the entered values.
		if (accepted) {
                        // An empty width field leaves the table's width untouched.
                        if (!widthField.getText().equals("")) {
                            // A percent width of 100 counts as the default: it is not added when
                            // the table had no width, and an existing width is replaced by an
                            // empty string; any other percent value is stored with a '%' suffix,
                            // e.g. 50 becomes "50%".
                            if (widthUnitCombo.getSelectedIndex() == 0 && attributes.get("width") == null) {
                                if (!widthField.getText().equals("100"))
                                    attributes.put("width", new String(widthField.getText()+"%"));

                            } else if (widthUnitCombo.getSelectedIndex() == 0 && attributes.get("width") != null) {
                                if (!widthField.getText().equals("100")) {
                                    attributes.put("width", new String(widthField.getText()+"%"));
                                } else {
                                    attributes.put("width", "");
                                }

                            }
                            else if (widthUnitCombo.getSelectedIndex() == 1) {
                                attributes.put("width", new String(widthField.getText()));
                            }
                            else {
                                attributes.put("width", "");
                            }
                        }
                // Size
                        if (!((String)sizeSpinner.getValue()).equals("") && !((String)sizeSpinner.getValue()).equals("2")) {
                            attributes.put("size", (String)sizeSpinner.getValue());
                        } else
                            attributes.remove("size");

			// Align
			String alignValue = null;
			// The combo holds exactly the four items added in createStandardPanel, so each
			// selectable index sets alignValue.
			switch (alignCombo.getSelectedIndex()) {
				case 0: alignValue = "default"; break;
				case 1: alignValue = "left"; break;
				case 2: alignValue = "center"; break;
				case 3: alignValue = "right"; break;
			}
			if (alignValue.equals("default") && !attributes.contains("align")) {
				attributes.remove("align");
			}
			else attributes.put("align", alignValue);

			// No shade
			if (noShadeCheck.isSelected()) {
				attributes.put("noshade", "noshade");
			}
			else if (attributes.containsKey("noshade"))
				attributes.remove("noshade");

		} // accepted == true

		// Tells the caller whether the table was changed; it is false after Cancel, Escape, a
		// window close, or Enter with invalid input.
		return accepted;
	}


	/*
	 * PropertiesDialog class
	 */
	static class PropertiesDialog extends JDialog implements ActionListener, KeyListener {
		JButton okButton;
		JButton cancelButton;

		final HorizontalRuleProperties properties;

		/**
		 * The constructor.
		 * @param properties the parent bean
		 * @param owner the owner frame of this modal dialog
		 * @param title the dialog title
		 */
		PropertiesDialog(HorizontalRuleProperties properties,
							  Frame owner, String title) {

			// true makes the dialog modal, so show() in edit() blocks.
			super(owner, title, true);

			this.properties = properties;

			okButton = null;
			cancelButton = null;

			// Create listeners
			addWindowListener(new WindowAdapter() {
	    		// Closing the window only disposes, leaving accepted false.
	    		public void windowClosing(WindowEvent e) {
    				dispose();
    			}
	    	});
			addKeyListener(this);

        	// The list model holds "" at index 0 and "1" to "100" at indexes 1 to 100, all as
        	// strings, which is why the spinner's value is cast to String elsewhere.
        	Vector v = new Vector();
			v.add(0,new String(""));
        	int size = 100;
        	for (int i = 1; i < size+1; i++)
            	v.add(i,new Integer(i).toString());
			this.properties.sizeSpinner  = new JSpinner(new SpinnerListModel(v));

			// Labels are padded with spaces; actionPerformed trims the action command, which
			// defaults to the button text, before comparing.
			okButton = new JButton("   " + ((LangBase)this.properties.getProperty("langbase")).getString("BTN_OK") + "   ");
			cancelButton = new JButton("   " + ((LangBase)this.properties.getProperty("langbase")).getString("BTN_CANCEL") + "   ");
			okButton.addActionListener(this);
	    	cancelButton.addActionListener(this);

	    	// Every input widget forwards its keys to this dialog so Escape and Enter work
	    	// wherever focus is.
	    	okButton.addKeyListener(this);
			cancelButton.addKeyListener(this);

			properties.widthField.addKeyListener(this);
			properties.widthUnitCombo.addKeyListener(this);
			properties.alignCombo.addKeyListener(this);
			properties.noShadeCheck.addKeyListener(this);
			properties.sizeSpinner.addKeyListener(this);

			// The tabbed layout is chosen from the application's isSpellOnLoad setting.
			properties.advancedEnabled = ((EditorSettings) properties.getProperty("application")).isSpellOnLoad();

			if (properties.advancedEnabled) {
				try {
					buildAdvancedLayout();
				} catch (Exception e) {
					// fall back to the simple layout if the advanced panel cannot be built
					System.out.println("DTD is null, cannot create AdvanceDialog");
					e.printStackTrace();
					// createStandardPanel empties both combos before filling them, so building the
					// simple layout after a failed advanced build does not duplicate items.
					buildSimpleLayout();
				}
			}
			else {
				buildSimpleLayout();
			}

			// pack sizes the dialog to the panels' preferred sizes, and the size is then fixed.
			pack();
	    	setResizable(false);
		}

		private void buildSimpleLayout() {
			getContentPane().setLayout(new BorderLayout());
	    	getContentPane().add(createStandardPanel(), BorderLayout.CENTER);
			getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		}

		private void buildAdvancedLayout() {
			getContentPane().setLayout(new BorderLayout());

			JPanel standardPanel = createStandardPanel();
	    	// A 30-pixel left margin indents the standard tab's content.
	    	standardPanel.setBorder(BorderFactory.createEmptyBorder(0, 30, 0, 0));

			// Tabs sit at the bottom; index 0 is the standard panel and index 1 the
			// AttributePanel, the indexes edit() and the handlers rely on.
			properties.tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);

			properties.advancedPanel = new AttributePanel(properties.application, properties.attributes, "hr");

			properties.tabbedPane.addTab(((LangBase)properties.getProperty("langbase")).getString("STD_PNL"), standardPanel);
			properties.tabbedPane.addTab(((LangBase)properties.getProperty("langbase")).getString("ADV_PNL"), properties.advancedPanel);
			properties.advancedPanel.setPreferredSize(standardPanel.getPreferredSize());

			properties.tabbedPane.addChangeListener(new TabChangeListener(this));

			getContentPane().add(properties.tabbedPane, BorderLayout.CENTER);

			getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);

			// This later call replaces the size copied from the standard panel, so the advanced
			// tab asks for 250 by 100, the same size edit() gives a replacement panel.
			properties.advancedPanel.setPreferredSize(new Dimension(250, 100));

			properties.advancedPanel.addKeyListener(this);
			properties.tabbedPane.addKeyListener(this);

			// Default and first focus go to the width field.
			setFocusTraversalPolicy(new DefaultFocusTraversalPolicy() {
				public Component getDefaultComponent(Container container) {
					return properties.widthField;
				}
				public Component getFirstComponent(Container container) {
					return properties.widthField;
				}
			});
		}

    	/**
     	* Creates the main constraint panel.
     	*/
		JPanel createStandardPanel() {
			JPanel standardPanel = new JPanel();
			// The combos are bean fields that outlive one panel, so they are emptied before items
			// are added.
			properties.widthUnitCombo.removeAllItems();
			properties.alignCombo.removeAllItems();
			properties.widthUnitCombo.addItem(((LangBase)properties.getProperty("langbase")).getString("PC"));
			properties.widthUnitCombo.addItem(((LangBase)properties.getProperty("langbase")).getString("PX"));
			properties.widthUnitCombo.setSelectedIndex(0);

			// Only the default item is localized; left, center and right are shown as the literal
			// values written to the table.
			properties.alignCombo.addItem(((LangBase)properties.getProperty("langbase")).getString("DF"));
			properties.alignCombo.addItem("left");
			properties.alignCombo.addItem("center");
			properties.alignCombo.addItem("right");
			properties.alignCombo.setSelectedIndex(0);


			GridBagLayout pageGbl = new GridBagLayout();
			GridBagConstraints gbc = new GridBagConstraints();

			standardPanel.setLayout(pageGbl);


			JLabel widthLabel = new JLabel(((LangBase)properties.getProperty("langbase")).getString("HR_WDT"));

			// Each row is a label with gridwidth 1 followed by a component with gridwidth
			// REMAINDER, which ends the row.
			gbc.anchor = GridBagConstraints.WEST;
			gbc.gridwidth = 1;
			gbc.insets = new Insets(properties.rowGap, properties.labelGap, properties.labelGap, 0);
			gbc.weightx = 0.0;

			pageGbl.setConstraints(widthLabel, gbc);
			standardPanel.add(widthLabel);

			// The width field and unit combo share one left-aligned row with a 4-pixel gap and no
			// vertical gap.
			FlowLayout widthLayout = new FlowLayout(FlowLayout.LEFT);
			widthLayout.setHgap(properties.defaultColumns);
			widthLayout.setVgap(0);

			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1.0;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			JPanel widthPanel = new JPanel(widthLayout);
			widthPanel.add(properties.widthField);
	    	widthPanel.add(properties.widthUnitCombo);
	    	pageGbl.setConstraints(widthPanel, gbc);
			standardPanel.add(widthPanel);



			JLabel sizeLabel = new JLabel(((LangBase)properties.getProperty("langbase")).getString("SIZE"));
			// rowGap-2 gives a 1-pixel top inset for the size and align labels.
			gbc.insets = new Insets(properties.rowGap-2, properties.labelGap, properties.labelGap, 0);
			gbc.weightx = 0.0;
			gbc.gridwidth = 1;
			pageGbl.setConstraints(sizeLabel, gbc);
	    	standardPanel.add(sizeLabel);


			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.weightx = 1.0;
			// Reuses the width row's FlowLayout so both rows get the same spacing.
			JPanel sizePanel = new JPanel(widthLayout);
			// With the default editor the spinner's text field is narrowed to two columns and
			// right-aligned; with any other editor this step is skipped.
			JFormattedTextField spinnerText = getSpinnerTextField(properties.sizeSpinner);
			if (spinnerText != null) {
				spinnerText.setColumns(2);
				spinnerText.setHorizontalAlignment(JTextField.RIGHT);
			}
	    	sizePanel.add(properties.sizeSpinner);
	    	pageGbl.setConstraints(sizePanel, gbc);
			standardPanel.add(sizePanel);


			JLabel alignLabel = new JLabel(((LangBase) properties.getProperty("langbase")).getString("HR_ALIGN"));
			gbc.insets = new Insets(properties.rowGap-2, properties.labelGap, properties.rowGap-1, 0);
			gbc.fill = GridBagConstraints.NONE;
			gbc.weightx = 0.0;
			gbc.gridwidth = 1;
			pageGbl.setConstraints(alignLabel, gbc);
			standardPanel.add(alignLabel);

			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.weightx = 0.0;
			// The align combo is added directly rather than inside a FlowLayout row, with a left
			// inset of labelGap+4, 7 pixels, and fill NONE so it keeps its preferred width.
			gbc.insets = new Insets(0, properties.labelGap + 4, 0, 0);
			pageGbl.setConstraints(properties.alignCombo, gbc);
			standardPanel.add(properties.alignCombo);

			properties.noShadeCheck.setText(((LangBase)properties.getProperty("langbase")).getString("HR_NOSHADE"));
			gbc.insets = new Insets(properties.rowGap, properties.labelGap, properties.labelGap, 0);
			// gridwidth is still REMAINDER, so the checkbox takes a row of its own.
			pageGbl.setConstraints(properties.noShadeCheck, gbc);
			standardPanel.add(properties.noShadeCheck);

			return standardPanel;
		}

		/**
		 * The OK and Cancel buttons are created in the constructor before either layout calls
		 * this.
		 */
		JPanel createButtonPanel() {
			JPanel buttonPanel = new JPanel();
	    	buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
	    	buttonPanel.add(okButton);
	    	buttonPanel.add(cancelButton);

			return buttonPanel;
		}


		/**
		 * Gets the text field for a JSpinner
		 * @param spinner the JSpinner
		 * @return the JFormattedTextField component
		 */
		JFormattedTextField getSpinnerTextField(JSpinner spinner) {
			// Only JSpinner.DefaultEditor exposes a text field; for any other editor this returns
			// null, so callers must check.
			JComponent editor = spinner.getEditor();
			if (editor instanceof JSpinner.DefaultEditor) {
				return ((JSpinner.DefaultEditor)editor).getTextField();
			} else {
				System.err.println("Unexpected editor type: "
                           + spinner.getEditor().getClass()
                           + " isn't a descendant of DefaultEditor");
				return null;
        }
    }


	/**
 	 * The action for the commands.
 	 */
	public void actionPerformed(ActionEvent e) {

		// The command is compared, trimmed and case-insensitively, against the localized OK and
		// Cancel labels, since the button texts carry padding spaces.
		String s = new String(e.getActionCommand());
		s = s.trim();


		String okString = new String(((LangBase)properties.getProperty("langbase")).getString("BTN_OK"));

		String cancelString = new String(((LangBase)properties.getProperty("langbase")).getString("BTN_CANCEL"));


		okString = okString.trim();
		cancelString = cancelString.trim();

		if (s.equalsIgnoreCase(okString)) {
			// When the advanced tab is showing, its values are first loaded into the standard
			// widgets, so validation and edit() see what was entered there.
			if (properties.advancedPanel != null && properties.tabbedPane != null && properties.tabbedPane.getSelectedIndex() != 0) {
				// advanced panel, get values from panel, and update standard panel
				properties.advancedPanel.stopEditing();
				loadSettings();
			}
			// Invalid input leaves the dialog open after validateInput's error dialog; only valid
			// input sets accepted and closes it.
			if (validateInput()) {
				properties.accepted = true;
				dispose();
			}
        } else if (s.equalsIgnoreCase(cancelString)) {
			// Cancel leaves accepted false.
			dispose();
		}
	}

	/**
	 * The key listener.
	 */
	public void keyPressed(KeyEvent e) {
		// Escape closes without accepting.
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			dispose();
		} else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			// Enter on the Cancel button cancels; Enter anywhere else acts like OK, except that
			// the dialog closes even when validation fails, with accepted false.
			if (e.getComponent().equals(cancelButton)) {
				dispose();
			} else {
				if (properties.advancedPanel != null && properties.tabbedPane != null && properties.tabbedPane.getSelectedIndex() != 0) {
					// advanced panel, get values from panel
					properties.advancedPanel.stopEditing();
					loadSettings();
				}
				if (validateInput()) {
					properties.accepted = true;
				}
				else {
					properties.accepted = false;
				}
				dispose();
			}
		}
	}

	/**
	 * Copies the standard widgets into the table when the advanced tab is opened, so the
	 * AttributePanel sees current values. Unlike edit(), it writes width, size and noshade without
	 * checking for defaults, e.g. an unchecked box stores noshade as "", and these writes reach
	 * the table before OK or Cancel is chosen.
	 */
	void saveSettings() {
		if (properties.attributes == null) return;

		if (properties.widthUnitCombo.getSelectedIndex() == 0)
			properties.attributes.put("width", properties.widthField.getText()+"%");
		else properties.attributes.put("width", properties.widthField.getText());

		properties.attributes.put("size", properties.sizeSpinner.getValue().toString());

		// Default alignment is recognized by comparing the item text with the application
		// language's DF string; a match removes align.
		if (!((String)properties.alignCombo.getSelectedItem()).equals(properties.application.getLanguage().getString("DF")))
			properties.attributes.put("align", (String)properties.alignCombo.getSelectedItem());
		else
			properties.attributes.remove("align");

		if (properties.noShadeCheck.isSelected())
			properties.attributes.put("noshade", "noshade");
		else properties.attributes.put("noshade", "");
	}

	/**
	 * Runs when returning to the standard tab and before OK on the advanced tab: a missing width
	 * empties the field but keeps the unit, and a size outside the spinner list shows the blank
	 * entry.
	 */
	void loadSettings() {
		if (properties.attributes == null) return;

		String width = (String)properties.attributes.get("width");

		if (width != null) {

			if (((String)properties.attributes.get("width")).indexOf("%") == -1) {
				properties.widthUnitCombo.setSelectedIndex(1);
				properties.widthField.setText((String)properties.attributes.get("width"));
			}
			else {
				properties.widthUnitCombo.setSelectedIndex(0);
				properties.widthField.setText(width.substring(0, width.length() - 1));
			}
		}
		else properties.widthField.setText("");

		String size = (String)properties.attributes.get("size");
		if (size != null) {
			try {
				properties.sizeSpinner.setValue(size);
			} catch (IllegalArgumentException e) {
				properties.sizeSpinner.setValue("");
			}
		}
		else properties.sizeSpinner.setValue("");

		String align = (String)properties.attributes.get("align");

		// An unrecognized align value leaves the combo's selection as it was.
		if (align != null) {
			if (align.equals("left")) properties.alignCombo.setSelectedIndex(1);
			else if (align.equals("center")) properties.alignCombo.setSelectedIndex(2);
			else if (align.equals("right")) properties.alignCombo.setSelectedIndex(3);
		}
		else properties.alignCombo.setSelectedIndex(0);

		String noshade = (String)properties.attributes.get("noshade");
		// The box is checked only when noshade holds "noshade".
		properties.noShadeCheck.setSelected(noshade != null && noshade.equals("noshade"));
	}
	  /**
	   * The key listener.
	   */
	public void keyReleased(KeyEvent e) {}

	/**
	   * The key listener.
	   */
	public void keyTyped(KeyEvent e) {}

	/**
	 * Validates user input.
	 * If invalid values exist an appropriate error dialog is displayed.
	 *
	 * @return true if all values are valid, false otherwise.
	 */
	private boolean validateInput() {
		// The width must parse as an integer, e.g. "50" passes while "" or "50%" fails; the
		// allowed range then depends on the unit.
		int widthValue = -1;
		try {
			widthValue = (Integer.valueOf(properties.widthField.getText())).intValue();
		} catch (NumberFormatException nfe) {
			properties.errorDialog = new ErrorDialog((EditorSettings) properties.getProperty("application"), ((LangBase)properties.getProperty("langbase")).getString("WTL"), ((LangBase)properties.getProperty("langbase")).getString("WV"));
			properties.errorDialog.show();
			return false;
		}

		try {
			new Integer((String)properties.sizeSpinner.getValue());
		} catch (NumberFormatException nfe) {
			// an invalid size is not reported
		}

		// Percent widths must lie in 0 to 100 inclusive, so 0 passes and 101 fails; pixel widths
		// must be at least 1.
		if (properties.widthUnitCombo.getSelectedIndex() == 0) {
			if ((widthValue > 100) || widthValue < 0) {
				properties.errorDialog = new ErrorDialog((EditorSettings) properties.getProperty("application"), ((LangBase)properties.getProperty("langbase")).getString("WTL"), ((LangBase)properties.getProperty("langbase")).getString("WLIP"));
   				properties.errorDialog.show();
				return false;
			}
	   	} else {
			if (widthValue <= 0) {
			properties.errorDialog = new ErrorDialog((EditorSettings) properties.getProperty("application"), ((LangBase)properties.getProperty("langbase")).getString("WTL"), ((LangBase)properties.getProperty("langbase")).getString("WP"));
   				properties.errorDialog.show();
				return false;
			}
	   	}
		return true;
	 }

	/**
	 * Inner class of the dialog that reaches the bean through the dialog's properties field.
	 * Selecting tab 0 loads the table into the widgets after the advanced panel's stopEditing;
	 * selecting any other tab saves the widgets into the table.
	 */
	class TabChangeListener implements ChangeListener {
		private PropertiesDialog dialog;

		TabChangeListener(PropertiesDialog dialog) {
			this.dialog = dialog;
		}

		public void stateChanged(ChangeEvent e) {

			if (((JTabbedPane)e.getSource()).getSelectedIndex() == 0) {
				// standard panel, get values from Advanced Panel
				properties.advancedPanel.stopEditing();
				dialog.loadSettings();
			}
			else {
				// advanced panel, store the standard panel values
				dialog.saveSettings();
			}
		}
	}

	/**
	 * Opens the bean's shared color chooser below a ColorAttributeWidget when the mouse is
	 * released on it, and writes the chosen color back to the widget.
	 */
	protected static class ColorMouseListener extends MouseAdapter {

		ColorAttributeWidget colorButton;

		Color defaultColor;
		String label;
		Object selectedValue;
		String colorName;

		Point location;
		
		private final PropertiesDialog dialog;

		public ColorMouseListener(PropertiesDialog dialog, ColorAttributeWidget button) {
			this.dialog = dialog;
			defaultColor = new Color(0xffffff);
			label = null;
			selectedValue = null;
			colorName = null;
			location = new Point();

			colorButton = button;

		}

		public void mouseReleased(MouseEvent e) {
			colorButton.mouseExited(null);
			// The chooser's screen position is the button's left edge, just below its bottom edge;
			// e.g. a 20-pixel-high button at (100, 200) gives (100, 220).
			location.x = colorButton.getLocationOnScreen().x;
			location.y = colorButton.getLocationOnScreen().y + colorButton.getSize().height;

				Object color = colorButton.getColorValue();

			// A String color, such as the "Automatic" written below, is replaced by the color
			// table's default color before being passed to the chooser.
			if (color instanceof String) {
					color = dialog.properties.application.getColorTable().getDefaultColor();
				}

				// The chooser is created once, from colorSettings, and shared by later clicks.
				if (dialog.properties.colorChooser == null)
					dialog.properties.colorChooser = dialog.properties.application.getBeanFactory().createColorChooser(dialog.properties.colorSettings);

				dialog.properties.colorChooser.setProperty("location", location);
				dialog.properties.colorChooser.setProperty("standardcolors",dialog.properties.application.getStandardColors());
				dialog.properties.colorChooser.setProperty("customcolors", dialog.properties.application.getCustomColors());
				dialog.properties.colorChooser.setProperty("automaticcolorenabled", Boolean.TRUE);
				dialog.properties.colorChooser.setProperty("customcolorsonly", dialog.properties.application.isCustomColorsOnly());

				dialog.properties.colorChooser.setProperty("color", color);

				// Only when the chooser's edit() returns true is its color read back; a null color
				// is stored in the widget as the string "Automatic".
				if (dialog.properties.colorChooser != null && dialog.properties.colorChooser.edit()) {
					Object value = dialog.properties.colorChooser.getProperty("color");
					colorButton.setColorValue(value == null ? "Automatic" : value);
				}

				// the global custom colors are only updated when custom colors only is off
				if (dialog.properties.application.isCustomColorsOnly() == false) {
					dialog.properties.application.setCustomColors((Vector)dialog.properties.colorChooser.getProperty("customcolors"));
				}
			}
	}
	}


}
