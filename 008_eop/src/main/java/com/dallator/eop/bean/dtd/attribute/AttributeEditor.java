package com.dallator.eop.bean.dtd.attribute;

import com.dallator.eop.bean.app.EditorApplication;
import com.dallator.eop.editor.document.AttributeMap;
import com.dallator.eop.editor.document.dom.HtmlElement;
import com.dallator.eop.editor.document.dom.TreeNode2;
import com.dallator.eop.editor.util.ImageLoader;
import com.wutka.dtd.DTD;
import com.wutka.dtd.DTDAttribute;
import com.wutka.dtd.DTDDecl;
import com.wutka.dtd.DTDElement;
import com.wutka.dtd.DTDEnumeration;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * This is a JPanel extended class, encapsulating an AttributeTable, which shows
 * all the valid attributes based on the selected element through DTD. User can
 * enter valid values on the right column, remove attribute or cancel the unfinished editing.
 */
public class AttributeEditor extends JPanel {

	// the application context
	private EditorApplication context;

	// stores the doctype declaration
	private DTD dtd;

	// element to be processed
	HtmlElement element;

	// element declaration
	private DTDElement elementDecl;

	// attribute names
	Object[] attributeNames;

	// the table that displays the attributes and values
	private AttributeTable table;

	// the table model
	private AttributeTableModel tableModel;

	// the extra icon shows up to the right of the cell when a menu exists for the cell
	private ImageIcon extraIcon;

	// shows the declaration of selected attribute in table
	private JLabel declLabel;

	// shows the type of selected attribute in table
	private JLabel typeLabel;

	// the accent color of the declaration and type labels
	private Color accentColor;

	{
		accentColor = new Color(0x01,0x5f,0x5e);
	}	

	// the panel with the remove and cancel buttons
	ButtonPanel buttonPanel;

	// when the selected value is not accepted, this dialog notifies the user
	private ErrorDialog warningDialog;

	// sorted attribute names
	private List sortedNames;

	// scroll pane that holds the table
	private JScrollPane scrollPane;

	// attribute values to store when no element is set
	Hashtable attributeValues;

	// snapshots :
	//    copies of the attributes of each edited element before editing;
	//    copies of the attributes after editing;
	//    the dependents of each edited element
	private Hashtable snapshotsBefore, snapshotsAfter, dependents; 
	/**
	 * Creates the editor for the given application context
	 * @param context
	 */
	public AttributeEditor(EditorApplication context) {

		if (context == null)
			throw new IllegalArgumentException("parameter can't be null");

		setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		setLayout(new BorderLayout());
		table = new AttributeTable(this);
		table.setAutoCreateColumnsFromModel(true);

		// The context must be set before the table model and button panel are built, because both
		// read resource strings from it. The table itself does not use it.
		this.context = context;
		tableModel = new AttributeTableModel(this);

		table.setModel(tableModel);
		scrollPane = new JScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setFocusable(true);


		// panel where declaration and type are displayed

		JPanel labelPanel = new JPanel(new BorderLayout());
		labelPanel.add(scrollPane, BorderLayout.CENTER);
		labelPanel.setBorder(BorderFactory.createEtchedBorder());

		JPanel centerPanel = new JPanel(new GridLayout(1, 2, 0, 3));

		// A single space keeps the label at text height before any attribute is selected.
		declLabel = new JLabel(" ");
		declLabel.setBorder(new LoweredBevelBorder(this));
		typeLabel = new JLabel(" ");
		typeLabel.setBorder(new LoweredBevelBorder(this));

		centerPanel.add(declLabel);
		centerPanel.add(typeLabel);
		centerPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		labelPanel.add(centerPanel, BorderLayout.SOUTH);

		// A DTD is required. Without one the constructor fails, since every row lookup goes
		// through it.
		dtd = (DTD) this.context.getViewController().getDtd();

		if (dtd == null)
			throw new IllegalArgumentException("FATAL ERROR DTD IS MISSING");

		extraIcon = new ImageIcon(ImageLoader.loadImage(this, "com/dallator/eop/bean/icons/menu_extra.gif", 0, 0, context.getResourceBase()));

		add(labelPanel, BorderLayout.CENTER);

		// by default the button panel is in the south. However, when stand-alone,
		// it is placed vertically in east
		buttonPanel = new ButtonPanel(this, BorderLayout.SOUTH);
		add(buttonPanel, BorderLayout.SOUTH);

	}

