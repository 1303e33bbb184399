package com.dallator.eop.bean.dialog;

import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.bean.custom.CustomDialogUtil;
import com.dallator.eop.bean.EditorBean;
import com.dallator.eop.editor.ColorScheme;
import com.dallator.eop.editor.util.ImageLoader;
import com.dallator.eop.editor.util.LangBase;
import com.dallator.eop.editor.util.StyleImageUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class ListPropertyEditor extends CustomBean {

	/** The bean being edited. */
	protected EditorBean bean = null;

	/** The window settings. */
	protected ColorScheme windowSettings = null;

	/**
	 * The attributes of the list (<code>type</code> and <code>start</code>).
	 */
	Map listAttributes;

	/**
	 * The attributes of the list item (<code>value</code>).
	 */
	Map itemAttributes;

	/**
	 * Shows the list properties dialog and stores the chosen settings.
	 *
	 * @return true if the dialog was accepted.
	 */
	@Override
	public boolean execute() {
		Frame frame = (Frame) getParameter("frame");
		bean = (EditorBean) getParameter("bean");
		windowSettings = (ColorScheme) getParameter("windowsetting");
		// Both maps are read by the dialog and written back in place on acceptance, so neither may
		// be null.
		listAttributes = (Map) getParameter("listAttributes");
		itemAttributes = (Map) getParameter("itemAttributes");
		ListDialog dialog = new ListDialog(frame, ((LangBase) getParameter("langbase")).getString("LISTPROPERTIES_TTL"));
		dialog.setVisible(false);
		CustomDialogUtil.centerOnComponent(frame, dialog);
		// The dialog is modal, so this call returns only after the dialog has been disposed.
		dialog.setVisible(true);
		// start and value are stored as decimal strings whatever alphabet the field shows, and as
		// "" when zero or empty. The type is "" for the default button.
		if (dialog.accepted) {
			setParameter("listOrdered", dialog.tabs.getSelectedIndex() == 0 ? Boolean.FALSE : Boolean.TRUE);
			listAttributes.put("type", dialog.startField.type);
			listAttributes.put("start", dialog.startField.getValueString());
			itemAttributes.put("value", dialog.valueField.getValueString());
		}
		return dialog.accepted;
	}

	/**
	 * The modal dialog for choosing the list style and the numbering.
	 */
	protected class ListDialog extends JDialog implements ChangeListener, ActionListener, ItemListener {
		private boolean accepted;
		private final ButtonGroup orderedGroup = new ButtonGroup();
		private final ButtonGroup unorderedGroup = new ButtonGroup();
		protected final NumberField valueField, startField;
		private final JTabbedPane tabs;
		private final JButton cancelButton, okButton;
		private final Boolean ordered;
		private JToggleButton decimalButton, noneButton;
		private boolean selectionMade;

		/** A saved state buffer for creating a panel of toggle buttons. */
		private final ArrayList buttonList = new ArrayList();

		/** The label of the default button. */
		private final String defaultLabel = ((LangBase) ListPropertyEditor.this.getParameter("langbase")).getString("LISTDEFAULT");
		private final Image defaultIcon = StyleImageUtil.createFittedTextImage((Component) ListPropertyEditor.this.getParameter("bean"), defaultLabel, new Font("arial", Font.PLAIN, 12), Color.black, Color.white, 92, 100);

		/** The dimension of buttons. Apply when creating them. */
		private final Dimension buttonSize = new Dimension(100, 108);

		/** The base path of the icon resources. */
		private final StringBuffer imagePath = new StringBuffer("com/dallator/eop/bean/icons/");

		/** Used as a workpad for creating toggle button groups. */
		private final GridBagConstraints layoutConstraints = new GridBagConstraints();
		{
			layoutConstraints.insets = new Insets(4, 4, 4, 4);
			layoutConstraints.fill = GridBagConstraints.HORIZONTAL;
		}

		/** A collection of alternatives in the <i>Unordered</i> tab. */
		private JToggleButton[] unorderedButtons;

		/** A collection of alternatives in the <i>Ordered</i> tab. */
		private JToggleButton[] orderedButtons;

		/**
		 * A listener used to tie the selection of the toggle buttons to focusing them in
		 * this key intensive dialog.
		 */
		private final FocusListener focusListener = new FocusAdapter() {
			public void focusGained(FocusEvent evt) {
				Object source = evt.getSource();
				if (source instanceof JToggleButton) {
					JToggleButton selectThis = (JToggleButton) source;
					if (!selectThis.isSelected()) {
						selectThis.setSelected(true);
					}
				}
			}
		};

		/** The color for making toggle button backgrounds appear as selected. */
		private Color selectionColor;

		/**
		 * A listener that closes the dialog on enter or escape and moves the focus
		 * between the list options with the arrow keys.
		 */
		private final KeyListener keyListener = new KeyAdapter() {
			/*
			* (non-Javadoc)
			*
			* @see java.awt.event.KeyAdapter#keyPressed(java.awt.event.KeyEvent)
			*/
			public void keyPressed(KeyEvent evt) {
				// Enter accepts from every component except the cancel button, and escape closes
				// without accepting. The arrow handling below still runs but finds no arrow key.
				int key = evt.getKeyCode();
				// on enter
				if (KeyEvent.VK_ENTER == key) {
					// let it know it must apply
					accepted = !evt.getSource().equals(cancelButton);
					evt.consume();
					dispose();
				}
				// on escape
				else if (KeyEvent.VK_ESCAPE == key) {
					dispose();
				}
				// on arrow choices
				Object source = evt.getSource();
				if (source instanceof JToggleButton) {
					// left and right move by one button, up and down by a row of three
					int miniStep = 3, step = 0;
					// The fall-through from LEFT and RIGHT is what sets the step of one. Other
					// keys leave step at 0.
					switch (evt.getKeyCode()) {
					case KeyEvent.VK_LEFT:
						miniStep = 1;
					case KeyEvent.VK_UP:
						step = -miniStep; break;
					case KeyEvent.VK_RIGHT:
						miniStep = 1;
					case KeyEvent.VK_DOWN:
						step = miniStep; break;
					}
					if (0 != step) {
						JToggleButton[] buttons = (0 == tabs.getSelectedIndex())? unorderedButtons: orderedButtons;
						for (int index = buttons.length; --index >= 0;) {
							if (buttons[index] == source) {
								// A move past either end is ignored. Focusing a button also
								// selects it through the focus listener.
								if (0 <= (index += step) && index < buttons.length) {
									buttons[index].requestFocusInWindow();
								}
								break;
							}
						}
					}
				}
			}

		};

		/**
		 * A listener that accepts the dialog on a double click.
		 */
		private final MouseListener mouseListener = new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				// The first click has already selected the button, so a double click accepts that
				// choice.
				if (1 < evt.getClickCount()) {
					accepted = true;
					evt.consume();
					dispose();
				}
			}
		};

		/** Creates the input dialog. */
		public ListDialog(Frame parent, String title) {
			super(parent, title, true);
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			valueField = new NumberField((String) itemAttributes.get("value"), 8);
			valueField.addKeyListener(keyListener);
			startField = new NumberField((String) listAttributes.get("start"), 8);
			startField.addKeyListener(keyListener);
			ordered = (Boolean) ListPropertyEditor.this.getParameter("listOrdered");
			// The masks and the type are set before the panels are built, because createButton
			// preselects by comparing against startField.type.
			startField.setType(valueField.setType((String) listAttributes.get("type"), Boolean.TRUE.equals(ordered)), Boolean.TRUE.equals(ordered));
			JPanel orderedPanel = createOrderedPanel();
			JPanel unorderedPanel = createUnorderedPanel();
			tabs = new JTabbedPane();
			tabs.addTab(((LangBase) ListPropertyEditor.this.getParameter("langbase")).getString("LISTPROPUL"), unorderedPanel);
			tabs.addTab(((LangBase) ListPropertyEditor.this.getParameter("langbase")).getString("LISTPROPOL"), orderedPanel);
			getContentPane().add(tabs, BorderLayout.CENTER);
			// Tab 0 is unordered and tab 1 is ordered. execute, the key listener and the focus
			// policy all rely on this order.
			if (Boolean.TRUE.equals(ordered)) {
				tabs.setSelectedIndex(1);
			}
			// The listener is added after the initial tab is chosen, so that choice does not run
			// stateChanged.
			tabs.addChangeListener(this);
			tabs.addKeyListener(keyListener);
			JPanel optionButtons = new JPanel();
			okButton = new JButton(((LangBase) ListPropertyEditor.this.getParameter("langbase")).getString("BTN_OK"));
			okButton.addKeyListener(keyListener);
			optionButtons.add(okButton);
			cancelButton = new JButton(((LangBase) ListPropertyEditor.this.getParameter("langbase")).getString("BTN_CANCEL"));
			cancelButton.addKeyListener(keyListener);
			optionButtons.add(cancelButton);
			getContentPane().add(optionButtons, BorderLayout.SOUTH);
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
			setResizable(false);
			pack();
			// Tab order runs from the tab strip to the selected style button, then through the
			// fields and buttons in layout order. From a style button the next stop skips the
			// other style buttons: okButton on the unordered tab, startField on the ordered one.
			// The previous stop is the tab strip. The arrow keys move among the style buttons
			// instead.
			setFocusTraversalPolicy(new LayoutFocusTraversalPolicy() {
				// This array only tells listed components apart from style buttons; its order is
				// not consulted.
				final Component[] focusOrder = {ListDialog.this.tabs, ListDialog.this.cancelButton, ListDialog.this.okButton, ListDialog.this.valueField, ListDialog.this.startField};

				/*
				 * (non-Javadoc)
				 *
				 * @see java.awt.LayoutFocusTraversalPolicy#getComponentAfter(java.awt.Container,
				 *      java.awt.Component)
				 */
				public Component getComponentAfter(Container focusCycleRoot, Component component) {
					Component check = component;
					if (component == ListDialog.this.tabs) {
						check = pickDefault(true);
					}
					else {
						int length = focusOrder.length;
						while (0 <= --length) {
							if (check == focusOrder[length]) {
								return super.getComponentAfter(focusCycleRoot, check);
							}
						}
						check = (0 == ListDialog.this.tabs.getSelectedIndex())? ListDialog.this.okButton: ListDialog.this.startField;
					}
					return check;
				}

				/*
				 * (non-Javadoc)
				 *
				 * @see java.awt.LayoutFocusTraversalPolicy#getComponentBefore(java.awt.Container,
				 *      java.awt.Component)
				 */
				public Component getComponentBefore(Container focusCycleRoot, Component component) {
					Component check = component;
					// startField, or okButton on the unordered tab, comes right after the style
					// buttons, so going back from it lands on the selected button.
					if ((component == ListDialog.this.startField) || ((0 == ListDialog.this.tabs.getSelectedIndex()) && (component == ListDialog.this.okButton))) {
						check = pickDefault(false);
					}
					else {
						int length = focusOrder.length;
						while (0 <= --length) {
							if (check == focusOrder[length]) {
								return super.getComponentBefore(focusCycleRoot, check);
							}
						}
						check = ListDialog.this.tabs;
					}
					return check;
				}

				/**
				 * Returns the component that should be used initially when changing within
				 * the tab pane.
				 *
				 * @param forward
				 *        a flag to tell whether to start at the beginning or the
				 *        end of the list.
				 * @return the selected button, or else the first component in the direction requested.
				 */
				private Component pickDefault(boolean forward) {
					JToggleButton[] buttons = ListDialog.this.orderedButtons;
					ButtonGroup group = ListDialog.this.orderedGroup;
					if (0 == ListDialog.this.tabs.getSelectedIndex()) {
						buttons = ListDialog.this.unorderedButtons;
						group = ListDialog.this.unorderedGroup;
					}
					int length = buttons.length;
					while (0 <= --length) {
						if (group.isSelected(buttons[length].getModel())) {
							return buttons[length];
						}
					}
					// With no selection, forward entry takes the first button and backward entry
					// the last.
					return (forward)? buttons[0]: buttons[buttons.length - 1];
				}
			});
		}

		/**
		 * Creates a toggle button for one of the list style panels.
		 * @param iconName
		 *        the name of the icon resource to use for the button.
		 * @param imageIcon
		 *        the image icon to use for the button. When specified this overrides the usage of iconName.
		 * @param actionText
		 *        the action command of the toggle.
		 * @param group
		 *        the button group to add to.
		 */
		private JToggleButton createButton(String iconName, Image imageIcon, String actionText, ButtonGroup group) {
			// load the icon from the base path extended by its name, then restore the base path
			if (null == imageIcon) {
				// imagePath is shared, so it is cut back to its base length after each lookup;
				// otherwise names would pile up on later calls.
				int length = imagePath.length();
				imageIcon = ImageLoader.loadImageFromUrl(ListPropertyEditor.this.bean, imagePath.append(iconName).toString(), 0, 0, ListPropertyEditor.this.bean.getBaseUrl());
				imagePath.setLength(length);
			}
			JToggleButton result = new ImageToggleButton(new ImageIcon(imageIcon));
			result.setBorder(BorderFactory.createLineBorder(Color.black));
			result.setBackground(Color.white);
			result.setBorderPainted(true);
			result.setPreferredSize(buttonSize);
			result.setActionCommand(actionText);
			result.addKeyListener(keyListener);
			result.addMouseListener(mouseListener);
			result.addFocusListener(focusListener);
			result.addItemListener(this);
			// fulfill initial preselection
			if (!selectionMade) {
				// Only the first button whose action command equals the current type is selected.
				// Once selectionMade is true, later buttons are left alone.
				selectionMade = actionText.equals(startField.type);
				result.setSelected(selectionMade);
			}
			group.add(result);
			buttonList.add(result);
			return result;
		}

		/**
		 * Creates the panel with a selection of unordered list options.
		 */
		private JPanel createUnorderedPanel() {
			// selectionMade starts as true when the list is ordered, so no button on this tab is
			// preselected then.
			JPanel result = new JPanel();
			result.setLayout(new GridBagLayout());

			// preselect as requested
			selectionMade = Boolean.TRUE.equals(ordered);
			buttonList.clear();

			// gridwidth 0 is GridBagConstraints.REMAINDER and ends the row. This gives none,
			// circle and disc in the first row and square in the second, which matches the
			// arrow-key step of three.
			layoutConstraints.gridwidth = 1;
			result.add(noneButton = createButton(null, defaultIcon, "", unorderedGroup), layoutConstraints);
			result.add(createButton("ulcircle.gif", null, "circle", unorderedGroup), layoutConstraints);
			layoutConstraints.gridwidth = 0;
			result.add(createButton("uldisc.gif", null, "disc", unorderedGroup), layoutConstraints);
			layoutConstraints.gridwidth = 1;
			result.add(createButton("ulsquare.gif", null, "square", unorderedGroup), layoutConstraints);

			// no explicit choice was determined so the default button is selected
			if (!selectionMade && !Boolean.TRUE.equals(ordered)) {
				noneButton.setSelected(true);
			}
			// save and reset state
			unorderedButtons = new JToggleButton[buttonList.size()];
			buttonList.toArray(unorderedButtons);
			buttonList.clear();
			return result;
		}

		/**
		 * Creates the panel with a selection of ordered list options and the
		 * number fields.
		 */
		private JPanel createOrderedPanel() {
			JPanel result = new JPanel();
			result.setLayout(new GridBagLayout());
			JPanel buttonsOnly = new JPanel();
			buttonsOnly.setLayout(new GridBagLayout());

			// preselect as requested
			selectionMade = !Boolean.TRUE.equals(ordered);
			buttonList.clear();

			// Each button spans two cells and the third one ends the row, so the six buttons form
			// two rows of three.
			layoutConstraints.gridwidth = 2;
			buttonsOnly.add(decimalButton = createButton(null, defaultIcon, "", orderedGroup), layoutConstraints);
			buttonsOnly.add(createButton("oldecimal.gif", null, "1", orderedGroup), layoutConstraints);
			layoutConstraints.gridwidth = 0;
			buttonsOnly.add(createButton("olromanlower.gif", null, "i", orderedGroup), layoutConstraints);
			layoutConstraints.gridwidth = 2;
			buttonsOnly.add(createButton("olromanupper.gif", null, "I", orderedGroup), layoutConstraints);
			buttonsOnly.add(createButton("olalphalower.gif", null, "a", orderedGroup), layoutConstraints);
			layoutConstraints.gridwidth = 0;
			buttonsOnly.add(createButton("olalphaupper.gif", null, "A", orderedGroup), layoutConstraints);

			// no explicit choice was determined so the default button is selected
			if (!selectionMade && Boolean.TRUE.equals(ordered)) {
				decimalButton.setSelected(true);
			}
			// save and reset state
			orderedButtons = new JToggleButton[buttonList.size()];
			buttonList.toArray(orderedButtons);
			buttonList.clear();

			// add content panels
			Insets normal = layoutConstraints.insets;
			// The nested panel is added without insets so that its buttons' 4-pixel insets are not
			// doubled. gridwidth is still 0, so the panel takes its own row.
			layoutConstraints.insets = new Insets(0, 0, 0, 0);
			result.add(buttonsOnly, layoutConstraints);
			layoutConstraints.insets = normal;
			layoutConstraints.gridwidth = 1;
			result.add(new JLabel(((LangBase) ListPropertyEditor.this.getParameter("langbase")).getString("LISTPROPNUMBER")), layoutConstraints);
			layoutConstraints.gridwidth = 0;
			result.add(new JSeparator(), layoutConstraints);
			JPanel inputFields = new JPanel();
			inputFields.setLayout(new FlowLayout(FlowLayout.LEFT));
			inputFields.add(new JLabel(((LangBase) ListPropertyEditor.this.getParameter("langbase")).getString("LISTPROPSTART")));
			inputFields.add(startField);
			inputFields.add(new JLabel(((LangBase) ListPropertyEditor.this.getParameter("langbase")).getString("LISTPROPVALUE")));
			inputFields.add(valueField);
			result.add(inputFields, layoutConstraints);
			return result;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
		 */
		public void stateChanged(ChangeEvent evt) {
			JToggleButton selectThis = noneButton;
			ButtonGroup group = unorderedGroup;
			boolean isOrdered = (0 != tabs.getSelectedIndex());
			if (isOrdered) {
				selectThis = decimalButton;
				group = orderedGroup;
			}
			// if nothing is selected then set it to be the default
			ButtonModel selection = null;
			// If the new tab has no selection, its default button is selected, and that button's
			// item event updates the fields. Otherwise the existing selection's type is applied
			// again with the new tab's ordered flag.
			if (null == (selection = group.getSelection())) {
				selectThis.getModel().setSelected(true);
			}
			else {
				startField.setType(valueField.setType(selection.getActionCommand(), isOrdered), isOrdered);
			}
			tabs.requestFocusInWindow();
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
		 */
		public void itemStateChanged(ItemEvent evt) {
			JToggleButton target = (JToggleButton) evt.getSource();
			if (target.isSelected()) {
				// The ordered flag comes from the button's group, so choosing a style updates both
				// field masks at once.
				boolean isOrdered = orderedGroup.isSelected(target.getModel());
				startField.setType(valueField.setType(target.getActionCommand(), isOrdered), isOrdered);
				if (null == selectionColor) {
					// 9075 is 3 * 55 * 55, the squared distance from white of a gray at 200. A
					// gray at 210 gives 3 * 45 * 45 = 6075 and is darkened, while 200 is not. The
					// color is computed once and then reused.
					final int cutoff = 9075;
					selectionColor = UIManager.getColor("Tree.selectionBackground");
					// darken a selection color that lies close to white
					int distance = cutoff - (255 - selectionColor.getBlue()) * (255 - selectionColor.getBlue());
					distance -= (255 - selectionColor.getGreen()) * (255 - selectionColor.getGreen());
					distance -= (255 - selectionColor.getRed()) * (255 - selectionColor.getRed());
					if (0 < distance) {
						selectionColor = selectionColor.darker();
					}
				}
				target.setBackground(selectionColor);
			}
			else {
				target.setBackground(Color.white);
			}
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent evt) {
			if (evt.getSource().equals(okButton)) {
				accepted = true;
			}
			dispose();
		}

		/**
		 * A toggle button that draws a frame in its background color around
		 * its icon when that color is not white.
		 */
		class ImageToggleButton extends JToggleButton {
			private Color background;

			public ImageToggleButton(Icon icon) {
				super(icon);
			}

			/*
			 * (non-Javadoc)
			 *
			 * @see java.awt.Component#paint(java.awt.Graphics)
			 */
			public void paint(Graphics gc) {
				super.paint(gc);
				if (null != background) {
					Color saveColor = gc.getColor();
					gc.setColor(background);
					// This draws four nested frames at insets 5, 4, 3 and 2. The first call is
					// drawRect(5, 5, w - 11, h - 11), whose right edge at w - 6 mirrors the left
					// one. It relies on left-to-right argument evaluation: --minCoord runs before
					// minCoord is read, and offsetStep is lowered before the height uses it.
					int minCoord = 6;
					int offsetStep = 1 + 2 * minCoord;
					int iterations = minCoord - 2;
					while (0 < iterations--) {
						gc.drawRect(--minCoord, minCoord, getWidth() - (offsetStep -= 2), getHeight() - offsetStep);
					}
					gc.setColor(saveColor);
				}
			}

			/*
			 * (non-Javadoc)
			 *
			 * @see javax.swing.JToggleButton#setBackground(java.awt.Color)
			 */
			public void setBackground(Color bg) {
				// The comparison is by reference, so only the Color.white constant or null turns
				// the frame off.
				background = (Color.white == bg)? null: bg;
				super.setBackground(bg);
			}
		}
	}

	/** A text field for list numbers in decimal, alphabetic or roman form. */
	protected class NumberField extends JTextField {
		/**
		 * This is the document made by the constructor. The letter and roman documents are created
		 * on first use and then kept.
		 */
		NumeralDocument decimalDocument = (NumeralDocument) getDocument();

		NumeralDocument letterDocument;
		NumeralDocument romanDocument;
		protected String type = "";

		protected NumberField(String text, int columns) {
			super(new NumeralDocument(false, "[^0-9]+", null), text, columns);
		}

		/**
		 * Sets the numeral mask suitable for the type of the list.
		 * 
		 * @param format
		 *            the numeral format ('a', 'A', 'i', 'I', '1'), or
		 *            null or "" to imply unspecified
		 * @param ordered
		 *            true if the type is to be used in the determination of the contents;
		 *            false leaves the mask unchanged.
		 * @return the specified <code>format</code>, or the empty string for null.
		 */
		protected String setType(String format, boolean ordered) {
			// A null format is stored as "", which equals the action command of the default
			// buttons.
			if (null == format) {
				format = "";
			}
			// With ordered false, only the type is recorded and the mask stays. Otherwise the text
			// is read as a number under the old document and rewritten under the new one: "3"
			// becomes "C" for A and "iii" for i.
			if (ordered && (type != format)) {
				// keep the value while switching to the right alphabet/numbering system
				int value = -1;
				String alphas = "";
				boolean lower = false;
				if ("A".equals(format) || (lower = "a".equals(format))) {
					// When the field already uses this document, the letters are kept as typed and
					// only their case is changed further down.
					if (letterDocument == getDocument()) {
						alphas = getText();
					}
					else {
						value = getValue();
						if (null == letterDocument) {
							letterDocument = new NumeralDocument(false, "[^A-Za-z]+", null);
						}
						setDocument(letterDocument);
					}
				}
				else if (("I".equals(format)) || (lower = "i".equals(format))) {
					if (romanDocument == getDocument()) {
						alphas = getText();
					}
					else {
						value = getValue();
						if (null == romanDocument) {
							romanDocument = new NumeralDocument(true, null, null);
						}
						setDocument(romanDocument);
					}
				}
				// any other format uses the decimal document
				else if (decimalDocument != getDocument()) {
					value = getValue();
					setDocument(decimalDocument);
				}
				// An empty field reads as 0 and is written back as empty. Recasing applies only to
				// letter and roman text.
				if (0 <= value) {
					setFormattedValue(value, lower);
				}
				else if (0 < alphas.length() && decimalDocument != getDocument()) {
					setText(lower? alphas.toLowerCase(): alphas.toUpperCase());
				}
			}
			return (type = format);
		}

		private void noop() {
		}

		/**
		 * Extracts the numeric value from the current contents. This will extract
		 * the number 0 for empty or invalid fields, otherwise it returns the content's
		 * numerical value.
		 * 
		 * @return an <code>int<code> that represents the number composed by
		 *  the current content.
		 * @see #type
		 */
		public int getValue() {
			// Empty or unparseable text yields 0, and negative results are clamped to 0, so
			// callers never see a negative value.
			int value = 0;
			String text = getText().trim();
			try {
				// check and notice if any chars are present
				if (0 < text.length()) {
					if (letterDocument == getDocument()) {
						value = fromAlphabetic(text);
					}
					else if (romanDocument == getDocument()) {
						value = fromRoman(text);
					}
					else {
						value = Integer.parseInt(text);
					}
				}
			} catch (Exception ignore) {
				// fall through
			}
			if (value < 0) value = 0;
			return value;
		}

		/**
		 * Placing a formatted string in the field for a given number. 
		 * @param value
		 *         the number to place
		 * @param lower
		 * 		   true for using lower case.
		 * @return the value of getText()
		 */
		public String setFormattedValue(int value, boolean lower) {
			String text = null;
			// Zero and negative values clear the field instead of writing a numeral.
			if (0 >= value) {
				text = "";
			}
			else if (letterDocument == getDocument()) {
				text = toAlphabetic(value, lower || "a".equals(type)).toString();
			}
			else if (romanDocument == getDocument()) {
				text = toRoman(value, lower || "i".equals(type)).toString();
			}
			else {
				text = Integer.toString(value);
			}
			setText(text);
			return text;
		}

		/**
		 * Converts a number to alphabetic representation.
		 * @param decimal
		 *         the number to convert
		 * @param lower
		 *         true for using lower case.
		 */
		private StringBuffer toAlphabetic(int decimal, boolean lower) {
			StringBuffer result = new StringBuffer();
			// This is base 26 without a zero digit. Decrementing before each digit maps 1 to 26
			// onto A to Z, 27 onto AA and 28 onto AB. Lowercase adds 32.
			while (0 < decimal--) {
				result.insert(0, (char) (65 + decimal % 26 + (lower ? 32 : 0)));
				decimal /= 26;
			}
			return result;
		}

		/**
		 * Converts an alphabetic stretch to an unbound decimal representation.
		 * @param alpha
		 */
		private int fromAlphabetic(CharSequence alpha) {
			// This reverses toAlphabetic, starting from the last letter: AB gives 2 + 1 * 26 = 28.
			// Any character outside A to Z after case folding throws NumberFormatException, which
			// getValue turns into 0.
			int result = 0;
			int multiple = 1;
			for (int index = alpha.length(); 0 <= --index;) {
				int letter = alpha.charAt(index);
				if (90 < letter) {
					letter -= 32;
				}
				if ((65 > letter) || (letter > 90)) {
					throw new NumberFormatException();
				}
				result += (1 + letter - 65) * multiple;
				multiple *= 26;
			}
			return result;
		}

		/**
		 * Converts a number to roman numerals.
		 * @see NumeralDocument#toRoman(int, boolean)
		 */
		private StringBuffer toRoman(int decimal, boolean lower) {
			return NumeralDocument.toRoman(decimal, lower);
		}

		/**
		 * Converts roman numerals to a number.
		 * @see NumeralDocument#fromRoman(CharSequence)
		 * @param roman
		 */
		private int fromRoman(CharSequence roman) {
			return NumeralDocument.fromRoman(roman);
		}

		/**
		 * @return the current value as a decimal string, or the empty string for 0.
		 */
		public String getValueString() {
			int value = getValue();
			return (value == 0)? "": Integer.toString(value);
		}
	}

	/**
	 * A document that drops the characters matching a pattern, or accepts only
	 * valid roman numerals, and beeps when nothing was inserted.
	 */
	protected static class NumeralDocument extends PlainDocument {
		private final boolean roman;
		private final Pattern filterPattern;
		private static final boolean ALWAYS = true;
		/**
		 * The column index is the decimal place, 0 for units up to 3 for thousands. The
		 * five-thousands entry is never read, because toRoman stops at 3999 and fromRoman looks up
		 * five symbols only below the thousands place.
		 */
		private static final char[][] SYMBOLS = 
		{ //	0	1	2	3
			{	'I','X','C','M'	},	// symbols for one unit of each decimal place
			{	'V','L','D','!'	}	// symbols for five units of each decimal place
		};

		/**
		 * Creates the document.
		 * @param roman
		 *         true to accept only roman numerals
		 * @param badCharacterSet
		 *         the pattern of characters to drop when not roman
		 * @param unused
		 *         not used
		 */
		protected NumeralDocument(boolean roman, String badCharacterSet, Boolean unused) {
			this.roman = roman;
			if (roman) {
				filterPattern = Pattern.compile("[^CDLMVXIcdlmvxi]+");
			}
			else {
				filterPattern = Pattern.compile(badCharacterSet);
			}
		}

		/**
		 * Filters and accepts legal characters, discarding others.
		 * @param offset
		 *         the index where to place the stretch
		 * @param content
		 *         the string to work with.
		 */
		public void insertString(int offset, String content, AttributeSet attrs) {
			boolean anything = false;
			try {
				String[] filtered = filterPattern.split(content);
				if (roman) {
					int count = filtered.length;
					if (0 < count) {
						StringBuffer filteredRoman = new StringBuffer();
						for (int i = 0; i < count; ++i) {
							filteredRoman.append(filtered[i]);
						}
						// When anything was dropped, only the filtered text is inserted.
						if (content.length() > filteredRoman.length()) {
							content = filteredRoman.toString();
						}
						// The candidate is the existing text with the filtered insertion spliced
						// in at offset. It is inserted only if the whole still parses as a
						// positive numeral, so "IIII" or "VX" are refused with a beep.
						String mix = getText(0, getLength());
						filteredRoman.insert(0, mix.substring(0, offset));
						if (0 < fromRoman(filteredRoman.append(mix.substring(offset)))) {
							super.insertString(offset, content, attrs);
							anything = ALWAYS;
						}
					}
				}
				else for (int i = filtered.length; --i >= 0;) {
					super.insertString(offset, filtered[i], attrs);
					anything = ALWAYS;
				}
			} catch (BadLocationException ignore) {
			}
			// The beep signals that no part of the input was accepted.
			if (!anything) {
				Toolkit.getDefaultToolkit().beep();
			}
		}

		private void noop() {
		}

		/**
		 * Converts a number between 1 and 3999 to roman numerals; other
		 * numbers give an empty result.
		 * @param decimal
		 *         the number to convert
		 * @param lower
		 *         true for using lower case.
		 */
		protected static final StringBuffer toRoman(int decimal, boolean lower) {
			final int MAX_ROMAN = 3;
			final int MAX_CODED = 3999;
			StringBuffer sb = new StringBuffer();
			// Only 1 to 3999 is encoded, so the thousands place never needs a five symbol. 1994
			// gives M, CM, XC and IV, which makes MCMXCIV. Lowercase adds 32 to each uppercase
			// symbol.
			if ((0 < decimal) && (decimal < 1 + MAX_CODED)) {
				int division = 1000;
				int position = MAX_ROMAN;
				int offset = (lower ? 32 : 0);
				do {
					int value = decimal/division;
					if (0 < value) {
						if (9 == value) {
							sb.append((char) (offset + SYMBOLS[0][position])).append((char) (offset + SYMBOLS[0][position + 1]));
						}
						else if (4 == value) {
							sb.append((char) (offset + SYMBOLS[0][position])).append((char) (offset + SYMBOLS[1][position]));
						}
						else {
							if (5 <= value) {
								sb.append((char) (offset + SYMBOLS[1][position]));
								value -= 5;
							}
							while (0 < value--) {
								sb.append((char) (offset + SYMBOLS[0][position]));
							}
						}
					}
					decimal %= division;
				} while (--position >= 0 && 0 != (division /= 10));
			}
			return sb;
		}

		/**
		 * Expands a roman number string into its numeric form.
		 * @param roman
		 *          the <code>CharSequence</code> to parse.
		 * @return return the number represented by <code>roman<code> or
		 *         -1 if an illegal stretch was encountered.
		 */
		protected static final int fromRoman(CharSequence roman) {
			/** Both a number of permissible repetitions and the highest place. */
			final int MAX_COEFFICIENT = 3;
			int start = 0;
			int stop = 0;
			int multiple = 1000;
			int position = MAX_COEFFICIENT;
			int length = roman.length();
			// Each pass reads one decimal place, from thousands down to units, so every place may
			// appear at most once and in descending order. For "XIV" the passes add 0, 0, 10 and
			// then 1 plus 3 for the trailing V, which returns 14.
			while (stop < length) {
				// characters left over after the last decimal place
				if (0 > position) {
					start = -1;
					break;
				}
				char five;
				char digit;
				// a five symbol may lead the decimal place
				boolean halfStep = (MAX_COEFFICIENT > position) && (((five = SYMBOLS[1][position]) == (digit = roman.charAt(stop))) || (five == digit - 32));
				if (halfStep) {
					start += (5 * multiple);
					++stop;
				}
				char one = SYMBOLS[0][position];
				int lowerHalfRepetitions = 0;
				while (stop < length && ((one == (digit = roman.charAt(stop))) || (one == digit - 32))) {
					start += multiple;
					++stop;
					++lowerHalfRepetitions;
				}
				// only up to three repetitions are allowed
				if (MAX_COEFFICIENT < lowerHalfRepetitions) {
					start = -1;
					break;
				}
				// a single one symbol followed by the next place's one symbol or the five symbol makes a nine or a four
				if (!halfStep && (1 == lowerHalfRepetitions) && (MAX_COEFFICIENT > position) && stop < length) {
					if ('Z' < (digit = roman.charAt(stop))) digit -= 32;
					if (SYMBOLS[0][position + 1] == digit) {
						// 8 plus the 1 already counted makes 9, as in IX or XC.
						start += (8 * multiple);
						++stop;
					}
					else if (SYMBOLS[1][position] == digit) {
						start += (3 * multiple);
						++stop;
					}
				}
				--position;
				multiple /= 10;
			}
			// Empty input returns 0, and insertString treats 0 the same as an invalid numeral.
			return start;
		}
	}
}
