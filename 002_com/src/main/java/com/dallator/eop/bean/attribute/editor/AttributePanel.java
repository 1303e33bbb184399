/*
 * Swing panel that lists every attribute the DTD declares for one element type in a two-column
 * table of name and value, and lets the user edit, remove or revert values. It works in two modes:
 * showElement binds a live DocumentNode whose attributes are read and written directly, while the
 * map constructor and showElementByName work on a Hashtable of name to String or Vector with no
 * node. The nested model, editors, renderer and selection listener all read the panel's
 * package-level state by row index, so that state must be set before the table is refreshed. Edits
 * on a node pass through validateValue and are bracketed by trackElementDocument calls that
 * snapshot attributes before and after.
 */
package com.dallator.eop.bean.attribute.editor;

import com.dallator.eop.bean.core.EditorApplication;
import com.dallator.eop.editor.document.AttributeValues;
import com.dallator.eop.editor.document.node.DocumentNode;
import com.dallator.eop.editor.document.node.ElementData;
import com.dallator.eop.editor.util.FontUtil;
import com.dallator.eop.editor.util.ImageUtil;
import com.wutka.dtd.DTD;
import com.wutka.dtd.DTDAttribute;
import com.wutka.dtd.DTDEnumeration;
import com.wutka.dtd.DTDElement;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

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

public class AttributePanel extends JPanel
{

	private EditorApplication context;

	private DTD dtd;

	/**
	 * Node being edited in node mode. In map mode it is null, and every reader then switches to
	 * attributeValues.
	 */
	DocumentNode currentElement;

	private DTDElement elementDecl;
	
	/**
	 * Attribute names of the current declaration. Row i of the table shows attributeNames[i]
	 * everywhere in this class.
	 */
	Object[] attributeNames;

	private AttributeTable table;

	private AttributeTableModel tableModel;

	private ImageIcon icon;

	private JLabel leftLabel, rightLabel;

	/**
	 * Foreground for the status labels in the normal case; required and fixed attributes use red
	 * instead.
	 */
	private Color highlightColor = new Color(0x01, 0x5f, 0x5e);

	ButtonPanel buttonPanel;

	private ErrorDialog errorDialog;

	/**
	 * List view over attributeNames made with Arrays.asList, so Collections.sort on it reorders
	 * the array itself and therefore the rows. It is also used to find the row of a linked id or
	 * name attribute.
	 */
	private List sortedNames;

	private JScrollPane scrollPane;

	/**
	 * Map-mode store of attribute name to either a String or a Vector whose first element is the
	 * value string; td and th entries written by the model also carry Boolean.TRUE.
	 */
	Hashtable attributeValues;

	/**
	 * Per node, a copy of its attributes taken before its first tracked change. Later changes do
	 * not overwrite it.
	 */
	private Hashtable elementDocuments;

	/**
	 * Per node, a copy of its attributes after the latest tracked change, overwritten on every
	 * change.
	 */
	private Hashtable attributeDocuments;

	private Hashtable elementAttributeLists;

	private String elementName;

	/**
	 * ID the map-mode element started with, so validateValue can accept re-entering an ID that
	 * already exists in the document. Node mode clears it because identity of the found node is
	 * compared instead.
	 */
	String idValue;

	public AttributePanel(EditorApplication context)
	{
		if (context == null)
		{
			throw new IllegalArgumentException("parameter can't be null");
		}
		setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		setLayout(new BorderLayout());

		// The table is built before context is assigned; its constructor uses the owner only to
		// register listeners.
		table = new AttributeTable(this);

		table.setAutoCreateColumnsFromModel(true);

		this.context = context;

		// The model reads column titles from context resources, so context must already be set.
		tableModel = new AttributeTableModel(this);

		table.setModel(tableModel);

		scrollPane = new JScrollPane(this.table, 20, 30);
		scrollPane.setFocusable(true);

		JPanel tablePanel = new JPanel(new BorderLayout());
		tablePanel.add(scrollPane, BorderLayout.CENTER);
		tablePanel.setBorder(BorderFactory.createEtchedBorder());

		JPanel labelPanel = new JPanel(new GridLayout(1, 2, 0, 3));
		leftLabel = new JLabel(" ");
		leftLabel.setBorder(new LoweredBevelBorder(this));
		rightLabel = new JLabel(" ");
		rightLabel.setBorder(new LoweredBevelBorder(this));
		labelPanel.add(leftLabel);
		labelPanel.add(rightLabel);
		labelPanel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		tablePanel.add(labelPanel, BorderLayout.SOUTH);

		// A missing DTD is fatal because every row lookup goes through the element declarations it
		// holds.
		this.dtd = (DTD) this.context.getEditor().getDtd();
		if (dtd == null)
		{
			throw new IllegalArgumentException("FATAL ERROR DTD IS MISSING");
		}
		this.icon = new ImageIcon(ImageUtil.loadImage(this, "com/dallator/eop/bean/icons/menu_extra.gif",
				0, 0, context.getResourceBase()));
		add(tablePanel, BorderLayout.CENTER);
		buttonPanel = new ButtonPanel(this, BorderLayout.SOUTH);
		add(buttonPanel, BorderLayout.SOUTH);
	}
	