	/**
	 * Add a keylistener of the editor
	 *
	 * @param l
	 */
	public void addKeyListener(KeyListener l) {
		// The listener is added to every focusable part, so key events reach it whichever part
		// holds focus.
		super.addKeyListener(l);
		table.addKeyListener(l);
		buttonPanel.addKeyListener(l);
		scrollPane.addKeyListener(l);
	}

	/**
	 * This constructor allows the editor to run stand-alone
	 *
	 */
	public AttributeEditor(EditorApplication context, Hashtable attributeValues, String referencedTagName) {
		this(context);
		// These checks run after the full editor has been built by this(context).
		if (attributeValues == null || referencedTagName == null)
			throw new IllegalArgumentException("Parameter can't be null");

		// the button panel is placed vertically in east
		remove(buttonPanel);
		buttonPanel = new ButtonPanel(this, BorderLayout.EAST);
		add(buttonPanel, BorderLayout.EAST);
		// No element is set here, so values are read from and written to attributeValues.
		elementDecl = (DTDElement) dtd.elements.get(referencedTagName);

		attributeNames = elementDecl.attributes.keySet().toArray();
		// Arrays.asList returns a fixed-size list backed by attributeNames, so sorting sortedNames
		// also reorders attributeNames in place. Rows read attributeNames[row], so the table shows
		// the names in sorted order.
		sortedNames = Arrays.asList(attributeNames);
		Collections.sort(sortedNames);

		declLabel.setText(" ");
		typeLabel.setText(" ");

		tableModel.fireTableDataChanged();
		this.attributeValues = attributeValues;
	}

	/**
	 * Sets the preferred size of the attribute editor
	 *
	 * @param dim
	 */

	public void setEditorSize(Dimension dim) {
		setPreferredSize(dim);
	}

	/**
	 * Stops the ongoing editing and records the value
	 */
	public void stopEditing() {
		// stopCellEditing commits pending text through setValueAt, and so through validation and
		// snapshots.
		if (table.getCellEditor() != null)
			table.getCellEditor().stopCellEditing();
	}

	/**
	 * Getter methods for getting data
	 */
	public Hashtable getSnapshotsBefore() {
		return snapshotsBefore;
	}

	public Hashtable getSnapshotsAfter() {
		return snapshotsAfter;
	}

	public Hashtable getDependents() {
		return dependents;
	}

	/**
	 * Stores a copy of the element's attributes taken before or after
	 * a change; before a change the element's dependents are stored too.
	 *
	 * @param element element
	 * @param before snapshot is taken before or after changes
	 */
	void recordSnapshot(HtmlElement element, boolean before) {

		// skip if disabled
		if (context.getViewController().getDocument().isDisabled((TreeNode2) element))
			return;

		if (before) {
			//copy snapshot of element before editing
			if (snapshotsBefore == null)
				snapshotsBefore = new Hashtable();

			// The before-copy is taken only on the first edit of an element. Later edits keep the
			// earliest state, while the after-copy below is replaced on every change.
			if (snapshotsBefore.get(element) == null) {
				AttributeMap attrCopy = new AttributeMap();
				AttributeMap.copy(attrCopy, element.getAttributes());
				snapshotsBefore.put(element, attrCopy);
			}

			if (dependents == null)
				dependents = new Hashtable();

			// store the dependent element to use when re-rendering
			ArrayList indexes = element.indexOf(context.getViewController().getDocument());

			if (indexes != null)
				dependents.put(element, indexes);

		} else if (!before) {
			//copy snapshot of element after editing
			if (snapshotsAfter == null)
				snapshotsAfter = new Hashtable();

			AttributeMap attrCopy = new AttributeMap();
			AttributeMap.copy(attrCopy, element.getAttributes());
			snapshotsAfter.put(element, attrCopy);
		}
	}

