/*
 * Runs a modal dialog that edits a height (dialog mode 1) or a width (any other mode), a vertical
 * alignment and a background color, all read from and written back to bean attributes. Each
 * attribute is a Vector holding an encoded value at index 0 and a Boolean flag at index 1.
 * doDialog loads these into shared controls, shows ColorPickerWindow, and blocks until the window
 * is disposed. The window and its listeners work directly on this Model's fields. OK or Enter sets
 * confirmed only after validateInput passes, and only then does doDialog write the changed values
 * back. The swatch listener opens a separately created color picker and stores the user's choice
 * in the swatch.
 */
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
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A dialog to edit row and column size information.
 */
public class Model extends CustomBean {

	/**
	 * These are pixel insets around the controls; the layout uses only GAP_SMALL and GAP_LARGE.
	 */
	final int		GAP_LARGE		= 5;
	final int		GAP_MEDIUM	= 3;
	final int		GAP_SMALL		= 3;

	/**
	 * It is built on the first doDialog call and reused afterwards. Its constructor wires
	 * listeners onto the control fields below, so those controls persist across calls.
	 */
	protected ColorPickerWindow	colorDialog						= null;
	protected MessageDialog	warningDialog					= null;

	/**
	 * Read from the "dialogmode" attribute: 1 selects the height attribute, and any other value
	 * selects width.
	 */
	protected int				dialogMode;												// What mode was the formatting set in?

	protected int				unitMode;													// 0 for %, 1 for px

	Vector			pendingHeights												= new Vector(), pendingWidths = new Vector(), pendingAlignments = new Vector();

	// Controls
	JCheckBox		sizeCheckBox													= new JCheckBox(), bgColorCheckBox = new JCheckBox(), alignCheckBox = new JCheckBox();
	JComboBox		unitCombo															= new JComboBox();

	JTextField	sizeField															= new JTextField("", 4);
	/**
	 * It is created in doDialog before the window exists, because the window's constructor
	 * attaches a mouse listener to it.
	 */
	ColorSwatchButton			colorSwatch										= null;
	JComboBox		alignCombo														= new JComboBox();

	/**
	 * Created lazily by ColorSwatchListener on the first click, then reused.
	 */
	CustomBean				colorPicker											= null;

	/**
	 * Replaced by a new Hashtable each time a window is constructed, and handed to the
	 * application's printer when the color picker is created.
	 */
	Hashtable		sharedAttributes;
	EditorState	application;

	JButton		okButton															= null;
	JButton		cancelButton													= null;

	/**
	 * Reset at the start of each doDialog call. Only OK or Enter with valid input sets it, and it
	 * gates the whole write-back.
	 */
	boolean			confirmed															= false;
	boolean			changed																= false;