	/**
	 * Forwards the listener to the table, button bar and scroll pane so key events reach it
	 * wherever focus sits.
	 */
	public void addKeyListener(KeyListener listener)
	{
		super.addKeyListener(listener);
		this.table.addKeyListener(listener);
		this.buttonPanel.addKeyListener(listener);
		this.scrollPane.addKeyListener(listener);
	}
	/**
	 * Enabling or disabling the panel also switches both buttons, even if no attribute is
	 * selected.
	 */
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		this.table.setEnabled(enabled);
		this.buttonPanel.setCancelEnabled(enabled);
		this.buttonPanel.setRemoveEnabled(enabled);
		 
	}

	/**
	 * Map mode for an element with no node: swaps the bottom button bar for a vertical one on the
	 * east side, loads the declaration by element name and records the starting ID.
	 */
	public AttributePanel(EditorApplication context, Hashtable attrs, String elementName)
	{
		this(context);
		if (!(attrs != null && elementName != null))
		{
			throw new IllegalArgumentException("Parameter can't be null");
		}
		this.remove(buttonPanel);

		this.buttonPanel = new ButtonPanel(this, BorderLayout.EAST);
		add(this.buttonPanel, BorderLayout.EAST);

		elementDecl = (DTDElement) dtd.elements.get(elementName);
		attributeNames = elementDecl.attributes.keySet().toArray();
		sortedNames =
			Arrays.asList(attributeNames);
		// Sorted in natural order; table.sortAscending is still true here from construction, so
		// this matches the comparator's ascending order.
		Collections.sort(sortedNames);
		leftLabel.setText(" ");
		rightLabel.setText(" ");
		tableModel.fireTableDataChanged();

		this.elementName = elementName;
		this.attributeValues = attrs;

		// findIdValue reads attributeValues and elementName, so it must run after both are
		// assigned.
		idValue = findIdValue();
	}

	/**
	 * Returns the value stored for the first attribute declared with type ID, taking the first
	 * item of a Vector. For an "a" element with no ID value it falls back to the "name" entry. An
	 * empty result becomes null, so an ID of "" is treated like no ID.
	 */
	private String findIdValue()
	{
		String id = null;
		for (Iterator iter = elementDecl.attributes.entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry entry = (Map.Entry) iter.next();
			if ("ID".equals(((DTDAttribute) entry.getValue()).type))
			{
				Object obj = attributeValues.get(entry.getKey());
				id = obj instanceof Vector ? (String) ((Vector) obj).firstElement() : (String) obj;
				break;
			}
		}
		
		if (null == id || 0 >= id.length())
		{
			if ("a".equals(elementName))
			{
				id = (String)attributeValues.get("name");
			}
		}
		if (null != id && 0 >= id.length())
		{
			id = null;
		}
		return id;
	}

	public void resizePanel(Dimension dim)
	{

		this.setPreferredSize(dim);

	}

	/**
	 * Commits any pending edit; for a cell editor that stops, JTable then passes the edited value
	 * to the model's setValueAt.
	 */
	public void stopEditing()
	{
		if (this.table.getCellEditor() != null)
		{
			this.table.getCellEditor().stopCellEditing();
		}
	}

	public Hashtable getElementDocuments()
	{
		return this.elementDocuments;
	}

	public Hashtable getAttributeDocuments()
	{
		return this.attributeDocuments;
	}

	public Hashtable getAttributeLists()
	{
		return this.elementAttributeLists;
	}

	/**
	 * Called in pairs around each change to a node. With before=true it stores the attributes as
	 * they were (once per node) and the node's permission list for the editor's access context;
	 * with before=false it stores the attributes as they now are. Nodes the editor's change filter
	 * ignores are not tracked at all.
	 */
	void trackElementDocument(DocumentNode ce, boolean before)
	{
		if (context.getEditor().getChangeFilter().isIgnored((ElementData) ce))
		{
			return;
		}
		if (before)
		{
			if (this.elementDocuments == null)
			{
				this.elementDocuments = new Hashtable();
			}
			// Keeping only the first snapshot means a value edited from A to B and then to C still
			// maps to A here.
			if (this.elementDocuments.get(ce) == null)
			{
				AttributeValues new_dni = new AttributeValues();
				AttributeValues.copy(new_dni, ce.getAttributes());
				this.elementDocuments.put(ce, new_dni);
			}
			if (this.elementAttributeLists == null)
			{
				this.elementAttributeLists = new Hashtable();
			}
			ArrayList at =
				ce.getPermissions(
					this.context.getEditor().getAccessContext());
			if (at != null)
			{
				this.elementAttributeLists.put(ce, at);
			}

			return;
		}
		else if (!before)
		{
			if (this.attributeDocuments == null)
			{
				this.attributeDocuments = new Hashtable();
			}
			AttributeValues new_dni = new AttributeValues();
			AttributeValues.copy(new_dni, ce.getAttributes());
			this.attributeDocuments.put(ce, new_dni);
		}
	}

	/**
	 * Switches to node mode for the given element and reloads the rows from its DTD declaration.
	 */
	public void showElement(DocumentNode ce)
	{
		if (ce == null)
		{
			throw new IllegalArgumentException("Dom Element can't be null");
		}
		this.currentElement = ce;
		this.idValue = null;
		// Cancelling drops an unfinished edit instead of writing it into the newly bound element
		// under a row that may now name a different attribute.
		if (this.table.getCellEditor() != null)
		{
			this.table.getCellEditor().cancelCellEditing();
		}
		elementDecl = (DTDElement) dtd.elements.get(ce.getTagName());
		attributeNames = elementDecl.attributes.keySet().toArray();
		sortedNames =
			Arrays.asList(attributeNames);
		// Because sortedNames is a view of attributeNames, this sort reorders the row array in the
		// current sort direction.
		Collections.sort(
			sortedNames, new SortComparator(this.table.sortAscending));
		leftLabel.setText(" ");
		rightLabel.setText(" ");
		// The table's enabled state is changed only when permission checks are on; otherwise it
		// keeps its previous state.
		if (this.context.getEditor().isPermissionCheckEnabled())
		{
			if (null == ce.getPermission(this.context.getEditor().getAccessContext()))
			{
				this.table.setEnabled(false);
			}
			else
			{
				this.table.setEnabled(true);
			}
		}
		// Fired last so the table reads the new declaration, names and element together.
		tableModel.fireTableDataChanged();
	}

	/**
	 * Switches to map mode for an element type known only by name, keeping any existing value map
	 * and recomputing the starting ID.
	 */
	public void showElementByName(String name)
	{
		if (name == null)
		{
			throw new IllegalArgumentException("Dom Element can't be null");
		}
		if (this.table.getCellEditor() != null)
		{
			this.table.getCellEditor().cancelCellEditing();
		}
		this.currentElement = null;
		this.elementName = name;
		elementDecl = (DTDElement) dtd.elements.get(name);
		attributeNames = elementDecl.attributes.keySet().toArray();
		sortedNames =
			Arrays.asList(attributeNames);
		Collections.sort(
			sortedNames, new SortComparator(this.table.sortAscending));
		if (this.attributeValues == null)
		{
			this.attributeValues = new Hashtable();
		}
		this.idValue = findIdValue();
		leftLabel.setText(" ");
		rightLabel.setText(" ");
		tableModel.fireTableDataChanged();
	}

	public void addModelListener(TableModelListener listener)
	{
		tableModel.addTableModelListener(listener);
	}

	/**
	 * Returns whether a new value is acceptable for the attribute in the given row, judged by its
	 * declared type. ID attributes and the "name" attribute of an "a" element are first checked
	 * against IDs already in the document, then syntax-checked. CDATA and enumerations accept
	 * anything, NMTOKEN(S) need name characters, IDREF(S) need names, and any other type is
	 * accepted.
	 */
	boolean validateValue(Object key, int row, int column)
	{
		Object rwe = ((DTDAttribute) this.elementDecl.attributes.get(this.attributeNames[row])).type;
		boolean checkIdVal = rwe.toString().equalsIgnoreCase("ID");

		// the "name" attribute of an "a" element is checked like an ID
		if (checkIdVal || ("name".equals(this.attributeNames[row]) && "a".equals((null == currentElement ? this.elementName : currentElement.getTagName())) ))
		{
			// Looks up an existing element already carrying this value as its ID.
			DocumentNode node2 = this.context.getEditor().findElementById(key.toString());
			if (null != node2)
			{
				// In map mode a clash is allowed only when the value equals the starting ID
				// ignoring case; in node mode only when the found node is the edited node itself.
				if (null == currentElement)
				{
					// the ID is already used by another element
					if (null == this.idValue)
					{
						// With no starting ID, any non-empty value that already exists is
						// rejected.
						if (null != key && 0 < ((String)key).length())
						{
							return false;
						}
					}
					else
					{
						if (!this.idValue.equalsIgnoreCase(key.toString()))
						{
							return false;
						}
					}
				}
				else
				{
					if (currentElement != node2)
					{
						return false;
					}
				}
			}
			// A "name" on an "a" element gets the ID syntax check only when the element also has
			// an id attribute.
			if (!checkIdVal)
			{
				// "name" is validated as an ID when an "id" attribute is present
				checkIdVal =  (null != (null == currentElement ? this.attributeValues.get("id") : this.currentElement.getAttributes().getAttribute("id")));
			}
		}
				
			
		if (checkIdVal)
			return isValidIdref(key.toString());

		if (rwe.toString().equalsIgnoreCase("CDATA") || rwe instanceof DTDEnumeration)
			return true;
		if (rwe.toString().equalsIgnoreCase("NMTOKEN"))
			return isValidNmtoken(key.toString());
		if (rwe.toString().equalsIgnoreCase("NMTOKENS"))
		{
			// Each space-separated token must be a valid NMTOKEN. For "a b", the tokens "a" and
			// "b" are checked; an empty string yields no tokens and so passes.
			StringTokenizer st = new StringTokenizer(key.toString(), " ");
			boolean isValid = true;
			while (st.hasMoreElements())
			{
				if (!isValidNmtoken(st.nextToken()))
				{
					isValid = false;
					break;
				}
			}
			return isValid;
		}
		if (rwe.toString().equalsIgnoreCase("IDREF"))
			return isValidIdref(key.toString());
		if (rwe.toString().equalsIgnoreCase("IDREFS"))
		{
			StringTokenizer st = new StringTokenizer(key.toString(), " ");
			boolean isValid = true;
			while (st.hasMoreElements())
			{
				if (!isValidIdref(st.nextToken()))
				{
					isValid = false;
					break;
				}
			}
			return isValid;
		}
		return true;
	}

	/**
	 * True only for a non-empty value without spaces whose every character passes
	 * FontUtil.isNameChar.
	 */
	private boolean isValidNmtoken(String val)
	{
		boolean isValid = true;
		if (val == null || val.length() == 0)
		{
			isValid = false;
		}
		else if (val.indexOf(" ") != -1)
		{
			isValid = false;
		}
		else
		{
			int len = val.length();
			for (int i = 0; i < len; i++)
			{
				if (!FontUtil.isNameChar(val.charAt(i)))
				{
					isValid = false;
					break;
				}
			}
		}
		return isValid;
	}

	/**
	 * True only for a non-empty value without spaces that FontUtil.isName accepts as a whole; also
	 * used for the ID syntax check.
	 */
	private boolean isValidIdref(String val)
	{
		boolean isValid = true;
		if (val == null || val.length() == 0)
		{
			isValid = false;
		}
		else if (val.indexOf(" ") != -1)
		{
			isValid = false;
		}
		else
		{
			val.charAt(0);
			if (!FontUtil.isName(val))
			{
				isValid = false;
			}
		}
		return isValid;
	}
	
	/**
	 * True for "name" or "id", ignoring case, on an "a" element. The stored elementName takes
	 * precedence over the bound node's tag name when it is set.
	 */
	boolean isNameOrId(String key)
	{
		String eName = this.elementName != null ?
				this.elementName : this.currentElement.getTagName();
		if (eName.equals("a") && (key.equalsIgnoreCase("name")
				|| key.equalsIgnoreCase("id")))
		{
			return true;
		}
		return false;
	}

	/**
	 * Lowered bevel that paints only the inner shadow line on the top and left and the inner
	 * highlight line on the bottom and right, one pixel each.
	 */
	static class LoweredBevelBorder extends BevelBorder {
		private final AttributePanel owner;
		
		/**
		 * Creates a lowered bevel border.
		 */
		public LoweredBevelBorder(AttributePanel owner) {
			super(BevelBorder.LOWERED);
			this.owner = owner;
		}
		
		protected void paintLoweredBevel(Component c, Graphics g, int x, int y, int width, int height) {
			
			Color oldColor = g.getColor();
			int h = height;
			int w = width;		
			
			// Translating makes the drawing coordinates relative to the border's corner; the
			// reverse translate and colour restore leave the Graphics as they were found.
			g.translate(x, y);
			
			g.setColor(this.getShadowInnerColor(c));
			g.drawLine(0, 0, 0, h-1);
			g.drawLine(1, 0, w-1, 0);
			
			g.setColor(this.getHighlightInnerColor(c));
			g.drawLine(2, h-2, w-2, h-2);
			g.drawLine(w-2, 2, w-2, h-3);
			
			g.translate(-x, -y);
			g.setColor(oldColor);
			
		}
	}

	/**
	 * Remove and Cancel buttons acting on the selected attribute; both start disabled. With layout
	 * SOUTH they sit side by side, centred; any other layout stacks them vertically at the same
	 * size.
	 */
	static class ButtonPanel extends JPanel implements ActionListener
	{
		JButton removeButton, cancelButton;
		private final AttributePanel owner;

		public ButtonPanel(AttributePanel owner, String layout)
		{
			this.owner = owner;
			JPanel bp = new JPanel();

			setLayout(new BorderLayout());
			removeButton = new JButton(owner.context.getResources().getString("BTN_REMOVE"));
			removeButton.setActionCommand("remove");
			removeButton.addActionListener(this);
			cancelButton = new JButton(owner.context.getResources().getString("BTN_CANCEL"));
			cancelButton.setActionCommand("cancel");
			cancelButton.addActionListener(this);

			add(bp, BorderLayout.CENTER);
			cancelButton.setEnabled(false);
			removeButton.setEnabled(false);
			if (layout.equals(BorderLayout.SOUTH))
			{
				setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
				bp.setBorder(BorderFactory.createEtchedBorder());
				bp.add(removeButton);
				bp.add(cancelButton);
				bp.setLayout(new FlowLayout(FlowLayout.CENTER));
			}
			else
			{
				setBorder(BorderFactory.createEtchedBorder());
				bp.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
				BoxLayout boxLayout = new BoxLayout(bp, BoxLayout.Y_AXIS);
				// Both buttons take the wider preferred width and the Remove height; for widths 70
				// and 80 both become 80 wide.
				int width = removeButton.getPreferredSize().width;
				if (width < cancelButton.getPreferredSize().width)
				{
					width = cancelButton.getPreferredSize().width;
				}
				int height = removeButton.getPreferredSize().height;
				Dimension buttonSize = new Dimension(width, height);
				
				removeButton.setMaximumSize(buttonSize);
				removeButton.setPreferredSize(buttonSize);
				removeButton.setMinimumSize(buttonSize);
			
				cancelButton.setMaximumSize(buttonSize);
				cancelButton.setPreferredSize(buttonSize);
				cancelButton.setMinimumSize(buttonSize);
				bp.setLayout(boxLayout);
				bp.add(removeButton);
				bp.add(Box.createRigidArea(new Dimension(0,5)));
				bp.add(cancelButton);
			}
		}

		/**
		 * Acts on the selected cell and does nothing if no row or column is selected.
		 */
		public void actionPerformed(ActionEvent evt)
		{
			String com = evt.getActionCommand();
			int row = this.owner.table.getSelectedRow();
			int column = this.owner.table.getSelectedColumn();
			if (row == -1 || column == -1)
			{
				return;
			}
			
			String key = (String) this.owner.attributeNames[row];
			
			if (com.equalsIgnoreCase("remove"))
			{
				// Removes the selected attribute.
				if (this.owner.currentElement != null
					&& this.owner.currentElement.getAttributes().getAttribute(key)
					!= null)
				{
					// The removal sits between the before and after snapshots so the change is
					// recorded for this node.
					this.owner.trackElementDocument(this.owner.currentElement, true);
					this.owner.currentElement.getAttributes().removeAttribute(
						key);
					this.owner.trackElementDocument(this.owner.currentElement, false);
					// if the style attribute was removed, the text style
					// must be updated too.
					if (key.equalsIgnoreCase("style"))
					{
						String style = this.owner.currentElement.getAttributes().getAttribute("style");
						this.owner.context.getEditor().updateStyle(this.owner.currentElement, style);
					}
					else
					{
						this.owner.context.getEditor().updateStyle((DocumentNode) this.owner.currentElement,
								(String) null);
					}
					
				} 
				else if (this.owner.attributeValues != null
						&& this.owner.attributeValues.get(key) != null)
				{
					this.owner.attributeValues.remove(key);
				}
				// setValueAt with null only fires an update, so this refreshes the emptied cell
				// without validation.
				this.owner.tableModel.setValueAt(null, row, column);
				this.owner.tableModel.fireTableCellUpdated(row, column);
				// getCellEditor(row, column) builds a new editor on each call, so removeEditor is
				// what tears down the editor component actually shown.
				this.owner.table.getCellEditor(row, column).cancelCellEditing();
				this.owner.table.getCellEditor(row, column).stopCellEditing();
				this.owner.table.removeEditor();
				cancelButton.setEnabled(false);
				removeButton.setEnabled(false);
			}
			else if (com.equalsIgnoreCase("cancel"))
			{
				// Cancel discards the edit and re-reads the stored value, then enables Remove only
				// if the attribute still has a value.
				this.owner.tableModel.fireTableCellUpdated(row, column);
				this.owner.table.getCellEditor(row, column).cancelCellEditing();
				this.owner.table.getCellEditor(row, column).stopCellEditing();
				this.owner.table.removeEditor();
				cancelButton.setEnabled(false);
				String value = null;
				if (this.owner.currentElement != null)
				{
					value = this.owner.currentElement.getAttributes().getAttribute(this.owner.attributeNames[row].toString());
				}
				else
				{
					Object obj = this.owner.attributeValues.get(
							this.owner.attributeNames[row]);
					if (obj instanceof String)
					{
						value = (String) obj;
					}
					else if (obj instanceof Vector)
					{
						value = (String) ((Vector) obj).firstElement();
					}
				}
				if (value != null)
				{
					removeButton.setEnabled(true);
				}
				else
				{
					removeButton.setEnabled(false);
				}
			}

		}

		void setRemoveEnabled(boolean e)
		{
			removeButton.setEnabled(e);
		}

		void setCancelEnabled(boolean e)
		{
			cancelButton.setEnabled(e);
		}

		public void addKeyListener(KeyListener listener)
		{
			super.addKeyListener(listener);
			this.removeButton.addKeyListener(listener);
			this.cancelButton.addKeyListener(listener);
		}
	}

	/**
	 * Orders names by String.compareTo, negating the result for descending order.
	 */
	class SortComparator implements Comparator
	{
		boolean ascending = true;

		public SortComparator(boolean flag)
		{
			ascending = flag;
		}

		public int compare(Object o1, Object o2)
		{
			int result = ((String) o1).compareTo((String) o2);
			if (ascending)
			{
				return result;
			}
			else
			{
				return -result;
			}
		}

	}

	/**
	 * A click on the name column header toggles the sort direction, re-sorts the names in place
	 * (which reorders the rows) and redraws the header so its title shows the new direction.
	 */
	static class HeaderClickListener extends MouseAdapter
	{
		private final AttributePanel owner;
		
		HeaderClickListener(AttributePanel owner)
		{
			this.owner = owner;
		}

		public void mouseClicked(MouseEvent e)
		{
			TableColumnModel colModel = this.owner.table.getColumnModel();
			int columnModelIndex = colModel.getColumnIndexAtX(e.getX());
			int modelIndex = this.owner.table.convertColumnIndexToModel(columnModelIndex);

			if (modelIndex == 0)
			{
				this.owner.table.sortAscending = !this.owner.table.sortAscending;
				Collections.sort(this.owner.sortedNames, this.owner.new SortComparator(this.owner.table.sortAscending));
				this.owner.table.tableChanged(new TableModelEvent(this.owner.tableModel));

				colModel.getColumn(0).setHeaderValue(this.owner.table.getColumnName(0));
				this.owner.table.getTableHeader().repaint();
				this.owner.table.repaint();
			}
		}
	}

	/**
	 * Table whose renderer and editor are built per cell from the panel's state for that row.
	 */
	static class AttributeTable extends JTable
	{
		public boolean sortAscending;
		final AttributePanel owner;

		public AttributeTable(AttributePanel owner)
		{
			super();
			this.owner = owner;
			sortAscending = true;
			this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			this.getSelectionModel().addListSelectionListener(this.owner.new SelectionListener());
			JTableHeader header = this.getTableHeader();
			header.addMouseListener(new HeaderClickListener(owner));
			header.setReorderingAllowed(false);

		}

		public AttributeTable(AttributePanel owner, TableModel model)
		{
			super(model);
			this.owner = owner;
			sortAscending = true;
			this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}

		public TableCellRenderer getCellRenderer(int row, int column)
		{
			// A new renderer per call lets each one keep its own row and column.
			return new ValueCellRenderer(owner, row, column);
		}

		/**
		 * Enumerated attributes get a combo box of the declared items; every other type gets a
		 * text field filled with the current value from the node or the map. A new editor is
		 * returned on every call.
		 */
		public TableCellEditor getCellEditor(int row, int column)
		{
			String key = (String) this.owner.attributeNames[row];
			DTDAttribute decl = (DTDAttribute) this.owner.elementDecl.attributes.get(key);
			if (decl.getType() instanceof DTDEnumeration)
			{
				return new DefaultCellEditor(
					new JComboBox(((DTDEnumeration) decl.type)
							   .getItems()));
			}
			else
			{
				String value = null;
				if (this.owner.currentElement != null)
				{
					value = this.owner.currentElement.getAttributes().getAttribute(key);
				}
				else
				{
					Object obj = this.owner.attributeValues.get(key);
					if (obj instanceof String)
					{
						value = (String) obj;
					}
					else if (obj instanceof Vector)
					{
						value = (String) ((Vector) obj).firstElement();
					}
				}
				return new AttributeCellEditor(this, new JTextField(value));
			}

		}

	}

	/**
	 * Table model whose rows are the declared attributes of the current element, with the name in
	 * column 0 and the value in column 1.
	 */
	static class AttributeTableModel extends AbstractTableModel
	{
		private String[] columnNames;
		private final AttributePanel owner;

		public AttributeTableModel(AttributePanel owner)
		{
			super();
			this.owner = owner;
			columnNames =
				new String[] { owner.context.getResources().getString("ATTRIBS"), owner.context.getResources().getString("VALUE")};
		}

		public int getColumnCount()
		{
			return columnNames.length;

		}

		public int getRowCount()
		{
			// The row count comes from the same attribute map as attributeNames, so both have the
			// same length.
			if ((this.owner.elementDecl != null) && (this.owner.elementDecl.attributes != null))
			{
				return this.owner.elementDecl.attributes.size();
			}
			return 0;
		}

		/**
		 * Column 0 returns the name. Column 1 returns the stored value; when none is stored, a
		 * non-enumerated attribute shows decl.w if it is FIXED and "-" otherwise, while an
		 * enumerated one stays null.
		 */
		public Object getValueAt(int row, int column)
		{
			String key = (String) this.owner.attributeNames[row];

			if (column == 0)
			{
				return key;
			}
			String value = null;
			if (this.owner.currentElement != null)
			{
				value = this.owner.currentElement.getAttributes().getAttribute(this.owner.attributeNames[row].toString());
			}
			else
			{
				Object obj = this.owner.attributeValues.get(
						this.owner.attributeNames[row]);
				if (obj instanceof String)
				{
					value =
						(String) this.owner.attributeValues.get(this.owner.attributeNames[row]);
				}
				else if (obj instanceof Vector)
				{
					value =
						(String) ((Vector) this.owner.attributeValues.get(
							this.owner.attributeNames[row])).firstElement();
				}
			}
			if (value == null)
			{
				DTDAttribute decl = (DTDAttribute) this.owner.elementDecl.attributes.get(key);
				if (!(decl.type instanceof DTDEnumeration))
				{
					if (decl.decl.equals(com.wutka.dtd.DTDDecl.FIXED))
					{
						value = decl.w;
					}
					else
					{
						value = "-";
					}
				}

			}
			return value;
		}

		/**
		 * The name column title carries a marker character that differs with the sort direction;
		 * the value column title is plain.
		 */
		public String getColumnName(int column)
		{
			if (column == 1)
			{
				return this.columnNames[column];
			}
			else
			{
				if (owner.table.sortAscending)
				{
					return this.columnNames[column] + " \273";
				}
				else
				{
					return this.columnNames[column] + " \253";
				}
			}
		}

		/**
		 * Names, FIXED attributes, attributes of a protected node and everything in a read-only
		 * application cannot be edited.
		 */
		public boolean isCellEditable(int row, int column)
		{
			if (column == 0)
			{
				return false;
			}
			DTDAttribute decl = (DTDAttribute)this.owner.elementDecl.attributes.get(this.owner.attributeNames[row]);
			if (decl.getDecl().equals(com.wutka.dtd.DTDDecl.FIXED))
			{
				return false;
			}
			if (this.owner.currentElement != null && this.owner.context.getEditor().isProtected(
						this.owner.currentElement))
			{
				return false;
			}

			if (this.owner.context.isReadOnly())
			{
				return false;
			}
			return true;
		}

		/**
		 * Stores an edited value. Null only refreshes the cell, as used by Remove. An invalid
		 * value shows an error dialog and is not stored.
		 */
		public void setValueAt(Object value, int row, int column)
		{
			String key = (String) this.owner.attributeNames[row];
			if (value == null)
			{
				this.fireTableCellUpdated(row, column);
				return;
			}
			if (!this.owner.validateValue(value, row, column))
			{
				this.owner.errorDialog =
					new ErrorDialog(this.owner.context, this.owner.context.getResources().getString("WRN_TTL"),
							this.owner.context.getResources().getString("INVINPUT"));
				this.owner.errorDialog.setVisible(true);
				return;
			}
			int updatedAt = -1;
			if (this.owner.currentElement != null)
			{
				this.owner.trackElementDocument(this.owner.currentElement, true);
				// On an "a" element, id and name are mirrored when the other already exists: with
				// name="x", setting id to "y" also sets name to "y", and updatedAt becomes the row
				// of "name".
				if (this.owner.currentElement.getTagName().equalsIgnoreCase("a"))
				{
					if (key.equalsIgnoreCase("id") 
							&& null != (this.owner.currentElement.getAttributes().getAttribute("name")))
					{
						this.owner.currentElement.getAttributes().setAttribute("name", (String)value);
						updatedAt = this.owner.sortedNames.indexOf("name");
					}
					else if (key.equalsIgnoreCase("name") 
							&& this.owner.currentElement.getAttributes().getAttribute("id") != null)
					{
						this.owner.currentElement.getAttributes().setAttribute("id", (String)value);
						updatedAt = this.owner.sortedNames.indexOf("id");
					}
				}
				this.owner.currentElement.getAttributes().setAttribute(
					key,
					(String) value);
				// The node is marked modified and its style refreshed before the after snapshot is
				// taken.
				this.owner.currentElement.setModified(true);
				this.owner.context.getEditor().updateStyle((DocumentNode) this.owner.currentElement,
						(String) null);
				this.owner.trackElementDocument(this.owner.currentElement, false);
			}
			else if (this.owner.elementName != null
					&& (this.owner.elementName.equals("td")
						|| this.owner.elementName.equals("th")))
			{
				// td and th values are stored as a Vector of the value and Boolean.TRUE rather
				// than a plain string.
				Vector v = new Vector();
				v.add((String) value);
				v.add(Boolean.TRUE);
				this.owner.attributeValues.put(
					key,
					v);
			}
			else
			{
				// The same id and name mirroring as in node mode, applied to the map.
				if (this.owner.elementName.equalsIgnoreCase("a"))
				{
					if (key.equalsIgnoreCase("id") && null != this.owner.attributeValues.get("name"))
					{
						this.owner.attributeValues.put("name", (String) value);
						updatedAt = this.owner.sortedNames.indexOf("name");
					}
					else if (key.equalsIgnoreCase("name") && this.owner.attributeValues.get("id") != null)
					{
						this.owner.attributeValues.put("id", (String) value);
						updatedAt = this.owner.sortedNames.indexOf("id");
					}
				}
				this.owner.attributeValues.put(key, (String) value);
			}
			this.fireTableCellUpdated(row, column);
			if (updatedAt != -1)
			{
				// "name" and "id" are kept in sync, so the linked row changed too
				this.fireTableDataChanged();
			}
			// After a store, Remove is enabled unless the attribute is REQUIRED or FIXED, and
			// Cancel is disabled because the edit is committed.
			DTDAttribute decl = ((DTDAttribute) this.owner.elementDecl.attributes.get(key));
			if (decl.getDecl().equals(com.wutka.dtd.DTDDecl.REQUIRED)
				|| decl.getDecl().equals(com.wutka.dtd.DTDDecl.FIXED))
			{
				this.owner.buttonPanel.setRemoveEnabled(false);
			}
			else
			{
				this.owner.buttonPanel.setRemoveEnabled(true);
			}
			this.owner.buttonPanel.setCancelEnabled(false);
		}
	}

	/**
	 * Renderer bound to one cell at creation; it looks the value up again by its row instead of
	 * trusting the value the table passes in.
	 */
	static class ValueCellRenderer extends DefaultTableCellRenderer
	{
		private int row, column;
		private final AttributePanel owner;

		public ValueCellRenderer(final AttributePanel owner, int row, int column)
		{
			super();
			this.owner = owner;
			this.row = row;
			this.column = column;
			this.setHorizontalTextPosition(SwingConstants.LEFT);
		}

		/**
		 * Names are left aligned and values centred.
		 */
		public int getHorizontalAlignment()
		{
			// Sets the align depending on the column.
			if (this.column == 0)
			{
				return SwingConstants.LEFT;
			}
			else
			{
				return SwingConstants.CENTER;
			}
		}

		protected void setValue(Object value)
		{
			String key = (String) this.owner.attributeNames[row];
			DTDAttribute decl = (DTDAttribute) this.owner.elementDecl.attributes.get(key);

			String val = " ";

			if (this.owner.currentElement != null)
			{
				val = this.owner.currentElement.getAttributes().getAttribute(key);
			}
			else
			{
				Object obj = this.owner.attributeValues.get(key);
				if (obj instanceof String)
				{
					val = (String) obj;
				}
				else if (obj instanceof Vector)
				{
					val = (String) ((Vector) obj).firstElement();
				}
			}
			// FIXED attributes always show the declared default value.
			if (decl.decl.equals(com.wutka.dtd.DTDDecl.FIXED))
			{
				this.setText(decl.defaultValue);
			}
			else if (val == null)
			{
				// A missing value is drawn grey with "-" in the value column. Because each cell
				// gets a new renderer, the grey does not carry over to other cells.
				this.setForeground(Color.gray);
				if (this.column >= 1)
				{
					this.setText("-");
				}
				else
				{
					this.setText((String) value);
				}
			}
			else
			{
				this.setText((String) value);
			}
			// Value cells of enumerated attributes show the panel's icon.
			if (column >= 1 && decl.type instanceof DTDEnumeration)
			{
				this.setIcon(this.owner.icon);
			}
		}
	}

	/**
	 * On each final selection change, sets the button states and fills the two status labels for
	 * the selected attribute.
	 */
	class SelectionListener implements ListSelectionListener
	{

		public void valueChanged(ListSelectionEvent evt)
		{
			// Intermediate events fire while the selection is still moving, so only the final one
			// is handled.
			if (evt.getValueIsAdjusting())
			{
				return;
			}
			ListSelectionModel slsel = (ListSelectionModel) evt.getSource();
			int sel = slsel.getMinSelectionIndex();
			if (sel < 0
				|| sel > attributeNames.length
				|| attributeNames.length == 0)
			{
				return;
			}
			// A new selection has no pending edit to cancel.
			buttonPanel.setCancelEnabled(false);
			String key = (String) attributeNames[sel];
			DTDAttribute decl = (DTDAttribute) elementDecl.attributes.get(key);
			String type = decl.getDecl().b;
			// REQUIRED and FIXED attributes cannot be removed and show red in the left label. The
			// name or id of a bound "a" node cannot be removed either. Otherwise Remove is enabled
			// only when a value is stored.
			if (decl.getDecl().equals(com.wutka.dtd.DTDDecl.REQUIRED)
				|| decl.getDecl().equals(com.wutka.dtd.DTDDecl.FIXED) )
			{
				buttonPanel.setRemoveEnabled(false);
				leftLabel.setForeground(Color.red);
			}
			else if (isNameOrId(key) && AttributePanel.this.currentElement != null)
			{
				buttonPanel.setRemoveEnabled(false);
			}
			else
			{
				leftLabel.setForeground(highlightColor);
				String value = null;
				if (AttributePanel.this.currentElement != null)
				{
					value =
						AttributePanel.this.currentElement.getAttributes().getAttribute(AttributePanel.this.attributeNames[sel].toString());
				}
				else
				{
					Object obj = AttributePanel.this.attributeValues.get(attributeNames[sel]);
					if (obj instanceof String)
					{
						value = (String) obj;
					}
					else if (obj instanceof Vector)
					{
						value = (String) ((Vector) obj).firstElement();
					}
				}
				if (value == null)
				{
					buttonPanel.setRemoveEnabled(false);
				}
				else
				{
					buttonPanel.setRemoveEnabled(true);
				}
			}
			// The left label shows decl.getDecl().b; the right label shows the type name, or
			// "ENUMERATION" for enumerated types.
			leftLabel.setText(" " + type);
			Object valueType = decl.getType();
			String defaultValue;
			if (valueType instanceof DTDEnumeration)
			{
				defaultValue = "ENUMERATION";
			}
			else
			{
				defaultValue = valueType.toString();
			}
			rightLabel.setForeground(highlightColor);
			rightLabel.setText(" " + defaultValue);

		}

	}

}