	/**
	 * Sets the current element for attribute editor
	 *
	 * @param element
	 */
	public void showElement(HtmlElement element) {

		if (element == null)
			throw new IllegalArgumentException("Dom Element can't be null");

		this.element = element;

		// check if there is an ongoing cell editing
		if (table.getCellEditor() != null)
			table.getCellEditor().cancelCellEditing();

		elementDecl = (DTDElement) dtd.elements.get(element.getTagName());
		attributeNames = elementDecl.attributes.keySet().toArray();
		sortedNames = Arrays.asList(attributeNames);
		Collections.sort(sortedNames);

		declLabel.setText(" ");
		typeLabel.setText(" ");

		tableModel.fireTableDataChanged();
	}

	/**
	 * Sets the element with the specified referenced name for the attribute editor
	 *
	 * @param referencedTagName
	 */
	public void showElementByName(String referencedTagName) {

		if (referencedTagName == null)
			throw new IllegalArgumentException("Dom Element can't be null");

		// check if there is an ongoing cell editing
		if (table.getCellEditor() != null)
			table.getCellEditor().cancelCellEditing();

		// No element is shown by name, so values are read from and written to attributeValues.
		this.element = null;
		if (attributeValues == null)
			attributeValues = new Hashtable();

		elementDecl = (DTDElement) dtd.elements.get(referencedTagName);
		attributeNames = elementDecl.attributes.keySet().toArray();
		sortedNames = Arrays.asList(attributeNames);
		Collections.sort(sortedNames);

		declLabel.setText(" ");
		typeLabel.setText(" ");

		tableModel.fireTableDataChanged();
	}

	/**
	 * Adds a listener to the table model
	 *
	 * @param l
	 */
	public void addModelListener(TableModelListener l) {
		tableModel.addTableModelListener(l);
	}

	/**
	 * Checks whether the value entered is valid or not 
	 *
	 * @param value
	 * @param rowIndex
	 * @param columnIndex
	 * @return true if the value is valid, false otherwise
	 */
	boolean validateValue(Object value, int rowIndex, int columnIndex) {
		DTDAttribute attrDecl = (DTDAttribute) elementDecl.attributes.get(attributeNames[rowIndex]);
		Object attributeType = attrDecl.type;

		// CDATA and enumeration values are always accepted, since the combo box only offers
		// declared items. Types not listed below are accepted too.
		if (attributeType.toString().equalsIgnoreCase("CDATA") || attributeType instanceof DTDEnumeration) {
			return true;

		} else if (attributeType.toString().equalsIgnoreCase("NMTOKEN")) {
			return isValidNmtoken(value.toString());

		} else if (attributeType.toString().equalsIgnoreCase("NMTOKENS")) {
			// Splits on spaces only. An empty value yields no tokens and is accepted, while "a b"
			// is checked as "a" and "b".
			StringTokenizer tokens = new StringTokenizer(value.toString(), " ");
			while (tokens.hasMoreElements()) {
				if(!isValidNmtoken(tokens.nextToken())) return false;
			}
			return true;

		} else if (attributeType.toString().equalsIgnoreCase("ID")) {
			return isValidName(value.toString());

		} else if (attributeType.toString().equalsIgnoreCase("IDREF")) {
			return isValidName(value.toString());

		} else if (attributeType.toString().equalsIgnoreCase("IDREFS")) {
			StringTokenizer tokens = new StringTokenizer(value.toString(), " ");
			while (tokens.hasMoreElements()) {
				if(!isValidName(tokens.nextToken())) return false;
			}
			return true;
		}

		return true;
	}