	public boolean doDialog() {
		// All controls must be filled before show(), because the modal show blocks and the results
		// are read immediately after it returns.
		application = (EditorState)getAttribute("application");
		dialogMode = ((Integer)getAttribute("dialogmode")).intValue();
		confirmed = false;

		String title;

		if (dialogMode == 1) {
			title = ((LangBase)getAttribute("langbase")).getString("RTL");
		} else {
			title = ((LangBase)getAttribute("langbase")).getString("CTL");
		}

		unitMode = 1;

		Color color;

		// A missing "bgcolor" vector leaves color null, which the swatch shows as "Automatic".
		Vector bgcolor = (Vector)getAttribute("bgcolor");

		if (bgcolor != null) {
			color = ColorNames.parseColor(((EditorBean)getAttribute("bean")).decode((String)bgcolor.elementAt(0)));
		} else {
			color = null;
		}

		// On later calls the swatch already exists and only its value changes. On the first call
		// it is built with the current color, or with black and then set to "Automatic".
		if (colorDialog != null) {
			if (color == null) {
				colorSwatch.setValue("Automatic");
			} else {
				colorSwatch.setValue(color);
			}
		} else if (color == null) {
			colorSwatch = new ColorSwatchButton(
				((EditorState)getAttribute("application")).getEditorBean(),
				(ColorScheme)getAttribute("windowsetting"),
				Color.black,
				"colorfull",
				22,
				22,
				3,
				false
			);
			colorSwatch.setValue("Automatic");
		} else {
			colorSwatch = new ColorSwatchButton(
				((EditorState)getAttribute("application")).getEditorBean(),
				(ColorScheme)getAttribute("windowsetting"),
				color,
				"colorfull",
				22,
				22,
				3,
				false
			);
		}

		// A FALSE flag marks the setting as untouched: the check box is cleared and grayed, and
		// the swatch is disabled. The gray foreground is tested again after the dialog to skip
		// write-back. With no attribute at all, the box starts selected, black and enabled.
		if (bgcolor != null) {
			if ((Boolean)bgcolor.elementAt(1) == Boolean.TRUE) {
				bgColorCheckBox.setSelected(true);
				bgColorCheckBox.setForeground(Color.black);
				colorSwatch.setEnabled(true);
			} else {
				bgColorCheckBox.setSelected(false);
				bgColorCheckBox.setForeground(Color.gray);
				colorSwatch.setEnabled(false);
			}
		} else {
			bgColorCheckBox.setSelected(true);
			bgColorCheckBox.setForeground(Color.black);
			colorSwatch.setEnabled(true);
		}

		// The window is built only after colorSwatch exists. On reuse, the title and labels are
		// refreshed for the current mode and the window is repacked to fit them.
		if (colorDialog == null) {
			colorDialog = new ColorPickerWindow(this, (Frame)getAttribute("frame"), title);
		} else {
			colorDialog.setTitle(title);
			updateLabels();
			colorDialog.pack();
		}

		Vector valign = (Vector)getAttribute("valign");

		if (valign != null) {
			if ((Boolean)valign.elementAt(1) == Boolean.TRUE) {
				alignCheckBox.setSelected(true);
				alignCheckBox.setForeground(Color.black);
				alignCombo.setEnabled(true);

				// The decoded keyword maps to the combo order built in the window constructor. For
				// example, "middle" gives index 2, while null or an unknown word gives index 0.
				String v = ((EditorBean)getAttribute("bean")).decode((String)valign.elementAt(0));

				if (v == null) {
					alignCombo.setSelectedIndex(0);
				} else if (v.equals("top")) {
					alignCombo.setSelectedIndex(1);
				} else if (v.equals("middle")) {
					alignCombo.setSelectedIndex(2);
				} else if (v.equals("bottom")) {
					alignCombo.setSelectedIndex(3);
				} else if (v.equals("baseline")) {
					alignCombo.setSelectedIndex(4);
				} else {
					alignCombo.setSelectedIndex(0);
				}
			} else {
				alignCheckBox.setSelected(false);
				alignCheckBox.setForeground(Color.gray);
				alignCombo.setEnabled(false);
			}
		} else {
			alignCheckBox.setSelected(true);
			alignCheckBox.setForeground(Color.black);
			alignCombo.setEnabled(true);
			alignCombo.setSelectedIndex(0);
		}

		Vector	h	= (Vector)getAttribute("height"), w = (Vector)getAttribute("width");

		// Height in mode 1 and width otherwise follow identical steps, differing only in the
		// attribute they use.
		if (dialogMode == 1) {
			String height = null;

			if (h != null) {
				height = ((EditorBean)getAttribute("bean")).decode((String)h.elementAt(0));

				if ((Boolean)h.elementAt(1) == Boolean.TRUE) {
					sizeCheckBox.setSelected(true);
					sizeCheckBox.setForeground(Color.black);
					unitCombo.setEnabled(true);
					sizeField.setEnabled(true);
				} else {
					sizeCheckBox.setSelected(false);
					sizeCheckBox.setForeground(Color.gray);
					unitCombo.setEnabled(false);
					sizeField.setEnabled(false);
				}
			} else {
				sizeCheckBox.setSelected(false);
				sizeCheckBox.setForeground(Color.black);
				unitCombo.setEnabled(false);
				sizeField.setEnabled(false);
			}

			// For example, "50%" selects unit index 0 with field text "50", and "120" selects
			// index 1 with "120". Null empties the field and leaves the unit unchanged.
			if (height == null) {
				sizeField.setText("");
			} else if (height.indexOf("%") == -1) {
				unitCombo.setSelectedIndex(1);
				sizeField.setText(height);
			} else {
				unitCombo.setSelectedIndex(0);
				sizeField.setText(height.substring(0, height.length() - 1));
			}
		} else {
			String width = null;

			if (w != null) {
				width = ((EditorBean)getAttribute("bean")).decode((String)w.elementAt(0));

				if ((Boolean)w.elementAt(1) == Boolean.TRUE) {
					sizeCheckBox.setSelected(true);
					sizeCheckBox.setForeground(Color.black);
					unitCombo.setEnabled(true);
					sizeField.setEnabled(true);
				} else {
					sizeCheckBox.setSelected(false);
					sizeCheckBox.setForeground(Color.gray);
					unitCombo.setEnabled(false);
					sizeField.setEnabled(false);
				}
			} else {
				sizeCheckBox.setSelected(false);
				sizeCheckBox.setForeground(Color.black);
				unitCombo.setEnabled(false);
				sizeField.setEnabled(false);
			}

			// Same conversion as for height: a trailing "%" selects percent and is stripped from
			// the field text.
			if (width == null) {
				sizeField.setText("");
			} else if (width.indexOf("%") == -1) {
				unitCombo.setSelectedIndex(1);
				sizeField.setText(width);
			} else {
				unitCombo.setSelectedIndex(0);
				sizeField.setText(width.substring(0, width.length() - 1));
			}
		}

		// show() blocks until OK, Cancel, Escape, Enter or the window's close button disposes the
		// modal dialog.
		colorDialog.setVisible(false);

		CustomBean.centerOnComponent((Frame)getAttribute("frame"), colorDialog);
		colorDialog.show();

		// Update the attributes of the beans
		if (confirmed == true) {
			if (dialogMode == 1) {
				if (sizeCheckBox.getForeground() != Color.gray) {
					// A cleared box stores a null value with a TRUE flag into the existing vector.
					// No vector is created when the attribute was absent.
					if (sizeCheckBox.isSelected() == false) {
						if ((Vector)getAttribute("height") != null) {
							h.setElementAt(null, 0);
							h.setElementAt(Boolean.TRUE, 1);
						}
					} else {
						if ((Vector)getAttribute("height") != null) {
							if (sizeField.getText().equals("")) {
								h.setElementAt(null, 0);
								h.setElementAt(Boolean.TRUE, 1);
							} else {
								// Index 0 appends "%" before encoding: field "50" in percent gives
								// encode("50%"), and in pixels gives encode("50").
								h.setElementAt((((EditorBean)getAttribute("bean")).encode(new String(sizeField.getText() + ((unitCombo.getSelectedIndex() == 0) ? "%" : "")))), 0);
								h.setElementAt(Boolean.TRUE, 1);

								setAttribute("height", h);
							}
						} else {
							// With no prior height attribute, a new vector is created only for
							// non-empty text.
							if (!sizeField.getText().equals("")) {
								Vector height1 = new Vector();
								height1.addElement(((EditorBean)getAttribute("bean")).encode(new String(sizeField.getText() + ((unitCombo.getSelectedIndex() == 0) ? "%" : ""))));
								height1.addElement(Boolean.TRUE);
								setAttribute("height", height1);
							}
						}
					}
				}
			} else {
				// Same rules as the height branch, applied to the "width" attribute.
				if (sizeCheckBox.getForeground() != Color.gray) {
					if (sizeCheckBox.isSelected() == false) {
						if ((Vector)getAttribute("width") != null) {
							w.setElementAt(null, 0);
							w.setElementAt(Boolean.TRUE, 1);
						}
					} else {
						if ((Vector)getAttribute("width") != null) {
							if (sizeField.getText().equals("")) {
								w.setElementAt(null, 0);
								w.setElementAt(Boolean.TRUE, 1);
							} else {
								w.setElementAt((((EditorBean)getAttribute("bean")).encode(new String(sizeField.getText() + ((unitCombo.getSelectedIndex() == 0) ? "%" : "")))), 0);
								w.setElementAt(Boolean.TRUE, 1);

								setAttribute("width", w);
							}
						} else {
							if (!sizeField.getText().equals("")) {
								Vector width1 = new Vector();
								width1.addElement(((EditorBean)getAttribute("bean")).encode(new String(sizeField.getText() + ((unitCombo.getSelectedIndex() == 0) ? "%" : ""))));
								width1.addElement(Boolean.TRUE);
								setAttribute("width", width1);
							}
						}
					}
				}
			}

			Vector bgcolor1 = (Vector)getAttribute("bgcolor");

			if (bgColorCheckBox.getForeground() != Color.gray) {
				if (bgColorCheckBox.isSelected() == false) {
					if ((Vector)getAttribute("bgcolor") != null) {
						bgcolor1.setElementAt(null, 0);
						bgcolor1.setElementAt(Boolean.TRUE, 1);

						setAttribute("bgcolor", bgcolor1);
					}
				} else {
					if ((Vector)getAttribute("bgcolor") != null) {
						// A String value in the swatch means "Automatic" and is stored as null. A
						// Color is converted to a hex string by ColorNames before encoding.
						if (colorSwatch.getValue() instanceof String) {
							bgcolor1.setElementAt(null, 0);

							bgcolor1.setElementAt(Boolean.TRUE, 1);

							setAttribute("bgcolor", bgcolor1);
						} else {
							bgcolor1.setElementAt(((EditorBean)getAttribute("bean")).encode(ColorNames.toHexString((Color)colorSwatch.getValue())), 0);
							bgcolor1.setElementAt(Boolean.TRUE, 1);

							setAttribute("bgcolor", bgcolor1);
						}
					} else {
						// With no prior attribute, only a real color creates a vector; "Automatic"
						// leaves the attribute absent.
						if (!(colorSwatch.getValue() instanceof String)) {
							Vector bgcolor2 = new Vector();
							bgcolor2.addElement(((EditorBean)getAttribute("bean")).encode(ColorNames.toHexString((Color)colorSwatch.getValue())));
							bgcolor2.addElement(Boolean.TRUE);

							setAttribute("bgcolor", bgcolor2);
						}
					}
				}
			}

			if (alignCheckBox.getForeground() != Color.gray) {
				if (alignCheckBox.isSelected() == false) {
					if (valign != null) {
						valign.setElementAt(null, 0);
						valign.setElementAt(Boolean.TRUE, 1);

						setAttribute("valign", valign);
					}
				} else {
					String v = null;

					// This reverses the index mapping. Index 0 leaves v null, so encode(null) is
					// stored, and a fresh vector is always set.
					switch (alignCombo.getSelectedIndex()) {
						case 1 : v = "top"; break;
						case 2 : v = "middle"; break;
						case 3 : v = "bottom"; break;
						case 4 : v = "baseline"; break;
					}

					Vector valign1 = new Vector();
					valign1.addElement(((EditorBean)getAttribute("bean")).encode(v));
					valign1.addElement(Boolean.TRUE);

					setAttribute("valign", valign1);
				}
			}
		}

		// This runs whether or not the dialog was confirmed.
		setAttribute("customcolor", application.getFontNames());
		return confirmed;
	}