	/**
	 * Returns validity of the name token
	 */
	private boolean isValidNmtoken(String name) {
		if (name == null || name.length() == 0 || name.indexOf(" ") != -1)
			return false;

		int length = name.length();

		for (int i = 0; i < length; i++) {
			if (!isValidNameChar(name.charAt(i)))
				return false;
		}

		return true;
	}

	/**
	 * Returns validity of the name
	 */
	private boolean isValidName(String name) {
		if (name == null || name.length() == 0 || name.indexOf(" ") != -1)
			return false;

		char firstchar = name.charAt(0);

		// A Name must start with a letter or underscore. For example, "1ab" passes as an NMTOKEN
		// but fails here, and so does ":ab".
		if (!Character.isLetter(firstchar) && firstchar != '_')
			return false;

		return isValidNmtoken(name);
	}

	private boolean isValidNameChar(char c) {

		// Character.isLetterOrDigit uses Unicode categories, so non-ASCII letters and digits are
		// accepted.
		if (Character.isLetterOrDigit(c))
			return true;

		switch (c) {
			case '-':
			case '.':
			case ':':
			case '_':
				return true;
			default:
				return false;
		}
	}

	/*****************************************************************/
	/* INNER CLASSES */
	/*****************************************************************/

	/*
	 * Custom table model for displaying attributes of an element
	 */
	static class AttributeTableModel extends AbstractTableModel {

		private final AttributeEditor editor;

		private String[] columnNames;

		public AttributeTableModel(AttributeEditor editor) {
			this.editor = editor;
			columnNames = new String[2];
			columnNames[0] = editor.context.getResources().getString("ATTRIBS");
			columnNames[1] = editor.context.getResources().getString("VALUE");
		}

		public int getColumnCount() {
			return columnNames.length;
		}

		public int getRowCount() {
			// With no declaration shown yet, the table has zero rows.
			return editor.elementDecl != null && editor.elementDecl.attributes != null ? editor.elementDecl.attributes.size() : 0;
		}

		public java.lang.Object getValueAt(int row, int col) {
			String name = (String) editor.attributeNames[row];
			String value;
			if (col == 0) {
				return name;
			}

			value = null;

			// the value comes from the element, or from the stored values when there is no element
			if (editor.element != null) {
				value = editor.element.getAttributes().getAttribute(editor.attributeNames[row].toString());
			} else value = (String) editor.attributeValues.get(editor.attributeNames[row]);

			// When no value is set, enumerations show nothing, FIXED attributes show their
			// declared default, and others show "-".
			if (value == null) {
				DTDAttribute attr = (DTDAttribute) editor.elementDecl.attributes.get(name);
				// enumerations show no value
				if (!(attr.type instanceof DTDEnumeration)) {
					if (attr.decl.equals(DTDDecl.FIXED))
						value = attr.defaultValue;
					else value = "-";
				}
			}

			return value;
		}

		public String getColumnName(int col) {
			if (col == 1)
				return columnNames[col];
			else return editor.table.sortAscending ? columnNames[col] + " \u00BB" : columnNames[col] + " \u00AB";
		}

		public boolean isCellEditable(int rowIndex, int columnIndex) {
			if (columnIndex == 0)
				return false;

			// FIXED attributes are never editable, and neither is the name column.
			if (((DTDAttribute) editor.elementDecl.attributes.get(editor.attributeNames[rowIndex])).getDecl().equals(DTDDecl.FIXED))
				return false;

			return true;
		}

		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			String key = (String) editor.attributeNames[rowIndex];

			// A null value only repaints the cell without validating or storing. The remove button
			// relies on this to refresh the row.
			if (aValue == null) {
				fireTableCellUpdated(rowIndex, columnIndex);
				return;
			}

			// A rejected value shows the warning and returns without storing anything or
			// repainting the cell.
			if (!editor.validateValue(aValue, rowIndex, columnIndex)) {
				editor.warningDialog = new ErrorDialog(editor.context, editor.context.getResources().getString("WRN_TTL"), editor.context.getResources().getString("INVINPUT"));
				editor.warningDialog.setVisible(true);
				return;
			}