	/**
	 * Refreshes the three check-box labels when the window is reused; the constructor picks the
	 * same keys on the first build. Only the size label tests for mode 2; the other two test for
	 * mode 1.
	 */
	private void updateLabels() {
		LangBase lang = (LangBase)getAttribute("langbase");

		sizeCheckBox.setLabel(lang.getString(dialogMode == 2 ? "CW" : "RH"));
		alignCheckBox.setLabel(lang.getString(dialogMode == 1 ? "RVAL" : "CVAL"));
		bgColorCheckBox.setLabel(lang.getString(dialogMode == 1 ? "RCL" : "CCL"));
	}

	/**
	 * A modal JDialog that handles the OK/Cancel actions and the Enter/Escape keys for every
	 * control it registers on.
	 */
	static class ColorPickerWindow extends JDialog implements ActionListener, KeyListener {

		final Model model;

		ColorPickerWindow(Model model, Frame owner, String title) {
			// The true argument makes the dialog modal, which is what lets doDialog's show() wait
			// for the result.
			super(owner, title, true);

			this.model = model;

			model.sharedAttributes = new Hashtable();

			addWindowListener(new ColorPickerCloseListener(this));

			addKeyListener(this);

			// The labels are padded with three spaces on each side. actionPerformed trims both the
			// command and the text before comparing them.
			model.okButton = new JButton("   " + ((LangBase)model.getAttribute("langbase")).getString("BTN_OK") + "   ");
			model.cancelButton = new JButton("   " + ((LangBase)model.getAttribute("langbase")).getString("BTN_CANCEL") + "   ");

			model.okButton.addActionListener(this);
			model.cancelButton.addActionListener(this);

			// This listener is registered on each control so that Enter and Escape work whichever
			// control has focus.
			model.okButton.addKeyListener(this);
			model.cancelButton.addKeyListener(this);
			model.sizeCheckBox.addKeyListener(this);
			model.alignCheckBox.addKeyListener(this);
			model.bgColorCheckBox.addKeyListener(this);
			model.sizeField.addKeyListener(this);
			model.unitCombo.addKeyListener(this);
			model.alignCombo.addKeyListener(this);


			model.colorSwatch.addMouseListener(new ColorSwatchListener(this, model.colorSwatch));

			model.sizeCheckBox.addItemListener(new SizeToggleListener(this));
			model.bgColorCheckBox.addItemListener(new ColorToggleListener(this));
			model.alignCheckBox.addItemListener(new AlignToggleListener(this));

			// Index 0 is percent and index 1 is pixels; doDialog, validateInput and the write-back
			// all rely on this order.
			model.unitCombo.addItem(((LangBase)model.getAttribute("langbase")).getString("P%"));
			model.unitCombo.addItem(((LangBase)model.getAttribute("langbase")).getString("PX"));

			model.unitCombo.setSelectedIndex(0);

			// The order must match doDialog's mapping: 0 default, 1 top, 2 middle, 3 bottom, 4
			// baseline.
			model.alignCombo.addItem(((LangBase)model.getAttribute("langbase")).getString("DFL"));
			model.alignCombo.addItem(((LangBase)model.getAttribute("langbase")).getString("TOP"));
			model.alignCombo.addItem(((LangBase)model.getAttribute("langbase")).getString("MDL"));
			model.alignCombo.addItem(((LangBase)model.getAttribute("langbase")).getString("BTM"));
			model.alignCombo.addItem(((LangBase)model.getAttribute("langbase")).getString("BLN"));

			model.alignCombo.setSelectedIndex(0);

			GridBagLayout			gbl	= new GridBagLayout();
			GridBagConstraints	gbc	= new GridBagConstraints();

			getContentPane().setLayout(gbl);

			if (model.dialogMode == 2) {
				model.sizeCheckBox.setLabel(((LangBase)model.getAttribute("langbase")).getString("CW"));
			} else {
				model.sizeCheckBox.setLabel(((LangBase)model.getAttribute("langbase")).getString("RH"));
			}

			// The grid has four rows: size box, field and unit combo; align box and combo; color
			// box and swatch panel; then the buttons. Each REMAINDER ends a row.
			gbc.anchor = gbc.WEST;

			gbc.insets = new Insets(model.GAP_SMALL, model.GAP_SMALL, model.GAP_SMALL, 0);

			gbl.setConstraints(model.sizeCheckBox, gbc);
			getContentPane().add(model.sizeCheckBox);

			gbc.weightx = 1.0;
			gbc.fill = gbc.HORIZONTAL;

			gbc.insets = new Insets(model.GAP_SMALL, 0, model.GAP_SMALL, model.GAP_LARGE);

			gbl.setConstraints(model.sizeField, gbc);
			getContentPane().add(model.sizeField);

			gbc.weightx = 0.0;
			gbc.fill = gbc.NONE;
			gbc.gridwidth = gbc.REMAINDER;

			gbc.insets = new Insets(model.GAP_SMALL, 0, model.GAP_SMALL, 0);

			gbl.setConstraints(model.unitCombo, gbc);
			getContentPane().add(model.unitCombo);

			gbc.gridwidth = 1;
			gbc.weightx = 0;

			if (model.dialogMode == 1) {
				model.alignCheckBox.setLabel(((LangBase)model.getAttribute("langbase")).getString("RVAL"));
			} else {
				model.alignCheckBox.setLabel(((LangBase)model.getAttribute("langbase")).getString("CVAL"));
			}

			gbc.insets = new Insets(model.GAP_SMALL, model.GAP_SMALL, model.GAP_SMALL, 0);

			gbl.setConstraints(model.alignCheckBox, gbc);
			getContentPane().add(model.alignCheckBox);

			gbc.gridwidth = gbc.REMAINDER;
			gbc.weightx = 1.0;

			gbc.insets = new Insets(model.GAP_SMALL, 0, model.GAP_SMALL, 0);

			gbl.setConstraints(model.alignCombo, gbc);
			getContentPane().add(model.alignCombo);

			gbc.gridwidth = 1;
			gbc.weightx = 0;

			if (model.dialogMode == 1) {
				model.bgColorCheckBox.setLabel(((LangBase)model.getAttribute("langbase")).getString("RCL"));
			} else {
				model.bgColorCheckBox.setLabel(((LangBase)model.getAttribute("langbase")).getString("CCL"));
			}

			gbc.insets = new Insets(model.GAP_SMALL, model.GAP_SMALL, model.GAP_SMALL, 0);

			gbl.setConstraints(model.bgColorCheckBox, gbc);
			getContentPane().add(model.bgColorCheckBox);

			FlowLayout	topFlow	= new FlowLayout(FlowLayout.LEFT);

			topFlow.setHgap(5);
			topFlow.setVgap(0);

			JPanel		topPanel	= new JPanel(topFlow);

			topPanel.add(model.colorSwatch);

			gbc.insets = new Insets(model.GAP_SMALL, 0, 0, 0);

			gbc.weightx = 1.0;
			// Weights of 400 against the button row's 1 give the swatch row nearly all of any
			// extra height.
			gbc.weighty = 400.0;

			gbc.fill = gbc.BOTH;

			gbc.gridwidth = gbc.REMAINDER;

			gbl.setConstraints(topPanel, gbc);
			getContentPane().add(topPanel);

			JPanel bottomPanel = new JPanel();

			bottomPanel.add(model.okButton);
			bottomPanel.add(model.cancelButton);

			gbc.weighty = 1.0;

			gbc.insets = new Insets(model.GAP_SMALL, 0, 1, 0);

			gbl.setConstraints(bottomPanel, gbc);
			getContentPane().add(bottomPanel);

			pack();

			// The dialog is packed before it is locked to a fixed size.
			setResizable(false);
		}

		/**
		 * Empty text passes. Otherwise the text must parse as an integer: 0 to 100 for percent,
		 * and at least 0 for pixels. For example, "150" fails in percent but passes in pixels, and
		 * "abc" fails to parse. Mode 2 uses the W-prefixed message keys, other modes the
		 * H-prefixed ones. On failure a warning is shown and false is returned, so the window
		 * stays open.
		 */
		private boolean validateInput() {
			if (!model.sizeField.getText().equals("")) {
				int		val;

				try {
					val = Integer.valueOf(model.sizeField.getText()).intValue();
				} catch (NumberFormatException e) {
					if (model.dialogMode == 2) {
						model.warningDialog = new MessageDialog((EditorState)model.getAttribute("application"), ((LangBase)model.getAttribute("langbase")).getString("WTL"), ((LangBase)model.getAttribute("langbase")).getString("WV"));

						model.warningDialog.show();
					} else {
						model.warningDialog = new MessageDialog((EditorState)model.getAttribute("application"), ((LangBase)model.getAttribute("langbase")).getString("WTL"), ((LangBase)model.getAttribute("langbase")).getString("HV"));

						model.warningDialog.show();
					}

					return false;
				}

				if (model.unitCombo.getSelectedIndex() == 0) {
					if (val > 100 || val < 0) {
						if (model.dialogMode == 2) {
							model.warningDialog = new MessageDialog((EditorState)model.getAttribute("application"), ((LangBase)model.getAttribute("langbase")).getString("WTL"), ((LangBase)model.getAttribute("langbase")).getString("WLIP"));

							model.warningDialog.show();
						} else {
							model.warningDialog = new MessageDialog((EditorState)model.getAttribute("application"), ((LangBase)model.getAttribute("langbase")).getString("WTL"), ((LangBase)model.getAttribute("langbase")).getString("HLIP"));

							model.warningDialog.show();
						}

						return false;
					}
				} else {
					if (val < 0) {
						if (model.dialogMode == 2) {
							model.warningDialog = new MessageDialog((EditorState)model.getAttribute("application"), ((LangBase)model.getAttribute("langbase")).getString("WTL"), ((LangBase)model.getAttribute("langbase")).getString("WP"));

							model.warningDialog.show();
						} else {
							model.warningDialog = new MessageDialog((EditorState)model.getAttribute("application"), ((LangBase)model.getAttribute("langbase")).getString("WTL"), ((LangBase)model.getAttribute("langbase")).getString("HP"));

							model.warningDialog.show();
						}

						return false;
					}
				}
			}

			return true;
		}