			if (editor.element != null) {
				// The order matters. The snapshot is taken before the attribute changes, the view
				// is updated, and only then the after-snapshot captures the new state.
				editor.recordSnapshot(editor.element, true);
				editor.element.getAttributes().setAttribute(key, (String) aValue);
				editor.element.setAttributesModified(true);
				editor.context.getViewController().updateElement(editor.element, (String) null);
				editor.recordSnapshot(editor.element, false);
			} else {
				editor.attributeValues.put(key, (String) aValue);
			}

			fireTableCellUpdated(rowIndex, columnIndex);
			editor.buttonPanel.setRemoveEnabled(true);
			editor.buttonPanel.setCancelEnabled(false);
		}
	}

	/*
	 * Cell Renderer for default labels
	 */
	static class ValueRenderer extends DefaultTableCellRenderer {

		private final AttributeEditor editor;

		private int row;
		private int column;

		public ValueRenderer(AttributeEditor editor, int row, int column) {
			this.editor = editor;
			this.row = row;
			this.column = column;
			// The text sits left of the icon, so the extra icon appears to the right of the value.
			setHorizontalTextPosition(SwingConstants.LEFT);
		}

		public int getHorizontalAlignment() {
			return column == 0 ? SwingConstants.LEFT : SwingConstants.CENTER;
		}

		protected void setValue(Object value) {
			String key = (String) editor.attributeNames[row];
			DTDAttribute attr = (DTDAttribute) editor.elementDecl.attributes.get(key);
			String newVal = " ";

			if (editor.element != null) {
				newVal = editor.element.getAttributes().getAttribute(key);
			} else {
				newVal = (String) editor.attributeValues.get(key);
			}

			// In the value column, FIXED attributes always display the declared default, whatever
			// value the element holds.
			if (column >= 1 && attr.decl.equals(DTDDecl.FIXED)) {
				setText(attr.defaultValue);
			} else if (newVal == null) {
				// A missing value is drawn gray, and in the value column it shows "-".
				setForeground(Color.gray);

				if (column >= 1) {
					setText("-");
				} else setText((String) value);
			} else setText((String) value);

			// Enumeration values get the menu icon to show that a drop-down list is available.
			if (column >= 1 && (attr.type instanceof DTDEnumeration)) {
				setIcon(editor.extraIcon);
			}
		}
	}

	/*
	 * Custom table for attributes and values
	 */
	static class AttributeTable extends JTable {

		final AttributeEditor editor;

		public boolean sortAscending;

		public AttributeTable(AttributeEditor editor) {
			this.editor = editor;
			sortAscending = true;
			setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			getSelectionModel().addListSelectionListener(editor.new SelectionHandler());
			JTableHeader th = getTableHeader();
			th.addMouseListener(new SortHeaderListener(editor));
			th.setReorderingAllowed(false);
		}

		public AttributeTable(AttributeEditor editor, TableModel model) {
			super(model);
			this.editor = editor;
			sortAscending = true;
			setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}

		public TableCellRenderer getCellRenderer(int row, int col) {
			// A new renderer is built for every cell. That way the gray color and icon set in
			// setValue never carry over to another cell.
			return new ValueRenderer(editor, row, col);
		}

		public TableCellEditor getCellEditor(int row, int col) {
			String key = (String) editor.attributeNames[row];
			DTDAttribute attrDecl = (DTDAttribute) editor.elementDecl.attributes.get(key);
			String initialVal = null;

			if (attrDecl.getType() instanceof DTDEnumeration) {
				// Enumerations are edited through a combo box holding only the declared items.
				JComboBox combo = new JComboBox(((DTDEnumeration) attrDecl.type).getItems());
				return new DefaultCellEditor(combo);

			} else {
				/**
				 * The initial text comes from the element,
				 * or from the stored values when there is no element
				 */
				if (editor.element != null) {
					initialVal = editor.element.getAttributes().getAttribute(key);
				} else {
					initialVal = (String) editor.attributeValues.get(key);
				}

				return new DefaultCellEditor(new JTextField(initialVal)) {

					/**
					 * Returns the editor component
					 */
					public Component getTableCellEditorComponent(JTable table,
																		  Object value,
																		  boolean isSelected,
																		  int row,
																		  int column) {
						// getting the equivalent value from
						// the table
						String key = (String) editor.attributeNames[row];
						String newVal = null;

						// The element's value wins. Otherwise the stored value is used, and with
						// neither the field starts empty.
						if (editor.element != null && editor.element.getAttributes().getAttribute(key) != null) {
							newVal = editor.element.getAttributes().getAttribute(key);
						} else if (editor.attributeValues != null && editor.attributeValues.get(key) != null) {
							newVal = (String) editor.attributeValues.get(key);
						}

						super.getTableCellEditorComponent(table, newVal, isSelected, row, column);

						// when not selected return no panel
						if (!isSelected) return null;

							// enable cancel button
						else editor.buttonPanel.setCancelEnabled(true);

						return editorComponent;
					}
				};
			}
		}
	}

	/*
	 * Panel that holds the remove and cancel buttons
	 */
	static class ButtonPanel extends JPanel implements ActionListener {

		private final AttributeEditor editor;

		JButton cancelButton, removeButton;

		/**
		 * Constructor
		 *
		 * @param editor
		 * @param position of the panel in the editor
		 */

		public ButtonPanel(AttributeEditor editor, String position) {
			this.editor = editor;

			JPanel controlPanel = new JPanel();
			setLayout(new BorderLayout());
			removeButton = new JButton(editor.context.getResources().getString("BTN_REMOVE"));
			removeButton.setActionCommand("remove");
			removeButton.addActionListener(this);

			cancelButton = new JButton(editor.context.getResources().getString("BTN_CANCEL"));
			cancelButton.setActionCommand("cancel");
			cancelButton.addActionListener(this);

			add(controlPanel, BorderLayout.CENTER);

			cancelButton.setEnabled(false);
			removeButton.setEnabled(false);

			if(position.equals(BorderLayout.SOUTH)) {
				// add panel to the bottom of the Attribute editor
				setBorder(BorderFactory.createEmptyBorder(3,0,0,0));
				controlPanel.setBorder(BorderFactory.createEtchedBorder());
				controlPanel.add(removeButton);
				controlPanel.add(cancelButton);
				controlPanel.setLayout(new FlowLayout(FlowLayout.CENTER));

			} else {
				// add panel on the right side of the Attribute editor
				setBorder(BorderFactory.createEtchedBorder());
				controlPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
				BoxLayout layout = new BoxLayout(controlPanel, BoxLayout.Y_AXIS);

				// add both buttons with the same width - if they are not they will not be aligned in a vertical box
				int maxWidth = removeButton.getPreferredSize().width;
				// find the widest button of the two
				if (maxWidth < cancelButton.getPreferredSize().width)
					maxWidth = cancelButton.getPreferredSize().width;

				// Only the remove button's height is used. Both buttons share the widest width so
				// they line up in the vertical box.
				int maxHeight = removeButton.getPreferredSize().height;
				Dimension sameSize = new Dimension(maxWidth, maxHeight);
				removeButton.setMaximumSize(sameSize);
				removeButton.setPreferredSize(sameSize);
				removeButton.setMinimumSize(sameSize);
				cancelButton.setMaximumSize(sameSize);
				cancelButton.setPreferredSize(sameSize);
				cancelButton.setMinimumSize(sameSize);

				controlPanel.setLayout(layout);
				controlPanel.add(removeButton);
				// Keeps a 5-pixel gap between the stacked buttons.
				controlPanel.add(Box.createRigidArea(new Dimension(0,5)));
				controlPanel.add(cancelButton);
			}

		}

		/**
		 * Event handler for Remove and Cancel buttons
		 *
		 * @param e
		 */
		public void actionPerformed(ActionEvent e) {
			String actionCommand = e.getActionCommand();
			int selRow = editor.table.getSelectedRow();
			int selCol = editor.table.getSelectedColumn();

			// Both buttons do nothing without a selected cell.
			if (selRow == -1 || selCol == -1)
				return;

			String key = (String) editor.attributeNames[selRow];

			if (actionCommand.equalsIgnoreCase("remove")) {
				if (editor.element != null && editor.element.getAttributes().getAttribute(key) != null) {
					editor.recordSnapshot(editor.element, true);
					editor.element.getAttributes().removeAttribute(key);
					editor.recordSnapshot(editor.element, false);

					// For the style attribute, the value read after removal is passed to the view.
					// All other attributes pass null.
					if (key.equalsIgnoreCase("style")) {
						String newStyle = editor.element.getAttributes().getAttribute("style");
						editor.context.getViewController().updateElement(editor.element, newStyle);
					} else
						editor.context.getViewController().updateElement(editor.element, (String) null);
				} else if (editor.attributeValues != null && editor.attributeValues.get(key) != null) {
					editor.attributeValues.remove(key);
				}

				// This passes null, which only repaints the cell as described in setValueAt.
				editor.tableModel.setValueAt(null, selRow, selCol);
				editor.tableModel.fireTableCellUpdated(selRow, selCol);
				editor.table.getCellEditor(selRow, selCol).cancelCellEditing();
				editor.table.getCellEditor(selRow, selCol).stopCellEditing();
				// removeEditor drops the table's active editor component without committing its
				// text, so nothing reaches setValueAt.
				editor.table.removeEditor();
				this.cancelButton.setEnabled(false);
				this.removeButton.setEnabled(false);

			} else if (actionCommand.equalsIgnoreCase("cancel")) {
				editor.tableModel.fireTableCellUpdated(selRow, selCol);
				editor.table.getCellEditor(selRow, selCol).cancelCellEditing();
				editor.table.getCellEditor(selRow, selCol).stopCellEditing();
				editor.table.removeEditor();
				this.cancelButton.setEnabled(false);

				String value = null;
				if (editor.element != null) {
					value = editor.element.getAttributes().getAttribute(editor.attributeNames[selRow].toString());
				} else value = (String) editor.attributeValues.get(editor.attributeNames[selRow]);

				// After cancelling, remove is enabled only if the attribute currently has a value.
				if (value != null)
					this.removeButton.setEnabled(true);
				else this.removeButton.setEnabled(false);
			}
		}

		/*
		 * Enables/Disables removeButton
		 */
		void setRemoveEnabled(boolean enabled) {
			this.removeButton.setEnabled(enabled);
		}

		/*
		 * Enables/Disables cancelButton
		 */
		void setCancelEnabled(boolean enabled) {
			this.cancelButton.setEnabled(enabled);
		}

		/**
		 * Adds a KeyListener to the buttons
		 * @see AttributeEditor#addKeyListener
		 * @param l
		 */
		public void addKeyListener(KeyListener l) {
			super.addKeyListener(l);
			removeButton.addKeyListener(l);
			cancelButton.addKeyListener(l);
		}
	}

	/*
	 * Comparator class to sort rows of attributes in a given order
	 */
	class RowComparator implements Comparator {

		boolean ascending = true;

		public RowComparator(boolean order) {
			this.ascending = order;
		}

		public int compare(Object o1, Object o2) {

			int result = ((String) o1).compareTo((String) o2);

			// Descending order negates the result. For example, "id" vs "name" gives a negative
			// result ascending and a positive one descending.
			return ascending ? result : -result;
		}
	}

	/*
	 * Handler for selection events
	 */
	class SelectionHandler implements ListSelectionListener {

		/*
		 * The selector calls this method
		 * to update the state of both labels and enables/disables the remove button
		 */
		public void valueChanged(ListSelectionEvent e) {
			// Adjusting events are skipped, so the labels update once per final selection.
			if (e.getValueIsAdjusting()) return;

			int index = ((ListSelectionModel) e.getSource()).getMinSelectionIndex();

			if (index < 0 || index > attributeNames.length || attributeNames.length == 0)
				return;
			/*
			 * disable cancel button
			 */
			buttonPanel.setCancelEnabled(false);
			String currAttr = (String) attributeNames[index];
			DTDAttribute attrDecl = (DTDAttribute) elementDecl.attributes.get(currAttr);
			String declName = attrDecl.getDecl().name;

			// REQUIRED and FIXED attributes cannot be removed and are flagged in red.
			if (attrDecl.getDecl().equals(DTDDecl.REQUIRED) || attrDecl.getDecl().equals(DTDDecl.FIXED)) {
				buttonPanel.setRemoveEnabled(false);
				declLabel.setForeground(Color.red);
			} else {

				declLabel.setForeground(accentColor);

				String value = null;
				if (element != null) {
					value = element.getAttributes().getAttribute(attributeNames[index].toString());
				} else value = (String) attributeValues.get(attributeNames[index]);

				// Remove is enabled only when the attribute currently holds a value.
				if (value == null)
					buttonPanel.setRemoveEnabled(false);
				else buttonPanel.setRemoveEnabled(true);
			}

			// The leading space keeps the text off the bevel border.
			declLabel.setText(" " + declName);

			Object attrType = attrDecl.getType();
			String typeName;

			// Enumerations show the fixed word ENUMERATION rather than their item list.
			if (attrType instanceof DTDEnumeration)
				typeName = "ENUMERATION";
			else typeName = attrType.toString();

			typeLabel.setForeground(accentColor);
			typeLabel.setText(" " + typeName);
		}
	}

	/*
	 * Sort Header Class
	 */
	static class SortHeaderListener extends MouseAdapter {

		private final AttributeEditor editor;

		SortHeaderListener(AttributeEditor editor) {
			this.editor = editor;
		}

		public void mouseClicked(MouseEvent e) {

			TableColumnModel colModel = editor.table.getColumnModel();
			int index = colModel.getColumnIndexAtX(e.getX());
			int modelIndex = editor.table.convertColumnIndexToModel(index);

			// Only a click on the name column sorts. Sorting sortedNames reorders the backing
			// attributeNames array, which is what getValueAt and the renderers index by row.
			if (modelIndex == 0) {
				// order : ascending or descending
				editor.table.sortAscending = !editor.table.sortAscending;

				/* sort the keys or the names */
				Collections.sort(editor.sortedNames, editor.new RowComparator(editor.table.sortAscending));

				/* set the tablechanged event to fire */
				editor.table.tableChanged(new TableModelEvent(editor.tableModel));

				/* add the arrow to the column header */
				colModel.getColumn(0).setHeaderValue(editor.table.getColumnName(0));
				editor.table.getTableHeader().repaint();
				editor.table.repaint();
			}
		}
	}

	/*
	 * A custom beveled border with changed colors of inner rectangle
	 */
	static class LoweredBevelBorder extends BevelBorder {

		private final AttributeEditor editor;

		public LoweredBevelBorder(AttributeEditor editor) {
			super(BevelBorder.LOWERED);
			this.editor = editor;
		}

		protected void paintLoweredBevel(Component c, Graphics g, int x, int y,
												   int width, int height) {
			Color oldColor = g.getColor();
			int h = height;
			int w = width;
			// Drawing is done relative to the border's origin, and both the translation and the
			// color are restored afterwards.
			g.translate(x, y);
			g.setColor(getShadowInnerColor(c));
			// Only the inner colors are drawn: shadow on the top and left edges, and highlight on
			// the bottom and right edges inset by 2.
			g.drawLine(0, 0, 0, h - 1);
			g.drawLine(1, 0, w - 1, 0);
			g.setColor(getHighlightInnerColor(c));
			g.drawLine(2, h - 2, w - 2, h - 2);
			g.drawLine(w - 2, 2, w - 2, h - 3);
			g.translate(-x, -y);
			g.setColor(oldColor);
		}
	}
}