		public void actionPerformed(ActionEvent ae) {
			// Trimming and ignoring case let the padded button labels match their localized texts.
			String	command				= new String(ae.getActionCommand()).trim();
			String	okButtonText	= new String(((LangBase)model.getAttribute("langbase")).getString("BTN_OK")), cancelButtonText = new String(((LangBase)model.getAttribute("langbase")).getString("BTN_CANCEL"));

			okButtonText = okButtonText.trim();
			cancelButtonText = cancelButtonText.trim();

			if (command.equalsIgnoreCase(okButtonText)) {
				// Invalid input leaves the dialog open and confirmed false.
				if (validateInput() == true) {
					model.confirmed = true;

					dispose();
				}
			} else if (command.equalsIgnoreCase(cancelButtonText)) {
				dispose();
			}
		}

		public void keyPressed(KeyEvent ke) {
			// Escape, and Enter on the Cancel button, close without confirming. Enter on any other
			// control acts like OK.
			if (ke.getKeyCode() == ke.VK_ESCAPE) {
				dispose();
			} else if (ke.getKeyCode() == ke.VK_ENTER) {
				if (ke.getComponent().equals(model.cancelButton)) {
					dispose();
				} else {
					if (validateInput() == true) {
						model.confirmed = true;

						dispose();
					}
				}
			}
		}

		public void keyReleased(KeyEvent ke) {}

		public void keyTyped(KeyEvent ke) {}

		/**
		 * Opens the shared color picker beneath the swatch and stores the chosen color back into
		 * the swatch.
		 */
		protected static class ColorSwatchListener extends MouseAdapter {

			/**
			 * The swatch that this listener is listening to.
			 */
			ColorSwatchButton	swatch;
			Color							defaultColor			= new Color(0x00FFFFFF);
			String						defaultLabel			= null;
			Object						currentValue			= null;
			String						currentText				= null;
			Point							popupLocation			= new Point();

			private final ColorPickerWindow window;

			public ColorSwatchListener(ColorPickerWindow window, ColorSwatchButton Swatch) {
				this.window = window;
				swatch = Swatch;
			}

			public void mouseReleased(MouseEvent me) {
				if (swatch.isEnabled() == true) {
					// Nothing happens while the swatch is disabled. mouseExited(null) is called
					// before the popup opens.
					swatch.mouseExited(null);

					// The color picker is displayed just beneath the button
					popupLocation.x = swatch.getLocationOnScreen().x;
					// The y position is the swatch's top plus its height; for example, a swatch at
					// y 200 with height 22 puts the popup at 222.
					popupLocation.y = swatch.getLocationOnScreen().y + swatch.getSize().height;

					// Which color do we want currently selected in the popup?
					Object	colorToUse	= swatch.getValue();

					// The "Automatic" string is replaced by the editor core's getScript() value as
					// the picker's starting color.
					if (colorToUse instanceof String) {
						colorToUse = window.model.application.getEditorCore().getScript();
					}

					// Then set up all the attributes for the ColorPicker
					if (window.model.colorPicker == null) {
						// The picker is created once, with sharedAttributes, and reused on later
						// clicks.
						window.model.colorPicker = window.model.application.getPrinter().createColorPicker(window.model.sharedAttributes);
					}

					// All of these attributes are set again on every click, before the picker
					// runs.
					window.model.colorPicker.setAttribute("location", popupLocation);
					window.model.colorPicker.setAttribute("standardcolors", window.model.application.getColors());
					window.model.colorPicker.setAttribute("customcolors", window.model.application.getFontNames());
					window.model.colorPicker.setAttribute("automaticcolorenabled", Boolean.TRUE);
					window.model.colorPicker.setAttribute("customcolorsonly", window.model.application.getVisible());
					window.model.colorPicker.setAttribute("color", colorToUse);

					// Run the color picker.
					if ((window.model.colorPicker != null) && (window.model.colorPicker.doDialog() == true)) {
						// Then see if the user selected a color.
						Object	newColor;

						newColor = window.model.colorPicker.getAttribute("color");

						// Now, set the new color
						swatch.setValue(newColor == null ? "Automatic" : newColor);
					}

					// When getVisible() is false, the picker's custom colors are copied back
					// through setFontNames.
					if (!window.model.application.getVisible()) {
						window.model.application.setFontNames((Vector)window.model.colorPicker.getAttribute("customcolors"));
					}
				}
			}
		}
	}
}
